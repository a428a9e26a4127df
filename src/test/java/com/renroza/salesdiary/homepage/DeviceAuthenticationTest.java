/*
 * Checks that a device the server has turned off is stopped at the next launch. The test sets
 * authentication to false on the device's record on the test server and relaunches the app. It
 * then expects a denial dialog, and expects that closing it finishes MainActivity. Each test gets
 * a fresh harness in setUp, which tearDown stops.
 */
package com.renroza.salesdiary.homepage;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A device the server disables is stopped on the next start of the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DeviceAuthenticationTest {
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
    public void disabledDeviceCannotGoOn() {
        app.loginToHome();
        // The first tracking_devices record is taken as this device's own, and writing it back
        // with authentication false is what the relaunch is expected to read.
        JsonObject device = app.server.records("tracking_devices").get(0);
        device.addProperty("authentication", false);
        app.server.put("tracking_devices", device);
        // A new start of the app process, logged in.
        MainActivity.AuthentionCheckPerformed = false;
        // The device check can run again on this launch only because the static flag above was
        // cleared, since a static keeps its value from the earlier login in this process.
        app.launch();
        app.waitUntil("the device check", () -> app.dialogText().contains("Device authentication denied"));
        app.clickInDialog("Close");
        // Closing the denial dialog must finish MainActivity, which is how the device is kept from
        // going on.
        assertTrue(app.main.isFinishing());
    }
}
