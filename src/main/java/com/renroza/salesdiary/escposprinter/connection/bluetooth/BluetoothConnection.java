package com.renroza.salesdiary.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.renroza.salesdiary.escposprinter.connection.DeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A paired Bluetooth printer. Stand-in for the device link: no radio is opened here, the bytes
 * sent are kept in memory (the "printer") instead of going over an RFCOMM socket.
 */
public class BluetoothConnection extends DeviceConnection {
    private BluetoothDevice device;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    @Override
    public BluetoothConnection connect() throws IOException {
        if (this.device == null) {
            throw new IOException("Bluetooth device is not connected.");
        }
        if (!this.isConnected()) {
            this.outputStream = new ByteArrayOutputStream();
            this.data = new byte[0];
        }
        return this;
    }

    @Override
    public BluetoothConnection disconnect() {
        this.data = new byte[0];
        this.outputStream = null;
        return this;
    }
}
