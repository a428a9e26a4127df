/*
 * Hosts a Google map, centres it on the device's best known location and then hands the ready map
 * to the subclass through onMapViewLoaded. Subclasses place markers with CreateMarker, which also
 * records each position in camerabounds. They then call AutoZoomCameraBounds to fit the camera to
 * all recorded points. The map field stays null until the asynchronous map callback runs, so
 * marker calls must wait for it.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Super Class to Display Google Map
 */
public abstract class BaseGoogleMapView extends BaseFragment implements GoogleMapInterface {
    public static final String TAG = "BaseGoogleMapView";
    private Location location;
    protected View mView;
    /**
     * Set only inside onMapReady; null before the map has loaded.
     */
    protected GoogleMap map;
    protected List<Marker> markersList;
    /**
     * Positions of the markers added so far; AutoZoomCameraBounds fits the camera to exactly these
     * points.
     */
    protected List<LatLng> camerabounds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            scope.main().setTitle(this.getTitle());
            mView = inflater.inflate(R.layout.fragment_googlemap, container,
                    false);
            location = MainActivity.getLocationTracker().getBestLocation();
            // Both lists are created before the map is requested, so onMapViewLoaded can add
            // markers to them as soon as the map is ready.
            markersList = new ArrayList<Marker>();
            camerabounds = new ArrayList<LatLng>();

            final SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);

            GoogleMapOptions mapoptions = new GoogleMapOptions();
            mapoptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false);

            SupportMapFragment.newInstance(mapoptions);

            fragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    map.getUiSettings().setCompassEnabled(false);
                    map.getUiSettings().setRotateGesturesEnabled(false);
                    map.getUiSettings().setTiltGesturesEnabled(false);
                    try {
                        // Enabling the my-location layer throws SecurityException without location
                        // permission; the map still loads, just without that layer.
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    if (location != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                    } else {
                        // fallback position when no location is known
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.968124, 77.654259), 7));
                    }
                    // Errors in the subclass while drawing are only printed, so the map stays
                    // visible but may have no markers.
                    try {
                        onMapViewLoaded(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            // Any setup failure, such as the map fragment not being found, shows a message and
            // leaves the screen; mView may then be null.
            Toast.makeText(getActivity(), "Error : Contact Administrator",
                    Toast.LENGTH_LONG).show();
            scope.main().onBackPressed();

        }
        return mView;
    }

    public Marker CreateMarker(OEDataRow row) {
        if (camerabounds == null)
            camerabounds = new ArrayList<LatLng>();
        double Latitude = 0;
        double Longitude = 0;
        String name;
        try {
            Latitude = row.getDouble(this.db(mContext).getLatitudeKey());
            Longitude = row.getDouble(this.db(mContext).getLongitudeKey());
            name = row.getString(this.db(mContext).getNameKey());
        } catch (Exception e) {
            // coordinates read before the failure are kept
            name = "";
            Toast.makeText(getActivity(), "CreateMarker():Error Fetching LatLng & Name", Toast.LENGTH_SHORT).show();
        }
        // A zero latitude or longitude counts as no position, so no marker is added and null is
        // returned; for example, a row at 0.0, 45.2 gets no marker.
        if (Latitude != 0 && Longitude != 0) {
            camerabounds.add(new LatLng(Latitude, Longitude));
            return this.map.addMarker(new MarkerOptions().position(new LatLng(Latitude, Longitude)).title(name));
        }
        return null;
    }

    public void AutoZoomCameraBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : camerabounds) {
            builder.include(latLng);
        }
        // LatLngBounds.Builder.build throws when no point was included, so the camera is left
        // alone if no marker had a position; 50 is the padding in pixels around the bounds.
        if (camerabounds.size() > 0)
            this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Map screens add no drawer entries.
        return null;
    }
}
