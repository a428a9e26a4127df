/*
 * Defines a local table of location-tracking samples, and builds the status text and battery
 * reading stored with each sample. getModelColumns declares latitude, longitude, device time,
 * provider text, battery and a JSON array log column. getProviderInfo and FetchProviderInfo build
 * one-line status text from MainActivity's location tracker, ConnectivityHelper and the active
 * network. A null location sends the first method to the second. getBatteryLevel reads the sticky
 * battery broadcast and scales it to a percentage.
 */
package com.renroza.salesdiary.base.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.ConnectivityHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class TrackLogDB extends OEDatabase {

    /**
     * Kept from the constructor for the system service lookups below; getBatteryLevel uses its own
     * argument instead.
     */
    protected Context mContext;

    public TrackLogDB(Context mContext) throws Exception {
        super(mContext);
        this.mContext = mContext;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumnList = new ArrayList<>();
        mColumnList.add(new OEColumn("latitude", "Latitude", BaseFields.numeric()));
        mColumnList.add(new OEColumn("longitude", "Longitude", BaseFields.numeric()));
        mColumnList.add(new OEColumn("device_time", "Device Time", BaseFields.datetime()));
        mColumnList.add(new OEColumn("provider", "Provider", BaseFields.varchar(120)));
        mColumnList.add(new OEColumn("battery","Battery",BaseFields.numeric()));
        mColumnList.add(new OEColumn("log", "Log", BaseFields.jsonarray()));
        return mColumnList;
    }

    /**
     * GPS and connection type come first, but only when MainActivity's tracker exists. Then come
     * the fix's provider and the active network's type, state and extra info, joined by " - ", or
     * " - No Network" when there is no active network.
     */
    public String getProviderInfo(Location location){
        String loginfo="";
        if(location!=null) {
            if(MainActivity.getLocationTracker()!=null) {
                loginfo += "GPS :" + MainActivity.getLocationTracker().isGpsEnabled() + " - NETWORK : " + ConnectivityHelper.getConnectionType(mContext);
            }
            loginfo += " - PROVIDER : "+ location.getProvider();

            ConnectivityManager connMgr = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
               loginfo+=" - "+ networkInfo.getTypeName()
                        + " " + networkInfo.getState()
                        + " " + networkInfo.getExtraInfo();
            } else {
                loginfo+=" - No Network";
            }
        } else {
            // Without a fix there is no provider to report, so the text comes from
            // FetchProviderInfo, which reports the Google location client state instead.
            loginfo=FetchProviderInfo();
        }
   return loginfo;
    }

    public String FetchProviderInfo(){
        String loginfo="";
        if(MainActivity.getLocationTracker()!=null) {
            loginfo += "GPS :" + MainActivity.getLocationTracker().isGpsEnabled() + " - NETWORK : " + ConnectivityHelper.getConnectionType(mContext);

            // A non-null fusedLocationClient is reported as CONNECTED. The trailing " -" separates
            // this from the network text added next, which has no leading separator.
            loginfo+=MainActivity.getLocationTracker().fusedLocationClient!=null?" - GoogleLocationClient : CONNECTED -" : " - GoogleLocationClient : OFFLINE -";
        }

        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            loginfo+=networkInfo.getTypeName()
                    + " " + networkInfo.getState()
                    + " " + networkInfo.getExtraInfo();
        } else {
            loginfo+="No Network";
        }
        return loginfo;
    }

    public float getBatteryLevel(Context context) {
        Intent batteryIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, so there is nothing to unregister.
            batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
        } else {
            batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // If either extra is missing, the method returns a neutral 50 percent instead of dividing
        // by -1.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }
        // Scale is the maximum level, so level 45 with scale 100 gives 45.0, and level 3 with
        // scale 4 gives 75.0.
        return ((float)level / (float)scale) * 100.0f;
    }
}
