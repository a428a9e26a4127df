/*
 * Turns an alarm broadcast into a local "Check-in Pending!" notification for an outlet. It reads
 * an optional rel_id extra, stores a notification row in NotificationDB marked un-synced, and then
 * passes the new row's id to SalesdiaryFirebaseMessagingService for display. Any failure, such as
 * a missing current user, is only printed, and then nothing is shown.
 */
package com.renroza.salesdiary.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renroza.salesdiary.firebase.NotificationDB;
import com.renroza.salesdiary.firebase.SalesdiaryFirebaseMessagingService;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import org.json.JSONObject;

public class AlertExactAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlertExactAlarmReceiver","Alarm triggered!");
        try {
            NotificationDB notificationDB=new NotificationDB(context);
            Bundle bundle=new Bundle();
            bundle=intent.getExtras();
            int rel_id=0;
            // rel_id stays 0 when the intent has no extras or no rel_id key, so the stored row
            // then points at id 0 of res_retailer.
            if(bundle!=null && bundle.containsKey("rel_id")){
                rel_id=bundle.getInt("rel_id");
            }
            OEValues values=new OEValues();
            values.put("message","Check-in Pending!");
            values.put("user_id", OEUser.current(context).getUserId());
            values.put("date", OEDate.getDate());
            values.put("category","Outlet");
            values.put("trigger_type","Role");
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("sub_message","Kindly validate your presence...");
            jsonObject.put("type","text");
            jsonObject.put("action","Outlet");
            jsonObject.put("link","");
            jsonObject.put("banner",false);
            jsonObject.put("banner_shown",false);
            jsonObject.put("image_url","");
            jsonObject.put("auto",true);
            jsonObject.put("shown",false);
            jsonObject.put("action_performed",false);
            jsonObject.put("opened",false);
            // rel_table and rel_id tie the notification to the res_retailer row named by the
            // alarm's extra.
            jsonObject.put("rel_table","res_retailer");
            jsonObject.put("rel_id",rel_id);
            values.put("config_json",jsonObject);
            // The row is created before showNotification runs, so that call receives the id of a
            // stored row; the long local id is narrowed to int for it.
            long id=notificationDB.create(values, OEDatabase.SYNC_STATUS.UN_SYNCED);
            SalesdiaryFirebaseMessagingService.showNotification(context,(int)id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
