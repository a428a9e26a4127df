/*
 * Exercises the attendance calendar reached from the home grid's Attendance cell, and its Mark
 * Attendance flow. The first test seeds check-ins and an approved leave on the test server, then
 * checks the month's counts, its last day, the labels beside each count and the layout. It also
 * checks that an earlier day left open blocks marking. The second shows that a user without an
 * employee record gets an error and never reaches the calendar. The third marks attendance through
 * the popup and checks the reason id of the uploaded check-in.
 */
package com.renroza.salesdiary.hrattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The home grid's Attendance cell opens the user's month; an earlier day left without EOD blocks marking attendance, else the check-in goes up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AttendanceCalendarTest {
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
    public void calendarCountsTheMonthAndAnOpenDayBlocksMarking() {
        app.server.setModules("module_retailer", "module_user_territory", "module_attendance",
                "feature_mark_attendance", "feature_restrict_attendance_before_eod");
        // The seed's first employee is the logged-in user's, so attendance and leave rows keyed to
        // this id belong to that user.
        int employeeId = app.server.records("hr_employees").get(0).get("id").getAsInt(); // the seed user's employee
        JsonObject reason = new JsonObject();
        reason.addProperty("name", "Present");
        // put returns the stored record with its server id, which the attendance rows below
        // reference as action_desc.
        int reasonId = app.server.put("hr_action_reasons", reason).get("id").getAsInt();
        // Two earlier days of this month; the second was never closed (no EOD).
        String month = new SimpleDateFormat("yyyy-MM-").format(Calendar.getInstance().getTime());
        // Each day is built as the month prefix plus the day plus a time, e.g. prefix + "01" + "
        // 04:00:00" for a check-in on the 1st.
        for (String day : new String[]{"01", "02"}) {
            JsonObject att = new JsonObject();
            att.addProperty("employee_id", employeeId);
            att.addProperty("action_desc", reasonId);
            att.addProperty("check_in", month + day + " 04:00:00");
            // Day 01 gets a check-out and so is closed, while day 02's JSON null check-out leaves
            // it open, and that open day triggers the EOD block at the end of the test.
            if (day.equals("01")) att.addProperty("check_out", month + day + " 12:00:00");
            else att.add("check_out", JsonNull.INSTANCE);
            app.server.put("hr_attendances", att);
        }
        // One more on the next month's first day, which is not this month's.
        Calendar next = Calendar.getInstance();
        // Calendar.add rolls the year over in December, so this is always the next month's first
        // day, and the record must not be counted in this month's present total.
        next.add(Calendar.MONTH, 1);
        String nextFirst = new SimpleDateFormat("yyyy-MM-").format(next.getTime()) + "01";
        JsonObject later = new JsonObject();
        later.addProperty("employee_id", employeeId);
        later.addProperty("action_desc", reasonId);
        later.addProperty("check_in", nextFirst + " 04:00:00");
        later.addProperty("check_out", nextFirst + " 12:00:00");
        app.server.put("hr_attendances", later);
        // An approved leave on the 3rd.
        JsonObject leave = new JsonObject();
        leave.addProperty("name", "Wedding");
        leave.addProperty("employee_id", employeeId);
        // State validate marks the leave as approved, and it is the one leave the calendar should
        // count.
        leave.addProperty("state", "validate");
        leave.addProperty("date_from", month + "03 03:00:00");
        leave.addProperty("date_to", month + "03 15:00:00");
        app.server.put("hr_holidays", leave);
        app.loginToHome();

        HrAttendanceCalendar calendar = (HrAttendanceCalendar) app.openFromHomeGrid("Attendance");
        // The counts are read only after the calendar view turns visible, so they have been filled
        // in.
        app.waitUntil("the month", () -> calendar.getView().findViewById(R.id.calendar_view).getVisibility() == View.VISIBLE);
        // Present is 2, from the check-ins on the 1st and 2nd, with the next month's record left
        // out, and Leave is 1, from the approved leave on the 3rd.
        assertEquals("2", ((TextView) calendar.getView().findViewById(R.id.btn_present)).getText().toString());
        assertEquals("1", ((TextView) calendar.getView().findViewById(R.id.btn_leave)).getText().toString());
        // the calendar's last day is the month's last
        ViewGroup weeks = calendar.getView().findViewById(R.id.calendar_view);
        // The calendar view's last child is its final week row, and blank cells after the month's
        // end are skipped, so lastDay keeps the last non-empty label.
        ViewGroup lastWeek = (ViewGroup) weeks.getChildAt(weeks.getChildCount() - 1);
        String lastDay = "";
        for (int i = 0; i < lastWeek.getChildCount(); i++) {
            String text = ((TextView) lastWeek.getChildAt(i)).getText().toString();
            if (!text.isEmpty()) lastDay = text;
        }
        assertEquals("" + Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), lastDay);
        // each count has its word beside it, and the month and its arrows stand before the calendar they page
        for (int id : new int[]{R.id.btn_present, R.id.btn_leave, R.id.btn_holiday, R.id.btn_halfday}) {
            View count = calendar.getView().findViewById(id);
            ViewGroup row = (ViewGroup) count.getParent();
            // Within a row each label comes just before its count, so a count's index divided by 2
            // picks its word, e.g. a count at index 3 gives 3 / 2 = 1, "Leave", with its label at
            // index 2.
            assertEquals(new String[]{"Present", "Leave", "Holiday", "Half Day"}[row.indexOfChild(count) / 2],
                    ((TextView) row.getChildAt(row.indexOfChild(count) - 1)).getText().toString());
        }
        // Layout is forced so the views have positions before assertBelow compares them.
        AppHarness.layOut(calendar.getView());
        AppHarness.assertBelow(calendar.getView().findViewById(R.id.leave_plan_prevmonth), calendar.getView().findViewById(R.id.calendar_view));

        // With feature_restrict_attendance_before_eod on, the open day 02 makes Mark Attendance
        // show the EOD dialog instead of the popup.
        AppSteps.menu(app, "Mark Attendance");
        assertTrue(app.dialogText(), app.dialogText().contains("Please Complete EOD for"));
    }

    @Test
    public void ownCalendarWithoutEmployeeRecordSendsBack() {
        app.server.setModules("module_retailer", "module_user_territory", "module_attendance");
        // The seed's only employee belongs to another user.
        JsonObject employee = app.server.records("hr_employees").get(0);
        // user_id 999 moves the only employee to another user, so no employee matches the
        // logged-in user.
        employee.addProperty("user_id", 999);
        app.server.put("hr_employees", employee);
        app.loginToHome();
        app.openFromHomeGrid("Attendance");
        assertTrue(app.dialogText(), app.dialogText().contains("Employee record not found for user!"));
        assertFalse(app.current() instanceof HrAttendanceCalendar);
    }

    @Test
    public void markedAttendanceGoesUpWithTheBeatReason() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_attendance", "feature_mark_attendance", "module_hr_leave");
        app.loginToHome();
        app.openFromHomeGrid("Attendance");
        AppSteps.menu(app, "Mark Attendance");
        // The wait passes only once a popup exists and its content holds the OK button.
        app.waitUntil("the attendance popup", () -> shadowOf(app.main.getApplication()).getLatestPopupWindow() != null
                && shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.okNumButton) != null);
        // Extra idle time lets the popup's delayed work settle before its fields are inspected.
        app.idleFor(1600);
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // Marking presence: no leave reason and no proximity message.
        assertFalse(popup.findViewById(R.id.reason_lyt).isShown());
        assertFalse(popup.findViewById(R.id.proximityReason).isShown());
        // "Agenda" stands right before the activity spinner it names.
        View activity = popup.findViewById(R.id.spn_so_activity);
        ViewGroup fields = (ViewGroup) activity.getParent();
        assertEquals("Agenda", ((TextView) fields.getChildAt(fields.indexOfChild(activity) - 1)).getText().toString());
        // Mark Attendance stands after the present/leave choice it reads
        AppHarness.assertBelow(popup.findViewById(R.id.overwrite_type), popup.findViewById(R.id.okNumButton));
        // No reason is chosen before OK, so the uploaded check-in carries whatever reason the
        // popup defaults to.
        popup.findViewById(R.id.okNumButton).performClick();
        // The check-in goes up with action_desc, the seed's attendance reason named "Beat".
        app.waitUntil("the check-in on the server", () -> app.server.records("hr_attendances").size() == 1);
        // Exactly one check-in must reach the server, with action_desc id 1.
        assertEquals(1, app.server.records("hr_attendances").get(0).get("action_desc").getAsInt());
    }
}
