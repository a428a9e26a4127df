package com.renroza.salesdiary.base.ir;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Local table ir_model for the server's model registry "ir.model": each row names one model.
 * CrmCaseCategDB's object_id points here.
 */
public class Ir_model extends OEDatabase {

    public Ir_model(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "ir.model";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Model Description", BaseFields.varchar(128)));
        mColumns.add(new OEColumn("model", "Model", BaseFields.varchar(128)));
        return mColumns;
    }
}
