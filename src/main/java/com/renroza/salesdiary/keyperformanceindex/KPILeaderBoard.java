/*
 * Fragment that shows a KPI leader board, filled first from the JSON passed in its arguments and
 * later from server replies for earlier months. onCreateView binds the views and then calls
 * LoadData. LoadData parses the records into rows, groups them by plan_id for the plan spinner and
 * finds the logged-in user's own row. The month arrows change monthCount and run a server request
 * whose raw reply goes into kpiLeaderBoardResult; refreshLayout then rebuilds the plans, labels
 * and list from that string. The spinner listener also calls refreshLayout, so
 * kpiLeaderBoardResult must always hold the data being shown.
 */
package com.renroza.salesdiary.keyperformanceindex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class KPILeaderBoard extends BaseTabLayoutFragment {

    ListView leaderBoardListView;
    ModifiedSearchableSpinner kpiSpinner;
    /**
     * Row of the logged-in user, found by matching a record's id to the current user id; stays an
     * empty row when no record matches.
     */
    OEDataRow myData = new OEDataRow();
    LeaderBoardItemsAdapter adapter;
    private TextView myAchievedValue, myTargetValue, myRankValue, monthName;
    /**
     * plan_id of the user's own record; chooses the first spinner selection and which plan's rows
     * the list shows.
     */
    int myPlanID = 0;
    ImageView previous_month, next_month;
    List<OEDataRow> leaderBoardData = new ArrayList<>();
    Bundle bundle;
    /**
     * Raw leader board JSON that refreshLayout parses; LoadData sets it from the arguments and
     * each month request overwrites it.
     */
    String kpiLeaderBoardResult = "";
    /**
     * Set by either arrow and cleared at the end of refreshLayout, so only a month change rebuilds
     * the spinner and resets it to the first plan.
     */
    boolean monthChange = false;
    boolean onLoad = true;
    /**
     * One spinner entry per distinct plan_id, in the order the plans first appear in the records.
     */
    final List<SpinnerObject> kpiPlans = new ArrayList<>();
    /**
     * plan_id to that plan's rows, in record order; the list shows one entry of this map at a
     * time.
     */
    HashMap<Integer, List<OEDataRow>> kpiPlanMap = new HashMap<>();
    int selectedKPIPlanID = 0;
    /**
     * Number of months back from the current period: 0 is the current month, and the arrows keep
     * it between 0 and 3 by hiding themselves at the ends.
     */
    int monthCount = 0;

    /**
     * Loads the leader board from the fragment arguments. Called from onCreateView.
     */
    @Override
    public void LoadData() throws Exception {

        // Any failure in this method, such as missing arguments, bad JSON or a missing key,
        // reaches onCreateView, which shows an alert instead of the board.
        String kpiDataJson = bundle.getString("kpiData");

        final int currentPeriodID = JcPeriodDB.getMonthPeriodId(mContext);

        OEDataRow periodData = new JcPeriodDB(mContext).select(currentPeriodID);
        monthName.setText(periodData.getString("name"));

        // At monthCount 0 there is no later month to move to, so the next arrow starts hidden.
        if (monthCount == 0){
            next_month.setVisibility(View.GONE);
        }
        else{
            next_month.setVisibility(View.VISIBLE);
        }

        previous_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthChange = true;
                // Each press moves one month further back; for example, three presses from 0 reach
                // 3 and hide this arrow, so no earlier month can be requested.
                monthCount = monthCount + 1;
                if(monthCount > 0){
                    next_month.setVisibility(View.VISIBLE);
                }
                if(monthCount == 3){
                    previous_month.setVisibility(View.GONE);
                }
                else{
                    previous_month.setVisibility(View.VISIBLE);
                }
                // The first callable builds the request and stores the reply in
                // kpiLeaderBoardResult; the second reads that field, so it relies on running after
                // the first.
                PerformAsyncTask(mContext, "Getting previous month data.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        JSONObject params = new JSONObject();

                        // The period id comes from monthCount and the current period; its start
                        // and end dates form the request range.
                        int monthPeriodId = JcPeriodDB.getMonthCountPreviousId(mContext,monthCount,currentPeriodID);
                        OEDataRow monthPeriodData = new JcPeriodDB(mContext).select(monthPeriodId);

                        AppScope app = new AppScope(mContext);
                        List<Integer> myTeamIds = new ArrayList<>();
                        // Ids of the user's active team members are sent as data.users, so the
                        // server ranks only that team.
                        for(OEDataRow data : new SalesTeamDB(mContext).getMyTeamActiveMembers())
                            myTeamIds.add(data.getInt("id"));

                        JSONArray teamIds = new JSONArray();
                        for(int i =0; i < myTeamIds.size(); i++)
                            teamIds.put(myTeamIds.get(i));

                        JSONObject data = new JSONObject();
                        data.put("users", teamIds);
                        params.put("data", data);

                        // A past month sends its period's dates with everything from the first
                        // space on cut off; at 0 the range runs from the month start to
                        // OEDate.getDayBefore(1).
                        if(monthCount != 0){
                            params.put("start_date", monthPeriodData.getString("start_date").split(" ")[0]);
                            params.put("end_date", monthPeriodData.getString("end_date").split(" ")[0]);
                        }
                        else{
                            params.put("start_date", OEDate.getMonthStartDate().split(" ")[0]);
                            params.put("end_date", OEDate.getDayBefore(1).split(" ")[0]);
                        }
                        OdooSyncResponse response = new OdooSyncResponse();
                        OdooSyncResponse result = app.getServerInstance().callCustomMethod("new_sale_reports", "get_kpi_leaderboard", params, null, null, null, response);
                        // The reply is kept as a string so the UI callback and later spinner
                        // changes can re-parse it.
                        kpiLeaderBoardResult = result.get().result.toString();
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        int monthPeriodId = JcPeriodDB.getMonthCountPreviousId(mContext,monthCount,currentPeriodID);
                        OEDataRow monthPeriodData = new JcPeriodDB(mContext).select(monthPeriodId);
                        monthName.setText(monthPeriodData.getString("name"));
                        // An empty reply only shows a toast, so the previous month's board stays
                        // on screen while the label shows the new month.
                        if(kpiLeaderBoardResult != null && !kpiLeaderBoardResult.equalsIgnoreCase("")){
                            refreshLayout();
                        }
                        else{
                            Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });
            }
        });

        next_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthChange = true;
                // Moving forward lowers the count; reaching 0 hides this arrow again, and the
                // previous arrow comes back because the count is now below 3.
                monthCount = monthCount - 1;
                if(monthCount > 1){
                    next_month.setVisibility(View.VISIBLE);
                }
                else if(monthCount == 0){
                    next_month.setVisibility(View.GONE);
                }
                if(monthCount != 3){
                    previous_month.setVisibility(View.VISIBLE);
                }
                // Sends the same request as the previous arrow, only for the new monthCount.
                PerformAsyncTask(mContext, "Getting Next month data.", new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        JSONObject params = new JSONObject();

                        int monthPeriodId = JcPeriodDB.getMonthCountPreviousId(mContext,monthCount,currentPeriodID);
                        OEDataRow monthPeriodData = new JcPeriodDB(mContext).select(monthPeriodId);

                        AppScope app = new AppScope(mContext);
                        List<Integer> myTeamIds = new ArrayList<>();
                        for(OEDataRow data : new SalesTeamDB(mContext).getMyTeamActiveMembers())
                            myTeamIds.add(data.getInt("id"));

                        JSONArray teamIds = new JSONArray();
                        for(int i =0; i < myTeamIds.size(); i++)
                            teamIds.put(myTeamIds.get(i));

                        JSONObject data = new JSONObject();
                        data.put("users", teamIds);
                        params.put("data", data);

                        if(monthCount != 0){
                            params.put("start_date", monthPeriodData.getString("start_date").split(" ")[0]);
                            params.put("end_date", monthPeriodData.getString("end_date").split(" ")[0]);
                        }
                        else{
                            params.put("start_date", OEDate.getMonthStartDate().split(" ")[0]);
                            params.put("end_date", OEDate.getDayBefore(1).split(" ")[0]);
                        }
                        OdooSyncResponse response = new OdooSyncResponse();
                        OdooSyncResponse result = app.getServerInstance().callCustomMethod("new_sale_reports", "get_kpi_leaderboard", params, null, null, null, response);
                        kpiLeaderBoardResult = result.get().result.toString();
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        int monthPeriodId = JcPeriodDB.getMonthCountPreviousId(mContext,monthCount,currentPeriodID);
                        OEDataRow monthPeriodData = new JcPeriodDB(mContext).select(monthPeriodId);
                        monthName.setText(monthPeriodData.getString("name"));
                        if(kpiLeaderBoardResult != null && !kpiLeaderBoardResult.equalsIgnoreCase("")){
                            refreshLayout();
                        }
                        else{
                            Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });
            }
        });

        JSONObject kpiResult = new JSONObject(kpiDataJson);
        // The argument data is kept as the current result so that a plan change can rebuild the
        // board before any month is fetched.
        kpiLeaderBoardResult = kpiResult.toString();
        JSONArray data = kpiResult.getJSONArray("records");
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);

            OEDataRow leaderBoardItem = new OEDataRow();

            // Every record must have id, user, score, rank, kpi_plan and plan_id; a missing key
            // throws and stops the whole load.
            leaderBoardItem.put("salesman_id", o.getString("id"));
            leaderBoardItem.put("user_name", o.getString("user"));
            leaderBoardItem.put("mtd_score", MathHelper.roundConfig(o.getString("score")));
            leaderBoardItem.put("rank", o.getString("rank"));
            leaderBoardItem.put("kpi_plan", o.getString("kpi_plan"));

            // If several records carry the user's id, for example one per plan, the last one
            // decides myData and myPlanID.
            if (o.has("id") && o.getInt("id") == OEUser.current(mContext).getUserId()) {
                myData = leaderBoardItem;
                myPlanID = o.getInt("plan_id");
            }

            leaderBoardData.add(leaderBoardItem);
            // Groups rows by plan and adds a spinner entry the first time a plan appears; for
            // example, plan_ids 5, 5, 7 give {5: two rows, 7: one row} and spinner entries [5, 7].
            if (kpiPlanMap.containsKey(o.getInt("plan_id"))) {
                kpiPlanMap.get(o.getInt("plan_id")).add(leaderBoardItem);
            } else {
                List<OEDataRow> rows = new ArrayList<>();
                rows.add(leaderBoardItem);
                kpiPlanMap.put(o.getInt("plan_id"), rows);
                kpiPlans.add(new SpinnerObject(o.getInt("plan_id"), o.getString("kpi_plan")));
            }
        }

        // The spinner appears only when there is more than one plan, and it starts on the user's
        // own plan.
        if (kpiPlans.size() > 1) {
            kpiSpinner.setVisibility(View.VISIBLE);
            kpiSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, kpiPlans));
            for (int i = 0; i < kpiPlans.size(); i++)
                if ((Integer) kpiPlans.get(i).getId() == myPlanID) kpiSpinner.setSelection(i);
        } else
            kpiSpinner.setVisibility(View.GONE);

        myRankValue.setText(myData.getString("rank"));
        myAchievedValue.setText(myData.getString("mtd_score"));

        myTargetValue.setText(" / " + myData.getString("max_score"));
        myTargetValue.setVisibility(View.GONE);

        kpiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A plan choice re-parses kpiLeaderBoardResult, so the list shows that plan's
                // rows.
                selectedKPIPlanID = (Integer) kpiPlans.get(position).getId();
                refreshLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The list is narrowed to the user's plan; when the user has no record, myPlanID stays 0
        // and, unless some plan has id 0, every record is listed.
        if (kpiPlanMap.containsKey(myPlanID))
            leaderBoardData = kpiPlanMap.get(myPlanID);

        adapter = new LeaderBoardItemsAdapter(mContext, leaderBoardData);
        leaderBoardListView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Groups the tabs of the base fragment by the kpi_plan column.
        GroupColumn = new OEColumn("kpi_plan", "kpi_plan", BaseFields.varchar(100));
        super.setTabGroupingColumn(GroupColumn);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflator.inflate(R.layout.fragment_kpi_leaderboard, container, false);

        // The views are bound before LoadData runs, because it writes to them and attaches
        // listeners to them.
        leaderBoardListView = (ListView) mView.findViewById(R.id.leaderBoardListView);
        myRankValue = (TextView) mView.findViewById(R.id.myRankValue);
        myAchievedValue = (TextView) mView.findViewById(R.id.myAchievedValue);
        myTargetValue = (TextView) mView.findViewById(R.id.myTargetValue);
        monthName = (TextView)mView.findViewById(R.id.monthName);
        previous_month = (ImageView)mView.findViewById(R.id.previous_month);
        next_month = (ImageView)mView.findViewById(R.id.next_month);
        kpiSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.kpiSpinner);

        // LoadData reads the leader board JSON from this bundle under "kpiData".
        bundle = getArguments();

        try {
            LoadData();
        } catch (Exception e) {
            ShowAlertDialog(mContext, "KPI not set.", "Something wrong with KPI data. Kindly check with support team.");
            e.printStackTrace();
        }

        return mView;
    }

    /**
     * To set the Title.
     *
     * @return title
     */
    @Override
    protected String setFragmentTitle() {
        return "Leader Board";
    }

    /**
     * List view click method
     *
     * @param data
     */
    @Override
    public void onListViewItemClicked(OEDataRow data) throws Exception {

    }

    /**
     * Rebuilds the plans and the list from kpiLeaderBoardResult.
     */
    void refreshLayout(){
        try{
            // leaderBoardData may be one of kpiPlanMap's lists, so clearing it empties that list
            // too; the map is cleared right after, and a new adapter is set below.
            leaderBoardData.clear();
            kpiPlanMap.clear();
            // The labels show "-" until a row of the user's is found in the new data.
            myRankValue.setText("-");
            myAchievedValue.setText("-");
            myData = new OEDataRow();
            kpiPlans.clear();
            JSONObject kpiResult = new JSONObject(kpiLeaderBoardResult);
            JSONArray data = kpiResult.getJSONArray("records");
            if (data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = data.getJSONObject(i);

                    OEDataRow leaderBoardItem = new OEDataRow();

                    leaderBoardItem.put("salesman_id", o.getString("id"));
                    leaderBoardItem.put("user_name", o.getString("user"));
                    // The score is rounded when stored, as on the first load.
                    leaderBoardItem.put("mtd_score", MathHelper.roundConfig(o.getString("score")));
                    leaderBoardItem.put("rank", o.getString("rank"));
                    leaderBoardItem.put("kpi_plan", o.getString("kpi_plan"));

                    if (o.has("id") && o.getInt("id") == OEUser.current(mContext).getUserId()) {
                        myData = leaderBoardItem;
                        myPlanID = o.getInt("plan_id");
                    }

                    leaderBoardData.add(leaderBoardItem);
                    if (kpiPlanMap.containsKey(o.getInt("plan_id"))) {
                        kpiPlanMap.get(o.getInt("plan_id")).add(leaderBoardItem);
                    } else {
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(leaderBoardItem);
                        kpiPlanMap.put(o.getInt("plan_id"), rows);
                        kpiPlans.add(new SpinnerObject(o.getInt("plan_id"), o.getString("kpi_plan")));
                    }
                }
                // A different month can have different plans, so the spinner is refilled and the
                // first plan becomes the selection.
                if(monthChange){
                    if (kpiPlans.size() > 0) {
                        kpiSpinner.setVisibility(View.VISIBLE);
                        kpiSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, kpiPlans));
                        selectedKPIPlanID = (Integer) kpiPlans.get(0).getId();
                    }
                    else{
                        kpiSpinner.setVisibility(View.GONE);
                    }
                }
                // The user's rank and score are shown only while their own plan is selected; for
                // example, if the user is in plan 5 and plan 7 is selected, both labels stay "-".
                if (myPlanID == selectedKPIPlanID) {
                    if (myData.hasField("rank"))
                        myRankValue.setText(myData.getString("rank"));
                    if (myData.hasField("mtd_score")) {
                        myAchievedValue.setText("" + MathHelper.roundConfig(myData.getString("mtd_score")));
                    }
                }
                myTargetValue.setVisibility(View.GONE);

                // If the selected plan is not in the new data, for example id 0 before any
                // selection, the list keeps every record.
                if (kpiPlanMap.containsKey(selectedKPIPlanID))
                    leaderBoardData = kpiPlanMap.get(selectedKPIPlanID);

                adapter = new LeaderBoardItemsAdapter(mContext, leaderBoardData);
                leaderBoardListView.setAdapter(adapter);
            }
            else{
                myRankValue.setText("-");
                myAchievedValue.setText("-");
                Toast.makeText(mContext, "No data avilable for this month.", Toast.LENGTH_SHORT).show();
            }
            // An exception skips this reset, so monthChange stays set until the next refresh that
            // succeeds; exceptions are only printed, and the board stays partly reset.
            monthChange = false;
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
