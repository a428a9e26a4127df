/*
 * Watches the phone's call state for one expected number and reports progress through broadcasts
 * limited to the app's package. All state is static, so the process has one shared listener,
 * number, status and timer. initialize must run first, because every broadcast, registration and
 * service lookup uses the stored application context. startCallListening registers the singleton
 * with TelephonyManager. An off-hook event checks the number and starts a repeating progress
 * broadcast, and an idle event records the end time, broadcasts the end and stops the timer.
 */
package com.renroza.salesdiary.base.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VirtualCallListener extends PhoneStateListener {

    public static String callStartedIntent = "com.renroza.salesdiary.CALL_STARTED";

    public static String callEndedIntent = "com.renroza.salesdiary.CALL_ENDED";

    public static String callProgressIntent = "com.renroza.salesdiary.CALL_PROGRESS";

    public static VirtualCallListener callStateListener;

    public static boolean isListening = false;

    /**
     * Compared without regard to case; the code sets it to "Not Started", "Connected", "Ended" or
     * "ended".
     */
    public static String call_state = "Ended";

    public static String phone_number = "";

    /**
     * Epoch milliseconds from Date; zero means no off-hook event has been seen since listening
     * started.
     */
    public static long call_start_time = 0;

    public static long call_end_time = 0;

    /**
     * Holds the unverified-number message from the off-hook branch; each fresh startCallListening
     * clears it.
     */
    public static String virtualCallErrorOverride = "";

    static TelephonyManager tm;

    private static Context mContext;

    static Timer timer;


    static public void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        try {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // The call counts as ended only if it was verified as connected and the
                    // numbers still match, either one containing the other. Otherwise call_state
                    // keeps its value, though the end broadcast below is still sent.
                    if (!incomingNumber.equalsIgnoreCase("") && (incomingNumber.trim().contains(phone_number.trim()) ||
                            phone_number.trim().contains(incomingNumber.trim())) &&
                            call_state.equalsIgnoreCase("connected")) {
                        call_state = "Ended";
                    }
                    // An idle event that comes before any off-hook event leaves call_end_time
                    // unchanged.
                    if (call_start_time != 0) {
                        call_end_time = new Date().getTime();
                    }
                    Intent intent = new Intent(callEndedIntent);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // A number is accepted when it is at least 10 characters after trimming and
                    // one string contains the other. So "+919876543210" matches an expected
                    // "9876543210", while "12345" gives Not Started with "Unverified Number
                    // (12345) ".
                    if (incomingNumber.equalsIgnoreCase("") || incomingNumber.trim().length() < 10 ||
                            !(incomingNumber.trim().contains(phone_number.trim()) || phone_number.trim().contains(incomingNumber.trim()))) {
                        call_state = "Not Started";
                        virtualCallErrorOverride = "Unverified Number (" + incomingNumber + ") ";
                    } else {
                        call_state = "Connected";
                    }
                    // The start time is recorded even for an unverified number.
                    call_start_time = new Date().getTime();
                    Intent broadcastIntent = new Intent(callStartedIntent);
                    broadcastIntent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(broadcastIntent);
                    // Broadcasts call progress every 2 seconds after an initial 3 second delay
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    // Any earlier timer is cancelled first, so only one progress stream runs; the
                    // TimerTask runs on the timer's own thread.
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent=new Intent(callProgressIntent);
                            intent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(intent);
                        }
                    }, 3000, 2000);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public synchronized static VirtualCallListener getInstance() {
        if (callStateListener == null) {
            callStateListener = new VirtualCallListener();
        }
        return callStateListener;
    }

    private void setPhoneNumber(String number) {
        phone_number = number;
    }

    /**
     * The same receiver is registered once for each of the three actions, so it has to check the
     * intent's action. The sender sets the package on every intent.
     */
    public static void setReceiver(BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.registerReceiver(receiver, new IntentFilter(callStartedIntent), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(receiver, new IntentFilter(callEndedIntent), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(receiver, new IntentFilter(callProgressIntent), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, new IntentFilter(callStartedIntent));
            mContext.registerReceiver(receiver, new IntentFilter(callEndedIntent));
            mContext.registerReceiver(receiver, new IntentFilter(callProgressIntent));
        }


    }

    public static void startCallListening(String number) {
        // Registration is skipped only when the same number, ignoring case, is already connected,
        // so a live verified call is not reset.
        if (callStateListener == null || !phone_number.equalsIgnoreCase(number) ||
                !call_state.equalsIgnoreCase("connected")) {
            callStateListener = getInstance();
            // stopCallListening clears phone_number and records an end time, so the number is set
            // after it and both times are reset below.
            if (tm != null)
                stopCallListening();
            callStateListener.setPhoneNumber(number);
            tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(callStateListener, LISTEN_CALL_STATE);
            call_state = "Not Started";
            call_start_time = 0;
            call_end_time = 0;
            virtualCallErrorOverride = "";
        }
    }

    public static void stopCallListening() {
        callStateListener = getInstance();
        if (tm != null) {
            tm.listen(callStateListener, LISTEN_NONE);
            tm = null;
        }
        // Lower-case "ended" still matches the checks elsewhere, which ignore case.
        call_state = "ended";
        call_end_time = new Date().getTime();
        phone_number = "";
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
