/*
 * Keeps the local table of the server model "partner.visits" in step with the server and pulls
 * each visit's gallery records along with it. A full sync uploads first. That step pushes pending
 * visits, moves gallery rows of newly created visits onto their server ids, and then pushes again
 * the rows already marked synced that still carry an error status. Downloads are limited to the
 * current user, or to a team lead's members, and to partners or leads that are already synced
 * locally. Every pull with a callback passes the visit ids it received to a gallery pull, and
 * RemoveOldData(60) runs at the end of a full download.
 */
package com.renroza.salesdiary.visits;

import android.content.Context;
import android.util.Log;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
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
 * mContext is kept because getModelColumns needs it to build the related tables for its
 * many-to-one columns.
 */
public class VisitsDB extends TrackEventDB {
    Context mContext;

    public VisitsDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    public String getModelName() {
        return "partner.visits";
    }

    public String getTableName() {
        return "partner_visits";
    }

    @Override
    public String DefaultGroupKey() {
        return "partner_type";
    }

    /**
     * Upload runs before download so local changes reach the server before its records are pulled
     * back. clearSyncdate is unboxed in PerformDownload, so it must not be null.
     */
    public static void PerformSyncData(Context context, Boolean clearSyncdate) throws Exception {
        PerformUpload(context);
        PerformDownload(context, clearSyncdate);
    }

    public static void PerformUpload(final Context mContext) throws Exception {
        VisitsDB vdb = new VisitsDB(mContext);
        // Rows linked to a negative partner_id or lead_id are held back, while null or positive
        // links pass. The upload callback below treats negative ids as locally created records
        // that have no server id yet.
        JSONObject objJson = vdb.SelectForUpload(" (partner_id is null or partner_id > 0) and  (lead_id is null or lead_id > 0) ", null);
        // When SelectForUpload gives null, no push is made, but UploadErrorVisit still runs
        // afterwards.
        if (objJson != null) {
            vdb.getOEInstance().PushToServer(objJson, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult callResult) throws Exception {
                    List<Integer> visitId = new ArrayList<>();
                    JSONArray syncRecordsJSONArray = callResult.getSyncRecordsJSONArray();
                    for (int count = 0; count < syncRecordsJSONArray.length(); count++) {
                        JSONObject objRecords = syncRecordsJSONArray.getJSONObject(count);
                        // A "new_id" containing "error" marks a record the server did not accept;
                        // its gallery rows keep the old local id.
                        if (!objRecords.getString("new_id").contains("error")) {
                            // Newly created local visits: move their gallery rows to the server id
                            if (objRecords.getInt("old_id") < 0) {
                                // Example: a visit saved locally as -3 and created on the server
                                // as 812 moves every gallery row with visit_id -3 to 812.
                                UpdateVisitDependents(mContext, objRecords.getInt("old_id"), objRecords.getInt("new_id"));
                                visitId.add(objRecords.getInt("new_id"));
                            }
                        }
                    }
                    // Returns true whatever the per-record results were.
                    return true;
                }
            });
        }
        UploadErrorVisit(mContext);
    }

    /**
     * The moved gallery rows are marked UN_SYNCED, so a later upload sends them with the new visit
     * id. Equal ids skip the update. Exceptions are logged and swallowed, so one failing visit
     * does not stop the caller's loop.
     */
    private static void UpdateVisitDependents(Context mContext, int visitId, Integer new_id) {
        try {
            if (visitId != new_id) {
                OEValues values = new OEValues();
                values.put("visit_id", new_id);
                VisitsGalleryDB vgdb = new VisitsGalleryDB(mContext);
                vgdb.update(values, "visit_id = ?", new String[]{"" + visitId}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SaleExpenseservice", e.toString());
        }

    }

    public static void UploadErrorVisit(Context mContext) throws Exception {
        VisitsDB vdb = new VisitsDB(mContext);
        // Selects rows already marked SYNCED whose error_status is not empty, under the same
        // partner and lead filter as PerformUpload. They are pushed again with no result callback.
        JSONObject objJson = vdb.SelectErrorUpload(true, false, true,
                " (partner_id is null or partner_id > 0) and  (lead_id is null or lead_id > 0)  and sync_status=? and error_status!=''",
                new String[]{"" + OEDatabase.SYNC_STATUS.SYNCED.ordinal()});
        if (objJson != null) {
            vdb.getOEInstance().PushToServer(objJson);
        }
    }

    /**
     * Uploads pending visits and then pulls this lead's visits. Unlike performSinglePartnerSync,
     * it passes no callback, so no gallery records are fetched for them.
     */
    public static void performSingleLeadSync(Context context, int lead_id) throws Exception {
        VisitsDB db = new VisitsDB(context);
        PerformUpload(context);
        List<Integer> users = new ArrayList<>();


        // A team lead pulls visits for all members from ResUsersDB.getMembersList, falling back to
        // their own id when that list is null or empty; anyone else gets only their own visits.
        // The same block appears in all three pull methods.
        if (new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
            ResUsersDB rudb = new ResUsersDB(context);
            List<Integer> userslist = rudb.getMembersList();
            if (userslist != null && userslist.size() > 0)
                users.addAll(userslist);
            else
                users.add(OEUser.current(context).getUserId());
        } else {
            users.add(OEUser.current(context).getUserId());
        }
        ODomain domain = new ODomain();
        domain.add("lead_id", "=", lead_id);
        domain.add("user_id", "in", users);
        // Only records whose write_date is later than the value from OEDate.getDateBefore(60) are
        // pulled.
        domain.add("write_date", ">", OEDate.getDateBefore(60));
        db.getOEInstance().PullFromServer(domain, false);
    }

    /**
     * Same flow as performSingleLeadSync, but filtered by partner_id, and the pulled visit ids go
     * on to performVisitGalleryDB.
     */
    public static void performSinglePartnerSync(final Context mContext, int partner_id) throws Exception {
        VisitsDB db = new VisitsDB(mContext);
        PerformUpload(mContext);
        List<Integer> users = new ArrayList<>();

        if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
            ResUsersDB rudb = new ResUsersDB(mContext);
            List<Integer> userslist = rudb.getMembersList();
            if (userslist != null && userslist.size() > 0)
                users.addAll(userslist);
            else
                users.add(OEUser.current(mContext).getUserId());
        } else {
            users.add(OEUser.current(mContext).getUserId());
        }
        ODomain domain = new ODomain();
        domain.add("partner_id", "=", partner_id);
        domain.add("user_id", "in", users);
        domain.add("write_date", ">", OEDate.getDateBefore(60));

        db.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult callResult) throws Exception {
                List<Object> ids = new ArrayList<>();
                // The gallery pull uses only the ids in this response, so just the visits that
                // came down in this pull get their gallery rows refreshed.
                JSONArray jsonObject = callResult.getJSONArray("records");
                for (int i = 0; i < jsonObject.length(); i++) {
                    JSONObject record = jsonObject.getJSONObject(i);
                    ids.add(record.getInt("id"));
                }
                performVisitGalleryDB(mContext, ids);
                return true;
            }
        });
    }

    public static void PerformDownload(final Context context, Boolean clearsyncdate) throws Exception {
        VisitsDB db = new VisitsDB(context);
        List<Integer> users = new ArrayList<>();

        if (new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
            ResUsersDB rudb = new ResUsersDB(context);
            List<Integer> userslist = rudb.getMembersList();
            if (userslist != null && userslist.size() > 0)
                users.addAll(userslist);
            else
                users.add(OEUser.current(context).getUserId());
        } else {
            users.add(OEUser.current(context).getUserId());
        }

        String lastdate = "";
        lastdate = db.getLastUpdatedTime();
        // The incremental start point is the table's last updated time. A forced clear, an empty
        // value or OEDate.androidStartingDate each fall back to getDateBefore(60).
        if (clearsyncdate || lastdate.equalsIgnoreCase("") || lastdate.equalsIgnoreCase(OEDate.androidStartingDate))
            lastdate = OEDate.getDateBefore(60);

        // Retailer, influencer, project and distributor ids are merged into one list, because all
        // of them filter the single partner_id field.
        List<Object> partnerids = new ArrayList<>();
        partnerids.addAll((new RetailerDB(context).getSyncedIds()));
        partnerids.addAll((new InfluencersDB(context).getSyncedIds()));
        partnerids.addAll((new ProjectsDB(context).getSyncedIds()));
        partnerids.addAll((new DistributorDB(context).getSyncedIds()));

        // Skipped when no partners are synced, so an empty "in" list is never sent; the lead pull
        // below is guarded the same way.
        if (partnerids.size() > 0) {
            ODomain domain = new ODomain();
            domain.add("write_date", ">", lastdate);
            domain.add("partner_id", "in", partnerids);
            domain.add("user_id", "in", users);

            db.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult callResult) throws Exception {
                    List<Object> ids = new ArrayList<>();
                    JSONArray jsonObject = callResult.getJSONArray("records");
                    for (int i = 0; i < jsonObject.length(); i++) {
                        JSONObject record = jsonObject.getJSONObject(i);
                        ids.add(record.getInt("id"));
                    }
                    performVisitGalleryDB(context, ids);
                    return true;
                }
            });

        }

        // Visits linked to leads are pulled separately, with the same start date and user list as
        // the partner pull.
        List<Object> ids = new LeadsDB(context).getSyncedIds();
        if (ids.size() > 0) {
            ODomain oDomain = new ODomain();
            oDomain.add("write_date", ">", lastdate);
            oDomain.add("lead_id", "in", ids);
            oDomain.add("user_id", "in", users);
            db.getOEInstance().PullFromServer(oDomain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult callResult) throws Exception {
                    List<Object> ids = new ArrayList<>();
                    JSONArray jsonObject = callResult.getJSONArray("records");
                    for (int i = 0; i < jsonObject.length(); i++) {
                        JSONObject record = jsonObject.getJSONObject(i);
                        ids.add(record.getInt("id"));
                    }
                    performVisitGalleryDB(context, ids);
                    return true;
                }
            });
        }
        // Runs after both pulls, whether or not either of them was made.
        db.RemoveOldData(60);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The column list is rebuilt on every call.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("purpose", "Purpose of VISIT", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("planned_time", "Planned Time", BaseFields.datetime()));
        mColumns.add(new OEColumn("start_day", "Start day", BaseFields.date()));
        mColumns.add(new OEColumn("start_time", "Start Time", BaseFields.datetime()));
        mColumns.add(new OEColumn("end_time", "End Time", BaseFields.datetime()));
        mColumns.add(new OEColumn("user_id", "Sales Person", BaseFields.manyToOne(new ResUsersDB(mContext)),512));
        mColumns.add(new OEColumn("partner_id", "partner id", BaseFields.integer(), 1024));
        mColumns.add(new OEColumn("beat_schedule_id", "Beat Schedule", BaseFields.manyToOne(new BeatScheduleDB(mContext)),1026));
        mColumns.add(new OEColumn("territory_id", "Beat Schedule", BaseFields.manyToOne(new ResTerritoryDB(mContext)),1026));
        mColumns.add(new OEColumn("lead_id", "partner id", BaseFields.integer(), 1024));
        mColumns.add(new OEColumn("partner_type", "partner type", BaseFields.varchar(50)));

        List<SpinnerObject> modes = new ArrayList<>();
        modes.add(new SpinnerObject("draft", "Draft"));
        // The stored key "started" is shown to the user as "Confirmed".
        modes.add(new SpinnerObject("started", "Confirmed"));
        modes.add(new SpinnerObject("completed", "Completed"));
        modes.add(new SpinnerObject("cancelled", "Cancelled"));
        mColumns.add(new OEColumn("state", "State", BaseFields.Selection(modes), 8));
        mColumns.add(new OEColumn("name", "Subject", BaseFields.varchar(50), 8));
        mColumns.add(new OEColumn("lat", "Latitude", BaseFields.location()));
        mColumns.add(new OEColumn("lng", "Longitude", BaseFields.location()));
        mColumns.add(new OEColumn("uv", "Unscheduled Visit", BaseFields.bool()));
        mColumns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        mColumns.add(new OEColumn("period_id", "Period", BaseFields.manyToOne(new JcPeriodDB(mContext)), 1026));
        mColumns.add(new OEColumn("is_virtual", "is virtual", BaseFields.bool(), 1026));
        mColumns.add(new OEColumn("is_complete", "is Complete", BaseFields.bool(), 1026));
        // alarm_scheduled defaults to false.
        mColumns.add(new OEColumn("alarm_scheduled", "is Complete", BaseFields.bool(false), 3));
        return mColumns;
    }



    /**
     * Pulls gallery rows whose visit_id is in the given list, then calls RemoveOldData(90) on the
     * gallery table. Without an OE instance nothing is pulled or removed. The same fixed string is
     * returned either way.
     */
    public static String performVisitGalleryDB(Context context, List<Object> visitids) throws Exception {
        VisitsGalleryDB vgdb = new VisitsGalleryDB(context);
        if (vgdb.getOEInstance() != null) {
            ODomain domain = new ODomain();
            domain.add("visit_id", "in", visitids);
            vgdb.getOEInstance().PullFromServer(domain);
            vgdb.RemoveOldData(90);
        }
        return "Visit Gallery Sync Complete";
    }

}
