package com.renroza.salesdiary.escposprinter.connection.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.renroza.salesdiary.escposprinter.connection.DeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A printer plugged in over USB. Stand-in for the device link: no bulk transfer is made here, the
 * bytes sent are kept in memory (the "printer") instead.
 */
public class UsbConnection extends DeviceConnection {
    private UsbManager usbManager;
    private UsbDevice usbDevice;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return this.usbDevice;
    }

    @Override
    public UsbConnection connect() throws IOException {
        if (this.usbManager == null || this.usbDevice == null) {
            throw new IOException("Unable to connect to USB device.");
        }
        if (!this.isConnected()) {
            this.outputStream = new ByteArrayOutputStream();
            this.data = new byte[0];
        }
        return this;
    }

    @Override
    public UsbConnection disconnect() {
        this.data = new byte[0];
        this.outputStream = null;
        return this;
    }
}
