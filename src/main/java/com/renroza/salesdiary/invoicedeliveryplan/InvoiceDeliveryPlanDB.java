/*
 * Defines the local table and server model for delivery plans, and runs a staged pull that starts
 * from the plans assigned to the signed-in user. performSyncData first uploads local plan changes.
 * It then pulls that user's plans from the last 30 days, and then the invoices linked to the
 * synced plans. Inside the invoice callback it pulls the invoice lines, the sale orders named by
 * each invoice's origin, and each such order's lines and payments. Failures inside the invoice
 * callback are caught there and passed out through a one-slot array, so the method returns a
 * status string instead of throwing them.
 */
package com.renroza.salesdiary.invoicedeliveryplan;

import android.content.Context;
import android.util.Log;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.AccountInvoiceLinesDB;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;

import in.renroza.base.callbacks.BaseSyncCompleteCallBack;
import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceDeliveryPlanDB extends TrackEventDB {

    /**
     * Kept because getModelColumns builds the related DB objects for the many-to-one columns, and
     * each of them needs a context.
     */
    Context mContext;

    public InvoiceDeliveryPlanDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "inv.delivery.plan";
    }

    @Override
    public String getTableName() {
        return "inv_delivery_plan";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        // The parent's columns come first and this model's columns are appended after them; each
        // call rebuilds the list from the parent's result.
        mColumns = super.getModelColumns();

        mColumns.add(new OEColumn("name", "Delivery Plan Name", BaseFields.varchar(30)));
        mColumns.add(new OEColumn("date", "Delivery Plan Date", BaseFields.datetime()));
        // Each many-to-one column is tied to another local table, built with the stored context.
        mColumns.add(new OEColumn("distributor_id", "Distributor ID", BaseFields.manyToOne(new DistributorDB(mContext))));
        mColumns.add(new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext))));
        mColumns.add(new OEColumn("del_user_id", "Delivery User ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool(), 2));
        mColumns.add(new OEColumn("beats", "Beats", BaseFields.varchar(256), 2));
        mColumns.add(new OEColumn("del_person", "Delivery Person", BaseFields.varchar(256), 2));
        mColumns.add(new OEColumn("vehicle", "Vehicle", BaseFields.varchar(256), 2));

        return mColumns;
    }

    /**
     * Returns "Delivery Plan Sync Complete" on success, or the message of the first failure, which
     * may be null. It returns an empty string when no OEHelper is available, and in that case
     * nothing is pushed or pulled.
     */
    public static String performSyncData(final Context context) throws Exception {

        final InvoiceDeliveryPlanDB deliveryplan = new InvoiceDeliveryPlanDB(context);
        OEHelper oe = deliveryplan.getOEInstance();
        OEUser user = OEUser.current(context);
        String result;
        if (oe != null) {
            try {
                int userId = user.getUserId();
                // Sync Delivery Plan via Delivery User ID
                oe.PushToServer(deliveryplan.SelectForUpload());
                // The pull filter keeps plans dated on or after the value OEDate.getDayBefore(30)
                // returns and whose delivery user is the signed-in user.
                ODomain domain = new ODomain();
                domain.add("date", ">=", OEDate.getDayBefore(30));
                domain.add("del_user_id", "=", userId);
                oe.PullFromServer(domain, new BaseSyncCompleteCallBack() {
                    @Override
                    public boolean onSyncCompleteCallBack(int newRecords) throws Exception {
                        // Once the plan pull completes, local plans older than 30 days are
                        // removed, so the local table keeps the same window that the pull filter
                        // asks for.
                        deliveryplan.RemoveOldData(30);
                        return false;
                    }
                });

                // Sync all Invoice Orders in allocated Delivery Plans
                final AccountInvoicesDB invoice = new AccountInvoicesDB(context);
                // An anonymous callback can only capture effectively final locals, so a
                // one-element array lets the invoice callback hand its exception back to this
                // method.
                final Exception[] pullError = new Exception[1];
                ODomain invoiceDomain = new ODomain();
                OEHelper invoiceOe = invoice.getOEInstance();

                // Invoices are selected by the ids that getSyncedIds returns for plans, so this
                // step must come after the plan pull above.
                invoiceDomain.add("inv_dp_id", "in", deliveryplan.getSyncedIds());
                invoiceOe.PullFromServer(invoiceDomain, true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult oResult) {
                        try {
                            List<Integer> invoiceIds = new ArrayList<>();
                            List<String> orderNames = new ArrayList<>();
                            // When no invoices come back, the line and order pulls are skipped and
                            // the callback still returns true.
                            if (oResult.getSyncRecordsJSONArray().length() > 0) {
                                JSONArray values = oResult.getSyncRecordsJSONArray();
                                for (int i = 0; i < values.length(); i++) {
                                    JSONObject invoicesObject = (JSONObject) values.get(i);
                                    // Each invoice contributes its id, used for the line pull, and
                                    // its origin, used as the sale order name. A record missing
                                    // either key throws JSONException and ends up in pullError.
                                    invoiceIds.add(invoicesObject.getInt("id"));
                                    orderNames.add(invoicesObject.getString("origin"));
                                }

                                // Sync all Invoice Order Lines.
                                ODomain invoiceLineDomain = new ODomain();
                                // Invoice lines are pulled for every collected invoice id in one
                                // request.
                                invoiceLineDomain.add("invoice_id", "in", invoiceIds);
                                AccountInvoiceLinesDB invoiceLine = new AccountInvoiceLinesDB(context);
                                OEHelper invoiceLineOe = invoiceLine.getOEInstance();
                                invoiceLineOe.PullFromServer(invoiceLineDomain);

                                ODomain orderDomain = new ODomain();
                                // Orders are matched by name against the invoice origins, so two
                                // invoices with the same origin lead to the same order.
                                orderDomain.add("name", "in", orderNames);
                                OrdersDB orders = new OrdersDB(context);
                                OEHelper orderOe = orders.getOEInstance();

                                orderOe.PullFromServer(orderDomain, true, new BaseSyncHandleCallBack() {
                                    @Override
                                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                                        JSONArray orders = result.getSyncRecordsJSONArray();
                                        // For each pulled order, its order lines and then its
                                        // payments are fetched in two separate pulls.
                                        for (int i = 0; i < orders.length(); i++) {
                                            JSONObject order = orders.getJSONObject(i);
                                            OrderItemDB orderItem = new OrderItemDB(context);
                                            ODomain orderItemDomain = new ODomain();
                                            orderItemDomain.add("order_id", "=", order.getInt("id"));
                                            OEHelper orderItemOe = orderItem.getOEInstance();
                                            // Sync all Order Lines of allocated Orders in Delivery Plan.
                                            orderItemOe.PullFromServer(orderItemDomain);
                                            SaleOrderPaymentDB orderPayments = new SaleOrderPaymentDB(context);
                                            OEHelper orderPaymentOe = orderPayments.getOEInstance();
                                            // Sync all Order Payments of allocated orders in Delivery Plan
                                            orderPaymentOe.PullFromServer(orderItemDomain);
                                        }

                                        return true;
                                    }
                                });
                            }
                            return true;
                        } catch (Exception e) {
                            // The exception stops here and is reported through the outer status
                            // message.
                            Log.e("InvoiceDeliveryPlanDB", "Invoice related pull failed", e);
                            // Recording the error here lets the status string report it after the
                            // outer pull call returns.
                            pullError[0] = e;
                            return false;
                        }
                    }
                });
                // pullError only shows a callback failure if the callback ran before this line
                // executes.
                result = pullError[0] == null ? "Delivery Plan Sync Complete" : pullError[0].getMessage();
            } catch (Exception e) {
                // A failure in the push or in any pull outside the invoice callback ends the sync,
                // and its message becomes the result.
                result = e.getMessage();
            }
        } else {
            result = "";
        }
        return result;
    }

    @Override
    public String DefaultGroupKey() {
        return "date_invoice";
    }
}
