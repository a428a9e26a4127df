/*
 * Shows a map for choosing a point and starting a new territory there. The view is built once: a
 * map child fragment is added and, when the map is ready, centred on the given coordinates or the
 * last known location. Each time the camera stops, latitude and longitude are set to the map
 * centre, so the button uses wherever the user panned to. The button reverse-geocodes that point,
 * finds or creates a zone named after the area, and opens ResTerritoryDetail. Marker info windows
 * read Retailer objects from markers and either open the retailer or add it to the beat plan
 * beat_plan_id.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.retailer.Retailer;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.retailer.RetailerView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class ZonePicker extends Fragment implements GoogleMap.OnCameraIdleListener{
    public final static String TAG = "ZonePicker";
    public static final BaseLogger aLog = BaseLogger.getLogger(BaseFragment.class.getSimpleName());

    private View mView ;

    /**
     * The marker whose info window is currently open. The marker click listener uses it so that a
     * second tap on the same marker closes the window.
     */
    Marker lastOpened = null;

    protected GoogleMap map;

    Context  mContext = null;

    private SupportMapFragment mMapFragment;
    private Button pickLocationButton;
    /**
     * A pair of exact 0.0 values means no point is known. onCameraIdle overwrites both with the
     * map centre.
     */
    public double latitude ;
    public double longitude;
    Bundle bundle;

    private ResAreaDB areaDB;
    private OEDatabase zoneDB;

    /**
     * Maps a marker id to its Retailer. Both the info window adapter and the info window click
     * look markers up here.
     */
    private HashMap<Object,Object> markers;
    private int beat_plan_id;

    /**
     * Leaves the coordinates and beat_plan_id at 0, so the view falls back to the last known
     * location.
     */
    public ZonePicker(){
    }

    public ZonePicker(int beat_plan_id, double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
        this.beat_plan_id = beat_plan_id;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        try {
            mContext = getActivity();
            // The view is built only on the first call. Later calls return the same mView without
            // adding the map fragment again.
            if (mView == null) {
            // Fragment's own onCreateView returns null unless a layout id was given to its
            // constructor, so the layout is inflated below.
            mView = super.onCreateView(inflater, container, savedInstanceState);
            bundle = getArguments();
            if(mView == null) {
                mView = inflater.inflate(R.layout.locationpicker, container, false);
            }

            // Compass, rotation and tilt are turned off, so the map stays north-up and flat.
            GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false);
            mMapFragment= SupportMapFragment.newInstance(options);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapLayout, mMapFragment);
            fragmentTransaction.commit();

            // With no coordinates passed, the last known fix is used. If there is none, both
            // values stay 0.0.
            if(latitude == 0.0 && longitude == 0.0) {
                Location last_location = LocationTracker.getLastKnownLocation();
                if (last_location != null) {
                    latitude = last_location.getLatitude();
                    longitude = last_location.getLongitude();
                }
            }

            areaDB = new ResAreaDB(getActivity());
            zoneDB = new ResZoneDB(getActivity());

            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                        // This call needs location permission to be granted already, or the maps
                        // library throws a SecurityException.
                        map.setMyLocationEnabled(true);
                        if(latitude != 0.0 && longitude != 0.0) {
                            // Zooms to level 17 on the known point.
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17);
                            map.animateCamera(cameraUpdate);
                        }else {
                            // Tries the last known fix again, since one may have become available
                            // after onCreateView.
                            Location last_location = LocationTracker.getLastKnownLocation();
                            if(last_location != null) {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(last_location.getLatitude(), last_location.getLongitude()), 17);
                                map.animateCamera(cameraUpdate);
                            }
                        }
                        // The camera, info window and marker listeners are attached only once the
                        // map exists.
                        onMapViewLoaded(map);
                }
            });
             pickLocationButton = (Button)mView.findViewById(R.id.LocationPicker_SetBtn);
            pickLocationButton.setText("Create New Territory Here");
            pickLocationButton.setOnClickListener(new SingleClickListener() {
             @Override
             public void onClicked(View v) {
                 // The checks run in order: tracker present, GPS on, network on, point set. Each
                 // failure shows its own message, except a missing tracker, which does nothing.
                 if(MainActivity.getLocationTracker() != null) {
                     if(MainActivity.getLocationTracker().isGpsEnabled()) {
                         if(MainActivity.getLocationTracker().isNetworkEnabled()) {
                             if(latitude != 0.0 && longitude != 0.0) {
                                 // Replaces the bundle field. The info window click code later
                                 // writes into this same object.
                                 bundle = new Bundle();
                                 bundle.putDouble("partner_latitude", latitude);
                                 bundle.putDouble("partner_longitude", longitude);
                                 try {
                                     // The first callable does the geocoding and the zone lookup
                                     // under a progress message. The second callable then opens
                                     // the territory detail.
                                     BaseFragment.PerformAsyncTask(getActivity(), "Syncing Zone . . .", new Callable<String>() {
                                         @Override
                                         public String call() throws Exception {
                                             Address address = LocationTracker.getLocationAddress(getActivity(), latitude, longitude);
                                             // When no address is found, the bundle has no zone_id
                                             // but the detail screen still opens.
                                             if(address != null) {
                                                 String area = "";
                                                 // The sub-admin area is preferred as the zone name.
                                                 // The locality is used only when the sub-admin area
                                                 // is null.
                                                 if (address.getSubAdminArea() != null) {
                                                     area = address.getSubAdminArea();
                                                 } else {
                                                     area = address.getLocality();
                                                 }


                                                 // Matches the name exactly. If several zones match,
                                                 // the first row is used.
                                                 List<OEDataRow> zone_id = zoneDB.select("name = ? ", new String[]{"" + area });
                                                 if (zone_id.size() > 0) {
                                                     bundle.putInt("zone_id", zone_id.get(0).getInt("id"));
                                                 } else {
                                                     // The new zone takes an id from getNewId, is active,
                                                     // and records the admin area as state and the
                                                     // country code.
                                                     OEValues values = new OEValues();
                                                     values.put("id", zoneDB.getNewId());
                                                     values.put("name", area);
                                                     values.put("active", true);
                                                     values.put("state", address.getAdminArea());
                                                     values.put("country", address.getCountryCode());

                                                     // The value returned by create is cast to int and
                                                     // passed on as zone_id.
                                                     int zone_id_new = (int) zoneDB.create(values);
                                                     bundle.putInt("zone_id", zone_id_new);
                                                 }
                                             }
                                             return null;
                                         }
                                     }, new Callable<String>() {
                                         @Override
                                         public String call() {
                                             new AppScope(mContext).main().startDetailFragment(new ResTerritoryDetail(),bundle,0);
                                             return null;
                                         }
                                     });
                                     } catch (Exception e) {
                                     e.printStackTrace();
                                 }
                             }else
                                 BaseFragment.ShowAlertDialog(mContext,"Oops. . .","Invalid Location, Kindly Check the location you have selected. . .");
                         }else
                             Toast.makeText(getActivity(), "Internet Unavailable. Turn on Wifi or Mobile Data.", Toast.LENGTH_SHORT).show();
                     }else
                         Toast.makeText(getActivity(), "Location Unavailable. Turn on GPS.", Toast.LENGTH_SHORT).show();
                 }
             }
         });
        }

        }catch (Exception e){
            Toast.makeText(getActivity(), "Error : Contact Administrator", Toast.LENGTH_LONG).show();
        }
        return mView;
    }

    private void onMapViewLoaded(GoogleMap googleMap) {
            // This fragment receives camera-idle events, which keep latitude and longitude
            // current.
            googleMap.setOnCameraIdleListener(this);
            googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(final Marker marker) {
                    // Acts only when the marker's id has a Retailer entry in markers.
                    if(marker.getId() != null && markers != null && markers.size() > 0 && markers.get(marker.getId()) != null) {
                        if (markers.get(marker.getId()) != null) {
                           final Retailer data = (Retailer) markers.get(marker.getId());
                                // A retailer already in the beat opens RetailerView, with its id
                                // and beat_plan_id added to the shared bundle.
                                if(data.isInBeat()) {
                                    bundle.putInt("id",data.getId());
                                    bundle.putInt("beat_plan_id",beat_plan_id);
                                    new AppScope(mContext).main().startChildFragment(new RetailerView(), bundle, true);
                                }else{
                                    BaseFragment.PerformAsyncTask(mContext, "Updating . . . ", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            OEValues values = new OEValues();
                                            values.put("retailer_id", data.getId());
                                            values.put("beat_plan_id", beat_plan_id);

                                            BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(mContext);
                                            // The next sequence is one more than the largest
                                            // sequence in this plan, or 1 when the plan has no
                                            // rows. For example, existing sequences 1, 2 and 5
                                            // give 6.
                                            int sequence = 0;
                                            if (beatPlanRetailerDB.selectRaw("beat_plan_id=" + beat_plan_id).size() > 0)
                                                sequence = beatPlanRetailerDB.getBiggest("sequence", "beat_plan_id=" + beat_plan_id);
                                            sequence = sequence + 1;

                                            values.put("sequence", sequence);
                                            beatPlanRetailerDB = new BeatPlanRetailerDB(mContext);
                                            beatPlanRetailerDB.create(values);

                                            // The retailer is synced first, then the beat plan
                                            // rows selected for upload are pushed to the server.
                                            RetailerService.PerformSingleRetailerSync(mContext, data.getId(), false);
                                            beatPlanRetailerDB.getOEInstance().PushToServer(beatPlanRetailerDB.SelectForUpload());
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() {
                                            // After the upload it goes back one screen and
                                            // broadcasts SYNC_FINISH with a success status.
                                            new AppScope(mContext).main().onBackPressed();
                                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                            intent.putExtra("status", "Retailer Added Successfully");
                                            getActivity().sendBroadcast(intent);
                                            return null;
                                        }
                                    });
                                }
                            }
                    }
                }
            });
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {


                    // Tapping the open marker again hides its window and clears lastOpened.
                    // Tapping another marker hides the old window and shows the new one.
                    if(lastOpened != null)
                    {
                        // Close the info window
                        lastOpened.hideInfoWindow();

                        // Is the marker the same marker that was already open
                        if(lastOpened.equals(marker))  {   lastOpened = null; return true;  }
                    }

                    marker.showInfoWindow();
                    lastOpened = marker;
                    // Returning true consumes the tap, so the map does not apply its default
                    // centring and info window behaviour.
                    return true;
                }
            });
    }

    @Override
    public void onCameraIdle() {
        // Stores the centre of the camera as the point used by the create-territory button.
        CameraPosition cameraPosition = map.getCameraPosition();
        latitude = cameraPosition.target.latitude;
        longitude  = cameraPosition.target.longitude;
    }


    /**
     * One inflated view is reused for every marker. The map draws that view as a still image, so a
     * tap anywhere on the window reaches onInfoWindowClick rather than an individual button.
     */
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View view;
        TextView name;
        Button viewdetail;
        Button addtobeat;
        TextView alreadyinbeat;

        public CustomInfoWindowAdapter() {
            view = getActivity().getLayoutInflater().inflate(R.layout.addretailer_mapview, null);
            name = view.findViewById(R.id.newretail_popup_name);
            viewdetail = view.findViewById(R.id.newretail_popup_viewdetail);
            addtobeat = view.findViewById(R.id.newretail_popup_addtobeat);
            alreadyinbeat = view.findViewById(R.id.newretail_popup_alreadyinbeat);
        }
        @Override
        public View getInfoContents(Marker marker) {
            // Returning null for a marker with no Retailer lets the map show its default contents.
            if(marker.getId() != null && markers != null && markers.size() > 0 && markers.get(marker.getId()) != null) {
                if (markers.get(marker.getId()) != null) {
                    Retailer data = (Retailer) markers.get(marker.getId());
                    name.setText(data.getName());
                    // Retailers already in the beat show the detail button and the "already in
                    // beat" label. Other retailers show only the add button.
                    if(data.isInBeat()) {
                        addtobeat.setVisibility(View.GONE);
                        viewdetail.setVisibility(View.VISIBLE);
                        alreadyinbeat.setVisibility(View.VISIBLE);
                    }else{
                        addtobeat.setVisibility(View.VISIBLE);
                        viewdetail.setVisibility(View.GONE);
                        alreadyinbeat.setVisibility(View.GONE);
                    }

                    return view;
                }
            }
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, with getInfoContents drawn inside it.
            return null;
        }
    }
}
