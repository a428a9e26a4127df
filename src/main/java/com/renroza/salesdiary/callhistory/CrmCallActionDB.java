package com.renroza.salesdiary.callhistory;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a local table of call actions, each with a short name (varchar 15) and a description. The
 * post-call form's action spinner reads from this table. Its records are flagged as master data.
 * The static sync creates a helper and, when one is available, pulls records from the server.
 */
public class CrmCallActionDB extends OEDatabase {

    Context mContext = null;

    public CrmCallActionDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "crm.call.actions";
    }

    @Override
    public String getTableName() {
        return "crm_call_action";
    }

    @Override
    public List<OEColumn> getModelColumns() {
        // A new list is built on every call and also stored in mColumns.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(15),
                2));
        mColumns.add(new OEColumn("description", "Description", BaseFields.text(),
                2));
        return mColumns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }


    public static void PerformSyncData(Context context) throws Exception {
        CrmCallActionDB db = new CrmCallActionDB(context);
        OEHelper oe = db.getOEInstance();
        // With no server helper available, nothing is pulled.
        if (oe != null) {
            try {
                String last_updated_time = db.getLastUpdatedTime();
                ODomain domain = new ODomain();
                if (last_updated_time.length() > 0)
                    domain.add("write_date", ">", last_updated_time);
                oe.PullFromServer();
            } catch (Exception e) {
                // Sync failures are printed and not rethrown, so callers don't see them.
                e.printStackTrace();
            }
        }
    }
}
