/*
 * Seeds beat activity types and beat-order rows, opens BeatHistoryPage and inspects its expandable
 * list adapter. The first test counts the children across all groups and checks that the
 * empty-state layout is hidden. The second test builds child rows through getChildView and passes
 * each returned view back in as convertView. It checks that what an audit row or an incomplete
 * check-in row set does not remain on a later no-order row.
 */
package com.renroza.salesdiary.beatorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Beat Activity module shows the day's recorded activities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BeatHistoryPageTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void beatActivityListsTodaysActivities() throws Exception {
        OEValues type = new OEValues();
        type.put("id", 21);
        type.put("name", "Shop Closed");
        type.put("action_type", "No Order");
        new BeatActivityTypeDB(app.main).create(type);
        BeatOrdersDB activities = new BeatOrdersDB(app.main);
        // Records two no-order activities, for retailers 11 and 12 in beat plan 1.
        activities.CreateBeatActivity("Shop Closed", 11, 1, 0, "No Order");
        activities.CreateBeatActivity("Shop Closed", 12, 1, 0, "No Order");

        app.open(new BeatHistoryPage());
        app.idleFor(1000);
        ExpandableListView list = (ExpandableListView) app.view(R.id.order_history_listview);
        // The list fills after the page opens, so the test polls until an adapter with at least
        // one group is set.
        app.waitUntil("the activities", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int children = 0;
        // Children are added up over all groups, so the expected 2 does not depend on how the page
        // groups the day's activities.
        for (int g = 0; g < adapter.getGroupCount(); g++) children += adapter.getChildrenCount(g);
        assertEquals(2, children);
        assertEquals(View.GONE, app.view(R.id.layout_no_activity).getVisibility());
    }

    /** A row view that showed an audit, then an incomplete check-in, is reused for a no-order visit. */
    @Test
    public void reusedRowShowsTheNoOrderVisitPlainly() throws Exception {
        BeatActivityTypeDB types = new BeatActivityTypeDB(app.main);
        for (Object[] t : new Object[][]{{21, "Shop Closed", "No Order"}, {22, "Store Audit", "Retail Audit"}, {23, "Check In", "Check In"}}) {
            OEValues type = new OEValues();
            type.put("id", t[0]);
            type.put("name", t[1]);
            type.put("action_type", t[2]);
            types.create(type);
        }
        BeatOrdersDB activities = new BeatOrdersDB(app.main);
        activities.CreateBeatActivity("Store Audit", 11, 1, 0, "Retail Audit");
        // CreateBeatActivity returns the new row's id, and the update below uses it.
        int checkIn = activities.CreateBeatActivity("Check In", 12, 1, 0, "Check In");
        OEValues incomplete = new OEValues();
        // With status "0" the check-in row must read Incomplete, as asserted below.
        incomplete.put("status", "0");
        activities.update(incomplete, checkIn);
        activities.CreateBeatActivity("Shop Closed", 11, 1, 0, "No Order");

        app.open(new BeatHistoryPage());
        app.idleFor(1000);
        ExpandableListView list = (ExpandableListView) app.view(R.id.order_history_listview);
        app.waitUntil("the activities", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Each position starts at -1 and is set from the child's type_id: 22 for the audit, 23 for
        // the check-in, and any other type for the no-order visit. Only group 0 is scanned, so all
        // three activities must be in the first group.
        int audit = -1, checkin = -1, noOrder = -1;
        for (int c = 0; c < adapter.getChildrenCount(0); c++) {
            int type = ((OEDataRow) adapter.getChild(0, c)).getM2ORecord("type_id").getID();
            if (type == 22) audit = c;
            else if (type == 23) checkin = c;
            else noOrder = c;
        }
        // Passing the returned view back in as convertView makes the adapter rebind one view, as a
        // scrolling list does. The order is audit, then check-in, then no-order.
        View row = adapter.getChildView(0, audit, false, null, list);
        row = adapter.getChildView(0, checkin, false, row, list);
        assertEquals("Incomplete", ((TextView) row.findViewById(R.id.activity_history_subdetails)).getText().toString());
        row = adapter.getChildView(0, noOrder, false, row, list);

        // The same view showed the audit and the check-in before, so the test checks that the plan
        // text is visible again and is not white.
        TextView plan = (TextView) row.findViewById(R.id.activity_history_subdetails);
        assertEquals(View.VISIBLE, plan.getVisibility());
        assertNotEquals(Color.WHITE, plan.getCurrentTextColor());
        // Taps on the card reach the list (its sync-error report), and open no audit screen.
        View card = row.findViewById(R.id.parentCard);
        // Both checks are needed: a view can be clickable without a listener, and a clickable card
        // would take taps before the list gets them.
        assertFalse(card.hasOnClickListeners());
        assertFalse(card.isClickable());
    }
}
