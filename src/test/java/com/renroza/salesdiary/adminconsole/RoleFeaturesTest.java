package com.renroza.salesdiary.adminconsole;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * S17: in the admin console, role setup lists the company's roles; a role's feature page starts
 * from the modules the server marks as the role's and sends the selection back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RoleFeaturesTest {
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
    public void roleFeaturesAreSentBack() {
        app.server.put("res_roles", JsonParser.parseString("{\"id\":3,\"name\":\"Salesman\"}").getAsJsonObject());
        app.server.setReply("device_modules/fetch_module_package", JsonParser.parseString("{\"success\":["
                + "{\"id\":5,\"name\":\"module_orders\",\"display\":\"Orders\",\"description\":\"\",\"package_id\":1,"
                + "\"package_name\":\"Base\",\"role_id\":3,\"is_feature\":false,\"parent_module_id\":null},"
                + "{\"id\":6,\"name\":\"module_leads\",\"display\":\"Leads\",\"description\":\"\",\"package_id\":1,"
                + "\"package_name\":\"Base\",\"role_id\":null,\"is_feature\":false,\"parent_module_id\":null}]}"));
        app.server.setReply("res_roles/update_modules", JsonParser.parseString("{\"success\":true}"));
        app.loginToHome();
        // AdminConsole has no opener in the tree (ORPHAN); it is opened as a main screen, as it opens its own.
        app.open(new AdminConsole());
        ((GridView) app.view(R.id.admin_console_gridview)).performItemClick(null, 1, 1);
        app.waitUntil("the roles", () -> app.main.findViewById(R.id.role_select_gridview) != null
                && ((GridView) app.view(R.id.role_select_gridview)).getAdapter() != null);
        GridView roles = (GridView) app.view(R.id.role_select_gridview);
        assertEquals(1, roles.getAdapter().getCount());
        roles.performItemClick(null, 0, 0);
        app.waitUntil("the role's modules", () -> FeatureSelect.modules.size() == 2);
        app.click(R.id.feature_select_complete);
        app.clickInDialog("Yes, Complete!");
        app.waitUntil("update_modules", () -> app.server.lastBody("res_roles/update_modules") != null);
        JsonObject body = app.server.lastBody("res_roles/update_modules").getAsJsonObject();
        assertEquals(3, body.get("role_id").getAsInt());
        assertEquals("(5)", body.get("moduleids").getAsString());
    }

    @Test
    public void masterDataAddsAProductCategoryOnTheServer() {
        app.loginToHome();
        app.open(new AdminConsole());
        ((GridView) app.view(R.id.admin_console_gridview)).performItemClick(null, 2, 2);
        app.idle();
        ((GridView) app.view(R.id.master_data_gridview)).performItemClick(null, 1, 1);
        app.idle();
        app.click(R.id.master_data_add);
        android.view.View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((android.widget.EditText) popup.findViewById(R.id.create_master)).setText("Dairy");
        app.idleFor(1600); // SingleClickListener: one tap per 1.5 s
        popup.findViewById(R.id.team_create_create).performClick();
        app.waitUntil("the new category", () -> ((android.widget.ListView) app.view(R.id.master_list)).getAdapter().getCount() == 3);
        assertEquals("Dairy", app.server.records("product_categories").get(2).get("name").getAsString());
    }
}
