package com.renroza.salesdiary.combo_cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.productionorder.ProductionOrderItemsDB;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The secondary, primary and purchase order combo carts, opened as their entries open them, orders placed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CartsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The bundle OrdersAdapter.StartProductSelector builds for the retailer visit's order card. */
    private Bundle visitBundle(int retailer, int distributor) {
        Bundle b = new Bundle();
        b.putInt("partner_id", retailer);
        b.putBoolean("allowOnlyReturn", false);
        b.putString("retailer_mid", null);
        b.putInt("beat_plan_id", 1);
        b.putInt("beat_schedule_id", 0);
        b.putInt("territory_id", 1);
        b.putInt("distributor_id", distributor);
        b.putString("comment", "");
        b.putString("payment_mode", null);
        b.putInt("team_id", 1);
        b.putBoolean("unscheduled_visit", false);
        b.putInt("visit_id", 0);
        return b;
    }

    /** What the distributor and product syncs store besides the seed: the distributor and each product's template. */
    static void catalog(android.content.Context c) throws Exception {
        synced(new com.renroza.salesdiary.distributor.DistributorDB(c), new Object[]{"id", 30, "name", "North Distributors", "active", true, "territory_id", 1});
        // the activity types an order is recorded under, as the master data brings them
        synced(new com.renroza.salesdiary.beatorders.BeatActivityTypeDB(c),
                new Object[]{"id", 2, "name", "Order", "action_type", "Order"},
                new Object[]{"id", 5, "name", "Order", "action_type", "Purchase Order"},
                new Object[]{"id", 3, "name", "Primary Order", "action_type", "Primary Order"},
                new Object[]{"id", 4, "name", "Tertiary Order", "action_type", "Tertiary Order"},
                new Object[]{"id", 6, "name", "Primary Order Delivery", "action_type", "Primary Order Delivery"});
        com.renroza.salesdiary.products.ProductsDB products = new com.renroza.salesdiary.products.ProductsDB(c);
        for (int id = 101; id <= 103; id++) {
            synced(new com.renroza.salesdiary.products.ProductTemplateDB(c), new Object[]{"id", id + 900, "name", "T" + id});
            in.renroza.base.orm.OEValues v = new in.renroza.base.orm.OEValues();
            v.put("product_tmpl_id", id + 900);
            products.update(v, id, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        }
    }

    static void synced(in.renroza.base.orm.OEDatabase db, Object[]... rows) throws Exception {
        for (Object[] row : rows) {
            in.renroza.base.orm.OEValues v = new in.renroza.base.orm.OEValues();
            for (int i = 0; i < row.length; i += 2) v.put((String) row[i], row[i + 1]);
            db.create(v, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        }
    }

    /** The order card's selector: an empty cart is refused; two products go into the cart and the order is placed. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's window: the cart's lines start within its first screen
    public void secondaryOrderFromTheVisitIsPlaced() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor");
        app.loginToHome();
        catalog(app.main);
        SecondaryComboProductSelector selector = new SecondaryComboProductSelector();
        app.main.startDetailFragment(selector, visitBundle(11, 30));
        app.idle();
        assertEquals("North Distributors", ((TextView) app.view(R.id.product_selector_distributor)).getText().toString());

        app.click(R.id.product_selector_cart_layout);
        assertEquals("Cart is empty !!", ShadowToast.getTextOfLatestToast());

        View cart = placeInCart(selector, 2);
        assertEquals("Rs 38.00", ((TextView) cart.findViewById(R.id.cart_total_price)).getText().toString());
        // the product row's sale quantity field says what goes in it
        assertEquals("Sale Qty", String.valueOf(((android.widget.EditText) rows(selector.getView()).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.saleValue)).getHint()));
        // both lines stand in the popup as the window lays it out, not only the first
        RecyclerView lines = cart.findViewById(R.id.cart_itemlist);
        assertEquals(2, lines.getChildCount());
        for (int i = 0; i < 2; i++) assertTrue("line " + i, lines.getChildAt(i).getHeight() > 0);
        // a line holds no blank row; marginDetails is the one TertiaryOrderDetails fills and the carts never look up
        for (int i = 0; i < 2; i++) assertEquals("line " + i, "[marginDetails]", blankRows(lines.getChildAt(i), new java.util.ArrayList<>()).toString());
        assertEquals("Special Instructions", String.valueOf(((TextView) cart.findViewById(R.id.cart_special_instructions)).getHint()));
        confirm(cart, "Placing Order");

        List<OEDataRow> orders = new OrdersDB(app.main).select();
        assertEquals(1, orders.size());
        assertEquals(11, orders.get(0).getM2ORecord("partner_id").getID());
        assertEquals(38.0, orders.get(0).getFloat("amount_total"), 0.001);
        assertEquals(2, new OrderItemDB(app.main).select().size());
        assertTrue(app.current() instanceof DashboardFragment);
    }

    /** A van sales user's order on the started van sale (a van sales beat) is delivered, tied to the van sale and taken off the van's stock. */
    @Test
    public void vanSaleOrderIsDeliveredOnTheVanSale() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor", "module_vansales", "role_vansales", "module_territory_product");
        com.google.gson.JsonObject beat = new com.google.gson.JsonObject();
        beat.addProperty("id", 1);
        beat.addProperty("vansales", true);
        app.server.put("beat_plans", beat);
        // the user's own partner is the van's distributor, with the van's stock in its territory
        for (int product : new int[]{101, 102}) {
            com.google.gson.JsonObject tp = new com.google.gson.JsonObject();
            for (Object[] f : new Object[][]{{"territory_id", 1}, {"distributor_id", 20}, {"product_id", product}, {"total_quantity", 50}})
                tp.addProperty((String) f[0], (Integer) f[1]);
            tp.addProperty("active", true);
            app.server.put("territory_products", tp);
        }
        app.loginToHome();
        catalog(app.main);
        synced(new com.renroza.salesdiary.distributor.DistributorDB(app.main), new Object[]{"id", 20, "name", "Van One", "active", true, "territory_id", 1});
        com.renroza.salesdiary.Regions.TerritoryProductDB.DownloadTerritoryProducts(app.main, java.util.Arrays.asList((Object) 1));
        com.renroza.salesdiary.vansale.VanSaleDB vanSales = new com.renroza.salesdiary.vansale.VanSaleDB(app.main);
        synced(vanSales, new Object[]{"id", 81, "name", "VS81", "user_id", 7, "schedule_date", in.renroza.base.utils.OEDate.getLocalDay(), "state", "started", "active", true});
        // the bundle OrdersAdapter builds for a van sales user: today's started van sale
        Bundle b = visitBundle(11, 30);
        b.putString("vansale_mid", vanSales.select(81).getString("mid"));
        app.main.startDetailFragment(new SecondaryComboProductSelector(), b);
        app.idle();
        confirm(placeInCart(app.current(), 2), "Placing Order");

        List<OEDataRow> orders = new OrdersDB(app.main).select();
        assertEquals(1, orders.size());
        assertEquals("delivered", orders.get(0).getString("d_status"));
        assertEquals(81, (int) orders.get(0).getInt("vansale_id"));
        // The server takes the sold unit off the van's stock; the EOD's download brings the closing stock.
        app.waitUntil("the order on the server", () -> !app.server.records("sale_order_lines").isEmpty());
        com.renroza.salesdiary.Regions.TerritoryProductDB.DownloadTerritoryProducts(app.main, java.util.Arrays.asList((Object) 1));
        assertEquals(49, new com.renroza.salesdiary.Regions.TerritoryProductDB(app.main).select("product_id = ? and distributor_id = ?", new String[]{"101", "20"}).get(0).getInt("total_quantity").intValue());
    }

    /** The van sale EOD's return stock popup books the quantity entered for a product, not the van's whole stock of it. */
    @Test
    public void partialReturnBooksTheEnteredQuantity() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_products", "module_distributor", "module_vansales", "role_vansales", "module_territory_product", "feature_partial_return_stock", "feature_eod_return");
        // the van (the user's partner 20) holds 50 of each product
        for (int product : new int[]{101, 102}) {
            com.google.gson.JsonObject tp = new com.google.gson.JsonObject();
            for (Object[] f : new Object[][]{{"territory_id", 1}, {"distributor_id", 20}, {"product_id", product}, {"total_quantity", 50}})
                tp.addProperty((String) f[0], (Integer) f[1]);
            tp.addProperty("active", true);
            app.server.put("territory_products", tp);
        }
        app.loginToHome();
        catalog(app.main);
        synced(new com.renroza.salesdiary.distributor.DistributorDB(app.main), new Object[]{"id", 20, "name", "Van One", "active", true, "territory_id", 1});
        com.renroza.salesdiary.Regions.TerritoryProductDB.DownloadTerritoryProducts(app.main, java.util.Arrays.asList((Object) 1));
        // the van's supplier, the company's partner 1, stocks territory 1
        synced(new com.renroza.salesdiary.Regions.TerritoryProductDB(app.main), new Object[]{"id", 901, "territory_id", 1, "distributor_id", 1, "product_id", 101, "total_quantity", 50});
        com.renroza.salesdiary.vansale.VanSaleDB vanSales = new com.renroza.salesdiary.vansale.VanSaleDB(app.main);
        synced(vanSales, new Object[]{"id", 81, "name", "VS81", "user_id", 7, "schedule_date", in.renroza.base.utils.OEDate.getLocalDay(), "state", "started", "active", true});
        synced(new com.renroza.salesdiary.beatschedule.BeatScheduleDB(app.main), new Object[]{"id", 61, "beat_plan_id", 1, "salesman_id", 7, "vansale_id", 81,
                "schedule_date", in.renroza.base.utils.OEDate.getLocalDay(), "schedule_active", true});
        Bundle b = new Bundle();
        b.putString("vansale_mid", vanSales.select(81).getString("mid"));
        app.main.startChildFragment(new com.renroza.salesdiary.vansale.VanSaleEOD(), b, true);
        app.idle();
        app.click(R.id.returnStock);
        app.idleFor(1000);
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView rows = popup.findViewById(R.id.productsList);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 5000);
        ((TextView) rows.getChildAt(0).findViewById(R.id.picklistitem_quantity)).setText("3");
        popup.findViewById(R.id.submitStockDispute).performClick();
        app.idleFor(1000);

        List<OEDataRow> lines = new com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB(app.main).select();
        assertEquals(2, lines.size());
        // a return line's quantity is stored negated
        for (OEDataRow line : lines)
            assertEquals(line.getM2ORecord("product_id").getID() == 101 ? -3 : -50, (int) line.getInt("product_uom_qty"));
    }

    /**
     * The distributor screen's primary order: the supplier's products at the price to distributor, placed; it comes
     * back with its supplier's territory, and its details' deliver marks that same order delivered.
     */
    @Test
    public void primaryOrderForTheDistributorIsPlacedAndDeliveredFromItsDetails() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "module_products", "module_distributor", "feature_distributor", "feature_take_po",
                "feature_primary_order_delivery");
        app.loginToHome();
        catalog(app.main);
        // the supplier as the server holds it
        com.google.gson.JsonObject supplier = new com.google.gson.JsonObject();
        supplier.addProperty("id", 40);
        supplier.addProperty("name", "Central Supplies");
        supplier.addProperty("supplier", true);
        supplier.addProperty("territory_id", 1);
        app.server.put("res_partners", supplier);
        // the price to distributor the product sync brings; the distributor's own supplier
        com.renroza.salesdiary.products.ProductsDB pdb = new com.renroza.salesdiary.products.ProductsDB(app.main);
        in.renroza.base.orm.OEValues ptd = new in.renroza.base.orm.OEValues();
        ptd.put("ptd", 15.0);
        for (int id = 101; id <= 103; id++) pdb.update(ptd, id, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        synced(new com.renroza.salesdiary.distributor.SupplierDB(app.main), new Object[]{"id", 40, "name", "Central Supplies", "active", true, "territory_id", 1});
        synced(new com.renroza.salesdiary.distributor.DistributorDB(app.main), new Object[]{"id", 40, "name", "Central Supplies", "active", true, "territory_id", 1});
        in.renroza.base.orm.OEValues sup = new in.renroza.base.orm.OEValues();
        sup.put("supplier_id", 40);
        new com.renroza.salesdiary.distributor.DistributorDB(app.main).update(sup, 30, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        com.renroza.salesdiary.distributor.PrimaryOrderAdapter.takePrimaryOrder(app.main, new com.renroza.salesdiary.distributor.DistributorDB(app.main).select(30).getString("mid"));
        app.idle();
        assertTrue(app.current() instanceof PrimaryComboProductSelector);
        assertEquals("Central Supplies", ((TextView) app.view(R.id.product_selector_distributor)).getText().toString());
        View cart = placeInCart(app.current(), 2);
        assertEquals("Rs 30.00", ((TextView) cart.findViewById(R.id.cart_total_price)).getText().toString());
        confirm(cart, "Placing Order");

        List<OEDataRow> orders = new PrimaryOrdersDB(app.main).select();
        assertEquals(1, orders.size());
        assertEquals(30.0, orders.get(0).getFloat("amount_total"), 0.001);
        assertEquals(40, orders.get(0).getM2ORecord("distributor_id").getID());
        // the order's upload brings its two lines to the server under the order's server id
        app.waitUntil("order on the server", () -> !app.server.records("sale_orders").isEmpty());
        int serverId = app.server.records("sale_orders").get(0).get("id").getAsInt();
        app.waitUntil("lines on the server", () -> app.server.records("sale_order_lines").size() == 2);
        for (com.google.gson.JsonObject line : app.server.records("sale_order_lines")) assertEquals(serverId, line.get("order_id").getAsInt());
        app.waitUntil("the order back from the server", () -> !AppHarness.backgroundWorkRunning());
        assertEquals(1, new PrimaryOrdersDB(app.main).select().get(0).getM2ORecord("supplier_territory_id").getID());

        com.renroza.salesdiary.AppSteps.openModule(app, "module_primary_order");
        android.widget.ExpandableListView days = (android.widget.ExpandableListView) com.renroza.salesdiary.AppSteps.list(app.current().getView());
        days.expandGroup(0);
        app.idleFor(1600);
        days.getExpandableListAdapter().getChildView(0, 0, false, null, days).findViewById(R.id.view_detail).performClick();
        app.waitUntil("the details", () -> app.main.findViewById(R.id.deliver) != null);
        app.click(R.id.deliver);
        app.idleFor(1600);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cart_confirmorder).performClick();
        app.waitUntil("the delivery on the server", () -> app.server.records("sale_orders").stream().anyMatch(o -> String.valueOf(o.get("d_status")).contains("delivered")));
        orders = new PrimaryOrdersDB(app.main).select();
        assertEquals(1, orders.size());
        assertEquals("delivered", orders.get(0).getString("d_status"));
        assertEquals(1, app.server.records("sale_orders").size());
    }

    /** The visit's purchase order card (ProductionOrderAdapter in quote mode) opens the PO cart; the PO is placed. */
    @Test
    public void purchaseOrderFromTheVisitIsPlaced() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor", "feature_purchase_order");
        app.loginToHome();
        catalog(app.main);
        // the beat's retailer list the visit starts from (BeatPlanRetailerList) made the location tracker on the main thread
        com.renroza.salesdiary.main.MainActivity.getLocationTracker();
        // the bundle ProductionOrderAdapter.StartProductSelector builds
        Bundle b = visitBundle(11, 30);
        b.putString("called_from", "retailer");
        b.putString("poNumber", "");
        b.putString("parent_id", "");
        app.main.startDetailFragment(new POComboProductSelector(), b);
        app.idle();
        assertTrue(app.current() instanceof POComboProductSelector);
        View cart = placeInCart(app.current(), 2);
        assertEquals("Rs 38.00", ((TextView) cart.findViewById(R.id.cart_total_price)).getText().toString());
        confirm(cart, "Placing Order");

        List<OEDataRow> orders = new ProductionOrdersDB(app.main).select();
        assertEquals(1, orders.size());
        assertEquals(38.0, orders.get(0).getFloat("amount_total"), 0.001);
        assertEquals(2, new ProductionOrderItemsDB(app.main).select().size());
        // the order comes back from the server with its number
        app.waitUntil("the order number", () -> new ProductionOrdersDB(app.main).select().get(0).getString("name").matches("SO[0-9]+"));
    }

    /** The purchase orders' sync brings each synced PO's lines down again; a line the server no longer holds goes. */
    @Test
    public void purchaseOrderLinesFollowTheServerOnSync() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_orders", "module_products", "module_distributor", "feature_purchase_order");
        app.loginToHome();
        JsonObject line = new JsonObject();
        line.addProperty("order_id", 40);
        line.addProperty("product_id", 101);
        line.addProperty("product_uom_qty", 2);
        app.server.put("sale_order_lines", line);
        // the device's synced PO 40 still holds line 77, which the server has since dropped
        synced(new ProductionOrdersDB(app.main), new Object[]{"id", 40, "type", "M", "partner_id", 11});
        synced(new ProductionOrderItemsDB(app.main), new Object[]{"id", 77, "order_id", 40, "product_id", 102, "product_uom_qty", 1});
        ProductionOrdersDB.performSyncData(app.main, null);
        List<OEDataRow> lines = new ProductionOrderItemsDB(app.main).select();
        assertEquals(1, lines.size());
        assertEquals(101, (int) lines.get(0).getInt("product_id"));
    }

    /** A retailer's purchase order, the retailer holding no project record: the territory's selling pricelist prices it. */
    @Test
    public void purchaseOrderTakesTheTerritoryPricelist() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor", "feature_purchase_order");
        app.loginToHome();
        catalog(app.main);
        com.renroza.salesdiary.main.MainActivity.getLocationTracker();
        // territory 1's selling pricelist sells product 101 at 25
        synced(new com.renroza.salesdiary.pricelist.PricelistDB(app.main), new Object[]{"id", 50, "name", "North", "p_type", "S", "p_mode", "from_pricelist", "active", true});
        synced(new com.renroza.salesdiary.pricelist.PricelistItemDB(app.main), new Object[]{"id", 51, "pricelist_id", 50, "product_id", 101, "lst_price", 20.0, "final_price", 25.0});
        in.renroza.base.orm.OEValues territory = new in.renroza.base.orm.OEValues();
        territory.put("pricelist_id", 50);
        new com.renroza.salesdiary.Regions.ResTerritoryDB(app.main).update(territory, 1, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        Bundle b = visitBundle(11, 30);
        b.putString("called_from", "retailer");
        b.putString("poNumber", "");
        b.putString("parent_id", "");
        app.main.startDetailFragment(new POComboProductSelector(), b);
        app.idle();
        View cart = placeInCart(app.current(), 2);
        assertEquals("Rs 43.00", ((TextView) cart.findViewById(R.id.cart_total_price)).getText().toString());
    }

    /** With stock restriction, a product sold by the case (24 units) with 24 units in stock takes one case, not two. */
    @Test
    public void stockCheckCountsTheProductsUnit() throws Exception {
        oneCaseInStock("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor", "module_territory_product", "feature_secondary_stock_restrict");
        app.main.startDetailFragment(new SecondaryComboProductSelector(), visitBundle(11, 30));
        secondCaseIsRefused();
    }

    /** The same in the visit's purchase order cart. */
    @Test
    public void purchaseOrderStockCheckCountsTheProductsUnit() throws Exception {
        oneCaseInStock("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor", "feature_purchase_order", "module_territory_product", "feature_secondary_stock_restrict");
        com.renroza.salesdiary.main.MainActivity.getLocationTracker();
        Bundle b = visitBundle(11, 30);
        b.putString("called_from", "retailer");
        b.putString("poNumber", "");
        b.putString("parent_id", "");
        app.main.startDetailFragment(new POComboProductSelector(), b);
        secondCaseIsRefused();
    }

    /** With only the MRP discount feature, the purchase order's variant grid popup shows its special discount field. */
    @Test
    public void purchaseOrderVariantGridShowsTheMrpDiscount() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor", "feature_purchase_order",
                "feature_product_variants", "feature_variants_grid", "feature_mrp_discount");
        app.loginToHome();
        catalog(app.main);
        com.renroza.salesdiary.main.MainActivity.getLocationTracker();
        Bundle b = visitBundle(11, 30);
        b.putString("called_from", "retailer");
        b.putString("poNumber", "");
        b.putString("parent_id", "");
        app.main.startDetailFragment(new POComboProductSelector(), b);
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        rows(app.current().getView()).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_variant).performClick();
        app.idle();
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("SPL Discount(%)", ((TextView) popup.findViewById(R.id.discountTextTV)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.discountLayoutParent).getVisibility());
    }

    /** A secondary order with suggested order and stock while ordering: stock typed in the variant grid popup for a product suggested at 5 puts the other 3 in the cart. */
    @Test
    public void secondaryVariantGridStockFillsTheSuggestedSale() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor", "feature_product_variants",
                "feature_variants_grid", "feature_secondary_suggested_order", "feature_update_stock_while_ordering");
        app.loginToHome();
        catalog(app.main);
        synced(new com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB(app.main), new Object[]{"id", 80, "retailer_id", 11, "product_id", 101, "type", "all",
                "config", "{\"all\": {\"lmax\": 0, \"lmin\": 0, \"sugg\": 5, \"umin\": 10, \"umax\": 10}}"});
        app.main.startDetailFragment(new SecondaryComboProductSelector(), visitBundle(11, 30));
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        rows(app.current().getView()).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_variant).performClick();
        app.idle();
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((TextView) popup.findViewById(R.id.normalStockValue)).setText("2");
        app.idle();
        List<OEDataRow> lines = ComboCartObject.getInstance().cartItemList;
        assertEquals(1, lines.size());
        assertEquals(101, (int) lines.get(0).getInt("product_id"));
        assertEquals(3, (int) lines.get(0).getInt("product_uom_qty"));
    }

    /** The same in the primary order cart, the supplier holding one case. */
    @Test
    public void primaryOrderStockCheckCountsTheProductsUnit() throws Exception {
        JsonObject supplierStock = new JsonObject();
        supplierStock.addProperty("territory_id", 1);
        supplierStock.addProperty("distributor_id", 40);
        supplierStock.addProperty("product_id", 101);
        supplierStock.addProperty("total_quantity", 24);
        supplierStock.addProperty("active", true);
        app.server.put("territory_products", supplierStock);
        oneCaseInStock("module_retailer", "module_user_territory", "module_primary_order", "module_products", "module_distributor", "feature_distributor", "feature_take_po", "module_territory_product", "feature_primary_stock_restrict");
        takePrimaryOrderFromSupplier40();
        secondCaseIsRefused();
    }

    /** Logs in with these modules, product 101 sold by the case (24 units) and distributor 30 holding 24 units of it. */
    private void oneCaseInStock(String... modules) throws Exception {
        app.server.setModules(modules);
        JsonObject product = new JsonObject();
        product.addProperty("id", 101);
        product.addProperty("uom_id", 2);
        product.addProperty("primary_uom_id", 2);
        app.server.put("product_products", product);
        JsonObject stock = new JsonObject();
        stock.addProperty("id", 1);
        stock.addProperty("total_quantity", 24);
        app.server.put("territory_products", stock);
        app.loginToHome();
        catalog(app.main);
        com.renroza.salesdiary.Regions.TerritoryProductDB.DownloadTerritoryProducts(app.main, java.util.Arrays.asList((Object) 1));
    }

    /** Taps + twice on the opened selector's first product: the second case is refused and the field keeps 1. */
    private void secondCaseIsRefused() {
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        View row = rows(app.current().getView()).findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.increaseQty).performClick();
        app.idle();
        row.findViewById(R.id.increaseQty).performClick();
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Available stock of Mango Drink 200ml is only 1 Case"));
        assertEquals("1", ((TextView) row.findViewById(R.id.normalSaleValue)).getText().toString());
    }

    /** Distributor 30's primary order, as its screen takes it, from its supplier 40. */
    private void takePrimaryOrderFromSupplier40() throws Exception {
        synced(new com.renroza.salesdiary.distributor.SupplierDB(app.main), new Object[]{"id", 40, "name", "Central Supplies", "active", true, "territory_id", 1});
        synced(new com.renroza.salesdiary.distributor.DistributorDB(app.main), new Object[]{"id", 40, "name", "Central Supplies", "active", true, "territory_id", 1});
        in.renroza.base.orm.OEValues sup = new in.renroza.base.orm.OEValues();
        sup.put("supplier_id", 40);
        new com.renroza.salesdiary.distributor.DistributorDB(app.main).update(sup, 30, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        com.renroza.salesdiary.distributor.PrimaryOrderAdapter.takePrimaryOrder(app.main, new com.renroza.salesdiary.distributor.DistributorDB(app.main).select(30).getString("mid"));
    }

    /** A primary order's user combo of products its list does not hold: its + puts the count back to 0 and tells so. */
    @Test
    public void primaryUserComboOfUnlistedProductsGoesBackToZero() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "module_products", "module_distributor", "feature_distributor", "feature_take_po");
        app.loginToHome();
        catalog(app.main);
        synced(new com.renroza.salesdiary.products.UserProductFavoritesDB(app.main),
                new Object[]{"id", 70, "name", "Gift Pack", "type", "p_global_fav", "active", true, "products_json", "[{\"id\": 999, \"name\": \"Gift Box\", \"qty\": 2}]"});
        takePrimaryOrderFromSupplier40();
        comboPlusGoesBackToZero();
    }

    /** The same for the secondary order's user combo. */
    @Test
    public void secondaryUserComboOfUnlistedProductsGoesBackToZero() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor");
        app.loginToHome();
        catalog(app.main);
        synced(new com.renroza.salesdiary.products.UserProductFavoritesDB(app.main),
                new Object[]{"id", 70, "name", "Gift Pack", "type", "s_global_fav", "active", true, "products_json", "[{\"id\": 999, \"name\": \"Gift Box\", \"qty\": 2}]"});
        app.main.startDetailFragment(new SecondaryComboProductSelector(), visitBundle(11, 30));
        comboPlusGoesBackToZero();
    }

    /** With primary suggested order on, a user combo of a product the distributor has a recommendation for: its + puts the combo's quantity in the cart. */
    @Test
    public void primaryComboOfARecommendedProductGoesInTheCart() throws Exception {
        View combo = tapPlusOnPrimaryComboOfARecommendedProduct(0);
        assertEquals("1", ((TextView) combo.findViewById(R.id.schemeValue)).getText().toString());
        OEDataRow line = ComboCartObject.getInstance().cartItemList.get(0);
        assertEquals(101, (int) line.getInt("product_id"));
        assertEquals(2, (int) line.getInt("product_uom_qty"));
    }

    /** The same combo whose quantity is below the recommendation's lowest: the entry is refused with the MBQ warning. */
    @Test
    public void primaryComboBelowTheRecommendationIsRefused() throws Exception {
        tapPlusOnPrimaryComboOfARecommendedProduct(5);
        assertTrue(app.dialogText(), app.dialogText().contains("MBQ Warning"));
    }

    /** Opens a primary order from supplier 40 with a combo of two of product 101, recommended from lmax on, and taps the combo's +. */
    private View tapPlusOnPrimaryComboOfARecommendedProduct(int lmax) throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "module_products", "module_distributor", "feature_distributor", "feature_take_po",
                "feature_primary_suggested_order");
        app.loginToHome();
        catalog(app.main);
        synced(new com.renroza.salesdiary.products.UserProductFavoritesDB(app.main),
                new Object[]{"id", 70, "name", "Mango Pack", "type", "p_global_fav", "active", true, "products_json", "[{\"id\": 101, \"name\": \"Mango\", \"qty\": 2}]"});
        synced(new com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB(app.main), new Object[]{"id", 80, "retailer_id", 30, "product_id", 101, "type", "all",
                "config", "{\"all\": {\"lmax\": " + lmax + ", \"lmin\": 0, \"sugg\": 1, \"umin\": 10, \"umax\": 10}}"});
        takePrimaryOrderFromSupplier40();
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        View combo = comboCard((com.renroza.salesdiary.base.BaseTabLayoutFragment) app.current());
        combo.findViewById(R.id.incSchemeQty).performClick();
        app.idle();
        return combo;
    }

    /** A secondary order's product image opens its catalog; after it is dismissed the search item still opens the selector's search. */
    @Test
    public void secondarySearchOpensAfterTheCatalogPopup() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor");
        app.loginToHome();
        catalog(app.main);
        app.main.startDetailFragment(new SecondaryComboProductSelector(), visitBundle(11, 30));
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        View page = app.current().getView();
        rows(page).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.normal_cart_image).performClick();
        app.waitUntil("the catalog", () -> !app.dialogText().contains("Catelog"));
        app.idle();
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.dismiss).performClick();
        app.idle();
        app.main.invalidateOptionsMenu();
        app.idle();
        shadowOf(app.main).getOptionsMenu().findItem(R.id.menu_base_tab_fragment_search).getActionView().performClick();
        app.idle();
        assertTrue("the search box shows", page.findViewById(R.id.edittext_search).isShown());
    }

    /** A secondary order's product with a free line linked to it, taken back to 0 with its -: both lines go and the cart bar says so. */
    @Test
    public void secondaryProductAtZeroTakesItsFreeLineOut() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor");
        app.loginToHome();
        catalog(app.main);
        SecondaryComboProductSelector selector = new SecondaryComboProductSelector();
        app.main.startDetailFragment(selector, visitBundle(11, 30));
        assertEquals("Cart empty", minusOnAProductWithAFreeLine(selector, (free, parent) -> selector.AddItemtoCart("sample", free, 0f, 1, 1, 0f, 0, 0, parent, 0, "Unit", 0f)));
    }

    /** The same in a primary order. */
    @Test
    public void primaryProductAtZeroTakesItsFreeLineOut() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "module_products", "module_distributor", "feature_distributor", "feature_take_po");
        app.loginToHome();
        catalog(app.main);
        takePrimaryOrderFromSupplier40();
        app.idle();
        PrimaryComboProductSelector selector = (PrimaryComboProductSelector) app.current();
        assertEquals("Cart empty", minusOnAProductWithAFreeLine(selector, (free, parent) -> selector.AddItemtoCart("sample", free, 0f, 1, 1, 0f, 0, 0, parent, 0, "Unit", 0f)));
    }

    /** Taps + on the selector's first product, adds a free line of product 102 linked to it, taps its -: the cart bar's total. */
    private String minusOnAProductWithAFreeLine(Fragment selector, java.util.function.BiConsumer<OEDataRow, Integer> addFreeLine) throws Exception {
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        View row = rows(selector.getView()).findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.increaseQty).performClick();
        app.idle();
        addFreeLine.accept(new com.renroza.salesdiary.products.ProductsDB(app.main).select(102), ComboCartObject.getInstance().cartItemList.get(0).getInt("product_id"));
        row.findViewById(R.id.decreaseQty).performClick();
        app.idle();
        return ((TextView) app.view(R.id.product_selector_total)).getText().toString();
    }

    /** A secondary order's combo card bound again to the next combo, as scrolling recycles it: its + puts only that combo in the cart. */
    @Test
    public void secondaryRecycledComboCardTakesOnlyItsCombo() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor");
        app.loginToHome();
        catalog(app.main);
        twoUserCombos("s_global_fav");
        app.main.startDetailFragment(new SecondaryComboProductSelector(), visitBundle(11, 30));
        plusOnRecycledComboCardTakesOnlyItsCombo();
    }

    /** The same in a primary order. */
    @Test
    public void primaryRecycledComboCardTakesOnlyItsCombo() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "module_products", "module_distributor", "feature_distributor", "feature_take_po");
        app.loginToHome();
        catalog(app.main);
        twoUserCombos("p_global_fav");
        takePrimaryOrderFromSupplier40();
        plusOnRecycledComboCardTakesOnlyItsCombo();
    }

    /** Two user combos of this type: two of product 101, and one of product 102. */
    private void twoUserCombos(String type) throws Exception {
        synced(new com.renroza.salesdiary.products.UserProductFavoritesDB(app.main),
                new Object[]{"id", 70, "name", "Mango Pack", "type", type, "active", true, "products_json", "[{\"id\": 101, \"name\": \"Mango\", \"qty\": 2}]"},
                new Object[]{"id", 71, "name", "Second Pack", "type", type, "active", true, "products_json", "[{\"id\": 102, \"name\": \"Second\", \"qty\": 1}]"});
    }

    /** Taps + twice on the first combo card, binds the card to the second combo as scrolling does, taps + again: two of the first combo, one of the second. */
    private void plusOnRecycledComboCardTakesOnlyItsCombo() {
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        View combo = comboCard((com.renroza.salesdiary.base.BaseTabLayoutFragment) app.current());
        for (int i = 0; i < 2; i++) {
            combo.findViewById(R.id.incSchemeQty).performClick();
            app.idle();
        }
        View list = combo;
        while (!(list instanceof RecyclerView)) list = (View) list.getParent();
        RecyclerView rv = (RecyclerView) list;
        RecyclerView.ViewHolder holder = rv.findContainingViewHolder(combo);
        rv.getAdapter().bindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.incSchemeQty).performClick();
        app.idle();
        assertEquals("1", ((TextView) holder.itemView.findViewById(R.id.schemeValue)).getText().toString());
        List<OEDataRow> lines = ComboCartObject.getInstance().cartItemList;
        assertEquals(2, lines.size());
        for (OEDataRow line : lines)
            assertEquals(line.getInt("product_id") == 101 ? 4 : 1, (int) line.getInt("product_uom_qty"));
    }

    /** A secondary order's suggested product not in the cart, after a product sync reloads the list: the cart bar's MBQ list names it once. */
    @Test
    public void secondaryMbqListAfterAProductSyncNamesEachProductOnce() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor", "feature_secondary_suggested_order");
        app.loginToHome();
        catalog(app.main);
        synced(new com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB(app.main), new Object[]{"id", 80, "retailer_id", 11, "product_id", 101, "type", "all", "mbq", 2,
                "config", "{\"all\": {\"lmax\": 0, \"lmin\": 0, \"sugg\": 2, \"umin\": 10, \"umax\": 10}}"});
        SecondaryComboProductSelector selector = new SecondaryComboProductSelector();
        app.main.startDetailFragment(selector, visitBundle(11, 30));
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        app.main.sendBroadcast(new android.content.Intent(com.renroza.salesdiary.base.support.BaseFragment.SYNC_FINISH).putExtra("prod_sync", "prod_sync"));
        app.idle();
        assertEquals(1, mbqListAfterPlusOnTheSecondProduct(selector));
    }

    /** Taps + on the second product, then the cart bar, where the MBQ list stands instead of the cart: its rows. */
    private int mbqListAfterPlusOnTheSecondProduct(Fragment selector) {
        listOfAll(selector.getView()).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.increaseQty).performClick();
        app.idle();
        assertEquals(102, (int) ComboCartObject.getInstance().cartItemList.get(0).getInt("product_id"));
        app.click(R.id.product_selector_cart_layout);
        app.idleFor(1600);
        return ((android.view.ViewGroup) shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.itemsView)).getChildCount();
    }

    /** A secondary order with grouped variants and a template recommended for the retailer, after a product sync: the cart bar lists the template once. */
    @Test
    public void secondaryRecommendedTemplateAfterAProductSyncIsListedOnce() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "module_orders", "module_products", "module_distributor", "feature_product_variants",
                "feature_retailer_template_recommendation");
        app.loginToHome();
        catalog(app.main);
        synced(new com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB(app.main), new Object[]{"id", 80, "retailer_id", 11, "template_id", 1001, "type", "all", "name", "Top Pick"});
        SecondaryComboProductSelector selector = new SecondaryComboProductSelector();
        app.main.startDetailFragment(selector, visitBundle(11, 30));
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        app.main.sendBroadcast(new android.content.Intent(com.renroza.salesdiary.base.support.BaseFragment.SYNC_FINISH).putExtra("prod_sync", "prod_sync"));
        app.idle();
        // another template's product in the cart, then the cart bar: the recommendation list stands instead of the cart
        selector.AddItemtoCart("normal", new com.renroza.salesdiary.products.ProductsDB(app.main).select(102), 10f, 1, 1, 0f, 0, 0, 0, 0, "", 0f);
        app.click(R.id.product_selector_cart_layout);
        app.idleFor(1600);
        android.view.ViewGroup items = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.itemsView);
        assertEquals(1, items.getChildCount());
    }

    /** A primary order's user combo and suggested product, after a product sync reloads the list: the Combo tab and the cart bar's MBQ list hold each once. */
    @Test
    public void primaryComboAndSuggestionAfterAProductSyncAreListedOnce() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "module_products", "module_distributor", "feature_distributor", "feature_take_po",
                "feature_primary_suggested_order");
        app.loginToHome();
        catalog(app.main);
        synced(new com.renroza.salesdiary.products.UserProductFavoritesDB(app.main),
                new Object[]{"id", 70, "name", "Mango Pack", "type", "p_global_fav", "active", true, "products_json", "[{\"id\": 101, \"name\": \"Mango\", \"qty\": 2}]"});
        synced(new com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB(app.main), new Object[]{"id", 80, "retailer_id", 30, "product_id", 101, "type", "all",
                "config", "{\"all\": {\"lmax\": 0, \"lmin\": 0, \"sugg\": 2, \"umin\": 10, \"umax\": 10}}"});
        takePrimaryOrderFromSupplier40();
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        app.main.sendBroadcast(new android.content.Intent(com.renroza.salesdiary.base.support.BaseFragment.SYNC_FINISH).putExtra("prod_sync", "prod_sync"));
        app.idle();
        View list = comboCard((com.renroza.salesdiary.base.BaseTabLayoutFragment) app.current());
        while (!(list instanceof RecyclerView)) list = (View) list.getParent();
        assertEquals(1, ((RecyclerView) list).getAdapter().getItemCount());
        assertEquals(1, mbqListAfterPlusOnTheSecondProduct(app.current()));
    }

    /** A primary order's product sold by the case, its popup turned to damaged with custom replacement on: the unit turns to the reference unit. */
    @Test
    public void primaryDamagedWithCustomReplacementTakesTheReferenceUnit() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_primary_order", "module_products", "module_distributor", "feature_distributor", "feature_take_po",
                "feature_primary_product_damaged", "feature_primary_allow_custom_replacement");
        JsonObject product = new JsonObject();
        product.addProperty("id", 101);
        product.addProperty("uom_id", 2);
        product.addProperty("primary_uom_id", 2);
        app.server.put("product_products", product);
        // both units offered in sales
        for (int id = 1; id <= 2; id++) {
            JsonObject uom = new JsonObject();
            uom.addProperty("id", id);
            uom.addProperty("hide_in_sales", false);
            app.server.put("product_uoms", uom);
        }
        app.loginToHome();
        catalog(app.main);
        takePrimaryOrderFromSupplier40();
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        rows(app.current().getView()).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.normalCartParent).performClick();
        app.idle();
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.Spinner unit = popup.findViewById(R.id.product_uom_spn);
        assertEquals("Case", String.valueOf(unit.getSelectedItem()));
        popup.findViewById(R.id.order_mode_damaged).performClick();
        app.idle();
        assertEquals("Unit", String.valueOf(unit.getSelectedItem()));
    }

    /** The first list under v that holds the three products. */
    private static RecyclerView listOfAll(View v) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null && ((RecyclerView) v).getAdapter().getItemCount() == 3) {
            AppHarness.layOut(v);
            return (RecyclerView) v;
        }
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = listOfAll(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Taps + on the opened selector's first combo card: the count goes back to 0 and the stock dialog shows. */
    private void comboPlusGoesBackToZero() {
        app.idle();
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        View combo = comboCard((com.renroza.salesdiary.base.BaseTabLayoutFragment) app.current());
        combo.findViewById(R.id.incSchemeQty).performClick();
        app.idle();
        assertEquals("0", ((TextView) combo.findViewById(R.id.schemeValue)).getText().toString());
        assertTrue(app.dialogText(), app.dialogText().contains("Product Stock"));
    }

    /** The combo card the selector's Combo tab shows first. */
    View comboCard(com.renroza.salesdiary.base.BaseTabLayoutFragment selector) {
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < selector.tabLayout.getTabCount(); i++) {
            tabs.append(selector.tabLayout.getTabAt(i).getText()).append(' ');
            if (String.valueOf(selector.tabLayout.getTabAt(i).getText()).startsWith("Combo")) selector.mViewPager.setCurrentItem(i);
        }
        app.idle();
        View card = comboCardUnder(selector.getView());
        if (card == null) throw new AssertionError("no combo card; tabs " + tabs);
        return card;
    }

    private static View comboCardUnder(View v) {
        if (v instanceof RecyclerView) AppHarness.layOut(v);
        if (v.getId() == R.id.schemeRowParent && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = comboCardUnder(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Taps + on the first n product rows, then the cart bar: the cart popup's view. */
    View placeInCart(Fragment selector, int n) {
        app.waitUntil("products", () -> !app.dialogText().contains("Loading"));
        RecyclerView rv = rows(selector.getView());
        for (int i = 0; i < n; i++) {
            rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.increaseQty).performClick();
            app.idle();
        }
        app.click(R.id.product_selector_cart_layout);
        app.idleFor(1600);
        return shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The cart popup's confirm button; waits for the save. */
    void confirm(View cart, String progress) {
        cart.findViewById(R.id.cart_confirmorder).performClick();
        app.waitUntil("order saved", () -> !app.dialogText().contains(progress));
        app.idleFor(1000);
    }

    /** The id names of the visible views under v that take height and show nothing: no text, hint or image. */
    static List<String> blankRows(View v, List<String> blank) {
        if (v.getVisibility() != View.VISIBLE) return blank;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) blankRows(((android.view.ViewGroup) v).getChildAt(i), blank);
        } else if (v.getHeight() > 0 && (v instanceof TextView ? ((TextView) v).getText().length() == 0 && (((TextView) v).getHint() == null || ((TextView) v).getHint().length() == 0)
                : v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() == null)) {
            blank.add(v.getId() == View.NO_ID ? "?" : v.getResources().getResourceEntryName(v.getId()));
        }
        return blank;
    }

    static RecyclerView rows(android.view.View root) {
        RecyclerView rv = root.findViewById(R.id.tablayout_recycler_listview);
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(5000, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }
}
