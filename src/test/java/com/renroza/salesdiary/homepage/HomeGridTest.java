/*
 * Verifies that the legacy home grid lists only the modules the server enables, with a tile's
 * count of its unsynced local records. The test enables the retailer and products modules, logs in
 * and saves one unsynced retailer locally. It then opens HomePage as a main screen and reads each
 * tile's name and count through the grid's adapter.
 */
package com.renroza.salesdiary.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The legacy home grid shows the role's installed modules with their unsynced counts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class HomeGridTest {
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
    public void gridShowsInstalledModulesWithUnsyncedCount() throws Exception {
        app.server.setModules("module_retailer", "module_products");
        app.loginToHome();
        // One retailer saved as UN_SYNCED is all the Retailers tile should count, which gives the
        // expected "1" below.
        OEValues v = new OEValues();
        v.put("name", "New Corner Shop");
        new RetailerDB(app.main).create(v, OEDatabase.SYNC_STATUS.UN_SYNCED);
        // HomePage has no opener in the tree (the dashboard took its place); it is opened as a main screen.
        app.open(new HomePage());
        GridView grid = (GridView) app.view(R.id.homepage_gridlayout);
        List<String> names = new ArrayList<>();
        String retailerCount = null;
        // Tiles are built through the adapter's getView with no view to reuse, not read from
        // laid-out children, so every item is checked even if the grid has not drawn it.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            String name = ((TextView) tile.findViewById(R.id.homepage_modulename)).getText().toString();
            names.add(name);
            if (name.equals("Retailers"))
                retailerCount = ((TextView) tile.findViewById(R.id.homepage_moduleupdatenumber)).getText().toString();
        }
        assertTrue(names.toString(), names.contains("Products"));
        // Leads must be absent because its module is not among those enabled above.
        assertFalse(names.toString(), names.contains("Leads"));
        assertEquals("1", retailerCount);
    }
}
