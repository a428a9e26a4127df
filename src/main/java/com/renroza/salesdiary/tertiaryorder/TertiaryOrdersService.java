/*
 * Synchronises tertiary orders, their lines and line serial numbers between the local tables and
 * the server. performSyncData is the full cycle: beat upload, batched order push with bill
 * attachments, retry of error rows, pruning, line push, then pulls of recent orders and of lines
 * for synced orders, and optionally monthly targets. A class-level flag stops overlapping runs.
 * After each push the callbacks read the server's old_id/new_id pairs and rewrite the local
 * foreign keys in lines and serials, so children follow their parent's new id. UploadOrders,
 * SyncIndividualTertiaryOrder and DownloadIndividualOrder are narrower entry points that reuse the
 * same steps.
 */
package com.renroza.salesdiary.tertiaryorder;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.monthlyplan.MonthlyTargetDB;
import com.renroza.salesdiary.monthlyplan.MonthlyTargetService;
import com.renroza.salesdiary.orders.SaleItemsSerialDB;
import com.renroza.salesdiary.retailer.RetailerDB;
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
import in.renroza.base.utils.OEDate;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TertiaryOrdersService extends OEService {
    public static final String TAG = "TertiaryOrdersService";

    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

    /**
     * Guards performSyncData against overlapping runs. It is read and written only inside blocks
     * synchronized on the class object and is cleared after the try/catch.
     */
    public static boolean SyncInProgress = false;

    @Override
    public void performSync(final Context mContext, Account account, Bundle extras, String authority,
                            ContentProviderClient provider, SyncResult syncResult) {
        //start performing sync
        String status = performSyncData(mContext);

        // Sent for every sync request, including a refused overlapping one, with the status text
        // from performSyncData as the "status" extra.
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

    @Override
    public Service getService() {
        return this;
    }

    /**
     * Runs the whole order sync and returns a status text instead of throwing. A second caller
     * while a run is active gets the in-progress message at once and does nothing.
     */
    public static String performSyncData(final Context mContext) {
        /**
         * Check for previously running syncs and return
         * */
        synchronized (TertiaryOrdersService.class) {
            if (SyncInProgress) {
                return "Order Sync already in Progress";
            }
            // Set inside the same lock as the check, so two threads cannot both pass it.
            SyncInProgress = true;
        }

        if (BaseLogger.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");

        String mStatus;
        try {
            // Beat activities go up first (as in UploadOrders), so no order points at a local one.
            BeatOrdersService.PerformUpload(mContext);
            final TertiaryOrdersDB mTOrdersDB = new TertiaryOrdersDB(mContext);

            OEHelper mOe = mTOrdersDB.getOEInstance();

            if (mOe != null) {

                JSONObject mResult = null;
                do {
                    // Selects orders with track_id >= 0 and partner_id > 0, so orders whose
                    // partner has no positive id stay local. The loop repeats until the selection
                    // returns null, each pass taking the next set of rows.
                    mResult = mTOrdersDB.SelectForUpload("track_id >= ? and partner_id > ?", new String[]{"0","0"}, true,false,10);
                    if (mResult != null) {
                        // Bill files named in bill_local_path are merged into the outgoing data
                        // before the push.
                        mResult.put("data", FileHelper.addAttachmentData(mContext, (JSONArray) mResult.get("data"), "bill_local_path", "", mTOrdersDB));
                    }
                    // The callback gets one result per pushed record: old_id is the local id, and
                    // new_id is the server id or a text containing "error".
                    mOe.PushToServer(mResult, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                            JSONArray mResults = mResult.getSyncRecordsJSONArray();
                            for (int i = 0; i < mResults.length(); i++) {
                                JSONObject record = mResults.getJSONObject(i);

                                // Failed records keep their ids. Only successful ones with a
                                // negative old_id get their dependents rewritten; for example,
                                // old_id -3 with new_id 57 moves lines and serials from order_id
                                // -3 to 57.
                                if(!record.getString("new_id").contains("error")){
                                    if (record.getInt("old_id") < 0) {
                                        UpdateOrderDependencies(mContext, record.getInt("old_id"), record.getInt("new_id"));

                                        if (record.has("child_result")) {
                                            // Each successfully created line then moves its serial
                                            // numbers from the old line id to the new one; for
                                            // example, line -8 becoming 120 moves serials with
                                            // line_id -8 to 120.
                                            for (int j = 0; j < record.getJSONObject("child_result").getJSONArray("order_line").length(); j++) {
                                                if (!record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")) {
                                                    UpdateOrderItemDependencies(mContext, record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"), record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return true;
                        }
                    });
                } while (mResult != null);

                /**
                 * Upload previous error entries
                 * */
                SyncErrorOrders(mContext);

                /**
                 * Remove Old Orders
                 * */
                mTOrdersDB.RemoveOldData(120, "date_order");

                /**
                 * Upload Order Items
                 * */
                final TertiaryOrderItemsDB mTOrderItemsDB = new TertiaryOrderItemsDB(mContext);
                // Lines are pushed after their orders, so order_id values already rewritten by the
                // callback above go up as server ids.
                mTOrderItemsDB.getOEInstance().PushToServer(mTOrderItemsDB.SelectForUpload());
                SyncErrorOrderItems(mContext);
                // Line pruning passes only the age of 120, without the date column the order call
                // names.
                mTOrderItemsDB.RemoveOldData(120);

                ODomain domain = new ODomain();
                /**
                 * Pull updated orders
                 * */
                domain.add("partner_id", "in", new RetailerDB(mContext).getSyncedIds());
                // Only orders dated after getDateBefore(5), belonging to synced retailers and of
                // type "T", are pulled back.
                domain.add("date_order", ">", OEDate.getDateBefore(5));
                domain.add("type", "=", "T");
                mTOrdersDB.getOEInstance().PullFromServer(domain, true);
            }

            /**
             * Sync Order Items in which order is Synced
             * */
            {
                // Runs whether or not mOe was found. Lines, and serials when that module is
                // installed, are pulled for every order that already holds a server id.
                List<Object> orderIds = mTOrdersDB.getSyncedIds();

                // The pull is skipped when no order is synced yet.
                if (orderIds.size() > 0) {
                    ODomain mDomain = new ODomain();
                    mDomain.add("order_id", "in", orderIds);
                    new TertiaryOrderItemsDB(mContext).getOEInstance().PullFromServer(mDomain);
                    /**
                     * Pull Serials
                     * */
                    if(ModulesConfig.IsInstalled("feature_tertiary_add_serial_number",mContext)) {
                        new SaleItemsSerialDB(mContext).getOEInstance().PullFromServer(mDomain);
                    }
                }
            }

            /**
             * Sync Monthly Plan
             * */
            if ( ModulesConfig.IsInstalled("feature_tertiary_plan", mContext)) {
                /**
                 * Upload Monthly Target Orders
                 * */
                MonthlyTargetDB mTOrderPlan = new MonthlyTargetDB(mContext);
                // Targets are pushed before MonthlyTargetService downloads, so local edits go up
                // before the plan is refreshed.
                mTOrderPlan.getOEInstance().PushToServer(mTOrderPlan.SelectForUpload());

                /**
                 * Download Monthly Target Plan
                 * */
                MonthlyTargetService.performSyncData(mContext);
            }

            mStatus = "Tertiary Orders Sync Complete";
        } catch (LogHandledExecption e) {
            // LogHandledExecption is not passed to aLog.error, while any other exception is; both
            // give a failure status.
            mStatus = TAG + " : Error Occured Syncing!!";
        } catch (Exception e) {
            aLog.error(e);
            mStatus = "Error Occured !!";
        }
        // Cleared after both the success path and the catch paths, so the next sync can start.
        synchronized (TertiaryOrdersService.class) {
            SyncInProgress = false;
        }
        return mStatus;
    }

    /**
     * Pushes the item rows that SelectErrorUpload returns and reports false on any exception
     * instead of throwing.
     */
    private static boolean SyncErrorOrderItems(final Context mContext) throws Exception {
        TertiaryOrderItemsDB mTOrderItemsDB = new TertiaryOrderItemsDB(mContext);

        try {
            JSONObject mResult = mTOrderItemsDB.SelectErrorUpload(true,false,true);
            OEHelper mOe = mTOrderItemsDB.getOEInstance();
            mOe.PushToServer(mResult);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Upload-only variant. It returns false before touching orders if the beat upload does not
     * report SyncComplete, then follows the same push, retry and prune steps as performSyncData
     * and also pushes serial numbers when that module is installed. It returns true even when mOe
     * is null.
     */
    public static boolean UploadOrders(final Context mContext) throws Exception{

        /**
         *
         * Upload Beat Plans
         *
         * */
        String mBeatOrdersStatus = BeatOrdersService.PerformUpload(mContext);
        // Compared ignoring case, so any other status aborts the order upload.
        if(mBeatOrdersStatus.equalsIgnoreCase("SyncComplete")==false){
            return false;
        }

        final TertiaryOrdersDB mTOrdersDB = new TertiaryOrdersDB(mContext);

        OEHelper mOe = mTOrdersDB.getOEInstance();

        if (mOe != null) {

            JSONObject mResult = null;
            do {
                // Same batch loop and id remapping as in performSyncData.
                mResult = mTOrdersDB.SelectForUpload("track_id >= ? and partner_id > ?", new String[]{"0","0"}, true,false,10);
                if (mResult != null) {
                    mResult.put("data", FileHelper.addAttachmentData(mContext, (JSONArray) mResult.get("data"), "bill_local_path", "", mTOrdersDB));
                }
                mOe.PushToServer(mResult, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                        JSONArray mResults = mResult.getSyncRecordsJSONArray();
                        for (int i = 0; i < mResults.length(); i++) {
                            JSONObject record = mResults.getJSONObject(i);

                            if(!record.getString("new_id").contains("error")){
                                if (record.getInt("old_id") < 0) {
                                    UpdateOrderDependencies(mContext, record.getInt("old_id"), record.getInt("new_id"));

                                    if (record.has("child_result")) {
                                        for (int j = 0; j < record.getJSONObject("child_result").getJSONArray("order_line").length(); j++) {
                                            if (!record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")) {
                                                UpdateOrderItemDependencies(mContext, record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"), record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    }
                });
            } while (mResult != null);

            /**
             * Upload previous error entries
             * */
            SyncErrorOrders(mContext);

            /**
             * Remove Old Orders
             * */
            mTOrdersDB.RemoveOldData(120, "date_order");

            /**
             * Upload Order Items
             * */
            final TertiaryOrderItemsDB mTOrderItemsDB = new TertiaryOrderItemsDB(mContext);
            mTOrderItemsDB.getOEInstance().PushToServer(mTOrderItemsDB.SelectForUpload());
            SyncErrorOrderItems(mContext);
            mTOrderItemsDB.RemoveOldData(120);

            /**
             * Upload Order Items - Serial Numbers
             * */
            if(ModulesConfig.IsInstalled("feature_tertiary_add_serial_number",mContext)) {
                // Serials go up last, after the order callbacks have moved them to server order
                // and line ids.
                SaleItemsSerialDB mTSerialsDB = new SaleItemsSerialDB(mContext);
                OEHelper mSerialOEHelper = mTSerialsDB.getOEInstance();
                mSerialOEHelper.PushToServer(mTSerialsDB.SelectForUpload());
            }
        }
        return true;
    }

    /**
     * Rewrites line_id on serial rows from the local line id to the server id and marks them
     * UN_SYNCED so they are pushed again. Errors are logged and swallowed, so one failure does not
     * stop the caller's loop.
     */
    public static void UpdateOrderItemDependencies(Context mContext, int old_id, Integer new_id) {
        try {
            OEValues mValues = new OEValues();
            mValues.put("order_line_id", new_id);

            SaleItemsSerialDB mSerialDB = new SaleItemsSerialDB(mContext);
            OEValues mUpdateValues = new OEValues();
            mUpdateValues.put("line_id", new_id);
            mSerialDB.update(mUpdateValues, "line_id = ?", new String[]{"" + old_id}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            aLog.error(e);
        }

    }

    /**
     * Re-pushes the orders that SelectErrorUpload returns, using the same remapping callback;
     * returns false on any exception.
     */
    private static boolean SyncErrorOrders(final Context mContext) throws Exception {
        TertiaryOrdersDB mTOrdersDB = new TertiaryOrdersDB(mContext);
        try {
            JSONObject mResult = mTOrdersDB.SelectErrorUpload(true, false, true);

            OEHelper mOe = mTOrdersDB.getOEInstance();

            mOe.PushToServer(mResult, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray mResults = mResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < mResults.length(); i++) {
                        JSONObject record = mResults.getJSONObject(i);
                        // Same rule as the batch loop: only non-error results with a negative
                        // old_id are remapped.
                        if (!record.getString("new_id").contains("error") && record.getInt("old_id") < 0) {
                            UpdateOrderDependencies(mContext, record.getInt("old_id"), record.getInt("new_id"));

                            if (record.has("child_result")) {
                                for (int j = 0; j < record.getJSONObject("child_result").getJSONArray("order_line").length(); j++) {
                                    if (!record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")) {
                                        UpdateOrderItemDependencies(mContext, record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"), record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id"));
                                    }
                                }
                            }
                        }
                    }
                    return true;

                }
            });

        } catch (Exception e) {
            return false;
        }
        return true;
    }



    /**
     * Moves order lines and serial rows from the local order id to the server id and marks both
     * UN_SYNCED so they are uploaded with the new parent. It runs inside the push callbacks,
     * before the later line push; errors are logged and not rethrown.
     */
    private static void UpdateOrderDependencies(Context mContext, int old_id, Integer new_id) {
        // Change values in All tables related to Orders
        try {
            OEValues mValues = new OEValues();
            mValues.put("order_id", new_id);
            {
                TertiaryOrderItemsDB mOrderItems = new TertiaryOrderItemsDB(mContext);
                mOrderItems.update(mValues, "order_id = ?", new String[]{"" + old_id}, OEDatabase.SYNC_STATUS.UN_SYNCED);

                /**
                 * Update Serial Number Orders
                 * */
                SaleItemsSerialDB mTSerialDB = new SaleItemsSerialDB(mContext);
                // Serials reuse the same values object, so only their order_id changes.
                mTSerialDB.update(mValues,"order_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception e) {
            aLog.error(e);
        }

    }

    /**
     * Pulls one order by the id in row, then inside the callback pulls lines, and serials when
     * that module is installed, for each returned order. Returns false on any exception.
     */
    public static boolean DownloadIndividualOrder(final Context mContext, OEDataRow row) throws Exception{

        final TertiaryOrdersDB mTOrdersDB = new TertiaryOrdersDB(mContext);

        try {
            ODomain mDomain = new ODomain();
            mDomain.add("id","=", row.getInt("id"));
            mTOrdersDB.getOEInstance().PullFromServer(mDomain,true,new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray order_ids = mResult.getSyncRecordsJSONArray();
                    for (int i = 0 ; i < order_ids.length() ;i++ ) {
                        JSONObject json_order = order_ids.getJSONObject(i);
                        ODomain mDomain = new ODomain();
                        // Uses the id from the server result rather than row, so the lines match
                        // the orders actually pulled.
                        mDomain.add("order_id","=",json_order.getInt("id"));
                        new TertiaryOrderItemsDB(mContext).getOEInstance().PullFromServer(mDomain);
                        if(ModulesConfig.IsInstalled("feature_tertiary_add_serial_number",mContext)) {
                            new SaleItemsSerialDB(mContext).getOEInstance().PullFromServer(mDomain);
                        }
                    }
                    return true;
                }
            });
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Pushes only the order with row's id, after the beat upload, and applies the same id
     * remapping. Unlike UploadOrders it neither pushes lines on their own nor prunes old data.
     */
    public static boolean SyncIndividualTertiaryOrder(final Context mContext, OEDataRow row) throws Exception {
        final TertiaryOrdersDB mTOrderDb = new TertiaryOrdersDB(mContext);

        try {
            BeatOrdersService.PerformUpload(mContext);
            // Not limited to partner_id > 0 as the batch upload is, so the chosen order is
            // selected whatever its partner.
            JSONObject mResult = mTOrderDb.SelectForUpload("id=?", new String[]{row.getString("id")}, true, false, true);
            if (mResult != null) {
                mResult.put("data", FileHelper.addAttachmentData(mContext, (JSONArray) mResult.get("data"), "bill_local_path", "", mTOrderDb));
            }
            mTOrderDb.getOEInstance().PushToServer(mResult, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult mResult) throws Exception {
                    JSONArray mChildResults = mResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < mChildResults.length(); i++) {
                        JSONObject record = mChildResults.getJSONObject(i);
                        if(!record.getString("new_id").contains("error")){
                            if (record.getInt("old_id") < 0) {
                                UpdateOrderDependencies(mContext, record.getInt("old_id"), record.getInt("new_id"));
                                if (record.has("child_result")) {
                                    for (int j = 0; j < record.getJSONObject("child_result").getJSONArray("order_line").length(); j++) {
                                        if(!record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getString("new_id").contains("error")){
                                            UpdateOrderItemDependencies(mContext,
                                                    record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("old_id"),
                                                    record.getJSONObject("child_result").getJSONArray("order_line").getJSONObject(j).getInt("new_id"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
