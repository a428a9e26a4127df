/*
 * Stores request masters locally in request_master and exchanges them with the server model
 * request.masters. Uploading pushes pending partner assets first, then the requests, then rows
 * picked by SelectErrorUpload. Downloading fetches requests created by active members of the
 * user's team, then pulls every partner asset listed in their config_json asset_ids.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMasterDB extends OEDatabase {

    public RequestMasterDB(Context context) throws Exception {
        super(context);
    }
    /**
     * Partner assets are pushed before the requests and again inside uploadErrorRequests, so their
     * ids are remapped before each request push.
     */
    public static void uploadRequests(final  Context context) throws Exception {
        //Asset Upload For Validation if any error.
        AssetService.uploadPartnerAsset(context);
        RequestMasterDB ar = new RequestMasterDB(context);
        JSONObject objectRequest = ar.SelectForUpload();
        ar.getOEInstance().PushToServer(objectRequest);
        uploadErrorRequests(context);
    }
    public static void uploadErrorRequests(final  Context context) throws Exception {
        //Asset Upload For Validation if any error.
        AssetService.uploadPartnerAsset(context);
        RequestMasterDB ar = new RequestMasterDB(context);
        JSONObject filterObject = ar.SelectErrorUpload(true,false,true);
        ar.getOEInstance().PushToServer(filterObject);
    }
    public static void downloadRequests(final  Context context) throws Exception {
        RequestMasterDB ar = new RequestMasterDB(context);
        ODomain requestFilter = new ODomain();
        // Download my team members asset requests
        SalesTeamDB vEmpDB = new SalesTeamDB(context);
        // The id of each active team member row becomes a create_uid filter value.
        List<OEDataRow> empIds = vEmpDB.getMyTeamActiveMembers();
        final List<Object> teamIds = new ArrayList<Object>();

        for (OEDataRow team_user : empIds) {
            teamIds.add(team_user.getInt("id"));
        }
        requestFilter.add("create_uid", "in", teamIds);
        // The list lives outside the callback, so it keeps ids from every call of the callback
        // during this pull.
        final List<Object> syncedPartnerAssetIds = new ArrayList<>();
        ar.getOEInstance().PullFromServer(requestFilter, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                JSONArray requests = result.getSyncRecordsJSONArray();
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject req = requests.getJSONObject(i);
                    // Requests without config_json, or with missing or empty asset_ids, add
                    // nothing; asset_ids [4, 9] adds 4 and 9.
                    if(req.optJSONObject("config_json") != null && req.getJSONObject("config_json").has("asset_ids") && req.getJSONObject("config_json").getJSONArray("asset_ids").length()>0){
                        JSONArray jsonArray = req.getJSONObject("config_json").getJSONArray("asset_ids");
                        for(int j = 0 ; j < jsonArray.length() ; j++){
                            syncedPartnerAssetIds.add(jsonArray.getInt(j));
                        }
                    }
                }
                // No partner asset pull runs when no request lists assets; otherwise
                // decommissioned ones are left out by DownloadPartnerAssetWithIds.
                if(syncedPartnerAssetIds.size() > 0){
                    AssetService.DownloadPartnerAssetWithIds(context,syncedPartnerAssetIds);
                }
                return  true;
            }
        });
    }
    /**
     * config_json holds the asset_ids list read by downloadRequests; create_uid is the column its
     * team filter targets.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols=new ArrayList<>();
        cols.add(new OEColumn("create_uid","Created By", BaseFields.manyToOne(new ResUsersDB(mContext)),1024));
        cols.add(new OEColumn("create_date","Created Date",BaseFields.datetime()));
        cols.add(new OEColumn("approved_by","Approved By",BaseFields.manyToOne(new ResUsersDB(mContext)),1024));
        cols.add(new OEColumn("approved_on","Approved Date",BaseFields.datetime()));
        cols.add(new OEColumn("config_json","Config", BaseFields.json()));
        cols.add(new OEColumn("status", "status", BaseFields.varchar(64)));
        cols.add(new OEColumn("name", "name", BaseFields.varchar(64)));
        return cols;
    }
    @Override
    public String DefaultGroupKey() {
        return "status";
    }
    @Override
    public String getModelName() {
        return "request.masters";
    }
    @Override
    public String getTableName() {
        return "request_master";
    }
}
