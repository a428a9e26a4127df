package com.renroza.salesdiary.retailer;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ApplicationActionDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.tasks.TasksDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Works out, for one retailer, which visit actions are done today and whether the configured
 * mandatory ones allow check-out.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {
    /**
     * Shared across all calls. It is cleared at the start of each configurable-action run and then
     * holds only the mandatory action types that are not done, each mapped to false. It is left
     * untouched when that feature is off.
     */
    private static HashMap<String, Boolean> mandatoryActionsStatusMap = new HashMap<>();

    /**
     * Returns a row holding the last_*_time strings, one *Completed flag per action, auditIds,
     * stockAuditIds, totalMandatoryCheck and, when configurable actions are installed, errorMsg.
     * Failures are printed rather than thrown, so a row is always returned.
     */
    public static OEDataRow checkActionsComplete(Context _ctx, int retailerId, boolean isVirtual) {
        OEDataRow actionsRow = new OEDataRow();
        String lastOrderTime = "";
        String lastPrimaryOrderTime = "";
        String lastPaymentTime = "";
        String lastAssetTime = "";
        String lastComplaintTime = "";
        String lastActivityTime = "";
        String lastDemoAssetTime = "";
        String lastPlanogramTime = "";
        String lastStockTime = "";
        String lastTertiaryOrderTime = "";
        String lastShelfTime = "";
        String lastSurveyTime = "";
        String lastAuditTime = "";
        String lastOrderType = "";
        String lastKycTime = "";
        try {
            // Latest time of every retailer action, one column per action type
            String query = "select rr.id as retailer_id,rr.name,A.last_order_time,B.last_primary_order_time, C.last_payment_time, D.last_asset_time, E.last_complaint_time, F.last_activity_time, G.last_planogram_time, H.last_stock_time, I.last_tertiary_order_time, J.last_shelf_time, K.last_survey_time, A.action_type, L.last_audit_time, M.last_kyc_time, N.last_demo_asset_time from res_retailer rr left JOIN (SELECT action_type,retailer_id , beat_orders.device_time as last_order_time from beat_orders LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id where retailer_id = " + retailerId +
                    " and action_type in ('No Order','Order') ORDER by beat_orders.device_time DESC LIMIT 1) A ON A.retailer_id = rr.id left JOIN (select po.partner_id as retailer_id,po.device_time as last_primary_order_time from primary_order po where po.state != 'cancel' and po.partner_id = "
                    + retailerId + " order by device_time desc limit 1 )B ON B.retailer_id = rr.id left JOIN (select sop.partner_id as retailer_id, sop.payment_date as last_payment_time from sale_order_payments sop where sop.partner_id = " + retailerId + " order by payment_date desc limit 1 )C on C.retailer_id = rr.id left join (SELECT action_type,retailer_id , beat_orders.device_time as last_asset_time from beat_orders                 LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id                 where beat_orders.retailer_id = " + retailerId + " and action_type in ('Asset') ORDER by beat_orders.device_time DESC LIMIT 1)D on D.retailer_id = rr.id left JOIN (select  pc.partner_id as retailer_id, pc.create_date as last_complaint_time from product_complaint pc WHERE pc.partner_id = " + retailerId + " order by create_date desc limit 1)E on E.retailer_id = rr.id left JOIN (SELECT action_type,retailer_id , beat_orders.device_time as last_activity_time from beat_orders LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id where retailer_id = "
                    + retailerId + " and action_type in ('BTL') ORDER by beat_orders.device_time DESC LIMIT 1) F ON F.retailer_id = rr.id left JOIN (select rm.partner_id as retailer_id,rm.action_time as last_planogram_time from retail_merchandise rm WHERE rm.partner_id = " +
                    retailerId + " order by action_time desc limit 1)G on G.retailer_id = rr.id left JOIN (select rps.retailer_id as retailer_id, rps.stock_date as last_stock_time from retailer_product_stock rps WHERE rps.retailer_id = " +
                    retailerId + " order by stock_date desc limit 1)H on H.retailer_id = rr.id left JOIN (select tor.partner_id as retailer_id, tor.device_time as last_tertiary_order_time from tertiary_order tor WHERE tor.partner_id = " +
                    retailerId + " order by device_time desc limit 1)I on I.retailer_id = rr.id left join (select rpg.partner_id as retailer_id, bo.device_time as last_shelf_time from res_partner_gallery as rpg inner join beat_orders as bo on bo.id = rpg.activity_id left join beat_activity_type as bat on bat.id = bo.type_id where rpg.partner_id= " +
                    retailerId + " and bat.action_type = 'Shelf' order by rpg.create_date desc limit 1)J on J.retailer_id = rr.id left join (select cpr.partner_id as retailer_id, bo.device_time as last_survey_time from crm_profiling_result as cpr inner join beat_orders as bo on bo.id = cpr.activity_id left join beat_activity_type as bat on bat.id = bo.type_id where cpr.partner_id= " +
                    retailerId + " and bat.name = 'Retailer Survey' order by cpr.completion_date desc limit 1)K on K.retailer_id = rr.id left JOIN (SELECT action_type,retailer_id , beat_orders.device_time as last_audit_time from beat_orders LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id where retailer_id = " + retailerId +
                    " and action_type in ('Retail Audit') ORDER by beat_orders.device_time DESC LIMIT 1) L ON L.retailer_id = rr.id left join (select cpr.partner_id as retailer_id, bo.device_time as last_kyc_time from crm_profiling_result as cpr inner join beat_orders as bo on bo.id = cpr.activity_id left join beat_activity_type as bat on bat.id = bo.type_id where cpr.partner_id= " +
                    retailerId + " and bat.name = 'Retailer KYC' order by cpr.completion_date desc limit 1)M on M.retailer_id = rr.id left JOIN (SELECT action_type,retailer_id , beat_orders.device_time as last_demo_asset_time from beat_orders LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id where retailer_id = " + retailerId +
                    " and action_type in ('Demo Asset') ORDER by beat_orders.device_time DESC LIMIT 1) N ON N.retailer_id = rr.id where rr.id = " + retailerId;
            BeatOrdersDB db = new BeatOrdersDB(_ctx);
            Cursor cursor = db.RawQuery(query);
            if (cursor.moveToFirst()) {
                // Appending "" turns a SQL NULL into the string "null", so the checks below test
                // for "null". An empty string means the cursor returned no row for this retailer.
                lastOrderTime = cursor.getString(2) + "";
                lastPrimaryOrderTime = cursor.getString(3) + "";
                lastPaymentTime = cursor.getString(4) + "";
                lastAssetTime = cursor.getString(5) + "";
                lastComplaintTime = cursor.getString(6) + "";
                lastActivityTime = cursor.getString(7) + "";
                lastPlanogramTime = cursor.getString(8) + "";
                lastStockTime = cursor.getString(9) + "";
                lastTertiaryOrderTime = cursor.getString(10) + "";
                lastShelfTime = cursor.getString(11) + "";
                lastSurveyTime = cursor.getString(12) + "";
                // Column 14 is last_audit_time and column 13 is A.action_type. The indexes follow
                // the SELECT list, where action_type sits between last_survey_time and
                // last_audit_time. Keep them in step with the query if columns are added or moved.
                lastAuditTime = cursor.getString(14) + "";
                lastOrderType = cursor.getString(13) + "";
                lastKycTime = cursor.getString(15) + "";
                lastDemoAssetTime = cursor.getString(16) + "";
            }
            actionsRow = new OEDataRow();
            actionsRow.put("last_order_time", lastOrderTime);
            actionsRow.put("last_primary_order_time", lastPrimaryOrderTime);
            actionsRow.put("last_payment_time", lastPaymentTime);
            actionsRow.put("last_asset_time", lastAssetTime);
            actionsRow.put("last_complaint_time", lastComplaintTime);
            actionsRow.put("last_activity_time", lastActivityTime);
            actionsRow.put("last_planogram_time", lastPlanogramTime);
            actionsRow.put("last_stock_time", lastStockTime);
            actionsRow.put("last_tertiary_order_time", lastTertiaryOrderTime);
            actionsRow.put("last_shelf_time", lastShelfTime);
            actionsRow.put("last_survey_time", lastSurveyTime);
            actionsRow.put("last_audit_time", lastAuditTime);
            actionsRow.put("last_kyc_time", lastKycTime);
            actionsRow.put("last_demo_asset_time", lastDemoAssetTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every flag starts false and stays false when its step is skipped or throws. The
        // exceptions are the flags whose steps set them true up front.
        boolean order_completed = false;
        boolean po_completed = false;
        boolean payment_completed = false;
        boolean asset_completed = false;
        boolean complaint_completed = false;
        boolean activity_completed = false;
        boolean demo_asset_completed = false;
        boolean planogram_completed = false;
        boolean stock_completed = false;
        boolean tertiary_order_completed = false;
        boolean shelf_completed = false;
        boolean marketinteligence_completed = false;
        boolean kyc_completed = false;
        boolean retail_audit_completed = false;
        boolean stockaudit_completed = false;
        String auditIds = "";
        String stockauditIds = "";
        boolean tasks_completed = false;
        // A last order from today counts as done whether it was an order or a "No Order" visit.
        if (!lastOrderTime.equals("null")) {
            if (!lastOrderTime.equals("") && lastOrderTime.substring(0, 10).equals(OEDate.getDay())) {
                order_completed = true;
                if (lastOrderType.equalsIgnoreCase("No Order")) {
                    order_completed = true;

                }

            }
        }
        // Every timestamp below follows the same rule: "null" or "" means not done. Otherwise the
        // action is done only when the first ten characters equal OEDate.getDay(), so the time of
        // day is ignored.
        if (!lastPrimaryOrderTime.equals("null") && !lastPrimaryOrderTime.equals("")) {
            if (lastPrimaryOrderTime.substring(0, 10).equals(OEDate.getDay())) {
                po_completed = true;
            }
        }
        if (!lastPaymentTime.equals("null") && !lastPaymentTime.equals("")) {
            if (lastPaymentTime.substring(0, 10).equals(OEDate.getDay())) {
                payment_completed = true;
            }
        }
        try {
            // Assets count as done when no deployed, active, non-competitor asset of this retailer
            // is due on or before today. A retailer with no assets is therefore done. On an
            // exception the flag stays false.
            List<OEDataRow> assetRows = new PartnerAssetDB(_ctx).selectRaw(" is_competitor != 'true' and   status = 'deployed' and active = 'true' and  strftime('%Y-%m-%d',next_activity_date) <='" + OEDate.getDay() + "' and partner_id = " + retailerId);
            if (assetRows.size() == 0) {
                asset_completed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (!lastComplaintTime.equals("null") && !lastComplaintTime.equals("")) {
            if (lastComplaintTime.substring(0, 10).equals(OEDate.getDay()))
                complaint_completed = true;
        }

        if (!lastActivityTime.equals("null") && !lastActivityTime.equals("")) {
            if (lastActivityTime.substring(0, 10).equals(OEDate.getDay()))
                activity_completed = true;
        }
        if (!lastDemoAssetTime.equals("null") && !lastDemoAssetTime.equals("")) {
            if (lastDemoAssetTime.substring(0, 10).equals(OEDate.getDay()))
                demo_asset_completed = true;
        }
        if (!lastPlanogramTime.equals("null") && !lastPlanogramTime.equals("")) {
            if (lastPlanogramTime.substring(0, 10).equals(OEDate.getDay()))
                planogram_completed = true;
        }
        if (!lastStockTime.equals("null") && !lastStockTime.equals("")) {
            if (lastStockTime.substring(0, 10).equals(OEDate.getDay()))
                stock_completed = true;
        }
        if (!lastTertiaryOrderTime.equals("null") && !lastTertiaryOrderTime.equals("")) {
            if (lastTertiaryOrderTime.substring(0, 10).equals(OEDate.getDay()))
                tertiary_order_completed = true;
        }
        if (!lastShelfTime.equals("null") && !lastShelfTime.equals("")) {
            if (lastShelfTime.substring(0, 10).equals(OEDate.getDay()))
                shelf_completed = true;
        }
        if (!lastAuditTime.equals("null") && !lastAuditTime.equals("")) {
            if (lastAuditTime.substring(0, 10).equals(OEDate.getDay()))
                retail_audit_completed = true;
        }


        // A line's window uses its own start and end dates, falling back to the task's dates when
        // the line stores the string 'null'. Activities are joined only for today, so
        // activityCount counts today's activities only.
        String query = "select tt.id,tt.name, sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '" + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '" + OEDate.getLocalDay() + "' then 1 else 0 end ) as taskCount,  count(ta.id) as activityCount, sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '" + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '" + OEDate.getLocalDay() + "' and tl.status='completed' then 1 else 0 end ) as completed,  sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '" + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '" + OEDate.getLocalDay() + "' and tl.status='rejected' then 1 else 0 end ) as rejected   from task_line tl  Left join task t on t.id = tl.task_id  LEFT join task_type tt on tt.id = t.type_id  left join task_activity ta on tl.id = ta.task_line_id and strftime('%Y-%m-%d',ta.date) = '" + OEDate.getLocalDay() + "'  where tl.partner_id = " + retailerId + " and strftime('%Y-%m-%d',t.end_date) >= '" + OEDate.getLocalDay() + "' and  strftime('%Y-%m-%d',t.start_date) <= '" + OEDate.getLocalDay() + "'  and tl.status = 'published' group by tt.id,tt.name";
        try {

            TasksDB db = new TasksDB(_ctx);
            Cursor cursor = db.RawQuery(query);
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("id", "ID", BaseFields.varchar(128)));
            columns.add(new OEColumn("name", "Name", BaseFields.varchar(128)));
            columns.add(new OEColumn("taskCount", "taskCount", BaseFields.varchar(128)));
            columns.add(new OEColumn("activityCount", "activityCount", BaseFields.varchar(128)));
            columns.add(new OEColumn("completed", "completed", BaseFields.varchar(128)));
            columns.add(new OEColumn("rejected", "Rejected", BaseFields.varchar(128)));
            List<OEDataRow> rows = new ArrayList<OEDataRow>();

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    int i = 0;

                    for (OEColumn column : columns) {

                        row.put(column.getName(), cursor.getString(i));
                        i++;
                    }

                    rows.add(row);
                } while (cursor.moveToNext());
            }
            // Tasks are done unless some task type has fewer activities logged today than lines
            // active today. No rows at all means done. For example, two active lines with one
            // activity today give taskCount 2 and activityCount 1, so tasks are not done.
            tasks_completed = true;
            if (rows.size() > 0) {
                for (OEDataRow value : rows) {
                    if (value.getInt("activityCount") < value.getInt("taskCount")) {
                        tasks_completed = false;
                        break;
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception in this block skips every later step, leaving the audit, stock audit,
        // profiling and KYC flags at their defaults.
        try {
            int territory_id = 0;
            int beat_plan_id = 0;
            List<OEDataRow> retailerRows = new BeatPlanRetailerDB(_ctx).selectRaw("retailer_id = " + retailerId);
            // The territory and beat plan come from the first available source. First the beat
            // plan retailer row's own territory. Then the territory of its beat plan. Finally the
            // retailer's own territory, with beat_plan_id 0. Both stay 0 when none is found.
            if (retailerRows.size() > 0 && retailerRows.get(0).hasField("territory_id") && retailerRows.get(0).getM2ORecord("territory_id").getValue() != null) {
                territory_id = retailerRows.get(0).getM2ORecord("territory_id").getID();
                beat_plan_id = retailerRows.get(0).getM2ORecord("beat_plan_id").getID();
            } else if (retailerRows.size() > 0 && retailerRows.get(0).hasField("beat_plan_id") && retailerRows.get(0).getM2ORecord("beat_plan_id").getValue() != null) {
                OEDataRow BeatRow = new BeatPlanDB(_ctx).select(retailerRows.get(0).getM2ORecord("beat_plan_id").getID());
                if (BeatRow != null && BeatRow.hasField("territory_id") && BeatRow.getM2ORecord("territory_id").getValue() != null) {
                    territory_id = BeatRow.getM2ORecord("territory_id").getID();
                    beat_plan_id = BeatRow.getInt("id");
                }
            } else {
                OEDataRow retailerDataRow = new RetailerDB(_ctx).select(retailerId);
                if (retailerDataRow != null && retailerDataRow.hasField("territory_id")) {
                    territory_id = retailerDataRow.getM2ORecord("territory_id").getID();
                    beat_plan_id = 0;


                }
            }
            boolean isTrax = false;
            boolean zeroSaleDays = false;
            if (ModulesConfig.IsInstalled("feature_retailer_kyc", _ctx) || ModulesConfig.IsInstalled("feature_retailer_profiling", _ctx)) {
                List<OEDataRow> appRows = new ApplicationDB(_ctx).select();
                // The zero-sale threshold is the app's zero_sale_days when it is positive,
                // otherwise 90. For example, a stored 0 gives 90.
                int number_of_days = appRows.size() > 0 && (appRows.get(0).hasField("zero_sale_days") && (appRows.get(0).getInt("zero_sale_days") > 0)) ? appRows.get(0).getInt("zero_sale_days") : 90;
                OEDataRow retailerDataRow = new RetailerDB(_ctx).select(retailerId);
                // isTrax is true only when attribute_json parses and its "TRAX Outlet" value
                // equals "yes" in any case. A parse failure leaves it false without aborting the
                // outer block.
                if (retailerDataRow.hasField("attribute_json")) {
                    try {
                        String extra_json = retailerDataRow.getString("attribute_json");
                        JSONObject extraJsonObject = new JSONObject(extra_json);
                        if (extraJsonObject.has("TRAX Outlet")) {
                            if (extraJsonObject.getString("TRAX Outlet").equalsIgnoreCase("yes"))
                                isTrax = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // call zero sale days
                String ZeroSaleDaysQuery = "select id,case when ((julianday('now') - julianday(lod)) > " + number_of_days + ") ==0  then 'false' else 'true' end as zerosale_days from   (   select bpr.id, so.date_order,bpr.last_order_date,rr.create_date,    CASE   WHEN (so.date_order is 'null' or so.date_order is NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)        THEN rr.create_date   WHEN (so.date_order is not 'null' and so.date_order is not NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)     THEN so.date_order   WHEN (so.date_order is 'null' or so.date_order is null) and (bpr.last_order_date is not 'null' and bpr.last_order_date is not null) is not null    THEN bpr.last_order_date    WHEN (julianday(so.date_order) > julianday(bpr.last_order_date))   THEN so.date_order    WHEN (julianday(bpr.last_order_date) > julianday(so.date_order))    THEN bpr.last_order_date    WHEN (julianday(so.date_order) = julianday(bpr.last_order_date))   THEN so.date_order  ELSE rr.create_date  END  as lod  from beat_plan_retailer bpr    left join res_retailer rr  ON rr.id = bpr.retailer_id left join    (select distinct(partner_id), date_order from sale_order where state != 'cancel' and order_type = 'sale' and beat_plan_id = " + beat_plan_id + " order by date_order desc) so on so.partner_id = rr.id where bpr.beat_plan_id =  " + beat_plan_id + " group by bpr.id )";

                try {

                    BeatPlanRetailerDB db = new BeatPlanRetailerDB(_ctx);
                    Cursor cursor = db.RawQuery(ZeroSaleDaysQuery);
                    if (cursor.moveToFirst() && cursor.getColumnIndex("zerosale_days") == 1)
                        zeroSaleDays = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (ModulesConfig.IsInstalled("feature_retail_audit", _ctx)) {
                List<OEDataRow> draftAudits = new ArrayList<>();
                List<OEDataRow> checkinAudits = new ArrayList<>();
                List<OEDataRow> Audits = new ArrayList<>();
                try {
                    auditIds = RetailerAuditService.FetchAudits(retailerId, territory_id, isVirtual, isTrax, "retailer");
                    if (auditIds.equalsIgnoreCase(""))
                        retail_audit_completed = true;
                    draftAudits = new RetailAuditSessionDB(_ctx).selectRaw(" (status = 'draft' or status = 'closing') and type != 'stock_audit'  and outlet_id = " + retailerId + " and strftime('%Y-%m-%d', date) <= '" + OEDate.getLocalDay() + "'", " order by date");
                    checkinAudits = new RetailAuditSessionDB(_ctx).selectRaw(" type = 'trax_availability' and (status = 'started' or status = 'paused')  and outlet_id = " + retailerId + " and strftime('%Y-%m-%d', date) = '" + OEDate.getLocalDay() + "'", " order by date");
                    Audits = new RetailAuditSessionDB(_ctx).selectRaw(" type = 'trax_availability' and (status = 'draft')  and outlet_id = " + retailerId + " and strftime('%Y-%m-%d', start_date) <= '" + OEDate.getLocalDay() + "'", " order by start_date");

                    List<OEDataRow> todayAudits = new RetailAuditSessionDB(_ctx).selectRaw(" type = 'trax_availability' and outlet_id = " + retailerId + " and strftime('%Y-%m-%d',date(date,'localtime')) =  '" + OEDate.getLocalDay() + "'", " order by date desc");

                    // Blocking sessions: a started or paused trax_availability session today, a
                    // draft trax_availability session started on or before today, or any non-stock
                    // draft or closing session dated on or before today.
                    if (checkinAudits.size() > 0 || Audits.size() > 0 || draftAudits.size() > 0) {
                        retail_audit_completed = false;
                    } else {
                        retail_audit_completed = true;
                        List<OEDataRow> auditConfigRows = new ArrayList<>();
                        // auditIds ends with one separator character, which is cut off before the
                        // IN list. For example, "4,7," becomes "4,7". A length of 0 or 1 skips the
                        // lookup, so no mandatory config is checked.
                        if (auditIds.length() > 1)
                            auditConfigRows = new AuditMasterDB(_ctx).selectRaw("id in (" + auditIds.substring(0, auditIds.length() - 1) + ")");
                        for (OEDataRow row : auditConfigRows) {
                            boolean flag = true;
                            // An "availability" audit config is not required once any
                            // trax_availability session for this outlet falls on today in local
                            // time.
                            if (row.hasField("type")) {
                                if (row.getString("type").equalsIgnoreCase("availability") && todayAudits.size() > 0)
                                    flag = false;
                            }
                            if (flag) {
                                if (row.hasField("is_mandatory") && row.getBoolean("is_mandatory")) {
                                    // Each remaining mandatory audit needs a session with status
                                    // completed whose start_date, in local time, is today. One
                                    // missing session is enough to mark the audits not done.
                                    List<OEDataRow> auditSessionsRow = new RetailAuditSessionDB(_ctx).selectRaw(" audit_id = " + row.getInt("id") + " and outlet_id = " + retailerId + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "' and status is ('completed') ");
                                    if (auditSessionsRow.size() == 0) {
                                        retail_audit_completed = false;

                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Toast.makeText needs a thread with a Looper, so this call assumes the method
                    // runs on such a thread.
                    Toast.makeText(_ctx, "Audit Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                }

            }


            if (ModulesConfig.IsInstalled("feature_retail_stock_audit", _ctx)) {
                List<OEDataRow> draftAudits = new ArrayList<>();
                try {
                    stockauditIds = RetailerAuditService.FetchStockAudits(retailerId, territory_id, isVirtual, isTrax, "retailer");
                    stockaudit_completed = stockauditIds.equalsIgnoreCase("");
                    // Stock audits follow the retail audit rules, except that only draft sessions
                    // of type stock_audit block and no availability exemption applies.
                    draftAudits = new RetailAuditSessionDB(_ctx).selectRaw(" status = 'draft' and type = 'stock_audit'  and outlet_id = " + retailerId + " and strftime('%Y-%m-%d', date) <= '" + OEDate.getLocalDay() + "'", " order by date");
                    if (draftAudits.size() > 0) {
                        stockaudit_completed = false;
                    } else {
                        stockaudit_completed = true;
                        List<OEDataRow> auditConfigRows = new ArrayList<>();
                        if (stockauditIds.length() > 1)
                            auditConfigRows = new AuditMasterDB(_ctx).selectRaw("id in (" + stockauditIds.substring(0, stockauditIds.length() - 1) + ")");
                        for (OEDataRow row : auditConfigRows) {

                            if (row.hasField("is_mandatory") && row.getBoolean("is_mandatory")) {
                                List<OEDataRow> auditSessionsRow = new RetailAuditSessionDB(_ctx).selectRaw(" audit_id = " + row.getInt("id") + " and outlet_id = " + retailerId + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "' and status is ('completed') ");
                                if (auditSessionsRow.size() == 0) {
                                    stockaudit_completed = false;

                                }
                            }


                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(_ctx, "Audit Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                }

            }
            if (ModulesConfig.IsInstalled("feature_retailer_profiling", _ctx)) {

                List<OEDataRow> questionnaireRows = QuestionnaireDB.FetchQuestionnaires(_ctx, retailerId, territory_id, isVirtual, isTrax, "retailer", false, zeroSaleDays);
                marketinteligence_completed = true;
                for (OEDataRow row : questionnaireRows) {
                    String status = "";
                    // A questionnaire with period "recurring", or with no period field, skips the
                    // query and keeps status "". Unless it is flagged not_mandatory, it therefore
                    // always counts as not done.
                    if (row.hasField("period") && !(row.getString("period").equalsIgnoreCase("recurring"))) {
                        String parameter = "";
                        if (row.hasField("period")) {
                            if (row.getString("period").equalsIgnoreCase("daily"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getLocalDay() + "'";
                            else if (row.getString("period").equalsIgnoreCase("weekly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                            else if (row.getString("period").equalsIgnoreCase("monthly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                            else if (row.getString("period").equalsIgnoreCase("yearly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";

                        }
                        // This is an aggregate without GROUP BY, so SQLite returns one row even
                        // when nothing matches. In that case ans_count is "0" and status is NULL,
                        // so the questionnaire counts as not done.
                        String qry = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,r.status as status from partner_profiling_answers pa  inner join crm_profiling_result r ON pa.result_id = r.id inner join res_retailer rp ON r.partner_id = rp.id where questionnaire_id = " + row.getInt("id") + parameter + " and rp.id =" + retailerId;
                        QuestionnaireDB db1 = new QuestionnaireDB(_ctx);
                        Cursor cursor1 = db1.RawQuery(qry);
                        if (cursor1.moveToFirst()) {
                            do {
                                // Status takes the value from the last row read.
                                if (!cursor1.getString(cursor1.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    status = cursor1.getString(cursor1.getColumnIndex("status"));
                                }


                            } while (cursor1.moveToNext());
                        }
                    }
                    boolean notMandatoryFlag = row.hasField("not_mandatory") && row.getBoolean("not_mandatory");
                    // A mandatory questionnaire is incomplete when its last result status is null,
                    // empty or draft. Any other status, or a not_mandatory flag, leaves
                    // marketinteligence_completed unchanged.
                    if ((!notMandatoryFlag && (status == null || status.equalsIgnoreCase(""))) || (!notMandatoryFlag && status != null && status.equalsIgnoreCase("draft"))) {
                        marketinteligence_completed = false;
                    }

                }
                // An empty questionnaire list means nothing is required, so the flag stays true.
                if (questionnaireRows.size() == 0)
                    marketinteligence_completed = true;

            }
            if (ModulesConfig.IsInstalled("feature_retailer_kyc", _ctx)) {

                // KYC follows the same completion rule as profiling. Its daily window compares
                // against OEDate.getDay() rather than getLocalDay().
                List<OEDataRow> kycRows = QuestionnaireDB.FetchQuestionnaires(_ctx, retailerId, territory_id, isVirtual, isTrax, "retailer kyc", false, zeroSaleDays);
                kyc_completed = true;
                for (OEDataRow row : kycRows) {
                    String status = "";
                    if (row.hasField("period") && !(row.getString("period").equalsIgnoreCase("recurring"))) {
                        String parameter = "";
                        if (row.hasField("period")) {
                            if (row.getString("period").equalsIgnoreCase("daily"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                            else if (row.getString("period").equalsIgnoreCase("weekly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                            else if (row.getString("period").equalsIgnoreCase("monthly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                            else if (row.getString("period").equalsIgnoreCase("yearly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";

                        }
                        String qry = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,r.status as status from partner_profiling_answers pa  inner join crm_profiling_result r ON pa.result_id = r.id inner join res_retailer rp ON r.partner_id = rp.id where questionnaire_id = " + row.getInt("id") + parameter + " and rp.id =" + retailerId;
                        QuestionnaireDB db1 = new QuestionnaireDB(_ctx);
                        Cursor cursor1 = db1.RawQuery(qry);
                        if (cursor1.moveToFirst()) {
                            do {
                                if (!cursor1.getString(cursor1.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    status = cursor1.getString(cursor1.getColumnIndex("status"));
                                }
                            } while (cursor1.moveToNext());
                        }
                    }
                    boolean notMandatoryFlag = row.hasField("not_mandatory") && row.getBoolean("not_mandatory");
                    if ((!notMandatoryFlag && (status == null || status.equalsIgnoreCase(""))) || (!notMandatoryFlag && status != null && status.equalsIgnoreCase("draft"))) {
                        kyc_completed = false;
                    }
                }
                if (kycRows.size() == 0)
                    kyc_completed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every completion flag must be in actionsRow before the configurable-action loop, which
        // reads its statuses from this row.
        actionsRow.put("assetCompleted", asset_completed);
        actionsRow.put("paymentCompleted", payment_completed);
        actionsRow.put("orderCompleted", order_completed);
        actionsRow.put("poCompleted", po_completed);
        actionsRow.put("complaintCompleted", complaint_completed);
        actionsRow.put("activityCompleted", activity_completed);
        actionsRow.put("demoAssetCompleted", demo_asset_completed);
        actionsRow.put("planogramCompleted", planogram_completed);
        actionsRow.put("stockCompleted", stock_completed);
        actionsRow.put("tertiaryOrderCompleted", tertiary_order_completed);
        actionsRow.put("shelfCompleted", shelf_completed);
        actionsRow.put("marketIntelligenceCompleted", marketinteligence_completed);
        actionsRow.put("retailAuditCompleted", retail_audit_completed);
        actionsRow.put("retailStockAuditCompleted", stockaudit_completed);
        actionsRow.put("tasksCompleted", tasks_completed);
        actionsRow.put("kycCompleted", kyc_completed);
        actionsRow.put("auditIds", auditIds);
        actionsRow.put("stockAuditIds", stockauditIds);
        List<Boolean> completedActions = new ArrayList<>();


        if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", _ctx)) {
            try {
                // Cleared so failures left over from an earlier retailer do not carry into this
                // one.
                mandatoryActionsStatusMap.clear();
                // Rows are read in ascending sequence, which fixes the order of the lines in
                // errorMsg. Rows with sequence 0 or below are never considered.
                List<OEDataRow> retailerActionsRows = new ApplicationActionDB(_ctx).selectRaw("partner_type = 'retailer' and sequence > 0", "order by sequence asc");
                String errorMessage = "";
                for (OEDataRow row : retailerActionsRows) {
                    // The call type decides the mandatory flag when virtual_call is present. "all"
                    // applies to both call types, "virtual" only to virtual calls and "physical"
                    // only to physical ones. Without virtual_call, the stored mandatory value is
                    // used.
                    if (row.hasField("virtual_call")) {
                        if (isVirtual) {
                            row.put("mandatory", row.getString("virtual_call").equalsIgnoreCase("virtual") || row.getString("virtual_call").equalsIgnoreCase("all"));
                        } else {
                            row.put("mandatory", row.getString("virtual_call").equalsIgnoreCase("physical") || row.getString("virtual_call").equalsIgnoreCase("all"));
                        }
                    }
                    if (row.getBoolean("mandatory")) {
                        if (row.hasField("frequency_type")) {
                            if (row.getString("frequency_type").equalsIgnoreCase("daily")) {
                                row.put("mandatory", true);
                            } else if (row.getString("frequency_type").equalsIgnoreCase("weekly")) {
                                Date todayDate = new Date();
                                Calendar c = Calendar.getInstance();
                                c.setTime(todayDate);
                                String dayOfWeekString = row.getString("frequency_config");
                                if (dayOfWeekString.contains("" + c.get(Calendar.DAY_OF_WEEK)))
                                    row.put("mandatory", true);
                            } else if (row.getString("frequency_type").equalsIgnoreCase("monthly")) {
                                Date todayDate = new Date();
                                Calendar c = Calendar.getInstance();
                                c.setTime(todayDate);
                                String dayOfMonthString = row.getString("frequency_config");
                                String[] frequencyConfigValue = dayOfMonthString.split(",");
                                for (String dayVal : frequencyConfigValue) {
                                    if (dayVal.equalsIgnoreCase("" + c.get(Calendar.DAY_OF_MONTH)))
                                        row.put("mandatory", true);
                                }
                            } else {
                                // An unrecognised frequency_type makes the action optional.
                                row.put("mandatory", false);
                            }
                        } else {
                            // A mandatory action with no frequency_type is made optional.
                            row.put("mandatory", false);
                        }
                    }
                    // Action types containing "distributor" never affect a retailer check-out.
                    if (!row.getString("action_type").contains("distributor")) {
                        if (row.getBoolean("mandatory")) {
                            if (!getActionCompletedStatic(row.getString("action_type"), actionsRow)) {
                                if (errorMessage.equalsIgnoreCase(""))
                                    errorMessage = "Complete below actions to check out successfully :-";

                                // With an alternate configured, completing either action satisfies
                                // the requirement. The message then lists both as "alternate or
                                // action".
                                if (row.hasField("alternate_mandatory_action")) {
                                    if (!getActionCompletedStatic(row.getString("alternate_mandatory_action"), actionsRow)) {
                                        completedActions.add(false);
                                        // Only unmet mandatory actions go into the map, keyed by
                                        // their action_type even when the alternate is also unmet.
                                        mandatoryActionsStatusMap.put(row.getString("action_type"), false);
                                        errorMessage = (errorMessage + "\n" + row.getString("alternate_mandatory_action") + " or " + row.getString("action_type"));
                                    } else {
                                        completedActions.add(true);
                                    }
                                } else {
                                    completedActions.add(false);
                                    mandatoryActionsStatusMap.put(row.getString("action_type"), false);
                                    errorMessage = (errorMessage + "\n" + row.getString("action_type"));
                                }
                            } else {
                                completedActions.add(true);
                            }
                        }
                    }
                }
                // errorMsg is empty when every mandatory action, or its alternate, is done.
                actionsRow.put("errorMsg", errorMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check-out passes when the feature is off, when no action was mandatory, or when every
        // recorded mandatory action is done.
        if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", _ctx) && completedActions.size() > 0 && completedActions.contains(false)) {
            actionsRow.put("totalMandatoryCheck", false);
        } else {
            actionsRow.put("totalMandatoryCheck", true);
        }
        return actionsRow;
    }
}
