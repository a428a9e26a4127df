/*
 * Checks the change requests screen reached from the home grid against the harness server. Draft
 * mobile-change requests are seeded, the Requests cell lists them, and a request card opens a
 * popup whose Approve or Reject posts the decision. The first test approves one of two requests
 * and counts the approved records on the server. The second makes the server refuse the update and
 * expects the refusal's message in the dialog. Each test gets a new harness, stopped afterwards.
 */
package com.renroza.salesdiary.requests;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home grid's Requests cell lists the change requests raised on the user's retailers; one is approved on the server. */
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
        // Requests, retailer requests and outlet change request approval are enabled on top of the
        // retailer modules.
        app.server.setModules("module_retailer", "module_user_territory", "module_requests", "feature_retailer_requests", "feature_approve_outlet_change_request");
        // cr_config is passed as a JSON string, not an object: retailer requests of type mobile
        // may be approved and self-approved, matching request_type mobile below.
        app.server.application().addProperty("cr_config", "{\"config\":{\"retailer\":[{\"type\":\"mobile\",\"allow_approve\":true,\"self_approve\":true}]}}");
        for (int outlet : new int[]{11, 12}) {
            JsonObject request = new JsonObject();
            request.addProperty("name", "Mobile change");
            request.addProperty("request_type", "mobile");
            request.addProperty("outlet_id", outlet);
            request.addProperty("partner_type", "retailer");
            request.addProperty("status", "draft");
            // The day's last digit is outlet % 10, so outlet 11 gets day 11 and outlet 12 gets day
            // 12, giving the two requests distinct dates.
            request.addProperty("req_date", "2026-12-1" + outlet % 10 + " 10:00:00");
            // Each request is both raised by and assigned to user 7.
            request.addProperty("create_uid", 7);
            request.addProperty("user_id", 7);
            app.server.put("outlet_change_requests", request);
        }
        app.loginToHome();

        ChangeRequestList requests = (ChangeRequestList) app.openFromHomeGrid("Requests");
        android.widget.AbsListView list = AppSteps.list(requests.getView());
        // Both seeded requests appear, one row each.
        assertEquals(2, list.getAdapter().getCount());
        // The first row is built with getView and its card is tapped directly, so the list needs
        // no layout.
        list.getAdapter().getView(0, null, list).findViewById(com.renroza.salesdiary.R.id.request_card).performClick();
        app.idle();
        android.view.View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // The popup opens at stage 1, the layout that holds Approve.
        assertEquals(android.view.View.VISIBLE, popup.findViewById(com.renroza.salesdiary.R.id.stage1_lyt).getVisibility());
        assertEquals("Approver Comment", String.valueOf(((android.widget.EditText) popup.findViewById(com.renroza.salesdiary.R.id.edtApproverComment)).getHint()));
        // Approve (in stage1_lyt) stands below the Approver Comment field it sends.
        AppHarness.assertBelow(popup.findViewById(com.renroza.salesdiary.R.id.approverCommentLyt), popup.findViewById(com.renroza.salesdiary.R.id.stage1_lyt));
        // With a tall photo the popup scrolls, so Approve keeps its height at the foot.
        popup.findViewById(com.renroza.salesdiary.R.id.imageLayout).setVisibility(android.view.View.VISIBLE);
        ((android.widget.ImageView) popup.findViewById(com.renroza.salesdiary.R.id.crImage)).setImageBitmap(android.graphics.Bitmap.createBitmap(1080, 2000, android.graphics.Bitmap.Config.ARGB_8888));
        AppHarness.layOut(popup);
        org.junit.Assert.assertTrue(popup.findViewById(com.renroza.salesdiary.R.id.btnApprove).getHeight() > 0);
        app.idleFor(1600); // SingleClickListener: one tap per 1.5 s
        popup.findViewById(com.renroza.salesdiary.R.id.btnApprove).performClick();
        // The update is over once the dialog no longer shows Updating Requests.
        app.waitUntil("the approval", () -> !app.dialogText().contains("Updating Requests"));
        int approved = 0;
        // Counts records whose status became approved; only the tapped request should change, so
        // the count must be exactly one.
        for (JsonObject r : app.server.records("outlet_change_requests")) approved += "approved".equals(r.get("status").getAsString()) ? 1 : 0;
        assertEquals(1, approved);
    }

    @Test
    public void aRejectTheServerRefusesIsReported() {
        app.server.setModules("module_retailer", "module_user_territory", "module_requests", "feature_retailer_requests", "feature_approve_outlet_change_request");
        app.server.application().addProperty("cr_config", "{\"config\":{\"retailer\":[{\"type\":\"mobile\",\"allow_approve\":true,\"self_approve\":true}]}}");
        JsonObject request = new JsonObject();
        request.addProperty("name", "Mobile change");
        request.addProperty("request_type", "mobile");
        request.addProperty("outlet_id", 11);
        request.addProperty("partner_type", "retailer");
        request.addProperty("status", "draft");
        request.addProperty("req_date", "2026-12-11 10:00:00");
        request.addProperty("create_uid", 7);
        request.addProperty("user_id", 7);
        app.server.put("outlet_change_requests", request);
        app.loginToHome();
        // A reply shaped as an error object carrying only a message.
        JsonObject refused = new JsonObject();
        refused.add("error", new JsonObject());
        refused.getAsJsonObject("error").addProperty("message", "Request already processed");
        // Served for updateChangeRequestV2 in place of a normal reply; it is set after login and
        // before Reject is tapped.
        app.server.setReply("outlet_change_requests/updateChangeRequestV2", refused);

        ChangeRequestList requests = (ChangeRequestList) app.openFromHomeGrid("Requests");
        android.widget.AbsListView list = AppSteps.list(requests.getView());
        list.getAdapter().getView(0, null, list).findViewById(com.renroza.salesdiary.R.id.request_card).performClick();
        app.idle();
        android.view.View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // Reject sits in the same popup as Approve.
        popup.findViewById(com.renroza.salesdiary.R.id.btnReject).performClick();
        app.waitUntil("the reject", () -> !app.dialogText().contains("Updating Requests"));
        // The refusal's own message must reach the dialog; the dialog text is printed if it does
        // not.
        org.junit.Assert.assertTrue(app.dialogText(), app.dialogText().contains("Request already processed"));
    }
}
