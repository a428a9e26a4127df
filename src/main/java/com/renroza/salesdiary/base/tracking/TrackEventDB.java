/*
 * Base for event tables whose rows carry the current track and device location, grouped by
 * track_id. The static InsertCurrentLocationData fills a caller's values with the track id, the
 * best known position and the device time. GetLocation wraps it to return a fresh value set.
 */
package com.renroza.salesdiary.base.tracking;

import android.content.Context;
import android.location.Location;

import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public abstract class TrackEventDB extends OEDatabase {
    protected Context mContext;

    public TrackEventDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    /**
     * The position recorded is the one known before forceLocationUpdate is called, so any refresh
     * it triggers can only serve later calls. When no location is available, latitude, longitude
     * and provider are left out, while track_id and device_time are still set.
     */
    public static void InsertCurrentLocationData(OEValues values) throws Exception {
        LocationTracker.getInstance().CheckTrack();
        values.put("track_id", LocationTracker.getInstance().get_Track_Id());
        Location location = LocationTracker.getInstance().getBestLocation();
        LocationTracker.getInstance().forceLocationUpdate();
        if (location != null) {
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("provider", location.getProvider());
        }
        values.put("device_time", OEDate.getDate());
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Rebuilds the inherited mColumns list on each call.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("track_id", "Track", BaseFields.manyToOne(new SalesOfficerTrackDB(mContext)), 2));
        mColumns.add(new OEColumn("latitude", "Latitude", BaseFields.numeric(), 2));
        mColumns.add(new OEColumn("longitude", "Longitude", BaseFields.numeric(), 2));
        mColumns.add(new OEColumn("device_time", "Device Time", BaseFields.datetime(), 2));
        mColumns.add(new OEColumn("provider", "Provider", BaseFields.varchar(20), 2));
        return mColumns;
    }
    @Override
    public String DefaultGroupKey(){
        return "track_id";
    }
    @Override
    public boolean isTrackEvent(){
        return true;
    }

    public OEValues GetLocation() throws Exception {
        OEValues vals = new OEValues();
        InsertCurrentLocationData(vals);
        return vals;
    }


}
