/*
 * Robolectric tests for the retailer stock audit reached from a retailer visit. enterStock sets
 * the server's modules and master data, logs in, visits the first beat retailer, and runs a hook
 * to seed rows. It then expands the stock card and clicks its Enter Stock entry. draftAudit seeds
 * today's draft audit with counted lines at 20 each, so the tests can check the status, sku_count,
 * stock_value and score_json stored after saving. The other tests reopen an earlier audit from the
 * stock list, list an audit that has no date, and resubmit an audit whose stored count is left
 * untouched.
 */
package com.renroza.salesdiary.RetailerStockAudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;

import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** On the retailer visit the stock card's Enter Stock starts today's draft stock audit; its outlet checkpoint opens the product counts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerStockAuditTest {
    /**
     * Unlike setUp in the stock list test, this one does not log in: enterStock does that after
     * configuring the server.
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

    /** Logs in, visits the beat's first retailer (of type Grocery) and taps the stock card's Enter Stock. */
    private void enterStock(Runnable beforeEnter) throws Exception {
        enterStock("feature_stock_audit_closing", beforeEnter);
    }

    /** closingModule: "feature_stock_audit_closing" for the opening/closing steps, another module for a one-step audit. */
    private void enterStock(String closingModule, Runnable beforeEnter) throws Exception {
        // The modules and master data are set before loginToHome below. The closing module passed
        // in decides whether the audit has separate opening and closing steps.
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "feature_retailer_stock", "feature_advanced_retailer_stock_audit", closingModule, "module_territory_product");
        // the beat's territory products come with the master sync: the audit list loads its tabs once (its
        // download-when-empty path reloads them while the first load is still binding, see the closing note)
        for (int product : new int[]{101, 102, 103})
            app.server.put("territory_products", JsonParser.parseString("{territory_id:1,product_id:" + product + ",distributor_id:30,active:true}").getAsJsonObject());
        // Partner type 3 is named Grocery, and retailer 11 refers to it through retailer_type 3;
        // that is the outlet type the audit screen is expected to show.
        JsonObject type = new JsonObject();
        type.addProperty("id", 3);
        type.addProperty("name", "Grocery");
        app.server.put("res_partner_types", type);
        JsonObject retailer = new JsonObject(); // Sri Ganesh Stores, the beat's first retailer
        retailer.addProperty("id", 11);
        retailer.addProperty("retailer_type", 3);
        app.server.put("res_partners", retailer);
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);

        beforeEnter.run();
        // The card is the parent of the step count view, and clicking it expands the card so its
        // stocks list is filled.
        View card = (View) app.view(R.id.stockStepCount).getParent();
        card.performClick();
        app.idle();
        RecyclerView stocks = ((ViewGroup) card).findViewById(R.id.stocksRV);
        // The holder for position 0 is created and bound by hand instead of waiting for layout;
        // position 0 is the Enter Stock entry with btl_card_view.
        RecyclerView.ViewHolder enter = stocks.getAdapter().createViewHolder(stocks, stocks.getAdapter().getItemViewType(0));
        stocks.getAdapter().bindViewHolder(enter, 0);
        enter.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
    }

    @Test
    public void enterStockStartsDailyAudit() throws Exception {
        enterStock(() -> { });
        // Entering stock must leave exactly one draft audit for retailer 11, shown with its outlet
        // type.
        assertTrue(app.current() instanceof StartRetailerStockAudit);
        assertEquals(1, new RetailerStockMasterDB(app.main).select("retailer_id = ? and status = ?", new String[]{"11", "draft"}).size());
        assertEquals("Grocery", ((TextView) app.view(R.id.outletType)).getText().toString());

        app.click(R.id.saveAndConfirm); // nothing counted yet
        assertEquals("Do atleast one audit before submitting.", ShadowToast.getTextOfLatestToast());

        // With no planogram, a single checkpoint of type Outlet is listed, and its Start Audit
        // opens the product list.
        LinearLayout checkpoints = (LinearLayout) app.view(R.id.planogramListParentLayout);
        assertEquals(1, checkpoints.getChildCount()); // no planogram: the outlet itself
        assertEquals("Outlet", ((TextView) checkpoints.getChildAt(0).findViewById(R.id.tvCheckpoint_type)).getText().toString());
        checkpoints.getChildAt(0).findViewById(R.id.startAudit).performClick();
        // Polls until the audit list's view exists, rather than relying on a single idle.
        app.waitUntil("the audit list", () -> app.current().getView().findViewById(R.id.tablayout_recycler_listview) != null);
        assertTrue("screen " + app.current(), app.current() instanceof RetailStockAuditList);
        // Reuses QuotationTest.rows to find the product RecyclerView within the screen.
        RecyclerView products = com.renroza.salesdiary.quotation.QuotationTest.rows(app.current().getView());
        assertEquals("Mismatch Price", String.valueOf(((android.widget.EditText) products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mismatchPrice)).getHint()));
    }

    /** Enter Stock after an earlier audit was opened from the stock list starts today's audit, not that one again. */
    @Test
    public void enterStockAfterOpeningAnEarlierAuditStartsToday() throws Exception {
        enterStock(() -> { });
        // The id of today's audit, started by enterStock, is kept so it can be compared after the
        // earlier audit has been opened.
        long today = ((StartRetailerStockAudit) app.current()).master_id;
        OEValues values = new OEValues();
        values.put("retailer_id", 11);
        values.put("audit_date", "2026-01-05");
        values.put("status", "completed");
        // A completed audit dated in the past is stored, then listed at position 1 behind the
        // blank row, as on the stock card.
        long past = new RetailerStockMasterDB(app.main).create(values);
        java.util.List<in.renroza.base.orm.OEDataRow> rows = new java.util.ArrayList<>();
        rows.add(new in.renroza.base.orm.OEDataRow()); // the leading blank row the visit puts first
        rows.add(new RetailerStockMasterDB(app.main).select((int) past));
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("retailer_id", 11);
        com.renroza.salesdiary.retailer.StocksAdapter list = new com.renroza.salesdiary.retailer.StocksAdapter(app.main, rows, args);
        // A bare FrameLayout serves only as the parent for creating view holders outside any
        // screen.
        android.widget.FrameLayout parent = new android.widget.FrameLayout(app.main);
        RecyclerView.ViewHolder entry = list.createViewHolder(parent, list.getItemViewType(1));
        list.bindViewHolder(entry, 1);
        entry.itemView.findViewById(R.id.retailer_card_view).performClick();
        app.idle();
        // Clicking the earlier audit's entry opens that audit.
        assertEquals(past, ((StartRetailerStockAudit) app.current()).master_id);
        RecyclerView.ViewHolder enter = list.createViewHolder(parent, list.getItemViewType(0));
        list.bindViewHolder(enter, 0);
        enter.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
        // After that, Enter Stock at position 0 must open today's audit again, not the one opened
        // last.
        assertEquals(today, ((StartRetailerStockAudit) app.current()).master_id);
    }

    /** An earlier audit stored without an audit date is listed on the stock card without its age; Enter Stock still works. */
    @Test
    public void auditWithoutDateDoesNotStopTheStockList() throws Exception {
        // The hook stores a completed audit without audit_date; the test passes if the visit still
        // reaches the audit screen.
        enterStock(() -> {
            try {
                OEValues values = new OEValues();
                values.put("retailer_id", 11);
                values.put("status", "completed");
                new RetailerStockMasterDB(app.main).create(values);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(app.current() instanceof StartRetailerStockAudit);
    }

    /** Today's draft audit of the retailer with total_sku 2 and, for product 101, one counted line per quantity (at 20 each, priority 5). */
    private long[] draftAudit(String uomJson, int... quantities) {
        long[] master = new long[1];
        try {
            OEValues values = new OEValues();
            values.put("retailer_id", 11);
            values.put("audit_date", OEDate.getLocalDay());
            values.put("status", "draft");
            values.put("total_sku", 2);
            master[0] = new RetailerStockMasterDB(app.main).create(values);
            for (int quantity : quantities) {
                OEValues line = new OEValues();
                line.put("master_id", master[0]);
                line.put("retailer_id", 11);
                line.put("product_id", 101);
                line.put("quantity", quantity);
                line.put("unit_price", 20);
                line.put("priority", 5);
                if (uomJson != null) line.put("uom_json", uomJson);
                new RetailerProductStockDB(app.main).create(line);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return master;
    }

    @Test
    public void savedOpeningCountMovesTheAuditToClosing() throws Exception {
        // A holder array lets the lambda hand the draft's ids back out of enterStock.
        long[][] master = new long[1][];
        // product 101 counted on two lines (e.g. two shelves): 4 + 3
        enterStock(() -> master[0] = draftAudit(null, 4, 3));
        // With the closing module on, the first save is labelled Save Opening.
        assertEquals("Save Opening", ((TextView) app.view(R.id.saveAndConfirm)).getText().toString());
        app.click(R.id.saveAndConfirm);
        app.clickInDialog("No"); // the totals are saved anyway; saving again counts afresh
        app.click(R.id.saveAndConfirm);
        assertTrue(app.dialogText(), app.dialogText().contains("Confirm Opening Stock Audit?"));
        app.clickInDialog("Yes");
        in.renroza.base.orm.OEDataRow saved = new RetailerStockMasterDB(app.main).select((int) master[0][0]);
        assertEquals("closing", saved.getString("status"));
        // sku_count sums the counted quantities across lines: 4 + 3 = 7.
        assertEquals(7, (int) saved.getInt("sku_count"));
        // stock_value is 7 units at unit price 20, which gives 140.
        assertEquals(140, (int) saved.getInt("stock_value"));
        assertEquals("{\"p5\":\"50.0\"}", saved.getString("score_json")); // 1 of the 2 SKUs, once
    }

    @Test
    public void submittedAuditIsStoredCompleted() throws Exception {
        // Passing a module that is already in the list leaves the closing module out, so the audit
        // is one step and the button submits it.
        enterStock("feature_retailer_stock", () -> draftAudit(null, 4)); // no closing step
        app.click(R.id.saveAndConfirm);
        assertTrue(app.dialogText(), app.dialogText().contains("Confirm Submit Audit?"));
        app.clickInDialog("Yes");
        // Waits for background work, which includes the upload, to finish before reading the
        // stored status.
        app.waitUntil("the upload", () -> !AppHarness.backgroundWorkRunning());
        java.util.List<in.renroza.base.orm.OEDataRow> done = new RetailerStockMasterDB(app.main).select("retailer_id = ? and status = ?", new String[]{"11", "completed"});
        assertEquals(1, done.size());
        // One line of 4 at 20 gives a sku_count of 4 and a stock_value of 80.
        assertEquals(4, (int) done.get(0).getInt("sku_count"));
        assertEquals(80, (int) done.get(0).getInt("stock_value"));
    }

    @Test
    public void resumedAuditKeepsTheStoredCount() throws Exception {
        long[][] master = new long[1][];
        // The line already holds an opening count of 4 units in uom_json, matching its quantity of
        // 4.
        enterStock(() -> master[0] = draftAudit("{\"opening\":{\"Unit\":4}}", 4));
        ((LinearLayout) app.view(R.id.planogramListParentLayout)).getChildAt(0).findViewById(R.id.startAudit).performClick();
        app.waitUntil("the audit list", () -> app.current().getView().findViewById(R.id.tablayout_recycler_listview) != null);
        // Opens the summary popup and submits from it without changing any count.
        app.click(R.id.button_view_summary_cardview);
        View summary = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        app.idleFor(1600);
        summary.findViewById(R.id.button_submit_summary_cardview).performClick();
        app.idle();
        // submitted untouched, the stored count stays
        java.util.List<in.renroza.base.orm.OEDataRow> lines = new RetailerProductStockDB(app.main).select("master_id = ? and product_id = ?", new String[]{"" + master[0][0], "101"});
        // Submitting must neither add a second line nor reset the stored quantity of 4.
        assertEquals(1, lines.size());
        assertEquals(4, (int) lines.get(0).getInt("quantity"));
    }
}
