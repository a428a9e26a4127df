/*
 * Exercises the profile screen against the harness's stubbed server, which logs in and opens the
 * profile from the drawer header before every test. Three helpers carry the tests: popup opens a
 * profile row and returns the popup window it raises, tap waits out the one-tap guard before each
 * click, and passwords fills the three password fields and submits them. The tests check the shown
 * user, each refused password and phone entry, the hidden employee-code row, and the body an
 * accepted password change posts.
 */
package com.renroza.salesdiary.myprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My profile shows the user's record; password and phone changes are checked before they go to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MyProfilesTest {
    /**
     * A new harness is made in setUp for every test and stopped in tearDown; every helper and
     * assertion reads views, dialogs and server bodies through it.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Starting comes first and logging in second, because the drawer header clicked next only
        // exists once the home screen is up.
        app = AppHarness.start();
        app.loginToHome();
        // A tap on the drawer header's name.
        app.click(R.id.drawer_username);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so each test's harness is
        // stopped before the next one starts its own.
        app.stop();
    }

    /** Opens a popup by its row on the profile and returns the popup's view. */
    private View popup(int row) {
        app.click(row);
        // The popup is taken as the application's most recent popup window, so the click must open
        // one; if it opens none, this returns an earlier popup or null.
        return shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void tap(View button) {
        app.idleFor(1600); // SingleClickListener: one tap per 1.5 s
        button.performClick();
        // Idling runs the work the click posted, so the dialog or toast it raises exists before
        // the caller asserts on it.
        app.idle();
    }

    private void passwords(View popup, String old, String pw, String again) {
        ((EditText) popup.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) popup.findViewById(R.id.newPassword)).setText(pw);
        ((EditText) popup.findViewById(R.id.reEnterNewPassword)).setText(again);
        // Submitting through tap puts a 1600 ms wait before each attempt, so several attempts in
        // the same popup are not swallowed by the 1.5 s guard.
        tap(popup.findViewById(R.id.changePasswordButton));
    }

    @Test
    public void profileShowsTheUserAndChangesThePassword() {
        // The drawer tap in setUp is what leaves MyProfiles as the current screen.
        assertTrue(app.current() instanceof MyProfiles);
        assertEquals("9000000007", ((TextView) app.view(R.id.userMobile)).getText().toString());
        assertEquals("Sam Salesman", ((TextView) app.view(R.id.userName)).getText().toString());
        // the user's role, shown after the business groups (none)
        assertEquals("Salesman", ((TextView) app.view(R.id.txt_role)).getText().toString());
        View popup = popup(R.id.change_password_layout);
        // the popup opens WRAP_CONTENT; its fields get 300 dp at least
        AppHarness.assertAtLeast300dpWide(popup);
        // The old password is the correct one and the two new entries differ only in their last
        // character, so only the mismatch rule can fail; the popup stays open for the retry on the
        // next call.
        passwords(popup, AppHarness.PASSWORD, "secret22", "secret23");
        // Passing the dialog text as the message makes a failure show what the dialog actually
        // said.
        assertTrue(app.dialogText(), app.dialogText().contains("Please enter same password"));
        passwords(popup, AppHarness.PASSWORD, "secret22", "secret22");
        // The re-login warning; OK sends the change.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for both the posted body and the success toast means the request was sent and
        // its reply handled before the body is read.
        app.waitUntil("change_password", () -> app.server.lastBody("res_users/change_password") != null
                && "Profile password Successfully".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject body = app.server.lastBody("res_users/change_password").getAsJsonObject();
        // The body carries user id 7, the harness password as the old password, and secret22 as
        // typed in both new fields.
        assertEquals(7, body.get("id").getAsInt());
        assertEquals(AppHarness.PASSWORD, body.get("old_password").getAsString());
        assertEquals("secret22", body.get("new_password").getAsString());
    }

    /** A user whose employee code the server sends as null: the profile hides that row. */
    @Test
    public void anEmptyEmployeeCodeHidesItsRow() {
        // The record has id 7 and only the employee-code field, holding JSON null rather than
        // leaving it out, so the null case is the one exercised.
        JsonObject user = new JsonObject();
        user.addProperty("id", 7);
        user.add("sales_area_code", com.google.gson.JsonNull.INSTANCE);
        app.server.put("res_users", user);
        // each opening of the profile refreshes the user's record from the server
        app.main.onBackPressed();
        app.click(R.id.drawer_username);
        // The wait ends when the loading dialog closes, so the refreshed record is stored before
        // the profile is opened again.
        app.waitUntil("the user's refresh", () -> !app.dialogText().contains("Loading image"));
        app.main.onBackPressed();
        app.click(R.id.drawer_username);
        // This second reopening renders from the stored refreshed record, so the row check runs
        // against the null code.
        assertEquals(View.GONE, app.view(R.id.emp_code_lyt).getVisibility());
    }

    @Test
    public void badPasswordsAndPhoneNumbersAreRefused() {
        View popup = popup(R.id.change_password_layout);
        // The refusals are tried in turn: a wrong old password, then "abc" at 3 characters under
        // the 6 minimum, then a 7-character password whose only fault is its space.
        passwords(popup, "not-mine", "secret22", "secret22");
        assertTrue(app.dialogText(), app.dialogText().contains("Please enter your valid old password"));
        passwords(popup, AppHarness.PASSWORD, "abc", "abc");
        assertTrue(app.dialogText(), app.dialogText().contains("atleast 6 character"));
        passwords(popup, AppHarness.PASSWORD, "sec ret", "sec ret");
        assertTrue(app.dialogText(), app.dialogText().contains("Password cannot contain spaces"));
        // Cancelling closes the password popup, so the next popup call reads the phone popup as
        // the latest window.
        tap(popup.findViewById(R.id.cancelNumButton));

        View phone = popup(R.id.change_phone_layout);
        ((EditText) phone.findViewById(R.id.newphone)).setText("900000000");
        tap(phone.findViewById(R.id.btn_phone_change));
        assertEquals("Please Enter a valid Mobile Number", ShadowToast.getTextOfLatestToast());
        ((EditText) phone.findViewById(R.id.newphone)).setText("9000000007");
        tap(phone.findViewById(R.id.btn_phone_change));
        assertEquals("Please Enter a Different Mobile Number", ShadowToast.getTextOfLatestToast());
        // Neither refusal reached the server: no OTP request body was recorded.
        assertEquals(null, app.server.lastBody("res_users/generateCustomOTP"));
    }
}
