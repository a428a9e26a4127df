/*
 * Shows a map on which the user picks the point for a new outlet, landmark or doctor tied to a
 * beat plan, and draws nearby outlets around it. onCreateView hosts the map and, once the map is
 * ready, onMapViewLoaded sets up place search, marker and info-window listeners, and draws the
 * beat's own outlets. Each time the camera stops more than 500 m from the last fetch point, a
 * FetchLocationDetails task loads nearby outlets from the server and redraws the markers. Tapping
 * an outlet's info window opens it or adds it to the beat. The confirm button checks GPS and
 * distance, then passes the camera target to a creation screen picked by feature flags.
 */
package com.renroza.salesdiary.beatschedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.lead.LeadCreateStage1;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.partnercreate.PartnerCreateStage1;
import com.renroza.salesdiary.retailer.Retailer;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.retailer.RetailerStage1;
import com.renroza.salesdiary.retailer.RetailerView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for camera-idle events so the fields latitude and longitude always follow the map
 * centre, and so it can decide when to refetch nearby outlets.
 */
public class NewRetailerLocationPicker extends BaseFragment implements
        GoogleMap.OnCameraIdleListener {
    public static final String TAG = "NewRetailerLocationPicker";
    public static final BaseLogger aLog = BaseLogger
            .getLogger("BaseFragment");

    protected GoogleMap map;
    private View mView;
    /**
     * Marker whose info window is currently open, used by the marker click listener to toggle it;
     * null when none is open.
     */
    Marker lastOpened = null;
    Context mContext = null;
    private SupportMapFragment mMapFragment;
    /**
     * Every marker made by CreateRetailerMarker, both in-beat and nearby, so that each successful
     * fetch can remove them all before redrawing.
     */
    private List<Marker> newretailermarkerlist = new ArrayList<Marker>();
    private ResAreaDB areaDB;
    /**
     * Comma-separated ids of the beat's outlets, built up by LoadbeatRetailers, for example "4, 9,
     * 12".
     */
    private String beat_retailer_ids = "";
    /**
     * Current map centre. It starts as the beat's coordinates and is overwritten by camera moves,
     * place search and selectLocation. The pair 0,0 is treated as "no location".
     */
    public double latitude;
    public double longitude;
    private int beat_plan_id;
    private int beat_schedule_id;
    /**
     * Centre of the last nearby-outlet fetch. Both start at 0, so the first camera stop away from
     * 0,0 always triggers a fetch.
     */
    private double last_fetched_latitude;
    private double last_fetched_longitude;
    Bundle bundle;
    private Button pickLocationButton;
    /**
     * Maps a marker id to the Retailer it shows. It is created lazily on the first marker, so it
     * stays null until a marker with valid coordinates has been added.
     */
    private HashMap<Object, Object> markers;
    AutocompleteSupportFragment location_autocomplete;
    /**
     * Outlets already mapped to this beat plan, loaded once by LoadbeatRetailers. They are used to
     * filter server results and are redrawn after every fetch.
     */
    List<Retailer> beatretailers;
    private final boolean feature_disable_add_existing_outlets;

    /**
     * Coordinates of 0,0 mean the beat has no location; onCreateView then falls back to the last
     * known device location. The add-existing-outlets flag is read once here and kept for the
     * fragment's life.
     */
    public NewRetailerLocationPicker(int beat_plan_id, int beat_schedule_id,
                                     double beat_latitude, double beat_longitude) {
        this.latitude = beat_latitude;
        this.longitude = beat_longitude;
        this.beat_plan_id = beat_plan_id;
        this.beat_schedule_id = beat_schedule_id;
        feature_disable_add_existing_outlets = ModulesConfig.IsInstalled("feature_disable_add_existing_outlets", mContext);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mContext = getActivity();
            // A default title is set first and is replaced just below according to the argument
            // flags.
            new AppScope(mContext).main().setTitle("Create " + LabelConfigModel.Retailer);
            mView = super.onCreateView(inflater, container, savedInstanceState);
            // The arguments bundle must be present: it is read here, in selectLocation and in
            // onPostExecute. Any exception in this setup is caught below, shows a toast, and the
            // view built so far is still returned.
            bundle = getArguments();
            // The landmark flag wins over the doctor flag. The same order is used for the button
            // label and for the flags passed on in selectLocation.
            if (bundle.containsKey("landmark") && bundle.getBoolean("landmark")) {
                scope.main().setTitle("Create Landmark");
            } else if (bundle.containsKey("is_doctor") && bundle.get("is_doctor") != null && bundle.getBoolean("is_doctor")) {
                scope.main().setTitle("Create Doctor");
            } else {
                scope.main().setTitle("Create " + LabelConfigModel.Retailer);
            }
            mView = inflater.inflate(R.layout.locationpicker, container, false);
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL).compassEnabled(false).rotateGesturesEnabled(false).tiltGesturesEnabled(false);
            mMapFragment = SupportMapFragment.newInstance(mapOptions);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.mapLayout, mMapFragment);
            fragmentTransaction.commit();
            // Fills in a missing beat location before the map is ready, so the camera and the
            // place-search bias both have a centre to use.
            if (latitude == 0 && longitude == 0) {
                Location location = LocationTracker.getLastKnownLocation();
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            }
            areaDB = new ResAreaDB(getActivity());
            pickLocationButton = mView.findViewById(R.id.LocationPicker_SetBtn);
            pickLocationButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    selectLocation();
                }
            });
            // The map arrives asynchronously. Everything that needs it (listeners, place search,
            // beat markers) starts from onMapViewLoaded, called at the end of this callback.
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    // Top padding of 150 px keeps the map controls and camera centre clear of the
                    // search bar laid over the top of the map.
                    map.setPadding(0, 150, 0, 0);
                    try {
                        // Throws SecurityException when location permission has not been granted.
                        // The map still works, just without the my-location layer.
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException ex) {
                        ex.printStackTrace();
                    }
                    if (latitude != 0 && longitude != 0) {
                        LatLng latLng = new LatLng(latitude, longitude);
                        // Zoom 17 is street level. This camera move ends in onCameraIdle, which
                        // runs the first nearby-outlet fetch.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                    } else {
                        Location location = LocationTracker.getLastKnownLocation();
                        if (location != null) {
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                        }
                    }
                    onMapViewLoaded(map);
                }

            });
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error : Contact Administrator", Toast.LENGTH_LONG).show();
        }
        return mView;
    }

    /**
     * Uses the live camera target rather than the stored fields. If the map is not ready yet, the
     * exception is swallowed and the last stored coordinates are used. Nothing at all happens when
     * MainActivity has no location tracker.
     */
    private void selectLocation() {
        try {
            CameraPosition cameraPosition = map.getCameraPosition();
            latitude = cameraPosition.target.latitude;
            longitude = cameraPosition.target.longitude;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (MainActivity.getLocationTracker() != null) {
            if (MainActivity.getLocationTracker().isGpsEnabled()) {
                // Only the exact point 0,0 is refused here. A point on the equator or the prime
                // meridian alone still passes.
                if (latitude != 0 || longitude != 0) {
                    // The tracker takes longitude first, then latitude.
                    if (MainActivity.getLocationTracker().isWithinAllowedDistance(longitude, latitude)) {
                        Bundle bundle = new Bundle();
                        bundle.putDouble("partner_latitude", latitude);
                        bundle.putDouble("partner_longitude", longitude);
                        // beat_plan_id is passed only when positive; beat_schedule_id is always
                        // passed, even when it is 0.
                        if (beat_plan_id > 0)
                            bundle.putInt("beat_plan_id", beat_plan_id);
                        bundle.putInt("beat_schedule_id", beat_schedule_id);
                        if (this.bundle.containsKey("landmark") && this.bundle.getBoolean("landmark")) {
                            bundle.putBoolean("landmark", this.bundle.getBoolean("landmark"));
                        }
                        if (this.bundle.containsKey("is_doctor") && this.bundle.get("is_doctor") != null && this.bundle.getBoolean("is_doctor")) {
                            bundle.putBoolean("is_doctor", this.bundle.getBoolean("is_doctor"));
                        }

                        // Flags are checked in order: lead creation, then the new partner flow,
                        // then the classic retailer form. Only the lead flow receives called_from.
                        if (ModulesConfig.IsInstalled("feature_entity_create_from_lead", mContext)) {
                            bundle.putString("called_from", "beat_schedule");
                            AppScope scope = new AppScope(mContext);
                            scope.main().startChildFragment(new LeadCreateStage1(), bundle, false);
                        } else if (ModulesConfig.IsInstalled("feature_create_retailer_new", mContext)) {
                            AppScope scope = new AppScope(mContext);
                            scope.main().startChildFragment(new PartnerCreateStage1(), bundle, false);
                        } else {
                            AppScope scope = new AppScope(mContext);
                            scope.main().startChildFragment(new RetailerStage1(), bundle, false);
                        }

                    } else {
                        BaseFragment.ShowAlertDialog(mContext, "Oops. . .", "Location you selected is too far from your current location.");
                    }


                } else {
                    BaseFragment.ShowAlertDialog(mContext, "Oops. . .", "Invalid Location, Kindly Check the location you have selected. . .");

                }
            } else {
                Toast.makeText(getActivity(), "Location Unavailable. Turn on GPS/Location", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Shows the search bar and, when a usable Maps key exists (not null, not empty, not the text
     * "null"), wires the Places autocomplete fragment to move the camera. Without a key the bar is
     * hidden.
     */
    private void LoadLocationPicker() {
        if (mView != null) {
            View location_autocomplete_layout = mView.findViewById(R.id.location_autocomplete_layout);
            location_autocomplete_layout.setVisibility(View.VISIBLE);
            if (MainActivity.MAP_KEY != null
                    && !MainActivity.MAP_KEY.equalsIgnoreCase("") && !MainActivity.MAP_KEY.equalsIgnoreCase("null")) {

                try {
                    // Places may be initialised only once per process, so this is guarded, and any
                    // failure is only logged.
                    if (!Places.isInitialized()) {
                        Places.initialize(mContext, MainActivity.MAP_KEY);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Only id, name and coordinates are requested, which is all onPlaceSelected reads.
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME,
                        Place.Field.LAT_LNG);
                // Initialize the AutocompleteSupportFragment.
                location_autocomplete = (AutocompleteSupportFragment)
                        getChildFragmentManager().findFragmentById(R.id.location_autocomplete_fragment);
                location_autocomplete.setPlaceFields(fields);
                // Create bounds with southwest and northeast LatLng values
                if (latitude != 0 || longitude != 0) {
                    // The bias box spans 15 degrees on each side of the centre. For example,
                    // centre (12, 77) gives SW (-3, 62) and NE (27, 92). It only ranks results
                    // nearer the centre; it does not exclude others.
                    LatLng southwestLatLng = new LatLng(latitude - 15 * 1.0,
                            longitude - 15 * 1.0);
                    LatLng northeastLatLng = new LatLng(latitude + 15 * 1.0,
                            longitude + 15 * 1.0);
                    // Set search bounds
                    location_autocomplete.setLocationBias(RectangularBounds.newInstance(southwestLatLng, northeastLatLng));
                }
                // Set up a PlaceSelectionListener to handle the response.
                location_autocomplete.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                    @Override
                    public void onPlaceSelected(Place place) {
                        // Each selection is timed as a performance trace tagged with the company
                        // key, the Maps key and the screen name.
                        Trace trace = FirebasePerformance.getInstance().newTrace("Google Places Api Call");
                        try {
                            trace.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
                            trace.putAttribute("mapKEY", MainActivity.MAP_KEY);
                            trace.putAttribute("from", "New Retailer");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            trace.start();
                            // Moving the camera here also ends in onCameraIdle, which reloads
                            // nearby outlets when the jump is over 500 m.
                            latitude = place.getLatLng().latitude;
                            longitude = place.getLatLng().longitude;
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 17));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Kept outside the try, so the trace is stopped even when reading the
                        // place or moving the camera fails.
                        trace.stop();
                    }

                    @Override
                    public void onError(Status status) {
                        Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                location_autocomplete_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called once per map instance from onMapReady. The place search is wired first, then the
     * listeners, then the beat's outlets are drawn.
     */
    private void onMapViewLoaded(GoogleMap map) {
        LoadLocationPicker();
        map.setOnCameraIdleListener(this);
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Markers with no entry in the map (such as ones with missing data) are ignored.
                // Only outlets drawn by CreateRetailerMarker respond.
                if (marker.getId() != null && markers != null && markers.size() > 0
                        && markers.get(marker.getId()) != null && markers.get(marker.getId()) != null) {
                    final Retailer data = (Retailer) markers.get(marker.getId());
                    // In-beat outlets open their detail screen. Other outlets are either refused,
                    // sent through a duplicate-check popup, or added to the beat directly below,
                    // depending on feature flags.
                    if (data.isInBeat()) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", data.getId());
                        bundle.putInt("beat_plan_id", beat_plan_id);
                        AppScope scope = new AppScope(mContext);
                        scope.main().startChildFragment(new RetailerView(), bundle, true);
                    } else {
                        if (feature_disable_add_existing_outlets) {
                            Toast.makeText(mContext, "This outlet is not part of your beat . . .", Toast.LENGTH_SHORT).show();
                        } else {
                            if (ModulesConfig.IsInstalled("feature_check_entity_duplicate", mContext)) {
                                LeadCreateStage1.raiseBeatMappingCRPopup(mContext, data.getName(), data.getId(), "Add this " + LabelConfigModel.Retailer + " to your beat?", "location_picker", null);
                            } else {
                                // The first callable runs in the background and adds the outlet to
                                // the beat plan. The second runs after it and closes this screen.
                                PerformAsyncTask(mContext, "Updating . . . ", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        OEValues values = new OEValues();
                                        values.put("retailer_id", data.getId());
                                        values.put("beat_plan_id", beat_plan_id);
                                        // Falls back to "retailer" when the server sent an empty
                                        // partner type. The value is also used to limit the
                                        // resequencing update below.
                                        String partner_type = (!data.getPartnerType().equalsIgnoreCase("")) ? data.getPartnerType() : "retailer";
                                        values.put("partner_type", partner_type);
                                        boolean create_beat = true;
                                        int next_seq = 0;
                                        BeatPlanRetailerDB db = new BeatPlanRetailerDB(mContext);
                                        // Finds today's most recent beat order for this plan and
                                        // the sequence of its outlet in the plan. coalesce yields
                                        // 0 when that outlet is not in the plan; no visit today
                                        // leaves next_seq at 0.
                                        String query = "select coalesce(bpr.sequence, 0) as next_sequence from beat_orders bo left join beat_plan_retailer bpr on bpr.retailer_id = bo.retailer_id and bpr.beat_plan_id = " + beat_plan_id + " where  strftime('%Y-%m-%d', bo.device_time) ='" + OEDate.getDay() + "' and bo.beat_plan_id = " + beat_plan_id + " order by bo.device_time desc limit 1";
                                        BeatScheduleDB sequenceDB = new BeatScheduleDB(getActivity());
                                        Cursor lastCursor = sequenceDB.RawQuery(query);
                                        if (lastCursor.moveToFirst()) {
                                            next_seq = lastCursor.getInt(0);
                                        }
                                        lastCursor.close();
                                        //attach at end
                                        if (next_seq == 0 && db.selectRaw("beat_plan_id=" + beat_plan_id).size() > 0) {
                                            next_seq = db.getBiggest("sequence",
                                                    "beat_plan_id=" + beat_plan_id);
                                            create_beat = false;
                                        }
                                        // After a visit to the outlet with sequence 4, the new
                                        // outlet gets 5. The update below then moves the other
                                        // outlets of the same type with sequence 5 or more to 6, 7
                                        // and so on, marking them for sync.
                                        next_seq++;
                                        values.put("sequence", next_seq);
                                        BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(mContext);
                                        // Inserted before the shift, which is why the update
                                        // excludes this outlet's own retailer_id.
                                        bprdb.create(values, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                        if (create_beat) {
                                            db.ExecuteQuery("update beat_plan_retailer set sequence=sequence + 1 , sync_status = 1 where retailer_id != " + data.getId() + " and beat_plan_id = " + beat_plan_id + " and sequence >= " + next_seq + " and partner_type = '" + partner_type.replace("'", "''") + "'");
                                        }
                                        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
                                        // Logs a Create activity for the outlet in this beat, then
                                        // pushes pending outlet changes to the server.
                                        beatOrdersDB.CreateBeatActivity("Create", data.getId(), beat_plan_id, 0, "CRUD", false, 0);
                                        RetailerService.PerformUpload(getActivity());
                                        if (beat_plan_id > 0)
                                            BeatPlanService.performCurrentBeatSync(getActivity(), bundle.getInt("beat_plan_id"), 0);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() {
                                        AppScope scope = new AppScope(mContext);
                                        // Leaves this screen, then broadcasts SYNC_FINISH only to
                                        // this app's package, with a success status that listeners
                                        // can display.
                                        scope.main().onBackPressed();
                                        Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        i.setPackage(mContext.getPackageName());
                                        i.putExtra("status", "Retailer Added Successfully");
                                        i.putExtra("retailer_sync", "success");
                                        getActivity().sendBroadcast(i);
                                        return null;
                                    }
                                });
                            }
                        }
                    }
                }

            }
        });

        // Tapping the marker whose window is open closes it; tapping any other marker opens that
        // one instead. Returning true stops the map's default handling, so the camera does not
        // recentre on the marker.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (lastOpened != null) {
                    lastOpened.hideInfoWindow();
                    if (lastOpened.equals(marker)) {
                        lastOpened = null;
                        return true;
                    }
                }
                marker.showInfoWindow();
                lastOpened = marker;
                return true;
            }
        });
        // Beat outlets are drawn at once from the local database, before the first server fetch
        // finishes.
        LoadbeatRetailers();

    }


    @Override
    public void onCameraIdle() {
        CameraPosition cameraPosition = map.getCameraPosition();
        latitude = cameraPosition.target.latitude;
        longitude = cameraPosition.target.longitude;
        if (distanceBetween(latitude, longitude, last_fetched_latitude, last_fetched_longitude) > 500) {
            if (latitude != 0 && longitude != 0) {
                last_fetched_latitude = latitude;
                last_fetched_longitude = longitude;
            }
            FetchLocationDetails fetchLocationDetails = new FetchLocationDetails(getActivity(), latitude, longitude);
            fetchLocationDetails.execute();
        }
    }

    /**
     * Builds the info window contents for outlet markers. One inflated view is created per adapter
     * and refilled for each marker.
     */
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View view;
        TextView name;
        Button viewdetail, addtobeat;
        TextView alreadyinbeat;

        public CustomInfoWindowAdapter() {
            view = getActivity().getLayoutInflater().inflate(R.layout.addretailer_mapview, null);
            name = (TextView) view.findViewById(R.id.newretail_popup_name);
            viewdetail = (Button) view.findViewById(R.id.newretail_popup_viewdetail);
            addtobeat = (Button) view.findViewById(R.id.newretail_popup_addtobeat);
            alreadyinbeat = (TextView) view.findViewById(R.id.newretail_popup_alreadyinbeat);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default window frame and asks getInfoContents for the
            // inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returns null for markers without a Retailer entry, so the map falls back to its
            // default contents.
            if (marker.getId() != null && markers != null && markers.size() > 0
                    && markers.get(marker.getId()) != null) {
                Retailer data = (Retailer) markers.get(marker.getId());
                name.setText(data.getName());

                // The map draws this view as a static image, so the buttons only show which action
                // applies. The tap itself is handled by the info-window click listener in
                // onMapViewLoaded.
                if (data.isInBeat()) {
                    addtobeat.setVisibility(View.GONE);
                    viewdetail.setVisibility(View.VISIBLE);
                    alreadyinbeat.setVisibility(View.VISIBLE);
                } else {
                    viewdetail.setVisibility(View.GONE);
                    alreadyinbeat.setVisibility(View.GONE);
                    if (!feature_disable_add_existing_outlets) {
                        addtobeat.setVisibility(View.VISIBLE);
                    } else {
                        addtobeat.setVisibility(View.GONE);
                    }
                }


                return view;
            } else {
                return null;
            }

        }


    }


    /**
     * Haversine distance in metres. dLat and dLng are already halved angles in radians. For
     * example, a 0.01 degree change in latitude gives about 1112 m, which is above the 500 m
     * refetch threshold, while 0.004 degrees gives about 445 m, which is below it.
     */
    private double distanceBetween(double lat1, double lng1, double lat2,
                                   double lng2) {
        double earthRadius = 6371; //kilometers
        double dLat = (lat2 - lat1) * (Math.PI / 180) / 2;
        double dLng = (lng2 - lng1) * (Math.PI / 180) / 2;
        double a = Math.sin(dLat) * Math.sin(dLat) +
                Math.sin(dLng) * Math.sin(dLng) * Math.cos(lat1 * (Math.PI / 180)) * Math.cos(lat2 * (Math.PI / 180));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = (earthRadius * c) * 1000;
        return (dist);
    }

    /**
     * Reads the beat plan's outlets with their sequence, marks them as in beat with type
     * "retailer", and draws a marker for each one that has coordinates.
     */
    private void LoadbeatRetailers() {
        beatretailers = new ArrayList<Retailer>();
        String query = "SELECT r.id, r.name, r.partner_latitude, r.partner_longitude, bpr.sequence  FROM beat_plan_retailer bpr INNER JOIN res_retailer r ON bpr.retailer_id = r.id WHERE bpr.beat_plan_id = " + beat_plan_id;
        Cursor c = areaDB.RawQuery(query);
        if (c.moveToFirst()) {
            do {
                // Appends to the field without clearing it, so ids keep accumulating if this runs
                // again on the same fragment.
                if (beat_retailer_ids.length() == 0) {
                    beat_retailer_ids += c.getInt(0);
                } else {
                    beat_retailer_ids += ", " + c.getInt(0);
                }
                beatretailers.add(new Retailer(c.getInt(0), c.getString(1), c.getDouble(2), c.getDouble(3),
                        c.getInt(4), true, "retailer"));
            } while (c.moveToNext());
        }
        for (Retailer retailer : beatretailers) {
            CreateRetailerMarker(retailer);
        }

        if (c != null) {
            c.close();
        }
    }

    /**
     * Runs on the AsyncTask background thread and blocks on get() for the server result. It does
     * nothing unless both coordinates are non-zero. The fetch point is recorded by onCameraIdle,
     * on the UI thread. Outlets already in the beat are dropped here, so each appears once, with
     * the in-beat icon.
     */
    private List<Retailer> FetchNearByRetailers(double latitude, double longitude) throws Exception {
        List<Retailer> retailers = new ArrayList<Retailer>();
        if (latitude != 0 && longitude != 0) {
            // The server method name depends on whether the supplier-project flag is installed.
            // Both take the user id and the point.
            String method_name = ModulesConfig.IsInstalled("feature_location_fetch_with_supplier_project", mContext) ? "location_fetch_with_supplier_project" : "location_fetch";
            JSONObject params = new JSONObject();
            params.put("user_id", OEUser.current(getActivity()).getUserId());
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            // get() waits for the server response on this background thread. A failure propagates
            // as an exception, and doInBackground maps its message to a status.
            OdooResult result = new ResPartnerDB(mContext).callMethod(method_name, params, new OdooSyncResponse()).get().result;
            if (result.getSyncRecordsJSONArray().length() > 0) {
                JSONArray jsonArray = result.getSyncRecordsJSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = (JSONObject) jsonArray.get(i);
                    if (NotInBeat(jsonData.getInt("id"))) {
                        // Nearby outlets carry sequence 0, so their titles have no number, and
                        // in-beat false, so they get the not-in-beat icon.
                        retailers.add(new Retailer(jsonData.getInt("id"), jsonData.getString("name"),
                                jsonData.getDouble("partner_latitude"), jsonData.getDouble("partner_longitude"), 0, false, jsonData.getString("partner_type")));
                    }


                }
            }
        }
        return retailers;
    }

    /**
     * Linear scan over the beat's outlets. It returns true for every id when the beat list is
     * empty.
     */
    private boolean NotInBeat(int id) {
        boolean not_in_beat = true;
        for (Retailer retailer : beatretailers) {
            if (retailer.getId() == id) {
                not_in_beat = false;
                break;
            }
        }
        return not_in_beat;
    }

    /**
     * Loads nearby outlets off the UI thread, then replaces every drawn marker. The confirm button
     * is disabled while a fetch is running.
     */
    public class FetchLocationDetails extends AsyncTask<String, String, String> {

        Context context;
        double latitude;
        double longitude;
        List<Retailer> retailerList;

        public FetchLocationDetails(Context context, double latitude, double longitude) {
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
            retailerList = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button stays disabled until onPostExecute. Overlapping fetches re-enable it when
            // the first one finishes.
            pickLocationButton.setEnabled(false);
            pickLocationButton.setText("Validating..");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                List<Retailer> retailers = FetchNearByRetailers(latitude, longitude);
                retailerList.addAll(retailers);
                // Beat outlets are added again after the nearby ones, because onPostExecute
                // removes every tracked marker, including the beat markers drawn at load time.
                retailerList.addAll(beatretailers);
                return "success";
            } catch (Exception e) {
                // A message of exactly "location_internet_failed" (case ignored) is kept as its
                // own status; every other failure becomes "failed".
                if ("location_internet_failed".equalsIgnoreCase(e.getMessage()))
                    return "location_internet_failed";
                else
                    return "failed";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            pickLocationButton.setEnabled(true);
            if (bundle.containsKey("landmark") && bundle.getBoolean("landmark")) {
                pickLocationButton.setText("Create New Landmark Here");
            } else if (bundle.containsKey("is_doctor") && bundle.get("is_doctor") != null && bundle.getBoolean("is_doctor")) {
                pickLocationButton.setText("Create New Doctor Here");
            } else {
                pickLocationButton.setText("Create New " + LabelConfigModel.Retailer + " Here");
            }
            // On success, all old markers leave both the map and the id lookup before the new set
            // is drawn. On any failure the old markers are kept.
            if (response.equalsIgnoreCase("success")) {
                for (Marker marker : newretailermarkerlist) {
                    markers.remove(marker.getId());
                    marker.remove();
                }
                newretailermarkerlist = new ArrayList<>();
                for (Retailer retailer : retailerList) {
                    CreateRetailerMarker(retailer);
                }
            } else if (response.equalsIgnoreCase("location_internet_failed") && ModulesConfig.IsInstalled("feature_disable_offline_retailer", getActivity())) {
                BaseFragment.ShowAlertDialog(context, "Oops!", "Failed to fetch address, Kindly check your internet connectivity !!");
                return;
            }
            super.onPostExecute(response);
        }
    }

    /**
     * Outlets whose latitude or longitude is exactly 0 get no marker and make this return null.
     * Titles are prefixed with a positive sequence, for example 3 and "Shop A" give "3 Shop A".
     */
    public Marker CreateRetailerMarker(Retailer retailer) {
        Marker marker = null;
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.retailer_in_beat);
        if (retailer.getLat() != 0 && retailer.getLng() != 0) {
            String _name = retailer.getName();
            if (retailer.getSeq() > 0) {
                _name = retailer.getSeq() + " " + retailer.getName();
            }
            if (!retailer.isInBeat()) {
                icon = BitmapDescriptorFactory
                        .fromResource(R.drawable.retailer_not_in_beat);
            }
            marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(retailer.getLat(), retailer.getLng()))
                    .icon(icon).title(_name));
            if (markers == null)
                markers = new HashMap<Object, Object>();

            // Keyed by the map's marker id, which both info-window callbacks use to find the
            // outlet.
            markers.put(marker.getId(), retailer);
            newretailermarkerlist.add(marker);
        }

        return marker;

    }

    @Override
    protected String setFragmentTitle() {
        return "Create " + LabelConfigModel.Retailer;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
