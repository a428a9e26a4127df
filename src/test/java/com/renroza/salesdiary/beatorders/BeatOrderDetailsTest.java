/*
 * Opens BeatOrderDetails for retailer 11 in beat plan 1 with the bundle the order card builds,
 * confirms with okNumButton, and reads back what was stored. One test picks the second no-order
 * reason from the spinner and checks the saved type and comment. The other switches the daily
 * indicator feature on and checks the retailer's weekly_indicator string in the beat plan retailer
 * table.
 */
package com.renroza.salesdiary.beatorders;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.Spinner;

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

import java.util.List;

/** A no-order visit is recorded with the chosen reason and the salesman's comment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BeatOrderDetailsTest {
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

    /**
     * Each type made here has action type No Order, so it is listed as a reason in the screen's
     * spinner.
     */
    private void noOrderType(int id, String name) throws Exception {
        OEValues type = new OEValues();
        type.put("id", id);
        type.put("name", name);
        type.put("action_type", "No Order");
        new BeatActivityTypeDB(app.main).create(type);
    }

    /** Opens the no-order screen of retailer 11 in beat plan 1, as the order card's 'no order' action opens it. */
    private void openNoOrderOfRetailer11() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("retailer_id", 11);
        bundle.putInt("beat_plan_id", 1);
        bundle.putInt("beat_schedule_id", 0);
        bundle.putBoolean("unscheduled_visit", false);
        bundle.putInt("visit_id", 0);
        // The screen is started as a detail fragment and the app idles until it settles, so its
        // views exist before the test reads them.
        app.main.startDetailFragment(new BeatOrderDetails(), bundle);
        app.idle();
    }

    @Test
    public void recordsTheChosenNoOrderReason() throws Exception {
        // the seed's No Order type and a second reason
        noOrderType(22, "Stock Available");

        openNoOrderOfRetailer11();

        Spinner reasons = (Spinner) app.view(R.id.activity_type_spinner);
        // The spinner holds two reasons, the one already there and Stock Available. The type_id
        // check below confirms that position 1 is Stock Available, id 22.
        assertEquals(2, reasons.getAdapter().getCount());
        reasons.setSelection(1);
        app.type(R.id.beat_order_comment, "Owner away");
        app.click(R.id.okNumButton);

        List<OEDataRow> recorded = new BeatOrdersDB(app.main).select("retailer_id = ?", new String[]{"11"});
        assertEquals(1, recorded.size());
        assertEquals(22, recorded.get(0).getM2ORecord("type_id").getID());
        assertEquals("Owner away", recorded.get(0).getString("comments"));
    }

    /** With the daily indicator on, a no-order visit adds today's day to the retailer's short visit history. */
    @Test
    public void noOrderVisitAddsTodayToTheRetailersHistory() throws Exception {
        OEValues feature = new OEValues();
        feature.put("name", "feature_daily_indicator");
        feature.put("is_feature", true);
        new com.renroza.salesdiary.device.ModulesDB(app.main).create(feature);
        // The reload follows the create so that the store sees the new feature row before the
        // screen opens.
        com.renroza.salesdiary.main.ModulesFeaturesStore.reload(app.main);
        // two order days stored, the last two days ago
        com.renroza.salesdiary.beatplan.BeatPlanRetailerDB planRetailers = new com.renroza.salesdiary.beatplan.BeatPlanRetailerDB(app.main);
        OEValues history = new OEValues();
        history.put("weekly_indicator", "22");
        // The last sync date is set two days back, so two days pass between it and today's visit.
        history.put("last_indicator_sync_date", in.renroza.base.utils.OEDate.getDayBefore(2));
        planRetailers.update(history, "retailer_id = ? and beat_plan_id = ?", new String[]{"11", "1"}, null);

        openNoOrderOfRetailer11();
        app.click(R.id.okNumButton);

        OEDataRow row = planRetailers.select("retailer_id = ? and beat_plan_id = ?", new String[]{"11", "1"}).get(0);
        // The stored "22" must become "000220" after the no-order visit. The whole string is
        // compared, so any change in how the missed days or today's visit are written fails this
        // test.
        assertEquals("000220", row.getString("weekly_indicator"));
    }
}
