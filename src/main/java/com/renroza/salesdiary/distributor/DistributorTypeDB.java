/*
 * Defines the local res_distributor_type table for the server's distributor-type model. Each type
 * holds a name, a description, an active flag and a code.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class DistributorTypeDB extends OEDatabase {
    public DistributorTypeDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();

        // The name and code columns take an extra numeric argument that the other columns do not.
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 4));
        mColumns.add(new OEColumn("description", "Description", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(64), 2));


        return mColumns;
    }

    @Override
    public String getTableName() {
        return "res_distributor_type";
    }

    @Override
    public String getModelName() {
        return "res.distributor.types";
    }
}
