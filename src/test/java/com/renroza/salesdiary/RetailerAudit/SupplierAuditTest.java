package com.renroza.salesdiary.RetailerAudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * For suppliers: the home grid's Supplier Audit syncs the audits; on the distributor screen the
 * supplier audit card starts a supplier_custom audit, whose lines open for the whole outlet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class SupplierAuditTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void put(String path, Object... keyValues) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number) r.addProperty((String) keyValues[i], (Number) v);
            else if (v instanceof Boolean) r.addProperty((String) keyValues[i], (Boolean) v);
            else r.addProperty((String) keyValues[i], (String) v);
        }
        app.server.put(path, r);
    }

    @Test
    public void startSupplierAuditFromDistributorScreen() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_distributor", "feature_supplier_audit");
        // The distributor is on the user's beat, so the master sync downloads it.
        put("beat_plan_retailers", "beat_plan_id", 1, "retailer_id", 30, "partner_type", "supplier", "sequence", 4);
        put("audit_masters", "id", 1, "name", "Depot shelf check", "type", "supplier_custom", "active", true, "custom_config", "{\"closing_stock\": false}", "visit_config", "{}",
                "lod_json", "[{\"top\": \"Top shelf\"}, {\"eye\": \"Eye level\"}]");
        put("audit_territories", "audit_id", 1, "territory_id", 1);
        put("audit_master_lines", "audit_id", 1, "product_id", 101);
        put("audit_master_lines", "audit_id", 1, "product_id", 102);
        app.loginToHome();

        // Home: the modules grid's Supplier Audit cell opens the audits list, whose Sync pulls the audits.
        app.openFromHomeGrid(LabelConfigModel.SupplierLabel + " Audit");
        assertTrue(app.current() instanceof AuditsHome);
        AppSteps.menu(app, "Sync");
        app.waitUntil("the audit sync", () -> new AuditMasterLineDB(app.main).select().size() == 2 && !app.dialogText().contains("Syncing Audits"));

        // The distributor's screen lists the new audit on its supplier audit card.
        AppSteps.openModule(app, "module_distributor");
        ExpandableListView distributors = (ExpandableListView) AppSteps.list(app.current().getView());
        distributors.expandGroup(0);
        AppSteps.tapRow(app, distributors, 1);
        View card = (View) app.view(R.id.stockAvailStepCount).getParent();
        card.performClick();
        app.idle();
        RecyclerView audits = ((ViewGroup) card).findViewById(R.id.rvStockAudit);
        RecyclerView.Adapter rows = audits.getAdapter();
        assertEquals(3, rows.getItemCount()); // header, the new audit, view all
        RecyclerView.ViewHolder audit = rows.createViewHolder(audits, rows.getItemViewType(1));
        rows.bindViewHolder(audit, 1);
        audit.itemView.findViewById(R.id.auditCard).performClick();
        app.idle();
        assertTrue(app.current() instanceof StartSupplierStockAvailabilityAudit);
        assertEquals("Depot shelf check", ((TextView) app.view(R.id.stock_audit_name)).getText().toString());
        assertEquals("North Distributors", ((TextView) app.view(R.id.distributor_name)).getText().toString());

        // Submitting before any line is counted is refused; starting creates the draft session and opens the lines.
        app.click(R.id.btn_start_audit);
        assertTrue(app.dialogText().contains("No audit performed"));
        app.click(R.id.startAudit);
        assertTrue("screen " + app.current() + " dialogs " + app.dialogText(), app.current() instanceof RetailerStockMarketShareList);
        assertEquals(1, new RetailAuditSessionDB(app.main).select("type = ? and status = ?", new String[]{"supplier_custom", "draft"}).size());

        // A line of display picked on a card is still the one shown when the card is drawn again.
        RecyclerView lines = com.renroza.salesdiary.quotation.QuotationTest.rows(app.current().getView());
        ((android.widget.Spinner) lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lineOfDisplaySpinner)).setSelection(1);
        app.idle();
        lines.getAdapter().notifyDataSetChanged();
        app.idle();
        assertEquals(1, ((android.widget.Spinner) lines.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lineOfDisplaySpinner)).getSelectedItemPosition());
    }
}
