/*
 * Stores one track row per user per UTC day, linked to a device, and later stamps its end time or
 * beat plan. CreateNew returns today's existing track for the current user or inserts a new one,
 * so repeated calls on the same day reuse one id. CloseTrack and UpdateCurrentTrackBeatPlan then
 * update that row by id. mUser is filled by CreateNew and stays null until it first runs.
 */
package com.renroza.salesdiary.base.tracking;

import android.annotation.SuppressLint;
import android.content.Context;

import com.renroza.salesdiary.device.DeviceDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TrackDB extends OEDatabase {
    protected Context mContext;
    OEUser mUser =null;
    public TrackDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> Cols = new ArrayList<>();
        Cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        Cols.add(new OEColumn("start_date", "Start date", BaseFields.datetime()));
        Cols.add(new OEColumn("end_date", "End Date", BaseFields.datetime()));
        Cols.add(new OEColumn("device_id", "Device", BaseFields.manyToOne(new DeviceDB(mContext)), 1024));
        return Cols;
    }
    /**
     * The lookup compares the day of start_date, taken with SQLite strftime, against today's date
     * formatted in UTC, and returns the id of the first matching row. When no row matches, it
     * inserts one with a fresh id, a name of the form username_TrackName_day, and start_date in
     * UTC. The day in the name uses the device's default time zone, so near midnight it can differ
     * from the UTC day used by the lookup.
     */
    public int CreateNew(int DeviceId,String TrackName) throws Exception {
        @SuppressLint("SimpleDateFormat") DateFormat dateformatone = new SimpleDateFormat(OEDate.androidDayFormat);
        @SuppressLint("SimpleDateFormat") DateFormat YMDFormat = new SimpleDateFormat(OEDate.androidDayFormat);
        @SuppressLint("SimpleDateFormat") DateFormat UTCformat = new SimpleDateFormat(OEDate.androidFormat);
        UTCformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        YMDFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = Calendar.getInstance().getTime();

        mUser = OEUser.current(mContext);
        int UserId = mUser.getUserId();
        List<OEDataRow> rs = select(" salesofficer_id = ? and  strftime('%Y-%m-%d',start_date) = ? ",new String[]{UserId+"",YMDFormat.format(date)});
        int TrackId = 0;
        if (rs.size() >0){
            TrackId = rs.get(0).getInt("id");
        }else
        {
            TrackId = getNewId();
            OEValues values = new OEValues();
            values.put("id", TrackId);
            values.put("name", mUser.getUsername() + "_" + TrackName + "_" + dateformatone.format(date));
            values.put("start_date", UTCformat.format(date));
            values.put("salesofficer_id", UserId);
            values.put("device_id", DeviceId);
            create(values);
        }
        return TrackId;
    }
    /**
     * Sets end_date to the current UTC time; a null TrackId throws when it is unboxed.
     */
    public void CloseTrack(Integer TrackId) throws Exception {
        OEValues values = new OEValues();
        values.put("end_date", OEDate.getUTCDate());
        update(values, TrackId.intValue());
    }

    public void UpdateCurrentTrackBeatPlan(int PlanId,int TrackId) throws Exception {
        OEValues values = new OEValues();
        values.put("beat_plan_id", PlanId);
        update(values, TrackId);
    }
    @Override
    public String getModelName() {
        return null;
    }
}
