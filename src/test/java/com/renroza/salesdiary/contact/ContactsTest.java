package com.renroza.salesdiary.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A retailer's contacts are listed (a refused one with its ReSync tag) and new ones created from the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ContactsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Bundle retailer() {
        // As the retailer visit screen's contacts card opens the list.
        Bundle bundle = new Bundle();
        bundle.putInt("parent_id", 11);
        bundle.putString("type", "retailer");
        return bundle;
    }

    private void create(String name, String email) {
        // As the list's Create menu opens the form.
        Bundle bundle = retailer();
        bundle.putBoolean("detail_mode", false);
        app.main.startDetailFragment(new CreateContact(), bundle, 0);
        app.idle();
        // the fields say what goes in them, and Save stands after them
        assertEquals("Contact Name", String.valueOf(((android.widget.EditText) app.view(R.id.contactName)).getHint()));
        AppHarness.assertBelow(app.view(R.id.jobPosition), app.view(R.id.save));
        app.type(R.id.contactName, name);
        app.type(R.id.contactEmail, email);
        app.click(R.id.save);
    }

    @Test
    public void createsContactsForTheRetailerAndListsThem() throws Exception {
        app.main.startChildFragment(new ContactsList(), retailer(), true);
        app.idle();

        create("", "");
        assertEquals("Please fill all fields before proceeding.", ShadowToast.getTextOfLatestToast());
        app.main.onBackPressed();
        app.idle();

        create("Ravi Kumar", "ravi@example.com");
        create("Meena", "meena@example.com");
        app.waitUntil("the contact list", () -> app.current() instanceof ContactsList);
        ContactsList list = (ContactsList) app.current();
        assertEquals(2, list.mRecordsList.size());
        assertEquals(2, new ContactDB(app.main).select("parent_id = ?", new String[]{"11"}).size());
        // A contact the server refused on upload shows its ReSync tag on its row.
        // once the app's background sync has settled (it may upload them, giving them the server's ids)
        app.waitUntil("the app's background work", () -> !AppHarness.backgroundWorkRunning());
        ContactDB db = new ContactDB(app.main);
        int id = db.select("parent_id = ?", new String[]{"11"}).get(0).getInt("id");
        db.MarkError(id, "rejected");
        OEDataRow marked = db.select(id);
        String row = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(list.CreateListItemView(app.main, marked, null));
        assertTrue(row, row.contains("[ReSync Item]"));
    }

    /** When the address lookup fails (here: no network to the map service), an address added at a retailer's visit keeps its typed street. */
    @Test
    public void failedAddressLookupKeepsTheTypedStreet() throws Exception {
        // As the visit's add-address popup stores it after a picked point whose lookup failed.
        OEValues values = new OEValues();
        values.put("name", "Ravi Kumar");
        values.put("parent_id", 11);
        values.put("street", "12 Park Road");
        values.put("partner_latitude", 13.04);
        values.put("partner_longitude", 80.24);
        values.put("offline", true);
        ContactDB db = new ContactDB(app.main);
        db.create(values);
        ContactService.performUpload(app.main);
        assertEquals("12 Park Road", db.select("name = ?", new String[]{"Ravi Kumar"}).get(0).getString("street"));
    }

    @Test
    public void editingAContactUnlocksItsJobPosition() throws Exception {
        app.main.startChildFragment(new ContactsList(), retailer(), true);
        app.idle();
        Bundle bundle = retailer();
        bundle.putBoolean("detail_mode", false);
        app.main.startDetailFragment(new CreateContact(), bundle, 0);
        app.idle();
        app.type(R.id.contactName, "Ravi Kumar");
        app.type(R.id.contactEmail, "ravi@example.com");
        app.type(R.id.jobPosition, "Sales Clerk");
        app.click(R.id.save);
        app.waitUntil("the contact list", () -> app.current() instanceof ContactsList);
        app.waitUntil("the app's background work", () -> !AppHarness.backgroundWorkRunning());
        ContactsList list = (ContactsList) app.current();
        // As a tap on the contact's row opens it, then Edit.
        list.OnChildItemClickedEvent(new ContactDB(app.main).select("parent_id = ?", new String[]{"11"}).get(0));
        app.idle();
        assertEquals("Edit", ((android.widget.Button) app.view(R.id.save)).getText().toString());
        app.click(R.id.save);
        assertTrue(app.view(R.id.jobPosition).isEnabled());
        app.type(R.id.jobPosition, "Store Manager");
        app.click(R.id.save);
        assertEquals("Store Manager", new ContactDB(app.main).select("parent_id = ?", new String[]{"11"}).get(0).getString("function"));
    }
}
