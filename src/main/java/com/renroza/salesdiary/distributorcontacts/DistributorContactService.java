/*
 * Syncs distributor contacts with the server. performSyncData runs first when the device is
 * online. It fills in address, zone and area for locally created rows from their coordinates. If a
 * server helper is available, it then pushes rows that have a parent distributor. After that it
 * pulls changed rows belonging to distributors that are already synced. performSync wraps this for
 * the Android sync framework and always broadcasts SYNC_FINISH with a status string.
 */
package com.renroza.salesdiary.distributorcontacts;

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
import com.renroza.salesdiary.distributor.DistributorDB;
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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistributorContactService extends OEService
{
    public static final String TAG = "DistributorContactService";
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);
    public DistributorContactService() {
    }

    @Override
    public Service getService() {
        return this;
    }

    /**
     * Returns "" when getOEInstance gives null, "Contact Sync Complete" on success, and an error
     * text when the push or pull throws. Exceptions from building the DB or from the address step
     * are not caught here and reach the caller.
     */
    public static String performSyncData(final Context context) throws Exception
    {
        String status = "";
        if(BaseLogger.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");

        DistributorContactDB distributorcontactDB = new DistributorContactDB(context);

        OEHelper odoo = distributorcontactDB.getOEInstance();
        // The address step runs before the push, so the zone, area and street it writes are
        // uploaded in the same sync.
        if(ConnectivityHelper.isConnected(context,false)) {
                FetchRetailerAreaZoneFromGoogle(context);
        }
        if(odoo != null)
        {
            try {
                String lastUpdatedTime = distributorcontactDB.getLastUpdatedTime();
                // Scans each pushed-record result. Entries whose old_id is negative are local ids
                // that just got a server id, and the pair is handed to UpdateContactDependencies.
                BaseSyncHandleCallBack callBack = new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        JSONArray createRecordsArray = result.getSyncRecordsJSONArray();
                        for (int i = 0; i < createRecordsArray.length(); i++) {
                            JSONObject jResult = createRecordsArray.getJSONObject(i);
                            if (jResult.getInt("old_id") < 0) {
                                DistributorContactService.UpdateContactDependencies(context, jResult.getInt("old_id"), jResult.getInt("new_id"));
                            }
                        }
                        return true;
                    }
                };
                // Only rows with parent_id > 0 are uploaded. The "0" is bound to the placeholder,
                // so contacts without a parent distributor stay local.
                odoo.PushToServer(distributorcontactDB.SelectForUpload("parent_id > ?", new String[]{"0"}), callBack);
                ODomain domain = new ODomain();
                // On the first sync lastUpdatedTime is empty, so no write_date filter is added and
                // every contact of the synced distributors is pulled.
                if (lastUpdatedTime.length() > 0)
                    domain.add("write_date", ">", lastUpdatedTime);
                domain.add("parent_id", "in", new DistributorDB(context).getSyncedIds());
                odoo.PullFromServer(domain);

                status = "Contact Sync Complete";
            }
            catch (LogHandledExecption exp)
            {
                status=TAG + " : Error Syncing!!";
            }
            catch (Exception ex)
            {
                status=ex.getMessage();
                aLog.error(ex);
            }
        }
        return status;
    }
    @Override
    public void performSync(Context context, Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult)
    {
        String status = "";
        try {
            status = performSyncData(context);
        } catch (Exception e) {
            status = "Contacts Sync Error !!";
            aLog.error(e);
        }
        finally {
            // Runs in finally, so listeners get SYNC_FINISH on success and on failure alike. When
            // no server helper is available, the status is empty.
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.putExtra("status",status);
            sendBroadcast(intent);
        }
    }
    private static void UpdateContactDependencies(Context context, int old_id, int new_id)
    {

    }
    /**
     * Goes through rows with negative ids, which are those never uploaded. For each, it
     * reverse-geocodes the stored coordinates, finds or creates matching zone and area records,
     * and writes the resulting ids and address back to the row.
     */
    private static void FetchRetailerAreaZoneFromGoogle(Context context) throws Exception{
        DistributorContactDB distributorContactDB = new DistributorContactDB(context);
        List<OEDataRow> distributors = distributorContactDB.selectRaw("id < 0");
        for (OEDataRow distributor : distributors) {
                if (distributor.hasField("partner_latitude") && distributor.hasField("partner_longitude"))
                {
                    ResAreaDB areaDB = new ResAreaDB(context);
                    ResZoneDB zoneDB = new ResZoneDB(context);
                    String zip = "";
                    String area="";
                    String province="";
                    String country="";
                    String city= "";
                    String address1 = "";
                    String address2 = "";
                    String zone = "";
                    int zone_id = 0;
                    int area_id  = 0;
                    AddressSD addressSD = null;
                    try {
                        // A failed lookup is only logged. addressSD then stays null and the
                        // fallback branch below is used.
                        addressSD = LocationTracker.fetchAddressUsingGoogleMap(distributor.getDouble("partner_latitude"),distributor.getDouble("partner_longitude"));
                    } catch (Exception exception) {
                        aLog.debug("Failed to Set Location. Check if internet access is available.");
                    }
                    if(addressSD != null)
                    {
                        try {
                            zip = addressSD.pincode;
                            area = addressSD.area;
                            province = addressSD.state;
                            country = addressSD.country;
                            city = addressSD.city;
                            zone = addressSD.zone;
                            address1 = addressSD.street1;
                            address2 = addressSD.street2;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Without a geocoded address, zone and area become "unassigned" and the
                        // existing streets are kept. city and zip stay "", so they are not
                        // overwritten later.
                        zone =  "unassigned";
                        area =  "unassigned";
                        address1 = distributor.getString("street");
                        address2 = distributor.getString("street2");
                    }

                    try {
                        if( !zone.equalsIgnoreCase("")) {
                            // Matches the zone by exact name and uses the first hit. For example,
                            // if no zone named "North" exists, a new one is created with getNewId
                            // and zone_id takes the value create returns.
                            List<OEDataRow> zones = zoneDB.select("name = ?", new String[]{ zone });
                            if (zones.size() > 0) {
                                zone_id = zones.get(0).getInt("id");

                            } else // if Zone not found create a New zone
                            {
                                OEValues zoneValue = new OEValues();
                                zoneValue.put("id", zoneDB.getNewId());
                                zoneValue.put("name", zone);
                                zoneValue.put("active", "true");
                                zoneValue.put("state", province);
                                zoneValue.put("country", country);

                                zone_id = (int) zoneDB.create(zoneValue);
                            }
                            if( !area.equalsIgnoreCase("") && zone_id != 0)
                            {
                                // Areas are matched by name within the chosen zone_id. The same
                                // area name under two zones therefore gives two separate area
                                // rows.
                                List<OEDataRow> areas = areaDB.select("name = ? and zone_id = ? " , new String[]{ area,zone_id+""});
                                if(areas.size() > 0)
                                {
                                    area_id = areas.get(0).getInt("id");
                                }
                                else
                                {
                                    OEValues areaValue = new OEValues();
                                    areaValue.put("id", areaDB.getNewId());
                                    areaValue.put("name", area);
                                    areaValue.put("locality", city);
                                    areaValue.put("postalcode", zip);
                                    areaValue.put("zone_id", zone_id);
                                    areaValue.put("active", "true");
                                    area_id = (int) areaDB.create(areaValue);
                                }
                            }
                        }
                            //update Zone and Area And Address Details Of Distributor
                        if(zone_id != 0 && area_id != 0)
                        {
                            OEValues values = new OEValues();
                            if (city != null && !city.isEmpty())
                                values.put("city", city);
                            if (zip != null && !zip.isEmpty())
                                values.put("zip", zip);

                            values.put("street", address1);
                            values.put("street2", address2);
                            values.put("zone_id",zone_id);
                            values.put("area_id",area_id);
                            values.put("offline",false);
                            new DistributorContactDB(context).update(values, distributor.getInt("id"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }

    }
}
