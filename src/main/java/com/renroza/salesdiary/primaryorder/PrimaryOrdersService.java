/*
 * Keeps the device's primary orders (type "P") in step with the server. Locally created or
 * error-flagged orders and their lines are pushed up, and server-assigned ids are written back
 * into dependent tables. Orders are then pulled down together with their lines and order payments.
 * Every push callback applies one rule: a saved record whose old_id is negative and whose new_id
 * contains no "error" triggers UpdateOrderDependencies, then UpdateOrderItemDependencies for each
 * successful child in child_result.order_line. performSyncData is the guarded main pass, with
 * uploads before downloads, and performSync broadcasts its status.
 */
package com.renroza.salesdiary.primaryorder;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.SaleCreditNotesDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.payment.SalePaymentDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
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
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers plus the sync-adapter entry point. Each helper builds fresh DB objects
 * from the Context it is given, so callers share no state except SyncInProgress.
 */
public class PrimaryOrdersService extends OEService {

    public static final String TAG = "PrimaryOrdersService";

    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

    /**
     * Shared by every caller in the process. It is read and written only inside the class-level
     * lock in performSyncData. UploadOrders and the individual-order methods neither check it nor
     * set it.
     */
    public static boolean SyncInProgress = false;

    /**
     * Pulls the type-P orders whose ids are in the list. For each order returned, it also pulls
     * the lines and order payments whose order_id equals that order's id. It always returns true
     * when nothing throws. Failures from the pull propagate to the caller rather than turning into
     * false.
     */
    public static boolean DownloadOrderWithIds(final Context context, List<Integer> ids) throws Exception {
        ODomain domain = new ODomain();
        domain.add("id","in",ids);
        domain.add("type","=","P");
        PrimaryOrdersDB mOrders = new PrimaryOrdersDB(context);
        mOrders.getOEInstance().PullFromServer(domain,true, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                JSONArray records = mResult.getSyncRecordsJSONArray();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject rec = records.getJSONObject(i);

                    // A new domain per returned order, shadowing the outer one. Lines and payments
                    // are fetched with one request each per order.
                    ODomain domain = new ODomain();
                    domain.add("order_id","=",rec.getInt("id"));
                    PrimaryOrderItemsDB mOrderItems = new PrimaryOrderItemsDB(context);
                    mOrderItems.getOEInstance().PullFromServer(domain);

                    //Payment
                    SaleOrderPaymentDB mOrderPayments = new SaleOrderPaymentDB(context);
                    mOrderPayments.getOEInstance().PullFromServer(domain);
                }
                return true;
            }
        });

        return true;
    }

    /**
     * Does nothing and still returns true when feature_allow_confirm_order is not installed.
     * Otherwise it pulls the team's draft type-P orders and then their lines. Any exception is
     * printed and turned into false.
     */
    public static boolean downloadUnconfirmedOrders(final Context mContext){
        try {
            if (ModulesConfig.IsInstalled("feature_allow_confirm_order", mContext)) {
                ODomain domain = new ODomain();
                // Limits the pull to orders owned by users returned by ResUsersDB.getMembersList.
                domain.add("user_id", "in", new ResUsersDB(mContext).getMembersList());
                domain.add("state", "=", "draft");
                domain.add("type", "=", "P");

                PrimaryOrdersDB mOrders = new PrimaryOrdersDB(mContext);

                mOrders.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                        JSONArray records = mResult.getSyncRecordsJSONArray();
                        List<Integer> ids = new ArrayList<>();
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject rec = records.getJSONObject(i);
                            // Only positive ids are collected, so a record carrying a local
                            // negative id never ends up in the line query.
                            if (rec.getInt("id") > 0) {
                                ids.add(rec.getInt("id"));
                            }
                        }

                        // Fetches the lines of all returned orders in a single "in" request rather
                        // than one request per order.
                        ODomain domain1 = new ODomain();
                        domain1.add("order_id", "in", ids);

                        PrimaryOrderItemsDB mOrderItems = new PrimaryOrderItemsDB(mContext);
                        mOrderItems.getOEInstance().PullFromServer(domain1);

                        return true;
                    }
                });
            }
            return true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Uploads one order, remaps ids, then downloads it again. Beat orders are pushed first, and
     * that call's result is not checked here. The row is selected by id, its bill file is
     * attached, and it is pushed. Example: a row with id -3 comes back with new_id 640, so
     * serverOrderId[0] becomes 640 and DownloadOrderWithIds([640]) runs. A row already holding 640
     * is not remapped, so DownloadIndividualOrder runs instead. Any exception gives false.
     */
    public static boolean SyncIndividualPrimaryOrder(final Context context,OEDataRow mRow) throws Exception {
        final PrimaryOrdersDB mOrders = new PrimaryOrdersDB(context);
        // A one-element array because the anonymous callback can only capture effectively final
        // locals. The array lets the callback hand the new server id back to this method.
        final int[] serverOrderId = {mRow.getInt("id")};
        try {
            BeatOrdersService.PerformUpload(context);
            // The trailing flag here is false, while SyncErrorIndividualPrimaryOrder passes true
            // for the same position.
            JSONObject inValues = mOrders.SelectForUpload("id=?",new String[]{mRow.getString("id")},true,false,false);
            if (inValues != null){
                // Replaces the "data" array with one carrying the file referenced by
                // bill_local_path. This only happens when a row was selected.
                inValues.put("data" , FileHelper.addAttachmentData(context, (JSONArray) inValues.get("data"),"bill_local_path","",mOrders));
            }

            mOrders.getOEInstance().PushToServer(inValues, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray rec = mResult.getSyncRecordsJSONArray();

                    for(int i=0;i<rec.length();i++) {
                        JSONObject SavedRec = rec.getJSONObject(i);
                        // Only records that were new on the device (negative old_id) and were
                        // created on the server get remapped. Pushes that update an order already
                        // holding a server id leave dependents untouched.
                        if(!SavedRec.getString("new_id").contains("error") && (SavedRec.getInt("old_id") < 0)){
                            UpdateOrderDependencies(context,SavedRec.getInt("old_id"),SavedRec.getInt("new_id")); //Set Order Local ID with new Server Id
                            serverOrderId[0] = SavedRec.getInt("new_id");
                            // Each successful order line's local id is swapped for its server id
                            // in the stock rows. A line whose new_id reports an error keeps its
                            // local id.
                            for(int j=0;j<SavedRec.getJSONObject("child_result").getJSONArray("order_line").length();j++){
                                if(!SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")){
                                    UpdateOrderItemDependencies(context,SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"),SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id")); //Set Order Line Local ID with new Server Id
                                }
                            }
                        }
                    }
                    return true;
                }
            });

            // The download looks the order up by its server id once the push has remapped it.
            if (serverOrderId[0] == mRow.getInt("id")) {
                DownloadIndividualOrder(context,mRow);
            } else {
                DownloadOrderWithIds(context, Collections.singletonList(serverOrderId[0]));
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rewrites order_line_id in stock rows of type 'p' from the local line id to the server id and
     * flags them UN_SYNCED. Example: line -7 saved as 1503 turns every matching stock row's
     * order_line_id from -7 into 1503. Exceptions are logged and swallowed, so callers never see a
     * failure.
     */
    public static void UpdateOrderItemDependencies(Context context,int OrderItemId,Integer ServerId){
        try {
            OEValues vals = new OEValues();
            vals.put("order_line_id", ServerId);
            TerritoryProductStockDB territoryProductStockDB = new TerritoryProductStockDB(context);
            territoryProductStockDB.update(vals, "type = 'p' and order_line_id = ?", new String[]{"" + OrderItemId}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        }catch (Exception e){
            aLog.error(e);
        }
    }

    /**
     * Full upload pass without the SyncInProgress guard. It returns false at once unless the
     * beat-order upload reports "SyncComplete", ignoring case. It then pushes orders in a loop,
     * retries error orders, pushes loose lines, retries error lines, and finally uploads stock,
     * credit notes and order payments. Orders and lines go first so that the id rewrites land in
     * those tables before their own uploads run.
     */
    public static boolean UploadOrders(final Context context) throws Exception {
        if(!BeatOrdersService.PerformUpload(context).equalsIgnoreCase("SyncComplete")){
            return false;
        }

        PrimaryOrdersDB mOrders = new PrimaryOrdersDB(context);
        OEHelper op = mOrders.getOEInstance();
        JSONObject inValues;
        do{
            // Stricter than the selection in performSyncData: activity_id must also be positive.
            // Orders failing any of the three checks stay on the device.
            inValues = mOrders.SelectForUpload("track_id >= ? and partner_id > ? and activity_id > ?", new String[]{"0","0","0"}, true, false,10);
            if (inValues != null){
                // Only this call passes the extra "datas" argument to addAttachmentData.
                inValues.put("data" , FileHelper.addAttachmentData(context, (JSONArray) inValues.get("data"),"bill_local_path","",mOrders,"datas"));
            }

            op.PushToServer(inValues, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray rec = mResult.getSyncRecordsJSONArray();

                    for(int i=0;i<rec.length();i++) {
                        JSONObject SavedRec = rec.getJSONObject(i);
                        if(!SavedRec.getString("new_id").contains("error") && (SavedRec.getInt("old_id") < 0)){
                            UpdateOrderDependencies(context,SavedRec.getInt("old_id"),SavedRec.getInt("new_id")); //Set Order Local ID with new Server Id
                            for(int j=0;j<SavedRec.getJSONObject("child_result").getJSONArray("order_line").length();j++){
                                if(!SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")){
                                    UpdateOrderItemDependencies(context,SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"),SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id")); //Set Order Line Local ID with new Server Id
                                }
                            }
                        }
                    }
                    return true;
                }
            });
        } while (inValues != null);

        // Retries rows flagged as failed, after the fresh uploads have been remapped.
        SyncErrorOrders(context);

        PrimaryOrderItemsDB mOrderItems = new PrimaryOrderItemsDB(context);
        op = mOrderItems.getOEInstance();
        // Selects with no filter, covering lines still pending after their orders were pushed.
        JSONObject table = mOrderItems.SelectForUpload();
        op.PushToServer(table, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                JSONArray rec = mResult.getSyncRecordsJSONArray();
                for (int i = 0; i < rec.length(); i++) {
                    JSONObject SavedRec = rec.getJSONObject(i);
                    // A line pushed on its own has no child_result, so only its own id is remapped
                    // in stock rows.
                    if (!SavedRec.getString("new_id").contains("error") && (SavedRec.getInt("old_id") < 0)) {
                        UpdateOrderItemDependencies(context, SavedRec.getInt("old_id"), SavedRec.getInt("new_id")); //Set Order Line Local ID with new Server Id
                    }

                }
                return true;
            }
        });

        // Error-flagged lines are retried after the regular line push.
        SyncErrorOrderItems(context);
        // Runs after all line remapping, so stock rows already hold server line ids when they are
        // uploaded.
        TerritoryProductDB.UploadStock(context);
        SaleCreditNotesDB.uploadCreditNote(context);
        // Runs after UpdateOrderDependencies has rewritten order_id in payments during the order
        // pushes above.
        SaleOrderPaymentDB.PerformUpload(context);
        return true;
    }

    /**
     * Re-fetches one order by the id in mRow. For each returned order, it also refreshes that
     * order's lines and order payments. No type filter is applied here. Any exception gives false.
     */
    public static boolean DownloadIndividualOrder(final Context context,OEDataRow mRow) throws Exception {
        final PrimaryOrdersDB mOrders = new PrimaryOrdersDB(context);
        try {

            ODomain domain = new ODomain();
            domain.add("id","=",mRow.getInt("id"));

            mOrders.getOEInstance().PullFromServer(domain,true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray rec = mResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < rec.length(); i++) {
                        JSONObject model = rec.getJSONObject(i);
                        ODomain domain = new ODomain();
                        domain.add("order_id","=",model.getInt("id"));
                        PrimaryOrderItemsDB mOrderItems = new PrimaryOrderItemsDB(context);
                        mOrderItems.getOEInstance().PullFromServer(domain);

                        //Payment
                        SaleOrderPaymentDB mOrderPayments = new SaleOrderPaymentDB(context);
                        mOrderPayments.getOEInstance().PullFromServer(domain);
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
     * The same push and remap as SyncIndividualPrimaryOrder, with the trailing select flag set to
     * true. Beat orders are not uploaded first and nothing is downloaded afterwards.
     */
    public static boolean SyncErrorIndividualPrimaryOrder(final Context context,OEDataRow mRow) throws Exception {
        final PrimaryOrdersDB mOrders = new PrimaryOrdersDB(context);
        try {
            JSONObject inValues = mOrders.SelectForUpload("id=?",new String[]{mRow.getString("id")},true,false,true);
            if (inValues != null){
                inValues.put("data" , FileHelper.addAttachmentData(context, (JSONArray) inValues.get("data"),"bill_local_path","",mOrders));
            }

            mOrders.getOEInstance().PushToServer(inValues, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray rec = mResult.getSyncRecordsJSONArray();

                    for(int i=0;i<rec.length();i++){
                        JSONObject SavedRec = rec.getJSONObject(i);
                        if(!SavedRec.getString("new_id").contains("error") && (SavedRec.getInt("old_id") < 0)){
                            UpdateOrderDependencies(context,SavedRec.getInt("old_id"),SavedRec.getInt("new_id")); //Set Order Local ID with new Server Id
                            for(int j=0;j<SavedRec.getJSONObject("child_result").getJSONArray("order_line").length();j++){
                                if(!SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")){
                                    UpdateOrderItemDependencies(context,SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"),SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id")); //Set Order Line Local ID with new Server Id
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
     * Pulls one partner's type-P orders whose p_status is not "paid", then their lines in one
     * request. Failures are only printed, and the caller gets no result.
     */
    public static void downloadUnpaidOrders(final Context context,int partnerId) {
        try{
            ODomain domain = new ODomain();
            domain.add("partner_id","=",partnerId);
            domain.add("p_status","!=","paid");
            domain.add("type","=","P");

            PrimaryOrdersDB mOrders = new PrimaryOrdersDB(context);
            // The unsynced check spans every local order, not just this partner's. The enum
            // ordinal is placed straight into the SQL text.
            List<OEDataRow> ids_unSync = mOrders.selectRaw("sync_status = " + OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal());
            // SalesOfficerTrackService.performSync runs before the pull whenever at least one
            // local order is still unsynced.
            if (ids_unSync.size() > 0)
                SalesOfficerTrackService.performSync(context);

            mOrders.getOEInstance().PullFromServer(domain,true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray records = mResult.getSyncRecordsJSONArray();
                    List<Integer> ids = new ArrayList<>();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject rec = records.getJSONObject(i);
                        if (rec.getInt("id") > 0) {
                            ids.add(rec.getInt("id"));
                        }
                    }

                    ODomain domain = new ODomain();
                    domain.add("order_id","in",ids);

                    PrimaryOrderItemsDB mOrderItems = new PrimaryOrderItemsDB(context);
                    mOrderItems.getOEInstance().PullFromServer(domain);

                    return true;
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Moves every record that points at a local order id onto the server id and flags it
     * UN_SYNCED. The records covered are order lines, sale payments with o_type 'P', order
     * payments of type 'P', and credit notes of type 'P'. Example: old_id -5 with new_id 812 turns
     * order_id -5 into 812 in all four tables. All four updates share one try, so a failure skips
     * the rest and is only logged.
     */
    private static void UpdateOrderDependencies(Context context,int OrderId,Integer ServerOrderId){
        try {
            OEValues vals = new OEValues();
            vals.put("order_id", ServerOrderId);

            PrimaryOrderItemsDB mOrderItems = new PrimaryOrderItemsDB(context);
            mOrderItems.update(vals, "order_id = ?", new String[]{"" + OrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            SalePaymentDB mPayments = new SalePaymentDB(context);
            mPayments.update(vals, "o_type = 'P' and order_id = ?", new String[]{"" + OrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            SaleOrderPaymentDB sopayments = new SaleOrderPaymentDB(context);
            sopayments.update(vals, "type = 'P' and order_id = ?", new String[]{"" + OrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            SaleCreditNotesDB saleCreditNotesDB= new SaleCreditNotesDB(context);
            saleCreditNotesDB.update(vals, "type = 'P' and order_id = ?", new String[]{"" + OrderId}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        }catch (Exception e){
            aLog.error(e);
        }
    }

    /**
     * Runs the guarded sync pass and returns a status text. It pushes orders and retries errors,
     * prunes old orders and lines, and then pulls orders for the user's scope together with their
     * lines and payments.
     */
    public static String performSyncData(final Context context) {
        // Stays the error text unless the whole try block finishes. LogHandledExecption and any
        // other Exception both leave it unchanged.
        String status = "Error Occurred While Syncing Primary Orders!!";
        // Check-and-set happens under the class lock, so only one caller can start a pass. A
        // second caller gets the "already in Progress" text and leaves the flag alone.
        synchronized (PrimaryOrdersService.class) {
            if (SyncInProgress) {
                return "Order Sync already in Progress";
            } else
                SyncInProgress = true;
        }
        if (BaseLogger.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");

        try {
            PrimaryOrdersDB mOrders = new PrimaryOrdersDB(context);
            OEHelper op = mOrders.getOEInstance();
            // With no helper nothing is synced, yet the status still becomes "Primary Orders Sync
            // Complete".
            if (op != null) {
                //Regular Orders
                JSONObject inValues;
                do{
                    // Unlike UploadOrders, no activity_id check is applied, so orders without an
                    // activity are pushed here too.
                    inValues = mOrders.SelectForUpload("track_id >= ? and partner_id > ?", new String[]{"0","0"}, true, false,10);
                    if (inValues != null){
                        inValues.put("data" , FileHelper.addAttachmentData(context, (JSONArray) inValues.get("data"),"bill_local_path","",mOrders));
                    }
                    op.PushToServer(inValues, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                            JSONArray rec = mResult.getSyncRecordsJSONArray();

                            for(int i=0;i<rec.length();i++) {
                                JSONObject SavedRec = rec.getJSONObject(i);
                                if(!SavedRec.getString("new_id").contains("error") && (SavedRec.getInt("old_id") < 0)){
                                    UpdateOrderDependencies(context,SavedRec.getInt("old_id"),SavedRec.getInt("new_id")); //Set Order Local ID with new Server Id
                                    for(int j=0;j<SavedRec.getJSONObject("child_result").getJSONArray("order_line").length();j++){
                                        if(!SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")){
                                            UpdateOrderItemDependencies(context,SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"),SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id")); //Set Order Line Local ID with new Server Id
                                        }
                                    }
                                }
                            }

                            return true;
                        }
                    });
                } while (inValues != null);

                SyncErrorOrders(context);

                // Pruning comes after the pushes and error retries.
                mOrders.RemoveOldData(30, "date_order");

                //OrderItems
                PrimaryOrderItemsDB mOrderItems = new PrimaryOrderItemsDB(context);

                // Only error-flagged lines get a separate push here. The loose-line
                // SelectForUpload push done in UploadOrders is not repeated.
                SyncErrorOrderItems(context);

                mOrderItems.RemoveOldData(30);

                ODomain domain = new ODomain();
                OEUser mUser = OEUser.current(context);

                // A distributor user sees only orders for their own partner. Other users see
                // orders for synced distributors, further limited to synced territories unless
                // feature_fetch_users_distributor is installed.
                if(ModulesConfig.IsInstalled("feature_distributor",context)){
                    domain.add("partner_id","=",mUser.getPartnerId());
                }else{
                    domain.add("partner_id","in", new DistributorDB(context).getSyncedIds());
                    if(!ModulesConfig.IsInstalled("feature_fetch_users_distributor", context))
                        domain.add("territory_id","in", new ResTerritoryDB(context).getSyncedIds());
                }

                // The pull window is 30 days back with module_primary_plan and 4 days otherwise,
                // both measured on date_order.
                if(ModulesConfig.IsInstalled("module_primary_plan", context)){
                    domain.add("date_order", ">", OEDate.getDateBefore(30));
                }else
                    domain.add("date_order", ">", OEDate.getDateBefore(4));

                domain.add("type","=","P");

                List<OEDataRow> ids_unSync = mOrders.selectRaw("sync_status = " + OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal());
                // Keeps the pull from fetching server copies of orders that still carry unsynced
                // local changes.
                if (ids_unSync.size() > 0)
                    domain.add("id", "not in", OEDatabase.getSyncedIds(ids_unSync));

                mOrders.getOEInstance().PullFromServer(domain,true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                        List<Integer> ids = new ArrayList<>();
                        JSONArray records = mResult.getSyncRecordsJSONArray();
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject rec = records.getJSONObject(i);
                            // No positive-id filter here, unlike downloadUnconfirmedOrders and
                            // downloadUnpaidOrders.
                            ids.add(rec.getInt("id"));
                        }

                        ODomain domain1 = new ODomain();
                        domain1.add("order_id","in",ids);
                        PrimaryOrderItemsDB mOrderItems = new PrimaryOrderItemsDB(context);
                        mOrderItems.getOEInstance().PullFromServer(domain1);

                        //Payment
                        SaleOrderPaymentDB mOrderPayments = new SaleOrderPaymentDB(context);
                        // Reuses the same order_id domain, so order payments are fetched for
                        // exactly the orders just pulled.
                        mOrderPayments.getOEInstance().PullFromServer(domain1);

                        return true;
                    }
                });
            }
            status = "Primary Orders Sync Complete";
        } catch (LogHandledExecption e) {
            // already logged
        } catch (Exception e) {
            aLog.error(e);
        }
        synchronized (PrimaryOrdersService.class) {
            // Cleared under the same lock whichever catch ran, so the next call can start a new
            // pass.
            SyncInProgress = false;
        }
        return status;
    }

    /**
     * Pushes the lines that SelectErrorUpload returns. Any that were created on the server get
     * their stock rows remapped. Returns false on any exception, but the callers in this class do
     * not look at the result.
     */
    private static boolean SyncErrorOrderItems(final Context context) throws Exception {
        PrimaryOrderItemsDB mOrderItems = new PrimaryOrderItemsDB(context);

        try {
            JSONObject table = mOrderItems.SelectErrorUpload(true, false, true);
            OEHelper op = mOrderItems.getOEInstance();
            op.PushToServer(table, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray rec = mResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < rec.length(); i++) {
                        JSONObject SavedRec = rec.getJSONObject(i);
                        if (!SavedRec.getString("new_id").contains("error") && (SavedRec.getInt("old_id") < 0)) {
                            UpdateOrderItemDependencies(context, SavedRec.getInt("old_id"), SavedRec.getInt("new_id")); //Set Order Line Local ID with new Server Id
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
     * Order-level counterpart of SyncErrorOrderItems. Retried orders that succeed get their
     * dependents and successful child lines remapped, following the same rule as the regular
     * upload loop.
     */
    private static boolean SyncErrorOrders(final Context context) throws Exception {
        PrimaryOrdersDB mOrders = new PrimaryOrdersDB(context);

        try {
            JSONObject values = mOrders.SelectErrorUpload(true, false, true);
            OEHelper op = mOrders.getOEInstance();
            op.PushToServer(values, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray rec = mResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < rec.length(); i++) {
                        JSONObject SavedRec = rec.getJSONObject(i);
                        if (!SavedRec.getString("new_id").contains("error") && (SavedRec.getInt("old_id") < 0)) {
                            UpdateOrderDependencies(context, SavedRec.getInt("old_id"), SavedRec.getInt("new_id")); //Set Order Local ID with new Server Id
                            for (int j = 0; j < SavedRec.getJSONObject("child_result").getJSONArray("order_line").length(); j++) {
                                if (!SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")) {
                                    UpdateOrderItemDependencies(context, SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"), SavedRec.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id")); //Set Order Detail Local ID with new Server Id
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

    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        String status = performSyncData(context);

        Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        i.putExtra("status", status);

        sendBroadcast(i);
    }

    @Override
    public Service getService() {
        // Returns this instance as the service the base class works with.
        return this;
    }
}
