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
 * The month's KPI scores, fetched with the home analytics, shown on the home KPI card and,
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
        openScoreCard();

        UltraViewPager header = (UltraViewPager) app.view(R.id.headerList);
        assertEquals(2, header.getAdapter().getCount());
        String first = ((TextView) app.view(R.id.categoryHeader)).getText().toString();
        assertTrue(first.equals("SALES") || first.equals("COVERAGE"));
        assertEquals(first.equals("SALES") ? 2 : 1, ((ListView) app.view(R.id.categoryDetailList)).getAdapter().getCount());
    }

    /** On the second category page a KPI's two rows, one with a null score, show as one merged row. */
    @Test
    public void secondCategoryPageMergesRowsWithANullScore() throws Exception {
        app.server.setReply("new_sale_reports/get_kpi_detailsV2", JsonParser.parseString("{records:["
                + "{user_id:7,category:'Sales',kpi:'Lines per call',kpi_desc:'Lines sold per productive call',score:8,max_score:10,type:'target'},"
                + "{user_id:7,category:'Sales',kpi:'Lines per call',kpi_desc:'Lines sold per productive call',score:null,max_score:10,type:'target'},"
                + "{user_id:7,category:'Coverage',kpi:'Outlets visited',kpi_desc:'Planned outlets visited',score:9,max_score:10,type:'target'},"
                + "{user_id:7,category:'Coverage',kpi:'Outlets visited',kpi_desc:'Planned outlets visited',score:null,max_score:10,type:'target'}]}"));
        openScoreCard();

        ((UltraViewPager) app.view(R.id.headerList)).setCurrentItem(1);
        app.idle();
        assertEquals(1, ((ListView) app.view(R.id.categoryDetailList)).getAdapter().getCount());
    }

    /** Logs in, waits for the month's KPI scores and opens the score card from the home KPI card. */
    private void openScoreCard() throws Exception {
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
    }

    /** The result leaderboard, as a KPI result cell opens it, shows the user's picture. */
    @Test
    public void resultLeaderBoardShowsTheUsersPicture() throws Exception {
        com.google.gson.JsonObject user = new com.google.gson.JsonObject();
        user.addProperty("id", 7);
        // a 1x1 PNG
        user.addProperty("user_datas", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        app.server.put("res_users", user);
        openResultLeaderBoard();
        android.graphics.drawable.Drawable picture = ((android.widget.ImageView) app.view(R.id.profPic)).getDrawable();
        assertEquals(1, ((android.graphics.drawable.BitmapDrawable) picture).getBitmap().getWidth());
    }

    /** A leaderboard row below the podium that has no salesman still reaches the list. */
    @Test
    public void resultLeaderBoardListsARowWithoutSalesman() throws Exception {
        app.server.setReply("mobile_reports/kpiResultLeaderBoard", JsonParser.parseString("{data:["
                + "{salesman_id:11,user_name:'Asha',rank:1,kpi_result_value:40,territory_id:1,territory_name:'North'},"
                + "{salesman_id:12,user_name:'Ravi',rank:2,kpi_result_value:30,territory_id:1,territory_name:'North'},"
                + "{salesman_id:13,user_name:'Meena',rank:3,kpi_result_value:20,territory_id:1,territory_name:'North'},"
                + "{salesman_id:null,user_name:'Vacant beat',rank:4,kpi_result_value:10,territory_id:2,territory_name:'South'}]}"));
        openResultLeaderBoard();
        androidx.recyclerview.widget.RecyclerView.Adapter<?> list = ((androidx.recyclerview.widget.RecyclerView) app.view(R.id.rankList)).getAdapter();
        app.waitUntil("the leaderboard list", () -> list.getItemCount() > 0);
        assertEquals(1, list.getItemCount());
    }

    /** Logs in and opens the result leaderboard of the SALES KPI, as a KPI result cell does. */
    private void openResultLeaderBoard() throws Exception {
        app.loginToHome();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("kpi_code", "SALES");
        app.main.startChildFragment(new com.renroza.salesdiary.kpi.ResultLeaderBoard(), args, true);
        app.idleFor(1000);
    }

    /** The KPI summary of a month: its score list, result grid and master grid each show their rows. */
    @Test
    public void kpiSummaryShowsScoreResultAndMasterLists() throws Exception {
        openKpiSummary("{kpi_type:'score',kpi_name:'Lines per call',kpi_result_score:8,kpi_max_score:10},"
                + "{kpi_type:'score',kpi_name:'Bill value',kpi_result_score:3,kpi_max_score:10},"
                + "{kpi_type:'score',kpi_name:'Outlets visited',kpi_result_score:9,kpi_max_score:10},"
                + "{kpi_type:'score',kpi_name:'Dues collected',kpi_result_score:5,kpi_max_score:10},"
                + "{kpi_type:'result',kpi_name:'Bills',kpi_result_value:42},"
                + "{kpi_type:'result',kpi_name:'Lines',kpi_result_value:120},");
        // none of the score list, the result grid and the master grid is squeezed to nothing by the others
        int score = app.view(R.id.scoreProgress).getHeight(), result = app.view(R.id.resultGrid).getHeight(), master = app.view(R.id.masterGrid).getHeight();
        assertTrue(score + " " + result + " " + master, score > 0 && result > 0 && master > 0);
    }

    /** A score KPI without a score yet is left out; the month's other scores still fill the summary. */
    @Test
    public void kpiSummaryLeavesOutAScoreKpiWithoutScore() throws Exception {
        openKpiSummary("{kpi_type:'score',kpi_name:'Lines per call',kpi_result_score:8,kpi_max_score:10},"
                + "{kpi_type:'score',kpi_name:'Bill value',kpi_result_score:null,kpi_max_score:10},");
        assertEquals("8.0", ((TextView) app.view(R.id.tvAchieved)).getText().toString());
    }

    /** The master list of last month, on a day the login cached this month's report, shows last month's rows. */
    @Test
    public void kpiMasterListOfLastMonthIsFetchedOverTodaysCache() throws Exception {
        app.server.setReply("mobile_reports/kpiReportV2", JsonParser.parseString("{result:{data:[{plan_id:1,salesman_id:7,user_name:'This month',value_json:[]}]}}"));
        app.loginToHome();
        app.waitUntil("this month's report cached", () -> new ReportsDB(app.main).selectRaw("type = 'kpiReportV2'").size() > 0 && !AppHarness.backgroundWorkRunning());
        app.server.setReply("mobile_reports/kpiReportV2", JsonParser.parseString("{result:{data:[{plan_id:1,salesman_id:7,user_name:'Last month',value_json:[]}]}}"));
        // the stand-in's period 4 is last month
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("period_id", 4);
        args.putInt("plan_id", 1);
        app.main.startChildFragment(new com.renroza.salesdiary.kpi.KpiMasterList(), args, true);
        app.idle();
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) app.view(R.id.master_list);
        app.waitUntil("the master list", () -> list.getAdapter() != null && !AppHarness.backgroundWorkRunning());
        androidx.recyclerview.widget.RecyclerView.ViewHolder first = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(first, 0);
        assertEquals("Last month", ((TextView) first.itemView.findViewById(R.id.heading)).getText().toString());
    }

    /** Opens the KPI summary of this month for user 7, plan 1, whose row holds these KPIs and a master entry. */
    private void openKpiSummary(String kpis) throws Exception {
        app.server.setReply("mobile_reports/kpiReportV2", JsonParser.parseString("{result:{data:[{plan_id:1,salesman_id:7,"
                + "current_rank:2,last_rank:3,value_json:[" + kpis
                + "{kpi_type:'master',attribute_json:{Outlets:'40',Beats:'6',Distributors:'2'}}]}]}}"));
        app.loginToHome();
        java.time.LocalDate today = java.time.LocalDate.now();
        com.renroza.salesdiary.master.JcPeriodDB periods = new com.renroza.salesdiary.master.JcPeriodDB(app.main);
        for (int id = 1; id <= 2; id++) {
            java.time.LocalDate start = today.withDayOfMonth(1).minusMonths(2 - id);
            in.renroza.base.orm.OEValues period = new in.renroza.base.orm.OEValues();
            period.put("id", id);
            period.put("name", start.getMonth().toString());
            period.put("type", "month");
            period.put("start_date", start.toString());
            period.put("end_date", start.plusMonths(1).minusDays(1).toString());
            if (id == 2) period.put("prev_id", 1);
            periods.create(period);
        }
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("period_id", 2);
        args.putInt("user_id", 7);
        args.putInt("plan_id", 1);
        app.main.startChildFragment(new com.renroza.salesdiary.kpi.KPISummary(), args, true);
        app.waitUntil("the KPI summary", () -> app.view(R.id.masterLyt).getVisibility() == View.VISIBLE);
        app.idle();
    }
}
