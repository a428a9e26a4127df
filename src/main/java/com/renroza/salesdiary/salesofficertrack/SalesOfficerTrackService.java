/*
 * Syncs a sales officer's location tracks, their track logs and many dependent modules' data with
 * the server, either as an Android sync service or from a background task. uploadTracks pushes
 * local track rows and, when the server returns new ids for locally created tracks, rewrites the
 * track_id of logs, orders and activities through UpdateTrackDependencies. The static performSync
 * checks the server, uploads tracks, downloads role, query and config data, pushes track logs in
 * batches of 50, then calls RequestSyncForDependents to upload each installed module's data. It
 * broadcasts the result and sets the shared background_sync_inprogress flag while it runs.
 */
package com.renroza.salesdiary.salesofficertrack;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.combo_cart.PrimaryComboProductSelector;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;
import com.renroza.salesdiary.daily_goal.DailyGoalService;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.firebase.NotificationDB;
import com.renroza.salesdiary.firebase.NotificationPopup;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manager.ManagerActivityDB;
import com.renroza.salesdiary.master.CompanyConfigDB;
import com.renroza.salesdiary.master.MobileQueryDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.merchandise.MerchandiseDB;
import com.renroza.salesdiary.monthlyplan.MonthlyTargetService;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.registrationwizard.RoleConfigDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesmanasset.DemoAssetDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetActivityDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterLineDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetRequestDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.tasks.TasksDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersService;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.visits.VisitsDB;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member except getService is static, so sync entry points can be reached without a service
 * instance; the overridden performSync only forwards to the static one.
 */
public class SalesOfficerTrackService extends OEService {
    /**
     * Also used as the prefix of the error text that performSync returns for a
     * LogHandledExecption.
     */
    public static final String TAG = "SalesOfficerTrackService";
    public static final BaseLogger aLog = BaseLogger.getLogger("SalesOfficerTrackService");
    /**
     * Set to true once the server ping succeeds in performSync and reset just before the trace
     * stops, on both the success and caught-exception paths; an early return on a failed ping
     * leaves it untouched.
     */
    public static boolean background_sync_inprogress = false;

    /**
     * Stamps this device's id on every track row still holding a negative device_id and marks
     * those rows UN_SYNCED so the next upload selects them; any failure is logged and swallowed,
     * so callers continue regardless.
     */
    public static void UpdateDeviceDependencies(Context context) {
        try {
            DeviceDB deviceDB = new DeviceDB(context);
            int device_id = deviceDB.GetDeviceID(context);
            SalesOfficerTrackDB salesOfficerTrackDB = new SalesOfficerTrackDB(context);

            OEValues values = new OEValues();
            values.put("device_id", device_id);
            // Only rows with device_id below zero change, so rows that already carry a real device
            // id keep it.
            salesOfficerTrackDB.update(values, "device_id < ?", new String[]{"0"}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Pushes pending track rows and remaps the ids of newly created tracks; returns false only
     * when the push callback throws while handling the server's reply, and only then skips
     * recording the last updated time.
     */
    public static boolean uploadTracks(final SalesOfficerTrackDB salesOfficerTrackDB, final Context context) throws Exception {

        // A one-element array so the anonymous callback below can change the result, because
        // captured locals must be effectively final.
        final boolean[] completed = {true};

        //compress pending track logs if the last log sync is older than the threshold
        SalesOfficerTrackLogDB salesOfficerTrackLogDB = new SalesOfficerTrackLogDB(context);
        // The time of the last track-log sync, converted so it can be compared with the current
        // time below.
        long last_sync = OEDate.getDateTimeInMilis(salesOfficerTrackLogDB.getLastUpdatedTime());
        // When the gap exceeds 108000, each track that still has unsynced logs is compressed
        // before upload; within the threshold, compression is skipped entirely.
        if (OEDate.getDateTimeInMilis(OEDate.getDate()) - last_sync > 108000) {
            for (Integer track_id : salesOfficerTrackDB.GetUnsyncedLogsTracks()) {
                //compress the results
                salesOfficerTrackLogDB.CompressTrackLogData(track_id);
            }
        }

        //sync the running track to server
        JSONObject tracks = salesOfficerTrackDB.SelectForUpload(null, "device_id > ?", new String[]{"0"}, null, null, null, 0, false, true, false);
        // A null selection means no row with a positive device_id was found, so negative device
        // ids are replaced first and the selection is retried with the shorter SelectForUpload
        // overload.
        if(tracks == null) {
            UpdateDeviceDependencies(context);
            tracks = salesOfficerTrackDB.SelectForUpload("device_id > ?", new String[]{"0"});
        }
        // The callback receives the server's old_id/new_id pairs; for example, old_id -3 with
        // new_id 57 makes every dependent row pointing at track -3 point at 57.
        salesOfficerTrackDB.getOEInstance().PushToServer(tracks, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult sync_result) {
                try {
                    JSONArray server_ids = sync_result.getSyncRecordsJSONArray();
                    // An empty or null result array counts as success, so nothing is remapped and
                    // true is returned.
                    if (server_ids != null && server_ids.length() > 0) {
                        for (int i = 0; i < server_ids.length(); i++) {
                            JSONObject obj = server_ids.getJSONObject(i);

                            //update track_id if current track is being synced
                            if (obj.getInt("old_id") == LocationTracker.getInstance().get_Track_Id()) {
                                LocationTracker.getInstance().set_Track_Id(obj.getInt("new_id"));
                            }

                            // A positive old_id already was a server id, so its dependents need no
                            // rewrite; only non-positive, locally generated ids reach
                            // UpdateTrackDependencies.
                            if (obj.getInt("old_id") > 0)
                                continue; // only update the ones with new generated track IDs

                            int old_id = obj.getInt("old_id");
                            int new_id = obj.getInt("new_id");
                            UpdateTrackDependencies(context, old_id, new_id);
                        }
                    }
                    return true;
                } catch (Exception e) {
                    // Any JSON or remap error marks the whole upload incomplete, leaving the last
                    // updated time unchanged.
                    e.printStackTrace();
                    completed[0] = false;
                    return false;
                }
            }
        });

        if (completed[0])
            salesOfficerTrackDB.setLastUpdatedTime();

        return completed[0];
    }

    /**
     * Uploads tracks, then pulls the tracks of every member returned by getMembersList with a
     * start_date after 31 days back; any exception is swallowed, so the caller only sees the
     * failure text that ret starts with.
     */
    public static String performTrackSync(Context context) throws Exception {
        String ret = "Track Sync Failed";
        //Sync Salesofficer Track
        SalesOfficerTrackDB salesOfficerTrackDB = new SalesOfficerTrackDB(context);

        try {
            uploadTracks(salesOfficerTrackDB, context);

            ODomain filter = new ODomain();
            filter.add("salesofficer_id", "in", new ResUsersDB(context).getMembersList());
            filter.add("start_date", ">", OEDate.getDayBefore(31));
            // Runs only if the upload above did not throw, so "Track Sync Complete" means both
            // directions finished.
            salesOfficerTrackDB.getOEInstance().PullFromServer(filter, true);
            ret = "Track Sync Complete";
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Full sync entry point; returns a status text instead of throwing for handled failures, and
     * reports success or failure as an attribute on a performance trace.
     */
    public static String performSync(final Context context) throws Exception {
        Log.d("SalesOfficerTrackSync", "Started : " + OEDate.getLocalDateTime());
        // Stops before any state, trace or broadcast is touched when the server cannot be reached.
        if (!ServerStatusCheck.PingSalesdiaryServerStatus(context))
            return "Sync Failed - Cannot connect to server";
        background_sync_inprogress = true;
        Trace mSyncTrace = FirebasePerformance.getInstance().newTrace("salesOfficerSyncTrace");
        // The company key tags the trace so sync timings can be told apart per company.
        mSyncTrace.putAttribute("ckey", OEUser.current(context).getCompanyKey());
        mSyncTrace.start();

        String ret;
        SalesOfficerTrackDB salesOfficerTrackDB = new SalesOfficerTrackDB(context);

        //Sync Salesofficer Track Logs Table
        SalesOfficerTrackLogDB salesOfficerTrackLogDB = new SalesOfficerTrackLogDB(context);

        try {
            // Tracks go first so that dependents below carry server track ids before they are
            // uploaded; an exception here skips everything to the outer catch blocks.
            uploadTracks(salesOfficerTrackDB, context);

            Log.d("SalesOfficerTrackSync", " uploadTracks : " + OEDate.getLocalDateTime());
            // Failures in this inner block only change the status text to the exception message;
            // the dependent uploads, cleanup and broadcast below still run.
            try {
                ResRoleDB.downloadMyRole(context);
                MobileQueryDB.performDownload(context);
                RoleConfigDB.downloadMyRoleConfigs(context);
                CompanyConfigDB.downloadMyCompanyConfigs(context);

                DeviceDB.Device_Info info = new DeviceDB(context).GetDeviceInfo();
                // Track logs are uploaded only when the device info exists and enables track
                // logging; otherwise no log row is pushed in this run.
                if (info != null && info.isEnable_track_log()) {
                    if (ModulesConfig.IsInstalled("feature_only_beat_tracking", context)) {
                        //Sync all visits in current date
                        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
                        // With beat-only tracking, only logs whose device_time falls between the
                        // earliest and latest beat-order device_time after OEDate.getDateBefore(0)
                        // are sent; if no beat order matches, Min returns null and no log is
                        // uploaded.
                        String from = beatOrdersDB.Min("device_time", "device_time > ?", new String[]{OEDate.getDateBefore(0)});
                        if (from != null) {
                            String till = beatOrdersDB.Max("device_time", "device_time > ?", new String[]{OEDate.getDateBefore(0)});
                            if (till != null) {
                                JSONObject records = null;
                                OEHelper method = salesOfficerTrackLogDB.getOEInstance();
                                // Uploads in batches of 50 until SelectForUpload returns null; the
                                // last pass pushes that null result and records the time once more
                                // before the loop ends.
                                do {
                                    records = salesOfficerTrackLogDB.SelectForUpload("datetime(device_time) BETWEEN datetime(?) AND datetime(?)", new String[]{from, till}, 50);
                                    method.PushToServer(records);
                                    salesOfficerTrackLogDB.setLastUpdatedTime();
                                } while (records != null);

                                // Old log data is removed only after the batches have been pushed,
                                // passing 5 as the age to RemoveOldData.
                                salesOfficerTrackLogDB.RemoveOldData(5);
                            }
                        }
                    } else {
                        JSONObject records = null;
                        OEHelper method = salesOfficerTrackLogDB.getOEInstance();
                        // Without beat-only tracking, all pending logs are uploaded in the same
                        // batches of 50 with no time window.
                        do {
                            records = salesOfficerTrackLogDB.SelectForUpload(50);
                            method.PushToServer(records);
                            salesOfficerTrackLogDB.setLastUpdatedTime();
                        } while (records != null);

                        salesOfficerTrackLogDB.RemoveOldData(5);
                    }
                }

                ret = "Track Sync Complete";
            } catch (Exception ex) {
                ret = ex.getMessage();
                aLog.error(ex);
            }

            Log.d("SalesOfficerTrackSync", " uploadTrackLogs : " + OEDate.getLocalDateTime());

            // An exception thrown in here reaches the outer catch blocks, so cleanup of old tracks
            // and the SYNC_FINISH broadcast below are skipped.
            RequestSyncForDependents(context);
            salesOfficerTrackDB.RemoveOldData(5);
            Log.d("SalesOfficerTrackSync", "RequestSyncForDependents Ended : " + OEDate.getLocalDateTime());
            // Receivers listening for this action get the status text and "main_sync" as the
            // completed marker; the broadcast is sent only on this success path.
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.putExtra("status", ret);
            intent.putExtra("completed", "main_sync");
            context.sendBroadcast(intent);
            mSyncTrace.putAttribute("success", "true");
        } catch (LogHandledExecption e) {
            mSyncTrace.putAttribute("success", "false");
            ret = TAG + " : Error Occured Syncing!!";
        } catch (Exception e) {
            mSyncTrace.putAttribute("success", "false");
            aLog.error("Track Sync Error()->" + e);
            ret = "Sync Failed";
        }
        background_sync_inprogress = false;

        mSyncTrace.stop();
        Log.d("SalesOfficerTrackSync", "Ended : " + OEDate.getLocalDateTime());
        return ret;
    }

    /**
     * Runs the full sync off the caller's thread through BaseFragment.PerformBackGroundTask; the
     * status text from performSync is discarded and the callable returns null.
     */
    public static void RequestBackgroundSync(final Context context) {
        BaseFragment.PerformBackGroundTask(context, "", new Callable<String>() {
            @Override
            public String call() throws Exception {
                SalesOfficerTrackService.performSync(context);
                return null;
            }
        });
    }

    /**
     * Uploads each installed module's local data in a fixed order after tracks are synced; no step
     * is wrapped in its own try, so the first exception stops all later steps and propagates to
     * the caller.
     */
    public static void RequestSyncForDependents(final Context context) throws Exception {
        // Notifications are downloaded first so the popups right after can show any not yet
        // displayed.
        NotificationDB.performDownload(context);
        NotificationPopup.displayNotShownNotification(context);
        NotificationPopup.generateNotificationFromConfiguration(context);

        Log.d("SalesOfficerTrackSync", "RequestSyncForDependents : " + OEDate.getLocalDateTime());

        boolean order_in_progress;
        // whether uploads may run while an order is in progress
        boolean allow_background_sync = ModulesConfig.IsInstalled("feature_allow_background_sync_while_ordering", context);

        // Retailers are uploaded before any orders, with no module check.
        RetailerService.PerformUpload(context);
        Log.d("SalesOfficerTrackSync", "RetailerService.PerformUpload : " + OEDate.getLocalDateTime());

        //VanSales
        if (ModulesConfig.IsInstalled("module_vansales", context)) {
            // Van sales wait if either a secondary or primary order is being taken, unless
            // background sync while ordering is allowed.
            order_in_progress = SecondaryComboProductSelector.orderInProgress || PrimaryComboProductSelector.orderInProgress;
            // if currently an order is going on, skip sync
            if (!order_in_progress || (allow_background_sync)) {
                VanSaleDB.performUpload(context);
                Log.d("SalesOfficerTrackSync", "VanSaleDB.performUpload : " + OEDate.getLocalDateTime());
            }
        }

        order_in_progress = SecondaryComboProductSelector.orderInProgress;
        // if currently an order is going on, skip sync
        if (!order_in_progress || (order_in_progress && allow_background_sync)) {
            OrdersService.UploadOrders(context);
            Log.d("SalesOfficerTrackSync", "OrdersService.UploadOrders : " + OEDate.getLocalDateTime());
        }
        // Primary orders upload when any one of the three modules is installed and no primary
        // order is being taken, or syncing while ordering is allowed.
        if (ModulesConfig.IsInstalled("feature_distributor", context) || ModulesConfig.IsInstalled("module_primary_order", context) || ModulesConfig.IsInstalled("feature_take_po", context)) {
            order_in_progress = PrimaryComboProductSelector.orderInProgress;
            // if currently an order is going on, skip sync
            if (!order_in_progress || (order_in_progress && allow_background_sync)) {
                PrimaryOrdersService.UploadOrders(context);
                Log.d("SalesOfficerTrackSync", "PrimaryOrdersService.UploadOrders : " + OEDate.getLocalDateTime());
            }
        }

        if (ModulesConfig.IsInstalled("module_daily_meeting", context))
            DailyGoalService.performSyncData(context);

        //beat shedule
        if (MainActivity.pref.getBoolean("SheduleUpdateRequired", true)
                && ModulesConfig.IsInstalled("feature_update_beat_achievement_recurring", context)) {
            BeatScheduleService.UpdateScheduleAchievements(context);
            SharedPreferences.Editor editor = MainActivity.pref.edit();
            editor.putBoolean("SheduleUpdateRequired", false);
            editor.apply();
            // Both branches sync the schedule for the local day; only the achievement update and
            // flag reset differ.
            BeatScheduleService.performSync(context, OEDate.getLocalDay());
            Log.d("SalesOfficerTrackSync", "BeatScheduleService.UpdateScheduleAchievements : " + OEDate.getLocalDateTime());
        } else {
            BeatScheduleService.performSync(context, OEDate.getLocalDay());
            Log.d("SalesOfficerTrackSync", "BeatScheduleService.performSync : " + OEDate.getLocalDateTime());
        }
        // Territory stock is uploaded on every run, with no module check.
        TerritoryProductDB.UploadStock(context);
        Log.d("SalesOfficerTrackSync", "TerritoryProductDB.UploadStock : " + OEDate.getLocalDateTime());

        if (ModulesConfig.IsInstalled("module_tertiary_order", context)) {
            TertiaryOrdersService.performSyncData(context);
            Log.d("SalesOfficerTrackSync", "TertiaryOrdersService.performSyncData : " + OEDate.getLocalDateTime());
        }

        if (ModulesConfig.IsInstalled("module_asset_management", context)) {
            // Partner assets, their activities and their gallery are uploaded in that order.
            AssetService.uploadPartnerAsset(context);
            AssetService.uploadAssetActivity(context);
            AssetService.uploadAssetGallery(context);

            Log.d("SalesOfficerTrackSync", "RetailAsset.uploadAsset : " + OEDate.getLocalDateTime());
        }
        if (ModulesConfig.IsInstalled("module_salesman_asset", context)) {
            // The master line is uploaded before requests, activities and demo assets in the
            // salesman asset module.
            SalesmanAssetMasterLineDB.uploadSalesmanAssetMasterLine(context);
            SalesmanAssetRequestDB.uploadSalesmanAsset(context);
            SalesmanAssetActivityDB.uploadSalesmanAssetActivity(context);
            DemoAssetDB.uploadDemoAsset(context);

            Log.d("SalesOfficerTrackSync", "UserAsset.uploadAsset : " + OEDate.getLocalDateTime());

        }
        // Profiling data is uploaded when either assessment or retailer profiling is installed.
        if (ModulesConfig.IsInstalled("module_assessment", context) ||
                ModulesConfig.IsInstalled("feature_retailer_profiling", context)) {
            ProfilingService.PerformUpload(context);
            Log.d("SalesOfficerTrackSync", "ProfilingService.PerformUpload : " + OEDate.getLocalDateTime());
        }

        //Sync focus product targets
        if (ModulesConfig.IsInstalled("feature_focus_product", context)) {
            BeatProductTargetDB.PerformSyncData(context);
            Log.d("SalesOfficerTrackSync", "BeatProductTargetDB.PerformSyncData : " + OEDate.getLocalDateTime());
        }

        if (ModulesConfig.IsInstalled("module_attendance", context)) {
            HrAttendanceService.UploadAttendance(context);
            Log.d("SalesOfficerTrackSync", "HrAttendanceService.UploadAttendance : " + OEDate.getLocalDateTime());
        }

        // A full territory product sync runs only when both live stock and frequent stock sync are
        // installed; the stock upload above runs regardless.
        if (ModulesConfig.IsInstalled("feature_live_stock", context) && ModulesConfig.IsInstalled("feature_frequent_stock_sync", context)) {
            TerritoryProductDB.PerformSyncData(context);
            Log.d("SalesOfficerTrackSync", "TerritoryProductDB.PerformSyncData : " + OEDate.getLocalDateTime());
        }

        if (ModulesConfig.IsInstalled("module_distributor_audit", context)) {
            AuditDB.performUpload(context);
            Log.d("SalesOfficerTrackSync", "AuditDB.performUpload : " + OEDate.getLocalDateTime());
        }

        if (ModulesConfig.IsInstalled("module_merchandise", context)) {
            MerchandiseDB.performUpload(context);
            Log.d("SalesOfficerTrackSync", "MerchandiseDB.performUpload : " + OEDate.getLocalDateTime());
        }

        if (ModulesConfig.IsInstalled("feature_monthly_performance", context)) {
            MonthlyTargetService.performSyncData(context);
            Log.d("SalesOfficerTrackSync", "MonthlyTargetService.performSyncData : " + OEDate.getLocalDateTime());
        }

        if (ModulesConfig.IsInstalled("module_service_request", context)) {
            ServiceRequestsDB.performServiceSync(context);
            Log.d("SalesOfficerTrackSync", "ServiceRequestsDB.performServiceSync : " + OEDate.getLocalDateTime());
        }

        // Task activity lines are uploaded for either retailer or user tasks.
        if (ModulesConfig.IsInstalled("feature_retailer_tasks", context) || ModulesConfig.IsInstalled("feature_user_tasks", context)) {
            TasksDB.uploadTaskActivityLines(context);
            Log.d("SalesOfficerTrackSync", "TasksDB.upload : " + OEDate.getLocalDateTime());
        }

        if (ModulesConfig.IsInstalled("feature_retail_audit", context)) {
            RetailerAuditService.performAuditUpload(context);
            Log.d("SalesOfficerTrackSync", "RetailerAuditService.performAuditUpload : " + OEDate.getLocalDateTime());
        }

        if (ModulesConfig.IsInstalled("module_visits", context)) {
            try {
                // The checked exception is wrapped as a RuntimeException, which still ends this
                // method and is caught by the general catch in performSync.
                VisitsDB.PerformUpload(context);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Log.d("SalesOfficerTrackSync", "VisitsDB.PerformUpload : " + OEDate.getLocalDateTime());
        }
    }

    /**
     * Moves rows that reference a local track id onto the server id in the log, order, tertiary,
     * primary, production, beat order and, if installed, user activity tables, marking each
     * updated row UN_SYNCED so it is uploaded again.
     */
    public static void UpdateTrackDependencies(Context context, int old_id, Integer new_id) {

        ///////SalesOfficerTrackLogDB
        if (old_id != new_id) {
            OEValues values = new OEValues();
            values.put("track_id", new_id);
            // Each table is updated in its own try so a failure in one is logged and the remaining
            // tables are still remapped.
            try
            {
                SalesOfficerTrackLogDB salesOfficerTrackLogDB = new SalesOfficerTrackLogDB(context);
                salesOfficerTrackLogDB.update(values, "track_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
            catch(Exception e)
            {
                aLog.error("UpdateTrackDependencies()->SalesOfficerTrackLogDB()->" + e);
            }

            ///////OrdersDB
            try
            {
                OrdersDB ordersDB = new OrdersDB(context);
                ordersDB.update(values, "track_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
            catch(Exception e)
            {
                aLog.error("UpdateTrackDependencies()->OrdersDB : " + e);
            }

            ///////TertiaryOrdersDB
            try
            {
                TertiaryOrdersDB tertiaryOrdersDB = new TertiaryOrdersDB(context);
                tertiaryOrdersDB.update(values, "track_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
            catch(Exception e)
            {
                aLog.error("UpdateTrackDependencies()->OrdersDB : " + e);
            }

            ///////PrimaryOrdersDB
            try
            {
                PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(context);
                primaryOrdersDB.update(values, "track_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
            catch(Exception e)
            {
                aLog.error("UpdateTrackDependencies()->OrdersDB : " + e);
            }

            ///////productionOrdersDB
            try
            {
                ProductionOrdersDB productionOrdersDB = new ProductionOrdersDB(context);
                productionOrdersDB.update(values, "track_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
            catch(Exception e)
            {
                aLog.error("UpdateTrackDependencies()->productionOrdersDB : " + e);
            }

           ///////BeatOrdersDB
            try
            {
                BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
                beatOrdersDB.update(values, "track_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
            catch(Exception e)
            {
                aLog.error("UpdateTrackDependencies()-> BeatOrdersDB :" + e);
            }

            ///////ManagerActivityDB
            try
            {
                // User activity rows are remapped only when the user activity module is installed.
                if (ModulesConfig.IsInstalled("module_user_activity", context)) {
                    ManagerActivityDB managerActivityDB = new ManagerActivityDB(context);
                    managerActivityDB.update(values, "track_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                }
            }
            catch(Exception e)
            {
                aLog.error("UpdateTrackDependencies()-> ManagerActivityDB : " + e);
            }
        }
    }

    /**
     * Refreshes one track and its related data from the server for viewing; returns a status text,
     * with ids below 1 rejected because they have not been given a server id yet.
     */
    public static String FetchTrackData(Context context, int track_id, int beat_id) throws Exception {

        String ret;

        if (track_id < 1)
            return "Sync Track First!!";

        SalesOfficerTrackDB salesOfficerTrackDB = new SalesOfficerTrackDB(context);
        // Pending tracks are pushed first so the requested track exists on the server; an
        // exception here or in the pull below is thrown to the caller, not turned into a status.
        uploadTracks(salesOfficerTrackDB, context);


        ODomain filter = new ODomain();
        filter.add("id", "=", track_id);
        salesOfficerTrackDB.getOEInstance().PullFromServer(filter);

        try {
            //Sync Salesofficer Track Logs Table
            SalesOfficerTrackLogDB salesOfficerTrackLogDB = new SalesOfficerTrackLogDB(context);
            filter = new ODomain();
            // Logs are pulled only for the requested track_id.
            filter.add("track_id", "=", track_id);
            salesOfficerTrackLogDB.getOEInstance().PullFromServer(filter);

            // Beat order activity for this track is synced, then user activity when that module is
            // installed.
            BeatOrdersService.performTrackActivitySync(context, track_id);
            if (ModulesConfig.IsInstalled("module_user_activity", context)) {
                ManagerActivityDB.performSync(context);
            }

            // A beat_id of 0 means no beat, so the current beat sync is skipped.
            if (beat_id != 0)
                BeatPlanService.performCurrentBeatSync(context, beat_id, 0);

            ret = "Track Sync Complete";
        } catch (Exception e) {
            e.printStackTrace();
            ret = "Track Sync Failed";
        }
        return ret;
    }

    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws Exception {
        String ret = performSync(context);
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.putExtra("status", ret);
        intent.putExtra("module_updated", "module_updated");
        sendBroadcast(intent);
    }

    @Override
    public Service getService() {
        return this;
    }
}
