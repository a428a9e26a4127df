package com.bixolon.commonlib.searcher;

/*
 * Stand-in for com.bixolon.commonlib.searcher.XBluetoothSearcher (Bixolon SDK, which no registry
 * serves). Bixolon printers can't be had here: a search checks that Bluetooth is there and on,
 * finds no device and reports the search complete; no address passes the device filter.
 */

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class XBluetoothSearcher {
    protected Context context;
    protected SearcherCallback searcherCallback;
    protected BluetoothAdapter bluetoothAdapter;
    protected Map<String, BluetoothDevice> devices = new HashMap<>();

    public XBluetoothSearcher(Context context, SearcherCallback callback) {
        this.context = context;
        this.searcherCallback = callback;
    }

    protected void init() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void discover(int timeOutInMillis) {
        if (!isBluetoothSupport()) {
            return;
        }
        devices.clear();
        searcherCallback.searchComplete(0);
    }

    public void cancelDiscover() {
    }

    protected boolean isBluetoothSupport() {
        if (bluetoothAdapter == null) {
            searcherCallback.errorOccurred("The host does not support Bluetooth.");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            searcherCallback.errorOccurred("Bluetooth is disabled.");
            return false;
        }
        return true;
    }

    public boolean isFilterJam(String address) {
        return false;
    }
}
