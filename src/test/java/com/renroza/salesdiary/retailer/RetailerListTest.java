/*
 * Drives the Retailers list and the retailer visit screen under Robolectric, starting a fresh
 * AppHarness in setUp and stopping it in tearDown. Each test seeds server records or modules, logs
 * in to home, and opens RetailerList (or the visit directly), then polls with app.waitUntil and
 * lets queued work run with app.idleFor. The shared openVisit helper goes from the list's first
 * card to ConfigurableRetailerActionsFragment. From there the tests check a pull-to-refresh sync
 * of the beat line, leaving a visit past a zero-sale KYC, the invoices card, and the price-list
 * picker.
 */
package com.renroza.salesdiary.retailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;

import com.google.gson.JsonParser;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.ApplicationActionDB;
import com.renroza.salesdiary.orders.OrderListsTest;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The Retailers module lists the user's outlets; a card opens the retailer's visit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerListTest {
    /**
     * Holds the server, main activity and current fragment that every step in these tests goes
     * through.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Started anew before each test and paired with stop in tearDown, so each test begins from
        // its own harness.
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void retailersModuleListsTheUsersOutlets() {
        // One confirmed sale order worth 500 for each of outlets 11, 12 and 13, all for user 7.
        // JsonParser.parseString is lenient, which lets the unquoted keys and single-quoted
        // strings through.
        for (int outlet = 11; outlet <= 13; outlet++)
            app.server.put("sale_orders", com.google.gson.JsonParser.parseString("{partner_id:" + outlet + ",user_id:7,state:'sale',amount_total:500,date_order:'2026-12-01 10:00:00'}").getAsJsonObject());
        app.loginToHome();
        // The returned fragment's mRecordsList is filled after the screen opens, so it is polled
        // instead of read at once.
        RetailerList list = app.open(new RetailerList());
        // The null check comes first because the field is empty until the first load; exactly
        // three rows are expected.
        app.waitUntil("the retailers", () -> list.mRecordsList != null && list.mRecordsList.size() == 3);
        List<String> names = new ArrayList<>();
        for (OEDataRow row : list.mRecordsList) names.add(row.getString("name"));
        // The collected names are the failure message, so a missing outlet shows what was listed
        // instead.
        assertTrue(names.toString(), names.contains("Sri Ganesh Stores") && names.contains("Lakshmi Provisions") && names.contains("City Mart"));
        // a retailer without a type shows so, and a tap on its card opens the visit
        View visit = openVisit(list).getView();
        // A pull syncs the retailer: its beat line on the server takes the day and value of its stored order.
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(visit.findViewById(R.id.pull_to_refresh_retailer), "mListener")).onRefresh();
        // Five seconds of idle time give the sync's background work a chance to reach the server
        // before the poll starts.
        app.idleFor(5000);
        // Passes once any beat line has abv of exactly 500 and a last_order_date equal to the day
        // part of the seeded order's date; the has check skips lines with no abv yet.
        app.waitUntil("the retailer's beat line", () -> app.server.records("beat_plan_retailers").stream().anyMatch(l -> l.has("abv") && l.get("abv").getAsDouble() == 500 && "2026-12-01".equals(l.get("last_order_date").getAsString())));
    }

    /**
     * Used by all three list-based tests: it builds the first card, checks its type label, clicks
     * the card and returns the visit once it is the current fragment.
     */
    private ConfigurableRetailerActionsFragment openVisit(RetailerList list) {
        android.widget.ExpandableListView rows = (android.widget.ExpandableListView) AppSteps.list(list.getView());
        // The card for group 0, child 0 is built by the adapter with no convertView instead of
        // being read off the screen, and its click still reaches the listener the adapter set.
        View card = rows.getExpandableListAdapter().getChildView(0, 0, false, null, rows);
        assertEquals("Type not set", ((TextView) card.findViewById(R.id.tvOutletType)).getText().toString());
        app.idleFor(1600);
        card.findViewById(R.id.retailer_card_view).performClick();
        // The click only starts the navigation, so the test waits until the current fragment is
        // the visit.
        app.waitUntil("the retailer visit", () -> app.current() instanceof ConfigurableRetailerActionsFragment);
        app.idleFor(500);
        // The cast cannot fail here, because the wait above has already seen this type.
        return (ConfigurableRetailerActionsFragment) app.current();
    }

    /** A KYC for zero-sale outlets does not hold up the check-out of an outlet that sells, though its beat's first outlet is a zero-sale one. */
    @Test
    public void zeroSaleKycDoesNotHoldUpTheCheckOutOfAnOutletThatSells() throws Exception {
        // KYC, check-in and configurable retailer actions are all on, so the visit checks actions
        // when the user leaves it.
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_profiling", "feature_retailer_kyc",
                "feature_retailer_checkin", "feature_configurable_retailer_action");
        app.server.put("beat_activity_types", JsonParser.parseString("{id:21,name:'Check In',action_type:'Check In'}").getAsJsonObject());
        // The beat's first line is an outlet made long ago that never ordered; the visited outlet was made today.
        app.server.put("beat_plan_retailers", JsonParser.parseString("{id:1,retailer_id:12}").getAsJsonObject());
        // Outlet 11 is the beat's second line and is the outlet checked in below, while outlet 12
        // is the first line.
        app.server.put("beat_plan_retailers", JsonParser.parseString("{id:2,retailer_id:11}").getAsJsonObject());
        // Only outlet 12 gets a create date far in the past.
        app.server.put("res_partners", JsonParser.parseString("{id:12,create_date:'2020-01-01 00:00:00'}").getAsJsonObject());
        // The questionnaire window runs from three days before today to ten days after, worked out
        // at run time so it covers whatever day the test runs.
        app.server.put("crm_profiling_questionnaires", JsonParser.parseString("{id:5,name:'Dormant outlet KYC',type:'retailer kyc',active:true,global_survey:true,survey_at_retailer:false,"
                + "start_date:'" + LocalDate.now().minusDays(3) + " 00:00:00',end_date:'" + LocalDate.now().plusDays(10) + " 23:59:59'}").getAsJsonObject());
        // The criterion links questionnaire 5 to zero-sale outlets.
        app.server.put("crm_profiling_criterias", JsonParser.parseString("{questionnaire_id:5,type:'Zero Sales',value:'true'}").getAsJsonObject());
        app.loginToHome();
        // A mandatory daily KYC action for retailers, first in sequence, stored locally after
        // login as already synced.
        OEValues kyc = new OEValues();
        kyc.put("id", 71);
        kyc.put("partner_type", "retailer");
        kyc.put("action_type", "kyc");
        kyc.put("sequence", 1);
        kyc.put("mandatory", true);
        kyc.put("frequency_type", "daily");
        new ApplicationActionDB(app.main).create(kyc, OEDatabase.SYNC_STATUS.SYNCED);
        // A check-in by the current user for outlet 11 with activity type 21, the Check In type
        // seeded above, stamped with the current date.
        OEValues checkIn = new OEValues();
        checkIn.put("retailer_id", 11);
        checkIn.put("salesman_id", OEUser.current(app.main).getUserId());
        checkIn.put("type_id", 21);
        checkIn.put("device_time", OEDate.getDate());
        new BeatOrdersDB(app.main).create(checkIn);
        RetailerList list = app.open(new RetailerList());
        app.waitUntil("the retailers", () -> list.mRecordsList != null && list.mRecordsList.size() == 3);
        openVisit(list);
        // Back, then Yes, leaves the visit; the test fails if an Actions Incomplete dialog appears
        // or RetailerList is not current afterwards.
        app.main.onBackPressed();
        app.clickInDialog("Yes");
        assertTrue(app.dialogText(), !app.dialogText().contains("Actions Incomplete"));
        assertTrue(String.valueOf(app.current()), app.current() instanceof RetailerList);
    }

    /** The visit's invoices card starts collapsed; the first tap shows and loads the retailer's invoices. */
    @Test
    public void visitInvoicesCardOpensTheInvoices() {
        // The beat plan module is off and only the invoice feature is added.
        app.server.setModules("module_retailer", "module_user_territory", "feature_order_invoice");
        app.loginToHome();
        RetailerList list = app.open(new RetailerList());
        app.waitUntil("the retailers", () -> list.mRecordsList != null && list.mRecordsList.size() == 3);
        // invoiceDetailLayout's parent is the card that receives the tap.
        View invoices = openVisit(list).getView().findViewById(R.id.invoiceDetailLayout);
        View card = (View) invoices.getParent();
        card.performClick();
        assertEquals(View.VISIBLE, invoices.getVisibility());
        // A non-null adapter on rvInvoices shows that the tap also loaded the invoice list, not
        // just revealed the layout.
        assertTrue(((androidx.recyclerview.widget.RecyclerView) card.findViewById(R.id.rvInvoices)).getAdapter() != null);
    }

    /** An outlet in the beats of two territories, each with its own price list: the visit's picker opens the tapped one and leaves the screen undimmed. */
    @Test
    public void visitPricelistPickerOpensTheTappedPricelist() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_products");
        app.loginToHome();
        // Two active price lists, 51 and 52, stored as synced rows through the
        // OrderListsTest.synced helper.
        OrderListsTest.synced(new com.renroza.salesdiary.pricelist.PricelistDB(app.main), new Object[]{"id", 51, "name", "Standard", "p_type", "S", "active", true},
                new Object[]{"id", 52, "name", "Wholesale", "p_type", "S", "active", true});
        OEValues standard = new OEValues();
        standard.put("pricelist_id", 51);
        // Territory 1 is updated in place to use price list 51.
        new com.renroza.salesdiary.Regions.ResTerritoryDB(app.main).update(standard, 1, OEDatabase.SYNC_STATUS.SYNCED);
        // Territory 2 is new and uses price list 52.
        OrderListsTest.synced(new com.renroza.salesdiary.Regions.ResTerritoryDB(app.main), new Object[]{"id", 2, "name", "Bengaluru South", "active", true, "pricelist_id", 52});
        // Beat 2 belongs to territory 2 and holds outlet 11, which puts that outlet in a second
        // territory.
        OrderListsTest.synced(new com.renroza.salesdiary.beatplan.BeatPlanDB(app.main), new Object[]{"id", 2, "name", "Tuesday Beat", "territory_id", 2});
        OrderListsTest.synced(new com.renroza.salesdiary.beatplan.BeatPlanRetailerDB(app.main), new Object[]{"id", 9, "beat_plan_id", 2, "retailer_id", 11, "sequence", 1});
        // Product 101 from distributor 30 is active in both territories.
        OrderListsTest.synced(new com.renroza.salesdiary.Regions.TerritoryProductDB(app.main), new Object[]{"id", 8, "territory_id", 1, "distributor_id", 30, "product_id", 101, "active", true},
                new Object[]{"id", 9, "territory_id", 2, "distributor_id", 30, "product_id", 101, "active", true});
        // The visit is opened directly for outlet 11 through its id argument, skipping the
        // retailer list.
        Bundle args = new Bundle();
        args.putInt("id", 11);
        app.main.startChildFragment(new ConfigurableRetailerActionsFragment(), args, true);
        // The label must count two price lists, 51 and 52, one for each territory.
        app.waitUntil("the price lists", () -> ((TextView) app.view(R.id.priceListID)).getText().toString().equals("2 Prices Available"));
        app.click(R.id.priceListID);
        app.idle();
        // The picker is a PopupWindow, found through Robolectric's shadow of the application as
        // the latest popup; its itemsView holds one row per price list.
        android.view.ViewGroup rows = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.itemsView);
        View wholesale = null;
        // The row is matched by its name, not its position, so the order in which the lists appear
        // does not matter.
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("Wholesale".equals(((TextView) rows.getChildAt(i).findViewById(R.id.priceListName)).getText().toString())) wholesale = rows.getChildAt(i);
        wholesale.findViewById(R.id.rowLayout).performClick();
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.pricelist.PricelistProductSelector);
        // The opened selector's private pricelist_id is read by reflection and must be 52, the
        // list that was tapped.
        assertEquals(52, (int) org.robolectric.util.ReflectionHelpers.getField(app.current(), "pricelist_id"));
        // A foreground alpha of 0 on mainframe is the undimmed state the test requires once the
        // picker is gone.
        assertEquals(0, app.main.mainframe.getForeground().getAlpha());
    }
}
