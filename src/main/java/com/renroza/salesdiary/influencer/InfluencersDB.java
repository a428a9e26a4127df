/*
 * Keeps the local res_influencers table for the server model res.influencers and moves its rows
 * both ways. Upload first fills zone and area for rows with negative ids from their coordinates
 * when online, then syncs zones and areas, and pushes pending rows with their image attachment.
 * The push callback moves shelf analysis, parent-child and lead references from each negative id
 * to the server's new id, and then those tables are uploaded. Download filters by the current
 * user, team members and territories. DisplayImage shows a row's picture from local storage or
 * fetches it in the background and records its local file name.
 */
package com.renroza.salesdiary.influencer;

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
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.partnerbill.PartnerBillDB;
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

/**
 * The model name, table name, columns and default group key defined here are what the inherited
 * getOEInstance, SelectForUpload, select, update and PullFromServer calls in both files work on.
 */
public class InfluencersDB extends OEDatabase {

    public InfluencersDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Download Multiple Influencers by ID passed
     *
     * @param mContext Context
     * @param ids      ArrayList with ids
     */
    public static void DownloadMultipleInfluencers(Context mContext, List<Object> ids) throws Exception {
        InfluencersDB db = new InfluencersDB(mContext);

        OEHelper mOe = db.getOEInstance();
        ODomain domain = new ODomain();
        // The server query matches only the rows whose id is in the given list; an empty list
        // gives a domain with no ids.
        domain.add("id", "in", ids);

        // The callback accepts every result as it comes, so pulled rows are handled only by
        // PullFromServer itself.
        mOe.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
    }

    @Override
    public String getModelName() {
        return "res.influencers";
    }

    @Override
    public String getTableName() {
        return "res_influencers";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("code", "Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("image_path", "Image", BaseFields.varchar(256), 64));
        mColumns.add(new OEColumn("image_local_path", "Image Local Path", BaseFields.varchar(256), 1));
        mColumns.add(new OEColumn("street", "Street", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("street2", "Street 2", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("city", "City", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("zip", "Zip", BaseFields.varchar(50)));
        // The area, zone, state, user, territory, retailer_type and parent_id columns are
        // many-to-one links, each built on a new table object that uses this object's mContext.
        mColumns.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext)), 1024));
        mColumns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext)), 1032));
        mColumns.add(new OEColumn("state_id", "email", BaseFields.manyToOne(new ResCountryStateDB(mContext)), 1088));
        mColumns.add(new OEColumn("phone", "Phone", BaseFields.varchar(15)));
        mColumns.add(new OEColumn("mobile", "Mobile", BaseFields.varchar(15)));
        mColumns.add(new OEColumn("email", "email", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("ref", "ref", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("license", "ref", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("license2", "ref", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("license3", "ref", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("upi_id", "UPI ID", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("gst_id", "GST ID", BaseFields.varchar(30)));
        mColumns.add(new OEColumn("pan", "PAN", BaseFields.varchar(30)));
        mColumns.add(new OEColumn("active", "active", BaseFields.bool()));
        mColumns.add(new OEColumn("status", "Status", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("is_verified", "active", BaseFields.bool()));
        mColumns.add(new OEColumn("user_id", "email", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("territory_id", "email", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1032));
        mColumns.add(new OEColumn("retailer_type", "Influencer Type", BaseFields.manyToOne(new PartnerTypeDB(mContext)), 8));
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        mColumns.add(new OEColumn("attribute_json", "Config JSON", BaseFields.json()));
        mColumns.add(new OEColumn("param_json", "Params JSON", BaseFields.json()));
        mColumns.add(new OEColumn("partner_latitude", "Latitude", BaseFields.location()));
        mColumns.add(new OEColumn("partner_longitude", "Latitude", BaseFields.location()));
        mColumns.add(new OEColumn("lead_id", "Lead ID", BaseFields.integer()));
        mColumns.add(new OEColumn("create_date", "Creation Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("partner_type", "Partner Type", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("parent_id", "chain ID", BaseFields.manyToOne(new ResPartnerChainDB(mContext)), 1024));
        mColumns.add(new OEColumn("target", "Target", BaseFields.integer(0, 500)));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "retailer_type";
    }

    /**
     * Runs the upload steps in a fixed order: address fill-in, zone and area sync, influencer push
     * with id remapping, then shelf analysis, parent-child relations and, if installed, leads.
     */
    public String PerformUpload() throws Exception {
        InfluencersDB influencersDB = new InfluencersDB(mContext);

        // Address lookup needs the network, so offline the fill-in is skipped and unsynced rows
        // keep their current zone, area and street values.
        if (ConnectivityHelper.isConnected(mContext, false)) {
            FetchRetailerAreaZoneFromGoogle(mContext);
        }
        // Zone and area sync runs after the fill-in step, which may have just created local zones
        // and areas.
        ResZoneDB.PerformSyncData(mContext);
        ResAreaDB.PerformSyncData(mContext);
        // A null payload skips both the push and the id remapping; the later uploads still run.
        JSONObject jsonPayload = SelectForUpload();
        if (jsonPayload != null) {
            // The data array is passed through FileHelper.addAttachmentData with the
            // image_local_path and image field names, and the returned array replaces it in the
            // payload.
            jsonPayload.put("data", FileHelper.addAttachmentData(mContext, jsonPayload.getJSONArray("data"), "image_local_path", "", influencersDB,"image"));
            getOEInstance().PushToServer(jsonPayload, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {
                    // Each entry pairs a row's old id with the id the server gave it. Example:
                    // old_id -3 and new_id 812 move every shelf analysis, relation and matching
                    // lead that points at -3 onto 812.
                    JSONArray newids = syncResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < newids.length(); i++) {
                        JSONObject json_ids_pair = newids.getJSONObject(i);
                        // A new_id containing "error" marks a row the server did not accept; its
                        // references stay on the old id.
                        if (!json_ids_pair.getString("new_id").contains("error")) {
                            // Only negative old ids are remapped, since positive ids already
                            // belong to the server.
                            if (json_ids_pair.getInt("old_id") < 0)
                                UpdateInfluencerDependency(mContext, json_ids_pair.getInt("old_id"), json_ids_pair.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
        }
        // Push of Data of Shelf Analysis
        ShelfAnalysisService.PerformUpload(mContext);
        // Push of Parent Child Relation data associated when the childs are newly Added
        new ParentChildRelDB(mContext).PerformUpload();
        // Leads are uploaded only when the leads module is installed.
        if (ModulesConfig.IsInstalled("module_leads", mContext)) {
            LeadsDB.performUpload(mContext);
        }
        return "success";
    }

    /**
     * Refreshes one influencer by id, then that outlet's change requests, then its partner bills
     * when that module is installed. The mContext parameter hides the field of the same name.
     */
    public void performSingleEntityDownload(Context mContext, int retailer_id) throws Exception {
        InfluencersDB influencersDB = new InfluencersDB(mContext);
        ODomain domain = new ODomain();
        domain.add("id", "=", retailer_id);
        influencersDB.getOEInstance().PullFromServer(domain, false);

        OutletChangeRequestDB outletChangeRequestDB = new OutletChangeRequestDB(mContext);
        ODomain outletChangeRequestDBDomain = new ODomain();
        outletChangeRequestDBDomain.add("outlet_id", "=", retailer_id);
        outletChangeRequestDB.getOEInstance().PullFromServer(outletChangeRequestDBDomain, false);
        if (ModulesConfig.IsInstalled("module_partner_bill", mContext)) {
            PartnerBillDB.PerformSingleEntitySyncData(mContext, retailer_id);
        }
    }

    /**
     * Moves local references from a temporary id to the server id; equal ids are skipped. Any
     * failure is logged and swallowed, so the upload that called it keeps going, but later steps
     * in the same try are not run.
     */
    private void UpdateInfluencerDependency(Context context, int old_id, int new_id) {
        if (old_id != new_id) {
            try {
                OEValues values = new OEValues();
                values.put("partner_id", new_id);
                ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
                // Rows are marked UN_SYNCED after their partner_id changes.
                shelfAnalysisDB.update(values, "partner_id = ?", new String[]{old_id + ""}, SYNC_STATUS.UN_SYNCED);

                OEValues values_parent = new OEValues();
                values_parent.put("child_id", new_id);
                ParentChildRelDB parentChildRelDB = new ParentChildRelDB(context);
                parentChildRelDB.update(values_parent, "child_id = ?", new String[]{old_id + ""}, SYNC_STATUS.UN_SYNCED);

                LeadsDB leadsDB=new LeadsDB(context);
                int add_lead=0;
                // Looks for crm_lead rows of influencer partner type whose partner_id is the old
                // id. The loop keeps only the last id seen, so with several matches only that one
                // lead is updated.
                Cursor cr = leadsDB.RawQuery("select cl.id FROM crm_lead cl left join res_partner_type rpt on rpt.id = cl.partner_type_id where rpt.type = 'influencer' and cl.partner_id = " + old_id);
                if (cr.moveToFirst()) {
                    do {
                        add_lead=cr.getInt(0);
                    } while (cr.moveToNext());
                }
                cr.close();
                // 0 means no match. A negative lead id is a locally created lead and is updated too.
                if (add_lead != 0) {
                    // The values object still holds partner_id set to the new id from the shelf
                    // analysis step.
                    leadsDB.update(values, add_lead, SYNC_STATUS.UN_SYNCED);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Auditservice", e.toString());
            }
        }
    }

    /**
     * Pulls active influencer rows that belong to the user or the user's team members, OR-ed with
     * rows in the user's territories when any are known.
     */
    public String PerformDownload() throws Exception {
        ODomain domain = new ODomain();
        List<ODomain> or_condn = new ArrayList<>();
        ODomain domain_user_id = new ODomain();
        SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
        // Team leads get their members' rows; a null or empty member list falls back to the user's
        // own rows.
        if (salesTeamDB.CheckisTeamLead(OEUser.current(mContext).getUserId())) {
            ResUsersDB resUsersDB = new ResUsersDB(mContext);
            List<Integer> members_ids = resUsersDB.getMembersList();
            if (members_ids != null && members_ids.size() > 0) {
                domain_user_id.add("user_id", "in", members_ids
                );
            } else {
                domain_user_id.add("user_id", "=", OEUser.current(mContext).getUserId());
            }
        } else {
            domain_user_id.add("user_id", "=", OEUser.current(mContext).getUserId());
        }
        domain_user_id.add("active", "=", true);
        domain_user_id.add("partner_type", "=", "influencer");

        ODomain domain_opr = new ODomain();
        List<Integer> territory_id = new ArrayList<>();
        // Without the territory module the list stays empty, which leads to the user-only domain
        // below.
        if (ModulesConfig.IsInstalled("module_user_territory", mContext)) {
            territory_id = OEUser.current(mContext).getTerritoriesList();
        }
        if (territory_id.size() > 0) {
            // influencers of the user's territories OR of the user / team members
            domain_opr.add("territory_id", "in", territory_id);
            domain_opr.add("active", "=", true);
            domain_opr.add("partner_type", "=", "influencer");
            or_condn.add(domain_opr);
            or_condn.add(domain_user_id);

            // An empty field name carries the list of sub-domains under the "mor" operator, with
            // the territory domain first.
            domain.add("", "mor", or_condn);
        } else {
            // The user domain, already holding the active and influencer filters, is used alone.
            domain = domain_user_id;
        }
        getOEInstance().PullFromServer(domain);
        return "success";
    }

    /**
     * Upload runs before download; an exception thrown by the upload stops the download.
     */
    public String PerformFullSync() throws Exception {
        PerformUpload();
        PerformDownload();
        return "success";
    }

    /**
     * For each row with a negative id and both coordinates, looks up an address, finds or creates
     * a zone by name and an area by name within that zone, and writes street, city, zip, zone and
     * area back to the row.
     */
    private static void FetchRetailerAreaZoneFromGoogle(Context mContext) throws Exception {
        InfluencersDB influencersDB = new InfluencersDB(mContext);
        // Negative ids mark rows created on the device that the server has not yet assigned an id
        // to.
        List<OEDataRow> notSyncedRetailers = influencersDB.selectRaw("id < 0");
        for (OEDataRow retailer : notSyncedRetailers) {
            if (retailer.hasField("partner_latitude") && retailer.hasField("partner_longitude")) {
                ResAreaDB resAreaDB = new ResAreaDB(mContext);
                ResZoneDB resZoneDB = new ResZoneDB(mContext);
                AddressSD mAddress = null;
                try {
                    // A failed lookup is logged and leaves mAddress null, which takes the
                    // "unassigned" branch below.
                    mAddress = LocationTracker.fetchAddressUsingGoogleMap(retailer.getDouble("partner_latitude"), retailer.getDouble("partner_longitude"));
                } catch (Exception e) {
                    aLog.debug("Failed to Set Location. Check if internet access is available.");
                }
                String area = "";
                String locality = "";
                String zone = "";
                String postal_code = "";
                String street2 = "";
                String street1 = "";
                String state = "";
                String country = "";
                if (mAddress != null) {
                    try {
                        area = mAddress.area;
                        locality = mAddress.city;
                        zone = mAddress.zone;
                        postal_code = mAddress.pincode;
                        street2 = mAddress.street2;
                        street1 = mAddress.street1;
                        state = mAddress.state;
                        country = mAddress.country;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no address the row still gets an "unassigned" zone and area, and keeps
                    // its street fields.
                    area = "unassigned";
                    zone = "unassigned";
                    street1 = retailer.getString("street");
                    street2 = retailer.getString("street2");
                }
                try {
                    int zone_id = 0, area_id = 0;
                    if (!zone.equalsIgnoreCase("")) {
                        // check if zone is already in record or not
                        List<OEDataRow> searchZone = resZoneDB.selectRaw("name='" + zone.replace("'", "''") + "'");
                        if (searchZone.size() > 0) {
                            zone_id = searchZone.get(0).getInt("id");
                        } else {
                            OEValues new_zone_values = new OEValues();
                            // A missing zone is created locally with an id from getNewId and the
                            // address's state and country, and the value returned by create is
                            // used as its id.
                            new_zone_values.put("id", resZoneDB.getNewId());
                            new_zone_values.put("name", zone);
                            new_zone_values.put("active", "true");
                            new_zone_values.put("state", state);
                            new_zone_values.put("country", country);

                            zone_id = (int) resZoneDB.create(new_zone_values);
                        }
                        // Areas are matched by name within the zone, so the same area name under
                        // two zones gives two area rows.
                        if (!area.equalsIgnoreCase("") && zone_id != 0) {
                            List<OEDataRow> search_area = resAreaDB.select("name = ? and zone_id = ? ", new String[]{area, zone_id + ""});
                            if (search_area.size() > 0) {
                                area_id = search_area.get(0).getInt("id");
                            } else {
                                OEValues new_area_values = new OEValues();
                                new_area_values.put("id", resAreaDB.getNewId());
                                new_area_values.put("name", area);
                                new_area_values.put("locality", locality);
                                new_area_values.put("postalcode", postal_code);
                                new_area_values.put("zone_id", zone_id);
                                new_area_values.put("active", "true");
                                area_id = (int) resAreaDB.create(new_area_values);
                            }
                        }
                    }
                    // The row is updated only when both ids are set. City and zip are overwritten
                    // only when non-empty, while both street fields are always written; in the
                    // "unassigned" case they are the row's own values.
                    if (zone_id != 0 && area_id != 0) {
                        OEValues values = new OEValues();
                        if (locality != null && !locality.isEmpty()) {
                            values.put("city", locality);
                        }
                        if (postal_code != null && !postal_code.isEmpty()) {
                            values.put("zip", postal_code);
                        }
                        values.put("street", street1);
                        values.put("street2", street2);
                        values.put("zone_id", zone_id);
                        values.put("area_id", area_id);
                        values.put("offline", false);
                        // updated address
                        influencersDB.update(values, retailer.getInt("id"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Tries the stored local file first, then a file named image_path plus ".png", then a
     * background download. A row with neither field, or any exception, gets the default user icon
     * with 12 pixels of padding.
     */
    public static void DisplayImage(Context context, ImageView image, OEDataRow row) {
        try {
            InfluencersDB influencersDB = new InfluencersDB(context);
            final String finalImagepath = row.getString("image_path");
            // The view is tagged with this row's image_path, keyed by the placeholder resource id,
            // so the download callback can check that the view still shows this row.
            image.setTag(R.drawable.ic_product_placeholder, finalImagepath);
            // If image_local_path is set but its file is gone, the placeholder stays and no
            // download is started.
            if (row.hasField("image_local_path")) {
                File file = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("image_local_path"));
                if (file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else if (row.hasField("image_path")) {
                String image_name = row.getString("image_path") + ".png";
                String path = context.getExternalFilesDir("salesdiary") + "/" + image_name;
                File file = new File(path);
                if (file.exists()) {
                    // Recording the found file name makes later calls take the first branch.
                    OEValues values = new OEValues();
                    values.put("image_local_path", image_name);
                    influencersDB.update(values, row.getInt("id"), null);
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                } else {
                    // The first callable downloads the file and stores its local name on the row;
                    // the second re-reads the row and shows the result.
                    BaseFragment.PerformBackGroundTask(context, "Fetching Product Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            String image_local_path = FileHelper.downloadFile(context, influencersDB, row.getString("image_path"), "png");
                            OEValues values = new OEValues();
                            values.put("image_local_path", image_local_path);
                            influencersDB.update(values, row.getInt("id"), null);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The row is read again because the download step wrote
                            // image_local_path after this row object was loaded.
                            OEDataRow row_image = influencersDB.select(row.getInt("id"));
                            if (row_image.hasField("image_local_path")) {
                                File file = new File(context.getExternalFilesDir("salesdiary") + "/" + row_image.getString("image_local_path"));
                                if (file.exists()) {
                                    // The bitmap is set only if the view's tag still equals this
                                    // row's image_path; a view tagged for another row in the
                                    // meantime keeps its image.
                                    if (finalImagepath.equalsIgnoreCase((String) image.getTag(R.drawable.ic_product_placeholder))) {
                                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        image.setImageBitmap(myBitmap);
                                    }
                                } else {// default influencer image
                                    // A download that left no file falls back to the default user
                                    // icon.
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
            image.setImageResource(R.drawable.ic_orange_user);
            image.setPadding(12, 12, 12, 12);
        }
    }
}
