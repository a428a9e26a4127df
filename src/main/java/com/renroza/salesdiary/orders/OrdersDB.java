/*
 * Keeps the local sale_order table in step with the remote "sale.orders" model, and pulls orders
 * and their related records for reporting. getModelColumns declares the schema, and the mContext
 * field feeds the constructors of the related tables. DownloadOrderForSKUReport runs the sync in a
 * fixed order: it uploads local orders first, pulls orders that match the Bundle filters, and
 * reads them back locally. It then pulls their activities, order lines and payments (payments only
 * when that module is installed), trims old data, and reports the outcome as a status string.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;
import android.os.Bundle;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.deliveryplan.DeliveryplanDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.SaleClaimDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.vansale.VanSaleDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OrdersDB extends TrackEventDB {

	/**
	 * Set by the constructor and passed to the related table classes in getModelColumns, so each
	 * column that references another table is built with this same context.
	 */
	Context mContext;
 

	public OrdersDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	@Override
	public String getTableName() {
		return "sale_order";
	}

	/**
	 * Every failure comes back as a returned message rather than a thrown exception. The caller
	 * gets "SKU Sync Complete" only after all pulls succeed and old data has been removed. The
	 * only exception that can escape is one raised while creating OrdersDB or its helper.
	 */
	public static String DownloadOrderForSKUReport(Context context, Bundle extra) throws Exception {
        OrdersDB ordersDB = new OrdersDB(context);
        OEHelper ordersOE = ordersDB.getOEInstance();
        ODomain filter = new ODomain();
        ODomain filterWithIn = new ODomain();
        try {
            // The upload runs before any filter is built. If it throws, the method returns at once
            // and nothing is pulled from the server.
            OrdersService.UploadOrders(context);
        } catch (Exception e) {
            aLog.error("DownloadOrderForSKUReport()->Failed to upload Local Orders-"
                    + e.getMessage());
            return  "Failed to upload Local Orders";
        }
        try {
            String dbFilter;

            SimpleDateFormat df = new SimpleDateFormat(OEDate.androidDayFormat);
            SimpleDateFormat dfs = new SimpleDateFormat(OEDate.serverFilterDayFormat);

            // Each optional Bundle key adds the same condition twice: to the server domain
            // (filter) and to the local SQL string (dbFilter). This keeps the server pull and the
            // local read-back in step. A key that is absent or whose id is 0 or less is skipped.
            // The local string always excludes cancelled orders and keeps only type 'S'; the
            // server domain never carries those two conditions.
            if (extra.containsKey("beat_plan_id")&&extra.getInt("beat_plan_id")>0) {
                filter.add("beat_plan_id", "=",extra.getInt("beat_plan_id"));
                dbFilter = " state != 'cancelled' and type = 'S' AND beat_plan_id = " + extra.getInt("beat_plan_id");
            } else {
                dbFilter = " state != 'cancelled' and type = 'S'";
            }
            if (extra.containsKey("team_id")&&extra.getInt("team_id")>0) {
                filter.add("team_id", "=", extra.getInt("team_id"));
                dbFilter = dbFilter + " AND team_id = " + extra.getInt("team_id");
            }
            if (extra.containsKey("distributor_id")&&extra.getInt("distributor_id")>0) {
                filter.add("distributor_id", "=", extra.getInt("distributor_id"));
                dbFilter = dbFilter + " AND distributor_id = " + extra.getInt("distributor_id");
            }
            if (extra.containsKey("schedule_id")&&extra.getInt("schedule_id")>0) {
                filter.add("schedule_id", "=", extra.getInt("schedule_id"));
                dbFilter = dbFilter + " AND schedule_id = " + extra.getInt("schedule_id");
            }
            // The Bundle calls the salesman "salesman_id", but the column it filters is user_id,
            // on both the server and the local side.
            if (extra.containsKey("salesman_id")&&extra.getInt("salesman_id")>0) {
                filter.add("user_id", "=", extra.getInt("salesman_id"));
                dbFilter = dbFilter + " AND user_id = " + extra.getInt("salesman_id");

            }
            // The server receives the date re-formatted from androidDayFormat into
            // serverFilterDayFormat. The local query compares the raw Bundle string through SQLite
            // date(). If the string does not match androidDayFormat, parse throws and the generic
            // failure message is returned.
            if (extra.containsKey("date_order")&&extra.getString("date_order") != null) {
                filterWithIn.add("date_order", " LIKE ", dfs.format(df.parse(extra.getString("date_order"))));
                filter.add("", "and", filterWithIn);
                dbFilter = dbFilter + " AND date (date_order) LIKE date('" + extra.getString("date_order") + "')";
            }
            // Both ends are needed before a range is applied. The range includes both end dates:
            // >= and <= on the server, and BETWEEN locally.
            if (extra.containsKey("start_date")
                    &&  extra.getString("start_date") != null
                    &&  extra.containsKey("end_date")
                    && extra.getString("end_date") != null) {

                String startDate = dfs.format(df.parse(extra.getString("start_date")));
                String endDate = dfs.format(df.parse(extra.getString("end_date")));
                filterWithIn.add("date_order", ">=", startDate);
                filterWithIn.add("date_order", "<=", endDate);
                dbFilter = dbFilter + " AND date(date_order)  BETWEEN date('" + extra.getString("start_date") + "') AND date('" + extra.getString("end_date") + "')";
                filter.add("", "and", filterWithIn);
            }
            // The rows are read from the local table after the pull, so the list holds the newly
            // pulled orders together with any earlier local rows that match dbFilter.
            ordersOE.PullFromServer(filter);
            List<OEDataRow> orders = ordersDB.selectRaw(dbFilter);


            List<Integer> activityIdsToSync = new ArrayList<>();
            // A many-to-one value of "false" means the order has no activity. Ids of 0 or less are
            // dropped too. If one order fails here, the error is logged and that order is skipped,
            // so the remaining orders are still collected.
            for (OEDataRow saleOrder : orders) {
                try {
                    if (!saleOrder.getM2ORecord("activity_id").getValue().equalsIgnoreCase("false")) {
                        int Id = saleOrder.getM2ORecord("activity_id").getID();
                        if (Id > 0) {
                            activityIdsToSync.add(Id);
                        }
                    }
                } catch (Exception e) {
                    aLog.error(e);
                }
            }

            ODomain domainForActivity  = new ODomain();
            // The list can be empty, for example when no order has an activity. The domain is
            // still built and passed to the pull below.
            domainForActivity.add("id", "in", activityIdsToSync);

            OEHelper beatOrderHelper = new BeatOrdersDB(context).getOEInstance();
            if (beatOrderHelper != null) {
                beatOrderHelper.PullFromServer(domainForActivity,false);
            }


            // Order lines and payments are pulled only when at least one order was found. Both
            // pulls use one domain, order_id in the ids that getSyncedIds takes from the local
            // rows.
            if (orders.size()>0) {
                List<Object> orderIdsToSync = OEDatabase.getSyncedIds(orders);
                ODomain orderItem_filter = new ODomain();
                orderItem_filter.add("order_id", "in", orderIdsToSync);
                OEHelper orderItemOE = new OrderItemDB(context).getOEInstance();
                orderItemOE.PullFromServer(orderItem_filter);

                // Payments are fetched only when the payments module is installed; otherwise only
                // the order lines are pulled.
                if (ModulesConfig.IsInstalled("module_payments", context)) {
                    OEHelper paymentOE = new SaleOrderPaymentDB(context).getOEInstance();
                    paymentOE.PullFromServer(orderItem_filter);
                }
            }

        }catch (LogHandledExecption lhe) {
            return lhe.getMessage();
        } catch (Exception e) {
            aLog.error(e);
            return "Failed to sync SKU  Data";
        }
        // This step runs only on the success path; every failure branch above returns before
        // reaching it.
        ordersDB.RemoveOldData(30);
        return "SKU Sync Complete";
    }
	
	/**
	 * Adds the order fields to the columns from TrackEventDB. Related tables are built from
	 * mContext. order_line and payment_line are one-to-many links, resolved through the order_id
	 * column of OrderItemDB and SaleOrderPaymentDB.
	 */
	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> cols = super.getModelColumns();
		cols.add(new OEColumn("name", "Name", BaseFields.varchar(30),2));
		cols.add(new OEColumn("date_order", "Order Date", BaseFields
				.datetime()));
		cols.add(new OEColumn("date_delivered", "Delivered Date", BaseFields
				.datetime(),1024));
		cols.add(new OEColumn("partner_id", "Retailer", BaseFields.manyToOne(new RetailerDB(mContext))));
		cols.add(new OEColumn("pricelist_id", "Price List", BaseFields
				.manyToOne(new PricelistDB(mContext)),2));
		cols.add(new OEColumn("order_line", "Order Items",
				BaseFields.oneToMany(new OrderItemDB(mContext), "order_id")));
        cols.add(new OEColumn("payment_line", "Payment Items",
                BaseFields.oneToMany(new SaleOrderPaymentDB(mContext), "order_id")));
		cols.add(new OEColumn("note", "Note", BaseFields.text(),
				2));
		cols.add(new OEColumn("state", "State", BaseFields.varchar(20),
				2));
		cols.add(new OEColumn("po", "PO", BaseFields.varchar(35),
				2));
		cols.add(new OEColumn("amount_untaxed", "Subtotal", BaseFields
				.numeric()));
		cols.add(new OEColumn("amount_tax", "Tax", BaseFields.numeric()));
		cols.add(new OEColumn("amount_total", "Total", BaseFields.numeric()));
		cols.add(new OEColumn("user_id", "Salesman", BaseFields.manyToOne(
				new ResUsersDB(mContext)), 514));
		cols.add(new OEColumn("team_id", "Sales Team", BaseFields.manyToOne(
				new SalesTeamDB(mContext)), 1538));
		cols.add(new OEColumn("type","Type",BaseFields.text(),2));
        cols.add(new OEColumn("distributor_id", "Distributor", BaseFields.manyToOne(
                new DistributorDB(mContext)), 1024));
		cols.add(new OEColumn("company_id", "Company", BaseFields.manyToOne(new ResCompanyDB(
                mContext))));
        cols.add(new OEColumn("activity_id", "Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext))));
        cols.add(new OEColumn("schedule_id","Schedule",BaseFields.manyToOne(new BeatScheduleDB(mContext)),1024));
        cols.add(new OEColumn("beat_plan_id","Beat Plan",BaseFields.manyToOne(new BeatPlanDB(mContext)),1024));
        cols.add(new OEColumn("parent_id","Beat Plan",BaseFields.manyToOne(new ProductionOrdersDB(mContext)), 1536));
        cols.add(new OEColumn("territory_id", "Territory", BaseFields.manyToOne(new ResTerritoryDB(
                mContext)), 1536));
        cols.add(new OEColumn("dp_id","Delivery plan id",BaseFields.manyToOne(new DeliveryplanDB(mContext)), 1536));
        cols.add(new OEColumn("delivery_sequence","Delivery Sequence",BaseFields.integer(), 1));
        cols.add(new OEColumn("delivery_distance","Distance",BaseFields.numeric(), 1));
        cols.add(new OEColumn("invoice_no","Invoice No",BaseFields.varchar(80), 64));
		cols.add(new OEColumn("grn","GRN No",BaseFields.varchar(80)));
        cols.add(new OEColumn("has_einvoice","Has E-Invoice",BaseFields.bool(false)));

        // The stored values are the first SpinnerObject arguments ("new", "partial", "delivered");
        // the second arguments are display labels. The payment list below uses "paid" as its final
        // value, and both lists share "new" and "partial".
        List<SpinnerObject> delivery_status = new ArrayList<>();
        delivery_status.add(new SpinnerObject("new", "Not Delivered"));
        delivery_status.add(new SpinnerObject("partial", "Partially Delivered"));
        delivery_status.add(new SpinnerObject("delivered", "Delivered"));
        cols.add(new OEColumn("d_status", "Delivery Status", BaseFields.Selection(delivery_status)));

        List<SpinnerObject> payment_status = new ArrayList<>();
        payment_status.add(new SpinnerObject("new", "Not Paid"));
        payment_status.add(new SpinnerObject("partial", "Partially Paid"));
        payment_status.add(new SpinnerObject("paid", "Paid"));
        cols.add(new OEColumn("p_status", "Payment Status", BaseFields.Selection(payment_status)));

        cols.add(new OEColumn("green_call", "Green call", BaseFields.bool(false)));
		cols.add(new OEColumn("green_call_abv", "Green call abv", BaseFields.bool(false)));
		cols.add(new OEColumn("green_call_als", "Green call als", BaseFields.bool(false)));
		cols.add(new OEColumn("scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(
				mContext)), 1024));

		cols.add(new OEColumn("discount", "Discount", BaseFields.numeric()));

		cols.add(new OEColumn("scheme_discount", "Scheme Discount",
				BaseFields.numeric()));
		cols.add(new OEColumn("partner_invoice_id", "Partner Billing ID", BaseFields.integer()));
		cols.add(new OEColumn("partner_shipping_id", "Partner Shipping ID", BaseFields.integer()));
		cols.add(new OEColumn("inv_supplier_id", "Supplier ID", BaseFields.integer()));
		cols.add(new OEColumn("vansale_id", "Tax", BaseFields.manyToOne(
				new VanSaleDB(mContext)), 1536));
		cols.add(new OEColumn("otp_verified", "OTP Verified", BaseFields.bool(false)));
		cols.add(new OEColumn("otp", "OTP", BaseFields.varchar(80)));
		cols.add(new OEColumn("order_type","Order Type", BaseFields.varchar(80),1024));
		cols.add(new OEColumn("payment_mode", "Payment Mode", BaseFields.varchar(80),1024));
		cols.add(new OEColumn("date_delivery", "Delivery Date", BaseFields
				.datetime(),1024));
		cols.add(new OEColumn("date_due", "Date Due", BaseFields
				.datetime(),1024));
		cols.add(new OEColumn("datas", "Bill Datas", BaseFields.blob(),1));
		cols.add(new OEColumn("bill_store_fname", "Image Path", BaseFields
				.varchar(256)));
		cols.add(new OEColumn("bill_local_path", "Local File Path",
				BaseFields.file(), 1));

		cols.add(new OEColumn("return_datas", "Return Datas", BaseFields.blob(),1));
		cols.add(new OEColumn("return_store_fname", "Image Path", BaseFields
				.varchar(256)));
		cols.add(new OEColumn("return_local_path", "Local File Path",
				BaseFields.file(), 1));
        
        cols.add(new OEColumn("approved", "Approved",
                BaseFields.bool(false), 64));

		cols.add(new OEColumn("rewards", "Order Rewards",BaseFields.numeric()));
		cols.add(new OEColumn("reward_scheme_id", "reward_scheme_id", BaseFields.manyToOne(
				new SaleSchemeDB(mContext)), 1024));
        cols.add(new OEColumn("claim_id", "Claim ID", BaseFields.manyToOne(
                new SaleClaimDB(mContext)),  1024));

        cols.add(new OEColumn("tax_source","Tax Source",BaseFields.numeric()));
        cols.add(new OEColumn("tax_notes","Tax Notes",BaseFields.json()));

        cols.add(new OEColumn("einvoice_payload","Tax Notes",BaseFields.text(), 32));


        cols.add(new OEColumn("period_id","Period",BaseFields.manyToOne(new JcPeriodDB(mContext)), 1536));

        cols.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        cols.add(new OEColumn("activity_json","Activity JSON",BaseFields.jsonarray()));
        cols.add(new OEColumn("write_date", "Last Update Time", BaseFields
				.datetime()));
        cols.add(new OEColumn("confirmation_date", "Confirmation Date", BaseFields
                .datetime(),1024));
		return cols;
	}

	@Override
	public String getModelName() {

		// The remote model name ("sale.orders") differs from the local table name returned by
		// getTableName ("sale_order").
		return "sale.orders";
	}

	@Override
	public String DefaultGroupKey() {
		// Orders are grouped by their state value by default, the same column that the sync filter
		// above checks for 'cancelled'.
		return "state";
	}

}
