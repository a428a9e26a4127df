package com.renroza.salesdiary.evoluteprinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Evolute printer's Bluetooth link: holds the connected service whose streams
 * PrinterAPI talks through. Nothing connects one here, so it stays null and PrinterAPI reports the
 * printer as not connected.
 */
public class BluetoothConnect {

    public static BluetoothService mBluetoothService = null;

    public static class BluetoothService {
        public InputStream mmInStream;
        public OutputStream mmOutStream;
    }
}
