/*
 * Fills four one-character code fields from an SMS Retriever broadcast and stops the verification
 * page's countdown. setTextView must have stored the four fields first, since onReceive writes to
 * them without checking.
 */
package com.renroza.salesdiary.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsVerificationCodeReceiver extends BroadcastReceiver {
    /**
     * Static, so whichever receiver instance gets the broadcast writes to the fields the page
     * registered.
     */
    static EditText first, second, third, fourth;

    public static void setTextView(EditText otpFirst, EditText otpSecond, EditText otpThird,EditText otpFouth) {
        first = otpFirst;
        second = otpSecond;
        third = otpThird;
        fourth = otpFouth;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            // Only SUCCESS is handled; any other status, such as a timeout, does nothing.
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // Messages without "SalesDiary" are ignored. Worked example for a 40-character
                    // message: characters 24, 25 and 26 go to the first three fields, and the
                    // fourth field gets character 27.
                    if(message.contains("SalesDiary")) {
                        String fourthKey,thirdKey,secondKey,firstKey;
                        int length = message.length();
                        // The four characters sit just before the message's last 12 characters; a
                        // message shorter than 16 characters makes substring throw.
                        fourthKey = message.substring(length - 13, length - 12);
                        thirdKey = message.substring(length - 14, length - 13);
                        secondKey = message.substring(length - 15, length - 14);
                        firstKey = message.substring(length - 16, length - 15);

                        // Each field receives exactly one character, in order from first to
                        // fourth.
                        first.setText(firstKey);
                        second.setText(secondKey);
                        third.setText(thirdKey);
                        fourth.setText(fourthKey);
                        // stop the countdown timer, unless the page has gone and released it
                        if (VerficationPage.count != null) {
                            VerficationPage.count.cancel();
                            VerficationPage.countdown_timer.setText("Click to verify");
                        }
                    }
                    break;
            }
        }
    }
}
