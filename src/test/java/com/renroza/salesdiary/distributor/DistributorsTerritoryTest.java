/*
 * Robolectric tests that drive the sales app through an AppHarness: distributors, the distributor
 * screen and its contacts, the create and edit wizard, zones and areas, stock, territories, stock
 * transfers and deviations, payments, price lists and primary order cards. Each test enables
 * modules on the fake server, puts server records before loginToHome, writes local rows with
 * synced after it, then opens a screen and asserts on its views, on the local databases or on the
 * records the server received. The one shared state is the harness in app, made fresh before each
 * test and stopped after it. secondTerritoryAndDistributor, expanded, synced and tabs are the
 * setup and inspection steps the tests share.
 */
package com.renroza.salesdiary.distributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.google.gson.JsonArray;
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

/** Distributors, the distributor screen, stocks and territories, opened as their modules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = {DistributorsTerritoryTest.RealTabHost.class, DistributorsTerritoryTest.RealTabSpec.class})
public class DistributorsTerritoryTest {
    /** Robolectric's TabHost shadow finds no TabWidget in a screen not yet attached: the real TabHost runs instead. */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    // Paired with RealTabHost in @Config; it declares no implementation methods, so calls on a
    // TabSpec go to the framework's own code.
    @org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Gives the tests the fake server, the main activity and the wait, click and type helpers;
    // each test gets its own instance from setUp.
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // A new harness per test, so modules and records put by one test start over in the next.
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the harness is stopped after every test.
        app.stop();
    }

    // Puts on the fake server a second territory (2, Bengaluru South, state 1), user 7 with
    // territories 1 and 2, distributor 31 in territory 2 owned by user 7, and user 7 on partner
    // 30, then stock rows for both territories. Tests call it before loginToHome.
    private void secondTerritoryAndDistributor() {
        JsonObject t = new JsonObject();
        t.addProperty("id", 2);
        t.addProperty("name", "Bengaluru South");
        t.addProperty("state_id", 1);
        t.addProperty("active", true);
        app.server.put("res_territories", t);
        JsonObject u = new JsonObject();
        // User 7's territory_ids list both territories, which is what lets the territory-scoped
        // lists in the tests show both distributors.
        u.addProperty("id", 7);
        JsonArray ids = new JsonArray();
        ids.add(1);
        ids.add(2);
        u.add("territory_ids", ids);
        app.server.put("res_users", u);
        JsonObject d = new JsonObject();
        d.addProperty("id", 31);
        d.addProperty("name", "South Distributors");
        d.addProperty("partner_type", "distributor");
        d.addProperty("supplier", true);
        d.addProperty("customer", false);
        d.addProperty("active", true);
        d.addProperty("territory_id", 2);
        d.addProperty("user_id", 7);
        d.addProperty("mobile", "9000000031");
        app.server.put("res_partners", d);
        // Partner 30 is given only its id and user 7; the name North Distributors and mobile
        // 9000000030 that the tests later read are not set here.
        JsonObject north = new JsonObject();
        north.addProperty("id", 30);
        north.addProperty("user_id", 7);
        app.server.put("res_partners", north);
        // stock the territories hold: North (the seed's territory products) has two of its three products out of stock
        Object[][] stock = {{1, 30, 101, 10}, {1, 30, 102, 0}, {2, 31, 103, 5}};
        // Object[][] holds autoboxed Integers, so each value is cast back to Integer before use.
        for (Object[] r : stock) {
            JsonObject tp = new JsonObject();
            // Only territory 1 rows get an id, product minus 100: product 101 gives id 1 and 102
            // gives id 2. The territory 2 row goes in with no id.
            if ((Integer) r[0] == 1) tp.addProperty("id", (Integer) r[2] - 100);
            tp.addProperty("territory_id", (Integer) r[0]);
            tp.addProperty("distributor_id", (Integer) r[1]);
            tp.addProperty("product_id", (Integer) r[2]);
            tp.addProperty("total_quantity", (Integer) r[3]);
            // ptd is 10 on every row; only total_quantity differs between them.
            tp.addProperty("ptd", 10);
            tp.addProperty("active", true);
            app.server.put("territory_products", tp);
        }
    }

    /** Expands the first group of a grouped list and gives its rows. */
    private android.widget.ExpandableListView expanded() {
        // Polls until the current fragment has a view and its list is an ExpandableListView, so
        // the cast on the next line cannot fail on a half-built screen.
        app.waitUntil("the grouped list", () -> app.current().getView() != null && AppSteps.list(app.current().getView()) instanceof android.widget.ExpandableListView);
        android.widget.ExpandableListView l = (android.widget.ExpandableListView) AppSteps.list(app.current().getView());
        // Child rows exist only once group 0 is expanded; idle lets the list lay them out before
        // callers read or tap them.
        l.expandGroup(0);
        app.idle();
        return l;
    }

    @Test
    public void distributorListOpensTheDistributorScreen() throws Exception {
        // feature_distributor_checkin and feature_add_retailer_billing are enabled besides the
        // modules, since the test reaches the visits list and the billing popup.
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor", "module_visits", "feature_distributor_checkin", "feature_add_retailer_billing");
        secondTerritoryAndDistributor();
        // One completed visit per distributor, with ids 80 plus the partner: 110 for 30 and 111
        // for 31.
        for (int partner : new int[]{30, 31}) {
            JsonObject v = new JsonObject();
            v.addProperty("id", 80 + partner);
            v.addProperty("name", "Visit " + partner);
            v.addProperty("partner_id", partner);
            v.addProperty("partner_type", "supplier");
            v.addProperty("user_id", 7);
            v.addProperty("state", "completed");
            v.addProperty("planned_time", "2020-01-02 10:00:00");
            app.server.put("partner_visits", v);
        }
        app.loginToHome();
        AppSteps.openModule(app, "module_distributor");
        android.widget.ExpandableListView list = expanded();
        // Both distributors of user 7 sit as children of group 0.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        // a distributor with no street2 or zip shows its street alone, one with no address says so
        String rows = "";
        // describe renders a view as bracketed texts; the second child is passed as the last child
        // (i == 1), as the list itself would.
        for (int i = 0; i < 2; i++)
            rows += com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(list.getExpandableListAdapter().getChildView(0, i, i == 1, null, list));
        assertTrue(rows, rows.contains("[2 Depot Lane]") && rows.contains("[Address Not Specified]"));
        // In an ExpandableListView with group 0 expanded, flat position 0 is the group header and
        // 1 its first child.
        AppSteps.tapRow(app, list, 1);
        assertTrue(String.valueOf(app.current()), app.current() instanceof ConfigurableDistributorActionDialog);
        // the sideways visits list lays out a visit card beside "Schedule Visit", at its full height
        androidx.recyclerview.widget.RecyclerView visits = app.current().getView().findViewById(com.renroza.salesdiary.R.id.visitsRV);
        // Waits until the adapter is set and holds more than three items before any card is looked
        // for.
        app.waitUntil("the visits", () -> visits.getAdapter() != null && visits.getAdapter().getItemCount() > 3);
        android.view.View card = null;
        // Takes a laid-out child whose view type is 1; if several are, the last one found is kept.
        for (int i = 0; i < visits.getChildCount(); i++)
            if (visits.getChildViewHolder(visits.getChildAt(i)).getItemViewType() == 1) card = visits.getChildAt(i);
        assertTrue("no visit card laid out in " + visits.getChildCount() + " items", card != null);
        // Re-measures the card at its laid-out width with an unspecified height to get the height
        // its content needs. With content needing 180 px, a card laid out at 180 passes and one at
        // 120 fails; the RecyclerView must also be at least as tall as the card.
        int full = card.getHeight();
        card.measure(android.view.View.MeasureSpec.makeMeasureSpec(card.getWidth(), android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        assertTrue(full + " of " + card.getMeasuredHeight(), full >= card.getMeasuredHeight() && visits.getHeight() >= full);
        // Add Billing Address: each field says what goes in it, and Add stands below the last one
        app.click(com.renroza.salesdiary.R.id.addNewBillingAddress);
        // The billing form opens as a PopupWindow; the application shadow returns the most
        // recently shown one.
        android.view.View popup = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        // Nine fields each need a non-null hint; the failure message is the field's resource entry
        // name.
        for (int id : new int[]{com.renroza.salesdiary.R.id.street1Address, com.renroza.salesdiary.R.id.street2Address, com.renroza.salesdiary.R.id.pincode,
                com.renroza.salesdiary.R.id.city, com.renroza.salesdiary.R.id.emailID, com.renroza.salesdiary.R.id.mobileNumber,
                com.renroza.salesdiary.R.id.contactName, com.renroza.salesdiary.R.id.gstID, com.renroza.salesdiary.R.id.panNumber})
            assertTrue(popup.getResources().getResourceEntryName(id), ((android.widget.EditText) popup.findViewById(id)).getHint() != null);
        // Lets the popup finish layout so assertBelow compares laid-out positions of the last
        // field and the Add button.
        app.idle();
        AppHarness.assertBelow(popup.findViewById(com.renroza.salesdiary.R.id.panNumber), popup.findViewById(com.renroza.salesdiary.R.id.okNumButton));
    }

    @Test
    public void distributorScreenOpensItsContacts() throws Exception {
        // Only the three base modules: this screen needs no visits or billing features.
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor");
        secondTerritoryAndDistributor();
        // Four contacts, Arun and Bhavna for each of partners 30 and 31, none with an id.
        for (int parent : new int[]{30, 31})
            for (String name : new String[]{"Arun", "Bhavna"}) {
                JsonObject c = new JsonObject();
                c.addProperty("name", name + " " + parent);
                c.addProperty("parent_id", parent);
                c.addProperty("type", "contact");
                c.addProperty("mobile", "9000000099");
                c.addProperty("active", true);
                app.server.put("res_partners", c);
            }
        app.loginToHome();
        AppSteps.openModule(app, "module_distributor");
        // Flat position 1, the first distributor under the expanded group; the assertions below
        // show it is distributor 30.
        AppSteps.tapRow(app, expanded(), 1);
        app.click(com.renroza.salesdiary.R.id.tvContact);
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.distributorcontacts.DistributorContactsList);
        app.waitUntil("contacts", () -> AppSteps.list(app.current().getView()) != null);
        AbsListView contacts = AppSteps.list(app.current().getView());
        // the contacts sync pulled the synced distributors' contacts; the list keeps this one's
        assertEquals(2, contacts.getAdapter().getCount());
        String rows = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(contacts);
        // "31]" matches both names ending in 31, so neither of distributor 31's contacts may
        // appear.
        assertTrue(rows, rows.contains("[Arun 30]") && rows.contains("[Bhavna 30]") && !rows.contains("31]"));
        // Create opens a new contact's form, filled from this distributor
        AppSteps.menu(app, "Create");
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.distributorcontacts.DistributorContactDetails);
        String form = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(app.current().getView());
        // The new contact's form is prefilled with the distributor's name and mobile.
        assertTrue(form, form.contains("[North Distributors]") && form.contains("[9000000030]"));
        // saved with name, mobile and email (the form shows no location), then uploaded by the list's Sync
        java.util.Map<String, Object> fields = ((com.renroza.salesdiary.base.support.BaseFragment) app.current()).getControls();
        ((android.widget.EditText) fields.get("name")).setText("Kavya Patil");
        ((android.widget.EditText) fields.get("mobile")).setText("9100000104");
        ((android.widget.EditText) fields.get("email")).setText("kavya@example.com");
        app.click(com.renroza.salesdiary.R.id.Save_Fab);
        // Exactly one local row with the new name after Save, before any upload has been asked
        // for.
        assertEquals(1, new com.renroza.salesdiary.distributorcontacts.DistributorContactDB(app.main).select("name = ?", new String[]{"Kavya Patil"}).size());
        // Back to the contacts list, whose Sync menu sends the new contact to the server.
        app.main.onBackPressed();
        app.idle();
        AppSteps.menu(app, "Sync");
        // Polls the server's partner records until the new name shows up.
        app.waitUntil("the upload", () -> app.server.records("res_partners").toString().contains("Kavya Patil"));
    }

    @Test
    public void createDistributorWizardNeedsANameBeforeTheNextPage() throws Exception {
        // Create is offered to IT admins
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor", "role_it_admin");
        app.loginToHome();
        AppSteps.openModule(app, "module_distributor");
        AppSteps.menu(app, "Create");
        assertTrue(String.valueOf(app.current()), app.current() instanceof DistributorEditMain);
        androidx.viewpager.widget.ViewPager pages = (androidx.viewpager.widget.ViewPager) app.view(com.renroza.salesdiary.R.id.distributor_edit_viewpager);
        // Next with an empty name: the pager stays on page 0, the name field carries an error and
        // its hint reads Distributor Name.
        app.click(com.renroza.salesdiary.R.id.distributor_edit_nextbtn);
        android.widget.TextView name = (android.widget.TextView) app.view(com.renroza.salesdiary.R.id.distributor_edit1_name);
        assertEquals(0, pages.getCurrentItem());
        assertTrue(name.getError() != null);
        assertEquals("Distributor Name", String.valueOf(name.getHint()));
        app.type(com.renroza.salesdiary.R.id.distributor_edit1_name, "East Traders");
        app.type(com.renroza.salesdiary.R.id.distributor_edit1_code, "EAST01");
        // With a name and a code filled, Next moves to page 1.
        app.click(com.renroza.salesdiary.R.id.distributor_edit_nextbtn);
        // the details page passes: on to the contacts page
        assertEquals(1, pages.getCurrentItem());
    }

    /** Logs in with the second territory's distributor 31 given a code, a street, this zone and this area. */
    private void loginWithSouthDistributorIn(int zone, int area) throws Exception {
        // A second put for id 31, after the helper's full record, carries the code, street, zone
        // and area that the edit wizard reads.
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor");
        secondTerritoryAndDistributor();
        JsonObject south = new JsonObject();
        south.addProperty("id", 31);
        south.addProperty("code", "SD31");
        south.addProperty("street", "5 Market Road");
        south.addProperty("zone_id", zone);
        south.addProperty("area_id", area);
        app.server.put("res_partners", south);
        app.loginToHome();
    }

    @Test
    public void distributorViewShowsTheDistributor() throws Exception {
        // Zone 1 and area 1 for the distributor.
        loginWithSouthDistributorIn(1, 1);
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("id", 31);
        // Opens the distributor's page directly with its id in the arguments instead of going
        // through the list.
        app.main.startDetailFragment(new DistributorView(), args);
        // Gives the page a second of idle time to load the record before its text is read.
        app.idleFor(1000);
        assertTrue(String.valueOf(app.current()), app.current() instanceof DistributorView);
        String page = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(app.current().getView());
        // The page text opens with the distributor's name and holds the Mobile label followed by
        // its number.
        assertTrue(page, page.startsWith("[South Distributors]") && page.contains("[Mobile][9000000031]"));
        // Edit, through to the Info page: printer yes, internet no; the update saves each answer as given, here and on the server
        AppSteps.menu(app, "Edit");
        assertTrue(String.valueOf(app.current()), app.current() instanceof DistributorEditMain);
        // Three Nexts pass the earlier pages and land on the Info page.
        for (int i = 0; i < 3; i++) app.click(com.renroza.salesdiary.R.id.distributor_edit_nextbtn);
        app.click(com.renroza.salesdiary.R.id.distributor_printer_yes);
        app.click(com.renroza.salesdiary.R.id.distributor_internet_no);
        // This Next, from the Info page, saves the update.
        app.click(com.renroza.salesdiary.R.id.distributor_edit_nextbtn);
        in.renroza.base.orm.OEDataRow saved = new DistributorDB(app.main).select(31);
        // Both answers go into one string so a failure shows them together.
        assertEquals("printer true, internet false", "printer " + saved.getBoolean("printer") + ", internet " + saved.getBoolean("internet"));
        // Waits until some server partner record holds an internet field, the sign the update was
        // uploaded.
        app.waitUntil("the upload", () -> app.server.records("res_partners").toString().contains("\"internet\""));
        // Only record 31 is checked; other partner records are skipped.
        for (JsonObject r : app.server.records("res_partners"))
            if (r.get("id").getAsInt() == 31) assertTrue(r.toString(), r.get("printer").getAsBoolean() && !r.get("internet").getAsBoolean());
    }

    @Test
    public void distributorEditKeepsTheAreaOfItsOwnZone() throws Exception {
        // The distributor sits in zone 2, area 2, which do not exist until the next two lines
        // write them locally.
        loginWithSouthDistributorIn(2, 2);
        // a Hebbal in the South zone, beside the seed's Hebbal in the North zone
        synced(new com.renroza.salesdiary.Regions.ResZoneDB(app.main), new Object[]{"id", 2, "name", "South", "state_id", 1});
        // Area 2 shares the name Hebbal with an area of zone 1, so a lookup by name alone could
        // pick either.
        synced(new com.renroza.salesdiary.Regions.ResAreaDB(app.main), new Object[]{"id", 2, "name", "Hebbal", "zone_id", 2});
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("id", 31);
        app.main.startDetailFragment(new DistributorView(), args);
        app.idleFor(1000);
        AppSteps.menu(app, "Edit");
        // Four Nexts run through every page and save the update.
        for (int i = 0; i < 4; i++) app.click(com.renroza.salesdiary.R.id.distributor_edit_nextbtn);
        // the update keeps the South zone and its own Hebbal
        in.renroza.base.orm.OEDataRow saved = new DistributorDB(app.main).select(31);
        // The saved zone and area ids must both stay 2: the Hebbal of the distributor's own zone,
        // not the one of zone 1.
        assertEquals("zone 2, area 2", "zone " + saved.getM2ORecord("zone_id").getID() + ", area " + saved.getM2ORecord("area_id").getID());
    }

    @Test
    public void primaryOrderThroughTheMappedSupplierWaitsForTheVanSaleCarryOver() throws Exception {
        // feature_post_carryover_primary is what makes a primary order wait for the van sale
        // carry-over.
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor", "feature_take_po", "feature_business_groups", "feature_post_carryover_primary");
        secondTerritoryAndDistributor();
        JsonObject user = new JsonObject();
        user.addProperty("id", 7);
        JsonObject config = new JsonObject();
        // businessgroups is a string holding JSON text, not a JSON array; channels is an empty
        // array.
        config.addProperty("businessgroups", "[1]");
        config.add("channels", new JsonArray());
        user.add("config_json", config);
        app.server.put("res_users", user);
        app.loginToHome();
        // in business group 1 each distributor orders from the other
        synced(new DistributorSupplierRelDB(app.main), new Object[]{"id", 1, "customer_id", 30, "supplier_id", 31, "bg_id", 1},
                new Object[]{"id", 2, "customer_id", 31, "supplier_id", 30, "bg_id", 1});
        // today's van sale is still a draft
        synced(new com.renroza.salesdiary.vansale.VanSaleDB(app.main), new Object[]{"id", 81, "name", "VS81", "user_id", 7, "schedule_date", in.renroza.base.utils.OEDate.getLocalDay(), "state", "draft", "active", true});
        AppSteps.openModule(app, "module_distributor");
        AppSteps.tapRow(app, expanded(), 1);
        assertTrue(String.valueOf(app.current()), app.current() instanceof ConfigurableDistributorActionDialog);
        androidx.recyclerview.widget.RecyclerView orders = app.current().getView().findViewById(com.renroza.salesdiary.R.id.rvPrimaryOrder);
        // Waits until the primary order list has laid out at least one card.
        app.waitUntil("the take order card", () -> orders.getAdapter() != null && orders.getChildCount() > 0);
        // Position 0 is the take order card; clicking it asks to start a primary order.
        orders.findViewHolderForAdapterPosition(0).itemView.findViewById(com.renroza.salesdiary.R.id.btl_card_view).performClick();
        app.idle();
        // no order opens before the carry-over is set
        assertTrue(app.dialogText() + " " + app.current(), app.current() instanceof ConfigurableDistributorActionDialog && app.dialogText().contains("before placing order"));
    }

    @Test
    public void zonesListTheirAreas() throws Exception {
        // module_territory enables the zones list opened below.
        app.server.setModules("module_retailer", "module_user_territory", "module_territory");
        app.loginToHome();
        synced(new com.renroza.salesdiary.Regions.ResZoneDB(app.main), new Object[]{"id", 2, "name", "South", "state_id", 1});
        // Yelahanka joins zone 1 and Jayanagar zone 2, written locally after login.
        synced(new com.renroza.salesdiary.Regions.ResAreaDB(app.main),
                new Object[]{"id", 2, "name", "Yelahanka", "zone_id", 1}, new Object[]{"id", 3, "name", "Jayanagar", "zone_id", 2});
        app.open(new com.renroza.salesdiary.Regions.ResZoneList());
        AbsListView zones = AppSteps.list(app.current().getView());
        assertEquals(2, zones.getAdapter().getCount());
        String rows = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(zones);
        // North's row counts two areas, Yelahanka and the seed's Hebbal.
        assertTrue(rows, rows.contains("[North][Areas : 2 , Territories : 0][Retailers : 3]"));
        // The order of the two zone rows is not asserted, so the North row's index is read from
        // the rendered text.
        int north = rows.indexOf("[North]") < rows.indexOf("[South]") ? 0 : 1;
        AppSteps.tapRow(app, zones, north);
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.Regions.ResAreaList);
        AbsListView areas = AppSteps.list(app.current().getView());
        // only the tapped zone's areas
        assertEquals(2, areas.getAdapter().getCount());
        String list = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(areas);
        assertTrue(list, list.contains("[Hebbal]") && list.contains("[Yelahanka]") && !list.contains("Jayanagar"));
    }

    @Test
    public void stockAndTerritoryModulesListTheUsersTerritories() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_stock", "module_territory", "module_territory_product");
        secondTerritoryAndDistributor();
        // A second put for territory 1 gives it the code BLR-N that its row must show.
        JsonObject northTerritory = new JsonObject();
        northTerritory.addProperty("id", 1);
        northTerritory.addProperty("code", "BLR-N");
        app.server.put("res_territories", northTerritory);
        app.loginToHome();
        AppSteps.openModule(app, "module_stock");
        // One second of idle time for the stock cards to load.
        app.idleFor(1000);
        // one card per distributor and territory: total stock and products out of stock
        AbsListView stock = AppSteps.list(app.current().getView());
        // One card per distributor and territory pair: 30 in North and 31 in South.
        assertEquals(2, stock.getAdapter().getCount());
        String cards = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(stock);
        // North totals 10 with two products out of stock; South totals 5 with none.
        assertTrue(cards, cards.contains("[North Distributors][Bengaluru North][10][0.0][2]"));
        assertTrue(cards, cards.contains("[South Distributors][Bengaluru South][5][0.0][0]"));
        AppSteps.openModule(app, "module_territory");
        android.widget.ExpandableListView territories = expanded();
        assertEquals(2, territories.getExpandableListAdapter().getChildrenCount(0));
        // A 1-based flat position for tapRow: 1 if North is the first child, else 2; north - 1 is
        // then the child index, 0 or 1.
        int north = "Bengaluru North".equals(((in.renroza.base.orm.OEDataRow) territories.getExpandableListAdapter().getChild(0, 0)).getString("name")) ? 1 : 2;
        // the territory's row: its code, zone and counts
        String row = com.renroza.salesdiary.deliveryplan.DeliveryVanPaymentsTest.describe(territories.getExpandableListAdapter().getChildView(0, north - 1, false, null, territories));
        assertTrue(row, row.startsWith("[Bengaluru North][BLR-N]["));
        AppSteps.tapRow(app, territories, north);
        // the territory opens on its products: North's three stocked products
        assertTrue(app.dialogText() + " " + app.current(), app.current() instanceof com.renroza.salesdiary.manageterritory.ManageTerritoryView);
        // The territory screen lists North's three stocked products.
        assertEquals(3, ((android.widget.ListView) app.view(com.renroza.salesdiary.R.id.lv_tr_products)).getAdapter().getCount());
    }

    /** The territory screen's own drawer item opens it without arguments: its tabs are still set up. */
    @Test
    public void territoryScreenFromItsDrawerItemSetsUpItsTabs() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_territory");
        app.loginToHome();
        // The first drawer menu's fragment is opened as the drawer would, with no arguments.
        app.open(new com.renroza.salesdiary.manageterritory.ManageTerritoryView().drawerMenus(app.main).get(0).fragment);
        // An adapter on the distributors list shows the tab content was built.
        assertTrue(((android.widget.ListView) app.view(com.renroza.salesdiary.R.id.lv_tr_distributors)).getAdapter() != null);
    }

    // Casts the current screen to BaseTabLayoutFragment, so it must only be called on such a
    // screen. It waits for at least one tab and returns the labels as a list string, e.g.
    // "[approved (1), draft (1)]".
    public static String tabs(AppHarness app) {
        com.renroza.salesdiary.base.BaseTabLayoutFragment screen = (com.renroza.salesdiary.base.BaseTabLayoutFragment) app.current();
        app.waitUntil("tabs", () -> screen.tabLayout.getTabCount() > 0);
        java.util.List<String> tabs = new java.util.ArrayList<>();
        for (int i = 0; i < screen.tabLayout.getTabCount(); i++) tabs.add(String.valueOf(screen.tabLayout.getTabAt(i).getText()));
        return tabs.toString();
    }

    // Each row is a flat key, value, key, value array: {"id", 2, "name", "South"} puts id 2, then
    // name South. An odd length throws at row[i + 1]. Every row is created in the local database
    // with SYNCED status.
    private static void synced(in.renroza.base.orm.OEDatabase db, Object[]... rows) throws Exception {
        for (Object[] row : rows) {
            in.renroza.base.orm.OEValues v = new in.renroza.base.orm.OEValues();
            for (int i = 0; i < row.length; i += 2) v.put((String) row[i], row[i + 1]);
            db.create(v, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        }
    }

    @Test
    public void stockTransfersAndStockDeviationsFromTheHomeGrid() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor", "module_stock_transfer", "feature_raise_stock_dispute", "feature_request_stock_transfer", "module_territory_product");
        secondTerritoryAndDistributor();
        app.loginToHome();
        // Current local time in the date pattern the seeded rows use, so the transfers and
        // requests are dated now.
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        // Transfer 61, draft, from 30 to 31, and 62, approved, from 31 to 30; local only, so the
        // server holds no transfers yet.
        synced(new com.renroza.salesdiary.stocks.StockTransferDB(app.main),
                new Object[]{"id", 61, "from_id", 30, "to_id", 31, "from_territory_id", 1, "to_territory_id", 2, "status", "draft", "create_date", now},
                new Object[]{"id", 62, "from_id", 31, "to_id", 30, "from_territory_id", 2, "to_territory_id", 1, "status", "approved", "create_date", now, "app_date", now});
        // Request 71 pending with deviation 2 and 72 approved with deviation -1, both for supplier
        // 30.
        synced(new com.renroza.salesdiary.stocks.StockChangeRequestDB(app.main),
                new Object[]{"id", 71, "product_id", 101, "status", "pending", "req_date", now, "deviation", 2, "supplier_id", 30},
                new Object[]{"id", 72, "product_id", 102, "status", "approved", "req_date", now, "deviation", -1, "supplier_id", 30});
        app.openFromHomeGrid("Stock Transfer");
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.stocks.StockTransferList);
        // One tab per transfer status, each with its count.
        assertEquals("[approved (1), draft (1)]", tabs(app));
        // a transfer from South to North is requested: the server holds it as a draft
        app.click(com.renroza.salesdiary.R.id.add_asset_lyt);
        android.view.View vans = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
        ((android.widget.Spinner) vans.findViewById(com.renroza.salesdiary.R.id.from_van)).setSelection(2);
        ((android.widget.Spinner) vans.findViewById(com.renroza.salesdiary.R.id.to_van)).setSelection(1);
        vans.findViewById(com.renroza.salesdiary.R.id.okNumButton).performClick();
        app.idle();
        // The OK opens a second popup; its submit button sends the request.
        org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.renroza.salesdiary.R.id.submitStockDispute).performClick();
        // The seeded transfers were written only locally, so one server record means the new
        // request alone.
        app.waitUntil("the request", () -> app.server.records("stock_transfers").size() == 1);
        JsonObject transfer = app.server.records("stock_transfers").get(0);
        // from_id and to_id print as plain numbers; status uses getAsString so no JSON quotes
        // appear.
        assertEquals("31 to 30, draft", transfer.get("from_id") + " to " + transfer.get("to_id") + ", " + transfer.get("status").getAsString());
        // Back to the home screen, since the next grid item is opened from there.
        app.main.startHomeFragment();
        app.idle();
        app.openFromHomeGrid("Stock Deviation");
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.stocks.StockDeviationHome);
        // ALL counts both requests, then one tab per status.
        assertEquals("[ALL (2), approved (1), pending (1)]", tabs(app));
        // no van sale today: no new dispute card
        assertEquals(android.view.View.GONE, app.current().getView().findViewById(com.renroza.salesdiary.R.id.add_stock_change_request).getVisibility());
    }

    /** A dispute batch whose quantity is not a number keeps the batch popup open instead of being dropped. */
    @Test
    public void disputeBatchWithAnUnreadableQuantityIsNotDropped() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor", "module_stock_transfer", "feature_raise_stock_dispute", "module_territory_product");
        app.loginToHome();
        // today's van sale carries a product the user's own territory stock holds
        synced(new com.renroza.salesdiary.vansale.VanSaleDB(app.main), new Object[]{"id", 81, "name", "VS81", "user_id", 7, "schedule_date", in.renroza.base.utils.OEDate.getLocalDay(), "state", "draft", "active", true});
        // Product 101 is in van sale 81's stock.
        synced(new com.renroza.salesdiary.vansale.VanStockDB(app.main), new Object[]{"id", 1, "vansale_id", 81, "product_id", 101});
        // Territory 1 holds 50 of product 101 with distributor 20.
        synced(new com.renroza.salesdiary.Regions.TerritoryProductDB(app.main), new Object[]{"id", 9, "territory_id", 1, "distributor_id", 20, "product_id", 101, "total_quantity", 50, "active", true});
        app.openFromHomeGrid("Stock Deviation");
        app.click(com.renroza.salesdiary.R.id.add_stock_change_request);
        androidx.recyclerview.widget.RecyclerView items = (androidx.recyclerview.widget.RecyclerView) app.view(com.renroza.salesdiary.R.id.picklist_recyclerview);
        // Opens the batch popup for the first listed product.
        items.getChildAt(0).findViewById(com.renroza.salesdiary.R.id.addBatchDetails).performClick();
        app.idle();
        android.widget.PopupWindow batches = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow();
        android.view.View batch = ((androidx.recyclerview.widget.RecyclerView) batches.getContentView().findViewById(com.renroza.salesdiary.R.id.batches_list)).getChildAt(0);
        ((android.widget.EditText) batch.findViewById(com.renroza.salesdiary.R.id.quantity)).setText("1,5");
        batches.getContentView().findViewById(com.renroza.salesdiary.R.id.okNumButton).performClick();
        app.idle();
        // The popup must still be showing after OK.
        assertTrue(batches.isShowing());
    }

    /** The all-payments page opened without a retailer refreshes the payments of the user's retailers. */
    @Test
    public void allPaymentsPageDownloadsTheRetailersPayments() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor");
        app.loginToHome();
        JsonObject pay = new JsonObject();
        // A 250 cash payment for retailer 12, with no id, dated now.
        pay.addProperty("partner_id", 12);
        pay.addProperty("amount", 250.0);
        pay.addProperty("type", "S");
        pay.addProperty("payment_type", "cash");
        pay.addProperty("cd", "Cr");
        pay.addProperty("payment_date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        app.server.put("sale_order_payments", pay);
        android.os.Bundle args = new android.os.Bundle();
        // Only outstanding_balance is passed: the page gets no retailer id.
        args.putString("outstanding_balance", "0");
        app.main.startChildFragment(new DistributorPaymentHistory(), args, true);
        app.idle();
        // Waits until no dialog shows Syncing, that is until the refresh ends.
        app.waitUntil("the refresh", () -> !app.dialogText().contains("Syncing"));
        // The one server payment was downloaded and listed.
        assertEquals(1, ((android.widget.ListView) app.view(com.renroza.salesdiary.R.id.paymentHistoryListView)).getAdapter().getCount());
    }

    /** A distributor whose supplier serves two territories: the screen's price list picker opens the tapped row and leaves the screen undimmed. */
    @Test
    public void pricelistPickerOpensThePricelistUndimmed() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor", "module_products");
        secondTerritoryAndDistributor();
        app.loginToHome();
        // Price list 51, written locally after login.
        synced(new com.renroza.salesdiary.pricelist.PricelistDB(app.main), new Object[]{"id", 51, "name", "Standard", "p_type", "S", "active", true});
        // Supplier 30 has territory products in territories 1 and 2.
        synced(new com.renroza.salesdiary.Regions.TerritoryProductDB(app.main), new Object[]{"id", 8, "territory_id", 1, "distributor_id", 30, "product_id", 101, "active", true},
                new Object[]{"id", 9, "territory_id", 2, "distributor_id", 30, "product_id", 101, "active", true});
        in.renroza.base.orm.OEValues south = new in.renroza.base.orm.OEValues();
        south.put("supplier_id", 30);
        south.put("pricelist_id", 51);
        // Distributor 31 takes 30 as supplier and 51 as price list, saved locally as synced.
        new DistributorDB(app.main).update(south, 31, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        app.main.startChildListFragment(new ConfigurableDistributorActionDialog(), 31, true);
        // Waits for the picker's label to read 2 Prices Available.
        app.waitUntil("the price lists", () -> ((android.widget.TextView) app.view(com.renroza.salesdiary.R.id.priceListID)).getText().toString().equals("2 Prices Available"));
        app.click(com.renroza.salesdiary.R.id.priceListID);
        app.idle();
        android.view.ViewGroup rows = org.robolectric.Shadows.shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.renroza.salesdiary.R.id.itemsView);
        // Taps the second row of the picker popup.
        rows.getChildAt(1).findViewById(com.renroza.salesdiary.R.id.rowLayout).performClick();
        app.idle();
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.pricelist.PricelistProductSelector);
        // A foreground alpha of 0 on the main frame means the screen is not dimmed.
        assertEquals(0, app.main.mainframe.getForeground().getAlpha());
    }

    /** A synced, delivered primary order bound into a card that last showed a failed, undelivered one takes back its own colours and badges. */
    @Test
    public void syncedPrimaryOrderInARecycledCardIsReadable() throws Exception {
        // feature_primary_order_delivery shows the delivery state on order cards.
        app.server.setModules("module_retailer", "module_user_territory", "module_distributor", "feature_primary_order_delivery");
        app.loginToHome();
        synced(new com.renroza.salesdiary.primaryorder.PrimaryOrdersDB(app.main), new Object[]{"id", 601, "mid", "PO-601", "name", "PO601", "state", "sale"},
                new Object[]{"id", 602, "mid", "PO-602", "name", "PO602", "state", "sale"});
        // the distributor screen's rows: take order, no order, then the orders
        java.util.List<in.renroza.base.orm.OEDataRow> rows = new java.util.ArrayList<>();
        // The two empty rows hold positions 0 and 1, so the orders sit at 2 and 3.
        rows.add(new in.renroza.base.orm.OEDataRow());
        rows.add(new in.renroza.base.orm.OEDataRow());
        for (int id = 601; id <= 602; id++) {
            in.renroza.base.orm.OEDataRow r = new in.renroza.base.orm.OEDataRow();
            r.put("mid", "PO-" + id);
            r.put("order_id", id);
            r.put("action_type", "Primary Order");
            r.put("amount_total", 100.0);
            r.put("device_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            r.put("sync_status", in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED.ordinal());
            // Order 601 failed with an error and is not delivered; 602 has no error and is
            // delivered.
            r.put("error", id == 601 ? "Server error" : "");
            r.put("d_status", id == 601 ? "" : "delivered");
            rows.add(r);
        }
        PrimaryOrderAdapter card = new PrimaryOrderAdapter(app.main, rows, 30, "", 0, 0, 0, 0, "distributor", true, 0);
        // One holder, made for position 2's view type, is bound twice below, the way a
        // RecyclerView reuses a card.
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = card.onCreateViewHolder(new android.widget.FrameLayout(app.main), card.getItemViewType(2));
        android.widget.TextView amount = holder.itemView.findViewById(com.renroza.salesdiary.R.id.tvOrderAmount);
        // The amount's colour before any bind, the one a plain card should show.
        int plain = amount.getCurrentTextColor();
        // Binding failed order 601 turns the amount white and shows the pending delivery layout.
        card.onBindViewHolder(holder, 2);
        assertEquals(android.graphics.Color.WHITE, amount.getCurrentTextColor());
        android.view.View pending = holder.itemView.findViewById(com.renroza.salesdiary.R.id.deliveredLayout);
        assertEquals(android.view.View.VISIBLE, pending.getVisibility());
        // Rebinding the same holder with delivered order 602 must restore the plain colour, hide
        // that layout and leave no colour filter on the paid badge.
        card.onBindViewHolder(holder, 3);
        assertEquals(plain, amount.getCurrentTextColor());
        assertEquals(android.view.View.GONE, pending.getVisibility());
        assertEquals(null, ((android.widget.ImageView) holder.itemView.findViewById(com.renroza.salesdiary.R.id.paid)).getColorFilter());
    }
}
