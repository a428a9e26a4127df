package com.google.android.libraries.places.api.model;

/*
 * Stand-in for com.google.android.libraries.places.api.model.Place (Places SDK; the served 6.x
 * lacks getLatLng() and Field.NAME/LAT_LNG): a place found by the search fragment.
 */

import com.google.android.gms.maps.model.LatLng;

public class Place {

    public enum Field { ID, NAME, LAT_LNG }

    private final LatLng mLatLng;

    public Place(LatLng latLng) {
        mLatLng = latLng;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
