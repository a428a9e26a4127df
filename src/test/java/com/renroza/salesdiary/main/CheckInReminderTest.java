/*
 * A Robolectric test that seeds a started visit with three check-in slots, logs in, and opens the
 * beat's first retailer through AppSteps. It then picks out the alarms scheduled for
 * AlertExactAlarmReceiver from the shadow AlarmManager. It fires each of their PendingIntents and
 * reads the notifications they store from NotificationDB.
 */
package com.renroza.salesdiary.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.firebase.NotificationDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Opening a retailer with a started multi check-in visit sets one reminder alarm per slot;
 * each stores a "Check-in Pending" notification for that outlet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CheckInReminderTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void eachSlotsAlarmStoresCheckInPendingNotification() throws Exception {
        // The multi check-in feature is switched on along with the visits, beat and retailer
        // modules.
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "feature_configurable_retailer_action", "feature_retailer_checkin", "module_visits", "feature_multi_checkin");
        // The beat's first retailer has a visit started today with three check-in slots.
        JsonObject visit = JsonParser.parseString("{id:81,name:'Visit 81',partner_id:11,partner_type:'retailer',user_id:7,state:'started',"
                + "config_json:'{\"multi_check_in\":[{\"time\":\"09:00 AM\"},{\"time\":\"11:00 AM\"},{\"time\":\"01:00 PM\"}]}'}").getAsJsonObject();
        // Both the planned and the start time are set to today's date, so the visit counts as
        // started today.
        visit.addProperty("planned_time", OEDate.getDate());
        visit.addProperty("start_time", OEDate.getDate());
        app.server.put("partner_visits", visit);
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);

        ComponentName receiver = new ComponentName(app.main, AlertExactAlarmReceiver.class);
        List<PendingIntent> reminders = new ArrayList<>();
        // Only alarms whose saved intent targets AlertExactAlarmReceiver are kept; alarms with a
        // null operation, or with any other target, are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.main.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (alarm.operation != null && receiver.equals(shadowOf(alarm.operation).getSavedIntent().getComponent())) reminders.add(alarm.operation);
        // There must be one alarm for each of the three slots in config_json.
        assertEquals(3, reminders.size());
        // send delivers each intent as if its alarm had gone off, and idle lets the receiver store
        // its rows.
        for (PendingIntent reminder : reminders) reminder.send();
        app.idle();
        List<OEDataRow> rows = new NotificationDB(app.main).select("message = ?", new String[]{"Check-in Pending!"});
        assertEquals(3, rows.size());
        // rel_id in the notification's config_json is the visit's partner_id, 11.
        assertEquals(11, rows.get(0).getJSON("config_json").getInt("rel_id"));
    }
}
