/*
 * Robolectric tests for the address book popup and the monthly plan's Plan Visits picker. setUp
 * starts a harness and clears AddressBookPopup's static singleInstance and popupShown. names
 * flattens an expandable list adapter into the names of its child rows, so filtering can be
 * checked by what remains. The tests cover the three-letter search filter and its dismiss, the
 * layout and Search More of Plan Visits (planning a visit that reaches the server with the
 * partner's id and type), and a planned time that stays with its own row when a view is reused.
 */
package com.renroza.salesdiary.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home grid's Address Book lists the partners and users on the device; its search needs three letters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AddressBookTest {
    /**
     * A fresh harness per test; each test logs in itself, so modules can be set first.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // The picker is one shared instance; a new process starts without it.
        AddressBookPopup.singleInstance = null;
        AddressBookPopup.popupShown = false;
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Walks every group and every child in order and reads "name" from each child, which must be
     * an OEDataRow.
     */
    private static List<String> names(ExpandableListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                names.add(((OEDataRow) adapter.getChild(g, c)).getString("name"));
        return names;
    }

    @Test
    public void addressBookListsPartnersAndFiltersByThreeLetters() {
        app.loginToHome();
        app.openFromHomeGrid("Address Book");
        PopupWindow popup = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        // Opening Address Book from the home grid shows a popup, not a new screen.
        assertTrue(popup.isShowing());
        View v = popup.getContentView();
        ExpandableListAdapter adapter = ((ExpandableListView) v.findViewById(R.id.contactsListView)).getExpandableListAdapter();
        List<String> all = names(adapter);
        assertTrue(all.toString(), all.containsAll(List.of("Sri Ganesh Stores", "Lakshmi Provisions", "City Mart")));
        // The search field stands above the list it filters.
        AppHarness.assertBelow(v.findViewById(R.id.search), v.findViewById(R.id.contactsListView));
        // Two letters do not filter yet; three do (name, phone, mobile, zip or code).
        EditText search = v.findViewById(R.id.search);
        search.setText("ga");
        // Two letters leave every name still listed.
        assertTrue(names(adapter).containsAll(all));
        search.setText("gan");
        // Three letters narrow the list to the single partner matching "gan".
        assertEquals(List.of("Sri Ganesh Stores"), names(adapter));
        v.findViewById(R.id.dismiss_popup).performClick();
        // Dismissing the popup clears the static popupShown flag.
        assertTrue(!AddressBookPopup.popupShown);
    }

    /**
     * The monthly plan's Plan Visits picker: Submit sends the chosen member, so it stands after the member picker.
     * Its Search More finds a stored partner on the server.
     */
    @Test
    public void visitPlanSubmitFollowsTheMemberPicker() {
        // feature_search_global_partners is among the modules and turns on the picker's Search
        // More.
        app.server.setModules("module_retailer", "module_user_territory", "module_visits", "feature_monthlyplan", "feature_plan_members_visits", "feature_schedule_visit_today", "feature_search_global_partners");
        app.loginToHome();
        app.openFromHomeGrid("Monthly Plan");
        android.widget.ListView days = (android.widget.ListView) app.view(R.id.monthlyplan_list);
        // today's row
        int day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH) - 1;
        // Waits until the adapter has a row for today before drawing it.
        app.waitUntil("the month's days", () -> days.getAdapter() != null && days.getAdapter().getCount() > day);
        ((android.view.ViewGroup) days.getAdapter().getView(day, null, days).findViewById(R.id.monthlyplan_day_container)).getChildAt(0).performClick();
        // Advances the main looper 1600 ms before reading the day's popup.
        app.idleFor(1600);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.monthly_popup_plan_visits).performClick();
        app.idle();
        View v = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Select Partner", ((android.widget.TextView) v.findViewById(R.id.heading)).getText().toString());
        AppHarness.assertBelow(v.findViewById(R.id.userSelectLayout), v.findViewById(R.id.submit));
        v.findViewById(R.id.searchMore).performClick();
        app.idle();
        View search = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((android.widget.Spinner) search.findViewById(R.id.entitySpinner)).setSelection(1); // Retailer
        // Laid out again after the spinner selection, so the search form reflects the Retailer
        // choice before the name is typed.
        AppHarness.layOut(search);
        app.idle();
        ((EditText) search.findViewById(R.id.nameID)).setText("gan");
        search.findViewById(R.id.search).performClick();
        android.view.ViewGroup found = search.findViewById(R.id.itemsView);
        // The search results come from the server and arrive later, so this polls until at least
        // one row appears.
        app.waitUntil("the server's partners", () -> found.getChildCount() > 0);
        assertEquals("Sri Ganesh Stores", ((android.widget.TextView) found.getChildAt(0).findViewById(R.id.partnerName)).getText().toString());
        // Picking it plans a visit for that retailer: the server's visit holds the partner and its type.
        found.getChildAt(0).performClick();
        app.clickInDialog("OK");
        app.waitUntil("the planned visit", () -> app.server.records("partner_visits").size() > 0);
        com.google.gson.JsonObject visit = app.server.records("partner_visits").get(0);
        // The expected id is read from the server's partners by name rather than fixed, so the
        // check holds whatever id the server assigned.
        int partnerId = 0;
        for (com.google.gson.JsonObject p : app.server.records("res_partners"))
            if ("Sri Ganesh Stores".equals(p.get("name").getAsString())) partnerId = p.get("id").getAsInt();
        assertTrue(visit.toString(), visit.has("partner_id") && visit.has("partner_type"));
        // Both values are joined into one string, so a failure shows the partner id and type
        // together.
        assertEquals(partnerId + " retailer", visit.get("partner_id").getAsInt() + " " + visit.get("partner_type").getAsString());
    }

    /** Plan Visits: a planned time picked on one row stays with that row when the list reuses its view. */
    @Test
    public void visitPlanRowsShowTheirOwnPlannedTime() {
        app.server.setModules("module_retailer", "module_user_territory", "module_visits", "feature_monthlyplan", "feature_schedule_visit_today");
        app.loginToHome();
        app.openFromHomeGrid("Monthly Plan");
        android.widget.ListView days = (android.widget.ListView) app.view(R.id.monthlyplan_list);
        int day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH) - 1;
        app.waitUntil("the month's days", () -> days.getAdapter() != null && days.getAdapter().getCount() > day);
        ((android.view.ViewGroup) days.getAdapter().getView(day, null, days).findViewById(R.id.monthlyplan_day_container)).getChildAt(0).performClick();
        app.idleFor(1600);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.monthly_popup_plan_visits).performClick();
        app.idle();
        ExpandableListView list = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.contactsListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Finds the first group with at least two children, so a second row can be drawn into the
        // first row's view.
        int g = 0;
        while (adapter.getChildrenCount(g) < 2) g++;
        // Passing null as the convertView makes the adapter build a fresh view for the first row.
        View first = adapter.getChildView(g, 0, false, null, list);
        first.findViewById(R.id.plannedTime).performClick();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Picking 9:05 is expected to show as "09:05:00".
        picker.updateTime(9, 5);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The second row drawn into the first row's view shows no time; the first row keeps its own.
        assertEquals("", ((EditText) adapter.getChildView(g, 1, false, first, list).findViewById(R.id.plannedTime)).getText().toString());
        // Drawing row 0 again into a fresh view still shows its time, so the time is kept with the
        // row's data and not only in the view.
        assertEquals("09:05:00", ((EditText) adapter.getChildView(g, 0, false, null, list).findViewById(R.id.plannedTime)).getText().toString());
    }
}
