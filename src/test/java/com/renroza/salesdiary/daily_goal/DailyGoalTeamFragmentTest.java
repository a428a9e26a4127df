package com.renroza.salesdiary.daily_goal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The daily goals home shows whether the user's goal for today is set, and opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DailyGoalTeamFragmentTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.setModules("module_retailer", "module_beatplan", "module_daily_meeting");
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private String status() {
        return ((TextView) app.view(R.id.status)).getText().toString();
    }

    /** Whether the goal screen shows one of these (Approve, Settle, Complete) to the user. */
    private boolean anyShown(int... ids) {
        for (int id : ids) if (app.current().getView().findViewById(id).isShown()) return true;
        return false;
    }

    /** Stores goal template 1 and today's pending goal 61 of the user (7), last updated by the user. */
    private void createTodaysPendingGoal() throws Exception {
        OEValues template = new OEValues();
        template.put("id", 1);
        template.put("name", "Day plan");
        new GoalTemplateDB(app.main).create(template, OEDatabase.SYNC_STATUS.SYNCED);
        OEValues goal = new OEValues();
        goal.put("id", 61);
        goal.put("name", "Goals of the day");
        goal.put("date", OEDate.getLocalDay());
        goal.put("user_id", 7);
        goal.put("goal_tmpl_id", 1);
        goal.put("status", "pending");
        goal.put("last_updated_by", 7);
        new DailyGoalDB(app.main).create(goal, OEDatabase.SYNC_STATUS.SYNCED);
    }

    @Test
    public void todaysGoalStatusAndDetails() throws Exception {
        assertTrue(app.openFromHomeGrid(LabelConfigModel.DailyGoals) instanceof DailyGoalTeamFragment);
        assertEquals("NOT SET", status());

        createTodaysPendingGoal();

        app.open(new DailyGoalTeamFragment());
        assertEquals("Last updated by you.", status());
        app.view(R.id.parentCard).performClick();
        app.idle();
        assertTrue(app.current() instanceof DailyGoalDetails);
        assertEquals(61, app.current().getArguments().getInt("goal_id"));
        // A fresh goal offers no Approve, Settle or Complete.
        assertFalse(anyShown(R.id.approve, R.id.settle, R.id.complete));

        // Settled by the manager (user 8), with a goal line: still none of them, so Approve cannot be tapped.
        OEValues line = new OEValues();
        line.put("goal_id", 61);
        line.put("name", "Gap");
        line.put("type", "gap");
        line.put("target", 2);
        new DailyGoalLineDB(app.main).create(line, OEDatabase.SYNC_STATUS.SYNCED);
        OEValues settled = new OEValues();
        settled.put("status", "settled");
        settled.put("last_updated_by", 8);
        new DailyGoalDB(app.main).update(settled, 61);
        app.open(new DailyGoalTeamFragment());
        app.view(R.id.parentCard).performClick();
        app.idle();
        assertTrue(app.current() instanceof DailyGoalDetails);
        assertFalse(anyShown(R.id.approve, R.id.settle, R.id.complete));
    }

    /** The day before today has no goal: its card reads NOT SET and a tap on it opens no goal. */
    @Test
    public void aDayWithoutAGoalOpensNoGoal() throws Exception {
        createTodaysPendingGoal();

        assertTrue(app.openFromHomeGrid(LabelConfigModel.DailyGoals) instanceof DailyGoalTeamFragment);
        assertEquals("Last updated by you.", status());
        app.view(R.id.layoutPrevious).performClick();
        app.idle();
        assertEquals("NOT SET", status());
        app.view(R.id.parentCard).performClick();
        app.idle();
        assertTrue(app.current() instanceof DailyGoalTeamFragment);
    }

    /** The home card opens today's goals with the day's two beats (as ScheduleFragment does): the new goal takes both. */
    @Test
    public void aNewGoalTakesTheDaysBeats() throws Exception {
        for (int id : new int[]{81, 82}) {
            OEValues schedule = new OEValues();
            schedule.put("id", id);
            schedule.put("beat_plan_id", 1);
            schedule.put("salesman_id", 7);
            schedule.put("schedule_date", OEDate.getLocalDay());
            schedule.put("schedule_active", true);
            new BeatScheduleDB(app.main).create(schedule, OEDatabase.SYNC_STATUS.SYNCED);
        }
        Bundle args = new Bundle();
        args.putInt("userID", 7);
        args.putString("beat_schedule_ids", "81,82");
        app.main.startChildFragment(new DailyGoalDetails(), args, true);
        app.idle();

        List<OEDataRow> goals = new DailyGoalDB(app.main).select("user_id = ?", new String[]{"7"});
        assertEquals(1, goals.size());
        for (int id : new int[]{81, 82})
            assertEquals(goals.get(0).getInt("id").intValue(), new BeatScheduleDB(app.main).select(id).getM2ORecord("goal_id").getID());
    }
}
