package com.google.firebase.perf.metrics;

/*
 * Stand-in for com.google.firebase.perf.metrics.HttpMetric (firebase-perf, which no registry
 * serves). Records the request's attributes, sizes, response code and duration, and logs them
 * when stopped.
 */

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpMetric {
    private final String mUrl;
    private final String mMethod;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private int mResponseCode;
    private long mRequestSize;
    private long mResponseSize;
    private long mStart;

    public HttpMetric(String url, String httpMethod) {
        mUrl = url;
        mMethod = httpMethod;
    }

    public void start() {
        mStart = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("FirebasePerf", mMethod + " " + mUrl + ": " + mResponseCode + ", " + (SystemClock.elapsedRealtime() - mStart)
                + " ms, sent " + mRequestSize + ", received " + mResponseSize + " " + mAttributes);
    }

    public void putAttribute(String attribute, String value) {
        mAttributes.put(attribute, value);
    }

    public void setHttpResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public void setRequestPayloadSize(long bytes) {
        mRequestSize = bytes;
    }

    public void setResponsePayloadSize(long bytes) {
        mResponseSize = bytes;
    }
}
