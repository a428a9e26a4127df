package com.renroza.salesdiary.beatorders;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** B08: the Beat Activity module shows the day's recorded activities. */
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
        activities.CreateBeatActivity("Shop Closed", 11, 1, 0, "No Order");
        activities.CreateBeatActivity("Shop Closed", 12, 1, 0, "No Order");

        app.open(new BeatHistoryPage());
        app.idleFor(1000);
        ExpandableListView list = (ExpandableListView) app.view(R.id.order_history_listview);
        app.waitUntil("the activities", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int children = 0;
        for (int g = 0; g < adapter.getGroupCount(); g++) children += adapter.getChildrenCount(g);
        assertEquals(2, children);
        assertEquals(View.GONE, app.view(R.id.layout_no_activity).getVisibility());
    }
}
