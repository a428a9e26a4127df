package com.renroza.salesdiary.callhistory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import com.renroza.salesdiary.AppHarness;
import com.renroza.salesdiary.HostApp;

import in.renroza.base.orm.OEDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

/** B16: answered calls are logged with their direction and partner, and the Calls module lists them. */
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
        app.stop();
    }

    @Test
    public void answeredCallsAreLoggedAndListed() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        // A new listener is told the current state; Android gives it an empty number, Robolectric's default is null.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        app.server.setModules("module_retailer", "module_beatplan", "module_calls");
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
        assertEquals("Lakshmi Provisions/outbound", calls.get(0).getString("name") + "/" + calls.get(0).getString("categ_id"));
        assertEquals("Sri Ganesh Stores/inbound", calls.get(1).getString("name") + "/" + calls.get(1).getString("categ_id"));

        CallHistoryList list = app.open(new CallHistoryList());
        app.waitUntil("the call list", () -> list.mRecordsList != null && list.mRecordsList.size() == 2);
    }
}
