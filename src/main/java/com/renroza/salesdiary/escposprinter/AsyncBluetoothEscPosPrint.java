/*
 * Fills in a Bluetooth connection for a print job that has none by taking the first paired
 * printer, then hands the job to the shared print path in AsyncEscPosPrint.
 */
package com.renroza.salesdiary.escposprinter;

import android.content.Context;

import com.renroza.salesdiary.escposprinter.connection.bluetooth.BluetoothConnection;
import com.renroza.salesdiary.escposprinter.connection.bluetooth.BluetoothPrintersConnections;

/**
 * Prints over Bluetooth; without a chosen printer the first paired printer is used.
 */
public class AsyncBluetoothEscPosPrint extends AsyncEscPosPrint {
    public AsyncBluetoothEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        super(context, onPrintFinished);
    }

    @Override
    protected Integer doInBackground(AsyncEscPosPrinter... printersData) {
        if (printersData.length == 0) {
            return FINISH_NO_PRINTER;
        }
        AsyncEscPosPrinter printerData = printersData[0];
        // Only a job without a connection is redirected; a job that already names a printer passes
        // through unchanged.
        if (printerData.getPrinterConnection() == null) {
            BluetoothConnection[] printers = new BluetoothPrintersConnections().getList();
            if (printers == null || printers.length == 0) {
                // Set here because the base doInBackground, which normally sets it, is skipped,
                // and onPostExecute passes it to onError.
                this.printer = printerData;
                return FINISH_NO_PRINTER;
            }
            // The new job copies dpi, width, characters per line and text, so only the connection
            // differs.
            printersData[0] = new AsyncEscPosPrinter(printers[0], printerData.getPrinterDpi(),
                    printerData.printerWidthMM, printerData.getPrinterNbrCharactersPerLine()).setTextToPrint(printerData.getTextToPrint());
        }
        return super.doInBackground(printersData);
    }
}
