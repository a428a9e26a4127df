package com.renroza.salesdiary.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.account.AccountFragment;
import com.renroza.salesdiary.beatplan.BeatPlanList;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.login.Login;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.ProductsProvider;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OESQLiteHelper;
import in.renroza.base.user.OEUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        assertTrue(MainActivity.pref.getBoolean("MasterSyncComplete", false));
        // the master sync stored what the server holds for the user: the beat's retailers, the products
        assertEquals(3, new RetailerDB(app.main).count());
        assertEquals(3, new ProductsDB(app.main).count());
        // a module opened from the home grid goes back to home
        assertTrue(app.openFromHomeGrid("My Beats") instanceof BeatPlanList);
        app.main.onBackPressed();
        app.idle();
        assertTrue(app.current() instanceof DashboardFragment);
    }

    /** The user's channels, configured as none, read back from the account as an empty list. */
    @Test
    public void userWithNoChannelsHasAnEmptyChannelList() {
        app.loginToHome();
        assertTrue(OEUser.current(app.main).getChannelList().isEmpty());
    }

    /** Back from the company's SSO provider (a sign-in service, not rebuilt), the user it names logs in as the SSO page does. */
    @Test
    public void ssoLoginOfTheProvidersUserReachesHome() {
        app.launch();
        app.enterCompanyKey(AppHarness.KEY);
        new Login.LoginUser(app.main, AppHarness.USER, "", AppHarness.KEY, "sso_android", "provider-token", "Google", null).execute((Void) null);
        app.waitUntil("home after the master sync", () -> app.current() instanceof DashboardFragment);
        assertEquals(7, (int) OEUser.current(app.main).getUserId());
    }

    /** The account screen's new login opens the login without arguments; the company key still leads to the login modes. */
    @Test
    public void newLoginFromTheAccountScreenReachesTheLoginModes() {
        app.launch();
        app.open(new AccountFragment());
        app.click(R.id.btnNewLogin);
        app.idleFor(300);
        app.enterCompanyKey(AppHarness.KEY);
        assertEquals(View.VISIBLE, app.view(R.id.loginModesLayout).getVisibility());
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

    /** The products sync adapter, run as Android's sync framework runs it, brings the server's changes. */
    @Test
    public void productsSyncAdapterDownloadsServerChanges() throws Exception {
        app.loginToHome();
        JsonObject changed = new JsonObject();
        changed.addProperty("id", 101);
        changed.addProperty("lst_price", 21.5);
        app.server.put("product_products", changed);
        JsonObject added = app.server.records("product_products").get(2).deepCopy();
        added.remove("id");
        added.remove("mid");
        added.remove("write_date");
        added.remove("create_date");
        added.addProperty("name", "Masala Chips 50g");
        added.addProperty("default_code", "MC050");
        app.server.put("product_products", added);

        app.runSync(ProductsProvider.AUTHORITY);

        ProductsDB products = new ProductsDB(app.main);
        assertEquals(4, products.count());
        assertEquals(21.5, products.select(101).getFloat("lst_price"), 0.001);
        assertEquals(1, products.select("name = ?", new String[]{"Masala Chips 50g"}).size());
        Intent finished = shadowOf(app.main.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.renroza.salesdiary.SYNC_FINISH".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("Products Sync Complete", finished.getStringExtra("status"));
    }

    /**
     * An update over the database of version 44, whose res_company already had config_json: that
     * statement fails, and the step's next one still adds attendance_time, which the app settings
     * are read with.
     */
    @Test
    public void anUpdateFromVersion44StillAddsTheColumnsAfterAFailingStatement() throws Exception {
        app.loginToHome();
        int settings = new ApplicationDB(app.main).select().size();
        SQLiteDatabase db = OESQLiteHelper.getInstance(app.main).getWritableDatabase();
        db.execSQL("ALTER TABLE device_application DROP COLUMN attendance_time");
        db.setVersion(44);
        OESQLiteHelper.getInstance(app.main).close();

        // the updated app opens it again and reads its settings
        assertEquals(settings, new ApplicationDB(app.main).select().size());
    }
}
