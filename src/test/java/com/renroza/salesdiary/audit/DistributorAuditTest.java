/*
 * Drives the Stocks screen's distributor card against the fake server and checks when a
 * distributor stock audit starts and when it is refused. Each test sets the server's modules and
 * seeds two territory products for distributor 30 before it logs in. The first test scripts the
 * start_audit reply and follows the card's audit button through StartAudit to the audit product
 * list. The other two place a completed audit dated today, one in the phone's audit table and one
 * on the server, and both expect the same-day refusal dialog.
 */
package com.renroza.salesdiary.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.stocks.StockTerritoryList;

import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A distributor's stock card (Stocks) starts a distributor stock audit with the server's stock figures. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DistributorAuditTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // The harness is built again before every test, so no test sees records or modules set by
        // another.
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the harness is stopped after every test.
        app.stop();
    }

    /**
     * Every test here calls this before loginToHome, so the stock exists before the app logs in.
     */
    private void northStock() {
        for (int product : new int[]{101, 102}) {
            JsonObject tp = new JsonObject(); // North Distributors' stock in Bengaluru North
            // Gives territory product ids 1 and 2 to products 101 and 102.
            tp.addProperty("id", product - 100); // the seed's territory product of it
            tp.addProperty("territory_id", 1);
            tp.addProperty("distributor_id", 30);
            tp.addProperty("product_id", product);
            tp.addProperty("total_quantity", 10);
            tp.addProperty("active", true);
            app.server.put("territory_products", tp);
        }
    }

    /** The first distributor card of the Stocks screen. */
    private View firstCard() throws Exception {
        // Waits for the module's list to load before its adapter is read. The card is built
        // straight from the adapter at position 0, not taken from an on-screen child.
        AppSteps.openModule(app, "module_stock");
        app.idleFor(1000);
        AbsListView cards = AppSteps.list(app.current().getView());
        View card = cards.getAdapter().getView(0, null, cards);
        // Waits again after the card is built, before the caller clicks inside it.
        app.idleFor(1600);
        return card;
    }

    @Test
    public void stockCardStartsDistributorAudit() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_stock", "module_territory_product",
                "module_distributor_audit", "feature_live_stock");
        northStock();
        // The two stock_value figures, 500 and 300, add up to the 800 the screen must show later.
        app.server.setReply("audits/start_audit", JsonParser.parseString("{\"results\":{\"stockdata\":["
                + "{\"product_id\":101,\"stock_value\":500,\"stock_qty\":10,\"primary_value\":0,\"primary_qty\":0,\"secondary_value\":0,\"secondary_qty\":4},"
                + "{\"product_id\":102,\"stock_value\":300,\"stock_qty\":6,\"primary_value\":0,\"primary_qty\":2,\"secondary_value\":0,\"secondary_qty\":0}]}}"));
        app.loginToHome();
        firstCard().findViewById(R.id.distributor_audit).performClick();
        app.idle();
        assertTrue("screen " + app.current(), app.current() instanceof StartAudit);
        assertEquals("North Distributors", ((TextView) app.view(R.id.distributor_name)).getText().toString());
        // The figures arrive from the start_audit reply after the screen opens, so this polls for
        // them. contentEquals needs the text to be exactly 800, so a text such as 800.00 would not
        // match.
        app.waitUntil("the server's stock figures", () -> "800".contentEquals(((TextView) app.view(R.id.stock_value)).getText()));

        app.click(R.id.btn_start_audit);
        app.waitUntil("the audit products", () -> app.current() instanceof AuditProductsList);
        // Partner 30 is the distributor seeded above, and starting the audit must leave exactly
        // one draft audit for it.
        assertEquals(1, new AuditDB(app.main).select("partner_id = ? and status = ?", new String[]{"30", "draft"}).size());
        // recorded as the visit's "Distributor Audit" activity; each product is counted in the units of its unit category
        assertEquals(1, new com.renroza.salesdiary.beatorders.BeatOrdersDB(app.main).select("type_id = ?", new String[]{"41"}).size());
        // uomRows is a static field, so the test reads it from the class and polls until the rows
        // have been built.
        app.waitUntil("the products' units", () -> AuditProductsList.uomRows.size() == 3);
        assertEquals(2, AuditProductsList.uomRows.get(0).get_childRows().size());
    }

    @Test
    public void secondAuditOnTheSameDayIsRefused() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_stock", "module_territory_product",
                "module_distributor_audit");
        northStock();
        app.loginToHome();
        // OEDate.getDate() stamps the audit with today's date, which makes the second audit a
        // same-day audit.
        OEValues done = new OEValues(); // today's audit of North Distributors, already completed
        done.put("partner_id", 30);
        done.put("territory_id", 1);
        done.put("start_date", OEDate.getDate());
        done.put("status", "completed");
        new AuditDB(app.main).create(done);

        View card = firstCard();
        // The card still reads PENDING even though today's audit is completed. The refusal comes
        // only from the click, not from the card's label.
        assertEquals("PENDING", ((TextView) card.findViewById(R.id.tvAuditStatus)).getText().toString());
        card.findViewById(R.id.distributor_audit).performClick();
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Cannot Perform Multiple audits for same day"));
        // After the refusal the user stays on the Stocks list, and StartAudit does not open.
        assertTrue(app.current() instanceof StockTerritoryList);
    }

    @Test
    public void auditDoneOnTheServerTodayIsDownloadedAndRefusesASecond() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_stock", "module_territory_product",
                "module_distributor_audit");
        northStock();
        JsonObject done = new JsonObject(); // today's audit of North Distributors, completed on another device
        done.addProperty("id", 900);
        done.addProperty("partner_id", 30);
        done.addProperty("territory_id", 1);
        done.addProperty("start_date", OEDate.getDate());
        done.addProperty("status", "completed");
        // The audit is put on the server before login. The assertion below then checks that it
        // reached the local audit table with partner 30 and status completed.
        app.server.put("audits", done);
        app.loginToHome();
        assertEquals(1, new AuditDB(app.main).select("partner_id = ? and status = ?", new String[]{"30", "completed"}).size());

        firstCard().findViewById(R.id.distributor_audit).performClick();
        app.idle();
        // The dialog is the same as in the local case, so a downloaded audit also counts toward
        // the one-audit-per-day rule.
        assertTrue(app.dialogText(), app.dialogText().contains("Cannot Perform Multiple audits for same day"));
    }
}
