/*
 * Stores GPS log rows for sales officer tracks and keeps them small. Log classifies each fix as
 * "bad", "low" or untyped from its coordinates, decimal precision and accuracy before inserting
 * it. CompressTrackLogData first moves unsynced bad (and optionally low) rows into the track's
 * config_json "track_logs" array. It then folds the remaining unsynced rows into the "log" JSON of
 * the newest row and deletes the rest. Finally it writes a distance recomputed over all the
 * track's points back to SalesOfficerTrackDB. The private helpers supply the distance maths and
 * duplicate-point checks.
 */
package com.renroza.salesdiary.salesofficertrack;

import android.content.Context;
import android.location.Location;

import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.tracking.TrackLogDB;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesOfficerTrackLogDB extends TrackLogDB {


    public SalesOfficerTrackLogDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "retail_so_track_log";
    }

    @Override
    public String getModelName() {
        return "retail.so.track.logs";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        List<OEColumn> cols = super.getModelColumns();
        cols.add(new OEColumn("track_id", "track_id", BaseFields.manyToOne(new SalesOfficerTrackDB(mContext)), 2));
        cols.add(new OEColumn("type", "type", BaseFields.varchar(32), 1));
        return cols;
    }

    /**
     * Counts digits after the decimal point in the String.valueOf form. For example, 12.97 gives
     * "97", which is 2, and 77.5946 gives 4. It returns 0 if the string handling throws.
     */
    public static int CheckDecimalCount(double v) {
        try {
            String valueStr = String.valueOf(v);
            return valueStr.substring(valueStr.indexOf('.') + 1).length();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * A track_id of 0 writes nothing. A null location still writes a row, with null coordinates
     * and type "bad", so gaps in the fix stream are recorded.
     */
    public void Log(Location location, int track_id) throws Exception {
        if (track_id == 0)
            return;
        if (location != null) {
            OEValues values = new OEValues();
            values.put("id", getNewId());
            values.put("track_id", track_id);
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("device_time", OEDate.getDate());
            values.put("provider", getProviderInfo(location));
            values.put("battery", getBatteryLevel(mContext));
            // A fix at exactly 0,0 is treated as invalid.
            if (location.getLatitude() == 0 && location.getLongitude() == 0) {
                values.put("type", "bad");
            } else {
                int latDecibelCount = CheckDecimalCount(location.getLatitude());
                int lonDecibelCount = CheckDecimalCount(location.getLongitude());
                // If both coordinates have fewer than 3 decimals, the fix is "low" regardless of
                // accuracy. Otherwise it is "low" only when accuracy is missing or above
                // LocationTracker._AccuracyThreshold, and a good fix gets no type. For example,
                // 12.97/77.5946 has one coordinate with 4 decimals, so it falls through to the
                // accuracy check.
                if (!(latDecibelCount < 3 && lonDecibelCount < 3)) {
                    if ((!location.hasAccuracy()) || location.getAccuracy() > LocationTracker._AccuracyThreshold) {
                        values.put("type", "low");
                    }
                }
                else {
                    values.put("type", "low");
                }
            }
            create(values);
        } else {
            OEValues values = new OEValues();
            values.put("id", getNewId());
            values.put("track_id", track_id);
            values.put("latitude", null);
            values.put("longitude", null);
            values.put("device_time", OEDate.getDate());
            values.put("provider", FetchProviderInfo());
            values.put("battery", getBatteryLevel(mContext));
            values.put("type", "bad");
            create(values);
        }
    }

    /**
     * The order matters. Bad rows are removed before the merge step so they are not folded into
     * the "log" array, and the distance is recomputed only after both deletions.
     */
    public void CompressTrackLogData(int track_id) throws Exception {
        boolean removeLowAccuracy = ModulesConfig.IsInstalled("feature_remove_low_accuracy", mContext);
        SalesOfficerTrackDB trackDB = new SalesOfficerTrackDB(mContext);
        OEDataRow track = trackDB.select(track_id);
        // Only rows with sync_status 1 are compressed. Low-accuracy rows are included only when
        // the "feature_remove_low_accuracy" module is installed.
        String where = "sync_status=1 and track_id=" + track_id;

        if (removeLowAccuracy) {
            where += " and type in ('bad','low')";
        } else {
            where += " and type='bad'";
        }

        List<OEDataRow> bad_log_rows = selectRaw(where);

        JSONArray final_track_logs = new JSONArray();
        JSONObject config_json = new JSONObject();
        // Nothing is compressed for a single bad row. With two or more, the existing track_logs
        // entries are copied first so new entries are appended after them.
        if (bad_log_rows.size() > 1) {
            try {
                if (track.hasField("config_json")) {
                    config_json = track.getJSON("config_json");
                    if (config_json.has("track_logs")) {
                        JSONArray old_track_logs = config_json.getJSONArray("track_logs");
                        if (old_track_logs.length() > 0) {
                            for (int i = 0; i < old_track_logs.length(); i++) {
                                final_track_logs.put(old_track_logs.get(i));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            for (OEDataRow log : bad_log_rows) {
                JSONObject config = new JSONObject();
                // Only "low" rows keep their coordinates here, under the keys "lat" and "lbg".
                // Every entry keeps its time in milliseconds, its battery and its provider.
                if (log.hasField("type") && log.getString("type").contains("low")) {
                    config.put("lat", log.getDouble("latitude"));
                    config.put("lbg", log.getDouble("longitude"));
                }
                config.put("t", OEDate.getDateTimeInMilis(log.getString("device_time")));
                config.put("b", log.getFloat("battery"));
                config.put("p", log.getString("provider"));
                final_track_logs.put(config);
            }
            // Reuses the same WHERE clause so that exactly the rows just summarised are deleted.
            String sql = "DELETE FROM retail_so_track_log WHERE " + where;
            ExecuteQuery(sql);
        }
        // Rows come newest first, so index 0 is the row that keeps the merged "log" array, and the
        // entries that follow run from newer to older.
        List<OEDataRow> rows = select(" sync_status = ? and track_id=?", new String[]{OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal() + "", track_id + ""}, null, null, "id desc ", null);
        if (rows.size() > 1) {
            JSONArray array = new JSONArray();
            //last log
            JSONObject last_log = new JSONObject();
            last_log.put("lat", rows.get(0).getDouble("latitude"));
            last_log.put("lng", rows.get(0).getDouble("longitude"));
            last_log.put("b", rows.get(0).getString("battery"));
            last_log.put("t", OEDate.getDateTimeInMilis(rows.get(0).getString("device_time")));
            String ids = "";
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                try {
                    OEDataRow m = rows.get(i);
                    // When the newest row already holds a "log" array from an earlier pass, its
                    // entries are carried over, and last_log becomes the final entry so duplicates
                    // are checked against it.
                    if (i == 0 && m.hasField("log")) {
                        JSONArray marray = new JSONArray(m.getString("log"));
                        for (int j = 0; j < marray.length(); j++) {
                            array.put(marray.getJSONObject(j));
                            last_log = marray.getJSONObject(j);
                        }
                    } else if (m.hasField("latitude") && m.hasField("longitude")) {
                        // Rows at 0,0 are left out, and a point identical to the previous kept
                        // point is skipped.
                        if (m.getDouble("latitude") != 0 || m.getDouble("longitude") != 0) {
                            JSONObject config = new JSONObject();
                            config.put("lat", m.getDouble("latitude"));
                            config.put("lng", m.getDouble("longitude"));
                            config.put("b", m.getString("battery"));
                            config.put("t", OEDate.getDateTimeInMilis(m.getString("device_time")));
                            if (!SameAsPreviousLog(last_log, config)) {
                                array.put(config);
                                last_log = config;
                            }
                        }
                    }
                    // Skips index 0 so the surviving row is never deleted. For ids 10, 9 and 8
                    // this builds ",9,8", and the substring(1) below turns it into "9,8".
                    if (count > 0) {
                        ids += "," + m.getInt("id");
                    }
                    count++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            OEValues values = new OEValues();
            values.put("log", array);
            update(values, rows.get(0).getInt("id"));
            if (ids.length() > 1) {
                ExecuteQuery("DELETE FROM retail_so_track_log WHERE id in (" + ids.substring(1) + ")");
            }
        }
        // The track is updated whenever any rows remain or any summary entries exist. config_json
        // is replaced only when there are new track_logs entries.
        if (rows.size() > 0 || final_track_logs.length() > 0) {
            OEValues __values = new OEValues();
            __values.put("distance", recomputeTrackDistance(track_id));
            if (final_track_logs.length() > 0) {
                config_json.put("track_logs", final_track_logs);
                __values.put("config_json", config_json);
            }
            trackDB.update(__values, track_id);
        }

    }

    /**
     * Builds the point list in device_time order from each row's own latitude/longitude followed
     * by the entries in its "log" array. It sums the distances between consecutive points. If an
     * exception occurs, the sum reached so far is returned.
     */
    private double recomputeTrackDistance(int track_id) {
        double distance = 0;
        try {
            List<OEDataRow> rows = selectRaw("track_id = " + track_id + " order by device_time asc");
            if (rows.size() > 0) {
                JSONArray array = new JSONArray();

                for (int i = 0; i < rows.size(); i++) {
                    OEDataRow m = rows.get(i);
                    if (m.hasField("latitude")) {
                        JSONObject config = new JSONObject();
                        config.put("lat", m.getDouble("latitude"));
                        config.put("lng", m.getDouble("longitude"));
                        array.put(config);
                    }
                    if (m.hasField("log")) {
                        JSONArray carray = new JSONArray(m.getString("log"));
                        for (int j = 0; j < carray.length(); j++) {
                            JSONObject cloc = carray.getJSONObject(j);
                            if (cloc.has("lat")) {
                                JSONObject config = new JSONObject();
                                config.put("lat", cloc.getDouble("lat"));
                                config.put("lng", cloc.getDouble("lng"));
                                array.put(config);
                            }
                        }
                    }
                }
                // At least two points are needed. For three points A, B and C, the result is
                // distance(A,B) plus distance(B,C).
                if (array.length() > 1) {
                    JSONObject location1 = new JSONObject(), location2;
                    location1.put("lat", array.getJSONObject(0).getDouble("lat"));
                    location1.put("lng", array.getJSONObject(0).getDouble("lng"));
                    for (int i = 1; i < array.length(); i++) {
                        location2 = array.getJSONObject(i);
                        distance += getDistanceBetween(location1, location2);
                        location1 = location2;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return distance;
    }

    /**
     * Wraps the two lat/lng pairs in Location objects and uses distanceTo, which gives metres. It
     * returns 0 if either object lacks a key.
     */
    private float getDistanceBetween(JSONObject location1, JSONObject location2) {
        try {
            Location __location1 = new Location("");
            Location __location2 = new Location("");
            __location1.setLatitude(location1.getDouble("lat"));
            __location1.setLongitude(location1.getDouble("lng"));

            __location2.setLatitude(location2.getDouble("lat"));
            __location2.setLongitude(location2.getDouble("lng"));

            return __location1.distanceTo(__location2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Compares lat and lng by exact double equality. A null last_log never counts as a duplicate.
     */
    private boolean SameAsPreviousLog(JSONObject last_log, JSONObject config) throws JSONException {
        if (last_log == null)
            return false;
        return last_log.getDouble("lat") == config.getDouble("lat")
                && last_log.getDouble("lng") == config.getDouble("lng");
    }
}
