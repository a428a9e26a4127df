/*
 * Shows an alert built from the custom_alert_dialog layout, with a title, a message, an image and
 * up to two buttons. The setters only store text, listeners and flags in fields, and onCreate
 * copies them into the views. They must therefore be called before the dialog is first shown,
 * since later calls do not reach the views. setDismissable switches the dialog to a single button,
 * which closes it unless a positive listener was supplied.
 */
package com.renroza.salesdiary.base.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;

public class CustomAlertDialog extends Dialog {

    ImageView alert_image;
    TextView title, message;
    ImageView image;
    Button noButton, yesButton;
    Boolean cancellable = true;
    String titleText, messageText, positiveText, negativeText, dismissString;

    View.OnClickListener positiveListener, negativeListener;

    public CustomAlertDialog(Context context) {
        super(context);
        // An empty string means normal two-button mode. onCreate calls equalsIgnoreCase on this
        // field, so it must not be null.
        dismissString = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.custom_alert_dialog);
        title = (TextView) findViewById(R.id.alert_dialog_title);
        message = (TextView) findViewById(R.id.alert_dialog_message);
        noButton = (Button) findViewById(R.id.no_alert_button);
        yesButton = (Button) findViewById(R.id.yes_alert_button);
        alert_image = (ImageView) findViewById(R.id.newui_alert_image);
        title.setText(titleText);
        message.setText(messageText);
        yesButton.setText(positiveText);
        yesButton.setOnClickListener(positiveListener);
        noButton.setText(negativeText);
        noButton.setOnClickListener(negativeListener);
        super.setCancelable(cancellable);
        if (!dismissString.equalsIgnoreCase("")) {
            noButton.setVisibility(View.GONE);
            yesButton.setText(dismissString);
            // A supplied positive listener stays on the button under the dismiss label; only
            // without one does the button simply dismiss.
            if (positiveListener == null){
                yesButton.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        dismiss();
                    }
                });
            }
        }

    }


    /**
     * Taking a String makes this an overload of Dialog.setTitle(CharSequence), so a String
     * argument fills only the custom title view, not the window title.
     */
    public void setTitle(String s) {
        titleText = s;
    }

    public void setMessage(String s) {
        messageText = s;
    }

    /**
     * Stores the flag for onCreate and also applies it at once, so it takes effect whether called
     * before or after creation.
     */
    @Override
    public void setCancelable(boolean partialDialogCancelable) {
        cancellable = partialDialogCancelable;
        super.setCancelable(cancellable);
    }

    public void setPositiveButton(String text, View.OnClickListener view) {
        positiveText = text;
        positiveListener = view;
    }

    public void setNegativeButton(String text, View.OnClickListener view) {
        negativeText = text;
        negativeListener = view;
    }

    /**
     * alert_image is looked up only in onCreate, so both image setters work only after the dialog
     * has been created.
     */
    public void setAlertImageBitmap(Bitmap bitmap) {
        alert_image.setImageBitmap(bitmap);
    }

    public void setDismissable(String text){
        dismissString = text;
    }

    public void setAlertImageResource(int icon) {
        alert_image.setImageResource(icon);
    }
}
