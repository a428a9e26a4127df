package com.renroza.salesdiary.requests;

import static org.junit.Assert.assertEquals;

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

/** C06: the home grid's Requests cell lists the change requests raised on the user's retailers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ChangeRequestsTest {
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
    public void requestsOfTheUsersRetailersAreListed() {
        app.server.setModules("module_retailer", "module_user_territory", "module_requests", "feature_retailer_requests");
        for (int outlet : new int[]{11, 12}) {
            JsonObject request = new JsonObject();
            request.addProperty("name", "Mobile change");
            request.addProperty("type", "mobile");
            request.addProperty("outlet_id", outlet);
            request.addProperty("partner_type", "retailer");
            request.addProperty("status", "requested");
            request.addProperty("req_date", "2026-12-1" + outlet % 10 + " 10:00:00");
            request.addProperty("create_uid", 7);
            request.addProperty("user_id", 7);
            app.server.put("outlet_change_requests", request);
        }
        app.loginToHome();

        ChangeRequestList requests = (ChangeRequestList) app.openFromHomeGrid("Requests");
        assertEquals(2, P5Steps.list(requests.getView()).getAdapter().getCount());
    }
}
