package com.renroza.salesdiary.beatplan;

import static org.junit.Assert.assertEquals;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;

import in.renroza.base.orm.OEDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** B06: My Beats lists the user's beat, which opens on its retailers in sequence. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BeatPlanTest {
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
    public void myBeatsOpensTheBeatsRetailersInSequence() {
        BeatPlanList plans = app.open(new BeatPlanList());
        app.waitUntil("the beats", () -> plans.mRecordsList != null && plans.mRecordsList.size() == 1);
        OEDataRow beat = plans.mRecordsList.get(0);
        assertEquals("Monday Beat", beat.getString("name"));

        plans.OnChildItemClickedEvent(beat);
        app.waitUntil("the beat's retailers", () -> app.current() instanceof BeatPlanRetailerList
                && ((BeatPlanRetailerList) app.current()).listAdapter != null && ((BeatPlanRetailerList) app.current()).listAdapter.getCount() == 3);
        BeatPlanRetailerList retailers = (BeatPlanRetailerList) app.current();
        assertEquals("Sri Ganesh Stores", retailers.listAdapter.getItem(0).getString("name"));
        assertEquals("City Mart", retailers.listAdapter.getItem(2).getString("name"));
    }
}
