/*
 * Logs one debug line, tagged SyncFinish, for any broadcast delivered to it, and holds a set of
 * action strings that share the com.renroza.salesdiary prefix. onReceive reads neither the intent
 * nor its action, so every action routed to this receiver has the same effect. The constants sit
 * apart from the receiver logic and serve only as names of actions.
 */
package com.renroza.salesdiary.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SalesDiaryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SyncFinish", "Sync finished");
    }

    /**
     * Each constant is a full intent action string; onReceive never compares the incoming action
     * against any of them.
     */
    public final static String DISTRIBUTOR_SYNC = "com.renroza.salesdiary.DISTRIBUTOR_SYNC";
    public final static String MASTER_SYNC = "com.renroza.salesdiary.MASTER_SYNC";
    public final static String MARK_ATTENDANCE = "com.renroza.salesdiary.MARK_ATTENDANCE";
    public final static String USER_DISABLED = "com.renroza.salesdiary.USER_DISABLED";
    public final static String DUPLICATE_LOGIN = "com.renroza.salesdiary.DUPLICATE_LOGIN";
    public final static String REPEATED_SYNC = "com.renroza.salesdiary.REPEATED_SYNC";
    public final static String AUTH_EXPIRED = "com.renroza.salesdiary.AUTH_EXPIRED";
    public final static String LICENCE_EXPIRED = "com.renroza.salesdiary.LICENSE_EXPIRED";
    public final static String BALANCE_LOW = "com.renroza.salesdiary.BALANCE_LOW";
    public final static String ADMIN_LOGOUT = "com.renroza.salesdiary.ADMIN_LOGOUT";
    public final static String MOCK_LOCATION = "com.renroza.salesdiary.MOCK_LOCATION";
    public final static String GOOGLE_MAP_ERROR = "com.renroza.salesdiary.GOOGLE_MAP_ERROR";
    public static final String QR_CODE_READER = "com.renroza.salesdiary.QR_CODE_READER";

}
