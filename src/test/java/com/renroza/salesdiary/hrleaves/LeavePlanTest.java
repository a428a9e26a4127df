/*
 * Exercises the leave plan opened from the home grid's Leave cell, where each list row is one day
 * of the current month. Helpers build day rows through the adapter, put active leave types on the
 * test server and tap today's row to get the request popup. The tests cover the month's length and
 * header layout, and the refusal of past days and of requests with no reason. They also cover a
 * confirmed upload, quotas counted per leave type, and a month that lists only the user's own
 * leaves when a colleague's leave is stored on the device.
 */
package com.renroza.salesdiary.hrleaves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

/** The home grid's Leave cell shows the month; a day's tap requests a leave, which goes to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class LeavePlanTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The leave item of day row i (rows start at the 1st). */
    private View dayItem(ListView days, int i) {
        // The row is built from the adapter, not taken from the laid-out list, so any day can be
        // reached without scrolling, and the first child of its day container is the tappable
        // leave item.
        View row = days.getAdapter().getView(i, null, days);
        return ((ViewGroup) row.findViewById(R.id.monthlyplan_day_container)).getChildAt(0);
    }

    /** An active leave type on the server; its id. */
    private int putLeaveType(String name, int maxLimit) {
        JsonObject type = new JsonObject();
        type.addProperty("name", name);
        type.addProperty("active", true);
        type.addProperty("max_limit", maxLimit);
        // max_limit is the per-type quota that the quota test relies on.
        return app.server.put("hr_holidays_states", type).get("id").getAsInt();
    }

    /** Taps today in the month and returns the request popup it opens. */
    private PopupWindow requestToday(ListView days) {
        // Day rows start at zero, so today's row is its day of month minus one, e.g. the 15th is
        // row 14.
        dayItem(days, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1).performClick();
        app.idle();
        // The popup is taken right after the tap is handled, and further idle time then lets its
        // contents load before it is returned.
        PopupWindow popup = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        app.idleFor(1600);
        return popup;
    }

    @Test
    public void dayTapRequestsALeave() {
        app.server.setModules("module_retailer", "module_user_territory", "module_hr_leave");
        for (String name : new String[]{"Casual", "Sick"}) putLeaveType(name, 12);
        app.loginToHome();

        app.openFromHomeGrid("Leave");
        assertTrue(app.current() instanceof HrLeavePlan);
        ListView days = app.current().getView().findViewById(R.id.leave_plan_list);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The list must have one row per day of the actual month, from 28 to 31.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), days.getAdapter().getCount());
        // The month's name heads its days.
        AppHarness.assertBelow(app.view(R.id.leave_plan_title_month), days);
        // Its arrows stand beside it, before the days: small, prev to the left of next.
        View prev = app.view(R.id.leave_plan_prevmonth), next = app.view(R.id.leave_plan_nextmonth);
        AppHarness.assertBelow(prev, days);
        AppHarness.assertBelow(next, days);
        int[] p = new int[2], n = new int[2];
        prev.getLocationInWindow(p);
        next.getLocationInWindow(n);
        // Checks that prev's right edge does not pass next's left edge and that prev is under 100
        // dp wide, with density converting dp to pixels, e.g. at density 2 the limit is 200 px.
        assertTrue(p[0] + " " + n[0], p[0] + prev.getWidth() <= n[0] && prev.getWidth() < 100 * app.main.getResources().getDisplayMetrics().density);

        // A past day takes no request.
        if (today > 1) {
            // Today is row today - 1, so today - 2 is yesterday's row.
            dayItem(days, today - 2).performClick();
            app.idle();
            assertTrue(app.dialogText().contains("Can Not Create/Edit Leave Request Past Date!!"));
            app.clickInDialog("OK");
        }
        // Today: the request popup; OK without a reason is refused.
        PopupWindow popup = requestToday(days);
        popup.getContentView().findViewById(R.id.okNumButton).performClick();
        app.idle();
        assertTrue(app.dialogText().contains("Leave Request Failed, Please Give Reason"));
        assertEquals("Reason for Leave", String.valueOf(((EditText) popup.getContentView().findViewById(R.id.leave_reason)).getHint()));
        app.clickInDialog("OK");
        ((EditText) popup.getContentView().findViewById(R.id.leave_reason)).setText("Family function");
        app.idleFor(1600);
        popup.getContentView().findViewById(R.id.okNumButton).performClick();
        // The upload is polled until exactly one hr_holidays record is on the server.
        app.waitUntil("the leave upload", () -> app.server.records("hr_holidays").size() == 1);

        List<JsonObject> sent = app.server.records("hr_holidays");
        assertEquals("Family function", sent.get(0).get("name").getAsString());
        // A new request goes up in state confirm, unlike the validate state of the approved leaves
        // seeded in the other tests.
        assertEquals("confirm", sent.get(0).get("state").getAsString());
    }

    @Test
    public void quotaOfOneTypeDoesNotBlockAnother() {
        app.server.setModules("module_retailer", "module_user_territory", "module_hr_leave", "feature_leave_quota");
        // Each type allows one leave, and only Casual already has one taken, so only Casual should
        // hit its quota.
        int casual = putLeaveType("Casual", 1);
        putLeaveType("Sick", 1);
        // The one casual leave allowed is taken this year, on a day other than today.
        JsonObject taken = new JsonObject();
        taken.addProperty("name", "Trip");
        taken.addProperty("employee_id", app.server.records("hr_employees").get(0).get("id").getAsInt());
        taken.addProperty("holiday_status_id", casual);
        taken.addProperty("state", "validate");
        // The taken leave falls on the year's 1st day, or its 2nd when today is the 1st, so it
        // lies in this year but never on today's requested day.
        String day = LocalDate.now().withDayOfYear(LocalDate.now().getDayOfYear() == 1 ? 2 : 1).toString();
        taken.addProperty("date_from", day + " 03:00:00");
        taken.addProperty("date_to", day + " 15:00:00");
        app.server.put("hr_holidays", taken);
        // leave_data is static and keeps its value across tests in the process, so it is cleared
        // here, and the wait below uses its turning non-null as the sign the counts were fetched.
        HrLeavePlanPopUp.leave_data = null; // a static: none fetched yet in this process
        app.loginToHome();

        app.openFromHomeGrid("Leave");
        PopupWindow popup = requestToday(app.current().getView().findViewById(R.id.leave_plan_list));
        app.waitUntil("the leave counts", () -> HrLeavePlanPopUp.leave_data != null);
        ((EditText) popup.getContentView().findViewById(R.id.leave_reason)).setText("Fever");
        popup.getContentView().findViewById(R.id.okNumButton).performClick();
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Leave Quota Over For Casual"));
        app.clickInDialog("OK");
        // Sick, none taken: the casual count is not its count.
        ((Spinner) popup.getContentView().findViewById(R.id.leave_type_spinner)).setSelection(1);
        // With Sick selected at index 1, its own count of zero must be used, so the request is
        // accepted and a second hr_holidays record reaches the server.
        app.idleFor(1600);
        popup.getContentView().findViewById(R.id.okNumButton).performClick();
        app.waitUntil("the sick leave upload", () -> app.server.records("hr_holidays").size() == 2);
    }

    /** A colleague's leave kept on the device is not listed among the user's own leaves. */
    @Test
    public void monthListsOnlyTheMembersLeaves() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_hr_leave");
        // A second employee with id 2, tied to a different user, is the colleague.
        app.server.put("hr_employees", com.google.gson.JsonParser.parseString("{id:2,name_related:'Ravi Rep',user_id:8}").getAsJsonObject());
        String today = LocalDate.now().toString();
        JsonObject own = new JsonObject();
        own.addProperty("name", "Trip");
        // employee_id 1 is taken as the seed user's own employee.
        own.addProperty("employee_id", 1);
        own.addProperty("state", "confirm");
        own.addProperty("date_from", today + " 03:00:00");
        own.addProperty("date_to", today + " 15:00:00");
        app.server.put("hr_holidays", own);
        app.loginToHome();
        // Ravi's leave, stored while he was in the user's team.
        OEValues ravi = new OEValues();
        ravi.put("name", "Wedding");
        ravi.put("employee_id", 2);
        ravi.put("state", "validate");
        ravi.put("date_from", today + " 03:00:00");
        ravi.put("date_to", today + " 15:00:00");
        // The colleague's leave is written straight into the local leave table as SYNCED, dated
        // today like the user's own, so it exists only on the device.
        new HrLeaveDB(app.main).create(ravi, OEDatabase.SYNC_STATUS.SYNCED);

        app.openFromHomeGrid("Leave");
        int row = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
        // Waiting for the user's Trip leave ensures today's row has loaded before its leaves are
        // counted.
        app.waitUntil("the user's leave", () -> {
            for (in.renroza.base.orm.OEDataRow leave : ((HrLeavePlan) app.current()).hrLeavePlanAdapter.getItem(row).getValue())
                if (leave.getString("name").equals("Trip")) return true;
            return false;
        });
        // Only Trip may be listed, since the local Wedding leave of employee 2 on the same day
        // would make the count 2.
        assertEquals(1, ((HrLeavePlan) app.current()).hrLeavePlanAdapter.getItem(row).getValue().size());
    }
}
