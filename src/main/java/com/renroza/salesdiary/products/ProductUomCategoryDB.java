/*
 * Local product_uom_categ table for the model product.uom.categs, holding only a name.
 * ProductUomDB's category_id column links each unit to one of these rows, and the master flag
 * marks it as reference data.
 */
package com.renroza.salesdiary.products;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ProductUomCategoryDB extends OEDatabase {

    /**
     * Kept from the constructor for use by this helper.
     */
    Context mContext;

    public ProductUomCategoryDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));

        return mColumns;
    }


    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "product.uom.categs";
    }

    @Override
    public String getTableName() {
        return "product_uom_categ";
    }

}
