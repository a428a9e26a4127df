package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.PartnerAssetList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.requests.RequestAdapter;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment showing one supplier's assets, stock audits, alerts and change requests. distributorID,
 * distributorRow and the bundle field must be set before the loaders run. Every query filters on
 * distributorID, so leaving it at 0 gives empty counts rather than an error.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {


    LinearLayout pending_deployment_lyt;
    LinearLayout asset_overdue_lyt;
    LinearLayout asset_activity_lyt;
    LinearLayout asset_pending_review_lyt;
    TextView asset_deployed;
    TextView asset_pending;
    TextView asset_pending_deployment;
    TextView asset_overdue;
    TextView asset_activity;
    TextView asset_pending_review;
    TextView txvUnverified;
    TextView deployed_asset_label;
    TextView viewAllAssets;
    LinearLayout assetDetailLayout;
    LinearLayout new_request_asset_lyt;
    private int distributorID = 0;
    private int pricelist_id = 0;
    int activeVisitID = 0;
    LinearLayout alertsCard;
    LinearLayout unverified_lyt;
    Bundle bundle;
    RecyclerView rvAuditHistory;
    RecyclerView rvStockAudit;
    LinearLayout historyAuditLayout;
    TextView lastAssetTime;
    LinearLayout requestsTypeList;


    OEDataRow distributorRow;

    private void loadAssets() {
        try {

            deployed_asset_label.setText("Deployed "+ LabelConfigModel.Asset);
            // Pending rows that are not yet reviewed. This is a subset of the pending count below,
            // and it drives the "Pending Review" line.
            List<OEDataRow> preData = (new PartnerAssetDB(getActivity())).selectRaw("status = 'pending' and active = 'true' and reviewed = 'not_reviewed' and partner_id = " + distributorID);
            List<OEDataRow> asset_pending_data = (new PartnerAssetDB(getActivity())).selectRaw("status = 'pending' and active = 'true' and partner_id = " + distributorID);
            asset_pending.setText(String.valueOf(asset_pending_data.size()));

            List<OEDataRow> asset_deployed_data = (new PartnerAssetDB(getActivity())).selectRaw("is_competitor != 'true' and status = 'deployed' and active = 'true' and partner_id = " + distributorID);
            if (asset_deployed_data.size() > 0) {
                asset_deployed.setText(String.valueOf(asset_deployed_data.size()));
            } else {
                asset_deployed.setText("0");
            }

            int count = 0;
            unverified_lyt.setVisibility(View.GONE);
            // The WHERE test on sa.allow_verification drops assets with no matching sale_asset
            // row, so this LEFT JOIN acts as an inner join.
            String unVerifiedAssetsQuery = "select count(pa.id) as unverified_count from partner_asset pa  " +
                    " left join sale_asset sa on sa.id = pa.asset_id  where pa.status = 'deployed' and is_competitor != 'true'  and " +
                    " pa.active = 'true' AND  sa.allow_verification = 'true' AND pa.partner_id = " + distributorID;

            Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery(unVerifiedAssetsQuery);
            // COUNT without GROUP BY always returns one row, so count is 0 when nothing matches.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("unverified_count"));
            }
            cursor.close();
            // The unverified line and the pending-deployment line are exclusive. When unverified
            // assets exist, pending_deployment_lyt is not touched here and keeps whatever
            // visibility it already had.
            if (count > 0) {
                unverified_lyt.setVisibility(View.VISIBLE);
                txvUnverified.setText("Unverified : " + count);
            } else {
                List<OEDataRow> asset_pending_deployment_data = new PartnerAssetDB(getActivity()).selectRaw("is_competitor != 'true' and status = 'approved' and active = 'true' and partner_id = " + distributorID);
                if (asset_pending_deployment_data.size() > 0) {
                    pending_deployment_lyt.setVisibility(View.VISIBLE);
                    asset_pending_deployment.setText("Pending : " + asset_pending_deployment_data.size());
                } else {
                    pending_deployment_lyt.setVisibility(View.GONE);
                }
            }

            asset_pending_review.setText("Pending Review : " + String.valueOf(preData.size()));

            if (preData.size() > 0) {
                asset_pending_review_lyt.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the slot's space, so the neighbouring counters
                // do not shift.
                asset_pending_review_lyt.setVisibility(View.INVISIBLE);
            }
            if (ModulesConfig.IsInstalled("feature_disable_asset_new_request", mContext)) {
                new_request_asset_lyt.setVisibility(View.GONE);
                // LayoutParams sizes are raw pixels, so this width of 200 is not density-scaled.
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT);
                viewAllAssets.setLayoutParams(layoutparams);
            } else {
                new_request_asset_lyt.setVisibility(View.VISIBLE);
            }
            // Dates are compared as 'YYYY-MM-DD' strings, which sort the same way as the dates.
            // Anything before today counts as overdue, for example '2023-04-30' < '2023-05-01'.
            List<OEDataRow> asset_overdue_data = (new PartnerAssetDB(getActivity()))
                    .selectRaw(" is_competitor != 'true' and " +
                            " status = 'deployed' and active = 'true' and " +
                            " strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "' and partner_id = " + distributorID);
            asset_overdue.setText("Over Due : " + String.valueOf(asset_overdue_data.size()));

            if (asset_overdue_data.size() > 0) {
                asset_overdue_lyt.setVisibility(View.VISIBLE);
            } else {
                asset_overdue_lyt.setVisibility(View.INVISIBLE);
            }

            List<OEDataRow> asset_activity_data = (new AssetActivityDB(mContext))
                    .selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() + "' and " +
                            " partner_id = " + distributorID);

            asset_activity.setText("Activity : " + String.valueOf(asset_activity_data.size()));

            if (asset_activity_data.size() > 0) {
                asset_activity_lyt.setVisibility(View.VISIBLE);
            } else {
                asset_activity_lyt.setVisibility(View.INVISIBLE);
            }

            lastAssetTime.setVisibility(View.GONE);

            // These keys go into the shared bundle field, and it is passed to every navigation
            // started from this section.
            bundle.putString("retailer_mid", distributorRow.getString("mid"));
            bundle.putBoolean("allowActivity", true);
            bundle.putInt("beatscheduleid", 0);
            bundle.putInt("beatplanid", 0);
            bundle.putInt("territory_id", 0);
            // List.toString formats the ids as "[3, 7]", or "[]" when no Asset activity types
            // exist. type_ids carries that exact text.
            List<Integer> partnerActivityIds = new ArrayList<>();
            List<OEDataRow> rows = (new BeatActivityTypeDB(mContext)).selectRaw("action_type = 'Asset'");
            for (OEDataRow row : rows) {
                partnerActivityIds.add(row.getInt("id"));
            }
            bundle.putInt("retailer_id", distributorID);
            bundle.putString("type_ids", partnerActivityIds.toString());
            bundle.putString("partner_type", "Supplier");
            bundle.putBoolean("unscheduled_visit", false);

            viewAllAssets.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    (new AppScope(mContext)).main().startChildFragment(new BeatHistoryPage(), bundle, true);
                }
            });

            new_request_asset_lyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {

                    try {
                        // These puts change the shared bundle at click time, so the values stay in
                        // it for any later navigation that uses the same bundle.
                        bundle.putInt("called_from_distributor_action", 0);
                        bundle.putBoolean("new_clicked", true);
                        bundle.putInt("visit_id", activeVisitID);
                        (new AppScope(mContext)).main().startChildFragment(new PartnerAssetList(), bundle, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            assetDetailLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        bundle.putInt("called_from_distributor_action", 0);
                        bundle.putInt("visit_id", activeVisitID);
                        (new AppScope(mContext)).main().startChildFragment(new PartnerAssetList(), bundle, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            // A failure anywhere above stops the rest of the section, including the click
            // listeners being attached.
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }


    /**
     * Builds two horizontal lists. One holds today's sessions and new audits for this supplier,
     * the other holds past completed audits. Any failure is only printed.
     */
    public void loadDistributorStockAudit() {
        try {
            // This local bundle shadows the field, so the asset section's keys are not passed to
            // the audit adapters.
            Bundle bundle = new Bundle();

            List<OEDataRow> temp_details = new ArrayList<>();
            // The list is ordered: an empty row, in-progress sessions, today's completed sessions,
            // audits not yet started today, then a closing empty row. The adapter gets these empty
            // rows at the first and last positions.
            temp_details.add(new OEDataRow());

            // In-progress means draft or closing and started on or before today, local time.
            // Stock-audit sessions are excluded from both lists.
            List<OEDataRow> isin_progress = (new RetailAuditSessionDB(mContext)).selectRaw(" type != 'stock_audit' and outlet_id = " + distributorID + " and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '" + OEDate.getLocalDay() + "' and (status = 'draft' or status = 'closing') ", " order by start_date desc");
            List<OEDataRow> completed_audit_list = (new RetailAuditSessionDB(mContext)).selectRaw(" type != 'stock_audit' and outlet_id = " + distributorID + " and (status in ('completed','processing','started')) and strftime('%Y-%m-%d',date(date,'localtime')) =  '" + OEDate.getLocalDay() + "'", " order by date desc");

            if (isin_progress.size() > 0) {
                temp_details.addAll(isin_progress);
            }

            if (completed_audit_list.size() > 0) {
                temp_details.addAll(completed_audit_list);
            }

            List<OEDataRow> active_audits = new ArrayList<>();


            int territory_id = 0;

            // Without a territory_id field the audit lookup uses territory 0.
            if (distributorRow.hasField("territory_id")) {
                territory_id = distributorRow.getM2ORecord("territory_id").getID();
            }
            String filterPartnerIds = RetailerAuditService.FetchAudits(distributorID, territory_id, false, false, "supplier");
            // FetchAudits returns ids with a trailing separator, so the last character is cut, for
            // example "4,9," becomes "4,9". A result of length 1 or less leaves active_audits
            // empty.
            if (filterPartnerIds.length() > 1) {
                filterPartnerIds = filterPartnerIds.substring(0, filterPartnerIds.length() - 1);
                active_audits = (new AuditMasterDB(mContext)).selectRaw("id in (" + filterPartnerIds + ")");
            }


            boolean recvisible = false;
            for (OEDataRow audit : active_audits) {
                // An audit is offered as new only if no session for it at this outlet started
                // today. Its status is set to "new" on the fetched row itself.
                List<OEDataRow> already_assigned_details = (new RetailAuditSessionDB(mContext)).selectRaw(" audit_id = " + audit.getInt("id") + " and  outlet_id = " + distributorID + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "'");
                if (already_assigned_details.size() == 0) {
                    audit.put("status", "new");
                    temp_details.add(audit);
                    recvisible = true;
                }
            }
            temp_details.add(new OEDataRow());

            if (!recvisible && (isin_progress.size() > 0)) {

            }

            // GROUP BY type keeps one completed session per audit type from before today.
            List<OEDataRow> history_details = (new RetailAuditSessionDB(mContext)).selectRaw("outlet_id = " + distributorID + " and strftime('%Y-%m-%d',date) < '" + OEDate.getLocalDay() + "' and status = 'completed'", " group by type order by date desc");
            if (history_details.size() > 0) {
                // The history section is only ever made visible here and is never hidden again.
                historyAuditLayout.setVisibility(View.VISIBLE);
            }


            // visit_id is added only for a positive visit id. Without it, the adapters get a
            // bundle lacking that key.
            if (activeVisitID > 0) {
                bundle.putInt("visit_id", activeVisitID);
            }


            final SupplierStockAuditAdapter auditAdapter = new SupplierStockAuditAdapter(getActivity(), history_details, distributorID, territory_id, bundle, active_audits, distributorRow.getString("name"), true);
            rvAuditHistory.setAdapter(auditAdapter);
            rvAuditHistory.setHasFixedSize(true);
            rvAuditHistory.setNestedScrollingEnabled(false);
            auditAdapter.notifyDataSetChanged();

            // Orientation 0 is LinearLayoutManager.HORIZONTAL.
            LinearLayoutManager llm1 = new LinearLayoutManager(getActivity(), 0, false);
            rvAuditHistory.setLayoutManager(llm1);

            final SupplierStockAuditAdapter auditAdapter2 = new SupplierStockAuditAdapter(getActivity(), temp_details, this.distributorID, territory_id, bundle, active_audits, this.distributorRow.getString("name"), false);
            this.rvStockAudit.setAdapter(auditAdapter2);
            this.rvStockAudit.setHasFixedSize(true);
            this.rvStockAudit.setNestedScrollingEnabled(false);
            auditAdapter2.notifyDataSetChanged();
            LinearLayoutManager llm = new LinearLayoutManager(getActivity(), 0, false);
            this.rvStockAudit.setLayoutManager(llm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Merges two alert sources into one card list. User alerts have rel_id set to the logged-in
     * user and res_id set to this supplier. Partner alerts have rel_id set to this supplier. The
     * partner_type literal in each query records which source a row came from.
     */
    private void LoadAlerts(final Context mContext) throws Exception {

        AlertsDB alertsDB = new AlertsDB(mContext);
        List<OEDataRow> alert_lines = new ArrayList<>();
        String alert_query = "select 'user' as partner_type, a.id as alert_id, al.id as alert_line_id, count(a.id) as alert_count, a.name, a.description from alert_line al  " +
                " left join alert a on a.id = al.alert_id " +
                " where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and  " +
                " strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' and partner_type = 'user' and rel_id = " + OEUser.current(mContext).getUserId() + " " +
                " and res_id = " + distributorID + " and al.status = 'pending' group by a.id";
        // These column names match the aliases in the query, because the rows are read back
        // through getString and getInt on these names.
        List<OEColumn> alert_columns = new ArrayList<>();
        alert_columns.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        alert_columns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        alert_columns.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        alert_columns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        alert_columns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        alert_columns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        alert_lines = alertsDB.parseCustomQuery(alert_query, alert_columns);


        String partnerAlertquery = "select 'retailer' as partner_type, count((a.id)) as alert_count, al.id as alert_line_id, " +
                " alty.name as alert_type, a.id as alert_id, a.name, a.description from alert_line al  " +
                " left join alert a on a.id = al.alert_id " +
                " left join alert_type alty on alty.id = a.type_id " +
                " where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and  " +
                " strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' and al.rel_id = " + distributorID + " and al.partner_type in " +
                "('retailer','project','influencer','supplier') and al.status = 'pending' group by a.id, alty.name";


        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        columns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        columns.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        columns.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        columns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        columns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        columns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        alert_lines.addAll(alertsDB.parseCustomQuery(partnerAlertquery, columns));
        // Views are cleared first, so reloading does not stack duplicate cards.
        alertsCard.removeAllViews();

        for (final OEDataRow userAlert : alert_lines) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout categoryLayout = (RelativeLayout) inflater.inflate(R.layout.user_alert_card, null);
            TextView alertText = (TextView) categoryLayout.findViewById(R.id.alertText);
            TextView alertCount = (TextView) categoryLayout.findViewById(R.id.alertCount);
            alertText.setText(userAlert.getString("name"));
            alertCount.setText(userAlert.getString("alert_count"));

            categoryLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {


                    String subQuery = "";
                    // The popup's filter has to use the same key that matched the row: res_id for
                    // user alerts, rel_id for the others.
                    if (userAlert.getString("partner_type").equalsIgnoreCase("user")) {
                        subQuery = " and res_id = " + distributorID;
                    } else {
                        subQuery = " and rel_id = " + distributorID;

                    }
                    AlertsService.showAlertPopup(mContext, distributorID, "retailer", userAlert.getInt("alert_id"), userAlert.getInt("alert_line_id"), userAlert.getString("alert_count"), subQuery);

                }
            });
            alertsCard.addView(categoryLayout);
        }

        if (alert_lines.size() > 0) {
            alertsCard.setVisibility(View.VISIBLE);
        } else {
            alertsCard.setVisibility(View.GONE);
        }
    }


    /**
     * Groups the supplier's configured change-request types by group_type and adds one horizontal
     * list per group. Each list holds that group's past requests.
     */
    private void loadRequests() {
        try {

            Bundle bundle = new Bundle();
            bundle.putInt("pricelist_id", pricelist_id);
            bundle.putInt("beat_plan_id", 0);
            bundle.putInt("retailer_id", distributorID);
            bundle.putInt("beat_schedule_id", 0);
            bundle.putInt("territory_id", 0);
            bundle.putBoolean("unscheduled_visit", false);

            JSONObject all_configurations = new JSONObject();
            JSONArray configuration = new JSONArray();
            // A missing or unparsable cr_config leaves an empty object, which means no configured
            // request types.
            try {
                List<OEDataRow> application_details = (new ApplicationDB(mContext)).select();
                if (application_details.size() > 0) {
                    OEDataRow appRow = application_details.get(0);
                    if (appRow.hasField("cr_config")) {
                        all_configurations = new JSONObject(appRow.getString("cr_config"));
                        // The configuration may be wrapped in a "config" object or stored at the
                        // top level. Both forms are accepted.
                        if (all_configurations.has("config")) {
                            all_configurations = all_configurations.getJSONObject("config");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (all_configurations.has("supplier")) {
                configuration = all_configurations.getJSONArray("supplier");
            }

            HashMap<String, JSONArray> groups = new HashMap<>();
            for (int i = 0; i < configuration.length(); ++i) {

                String group_name = "Default";

                JSONObject object = configuration.getJSONObject(i);

                // A missing, empty or literal "null" group_type places the entry in "Default". The
                // history query for Default matches these same three forms.
                if (object.has("group_type") && !object.getString("group_type").equalsIgnoreCase("null") && !object.getString("group_type").equalsIgnoreCase("")) {
                    group_name = object.getString("group_type");
                }

                if (groups.containsKey(group_name)) {
                    JSONArray jsonArray = groups.get(group_name);
                    jsonArray.put(object);
                    groups.put(group_name, jsonArray);
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(object);
                    groups.put(group_name, jsonArray);
                }
            }

            List<OEDataRow> change_request_history = (new OutletChangeRequestDB(mContext)).selectRaw("(group_type = '' or group_type is null or " +
                    "group_type = 'null')  and outlet_id = " + distributorID, "order by req_date desc");
            // A Default group is added when uncategorised history exists even without configured
            // types, so that history still gets shown.
            if (change_request_history.size() > 0 && !groups.containsKey("Default")) {
                groups.put("Default", new JSONArray());
            }

            requestsTypeList.removeAllViews();
            // HashMap iteration order is not defined, so the order of the groups on screen is not
            // fixed.
            for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
                final JSONArray configuration_details = group.getValue();
                String group_name = group.getKey();

                List<OEDataRow> requestHistory = new ArrayList<>();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout categoryLayout = (RelativeLayout) inflater.inflate(R.layout.request_type_list_item, null);

                TextView group_name_text = (TextView) categoryLayout.findViewById(R.id.type);
                group_name_text.setText(group_name);

                // The adapter starts with one empty row and is refilled below with that row plus
                // the history.
                requestHistory.add(new OEDataRow());

                RecyclerView rvRequests = (RecyclerView) categoryLayout.findViewById(R.id.rvRequests);


                RequestAdapter requestAdapter = new RequestAdapter();
                RequestAdapter requestAdapter2 = new RequestAdapter(getActivity(), requestHistory, distributorID, 0, 0, 0, bundle, distributorRow.getString("payment_mode"), configuration, distributorRow, "supplier");
                rvRequests.setAdapter(requestAdapter2);
                rvRequests.setHasFixedSize(true);
                rvRequests.setNestedScrollingEnabled(false);
                requestAdapter2.notifyDataSetChanged();
                LinearLayoutManager llm3 = new LinearLayoutManager(getActivity(), 0, false);
                rvRequests.setLayoutManager(llm3);


                requestHistory = new ArrayList<>();


                if (group_name.equalsIgnoreCase("Default")) {
                    requestHistory = (new OutletChangeRequestDB(mContext)).selectRaw("(group_type = '' or group_type is null or " +
                            "group_type = 'null') and outlet_id = " + distributorID, "order by req_date desc");
                } else {
                    // Quotes in the configured group name are doubled so they stay inside the SQL literal
                    requestHistory = (new OutletChangeRequestDB(mContext)).selectRaw("group_type = '" + group_name.replace("'", "''") + "' and outlet_id = " + distributorID, "order by req_date desc");
                }

                // The empty first row is kept in front of the history rows, in the same shape as
                // the initial data.
                List<OEDataRow> tempData2 = new ArrayList<>();
                tempData2.add(new OEDataRow());
                tempData2.addAll(requestHistory);
                requestAdapter2.setData(mContext, tempData2, distributorID);
                requestAdapter2.notifyDataSetChanged();

                requestsTypeList.addView(categoryLayout);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
