/*
 * Moves asset data between the local tables and the server through static helpers built on
 * OEHelper pulls and pushes. performAssetSync drives the chain: the sales asset catalogue
 * (optionally narrowed to the user's business groups), then partner assets for every synced
 * retailer and distributor, then asset activities and gallery uploads, and vendor assets when that
 * role is installed. Uploads run before the matching downloads, so rows pushed with negative local
 * ids are remapped to server ids in dependent tables before later pulls filter on synced ids. The
 * orchestrating methods catch failures and report a fixed message string or false, and callers
 * compare those strings to decide success.
 */
package com.renroza.salesdiary.asset;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetService extends OEService {

    /**
     * Does no work when the sync framework invokes it; the asset sync logic lives in the static
     * methods below.
     */
    @Override
    public void performSync(Context context, Account account, Bundle bundle, String s,
                            ContentProviderClient contentProviderClient, SyncResult syncResult) throws Exception {

    }
    /**
     * Pulls active sales assets into SaleAssetDB and returns "Asset Download Complete", or "Error
     * While Downloading Asset" on any exception; performAssetSync compares against the first text,
     * so the two places must stay identical.
     */
    public static String downloadAsset(final Context context) {
        String message = "";
        try {

            ODomain domain = new ODomain();
            domain.add("active", "=", true);

            //Filter Sales Asset with Business Group - Asset
            if(ModulesConfig.IsInstalled("feature_business_groups", context)){

                List<Integer> bgIds = OEUser.current(context).getBusinessGroupList();

                // Download Sale Asset Mapping
                OdooSyncResponse result = new OdooSyncResponse();
                JSONObject params = new JSONObject();
                // The server method get_asset_master receives the user's business group ids and
                // answers with a records array whose entries each carry an asset_id.
                params.put("bg_ids", bgIds);
                JSONArray records = new AppScope(context).getServerInstance()
                        .callCustomMethod("sale_asset", "get_asset_master", params, null, null, null, result).get().result
                        .getJSONArray("records");

                List<Object> asset_ids = new ArrayList<>();
                for (int i = 0; i < records.length(); i++) {
                    asset_ids.add(records.getJSONObject(i).getInt("asset_id"));
                }
                // If no mapped assets come back, the id filter is left out and the pull falls back
                // to every active asset rather than an empty in-list.
                if (asset_ids.size() > 0)
                    domain.add("id", "in", asset_ids);
            }

            final SaleAssetDB saleAssetDB = new SaleAssetDB(context);
            // The OdooResult passed to the callback is not read; the callback only empties the
            // local SaleAssetDB table through RemoveAllData.
            saleAssetDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    // Delete And Update Assets
                    saleAssetDB.RemoveAllData();

                    return true;
                }
            });
            message = "Asset Download Complete";
        } catch (Exception e) {
            e.printStackTrace();
            message = "Error While Downloading Asset";
        }
        return message;
    }
    /**
     * Pushes pending partner assets after FileHelper.addAttachmentData adds file data, given
     * asset_local_path and asset_datas as the column names. Each returned mapping with a negative
     * old_id is handed to UpdateAssetDependencies so gallery and result rows follow the new server
     * id.
     */
    public static void uploadPartnerAsset(final Context context) throws Exception {
        PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
        final OEHelper oe = partnerAssetDB.getOEInstance();
        JSONObject requests = partnerAssetDB.SelectForUpload();
        if (requests != null)
            requests.put("data", FileHelper.addAttachmentData(context, (JSONArray) requests.get("data"), "asset_local_path", "", partnerAssetDB, "asset_datas"));

        oe.PushToServer(requests, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                JSONArray json = result.getSyncRecordsJSONArray();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject js = json.getJSONObject(i);
                    // Only negative old ids are remapped; rows that already had a positive id
                    // change nothing. Example: old_id -3 with new_id 57 rewrites partner_asset_id
                    // -3 to 57.
                    if (js.getInt("old_id") < 0)
                        UpdateAssetDependencies(context, json.getJSONObject(i).getInt("old_id"), json.getJSONObject(i).getInt("new_id"));
                }
                return true;
            }
        });
    }
    /**
     * Replaces the pre-upload partner_asset_id with the server id in AssetGalleryDB and ResultDB,
     * marking the changed rows UN_SYNCED so the new reference is pushed again; any failure is
     * rethrown as a plain Exception carrying the original message.
     */
    public static void UpdateAssetDependencies(Context context, int oldId, int newId) throws Exception {
        try {
            OEValues upV = new OEValues();
            upV.put("partner_asset_id", newId);

            AssetGalleryDB assetGallery =new AssetGalleryDB(context);
            assetGallery.update(upV,"partner_asset_id = ?",new String[]{oldId+""},OEDatabase.SYNC_STATUS.UN_SYNCED);

            ResultDB resultDB = new ResultDB(context);
            resultDB.update(upV,"partner_asset_id = ?",new String[]{oldId+""},OEDatabase.SYNC_STATUS.UN_SYNCED);

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error updating Area dependencies : " + e.getMessage());
        }
    }
    /**
     * Uploads pending partner assets first, then downloads partner assets for the given partner
     * ids in batches; returns "Asset Sync Complete", or "Error Syncing Partner Assets" if any step
     * throws.
     */
    public static String performPartnerAssetSync(final Context context, List<Object> partnerIds)
    {
        String messageResult = "";
        try
        {
            //Upload Partner Asset First
            uploadPartnerAsset(context);

            // Download assets of the given partners in batches
            List<Object> partners = new ArrayList<>();
            for(int i=0;i<partnerIds.size();i++)
            {
                partners.add(partnerIds.get(i));
                // A batch is flushed at each index that is a non-zero multiple of 200, or at the
                // last index. With 450 ids: indices 0 to 200 (201 ids), 201 to 400 (200 ids), then
                // 401 to 449 (49 ids). An empty list triggers no download.
                if((i!=0 && i%200==0)){
                    DownloadPartnerAsset(context,partners );
                    partners = new ArrayList<>();
                    continue;
                }else if(partnerIds.size() == i+1){
                    DownloadPartnerAsset(context, partners );
                    partners = new ArrayList<>();
                    continue;
                }
            }

            messageResult = "Asset Sync Complete";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            messageResult = "Error Syncing Partner Assets";
        }
        return messageResult;
    }

    /**
     * Relies on SaleAssetDB already holding synced assets: the domain keeps only partner assets
     * whose asset_id is a synced sale asset, whose partner is in the batch, and whose type is not
     * decommissioned.
     */
    public static void DownloadPartnerAsset(final Context context, List<Object> partnerIds) throws Exception {
        // PartnerAssetDB
        PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
        OEHelper partnerAssetBD = partnerAssetDB.getOEInstance();
        ODomain partnerAssetDomain = new ODomain();
        SaleAssetDB saleAssetDB = new SaleAssetDB(context);
        List<Object> asset_ids = saleAssetDB.getSyncedIds();
        partnerAssetDomain.add("asset_id", "in", asset_ids);
        partnerAssetDomain.add("partner_id", "in", partnerIds);
        partnerAssetDomain.add("type", "!=", "decommissioned");
        partnerAssetBD.PullFromServer(partnerAssetDomain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
    }
    /**
     * Fetches partner assets by their own ids with no type filter, unlike
     * DownloadPartnerAssetWithIds, which also drops decommissioned ones.
     */
    public static void DownloadPartnerAssetWithId(final Context context, List<Object> partnerIds) throws Exception {
        // PartnerAssetDB
        PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
        OEHelper partnerAssetBD = partnerAssetDB.getOEInstance();
        ODomain partnerAssetDomain = new ODomain();
        partnerAssetDomain.add("id", "in", partnerIds);
        partnerAssetBD.PullFromServer(partnerAssetDomain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
    }
    /**
     * Called by RequestMasterDB.downloadRequests with the asset ids listed in request configs.
     */
    public static void DownloadPartnerAssetWithIds(final Context context, List<Object> ids) throws Exception {
        // PartnerAssetDB
        PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
        OEHelper partnerAssetBD = partnerAssetDB.getOEInstance();
        ODomain partnerAssetDomain = new ODomain();
        partnerAssetDomain.add("id", "in", ids);
        partnerAssetDomain.add("type", "!=", "decommissioned");
        partnerAssetBD.PullFromServer(partnerAssetDomain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
    }
    /**
     * Pulls partner assets whose vendor_id is the current user, skipping decommissioned ones;
     * performAssetSync calls it only when role_vendor is installed.
     */
    public static void DownloadVendorAsset(final Context context) throws Exception {
        PartnerAssetDB partnerAssetDB = new PartnerAssetDB(context);
        OEHelper oe = partnerAssetDB.getOEInstance();
        ODomain domain = new ODomain();
        domain.add("vendor_id", "=", OEUser.current(context).getUserId());
        domain.add("type", "!=", "decommissioned");
        oe.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
    }
    /**
     * Pulls the whole AssetMasterDB model with no domain; the same model backs the reason_id
     * column of PartnerAssetDB.
     */
    public static void downloadAssetMaster(final Context context) throws Exception {
        // AssetMasterDB model is what we need to sync
        AssetMasterDB model = new AssetMasterDB(context);
        model.getOEInstance().PullFromServer();
    }
    /**
     * Returns true only when the catalogue step gives "Asset Download Complete", the activity step
     * gives "Asset Sync Complete" and, with role_vendor installed, the vendor pull does not throw;
     * a vendor failure returns false at once.
     */
    public static boolean performAssetSync(final Context context, Boolean forceDownload)
    {

        String message = "";
        // Sales assets are only downloaded when the download is not skipped
        if(forceDownload) {
            // With forceDownload true the catalogue pull is skipped and the success text is set
            // directly, so the final comparison still passes.
            message = "Asset Download Complete";
        }
        else{
            // Download Sales Assets
            message = downloadAsset(context);
        }

        //Download Activity
        String assetActivity = performAssetActivitySync(context);

        // Download Vendor Asset
        if(ModulesConfig.IsInstalled("role_vendor", context)) {
            try {
                DownloadVendorAsset(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return message.equalsIgnoreCase("Asset Download Complete") && assetActivity.equalsIgnoreCase("Asset Sync Complete");
    }

    /**
     * Selects upload rows with activity_id above zero, adds files using local_path and datas, and
     * remaps negative old ids into service requests and results; when nothing is selected no push
     * is made.
     */
    public static void uploadAssetActivity(final Context context) throws Exception {
        final AssetActivityDB assetActivity = new AssetActivityDB(context);
        final OEHelper oe = assetActivity.getOEInstance();
        JSONObject activities = assetActivity.SelectForUpload("activity_id > ?", new String[]{"0"});
        if (activities != null)
            activities.put("data", FileHelper.addAttachmentData(context, (JSONArray) activities.get("data"), "local_path", "", assetActivity, "datas"));
        if (activities != null) {
            oe.PushToServer(activities, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray json = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject js = json.getJSONObject(i);

                        if (js.getInt("old_id") < 0)
                            UpdateAssetActivityDependencies(context, json.getJSONObject(i).getInt("old_id"), json.getJSONObject(i).getInt("new_id"));
                    }
                    return true;
                }
            });
        }
    }
    /**
     * Same remapping as UpdateAssetDependencies but for asset_activity_id in ServiceRequestsDB and
     * ResultDB; errors are only printed, so a failed remap does not stop the upload callback.
     */
    public static void UpdateAssetActivityDependencies(Context context, int oldId, Integer newId) {
        try {
            OEValues upV = new OEValues();
            upV.put("asset_activity_id", newId);

            ServiceRequestsDB serviceRequest =new ServiceRequestsDB(context);
            serviceRequest.update(upV,"asset_activity_id = ?",new String[]{oldId+""},OEDatabase.SYNC_STATUS.UN_SYNCED);

            ResultDB resultDB = new ResultDB(context);
            resultDB.update(upV,"asset_activity_id = ?",new String[]{oldId+""},OEDatabase.SYNC_STATUS.UN_SYNCED);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String performAssetActivitySync(final Context context)
    {
        String messageRes = "";
        try
        {
           // Each call uploads pending partner assets and then downloads by partner batch;
           // partnerOk stays true only if both the retailer and the distributor runs return the
           // success text.
           boolean partnerOk = "Asset Sync Complete".equals(performPartnerAssetSync(context, new RetailerDB(context).getSyncedIds()));
           partnerOk &= "Asset Sync Complete".equals(performPartnerAssetSync(context, new DistributorDB(context).getSyncedIds()));

            OEHelper oeHelper = new AssetActivityDB(context).getOEInstance();
            uploadAssetActivity(context);
            ODomain assetDomain = new ODomain();
            // The activity pull is filtered by PartnerAssetDB synced ids, read after the partner
            // uploads above so remapped server ids are included.
            assetDomain.add("partner_asset_id","in", new PartnerAssetDB(context).getSyncedIds());
            oeHelper.PullFromServer(assetDomain);

            boolean galleryOk = uploadAssetGallery(context);
            // A failed activity upload or pull never reaches this line; it throws into the catch
            // and yields the same error text.
            messageRes = (partnerOk && galleryOk) ? "Asset Sync Complete" : "Error Syncing Partner Assets";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            messageRes = "Error Syncing Partner Assets";
        }
        return messageRes;
    }

    /**
     * Pushes pending gallery rows with files added via local_path and datas, returning false
     * instead of throwing on any error.
     */
    public static Boolean uploadAssetGallery(Context context){
        try {
            AssetGalleryDB assetGallery = new AssetGalleryDB(context);
            final OEHelper oe = assetGallery.getOEInstance();

            // Upload asset gallery
            JSONObject uploadData = assetGallery.SelectForUpload();
            if (uploadData != null)
                uploadData.put("data", FileHelper.addAttachmentData(context, (JSONArray) uploadData.get("data"), "local_path", "", assetGallery, "datas"));
            oe.PushToServer(uploadData);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The three gallery downloads differ only in the foreign key they filter on: partner asset,
     * salesman asset request, or demo asset.
     */
    public static Boolean downloadAssetGallery(Context context, int assetId){
        try {
            OEHelper oe = new AssetGalleryDB(context).getOEInstance();
            ODomain params = new ODomain();
            params.add("partner_asset_id", "=", assetId);
            oe.PullFromServer(params);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static Boolean downloadAssetRequestGallery(Context context, int assetRequestId){
        try {
            OEHelper oe = new AssetGalleryDB(context).getOEInstance();
            ODomain params = new ODomain();
            params.add("salesman_asset_request_id", "=", assetRequestId);
            oe.PullFromServer(params);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static Boolean downloadAssetDemoGallery(Context context, int demoAssetId){
        try {
            OEHelper oe = new AssetGalleryDB(context).getOEInstance();
            ODomain params = new ODomain();
            params.add("demo_asset_id", "=", demoAssetId);
            oe.PullFromServer(params);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Hands this instance to the OEService base as its Service.
     */
    @Override
    public Service getService(){
        return this;
    }
}
