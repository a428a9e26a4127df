/*
 * Syncs attendance between the device and the server. It pushes local attendance records (after
 * beat orders), pushes again the records marked synced but carrying an error, then pulls recent
 * attendance and company holidays. The system sync entry point calls the static performSync
 * without a broadcast, while manual callers pass true to get a SYNC_FINISH broadcast with the
 * status text. Which employees are pulled depends on whether team management is installed and the
 * current user is a team lead. Both pull methods set the shared static lastSyncTime.
 */
package com.renroza.salesdiary.hrattendance;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.hrleaves.HrCompanyHolidaysDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HrAttendanceService extends OEService {

    public static final String TAG = "HrAttendanceService";
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);
    public static String lastSyncTime;

    @Override
    public void performSync(Context context, Account account, Bundle arg2,
                            String arg3, ContentProviderClient arg4, SyncResult arg5) {
        performSync(context, false);
    }

    public static String performSync(Context context, Boolean isManual) {
        // This message is returned unless any upload or pull step throws, in which case the error
        // text replaces it.
        String status="Attendance Request Sync Complete";

        try {
            UploadAttendance(context);
            // Uploads run before the pull, and the pull covers check-ins from the last 32 days.
            PerformSyncForDays(context, 32);
        } catch (Exception e) {
           status="Error syncing data with server!";
            aLog.error("performSync", e);
        }finally{
            if (isManual) {
                Intent finishedIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                finishedIntent.putExtra("status", status);
                context.sendBroadcast(finishedIntent);
            }
        }
        return status;
    }

    public static void UploadAttendance(Context context) throws Exception {
        BeatOrdersService.PerformUpload(context);
        HrAttendanceDB db = new HrAttendanceDB(context);
        // Only rows with activity_id above 0 are sent. Files at local_path are attached under
        // "datas" before pushing, and a null result means nothing is waiting.
        JSONObject result = db.SelectForUpload("activity_id > ?", new String[] {"0"});
        if (result != null) {
            result.put("data", FileHelper.addAttachmentData(context, (JSONArray) result.get("data"), "local_path", "", db, "datas"));
            db.getOEInstance().PushToServer(result);
        }

        UploadErrorAttendance(context);
    }

    public static void UploadErrorAttendance(Context context) throws Exception{

        HrAttendanceDB db = new HrAttendanceDB(context);
        // Selects rows already marked SYNCED whose error_status is not empty, so records the
        // server rejected are sent again.
        JSONObject result = db.SelectErrorUpload(false, false, true,
                " activity_id > ? and sync_status=? and error_status!=''",
                new String[] {"0",""+OEDatabase.SYNC_STATUS.SYNCED.ordinal()});
        if (result != null) {
            result.put("data", FileHelper.addAttachmentData(context, (JSONArray) result.get("data"), "local_path", "", db, "datas"));
            db.getOEInstance().PushToServer(result);
        }
    }

    public static void PerformSyncForDays(Context context, int days) throws Exception {
        HrAttendanceDB attendanceDB = new HrAttendanceDB(context);
        HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(context);
        ODomain domain = new ODomain();
        // Only check-ins on or after the date `days` days back are pulled.
        domain.add("check_in", ">=", OEDate.getDateBefore(days));
        boolean isAll = true;
        // A team lead with team management installed pulls every id from getEmployeeIDs, or only
        // their own employee when that list is empty. Anyone else pulls only their own. If the
        // current user has no employee row, get(0) throws and performSync reports the error
        // status.
        if (ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
            List<Integer> ids = hrEmployeeDB.getEmployeeIDs();
            if (ids.size() > 0) {
                domain.add("employee_id", "in", ids);
            } else {
                domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId() + ""}).get(0).getInt("id"));
            }
        } else {
            domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId() + ""}).get(0).getInt("id"));
        }
        // isAll is false only for team leads with team management installed.
        if (ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId()).booleanValue()) {
            isAll = false;
        } else {
            isAll = true;
        }
        attendanceDB.getOEInstance().PullFromServer(domain, isAll, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                // After the pull, local attendance older than 32 days is removed, matching the
                // pull window.
                attendanceDB.RemoveOldData(32);
                return true;
            }
        });
        lastSyncTime = OEDate.getDate();
        // Company holidays are pulled every time, after attendance.
        new HrCompanyHolidaysDB(context).getOEInstance().PullFromServer();
    }

    /**
     * Works like PerformSyncForDays but starts from a given date and always passes isAll true,
     * with no old-data cleanup. Errors are printed, not thrown. from_date is expected as a bare
     * date because the time is appended, so "YYYY-MM-DD" becomes "YYYY-MM-DD 00:00:00.000000".
     */
    public static void performSyncFromDates(Context context, String from_date){
        try {
            HrAttendanceDB attendanceDB = new HrAttendanceDB(context);
            HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(context);
            ODomain domain = new ODomain();
            domain.add("check_in", ">=", from_date + " 00:00:00.000000");

            if(ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                List<Integer> ids = hrEmployeeDB.getEmployeeIDs();
                if(ids.size() > 0) {
                    domain.add("employee_id", "in", ids);
                } else {
                    domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId()+""}).get(0).getInt("id"));
                }
            } else {
                domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId()+""}).get(0).getInt("id"));
            }

            attendanceDB.getOEInstance().PullFromServer(domain, true);
            lastSyncTime = OEDate.getDate();

            //FOR Holidays
            new HrCompanyHolidaysDB(context).getOEInstance().PullFromServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Service getService() {
        return this;
    }
}
