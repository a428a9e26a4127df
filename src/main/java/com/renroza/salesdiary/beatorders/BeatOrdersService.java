/*
 * Keeps local beat activity records (the beat_orders table behind BeatOrdersDB) in step with the
 * server, and carries the order rows that hang off each activity with them. The upload paths are
 * PerformUpload, SyncForRetailers, SyncIndividualOrder and SyncErrorBeatOrders. Each first calls
 * UpdateLocation so rows still marked 'Location Unavailable.' can pass the upload filter, and each
 * passes server-assigned ids to UpdateBeatOrderDependencies so child rows move from the negative
 * local id to the new one. The download paths pull activities by salesman, retailer, schedule or
 * track, then pull sale, primary and tertiary orders with their line, payment and serial rows.
 * performSync and the schedule and track downloads report a status string on the SYNC_FINISH
 * broadcast.
 */
package com.renroza.salesdiary.beatorders;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.renroza.salesdiary.PartnerInspection.PartnerInspectionDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manager.ManagerActivityDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.merchandise.MerchandiseDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.orders.SaleItemsSerialDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.quotation.QuotationDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetActivityDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersService;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static except the two overrides, so no state is kept on the instance; shared
 * state lives in the local databases and, for the schedule flag, in MainActivity.pref.
 */
public class BeatOrdersService extends OEService {

    final public static String TAG = "BeatOrdersService";
    /**
     * Used for the debug-guarded info calls and for the one SEVERE log when beat plan ids cannot
     * be read.
     */
    final public static BaseLogger aLog = BaseLogger.getLogger(TAG);

    /**
     * An empty timestamp makes the overload below fall back to an eight-day window on device_time.
     */
    public static void performSyncMemberActivity(final Context context, int salesman_id) {
        performSyncMemberActivity(context, salesman_id, "");
    }

    /**
     * Uploads tracks and pending activities, then downloads activities for one salesman or, when
     * the id is 0, for the whole member list. It collects the ids of those whose type is an
     * order-like activity and fetches their orders. Every exception is printed and swallowed, so a
     * caller gets no sign of failure.
     */
    public static void performSyncMemberActivity(final Context context, int salesman_id, String orderTimeStamp) {
        if (aLog.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");
        try {
            // Runs before performSyncData, so tracks are pushed ahead of the activity upload,
            // whose filter requires track_id > 0.
            SalesOfficerTrackService.uploadTracks(new SalesOfficerTrackDB(context), context);
            // Pushes local activities, retries errored ones and syncs orders before any download
            // starts; the returned status is ignored here.
            performSyncData(context);
            final BeatOrdersDB database = new BeatOrdersDB(context);
            OEHelper db = database.getOEInstance();
            ODomain domain = new ODomain();
            // With no timestamp the filter is strictly after OEDate.getDayBefore(8); with one it
            // is inclusive (>=) of the given value.
            if (orderTimeStamp.equalsIgnoreCase(""))
                domain.add("device_time", ">", OEDate.getDayBefore(8));
            else
                domain.add("device_time", ">=", orderTimeStamp);

            // A salesman id of 0 means the team: the filter uses the id list from
            // ResUsersDB.getMembersList instead of one id.
            if (salesman_id == 0)
                domain.add("salesman_id", "in", new ResUsersDB(context).getMembersList());
            else
                domain.add("salesman_id", "=", salesman_id);
            // Declared final so the anonymous callback can add to it; it holds one entry per
            // downloaded record whose type_id matches an order-like type.
            final List<Integer> AllOrderActivities = new ArrayList<>();
            db.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    // These six names are the union of the names that getUnsyncedOrderActivities
                    // checks for the P, T and S kinds. The query runs again on each callback call.
                    List<OEDataRow> orderAppearanceTypes = new BeatActivityTypeDB(context).selectRaw("name in ('Primary Order','Tertiary Order','Order','Replace','Return','Sample')");
                    JSONObject jsonObj;
                    JSONArray array = result.getJSONArray("records");
                    int i = 0;
                    while (i < array.length()) {
                        jsonObj = array.getJSONObject(i);
                        for (OEDataRow appearanceType : orderAppearanceTypes) {
                            // getInt returns an Integer here, so equals compares it with the boxed
                            // type_id. For example, if the 'Order' type row has id 4 and a record
                            // has type_id 4, that record's id is collected.
                            if (appearanceType.getInt("id").equals(jsonObj.getInt("type_id"))) {
                                AllOrderActivities.add(jsonObj.getInt("id"));
                            }
                        }
                        i++;
                    }
                    return true;
                }
            });
            // Runs after the pull has returned, using whatever ids the callback gathered.
            DownloadDependants(context, AllOrderActivities);
        } catch (LogHandledExecption e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each of the three order kinds (sale S, primary P, tertiary T), it narrows the activity
     * ids to those with no local order row. It then uploads pending local orders of that kind,
     * pulls the orders for those activities, and pulls their child rows keyed by the synced ids of
     * the matching local orders. Last, when the user activity module is installed, it pushes
     * pending manager activities and pulls eight days of them.
     */
    private static void DownloadDependants(Context context, List<Integer> activityIds) throws Exception {

        // When every activity already has a sale order, the helper returns the full input list, so
        // this block still runs for all ids.
        List<Integer> orderActivities = getUnsyncedOrderActivities(context, activityIds, "S");
        if (orderActivities.size() > 0) {
            ODomain orderFilter = new ODomain();
            orderFilter.add("activity_id", "in", orderActivities);
            orderFilter.add("type", "=", "S");
            final OrdersDB db = new OrdersDB(context);
            // Local sale orders are pushed before the pull, so the pull only starts after local
            // changes have been sent.
            OrdersService.UploadOrders(context);
            db.getOEInstance().PullFromServer(orderFilter);
            // The IN list is built by stripping the brackets from List.toString: [12, 15] becomes
            // "12, 15".
            List<OEDataRow> recordsToSync = db.selectRaw("activity_id in (" + orderActivities.toString().replace("[", "").replace("]", "") + ")");
            if (recordsToSync.size() > 0) {
                // Child filters use the ids that OEDatabase.getSyncedIds gives for these rows, not
                // the local row ids.
                List<Object> synced_ids = OEDatabase.getSyncedIds(recordsToSync);
                ODomain salesItemFilter = new ODomain();
                salesItemFilter.add("order_id", "in", synced_ids);
                OEHelper se = new OrderItemDB(context).getOEInstance();
                se.PullFromServer(salesItemFilter, false);
                // Payment rows are pulled only with module_payments, serial rows only with either
                // serial feature, and production orders only with feature_purchase_order.
                if (ModulesConfig.IsInstalled("module_payments", context)) {
                    se = new SaleOrderPaymentDB(context).getOEInstance();
                    se.PullFromServer(salesItemFilter);
                }
                if (ModulesConfig.IsInstalled("feature_add_serial_number", context)
                        || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)) {
                    se = new SaleItemsSerialDB(context).getOEInstance();
                    se.PullFromServer(salesItemFilter);
                }
                if (ModulesConfig.IsInstalled("feature_purchase_order", context))
                    ProductionOrdersDB.performSyncData(context, synced_ids);
            }
        }
        // The primary order kind follows the same steps as the sale block, but pulls only order
        // lines as child rows.
        orderActivities = getUnsyncedOrderActivities(context, activityIds, "P");
        if (orderActivities.size() > 0) {
            ODomain orderFilter = new ODomain();
            orderFilter.add("activity_id", "in", orderActivities);
            orderFilter.add("type", "=", "P");
            final PrimaryOrdersDB db = new PrimaryOrdersDB(context);
            PrimaryOrdersService.UploadOrders(context);
            db.getOEInstance().PullFromServer(orderFilter);
            List<OEDataRow> recordsToSync = db.selectRaw("activity_id in (" + orderActivities.toString().replace("[", "").replace("]", "") + ")");
            if (recordsToSync.size() > 0) {
                List<Object> synced_ids = OEDatabase.getSyncedIds(recordsToSync);
                ODomain salesItemFilter = new ODomain();
                salesItemFilter.add("order_id", "in", synced_ids);
                OEHelper se = new PrimaryOrderItemsDB(context).getOEInstance();
                se.PullFromServer(salesItemFilter, false);
            }
        }
        // The tertiary order kind follows the same steps; it is the only order pull here that
        // passes true as the second argument.
        orderActivities = getUnsyncedOrderActivities(context, activityIds, "T");
        if (orderActivities.size() > 0) {
            ODomain orderFilter = new ODomain();
            orderFilter.add("activity_id", "in", orderActivities);
            orderFilter.add("type", "=", "T");
            final TertiaryOrdersDB db = new TertiaryOrdersDB(context);
            TertiaryOrdersService.UploadOrders(context);
            db.getOEInstance().PullFromServer(orderFilter, true);
            List<OEDataRow> recordsToSync = db.selectRaw("activity_id in (" + orderActivities.toString().replace("[", "").replace("]", "") + ")");
            if (recordsToSync.size() > 0) {
                List<Object> synced_ids = OEDatabase.getSyncedIds(recordsToSync);
                ODomain salesItemFilter = new ODomain();
                salesItemFilter.add("order_id", "in", synced_ids);
                OEHelper se = new TertiaryOrderItemsDB(context).getOEInstance();
                se.PullFromServer(salesItemFilter, false);
            }
        }
        // Manager activities are pushed only when SelectForUpload returns a non-null payload, and
        // the eight-day pull runs either way.
        if (ModulesConfig.IsInstalled("module_user_activity", context)) {
            final ManagerActivityDB manageractivitydb = new ManagerActivityDB(context);
            JSONObject manager_act = manageractivitydb.SelectForUpload(false);
            OEHelper se = manageractivitydb.getOEInstance();
            if (manager_act != null)
                se.PushToServer(manager_act);
            ManagerActivityDB.PerformSyncForDays(context, 8);
        }
    }

    /**
     * Runs a left join from beat_orders to its activity type and to the order table for the given
     * kind. It keeps activities whose type name fits the kind and that have no order row yet. For
     * example, for 'P' with ids [7, 9], where 9 already has a primary_order row, the result is
     * [7]. If no id qualifies, the input list is returned unchanged instead of an empty list.
     */
    private static List<Integer> getUnsyncedOrderActivities(Context context, List<Integer> activityIds, String orderType) throws Exception {
        List<Integer> orderActivities = new ArrayList<>();
        ArrayList<OEDataRow> unSyncedOrderActivities = new ArrayList<>();
        // Both strings are spliced straight into the SQL. order_activity carries its own operator
        // and a trailing space because "and o.id is null" is appended right after it.
        String order_table = "";
        String order_activity = "";
        if (orderType.equalsIgnoreCase("P")) {
            order_table = "primary_order";
            order_activity = "= 'Primary Order' ";
        } else if (orderType.equalsIgnoreCase("T")) {
            order_table = "tertiary_order";
            order_activity = "= 'Tertiary Order' ";

        } else if (orderType.equalsIgnoreCase("S")) {
            order_table = "sale_order";
            order_activity = "in ('Order','Replace','Return','Sample') ";

        }

        // "o.id is null" keeps only activities with no matching order row. Activities whose
        // type_id has no row in beat_activity_type drop out, because bat.name is then null and
        // fails the name test.
        String query = "select bo.id, o.id as sale_id from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id " +
                " left join " + order_table + " o on o.activity_id = bo.id where bo.id in (" + activityIds.toString().replace("[", "").replace("]", "") + ")" +
                " and bat.name " + order_activity + "and o.id is null";


        Cursor cursor = new BeatOrdersDB(context).RawQuery(query);


        // Column 0 is bo.id; each row adds one activity id.
        if (cursor.moveToFirst()) {
            do {
                orderActivities.add(cursor.getInt(0));
            } while (cursor.moveToNext());

        }
        // The cursor is closed only when no exception is thrown while reading.
        cursor.close();

        // An empty match falls back to the caller's full list, so callers always get a list to
        // filter on.
        if (orderActivities.size() > 0)
            return orderActivities;
        else
            return activityIds;
    }

    /**
     * Downloads six months of one retailer's activities, limited to the beat plans that list this
     * retailer. It then fetches the orders for every local activity of that retailer and refreshes
     * the retailer itself. Exceptions are printed and swallowed.
     */
    public static void performSyncOrderhistory(Context context, int retailer_id) {
        if (aLog.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");

        try {

            final BeatOrdersDB database = new BeatOrdersDB(context);
            OEHelper db = database.getOEInstance();
            // GET date from 6 months before
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MONTH, -6);
            Date oneMonthBefore = now.getTime();
            // OEDate.serverFilterFormat formats the cutoff so it can be compared against
            // device_time on the server.
            SimpleDateFormat sdf = new SimpleDateFormat(OEDate.serverFilterFormat);
            String dateStr = sdf.format(oneMonthBefore);

            List<Integer> beatPlanIds = new ArrayList<>();
            // If reading the plan links fails, the error is logged and the pull still runs with
            // whatever ids were added before the failure.
            try {
                List<OEDataRow> rows = new BeatPlanRetailerDB(context).select("retailer_id = ?", new String[]{retailer_id + ""});
                for (int i = 0; i < rows.size(); i++) {
                    // Each BeatPlanRetailerDB row links the retailer to one plan; a retailer on
                    // three plans gives three ids.
                    beatPlanIds.add(rows.get(i).getM2ORecord("beat_plan_id").getID());
                }
            } catch (Exception ex) {
                aLog.performLogging(TAG, "Error while fetching Beat Plan ids", Level.SEVERE);
                ex.printStackTrace();
            }
            ODomain domain = new ODomain();
            domain.add("device_time", ">", dateStr);
            domain.add("beat_plan_id", "in", beatPlanIds);
            domain.add("retailer_id", "=", retailer_id);
            db.PullFromServer(domain, false);
            // DownloadDependants gets every local activity id for this retailer, not just the ones
            // pulled now, so older activities are checked for missing orders too.
            DownloadDependants(context, database.ids("retailer_id = ?", new String[]{retailer_id + ""}));
            RetailerService.PerformSingleRetailerSync(context, retailer_id, false);
        } catch (LogHandledExecption e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes one schedule, pulls its activities and sale orders with their lines, payments and
     * serials, then broadcasts a status. An id below 1 returns with no broadcast. Because the
     * schedule refresh runs outside the try, an exception there reaches the caller and no
     * broadcast is sent.
     */
    public static void performSyncTeamActivity(final Context context, int schedule_id) throws Exception {
        if (aLog.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");

        if (schedule_id < 1)
            return;

        // Runs before the activity pull and outside the try block.
        BeatScheduleService.SyncIndividualSchedule(context, schedule_id);

        // Stays empty when getOEInstance returns null, and the broadcast then carries an empty
        // status.
        String status = "";
        try {
            final BeatOrdersDB database = new BeatOrdersDB(context);
            OEHelper db = database.getOEInstance();
            if (db != null) {
                ODomain domain = new ODomain();
                domain.add("beat_schedule_id", "=", schedule_id);
                db.PullFromServer(domain, false);

                ODomain orderFilter = new ODomain();
                orderFilter.add("schedule_id", "=", schedule_id);
                orderFilter.add("type", "=", "S");
                final OrdersDB orderDb = new OrdersDB(context);
                orderDb.getOEInstance().PullFromServer(orderFilter);
                // This selects every local sale order of the schedule, including ones that were
                // present before this pull.
                List<OEDataRow> recordsToSync = orderDb.selectRaw("schedule_id=" + schedule_id);
                if (recordsToSync.size() > 0) {
                    List<Object> synced_ids = OEDatabase.getSyncedIds(recordsToSync);
                    ODomain salesItemFilter = new ODomain();
                    salesItemFilter.add("order_id", "in", synced_ids);
                    OEHelper se = new OrderItemDB(context).getOEInstance();
                    se.PullFromServer(salesItemFilter);
                    // Here payments are pulled without the module_payments check used in
                    // DownloadDependants and performTrackActivitySync.
                    se = new SaleOrderPaymentDB(context).getOEInstance();
                    se.PullFromServer(salesItemFilter);
                    if (ModulesConfig.IsInstalled("feature_add_serial_number", context)
                            || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)) {
                        se = new SaleItemsSerialDB(context).getOEInstance();
                        se.PullFromServer(salesItemFilter);
                    }
                    if (ModulesConfig.IsInstalled("feature_purchase_order", context))
                        ProductionOrdersDB.performSyncData(context, synced_ids);
                }

                status = "Schedule Activity Download Complete";
            }
        } catch (LogHandledExecption e) {
            status = TAG + " : Error Syncing!!";
        } catch (Exception e) {
            e.printStackTrace();
            status = "Error Occured Syncing Beat Order!!";
        }
        // setPackage keeps the broadcast inside this app's own package.
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status);
        //send broadcast
        context.sendBroadcast(intent);
    }

    /**
     * Works like performTrackActivitySync's schedule counterpart but is keyed by track_id: it
     * pulls the track's activities and sale orders with their child rows, then broadcasts a
     * status. There is no schedule refresh, and every exception is caught. An id below 1 returns
     * with no broadcast.
     */
    public static void performTrackActivitySync(final Context context, int track_id) {
        if (aLog.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");

        if (track_id < 1)
            return;

        String status = "";
        try {
            final BeatOrdersDB database = new BeatOrdersDB(context);
            OEHelper db = database.getOEInstance();
            if (db != null) {
                ODomain domain = new ODomain();
                domain.add("track_id", "=", track_id);
                db.PullFromServer(domain, false);

                ODomain orderFilter = new ODomain();
                orderFilter.add("track_id", "=", track_id);
                orderFilter.add("type", "=", "S");
                final OrdersDB orderDb = new OrdersDB(context);
                orderDb.getOEInstance().PullFromServer(orderFilter);
                List<OEDataRow> recordsToSync = orderDb.selectRaw("track_id=" + track_id);
                if (recordsToSync.size() > 0) {
                    List<Object> synced_ids = OEDatabase.getSyncedIds(recordsToSync);
                    ODomain salesItemFilter = new ODomain();
                    salesItemFilter.add("order_id", "in", synced_ids);
                    OEHelper se = new OrderItemDB(context).getOEInstance();
                    se.PullFromServer(salesItemFilter);
                    if (ModulesConfig.IsInstalled("module_payments", context)) {
                        se = new SaleOrderPaymentDB(context).getOEInstance();
                        se.PullFromServer(salesItemFilter);
                    }
                    if (ModulesConfig.IsInstalled("feature_add_serial_number", context)
                            || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)) {
                        se = new SaleItemsSerialDB(context).getOEInstance();
                        se.PullFromServer(salesItemFilter);
                    }
                    if (ModulesConfig.IsInstalled("feature_purchase_order", context)) {
                        ProductionOrdersDB.performSyncData(context, synced_ids);
                    }
                }
                // The success text matches the schedule download, so a listener cannot tell the
                // two apart by status.
                status = "Schedule Activity Download Complete";
            }
        } catch (LogHandledExecption e) {
            status = TAG + " : Error Syncing!!";
        } catch (Exception e) {
            e.printStackTrace();
            status = "Error Occured Syncing Beat Order!!";
        }
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status);
        //send broadcast
        context.sendBroadcast(intent);
    }

    /**
     * Uploads the single activity whose local id is in the given row, after trying to resolve
     * pending locations. If its location_name is still the placeholder, the filter leaves it out.
     * Exceptions inside are printed and not rethrown.
     */
    public static void SyncIndividualOrder(Context context, OEDataRow order) throws Exception {
        final BeatOrdersDB database = new BeatOrdersDB(context);
        try {


            UpdateLocation(context);

            JSONObject upload_records = database.SelectForUpload("location_name !='Location Unavailable.' and id=?",
                    new String[]{order.getString("id")}, false, false, true);

            OEHelper db = database.getOEInstance();
            // For each returned record that succeeded and had a negative old_id, the children are
            // remapped. For example, old_id -5 with new_id 1203 moves rows with activity_id -5 to
            // 1203.
            db.PushToServer(upload_records, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONObject mObj;
                    JSONArray mArray = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < mArray.length(); i++) {
                        mObj = mArray.getJSONObject(i);
                        // Move dependants of newly created local records to their server id
                        if (!mObj.getString("new_id").contains("error") && (mObj.getInt("old_id") < 0))
                            UpdateBeatOrderDependencies(context, mObj.getInt("old_id"), mObj.getInt("new_id"));
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the located activities of the given retailers; the id list becomes the IN clause by
     * stripping List.toString brackets. Exceptions inside are printed and not rethrown.
     */
    public static void SyncForRetailers(Context context, List<Object> ids) throws Exception {
        final BeatOrdersDB database = new BeatOrdersDB(context);
        try {


            UpdateLocation(context);

            JSONObject upload_records = database.SelectForUpload(" location_name !='Location Unavailable.' and retailer_id in ( " +
                    ids.toString().replace("[", "").replace("]", "") + ")", null, false, false, false);
            OEHelper db = database.getOEInstance();
            db.PushToServer(upload_records, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONObject mObj;
                    JSONArray mArray = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < mArray.length(); i++) {
                        mObj = mArray.getJSONObject(i);
                        // Move dependants of newly created local records to their server id
                        if (!mObj.getString("new_id").contains("error") && (mObj.getInt("old_id") < 0))
                            UpdateBeatOrderDependencies(context, mObj.getInt("old_id"), mObj.getInt("new_id"));
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites activity_id from the local id to the server id across every child table listed
     * here, and overwrite_activity_id in attendance. Most tables are marked UN_SYNCED, so the
     * changed rows are picked up by their own uploads. The order, tertiary, primary, production
     * and quotation tables are passed null instead of a status. A failure on one table skips all
     * the tables after it.
     */
    private static void UpdateBeatOrderDependencies(Context context, int old_id, Integer new_id) {
        try {
            // old_id is compared with the unboxed new_id; when the server kept the same id there
            // is nothing to move.
            if (old_id == new_id)
                return;

            OEValues values = new OEValues();
            values.put("activity_id", new_id);
            OEValues values_activity = new OEValues();
            // This second value set is used only for attendance rows that reference the activity
            // through overwrite_activity_id.
            values_activity.put("overwrite_activity_id", new_id);
            ManagerActivityDB manageractivitydb = new ManagerActivityDB(context);
            manageractivitydb.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            OrdersDB orders = new OrdersDB(context);
            orders.update(values, "activity_id = ?", new String[]{old_id + ""}, null);

            TertiaryOrdersDB tertiaryOrdersDB = new TertiaryOrdersDB(context);
            tertiaryOrdersDB.update(values, "activity_id = ?", new String[]{old_id + ""}, null);
            ShelfAnalysisDB shelfdb = new ShelfAnalysisDB(context);
            shelfdb.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            ResultDB resultDB = new ResultDB(context);
            resultDB.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            PartnerInspectionDB partnerInspectionDB = new PartnerInspectionDB(context);
            partnerInspectionDB.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            HrAttendanceDB hrAttendanceDB = new HrAttendanceDB(context);
            hrAttendanceDB.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            // Attendance rows can point at the activity through two columns, so both are remapped.
            hrAttendanceDB.update(values_activity, "overwrite_activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(context);
            primaryOrdersDB.update(values, "activity_id = ?", new String[]{old_id + ""}, null);

            AssetActivityDB assetActivityDB = new AssetActivityDB(context);
            assetActivityDB.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            MerchandiseDB merchandiseDB = new MerchandiseDB(context);
            merchandiseDB.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            RetailerProductStockDB retailerProductStockDB = new RetailerProductStockDB(context);
            retailerProductStockDB.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            AuditDB auditDB = new AuditDB(context);
            auditDB.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            RetailAuditSessionDB retailAuditSessionDB = new RetailAuditSessionDB(context);
            retailAuditSessionDB.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            SalesmanAssetActivityDB salesmanAssetActivityDB = new SalesmanAssetActivityDB(context);
            salesmanAssetActivityDB.update(values, "activity_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            ProductionOrdersDB productionOrdersDB = new ProductionOrdersDB(context);
            productionOrdersDB.update(values, "activity_id = ?", new String[]{old_id + ""}, null);

            QuotationDB quotationDB = new QuotationDB(context);
            quotationDB.update(values, "activity_id = ?", new String[]{old_id + ""}, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uploads activities, re-pushes rows that came back with errors, syncs orders, then prunes old
     * activities. The status starts as PerformUpload's result and becomes "Beat Orders Sync
     * Complete" only when the order sync reports "Orders Sync Complete"; any exception after the
     * upload replaces it with an error text.
     */
    public static String performSyncData(final Context context) {
        if (aLog.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");
        // Runs before the try; PerformUpload catches its own exceptions and reports them only
        // through its return value.
        String status = PerformUpload(context);
        try {
            SyncErrorBeatOrders(context);
            String orderStatus = OrdersService.performSyncData(context, true);
            BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
            // Pruning by device_time with an age argument of 30 happens after every upload step in
            // this method.
            beatOrdersDB.RemoveOldData(30, "device_time");
            if (orderStatus.equalsIgnoreCase("Orders Sync Complete"))
                status = "Beat Orders Sync Complete";
        } catch (LogHandledExecption e) {
            status = TAG + " : Error Syncing!!";
        } catch (Exception e) {
            e.printStackTrace();
            status = "Error Occured Syncing Beat Order!!";
        }
        return status;
    }

    /**
     * Covers only local rows (negative id) still holding the placeholder name and having latitude
     * and longitude fields. The looked-up address replaces the placeholder: the short address,
     * else the display address, else "Not Available". A "location_internet_failed" error stores
     * "Location Error". Any other error leaves the row unchanged, so it stays excluded from every
     * upload filter in this class.
     */
    public static void UpdateLocation(Context context) throws Exception {
        // Resolve addresses for local activities saved without a location name
        List<OEDataRow> ordersList = new BeatOrdersDB(context).selectRaw("id < 0 and location_name = 'Location Unavailable.'");
        boolean canUpdate;
        for (OEDataRow order : ordersList) {
            OEValues values = new OEValues();
            String address = "";
            canUpdate = true;
            // hasField checks that the columns are present, not that they hold a usable value;
            // rows without them keep the placeholder.
            if (order.hasField("latitude") && order.hasField("longitude")) {
                try {
                    AddressSD add = LocationTracker.fetchAddressUsingGoogleMap(order.getDouble("latitude"), order.getDouble("longitude"));

                    if (add.hasAddress)
                        address = add.getShortAddress();
                    else {
                        if (add.getDisplayAddress().equalsIgnoreCase(""))
                            address = "Not Available";
                        else
                            address = add.getDisplayAddress();
                    }
                } catch (Exception e) {
                    // Calling equalsIgnoreCase on the literal avoids a null pointer exception when
                    // the exception has no message.
                    if ("location_internet_failed".equalsIgnoreCase(e.getMessage())) {
                        address = "Location Error";
                    } else
                        canUpdate = false;
                    e.printStackTrace();
                }

                // Any stored text, "Location Error" and "Not Available" included, replaces the
                // placeholder, so the row passes the upload filter next time.
                if (canUpdate) {
                    values.put("location_name", address);
                    new BeatOrdersDB(context).update(values, order.getInt("id"));
                }
            }

        }
    }

    /**
     * Pushes local activities that have a resolved location, a track_id above 0 and a retailer_id
     * that is positive or null. It returns "SyncComplete" or an error text. This rule excludes
     * rows with a zero or negative retailer_id, such as one still pointing at a local retailer.
     */
    public static String PerformUpload(final Context context) {
        String status;
        try {

            final BeatOrdersDB database = new BeatOrdersDB(context);

            UpdateLocation(context);

            JSONObject upload_records = database.SelectForUpload("location_name !='Location Unavailable.' and track_id > ? and (retailer_id>0 or retailer_id is null)", new String[]{"0"});
            OEHelper db = database.getOEInstance();
            db.PushToServer(upload_records, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONObject mObj;
                    JSONArray mArray = result.getSyncRecordsJSONArray();

                    // Flag that the schedule needs to be refreshed.
                    if (mArray.length() > 0) {
                        // Set when the server returns any sync record, failed ones included; the
                        // flag lives in the static MainActivity.pref.
                        SharedPreferences.Editor editor = MainActivity.pref.edit();
                        editor.putBoolean("SheduleUpdateRequired", true);
                        editor.apply();
                    }

                    for (int i = 0; i < mArray.length(); i++) {
                        mObj = mArray.getJSONObject(i);
                        // Move dependants of newly created local records to their server id
                        if (!mObj.getString("new_id").contains("error") && (mObj.getInt("old_id") < 0))
                            UpdateBeatOrderDependencies(context, mObj.getInt("old_id"), mObj.getInt("new_id"));
                    }
                    return true;
                }
            });

            status = "SyncComplete";

        } catch (LogHandledExecption e) {
            status = TAG + " : Error Syncing!!";
        } catch (Exception e) {
            e.printStackTrace();
            status = "Error Occured Syncing Beat Order!!";
        }

        return status;
    }

    /**
     * Re-pushes activities that are marked synced but still carry a non-empty error_status, then
     * remaps the children of any record that gets a new server id. Exceptions inside are printed
     * and not rethrown.
     */
    private static void SyncErrorBeatOrders(Context context) throws Exception {
        final BeatOrdersDB database = new BeatOrdersDB(context);
        try {

            UpdateLocation(context);

            // The status is stored as the enum ordinal, so it is bound as that number in string
            // form.
            JSONObject upload_records = database.SelectErrorUpload(true, false, true, "location_name !='Location Unavailable.' and sync_status=? and error_status!=''", new String[]{OEDatabase.SYNC_STATUS.SYNCED.ordinal() + ""});
            OEHelper db = database.getOEInstance();
            db.PushToServer(upload_records, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONObject mObj;
                    JSONArray mArray = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < mArray.length(); i++) {
                        mObj = mArray.getJSONObject(i);
                        // Move dependants of local records to their server id
                        if (!mObj.getString("new_id").contains("error") && (mObj.getInt("old_id") < 0))
                            UpdateBeatOrderDependencies(context, mObj.getInt("old_id"), mObj.getInt("new_id"));
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sync entry point called with the sync-adapter arguments, which go unused. It runs
     * performSyncData and broadcasts its status through this service, limited to the app's
     * package.
     */
    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        String status = performSyncData(context);
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status);
        //send broadcast
        sendBroadcast(intent);

    }

    /**
     * Gives the base class this running instance.
     */
    @Override
    public Service getService() {
        return this;
    }
}
