package com.renroza.salesdiary.homedashboard.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.homedashboard.DashboardFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A lead's home Team tab shows today's figures of the lead's team, added up on the device
 * from its members' reports and its child teams' (each child team's from its own members), with
 * the child teams and the team's own members listed; a child team's card opens that team's figures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class TeamTabTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.put("crm_teams", obj("{id:1,name:'North Team',user_id:7,active:true}"));
        app.server.put("crm_teams", obj("{id:2,name:'East Team',user_id:8,parent_id:1,active:true}"));
        app.server.put("res_users", obj("{id:8,login:'ria',user_name:'Ria Rep',name:'Ria Rep',sale_team_id:2,active:true}"));
        app.server.put("res_partners", obj("{id:14,name:'East Kirana',partner_type:'retailer',customer:true,active:true,user_id:8}"));
        String today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        app.server.put("sale_orders", order(7, 11, 500, today));
        app.server.put("sale_orders", order(7, 12, 300, today));
        app.server.put("sale_orders", order(8, 14, 150, today));
        app.server.put("sale_orders", order(8, 14, 900, "2020-01-15 10:00:00"));   // not today
        app.server.setModules("module_retailer", "module_beatplan", "module_products", "module_orders", "module_manage_team");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void teamTabAddsUpMembersAndChildTeams() {
        Fragment team = loginToTheTeamTab();
        assertTrue(team instanceof TeamFragment);
        View view = team.getView();
        app.waitUntil("the team's figures", () -> "North Team".contentEquals(((TextView) view.findViewById(R.id.tvTeamName)).getText()));
        // 500 + 300 of the lead's own orders and 150 of the child team's member; the old order is out of range.
        assertEquals("950.00", ((TextView) view.findViewById(R.id.tvSecondarySalesPerformance)).getText().toString());
        // The sales bar is a horizontal bar that shows progress, not a spinner.
        assertFalse(((ProgressBar) view.findViewById(R.id.progressSecondaySales)).isIndeterminate());
        // The sales block has its heading, and the collapsed details' opener its word.
        assertEquals("Sales", ((TextView) view.findViewById(R.id.tvSalesHeading)).getText().toString());
        assertEquals("Show Details", ((TextView) view.findViewById(R.id.tvViewMore)).getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.tvChildTeam)).getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.tvBeats)).getText().toString());
        RecyclerView childTeams = view.findViewById(R.id.rvChildTeam);
        RecyclerView members = view.findViewById(R.id.rvTeamMembers);
        assertEquals(1, childTeams.getAdapter().getItemCount());
        assertEquals(1, members.getAdapter().getItemCount());

        // The child team's card drills into that team's own figures (from the stored report).
        RecyclerView.Adapter adapter = childTeams.getAdapter();
        RecyclerView.ViewHolder card = adapter.createViewHolder(childTeams, adapter.getItemViewType(0));
        adapter.bindViewHolder(card, 0);
        card.itemView.findViewById(R.id.layoutMember).performClick();
        app.idle();
        View east = app.current().getView();
        app.waitUntil("the child team", () -> "East Team".contentEquals(((TextView) east.findViewById(R.id.tvTeamName)).getText()));
        assertEquals("150.00", ((TextView) east.findViewById(R.id.tvSecondarySalesPerformance)).getText().toString());
    }

    /** A fraction in a child team member's sales is kept in the stored team totals. */
    @Test
    public void teamTotalsKeepFractionalSales() throws Exception {
        JsonObject fraction = order(8, 14, 0, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        fraction.addProperty("amount_total", 0.5);
        app.server.put("sale_orders", fraction);
        Fragment team = loginToTheTeamTab();
        app.waitUntil("the team's figures", () -> "North Team".contentEquals(((TextView) team.getView().findViewById(R.id.tvTeamName)).getText()));
        // 500 + 300 of the lead's own orders and 150.5 of the child team's member.
        assertEquals(950.5, new TeamReportDB(team.getActivity()).selectRaw("team_id = 1").get(0).getDouble("sa"), 0.001);
    }

    /** Switching from weekly back to daily labels the period with today's date again. */
    @Test
    public void switchingBackToDailyShowsToday() {
        View view = loginToTheTeamTab().getView();
        app.waitUntil("the team's figures", () -> "North Team".contentEquals(((TextView) view.findViewById(R.id.tvTeamName)).getText()));
        TextView date = view.findViewById(R.id.tvDate);
        String today = date.getText().toString();
        pickFrequency(view, R.id.ivWeekly);
        assertNotEquals(today, date.getText().toString());
        pickFrequency(view, R.id.ivDaily);
        assertEquals(today, date.getText().toString());
    }

    /**
     * With an "analysis" config the team's analysis button opens the config-driven page, whose
     * widgets show the named report's figures; a widget of an unknown kind adds nothing.
     */
    @Test
    public void teamAnalysisOpensTheConfiguredWidgets() {
        app.server.application().add("config_json", obj("{analysis:{"
                + "sales:{view_mode:'single',api:'team_sales_summary',key:'amount',label:'Sales'},"
                + "calls:{view_mode:'single',api:'team_sales_summary',key:'calls',label:'Calls'},"
                + "later:{view_mode:'speedometer',api:'team_sales_summary',key:'calls'}}}"));
        app.server.setReply("mobile_reports/team_sales_summary", obj("{result:{team_sales_summary:[{amount:'950',calls:'3'}]}}"));
        View team = loginToTheTeamTab().getView();
        app.waitUntil("the team's figures", () -> "North Team".contentEquals(((TextView) team.findViewById(R.id.tvTeamName)).getText()));

        team.findViewById(R.id.btnAnalysis).performClick();
        app.idle();
        assertTrue(app.current() instanceof CustomAnalysisPage);
        LinearLayout widgets = app.current().getView().findViewById(R.id.containerLyt);
        app.waitUntil("the widgets", () -> widgets.getChildCount() > 0);
        assertEquals(2, widgets.getChildCount());
        assertEquals("Sales", ((TextView) widgets.getChildAt(0).findViewById(R.id.singleLabel)).getText().toString());
        assertEquals("950", ((TextView) widgets.getChildAt(0).findViewById(R.id.singleValue)).getText().toString());
        assertEquals("3", ((TextView) widgets.getChildAt(1).findViewById(R.id.singleValue)).getText().toString());
    }

    /** A member's analysis opens the page with the member's own config, whose widgets show that config's report. */
    @Test
    public void memberAnalysisShowsTheMembersConfiguredReport() {
        app.server.application().add("config_json", obj("{analysis:{"
                + "sales:{view_mode:'single',api:'team_sales_summary',key:'amount',label:'Sales'}}}"));
        app.server.setReply("mobile_reports/team_sales_summary", obj("{result:{team_sales_summary:[{amount:'950',calls:'3'}]}}"));
        app.server.setReply("mobile_reports/member_visit_summary", obj("{result:{member_visit_summary:[{visits:'6'}]}}"));
        // The member's role logs in with another application, whose analysis names another report.
        JsonObject app2 = obj("{records:[{}]}");
        app2.getAsJsonArray("records").get(0).getAsJsonObject().addProperty("config_json",
                "{analysis:{visits:{view_mode:'single',api:'member_visit_summary',key:'visits',label:'Visits'}}}");
        JsonObject reply = new JsonObject();
        reply.add("result", app2);
        app.server.setReply("device_applications/get_app_for_user", reply);
        View team = loginToTheTeamTab().getView();
        app.waitUntil("the team's figures", () -> "North Team".contentEquals(((TextView) team.findViewById(R.id.tvTeamName)).getText()));

        RecyclerView members = team.findViewById(R.id.rvTeamMembers);
        RecyclerView.Adapter adapter = members.getAdapter();
        RecyclerView.ViewHolder card = adapter.createViewHolder(members, adapter.getItemViewType(0));
        adapter.bindViewHolder(card, 0);
        card.itemView.findViewById(R.id.btnmemberAnlaysis).performClick();
        app.waitUntil("the member's analysis", () -> app.current() instanceof CustomAnalysisPage);
        LinearLayout widgets = app.current().getView().findViewById(R.id.containerLyt);
        app.waitUntil("the widgets", () -> widgets.getChildCount() > 0);
        assertEquals(1, widgets.getChildCount());
        assertEquals("Visits", ((TextView) widgets.getChildAt(0).findViewById(R.id.singleLabel)).getText().toString());
        assertEquals("6", ((TextView) widgets.getChildAt(0).findViewById(R.id.singleValue)).getText().toString());
    }

    /** A multigrid card whose report has no target shows the target as 0 beside the achievement. */
    @Test
    public void multigridCardWithoutATargetShowsZero() {
        app.server.application().add("config_json", obj("{analysis:{targets:{view_mode:'multigrid',api:'team_sales_summary',data:["
                + "{key:'name',mapping_key:'heading'},{key:'target',mapping_key:'target'},{key:'amount',mapping_key:'achieved'}]}}}"));
        app.server.setReply("mobile_reports/team_sales_summary", obj("{result:{team_sales_summary:[{name:'North',target:false,amount:'950'}]}}"));
        View team = loginToTheTeamTab().getView();
        app.waitUntil("the team's figures", () -> "North Team".contentEquals(((TextView) team.findViewById(R.id.tvTeamName)).getText()));

        team.findViewById(R.id.btnAnalysis).performClick();
        app.idle();
        LinearLayout widgets = app.current().getView().findViewById(R.id.containerLyt);
        app.waitUntil("the widgets", () -> widgets.getChildCount() > 0);
        RecyclerView cards = widgets.getChildAt(0).findViewById(R.id.customAnalysisGrid);
        RecyclerView.Adapter adapter = cards.getAdapter();
        RecyclerView.ViewHolder card = adapter.createViewHolder(cards, adapter.getItemViewType(0));
        adapter.bindViewHolder(card, 0);
        assertEquals("North", ((TextView) card.itemView.findViewById(R.id.tvHeading)).getText().toString());
        assertEquals("0", ((TextView) card.itemView.findViewById(R.id.tvTarget)).getText().toString());
        assertEquals("950", ((TextView) card.itemView.findViewById(R.id.tvAchieved)).getText().toString());
    }

    /** Logs in and turns the home pager to the Team tab; returns the tab's fragment. */
    private Fragment loginToTheTeamTab() {
        app.loginToHome();
        DashboardFragment home = (DashboardFragment) app.current();
        ViewPager pager = home.getView().findViewById(R.id.dashboard_viewpager);
        pager.setCurrentItem(2);
        app.idle();
        return home.getChildFragmentManager().getFragments().get(2);
    }

    /** Opens the team tab's frequency popup and picks the given frequency in it. */
    private void pickFrequency(View team, int choice) {
        team.findViewById(R.id.layoutFrequency).performClick();
        app.idle();
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
        app.idle();
    }

    private static JsonObject obj(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static JsonObject order(int user, int partner, int amount, String date) {
        JsonObject o = obj("{state:'sale'}");
        o.addProperty("user_id", user);
        o.addProperty("partner_id", partner);
        o.addProperty("amount_total", amount);
        o.addProperty("date_order", date);
        return o;
    }
}
