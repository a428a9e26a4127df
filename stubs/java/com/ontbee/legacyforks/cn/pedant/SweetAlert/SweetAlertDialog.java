package com.ontbee.legacyforks.cn.pedant.SweetAlert;

/*
 * Stand-in for SweetAlertDialog (com.ontbee.legacyforks.cn.pedant.SweetAlert, a fork of pedant's
 * sweet-alert-dialog), which no registry serves. A plain dialog: a sign for the type (a spinner
 * for PROGRESS_TYPE), title, content, and confirm and cancel buttons. A button without a
 * listener closes the dialog.
 */

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int PROGRESS_TYPE = 5;

    private final TextView mTitleText;
    private final TextView mContentText;
    private final Button mConfirmButton;
    private final Button mCancelButton;
    private OnSweetClickListener mConfirmClickListener;
    private OnSweetClickListener mCancelClickListener;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        if (alertType == PROGRESS_TYPE) {
            root.addView(new ProgressBar(context));
        } else if (alertType == ERROR_TYPE || alertType == SUCCESS_TYPE || alertType == WARNING_TYPE) {
            TextView sign = text(context, 40);
            sign.setText(alertType == ERROR_TYPE ? "\u2715" : alertType == SUCCESS_TYPE ? "\u2713" : "!");
            sign.setTextColor(alertType == ERROR_TYPE ? Color.rgb(242, 116, 116) : alertType == SUCCESS_TYPE ? Color.rgb(165, 220, 134) : Color.rgb(248, 187, 134));
            root.addView(sign);
        }
        mTitleText = text(context, 19);
        root.addView(mTitleText);
        mContentText = text(context, 14);
        mContentText.setVisibility(View.GONE);
        root.addView(mContentText);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        mCancelButton = new Button(context);
        mCancelButton.setText("Cancel");
        mCancelButton.setVisibility(View.GONE);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick(SweetAlertDialog.this);
                } else {
                    dismissWithAnimation();
                }
            }
        });
        mConfirmButton = new Button(context);
        mConfirmButton.setText("OK");
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfirmClickListener != null) {
                    mConfirmClickListener.onClick(SweetAlertDialog.this);
                } else {
                    dismissWithAnimation();
                }
            }
        });
        buttons.addView(mCancelButton);
        buttons.addView(mConfirmButton);
        // A progress dialog has no buttons.
        buttons.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        root.addView(buttons);
        setContentView(root);
    }

    private static TextView text(Context context, int sizeSp) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitleText.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        mContentText.setText(text);
        mContentText.setVisibility(text != null ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        mConfirmButton.setText(text);
        return this;
    }

    /**
     * Giving the cancel button a text also shows it.
     */
    public SweetAlertDialog setCancelText(String text) {
        if (text != null) {
            mCancelButton.setText(text);
            showCancelButton(true);
        }
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        mCancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    public void dismissWithAnimation() {
        dismiss();
    }
}
