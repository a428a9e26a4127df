/*
 * Keeps a local table of asset master lines, each a serial-numbered unit linked to a salesman and
 * an asset master, and builds spinner lists from it. Upload sends rows only when SelectForUpload
 * returns something. Download pulls lines whose asset_master_id is among SalesmanAssetMasterDB's
 * synced ids, so those masters have to be synced first. The two query methods run raw SQL joins
 * and turn each cursor row into a SpinnerObject holding the line id and a display label.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.asset.AssetMasterDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SalesmanAssetMasterLineDB extends OEDatabase {

    public SalesmanAssetMasterLineDB(Context context) throws Exception {
        super(context);
    }

    public static void downloadAssetMasterLines(final Context mContext) throws Exception {
        final SalesmanAssetMasterLineDB assetMasterLineDB = new SalesmanAssetMasterLineDB(mContext);
        OEHelper db = assetMasterLineDB.getOEInstance();
        ODomain domain = new ODomain();
        // Only lines for masters already synced locally are requested.
        domain.add("asset_master_id", "in", new SalesmanAssetMasterDB(mContext).getSyncedIds());

        db.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                // After the pull, local rows with sync_status 0 and an empty error_status are
                // removed; rows with any other sync_status or a recorded error are kept.
                assetMasterLineDB.RemoveDataRaw("sync_status =0 and error_status=''");
                return true;
            }
        });
    }

    /**
     * A null result from SelectForUpload means nothing is pending, so no push is made.
     */
    public static void uploadSalesmanAssetMasterLine(Context context) throws Exception {
        SalesmanAssetMasterLineDB assetMasterLineDB = new SalesmanAssetMasterLineDB(context);
        JSONObject objRecords = assetMasterLineDB.SelectForUpload();

        if (objRecords != null) {
            OEHelper operation = assetMasterLineDB.getOEInstance();
            operation.PushToServer(objRecords);
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> databaseCols = new ArrayList<>();
        databaseCols.add(new OEColumn("salesman_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 1026));
        databaseCols.add(new OEColumn("previous_salesman_id", "Previous Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 1026));
        // asset_master_id is a many-to-one to AssetMasterDB, while the download domain filters it
        // with SalesmanAssetMasterDB ids.
        databaseCols.add(new OEColumn("asset_master_id", "Asset Master", BaseFields.manyToOne(new AssetMasterDB(mContext)), 1026));
        databaseCols.add(new OEColumn("name", "serial_no", BaseFields.varchar(64)));
        databaseCols.add(new OEColumn("status", "status", BaseFields.varchar(64)));
        databaseCols.add(new OEColumn("active", "Active", BaseFields.bool(), 2));
        databaseCols.add(new OEColumn("next_activity_date", "Next Activity Date", BaseFields.date(), 2));
        databaseCols.add(new OEColumn("received_date", "Received Date", BaseFields.datetime()));

        return databaseCols;
    }

    /**
     * Returns active lines of the given asset with status "Received" that are held by a salesman
     * other than prevSalesmanId and that belong to the current member list.
     */
    public List<SpinnerObject> SelectAssetLineforSalesman(int assetId, int prevSalesmanId) throws Exception {
        List<SpinnerObject> items = new ArrayList<>();

        String query = "Select aml.id, aml.name,ru.user_name from salesman_asset_master_line aml " +
                "left join res_users ru on aml.salesman_id = ru.id " +
                "where aml.active = 'true' and aml.status= 'Received' and  aml.asset_master_id = " +assetId+ " " +
                "and aml.salesman_id != " +prevSalesmanId+ " and salesman_id " +
                "in (" +new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]","") + ") ";

        Cursor c = RawQuery(query);

        if (c.moveToFirst()) {
            do {
                // Builds the label from the serial plus the user name, for example "SN1,
                // (user1)". It is just "SN1" when the user name is SQL null or the text "null",
                // which can happen with the left join.
                String groupName = ((c.getString(2) != null) && (!c.getString(2).equalsIgnoreCase("null"))) ? ", " + " (" + c.getString(2) + ")" : "";
                items.add(new SpinnerObject(c.getInt(0), c.getString(1) + groupName));
            } while (c.moveToNext());
        }
        // The cursor is closed after the loop, including when the query returns no rows.
        c.close();
        return items;
    }

    /**
     * Returns active lines with status "Assigned" or "Received" held by the logged-in user, each
     * labelled with the master name plus the serial, for example "Fridge,  (SN1)".
     */
    public List<SpinnerObject> SelectAssetLineforRetailer() throws Exception {
        List<SpinnerObject> items = new ArrayList<>();
        Cursor c = RawQuery("Select aml.id, am.name, aml.name from salesman_asset_master_line aml " +
                "left join salesman_asset_master am on aml.asset_master_id = am.id " +
                "where aml.active = 'true' and aml.status in ('Assigned', 'Received') and aml.salesman_id = " + OEUser.current(mContext).getUserId());
        if (c.moveToFirst()) {
            do {
                String groupName = ((c.getString(2) != null) && (!c.getString(2).equalsIgnoreCase("null"))) ? ", " + " (" + c.getString(2) + ")" : "";
                items.add(new SpinnerObject(c.getInt(0), c.getString(1) + groupName));
            } while (c.moveToNext());
        }
        c.close();
        return items;
    }

    @Override
    public String DefaultGroupKey() {
        // Rows are grouped by status by default.
        return "status";
    }

    @Override
    public String getModelName() {
        return "salesman.asset.master.lines";
    }

    @Override
    public String getTableName() {
        return "salesman_asset_master_line";
    }
}
