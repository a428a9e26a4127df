/*
 * A progress-type SweetAlertDialog whose title and cancelability are set at construction; callers
 * still show and dismiss it themselves.
 */
package com.renroza.salesdiary.base.support;

import android.content.Context;

import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

public class OEDialog extends SweetAlertDialog {
    public OEDialog(Context context, boolean cancelable, String title){
        super(context, SweetAlertDialog.PROGRESS_TYPE);
        setTitleText(title);
        setCancelable(cancelable);
    }
}
