/*
 * Runs the sync work for sales teams. The upload and sync paths push the rows SelectForUpload
 * returns for parent_id above zero, and the sync paths then download through SalesTeamDB. Static
 * helpers can be called directly and return or broadcast a status text. The framework sync
 * callback wraps the static performSync and maps its text to success or error. Completion is
 * announced by a SYNC_FINISH broadcast limited to this app's package and carrying a status extra.
 */
package com.renroza.salesdiary.salesteam;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

public class SalesTeamService extends OEService {

    public static final String TAG = "SalesTeamService";
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

    /**
     * Does nothing, not even broadcast, when team_id is 0. Otherwise it pushes, pulls that team
     * and its direct children (one level only), and broadcasts the status from finally. If no
     * server helper is available, the status still reads complete.
     */
    public static void performCurrentTeamSync(Context context, final int team_id) {
        String status = "Current Team Sync Complete";
        if (team_id != 0) {
            try {
                SalesTeamDB teamDB = new SalesTeamDB(context);
                OEHelper oe = teamDB.getOEInstance();
                // The upload binds the "?" placeholder to "0", so only teams with a parent_id
                // above zero are selected.
                if (oe != null) {
                    // Upload local changes, then fetch the team and its child teams
                    oe.PushToServer((teamDB.SelectForUpload("parent_id > ?", new String[] {"0"})));
                    ODomain groupDomain = new ODomain();
                    groupDomain.add("id", "=", team_id);
                    oe.PullFromServer(groupDomain,true, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) {
                            return true;
                        }
                    });

                    ODomain childTeamDomain = new ODomain();
                    childTeamDomain.add("parent_id", "=", team_id);
                    oe.PullFromServer(childTeamDomain, true);
                    status = "Current Team Sync Complete";
                }
            } catch (LogHandledExecption ex) {
                status = "Error syncing team  to server!";
            } catch (Exception e) {
                status = "Error syncing  team to server!";
            } finally {
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.setPackage(context.getPackageName());
                intent.putExtra("status", status);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Upload only. Returns "" when there is no server helper and a fixed error text for
     * LogHandledExecption. For other failures it returns the exception's own message, which may be
     * null.
     */
    public static String performUpload(Context context) throws Exception {
        String status = "";
        SalesTeamDB teamDB = new SalesTeamDB(context);
        OEHelper oe = teamDB.getOEInstance();
        if (oe != null) {
            try {
                // Upload
                oe.PushToServer((teamDB.SelectForUpload("parent_id > ?", new String[] {"0"})));
                status = "Team Upload Complete";
            } catch (LogHandledExecption ex) {
                status = TAG + " : Error Syncing!!";
            } catch (Exception e) {
                status = e.getMessage();
                aLog.error(e);
            }
        }
        return status;
    }

    public static String performSync(Context context)
            throws Exception {
        String status = "";

        if (BaseLogger.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");
        SalesTeamDB teamDB = new SalesTeamDB(context);
        OEHelper oe = teamDB.getOEInstance();
        if (oe != null) {
            // Team 0 makes SyncSalesTeamMembers run its full sync, whose callback may clear the
            // local teams; false skips the team report fetch.
            try {
                // Upload
                oe.PushToServer((teamDB.SelectForUpload("parent_id > ?", new String[] {"0"})));

                // Download
                teamDB.SyncSalesTeamMembers(0, false);

                status = "Team Sync Complete";
            } catch (LogHandledExecption ex) {
                status = TAG + " : Error Syncing!!";
            } catch (Exception e) {
                status = e.getMessage();
                aLog.error(e);
            }
        }
        return status;
    }

    @Override
    public void performSync(Context context, Account account, Bundle extras,String authority, ContentProviderClient provider, SyncResult syncResult) {
        String status = "team sync Complete";
        try {
            String result = performSync(context);
            // An empty result, as returned when there is no server helper, still counts as
            // success. Null or any text other than the success message counts as an error.
            if (result == null || (!result.isEmpty() && !"Team Sync Complete".equals(result))) {
                status = "Error syncing team to to server!";
            }
        } catch (Exception e) {
            status = "Error syncing team to to server!";
            aLog.error("error team  Upload", e);
        }
        finally {
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.setPackage(context.getPackageName());
            intent.putExtra("status", status);
            // Broadcasts through the service itself, whereas performCurrentTeamSync broadcasts
            // through the passed context.
            sendBroadcast(intent);
        }
    }

    @Override
    public Service getService() {
        return this;
    }
}
