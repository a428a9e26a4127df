/*
 * Declares the lookup table of reasons a merchandise visit can reference through its reason_id,
 * each a name of up to 250 characters with an active flag, tied to the server's
 * merchandise.reasons model.
 */
package com.renroza.salesdiary.merchandise;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class MerchandiseReasonsDB extends OEDatabase {

    public MerchandiseReasonsDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception{
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Sequence", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("active", "Sequence", BaseFields.bool()));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "merchandise.reasons";
    }

    @Override
    public String getTableName() {
        return "merchandise_reasons";
    }
}
