package com.renroza.salesdiary.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/** The first launch's intro, Skip, then the prospect's sign-up form goes from stage to stage. */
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

    /**
     * BACK in the sign-up after the intro (Next four times): it steps back through the
     * questions and the stages; from the first stage it opens the login, where BACK closes the app.
     */
    @Test
    public void backStepsThroughTheSignUpThenOpensTheLogin() {
        toTheSignUpQuestions(app);
        // The first question answered, on to the second.
        ((ViewGroup) ((ViewGroup) app.view(R.id.reg_answers)).getChildAt(0)).getChildAt(0).performClick();
        app.idle();
        app.click(R.id.assessment_next);
        assertEquals("2/6", ((TextView) app.view(R.id.question_no)).getText().toString());
        app.main.onBackPressed();
        app.idle();
        assertEquals("1/6", ((TextView) app.view(R.id.question_no)).getText().toString());
        app.main.onBackPressed();
        app.idle();
        assertEquals(View.VISIBLE, app.view(R.id.registration_stage3).getVisibility());
        app.main.onBackPressed();
        app.idle();
        assertEquals(View.VISIBLE, app.view(R.id.registration_stage2).getVisibility());
        app.main.onBackPressed();
        app.idle();
        assertEquals(View.VISIBLE, app.view(R.id.registration_stage1).getVisibility());
        // BACK from the first stage: the login.
        app.main.onBackPressed();
        app.idle();
        assertFalse(app.main.isFinishing());
        assertTrue(app.current() instanceof Login);
        // BACK on the login closes the app.
        app.main.onBackPressed();
        app.idle();
        assertTrue(app.main.isFinishing());
    }

    /** From the first launch: the intro's Next four times opens the sign-up; its three stages filled, the questions show. */
    public static void toTheSignUpQuestions(AppHarness app) {
        app.launch();
        View intro = FirstAppLaunchViewPager.firstAppLaunchPopup.getContentView();
        for (int i = 0; i < 4; i++) {
            intro.findViewById(R.id.tv_next).performClick();
            app.idle();
        }
        assertTrue(app.current() instanceof LeadRegistritation);
        app.type(R.id.edt_organizationname, "Acme Traders");
        app.type(R.id.edt_email, "buyer@acme.com");
        app.click(R.id.company_next);
        app.type(R.id.edt_username, "Asha");
        app.type(R.id.edt_number, "9876543210");
        app.click(R.id.personal_next);
        app.click(R.id.cmpny_next);
    }
}
