package com.google.android.libraries.places.compat.ui;

/*
 * Stand-in for com.google.android.libraries.places.compat.ui.PlaceSelectionListener
 * (places-compat, which no registry serves).
 */

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.compat.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
