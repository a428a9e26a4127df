/*
 * Covers the survey product screens against server data. Products are put under
 * retail_survey_products, the user logs in, and the survey product sync runs through its provider
 * authority before any screen opens. The first test expands the single category in
 * SurveyProductList and taps a product to reach SurveyProductDetails. The second opens
 * SurveysProductSelector for partner 11 and checks that the picked product opens SurveysDetails
 * with both partner and product in its domain.
 */
package com.renroza.salesdiary.surveyproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The survey products screen (its own drawer item) shows the synced products and opens one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class SurveyProductTest {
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
    public void syncedProductsListAndOpen() throws Exception {
        // Both products share categ_id 1, so they fall into one group, group 0, with two children.
        for (String name : new String[]{"Tea 250g", "Coffee 100g"}) {
            JsonObject p = new JsonObject();
            p.addProperty("name", name);
            p.addProperty("active", true);
            p.addProperty("categ_id", 1);
            app.server.put("retail_survey_products", p);
        }
        app.loginToHome();

        // The screen's Sync asks Android for a sync of its authority; the system runs the adapter.
        app.runSync(SurveyProductProvider.AUTHORITY);
        SurveyProductList list = app.open(new SurveyProductList());
        // Rows are grouped by category.
        ExpandableListView rows = (ExpandableListView) AppSteps.list(list.getView());
        // The only group is expanded, so its products become rows of the list.
        rows.expandGroup(0);
        assertEquals(2, rows.getExpandableListAdapter().getChildrenCount(0));
        // Flat position 2 counts the group header at 0 and the first product at 1, so the second
        // product is tapped.
        AppSteps.tapRow(app, rows, 2);
        assertTrue(app.current() instanceof SurveyProductDetails);
    }

    /** A product picked for a retailer's survey (the legacy product surveys) opens that retailer's survey line for it. */
    @Test
    public void pickedProductOpensItsSurvey() throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("name", "Tea 250g");
        p.addProperty("active", true);
        p.addProperty("categ_id", 1);
        app.server.put("retail_survey_products", p);
        app.loginToHome();
        app.runSync(SurveyProductProvider.AUTHORITY);
        android.os.Bundle args = new android.os.Bundle();
        // partner_id 11 is passed in here and must come back as the survey's partner_id domain
        // value.
        args.putInt("partner_id", 11);
        com.renroza.salesdiary.surveys.SurveysProductSelector selector = new com.renroza.salesdiary.surveys.SurveysProductSelector();
        selector.setArguments(args);
        app.open(selector);
        AppSteps.tapRow(app, AppSteps.list(selector.getView()), 0);
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.surveys.SurveysDetails);
        com.renroza.salesdiary.surveys.SurveysDetails survey = (com.renroza.salesdiary.surveys.SurveysDetails) app.current();
        assertEquals(11, survey.getDomainValue("partner_id"));
        // The product was put without an id, so the expected id is read back from the synced local
        // row.
        assertEquals(new SurveyProductDB(app.main).select().get(0).getInt("id"), survey.getDomainValue("product_id"));
    }
}
