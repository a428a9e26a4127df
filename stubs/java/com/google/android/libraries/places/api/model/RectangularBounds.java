package com.google.android.libraries.places.api.model;

/*
 * Stand-in for com.google.android.libraries.places.api.model.RectangularBounds (Places SDK, served
 * 6.x does not fit the rest of the API used): the box a place search prefers.
 */

import com.google.android.gms.maps.model.LatLng;

public class RectangularBounds {
    private final LatLng mSouthwest;
    private final LatLng mNortheast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        mSouthwest = southwest;
        mNortheast = northeast;
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        return new RectangularBounds(southwest, northeast);
    }

    public LatLng getSouthwest() {
        return mSouthwest;
    }

    public LatLng getNortheast() {
        return mNortheast;
    }
}
