package com.renroza.salesdiary.base.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renroza.salesdiary.device.ApplicationDB;

import in.renroza.base.orm.OEValues;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What a phone gives the location tracker and Robolectric does not: Play services present, a sticky
 * battery status, and the tracker's GPS priority in the company's application settings (the
 * stand-in's application record has none). Activities are recorded through the tracker, so tests
 * that record one use this.
 */
public final class TrackingDevice {

    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    public static void prepare(Context context) throws Exception {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ApplicationDB applications = new ApplicationDB(context);
        OEValues settings = new OEValues();
        settings.put("gps_priority", "PRIORITY_HIGH_ACCURACY");
        applications.update(settings, applications.select().get(0).getInt("id"));
    }
}
