/*
 * Shows a full-screen dialog with a map whose camera center is the picked point, plus an optional
 * place search that moves the camera. The latitude and longitude fields start from the arguments.
 * They are overwritten each time the camera settles or a place is chosen, and are read when the
 * Set Location button is pressed. On that press, a retailer pick too far from the current position
 * raises an alert. Otherwise the point goes to the first receiver found among the callback, the
 * host activity, the target fragment and the target adapter, and the dialog closes. The search
 * box, button label and camera listener are set up only once the map is ready.
 */
package com.renroza.salesdiary.base.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationFetchCallBack;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.main.MainActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.user.OEUser;

import java.util.Arrays;
import java.util.List;

public class LocationPicker extends DialogFragment implements GoogleMap.OnCameraIdleListener {

    public static final String TAG = LocationPicker.class.getSimpleName();
    /**
     * Current pick. Zero in both means no preset point. After the map loads, the camera target
     * replaces them each time the camera comes to rest.
     */
    public double latitude, longitude;
    /**
     * Only when true does the Set Location press enforce the allowed-distance check.
     */
    Boolean retailer = false;
    AutocompleteSupportFragment location_autocomplete;
    /**
     * Fallback receiver of the pick. It is used only if it implements LocationPickerListener and
     * no earlier receiver applies.
     */
    private Object target_adapter;
    private View mView;
    private SupportMapFragment mMapFragment;
    /**
     * Null until onMapReady runs; onCameraIdle and place selection both depend on it.
     */
    protected GoogleMap map;
    private Button pickLocationButton;
    /**
     * Receiver that takes precedence over every LocationPickerListener.
     */
    private LocationFetchCallBack locCallback;

    /**
     * Needed so the system can re-create the dialog; the values then come from the arguments read
     * in onCreate.
     */
    public LocationPicker() {
    }

    /**
     * A zero coordinate means there is no preset point. The retailer flag turns on the distance
     * check against the current location. All three go in the arguments, so a picker the system
     * restores reads them again.
     */
    public LocationPicker(double latitude, double longitude, Boolean retailer) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.retailer = retailer;
        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putBoolean("retailer", retailer);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep 0 and false, so the map falls back to the last known
        // location and no distance check is done.
        if (getArguments() != null) {
            latitude = getArguments().getDouble("latitude");
            longitude = getArguments().getDouble("longitude");
            retailer = getArguments().getBoolean("retailer");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        // The title feature has to be requested before the dialog content is set, which the
        // DialogFragment does later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The view is built once and reused, so re-creating the view does not add a second map
            // fragment.
            if (mView == null) {
                mView = inflater.inflate(R.layout.locationpicker, container, false);

                mMapFragment = SupportMapFragment.newInstance();

                // The map fragment goes into the map layout as a child fragment; getMapAsync below
                // reports when it is ready.
                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.mapLayout, mMapFragment);
                transaction.commit();

                GoogleMapOptions options = new GoogleMapOptions();
                options.mapType(GoogleMap.MAP_TYPE_NORMAL).compassEnabled(false).rotateGesturesEnabled(false).tiltGesturesEnabled(false);
                SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
                mMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                        try {
                            // Without location permission this throws. The user is told, and the
                            // map still loads without the my-location layer.
                            map.setMyLocationEnabled(true);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Kindly grant location permissions", Toast.LENGTH_SHORT).show();
                        }
                        // Map padding moves the camera target to the center of the padded area, so
                        // the point read in onCameraIdle is that center.
                        map.setPadding(10, 120, 10, 10);

                        // A preset point wins, at zoom 17; otherwise the last known device
                        // location is used, if any. If neither exists, the camera stays where the
                        // map opened.
                        if (latitude != 0 && longitude != 0) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17.0f));
                        } else {
                            Location loc = LocationTracker.getLastKnownLocation();
                            if (loc != null) {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 17.0f));
                            }
                        }
                        // Runs after the camera animation starts, so the idle listener registered
                        // there catches its end and stores the settled target.
                        onMapViewLoaded(map);
                    }
                });
                pickLocationButton = (Button) mView.findViewById(R.id.LocationPicker_SetBtn);
                pickLocationButton.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // The alert appears only when retailer is set and the tracker rejects the
                        // distance; non-retailer picks always go through. The tracker is queried
                        // first in either case.
                        if (!MainActivity.getLocationTracker().isWithinAllowedDistance(longitude, latitude) && retailer) {
                            BaseFragment.ShowAlertDialog(getActivity(), "Oops. . .", "Location you selected is too far from your current location.");
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("latitude", latitude);
                            intent.putExtra("longitude", longitude);
                            // Receivers are tried in order and only the first match gets the
                            // point: callback, host activity, target fragment, target adapter. If
                            // none matches, the dialog still closes.
                            if (locCallback != null) {
                                Location mLoc = new Location("selected");
                                mLoc.setLatitude(latitude);
                                mLoc.setLongitude(longitude);
                                locCallback.onFetched(mLoc);
                            } else if (getActivity() instanceof LocationPickerListener) {
                                ((LocationPickerListener) getActivity()).onLocationSelected(new LatLng(latitude, longitude));
                            } else if (getTargetFragment() != null && getTargetFragment() instanceof LocationPickerListener) {
                                ((LocationPickerListener) getTargetFragment()).onLocationSelected(new LatLng(latitude, longitude));
                            } else if (target_adapter != null && target_adapter instanceof LocationPickerListener) {
                                ((LocationPickerListener) target_adapter).onLocationSelected(new LatLng(latitude, longitude));
                            }

                            // Not reached if a receiver throws. SingleClickListener catches the
                            // exception, and the dialog stays open.
                            dismiss();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error : Contact Administrator", Toast.LENGTH_LONG).show();
        }
        return mView;
    }

    /**
     * Called once from onMapReady. It enables the pick button and starts tracking the camera
     * center.
     */
    private void onMapViewLoaded(GoogleMap map) {
        LoadLocationPicker();
        pickLocationButton.setText("Set Location");
        pickLocationButton.setEnabled(true);
        map.setOnCameraIdleListener(this);
    }

    /**
     * Shows the place search, or hides it and stops when the map key is null, empty or the text
     * "null".
     */
    private void LoadLocationPicker() {
        if (mView != null) {
            View location_autocomplete_layout = mView.findViewById(R.id.location_autocomplete_layout);
            location_autocomplete_layout.setVisibility(View.VISIBLE);
            if (MainActivity.MAP_KEY == null || MainActivity.MAP_KEY.equalsIgnoreCase("") || MainActivity.MAP_KEY.equalsIgnoreCase("null")) {
                location_autocomplete_layout.setVisibility(View.GONE);
                return;
            }
            // Places is initialized once per process. A failure is only logged, and the search
            // fragment is still configured.
            if (!Places.isInitialized()) {
                try {
                    Places.initialize(getContext(), MainActivity.MAP_KEY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only these fields are requested, so the selected Place carries the LatLng that
            // onPlaceSelected reads.
            List<Place.Field> placesField = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
            location_autocomplete = (AutocompleteSupportFragment) getChildFragmentManager().findFragmentById(R.id.location_autocomplete_fragment);
            location_autocomplete.setPlaceFields(placesField);

            // With a preset point, results are biased toward a box 15 degrees each way. For 10, 76
            // the corners are -5, 61 and 25, 91. Here one nonzero coordinate is enough.
            if (latitude != 0 || longitude != 0) {
                LatLng southwest = new LatLng(latitude - 15, longitude - 15);
                LatLng northeast = new LatLng(latitude + 15, longitude + 15);
                RectangularBounds bounds = RectangularBounds.newInstance(southwest, northeast);
                location_autocomplete.setLocationBias(bounds);
            }

            location_autocomplete.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(@NonNull Place place) {

                    // Trace attributes are best effort. A failure reading the user or key is
                    // logged, and the selection still proceeds.
                    Trace myTrace = FirebasePerformance.getInstance().newTrace("Google Places Api Call");
                    try {
                        myTrace.putAttribute("ckey", OEUser.current(MainActivity.mContext).getCompanyKey());
                        myTrace.putAttribute("mapKEY", MainActivity.MAP_KEY);
                        myTrace.putAttribute("from", "Location Picker");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        myTrace.start();
                        // The place sets the pick at once; when the camera animation ends,
                        // onCameraIdle overwrites it with the camera target.
                        latitude = place.getLatLng().latitude;
                        longitude = place.getLatLng().longitude;
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 17.0f));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Stopped on both paths, since the catch above keeps any failure inside.
                    myTrace.stop();
                }

                @Override
                public void onError(@NonNull Status status) {

                }
            });
        }
    }

    @Override
    public void onCameraIdle() {
        // Fires after a user drag or any camera animation settles; the target becomes the pick
        // that the Set button sends.
        CameraPosition cameraPosition = map.getCameraPosition();
        latitude = cameraPosition.target.latitude;
        longitude = cameraPosition.target.longitude;
    }

    /**
     * Implemented by whichever host should receive the pick. An exception thrown here leaves the
     * dialog open.
     */
    public interface LocationPickerListener {
        void onLocationSelected(LatLng loc) throws Exception;
    }

    /**
     * Used only when no callback is set and neither the activity nor the target fragment
     * implements LocationPickerListener.
     */
    public void setTargetAdapter(Object adapter) {
        target_adapter = adapter;
    }

    /**
     * A callback set here receives the pick as a Location with provider name "selected", ahead of
     * any listener.
     */
    public void setCallback(LocationFetchCallBack callback) {
        locCallback = callback;
    }

}
