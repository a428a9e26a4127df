package com.renroza.salesdiary.productcomplaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

/** The Complaint module raises a complaint (complainer, product, details) and uploads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ProductComplaintTest {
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
    public void raiseComplaint() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_product_complaint");
        for (String name : new String[]{"Damaged pack", "Expired"}) {
            JsonObject type = new JsonObject();
            type.addProperty("name", name);
            app.server.put("product_complaint_types", type);
        }
        app.loginToHome();

        AppSteps.openModule(app, "module_product_complaint");
        AppSteps.menu(app, "Raise Complaint");
        assertTrue(app.current() instanceof ProductComplaintStage1);
        // The blank fields say what goes in them, and Next stands below them.
        assertEquals("Contact Number", String.valueOf(((EditText) app.view(R.id.et_pc1_contact)).getHint()));
        AppHarness.assertBelow(app.view(R.id.spinner_data_complainertype), app.view(R.id.btn_pc1_next));
        app.type(R.id.et_pc1_name, "Ravi Kumar");
        app.type(R.id.et_pc1_city, "Pune");
        app.type(R.id.et_pc1_contact, "98765");
        app.click(R.id.btn_pc1_next);
        assertEquals("Please enter a valid 10 digit contact number.", ((EditText) app.view(R.id.et_pc1_contact)).getError().toString());
        app.type(R.id.et_pc1_contact, "9876543210");
        app.click(R.id.btn_pc1_next);

        // Stage 2 lists the products; a tap picks one.
        app.waitUntil("stage 2's products", () -> app.current() instanceof ProductComplaintStage2
                && app.current().getView() != null && AppSteps.list(app.current().getView()) != null);
        AbsListView products = AppSteps.list(app.current().getView());
        assertTrue(products.getAdapter().getCount() > 1);
        AppSteps.tapRow(app, products, 0);
        assertTrue(app.current() instanceof ProductComplaintStage3);
        assertEquals("Quantity", String.valueOf(((EditText) app.view(R.id.et_pc3_quantity)).getHint()));
        app.type(R.id.et_pc3_quantity, "2");
        app.click(R.id.btn_pc3_submit);
        assertEquals("Kindly enter the Product Reference", ((EditText) app.view(R.id.et_pc3_igtm)).getError().toString());
        app.type(R.id.et_pc3_igtm, "B-1207");
        app.click(R.id.btn_pc3_submit);
        app.waitUntil("the complaint upload", () -> app.server.records("product_complaints").size() == 1);
        JsonObject sent = app.server.records("product_complaints").get(0);
        assertEquals("Ravi Kumar", sent.get("name").getAsString());
        assertEquals("B-1207", sent.get("igtm_number").getAsString());
        // After the sync the complaint list opens again.
        app.waitUntil("the complaint list", () -> app.current() instanceof ProductComplaintList);
    }

    /** A complaint raised from a retailer that has no mobile number: the number typed in stage 1 becomes the retailer's. */
    @Test
    public void contactTypedForARetailerWithoutOneIsSaved() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_product_complaint");
        app.loginToHome();
        RetailerDB retailers = new RetailerDB(app.main);
        OEValues noMobile = new OEValues();
        noMobile.put("mobile", "");
        retailers.update(noMobile, 11, OEDatabase.SYNC_STATUS.SYNCED);
        // the bundle ComplaintAdapter builds on the retailer's complaints card
        Bundle b = new Bundle();
        b.putInt("retailer_id", 11);
        b.putString("name", "Sri Ganesh Stores");
        b.putString("city", "Bengaluru");
        b.putString("contact", retailers.select(11).getString("mobile"));
        b.putString("called_from_retailer_action", "true");
        app.main.startChildFragment(new ProductComplaintStage1(), b, true);
        app.idle();
        app.type(R.id.et_pc1_contact, "9876543210");
        app.click(R.id.btn_pc1_next);
        assertEquals("9876543210", retailers.select(11).getString("mobile"));
    }

    /** A complaint raised from a distributor's complaints card, on a phone with an accessibility service on, goes on to stage 2 with the distributor as complainer. */
    @Test
    public void complaintFromADistributorGoesOnToTheProducts() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_product_complaint", "module_distributor");
        app.loginToHome();
        // with a service on, the spinner's first selection reaches its listener once it is attached
        org.robolectric.Shadows.shadowOf((android.view.accessibility.AccessibilityManager) app.main.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        // the bundle ComplaintAdapter builds on the distributor's complaints card
        Bundle b = new Bundle();
        b.putInt("distributor_id", 30);
        b.putString("name", "North Distributors");
        b.putString("city", "Bengaluru");
        b.putString("contact", "9000000030");
        b.putString("called_from_retailer_action", "true");
        app.main.startChildFragment(new ProductComplaintStage1(), b, true);
        app.idle();
        app.click(R.id.btn_pc1_next);
        app.idle();
        assertTrue(app.dialogText() + " " + app.current(), app.current() instanceof ProductComplaintStage2);
        assertEquals("Distributor", app.current().getArguments().getString("complainer_type"));
    }

    /** A complaint submitted in the afternoon keeps its afternoon time, in the 24-hour form. */
    @Test
    public void afternoonComplaintKeepsItsTime() throws Exception {
        app.server.setModules("module_retailer", "module_products", "module_user_territory", "module_product_complaint");
        app.loginToHome();
        // the bundle stage 2 hands on when a product is tapped
        Bundle b = new Bundle();
        b.putString("name", "Ravi Kumar");
        b.putString("contact", "9876543210");
        b.putString("city", "Pune");
        b.putString("complainer_type", "Consumer");
        b.putInt("product_id", 101);
        b.putString("product_code", "MD200");
        app.main.startChildFragment(new ProductComplaintStage3(), b, true);
        app.idle();
        app.type(R.id.et_pc3_quantity, "2");
        app.type(R.id.et_pc3_igtm, "B-1207");
        // a zone where it is now 14:xx
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        try {
            app.click(R.id.btn_pc3_submit);
        } finally {
            TimeZone.setDefault(zone);
        }
        app.waitUntil("the complaint list", () -> app.current() instanceof ProductComplaintList);
        String time = new ProductComplaintDB(app.main).select().get(0).getString("create_time");
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d 1[45]:\\d\\d:\\d\\d"));
    }
}
