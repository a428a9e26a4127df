/*
 * Stores salesman asset requests locally and syncs them with the server model
 * "salesman.asset.requests". downloadSalesmanAsset pulls the requests in which an active member of
 * the user's team is either the salesman or the sender, then prunes local rows by sync and error
 * status. uploadSalesmanAsset pushes pending local rows. For each record created offline that the
 * server accepted, it moves the asset gallery rows from the temporary local id to the new server
 * id. getModelColumns lays the columns out in request/assign, sent and receive stages, and status
 * is the default grouping key.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.AssetMasterDB;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesmanAssetRequestDB extends OEDatabase {

    public SalesmanAssetRequestDB(Context context) throws Exception {
        super(context);
    }



    /**
     * Collects the ids of the team's active members first, because the same id list feeds both the
     * salesman_id filter and the sent_by filter.
     */
    public static void downloadSalesmanAsset(final Context context) throws Exception {
        final SalesmanAssetRequestDB salesmanAssetRequestDB = new SalesmanAssetRequestDB(context);
        ODomain domain=new ODomain();
        ODomain orDomain1=new ODomain();
        SalesTeamDB teamDB=new SalesTeamDB(context);
        List<OEDataRow>teaMembers=teamDB.getMyTeamActiveMembers();
        List<Integer>ids=new ArrayList<>();
        for (OEDataRow dataRow:teaMembers){
            ids.add(dataRow.getInt("id"));
        }
        domain.add("salesman_id","in",ids);

        orDomain1.add("sent_by","in",ids);

        ODomain orDomain=new ODomain();
        List<ODomain>domains=new ArrayList<>();
        domains.add(domain);
        domains.add(orDomain1);
        // The two single-condition domains are handed over as one list under the "mor" operator,
        // so the pull uses a single domain that carries both conditions.
        orDomain.add("","mor",domains);

        salesmanAssetRequestDB.getOEInstance().PullFromServer(orDomain, true, new BaseSyncHandleCallBack() {

            @Override
            public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                // Runs only after the pulled records have been handled. It deletes local rows
                // whose sync_status is 0 and whose error_status fits the given filter.
                salesmanAssetRequestDB.RemoveDataRaw("sync_status =0 and error_status=''");
                return true;
            }
        });
    }

    /**
     * Pushes whatever SelectForUpload returns. When that is null, no request is made and no
     * callback runs.
     */
    public static void uploadSalesmanAsset(final Context context) throws Exception {
        final SalesmanAssetRequestDB db = new SalesmanAssetRequestDB(context);
        JSONObject uploadData = db.SelectForUpload();
        if (uploadData != null) {
            db.getOEInstance().PushToServer(uploadData,
                    new BaseSyncHandleCallBack() {

                        @Override
                        public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                            JSONArray array = odooResult.getSyncRecordsJSONArray();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                // Only rows created offline have a negative old_id. A new_id that
                                // contains "error" means the server did not accept that record, so
                                // its dependants keep the local id. For example, old_id -3 with
                                // new_id 57 moves gallery rows from -3 to 57.
                                if (!jsonObject.getString("new_id").contains("error") &&
                                        jsonObject.getInt("old_id") < 0) {
                                    UpdateAssetActivityDependencies(context,jsonObject.getInt("old_id"), jsonObject.getInt("new_id"));

                                }

                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * Rewrites salesman_asset_request_id in the asset gallery table from the old local id to the
     * server id. It marks those rows UN_SYNCED so they are pushed again with the new reference.
     * Exceptions are logged and swallowed, so the upload callback goes on with the remaining
     * records.
     */
    public static void UpdateAssetActivityDependencies(Context context,int oldId,Integer new_id){
        try
        {
            OEValues values=new OEValues();
            values.put("salesman_asset_request_id",new_id);
            AssetGalleryDB galleryDB=new AssetGalleryDB(context);
            galleryDB.update(values,"salesman_asset_request_id = ?" , new String[]{oldId + ""},
                    OEDatabase.SYNC_STATUS.UN_SYNCED);
        }
        catch (Exception e)
        {
            aLog.error(e);
            e.printStackTrace();
        }
    }



    /**
     * Each many-to-one column names the local table that resolves its id. The salesman, assigner
     * and sender columns all point at the users table, and both condition columns point at the
     * asset condition table.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn>cols=new ArrayList<>();
        cols.add(new OEColumn("salesman_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 1026));
        cols.add(new OEColumn("asset_id","Asset Master", BaseFields.manyToOne(new SalesmanAssetMasterLineDB(mContext)),1026));
        cols.add(new OEColumn("asset_master_id","Asset Master", BaseFields.manyToOne(new AssetMasterDB(mContext)),1026));
        cols.add(new OEColumn("rejected_reason","Rejected Reason",BaseFields.manyToOne(new BeatActivityTypeDB(mContext)) ,1026));

        cols.add(new OEColumn("status","status",BaseFields.varchar(64)));


        //main info
        cols.add(new OEColumn("state_id","State", BaseFields.manyToOne(new ResCountryStateDB(mContext)), 1024));
        cols.add(new OEColumn("requested_date","Requested Date",BaseFields.datetime()));
        cols.add(new OEColumn("requester_comments","requester Comments",BaseFields.varchar(256)));

        cols.add(new OEColumn("assigned_date","Assigned Date",BaseFields.datetime()));
        cols.add(new OEColumn("assigner_comments","Assigner Comments",BaseFields.varchar(256)));
        cols.add(new OEColumn("assigned_by","Assigned by", BaseFields.manyToOne(new ResUsersDB(mContext)),1026));



        //sent
        cols.add(new OEColumn("sent_date","Sent Date",BaseFields.datetime()));
        cols.add(new OEColumn("sender_comments","Sender Comments",BaseFields.varchar(256)));
        cols.add(new OEColumn("courier_name","courier_name", BaseFields.varchar(64)));
        cols.add(new OEColumn("tracking_ref","tracking_ref", BaseFields.varchar(64)));
        cols.add(new OEColumn("sent_by","Sent by", BaseFields.manyToOne(new ResUsersDB(mContext)),1026));
        cols.add(new OEColumn("send_condition_id","Asset Sent Condition", BaseFields.manyToOne(new SalesmanAssetConditionDB(mContext)),1026));


        //receive
        cols.add(new OEColumn("received_date","Received Date",BaseFields.datetime()));
        cols.add(new OEColumn("receiver_comments","receiver Comments",BaseFields.varchar(256)));
        cols.add(new OEColumn("receive_condition_id","Asset Received Condition", BaseFields.manyToOne(new SalesmanAssetConditionDB(mContext)),1026));

        return cols;
    }

    /**
     * Rows are grouped by the status varchar column.
     */
    @Override
    public String DefaultGroupKey() {
        return "status";
    }

    @Override
    public String getModelName() {
       return "salesman.asset.requests";
    }

    @Override
    public String getTableName() {
        return "salesman_asset_request";
    }
}
