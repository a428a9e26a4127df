/*
 * Lets the user pick a customer's location on a Google map and, once a usable address is found
 * there, moves on to CustomerStage2 with that position. The map sits in a child
 * SupportMapFragment; when it is ready it centres on the stored or last known position, adds a
 * place search box and listens for camera stops. The latitude and longitude fields hold the
 * current choice: they are seeded from the last known fix and then overwritten by each camera stop
 * or chosen place. The button checks GPS and coordinates, then runs FetchLocationDetails, which
 * reverse-geocodes off the main thread and decides in onPostExecute whether to navigate.
 */
package com.renroza.salesdiary.customer;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceSelectionListener;
import com.google.android.libraries.places.compat.ui.SupportPlaceAutocompleteFragment;

import java.util.HashMap;

public class CustomerLocationPicker extends Fragment implements GoogleMap.OnCameraIdleListener{
    /**
     * Arguments of this fragment; FetchLocationDetails adds latitude and longitude to it before
     * handing it to CustomerStage2.
     */
    Bundle bundle;
    private ResAreaDB areaDB;
    private View mView;
    private SupportMapFragment mMapFragment;
    protected GoogleMap map;
    private Button pickLocationButton;
    /**
     * Not used by the code shown.
     */
    private double
            last_fetched_latitude,
            last_fetched_longitude;
    private HashMap<Object, Object> markers;//Holds info about markers
    /**
     * The currently chosen point; 0 in both means no position yet, which several checks below rely
     * on.
     */
    public double
            latitude,
            longitude;


    SupportPlaceAutocompleteFragment location_autocomplete;
    PlaceSelectionListener placeSelectedListener;
    /**
     * Marker whose info window is open, so a second tap on it can close the window.
     */
    Marker lastOpened = null;

    Context mContext = null;
    private Address address=null;
    /**
     * Written by FetchLocationDetails in the background and read in onPostExecute; false until an
     * address is actually returned.
     */
    private boolean address_fetched=false;

    /**
     * Fires when the map stops moving, so the chosen point becomes whatever lies under the camera
     * centre (after padding), replacing any earlier pick.
     */
    @Override
    public void onCameraIdle() {
        CameraPosition cameraPosition = map.getCameraPosition();
        latitude = cameraPosition.target.latitude;
        longitude = cameraPosition.target.longitude;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        new AppScope(mContext).main().setTitle("Create Customer");
        // The view is built only once; if the fragment's view is recreated, the same view and map
        // are returned without being set up again.
        if(mView == null){
            mView = super.onCreateView(inflater,container,savedInstanceState);

            bundle = getArguments();

            mView = inflater.inflate(R.layout.locationpicker, container, false);

            GoogleMapOptions googleMapOptions = new GoogleMapOptions();
            googleMapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false);

            // Compass, rotation and tilt are off, so the map stays flat and north-up.
            mMapFragment = SupportMapFragment.newInstance(googleMapOptions);

            FragmentTransaction fragmentTransaction =
                    getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapLayout, mMapFragment);
            fragmentTransaction.commit();

            // Seed from the last known fix only when nothing was set before, e.g. a value left
            // from an earlier camera stop is kept.
            if (latitude == 0 && longitude == 0) {
                Location ltlng = LocationTracker.getLastKnownLocation();
                if (ltlng != null) {
                    latitude = ltlng.getLatitude();
                    longitude = ltlng.getLongitude();
                }
            }

            pickLocationButton = (Button) mView.findViewById(R.id.LocationPicker_SetBtn);
            pickLocationButton.setText("Create New Customer Here");

            // The map arrives asynchronously, so map is null until this callback runs; every use
            // of map below depends on it.
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

                    // The padding is in pixels and shifts the map's controls and its effective
                    // centre down 150 px from the top.
                    map.setPadding(0, 150, 0, 0);
                    try {
                        // Throws SecurityException when location permission is missing; the map
                        // then works without the blue position dot.
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException ex) {
                        ex.printStackTrace();
                    }
                    // Zoom 17 is close street level; with no position at all the camera stays
                    // where it is.
                    if (latitude != 0 && longitude != 0) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17));
                    } else {
                        // fall back to the last known location
                        Location ltlng = LocationTracker.getLastKnownLocation();
                        if (ltlng != null)
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(ltlng.getLatitude(), ltlng.getLongitude()), 17));
                    }
                    // Runs after the camera animation has started, so the address prefetch there
                    // uses the seeded point, not the animated-to centre.
                    onMapViewLoaded(map);
                }
            });

            pickLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // If no tracker exists, the click does nothing at all, with no message.
                    if (MainActivity.getLocationTracker() != null) {
                        if (MainActivity.getLocationTracker().isGpsEnabled()) {
                            // Both must be non-zero, so a point on the equator or the prime
                            // meridian is also treated as invalid.
                            if (latitude != 0 && longitude != 0) {
                                //save it and navigate
                                FetchLocationDetails fetchlocDetails = new FetchLocationDetails(getActivity(), latitude, longitude, true);
                                fetchlocDetails.execute();
                            } else {
                                BaseFragment.ShowAlertDialog(mContext, "Oops. . .", "Invalid Location, Kindly Check the location you have selected. . .");
                            }
                        } else {
                            Toast.makeText(getActivity(), "Location Unavailable. Turn on GPS/Location", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
        return mView;
    }

    private void LoadLocationPicker() {
        if (mView != null) {
            mView.findViewById(R.id.location_autocomplete_layout).setVisibility(View.VISIBLE);
            location_autocomplete =
                    new SupportPlaceAutocompleteFragment();
            // Bias box is plus and minus 15 degrees around the point; e.g. 12, 77 gives southwest
            // 3 south, 62 and northeast 27, 92, so nearby results rank first but others are still
            // allowed.
            if (latitude != 0 || longitude != 0) {// set location bias
                LatLng southwest = new LatLng((latitude - 15), (longitude - 15));
                LatLng northeast = new LatLng((latitude + 15), (longitude + 15));
                location_autocomplete.setBoundsBias(new LatLngBounds(southwest, northeast));
            }
            FragmentTransaction fragmentTransaction =
                    getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.location_autocomplete_fragment, location_autocomplete);
            fragmentTransaction.commit();
            placeSelectedListener = new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(Place place) {
                    // A picked place overrides the camera point; the later camera stop after the
                    // animation then sets it again to the new centre.
                    latitude = place.getLatLng().latitude;
                    longitude = place.getLatLng().longitude;
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 17));
                }

                @Override
                public void onError(Status status) {
                }
            };
            location_autocomplete.setOnPlaceSelectedListener(placeSelectedListener);
        }
    }

    /**
     * Order here: add the search box, start tracking camera stops, set marker tap handling, then
     * prefetch the address of the current point without navigating.
     */
    private void onMapViewLoaded(final GoogleMap googleMap) {

        LoadLocationPicker();

        googleMap.setOnCameraIdleListener(this);

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Tapping the open marker again just closes it; tapping another closes the old one
                // and opens the new one.
                if (lastOpened != null) {
                    // Close the info window
                    lastOpened.hideInfoWindow();
                    // Is the marker the same marker that was already open
                    if (lastOpened.equals(marker)) {
                        lastOpened = null;
                        // Nullify the lastOpened object
                        return true;
                    }
                }

                marker.showInfoWindow();
                lastOpened = marker;

                // Returning true consumes the tap, so the map does not run its default
                // centre-and-show behaviour.
                return true;
            }
        });

        FetchLocationDetails fetchlocDetails = new FetchLocationDetails(getActivity(), latitude, longitude, false);
        fetchlocDetails.execute();

    }

    /**
     * Reverse-geocodes one point and shares its outcome through the outer address and
     * address_fetched fields; its own latitude and longitude shadow the outer ones, so the point
     * is fixed at construction.
     */
    public class FetchLocationDetails extends AsyncTask<String, String, String> {
        double latitude,  longitude;
        Context context;
        Boolean next;

        public FetchLocationDetails(Context context, double lat, double lng, boolean next) {
            this.context = context;
            latitude = lat;
            longitude = lng;
            this.next = next;
            // Clears any address from an earlier run so a stale result cannot be used.
            address = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            address_fetched=false;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                address = LocationTracker.getLocationAddress(getActivity(), latitude, longitude);
                address_fetched = address != null;
                return "success";
            } catch (Exception e) {
                // An exception with exactly that message is reported separately so the user can be
                // told to check the network; any other failure is silent.
                if ("location_internet_failed".equalsIgnoreCase(e.getMessage()))
                    return "location_internet_failed";
                else
                    return "failed";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(result.equalsIgnoreCase("success")){
                if(address_fetched) {
                    // With next=false the address is only fetched and nothing is shown.
                    if (next) {
                        // Even a found address may be rejected by this check, in which case the
                        // user is asked to move the pin.
                        if (LocationTracker.CheckSelectedAddress(address)) {
                            bundle.putDouble("latitude",latitude);
                            bundle.putDouble("longitude",longitude);
                            new AppScope(mContext).main().startChildFragment(new CustomerStage2(),bundle, false);
                        } else {
                            BaseFragment.ShowAlertDialog(mContext, "Oops. . .", "Location you have selected does not have valid address, kindly change the location");
                        }
                    }
                }
            }else if (result.equalsIgnoreCase("location_internet_failed")) {
                BaseFragment.ShowAlertDialog(context,"Oops!","Failed to fetch address, Kindly check your internet connectivity !!");
            }
            pickLocationButton.setEnabled(true);
            super.onPostExecute(result);
        }
    }
}
