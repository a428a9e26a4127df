/*
 * A staged login screen. Stage 1 asks for a company instance key. Stage 2 fetches that company's
 * config and branding in the background and shows only the login modes it enables:
 * username/password, OTP, or one button per SSO entry. Stage 3 collects the credentials or mobile
 * number. goNext checks the input and then starts one of two tasks. LoginUser signs in through
 * StrongloopWrapper, creates the device account and records analytics. logcheck checks the mobile
 * number and opens the verification page. The shared fields `stage`, `mobileLogin` and
 * `calledFrom` are read and changed by the click listeners, and updateLoginUI must be called after
 * each stage change so the views match the new stage.
 */
package com.renroza.salesdiary.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.account.AccountFragment;
import com.renroza.salesdiary.base.CustomCompanies;
import com.renroza.salesdiary.base.auth.SalesDiaryAccountManager;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.FragmentListener;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.firebase.SalesdiaryFirebaseMessagingService;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.main.App;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.WhiteLabeling;
import com.renroza.salesdiary.registrationwizard.PackageSelect;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.renroza.salesdiary.util.PreferenceManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.sync.OdooResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.openid.appauth.AuthState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseFragment {
    public static final BaseLogger aLog = BaseLogger.getLogger(Login.class);
    /**
     * Static, so it is shared by every instance of this fragment and by the static logcheck task.
     * It is set from the "openERPServerURL" argument or from the hidden server field in goNext,
     * and logcheck passes it to the verification page as "server_url".
     */
    public static String DERPServerURL = "";
    String[] itemArr = null;
    Context context = null;
    EditText edtServerUrl = null;
    Bundle arguments = null;
    /**
     * Stage 1 is company key entry, 2 is login mode selection after the config fetch, and 3 is
     * credential or mobile entry. updateLoginUI raises any value below 1 back to 1, and for any
     * value above 2 it only relabels the button.
     */
    int stage = 1;
    Spinner dbListSpinner = null;
    View rootView = null;
    LoginUser loginUserASync = null;
    //This Object will store entire login config response related to the single company details
    private JSONObject availabilityResponse;
    /**
     * Holds the last matching SSO entry added while building the SSO list. It is used only when
     * SSO is the single enabled option, to start that login without a tap.
     */
    private JSONObject loadedSSOItem;
    /**
     * Selects which branch goNext validates: false for username/password, true for mobile/OTP.
     * Only the mode handlers built in stage 2 set it.
     */
    Boolean mobileLogin = false;
    /**
     * Set to "stage1" whenever stage 1 is drawn and cleared after the first automatic jump past
     * stage 2. So a later stage-2 redraw, for example after Previous from stage 3, shows the full
     * mode list instead of jumping again.
     */
    String calledFrom = "stage1";
    SharedPreferences loginprefs;
    EditText edtUsername = null;
    EditText edtDatabase = null;
    TextView instanceURL = null;
    EditText edtMobile = null;
    LinearLayout loginModesLayout = null;
    LinearLayout otpLayout = null;
    LinearLayout compantKeyLayout = null;
    ImageView fullPageBG = null;
    ImageView bottomImageSD = null;
    ImageView serverSelectImage = null;
    ImageView company_image = null;
    ImageView sdTag = null;
    TextView signinTv = null;
    TextView notSureContact = null;
    TextView copyrightText = null;
    TextView privacyPolicy = null;
    TextView invalidCompanyTV = null;
    EditText edtPassword = null;
    Button loginButton;
    LinearLayout newEnquiry;
    RelativeLayout btnPrevious;
    ImageView logo = null;

    TextView txv_app_version;
    TextView change;
    ImageView showPwd = null;
    Drawable backGroundImage,logoImage;

    RelativeLayout usernamePwd;
    RelativeLayout otpLogin;
    RelativeLayout ssoLogin;
    LinearLayout ssoList;
    LinearLayout instanceLoginLayout;

    LinearLayout userNameLayout;

    /**
     * Counts taps on the logo. Once it reaches 10, the server URL field is shown, and goNext
     * starts taking the login server from that field.
     */
    int spaceclicked = 0;
    /**
     * 1 while the password is masked, 0 while it is shown in plain text; the show/hide icon flips
     * it.
     */
    int passwordNotVisible = 1;
    ActionMode mActionMode;

    TabHost host;

    private LayoutInflater lytInflator;
    /**
     * True from onCreate until the delayed runnable in onCreateView first runs. It guards the
     * stage reset, the restore of saved values and the first UI draw, so a view recreated for the
     * same fragment instance keeps its stage and typed text.
     */
    private boolean freshLoad;

    /**
     * The SSO item is passed as its JSON string because a Bundle cannot hold a JSONObject.
     * SSOAuthenticationPage is opened as a child fragment of the main activity with the company
     * key and the isLogin flag.
     */
    public static void startSSOLogin(Context context,JSONObject ssoItemObj,String company_key,boolean isLogin) throws JSONException{
        Bundle b = new Bundle();
        b.putString("companyKey", company_key);
        b.putBoolean("isLogin", isLogin);
        b.putString("ssoObj", ssoItemObj.toString());
        new AppScope(context).main().startChildFragment(new SSOAuthenticationPage(), b, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stage = 1;
        context = getActivity();
        scope = new AppScope(this);
        freshLoad = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        context = getActivity();
        scope = new AppScope(this);
        lytInflator = inflater;
        try {
            loginprefs = getActivity().getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE);
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.login_fragment, container, false);
                otpLayout = rootView.findViewById(R.id.mobile_login);
                loginModesLayout = rootView.findViewById(R.id.loginModesLayout);
                compantKeyLayout = rootView.findViewById(R.id.compantKeyLayout);
                invalidCompanyTV = rootView.findViewById(R.id.invalidCompanyTV);
                fullPageBG = rootView.findViewById(R.id.fullPageBG);
                bottomImageSD = rootView.findViewById(R.id.bottomImageSD);
                usernamePwd = rootView.findViewById(R.id.usernamePwd);
                otpLogin = rootView.findViewById(R.id.otpLogin);
                ssoLogin = rootView.findViewById(R.id.ssoLogin);
                ssoList = rootView.findViewById(R.id.ssoList);
                instanceLoginLayout = rootView.findViewById(R.id.instance_login);
                userNameLayout = rootView.findViewById(R.id.userNameLayout);
                serverSelectImage = rootView.findViewById(R.id.serverselect_image);
                company_image = rootView.findViewById(R.id.company_image);
                sdTag = rootView.findViewById(R.id.sdTag);
                signinTv = rootView.findViewById(R.id.signinTv);
                edtServerUrl = rootView.findViewById(R.id.lstdevelpomentServers);
                // Prefills the hidden server field with the current login server, so revealing it
                // shows the value in use.
                edtServerUrl.setText(MainActivity.loginServerURL);
                txv_app_version = rootView.findViewById(R.id.txv_app_version);
                change = rootView.findViewById(R.id.txv_change);

                edtDatabase = rootView.findViewById(R.id.edtDatabasename);
                instanceURL = rootView.findViewById(R.id.instanceURL);
                edtUsername = (EditText) rootView.findViewById(R.id.edtUsername);
                edtPassword = (EditText) rootView.findViewById(R.id.edtPassword);
                loginButton = rootView.findViewById(R.id.btnLogin);
                newEnquiry = (LinearLayout) rootView.findViewById(R.id.newEnquiry);
                btnPrevious = rootView.findViewById(R.id.btnPrevious);
                edtMobile = (EditText) rootView.findViewById(R.id.edt_mobile_number);
                notSureContact = rootView.findViewById(R.id.notSureContact);
                copyrightText = rootView.findViewById(R.id.copyrightText);
                privacyPolicy = rootView.findViewById(R.id.privacyPolicy);
                showPwd = rootView.findViewById(R.id.showPwdIcon);
            }

            // Must run before CheckManagedConfig, which writes into `arguments`, and before the
            // delayed runnable, which reads "companyKey" from it.
            handleArguments(getArguments());
            // The returned marker is not used here. When a white-label switch is needed, the
            // blocking dialog shown inside is what stops the flow.
            CheckManagedConfig();
            if(freshLoad){
                stage = 1;
            }

            hideActionBar();

            // Reset on every view creation, so all ten logo taps must happen while one view is
            // alive.
            spaceclicked = 0;

            // Tapping the logo ten times reveals the server URL field
            serverSelectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spaceclicked += 1;
                    // The check is >= rather than ==, so taps after the tenth keep the field
                    // visible without any further change.
                    if (spaceclicked >= 10) {
                        edtServerUrl.setVisibility(View.VISIBLE);
                        change.setVisibility(View.GONE);
                    }
                }
            });

            try {
                // Picks a label suffix from the login server URL: the production host gets no
                // suffix, the UAT host gets " (UAT)" and any other server gets " (Custom)". A
                // failure to read package info is only printed, which leaves the version text
                // unset.
                String sVersion = "Version : " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                if (MainActivity.loginServerURL.contains("prodlogin.appvendor.example")) {
                    txv_app_version.setText(sVersion);
                } else if (MainActivity.loginServerURL.contains("uatlogin.appvendor.example")) {
                    txv_app_version.setText(sVersion + " (UAT)");
                } else {
                    txv_app_version.setText(sVersion + " (Custom)");
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

            notSureContact.setMovementMethod(LinkMovementMethod.getInstance());
            notSureContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appvendor.example"));
                    startActivity(browserIntent);
                }
            });
            privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
            privacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appvendor.example/privacy/"));
                    startActivity(browserIntent);
                }
            });

            // Restores the company key and username that LoginUser.onPostExecute saved after the
            // last successful login, falling back to the MainActivity defaults. It is skipped on
            // view recreation so typed text is kept.
            if (freshLoad) {
                edtDatabase.setText(loginprefs.getString("database", MainActivity.DefaultDatabase));
                edtUsername.setText(loginprefs.getString("loggedinuser", MainActivity.DefaultUser));
            }
            newEnquiry.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appvendor.example/demo/?utm_source=android"));
                    startActivity(browserIntent);
                }
            });

            edtDatabase.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Previews the instance address as the user types, built by using the typed
                    // key as a subdomain. Nothing here validates the characters.
                    instanceURL.setText("https://"+s+".appvendor.example/");
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Submits on a hardware Enter or the IME Done action. Returning false leaves
                    // the key event to the default handling as well.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        goNext();
                    }
                    return false;
                }
            });

            showPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting a new input type moves the cursor, so the selection is put back at
                    // the end of the text afterwards.
                    if (passwordNotVisible == 1) {
                        edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordNotVisible = 0;
                        showPwd.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hide_password));
                    } else {
                        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordNotVisible = 1;
                        showPwd.setImageDrawable(mContext.getResources().getDrawable(R.drawable.show_password));
                    }
                    edtPassword.setSelection(edtPassword.length());
                }
            });

            btnPrevious.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Steps back one stage. Stage 1 cannot go lower because updateLoginUI clamps
                    // any value below 1. Going from 2 to 1 shows company key entry again, with
                    // calledFrom reset to "stage1".
                    stage-=1;
                    updateLoginUI();
                }
            });

            edtDatabase.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The empty-key check applies only at stage 1. At any other stage, Done in
                    // this field advances the stage with no cap.
                    if(stage == 1) {
                        edtDatabase.setError(null);
                        edtMobile.setError(null);
                        if (TextUtils.isEmpty(edtDatabase.getText())) {
                            edtDatabase.setError("Please Provide Instance Name given by the Company");
                            return false;
                        }
                    }
                    stage+=1;
                    updateLoginUI();
                    return false;
                }
            });

            // Initial handler that caps the stage at 3. updateLoginUI replaces it when stage 1 is
            // drawn, and the stage-2 mode handlers replace it as well.
            loginButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    if(stage == 1) {
                        edtDatabase.setError(null);
                        edtMobile.setError(null);
                        if (TextUtils.isEmpty(edtDatabase.getText())) {
                            edtDatabase.setError("Please Provide Instance Name given by the Company");
                            return;
                        }
                    }
                    if(stage<3){
                        stage+=1;
                    }
                    updateLoginUI();
                }
            });

            edtMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        goNext();
                    }
                    return false;
                }
            });

            // While this screen is shown, Back closes the activity instead of popping fragments.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().finish();
                }
            }, requireActivity());

        } catch (Exception e) {
            // Any setup failure is only logged. The delayed first draw below is still scheduled.
            aLog.error(e);
        }
        // Runs its body once per fragment instance, because freshLoad is cleared first. With a
        // "companyKey" argument, from the caller or from managed config, the key is filled in and
        // the stage jumps straight to 2, which starts the config fetch. Otherwise stage 1 is
        // drawn.
        edtDatabase.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(freshLoad) {
                    freshLoad = false;
                    if (arguments.containsKey("companyKey")) {
                        edtDatabase.setText(arguments.getString("companyKey"));
                        stage = 2;
                        updateLoginUI();
                    }else {
                        updateLoginUI();
                    }
                }
            }
        }, 200);
        return rootView;
    }

    /**
     * Reads device-management restrictions. When the "companykey" restriction is non-empty,
     * differs from the stored managed key and matches a white-label company, a non-cancellable
     * dialog stores the key, changes the app icon and ends the process, and the method returns
     * "app_switch". In all other cases a non-empty stored managed key is copied into the arguments
     * as "companyKey", which makes the screen skip stage 1.
     */
    private String CheckManagedConfig() {
        RestrictionsManager myRestrictionsMgr =
                (RestrictionsManager) context
                        .getSystemService(Context.RESTRICTIONS_SERVICE);
        final Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();
        PreferenceManager mpref = new PreferenceManager(mContext);
        if (appRestrictions.containsKey("companykey") && appRestrictions.getString("companykey").length() > 0) {
            String newCompanyKey = appRestrictions.getString("companykey");
            String currentCompanyKey = mpref.getManagedCompanyKey();
            // Case-insensitive, so a stored "ABC" and a restriction "abc" count as the same key
            // and no dialog is shown. An empty stored key never counts as a match.
            if (!currentCompanyKey.equalsIgnoreCase("")
                    && currentCompanyKey.equalsIgnoreCase(newCompanyKey)) {
                // No action. Same Company Key under process.
            } else {
                final CustomCompanies customApp = WhiteLabeling.findCompany(newCompanyKey);
                // A key with no white-label match shows no dialog and falls through to the
                // stored-key step below.
                if (customApp != null) {
                    SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setTitleText("Welcome to " + customApp.Label + " App");
                    pDialog.setContentText("To proceed to login to SFA, kindly close the app and open " + customApp.Label + " App from your home screen.");
                    pDialog.setCancelable(false);
                    pDialog.setConfirmText("Close and Open " + customApp.Label + " App");
                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            mpref.setManagedCompanyKey(appRestrictions.getString("companykey"));
                            WhiteLabeling.changeAppIcon(mContext, customApp);
                            // Ends the process right after saving the key and changing the icon,
                            // so that the user reopens the app from the home screen as the dialog
                            // text asks.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    });
                    pDialog.show();
                    // Returns before the arguments are touched, so the login flow does not pick up
                    // any managed key while the switch dialog is open.
                    return "app_switch";
                }
            }
        }
        // Uses the stored key, not the restriction value. For example, a restriction with no
        // white-label match but an earlier stored key "abc" still logs in to "abc".
        if (mpref.getManagedCompanyKey().length() > 0) {
            // Use the managed company key for login
            arguments.putString("companyKey", mpref.getManagedCompanyKey());
        }
        return "";
    }

    /**
     * Redraws the screen for the current stage. Stage 1 shows key entry and restores the Next
     * behaviour of the login button. Stage 2 starts a background fetch of the company config, then
     * builds the login mode choices from it. Any later stage only relabels the button, because the
     * mode handlers have already set the views.
     */
    private void updateLoginUI() {
        if(stage<1) {
            stage = 1;
        }
        if(stage == 1) {
            loginButton.setText("Next");
            calledFrom = "stage1";
            btnPrevious.setVisibility(View.GONE);
            loginModesLayout.setVisibility(View.GONE);
            compantKeyLayout.setVisibility(View.VISIBLE);
            notSureContact.setVisibility(View.VISIBLE);
            copyrightText.setVisibility(View.VISIBLE);
            privacyPolicy.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            otpLayout.setVisibility(View.GONE);
            usernamePwd.setVisibility(View.GONE);
            otpLogin.setVisibility(View.GONE);
            userNameLayout.setVisibility(View.GONE);
            instanceURL.setVisibility(View.VISIBLE);
            bottomImageSD.setVisibility(View.VISIBLE);
            fullPageBG.setVisibility(View.GONE);
            serverSelectImage.setVisibility(View.VISIBLE);
            company_image.setVisibility(View.GONE);
            sdTag.setVisibility(View.VISIBLE);
            signinTv.setVisibility(View.INVISIBLE);
            newEnquiry.setVisibility(View.VISIBLE);
            // Re-installed here because the stage-2 mode handlers replace the button's listener.
            // Coming back to stage 1 must restore a handler that checks the key and moves to stage
            // 2.
            loginButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    if(stage == 1) {
                        edtDatabase.setError(null);
                        edtMobile.setError(null);
                        if (TextUtils.isEmpty(edtDatabase.getText())) {
                            edtDatabase.setError("Please Provide Instance Name given by the Company");
                            return;
                        }
                    }

                    stage+=1;
                    updateLoginUI();
                }
            });
        }else if(stage == 2) {
            loginButton.setText("Next");
            // Fetch the company config and its branding images
            PerformAsyncTask(mContext, "Fetching Company Details",
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                StrongloopWrapper strongloopWrapper = new StrongloopWrapper(mContext);
                                // The response is reset before the fetch, so the second callable
                                // never reads the previous company's data.
                                availabilityResponse = new JSONObject();
                                availabilityResponse = strongloopWrapper.fetchCompanyInstance(edtDatabase.getText().toString());

                                //Logic to change mobile background image
                                JSONObject successObject = availabilityResponse.getJSONObject("success");
                                // A literal "null" string counts as no URL. The drawable is then
                                // cleared so that a previous company's background is not shown
                                // again.
                                if(successObject.has("mobile_background_url") && !successObject.getString("mobile_background_url").equalsIgnoreCase("null")) {
                                    String imageURL=successObject.getString("mobile_background_url");
                                    // Opens the image URL through a Firebase Performance
                                    // instrumented connection and decodes the stream into a
                                    // bitmap. The try-with-resources closes the stream.
                                    try (InputStream in = ((URLConnection) FirebasePerfUrlConnection.instrument(new URL(imageURL).openConnection())).getInputStream()) {
                                        Bitmap bitmap= BitmapFactory.decodeStream(in);
                                        backGroundImage = new BitmapDrawable(context.getResources(), bitmap);
                                    }
                                }else{
                                    backGroundImage = null;
                                }
                                // Same handling as the background: a missing or "null" logo_url
                                // clears logoImage, and the default logo stays.
                                if(successObject.has("logo_url") && !successObject.getString("logo_url").equalsIgnoreCase("null")) {
                                    String imageURL=successObject.getString("logo_url");
                                    try (InputStream in = ((URLConnection) FirebasePerfUrlConnection.instrument(new URL(imageURL).openConnection())).getInputStream()) {
                                        Bitmap bitmap= BitmapFactory.decodeStream(in);
                                        logoImage = new BitmapDrawable(context.getResources(), bitmap);
                                    }
                                }else{
                                    logoImage = null;
                                }
                            } catch (Exception e) {
                                throw e;
                            }
                            return null;
                        }
                    },
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // An unknown company key sends the user back to stage 1. The
                            // invalid-company message is shown after the redraw, because the
                            // stage-1 redraw does not touch that view.
                            if(!availabilityResponse.has("success")){
                                stage-=1;
                                updateLoginUI();
                                invalidCompanyTV.setVisibility(View.VISIBLE);
                                return null;
                            }else{
                                invalidCompanyTV.setVisibility(View.GONE);
                            }
                            // All mode rows are hidden first, and only the modes the config
                            // enables are turned back on below.
                            usernamePwd.setVisibility(View.GONE);
                            otpLogin.setVisibility(View.GONE);
                            compantKeyLayout.setVisibility(View.GONE);
                            loginModesLayout.setVisibility(View.VISIBLE);
                            // Previous is hidden when the key came from the arguments, from the
                            // caller or from managed config, because that key is fixed for this
                            // screen.
                            if(arguments.containsKey("companyKey") && !arguments.getString("companyKey").equalsIgnoreCase("")){
                                btnPrevious.setVisibility(View.GONE);
                            }else{
                                btnPrevious.setVisibility(View.VISIBLE);
                            }
                            loginButton.setVisibility(View.GONE);
                            userNameLayout.setVisibility(View.GONE);
                            otpLayout.setVisibility(View.GONE);
                            instanceURL.setVisibility(View.GONE);

                            newEnquiry.setVisibility(View.GONE);
                            notSureContact.setVisibility(View.GONE);
                            copyrightText.setVisibility(View.GONE);
                            privacyPolicy.setVisibility(View.GONE);

                            try {
                                // Without a company background, the default bottom image is kept
                                // instead of the full-page one.
                                if(backGroundImage!=null) {
                                    fullPageBG.setVisibility(View.VISIBLE);
                                    fullPageBG.setBackground(backGroundImage);
                                    bottomImageSD.setVisibility(View.GONE);
                                }else{
                                    bottomImageSD.setVisibility(View.VISIBLE);
                                    fullPageBG.setVisibility(View.GONE);
                                }
                                // A company logo replaces the default logo, tag and sign-in text.
                                // Without one, the defaults come back, in case an earlier company
                                // had set its logo.
                                if(logoImage!=null) {
                                    serverSelectImage.setVisibility(View.GONE);
                                    company_image.setImageDrawable(logoImage);
                                    company_image.setVisibility(View.VISIBLE);
                                    sdTag.setVisibility(View.GONE);
                                    signinTv.setVisibility(View.GONE);
                                }else{
                                    serverSelectImage.setVisibility(View.VISIBLE);
                                    company_image.setVisibility(View.GONE);
                                    sdTag.setVisibility(View.VISIBLE);
                                    signinTv.setVisibility(View.INVISIBLE);
                                }
                                // With no "config", or on any JSON error below, both
                                // username/password and OTP rows are shown as a fallback.
                                if(availabilityResponse.getJSONObject("success").has("config")) {
                                    JSONObject configJSON = availabilityResponse.getJSONObject("success").getJSONObject("config");
                                    JSONObject loginJSON = configJSON.getJSONObject("login");
                                    // Counts the enabled options, with each SSO button counted on
                                    // its own, while singleLoginMode keeps the last option found.
                                    // For example, user=true, otp=false and one matching SSO entry
                                    // give a count of 2 and no jump. user=false, otp=true and no
                                    // SSO give a count of 1 with mode "otp", which opens the
                                    // mobile form directly.
                                    int loginOptionCount = 0;
                                    String singleLoginMode = "";
                                    if (loginJSON.has("user") && loginJSON.getBoolean("user")) {
                                        usernamePwd.setVisibility(View.VISIBLE);
                                        // Set to 1 rather than incremented, which gives the same
                                        // result because this is the first option checked.
                                        loginOptionCount = 1;
                                        singleLoginMode = "user";
                                    }
                                    if (loginJSON.has("otp") && loginJSON.getBoolean("otp")) {
                                        otpLogin.setVisibility(View.VISIBLE);
                                        loginOptionCount += 1;
                                        singleLoginMode = "otp";
                                    }
                                    // SSO buttons appear only when the "sso_android" flag is true
                                    // and an "sso" array exists. An empty array hides the SSO
                                    // section.
                                    if (loginJSON.has("sso_android") && loginJSON.getBoolean("sso_android") && configJSON.has("sso")) {
                                        try {
                                            JSONArray ssoArray = configJSON.getJSONArray("sso");
                                            if (ssoArray.length() > 0) {
                                                ssoLogin.setVisibility(View.VISIBLE);
                                                // Clears buttons from an earlier fetch, so a refetch
                                                // after Previous does not duplicate them.
                                                ssoList.removeAllViews();
                                                for (int i = 0; i < ssoArray.length(); i++) {
                                                    try {
                                                        final JSONObject ssoItemObj = ssoArray.getJSONObject(i);
                                                        // Only entries whose client is "sso_android" become
                                                        // buttons and add to the option count. Other entries
                                                        // are skipped silently.
                                                        if (ssoItemObj.getString("client").equalsIgnoreCase("sso_android")) {
                                                            RelativeLayout ssoButton = (RelativeLayout) lytInflator.inflate(R.layout.login_sso_button, null);
                                                            TextView ssoText = ssoButton.findViewById(R.id.ssoLoginButtonText);
                                                            ssoText.setText("Login with " + ssoItemObj.getString("name"));

                                                            ImageView ssoIcon = ssoButton.findViewById(R.id.ssoLoginButtonIcon);
                                                            // The icon is chosen by a case-insensitive match on
                                                            // "type". An unknown type keeps the icon the button
                                                            // layout already has.
                                                            if (ssoItemObj.getString("type").equalsIgnoreCase("okta")) {
                                                                ssoIcon.setImageResource(R.drawable.ic_okta_icon);
                                                            } else if (ssoItemObj.getString("type").equalsIgnoreCase("AzureAD")) {
                                                                ssoIcon.setImageResource(R.drawable.icon_azure);
                                                            } else if (ssoItemObj.getString("type").equalsIgnoreCase("google")) {
                                                                ssoIcon.setImageResource(R.drawable.icon_google);
                                                            } else if (ssoItemObj.getString("type").equalsIgnoreCase("workspace")) {
                                                                ssoIcon.setImageResource(R.drawable.icon_vmware_workspace);
                                                            }
                                                            loadedSSOItem = ssoItemObj;
                                                            ssoButton.setOnClickListener(new SingleClickListener() {
                                                                @Override
                                                                public void onClicked(View view) throws Exception {
                                                                    // Each button uses the entry captured for it, not
                                                                    // loadedSSOItem, so with several providers each
                                                                    // button opens its own.
                                                                    startSSOLogin(mContext, ssoItemObj, edtDatabase.getText().toString(), true);
                                                                }
                                                            });

                                                            ssoList.addView(ssoButton);
                                                            loginOptionCount += 1;
                                                            singleLoginMode = "sso_android";
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Toast.makeText(context, "Invalid SSO config, notify support team. ", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            } else {
                                                ssoLogin.setVisibility(View.GONE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, "Invalid login config, contact support team. ", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        ssoLogin.setVisibility(View.GONE);
                                    }


                                    // With a single login option, go straight to it
                                    if (calledFrom.equalsIgnoreCase("stage1")
                                            && loginOptionCount == 1) {
                                        calledFrom = "";
                                        if (singleLoginMode.equalsIgnoreCase("user")) {
                                            // Moves from 2 to 3 and opens the username/password
                                            // form without a tap.
                                            stage += 1;
                                            mobileLogin = false;
                                            userNameLayout.setVisibility(View.VISIBLE);
                                            loginModesLayout.setVisibility(View.GONE);
                                            compantKeyLayout.setVisibility(View.GONE);
                                            loginButton.setVisibility(View.VISIBLE);
                                            loginButton.setText("Login");
                                            loginButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Forces stage 3 before submitting, whatever the
                                                    // stage was.
                                                    stage = 3;
                                                    goNext();
                                                }
                                            });
                                        } else if (singleLoginMode.equalsIgnoreCase("otp")) {
                                            // Same jump for OTP-only companies. The mobile field
                                            // is cleared and the button becomes "Send OTP".
                                            stage += 1;
                                            mobileLogin = true;
                                            otpLayout.setVisibility(View.VISIBLE);
                                            edtMobile.setText("");
                                            userNameLayout.setVisibility(View.GONE);
                                            loginModesLayout.setVisibility(View.GONE);
                                            compantKeyLayout.setVisibility(View.GONE);
                                            loginButton.setVisibility(View.VISIBLE);
                                            loginButton.setText("Send OTP");
                                            loginButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    stage = 3;
                                                    goNext();
                                                }
                                            });
                                        } else if (singleLoginMode.equalsIgnoreCase("sso_android")) {
                                            // With SSO as the only option, the provider page opens
                                            // at once and the stage stays at 2.
                                            startSSOLogin(mContext, loadedSSOItem, edtDatabase.getText().toString(), true);
                                        }
                                    }
                                }else{
                                    usernamePwd.setVisibility(View.VISIBLE);
                                    otpLogin.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                usernamePwd.setVisibility(View.VISIBLE);
                                otpLogin.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                            // Handlers for the mode rows, installed after every fetch. They repeat
                            // the automatic-jump setup for a user who picks a mode from the list.
                            usernamePwd.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Moves from 2 to 3. Previous from the form then brings the
                                    // stage back to 2 and fetches the config again.
                                    stage += 1;
                                    mobileLogin = false;
                                    userNameLayout.setVisibility(View.VISIBLE);
                                    loginModesLayout.setVisibility(View.GONE);
                                    compantKeyLayout.setVisibility(View.GONE);
                                    loginButton.setVisibility(View.VISIBLE);
                                    loginButton.setText("Login");
                                    loginButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            stage = 3;
                                            goNext();
                                        }
                                    });
                                }
                            });
                            otpLogin.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stage += 1;
                                    mobileLogin = true;
                                    otpLayout.setVisibility(View.VISIBLE);
                                    // The mobile number is cleared each time OTP mode is picked,
                                    // so an earlier entry is not resent.
                                    edtMobile.setText("");
                                    userNameLayout.setVisibility(View.GONE);
                                    loginModesLayout.setVisibility(View.GONE);
                                    compantKeyLayout.setVisibility(View.GONE);
                                    loginButton.setVisibility(View.VISIBLE);
                                    loginButton.setText("Send OTP");
                                    loginButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            stage = 3;
                                            goNext();
                                        }
                                    });
                                }
                            });
                            return null;
                        }
                       });
        }else {
            // For stage 3 and above the views were already set by the mode handler, so only the
            // button text changes here.
            loginButton.setText("Login");
        }
    }

    /**
     * Any failure, for example when the activity has no action bar, is ignored, because hiding it
     * is only cosmetic.
     */
    private void hideActionBar() {
        try {
            scope.main().getSupportActionBar().hide();
        } catch (Exception e) {
        }
    }


    /**
     * Keeps the bundle, or an empty one when none was given. An "openERPServerURL" entry replaces
     * the shared server URL used by the OTP flow.
     */
    public void handleArguments(Bundle args) {
        arguments = args != null ? args : new Bundle();
        if (arguments != null && arguments.size() > 0) {
            if (arguments.containsKey("openERPServerURL")) {
                DERPServerURL = arguments.getString("openERPServerURL");
            }
        }
    }



    /**
     * Puts the single given name into a one-item spinner adapter, selects it and locks the
     * spinner. indexOf finds the name just added at position 0. On any exception it logs and
     * switches the main area to AccountFragment. A connecting dialog stays up for the duration and
     * is closed in finally.
     */
    private void loadDatabaseList(String dbName) {
        OEDialog dialog = null;
        try {
            dialog = new OEDialog(scope.context(), false, getResources().getString(R.string.title_connecting));
            dialog.show();
            final List<String> lstr = new ArrayList<String>();
            lstr.add(dbName);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_custom_layout, lstr);
            adapter.setDropDownViewResource(R.layout.spinner_custom_layout);
            dbListSpinner.setAdapter(adapter);
            final int index = lstr.indexOf(dbName);
            if (index == -1) {
                throw new Exception("ERP Database " + dbName + " not found");
            } else {
                dbListSpinner.setSelection(index);
                dbListSpinner.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AccountFragment fragment = new AccountFragment();
            ((FragmentListener) getActivity()).startMainFragment(fragment, false);
            aLog.error(e);
        } finally {
            if (dialog != null) {
                dialog.hide();
            }
            dialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_login, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_login_account) {
            Log.d("menu_login_account", "LoginFragment()->ActionBarMenuClicked");
            goNext();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Checks the input for the current mode and starts the matching background task. Nothing is
     * sent when a required field is empty: the error is shown on that field and the method
     * returns.
     */
    private void goNext() {

        // Once the hidden field has been revealed, its text replaces the process-wide login server
        // and DERPServerURL for every later call, not only this attempt.
        if (spaceclicked >= 10) {
            MainActivity.loginServerURL = edtServerUrl.getText().toString();
            DERPServerURL = edtServerUrl.getText().toString();
        }

        if (!mobileLogin) {

            // Reset errors.
            edtUsername.setError(null);
            edtPassword.setError(null);
            edtDatabase.setError(null);
            if (TextUtils.isEmpty(edtDatabase.getText())) {
                edtDatabase.setError("Please Provide Instance Name given by the Company");
                return;
            }

            // Check for a valid username
            if (TextUtils.isEmpty(edtUsername.getText())) {
                edtUsername.setError(getResources().getString(R.string.toast_provide_username));
                return;
            }
            // Check for a valid password
            if (TextUtils.isEmpty(edtPassword.getText())) {
                edtPassword.setError(getResources().getString(R.string.toast_provide_password));
                return;
            }
            // Store values at the time of the login attempt.
            String user = "", instance = "", password = "";
            user = edtUsername.getText().toString();
            // The instance key is lowercased and stripped of spaces, so "My Co" is sent as "myco".
            // The username and password are sent exactly as typed.
            instance = edtDatabase.getText().toString().toLowerCase().replace(" ", "");
            password = edtPassword.getText().toString();

            String loginMode = "";
            loginMode = "user_credentials";
            // Uses the credentials constructor with mode "user_credentials" and an empty token.
            // The Activity is passed as the context because the task shows dialogs and later
            // drives the main activity.
            loginUserASync = new LoginUser(getActivity(), user, password, instance, loginMode, "");
            loginUserASync.execute((Void) null);


        } else {

            // Reset errors.
            edtDatabase.setError(null);
            edtMobile.setError(null);
            if (TextUtils.isEmpty(edtDatabase.getText())) {
                edtDatabase.setError("Please Provide Instance Name given by the Company");
                return;
            }


            // Check for a valid mobile
            if (TextUtils.isEmpty(edtMobile.getText())) {
                edtMobile.setError(getResources().getString(R.string.toast_provide_mobile));
                return;
            }
            // The length is checked on the untrimmed text, while the task gets the trimmed number.
            // For example, "98765 43210" has 11 characters and is rejected with a toast.
            if (edtMobile.getText().toString().length() == 10) {
                // A user id of 0 marks this as a login check, not a number change. logcheck uses
                // this to pick the full-screen splash and the "Login Failed" title.
                logcheck logGet = new logcheck(0, edtMobile.getText().toString().trim(), edtDatabase.getText().toString().trim(), getActivity());
                logGet.execute();
            } else {
                Toast.makeText(context, "Please Enter Valid Mobile Number", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Signs in off the main thread with one of three credential sets: username/password, SSO with
     * a token and auth state, or phone with OTP. On success it creates the local account and
     * records analytics. onPostExecute then either opens the app or turns errorMsg into the right
     * dialog, broadcast or wizard.
     */
    public static class LoginUser extends AsyncTask<Void, Void, Boolean> {
        private String userName;
        private String database;
        private String password;
        private String authType;
        private String token;
        private String phonenumber;
        private String otp;
        private String ssoName;
        ProgressDialog pdialog;
        /**
         * "" means no error was recorded. "FIRSTLOGIN" marks a server reply that was not a user.
         * Any other value is an exception message, which may itself be JSON text.
         */
        String errorMsg = "";
        OEUser userData = null;
        OdooResponse loginresponse = null;
        Context mContext;
        AppScope scope;
        private AuthState authState;

        /**
         * Credentials form. ssoName and authState stay null, and phone and OTP are empty.
         */
        public LoginUser(Context context, String username, String password, String database, String authType, String token) {
            this.mContext = context;
            scope = new AppScope(context);
            this.userName = username;
            this.database = database;
            this.password = password;
            this.authType = authType;
            this.token = token;
            phonenumber = "";
            otp = "";
        }

        /**
         * SSO form. It also carries the provider name and the AppAuth state, which doInBackground
         * saves when it is authorized.
         */
        public LoginUser(Context context, String username, String password, String database, String authType, String token, String ssoName,AuthState authState) {
            this.mContext = context;
            scope = new AppScope(context);
            this.userName = username;
            this.database = database;
            this.password = password;
            this.authType = authType;
            this.ssoName = ssoName;
            this.token=token;
            this.authState=authState;
            phonenumber = "";
            otp = "";
        }

        /**
         * OTP form. It fixes authType to "otp", keeps username and password empty, and leaves
         * token and ssoName null.
         */
        public LoginUser(String phonenumber, String otp, String database, Context mContext) {
            this.mContext = mContext;
            scope = new AppScope(mContext);
            this.userName = "";
            this.database = database;
            this.password = "";
            this.phonenumber = phonenumber;
            this.otp = otp;
            authType = "otp";
        }

        @Override
        protected void onPreExecute() {
            // A full-screen progress dialog whose content is replaced by the splash layout after
            // it is shown, so the login looks like the splash screen.
            pdialog = new ProgressDialog(mContext, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            pdialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            pdialog.show();
            pdialog.setContentView(R.layout.splashscreen);
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            //login process
            {
                // Clears local data before each attempt, so a new session does not start on top of
                // an earlier account's records.
                ServerStatusCheck.DeleteAllData(mContext, false);
                // The SSO state is stored only when it is authorized. A JSON failure while storing
                // it is printed and the login goes on.
                if(authState!=null && authState.isAuthorized()) {
                    try {
                         SSOAuthenticationPage.setAuthState(mContext,authState);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    StrongloopWrapper strongloopWrapper = new StrongloopWrapper(mContext);
                    ((App)scope.context().getApplicationContext()).setOEInstance(null);
                    Object loginObject;
                    // Returns an OEUser on a normal login. Otherwise the result is cast to
                    // OdooResponse and treated as a first login that needs the registration flow.
                    loginObject = strongloopWrapper.mobile_login(userName, password, phonenumber, otp,database, true,authType,token,ssoName);
                    if (loginObject instanceof OEUser) {
                        userData = (OEUser) loginObject;
                        // Copies the token, auth type and SSO name onto the user before it is
                        // saved as an account, so the account keeps how it was signed in.
                        userData.setAuthToken(token);
                        userData.setAuthType(authType);
                        userData.setSSOName(ssoName);
                    } else {
                        OdooResponse resposneCon = (OdooResponse) loginObject;
                        loginresponse = resposneCon;
                        errorMsg = "FIRSTLOGIN";
                        return false;
                    }
                } catch (Exception e) {
                    // Falls back to toString when the exception has no message, so errorMsg is
                    // never null in onPostExecute.
                    errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                    return false;
                }
                if (userData != null) {
                    try {
                        aLog.debug("Creating Account For Username :" + userData.getAndroidName());
                        // Any non-null result counts as a leftover account, and the login stops
                        // rather than create a second one.
                        if (SalesDiaryAccountManager.fetchAllAccounts(mContext) != null) {
                            errorMsg = "Old user not removed!! Try login once more and if error persists, kindly reinstall.";
                            return false;
                        }
                        SalesDiaryAccountManager.createAccount(mContext, userData);
                        SalesDiaryAccountManager.loginUser(mContext, userData.getAndroidName());
                        // The new account must be current with a user id of at least 1. Otherwise
                        // the attempt fails with a generic message.
                        if (OEUser.current(mContext) != null && OEUser.current(mContext).getUserId() >= 1) {
                        } else {
                            errorMsg = "Failed to login to account";
                            return false;
                        }
                        SalesdiaryFirebaseMessagingService.createDefaultNotificationChannel(mContext);
                        // Tags analytics with the company key and login name and sets the
                        // analytics user id.
                        FirebaseAnalytics.getInstance(mContext).setUserProperty("company", userData.getCompanyKey());
                        FirebaseAnalytics.getInstance(mContext).setUserProperty("login", userData.getUsername());
                        FirebaseAnalytics.getInstance(mContext).setUserId(userData.getUserId().toString());

                        Bundle bundle = new Bundle();
                        bundle.putString("method", authType);
                        // Logs a "sign_up" event whose "method" parameter is the auth type, for
                        // example "otp" or "user_credentials".
                        FirebaseAnalytics.getInstance(mContext).logEvent("sign_up", bundle);

                    } catch (Exception e) {
                        // Any failure in account creation, login or analytics here gives the same
                        // "Failed to initialize device" message.
                        errorMsg = "Failed to initialize device";
                        return false;
                    }
                    return true;
                } else {
                    // Keeps any message already recorded and otherwise shows the invalid
                    // username/password text.
                    if(errorMsg.equalsIgnoreCase("")){
                        errorMsg = mContext.getResources().getString(R.string.toast_invalid_username_password);
                    }
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean loginStatus) {

            if (loginStatus) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // Tells the autofill framework the form was submitted successfully, so it can
                    // offer to save the entered credentials. The class needs API 26, hence the
                    // version check.
                    mContext.getSystemService(AutofillManager.class).commit();
                }

                try {
                    MainActivity.LoggedIn = true;
                    MainActivity.NewLogin = true;
                    // Re-initialises the main activity now that the login flags are set.
                    scope.main().init();

                    try {
                        if (OEUser.current(mContext) != null) {

                            SharedPreferences prefs;
                            prefs = mContext.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // These two values are what onCreateView restores into the username
                            // and company fields on the next fresh load.
                            editor.putString("loggedinuser", OEUser.current(mContext).getUsername());
                            editor.putString("database", OEUser.current(mContext).getCompanyKey());
                            // Records the installed version code as "verified_version" for the
                            // signed-in user.
                            int legacy = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                            editor.putInt("verified_version", legacy);
                            editor.apply();
                            editor.commit();

                            PreferenceManager mprefs = new PreferenceManager(mContext);

                            // Sets the rating date in the app's PreferenceManager after each
                            // successful login.
                            mprefs.setRatingDate();
                        }

                    } catch (Exception e) {
                        aLog.error("AsyncLogin()->" + e.getMessage());
                    }

                } catch (Exception e) {
                    aLog.error(e.getMessage());
                    // If the activity cannot be re-initialised, it is closed instead of being left
                    // half set up.
                    scope.main().finish();
                }

            } else {
                if(errorMsg.equalsIgnoreCase("FIRSTLOGIN"))
                {
                    try {

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            mContext.getSystemService(AutofillManager.class).commit();
                        }

                        // The first-login reply must carry user.role.name. A missing key throws
                        // and leads to the "Error in your company configuration" alert.
                        JSONObject userJson = loginresponse.result.getJSONObject("user");
                        String userRole = userJson.getJSONObject("role").getString("name");
                        // Only a role named "IT Admin", compared without case, continues to the
                        // package selection wizard. Every other role is told the company is not
                        // configured.
                        if(userRole.equalsIgnoreCase("IT Admin")) {
                            Fragment fragmet = new PackageSelect();

                            Bundle bun = new Bundle();
                            // Passes the user and company identifiers, the registration state, the
                            // original credentials and the server's access token and company URL.
                            // Any missing field aborts to the configuration-error alert.
                            bun.putString("user_id", loginresponse.result.getJSONObject("user").getString("id"));
                            bun.putString("company_id", loginresponse.result.getJSONObject("user").getJSONObject("company").getString("id"));
                            bun.putString("mobilenumber", loginresponse.result.getJSONObject("user").getString("mobilenumber"));
                            bun.putString("main_package_id", loginresponse.result.getJSONObject("user").getJSONObject("company").getString("main_package_id"));
                            bun.putString("registration_state", loginresponse.result.getJSONObject("user").getJSONObject("company").getString("registration_state"));
                            bun.putString("username", userName);
                            bun.putString("password", password);
                            bun.putString("database", database);
                            bun.putString("phonenumber", phonenumber);
                            bun.putString("otp", otp);
                            bun.putString("token", loginresponse.result.getJSONObject("user").getString("access_token"));
                            bun.putString("url", loginresponse.result.getString("company_url"));

                            fragmet.setArguments(bun);
                            // The login's back callback is dropped, as home drops it, so back in the wizard follows its back stack.
                            scope.main().setOnBackPressed(null, null);
                            scope.main().startFragment(fragmet, false);
                        }else {
                            ShowAlertDialog(mContext, "Oops!", "Your company is not configured yet. Contact IT Admin");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowAlertDialog(mContext, "Oops!", "Error in your company configuration. Contact Support Team!!");
                    }
                }else if(errorMsg.contains("sd_company_balance_low")){
                    try {
                        //show popup
                        JSONObject errorJson = new JSONObject(errorMsg);
                        Intent mIntent = new Intent();
                        // Restricting the intent to this app's package means only this app's
                        // receivers get the low-balance broadcast. The source is "login" and the
                        // instance is the company key used.
                        mIntent.setPackage(mContext.getPackageName());
                        mIntent.setAction("com.renroza.salesdiary.BALANCE_LOW");
                        mIntent.putExtra("balance", errorJson.getString("name"));
                        mIntent.putExtra("instance", database);
                        mIntent.putExtra("source", "login");
                        mContext.sendBroadcast(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowAlertDialog(mContext, "Oops!", errorMsg);
                    }
                }else if(errorMsg.contains("sd_company_disabled") || errorMsg.contains("sd_user_disabled")){
                    ShowAlertDialog(mContext, "Oops!", "This account has been deactivated. Contact IT Admin or support team at support@appvendor.example");
                }else if(errorMsg.contains("invalid_user")){
                    ShowAlertDialog(mContext, "Oops!", "Login Failed : Invalid Username");
                }else {
                    try {
                        // Server errors are often JSON with a "message" field. When parsing fails,
                        // the raw text is shown instead.
                        JSONObject errorJson = new JSONObject(errorMsg);
                        String msg = errorJson.getString("message");
                        // The check ignores case. The device name is added to a device
                        // authentication failure so the user can report which device was refused.
                        if(msg.toLowerCase().contains("device authentication failed")) {
                            msg += " - Device ID - " + DeviceDB.GetDeviceName(mContext);
                        }
                        ShowAlertDialog(mContext, "Oops!", msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(errorMsg.toLowerCase().contains("device authentication failed")) {
                            errorMsg += " - Device - " + DeviceDB.GetDeviceName(mContext);
                        }
                        ShowAlertDialog(mContext, "Oops!", errorMsg);
                    }
                }
            }
            // Dismissed only after the alert or navigation above, so the splash covers the screen
            // until an outcome is shown.
            if (pdialog != null) {
                pdialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            if (pdialog != null) {
                pdialog.dismiss();
            }
        }
    }

    /**
     * Checks a mobile number against the server. A user_id of 0 means a login attempt, and any
     * other value means a phone number change for that user. doInBackground reduces the reply to
     * one message string. "success" opens VerficationPage with the number, login flag, user id,
     * company and server URL, and any other message is shown in a warning dialog.
     */
    public static class logcheck extends AsyncTask<Void, Void, String> {
        String mobile, database;
        String message = "";
        Context ctx;
        int user_id;
        String is_login;
        ProgressDialog pdialog;
        /**
         * The user_id given here picks the mode. doInBackground may replace it with the id
         * returned by the server or the local one.
         */
        public  logcheck(int user_id, String mobile, String database, Context ctx) {
            this.mobile = mobile;
            this.database = database;
            this.ctx = ctx;
            this.user_id = user_id;
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A login check shows the full-screen splash like LoginUser. A number change shows a
            // small non-cancellable progress dialog.
            if(user_id == 0) {
                pdialog = new ProgressDialog(ctx, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
                pdialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                pdialog.show();
                pdialog.setContentView(R.layout.splashscreen);
            }else {

                pdialog = new ProgressDialog(ctx);
                pdialog.setTitle("Phone Number Change");
                pdialog.setMessage("Requesting Phone Number Change . . . ");
                pdialog.setCancelable(false);
                pdialog.show();


            }
        }


        @Override
        protected String doInBackground(Void... params) {

            try {

                StrongloopWrapper strongloopWrapper = new StrongloopWrapper(ctx);

                // The reply holds either "error" or "success". Any exception, including a missing
                // key or a network failure, becomes the connectivity message.
                JSONObject login_details = strongloopWrapper.checkuser("res.users", user_id, mobile, database);

                // Three known error texts get fixed messages. Any other error is parsed as JSON
                // and its "message" is shown, and a parse failure falls into the connectivity
                // message.
                if (login_details.has("error")) {
                    if (login_details.getString("error").equalsIgnoreCase("failed to verify user!")) {
                        message = "Error : Check Internet Connectivity!!";
                    } else if(login_details.getString("error").equalsIgnoreCase("Mobile Not Found")){
                        message = "Mobile Number Does Not Exist";
                    } else if (login_details.getString("error").equalsIgnoreCase("This Number is Already Registered with Another User.Contact Support Team to Change")) {
                        message = login_details.getString("error");
                    } else {
                        JSONObject errorJson = new JSONObject(login_details.getString("error"));
                        message = errorJson.getString("message");
                    }
                } else {

                    String userFound = login_details.getString("success");
                    // "USERFOUND" takes the server's user id and marks a login. "USERMOBILECHANGE"
                    // uses the signed-in user's id and marks a change. "Mobile Exist" produces a
                    // message other than "success", so it ends in the warning dialog. Any other
                    // value reports that the user does not exist.
                    if (userFound.equals("USERFOUND")) {
                        // The cast needs the JSON value to be an Integer. Any other type throws
                        // and ends as the connectivity message.
                        user_id = (int) login_details.get("user_id");
                        message = "success";
                        is_login = "yes";

                    } else if (userFound.equals("USERMOBILECHANGE")) {
                        // Needs a signed-in local user. Without one the exception is caught and
                        // reported as the connectivity message.
                        user_id = OEUser.current(ctx).getUserId();
                        message = "success";
                        is_login = "no";
                    } else if(userFound.equals("Mobile Exist")){
                        user_id = OEUser.current(ctx).getUserId();
                        message = "Mobile Exist : Please Use Other Mobile Number";
                        is_login = "no";
                    }else {

                        message = "User does not exist";
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "Error : Check Internet Connectivity!!";
            }
            return message;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is created in every branch of onPreExecute, so it can always be dismissed
            // here before navigating or alerting.
            pdialog.dismiss();
            AppScope scope = new AppScope(ctx);
            if (s.equalsIgnoreCase("success")) {
                Bundle bun = new Bundle();
                bun.putString("mobile", mobile);
                bun.putString("islogin", is_login);
                bun.putInt("user_id", user_id);
                bun.putString("database", database);
                // Sends the static server URL, which goNext or handleArguments may have changed
                // earlier in the process.
                bun.putString("server_url", DERPServerURL);
                VerficationPage auth = new VerficationPage();
                auth.setArguments(bun);
                scope.main().startFragment(auth, true);
            } else {
                SweetAlertDialog pDialog = new SweetAlertDialog(ctx, SweetAlertDialog.WARNING_TYPE);
                // Reads user_id after doInBackground, which may have changed it. For example, a
                // login check answered with "Mobile Exist" now holds the current user's id, so the
                // title shows "Mobile Update Failed".
                if(user_id == 0){
                    pDialog.setTitleText("Login Failed");
                }else {
                    pDialog.setTitleText("Mobile Update Failed");
                }

                pDialog.setContentText(s);
                pDialog.setConfirmText("Ok");

                pDialog.setCancelable(false);
                pDialog.show();
            }

        }
    }

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public String setFragmentTitle() {
        return "Login";
    }
    /**
     * Shows a warning dialog about an untrusted SSL certificate. Its only button is OK, which
     * closes the dialog with no further action.
     */
    private void showForceConnectDialog(final String username) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_alerts_and_states_warning);
        builder.setTitle(R.string.title_ssl_warning);
        builder.setMessage(R.string.untrusted_ssl_warning);
        builder.setNegativeButton(R.string.label_ok, null);
        builder.show();
    }

}
