package com.renroza.salesdiary.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class ConnectivityHelper {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * True when a network is connected. With showMessage, being offline is also told in a toast.
     */
    public static boolean isConnected(Context context, boolean showMessage) {
        NetworkInfo info = activeNetwork(context);
        boolean connected = info != null && info.isConnected();
        if (!connected && showMessage) {
            Toast.makeText(context, "No internet connection !!", Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    /**
     * "WIFI", "MOBILE" ... for logs, or "NONE" when offline.
     */
    public static String getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }
}
