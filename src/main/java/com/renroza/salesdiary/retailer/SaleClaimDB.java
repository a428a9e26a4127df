/*
 * Declares the local table sale_claim for the server model sale.claim. Each row links an outlet,
 * an order and a supplier through many-to-one columns backed by RetailerDB, OrdersDB and
 * DistributorDB. It also stores a status limited to two selection values, a numeric amount and an
 * order datetime. The amt, order_date, status and order_id columns are the fields RewardsAdapter
 * reads from its rows.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;

import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.orders.OrdersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class SaleClaimDB extends OEDatabase {
    public SaleClaimDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The column list is rebuilt from scratch on every call rather than appended to.
        mColumns = new ArrayList<>();

        mColumns.add(new OEColumn("outlet_id", "Outlet ID", BaseFields.manyToOne(new RetailerDB(mContext))));
        mColumns.add(new OEColumn("order_id", "Order ID", BaseFields.manyToOne(new OrdersDB(mContext))));

        List<SpinnerObject> list = new ArrayList<>();
        // Each pair is the stored key followed by its display label; only "discount" and "product"
        // are allowed.
        list.add(new SpinnerObject("discount", "Discount"));
        list.add(new SpinnerObject("product", "Product"));

        mColumns.add(new OEColumn("status", "Status", BaseFields.Selection(list)));
        mColumns.add(new OEColumn("amt", "amt", BaseFields.numeric()));

        mColumns.add(new OEColumn("supplier_id", "Supplier ID", BaseFields.manyToOne(new DistributorDB(mContext))));
        mColumns.add(new OEColumn("order_date", "Order Date", BaseFields.datetime()));

        return mColumns;
    }

    @Override
    public String getModelName() {
        return "sale.claim";
    }

    @Override
    public String getTableName() {
        return "sale_claim";
    }
}
