package com.renroza.salesdiary.RetailerAudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.P5Steps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A01: the home grid's Retail Audit lists the retailers' audit sessions once its Sync has pulled them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RetailAuditHubTest {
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
    public void syncedSessionsAreListed() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_beatplan", "feature_retail_audit");
        JsonObject master = new JsonObject();
        master.addProperty("id", 1);
        master.addProperty("name", "Monthly availability");
        master.addProperty("type", "availability");
        master.addProperty("active", true);
        master.addProperty("visit_config", "{}");
        app.server.put("audit_masters", master);
        JsonObject rel = new JsonObject();
        rel.addProperty("audit_id", 1);
        rel.addProperty("territory_id", 1);
        app.server.put("audit_territories", rel);
        for (int outlet : new int[]{11, 12}) {
            JsonObject session = new JsonObject();
            session.addProperty("audit_id", 1);
            session.addProperty("outlet_id", outlet);
            session.addProperty("retailer_id", outlet);
            session.addProperty("type", "availability");
            session.addProperty("status", "completed");
            session.addProperty("score", 80);
            session.addProperty("date", "2026-12-01");
            app.server.put("retail_audit_sessions", session);
        }
        app.loginToHome();

        assertTrue(app.openFromHomeGrid(LabelConfigModel.RetailAudit) instanceof AuditsHome);
        P5Steps.menu(app, "Sync");
        app.waitUntil("the sessions", () -> new RetailAuditSessionDB(app.main).select().size() == 2);
        app.idle();
        AbsListView rows = P5Steps.list(app.current().getView());
        assertEquals(2, rows.getAdapter().getCount());
    }
}
