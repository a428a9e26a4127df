package com.google.android.libraries.places.widget;

/*
 * Stand-in for com.google.android.libraries.places.widget.AutocompleteSupportFragment (Places SDK;
 * the served 6.x lacks it). Google's place search needs its sign-in and network service, so this
 * is a plain search box: the typed name is looked up with android.location.Geocoder (within the
 * bias box when one is set) and the first match goes to the listener; no match gives onError.
 */

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    protected LatLng mSouthwest;
    protected LatLng mNortheast;
    private PlaceSelectionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText search = new EditText(inflater.getContext());
        search.setHint("Search");
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getContext().getApplicationContext(), v.getText().toString().trim());
                return true;
            }
        });
        return search;
    }

    /**
     * A found place always carries its position, the only field the app reads.
     */
    public void setPlaceFields(List<Place.Field> placeFields) {
    }

    public void setLocationBias(RectangularBounds bounds) {
        mSouthwest = bounds.getSouthwest();
        mNortheast = bounds.getNortheast();
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        mListener = listener;
    }

    private void search(final Context context, final String name) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                try {
                    Geocoder geocoder = new Geocoder(context);
                    found = mSouthwest == null ? geocoder.getFromLocationName(name, 1)
                            : geocoder.getFromLocationName(name, 1, mSouthwest.latitude, mSouthwest.longitude, mNortheast.latitude, mNortheast.longitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Address first = found != null && !found.isEmpty() ? found.get(0) : null;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (first != null) {
                            placeFound(new LatLng(first.getLatitude(), first.getLongitude()));
                        } else {
                            placeNotFound(new Status(CommonStatusCodes.ERROR, "No place found for " + name));
                        }
                    }
                });
            }
        }).start();
    }

    protected void placeFound(LatLng latLng) {
        if (mListener != null) {
            mListener.onPlaceSelected(new Place(latLng));
        }
    }

    protected void placeNotFound(Status status) {
        if (mListener != null) {
            mListener.onError(status);
        }
    }
}
