package com.renroza.salesdiary.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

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

/** P01, P06: the products module and the schemes module. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ProductsSchemesTest {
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
    public void productsListOpensAProductsDetails() throws Exception {
        app.loginToHome();
        P5Steps.openModule(app, "module_products");
        AbsListView list = P5Steps.list(app.current().getView());
        assertEquals(3, list.getAdapter().getCount());
        String name = ((in.renroza.base.orm.OEDataRow) list.getAdapter().getItem(1)).getString("name");
        P5Steps.tapRow(app, list, 1);
        assertTrue(String.valueOf(app.current()), app.current() instanceof ProductsDetails);
        String details = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(app.current().getView());
        assertTrue(details, details.contains("[" + name + "]") && details.contains("[Category][Beverages]"));
    }

    @Test
    public void schemesSyncFromTheSchemesModule() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_sale_scheme");
        for (String[] s : new String[][]{{"Diwali Offer", "DW1"}, {"Summer Bonanza", "SB2"}}) {
            JsonObject scheme = new JsonObject();
            scheme.addProperty("name", s[0]);
            scheme.addProperty("code", s[1]);
            scheme.addProperty("reward_type", "discount");
            scheme.addProperty("margin", 5);
            scheme.addProperty("active", true);
            scheme.addProperty("state", "approved");
            scheme.addProperty("end_date", java.time.LocalDate.now().plusDays(30).toString());
            int id = app.server.put("sale_schemes", scheme).get("id").getAsInt();
            JsonObject mapping = new JsonObject();
            mapping.addProperty("scheme_id", id);
            mapping.addProperty("territory_id", 1);
            mapping.addProperty("active", true);
            app.server.put("scheme_mappings", mapping);
        }
        app.loginToHome();
        P5Steps.openModule(app, "module_sale_scheme");
        // the schemes come through the user's territory mappings
        P5Steps.menu(app, "Sync");
        app.waitUntil("scheme sync", () -> !app.dialogText().contains("Syncing"));
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) P5Steps.list(app.current().getView());
        list.expandGroup(0);
        app.idle();
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
    }
}
