package com.renroza.salesdiary.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A managed company key of a white-label company makes the login screen offer that company's launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class WhiteLabelSwitchTest {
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
    public void managedKeyOffersCompanyLauncher() {
        Bundle restrictions = new Bundle();
        restrictions.putString("companykey", "aspl");
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        app.launch();
        // Confirming ends the process (the user reopens the app from the new launcher entry), so the
        // test stops at the offer.
        app.waitUntil("the offer", () -> app.dialogText().contains("Welcome to Example SFA App"));
    }
}
