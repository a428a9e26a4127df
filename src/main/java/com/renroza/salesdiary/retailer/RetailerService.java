/*
 * Keeps the local retailer table, and the tables that point at retailers, in step with the server.
 * PerformUpload is run by performSync and reported through a broadcast. It fills in zone and area
 * for locally created retailers by reverse geocoding, syncs zones and areas, pushes retailers in
 * batches of 20, and rewrites all local references whenever the server assigns a new id. Contacts,
 * beat plans, change requests and the installed modules follow, and created retailers are pulled
 * back. The other public methods are narrower pushes and pulls. The static single_sync_returnid
 * carries a new id out of the push callbacks to the caller.
 */
package com.renroza.salesdiary.retailer;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.base.ProgressCallback;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.contact.ContactService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.meets.MeetAttendeesDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisService;
import com.renroza.salesdiary.util.ConnectivityHelper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.visits.VisitsDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailerService extends OEService {

    /**
     * Logger used when the sync methods catch an exception.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger("RetailerService");
    /**
     * Written by the push callbacks and returned by PerformSingleRetailerSync, which resets it to
     * 0 first. Because it is static, every call in the process shares it, so
     * downloadMissingRetailers overwrites it too.
     */
    static int single_sync_returnid = 0;


    /**
     * Returns the status text for the broadcast: "Retailer Sync Complete" on success, otherwise
     * "Retailer Sync -" followed by the exception message. Every exception is caught here, so
     * callers learn of a failure only through this string.
     */
    public static String PerformUpload(final Context context) throws Exception
    {
        RetailerDB dbHelper =null;
        String errorMessage = "";
        try {
            dbHelper = new RetailerDB(context);
            // Server ids of the retailers this pass created. The push callback fills it, and the
            // retailers are pulled back by these ids near the end.
            final List<Integer> cReatedRetailers = new ArrayList<Integer>();
            OEHelper Retailerole = dbHelper.getOEInstance();

            // Reverse geocoding needs a network connection, so it is skipped when offline. The
            // zone and area sync below still runs.
            if(ConnectivityHelper.isConnected(context,false))
            {
                FetchRetailerAreaZoneFromGoogle(context);
            }

            // Runs after the geocoding step, which may have created local zones and areas that the
            // retailers now point to.
            ResZoneDB.PerformSyncData(context);
            ResAreaDB.PerformSyncData(context);

            JSONObject data = null;
            // Repeats with at most 20 rows per call until SelectForUpload returns null. Retailers
            // whose lead_id is zero or negative are left out.
            do {
                data = dbHelper.SelectForUpload(" (lead_id is null or lead_id > 0) ", null, 20);
                if(data!=null)
                    data.put("data", FileHelper.addAttachmentData(context, (JSONArray) data.get("data"), "image_local_path", "", dbHelper, "image"));
                Retailerole.PushToServer(data,new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult OdooResult) throws Exception {
                        JSONArray records = OdooResult.getSyncRecordsJSONArray();
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject record = records.getJSONObject(i);
                            // Only retailers created locally have a negative old_id. For them
                            // every local reference moves to the new id, and the new id is kept
                            // for the pull at the end. Example: local retailer -3 comes back as
                            // 512, so orders with partner_id -3 now hold 512.
                            if (record.getInt("old_id") < 0) {
                                RetailerService.UpdateRetailerDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
                                cReatedRetailers.add(record.getInt("new_id"));
                            }
                        }
                        return true;
                    }
                });
            }
            while (data!=null);

            // Runs after the retailer push, so contacts whose parent_id was remapped by
            // UpdateRetailerDependencies already carry server ids.
            ContactService.performUpload(context);


            BeatPlanRetailerDB retailerPlanrole =new BeatPlanRetailerDB(context);

            // Only beat-plan lines whose retailer_id is positive, which means a server id, are
            // pushed. Then local rows with mid 'unlink' and sync_status 0 are deleted.
            JSONObject data_uncompleted_retailer_plans = retailerPlanrole.SelectForUpload(" retailer_id > ?",new String[] { "0" });
            retailerPlanrole.getOEInstance().PushToServer(data_uncompleted_retailer_plans);
            retailerPlanrole.RemoveDataRaw("sync_status =0 and mid = 'unlink' ");
            BeatPlanRetailerDB.SyncErrorBPR(context);

            OutletChangeRequestDB.performSyncData(context, false);

            // Each module's upload runs only when ModulesConfig reports that module as installed.
            if (ModulesConfig.IsInstalled("module_visits", context)) {
                VisitsDB.PerformUpload(context);
            }

            if (ModulesConfig.IsInstalled("module_meets", context)) {
                MeetsDB.PerformUpload(context);
            }

            if(ModulesConfig.IsInstalled("module_leads", context))
                LeadsDB.performUpload(context);

            // All created retailers are fetched back in a single pull with an "id in" domain.
            if (cReatedRetailers.size() >= 1) {
                ODomain domain = new ODomain();
                domain.add("id", "in", cReatedRetailers);

                new RetailerDB(context).getOEInstance().PullFromServer(domain);
            }

            DistributorRetailerRelDB.PerformFullSync(context);
            errorMessage = "Retailer Sync Complete";
        } catch (LogHandledExecption e) {
            errorMessage = "Retailer Sync -" + e.getMessage();
        } catch (Exception e) {
            aLog.error(e);
            errorMessage = "Retailer Sync -" + e.getMessage();
            e.printStackTrace();
        }

        return errorMessage;
    }

    /**
     * For each territory of the current user, pulls the retailers of that territory, then syncs
     * the distributor links of the retailers received. Nothing happens when module_user_territory
     * is not installed or the user has no territories. Progress starts at 62 and rises by 5
     * divided by the territory count, and each value is reported before its pull. With 4
     * territories the values are 62, 63.25, 64.5 and 65.75.
     */
    public static void downloadTerritoryRetailers(final Context context,
                                                  final ProgressCallback progressCallback) throws Exception {
        if(ModulesConfig.IsInstalled("module_user_territory", context)) {
            final List<Integer> usersTerritoryIds = OEUser.current(context).getTerritoriesList();

            if(usersTerritoryIds.size() > 0) {
                final RetailerDB retailerDb = new RetailerDB(context);
                float floatbase = 62.0F;
                final float iterationFloat = 5.0F / usersTerritoryIds.size();
                int iterator = 0;
                for (Integer territoryId : usersTerritoryIds) {
                    iterator++;
                    if (progressCallback != null) {
                        progressCallback.ProgressCallback("territory retailer " + iterator + "/" + usersTerritoryIds.size(), "" + (floatbase));
                    }

                    ODomain domain = new ODomain();
                    domain.add("territory_id", "=", territoryId);
                    domain.add("partner_type", "=", "retailer");
                    retailerDb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                            JSONArray sync_records = odooResult.getSyncRecordsJSONArray();
                            // Distributor links are synced only for a non-empty batch, using the
                            // ids of that batch's records.
                            if (sync_records.length() > 0) {

                            List<Object> cSyncPartnessIds = new ArrayList<>();
                                for (int i = 0; i < sync_records.length(); i++) {
                                    cSyncPartnessIds.add(((JSONObject) odooResult.getSyncRecordsJSONArray().get(i)).get("id"));
                                }
                                DistributorRetailerRelDB.PerformSync(context, cSyncPartnessIds);
                            }

                            return true;
                        }
                    });
                    floatbase +=    iterationFloat;
                }
            }
        }
    }


    /**
     * Local retailer rows with supplier='true' and a positive id are pulled again by id into the
     * distributor table. The domain also requires supplier to be true on the server.
     */
    public static void syncDirectDealers(final Context mContext) throws Exception {

        List<OEDataRow> cDirectDealers = new RetailerDB(mContext).selectRaw("supplier='true' and id>0");
        if(cDirectDealers.size() > 0) {
            List<Object> cDealersId = new ArrayList<>();
            for (OEDataRow row : cDirectDealers) {
                cDealersId.add(row.getInt("id"));
            }

            ODomain dealerDomain = new ODomain();
            dealerDomain.add("supplier", "=", true);
            dealerDomain.add("id", "in", cDealersId);
            new DistributorDB(mContext).getOEInstance().PullFromServer(dealerDomain);
        }
    }

    /**
     * Handles locally created retailers (negative id) that are still marked offline and have no
     * manual location. Each is reverse geocoded from its coordinates, a matching zone and area are
     * found or created, and the result is written back to the retailer. Rows without latitude or
     * longitude are skipped. An error for one retailer is printed and the next retailer is
     * handled.
     */
    private static void FetchRetailerAreaZoneFromGoogle(Context context) throws Exception
    {
        RetailerDB dbHelper = new RetailerDB(context);
        List<OEDataRow> retailers_not_updated = dbHelper.selectRaw("id < 0 and offline = 'true' and manual_location !='true' ");
        for (OEDataRow cur_retailer : retailers_not_updated)
        {
            if (!cur_retailer.hasField("partner_latitude") || !cur_retailer.hasField("partner_longitude")) {
                continue;
            }
            ResAreaDB areaDBHelper =new ResAreaDB(context);
            ResZoneDB zoneDBHelper=new ResZoneDB(context);
            AddressSD address = null;
            try {
                address = LocationTracker.fetchAddressUsingGoogleMap(cur_retailer.getDouble("partner_latitude"), cur_retailer.getDouble("partner_longitude"));
            } catch (Exception e) {
                address = null;
                aLog.debug("Failed to Set Location. Check if internet access is available.");
            }
            // If the lookup fails, zone and area fall back to "unassigned", so the retailer still
            // gets a zone and an area, and the street fields keep their stored values.
            String p_zone = "unassigned", p_area = "unassigned", p_locality = "", p_postalcode = "", p_street = cur_retailer.getString("street"), p_street2 = cur_retailer.getString("street2"), p_state = "", p_country = "";
            if (address != null) {
                try {
                    p_area = address.area;
                    p_locality = address.city;
                    p_zone = address.zone;
                    p_postalcode = address.pincode;
                    p_street2 = address.street2;
                    p_street = address.street1;
                    p_state = address.state;
                    p_country = address.country;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A value of 0 means not found or not created. If either id stays 0, the retailer is
            // left unchanged.
            int zoneId = 0;
            int areaId = 0;
            try {
                // The zone is matched by name. When none matches, a new local zone is created with
                // an id from getNewId, plus the state and country from the lookup.
                if (!p_zone.equalsIgnoreCase("")) {
                    List<OEDataRow> zoneList = zoneDBHelper.select("name = ?", new String[]{p_zone});
                    if (zoneList.size() > 0) {
                        zoneId = zoneList.get(0).getInt("id");
                    } else {
                        OEValues newZoneValue = new OEValues();
                        newZoneValue.put("id", zoneDBHelper.getNewId());
                        newZoneValue.put("name", p_zone);
                        newZoneValue.put("active", "true");
                        newZoneValue.put("state", p_state);
                        newZoneValue.put("country", p_country);
                        zoneId = (int) zoneDBHelper.create(newZoneValue);
                    }
                    // The area is matched by name and zone together, so the same area name under
                    // two zones gives two separate rows.
                    if (!p_area.equalsIgnoreCase("") && zoneId != 0) {
                        List<OEDataRow> areaList = areaDBHelper.select(
                                "name = ? and zone_id = ? " ,
                                new String[]{p_area,""+zoneId}
                        );
                        if (areaList.size() > 0) {
                            areaId = areaList.get(0).getInt("id");
                        } else {
                            OEValues newAreaValue = new OEValues();
                            newAreaValue.put("id", areaDBHelper.getNewId());
                            newAreaValue.put("name", p_area);
                            newAreaValue.put("locality", p_locality);
                            newAreaValue.put("postalcode", p_postalcode);
                            newAreaValue.put("zone_id", zoneId);
                            newAreaValue.put("active", "true");
                            areaId = (int) areaDBHelper.create(newAreaValue);
                        }
                    }
                }
                // City and zip are written only when they are non-empty, so an empty lookup value
                // keeps the stored one. Setting offline to false takes the retailer out of this
                // method's query on the next run.
                if (zoneId != 0 && areaId != 0) {
                    OEValues syncValues = new OEValues();
                    if ( (p_locality !=null) && !p_locality.equals("")) {
                        syncValues.put("city", p_locality);
                    }
                    if ((p_postalcode != null) && !p_postalcode.equals("")) {
                        syncValues.put("zip", p_postalcode);
                    }
                    syncValues.put("street", p_street);
                    syncValues.put("street2", p_street2);
                    syncValues.put("zone_id", zoneId);
                    syncValues.put("area_id", areaId);
                    syncValues.put("offline", false);
                    dbHelper.update(syncValues, cur_retailer.getInt("id"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pushes pending retailers, then pulls the listed ids, then pushes and pulls the beat-plan
     * lines for those ids. Unlike PerformUpload, the push is one SelectForUpload call with no
     * condition and no batch loop.
     */
    public static void downloadMissingRetailers(final Context context, List<Integer> missingRetailersLst) throws Exception
    {
        RetailerDB dbHelper =new RetailerDB(context);
        OEHelper Retailerole=dbHelper.getOEInstance();

        JSONObject data=dbHelper.SelectForUpload();
        if (data!=null){

            Retailerole.PushToServer(data, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult OdooResult) throws Exception {
                    // Every record of the result is read.
                    JSONArray records = OdooResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        if (record.getInt("old_id") < 0) {
                            RetailerService.UpdateRetailerDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
                        }
                        // Set for every record, so after the callback it holds the new_id of the
                        // last record.
                        single_sync_returnid = record.getInt("new_id");
                    }

                    return true;
                }
            });
        }

        // sync missing retailers
        ODomain domain=new ODomain();
        domain.add("id","in",missingRetailersLst);
        Retailerole.PullFromServer(domain);

        // sync beat plans of missing retailers
        BeatPlanRetailerDB retailerPlanrole =new BeatPlanRetailerDB(context);
        // Local beat-plan lines with server retailer ids are pushed before the lines of the
        // missing retailers are pulled.
        JSONObject data_uncompleted_retailer_plans = retailerPlanrole.SelectForUpload(" retailer_id > ?",new String[]{"0"});
        retailerPlanrole.getOEInstance().PushToServer(data_uncompleted_retailer_plans);

        ODomain BeatPlanRetailerDomain=new ODomain();
        BeatPlanRetailerDomain.add("retailer_id","in",missingRetailersLst);
        retailerPlanrole.getOEInstance().PullFromServer(BeatPlanRetailerDomain);
    }

    /**
     * Syncs one retailer and its related data and returns its server id, or 0. partnerId may be a
     * negative local id, in which case the push yields the server id. For a retailer already on
     * the server, such as 17, the result falls back to 17. A local retailer that gets no new id
     * from the push returns 0, and nothing is pulled. Any exception resets the result to 0. With
     * syncPartnerFullInfo set, the retailer's beat-plan lines are pulled as well.
     */
    public static int PerformSingleRetailerSync(final Context context, final int partnerId, final boolean syncPartnerFullInfo) throws Exception {
        single_sync_returnid = 0;

        RetailerDB dbHelper =new RetailerDB(context);
        OEHelper Retailerole=dbHelper.getOEInstance();

        if (Retailerole != null) {
            try {
                if(ConnectivityHelper.isConnected(context,false))
                    FetchRetailerAreaZoneFromGoogle(context);

                ResZoneDB.PerformSyncData(context);
                ResAreaDB.PerformSyncData(context);

                // Pushes only this retailer, under the same lead rule as PerformUpload.
                JSONObject data = dbHelper.SelectForUpload("id = ? and (lead_id is null or lead_id > 0) ",new String[]{""+partnerId});
                if (data!=null)
                    Retailerole.PushToServer(data, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult OdooResult) throws Exception {
                            // Only the first record is read, because the push selects a single id.
                            JSONObject record = OdooResult.getSyncRecordsJSONArray().getJSONObject(0);
                            if (record.getInt("old_id") < 0) {
                            RetailerService.UpdateRetailerDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
                            single_sync_returnid = record.getInt("new_id");

                                return true;
                            }
                            return true;
                        }
                    });

                ODomain domain = new ODomain();

                BeatPlanRetailerDB beatplanretailerDB =new BeatPlanRetailerDB(context);

                JSONObject data_uncompleted_retailer_plans = beatplanretailerDB.SelectForUpload(" retailer_id > ?",new String[]{"0"});
                beatplanretailerDB.getOEInstance().PushToServer(data_uncompleted_retailer_plans);
                beatplanretailerDB.RemoveDataRaw("sync_status =0 and mid = 'unlink' ");
                BeatPlanRetailerDB.SyncErrorBPR(context);

                if(single_sync_returnid == 0 &&  partnerId > 0) {
                    single_sync_returnid = partnerId;
                }

                // The retailer is pulled first, and then its contacts by the same id.
                if (single_sync_returnid > 0) {
                    domain.add("id", "=", single_sync_returnid);
                    Retailerole.PullFromServer(domain);

                    List<Integer> cPartnerIds = new ArrayList<>();
                    cPartnerIds.add(single_sync_returnid);
                    ContactService.performSyncData(context, cPartnerIds);

                    if( syncPartnerFullInfo && single_sync_returnid > 0){

                        ODomain domainBeatPlanRetailerSyncDomain = new ODomain();
                        domainBeatPlanRetailerSyncDomain.add("retailer_id", "=", single_sync_returnid);
                        // The callback deletes every local beat-plan row whose retailer_id is this
                        // retailer's id.
                        beatplanretailerDB.getOEInstance().PullFromServer(domainBeatPlanRetailerSyncDomain, false, new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult OdooResult) throws Exception {
                            beatplanretailerDB.RemoveDataRaw("retailer_id = " + single_sync_returnid);
                            return true;
                            }
                        });
                    }

                    OutletChangeRequestDB.performSyncData(context, false);

                    // A one-element id list shared by the sequence, recommendation and
                    // distributor-link downloads.
                    List<Object> cRetailerIds = new ArrayList<>();
                    cRetailerIds.add(single_sync_returnid);
                    ShelfAnalysisService.PerformSyncForPartner(context, single_sync_returnid);
                    PartnerSequenceDB.DownloadRetailerPartnerSequence(context,cRetailerIds );
                    RetailerProductRecommendationDB.DownloadRetailerProductRecommendation(context, cRetailerIds);
                    DistributorRetailerRelDB.PerformSync(context, cRetailerIds);

                    if (ModulesConfig.IsInstalled("module_visits", context))
                        VisitsDB.performSinglePartnerSync(context, single_sync_returnid);

                    if (ModulesConfig.IsInstalled("feature_order_invoice", context)) {
                        AccountInvoicesDB.DownloadRetailerInvoices(context, single_sync_returnid);
                    }
                }
            } catch (Exception e) {
                single_sync_returnid = 0;
                e.printStackTrace();
                aLog.error(e);
            }
        }
        return single_sync_returnid;
    }

    /**
     * Pulls the given ids in slices of 60. When a last update time is stored, each slice is
     * limited to records with a later write_date. With 130 ids there are 130/60+1 = 3 passes: ids
     * 0–59, 60–119 and 120–129. An exception is logged and ends the loop. The method always
     * returns 0.
     */
    public static int PerformMultipleRetailerSync(Context context, List<Object> RetailerIds) throws Exception {

            RetailerDB dbHelper =new RetailerDB(context);
            OEHelper Retailerole=dbHelper.getOEInstance();
            if (Retailerole != null) {
                try {
                    String updatedTime = dbHelper.getLastUpdatedTime();
                    int iterations = (RetailerIds.size() / 60) + 1;
                    for (int j = 0; j < iterations; j++) {
                        ODomain domain = new ODomain();
                        int splitFrom = j * 60;
                        // The end index is splitFrom+60 while more than 60 ids remain, otherwise
                        // the list size, so the last slice takes whatever is left.
                        int count =  RetailerIds.size() - splitFrom > 60  ? splitFrom + 60 : RetailerIds.size();
                        // subList returns a view backed by RetailerIds, not a copy.
                        List<Object> splitRetailerIds = RetailerIds.subList(splitFrom, count);
                        if(updatedTime.length() > 0) {
                            domain.add("write_date", ">", updatedTime);
                        }
                        domain.add("id", "in", splitRetailerIds);
                        Retailerole.PullFromServer(domain);
                    }
                } catch (Exception e) {
                    aLog.error(e);
                }
            }

        return 0;
    }

    /**
     * Refreshes calculated_out_balance and tcb of each given retailer from the server, one
     * getOutBalanceNew call (type "S") per id. A failure for one retailer is logged and the rest
     * continue. Does nothing when feature_outstanding is not installed.
     */
    public static void syncRetailerOutBalance(List<Object> retailerIds, Context context) {
        if (!ModulesConfig.IsInstalled("feature_outstanding", context))
            return;
        for (Object id : retailerIds) {
            try {
                JSONObject request = new JSONObject();
                request.put("partnerid", id);
                request.put("type", "S");
                RetailerDB retailerDB = new RetailerDB(context);
                OdooSyncResponse response = retailerDB.callMethod("getOutBalanceNew", request, new OdooSyncResponse());
                // The answer is used only when a result with records exists, and only its first
                // record is read.
                if (response != null && response.get() != null && response.get().result != null
                        && response.get().result.has("records")) {
                    JSONObject record = response.get().result.getSyncRecordsJSONArray().getJSONObject(0);
                    OEValues values = new OEValues();
                    values.put("calculated_out_balance", record.getString("out_balance"));
                    values.put("tcb", record.getString("tcb"));
                    // The id is parsed from its string form, so both Integer and String ids in the
                    // list work.
                    retailerDB.update(values, Integer.parseInt(id.toString()), null);
                }
            } catch (Exception e) {
                aLog.error(e);
            }
        }
    }

    /**
     * Moves local references from a retailer's local id to the id the server assigned. This covers
     * orders, beat orders, beat-plan lines, profiling results, shelf analysis, contacts
     * (parent_id), payments, visits, meet attendees, one linked lead and distributor links. Each
     * update marks the changed rows UN_SYNCED.
     */
    public static void UpdateRetailerDependencies(Context context, int oldId, Integer newId) throws Exception{

        OEValues data= new OEValues();
        data.put("partner_id", newId);

        //Orders
        new OrdersDB(context).update(data, "partner_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        OEValues BeatOrderData= new OEValues();
        BeatOrderData.put("retailer_id", newId);
        //Beat Orders
        new BeatOrdersDB(context).update(BeatOrderData, "retailer_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        // Beat-plan lines also store the retailer in retailer_id, so the beat order values are
        // reused for them.
        new BeatPlanRetailerDB(context).update(BeatOrderData, "retailer_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        new ResultDB(context).update(data, "partner_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        new ShelfAnalysisDB(context).update(data, "partner_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        OEValues contactData = new OEValues();
        contactData.put("parent_id", newId);
        new ContactDB(context).update(contactData, "parent_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);


        new SaleOrderPaymentDB(context).update(data, "partner_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        new VisitsDB(context).update(data, "partner_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        new MeetAttendeesDB(context).update(data, "partner_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);

        int leadId =0;
        // Looks for leads of retailer type whose partner_id is the old id. If several match, the
        // loop keeps the id of the last one, and only that lead is updated.
        Cursor lead = new LeadsDB(context).RawQuery("select cl.id FROM crm_lead cl " +
                " left join res_partner_type rpt on rpt.id = cl.partner_type_id " +
                " where rpt.type = 'retailer' and cl.partner_id = " + oldId);

        if(lead.moveToFirst()) {
            do{
                leadId = lead.getInt(0); //0 is the index of the id column in the query
            }while(lead.moveToNext());
        }
        lead.close();

        // A negative lead id is a locally created lead and is updated too.
        if(leadId != 0) {
            new LeadsDB(context).update(data, leadId, OEDatabase.SYNC_STATUS.UN_SYNCED);
        }

        OEValues distributorRetailerData = new OEValues();
        distributorRetailerData.put("customer_id", newId);
        new DistributorRetailerRelDB(context).update(distributorRetailerData, "customer_id = ?", new String[]{""+oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);
    }

    /**
     * Sync adapter entry point. It runs the upload and broadcasts SYNC_FINISH with the returned
     * status text. setPackage limits delivery to this app's own package.
     */
    @Override
    public void performSync(final Context context, final Account account, final Bundle extras,
                               final String authority, final ContentProviderClient provider,
                               final SyncResult syncResult) throws Exception {
        String Complete = PerformUpload(context);
        Intent returnIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        returnIntent.setPackage(context.getPackageName());
        returnIntent.putExtra("status", Complete);
        sendBroadcast(returnIntent);
    }

    @Override
    public Service getService() {
        return this;
    }

}
