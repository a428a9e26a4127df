/*
 * Drives the app against a fake server: each test seeds alert types, alerts and alert lines as
 * JSON records, logs in, and then works the home screen's alerts card. The card must exist and be
 * visible before it is tapped. The list screen it opens is then checked for how lines are grouped
 * per partner, and for the popup that a row's info button shows.
 */
package com.renroza.salesdiary.alerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

/** The home alerts card lists the partners' pending alerts (one row per partner); a row's info opens the alert. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PartnerAlertsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Stores one alert line on the fake server for a retailer partner. Every line gets the same
     * name, so lines differ only by alert, retailer id and status.
     */
    private void line(int alertId, int retailer, String status) {
        JsonObject line = new JsonObject();
        line.addProperty("alert_id", alertId);
        line.addProperty("name", "Restock");
        line.addProperty("partner_type", "retailer");
        line.addProperty("rel_id", retailer);
        line.addProperty("status", status);
        app.server.put("alert_lines", line);
    }

    @Test
    public void pendingPartnerAlertsOpenTheirDetails() {
        // These three modules are the only ones the session gets, and the alerts card is waited
        // for under them.
        app.server.setModules("module_retailer", "module_user_territory", "module_alerts");
        JsonObject type = new JsonObject();
        type.addProperty("name", "Stock");
        type.addProperty("partner_type", "retailer");
        int typeId = app.server.put("alert_types", type).get("id").getAsInt();
        JsonObject alert = new JsonObject();
        alert.addProperty("name", "Low stock");
        alert.addProperty("description", "Refill the cooler");
        // The window runs from three days before to ten days after the day the test runs, so the
        // alert is current whenever it runs.
        alert.addProperty("start_date", LocalDate.now().minusDays(3).toString());
        alert.addProperty("end_date", LocalDate.now().plusDays(10).toString());
        alert.addProperty("type_id", typeId);
        alert.addProperty("active", true);
        int alertId = app.server.put("alerts", alert).get("id").getAsInt();
        // The same line is stored twice for retailer 11, which checks that a repeated pending line
        // for one partner adds no second row.
        line(alertId, 11, "pending");
        line(alertId, 11, "pending");
        line(alertId, 12, "pending");
        line(alertId, 13, "completed");
        app.loginToHome();

        // The card is polled for until it exists and is visible, because clicking a view that is
        // missing or hidden would fail.
        app.waitUntil("the alerts card", () -> app.main.findViewById(R.id.partnerAlertsCard) != null
                && app.main.findViewById(R.id.partnerAlertsCard).getVisibility() == View.VISIBLE);
        app.click(R.id.partnerAlertsCard);
        PartnerAlertsList list = (PartnerAlertsList) app.current();
        AbsListView rows = AppSteps.list(list.getView());
        // Retailer 11's two lines make one row; retailer 13's line is done.
        assertEquals(2, rows.getAdapter().getCount());

        // The first row's view is built straight from the adapter, without laying out the list,
        // and its info button is clicked. The idle call lets the popup open before the latest
        // popup window is read.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.viewInfo).performClick();
        app.idle();
        PopupWindow popup = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        assertEquals("Low stock", ((TextView) popup.getContentView().findViewById(R.id.alertText)).getText().toString());
    }
}
