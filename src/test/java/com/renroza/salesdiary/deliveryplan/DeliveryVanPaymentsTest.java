package com.renroza.salesdiary.deliveryplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.P5Steps;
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

/** V01, V02, V06: van sales, delivery plans and payments, opened as their modules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DeliveryVanPaymentsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    static void synced(OEDatabase db, Object[]... rows) throws Exception {
        for (Object[] row : rows) {
            OEValues v = new OEValues();
            for (int i = 0; i < row.length; i += 2) v.put((String) row[i], row[i + 1]);
            db.create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
    }

    static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    @Test
    public void deliveryPlanListShowsPlansWithTheirOrders() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_delivery_plan", "feature_unscheduled_delivery_plan");
        app.loginToHome();
        String day = today().substring(0, 10);
        synced(new DeliveryplanDB(app.main),
                new Object[]{"id", 41, "name", "Route A", "date", day, "executive_id", 7, "active", true},
                new Object[]{"id", 42, "name", "Route B", "date", day, "executive_id", 7, "active", true});
        synced(new OrdersDB(app.main),
                new Object[]{"id", 511, "name", "SO511", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "pending", "dp_id", 41, "date_order", today(), "amount_total", 100.0},
                new Object[]{"id", 512, "name", "SO512", "partner_id", 12, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "delivered", "dp_id", 41, "date_order", today(), "amount_total", 40.0},
                new Object[]{"id", 513, "name", "SO513", "partner_id", 13, "user_id", 7, "state", "sale", "order_type", "sale", "d_status", "pending", "dp_id", 42, "date_order", today(), "amount_total", 30.0});
        // the unscheduled summary card first, then one card per plan of the executive
        P5Steps.openModule(app, "module_delivery_plan");
        androidx.recyclerview.widget.RecyclerView plans = app.current().getView().findViewById(com.renroza.salesdiary.R.id.rvDeliveryPlan);
        plans.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        plans.layout(0, 0, 1080, 1920);
        assertEquals(3, plans.getAdapter().getItemCount());
        android.view.View card = plans.getChildAt(1);
        assertEquals("2", text(card, com.renroza.salesdiary.R.id.tvTotalOutlets));
        // 1 of 2 delivered; the order value counts only the undelivered order
        assertEquals("50.0%", text(card, com.renroza.salesdiary.R.id.tvDelivered));
        assertEquals("1", text(plans.getChildAt(2), com.renroza.salesdiary.R.id.tvTotalOutlets));
        card.findViewById(com.renroza.salesdiary.R.id.delivery_card_view).performClick();
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof DelivaryPlan);
    }

    @Test
    public void vansalesAndPaymentsListsShowTheirRows() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_vansales", "module_payments");
        app.loginToHome();
        synced(new VanSaleDB(app.main),
                new Object[]{"id", 81, "name", "VS81", "user_id", 7, "schedule_date", today(), "state", "draft", "active", true},
                new Object[]{"id", 82, "name", "VS82", "user_id", 7, "schedule_date", today(), "state", "done", "active", true});
        synced(new OrdersDB(app.main),
                new Object[]{"id", 521, "name", "SO521", "partner_id", 11, "user_id", 7, "state", "sale", "order_type", "sale", "date_order", today(), "amount_total", 150.0},
                new Object[]{"id", 522, "name", "SO522", "partner_id", 12, "user_id", 7, "state", "sale", "order_type", "sale", "date_order", today(), "amount_total", 75.0});
        synced(new SaleOrderPaymentDB(app.main),
                new Object[]{"id", 91, "partner_id", 11, "order_id", 521, "user_id", 7, "amount", 150.0, "payment_type", "cash", "state", "draft", "payment_date", today()},
                new Object[]{"id", 92, "partner_id", 12, "order_id", 522, "user_id", 7, "amount", 75.0, "payment_type", "cheque", "cheque_date", today().substring(0, 10), "state", "approved", "payment_date", today()});
        P5Steps.openModule(app, "module_vansales");
        assertEquals(2, com.renroza.salesdiary.orders.OrderListsTest.todaysRows(app));
        P5Steps.openModule(app, "module_payments");
        assertEquals(2, com.renroza.salesdiary.orders.OrderListsTest.todaysRows(app));
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) P5Steps.list(app.current().getView());
        java.util.Set<String> amounts = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++)
            amounts.add(text(days.getExpandableListAdapter().getChildView(0, i, false, null, days), com.renroza.salesdiary.R.id.payment_amount));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("₹ 150.0", "₹ 75.0")), amounts);
    }

    static String text(android.view.View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    public static String describe(android.view.View v) {
        StringBuilder b = new StringBuilder();
        walk(v, b);
        return b.toString();
    }

    static void walk(android.view.View v, StringBuilder b) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof android.widget.TextView) b.append('[').append(((android.widget.TextView) v).getText()).append(']');
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) b.append("{list ").append(((AbsListView) v).getAdapter().getCount()).append('}');
        if (v instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) v).getAdapter() != null)
            b.append("{rv ").append(((androidx.recyclerview.widget.RecyclerView) v).getAdapter().getItemCount()).append('}');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) walk(((android.view.ViewGroup) v).getChildAt(i), b);
    }
}
