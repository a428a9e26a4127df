/*
 * Checks the home Analytics tab and the product report against replies and records placed on the
 * harness server. setUp enables the modules and fixes the dashboard reply for every test. Each
 * test then logs in, takes the second child fragment of the home dashboard, waits for one field to
 * reach its expected text and reads the rest through text. One test replaces the reply after a
 * first load to show the stored copy is reused, and one clears it so the tab computes from seeded
 * orders. Another builds ProductReportActivity twice with different replies.
 */
package com.renroza.salesdiary.homedashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.evrencoskun.tableview.TableView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The home Analytics tab shows the month's beat and outlet figures and the week's coverage
 * from the server's dashboard data. Per-beat figures are rounded; a negative not-visited count
 * (more visits than outlets) shows as 0. Figures fetched less than 12 hours ago are shown from the
 * stored copy without asking the server again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AnalyticsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders");
        // The figures behind the assertions: order_per_beat 12.5 shows as 13, revenue_per_beat
        // 2400.4 as 2400, nv of -3 as 0 and revenue_per_bill 99.5 as 100. week1's vc of 30 and nv
        // of 10 fill the weekly fields.
        app.server.setReply("mobile_reports/get_dashboard_data_v2", JsonParser.parseString("{result:{"
                + "beat_summary:[{total_beat:8,scheduled_beat:5,unplanned_beat:1,order_per_beat:'12.5',revenue_per_beat:'2400.4',not_visited_beat:2}],"
                + "outlet_summary:[{tc:40,nv:'-3',zo:'4',revenue_per_bill:'99.5',lines_per_bil:3,pc:12}],"
                + "team_weekly_coverage:{week1:[{tc:'40',vc:'30',pc:'12',nv:'10'}]},"
                + "oulet_type_summary:[],monthly_secondary:[]}}"));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void analyticsTabShowsTheMonthsBeatsOutletsAndWeek() {
        app.loginToHome();
        DashboardFragment home = (DashboardFragment) app.current();
        // Index 1 is Analytics, after My Plan at index 0.
        Fragment analytics = home.getChildFragmentManager().getFragments().get(1);
        assertTrue(analytics instanceof AnalyticsFragment);
        View view = analytics.getView();
        // Polls on total beats only, then reads the other fields once it shows 8, since they
        // arrive in the same reply.
        app.waitUntil("the month's figures", () -> "8".contentEquals(text(view, R.id.tvTotalBeat)));
        assertEquals("5", text(view, R.id.tvScheduledBeat));
        assertEquals("13", text(view, R.id.tvOrderBeat));
        assertEquals("2400", text(view, R.id.tvRevenue));
        assertEquals("40", text(view, R.id.tvOSTotalOutlets));
        assertEquals("0", text(view, R.id.tvNoVisits));
        assertEquals("100", text(view, R.id.tvRevenueVal));
        // Revenue per bill stands between its currency and its word.
        View revenue = view.findViewById(R.id.tvRevenueVal);
        ViewGroup figures = (ViewGroup) revenue.getParent();
        // Neighbours are found by child index, so the layout must keep the currency text directly
        // before the value and the label directly after it.
        assertEquals("Rs", ((TextView) figures.getChildAt(figures.indexOfChild(revenue) - 1)).getText().toString());
        assertEquals("Revenue per Bill", ((TextView) figures.getChildAt(figures.indexOfChild(revenue) + 1)).getText().toString());
        assertEquals("30", text(view, R.id.tvWeeklyvisited));
        assertEquals("10", text(view, R.id.tvWeeklyNotvisited));
    }

    @Test
    public void analyticsWithinTwelveHoursComeFromTheStoredCopy() {
        app.loginToHome();
        View first = ((DashboardFragment) app.current()).getChildFragmentManager().getFragments().get(1).getView();
        app.waitUntil("the month's figures", () -> "8".contentEquals(text(first, R.id.tvTotalBeat)));
        // A different reply after the first load: if the new fragment asked the server again, it
        // would show 99.
        app.server.setReply("mobile_reports/get_dashboard_data_v2", JsonParser.parseString("{result:{"
                + "beat_summary:[{total_beat:99,scheduled_beat:9,unplanned_beat:0,order_per_beat:1,revenue_per_beat:1,not_visited_beat:0}],"
                + "outlet_summary:[{tc:99,nv:0,zo:0,revenue_per_bill:1,lines_per_bil:1,pc:1}],team_weekly_coverage:{},oulet_type_summary:[]}}"));

        AnalyticsFragment again = app.open(new AnalyticsFragment());
        // Accepts 8 or 99 so the wait ends whichever source is used; the idle and the asserts
        // after it decide which one it was.
        app.waitUntil("figures", () -> text(again.getView(), R.id.tvTotalBeat).matches("8|99"));
        // Two more seconds let any late server reply land before the values are checked.
        app.idleFor(2000);
        assertEquals("8", text(again.getView(), R.id.tvTotalBeat));
        assertEquals("40", text(again.getView(), R.id.tvOSTotalOutlets));
    }

    @Test
    public void theMonthsFiguresComeFromTheStoredBeatsRetailersAndOrders() {
        // With no dashboard reply, the figures asserted below can only come from the records put
        // here.
        app.server.setReply("mobile_reports/get_dashboard_data_v2", null);
        // Sri Ganesh Stores is a Kirana outlet; its three orders average 766.67, with four lines between them
        int kirana = app.server.put("res_partner_types", JsonParser.parseString("{name:'Kirana',type:'retailer',active:true}").getAsJsonObject()).get("id").getAsInt();
        app.server.put("res_partners", JsonParser.parseString("{id:11,retailer_type:" + kirana + "}").getAsJsonObject());
        // Three orders of 1200, 800 and 300 total 2300 and average 766.67, shown as 767 and
        // 767.00; 2300 itself is shown as 2.30 K.
        for (int amount : new int[]{1200, 800, 300}) {
            com.google.gson.JsonObject order = JsonParser.parseString("{partner_id:11,user_id:7,beat_plan_id:1,state:'sale',amount_total:" + amount + "}").getAsJsonObject();
            // Dated now in UTC and formatted as the server stores dates, so each order falls in
            // the current month.
            order.addProperty("date_order", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).format(com.renroza.salesdiary.standin.StandInServer.DATE));
            int id = app.server.put("sale_orders", order).get("id").getAsInt();
            // Orders above 1000 get two lines and the rest get one: 2 + 1 + 1 = 4 lines over 3
            // orders, or 1.333 per bill.
            for (int line = amount > 1000 ? 2 : 1; line > 0; line--)
                app.server.put("sale_order_lines", JsonParser.parseString("{order_id:" + id + ",product_id:101,product_uom_qty:1}").getAsJsonObject());
        }
        app.loginToHome();
        ((com.google.android.material.tabs.TabLayout) app.view(R.id.dashboard_tabs)).getTabAt(1).select();
        View view = ((DashboardFragment) app.current()).getChildFragmentManager().getFragments().get(1).getView();
        app.waitUntil("the month's figures", () -> "3".contentEquals(text(view, R.id.tvOSTotalOutlets)));
        assertEquals("1", text(view, R.id.tvTotalBeat));
        assertEquals("1", text(view, R.id.tvUPC));
        assertEquals("767", text(view, R.id.tvRevenueVal));
        // Compared as a double with a tolerance, since the text must hold 4/3 to nine decimal
        // places.
        assertEquals(4 / 3.0, Double.parseDouble(text(view, R.id.tvLines)), 1e-9);
        // the outlet type's card: its sales, average order and sales per outlet in whole rupees
        androidx.recyclerview.widget.RecyclerView outletTypes = view.findViewById(R.id.rvOutletType);
        app.waitUntil("the outlet type's card", () -> outletTypes.getChildCount() > 0);
        View kiranaCard = outletTypes.getChildAt(0);
        assertEquals("Kirana", text(kiranaCard, R.id.tvOutletTypeHeading));
        assertEquals("767.00", text(kiranaCard, R.id.tvAvgOrder));
        assertEquals("2.30 K", text(kiranaCard, R.id.tvSales));
        assertEquals("2.30 K", text(kiranaCard, R.id.tvSalesPerOutlet));
    }

    @Test
    public void aProductReportForNewDatesShowsNoneOfTheEarlierDatesFigures() {
        app.loginToHome();
        app.server.setReply("mobile_reports/get_product_report", JsonParser.parseString("{productdata:[{default_code:'P1',name:'Soap',"
                + "catgory_name:'Care',brand_name:'Lux',mrp:'10',hsn:'3401',qty_ordered:5,avg_qty_ordered:5,value_ordered:50,"
                + "avg_value_ordered:50,tc:1,vc:1,pc:1,upc:1,sales_per_outlet:50}]}"));
        TableView march = productReport("2026-03-01", "2026-03-31");
        // Two children of the table: the header row and the one product row.
        app.waitUntil("March's report", () -> table(march).getChildCount() == 2);

        // A reply without product data, as when the request fails.
        app.server.setReply("mobile_reports/get_product_report", JsonParser.parseString("{}"));
        TableView april = productReport("2026-04-01", "2026-04-30");
        // Ends when April's table shows anything or the Internet Unavailable dialog appears, so a
        // failing reply cannot hang the test.
        app.waitUntil("April's report", () -> table(april).getChildCount() > 0 || app.dialogText().contains("Internet Unavailable"));
        // Zero rows, so nothing from March's report carried into April's table.
        assertEquals(0, table(april).getChildCount());
    }

    private TableView productReport(String start, String end) {
        // The dates go in as start_date and end_date extras and set the report's period.
        Intent intent = new Intent(app.main, ProductReportActivity.class).putExtra("start_date", start).putExtra("end_date", end);
        return Robolectric.buildActivity(ProductReportActivity.class, intent).setup().get().findViewById(R.id.tableview);
    }

    /** The rows the table shows, its column headers first. */
    private static TableLayout table(TableView v) {
        // Descends through the first child at three nested levels of the TableView to reach its
        // TableLayout, so it depends on the library's view layout.
        return (TableLayout) ((ViewGroup) ((ViewGroup) v.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    private static String text(View view, int id) {
        // Casts to TextView, so id must name a TextView inside view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
