package com.renroza.salesdiary.projects;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.meets.MeetsListAdapter;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.profiling.QuestionDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.retailer.ActivityAdapter;
import com.renroza.salesdiary.retailer.MarketAssessmentAdapter;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProjectDetails extends BaseFragment {
    RecyclerView rvActivities, rvMeets, rvIntelligence,rvKyc;
    OEDataRow projectRow;
    int projectID = 0;                    //ProjectID
    int active_visit_id = 0;                //Active visit id
    boolean unscheduled_visit = true;               // Unscheduled Visit
    private ActivityAdapter mActivityAdapter;
    private boolean allowActivity = true;
    Bundle bundle;
    TextView noMeetsLayout;

    /*************************************Load All Activities ************************************/
    private void loadActivities() throws Exception {
        List<Integer> typeIDs = new ArrayList<>();
        // Collects the ids of every activity type whose action_type is 'BTL'.
        List<OEDataRow> dtrows = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'BTL'");
        for (OEDataRow row : dtrows) {
            typeIDs.add(row.getInt("id"));
        }
        Bundle bundle = new Bundle();
        // The project id is passed under the "retailer_id" key.
        bundle.putInt("retailer_id", projectID);
        // The list is passed as its toString form, e.g. "[3, 7]", or "[]" when no BTL type exists.
        bundle.putString("type_ids", typeIDs.toString());
        bundle.putBoolean("unscheduled_visit", unscheduled_visit);
        List<OEDataRow> activities = new ArrayList<>();
        // The adapter starts with one blank row; LoadBTL is run only after the list is attached.
        activities.add(new OEDataRow());
        mActivityAdapter = new ActivityAdapter(getActivity(), activities, projectID, 0, 0, true, bundle);
        rvActivities.setAdapter(mActivityAdapter);
        rvActivities.setHasFixedSize(true);
        // Nested scrolling is turned off on each horizontal list so it does not pass scroll
        // gestures to its parent.
        rvActivities.setNestedScrollingEnabled(false);
        mActivityAdapter.notifyDataSetChanged();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        rvActivities.setLayoutManager(layoutManager);
        LoadBTL task = new LoadBTL(mContext);
        task.execute();
    }


    /************************************** Load Meets *********************************************/
    private void loadMeets() {
        try {
            List<OEDataRow> orderSheets = new ArrayList<OEDataRow>();
            // Lists meets this project attends, newest planned date first; partner_meet is
            // left-joined, so an attendee row without a matching meet still yields a row.
            Cursor cursor = new MeetsDB(mContext).RawQuery("select pm.id, pm.type,pm.name, pm.planned_date, pm.status  from meet_attendees ma  left join partner_meet pm on pm.id = ma.meeting_id  where ma.partner_id = " + projectID + " order by pm.planned_date desc");
            List<OEColumn> columns = new ArrayList<OEColumn>();
            columns.add(new OEColumn("id", "meet id", BaseFields.integer()));
            columns.add(new OEColumn("type", "type", BaseFields.varchar(250)));
            columns.add(new OEColumn("name", "name", BaseFields.varchar(250)));
            columns.add(new OEColumn("planned_date", "planned_date", BaseFields.datetime()));
            columns.add(new OEColumn("status", "status", BaseFields.varchar(250)));

            // moveToFirst is false on an empty cursor, so no rows are added and the empty-state
            // view is shown.
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : columns) {
                        // Each value is converted by its declared column type, so planned_date is
                        // read as a datetime and id as an integer.
                        row.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }
                    orderSheets.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Exactly one of the meets list and noMeetsLayout is visible at a time.
            if (orderSheets.size() > 0) {
                noMeetsLayout.setVisibility(View.GONE);
                rvMeets.setVisibility(View.VISIBLE);
                MeetsListAdapter adapter = new MeetsListAdapter(orderSheets, mContext);
                rvMeets.setAdapter(adapter);
                rvMeets.setHasFixedSize(true);
                rvMeets.setNestedScrollingEnabled(false);
                adapter.notifyDataSetChanged();
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvMeets.setLayoutManager(layoutManager);
                adapter.setData(orderSheets);
                adapter.notifyDataSetChanged();
            } else {
                rvMeets.setVisibility(View.GONE);
                noMeetsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*********************************** Load Intelligence ******************************************/
    private void loadIntelligence() {
        try{
            Bundle intelligenceBundle = new Bundle();
            intelligenceBundle.putString("type", "project");
            intelligenceBundle.putInt("project_id", projectID);
            intelligenceBundle.putInt("visit_id", active_visit_id);
            // Empty when activities are allowed; otherwise the adapter gets the check-in prompt.
            String msg = (!allowActivity) ? "Kindly Check-in to perform activity." : "";
            ArrayList<OEDataRow> intelligencelist = new ArrayList<>();

            // The adapter is attached with an empty list first; setData fills it once every
            // questionnaire row is built.
            MarketAssessmentAdapter intelligenceAdapter = new MarketAssessmentAdapter(getActivity(), intelligencelist, 0, 0, 0, allowActivity, msg, intelligenceBundle, false);
            rvIntelligence.setAdapter(intelligenceAdapter);
            rvIntelligence.setHasFixedSize(true);
            rvIntelligence.setNestedScrollingEnabled(false);
            intelligenceAdapter.notifyDataSetChanged();
            LinearLayoutManager intelligenceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvIntelligence.setLayoutManager(intelligenceLayoutManager);

            // Only active project questionnaires whose end date is today or later are listed.
            List<OEDataRow> intelligence = new QuestionnaireDB(mContext).selectRaw(" active = 'true' AND type = 'project' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
            List<OEDataRow> filteredIntelligence = new ArrayList<>();
            for (OEDataRow questionnaire : intelligence) {
                String result_mid="";
                int answerCount = 0;
                int score = 0;
                // Questionnaires without a "period" field, or with period "recurring", skip the
                // result query, so their row keeps 0 answers, score 0 and an empty result_mid.
                if (questionnaire.hasField("period") && !questionnaire.getString("period").equalsIgnoreCase("recurring")) {
                    String queryString = "";
                    String condition = "";
                    // A period other than daily, weekly, monthly or yearly leaves the condition
                    // empty, so results of any completion date are counted.
                    if (questionnaire.hasField("period")) {
                        // Dates are compared as 'YYYY-MM-DD' text, which sorts in date order;
                        // "weekly" keeps results completed on or after the day 7 days back,
                        // "monthly" 30 and "yearly" 365.
                        if (questionnaire.getString("period").equalsIgnoreCase("daily"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getLocalDay() + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("weekly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("monthly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("yearly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                    }
                    // An aggregate without GROUP BY returns exactly one row even when nothing
                    // matches: ans_count is then 0, score is coalesced to 0 and result_mid to an
                    // empty string.
                    queryString = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,r.status as status,coalesce(r.mid, '') as result_mid from partner_profiling_answers pa  inner join crm_profiling_result r ON pa.result_id = r.id inner join res_projects rp ON r.partner_id = rp.id where questionnaire_id = " + questionnaire.getInt("id") + condition + " and rp.id =" + projectID;
                    Cursor cursor1 = db(getActivity()).RawQuery(queryString);
                    // The loop reads the single aggregated row; the values from its last pass are
                    // the ones kept.
                    if (cursor1.moveToFirst()) {
                        do {
                            if (!cursor1.getString(cursor1.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                answerCount = cursor1.getInt(cursor1.getColumnIndex("ans_count"));
                                score = cursor1.getInt(cursor1.getColumnIndex("score"));
                                String status = cursor1.getString(cursor1.getColumnIndex("status"));
                                result_mid = cursor1.getString(cursor1.getColumnIndex("result_mid"));
                            }
                        } while (cursor1.moveToNext());
                    }
                }
                // Counts active questions linked to this questionnaire, excluding those with note
                // 'child', so the row can show answers against total, e.g. 3 of 5.
                int questionsCount = new QuestionDB(mContext).selectRaw(" active = 'true'  and note !='child' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaire.getInt("id") + ") ").size();
                OEDataRow row = new OEDataRow();
                row.put("answerCount", answerCount);
                row.put("score", score);
                row.put("questionsCount", questionsCount);
                row.put("result_mid",result_mid);
                row.put("name", questionnaire.getString("name"));
                row.put("end_date", OEDate.convertToDisplayDate(questionnaire.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                // These rows belong to a project rather than a retailer visit, so the retailer and
                // beat ids are 0.
                row.put("retailer_id", 0);
                row.put("beat_plan_id", 0);
                row.put("beat_schedule_id", 0);
                row.put("project_id", projectID);
                row.put("questionnaire_id", questionnaire.getInt("id"));
                row.put("create_time", questionnaire.getString("create_time"));
                row.put("type", questionnaire.getString("type"));
                filteredIntelligence.add(row);
            }
            intelligenceAdapter.setData(mContext,filteredIntelligence);
        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }
    }


    /*************************************** Load KYC *********************************************/
    private void loadkyc() {
        try{
            /* KYC */
            ArrayList<OEDataRow> kyclist = new ArrayList<>();
            Bundle kycBundle = new Bundle();
            kycBundle.putString("type", "project kyc");
            kycBundle.putInt("project_id", projectID);
            kycBundle.putInt("visit_id", active_visit_id);
            String msg = (!allowActivity) ? "Kindly Check-in to perform activity." : "";

            // Unlike the intelligence adapter, this one receives projectID and the
            // unscheduled_visit flag.
            MarketAssessmentAdapter kycAdapter = new MarketAssessmentAdapter(getActivity(), kyclist, projectID, 0, 0, allowActivity, msg, kycBundle, unscheduled_visit);
            rvKyc.setAdapter(kycAdapter);
            rvKyc.setHasFixedSize(true);
            rvKyc.setNestedScrollingEnabled(false);
            kycAdapter.notifyDataSetChanged();
            LinearLayoutManager kycLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvKyc.setLayoutManager(kycLayoutManager);

            // Only active 'project kyc' questionnaires whose end date is today or later are
            // listed.
            List<OEDataRow> kyc = new QuestionnaireDB(mContext).selectRaw(" active = 'true' AND type = 'project kyc' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
            List<OEDataRow> filteredkyc = new ArrayList<>();
            for (OEDataRow questionnaire : kyc) {
                String result_mid="";
                int answerCount = 0;
                int score = 0;
                // Same rule as the intelligence list: no period, or "recurring", means no answer
                // lookup and zero counts.
                if (questionnaire.hasField("period") && !questionnaire.getString("period").equalsIgnoreCase("recurring")) {
                    String queryString = "";
                    String condition = "";
                    if (questionnaire.hasField("period")) {
                        if (questionnaire.getString("period").equalsIgnoreCase("daily"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("weekly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("monthly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                        else if (questionnaire.getString("period").equalsIgnoreCase("yearly"))
                            condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                    }
                    // One aggregated row always comes back, with ans_count 0 when this project has
                    // no matching answers.
                    queryString = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,r.status as status,coalesce(r.mid,'') as result_mid from partner_profiling_answers pa  inner join crm_profiling_result r ON pa.result_id = r.id inner join res_projects rp ON r.partner_id = rp.id where questionnaire_id = " + questionnaire.getInt("id") + condition + " and rp.id =" + projectID;
                    Cursor cursor1 = db(getActivity()).RawQuery(queryString);
                    if (cursor1.moveToFirst()) {
                        do {
                            if (!cursor1.getString(cursor1.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                score = cursor1.getInt(cursor1.getColumnIndex("score"));
                                String status = cursor1.getString(cursor1.getColumnIndex("status"));
                                answerCount = cursor1.getInt(cursor1.getColumnIndex("ans_count"));
                                result_mid = cursor1.getString(cursor1.getColumnIndex("result_mid"));
                            }
                        } while (cursor1.moveToNext());
                    }
                }
                int questionsCount = new QuestionDB(mContext).selectRaw(" active = 'true'  and note !='child' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaire.getInt("id") + ") ").size();
                OEDataRow row = new OEDataRow();
                row.put("answerCount", answerCount);
                row.put("score", score);
                row.put("questionsCount", questionsCount);
                row.put("result_mid",result_mid);
                // Only KYC rows carry enable_edit; intelligence rows leave it unset.
                row.put("enable_edit", true);
                row.put("name", questionnaire.getString("name"));
                row.put("end_date", OEDate.convertToDisplayDate(questionnaire.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                row.put("project_id", projectID);
                row.put("retailer_id", 0);
                row.put("beat_plan_id", 0);
                row.put("beat_schedule_id", 0);
                row.put("questionnaire_id", questionnaire.getInt("id"));
                row.put("create_time", questionnaire.getString("create_time"));
                row.put("type", questionnaire.getString("type"));
                filteredkyc.add(row);
            }
            kycAdapter.setData(mContext,filteredkyc);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message goes to the log under this tag.
            Log.e("InfluencerDialog->KYC",e.getMessage());
        }
    }

    private void setAdditionalMenuButton() {
        initMenuFragment();
        // The menu button is added only when the "feature_product_catelog" module is installed;
        // clicking it only closes the menu.
        if (ModulesConfig.IsInstalled("feature_product_catelog", getActivity())) {
            AddMenuButton("Sync Catalog", R.drawable.ic_cached_white, new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        closeMenuFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductTemplateDB(context);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // requireNonNull throws if the broadcast has no extras; broadcasts without a "status" key
        // are ignored.
        if (!Objects.requireNonNull(intent.getExtras()).containsKey("status"))
            return;
        // Only these four statuses cause a reload; any other status leaves the screen as it is.
        if (intent.getExtras().getString("status").equals("meet_created") ||
                intent.getExtras().getString("status").equals("meet_started") ||
                intent.getExtras().getString("status").equals("request_finished") ||
                intent.getExtras().getString("status").equals("change_request_updated")) {
            try {
                // The project row is read again before LoadData so the reload uses current values.
                projectRow = new ProjectsDB(mContext).select(projectID);
                LoadData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
