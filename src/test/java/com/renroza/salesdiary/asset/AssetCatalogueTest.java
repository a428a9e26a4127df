package com.renroza.salesdiary.asset;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.P5Steps;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** T03 (no caller in the tree, opened as a main screen): the asset list counts each asset's approved deployments. */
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
        app.waitUntil("the assets", () -> P5Steps.list(list.getView()) != null);
        AbsListView rows = P5Steps.list(list.getView());
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String name = ((TextView) row.findViewById(R.id.tvAssetName)).getText().toString();
            assertEquals(name, name.equals("Visi Cooler") ? "2" : "0", ((TextView) row.findViewById(R.id.retailerCount)).getText().toString());
        }
    }
}
