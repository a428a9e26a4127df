/*
 * Debounces clicks: onClicked runs only if more than 1500 ms have passed since the last accepted
 * click. For example, clicks at 10000, 11000 and 11600 ms run, skip and run.
 */
package com.renroza.salesdiary.base.widgets;

import android.os.SystemClock;
import android.view.View;

public abstract class SingleClickListener implements View.OnClickListener {
    private static final long THRESHOLD_MILLIS = 1500L;
    private long lastClickMillis = 0L;

    @Override
    public void onClick(View v)
    {
        long currentClickMillis = SystemClock.elapsedRealtime();

        if ((currentClickMillis - lastClickMillis) > THRESHOLD_MILLIS)
        {
            try
            {
                onClicked(v);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            // Set even if onClicked threw; ignored clicks leave it unchanged.
            lastClickMillis = currentClickMillis;
        }
    }

    public abstract void onClicked(View v) throws Exception;
}
