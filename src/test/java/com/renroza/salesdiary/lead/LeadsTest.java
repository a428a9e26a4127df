/*
 * Robolectric tests that drive the Leads screens through an AppHarness, which is started fresh
 * before each test and stopped after it. Each test sets modules and seeds records on the harness's
 * server, logs in, and then works the screens. It checks view text, visibility and layout, the
 * local database rows, or the server's records. The helpers are shared: serverLead seeds one
 * converted lead with a message, openLeadDetails opens it the way the list's row does, and tapOn
 * delivers a real touch. Steps that wait use idle, idleFor or waitUntil so that posted work and
 * background saves finish before the assertions.
 */
package com.renroza.salesdiary.lead;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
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

/** The home grid's Leads cell, the lead type popup, the lead list and its new-lead form, a lead's details and its meetings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class LeadsTest {
    /**
     * The harness for one test; every screen, server and wait step goes through it.
     */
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
        // The modules and records are all put on the server before loginToHome, so the session
        // that logs in starts from them.
        app.server.setModules("module_retailer", "module_user_territory", "module_leads");
        JsonObject type = new JsonObject();
        type.addProperty("name", "Shop");
        type.addProperty("type", "retailer");
        type.addProperty("active", true);
        // put returns the stored record; its "id" links the leads to this retailer type, and the
        // stage id below does the same.
        int typeId = app.server.put("res_partner_types", type).get("id").getAsInt();
        JsonObject stage = new JsonObject();
        stage.addProperty("name", "New");
        stage.addProperty("type", "open");
        int stageId = app.server.put("crm_stages", stage).get("id").getAsInt();
        // There are two leads of the same retailer type, so the popup's count reads 2 and the list
        // has two rows.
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

        // With leads present, opening the Leads cell first shows the lead type popup rather than
        // the list.
        app.openFromHomeGrid("Leads");
        // getLatestPopupWindow returns the most recent popup, which is the one the Leads cell just
        // opened.
        PopupWindow types = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        TextView retailers = types.getContentView().findViewById(R.id.retailerTV);
        assertEquals("Retailer Lead (2)", retailers.getText().toString());
        // The tap goes through touch dispatch rather than performClick, so it reaches whatever
        // view takes the touch at that spot.
        tapOn(retailers);

        // The cast fails with ClassCastException if any screen other than the lead list is on top.
        AbsListView leads = AppSteps.list(((LeadsList) app.current()).getView());
        assertEquals(2, leads.getAdapter().getCount());
        // getView builds row 1 without attaching it, which is enough to read its text.
        View row = leads.getAdapter().getView(1, null, leads);
        assertEquals("Lead Two", ((TextView) row.findViewById(R.id.leadName)).getText().toString());
        // only the retailer lead's card shows, so each field shows once
        String shown = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(row);
        // indexOf equals lastIndexOf only when the text appears once or not at all, so a doubled
        // field fails; the full description is the failure message.
        assertEquals(shown, shown.indexOf("[Lead Two]"), shown.lastIndexOf("[Lead Two]"));
        // Tapping row 1 must open the details of that same lead, which the entityName check
        // confirms.
        AppSteps.tapRow(app, leads, 1);
        LeadDetails details = (LeadDetails) app.current();
        assertEquals("Lead Two", ((TextView) details.getView().findViewById(R.id.entityName)).getText().toString());
    }

    @Test
    public void newRetailerLeadFormFollowsTheApplicationsConfig() {
        app.server.setModules("module_retailer", "module_user_territory", "module_leads");
        JsonObject type = new JsonObject();
        type.addProperty("name", "Shop");
        type.addProperty("type", "retailer");
        type.addProperty("active", true);
        app.server.put("res_partner_types", type);
        app.loginToHome();
        app.openFromHomeGrid("Leads"); // no leads yet: the list opens directly
        // addNew opens the new-lead form, where the two spinners are set in order.
        app.click(R.id.addNew);
        ((Spinner) app.view(R.id.leadTypeSpinner)).setSelection(5); // Retailer, after the four other types
        // idle runs the selection callback before the entity type spinner is set, since that
        // spinner is set only after the lead type is chosen.
        app.idle();
        ((Spinner) app.view(R.id.entityTypeSpinner)).setSelection(1);
        // After the second selection, idle lets the form apply its config before the label and
        // visibility are read.
        app.idle();
        // The seed application's retailer_create: the name field under its label, the contact name hidden.
        assertEquals("Outlet Name", ((TextView) app.view(R.id.nameLabel)).getText().toString());
        // GONE, not INVISIBLE: the hidden field takes no space in the form.
        assertEquals(View.GONE, app.view(R.id.refLayout).getVisibility());
    }

    /** A finger's tap on the middle of this view, given to its window: the view under the finger that takes taps gets it. */
    private void tapOn(View target) {
        // Lets 1.6 s of app time pass and the queued work run before the view's position is read.
        app.idleFor(1600);
        // getLocationInWindow fills [left, top] in window coordinates, which is the space that the
        // root view's dispatchTouchEvent uses.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // This is the view's centre; for example, a view at (100, 200) that is 300 by 60 is tapped
        // at (250, 230).
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        // Both events share downTime now, and UP comes 50 ms later, so the press is a short tap
        // and not a long press.
        long now = SystemClock.uptimeMillis();
        // The events go to the root, not the target, so hit-testing picks the receiver; a view
        // lying over the target would take the tap.
        target.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        target.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A view runs its click by posting it after ACTION_UP, so idle is needed for the handler
        // to run.
        app.idle();
    }

    /** On the server before login: a retailer lead of the user, in stage New, converted to partner 11, with one message. */
    private int serverLead() {
        JsonObject lead = new JsonObject();
        lead.addProperty("name", "Corner Shop");
        lead.addProperty("type", "lead");
        lead.addProperty("active", true);
        lead.addProperty("user_id", 7);
        // partner_id 11 marks the lead as converted; the details test stores a local customer with
        // this same id.
        lead.addProperty("partner_id", 11);
        // Team, zone and area each point at id 1.
        for (String field : new String[]{"team_id", "zone_id", "area_id"}) lead.addProperty(field, 1);
        JsonObject stage = new JsonObject();
        stage.addProperty("name", "New");
        stage.addProperty("type", "open");
        // Each call stores its own open "New" stage and links the lead to it.
        lead.addProperty("stage_id", app.server.put("crm_stages", stage).get("id").getAsInt());
        // The lead is stored before the message so that its id can go into the message's res_id.
        int id = app.server.put("crm_leads", lead).get("id").getAsInt();
        JsonObject message = new JsonObject();
        message.addProperty("body", "Called the owner");
        // model "crm.lead" together with res_id attaches the message to this lead.
        message.addProperty("model", "crm.lead");
        message.addProperty("res_id", id);
        message.addProperty("date", "2026-01-05 10:00:00");
        app.server.put("mail_messages", message);
        // The server id is what openLeadDetails and the local LeadsDB lookups take.
        return id;
    }

    /** A converted lead shows its customer; a save of a lead without messages here pushes and shows its messages. */
    @Test
    public void leadDetailsShowTheCustomerAndSaveTheLead() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_leads");
        int id = serverLead();
        app.loginToHome();
        // the converted partner as the customer sync stores it
        in.renroza.base.orm.OEValues customer = new in.renroza.base.orm.OEValues();
        // id 11 matches the lead's partner_id, which is how the details find their customer.
        customer.put("id", 11);
        customer.put("name", "Sri Ganesh Stores");
        // The customer is written straight to the local table as SYNCED after login, standing in
        // for what the customer sync stores.
        new com.renroza.salesdiary.customer.CustomerDB(app.main).create(customer, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        openLeadDetails(id);
        // The convert button is gone because the lead already has a customer.
        assertEquals(View.GONE, app.view(R.id.lead_details_convert_customer).getVisibility());
        assertEquals("Sri Ganesh Stores", ((TextView) app.view(R.id.lead_details_customer_name)).getText().toString());
        // each field says what goes in it while it is blank
        assertEquals("Customer Name", String.valueOf(((TextView) app.view(R.id.lead_details_customer_name)).getHint()));
        assertEquals("Lead Name", String.valueOf(((TextView) app.view(R.id.lead_details_name)).getHint()));
        // the assignee's avatar is small, beside the name
        View avatar = app.view(R.id.lead_details_assigned_to), name = app.view(R.id.lead_details_assignee);
        // Each array holds [x, y] in the window: a is the avatar's position and n is the name's.
        int[] a = new int[2], n = new int[2];
        avatar.getLocationInWindow(a);
        name.getLocationInWindow(n);
        // The avatar's height must be above 0 and below 100 dp (100 times the density, in px), and
        // its right edge must not pass the name's left. The name's top must be above the avatar's
        // bottom; for example, an avatar 40 px high at y 300 and a name at y 310 pass because 310
        // < 340.
        org.junit.Assert.assertTrue(avatar.getHeight() + " px at " + a[1] + ", name at " + n[1], avatar.getHeight() > 0
                && avatar.getHeight() < 100 * app.main.getResources().getDisplayMetrics().density && a[0] + avatar.getWidth() <= n[0] && n[1] < a[1] + avatar.getHeight());

        // The first press of the edit item puts the details into edit mode; the second press,
        // after the name is typed, saves.
        shadowOf(app.main).clickMenuItem(R.id.menu_base_tab_fragment_edit);
        // The assignee popup: its heading above the search field (with its hint), Cancel below the list.
        app.click(R.id.lead_details_assignee_layout);
        View assignee = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Assignee", ((TextView) assignee.findViewById(R.id.assignee_popup_heading)).getText().toString());
        assertEquals("Search", String.valueOf(((TextView) assignee.findViewById(R.id.lead_assignee_searchtext)).getHint()));
        AppHarness.assertBelow(assignee.findViewById(R.id.assignee_popup_heading), assignee.findViewById(R.id.lead_assignee_searchtext));
        AppHarness.assertBelow(assignee.findViewById(R.id.lead_assignee_listview), assignee.findViewById(R.id.lead_assignee_cancel));
        // A member's row is about a line high: its avatar is small, beside the name.
        android.widget.ListView members = assignee.findViewById(R.id.lead_assignee_listview);
        // Builds the first member row outside any layout so that it can be measured by hand.
        View member = members.getAdapter().getView(0, null, members);
        // Measured at an exact 1080 px width with unbounded height, so the result is the row's
        // natural height.
        member.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The row must be under 100 dp high.
        org.junit.Assert.assertTrue(member.getMeasuredHeight() + " px", member.getMeasuredHeight() < 100 * app.main.getResources().getDisplayMetrics().density);
        // Cancel closes the popup without choosing anyone, so the assignee is left unchanged.
        assignee.findViewById(R.id.lead_assignee_cancel).performClick();
        app.type(R.id.lead_details_name, "Corner Shop Main Road");
        shadowOf(app.main).clickMenuItem(R.id.menu_base_tab_fragment_edit);
        // Polls until the "Updating Leads" progress dialog has gone, which marks the end of the
        // save.
        app.waitUntil("the lead saved", () -> !app.dialogText().contains("Updating Leads"));
        // serverLead stored the only crm_leads record, so record 0 is the edited lead.
        assertEquals("Corner Shop Main Road", app.server.records("crm_leads").get(0).get("name").getAsString());
        // One row is expected, for the one message serverLead seeded.
        assertEquals(1, ((android.widget.ListView) app.view(R.id.lead_details_activitylist)).getAdapter().getCount());
    }

    /** My Leads shows a lead whose meeting is on 1 January next year as a coming one, not as past or today. */
    @Test
    public void myLeadsShowsANextYearMeetingAsComing() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_leads");
        int id = serverLead();
        app.loginToHome();
        in.renroza.base.orm.OEValues meeting = new in.renroza.base.orm.OEValues();
        meeting.put("name", "Product demo");
        // opportunity_id ties the meeting to the lead that serverLead stored.
        meeting.put("opportunity_id", id);
        meeting.put("state", "draft");
        // Noon on 1 January of the current year plus one, so the meeting is always in the future,
        // whatever the current date.
        meeting.put("start_date", (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1) + "-01-01 12:00:00");
        // The meeting is created only in the local table, not on the server.
        new com.renroza.salesdiary.leads.CalendarEventDB(app.main).create(meeting);
        com.renroza.salesdiary.leads.LeadsMain myLeads = app.open(new com.renroza.salesdiary.leads.LeadsMain());
        app.idleFor(1000);
        AbsListView leads = AppSteps.list(myLeads.getView());
        TextView time = leads.getAdapter().getView(0, null, leads).findViewById(R.id.lead_list_time);
        // A coming meeting's time is not shown in red (#FF0000); the row's text is the failure
        // message.
        org.junit.Assert.assertNotEquals(time.getText().toString(), android.graphics.Color.parseColor("#FF0000"), time.getCurrentTextColor());
        org.junit.Assert.assertFalse(time.getText().toString(), time.getText().toString().startsWith("Today"));
    }

    /** A synced lead's state is the state of that id, not the area that shares the id. */
    @Test
    public void syncedLeadsStateIsAState() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_leads");
        JsonObject lead = new JsonObject();
        // This put carries the id of the lead that serverLead stored, plus state_id 1.
        lead.addProperty("id", serverLead());
        lead.addProperty("state_id", 1); // Karnataka; area 1 is Hebbal
        app.server.put("crm_leads", lead);
        app.loginToHome();
        // Reads the lead's local row after login's sync, by that same id.
        in.renroza.base.orm.OEDataRow row = new com.renroza.salesdiary.leads.LeadsDB(app.main).select(lead.get("id").getAsInt());
        // getM2ORecordValue reads the name of the record linked by state_id, which must be the
        // state's name.
        assertEquals("Karnataka", row.getM2ORecordValue("state_id", "name"));
    }

    /** A new lead with a one-digit potential, which the form accepts, is saved with it. */
    @Test
    public void newLeadKeepsAOneDigitPotential() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_leads");
        app.loginToHome();
        app.open(new com.renroza.salesdiary.leads.LeadsMain());
        app.click(R.id.leads_main_addlead_cardview);
        app.type(R.id.add_lead_name, "Main Road Store");
        app.type(R.id.add_lead_contact_name, "Ravi");
        app.type(R.id.add_lead_potential, "5");
        app.idleFor(1600); // the confirm button takes one tap in 1.5 s
        app.click(R.id.add_lead_confirm);
        com.renroza.salesdiary.leads.LeadsDB leads = new com.renroza.salesdiary.leads.LeadsDB(app.main);
        // Polls the local table until one lead has been stored.
        app.waitUntil("the lead saved", () -> leads.count() == 1);
        // The potential typed as "5" must be stored as planned_revenue 5.
        assertEquals(5, (int) leads.select().get(0).getInt("planned_revenue"));
    }

    /** A lead that cannot be stored (its assignee's user row is gone) is not reported as created, and the form stays. */
    @Test
    public void unsavedLeadIsNotReportedAsCreated() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_leads");
        app.loginToHome();
        app.open(new com.renroza.salesdiary.leads.LeadsMain());
        app.click(R.id.leads_main_addlead_cardview);
        app.type(R.id.add_lead_name, "Main Road Store");
        app.type(R.id.add_lead_contact_name, "Ravi");
        app.type(R.id.add_lead_potential, "500");
        // Deletes the local user rows, so the assignee's user row that the lead needs is gone
        // before confirm.
        new com.renroza.salesdiary.master.ResUsersDB(app.main).delete();
        app.click(R.id.add_lead_confirm);
        // Polls until the "Creating Lead" dialog closes, which ends the save whether it stored the
        // lead or not.
        app.waitUntil("the save ends", () -> !app.dialogText().contains("Creating Lead"));
        assertEquals(0, new com.renroza.salesdiary.leads.LeadsDB(app.main).count());
        // getTextOfLatestToast reads the most recent toast the app showed.
        assertEquals("Lead not created", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The form stays on top, so what was typed is still there.
        org.junit.Assert.assertTrue(app.current() instanceof com.renroza.salesdiary.leads.AddLead);
    }

    /** Opens the lead as LeadsMain's row does. */
    private void openLeadDetails(int id) {
        Bundle args = new Bundle();
        args.putInt("lead_id", id);
        // called_from_leads_list is set to "id", together with lead_id, as LeadsMain's row passes
        // them.
        args.putString("called_from_leads_list", "id");
        app.main.startChildFragment(new com.renroza.salesdiary.leads.LeadDetails(), args, true);
        // Gives the details one second of app time to load the lead.
        app.idleFor(1000);
    }

    /** A meeting of a type the leads sync brought is set from the lead, started, then completed; each step reaches the server. */
    @Test
    public void leadMeetingIsSetStartedAndCompletedOnTheServer() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_leads");
        int id = serverLead();
        JsonObject type = new JsonObject();
        type.addProperty("name", "Demo");
        // The type is stored before login so that the leads sync brings it; its id is compared
        // with the meeting's type_id later.
        int typeId = app.server.put("calendar_event_types", type).get("id").getAsInt();
        app.loginToHome();
        openLeadDetails(id);
        // The next action opens the meeting popup, whose name and location fields are filled next.
        app.click(R.id.lead_details_next_action);
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((android.widget.EditText) popup.findViewById(R.id.lead_meeting_name)).setText("Product demo at shop");
        ((android.widget.EditText) popup.findViewById(R.id.lead_meeting_location)).setText("Main Road");
        popup.findViewById(R.id.lead_meeting_save).performClick();
        // Polls until exactly one calendar event has reached the server.
        app.waitUntil("the meeting uploaded", () -> app.server.records("calendar_events").size() == 1);
        // The only synced type is the one the uploaded meeting must carry.
        assertEquals(typeId, app.server.records("calendar_events").get(0).get("type_id").getAsInt());

        shadowOf(app.main).clickMenuItem(R.id.menu_base_tab_fragment_edit);
        // With a meeting set, the action layout now opens the start popup, which shows the
        // meeting's type name.
        app.click(R.id.lead_details_action_layout);
        popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Demo", ((TextView) popup.findViewById(R.id.lead_startmeeting_type)).getText().toString());
        popup.findViewById(R.id.lead_startmeeting_start).performClick();
        // Starting moves the server's meeting to state "open".
        app.waitUntil("the meeting started", () -> "open".equals(app.server.records("calendar_events").get(0).get("state").getAsString()));

        // A second tap on the same layout, once the meeting has started, opens the completion
        // form.
        app.click(R.id.lead_details_action_layout);
        app.type(R.id.lead_action_description, "Owner liked the demo and will order");
        app.click(R.id.lead_action_save);
        // Saving the description moves the server's meeting to state "completed".
        app.waitUntil("the meeting completed", () -> "completed".equals(app.server.records("calendar_events").get(0).get("state").getAsString()));
    }
}
