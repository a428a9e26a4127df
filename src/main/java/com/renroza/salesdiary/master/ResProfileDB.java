/*
 * Defines a master-data profile table with a single name column of up to 100 characters.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ResProfileDB extends OEDatabase {
    public ResProfileDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "res.profiles";
    }

    @Override
    public String getTableName() {
        return "res_profile";
    }

    public boolean IsMaster(){
        return true;
    }

    /**
     * This column builder declares no checked exception, because it creates no linked DB objects.
     */
    @Override
    public List<OEColumn> getModelColumns() {
        List<OEColumn> mColumn = new ArrayList<>();
        mColumn.add(new OEColumn("name","Name", BaseFields.varchar(100)));
        return mColumn;
    }

}
