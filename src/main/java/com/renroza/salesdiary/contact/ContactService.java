/*
 * Syncs contacts with the server, uploading first and then downloading. performUpload geocodes
 * locally created contacts when online, calls the zone and area sync, and pushes contacts that
 * have a parent. performDownload pulls contacts whose parent is in a given id list or, by default,
 * among all local retailers, plus influencers and projects when those modules are installed.
 * performSync is the sync-adapter entry point and always broadcasts a SYNC_FINISH intent with the
 * resulting status.
 */
package com.renroza.salesdiary.contact;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.ConnectivityHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactService extends OEService {

    public static final String TAG = "ContactService";
    public static final BaseLogger aLog = BaseLogger.getLogger("ContactService");

    @Override
    public Service getService() {
        return ContactService.this;
    }

    /**
     * The upload status takes priority, and an empty upload status means success. For example, a
     * failed push returns "ContactService : Error Syncing!!" even though the download still ran,
     * and a null exception message becomes the text "null" through String.valueOf.
     */
    public static String performSyncData(final Context context,
                                         List<Integer> ints) throws Exception {

        String uploadStatus = performUpload(context);

        String downloadStatus = performDownload(context, ints);
        return "".equals(uploadStatus) ? downloadStatus : String.valueOf(uploadStatus);
    }

    private static String performDownload(Context context, List<Integer> ints) throws Exception {
        String status;
        ODomain domain = new ODomain();
        // A non-empty ints list limits the pull to children of those parents; a null or empty list
        // falls back to every local retailer id and, for each installed module, the influencer and
        // project ids.
        if (ints != null && ints.size() > 0) {
            domain.add("parent_id", "in", ints);
        } else {
            List<Integer> list = new ArrayList<>();
            list.addAll(new RetailerDB(context).ids());
            if(ModulesConfig.IsInstalled("module_influencer", context))
                list.addAll(new InfluencersDB(context).ids());
            if(ModulesConfig.IsInstalled("module_projects", context))
                list.addAll(new ProjectsDB(context).ids());

            domain.add("parent_id", "in", list);
        }
        ContactDB contactDB = new ContactDB(context);
        OEHelper oe = contactDB.getOEInstance();
        // The status text is fixed before the pull, so an exception from PullFromServer propagates
        // to the caller rather than changing the returned text.
        status = "Contact Sync Complete";
        oe.PullFromServer(domain);
        return status;
    }

    public static String performUpload(Context context) throws Exception {

        ContactDB contactDB = new ContactDB(context);
        OEHelper oe = contactDB.getOEInstance();
        String status = "";

        // Geocoding is attempted only with connectivity; while offline, no contact's zone or area
        // is changed here.
        if (ConnectivityHelper.isConnected(context,false)) {
            FetchRetailerAreaZoneFromGoogle(context);
        }
        // These run after geocoding, so any zone and area rows it created locally already exist,
        // and they run before the contact push.
        ResZoneDB.PerformSyncData(context);
        ResAreaDB.PerformSyncData(context);

        if (oe != null) {
            try {
                // Only contacts with parent_id above zero are selected for upload.
                oe.PushToServer(contactDB.SelectForUpload("parent_id > ?",new String[]{"0"}),
                        new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult syncResult)
                            throws Exception {
                        JSONArray jsonArray = syncResult.getSyncRecordsJSONArray();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            // Each pushed record whose old_id was negative is passed to
                            // UpdateContactDependencies together with its new server id.
                            if (jo.getInt("old_id") < 0) {
                                UpdateContactDependencies(context,
                                        jo.getInt("old_id"),
                                        jo.getInt("new_id"));
                            }
                        }

                        return true;
                    }
                });
            } catch (LogHandledExecption e) {
                status = TAG + " : Error Syncing!!";
            } catch (Exception e) {
                status = e.getMessage();
                aLog.error(e);
            }
        }
        return status;
    }

    /**
     * For each contact with a negative id that has latitude and longitude fields, reverse-geocodes
     * the position, finds or creates a matching zone and area, and writes the address, zone and
     * area back to the contact.
     */
    private static void FetchRetailerAreaZoneFromGoogle(
            Context context) throws Exception {
        ContactDB contactDB = new ContactDB(context);
        for (OEDataRow dr : contactDB.selectRaw("id < 0 ")) {
            if (dr.hasField("partner_latitude") && dr.hasField("partner_longitude")) {
                ResAreaDB areaDB = new ResAreaDB(context);
                ResZoneDB zoneDB = new ResZoneDB(context);
                AddressSD tracker = null;
                // A geocoding failure is only logged, so tracker stays null and the row falls back
                // to the "unassigned" names below.
                try {
                    tracker = LocationTracker.fetchAddressUsingGoogleMap(dr.getDouble("partner_latitude"),
                            dr.getDouble("partner_longitude"));
                } catch (Exception e) {
                    aLog.debug("Failed to Set Location. Check if internet access is available.");
                }

                String pincode = "";
                String name = "";
                String city = "";
                String zoneName = "";
                String country = "";
                String state = "";
                String street1 = "";
                String street2 = "";

                if (tracker != null) {
                    try {
                        name = tracker.area;
                        city = tracker.city;
                        zoneName = tracker.zone;
                        pincode = tracker.pincode;
                        street2 = tracker.street2;
                        street1 = tracker.street1;
                        state = tracker.state;
                        country = tracker.country;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    name = "unassigned";
                    zoneName = "unassigned";
                    street1 = dr.getString("street");
                    street2 = dr.getString("street2");
                }
                int zoneid = 0;
                int areaid = 0;

                try {
                    if (!zoneName.equalsIgnoreCase("")) {

                        // quotes in the geocoded name are escaped for the raw query
                        List<OEDataRow> lst = zoneDB.selectRaw("name='" + zoneName.replace("'", "''") + "'");
                        // The first zone with that exact name is reused; otherwise a new zone gets
                        // an id from getNewId, and the value create returns is taken as its id.
                        if (lst.size() > 0) {
                            zoneid = lst.get(0).getInt("id");
                        } else {
                            OEValues vals = new OEValues();
                            vals.put("id", zoneDB.getNewId());
                            vals.put("name", zoneName);
                            vals.put("active", "true");
                            vals.put("state", state);
                            vals.put("country", country);
                            zoneid = (int) zoneDB.create(vals);
                        }

                        // Areas are matched by name within the chosen zone, so the same area name
                        // under two zones gives two area rows.
                        if (!name.equalsIgnoreCase("") && zoneid != 0) {
                            lst = areaDB.select("name = ? and zone_id = ? ", new String[]{name, "" + zoneid});
                            if (lst.size() > 0) {
                                areaid = lst.get(0).getInt("id");
                            } else {
                                OEValues vals = new OEValues();
                                vals.put("id", areaDB.getNewId());
                                vals.put("name", name);
                                vals.put("locality", city);
                                vals.put("postalcode", pincode);
                                vals.put("zone_id", zoneid);
                                vals.put("active", "true");
                                areaid = (int) areaDB.create(vals);
                            }
                        }
                    }
                    // The contact is updated only when both a zone id and an area id were found or
                    // created; an empty geocoded zone name leaves both at 0 and the row unchanged.
                    if (zoneid != 0 && areaid != 0) {
                        OEValues va = new OEValues();

                        // An empty city or pincode is left out, so an existing city or zip on the
                        // contact is not overwritten with blank text.
                        if (city != null && !city.equals("")) {
                            va.put("city", city);
                        }
                        if (pincode != null && !pincode.equals("")) {
                            va.put("zip", pincode);
                        }
                        va.put("street", street1);
                        va.put("street2", street2);
                        va.put("zone_id", zoneid);
                        va.put("area_id", areaid);
                        va.put("offline", false);
                        contactDB.update(va, dr.getInt("id"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void UpdateContactDependencies(Context context,int oldId, int newId) {

    }

    @Override
    public void performSync(Context context, Account account, Bundle extras,
                            String authority, ContentProviderClient provider,
                            SyncResult syncResult) {
        String status = "";
        try {
            status = performSyncData(context, null);
        } catch (Exception e) {
            status = "Contacts Sync Error !!";
            aLog.error(e);
        } finally {
            // The intent is built in finally, so the broadcast goes out on success and on error
            // alike; setPackage limits delivery to this app's package.
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.setPackage(context.getPackageName());
            intent.putExtra("status", status);
            sendBroadcast(intent);
        }
    }

}
