/*
 * Tests the no-sale analytics tab against a served analysis of 10 outlets (6 covered) and 4 beats
 * (3 scheduled). analyticsTab logs in, takes home's second child fragment, checks its type, and
 * waits for the universe count before returning its view. The second test first opens and closes
 * the audit popup while the server is up. It then stops the server and taps the trax card,
 * expecting the no-data dialog rather than a new popup.
 */
package com.renroza.salesdiary.homedashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With feature_no_sales the home Analytics tab is the no-sale analysis: the month's outlet
 * universe, covered and uncovered outlets and beats, from the server's analysis. Uncovered
 * outlets are the universe less the covered ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class NoSaleAnalyticsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // feature_no_sales among the modules is what makes the Analytics tab a
        // NoSaleAnalyticsFragment.
        app.server.setModules("module_retailer", "module_beatplan", "module_products", "module_orders", "feature_no_sales");
        // The uncovered count the tests expect is retail_tot minus retail_cov: 10 - 6 = 4.
        // beat_count 4 is the beat total.
        app.server.setReply("pwa_reports/get_analysis_v3", JsonParser.parseString("{results:{master:{retail_tot:10,retail_cov:6,beat_count:4,beat_sch:3},"
                + "market_visit:{},class:[],outlet_type:[],audit:[]}}"));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Home's Analytics tab once the month's analysis shows. */
    private View analyticsTab() {
        app.loginToHome();
        DashboardFragment home = (DashboardFragment) app.current();
        // Index 1 among home's child fragments is the Analytics tab.
        Fragment analytics = home.getChildFragmentManager().getFragments().get(1);
        assertTrue(analytics instanceof NoSaleAnalyticsFragment);
        View view = analytics.getView();
        // Waiting until the universe reads "10" ensures the analysis reply has been applied before
        // the other counts are read.
        app.waitUntil("the month's analysis", () -> "10".contentEquals(((TextView) view.findViewById(R.id.outletUniverseCount)).getText()));
        return view;
    }

    @Test
    public void analyticsTabShowsTheMonthsOutletsAndBeats() {
        View view = analyticsTab();
        assertEquals("6", ((TextView) view.findViewById(R.id.outletCoveredCount)).getText().toString());
        // 10 outlets in the universe less 6 covered.
        assertEquals("4", ((TextView) view.findViewById(R.id.outletUncoveredCount)).getText().toString());
        assertEquals("4", ((TextView) view.findViewById(R.id.beatTotalCount)).getText().toString());
    }

    @Test
    public void aFailedTraxRollupShowsNoneOfTheAuditRollup() {
        View view = analyticsTab();
        app.server.setReply("pwa_reports/getDistributionRollup", JsonParser.parseString("{results:{success:[{category:'Soaps',product:'Lux',distribution:{P:'4'}}]}}"));
        // The popup in place before the click is kept so the wait can spot a new one by identity.
        PopupWindow before = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        view.findViewById(R.id.auditLayout).performClick();
        app.waitUntil("the audit summary", () -> shadowOf(app.main.getApplication()).getLatestPopupWindow() != before);
        PopupWindow audit = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        // Closing the audit popup keeps it from covering the trax step.
        audit.dismiss();

        // The phone goes offline.
        app.server.stop();
        view.findViewById(R.id.traxLayout).performClick();
        // The wait ends on either outcome, dialog or new popup, so the assertion below tells them
        // apart instead of timing out.
        app.waitUntil("the trax summary", () -> app.dialogText().contains("NO Audit Data Available.") || shadowOf(app.main.getApplication()).getLatestPopupWindow() != audit);
        assertTrue(app.dialogText().contains("NO Audit Data Available."));
    }
}
