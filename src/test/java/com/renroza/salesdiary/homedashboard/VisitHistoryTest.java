/*
 * Seeds one employee and their attendance rows into the local databases after login, opens
 * VisitHistoryPage through the harness, and counts the timeline adapter's items. In the first
 * test, check-ins on two different days give two rows, and a row with a blank check-in adds none.
 * In the second test, the employee's user_id 99 matches no other record the test seeds, and a
 * single check-in still gives one row.
 */
package com.renroza.salesdiary.homedashboard;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.master.HrEmployeeDB;

import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The visit history timeline (no screen of the app opens it): one row per day with the
 * day's check-ins and check-outs. An attendance row without a check-in is not an event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class VisitHistoryTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Builds OEValues from alternating key and value arguments. The count must be even and every
     * key a String, or the indexing or the cast fails.
     */
    private static OEValues values(Object... kv) {
        OEValues v = new OEValues();
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], kv[i + 1]);
        return v;
    }

    @Test
    public void oneRowPerDayOfCheckInsAndOuts() throws Exception {
        app.loginToHome();
        new HrEmployeeDB(app.main).create(values("id", 5, "name", "Sam Salesman", "user_id", 7));
        HrAttendanceDB attendance = new HrAttendanceDB(app.main);
        // A check-in and a check-out on the same day make one day's row.
        attendance.create(values("employee_id", 5, "check_in", "2026-03-02 03:30:00", "check_out", "2026-03-02 12:30:00"));
        attendance.create(values("employee_id", 5, "check_in", "2026-03-03 03:45:00"));
        // A blank check_in is not an event, so this record adds no row.
        attendance.create(values("employee_id", 5, "check_in", ""));

        VisitHistoryPage page = app.open(new VisitHistoryPage());
        RecyclerView visits = page.getView().findViewById(R.id.vistsRV);
        // Two rows: one for the 2nd and one for the 3rd of the month.
        assertEquals(2, visits.getAdapter().getItemCount());
    }

    @Test
    public void attendanceOfAnEmployeeWhoseUserIsNotOnThePhoneShows() throws Exception {
        app.loginToHome();
        // user_id 99 is set on no other record in this test.
        new HrEmployeeDB(app.main).create(values("id", 6, "name", "Ria Rep", "user_id", 99));
        new HrAttendanceDB(app.main).create(values("employee_id", 6, "check_in", "2026-03-02 03:30:00"));

        VisitHistoryPage page = app.open(new VisitHistoryPage());
        RecyclerView visits = page.getView().findViewById(R.id.vistsRV);
        // The attendance still shows as one row even though the employee's user appears nowhere
        // else.
        assertEquals(1, visits.getAdapter().getItemCount());
    }
}
