/*
 * Local table for the model product.favorites that marks a product id with three independent
 * favorite flags: primary, secondary and tertiary. product_id is a plain integer, not a
 * many-to-one column, so no product record is linked or resolved through it. ProductListNew
 * creates an instance when its view is first built.
 */
package com.renroza.salesdiary.products;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ProductsFavoriteDB extends OEDatabase {

    /**
     * Context given to the constructor, stored alongside the base helper.
     */
    Context context;

    public ProductsFavoriteDB(Context context) throws Exception {
        super(context);
        this.context = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("product_id", "Product ID", BaseFields.integer()));
        mColumns.add(new OEColumn("is_primary_favorite", "Is Primary Favorite", BaseFields.bool()));
        mColumns.add(new OEColumn("is_secondary_favorite", "Is Secondary Favorite", BaseFields.bool()));
        mColumns.add(new OEColumn("is_tertiary_favorite", "Is Tertiary Favorite", BaseFields.bool()));

        return mColumns;
    }

    @Override
    public String getModelName() {
        return "product.favorites";
    }
}
