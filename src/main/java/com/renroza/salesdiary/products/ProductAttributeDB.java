/*
 * Declares the local product_attribute table that mirrors the server model "product.attributes",
 * with a name and a sequence column. IsMaster returns true for it.
 */
package com.renroza.salesdiary.products;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ProductAttributeDB extends OEDatabase{
    Context mContext = null;
    public ProductAttributeDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }


    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        // Each call builds a new list and stores it in the inherited mColumns before returning it.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name","Name",BaseFields.varchar(50),8));
        mColumns.add(new OEColumn("sequence","sequence",BaseFields.integer()));


        return mColumns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "product.attributes";
    }

    @Override
    public String getTableName() {
        return "product_attribute";
    }

}
