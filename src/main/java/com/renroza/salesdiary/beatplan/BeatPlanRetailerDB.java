/*
 * Maps the beat.plan.retailers model to the local beat_plan_retailer table and holds sync helpers
 * around it. The column list links each row to a beat plan and a retailer, with a visit sequence
 * and sales indicators. PerformBeatRetailerSequencing rewrites stored sequences to match a given
 * retailer order and pushes the changes; fetchPromotionOutlets pulls the team's customer retailers
 * and, when any arrive, their beat plan retailer rows; SyncErrorBPR pushes retailer rows selected
 * for error upload.
 */
package com.renroza.salesdiary.beatplan;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncCompleteCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * ORM for BeatPlanRetailer
 */
public class BeatPlanRetailerDB extends OEDatabase {

    /**
     * Context kept for building the related beat plan and retailer databases in getModelColumns.
     */
    Context mContext = null;

    public BeatPlanRetailerDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "beat.plan.retailers";
    }

    @Override
    public String getTableName() {
        return "beat_plan_retailer";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Rebuilds the column list on each call.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("beat_plan_id", "Beat Plan", BaseFields.manyToOne(new BeatPlanDB(mContext)), 2));
        mColumns.add(new OEColumn("retailer_id", "Retailer", BaseFields.manyToOne(new RetailerDB(mContext))));
        mColumns.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
        mColumns.add(new OEColumn("remove", "Remove", BaseFields.bool(false)));
        mColumns.add(new OEColumn("zero_sales", "Zero Sales", BaseFields.bool(false), 1));
        mColumns.add(new OEColumn("comment", "comment", BaseFields.text()));
        mColumns.add(new OEColumn("weekly_indicator", "weekly_indicator", BaseFields.varchar(10), 1));

        mColumns.add(new OEColumn("class_auto", "class_auto", BaseFields.varchar(50), 64));
        mColumns.add(new OEColumn("abv", "Average Bill value", BaseFields.numeric()));
        mColumns.add(new OEColumn("als", "Average line sold", BaseFields.numeric()));
        mColumns.add(new OEColumn("last_order_date", "Last Order Date", BaseFields.date(), 64));
        mColumns.add(new OEColumn("payment_due_date", "Payment Due Date", BaseFields.date(), 64));
        mColumns.add(new OEColumn("last_successful_checkin", "Last Successful Checkin", BaseFields.date(), 64));
        mColumns.add(new OEColumn("order_frequency", "Order Frequency", BaseFields.numeric()));
        mColumns.add(new OEColumn("visit_frequency", "Visit Frequency", BaseFields.integer()));
        mColumns.add(new OEColumn("last_indicator_sync_date", "Last Indicator Sync Date", BaseFields.date(), 64));

        // Allowed visit_type values, stored by their lowercase keys.
        List<SpinnerObject> visitTypeList = new ArrayList<>();
        visitTypeList.add(new SpinnerObject("daily", "Daily"));
        visitTypeList.add(new SpinnerObject("weekly", "Weekly"));
        visitTypeList.add(new SpinnerObject("monthly", "Monthly"));
        visitTypeList.add(new SpinnerObject("visitbased", "Visit Based"));

        mColumns.add(new OEColumn("visit_type", "Visit Type", BaseFields.Selection(visitTypeList)));
        mColumns.add(new OEColumn("visit_config", "Visit Configuration", BaseFields.varchar(200), 64));
        mColumns.add(new OEColumn("partner_type", "Partner Type", BaseFields.varchar(200)));
        return mColumns;
    }

    /**
     * Sets each stored row's sequence to the 1-based position of its retailer in the given list.
     * For example, with retailers [R7, R3] the row for R3 gets sequence 2 if it held another
     * value. Rows whose retailer is absent from the list stay unchanged. Failures are logged, not
     * thrown.
     */
    public void PerformBeatRetailerSequencing(Context context, int beatId, List<OEDataRow> retailers) {
        try {
            BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
            // Rows of this beat only, read in sequence order.
            List<OEDataRow> beatPlanRetails = beatPlanRetailerDB.select("beat_plan_id = ? ", new String[]{beatId + ""}, "", "", "sequence");
            for (OEDataRow og : beatPlanRetails) {
                // i restarts at 1 for every stored row and counts positions in retailers.
                int i = 1;
                for (OEDataRow r : retailers) {
                    if (og.getM2ORecord("retailer_id").getID() == r.getInt("id")) {
                        // Only changed sequences are updated; a row already at its position is
                        // left as is.
                        if (!og.getInt("sequence").equals(i)) {
                            OEValues values = new OEValues();
                            values.put("sequence", i);
                            beatPlanRetailerDB.update(values, og.getInt("id"));
                            break;
                        }
                    }
                    i++;
                }
            }
            // Pushes whatever rows SelectForUpload returns to the server.
            beatPlanRetailerDB.getOEInstance().PushToServer(beatPlanRetailerDB.SelectForUpload());
        } catch (Exception e) {
            aLog.error(e);
        }
    }
    /**
     * Pulls retailers marked as customers and owned by the current team members, then in the
     * callback pulls the beat plan retailer rows for them.
     */
    public static void fetchPromotionOutlets(Context context) throws Exception{
        RetailerDB retailerDB = new RetailerDB(context);
        ODomain domain = new ODomain();
        domain.add("customer", "=", true);
        domain.add("user_id", "in", new ResUsersDB(context).getMembersList());

        retailerDB.getOEInstance().PullFromServer(false, domain, null, 0,
                false, true, false, null, new BaseSyncCompleteCallBack() {
                    @Override
                    public boolean onSyncCompleteCallBack(int affectedCount) throws Exception {

                        // When the retailer pull affected no rows, no follow-up pull is made.
                        if(affectedCount>0) {
                            String memberIds = new ResUsersDB(context).getMembersList().toString();
                            // Turns the list's string form such as [4, 9] into 4, 9 for the IN
                            // clause.
                            memberIds = memberIds.replace("[", "").replace("]", "");
                            List<OEDataRow> retailerOutlets = retailerDB.selectRaw("user_id IN("+memberIds+")");
                            ODomain domain = new ODomain();
                            // Only the server ids of the local retailers go into the domain.
                            domain.add("retailer_id", "in", OEDatabase.getSyncedIds(retailerOutlets));
                            new BeatPlanRetailerDB(context).getOEInstance().PullFromServer(domain, true);
                        }
                        return false;
                    }
                });

    }

    /**
     * Pushes retailer rows selected for error upload; returns true when the push does not throw,
     * false when it does.
     */
    public static boolean SyncErrorBPR(Context context) throws Exception {
        RetailerDB br = new RetailerDB(context);
        try {

            JSONObject params = br.SelectErrorUpload(true, false, true);
            br.getOEInstance().PushToServer(params);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
