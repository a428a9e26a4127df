package com.google.android.libraries.places.compat.ui;

/*
 * Stand-in for com.google.android.libraries.places.compat.ui.SupportPlaceAutocompleteFragment
 * (places-compat, which no registry serves): the same search box as the AutocompleteSupportFragment
 * stand-in, reporting to the compat listener.
 */

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

public class SupportPlaceAutocompleteFragment extends AutocompleteSupportFragment {
    private PlaceSelectionListener mListener;

    public void setBoundsBias(LatLngBounds bounds) {
        mSouthwest = bounds.southwest;
        mNortheast = bounds.northeast;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        mListener = listener;
    }

    @Override
    protected void placeFound(LatLng latLng) {
        if (mListener != null) {
            mListener.onPlaceSelected(new Place(latLng));
        }
    }

    @Override
    protected void placeNotFound(Status status) {
        if (mListener != null) {
            mListener.onError(status);
        }
    }
}
