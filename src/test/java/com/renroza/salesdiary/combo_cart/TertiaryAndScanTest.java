package com.renroza.salesdiary.combo_cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.retailer.TertiaryAdapter;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;

import BarcodeReader.BarcodeScannerActivity;
import BarcodeReader.CaptureCustomActivity;

import java.util.ArrayList;
import java.util.List;

import in.renroza.base.orm.OEDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Barcode scan into a combo cart line; tertiary order from the visit's tertiary card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class TertiaryAndScanTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // the scanner's state lives in statics that outlive a test (a phone starts each run with them empty)
        BarcodeScannerActivity.barcodeList = new ArrayList<>();
        MainActivity.barCodeCallBack = null;
        MainActivity.BarcodeCodeCount = 0;
        MainActivity.BarcodeCalledFrom = "";
        CaptureCustomActivity.scannedListTV = null;
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 5000);
    }

    /** Rows of the selector's product list (laid out as on a phone). */
    private static int shown(View root) {
        layout(root);
        ListView rows = root.findViewById(R.id.tablayout_listview);
        return rows == null ? 0 : rows.getChildCount();
    }

    /** The cart line's scan button scans codes one by one into the line until its quantity is reached; stop keeps those read. */
    @Test
    public void scannedCodesGoIntoTheCartLine() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor",
                "feature_add_serial_number", "feature_scan_serial_number");
        app.loginToHome();
        CartsTest.catalog(app.main);
        Bundle b = new Bundle();
        b.putInt("partner_id", 11);
        b.putBoolean("allowOnlyReturn", false);
        b.putInt("beat_plan_id", 1);
        b.putInt("territory_id", 1);
        b.putInt("distributor_id", 30);
        b.putString("comment", "");
        b.putInt("team_id", 1);
        SecondaryComboProductSelector selector = new SecondaryComboProductSelector();
        app.main.startDetailFragment(selector, b);
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading") && CartsTest.rows(selector.getView()).findViewHolderForAdapterPosition(0) != null);
        View plus = CartsTest.rows(selector.getView()).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.increaseQty);
        plus.performClick();
        app.idle();
        plus.performClick();
        app.idle();
        app.click(R.id.product_selector_cart_layout);
        app.idleFor(1600);
        View cart = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView lines = cart.findViewById(R.id.cart_itemlist);
        layout(lines);
        shadowOf(app.main).clearNextStartedActivities();
        lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scanCodes).performClick();
        app.idle();
        Intent scan = shadowOf(app.main).getNextStartedActivity();
        assertEquals(CaptureCustomActivity.class.getName(), scan.getComponent().getClassName());

        // the camera is a device: each code comes back to the app as the capture screen's result
        shadowOf(app.main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A1"));
        app.idle();
        // one of two: scanning goes on, the next capture screen counts it; the user stops there
        Intent next = shadowOf(app.main).getNextStartedActivity();
        CaptureCustomActivity capture = Robolectric.buildActivity(CaptureCustomActivity.class, next).create().get();
        assertEquals("1 / 2 Barcodes Added.", ((TextView) capture.findViewById(R.id.instruction_text)).getText().toString());
        capture.findViewById(R.id.stop_scan_button).performClick();
        app.idle();
        assertTrue(capture.isFinishing());
        layout(lines);
        assertEquals("1 / 2 Codes Scanned.", ((TextView) lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.serialNumberText)).getText().toString());
        // scanning the line again goes on from its code; the second code completes it
        lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scanCodes).performClick();
        app.idle();
        shadowOf(app.main).receiveResult(shadowOf(app.main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "B2"));
        app.idle();
        assertNull(shadowOf(app.main).getNextStartedActivity());
        layout(lines);
        assertEquals("2 / 2 Codes Scanned.", ((TextView) lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.serialNumberText)).getText().toString());

        // scanning the full line again asks first whether to clear the codes
        lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scanCodes).performClick();
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("All Codes Scanned!"));
        app.clickInDialog("No");

        // the placed order's sync brings the line's codes to the server with the order's and line's server ids
        cart.findViewById(R.id.cart_confirmorder).performClick();
        app.waitUntil("codes on the server", () -> app.server.records("sale_items_serials").size() == 2);
        int line = app.server.records("sale_order_lines").get(0).get("id").getAsInt();
        List<String> codes = new ArrayList<>();
        for (com.google.gson.JsonObject code : app.server.records("sale_items_serials")) {
            assertEquals(app.server.records("sale_orders").get(0).get("id").getAsInt(), code.get("order_id").getAsInt());
            assertEquals(line, code.get("line_id").getAsInt());
            codes.add(code.get("serial_no").getAsString());
        }
        assertEquals("[A1, B2]", codes.toString());
    }

    /** The visit's tertiary card opens the tertiary cart: an empty cart is refused, two products are sold, the order saved and synced with its lines. */
    @Test
    public void tertiaryOrderFromTheVisitIsPlaced() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_tertiary_order", "module_products",
                "module_distributor", "module_territory_product", "feature_take_to", "feature_strict_customer_details");
        app.loginToHome();
        CartsTest.catalog(app.main);
        // the territory's products the selector downloads when it finds none
        for (int id = 101; id <= 102; id++) {
            com.google.gson.JsonObject tp = new com.google.gson.JsonObject();
            tp.addProperty("territory_id", 1);
            tp.addProperty("product_id", id);
            tp.addProperty("distributor_id", 30);
            tp.addProperty("active", true);
            app.server.put("territory_products", tp);
        }
        // the visit screen's tertiary card: its first row holds the take-order button
        List<OEDataRow> orders = new ArrayList<>();
        orders.add(new OEDataRow());
        Bundle visit = new Bundle();
        visit.putInt("visit_id", 0);
        TertiaryAdapter card = new TertiaryAdapter(app.main, orders, 11, 4, 1, 0, 1, "retailer", true, visit);
        RecyclerView.ViewHolder take = card.onCreateViewHolder(new FrameLayout(app.main), card.getItemViewType(0));
        card.onBindViewHolder(take, 0);
        take.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof TertiaryComboProductSelector);

        app.click(R.id.product_selector_cart_layout);
        assertEquals("Cart is empty !!", ShadowToast.getTextOfLatestToast());

        // the territory has no products yet: the selector fetches them from the server and reloads
        app.waitUntil("downloaded products", () -> !app.dialogText().contains("Fetching") && shown(app.current().getView()) >= 2);
        for (int i = 0; i < 2; i++) {
            View root = app.current().getView();
            layout(root);
            ListView rows = root.findViewById(R.id.tablayout_listview);
            rows.getChildAt(i).findViewById(R.id.cart_itemaddbtn).performClick();
            app.idle();
        }
        app.click(R.id.product_selector_cart_layout);
        app.idleFor(1600);
        View cart = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Rs 42.0", ((TextView) cart.findViewById(R.id.cart_total_price)).getText().toString());
        assertEquals("Special Instructions", String.valueOf(((TextView) cart.findViewById(R.id.cart_special_instructions)).getHint()));
        // the server fails the visit's activity upload once: the background sync leaves the order on the phone
        app.server.setReply("beat_orders/bulksync", new com.google.gson.JsonObject());
        // the customer's details are typed in the cart (the order is refused without them)
        ((android.widget.EditText) cart.findViewById(R.id.customerName)).setText("Ravi Kumar");
        ((android.widget.EditText) cart.findViewById(R.id.customerMobileNumber)).setText("9100000200");
        cart.findViewById(R.id.cart_confirmorder).performClick();
        app.idleFor(1000);

        List<OEDataRow> placed = new TertiaryOrdersDB(app.main).select();
        assertEquals(1, placed.size());
        assertEquals(11, placed.get(0).getM2ORecord("partner_id").getID());
        assertEquals(42.0, placed.get(0).getFloat("amount_total"), 0.001);
        assertEquals("Ravi Kumar 9100000200", placed.get(0).getString("customer_name") + " " + placed.get(0).getString("customer_mobile"));
        assertEquals(2, new TertiaryOrderItemsDB(app.main).select().size());
        assertEquals("Order Confirmed", ShadowToast.getTextOfLatestToast());
        assertTrue(app.current() instanceof com.renroza.salesdiary.homedashboard.DashboardFragment);
        app.waitUntil("background sync", () -> app.server.lastBody("beat_orders/bulksync") != null && !SalesOfficerTrackService.background_sync_inprogress);
        app.server.setReply("beat_orders/bulksync", null);
        // the Tertiary Orders sync uploads the order, then its lines under the order's server id
        AppSteps.openModule(app, "module_tertiary_order");
        AppSteps.menu(app, "Sync");
        app.waitUntil("order uploaded", () -> !app.server.records("sale_orders").isEmpty());
        int serverId = app.server.records("sale_orders").get(0).get("id").getAsInt();
        assertEquals("Ravi Kumar", app.server.records("sale_orders").get(0).get("customer_name").getAsString());
        app.waitUntil("lines uploaded", () -> new TertiaryOrderItemsDB(app.main).select("sync_status = ?", new String[]{"" + in.renroza.base.orm.OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()}).isEmpty());
        for (OEDataRow line : new TertiaryOrderItemsDB(app.main).select()) assertEquals(serverId, line.getM2ORecord("order_id").getID());
    }
}
