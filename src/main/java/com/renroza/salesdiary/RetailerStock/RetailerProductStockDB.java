/*
 * Describes the local stock table for retailer products, with links to the retailer, activity,
 * product, unit, stock audit master and planogram, plus quantity, price and batch fields.
 * getStockActivityMID returns the mid of a beat activity of type Retailer Stock for a retailer. It
 * looks up a recent matching row in beat_orders and falls back to BeatOrdersDB.CreateBTL.
 */
package com.renroza.salesdiary.RetailerStock;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.RetailerStockAudit.RetailerStockMasterDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class RetailerProductStockDB extends OEDatabase {
    public RetailerProductStockDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("retailer_id","Retailer", BaseFields.manyToOne(new RetailerDB(mContext))));
        cols.add(new OEColumn("activity_id","Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)), 1024));
        cols.add(new OEColumn("product_id","Product", BaseFields.manyToOne(new ProductsDB(mContext))));
        cols.add(new OEColumn("uom_id","UOM ID", BaseFields.manyToOne(new ProductUomDB(mContext)), 1024));
        cols.add(new OEColumn("quantity","Quantity", BaseFields.numeric()));
        cols.add(new OEColumn("stock_date","Stock Date", BaseFields.datetime()));
        cols.add(new OEColumn("price_check","Price Check", BaseFields.bool()));
        cols.add(new OEColumn("mismatch_price","Mismatch Price", BaseFields.numeric()));
        cols.add(new OEColumn("master_id","Stock Audit Master", BaseFields.manyToOne(new RetailerStockMasterDB(mContext)), 1024));
        cols.add(new OEColumn("uom_json","UOM JSON", BaseFields.json()));
        cols.add(new OEColumn("checkpoint_id","Planogram", BaseFields.manyToOne(new PlanogramDB(mContext)), 1024));
        cols.add(new OEColumn("batch_date","Batch Date", BaseFields.datetime()));
        cols.add(new OEColumn("closing_qty","Closing Quantity", BaseFields.numeric()));
        cols.add(new OEColumn("inward_qty","Inward Quantity", BaseFields.numeric()));
        cols.add(new OEColumn("unit_price","Unit Price", BaseFields.numeric()));
        cols.add(new OEColumn("priority","Priority", BaseFields.numeric(), 1));

        return cols;
    }

    @Override
    public String getModelName() {
        return "retailer.product.stocks";
    }

    @Override
    public String getTableName() {
        return "retailer_product_stock";
    }

    // Reuses a Retailer Stock activity created in the last 3 hours, otherwise creates a new one
    public static String getStockActivityMID(Context mContext,int retailer_id, int userId, int period_id, boolean IsNewActivity, boolean IsRouteAdherence) throws Exception {



        String query = "";
        String activity_mid = "";
        // When IsNewActivity is true the lookup is skipped and a new activity is always created.
        if(!IsNewActivity)
        {
            // Matches rows whose activity type has action_type Retailer Stock, for this retailer,
            // with device_time at or after SQLite's current time minus three hours; when several
            // rows match, only the first returned row is used.
            query = "select bo.mid from beat_orders as bo left join beat_activity_type as bat on bo.type_id = bat.id where bat.action_type = 'Retailer Stock' and bo.retailer_id = " + retailer_id + " and datetime(bo.device_time) >= datetime('now','-3 hours')   ";

            Cursor cursor   = new BeatOrdersDB(mContext).RawQuery(query);

            if(cursor.moveToFirst())
            {

                activity_mid =  cursor.getString(0);
            }
            cursor.close();
        }

        // A null mid from the row is treated the same as no row. CreateBTL receives Retailer Stock
        // as its first and fifth arguments, along with the route adherence flag and zero, and its
        // result is returned as the mid.
        if(activity_mid == null || activity_mid.equalsIgnoreCase(""))
        {

            return  new BeatOrdersDB(mContext).CreateBTL("Retailer Stock", retailer_id, userId, period_id, "Retailer Stock", IsRouteAdherence, 0);

        }
        return activity_mid;
    }


}
