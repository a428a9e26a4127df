/*
 * Exercises the retailer creation screens. PartnerCreateStage1 is opened with the bundle the beat
 * map picker passes, the RetailerStage screens are driven field by field, and the supplier mapping
 * adapter is tested on its own. setUp turns on the retailer, beat, order, territory and
 * distributor modules plus three feature flags, puts one retailer type on the fake server and logs
 * in. Each test therefore begins from the home screen. Results are read back from the local
 * RetailerDB, BeatPlanRetailerDB and BeatOrdersDB tables and from the records the fake server
 * received.
 */
package com.renroza.salesdiary.partnercreate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerList;
import com.renroza.salesdiary.retailer.RetailerStage3;

import in.renroza.base.orm.OEDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The new-retailer form refuses an empty name, then saves the outlet at the picked point into the beat; a
 * retailer added from the retailer list, outside a beat, goes back to the list and is held once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PartnerCreateStage1Test {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
        // Besides the modules, the territory retailer, credit limit and payment mode feature flags
        // are set; the credit steps in the later tests run with them on.
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "module_distributor", "feature_create_territory_retailer", "feature_credit_limit",
                "feature_show_payment_mode");
        // A retailer type, master data on the server.
        JsonObject type = new JsonObject();
        type.addProperty("name", "Kirana");
        type.addProperty("type", "retailer");
        type.addProperty("category", "fmcg");
        type.addProperty("active", true);
        // The retailer type is put on the server before loginToHome, so it is already there when
        // the app logs in.
        app.server.put("res_partner_types", type);
        app.loginToHome();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void refusesAnEmptyNameThenCreatesTheRetailerInTheBeat() throws Exception {
        BeatPlanRetailerDB beatRetailers = new BeatPlanRetailerDB(app.main);
        // Counts beat 1's retailers before the save, so the test can expect exactly one more
        // afterwards without knowing which rows the beat already holds.
        int before = beatRetailers.select("beat_plan_id = ?", new String[]{"1"}).size();

        // As NewRetailerLocationPicker opens it for a point picked on the beat's map.
        Bundle bundle = new Bundle();
        bundle.putDouble("partner_latitude", 13.04);
        bundle.putDouble("partner_longitude", 77.59);
        bundle.putInt("beat_plan_id", 1);
        bundle.putInt("beat_schedule_id", 0);
        app.main.startChildFragment(new PartnerCreateStage1(), bundle, false);
        app.idle();

        // Next with the name still empty must stay on the form and set the error text on the name
        // field instead of saving.
        app.click(R.id.btn_next);
        assertEquals("Required field", String.valueOf(((EditText) app.view(R.id.partner_name)).getError()));

        app.type(R.id.partner_name, "Corner Shop");
        app.type(R.id.partner_mobile, "9000000099");
        app.click(R.id.btn_next);
        // The save counts as finished once the retailer list is the current screen.
        app.waitUntil("the retailer list", () -> app.current() instanceof RetailerList);

        List<OEDataRow> created = new RetailerDB(app.main).select("name = ?", new String[]{"Corner Shop"});
        assertEquals(1, created.size());
        // The latitude from the bundle, 13.04, must be stored as given, to within 1e-6.
        assertEquals(13.04, created.get(0).getDouble("partner_latitude"), 1e-6);
        // Sorted by sequence, highest first, so the entry just added leads the list if it received
        // the highest sequence; the next check compares its retailer with the created one.
        List<OEDataRow> inBeat = beatRetailers.select("beat_plan_id = ?", new String[]{"1"}, null, null, "sequence DESC");
        assertEquals(before + 1, inBeat.size());
        // The cast unboxes the id so that assertEquals compares two ints.
        assertEquals((int) created.get(0).getInt("id"), inBeat.get(0).getM2ORecord("retailer_id").getID());
        // and the beat's activity log records the outlet's creation
        assertEquals(1, new BeatOrdersDB(app.main).select("comments = ?", new String[]{"Create"}).size());
    }

    /** The retailer form as the beat's map picker opens it; its commercial stage checks the target. */
    @Test
    public void retailerStageTwoChecksTheTarget() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putDouble("partner_latitude", 13.04);
        bundle.putDouble("partner_longitude", 77.59);
        bundle.putInt("beat_plan_id", 1);
        // Stage one receives only the picked point and the beat id.
        app.main.startChildFragment(new com.renroza.salesdiary.retailer.RetailerStage1(), bundle, false);
        app.idle();
        // the name field says what goes in it, and Next stands after the fields
        assertEquals("Retailer Name", String.valueOf(((EditText) app.view(R.id.txt_retailer_name)).getHint()));
        AppHarness.assertBelow(app.view(R.id.txt_retailer_email), app.view(R.id.btn_retailer_stg1_next));
        app.type(R.id.txt_retailer_name, "Corner Shop");
        app.click(R.id.btn_retailer_stg1_next);
        assertTrue(String.valueOf(app.current()), app.current() instanceof com.renroza.salesdiary.retailer.RetailerStage2);
        app.idle();
        assertEquals("Monthly Target", String.valueOf(((EditText) app.view(R.id.txt_retailer_target)).getHint()));
        AppHarness.assertBelow(app.view(R.id.txt_retailer_mobile), app.view(R.id.btn_retailer_stg2_next));
        // Next with the monthly target left empty must raise the dialog instead of moving on.
        app.click(R.id.btn_retailer_stg2_next);
        assertTrue(app.dialogText(), app.dialogText().contains("Please enter over all monthly target for this outlet."));
    }

    /** Credit with the credit limit left empty still goes on to the location stage. */
    @Test
    public void retailerStageTwoTakesCreditWithoutALimit() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Corner Shop");
        // Stage two is opened directly with just a name in the bundle, skipping stage one.
        app.main.startChildFragment(new com.renroza.salesdiary.retailer.RetailerStage2(), bundle, false);
        app.idle();
        app.type(R.id.txt_retailer_target, "5000");
        // Credit is chosen but credit_limit is left blank; the target of 5000 satisfies the target
        // check, so only the empty limit is being tested.
        app.click(R.id.credit);
        app.click(R.id.btn_retailer_stg2_next);
        assertTrue(String.valueOf(app.current()), app.current() instanceof RetailerStage3);
    }

    /** A landmark's commercial stage lists the program types, shows the one it holds and sends it on. */
    @Test
    public void landmarkStageTwoKeepsItsProgramType() throws Exception {
        // Two active program types, Silver (61) and Gold (62), give the spinner its entries.
        com.renroza.salesdiary.orders.OrderListsTest.synced(new com.renroza.salesdiary.retailer.ProgramTypeDB(app.main),
                new Object[]{"id", 61, "name", "Silver", "active", true}, new Object[]{"id", 62, "name", "Gold", "active", true});
        in.renroza.base.orm.OEValues landmark = new in.renroza.base.orm.OEValues();
        landmark.put("is_landmark", true);
        landmark.put("program_type", 62);
        // Retailer 12 is updated to be a landmark holding program type 62, stored as synced; the
        // bundle below opens stage two for that same id.
        new RetailerDB(app.main).update(landmark, 12, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        Bundle bundle = new Bundle();
        bundle.putInt("id", 12);
        bundle.putString("name", "Lakshmi Provisions");
        app.main.startChildFragment(new com.renroza.salesdiary.retailer.RetailerStage2(), bundle, false);
        app.idle();
        // The spinner must preselect Gold, the name of program type 62.
        assertEquals("Gold", String.valueOf(((android.widget.Spinner) app.view(R.id.spn_programtype)).getSelectedItem()));
        app.type(R.id.txt_retailer_target, "5000");
        app.click(R.id.btn_retailer_stg2_next);
        assertTrue(String.valueOf(app.current()), app.current() instanceof RetailerStage3);
        // RetailerStage2.bundle is a static field, so it can be read after the move to stage three
        // to see the program type handed on.
        assertEquals(62, com.renroza.salesdiary.retailer.RetailerStage2.bundle.getInt("program_type"));
    }

    @Test
    public void aRetailerAddedFromTheRetailerListIsListed() throws Exception {
        // The phone's GPS fix, where the new outlet stands: the picker's point.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.05);
        here.setLongitude(77.6);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before the retailer list opens, so it is already present when the
        // picker needs a point.
        shadowOf((LocationManager) app.main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        app.open(new RetailerList());
        // Add in the list's menu leads to the location picker, and its Set button moves on to
        // stage one.
        AppSteps.menu(app, "Add");
        app.click(R.id.LocationPicker_SetBtn);
        app.type(R.id.txt_retailer_name, "Corner Shop");
        app.click(R.id.btn_retailer_stg1_next);
        app.type(R.id.txt_retailer_target, "5000");
        app.type(R.id.txt_retailer_mobile, "9000000099");
        // Credit shows the credit limit.
        assertEquals(View.GONE, app.view(R.id.creditLayout).getVisibility());
        app.click(R.id.credit);
        assertTrue(app.view(R.id.credit_limit).isShown());
        app.type(R.id.credit_limit, "2500");
        app.click(R.id.btn_retailer_stg2_next);
        assertTrue(String.valueOf(app.current()), app.current() instanceof RetailerStage3);
        // On stage three the Finish button must lie below the area spinner.
        AppHarness.assertBelow(app.view(R.id.spn_area), app.view(R.id.btn_retailer_last_finish));
        app.click(R.id.btn_retailer_last_finish);
        // Finish can prompt in two ways: when zone and area are missing the dialog says so and OK
        // goes on; otherwise it asks for confirmation and Yes goes on.
        app.clickInDialog(app.dialogText().contains("without Zone and Area") ? "OK" : "Yes");
        app.waitUntil("the retailer list", () -> app.current() instanceof RetailerList);
        // one row, under the server's id, after the upload and the pull by that id
        List<OEDataRow> rows = new RetailerDB(app.main).select("name = ?", new String[]{"Corner Shop"});
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getInt("id") > 0);
        JsonObject sent = null;
        // Scans every res_partners record the fake server holds and keeps the last one named
        // Corner Shop.
        for (JsonObject r : app.server.records("res_partners")) if ("Corner Shop".equals(r.get("name").getAsString())) sent = r;
        assertTrue(sent != null);
        // The chosen credit payment mode and the 2500 typed as the credit limit must both reach
        // the server.
        assertEquals("credit", sent.get("payment_mode").getAsString());
        assertEquals(2500, sent.get("credit_limit").getAsDouble(), 0.001);
    }

    /** A vertical's stored supplier mappings show each supplier's name and potential; a typed potential reaches the mapping. */
    @Test
    public void verticalMapShowsTheMappedSuppliers() {
        OEDataRow map = new OEDataRow();
        map.put("vertical_id", 4);
        map.put("vertical", "Paints");
        map.put("supplier_id", 30);
        map.put("supplier", "North Distributors");
        map.put("potential", 500);
        // The single row is copied into an ArrayList, so the adapter receives a resizable list;
        // the activity is passed in as its context.
        PartnerVerticalMapV2Adapter adapter = new PartnerVerticalMapV2Adapter(new java.util.ArrayList<>(java.util.Arrays.asList(map)), app.main);
        androidx.recyclerview.widget.RecyclerView list = new androidx.recyclerview.widget.RecyclerView(app.main);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(app.main));
        list.setAdapter(adapter);
        // The list is laid out so that getChildAt(0) returns a real row view for the lookups
        // below.
        AppHarness.layOut(list);
        // Gets the first mapped-supplier view inside the first vertical's row.
        View supplier = ((android.view.ViewGroup) list.getChildAt(0).findViewById(R.id.mappedSuppliersLayout)).getChildAt(0);
        EditText potential = supplier.findViewById(R.id.potential);
        // Name and potential are joined with a space, so the expected text is North Distributors
        // 500.
        assertEquals("North Distributors 500", ((android.widget.TextView) supplier.findViewById(R.id.supplierName)).getText() + " " + potential.getText());
        potential.setText("800");
        // getSupplierMaps is keyed by vertical id, 4 here. Typing 800 must be written back into
        // that vertical's first mapping with no further call.
        assertEquals(800, (int) adapter.getSupplierMaps().get(4).get(0).getInt("potential"));
    }
}
