/*
 * Runs on each repeating alarm and uses the static MasterCount to spread work over ticks. Every
 * tick refreshes location tracking and outlet check-in status, and every second tick, once
 * enabled, checks logout time. On data-sync ticks with a connection, it briefly holds a wake lock,
 * broadcasts REPEATED_SYNC inside this package, refreshes the Firebase token and processes pending
 * notifications. The counters are static, so they start over whenever the process restarts.
 */
package com.renroza.salesdiary.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.firebase.FirebaseUtils;
import com.renroza.salesdiary.firebase.NotificationPopup;
import com.renroza.salesdiary.util.ConnectivityHelper;

import in.renroza.base.errorlog.BaseLogger;

public class DataSyncAlarmReceiver extends BroadcastReceiver {

public static final BaseLogger aLog=BaseLogger.getLogger("DataSyncAlarmReceiver");

    /**
     * Tick counter starting at 1. Ticks first run 1 to 6, and tick 6 passes both modulo tests and
     * resets the counter to 1, which finally makes 2. Later cycles therefore run 2 to 6, so data
     * sync fires every fifth tick after the first six.
     */
    public static int MasterCount= 1;
    public static int TRACK_SYNC_FREQ_COUNT = 2;
    public static int DATA_SYNC_FREQ_COUNT = 6;
    public static int MASTER_DATA_SYNC_FREQ_COUNT = 6;
    /**
     * Stays false until the first counter reset, so the logout check is skipped for the first
     * cycle after process start.
     */
    public static boolean AllowLogOut=false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            Log.d("sd_alarm_called", "Called");
            if(MasterCount % TRACK_SYNC_FREQ_COUNT == 0 && AllowLogOut){
                MainActivity.checkLogoutTime(context);
            }

            LocationTracker.Initialize(context);
            LocationTracker.getInstance().CheckLocationUpdateStatus();
            LocationTracker.getInstance().updateOutletCheckinStatus();

            if(ConnectivityHelper.isConnected(context,false) && MasterCount % DATA_SYNC_FREQ_COUNT == 0) {
                try{
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "salesdiary:WakeLockTag");
                    // The timeout form releases the partial wake lock by itself after one second,
                    // so no release call follows.
                    wakeLock.acquire(1000);
                }catch (Exception e){
                    e.printStackTrace();
                }

                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.renroza.salesdiary.REPEATED_SYNC");
                // Setting the package limits the broadcast to receivers inside this app.
                broadcast_intent.setPackage(context.getPackageName());
                context.sendBroadcast(broadcast_intent);
                FirebaseUtils.RefreshFirebaseToken(context);
                NotificationPopup.generateNotificationFromConfiguration(context);
                NotificationPopup.displayNotShownNotification(context);
                NotificationPopup.ShowNotificationPopup(true);
            }

            if(MasterCount >= MASTER_DATA_SYNC_FREQ_COUNT){
                MasterCount=1;
                AllowLogOut=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Incrementing in finally keeps the counter moving even when a step above throws.
            MasterCount++;
        }
    }
}
