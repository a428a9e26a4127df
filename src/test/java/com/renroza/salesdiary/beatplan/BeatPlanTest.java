/*
 * Exercises beat plans through the list screens and the fake server's create_beat_plan endpoint.
 * setUp enables the beat, retailer and order modules and the create-beat and quick-edit features,
 * then logs in. Two tests go from BeatPlanList to BeatPlanRetailerList and inspect cards built
 * with CreateListItemView. One fills BeatPlanDetails with new-territory arguments and checks which
 * territory id is sent. The last two check that ALListAdapter and O2MListAdapter write a row
 * edited under a filter back to its place in the full list.
 */
package com.renroza.salesdiary.beatplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * My Beats lists the user's beat (a refused one with its ReSync tag), which opens on its retailers in sequence; a new beat's typed
 * name and target go to the server, which creates it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BeatPlanTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "module_distributor", "feature_create_beatplan", "feature_retail_quick_edit");
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void myBeatsOpensTheBeatsRetailersInSequence() throws Exception {
        BeatPlanList plans = app.open(new BeatPlanList());
        // Polls until mRecordsList is loaded and holds exactly one beat.
        app.waitUntil("the beats", () -> plans.mRecordsList != null && plans.mRecordsList.size() == 1);
        OEDataRow beat = plans.mRecordsList.get(0);
        assertEquals("Monday Beat", beat.getString("name"));
        // A beat the server refused on upload shows its ReSync tag on its row.
        new BeatPlanDB(app.main).MarkError(beat.getInt("id"), "rejected");
        // The row is built from a fresh select after MarkError so it carries the error. describe
        // returns a string from the row view, and that string is searched for the tag.
        String row = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(plans.CreateListItemView(app.main, new BeatPlanDB(app.main).select(beat.getInt("id")), null));
        assertTrue(row, row.contains("[ReSync Item]"));

        plans.OnChildItemClickedEvent(beat);
        // Waits for the adapter to hold the beat's three retailers. Items 0 and 2 are then checked
        // to show they come in sequence.
        app.waitUntil("the beat's retailers", () -> app.current() instanceof BeatPlanRetailerList
                && ((BeatPlanRetailerList) app.current()).listAdapter != null && ((BeatPlanRetailerList) app.current()).listAdapter.getCount() == 3);
        BeatPlanRetailerList retailers = (BeatPlanRetailerList) app.current();
        assertEquals("Sri Ganesh Stores", retailers.listAdapter.getItem(0).getString("name"));
        assertEquals("City Mart", retailers.listAdapter.getItem(2).getString("name"));
        // A card's quick edit: OK and Cancel carry their words and stand below the type, class and target fields.
        app.idleFor(1600);
        retailers.CreateListItemView(app.main, retailers.listAdapter.getItem(0), null).findViewById(R.id.listitem_quick_edit).performClick();
        app.idle();
        // The quick edit opens as a popup window, so its content view comes from the shadow
        // application, not from the fragment's views.
        View quickEdit = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("OK", ((Button) quickEdit.findViewById(R.id.okNumButton)).getText().toString());
        assertEquals("Cancel", ((Button) quickEdit.findViewById(R.id.cancelNumButton)).getText().toString());
        AppHarness.assertBelow(quickEdit.findViewById(R.id.ll_target), quickEdit.findViewById(R.id.okNumButton));
        app.idleFor(1600);
        // Cancelled so that the popup does not stay open when the create-beat part starts.
        quickEdit.findViewById(R.id.cancelNumButton).performClick();

        // A new beat: its name and target are typed and sent to create_beat_plan.
        app.open(new BeatPlanList());
        // Opens the create form through the list's options menu item.
        AppSteps.menu(app, "Create New Beat");
        app.type(R.id.beat_plan_text, "Tuesday Beat");
        app.type(R.id.beat_target_text, "40");
        app.click(R.id.okNumButton);
        // lastBody is null until the endpoint has been called, so it works as the wait condition.
        app.waitUntil("the beat sent", () -> app.server.lastBody("beat_plans/create_beat_plan") != null);
        String sent = app.server.lastBody("beat_plans/create_beat_plan").toString();
        // The target is sent as the string "40", as typed, not as a number.
        assertTrue(sent, sent.contains("\"name\":\"Tuesday Beat\"") && sent.contains("\"beat_target\":\"40\""));
        app.waitUntil("beat created", () -> app.dialogText().contains("New Beat Created Successfully"));
        // The beat is read back from the phone's own table, so the created beat must also be
        // stored locally.
        OEDataRow created = new BeatPlanDB(app.main).select("name = ?", new String[]{"Tuesday Beat"}).get(0);
        assertEquals(7, created.getM2ORecord("salesman_id").getID());
    }

    /** A retailer given a no-order reason today shows that reason on its card in the beat's retailers. */
    @Test
    public void beatRetailerCardShowsTodaysNoOrderReason() throws Exception {
        // The activity is created before the list opens, so the card is built with today's
        // no-order reason already stored.
        new com.renroza.salesdiary.beatorders.BeatOrdersDB(app.main).CreateBeatActivity("No Order", 11, 1, 0, "No Order");
        BeatPlanList plans = app.open(new BeatPlanList());
        app.waitUntil("the beats", () -> plans.mRecordsList != null && plans.mRecordsList.size() == 1);
        plans.OnChildItemClickedEvent(plans.mRecordsList.get(0));
        app.waitUntil("the beat's retailers", () -> app.current() instanceof BeatPlanRetailerList
                && ((BeatPlanRetailerList) app.current()).listAdapter != null && ((BeatPlanRetailerList) app.current()).listAdapter.getCount() == 3);
        BeatPlanRetailerList retailers = (BeatPlanRetailerList) app.current();
        // Retailer 11 comes first in the sequence, so item 0 is the card that should show the
        // reason.
        assertEquals(11, (int) retailers.listAdapter.getItem(0).getInt("id"));
        android.widget.TextView reason = retailers.CreateListItemView(app.main, retailers.listAdapter.getItem(0), null).findViewById(R.id.tvAuthorize);
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertEquals("No Order", reason.getText().toString());
    }

    /** A beat made with a new territory named like a stored one goes to the territory just made. */
    @Test
    public void beatOfANewTerritoryGoesToThatTerritory() throws Exception {
        android.os.Bundle args = new android.os.Bundle();
        args.putString("name", "Bengaluru North"); // the name of the stored territory 1
        args.putString("code", "BN2");
        args.putInt("zone_id", 1);
        // With territory set, the form must first create a new territory from the name, code and
        // zone, and then send the beat.
        args.putBoolean("territory", true);
        BeatPlanDetails form = new BeatPlanDetails();
        form.setArguments(args);
        app.open(form);
        app.type(R.id.beat_plan_text, "Wednesday Beat");
        app.type(R.id.beat_target_text, "30");
        app.click(R.id.okNumButton);
        app.waitUntil("the beat sent", () -> app.server.lastBody("beat_plans/create_beat_plan") != null);
        int made = 0;
        // Finds the server territory with code BN2. The name alone would also match territory 1,
        // so the code picks out the new territory.
        for (com.google.gson.JsonObject t : app.server.records("res_territories"))
            if (t.has("code") && "BN2".equals(t.get("code").getAsString())) made = t.get("id").getAsInt();
        // An id above 1 rules out the stored territory 1.
        assertTrue(made > 1);
        // The beat must go to the new territory's id, not to territory 1, which has the same name.
        assertEquals(made, app.server.lastBody("beat_plans/create_beat_plan").getAsJsonObject().get("territory_id").getAsInt());
    }

    /** A row replaced while a search narrows a flat list takes that same row's place in the full list. */
    @Test
    public void rowReplacedWhileFilteredStaysInItsPlace() throws Exception {
        java.util.List<OEDataRow> beats = new java.util.ArrayList<>();
        for (String name : new String[]{"Monday Beat", "Tuesday Beat", "Friday Beat"}) {
            OEDataRow beat = new OEDataRow();
            beat.put("name", name);
            beats.add(beat);
        }
        com.renroza.salesdiary.base.listview.ALListAdapter list = new com.renroza.salesdiary.base.listview.ALListAdapter(app.main, null, beats);
        java.util.Hashtable<String, Object> search = new java.util.Hashtable<>();
        search.put("name", "Tuesday");
        // Filtering on Tuesday leaves only Tuesday Beat, so position 0 of the filtered view is
        // that row.
        list.getOEFilter().performFiltering(search);
        OEDataRow edited = new OEDataRow();
        edited.put("name", "Tuesday Beat 2");
        // Position 0 here refers to the filtered list. In the full list that row is at index 1.
        list.replaceObjectAtPosition(0, edited);
        assertEquals("Tuesday Beat 2", list.getItem(0).getString("name"));
        // A null filter brings back all three rows, and the edited row must sit at index 1,
        // between Monday and Friday.
        list.getOEFilter().performFiltering(null);
        assertEquals(3, list.getCount());
        assertEquals("Monday Beat", list.getItem(0).getString("name"));
        assertEquals("Tuesday Beat 2", list.getItem(1).getString("name"));
    }

    /** The same in a detail screen's one-to-many list. */
    @Test
    public void oneToManyRowReplacedWhileFilteredStaysInItsPlace() throws Exception {
        java.util.List<OEDataRow> beats = new java.util.ArrayList<>();
        for (String name : new String[]{"Monday Beat", "Tuesday Beat", "Friday Beat"}) {
            OEDataRow beat = new OEDataRow();
            beat.put("name", name);
            beats.add(beat);
        }
        com.renroza.salesdiary.base.listview.O2MListAdapter list = new com.renroza.salesdiary.base.listview.O2MListAdapter(app.main, null, beats);
        java.util.Hashtable<String, Object> search = new java.util.Hashtable<>();
        search.put("name", "Tuesday");
        // This follows the same trace as the flat list: one row is left after the filter.
        list.getOEFilter().performFiltering(search);
        OEDataRow edited = new OEDataRow();
        edited.put("name", "Tuesday Beat 2");
        // Filtered position 0 must map back to full-list index 1 after the filter is cleared.
        list.replaceObjectAtPosition(0, edited);
        assertEquals("Tuesday Beat 2", list.getItem(0).getString("name"));
        list.getOEFilter().performFiltering(null);
        assertEquals(3, list.getCount());
        assertEquals("Monday Beat", list.getItem(0).getString("name"));
        assertEquals("Tuesday Beat 2", list.getItem(1).getString("name"));
    }
}
