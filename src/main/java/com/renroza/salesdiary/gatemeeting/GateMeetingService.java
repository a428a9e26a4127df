/*
 * Synchronises daily goals and their lines with the server in a fixed order. First it pushes local
 * goals. A callback on that push re-points the lines and beat schedules of newly created goals
 * from their negative local id to the server id. Next it pushes the lines, pulls recent goals for
 * the current user or their team, prunes old rows, and pulls lines for the goals now stored.
 * performSyncData returns a status message. performSync runs it and broadcasts the message, and
 * the team fragment's Sync button calls it directly.
 */
package com.renroza.salesdiary.gatemeeting;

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

public class GateMeetingService extends OEService {

    public static final String TAG = "GateMeetingService";
    public static final BaseLogger aLog = BaseLogger.getLogger(GateMeetingService.class.getSimpleName());

    // Re-points goal lines and beat schedules from a local (negative) goal id to the server-assigned id
    private static void updateGoalLineDependencies(Context context, int old_daily_goal_id, Integer new_daily_goal_id) {
        try {
            // Comparing an int with an Integer unboxes the Integer, so this is a numeric
            // comparison. For example, -3 versus 17 triggers the rewrite.
            if (old_daily_goal_id != new_daily_goal_id) {
                OEValues values = new OEValues();
                values.put("goal_id", new_daily_goal_id);
                DailyGoalLineDB glineDB = new DailyGoalLineDB(context);
                // Matching rows are marked UN_SYNCED, so the re-pointed lines are pushed again
                // with the server goal id. The old id is passed as text, so -3 becomes "-3".
                glineDB.update(values, "goal_id = ?", new String[]{old_daily_goal_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                new BeatScheduleDB(context).update(values, "goal_id = ?", new String[]{old_daily_goal_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception e) {
            aLog.error(e);
        }
    }


    @Override
    public Service getService() {
        return this;
    }

    /**
     * Order matters here. Goals must be pushed, and their ids remapped, before lines are pushed,
     * or lines would reach the server still pointing at negative local goal ids.
     */
    public static String  performSyncData(final Context context) throws Exception {
        String syncMsg = "Daily Goal Sync Complete";
        DailyGoalDB goalDB = new DailyGoalDB(context);
        OEHelper oe = goalDB.getOEInstance();
        // Without a server helper, no step runs and the success message is still returned.
        if (oe != null) {
            try {
                oe.PushToServer(goalDB.SelectForUpload(), new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult response) throws Exception {
                        JSONArray result = response.getSyncRecordsJSONArray();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject record = result.getJSONObject(i);
                            // A new_id containing "error" means the server rejected that record.
                            // Its dependants are left on the old id.
                            if (!record.getString("new_id").contains("error")) {
                                // Only negative old ids mark records created locally, and only
                                // those have dependants that need re-pointing.
                                if (record.getInt("old_id") < 0) {
                                    updateGoalLineDependencies(context, record.getInt("old_id"),record.getInt("new_id"));
                                }
                            }
                        }
                        return true;
                    }
                });

                // Sync Goal Lines
                DailyGoalLineDB goalLineDB = new DailyGoalLineDB(context);
                // By this point the push callback has already rewritten goal_id on lines of newly
                // created goals.
                goalLineDB.getOEInstance().PushToServer(goalLineDB.SelectForUpload());

                // Pull data from server
                ODomain domain = new ODomain();
                // Only goals dated after the value from OEDate.getDayBefore(8) are pulled.
                domain.add("date", ">", OEDate.getDayBefore(8));
                // A team lead pulls goals for every team member. If the member list is null or
                // empty, the lead falls back to their own goals, the same as any other user.
                if (new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                    List<Integer> members = new ResUsersDB(context).getMembersList();
                    if (members != null && members.size() > 0) {
                        domain.add("user_id", "in", members);
                    } else {
                        domain.add("user_id", "=", OEUser.current(context).getUserId());
                    }

                } else {
                    domain.add("user_id", "=", OEUser.current(context).getUserId());
                }
                goalDB.getOEInstance().PullFromServer(domain);
                goalDB.RemoveOldData(30); // cleaning data older than 30 days

                // Pull GoalLine Data from server
                domain = new ODomain();
                // Ids are read after the goal pull and cleanup, so lines are fetched for exactly
                // the goals kept locally. With no goals, the line pull and the line cleanup are
                // both skipped.
                DailyGoalDB dailyGoalDB = new DailyGoalDB(context);
                List<Integer> goals_ids = dailyGoalDB.getGoalIDS();
                if(goals_ids != null && goals_ids.size() > 0){
                    domain.add("goal_id", "in", goals_ids);
                    goalLineDB.getOEInstance().PullFromServer(domain);
                    goalLineDB.RemoveOldData(30); // cleaning data older than 30 days
                }
            } catch (Exception e) {
                aLog.error("performSync", e);
                syncMsg = "Error syncing data with server!";
            }
        }
        return syncMsg;
    }

    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws Exception {
        String status;

        // The status is either the success text or the error text from performSyncData.
        status = performSyncData(context);

        // Sync on server completed, push status Code
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

}
