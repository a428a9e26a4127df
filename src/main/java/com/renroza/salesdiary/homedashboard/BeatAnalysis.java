/*
 * Shows a per-period analysis list of beats, or of salesmen, read from a cached focus report.
 * onCreateView picks the mode and period from the fragment arguments, looks up that period's
 * dates, and then calls synData. synData fetches the report when no cached row covers the current
 * dates and type, or when a refresh forces it. It then either builds the adapter through loadData
 * or pushes new rows into the existing adapter. The previous and next controls walk the period's
 * prev_id and next_id links, rewrite the shared period_id, start_date and end_date fields, and
 * sync again.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatproduct.FocusCategoryReportDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeatAnalysis extends BaseFragment {


    SharedPreferences mPref = null;
    Calendar cal;
    /**
     * period_id is the period on screen; max_period_id is the furthest-back period that
     * frequencyPrevious may step to.
     */
    int period_id, max_period_id;
    /**
     * Shared by synData, selectFocusData and the period navigation; they stay empty until a period
     * row is read.
     */
    String start_date = "", end_date = "";
    SharedPreferences.Editor editor = null;
    TextView tvDate;
    LinearLayout layoutPrevious, layoutFrequency, layoutNext;
    private int date = 0, month = 0, year = 0;
    PullToRefreshView pull_to_refresh_attendance;
    private int REFRESH_DELAY = 500;
    Bundle bundle;
    BeatAnalysisAdapter beatAnalysisAdapter;
    RecyclerView rvbeatanalysis;
    /**
     * Either "salesman" or "beat"; used in the report query and to choose which JSON fields become
     * "name" and "salesman_name".
     */
    private String type;
    /**
     * A value of 0 means no salesman filter; a positive value keeps only beats whose plan belongs
     * to that salesman.
     */
    private int salesman_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beat_analysis, container, false);
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        cal = Calendar.getInstance();
        date = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        editor = mPref.edit();
        tvDate = view.findViewById(R.id.tvDate);
        layoutFrequency = view.findViewById(R.id.layoutFrequency);
        layoutNext = view.findViewById(R.id.layoutNext);
        layoutPrevious = view.findViewById(R.id.layoutPrevious);
        pull_to_refresh_attendance = view.findViewById(R.id.pull_to_refresh_attendance);
        rvbeatanalysis = view.findViewById(R.id.rvbeatanalysis);

        try {
            bundle = getArguments();
            // Salesman mode applies only when a "type" argument equals "salesman", ignoring case;
            // a present but null "type" throws here and is caught below.
            if (bundle != null && bundle.containsKey("type") && Objects.requireNonNull(bundle.getString("type")).equalsIgnoreCase("salesman")) {
                type = "salesman";
                scope.main().setTitle("Salesman Analysis");
            } else if (bundle != null && bundle.containsKey("salesman_id") && bundle.getInt("salesman_id") > 0) {
                salesman_id = bundle.getInt("salesman_id");
                type = "beat";
                scope.main().setTitle("Beat Analysis");
            } else {
                type = "beat";
                scope.main().setTitle("Beat Analysis");
            }
            // A period passed in from the adapter click is reused, so the child screen opens on
            // the same period; otherwise the current month's period is used.
            if (bundle != null && bundle.containsKey("period_id") && bundle.getInt("period_id") > 0) {
                period_id = bundle.getInt("period_id");
            } else {
                period_id = JcPeriodDB.getMonthPeriodId(mContext);
            }
            // Sets the lower bound for backward navigation; frequencyPrevious stops silently once
            // period_id equals it.
            max_period_id = JcPeriodDB.getThreeMonthPerioviosMonthId(mContext);
            JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
            OEDataRow selectedRown = jcPeriodDB.select(period_id);
            tvDate.setText(selectedRown.getString("name"));
            start_date = selectedRown.getString("start_date");
            end_date = selectedRown.getString("end_date");
        } catch (
                Exception e) {
            // On any failure, start_date and end_date may still be empty strings, yet synData
            // below still runs with them.
            e.printStackTrace();
        }
        // loadData=true makes the second callable build beatAnalysisAdapter; later syncs pass
        // false and call setData on the adapter, so this call must come first.
        synData(getActivity(), true, false);
        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    frequencyNext();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    frequencyPrevious();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        pull_to_refresh_attendance.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden after REFRESH_DELAY (500 ms), and a further 500 ms later a
                // forced sync runs (defaultSync=true) that refetches even if cached rows exist.
                pull_to_refresh_attendance.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pull_to_refresh_attendance.setRefreshing(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synData(getActivity(), false, true);
                            }
                        }, 500);
                    }
                }, REFRESH_DELAY);
            }

        });
        return view;
    }


    @Override
    protected String setFragmentTitle() {
        return "Beat Analysis";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * loadData chooses between building a new adapter and updating the existing one; defaultSync
     * forces a network fetch. Two callables go to PerformAsyncTask: the first fetches data, the
     * second refreshes the list.
     */
    public void synData(Context context, boolean loadData, boolean defaultSync) {
        PerformAsyncTask(context, "Fetching Analysis Data . . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Checks for a cached report row that matches the exact date range and type now on
                // screen.
                List<OEDataRow> rows_data = new FocusCategoryReportDB(mContext).selectRaw(("start_date = '" + start_date + "' and end_date = '" + end_date + "' AND type = '" + type + "'"));
                // Fetches only when nothing is cached or a refresh forced it; otherwise the second
                // callable reads the cached row.
                if (rows_data.size() == 0 || defaultSync) {
                    List<Integer> userId = new ArrayList<>();
                    SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                    // The ids of the user's active team members set whose data the fetched report
                    // covers.
                    List<OEDataRow> salesTeamDataRows = salesTeamDB.getMyTeamActiveMembers();
                    for (OEDataRow user : salesTeamDataRows) {
                        userId.add(user.getInt("id"));
                    }
                    getFocusReport(context, start_date, end_date, userId);
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                if(loadData)
                    loadData();
                else {
                    // Re-reads rows for the current fields, so a period change or a refresh shows
                    // in the existing adapter without recreating it.
                    List<OEDataRow> beatAnalysisRows = selectFocusData(getActivity(), start_date, end_date, type, salesman_id);
                    beatAnalysisAdapter.setData(context, beatAnalysisRows, type);
                }
                return null;
            }
        });
    }


    /**
     * Builds the adapter and attaches it with a vertical LinearLayoutManager; it also captures
     * period_id, which the adapter passes on card clicks.
     */
    public void loadData() {
        try {
            List<OEDataRow> beatAnalysisRows = selectFocusData(getActivity(), start_date, end_date, type, salesman_id);
            beatAnalysisAdapter = new BeatAnalysisAdapter(getActivity(), beatAnalysisRows, type, period_id);
            rvbeatanalysis.setAdapter(beatAnalysisAdapter);
            rvbeatanalysis.setNestedScrollingEnabled(false);
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            rvbeatanalysis.setLayoutManager(manager);
            beatAnalysisAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Select beat data from focus report table and create a beatanalysis data list
    public static List<OEDataRow> selectFocusData(Context context, String start_date, String end_date, String type, int salesman_id) {
        List<OEDataRow> beat_analysis_data = new ArrayList<>();
        try {
            FocusCategoryReportDB focusCategoryReportDB = new FocusCategoryReportDB(context);
            List<OEDataRow> rows = focusCategoryReportDB.selectRaw("start_date = '" + start_date + "' and end_date = '" + end_date + "' and type = '" + type + "'");
            JSONArray analysis_data = new JSONArray(rows.get(0).getString("analysis_data"));
            for (int i = 0; i < (analysis_data).length(); i++) {
                JSONObject object = analysis_data.getJSONObject(i);
                OEDataRow row = new OEDataRow();
                try {
                    BeatPlanDB planDB = new BeatPlanDB(context);
                    // The beat plan row for the entry's id; in beat mode it supplies the salesman
                    // for filtering and display.
                    OEDataRow beatData = planDB.select(object.getInt("id"));
                    row.put("id", object.getInt("id"));
                    // In salesman mode, "salesman_name" holds the entry's beat_count, which the
                    // adapter shows with " Beats" appended.
                    if (type.equalsIgnoreCase("salesman")) {
                        row.put("name", object.getString("user_name"));
                        row.put("salesman_name", object.getString("beat_count"));
                    } else {
                        // With a salesman filter, entries whose beat belongs to another salesman
                        // are skipped. If the beat lookup failed, the inner catch drops just that
                        // entry.
                        if (salesman_id > 0) {
                            if (salesman_id != beatData.getM2ORecord("salesman_id").getID()) {
                                continue;
                            }
                        }
                        row.put("name", object.getString("name"));
                        // salesman_name falls back to "" when the beat has no salesman link, the
                        // link is the string "null", or the linked record has no user_name.
                        if (beatData != null && beatData.hasField("salesman_id") && !beatData.get("salesman_id").equals("null") && beatData.getM2ORecord("salesman_id").getValue() != null) {
                            OEDataRow salesman_data = beatData.getM2ORecord("salesman_id").browse();
                            if (salesman_data != null && salesman_data.hasField("user_name"))
                                row.put("salesman_name", salesman_data.getString("user_name"));
                            else
                                row.put("salesman_name", "");
                        } else {
                            row.put("salesman_name", "");
                        }
                    }
                    // Metrics are copied as strings; the adapter reads them as ints when it
                    // computes progress and colours.
                    row.put("retailer_count", object.getString("retailer_count"));
                    row.put("visit_freq", object.getString("visit_freq"));
                    row.put("target", object.getString("target"));
                    row.put("revenue", object.getString("revenue"));
                    row.put("total_count", object.getString("total_count"));
                    row.put("visited_count", object.getString("visited_count"));
                    row.put("pc", object.getString("pc"));
                    row.put("upc", object.getString("upc"));
                    row.put("nr", object.getString("nr"));
                    row.put("zs", object.getString("zs"));
                    row.put("gc", object.getString("gc"));
                    // The period dates are stamped on every row, so each row carries the range it
                    // was built for.
                    row.put("start_date", start_date);
                    row.put("end_date", end_date);
                    beat_analysis_data.add(row);
                } catch (Exception e) {
                    // A bad entry, such as a missing JSON key, is logged and skipped, and the loop
                    // goes on with the next entry.
                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load Team Beat Analysis", Toast.LENGTH_SHORT).show();
        }
        return beat_analysis_data;
    }

    /**
     * Hands off to FocusCategoryReportDB with the field type, so the fetched report matches the
     * mode being queried.
     */
    public void getFocusReport(Context context, String fdate, String ldate, List<Integer> userId) throws Exception {
        FocusCategoryReportDB focusCategoryReportDB = new FocusCategoryReportDB(context);
        focusCategoryReportDB.FetchBeatReportData(context, fdate, ldate, userId, type);
    }

    /**
     * Follows the current period's next_id link. When it resolves, period_id, the label and both
     * dates move forward and the list updates through setData; otherwise an alert is shown. No
     * upper bound is checked here.
     */
    private void frequencyNext() throws Exception {
        JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
        OEDataRow selectedRow = jcPeriodDB.select(period_id);
        OEDataRow next_data = selectedRow != null && selectedRow.hasField("next_id") ? selectedRow.getM2ORecord("next_id").browse() : null;
        if (next_data != null) {
            period_id = selectedRow.getM2ORecord("next_id").getID();
            tvDate.setText(next_data.getString("name"));
            start_date = next_data.getString("start_date");
            end_date = next_data.getString("end_date");
            synData(getActivity(), false, false);
        } else {
            BaseFragment.ShowAlertDialog(mContext, "Period not Found", "Next period not Found");
        }
    }

    /**
     * Steps back through prev_id unless the current period is max_period_id, in which case nothing
     * happens and no alert is shown. An alert appears only when the prev_id link does not resolve.
     */
    private void frequencyPrevious() throws Exception {
        JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
        OEDataRow selectedRown = jcPeriodDB.select(period_id);
        if (selectedRown != null && selectedRown.hasField("id") && selectedRown.getInt("id") != max_period_id) {
            OEDataRow prev_data = selectedRown.hasField("prev_id") ? selectedRown.getM2ORecord("prev_id").browse() : null;
            if (prev_data != null) {
                period_id = selectedRown.getM2ORecord("prev_id").getID();
                tvDate.setText(prev_data.getString("name"));
                start_date = prev_data.getString("start_date");
                end_date = prev_data.getString("end_date");
                synData(getActivity(), false, false);
            } else {
                BaseFragment.ShowAlertDialog(mContext, "Period not Found", "Previous period not Found");
            }
        }
    }

}
