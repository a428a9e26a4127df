/*
 * Runs the two-way sync of daily goals and their lines with the server and reports the outcome as
 * a status string. Each of the three static entry points first pushes unsynced goals, repointing
 * local lines and beat schedules from negative local ids to the returned server ids. It then
 * pushes the lines, so they carry those ids. The two download variants next pull goals for the
 * current user, or a team lead's members, either for today or changed since the last update. They
 * then pull the lines of every goal held locally. performSync, the framework hook, runs the full
 * sync and broadcasts its result.
 */
package com.renroza.salesdiary.daily_goal;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyGoalService extends OEService {

    public static final String TAG = "DailyGoalService";
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

    /**
     * Called by the sync framework. The status string from performSyncData, whether success or
     * error text, is broadcast under the SYNC_FINISH action so listeners learn the sync has ended.
     */
    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws Exception {
        String result = performSyncData(context);
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.putExtra("status",result);
        sendBroadcast(intent);
    }


    // Repoints local goal lines and beat schedules from the temporary local id to the server id
    private static void updateGoalLineDependencies(Context context, int oldID, final Integer newId) {
        try {
            // An int is compared with an Integer, so newId is unboxed and the values are compared;
            // matching ids rewrite nothing. Updated rows are marked UN_SYNCED so a later push
            // sends them with the server goal id. Failures are logged and swallowed, so one bad
            // record does not stop the callback loop.
            if (oldID != newId) {
                OEValues values = new OEValues();
                values.put("goal_id", newId);
                new DailyGoalLineDB(context).update(values, "goal_id = ?", new String[]{oldID + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                new BeatScheduleDB(context).update(values, "goal_id = ?", new String[]{oldID + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Upload-only variant: pushes goals and then lines without downloading anything. It returns
     * the error text if no helper is available or if any step throws.
     */
    public static String performUpload(final Context context) throws Exception {

        DailyGoalDB dailyGoalDB = new DailyGoalDB(context);

        OEHelper oe = dailyGoalDB.getOEInstance();
        // With no OEHelper nothing can be pushed, so the error message is returned.
        if (oe == null) return "Error syncing data with server!";
        if (oe != null) try {
            // The callback walks the server's per-record results. Entries whose new_id text
            // contains error are skipped, and only negative old_ids, the temporary local ids, are
            // remapped. For example, old_id -3 with new_id 57 rewrites goal_id -3 to 57 in goal
            // lines and beat schedules.
            oe.PushToServer(dailyGoalDB.SelectForUpload(), new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray syncRecords = result.getSyncRecordsJSONArray();
                    for (int recordId = 0; recordId < syncRecords.length(); recordId++) {
                        JSONObject jRecord = syncRecords.getJSONObject(recordId);
                        if (!jRecord.getString("new_id").contains("error")) {
                            if (jRecord.getInt("old_id") < 0) {
                                updateGoalLineDependencies(context, jRecord.getInt("old_id"), jRecord.getInt("new_id"));
                            }
                        }
                    }
                    return true;
                }
            });


            final DailyGoalLineDB dgl = new DailyGoalLineDB(context);
            // Lines are pushed only after the goal callback has rewritten their goal_id, so none
            // go up still pointing at a negative local goal id.
            dgl.getOEInstance().PushToServer(dgl.SelectForUpload());

        } catch (Exception e) {
            aLog.error("performSync", e);
            return "Error syncing data with server!";
        }

        return "Daily Goal Upload Complete";
    }

    /**
     * Same push and download sequence as performSyncData, except that it requests only goals whose
     * date equals the local day and pulls their lines without the delete callback.
     */
    public static String downloadTodaysDailyGoal(final Context context) throws Exception {

        DailyGoalDB dailyGoalDB = new DailyGoalDB(context);

        OEHelper oe = dailyGoalDB.getOEInstance();
        if (oe == null) return "Error syncing data with server!";
        if (oe != null) try {
            oe.PushToServer(dailyGoalDB.SelectForUpload(), new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray syncRecords = result.getSyncRecordsJSONArray();
                    for (int recordId = 0; recordId < syncRecords.length(); recordId++) {
                        JSONObject jRecord = syncRecords.getJSONObject(recordId);
                        if (!jRecord.getString("new_id").contains("error")) {
                            if (jRecord.getInt("old_id") < 0) {
                                updateGoalLineDependencies(context, jRecord.getInt("old_id"), jRecord.getInt("new_id"));
                            }
                        }
                    }
                    return true;
                }
            });


            final DailyGoalLineDB dgl = new DailyGoalLineDB(context);
            dgl.getOEInstance().PushToServer(dgl.SelectForUpload());

            ODomain domain = new ODomain();

            domain.add("date", "=", OEDate.getLocalDay());

            SalesTeamDB salesTeamDB = new SalesTeamDB(context);
            // A team lead gets goals for every member returned by getMembersList. A lead whose
            // list is null or empty, and any other user, gets only their own goals.
            if (salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId())) {

                ResUsersDB resUsersDB = new ResUsersDB(context);
                final List<Integer> memberIds = resUsersDB.getMembersList();

                if (memberIds != null && memberIds.size() > 0) {

                    domain.add("user_id", "in", memberIds);
                } else {

                    domain.add("user_id", "=", OEUser.current(context).getUserId());
                }
            } else {
                domain.add("user_id", "=", OEUser.current(context).getUserId());
            }

            dailyGoalDB.getOEInstance().PullFromServer(domain);
            dailyGoalDB.RemoveOldData(60);

            ODomain domain1 = new ODomain();

            // Goal ids are reread from the table after the goal pull, so lines are requested for
            // every goal now stored locally, not only today's. With no goals, no line request is
            // made.
            List<Integer> goal_ids = new DailyGoalDB(context).getGoalIDS();
            if (goal_ids != null && goal_ids.size() > 0) {
                domain1.add("goal_id", "in", goal_ids);

                dgl.getOEInstance().PullFromServer(domain1);
                dgl.RemoveOldData(60);
            }


        } catch (Exception e) {
            aLog.error("performSync", e);
            return "Error syncing data with server!";
        }

        return "Daily Goal Sync Complete";

    }

    public static String performSyncData(final Context context) throws Exception {

        DailyGoalDB dailyGoalDB = new DailyGoalDB(context);

        OEHelper oe = dailyGoalDB.getOEInstance();
        if (oe == null) return "Error syncing data with server!";
        if (oe != null) try {
            oe.PushToServer(dailyGoalDB.SelectForUpload(), new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray syncRecords = result.getSyncRecordsJSONArray();
                    for (int recordId = 0; recordId < syncRecords.length(); recordId++) {
                        JSONObject jRecord = syncRecords.getJSONObject(recordId);
                        if (!jRecord.getString("new_id").contains("error")) {
                            if (jRecord.getInt("old_id") < 0) {
                                updateGoalLineDependencies(context, jRecord.getInt("old_id"), jRecord.getInt("new_id"));
                            }
                        }
                    }
                    return true;
                }
            });


            final DailyGoalLineDB dgl = new DailyGoalLineDB(context);
            dgl.getOEInstance().PushToServer(dgl.SelectForUpload());

            ODomain domain = new ODomain();

            // An empty stored time or the android starting date means there is no usable previous
            // sync, so the window falls back to getDateBefore(31). Otherwise only goals written
            // after the last update are requested.
            String lastUpdatedTime = dailyGoalDB.getLastUpdatedTime();
            if (lastUpdatedTime.equalsIgnoreCase("") || lastUpdatedTime.equalsIgnoreCase(OEDate.androidStartingDate)) {
                lastUpdatedTime = OEDate.getDateBefore(31);
            }

            if (lastUpdatedTime.length() > 0)
                domain.add("write_date", ">", lastUpdatedTime);


            SalesTeamDB salesTeamDB = new SalesTeamDB(context);
            if (salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId())) {

                ResUsersDB resUsersDB = new ResUsersDB(context);
                final List<Integer> memberIds = resUsersDB.getMembersList();

                if (memberIds != null && memberIds.size() > 0) {

                    domain.add("user_id", "in", memberIds);
                } else {

                    domain.add("user_id", "=", OEUser.current(context).getUserId());
                }
            } else {
                domain.add("user_id", "=", OEUser.current(context).getUserId());
            }

            dailyGoalDB.getOEInstance().PullFromServer(domain);
            dailyGoalDB.RemoveOldData(60);

            ODomain domain1 = new ODomain();

            // goal_ids is final because the anonymous callback below reads it to build its delete
            // criteria.
            final List<Integer> goal_ids = new DailyGoalDB(context).getGoalIDS();
            if (goal_ids != null && goal_ids.size() > 0) {
                domain1.add("goal_id", "in", goal_ids);

                // The callback deletes local lines whose goal_id is in the list, using a SQL
                // fragment built from List.toString with the brackets stripped: [4, 9, 12] gives
                // goal_id in (4, 9, 12).
                dgl.getOEInstance().PullFromServer(domain1, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                        String criteria = "goal_id in (" + goal_ids.toString().replace("[", "").replace("]", "") + ")";
                        dgl.RemoveDataRaw(criteria);
                        return true;
                    }
                });
                dgl.RemoveOldData(60);
            }


        } catch (Exception e) {
            // Any exception thrown by a push, pull or callback ends the run here. The caller gets
            // only the error text, while the details go to the log under TAG.
            aLog.error("performSync", e);
            return "Error syncing data with server!";
        }

        return "Daily Goal Sync Complete";
    }

    /**
     * Hands this service instance to the OEService base class.
     */
    @Override
    public Service getService() {
        return this;
    }
}
