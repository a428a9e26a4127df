/*
 * Declares the local product_brand table that mirrors the server model "product.brands". It has a
 * single name column of up to 64 characters, and IsMaster returns true.
 */
package com.renroza.salesdiary.products;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ProductBrandDB extends OEDatabase {

    public ProductBrandDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() {
        // Unlike the attribute tables, this method returns a new local list and does not assign
        // the inherited mColumns.
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name", "name", BaseFields.varchar(64)));
        return cols;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "product.brands";
    }

    @Override
    public String getTableName() {
        return "product_brand";
    }

}
