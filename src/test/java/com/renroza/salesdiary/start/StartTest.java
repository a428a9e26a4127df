package com.renroza.salesdiary.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.SyncResult;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.login.Login;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.products.ProductCategoryService;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The start from the launcher against the stand-in server: login, master sync, home; the login's
 * error paths; and one module's sync adapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class StartTest {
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
    public void loginWithKeyUserAndPasswordReachesHomeAfterMasterSync() throws Exception {
        app.loginToHome();
        assertTrue(app.current() instanceof DashboardFragment);
        OEUser user = OEUser.current(app.main);
        assertEquals(7, (int) user.getUserId());
        assertEquals("demo", user.getCompanyKey());
        assertEquals(1, AccountManager.get(app.main).getAccounts().length);
        assertTrue(app.main.pref.getBoolean("MasterSyncComplete", false));
        // the master sync stored what the server holds for the user: the beat's retailers, the products
        assertEquals(3, new RetailerDB(app.main).count());
        assertEquals(3, new ProductsDB(app.main).count());
    }

    @Test
    public void wrongPasswordShowsTheLoginError() {
        app.launch();
        app.enterCompanyKey(AppHarness.KEY);
        app.enterUserAndPassword(AppHarness.USER, "not-the-password");
        assertTrue(app.dialogText(), app.dialogText().contains("Login Failed : Invalid Username"));
        assertTrue(app.current() instanceof Login);
        assertNull(OEUser.current(app.main));
    }

    @Test
    public void unknownCompanyKeyShowsInvalidCompany() {
        app.launch();
        app.enterCompanyKey("nosuchcompany");
        TextView invalid = (TextView) app.view(R.id.invalidCompanyTV);
        assertEquals(View.VISIBLE, invalid.getVisibility());
        assertEquals("Invalid Company Key", invalid.getText().toString());
        // back at stage 1: the key field, no login modes
        assertEquals(View.VISIBLE, app.view(R.id.compantKeyLayout).getVisibility());
        assertEquals(View.GONE, app.view(R.id.loginModesLayout).getVisibility());
    }

    @Test
    public void otpLoginStaysBehindTheLicenceCheck() {
        app.launch();
        app.enterCompanyKey(AppHarness.KEY);
        app.click(R.id.otpLogin);
        app.type(R.id.edt_mobile_number, "9000000007");
        app.click(R.id.btnLogin);
        app.waitUntil("OTP check", () -> app.dialogText().contains("Login Failed"));
        assertTrue(app.dialogText().contains("Error : Check Internet Connectivity!!"));
        // the instance was never asked to send an OTP, and no verification page opened
        assertNull(app.server.lastBody("res_users/checkuserandsendotp"));
        assertTrue(app.current() instanceof Login);
    }

    /** S14: a module's sync adapter (product categories) uploads local changes and downloads the server's. */
    @Test
    public void productCategorySyncAdapterUploadsAndDownloads() throws Exception {
        app.loginToHome();
        JsonObject juices = new JsonObject();
        juices.addProperty("name", "Juices");
        juices.addProperty("parent_id", 1);
        app.server.put("product_categories", juices);
        ProductCatagoryDB categories = new ProductCatagoryDB(app.main);
        OEValues local = new OEValues();
        local.put("name", "Namkeen");
        local.put("parent_id", 2);
        long localId = categories.create(local);
        assertTrue(localId < 0);

        ProductCategoryService service = Robolectric.buildService(ProductCategoryService.class).create().get();
        service.performSync(app.main, OEUser.current(app.main).getAccount(), new Bundle(),
                "com.renroza.salesdiary.products", null, new SyncResult());

        boolean uploaded = false;
        for (JsonObject c : app.server.records("product_categories"))
            uploaded |= c.get("name").getAsString().equals("Namkeen") && c.get("parent_id").getAsInt() == 2;
        assertTrue(uploaded);
        List<OEDataRow> juicesRows = categories.select("name = ?", new String[]{"Juices"});
        assertEquals(1, juicesRows.size());
        List<OEDataRow> namkeen = categories.select("name = ?", new String[]{"Namkeen"});
        assertEquals(1, namkeen.size());
        assertTrue(namkeen.get(0).getInt("id") > 0);
        assertFalse(categories.select("id = ?", new String[]{String.valueOf(localId)}).size() > 0);
    }
}
