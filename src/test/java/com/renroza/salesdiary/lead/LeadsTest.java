package com.renroza.salesdiary.lead;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.PopupWindow;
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

/** C01/C02: the home grid's Leads cell, the lead type popup, the lead list and a lead's details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class LeadsTest {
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
    public void retailerLeadsListOpensLeadDetails() {
        app.server.setModules("module_retailer", "module_user_territory", "module_leads");
        JsonObject type = new JsonObject();
        type.addProperty("name", "Shop");
        type.addProperty("type", "retailer");
        type.addProperty("active", true);
        int typeId = app.server.put("res_partner_types", type).get("id").getAsInt();
        JsonObject stage = new JsonObject();
        stage.addProperty("name", "New");
        stage.addProperty("type", "open");
        int stageId = app.server.put("crm_stages", stage).get("id").getAsInt();
        for (String name : new String[]{"Lead One", "Lead Two"}) {
            JsonObject lead = new JsonObject();
            lead.addProperty("name", name);
            lead.addProperty("type", "lead");
            lead.addProperty("active", true);
            lead.addProperty("user_id", 7);
            lead.addProperty("partner_type_id", typeId);
            lead.addProperty("stage_id", stageId);
            lead.addProperty("mobile", "9000000011");
            app.server.put("crm_leads", lead);
        }
        app.loginToHome();

        app.openFromHomeGrid("Leads");
        PopupWindow types = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        assertEquals("Retailer Lead (2)", ((TextView) types.getContentView().findViewById(R.id.retailerTV)).getText().toString());
        types.getContentView().findViewById(R.id.retailerCard).performClick();
        app.idle();

        AbsListView leads = P5Steps.list(((LeadsList) app.current()).getView());
        assertEquals(2, leads.getAdapter().getCount());
        P5Steps.tapRow(app, leads, 1);
        LeadDetails details = (LeadDetails) app.current();
        assertEquals("Lead Two", ((TextView) details.getView().findViewById(R.id.entityName)).getText().toString());
    }
}
