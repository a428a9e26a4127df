package com.renroza.salesdiary.escposprinter;

import android.content.Context;

/**
 * Prints on the network printer given by the job's connection.
 */
public class AsyncTcpEscPosPrint extends AsyncEscPosPrint {
    public AsyncTcpEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        super(context, onPrintFinished);
    }
}
