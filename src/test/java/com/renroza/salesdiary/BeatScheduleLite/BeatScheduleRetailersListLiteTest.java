/*
 * Drives the lite beat retailer list through a started app harness and its fake server. Each test
 * logs in, optionally turns on one extra feature on top of a salesman module set, then schedules
 * today's beat through the scheduler popup and waits until the schedule has a server id. It then
 * opens the list with that schedule's ids as fragment arguments, optionally after running SQL
 * against the schedule first. Assertions read the tab buttons' text, where label and count sit on
 * two lines, and the visibility of the list against its empty placeholder. Location tests feed
 * fixes through LocationTracker's static field or the shadow location manager, and tearDown clears
 * that field.
 */
package com.renroza.salesdiary.BeatScheduleLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatSchedulerPopUp;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.List;

/** The lite beat list of today's scheduled beat counts its retailers on the TC/NV/PC tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BeatScheduleRetailersListLiteTest {
    /**
     * Created fresh in setUp and stopped in tearDown, so each test gets its own harness.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        // The last known location is a static field, so a fix set by one test would otherwise
        // still be there in the next test run in the same process.
        LocationTracker._lastknownlocation = null;
        app.stop();
    }

    /**
     * Matches schedules on the date part of schedule_date against the local day string;
     * openTodaysBeat waits until exactly one row comes back with a positive id.
     */
    private List<OEDataRow> todaysSchedules() throws Exception {
        return new BeatScheduleDB(app.main).select("strftime('%Y-%m-%d',schedule_date) = ?", new String[]{OEDate.getLocalDay()});
    }

    /**
     * A tab button holds its label and count split by a newline, so the total tab for three
     * retailers reads "TC\n3".
     */
    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** Schedules today's beat, runs the given SQL on the phone (%d is the schedule's id), opens its lite list once the retailers are counted. */
    private void openTodaysBeat(String... sql) throws Exception {
        // ShowScheduler opens a dialog listing beats, and the click at position 0 picks the first
        // one for today.
        BeatSchedulerPopUp.ShowScheduler(app.main, OEDate.getLocalDay());
        app.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The schedule id is needed both for the %d in the SQL and for the fragment arguments, so
        // nothing runs until the id is set.
        app.waitUntil("the schedule upload", () -> todaysSchedules().size() == 1 && todaysSchedules().get(0).getInt("id") > 0);

        OEDataRow schedule = todaysSchedules().get(0);
        // Each statement gets the schedule id, so "WHERE id = %d" for schedule 4 runs as "WHERE id
        // = 4". It runs before the list opens, so the list's counts and productivity see the
        // changed rows.
        for (String q : sql)
            new BeatScheduleDB(app.main).ExecuteQuery(String.format(q, schedule.getInt("id")));
        Bundle args = new Bundle();
        args.putInt("beat_schedule_id", schedule.getInt("id"));
        args.putInt("beat_plan_id", schedule.getM2ORecord("beat_plan_id").getID());
        args.putString("beat_date", OEDate.getLocalDay());
        // Territory id is always 1 here, whatever the schedule holds.
        args.putInt("territory_id", 1);
        app.main.startChildFragment(new BeatScheduleRetailersListLite(), args, true);
        // Waiting for the total tab to read 3 means the retailers are counted before any test
        // reads the other tabs.
        app.waitUntil("the beat retailers", () -> text(R.id.tcButton).equals("TC\n3"));
    }

    @Test
    public void liteListCountsTodaysBeatRetailers() throws Exception {
        // With no extra feature the middle tab is NV: all three retailers count as not visited and
        // none as productive.
        app.loginToHome();
        openTodaysBeat();
        assertEquals("NV\n3", text(R.id.nvButton));
        assertEquals("PC\n0", text(R.id.pcButton));
    }

    /**
     * The module and feature keys the fake server reports for a salesman; a test passes plus(...)
     * to setModules when it needs one feature more.
     */
    private static final String[] SALESMAN = {"module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
            "module_user_territory", "module_distributor", "module_territory_product", "feature_order_delivery"};

    /**
     * Copies SALESMAN one slot longer and writes the feature in the new last slot, so the shared
     * array is left unchanged; plus("x") gives ten keys ending in "x".
     */
    private static String[] plus(String feature) {
        String[] m = Arrays.copyOf(SALESMAN, SALESMAN.length + 1);
        m[SALESMAN.length] = feature;
        return m;
    }

    /** With must-visit on, the list opens on the MV tab: none of the three is due, so no retailer is listed. */
    @Test
    public void mustVisitTabOpensOnItsOwnList() throws Exception {
        // Must-visit reuses the NV button, which then reads MV.
        app.server.setModules(plus("feature_show_must_visit"));
        app.loginToHome();
        openTodaysBeat();
        assertEquals("MV\n0", text(R.id.nvButton));
        // An MV count of 0 shows the no-retailer placeholder and hides the retailer list.
        assertEquals(View.VISIBLE, app.view(R.id.layoutNoRetialer).getVisibility());
        assertEquals(View.GONE, app.view(R.id.beatRetailerList).getVisibility());
    }

    /** The Near By tab follows the phone: far from the beat none is near, at Sri Ganesh Stores it and City Mart are; leaving stops listening. */
    @Test
    public void nearByFollowsTheNewLocation() throws Exception {
        app.server.setModules(plus("feature_retailers_nearby"));
        app.loginToHome();
        // A point away from the beat's retailers, set before the list opens, so the first Near By
        // count is 0.
        LocationTracker._lastknownlocation = at(12.9, 77.4);
        openTodaysBeat();
        assertEquals("Near By\n0", text(R.id.nearByButton));

        // The new fix goes into the static field first, then the package-scoped LOCATION_UPDATED
        // broadcast makes the open list recount from it.
        LocationTracker._lastknownlocation = at(13.035, 77.597);
        app.main.sendBroadcast(new Intent(LocationTracker.LOCATION_UPDATED).setPackage(app.main.getPackageName()).putExtra("status", "location_updated"));
        app.idle();
        assertEquals("Near By\n2", text(R.id.nearByButton));
        RecyclerView rows = (RecyclerView) app.view(R.id.beatRetailerList);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(2, rows.getAdapter().getItemCount());

        // Going back to home must unregister the list's receiver: no registered receiver may both
        // listen for LOCATION_UPDATED and have a class name containing
        // BeatScheduleRetailersListLite.
        app.main.startHomeFragment();
        app.idle();
        for (ShadowApplication.Wrapper w : shadowOf(app.main.getApplication()).getRegisteredReceivers())
            assertFalse(w.getIntentFilter().hasAction(LocationTracker.LOCATION_UPDATED) && w.getBroadcastReceiver().getClass().getName().contains("BeatScheduleRetailersListLite"));
    }

    /** GPS last had a fix a month ago far from the beat, the network one a minute ago at Sri Ganesh Stores: Near By follows the fresh one. */
    @Test
    public void nearByUsesTheFreshestFix() throws Exception {
        app.server.setModules(plus("feature_retailers_nearby"));
        app.loginToHome();
        // The month-old age is 30*24*60*60*1000 = 2,592,000,000 ms, above the int maximum, so the
        // L keeps the product in long; the fresh one is 60,000 ms old.
        long now = System.currentTimeMillis();
        Location old = at(12.9, 77.4), fresh = at(13.035, 77.597);
        old.setTime(now - 30L * 24 * 60 * 60 * 1000);
        fresh.setTime(now - 60 * 1000);
        // Both providers are enabled with their own last fix and this test sets no static fix, so
        // the list's count depends on which provider's fix it uses.
        ShadowLocationManager phone = shadowOf((LocationManager) app.main.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
        phone.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        phone.setLastKnownLocation(LocationManager.GPS_PROVIDER, old);
        phone.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        phone.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fresh);
        openTodaysBeat();
        assertEquals("Near By\n2", text(R.id.nearByButton));
    }

    /** 75% of the beat's target achieved is in the yellow band, as 51%-74% are. */
    @Test
    public void seventyFivePercentIsYellow() throws Exception {
        app.loginToHome();
        // A target of 100 and a draft order of 75 untaxed on this schedule give 75 / 100 = 75%.
        openTodaysBeat("UPDATE beat_schedule SET schedule_target = 100, schedule_active = 'true' WHERE id = %d",
                "INSERT INTO sale_order (id, schedule_id, amount_untaxed, state) VALUES (9001, %d, 75, 'draft')");
        app.waitUntil("the productivity", () -> text(R.id.tvProductivityPercentage).equals("Achieved : 75%"));
        // One more idle runs pending main-thread work after the text appears, before its colour is
        // read.
        app.idle();
        assertEquals(app.main.getResources().getColor(R.color.yellowProgress), ((TextView) app.view(R.id.tvProductivityPercentage)).getCurrentTextColor());
    }

    /**
     * Only latitude and longitude are set, under provider name "gps"; callers set the fix time
     * themselves where it matters.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }
}
