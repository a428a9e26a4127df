package com.google.firebase.perf;

/*
 * Stand-in for com.google.firebase.perf.FirebasePerformance (firebase-perf, which no registry
 * serves). Hands out traces and HTTP metrics that record what they are given and log it when
 * they stop.
 */

import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String traceName) {
        return new Trace(traceName);
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric(url, httpMethod);
    }
}
