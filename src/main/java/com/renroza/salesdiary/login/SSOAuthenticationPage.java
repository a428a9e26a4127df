/*
 * Runs an OAuth authorization-code sign-in against an identity provider described by a JSON
 * object, then uses the resulting access token either to log in or to re-authenticate the current
 * user with the app's server. onCreateView reads the page arguments and schedules startSSOLogin,
 * which launches the provider's authorization screen. The result callback exchanges the returned
 * code for tokens, FetchUserInfo calls the provider's user endpoint, and AuthenticateWithSSO picks
 * the username and either starts a login or re-checks the signed-in user. Token state is kept as
 * JSON in private shared preferences through getAuthState and setAuthState, and FetchFreshToken
 * reuses it to refresh tokens later. Failures in the authorization and token steps clear the
 * static MainActivity.sso_reauth_inprogress flag and close the page, and re-authentication
 * failures show the single dialog held in MainActivity.reauthenticateProgressDialog.
 */
package com.renroza.salesdiary.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.helpers.ServerWrapper;
import in.renroza.base.user.RenrozaUser;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the arguments ssoObj (a JSON string carrying name, type, auth_url, token_url,
 * redirect_url, clientid, scope and user_url), companyKey and isLogin.
 */
public class SSOAuthenticationPage extends BaseFragment {

    /**
     * Not cancelable by the user, so it stays up while the provider screen is shown and is
     * dismissed only in the result callback.
     */
    SweetAlertDialog authProgressAlert;
    /**
     * Set by startSSOLogin before launching and read by the result callback, which receives only
     * the ActivityResult and has no other way to know which provider, company and mode started the
     * flow.
     */
    String selectedCompanyKey;
    JSONObject selectedSSOObj;
    boolean sso_isLogin = true;
    /**
     * Held so the callback can dispose the service that built the authorization intent; it is
     * nulled after disposal so a later result does not dispose it again.
     */
    AuthorizationService authService;

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created; registering it later, for example inside
     * startSSOLogin, would throw.
     */
    ActivityResultLauncher<Intent> ActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Stays false on every path that does not reach the token request, including
                    // missing result data, an error response and an exception thrown before the
                    // code check, so the block at the end runs the shared failure cleanup; once
                    // set, cleanup is left to the token callback.
                    boolean authCodeAvailable[] = {false};
                    // Dismissed first on every result, success or failure, since the user cannot
                    // cancel it.
                    if (authProgressAlert != null && authProgressAlert.isShowing()) {
                        authProgressAlert.dismissWithAnimation();
                    }
                    if (authService != null) {
                        authService.dispose();
                        authService = null;
                    }
                    if (result.getData() != null) {
                        try {
                            // Both are parsed from the same intent, and the AuthState records
                            // whichever is present so it can later be saved together with the code
                            // exchange result.
                            AuthorizationResponse resp = AuthorizationResponse.fromIntent(result.getData());
                            AuthorizationException error = AuthorizationException.fromIntent(result.getData());
                            final AuthState authState = new AuthState();
                            authState.update(resp, error);
                            // A response without an authorization code is treated as a failure;
                            // the toast shows the provider's error message when there is one.
                            if (resp == null || resp.authorizationCode == null) {
                                if (error != null) {
                                    Toast.makeText(mContext, "Authorization failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, "Authorization failed - reauthorization required", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                authCodeAvailable[0] = true;
                                // A separate service is created for the code exchange because the
                                // one used for the authorization screen has already been disposed
                                // above.
                                final AuthorizationService tokenService = new AuthorizationService(mContext);
                                tokenService.performTokenRequest(
                                        resp.createTokenExchangeRequest(),
                                        new AuthorizationService.TokenResponseCallback() {
                                            @Override
                                            public void onTokenRequestCompleted(
                                                    @Nullable TokenResponse response,
                                                    @Nullable AuthorizationException exception) {
                                                // Disposed as soon as the exchange finishes, whether
                                                // it succeeded or not.
                                                tokenService.dispose();
                                                if (response != null) {
                                                    // The token response is folded into the same
                                                    // AuthState that recorded the authorization
                                                    // response, so the state passed on holds the tokens,
                                                    // including any refresh token, that FetchFreshToken
                                                    // relies on once saved.
                                                    authState.update(response, exception);
                                                    String accessToken = response.accessToken;
                                                    // isSilent is false here, so a re-authentication
                                                    // that reaches the server check closes this page
                                                    // when it finishes.
                                                    FetchUserInfo(mContext, accessToken, selectedCompanyKey, selectedSSOObj, sso_isLogin, false, authState);

                                                } else {
                                                    if (exception != null) {
                                                        Toast.makeText(mContext, "Auth Verification flow failed: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(mContext, "Auth Verification failed - reauthorization required", Toast.LENGTH_SHORT).show();
                                                    }
                                                    // Repeats the cleanup from the end of the outer
                                                    // callback, because that block is skipped once a
                                                    // code was found.
                                                    MainActivity.sso_reauth_inprogress = false;
                                                    new AppScope(mContext).main().onBackPressed();
                                                    if (!sso_isLogin) {
                                                        SSOReauthInFailed(mContext, OEUser.current(mContext).getUsername(), selectedCompanyKey);
                                                    }
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            // Any exception while parsing or starting the exchange only shows a
                            // toast; whether cleanup follows depends on whether the flag was set
                            // before it was thrown.
                            Toast.makeText(mContext, "Authorization failed - Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Authorization aborted or incomplete; no result data was returned.
                        Toast.makeText(mContext, "Authorization Incomplete - reauthorization required - Code : " + result.getResultCode(), Toast.LENGTH_SHORT).show();
                    }
                    // Clears the in-progress flag and closes this page; for re-authentication it
                    // also shows the failure dialog with the current user's name.
                    if (!authCodeAvailable[0]) {
                        MainActivity.sso_reauth_inprogress = false;
                        new AppScope(mContext).main().onBackPressed();
                        if (!sso_isLogin) {
                            SSOReauthInFailed(mContext, OEUser.current(mContext).getUsername(), selectedCompanyKey);
                        }
                    }
                }
            });

    /**
     * Decides who signed in from the user-info JSON and acts on it. Example: type "Okta"
     * lowercases to "okta" and reads preferred_username, while "AzureAD", "Google", "Workspace" or
     * any other type reads email; a missing field throws JSONException to the caller. replaceAll
     * strips each pair of consecutive spaces, not single spaces.
     */
    public static void AuthenticateWithSSO(Context mContext, boolean isLogin, boolean isSilent, String accessToken, JSONObject userData, String selectedCompanykey, JSONObject selectedSSOObj, AuthState currentState) throws JSONException {
        String username;
        String ssoType = selectedSSOObj.getString("type").toLowerCase().replaceAll("  ", "");
        switch (ssoType) {
            case "azuread":
                username = userData.getString("email");
                break;
            case "okta":
                username = userData.getString("preferred_username");
                break;
            case "google":
                username = userData.getString("email");
                break;
            case "workspace":  // VMWare Workspace ONE
                username = userData.getString("email");
                break;
            default:
                username = userData.getString("email");
        }

        // In login mode the page is closed first, then the login task is started with an empty
        // password, mode "sso_android" and the provider access token; isSilent is not consulted
        // here.
        if (isLogin) {
            Login.LoginUser loginUser = new Login.LoginUser(mContext, username, "", selectedCompanykey, "sso_android", accessToken, selectedSSOObj.getString("name"), currentState);
            //closing the auth page
            new AppScope(mContext).main().onBackPressed();
            loginUser.execute((Void) null);
        } else {
            OEUser userdata = OEUser.current(mContext);

            // One-element array so the background callable can report success to the completion
            // callable, which treats a value still false as failure; it is reset to false at the
            // start of the background work.
            boolean authCompleted[] = {false};
            if (userdata.getUsername().equalsIgnoreCase(username)) {
                BaseFragment.PerformAsyncTask(mContext, "Re-Authenticating", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        authCompleted[0] = false;
                        String deviceName = DeviceDB.GetDeviceName(mContext);
                        ServerWrapper serverWrapper = new StrongloopWrapper(mContext);
                        try {
                            // Empty strings fill the three slots after the username, and the
                            // provider access token with mode "sso_android" is sent in their
                            // place.
                            RenrozaUser oeappuser = serverWrapper.authenticate(selectedCompanykey, userdata.getUsername(), "",
                                    "", "", deviceName, "sso_android", accessToken, selectedSSOObj.getString("name"), null);
                            // Success requires a returned user with a non-empty auth token; only
                            // then is the new AuthState saved, and only if it is authorized, so a
                            // failed attempt leaves the previously stored state in place.
                            if (oeappuser != null && oeappuser.getAuthToken().length() > 0) {
                                authCompleted[0] = true;
                                if (currentState != null && currentState.isAuthorized()) {
                                    setAuthState(mContext, currentState);
                                }
                            }
                        } catch (Exception e) {
                            // An exception is printed and leaves authCompleted false, so it ends
                            // in the failure dialog.
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (!authCompleted[0]) {
                            // Here the provider's name fills the company slot of the failure
                            // message.
                            SSOReauthInFailed(mContext, userdata.getUsername(), selectedSSOObj.getString("name"));
                        }
                        // A silent re-authentication leaves the current screen in place.
                        if (!isSilent) {
                            new AppScope(mContext).main().onBackPressed();
                        }
                        return null;
                    }
                });
            } else {
                SSOReauthInFailed(mContext, userdata.getUsername(), selectedSSOObj.getString("name"));
            }
        }
    }

    /**
     * Logs the failure at SEVERE, then shows one blocking dialog; while a failure dialog is
     * already showing, a further failure is only logged, so dialogs do not stack.
     */
    public static void SSOReauthInFailed(Context mContext, String userName, String companyName) {
        aLog.performLogging("SSO ReAuth Failed", "ReAuthenticate failed for user " + userName + " with " + companyName, Level.SEVERE);
        if (MainActivity.reauthenticateProgressDialog == null || !MainActivity.reauthenticateProgressDialog.isShowing()) {
            MainActivity.reauthenticateProgressDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
            MainActivity.reauthenticateProgressDialog.setTitleText("Authentication Failed!");
            MainActivity.reauthenticateProgressDialog.setContentText("Re-Authenticate failed for user " + userName + " with " + companyName + ", Retry or contact support team.");
            MainActivity.reauthenticateProgressDialog.setConfirmText("Retry");
            // Retry clears the stored token state and sends the AUTH_EXPIRED broadcast; setPackage
            // limits delivery to receivers in this app's own package.
            MainActivity.reauthenticateProgressDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    MainActivity.sso_reauth_inprogress = false;
                    signOutOfSSO(mContext);
                    Intent intent = new Intent();
                    intent.setPackage(mContext.getPackageName());
                    intent.setAction("com.renroza.salesdiary.AUTH_EXPIRED");
                    mContext.sendBroadcast(intent);
                }
            });
            MainActivity.reauthenticateProgressDialog.setCancelText("Close");
            // Close finishes the main activity.
            MainActivity.reauthenticateProgressDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                    new AppScope(mContext).main().finish();
                }
            });
            // Whichever button dismisses the dialog, the in-progress flag is cleared; back and
            // outside touches cannot dismiss it because it is not cancelable.
            MainActivity.reauthenticateProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    MainActivity.sso_reauth_inprogress = false;
                }
            });
            MainActivity.reauthenticateProgressDialog.setCancelable(false);
            MainActivity.reauthenticateProgressDialog.show();
        }
    }

    /**
     * A failure to clear the stored state is printed and ignored so the retry path still sends its
     * broadcast.
     */
    private static void signOutOfSSO(Context mContext) {
        try {
            setAuthState(mContext, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: with nothing stored it returns a new, unauthorized AuthState, so callers
     * such as FetchFreshToken can check isAuthorized directly; a stored string that is not valid
     * state JSON throws JSONException.
     */
    public static AuthState getAuthState(Context mContext) throws JSONException {
        SharedPreferences authPrefs = mContext.getSharedPreferences("com.salesdiary.auth", Context.MODE_PRIVATE);
        String stateJson = authPrefs.getString("stateJson", null);
        if (stateJson != null) {
            return AuthState.jsonDeserialize(stateJson);
        } else {
            return new AuthState();
        }
    }

    /**
     * Passing null deletes the stored state instead of writing it. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so a following getAuthState
     * already sees the change.
     */
    public static void setAuthState(Context mContext, AuthState authState) throws JSONException {
        SharedPreferences authPrefs = mContext.getSharedPreferences("com.salesdiary.auth", Context.MODE_PRIVATE);
        if (authState != null) {
            authPrefs.edit().putString("stateJson", authState.jsonSerializeString()).apply();
        } else {
            authPrefs.edit().remove("stateJson").apply();
        }
    }

    /**
     * Hands an access token to the callback, refreshing first if the stored one has expired. The
     * callback gets "" when no authorized state is stored, "" after a failed refresh, which also
     * clears the stored state, and the current or new access token otherwise.
     */
    public static void FetchFreshToken(Context mContext, ActionCompleteCallBack callBack) throws Exception {
        SweetAlertDialog progress = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        progress.setTitleText("Refreshing Token . . . ");
        progress.setCancelable(false);
        AuthState authState = getAuthState(mContext);
        String[] tokens = {""};
        // The progress dialog is shown only on this path, since the other path answers at once.
        if (authState.isAuthorized()) {
            // refreshes the access token first if it has expired
            progress.show();

            final AuthorizationService refreshService = new AuthorizationService(mContext);
            authState.performActionWithFreshTokens(refreshService,
                    new AuthState.AuthStateAction() {
                        @Override
                        public void execute(
                                @Nullable String accessToken,
                                @Nullable String idToken,
                                @Nullable AuthorizationException e) {
                            progress.dismiss();
                            refreshService.dispose();
                            try {
                                if (e != null) {
                                    setAuthState(mContext, null);
                                    Toast.makeText(mContext, "Auth Refresh Failed : Kindly Reauthenticate", Toast.LENGTH_SHORT).show();
                                } else {
                                    tokens[0] = accessToken;
                                    // The state is saved again because a refresh replaces the
                                    // tokens inside it; without this, the next call would load the
                                    // old state and refresh again.
                                    if (authState.isAuthorized()) {
                                        setAuthState(mContext, authState);
                                    }
                                }
                                // Exceptions thrown by the callback are caught below and shown as
                                // a refresh-failure toast.
                                callBack.onActionComplete(tokens[0]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(mContext, "Failed to Refresh Access Token", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            callBack.onActionComplete(tokens[0]);
        }

    }

    @Override
    protected String setFragmentTitle() {
        return "Autentication";
    }

    /**
     * This page uses no database helper and adds no drawer menu entries.
     */
    @Nullable
    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        return null;
    }


    @Nullable
    @Override
    public List<DrawerItem> drawerMenus(Context pageContext) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If ssoObj cannot be parsed, the title and icon keep what the layout defines.
        final Bundle bundle = getArguments();
        View convertView = inflater.inflate(R.layout.auth_layout, container, false);
        JSONObject ssoObj = null;
        try {
            ssoObj = new JSONObject(bundle.getString("ssoObj"));
            TextView title = (TextView) convertView.findViewById(R.id.auth_text);
            title.setText("Authenticating with " + ssoObj.getString("name"));
            ImageView ssoIcon = (ImageView) convertView.findViewById(R.id.auth_image);
            // The type is compared ignoring case; a type other than these four keeps the layout's
            // default image.
            if (ssoObj.getString("type").equalsIgnoreCase("okta")) {
                ssoIcon.setImageResource(R.drawable.ic_okta_icon);
            } else if (ssoObj.getString("type").equalsIgnoreCase("AzureAD")) {
                ssoIcon.setImageResource(R.drawable.icon_azure);
            } else if (ssoObj.getString("type").equalsIgnoreCase("google")) {
                ssoIcon.setImageResource(R.drawable.icon_google);
            } else if (ssoObj.getString("type").equalsIgnoreCase("workspace")) { // vmware workspace one
                ssoIcon.setImageResource(R.drawable.icon_vmware_workspace);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject finalSsoObj = ssoObj;
        // Starts the flow 100 ms later rather than inline, so this method returns the inflated
        // view before the authorization screen is launched.
        convertView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A JSONException from a missing provider field shows a toast and closes the
                    // page.
                    startSSOLogin(mContext, finalSsoObj, bundle.getString("companyKey"), bundle.getBoolean("isLogin"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Failed to complete authentication . . .", Toast.LENGTH_SHORT).show();
                    new AppScope(mContext).main().onBackPressed();
                }
            }
        }, 100L);
        return convertView;
    }

    /**
     * The three fields must be set before launching because the result callback reads them. The
     * request asks for an authorization code with the scope from the JSON, and the progress dialog
     * shown here stays up until the callback dismisses it.
     */
    public void startSSOLogin(Context mContext, JSONObject selectedSSOObj, String selectedCompanyKey, boolean isLogin) throws JSONException {
        this.selectedCompanyKey = selectedCompanyKey;
        this.selectedSSOObj = selectedSSOObj;
        this.sso_isLogin = isLogin;
        AuthorizationServiceConfiguration authorizationServiceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse(selectedSSOObj.getString("auth_url")),
                Uri.parse(selectedSSOObj.getString("token_url")));

        String redirectUrlString = selectedSSOObj.getString("redirect_url");
        String clientIDString = selectedSSOObj.getString("clientid");

        AuthorizationRequest authRequest = new AuthorizationRequest.Builder(authorizationServiceConfiguration,
                clientIDString, ResponseTypeValues.CODE, Uri.parse(redirectUrlString)).setScope(selectedSSOObj.getString("scope")).build();

        AuthorizationService service = new AuthorizationService(mContext);
        authService = service;
        authProgressAlert = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        authProgressAlert.setTitleText("Authenticating with " + selectedSSOObj.getString("name"));
        authProgressAlert.setCancelable(false);
        authProgressAlert.show();
        Intent postAuthIntent = service.getAuthorizationRequestIntent(authRequest);
        ActivityResultLauncher.launch(postAuthIntent);
    }

    /**
     * Fetches the user profile with the access token and passes it to AuthenticateWithSSO. The
     * first callable stores the parsed JSON in a one-element array that the second reads; the slot
     * stays null on any non-200 response, so a 302 or 401 ends in the "User Fetch Failed" toast
     * and, outside login, the failure dialog.
     */
    public static void FetchUserInfo(Context mContext, String accessToken, String companyKey, JSONObject ssoObj, boolean isLogin, boolean isSilent, AuthState currentState) {
        JSONObject[] userData = {null};
        PerformAsyncTask(mContext, "Getting User Info . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                URL url = new URL((ssoObj.getString("user_url")));
                HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                try {
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    // Redirects are not followed, so only a direct 200 from user_url counts as
                    // success.
                    conn.setInstanceFollowRedirects(false);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuffer stringBuffer = new StringBuffer();
                        String line = "";
                        try {
                            // Lines are joined without separators, which leaves JSON intact
                            // because line breaks are only whitespace between its tokens.
                            while ((line = reader.readLine()) != null) {
                                stringBuffer.append(line);
                            }
                        } finally {
                            reader.close();
                        }

                        userData[0] = new JSONObject(stringBuffer.toString());
                    }
                } finally {
                    // Disconnects in finally so the connection is released even when reading or
                    // parsing throws.
                    conn.disconnect();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The flag is cleared before the outcome is known, so it is already false while
                // AuthenticateWithSSO runs its server check.
                MainActivity.sso_reauth_inprogress = false;
                if (userData[0] != null) {
                    AuthenticateWithSSO(mContext, isLogin, isSilent, accessToken, userData[0], companyKey, ssoObj, currentState);
                } else {
                    Toast.makeText(mContext, "User Fetch Failed . . .", Toast.LENGTH_SHORT).show();
                    if (!isLogin) {
                        SSOReauthInFailed(mContext, OEUser.current(mContext).getUsername(), companyKey);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Receives the token from FetchFreshToken. On the refresh path anything it throws is caught
     * and shown as a toast, while on the immediate path it propagates out of FetchFreshToken.
     */
    public abstract static class ActionCompleteCallBack {

        public abstract void onActionComplete(String token) throws Exception;
    }
}
