package net.posprinter.service;

/*
 * Stand-in for net.posprinter.service.PosprinterService (POS printer vendor SDK, which no registry
 * serves). A Bluetooth receipt printer can't be had here: connecting succeeds for a device paired
 * with the phone (the Bluetooth adapter's bonded devices) and fails for any other address, and what
 * is written to the connected printer is kept in memory instead of going over the radio. Results
 * come on the main thread.
 */

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;

import java.io.ByteArrayOutputStream;

public class PosprinterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new PrinterBinder();
    }

    private static class PrinterBinder extends Binder implements IMyBinder {
        private final Handler mMain = new Handler(Looper.getMainLooper());
        /** Address of the connected printer, null while none is. */
        private String mConnected;
        /** What the connected printer was sent. */
        private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();

        private void result(final UiExecute uiExecute, final boolean success) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    if (success) uiExecute.onsucess();
                    else uiExecute.onfailed();
                }
            });
        }

        private static boolean paired(String address) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled() || address == null) return false;
            for (BluetoothDevice device : adapter.getBondedDevices())
                if (address.equalsIgnoreCase(device.getAddress())) return true;
            return false;
        }

        @Override
        public void connectBtPort(String bluetoothAddress, UiExecute uiExecute) {
            mConnected = paired(bluetoothAddress) ? bluetoothAddress : null;
            result(uiExecute, mConnected != null);
        }

        /** Reports only a lost link: a connected printer stays connected. */
        @Override
        public void acceptdatafromprinter(UiExecute uiExecute) {
            if (mConnected == null) result(uiExecute, false);
        }

        @Override
        public void writeDataByYouself(UiExecute uiExecute, ProcessData processData) {
            if (mConnected == null) {
                result(uiExecute, false);
                return;
            }
            for (byte[] data : processData.processDataBeforeSend()) mPrinted.write(data, 0, data.length);
            result(uiExecute, true);
        }
    }
}
