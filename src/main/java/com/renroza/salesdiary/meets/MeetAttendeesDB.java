package com.renroza.salesdiary.meets;

import android.content.Context;

import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Local table meet_attendees mirroring the meet.attendees model: the hosts, attendees and
 * prospects of a meet. partner_id holds a retailer, distributor, project, influencer or contact id
 * as partner_type says; leads go in lead_id and users in user_id.
 */
public class MeetAttendeesDB extends OEDatabase {

    public MeetAttendeesDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Pushes pending attendees whose meet, partner and lead are already on the server, as
     * MeetsDB.PerformUpload does.
     */
    public void PerformUpload() throws Exception {
        JSONObject attendeeJSON = SelectForUpload(" (partner_id is null or partner_id > 0) and " +
                " (lead_id is null or lead_id > 0)  and  " +
                " (meeting_id is null or meeting_id > 0) ", null);
        if (attendeeJSON != null) {
            getOEInstance().PushToServer(attendeeJSON);
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("meeting_id", "Meet", BaseFields.manyToOne(new MeetsDB(mContext)), 512));
        List<SpinnerObject> roles = new ArrayList<>();
        roles.add(new SpinnerObject("host", "Host"));
        roles.add(new SpinnerObject("attendee", "Attendee"));
        roles.add(new SpinnerObject("prospect", "Prospect"));
        mColumns.add(new OEColumn("role", "Role", BaseFields.Selection(roles)));
        mColumns.add(new OEColumn("attendance", "Attendance", BaseFields.bool()));
        mColumns.add(new OEColumn("partner_id", "Partner ID", BaseFields.integer()));
        mColumns.add(new OEColumn("partner_type", "Partner Type", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("lead_id", "Lead", BaseFields.manyToOne(new LeadsDB(mContext)), 1024));
        mColumns.add(new OEColumn("user_id", "User", BaseFields.manyToOne(new ResUsersDB(mContext)), 1024));
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "role";
    }

    @Override
    public String getModelName() {
        return "meet.attendees";
    }

    @Override
    public String getTableName() {
        return "meet_attendees";
    }
}
