/*
 * Exercises the order modules against the harness's stubbed server. Each test enables modules and
 * puts any server records first, then logs in, writes rows straight into the local tables with
 * synced, and opens a module or fragment to read its views. Dates come from today, so every order
 * falls in the first day group that todaysRows counts. Pages are checked as the bracketed text
 * that DeliveryVanPaymentsTest.describe returns for a view. The tests cover the secondary order
 * tabs with the SKU report and EOD prompt, the primary and tertiary day lists and details,
 * sharing, payment collection, the EOD summary, the plans, and legacy delivery and cancel.
 */
package com.renroza.salesdiary.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Legacy order details, the secondary, primary and tertiary order lists and the plans, opened as their modules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class OrderListsTest {
    /**
     * A new harness is made for every test and stopped in tearDown.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Logging in is left to each test, so it can set modules and server records before
        // loginToHome runs.
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included.
        app.stop();
    }

    /** Stores rows as the order sync does (server ids, synced). */
    public static void synced(OEDatabase db, Object[]... rows) throws Exception {
        // Each row is a flat list of name and value pairs: even slots hold column names and odd
        // slots hold their values, so {"id", 501, "name", "SO501"} stores id 501 and name SO501; a
        // row of odd length throws on the missing value.
        for (Object[] row : rows) {
            OEValues v = new OEValues();
            for (int i = 0; i < row.length; i += 2) v.put((String) row[i], row[i + 1]);
            // Every row is created separately and marked SYNCED.
            db.create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
    }

    public static String today() {
        // The local time to the second as yyyy-MM-dd HH:mm:ss, built fresh on each call; tests
        // that need only the date take its first ten characters.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    @Test
    public void secondaryOrdersListGroupsOrdersIntoStatusTabs() throws Exception {
        // Attendance is among the features because the EOD prompt later checks out the day's
        // attendance row.
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "feature_mark_attendance");
        app.loginToHome();
        // Schedule 91 is today's, for salesman 7; the three orders below point at it through
        // schedule_id.
        synced(new com.renroza.salesdiary.beatschedule.BeatScheduleDB(app.main),
                new Object[]{"id", 91, "beat_plan_id", 1, "salesman_id", 7, "schedule_date", in.renroza.base.utils.OEDate.getDay(), "schedule_active", true});
        // Order 501 is confirmed, 502 is a draft and 503 is cancelled, all dated today; only 501
        // gets item rows.
        synced(new OrdersDB(app.main),
                new Object[]{"id", 501, "name", "SO501", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "schedule_id", 91, "date_order", today(), "amount_total", 200.0},
                new Object[]{"id", 502, "name", "SO502", "partner_id", 12, "user_id", 7, "state", "draft", "order_type", "sale", "schedule_id", 91, "date_order", today(), "amount_total", 90.0},
                new Object[]{"id", 503, "name", "SO503", "partner_id", 13, "user_id", 7, "state", "cancel", "order_type", "sale", "schedule_id", 91, "date_order", today(), "amount_total", 10.0});
        // six SKU rows: three products in two units
        for (int i = 0; i < 6; i++)
            synced(new OrderItemDB(app.main), new Object[]{"id", 5011 + i, "order_id", 501, "product_id", 101 + i % 3, "product_uom", 1 + i / 3, "product_uom_qty", 1, "price_unit", 10.0, "price_total", 10.0});
        // today's attendance, still open: no check-out yet
        synced(new com.renroza.salesdiary.hrattendance.HrAttendanceDB(app.main), new Object[]{"id", 81, "employee_id", app.server.records("hr_employees").get(0).get("id").getAsInt(), "check_in", in.renroza.base.utils.OEDate.getUTCDate()});

        // The module comes back as the tab fragment, whose tabs fill in after opening, so the test
        // waits for more than one tab before reading their labels.
        OrdersListTabFragment list = (OrdersListTabFragment) AppSteps.openModule(app, "module_orders");
        app.waitUntil("tabs", () -> list.tabLayout.getTabCount() > 1);
        List<String> tabs = new ArrayList<>();
        // The labels are read in tab order, so the string below pins both their order and their
        // counts.
        for (int i = 0; i < list.tabLayout.getTabCount(); i++) tabs.add(String.valueOf(list.tabLayout.getTabAt(i).getText()));
        // a draft is also Unconfirmed; a cancelled order leaves Sale
        assertEquals("[ALL (3), Unconfirmed (1), Sale (2), Cancelled (1)]", tabs.toString());

        // the day's SKU report: the retailers of the day's beat, those visited, those with an order that stands
        AppSteps.menu(app, "View by SKU");
        // The menu item opens a dialog listing report choices, and its first row opens the SKU
        // report. That report's lines are the six item rows of order 501: i % 3 gives products
        // 101, 102, 103 twice, and i / 3 puts the first three in unit 1 and the last three in unit
        // 2.
        AppSteps.tapRow(app, (android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.renroza.salesdiary.R.id.share_popup_list), 0);
        String report = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(app.current().getView());
        // ORDERS counts two of the three orders, so cancelled 503 is left out while draft 502 is
        // counted.
        assertTrue(report, report.contains("[TOTAL][3][VISITED][0][ORDERS][2]"));
        // the column heads stand together before the rows
        assertTrue(report, report.contains("[SKU Summary][SKU][Qty][Unit Price][Price][Lemon Soda 300ml]"));
        // below the six rows, Submit keeps its height and the report scrolls to it
        app.assertScrollsTo(app.view(com.renroza.salesdiary.R.id.btn_submit));
        // Submit asks in words whether to mark the day's EOD, on a popup 300 dp wide at least
        app.click(com.renroza.salesdiary.R.id.btn_submit);
        // The EOD question comes up as a popup window, not a dialog, so it is read as the latest
        // popup.
        android.view.View eod = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        String asked = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(eod);
        // Matching only the start and end pins the title and question first and the two buttons
        // last, leaving whatever lies between unchecked.
        assertTrue(asked, asked.startsWith("[Mark EOD][Do You Want To Mark EOD?]") && asked.endsWith("[Yes][No]"));
        AppHarness.assertAtLeast300dpWide(eod);
        // Yes checks today's attendance out; Submit again asks to update the EOD marked
        eod.findViewById(com.renroza.salesdiary.R.id.btn_yes).performClick();
        // Waiting until no background work runs lets the check-out be stored before Submit is
        // tapped again.
        app.waitUntil("the EOD sync", () -> !AppHarness.backgroundWorkRunning());
        app.click(com.renroza.salesdiary.R.id.btn_submit);
        asked = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView());
        // The changed title is what shows that the first Yes recorded the day's EOD.
        assertTrue(asked, asked.startsWith("[EOD ALREADY MARKED][Do You Want To Update EOD Again?]"));
    }

    @Test
    public void primaryAndTertiaryOrderListsShowTheUsersOrders() throws Exception {
        // Only the primary and tertiary order modules are enabled, so no secondary order data is
        // involved.
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "module_tertiary_order");
        app.loginToHome();
        // Order 602 is a draft; the count of 2 below shows the primary list keeps drafts in
        // today's group.
        synced(new com.renroza.salesdiary.primaryorder.PrimaryOrdersDB(app.main),
                new Object[]{"id", 601, "name", "PO601", "partner_id", 20, "distributor_id", 30, "user_id", 7, "state", "sale", "date_order", today(), "amount_total", 500.0},
                new Object[]{"id", 602, "name", "PO602", "partner_id", 20, "distributor_id", 30, "user_id", 7, "state", "draft", "date_order", today(), "amount_total", 700.0});
        synced(new com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB(app.main),
                new Object[]{"id", 701, "name", "TO701", "type", "T", "partner_id", 20, "user_id", 7, "state", "sale", "date_order", today(), "amount_total", 50.0},
                new Object[]{"id", 702, "name", "TO702", "type", "T", "partner_id", 20, "user_id", 7, "state", "sale", "date_order", today(), "amount_total", 60.0});
        // Each tertiary order gets one line, 5 × 10.0 = 50.0 and 6 × 10.0 = 60.0, matching the
        // orders' totals.
        synced(new com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB(app.main),
                new Object[]{"id", 7011, "order_id", 701, "product_id", 101, "product_uom", 1, "product_uom_qty", 5, "price_unit", 10.0, "price_total", 50.0, "type", "normal"},
                new Object[]{"id", 7021, "order_id", 702, "product_id", 101, "product_uom", 1, "product_uom_qty", 6, "price_unit", 10.0, "price_total", 60.0, "type", "normal"});

        // both lists group the orders by day: today's group holds the two orders
        AppSteps.openModule(app, "module_primary_order");
        assertEquals(2, todaysRows(app));
        AppSteps.openModule(app, "module_tertiary_order");
        // todaysRows leaves group 0 of the tertiary list expanded, which the child-view call below
        // relies on.
        assertEquals(2, todaysRows(app));
        // A row's View detail opens the tertiary order's details
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) AppSteps.list(app.current().getView());
        // The first row of group 0 is built straight from the adapter with no view to reuse, so
        // its View detail button is clicked without the row being scrolled into the list.
        days.getExpandableListAdapter().getChildView(0, 0, false, null, days).findViewById(com.renroza.salesdiary.R.id.view_detail).performClick();
        // The pause gives the details page time to load before it is read.
        app.idleFor(1000);
        String page = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(app.current().getView());
        // The prefix "[TO70" matches either 701 or 702, because the test does not pin which order
        // comes first in the group.
        assertTrue(page, page.contains("[TO70"));
        // its lines show no cart delivery row, and no "Details" heading stands at the page's foot
        assertTrue(page, page.contains(" Unit @ 10.0]") && !page.contains("[Deliver Qty]") && !page.contains("[Details]"));
    }

    /** A delivered tertiary order's lines read delivered/ordered; a name the sync brings shows on the next render. */
    @Test
    public void tertiaryOrderDetailsShowDeliveredQuantityAndTheSyncedName() throws Exception {
        // Only tertiary orders are enabled, and the single order has no name, which is the case
        // this test needs.
        app.server.setModules("module_retailer", "module_user_territory", "module_tertiary_order");
        app.loginToHome();
        // The order's d_status is delivered, so the details show delivered over ordered
        // quantities.
        synced(new com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB(app.main),
                new Object[]{"id", 711, "type", "T", "partner_id", 20, "user_id", 7, "state", "sale", "d_status", "delivered", "date_order", today(), "amount_total", 50.0});
        // The line's 3 delivered out of 5 ordered give the "3/5 Unit @ 10.0" text checked below.
        synced(new com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB(app.main),
                new Object[]{"id", 7111, "order_id", 711, "product_id", 101, "product_uom", 1, "product_uom_qty", 5, "qty_delivered", 3, "price_unit", 10.0, "price_total", 50.0, "type", "normal"});
        AppSteps.openModule(app, "module_tertiary_order");
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) AppSteps.list(app.current().getView());
        // The same adapter-built first row as in the test above opens the details.
        days.getExpandableListAdapter().getChildView(0, 0, false, null, days).findViewById(com.renroza.salesdiary.R.id.view_detail).performClick();
        app.idleFor(1000);
        String page = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(app.current().getView());
        assertTrue(page, page.contains("[3/5 Unit @ 10.0]"));
        // no name yet: the order number row is hidden; the sync brings one and the page renders again
        assertEquals(android.view.View.GONE, app.current().getView().findViewById(com.renroza.salesdiary.R.id.order_lyt).getVisibility());
        OEValues named = new OEValues();
        named.put("name", "TO711");
        // The name is written locally by server id 711 and marked SYNCED, as a finished sync would
        // leave it.
        new com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB(app.main).update(named, 711, OEDatabase.SYNC_STATUS.SYNCED);
        ((com.renroza.salesdiary.base.support.BaseFragment) app.current().getChildFragmentManager().getFragments().get(0)).raiseSyncFinish(app.main, new android.content.Intent());
        assertEquals(android.view.View.VISIBLE, app.current().getView().findViewById(com.renroza.salesdiary.R.id.order_lyt).getVisibility());
    }

    /** Sharing a day's primary orders, the Unassigned entry shares the day's orders that have no distributor. */
    @Test
    public void primaryOrdersShareTheUnassignedOrders() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order");
        app.loginToHome();
        // Distributor 30 exists locally; order 621 points at it and order 622 has no
        // distributor_id, which makes 622 the unassigned one.
        synced(new com.renroza.salesdiary.distributor.DistributorDB(app.main), new Object[]{"id", 30, "name", "North Distributors", "active", true});
        synced(new com.renroza.salesdiary.primaryorder.PrimaryOrdersDB(app.main),
                new Object[]{"id", 621, "name", "PO621", "partner_id", 20, "distributor_id", 30, "user_id", 7, "state", "sale", "date_order", today(), "amount_total", 500.0},
                new Object[]{"id", 622, "name", "PO622", "partner_id", 20, "user_id", 7, "state", "sale", "date_order", today(), "amount_total", 700.0});
        AppSteps.openModule(app, "module_primary_order");
        assertEquals(2, todaysRows(app));
        AppSteps.menu(app, "Share Orders List");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the Generating dialog closes, by which time the share activity has
        // been started.
        app.waitUntil("the share", () -> !app.dialogText().contains("Generating"));
        // The share intent is taken as the next activity started from the main activity; its text
        // must name the Unassigned Distributor group.
        android.content.Intent share = org.robolectric.Shadows.shadowOf(app.main).getNextStartedActivity();
        assertTrue(String.valueOf(share), share.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("Unassigned Distributor"));
    }

    /** The day-grouped orders list: a line's value is its quantity at the discounted unit price shown beside it. */
    @Test
    public void dayGroupedOrdersShowTheLineValueAfterItsDiscount() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_orders");
        app.loginToHome();
        // amount_total is set to the discounted value the line should show.
        synced(new OrdersDB(app.main), new Object[]{"id", 511, "name", "SO511", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "date_order", today(), "amount_total", 270.0});
        // The line is 3 at 100.0 with a 10 percent discount: the unit price drops to 90.0, and 3 ×
        // 90.0 = 270.0.
        synced(new OrderItemDB(app.main), new Object[]{"id", 5111, "order_id", 511, "product_id", 101, "product_uom", 1, "product_uom_qty", 3, "price_unit", 100.0, "discount", 10.0});
        // The day-grouped OrdersList is opened directly, not through its module, so the test
        // reaches that list itself.
        app.open(new OrdersList());
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) AppSteps.list(app.current().getView());
        days.expandGroup(0);
        app.idle();
        android.view.View order = days.getExpandableListAdapter().getChildView(0, 0, false, null, days);
        // Clicking viewdetail_button fills the line rows inside the same built row view, which is
        // why the value is read from that view and not from the activity.
        order.findViewById(com.renroza.salesdiary.R.id.viewdetail_button).performClick();
        assertEquals("270.0", ((android.widget.TextView) order.findViewById(com.renroza.salesdiary.R.id.productitem_value)).getText().toString());
    }

    /** A primary order's card opens its details; its line without a tax master shows its value and no tax rows. */
    @Test
    public void primaryOrderDetailsShowTheLineValue() throws Exception {
        // feature_primary_tax is on, yet no tax master rows are stored, so the line has no tax to
        // show.
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "feature_primary_tax");
        app.loginToHome();
        synced(new com.renroza.salesdiary.primaryorder.PrimaryOrdersDB(app.main),
                new Object[]{"id", 611, "mid", "po-611", "name", "PO611", "partner_id", 20, "distributor_id", 30, "user_id", 7, "state", "sale", "date_order", today(), "amount_total", 50.0});
        // The item has no price_total, so the 40.0 shown is 2.0 × 20.0 taken from quantity and
        // unit price.
        synced(new com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB(app.main),
                new Object[]{"id", 6111, "order_id", 611, "product_id", 101, "product_uom", 1, "product_uom_qty", 2.0, "price_unit", 20.0, "type", "normal"});
        AppSteps.openModule(app, "module_primary_order");
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) AppSteps.list(app.current().getView());
        days.expandGroup(0);
        // This is the same 1600 ms wait that MyProfilesTest's tap makes for the one-tap-per-1.5-s
        // guard.
        app.idleFor(1600);
        days.getExpandableListAdapter().getChildView(0, 0, false, null, days).findViewById(com.renroza.salesdiary.R.id.view_detail).performClick();
        // The details load after the click, so the test waits until a line value view exists in
        // the activity.
        app.waitUntil("the order's line", () -> app.main.findViewById(com.renroza.salesdiary.R.id.productitem_value) != null);
        assertEquals("40.0", ((android.widget.TextView) app.main.findViewById(com.renroza.salesdiary.R.id.productitem_value)).getText().toString());
        // With no tax master rows the tax block stays hidden.
        assertEquals(android.view.View.GONE, app.main.findViewById(com.renroza.salesdiary.R.id.taxLayout).getVisibility());
    }

    /** A delivered primary order's collect takes a cash payment, which is uploaded and listed in the order's details. */
    @Test
    public void primaryOrderPaymentIsCollectedAndListed() throws Exception {
        // Both payment features are on: primary payment collection, and cheque as a mode, which
        // the test opens before choosing cash.
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "feature_collect_primary_payment", "feature_collect_cheque_payment");
        app.loginToHome();
        synced(new com.renroza.salesdiary.distributor.DistributorDB(app.main), new Object[]{"id", 30, "name", "North Distributors", "active", true});
        // The order is delivered and unpaid for 40.0, the state in which its details offer payment
        // collection.
        synced(new com.renroza.salesdiary.primaryorder.PrimaryOrdersDB(app.main),
                new Object[]{"id", 612, "mid", "po-612", "name", "PO612", "partner_id", 30, "distributor_id", 30, "user_id", 7, "state", "sale",
                        "d_status", "delivered", "p_status", "unpaid", "date_order", today(), "amount_total", 40.0});
        // The line is fully delivered, 2.0 of 2.0, and 2.0 × 20.0 = 40.0 matches the order total.
        synced(new com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB(app.main),
                new Object[]{"id", 6121, "order_id", 612, "product_id", 101, "product_uom", 1, "product_uom_qty", 2.0, "qty_delivered", 2.0, "price_unit", 20.0, "price_total", 40.0, "type", "normal"});
        AppSteps.openModule(app, "module_primary_order");
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) AppSteps.list(app.current().getView());
        days.expandGroup(0);
        app.idleFor(1600);
        days.getExpandableListAdapter().getChildView(0, 0, false, null, days).findViewById(com.renroza.salesdiary.R.id.view_detail).performClick();
        // The wait ends once the payment view exists, which is after the details have loaded.
        app.waitUntil("the details", () -> app.main.findViewById(com.renroza.salesdiary.R.id.payment_txv) != null);
        app.click(com.renroza.salesdiary.R.id.payment_txv);
        // The wait covers both the switch to CollectPayment and the end of its Downloading dialog,
        // so the OK button is ready when clicked.
        app.waitUntil("collect", () -> app.current() instanceof com.renroza.salesdiary.payment.CollectPayment && !app.dialogText().contains("Downloading"));
        app.click(com.renroza.salesdiary.R.id.okNumButton);
        // This 1600 ms wait clears the tap guard, and the popup it leaves open holds the payment
        // modes.
        app.idleFor(1600);
        android.view.View modes = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // Cash stands alone: CollectPayment never shows the net-banking, UPI or card blocks
        for (int id : new int[]{com.renroza.salesdiary.R.id.payment_netbanking_view, com.renroza.salesdiary.R.id.payment_upi_view, com.renroza.salesdiary.R.id.payment_card_view})
            assertEquals(android.view.View.GONE, modes.findViewById(id).getVisibility());
        // Cheque asks for the bank by name, as net banking does; then back to cash
        modes.findViewById(com.renroza.salesdiary.R.id.payment_mode_cheque).performClick();
        // The cheque's bank field hint is read to confirm the cheque block is the one shown.
        assertEquals("Bank Name", String.valueOf(((android.widget.EditText) modes.findViewById(com.renroza.salesdiary.R.id.payment_cheque_bank)).getHint()));
        modes.findViewById(com.renroza.salesdiary.R.id.payment_mode_cash).performClick();
        // The popup's own OK submits the payment, with cash chosen again.
        modes.findViewById(com.renroza.salesdiary.R.id.okNumButton).performClick();
        // Returning to ComboCartOrderDetails with no Syncing dialog means the payment upload has
        // finished.
        app.waitUntil("back on the details", () -> app.current() instanceof com.renroza.salesdiary.combo_cart.ComboCartOrderDetails && !app.dialogText().contains("Syncing"));
        List<JsonObject> paid = app.server.records("sale_order_payments");
        assertEquals(1, paid.size());
        // No amount was typed, so the 40.0 sent equals the order total; the delta allows for
        // double rounding.
        assertEquals(40.0, paid.get(0).get("amount").getAsDouble(), 0.001);
        android.view.ViewGroup payments = (android.view.ViewGroup) app.view(com.renroza.salesdiary.R.id.paymentlist);
        // The payment list fills after the page returns, so its single row is waited for.
        app.waitUntil("the payment row", () -> payments.getChildCount() == 1);
        assertEquals("cash", ((android.widget.TextView) payments.getChildAt(0).findViewById(com.renroza.salesdiary.R.id.productitem_qty)).getText().toString());
    }

    /** The EOD Summary of a day with one schedule and two orders: the orders' count and value, and the beat row's lines sold. */
    @Test
    public void eodSummaryCountsTheDaysOrdersAndLines() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_beatplan", "module_beatschedule", "module_orders");
        app.loginToHome();
        // This schedule's date is today's date part alone, and it carries the beat's retailer and
        // visited counts.
        synced(new com.renroza.salesdiary.beatschedule.BeatScheduleDB(app.main),
                new Object[]{"id", 91, "beat_plan_id", 1, "salesman_id", 7, "schedule_date", today().substring(0, 10), "retailer_count", 3, "visited_count", 2, "schedule_active", true});
        // The two orders are 1200.0 and 300.0, untaxed and total alike, so the summary value is
        // 1200.0 + 300.0 = 1500.0.
        synced(new OrdersDB(app.main),
                new Object[]{"id", 551, "name", "SO551", "partner_id", 11, "user_id", 7, "schedule_id", 91, "state", "sale", "order_type", "sale", "date_order", today(), "amount_untaxed", 1200.0, "amount_total", 1200.0},
                new Object[]{"id", 552, "name", "SO552", "partner_id", 12, "user_id", 7, "schedule_id", 91, "state", "sale", "order_type", "sale", "date_order", today(), "amount_untaxed", 300.0, "amount_total", 300.0});
        // Order 551 has two lines and order 552 one, three lines in all, which is the "3" the beat
        // row shows.
        synced(new OrderItemDB(app.main), new Object[]{"id", 5511, "order_id", 551, "product_id", 101, "product_uom", 1, "product_uom_qty", 1, "price_unit", 600.0, "type", "normal"},
                new Object[]{"id", 5512, "order_id", 551, "product_id", 102, "product_uom", 1, "product_uom_qty", 1, "price_unit", 600.0, "type", "normal"},
                new Object[]{"id", 5521, "order_id", 552, "product_id", 101, "product_uom", 1, "product_uom_qty", 1, "price_unit", 300.0, "type", "normal"});
        // as the monthly plan's EOD Summary opens it for the schedule's day and salesman
        android.os.Bundle args = new android.os.Bundle();
        // The date has the same yyyy-MM-dd form as the schedule date, so the summary matches the
        // schedule and both orders.
        args.putString("date", today().substring(0, 10));
        args.putInt("user_id", 7);
        app.main.startChildFragment(new EODSummary(), args, true);
        // The pause gives the summary time to load before its fields are read.
        app.idleFor(1000);
        assertEquals("2", ((android.widget.TextView) app.view(com.renroza.salesdiary.R.id.eod_order_count)).getText().toString());
        // endsWith leaves any leading text of the value unchecked.
        assertTrue(((android.widget.TextView) app.view(com.renroza.salesdiary.R.id.eod_order_value)).getText().toString().endsWith("1500.0"));
        assertEquals("3", ((android.widget.TextView) app.view(com.renroza.salesdiary.R.id.vanbeat_tls)).getText().toString());
    }

    /** Rows under the first (today's) day group of a day-grouped list. */
    public static int todaysRows(AppHarness app) {
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) AppSteps.list(app.current().getView());
        // The group is expanded before counting, and idling lets the expansion finish first.
        days.expandGroup(0);
        app.idle();
        // The children of group 0 are counted from the adapter, so rows that do not fit on screen
        // are still included.
        return days.getExpandableListAdapter().getChildrenCount(0);
    }

    @Test
    public void primaryPlanShowsTheYearAndOpensAMonth() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_plan");
        app.loginToHome();
        AppSteps.openModule(app, "module_primary_plan");
        // The month list fills only after the plan sync, so the test waits for its Fetching dialog
        // to close.
        app.waitUntil("plan sync", () -> !app.dialogText().contains("Fetching"));
        android.widget.AbsListView months = AppSteps.list(app.current().getView());
        // Adapter items are OEDataRow objects, and item 0 is January, so months are listed in
        // calendar order.
        assertEquals("January", ((in.renroza.base.orm.OEDataRow) months.getAdapter().getItem(0)).getString("month_name"));
        // Tapping the row at index 2 opens a MonthPage.
        AppSteps.tapRow(app, months, 2);
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.primaryplan.MonthPage);
    }

    /** A distributor's year holds only the plans made for that distributor, not the whole team's. */
    @Test
    public void primaryPlanOfADistributorCountsOnlyItsOwnPlans() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_plan", "feature_distributor");
        // Two plans for salesman 7 this month: distributor 20 with target 500 and distributor 30
        // with target 300. The 500 read below, not 800, shows that only distributor 20's plan is
        // counted.
        for (int[] plan : new int[][]{{20, 500}, {30, 300}}) {
            JsonObject p = new JsonObject();
            p.addProperty("salesman_id", 7);
            p.addProperty("distributor_id", plan[0]);
            p.addProperty("target", plan[1]);
            p.addProperty("month", today());
            app.server.put("primary_plans", p);
        }
        app.loginToHome();
        AppSteps.openModule(app, "module_primary_plan");
        app.waitUntil("plan sync", () -> !app.dialogText().contains("Fetching"));
        android.widget.AbsListView months = AppSteps.list(app.current().getView());
        // Calendar.MONTH runs from 0 for January, the same index the list gives each month.
        int month = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH);
        assertEquals(500, (int) ((in.renroza.base.orm.OEDataRow) months.getAdapter().getItem(month)).getInt("total_target"));
    }

    /** The year's grid and a salesman's year summary hold the twelve months, the summary then its yearly row. */
    @Test
    public void primaryPlanYearAndSummaryListTwelveMonths() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_plan");
        app.loginToHome();
        AppSteps.openModule(app, "module_primary_plan");
        app.waitUntil("plan sync", () -> !app.dialogText().contains("Fetching"));
        // The year's grid has exactly twelve rows.
        assertEquals(12, AppSteps.list(app.current().getView()).getAdapter().getCount());
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("year", 2026);
        // SummaryPage is opened directly with a year argument.
        app.main.startChildFragment(new com.renroza.salesdiary.primaryplan.SummaryPage(), args, true);
        app.idle();
        android.widget.AbsListView months = AppSteps.list(app.current().getView());
        // Thirteen rows: the twelve months, then the yearly row at index 12.
        assertEquals(13, months.getAdapter().getCount());
        assertEquals("Yearly Report", ((in.renroza.base.orm.OEDataRow) months.getAdapter().getItem(12)).getString("month_name"));
    }

    @Test
    public void tertiaryPlanListsTheTeamWithTheirMonthsOrders() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_manage_team", "feature_tertiary_plan");
        JsonObject team = new JsonObject();
        // Team 1 is led by user 7, the logged-in user; rep 8 joins it through sale_team_id.
        team.addProperty("id", 1);
        team.addProperty("name", "North Team");
        team.addProperty("user_id", 7);
        team.addProperty("active", true);
        app.server.put("crm_teams", team);
        JsonObject rep = new JsonObject();
        rep.addProperty("id", 8);
        rep.addProperty("name", "Ravi Rep");
        rep.addProperty("user_name", "Ravi Rep");
        rep.addProperty("login", "ravi");
        rep.addProperty("sale_team_id", 1);
        rep.addProperty("active", true);
        app.server.put("res_users", rep);
        app.loginToHome();
        // Both orders belong to rep 8 this month: 1500.0 + 500.0 = 2000.0, which is the "2.00 K"
        // in the rep's row.
        synced(new com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB(app.main),
                new Object[]{"id", 711, "name", "TO711", "partner_id", 20, "user_id", 8, "state", "sale", "date_order", today(), "amount_total", 1500.0},
                new Object[]{"id", 712, "name", "TO712", "partner_id", 20, "user_id", 8, "state", "sale", "date_order", today(), "amount_total", 500.0});
        AppSteps.openModule(app, "feature_tertiary_plan");
        // The team list fills after the sync, so the test waits for the Syncing dialog to close.
        app.waitUntil("plan sync", () -> !app.dialogText().contains("Syncing"));
        // the lead and the member; the member's month orders are the achievement, no target yet
        android.widget.AbsListView members = AppSteps.list(app.current().getView());
        // Two rows: lead 7 and rep 8.
        assertEquals(2, members.getAdapter().getCount());
        String rows = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(members);
        assertTrue(rows, rows.contains("[Ravi Rep][][0.00][2.00 K]"));
    }

    /** The legacy order details show the order's lines; its deliver marks that same order delivered, on the phone and the server. */
    @Test
    public void legacyOrderDetailsShowTheOrderLinesAndDeliverTheOrder() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_orders", "feature_order_delivery", "feature_secondary_dispatch_cancel");
        app.loginToHome();
        // The order is pending delivery and tied to activity 901.
        Object[] order = {"id", 541, "mid", "so-541", "name", "SO541", "partner_id", 11, "user_id", 7, "activity_id", 901, "state", "sale", "order_type", "sale",
                "d_status", "pending", "date_order", today(), "amount_total", 58.0};
        synced(new OrdersDB(app.main), order);
        JsonObject stored = new JsonObject();
        // Each value goes through Gson.toJsonTree so numbers stay numbers and strings stay
        // strings, and the pairs are walked in the same way synced walks them, keeping the server
        // copy equal to the local row.
        for (int i = 0; i < order.length; i += 2) stored.add((String) order[i], new com.google.gson.Gson().toJsonTree(order[i + 1]));
        app.server.put("sale_orders", stored);
        // the activity types an order and its delivery are recorded under, as the master data brings them
        synced(new com.renroza.salesdiary.beatorders.BeatActivityTypeDB(app.main), new Object[]{"id", 2, "name", "Order", "action_type", "Order"},
                new Object[]{"id", 6, "name", "Secondary Order Delivery", "action_type", "Secondary Order Delivery"});
        // The lines are 2.0 × 20.0 = 40.0 and 1.0 × 18.0 = 18.0, which add up to the order's 58.0.
        synced(new OrderItemDB(app.main),
                new Object[]{"id", 5411, "order_id", 541, "product_id", 101, "product_uom", 1, "product_uom_qty", 2.0, "price_unit", 20.0, "price_subtotal", 40.0, "type", "normal"},
                new Object[]{"id", 5412, "order_id", 541, "product_id", 102, "product_uom", 1, "product_uom_qty", 1.0, "price_unit", 18.0, "price_subtotal", 18.0, "type", "normal"});
        android.os.Bundle args = new android.os.Bundle();
        // The details page finds its order by mid, not by server id.
        args.putString("order_mid", "so-541");
        app.main.startChildFragment(new OrderDetails(), args, true);
        // The pause gives the details page time to load before it is described.
        app.idleFor(1000);
        String page = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(app.current().getView());
        assertTrue(page, page.contains("[Sri Ganesh Stores][Product][Qty][Value][MD200][2 Unit @ 20.0]"));
        assertTrue(page, page.contains("[LS300][1 Unit @ 18.0]"));
        assertTrue(page, page.contains("[SO541]") && page.contains("[58.0]"));
        // Deliver shows in the window: it has height, and it is on screen or its scroll view reaches it
        app.assertScrollsTo(app.view(com.renroza.salesdiary.R.id.deliver));
        // no blank block stands under the details: the page's content ends with its last list
        android.view.View last = app.view(com.renroza.salesdiary.R.id.childOrdersRV);
        // The last list's bottom edge equals its parent's height, so no blank space follows it.
        assertEquals(((android.view.View) last.getParent()).getHeight(), last.getBottom());

        app.click(com.renroza.salesdiary.R.id.deliver);
        app.idleFor(1600);
        // Deliver opens a popup window whose confirm button sends the delivery.
        org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.renroza.salesdiary.R.id.cart_confirmorder).performClick();
        // String.valueOf on the JSON field gives its quoted text, or "null" when the field is
        // missing, so contains is used rather than equals.
        app.waitUntil("the delivery on the server", () -> app.server.records("sale_orders").stream().anyMatch(o -> String.valueOf(o.get("d_status")).contains("delivered")));
        List<in.renroza.base.orm.OEDataRow> orders = new OrdersDB(app.main).select();
        assertEquals(1, orders.size());
        assertEquals("delivered", orders.get(0).getString("d_status"));
        // The server still holds one sale order, so the delivery updated order 541 and did not add
        // a new one.
        assertEquals(1, app.server.records("sale_orders").size());
        // a dispatched order's Cancel cancels it on the server
        Object[] dispatched = {"id", 542, "mid", "so-542", "name", "SO542", "partner_id", 11, "user_id", 7, "state", "sale", "d_status", "dispatched", "date_order", today(), "amount_total", 10.0};
        // The dispatched order is stored locally and, as the next lines do, on the server, just as
        // order 541 was.
        synced(new OrdersDB(app.main), dispatched);
        JsonObject second = new JsonObject();
        for (int i = 0; i < dispatched.length; i += 2) second.add((String) dispatched[i], new com.google.gson.Gson().toJsonTree(dispatched[i + 1]));
        app.server.put("sale_orders", second);
        // The same argument bundle is reused, with order_mid replaced to open order 542.
        args.putString("order_mid", "so-542");
        app.main.startChildFragment(new OrderDetails(), args, true);
        app.idleFor(1000);
        app.click(com.renroza.salesdiary.R.id.cancel_order);
        // The wait picks order 542 out by id and waits for its state to read cancel.
        app.waitUntil("the cancel", () -> app.server.records("sale_orders").stream().anyMatch(o -> o.get("id").getAsInt() == 542 && "cancel".equals(o.get("state").getAsString())));
        app.waitUntil("the cancel's message", () -> app.dialogText().contains("Order has been cancelled"));
        // the page shows only Cancelled, as on reopening
        assertEquals(android.view.View.GONE, app.view(com.renroza.salesdiary.R.id.confirm_lyt).getVisibility());
    }
}
