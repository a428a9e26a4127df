package com.renroza.salesdiary.registrationwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.login.LeadRegistrationTest;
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
 * An IT Admin's first login to a company not yet set up lands in the package wizard; the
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
        // A package's info control shows, and Next has a word.
        GridView grid = (GridView) app.view(R.id.package_select_gridview);
        app.idle();
        assertTrue(grid.getChildAt(0).findViewById(R.id.package_select_item_info).getHeight() > 0);
        assertEquals("Next", ((TextView) app.view(R.id.package_select_next)).getText().toString());
        // BACK from a package's info returns to the packages.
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

    /**
     * After the sign-up: the intro (Next four times), the sign-up submitted, "OK" on its
     * thank-you popup opens the login; the IT Admin's first login reaches the packages, and BACK
     * from a package's info returns to them.
     */
    @Test
    public void afterTheSignUpBackFromAPackagesInfoReturnsToThePackages() {
        LeadRegistrationTest.toTheSignUpQuestions(app);
        // Each of the six questions answered with its first option.
        for (int q = 1; q <= 6; q++) {
            ((ViewGroup) ((ViewGroup) app.view(R.id.reg_answers)).getChildAt(0)).getChildAt(0).performClick();
            app.idle();
            app.click(q < 6 ? R.id.assessment_next : R.id.btn_submitrequest);
        }
        app.waitUntil("the thank-you popup", () -> shadowOf(app.main.getApplication()).getLatestPopupWindow() != null
                && shadowOf(app.main.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow thanks = shadowOf(app.main.getApplication()).getLatestPopupWindow();
        app.idleFor(1600);
        thanks.getContentView().findViewById(R.id.btn_yes).performClick();
        app.idle();
        app.enterCompanyKey(AppHarness.KEY);
        app.enterUserAndPassword(AppHarness.USER, AppHarness.PASSWORD);
        app.waitUntil("the package list", () -> app.main.findViewById(R.id.package_select_gridview) != null
                && ((GridView) app.view(R.id.package_select_gridview)).getAdapter() != null);
        GridView grid = (GridView) app.view(R.id.package_select_gridview);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.package_select_item_info).performClick();
        app.idle();
        app.main.onBackPressed();
        app.idle();
        assertFalse(app.main.isFinishing());
        app.waitUntil("the package list again", () -> app.main.findViewById(R.id.package_select_gridview) != null
                && ((GridView) app.view(R.id.package_select_gridview)).getAdapter() != null);
    }
}
