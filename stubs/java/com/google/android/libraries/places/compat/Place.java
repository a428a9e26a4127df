package com.google.android.libraries.places.compat;

/*
 * Stand-in for com.google.android.libraries.places.compat.Place (places-compat, which no registry
 * serves): a place found by SupportPlaceAutocompleteFragment.
 */

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final LatLng mLatLng;

    public Place(LatLng latLng) {
        mLatLng = latLng;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
