package com.renroza.salesdiary.base;

import java.util.List;

/*
    callback returning the scanned codes
    once a scan has completed */
public interface BarCodeCallBack {
    /**
     * Receives every code from one finished scan together, as one list.
     */
    void onScanCompleted(List<String> lst);
}
