/*
 * Synchronises the current salesman's beat schedules between the local database and the server.
 * Pending schedule rows are uploaded first, and any server-assigned ids replace negative local ids
 * in orders that referred to them. Schedules are then pulled for one date or for a window that
 * starts in the current month. Data tied to the scheduled beat plans (retailers, pricelists,
 * partner sequences, recommendations, tasks, distributor links, route points) is pulled
 * afterwards. Outcomes come back as returned status strings and as SYNC_FINISH broadcasts, and the
 * static syncStatus flag carries results out of the pull callbacks.
 */
package com.renroza.salesdiary.beatschedule;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatplan.BeatRoutePointDB;
import com.renroza.salesdiary.daily_goal.DailyGoalService;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.retailer.PartnerSequenceDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisService;
import com.renroza.salesdiary.tasks.TasksDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeatScheduleService extends OEService {
    /**
     * Shared logger; dependency remapping and performSyncData report caught exceptions here
     * instead of rethrowing.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger("BeatScheduleService");

    /**
     * Static and shared by every call. downloadTodaysScheduleDependents resets it on entry and its
     * callbacks and branches set it, so it only reflects that method's last run.
     */
    static boolean syncStatus = false;

    /**
     * Asks the server to recompute achievements for the current user's active schedules dated
     * today. Matching row ids are sent as schedule_ids to updateScheduleAchievement. With no
     * matching rows nothing is sent and true is returned. Otherwise the result is true only if the
     * response has no error and its result holds a success key. Exceptions from the query or the
     * call propagate to the caller.
     */
    public  static boolean  UpdateScheduleAchievements(final Context context) throws Exception {
        // No active schedules today counts as success
        boolean success = true;
        BeatScheduleDB bsdb = new BeatScheduleDB(context);

        BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);

        // strftime reduces schedule_date to YYYY-MM-DD, so a stored time part does not stop the
        // match with the local day string.
        List<OEDataRow> schedules = beatScheduleDB.select(" salesman_id = ? and schedule_active = 'true'  and  strftime('%Y-%m-%d',schedule_date) = ? ", new String[]{OEUser.current(context).getUserId() + "", OEDate.getLocalDay()});
        List<Integer> ids = new ArrayList<>();
        if(schedules.size() > 0) {
            OdooSyncResponse resp = new OdooSyncResponse();
            JSONObject param = new JSONObject();
            for (OEDataRow dr : schedules) {
                ids.add(dr.getInt("id"));
            }
            param.put("schedule_ids", ids);
            OdooSyncResponse response = bsdb.callMethod("updateScheduleAchievement", param, resp);
            success = response.get().error == null && response.get().result.has("success");
        }

        return  success;
    }

    /**
     * Pulls beat-plan retailer rows for the given plans and collects their retailer ids. Those
     * retailers are then pulled, followed by pricelists, partner sequences, product
     * recommendations, optional task lines and distributor links, and finally retailers left
     * without a beat are deleted. An empty plan list, or no collected retailer ids, returns true.
     * Otherwise the result is whatever syncStatus holds afterwards: true only once the retailer
     * pull callback has run, and false if a later step throws.
     */
    public static boolean downloadTodaysScheduleDependents(final Context context, final List<Object> beat_plan_ids) throws Exception {
        // Reset so a result left over from an earlier call cannot be returned.
        syncStatus = false;

        if (beat_plan_ids.size() > 0) {
            final   BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
            final   List<Object> synced_retailer_ids = new ArrayList<>();
            String[] err_status = {""};
            OEHelper oe = bprdb.getOEInstance();
            ODomain domain = new ODomain();
            domain.add("beat_plan_id", "in", beat_plan_ids);
            oe.PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) {
                    // Before the records are read, local rows of these plans with sync_status 0
                    // and an empty error_status are removed; rows with any other status stay.
                    // Stripping the brackets turns a list printed as [12, 15] into 12, 15 for the
                    // SQL in clause.
                    bprdb.RemoveDataRaw("sync_status =0 and error_status='' and beat_plan_id in (" + beat_plan_ids.toString().replace("[", "").replace("]", "") + ")");
                    try {

                        JSONArray recs = result.getSyncRecordsJSONArray();
                        if (recs.length() > 0) {
                            for (int i = 0; i < recs.length(); i++) {
                                try {
                                    // retailer_id arrives as a string and is parsed. A record that
                                    // fails to parse is skipped and the loop carries on with the
                                    // rest.
                                    Integer retailer_id = Integer.parseInt((((JSONObject) result.getSyncRecordsJSONArray().get(i))).getString("retailer_id"));
                                    synced_retailer_ids.add(retailer_id);
                                } catch (Exception ex) {
                                    syncStatus=false;
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        syncStatus = false;
                        ex.printStackTrace();
                    }

                    return true;
                }
            });
                try {


                    // Dependents are fetched only for retailers that came back from the beat-plan
                    // pull.
                    if (synced_retailer_ids.size() > 0) {

                        ODomain rd = new ODomain();
                        rd.add("id", "in", synced_retailer_ids);
                        RetailerDB rdb = new RetailerDB(context);
                        oe = rdb.getOEInstance();
                        oe.PullFromServer(rd, true, new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                                // This callback is the only place that marks the retailer branch
                                // as successful.
                                syncStatus=true;
                                return true;
                            }
                        });

                        RetailerService.syncDirectDealers(context);
                        PricelistDB.DownloadAllPricelist(context, synced_retailer_ids);
                        PartnerSequenceDB.DownloadRetailerPartnerSequence(context, synced_retailer_ids);
                        RetailerProductRecommendationDB.DownloadRetailerProductRecommendation(context, synced_retailer_ids);
                        // Task lines are fetched only if one of the two task features is
                        // installed. A failure here returns false at once, so distributor links
                        // and the orphan deletion are not run.
                        if (ModulesConfig.IsInstalled("feature_retailer_tasks", context) || ModulesConfig.IsInstalled("feature_user_tasks", context)) {
                            try {
                                TasksDB.downloadTaskLines(context, synced_retailer_ids, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                        DistributorRetailerRelDB.PerformSync(context, synced_retailer_ids);
                        // Runs after all downloads, so retailers just linked to a plan are not
                        // deleted.
                        RetailerDB.DeleteRetailersWithoutBeat(context);
                    }
                    else
                    {
                        // No retailers to fetch counts as success.
                        syncStatus=true;
                    }

                }
                catch (Exception ex)
                {
                    syncStatus=false;
                    ex.printStackTrace();
                }
        }
        else
        {
            syncStatus = true;

        }
        return syncStatus;
    }

    /**
     * Uploads pending schedules, then pulls the user's schedules for exactly the given date. The
     * status is "Beat Synced For <date>" unless any step throws. It is both returned and broadcast
     * with completed=beat_sync_finished. The broadcast sits in finally, so listeners hear about
     * failures too.
     */
    public static String performSync(final Context context, String DateToDownload) {
        Log.d("BeatScheduleSync","Started : " + OEDate.getLocalDateTime());
        String error = "Beat Synced For " + DateToDownload;
        try {
            BeatScheduleDB bsdb = new BeatScheduleDB(context);
            OEHelper oe = bsdb.getOEInstance();

            // The daily goal data is synced before the schedule upload, and only when the daily
            // meeting module is installed.
            if (ModulesConfig.IsInstalled("module_daily_meeting", context)) {
                DailyGoalService.performSyncData(context);
                Log.d("BeatScheduleSync", "GateMeetingService.performSyncData : " + OEDate.getLocalDateTime());
            }

            JSONObject object = bsdb.SelectForUpload();
            if (object != null) {
                Log.d("UploadBeatSchedule", "Started : " +object.length() + " - " + OEDate.getLocalDateTime());
                // The callback maps server ids back onto dependent orders for each uploaded row.
                oe.PushToServer(object, false, null, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        JSONArray recs = result.getSyncRecordsJSONArray();
                        Log.d("UploadBeatSchedule", "Response Recieved:" +recs.length() + " - " + OEDate.getLocalDateTime());
                        for (int i = 0; i < recs.length(); i++) {
                            JSONObject autoids = recs.getJSONObject(i);
                            int odoo_id = autoids.getInt("old_id");
                            //Update old ids to new ids
                            if (odoo_id < 0) {
                                // For example, old_id -3 with new_id 120 re-points orders whose
                                // schedule_id is -3, and beat orders whose beat_schedule_id is -3,
                                // to 120.
                                UpdateScheduleDependencies(context, autoids.getInt("old_id"), autoids.getInt("new_id"));
                            }
                            Log.d("UploadBeatSchedule", "Response Processing: " + OEDate.getLocalDateTime());
                        }
                        return true;
                    }
                });
                Log.d("UploadBeatSchedule", "Ended : " + OEDate.getLocalDateTime());
            }
                Log.d("BeatScheduleSync", "BeatSchedule.Upload : " + OEDate.getLocalDateTime());
                int salesman_id = OEUser.current(context).getUserId();
                ODomain rd = new ODomain();

                // Exact date match, unlike the month-wide window used by performSyncData.
                rd.add("schedule_date", "=", DateToDownload);
                rd.add("salesman_id", "=", salesman_id);


                // The pulled records are published through the static
                // BeatScheduleList.UpdatedRecords.
                BeatScheduleList.UpdatedRecords = oe.PullFromServer(rd);
                Log.d("BeatScheduleSync", "BeatSchedule.Download : " + OEDate.getLocalDateTime());

        } catch (Exception ex) {
            error = "Error syncing beat Schedule data with server!";
        }
        finally
        {
            Intent syncFinish = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            syncFinish.putExtra("status", error);
            syncFinish.putExtra("completed", "beat_sync_finished");
            context.sendBroadcast(syncFinish);
        }
        return error;
    }

    /*Replace old Ids to the schedule columns in different orm(orders)*/
    public static void UpdateScheduleDependencies(final Context context, int old_id, Integer new_id) {
        try {

            OEValues value = new OEValues();
            value.put("beat_schedule_id", new_id);

            OEValues ovalue = new OEValues();
            ovalue.put("schedule_id", new_id);

            OrdersDB ordersDB = new OrdersDB(context);
            // Orders use schedule_id and beat orders use beat_schedule_id, so two value sets are
            // needed. Both updates flag the changed rows UN_SYNCED.
            ordersDB.update(ovalue, "schedule_id = ?", new String[] {old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

            BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
            beatOrdersDB.update(value, "beat_schedule_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        } catch (Exception ex) {
            // Errors are logged rather than thrown, so an upload callback keeps remapping the
            // remaining ids.
            aLog.error("ScheduleDependencyUpdate()-> " + ex.getMessage());
        }
    }

    /**
     * Uploads the single schedule with the given id, remaps negative ids in dependent orders, then
     * pulls that id from the server. Any exception inside the try turns into a false result;
     * otherwise it returns true.
     */
    public static boolean SyncIndividualSchedule(final Context context, final int scheduleId) throws Exception {
        BeatScheduleDB bsdb = new BeatScheduleDB(context);
        try {

            JSONObject object = bsdb.SelectForUpload("id=?", new String[]{scheduleId+""}, false, false, false);
            bsdb.getOEInstance().PushToServer(object,new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray recs = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < recs.length(); i++) {
                        JSONObject autoids = recs.getJSONObject(i);
                        int odoo_id = autoids.getInt("old_id");
                        //Update old ids to new ids
                        if (odoo_id < 0) {
                            UpdateScheduleDependencies(context, autoids.getInt("old_id"), autoids.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
            ODomain domain = new ODomain();
            domain.add("id","=",scheduleId);
            bsdb.getOEInstance().PullFromServer(domain);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sync-adapter entry point. Passing true skips the dependent downloads in performSyncData, and
     * its status string is then broadcast.
     */
    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        String StatusText = performSyncData(context, true);
        Intent syncFinish = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        syncFinish.putExtra("status", StatusText);
        sendBroadcast(syncFinish);
    }

    /**
     * Uploads schedules, then beat-plan retailer rows with retailer_id > 0, then syncs beat plans.
     * After that it pulls the user's schedules dated after a month-based cut-off. When BroadCast
     * is false it also pulls retailers and route points of the user's scheduled plans, deletes
     * retailers without a beat, and uploads shelf analysis. The first exception is logged and ends
     * the sequence with an error string; otherwise a completion string is returned.
     */
    public static String performSyncData(Context context, boolean BroadCast) {
        String error = "";
        try {
            new ArrayList<>();

            BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);

            BeatScheduleDB bsdb = new BeatScheduleDB(context);
            OEHelper oe = bsdb.getOEInstance();

            //Upload
            OEUser user = OEUser.current(context);
            JSONObject object = bsdb.SelectForUpload();
            bsdb.getOEInstance().PushToServer(object);

            object = bprdb.SelectForUpload(" retailer_id > ?", new String[]{"0"});
            bprdb.getOEInstance().PushToServer(object);

            BeatPlanService.performSyncData(context);

            int menthDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            ODomain rd = new ODomain();

            // The offset is the day of the month plus one, so on the 15th the value 16 is passed.
            // The filter keeps only schedule dates strictly after the returned date.
            rd.add("schedule_date", ">", OEDate.getDateBefore(menthDay+1));

            rd.add("salesman_id", "=", user.getUserId());


            BeatScheduleList.UpdatedRecords = oe.PullFromServer(rd, true);
            if(ModulesConfig.IsInstalled("module_manage_team", context)) {
                //If Current User is Team Leader
                SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                // A team lead also syncs team activity for each of their own active schedules
                // dated today.
                if(salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId())) {
                    List<OEDataRow> team_schedules = bsdb.selectRaw("salesman_id =" + OEUser.current(context).getUserId() + " and schedule_active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getDay() + "'");
                    if (team_schedules.size() > 0) {
                        for (OEDataRow schedule : team_schedules) {
                            BeatOrdersService.performSyncTeamActivity(context, schedule.getInt("id"));
                        }
                    }
                }
            }

            // Old local schedule data is pruned after the pull.
            bsdb.RemoveOldData(30);
            // Dependents are downloaded only when the caller passes false.
            if (!BroadCast) {
                //download beat schedule dependencies
                List<Object> beat_plan_ids = bsdb.getMyScheduledBeatPlanIds();
                // The guard keeps an empty id list from being sent.
                if (beat_plan_ids.size() > 0) {
                    BeatPlanService.downloadBeatRetailer(context, beat_plan_ids);
                }

                BeatRoutePointDB brpdb = new BeatRoutePointDB(context);
                if (beat_plan_ids.size() > 0) {
                    ODomain d = new ODomain();
                    d.add("beat_plan_id", "in", beat_plan_ids);
                    brpdb.getOEInstance().PullFromServer(d);
                }

                //Delete Retailers Without beat planned
                RetailerDB.DeleteRetailersWithoutBeat(context);

                //Upload Shelf Analysis Data
                ShelfAnalysisService.PerformUpload(context);
            }

            // The package restriction keeps this broadcast inside the app. It is sent whether or
            // not dependents were downloaded.
            Intent syncFinish = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            syncFinish.putExtra("status", "beat_schedule_created");
            syncFinish.setPackage(context.getPackageName());
            context.sendBroadcast(syncFinish);

            error = "Beat Schedule Sync Complete";
        } catch (Exception ex) {
            aLog.error("performSync", ex);
            error = "Error syncing beat Schedule!";
        }
        return error;
    }

    @Override
    public Service getService() {
        return this;
    }

    /**
     * Queues a background task named beatScheduleSync. It runs the full sync including dependents,
     * then refreshes indicators if any of the four indicator features is installed. The second
     * callable sends the beat_schedule_created broadcast.
     */
    public static void performBackgroundSync(final Context mContext) {
        BaseFragment.PerformBackGroundTask(mContext, "beatScheduleSync", new Callable<String>() {
            @Override
            public String call() throws Exception {
                performSyncData(mContext, false);

                if (ModulesConfig.IsInstalled("feature_weekly_order_indicator", mContext)
                        || ModulesConfig.IsInstalled("feature_daily_indicator", mContext)
                        || ModulesConfig.IsInstalled("feature_visit_indicator", mContext)
                || ModulesConfig.IsInstalled("feature_visit_indicator_v2", mContext)) {
                    List<Object> beat_plan_ids;

                    // Plan ids are taken only from schedules whose stored schedule_date equals the
                    // local day string.
                    List<OEDataRow> beat_schedules = new BeatScheduleDB(mContext).selectRaw("schedule_date = '" + OEDate.getLocalDay() + "'");
                    beat_plan_ids = new ArrayList<>();
                    for (OEDataRow beatSchedule : beat_schedules) {
                        // Schedules without a beat_plan_id are skipped.
                        if (beatSchedule.hasField("beat_plan_id")) {
                            beat_plan_ids.add(beatSchedule.getM2ORecord("beat_plan_id").getID());
                        }
                    }
                    BeatScheduleDB.SyncWeeklyIndicator(mContext, beat_plan_ids);
                }


                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Intent syncFinish = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                syncFinish.putExtra("status", "beat_schedule_created");
                syncFinish.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(syncFinish);
                return null;
            }
        });
    }
}
