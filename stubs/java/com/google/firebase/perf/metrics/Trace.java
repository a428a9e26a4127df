package com.google.firebase.perf.metrics;

/*
 * Stand-in for com.google.firebase.perf.metrics.Trace (firebase-perf, which no registry serves).
 * Records its attributes, metrics and duration, and logs them when stopped.
 */

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private final String mName;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final Map<String, Long> mMetrics = new LinkedHashMap<>();
    private long mStart;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStart = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("FirebasePerf", "trace " + mName + ": " + (SystemClock.elapsedRealtime() - mStart) + " ms " + mAttributes + " " + mMetrics);
    }

    public void putAttribute(String attribute, String value) {
        mAttributes.put(attribute, value);
    }

    public void putMetric(String metricName, long value) {
        mMetrics.put(metricName, value);
    }
}
