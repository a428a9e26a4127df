package com.renroza.salesdiary.base.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.dashboard.SalespersonDashboard;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.mapping.TrackDeviceList;
import com.renroza.salesdiary.mapping.TrackDeviceMap;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackLogDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The track sync uploads the phone's track logs when the server's device record switches track logging on.
 * The dashboard's tracking icon then lists the phone as the user's device, and its last uploaded fix opens on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class TrackLogUploadTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "module_distributor", "module_my_dashboard", "module_track");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void trackSyncUploadsTheTrackLogs() throws Exception {
        app.loginToHome();
        // the day's track and two fixes the tracker logged on it, uploaded as one log with the second in its log array
        LocationTracker tracker = MainActivity.getLocationTracker();
        tracker.CheckTrack();
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(13.035);
        fix.setLongitude(77.597);
        new SalesOfficerTrackLogDB(app.main).Log(fix, tracker.get_Track_Id());
        fix.setLatitude(13.041);
        fix.setLongitude(77.589);
        new SalesOfficerTrackLogDB(app.main).Log(fix, tracker.get_Track_Id());
        SalesOfficerTrackService.performSync(app.main);
        assertEquals(1, app.server.records("retail_so_track_logs").size());

        app.open(new SalespersonDashboard());   // the drawer's My DashBoard
        app.click(R.id.img_tracking);
        app.waitUntil("the device list", () -> app.current() instanceof TrackDeviceList);
        ListView devices = (ListView) app.current().getView();
        assertEquals(1, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertTrue(((TextView) row.findViewById(R.id.device_imei)).getText().toString().startsWith(DeviceDB.GetDeviceName(app.main)));
        row.findViewById(R.id.device_salesdiary).performClick();
        app.waitUntil("the device map", () -> app.current() instanceof TrackDeviceMap);
        JSONObject location = new JSONObject(app.current().getArguments().getString("location"));
        assertEquals(13.041, location.getDouble("latitude"), 1e-9);
        assertEquals(77.589, location.getDouble("longitude"), 1e-9);
    }

    /** Recording started on the tracker the app has built switches tracking on. */
    @Test
    public void startRecordingOnTheBuiltTrackerSwitchesTrackingOn() throws Exception {
        app.loginToHome();
        LocationTracker tracker = MainActivity.getLocationTracker();
        tracker.startRecording();
        assertTrue(tracker.isTrackingEnabled);
    }
}
