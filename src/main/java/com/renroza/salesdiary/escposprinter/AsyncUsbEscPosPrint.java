package com.renroza.salesdiary.escposprinter;

import android.content.Context;

/**
 * Prints on the USB printer given by the job's connection.
 */
public class AsyncUsbEscPosPrint extends AsyncEscPosPrint {
    public AsyncUsbEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        super(context, onPrintFinished);
    }
}
