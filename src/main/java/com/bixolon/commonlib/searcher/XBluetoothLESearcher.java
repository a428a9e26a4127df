/*
 * Runs a Bluetooth LE scan on Android and reports each new device that passes the checks through
 * searcherCallback. discover starts a low-latency scan and posts a timeout that calls
 * cancelDiscover, and cancelDiscover stops the scan and reports searchComplete. The scanCallback
 * fills the devices map, cleared by discover, and reports each accepted device. The isScanning
 * flag is set by discover and cleared by cancelDiscover or a scan failure, so only one scan runs
 * at a time.
 */
package com.bixolon.commonlib.searcher;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class XBluetoothLESearcher extends XBluetoothSearcher {

    private final String TAG = XBluetoothLESearcher.class.getSimpleName();
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Set only after every support check passes, so a failed check leaves discover free to be
     * called again.
     */
    private boolean isScanning;
    private Handler timeoutHandler;
    /**
     * Kept in fields so cancelDiscover and onScanFailed can remove the pending timeout before it
     * fires.
     */
    private Runnable timeoutRunnable;

    public XBluetoothLESearcher(Context context, SearcherCallback callback) {
        super(context, callback);

        init();
    }

    @Override
    protected void init() {
        super.init();

        isScanning = false;
        // With no adapter the scanner stays null, and isBluetoothSupport then reports the scanner
        // as unavailable.
        if (bluetoothAdapter != null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    @Override
    public void discover(int timeOutInMillis) {
        // A second call while scanning reports an error and leaves the running scan and its
        // timeout untouched.
        if (isScanning) {
            searcherCallback.errorOccurred("Already searching for devices.");
            return;
        }
        if (!isBluetoothSupport()) {
            return;
        }

        isScanning = true;

        // Clearing here means the duplicate check in addScanResult only covers the current scan.
        devices.clear();
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        UUID uuid = UUID.fromString("00005500-D102-11E1-9B23-74F07D000000");
        // A filter built with no criteria places no restriction, so every advertiser reaches
        // addScanResult.
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(scanFilter);
        bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);

        // Stop scanning once the timeout has elapsed
        final Handler handler = new Handler();
        timeoutHandler = handler;
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                cancelDiscover();
            }
        };
        // For example, discover(10000) stops the scan and calls searchComplete about ten seconds
        // later, unless a cancel or failure removed this runnable first.
        handler.postDelayed(timeoutRunnable, timeOutInMillis);
    }

    @Override
    public void cancelDiscover() {
        if (!isBluetoothSupport()) {
            return;
        }

        // The flag check makes a repeated cancel do nothing, so searchComplete is reported once
        // per scan.
        if (isScanning) {
            bluetoothLeScanner.stopScan(scanCallback);
            isScanning = false;
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
            searcherCallback.searchComplete(1);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            addScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                addScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Clearing the flag lets discover be retried; no searchComplete is sent on this path,
            // only the error.
            isScanning = false;
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
            searcherCallback.errorOccurred("BluetoothLE scan failed to start. Error code: " + errorCode);
        }

        public void addScanResult(ScanResult result) {
            BluetoothDevice device = result.getDevice();

            if (device != null) {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();

                // Skips devices with a null or empty name or address, and any address already in
                // devices, so each device is reported at most once per scan.
                if ((deviceName != null) && (!deviceName.isEmpty()) && (deviceAddress != null) && (!deviceAddress.isEmpty())
                        && (!devices.containsKey(deviceAddress))) {
                    // The device is stored and reported only when isFilterJam accepts its address.
                    if (isFilterJam(deviceAddress) == true) {
                        devices.put(deviceAddress, device);
                        searcherCallback.searchedDevice(device, true);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isBluetoothSupport() {
        //Call "Bluetooth support" logic of SUPER class.
        if (!super.isBluetoothSupport()) {
            return false;
        }

        // Bluetooth LE must be supported by the host.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            searcherCallback.errorOccurred("The host does not support BluetoothLE.");
            return false;
        }

        // It's Device's spec error.
        if (bluetoothLeScanner == null) {
            searcherCallback.errorOccurred("BluetoothLE scanner is not available.");
            return false;
        }

        return true;
    }

}
