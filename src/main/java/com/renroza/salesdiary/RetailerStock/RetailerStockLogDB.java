/*
 * Declares the local table retailer_product_stock_log for the server model
 * retailer.product.stock.logs. Its columns link each entry to a retailer, stock record, product,
 * unit and checkpoint, and hold the quantity, stock date and batch date. performSync first pushes
 * the rows selected for upload through the database's server helper, then pulls log entries back
 * through the same helper.
 */
package com.renroza.salesdiary.RetailerStock;

import android.content.Context;

import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RetailerStockLogDB extends OEDatabase {

    public RetailerStockLogDB(Context context) throws Exception {
        super(context);
    }

    public static String performSync(Context context) {
        try {
            RetailerStockLogDB retailerStockLogDB = new RetailerStockLogDB(context);
            JSONObject data = retailerStockLogDB.SelectForUpload();
            OEHelper ob = retailerStockLogDB.getOEInstance();
            ob.PushToServer(data);

            // The pull is limited to logs whose stock_id is among the ids RetailerProductStockDB
            // reports as synced.
            ODomain domain = new ODomain();
            domain.add("stock_id", "in", new RetailerProductStockDB(context).getSyncedIds());

            ob.PullFromServer(domain);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return " Retailer Product Stocks Sync Complete";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("retailer_id", "Retailer",
                BaseFields.manyToOne(new RetailerDB(mContext))));
        cols.add(new OEColumn("stock_id", "Stock",
                BaseFields.manyToOne(new RetailerProductStockDB(mContext))));
        cols.add(new OEColumn("product_id", "Product",
                BaseFields.manyToOne(new ProductsDB(mContext))));
        cols.add(new OEColumn("qty", "Quantity",
                BaseFields.numeric()));
        cols.add(new OEColumn("uom_id", "uom_id",
                BaseFields.manyToOne(new ProductUomDB(mContext))));
        cols.add(new OEColumn("stock_date", "Stock Date",
                BaseFields.datetime()));
        // Stored as a datetime; the grid adapter reduces it with strftime to yyyy-mm-dd when
        // testing for expired batches.
        cols.add(new OEColumn("batch_date", "Batch Date",
                BaseFields.datetime()));
        cols.add(new OEColumn("checkpoint_id", "Check Point",
                BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
        return cols;
    }

    @Override
    public String getModelName() {
        return "retailer.product.stock.logs";
    }

    @Override
    public String getTableName() {
        return "retailer_product_stock_log";
    }

}
