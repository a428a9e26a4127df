/*
 * Runs the phone call sync: it uploads qualifying local calls to the server, prunes old local
 * rows, and broadcasts the outcome within the app.
 */
package com.renroza.salesdiary.callhistory;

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

public class PhoneCallService extends OEService {
    public static final String TAG = "PhoneCallService";
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

    /**
     * Returns true only when a server helper exists and both the push and the cleanup finish
     * without an exception. Rows whose partner_id is null or greater than 0 are selected, so a row
     * with partner_id 0 is left out. RemoveOldData(7) runs only after PushToServer returns.
     */
    public static boolean PerformUpload(Context context) {
        try {
            PhoneCallDB phoneCallDB = new PhoneCallDB(context);
            OEHelper oe = phoneCallDB.getOEInstance();
            if (oe != null) {
                String where = "partner_id is null or partner_id > ? ";
                oe.PushToServer(phoneCallDB.SelectForUpload(where, new String[]{"0"}));
                phoneCallDB.RemoveOldData(7);
                return true;
            }
        } catch (Exception e) {
            aLog.error(e);
        }
        return false;
    }

    @Override
    public void performSync(Context context, Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        boolean success = PerformUpload(context);
        Intent mIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        // setPackage limits the SYNC_FINISH broadcast to this app, and its status extra carries a
        // text message rather than a flag.
        mIntent.setPackage(context.getPackageName());
        mIntent.putExtra("status", success ?  "Phone Call Sync Successful" : "Phone Call Sync Failed");
        sendBroadcast(mIntent);
    }

    @Override
    public Service getService() {
        return this;
    }
}
