package com.renroza.salesdiary.base.tracking;

import static org.junit.Assert.assertEquals;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackLogDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** B18: the track sync uploads the phone's track logs when the server's device record switches track logging on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class TrackLogUploadTest {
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
    public void trackSyncUploadsTheTrackLogs() throws Exception {
        app.loginToHome();
        // the day's track and a fix the tracker logged on it
        LocationTracker tracker = MainActivity.getLocationTracker();
        tracker.CheckTrack();
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(13.035);
        fix.setLongitude(77.597);
        new SalesOfficerTrackLogDB(app.main).Log(fix, tracker.get_Track_Id());
        SalesOfficerTrackService.performSync(app.main);
        assertEquals(1, app.server.records("retail_so_track_logs").size());
    }
}
