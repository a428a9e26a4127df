/*
 * Holds the sales officer's location tracks as a TrackDB table that extends the base track columns
 * with distance, beat plan, officer, a config JSON and a one-to-many link to
 * SalesOfficerTrackLogDB. syncUserTrack pulls the current user's tracks for this device from the
 * server. For each one it finds the matching local track created offline and swaps that track's
 * negative id for the server id, repointing LocationTracker when that track is the active one.
 * GetUnsyncedLogsTracks lists the tracks that still have log rows waiting to upload.
 */
package com.renroza.salesdiary.salesofficertrack;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.tracking.TrackDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesOfficerTrackDB extends TrackDB {
    public static final String TAG = "SalesOfficerTrackDB";
    public final static BaseLogger aLog = BaseLogger.getLogger(TAG);

    public SalesOfficerTrackDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Limits the pull to the current user, this device's id from DeviceDB, and start dates later
     * than OEDate.getDay().
     */
    public static void syncUserTrack(final Context context) throws Exception {
        final SalesOfficerTrackDB trackerDB = new SalesOfficerTrackDB(context);
        final DeviceDB dev = new DeviceDB(context);

        ODomain domain = new ODomain();
        domain.add("salesofficer_id", "=", OEUser.current(context).getUserId());
        domain.add("device_id", "=", Integer.valueOf(dev.GetDeviceID(context)));
        domain.add("start_date", ">", OEDate.getDay());
        trackerDB.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                JSONArray array = odooResult.getSyncRecordsJSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tobj = array.getJSONObject(i);
                    //find track exists
                    List<OEDataRow> rows = trackerDB.select("id<0 and salesofficer_id=? and device_id=? and date(start_date)=date(?)",
                            new String[]{tobj.getInt("salesofficer_id") + "", tobj.getInt("device_id") + "", tobj.getString("start_date")},
                            null, null, null, null);
                    // When several local rows match, only the first one returned is updated.
                    if (rows.size() > 0) {
                        OEDataRow row = rows.get(0);
                        OEValues values = new OEValues();
                        values.put("start_date", tobj.getString("start_date"));
                        // Defaults to 0 when the server record has no distance or it cannot be
                        // read as a double, so the update still runs.
                        double distance = 0;
                        try {
                            if(tobj.has("distance")) {
                                distance = tobj.getDouble("distance");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        values.put("distance", distance);
                        // Overwrites the local negative id with the server id. Log rows that
                        // reference the old track id are not touched here.
                        values.put("id", tobj.getInt("id"));
                        trackerDB.update(values, row.getInt("id"));
                        // If the running tracker still holds the old local id, it is switched to
                        // the server id so later log rows attach to the synced track.
                        if(row.getInt("id").equals(LocationTracker.getInstance().get_Track_Id())) {
                            LocationTracker.getInstance().set_Track_Id(tobj.getInt("id"));
                        }
                    }
                }
                return false;
            }
        });
    }


    @Override
    public String getTableName() {
        return "retail_so_track";
    }

    @Override
    public String getModelName() {
        return "retail.so.tracks";
    }

    /**
     * Adds these columns to those from TrackDB, so the base track fields stay first.
     * so_track_log_ids is resolved through the track_id column of the log table.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = super.getModelColumns();
        cols.add(new OEColumn("distance", "Track distance", BaseFields.numeric()));
        cols.add(new OEColumn("beat_plan_id", "Beat Plan", BaseFields.manyToOne(new BeatPlanDB(mContext)), 1536));
        cols.add(new OEColumn("salesofficer_id", "Sales Officer", BaseFields.manyToOne(new ResUsersDB(mContext)), 512));
        cols.add(new OEColumn("so_track_log_ids", "Track Logs", BaseFields.oneToMany(new SalesOfficerTrackLogDB(mContext), "track_id"), 1));
        cols.add(new OEColumn("config_json","config json", BaseFields.json()));
        return cols;
    }

    /**
     * Returns each track id once (GROUP BY) that has at least one log row with sync_status 1. The
     * WHERE clause on the log side drops tracks that have no logs. It returns an empty list when
     * nothing matches, and the cursor is closed before returning.
     */
    public List<Integer> GetUnsyncedLogsTracks() {
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = this.RawQuery("SELECT t.id FROM retail_so_track t LEFT JOIN retail_so_track_log l ON t.id=l.track_id WHERE l.sync_status=1 GROUP BY t.id");
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ids;
    }

    @Override
    public String DefaultGroupKey() {
        return "start_date";
    }
}
