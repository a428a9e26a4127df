/*
 * Tests the Track list against the test server. The track helper seeds tracks for one sales
 * officer into retail_so_tracks, and the list's sync is expected to store only the two recent
 * ones. Opening a track with no fixes passes through a confirmation dialog and ends in an
 * empty-track message. FetchAndShowTrack on a track with one server fix stores that fix and opens
 * TrackmapView. A second test opens the map offline for a beat and checks that a filter tap leaves
 * it on screen.
 */
package com.renroza.salesdiary.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackLogDB;

import in.renroza.base.utils.OEDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Track module syncs the team's recent tracks; a track's fixes are fetched when it is opened. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class TrackListTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Puts one track on the server with the same value as start and end, so the single start value
     * sets how old the track is.
     */
    private void track(int id, String start) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("name", "Track " + id);
        t.addProperty("salesofficer_id", 7);
        t.addProperty("start_date", start);
        t.addProperty("end_date", start);
        app.server.put("retail_so_tracks", t);
    }

    @Test
    public void syncsRecentTracksAndFetchesATracksFixes() throws Exception {
        // With day offsets 1 and 2, these two tracks fall inside the synced range.
        track(61, OEDate.getDayBefore(1) + " 08:00:00");
        track(62, OEDate.getDayBefore(2) + " 08:00:00");
        track(63, OEDate.getDayBefore(40) + " 08:00:00");   // older than the 31 days the list syncs
        JsonObject fix = new JsonObject();
        fix.addProperty("id", 601);
        fix.addProperty("track_id", 61);
        fix.addProperty("type", "gps");
        // The only fix on the server belongs to track 61; track 62 has none.
        app.server.put("retail_so_track_logs", fix);
        app.loginToHome();

        TrackList list = app.open(new TrackList());
        list.syncTracks();   // the list's Sync menu
        // Polls until the two recent tracks are stored; syncing track 63 as well would make the
        // count 3.
        app.waitUntil("the track sync", () -> new SalesOfficerTrackDB(app.main).count() == 2);

        // A track with no fixes on the phone or the server: asked, fetched, reported empty.
        list.OnChildItemClickedEvent(new SalesOfficerTrackDB(app.main).select(62));
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Do you wish to sync this data?"));
        // button1 is the dialog's positive button, which accepts the fetch.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        app.waitUntil("the empty track", () -> app.dialogText().contains("No data for track"));

        // Fetches track 61 directly; the map opens only after its fix is stored.
        TrackList.FetchAndShowTrack(app.main, 61, 0);
        app.waitUntil("the track map", () -> app.current() instanceof TrackmapView);
        // Exactly one fix is stored for track 61, the one put on the server.
        assertEquals(1, new SalesOfficerTrackLogDB(app.main).select("track_id = ?", new String[]{"61"}).size());
    }

    @Test
    public void beatMapBeforeAnyTrackTakesAFilterTap() throws Exception {
        app.loginToHome();
        // A static flag that the map reads.
        MainActivity.hasConnection = false;   // offline: the map asks the server for nothing
        Bundle b = new Bundle();   // a beat's Map View before its track has started
        b.putInt("id", 0);
        b.putInt("beat_plan_id", 1);
        app.main.startChildFragment(new TrackmapView(), b, true);
        app.idle();
        app.click(R.id.beat_map_filter_orders);
        // The tap must leave the map showing, neither closing it nor opening another screen.
        assertTrue(app.current() instanceof TrackmapView);
    }
}
