/*
 * Keeps the local van sale table in step with the server's van sale model and runs the online
 * steps that start and complete a van sale. Uploads always come first. performUpload pushes
 * unsynced van sales. For each row that had a negative local id, it rewrites vansale_id in
 * dependent tables to the server id, then uploads van stock. performDownload pulls van sales,
 * either by id or by a recent-or-unsettled domain, and then SyncVansaleDependents pulls their
 * stock, schedules, orders, items and payments. The two online flows upload, check unsynceddata,
 * call a server method and download on success. They report through the static error string, which
 * their post-task reads to show a retry dialog. vanAssetPopup collects van asset counts into
 * config_json before a start.
 */
package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.orders.SaleItemsSerialDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OEDatabase table definition whose static helpers also coordinate uploads and downloads for
 * several other tables that refer to a van sale through vansale_id.
 */
public class VanSaleDB extends OEDatabase {
    /**
     * Shared by the background and post steps of both online flows. Each flow resets it to a
     * connectivity message when it begins, and only a server "success" clears it to "". Any
     * non-empty value makes the post step show the failure dialog. Because it is static, a start
     * and a complete running at the same time would overwrite each other's value.
     */
    static String error = "";

    public VanSaleDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Uploads before downloading, so locally created van sales and the vansale_id references to
     * them already carry server ids when the pulled rows arrive. Any exception from either step is
     * swallowed and turned into false, and a failed upload means the download never runs.
     */
    public static boolean performVansalesSync(Context context, List<Object> van_ids) {
        try {
            performUpload(context);
            performDownload(context, van_ids);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when any tracked table still holds a row with a negative id or a non-empty
     * error_status. performUpload treats negative ids as local rows not yet given a server id.
     * Every query runs before the combined check, so all tables are read even when the first one
     * already has rows. Both online flows call the server only when this returns false.
     */
    public static boolean unsynceddata(Context context) throws Exception {
        List<OEDataRow> unSyncedOrders = new OrdersDB(context).selectRaw("id < 0 ");
        List<OEDataRow> unSyncedBeatOrders = new BeatOrdersDB(context).selectRaw("id < 0 ");
        List<OEDataRow> unSyncedExpenses = new SaleExpenseDB(context).selectRaw("id < 0");
        List<OEDataRow> unSyncedPayments = new SaleOrderPaymentDB(context).selectRaw("id < 0");
        List<OEDataRow> unSyncedStockRequest = new OrderItemDB(context).selectRaw("id < 0");
        // Starts empty so that, with feature_live_stock not installed, the live stock check
        // contributes size 0 to the final test.
        List<OEDataRow> StockUpdates = new ArrayList<>();

        if (ModulesConfig.IsInstalled("feature_live_stock", context)) {
            StockUpdates = new TerritoryProductStockDB(context).selectRaw("id < 0");
        }
        //Check For Error in Sync
        List<OEDataRow> errorOrders = new OrdersDB(context).selectRaw(" error_status!=''");
        List<OEDataRow> errorBeatOrders = new BeatOrdersDB(context).selectRaw(" error_status!='' ");

        List<OEDataRow> errorExpenses = new SaleExpenseDB(context).selectRaw(" error_status!='' ");

        List<OEDataRow> errorPayments = new SaleOrderPaymentDB(context).selectRaw(" error_status!='' ");

        List<OEDataRow> errorStockRequest = new OrderItemDB(context).selectRaw(" error_status!='' ");

        List<OEDataRow> errorStockdata = new ArrayList<>();
        if (ModulesConfig.IsInstalled("feature_live_stock", context)) {
            // Unlike the other tables, live stock errors count only for rows whose sync_status
            // equals the SYNCED ordinal.
            errorStockdata = new TerritoryProductStockDB(context).selectRaw("sync_status= " + OEDatabase.SYNC_STATUS.SYNCED.ordinal() + " and error_status!='' ");
        }

        return unSyncedBeatOrders.size() > 0 || unSyncedOrders.size() > 0 || unSyncedExpenses.size() > 0 || unSyncedPayments.size() > 0 || unSyncedStockRequest.size() > 0 || StockUpdates.size() > 0 || errorBeatOrders.size() > 0 || errorOrders.size() > 0
                || errorExpenses.size() > 0 || errorPayments.size() > 0 || errorStockRequest.size() > 0 || errorStockdata.size() > 0;
    }

    /**
     * The background callable uploads beat orders and van sales and, with feature_eod_return,
     * primary orders. When nothing is left unsynced it sends complete_vansale_v2 and, on success,
     * downloads this van sale. The post callable does not look at the background return value; it
     * decides only from the static error. Failure shows a dialog whose Resync re-enters this
     * method with the same arguments; success runs completeCallback and broadcasts SYNC_FINISH.
     */
    public static void completeVansaleOnline(final Context mcontext, final String territory_id, final int vansale_id, final String amt_payable, final String amt_direct, final String credit, final String cash, final String comments, final JSONObject config_json, final Callable completeCallback)
            throws Exception {
        // Preset so that a reply carrying neither a "success" result nor an "error" key still
        // reports failure. For example, a result of {"results":"failed"} leaves this message in
        // place.
        error = "Check Your Internet Connectivity";

        BaseFragment.PerformAsyncTask(mcontext, "Completing Vansale",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // performUpload also uploads van stock, so both beat orders and van stock
                        // are sent before the unsynced check further down.
                        BeatOrdersService.PerformUpload(mcontext);
                        VanSaleDB vansalesDB = new VanSaleDB(mcontext);
                        VanSaleDB.performUpload(mcontext);
                        // Primary orders with negative ids get a single upload attempt. If any
                        // remain, the flow stops here with the upload failure message and never
                        // calls the server.
                        if (ModulesConfig.IsInstalled("feature_eod_return", mcontext)) {
                            List<OEDataRow> unSyncedRecord = new PrimaryOrdersDB(mcontext).selectRaw("id < 0 ");
                            if (unSyncedRecord.size() > 0) {
                                PrimaryOrdersService.UploadOrders(mcontext);
                                unSyncedRecord = new PrimaryOrdersDB(mcontext).selectRaw("id < 0 ");
                                if (unSyncedRecord.size() > 0) {
                                    error = "Upload to Server Failed, Check Your Connectivity";
                                    return error;
                                }
                            }
                            try {
                                // Unsynced live stock rows cause territory products to be
                                // downloaded for the user's territories. This happens only for
                                // users who are not team leads and only when
                                // feature_too_many_products is off. Any exception in this block
                                // ends the flow with the upload failure message.
                                List<OEDataRow> unSyncedStockRecord = new TerritoryProductStockDB(mcontext).selectRaw("id < 0 ");
                                if (unSyncedStockRecord.size() > 0 && !new SalesTeamDB(mcontext).CheckisTeamLead(OEUser.current(mcontext).getUserId()) && !ModulesConfig.IsInstalled("feature_too_many_products", mcontext)) {
                                    List<Object> myterritory = new ResTerritoryDB(mcontext).getMyTerritoryIDs();
                                    TerritoryProductDB.DownloadTerritoryProducts(mcontext, myterritory);

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                error = "Upload to Server Failed, Check Your Connectivity";
                                return error;
                            }


                        }
                        // The server method is called only when unsynceddata finds nothing
                        // pending. Otherwise error becomes the upload failure message and no
                        // request is sent.
                        if (!unsynceddata(mcontext)) {
                            // Amounts go to the server as the strings the caller passed.
                            // distributor_id is the current user's partner id, and config_json is
                            // sent as a serialized string rather than a nested object.
                            JSONObject json = new JSONObject();
                            json.put("vansale_id", vansale_id);
                            json.put("distributor_id", OEUser.current(mcontext).getPartnerId());
                            json.put("territory_id", territory_id);
                            json.put("amt_payable", amt_payable);
                            json.put("amt_direct", amt_direct);
                            json.put("credit", credit);
                            json.put("cash", cash);
                            json.put("comments", comments);
                            json.put("config_json", config_json.toString());
                            OdooSyncResponse response = vansalesDB.callMethod("complete_vansale_v2", json, new OdooSyncResponse());

                            // A null response, null payload or null result all become "No Response
                            // from server". The next line derives the result with the same null
                            // guards so the checks after it cannot dereference null.
                            if (response == null || response.get() == null || response.get().result == null) {
                                error = "No Response from server";
                            }
                            OdooResult result = (response == null || response.get() == null) ? null : response.get().result;
                            // Only the exact string "success" under "results" counts. In that case
                            // the van sale and its dependents are downloaded through
                            // performDownload and error is cleared. An "error" key gives the
                            // completion-specific message, and anything else keeps the earlier
                            // message.
                            if (result != null && result.has("results") && result.get("results").equals("success")) {
                                List<Object> vanIds = new ArrayList<>();
                                vanIds.add(vansale_id);
                                performDownload(mcontext, vanIds);
                                error = "";
                            } else if (result != null && result.has("error")) {
                                error = "Error while Completing van sale Online";
                            }

                        } else {
                            error = "Upload to Server Failed, Check Your Connectivity";
                        }
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Resync starts a new async run, which resets error first; Close only
                        // dismisses the dialog. completeCallback is never called on this path.
                        if (!error.equalsIgnoreCase("")) {

                            BaseFragment.ShowCustomAlertDialog(mcontext, "Complete Van sale Failed", error,
                                    "Resync",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                completeVansaleOnline(mcontext, territory_id, vansale_id, amt_payable,
                                                        amt_direct, credit, cash, comments, config_json, completeCallback);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    "Close",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }
                            );

                        } else {
                            // The callback runs before the broadcast. setPackage limits the
                            // SYNC_FINISH intent to this app, and it carries the status extra
                            // "Attendance Marked".
                            completeCallback.call();
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.setPackage(mcontext.getPackageName());
                            intent.putExtra("status", "Attendance Marked");
                            mcontext.sendBroadcast(intent);
                        }
                        return null;
                    }
                }
        );

    }

    /**
     * Schedules the work and returns true at once, so the return value says nothing about the
     * outcome. After the start request, the background task uploads tracks, records attendance,
     * and syncs beat schedules, audits and indicators whether or not the start succeeded. The post
     * step broadcasts SYNC_FINISH in every case, unlike completeVansaleOnline, which broadcasts
     * only on success.
     */
    public static boolean startVansaleOnline(final Context mcontext, final OEValues attendancevals, final JSONObject config_json) {
        Log.d("VansaleOnlineSync", "Vansale Online Triggered : " + OEDate.getLocalDateTime());
        error = "Check Your Internet Connectivity";
        Callable<String> task = new Callable<String>() {
            @Override
            public String call() throws Exception {
                Log.d("VansaleOnlineSync", "Vansale Online Started : " + OEDate.getLocalDateTime());
                // A Firebase Performance trace tagged with the company key. "success" begins as
                // "false" and flips to "true" only after a successful server start. The trace is
                // stopped at the end of the background task.
                Trace myTrace = FirebasePerformance.getInstance().newTrace("StartVansaleOnline");
                myTrace.putAttribute("ckey", OEUser.current(mcontext).getCompanyKey());
                myTrace.putAttribute("success", "false");
                myTrace.start();
                BeatOrdersService.PerformUpload(mcontext);
                VanSaleDB vansalesDB = new VanSaleDB(mcontext);
                VanSaleDB.performUpload(mcontext);

                Log.d("VansaleOnlineSync", "Data Uploaded : " + OEDate.getLocalDateTime());
                if (!unsynceddata(mcontext)) {
                    // Picks the current user's active van sale whose schedule_date falls on
                    // today's local day, comparing the date part through SQLite strftime. Only the
                    // first match is sent. If nothing matches, no request is made and error keeps
                    // the preset connectivity message, so the failure dialog still appears.
                    List<OEDataRow> vanSales = vansalesDB.selectRaw("user_id =" + OEUser.current(mcontext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                    JSONObject json = new JSONObject();
                    if (vanSales.size() > 0) {
                        json.put("vansale_id", vanSales.get(0).getInt("id"));
                        json.put("distributor_id", OEUser.current(mcontext).getPartnerId());
                        json.put("config_json", config_json.toString());
                        OdooSyncResponse response = vansalesDB.callMethod("start_vansale_v2", json, new OdooSyncResponse());
                        if (response == null || response.get() == null || response.get().result == null) {
                            error = "No Response from server";
                        }
                        // Same null-safe derivation as the completion flow, so a missing response
                        // reaches neither branch below.
                        OdooResult result = (response == null || response.get() == null) ? null : response.get().result;
                        if (result != null && result.has("results") && result.get("results").equals("success")) {
                            List<Object> vanIds = new ArrayList<>();
                            vanIds.add(vanSales.get(0).getInt("id"));
                            performDownload(mcontext, vanIds);
                            error = "";
                            myTrace.putAttribute("success", "true");
                        } else if (result != null && result.has("error")) {
                            error = "Error while starting van sale Online";
                        }
                    }
                    Log.d("VansaleOnlineSync", "Online API Done : " + OEDate.getLocalDateTime());
                } else {
                    error = "Upload to Server Failed, Check Your Connectivity";
                }
                // Runs after the start request regardless of its result, as does everything below
                // up to the trace stop.
                SalesOfficerTrackDB salesOfficerTrackDB = new SalesOfficerTrackDB(mcontext);
                SalesOfficerTrackService.uploadTracks(salesOfficerTrackDB, mcontext);
                Log.d("VansaleOnlineSync", "Track Upload Done : " + OEDate.getLocalDateTime());
                // Attendance is recorded only when the caller supplied values containing
                // action_id. A manager beat activity is created from that action, and its id is
                // written into attendancevals as activity_id. The attendance row is then created
                // locally and uploaded, so the caller's OEValues object is modified.
                if (attendancevals != null && attendancevals.contains("action_id")) {
                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mcontext);
                    int activity_id = beatOrdersDB.CreateManagerBeatActivity("", 0, 0, 0, attendancevals.getInt("action_id"), false, 0);
                    attendancevals.put("activity_id", activity_id);
                    HrAttendanceDB hrAttendanceDB = new HrAttendanceDB(mcontext);
                    hrAttendanceDB.create(attendancevals);
                    HrAttendanceService.UploadAttendance(mcontext);
                }
                // Today's beat schedule is synced. Retailer audits are synced with both numeric
                // arguments set to 0 when feature_retail_audit is installed.
                BeatScheduleService.performSync(mcontext, OEDate.getLocalDay());
                if (ModulesConfig.IsInstalled("feature_retail_audit", mcontext)) {
                    RetailerAuditService.SyncAudits(mcontext, 0, 0);
                }
                if (ModulesConfig.IsInstalled("feature_weekly_order_indicator", mcontext) ||
                        ModulesConfig.IsInstalled("feature_daily_indicator", mcontext) ||
                        ModulesConfig.IsInstalled("feature_visit_indicator", mcontext) ||
                        ModulesConfig.IsInstalled("feature_visit_indicator_v2", mcontext)) {
                    // Any one of the four indicator features triggers this. Today's schedules are
                    // matched by direct string equality on schedule_date rather than strftime, and
                    // rows without beat_plan_id are skipped when gathering the ids for
                    // SyncWeeklyIndicator.
                    List<OEDataRow> records = new BeatScheduleDB(mcontext).selectRaw("schedule_date = '" + OEDate.getLocalDay() + "'");
                    List<Object> beat_plan_ids = new ArrayList<>();
                    for (OEDataRow row : records) {
                        if (row.hasField("beat_plan_id"))
                            beat_plan_ids.add(row.getM2ORecord("beat_plan_id").getID());
                    }
                    BeatScheduleDB.SyncWeeklyIndicator(mcontext, beat_plan_ids);
                }

                myTrace.stop();

                Log.d("VansaleOnlineSync", "BG Complete : " + OEDate.getLocalDateTime());
                return null;
            }
        };
        Callable<String> post_task = new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Resync calls startVansaleOnline again with the same attendancevals object, which
                // by then may already hold activity_id from the previous run.
                if (!error.equalsIgnoreCase("")) {

                    BaseFragment.ShowCustomAlertDialog(mcontext, "Start Van sale Failed", error,
                            "Resync",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        startVansaleOnline(mcontext, attendancevals, config_json);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            "Close",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    );

                }

                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.setPackage(mcontext.getPackageName());
                intent.putExtra("status", "Attendance Marked");
                mcontext.sendBroadcast(intent);
                Log.d("VansaleOnlineSync", "Ended : " + OEDate.getLocalDateTime());
                return null;
            }
        };
        BaseFragment.PerformAsyncTask(mcontext, "Starting Vansale . . .", task, post_task);
        return true;
    }


    /**
     * The local table is named "vansale" while the server model is "vansales"; schedule_date is
     * the default grouping key.
     */
    @Override
    public String getTableName() {
        return "vansale";
    }

    @Override
    public String getModelName() {
        return "vansales";
    }

    @Override
    public String DefaultGroupKey() {
        return "schedule_date";
    }

    /**
     * Rebuilds mColumns on each call. user_id and approver_id are many-to-one links to users, with
     * the integers 8 and 1 << 10 (1024) passed through to OEColumn as given. config_json holds,
     * among other things, the "assets" array that vanAssetPopup writes and later reads back.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList();
        mColumns.add(new OEColumn("user_id", "Name", BaseFields.manyToOne(new ResUsersDB(mContext)), 8));
        mColumns.add(new OEColumn("schedule_date", "Active", BaseFields.date()));
        mColumns.add(new OEColumn("expense", "Active", BaseFields.numeric()));
        mColumns.add(new OEColumn("cash", "Active", BaseFields.numeric()));
        mColumns.add(new OEColumn("credit", "Active", BaseFields.numeric()));
        mColumns.add(new OEColumn("amt_direct", "Active", BaseFields.numeric()));
        mColumns.add(new OEColumn("amt_payable", "Active", BaseFields.numeric()));
        mColumns.add(new OEColumn("amt_settled", "Active", BaseFields.numeric()));
        mColumns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        mColumns.add(new OEColumn("state", "Active", BaseFields.varchar(15)));
        mColumns.add(new OEColumn("approver_id", "Active", BaseFields.manyToOne(new ResUsersDB(mContext)), 1 << 10));
        mColumns.add(new OEColumn("approved_date", "Active", BaseFields.datetime()));
        mColumns.add(new OEColumn("comments", "Active", BaseFields.text()));
        mColumns.add(new OEColumn("apr_comments", "Active", BaseFields.text()));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("start_date", "Start Date", BaseFields.datetime()));
        return mColumns;
    }

    /**
     * Creates a local draft van sale for the current user, marked active, and returns the value
     * from create. Other queries read schedule_date through strftime('%Y-%m-%d'), so the date
     * string must be in a form SQLite can parse for those to match.
     */
    public long StartVansale(String date) throws Exception {
        OEValues values = new OEValues();
        values.put("user_id", OEUser.current(mContext).getUserId());
        values.put("schedule_date", date);
        values.put("active", true);
        values.put("state", "draft");

        return create(values);
    }

    public static void performDownload(Context context, final List<Object> van_ids) throws Exception {

        // Nothing happens unless module_vansales is installed.
        if (ModulesConfig.IsInstalled("module_vansales", context)) {
            boolean isSalesManager = new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId());
            ModulesConfig.IsInstalled("role_vansales", context);
            final VanSaleDB vandb = new VanSaleDB(context);
            ResUsersDB userDb = new ResUsersDB(context);

            List controlDomainList = new ArrayList<>();
            ODomain dataDomain = new ODomain();
            ODomain controlDomain = new ODomain();
            // With explicit ids, the domain is simply id in those ids. Otherwise it ORs ("mor")
            // two conditions over team members' van sales: scheduled after getDayBefore(2), or any
            // state other than settled.
            if (van_ids != null && van_ids.size() > 0) {
                dataDomain.add("id", "in", van_ids);
            } else {
                if (isSalesManager) {
                    controlDomain.add("schedule_date", ">", OEDate.getDayBefore(2));
                } else {
                    controlDomain.add("schedule_date", ">", OEDate.getDayBefore(2));
                }
                controlDomain.add("user_id", "in", userDb.getMembersList());

                ODomain approvelDomain = new ODomain();
                approvelDomain.add("state", "!=", "settled");
                approvelDomain.add("user_id", "in", userDb.getMembersList());

                controlDomainList.add(controlDomain);
                controlDomainList.add(approvelDomain);

                // recent van sales or any not yet settled
                dataDomain.add("", "mor", controlDomainList);
            }

            final List<Object> syncedvanids = new ArrayList<>();
            // The callback fills syncedvanids. With explicit ids, the requested ids are used as
            // they are, whatever came back. Otherwise it first removes local rows with sync_status
            // 0 and empty error_status, then collects the id of every returned record.
            vandb.getOEInstance().PullFromServer(dataDomain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    if (van_ids != null && van_ids.size() != 0) {
                        syncedvanids.addAll(van_ids);
                    } else {
                        vandb.RemoveDataRaw("sync_status =0 and error_status=''");
                        if (result.getSyncRecordsJSONArray().length() > 0) {
                            JSONArray response_records = result.getSyncRecordsJSONArray();
                            for (int i = 0; i < response_records.length(); i++) {
                                JSONObject jsonObject = (JSONObject) response_records.get(i);
                                syncedvanids.add(jsonObject.getInt("id"));
                            }
                        }
                    }
                    return true;
                }
            });

            // Housekeeping after the pull: settled van sales scheduled before getDayBefore(7) are
            // removed, with SYNCED status passed to RemoveOldData.
            vandb.RemoveOldData("state = ? and schedule_date < ?", new String[]{"settled", OEDate.getDayBefore(7)}, OEDatabase.SYNC_STATUS.SYNCED);
            // Dependents are pulled only when at least one van sale id was collected, so an empty
            // domain pull stops here.
            if (syncedvanids.size() > 0)
                SyncVansaleDependents(context, syncedvanids);
        }
    }

    /**
     * Pulls everything tied to the given van sale ids, in a fixed order: van stock, then beat
     * schedules, then type "P" primary orders, then type "S" sale orders. Each order type is
     * uploaded just before it is pulled, so local orders reach the server before their server
     * copies come down. Items and payments are requested only for order ids that the pull actually
     * returned.
     */
    public static void SyncVansaleDependents(Context context, final List<Object> van_ids) throws Exception {
        ODomain domain = new ODomain();
        domain.add("vansale_id", "in", van_ids);

        VanStockDB vanstockdb = new VanStockDB(context);
        vanstockdb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
        // Prunes synced van stock whose vansale_id is not in the local van sale table;
        // getVanSaleIDS supplies the comma-separated list inside the parentheses.
        vanstockdb.RemoveOldData("vansale_id not in (" + getVanSaleIDS(context) + ")", new String[]{}, OEDatabase.SYNC_STATUS.SYNCED);

        BeatScheduleDB scheduleDB = new BeatScheduleDB(context);
        scheduleDB.getOEInstance().PullFromServer(domain, false);

        PrimaryOrdersDB primaryorderdb = new PrimaryOrdersDB(context);
        ODomain primarydomain = new ODomain();
        primarydomain.add("vansale_id", "in", van_ids);
        primarydomain.add("type", "=", "P");
        PrimaryOrdersService.UploadOrders(context);
        primaryorderdb.getOEInstance().PullFromServer(primarydomain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        JSONArray records = result.getSyncRecordsJSONArray();
                        List<Object> ids = new ArrayList<>();
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject json = records.getJSONObject(i);
                            ids.add(json.getInt("id"));
                        }

                        // Payments are fetched with the same order_id domain as the primary order
                        // items, so payments linked to these primary orders are pulled here as
                        // well.
                        if (ids.size() > 0) {
                            ODomain itemsdomain = new ODomain();
                            itemsdomain.add("order_id", "in", ids);

                            PrimaryOrderItemsDB primaryitemsdb = new PrimaryOrderItemsDB(context);
                            primaryitemsdb.getOEInstance().PullFromServer(itemsdomain);
                            SaleOrderPaymentDB paymentdb = new SaleOrderPaymentDB(context);
                            paymentdb.getOEInstance().PullFromServer(itemsdomain);
                        }
                        return true;
                    }
                }
        );


        OrdersDB orderdb = new OrdersDB(context);
        ODomain ordersdomain = new ODomain();
        ordersdomain.add("vansale_id", "in", van_ids);
        ordersdomain.add("type", "=", "S");
        OrdersService.UploadOrders(context);
        orderdb.getOEInstance().PullFromServer(ordersdomain, false,
                new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        List<Object> ids = new ArrayList<>();
                        JSONArray records = result.getSyncRecordsJSONArray();
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject json = records.getJSONObject(i);
                            ids.add(json.getInt("id"));
                        }

                        if (ids.size() > 0) {

                            ODomain itemsdomain = new ODomain();
                            itemsdomain.add("order_id", "in", ids);

                            OrderItemDB itemsdb = new OrderItemDB(context);
                            itemsdb.getOEInstance().PullFromServer(itemsdomain);
                            SaleOrderPaymentDB paymentdb = new SaleOrderPaymentDB(context);
                            paymentdb.getOEInstance().PullFromServer(itemsdomain);
                            // Serial numbers are pulled when either the sale or the primary serial
                            // feature is installed. Production order data is synced from the same
                            // sale order ids when feature_purchase_order is installed.
                            if (ModulesConfig.IsInstalled("feature_add_serial_number", context)
                                    || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)) {
                                SaleItemsSerialDB salesitemserialdb = new SaleItemsSerialDB(context);
                                salesitemserialdb.getOEInstance().PullFromServer(itemsdomain);
                            }
                            if (ModulesConfig.IsInstalled("feature_purchase_order", context)) {
                                ProductionOrdersDB.performSyncData(context, ids);
                            }

                        }
                        return true;
                    }
                });
    }

    /**
     * Pushes only when SelectForUpload returns a non-empty object. Van stock is uploaded
     * afterwards whether or not anything was pushed, so any vansale_id rewrites done in the
     * callback are already on those rows when they go up.
     */
    public static void performUpload(final Context context) throws Exception {
        VanSaleDB vansalesDB = new VanSaleDB(context);
        JSONObject unsync_sales = vansalesDB.SelectForUpload();
        if (unsync_sales != null && unsync_sales.length() > 0)
            vansalesDB.getOEInstance().PushToServer(unsync_sales, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray response_records = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < response_records.length(); i++) {
                        JSONObject jsonObject = response_records.getJSONObject(i);
                        // A negative old_id marks a van sale created on the device. For example,
                        // old_id -3 and new_id 412 make every dependent row with vansale_id -3
                        // point to 412.
                        if (jsonObject.getInt("old_id") < 0) {
                            UpdateVansaleDependencies(context, jsonObject.getInt("old_id"), jsonObject.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });

        VanStockDB.performUpload(context);
    }

    /**
     * Rewrites vansale_id from old_id to new_id in sale orders, primary orders, van stock and beat
     * schedules, and marks the changed rows UN_SYNCED so they are uploaded again with the server
     * id. old_id is passed as a string bind argument.
     */
    private static void UpdateVansaleDependencies(Context context, int old_id, int new_id) throws Exception {
        OEValues values = new OEValues();
        values.put("vansale_id", new_id);
        new OrdersDB(context).update(values, "vansale_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        new PrimaryOrdersDB(context).update(values, "vansale_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        new VanStockDB(context).update(values, "vansale_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        new BeatScheduleDB(context).update(values, "vansale_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
    }

    /**
     * Builds the id list used in the van stock prune. A comma goes before each id and replaceFirst
     * then drops the leading one, so rows 5 and 9 give ",5,9" and then "5,9".
     */
    private static String getVanSaleIDS(Context context) throws Exception {
        List<OEDataRow> vansales = new VanSaleDB(context).select();
        StringBuilder vanids = new StringBuilder();
        for (OEDataRow row : vansales) {
            try {
                vanids.append(",");
                vanids.append(row.getInt("id"));
            } catch (Exception ex) {

            }
        }
        return vanids.toString().replaceFirst(",", "");
    }

    /**
     * Shows a centred popup that lists van-type salesman assets. When the user's latest earlier
     * van sale stored an "assets" array, that array replaces the master list. On confirm, the
     * counts are written into config_json under "assets", each under a key named by type. For
     * "opening", it then starts the van sale online, opens VansaleLoadIn, or marks attendance. The
     * main frame is dimmed while the popup is open.
     */
    public static void vanAssetPopup(Context context, OEValues attendancevals, String type, JSONObject config_json, OEDataRow vansale_data) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(R.layout.van_asset_opening, null);
        TextView confirmButton = inflatedView.findViewById(R.id.picklist_confirm_btn);
        RecyclerView confirmRecyclerview = inflatedView.findViewById(R.id.picklist_recyclerview);
        LinearLayout no_van_asset_lay = inflatedView.findViewById(R.id.no_van_asset);
        TextView closeButton = inflatedView.findViewById(R.id.cancelButton);
        final PopupWindow popupWindow = new PopupWindow(inflatedView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });

        List<OEDataRow> van_assets = new ArrayList<>();
        List<OEDataRow> vansale_or = new ArrayList<>();
        try {
            van_assets = new SalesmanAssetMasterDB(context).selectRaw("type = 'Van'");
            // Ordered by schedule_date descending, so the first row is the most recent van sale
            // dated before today.
            vansale_or = new VanSaleDB(context).selectRaw("user_id=" + OEUser.current(context).getUserId() + " and strftime('%Y-%m-%d',schedule_date) <'" + OEDate.getLocalDay() + "'", " Order by schedule_date desc");
            // With no van-type assets at all, the carry-over is skipped and the empty-state layout
            // is shown instead of the list.
            if (van_assets.size() > 0) {
                // carry over the closing asset counts of the latest earlier van sale
                if (vansale_or.size() > 0 && vansale_or.get(0).hasField("config_json") && vansale_or.get(0).getJSON("config_json").has("assets")) {
                    JSONArray assets_data = vansale_or.get(0).getJSON("config_json").getJSONArray("assets");
                    List<OEDataRow> carried_assets = new ArrayList<>();
                    try {
                        for (int i = 0; i < assets_data.length(); i++) {
                            OEDataRow vansale_asset = new OEDataRow();
                            // Each entry in the stored assets must carry id, name and closing; a
                            // missing key throws and the master asset list is kept instead.
                            vansale_asset.put("id", assets_data.getJSONObject(i).getInt("id"));
                            // The asset code is not stored in config_json, so it is read from the
                            // master record with the same id.
                            OEDataRow saleman_asset = new SalesmanAssetMasterDB(context).select(assets_data.getJSONObject(i).getInt("id"));
                            vansale_asset.put("name", assets_data.getJSONObject(i).getString("name"));
                            vansale_asset.put("code", saleman_asset.getString("code"));
                            // The earlier van sale's closing count becomes new_stock, which is the
                            // value the confirm handler sends onward.
                            vansale_asset.put("new_stock", assets_data.getJSONObject(i).getInt("closing"));
                            carried_assets.add(vansale_asset);
                        }
                        // The master list is replaced only after every entry has been built, so a
                        // failure partway through keeps the full master list instead of a partial
                        // one.
                        van_assets = carried_assets;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                VanAssetOpeiningListAdapter listAdapter = new VanAssetOpeiningListAdapter(context, van_assets);
                confirmRecyclerview.setAdapter(listAdapter);
                confirmRecyclerview.setNestedScrollingEnabled(false);
                listAdapter.notifyDataSetChanged();

                // The layout manager is attached after the adapter; rows are laid out in a
                // vertical list.
                confirmRecyclerview.setLayoutManager(new LinearLayoutManager(context));

                no_van_asset_lay.setVisibility(View.GONE);
            } else {
                no_van_asset_lay.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An effectively final copy for the listener. Confirm reads new_stock from the same row
        // objects that were handed to the adapter.
        List<OEDataRow> finalVan_assets = van_assets;
        confirmButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Dismissing first also runs the dismiss listener, which removes the dimming
                // before the next screen or task starts.
                popupWindow.dismiss();
                try {
                    JSONArray assets = new JSONArray();
                    for (OEDataRow assetdata : finalVan_assets) {
                        JSONObject assetjson = new JSONObject();
                        assetjson.put("id", assetdata.getInt("id"));
                        assetjson.put("name", assetdata.getString("name"));
                        // The count is stored under the key named by type. For example, type
                        // "opening" with new_stock 4 gives {"id":…, "name":…, "opening":4}.
                        assetjson.put(type, assetdata.getInt("new_stock"));
                        assets.put(assetjson);
                    }
                    // Replaces any earlier "assets" entry in the caller's config_json, which is
                    // the same object passed on to the start or attendance step below.
                    config_json.put("assets", assets);

                    // For any type other than "opening", the only effect is the updated
                    // config_json.
                    if (type.equalsIgnoreCase("opening")) {
                        // Without attendance values, the van sale is started online if
                        // feature_start_vansale_online is installed. Otherwise the load-in screen
                        // opens for vansale_data's mid. With attendance values, attendance marking
                        // receives config_json.
                        if (attendancevals == null) {
                            if (ModulesConfig.IsInstalled("feature_start_vansale_online", context)) {
                                startVansaleOnline(context, attendancevals, config_json);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("vansale_mid", vansale_data.getString("mid"));
                                new AppScope(context).main().startDetailFragment(new VansaleLoadIn(), bundle);
                            }
                        } else {
                            HrAttendanceDB.markAttendance(context, attendancevals, config_json);
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resets the foreground alpha to 0 when the popup closes by any route, clearing
                // the dim set before it was shown.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }

        });

        // A focusable PopupWindow receives key events, so the back key can dismiss it.
        popupWindow.setFocusable(true);
        // Dims the main frame by setting its foreground alpha to 220 of 255, then shows the popup
        // centred over the drawer layout.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER, 0, 0);

    }


}
