/*
 * Lists the paired Bluetooth devices whose class marks them as printers, each wrapped in a
 * BluetoothConnection, keeping null for the cases where no list can be read at all.
 */
package com.renroza.salesdiary.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Set;

/**
 * The paired Bluetooth devices that are printers (major class imaging, device class printer).
 */
public class BluetoothPrintersConnections {

    /**
     * Null when the device has no Bluetooth or the paired list cannot be read.
     */
    public BluetoothConnection[] getList() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return null;
        }
        Set<BluetoothDevice> bluetoothDevicesList;
        try {
            bluetoothDevicesList = bluetoothAdapter.getBondedDevices();
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
        ArrayList<BluetoothConnection> printers = new ArrayList<>();
        if (bluetoothDevicesList != null) {
            for (BluetoothDevice device : bluetoothDevicesList) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                // Devices that report no class cannot be tested and are skipped.
                if (bluetoothClass == null) {
                    continue;
                }
                int majorClass = bluetoothClass.getMajorDeviceClass();
                int deviceClass = bluetoothClass.getDeviceClass();
                if (majorClass == BluetoothClass.Device.Major.IMAGING && (deviceClass == 1664 || deviceClass == BluetoothClass.Device.Major.IMAGING)) {
                    printers.add(new BluetoothConnection(device));
                }
            }
        }
        // An empty array, unlike null, means Bluetooth answered but no paired device matched.
        return printers.toArray(new BluetoothConnection[0]);
    }
}
