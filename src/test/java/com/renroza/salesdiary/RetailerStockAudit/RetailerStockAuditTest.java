package com.renroza.salesdiary.RetailerStockAudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.P5Steps;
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

/** A03: on the retailer visit the stock card's Enter Stock starts today's draft stock audit; its outlet checkpoint opens the product counts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerStockAuditTest {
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
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "feature_retailer_stock", "feature_advanced_retailer_stock_audit", "feature_stock_audit_closing", "module_territory_product");
        // the beat's territory products come with the master sync: the audit list loads its tabs once (its
        // download-when-empty path reloads them while the first load is still binding, see the closing note)
        for (int product : new int[]{101, 102, 103})
            app.server.put("territory_products", JsonParser.parseString("{territory_id:1,product_id:" + product + ",distributor_id:30,active:true}").getAsJsonObject());
        JsonObject type = new JsonObject();
        type.addProperty("id", 3);
        type.addProperty("name", "Grocery");
        app.server.put("res_partner_types", type);
        JsonObject retailer = new JsonObject(); // Sri Ganesh Stores, the beat's first retailer
        retailer.addProperty("id", 11);
        retailer.addProperty("retailer_type", 3);
        app.server.put("res_partners", retailer);
        app.loginToHome();
        P5Steps.visitFirstBeatRetailer(app);

        beforeEnter.run();
        View card = (View) app.view(R.id.stockStepCount).getParent();
        card.performClick();
        app.idle();
        RecyclerView stocks = ((ViewGroup) card).findViewById(R.id.stocksRV);
        RecyclerView.ViewHolder enter = stocks.getAdapter().createViewHolder(stocks, stocks.getAdapter().getItemViewType(0));
        stocks.getAdapter().bindViewHolder(enter, 0);
        enter.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
    }

    @Test
    public void enterStockStartsDailyAudit() throws Exception {
        enterStock(() -> { });
        assertTrue(app.current() instanceof StartRetailerStockAudit);
        assertEquals(1, new RetailerStockMasterDB(app.main).select("retailer_id = ? and status = ?", new String[]{"11", "draft"}).size());
        assertEquals("Grocery", ((TextView) app.view(R.id.outletType)).getText().toString());

        app.click(R.id.saveAndConfirm); // nothing counted yet
        assertEquals("Do atleast one audit before submitting.", ShadowToast.getTextOfLatestToast());

        LinearLayout checkpoints = (LinearLayout) app.view(R.id.planogramListParentLayout);
        assertEquals(1, checkpoints.getChildCount()); // no planogram: the outlet itself
        assertEquals("Outlet", ((TextView) checkpoints.getChildAt(0).findViewById(R.id.tvCheckpoint_type)).getText().toString());
        checkpoints.getChildAt(0).findViewById(R.id.startAudit).performClick();
        app.waitUntil("the audit list", () -> app.current().getView().findViewById(R.id.tablayout_recycler_listview) != null);
        assertTrue("screen " + app.current(), app.current() instanceof RetailStockAuditList);
        RecyclerView products = com.renroza.salesdiary.quotation.QuotationTest.rows(app.current().getView());
        assertEquals("Mismatch Price", String.valueOf(((android.widget.EditText) products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mismatchPrice)).getHint()));
    }

    @Test
    public void savedOpeningCountMovesTheAuditToClosing() throws Exception {
        long[] master = new long[1];
        enterStock(() -> {
            try { // today's draft audit with one counted product
                OEValues values = new OEValues();
                values.put("retailer_id", 11);
                values.put("audit_date", OEDate.getLocalDay());
                values.put("status", "draft");
                master[0] = new RetailerStockMasterDB(app.main).create(values);
                OEValues line = new OEValues();
                line.put("master_id", master[0]);
                line.put("retailer_id", 11);
                line.put("product_id", 101);
                line.put("quantity", 4);
                new RetailerProductStockDB(app.main).create(line);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("Save Opening", ((TextView) app.view(R.id.saveAndConfirm)).getText().toString());
        app.click(R.id.saveAndConfirm);
        assertTrue(app.dialogText(), app.dialogText().contains("Confirm Opening Stock Audit?"));
        app.clickInDialog("Yes");
        assertEquals("closing", new RetailerStockMasterDB(app.main).select((int) master[0]).getString("status"));
    }
}
