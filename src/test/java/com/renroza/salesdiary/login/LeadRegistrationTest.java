package com.renroza.salesdiary.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.firstapplaunch.FirstAppLaunchViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** S03: the first launch's intro, Skip, then the prospect's sign-up form goes from stage to stage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class LeadRegistrationTest {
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
    public void signUpGoesPastTheCompanyAndPersonalStages() {
        app.launch();
        FirstAppLaunchViewPager.firstAppLaunchPopup.getContentView().findViewById(R.id.tv_skip).performClick();
        app.idle();
        assertTrue(app.current() instanceof LeadRegistritation);
        app.type(R.id.edt_organizationname, "Acme Traders");
        app.type(R.id.edt_email, "buyer@acme.com");
        app.click(R.id.company_next);
        assertEquals(View.VISIBLE, app.view(R.id.registration_stage2).getVisibility());
        app.type(R.id.edt_username, "Asha");
        app.type(R.id.edt_number, "9876543210");
        app.click(R.id.personal_next);
        assertEquals(View.VISIBLE, app.view(R.id.registration_stage3).getVisibility());
    }
}
