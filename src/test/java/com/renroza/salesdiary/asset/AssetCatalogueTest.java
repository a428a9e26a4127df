/*
 * Opens AssetList directly over the logged-in home screen and checks two results: how many
 * approved deployments each asset row counts, and the end date a quarterly asset request gets.
 * Assets and partner assets are seeded on the fake server before login. The second test changes
 * the default time zone and restores the saved one in a finally block, so later tests run in the
 * zone they started with.
 */
package com.renroza.salesdiary.asset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.TimeZone;

/** No caller in the tree, opened as a main screen: the asset list counts each asset's approved deployments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AssetCatalogueTest {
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
    public void assetsShowTheirApprovedDeployments() {
        app.server.setModules("module_retailer", "module_user_territory", "module_asset_management");
        // Ids are kept by index: 0 is the cooler, 1 the freezer, which gets no deployments.
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            JsonObject asset = new JsonObject();
            asset.addProperty("name", i == 0 ? "Visi Cooler" : "Deep Freezer");
            asset.addProperty("code", "A" + i);
            asset.addProperty("active", true);
            ids[i] = app.server.put("sale_assets", asset).get("id").getAsInt();
        }
        // The cooler: approved at two retailers, still pending at a third.
        for (String[] d : new String[][]{{"11", "approved"}, {"12", "approved"}, {"13", "pending"}}) {
            JsonObject deployed = new JsonObject();
            deployed.addProperty("name", "Cooler at " + d[0]);
            deployed.addProperty("asset_id", ids[0]);
            deployed.addProperty("partner_id", Integer.parseInt(d[0]));
            deployed.addProperty("salesman_id", 7);
            deployed.addProperty("status", d[1]);
            deployed.addProperty("active", true);
            app.server.put("partner_assets", deployed);
        }
        app.loginToHome();

        AssetList list = app.open(new AssetList());
        // Polls until the screen has built its list before any row is read.
        app.waitUntil("the assets", () -> AppSteps.list(list.getView()) != null);
        AbsListView rows = AppSteps.list(list.getView());
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String name = ((TextView) row.findViewById(R.id.tvAssetName)).getText().toString();
            // The name doubles as the failure message, and rows are matched by name, so the check
            // does not depend on row order.
            assertEquals(name, name.equals("Visi Cooler") ? "2" : "0", ((TextView) row.findViewById(R.id.retailerCount)).getText().toString());
        }
    }

    @Test
    public void quarterlyRequestEndsNinetyDaysAfterItsStartDay() throws Exception {
        // The default zone is saved first so that the finally block can put it back however the
        // test ends.
        TimeZone saved = TimeZone.getDefault();
        try {
            app.server.setModules("module_retailer", "module_user_territory", "module_asset_management");
            JsonObject asset = new JsonObject();
            asset.addProperty("name", "Visi Cooler");
            asset.addProperty("active", true);
            int assetId = app.server.put("sale_assets", asset).get("id").getAsInt();
            app.loginToHome();
            // Set after login, so the request's date handling runs in a zone five and a half hours
            // ahead of UTC. There, local midnight of a day falls on the previous UTC day.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));

            Bundle args = new Bundle();
            // retailer_mid ties the list, and the request made from it, to the first retailer
            // stored locally.
            args.putString("retailer_mid", new RetailerDB(app.main).select().get(0).getString("mid"));
            AssetList screen = new AssetList();
            screen.setArguments(args);
            AssetList list = app.open(screen);
            app.waitUntil("the assets", () -> AppSteps.list(list.getView()) != null);
            AbsListView rows = AppSteps.list(list.getView());
            // The only seeded asset is row 0, and its request layout opens the request form.
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.layoutRequestAsset).performClick();
            app.idle();
            View form = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
            ((TextView) form.findViewById(R.id.tvStartDate)).setText("5 Jan 2027");
            ((Spinner) form.findViewById(R.id.spnRenewal)).setSelection(1); // Quaterly
            form.findViewById(R.id.btnApprove).performClick();

            // Monthly adds 30 days, so quarterly 90: the start day's date, not the UTC day before.
            List<OEDataRow> made = new PartnerAssetDB(app.main).select("asset_id = ?", new String[]{String.valueOf(assetId)});
            assertEquals(1, made.size());
            // Only the first ten characters, the date part, are compared. Worked: the 5th of
            // January plus 31 days is the 5th of February, plus 28 is the 5th of March, plus 31 is
            // the 5th of April, 90 days in all.
            assertEquals("2027-01-05", made.get(0).getString("start_date").substring(0, 10));
            assertEquals("2027-04-05", made.get(0).getString("end_date").substring(0, 10));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
