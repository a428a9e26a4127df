/*
 * Application class that starts a Firebase messaging token fetch at launch, keeps the server
 * wrapper used by the base framework, and builds message ids for locally created records.
 * GenerateMID joins the company key, the current time, a device id read once from DeviceDB and
 * cached, and the caller's local id. The current user comes from SalesDiaryAccountManager. A
 * StrongloopWrapper is supplied whenever no server wrapper has been set.
 */
package com.renroza.salesdiary.main;

import android.content.Context;
import android.util.Log;

import com.renroza.salesdiary.base.auth.SalesDiaryAccountManager;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import in.renroza.base.helpers.BaseApplication;
import in.renroza.base.helpers.BaseMainActivity;
import in.renroza.base.helpers.ServerWrapper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;

import java.util.Calendar;
import java.util.List;

public class App extends BaseApplication {
    public static final String TAG = "App";
    /**
     * Cached device id, where 0 means not found yet. Once it is set above 0, every later
     * GenerateMID call reuses it without a database read.
     */
    private int device_id = 0;

    /**
     * Holds the token fetched at launch. It stays empty until the asynchronous task succeeds, and
     * a failed fetch leaves it unchanged.
     */
    public static String current_firebase_token="";

    @Override
    public void onCreate() {
        Log.d(TAG, "App->onCreate()");
        super.onCreate();

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FIREBASE TOKEN ERROR", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        current_firebase_token=task.getResult();
                    }
                });
    }

    @Override
    public ServerWrapper getOEInstance() {
        return mOEInstance;
    }

    @Override
    public void setOEInstance(ServerWrapper OEInstance) {
        mOEInstance = OEInstance;
    }


    /**
     * Returns MID_millis_device_localId. For example, company key K, device id 42 and local_id 7
     * give K_<current millis>_42_7. With no device id, MainActivity.Get_Unique_Key() takes the
     * device's place. If building the string throws, only the company key comes back, or
     * "instance" before login.
     */
    @Override
    public String GenerateMID(Context context, String key, long local_id) {
        String MID = "instance";
        try {
            if (OEUser.current(context) != null) {
                MID = OEUser.current(context).getCompanyKey();
            } else {
                Log.e(TAG, "Error GenerateMID called before login");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The tracking_device key never triggers the DeviceDB read, so while no id is cached,
            // such ids carry the unique key instead.
            if(device_id==0 && !key.equalsIgnoreCase("tracking_device")){
                List<OEDataRow> devices = new DeviceDB(context).select();
                if(devices.size()>0){
                    int temp_device_id=devices.get(0).getInt("id");
                    // Only the first device row counts, and an id of 0 or less is ignored, which
                    // leaves the unique-key fallback in use.
                    if(temp_device_id>0){
                        device_id=temp_device_id;
                    }
                }
            }
            if(device_id == 0){
                return MID + "_" + Calendar.getInstance().getTimeInMillis() + "_" + MainActivity.Get_Unique_Key()+"_"
                        + local_id;
            }else{
                return MID + "_" + Calendar.getInstance().getTimeInMillis() + "_" + device_id+"_"
                        + local_id;
            }
        } catch (Exception e) {
            BaseMainActivity.aLog.error("GenerateMID()-" + key + "-" + e.getMessage());
        }

        return MID;
    }

    @Override
    public BaseMainActivity getMain() {
        return BaseMainActivity.activityInstance;
    }

    @Override
    public void setMainActivity(BaseMainActivity mainActivity) {
        App.mainActivity = mainActivity;
    }

    /**
     * Uses the stored wrapper when present. Otherwise it builds a new StrongloopWrapper and
     * returns it without storing it, so each such call creates another.
     */
    @Override
    public ServerWrapper getDefaultServerInstance(Context context) {
        ServerWrapper instance = null;
        if (getOEInstance() == null) {
            instance = new StrongloopWrapper(context);
        } else {
            instance = getOEInstance();
        }
        return instance;
    }

    @Override
    public OEUser getCurrentUser(Context context) {
        return SalesDiaryAccountManager.currentUser(context);
    }

}
