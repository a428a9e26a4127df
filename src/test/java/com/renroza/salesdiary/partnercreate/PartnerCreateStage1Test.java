package com.renroza.salesdiary.partnercreate;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.EditText;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerList;

import in.renroza.base.orm.OEDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** R03: the new-retailer form refuses an empty name, then saves the outlet at the picked point into the beat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PartnerCreateStage1Test {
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

    @Test
    public void refusesAnEmptyNameThenCreatesTheRetailerInTheBeat() throws Exception {
        BeatPlanRetailerDB beatRetailers = new BeatPlanRetailerDB(app.main);
        int before = beatRetailers.select("beat_plan_id = ?", new String[]{"1"}).size();

        // As NewRetailerLocationPicker opens it for a point picked on the beat's map.
        Bundle bundle = new Bundle();
        bundle.putDouble("partner_latitude", 13.04);
        bundle.putDouble("partner_longitude", 77.59);
        bundle.putInt("beat_plan_id", 1);
        bundle.putInt("beat_schedule_id", 0);
        app.main.startChildFragment(new PartnerCreateStage1(), bundle, false);
        app.idle();

        app.click(R.id.btn_next);
        assertEquals("Required field", String.valueOf(((EditText) app.view(R.id.partner_name)).getError()));

        app.type(R.id.partner_name, "Corner Shop");
        app.type(R.id.partner_mobile, "9000000099");
        app.click(R.id.btn_next);
        app.waitUntil("the retailer list", () -> app.current() instanceof RetailerList);

        List<OEDataRow> created = new RetailerDB(app.main).select("name = ?", new String[]{"Corner Shop"});
        assertEquals(1, created.size());
        assertEquals(13.04, created.get(0).getDouble("partner_latitude"), 1e-6);
        List<OEDataRow> inBeat = beatRetailers.select("beat_plan_id = ?", new String[]{"1"}, null, null, "sequence DESC");
        assertEquals(before + 1, inBeat.size());
        assertEquals((int) created.get(0).getInt("id"), inBeat.get(0).getM2ORecord("retailer_id").getID());
    }
}
