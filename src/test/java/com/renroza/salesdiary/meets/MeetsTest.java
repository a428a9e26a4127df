/*
 * Tests the meets screens against the test server. Each test enables the meets modules and puts
 * partner_meets records, and in some tests attendees, a photo or a meet_config on the application,
 * all before calling loginToHome. A screen is then opened from the home grid, or started directly
 * with the arguments it reads. The checks cover the monthly plan's day rows and member card, a
 * completed meet's details, a list filtered to one retailer, a cancellation written back to the
 * server with its reason, and the hints and budget section of the new meet form.
 */
package com.renroza.salesdiary.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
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

/** The meets list from the home grid; a completed meet shows its attendees and photos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MeetsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The monthly plan holding a meet without config (a JSON null) still shows the whole month. */
    @Test
    public void monthlyPlanWithAMeetShowsTheWholeMonth() {
        app.server.setModules("module_retailer", "module_user_territory", "module_meets", "feature_monthlyplan");
        JsonObject meet = new JsonObject();
        meet.addProperty("name", "Dealer Meet");
        meet.addProperty("type", "dealer");
        meet.addProperty("status", "approved");
        meet.addProperty("user_id", 7);
        meet.add("config_json", com.google.gson.JsonNull.INSTANCE);
        // Planned on the 1st of the current month, so the meet lands in row 0 of the month's list.
        meet.addProperty("planned_date", java.time.LocalDate.now().withDayOfMonth(1) + " 10:00:00");
        app.server.put("partner_meets", meet);
        app.loginToHome();
        app.openFromHomeGrid("Monthly Plan");
        android.widget.ListView days = (android.widget.ListView) app.view(R.id.monthlyplan_list);
        // One row per day is expected, for example 30 rows in a 30-day month.
        int month = java.time.LocalDate.now().lengthOfMonth();
        // The adapter can still be null while the month loads, so both conditions are polled.
        app.waitUntil("the month's days", () -> days.getAdapter() != null && days.getAdapter().getCount() == month);
        // the 1st's member card counts the meet
        View card = ((android.view.ViewGroup) days.getAdapter().getView(0, null, days).findViewById(R.id.monthlyplan_day_container)).getChildAt(0);
        String shown = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(card);
        // The approved meet counts as planned only: one planned, none completed.
        assertTrue(shown, shown.contains("[Planned : 1][Completed : 0]"));
    }

    @Test
    public void meetDetailsShowAttendeesAndPhotos() {
        app.server.setModules("module_retailer", "module_user_territory", "module_meets");
        // After the loop, meetId holds the id of the last meet put, the Dealer Meet, so the
        // attendees and the photo attach to it.
        int meetId = 0;
        // The list is newest first, so the later Dealer Meet is row 0.
        for (String name : new String[]{"Mason Meet", "Dealer Meet"}) {
            JsonObject meet = new JsonObject();
            meet.addProperty("name", name);
            meet.addProperty("type", "dealer");
            meet.addProperty("status", "completed");
            meet.addProperty("user_id", 7);
            // the meet opened below has no config (a JSON null)
            meet.add("config_json", name.startsWith("Dealer") ? com.google.gson.JsonNull.INSTANCE : new JsonObject());
            meet.addProperty("start_time", "2026-12-10 10:00:00");
            meet.addProperty("end_time", "2026-12-10 12:00:00");
            // The Dealer Meet is planned a day after the Mason Meet, which is what puts it first
            // in the newest-first list.
            meet.addProperty("planned_date", name.startsWith("Dealer") ? "2026-12-11 10:00:00" : "2026-12-10 10:00:00");
            meetId = app.server.put("partner_meets", meet).get("id").getAsInt();
        }
        // Two attendees, both marked present; the details screen reports them as "2 attendee(s)".
        for (int partner : new int[]{11, 12}) {
            JsonObject attendee = new JsonObject();
            attendee.addProperty("meeting_id", meetId);
            attendee.addProperty("role", "attendee");
            attendee.addProperty("partner_id", partner);
            attendee.addProperty("partner_type", "retailer");
            attendee.addProperty("attendance", true);
            app.server.put("meet_attendees", attendee);
        }
        // One gallery row for the meet, which shows as the single cell of the bills grid.
        JsonObject photo = new JsonObject();
        photo.addProperty("meeting_id", meetId);
        photo.addProperty("name", "stage");
        photo.addProperty("store_fname", "meet_stage");
        app.server.put("meet_galleries", photo);
        app.loginToHome();

        MeetsList meets = (MeetsList) app.openFromHomeGrid("Meets");
        AbsListView list = AppSteps.list(meets.getView());
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the Dealer Meet, and tapping it makes MeetsDetails the current screen.
        AppSteps.tapRow(app, list, 0);

        MeetsDetails details = (MeetsDetails) app.current();
        assertEquals("Dealer Meet", ((TextView) details.getView().findViewById(R.id.name)).getText().toString());
        assertEquals("2 attendee(s)", ((TextView) details.getView().findViewById(R.id.attendeeCount)).getText().toString());
        assertEquals(1, ((GridView) details.getView().findViewById(R.id.billsGridView)).getAdapter().getCount());
        // The completed meet's minutes and next action, blank here, say what they hold.
        assertEquals("Minutes of Meeting", String.valueOf(((EditText) details.getView().findViewById(R.id.minutesOfMeeting)).getHint()));
        assertEquals("Next Action Plan", String.valueOf(((EditText) details.getView().findViewById(R.id.nextActionPlan)).getHint()));
    }

    /** A retailer's meets, opened as the retailer visit's Meets card opens them, hold only the meets that retailer is in. */
    @Test
    public void retailersMeetsListOnlyItsOwnMeets() {
        app.server.setModules("module_retailer", "module_user_territory", "module_meets");
        for (String name : new String[]{"Mason Meet", "Dealer Meet"}) {
            // Gson's JsonParser reads this lenient form, with unquoted keys and single-quoted
            // strings.
            JsonObject meet = com.google.gson.JsonParser.parseString("{type:'dealer',status:'approved',user_id:7,config_json:{},planned_date:'2026-12-10 10:00:00'}").getAsJsonObject();
            meet.addProperty("name", name);
            JsonObject host = com.google.gson.JsonParser.parseString("{role:'host',partner_type:'retailer'}").getAsJsonObject();
            // put returns the stored record with its assigned id, which becomes the host's
            // meeting_id.
            host.addProperty("meeting_id", app.server.put("partner_meets", meet).get("id").getAsInt());
            // Retailer 11 hosts the Dealer Meet and retailer 12 the Mason Meet, so filtering on 11
            // should keep exactly one meet.
            host.addProperty("partner_id", name.startsWith("Dealer") ? 11 : 12);
            app.server.put("meet_attendees", host);
        }
        app.loginToHome();
        android.os.Bundle args = new android.os.Bundle();
        // parent_id and type are the arguments the list reads to limit itself to one partner's
        // meets.
        args.putInt("parent_id", 11);
        args.putString("type", "retailer");
        app.main.startChildFragment(new MeetsList(), args, true);
        app.idle();
        AbsListView list = AppSteps.list(app.current().getView());
        assertEquals(1, list.getAdapter().getCount());
        // Rows are OEDataRow records, and the kept row's name identifies the meet.
        assertEquals("Dealer Meet", ((in.renroza.base.orm.OEDataRow) list.getAdapter().getItem(0)).getString("name"));
    }

    /** Cancel Meet on the user's approved meet: the server's meet is cancelled, with the reason chosen. */
    @Test
    public void approvedMeetIsCancelledOnTheServer() {
        app.server.setModules("module_retailer", "module_user_territory", "module_meets");
        // Adds a meet_config entry for the dealer type to the application's config_json; its
        // cancel_reasons string offers Rain and Holiday.
        app.server.application().getAsJsonObject("config_json").add("meet_config",
                com.google.gson.JsonParser.parseString("[{\"type\":\"dealer\",\"cancel_reasons\":\"Rain,Holiday\"}]"));
        JsonObject meet = com.google.gson.JsonParser.parseString("{name:'Dealer Meet',type:'dealer',status:'approved',user_id:7,config_json:{}}").getAsJsonObject();
        meet.addProperty("planned_date", java.time.LocalDate.now() + " 10:00:00");
        app.server.put("partner_meets", meet);
        app.loginToHome();
        AppSteps.tapRow(app, AppSteps.list(app.openFromHomeGrid("Meets").getView()), 0);
        // The user's own meet offers no Approve or Reject.
        for (int id : new int[]{R.id.approveMeet, R.id.rejectMeet}) assertEquals(View.GONE, app.view(id).getVisibility());
        app.click(R.id.cancelMeeting);
        // Submits the reason popup without changing its choice, so the first reason, Rain, is the
        // one sent.
        org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.submit).performClick();
        app.idle();
        // A confirmation dialog follows, and Yes starts the cancellation.
        app.clickInDialog("Yes");
        // Polls the server's first partner_meets record, because the status update reaches it
        // asynchronously.
        app.waitUntil("the server's meet cancelled", () -> app.server.records("partner_meets").get(0).get("status").getAsString().equals("cancelled"));
        // The chosen reason is stored inside the meet's config_json under cancel_reason.
        assertEquals("Rain", app.server.records("partner_meets").get(0).getAsJsonObject("config_json").get("cancel_reason").getAsString());
    }

    /** A new meet's form: each field says what goes in it; a budgeted type's Add Budget follows the expected attendees it reads. */
    @Test
    public void newMeetFieldsSayWhatGoesInThem() {
        app.server.setModules("module_retailer", "module_user_territory", "module_meets");
        // Here the type name is "Dealer Meet", and its budget_config has a Company key with an
        // empty list.
        app.server.application().getAsJsonObject("config_json").add("meet_config",
                com.google.gson.JsonParser.parseString("[{\"type\":\"Dealer Meet\",\"budget_config\":{\"Company\":[]}}]"));
        app.loginToHome();
        MeetsList meets = (MeetsList) app.openFromHomeGrid("Meets");
        meets.getView().findViewById(R.id.addNew).performClick();
        app.idle();
        View form = ((MeetCreate) app.current()).getView();
        // Every listed EditText must carry a hint; the resource entry name labels whichever one
        // fails.
        for (int id : new int[]{R.id.description, R.id.expAttendees, R.id.addressLine, R.id.areaZone, R.id.area, R.id.zone, R.id.state, R.id.pinCode})
            assertNotNull(form.getResources().getResourceEntryName(id), ((EditText) form.findViewById(id)).getHint());
        ((android.widget.Spinner) form.findViewById(R.id.meetingTypeSpinner)).setSelection(1);
        app.idle();
        // assertBelow checks that the budget section sits under the expected-attendees field.
        AppHarness.assertBelow(form.findViewById(R.id.expAttendees), form.findViewById(R.id.budgetingLayout));
    }
}
