package com.google.android.libraries.places.api;

/*
 * Stand-in for com.google.android.libraries.places.api.Places (Places SDK; the served 6.x lacks
 * initialize(Context, String)). Keeps the API key; the search fragment looks places up on the
 * device (android.location.Geocoder).
 */

import android.content.Context;

public class Places {
    private static String sApiKey;

    public static void initialize(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static boolean isInitialized() {
        return sApiKey != null;
    }
}
