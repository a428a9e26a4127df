/*
 * Drives the project screens end to end against the harness's in-process server. Each test seeds
 * server records and enabled modules, logs in to home, then taps, types and selects through real
 * views. It then checks both what the screens show and what the server received. The first test
 * covers validation, creation, the list row and a status change, the second a mandatory
 * questionnaire answer, and the third a location picker surviving a rotation. Every test starts a
 * new harness in setUp and stops it in tearDown, so no server data or screen carries over between
 * tests.
 */
package com.renroza.salesdiary.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.LocationPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The project list from the home grid; a new project is checked, saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ProjectCreateTest {
    /**
     * The running app and its server, replaced before each test.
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
    public void newProjectIsCheckedSavedAndUploaded() {
        // Enables the modules the project screens run under; the other tests here pass a longer
        // list for the questionnaire or the billing feature.
        app.server.setModules("module_retailer", "module_user_territory", "module_projects");
        // Two statuses are configured, so spinner index 1 in the status popup later selects Won,
        // the value the final wait expects.
        app.server.application().getAsJsonObject("config_json").add("project_status", com.google.gson.JsonParser.parseString("['Open','Won']"));
        JsonObject type = new JsonObject();
        type.addProperty("name", "Site");
        type.addProperty("type", "project");
        type.addProperty("active", true);
        // A single active partner type named Site, of type project.
        app.server.put("res_partner_types", type);
        // Two seeded projects, both active and owned by user 7, which is why the list below holds
        // exactly two rows before anything is added.
        for (String name : new String[]{"Green Towers", "Lake View"}) {
            JsonObject project = new JsonObject();
            project.addProperty("name", name);
            project.addProperty("partner_type", "project");
            project.addProperty("active", true);
            project.addProperty("user_id", 7);
            app.server.put("res_projects", project);
        }
        app.loginToHome();

        ProjectsList list = (ProjectsList) app.openFromHomeGrid("Projects");
        assertEquals(2, AppSteps.list(list.getView()).getAdapter().getCount());

        app.click(R.id.addNew);
        assertTrue(app.current() instanceof ProjectsCreateStage1);
        app.click(R.id.nextButton);
        // Tapping Next with an empty name stays on stage 1 and reports the missing name as a
        // toast.
        assertEquals("Kindly enter the Name.", ShadowToast.getTextOfLatestToast());

        app.type(R.id.name, "Hill Residency");
        app.type(R.id.mobile, "9876543210");
        ((Spinner) app.view(R.id.entityTypeSpinner)).setSelection(1);
        app.idle();
        app.click(R.id.nextButton);
        // Saving returns to the list, and the loop below then requires one server record carrying
        // both the typed name and the mobile.
        app.waitUntil("the project list again", () -> app.current() instanceof ProjectsList);
        boolean uploaded = false;
        for (JsonObject r : app.server.records("res_projects"))
            uploaded |= r.get("name").getAsString().equals("Hill Residency") && r.get("mobile").getAsString().equals("9876543210");
        assertTrue(uploaded);
        // The box "Same Phone Number" starts checked, so the new project's row shows its number.
        AbsListView rows = AppSteps.list(app.current().getView());
        String phone = null;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built with getView rather than read from the list's children, so rows
            // not laid out are still checked; phone stays null, and the assert fails, if no row is
            // named Hill Residency.
            View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.influencerName)).getText().toString().equals("Hill Residency"))
                phone = ((TextView) row.findViewById(R.id.phoneNumber)).getText().toString();
        }
        assertEquals("9876543210", phone);

        // A project's status, changed on its page, is the server project's status.
        AppSteps.tapRow(app, AppSteps.list(app.current().getView()), 0);
        // The id of the opened project, used to pick its record out of the server's records.
        int id = ((ProjectDetails) app.current()).projectID;
        app.click(R.id.projectStatus);
        // The status editor is a popup window, so its views come from the latest popup's content
        // view and not from the activity.
        View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((Spinner) popup.findViewById(R.id.statusSpinner)).setSelection(1);
        app.idle();
        popup.findViewById(R.id.submit).performClick();
        app.waitUntil("the server's project status", () -> {
            for (JsonObject r : app.server.records("res_projects"))
                if (r.get("id").getAsInt() == id && r.has("project_status")) return r.get("project_status").getAsString().equals("Won");
            return false;
        });
    }

    /** A mandatory text answer typed and saved without leaving its field counts as answered. */
    @Test
    public void typedMandatoryAnswerSavesTheProject() {
        app.server.setModules("module_retailer", "module_user_territory", "module_projects", "module_profiling");
        // Serves a mandatory text question for partner type project, Site, so saving the new
        // project goes through the questionnaire instead of straight back to the list.
        AppSteps.serveMandatoryTextQuestionnaire(app, "project", "Site");
        app.loginToHome();

        app.openFromHomeGrid("Projects");
        app.click(R.id.addNew);
        app.type(R.id.name, "Hill Residency");
        app.type(R.id.mobile, "9876543210");
        ((Spinner) app.view(R.id.entityTypeSpinner)).setSelection(1);
        app.idle();
        app.click(R.id.nextButton);
        // The message prints the current screen when it is not the questionnaire.
        assertTrue(String.valueOf(app.current()), app.current() instanceof ProjectCreateQuestionaire);
        AppSteps.typeFirstAnswerAndSave(app, ((ProjectCreateQuestionaire) app.current()).questionsList, "Apex Builders");
        // The project reaches the server only after the answer is saved; a record with the typed
        // name ends the wait.
        app.waitUntil("the project upload", () -> {
            for (JsonObject r : app.server.records("res_projects"))
                if (r.get("name").getAsString().equals("Hill Residency")) return true;
            return false;
        });
    }

    /** A new billing address's map picker opens at the phone's fix; after a rotation the picker is back at that point. */
    @Test
    public void addressLocationPickerComesBackAfterARotation() {
        // feature_add_project_billing is added here for the billing address control on the project
        // page.
        app.server.setModules("module_retailer", "module_user_territory", "module_projects", "feature_add_project_billing");
        JsonObject project = new JsonObject();
        project.addProperty("name", "Green Towers");
        project.addProperty("partner_type", "project");
        project.addProperty("active", true);
        project.addProperty("user_id", 7);
        app.server.put("res_projects", project);
        app.loginToHome();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.05);
        here.setLongitude(77.6);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated after login and before the project page opens: 13.05, 77.6, 5 m
        // accuracy and the current time, so it is recent when the picker reads it.
        shadowOf((LocationManager) app.main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        app.openFromHomeGrid("Projects");
        AppSteps.tapRow(app, AppSteps.list(app.current().getView()), 0);
        app.click(R.id.addNewBillingAddress);
        shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.locationPicker).performClick();
        app.idle();
        app.rotate();
        // The picker is looked up again by its tag after the rotation instead of being kept from
        // before it.
        LocationPicker picker = (LocationPicker) app.main.getSupportFragmentManager().findFragmentByTag("LocationPicker");
        assertTrue(picker.getDialog().isShowing());
        // Both sides are joined into one string, so "13.05,77.6" must match exactly, with none of
        // the tolerance a double comparison would allow.
        assertEquals(13.05 + "," + 77.6, picker.latitude + "," + picker.longitude);
    }
}
