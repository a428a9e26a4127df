package com.renroza.salesdiary.keyperformanceindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.tmall.ultraviewpager.UltraViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * H12: the month's KPI scores, fetched with the home analytics, shown on the home KPI card and,
 * tapped, as the score card: the user's KPIs by category. Another user's rows are left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ScoreCardTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.setModules("module_retailer", "module_beatplan", "module_products", "module_orders", "module_kpi");
        app.server.setReply("new_sale_reports/get_kpi_detailsV2", JsonParser.parseString("{records:["
                + "{user_id:7,category:'Sales',kpi:'Lines per call',kpi_desc:'Lines sold per productive call',score:8,max_score:10,type:'target'},"
                + "{user_id:7,category:'Sales',kpi:'Bill value',kpi_desc:'Average bill value',score:3,max_score:10,type:'target'},"
                + "{user_id:7,category:'Coverage',kpi:'Outlets visited',kpi_desc:'Planned outlets visited',score:9,max_score:10,type:'target'},"
                + "{user_id:9,category:'Collection',kpi:'Dues collected',kpi_desc:'Dues collected on time',score:1,max_score:10,type:'target'}]}"));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void homeKpiCardOpensTheUsersScoreCard() throws Exception {
        app.loginToHome();
        ReportsDB reports = new ReportsDB(app.main);
        app.waitUntil("the month's KPI scores", () -> reports.selectRaw("type = 'kpiResult'").size() > 0);
        // Home again (the drawer's Home): My Plan now shows the fetched scores.
        app.main.startHomeFragment();
        app.idle();
        DashboardFragment home = (DashboardFragment) app.current();
        View myPlan = home.getChildFragmentManager().getFragments().get(0).getView();
        myPlan.findViewById(R.id.myScoreLayout).performClick();
        app.idle();
        assertTrue(app.current() instanceof ScoreCard);

        UltraViewPager header = (UltraViewPager) app.view(R.id.headerList);
        assertEquals(2, header.getAdapter().getCount());
        String first = ((TextView) app.view(R.id.categoryHeader)).getText().toString();
        assertTrue(first.equals("SALES") || first.equals("COVERAGE"));
        assertEquals(first.equals("SALES") ? 2 : 1, ((ListView) app.view(R.id.categoryDetailList)).getAdapter().getCount());
    }

    /** H12: the result leaderboard, as a KPI result cell opens it, shows the user's picture. */
    @Test
    public void resultLeaderBoardShowsTheUsersPicture() throws Exception {
        com.google.gson.JsonObject user = new com.google.gson.JsonObject();
        user.addProperty("id", 7);
        // a 1x1 PNG
        user.addProperty("user_datas", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        app.server.put("res_users", user);
        app.loginToHome();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("kpi_code", "SALES");
        app.main.startChildFragment(new com.renroza.salesdiary.kpi.ResultLeaderBoard(), args, true);
        app.idleFor(1000);
        android.graphics.drawable.Drawable picture = ((android.widget.ImageView) app.view(R.id.profPic)).getDrawable();
        assertEquals(1, ((android.graphics.drawable.BitmapDrawable) picture).getBitmap().getWidth());
    }
}
