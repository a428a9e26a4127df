package net.posprinter.service;

/*
 * Stand-in for net.posprinter.service.PosprinterService (POS printer vendor SDK, which no registry
 * serves). A Bluetooth receipt printer can't be had here: every connect, read and write reports
 * that no printer answered (onfailed, on the main thread).
 */

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;

public class PosprinterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new PrinterBinder();
    }

    private static class PrinterBinder extends Binder implements IMyBinder {
        private final Handler mMain = new Handler(Looper.getMainLooper());

        private void noPrinter(final UiExecute uiExecute) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    uiExecute.onfailed();
                }
            });
        }

        @Override
        public void connectBtPort(String bluetoothAddress, UiExecute uiExecute) {
            noPrinter(uiExecute);
        }

        @Override
        public void acceptdatafromprinter(UiExecute uiExecute) {
            noPrinter(uiExecute);
        }

        @Override
        public void writeDataByYouself(UiExecute uiExecute, ProcessData processData) {
            noPrinter(uiExecute);
        }
    }
}
