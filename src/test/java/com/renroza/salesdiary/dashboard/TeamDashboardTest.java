package com.renroza.salesdiary.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The lead's home Team tab, and a team lead's team dashboard (as the 'Dashboard' notification action opens it for
 * a lead) lists the teams under the lead; a team's card unfolds its members; a team's dashboard button opens that team's dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class TeamDashboardTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.put("crm_teams", JsonParser.parseString("{id:1,name:'North Team',user_id:7,active:true}").getAsJsonObject());
        app.server.put("crm_teams", JsonParser.parseString("{id:2,name:'East Team',user_id:8,parent_id:1,active:true}").getAsJsonObject());
        app.server.put("res_users", JsonParser.parseString("{id:8,login:'ria',user_name:'Ria Rep',name:'Ria Rep',sale_team_id:2,active:true}").getAsJsonObject());
        app.server.setModules("module_retailer", "module_beatplan", "module_products", "module_orders", "module_manage_team");
        app.server.put("beat_schedules", JsonParser.parseString("{id:71,beat_plan_id:1,salesman_id:8,schedule_date:'" + OEDate.getLocalDay()
                + "',schedule_active:true,retailer_count:3,visited_count:2,productive_calls:1}").getAsJsonObject());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void leadSeesTeamsAndOpensATeamsDashboard() {
        app.loginToHome();
        // A lead's home has a Team tab besides My Plan and Analytics.
        DashboardFragment home = (DashboardFragment) app.current();
        ViewPager pager = home.getView().findViewById(R.id.dashboard_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Team", pager.getAdapter().getPageTitle(2));

        TeamDashboardHome teams = new TeamDashboardHome();
        app.main.startChildFragment(teams, null, false);
        app.idle();
        AppSteps.menu(app, "Sync");
        app.waitUntil("the team schedule sync", () -> !app.dialogText().contains("Syncing"));
        ListView list = teams.getView().findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        View north = list.getAdapter().getView(0, null, list);
        assertEquals("North Team", ((TextView) north.findViewById(R.id.team_title_text)).getText().toString());
        // A team's card unfolds its details panel: the team's members and the day.
        list.getAdapter().getView(1, null, list).findViewById(R.id.team_mainCardView).performClick();
        app.idle();
        ListView members = teams.getView().findViewById(R.id.child_list_view);
        assertEquals(1, members.getAdapter().getCount());
        // the member's row: the retailers, visited retailers and orders of the member's schedules of the day
        String member = DeliveryVanPaymentsTest.describe(members.getAdapter().getView(0, null, members));
        assertTrue(member, member.contains("[TOTAL][3][VISITED][2][ORDERS][1]"));
        assertTrue(((TextView) teams.getView().findViewById(R.id.team_title_day)).getText().toString().endsWith(": Today"));

        north.findViewById(R.id.team_dashboard).performClick();
        app.idle();
        assertTrue(app.current() instanceof SalespersonDashboard);
        assertTrue(app.main.getTitle().toString().startsWith("North Team"));
        // A team's dashboard shows no salesman's details, and no attendance counts (the module is off).
        View dashboard = app.current().getView();
        app.waitUntil("the dashboard's figures", () -> !app.dialogText().contains("Syncing"));
        assertFalse(dashboard.findViewById(R.id.txt_salesman_name).isShown());
        assertFalse(dashboard.findViewById(R.id.monthly_attendance_present).isShown());
    }

    /** A team that comes with a sync shows in the list the sync redraws. */
    @Test
    public void aSyncedTeamShowsInTheList() throws Exception {
        app.loginToHome();
        TeamDashboardHome teams = new TeamDashboardHome();
        app.main.startChildFragment(teams, null, false);
        app.idle();
        ListView list = teams.getView().findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());

        app.server.put("crm_teams", JsonParser.parseString("{id:3,name:'West Team',user_id:8,parent_id:1,active:true}").getAsJsonObject());
        OEValues west = new OEValues();
        west.put("id", 3);
        west.put("name", "West Team");
        west.put("user_id", 8);
        west.put("parent_id", 1);
        west.put("active", true);
        new SalesTeamDB(app.main).create(west, OEDatabase.SYNC_STATUS.SYNCED);
        AppSteps.menu(app, "Sync");
        app.waitUntil("the team schedule sync", () -> !app.dialogText().contains("Syncing"));
        assertEquals(3, list.getAdapter().getCount());
    }
}
