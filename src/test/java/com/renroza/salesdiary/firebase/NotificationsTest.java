/*
 * Tests push notifications end to end. push feeds a data bundle to the Firebase messaging service
 * as a delivered message, and the tests then read back the NotificationDB row and the
 * notifications posted to the shadow NotificationManager. Other tests open the inbox from the home
 * badge and call its row-click handler directly with a row that holds only an action, then check
 * which fragment became current. The re-post test writes rows straight to the database and calls
 * the static NotificationPopup entry point. Each test gets its own harness, started before it and
 * stopped after it.
 */
package com.renroza.salesdiary.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.hrattendance.HrAttendanceCalendar;
import com.renroza.salesdiary.hrattendance.TeamAttendance;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.products.ProductsList;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A push stored and shown, the inbox and its routing by action (gated by the role's
 * modules), the re-post of stored notifications not yet shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class NotificationsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private List<Notification> shown() {
        // Every notification posted so far, as the shadow manager reports them. The tests poll
        // this with waitUntil rather than reading it once.
        return shadowOf((NotificationManager) app.main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A push from the server, as Firebase hands it to the app. */
    private void push(String id, String message, String category, String configJson) {
        // The keys mirror the server's data payload, and trigger_type is fixed to Role for every
        // push.
        Bundle data = new Bundle();
        data.putString("notification_id", id);
        data.putString("message", message);
        data.putString("category", category);
        data.putString("trigger_type", "Role");
        data.putString("config_json", configJson);
        // Builds a new service instance for each push through Robolectric, so its onCreate runs
        // before the message is handled.
        Robolectric.buildService(SalesdiaryFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushIsStoredShownAndItsTapOpensTheInbox() throws Exception {
        app.loginToHome();
        push("41", "New scheme live", "Schemes", "{\"action\":\"Schemes\",\"sub_message\":\"Festive offer\",\"type\":\"text\"}");
        app.waitUntil("the system notification", () -> !shown().isEmpty());
        // The notification_id string becomes the row's id, so 41 here reads back the stored
        // record.
        OEDataRow row = new NotificationDB(app.main).select(41);
        assertEquals("New scheme live", row.getString("message"));
        assertEquals("Schemes", row.getJSON("config_json").getString("action"));
        Notification notification = shown().get(0);
        assertEquals("New scheme live", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The user taps it: MainActivity starts afresh with the notification's extras and opens the inbox.
        notification.contentIntent.send();
        // Drains the activities started so far, skipping any without a notification_id extra,
        // until it reaches the tap's own intent or null.
        Intent tap;
        do tap = shadowOf(app.main.getApplication()).getNextStartedActivity();
        while (tap != null && !tap.hasExtra("notification_id"));
        // A new MainActivity built from that intent plays the part of the app being relaunched by
        // the tap.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        app.idle();
        assertTrue(reopened.getSupportFragmentManager().findFragmentById(R.id.mainframe) instanceof NotificationList);
    }

    /** The home's notification badge opens the inbox; a tapped row opens the screen its action names. */
    private NotificationList inboxFromBadge(String... modules) {
        // Modules are set before login, so the home built at login reflects them.
        app.server.setModules(modules);
        app.loginToHome();
        ((View) app.view(R.id.notification_count).getParent()).performClick();
        app.idle();
        return (NotificationList) app.current();
    }

    private Class<?> tap(NotificationList inbox, String action) throws Exception {
        // A bare row carrying only config_json, which is all the click handler is given in these
        // tests.
        OEDataRow row = new OEDataRow();
        row.put("config_json", new JSONObject().put("action", action));
        inbox.onListViewItemClicked(row);
        app.idle();
        // The class of whatever fragment is current after the click, which the callers compare
        // with the expected screen.
        return app.current().getClass();
    }

    @Test
    public void actionsOpenTheirScreensAndAttendanceFollowsTheRole() throws Exception {
        // The user's own attendance calendar reads the seed user's employee record (synced with module_attendance).
        NotificationList inbox = inboxFromBadge("module_retailer", "module_products", "module_attendance");
        assertEquals(ProductsList.class, tap(inbox, "Product"));
        // With module_attendance, the Attendance action opens the user's own calendar;
        // teamModuleOpensTeamAttendance shows the team module sending the same action to
        // TeamAttendance.
        assertEquals(HrAttendanceCalendar.class, tap(inbox, "Attendance"));
    }

    @Test
    public void teamModuleOpensTeamAttendance() throws Exception {
        NotificationList inbox = inboxFromBadge("module_retailer", "module_manage_team");
        assertEquals(TeamAttendance.class, tap(inbox, "Attendance"));
    }

    @Test
    public void onlyUnshownNotificationsAreReposted() throws Exception {
        app.loginToHome();
        NotificationDB db = new NotificationDB(app.main);
        for (String name : new String[]{"Seen", "Pending"}) {
            OEValues v = new OEValues();
            v.put("message", name);
            v.put("category", "Outlet");
            // Only Seen is marked shown in its config_json, so Pending is the single candidate for
            // re-posting.
            v.put("config_json", new JSONObject().put("type", "text").put("shown", name.equals("Seen")));
            db.create(v, OEDatabase.SYNC_STATUS.UN_SYNCED);
        }
        // As the sync alarm (DataSyncAlarmReceiver) calls it.
        NotificationPopup.displayNotShownNotification(app.main);
        app.waitUntil("the system notification", () -> !shown().isEmpty());
        // Idles after the first post, so a second, wrongly posted notification would be caught by
        // the size check.
        app.idle();
        assertEquals(1, shown().size());
        assertEquals("Pending", shown().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Posting also writes shown as true back into Pending's config_json.
        assertTrue(db.select("message = ?", new String[]{"Pending"}).get(0).getJSON("config_json").getBoolean("shown"));
    }

    @Test
    public void approveOfALeaveRequestActsOnThatRequest() throws Exception {
        app.loginToHome();
        push("41", "Leave from 20 Dec", "Leave Request", "{\"type\":\"text\",\"rel_id\":70}");
        push("42", "Leave from 22 Dec", "Leave Request", "{\"type\":\"text\",\"rel_id\":71}");
        app.waitUntil("both leave notifications", () -> shown().size() == 2);
        // Each request's buttons act on that request, whichever was posted first.
        StringBuilder buttons = new StringBuilder();
        // Looks each notification up by the notification_id sent with its push, so those ids
        // double as system notification ids.
        for (int id : new int[]{41, 42})
            for (Notification.Action action : shadowOf((NotificationManager) app.main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id).actions) {
                Intent tap = shadowOf(action.actionIntent).getSavedIntent();
                // Each button's pending intent carries the action name and, under id, the
                // notification id (41 or 42), not the rel_id. A value of 0 would mean the extra is
                // missing.
                buttons.append(action.title).append(": ").append(tap.getStringExtra("action")).append(" ").append(tap.getIntExtra("id", 0)).append("; ");
            }
        assertEquals("Reject: Reject 41; Approve: Approve 41; Reject: Reject 42; Approve: Approve 42; ", buttons.toString());
    }
}
