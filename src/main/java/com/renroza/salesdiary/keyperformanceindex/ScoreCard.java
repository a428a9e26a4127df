/*
 * Shows one sales user's KPI score card for a month. It parses a KPI JSON report, groups that
 * user's records into categories shown as pages of a horizontal header pager, and lists the
 * selected category's KPIs with their scores below. onCreateView wires the views, shows the
 * current period's name and loads the report passed in the fragment arguments. The previous and
 * next arrows move monthCount between 0 and 3 and fetch that month's report: from the server for
 * past months, or from today's stored report for the current month. loadData has loadUIData build
 * finalResultObj and categoriesDataList, then installs a page listener that reads those same
 * fields, so loadUIData must have filled them before any page change is handled.
 */
package com.renroza.salesdiary.keyperformanceindex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.tmall.ultraviewpager.UltraViewPager;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arrow listeners, both async callables and the page listener all read and write the fields
 * below, so their values carry over from one click or page change to the next.
 */
public class ScoreCard extends BaseFragment {
    /**
     * Kept as a field because the next-month handler falls back to its "kpiData" string when no
     * stored report exists for today.
     */
    Bundle bundle;
    TextView categoryHeader,monthName;
    UltraViewPager headerViewPager;
    ListView categoryDetailListView;
    KPIItemsAdapter kpiItemsAdapter;
    /**
     * One row per category holding categoryName, type, totalAchieved and totalTarget; its index
     * order is the page order given to the header adapter and is used to map a selected page back
     * to a category.
     */
    List<OEDataRow> categoriesDataList;
    /**
     * Maps an upper-cased category name to that category's records for the selected user; the
     * lists are later emptied and refilled in place with one merged row per KPI.
     */
    Map<String, List<JSONObject>> finalResultObj;
    ImageView previous_month,next_month;

    /**
     * Records are kept only when their user_id matches this value, which comes from the "user_id"
     * argument.
     */
    int selectedUserID = 0;
    // Number of months stepped back from the current period (0 = current month)
    int monthCount=0;

    /**
     * The report currently on screen; the month handlers overwrite it in their first callable and
     * read it in their second.
     */
    JSONObject kpiResult = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses the report passed as the "kpiData" string argument; a parse failure is only
        // logged and leaves kpiResult null.
        bundle = this.getArguments();
        if (bundle != null) {
            try {
                kpiResult = new JSONObject(bundle.getString("kpiData"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String setFragmentTitle() {
        return "Score Card";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_score_card, container, false);
        headerViewPager = (UltraViewPager) view.findViewById(R.id.headerList);
        categoryDetailListView = (ListView) view.findViewById(R.id.categoryDetailList);
        categoryHeader = (TextView) view.findViewById(R.id.categoryHeader);
        monthName = (TextView) view.findViewById(R.id.monthName);
        previous_month = (ImageView) view.findViewById(R.id.previous_month);
        next_month = (ImageView) view.findViewById(R.id.next_month);

        // Parsed again here so that a rebuilt view starts from the passed-in report rather than
        // from a month fetched earlier, since the arrow handlers overwrite kpiResult.
        bundle = this.getArguments();
        if (bundle != null) {
            try {
                kpiResult = new JSONObject(bundle.getString("kpiData"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When a "name" argument is given, the screen title becomes that person's name followed by
        // "'s Score Card".
        if(bundle.containsKey("name")){
            scope.main().setTitle(bundle.getString("name")+"'s Score Card");
        }
        selectedUserID = bundle.getInt("user_id");
        monthCount=0;
        // Every later month lookup is taken relative to this period id, which the listeners
        // capture, so each click counts monthCount back from the same starting period.
        int currentPeriodID = JcPeriodDB.getMonthPeriodId(mContext);

        try {
            OEDataRow period = new JcPeriodDB(mContext).select(currentPeriodID);
            monthName.setText(period.getString("name"));
            // monthCount was just reset to 0, so this always hides the next arrow when the view is
            // created.
            if(monthCount==0){
                next_month.setVisibility(View.GONE);
            }else{
                next_month.setVisibility(View.VISIBLE);
            }

            previous_month.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click steps one month further back; for example from 0 the first click
                    // gives 1 and shows the next arrow, and the third click gives 3 and hides this
                    // arrow, which caps the history at three months.
                    monthCount=monthCount+1;
                    if(monthCount>0){
                        next_month.setVisibility(View.VISIBLE);
                    }
                    if(monthCount==3){
                        previous_month.setVisibility(View.GONE);
                    }else{
                        previous_month.setVisibility(View.VISIBLE);
                    }
                    // The work is split in two: the first callable builds a fresh kpiResult from
                    // the database or server, and the second shows the period name and redraws
                    // from it.
                    PerformAsyncTask(mContext, "Getting previous month data.", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            JSONObject data = new JSONObject();
                            // The period for this click is looked up from monthCount and the fixed
                            // starting period id.
                            int id = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount,currentPeriodID);
                            OEDataRow period = new JcPeriodDB(mContext).select(id);

                            List<Integer> salesTeamMembers = new ArrayList<>();
                            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                            // The request body lists the ids of the active members of the team,
                            // giving {"data":{"users":[ids]}} plus the date range below.
                            for (OEDataRow row : salesTeamDB.getMyTeamActiveMembers()) {
                                salesTeamMembers.add(row.getInt("id"));
                            }
                            JSONArray salesTeamMembersArray = new JSONArray();
                            for (int i = 0; i < salesTeamMembers.size(); i++) {
                                salesTeamMembersArray.put(salesTeamMembers.get(i));
                            }
                            JSONObject dataID = new JSONObject();
                            dataID.put("users", salesTeamMembersArray);
                            data.put("data", dataID);
                            // Past months (any non-zero count) come from the server; a count of 0
                            // reads today's locally stored report instead.
                            if(monthCount!=0) {

                                // Only the text before the first space is sent, so a value stored
                                // as a date and time goes out as just its date.
                                data.put("start_date", period.getString("start_date").split(" ")[0]);
                                data.put("end_date", period.getString("end_date").split(" ")[0]);
                                OdooSyncResponse sync = new OdooSyncResponse();
                                // get() waits for the server reply, whose result is turned to a
                                // string and parsed as the new report.
                                String parm = new AppScope(mContext).getServerInstance()
                                        .callCustomMethod("new_sale_reports",
                                        "get_kpi_detailsV2",data,null,null,null,sync)
                                        .get().result.toString();
                                kpiResult = new JSONObject(parm);


                            }else{
                                // Picks the stored "kpiResult" report whose last_updated falls on
                                // today's local day, compared as a year-month-day string.
                                List<OEDataRow> kpiList = new ReportsDB(mContext).selectRaw("type = 'kpiResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                                String offlineData = kpiList.get(0).getString("analysis_data");
                                kpiResult = new JSONObject(offlineData);
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The period is looked up again from monthCount rather than passed on
                            // from the first callable.
                            int id = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount,currentPeriodID);
                            OEDataRow period = new JcPeriodDB(mContext).select(id);
                            monthName.setText(period.getString("name"));
                            if(kpiResult!=null){
                                loadData(kpiResult);
                            }else{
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
                    // Steps one month forward; for example from 1 this gives 0, which hides the
                    // next arrow because the current month is reached.
                    monthCount = monthCount - 1;
                    if (monthCount > 1) {
                        next_month.setVisibility(View.VISIBLE);
                    }
                    else if (monthCount == 0) {
                        next_month.setVisibility(View.GONE);
                    }
                    // Any count other than 3 leaves room to go back, so the previous arrow is
                    // shown again.
                    if (monthCount != 3) {
                        previous_month.setVisibility(View.VISIBLE);
                    }

                    PerformAsyncTask(mContext, "Getting Next month data.", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            JSONObject data = new JSONObject();
                            int id = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount,currentPeriodID);
                            OEDataRow period = new JcPeriodDB(mContext).select(id);

                            List<Integer> salesTeamMembers = new ArrayList<>();
                            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                            for (OEDataRow row : salesTeamDB.getMyTeamActiveMembers()) {
                                salesTeamMembers.add(row.getInt("id"));
                            }
                            JSONArray salesTeamMembersArray = new JSONArray();
                            for (int i = 0; i < salesTeamMembers.size(); i++) {
                                salesTeamMembersArray.put(salesTeamMembers.get(i));
                            }
                            JSONObject dataID = new JSONObject();
                            dataID.put("users", salesTeamMembersArray);
                            data.put("data", dataID);
                            if(monthCount!=0) {

                                data.put("start_date", period.getString("start_date").split(" ")[0]);
                                data.put("end_date", period.getString("end_date").split(" ")[0]);
                                OdooSyncResponse sync = new OdooSyncResponse();
                                String parm = new AppScope(mContext).getServerInstance()
                                        .callCustomMethod("new_sale_reports",
                                        "get_kpi_detailsV2",data,null,null,null,sync)
                                        .get().result.toString();
                                kpiResult = new JSONObject(parm);


                            }else{
                                List<OEDataRow> kpiList = new ReportsDB(mContext).selectRaw("type = 'kpiResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                                // When no report was stored today, the report passed in the
                                // arguments is used; if that is also absent, kpiResult becomes
                                // null and the second callable shows the no-data toast.
                                String offlineData = kpiList.isEmpty() ? bundle.getString("kpiData") : kpiList.get(0).getString("analysis_data");
                                kpiResult = offlineData != null ? new JSONObject(offlineData) : null;
                            }

                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            int id = JcPeriodDB.getMonthCountPreviousId(mContext, monthCount,currentPeriodID);
                            OEDataRow period = new JcPeriodDB(mContext).select(id);
                            monthName.setText(period.getString("name"));
                            if(kpiResult!=null){
                                loadData(kpiResult);
                            }else{
                                Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
                            }
                            return null;
                        }
                    });
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }

        // The first draw uses the report from the arguments, not one fetched for the period shown
        // above.
        if(kpiResult!=null) {
            loadData(kpiResult);
        }else{
            Toast.makeText(mContext, "No Data for this Month.", Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    /**
     * Any failure while building the screen from the report is shown as a "KPI not set." dialog
     * instead of being thrown.
     */
    private void loadData(JSONObject kpiResult){
        try {
            loadUIData(kpiResult);
        }catch (Exception e){
            ShowAlertDialog(mContext,"KPI not set.","Something wrong with KPI data. Kindly check with support team.");
            e.printStackTrace();
        }
        // The listener is installed even when loadUIData failed; it depends on finalResultObj and
        // categoriesDataList being filled.
        headerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // With an infinite loop the pager hands out positions beyond the category count,
                // so the position is wrapped; for example 5 categories and position 7 give index
                // 2.
                int currentpos = position%finalResultObj.size();
                categoryHeader.setText(categoriesDataList.get(currentpos).getString("categoryName").toUpperCase());

                String clickedCategory = categoriesDataList.get(currentpos).getString("categoryName");
                List<JSONObject> detailObject = finalResultObj.get(clickedCategory);
                try {
                    Map<String, OEDataRow> result = new HashMap<>();

                    // Merge entries of the same KPI by summing their scores
                    for (JSONObject jsonObject : detailObject) {

                        // Records with the same kpi are merged into one row; for example scores 4
                        // and null with max scores 5 and 5 give a score of 4 and a max score of
                        // 10.
                        if (result.containsKey(jsonObject.getString("kpi"))) {
                            OEDataRow scoreobj = result.get(jsonObject.getString("kpi"));
                            double scoreVal = (scoreobj.getDouble("score"));
                            // A score that is JSON null or the text "null" counts as 0, while
                            // max_score is always added.
                            double existscoreVal = (jsonObject.get("score")).toString().equalsIgnoreCase("null") ? 0 : jsonObject.getDouble("score");
                            scoreVal = scoreVal+existscoreVal;
                            double maxscoreVal = (scoreobj.getDouble("max_score"));
                            double existmaxscoreVal = (jsonObject.getDouble("max_score"));
                            maxscoreVal = maxscoreVal+existmaxscoreVal;
                            scoreobj.put("score",scoreVal);
                            scoreobj.put("max_score",maxscoreVal);

                        } else {
                            OEDataRow scoreObj = new OEDataRow();
                            scoreObj.put("kpi_name",jsonObject.getString("kpi"));
                            scoreObj.put("score",(jsonObject.get("score")).toString().equalsIgnoreCase("null") ? 0 : jsonObject.getDouble("score"));
                            scoreObj.put("max_score",jsonObject.getDouble("max_score"));
                            scoreObj.put("kpi_desc",jsonObject.optString("kpi_desc"));
                            scoreObj.put("type",jsonObject.getString("type"));
                            result.put(jsonObject.getString("kpi"),scoreObj);
                        }
                    }
                    // detailObject is the same list stored in finalResultObj, so clearing and
                    // refilling it replaces that category's records with the merged rows in the
                    // map as well.
                    detailObject.clear();

                    for (Map.Entry<String, OEDataRow> entry : result.entrySet()) {
                        JSONObject scoreCard = new JSONObject();
                        scoreCard.put("kpi_name",entry.getValue().getString("kpi_name"));
                        // Values are copied through getString, so the adapter receives numbers as
                        // text, for example 4.0 as "4.0".
                        scoreCard.put("score",entry.getValue().getString("score") );
                        scoreCard.put("max_score",entry.getValue().getString("max_score") );
                        scoreCard.put("kpi_desc",entry.getValue().getString("kpi_desc") );
                        scoreCard.put("type",entry.getValue().getString("type"));
                        detailObject.add(scoreCard);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
                // A new adapter is built for each selected page, with the full report passed
                // alongside the category's rows.
                kpiItemsAdapter = new KPIItemsAdapter(mContext, detailObject,kpiResult);
                categoryDetailListView.setAdapter(kpiItemsAdapter);
                kpiItemsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



    }

    private void loadUIData(JSONObject kpiResult) throws Exception{
        // The report must hold a "records" array; each record supplies user_id, category, kpi,
        // score, max_score, type and kpi_desc.
        JSONArray categories = kpiResult.getJSONArray("records");
        finalResultObj = new HashMap<>();
        // Group the selected user's records by upper-cased category
        for (int i = 0; i < categories.length(); i++) {
            List<JSONObject> categoryArray = new ArrayList<>();
            JSONObject category = categories.getJSONObject(i);
            // user_id is compared as text, so a numeric 7 in the JSON matches a selected id of 7.
            if(category.getString("user_id").equalsIgnoreCase(selectedUserID+"")) {
                // Categories are grouped upper-cased, so "Sales" and "SALES" fall into one group.
                if (finalResultObj.containsKey(category.getString("category").toUpperCase())) {
                    categoryArray = finalResultObj.get(category.getString("category").toUpperCase());
                    category.put("kpi_name", category.getString("kpi").toUpperCase());
                    if(category.has("kpi_desc")){
                        if(!category.getString("kpi_desc").equalsIgnoreCase("null")) {
                            category.put("kpi_desc", category.getString("kpi_desc"));
                        }
                    }
                    categoryArray.add(category);
                } else {
                    category.put("kpi_name", category.getString("kpi").toUpperCase());
                    // The first record of a category must carry kpi_desc because this read is
                    // unguarded, while later records of that category may leave it out or set it
                    // to "null".
                    category.put("kpi_desc", category.getString("kpi_desc"));
                    categoryArray.add(category);
                    finalResultObj.put(category.getString("category").toUpperCase(), categoryArray);
                }
            }
        }
        // Rebuilt on every load, so the header pages always match the report just parsed.
        categoriesDataList = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH,0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        for (Map.Entry<String, List<JSONObject>> entry : finalResultObj.entrySet()) {
            OEDataRow categoryObjectValues = new OEDataRow();
            categoryObjectValues.put("categoryName", entry.getKey());

            double scoreanchieved = 0, target_for_month = 0;

            for (int i = 0; i < entry.getValue().size(); i++) {
                // Records with a null score add to neither total; for example scores 3, null and 2
                // with max scores 5, 5 and 4 give 5 achieved out of a target of 9.
                if(!(entry.getValue().get(i).get("score")).toString().equalsIgnoreCase("null")) {
                    scoreanchieved += entry.getValue().get(i).getDouble("score");
                    target_for_month += (entry.getValue().get(i).getDouble("max_score") * 1);
                    categoryObjectValues.put("type",entry.getValue().get(i).getString("type"));
                }
            }


            categoryObjectValues.put("totalAchieved", scoreanchieved);
            categoryObjectValues.put("totalTarget", target_for_month);
            categoriesDataList.add(categoryObjectValues);
        }
        // Horizontal scrolling lets the user swipe between category pages.
        headerViewPager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        KPICategoryHeaderAdapter adapter = new KPICategoryHeaderAdapter(mContext, false, headerViewPager, categoriesDataList);
        headerViewPager.setAdapter(adapter);
        // The header wraps around only when there are more than three categories; with three or
        // fewer it stops at both ends.
        if(categoriesDataList.size()>3) {
            headerViewPager.setInfiniteLoop(true);
        }else{
            headerViewPager.setInfiniteLoop(false);
        }
        // Only the header text and list are handled here. The lines below always read the first category.
        if(categoriesDataList.size()>0)
            categoryHeader.setText(categoriesDataList.get(0).getString("categoryName").toUpperCase());
        else {
            categoryHeader.setText("");
            categoryDetailListView.setAdapter(null);
        }
        String clickedCategory = categoriesDataList.get(0).getString("categoryName");
        List<JSONObject> detailObject = finalResultObj.get(clickedCategory);


        // Same merge per kpi as the page listener, except a null score keeps the running total and
        // a first null score is stored as 0.
        Map<String, OEDataRow> result = new HashMap<>();
        for (JSONObject jsonObject : detailObject) {

            if (result.containsKey(jsonObject.getString("kpi"))) {
                OEDataRow scoreObj = result.get(jsonObject.getString("kpi"));
                double scoreVal;
                if(!(jsonObject.get("score")).toString().equalsIgnoreCase("null")) {
                    scoreVal = (scoreObj.getDouble("score"));
                    double existscoreVal = (jsonObject.getDouble("score"));
                    scoreVal = scoreVal + existscoreVal;
                }else{
                    scoreVal = (scoreObj.getDouble("score"));
                }
                double maxscoreVal = (scoreObj.getDouble("max_score"));
                double existmaxscoreVal = (jsonObject.getDouble("max_score"));
                maxscoreVal = maxscoreVal + existmaxscoreVal;
                scoreObj.put("score",scoreVal);
                scoreObj.put("max_score",maxscoreVal);
            } else {
                OEDataRow scoreObj = new OEDataRow();
                scoreObj.put("kpi_name", jsonObject.getString("kpi"));
                if(!(jsonObject.get("score")).toString().equalsIgnoreCase("null")) {
                    scoreObj.put("score", jsonObject.getDouble("score"));
                }else{
                    scoreObj.put("score", 0);
                }
                scoreObj.put("max_score",jsonObject.getDouble("max_score"));
                scoreObj.put("kpi_desc",jsonObject.getString("kpi_desc"));
                scoreObj.put("type",jsonObject.getString("type"));
                result.put(jsonObject.getString("kpi"), scoreObj);
            }
        }
        // As in the page listener, this empties the list held in finalResultObj, which is then
        // refilled with one merged row per KPI.
        detailObject.clear();

        for (Map.Entry<String, OEDataRow> entry : result.entrySet()) {
            JSONObject scoreCard = new JSONObject();
            scoreCard.put("kpi_name",entry.getValue().getString("kpi_name"));
            scoreCard.put("score",entry.getValue().getString("score") );
            scoreCard.put("max_score",entry.getValue().getString("max_score") );
            scoreCard.put("kpi_desc",entry.getValue().getString("kpi_desc") );
            scoreCard.put("type",entry.getValue().getString("type"));
            detailObject.add(scoreCard);
        }

        // The first category's merged rows become the initial list, matching the header text set
        // above.
        kpiItemsAdapter = new KPIItemsAdapter(mContext, detailObject,kpiResult);
        categoryDetailListView.setAdapter(kpiItemsAdapter);

    }

    /**
     * Supplies no database helper and no drawer menu entries for this screen.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


}
