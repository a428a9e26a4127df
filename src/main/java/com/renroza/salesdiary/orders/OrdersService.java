/*
 * Synchronises sales orders between the local database and the server, along with their lines,
 * payments, serial numbers, gallery entries and linked records. performSyncData runs the full
 * cycle. It uploads pending local data through UploadOrders, can purge old synced orders, and then
 * pulls recent orders chosen by which feature modules are installed. Each pull callback then
 * fetches the children of the orders it received. When the server answers an upload with new ids
 * for rows that had negative local ids, UpdateOrderDependencies and UpdateOrderItemDependencies
 * rewrite the foreign keys in child tables so those children are pushed against server ids. The
 * static SyncInProgress flag, guarded by the class lock, lets only one full order sync run at a
 * time, while other helpers push or pull single orders, id lists, unpaid orders or draft orders on
 * demand.
 */
package com.renroza.salesdiary.orders;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.SaleCreditNotesDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.payment.SalePaymentDB;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersService extends OEService {
    /**
     * Tag passed to the logger and prefixed to the debug message written when a full sync starts.
     */
    public static final String TAG = "OrdersService";
    /**
     * Shared logger for the static methods here; exceptions that are caught and not rethrown are
     * written through it where the code logs them.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

    /**
     * True while performSyncData is running. It is read and set only inside blocks synchronized on
     * OrdersService.class, so two callers cannot both see false and both start.
     */
    public static boolean SyncInProgress = false;

    /**
     * Runs one complete order sync and returns a status message instead of throwing. The message
     * is "Orders Sync Complete" on success, the error text if an exception escapes, or the
     * in-progress text if another call holds the flag. hasFullSync adds the purge of old synced
     * orders between upload and download.
     */
    public static String performSyncData(final Context context, boolean hasFullSync) {
        synchronized (OrdersService.class) {
            // A second caller returns at once without touching the flag, so the running sync still
            // owns it and clears it when it finishes.
            if (SyncInProgress) {
                return "Order Sync already in Progress";
            }

            SyncInProgress = true;
        }
        // Logging happens outside the lock; only the flag check and set need it.
        if (BaseLogger.isDebugEnabled()) {
            aLog.info(TAG+"DownloadBeatTerritories()");
        }
        String message = "Orders Sync Complete";
        try {
            // Upload Orders
            final OrdersDB sOrder = new OrdersDB(context);
            // Upload runs before the purge and the download so local changes reach the server
            // first. Its boolean result is not checked, so the sync continues even when the upload
            // stops early.
            UploadOrders(context);

            // Remove orders older than 30 days, keeping those with recent payments
            if(hasFullSync){
                // Comma-terminated list of order ids that must survive the purge, built up as e.g.
                // "12,15,".
                String order_ids = "";
                // Finds orders placed before the 30-day cutoff that still have a payment dated
                // after it; the join on sale_order supplies date_order for that test.
                Cursor cr = sOrder.RawQuery("select distinct(sop.order_id) as order_id from sale_order_payments sop " +
                        " left JOIN sale_order so on so.id = sop.order_id " +
                        " where sop.payment_date > '" + OEDate.getDateBefore(30) + "' "+
                        "and so.date_order < '" + OEDate.getDateBefore(30) + "' ");
                // Each row adds one id followed by a comma; an empty cursor leaves the list
                // unchanged.
                if(cr.moveToFirst()){
                    do{
                        order_ids += cr.getString(cr.getColumnIndex("order_id")) + ",";
                    }while(cr.moveToNext());
                }
                cr.close();

                // When both purchase orders and vansale are installed, every dispatched order is
                // also kept, whatever its age.
                if(ModulesConfig.IsInstalled("feature_purchase_order", context) && ModulesConfig.IsInstalled("role_vansale", context)) {
                    cr = sOrder.RawQuery("select distinct(id) as order_id from sale_order where d_status = 'dispatched'");
                    if(cr.moveToFirst()){
                        do{
                            order_ids += cr.getString(cr.getColumnIndex("order_id")) + ",";
                        }while(cr.moveToNext());
                    }
                    cr.close();
                }

                String ids = "";
                // Strips the trailing comma, so "12,15," becomes " id not in (12,15) and ". With
                // no kept ids the prefix stays empty and the clause starts directly with
                // date_order.
                if(order_ids.length() > 0) {
                    ids = " id not in ("+order_ids.substring(0, order_ids.length()-1)+") and ";
                }

                SaleOrderPaymentDB sSaleOrderPayment = new SaleOrderPaymentDB(context);
                OrderItemDB sOrderItem = new OrderItemDB(context);

                // Rows are read with the same clause before deletion so their ids are still known
                // for removing their payments and lines afterwards.
                List<OEDataRow> orders = sOrder.selectRaw(ids + " date_order < '" + OEDate.getDateBefore(30) + "' AND sync_status = "+OEDatabase.SYNC_STATUS.SYNCED.ordinal());
                // Only orders marked SYNCED are deleted, compared by enum ordinal as the
                // sync_status column stores it. Un-synced local orders older than 30 days stay.
                sOrder.RemoveDataRaw(ids + " date_order < '" + OEDate.getDateBefore(30) + "' AND sync_status = "+OEDatabase.SYNC_STATUS.SYNCED.ordinal());

                String temp = "";
                if(orders.size() > 0) {
                    // getSyncedIds yields a value whose string form is bracketed, e.g. [3, 7];
                    // dropping the brackets gives "order_id in ( 3, 7 ) or ".
                    temp = "order_id in ( " + OEDatabase.getSyncedIds(orders).toString().replace("[", "").replace("]", "") + " ) or ";
                }
                // A payment is removed if it belongs to a purged order or is itself dated before
                // the cutoff.
                sSaleOrderPayment.RemoveDataRaw(temp + " payment_date < '" + OEDate.getDateBefore(30) + "'");
                // Lines of the purged orders are removed using the same id list as the payments.
                sOrderItem.RemoveDataRaw("order_id in ( " + OEDatabase.getSyncedIds(orders).toString().replace("[", "").replace("]", "") + " )");
            }

            // The download domain depends on installed features, tested in this order so the first
            // match wins.
            ODomain domain = new ODomain();
            OEUser current_user = OEUser.current(context);
            // Distributors fetch type S orders from the last 10 days that were either created by
            // the user or name the user's partner as distributor.
            if (ModulesConfig.IsInstalled("feature_distributor", context)){
                ODomain dDomain = new ODomain();
                ODomain distributorDomain = new ODomain();
                dDomain.add("user_id", "=", current_user.getUserId());
                dDomain.add("type", "=", "S");
                dDomain.add("create_date", ">", OEDate.getDateBefore(10));
                distributorDomain.add("distributor_id", "=", current_user.getPartnerId());
                distributorDomain.add("type", "=", "S");
                distributorDomain.add("create_date", ">", OEDate.getDateBefore(10));
                List<Object> doOR = new ArrayList<Object>();
                doOR.add(dDomain);
                doOR.add(distributorDomain);
                // The two sub-domains are added together under the "mor" operator with an empty
                // field name.
                domain.add("", "mor", doOR);
            }else if (ModulesConfig.IsInstalled("feature_delivery_executive", context)){
                ODomain dDomain = new ODomain();
                ODomain distributorDomain = new ODomain();
                dDomain.add("user_id", "=", current_user.getUserId());
                dDomain.add("type", "=", "S");
                dDomain.add("create_date", ">", OEDate.getDateBefore(5));

                ResPartnerDB sResPartner = new ResPartnerDB(context);
                OEDataRow current = sResPartner.select(current_user.getPartnerId());
                // Without a local partner row carrying parent_id there is no distributor to match,
                // so only the user's own orders are fetched.
                if (current != null && current.hasField("parent_id")){
                    distributorDomain.add("distributor_id", "=", current.getInt("parent_id"));
                    distributorDomain.add("type", "=", "S");
                    distributorDomain.add("create_date", ">", OEDate.getDateBefore(5));
                    List<Object> doOR = new ArrayList<Object>();
                    doOR.add(dDomain);
                    doOR.add(distributorDomain);
                    domain.add("", "mor", doOR);
                }else {
                    domain.add("type", "=", "S");
                    domain.add("user_id", "=", current_user.getUserId());
                    domain.add("create_date", ">", OEDate.getDateBefore(5));
                }

            }else if (ModulesConfig.IsInstalled("feature_download_distributor_orders", context)) {
                ODomain dDomain = new ODomain();
                ODomain distributorDomain = new ODomain();
                dDomain.add("user_id", "=", current_user.getUserId());
                dDomain.add("type", "=", "S");
                dDomain.add("create_date", ">", OEDate.getDateBefore(10));
                distributorDomain.add("distributor_id", "=", current_user.getPartnerId());
                distributorDomain.add("type", "=", "S");
                distributorDomain.add("create_date", ">", OEDate.getDateBefore(10));
                List<Object> doOR = new ArrayList<Object>();
                doOR.add(dDomain);
                doOR.add(distributorDomain);
                domain.add("", "mor", doOR);
            }else {
                // Default: only type S orders created by this user in the last 5 days.
                domain.add("type", "=", "S");
                domain.add("user_id", "=", current_user.getUserId());
                domain.add("create_date", ">", OEDate.getDateBefore(5));
            }

            // Local orders still UN_SYNCED are excluded from the pull so server copies do not
            // replace rows whose changes have not been uploaded yet.
            List<OEDataRow> ord =sOrder.selectRaw( "sync_status = "+OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal());
            if(ord.size() > 0){
                domain.add("id", "not in", OEDatabase.getSyncedIds(ord));
            }

            // The callback receives each result of the order pull and fetches the children of
            // exactly the order ids in that result.
            sOrder.getOEInstance().PullFromServer(
                    domain, true,
                    new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult mResult)
                                throws Exception {
                            // These are server ids from the received records, used as one "in"
                            // domain for every child table below.
                            JSONArray records = mResult.getSyncRecordsJSONArray();
                            List<Object> orderIds = new ArrayList<Object>();
                            for (int i = 0; i < records.length(); i++) {
                                orderIds.add(records.getJSONObject(i).getInt("id"));
                            }
                            ODomain domain = new ODomain();
                            domain.add("order_id", "in", orderIds);
                            //Orders lines
                            new OrderItemDB(context).getOEInstance().PullFromServer(domain);
                            //Payments
                            new SaleOrderPaymentDB(context).getOEInstance().PullFromServer(domain);
                            //Serial numbers
                            if(ModulesConfig.IsInstalled("feature_add_serial_number", context) || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)){
                                // Serial numbers are pulled when either of the two serial-number
                                // features is installed.
                                new SaleItemsSerialDB(context).getOEInstance().PullFromServer(domain);
                            }
                            if(ModulesConfig.IsInstalled("feature_purchase_order", context)){
                                // Production orders are fetched through their own helper, which
                                // takes the same id list.
                                ProductionOrdersDB.performSyncData(context,orderIds);
                            }
                            // Unlike the other pull callbacks in this class, this one returns
                            // false; what the value changes is decided inside PullFromServer.
                            return false;
                        }
                    });
            // The success broadcast is limited to this app's package. The error paths skip it and
            // report only through the returned message.
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.setPackage(context.getPackageName());
            intent.putExtra("status", "order_sync_complete");
            context.sendBroadcast(intent);

        } catch (LogHandledExecption e) {
            message = "Error Occurred While Syncing Secondary Orders!!";
        } catch (Exception e) {
            message = "Error Occurred While Syncing Secondary Orders!!";
            aLog.error(e);
        }
        // The flag is cleared after both catch blocks, so a sync that caught an exception does not
        // block later ones.
        synchronized (OrdersService.class) {
            SyncInProgress = false;
        }
        return message;
    }

    /**
     * Downloads dispatched orders for the retailers that getMTRetailersIds selects by their
     * purchase-order flag.
     */
    public static void DownloadMTRetailOrders(Context mContext) throws Exception{
        DownloadOrdersForRetailers(mContext, getMTRetailersIds(mContext));
    }

    /**
     * Pulls dispatched type S orders whose partner is in retailerIds, then their lines, payments,
     * optional serial numbers and production orders. Exceptions propagate to the caller, and child
     * pulls pass the same false flag as the order pull.
     */
    public static void DownloadOrdersForRetailers(final Context mContext, List<Object> retailerIds) throws Exception{
        ODomain dDomain = new ODomain();
        dDomain.add("type", "=", "S");
        dDomain.add("d_status", "=", "dispatched");
        dDomain.add("partner_id", "in", retailerIds);
        OrdersDB mOrder = new OrdersDB(mContext);
        mOrder.getOEInstance().PullFromServer(dDomain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                JSONArray records = mResult.getSyncRecordsJSONArray();
                List<Object> orderIds = new ArrayList<Object>();
                for (int i = 0; i < records.length(); i++) {
                    orderIds.add(records.getJSONObject(i).getInt("id"));
                }
                ODomain domain = new ODomain();
                domain.add("order_id", "in", orderIds);
                new OrderItemDB(mContext).getOEInstance().PullFromServer(domain, false);
                new SaleOrderPaymentDB(mContext).getOEInstance().PullFromServer(domain, false);
                if(ModulesConfig.IsInstalled("feature_add_serial_number", mContext) || ModulesConfig.IsInstalled("feature_primary_add_serial_number", mContext)) {
                    new SaleItemsSerialDB(mContext).getOEInstance().PullFromServer(domain, false);
                }
                if(ModulesConfig.IsInstalled("feature_purchase_order", mContext)){
                    ProductionOrdersDB.performSyncData(mContext,orderIds);
                }
                return true;
            }
        });
    }

    /**
     * Uploads one order and then refreshes it from the server, returning true only if no exception
     * occurred on the way. Beat orders are uploaded first and their result ignored; exceptions are
     * caught and turned into false.
     */
    public static boolean SyncIndividualOrder(final Context context, final OEDataRow individualOrder)  throws Exception{
            final OrdersDB orderDB = new OrdersDB(context);
            try {
                BeatOrdersService.PerformUpload(context);
                // Selects only this order by id. The two attachment steps add the files stored at
                // bill_local_path and return_local_path to the payload as datas and return_datas.
                JSONObject objResult = orderDB.SelectForUpload("id=?", new String[]{individualOrder.getString("id")}, true, false, false);
                if (objResult != null) {
                    objResult.put("data", FileHelper.addAttachmentData(context, (JSONArray) objResult.get("data"),
                            "bill_local_path", "", orderDB, "datas"));
                    objResult.put("data", FileHelper.addAttachmentData(context, (JSONArray) objResult.get("data"),
                            "return_local_path", "", orderDB, "return_datas"));
                }
                // Uploads the selected order; the callback maps its local id and its line ids to
                // the server ids that come back.
                orderDB.getOEInstance().PushToServer(objResult, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                        JSONArray result = mResult.getSyncRecordsJSONArray();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject data = result.getJSONObject(i);
                            // Only successful results for rows that had negative local ids need
                            // remapping. A new_id containing "error" marks a record the server
                            // rejected.
                            if (!data.getString("new_id").contains("error") && data.getInt("old_id") < 0) {
                                UpdateOrderDependencies(context, data.getInt("old_id"), data.getInt("new_id"));
                                // child_result.order_line holds the id mapping for lines sent with
                                // the order, e.g. old_id -3 to new_id 812. Each successful line is
                                // remapped in the stock, serial and stock-change tables.
                                if (data.has("child_result")) {
                                    for (int j = 0; j < data.getJSONObject("child_result").getJSONArray("order_line").length(); j++) {
                                        if (!data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")) {
                                            UpdateOrderItemDependencies(context, data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"),
                                                    data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id"));
                                        }
                                    }
                                }

                                // individualOrder is updated in place so the
                                // DownloadIndividualOrder call below looks the order up by its new
                                // server id instead of the negative local one.
                                if (individualOrder.getInt("id").equals(data.getInt("old_id"))) {
                                    individualOrder.put("id", data.getInt("new_id"));
                                }
                            }
                        }
                        return true;
                    }
                });

                // The refresh pulls the server's version of the order and its children unless the
                // local row is still UN_SYNCED.
                DownloadIndividualOrder(context, individualOrder);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

    /**
     * Pulls one type S order by id with its lines, payments, serials, production orders, invoices
     * and gallery. It returns false on any exception and true otherwise, including when the pull
     * is skipped.
     */
    public static boolean DownloadIndividualOrder(Context context, OEDataRow individualOrder)  throws Exception{
        final OrdersDB orderDB = new OrdersDB(context);
        try {
            ODomain individualOrdersDomain = new ODomain();
            individualOrdersDomain.add("id", "=", individualOrder.getInt("id"));
            individualOrdersDomain.add("type", "=", "S");
            boolean _do = true;
            //Skip orders stored locally that are not synced yet
            OEDataRow tSO = orderDB.select(individualOrder.getInt("id"));
            // A local row still marked UN_SYNCED has changes the server has not seen, so the pull
            // is skipped to keep them.
            if (tSO != null && tSO.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                _do = false;
            }
            if (_do) {
                orderDB.getOEInstance().PullFromServer(individualOrdersDomain, true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                        JSONArray records = mResult.getSyncRecordsJSONArray();
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject dt = records.getJSONObject(i);
                            // Children are pulled per received order with an "=" domain, one round
                            // of requests for each record.
                            ODomain domain = new ODomain();
                            domain.add("order_id", "=", dt.getInt("id"));
                            new OrderItemDB(context).getOEInstance().PullFromServer(domain);
                            new SaleOrderPaymentDB(context).getOEInstance().PullFromServer(domain);
                            if(ModulesConfig.IsInstalled("feature_add_serial_number", context) || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)) {
                                new SaleItemsSerialDB(context).getOEInstance().PullFromServer(domain);
                            }
                            // A single-element list lets the list-based helpers for production
                            // orders and invoices be reused.
                            List<Object> orderIds = new ArrayList<Object>();
                            orderIds.add(dt.getInt("id"));
                            if(ModulesConfig.IsInstalled("feature_purchase_order", context)){
                                ProductionOrdersDB.performSyncData(context,orderIds);
                            }
                            if(ModulesConfig.IsInstalled("feature_order_invoice", context)){
                                AccountInvoicesDB.performSyncData(context,orderIds);
                            }
                            new OrdersGalleryDB(context).getOEInstance().PullFromServer(domain);
                        }
                        return true;
                    }
                });
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same push, remap and refresh sequence as SyncIndividualOrder, but without the beat-order
     * upload, and with true as the last SelectForUpload flag.
     */
    public static boolean SyncErrorIndividualOrder(final Context context, final OEDataRow individualOrder)  throws Exception{
        final OrdersDB orderDB = new OrdersDB(context);
        try {
            JSONObject objResult = orderDB.SelectForUpload("id=?", new String[]{individualOrder.getString("id")}, true, false, true);
            if (objResult != null) {
                objResult.put("data", FileHelper.addAttachmentData(context, (JSONArray) objResult.get("data"),
                        "bill_local_path", "", orderDB, "datas"));
                objResult.put("data", FileHelper.addAttachmentData(context, (JSONArray) objResult.get("data"),
                        "return_local_path", "", orderDB, "return_datas"));
            }
            orderDB.getOEInstance().PushToServer(objResult, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray result = mResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject data = result.getJSONObject(i);
                        if (!data.getString("new_id").contains("error") && data.getInt("old_id") < 0) {
                            UpdateOrderDependencies(context, data.getInt("old_id"), data.getInt("new_id"));
                            if (data.has("child_result")) {
                                for (int j = 0; j < data.getJSONObject("child_result").getJSONArray("order_line").length(); j++) {
                                    if (!data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")) {
                                        UpdateOrderItemDependencies(context, data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"),
                                                data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id"));
                                    }
                                }
                            }

                            if (individualOrder.getInt("id").equals(data.getInt("old_id"))) {
                                individualOrder.put("id", data.getInt("new_id"));
                            }
                        }
                    }
                    return true;
                }
            });

            // The id may have been replaced in the callback above, so the refresh uses the server
            // id when the upload succeeded.
            DownloadIndividualOrder(context, individualOrder);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pulls the given server order ids and the same children per record as
     * DownloadIndividualOrder. It does not skip locally un-synced rows, lets exceptions reach the
     * caller and returns true when it completes.
     */
    public static boolean DownloadOrderWithIds(Context context, List<Integer> orderIds)  throws Exception{
            final OrdersDB orderDB = new OrdersDB(context);
            ODomain individualOrdersDomain = new ODomain();
            individualOrdersDomain.add("id", "in", orderIds);
            individualOrdersDomain.add("type", "=", "S");
            orderDB.getOEInstance().PullFromServer(individualOrdersDomain, true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray records = mResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject dt = records.getJSONObject(i);
                        ODomain domain = new ODomain();
                        domain.add("order_id", "=", dt.getInt("id"));
                        new OrderItemDB(context).getOEInstance().PullFromServer(domain);
                        new SaleOrderPaymentDB(context).getOEInstance().PullFromServer(domain);
                        if(ModulesConfig.IsInstalled("feature_add_serial_number", context) || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)) {
                            new SaleItemsSerialDB(context).getOEInstance().PullFromServer(domain);
                        }
                        // This list shadows the method parameter of the same name and holds only
                        // the current record's id.
                        List<Object> orderIds = new ArrayList<Object>();
                        orderIds.add(dt.getInt("id"));
                        if(ModulesConfig.IsInstalled("feature_purchase_order", context)){
                            ProductionOrdersDB.performSyncData(context,orderIds);
                        }
                        if(ModulesConfig.IsInstalled("feature_order_invoice", context)){
                            AccountInvoicesDB.performSyncData(context,orderIds);
                        }
                        new OrdersGalleryDB(context).getOEInstance().PullFromServer(domain);
                    }
                    return true;
                }
            });
            return true;
    }

    /**
     * Pushes all pending order data and returns false as soon as a step reports failure, or true
     * after credit notes are uploaded. Orders go first so the remapping in their callback rewrites
     * order_id on lines, payments and other children before those tables are pushed.
     */
    public static boolean UploadOrders(final Context context) throws Exception{
        // Beat orders must upload with the result "SyncComplete", compared case-insensitively;
        // otherwise nothing here is sent.
        if (!BeatOrdersService.PerformUpload(context).equalsIgnoreCase("SyncComplete")) {
                return false;
            }
            final OrdersDB orderDB = new OrdersDB(context);
            OEHelper orderOeInstance = orderDB.getOEInstance();
            JSONObject objResult = null;
            // Selection and push repeat until SelectForUpload returns null. Only orders with
            // track_id of at least 0 and positive partner_id and activity_id are selected, and 10
            // is passed with each call.
            do {
                objResult = orderDB.SelectForUpload("track_id >= ? and partner_id > ? and activity_id > ?", new String[]{"0", "0", "0"}, true, false, 10);
                if (objResult != null) {
                    objResult.put("data", FileHelper.addAttachmentData(context, (JSONArray) objResult.get("data"),
                            "bill_local_path", "", orderDB, "datas"));
                    objResult.put("data", FileHelper.addAttachmentData(context, (JSONArray) objResult.get("data"),
                            "return_local_path", "", orderDB, "return_datas"));
                }
                // The callback remaps each successful order and then each successful line listed
                // in its child_result.
                orderOeInstance.PushToServer(objResult, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                        JSONArray result = mResult.getSyncRecordsJSONArray();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject data = result.getJSONObject(i);
                            if (!data.getString("new_id").contains("error") && data.getInt("old_id") < 0) {
                                UpdateOrderDependencies(context, data.getInt("old_id"), data.getInt("new_id"));
                                if (data.has("child_result")) {
                                    for (int j = 0; j < data.getJSONObject("child_result").getJSONArray("order_line").length(); j++) {
                                        if (!data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")) {
                                            UpdateOrderItemDependencies(context, data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"),
                                            data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id"));
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    }
                });
            }
            while (objResult != null);
            // Orders left in an error state get another push before the lines are sent.
            if (!SyncErrorOrders(context)) {
                return false;
            }
            OrderItemDB orderItemDB = new OrderItemDB(context);
            OEHelper orderItemsOeInstance = orderItemDB.getOEInstance();
            // Line results remap stock, serial and stock-change references from each line's
            // negative local id to its server id.
            orderItemsOeInstance.PushToServer(orderItemDB.SelectForUpload(), new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray result = mResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject data = result.getJSONObject(i);
                        if (!data.getString("new_id").contains("error") && data.getInt("old_id") < 0) {
                            UpdateOrderItemDependencies(context, data.getInt("old_id"), data.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
            if (!SyncErrorOrderItems(context)) {
                return false;
            }
            //Serial Numbers
            if(ModulesConfig.IsInstalled("feature_add_serial_number", context) || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)) {
                // Serials are pushed after lines so their line_id values have already been
                // rewritten.
                SaleItemsSerialDB sSaleItemSerial = new SaleItemsSerialDB(context);
                OEHelper syInterface = sSaleItemSerial.getOEInstance();
                syInterface.PushToServer(sSaleItemSerial.SelectForUpload());
            }

            // Payments are pushed after orders, so their order_id values already point to server
            // ids.
            SaleOrderPaymentDB saleOrderPaymentDB = new SaleOrderPaymentDB(context);
            OEHelper orderPaymentOeInterface = saleOrderPaymentDB.getOEInstance();
            orderPaymentOeInterface.PushToServer(saleOrderPaymentDB.SelectForUpload());

            // Stock change requests sync through their own helper only when stock disputes are
            // enabled.
            if(ModulesConfig.IsInstalled("feature_raise_stock_dispute", context)) {
                StockChangeRequestDB.PerformSyncData(context);
            }

            // Gallery upload, then payments in an error state, then credit notes, whose order_id
            // was remapped during the order upload.
            OrdersGalleryDB.uploadOrdersGallery(context);
            if (!SyncErrorOrderPayment(context)) {
                return false;
            }
            SaleCreditNotesDB.uploadCreditNote(context);
            return true;
    }

    /**
     * Retries orders picked by SelectErrorUpload with the same remapping as the main upload. Any
     * exception yields false and is not logged.
     */
    public static boolean SyncErrorOrders(final Context context) throws Exception{
        final OrdersDB orderDB = new OrdersDB(context);
        JSONObject objResult;
        try {
            objResult = orderDB.SelectErrorUpload(true, false, true);
            OEHelper orderOeInstance = orderDB.getOEInstance();
            orderOeInstance.PushToServer(objResult, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray result = mResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject data = result.getJSONObject(i);
                        if (!data.getString("new_id").contains("error") && data.getInt("old_id") < 0) {
                            UpdateOrderDependencies(context, data.getInt("old_id"), data.getInt("new_id"));
                            if (data.has("child_result")) {
                                for (int j = 0; j < data.getJSONObject("child_result").getJSONArray("order_line").length(); j++) {
                                    if (!data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")) {
                                        UpdateOrderItemDependencies(context, data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"),
                                                data.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id"));
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Retries error-state payments without a result callback, so no ids are remapped here. Returns
     * false on any exception.
     */
    public static boolean SyncErrorOrderPayment(final Context context) throws Exception{
        final SaleOrderPaymentDB saleOrderPaymentDB = new SaleOrderPaymentDB(context);
            JSONObject objResult;
            try {
                objResult = saleOrderPaymentDB.SelectErrorUpload(true, false, true);
                OEHelper interface_ = saleOrderPaymentDB.getOEInstance();
                interface_.PushToServer(objResult);
                return true;
            } catch (Exception e) {
                return false;
            }
    }

    /**
     * Retries error-state lines and remaps each successful negative line id. The first
     * SelectErrorUpload flag is false here, while the order retry passes true.
     */
    public static boolean SyncErrorOrderItems(final Context context) throws Exception{
        final OrderItemDB orderItemDB = new OrderItemDB(context);
            JSONObject objResult;
            try {
                objResult = orderItemDB.SelectErrorUpload(false, false, true);
                OEHelper orderOeInstance = orderItemDB.getOEInstance();
                orderOeInstance.PushToServer(objResult, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                        JSONArray result = mResult.getSyncRecordsJSONArray();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject data = result.getJSONObject(i);
                            if (!data.getString("new_id").contains("error") && data.getInt("old_id") < 0) {
                                UpdateOrderItemDependencies(context, data.getInt("old_id"), data.getInt("new_id"));
                            }
                        }
                        return true;
                    }
                });
                return true;
            } catch (Exception e) {
                return false;
            }
    }

    /**
     * Rewrites references from a line's local id to its server id in territory stock (rows of type
     * 's' only), serial numbers and stock change requests. Each update passes UN_SYNCED as its
     * sync status. Exceptions are logged and swallowed, so a caller's loop goes on to the next
     * line.
     */
    public static void UpdateOrderItemDependencies(final Context context, int oldOrderLineId, Integer newOrderLineID) {
        OEValues vals;
        try {
            //Stock
            TerritoryProductStockDB sStockTarget = new TerritoryProductStockDB(context);
            vals = new OEValues();
            vals.put("order_line_id", newOrderLineID);
            sStockTarget.update(vals, "type = 's' and order_line_id = ?", new String[]{"" + oldOrderLineId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            //Serial Numbers
            SaleItemsSerialDB sSaleItemSerial = new SaleItemsSerialDB(context);
            vals = new OEValues();
            vals.put("line_id", newOrderLineID);
            sSaleItemSerial.update(vals, "line_id = ?", new String[]{"" + oldOrderLineId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            //Stock change requests
            StockChangeRequestDB sStockChange = new StockChangeRequestDB(context);
            vals = new OEValues();
            vals.put("order_line_id", newOrderLineID);
            sStockChange.update(vals, "order_line_id = ?", new String[]{"" + oldOrderLineId}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Rewrites order_id from the local id to the server id in lines, payments, order payments,
     * credit notes, serials, stock change requests and gallery, each update passing UN_SYNCED. For
     * example, old id -5 and new id 1042 turn every matching order_id of -5 into 1042. Exceptions
     * are logged, and the tables after the failing one are not updated.
     */
    public static void UpdateOrderDependencies(final Context context, int oldOrderId, Integer newOrderId) {
        try {
            OEValues vals = new OEValues();
            // One values object serves every table because only order_id changes.
            vals.put("order_id", newOrderId);

            //Order Item
            OrderItemDB sOrderItem = new OrderItemDB(context);
            sOrderItem.update(vals, "order_id = ?", new String[]{"" + oldOrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            //Payment
            SalePaymentDB sSalePayment = new SalePaymentDB(context);
            // Only payments with o_type S, and below only order payments with type S, are moved;
            // rows of other types with the same order_id are left untouched.
            sSalePayment.update(vals, "o_type = 'S' and order_id = ?", new String[]{"" + oldOrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            //SaleOrderPayment
            SaleOrderPaymentDB sSaleOrderPayment = new SaleOrderPaymentDB(context);
            sSaleOrderPayment.update(vals, "type = 'S' and order_id = ?", new String[]{"" + oldOrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            //SaleCreditNotes
            SaleCreditNotesDB sSaleCreditNote = new SaleCreditNotesDB(context);
            sSaleCreditNote.update(vals, "order_id = ?", new String[]{"" + oldOrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            //Serial Numbers
            SaleItemsSerialDB sSaleItemSerial = new SaleItemsSerialDB(context);
            sSaleItemSerial.update(vals, "order_id = ?", new String[]{"" + oldOrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            //Stock change requests
            StockChangeRequestDB sStockChange = new StockChangeRequestDB(context);
            sStockChange.update(vals, "order_id = ?", new String[]{"" + oldOrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            //Gallery
            OrdersGalleryDB sOrdersGallery = new OrdersGalleryDB(context);
            sOrdersGallery.update(vals, "order_id = ?", new String[]{"" + oldOrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Collects the ids of local retailers whose purchase-order flag is set.
     */
    private static List<Object> getMTRetailersIds(Context context) throws Exception{
        // this retailer have po field true
        List<Object> ids = new ArrayList<Object>();
        RetailerDB sRetailers = new RetailerDB(context);
        for (OEDataRow retailer : sRetailers.select()) {
            boolean has_purchase_order = false;
            // A flag on the retailer row takes precedence, even when false. The flag is read from
            // the linked retailer_type record only when that field is absent.
            if (retailer.hasField("has_purchase_order")) {
                has_purchase_order = retailer.getBoolean("has_purchase_order");
            } else if (retailer.hasField("retailer_type")) {
                has_purchase_order = retailer.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order");
            }
            if (has_purchase_order) {
                ids.add(retailer.getInt("id"));
            }
        }
        return ids;
    }

    /**
     * Uploads pending data, then pulls this partner's type S orders not marked paid, with their
     * lines. It returns false if the upload fails, a local order or payment is still pending, or
     * an exception occurs.
     */
    public static boolean downloadUnpaidOrders(final Context context, int partner_id) {
        try {
            if(UploadOrders(context) == false) {
                return false;
            }
            OrdersDB orderDB = new OrdersDB(context);
            SaleOrderPaymentDB orderPaymentDB = new SaleOrderPaymentDB(context);

            // Rows with a negative id or UN_SYNCED status were not accepted by the upload. The
            // pull is refused while any such order or payment exists.
            List<OEDataRow> orderList = orderDB.selectRaw("id < 0 or sync_status = "+ OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal());
            List<OEDataRow> payList = orderPaymentDB.selectRaw("id < 0 or sync_status = "+OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal());
            if(orderList.size() > 0 || payList.size() > 0) {
                return false;
            }
            ODomain dDomain = new ODomain();
            dDomain.add("partner_id", "=", partner_id);
            dDomain.add("p_status", "!=", "paid");
            dDomain.add("type", "=", "S");

            new OrdersDB(context).getOEInstance().PullFromServer(dDomain, true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray records = mResult.getSyncRecordsJSONArray();
                    List<Object> orderIds = new ArrayList<Object>();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject dt = records.getJSONObject(i);
                        // Only positive server ids go into the line domain.
                        if (dt.getInt("id") > 0) {
                            orderIds.add(dt.getInt("id"));
                        }
                    }
                    ODomain domain = new ODomain();
                    domain.add("order_id", "in", orderIds);
                    new OrderItemDB(context).getOEInstance().PullFromServer(domain);
                    return true;
                }
            });
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sync-adapter entry point. It always runs with the purge enabled and broadcasts the returned
     * message as status, in addition to the success broadcast performSyncData sends itself.
     */
    @Override
    public void performSync(Context context, Account account, Bundle extras,
                            String authority, ContentProviderClient provider,
                            SyncResult syncResult) {
        String message = performSyncData(context, true);
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", message);
        sendBroadcast(intent);
    }

    @Override
    public Service getService() {
        return this;
    }

    /**
     * When the confirm-order feature is installed, pulls draft type S orders of the users returned
     * by ResUsersDB.getMembersList, then their lines. It returns true without contacting the
     * server when the feature is absent, and false only on an exception.
     */
    public static boolean downloadUnconfirmedOrders(Context mContext){
        try{
            if (ModulesConfig.IsInstalled("feature_allow_confirm_order", mContext)) {
                ODomain dDomain = new ODomain();
                ResUsersDB sUsers = new ResUsersDB(mContext);
                dDomain.add("user_id", "in", sUsers.getMembersList());
                dDomain.add("state", "=" , "draft");
                dDomain.add("type", "=", "S");
                new OrdersDB(mContext).getOEInstance().PullFromServer(dDomain, true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                        JSONArray records = mResult.getSyncRecordsJSONArray();
                        List<Object> orderIds = new ArrayList<Object>();
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject dt = records.getJSONObject(i);
                            // Only positive server ids are collected for the line pull.
                            if (dt.getInt("id") > 0) {
                                orderIds.add(dt.getInt("id"));
                            }
                        }
                        ODomain domain = new ODomain();
                        domain.add("order_id", "in", orderIds);
                        new OrderItemDB(mContext).getOEInstance().PullFromServer(domain);
                        return true;
                    }
                });
            }
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
