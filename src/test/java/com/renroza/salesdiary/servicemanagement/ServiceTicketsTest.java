package com.renroza.salesdiary.servicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** T06: the home service card counts the engineer's resolved tickets and opens the list; a ticket opens its details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ServiceTicketsTest {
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
    public void ticketsListAndOpen() {
        app.server.setModules("module_retailer", "module_user_territory", "module_service_request");
        // Resolved tickets (an open ticket's empty service_closed stops the list: see the report).
        String[][] tickets = {{"SR/001", "resolved", "2026-12-10 05:00:00"}, {"SR/002", "resolved", "2026-12-12 05:00:00"}};
        for (String[] t : tickets) {
            JsonObject ticket = new JsonObject();
            ticket.addProperty("name", t[0]);
            ticket.addProperty("status", t[1]);
            ticket.addProperty("req_date", t[2]);
            ticket.addProperty("service_closed", "2026-12-14 05:00:00");
            ticket.addProperty("se_id", 7);
            ticket.addProperty("customer_id", 11);
            ticket.addProperty("customer_name", "Sri Ganesh Stores");
            ticket.addProperty("priority", "1");
            app.server.put("service_requests", ticket);
        }
        app.loginToHome();

        app.waitUntil("the service card", () -> app.main.findViewById(R.id.serviceManagementCard) != null
                && app.main.findViewById(R.id.serviceManagementCard).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) app.view(R.id.serviceResolved)).getText().toString());
        app.click(R.id.serviceManagementCard);
        ServiceManagementHome list = (ServiceManagementHome) app.current();
        app.waitUntil("the tickets", () -> P5Steps.list(list.getView()) != null);
        AbsListView rows = P5Steps.list(list.getView());
        assertEquals(2, rows.getAdapter().getCount());

        P5Steps.tapRow(app, rows, 0);
        assertTrue(app.current() instanceof ServiceTicketDetails);
    }
}
