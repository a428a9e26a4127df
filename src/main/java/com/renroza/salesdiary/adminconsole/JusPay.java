package com.renroza.salesdiary.adminconsole;

/*
 * Stand-in for the app's launcher of the Juspay payment SDK (outside code, billing). No payment
 * gateway is part of this build: both calls show a plain dialog and answer unpaid, so the
 * completion callback is never called. The cancel callback, when given, is called with null when
 * the dialog closes.
 */

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.renroza.salesdiary.base.BaseCreateCallBack;

import org.json.JSONObject;

public class JusPay {

    /**
     * New payment of amount for the company; companyData is the company status object.
     */
    public static void StartPaymentsPopUp(FragmentActivity activity, String companyKey, JSONObject companyData, int amount,
                                          BaseCreateCallBack completeCallBack, BaseCreateCallBack cancelCallBack) {
        showUnpaid(activity, cancelCallBack);
    }

    /**
     * Retry of a pending payment through its payment link.
     */
    public static void StartJuspaySAFE(FragmentActivity activity, String companyKey, String paymentLink, String amount,
                                       String txnId, String id, BaseCreateCallBack completeCallBack, BaseCreateCallBack cancelCallBack) {
        showUnpaid(activity, cancelCallBack);
    }

    private static void showUnpaid(FragmentActivity activity, final BaseCreateCallBack cancelCallBack) {
        new AlertDialog.Builder(activity)
                .setTitle("Payment")
                .setMessage("Payments are not available. No payment was made.")
                .setPositiveButton("Ok", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (cancelCallBack != null)
                            cancelCallBack.onCreateCallBack(null);
                    }
                })
                .show();
    }
}
