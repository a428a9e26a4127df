package com.renroza.salesdiary.RetailerAudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On the retailer visit the stock audit card offers the territory's stock audit; starting it opens its lines in a draft session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerVisitStockAuditTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void stockAuditCardStartsSession() throws Exception {
        openAudit("{}");
        app.click(R.id.button_txv); // the start button's label takes the tap
        assertTrue("screen " + app.current() + " dialogs " + app.dialogText(), app.current() instanceof RetailerStockAuditList);
        assertEquals(1, new RetailAuditSessionDB(app.main).select("type = ? and status = ?", new String[]{"stock_audit", "draft"}).size());
        // each variant's count fields say which figure goes in them
        RecyclerView products = com.renroza.salesdiary.quotation.QuotationTest.rows(app.current().getView());
        assertEquals("Opening", String.valueOf(((android.widget.EditText) products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.opening)).getHint()));
    }

    /** An audit configured without closing stock is a single count: its start button offers the audit, not an opening. */
    @Test
    public void auditWithoutClosingStartsAudit() throws Exception {
        openAudit("{\"closing_stock\": false}");
        assertEquals("START AUDIT", ((TextView) app.view(R.id.button_txv)).getText().toString());
    }

    /** A competitor's product added twice on a category tab gets one line, and its card lists it for counting. */
    @Test
    public void competitorProductIsAddedOnce() throws Exception {
        openAudit("{}");
        in.renroza.base.orm.OEValues rival = new in.renroza.base.orm.OEValues();
        rival.put("id", 1);
        rival.put("name", "Rival Co");
        new com.renroza.salesdiary.master.CompetitorDB(app.main).create(rival, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        rival.put("name", "Rival Juice");
        rival.put("variant_name", "1 l");
        rival.put("family", "Big Pack");
        rival.put("active", true);
        rival.put("categ_id", 1);
        rival.put("competitor_id", 1);
        new com.renroza.salesdiary.products.CompetitorProductDB(app.main).create(rival, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        app.click(R.id.button_txv);
        ((androidx.viewpager.widget.ViewPager) app.view(R.id.tablayout_viewpager)).setCurrentItem(1); // the Beverages tab
        app.idle();
        for (int add = 0; add < 2; add++) {
            app.view(R.id.add_competitor_button).performClick();
            app.idle();
            View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
            ((android.widget.Spinner) popup.findViewById(R.id.competitorSpinner)).setSelection(1);
            app.idle();
            ((android.widget.Spinner) popup.findViewById(R.id.competitorProductSpinner)).setSelection(1);
            app.idle();
            popup.findViewById(R.id.btnSubmit).performClick();
            app.idle();
        }
        assertEquals(1, new RetailAuditLineDB(app.main).select("comp_product_id = ?", new String[]{"1"}).size());
        RecyclerView cards = com.renroza.salesdiary.quotation.QuotationTest.rows(app.current().getView());
        RecyclerView.Adapter adapter = cards.getAdapter();
        RecyclerView.ViewHolder card = adapter.createViewHolder(cards, adapter.getItemViewType(adapter.getItemCount() - 1));
        adapter.bindViewHolder(card, adapter.getItemCount() - 1); // the competitor's new card comes last
        assertTrue(((ViewGroup) card.itemView.findViewById(R.id.variantLayout)).getChildCount() > 0);
    }

    /** A stock audit gives each product of a template its own line, also when the products share a sequence. */
    @Test
    public void stockAuditHasALineForEachVariant() throws Exception {
        openAudit("{}", 101); // both products variants of template 101, neither with a sequence
        app.click(R.id.button_txv);
        assertTrue("screen " + app.current() + " dialogs " + app.dialogText(), app.current() instanceof RetailerStockAuditList);
        assertEquals(2, new RetailAuditLineDB(app.main).select("template_id = ?", new String[]{"101"}).size());
    }

    /** Opens the territory's stock audit, with the given custom_config, from the visit's stock audit card. */
    private void openAudit(String customConfig) throws Exception {
        openAudit(customConfig, 102);
    }

    /** The same, product 102 being of the given template. */
    private void openAudit(String customConfig, int template102) throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "feature_retail_audit", "feature_retail_stock_audit");
        JsonObject master = new JsonObject();
        master.addProperty("id", 1);
        master.addProperty("name", "Opening stock count");
        master.addProperty("type", "stock_audit");
        master.addProperty("active", true);
        master.addProperty("visit_config", "{}");
        master.addProperty("custom_config", customConfig);
        master.addProperty("config_json", "{}");
        app.server.put("audit_masters", master);
        JsonObject rel = new JsonObject();
        rel.addProperty("audit_id", 1);
        rel.addProperty("territory_id", 1);
        app.server.put("audit_territories", rel);
        for (int product : new int[]{101, 102}) {
            JsonObject line = new JsonObject();
            line.addProperty("audit_id", 1);
            line.addProperty("product_id", product);
            app.server.put("audit_master_lines", line);
            JsonObject template = new JsonObject(); // the seed products get their templates
            template.addProperty("id", product);
            template.addProperty("product_tmpl_id", product == 102 ? template102 : product);
            app.server.put("product_products", template);
        }
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);

        View card = (View) app.view(R.id.stockAuditStepCount).getParent();
        card.performClick();
        app.idle();
        RecyclerView audits = ((ViewGroup) card).findViewById(R.id.rvStockAudit);
        RecyclerView.Adapter rows = audits.getAdapter();
        assertEquals(3, rows.getItemCount()); // header, the new audit, view all
        RecyclerView.ViewHolder audit = rows.createViewHolder(audits, rows.getItemViewType(1));
        rows.bindViewHolder(audit, 1);
        audit.itemView.findViewById(R.id.auditCard).performClick();
        app.idle();
        assertTrue(app.current() instanceof StartStockAudit);
        assertEquals("Sri Ganesh Stores", ((TextView) app.view(R.id.distributor_name)).getText().toString());
    }
}
