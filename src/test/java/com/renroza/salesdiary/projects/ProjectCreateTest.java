package com.renroza.salesdiary.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowToast;

/** C04: the project list from the home grid; a new project is checked, saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ProjectCreateTest {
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
        app.server.setModules("module_retailer", "module_user_territory", "module_projects");
        JsonObject type = new JsonObject();
        type.addProperty("name", "Site");
        type.addProperty("type", "project");
        type.addProperty("active", true);
        app.server.put("res_partner_types", type);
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
        assertEquals(2, P5Steps.list(list.getView()).getAdapter().getCount());

        app.click(R.id.addNew);
        assertTrue(app.current() instanceof ProjectsCreateStage1);
        app.click(R.id.nextButton);
        assertEquals("Kindly enter the Name.", ShadowToast.getTextOfLatestToast());

        app.type(R.id.name, "Hill Residency");
        app.type(R.id.mobile, "9876543210");
        ((Spinner) app.view(R.id.entityTypeSpinner)).setSelection(1);
        app.idle();
        app.click(R.id.nextButton);
        app.waitUntil("the project list again", () -> app.current() instanceof ProjectsList);
        boolean uploaded = false;
        for (JsonObject r : app.server.records("res_projects"))
            uploaded |= r.get("name").getAsString().equals("Hill Residency") && r.get("mobile").getAsString().equals("9876543210");
        assertTrue(uploaded);
    }
}
