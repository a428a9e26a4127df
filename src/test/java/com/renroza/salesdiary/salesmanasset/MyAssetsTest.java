/*
 * Exercises My Assets from the home salesman-asset card under Robolectric, with a fresh AppHarness
 * for each test. Both tests seed an asset master and lines on the server, log in, wait for the
 * card to become visible, click my_asset_lyt, and wait for MyAssetList's list view. The first test
 * checks that only Received lines are listed, the due date, and that an activity saved from a row
 * reaches the server along with a local beat activity. The second test rebinds one row view across
 * a not-due and an overdue line and checks that the activity button gets back its original
 * background.
 */
package com.renroza.salesdiary.salesmanasset;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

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

/**
 * The home salesman-asset card's My Assets lists the assets the salesman has received (not those in transit);
 * an asset's activity is recorded and sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MyAssetsTest {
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
    public void myAssetsListsTheReceivedOnes() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_salesman_asset");
        JsonObject master = new JsonObject();
        master.addProperty("name", "Demo Kit");
        master.addProperty("code", "DK");
        master.addProperty("active", true);
        // Seven days added to the received day (the 1st) gives the 8th, which is the 08 Dec
        // asserted below.
        master.addProperty("next_activity_days", 7);
        int masterId = app.server.put("salesman_asset_masters", master).get("id").getAsInt();
        // Two Received lines and one In Transit line, so the list must show exactly 2 rows.
        for (String[] l : new String[][]{{"SN-1", "Received"}, {"SN-2", "Received"}, {"SN-3", "In Transit"}}) {
            JsonObject line = new JsonObject();
            line.addProperty("name", l[0]);
            line.addProperty("status", l[1]);
            line.addProperty("asset_master_id", masterId);
            line.addProperty("salesman_id", 7);
            line.addProperty("active", true);
            line.addProperty("received_date", "2026-12-01 05:00:00");
            app.server.put("salesman_asset_master_lines", line);
        }
        JsonObject condition = new JsonObject();
        condition.addProperty("name", "Good");
        condition.addProperty("asset_master_id", masterId);
        condition.addProperty("active", true);
        app.server.put("salesman_asset_conditions", condition);
        app.loginToHome();

        app.waitUntil("the salesman asset card", () -> app.main.findViewById(R.id.salesman_asset_card) != null
                && app.main.findViewById(R.id.salesman_asset_card).getVisibility() == View.VISIBLE);
        app.click(R.id.my_asset_lyt);
        // The cast is made right after the click with no wait; only the fragment's list view is
        // waited for.
        MyAssetList list = (MyAssetList) app.current();
        app.waitUntil("my assets", () -> AppSteps.list(list.getView()) != null);
        AbsListView rows = AppSteps.list(list.getView());
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is built fresh with no convertView, and the activity screen opened from it shows
        // SN-1, so it is the first seeded line.
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Demo Kit", ((TextView) first.findViewById(R.id.tvAssetName)).getText().toString());
        // Due a week (the kit's next_activity_days) after it was received, as the server sets it.
        assertEquals("08 Dec", ((TextView) first.findViewById(R.id.tvdueDate)).getText().toString());

        // The row's activity button: the asset's activity, confirmed, reaches the server.
        app.idleFor(1600);
        // The row is built by the adapter and is not on screen, yet its button click still opens
        // the activity screen.
        first.findViewById(R.id.btnActivity).performClick();
        app.idle();
        assertEquals("SN-1", ((TextView) app.view(R.id.tvAssetName)).getText().toString());
        app.type(R.id.edtComment, "Kit checked");
        app.click(R.id.confirm);
        // Exactly one activity record must arrive on the server, and it must carry the typed
        // comment.
        app.waitUntil("the activity on the server", () -> app.server.records("salesman_asset_activities").size() == 1);
        assertEquals("Kit checked", app.server.records("salesman_asset_activities").get(0).get("comments").getAsString());
        // with its beat activity, of the salesman asset type
        assertEquals(1, new com.renroza.salesdiary.beatorders.BeatOrdersDB(app.main).select("comment_type = ?", new String[]{"Salesman Asset"}).size());
    }

    @Test
    public void aRecycledOverdueRowLeavesNoPinkButtonOnARowNotDue() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_salesman_asset");
        JsonObject master = new JsonObject();
        master.addProperty("name", "Demo Kit");
        master.addProperty("active", true);
        int masterId = app.server.put("salesman_asset_masters", master).get("id").getAsInt();
        // SN-1's next activity is far in the future and SN-2's is long past; both were received
        // before either date.
        for (String[] l : new String[][]{{"SN-1", "2099-12-31"}, {"SN-2", "2000-01-01"}}) {
            JsonObject line = new JsonObject();
            line.addProperty("name", l[0]);
            line.addProperty("status", "Received");
            line.addProperty("asset_master_id", masterId);
            line.addProperty("salesman_id", 7);
            line.addProperty("active", true);
            line.addProperty("received_date", "1999-12-01 05:00:00");
            line.addProperty("next_activity_date", l[1]);
            app.server.put("salesman_asset_master_lines", line);
        }
        app.loginToHome();
        app.waitUntil("the salesman asset card", () -> app.main.findViewById(R.id.salesman_asset_card) != null
                && app.main.findViewById(R.id.salesman_asset_card).getVisibility() == View.VISIBLE);
        app.click(R.id.my_asset_lyt);
        MyAssetList list = (MyAssetList) app.current();
        app.waitUntil("my assets", () -> AppSteps.list(list.getView()) != null);
        AbsListView rows = AppSteps.list(list.getView());
        View item = rows.getAdapter().getView(0, null, rows);
        // The test does not fix the list order, so the not-due row's index comes from row 0's
        // serial: 0 if row 0 is SN-1, otherwise 1.
        int notDue = "SN-1".equals(((TextView) item.findViewById(R.id.tvSerialNo)).getText().toString()) ? 0 : 1;
        item = rows.getAdapter().getView(notDue, null, rows);
        // The reference is the button background of a fresh row for SN-1, which has never been
        // bound to the overdue line.
        android.graphics.drawable.Drawable plain = item.findViewById(R.id.btnActivity).getBackground();
        // The list recycles the item for the overdue SN-2 and then again for SN-1, due in 2099.
        rows.getAdapter().getView(1 - notDue, item, rows);
        rows.getAdapter().getView(notDue, item, rows);
        // assertSame needs the very same Drawable object back after the view was bound for SN-2 in
        // between, not just one that looks equal.
        org.junit.Assert.assertSame(plain, item.findViewById(R.id.btnActivity).getBackground());
    }
}
