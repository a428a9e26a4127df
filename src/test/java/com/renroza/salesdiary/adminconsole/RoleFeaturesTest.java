package com.renroza.salesdiary.adminconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * In the admin console, role setup lists the company's roles; a role's feature page starts
 * from the modules the server marks as the role's, and a changed selection and name are saved and
 * read back.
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
    public void roleFeaturesAreChangedSavedAndReadBack() {
        app.loginToHome();
        // AdminConsole has no opener in the tree; it is opened as a main screen, as it opens its own.
        app.open(new AdminConsole());
        ((GridView) app.view(R.id.admin_console_gridview)).performItemClick(null, 1, 1);
        ListView base = openRole("Salesman");
        // The seed role holds all of Base and the Orders modules, not the focus-product feature or Field Force.
        assertEquals("[1, 2, 3, 4, 5, 6, 7]", selectedModules());
        // Beat Schedule is switched off on the first tab (Base), and the role renamed.
        for (int i = 0; i < base.getAdapter().getCount(); i++)
            if ("module_beatschedule".equals(((List<OEDataRow>) base.getAdapter().getItem(i)).get(0).getString("name")))
                base.getAdapter().getView(i, null, base).findViewById(R.id.feature_select_fragment_name_switch_button).performClick();
        AppSteps.menu(app, "Edit");
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.custom_role_create_name)).setText("Field Sales");
        edit.findViewById(R.id.custom_role_create_okButton).performClick();
        app.waitUntil("the role renamed", () -> app.dialogText().contains("Successfully updated role"));
        app.click(R.id.feature_select_complete);
        app.clickInDialog("Yes, Complete!");
        app.waitUntil("the roles again", () -> app.current() instanceof RoleManagement);
        // Read back: the role under its new name, without Beat Schedule.
        openRole("Field Sales");
        assertEquals("[1, 2, 4, 5, 6, 7]", selectedModules());
        // A custom role of a profile: the server holds it, and the grid lists it beside the first.
        app.main.onBackPressed();
        app.click(R.id.role_select_custom_role);
        app.waitUntil("the new role's dialog", () -> ShadowDialog.getLatestDialog() != edit
                && ShadowDialog.getLatestDialog().findViewById(R.id.custom_role_create_name) != null);
        // The new role's popup (opened WRAP_CONTENT) has its heading and is 300 dp wide at least.
        android.view.View heading = ShadowDialog.getLatestDialog().findViewById(R.id.custom_role_create_heading);
        assertEquals("ROLE CREATE", ((android.widget.TextView) heading).getText().toString());
        android.view.View popup = (android.view.View) heading.getParent();
        popup.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.AT_MOST), 0);
        assertTrue("the popup is at least 300 dp wide", popup.getMeasuredWidth() >= 300 * popup.getResources().getDisplayMetrics().density);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custom_role_create_name)).setText("Merchandiser");
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_role_create_okButton).performClick();
        app.waitUntil("the new role", () -> ((GridView) app.view(R.id.role_select_gridview)).getAdapter().getCount() == 2);
        assertEquals("Merchandiser", app.server.records("res_roles").get(1).get("name").getAsString());
    }

    /** A company status that comes back failed is asked again after a pause, not at once; then the screen shows it. */
    @Test
    @Config(shadows = {com.renroza.salesdiary.distributor.DistributorsTerritoryTest.RealTabHost.class,
            com.renroza.salesdiary.distributor.DistributorsTerritoryTest.RealTabSpec.class})
    public void failedCompanyStatusIsAskedAgainAfterAPause() throws Exception {
        com.google.gson.JsonObject failed = new com.google.gson.JsonObject();
        failed.addProperty("failed", "Session expired");
        app.server.setReply("sd_companies/getCompanyStatus", failed);
        app.loginToHome();
        app.open(new AdminConsole());
        ((GridView) app.view(R.id.admin_console_gridview)).performItemClick(null, 0, 0);
        AppHarness.awaitBackgroundWork(app::idle); // the failed answer comes; the clock stands still
        app.server.setReply("sd_companies/getCompanyStatus", null);
        AppHarness.awaitBackgroundWork(app::idle);
        assertEquals(android.view.View.VISIBLE, app.view(R.id.subscription_loading).getVisibility());
        app.waitUntil("the company status", () -> app.view(R.id.account_manage_contentlayout).getVisibility() == android.view.View.VISIBLE);
    }

    /** Taps the only role on the role grid, by this name; its features come, Base on the first tab. */
    private ListView openRole(String name) {
        app.waitUntil("the roles", () -> app.main.findViewById(R.id.role_select_gridview) != null
                && ((GridView) app.view(R.id.role_select_gridview)).getAdapter() != null);
        GridView roles = (GridView) app.view(R.id.role_select_gridview);
        assertEquals(1, roles.getAdapter().getCount());
        assertEquals(name, ((OEDataRow) roles.getAdapter().getItem(0)).getString("name"));
        roles.performItemClick(null, 0, 0);
        app.waitUntil("the role's features", () -> app.main.findViewById(R.id.feature_select_list) != null
                && ((ListView) app.view(R.id.feature_select_list)).getAdapter() != null);
        return (ListView) app.view(R.id.feature_select_list);
    }

    private static String selectedModules() {
        List<Integer> ids = new ArrayList<>();
        for (OEDataRow m : FeatureSelect.modules) if (m.getBoolean("is_selected")) ids.add(m.getInt("id"));
        return ids.toString();
    }

    @Test
    public void masterDataAddsAProductCategoryOnTheServer() {
        app.loginToHome();
        app.open(new AdminConsole());
        ((GridView) app.view(R.id.admin_console_gridview)).performItemClick(null, 2, 2);
        app.idle();
        ((GridView) app.view(R.id.master_data_gridview)).performItemClick(null, 1, 1);
        app.idle();
        // A blank name is refused with the server's error; nothing is stored and the list still draws.
        app.click(R.id.master_data_add);
        app.idleFor(1600);
        org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.team_create_create).performClick();
        app.waitUntil("the error", () -> app.dialogText().contains("Error\nValidation error: name is required"));
        assertEquals(2, app.server.records("product_categories").size());
        AppHarness.layOut(app.view(R.id.master_list));
        assertEquals(2, ((android.widget.ListView) app.view(R.id.master_list)).getChildCount());
        app.clickInDialog("OK");
        // Closed with Back, the popup lifts the dim from the screen too.
        app.click(R.id.master_data_add);
        org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().dismiss();
        assertEquals(0, app.main.mainframe.getForeground().getAlpha());
        app.idleFor(1600);
        app.click(R.id.master_data_add);
        android.view.View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((android.widget.EditText) popup.findViewById(R.id.create_master)).setText("Dairy");
        app.idleFor(1600); // SingleClickListener: one tap per 1.5 s
        popup.findViewById(R.id.team_create_create).performClick();
        app.waitUntil("the new category", () -> ((android.widget.ListView) app.view(R.id.master_list)).getAdapter().getCount() == 3);
        assertEquals("Dairy", app.server.records("product_categories").get(2).get("name").getAsString());
    }
}
