/*
 * Shows one device's position on a Google map and refreshes it every two minutes while the view is
 * alive. onCreate reads the tracking type, last known location and device identifiers from the
 * fragment arguments, and asks the fused location client for the phone's own last location.
 * onMapViewLoaded installs the info window adapter and starts RefreshMap, which places or moves
 * the marker, frames it together with the phone, and schedules ResyncData. ResyncData fetches a
 * new location in the background for the "mdm" or "salesdiary" type and then calls RefreshMap
 * again, so the two form a loop that StopRefreshing ends once onDestroyView runs.
 */
package com.renroza.salesdiary.mapping;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseGoogleMapView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import in.renroza.base.utils.OEDate;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TrackDeviceMap extends BaseGoogleMapView{
    private FusedLocationProviderClient mFusedLocationClient;
    Location mylocation = null;
    Marker devicemarker = null;
    /**
     * The marker and the info window both read device_last_known_location, and each successful
     * resync replaces it; device_data is set only for the "salesdiary" type and is read only by
     * that branch of the info window.
     */
    private JSONObject device_last_known_location,device_data;
    private String tracking_type;
    int device_id = 0;
    String imei = "";
    /**
     * refreshsuccess starts true so the first RefreshMap draws the marker from the arguments;
     * after that it is true only when the latest resync returned non-zero coordinates.
     */
    private boolean refreshsuccess = true, StopRefreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            Bundle args = getArguments();
            tracking_type = args.getString("type");
            // The "location" argument must be a JSON object string; a missing or malformed value,
            // or a missing "type" on the line above, drops into the outer catch.
            device_last_known_location = new JSONObject(args.getString("location"));
            device_id = args.getInt("device_id");
            imei = args.getString("imei");

            if(tracking_type.equalsIgnoreCase("salesdiary")){
                device_data = new JSONObject(args.getString("device_data"));
            }

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            try {
                // The callback runs later and is tied to the activity, so mylocation may still be
                // null at the first zoom; a fix with either coordinate equal to 0 is ignored.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null && location.getLatitude() != 0 && location.getLongitude() !=0) {
                            mylocation = location;
                        }
                    }
                });
            }catch (SecurityException se){
                // Without location permission mylocation stays null and only the device is framed.
                se.printStackTrace();
            }

        }catch (Exception e){
            e.printStackTrace();
            // Any failure while reading the arguments ends here with an alert before leaving the
            // screen.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Invalid data passed!!");
            scope.main().onBackPressed();
        }
    }

    @Override
    protected String setFragmentTitle() {
        return "Tracking";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public void onMapViewLoaded(final GoogleMap map) {
        map.setInfoWindowAdapter(new DeviceInfoWindowAdapter());
        // Resets the flag so a map loaded again after onDestroyView starts the refresh loop
        // afresh.
        StopRefreshing = false;
        RefreshMap();
    }

    /**
     * Draws the marker only when the last resync succeeded, then queues the next resync on mView 2
     * * 60 * 1000 = 120000 ms later.
     */
    private void RefreshMap(){
        if(refreshsuccess){
            LoadMarkerAndAdjustZoom();
        }
        if(!StopRefreshing){
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the view may be destroyed during the two-minute wait.
                    if(!StopRefreshing){
                        ResyncData();
                    }
                }
            }, 2 * 60 * 1000);
        }
    }

    /**
     * Missing keys or non-numeric values set both coordinates to 0 and show a toast, which leaves
     * the marker untouched; the marker is created once and moved afterwards.
     */
    private void LoadMarkerAndAdjustZoom(){
        String marker_title = "";
        double marker_latitude = 0,marker_longitude = 0;
        try{
            marker_latitude = device_last_known_location.getDouble("latitude");
            marker_longitude = device_last_known_location.getDouble("longitude");
            marker_title = "Device Location";
        }catch (Exception e){
            marker_latitude = marker_longitude = 0;
            Toast.makeText(getActivity(), "Failed to update location on marker", Toast.LENGTH_SHORT).show();
        }
        // Either coordinate at 0 counts as no fix, e.g. latitude 12.97 with longitude 0 is
        // skipped.
        if(marker_latitude != 0 &&  marker_longitude!= 0){
            if(devicemarker == null){
                devicemarker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(marker_latitude, marker_longitude))
                        .title(marker_title));
            }else{
                devicemarker.setPosition(new LatLng(marker_latitude, marker_longitude));
            }
        }
        // Runs even when the marker was not updated, so the camera is reframed on every cycle.
        ZoomMapToLocation();
    }

    /**
     * Builds bounds around the device marker and, when known, the phone's position, with 50 pixels
     * of padding; with one point the bounds collapse onto it.
     */
    private void ZoomMapToLocation(){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean has_points = false;
        if(devicemarker != null){
            builder.include(devicemarker.getPosition());
            // Hiding and reshowing makes the adapter build the contents again from the latest
            // data.
            devicemarker.hideInfoWindow();
            devicemarker.showInfoWindow();
            has_points = true;
        }
        if(mylocation != null){
            builder.include(new LatLng(mylocation.getLatitude(), mylocation.getLongitude()));
            has_points = true;
        }
        // bounds cannot be built without any included point
        if(!has_points){
            return;
        }
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    private void ResyncData(){
        // Cleared before the fetch so a failed or zero result leaves the marker in place on the
        // next RefreshMap while the loop still reschedules.
        refreshsuccess = false;
        BaseFragment.PerformBackGroundTask(getActivity(), "syncing data",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (!StopRefreshing){
                            // Any other type fetches nothing, so refreshsuccess stays false, but
                            // the loop keeps running.
                            switch (tracking_type){
                                case "mdm":
                                    JSONObject location = DeviceLocator.FetchMDMLocation(getActivity(), imei);
                                    // A null result or a zero coordinate is discarded; getDouble
                                    // throws if either key is absent.
                                    if(location != null && location.getDouble("latitude") !=0 && location.getDouble("longitude")!= 0){
                                        device_last_known_location = location;
                                        refreshsuccess = true;
                                    }
                                    break;
                                case "salesdiary":
                                    JSONObject salesdiaryLocation = DeviceLocator.FetchSalesDiaryLocation(getActivity(), device_id);
                                    if(salesdiaryLocation != null && salesdiaryLocation.getDouble("latitude") != 0 && salesdiaryLocation.getDouble("longitude") != 0){
                                        device_last_known_location = salesdiaryLocation;
                                        refreshsuccess = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() {
                        // Runs after the fetch and continues the loop unless the view has been
                        // destroyed.
                        if(!StopRefreshing){
                            RefreshMap();
                        }
                        return null;
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        StopRefreshing = true;
        // The marker belonged to the destroyed map, so clearing it makes the next load create a
        // new one.
        devicemarker = null;
    }

    /**
     * Returning null from getInfoWindow keeps the default frame and fills it from getInfoContents;
     * one inflated view is reused for every call.
     */
    private class DeviceInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View view;
        JSONObject data;

        public DeviceInfoWindowAdapter(){
            view = getActivity().getLayoutInflater().inflate(R.layout.listitem_mapview, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            CircularImageView user_image = view.findViewById(R.id.mapview_circularimage);
            user_image.setVisibility(View.GONE);
            TextView name = view.findViewById(R.id.listitem_namefield);
            TextView details = view.findViewById(R.id.listitem_details),description = view.findViewById(R.id.listitem_descriptionfield);
            try{
                details.setText(device_last_known_location.getString("provider"));
            }catch (Exception e){
                details.setText("Provider : Unknown");
            }
            // Collects "Label : value, " pieces, skipping fields that are absent or the literal
            // string "null"; battery "80" and carrier "X" give "Battery : 80%, Carrier : X, ".
            String text = "";
            try{
                // For "salesdiary" the phone, carrier, OS and version come from device_data, while
                // "mdm" takes all of them from the location object.
                if(tracking_type.equalsIgnoreCase("salesdiary")){
                    try{
                        // device_time is converted to local time and shown as day plus time; any
                        // failure shows Unknown.
                        name.setText("Last Seen : " + OEDate.getDisplayDay(OEDate.convertToLocalDateTime(device_last_known_location.getString("device_time"))) + " " + OEDate.getDisplayTime(OEDate.convertToLocalDateTime(device_last_known_location.getString("device_time"))));
                    }catch (Exception e2){
                        name.setText("Last Seen : Unknown");
                    }

                    if(device_last_known_location.has("battery") && device_last_known_location.getString("battery").equalsIgnoreCase("null") == false){
                        text = text + "Battery : " + device_last_known_location.getString("battery") + "%, ";
                    }

                    if(device_data.has("phone_num") && device_data.getString("phone_num").equalsIgnoreCase("null") == false){
                        text = text + "Phone : " + device_data.getString("phone_num") + ", ";
                    }
                    if(device_data.has("carrier") && device_data.getString("carrier").equalsIgnoreCase("null") == false){
                        text = text + "Carrier : " + device_data.getString("carrier") + ", ";
                    }
                    if(device_data.has("os_version") && device_data.getString("os_version").equalsIgnoreCase("null") == false){
                        text = text + "OS : " + device_data.getString("os_version") + ", ";
                    }
                    if(device_data.has("version") && device_data.getString("version").equalsIgnoreCase("null") == false){
                        text = text + "SD Version : " + device_data.getString("version");
                    }
                }else{
                    //mdm
                    try{
                        if(device_last_known_location.has("updatedon")){
                            // updatedon is shown as received, without conversion.
                            name.setText("Last Seen : " + device_last_known_location.getString("updatedon"));
                        }else{
                            name.setText("Last Seen : Unknown");
                        }
                    }catch (Exception e1){
                        name.setText("Last Seen : Unknown");
                    }

                    if(device_last_known_location.has("battery") && device_last_known_location.getString("battery").equalsIgnoreCase("null") == false){
                        text = text + "Battery : " + device_last_known_location.getString("battery") + "%, ";
                    }

                    if(device_last_known_location.has("phone_num") && device_last_known_location.getString("phone_num").equalsIgnoreCase("null") == false){
                        text = text + "Phone : " + device_last_known_location.getString("phone_num") + ", ";
                    }
                    if(device_last_known_location.has("carrier") && device_last_known_location.getString("carrier").equalsIgnoreCase("null") == false){
                        text = text + "Carrier : " + device_last_known_location.getString("carrier") + ", ";
                    }
                    if(device_last_known_location.has("os_version") && device_last_known_location.getString("os_version").equalsIgnoreCase("null") == false){
                        text = text + "OS : " + device_last_known_location.getString("os_version") + ", ";
                    }
                    if(device_last_known_location.has("mdm_version") && device_last_known_location.getString("mdm_version").equalsIgnoreCase("null") == false){
                        text = text + "MDM Version : " + device_last_known_location.getString("mdm_version");
                    }
                }
            }catch (Exception e){
                // An exception midway keeps the pieces already collected.
                e.printStackTrace();
            }

            // An empty result shows a placeholder instead of a blank line.
            if(text.equalsIgnoreCase("")){
                description.setText("No further details available");
            }else{
                description.setText(text);
            }
            return view;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
