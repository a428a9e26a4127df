/*
 * Records sale-order payments locally and syncs them with the server model sale.order.payments.
 * createSaleOrderPaymentEntry inserts one row and then shifts the partner/supplier outstanding
 * balance by the same amount. PerformUpload pushes whatever SelectForUpload returns and then
 * broadcasts a finish intent. The download methods pull only type "S" rows with an invoice_id of
 * "null": for one retailer, for every synced retailer, or from a given date, in which case the
 * linked orders and their items are pulled as well. PerformSyncData calls the upload before the
 * full download.
 */
package com.renroza.salesdiary.payment;

import android.content.Context;
import android.content.Intent;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleOrderPaymentDB extends OEDatabase {

    public SaleOrderPaymentDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    /**
     * Returns the key from create; the balance update runs only after the insert succeeds, so if
     * create throws, the outstanding balance is left untouched.
     */
    public static int createSaleOrderPaymentEntry(Context context, double amount, String payment_date, String cd,
                                                  String payment_type, String state, String type, int partner_id, int order_id, int supplier_id, int defaultSupplier) throws Exception {
        OEValues saleOrderPaymentEntry = new OEValues();
        saleOrderPaymentEntry.put("amount", amount);
        saleOrderPaymentEntry.put("payment_date", payment_date);
        saleOrderPaymentEntry.put("cd", cd);
        // Every entry made here is flagged credit_completed = true, whatever the caller's
        // payment_type.
        saleOrderPaymentEntry.put("credit_completed", true);
        saleOrderPaymentEntry.put("payment_type", payment_type);
        saleOrderPaymentEntry.put("state", state);
        saleOrderPaymentEntry.put("user_id", OEUser.current(context).getUserId());
        saleOrderPaymentEntry.put("type", type);
        saleOrderPaymentEntry.put("partner_id", partner_id);
        // A supplier_id of zero or less falls back to defaultSupplier, and the local variable is
        // reassigned so the balance update below hits the same supplier that was stored in the
        // row.
        if (supplier_id > 0)
            saleOrderPaymentEntry.put("supplier_id", supplier_id);
        else {
            saleOrderPaymentEntry.put("supplier_id", defaultSupplier);
            supplier_id = defaultSupplier;
        }

        saleOrderPaymentEntry.put("order_id", order_id);

        SaleOrderPaymentDB paymentDB = new SaleOrderPaymentDB(context);
        int newKey = (int) paymentDB.create(saleOrderPaymentEntry);
        // equalsIgnoreCase compares the whole string, so only "Cr" in any letter case flips the
        // sign: amount 500 with "cr" adds -500, while "cash" adds +500.
        CustomerSupplierBalanceDB.updateOutstanding(context, payment_type.equalsIgnoreCase("Cr") ? amount * -1 : amount, partner_id, supplier_id);
        return newKey;
    }

    /**
     * The upload runs first, so rows created locally are pushed before the pull.
     */
    public static void PerformSyncData(Context context) throws Exception {
        PerformUpload(context);
        PerformFullDownload(context);
    }

    public static void PerformUpload(Context context) throws Exception {
        SaleOrderPaymentDB db = new SaleOrderPaymentDB(context);
        OEHelper pay = db.getOEInstance();
        JSONObject upload_payment_data = db.SelectForUpload();
        // Only the push is inside the try; a failure in the constructor or SelectForUpload
        // propagates to the caller and skips the broadcast.
        try {
            // A null or empty upload object skips the push, but the broadcast below still goes
            // out.
            if (upload_payment_data != null && upload_payment_data.length() > 0)
                pay.PushToServer(upload_payment_data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listeners for SYNC_FINISH can tell this sender apart by the status extra
        // "payment_sync_complete".
        Intent pay_sync_completed = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        // setPackage limits delivery to receivers in this app's own package.
        pay_sync_completed.setPackage(context.getPackageName());
        pay_sync_completed.putExtra("status", "payment_sync_complete");
        context.sendBroadcast(pay_sync_completed);

    }

    /**
     * Pushes pending payments, then pulls one retailer's unbilled type-"S" entries. Returns false
     * when any step throws, true otherwise.
     */
    public static boolean performSingleRetailerPayments(Context context, int retailer_id) {
        try {
            PerformUpload(context);
            SaleOrderPaymentDB db = new SaleOrderPaymentDB(context);
            ODomain pay_domain = new ODomain();
            pay_domain.add("partner_id", "=", retailer_id);
            // invoice_id is matched against the string "null", the same value the other pull
            // domains in this class use.
            pay_domain.add("invoice_id", "=", "null");
            pay_domain.add("type", "=", "S");
            db.getOEInstance().PullFromServer(pay_domain, true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void PerformFullDownload(Context context) throws Exception {
        SaleOrderPaymentDB db = new SaleOrderPaymentDB(context);
        OEHelper pay = db.getOEInstance();
        // Failures while building the domain or pulling are printed and swallowed, so this method
        // throws only when the database object cannot be constructed.
        try {
            final ODomain pay_domain = new ODomain();
            RetailerDB rtlDB = new RetailerDB(context);
            List<Object> partner_ids = rtlDB.getSyncedIds();
            // The partner filter is built from RetailerDB.getSyncedIds(), so only payments of
            // retailers already synced to the device are requested.
            pay_domain.add("partner_id", "in", partner_ids);
            pay_domain.add("invoice_id", "=", "null");
            pay_domain.add("type", "=", "S");
            pay.PullFromServer(pay_domain, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once the pulls finish, even when no linked orders were found, and false when
     * any step inside the try throws.
     */
    public static boolean downloadOldPayments(Context context, String date) throws Exception {
        SaleOrderPaymentDB db = new SaleOrderPaymentDB(context);
        OEHelper pay = db.getOEInstance();
        try {
            final ODomain pay_domain = new ODomain();
            pay_domain.add("payment_date", ">", date);
            pay_domain.add("type", "=", "S");
            pay_domain.add("invoice_id", "=", "null");
            RetailerDB rtlDB = new RetailerDB(context);
            List<Object> partner_ids = rtlDB.getSyncedIds();
            pay_domain.add("partner_id", "in", partner_ids);
            // The order and order-item domains are declared final and left empty here; the payment
            // callback fills them with the ids it collects.
            final ODomain order_domain = new ODomain();
            final ODomain order_items_domain = new ODomain();
            final List orderids = new ArrayList();
            pay.PullFromServer(pay_domain, true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                    JSONArray payObjects = result.getSyncRecordsJSONArray();
                    for (int j = 0; j < payObjects.length(); j++) {
                        JSONObject obj = payObjects.getJSONObject(j);
                        // Skips payments without a positive id and those whose order_id is absent
                        // or the JSON null, which prints as "null" through toString.
                        if (obj.getInt("id") > 0 && obj.has("order_id") && obj.get("order_id") != null && !obj.get("order_id").toString().equalsIgnoreCase("null")) {
                            orderids.add(obj.getInt("order_id"));
                        }

                    }
                    // The same orderids list feeds both domains: orders by id and order lines by
                    // order_id.
                    order_domain.add("id", "in", orderids);

                    order_items_domain.add("order_id", "in", orderids);
                    return true;
                }
            });
            // This check reads orderids right after the payment pull returns, so it depends on the
            // callback having run by then; with no linked orders, nothing more is pulled.
            if (orderids.size() > 0) {
                OrdersDB order_db = new OrdersDB(context);
                OEHelper order_oe = order_db.getOEInstance();
                order_oe.PullFromServer(order_domain, true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        OrderItemDB order_item_db = new OrderItemDB(context);
                        OEHelper order_itme_helper = order_item_db.getOEInstance();
                        // Order lines are pulled from inside the order callback, so they are
                        // fetched only after the order pull has handed back its result.
                        order_itme_helper.PullFromServer(order_items_domain);
                        return true;
                    }
                });
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getModelName() {
        return "sale.order.payments";
    }

    @Override
    public String getTableName() {
        return "sale_order_payments";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The list is rebuilt on every call; RetailerDB, OrdersDB and ResUsersDB are built from
        // mContext, which the constructor sets.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("partner_id", "Retailer", BaseFields.manyToOne(new RetailerDB(mContext))));
        mColumns.add(new OEColumn("order_id", "Order", BaseFields.manyToOne(new OrdersDB(mContext)), 1024));
        mColumns.add(new OEColumn("user_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 512));
        mColumns.add(new OEColumn("ref_id", "Payment Reference", BaseFields.varchar(32)));
        mColumns.add(new OEColumn("payment_date", "Payment Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("amount", "Amount", BaseFields.numeric()));
        mColumns.add(new OEColumn("supplier_id", "Supplier ID", BaseFields.integer()));
        // The state column offers three options: posted, draft and rejected.
        List<SpinnerObject> states = new ArrayList<>();
        states.add(new SpinnerObject("posted", "Posted"));
        states.add(new SpinnerObject("draft", "Draft"));
        states.add(new SpinnerObject("rejected", "Rejected"));
        mColumns.add(new OEColumn("state", "State", BaseFields.Selection(states)));
        mColumns.add(new OEColumn("comments", "State", BaseFields.text()));
        mColumns.add(new OEColumn("cheque_no", "State", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("branch_name", "State", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("datas", "State", BaseFields.blob(), 128));
        mColumns.add(new OEColumn("store_fname", "State", BaseFields.varchar(75), 128));
        mColumns.add(new OEColumn("cheque_date", "Cheque Date", BaseFields.datetime()));
        // createSaleOrderPaymentEntry negates the amount only when payment_type is "Cr" with no
        // other characters.
        List<SpinnerObject> payment_types = new ArrayList<>();
        payment_types.add(new SpinnerObject("cash", "Cash"));
        payment_types.add(new SpinnerObject("cheque", "Cheque"));
        payment_types.add(new SpinnerObject("upi", "UPI"));
        payment_types.add(new SpinnerObject("Cr Note", "Cr Note"));
        mColumns.add(new OEColumn("payment_type", "State", BaseFields.Selection(payment_types)));
        // The type column carries the "S" value that every download domain in this class filters
        // on.
        mColumns.add(new OEColumn("type", "Type", BaseFields.text(), 2));
        mColumns.add(new OEColumn("cd", "CD", BaseFields.text()));
        mColumns.add(new OEColumn("credit_used", "credit_used", BaseFields.numeric()));
        mColumns.add(new OEColumn("credit_completed", "credit_completed", BaseFields.bool()));
        mColumns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        // Records are grouped by payment_date.
        return "payment_date";
    }

}
