package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.profiling.CriteriaDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.QuestionnaireMappingDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ScheduleFragment extends BaseFragment {

    private Context context;

    LinearLayout kyc_card;
    RecyclerView kyc_gridlayout;
    SurveyGridAdapter kycGridAdapter;
    TextView retailer_kyc_title;

    LinearLayout user_survey_card;
    TextView user_survey_title;
    RecyclerView userSurveyGridlayout;
    SurveyGridAdapter userSurveyGridAdapter;
    
    LinearLayout vansale_main_background;
    LinearLayout vansales_unscheduled;
    TextView vansales_unscheduled_count;
    LinearLayout vansales_beat_layout;
    LinearLayout vansales_loadout_layout;
    LinearLayout vansales_not_started;
    TextView vansales_startbutton_text;
    RelativeLayout vansales_startbutton_layout;

    LinearLayout month_performance_lyt;
    TextView txvMonthPerformance;

    TextView vansale_title;
    TextView vansale_next_title;

    private OEDataRow vansale_data;
    boolean attendanceMarked = false;
    boolean previousVanSaleCompleted = true;
    private boolean showTomorrowVansales = false;
    private boolean vansale_completed = false;

    /**
     * Shows active retailer KYC questionnaires whose end date is today or later. Only those with a
     * result completed on the local day are kept. The card is hidden when none remain.
     */
    private void loadRetailerKYC() throws Exception {
        kyc_card.setVisibility(View.VISIBLE);
        retailer_kyc_title.setText(LabelConfigModel.RetailerKyc);

        QuestionnaireDB db = new QuestionnaireDB(context);
        List<OEDataRow> surveys = db.selectRaw("active = 'true' and type = 'retailer kyc' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
        List<OEDataRow> removingSurveys = new ArrayList<>();


        // Removals are collected here and applied after the loop. Removing from surveys inside the
        // for-each would throw ConcurrentModificationException.
        for (OEDataRow survey : surveys) {
            ResultDB results = new ResultDB(mContext);
            List<OEDataRow> result_data = results.selectRaw("strftime('%Y-%m-%d',completion_date) ='" + OEDate.getLocalDay() + "' and questionnaire_id = " + survey.getInt("id"));
            if (result_data.size() == 0) {
                removingSurveys.add(survey);
            }
        }

        if (removingSurveys.size() > 0) {
            for (OEDataRow removeData : removingSurveys) {
                surveys.remove(removeData);
            }
        }

        kycGridAdapter = new SurveyGridAdapter(getActivity(), surveys, false);
        kyc_gridlayout.setAdapter(kycGridAdapter);
        kyc_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        kyc_gridlayout.setHasFixedSize(false);
        kyc_gridlayout.setNestedScrollingEnabled(false);
        kycGridAdapter.notifyDataSetChanged();

        kycGridAdapter.setData(surveys);

        // The card is made visible first and hidden only here, so an empty list never leaves an
        // empty card on screen.
        if (surveys.size() == 0) {
            kyc_card.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the user survey grid from active surveys that are not tied to a retailer, filtered by
     * territory mapping and by the Role and New User criteria.
     */
    private void loadUserSurvey() throws Exception {
        user_survey_card.setVisibility(View.VISIBLE);
        user_survey_title.setText(LabelConfigModel.UserSurvey);

        QuestionnaireDB db = new QuestionnaireDB(context);
        List<OEDataRow> surveys = db.selectRaw(" survey_at_retailer = 'false' and active = 'true' and type = 'survey' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
        List<OEDataRow> removingSurveys = new ArrayList<>();

        //  State mapping
        for (OEDataRow survey : surveys) {

            //  Global Survey
            if (!survey.getBoolean("global_survey")) {
                ResTerritoryDB territoryDB = new ResTerritoryDB(context);
                List<Integer> my_territories = territoryDB.getMyTerritoryIDs();

                QuestionnaireMappingDB mappingDB = new QuestionnaireMappingDB(context);
                // The brackets are stripped from List.toString to build the IN list, so [3, 7]
                // becomes "3, 7". Non-global surveys with no mapping to one of the user's
                // territories are dropped.
                List<OEDataRow> mappings = mappingDB.selectRaw("questionnaire_id = " + survey.getInt("id") + " and  territory_id in (" + my_territories.toString().replace("[", "").replace("]", "") + ")");

                if (mappings.size() == 0) {
                    removingSurveys.add(survey);
                    continue;
                }
            }

            CriteriaDB criteriaDB = new CriteriaDB(context);
            List<OEDataRow> criterias = criteriaDB.selectRaw("questionnaire_id = " + survey.getInt("id"));

            // A survey with no criteria is kept once it passes the territory check.
            if (criterias.size() > 0) {

                ResUsersDB usersDB = new ResUsersDB(context);
                OEDataRow user = usersDB.select(OEUser.current(context).getUserId().intValue());

                for (OEDataRow criteria : criterias) {

                    // Criteria without a type field impose no condition.
                    if (criteria.hasField("type")) {

                        if (criteria.getString("type").equals("Role")) {
                            CriteriaDB criteria_db = new CriteriaDB(context);
                            // Each Role criterion triggers a query over all the survey's Role
                            // criteria, so a survey passes when any one of them matches the user's
                            // role. It is dropped only when none does.
                            List<OEDataRow> criteria_data = criteria_db.selectRaw("questionnaire_id = " + survey.getInt("id") + " and type = 'Role' and value = " + user.getM2ORecord("role_id").getID());
                            if (criteria_data.size() == 0) {
                                removingSurveys.add(survey);
                                // The break stops the criteria loop, so a survey is queued for
                                // removal at most once.
                                break;
                            }
                        } else {
                            if (criteria.getString("type").equals("New User")) {

                                // Falls back to 1 when there is no application row or the row has
                                // no new_days field.
                                int app_days = 1;

                                ApplicationDB applicationDB = new ApplicationDB(mContext);
                                List<OEDataRow> application_data = applicationDB.select();

                                if (application_data.size() > 0) {
                                    if (application_data.get(0).hasField("new_days")) {
                                        app_days = application_data.get(0).getInt("new_days");
                                    }
                                }

                                // With value true the survey is meant for new users and is dropped
                                // once the interval since the user's create_date exceeds app_days.
                                // Both branches are skipped when the user row or its create_date
                                // is missing.
                                if (user != null && criteria.getBoolean("value") && user.hasField("create_date") &&
                                        OEDate.getIntervalFromDateTime(user.getString("create_date")) > app_days) {
                                    removingSurveys.add(survey);
                                    break;
                                }
                                // With value false the survey is for established users and is
                                // dropped while the interval is below app_days. An interval
                                // exactly equal to app_days passes both checks.
                                if (user != null && !criteria.getBoolean("value") && user.hasField("create_date") &&
                                        OEDate.getIntervalFromDateTime(user.getString("create_date")) < app_days) {
                                    removingSurveys.add(survey);
                                    break;
                                }

                            }
                        }
                    }
                }
            }

        }

        if (removingSurveys.size() > 0) {
            for (OEDataRow removeData : removingSurveys) {
                surveys.remove(removeData);
            }
        }

        userSurveyGridAdapter = new SurveyGridAdapter(getActivity(), surveys, false);
        userSurveyGridlayout.setAdapter(userSurveyGridAdapter);
        userSurveyGridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        userSurveyGridlayout.setHasFixedSize(false);
        userSurveyGridlayout.setNestedScrollingEnabled(false);
        userSurveyGridAdapter.notifyDataSetChanged();

        userSurveyGridAdapter.setData(surveys);

        if (surveys.size() == 0) {
            user_survey_card.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the van sale card for the local day and resets vansale_data before querying. It
     * also refreshes monthly performance on every call, including the reload after a van sale
     * starts.
     */
    private void LoadVansales() throws Exception {
        vansale_data = null;
        final VanSaleDB vanSaleDB = new VanSaleDB(context);
        vansale_next_title.setVisibility(View.GONE);
        //  Today Vansales
        final String finalVansale_date = OEDate.getLocalDay();
        vansale_title.setText("TODAY'S VAN SALE");
        vansale_next_title.setText("View Tomorrow");
        vansale_next_title.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                showTomorrowVansales = true;
                LoadVansales();
            }
        });

        List<OEDataRow> vansales = vanSaleDB.selectRaw("user_id =" + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + finalVansale_date + "'");

        if (ModulesConfig.IsInstalled("feature_monthly_performance", context)) {
            month_performance_lyt.setVisibility(View.VISIBLE);
            RenderMonthlyPerformance();
        } else {
            month_performance_lyt.setVisibility(View.GONE);
        }

        if (vansales.size() > 0) {
            // Only the first active van sale for the user on this date is shown.
            vansale_data = vansales.get(0);
            // A row without a state field counts as not completed. Complete and settled are
            // matched ignoring case.
            vansale_completed = vansale_data.hasField("state") &&
                    (vansale_data.getString("state").equalsIgnoreCase("complete") || vansale_data.getString("state").equalsIgnoreCase("settled"));


            vansales_loadout_layout.setVisibility(View.VISIBLE);
            vansales_beat_layout.setVisibility(View.VISIBLE);
            vansales_not_started.setVisibility(View.GONE);
            // The background shows state in priority order. An error is pink. Unsynced rows are
            // green when the id is below zero and yellow otherwise. Everything else is blue.
            if (vansale_data.getString("error_status").contains("error")) {
                vansale_main_background.setBackgroundResource(R.drawable.shadow_pink);
            } else if (vansale_data.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                if (vansale_data.getInt("id") < 0) {
                    vansale_main_background.setBackgroundResource(R.drawable.shadow_green);
                } else {
                    vansale_main_background.setBackgroundResource(R.drawable.shadow_yellow);
                }
            } else {
                vansale_main_background.setBackgroundResource(R.drawable.shadow_blue);
            }

            RenderLoadout();
            RenderBeats();
            RenderUnscheduled();
        } else {
            vansale_main_background.setBackgroundResource(R.drawable.shadow_blue);
            vansales_loadout_layout.setVisibility(View.GONE);
            vansales_beat_layout.setVisibility(View.GONE);
            vansales_unscheduled.setVisibility(View.GONE);
            vansales_not_started.setVisibility(View.VISIBLE);

            vansales_startbutton_text.setText("START");
            vansales_startbutton_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {

                    //  Checking previous vansale is completed or not?
                    if (previousVanSaleCompleted) {

                        //  Checking Attendance
                        if (attendanceMarked) {
                            //  Starting vansale
                            startVansale(vanSaleDB, finalVansale_date);
                        } else {
                            ShowAlertDialog(mContext, "Oops!!", "Please Mark Attendance.", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            });
                        }
                    } else {
                        ShowAlertDialog(mContext, "Oops!!", "Please Complete previous Vansale.", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                    }
                }
            });

        }


    }

    /**
     * Runs the start in the background, then reloads the card on completion to show the new van
     * sale.
     */
    private void startVansale(final VanSaleDB vanSaleDB, final String finalVansale_date) {
        PerformAsyncTask(context, "Starting Vansale . . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {

                // The date is queried again inside the task, so a second tap or a reload cannot
                // start a second van sale for the same day.
                List<OEDataRow> vansales = vanSaleDB.selectRaw("user_id =" + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + finalVansale_date + "'");
                if (vansales.size() == 0) {
                    long vansale_id = vanSaleDB.StartVansale(finalVansale_date);
                    // The new van sale id is written onto this salesman's active beat schedules
                    // for the same date only.
                    vanSaleDB.ExecuteQuery("UPDATE beat_schedule SET vansale_id=" + vansale_id + " WHERE  salesman_id =" + OEUser.current(context).getUserId() + " and schedule_active='true' and strftime('%Y-%m-%d',schedule_date) ='" + finalVansale_date + "'");
                }

                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                LoadVansales();
                return null;

            }
        });
    }

    private void RenderMonthlyPerformance() {
        try {

            // substring(0, 10) keeps only the yyyy-MM-dd part of each bound. The month start is
            // inclusive and the end is exclusive.
            String query = "select target from monthly_target where type = 'S' and salesman_id = " + OEUser.current(getActivity()).getUserId() + " and strftime('%Y-%m-%d',month) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' and strftime('%Y-%m-%d',month) < '" + OEDate.getMonthEndDate().substring(0, 10) + "' ";
            BeatScheduleDB beatScheduleDB = new BeatScheduleDB(getActivity());
            Cursor c = beatScheduleDB.RawQuery(query);
            int present = 0;
            // Only the first target row is shown. With no row the text shows 0.
            if (c.moveToFirst()) {
                int count = c.getInt(0);
                present = count;
            }

            txvMonthPerformance.setText(String.valueOf(present));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires vansale_data to be set, and it is called only after a van sale row was found. The
     * unscheduled row is hidden when the count is zero.
     */
    private void RenderUnscheduled() throws Exception {

        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
        // schedule_date is compared as stored, so it matches only when it is in the yyyy-MM-dd
        // form that strftime produces from device_time.
        List<OEDataRow> unschedules_orders = beatOrdersDB.selectRaw("type_id in (select id from beat_activity_type where action_type = 'Order') and uv = 'true' and strftime('%Y-%m-%d',device_time) ='" + vansale_data.getString("schedule_date") + "' and salesman_id=" + OEUser.current(context).getUserId());
        if (unschedules_orders.size() > 0) {
            vansales_unscheduled.setVisibility(View.VISIBLE);
            vansales_unscheduled_count.setText(unschedules_orders.size() + "");
        } else {
            vansales_unscheduled.setVisibility(View.GONE);

        }
    }
}
