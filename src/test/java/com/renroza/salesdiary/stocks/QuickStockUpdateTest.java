/*
 * Checks the quick stock update end to end. A territory product with total_quantity 10 is put on
 * the server, the user logs in, and QuickStockUpdateList is opened with the territory and
 * distributor arguments. The first row's quantity is then set to 14, confirmed and accepted in the
 * dialog. Once the screen has gone away, local territory product 1 must read 14.
 */
package com.renroza.salesdiary.stocks;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A quick stock update logs the change, and the territory product downloaded again holds the new total. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class QuickStockUpdateTest {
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
    public void quickStockUpdateKeepsTheNewTotal() throws Exception {
        app.server.setModules("module_retailer", "module_user_territory", "module_products", "module_stock", "module_territory_product");
        // territory_id 1 and distributor_id 30 match the arguments passed below, and product 101
        // starts with total_quantity 10.
        app.server.put("territory_products", JsonParser.parseString(
                "{id:1,territory_id:1,product_id:101,distributor_id:30,total_quantity:10,active:true,sequence:1}").getAsJsonObject());
        app.loginToHome();
        // as the stock list's quick update action opens it
        Bundle args = new Bundle();
        args.putInt("territory_id", 1);
        args.putInt("distributor_id", 30);
        args.putString("name", "North Distributors");
        app.main.startChildFragment(new QuickStockUpdateList(), args, true);
        // Gives the list a second of idle time to load its rows before they are read.
        app.idleFor(1000);
        RecyclerView rows = (RecyclerView) app.view(R.id.picklist_recyclerview);
        // The recycler is laid out by hand, so findViewHolderForAdapterPosition(0) has a bound
        // holder to return.
        AppHarness.layOut(rows);
        ((EditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.picklistitem_quantity)).setText("14");
        app.click(R.id.picklist_confirm_btn);
        // Accepts the confirmation through the latest dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving QuickStockUpdateList is taken as the end of the update; only then is the local
        // row read and expected to hold 14 instead of 10.
        app.waitUntil("stock updated", () -> !(app.current() instanceof QuickStockUpdateList));
        assertEquals(14, (int) new TerritoryProductDB(app.main).select(1).getInt("total_quantity"));
    }
}
