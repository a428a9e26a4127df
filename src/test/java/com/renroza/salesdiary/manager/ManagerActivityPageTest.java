/*
 * Drives the My Activity page end to end under Robolectric. Each test logs in with the
 * user-activity module on and seeds activity types of action type UserActivity into
 * BeatActivityTypeDB. It then saves entries through the mark helper and checks the stored rows in
 * ManagerActivityDB and the page adapter's groups in week and day views. The default locale is
 * process-wide state, so the second test restores it in a finally block.
 */
package com.renroza.salesdiary.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** My Activity records the user's own activities and shows them by week and day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ManagerActivityPageTest {
    /**
     * The harness for one test: app.main is the activity under test and app.server the server it
     * syncs with; a new one is started in every setUp and stopped in tearDown.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.server.setModules("module_retailer", "module_beatplan", "module_user_activity");
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Fills one entry in the Add popup, confirms it with Yes and returns the popup's content view
     * so the caller can check its layout or close it. The type is a spinner position; position 0
     * is the case the first test expects to be refused.
     */
    private View mark(int type, String note) throws Exception {
        // The page's Add menu.
        ManagerActivityDB.showMarkManagerActivityPopup(app.main);
        // Lets the popup show before it is fetched as the application's latest popup window.
        app.idle();
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((Spinner) popup.findViewById(R.id.spn_activity)).setSelection(type);
        ((EditText) popup.findViewById(R.id.et_note)).setText(note);
        // Runs 1600 ms of queued work before Yes is tapped.
        app.idleFor(1600);
        popup.findViewById(R.id.btn_yes).performClick();
        // Runs the work queued by the Yes click before the popup is handed back.
        app.idle();
        return popup;
    }

    @Test
    public void activitiesAreRecordedAndShownByPeriod() throws Exception {
        // Seeds ids 21 and 22 marked SYNCED, so they are stored as records already on the server.
        BeatActivityTypeDB types = new BeatActivityTypeDB(app.main);
        for (Object[] t : new Object[][]{{21, "Training"}, {22, "Office Work"}}) {
            OEValues v = new OEValues();
            v.put("id", t[0]);
            v.put("name", t[1]);
            v.put("action_type", "UserActivity");
            types.create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }
        ManagerActivityPage page = app.open(new ManagerActivityPage());

        // Position 0 carries no valid type, so the save is refused with an error dialog and no
        // row.
        View popup = mark(0, "no type chosen");
        // Yes and No stand after the form
        AppHarness.assertBelow(popup.findViewById(R.id.manager_activity_date), popup.findViewById(R.id.btn_yes));
        assertTrue(app.dialogText(), app.dialogText().contains("Please Select Valid activity Type"));
        // Both the error dialog and the popup are closed before the next entry opens its own
        // popup.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(app.main.getApplication()).getLatestPopupWindow().dismiss();

        mark(1, "dealer training");
        mark(2, "reports");
        // The refused first entry added nothing, so two saves give a count of 2, not 3.
        app.waitUntil("the activities", () -> new ManagerActivityDB(app.main).count() == 2);

        app.click(R.id.activity_mode_week);
        ExpandableListView list = (ExpandableListView) app.view(R.id.manager_activity_list);
        // Both entries fall in the first group of the week view.
        assertEquals(2, page.managerActivityAdapter.getChildrenCount(0));
        app.click(R.id.activity_prev);   // the week before: nothing
        // A week with no activities leaves the list with no adapter at all, so the check is for
        // null rather than an empty group.
        assertNull(list.getExpandableListAdapter());
        app.click(R.id.activity_mode_day);
        // Switching to day mode shows the same two entries in group 0.
        assertEquals(2, page.managerActivityAdapter.getChildrenCount(0));
    }

    @Test
    public void activitiesShowWhenTheLanguageWritesOtherDigits() throws Exception {
        OEValues v = new OEValues();
        v.put("id", 21);
        v.put("name", "Training");
        v.put("action_type", "UserActivity");
        new BeatActivityTypeDB(app.main).create(v, OEDatabase.SYNC_STATUS.SYNCED);
        // Kept so the finally block can put it back; the default locale would otherwise leak into
        // later tests.
        Locale before = Locale.getDefault();
        // Set before the page opens, so all of its date text is written in this locale.
        Locale.setDefault(new Locale("fa"));   // Persian digits
        try {
            ManagerActivityPage page = app.open(new ManagerActivityPage());
            mark(1, "dealer training");
            app.waitUntil("the activity", () -> new ManagerActivityDB(app.main).count() == 1);
            app.click(R.id.activity_mode_day);
            // One child in group 0 shows that the day view still matched the stored entry under
            // this locale.
            assertEquals(1, page.managerActivityAdapter.getChildrenCount(0));
        } finally {
            Locale.setDefault(before);
        }
    }
}
