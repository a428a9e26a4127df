/*
 * Keeps the local lead table in step with the server and manages the records that hang off each
 * lead. An upload first resolves zones, areas and addresses for leads captured offline, then
 * pushes new and changed leads with their images. It then repoints the temporary negative lead ids
 * held by calendar events, messages, visits, meeting attendees, shelf analyses and change requests
 * to the ids the server returned. The full sync adds stage and reference downloads, a lead pull
 * scoped to the user or team, pruning of old rows and a shelf analysis exchange. Static helpers
 * also delete or fetch a single lead, and DisplayImage shows a lead's picture from disk or from a
 * background download.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.meets.MeetAttendeesDB;
import com.renroza.salesdiary.referrer.ReferrerDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.ConnectivityHelper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.visits.VisitsDB;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeadsDB extends OEDatabase {

    /**
     * Kept so getModelColumns can build the manyToOne target tables, which each need a Context.
     */
    Context mContext;

    @Override
    public String getModelName() {
        return "crm.leads";
    }

    @Override
    public String getTableName() {
        return "crm_lead";
    }

    public LeadsDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    /**
     * Order matters: geocoding fills zone_id, area_id and the address on offline leads, the zone
     * and area syncs run next, and only then are leads selected, so the upload carries the
     * resolved location and any zones or areas created locally have already been through their own
     * sync.
     */
    public static void performUpload(final Context context) throws Exception {

        LeadsDB leadsDB = new LeadsDB(context);
        OEHelper oe = leadsDB.getOEInstance();

        // Geocoding needs the network, so without a connection offline leads keep their flag and
        // are retried on a later upload.
        if (ConnectivityHelper.isConnected(context, false)) {
            FetchRetailerAreaZoneFromGoogle(context);
        }
        ResZoneDB.PerformSyncData(context);
        ResAreaDB.PerformSyncData(context);

        JSONObject jsonObject = leadsDB.SelectForUpload();
        // A null selection skips the lead push and the id remapping, but the shelf analyses below
        // are still pushed.
        if (jsonObject != null) {
            // Replaces the upload rows with copies that carry the file named in image_local_path
            // as the "image" field, so pictures travel with the lead record.
            jsonObject.put("data", FileHelper.addAttachmentData(context,
                    (JSONArray) jsonObject.get("data"), "image_local_path", "", leadsDB, "image"));
            oe.PushToServer(jsonObject, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                    JSONArray syncedArray = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < syncedArray.length(); i++) {
                        JSONObject values = syncedArray.getJSONObject(i);

                        // Only locally created leads have negative ids. For old_id -3 and new_id
                        // 812, every child row that points at -3 is moved to 812. Leads that
                        // already had a server id need no remap.
                        if (values.getInt("old_id") < 0) {
                            UpdateLeadDependencies(context, values.getInt("old_id"), values.getInt("new_id"));

                        }
                    }
                    return true;
                }
            });
        }

        // Pushed after the remap, so shelf analysis rows already reference server lead ids rather
        // than the temporary negative ones.
        ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
        OEHelper oe_shelfAnalysis = shelfAnalysisDB.getOEInstance();
        JSONObject shelfAnalysysds = shelfAnalysisDB.SelectForUpload();
        oe_shelfAnalysis.PushToServer(shelfAnalysysds);

    }

    /**
     * Full lead sync: upload, stage, meeting type and change-request download, lead pull, local pruning, then
     * shelf analysis. Any exception is printed and swallowed, so callers never see a failure.
     */
    public static void PerformSyncData(Context context) throws Exception {
        try {

            // Upload runs first, then stages, meeting types and change requests download, so the
            // stage rows read below are current when the pull domain is built.
            performUpload(context);
            downloadDependents(context);
            LeadsDB leadsDB = new LeadsDB(context);

            ODomain oDomain = new ODomain();
            SalesTeamDB salesTeamDB = new SalesTeamDB(context);
            // A team lead pulls the leads of all users returned by getMembersList. If that list is
            // null or empty, the lead falls back to their own leads, like any other user.
            if (salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId())) {
                ResUsersDB resUsersDB = new ResUsersDB(context);
                List<Integer> membersIDs = resUsersDB.getMembersList();
                if (membersIDs != null && membersIDs.size() > 0) {
                    oDomain.add("user_id", "in", membersIDs);
                } else {
                    oDomain.add("user_id", "=", OEUser.current(context).getUserId());
                }
            } else {
                oDomain.add("user_id", "=", OEUser.current(context).getUserId());
            }
            // Archived leads are never pulled.
            oDomain.add("active", "=", true);
            String last_sync = leadsDB.getLastUpdatedTime();

            CrmStageDB crmStageDB = new CrmStageDB(context);
            // Stages of type won or lost are excluded, so dataRows holds only open stages.
            List<OEDataRow> dataRows = crmStageDB.selectRaw(" type not in ('won','lost')");

            // On a first sync (no stored time, or the ORM's starting date), only leads in open
            // stages are fetched. After that, only leads written on the server since the last sync
            // are fetched, in any stage.
            if (last_sync.equalsIgnoreCase("") || last_sync.equalsIgnoreCase(OEDate.androidStartingDate)) {
                oDomain.add("stage_id", "in", getSyncedIds(dataRows));
            } else {
                oDomain.add("write_date", ">", last_sync);
            }

            leadsDB.getOEInstance().PullFromServer(oDomain, false);

            String dateBefore30Days = OEDate.getDateBefore(30);
            // The open stage ids are turned into a SQL list: if the ids print as "[3, 5]", this
            // yields "3, 5".
            String wonLoststageIds = getSyncedIds(dataRows).toString().replace("[", "").replace("]", "");

            // Deletes local leads created more than 30 days ago whose stage is not one of the open
            // stages. Newer leads and leads in open stages are kept.
            leadsDB.RemoveDataRaw(" create_time <'" + dateBefore30Days + "' and  stage_id not in (" + wonLoststageIds + ")");

            // A second shelf analysis push covers rows written while the pull and pruning ran.
            ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
            OEHelper oe_shelfAnalysis = shelfAnalysisDB.getOEInstance();
            JSONObject shelfAnalysysds = shelfAnalysisDB.SelectForUpload();
            oe_shelfAnalysis.PushToServer(shelfAnalysysds);

            ODomain oDomain_id = new ODomain();
            // The lead ids are read after pruning, so shelf analyses are fetched only for leads
            // still stored locally.
            oDomain_id.add("lead_id", "in", new LeadsDB(context).getSyncedIds());
            shelfAnalysisDB.getOEInstance().PullFromServer(oDomain_id);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Local delete only, with no server call. It removes the lead plus the visits and change
     * requests whose lead_id matches the integer id.
     */
    public static void removeSingleLead(Context context, int id) throws Exception {
        LeadsDB leadsDB = new LeadsDB(context);
        leadsDB.RemoveDataRaw("id = " + id);

        VisitsDB visitsDB = new VisitsDB(context);
        visitsDB.RemoveDataRaw("lead_id = " + id);
        OutletChangeRequestDB outletChangeRequestDB = new OutletChangeRequestDB(context);
        outletChangeRequestDB.RemoveDataRaw("lead_id = " + id);
    }

    /**
     * Refreshes one lead from the server by id, then its change requests, then its visits. The
     * callback returns true and does nothing else.
     */
    public static void singleLeadDownload(final Context context, final int leadId) throws Exception {
        LeadsDB leadsDB = new LeadsDB(context);

        OEHelper oeHelper = leadsDB.getOEInstance();
        ODomain oDomain = new ODomain();
        oDomain.add("id", "=", leadId);

        oeHelper.PullFromServer(oDomain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                return true;
            }
        });

        OutletChangeRequestDB outletChangeRequestDB = new OutletChangeRequestDB(context);
        ODomain oDomain_change_rquests = new ODomain();
        oDomain_change_rquests.add("lead_id", "=", leadId);
        outletChangeRequestDB.getOEInstance().PullFromServer(oDomain_change_rquests);

        VisitsDB.performSingleLeadSync(context, leadId);
    }

    /**
     * Stages come first because PerformSyncData reads CrmStageDB right after this call to build
     * its domain and prune list.
     */
    private static void downloadDependents(Context context) throws Exception {

        CrmStageDB.PerformSyncData(context);
        CalendarEventTypeDB.PerformSyncData(context);
        OutletChangeRequestDB.performSyncData(context, false);


    }

    @Override
    public String getAddress(OEDataRow row) {
        // Unset fields come back as the text "false" and are skipped. Street "MG Road", street2
        // unset, city "Pune" and zip "411001" give " MG Road  /  Pune  /  411001". With no street,
        // the result starts " " followed directly by a separator.
        String strAddr = " ";

        if (!(row.getString("street").equals("false"))) {
            strAddr = " " + row.getString("street");
        }
        if (!(row.getString("street2").equals("false"))) {
            strAddr = strAddr + "  /  " + row.getString("street2");
        }
        if (!(row.getString("city").equals("false"))) {
            strAddr = strAddr + "  /  " + row.getString("city");
        }
        if (!(row.getString("zip").equals("false"))) {
            strAddr = strAddr + "  /  " + row.getString("zip");
        }

        return strAddr;

    }

    @Override
    public String DefaultGroupKey() {
        // Lead lists are grouped by stage unless a caller picks another key.
        return "stage_id";
    }

    /**
     * Repoints children of a lead from its temporary id to its server id. Calendar events use
     * opportunity_id, messages use res_id, and the other four tables use lead_id. Each changed row
     * is marked UN_SYNCED so the new reference is uploaded on their next sync.
     */
    public static void UpdateLeadDependencies(Context context, int old_id, int new_id) throws Exception {
        OEValues values = new OEValues();
        values.put("opportunity_id", new_id);
        new CalendarEventDB(context).update(values, "opportunity_id = ?",
                new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        values = new OEValues();
        values.put("res_id", new_id);
        new MailMessageDB(context).update(values, "res_id = ?",
                new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        values = new OEValues();
        values.put("lead_id", new_id);
        new VisitsDB(context).update(values, "lead_id = ?",
                new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        // The lead_id values object is reused for the remaining three tables because they share
        // the column name.
        new MeetAttendeesDB(context).update(values, "lead_id = ?",
                new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        new ShelfAnalysisDB(context).update(values, "lead_id = ?",
                new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        new OutletChangeRequestDB(context).update(values, "lead_id = ?",
                new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        // The column list is rebuilt from scratch on every call rather than appended to.
        mColumns = new ArrayList<>();

        List<SpinnerObject> l = new ArrayList<>();
        // Priority is stored as the code "1", "2" or "3", and the label is only for display.
        l.add(new SpinnerObject("1", "Hot"));
        l.add(new SpinnerObject("2", "Warm"));
        l.add(new SpinnerObject("3", "Cold"));

        mColumns.add(new OEColumn("priority", "Priority", BaseFields.Selection(l), 8));
        mColumns.add(new OEColumn("image", "Image", BaseFields.blob(), 128));
        mColumns.add(new OEColumn("image_path", "Image Path", BaseFields.varchar(300), 64));
        // Holds a file name relative to the app's external "salesdiary" directory, which
        // DisplayImage reads and the upload turns into attachment data.
        mColumns.add(new OEColumn("image_local_path", "Image Local Path", BaseFields.varchar(256), 1));

        List<SpinnerObject> lt = new ArrayList<>();
        lt.add(new SpinnerObject("lead", "Lead"));
        lt.add(new SpinnerObject("sale", "Sale"));

        mColumns.add(new OEColumn("type", "Type", BaseFields.Selection(lt)));

        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 4));

        mColumns.add(new OEColumn("partner_name", "Customer Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("contact_name", "Contact Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("create_date", "Created On", BaseFields.datetime(), 8));

        mColumns.add(new OEColumn("description", "Description", BaseFields.varchar(300)));

        mColumns.add(new OEColumn("planned_revenue", "Planned Revenue", BaseFields.integer()));
        mColumns.add(new OEColumn("phone", "Phone", BaseFields.phone()));

        mColumns.add(new OEColumn("fax", "Fax", BaseFields.phone()));
        mColumns.add(new OEColumn("mobile", "Mobile", BaseFields.phone()));
        mColumns.add(new OEColumn("email_from", "email", BaseFields.email()));
        mColumns.add(new OEColumn("street", "Street", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("street2", "Street 2", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("city", "City", BaseFields.varchar(25), 4));
        mColumns.add(new OEColumn("zip", "Zip", BaseFields.integer()));


        mColumns.add(new OEColumn("company_id", "company", BaseFields.manyToOne(new ResCompanyDB(mContext))));


        mColumns.add(new OEColumn("team_id", "team id", BaseFields.manyToOne(new SalesTeamDB(mContext)), 514));
        mColumns.add(new OEColumn("user_id", "Sales Person", BaseFields.manyToOne(new ResUsersDB(mContext)), 0x200));
        mColumns.add(new OEColumn("stage_id", "Stage", BaseFields.manyToOne(new CrmStageDB(mContext)), 260));

        mColumns.add(new OEColumn("partner_id", "Partner", BaseFields.integer()));

        mColumns.add(new OEColumn("partner_type_id", "Lead Type", BaseFields.manyToOne(new PartnerTypeDB(mContext)), 1288));
        mColumns.add(new OEColumn("next_action_date", "Creation Date", BaseFields.datetime(), 1));

        mColumns.add(new OEColumn("date_closed", "Date Closed", BaseFields.datetime(), 8));

        mColumns.add(new OEColumn("probability", "Probability", BaseFields.integer()));

        mColumns.add(new OEColumn("param_json", "Params JSON", BaseFields.json()));
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));

        mColumns.add(new OEColumn("activity_json", "Activity JSON", BaseFields.jsonarray()));
        mColumns.add(new OEColumn("referrer_id", "Referrer ID", BaseFields.manyToOne(new ReferrerDB(mContext)), 1024));
        mColumns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext), "", "area_id"), 268));
        mColumns.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext), "zone_id", ""), 268));
        mColumns.add(new OEColumn("state_id", "state", BaseFields.manyToOne(new ResCountryStateDB(mContext), "", ""), 1032));

        mColumns.add(new OEColumn("lat", "Latitude", BaseFields.location(), 4));
        mColumns.add(new OEColumn("lng", "Longitude", BaseFields.location(), 4));
        // Defaults to false. The geocoding step clears it once both zone and area resolve, and
        // rows still marked offline are picked up again on the next upload.
        mColumns.add(new OEColumn("offline", "Offline", BaseFields.bool(false), 1));
        mColumns.add(new OEColumn("source", "Source of lead", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("prospect_id", "Prospect ID", BaseFields.integer()));
        return mColumns;
    }

    // Resolves zone, area and address of leads created offline from their coordinates.
    private static void FetchRetailerAreaZoneFromGoogle(Context context) throws Exception {

        // Local-only leads (negative id) that are still flagged offline.
        List<OEDataRow> rows = new LeadsDB(context).selectRaw("id < 0 and offline = 'true' ");

        for (OEDataRow row : rows) {
            // Rows without both coordinates are left as they are.
            if (row.hasField("lat") && row.hasField("lng")) {

                ResAreaDB areaDB = new ResAreaDB(context);
                ResZoneDB zoneDB = new ResZoneDB(context);

                AddressSD addressSD;
                try {
                    // If the lookup throws, addressSD becomes null and the fallback branch below
                    // is used instead of aborting the loop.
                    addressSD = LocationTracker.fetchAddressUsingGoogleMap(row.getDouble("lat"), row.getDouble("lng"));
                } catch (Exception e) {
                    aLog.debug("Failed to Set Location. Check if internet access is available.");
                    addressSD = null;
                }

                String area;
                String city;
                String zone;
                String pincode;
                String street2;
                String street1;
                String state;
                String country;

                if (addressSD != null) {
                    // Every field starts as "" so that an exception while copying leaves the
                    // remaining values empty rather than unset.
                    area = city = zone = pincode = street2 = street1 = state = country = "";

                    try {
                        area = addressSD.area;
                        city = addressSD.city;
                        zone = addressSD.zone;
                        pincode = addressSD.pincode;
                        street2 = addressSD.street2;
                        street1 = addressSD.street1;
                        state = addressSD.state;
                        country = addressSD.country;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without a lookup result, the lead keeps its own street lines and is filed
                    // under a zone and area named "unassigned", which are found or created like
                    // any other name.
                    street2 = row.getString("street2");
                    area = "unassigned";
                    city = "";
                    pincode = "";
                    state = "";
                    country = "";
                    street1 = row.getString("street");
                    zone = "unassigned";
                }


                int zoneId;
                int areaId;
                try {

                    // Zones are matched by exact name. A missing zone is created locally with the
                    // next local id and the state and country from the lookup. An empty zone name
                    // gives 0, which later skips the area lookup and the update.
                    if (!zone.equalsIgnoreCase("")) {
                        List<OEDataRow> zoneIds = zoneDB.select("name = ?", new String[]{zone});
                        if (zoneIds.size() > 0) {
                            zoneId = (int) zoneIds.get(0).getInt("id");
                        } else {
                            OEValues values = new OEValues();
                            values.put("id", zoneDB.getNewId());
                            values.put("name", zone);
                            values.put("active", "true");
                            values.put("state", state);
                            values.put("country", country);
                            zoneId = (int) zoneDB.create(values);
                        }
                    } else {
                        zoneId = 0;
                    }

                    // Areas are matched by name within the chosen zone, so the same area name
                    // under two zones gives two separate area rows.
                    if (!area.equalsIgnoreCase("") && zoneId != 0) {
                        String whereClause = "name = ? and zone_id = ? ";
                        List<OEDataRow> areaIds = areaDB.select(whereClause, new String[]{area, zoneId + ""});
                        if (areaIds.size() > 0) {
                            areaId = (int) areaIds.get(0).getInt("id");
                        } else {
                            OEValues values = new OEValues();
                            values.put("id", areaDB.getNewId());
                            values.put("name", area);
                            values.put("locality", city);
                            values.put("postalcode", pincode);
                            values.put("zone_id", zoneId);
                            values.put("active", "true");
                            areaId = (int) areaDB.create(values);
                        }
                    } else {
                        areaId = 0;
                    }

                    // The lead is changed only when both ids are non-zero. City and zip are
                    // written only when non-empty, so existing values are kept otherwise, while
                    // both street lines are always overwritten.
                    if (zoneId != 0 && areaId != 0) {
                        OEValues values = new OEValues();
                        if (city != null & !"".equals(city)) {
                            values.put("city", city);
                        }
                        if (pincode != null & !"".equals(pincode)) {
                            values.put("zip", pincode);
                        }
                        values.put("street", street1);
                        values.put("street2", street2);
                        values.put("zone_id", zoneId);
                        values.put("area_id", areaId);
                        // Clearing the flag stops this lead from being geocoded again on later
                        // uploads.
                        values.put("offline", false);
                        new LeadsDB(context).update(values, row.getInt("id"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a lead's picture in three tiers: an already cached file, a file already on disk under
     * image_path plus ".png", or a background download. A missing file or any exception shows a
     * padded default user icon instead.
     */
    public static void DisplayImage(final Context context, final ImageView image, final OEDataRow row) {

        try {
            final LeadsDB leadsDB = new LeadsDB(context);
            final String finalImagepath = row.getString("image_path");
            // The view is tagged with the image_path now, so the download callback can tell
            // whether the view has since been rebound to another lead.
            image.setTag(finalImagepath);
            if (row.hasField("image_local_path")) {

                // A recorded local path whose file has been deleted shows the product placeholder
                // and does not trigger a new download.
                File f = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("image_local_path"));
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    image.setImageBitmap(bitmap);
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else if (row.hasField("image_path")) {
                // A file named "<image_path>.png" in the salesdiary directory counts as already
                // downloaded.
                final String imageName = row.getString("image_path") + ".png";
                final String path = context.getExternalFilesDir("salesdiary") + "/" + imageName;
                File f = new File(path);
                if (f.exists()) {

                    OEValues values = new OEValues();
                    values.put("image_local_path", imageName);
                    // Records the file name so later calls take the first branch directly.
                    leadsDB.update(values, row.getInt("id"), null);

                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    image.setImageBitmap(bitmap);
                } else {
                    // The first callable downloads and stores the local path, and the second then
                    // updates the view from the stored row.
                    BaseFragment.PerformBackGroundTask(context, "Fetching Product Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            String localImagepath = "";
                            String imagepath = row.getString("image_path");
                            String extention = "png";
                            // The returned local path is saved on the lead, and the completion
                            // callable reads it back from there.
                            localImagepath = FileHelper.downloadFile(context, leadsDB, imagepath, extention);

                            OEValues values = new OEValues();
                            values.put("image_local_path", localImagepath);
                            leadsDB.update(values, row.getInt("id"), null);

                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            // The row is re-read because the passed-in row predates the download
                            // and lacks the new image_local_path.
                            OEDataRow row2 = leadsDB.select(row.getInt("id"));
                            if (row2.hasField("image_local_path")) {
                                File f = new File(context.getExternalFilesDir("salesdiary") + "/" + row2.getString("image_local_path"));
                                if (f.exists()) {

                                    // The bitmap is set only while the view is still tagged with
                                    // the image_path captured before the task started.
                                    if (finalImagepath.equalsIgnoreCase(String.valueOf(image.getTag()))) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                        image.setImageBitmap(bitmap);
                                    }
                                } else {
                                    // Reached when the download left no file behind; the padding
                                    // keeps the icon from filling the view edge to edge.
                                    image.setImageResource(R.drawable.ic_orange_user);
                                    image.setPadding(12, 12, 12, 12);
                                }
                            } else {
                                image.setImageResource(R.drawable.ic_orange_user);
                                image.setPadding(12, 12, 12, 12);
                            }
                            return null;
                        }
                    });
                }
            } else {
                image.setImageResource(R.drawable.ic_orange_user);
                image.setPadding(12, 12, 12, 12);
            }
        } catch (Exception e) {
            // Any failure, including bad row data or a missing directory, falls back to the
            // default user icon.
            image.setImageResource(R.drawable.ic_orange_user);
            image.setPadding(12, 12, 12, 12);
        }
    }
}
