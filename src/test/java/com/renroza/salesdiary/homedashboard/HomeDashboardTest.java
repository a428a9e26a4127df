package com.renroza.salesdiary.homedashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.beatschedule.BeatSchedulerPopUp;
import com.renroza.salesdiary.hrattendance.HrAttendanceCalendar;
import com.renroza.salesdiary.retailer.RetailerList;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen after login (the 'My Plan' and 'Analytics' tabs, a beat scheduled
 * from My Plan shown on it) and its module grid, whose cells open the installed modules' screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class HomeDashboardTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "module_distributor", "feature_hide_manager_sales");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void homeShowsMyPlanThenTheModuleGridOpensAModule() {
        app.loginToHome();
        // With nothing unread the badge hides its count, and its image still gives the inbox
        // opener a size to tap.
        assertEquals(View.GONE, app.view(R.id.notification_count).getVisibility());
        View badge = (View) app.view(R.id.notification_count).getParent();
        assertTrue(badge.getWidth() > 0 && badge.getHeight() > 0);
        DashboardFragment home = (DashboardFragment) app.current();
        ViewPager pager = home.getView().findViewById(R.id.dashboard_viewpager);
        // A salesman who leads no team gets My Plan and Analytics, no Team tab.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("My Plan", pager.getAdapter().getPageTitle(0));
        View plan = home.getChildFragmentManager().getFragments().get(0).getView();
        // No beat today; the plan's add button schedules the seed's beat and the plan shows it.
        assertEquals(View.VISIBLE, plan.findViewById(R.id.layoutNoBeat).getVisibility());
        plan.findViewById(R.id.addSchedule).performClick();
        app.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        app.waitUntil("the beat on the plan", () -> plan.findViewById(R.id.layoutBeat).getVisibility() == View.VISIBLE);
        // The sales summary words each count: the code words the retailers, the layout the visited.
        assertEquals("Retailers :", ((TextView) plan.findViewById(R.id.txvTcLabel)).getText().toString().trim());
        assertEquals("Visited :", ((TextView) plan.findViewById(R.id.txvVcLabel)).getText().toString().trim());
        // The beat card's green-call headings each stand after the value they name.
        RecyclerView beats = plan.findViewById(R.id.rvBeat);
        app.waitUntil("the beat card", () -> beats.getChildCount() > 0);
        View card = beats.getChildAt(0);
        ViewGroup more = (ViewGroup) card.findViewById(R.id.schedule_tgc).getParent();
        for (int[] pair : new int[][]{{R.id.schedule_tgc, R.id.schedule_total}, {R.id.schedule_gco, R.id.schedule_orders}, {R.id.schedule_gcl, R.id.schedule_lines}})
            assertEquals(more.indexOfChild(card.findViewById(pair[0])) + 1, more.indexOfChild(card.findViewById(pair[1])));
        // The two averages have their words after them too.
        assertEquals("Avg Bill Value", ((TextView) more.getChildAt(more.indexOfChild(card.findViewById(R.id.schedule_abv)) + 1)).getText().toString());
        assertEquals("Avg Lines per Bill", ((TextView) more.getChildAt(more.indexOfChild(card.findViewById(R.id.schedule_als)) + 1)).getText().toString());

        app.click(R.id.dashboard_modules);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = popup.getContentView().findViewById(R.id.gvModules);
        // The seed user's modules with a cell (beats, products, orders, retailers, distributors)
        // and the address book, which is always there.
        assertEquals(6, grid.getAdapter().getCount());
        View retailers = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (((TextView) cell.findViewById(R.id.tvText)).getText().toString().startsWith("Retailer")) retailers = cell;
        }
        retailers.performClick();
        app.idle();
        assertTrue(app.current() instanceof RetailerList);
        // The grid closed as the screen opened, and the screen is no longer dimmed.
        assertTrue(!popup.isShowing() && app.main.mainframe.getForeground().getAlpha() == 0);
    }

    @Test
    public void homeAfterBackFromAGridScreenHoldsEachTabOnce() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_user_territory", "module_attendance", "feature_new_kpi");
        app.loginToHome();
        // The new KPI card, no scores this month: its heading and no blank score rows.
        assertTrue(app.view(R.id.kpi_new_card).getHeight() > 0);
        for (int id : new int[]{R.id.kpi_my_score_lyt, R.id.kpi_team_score_lyt, R.id.kpi_territory_score_lyt})
            assertEquals(0, app.view(id).getHeight());
        // Today's beat, scheduled: its card on My Plan lays out the productivity bar.
        BeatSchedulerPopUp.ShowScheduler(app.main, OEDate.getLocalDay());
        app.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        RecyclerView beats = app.current().getView().findViewById(R.id.rvBeat);
        app.waitUntil("the beat card", () -> beats.getChildCount() > 0);
        assertTrue(beats.getChildAt(0).findViewById(R.id.progressBeat).getHeight() > 0);
        // Attendance goes on the back stack; BACK shows the same home again.
        assertTrue(app.openFromHomeGrid("Attendance") instanceof HrAttendanceCalendar);
        app.main.onBackPressed();
        app.idle();
        DashboardFragment home = (DashboardFragment) app.current();
        ViewPager pager = home.getView().findViewById(R.id.dashboard_viewpager);
        // My Plan and Analytics, each once, as pages and as the pager's views.
        assertEquals(2, home.getChildFragmentManager().getFragments().size());
        assertEquals(2, pager.getChildCount());
        app.main.invalidateOptionsMenu();
        app.idle();
        Menu menu = Shadows.shadowOf(app.main).getOptionsMenu();
        int notificationItems = 0;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getItemId() == R.id.menu_notification) notificationItems++;
        assertEquals(1, notificationItems);
    }

    /** A rotation rebuilds home with the scheme banners My Plan showed, each on its scheme. */
    @Test
    public void schemeBannerComesBackAfterARotation() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_user_territory", "feature_show_scheme_banners");
        app.loginToHome();
        OEValues scheme = new OEValues();
        scheme.put("id", 51);
        scheme.put("name", "Monsoon Offer");
        scheme.put("code", "MO");
        scheme.put("reward_type", "discount");
        scheme.put("margin", 5);
        scheme.put("active", true);
        scheme.put("s_type", "S");
        scheme.put("end_date", java.time.LocalDate.now().plusDays(30) + " 00:00:00");
        new SaleSchemeDB(app.main).create(scheme, OEDatabase.SYNC_STATUS.SYNCED);
        // The first rotation renders My Plan with the banner, the second restores its page.
        for (int i = 0; i < 2; i++) {
            app.rotate();
        }
        app.waitUntil("the banner", () -> app.main.findViewById(R.id.scheme_banner_title) != null);
        assertEquals("Monsoon Offer(MO)", ((TextView) app.view(R.id.scheme_banner_title)).getText().toString());
    }

    /** My Dashboard's beat-plan summary (as a beat's row opens it) shows its month's totals, none sold yet; with two beat classes it scrolls to each total. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void beatPlanSummaryShowsTheMonthsTotals() {
        app.loginToHome();
        android.os.Bundle beat = new android.os.Bundle();
        beat.putInt("beat_plan_id", 1);
        beat.putInt("salesman_id", 7);
        app.main.startDetailFragment(new com.renroza.salesdiary.dashboard.BeatPlanDashboard(), beat);
        app.waitUntil("the month's totals", () -> "0/0".contentEquals(((TextView) app.view(R.id.total_achievement_title)).getText()));
        // Each total has its word beside it.
        int[] totals = {R.id.total_achievement_title, R.id.total_coverage_title, R.id.total_productive, R.id.total_not_visited,
                R.id.total_avg_order, R.id.total_uniq_sku, R.id.total_no_order, R.id.total_avg_sku};
        for (int id : totals) {
            ViewGroup row = (ViewGroup) app.view(id).getParent();
            assertEquals(2, row.getChildCount());
            assertTrue(((TextView) row.getChildAt(0)).getText().length() > 0);
        }
        // With two beat classes, a tap on the month fetches them, and the screen scrolls to each total, which keeps its height.
        app.server.setReply("beat_plans/get_summary", com.google.gson.JsonParser.parseString("{class:["
                + "{class_type:'A',total_value:700,total_target:900,total_retailers:12,productive_retailers:3,visited_retailers:5,order_avg:140,sku_count:4,avg_sku_order:2},"
                + "{class_type:'B',total_value:500,total_target:600,total_retailers:8,productive_retailers:2,visited_retailers:4,order_avg:125,sku_count:3,avg_sku_order:1}],"
                + "type:[],category:[],total:[{total_value:1200,order_avg:133,sku_count:5,avg_sku_order:2,productive_retailers:5}]}"));
        app.click(R.id.current_month);
        app.waitUntil("the two classes' totals", () -> "1200/1500".contentEquals(((TextView) app.view(R.id.total_achievement_title)).getText()));
        app.idle();
        for (int id : totals) app.assertScrollsTo(app.view(id));
    }
}
