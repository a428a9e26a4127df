package com.renroza.salesdiary.main;

import static org.junit.Assert.assertEquals;

import android.app.PendingIntent;
import android.content.Intent;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.firebase.NotificationDB;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** N04: the alarm a retailer check-in sets stores a "Check-in Pending" notification for that outlet. */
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
    public void alarmStoresCheckInPendingNotification() throws Exception {
        app.loginToHome();
        // As ConfigurableRetailerActionsFragment schedules it for the checked-in retailer.
        Intent intent = new Intent(app.main, AlertExactAlarmReceiver.class);
        intent.putExtra("rel_id", 11);
        PendingIntent.getBroadcast(app.main.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE).send();
        app.idle();
        List<OEDataRow> rows = new NotificationDB(app.main).select("message = ?", new String[]{"Check-in Pending!"});
        assertEquals(1, rows.size());
        assertEquals(11, rows.get(0).getJSON("config_json").getInt("rel_id"));
    }
}
