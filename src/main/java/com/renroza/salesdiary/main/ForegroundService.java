/*
 * Keeps the app running as a foreground service while a user is logged in, showing a minimal
 * notification with the user's name. When no one is logged in at creation, it stops itself at
 * once. onStartCommand returns START_STICKY, so the system recreates the service after killing it.
 */
package com.renroza.salesdiary.main;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;

import in.renroza.base.user.OEUser;

public class ForegroundService extends Service {
    private int NOTIFICATION_ID = 343;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("ForegroundService","onStartCommand!");
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(MainActivity.LoggedIn){
            // From Android Q on, the service starts with the location type, which the manifest
            // must also declare for this service or the call throws.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
                startForeground(NOTIFICATION_ID, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(NOTIFICATION_ID, getNotification());
            Log.d("ForegroundService","onCreate!");
        }else{
            stopSelf();
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ForegroundService","onDestroy!");
    }

   private Notification getNotification() {
        // Falls back to plain "Logged In" if the current user or its name cannot be read.
        String username="";
        try {
            username = OEUser.current(getApplicationContext()).getName()+" Logged In";
        }catch (Exception e){
            e.printStackTrace();
            username = "Logged In";
        }

       // On Android O and later, the foreground_channel channel must already exist for this
       // notification to show. VISIBILITY_SECRET hides it on the lock screen.
       return new NotificationCompat.Builder(getApplicationContext(), "foreground_channel")
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.cyan_blue))
                .setSmallIcon(R.drawable.salesdiary_icon_small)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentTitle(username).build();
    }
}
