package com.renroza.salesdiary.base;

import com.google.android.gms.maps.GoogleMap;

/**
 * Callback for a loaded google map
 */
public abstract interface GoogleMapInterface {
    /**
     * Call back once map is ready
     */
    public abstract void onMapViewLoaded(GoogleMap googleMap) throws Exception;
}
