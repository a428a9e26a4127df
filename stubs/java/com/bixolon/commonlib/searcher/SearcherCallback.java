package com.bixolon.commonlib.searcher;

/*
 * Stand-in for com.bixolon.commonlib.searcher.SearcherCallback (Bixolon SDK, which no registry
 * serves): what a device search reports.
 */

import android.bluetooth.BluetoothDevice;

public interface SearcherCallback {
    void errorOccurred(String message);

    void searchComplete(int result);

    void searchedDevice(BluetoothDevice device, boolean isNew);
}
