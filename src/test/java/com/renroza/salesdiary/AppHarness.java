package com.renroza.salesdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.firstapplaunch.FirstAppLaunchViewPager;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.login.Login;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesFeaturesStore;
import com.renroza.salesdiary.standin.StandInServer;

import in.renroza.base.helpers.BaseMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import in.renroza.base.orm.OESQLiteHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.user.OEUser;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the app as its user would, under Robolectric, against the stand-in server: the launcher,
 * the login screen's own views, the master sync, home. Background work (AsyncTask, threads) runs on
 * real threads; the waits below idle the main looper until a condition holds.
 */
public final class AppHarness {
    /** The stand-in's seed company and user. */
    public static final String KEY = "demo", USER = "salesman", PASSWORD = "secret";
    public final StandInServer server;
    public MainActivity main;

    private AppHarness(StandInServer server) {
        this.server = server;
    }

    /** Starts the stand-in server and points the login server URL at it (the static the login screen's server field sets). */
    public static AppHarness start() throws IOException {
        return start(null);
    }

    /** As start(), with the stand-in serving this seed file (null: the shipped seed). */
    public static AppHarness start(String seedFile) throws IOException {
        // HARNESS_LOG=1 in the environment: logcat on stdout (in the surefire report).
        if (System.getenv("HARNESS_LOG") != null) ShadowLog.stream = System.out;
        StandInServer server = StandInServer.start(0, seedFile);
        MainActivity.loginServerURL = server.getLoginUrl();
        freshProcess();
        MainActivity.mainDashboard = null;
        MainActivity.LoggedIn = MainActivity.NewLogin = false;
        FirstAppLaunchViewPager.firstAppLaunchPopup = null;
        // A phone's sticky battery status (LocationTracker and the track log read it).
        ApplicationProvider.getApplicationContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        return new AppHarness(server);
    }

    /**
     * Play services present, as on a phone (Robolectric's answer is SERVICE_INVALID, and the
     * LocationTracker that records every activity then fails). Applied to the app's tests by
     * src/test/resources/com/renroza/salesdiary/robolectric.properties.
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Each test is a fresh install: Robolectric gives it new app data, but singletons of the app
     * classes live on in the JVM (the database helper keeps the first test's context and file).
     */
    private static void freshProcess() {
        try {
            Field helper = OESQLiteHelper.class.getDeclaredField("helper");
            helper.setAccessible(true);
            OESQLiteHelper old = (OESQLiteHelper) helper.get(null);
            if (old != null) old.close();
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ModulesFeaturesStore.singleInstance = null;
        LocationTracker.checkedInOutlet = null;
    }

    /** Launches the launcher activity and the MainActivity it opens (the login screen when there is no account). */
    public MainActivity launch() {
        // No managed configuration: Android answers an empty bundle, Robolectric null.
        Context context = ApplicationProvider.getApplicationContext();
        RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (restrictions.getApplicationRestrictions() == null) shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        // The launcher entry of the manifest (SplashActivity unless WhiteLabeling switched it).
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash;
        try {
            splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idleFor(300);
        // The first-launch intro is a popup over the login; back closes it.
        if (FirstAppLaunchViewPager.firstAppLaunchPopup != null && FirstAppLaunchViewPager.firstAppLaunchPopup.isShowing()) {
            FirstAppLaunchViewPager.firstAppLaunchPopup.dismiss();
            idle();
        }
        return main;
    }

    /** Stage 1 of the login screen: types the company key and presses Next; waits for the company lookup. */
    public Login enterCompanyKey(String key) {
        Login login = (Login) current();
        type(R.id.edtDatabasename, key);
        click(R.id.btnLogin);
        waitUntil("company lookup", () -> !anyProgressShowing());
        return login;
    }

    /** The user name and password mode: types both, presses Login and waits for the login task. */
    public void enterUserAndPassword(String user, String password) {
        View mode = view(R.id.usernamePwd);
        if (mode.getVisibility() == View.VISIBLE && view(R.id.userNameLayout).getVisibility() != View.VISIBLE) {
            click(R.id.usernamePwd);
        }
        type(R.id.edtUsername, user);
        type(R.id.edtPassword, password);
        click(R.id.btnLogin);
        waitUntil("login", () -> !anyProgressShowing());
    }

    /** Launcher → login with the seed key, user and password → master sync → home. */
    public MainActivity loginToHome() {
        launch();
        enterCompanyKey(KEY);
        enterUserAndPassword(USER, PASSWORD);
        waitUntil("home after the master sync", () -> current() instanceof DashboardFragment);
        idleFor(500);
        return main;
    }

    /** Opens a screen the way the program opens its main screens (the drawer, the home grid). */
    public <T extends Fragment> T open(T fragment) {
        main.startMainFragment(fragment, false);
        idle();
        return fragment;
    }

    /**
     * Opens a module from home the way the user does: the modules button, then the grid cell with
     * this label (e.g. "Retailers", "Products"). Returns the screen it opened.
     */
    public Fragment openFromHomeGrid(String label) {
        click(R.id.dashboard_modules);
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.gvModules);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            CharSequence text = ((TextView) cell.findViewById(R.id.tvText)).getText();
            labels.append(text).append(", ");
            if (label.contentEquals(text)) {
                cell.performClick();
                idle();
                return current();
            }
        }
        throw new AssertionError("no home grid cell " + label + " in: " + labels);
    }

    /**
     * What Android's SyncManager does with a sync request (MainActivity.requestSync) for this
     * authority: it binds the manifest's sync-adapter service whose sync-adapter xml names the
     * authority and runs the adapter's onPerformSync with the user's account, here on this thread.
     */
    public SyncResult runSync(String authority) {
        Intent action = new Intent("android.content.SyncAdapter");
        for (ResolveInfo info : main.getPackageManager().queryIntentServices(action, PackageManager.GET_META_DATA)) {
            Bundle meta = info.serviceInfo.metaData;
            if (meta == null || !authority.equals(syncAuthority(meta.getInt("android.content.SyncAdapter")))) continue;
            try {
                Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), action).create().get();
                service.onBind(action);
                Field adapter = OEService.class.getDeclaredField("mSyncAdapter");
                adapter.setAccessible(true);
                SyncResult result = new SyncResult();
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ((AbstractThreadedSyncAdapter) adapter.get(service)).onPerformSync(OEUser.current(main).getAccount(), extras,
                        authority, main.getContentResolver().acquireContentProviderClient(authority), result);
                idle();
                return result;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no sync adapter for " + authority + " in the manifest");
    }

    private String syncAuthority(int xml) {
        try (XmlResourceParser parser = main.getResources().getXml(xml)) {
            while (parser.next() != XmlPullParser.END_DOCUMENT)
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("sync-adapter"))
                    return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** The screen in MainActivity's frame. */
    public Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainframe);
    }

    public View view(int id) {
        View v = main.findViewById(id);
        if (v == null) throw new AssertionError("no view " + main.getResources().getResourceEntryName(id) + " on screen");
        return v;
    }

    /** A form's button stands after its fields: below's top is at or under above's bottom, once above is laid out. */
    public static void assertBelow(View above, View below) {
        if (above.getBottom() <= 0 || below.getTop() < above.getBottom())
            throw new AssertionError(below.getTop() + " above " + above.getBottom());
    }

    /** A popup opened WRAP_CONTENT gets 300 dp at least: v (laid out) is that wide, within a pixel. */
    public static void assertAtLeast300dpWide(View v) {
        float density = v.getResources().getDisplayMetrics().density;
        if (v.getWidth() < 300 * density - 1) throw new AssertionError(v.getWidth() + " px at density " + density);
    }

    /** The window scrolls to v, which shows there with its height. */
    public void assertScrollsTo(View v) {
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        idle();
        if (v.getHeight() <= 0 || !v.getGlobalVisibleRect(new android.graphics.Rect()))
            throw new AssertionError(main.getResources().getResourceEntryName(v.getId()) + " does not show: " + v.getHeight() + " px");
    }

    /** Lays v out on a 1080x1920 px window, so a list's first rows have their view holders. */
    public static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        idle();
    }

    /** A tap, 1.6 s (simulated) after the last: SingleClickListener drops taps within 1.5 s. */
    public void click(int id) {
        idleFor(1600);
        view(id).performClick();
        idle();
    }

    /** All text of the dialogs now showing (alerts, SweetAlertDialogs). */
    public String dialogText() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow() != null) collectText(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    /** Taps the button with this text in the dialogs now showing (e.g. a SweetAlertDialog's confirm). */
    public void clickInDialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow() != null && clickButton(d.getWindow().getDecorView(), text)) {
                idle();
                return;
            }
        throw new AssertionError("no button " + text + " in the dialogs: " + dialogText());
    }

    private static boolean clickButton(View v, String text) {
        if (v instanceof android.widget.Button && v.isShown() && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickButton(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void collectText(View v, StringBuilder b) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), b);
    }

    private static boolean anyProgressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && (d instanceof ProgressDialog || d instanceof OEDialog)) return true;
        return false;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A rotation: the activity is re-created from its saved state, and main is the new one. */
    public void rotate() {
        main.recreate();
        idle();
        main = (MainActivity) BaseMainActivity.activityInstance;
    }

    /** Lets this much (simulated) time pass on the main looper: delayed posts run. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper while background work runs, until the condition holds (60 s at most). */
    public void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60_000;
        try {
            while (true) {
                idleFor(100);
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen " + current() + "; dialogs: " + dialogText());
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends the test. The app's background work this test started (AsyncTasks, threads) runs to its
     * end first (none seen for 100 ms, 30 s at most): left running, it would go on during the next
     * test, where its first OESQLiteHelper.getInstance binds the app's database helper to this
     * test's database file, and its onPostExecute runs on the next test's main looper.
     */
    public void stop() {
        awaitBackgroundWork(() -> { });
        server.stop();
    }

    /** Waits until the app's background work is done (none seen for 100 ms, 30 s at most), running between on each turn. */
    public static void awaitBackgroundWork(Runnable between) {
        long end = System.currentTimeMillis() + 30_000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; quiet = backgroundWorkRunning() ? 0 : quiet + 1) {
            between.run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /** An AsyncTask running or queued, or a thread other than the test's own in the app's code (the stand-in's aside). */
    public static boolean backgroundWorkRunning() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return true;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String c = frame.getClassName();
                if (c.startsWith("in.renroza.") || c.startsWith("com.renroza.") && !c.startsWith("com.renroza.salesdiary.standin.")) return true;
            }
        }
        return false;
    }
}
