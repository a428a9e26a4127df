package com.renroza.salesdiary.projects;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.RetailAuditAddImageFragment;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.PartnerAssetList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.quotation.QuotationAdapter;
import com.renroza.salesdiary.quotation.QuotationDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.requests.RequestAdapter;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ProjectDetails extends BaseFragment
{
    OEDataRow projectRow;
    int projectID = 0;
    private boolean allowActivity = true;
    int active_visit_id = 0;
    RecyclerView rvQuotations;
    Bundle bundle;
    String project_mid;
    LinearLayout requestsTypeList;
    TextView asset_overdue;
    LinearLayout asset_overdue_lyt;
    TextView asset_activity;
    LinearLayout asset_activity_lyt;
    TextView asset_pending, asset_deployed;
    TextView asset_pending_review;
    TextView asset_pending_deployment;
    TextView txvUnverified;
    LinearLayout pending_deployment_lyt;
    LinearLayout asset_pending_review_lyt;
    LinearLayout unverified_lyt;
    LinearLayout new_request_asset_lyt;
    LinearLayout assetDetailLayout;
    TextView viewAllAssets, lastAssetTime, deployed_asset_label;

    int territory_id = 0;
    /**
     * Fills the horizontal quotation list: an empty placeholder row first, then this project's
     * quotations newest first. Errors are only logged, leaving the list as it was.
     */
    private void LoadQuotations(){
        try {
            QuotationDB quotationDB = new QuotationDB(mContext);
            List<OEDataRow> quotations = quotationDB.selectRaw("customer_id = "+projectID,"order by date desc");
            List<OEDataRow> data = new ArrayList<OEDataRow>();
            // the first item is an empty placeholder row
            data.add(new OEDataRow());
            for (OEDataRow quotation :
                    quotations) {
                data.add(quotation);
            }
            QuotationAdapter quotationAdapter = new QuotationAdapter(mContext,projectID,projectRow,data,territory_id,allowActivity,"project",active_visit_id);
            rvQuotations.setAdapter(quotationAdapter);
            rvQuotations.setHasFixedSize(true);
            rvQuotations.setNestedScrollingEnabled(false);
            quotationAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvQuotations.setLayoutManager(layoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAssets(){
        try {
            deployed_asset_label.setText("Deployed "+ LabelConfigModel.Asset);
            PartnerAssetDB pad = new PartnerAssetDB(getActivity());

            // Pending review is a subset of the pending assets counted on the next query, limited
            // to not_reviewed rows.
            List<OEDataRow> assets = pad.selectRaw("status = 'pending' and active = 'true' and reviewed = 'not_reviewed' and partner_id = " + projectID);
            List<OEDataRow> sent_assets = pad.selectRaw("status = 'pending' and active = 'true' and partner_id = " + projectID);
            asset_pending.setText(String.valueOf(sent_assets.size()));
            List<OEDataRow> deployed_assets = pad.selectRaw("is_competitor != 'true' and status = 'deployed' and active = 'true' and partner_id = " + projectID);
            if (deployed_assets.size() > 0) {
                asset_deployed.setText(String.valueOf(deployed_assets.size()));
            } else {
                asset_deployed.setText("0");
            }


            // Hidden by default and shown only when at least one deployed asset needs
            // verification.
            unverified_lyt.setVisibility(View.GONE);
            String query = "select count(pa.id) as unverified_count from partner_asset pa  left join sale_asset sa on sa.id = pa.asset_id  where pa.status = 'deployed' and is_competitor != 'true'  and pa.active = 'true' " +
                    "AND  sa.allow_verification = 'true' AND pa.partner_id = " + projectID;
            BeatScheduleDB bsDB = new BeatScheduleDB(getActivity());
            int unVerified = 0;
            Cursor curr = bsDB.RawQuery(query);
            // A count query returns one row even when nothing matches, so this normally reads 0
            // rather than skipping.
            if (curr.moveToFirst()) {
                unVerified = curr.getInt(curr.getColumnIndex("unverified_count"));
            }
            curr.close();
            // Unverified assets take priority; the pending-deployment count is only worked out
            // when there are none.
            if (unVerified > 0) {
                unverified_lyt.setVisibility(View.VISIBLE);
                txvUnverified.setText("Unverified : " + unVerified);
            } else {
                List<OEDataRow> pending_assets = pad.selectRaw("is_competitor != 'true' and status = 'approved' and active = 'true' and partner_id = " + projectID);
                if (pending_assets.size() > 0) {
                    pending_deployment_lyt.setVisibility(View.VISIBLE);
                    asset_pending_deployment.setText("Pending : " + pending_assets.size());
                } else {
                    pending_deployment_lyt.setVisibility(View.GONE);
                }

            }

            asset_pending_review.setText("Pending Review : " + String.valueOf(assets.size()));

            if (assets.size() > 0) {
                asset_pending_review_lyt.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the slot's space, so the other counters do not
                // shift.
                asset_pending_review_lyt.setVisibility(View.INVISIBLE);
            }

            if (ModulesConfig.IsInstalled("feature_project_disable_asset_new_request",mContext)){
                new_request_asset_lyt.setVisibility(View.GONE);
                // With the new-request button hidden, "view all" gets a fixed 200px width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200,LinearLayout.LayoutParams.MATCH_PARENT);
                viewAllAssets.setLayoutParams(params);
            }else{
                new_request_asset_lyt.setVisibility(View.VISIBLE);
            }

            // next_activity_date is cut to its day and compared as text with OEDate.getDay(). Text
            // order matches date order only while both sides share the yyyy-MM-dd form, so
            // 2024-03-09 < 2024-03-10.
            List<OEDataRow> overdue = pad.selectRaw(" is_competitor != 'true' and  status = 'deployed' and active = 'true' and  strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "' and partner_id = " + projectID);
            asset_overdue.setText("Over Due : " + String.valueOf(overdue.size()));

            if (overdue.size() > 0) {
                asset_overdue_lyt.setVisibility(View.VISIBLE);
            } else {
                asset_overdue_lyt.setVisibility(View.INVISIBLE);
            }

            List<OEDataRow> activities = new AssetActivityDB(mContext).selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() +"'"  + " and partner_id = " + projectID);

            asset_activity.setText("Activity : " + String.valueOf(activities.size()));

            if (activities.size() > 0) {
                asset_activity_lyt.setVisibility(View.VISIBLE);
            } else {
                asset_activity_lyt.setVisibility(View.INVISIBLE);
            }
            lastAssetTime.setVisibility(View.GONE);
            // The click handlers below pass and add keys to this same bundle, so keys put by one
            // click remain for later clicks.
            bundle.putString("retailer_mid",project_mid);
            bundle.putBoolean("allowActivity", true);
            bundle.putInt("beatscheduleid",0);
            bundle.putInt("beatplanid",0);
            bundle.putInt("territory_id", 0);
            List<Integer> ids = new ArrayList<Integer>();
            BeatActivityTypeDB bDB = new BeatActivityTypeDB(mContext);
            List<OEDataRow> rows = bDB.selectRaw("action_type = 'Asset'");
            for (OEDataRow row:rows) {
                ids.add(row.getInt("id"));
            }
            bundle.putInt("retailer_id", projectID);
            // The list's toString gives text such as "[3, 7]", which is passed on as-is.
            bundle.putString("type_ids",ids.toString());
            bundle.putString("partner_type","Project");
            bundle.putBoolean("unscheduled_visit", false);

            viewAllAssets.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AppScope appScope = new AppScope(mContext);
                    appScope.main().startChildFragment(new BeatHistoryPage(),bundle,true) ;
                }
            });

            new_request_asset_lyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        bundle.putInt("called_from_project_action",0);
                        bundle.putBoolean("new_clicked",true);
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new PartnerAssetList(), bundle, true);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            assetDetailLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        bundle.putInt("called_from_project_action",0);
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new PartnerAssetList(), bundle, true);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception ex){
            try {
                ex.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows one horizontal list of requests per group_type from the "project" array of cr_config.
     */
    private void loadRequests() {
        try {


            // This local bundle hides the field of the same name, so the asset screens' bundle is
            // left untouched.
            Bundle bundle = new Bundle();
            bundle.putInt("retailer_id", projectID);
            bundle.putBoolean("unscheduled_visit", false);

            JSONObject obj = new JSONObject();
            JSONArray configs = new JSONArray();
            // cr_config may wrap its content in "config". Any read or parse failure leaves obj
            // empty, so no configured groups appear.
            try {
                ApplicationDB applicationDB = new ApplicationDB(mContext);
                List<OEDataRow> applications = applicationDB.select();
                if (applications.size() > 0) {
                    OEDataRow app = applications.get(0);
                    if (app.hasField("cr_config")) {
                        obj = new JSONObject(app.getString("cr_config"));
                        if (obj.has("config")) {
                            obj = obj.getJSONObject("config");
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (obj.has("project")) {
                configs = obj.getJSONArray("project");
            }

            // request configs grouped by group_type, "Default" when none is set
            HashMap<String, JSONArray> data = new HashMap<String, JSONArray>();
            String group_type = "";
            for (int i = 0; i < configs.length(); i++) {
                JSONObject object = configs.getJSONObject(i);
                // A missing, "null" or empty group_type all land in "Default", matching the query
                // used for that group below.
                if (object.has("group_type")
                        && !object.getString("group_type").equalsIgnoreCase("null")
                        && !object.getString("group_type").
                        equalsIgnoreCase("")) {
                    group_type = object.
                            getString("group_type");
                } else {
                    group_type = "Default";
                }
                JSONArray objectFinal = null;
                if (data.containsKey(group_type)) {
                    objectFinal = data.get(group_type);
                    objectFinal.put(object);
                    data.put(group_type, objectFinal);
                } else {
                    objectFinal = new JSONArray();
                    objectFinal.put(object);
                    data.put(group_type, objectFinal);
                }
            }

            OutletChangeRequestDB outletChangeRequestDB = new OutletChangeRequestDB(mContext);
            List<OEDataRow> requestList = outletChangeRequestDB.selectRaw(
                    "(group_type = '' or group_type is null or group_type = 'null') "
                            + " and outlet_id = " + projectID, "order by req_date desc");
            // Adds a "Default" group with no actions when ungrouped requests exist, so they are
            // still listed.
            if (requestList.size() > 0) {
                if (!data.containsKey("Default")) {
                    data.put("Default", new JSONArray());
                }
            }
            // Clearing first stops a reload from stacking duplicate group lists.
            requestsTypeList.removeAllViews();
            // HashMap gives no fixed order, so the order of groups on screen can change between
            // loads.
            for (Map.Entry entry : data.entrySet()) {

                JSONArray arrayAction = (JSONArray) entry.getValue();
                String type = (String) entry.getKey();
                List<OEDataRow> data1 = new ArrayList<>();
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout relativeLayout = (RelativeLayout) inflater
                        .inflate(R.layout.request_type_list_item, null);
                TextView txvActivityTitle = (TextView) relativeLayout.findViewById(R.id.type);
                txvActivityTitle.setText(type);
                // A one-row placeholder list lets the adapter be built before the real rows are
                // set below.
                data1.add(new OEDataRow());

                RecyclerView rvRequests = (RecyclerView) relativeLayout.findViewById(R.id.rvRequests);
                RequestAdapter requestAdapter = new RequestAdapter();
                requestAdapter = new RequestAdapter(
                        getActivity(),
                        data1,
                        projectID,
                        0,

                        0,
                        0,

                        bundle,
                        "",
                        arrayAction,
                        projectRow,
                        "project");
                rvRequests.setAdapter(requestAdapter);
                rvRequests.setHasFixedSize(true);
                rvRequests.setNestedScrollingEnabled(false);
                requestAdapter.notifyDataSetChanged();
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.HORIZONTAL,
                        false);
                rvRequests.setLayoutManager(layoutManager);


                OutletChangeRequestDB crdb = new OutletChangeRequestDB(mContext);
                List<OEDataRow> dataRow = new ArrayList<>();
                if (type.equalsIgnoreCase("Default")) {
                    dataRow = crdb.selectRaw(
                            "(group_type = '' or group_type is null or group_type = 'null') "
                                    + " and outlet_id = " + projectID, "order by req_date desc");
                } else {
                    // Single quotes are doubled so a group name stays inside the SQL string
                    // literal.
                    dataRow = crdb.selectRaw("group_type = '" + type.replace("'", "''") + "' and outlet_id = "
                            + projectID, "order by req_date desc");
                }

                List<OEDataRow> datas = new ArrayList<>();
                // The first row is an empty placeholder ahead of the requests, newest first.
                datas.add(new OEDataRow());
                datas.addAll(dataRow);
                requestAdapter.setData(mContext, datas, projectID);
                requestAdapter.notifyDataSetChanged();
                requestsTypeList.addView(relativeLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null row hides the view. Inline base64 in "datas" is used first, then a lazy load by id
     * for rows with an id above 0, and otherwise the shelf icon with 150px padding.
     */
    private void renderImage(ImageView imageView, OEDataRow imageRow) {
        if (imageRow != null) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            imageView.setVisibility(View.VISIBLE);
            if (imageRow.hasField("datas") && imageRow.getString("datas") != null && !imageRow.getString("datas").equals("")) {
                String sImage = imageRow.getString("datas");
                imageView.setImageBitmap(Base64Helper.getBitmapImage(mContext, sImage));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
            } else if (imageRow.hasField("id") && imageRow.getInt("id") > 0) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(6, 0, 6, 6);
                params.gravity = Gravity.CENTER;
                new RetailAuditAddImageFragment.LazyLoad(getActivity(), imageView, params, imageRow, "datas").execute();
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView.setBackgroundResource(R.drawable.ic_shelf);
                imageView.setPadding(150, 150, 150, 150);
            }

        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes every open "Project Check In" visit of the current user, not only one for this
     * project. An end_time that is NULL or the text 'null' both count as still open.
     */
    public void updateCheckOut(Context mContext, boolean isBackPressed, String datetime) {
        try {
            String sQuery = "select bo.id,bo.device_time, bo.comments, bo.temp_config from beat_orders as bo "
                    + "left join beat_activity_type as bat on bat.id = bo.type_id "
                    + "where bo.salesman_id = " + OEUser.current(mContext).getUserId()
                    + " and bat.action_type in ('Project Check In') and (bo.end_time IS NULL or bo.end_time='null')";

            RetailerDB xmldb = new RetailerDB(mContext);
            Cursor cur = xmldb.RawQuery(sQuery);
            if (cur.moveToFirst()) {
                do {
                    int id = cur.getInt(0);
                    String starttime = cur.getString(1);
                    String leadOutCome = cur.getString(2);
                    String tempConfig = cur.getString(3);
                    String timeDiff = "0 Mins";
                    String comment = "";
                    // Only a "Verified Virtual Call" takes its end time from temp_config.
                    // call_end_time is in milliseconds, for example 1700000000000, and it replaces
                    // the passed datetime.
                    if (leadOutCome.equalsIgnoreCase("Verified Virtual Call") && tempConfig.length() > 0) {
                        try {
                            JSONObject config = new JSONObject(tempConfig);
                            if (config.has("call_end_time")) {
                                datetime = OEDate.getDateFromMilis(config.getLong("call_end_time"));
                            }
                            // If selectedVCAction is missing this throws, so comment stays empty,
                            // but the end time already taken from the call is kept.
                            String action = config.getString("selectedVCAction");
                            comment = "Call not verified. " + action;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // With no datetime the visit ends at its own start time and the duration stays
                    // "0 Mins".
                    if (datetime.equalsIgnoreCase("")) {
                        datetime = starttime;
                    } else {
                        try {
                            // Both times are turned into local time and parsed with one format so
                            // their millisecond difference is meaningful. Any parse failure leaves
                            // "0 Mins".
                            String s1 = OEDate.convertToLocalDateTime(starttime);
                            String s2 = OEDate.convertToLocalDateTime(datetime);
                            SimpleDateFormat format = new SimpleDateFormat(OEDate.androidFormat);
                            long date1 = format.parse(s1).getTime();
                            long date2 = format.parse(s2).getTime();
                            timeDiff = OEDate.getInterval(date1, date2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    OEValues beatValues = new OEValues();
                    beatValues.put("end_time", datetime);
                    // This matches any virtual call, so the "Call Duration" wording is used even
                    // when the verified-call branch above did not run.
                    if (leadOutCome.contains("Virtual Call")) {
                        beatValues.put("comments", comment + " Call Duration - " + timeDiff);
                    } else {
                        beatValues.put("comments", " Spent " + timeDiff);
                    }

                    // Status "0" marks a normal checkout and "1" one triggered by going back.
                    if (!isBackPressed) {
                        beatValues.put("status", "0");
                    } else {
                        beatValues.put("status", "1");
                    }

                    BeatOrdersDB beatDB = new BeatOrdersDB(mContext);
                    beatDB.update(beatValues, id);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent even when the query or an update failed, so listeners always hear that checkout
        // finished. setPackage keeps the broadcast inside this app.
        Intent syncIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        syncIntent.putExtra("checkout_complete", "checkout_complete");
        syncIntent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(syncIntent);
    }

}
