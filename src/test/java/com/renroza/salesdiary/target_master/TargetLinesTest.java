package com.renroza.salesdiary.target_master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.tmall.ultraviewpager.UltraViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.DayOfWeek;
import java.time.LocalDate;

/**
 * The month's secondary target and its sub-target lines, downloaded at login, opened from the
 * Analytics tab's secondary target card. Lines are grouped by group name; focus products show by
 * product category; a period without a target says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class TargetLinesTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // The stand-in's month period (id 2), linked to the months either side.
        app.server.put("target_masters", json("{id:1,salesman_id:7,period_id:2,target_type:'secondary',target:1000,achievement:600,measure_type:'Value Ordered'}"));
        app.server.put("target_lines", json("{id:1,master_id:1,resource_id:102,target_type:'Reach Product',group_name:'Reach',measure_type:'Value Ordered',target:40,achievement:30}"));
        app.server.put("target_lines", json("{id:2,master_id:1,resource_id:101,target_type:'Focus Product',group_name:'Focus',measure_type:'Value Ordered',target:300,achievement:90}"));
        app.server.put("target_lines", json("{id:3,master_id:1,resource_id:103,target_type:'Focus Product',group_name:'Focus',measure_type:'Value Ordered',target:200,achievement:180}"));
        // The month's dashboard figures the Analytics tab renders before its target cards.
        JsonObject dashboard = json("{oulet_type_summary:[],team_weekly_coverage:{},outlet_summary:[{}],beat_summary:[{}]}");
        app.server.setReply("mobile_reports/get_dashboard_data_v2", dashboard);
        app.server.setReply("mobile_reports/get_dashboard_data_mdm_v2", dashboard);
        app.server.setModules("module_retailer", "module_beatplan", "module_products", "module_orders", "feature_new_target");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    private void showTheSecondaryTargetCard() {
        app.loginToHome();
        DashboardFragment home = (DashboardFragment) app.current();
        ((ViewPager) home.getView().findViewById(R.id.dashboard_viewpager)).setCurrentItem(1);
        app.waitUntil("the secondary target card", () -> app.main.findViewById(R.id.secondaryTargetLayout) != null
                && app.main.findViewById(R.id.secondaryTargetLayout).hasOnClickListeners());
    }

    @Test
    public void secondaryTargetCardOpensTheLinesByGroup() {
        showTheSecondaryTargetCard();
        // A card reacts to one tap per 1.5 s: the user looks at it first.
        app.idleFor(1600);
        app.click(R.id.secondaryTargetLayout);
        assertTrue(app.current() instanceof TargetLinesTabsList);

        UltraViewPager header = (UltraViewPager) app.view(R.id.headerList);
        assertEquals(2, header.getAdapter().getCount());
        // Groups come in name order from the group by: Focus, then Reach.
        assertEquals("FOCUS", ((TextView) app.view(R.id.categoryHeader)).getText().toString());
        ExpandableListView focus = (ExpandableListView) app.view(R.id.expandableListView);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // The two focus products fall in two categories.
        assertEquals(2, focus.getExpandableListAdapter().getGroupCount());

        // The next month has no target yet: the screen says so instead of showing lines.
        app.click(R.id.layoutNext);
        TextView category = (TextView) app.view(R.id.categoryHeader);
        app.waitUntil("the next period", () -> category.getText().toString().startsWith("No Target"));
        LocalDate next = LocalDate.now(java.time.ZoneOffset.UTC).plusMonths(1);
        assertEquals(next.getMonth() + " " + next.getYear(), ((TextView) app.view(R.id.tvPeriod)).getText().toString());
        assertEquals(0, ((ListView) app.view(R.id.categoryDetailList)).getAdapter().getCount());
    }

    /** The month's projection: the achievement per working day (Sundays off) so far, times the month's working days. */
    @Test
    public void theMonthProjectionRunsOverTheMonthsWorkingDays() {
        LocalDate today = LocalDate.now();
        int workedSoFar = 0, workingDays = 0;
        for (int day = 1; day <= today.lengthOfMonth(); day++) {
            if (today.withDayOfMonth(day).getDayOfWeek() == DayOfWeek.SUNDAY) continue;
            workingDays++;
            if (day <= today.getDayOfMonth()) workedSoFar++;
        }
        showTheSecondaryTargetCard();
        assertEquals(CurrencyHelper.getTwoDecimalCompactDisplay(workedSoFar > 0 ? 600 / workedSoFar * workingDays : 0),
                ((TextView) app.view(R.id.monthProjection)).getText().toString());
        app.idleFor(1600);
        app.click(R.id.secondaryTargetLayout);
        assertEquals(CurrencyHelper.getTwoDecimalCompactDisplay(workedSoFar > 0 ? (long) (600f / workedSoFar * workingDays) : 0),
                ((TextView) app.view(R.id.monthProjection)).getText().toString());
    }

    /** Back on this month after a month whose target was met: its balance to go shows again. */
    @Test
    public void theBalanceShowsAgainAfterAMonthWhoseTargetWasMet() {
        app.server.put("target_masters", json("{id:2,salesman_id:7,period_id:4,target_type:'secondary',target:500,achievement:500,measure_type:'Value Ordered'}"));
        showTheSecondaryTargetCard();
        app.idleFor(1600);
        app.click(R.id.secondaryTargetLayout);
        TextView period = (TextView) app.view(R.id.tvPeriod);
        String month = period.getText().toString();
        app.click(R.id.layoutPrevious);
        app.waitUntil("the previous month", () -> !period.getText().toString().equals(month));
        assertEquals(View.GONE, app.view(R.id.mainBalance).getVisibility());
        app.click(R.id.layoutNext);
        app.waitUntil("this month again", () -> period.getText().toString().equals(month));
        assertEquals(View.VISIBLE, app.view(R.id.mainBalance).getVisibility());
    }
}
