/*
 * Drives the shelf photo flow under Robolectric, with each test logging in with the shelf analysis
 * feature enabled and a Shelf beat activity on the server, visiting the first beat retailer and
 * opening its shelf card. The card's Add row opens ShelfAnalysisAddFragment, and cropResult feeds
 * a cropped JPEG back to the activity before saving. The first test walks the save checks in
 * order: image first, then before-visibility, then a stored row with visibility medium. The second
 * checks that the save adds a row beside an existing one instead of changing it.
 */
package com.renroza.salesdiary.shelfanalysis;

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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On the retailer visit the shelf analysis card's Add opens the shelf photo form; a photo needs its visibility before it is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ShelfAnalysisTest {
    /**
     * Set in setUp before each test and stopped in tearDown after it; the UI steps, server data
     * and the local database are all reached through it.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The cropped photo as uCrop hands it back to the activity (request 69). */
    private void cropResult() throws Exception {
        // A real 40x30 JPEG is written into the cache directory, so there is a readable file
        // behind the URI handed back.
        File photo = new File(app.main.getCacheDir(), "croppedImg.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The file URI goes under the extra key uCrop's result intent uses for its output.
        Intent data = new Intent().putExtra("com.yalantis.ucrop.OutputUri", Uri.fromFile(photo));
        // onActivityResult is protected, so it is looked up on Activity and made accessible;
        // invoking it on app.main still dispatches to the activity's own override, with request
        // code 69 and RESULT_OK.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(app.main, 69, Activity.RESULT_OK, data);
        // Lets the work posted while handling the result finish before the next click.
        app.idle();
    }

    @Test
    public void shelfCardAddsShelfPhoto() throws Exception {
        // The shelf analysis feature flag is enabled together with the retailer, beat, product,
        // order and territory modules for this login.
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "feature_shelf_analysis");
        JsonObject shelfActivity = new JsonObject(); // the beat activity a shelf photo is recorded under
        shelfActivity.addProperty("id", 7);
        shelfActivity.addProperty("name", "Shelf Analysis");
        shelfActivity.addProperty("action_type", "Shelf");
        // Put before loginToHome, so the record is on the server when the login runs.
        app.server.put("beat_activity_types", shelfActivity);
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);

        // The shelf card is the parent of the step-count view; clicking it loads the rvShelf rows
        // the wait below checks for.
        View card = (View) app.view(R.id.shelfStepCount).getParent();
        card.performClick();
        // At least two rows must be present; row 0 is the Add entry used next.
        app.waitUntil("the shelf row", () -> ((RecyclerView) card.findViewById(R.id.rvShelf)).getAdapter().getItemCount() >= 2);
        RecyclerView shelf = card.findViewById(R.id.rvShelf);
        // Instead of waiting for layout, a view holder for row 0 is created and bound by hand, so
        // the click listener that bindViewHolder attaches is present on btl_card_view.
        RecyclerView.ViewHolder add = shelf.getAdapter().createViewHolder(shelf, shelf.getAdapter().getItemViewType(0));
        shelf.getAdapter().bindViewHolder(add, 0);
        add.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
        assertTrue(app.current() instanceof ShelfAnalysisAddFragment);

        // Saving with no photo at all triggers the first check.
        app.click(R.id.btnSave);
        assertTrue(app.dialogText(), app.dialogText().contains("Please upload or select the image."));
        app.clickInDialog("OK");

        // Tapping the main image starts the photo pick, and cropResult then delivers the cropped
        // file.
        app.click(R.id.render_mainimage);
        cropResult();
        // With a photo but no visibility chosen, the second check fires.
        app.click(R.id.btnSave);
        assertTrue(app.dialogText(), app.dialogText().contains("Please select the shelf before visibility"));
        app.clickInDialog("OK");

        // Choosing the medium before-visibility is the last thing missing, so this save goes
        // through.
        app.click(R.id.btnBeforeMedium);
        app.click(R.id.btnSave);
        // The assertion does not run at once: the local table is polled until exactly one row
        // exists.
        app.waitUntil("the saved photo", () -> new ShelfAnalysisDB(app.main).select().size() == 1);
        assertEquals("medium", new ShelfAnalysisDB(app.main).select().get(0).getString("visibility"));
    }

    /** A new shelf photo is a new record, even when a stored photo (here one from the retail audit) has no activity. */
    @Test
    public void newShelfPhotoLeavesStoredPhotoAlone() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "feature_shelf_analysis");
        // The same Shelf activity as in the first test, parsed from lenient Gson JSON with
        // unquoted keys and single quotes.
        app.server.put("beat_activity_types", com.google.gson.JsonParser.parseString("{id:7,name:'Shelf Analysis',action_type:'Shelf'}").getAsJsonObject());
        app.loginToHome();
        // After login but before the visit, a row with activity_id 0 and visibility high is
        // written straight into the local shelf table.
        in.renroza.base.orm.OEValues stored = new in.renroza.base.orm.OEValues();
        stored.put("activity_id", 0);
        stored.put("visibility", "high");
        new ShelfAnalysisDB(app.main).create(stored);
        AppSteps.visitFirstBeatRetailer(app);

        View card = (View) app.view(R.id.shelfStepCount).getParent();
        card.performClick();
        app.waitUntil("the shelf row", () -> ((RecyclerView) card.findViewById(R.id.rvShelf)).getAdapter().getItemCount() >= 2);
        RecyclerView shelf = card.findViewById(R.id.rvShelf);
        RecyclerView.ViewHolder add = shelf.getAdapter().createViewHolder(shelf, shelf.getAdapter().getItemViewType(0));
        shelf.getAdapter().bindViewHolder(add, 0);
        add.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
        app.click(R.id.render_mainimage);
        cropResult();
        app.click(R.id.btnBeforeMedium);
        app.click(R.id.btnSave);
        // Two rows after the save show that the new photo was inserted rather than written over
        // the stored one.
        app.waitUntil("the saved photo", () -> new ShelfAnalysisDB(app.main).select().size() == 2);
        // Exactly one row still has visibility high, which is the stored row, since the new photo
        // was saved as medium.
        assertEquals(1, new ShelfAnalysisDB(app.main).select("visibility = ?", new String[]{"high"}).size());
    }
}
