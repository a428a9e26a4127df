/*
 * Declares the "van.stocks" model stored in table "van_stock": per-product stock records linked to
 * a van sale, with integer quantity columns. performUpload opens an instance and collects a
 * payload through SelectForUpload. It pushes that payload to the server only when it is non-null
 * and has at least one key, so an empty selection causes no network call. getModelColumns supplies
 * the column list that the OEDatabase base works from.
 */
package com.renroza.salesdiary.vansale;

import android.content.Context;

import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VanStockDB extends OEDatabase {

    public VanStockDB(Context cntxt) throws Exception
    {
        super(cntxt);
    }

    /**
     * Any exception from construction, selection or the push reaches the caller.
     */
    public static void performUpload(Context mContext) throws Exception {
        VanStockDB instance = new VanStockDB(mContext);
        JSONObject vals_create = instance.SelectForUpload();
        if(vals_create != null && vals_create.length() > 0)
            instance.getOEInstance().PushToServer(vals_create);
    }

    @Override
    public String getModelName() { return "van.stocks"; }

    @Override
    public String getTableName() { return "van_stock"; }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // mColumns is rebuilt on every call, not cached.
        mColumns = new ArrayList<>();

        // vansale_id and product_id are many-to-one links, each built from a fresh database
        // instance on the same context.
        mColumns.add(new OEColumn("vansale_id", "", BaseFields.manyToOne(new VanSaleDB(mContext)), 512));
        mColumns.add(new OEColumn("product_id", "", BaseFields.manyToOne(new ProductsDB(mContext))));
        mColumns.add(new OEColumn("stock_date", "", BaseFields.date()));

        // loadin is the only column given a label, "carry over"; all the others have an empty one.
        mColumns.add(new OEColumn("loadin", "carry over", BaseFields.integer()));
        mColumns.add(new OEColumn("opening", "", BaseFields.integer()));

        mColumns.add(new OEColumn("sales", "", BaseFields.integer()));
        mColumns.add(new OEColumn("returns", "", BaseFields.integer()));
        mColumns.add(new OEColumn("damage", "", BaseFields.integer()));
        mColumns.add(new OEColumn("closing", "", BaseFields.integer()));

        mColumns.add(new OEColumn("reused", "", BaseFields.integer()));
        mColumns.add(new OEColumn("sample", "", BaseFields.integer()));
        mColumns.add(new OEColumn("promo", "", BaseFields.integer()));
        mColumns.add(new OEColumn("sales_cancel", "", BaseFields.integer()));

        return mColumns;
    }
}
