/*
 * Describes the territory.product.stocks model, stored in territory_product_stock, as a log of
 * stock quantity changes per product, territory and distributor. getModelColumns lists its fields
 * and related models. CreateStockLog writes one log row and then applies the same quantity to the
 * matching territory_product total, so the log and the running total change together.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class TerritoryProductStockDB extends OEDatabase {

    public TerritoryProductStockDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "territory.product.stocks";
    }

    @Override
    public String getTableName() {
        return "territory_product_stock";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 512));
        mColumns.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext)), 512));
        mColumns.add(new OEColumn("stock_date","Stock Date",BaseFields.datetime()));
        mColumns.add(new OEColumn("quantity", "Quantity", BaseFields.integer()));
        mColumns.add(new OEColumn("distributor_id", "Distributor ID", BaseFields.manyToOne(new DistributorDB(mContext)), 512));
        // type holds a single character; the value d is the one for which CreateStockLog stores a
        // reason and comments.
        mColumns.add(new OEColumn("type", "Source", BaseFields.varchar(1)));
        mColumns.add(new OEColumn("order_id", "Order ID", BaseFields.manyToOne(new OrdersDB(mContext)), 513));

        mColumns.add(new OEColumn("uom_id", "Stock UoM", BaseFields.manyToOne(new ProductUomDB(mContext)),1));
        mColumns.add(new OEColumn("primary_order_id", "Primary Order ID", BaseFields.manyToOne(new PrimaryOrdersDB(mContext)), 513));

        mColumns.add(new OEColumn("reason_id", "Reason", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)), 1024));
        mColumns.add(new OEColumn("order_line_id", "Order line", BaseFields.integer()));
        mColumns.add(new OEColumn("comments", "Add Comments", BaseFields.text()));
        mColumns.add(new OEColumn("period_id", "Period", BaseFields.manyToOne(new JcPeriodDB(mContext)), 1024));

        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "stock_date";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    /**
     * Records a stock change of Quantity units for one product, territory and distributor.
     * Quantity is added to the total as it stands, so a negative value lowers it, and zero writes
     * nothing at all. reason_id and comments are kept only when type is d (any case) and reason_id
     * is positive; otherwise they are dropped.
     */
    public void CreateStockLog(int Quantity, int productId,int territoryid,int distributorId,String type,int reason_id,String comments,Integer order_line_id) throws Exception {
        if (Quantity != 0) {
            OEValues v = new OEValues();

            v.put("product_id", productId);
            v.put("territory_id",territoryid);
            v.put("stock_date", OEDate.getDate());
            v.put("distributor_id",distributorId);
            v.put("quantity", Quantity);
            // order_line_id is an Integer and may be null when there is no order line.
            v.put("order_line_id",order_line_id);
            v.put("type",type);
            if (type.equalsIgnoreCase("d") && reason_id > 0){
                v.put("reason_id",reason_id);
                v.put("comments",comments);
            }

            // The period is attached only when getPeriodId returns a positive id; otherwise the
            // row has no period.
            int period_id = JcPeriodDB.getPeriodId(mContext);
            if(period_id > 0) {
                v.put("period_id", period_id);
            }
            create(v);

            // The running total is updated in place, and coalesce treats a missing total as 0:
            // null plus 5 gives 5, and 8 plus -3 gives 5. If no territory_product row matches all
            // three ids, no total changes, but the log row from create remains.
            ExecuteQuery("UPDATE territory_product SET last_stock_check = '"+OEDate.getDate()+"',total_quantity=(coalesce(total_quantity,0) + "+Quantity+" ) WHERE product_id="+productId+" and territory_id="+territoryid+" and distributor_id="+distributorId);
        }

    }




}
