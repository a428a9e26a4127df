/*
 * Robolectric tests of beat scheduling: schedule today's beat, open it from the schedule list, and
 * check its retailer tabs, its retailer visit, the OTP check, cancelling, the no-schedule warning
 * and the landmark picker. Each test starts logged in at home. Tests that need a schedule call
 * scheduleToday, which picks the first beat in the scheduler dialog and waits for the upload.
 * openTodaysBeat then runs the schedule list's child click on today's row. The retailer tabs are
 * read through static fields of the list classes, so openTodaysBeat waits until the retailer
 * list's adapter holds the beat's three retailers.
 */
package com.renroza.salesdiary.beatschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest;
import com.renroza.salesdiary.orders.OrderListsTest;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;


import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Schedule today's beat, open it from the schedule list and run its retailer tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BeatScheduleTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // Logging in here puts every test on the home screen before its first step.
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private List<OEDataRow> todaysSchedules() throws Exception {
        // Matching on the day part of schedule_date alone finds today's schedule at any time of
        // day.
        return new BeatScheduleDB(app.main).select("strftime('%Y-%m-%d',schedule_date) = ?", new String[]{OEDate.getLocalDay()});
    }

    private void pickFirstBeat() throws Exception {
        BeatSchedulerPopUp.ShowScheduler(app.main, OEDate.getLocalDay());
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A click on position 0 with no view picks the first beat in the scheduler's list.
        dialog.getListView().performItemClick(null, 0, 0);
        app.idle();
    }

    private void scheduleToday() throws Exception {
        pickFirstBeat();
        // An id above zero means the upload has given the row its server id; a count of one alone
        // would pass before the upload ends.
        app.waitUntil("the schedule upload", () -> todaysSchedules().size() == 1 && todaysSchedules().get(0).getInt("id") > 0);
    }

    private void openTodaysBeat() throws Exception {
        BeatScheduleList list = app.open(new BeatScheduleList());
        // The list's child click handler is called directly with today's row, so no list row has
        // to be laid out.
        list.OnChildItemClickedEvent(todaysSchedules().get(0));
        // The retailer adapter is a static field and may still hold an earlier list, so the wait
        // also checks the current fragment and the count of three.
        app.waitUntil("the beat retailer list", () -> app.current() instanceof NewBeatScheduleRetailersList && RetailerList.mRetailerAdapter != null
                && RetailerList.mRetailerAdapter.getItemCount() == 3);
        // The extra idle time lets the other tabs fill before their counts are read.
        app.idleFor(500);
    }

    @Test
    public void scheduleTodaysBeatAndRunItsRetailerTabs() throws Exception {
        scheduleToday();

        // The same beat twice on one day is refused.
        pickFirstBeat();
        assertTrue(app.dialogText(), app.dialogText().contains("Already Scheduled"));
        assertEquals(1, todaysSchedules().size());
        // Dismissing the refusal keeps it from being read as a later dialog's text.
        ShadowDialog.getLatestDialog().dismiss();

        openTodaysBeat();
        // the no-order counts are taken, the activity types they leave out being found
        assertFalse(ShadowToast.showedToast("Beat Activity Type missing . . ."));
        assertEquals(3, NotVisitedRetailerList.mRetailerAdapter.getItemCount());
        assertEquals(0, OrdersList.mRetailerAdapter.getItemCount());
        // The first tab's label carries its name and, on a second line, the count of the beat's
        // retailers.
        assertEquals("All\n3", NewBeatScheduleRetailersList.retailer_tabs.getTabAt(0).getText().toString());
        // the productivity header of a beat with no orders yet
        assertEquals("0", ((TextView) app.view(R.id.tvAchievement)).getText().toString());
    }

    /** A retailer of the running beat opens its visit screen. */
    @Test
    public void tappingABeatRetailerOpensItsVisit() throws Exception {
        scheduleToday();
        openTodaysBeat();
        RecyclerView rv = RetailerList.rvRetailer;
        // The RecyclerView must be measured and laid out, or findViewHolderForAdapterPosition
        // finds no holder.
        AppHarness.layOut(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.retailer_card_view).performClick();
        app.waitUntil("the retailer visit", () -> app.current() instanceof ConfigurableRetailerActionsFragment);
        // The visit screen gets the tapped retailer's id, 11 for the first row, in its arguments.
        assertEquals(11, app.current().getArguments().getInt("id"));
    }

    /** With OTP verification on, a failed OTP request and an empty entry leave the retailer unverified. */
    @Test
    public void emptyOtpIsNotVerifiedWhenTheRequestFails() throws Exception {
        OEValues feature = new OEValues();
        feature.put("name", "feature_verify_retailer_with_otp");
        feature.put("is_feature", true);
        new com.renroza.salesdiary.device.ModulesDB(app.main).create(feature);
        // The feature row is written on the phone and the store is reloaded, so the OTP check is
        // on without a server module list.
        com.renroza.salesdiary.main.ModulesFeaturesStore.reload(app.main);
        // The OTP request gets an error reply, so no code is ever sent to compare against.
        app.server.setReply("res_partners/generateCustomOTP", JsonParser.parseString("{\"error\":{\"message\":\"SMS gateway down\"}}"));
        scheduleToday();
        openTodaysBeat();
        RecyclerView rv = RetailerList.rvRetailer;
        AppHarness.layOut(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutStatus).performClick();
        app.waitUntil("the OTP popup", () -> shadowOf(app.main.getApplication()).getLatestPopupWindow() != null
                && shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_verification) != null);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_verification).performClick();
        app.idle();
        // An empty entry after a failed request leaves retailer 11's otp_verified false.
        assertFalse(new RetailerDB(app.main).select(11).getBoolean("otp_verified"));
    }

    /** The schedule list's row of today's schedule, as shown. */
    private String todaysScheduleRow() {
        ExpandableListView days = (ExpandableListView) AppSteps.list(app.open(new BeatScheduleList()).getView());
        // Child 0 of group 0 is the first schedule of the first day listed, here today's.
        return DeliveryVanPaymentsTest.describe(days.getExpandableListAdapter().getChildView(0, 0, false, null, days));
    }

    /**
     * A day's schedule is cancelled from the plan with a reason, and stays on the day inactive.
     * Its row shows the schedule's retailers, visited retailers and ordering retailers, and once cancelled the reason.
     */
    @Test
    public void cancellingAScheduleKeepsItsReason() throws Exception {
        scheduleToday();
        int id = todaysSchedules().get(0).getInt("id");
        OEValues type = new OEValues();
        type.put("id", 21);
        type.put("name", "Shop Closed");
        type.put("action_type", "No Order");
        new BeatActivityTypeDB(app.main).create(type);
        // Two no-order activities, for retailers 12 and 13, count as two visits; order 521 of
        // retailer 11 counts as one ordering retailer, giving TOTAL 3, VISITED 2 and ORDERS 1.
        new BeatOrdersDB(app.main).CreateBeatActivity("Shop Closed", 12, 1, id, "No Order");
        new BeatOrdersDB(app.main).CreateBeatActivity("Shop Closed", 13, 1, id, "No Order");
        OrderListsTest.synced(new OrdersDB(app.main), new Object[]{"id", 521, "name", "SO521", "partner_id", 11, "user_id", 7, "state", "sale",
                "order_type", "sale", "schedule_id", id, "date_order", OrderListsTest.today(), "amount_total", 40.0});
        String row = todaysScheduleRow();
        assertTrue(row, row.contains("[TOTAL][3][VISITED][2][ORDERS][1]"));

        BeatSchedulerPopUp.ShowCancelSchedulePopUp(app.main, todaysSchedules().get(0), false);
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the reason list is the reason later read back as "Official".
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The schedule stays on the day after cancelling, so the wait reads schedule_active rather
        // than the row count.
        app.waitUntil("the cancel upload", () -> !todaysSchedules().get(0).getBoolean("schedule_active"));
        assertEquals("Official", todaysSchedules().get(0).getString("reason"));
        row = todaysScheduleRow();
        assertTrue(row, row.contains("[ORDERS][1][Official]"));
    }

    /**
     * The schedule list warns of a day with no schedule, and not of a day that has one; a
     * schedule with no visits or orders yet shows its retailer count.
     */
    @Test
    public void scheduleListWarnsOnlyOfADayWithNoSchedule() throws Exception {
        app.open(new BeatScheduleList());
        app.waitUntil("the no-schedule warning", () -> app.dialogText().contains("No Beat Schedule Today"));
        ShadowDialog.getLatestDialog().dismiss();

        scheduleToday();
        String row = todaysScheduleRow();
        app.idleFor(600);
        // The no-schedule check runs in the background, so the test waits for it before asserting
        // that no warning came.
        app.waitUntil("the schedule check", () -> !AppHarness.backgroundWorkRunning());
        assertFalse(app.dialogText(), app.dialogText().contains("No Beat Schedule Today"));
        // With no visits and no orders yet, both counts show as a dash, not zero.
        assertTrue(row, row.contains("[TOTAL][3][VISITED][-][ORDERS][-]"));
    }

    /** The beat list's 'New Landmark' opens the map picker; a point not yet picked (0,0) is refused. */
    @Test
    public void newLandmarkPickerRefusesAnUnpickedPoint() throws Exception {
        NewBeatScheduleRetailersList.AddNewRetailerToBeatPlan(app.main, 1, 0, true);
        app.idle();
        assertTrue(app.current() instanceof NewRetailerLocationPicker);
        // Set is tapped with no point picked, so the picker still holds (0,0) and refuses it.
        app.click(R.id.LocationPicker_SetBtn);
        assertTrue(app.dialogText(), app.dialogText().contains("Invalid Location, Kindly Check the location you have selected"));
    }
}
