package com.renroza.salesdiary.registrationwizard;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * S07: an IT Admin's first login to a company not yet set up lands in the package wizard; the
 * custom setup sends the chosen packages to create_roles with setup type "custom", then logs in again to home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CompanySetupTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // The seed company is new and its user the IT Admin.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File(StandInServer.SEED).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonObject("company").addProperty("registration_state", "new");
        seed.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("role", "IT Admin");
        File f = File.createTempFile("seed", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        app = AppHarness.start(f.getPath());
        PackageSelect.selectedpackages.clear();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void customSetupCreatesRolesForChosenPackagesAndLogsIn() {
        app.launch(); // the first launch: the intro shows over the login and is closed
        app.enterCompanyKey(AppHarness.KEY);
        app.enterUserAndPassword(AppHarness.USER, AppHarness.PASSWORD);
        app.waitUntil("the package list", () -> app.main.findViewById(R.id.package_select_gridview) != null
                && ((GridView) app.view(R.id.package_select_gridview)).getAdapter() != null);
        // BACK from a package's info returns to the packages.
        GridView grid = (GridView) app.view(R.id.package_select_gridview);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.package_select_item_info).performClick();
        app.idle();
        app.main.onBackPressed();
        app.waitUntil("the package list again", () -> app.main.findViewById(R.id.package_select_gridview) != null
                && ((GridView) app.view(R.id.package_select_gridview)).getAdapter() != null);
        // The seed's packages are listed; the first is preselected, tapping Orders adds it.
        assertEquals(3, ((GridView) app.view(R.id.package_select_gridview)).getAdapter().getCount());
        ((GridView) app.view(R.id.package_select_gridview)).performItemClick(null, 1, 1);
        app.click(R.id.package_select_next);
        ((RadioButton) app.view(R.id.setup_custom)).setChecked(true);
        app.click(R.id.setup_type_next);
        app.click(R.id.application_config_complete);
        app.waitUntil("create_roles", () -> app.server.lastBody("res_roles/create_roles") != null);
        JsonObject body = app.server.lastBody("res_roles/create_roles").getAsJsonObject();
        assertEquals("custom", body.get("setup_type").getAsString());
        assertEquals("(1,2)", body.get("packageids").getAsString());
        assertEquals("7", body.get("userid").getAsString());
        // The company is set up now: the wizard logs in again, through the master sync to home.
        app.waitUntil("home after the setup", () -> app.current() instanceof DashboardFragment);
    }
}
