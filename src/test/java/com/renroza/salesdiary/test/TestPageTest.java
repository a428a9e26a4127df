package com.renroza.salesdiary.test;

import static org.junit.Assert.assertEquals;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The test page runs its load test only on a developer device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class TestPageTest {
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
    public void loadTestNeedsDeveloperDevice() {
        app.loginToHome();
        // The test page has no opener in the tree; it is opened as a main screen.
        app.open(new TestFragment());
        // Start Test reads the counts, so it stands after them
        AppHarness.assertBelow(app.view(R.id.endcount), app.view(R.id.testButton));
        app.click(R.id.testButton);
        assertEquals("You do not have developer access", ShadowToast.getTextOfLatestToast());
    }
}
