/*
 * Tests the partner-asset screens reached from the home asset card. Each test seeds sale assets,
 * partner assets and sometimes activities on the fake server, logs in, and taps through the
 * partner list, the actions popup and the screens those open. The shared helper
 * assetOfPartner11BesideProject11, also used by AssetRequestBatchTest, stores a local project
 * whose id equals the asset's partner id, so a name looked up in the wrong table shows up as a
 * wrong name. Popups are read as Robolectric's latest popup window, so each check reads the popup
 * opened just before it.
 */
package com.renroza.salesdiary.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.projects.ProjectsDB;

import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home asset card lists the partner assets; an asset's actions open its activities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AssetActivitiesTest {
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
    public void assetActionsOpenItsActivities() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_asset_management");
        JsonObject cooler = new JsonObject();
        cooler.addProperty("name", "Visi Cooler");
        cooler.addProperty("code", "VC1");
        cooler.addProperty("active", true);
        // put returns the stored record with the id the server gave it; the partner asset below
        // links to the asset through that id.
        int assetId = app.server.put("sale_assets", cooler).get("id").getAsInt();
        JsonObject deployed = new JsonObject();
        deployed.addProperty("name", "Cooler at Sri Ganesh");
        deployed.addProperty("asset_id", assetId);
        deployed.addProperty("partner_id", 11);
        deployed.addProperty("partner_type", "Retailer");
        deployed.addProperty("salesman_id", 7);
        deployed.addProperty("status", "deployed");
        deployed.addProperty("active", true);
        // Both activity days fall inside this deployment window.
        deployed.addProperty("start_date", "2026-01-01 00:00:00");
        deployed.addProperty("end_date", "2027-12-31 00:00:00");
        int partnerAssetId = app.server.put("partner_assets", deployed).get("id").getAsInt();
        // Two activities for the same partner asset, a week apart; the activity list later has to
        // show the later one first.
        for (String day : new String[]{"2026-12-01", "2026-12-08"}) {
            JsonObject activity = new JsonObject();
            activity.addProperty("partner_asset_id", partnerAssetId);
            activity.addProperty("partner_id", 11);
            activity.addProperty("activity_date", day + " 10:00:00");
            activity.addProperty("comments", "checked " + day);
            app.server.put("asset_activities", activity);
        }
        app.loginToHome();

        app.click(R.id.asset_card);
        PartnerList partners = (PartnerList) app.current();
        AppSteps.tapRow(app, AppSteps.list(partners.getView()), 0);
        // dialogText doubles as the failure message, so a failed check prints whatever dialog did
        // appear.
        assertFalse(app.dialogText(), app.dialogText().contains("Something went wrong")); // the row reads its config_json
        // Perform Activity: the form's Save stands below its fields.
        app.idleFor(1600);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.performActivity).performClick();
        app.idle();
        View form = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // assertBelow compares the fields' layout with the OK button, which is the form's Save.
        AppHarness.assertBelow(form.findViewById(R.id.activityMainLyt), form.findViewById(R.id.okNumButton));
        // The form is cancelled before the row is tapped again, and that second tap opens a fresh
        // actions popup.
        form.findViewById(R.id.cancelNumButton).performClick();
        AppSteps.tapRow(app, AppSteps.list(partners.getView()), 0);
        PopupWindow actions = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        actions.getContentView().findViewById(R.id.viewActivities).performClick();
        app.idle();

        AssetActivityList list = (AssetActivityList) app.current();
        // The activity screen is headed with the partner asset's name, not with the asset's own
        // name, Visi Cooler.
        assertEquals("Cooler at Sri Ganesh", ((TextView) list.getView().findViewById(R.id.partnerAssetName)).getText().toString());
        ListView activities = list.getView().findViewById(R.id.activityListView);
        assertEquals(2, activities.getAdapter().getCount());
        // Newest first.
        assertEquals("checked 2026-12-08", ((TextView) activities.getAdapter().getView(0, null, activities).findViewById(R.id.comments)).getText().toString());

        // Its decommission request, as the actions popup's Request Decommission opens it: Cancel stands below the comments.
        PartnerAssetList.showDecommissionRequestPopup(app.main, new PartnerAssetDB(app.main).select().get(0));
        app.idle();
        View decommission = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        AppHarness.assertBelow(decommission.findViewById(R.id.edt_comments), decommission.findViewById(R.id.cancelButton));
    }

    /** A retailer's asset names its retailer, also where a project has the retailer's id in its own table. */
    @Test
    public void retailerAssetNamesItsRetailerBesideAProjectOfTheSameId() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_asset_management");
        // The helper logs in itself, so the asset card can be tapped at once.
        assetOfPartner11BesideProject11(app, "Cooler at Sri Ganesh", "Retailer", "deployed");

        app.click(R.id.asset_card);
        android.widget.AbsListView rows = AppSteps.list(app.current().getView());
        View row = rows.getAdapter().getView(0, null, rows);
        // Partner 11 is both the retailer named here and the project the helper named Metro Tower.
        // Because the asset's partner_type is Retailer, the row must take the retailer's name.
        assertEquals("Sri Ganesh Stores", ((TextView) row.findViewById(R.id.tvRetailerName)).getText().toString());
        assertEquals("Retailer", ((TextView) row.findViewById(R.id.txvPartnerType)).getText().toString());
    }

    /** Serves an asset of partner 11 of this type, logs in and stores project 11 ("Metro Tower") beside retailer 11. */
    static void assetOfPartner11BesideProject11(AppHarness app, String name, String partnerType, String status) throws Exception {
        JsonObject cooler = new JsonObject();
        cooler.addProperty("name", "Visi Cooler");
        cooler.addProperty("active", true);
        JsonObject asset = new JsonObject();
        asset.addProperty("name", name);
        asset.addProperty("asset_id", app.server.put("sale_assets", cooler).get("id").getAsInt());
        asset.addProperty("partner_id", 11);
        asset.addProperty("partner_type", partnerType);
        asset.addProperty("status", status);
        asset.addProperty("active", true);
        app.server.put("partner_assets", asset);
        // The project is written after login, into the local database reached through app.main.
        app.loginToHome();
        OEValues project = new OEValues();
        // The id is set by hand to 11 so that it equals the asset's partner_id.
        project.put("id", 11);
        project.put("name", "Metro Tower");
        new ProjectsDB(app.main).create(project);
    }

    @Test
    public void verifiedAssetOffersNoDecommissionWithoutTheFeature() throws Exception {
        // Same seed as the first test, except that the status is deployment_verified and there are
        // no start or end dates.
        app.server.setModules("module_retailer", "module_user_territory", "module_asset_management");
        JsonObject cooler = new JsonObject();
        cooler.addProperty("name", "Visi Cooler");
        cooler.addProperty("code", "VC1");
        cooler.addProperty("active", true);
        int assetId = app.server.put("sale_assets", cooler).get("id").getAsInt();
        JsonObject verified = new JsonObject();
        verified.addProperty("name", "Cooler at Sri Ganesh");
        verified.addProperty("asset_id", assetId);
        verified.addProperty("partner_id", 11);
        verified.addProperty("partner_type", "Retailer");
        verified.addProperty("salesman_id", 7);
        verified.addProperty("status", "deployment_verified");
        verified.addProperty("active", true);
        app.server.put("partner_assets", verified);
        app.loginToHome();

        app.click(R.id.asset_card);
        PartnerList partners = (PartnerList) app.current();
        AppSteps.tapRow(app, AppSteps.list(partners.getView()), 0);
        View actions = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // No decommission feature is among the modules set above, so Request Decommission must be
        // GONE, which takes no space, rather than only invisible.
        assertEquals(View.GONE, actions.findViewById(R.id.requestDecommission).getVisibility());
    }
}
