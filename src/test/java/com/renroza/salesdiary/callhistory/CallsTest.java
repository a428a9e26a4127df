package com.renroza.salesdiary.callhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.AppSteps;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.tracking.VirtualCallListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Answered calls are logged with their direction (the server's call type) and partner, the Calls
 * module lists them, and the sync uploads them with their follow-up action.
 * A virtual call from the retailer visit dials the retailer, tracks the call and records it on check-out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CallsTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        VirtualCallListener.stopCallListening(); // its call state is static
        app.stop();
    }

    @Test
    public void answeredCallsAreLoggedAndListed() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        // A new listener is told the current state; Android gives it an empty number, Robolectric's default is null.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        app.server.setModules("module_retailer", "module_beatplan", "module_calls");
        // The server's call types (categories) and a follow-up action.
        app.server.put("crm_case_categs", JsonParser.parseString("{id:31,name:'Inbound'}").getAsJsonObject());
        app.server.put("crm_case_categs", JsonParser.parseString("{id:32,name:'Outbound'}").getAsJsonObject());
        app.server.put("crm_call_actions", JsonParser.parseString("{id:41,name:'Call back'}").getAsJsonObject());
        app.loginToHome();

        // The first call after the start is outgoing (the listener was told of the idle phone with no number).
        context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+91 9000000012"));
        app.idle();
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // An incoming call from a retailer, answered; then one that rang out unanswered.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "9000000011");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "9000000013");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.idle();

        List<OEDataRow> calls = new PhoneCallDB(app.main).select();
        assertEquals(2, calls.size());
        assertEquals("Lakshmi Provisions/32", calls.get(0).getString("name") + "/" + calls.get(0).getString("categ_id"));
        assertEquals("Sri Ganesh Stores/31", calls.get(1).getString("name") + "/" + calls.get(1).getString("categ_id"));

        CallHistoryList list = app.open(new CallHistoryList());
        app.waitUntil("the call list", () -> list.mRecordsList != null && list.mRecordsList.size() == 2);
        // The rows (grouped by date) show the incoming call's icon.
        ExpandableListAdapter rows = ((ExpandableListView) AppSteps.list(list.getView())).getExpandableListAdapter();
        Set<Integer> icons = new HashSet<>();
        for (int g = 0; g < rows.getGroupCount(); g++)
            for (int c = 0; c < rows.getChildrenCount(g); c++)
                icons.add(shadowOf(((ImageView) rows.getChildView(g, c, false, null, null).findViewById(R.id.listitem_circularimage)).getDrawable()).getCreatedFromResId());
        assertTrue(icons.contains(R.drawable.incoming_call));

        // Each call's overlay saved with its follow-up action; the sync uploads both calls.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews()) {
            app.idleFor(1600);
            if (window.findViewById(R.id.callhistory_save) == null) continue;
            // Save stands below the fields it saves (the overlay wraps its content).
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            AppHarness.assertBelow(window.findViewById(R.id.callhistory_reminder_date), window.findViewById(R.id.callhistory_save));
            assertTrue("the overlay is at least 300 dp wide", window.getMeasuredWidth() >= 300 * window.getResources().getDisplayMetrics().density);
            window.findViewById(R.id.callhistory_save).performClick();
        }
        app.runSync(PhoneCallProvider.AUTHORITY);
        List<JsonObject> uploaded = app.server.records("crm_phonecalls");
        assertEquals(2, uploaded.size());
        assertEquals("32/41", uploaded.get(0).get("categ_id") + "/" + uploaded.get(0).get("call_action_id"));
    }

    /** The overlay of an answered call, saved with no next-action date, keeps its comment and closes. */
    @Test
    public void callOverlaySavedWithoutNextActionDateCloses() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        app.server.setModules("module_retailer", "module_beatplan", "module_calls");
        app.server.put("crm_call_actions", JsonParser.parseString("{id:41,name:'Call back'}").getAsJsonObject());
        app.loginToHome();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "9000000011");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.idle();

        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(WindowManager.class));
        View overlay = null;
        for (View window : windows.getViews())
            if (window.findViewById(R.id.callhistory_save) != null) overlay = window;
        ((TextView) overlay.findViewById(R.id.callhistory_comments)).setText("Will order on Monday");
        app.idleFor(1600);
        overlay.findViewById(R.id.callhistory_save).performClick();
        assertEquals("Will order on Monday", new PhoneCallDB(app.main).select().get(0).getString("description"));
        assertFalse(windows.getViews().contains(overlay));
    }

    @Test
    public void virtualCallDialsRetailerAndRecordsTheCall() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "module_beatschedule", "module_products", "module_orders",
                "module_user_territory", "feature_configurable_retailer_action", "feature_retailer_checkin", "feature_virtual_call");
        app.server.application().addProperty("virtual_config", "{\"virtual_call\": [{\"Call\": \"verified\"}, {\"Quick Call\": \"unverified\"}]}");
        int id = 21;
        for (String name : new String[]{"Verified Virtual Call", "Unverified Virtual Call"}) {
            JsonObject type = new JsonObject(); // the check-in activities a virtual call is recorded under
            type.addProperty("id", id++);
            type.addProperty("name", name);
            type.addProperty("action_type", "Check In");
            app.server.put("beat_activity_types", type);
        }
        app.loginToHome();
        AppSteps.visitFirstBeatRetailer(app);

        app.click(R.id.btn_virtual_call);
        ViewGroup modes = shadowOf(app.main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.virtualCallModes);
        assertEquals(2, modes.getChildCount());
        Button call = modes.getChildAt(0).findViewById(R.id.vcMode);
        assertEquals("Call", call.getText().toString());
        // Without the call-log permission the tap only asks for it.
        call.performClick();
        app.idle();
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(app.main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app.main).getNextStartedActivity().getAction());
        assertEquals(0, new BeatOrdersDB(app.main).select().size());

        shadowOf(app.main.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        call.performClick();
        app.idle();
        Intent dial = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000000011", dial.getDataString());
        List<OEDataRow> checkIns = new BeatOrdersDB(app.main).select("retailer_id = ?", new String[]{"11"});
        assertEquals(1, checkIns.size());
        assertEquals(21, checkIns.get(0).getM2ORecord("type_id").getID());

        // The call states as Android reports them to the listener (Robolectric's phone gives no number off-hook).
        VirtualCallListener.callStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "+919000000011");
        app.idle();
        assertEquals("Call Status : Connected", ((TextView) app.view(R.id.virtual_call_status)).getText().toString());
        app.click(R.id.end_virtual_call);
        assertTrue(app.dialogText(), app.dialogText().contains("Kindly end the call to proceed."));
        app.clickInDialog("OK");

        VirtualCallListener.callStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "+919000000011");
        app.idle();
        app.click(R.id.end_virtual_call);
        app.clickInDialog("Yes");
        OEDataRow done = new BeatOrdersDB(app.main).select(checkIns.get(0).getInt("id"));
        assertTrue(!done.IsFieldEmpty("end_time"));
        assertTrue(done.getString("comments"), done.getString("comments").contains("Call\nCall Duration : "));
    }

    /** A strict virtual call placed from the dialer, whose states Android reports without a number (an outgoing call), is saved. */
    @Test
    public void strictVirtualCallReportedWithoutNumbersIsSaved() throws Exception {
        app.server.put("beat_activity_types", JsonParser.parseString("{id:25,name:'Completed',action_type:'Virtual Call'}").getAsJsonObject());
        openStrictVirtualCall();
        PhoneStateListener listener = shadowOf((TelephonyManager) app.main.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, ""); // the state a new listener is told
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertEquals("Call Status : Connected", ((TextView) app.view(R.id.virtual_call_status)).getText().toString());
        app.click(R.id.virtual_call_answered);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        app.click(R.id.closeButton);
        app.clickInDialog("Yes");
        String comments = new BeatOrdersDB(app.main).select().get(0).getString("comments");
        assertTrue(comments, comments.startsWith("Call completed in "));
    }

    /** Leaving a strict virtual call ends its duration timer's thread. */
    @Test
    public void leavingStrictVirtualCallEndsItsTimer() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        openStrictVirtualCall();
        Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        app.main.startHomeFragment();
        app.idle();
        timer.join(2000);
        assertFalse(timer.isAlive());
    }

    /** The call screen opened without a retailer shows its error and goes back. */
    @Test
    public void virtualCallWithoutRetailerGoesBack() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan");
        app.loginToHome();
        RetailerVirtualCall screen = new RetailerVirtualCall();
        screen.setPhone("9000000011");
        app.main.startDetailFragment(screen, 11);
        app.idle();
        assertTrue(app.dialogText(), app.dialogText().contains("Invalid Partner Selected!!"));
        assertFalse(app.current() instanceof RetailerVirtualCall);
    }

    /** A call saved with a reminder that the calendar refuses (no calendar permission) is saved once, and the screen is left. */
    @Test
    public void virtualCallWithRefusedReminderIsSavedOnce() throws Exception {
        Robolectric.setupContentProvider(RefusingCalendar.class, "com.android.calendar");
        app.server.setModules("module_retailer", "module_beatplan");
        app.loginToHome();
        RetailerVirtualCall screen = new RetailerVirtualCall();
        screen.setRetailerData(new RetailerDB(app.main).select(11));
        screen.setPhone("9000000011");
        app.main.startDetailFragment(screen, 11);
        app.idle();
        app.click(R.id.chk_set_reminder);
        app.click(R.id.reminder_date);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.click(R.id.reminder_time);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.click(R.id.closeButton);
        app.clickInDialog("Yes");
        assertFalse(app.dialogText(), app.dialogText().contains("Failed to save call details!!"));
        assertFalse(app.current() instanceof RetailerVirtualCall);
        assertEquals(1, new BeatOrdersDB(app.main).select().size());
    }

    /** The calendar as Android serves it to an app without the calendar permission. */
    public static class RefusingCalendar extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { throw new SecurityException("Permission Denial: READ_CALENDAR"); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { throw new SecurityException("Permission Denial: WRITE_CALENDAR"); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The retailer call screen in strict mode, opened for the first beat retailer as the dialer opens. */
    private void openStrictVirtualCall() throws Exception {
        app.server.setModules("module_retailer", "module_beatplan", "feature_virtual_call_strict");
        app.loginToHome();
        // a new listener is told the current state; Android gives it an empty number, Robolectric's default is null
        shadowOf((TelephonyManager) app.main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        RetailerVirtualCall screen = new RetailerVirtualCall();
        screen.setRetailerData(new RetailerDB(app.main).select(11));
        screen.setPhone("9000000011");
        app.main.startDetailFragment(screen, 11);
        app.idle();
    }
}
