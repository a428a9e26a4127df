/*
 * Replaces the platform Geocoder with a shadow that returns whatever list the test stored last.
 * The test then checks which address LocationTracker.getLocationAddress picks from a partial
 * address followed by a full one, from the partial address alone, and from an empty list.
 */
package com.renroza.salesdiary.base.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Reverse geocoding keeps the first address that names both an area and a locality. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = LocationTrackerTest.Results.class)
public class LocationTrackerTest {

    /** The platform geocoder answering a fixed list. */
    @Implements(Geocoder.class)
    public static class Results {
        /**
         * This is static so the test can swap it between calls. The shadow ignores the coordinates
         * and maxResults and returns this list as it stands.
         */
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    private static Address address(String area, String locality) {
        Address a = new Address(Locale.getDefault());
        a.setAdminArea(area);
        a.setLocality(locality);
        return a;
    }

    @Test
    public void reverseGeocodingPrefersAFullAddress() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // partial has no locality, so only full names both an area and a locality.
        Address partial = address("Karnataka", null), full = address("Karnataka", "Bengaluru");
        Results.answer = Arrays.asList(partial, full);
        assertEquals(full, LocationTracker.getLocationAddress(context, 13.03, 77.59));

        Results.answer = Collections.singletonList(partial);
        // If the list has no full address, the only address is still returned rather than null.
        assertEquals(partial, LocationTracker.getLocationAddress(context, 13.03, 77.59));

        Results.answer = Collections.emptyList();
        // An empty geocoder answer gives null.
        assertNull(LocationTracker.getLocationAddress(context, 13.03, 77.59));
    }
}
