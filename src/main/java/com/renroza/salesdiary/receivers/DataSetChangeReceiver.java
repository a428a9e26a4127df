/*
 * Receives broadcasts for the DATA_CHANGED action and writes one debug log line; it reads nothing
 * from the intent and changes no state.
 */
package com.renroza.salesdiary.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DataSetChangeReceiver extends BroadcastReceiver {

    public static final String  DATA_CHANGED  = "com.renroza.salesdiary.DATA_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DATASET Changed", "Dataset Changed Receiver");
    }
}
