package com.renroza.salesdiary.homedashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Analytics tab's coverage card opens the month's visited retailers from the server's
 * visit summary: all of them, then one tab per visit status, each with its count; a sync the server
 * refuses with 203 shows the server's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class VisitedRetailerListTest {
    private AppHarness app;

    private static String retailer(String name, String code, String status) {
        return "{data:{name:'" + name + "',code:'" + code + "',beat_plan:'Monday Beat',class_type:'A',program_type:'Gold',key_outlet:true,"
                + "outlet_type:'Grocery',status:'" + status + "'}}";
    }

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // The seed user has module_user_territory: the territory-wise visit summary.
        app.server.setReply("mobile_reports/get_mdm_retailer_data_v2", JsonParser.parseString("{status:200,data:["
                + retailer("Anand Stores", "R1", "Productive") + "," + retailer("Bala Traders", "R2", "Not Visited") + ","
                + retailer("City Mart", "R3", "Productive") + "]}"));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void coverageCardOpensRetailersByVisitStatus() {
        app.loginToHome();
        DashboardFragment home = (DashboardFragment) app.current();
        ((ViewPager) home.getView().findViewById(R.id.dashboard_viewpager)).setCurrentItem(1);
        app.idleFor(1600);
        View coverage = home.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.coverageLayout);
        // The card shows in the window: it has height, and its scroll view brings it within the
        // window's height.
        coverage.requestRectangleOnScreen(new Rect(0, 0, coverage.getWidth(), coverage.getHeight()), true);
        int[] at = new int[2];
        coverage.getLocationInWindow(at);
        assertTrue(coverage.getHeight() > 0 && at[1] >= 0 && at[1] + coverage.getHeight() <= coverage.getRootView().getHeight());
        coverage.performClick();
        app.idle();
        assertTrue(app.current() instanceof VisitedRetailerList);
        TabLayout tabs = (TabLayout) app.view(R.id.tabLayoutItem);
        app.waitUntil("the visit summary", () -> tabs.getTabCount() == 3);
        assertEquals("ALL (3)", tabs.getTabAt(0).getText().toString());
        assertEquals("Not Visited (1)", tabs.getTabAt(1).getText().toString());
        assertEquals("Productive (2)", tabs.getTabAt(2).getText().toString());
        assertFalse(app.dialogText(), app.dialogText().contains("Something unexpected"));
        // A sync the server answers with 203 shows the server's message.
        app.server.setReply("mobile_reports/get_mdm_retailer_data_v2", JsonParser.parseString("{status:203,error:{message:'Summary is being prepared'}}"));
        AppSteps.menu(app, "Sync");
        app.waitUntil("the server's message", () -> app.dialogText().contains("Summary is being prepared"));
    }
}
