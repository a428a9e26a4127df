package com.renroza.salesdiary.retailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A beat outlet's details open from its map marker, and the outlet is verified. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailerViewTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.setModules("module_retailer", "module_beatplan", "module_user_territory", "feature_verify_retailer", "feature_verify_without_visit");
        // The outlet's type, a master record on the server.
        com.google.gson.JsonObject type = new com.google.gson.JsonObject();
        type.addProperty("name", "Kirana");
        type.addProperty("type", "retailer");
        type.addProperty("active", true);
        com.google.gson.JsonObject outlet = new com.google.gson.JsonObject();
        outlet.addProperty("id", 12);
        outlet.addProperty("retailer_type", app.server.put("res_partner_types", type).get("id").getAsInt());
        app.server.put("res_partners", outlet);
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void showsTheOutletsDetails() {
        // As the beat map's info window opens an outlet of the beat.
        Bundle bundle = new Bundle();
        bundle.putInt("id", 12);
        bundle.putInt("beat_plan_id", 1);
        app.main.startChildFragment(new RetailerView(), bundle, true);
        app.idleFor(500);
        assertEquals("Lakshmi Provisions", ((TextView) app.view(R.id.retailer_name)).getText().toString());
        String address = ((TextView) app.view(R.id.retailer_address)).getText().toString();
        assertTrue(address, address.contains("4 Temple Street"));

        // The outlet has its location: Verify asks, then marks it verified on the server.
        com.renroza.salesdiary.AppSteps.menu(app, "Verify");
        app.clickInDialog("Yes");
        app.waitUntil("the verified outlet on the server", () -> {
            for (com.google.gson.JsonObject r : app.server.records("res_partners"))
                if (r.get("id").getAsInt() == 12) return r.has("is_verified") && r.get("is_verified").getAsBoolean();
            return false;
        });
    }
}
