/*
 * Holds projects locally as the "res.projects" model in table "res_projects" and syncs them with
 * the server. Upload first fills in area and zone for locally created projects, which have a
 * negative id, from their coordinates. It then syncs zones and areas and pushes the pending rows
 * together with their images. Each temporary id is then replaced by the server id in shelf
 * analyses, distributor-retailer links and project leads. Shelf analyses, distributor links and
 * leads are uploaded after that. Download pulls the active projects of the user, the user's team
 * members or the user's territories, then syncs distributor links for the ids received.
 * DisplayImage shows a project's picture from a local file, or downloads it in the background when
 * no local file exists yet.
 */
package com.renroza.salesdiary.projects;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisService;
import com.renroza.salesdiary.util.ConnectivityHelper;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectsDB extends OEDatabase {

    public ProjectsDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "res.projects";
    }

    @Override
    public String getTableName() {
        return ("res_projects");
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mCols = new ArrayList<OEColumn>();

        mCols.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));
        mCols.add(new OEColumn("code", "Name", BaseFields.varchar(50)));
        mCols.add(new OEColumn("image_path", "Image", BaseFields.varchar(256), 64));
        mCols.add(new OEColumn("image_local_path", "Image Local Path", BaseFields.varchar(256), 1));
        mCols.add(new OEColumn("street", "Street", BaseFields.varchar(100)));
        mCols.add(new OEColumn("street2", "Street 2", BaseFields.varchar(100)));
        mCols.add(new OEColumn("city", "City", BaseFields.varchar(50)));
        mCols.add(new OEColumn("zip", "Zip", BaseFields.varchar(50)));

        mCols.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext)), 1032));
        mCols.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext)), 1032));
        mCols.add(new OEColumn("state_id", "email", BaseFields.manyToOne(new ResCountryStateDB(mContext)), 1088));
        mCols.add(new OEColumn("upi_id", "UPI ID", BaseFields.varchar(50)));
        mCols.add(new OEColumn("gst_id", "GST ID", BaseFields.varchar(30)));
        mCols.add(new OEColumn("pan", "PAN", BaseFields.varchar(30)));
        mCols.add(new OEColumn("phone", "Phone", BaseFields.varchar(15)));
        mCols.add(new OEColumn("mobile", "Mobile", BaseFields.varchar(15)));
        mCols.add(new OEColumn("email", "email", BaseFields.varchar(50)));
        mCols.add(new OEColumn("ref", "ref", BaseFields.varchar(50)));
        mCols.add(new OEColumn("license", "ref", BaseFields.varchar(50)));
        mCols.add(new OEColumn("license2", "ref", BaseFields.varchar(50)));
        mCols.add(new OEColumn("license3", "ref", BaseFields.varchar(50)));
        mCols.add(new OEColumn("project_status", "Project Status", BaseFields.varchar(50)));

        mCols.add(new OEColumn("active", "active", BaseFields.bool()));
        mCols.add(new OEColumn("is_verified", "active", BaseFields.bool()));
        mCols.add(new OEColumn("user_id", "email", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mCols.add(new OEColumn("territory_id", "email", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1024));
        mCols.add(new OEColumn("retailer_type", "email", BaseFields.manyToOne(new PartnerTypeDB(mContext))));

        mCols.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        mCols.add(new OEColumn("attribute_json", "Config JSON", BaseFields.json()));
        mCols.add(new OEColumn("param_json", "Params JSON", BaseFields.json()));

        mCols.add(new OEColumn("partner_latitude", "Latitude", BaseFields.location()));
        mCols.add(new OEColumn("partner_longitude", "Latitude", BaseFields.location()));
        mCols.add(new OEColumn("lead_id", "Lead ID", BaseFields.integer()));

        mCols.add(new OEColumn("create_date", "Creation Date", BaseFields.datetime()));
        mCols.add(new OEColumn("partner_type", "Partner Type", BaseFields.varchar(50)));
        mCols.add(new OEColumn("pricelist_id", "Price List", BaseFields.manyToOne(new PricelistDB(mContext)), 64));
        mCols.add(new OEColumn("parent_id", "chain ID", BaseFields.manyToOne(new ResPartnerChainDB(mContext)), 1024));
        mCols.add(new OEColumn("target", "Target", BaseFields.integer(0, 500)));

        return mCols;
    }

    @Override
    public String DefaultGroupKey() {
        // Rows are grouped by retailer_type, the many-to-one link to PartnerTypeDB.
        return "retailer_type";
    }

    /**
     * The steps run in a set order. Address lookup comes first, then the zone and area sync, then
     * the project push with id remapping, then shelf analysis, distributor links and leads. This
     * way the dependent records already carry server ids when they are uploaded.
     */
    public String PerformUpload() throws Exception {
        ProjectsDB mDB = new ProjectsDB(mContext);

        // The address lookup runs only when a connection is available. Offline, projects are
        // pushed with the area and zone they already have.
        if (ConnectivityHelper.isConnected(mContext, false)) {
            FetchRetailerAreaZoneFromGoogle(mContext);
        }

        // These syncs run after the lookup, so zones and areas it created locally are sent before
        // the projects that point to them.
        ResZoneDB.PerformSyncData(mContext);
        ResAreaDB.PerformSyncData(mContext);

        // When this returns null, no projects are pushed, but the shelf analysis, distributor and
        // lead steps below still run.
        JSONObject jsonResult = SelectForUpload();
        if (jsonResult != null) {
            // Image data is attached from image_local_path under the "image" key. If attaching
            // returns null, the original data array is pushed unchanged.
            JSONArray jsonResult_ = FileHelper.addAttachmentData(mContext, (JSONArray) jsonResult.get("data"), "image_local_path", "", mDB, "image");
            if (jsonResult_ != null) {
                jsonResult.put("data", jsonResult_);
            }
            getOEInstance().PushToServer(jsonResult,
                    new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {
                            // Records whose new_id contains "error" are skipped. A negative old_id
                            // marks a project created on the device, so its references are moved
                            // to the server id. For example, old_id -3 with new_id 57 calls
                            // UpdateProjectDependency(-3, 57).
                            JSONArray records = syncResult.getSyncRecordsJSONArray();
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject row = records.getJSONObject(i);
                                if (!row.getString("new_id").contains("error")) {
                                    if (row.getInt("old_id") < 0) {
                                        UpdateProjectDependency(mContext, row.getInt("old_id"), row.getInt("new_id"));
                                    }
                                }
                            }
                            return true;
                        }
                    });
        }

        ShelfAnalysisService.PerformUpload(mContext);

        // The ids are read after the push, so projects that just received server ids are included
        // in the distributor link sync.
        List<Object> projectIDs = new ProjectsDB(mContext).getSyncedIds();
        DistributorRetailerRelDB.PerformSync(mContext, projectIDs);

        // Leads are uploaded only when the leads module is installed.
        if (ModulesConfig.IsInstalled("module_leads", mContext)) {
            LeadsDB.performUpload(mContext);
        }

        return "success";
    }

    /**
     * Moves references from a temporary project id to its server id. Each changed row is marked
     * UN_SYNCED so it is uploaded again with the new id. Errors are only logged, so one failed
     * remap does not stop the loop over the other pushed records.
     */
    private void UpdateProjectDependency(Context mContext, int oldId, int newId) {

        if (oldId != newId) {
            try {
                int leadId;
                OEValues values = new OEValues();
                // The same values, partner_id set to the new id, are used again below for the lead
                // update.
                values.put("partner_id", newId);

                ShelfAnalysisDB shelfdb = new ShelfAnalysisDB(mContext);
                shelfdb.update(values, "partner_id = ?", new String[]{oldId + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);


                OEValues shelfvalues = new OEValues();
                shelfvalues.put("customer_id", newId);

                DistributorRetailerRelDB drr = new DistributorRetailerRelDB(mContext);
                drr.update(shelfvalues, "customer_id = ?", new String[]{oldId + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

                LeadsDB leadsDB = new LeadsDB(mContext);

                // The lead is found by joining on partner type 'project' and the old partner id.
                // The loop keeps the id of the last row, so when several leads match, only that
                // last one is updated. A leadId of 0 means no lead matched.
                Cursor cursor = leadsDB.RawQuery("select cl.id FROM crm_lead cl left join res_partner_type rpt on rpt.id = cl.partner_type_id"
                + " where rpt.type = 'project' and cl.partner_id = " + oldId);
                leadId = 0;
                if (cursor.moveToFirst()) {
                    do {
                        leadId = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // A negative lead id is a locally created lead and is updated too.
                if (leadId != 0) {
                    LeadsDB leadsLocalDB = new LeadsDB(mContext);
                    leadsLocalDB.update(values, leadId, OEDatabase.SYNC_STATUS.UN_SYNCED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Auditservice", e.toString());
            }
        }
    }

    /**
     * For every local project (id < 0) that has both coordinates, an address is looked up and the
     * zone and area are found by name or created. The project is updated only when both a zone id
     * and an area id result.
     */
    private void FetchRetailerAreaZoneFromGoogle(Context mContext) throws Exception {
        ProjectsDB projectsDB = new ProjectsDB(mContext);
        List<OEDataRow> projectsToUpload = projectsDB.selectRaw("id < 0");
        for (OEDataRow proj : projectsToUpload) {
            if (proj.hasField("partner_latitude") && proj.hasField("partner_longitude")) {
                ResAreaDB areaDB = new ResAreaDB(mContext);
                ResZoneDB zoneDB = new ResZoneDB(mContext);
                AddressSD addressSD = null;
                try {
                    addressSD = LocationTracker.fetchAddressUsingGoogleMap(proj.getDouble("partner_latitude"), proj.getDouble("partner_longitude"));
                } catch (Exception e) {
                    // A failed lookup leaves addressSD null, so the defaults below are used.
                    aLog.debug("Failed to Set Location. Check if internet access is available.");
                }
                // The defaults apply when no address comes back. Zone and area are both named
                // "unassigned" and are found or created under that name, while street and street2
                // keep the project's own values.
                String areaName = "unassigned";
                String pincode = "";
                String state = "";
                String country = "";
                String city_val = "";
                String street_val = proj.getString("street");
                String street2_val = proj.getString("street2");
                String zone_name = "unassigned";
                int areaID = 0;
                int zoneID = 0;
                if (addressSD != null) {
                    try {
                        pincode = addressSD.pincode;
                        areaName = addressSD.area;
                        state = addressSD.state;
                        country = addressSD.country;
                        city_val = addressSD.city;
                        zone_name = addressSD.zone;
                        street_val = addressSD.street1;
                        street2_val = addressSD.street2;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // An empty zone name skips both the zone and the area, which leaves areaID at
                    // 0, so the project is not updated.
                    if (!zone_name.equalsIgnoreCase("")) {
                        List<OEDataRow> zoneRows = zoneDB.select("name = ?", new String[]{zone_name});
                        if (zoneRows.size() > 0) {
                            zoneID = zoneRows.get(0).getInt("id");
                        } else {
                            OEValues zone_values = new OEValues();
                            zone_values.put("id", zoneDB.getNewId());
                            zone_values.put("name", zone_name);
                            zone_values.put("active", true + "");
                            zone_values.put("state", state);
                            zone_values.put("country", country);
                            // The id returned by create becomes the zone id that the area below is
                            // filed under.
                            zoneID = (int) zoneDB.create(zone_values);
                        }
                        if (!areaName.equalsIgnoreCase("") && zoneID != 0) {
                            // Areas are matched by both name and zone, so the same area name under
                            // two zones gives two separate rows.
                            List<OEDataRow> areaRows = areaDB.select("name = ? and zone_id = ? ", new String[]{areaName, zoneID + ""});
                            if (areaRows.size() > 0) {
                                areaID = areaRows.get(0).getInt("id");
                            } else {

                                OEValues area_values = new OEValues();
                                area_values.put("id", areaDB.getNewId());
                                area_values.put("name", areaName);
                                area_values.put("locality", city_val);
                                area_values.put("postalcode", pincode);
                                area_values.put("zone_id", zoneID);
                                area_values.put("active", true + "");
                                areaID = (int) areaDB.create(area_values);
                            }
                        }
                    }

                    if (zoneID != 0 && areaID != 0) {
                        OEValues project_values = new OEValues();
                        // City and zip are overwritten only when the lookup gave a non-empty
                        // value. Street, street2, zone and area are always written.
                        if (city_val != null && !city_val.equals("")) {
                            project_values.put("city", city_val);
                        }
                        if (pincode != null && !pincode.equals("")) {
                            project_values.put("zip", pincode);
                        }
                        project_values.put("street", street_val);
                        project_values.put("street2", street2_val);
                        project_values.put("zone_id", zoneID);
                        project_values.put("area_id", areaID);
                        project_values.put("offline", false);
                        projectsDB.update(project_values, proj.getInt("id"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pulls one project by id from the server, together with the outlet change requests whose
     * outlet_id equals that project id.
     */
    public void performSingleEntityDownload(Context context, int partnerID) throws Exception {
        ProjectsDB mDB = new ProjectsDB(context);
        ODomain projectDomain = new ODomain();
        projectDomain.add("id", "=", partnerID);
        mDB.getOEInstance().PullFromServer(projectDomain, false);

        // Pull associated outlet_change_requests
        ODomain outletChangeRequestDomain = new ODomain();
        outletChangeRequestDomain.add("outlet_id", "=", partnerID);
        OutletChangeRequestDB outletChangeRequestDB = new OutletChangeRequestDB(context);
        outletChangeRequestDB.getOEInstance().PullFromServer(outletChangeRequestDomain, false);

    }

    public String PerformDownload() throws Exception {
        ODomain oDomain = new ODomain();
        List<ODomain> domainList = new ArrayList<>();

        ODomain userDomain = new ODomain();
        // A team lead with members pulls the projects of all members. A team lead without members,
        // or any other user, pulls only their own. Both cases also require active projects of type
        // "project".
        if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
            ResUsersDB resUsersDB = new ResUsersDB(mContext);
            List<Integer> member_list = resUsersDB.getMembersList();
            if (member_list != null && member_list.size() > 0) {
                userDomain.add("user_id", "in", member_list);
            } else {
                userDomain.add("user_id", "=", OEUser.current(mContext).getUserId());
            }
        } else {
            userDomain.add("user_id", "=", OEUser.current(mContext).getUserId());
        }
        userDomain.add("active", "=", true);
        userDomain.add("partner_type", "=", "project");
        oDomain = userDomain;

        ODomain territoryDomain = new ODomain();
        List<Integer> territoriesList = new ArrayList<>();

        // Without the territory module the list stays empty, so only the user domain is used.
        if (ModulesConfig.IsInstalled("module_user_territory", mContext)) {
            territoriesList = OEUser.current(mContext).getTerritoriesList();
        }
        if (territoriesList.size() > 0) {
            territoryDomain.add("territory_id", "in", territoriesList);
            territoryDomain.add("active", "=", true);
            territoryDomain.add("partner_type", "=", "project");
            domainList.add(territoryDomain);
            domainList.add(userDomain);
            // match projects of the user's territories or of the user domain
            oDomain = new ODomain();
            oDomain.add("", "mor", domainList);
        }
        // Only positive ids from the pulled records are collected. The list is final because the
        // anonymous callback adds to it, and it then drives the distributor link sync.
        final List<Object> syncedProjectIDS = new ArrayList<>();
        getOEInstance().PullFromServer(oDomain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {
                JSONArray records = syncResult.getSyncRecordsJSONArray();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject row = records.getJSONObject(i);
                    if (row.getInt("id") > 0) {
                        syncedProjectIDS.add(row.getInt("id"));
                    }
                }
                return true;
            }
        });
        DistributorRetailerRelDB.PerformSync(mContext, syncedProjectIDS);

        return "success";
    }

    /**
     * Pulls the active projects with the given ids, with no user or partner type filter, then
     * syncs distributor links for the ids that came back.
     */
    public static String DownloadBPRProjects(Context context, List<Object> project_ids) throws Exception {
        ODomain ODomain = new ODomain();
        ProjectsDB projectsDB = new ProjectsDB(context);
        OEHelper mDB = projectsDB.getOEInstance();
        ODomain.add("active", "=", true);
        ODomain.add("id", "in", project_ids);

        final List<Object> syncedProjectIDS = new ArrayList<>();
        mDB.PullFromServer(ODomain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {
                JSONArray records = syncResult.getSyncRecordsJSONArray();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject row = records.getJSONObject(i);
                    if (row.getInt("id") > 0) {
                        syncedProjectIDS.add(row.getInt("id"));
                    }
                }
                return true;
            }
        });

        DistributorRetailerRelDB.PerformSync(context, syncedProjectIDS);

        return "success";
    }

    /**
     * Upload runs before download, so local changes and id remaps are sent before server data is
     * pulled.
     */
    public String PerformFullSync() throws Exception {
        PerformUpload();
        PerformDownload();
        return "success";
    }

    public static void DisplayImage(Context context, ImageView holder, OEDataRow row) {


        try {
            ProjectsDB projectsDB = new ProjectsDB(context);
            final String finalImagepath = row.getString("image_path");
            // The tag, stored under the placeholder drawable's id, records which image_path this
            // view was asked to show. The background completion compares against it so that a
            // reused view does not get another row's picture.
            holder.setTag(R.drawable.ic_product_placeholder, finalImagepath);

            if (row.hasField("image_local_path")) {
                // image_local_path is relative to the "salesdiary" external files folder. If that
                // file is missing, the placeholder is shown and no download is started.
                File file = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("image_local_path"));
                if (file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    holder.setImageBitmap(myBitmap);
                } else {
                    holder.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else if (row.hasField("image_path")) {
                // The downloaded file is expected at image_path plus ".png". When it is found, its
                // name is saved as image_local_path with SYNCED status, so later calls take the
                // first branch and the change is not queued for upload.
                final String catImagePath = row.getString("image_path") + ".png";
                String fullPathName = context.getExternalFilesDir("salesdiary") + "/" + catImagePath;
                File file = new File(fullPathName);
                if (file.exists()) {
                    OEValues resPartnerValues = new OEValues();
                    resPartnerValues.put("image_local_path", catImagePath);
                    projectsDB.update(resPartnerValues, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    holder.setImageBitmap(myBitmap);
                } else {
                    OEDataRow finalRow = row;
                    // The first task downloads the file and stores the returned name. The second
                    // task then reads the row again and shows the image only if it is now on disk.
                    BaseFragment.PerformBackGroundTask(context, "Fetching Product Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            String image_name = FileHelper.downloadFile(context, projectsDB, finalRow.getString("image_path"), "png");
                            OEValues updateLeadValues = new OEValues();
                            updateLeadValues.put("image_local_path", image_name);
                            projectsDB.update(updateLeadValues, finalRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            OEDataRow draftLeadRow = projectsDB.select(row.getInt("id"));
                            if (draftLeadRow.hasField("image_local_path")) {
                                File image_name_file = new File(context.getExternalFilesDir("salesdiary") + "/" + draftLeadRow.getString("image_local_path"));
                                if (image_name_file.exists()) {
                                    // The bitmap is set only if the view's tag still holds the
                                    // path this download was started for.
                                    if (finalImagepath.equalsIgnoreCase((String) holder.getTag(R.drawable.ic_product_placeholder))) {
                                        Bitmap myBitmap = BitmapFactory.decodeFile(image_name_file.getAbsolutePath());
                                        holder.setImageBitmap(myBitmap);
                                    }
                                } else {
                                    // When no image is available, the user icon is shown with 12
                                    // px padding on each side.
                                    holder.setImageResource(R.drawable.ic_orange_user);
                                    holder.setPadding(12, 12, 12, 12);

                                }

                            } else {
                                holder.setImageResource(R.drawable.ic_orange_user);
                                holder.setPadding(12, 12, 12, 12);

                            }
                            return null;
                        }
                    });

                }
            } else {
                holder.setImageResource(R.drawable.ic_orange_user);
                holder.setPadding(12, 12, 12, 12);

            }

        } catch (Exception exception) {
            // Any exception, such as a missing field or a failed database call, falls back to the
            // same user icon.
            holder.setImageResource(R.drawable.ic_orange_user);
            holder.setPadding(12, 12, 12, 12);
        }
    }
}
