package com.renroza.salesdiary.distributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.P5Steps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D01, D02, D06, D09: distributors, the distributor screen, stocks and territories, opened as their modules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DistributorsTerritoryTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void secondTerritoryAndDistributor() {
        JsonObject t = new JsonObject();
        t.addProperty("id", 2);
        t.addProperty("name", "Bengaluru South");
        t.addProperty("state_id", 1);
        t.addProperty("active", true);
        app.server.put("res_territories", t);
        JsonObject u = new JsonObject();
        u.addProperty("id", 7);
        JsonArray ids = new JsonArray();
        ids.add(1);
        ids.add(2);
        u.add("territory_ids", ids);
        app.server.put("res_users", u);
        JsonObject d = new JsonObject();
        d.addProperty("id", 31);
        d.addProperty("name", "South Distributors");
        d.addProperty("partner_type", "distributor");
        d.addProperty("supplier", true);
        d.addProperty("customer", false);
        d.addProperty("active", true);
        d.addProperty("territory_id", 2);
        d.addProperty("user_id", 7);
        d.addProperty("mobile", "9000000031");
        app.server.put("res_partners", d);
        JsonObject north = new JsonObject();
        north.addProperty("id", 30);
        north.addProperty("user_id", 7);
        app.server.put("res_partners", north);
        // stock the territories hold: North has one of its two products out of stock
        Object[][] stock = {{1, 30, 101, 10}, {1, 30, 102, 0}, {2, 31, 103, 5}};
        for (Object[] r : stock) {
            JsonObject tp = new JsonObject();
            tp.addProperty("territory_id", (Integer) r[0]);
            tp.addProperty("distributor_id", (Integer) r[1]);
            tp.addProperty("product_id", (Integer) r[2]);
            tp.addProperty("total_quantity", (Integer) r[3]);
            tp.addProperty("ptd", 10);
            tp.addProperty("active", true);
            app.server.put("territory_products", tp);
        }
    }

    /** Expands the first group of a grouped list and gives its rows. */
    private android.widget.ExpandableListView expanded() {
        android.widget.ExpandableListView l = (android.widget.ExpandableListView) P5Steps.list(app.current().getView());
        l.expandGroup(0);
        app.idle();
        return l;
    }

    @Test
    public void distributorListOpensTheDistributorScreen() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor");
        secondTerritoryAndDistributor();
        app.loginToHome();
        P5Steps.openModule(app, "module_distributor");
        android.widget.ExpandableListView list = expanded();
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        P5Steps.tapRow(app, list, 1);
        assertTrue(String.valueOf(app.current()), app.current() instanceof ConfigurableDistributorActionDialog);
    }

    @Test
    public void stockAndTerritoryModulesListTheUsersTerritories() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_stock", "module_territory", "module_territory_product");
        secondTerritoryAndDistributor();
        app.loginToHome();
        P5Steps.openModule(app, "module_stock");
        app.idleFor(1000);
        // one card per distributor and territory: total stock and products out of stock
        AbsListView stock = P5Steps.list(app.current().getView());
        assertEquals(2, stock.getAdapter().getCount());
        String cards = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(stock);
        assertTrue(cards, cards.contains("[North Distributors][Bengaluru North][10][0.0][1]"));
        assertTrue(cards, cards.contains("[South Distributors][Bengaluru South][5][0.0][0]"));
        P5Steps.openModule(app, "module_territory");
        android.widget.ExpandableListView territories = expanded();
        assertEquals(2, territories.getExpandableListAdapter().getChildrenCount(0));

    }
}
