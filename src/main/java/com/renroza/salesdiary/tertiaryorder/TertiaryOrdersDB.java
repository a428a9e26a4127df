/*
 * Describes the local table of tertiary order headers: server model, table name, grouping key and
 * columns. The column list starts from whatever TrackEventDB already defines and appends the order
 * fields, so the inherited columns come first. Lines hang off order_line, whose one-to-many uses
 * TertiaryOrderItemsDB's order_id. Bill attachments are kept as a blob plus a local file path, and
 * the sync service reads that path when uploading.
 */
package com.renroza.salesdiary.tertiaryorder;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.vansale.VanSaleDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class TertiaryOrdersDB extends TrackEventDB {

    @Override
    public String getModelName() {
        return "sale.orders";
    }

    public TertiaryOrdersDB(Context context) throws Exception {
        // mContext, used by getModelColumns, is not declared here, so it comes from the
        // superclass.
        super(context);

    }

    @Override
    public String getTableName() {
        return "tertiary_order";
    }

    @Override
    public String DefaultGroupKey() {
        // Orders group by date_order; the service also prunes old orders on this column.
        return "date_order";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Appending to the list returned by the superclass keeps its columns, and the order fields
        // land after them.
        List<OEColumn> mDynamicCols = super.getModelColumns();
        mDynamicCols.add(new OEColumn("name", "Name", BaseFields.varchar(20), 66));
        mDynamicCols.add(new OEColumn("date_order", "Order Date", BaseFields.datetime()));
        // The service uploads only orders whose partner_id is above zero and pulls only orders
        // whose partner_id is among RetailerDB's synced ids.
        mDynamicCols.add(new OEColumn("partner_id", "Distributor", BaseFields.manyToOne(new RetailerDB(mContext))));
        mDynamicCols.add(new OEColumn("pricelist_id", "Price List", BaseFields.manyToOne(new PricelistDB(mContext)), 2));
        // One-to-many keyed on the line's order_id. Push results report these lines under
        // child_result.order_line, which the service walks to remap serial numbers.
        mDynamicCols.add(new OEColumn("order_line", "Order Items", BaseFields.oneToMany(new TertiaryOrderItemsDB(mContext), "order_id")));
        mDynamicCols.add(new OEColumn("note", "Note", BaseFields.text(), 2));
        mDynamicCols.add(new OEColumn("state", "State", BaseFields.varchar(20), 2));
        mDynamicCols.add(new OEColumn("amount_total", "Total", BaseFields.numeric()));
        mDynamicCols.add(new OEColumn("user_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 514));
        mDynamicCols.add(new OEColumn("team_id", "Sales Team", BaseFields.manyToOne(new SalesTeamDB(mContext)), 1538));
        // Pulls in the service filter on type equal to "T", so orders with any other value are
        // never downloaded.
        mDynamicCols.add(new OEColumn("type", "Type", BaseFields.text(), 2));
        mDynamicCols.add(new OEColumn("order_type", "Order Type", BaseFields.varchar(80), 1024));
        // A plain integer rather than a relation, unlike partner_id, which carries the same label.
        mDynamicCols.add(new OEColumn("distributor_id", "Distributor", BaseFields.integer(), 1024));
        mDynamicCols.add(new OEColumn("company_id", "Company", BaseFields.manyToOne(new ResCompanyDB(mContext))));
        mDynamicCols.add(new OEColumn("territory_id", "Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1536));
        mDynamicCols.add(new OEColumn("invoice_no","Invoice No",BaseFields.varchar(80)));
        // Each option is a stored key with a display label. "new" and "partial" appear in both the
        // delivery and the payment list, but each list belongs to its own column.
        List<SpinnerObject> mDeliveryStatus = new ArrayList<SpinnerObject>();
        mDeliveryStatus.add(new SpinnerObject("new", "Not Delivered"));
        mDeliveryStatus.add(new SpinnerObject("partial", "Partially Delivered"));
        mDeliveryStatus.add(new SpinnerObject("delivered", "Delivered"));
        mDeliveryStatus.add(new SpinnerObject("dispatched", "Dispatched"));
        mDynamicCols.add(new OEColumn("d_status", "Delivery Status", BaseFields.Selection(mDeliveryStatus)));

        List<SpinnerObject> mPaymentStatus = new ArrayList<SpinnerObject>();
        mPaymentStatus.add(new SpinnerObject("new", "Not Paid"));
        mPaymentStatus.add(new SpinnerObject("partial", "Partially Paid"));
        mPaymentStatus.add(new SpinnerObject("paid", "Paid"));
        mDynamicCols.add(new OEColumn("p_status", "Payment Status", BaseFields.Selection(mPaymentStatus)));
        mDynamicCols.add(new OEColumn("scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
        mDynamicCols.add(new OEColumn("discount","Discount",BaseFields.numeric()));
        mDynamicCols.add(new OEColumn("scheme_discount","Scheme Discount",BaseFields.numeric()));
        mDynamicCols.add(new OEColumn("amount_untaxed", "Subtotal", BaseFields.numeric()));
        mDynamicCols.add(new OEColumn("amount_tax", "Tax", BaseFields.numeric()));
        mDynamicCols.add(new OEColumn("vansale_id", "Tax", BaseFields.manyToOne(new VanSaleDB(mContext)), 1536));
        mDynamicCols.add(new OEColumn("tracking_ref","tracking",BaseFields.text()));
        mDynamicCols.add(new OEColumn("activity_id","Activity",BaseFields.manyToOne(new BeatOrdersDB(mContext))));
        // Holds the bill content itself; bill_local_path below names the file on the device.
        mDynamicCols.add(new OEColumn("datas", "Bill Datas", BaseFields.blob(), 1));
        mDynamicCols.add(new OEColumn("bill_store_fname","Image Path", BaseFields.varchar(256)));
        // FileHelper.addAttachmentData reads this column by name when orders are pushed, merging
        // the file into the outgoing data.
        mDynamicCols.add(new OEColumn("bill_local_path", "Local File Path", BaseFields.file(), 1));
        mDynamicCols.add(new OEColumn("customer_name", "customer_name", BaseFields.varchar(256)));
        mDynamicCols.add(new OEColumn("customer_mobile", "customer_mobile", BaseFields.varchar(256)));
        mDynamicCols.add(new OEColumn("period_id", "Period", BaseFields.manyToOne(new JcPeriodDB(mContext)), 1536));

        return mDynamicCols;
    }
}
