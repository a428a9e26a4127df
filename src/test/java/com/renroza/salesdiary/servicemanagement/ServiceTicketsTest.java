/*
 * Tests the service-ticket screens reached from the home service card under Robolectric, with a
 * fresh AppHarness for each test. Each test seeds service_requests for engineer 7 and customer 11
 * on the server, logs in, waits for the card to become visible, clicks it, and waits for
 * ServiceManagementHome's list. From there the tests check the card's counts, list order and
 * elapsed time, a ticket's photo grid and printout, closing a ticket from its popup, and a date
 * filter that must still apply after a Sync.
 */
package com.renroza.salesdiary.servicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.AssetGalleryDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home service card counts the engineer's tickets and opens the list (open and resolved); a ticket opens its details. */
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
    public void ticketsListAndOpen() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_service_request");
        // Two resolved tickets and one still open (assigned, no service_closed: the server answers null).
        // The open one was requested 6 days ago: 7 days counted to today hold exactly one Sunday, so 5 days.
        String sixDaysAgo = LocalDate.now().minusDays(6) + " 05:00:00";
        // The columns are name, status, request date, close date and priority; a null close date
        // leaves service_closed unset.
        String[][] tickets = {{"SR/001", "resolved", "2026-12-10 05:00:00", "2026-12-14 05:00:00", "1"},
                {"SR/002", "resolved", "2026-12-12 05:00:00", "2026-12-14 05:00:00", "1"}, {"SR/003", "assigned", sixDaysAgo, null, "2"}};
        for (String[] t : tickets) {
            JsonObject ticket = new JsonObject();
            ticket.addProperty("name", t[0]);
            ticket.addProperty("status", t[1]);
            ticket.addProperty("req_date", t[2]);
            // The property is skipped when the value is null, so the open ticket has no
            // service_closed key at all.
            if (t[3] != null) ticket.addProperty("service_closed", t[3]);
            ticket.addProperty("se_id", 7);
            ticket.addProperty("customer_id", 11);
            ticket.addProperty("customer_name", "Sri Ganesh Stores");
            ticket.addProperty("priority", t[4]);
            app.server.put("service_requests", ticket);
        }
        app.loginToHome();

        app.waitUntil("the service card", () -> app.main.findViewById(R.id.serviceManagementCard) != null
                && app.main.findViewById(R.id.serviceManagementCard).getVisibility() == View.VISIBLE);
        // The card counts the two resolved tickets and the one assigned ticket separately.
        assertEquals("2", ((TextView) app.view(R.id.serviceResolved)).getText().toString());
        assertEquals("1", ((TextView) app.view(R.id.serviceAssigned)).getText().toString());
        app.click(R.id.serviceManagementCard);
        ServiceManagementHome list = (ServiceManagementHome) app.current();
        app.waitUntil("the tickets", () -> AppSteps.list(list.getView()) != null);
        AbsListView rows = AppSteps.list(list.getView());
        // All three tickets are listed, open and resolved together.
        assertEquals(3, rows.getAdapter().getCount());
        // Highest priority first: the open ticket, its time elapsed counted to today.
        View open = rows.getAdapter().getView(0, null, rows);
        assertEquals("#SR/003", ((TextView) open.findViewById(R.id.ticketNumberValue)).getText().toString());
        assertEquals("Time Elapsed:5 Days", ((TextView) open.findViewById(R.id.scheduledDaysAgo)).getText().toString());
        // An open ticket hides the resolved-date row.
        assertEquals(View.GONE, open.findViewById(R.id.resolvedDateLayout).getVisibility());

        // Five photos on each ticket: the details lay out all of them, in two rows of three.
        for (OEDataRow ticket : new ServiceRequestsDB(app.main).select()) {
            // Five synced gallery rows for each local ticket, each linked by service_request_id
            // and given its own local_path name.
            for (int i = 0; i < 5; i++) {
                OEValues photo = new OEValues();
                photo.put("type", "Service Request");
                photo.put("service_request_id", ticket.getInt("id"));
                photo.put("local_path", "ticket_photo_" + i + ".jpg");
                new AssetGalleryDB(app.main).create(photo, OEDatabase.SYNC_STATUS.SYNCED);
            }
        }
        // A resolved ticket's details print it under the company's name (its partner, res_partners 1).
        AppSteps.tapRow(app, rows, 1);
        // Row 1 is a resolved ticket, since the open ticket was shown first in row 0.
        assertTrue(app.current() instanceof ServiceTicketDetails);
        GridView photos = (GridView) app.view(R.id.serviceGallery);
        assertEquals(5, photos.getAdapter().getCount());
        // The child count checks that the grid actually laid out all five photos, not only that
        // the adapter holds them.
        assertEquals(5, photos.getChildCount());
        app.click(R.id.shareDetails);
        // The printout reaches the WebView after the click, so the test polls Robolectric's record
        // of the last loaded data until it is non-empty.
        app.waitUntil("the print", () -> !shadowOf((WebView) app.view(R.id.webview)).getLastLoadDataWithBaseURL().data.isEmpty());
        // The printed HTML must contain the company partner's name.
        assertTrue(shadowOf((WebView) app.view(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("DEMO TRADERS"));
    }

    /** Closing a ticket without starting it keeps the customer's comment typed in the close popup. */
    @Test
    public void closeTicketKeepsCustomerComment() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_service_request");
        JsonObject ticket = new JsonObject();
        ticket.addProperty("name", "SR/004");
        ticket.addProperty("status", "assigned");
        // Requested yesterday, worked out at run time.
        ticket.addProperty("req_date", LocalDate.now().minusDays(1) + " 05:00:00");
        ticket.addProperty("se_id", 7);
        ticket.addProperty("customer_id", 11);
        ticket.addProperty("customer_name", "Sri Ganesh Stores");
        app.server.put("service_requests", ticket);
        app.loginToHome();

        app.waitUntil("the service card", () -> app.main.findViewById(R.id.serviceManagementCard) != null
                && app.main.findViewById(R.id.serviceManagementCard).getVisibility() == View.VISIBLE);
        app.click(R.id.serviceManagementCard);
        ServiceManagementHome list = (ServiceManagementHome) app.current();
        app.waitUntil("the tickets", () -> AppSteps.list(list.getView()) != null);
        AppSteps.tapRow(app, AppSteps.list(list.getView()), 0);
        assertTrue(app.current() instanceof ServiceTicketDetails);
        // This closeTicket opens a popup, and the closeTicket view inside that popup is what
        // submits it.
        app.click(R.id.closeTicket);
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.serviceEngineerComments)).setText("Fixed the cooler");
        ((EditText) popup.findViewById(R.id.customerComments)).setText("Works well now");
        app.idleFor(1600);
        popup.findViewById(R.id.closeTicket).performClick();
        app.idle();
        // Yes confirms the close; the local row is then read back.
        app.clickInDialog("Yes");
        // Only one ticket was seeded, so row 0 is SR/004.
        OEDataRow closed = new ServiceRequestsDB(app.main).select().get(0);
        assertEquals("resolved", closed.getString("status"));
        // The customer's comment typed in the popup must be stored even though the ticket was
        // never started.
        assertEquals("Works well now", closed.getString("customer_comments"));
    }

    /** A date filter stays on after Sync, and a ticket the sync brings within its dates shows. */
    @Test
    public void dateFilterShowsTicketsSyncedAfterIt() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_service_request");
        JsonObject ticket = new JsonObject();
        ticket.addProperty("name", "SR/005");
        ticket.addProperty("status", "assigned");
        ticket.addProperty("req_date", LocalDate.now() + " 05:00:00");
        ticket.addProperty("se_id", 7);
        ticket.addProperty("customer_id", 11);
        // SR/006 is a copy of SR/005, dated today too, but it reaches the server only after the
        // filter is set.
        JsonObject later = ticket.deepCopy();
        later.addProperty("name", "SR/006");
        app.server.put("service_requests", ticket);
        app.loginToHome();

        app.waitUntil("the service card", () -> app.main.findViewById(R.id.serviceManagementCard) != null
                && app.main.findViewById(R.id.serviceManagementCard).getVisibility() == View.VISIBLE);
        app.click(R.id.serviceManagementCard);
        ServiceManagementHome list = (ServiceManagementHome) app.current();
        app.waitUntil("the tickets", () -> AppSteps.list(list.getView()) != null);
        AppSteps.menu(app, "Filter");
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // Both ends of the filter are set to today in dd MMM yyyy form, with English month names
        // so the device locale cannot change the text.
        String today = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.ENGLISH));
        ((TextView) popup.findViewById(R.id.from_date_text)).setText(today);
        ((TextView) popup.findViewById(R.id.to_date_text)).setText(today);
        app.idleFor(1600);
        popup.findViewById(R.id.okNumButton).performClick();
        app.idle();
        // The second ticket appears on the server only now, after the filter is on.
        app.server.put("service_requests", later);
        AppSteps.menu(app, "Sync");
        // Passes when the list shows two rows: SR/005 and the newly synced SR/006, both dated
        // inside the filter.
        app.waitUntil("the synced ticket", () -> AppSteps.list(list.getView()).getAdapter().getCount() == 2);
    }
}
