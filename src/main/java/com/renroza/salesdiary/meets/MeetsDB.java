/*
 * Keeps the local partner_meet table in step with the server's partner.meet model and declares the
 * table's columns. Every sync entry point uploads first: meets, then attendees whose references
 * already have server ids, then attendees that were flagged with errors. Downloads then pull meets
 * by user and write_date. Next they pull attendees tied to known partners, leads, meets or team
 * members. Any meets those attendees name that were not already pulled are fetched too. Each batch
 * of meet ids is passed to performMeetGallerySyncData, which pushes pending images and pulls
 * gallery rows for those meets, and old local rows are pruned by age.
 */
package com.renroza.salesdiary.meets;

import android.content.Context;
import android.util.Log;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static methods drive the sync across the meet, attendee and gallery tables, while the instance
 * methods only describe the schema used by the base database class.
 */
public class MeetsDB extends OEDatabase {

    /**
     * Pending local changes are pushed before pulling, so that new meets already carry server ids
     * when the download pass runs.
     */
    public static void PerformSyncData(final Context context) throws Exception {
        PerformUpload(context);
        PerformDownload(context);
    }

    /**
     * Refreshes one meet by its server id. It uploads first, then pulls the meet and its
     * attendees, then pulls any further meets those attendees reference.
     */
    public static void PerformSingleMeetSync(final Context context, int meet_id) throws Exception {
        PerformUpload(context);

        final MeetsDB meetsDB = new MeetsDB(context);
        ODomain domain = new ODomain();
        domain.add("id", "=", meet_id);
        final List<Object> syncedMeets = new ArrayList<>();
        // The callback collects the id of each returned record, so syncedMeets holds only meets
        // the server actually sent, and gallery rows are synced for exactly those.
        meetsDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                JSONArray records = result.getSyncRecordsJSONArray();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject jsonObject = records.getJSONObject(i);
                    if (jsonObject.has("id")) {
                        syncedMeets.add(jsonObject.getInt("id"));
                    }
                }
                performMeetGallerySyncData(context, syncedMeets);
                return true;
            }
        });
        MeetAttendeesDB meetAttendees = new MeetAttendeesDB(context);
        ODomain domainAttendees = new ODomain();
        domainAttendees.add("meeting_id", "=", meet_id);
        final List<Object> attendeeMeets = new ArrayList<>();
        // The domain was just given a meeting_id clause, so this check always passes here.
        if (domainAttendees.getObject().size() > 0)
            meetAttendees.getOEInstance().PullFromServer(domainAttendees, true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray records = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject jsonObject = records.getJSONObject(i);
                        // Only attendees whose meet was not in the first pull are kept. With
                        // syncedMeets [7] and attendees on meets 7, 9 and 9, attendeeMeets becomes
                        // [9, 9], because contains is checked against syncedMeets only.
                        if (jsonObject.has("meeting_id") && !syncedMeets.contains(jsonObject.getInt("meeting_id"))) {
                            attendeeMeets.add(jsonObject.getInt("meeting_id"));
                        }
                    }
                    return true;
                }
            });
        if (attendeeMeets.size() > 0) {
            ODomain meet_domain = new ODomain();
            meet_domain.add("id", "in", attendeeMeets);
            meetsDB.getOEInstance().PullFromServer(meet_domain);
            ODomain assist_domain = new ODomain();
            assist_domain.add("meeting_id", "in", attendeeMeets);
            meetAttendees.getOEInstance().PullFromServer(assist_domain);
            performMeetGallerySyncData(context, attendeeMeets);
            deleteOldData(context);
        }
        // Removes local attendee rows created more than 60 days back unless they are still draft;
        // this runs whether or not extra meets were fetched.
        meetAttendees.RemoveDataRaw("create_time < '" + OEDate.getDateBefore(60) + "' and sync_status != 'draft' ");
    }

    /**
     * Meets go up before attendees because the callback rewrites attendee rows that point at
     * locally created meets, and those rows can only pass the attendee filter below after that
     * rewrite.
     */
    public static void PerformUpload(final Context mContext) throws Exception {
        final MeetsDB dbHelper = new MeetsDB(mContext);
        JSONObject jsonObject = dbHelper.SelectForUpload();
        // A null result means nothing is pending, so the meet push and its gallery sync are
        // skipped entirely.
        if (jsonObject != null) {
            dbHelper.getOEInstance().PushToServer(jsonObject, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    List<Object> syncedIds = new ArrayList<>();
                    JSONArray records = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < records.length(); i++) {

                        JSONObject jsonObject = records.getJSONObject(i);
                        // A failed record has text containing "error" in new_id; such records are
                        // left out, so only meets the server saved get their dependents remapped
                        // and their images synced.
                        if (!jsonObject.getString("new_id").contains("error")) {
                            // A negative old_id marks a meet created offline. For example, old_id
                            // -5 with new_id 42 makes every attendee and gallery row on meeting -5
                            // point at 42.
                            if (jsonObject.getInt("old_id") < 0) {
                                UpdateMeetDependents(mContext, jsonObject.getInt("old_id"), jsonObject.getInt("new_id"));
                            }
                            syncedIds.add(jsonObject.getInt("new_id"));
                        }
                    }
                    performMeetGallerySyncData(mContext, syncedIds);
                    return true;
                }
            });
        }

        MeetAttendeesDB meetAttendeesDB = new MeetAttendeesDB(mContext);
        // Attendees whose partner, lead or meeting is still a negative local id are held back. An
        // attendee on meeting -5 stays local until UpdateMeetDependents rewrites it to the server
        // id.
        JSONObject attendeeJSON = meetAttendeesDB.SelectForUpload(" (partner_id is null or partner_id > 0) and " +
                " (lead_id is null or lead_id > 0)  and  " +
                " (meeting_id is null or meeting_id > 0) ", null);
        if (attendeeJSON != null) {
            meetAttendeesDB.getOEInstance().PushToServer(attendeeJSON);
        }
        // Runs after the normal attendee push, so records pushed just above are not picked up
        // twice in the same pass.
        UploadErrorMeetAttendees(mContext);
    }


    /**
     * Re-sends attendee rows whose sync_status is SYNCED but whose error_status is not empty,
     * using the same rule that all references must be server ids. The status is passed as the enum
     * ordinal in string form, matching how the column is compared here.
     */
    public static void UploadErrorMeetAttendees(Context mContext) throws Exception {
        MeetAttendeesDB meetAttendeesDB = new MeetAttendeesDB(mContext);
        JSONObject attendeeJSON = meetAttendeesDB.SelectErrorUpload(true, false, true, " (partner_id is null or partner_id > 0) and " +
                " (lead_id is null or lead_id > 0)  and  " +
                " (meeting_id is null or meeting_id > 0)  and " +
                "sync_status=? and error_status!=''", new String[]{SYNC_STATUS.SYNCED.ordinal() + ""});
        if (attendeeJSON != null) {
            meetAttendeesDB.getOEInstance().PushToServer(attendeeJSON);
        }

    }

    /**
     * Does nothing when no server helper is available. Otherwise it pushes unsent images, then
     * pulls gallery rows for the given meeting ids, then calls RemoveOldData with 30. The returned
     * text is the same constant in every case.
     */
    public static String performMeetGallerySyncData(Context context, List<Object> syncedIds) throws Exception {
        MeetGalleryDB galleryDB = new MeetGalleryDB(context);
        OEHelper oe = galleryDB.getOEInstance();
        if (oe != null)
        {
            JSONObject jsonSyncUpload = galleryDB.SelectForUpload();
            // The data array is rebuilt through FileHelper using each row's local_path column
            // before it is pushed.
            if (jsonSyncUpload != null) {
                JSONArray data = (JSONArray) jsonSyncUpload.get("data");
                data = FileHelper.addAttachmentData(context, data, "local_path", "",galleryDB);
                jsonSyncUpload.put("data", data);
            }
            if (jsonSyncUpload != null) {
                oe.PushToServer(jsonSyncUpload);
            }
            ODomain domain = new ODomain();
            domain.add("meeting_id", "in", syncedIds);
            galleryDB.getOEInstance().PullFromServer(domain);
            galleryDB.RemoveOldData(30);
        }
        return "Sale Expense Sync Complete";
    }


    /**
     * Moves attendee and gallery rows from a local meet id to its server id and marks them
     * UN_SYNCED, so the next upload sends the new link. Equal ids need no change.
     */
    private static void UpdateMeetDependents(Context mContext, int meetId, Integer updatedId) {
        try {
            if (meetId != updatedId) {
                OEValues vals = new OEValues();
                vals.put("meeting_id", updatedId);
                MeetAttendeesDB meetAttendeesDB = new MeetAttendeesDB(mContext);
                meetAttendeesDB.update(vals, "meeting_id = ?", new String[]{meetId + ""}, SYNC_STATUS.UN_SYNCED);

                OEValues valsImage = new OEValues();
                valsImage.put("meeting_id", updatedId);
                MeetGalleryDB meetGalleryDB = new MeetGalleryDB(mContext);
                meetGalleryDB.update(valsImage, "meeting_id = ?", new String[]{meetId + ""}, SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SaleExpenseservice", e.toString());
        }
    }

    /**
     * Pulls meets changed since the last sync, then related attendees, then any meets those
     * attendees name that were not yet fetched.
     */
    public static void PerformDownload(final Context context) throws Exception {
        final MeetsDB meetsDB = new MeetsDB(context);
        ODomain domain = new ODomain();

        //****** Team leads fetch the meets of all team members *****///

        SalesTeamDB salesTeamDB = new SalesTeamDB(context);
        // A team lead pulls meets for every member id from ResUsersDB. When that list is null or
        // empty, the lead falls back to their own meets, like any other user.
        if (salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId())) {

            ResUsersDB resUsersDB = new ResUsersDB(context);
            List<Integer> team_ids = resUsersDB.getMembersList();
            if (team_ids != null && team_ids.size() > 0) {
                domain.add("user_id", "in", team_ids);
            } else {
                domain.add("user_id", "=", OEUser.current(context).getUserId());
            }
        } else {
            domain.add("user_id", "=", OEUser.current(context).getUserId());
        }


        //******** Meets changed since the last sync *******/////

        String lastUpdateTime = meetsDB.getLastUpdatedTime();
        // An empty value or the default starting date means no earlier sync, so the window is
        // limited to the last 90 days instead of the whole history.
        if (lastUpdateTime.equalsIgnoreCase("") || lastUpdateTime.equalsIgnoreCase(OEDate.androidStartingDate)){
            lastUpdateTime = OEDate.getDateBefore(90);
        }
        if (lastUpdateTime.length() > 0)
            domain.add("write_date", ">", lastUpdateTime);
        final List<Object> syncedMeets = new ArrayList<>();
        meetsDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                JSONArray records = result.getSyncRecordsJSONArray();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject jsonObject = records.getJSONObject(i);
                    if (jsonObject.has("id")) {
                        syncedMeets.add(jsonObject.getInt("id"));
                    }
                }
                performMeetGallerySyncData(context, syncedMeets);
                // Pruning runs inside the callback, after gallery sync for the pulled meets, and
                // passes 100 to RemoveOldData.
                meetsDB.RemoveOldData(100);
                return true;
            }
        });

        //***** Attendees linked to synced partners, leads, meets or team members ******//

        MeetAttendeesDB meetAttendees = new MeetAttendeesDB(context);
        ODomain domainAttendees = new ODomain();
        // Attendees use the same cutoff as meets, so both tables cover the same window.
        domainAttendees.add("write_date", ">", lastUpdateTime);
        ODomain or_domain = new ODomain();
        // Retailers, influencers, projects and distributors are all matched through the attendee's
        // partner_id, so their synced ids are merged into one list.
        List<Object> ids = new ArrayList<>();
        RetailerDB retailersDB = new RetailerDB(context);
        ids.addAll(retailersDB.getSyncedIds());

        InfluencersDB influencersDB = new InfluencersDB(context);
        ids.addAll(influencersDB.getSyncedIds());

        ProjectsDB projectsDB = new ProjectsDB(context);
        ids.addAll(projectsDB.getSyncedIds());

        DistributorDB distributorDB = new DistributorDB(context);
        ids.addAll(distributorDB.getSyncedIds());
        if (ids.size() > 0)
            or_domain.add("partner_id", "in", ids);
        LeadsDB leadsDB = new LeadsDB(context);
        List<Object> lead_ids = leadsDB.getSyncedIds();
        if (lead_ids.size() > 0)
            or_domain.add("lead_id", "in", lead_ids);
        if (syncedMeets.size() > 0)
            or_domain.add("meeting_id", "in", syncedMeets);
        ResUsersDB resUsersDB = new ResUsersDB(context);
        List<Integer> team_ids = resUsersDB.getMembersList();
        if (team_ids.size() > 0)
            or_domain.add("user_id", "in", team_ids);

        // Two or more clauses are wrapped in an "or" node. A single clause is added directly. For
        // example, if only leads have synced ids, the filter becomes write_date > cutoff AND
        // lead_id in those ids; if no list has entries, only the write_date filter remains.
        if (or_domain.getObject().size() > 1)
            domainAttendees.add("", "or", or_domain);
        else if (or_domain.getObject().size() == 1)
            domainAttendees.add(or_domain.getObject().get(0));

        final List<Object> attendeeMeets = new ArrayList<>();
        // The write_date clause is always present, so this check always passes.
        if (domainAttendees.getObject().size() > 0)
            meetAttendees.getOEInstance().PullFromServer(domainAttendees, true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray records = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject jsonObject = records.getJSONObject(i);
                        if (jsonObject.has("meeting_id") && !syncedMeets.contains(jsonObject.getInt("meeting_id"))) {
                            attendeeMeets.add(jsonObject.getInt("meeting_id"));
                        }
                    }
                    return true;
                }
            });
        // Meets referenced only through attendees are pulled with their full attendee lists and
        // galleries, and then old local data is pruned.
        if (attendeeMeets.size() > 0) {
            ODomain meet_domain = new ODomain();
            meet_domain.add("id", "in", attendeeMeets);
            meetsDB.getOEInstance().PullFromServer(meet_domain);
            ODomain assist_domain = new ODomain();
            assist_domain.add("meeting_id", "in", attendeeMeets);
            meetAttendees.getOEInstance().PullFromServer(assist_domain);
            performMeetGallerySyncData(context, attendeeMeets);
            deleteOldData(context);
        }
        meetAttendees.RemoveDataRaw("create_time < '" + OEDate.getDateBefore(60) + "' and sync_status != 'draft' ");
    }


    /**
     * Deletes meets planned more than 100 days ago whose status is neither scheduled nor started.
     * Their attendee and gallery rows are deleted first, so no child rows are left pointing at a
     * removed meet.
     */
    private static void deleteOldData(Context context) {
        try {
            MeetsDB meetsDB = new MeetsDB(context);
            String old_date = OEDate.getDateBefore(100);
            List<OEDataRow> meet_ids = meetsDB.selectRaw("planned_date < '" + old_date + "' and status not in ('scheduled','started')");
            if (meet_ids.size() > 0) {
                List<Object> ids = new ArrayList<>();
                for (OEDataRow row : meet_ids) {
                    ids.add(row.getInt("id"));
                }
                MeetAttendeesDB meetAttendeesDB = new MeetAttendeesDB(context);
                // The id list is turned into SQL by stripping the brackets from its text form: [3,
                // 8] becomes "3, 8", giving meeting_id in ( 3, 8).
                meetAttendeesDB.RemoveDataRaw("meeting_id in ( " + ids.toString().replace("[", "").replace("]", "") + ")");
                MeetGalleryDB meetGalleryDB = new MeetGalleryDB(context);
                meetGalleryDB.RemoveDataRaw("meeting_id in ( " + ids.toString().replace("[", "").replace("]", "") + ")");
                meetsDB.RemoveDataRaw("id in ( " + ids.toString().replace("[", "").replace("]", "") + ")");
            }

        } catch (Exception e) {
            // Unlike UpdateMeetDependents, failures here are rethrown unchecked and abort the
            // calling sync.
            throw new RuntimeException(e);
        }
    }

    public MeetsDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "partner_meet";
    }

    @Override
    public String getModelName() {
        return "partner.meet";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // A new list is built on every call and also stored in the inherited mColumns field.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("planned_date", "Planned Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1024));
        mColumns.add(new OEColumn("type", "Meet type", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("lat", "Latitude", BaseFields.location()));
        mColumns.add(new OEColumn("lng", "Longitude", BaseFields.location()));
        mColumns.add(new OEColumn("product_category", "Product Category", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("description", "Description", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("summary", "Minutes of meeting", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("next_action_plan", "next action plan", BaseFields.varchar(250)));
        // Each entry pairs the stored key with its display label. deleteOldData compares against
        // the keys scheduled and started, so renaming a key changes which meets are kept.
        List<SpinnerObject> stateList = new ArrayList<>();
        stateList.add(new SpinnerObject("scheduled", "Scheduled"));
        stateList.add(new SpinnerObject("postponed", "Postponed"));
        stateList.add(new SpinnerObject("started", "started"));
        stateList.add(new SpinnerObject("pending", "Pending"));
        stateList.add(new SpinnerObject("completed", "Completed"));
        stateList.add(new SpinnerObject("cancelled", "Cancelled"));

        mColumns.add(new OEColumn("status", "status", BaseFields.Selection(stateList), 12));
        mColumns.add(new OEColumn("name", "name", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("start_time", "Start Time", BaseFields.datetime()));
        mColumns.add(new OEColumn("end_time", "End Time", BaseFields.datetime()));
        mColumns.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        mColumns.add(new OEColumn("expense_json", "Expense JSON", BaseFields.text()));
        mColumns.add(new OEColumn("exp_attendees", "Expected Attendees", BaseFields.text()));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "status";
    }


}
