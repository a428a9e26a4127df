package com.renroza.salesdiary.BeatScheduleLite;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** B03: the lite beat list of today's scheduled beat counts its retailers on the TC/NV/PC tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BeatScheduleRetailersListLiteTest {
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

    private List<OEDataRow> todaysSchedules() throws Exception {
        return new BeatScheduleDB(app.main).select("strftime('%Y-%m-%d',schedule_date) = ?", new String[]{OEDate.getLocalDay()});
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    @Test
    public void liteListCountsTodaysBeatRetailers() throws Exception {
        BeatSchedulerPopUp.ShowScheduler(app.main, OEDate.getLocalDay());
        app.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        app.waitUntil("the schedule upload", () -> todaysSchedules().size() == 1 && todaysSchedules().get(0).getInt("id") > 0);

        OEDataRow schedule = todaysSchedules().get(0);
        Bundle args = new Bundle();
        args.putInt("beat_schedule_id", schedule.getInt("id"));
        args.putInt("beat_plan_id", schedule.getM2ORecord("beat_plan_id").getID());
        args.putString("beat_date", OEDate.getLocalDay());
        args.putInt("territory_id", 1);
        app.main.startChildFragment(new BeatScheduleRetailersListLite(), args, true);
        app.waitUntil("the beat retailers", () -> text(R.id.tcButton).equals("TC\n3"));
        assertEquals("NV\n3", text(R.id.nvButton));
        assertEquals("PC\n0", text(R.id.pcButton));
    }
}
