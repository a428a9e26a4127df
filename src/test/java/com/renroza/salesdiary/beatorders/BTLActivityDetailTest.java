/*
 * Checks the visit's activity card for BTL activities. Two BTL activity types are seeded, then the
 * card's add row is tapped first for a negative retailer id and then for retailer 11. The negative
 * id gets a dialog that asks for a sync first. Retailer 11 gets a popup whose yes button opens
 * BTLActivityDetail on the first type. The detail screen's end button stores the typed feedback
 * and an end time on the retailer's beat-orders row.
 */
package com.renroza.salesdiary.beatorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.retailer.ActivityAdapter;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The visit's activity card starts a BTL activity, and its detail screen ends it with feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BTLActivityDetailTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // Every test here starts already logged in to home.
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The activity card's add row, as the retailer visit screen shows it for this retailer. */
    private void tapAddActivity(int retailerId) {
        // A one-row list holding an empty OEDataRow gives the adapter a position 0 to bind. The
        // retailer id passed in decides which path the tap takes.
        ActivityAdapter adapter = new ActivityAdapter(app.main, Collections.singletonList(new OEDataRow()), retailerId, 0, 0, true, null);
        RecyclerView rv = new RecyclerView(app.main);
        rv.setLayoutManager(new LinearLayoutManager(app.main));
        rv.setAdapter(adapter);
        // Without a layout pass, findViewHolderForAdapterPosition would have no holder for
        // position 0 and would return null.
        AppHarness.layOut(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
    }

    @Test
    public void btlActivityIsStartedAndEnded() throws Exception {
        BeatActivityTypeDB types = new BeatActivityTypeDB(app.main);
        // Sequences 1 and 2 put Wall Painting first. Wall Painting is the type the detail screen
        // must show when the popup is confirmed without a change.
        for (Object[] t : new Object[][]{{31, "Wall Painting", 1}, {32, "Shop Branding", 2}}) {
            OEValues v = new OEValues();
            v.put("id", t[0]);
            v.put("name", t[1]);
            v.put("action_type", "BTL");
            v.put("sequence", t[2]);
            types.create(v, OEDatabase.SYNC_STATUS.SYNCED);
        }

        tapAddActivity(-4);   // a retailer made on the phone and not yet synced
        assertTrue(app.dialogText(), app.dialogText().contains("Kindly sync the retailer before adding"));
        // The dialog is closed before the second tap so it does not stay on top of the popup.
        ShadowDialog.getLatestDialog().dismiss();

        tapAddActivity(11);
        View popup = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // These checks read the popup top to bottom: type, then activity spinner, then the yes
        // button.
        AppHarness.assertBelow(popup.findViewById(R.id.btlType), popup.findViewById(R.id.activity_spinner));
        AppHarness.assertBelow(popup.findViewById(R.id.activity_spinner), popup.findViewById(R.id.yes_button));
        // Waits 1600 ms before tapping yes, the same pause these tests use before other popup
        // clicks.
        app.idleFor(1600);
        popup.findViewById(R.id.yes_button).performClick();
        app.idle();
        assertTrue(app.current() instanceof BTLActivityDetail);
        assertEquals("Wall Painting", ((android.widget.TextView) app.view(R.id.activity_type)).getText().toString());

        assertEquals("Feedback", String.valueOf(((android.widget.EditText) app.view(R.id.feedback_txt)).getHint()));
        app.type(R.id.feedback_txt, "wall done at the front");
        app.click(R.id.cancelNumButton);   // ends the activity
        // The first row found for retailer 11 is read, so this test's BTL activity must be that
        // row.
        OEDataRow btl = new BeatOrdersDB(app.main).select("retailer_id = ?", new String[]{"11"}).get(0);
        assertEquals("wall done at the front", btl.getString("comments"));
        assertNotNull(btl.getString("end_time"));
    }
}
