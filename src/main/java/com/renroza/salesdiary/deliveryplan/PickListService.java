/*
 * Syncs pick list records with the server and reports how it went through a broadcast.
 * `performSyncData` first pushes local records chosen for upload, then pulls only the pick lists
 * whose delivery plan ids are already synced locally. `performSync`, the sync entry point, wraps
 * that call and always broadcasts a finish intent carrying a status text.
 */
package com.renroza.salesdiary.deliveryplan;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;

public class PickListService extends OEService {
    /**
     * Replaced with the current user on every `performSyncData` call.
     */
    public static OEUser mUser;
    @Override
    public Service getService() {
        return this;
    }

    /**
     * Returns a completion message on success, or the exception's message if the push or pull
     * fails. It returns an empty string when the database has no `OEHelper` instance, in which
     * case nothing is synced.
     */
    public static String performSyncData(Context context) throws Exception {
        String result = "";
        PickListDB db = new PickListDB(context);
        OEHelper op = db.getOEInstance();

        mUser = OEUser.current(context);

        if (op != null) {
            try {
                // The push runs before the pull, so local changes reach the server before server
                // data is fetched.
                op.PushToServer(db.SelectForUpload());
                ODomain domain = new ODomain();
                domain.add("dp_id", "in", new DeliveryplanDB(context).getSyncedIds());
                op.PullFromServer(domain);
                result = "Pick List Sync Complete";

            } catch (Exception e) {
                result = e.getMessage();
            }
        }
        return result;
    }

    @Override
    public void performSync(Context context, Account account, Bundle extras,
                            String authority, ContentProviderClient provider,
                            SyncResult syncResult) {
        String result = "";
        try {

            // Errors from `performSyncData` itself, such as failing to build the database, are
            // caught here; push and pull errors are already turned into a result string inside it.
            result = performSyncData(context);
        } catch (Exception e) {
            result = "Delivery Sync Error !!";
            aLog.error(e);
        } finally {
            // Sent from `finally`, so listeners get a status on success and on failure alike.
            Intent updateintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            updateintent.putExtra("status", result);
            sendBroadcast(updateintent);
        }
    }
}
