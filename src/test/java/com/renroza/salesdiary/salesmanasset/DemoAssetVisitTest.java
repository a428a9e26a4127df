/*
 * Covers demo assets on a retailer visit under Robolectric, with a fresh AppHarness for each test.
 * The first test seeds an asset master and one Received line for salesman 7 on the server, walks
 * into the first beat retailer's visit, and taps the demo card's first row, expecting
 * DemoAssetCreate. The second test stores an In Progress demo locally, opens DemoAssetCreate for
 * it by its local mid, and waits for the gallery to show the image that exists only on the server.
 */
package com.renroza.salesdiary.salesmanasset;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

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

/** On a retailer visit the demo asset card's "Add Activity" opens the demo form for an asset the salesman holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DemoAssetVisitTest {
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
    public void demoCardOpensTheDemoForm() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "module_salesman_asset", "feature_demo_asset");
        JsonObject master = new JsonObject();
        master.addProperty("name", "Demo Kit");
        master.addProperty("active", true);
        // The server assigns the master's id, which links the asset line below to it.
        int masterId = app.server.put("salesman_asset_masters", master).get("id").getAsInt();
        JsonObject line = new JsonObject();
        line.addProperty("name", "SN-1");
        line.addProperty("status", "Received");
        line.addProperty("asset_master_id", masterId);
        line.addProperty("salesman_id", 7);
        line.addProperty("active", true);
        line.addProperty("received_date", "2026-12-01 05:00:00");
        app.server.put("salesman_asset_master_lines", line);
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);

        RecyclerView demos = (RecyclerView) app.view(R.id.rvDemoAssets);
        RecyclerView.Adapter rows = demos.getAdapter();
        // Row 0 is created and bound through the adapter using its own view type instead of
        // waiting for layout; the click then reaches the listener bound on it.
        RecyclerView.ViewHolder add = rows.createViewHolder(demos, rows.getItemViewType(0));
        rows.bindViewHolder(add, 0);
        add.itemView.findViewById(R.id.btl_card_view).performClick();
        app.idle();
        // The failure message names the current screen and any dialog text, so a dialog that
        // blocked the form shows up in the message.
        assertTrue("screen " + app.current() + " dialogs " + app.dialogText(), app.current() instanceof DemoAssetCreate);
    }

    @Test
    public void anInProgressDemoFetchesItsImagesFromTheServer() throws Exception {
        app.server.setModules("module_retailer", "module_salesman_asset", "feature_demo_asset");
        JsonObject image = new JsonObject();
        image.addProperty("type", "Demo Asset");
        image.addProperty("demo_asset_id", 5);
        // One Demo Asset image on the server for demo 5; nothing matching it is stored locally.
        app.server.put("asset_galleries", image);
        app.loginToHome();
        in.renroza.base.orm.OEValues demo = new in.renroza.base.orm.OEValues();
        demo.put("id", 5);
        demo.put("status", "In Progress");
        demo.put("start_time", "2026-12-01 05:00:00");
        DemoAssetDB demos = new DemoAssetDB(app.main);
        // Demo 5 is stored as synced and In Progress, so it counts as not completed.
        demos.create(demo, in.renroza.base.orm.OEDatabase.SYNC_STATUS.SYNCED);
        // As the retailer's demo card reopens a demo that is not completed, with no image stored locally.
        android.os.Bundle args = new android.os.Bundle();
        // DemoAssetCreate is given the local mid, which exists only after create, so it is read
        // back by the server id 5.
        args.putString("demo_asset_mid", demos.select(5).getString("mid"));
        app.main.startChildFragment(new DemoAssetCreate(), args, true);
        // The gallery is polled rather than read once, because the image fetch can finish after
        // this idle.
        app.idle();
        // the stored image and the add-photo tile
        app.waitUntil("the demo's image", () -> ((android.widget.GridView) app.view(R.id.btlgallery)).getAdapter().getCount() == 2);
    }
}
