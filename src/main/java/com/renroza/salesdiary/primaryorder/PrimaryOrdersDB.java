/*
 * Declares the local table for primary orders and their columns, on top of the columns inherited
 * from TrackEventDB. An order links to a distributor, pricelist, salesman, team, company,
 * territories, delivery plan, van sale, period, schedule, beat plan and activity, and holds
 * totals, tax, scheme, bill attachment and JSON fields. Its lines are a one-to-many on
 * PrimaryOrderItemsDB joined by order_id. Delivery and payment status are fixed selection lists,
 * and orders are grouped by order date by default.
 */
package com.renroza.salesdiary.primaryorder;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.deliveryplan.DeliveryplanDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.vansale.VanSaleDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class PrimaryOrdersDB extends TrackEventDB {

    /**
     * mContext used in getModelColumns is not declared here; it is inherited through TrackEventDB.
     */
    public PrimaryOrdersDB(Context context) throws Exception {
        super(context);

    }

    @Override
    public String getModelName() {
        return "sale.orders";
    }

    @Override
    public String getTableName() {
        return "primary_order";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        // Starts from the inherited TrackEventDB columns and appends the order columns after them,
        // so changes to the parent's list also appear here.
        List<OEColumn> cols = super.getModelColumns();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(20), 66));
        cols.add(new OEColumn("date_order", "Order Date", BaseFields.datetime()));
        cols.add(new OEColumn("date_delivered", "Delivered Date", BaseFields.datetime(), 1024));
        // partner_id and distributor_id both reference DistributorDB and are separate columns.
        cols.add(new OEColumn("partner_id", "Distributor", BaseFields.manyToOne(new DistributorDB(mContext))));
        cols.add(new OEColumn("pricelist_id", "Price List", BaseFields.manyToOne(new PricelistDB(mContext)), 2));
        // Order lines are found by their order_id column in PrimaryOrderItemsDB; the inverse key
        // string must match that column's name.
        cols.add(new OEColumn("order_line", "Order Items", BaseFields.oneToMany(new PrimaryOrderItemsDB(mContext), "order_id")));
        cols.add(new OEColumn("note", "Note", BaseFields.text(), 2));
        cols.add(new OEColumn("state", "State", BaseFields.varchar(20), 2));
        cols.add(new OEColumn("amount_total", "Total", BaseFields.numeric()));
        cols.add(new OEColumn("user_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 514));
        cols.add(new OEColumn("team_id", "Sales Team", BaseFields.manyToOne(new SalesTeamDB(mContext)), 1538));
        cols.add(new OEColumn("type", "Type", BaseFields.text(), 2));
        cols.add(new OEColumn("distributor_id", "Distributor", BaseFields.manyToOne(new DistributorDB(mContext)), 1024));
        cols.add(new OEColumn("company_id", "Company", BaseFields.manyToOne(new ResCompanyDB(mContext))));
        // territory_id and supplier_territory_id both reference ResTerritoryDB, as two separate
        // territories on one order.
        cols.add(new OEColumn("territory_id", "Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1536));
        cols.add(new OEColumn("supplier_territory_id", "Supplier Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1536));
        cols.add(new OEColumn("dp_id", "Delivery plan id", BaseFields.manyToOne(new DeliveryplanDB(mContext)), 1536));
        cols.add(new OEColumn("delivery_sequence", "Delivery Sequence", BaseFields.integer(), 1));
        cols.add(new OEColumn("delivery_distance", "Distance", BaseFields.numeric(), 1));
        cols.add(new OEColumn("invoice_no", "Invoice No", BaseFields.varchar(80)));
        cols.add(new OEColumn("partner_invoice_id", "Partner Invoice ID", BaseFields.integer()));
        cols.add(new OEColumn("partner_shipping_id", "Partner Shipping ID", BaseFields.integer()));
        cols.add(new OEColumn("inv_supplier_id", "Supplier Invoice ID", BaseFields.integer()));

        // Each option pairs a stored code with a label, for example "partial" shown as "Partially
        // Delivered".
        List<SpinnerObject> delivery_list = new ArrayList<>();
        delivery_list.add(new SpinnerObject("new", "Not Delivered"));
        delivery_list.add(new SpinnerObject("partial", "Partially Delivered"));
        delivery_list.add(new SpinnerObject("delivered", "Delivered"));
        delivery_list.add(new SpinnerObject("dispatched", "Dispatched"));

        cols.add(new OEColumn("d_status", "Delivery Status", BaseFields.Selection(delivery_list)));

        // Payment status has its own list. It reuses the codes "new" and "partial" with different
        // labels, so a code's meaning depends on the column.
        List<SpinnerObject> payment_list = new ArrayList<>();
        payment_list.add(new SpinnerObject("new", "Not Paid"));
        payment_list.add(new SpinnerObject("partial", "Partially Paid"));
        payment_list.add(new SpinnerObject("paid", "Paid"));

        cols.add(new OEColumn("p_status", "Payment Status", BaseFields.Selection(payment_list)));
        cols.add(new OEColumn("tax_notes", "Tax Notes", BaseFields.json()));
        cols.add(new OEColumn("scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
        cols.add(new OEColumn("discount", "Discount", BaseFields.numeric()));
        cols.add(new OEColumn("amount_untaxed", "Subtotal", BaseFields.numeric()));
        cols.add(new OEColumn("amount_tax", "Tax", BaseFields.numeric()));
        cols.add(new OEColumn("vansale_id", "Tax", BaseFields.manyToOne(new VanSaleDB(mContext)), 1536));
        cols.add(new OEColumn("po_id", "Production Order ID", BaseFields.integer(), 1024));
        cols.add(new OEColumn("tracking_ref", "tracking", BaseFields.text()));
        cols.add(new OEColumn("order_type", "Order Type", BaseFields.varchar(80), 1024));
        cols.add(new OEColumn("activity_id", "Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext))));
        // The bill is kept in three columns: raw bytes in datas, a stored file name in
        // bill_store_fname and a file path on the device in bill_local_path.
        cols.add(new OEColumn("datas", "Bill Datas", BaseFields.blob(), 1));
        cols.add(new OEColumn("bill_store_fname", "Image Path", BaseFields.varchar(256)));
        cols.add(new OEColumn("bill_local_path", "Local File Path", BaseFields.file(), 1));
        // reward_scheme_id is separate from scheme_id, and both point to SaleSchemeDB.
        cols.add(new OEColumn("reward_scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
        cols.add(new OEColumn("scheme_discount", "Scheme Discount", BaseFields.numeric()));
        cols.add(new OEColumn("tax_source", "Tax Source", BaseFields.numeric()));
        cols.add(new OEColumn("rewards", "Order Rewards", BaseFields.numeric()));
        cols.add(new OEColumn("period_id", "Period", BaseFields.manyToOne(new JcPeriodDB(mContext)), 1536));
        cols.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        cols.add(new OEColumn("activity_json", "Activity JSON", BaseFields.jsonarray()));
        cols.add(new OEColumn("schedule_id", "Schedule", BaseFields.manyToOne(new BeatScheduleDB(mContext)), 1024));
        cols.add(new OEColumn("beat_plan_id", "Beat Plan", BaseFields.manyToOne(new BeatPlanDB(mContext)), 1024));
        cols.add(new OEColumn("confirmation_date", "Confirmation Date", BaseFields.datetime(), 1024));
        cols.add(new OEColumn("write_date", "Last Update Time", BaseFields.datetime(), 2));

        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        // Groups orders by their order date by default.
        return "date_order";
    }
}
