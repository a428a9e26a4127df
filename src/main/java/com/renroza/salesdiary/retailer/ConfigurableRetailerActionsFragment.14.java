package com.renroza.salesdiary.retailer;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.meets.MeetsListAdapter;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.payment.NewCollectPayment;
import com.renroza.salesdiary.payment.PaymentHistory;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.requests.RequestAdapter;
import com.renroza.salesdiary.salesmanasset.DemoAssetDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retailer screen section for surveys, meets, requests, activities, demo assets and balances. Each
 * loader reads local tables filtered by retailer_id and fills its own list.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    int beatscheduleid;
    boolean demoAssetCompleted;
    private TextView lastDemoAssetTime;
    private ActivityAdapter mActivityAdapter;
    private LinearLayoutManager mActivityLayoutManager;
    private DemoAssetAdapter mDemoAssetAdapter;
    private LinearLayoutManager mDemoLayoutManager;
    TextView noMeetsLayout;
    private TextView outstandingAmountValue;
    LinearLayout requestsTypeList;
    private OEDataRow retailerRow;
    int retailer_id;
    private RecyclerView rvActivities;
    private RecyclerView rvDemoAssets;
    private RecyclerView rvMeets;
    int territory_id;
    private TextView tvCreditsAvailable;
    private TextView tvOutStandingAmount;
    private TextView tvPaymentsViewAll;
    boolean unscheduled_visit;
    int beatplanid;
    /**
     * Lower bound for survey completion dates. It is compared as text against SQLite date(), so it
     * must use the same year-month-day form.
     */
    String starting_date;
    String currentTime;
    private boolean allowActivity;
    int pricelist_id;
    Boolean strict_sequence;
    int activeVisitID;


    /**
     * Returns the surveys of one questionnaire for this retailer, framed by an "add" row first and
     * a "viewAll" row last. On any failure the same two marker rows come back with nothing between
     * them, so callers always get at least two rows.
     */
    private List<OEDataRow> loadConsumerSurvey(final int questionnaireID) {
        try {
            List<OEDataRow> dataFilledList = new ArrayList<>();
            // The inner join on answers drops results with no saved answer, and the having clause
            // drops questionnaires with no linked question. Grouping by result id gives one row
            // per result, e.g. a 10 question survey with 4 answers gives total_count 10 and
            // answered_questions 4.
            String selectQuery = "select " +
                    " cpr.error_status as error, " +
                    " cpr.sync_status, " +
                    " cpr.mid, " +
                    " cpr.id, " +
                    " cpr.customer_name, " +
                    " cpr.customer_mobile, " +
                    " cpr.questionnaire_id, " +
                    " cpr.completion_date, " +
                    " cpr.activity_id, " +
                    " cpq.name as questionnaire_name, " +
                    "   count(distinct(pqqr.question)) as total_count, " +
                    " count(distinct(ppa.id)) as answered_questions" +
                    " from crm_profiling_result as cpr " +
                    "  inner join crm_profiling_questionnaire as cpq on cpq.id = cpr.questionnaire_id " +
                    "  inner join profile_questionnaire_quest_rel as pqqr on pqqr.questionnaire = cpr.questionnaire_id " +
                    "  inner join partner_profiling_answers as ppa on ppa.result_id = cpr.id " +
                    "  where  " +
                    "  cpq.type = 'survey' AND survey_at_retailer = 'true' AND cpr.questionnaire_id is not null and cpr.questionnaire_id = " + questionnaireID + " " +
                    " and cpr.partner_id = " + retailer_id + " AND date(cpr.completion_date) >= '" + starting_date + "' " +
                    " group by cpr.id" +
                    " having count(distinct(pqqr.question)) > 0 " +
                    "  order by cpr.completion_date desc ";
            ResultDB profileDb = new ResultDB(mContext);
            Cursor cursor = profileDb.RawQuery(selectQuery);
            OEDataRow addData = new OEDataRow();
            addData.put("type", "add");
            dataFilledList.add(addData);
            // One entry per selected alias. A column added to the query needs a matching entry
            // here to reach the row.
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("error", "error", BaseFields.varchar(256)));
            columns.add(new OEColumn("sync_status", "sync_status", BaseFields.varchar(256)));
            columns.add(new OEColumn("id", "id", BaseFields.integer()));
            columns.add(new OEColumn("mid", "mid", BaseFields.varchar(50)));
            columns.add(new OEColumn("customer_name", "customer_name", BaseFields.varchar(256)));
            columns.add(new OEColumn("customer_mobile", "customer_mobile", BaseFields.varchar(256)));
            columns.add(new OEColumn("questionnaire_id", "questionnaire_id", BaseFields.integer()));
            columns.add(new OEColumn("completion_date", "completion_date", BaseFields.datetime()));
            columns.add(new OEColumn("activity_id", "activity_id", BaseFields.integer()));
            columns.add(new OEColumn("questionnaire_name", "questionnaire_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("answered_questions", "answered_questions", BaseFields.integer()));
            columns.add(new OEColumn("total_count", "total_count", BaseFields.integer()));
            cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow data = new OEDataRow();
                    for (OEColumn column : columns) {
                        data.put(column.getName(), new BeatOrdersDB(mContext).createRowData(column, cursor));
                    }
                    dataFilledList.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The closing marker goes after all results, so the list reads add, results newest
            // first, viewAll.
            addData = new OEDataRow();
            addData.put("type", "viewAll");
            dataFilledList.add(addData);
            return dataFilledList;
        } catch (Exception e) {
            e.printStackTrace();
            List<OEDataRow> dataFilledList = new ArrayList<>();
            OEDataRow addData = new OEDataRow();
            addData.put("type", "add");
            dataFilledList.add(addData);
            addData = new OEDataRow();
            addData.put("type", "viewAll");
            dataFilledList.add(addData);
            return dataFilledList;
        }
    }
    /**
     * Lists meets the retailer attends, newest planned date first, in a horizontal list; with
     * none, the empty-state view is shown instead.
     */
    private void loadMeets() {
        try {
            List<OEDataRow> dataFilledList = new ArrayList<>();
            // The left join keeps an attendee row even when its meet is not stored locally; such a
            // row has null meet fields.
            String selectQuery = "select pm.id, pm.type,pm.name, pm.planned_date, pm.status " +
                    " from meet_attendees ma " +
                    " left join partner_meet pm on pm.id = ma.meeting_id " +
                    " where ma.partner_id = " + retailer_id + " order by pm.planned_date desc";
            MeetsDB profileDb = new MeetsDB(mContext);
            Cursor cursor = profileDb.RawQuery(selectQuery);
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("id", "meet id", BaseFields.integer()));
            columns.add(new OEColumn("type", "type", BaseFields.varchar(250)));
            columns.add(new OEColumn("name", "name", BaseFields.varchar(250)));
            columns.add(new OEColumn("planned_date", "planned_date", BaseFields.datetime()));
            columns.add(new OEColumn("status", "status", BaseFields.varchar(250)));

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow data = new OEDataRow();
                    for (OEColumn column : columns) {
                        data.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }
                    dataFilledList.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (dataFilledList.size() > 0) {
                noMeetsLayout.setVisibility(View.GONE);
                rvMeets.setVisibility(View.VISIBLE);
                MeetsListAdapter mMeetsAdapter = new MeetsListAdapter(dataFilledList, mContext);
                rvMeets.setAdapter(mMeetsAdapter);
                rvMeets.setHasFixedSize(true);
                rvMeets.setNestedScrollingEnabled(false);
                mMeetsAdapter.notifyDataSetChanged();
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvMeets.setLayoutManager(mLayoutManager);
                mMeetsAdapter.setData(dataFilledList);
                mMeetsAdapter.notifyDataSetChanged();
            } else {
                rvMeets.setVisibility(View.GONE);
                noMeetsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds one titled horizontal list per request group. Groups come from the "retailer" array
     * of cr_config in the first application row; an absent or unparsable config leaves no
     * configured groups.
     */
    private void loadRequests() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("pricelist_id", pricelist_id);
            bundle.putInt("beat_plan_id", beatplanid);
            bundle.putInt("retailer_id", retailer_id);
            bundle.putInt("beat_schedule_id", beatscheduleid);
            bundle.putInt("territory_id", territory_id);
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);


            JSONObject requestConfig = new JSONObject();
            JSONArray securityConfig = new JSONArray();
            try {
                List<OEDataRow> applicationDb = new ApplicationDB(mContext).select();
                if (applicationDb.size() > 0) {
                    OEDataRow application = applicationDb.get(0);
                    if (application.hasField("cr_config")) {
                        String cr_config_str = application.getString("cr_config");
                        requestConfig = new JSONObject(cr_config_str);
                        // The config may be stored either wrapped in a "config" object or bare;
                        // both forms are accepted.
                        if (requestConfig.has("config")) {
                            requestConfig = requestConfig.getJSONObject("config");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (requestConfig.has("retailer")) {
                securityConfig = requestConfig.getJSONArray("retailer");
            }
            // Group the configured request types by their group_type
            HashMap<String, JSONArray> requestMapping = new HashMap<>();
            for (int i = 0; i < securityConfig.length(); i++) {
                JSONObject fetchObj = securityConfig.getJSONObject(i);
                // Entries without group_type, or with an empty or "null" value, fall into
                // "Default"; org.json getString returns the text "null" for a JSON null, hence
                // that check.
                String currentType = "Default";
                if (fetchObj.has("group_type")
                        && !fetchObj.getString("group_type").equalsIgnoreCase("null")
                        && !fetchObj.getString("group_type").equalsIgnoreCase("")) {
                    currentType = fetchObj.getString("group_type");
                }
                    if (requestMapping.containsKey(currentType)) {
                        JSONArray jArray = requestMapping.get(currentType);
                        jArray.put(fetchObj);
                        requestMapping.put(currentType, jArray);
                    } else {
                        JSONArray jArray = new JSONArray();
                        jArray.put(fetchObj);
                        requestMapping.put(currentType, jArray);
                    }
            }
            // Requests saved without a group still need a place on screen, so "Default" is created
            // for them even when no configured type uses it.
            if (new OutletChangeRequestDB(mContext).selectRaw("(group_type = '' or group_type is null or group_type = 'null') " +
                    " and outlet_id = " + retailer_id, "order by req_date desc").size() > 0) {
                if (!requestMapping.containsKey("Default")) {
                    requestMapping.put("Default", new JSONArray());
                }
            }
            // Cleared first so repeated loads do not stack duplicate group views.
            requestsTypeList.removeAllViews();
            // HashMap order is unspecified, so the order of groups on screen can differ between
            // loads.
            for (Map.Entry<String, JSONArray> currentMapData : requestMapping.entrySet()) {
                JSONArray currentSecurity = currentMapData.getValue();
                String currentName = currentMapData.getKey();
                List<OEDataRow> dataFilledList = new ArrayList<>();
                LayoutInflater layoutInflater1 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout currentItem = (RelativeLayout) layoutInflater1.inflate(R.layout.request_type_list_item, null);
                ((TextView) currentItem.findViewById(R.id.type)).setText(currentName);
                // An empty first row is kept ahead of the stored requests in every list given to
                // this adapter.
                dataFilledList.add(new OEDataRow());
                RecyclerView currentRecycler = currentItem.findViewById(R.id.rvRequests);
                RequestAdapter mRequestsAdapter = new RequestAdapter();
                mRequestsAdapter = new RequestAdapter(getActivity(), dataFilledList, retailer_id, beatscheduleid, beatplanid, territory_id, bundle, retailerRow.getString("payment_mode"), currentSecurity, retailerRow, "retailer");
                currentRecycler.setAdapter(mRequestsAdapter);
                currentRecycler.setHasFixedSize(true);
                currentRecycler.setNestedScrollingEnabled(false);
                mRequestsAdapter.notifyDataSetChanged();
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                currentRecycler.setLayoutManager(mLayoutManager);
                List<OEDataRow> requestList = new ArrayList<>();
                if (currentName.equalsIgnoreCase("Default")) {
                    requestList = new OutletChangeRequestDB(mContext).selectRaw("(group_type = '' or group_type is null or group_type = 'null') and outlet_id = " + retailer_id, "order by req_date desc");
                } else {
                    // Single quotes are doubled so a group name with an apostrophe stays a valid
                    // SQL literal. The Default branch matches the same three empty forms used when
                    // grouping.
                    requestList = new OutletChangeRequestDB(mContext).selectRaw("group_type = '" + currentName.replace("'", "''") + "' and outlet_id = " + retailer_id, "order by req_date desc");
                }
                dataFilledList = new ArrayList<>();
                dataFilledList.add(new OEDataRow());
                dataFilledList.addAll(requestList);
                mRequestsAdapter.setData(mContext, dataFilledList, retailer_id);
                mRequestsAdapter.notifyDataSetChanged();
                requestsTypeList.addView(currentItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets up the BTL activity list. type_ids carries the BTL type ids as List.toString text, e.g.
     * "[3, 7]", and visit_id is added only for a positive active visit.
     */
    private void loadActivities(boolean allowDemo) {
        try {
            List<Integer> activityTypes;
            activityTypes = new ArrayList<>();
            List<OEDataRow> currentTypes = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'BTL'");
            for (OEDataRow currentRow : currentTypes) {
                activityTypes.add(currentRow.getInt("id"));
            }
            Bundle bundle = new Bundle();
            bundle.putInt("retailer_id", retailer_id);
            bundle.putString("type_ids", activityTypes.toString());
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);
            if (activeVisitID > 0) {
                bundle.putInt("visit_id", activeVisitID);
            }
            List<OEDataRow> dataFilledList = new ArrayList<>();
            dataFilledList.add(new OEDataRow());
            // Without strict sequencing the fragment-wide allowActivity flag decides whether
            // actions are enabled; with it, the caller's allowDemo value does.
            mActivityAdapter = new ActivityAdapter(getActivity(), dataFilledList, retailer_id, beatplanid, beatscheduleid, !strict_sequence ? allowActivity : allowDemo, bundle);
            rvActivities.setAdapter(mActivityAdapter);
            rvActivities.setHasFixedSize(true);
            rvActivities.setNestedScrollingEnabled(false);
            mActivityAdapter.notifyDataSetChanged();
            mActivityLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvActivities.setLayoutManager(mActivityLayoutManager);
            new LoadBTL(mContext).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same setup as activities but for Demo Asset types. Rows for this retailer follow the empty
     * first row, newest start_time first, and visit_id is always sent, even when zero.
     */
    private void loadDemoAssets(boolean allowDemo) {
        try {
            List<Integer> activityTypes;

            activityTypes = new ArrayList<>();
            List<OEDataRow> currentTypes = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Demo Asset'");
            for (OEDataRow currentRow : currentTypes) {
                activityTypes.add(currentRow.getInt("id"));
            }
            Bundle bundle = new Bundle();
            bundle.putInt("retailer_id", retailer_id);
            bundle.putInt("beatplanid", beatplanid);
            bundle.putInt("beatscheduleid", beatscheduleid);
            bundle.putString("type_ids", activityTypes.toString());
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);
            bundle.putInt("visit_id", activeVisitID);


            List<OEDataRow> dataFilledList = new ArrayList<>();
            dataFilledList.add(new OEDataRow());
            List<OEDataRow> leads = new DemoAssetDB(mContext).selectRaw("partner_id = " + retailer_id, " Order by start_time desc");
            if (leads.size() > 0) {
                dataFilledList.addAll(leads);
            }
            mDemoAssetAdapter = new DemoAssetAdapter(getActivity(), dataFilledList, retailer_id, beatplanid, beatscheduleid, !strict_sequence ? allowActivity : allowDemo, bundle);
            rvDemoAssets.setAdapter(mDemoAssetAdapter);
            rvDemoAssets.setHasFixedSize(true);
            rvDemoAssets.setNestedScrollingEnabled(false);
            mDemoAssetAdapter.notifyDataSetChanged();
            mDemoLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvDemoAssets.setLayoutManager(mDemoLayoutManager);

            // Separate try so a bad start_time only affects the last-demo label and flag, not the
            // list already set up.
            try {
                // The first row is the "add" placeholder; the latest demo asset follows it
                if ((dataFilledList.size() > 1)) {
                    lastDemoAssetTime.setText(OEDate.getInterval(dataFilledList.get(1).getLocalDateTime("start_time")) + " ago");
                    long hoursBetween = timeBetween(currentTime, dataFilledList.get(1).getLocalDateTime("start_time"));
                    // A latest demo whose timeBetween value is under 24 marks the demo as
                    // completed. With no demo rows the flag keeps its previous value and the label
                    // is hidden.
                    if (hoursBetween < 24L) demoAssetCompleted = true;
                    else demoAssetCompleted = false;
                } else {
                    lastDemoAssetTime.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->DemoAss", e.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sums this retailer's balance rows: only positive balance values add to outstanding and only
     * positive credit values add to credits. Zero, negative or missing fields are skipped, e.g.
     * balances 120, -30 and 50 give 170.
     */
    private void loadNewPayments() throws Exception {
        Double newOutstanding = 0.0;
        Double newCredits = 0.0;
        List<OEDataRow> list = new CustomerSupplierBalanceDB(mContext).selectRaw("partner_id = " + retailer_id);
        for (OEDataRow row : list) {
            if (row.hasField("balance")) {
                Integer balance = row.getInt("balance");
                if (balance > 0) {
                    newOutstanding = newOutstanding + row.getDouble("balance");
                }
            }
            if (row.hasField("credit")) {
                Integer credit = row.getInt("credit");
                if (credit > 0) {
                    newCredits = newCredits + row.getDouble("credit");
                }
            }
        }
        // Outstanding is shown in two views, both from the same rounded total.
        tvOutStandingAmount.setText("" + MathHelper.roundConfig("" + newOutstanding));
        tvCreditsAvailable.setText("" + MathHelper.roundConfig("" + newCredits));
        outstandingAmountValue.setText("" + MathHelper.roundConfig("" + newOutstanding));
        // The listener is replaced on each load, so repeated calls keep one handler.
        tvPaymentsViewAll.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                Bundle bundle = new Bundle();
                bundle.putString("type", "S");
                bundle.putInt("retailer_id",retailer_id);
                AppScope scope = new AppScope(mContext);
                scope.main().startChildFragment(new PaymentHistory(), bundle, true);
            }
        });
    }


    /**
     * Shows a centred popup to pick one of the given distributors before opening payment
     * collection. The chosen id is written into the caller's bundle as supplier_id.
     */
    public void ShowDistributorSelectionPopupV2(List<Integer> distributors, final Bundle bundle) {
        List<SpinnerObject> distributorSpinnerData = new ArrayList<SpinnerObject>();
        final PopupWindow popupWindow;
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = layoutInflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_distributor = popup.findViewById(R.id.spn_distributor);
        popupWindow = new PopupWindow(
                popup,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );


        try {
            DistributorDB distributorDb = new DistributorDB(mContext);
            // List.toString brackets are stripped for the IN clause, e.g. [4, 9] becomes 4, 9.
            // Only active distributors are offered, and no match shows a warning and returns
            // before the popup is built.
            Cursor cursor = distributorDb.RawQuery("select id,name from res_distributor where active='true' and id IN (" + distributors.toString().replace("[", "").replace("]", "") + ")");
            if (cursor.moveToFirst()) {
                do {
                    distributorSpinnerData.add(new SpinnerObject(cursor.getInt(0), cursor.getString(1)));
                } while (cursor.moveToNext());
            } else {
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE).setTitleText("Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
                return;
            }
        } catch (Exception e) {
            // A query failure is only logged, so the popup still opens with the rows read so far.
            e.printStackTrace();
        }

        ArrayAdapter partnerSpinnerAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, distributorSpinnerData);
        spn_distributor.setAdapter(partnerSpinnerAdapter);
        Button btn_add_primary = popup.findViewById(R.id.btn_add_distributor_to_report);

        btn_add_primary.setText("COLLECT");
        ImageView spnImage = popup.findViewById(R.id.spn_distributor_image);
        spnImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_distributor));
        spnImage.setPadding(5, 5, 5, 5);
        btn_add_primary.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    bundle.putInt("supplier_id", (int) (((SpinnerObject) spn_distributor.getSelectedItem()).getId()));
                    scope.main().startChildFragment(new NewCollectPayment(), bundle, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Some Error Occurred", Toast.LENGTH_LONG).show();
                }
                // Dismissed after the attempt whether or not opening the payment screen failed.
                popupWindow.dismiss();
            }
        });

        Button btn_add_distributor_to_report_cancel = popup.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_add_distributor_to_report_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Every dismissal, including an outside touch, clears the dim set below.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope appScope = new AppScope(mContext);
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dim the main frame while the popup is shown
        AppScope appScope = new AppScope(mContext);
        final MainActivity main = appScope.main();
        // Dim the frame while the popup is up. Showing is posted to run after the current UI pass,
        // with the drawer layout as the anchor.
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, android.view.Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }
}
