/*
 * Drives the influencer list reached from the home grid, and the creation flow behind its add
 * button. The first test checks that the two seeded influencers are listed and that Next without a
 * name is refused with a toast. It then checks that a named influencer reaches the server. The
 * second saves and uploads a located influencer through InfluencersDB and checks that the typed
 * street is kept. The third answers a mandatory profiling question before the influencer is
 * uploaded.
 */
package com.renroza.salesdiary.influencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The influencer list from the home grid; a new influencer is checked, saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class InfluencerCreateTest {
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
    public void newInfluencerIsCheckedSavedAndUploaded() {
        app.server.setModules("module_retailer", "module_user_territory", "module_influencer");
        JsonObject type = new JsonObject();
        type.addProperty("name", "Architect");
        type.addProperty("type", "influencer");
        type.addProperty("active", true);
        app.server.put("res_partner_types", type);
        for (String name : new String[]{"Asha Architect", "Ravi Mason"}) {
            JsonObject influencer = new JsonObject();
            influencer.addProperty("name", name);
            influencer.addProperty("partner_type", "influencer");
            influencer.addProperty("active", true);
            // Both seeded influencers carry user_id 7, and both are expected in the logged-in
            // user's list.
            influencer.addProperty("user_id", 7);
            app.server.put("res_influencers", influencer);
        }
        app.loginToHome();

        InfluencerList list = (InfluencerList) app.openFromHomeGrid("Influencer");
        // Both seeded influencers must be listed, so the count is 2.
        assertEquals(2, AppSteps.list(list.getView()).getAdapter().getCount());

        app.click(R.id.addNew);
        assertTrue(app.current() instanceof InfluencerCreateStage1);
        app.click(R.id.nextButton);
        assertEquals("Kindly enter the Name.", ShadowToast.getTextOfLatestToast());

        app.type(R.id.name, "Neha Designer");
        app.type(R.id.mobile, "9876543210");
        ((Spinner) app.view(R.id.entityTypeSpinner)).setSelection(1);
        // The idle lets the spinner's new selection be handled before Next is tapped.
        app.idle();
        app.click(R.id.nextButton);
        app.waitUntil("the influencer list again", () -> app.current() instanceof InfluencerList);
        boolean uploaded = false;
        for (JsonObject r : app.server.records("res_influencers"))
            uploaded |= r.get("name").getAsString().equals("Neha Designer") && r.get("mobile").getAsString().equals("9876543210");
        assertTrue(uploaded);
    }

    /** When the address lookup fails (here: no network to the map service), a new influencer with a location keeps the street typed for it. */
    @Test
    public void failedAddressLookupKeepsTheTypedStreet() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_influencer");
        app.loginToHome();
        in.renroza.base.orm.OEValues values = new in.renroza.base.orm.OEValues();
        values.put("name", "Neha Designer");
        values.put("partner_type", "influencer");
        values.put("street", "12 Park Road");
        values.put("partner_latitude", 13.04);
        values.put("partner_longitude", 80.24);
        InfluencersDB db = new InfluencersDB(app.main);
        db.create(values);
        // The record is created locally, then uploaded, and the address lookup from its latitude
        // and longitude fails, yet the local street must still read as typed.
        db.PerformUpload();
        assertEquals("12 Park Road", db.selectRaw("name = 'Neha Designer'").get(0).getString("street"));
    }

    /** A mandatory text answer typed and saved without leaving its field counts as answered. */
    @Test
    public void typedMandatoryAnswerSavesTheInfluencer() {
        app.server.setModules("module_retailer", "module_user_territory", "module_influencer", "module_profiling");
        // The questionnaire served for influencer type Architect has a mandatory text question,
        // which sends creation on to the questionnaire step.
        AppSteps.serveMandatoryTextQuestionnaire(app, "influencer", "Architect");
        app.loginToHome();

        app.openFromHomeGrid("Influencer");
        app.click(R.id.addNew);
        app.type(R.id.name, "Neha Designer");
        app.type(R.id.mobile, "9876543210");
        ((Spinner) app.view(R.id.entityTypeSpinner)).setSelection(1);
        app.idle();
        app.click(R.id.nextButton);
        // The failure message is the current screen's text, shown if the flow did not reach the
        // questionnaire.
        assertTrue(String.valueOf(app.current()), app.current() instanceof InfluencerCreateQuestionaire);
        // The answer is typed and saved without leaving its field, which is the case under test.
        AppSteps.typeFirstAnswerAndSave(app, ((InfluencerCreateQuestionaire) app.current()).questionsList, "Design Co");
        // Success is the new name appearing among the server's influencers.
        app.waitUntil("the influencer upload", () -> {
            for (JsonObject r : app.server.records("res_influencers"))
                if (r.get("name").getAsString().equals("Neha Designer")) return true;
            return false;
        });
    }
}
