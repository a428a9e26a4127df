/*
 * Shows the KPI master list for one period and one plan. The period comes from the arguments or
 * defaults to the current month's period, and the plan defaults to 1. The period's name and dates
 * come from JcPeriodDB, and the previous and next buttons follow prev_id and next_id to refetch.
 * Rows come from a kpiReportV2 report cached today (current month only) or from KPISummary in the
 * background. LoadData keeps each row's analysis_data JSON whose plan_id matches and hands it to
 * MasterListAdapter.
 */
package com.renroza.salesdiary.kpi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.master.JcPeriodDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * period_id and plan_id are the shared state: navigation changes period_id, and LoadData filters
 * on plan_id.
 */
public class KpiMasterList extends BaseFragment {
    int period_id;
    TextView tvDate;
    int plan_id;
    View mView;
    RecyclerView  master_list;
    String end_date;

    String start_date;

    LinearLayout layoutPrevious,layoutNext;


    @Override
    protected String setFragmentTitle() {
        return "Master List";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.kpi_master_list, container, false);
        master_list = (RecyclerView) mView.findViewById(R.id.master_list);
        layoutPrevious  =mView.findViewById(R.id.layoutPrevious);
        layoutNext=mView.findViewById(R.id.layoutNext);
        tvDate=mView.findViewById(R.id.tvDate);


        // This is the default; the bundle below replaces it only with a positive period_id.
        period_id = JcPeriodDB.getMonthPeriodId(mContext);

        if(bundle != null) {
            if(bundle.containsKey("period_id") && bundle.getInt("period_id") > 0) {
                period_id = bundle.getInt("period_id");
            }else{
                period_id = JcPeriodDB.getMonthPeriodId(mContext);
            }

            // A missing, zero or negative plan_id falls back to plan 1, the same as having no
            // arguments at all.
            if(bundle.containsKey("plan_id") && bundle.getInt("plan_id") > 0) {
                plan_id = bundle.getInt("plan_id");
            }else{
                plan_id = 1;
            }
        }else {
            period_id = JcPeriodDB.getMonthPeriodId(mContext);
            plan_id = 1;
        }
        // If the period record can't be read, the error is only logged, so the date label stays
        // empty and start_date and end_date stay null.
        try {
            OEDataRow row = new JcPeriodDB(mContext).select(period_id);
            tvDate.setText(row.getString("name"));
            start_date = row.getString("start_date");
            end_date = row.getString("end_date");
        } catch (Exception e) {
            e.printStackTrace();
        }

        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    frequencyPrevious();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    frequencyNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // A kpiReportV2 report updated on the current local day is reused instead of fetching.
            // Only the current month's period is cached, so any other period is always fetched.
            List<OEDataRow> reports = new ReportsDB(mContext).selectRaw("type = 'kpiReportV2' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
            if(reports.size() > 0 && period_id == JcPeriodDB.getMonthPeriodId(mContext)){
                LoadData(reports);
            }else {
                fetchKPIData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mView;
    }

    /**
     * Reads the current period, follows its prev_id link, and shows that period's name and dates.
     * It then always fetches fresh data, since the cached-report check runs only on view creation.
     */
    private void frequencyPrevious() throws Exception {
        OEDataRow row = new JcPeriodDB(mContext).select(period_id);

        // Without a prev_id field, period_id is left unchanged and only an alert is shown.
        if (row.hasField("prev_id")) {
            period_id = row.getM2ORecord("prev_id").getID();

            OEDataRow previousPeriod = row.getM2ORecord("prev_id").browse();
            tvDate.setText(previousPeriod.getString("name"));
            start_date = previousPeriod.getString("start_date");
            end_date = previousPeriod.getString("end_date");
            period_id=previousPeriod.getInt("id");
            fetchKPIData();
        }else {
            ShowAlertDialog(mContext,"Period not Found","Previous period not Found");
        }
    }

    private void frequencyNext() throws Exception {
        OEDataRow row = new JcPeriodDB(mContext).select(period_id);

        // Works like frequencyPrevious but follows next_id, and a null period row also leads to
        // the alert.
        if (row != null && row.hasField("next_id") ) {
            period_id = row.getM2ORecord("next_id").getID();

            OEDataRow previousPeriod = row.getM2ORecord("next_id").browse();
            tvDate.setText(previousPeriod.getString("name"));
            start_date = previousPeriod.getString("start_date");
            end_date = previousPeriod.getString("end_date");
            period_id=previousPeriod.getInt("id");
            fetchKPIData();
        }else {
            ShowAlertDialog(mContext,"Period not Found","Next period not Found");
        }
    }

    private void fetchKPIData() {

        // A one-element array lets the fetch callable hand its list to the completion callable,
        // because anonymous classes can only capture effectively final locals.
        List<OEDataRow> resultData[] = new List[]{new ArrayList<>()};

        PerformAsyncTask(mContext, "Fetching KPI Summary", new Callable<String>() {
            @Override
            public String call() throws Exception {
                OEDataRow row = new JcPeriodDB(mContext).select(period_id);
                // The period row is read again inside the callable, so it uses period_id as it
                // stands when the task runs.
                resultData[0] = KPISummary.fetchKPIDataForUser(OEUser.current(mContext).getUserId(), OEUser.current(mContext).getDefaultTeam(), row, mContext);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                LoadData(resultData[0]);
                return null;
            }
        });
    }

    private void LoadData(List<OEDataRow> result) {
        JSONArray analysis_array = new JSONArray();
        // A row with no analysis_data yields an empty object with no plan_id and is skipped;
        // malformed JSON is rethrown unchecked.
        for(OEDataRow row:result){
            try {
                JSONObject obj = new JSONObject();
                if(row.hasField("analysis_data")){
                    obj = row.getJSON("analysis_data");
                }

                // With the default plan_id 1, only objects whose plan_id is 1 are kept; an object
                // with plan_id 2 is dropped.
                if(obj.has("plan_id") && plan_id == obj.getInt("plan_id") ){
                    analysis_array.put(obj);
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        // When nothing matches, the adapter is removed, so the list is cleared.
        if(analysis_array.length() > 0){

            // Each load builds a new adapter and layout manager, so a list from an earlier period
            // or plan is replaced outright.
            MasterListAdapter adapter = new MasterListAdapter(mContext, analysis_array, plan_id);
            master_list.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            master_list.setLayoutManager(layoutManager);
            master_list.setHasFixedSize(false);
            master_list.setNestedScrollingEnabled(false);

            adapter.notifyDataSetChanged();
            adapter.setData(analysis_array);

        }else {
            master_list.setAdapter(null);
        }

    }

    /**
     * Returns null because this fragment reads through JcPeriodDB and ReportsDB directly.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Returns null, so this fragment adds no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
