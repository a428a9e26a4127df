package com.renroza.salesdiary.print;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;

/**
 * Started just before a document goes to the print manager. It checks the app's print jobs every
 * few seconds, logs their states, and stops itself once no job is queued or printing any more.
 */
public class PrintJobMonitorService extends Service implements Runnable {
    private static final int POLL_PERIOD = 3000;
    private PrintManager mgr = null;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        mgr = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this, POLL_PERIOD);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void run() {
        boolean active = false;
        for (PrintJob job : mgr.getPrintJobs()) {
            Log.d(getClass().getSimpleName(), job.getInfo().getLabel() + " : " + job.getInfo().getState());
            if (job.isQueued() || job.isStarted() || job.isBlocked()) {
                active = true;
            }
        }
        if (active) {
            handler.postDelayed(this, POLL_PERIOD);
        } else {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
