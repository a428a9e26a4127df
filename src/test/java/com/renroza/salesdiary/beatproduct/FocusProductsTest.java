package com.renroza.salesdiary.beatproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.ListView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Focus product targets per beat, opened as My Dashboard's focus product row opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class FocusProductsTest {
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

    /** Opens the beats' targets of product 101 for salesman 7 (no team) and waits this long. */
    private void openBeatTargetsOfProduct101(long idleMillis) {
        Bundle data = new Bundle();
        data.putInt("product_id", 101);
        data.putInt("salesman_id", 7);
        data.putInt("team_id", 0);
        app.main.startChildFragment(new BeatProductTarget(), data, true);
        app.idleFor(idleMillis);
    }

    @Test
    public void focusTargetsListTheSalesmansBeats() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_beatplan", "module_my_dashboard");
        app.loginToHome();
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        synced(new BeatPlanDB(app.main),
                new Object[]{"id", 2, "name", "Tuesday Beat", "salesman_id", 7, "territory_id", 1, "beat_plan_active", true});
        synced(new BeatProductTargetDB(app.main),
                new Object[]{"id", 801, "beat_id", 1, "product_id", 101, "start_date", now, "end_date", now, "target", 10, "achieved", 8.0, "salesman_id", 7, "active", true},
                new Object[]{"id", 802, "beat_id", 2, "product_id", 102, "start_date", now, "end_date", now, "target", 20, "achieved", 5.0, "salesman_id", 7, "active", true});
        openBeatTargetsOfProduct101(1000);
        ListView beats = (ListView) app.view(R.id.beats_list);
        assertEquals(2, beats.getAdapter().getCount());
        // the beat's bar shows its 8 of 10: a horizontal bar whose colour is clipped to 80%
        android.widget.ProgressBar bar = beats.getAdapter().getView(0, null, beats).findViewById(R.id.beatproduct_item_progress);
        assertFalse(bar.isIndeterminate());
        assertTrue(bar.getProgressDrawable() instanceof android.graphics.drawable.ClipDrawable && bar.getProgressDrawable().getLevel() == 8000);
        // a beat without a target for this product shows 0 of 0
        String page = DeliveryVanPaymentsTest.describe(app.current().getView());
        assertTrue(page, page.contains("[Monday Beat][8.00/10.00]") && page.contains("[Tuesday Beat][0.00/0.00]"));
        // the menu's sync brings the server's targets of the salesman in place of the stored ones, achieved as his
        // month's orders in the beat sold of the product
        app.server.put("beat_product_targets", com.google.gson.JsonParser.parseString("{beat_id:2,product_id:101,start_date:'" + now + "',end_date:'" + now
                + "',target:30,achieved:5.0,salesman_id:7,active:true}").getAsJsonObject());
        int order = app.server.put("sale_orders", com.google.gson.JsonParser.parseString("{partner_id:11,user_id:7,beat_plan_id:2,state:'sale',date_order:'"
                + now + "'}").getAsJsonObject()).get("id").getAsInt();
        app.server.put("sale_order_lines", com.google.gson.JsonParser.parseString("{order_id:" + order + ",product_id:101,product_uom_qty:12}").getAsJsonObject());
        com.renroza.salesdiary.AppSteps.menu(app, "Sync Beat Schedules");
        app.waitUntil("the synced targets", () -> DeliveryVanPaymentsTest.describe(app.current().getView()).contains("[Tuesday Beat][12.00/30.00]"));

        // no product picked: the page says so
        app.main.startChildFragment(new BeatProductTarget(), new Bundle(), true);
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Failed to identify selected product"));
    }

    /** Home's focus card and a category's focus products show the month's target and achievement. */
    @Test
    public void focusCardAndProductRowsShowTheTargets() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "feature_focus_product", "feature_focus_product_qty");
        app.loginToHome();
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        synced(new BeatProductTargetDB(app.main), new Object[]{"id", 801, "beat_id", 1, "product_id", 101, "start_date", now,
                "end_date", now, "target", 10, "achieved", 8.0, "salesman_id", 7, "active", true, "t_type", "S"});
        app.main.startHomeFragment(true); // home anew
        app.idleFor(500);
        String card = DeliveryVanPaymentsTest.describe(app.view(R.id.layoutFocusProduct));
        assertTrue(card, card.contains("[10.0][8.0]"));
        // a category row of the card's analysis opens its products so
        openCategoryProducts();
        android.widget.AbsListView rows = com.renroza.salesdiary.AppSteps.list(app.current().getView());
        String row = DeliveryVanPaymentsTest.describe(rows.getAdapter().getView(0, null, rows));
        assertTrue(row, row.contains("[10.0][8.0]"));
        // the row's target opens its popup: the UOM word, then the product's unit
        app.idleFor(1600);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layout_focustarget).performClick();
        app.idle();
        String popup = DeliveryVanPaymentsTest.describe(shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView());
        assertTrue(popup, popup.contains("[UOM][Unit]"));

        // the card opens the month's focus analysis by category: the server sums the salesman's focus products
        // and what his beat's orders sold of them
        synced(new com.renroza.salesdiary.Regions.TerritoryProductDB(app.main), new Object[]{"id", 1, "territory_id", 1, "product_id", 101, "active", true});
        app.server.put("beat_product_targets", com.google.gson.JsonParser.parseString("{beat_id:1,product_id:101,start_date:'" + now + "',end_date:'" + now
                + "',target:10,reach:2,salesman_id:7,active:true,t_type:'S'}").getAsJsonObject());
        int order = app.server.put("sale_orders", com.google.gson.JsonParser.parseString("{partner_id:11,user_id:7,beat_plan_id:1,state:'sale',date_order:'"
                + now + "'}").getAsJsonObject()).get("id").getAsInt();
        app.server.put("sale_order_lines", com.google.gson.JsonParser.parseString("{order_id:" + order + ",product_id:101,product_uom_qty:6}").getAsJsonObject());
        app.main.startHomeFragment(true);
        app.idleFor(500);
        app.click(R.id.secondary_layout_focustarget);
        app.waitUntil("the analysis", () -> app.current() instanceof FocusProductCategoryAnalysis
                && "Category Summary".contentEquals(((android.widget.TextView) app.view(R.id.name_field)).getText()));
        String analysis = DeliveryVanPaymentsTest.describe(app.current().getView());
        assertTrue(analysis, analysis.contains("[Beverages][10.0][6.0]"));
    }

    /** Opens the focus products of category 1 (t_type S), as a category row of the analysis does. */
    private void openCategoryProducts() {
        Bundle data = new Bundle();
        data.putInt("categ_id", 1);
        data.putInt("user_id", 7);
        data.putString("t_type", "S");
        app.main.startChildFragment(new FocusProductsList(), data, false);
        app.waitUntil("the products", () -> com.renroza.salesdiary.AppSteps.list(app.current().getView()) != null);
    }

    /** A product's month target, set in its popup, shows there again; OK changes that one row on the phone and server. */
    @Test
    public void focusTargetOpensAgainAndIsUpdated() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "feature_focus_product");
        app.loginToHome();
        assertEquals("[70.0]", setTargetAndReopen("50", "70", 70.0));
    }

    /** In quantity mode a Case (factor_inv 24) target set at 15 opens again at 15, and OK unchanged keeps 360. */
    @Test
    public void focusQuantityTargetOpensAgainInItsUnit() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "feature_focus_product", "feature_focus_product_qty");
        app.loginToHome();
        OEValues caseUom = new OEValues();
        caseUom.put("uom_id", 2);
        new com.renroza.salesdiary.products.ProductsDB(app.main).update(caseUom, 101, OEDatabase.SYNC_STATUS.SYNCED);
        assertEquals("[360.0]", setTargetAndReopen("15", "15", 360.0));
    }

    /** Sets product 101's target in its popup, opens it again to see the figure set and OK the next; the phone keeps one
     *  row of the stored target. Returns the server's targets of the product. */
    private String setTargetAndReopen(String set, String next, double stored) throws Exception {
        openCategoryProducts();
        app.idleFor(1600);
        int[] taps = {R.id.cart_itemaddbtn, R.id.layout_focustarget};
        String[] said = {"Target Set!", "Target Updated!"};
        for (int i = 0; i < 2; i++) {
            android.widget.AbsListView rows = com.renroza.salesdiary.AppSteps.list(app.current().getView());
            rows.getAdapter().getView(0, null, rows).findViewById(taps[i]).performClick();
            app.idle();
            android.view.View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
            android.widget.EditText target = popup.findViewById(R.id.target_txt);
            assertEquals(i == 0 ? "" : set, target.getText().toString());
            target.setText(i == 0 ? set : next);
            ((android.widget.EditText) popup.findViewById(R.id.reach_target_txt)).setText("2");
            popup.findViewById(R.id.okNumButton).performClick();
            assertEquals(said[i], org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            app.waitUntil("the sync", () -> !AppHarness.backgroundWorkRunning());
        }
        java.util.List<in.renroza.base.orm.OEDataRow> mine = new BeatProductTargetDB(app.main).select("product_id = 101 and t_type = 'S'", null);
        assertEquals(1, mine.size());
        assertEquals(stored, mine.get(0).getDouble("target"), 0);
        java.util.List<String> theirs = new java.util.ArrayList<>();
        for (com.google.gson.JsonObject t : app.server.records("beat_product_targets"))
            if (t.get("product_id").getAsInt() == 101) theirs.add(t.get("target").getAsDouble() + "");
        return theirs.toString();
    }

    /** Focus Products' search item opens the search; 3 letters of a name list the matching products only. */
    @Test
    public void focusProductsSearchListsTheMatchingProducts() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "feature_focus_product");
        app.loginToHome();
        // a category row of the focus analysis opens its products so
        openCategoryProducts();
        android.view.View page = app.current().getView();
        app.main.invalidateOptionsMenu();
        app.idle();
        shadowOf(app.main).getOptionsMenu().findItem(R.id.menu_base_tab_fragment_search).getActionView().performClick();
        app.idle();
        android.widget.EditText box = (android.widget.EditText) page.findViewById(R.id.edittext_search);
        ListView found = (ListView) page.findViewById(R.id.search_Listview);
        assertTrue("the search box shows", box.isShown());

        box.setText("ang"); // Mango Drink 200ml, not Lemon Soda 300ml
        app.idle();
        assertTrue("the results show", found.isShown() && found.getAdapter() != null);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue("the search rows show in the window", found.getHeight() > 0 && found.getGlobalVisibleRect(shown) && !shown.isEmpty());
        assertEquals(1, found.getAdapter().getCount());
        String row = DeliveryVanPaymentsTest.describe(found.getAdapter().getView(0, null, found));
        assertTrue(row, row.contains("Mango Drink 200ml"));

        box.setText("xyz");
        app.idle();
        assertEquals(0, found.getAdapter().getCount());
    }

    /** A team lead's focus analysis lists the members; its Filter opens the group-by choice. */
    @Test
    public void teamLeadsAnalysisListsMembersAndFilters() throws Exception {
        app.server.put("crm_teams", com.google.gson.JsonParser.parseString("{id:1,name:'North Team',user_id:7,active:true}").getAsJsonObject());
        app.server.put("res_users", com.google.gson.JsonParser.parseString("{id:8,login:'ria',user_name:'Ria Rep',name:'Ria Rep',sale_team_id:1,active:true}").getAsJsonObject());
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        app.server.put("beat_product_targets", com.google.gson.JsonParser.parseString("{beat_id:1,product_id:101,start_date:'" + now + "',end_date:'" + now
                + "',target:10,reach:2,salesman_id:8,active:true,t_type:'S'}").getAsJsonObject());
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "feature_focus_product", "module_manage_team");
        app.loginToHome();
        app.click(R.id.secondary_layout_focustarget);
        app.waitUntil("the members", () -> app.current() instanceof FocusProductCategoryAnalysis
                && DeliveryVanPaymentsTest.describe(app.current().getView()).contains("[Ria Rep][10.0][0.0]"));
        shadowOf(app.main).getOptionsMenu().findItem(R.id.menu_base_tab_fragment_filter).getActionView().performClick();
        app.idle();
        assertTrue(shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.groupby_spn) != null);
    }

    /** A primary target counts only primary orders: a secondary order of its product in its beat leaves it at 0. */
    @Test
    public void secondaryOrderLeavesPrimaryTargetAtZero() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_beatplan", "module_my_dashboard");
        app.loginToHome();
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        app.server.put("beat_product_targets", com.google.gson.JsonParser.parseString("{beat_id:1,product_id:101,start_date:'" + now + "',end_date:'" + now
                + "',target:30,salesman_id:7,active:true,t_type:'P'}").getAsJsonObject());
        int order = app.server.put("sale_orders", com.google.gson.JsonParser.parseString("{partner_id:11,user_id:7,beat_plan_id:1,state:'sale',type:'S',date_order:'"
                + now + "'}").getAsJsonObject()).get("id").getAsInt();
        app.server.put("sale_order_lines", com.google.gson.JsonParser.parseString("{order_id:" + order + ",product_id:101,product_uom_qty:12}").getAsJsonObject());
        openBeatTargetsOfProduct101(1000);
        com.renroza.salesdiary.AppSteps.menu(app, "Sync Beat Schedules");
        app.waitUntil("the synced target", () -> DeliveryVanPaymentsTest.describe(app.current().getView()).contains("/30.00]"));
        String page = DeliveryVanPaymentsTest.describe(app.current().getView());
        assertTrue(page, page.contains("[Monday Beat][0.00/30.00]"));
    }

    /** With the reporting UoM shown, a beat's target of 240 units opens as 10 Cases; OK unchanged keeps 240 units stored. */
    @Test
    public void beatTargetInReportingUomKeepsItsUnitsOnOk() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_beatplan", "module_products", "module_my_dashboard",
                "feature_display_report_uom");
        app.loginToHome();
        OEValues caseReport = new OEValues();
        caseReport.put("report_uom_id", 2);
        new com.renroza.salesdiary.products.ProductsDB(app.main).update(caseReport, 101, OEDatabase.SYNC_STATUS.SYNCED);
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        synced(new BeatProductTargetDB(app.main),
                new Object[]{"id", 801, "beat_id", 1, "product_id", 101, "start_date", now, "end_date", now, "target", 240, "achieved", 0.0, "salesman_id", 7, "active", true});
        openBeatTargetsOfProduct101(1600);
        ListView beats = (ListView) app.view(R.id.beats_list);
        com.renroza.salesdiary.AppSteps.tapRow(app, beats, 0);
        android.view.View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("10.0", ((android.widget.EditText) popup.findViewById(R.id.target_txt)).getText().toString());
        popup.findViewById(R.id.okNumButton).performClick();
        assertEquals("Target Updated!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Looked up by beat and product: the sync that OK starts may already have given the row its server id.
        assertEquals(240.0, new BeatProductTargetDB(app.main).select("beat_id = ? and product_id = ?", new String[]{"1", "101"}).get(0).getDouble("target"), 0);
    }
}
