/*
 * Receives broadcasts for the SYNC_FINISH action and only writes a debug log line; it does not
 * read the intent's extras.
 */
package com.renroza.salesdiary.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncFinishReceiver extends BroadcastReceiver {

    public static final String  SYNC_FINISH  = "com.renroza.salesdiary.SYNC_FINISH";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SyncFinish", "Sync finished");
    }
}
