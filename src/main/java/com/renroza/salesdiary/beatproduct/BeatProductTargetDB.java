/*
 * Keeps a local table of per-beat product targets in step with the server for a set of salesmen
 * and a date range. Both PerformSyncData overloads gather the ids of the active team members and
 * pass them to PerformBeatSyncData, one with the caller's dates and one with the current month.
 * That method pushes rows from SelectForUpload(true), calls get_updated_salesman_focus, and when a
 * result arrives it clears the table and loads the returned record arrays.
 */
package com.renroza.salesdiary.beatproduct;

import android.content.Context;

import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEFieldsHelper;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeatProductTargetDB extends OEDatabase {
    public BeatProductTargetDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Each member row's id is read as an int into a List<Object> so it can go straight into the
     * JSON request; an empty team still sends the request, with no ids.
     */
    public static String PerformSyncData(Context context, String startDate, String endDate) throws Exception {
        SalesTeamDB salesTeamDB = new SalesTeamDB(context);
        List<OEDataRow> memberRows = salesTeamDB.getMyTeamActiveMembers();
        List<Object> memberIds = new ArrayList<>();
        for (OEDataRow row : memberRows) {
            memberIds.add(row.getInt("id"));
        }
        return PerformBeatSyncData(context, startDate, endDate, memberIds);
    }

    public static String PerformSyncData(Context context) throws Exception {
        SalesTeamDB salesTeamDB = new SalesTeamDB(context);
        List<OEDataRow> memberRows = salesTeamDB.getMyTeamActiveMembers();
        List<Object> memberIds = new ArrayList<>();
        for (OEDataRow row : memberRows) {
            memberIds.add(row.getInt("id"));
        }
        // Only the first ten characters of each month bound are sent; a bound shorter than ten
        // characters throws StringIndexOutOfBoundsException, which reaches the caller because
        // nothing here catches it.
        String startDate = OEDate.getMonthStartDate().substring(0, 10);
        String endDate = OEDate.getMonthEndDate().substring(0, 10);
        return PerformBeatSyncData(context, startDate, endDate, memberIds);
    }

    public static String PerformBeatSyncData(Context context, String startDate, String endDate, List<Object> memberIds)
            throws Exception {
        BeatProductTargetDB db = new BeatProductTargetDB(context);
        OEHelper ohelper = db.getOEInstance();

        try {
            // The push must come before the fetch, because db.delete() below empties the whole
            // table once a result arrives.
            ohelper.PushToServer(db.SelectForUpload(true));

            JSONObject objRequest = new JSONObject();
            objRequest.put("salesman_ids", memberIds);
            objRequest.put("start_date", startDate);
            objRequest.put("end_date", endDate);
            OdooSyncResponse response = new OdooSyncResponse();
            db.callMethod("get_updated_salesman_focus", objRequest, response);

            // If the response or its result is null, the table is left as it was and the method
            // still returns success.
            if (response.get() != null) {
                OdooResult resultObj = response.get().result;
                if (resultObj != null) {
                    // The whole table is cleared, not only the requested salesmen or dates.
                    // records needs two inner arrays: index 0 and then index 1 are loaded with the
                    // same syncable columns, and an empty one is skipped. A missing array throws
                    // after the delete, so the table stays empty and Failed is returned.
                    db.delete();
                    JSONArray targetArray = resultObj.getJSONArray("records").getJSONArray(0);
                    if (targetArray.length() > 0) {
                        ohelper.handleResultArrayCount(new OEFieldsHelper(db.getSyncableColumns()), targetArray, false, false);
                    }

                    JSONArray achievedArray = resultObj.getJSONArray("records").getJSONArray(1);
                    if (achievedArray.length() > 0) {
                        ohelper.handleResultArrayCount(new OEFieldsHelper(db.getSyncableColumns()), achievedArray, false, false);
                    }
                }
            }
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return "Failed : " + e.getMessage();
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // beat_id, product_id, salesman_id and product_temp_id link to the tables of BeatPlanDB,
        // ProductsDB, ResUsersDB and ProductTemplateDB. type holds value or quantity, and t_type
        // holds P or S, shown as Primary and Secondary.
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("beat_id", "Beat Plan ID", BaseFields.manyToOne(new BeatPlanDB(mContext)), 1024));
        cols.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
        cols.add(new OEColumn("start_date", "Start date", BaseFields.datetime()));
        cols.add(new OEColumn("end_date", "End Date", BaseFields.datetime()));
        cols.add(new OEColumn("target", "Target", BaseFields.integer(), 8));
        cols.add(new OEColumn("achieved", "Achieved", BaseFields.numeric(), 64));
        cols.add(new OEColumn("salesman_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 1536));
        cols.add(new OEColumn("active", "Active", BaseFields.bool(true)));
        cols.add(new OEColumn("retailer_count", "retailer_count", BaseFields.integer(), 64));
        cols.add(new OEColumn("reach", "reach", BaseFields.integer()));
        cols.add(new OEColumn("product_temp_id", "Product Template ID", BaseFields.manyToOne(new ProductTemplateDB(mContext))));
        List<SpinnerObject> optlst = new ArrayList<>();
        optlst.add(new SpinnerObject("value", "Value"));
        optlst.add(new SpinnerObject("quantity", "Quantity"));
        cols.add(new OEColumn("type", "Type", BaseFields.Selection(optlst)));
        List<SpinnerObject> typeList = new ArrayList<>();
        typeList.add(new SpinnerObject("P", "Primary"));
        typeList.add(new SpinnerObject("S", "Secondary"));
        cols.add(new OEColumn("t_type", "Target Type", BaseFields.Selection(typeList)));
        return cols;
    }

    @Override
    public String getTableName() {
        return "beat_product_target";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String DefaultGroupKey() {
        return "period_id";
    }

    @Override
    public String getModelName() {
        return "beat.product.targets";
    }

}
