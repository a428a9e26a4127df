/*
 * Debounces list item clicks like SingleClickListener, but every click, accepted or not, restarts
 * the 1500 ms window. For example, clicks at 10000, 11000, 12000 and 13600 ms run, skip, skip and
 * run.
 */
package com.renroza.salesdiary.base.widgets;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

public abstract class SingleItemClickListener implements AdapterView.OnItemClickListener {

        private static final long THRESHOLD_MILLIS = 1500L;
        private long lastClickMillis = 0L;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            long currentClickMillis = SystemClock.elapsedRealtime();

            if ((currentClickMillis - lastClickMillis) > THRESHOLD_MILLIS)
            {
                try
                {
                    onItemClicked(parent, view, position, id);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // Updated outside the if, so steady taps under 1500 ms apart stay ignored.
            lastClickMillis = currentClickMillis;
        }

        public abstract void onItemClicked(AdapterView<?> parent, View view, final int position, long id) throws Exception;
    }
