package com.google.android.libraries.places.widget.listener;

/*
 * Stand-in for com.google.android.libraries.places.widget.listener.PlaceSelectionListener (Places
 * SDK; the served 6.x lacks the fragment that calls it).
 */

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
