/*
 * Robolectric tests that drive the delivery plan, invoice delivery plan, van sale, payment
 * collection, invoice, beat closing summary and stock adapter screens through AppHarness, then
 * check what those screens show. Each test gets a fresh harness from setUp. Where it needs
 * features, it sets the server's modules before logging in, seeds local tables through synced(),
 * then opens a screen, taps it and reads its views. planCards opens the Delivery Plan module and
 * waits for its card list and lays it out. endThePlan holds the end-of-day flow that two tests
 * share. describe and walk flatten visible views into bracketed text that assertions search;
 * TeamDashboardTest also calls describe.
 */
package com.renroza.salesdiary.deliveryplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.AbsListView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.vansale.VanSaleDB;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The beat closing summary, van sales, delivery plans, invoice delivery plans, invoice details, collecting and listing payments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DeliveryVanPaymentsTest {
    /**
     * Set in setUp and stopped in tearDown, so no local rows or server records carry from one test
     * into the next.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Each row is a flat array of alternating column names and values, for example {"id", 41,
     * "name", "Route A"}. Rows are written with SYNCED status, in the order given, so the screens
     * read them like records that came from the server.
     */
    static void synced(OEDatabase db, Object[]... rows) throws Exception {
        for (Object[] row : rows) {
            OEValues v = new OEValues();
            // Steps by two: row[i] is cast to String as the column, and row[i + 1] is its value. A
            // row of odd length throws on the missing value instead of dropping it silently.
            for (int i = 0; i < row.length; i += 2) v.put((String) row[i], row[i + 1]);
            db.create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
    }

    /**
     * Current local date and time as "yyyy-MM-dd HH:mm:ss". Callers take substring(0, 10) when a
     * column wants only the date part.
     */
    static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    @Test
    public void deliveryPlanListShowsPlansWithTheirOrders() throws Exception {
        // Modules are put on the server before loginToHome, so they are in place when the app logs
        // in and builds its home.
        app.server.setModules("module_retailer", "module_user_territory", "module_delivery_plan");
        app.loginToHome();
        // The date part of today(). Both plans are dated today, so the list shows them for the
        // day.
        String day = today().substring(0, 10);
        // Plans 41 and 42 both belong to executive 7, the user that loginToHome signs in, so the
        // list shows two cards.
        synced(new DeliveryplanDB(app.main),
                new Object[]{"id", 41, "name", "Route A", "date", day, "executive_id", 7, "active", true},
                new Object[]{"id", 42, "name", "Route B", "date", day, "executive_id", 7, "active", true});
        // Plan 41 gets two orders (one pending, one delivered) and plan 42 gets one pending order.
        // The card figures below are traced from these rows.
        synced(new OrdersDB(app.main),
                new Object[]{"id", 511, "name", "SO511", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "pending", "dp_id", 41, "date_order", today(), "amount_total", 100.0},
                new Object[]{"id", 512, "name", "SO512", "partner_id", 12, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "delivered", "dp_id", 41, "date_order", today(), "amount_total", 40.0},
                new Object[]{"id", 513, "name", "SO513", "partner_id", 13, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "pending", "dp_id", 42, "date_order", today(), "amount_total", 30.0});
        // one card per plan of the executive
        androidx.recyclerview.widget.RecyclerView plans = planCards(2);
        // the empty lvDelivery above the cards takes no room
        assertEquals(0, app.current().getView().findViewById(com.renroza.salesdiary.R.id.lvDelivery).getHeight());
        android.view.View card = plans.getChildAt(0);
        // Plan 41 has orders 511 and 512, so its outlet count reads 2.
        assertEquals("2", text(card, com.renroza.salesdiary.R.id.tvTotalOutlets));
        // 1 of 2 delivered; the order value counts only the undelivered order
        assertEquals("50.0%", text(card, com.renroza.salesdiary.R.id.tvDelivered));
        // its rings take their size and its bar is drawn horizontal, showing the figure
        assertTrue(card.findViewById(com.renroza.salesdiary.R.id.progress_delivered).getHeight() > 0);
        // A determinate bar is one that shows the delivered share as a figure, not a spinning
        // indicator.
        assertFalse(((android.widget.ProgressBar) card.findViewById(com.renroza.salesdiary.R.id.delivery_progress)).isIndeterminate());
        // The second card is plan 42, which has only order 513.
        assertEquals("1", text(plans.getChildAt(1), com.renroza.salesdiary.R.id.tvTotalOutlets));
        card.findViewById(com.renroza.salesdiary.R.id.delivery_card_view).performClick();
        app.idle();
        // The current fragment's string goes in the message, so a failure names the screen that
        // opened instead.
        assertTrue(String.valueOf(app.current()), app.current() instanceof DelivaryPlan);
        // Lets the plan screen finish loading and laying out before its ring heights are read.
        app.idleFor(100);
        // The outlet ring must have a height above zero, meaning it took its size in the plan
        // screen's layout.
        assertTrue(app.view(com.renroza.salesdiary.R.id.outlet_progress).getHeight() > 0);
        // no blank rows between the Outlets and Delivered words and their rings
        for (int id : new int[]{com.renroza.salesdiary.R.id.tvOutlets, com.renroza.salesdiary.R.id.tvProgress})
            assertEquals(0, app.current().getView().findViewById(id).getHeight());
        // the end-of-day popup: End Delivery Plan stands after the stock update it reads
        app.click(com.renroza.salesdiary.R.id.layoutEOD);
        // The end-of-day panel is a PopupWindow, not part of the fragment's view, so it is read
        // from Robolectric's record of the latest popup.
        android.view.View eod = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // assertBelow checks the vertical order: the OK button must sit under the update-stock
        // checkbox.
        AppHarness.assertBelow(eod.findViewById(com.renroza.salesdiary.R.id.chk_update_stock), eod.findViewById(com.renroza.salesdiary.R.id.btn_ok));
    }

    /** A retailer's two pending orders both count in the plan's value; a cancelled order marked delivered stays out of the end-of-day delivered value. */
    @Test
    public void planValuesCountEachPendingOrderAndNoCancelledOne() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_delivery_plan");
        app.loginToHome();
        // A single plan, 41, for executive 7. Every order below points to it through dp_id.
        synced(new DeliveryplanDB(app.main), new Object[]{"id", 41, "name", "Route A", "date", today().substring(0, 10), "executive_id", 7, "active", true});
        // Orders 511 and 515 are both pending for retailer 11 (100 + 30 = 130). Order 512 is
        // delivered for 40. Order 516 is cancelled but marked delivered, for 70.
        synced(new OrdersDB(app.main),
                new Object[]{"id", 511, "name", "SO511", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "pending", "dp_id", 41, "date_order", today(), "amount_total", 100.0},
                new Object[]{"id", 515, "name", "SO515", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "pending", "dp_id", 41, "date_order", today(), "amount_total", 30.0},
                new Object[]{"id", 512, "name", "SO512", "partner_id", 12, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "delivered", "dp_id", 41, "date_order", today(), "amount_total", 40.0},
                new Object[]{"id", 516, "name", "SO516", "partner_id", 13, "user_id", 7, "state", "cancel", "order_type", "sale", "d_status", "delivered", "dp_id", 41, "date_order", today(), "amount_total", 70.0});
        android.view.View card = planCards(1).getChildAt(0);
        // 100 + 30 = 130 from the two pending orders of one retailer. Delivered 512 and cancelled
        // 516 are not part of this value.
        assertEquals("130.00", text(card, com.renroza.salesdiary.R.id.tvOrderValue));
        card.findViewById(com.renroza.salesdiary.R.id.delivery_card_view).performClick();
        app.idleFor(100);
        app.click(com.renroza.salesdiary.R.id.layoutEOD);
        android.view.View eod = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // Only the sale order 512 counts as delivered: 40. If cancelled 516 were counted too, the
        // value would read 110.00.
        assertEquals("40.00", text(eod, com.renroza.salesdiary.R.id.tvStock));
    }

    /** A delivered order paid in decimal instalments that add up to its total reads Paid, and its button takes no tap. */
    @Test
    public void orderPaidInInstalmentsReadsPaid() throws Exception {
        // feature_sale_payment is turned on, together with the delivery plan modules.
        app.server.setModules("module_retailer", "module_user_territory", "module_delivery_plan", "feature_sale_payment");
        app.loginToHome();
        synced(new DeliveryplanDB(app.main), new Object[]{"id", 41, "name", "Route A", "date", today().substring(0, 10), "executive_id", 7, "active", true});
        // A single delivered order whose total has a decimal part, 100.3.
        synced(new OrdersDB(app.main),
                new Object[]{"id", 512, "name", "SO512", "partner_id", 12, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "delivered", "dp_id", 41, "date_order", today(), "amount_total", 100.3});
        // Two approved cash instalments on order 512, 50.1 + 50.2, which add up to the order's
        // 100.3.
        synced(new SaleOrderPaymentDB(app.main),
                new Object[]{"id", 93, "partner_id", 12, "order_id", 512, "user_id", 7, "amount", 50.1, "payment_type", "cash", "state", "approved", "cd", "Cr", "payment_date", today()},
                new Object[]{"id", 94, "partner_id", 12, "order_id", 512, "user_id", 7, "amount", 50.2, "payment_type", "cash", "state", "approved", "cd", "Cr", "payment_date", today()});
        planCards(1).getChildAt(0).findViewById(com.renroza.salesdiary.R.id.delivery_card_view).performClick();
        app.idleFor(100);
        // rvPending is a static field of DelivaryCompleted, so the test reaches the pending list
        // without going through the fragment. It is laid out first so that getChildAt(0) returns a
        // row.
        AppHarness.layOut(DelivaryCompleted.rvPending);
        android.widget.TextView button = DelivaryCompleted.rvPending.getChildAt(0).findViewById(com.renroza.salesdiary.R.id.btnDeliver);
        assertEquals("Paid", button.getText().toString());
        // Besides reading Paid, the button must not be clickable, so no further delivery or
        // payment can start from it.
        assertFalse(button.isClickable());
    }

    /** With the unscheduled feature a summary card of the orders without a plan, dated today, comes first. */
    @Test
    public void unscheduledOrdersCardComesFirst() throws Exception {
        // feature_unscheduled_delivery_plan adds the card for orders with no plan.
        app.server.setModules("module_retailer", "module_user_territory", "module_delivery_plan", "feature_unscheduled_delivery_plan");
        app.loginToHome();
        // Order 514 has no dp_id, so it belongs to no plan and only the unscheduled card can show
        // it.
        synced(new OrdersDB(app.main), new Object[]{"id", 514, "name", "SO514", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "pending", "date_order", today(), "amount_total", 60.0});
        // No plans are seeded, so the one card counted must be the unscheduled one.
        android.view.View card = planCards(1).getChildAt(0);
        assertEquals("Unscheduled Order", text(card, com.renroza.salesdiary.R.id.tvExecutiveName));
        // The card shows the date part of today().
        assertEquals(today().substring(0, 10), text(card, com.renroza.salesdiary.R.id.tvDate));
        assertEquals("1", text(card, com.renroza.salesdiary.R.id.tvTotalOutlets));
    }

    /** Ending the plan from its end-of-day popup reloads the open plan, whose end-of-day tile then reads done. */
    @Test
    public void endingThePlanShowsItsEndOfDayDone() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_delivery_plan");
        // The returned fragment tells which plan screen the module opened for this set of modules.
        assertTrue(endThePlan() instanceof DelivaryPlan);
    }

    /** The same for a plan opened as an invoice delivery plan. */
    @Test
    public void endingAnInvoicePlanShowsItsEndOfDayDone() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_delivery_plan", "feature_invoice_delivery_plan");
        // With feature_invoice_delivery_plan on, the same tap opens InvoiceDelivaryPlan rather
        // than DelivaryPlan.
        assertTrue(endThePlan() instanceof InvoiceDelivaryPlan);
    }

    /** Opens plan 41 from the Delivery Plan module, ends it from the end-of-day popup and checks its tile; the plan's screen. */
    private androidx.fragment.app.Fragment endThePlan() throws Exception {
        // Callers set the modules before calling this, because login happens here.
        app.loginToHome();
        synced(new DeliveryplanDB(app.main), new Object[]{"id", 41, "name", "Route A", "date", today().substring(0, 10), "executive_id", 7, "active", true});
        synced(new OrdersDB(app.main),
                new Object[]{"id", 511, "name", "SO511", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "pending", "dp_id", 41, "date_order", today(), "amount_total", 100.0});
        // Opens plan 41 from its card in the module's list.
        planCards(1).getChildAt(0).findViewById(com.renroza.salesdiary.R.id.delivery_card_view).performClick();
        app.idleFor(100);
        android.widget.ImageView eodIcon = (android.widget.ImageView) app.view(com.renroza.salesdiary.R.id.ivEOD);
        // Before ending, the end-of-day tile shows ic_before_eod. Robolectric keeps the resource
        // id each drawable was made from, so the icon can be compared by id.
        assertEquals(com.renroza.salesdiary.R.drawable.ic_before_eod, org.robolectric.Shadows.shadowOf(eodIcon.getDrawable()).getCreatedFromResId());
        app.click(com.renroza.salesdiary.R.id.layoutEOD);
        // Gives the popup time to open and lets more than the 1.5 s single-tap gap pass before its
        // OK is tapped.
        app.idleFor(1600);
        org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.renroza.salesdiary.R.id.btn_ok).performClick();
        // Both conditions are needed. The progress text going away alone does not mean the reload
        // that follows has finished.
        app.waitUntil("the plan ended", () -> !app.dialogText().contains("Ending Delivery Plan") && !AppHarness.backgroundWorkRunning());
        // The same ImageView is read again, so the reload must have changed the drawable of the
        // view still on screen.
        assertEquals(com.renroza.salesdiary.R.drawable.ic_completed_action, org.robolectric.Shadows.shadowOf(eodIcon.getDrawable()).getCreatedFromResId());
        return app.current();
    }

    /** Opens the Delivery Plan module; its list of cards, laid out. */
    private androidx.recyclerview.widget.RecyclerView planCards(int count) throws Exception {
        // Each call opens the module again, so the list reflects the rows seeded just before it.
        AppSteps.openModule(app, "module_delivery_plan");
        androidx.recyclerview.widget.RecyclerView plans = app.current().getView().findViewById(com.renroza.salesdiary.R.id.rvDeliveryPlan);
        // The adapter is set once the plans have loaded, so the test waits for it instead of
        // reading a null adapter.
        app.waitUntil("delivery plans", () -> plans.getAdapter() != null);
        // Without a layout pass the RecyclerView has no child views, and getChildAt would return
        // null.
        AppHarness.layOut(plans);
        // Checks the adapter's count, not the child count, so cards off screen still count.
        assertEquals(count, plans.getAdapter().getItemCount());
        return plans;
    }

    @Test
    public void vansalesAndPaymentsListsShowTheirRows() throws Exception {
        // Van sales and payments modules are turned on, with no delivery plan.
        app.server.setModules("module_retailer", "module_user_territory", "module_vansales", "module_payments");
        app.loginToHome();
        // Two van sales of user 7, both dated today, one draft and one done. Both count in today's
        // rows whatever their state.
        synced(new VanSaleDB(app.main),
                new Object[]{"id", 81, "name", "VS81", "user_id", 7, "schedule_date", today(), "state", "draft", "active", true},
                new Object[]{"id", 82, "name", "VS82", "user_id", 7, "schedule_date", today(), "state", "done", "active", true});
        synced(new OrdersDB(app.main),
                new Object[]{"id", 521, "name", "SO521", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "date_order", today(), "amount_total", 150.0},
                new Object[]{"id", 522, "name", "SO522", "partner_id", 12, "user_id", 7, "state", "sale", "order_type", "sale", "date_order", today(), "amount_total", 75.0});
        // Payment 91 is draft cash and payment 92 is approved cheque, one for each order. Both are
        // dated today.
        synced(new SaleOrderPaymentDB(app.main),
                new Object[]{"id", 91, "partner_id", 11, "order_id", 521, "user_id", 7, "amount", 150.0, "payment_type", "cash", "state", "draft", "payment_date", today()},
                new Object[]{"id", 92, "partner_id", 12, "order_id", 522, "user_id", 7, "amount", 75.0, "payment_type", "cheque", "cheque_date", today().substring(0, 10), "state", "approved", "payment_date", today()});
        AppSteps.openModule(app, "module_vansales");
        // todaysRows counts the rows the open list shows for today.
        assertEquals(2, com.renroza.salesdiary.orders.OrderListsTest.todaysRows(app));
        AppSteps.openModule(app, "module_payments");
        assertEquals(2, com.renroza.salesdiary.orders.OrderListsTest.todaysRows(app));
        // Payments are grouped by day. Group 0 holds today's two payments.
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) AppSteps.list(app.current().getView());
        java.util.Set<String> amounts = new java.util.HashSet<>();
        // Amounts are collected into a set, so the check does not depend on the order of the rows.
        for (int i = 0; i < 2; i++)
            amounts.add(text(days.getExpandableListAdapter().getChildView(0, i, false, null, days), com.renroza.salesdiary.R.id.payment_amount));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("₹ 150.0", "₹ 75.0")), amounts);
    }

    @Test
    public void invoiceDeliveryPlansFromTheHomeGrid() throws Exception {
        // With the invoice feature on, the home grid's Delivery Plan entry opens
        // InvoiceDeliveryPlanList.
        app.server.setModules("module_retailer", "module_user_territory", "module_delivery_plan", "feature_invoice_delivery_plan");
        app.loginToHome();
        String day = today().substring(0, 10);
        synced(new com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB(app.main),
                new Object[]{"id", 44, "name", "Morning Run", "date", day, "del_user_id", 7, "vehicle", "KA01", "active", true},
                new Object[]{"id", 45, "name", "Evening Run", "date", day, "del_user_id", 7, "vehicle", "KA02", "active", true});
        // All three invoices belong to plan 44. INV303 is cancelled, so it is left out of the
        // card's figures.
        synced(new com.renroza.salesdiary.orders.AccountInvoicesDB(app.main),
                new Object[]{"id", 301, "name", "INV301", "partner_id", 11, "inv_dp_id", 44, "state", "open", "d_status", "delivered", "p_status", "paid", "amount_total", 100.0},
                new Object[]{"id", 302, "name", "INV302", "partner_id", 12, "inv_dp_id", 44, "state", "open", "d_status", "pending", "p_status", "unpaid", "amount_total", 50.0},
                new Object[]{"id", 303, "name", "INV303", "partner_id", 13, "inv_dp_id", 44, "state", "cancel", "d_status", "pending", "p_status", "unpaid", "amount_total", 70.0});
        app.openFromHomeGrid("Delivery Plan");
        assertTrue(String.valueOf(app.current()), app.current() instanceof InvoiceDeliveryPlanList);
        androidx.recyclerview.widget.RecyclerView plans = app.current().getView().findViewById(com.renroza.salesdiary.R.id.rvDeliveryPlan);
        AppHarness.layOut(plans);
        assertEquals(2, plans.getAdapter().getItemCount());
        android.view.View card = plans.getChildAt(0);
        // the cancelled invoice is left out: 2 invoices, 1 delivered, 150 invoiced, 100 collected
        assertEquals("Morning Run", text(card, com.renroza.salesdiary.R.id.tvExecutiveName));
        // Two invoices count, 301 and 302. INV303 is cancelled and does not count.
        assertEquals("2", text(card, com.renroza.salesdiary.R.id.tvTotalOutlets));
        // 1 of the 2 counted invoices is delivered: 50.0%.
        assertEquals("50.0%", text(card, com.renroza.salesdiary.R.id.tvDelivered));
        // 100 + 50 invoiced. The cancelled 70 is left out.
        assertEquals("150.00", text(card, com.renroza.salesdiary.R.id.tvOrderValue));
        // The paid invoice 301 gives 100.00. In this figure the card follows what is collected.
        assertEquals("100.00", text(card, com.renroza.salesdiary.R.id.tvOutstanding));
        // Plan 45 has no invoices, so its count is 0.
        assertEquals("0", text(plans.getChildAt(1), com.renroza.salesdiary.R.id.tvTotalOutlets));
        card.findViewById(com.renroza.salesdiary.R.id.delivery_card_view).performClick();
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof InvoiceDelivaryPlan);
    }

    @Test
    public void invoiceDetailsShowTheInvoiceAndItsLines() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_beatplan");
        app.loginToHome();
        String day = today().substring(0, 10);
        // One open, unpaid invoice for retailer 11 from supplier 30, totalling 76. Its lines are
        // below.
        synced(new com.renroza.salesdiary.orders.AccountInvoicesDB(app.main),
                new Object[]{"id", 311, "name", "INV311", "partner_id", 11, "supplier_id", 30, "state", "open", "d_status", "pending",
                        "p_status", "unpaid", "order_type", "sale", "date_invoice", day, "amount_total", 76.0});
        // 2 × 20 = 40 and 2 × 18 = 36 make the invoice's 76.
        synced(new com.renroza.salesdiary.orders.AccountInvoiceLinesDB(app.main),
                new Object[]{"id", 3111, "invoice_id", 311, "product_id", 101, "uom_id", 1, "quantity", 2.0, "price_unit", 20.0, "price_subtotal", 40.0, "price_total", 40.0},
                new Object[]{"id", 3112, "invoice_id", 311, "product_id", 102, "uom_id", 1, "quantity", 2.0, "price_unit", 18.0, "price_subtotal", 36.0, "price_total", 36.0});
        // as the retailer visit's invoices card opens it
        Bundle args = new Bundle();
        // The invoice id is passed as a String, and called_from_delivery_plan as the text "true".
        args.putString("order_mid", "311");
        args.putString("called_from_delivery_plan", "true");
        app.main.startChildFragment(new com.renroza.salesdiary.invoice.InvoiceDetails(), args, true);
        // A fixed wait for the details to load, since no loading text is polled here.
        app.idleFor(1000);
        String page = describe(app.current().getView());
        // The retailer name and product codes are not among the rows this test inserts.
        assertTrue(page, page.contains("[Sri Ganesh Stores]"));
        // Each line reads as product code, quantity and unit with the unit price, then the
        // subtotal.
        assertTrue(page, page.contains("[MD200][2 Unit @ 20.0][40.0]"));
        assertTrue(page, page.contains("[LS300][2 Unit @ 18.0][36.0]"));
        assertTrue(page, page.contains("[INV311]") && page.contains("[76.00]"));
    }

    /** An invoice made on the device is a draft of today, with its number and company. */
    @Test
    public void aLocalInvoiceIsADatedDraftWithItsNumber() throws Exception {
        // No modules are needed; the invoice is made straight through InvoiceDB.
        app.loginToHome();
        com.renroza.salesdiary.invoice.InvoiceDB invoices = new com.renroza.salesdiary.invoice.InvoiceDB(app.main);
        // CreateNew is given "North" and 1, which the asserts below find as "DO_North" in
        // internal_number and 1 in company_id.
        OEValues made = invoices.CreateNew("North", 1);
        // Reads the stored row back with plain SQL, bypassing the ORM's own reading of the record.
        android.database.Cursor row = invoices.RawQuery("select state, internal_number, company_id, date_invoice from account_invoice where id = ?",
                new String[]{String.valueOf(made.getInt("id"))});
        assertTrue(row.moveToFirst());
        assertEquals("draft", row.getString(0));
        assertEquals("DO_North", row.getString(1));
        assertEquals(1, row.getInt(2));
        // stored in UTC, as the app stores its times
        assertTrue(row.getString(3), String.valueOf(row.getString(3)).startsWith(java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()));
        // The cursor is closed by hand; an assert failing earlier would leave it open.
        row.close();
    }

    @Test
    public void collectPaymentChecksTheAmountAgainstTheSelectedInvoices() throws Exception {
        // This test puts its invoices on the server, not in local tables, because the collect
        // screen fetches the payable ones.
        app.server.setModules("module_retailer", "module_user_territory", "module_payments");
        // The server's invoices of retailer 11 from distributor 30, which the payment is applied to.
        for (Object[] r : new Object[][]{{401, "INV401", 100.0}, {402, "INV402", 50.0}}) {
            // Invoices 401 (100) and 402 (50) are fully outstanding: outstanding_amount equals
            // amount_total.
            com.google.gson.JsonObject inv = new com.google.gson.JsonObject();
            inv.addProperty("id", (Integer) r[0]);
            inv.addProperty("name", (String) r[1]);
            inv.addProperty("partner_id", 11);
            inv.addProperty("distributor_id", 30);
            inv.addProperty("date_order", today());
            inv.addProperty("amount_total", (Double) r[2]);
            inv.addProperty("outstanding_amount", (Double) r[2]);
            app.server.put("sale_orders", inv);
        }
        app.loginToHome();
        // as the distributor screen's collect action opens it
        Bundle args = new Bundle();
        args.putInt("customer_id", 11);
        args.putInt("supplier_id", 30);
        args.putString("order_type", "S");
        app.main.startChildFragment(new com.renroza.salesdiary.payment.NewCollectPayment(), args, true);
        // The screen shows "Fetching" while it loads; waiting for it to go means both invoices are
        // listed.
        app.waitUntil("payable invoices", () -> !app.dialogText().contains("Fetching"));
        androidx.recyclerview.widget.RecyclerView orders = (androidx.recyclerview.widget.RecyclerView) app.view(com.renroza.salesdiary.R.id.orders_list);
        assertEquals(2, orders.getAdapter().getItemCount());

        // An empty amount with no invoice selected is the first case the OK button rejects.
        app.type(com.renroza.salesdiary.R.id.edt_payment_amount, "");
        assertEquals("Payment Amount", String.valueOf(((android.widget.EditText) app.view(com.renroza.salesdiary.R.id.edt_payment_amount)).getHint()));
        app.click(com.renroza.salesdiary.R.id.okNumButton);
        assertEquals("Enter valid Amount", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A valid amount with no invoice selected is rejected for the missing selection instead.
        app.type(com.renroza.salesdiary.R.id.edt_payment_amount, "100");
        app.click(com.renroza.salesdiary.R.id.okNumButton);
        assertEquals("Kindly Select the Order for Paying", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((android.widget.CheckBox) app.view(com.renroza.salesdiary.R.id.checkAll)).setChecked(true);
        app.idle();
        // Checking all invoices fills the amount with their sum: 100 + 50 = 150.
        assertEquals(150.0, Double.parseDouble(((android.widget.EditText) app.view(com.renroza.salesdiary.R.id.edt_payment_amount)).getText().toString()), 0.001);
        // 200 is above the 150 payable, so OK refuses it.
        app.type(com.renroza.salesdiary.R.id.edt_payment_amount, "200");
        app.click(com.renroza.salesdiary.R.id.okNumButton);
        assertEquals("Cannot Collect Payment More Than Payable Amount", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // 120 in cash pays the first invoice and 20 of the second on the server.
        app.type(com.renroza.salesdiary.R.id.edt_payment_amount, "120");
        app.idleFor(1600); // SingleClickListener: one tap per 1.5 s
        app.click(com.renroza.salesdiary.R.id.okNumButton);
        android.view.View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's own okNumButton confirms the payment.
        popup.findViewById(com.renroza.salesdiary.R.id.okNumButton).performClick();
        app.waitUntil("payment uploaded", () -> app.dialogText().contains("Payment Collect Successfully"));
        // Server records come back in the order they were put, so index 0 is 401 and index 1 is
        // 402.
        java.util.List<com.google.gson.JsonObject> paid = app.server.records("sale_orders");
        assertEquals(0.0, paid.get(0).get("outstanding_amount").getAsDouble(), 0.001);
        assertEquals(30.0, paid.get(1).get("outstanding_amount").getAsDouble(), 0.001);
        // Collecting again lists only what is left: the second invoice's 30.
        app.main.startChildFragment(new com.renroza.salesdiary.payment.NewCollectPayment(), args, true);
        app.waitUntil("payable invoices", () -> !app.dialogText().contains("Fetching"));
        // Invoice 401 now owes 0 and is not listed. Only 402 remains.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) app.view(com.renroza.salesdiary.R.id.orders_list)).getAdapter().getItemCount());
        ((android.widget.CheckBox) app.view(com.renroza.salesdiary.R.id.checkAll)).setChecked(true);
        app.idle();
        // Checking all now fills only 402's remaining 30.
        assertEquals(30.0, Double.parseDouble(((android.widget.EditText) app.view(com.renroza.salesdiary.R.id.edt_payment_amount)).getText().toString()), 0.001);
    }

    /** A balance row below 1 still counts in the outstanding the collect screen shows. */
    @Test
    public void collectPaymentOutstandingCountsABalanceBelowOne() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_payments");
        // Two balance rows of retailer 11 with supplier 30. The second is below 1 and must still
        // be added: 149.5 + 0.5 = 150.
        for (double balance : new double[]{149.5, 0.5}) {
            com.google.gson.JsonObject row = new com.google.gson.JsonObject();
            row.addProperty("partner_id", 11);
            row.addProperty("supplier_id", 30);
            row.addProperty("balance", balance);
            app.server.put("customer_supplier_balances", row);
        }
        app.loginToHome();
        Bundle args = new Bundle();
        args.putInt("customer_id", 11);
        args.putInt("supplier_id", 30);
        args.putString("order_type", "S");
        app.main.startChildFragment(new com.renroza.salesdiary.payment.NewCollectPayment(), args, true);
        app.waitUntil("payable invoices", () -> !app.dialogText().contains("Fetching"));
        // If the 0.5 row were dropped, this would read 149.5.
        assertEquals(150.0, Double.parseDouble(text(app.current().getView(), com.renroza.salesdiary.R.id.outstandingAmountValue)), 0.001);
    }

    /** A credit note larger than the first order's due pays that order and carries the rest to the next one. */
    @Test
    public void collectPaymentCarriesCreditLeftOverToTheNextOrder() throws Exception {
        // feature_reconcile_credits lets a credit note be applied to orders while collecting.
        app.server.setModules("module_retailer", "module_user_territory", "module_payments", "feature_reconcile_credits");
        app.loginToHome();
        // Two delivered, unpaid orders of retailer 11, dated one day apart, totalling 200 + 800 =
        // 1000.
        synced(new OrdersDB(app.main),
                new Object[]{"id", 541, "name", "SO541", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "delivered", "p_status", "unpaid", "date_order", "2024-01-01 10:00:00", "amount_total", 200.0},
                new Object[]{"id", 542, "name", "SO542", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "delivered", "p_status", "unpaid", "date_order", "2024-01-02 10:00:00", "amount_total", 800.0});
        synced(new com.renroza.salesdiary.orders.OrderItemDB(app.main),
                new Object[]{"id", 5411, "order_id", 541, "product_id", 101, "product_uom", 1, "product_uom_qty", 2, "qty_delivered", 2, "price_total", 200.0, "type", "normal"},
                new Object[]{"id", 5421, "order_id", 542, "product_id", 101, "product_uom", 1, "product_uom_qty", 8, "qty_delivered", 8, "price_total", 800.0, "type", "normal"});
        // A posted "Cr Note" of 300 with none of it used yet, to be picked in the credits popup.
        synced(new SaleOrderPaymentDB(app.main), new Object[]{"id", 95, "partner_id", 11, "order_id", 541, "user_id", 7, "amount", 300.0, "credit_used", 0.0,
                "credit_completed", false, "cd", "Cr Note", "payment_type", "cash", "state", "posted", "payment_date", today()});
        Bundle args = new Bundle();
        args.putString("type", "S");
        args.putInt("retailer_id", 11);
        app.main.startChildFragment(new com.renroza.salesdiary.payment.CollectPayment(), args, true);
        // Waits past the 1.5 s single-tap gap before the first OK.
        app.idleFor(1600);
        // 1000 due: the 300 credit and 700 in cash
        app.click(com.renroza.salesdiary.R.id.okNumButton);
        app.idleFor(1600);
        android.view.View credits = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // The credits popup lists the available credit notes. The first row is the 300 note, which
        // the tap selects.
        androidx.recyclerview.widget.RecyclerView rows = credits.findViewById(com.renroza.salesdiary.R.id.credit_itemslist);
        AppHarness.layOut(rows);
        rows.getChildAt(0).performClick();
        credits.findViewById(com.renroza.salesdiary.R.id.okNumButton).performClick();
        app.idleFor(1600);
        // The next popup's OK confirms the collection.
        org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.renroza.salesdiary.R.id.okNumButton).performClick();
        app.idleFor(1000);
        double second = 0;
        // Sums the "Cr" rows for order 542. The 300 credit pays 200 of order 541, and the 100 left
        // over goes to 542 with the 700 cash, so 542 gets 100 + 700 = 800.
        for (in.renroza.base.orm.OEDataRow row : new SaleOrderPaymentDB(app.main).selectRaw("cd = 'Cr' and order_id = 542"))
            second += row.getDouble("amount");
        assertEquals(800.0, second, 0.001);
    }

    @Test
    public void beatClosingSummaryTotalsTheDay() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_beatplan", "module_beatschedule");
        app.loginToHome();
        String now = today();
        // Schedule 91 of salesman 7 for today on beat plan 1, target 1000, with 3 retailers, 2
        // visited and 2 productive calls.
        synced(new com.renroza.salesdiary.beatschedule.BeatScheduleDB(app.main),
                new Object[]{"id", 91, "beat_plan_id", 1, "salesman_id", 7, "schedule_date", now.substring(0, 10), "schedule_target", 1000.0,
                        "retailer_count", 3, "visited_count", 2, "productive_calls", 2, "schedule_active", true});
        // Two of today's orders on schedule 91: 300 + 200.
        synced(new OrdersDB(app.main),
                new Object[]{"id", 531, "name", "SO531", "partner_id", 11, "user_id", 7, "schedule_id", 91, "beat_plan_id", 1, "state", "sale", "order_type", "sale", "date_order", now, "amount_total", 300.0},
                new Object[]{"id", 532, "name", "SO532", "partner_id", 12, "user_id", 7, "schedule_id", 91, "beat_plan_id", 1, "state", "sale", "order_type", "sale", "date_order", now, "amount_total", 200.0});
        // as the beat's retailer list menu 'Closing Summary' opens it
        Bundle args = new Bundle();
        // beat_plan_id goes as a String, while the schedule and territory ids go as ints.
        args.putString("beat_plan_id", "1");
        args.putInt("beat_schedule_id", 91);
        args.putInt("territory_id", 1);
        app.main.startChildFragment(new BeatClosingSummary(), args, true);
        // Waits until the route line shows, which means the summary has loaded.
        app.waitUntil("the summary", () -> describe(app.current().getView()).contains("[Route : "));
        String page = describe(app.current().getView());
        assertTrue(page, page.contains("[Route : Monday Beat]"));
        // The day is checked as the full weekday name of today in US English. A summary in another
        // locale would fail this check.
        assertTrue(page, page.contains("[" + new java.text.SimpleDateFormat("EEEE", java.util.Locale.US).format(new java.util.Date()) + "]"));
    }

    @Test
    public void paygstOpensTheTaxStatusPageInTheBrowser() throws Exception {
        app.loginToHome();
        // Opening the dashboard starts a browser activity. Robolectric records it instead of
        // launching it.
        app.open(new com.renroza.salesdiary.paygst.PaygstDashboard());
        android.content.Intent browser = org.robolectric.Shadows.shadowOf(app.main).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
        // The intent's data must be the tax status page's address.
        assertEquals("http://www.paygst.in/tax/taxstatus", browser.getDataString());
    }

    @Test
    public void vanAssetRowKeepsItsQuantityWhenItsViewShowsAnotherRow() throws Exception {
        app.loginToHome();
        // Two unsaved rows built in memory. The adapter is given them directly, with no table
        // involved.
        in.renroza.base.orm.OEDataRow first = new in.renroza.base.orm.OEDataRow(), second = new in.renroza.base.orm.OEDataRow();
        first.put("name", "Crate");
        first.put("new_stock", 2);
        second.put("name", "Cooler");
        second.put("new_stock", 7);
        com.renroza.salesdiary.vansale.VanAssetOpeiningListAdapter adapter =
                new com.renroza.salesdiary.vansale.VanAssetOpeiningListAdapter(app.main, java.util.Arrays.asList(first, second));
        // A FrameLayout serves as the parent that inflation needs. View type 0 is the only type
        // used here.
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(new android.widget.FrameLayout(app.main), 0);
        adapter.bindViewHolder(holder, 0);
        // scrolled: the same row view now shows the second asset
        adapter.bindViewHolder(holder, 1);
        // Each row keeps its own new_stock: binding the view to Cooler must not write Cooler's 7
        // into Crate, or Crate's 2 into Cooler.
        assertEquals(2, (int) first.getInt("new_stock"));
        assertEquals(7, (int) second.getInt("new_stock"));
    }

    /** With the invoice delivery plan feature, a pending quantity the user raised stays when its row is shown again. */
    @Test
    public void raisedPendingStockStaysWhenItsRowIsShownAgain() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_delivery_plan", "feature_invoice_delivery_plan");
        app.loginToHome();
        // 12 picked against 10 ordered.
        in.renroza.base.orm.OEDataRow row = new in.renroza.base.orm.OEDataRow();
        row.put("product_name", "Soap");
        row.put("picked_qty", 12);
        row.put("product_uom_qty", 10);
        PendingStockAdapter adapter = new PendingStockAdapter(app.main, java.util.Arrays.asList(row), "delivery_plan");
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(new android.widget.FrameLayout(app.main), 0);
        adapter.bindViewHolder(holder, 0);
        // One tap on the increase button.
        holder.itemView.findViewById(com.renroza.salesdiary.R.id.cart_increasequantity).performClick();
        // scrolled away and back
        adapter.bindViewHolder(holder, 0);
        // The asserted 3 matches 12 picked less 10 ordered, plus the one tap. Binding again must
        // show that value, not the starting one.
        assertEquals("3", text(holder.itemView, com.renroza.salesdiary.R.id.tvQty));
        // The raised value is also kept in the row's pending_stock, which is where the second bind
        // reads it from.
        assertEquals(3, (int) row.getInt("pending_stock"));
    }

    @Test
    public void clearedReturnQuantityReturnsNothing() throws Exception {
        app.loginToHome();
        in.renroza.base.orm.OEDataRow row = new in.renroza.base.orm.OEDataRow();
        row.put("product_id", 101);
        row.put("product_name", "Soap");
        row.put("closing", 10);
        // A factor of 1.0 keeps the quantity in the row's own units.
        row.put("uom_factor_inv", 1.0);
        row.put("uom_name", "Units");
        row.put("new_stock", 10);
        // The adapter is built from a single row, and its last argument is passed as true.
        com.renroza.salesdiary.vansale.VansaleReturnStockAdapter adapter =
                new com.renroza.salesdiary.vansale.VansaleReturnStockAdapter(app.main, java.util.Arrays.asList(row), true);
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(new android.widget.FrameLayout(app.main), 0);
        adapter.bindViewHolder(holder, 0);
        ((android.widget.EditText) holder.itemView.findViewById(com.renroza.salesdiary.R.id.picklistitem_quantity)).setText("");
        // new_stock falls from 10 to 0, not to its old value, and an empty entry causes no parse
        // failure.
        assertEquals(0, (int) row.getInt("new_stock"));
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and a NullPointerException if the id
     * is not in parent's tree.
     */
    static String text(android.view.View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Flattens a view tree into one string of bracketed texts and list counts, so an assert can
     * check for a run such as "[MD200][2 Unit @ 20.0][40.0]".
     */
    public static String describe(android.view.View v) {
        StringBuilder b = new StringBuilder();
        walk(v, b);
        return b.toString();
    }

    static void walk(android.view.View v, StringBuilder b) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden text never
        // gets into the string.
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        // Every TextView subclass, such as buttons and edit fields, appends its text in brackets.
        if (v instanceof android.widget.TextView) b.append('[').append(((android.widget.TextView) v).getText()).append(']');
        // Lists with an adapter append their item count, not their rows. Rows not laid out as
        // children still show up in the count.
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) b.append("{list ").append(((AbsListView) v).getAdapter().getCount()).append('}');
        if (v instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) v).getAdapter() != null)
            b.append("{rv ").append(((androidx.recyclerview.widget.RecyclerView) v).getAdapter().getItemCount()).append('}');
        // Children are walked depth-first in child order, so the string follows the layout's
        // order.
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) walk(((android.view.ViewGroup) v).getChildAt(i), b);
    }
}
