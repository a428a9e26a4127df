/*
 * Runs the whole app from one activity. onCreate stores the context and preferences in static
 * fields, registers the app's broadcast actions and location tracking, then init picks the first
 * screen. Every screen change goes through startFragment: main screens empty the back stack first,
 * while child and detail screens carry arguments and usually stack. A back press goes to the open
 * drawer, then a screen's listener, then a registered callback, then home, then the default.
 * Activity results go either to the multi-code barcode flow or to the listener the current screen
 * set. DeviceCheck and DoLogout run their server work in background tasks.
 */
package com.renroza.salesdiary.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import BarcodeReader.BarcodeScannerActivity;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.libraries.places.api.Places;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BarCodeCallBack;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.FragmentListener;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.tracking.VirtualCallListener;
import com.renroza.salesdiary.callhistory.CallHelper;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.escposprinter.connection.bluetooth.BluetoothConnection;
import com.renroza.salesdiary.firebase.NotificationList;
import com.renroza.salesdiary.firstapplaunch.FirstAppLaunchViewPager;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.homedashboard.ScheduleFragment;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.myprofile.MyProfiles;
import com.renroza.salesdiary.login.Login;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;
import com.renroza.salesdiary.util.PreferenceManager;
import com.renroza.salesdiary.util.drawer.DrawerHelper;

import in.renroza.base.helpers.BaseMainActivity;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The single activity: hosts every screen in mainframe, owns the drawer, the quick search and the
 * back handling, and holds the app-wide settings. Without an account it shows the login, and on the
 * first launch the intro over it (the intro ends in the prospect sign-up, back goes to the login);
 * after a new login it runs the master sync, otherwise it goes home.
 */
public class MainActivity extends BaseMainActivity implements FragmentListener, DrawerLocker {
    /** Login server; the login screen's custom server field (ten taps on the logo) replaces it. */
    public static String loginServerURL = "https://prodlogin.appvendor.example/api";
    public static String DefaultDatabase = "";
    public static String DefaultUser = "";
    public static String renrozaFTP_URL = "";
    public static String renrozaFTP_User = "";
    public static String renrozaFTP_password = "";
    public static int Min_Version_For_Silent_Upgrade = 15;
    /** Repeat of the DataSyncAlarmReceiver tick. */
    public static final long SYNC_ALARM_INTERVAL = 5 * 60 * 1000L;

    /**
     * Set in onCreate to the newest instance; static helpers such as Get_Unique_Key use it.
     */
    public static Context mContext = null;
    /**
     * Private preferences named after the package; init reads first_app_launch and
     * MasterSyncComplete from it.
     */
    public static SharedPreferences pref = null;
    public static String currency_symbol = "";
    public static int currency_id = 0;
    public static String MAP_KEY = "";
    /**
     * Stays "DEFAULT" until a stored application row has a rounding_policy.
     */
    public static String ROUNDING_POLICY = "DEFAULT";
    public static String DECIMAL_FORMAT = "0.00";
    /**
     * Starts true; CheckOfflineStatus shows the Offline subtitle only when it is false.
     */
    public static boolean hasConnection = true;
    public static boolean isPharma = false;
    public static boolean AdvancedSetup = false;
    public static boolean autoNotification = false;
    public static boolean LoggedIn = false;
    /**
     * When true, init sends the user to the master sync and clears it, so only the first init
     * after it is set does so.
     */
    public static boolean NewLogin = false;
    /**
     * init starts DeviceCheck only while this is false.
     */
    public static boolean AuthentionCheckPerformed = false;
    public static boolean sso_reauth_inprogress = false;
    public static boolean checkingDateTimeWithServer = false;
    /**
     * Static dialog handle, so it stays reachable from code that has no reference to this
     * activity.
     */
    public static SweetAlertDialog reauthenticateProgressDialog = null;
    public static String ipAddress = "";
    public static String portAddress = "9100";
    public static BluetoothConnection selectedDevice = null;
    public static String available_video_directory = "";
    public static String ContentStoragePath = "";
    /**
     * Receives the finished list of codes in onActivityResult; while null, scan results go to
     * responseListener instead.
     */
    public static BarCodeCallBack barCodeCallBack = null;
    public static String BarcodeCalledFrom = "";
    /**
     * The number of codes a scan session expects; onActivityResult restarts the scanner until
     * barcodeList holds this many.
     */
    public static int BarcodeCodeCount = 0;
    /**
     * Kept across navigation: startHomeFragment reuses it, drawer clicks compare against it, and
     * onBackPressed uses it to tell home from other screens.
     */
    public static DashboardFragment mainDashboard = null;

    public FrameLayout mainframe;
    public DrawerLayout mDrawerLayout;
    public View mDrawerListView;
    public SearchView searchView;
    /**
     * The sync alarm's broadcast, kept after scheduleDataSync registers it.
     */
    public PendingIntent syncDataScheduler = null;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private IntentReciever intentReciever = null;
    /**
     * Created at most once per activity, only when the calls module is installed, and stopped in
     * onDestroy.
     */
    private CallHelper callHelper = null;
    private ResponseListener responseListener = null;
    /**
     * Set by a screen to take over back presses entirely; startHomeFragment clears it.
     */
    private OnBackButtonPressedListener backButtonListener = null;
    /**
     * Kept so the next callback can remove this one from the dispatcher first.
     */
    private OnBackPressedCallback backPressedCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static context and preferences are set before anything below that reads them,
        // including init.
        mContext = this;
        pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        new AppScope(this).setMain(this);
        new ModulesConfig(this);
        setContentView(R.layout.activity_main);
        mainframe = (FrameLayout) findViewById(R.id.mainframe);
        // Alpha 0 makes the frame's foreground fully transparent, so the screen underneath shows
        // unshaded.
        mainframe.getForeground().setAlpha(0);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerListView = findViewById(R.id.drawer_view);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        searchView = (SearchView) findViewById(R.id.main_searchview);
        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // syncState runs after the listener is added so the toggle icon matches the drawer's
        // current state.
        drawerToggle.syncState();

        IntentReciever.InitializeReciever(this);
        intentReciever = new IntentReciever();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renroza.salesdiary.BALANCE_LOW");
        filter.addAction("com.renroza.salesdiary.LICENSE_EXPIRED");
        filter.addAction("com.renroza.salesdiary.USER_DISABLED");
        filter.addAction("com.renroza.salesdiary.MARK_ATTENDANCE");
        filter.addAction("com.renroza.salesdiary.DUPLICATE_LOGIN");
        filter.addAction("com.renroza.salesdiary.ADMIN_LOGOUT");
        // From Android 13 the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(intentReciever, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(intentReciever, filter);
        }
        // A failure to start tracking is logged and start-up goes on to init.
        try {
            LocationTracker.Initialize(this);
        } catch (Exception e) {
            aLog.error("MainActivity-LocationTracker-" + e.getMessage());
        }
        init();
    }

    @Override
    protected void onDestroy() {
        try {
            // Both steps share the try, so an error here is logged and super.onDestroy still runs.
            unregisterReceiver(intentReciever);
            if (callHelper != null) callHelper.stop();
        } catch (Exception e) {
            aLog.error("MainActivity-onDestroy()-" + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Chooses the first screen: login without an account, the master sync after a new login (or
     * while it never completed), else home. A logged-in user also gets the tracking service and the
     * sync alarm.
     */
    public void init() {
        OEUser user = OEUser.current(this);
        if (user == null) {
            LoggedIn = false;
            StartLoginFragment();
            // A missing key counts as the first launch. The flag is written false before the intro
            // is shown, so the intro appears once per install.
            if (pref.getBoolean("first_app_launch", true)) {
                pref.edit().putBoolean("first_app_launch", false).apply();
                // Posted so it runs after the current start-up work on the main thread, opening
                // over the login started just before.
                mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new FirstAppLaunchViewPager(MainActivity.this, "first_launch").show();
                        } catch (Exception e) {
                            aLog.error("MainActivity-FirstAppLaunch-" + e.getMessage());
                        }
                    }
                });
            }
            // Without a user nothing below runs: no settings, service, call listener, alarm or
            // device check.
            return;
        }
        LoggedIn = true;
        // The stored settings are loaded before any screen is started for the logged-in user.
        loadApplicationSettings();
        try {
            ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            aLog.error("MainActivity-ForegroundService-" + e.getMessage());
        }
        // The retailer visit's virtual calls reach telephony and their broadcasts through this context.
        VirtualCallListener.initialize(this);
        // The Calls module's post-call logging listens while the logged-in app runs.
        try {
            // The null check keeps a second init, for example after restart or login, from
            // starting another listener on the same activity.
            if (callHelper == null && ModulesConfig.IsInstalled("module_calls", this)) {
                callHelper = new CallHelper(getApplicationContext());
                callHelper.start();
            }
        } catch (Exception e) {
            aLog.error("MainActivity-CallHelper-" + e.getMessage());
        }
        // Scheduled on every logged-in init; the same PendingIntent is reused, so the alarm is
        // replaced rather than added again.
        scheduleDataSync();
        notifyDrawerChange();
        // The device check runs in the background while the first screen shows; a dialog appears
        // later only when it fails.
        if (!AuthentionCheckPerformed) new DeviceCheck().execute();
        // Worked cases: NewLogin true leads to the master sync and clears the flag. NewLogin false
        // with MasterSyncComplete never stored leads to the master sync again. With both settled,
        // home opens with the drawer unlocked.
        if (NewLogin || !pref.getBoolean("MasterSyncComplete", false)) {
            NewLogin = false;
            // Locked so the drawer cannot take the user away from the master sync.
            lockDrawer(true);
            startMainFragment(new MasterSyncPage(), false);
        } else {
            lockDrawer(false);
            startHomeFragment();
            // A tapped system notification (SalesdiaryFirebaseMessagingService) opens the inbox, as the home badge does.
            if (getIntent().hasExtra("notification_id")) startChildFragment(new NotificationList(), null, true);
        }
    }

    /**
     * The currency, rounding policy and map key the last login stored in ApplicationDB, until the next login sets them.
     */
    private void loadApplicationSettings() {
        try {
            List<OEDataRow> application = new ApplicationDB(this).select();
            // With no stored row every setting keeps its current value.
            if (application.size() > 0) {
                OEDataRow row = application.get(0);
                // The currency id is always taken, while the other fields are used only when not
                // empty.
                currency_id = row.getInt("currency_id");
                if (!row.IsFieldEmpty("currency_symbol")) currency_symbol = row.getString("currency_symbol");
                if (!row.IsFieldEmpty("rounding_policy")) ROUNDING_POLICY = row.getString("rounding_policy");
                // Places is initialized only when a map key is stored.
                if (!row.IsFieldEmpty("map_key")) {
                    MAP_KEY = row.getString("map_key");
                    Places.initialize(this, MAP_KEY);
                }
            }
        } catch (Exception e) {
            aLog.error("MainActivity-loadApplicationSettings()-" + e.getMessage());
        }
    }

    private void scheduleDataSync() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, DataSyncAlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call, so
        // repeated scheduling replaces the single alarm. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        syncDataScheduler = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first tick comes one interval from now, then every SYNC_ALARM_INTERVAL (5 × 60 ×
        // 1000 = 300000 ms, five minutes). RTC_WAKEUP wakes the device, and repeating alarms are
        // delivered inexactly.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SYNC_ALARM_INTERVAL,
                SYNC_ALARM_INTERVAL, syncDataScheduler);
    }

    /* Screens */
    public void StartLoginFragment() {
        // Locked before the login shows, so the drawer cannot be opened without an account.
        lockDrawer(true);
        // Login reads its arguments and adds the managed company key to them.
        Login login = new Login();
        login.setArguments(new Bundle());
        startMainFragment(login, false);
    }

    public void startSplashScreen() {
        // Finishing this activity leaves the splash as the only screen of the task.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    public void startHomeFragment() {
        startHomeFragment(false);
    }

    /**
     * Home is the dashboard kept in mainDashboard; refresh builds a new one. Back handlers set by
     * the screen left behind are dropped.
     */
    public void startHomeFragment(boolean refresh) {
        // The first call, or refresh true, builds a dashboard; later calls show the same instance
        // again.
        if (refresh || mainDashboard == null) {
            mainDashboard = new DashboardFragment();
        }
        // Both kinds of back handler are cleared, so a handler of the screen being left cannot act
        // on home.
        setOnBackPressed(null);
        setOnBackPressed(null, null);
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        startMainFragment(mainDashboard, false);
    }

    /**
     * A main screen replaces everything that was stacked before it.
     */
    @Override
    public void startMainFragment(Fragment fragment, boolean addToBackStack) {
        // A null name with POP_BACK_STACK_INCLUSIVE empties the whole back stack before the
        // replace.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        startFragment(fragment, addToBackStack);
    }

    public void startFragment(Fragment fragment, boolean addToBackStack) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        // The tag is the class's simple name, so two screens of one class share a tag and a back
        // stack entry name.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainframe, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        // commitAllowingStateLoss lets navigation run even after the activity state was saved; the
        // change can then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    public void startChildFragment(Fragment fragment, Bundle bundle, boolean addToBackStack) {
        // A null bundle keeps whatever arguments the fragment already has.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        startFragment(fragment, addToBackStack);
    }

    public void startChildListFragment(Fragment fragment, int id, boolean addToBackStack) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        startChildFragment(fragment, bundle, addToBackStack);
    }

    public void startDetailFragment(Fragment fragment, Bundle bundle) {
        startChildFragment(fragment, bundle, true);
    }

    /**
     * Opens the detail screen of the record with this id (its "id" argument), keeping the
     * arguments the caller set.
     */
    @Override
    public void startDetailFragment(Fragment fragment, int id) {
        // Reusing the existing bundle keeps keys the caller set, such as "lead_type"; only "id" is
        // written.
        Bundle bundle = (fragment.getArguments() != null) ? fragment.getArguments() : new Bundle();
        bundle.putInt("id", id);
        startChildFragment(fragment, bundle, true);
    }

    public void startDetailFragment(Fragment fragment, Bundle bundle, int id) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // An id of 0 is not written; a screen that reads getInt("id") then gets 0, the bundle
        // default.
        if (id != 0) {
            bundle.putInt("id", id);
        }
        startChildFragment(fragment, bundle, true);
    }

    @Override
    public void restart() {
        // A new MainActivity runs onCreate and init again, choosing the first screen anew.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void StopApplication() {
        finishAffinity();
        // finishAffinity closes this task's activities, then the process is killed, so every
        // static field starts from its initial value on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /* Back button */
    public void setOnBackPressed(OnBackButtonPressedListener listener) {
        // A screen listener takes precedence in onBackPressed over everything except closing an
        // open drawer.
        backButtonListener = listener;
    }

    /**
     * Replaces the back callback set before; null only removes it. The callback acts only while the
     * screen shown when it is set is started, so not while a child screen stands on top of it.
     */
    public void setOnBackPressed(OnBackPressedCallback callback, Activity activity) {
        // The old callback is removed first so only one stays registered; a handler set by an
        // earlier screen cannot fire later.
        if (backPressedCallback != null) {
            backPressedCallback.remove();
        }
        backPressedCallback = callback;
        if (callback != null) {
            // With no fragment in mainframe the activity's own lifecycle is used, so the callback
            // stays active until replaced or removed.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.mainframe);
            ((ComponentActivity) (activity != null ? activity : this)).getOnBackPressedDispatcher().addCallback(shown != null ? shown : this, callback);
        }
    }

    @Override
    public void onBackPressed() {
        // The order is: close an open drawer, then the screen's listener, then home, then the
        // default handling.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // The listener consumes the press even when it throws.
        if (backButtonListener != null) {
            try {
                backButtonListener.onBackPressed();
            } catch (Exception e) {
                aLog.error("MainActivity-onBackPressed()-" + e.getMessage());
            }
            return;
        }
        // A module screen opened from home without a back stack goes back home; home itself closes.
        if (LoggedIn && !getOnBackPressedDispatcher().hasEnabledCallbacks() && mainDashboard != null
                && getSupportFragmentManager().findFragmentById(R.id.mainframe) != mainDashboard) {
            // A screen with an enabled back callback skips this step, so the default below passes
            // the press to that callback.
            startHomeFragment();
            return;
        }
        // The default hands the press to the dispatcher's callbacks or, with none, to the fragment
        // back stack or to closing the activity.
        super.onBackPressed();
    }

    /* Results of started activities go to the listener the screen set */
    public void setResponseListener(ResponseListener listener) {
        responseListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The capture screen reads one code at a time: each joins the running list and scanning
        // goes on until the expected count is reached, then the list goes to the barcode callback.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // Only when a barcode callback is set and the result carries contents. Worked case with
        // BarcodeCodeCount 3: after the first and second codes the scanner starts again. The third
        // brings the list to 3 and the callback gets all three.
        if (scan != null && scan.getContents() != null && barCodeCallBack != null) {
            BarcodeScannerActivity.barcodeList.add(scan.getContents());
            try {
                if (BarcodeScannerActivity.barcodeList.size() < BarcodeCodeCount) {
                    BarcodeScannerActivity.scanBarcode(this, BarcodeCalledFrom, BarcodeCodeCount);
                } else {
                    barCodeCallBack.onScanCompleted(BarcodeScannerActivity.barcodeList);
                }
            } catch (Exception e) {
                aLog.error("MainActivity-onActivityResult()-" + e.getMessage());
            }
            // A scan result handled here does not also reach responseListener.
            return;
        }
        if (responseListener != null) {
            try {
                // Request and result codes are forwarded unchanged, so the screen that set the
                // listener tells its own requests apart.
                responseListener.ResultResponse(requestCode, resultCode, data);
            } catch (Exception e) {
                aLog.error("MainActivity-onActivityResult()-" + e.getMessage());
            }
        }
    }

    public void setBarCodeCallback(BarCodeCallBack callBack) {
        barCodeCallBack = callBack;
    }

    /* Quick search in the bar above the screen */
    public void AllowQuickSearch(boolean allowSearch, String hint, SearchView.OnQueryTextListener listener) {
        searchView.setQueryHint(hint);
        // The query is cleared before the new listener is attached, so the change to empty goes to
        // the old listener, not the new one.
        searchView.setQuery("", false);
        searchView.setOnQueryTextListener(listener);
        searchView.setVisibility(allowSearch ? View.VISIBLE : View.GONE);
    }

    public void AllowQuickSearch(boolean allowSearch, SearchView.OnQueryTextListener listener) {
        // Same, with an empty hint.
        AllowQuickSearch(allowSearch, "", listener);
    }

    /**
     * Hides the search bar and the menu buttons a screen left behind.
     */
    public void clearallfloatingaction() {
        searchView.setVisibility(View.GONE);
        searchView.setOnQueryTextListener(null);
        // invalidateOptionsMenu makes the shown screen rebuild its menu, dropping buttons left by
        // the previous screen.
        invalidateOptionsMenu();
    }

    /* Drawer */
    public void lockDrawer(boolean lock) {
        // Locked closed with the toggle indicator hidden, so neither a swipe nor the bar icon
        // opens it.
        mDrawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(!lock);
    }

    @Override
    public void setDrawerEnabled(boolean enabled) {
        // The inverse of lockDrawer: enabled means unlocked.
        lockDrawer(!enabled);
    }

    /**
     * Rebuilds the drawer: the user's name and picture, then DrawerHelper's items.
     */
    public void notifyDrawerChange() {
        try {
            OEUser user = OEUser.current(this);
            if (user != null) {
                ((TextView) mDrawerListView.findViewById(R.id.drawer_username)).setText(user.getName());
                // Empty and "false" avatars are skipped, leaving whatever the image view already
                // shows.
                if (user.getAvatar() != null && !user.getAvatar().equals("") && !user.getAvatar().equals("false")) {
                    ((CircularImageView) mDrawerListView.findViewById(R.id.profilepic_circularimage))
                            .setImageBitmap(Base64Helper.getBitmapImage(this, user.getAvatar()));
                }
                // A tap on the header (picture or name) opens My Profile, as VerficationPage does.
                View.OnClickListener openProfile = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawers();
                        // The user id is read at tap time, not when the drawer was built.
                        startDetailFragment(new MyProfiles(), OEUser.current(MainActivity.this).getUserId().intValue());
                    }
                };
                mDrawerListView.findViewById(R.id.profilepic_circularimage).setOnClickListener(openProfile);
                mDrawerListView.findViewById(R.id.drawer_username).setOnClickListener(openProfile);
            }
            // items is final so the click listener indexes the same list the titles came from; row
            // n opens items.get(n).
            final List<DrawerItem> items = DrawerHelper.drawerItems(this);
            List<String> titles = new ArrayList<>();
            for (DrawerItem item : items) {
                titles.add(item.title);
            }
            drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DrawerItem item = items.get(position);
                    // An identity check. The dashboard entry goes through startHomeFragment so
                    // back handlers are cleared and the kept instance is reused. An entry with no
                    // fragment does nothing.
                    if (item.fragment == mainDashboard) {
                        startHomeFragment();
                    } else if (item.fragment != null) {
                        startMainFragment(item.fragment, false);
                    }
                }
            });
        } catch (Exception e) {
            aLog.error("MainActivity-notifyDrawerChange()-" + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button first, opening or closing the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* Sync and checks */

    /**
     * Asks Android's sync framework to run the module sync of this authority now.
     */
    public void requestSync(String authority) {
        OEUser user = OEUser.current(this);
        if (user == null) {
            // Without a logged-in user there is no account to sync against.
            return;
        }
        Bundle settings = new Bundle();
        // MANUAL and EXPEDITED ask the framework to run the sync now, ignoring the usual sync
        // settings and backoff.
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(user.getAccount(), authority, settings);
    }

    /**
     * Shows "Offline" under the title while the server cannot be reached.
     */
    public void CheckOfflineStatus() {
        if (getSupportActionBar() != null) {
            // A null subtitle removes it while the server is reachable.
            getSupportActionBar().setSubtitle(hasConnection ? null : "Offline");
        }
    }

    /**
     * True when the device allows mock locations and the company does not (feature_allow_mock_location).
     */
    public boolean checkDeviceAndMockLocations(boolean showMessage) {
        // Any value other than "1", including none, counts as mock locations not allowed.
        boolean mockAllowed = "1".equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
        if (mockAllowed && !ModulesConfig.IsInstalled("feature_allow_mock_location", this)) {
            if (showMessage) {
                BaseFragment.ShowAlertDialog(this, "Device Settings", "Mock locations are allowed on this device. Turn them off in the developer options to continue.");
            }
            return true;
        }
        return false;
    }

    public void CheckBackgroundPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asked only on Android 10 and later, where background location is a separate
            // permission; request code 3 comes back with the answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 3);
        }
    }

    /**
     * Closes every open outlet visit of the user with this comment.
     */
    public void checkoutAllOutlets(String comments) {
        checkoutAllOutlets(this, comments);
    }

    private static void checkoutAllOutlets(Context context, String comments) {
        try {
            // With no checked-in outlet the checkout still runs, with completed false.
            boolean completed = false;
            if (LocationTracker.checkedInOutlet != null) {
                // completed is the outlet's mandatory actions check, made with the stored virtual
                // call setting.
                completed = ConfigurableRetailerActionsFragment.checkActionsComplete(context,
                        LocationTracker.checkedInOutlet.getInt("id"), new PreferenceManager(context).getIsVirtualCall())
                        .getBoolean("totalMandatoryCheck");
            }
            // The checkout is stamped with the current date and the given comment.
            ConfigurableRetailerActionsFragment.updateCheckOut(context, completed, OEDate.getDate(), comments);
        } catch (Exception e) {
            aLog.error("MainActivity-checkoutAllOutlets()-" + e.getMessage());
        }
    }

    /**
     * From the logout hour of the day (PreferenceManager.getLogoutTime) an open outlet visit is
     * checked out.
     */
    public static void checkLogoutTime(Context context) {
        // Worked case with a logout time of 18: at 18:05 or 20:30 with an outlet checked in, it
        // checks out; at 17:59 the hour is 17 and nothing happens.
        if (LocationTracker.checkedInOutlet != null
                && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= new PreferenceManager(context).getLogoutTime()) {
            checkoutAllOutlets(context, "Checked out on Logout Time");
        }
    }

    public static LocationTracker getLocationTracker() {
        try {
            return LocationTracker.getInstance();
        } catch (Exception e) {
            aLog.error("MainActivity-getLocationTracker()-" + e.getMessage());
            // Null when the tracker cannot be obtained, so callers must check before using it.
            return null;
        }
    }

    public static String Get_Unique_Key() {
        // Goes through activityInstance with the static context from the latest onCreate.
        return activityInstance.Get_Unique_Key(mContext);
    }

    /**
     * Device authentication (ServerStatusCheck) in the background; a device that is denied or
     * offline too long gets the answer and cannot go on: the only button closes the app.
     */
    private class DeviceCheck extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Runs off the main thread; any exception becomes the fixed failure message shown
                // to the user.
                return ServerStatusCheck.DeviceAuthentication(MainActivity.this);
            } catch (Exception e) {
                return "Failed to authenticate account. Kindly contact IT Admin";
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            // Only the exact text "success" passes; any other text becomes the dialog's message.
            // The isFinishing check keeps the dialog off a closing activity.
            if (!msg.equals("success") && !isFinishing()) {
                SweetAlertDialog dialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Device Authentication").setContentText(msg).setConfirmText("Close")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                finish();
                            }
                        });
                // Not cancelable, so back or a tap outside cannot dismiss it; only Close, which
                // finishes the activity.
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    /**
     * Logs out: syncs what is pending, checks out open visits and removes the account and its
     * data, then stops the app. Without a connection nothing is removed.
     */
    public class DoLogout extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private OEDialog progress;

        public DoLogout(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progress = new OEDialog(context, false, "Logging out");
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // performSync returning false leaves everything in place: no checkout and no
                // deletion.
                if (ScheduleFragment.performSync(context)) {
                    // The open visits are checked out before the data is deleted.
                    checkoutAllOutlets("Check out on Logout");
                    ServerStatusCheck.DeleteAllData(context, true);
                    return true;
                }
            } catch (Exception e) {
                aLog.error("DoLogout-" + e.getMessage());
            }
            // Also false after an exception in any step, so the user gets the connectivity
            // warning.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean loggedOut) {
            // Dismissed only if still showing.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            if (loggedOut) {
                // With the data removed, the whole app stops.
                StopApplication();
            } else {
                BaseFragment.ShowAlertDialog(context, "Warning!!!", "Please Check Your Connectivity");
            }
        }
    }
}
