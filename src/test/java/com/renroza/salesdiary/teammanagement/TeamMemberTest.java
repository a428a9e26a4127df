/*
 * Robolectric tests that drive the team screens through AppHarness. Each test sets the same three
 * server modules, logs in, and seeds local tables with rows marked as already synced. It then
 * opens a fragment with the Bundle its opener would pass, and checks either the views or what the
 * fake server recorded. A fresh harness is started before each test and stopped after it, so no
 * seeded rows or server records carry over between tests.
 */
package com.renroza.salesdiary.teammanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Adding a member to a team, as the team screen's add-member action opens it; a member's beats. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = {com.renroza.salesdiary.distributor.DistributorsTerritoryTest.RealTabHost.class,
        com.renroza.salesdiary.distributor.DistributorsTerritoryTest.RealTabSpec.class})
public class TeamMemberTest {
    // Created in setUp and stopped in tearDown. Every test reaches the main activity, its views
    // and the fake server through it.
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
    public void addMemberNeedsANameThenCreatesTheUserOnTheServer() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "role_it_admin");
        app.loginToHome();
        // Roles 3 (Salesman) and 4 (Manager) are stored locally. The test never picks a role, yet
        // the add_member body must carry role_id 3, the first seeded one.
        for (Object[] r : new Object[][]{{3, "Salesman"}, {4, "Manager"}}) {
            OEValues role = new OEValues();
            role.put("id", r[0]);
            role.put("name", r[1]);
            new ResRoleDB(app.main).create(role, OEDatabase.SYNC_STATUS.SYNCED);
        }
        // The "create" type and team_id 1 put the fragment in add mode for team 1. The add_member
        // body is expected to echo that team id.
        Bundle args = new Bundle();
        args.putString("type", "create");
        args.putInt("team_id", 1);
        app.main.startChildFragment(new TeamMemberCreateFragment(), args, true);
        app.idle();

        // Only the mobile number is typed, so the first save must stop at the name check with a
        // toast.
        app.type(R.id.member_create_mobile, "9000000044");
        app.click(R.id.member_create_save);
        assertEquals("Please enter valid name", ShadowToast.getTextOfLatestToast());

        app.type(R.id.member_create_name, "Nina New");
        app.click(R.id.member_create_save);
        // The fragment leaving the screen is the sign that the save finished. The server checks
        // below only make sense after it.
        app.waitUntil("member created", () -> !(app.current() instanceof TeamMemberCreateFragment));
        JsonObject body = app.server.lastBody("crm_teams/add_member").getAsJsonObject();
        assertEquals(1, body.get("team_id").getAsInt());
        assertEquals(3, body.get("role_id").getAsInt());
        boolean created = false;
        // The flag is OR-ed over every res_users record, so one record matching both name and
        // mobile is enough.
        for (JsonObject u : app.server.records("res_users"))
            created |= "Nina New".equals(u.get("name").getAsString()) && "9000000044".equals(u.get("mobilenumber").getAsString());
        assertTrue(created);
    }

    @Test
    public void addTeamCreatesTheTeamOnTheServer() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "role_it_admin");
        app.loginToHome();
        // Each row is {table, id, display value, extra column, extra value}. The seeded data is
        // North Team (1) led by user 7, Nina (user 8, active), and team level Area (1, code A).
        Object[][] rows = {{new com.renroza.salesdiary.salesteam.SalesTeamDB(app.main), 1, "North Team", "user_id", 7},
                {new com.renroza.salesdiary.master.ResUsersDB(app.main), 8, "Nina New", "active", true}, {new com.renroza.salesdiary.salesteam.TeamLevelDB(app.main), 1, "Area", "code", "A"}};
        for (Object[] r : rows) {
            OEValues v = new OEValues();
            v.put("id", r[1]);
            // Users keep their display name under user_name; the other two tables use name.
            v.put(r[0] instanceof com.renroza.salesdiary.master.ResUsersDB ? "user_name" : "name", r[2]);
            v.put((String) r[3], r[4]);
            ((OEDatabase) r[0]).create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
        // as the team screen's add-team action opens it: Nina, who leads no team, is the only free lead
        Bundle args = new Bundle();
        // The team_id passed in becomes the new team's parent_id, as the last assertion checks.
        args.putInt("team_id", 1);
        app.main.startChildFragment(new TeamCreateFragment(), args, true);
        app.idle();
        app.type(R.id.team_create_name, "South Team");
        app.click(R.id.team_create_create);
        app.waitUntil("team created", () -> !(app.current() instanceof TeamCreateFragment));
        JsonObject team = app.server.records("crm_teams").get(0);
        assertEquals("South Team", team.get("name").getAsString());
        // No lead is picked on the form. Nina is expected because she is the only free lead
        // offered.
        assertEquals(8, team.get("user_id").getAsInt());
        assertEquals(1, team.get("parent_id").getAsInt());
    }

    @Test
    public void moveTeamOffersATeamWhoseIdIsPartOfASubTeamsId() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "role_it_admin");
        app.loginToHome();
        // Head (3) over North (2) and East (1); North's sub team 12 has East's id "1" in its own.
        for (Object[] t : new Object[][]{{3, "Head Team", null}, {2, "North Team", 3}, {1, "East Team", 3}, {12, "North Sub Team", 2}}) {
            OEValues v = new OEValues();
            v.put("id", t[0]);
            v.put("name", t[1]);
            if (t[2] != null) v.put("parent_id", t[2]);
            new com.renroza.salesdiary.salesteam.SalesTeamDB(app.main).create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
        Bundle args = new Bundle();
        args.putInt("team_id", 2);
        app.main.startChildFragment(new TeamManagement(), args, true);
        app.idle();
        app.click(R.id.team_management_details_moveteam);
        app.idle();
        // The change-team popup is the latest popup window that Robolectric's shadow application
        // recorded.
        android.view.View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.SpinnerAdapter teams = ((android.widget.Spinner) popup.findViewById(R.id.change_team_spnteams)).getAdapter();
        // A count of 1 together with the name East shows both things at once: East was not dropped
        // just because "1" is inside "12", and team 12 was not offered.
        assertEquals(1, teams.getCount());
        assertEquals("East Team", teams.getItem(0).toString());
    }

    @Test
    public void aRecycledTeamCellShowsTheTeamOfItsNewPosition() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "role_it_admin");
        app.loginToHome();
        for (Object[] t : new Object[][]{{3, "Head Team", null}, {2, "North Team", 3}, {1, "East Team", 3}}) {
            OEValues v = new OEValues();
            v.put("id", t[0]);
            v.put("name", t[1]);
            if (t[2] != null) v.put("parent_id", t[2]);
            new com.renroza.salesdiary.salesteam.SalesTeamDB(app.main).create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
        Bundle args = new Bundle();
        args.putInt("team_id", 3);
        app.main.startChildFragment(new TeamManagement(), args, true);
        app.idle();
        // the grid scrolls: the cell it shows for the first sub team is handed back for the second
        android.view.ViewGroup grid = (android.view.ViewGroup) app.view(R.id.member_gridview);
        // The first grid child's first child stands in for the cell already showing the first sub
        // team.
        android.view.View shown = ((android.view.ViewGroup) grid.getChildAt(0)).getChildAt(0);
        // The teams under Head are North and East, in whatever order select returns. The assertion
        // reads the same list, so it does not depend on that order.
        List<in.renroza.base.orm.OEDataRow> teams = new com.renroza.salesdiary.salesteam.SalesTeamDB(app.main).select("parent_id = ? ", new String[]{"3"});
        // The shown cell is handed to getView for position 1 as its convertView. The adapter must
        // overwrite the text the cell held before.
        android.view.View cell = new TeamManagementGridAdapter(app.main, teams).getView(1, shown, grid);
        assertEquals(teams.get(1).getString("name"), ((android.widget.TextView) cell.findViewById(R.id.android_gridview_text)).getText().toString());
    }

    @Test
    public void aMembersBeatsTabListsTheBeatsOfTheTerritories() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_beatplan", "role_it_admin");
        // South Team (2) exists on the server as an active team, so it is the other team the
        // change-team popup can offer.
        app.server.put("crm_teams", com.google.gson.JsonParser.parseString("{id:2,name:'South Team',active:true}").getAsJsonObject());
        app.loginToHome();
        // Local teams 1 and 2 mirror North and South, which the member view and the popup read.
        for (Object[] t : new Object[][]{{1, "North Team"}, {2, "South Team"}}) {
            OEValues v = new OEValues();
            v.put("id", t[0]);
            v.put("name", t[1]);
            new com.renroza.salesdiary.salesteam.SalesTeamDB(app.main).create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
        // As the team screen's member row opens it.
        Bundle args = new Bundle();
        // Member 7 is the user whose beats tab and team change are checked.
        args.putInt("member_id", 7);
        app.main.startChildFragment(new com.renroza.salesdiary.salesteam.ManageUserView(), args, true);
        app.idle();
        assertEquals(1, ((android.widget.ListView) app.view(R.id.lv_user_beats)).getAdapter().getCount());
        // Change Team moves the member from North Team to the only other team on the server.
        app.click(R.id.manage_user_view_change_team);
        // Gives the change-team action 1600 ms of idle time before the popup is read.
        app.idleFor(1600);
        android.view.View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // the popup opens WRAP_CONTENT and gets 300 dp at least; the current team stands above the team spinner
        AppHarness.assertAtLeast300dpWide(popup);
        AppHarness.assertBelow(popup.findViewById(R.id.change_team_team), popup.findViewById(R.id.change_team_spnteams));
        // Pressing the popup's create button submits the move; the success dialog is what the wait
        // looks for.
        popup.findViewById(R.id.change_team_create).performClick();
        app.waitUntil("the team changed", () -> app.dialogText().contains("Successfully changed team"));
        // Only the res_users record with id 7 is checked. It must now point at team 2.
        for (JsonObject u : app.server.records("res_users")) if (u.get("id").getAsInt() == 7) assertEquals(2, u.get("sale_team_id").getAsInt());
    }
}
