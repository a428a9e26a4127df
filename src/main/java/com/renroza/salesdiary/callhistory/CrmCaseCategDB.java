/*
 * Describes the local table for the crm.case.categ model with two columns, a varchar(15) name and
 * a many-to-one link to Ir_model. It also offers a static entry point that pulls that model's
 * records from the server through the helper returned by getOEInstance.
 */
package com.renroza.salesdiary.callhistory;

import android.content.Context;

import com.renroza.salesdiary.base.ir.Ir_model;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

public class CrmCaseCategDB extends OEDatabase {
    Context mContext = null;

    public CrmCaseCategDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    /**
     * Does nothing when getOEInstance returns null. Otherwise it reads the last update time and
     * calls PullFromServer with no arguments; any exception inside the try, including one from a
     * null lastSyncTime, is printed and swallowed. Constructing the database sits outside the try,
     * so that step can still throw to the caller.
     */
    public static void PerformSyncData(Context context) throws Exception {
        CrmCaseCategDB crmCaseCategoryDB = new CrmCaseCategDB(context);
        OEHelper oe = crmCaseCategoryDB.getOEInstance();
        if (oe != null) {
            try {
                String lastSyncTime = crmCaseCategoryDB.getLastUpdatedTime();
                ODomain domain = new ODomain();
                if (lastSyncTime.length() > 0)
                    domain.add("write_date", ">", lastSyncTime);
                oe.PullFromServer();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception{
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(15),
                2));
        mColumns.add(new OEColumn("object_id", "Object Name", BaseFields.manyToOne(new Ir_model(mContext)),
                2));
        return mColumns;
    }
    @Override
    public boolean IsMaster(){
        return true;
    }
    @Override
    public String getModelName() {
        return "crm.case.categ";
    }
}
