/*
 * Tests merchandising started from the retailer visit. Each test puts planograms linked to partner
 * 11, marks that partner as allowing merchandise, logs in and visits the first beat retailer. It
 * then taps the planogram card's start row, which opens StartMerchandise and stores a
 * MerchandiseMasterDB session. The first test checks the rule for completing, writes MerchandiseDB
 * lines that satisfy it and submits, expecting the master and both lines on the server, linked by
 * master_id. The other tests check that a cancelled checkpoint's photo does not carry over to the
 * next checkpoint, and that a rotation reuses the stored session.
 */
package com.renroza.salesdiary.merchandise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/** On the retailer visit the planogram card starts a merchandising session over the retailer's planograms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MerchandiseTest {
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
    public void planogramCardStartsSession() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "module_merchandise");
        // Two active planograms, each linked to retailer 11 through a partner_planogram_rels
        // record.
        for (int id : new int[]{1, 2}) {
            JsonObject planogram = new JsonObject();
            planogram.addProperty("id", id);
            planogram.addProperty("name", id == 1 ? "Front shelf" : "Counter display");
            planogram.addProperty("code", "PL" + id);
            planogram.addProperty("active", true);
            // config_json is sent as a string holding an empty JSON object, not as an object.
            planogram.addProperty("config_json", "{}");
            app.server.put("retail_planograms", planogram);
            JsonObject rel = new JsonObject();
            rel.addProperty("partner_id", 11); // Sri Ganesh Stores, the beat's first retailer
            rel.addProperty("planogram_id", id);
            app.server.put("partner_planogram_rels", rel);
        }
        JsonObject retailer = new JsonObject();
        retailer.addProperty("id", 11);
        retailer.addProperty("allow_merchandise", true);
        app.server.put("res_partners", retailer);
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);

        // The planogram card is reached through the parent of its step-count view.
        View card = (View) app.view(R.id.planogramStepCount).getParent();
        card.performClick();
        app.idle();
        // The sessions list sits inside the card and is filled by the click above.
        RecyclerView sessions = ((ViewGroup) card).findViewById(R.id.rvMerchandise);
        // The row is created and bound by hand through the adapter instead of being taken from a
        // laid-out RecyclerView.
        RecyclerView.ViewHolder start = sessions.getAdapter().createViewHolder(sessions, sessions.getAdapter().getItemViewType(0));
        sessions.getAdapter().bindViewHolder(start, 0);
        assertEquals(View.VISIBLE, start.itemView.findViewById(R.id.btl_card_view).getVisibility());
        // Tapping the start row creates the session and opens StartMerchandise.
        start.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
        assertTrue(app.current() instanceof StartMerchandise);
        // One master row for partner 11 shows that starting made exactly one session.
        assertEquals(1, new MerchandiseMasterDB(app.main).select("partner_id = ?", new String[]{"11"}).size());
        RecyclerView planograms = (RecyclerView) app.view(R.id.planogramsRV);
        // Both linked planograms are listed as checkpoints.
        assertEquals(2, planograms.getAdapter().getItemCount());

        app.view(R.id.submit).performClick(); // no checkpoint done yet
        app.idle();
        // Completing is refused with this toast while any checkpoint has no line.
        assertEquals("Complete all the check points before completing.", ShadowToast.getTextOfLatestToast());

        // both planograms done: End Merchandising asks for comments, and Submit stands below them
        int master = new MerchandiseMasterDB(app.main).select("partner_id = ?", new String[]{"11"}).get(0).getInt("id");
        // One MerchandiseDB line per planogram, with the master, partner, current user and month
        // period, marks each checkpoint as done.
        for (int id : new int[]{1, 2}) {
            in.renroza.base.orm.OEValues line = new in.renroza.base.orm.OEValues();
            line.put("master_id", master);
            line.put("planogram_id", id);
            line.put("partner_id", 11);
            line.put("salesman_id", in.renroza.base.user.OEUser.current(app.main).getUserId());
            line.put("period_id", com.renroza.salesdiary.master.JcPeriodDB.getMonthPeriodId(app.main));
            new MerchandiseDB(app.main).create(line);
        }
        app.view(R.id.submit).performClick();
        app.idle();
        // End Merchandising opens as a popup window.
        View end = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        AppHarness.assertBelow(end.findViewById(R.id.merchEndDetails), end.findViewById(R.id.submit));

        // Submit uploads the session and leaves it and the visit: back on the beat's retailers, with no throw
        ((android.widget.EditText) end.findViewById(R.id.merchEndDetails)).setText("Shelves set");
        end.findViewById(R.id.submit).performClick();
        // Submit leaves both the session and the visit, so the test waits for the beat's retailers
        // list.
        app.waitUntil("the beat retailers", () -> app.current() instanceof NewBeatScheduleRetailersList);
        // Runs a further second of queued work, then checks that the screen did not change
        // afterwards.
        app.idleFor(1000);
        assertTrue(app.current() instanceof NewBeatScheduleRetailersList);
        JsonObject sent = app.server.records("merchandise_masters").get(0);
        // The typed comment is sent inside the master's config_json.
        assertTrue(sent.toString(), sent.get("config_json").toString().contains("Shelves set"));
        for (JsonObject sentLine : app.server.records("retail_merchandises"))
            assertEquals(sent.get("id"), sentLine.get("master_id"));
        assertEquals(2, app.server.records("retail_merchandises").size());
    }

    /** A before photo taken for one checkpoint and cancelled is not the next checkpoint's photo: its popup still asks for one. */
    @Test
    public void nextCheckpointAsksForItsOwnPhoto() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "module_merchandise");
        for (int id : new int[]{1, 2}) {
            // The same two planograms and links as in the first test, written as lenient JSON.
            app.server.put("retail_planograms", com.google.gson.JsonParser.parseString("{id:" + id + ",name:'Shelf " + id + "',code:'PL" + id + "',active:true,config_json:'{}'}").getAsJsonObject());
            app.server.put("partner_planogram_rels", com.google.gson.JsonParser.parseString("{partner_id:11,planogram_id:" + id + "}").getAsJsonObject());
        }
        app.server.put("res_partners", com.google.gson.JsonParser.parseString("{id:11,allow_merchandise:true}").getAsJsonObject());
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);
        View card = (View) app.view(R.id.planogramStepCount).getParent();
        card.performClick();
        app.idle();
        RecyclerView sessions = ((ViewGroup) card).findViewById(R.id.rvMerchandise);
        RecyclerView.ViewHolder start = sessions.getAdapter().createViewHolder(sessions, sessions.getAdapter().getItemViewType(0));
        sessions.getAdapter().bindViewHolder(start, 0);
        start.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();

        // the first checkpoint: Next, its before photo, then Cancel
        View popup = performPopup(0);
        // Next moves the popup to the before-photo step.
        popup.findViewById(R.id.submit).performClick();
        // Writes a small JPEG into the cache directory under the name of the cropped image file.
        File photo = new File(app.main.getCacheDir(), "croppedImg.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // onActivityResult is protected on Activity, so it is called through reflection with
        // setAccessible.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // Delivers the file as a crop result with request code 69 and RESULT_OK, its URI set in
        // the crop output extra.
        result.invoke(app.main, 69, Activity.RESULT_OK, new Intent().putExtra("com.yalantis.ucrop.OutputUri", Uri.fromFile(photo)));
        app.idle();
        // Closes the first checkpoint's popup after its photo was taken.
        popup.findViewById(R.id.cancel).performClick();

        // the second checkpoint, with no photo taken: Next stays on the photo step
        popup = performPopup(1);
        popup.findViewById(R.id.submit).performClick();
        // The second tap tries to leave the photo step with no photo taken.
        popup.findViewById(R.id.submit).performClick();
        assertEquals("Upload Image before proceeding..", ShadowToast.getTextOfLatestToast());
        // stage2 still showing means the popup stayed on the photo step.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.stage2).getVisibility());
    }

    /** The screen built again (here by a rotation) without a session id finds today's session and makes no second one. */
    @Test
    public void rebuiltScreenKeepsTodaysSession() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "module_merchandise");
        app.server.put("retail_planograms", com.google.gson.JsonParser.parseString("{id:1,name:'Shelf 1',code:'PL1',active:true,config_json:'{}'}").getAsJsonObject());
        app.server.put("partner_planogram_rels", com.google.gson.JsonParser.parseString("{partner_id:11,planogram_id:1}").getAsJsonObject());
        app.server.put("res_partners", com.google.gson.JsonParser.parseString("{id:11,allow_merchandise:true}").getAsJsonObject());
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);
        View card = (View) app.view(R.id.planogramStepCount).getParent();
        card.performClick();
        app.idle();
        RecyclerView sessions = ((ViewGroup) card).findViewById(R.id.rvMerchandise);
        RecyclerView.ViewHolder start = sessions.getAdapter().createViewHolder(sessions, sessions.getAdapter().getItemViewType(0));
        sessions.getAdapter().bindViewHolder(start, 0);
        start.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();

        // Rebuilds the screen the way a configuration change does.
        app.rotate();
        // Still one master for partner 11, so the rebuilt screen reused the session instead of
        // adding one.
        assertEquals(1, new MerchandiseMasterDB(app.main).select("partner_id = ?", new String[]{"11"}).size());
    }

    /** Taps Perform on the planogram row at this position and returns the popup it opens. */
    private View performPopup(int position) {
        RecyclerView planograms = (RecyclerView) app.view(R.id.planogramsRV);
        // Builds and binds the row through the adapter, as with the sessions list.
        RecyclerView.ViewHolder row = planograms.getAdapter().createViewHolder(planograms, planograms.getAdapter().getItemViewType(position));
        planograms.getAdapter().bindViewHolder(row, position);
        row.itemView.findViewById(R.id.performMerchandise).performClick();
        app.idle();
        // The Perform tap opens the checkpoint popup as the application's latest popup window.
        return org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
    }
}
