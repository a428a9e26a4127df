/*
 * Receives Firebase Cloud Messaging data messages, stores each one as a row in NotificationDB and
 * posts a system notification built from that row. onMessageReceived hands the data map to
 * processNotification. Its first background callable reads the payload, downloads any image_url
 * and creates the row. Its second callable sends a count-update broadcast and calls
 * showNotification with the row id, which both callables share through a one-element array.
 * showNotification reloads the row, downloadImageNotification decodes its image, and
 * displayNotification picks the tap intents, large icon and layout, posting only while the row's
 * config_json has no true "shown" flag and then storing that flag with a shown_time.
 */
package com.renroza.salesdiary.firebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.Base64Helper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SalesdiaryFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Downloads and decodes an image, returning null when the URL is malformed, the request or
     * read throws, or BitmapFactory cannot decode the bytes, so callers must handle a null bitmap;
     * here it is called only from callables passed to PerformBackGroundTask, since it blocks on
     * the network.
     */
    public static Bitmap getBitmapfromUrl(String imageUrl){
        try {
            URL url = new URL(imageUrl);
            // The connection is wrapped by Firebase Performance Monitoring's instrument call so
            // the request is recorded as a network trace; the cast holds for http and https URLs,
            // and any other scheme throws ClassCastException into the catch below, which returns
            // null.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            try {
                connection.setDoInput(true);
                connection.connect();
                // The stream is closed by try-with-resources before the outer finally disconnects,
                // on both the success and the exception path.
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } finally {
                connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Exceptions thrown out of processNotification are printed and dropped so they do not
        // leave onMessageReceived; only the data map of the message is used, never its
        // notification payload.
        try {
            Log.d("SD_FB_MSG", "From: " + remoteMessage.getFrom());
            processNotification(remoteMessage.getData());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Every payload key is optional: missing keys fall back to empty strings, the current user,
     * today's date, an empty config or notification id 0, and the data map is read only inside the
     * first callable.
     */
    private void processNotification(final Map<String,String> data) throws Exception {
        // Create notifications in the database
        final int[] notification_id = {0};

        // notification_id is a one-element array because anonymous callables can only capture
        // effectively final locals; the first callable writes the row id into it and the second
        // passes that value to showNotification.
        BaseFragment.PerformBackGroundTask(MainActivity.mContext, "Generating Notification",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        JSONObject config = new JSONObject();
                        // The current user's id is used unless the payload carries user_id; a
                        // non-numeric user_id or notification_id makes parseInt throw out of
                        // call(), and no row is created.
                        int user_id = OEUser.current(getApplicationContext()).getUserId();
                        if (data.containsKey("notification_id")) {
                            notification_id[0] = Integer.parseInt(Objects.requireNonNull(data.get("notification_id")));
                        }
                        String message = "";
                        if (data.containsKey("message")) {
                            message = data.get("message");
                        }
                        String category = "";
                        if (data.containsKey("category")) {
                            category = data.get("category");
                        }
                        String trigger_type = "";
                        if (data.containsKey("trigger_type")) {
                            trigger_type = data.get("trigger_type");
                        }
                        if (data.containsKey("config_json")) {
                            // config_json must be the text of a JSON object; a JSON array or
                            // invalid text makes the JSONObject constructor throw before the row
                            // is created.
                            config = new JSONObject(Objects.requireNonNull(data.get("config_json")));
                        }

                        Bitmap bitmap = null;
                        // An empty image_url is treated like a missing one; a non-string value is
                        // converted to text by getString rather than rejected.
                        if (config.has("image_url") && ! config.getString("image_url") . equalsIgnoreCase("")){
                            // The image is fetched here so a copy can be stored in the row;
                            // downloadImageNotification prefers that stored copy over fetching
                            // image_url again.
                            bitmap = getBitmapfromUrl(config.getString("image_url"));
                        }

                        if (data.containsKey("user_id")) {
                            user_id = Integer.parseInt(Objects.requireNonNull(data.get("user_id")));
                        }

                        // A payload date is stored exactly as given, with no parsing or format
                        // check; only its absence falls back to OEDate.getDate().
                        String date = OEDate.getDate();
                        if (data.containsKey("date")) {
                            date = data.get("date");
                        }

                        // Only a true "auto" clears the static MainActivity.autoNotification flag;
                        // false or absent leaves it unchanged, and a value that is neither a
                        // boolean nor "true"/"false" text makes getBoolean throw.
                        if (config.has("auto") && config.getBoolean("auto")){
                            MainActivity.autoNotification = false;
                        }

                        OEValues values = new OEValues();
                        values.put("message", message);
                        values.put("category", category);
                        values.put("trigger_type", trigger_type);
                        values.put("date", date);
                        values.put("user_id", user_id);
                        // The whole config is stored, image_url included, so displayNotification
                        // can later read action, link, sub_message, rel_id and the shown flag from
                        // the row.
                        values.put("config_json", config);

                        if (bitmap != null){
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The downloaded image is re-encoded as JPEG at quality 80, which
                            // drops any transparency, and stored as Base64 text in the image
                            // column that downloadImageNotification reads back.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                            String encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                            values.put("image", encodedImage);
                        }

                        NotificationDB notificationDB = new NotificationDB(getApplicationContext());

                        // A positive notification_id from the payload becomes the row's id, so 42
                        // gives row 42; zero or an absent key lets create assign the id, whose
                        // long result is cast to int for the second callable.
                        if (notification_id[0] > 0) {
                            values.put("id", notification_id[0]);
                            notificationDB.create(values, OEDatabase.SYNC_STATUS.UN_SYNCED);
                        } else {
                            notification_id[0] = (int) notificationDB.create(values, OEDatabase.SYNC_STATUS.UN_SYNCED);
                        }

                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The count-update broadcast goes out only while ForegroundService appears
                        // in the running-services list, one broadcast for each matching entry.
                        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                            if ("com.renroza.salesdiary.main.ForegroundService".equalsIgnoreCase(service.service.getClassName())) {
                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                intent.putExtra("status", "update_notification_count");
                                // It is sent through MainActivity.mContext, the static context
                                // also passed to PerformBackGroundTask above.
                                MainActivity.mContext.sendBroadcast(intent);//for updating notification count
                            }
                        }
                        // showNotification is called whether or not ForegroundService is running,
                        // with the id held in notification_id[0].
                        showNotification(getApplicationContext(), notification_id[0]);
                        return null;
                    }
                });

    }

    /**
     * Reloads the row by local id and hands it to downloadImageNotification; exceptions from the
     * lookup or from scheduling are printed rather than thrown, so callers get no signal that
     * nothing was shown.
     */
    public static void showNotification(final Context context, final int id){
        try {
            NotificationDB notificationDB = new NotificationDB(context);
            final OEDataRow notificationRow = notificationDB.select(id);
            downloadImageNotification(notificationRow, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The image is decoded and displayNotification is called inside the same first callable, so
     * the notification is built and posted within that background task; bitmap is a one-element
     * array so the callable can assign it.
     */
    private static void downloadImageNotification(final OEDataRow row , final  Context context) {
        final Bitmap[] bitmap = {null};

        BaseFragment.PerformBackGroundTask(context, "Fetching Notification Image",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // A stored Base64 image wins; image_url is downloaded only when the row
                        // has no image field.
                        if (row.hasField("image")){
                            bitmap[0] = Base64Helper.getBitmapImage(context, row.getString("image"));
                        }
                        else if (row.hasField("config_json") && row.getJSON("config_json").has("image_url") && ! row.getJSON("config_json").getString("image_url").equalsIgnoreCase("")){
                            String imageInString = row.getJSON("config_json").getString("image_url");
                            bitmap[0] = getBitmapfromUrl(imageInString);
                        }
                        // bitmap[0] stays null when neither source yields an image, and
                        // displayNotification then uses the text layout instead of the picture
                        // layout.
                        displayNotification(row, context, bitmap);
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
                        boolean isServiceRunning = false;
                        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                            if ("com.renroza.salesdiary.main.ForegroundService".equalsIgnoreCase(service.service.getClassName())) {
                               isServiceRunning = true;
                            }
                        }
                        // notificationSyncMethod runs at most once, after the whole list is
                        // scanned, and only when ForegroundService is listed.
                        if (isServiceRunning)
                            NotificationPopup.notificationSyncMethod(context); // For notification sync status update
                        return null;
                    }
                });

    }


    /**
     * Posting is skipped when config_json already has shown set to true, but the shown flag and
     * shown_time are written back in every call that gets that far.
     */
    private static void displayNotification(OEDataRow row, Context context, Bitmap[] bitmap) throws Exception {
        JSONObject config = row.getJSON("config_json");
        // action and sub_message count as absent when empty: an absent sub_message gives empty
        // content text, and an absent action gives an intent without an action and the default
        // large icon.
        String action = (config != null && config.has("action") && !config.getString("action").equalsIgnoreCase("")) ? config.getString("action") : "";
        String sub_msg = (config != null && config.has("sub_message") && !config.getString("sub_message").equalsIgnoreCase("")) ? config.getString("sub_message") : "";

        PendingIntent pendingIntent;

        // A non-empty link opens that URI with ACTION_VIEW in whichever app handles it, instead of
        // MainActivity; the extras carry the local id and the mid.
        if (config != null && config.has("link") && !config.getString("link").equalsIgnoreCase("")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(config.getString("link")));
            intent.putExtra("notification_id", row.getInt("id"));
            intent.putExtra("notification_mid", row.getString("mid"));
            // The row id is the request code because intents are matched without their extras,
            // so each notification with the same link keeps its own PendingIntent and extras.
            pendingIntent = PendingIntent.getActivity(context, row.getInt("id"), intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            if (!action.equalsIgnoreCase(""))
                intent.setAction(action);
            intent.putExtra("notification_id", row.getInt("id"));
            intent.putExtra("notification_mid", row.getString("mid"));
            // Setting the type to mid makes intents for different rows unequal under
            // Intent.filterEquals, which ignores extras, so request code 0 still yields a separate
            // PendingIntent per mid instead of reusing the first one with its extras.
            intent.setType(row.getString("mid"));
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // replaces any existing task so MainActivity starts fresh with these extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = null;
        // The app icon is the default large icon; known action names replace it below, and any
        // other action keeps it.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.salesdiary_icon_small);
        // Names match ignoring case except "Change Request", a case-sensitive substring test
        // placed after Attendance and Outlet, so "Outlet Change Request" passes the Outlet check
        // by and gets the request icon, while "outlet" alone gets the retailer icon.
        if (!action.equalsIgnoreCase("")){
            if (action.equalsIgnoreCase("Attendance")) {
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context, R.drawable.ic_attendance_home);
            }
            else if (action.equalsIgnoreCase("Outlet")) {
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_menu_retailers);
            }
            else if (action.contains("Change Request"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.request);
            else if (action.equalsIgnoreCase("Dashboard"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_dashboard);
            else if (action.equalsIgnoreCase("Assessment"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.icon_assessment);
            else if (action.equalsIgnoreCase("Asset"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_asset);
            else if (action.equalsIgnoreCase("Schemes"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.scheme_icon);
            else if (action.equalsIgnoreCase("Expense"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_expense);
            else if (action.equalsIgnoreCase("Product Complaint"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.icon_complaint);
            else if (action.equalsIgnoreCase("Product"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.scheme_icon);
            else if (action.equalsIgnoreCase("Beat"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.beatplan);
            else if (action.equalsIgnoreCase("Leave"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_leave);
            else if (action.equalsIgnoreCase("Journey Plan"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_menu_monthly_plan);
            else if (action.equalsIgnoreCase("Service Ticket Updated"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_service);
            else if (action.equalsIgnoreCase("Secondary Order"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_menu_orders);
            else if(action.equalsIgnoreCase("Invoice Details"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_invoice_icon);
            else if(action.equalsIgnoreCase("Primary Order"))
                largeIcon = Base64Helper.getBitmapFromVectorDrawable(context,R.drawable.ic_primary_order);
        }
        // Leave requests get Approve and Reject buttons and are posted here directly unless the row
        // is already shown; the same id is used again below, so any later post replaces this one
        // instead of adding a second.
        if (row.getString("category").equalsIgnoreCase("Leave Request")) {
            // The leave layout ignores any image and uses the category as its title and
            // sub_message as its text.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Tapping the body opens MainActivity with action Leave and no extras, through request
            // code 0.
            Intent acceptIntent = new Intent(context, MainActivity.class);
            acceptIntent.setAction("Leave");
            acceptIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent acceptPendingIntent = PendingIntent.getActivity(context, 0, acceptIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("Leave");
            intent.putExtra("action", "Approve");
            intent.putExtra("id", row.getInt("id"));
            // rel_id is attached only when it is a positive integer, so MainActivity gets no
            // rel_id extra for 0, negative or absent values.
            if (row.hasField("config_json") && row.getJSON("config_json") != null && row.getJSON("config_json").has("rel_id") && row.getJSON("config_json").getInt("rel_id") > 0)
                intent.putExtra("rel_id", row.getJSON("config_json").getInt("rel_id"));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request codes 2*id+1 and 2*id+2 keep the Approve and Reject PendingIntents apart, also
            // across rows, since their intents differ only in extras, which are not compared.
            PendingIntent agreePendingIntent = PendingIntent.getActivity(context, row.getInt("id") * 2 + 1, intent, PendingIntent.FLAG_IMMUTABLE);

            Intent rejectIntent = new Intent(context, MainActivity.class);
            rejectIntent.setAction("Leave");
            rejectIntent.putExtra("action", "Reject");
            rejectIntent.putExtra("id", row.getInt("id"));
            if (row.hasField("config_json") && row.getJSON("config_json") != null && row.getJSON("config_json").has("rel_id") && row.getJSON("config_json").getInt("rel_id") > 0)
                rejectIntent.putExtra("rel_id", row.getJSON("config_json").getInt("rel_id"));
            rejectIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // For row id 7 Approve uses request code 15 and Reject 16, and row 8 continues with 17
            // and 18.
            PendingIntent rejectPendingIntent = PendingIntent.getActivity(context, row.getInt("id") * 2 + 2, rejectIntent, PendingIntent.FLAG_IMMUTABLE);
            // Both branches build the same leave notification; only API 26 and later set the
            // channel id, which must name a channel created by createDefaultNotificationChannel
            // for the notification to appear.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // for API level 26 and above
                notification = new Notification.
                        Builder(context).
                        setContentTitle(row.getString("category")).
                        setContentText(sub_msg).
                        setSmallIcon(R.drawable.salesdiary_icon_small). // notification icon
                        setLargeIcon(largeIcon).
                        setSound(defaultSoundUri). // Play default notification sound
                        setContentIntent(acceptPendingIntent). // notification intent
                        setAutoCancel(true). // cancel notification after click
                        setChannelId("default_channel_id").
                        addAction(R.drawable.ic_reject, "Reject", rejectPendingIntent). // Add reject action
                        addAction(R.drawable.ic_approve, "Approve", agreePendingIntent). // Add approve action
                        build();
            } else {//previous to API level 26
                notification = new Notification.Builder(context).
                        setContentTitle(row.getString("category")).
                        setContentText(sub_msg).
                        setSmallIcon(R.drawable.salesdiary_icon_small). // notification icon
                        setLargeIcon(largeIcon).
                        setSound(defaultSoundUri). // Play default notification sound
                        setContentIntent(acceptPendingIntent). // notification intent
                        setAutoCancel(true). // cancel notification after click
                        addAction(R.drawable.ic_reject, "Reject", rejectPendingIntent). // Add reject action
                        addAction(R.drawable.ic_approve, "Approve", agreePendingIntent). // Add approve action
                        build();
            }

            // This first post checks the row as loaded before any update, so a leave request
            // already marked shown is not announced again.
            if(!(row.hasField("config_json") && row.getJSON("config_json").has("shown") && row.getJSON("config_json").getBoolean("shown"))){
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(row.getInt("id"), notification);
            }
        }
        else if (bitmap[0] != null){
            // With an image, the picture is shown in BigPictureStyle under the message title, and
            // tapping uses the link or MainActivity intent chosen above.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // for API level 26 and above
                notification = new Notification.Builder(context)
                        .setTicker("SalesDiary")
                        .setSmallIcon(R.drawable.salesdiary_icon_small)
                        .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap[0]))
                        .setSound(sound) // Play default notification sound
                        .setContentTitle(row.getString("message"))
                        .setContentText(sub_msg)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setLargeIcon(largeIcon)
                        .setChannelId("default_channel_id")
                        .build();
            }
            else { //previous to API level 26
                notification = new Notification.Builder(context)
                        .setTicker("SalesDiary")
                        .setSmallIcon(R.drawable.salesdiary_icon_small)
                        .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap[0]))
                        .setSound(sound) // Play default notification sound
                        .setContentTitle(row.getString("message"))
                        .setContentText(sub_msg)
                        .setLargeIcon(largeIcon)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();
            }
        }
        else{
            // Without an image, sub_message is also set as BigTextStyle text, so long text can be
            // expanded instead of being cut to one line.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // for API level 26 and above
                notification = new Notification.Builder(context)
                        .setTicker("SalesDiary")
                        .setSmallIcon(R.drawable.salesdiary_icon_small)
                        .setLargeIcon(largeIcon)
                        .setSound(sound) // Play default notification sound
                        .setContentTitle(row.getString("message"))
                        .setContentText(sub_msg)
                        .setStyle(new Notification.BigTextStyle().bigText(sub_msg))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setChannelId("default_channel_id")
                        .build();
            }
            else { //previous to API level 26
                notification = new Notification.Builder(context)
                        .setTicker("SalesDiary")
                        .setSmallIcon(R.drawable.salesdiary_icon_small)
                        .setSound(sound) // Play default notification sound
                        .setLargeIcon(largeIcon)
                        .setContentTitle(row.getString("message"))
                        .setContentText(sub_msg)
                        .setStyle(new Notification.BigTextStyle().bigText(sub_msg))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();
            }
        }

        // Also update the "shown" flag in config json in NotificationDB
        row = new NotificationDB(context).select(row.getString("mid"));

        // The row is reloaded by mid before this check, so the shown flag reflects what is stored
        // now; the id, config_json and update below all come from the reloaded row.
        if (notification != null){
            // A first call for a row without a shown flag posts and then stores shown=true; a
            // second call for the same row skips both notify calls but still rewrites config_json
            // and shown_time.
            if(!(row.hasField("config_json") && row.getJSON("config_json").has("shown") && row.getJSON("config_json").getBoolean("shown"))){
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(row.getInt("id"), notification);
            }
        }

        JSONObject json = row.getJSON("config_json");
        // A row without config_json gets a new object so the shown flag can still be stored.
        if (json == null){
            json = new JSONObject();
        }
        json.put("shown", true);

        OEValues values = new OEValues();
        values.put("config_json", json);
        values.put("shown_time", OEDate.getLocalDateTime());
        NotificationDB notificationDB = new NotificationDB(context);
        // The update is marked UN_SYNCED, like the create in processNotification.
        notificationDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
    }

    /**
     * Registers the two channels and does nothing below API 26, where channels do not exist; it
     * has to run before a notification with channel id default_channel_id is posted.
     */
    public static void createDefaultNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // foreground_channel uses low importance with lights, vibration and badge off, so its
            // notifications make no sound or vibration.
            NotificationChannel foregroundChannel = new NotificationChannel("foreground_channel", "Foreground Channel", NotificationManager.IMPORTANCE_LOW);
            foregroundChannel.enableLights(false);
            foregroundChannel.enableVibration(false);
            foregroundChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(foregroundChannel);
            NotificationChannel defaultChannel = new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.enableLights(true);
            defaultChannel.setLightColor(Color.RED);
            defaultChannel.enableVibration(true);
            // Vibration patterns alternate off and on times in milliseconds, starting with a
            // delay: wait 100, vibrate 200, wait 300, vibrate 400 and so on, 2800 ms in all.
            long[] pattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
            defaultChannel.setVibrationPattern(pattern);
            // Once a channel exists, the system keeps its lights and vibration settings, and
            // calling this again with new values does not change them.
            notificationManager.createNotificationChannel(defaultChannel);

        }
    }
}
