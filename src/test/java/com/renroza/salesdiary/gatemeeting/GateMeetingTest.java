/*
 * Checks the team goal list and the goal screen it opens. setUp logs in before each test, and goal
 * writes DailyGoalDB rows as already synced. The test seeds a template with one gap line, then
 * opens the list fragment and clicks its first entry.
 */
package com.renroza.salesdiary.gatemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The legacy team goal list shows today's goals and opens one's goal screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GateMeetingTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // Logged in before every test, so goal rows can be written with the main activity's
        // context.
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void goal(int id, String day) throws Exception {
        OEValues v = new OEValues();
        v.put("id", id);
        v.put("name", "Goal " + id);
        v.put("date", day);
        // Every goal belongs to user 7, the value later passed to the goal screen as userID.
        v.put("user_id", 7);
        v.put("goal_tmpl_id", 1);
        v.put("status", "draft");
        new DailyGoalDB(app.main).create(v, OEDatabase.SYNC_STATUS.SYNCED);
    }

    @Test
    public void todaysGoalsAreListedAndOpened() throws Exception {
        OEValues template = new OEValues();
        template.put("id", 1);
        template.put("name", "Morning meeting");
        template.put("active", true);
        new GoalTemplateDB(app.main).create(template, OEDatabase.SYNC_STATUS.SYNCED);
        OEValues gapLine = new OEValues();
        gapLine.put("name", "Gap");
        gapLine.put("sequence", 1);
        gapLine.put("type", "gap");
        gapLine.put("goal_tmpl_id", 1);
        // The template's only line is of type gap, which is what gives the goal screen its gap
        // card.
        new GoalTemplateLineDB(app.main).create(gapLine, OEDatabase.SYNC_STATUS.SYNCED);
        goal(51, OEDate.getLocalDay());
        goal(52, OEDate.getLocalDay());
        goal(53, OEDate.getDayBefore(1));   // yesterday's: not in today's list

        GateMeetingTeamFragment list = app.open(new GateMeetingTeamFragment());
        // Polled until there are exactly two rows, goals 51 and 52, with goal 53 from the day
        // before left out.
        app.waitUntil("today's goals", () -> list.getDataList().size() == 2);
        // Calls the list's click handler directly with the first loaded row instead of tapping a
        // view.
        list.onListViewItemClicked(list.getDataList().get(0));
        app.idle();
        assertTrue(app.current() instanceof GateMeetingHome);
        // The goal's user_id reaches the screen as its userID argument.
        assertEquals(7, app.current().getArguments().getInt("userID"));
        // A draft goal without goal lines offers no Approve (nor Settle or Complete, which this screen never offers).
        for (int id : new int[]{R.id.approve, R.id.settle, R.id.complete})
            assertFalse(app.current().getView().findViewById(id).isShown());
        // The template's gap card carries its heading and its target field's hint, which this screen does not set.
        assertTrue(app.view(R.id.gapEditText).isShown());
        assertEquals("Gap", ((TextView) app.view(R.id.gapLabel)).getText().toString());
        assertEquals("Target", String.valueOf(((EditText) app.view(R.id.gapEditText)).getHint()));
    }
}
