/*
 * Tests of the visits module. visit() seeds partner_visits on the fake server for user 7. The
 * first test syncs them and checks which visits the list shows and in what order. The second
 * stores a lead and a draft visit for today locally, then starts that visit through the popup
 * VisitsAdapter shows.
 */
package com.renroza.salesdiary.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.leads.LeadsDB;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;

import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The visits module shows the user's planned visits to partners the phone holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class VisitsListTest {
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
     * The planned time is (id - 70) days after today at 10:00. Visit 71 falls one day ahead, 72
     * two days, and 73 three.
     */
    private void visit(int id, int partner) {
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("name", "Visit " + id);
        v.addProperty("partner_id", partner);
        v.addProperty("partner_type", "retailer");
        v.addProperty("user_id", 7);
        v.addProperty("planned_time", OEDate.getDayAfter(id - 70) + " 10:00:00");
        app.server.put("partner_visits", v);
    }

    @Test
    public void syncShowsPlannedVisitsOfKnownPartners() throws Exception {
        visit(71, 11);
        visit(72, 12);
        visit(73, 99);   // a partner the phone does not hold: left out of the list
        app.server.setModules("module_retailer", "module_beatplan", "module_visits");
        app.loginToHome();

        VisitsList list = (VisitsList) app.openFromHomeGrid("Visit");
        VisitsDB.PerformSyncData(app.main, false);   // the list's Sync menu, then its refresh
        list.RefreshPage();
        // Only visits 71 and 72 have partners the phone holds, so the wait is for two rows.
        app.waitUntil("the visits", () -> list.getDataList().size() == 2);
        // Visit 72 is planned one day after 71, so it heads a list sorted latest first.
        assertEquals(72, (int) list.getDataList().get(0).getInt("id"));   // latest planned first
        // The table must hold at least the two listed visits; the check sets no upper bound.
        assertTrue(new VisitsDB(app.main).count() >= 2);
    }

    /** A lead's visit scheduled for today is started from the visit popup: it turns started with its first session. */
    @Test
    public void startingALeadVisitScheduledTodayStartsIt() throws Exception {
        app.loginToHome();
        OEValues lead = new OEValues();
        lead.put("id", 501);
        lead.put("name", "Corner Shop");
        lead.put("type", "lead");
        new LeadsDB(app.main).create(lead, OEDatabase.SYNC_STATUS.SYNCED);
        // A draft visit for lead 501, planned for today by the current user, is the one the popup
        // is expected to start.
        OEValues draft = new OEValues();
        draft.put("lead_id", 501);
        draft.put("partner_type", "leads");
        draft.put("user_id", OEUser.current(app.main).getUserId());
        draft.put("purpose", "Meeting");
        draft.put("state", "draft");
        draft.put("planned_time", OEDate.getDate());
        draft.put("config_json", "{\"planned\":true}");
        new VisitsDB(app.main).create(draft);

        // Asks for the start popup of lead 501 with the "started" action, as the visit list would.
        VisitsAdapter.ShowMeetingStartPopup(app.main, "started", "leads", 501);
        app.idle();
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.submitLayout).performClick();
        // Exactly one row for lead 501 means the draft was turned into a started visit, not joined
        // by a new row. Its config_json must gain a sessions array holding a single first session.
        app.waitUntil("the visit started", () -> {
            java.util.List<in.renroza.base.orm.OEDataRow> rows = new VisitsDB(app.main).selectRaw("lead_id = 501");
            return rows.size() == 1 && rows.get(0).getString("state").equals("started")
                    && rows.get(0).getJSON("config_json").getJSONArray("sessions").length() == 1;
        });
    }
}
