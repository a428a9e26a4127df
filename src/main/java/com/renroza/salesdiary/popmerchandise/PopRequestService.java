/*
 * Runs the background sync for POP requests. performSync pushes pending local request rows to the
 * server, then pulls the current user's requests written after the last update time, falling back
 * to OEDate.getDateBefore(2) when none is stored, then prunes local rows through RemoveOldData. It
 * does nothing when the database has no server helper; otherwise it ends by broadcasting a
 * SYNC_FINISH intent with a success or error status.
 */
package com.renroza.salesdiary.popmerchandise;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import org.json.JSONObject;

public class PopRequestService extends OEService {
    public static final String TAG = "PopRequestService";
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

    @Override
    public void performSync(Context mContext, Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult)
            throws Exception {

        String status = "Pop Request Sync Complete";
        PopRequestDB popRequest = new PopRequestDB(mContext);
        OEHelper OE = popRequest.getOEInstance();
        if (OE != null) {
            try {

                String lastSyncedTime = popRequest.getLastUpdatedTime();

                // An empty last-updated time means there was no earlier pull, so the fallback
                // still bounds the first pull by write_date.
                if (lastSyncedTime.equalsIgnoreCase("")) {
                    lastSyncedTime = OEDate.getDateBefore(2);
                }

                // The upload runs before the pull so local rows reach the server first; a null
                // result means there is nothing to push.
                JSONObject updateRows = popRequest.SelectForUpload();
                if (updateRows != null) {
                    OE.PushToServer(updateRows);
                }
                ODomain domain = new ODomain();
                if (lastSyncedTime.length() > 0) {
                    domain.add("write_date", ">", lastSyncedTime);
                }

                // Only the current salesman's requests
                domain.add("salesman_id", "=", OEUser.current(mContext).getUserId());

                popRequest.getOEInstance().PullFromServer(domain);

                popRequest.RemoveOldData(30);

            } catch (Exception e) {
                status = "Error syncing data with server!";
                aLog.error("performSync", e);
            } finally {
                // Sent in finally, so listeners hear that the sync ended even when pushing or
                // pulling threw; status then holds the error text.
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.putExtra("status", status);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public Service getService() {
        return this;
    }
}
