/*
 * Collects fused location fixes from Google Play services, drops mocked or inaccurate ones, and
 * writes the rest into a daily track kept in local databases. Initialize must run first so the
 * static context and feature flags are set. getInstance then builds one shared tracker whose
 * constructor loads thresholds, registers for updates, checks device settings and opens or reuses
 * the day's track. Each accepted fix goes from the callback through doLocationUpdate to the track
 * log and a LOCATION_UPDATED broadcast, and can also trigger automatic checkout from the
 * checked-in outlet. Static helpers reverse-geocode coordinates and sum route distances through
 * the Google Maps web APIs, and keep thresholds and recent fixes in static fields shared by every
 * caller.
 */
package com.renroza.salesdiary.base.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackLogDB;
import com.renroza.salesdiary.util.PreferenceManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationTracker {

    public static final BaseLogger aLog = BaseLogger.getLogger("LocationTracker");
    /**
     * Broadcast action sent after each fix is written to the track log, carrying "lat" and "lng"
     * extras; setPackage limits delivery to this app's own receivers.
     */
    public static final String LOCATION_UPDATED = "com.renroza.salesdiary.LOCATION_UPDATED";
    /**
     * Stays null until InitializegoogleApiLocationClient gets past the Play services check;
     * startRecording tests it to decide whether to initialize again.
     */
    public FusedLocationProviderClient fusedLocationClient = null;

    //Location Client
    protected LocationManager locationManager;
    /**
     * The same callback object is passed to requestLocationUpdates and later to
     * removeLocationUpdates in stopUsingLocation, so it must not be replaced while updates are
     * registered.
     */
    private LocationCallback mLocationCallback;
    /**
     * Request code given to startResolutionForResult; the main activity receives it back with the
     * user's answer to the location settings dialog.
     */
    public static final int REQUEST_CHECK_SETTINGS = 2;
    /**
     * Most recent callback fix that passed the mock and accuracy filters; getBestLocation falls
     * back to it when no provider has a usable cached fix.
     */
    public static Location _lastknownlocation = null;
    /**
     * Radius in metres used by isWithinAllowedDistance; LoadTrackerProperties keeps a configured
     * value only when it is at least 100, otherwise it restores 1000.
     */
    public static int _AllowedDistance = 1000;
    /**
     * Passed to the location request as the maximum update delay in milliseconds; loaded from the
     * "min_duration" column.
     */
    public static int tracking_duration = 5000;
    /**
     * Minimum movement in metres before the fused provider reports a new fix;
     * LoadTrackerProperties also copies it into log_minDistance.
     */
    public static int tracking_distance = 100;
    public static int delivery_distance = 200;
    public static int _CheckinDistance = 300;
    public static int order_distance = 200;
    /**
     * Fixes whose accuracy radius is not strictly below this are ignored, so with 201 a reported
     * accuracy of 200.0 m passes and 201.0 m is dropped.
     */
    public static float _AccuracyThreshold = 201f;
    /**
     * Last fix actually written to the track log; doLocationUpdate measures each new fix against
     * it. Being static, it outlives NullifyGPSTracker.
     */
    private static Location _LastUpdatedLocation;
    /**
     * Singleton built lazily by getInstance and cleared by NullifyGPSTracker, after which the next
     * getInstance builds and registers a fresh tracker.
     */
    private static LocationTracker _GPSTracker;
    /**
     * Both feature flags are read only in Initialize and stay false until it has run.
     */
    private static boolean feature_location_based_auto_checkout = false;
    private static boolean feature_allow_mock_location = false;
    /**
     * Name of a Priority constant loaded from configuration; it is empty before
     * LoadTrackerProperties, and getLocationPriority maps empty or unknown names to high accuracy.
     */
    public static String location_priority = "";
    /**
     * Set by startRecording and cleared by stopUsingLocation; checkGPSStatus prompts for location
     * settings only while it is true.
     */
    public boolean isTrackingEnabled = false;
    /**
     * Outlet row the user is checked into, or null when none; setCheckIn mirrors it to preferences
     * so loadCheckedInOutlet can restore it after a restart.
     */
    public static OEDataRow checkedInOutlet;

    //Tracking Data
    public Integer _Track_Id = 0;
    public SalesOfficerTrackDB _TrackDB = null;
    public SalesOfficerTrackLogDB _TrackLogger = null;
    public DeviceDB _DeviceDB = null;
    public int CurrentSession = 0;
    /**
     * Local date on which the current track started; isTrackInvalid compares it with today to roll
     * over to a new track each day.
     */
    String CurrentTrackDate = "";

    long null_location_sent_time = 0;

    /**
     * Minimum metres between two logged fixes; replaced by tracking_distance at the end of
     * LoadTrackerProperties.
     */
    private int log_minDistance = 20;
    /**
     * 0 until CheckTrack reads it from DeviceDB; any value of 0 or below makes CheckTrack look it
     * up again.
     */
    private Integer _Device_Id = 0;
    private Integer _Current_Beat_Plan_Id = 0;

    /**
     * Holds the application context rather than an activity, so this static field never keeps an
     * activity alive.
     */
    private static Context mContext;


    /**
     * Must be called before getInstance or any static helper that reads mContext, since every one
     * of them dereferences it.
     */
    public static void Initialize(Context context) {
        mContext = context.getApplicationContext();
        // Module flags are read once here; changing installed modules later has no effect until
        // Initialize runs again.
        feature_location_based_auto_checkout = ModulesConfig.IsInstalled("feature_location_based_auto_checkout", mContext);
        feature_allow_mock_location = ModulesConfig.IsInstalled("feature_allow_mock_location", mContext);
    }

    /**
     * When getInstance throws, for example because Play services are unavailable, the static last
     * callback fix is returned instead, which may be null.
     */
    public static Location getLastKnownLocation() {
        try {
            return LocationTracker.getInstance().getBestLocation();
        } catch (Exception e) {
            e.printStackTrace();
            return _lastknownlocation;
        }
    }

    public static void NullifyGPSTracker() {
        _GPSTracker = null;
    }

    /**
     * Reports whether a singleton exists without creating one, so callers can avoid the
     * constructor's side effects.
     */
    public static boolean isGPSTrackerInitialized() {
        boolean i_gps_tracker_initialized = true;
        if (_GPSTracker == null) {
            i_gps_tracker_initialized = false;
        }
        return i_gps_tracker_initialized;
    }

    /**
     * Synchronized so two threads calling it first still build only one tracker; a constructor
     * exception leaves _GPSTracker null so the next call retries.
     */
    synchronized public static LocationTracker getInstance() throws Exception {
        if (_GPSTracker == null) {
            _GPSTracker = new LocationTracker();
        }
        return _GPSTracker;
    }

    /**
     * Order matters: the stores come first because LoadTrackerProperties reads _DeviceDB, and
     * properties load before the client because the location request uses location_priority,
     * tracking_distance and tracking_duration.
     */
    private LocationTracker() throws Exception {
        try {
            if (_TrackDB == null)
                _TrackDB = new SalesOfficerTrackDB(mContext);
            if (_TrackLogger == null)
                _TrackLogger = new SalesOfficerTrackLogDB(mContext);
            // A DeviceDB failure is only printed here; LoadTrackerProperties then fails at the
            // device step, keeps the application-row values and skips the device override.
            if (_DeviceDB == null) {
                try {
                    _DeviceDB = new DeviceDB(mContext);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            LoadTrackerProperties();
            InitializegoogleApiLocationClient();
            if (locationManager == null) {
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            }
            // The settings check runs after the client is registered and may show a resolution
            // dialog over the main activity if one is available.
            checkLocationSettings();
            // Resolves the device id and opens or reuses today's track, so _Track_Id is set before
            // the first fix is logged.
            CheckTrack();
        } catch (Exception ex) {
            aLog.error("FusedLocationTracker(Constructor) Location Service Unavailable : " + ex.getMessage());
            // Rethrown with only the message, so getInstance does not store a half-built tracker.
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Returns an AddressSD whose lat and lng are always filled; the point (0,0) returns at once
     * with no request. An IOException becomes "location_internet_failed", while any other failure
     * is logged and the address is returned without geocoded fields.
     */
    public static AddressSD fetchAddressUsingGoogleMap(double latitude, double longitude) throws Exception {
        AddressSD address = new AddressSD();
        address.lat = latitude;
        address.lng = longitude;
        if (latitude == 0.0 && longitude == 0.0)
            return address;
        String url = "https://maps.googleapis.com/maps/api/geocode/json?"
                + "latlng=" + latitude + "," + longitude + "&language=en&key=" + MainActivity.MAP_KEY;
        // Trace attributes start at "false" and are flipped to "true" only at the success points
        // below, so each trace records how far the call got.
        Trace trace = FirebasePerformance.getInstance().newTrace("Google Maps Api Call");
        String responseStr = "";
        try {
            try {
                trace.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
                trace.putAttribute("mapKEY", MainActivity.MAP_KEY);
                trace.putAttribute("apiSuccess", "false");
                trace.putAttribute("hasLocation", "false");
            } catch (Exception e) {
                e.printStackTrace();
            }
            trace.start();
            // The call runs synchronously and FORCE_NETWORK bypasses the HTTP cache, so every call
            // is a network round trip and must run off the main thread.
            Response response = FirebasePerfOkHttpClient.execute(new OkHttpClient.Builder()
                    .build().newCall(new Request.Builder()
                            .url(url)
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .build()));
            responseStr = response.body().string();
            JSONTokener tokener = new JSONTokener(responseStr);
            JSONObject jsonResponse = (JSONObject) tokener.nextValue();
            // A response with error_message is broadcast as GOOGLE_MAP_ERROR with the text in
            // "errorMsg"; the exception thrown next lands in the generic catch and is only logged.
            if (jsonResponse.has("error_message")) {
                Intent mIntent = new Intent();
                mIntent.setAction("com.renroza.salesdiary.GOOGLE_MAP_ERROR");
                mIntent.setPackage(mContext.getPackageName());
                mIntent.putExtra("errorMsg", jsonResponse.getString("error_message"));
                mContext.sendBroadcast(mIntent);
                throw new Exception("Google Map Key Error!");
            }
            JSONArray addressArray = (JSONArray) jsonResponse.get("results");
            // apiSuccess turns true only when the results array is non-empty; the address is
            // parsed either way.
            if (addressArray.length() > 0) {
                trace.putAttribute("apiSuccess", "true");
            }
            address.loadFromGoogleMapsAPI(addressArray);
            if (address.hasAddress) {
                trace.putAttribute("hasLocation", "true");
            }
        } catch (IOException e) {
            throw new Exception("location_internet_failed");
        } catch (Exception e) {
            aLog.error(e);
        }
        trace.stop();
        return address;
    }

    /**
     * Returns the route length in metres as a string: "0" when the response has no usable route or
     * legs, "" on other failures including a key error, and an IOException is rethrown as
     * "location_internet_failed". Waypoints are JSON objects with "lat" and "long" keys.
     */
    public static String fetchDistanceUsingGoogleMap(LatLng from, LatLng to, JSONArray waypoints) throws Exception {
        StringBuilder urlBuilder = new StringBuilder().append("https://maps.googleapis.com/maps/api/directions/json?");
        urlBuilder.append("origin=" + from.latitude + "," + from.longitude);
        urlBuilder.append("&destination=" + to.latitude + "," + to.longitude);
        urlBuilder.append("&key=" + MainActivity.MAP_KEY);
        if (waypoints != null && waypoints.length() >= 1) {
            // Waypoints join as "lat,long" pairs separated by "|", so two entries give
            // "12.1,77.5|12.2,77.6".
            String waypointsStr = waypoints.getJSONObject(0).getDouble("lat") + "," + waypoints.getJSONObject(0).getDouble("long");

            for (int i = 1; i < waypoints.length(); i++) {
                waypointsStr += "|" + waypoints.getJSONObject(i).getDouble("lat") + "," + waypoints.getJSONObject(i).getDouble("long");
            }
            urlBuilder.append("&waypoints=" + waypointsStr);
        }

        String url = urlBuilder.toString();
        String responseDistance = null;
        Trace trace = FirebasePerformance.getInstance().newTrace("Google Distance Api Call");
        try {
            try {
                trace.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
                trace.putAttribute("mapKEY", MainActivity.MAP_KEY);
                trace.putAttribute("apiSuccess", "false");
                trace.putAttribute("hasLocation", "false");
            } catch (Exception e) {
                e.printStackTrace();
            }
            trace.start();
            Response response = FirebasePerfOkHttpClient.execute(new OkHttpClient.Builder()
                    .build().newCall(new Request.Builder()
                            .url(url)
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .build()));
            String responseStr = response.body().string();
            JSONTokener tokener = new JSONTokener(responseStr);
            JSONObject jsonResponse = (JSONObject) tokener.nextValue();
            if (jsonResponse.has("error_message")) {
                Intent mIntent = new Intent();
                mIntent.setAction("com.renroza.salesdiary.GOOGLE_MAP_ERROR");
                mIntent.setPackage(mContext.getPackageName());
                mIntent.putExtra("errorMsg", jsonResponse.getString("error_message"));
                mContext.sendBroadcast(mIntent);
                throw new Exception("Google Map Key Error!");
            }
            try {
                // Preset to "0" so an empty routes array, whose getJSONObject(0) throws into the
                // inner catch, still yields zero rather than null.
                responseDistance = "0";
                if (jsonResponse.has("routes")) {
                    trace.putAttribute("apiSuccess", "true");
                    JSONArray routesArray = jsonResponse.getJSONArray("routes");
                    if (routesArray.getJSONObject(0) != null) {
                        JSONObject routesObj = jsonResponse.getJSONArray("routes").getJSONObject(0);
                        if (routesObj.has("legs")) {
                            JSONArray legsArray = routesObj.getJSONArray("legs");
                            trace.putAttribute("hasLocation", "true");
                            int totalDistance = 0;
                            // Sums the "distance.value" of every leg; a route with waypoints has
                            // one leg per segment, so legs of 1200 and 800 give "2000".
                            for (int i = 0; i < legsArray.length(); i++) {
                                if (legsArray.getJSONObject(i) != null && legsArray.getJSONObject(i).has("distance")) {
                                    JSONObject temp = legsArray.getJSONObject(i).getJSONObject("distance");
                                    if (temp.has("value"))
                                        totalDistance += temp.getInt("value");
                                }
                            }
                            responseDistance = totalDistance + "";
                        }
                    }
                }
            } catch (Exception e) {
                aLog.error(e);
            }
        } catch (IOException e) {
            throw new Exception("location_internet_failed");
        } catch (Exception e) {
            // Reached for the key error thrown above and for parse failures outside the inner try,
            // so callers see "" instead of a number.
            responseDistance = "";
            aLog.error(e);
        }
        trace.stop();
        return responseDistance;
    }

    /**
     * Sums distance and time over an ordered list of rows with "latitude" and "longitude". Fewer
     * than two rows give zero for both. With a map key, points go to the Directions API in batches
     * of at most 21 that share their end points, so no stretch between batches is lost.
     */
    public static JSONObject constructBatchForDistance(List<OEDataRow> locations) throws Exception {
        JSONObject result = new JSONObject();
        double totalDistance = 0;
        double totalTime = 0;
        List<OEDataRow> batch = new ArrayList<OEDataRow>();
        if (locations.size() > 1) {
            // With an empty MAP_KEY no request is made: consecutive points are summed with
            // distance_between and time_travelled stays 0.
            if (MainActivity.MAP_KEY.equalsIgnoreCase("")) {
                LatLng prev = null;
                for (int i = 0; i < locations.size(); i++) {
                    if (prev != null)
                        totalDistance += distance_between(prev, new LatLng(locations.get(i).getDouble("latitude"), locations.get(i).getDouble("longitude")));
                    prev = new LatLng(locations.get(i).getDouble("latitude"), locations.get(i).getDouble("longitude"));
                }
            } else {
                // Every 20th point closes a batch and also starts the next one
                for (int i = 0; i < locations.size(); i++) {
                    // Trace with 45 points: at i=20 the batch 0..20 (21 points) is sent and a new
                    // one starts with point 20; at i=40 batch 20..40 is sent; points 40..44 remain
                    // for after the loop.
                    if (i == 0 || (i % 20) != 0) {
                        batch.add(locations.get(i));
                    } else if (i % 20 == 0) {
                        batch.add(locations.get(i));
                        JSONObject res = processBatch(batch);
                        // Missing keys count as zero, since fetchDistanceAndTimeUsingGoogleMap
                        // returns an empty object when it cannot parse a route.
                        totalDistance += res.has("distance_travelled") ? res.getDouble("distance_travelled") : 0;
                        totalTime += res.has("time_travelled") ? res.getDouble("time_travelled") : 0;
                        batch = new ArrayList<OEDataRow>();
                        batch.add(locations.get(i));
                    }
                }
                // A leftover batch holding only the shared end point, as with exactly 41 points,
                // has no second point and is skipped.
                if (batch.size() > 1) {
                    JSONObject res = processBatch(batch);
                    totalDistance += res.has("distance_travelled") ? res.getDouble("distance_travelled") : 0;
                    totalTime += res.has("time_travelled") ? res.getDouble("time_travelled") : 0;
                }
            }
            result.put("distance_travelled", totalDistance);
            result.put("time_travelled", totalTime);
        } else {
            result.put("distance_travelled", 0);
            result.put("time_travelled", 0);
        }
        return result;
    }

    /**
     * The first row becomes the origin, the last the destination, and the rows between become "|"
     * separated waypoints. A single-row batch never sets the destination, because index 0 takes
     * the first branch, and returns zeros without a request.
     */
    public static JSONObject processBatch(List<OEDataRow> batch) throws Exception {
        LatLng from = null;
        LatLng to = null;
        StringBuilder points = new StringBuilder("");
        for (int index = 0; index < batch.size(); index++) {
            if (index == 0) {
                from = new LatLng(batch.get(index).getDouble("latitude"), batch.get(index).getDouble("longitude"));
            } else if (batch.size() == (index + 1)) {
                to = new LatLng(batch.get(index).getDouble("latitude"), batch.get(index).getDouble("longitude"));
            } else {
                // Starting the string without a leading "|" keeps the waypoint list well formed;
                // two-row batches leave it empty.
                if (points.toString().equals("")) {
                    points = new StringBuilder(batch.get(index).getDouble("latitude") + "," + batch.get(index).getDouble("longitude"));
                } else {
                    points.append("|")
                            .append(batch.get(index).getDouble("latitude"))
                            .append(",")
                            .append(batch.get(index).getDouble("longitude"));
                }
            }
        }
        if (from != null && to != null)
            return fetchDistanceAndTimeUsingGoogleMap(from, to, points.toString());
        JSONObject result = new JSONObject();
        result.put("distance_travelled", 0);
        result.put("time_travelled", 0);
        return result;
    }

    /**
     * The returned object gets distance_travelled (metres) and time_travelled (seconds) only when
     * a route with legs is parsed. Otherwise it is empty, for example with an empty routes array
     * or after the key error, and an IOException is rethrown as "location_internet_failed".
     */
    public static JSONObject fetchDistanceAndTimeUsingGoogleMap(LatLng from, LatLng to, String points) throws Exception {
        JSONObject result = new JSONObject();
        String originStr = "origin=" + from.latitude + "," + from.longitude;
        String destinationStr = "&destination=" + to.latitude + "," + to.longitude;
        String keyStr = "&key=" + MainActivity.MAP_KEY;
        // The waypoints parameter is always appended, even when points is empty.
        String waypoints = "&waypoints=" + points;
        String url = "https://maps.googleapis.com/maps/api/directions/json?" + originStr + destinationStr + keyStr + waypoints;
        Trace trace = FirebasePerformance.getInstance().newTrace("Google Distance Api Call");
        try {
            try {
                trace.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
                trace.putAttribute("mapKEY", MainActivity.MAP_KEY);
                trace.putAttribute("apiSuccess", "false");
                trace.putAttribute("hasLocation", "false");
            } catch (Exception e) {
                e.printStackTrace();
            }
            trace.start();
            Response response = FirebasePerfOkHttpClient.execute(new OkHttpClient.Builder()
                    .build().newCall(new Request.Builder()
                            .url(url)
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .build()));
            String responseStr = response.body().string();
            JSONTokener tokener = new JSONTokener(responseStr);
            JSONObject jsonResponse = (JSONObject) tokener.nextValue();
            if (jsonResponse.has("error_message")) {
                Intent mIntent = new Intent();
                mIntent.setAction("com.renroza.salesdiary.GOOGLE_MAP_ERROR");
                mIntent.setPackage(mContext.getPackageName());
                mIntent.putExtra("errorMsg", jsonResponse.getString("error_message"));
                mContext.sendBroadcast(mIntent);
                throw new Exception("Google Map Key Error!");
            }
            if (jsonResponse.has("routes")) {
                trace.putAttribute("apiSuccess", "true");
                JSONArray routesArray = jsonResponse.getJSONArray("routes");
                if (routesArray.getJSONObject(0) != null) {
                    JSONObject routesObj = jsonResponse.getJSONArray("routes").getJSONObject(0);
                    if (routesObj.has("legs")) {
                        JSONArray legsArray = routesObj.getJSONArray("legs");
                        trace.putAttribute("hasLocation", "true");
                        double totalDistance = 0;
                        double totalTime = 0;
                        // Sums distance and duration per leg independently, so a leg missing
                        // "duration" still adds its distance.
                        for (int i = 0; i < legsArray.length(); i++) {
                            if (legsArray.getJSONObject(i) != null && legsArray.getJSONObject(i).has("distance")) {
                                JSONObject temp = legsArray.getJSONObject(i).getJSONObject("distance");
                                if (temp.has("value"))
                                    totalDistance += temp.getInt("value");
                            }
                            if (legsArray.getJSONObject(i) != null && legsArray.getJSONObject(i).has("duration")) {
                                JSONObject temp = legsArray.getJSONObject(i).getJSONObject("duration");
                                if (temp.has("value"))
                                    totalTime += temp.getInt("value");
                            }
                        }
                        result.put("distance_travelled", totalDistance);
                        result.put("time_travelled", totalTime);
                    }
                }
            }
        } catch (IOException e) {
            throw new Exception("location_internet_failed");
        } catch (Exception e) {
            aLog.error(e);
        }
        trace.stop();
        return result;
    }

    /**
     * Both overloads only unpack coordinates and delegate to the haversine version below, so all
     * three agree.
     */
    public static double distance_between(Location curLoc, Location destLoc) {
        double lat1 = curLoc.getLatitude();
        double lon1 = curLoc.getLongitude();
        double lat2 = destLoc.getLatitude();
        double lon2 = destLoc.getLongitude();
        return distance_between(lat1, lon1, lat2, lon2);
    }

    public static double distance_between(LatLng curLoc, LatLng destLoc) {
        double lat1 = curLoc.latitude;
        double lon1 = curLoc.longitude;
        double lat2 = destLoc.latitude;
        double lon2 = destLoc.longitude;
        return distance_between(lat1, lon1, lat2, lon2);
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6371 km. Two points one
     * degree of latitude apart on the same meridian give about 111,195 m.
     */
    public static double distance_between(double lat1, double lon1, double lat2, double lon2) {
        final int R = 6371; // Radius of the earth
        // Degrees are converted to radians by multiplying by pi over 180.
        double latDistance = Math.PI * (lat2 - lat1) / 180.0;
        double lonDistance = Math.PI * (lon2 - lon1) / 180.0;
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2)
                * Math.cos(Math.PI * lat1 / 180.0) * Math.cos(Math.PI * lat2 / 180.0);
        // c is the central angle in radians; multiplying by R gives kilometres and by 1000 gives
        // metres.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = R * c * 1000; // convert to meters
        return distance;
    }

    /**
     * True only when the address names a sub-admin or admin area and also a sub-locality or
     * locality, each non-null and non-empty. A null address or any exception gives false.
     */
    public static boolean CheckSelectedAddress(Address address) {
        try {
            boolean valid = false;
            if (address != null) {
                if ((address.getSubAdminArea() != null && !address.getSubAdminArea().equalsIgnoreCase("") ||
                        (address.getAdminArea() != null && !address.getAdminArea().equalsIgnoreCase(""))) &&
                        ((address.getSubLocality() != null && !address.getSubLocality().equalsIgnoreCase("")) ||
                                (address.getLocality() != null && !address.getLocality().equalsIgnoreCase("")))) {

                    valid = true;
                }
                return valid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies the same two tests as CheckSelectedAddress, split into named booleans, so both
     * methods give the same answer for every address.
     */
    public static boolean CheckBackupAddress(Address address) {
        try {
            if (address != null) {
                boolean AdminValid = (address.getSubAdminArea() != null && !address.getSubAdminArea().equalsIgnoreCase("") ||
                        (address.getAdminArea() != null && !address.getAdminArea().equalsIgnoreCase("")));
                boolean sub = (address.getSubLocality() != null && !address.getSubLocality().equalsIgnoreCase("") ||
                        (address.getLocality() != null && !address.getLocality().equalsIgnoreCase("")));
                if (sub && AdminValid)
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reverse-geocodes with the platform Geocoder. The first result naming both an area and a
     * locality is returned, else the first result, else null.
     */
    public static Address getLocationAddress(Context context, double latitude, double longitude) throws Exception {
        // Asks for at most five candidates; an IOException from the Geocoder, for example with no
        // network, propagates to the caller.
        List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 5);
        if (addresses == null || addresses.size() == 0)
            return null;
        for (Address address : addresses) {
            if (CheckSelectedAddress(address))
                return address;
        }
        return addresses.get(0);
    }

    /**
     * Keeps the outlet in memory and persists its "mid", the current time and the virtual-call
     * flag; passing null clears all three, so loadCheckedInOutlet later finds nothing to restore.
     */
    public static void setCheckIn(OEDataRow outlet, boolean mIsVirtualCall) {
        checkedInOutlet = outlet;
        PreferenceManager PrefManager = new PreferenceManager(mContext);
        if (checkedInOutlet != null) {
            PrefManager.setCheckedInOutlet(checkedInOutlet.getString("mid"));
            PrefManager.setCheckedInTime(OEDate.getDate());
            PrefManager.setIsVirtualCall(mIsVirtualCall);
        } else {
            PrefManager.setCheckedInOutlet("");
            PrefManager.setCheckedInTime("");
            PrefManager.setIsVirtualCall(false);
        }
    }

    /**
     * Picks, among enabled providers, the cached fix with accuracy under _AccuracyThreshold that
     * has the smallest age. A GPS fix 30 s old at 15 m beats a network fix 5 s old at 300 m,
     * because the latter fails the accuracy test. Returns null when none qualifies.
     */
    public Location getOptimalLocation() {
        Location geoLocation = null;
        long optimalTimeThreshold = Long.MAX_VALUE;
        // Uses its own local LocationManager, shadowing the field, so this works even before the
        // constructor has set locationManager.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            Location location = null;
            try {
                // A provider the app lacks permission for throws SecurityException; it is skipped
                // and the loop continues.
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
            if (location != null && location.getAccuracy() < _AccuracyThreshold) {
                long timeThreshold = System.currentTimeMillis() - location.getTime();
                if (timeThreshold < optimalTimeThreshold) {
                    optimalTimeThreshold = timeThreshold;
                    geoLocation = location;
                }
            }
        }
        return geoLocation;
    }

    /**
     * "PRIORITY_NO_POWER" maps to the passive priority; any unrecognised or empty name falls back
     * to high accuracy.
     */
    private int getLocationPriority(String location_priority) {
        switch (location_priority) {
            case "PRIORITY_HIGH_ACCURACY":
                return Priority.PRIORITY_HIGH_ACCURACY;
            case "PRIORITY_BALANCED_POWER_ACCURACY":
                return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
            case "PRIORITY_LOW_POWER":
                return Priority.PRIORITY_LOW_POWER;
            case "PRIORITY_NO_POWER":
                return Priority.PRIORITY_PASSIVE;
            default:
                return Priority.PRIORITY_HIGH_ACCURACY;
        }
    }

    /**
     * Throws when Play services report anything but SUCCESS. Otherwise it creates the fused client
     * and callback, builds a request from the loaded thresholds and registers it.
     */
    private void InitializegoogleApiLocationClient() throws Exception {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (status != ConnectionResult.SUCCESS) {
            aLog.error("Google Play Service Unavailable");
            throw new Exception("Google Play Service Initialization failed. Error code : " + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext));
        } else {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (locationResult.getLastLocation() != null) {
                        // isMock exists only from API 31 (S), so older devices rely on
                        // isFromMockProvider; either one marks the fix as mocked.
                        boolean isMocked = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && locationResult.getLastLocation().isMock());
                        isMocked = (isMocked || locationResult.getLastLocation().isFromMockProvider());
                        // A mocked fix, unless the mock feature is installed, triggers a
                        // MOCK_LOCATION broadcast and is discarded without being stored or logged.
                        if (isMocked && !feature_allow_mock_location) {
                            Intent mIntent = new Intent("com.renroza.salesdiary.MOCK_LOCATION");
                            mIntent.setPackage(mContext.getPackageName());
                            mIntent.putExtra("status", "mock_location_detected");
                            mContext.sendBroadcast(mIntent);
                        } else if (locationResult.getLastLocation().hasAccuracy() && locationResult.getLastLocation().getAccuracy() < _AccuracyThreshold) {
                            _lastknownlocation = locationResult.getLastLocation();
                            try {
                                // doLocationUpdate uses getBestLocation, which may prefer a cached
                                // provider fix over the one just received. Its errors are logged
                                // so the callback keeps receiving updates.
                                doLocationUpdate();
                            } catch (Exception ex) {
                                aLog.error(ex);
                            }
                        }
                    }
                }
            };
            LocationRequest mLocationRequest;
            // High accuracy waits for an accurate first fix and allows updates every 1000 ms;
            // other priorities accept the first fix and hold the fastest rate at 5000 ms. Both use
            // a 5000 ms base interval.
            if (location_priority.equalsIgnoreCase("PRIORITY_HIGH_ACCURACY")) {
                mLocationRequest = new LocationRequest.Builder(getLocationPriority(location_priority), 5000)
                        .setWaitForAccurateLocation(true)
                        .setMinUpdateIntervalMillis(1000)
                        .setMinUpdateDistanceMeters(tracking_distance)
                        .setMaxUpdateDelayMillis(tracking_duration)
                        .build();
            } else {
                mLocationRequest = new LocationRequest.Builder(getLocationPriority(location_priority), 5000)
                        .setWaitForAccurateLocation(false)
                        .setMinUpdateIntervalMillis(5000)
                        .setMinUpdateDistanceMeters(tracking_distance)
                        .setMaxUpdateDelayMillis(tracking_duration)
                        .build();
            }
            try {
                // Without location permission this throws SecurityException, which is logged;
                // fusedLocationClient stays set, so startRecording will not retry initialization.
                fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            } catch (SecurityException ex) {
                ex.printStackTrace();
                Log.e("LocationClientError", ex.getMessage());
            }

        }
    }

    /**
     * Strictly less than _AllowedDistance metres. Without a current fix it returns false.
     */
    public boolean isWithinAllowedDistance(Location loc) {
        Location curLoc = getBestLocation();
        if (curLoc == null)
            return false;
        // Compares strictly against _AllowedDistance, so exactly 1000 m away is outside the
        // default radius.
        float distance = loc.distanceTo(curLoc);
        if (distance < _AllowedDistance) {
            return true;
        }
        return false;
    }

    /**
     * Takes longitude before latitude; callers must pass the pair in that order.
     */
    public boolean isWithinAllowedDistance(double lng, double lat) {
        Location loc = new Location("selected");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        return isWithinAllowedDistance(loc);
    }

    /**
     * Like isWithinAllowedDistance but uses delivery_distance; without a current fix it returns
     * false.
     */
    public boolean deliveryAllowedDistance(Location loc) {
        Location curLoc = getBestLocation();
        if (curLoc == null)
            return false;
        float distance = loc.distanceTo(curLoc);
        if (distance < delivery_distance) {
            return true;
        }
        return false;
    }

    /**
     * Longitude comes first; the point is inside only when strictly closer than order_distance to
     * the best current fix.
     */
    public boolean orderAllowedDistance(double lng, double lat) {
        Location loc = new Location("selected");
        loc.setLatitude(lat);
        loc.setLongitude(lng);

        Location curLoc = getBestLocation();
        if (curLoc == null)
            return false;
        float distance = loc.distanceTo(curLoc);
        if (distance < order_distance) {
            return true;
        }
        return false;
    }

    public boolean deliveryAllowedDistance(double lng, double lat) {
        Location loc = new Location("selected");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        return deliveryAllowedDistance(loc);
    }

    /**
     * Returns whole metres, truncating 199.8 to 199. It returns -1 when either coordinate is
     * exactly 0, when there is no current fix, or on an error, so -1 never passes a "greater than"
     * radius test.
     */
    public int getDistanceTo(double lng, double lat) {
        if (lng != 0 && lat != 0) {
            try {
                Location loc = new Location("selected");
                loc.setLatitude(lat);
                loc.setLongitude(lng);
                Location curLoc = getBestLocation();
                if (curLoc != null) {
                    float distance = curLoc.distanceTo(loc);
                    return (int) distance;
                }
            } catch (Exception e) {
                aLog.error(e);
            }
        }
        return -1;
    }

    public Integer get_Track_Id() {
        return _Track_Id;
    }

    public void set_Track_Id(Integer _Track_Id) {
        this._Track_Id = _Track_Id;
    }

    /**
     * Reads the field set by the constructor, so it depends on the tracker having been built.
     */
    public boolean isGpsEnabled() {
        boolean GpsStatus = false;
        GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return GpsStatus;
    }

    /**
     * Only connected Wi-Fi or mobile networks count; any other transport returns false.
     */
    public boolean isNetworkEnabled() {
        ConnectivityManager connMn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi != null && wifi.isConnected()) {
            return true;
        } else if (mobile != null && mobile.isConnected()) {
            return true;
        }
        return false;
    }

    public Integer get_Device_Id() {
        return _Device_Id;
    }

    public void set_Device_Id(Integer _Device_Id) {
        this._Device_Id = _Device_Id;
    }

    public Integer get_Current_Beat_Plan_Id() {
        return _Current_Beat_Plan_Id;
    }

    /**
     * The new beat plan is written to the stored track only when a track is open, that is when
     * _Track_Id is not 0.
     */
    public void set_Current_Beat_Plan_Id(Integer _Current_Beat_Plan_Id) throws Exception {
        this._Current_Beat_Plan_Id = _Current_Beat_Plan_Id;
        if (this._TrackDB != null && this._Track_Id != 0)
            this._TrackDB.UpdateCurrentTrackBeatPlan(this._Current_Beat_Plan_Id, this._Track_Id);
    }

    /**
     * Initializes only when there is no client, and sets isTrackingEnabled when a client already
     * exists (the constructor builds one) or the init succeeds. If a SecurityException occurs
     * during init, the client is still set, so a later call does not retry.
     */
    public void startRecording() {
        if (fusedLocationClient == null) {
            try {
                InitializegoogleApiLocationClient();
                isTrackingEnabled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isTrackingEnabled = true;
        }
    }

    public static void stopUsingLocation() {
        // Close the current track and stop location updates
        try {
            // CheckTrack runs first so a track left over from an earlier day is replaced before
            // the current id is closed.
            if (_GPSTracker != null && mContext != null) {
                _GPSTracker.CheckTrack();
                if (_GPSTracker.get_Track_Id() != 0) {
                    new SalesOfficerTrackDB(mContext).CloseTrack(_GPSTracker.get_Track_Id());
                }
                if (_GPSTracker.fusedLocationClient != null) {
                    _GPSTracker.fusedLocationClient.removeLocationUpdates(_GPSTracker.mLocationCallback);
                }
                _GPSTracker.isTrackingEnabled = false;
                // Clearing the singleton makes the next getInstance build a new tracker, register
                // updates again and reload properties.
                NullifyGPSTracker();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses getBestLocation rather than the callback's fix, so a fresher cached provider fix can be
     * logged instead.
     */
    public String doLocationUpdate() throws Exception {
        Location loc = getBestLocation();
        return doLocationUpdate(loc);
    }

    /**
     * Logs the given fix straight into the current track, skipping the distance, time and accuracy
     * filters; it neither updates _LastUpdatedLocation nor broadcasts.
     */
    public String forceLocationUpdate(Location location) throws Exception {
        _TrackLogger.Log(location, _Track_Id);
        return "Force Logged";
    }

    public String forceLocationUpdate() throws Exception {
        Location loc = getBestLocation();
        return forceLocationUpdate(loc);
    }

    /**
     * A null fix returns "". After the checkout check, a fix is skipped when it lies within
     * log_minDistance of the last logged fix or is not newer than it. With log_minDistance 100, a
     * 60 m move returns "Within Minimum Distance :60.0". Otherwise it is logged when accurate
     * enough or when nothing has been logged yet, and "" is returned.
     */
    private String doLocationUpdate(Location mLocation) throws Exception {
        String output = "";
        if (mLocation == null)
            return output;
        // Runs before the distance filter, so auto-checkout is checked even for fixes that are not
        // logged.
        updateOutletCheckinStatus();
        if (_LastUpdatedLocation != null) {
            double travelled_distance = distance_between(mLocation, _LastUpdatedLocation);
            if (travelled_distance < log_minDistance) {
                return "Within Minimum Distance :" + travelled_distance;
            } else if (mLocation.getTime() <= _LastUpdatedLocation.getTime()) {
                return "Out of Minimum Distance :" + travelled_distance;
            }
        }
        // The null test lets the first fix through even without an accuracy value, so a track
        // never starts empty for lack of accuracy.
        if ((mLocation.hasAccuracy() && mLocation.getAccuracy() < _AccuracyThreshold) || _LastUpdatedLocation == null) {
            _LastUpdatedLocation = mLocation;
            // CheckTrack runs before logging so a fix arriving on a new day goes into a new track
            // and not yesterday's.
            CheckTrack();
            _TrackLogger.Log(_LastUpdatedLocation, _Track_Id);
            Intent mIntent = new Intent(LOCATION_UPDATED);
            mIntent.setPackage(mContext.getPackageName());
            mIntent.putExtra("status", "location_updated");
            mIntent.putExtra("lat", _LastUpdatedLocation.getLatitude());
            mIntent.putExtra("lng", _LastUpdatedLocation.getLongitude());
            mContext.sendBroadcast(mIntent);
        }
        return output;
    }

    /**
     * With an outlet checked in, every fix refreshes the saved check-in time. When auto-checkout
     * is installed and the outlet row has partner coordinates, a distance over _CheckinDistance
     * checks the user out with the reason "Moved Away from the Outlet". All errors are printed and
     * ignored.
     */
    public void updateOutletCheckinStatus() {
        try {
            if (checkedInOutlet != null) {
                PreferenceManager PrefManager = new PreferenceManager(mContext);
                PrefManager.setCheckedInTime(OEDate.getDate());
                if (feature_location_based_auto_checkout) {
                    if (checkedInOutlet.hasField("partner_longitude")
                            && checkedInOutlet.hasField("partner_latitude") &&
                            MainActivity.getLocationTracker().getDistanceTo(checkedInOutlet.getDouble("partner_longitude")
                                    , checkedInOutlet.getDouble("partner_latitude")) > _CheckinDistance) {
                        // The mandatory-actions result decides how updateCheckOut records the
                        // checkout, so completion is evaluated at the moment of leaving.
                        OEDataRow oeDataRow = ConfigurableRetailerActionsFragment.checkActionsComplete(mContext, checkedInOutlet.getInt("id"), PrefManager.getIsVirtualCall());
                        ConfigurableRetailerActionsFragment.updateCheckOut(mContext, oeDataRow.getBoolean("totalMandatoryCheck"), OEDate.getDate(), "Moved Away from the Outlet");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the freshest accurate cached provider fix and otherwise the last callback fix; it
     * may return null, which every distance check treats as no fix.
     */
    public Location getBestLocation() {
        try {
            Location CurLoc = getOptimalLocation();
            if (CurLoc == null)
                CurLoc = _lastknownlocation;
            return CurLoc;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Looks up the device id when it is missing and finishes the main activity if none exists. It
     * then opens a new track when there is none or the day has changed, and finishes the activity
     * if the device or track id is still 0. Exceptions are only logged.
     */
    public void CheckTrack() {
        try {
            if (_Device_Id <= 0) {
                _DeviceDB = new DeviceDB(mContext);
                _Device_Id = _DeviceDB.GetDeviceID(mContext);
                if (_Device_Id <= 0) {
                    Toast.makeText(mContext, "Device Authentication Error", Toast.LENGTH_LONG).show();
                    try {
                        AppScope scope = new AppScope(mContext);
                        scope.main().finish();
                    } catch (Exception e) {
                        aLog.error(e);
                        throw e;
                    }
                }
            }
            // The new track is named after the device row, and its start_date is read back so
            // isTrackInvalid can detect the next day change.
            if (_Device_Id != 0 && isTrackInvalid()) {
                _TrackDB = new SalesOfficerTrackDB(mContext);
                OEDataRow device = _DeviceDB.select(_Device_Id);
                _Track_Id = _TrackDB.CreateNew(_Device_Id, device.getString("name"));
                CurrentTrackDate = _TrackDB.select(_Track_Id).getLocalDate("start_date");
            }
            if (_Track_Id == 0 || _Device_Id == 0) {
                Toast.makeText(mContext, "Unable to create device/track", Toast.LENGTH_LONG).show();
                aLog.error("CheckTrack: Error: Unable to create device/track ");
                new AppScope(mContext).main().finish();
            }
        } catch (Exception e) {
            aLog.error(e.getMessage());
        }
    }

    /**
     * True when no track exists or the track's start date differs from today. A track created
     * yesterday therefore makes the first fix today open a new one.
     */
    private boolean isTrackInvalid() {
        if (_Track_Id == 0)
            return true;
        else if (CurrentTrackDate.equalsIgnoreCase(OEDate.getDay()))
            return false;
        return true;
    }

    /**
     * Re-runs the settings check, makes sure the client and track exist, then closes the current
     * track id and logs the best fix under that same id.
     */
    public void CheckLocationUpdateStatus() {
        try {
            checkLocationSettings();
            if (fusedLocationClient == null)
                InitializegoogleApiLocationClient();
            CheckTrack();
            //Close Current Track
            _TrackDB.CloseTrack(_Track_Id);
            //Insert new Location
            _TrackLogger.Log(getBestLocation(), _Track_Id);
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Builds a request like the one InitializegoogleApiLocationClient registers (both branches
     * here allow 1000 ms updates) and asks the settings client whether the device can serve it.
     * setAlwaysShow shows the dialog without a "never" option.
     */
    public void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        LocationRequest mLocationRequest;
        if (location_priority.equalsIgnoreCase("PRIORITY_HIGH_ACCURACY")) {
            mLocationRequest = new LocationRequest.Builder(getLocationPriority(location_priority), 5000)
                    .setWaitForAccurateLocation(true)
                    .setMinUpdateIntervalMillis(1000)
                    .setMinUpdateDistanceMeters(tracking_distance)
                    .setMaxUpdateDelayMillis(tracking_duration)
                    .build();
        } else {
            mLocationRequest = new LocationRequest.Builder(getLocationPriority(location_priority), 5000)
                    .setWaitForAccurateLocation(false)
                    .setMinUpdateIntervalMillis(1000)
                    .setMinUpdateDistanceMeters(tracking_distance)
                    .setMaxUpdateDelayMillis(tracking_duration)
                    .build();
        }
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(mContext).checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows the task's failure as ApiException, so its status code
                    // can be inspected below.
                    task.getResult(ApiException.class);
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result.
                                // In onActivityResult().
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // The resolution dialog is shown only while the main activity is
                                // available; without it the request is dropped silently.
                                MainActivity activity = new AppScope(mContext).main();
                                if (activity != null)
                                    resolvable.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e ) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Acts only on resolvable failures other than RESOLUTION_REQUIRED, which the
                // completion listener above already handles, so the same failure never opens two
                // dialogs.
                if (e instanceof ResolvableApiException && ((ResolvableApiException) e).getStatusCode() != CommonStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        MainActivity activity = new AppScope(mContext).main();
                        if (activity != null)
                            resolvable.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendIntentException) {
                        // Ignore the error.
                    }
                }
            }
        });
        // For high-accuracy tracking Wi-Fi is switched on if it is off; failures such as a refused
        // permission are printed and ignored.
        if (getLocationPriority(location_priority) == Priority.PRIORITY_HIGH_ACCURACY) {
            try {
                WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    wm.setWifiEnabled(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Prompts for location settings only when GPS is off, the battery is above the low level and
     * tracking is on, so a low battery never triggers the prompt.
     */
    public void checkGPSStatus() {
        if (!isGpsEnabled() && !isBatteryLow() && isTrackingEnabled) {
            checkLocationSettings();
        }
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing. EXTRA_LEVEL is compared directly with 15, and a missing level (-1) counts as
     * low.
     */
    Boolean isBatteryLow() {
        // Get the current battery level
        Intent batteryStatus;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            batteryStatus = mContext.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
        } else {
            batteryStatus = mContext.registerReceiver(null, ifilter);
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int percentage = level;
        return percentage <= 15;
    }


    /**
     * Starts from defaults, applies the first application row, then lets a device row with
     * "override" set replace priority, duration, distance and the allowed radius. Check-in,
     * delivery and order radii below 100 fall back to 300, 200 and 200, so a configured
     * checkin_distance of 250 is kept and 50 becomes 300.
     */
    public void LoadTrackerProperties() {
        try {
            // Set before the row is read so a failed read still leaves a defined priority rather
            // than an empty one.
            location_priority = "PRIORITY_HIGH_ACCURACY";
            OEDataRow trackerProperties = new ApplicationDB(mContext).select().get(0);
            location_priority = trackerProperties.getString("gps_priority");
            tracking_duration = trackerProperties.getInt("min_duration");
            tracking_distance = trackerProperties.getInt("min_distance");
            if (trackerProperties.hasField("distance") && trackerProperties.getInt("distance") >= 100) {
                _AllowedDistance = trackerProperties.getInt("distance");
            } else _AllowedDistance = 1000;

            if (trackerProperties.hasField("checkin_distance") && trackerProperties.getInt("checkin_distance") >= 100) {
                _CheckinDistance = trackerProperties.getInt("checkin_distance");
            } else _CheckinDistance = 300;

            if (trackerProperties.hasField("delivery_distance") && trackerProperties.getInt("delivery_distance") >= 100) {
                delivery_distance = trackerProperties.getInt("delivery_distance");
            } else delivery_distance = 200;

            if (trackerProperties.hasField("order_distance") && trackerProperties.getInt("order_distance") >= 100) {
                order_distance = trackerProperties.getInt("order_distance");
            } else order_distance = 200;

            // The override copies its allowed radius only when it is at least 100; otherwise the
            // application-row value stands.
            OEDataRow deviceData = _DeviceDB.select().get(0);
            if (deviceData.hasField("override") && deviceData.getBoolean("override")) {
                location_priority = deviceData.getString("gps_priority");
                tracking_duration = deviceData.getInt("min_duration");
                tracking_distance = deviceData.getInt("min_distance");
                if (deviceData.hasField("distance") && deviceData.getInt("distance") >= 100) {
                    _AllowedDistance = deviceData.getInt("distance");
                }
            }
        } catch (Exception e) {
            aLog.error(e);
        }
        // Outside the try, so log_minDistance always matches tracking_distance, even after a
        // partial load.
        log_minDistance = tracking_distance;
    }

    /**
     * On launch, when no outlet is in memory, the outlet saved by setCheckIn is looked up by
     * "mid"; an empty saved id skips the lookup. Unless "disable_on_exit_checkout" is installed, a
     * restored outlet is checked out at once using the saved check-in time.
     */
    public void loadCheckedInOutlet() {
        if (checkedInOutlet == null) {
            PreferenceManager PrefManager = new PreferenceManager(mContext);
            String mid = PrefManager.getCheckedInOutlet();
            if (!mid.equalsIgnoreCase("")) {
                try {
                    checkedInOutlet = new RetailerDB(mContext).select(mid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // checkedInOutlet stays set after this checkout, so later fixes still refresh its
            // check-in time in updateOutletCheckinStatus.
            if (checkedInOutlet != null && !ModulesConfig.IsInstalled("disable_on_exit_checkout", mContext)) {
                boolean isVirtual = PrefManager.getIsVirtualCall();
                OEDataRow row = ConfigurableRetailerActionsFragment.checkActionsComplete(mContext, checkedInOutlet.getInt("id"), isVirtual);
                ConfigurableRetailerActionsFragment.updateCheckOut(mContext, row.getBoolean("totalMandatoryCheck"), PrefManager.getCheckedInTime(), "Checked out on Launch");
            }
        }
    }

}
