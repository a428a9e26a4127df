package com.renroza.salesdiary.login;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * The device's last known position for lead registration, with the address parts the geocoder
 * gives for it. latitude and longitude stay 0.0 when no position is known.
 */
public class CurrentLocation {
    public double latitude, longitude;
    private boolean isGPSTrackingEnabled = false;

    /**
     * Reads the last fix of the GPS provider, else of the network provider. Tracking counts as
     * enabled when either provider is on.
     */
    public CurrentLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        isGPSTrackingEnabled = isGPS || isNetwork;
        try {
            Location location = null;
            if (isGPS) {
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && isNetwork) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public boolean getIsGPSTrackingEnabled() {
        return isGPSTrackingEnabled;
    }

    /**
     * The geocoder's first address for the position, or null when there is none.
     */
    private Address getAddress(Context context) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getCountryName(Context context) {
        Address address = getAddress(context);
        return address != null ? address.getCountryName() : null;
    }

    public String getLocality(Context context) {
        Address address = getAddress(context);
        return address != null ? address.getLocality() : null;
    }

    public String getPostalCode(Context context) {
        Address address = getAddress(context);
        return address != null ? address.getPostalCode() : null;
    }

    public String getAddressLine(Context context) {
        Address address = getAddress(context);
        return address != null ? address.getAddressLine(0) : null;
    }

    public String getState(Context context) {
        Address address = getAddress(context);
        return address != null ? address.getAdminArea() : null;
    }
}
