package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Distributor screen that sets and views the partner location, starts supplier visits and
 * refreshes after sync broadcasts.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {

    Double lat = 0.0;
    Double lng = 0.0;
    boolean isCheckedIn = false;
    private int distributorID = 0;
    OEDataRow distributorRow;
    int beat_schedule_id = 0;
    private VisitsAdapter visitsAdapter;
    double partner_latitude;
    double partner_longitude;

    boolean uv = false;

    private long timeBetween(String startDate, String endDate) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date1 = null;
        try {
            date1 = simpleDateFormat.parse(startDate);
            Date date2 = simpleDateFormat.parse(endDate);
            // in milliseconds
            long diff = date1.getTime() - date2.getTime();
            return TimeUnit.MILLISECONDS.toHours(diff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns 0 whenever either string fails to parse, which looks the same as a gap under one
        // hour.
        return 0;
    }


    private void editDistributor() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", distributorRow.getInt("id"));
        bundle.putBoolean("edit", true);
        scope.main().startChildFragment(new DistributorEditMain(), bundle, true);
    }

    /**
     * Asks for confirmation first. Any exception from the settings check becomes a toast.
     */
    private void setLocation() {
        ShowCustomAlertDialog(getActivity(), "Distributor Set Location", "Are Sure You Want to Set Distributor Location?",
                false, "set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            displayLocationSettingsRequest(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Unable to set distributor location", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void viewLocation() {
        float lat = distributorRow.getFloat("partner_latitude");
        float lon = distributorRow.getFloat("partner_longitude");

        // Locale.ENGLISH keeps a decimal point in the coordinates. A locale that uses a comma
        // would break the geo URI.
        String uriString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f (%s)", lat, lon, lat, lon, distributorRow.getString("name"));
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        // Request code 1. The result is not handled here.
        startActivityForResult(intent, 1);
    }


    /**
     * Checks high-accuracy location settings before opening the picker. The outcome arrives
     * asynchronously in the callback.
     */
    private void displayLocationSettingsRequest(Context context) {

        try {
            final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();

                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied.
                            try {
                                setDistributorLocation();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        // This case only logs, so the user sees no message.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.d("LocationSettings", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                            break;

                        // The system dialog is started with request code 2, and onActivityResult
                        // only calls super. So after turning location on, the user has to choose
                        // set again.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied.
                            // But could be fixed by showing the user a dialog.
                            Toast.makeText(getActivity(), "Turn on Location Service and try again", Toast.LENGTH_LONG).show();
                            // Ask to turn on GPS automatically
                            try {
                                status.startResolutionForResult(getActivity(), 2);
                            } catch (IntentSender.SendIntentException e) {
                                Log.d("LocationSettings", "PendingIntent unable to execute request.");
                            }
                            break;
                    }
                }
            });
        } catch (Exception e) {
            setDistributorLocation();
        }
    }

    private void setDistributorLocation() {
        Location location = null;
        // Stored coordinates count only when both are above 0. Any zero or negative value falls
        // back to the tracker's best location.
        if (distributorRow.getDouble("partner_latitude") > 0 && distributorRow.getDouble("partner_longitude") > 0) {
            lat = distributorRow.getDouble("partner_latitude");
            lng = distributorRow.getDouble("partner_longitude");

        } else {

            try {
                location = LocationTracker.getInstance().getBestLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the tracker gives nothing, lat and lng keep whatever they held before, such as an
            // earlier pick, and that value is offered again.
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
        }
        // Only positive latitude and longitude open the picker. Anything else ends with the toast.
        if (lat > 0 && lng > 0) {
            showLocationPickerDialog(lat, lng);
        } else {
            Toast.makeText(getActivity(), "Unable to Get Location Details,  Please try again after some time.. ", Toast.LENGTH_LONG).show();
            aLog.error("Unable to Get Location Details");
        }

    }


    public void showLocationPickerDialog(double lat, double lng) {
        LocationPicker fragment = new LocationPicker(lat, lng, false);
        // This fragment is the picker's target and implements LocationPickerListener, so a pick
        // comes back through onLocationSelected.
        fragment.setTargetFragment(this, 498);
        fragment.show(getActivity().getSupportFragmentManager(), "LocationPicker");
    }

    @Override
    public void onLocationSelected(LatLng latlng) {
        // The fields are kept in step with the pick so a later setDistributorLocation can reuse
        // it.
        lat = latlng.latitude;
        lng = latlng.longitude;
        new UpdateLocation(latlng.latitude, latlng.longitude).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createVisit(Bundle arguments) throws Exception {

        List<OEDataRow> lstVisits = new VisitsDB(mContext).selectRaw("partner_type = 'supplier' and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "' and partner_id = " + distributorID + " and user_id = " + OEUser.current(mContext).getUserId());

        // Only the first of today's supplier visits for this distributor and user is restarted.
        // The day match uses the date part of planned_time.
        if (lstVisits.size() > 0) {

            if (arguments != null)
                arguments.putInt("visit_id", lstVisits.get(0).getInt("id"));
            else {
                arguments = new Bundle();
                arguments.putInt("visit_id", lstVisits.get(0).getInt("id"));
            }
        }
        OEValues visitValues = new OEValues();
        // The visit_id key decides between restarting an existing visit and creating a new one.
        if (arguments.containsKey("visit_id")) {
            visitValues.put("start_day", OEDate.getLocalDay());
            visitValues.put("start_time", OEDate.getDate());
            visitValues.put("state", "started");

            Location lastLocation = LocationTracker.getLastKnownLocation();
            if (lastLocation != null) {
                visitValues.put("lat", lastLocation.getLatitude());
                visitValues.put("lng", lastLocation.getLongitude());
            }
            OEDataRow visitDataRow = new VisitsDB(mContext).select(arguments.getInt("visit_id"));
            if (visitDataRow.hasField("config_json")) {
                JSONObject jsonObject = visitDataRow.getJSON("config_json");
                if (jsonObject != null) {
                    // A new session is appended only when the stored sessions array already has
                    // entries. If it is missing or empty, config_json is not written, so the
                    // stored value stays unchanged.
                    if (jsonObject.has("sessions")) {
                        JSONArray sessionArray = jsonObject.getJSONArray("sessions");
                        if (sessionArray != null) {
                            if (sessionArray.length() > 0) {
                                JSONObject session = new JSONObject();
                                session.put("session_start", OEDate.getDate());
                                sessionArray.put(session);
                                jsonObject.put("sessions", sessionArray);
                                visitValues.put("config_json", jsonObject);
                            }
                        }
                    }
                }
            }
            // For an existing visit uv is only ever set to false. When uv is true, the stored flag
            // is left as it is.
            if (!uv) {
                visitValues.put("uv", false);
            }
            // 0 means no beat schedule, and the field is then not written.
            if (beat_schedule_id != 0)
                visitValues.put("beat_schedule_id", beat_schedule_id);

            new VisitsDB(mContext).update(visitValues, arguments.getInt("visit_id"));
        } else {
            visitValues.put("planned_time", OEDate.getDate());
            visitValues.put("purpose", arguments.getString("purpose"));
            if (distributorRow.hasField("territory_id")) {
                visitValues.put("territory_id", distributorRow.getM2ORecord("territory_id").getID());
            }
            visitValues.put("partner_id", distributorID);
            visitValues.put("start_time", OEDate.getDate());
            visitValues.put("start_day", OEDate.getLocalDay());
            visitValues.put("partner_type", "supplier");
            visitValues.put("user_id", OEUser.current(mContext).getUserId());
            visitValues.put("state", "started");
            visitValues.put("uv", uv);
            Location lastLocation = LocationTracker.getLastKnownLocation();
            if (lastLocation != null) {
                visitValues.put("lat", lastLocation.getLatitude());
                visitValues.put("lng", lastLocation.getLongitude());
            }
            if (beat_schedule_id != 0)
                visitValues.put("beat_schedule_id", beat_schedule_id);

            JSONObject configObject = new JSONObject();
            configObject.put("create_date", OEDate.getLocalDay());
            JSONArray sessionArray = new JSONArray();
            JSONObject session = new JSONObject();
            session.put("session_start", OEDate.getDate());
            sessionArray.put(session);
            configObject.put("sessions", sessionArray);
            if (arguments.containsKey("start_details"))
                configObject.put("start_details", arguments.getString("start_details"));
            // Distance and address are skipped when either stored partner coordinate is exactly 0,
            // and distance is then written as 0. Note the argument order is longitude, then
            // latitude.
            if (partner_latitude != 0 && partner_longitude != 0) {
                configObject.put("distance", MainActivity.getLocationTracker().getDistanceTo(
                        partner_longitude, partner_latitude));
                AddressSD sd = LocationTracker.fetchAddressUsingGoogleMap(partner_latitude, partner_longitude);
                // Prefers the short address, falls back to the display address, and writes "Not
                // Available" when that is empty.
                configObject.put("location_name", sd.hasAddress ? sd.getShortAddress() : sd.getDisplayAddress().equalsIgnoreCase("") ? "Not Available" : sd.getDisplayAddress());
            } else
                configObject.put("distance", 0);
            visitValues.put("config_json", configObject);

            // Period and device time are recorded only on newly created visits.
            visitValues.put("period_id", JcPeriodDB.getPeriodIdForDate(mContext, OEDate.getLocalDay()));
            visitValues.put("device_time", OEDate.getLocalDateTime());
            new VisitsDB(mContext).create(visitValues);
        }


        // Uploads first, then rebuilds the visit list from the local table in the second callable.
        BaseFragment.PerformAsyncTask(mContext, "Syncing Visits", new Callable<String>() {
            @Override
            public String call() throws Exception {
                VisitsDB.PerformUpload(mContext);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Visits start at index 2: two empty rows go before them and one after, and
                // setData receives the padded list.
                List<OEDataRow> lstVisits = new ArrayList<>();
                lstVisits.add(new OEDataRow());
                lstVisits.add(new OEDataRow());
                lstVisits.addAll(new VisitsDB(mContext).selectRaw("partner_id = " + distributorID, "order by  planned_time desc, start_time desc"));
                lstVisits.add(new OEDataRow());
                visitsAdapter.setData(mContext, distributorID, lstVisits);
                return null;
            }
        });

    }


    @Override
    public void raiseSyncFinish(Context context, Intent intent) {


        // Each check throws if the broadcast has no extras, because requireNonNull runs first.
        // checkout_complete counts only while checked in, and retailer_sync counts with any value.
        if (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_cancelled") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("completed") && intent.getExtras().getString("completed").equals("main_sync") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_updated") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("task_updated") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("change_request_updated") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("schedule_created") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("meet_created") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("request_finished") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("retailer_sync") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("checkout_complete") && isCheckedIn ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("retailer_downloaded")) {
            try {
                // Reloads the row before rendering, so the page shows values changed by the sync.
                distributorRow = db(getActivity()).select(distributorID);
                renderPage(new Bundle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
