/*
 * Defines a master-data table of competitors, each with a name and a code of up to 100 characters.
 * It has no sync or query logic of its own.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ResCompetitorDB extends OEDatabase {
    public ResCompetitorDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "res.competitor";
    }

    @Override
    public String getTableName() {
        return "res_competitor";
    }

    /**
     * Returns true, which flags this table as master data to OEDatabase.
     */
    public boolean IsMaster(){
        return true;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumn = new ArrayList<>();
        mColumn.add(new OEColumn("name","Name", BaseFields.varchar(100)));
        mColumn.add(new OEColumn("code","Code", BaseFields.varchar(100)));
        return mColumn;
    }

}
