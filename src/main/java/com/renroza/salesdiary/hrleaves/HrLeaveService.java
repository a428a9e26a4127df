/*
 * Synchronizes leave records between the local HrLeaveDB table and the server through three entry
 * points that share one shape. Each pushes pending local rows and builds an ODomain. The domain
 * limits the pull to the current user's employee record or, for a team lead with the team module
 * installed, to the employee ids known locally. Each then pulls and refreshes company holidays.
 * The two static methods also upload attendance, and performSyncFromDates filters by leave start
 * date instead of write date. The static methods always broadcast
 * com.renroza.salesdiary.SYNC_FINISH with a status string, while the sync-adapter override does so
 * only when an OEHelper exists.
 */
package com.renroza.salesdiary.hrleaves;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import org.json.JSONObject;

public class HrLeaveService extends OEService {

    public static final String TAG = "HrLeaveService";
    /**
     * Shared logger under TAG; the static performSync and the sync-adapter override report caught
     * exceptions through it, while performSyncFromDates only prints the stack trace.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);


    /**
     * Returns the same status it broadcasts: "Leave Marked" on success, or the error text if any
     * step inside the try threw.
     */
    public static String performSync(Context context) {
        String status = "Leave Marked";
        try {

            HrLeaveDB db = new HrLeaveDB(context);
            OEHelper oe = db.getOEInstance();
            // With no OEHelper nothing is pushed or pulled, yet the finally block still broadcasts
            // and returns "Leave Marked".
            if (oe != null) {
                HrEmployeeDB employeeDB = new HrEmployeeDB(context);
                String Last_Updated_On = db.getLastUpdatedTime();
                // Pending local changes are pushed before the pull; a null selection skips the
                // push.
                JSONObject data = db.SelectForUpload(false);
                if (data != null) {
                    oe.PushToServer(data);
                }
                ODomain domain = new ODomain();
                // An empty last-update time or the OEDate.androidStartingDate marker both count as
                // no prior sync, so the pull falls back to records written after
                // OEDate.getDayBefore(60); otherwise only records written after the stored
                // last-update time are fetched.
                if (Last_Updated_On.equalsIgnoreCase("") || Last_Updated_On.equalsIgnoreCase(OEDate.androidStartingDate)) {
                    domain.add("write_date", ">", OEDate.getDayBefore(60));
                } else {
                    domain.add("write_date", ">", Last_Updated_On);
                }
                // Team leads with module_manage_team installed get the leaves of every employee id
                // stored locally. Anyone else, or a lead with no local employee ids, is limited to
                // the employee row whose user_id is the current user. get(0) throws when no such
                // row exists, which lands in the catch and yields the error status.
                if (ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                    if (employeeDB.getEmployeeIDs().size() > 0) {
                        domain.add("employee_id", "in", employeeDB.getEmployeeIDs());
                    } else {
                        domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId() + ""}).get(0).getInt("id"));
                    }
                } else {
                    domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId() + ""}).get(0).getInt("id"));
                }
                oe.PullFromServer(domain, false);

                // Attendance upload and the holiday refresh run inside the same try after the
                // leave pull, so a failure in either also turns the status into the error message.
                HrAttendanceService.UploadAttendance(context);
                new HrCompanyHolidaysDB(context).getOEInstance().PullFromServer();

            }
        } catch (Exception e) {
            status = "Error syncing Leave data with server!";
            aLog.error("performSync", e);
        } finally {
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            // setPackage limits delivery of the finish broadcast to receivers inside this app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("status", status);
            context.sendBroadcast(intent);
        }
        return status;
    }

    /**
     * Re-pulls all leaves starting on or after startDate, a "yyyy-MM-dd" string. It is compared
     * both as a datetime prefix on the server and through strftime('%Y-%m-%d') locally. Failures
     * are printed and broadcast with the error status.
     */
    public static void performSyncFromDates(final Context context, final String startDate) {
        String status = "Leave Marked";
        try {
            final HrLeaveDB hrLeaveDB = new HrLeaveDB(context);
            // oe is not checked for null here; if it is null, the push or the pull throws, and the
            // catch below turns that into the error status.
            OEHelper oe = hrLeaveDB.getOEInstance();
            final HrEmployeeDB employeeDB = new HrEmployeeDB(context);
            JSONObject data = hrLeaveDB.SelectForUpload(false);
            if (data != null) {
                oe.PushToServer(data);
            }
            ODomain domain = new ODomain();
            if (ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                if (employeeDB.getEmployeeIDs().size() > 0) {
                    domain.add("employee_id", "in", employeeDB.getEmployeeIDs());
                } else {
                    domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId() + ""}).get(0).getInt("id"));
                }
            } else {
                domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId() + ""}).get(0).getInt("id"));
            }
            // The server compares date_from as a datetime, so a startDate of the form yyyy-MM-dd
            // is padded to "yyyy-MM-dd 00:00:00.000000", matching every leave starting on that day
            // or later.
            domain.add("date_from", ">=", startDate + " 00:00:00.000000");
            oe.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult records) throws Exception {
                    // Deletes local leaves whose start day, formatted by SQLite strftime, is on or
                    // after startDate for the locally known employee ids. The id list comes from
                    // List.toString with its brackets stripped, so [3, 7] becomes "3, 7" inside in
                    // (...). The callback returns true to PullFromServer.
                    hrLeaveDB.RemoveDataRaw("strftime('%Y-%m-%d',date_from) >='" + startDate + "' and employee_id in (" + employeeDB.getEmployeeIDs().toString().replace("[", "").replace("]", "") + ")");
                    return true;
                }
            });

            HrAttendanceService.UploadAttendance(context);
            new HrCompanyHolidaysDB(context).getOEInstance().PullFromServer();
        } catch (
                Exception e) {
            status = "Error syncing Leave data with server!";
            // The method returns nothing, so callers learn the outcome only from the broadcast
            // status.
            e.printStackTrace();
        } finally

        {
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.setPackage(context.getPackageName());
            intent.putExtra("status", status);
            context.sendBroadcast(intent);
        }

    }

    /**
     * Sync-adapter entry point with the same push, filter and pull as the static performSync. It
     * does not upload attendance, and it prunes old local rows after pulling. Its success status
     * is "Leave Request Sync Complete".
     */
    @Override
    public void performSync(Context context, Account account, Bundle extras,
                            String authority, ContentProviderClient provider, SyncResult syncResult)
            throws Exception {
        HrLeaveDB db = new HrLeaveDB(context);
        OEHelper oe = db.getOEInstance();

        String status = "Leave Request Sync Complete";

        // The try and its finally both sit inside this check, so with no OEHelper no finish
        // broadcast is sent.
        if (oe != null) {
            try {
                HrEmployeeDB employeeDB = new HrEmployeeDB(context);
                String Last_Updated_On = db.getLastUpdatedTime();
                JSONObject data = db.SelectForUpload();
                if (data != null) {
                    oe.PushToServer(data);
                }
                ODomain domain = new ODomain();
                if (Last_Updated_On.equalsIgnoreCase("") || Last_Updated_On.equalsIgnoreCase(OEDate.androidStartingDate)) {
                    domain.add("write_date", ">", OEDate.getDayBefore(60));
                } else {
                    domain.add("write_date", ">", Last_Updated_On);
                }
                if (ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                    if (employeeDB.getEmployeeIDs().size() > 0) {
                        domain.add("employee_id", "in", employeeDB.getEmployeeIDs());
                    } else {
                        domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId() + ""}).get(0).getInt("id"));
                    }
                } else {
                    domain.add("employee_id", "=", new HrEmployeeDB(context).select("user_id = ? ", new String[]{OEUser.current(context).getUserId() + ""}).get(0).getInt("id"));
                }

                db.getOEInstance().PullFromServer(domain);
                // Pruning happens only after the pull succeeds, since any earlier exception jumps
                // to the catch and skips it.
                db.RemoveOldData(30);
                new HrCompanyHolidaysDB(context).getOEInstance().PullFromServer();
            } catch (
                    Exception e) {
                status = "Error syncing Leave data with server!";
                aLog.error("performSync", e);
            } finally {
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.setPackage(context.getPackageName());
                intent.putExtra("status", status);
                // Sends through the service's own sendBroadcast rather than through the passed
                // context.
                sendBroadcast(intent);
            }

        }
    }

    @Override
    public Service getService() {
        return this;
    }

}
