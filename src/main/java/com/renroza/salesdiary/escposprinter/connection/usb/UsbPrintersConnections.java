package com.renroza.salesdiary.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds a USB printer (a device with a printer-class interface) among the attached devices.
 */
public class UsbPrintersConnections {

    /**
     * The first attached printer, or null when there is none.
     */
    public static UsbConnection selectFirstConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    return new UsbConnection(usbManager, device);
                }
            }
        }
        return null;
    }
}
