/*
 * Robolectric tests that drive the Customers, lead-conversion and referrer screens through a fresh
 * app harness per test, as a user would. Each test logs in, seeds master data or records (on the
 * fake server before login when login must download them, or straight into local tables through
 * the row helper), opens fragments with the arguments the app's own menus pass, and then clicks
 * and types. Results are checked in four places: visible text, dialogs and toasts, the local
 * tables, and the records or request bodies the fake server received. Each test starts with setUp
 * and ends with tearDown, so no state carries between tests.
 */
package com.renroza.salesdiary.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.referrer.ReferrerCreate;
import com.renroza.salesdiary.referrer.ReferrerDB;
import com.renroza.salesdiary.referrer.ReferrerList;
import com.renroza.salesdiary.referrer.ReferrerTypeDB;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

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

/** The Customers module lists customers and previews a synced one; a lead made a customer; referrers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CustomersTest {
    /**
     * Replaced in every setUp and stopped in tearDown; tests must not keep references to its
     * screens across tests.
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

    /**
     * Builds one row from alternating name/value pairs and stores it with the given sync status,
     * returning what create returns; e.g. ("id", 41, "name", "Anand Hardware") puts id=41 and
     * name=Anand Hardware. An odd number of arguments makes fields[i + 1] throw, and a non-String
     * name fails the cast.
     */
    private static long row(OEDatabase db, OEDatabase.SYNC_STATUS status, Object... fields) throws Exception {
        OEValues v = new OEValues();
        for (int i = 0; i < fields.length; i += 2) v.put((String) fields[i], fields[i + 1]);
        return db.create(v, status);
    }

    @Test
    public void customersAreListedAndOnlySyncedOnesPreviewed() throws Exception {
        app.loginToHome();
        CustomerDB customers = new CustomerDB(app.main);
        // Two synced rows carry server ids 41 and 42; the third is unsynced and gets no id, yet
        // the list below shows all three.
        row(customers, OEDatabase.SYNC_STATUS.SYNCED, "id", 41, "name", "Anand Hardware", "phone", "9000000041", "user_id", 7);
        row(customers, OEDatabase.SYNC_STATUS.SYNCED, "id", 42, "name", "Bharat Paints", "phone", "9000000042", "user_id", 7);
        row(customers, OEDatabase.SYNC_STATUS.UN_SYNCED, "name", "New Tiles", "phone", "9000000043");
        CustomerList list = app.open(new CustomerList());
        assertEquals(3, list.mRecordsList.size());

        // Only the unsynced row is refused, with a dialog asking to sync first, and the screen
        // stays on the list.
        list.OnChildItemClickedEvent(customers.select("name = ?", new String[]{"New Tiles"}).get(0));
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Kindly Sync the before opening"));

        // Selecting by 41 picks the synced row seeded with that id, which does open the preview.
        list.OnChildItemClickedEvent(customers.select(41));
        app.idle();
        assertTrue(app.current() instanceof CustomerPreview);
        assertEquals("Anand Hardware", ((android.widget.TextView) app.view(R.id.customer_prvw_name)).getText().toString());
    }

    @Test
    public void referrersAreCreatedOncePerMobile() throws Exception {
        app.loginToHome();
        // The referrer types are master data, on the server and in the app.
        for (Object[] t : new Object[][]{{1, "Architect"}, {2, "Contractor"}}) {
            JsonObject type = new JsonObject();
            type.addProperty("id", (int) t[0]);
            type.addProperty("name", (String) t[1]);
            app.server.put("referrer_types", type);
            // Each type is stored on the fake server and locally as synced with the same id, so
            // both sides agree on the two choices.
            row(new ReferrerTypeDB(app.main), OEDatabase.SYNC_STATUS.SYNCED, "id", t[0], "name", t[1]);
        }
        // As CustomerList's menu 'Referrers' and the list's 'Create' open them.
        app.open(new CustomerList());
        app.main.startChildFragment(new ReferrerList(), new Bundle(), false);
        app.idle();
        app.main.startChildFragment(new ReferrerCreate(), null, true);
        app.idle();

        // The phone alone is not enough: with the name empty the create button only shows the
        // validation dialog.
        app.type(R.id.referrer_phone, "9000000051");
        app.view(R.id.referrer_create).performClick();
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Please enter the name to proceed."));

        app.type(R.id.referrer_name, "Ramesh Architects");
        app.view(R.id.referrer_create).performClick();
        // The toast shows the upload finished; only then does the server record count become
        // meaningful, and exactly one record proves a single upload.
        app.waitUntil("the referrer upload", () -> "Referrer Created".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, app.server.records("crm_referrers").size());
        app.waitUntil("the referrer list", () -> app.current() instanceof ReferrerList);
        assertEquals(1, new ReferrerDB(app.main).select().size());
    }

    /** The photo cropped on the referrer form goes up with the referrer. */
    @Test
    public void referrerPhotoGoesUpWithTheReferrer() throws Exception {
        app.loginToHome();
        row(new ReferrerTypeDB(app.main), OEDatabase.SYNC_STATUS.SYNCED, "id", 1, "name", "Architect");
        app.main.startChildFragment(new ReferrerCreate(), null, true);
        app.idle();
        // The cropped photo as uCrop hands it back to the activity (request 69).
        File photo = new File(app.main.getCacheDir(), "croppedImg.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // onActivityResult is protected on Activity, so reflection with setAccessible calls it;
        // invoking it on app.main runs the activity's own override, as a returning crop screen
        // would.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(app.main, 69, Activity.RESULT_OK, new Intent().putExtra("com.yalantis.ucrop.OutputUri", Uri.fromFile(photo)));
        app.idle();
        app.type(R.id.referrer_name, "Ramesh Architects");
        app.type(R.id.referrer_phone, "9000000051");
        app.view(R.id.referrer_create).performClick();
        app.waitUntil("the referrer upload", () -> "Referrer Created".equals(ShadowToast.getTextOfLatestToast()));
        // Only the presence of the image key in the last upload body is checked, not its content.
        assertTrue(app.server.lastBody("crm_referrers/upload_referrer").getAsJsonObject().has("image"));
    }

    @Test
    public void leadIsConvertedToACustomer() throws Exception {
        // The customer types are master data on the server: the login downloads them.
        JsonObject type = new JsonObject();
        type.addProperty("name", "Builder");
        type.addProperty("active", true);
        app.server.put("customer_types", type);
        app.loginToHome();
        row(new com.renroza.salesdiary.leads.LeadsDB(app.main), OEDatabase.SYNC_STATUS.SYNCED, "id", 91, "name", "Vijay Constructions", "user_id", 7);
        row(new com.renroza.salesdiary.distributor.DistributorDB(app.main), OEDatabase.SYNC_STATUS.SYNCED, "id", 30, "name", "North Distributors");
        // The zone and area the address names are master data; a customer goes up only with both.
        row(new com.renroza.salesdiary.Regions.ResZoneDB(app.main), OEDatabase.SYNC_STATUS.SYNCED, "id", 5, "name", "Bengaluru Urban");
        row(new com.renroza.salesdiary.Regions.ResAreaDB(app.main), OEDatabase.SYNC_STATUS.SYNCED, "id", 8, "name", "Shivajinagar", "zone_id", 5);
        // As the lead's Convert opens it, with the lead screen's arguments.
        Bundle lead = new Bundle();
        lead.putInt("lead_id", 91);
        app.main.startChildFragment(new CustomerStage1(), lead, true);
        app.idle();

        app.view(R.id.customer_stage1_next).performClick();
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Please enter the name to proceed."));
        // The name picked on CustomerSelect comes back in the arguments.
        lead.putString("name", "Vijay Constructions");
        // The same bundle now also holds the name, so this second stage 1 has both the lead id and
        // the name, and only the phone is left to type.
        app.main.startChildFragment(new CustomerStage1(), lead, false);
        app.idle();
        app.type(R.id.customer_stage1_phone, "9000000091");
        app.view(R.id.customer_stage1_next).performClick();
        app.idle();
        assertTrue(app.current() instanceof CustomerLocationPicker);

        // What the location picker and the address stage add before the preview.
        Bundle picked = app.current().getArguments();
        picked.putDouble("latitude", 13.03);
        picked.putDouble("longitude", 77.59);
        picked.putString("street", "12 MG Road");
        picked.putString("street2", "");
        picked.putString("zip", "560001");
        picked.putString("city", "Bengaluru");
        picked.putString("state", "Karnataka");
        picked.putString("country", "India");
        picked.putString("area", "Shivajinagar");
        picked.putString("zone", "Bengaluru Urban");
        app.main.startChildFragment(new CustomerPreview(), picked, false);
        app.idle();
        app.click(R.id.customer_prvw_confirm);
        app.waitUntil("the customer creation", () -> "Customer Created".equals(ShadowToast.getTextOfLatestToast()));
        in.renroza.base.orm.OEDataRow customer = new CustomerDB(app.main).select("name = ?", new String[]{"Vijay Constructions"}).get(0);
        assertEquals(30, customer.getM2ORecord("supplier_id").getID());
        assertEquals("9000000091", customer.getString("phone"));
        // The preview pushes the new customer to the server right after saving it.
        java.util.List<JsonObject> sent = new java.util.ArrayList<>();
        // Filtering the server's partners by name and expecting exactly one shows the preview
        // pushed the customer once, not twice.
        for (JsonObject r : app.server.records("res_partners"))
            if ("Vijay Constructions".equals(r.get("name").getAsString())) sent.add(r);
        assertEquals(1, sent.size());
        assertEquals(8, sent.get(0).get("area_id").getAsInt());
        assertEquals("9000000091", sent.get(0).get("phone").getAsString());
        // The lead now points at the customer's server id, not its local one.
        assertEquals(sent.get(0).get("id").getAsInt(),
                new com.renroza.salesdiary.leads.LeadsDB(app.main).select(91).getInt("partner_id").intValue());
    }

    @Test
    public void previewSavesTheStateOfTheAddress() throws Exception {
        app.loginToHome();
        // The states are master data: the login downloads them.
        int karnataka = new com.renroza.salesdiary.Regions.ResCountryStateDB(app.main).select("name = ?", new String[]{"Karnataka"}).get(0).getInt("id");
        // What the address stage hands to the preview.
        Bundle picked = new Bundle();
        picked.putString("name", "Sagar Traders");
        picked.putString("phone", "9000000092");
        picked.putString("street", "4 Brigade Road");
        picked.putString("street2", "");
        picked.putString("zip", "560025");
        picked.putString("city", "Bengaluru");
        picked.putString("state", "Karnataka");
        picked.putString("country", "India");
        picked.putString("area", "");
        picked.putString("zone", "");
        app.main.startChildFragment(new CustomerPreview(), picked, false);
        app.idle();
        // The address joins street, street2, city, then state and zip: "4 Brigade Road" + ", " +
        // "" + ", " + "Bengaluru" + ", " + "Karnataka 560025". The empty street2 leaves the ", ,"
        // in the middle.
        assertEquals("4 Brigade Road, , Bengaluru, Karnataka 560025", ((android.widget.TextView) app.view(R.id.customer_prvw_address)).getText().toString());
        app.click(R.id.customer_prvw_confirm);
        app.waitUntil("the customer creation", () -> "Customer Created".equals(ShadowToast.getTextOfLatestToast()));
        in.renroza.base.orm.OEDataRow customer = new CustomerDB(app.main).select("name = ?", new String[]{"Sagar Traders"}).get(0);
        // The preview received only the state's name; the saved state_id must be the id looked up
        // above.
        assertEquals(karnataka, customer.getM2ORecord("state_id").getID());
    }

    /** With no customer types on the phone the lead still goes on to the map; a phone cleared on the way back is not sent. */
    @Test
    public void leadConversionGoesOnWithoutTypesAndDropsAClearedPhone() throws Exception {
        app.loginToHome();
        row(new com.renroza.salesdiary.distributor.DistributorDB(app.main), OEDatabase.SYNC_STATUS.SYNCED, "id", 30, "name", "North Distributors");
        Bundle lead = new Bundle();
        lead.putInt("lead_id", 91);
        lead.putString("name", "Vijay Constructions");
        app.main.startChildFragment(new CustomerStage1(), lead, true);
        app.idle();
        app.type(R.id.customer_stage1_phone, "9000000091");
        app.view(R.id.customer_stage1_next).performClick();
        app.idle();
        assertTrue(app.current() instanceof CustomerLocationPicker);
        // No customer types were seeded on the server in this test, so none reach the phone, and
        // stage 1 still moves on without adding a customer_type key.
        assertTrue(!app.current().getArguments().containsKey("customer_type"));

        // Back returns to stage 1 with its bundle. Clearing the phone and pressing Next again must
        // drop the phone key altogether, not pass an empty value.
        app.main.onBackPressed();
        app.idle();
        app.type(R.id.customer_stage1_phone, "");
        app.view(R.id.customer_stage1_next).performClick();
        app.idle();
        assertTrue(app.current() instanceof CustomerLocationPicker);
        assertTrue(!app.current().getArguments().containsKey("phone"));
    }
}
