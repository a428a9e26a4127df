/*
 * Receives the Android Location produced by a location fetch through onFetched.
 */
package com.renroza.salesdiary.base.tracking;

import android.location.Location;

public abstract class LocationFetchCallBack {
    abstract public void onFetched(Location pLocation);
}
