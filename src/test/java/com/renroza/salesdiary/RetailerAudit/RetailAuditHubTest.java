/*
 * Robolectric tests of the retail audit screen that opens from the home grid. The first test seeds
 * an audit master, its territory link and two completed sessions on the test server, logs in, runs
 * the screen's Sync menu and expects two list rows. The second writes two sessions and two
 * competitor lines straight into the local tables, then taps each session's row to check what its
 * summary shows. A fresh AppHarness is started before each test and stopped after it. The
 * sessionTab helper finds a session type's tab by the type of the first row in that tab's data.
 */
package com.renroza.salesdiary.RetailerAudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.base.widgets.DraggableListView.DynamicListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home grid's Retail Audit lists the retailers' audit sessions once its Sync has pulled them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailAuditHubTest {
    /**
     * Set anew in setUp for every test and stopped in tearDown, so each test starts from its own
     * harness.
     */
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
    public void syncedSessionsAreListed() throws Exception {
        // Sets the modules the server reports for this login, including the retail audit feature
        // that the home grid entry is opened through.
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_beatplan", "feature_retail_audit");
        JsonObject master = new JsonObject();
        master.addProperty("id", 1);
        master.addProperty("name", "Monthly availability");
        master.addProperty("type", "availability");
        master.addProperty("active", true);
        master.addProperty("visit_config", "{}");
        // An active availability audit master with id 1; the territory link below ties it by
        // audit_id to territory 1.
        app.server.put("audit_masters", master);
        JsonObject rel = new JsonObject();
        rel.addProperty("audit_id", 1);
        rel.addProperty("territory_id", 1);
        app.server.put("audit_territories", rel);
        // Two completed sessions of audit 1, for outlets 11 and 12, each with a retailer id equal
        // to its outlet id; these two rows are what the final count expects.
        for (int outlet : new int[]{11, 12}) {
            JsonObject session = new JsonObject();
            session.addProperty("audit_id", 1);
            session.addProperty("outlet_id", outlet);
            session.addProperty("retailer_id", outlet);
            session.addProperty("type", "availability");
            session.addProperty("status", "completed");
            session.addProperty("score", 80);
            session.addProperty("date", "2026-12-01");
            app.server.put("retail_audit_sessions", session);
        }
        // Seeding comes before login, because the Sync run and the list check below rely on these
        // server records.
        app.loginToHome();

        // Opening Retail Audit must land on AuditsHome, whose menu holds the Sync item used next.
        assertTrue(app.openFromHomeGrid(LabelConfigModel.RetailAudit) instanceof AuditsHome);
        AppSteps.menu(app, "Sync");
        // Sync fills the local table in the background, so the test polls until both seeded
        // sessions are stored before it reads the list.
        app.waitUntil("the sessions", () -> new RetailAuditSessionDB(app.main).select().size() == 2);
        // Lets pending UI work finish so the adapter reflects the stored rows.
        app.idle();
        AbsListView rows = AppSteps.list(app.current().getView());
        assertEquals(2, rows.getAdapter().getCount());
    }

    /** Tapping a session opens its summary: an empty visibility audit only alerts, a custom one lists each competitor's line. */
    @Test
    public void sessionSummariesShowTheirLines() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_beatplan", "feature_retail_audit");
        app.loginToHome();
        // The sessions are written straight into the local table as already synced, so no Sync run
        // is needed; the same OEValues is reused, with id, type and date changed for the second
        // row.
        in.renroza.base.orm.OEValues session = new in.renroza.base.orm.OEValues();
        session.put("id", 1);
        session.put("outlet_id", 11);
        session.put("type", "trax_visibility");
        session.put("status", "completed");
        session.put("date", "2026-12-02");
        new RetailAuditSessionDB(app.main).create(session, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        session.put("id", 2);
        session.put("type", "custom");
        session.put("date", "2026-12-01");
        new RetailAuditSessionDB(app.main).create(session, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        for (int competitor : new int[]{1, 2}) { // lines of competitors' products carry no product_id
            // Each line hangs on session 2 through session_id, and its name shares the text the
            // report is searched for below.
            in.renroza.base.orm.OEValues line = new in.renroza.base.orm.OEValues();
            line.put("session_id", 2);
            line.put("competitor_id", competitor);
            line.put("name", "Rival " + competitor);
            line.put("volume", 5);
            new RetailAuditLineDB(app.main).create(line, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        }

        app.openFromHomeGrid(LabelConfigModel.RetailAudit);
        // Waits until the custom tab holds data, since sessionTab only matches a list whose first
        // row is already loaded.
        app.waitUntil("the sessions", () -> sessionTab(app.current().getView(), "custom") != null);
        // The latest popup is recorded before the first tap, so the identity check after it can
        // show that the empty session opened no new popup.
        PopupWindow shown = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        // The visibility session has no lines, so tapping its first row brings up an alert instead
        // of a report.
        AppSteps.tapRow(app, sessionTab(app.current().getView(), "trax_visibility"), 0);
        assertTrue(app.dialogText(), app.dialogText().contains("NO Audit Available."));
        assertSame(shown, shadowOf(app.main.getApplication()).getLatestPopupWindow()); // no empty popup over it
        // Dismisses the alert before the custom session's row is tapped.
        app.clickInDialog("OK");

        AppSteps.tapRow(app, sessionTab(app.current().getView(), "custom"), 0);
        // The custom session's tap must produce a popup that is showing.
        PopupWindow report = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        assertTrue(report != null && report.isShowing());
        ArrayList<View> names = new ArrayList<>();
        // Collects every view whose text contains the shared name; with one view per competitor
        // line, two lines give a count of 2.
        report.getContentView().findViewsWithText(names, "Rival", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, names.size());
    }

    /** The tab's list of sessions of this type (each type gets its own tab). */
    private static DynamicListView sessionTab(View v, String type) {
        // A list matches only when its data is non-null and non-empty and its first row has the
        // wanted type, so a tab that is still empty is passed over.
        if (v instanceof DynamicListView && ((DynamicListView) v).mDataList != null && !((DynamicListView) v).mDataList.isEmpty()
                && type.equals(((DynamicListView) v).mDataList.get(0).getString("type")))
            return (DynamicListView) v;
        // Otherwise each child is searched depth first; the first match is returned, or null when
        // no descendant matches.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DynamicListView l = sessionTab(((ViewGroup) v).getChildAt(i), type);
                if (l != null) return l;
            }
        return null;
    }
}
