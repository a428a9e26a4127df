/*
 * Shows a key performance indicator summary for one user, team and period inside a fragment.
 * onCreateView takes the period, user, territory, team and plan from the arguments or from the
 * current user's defaults, shows the period name, wires the previous and next buttons and calls
 * fetchKPIData. fetchKPIData runs fetchKPIDataForUser through PerformAsyncTask. That method posts
 * member ids, territory ids and period dates to the server method kpiReportV2, turns each returned
 * record into a row and may cache it in ReportsDB. LoadData then picks the row for the plan and
 * the user or territory and fills the result, master and score sections. Moving to another period
 * changes period_id and repeats the fetch.
 */
package com.renroza.salesdiary.kpi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.keyperformanceindex.KPILeaderBoard;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold the inflated views and the filter ids. onCreateView sets period_id, user_id,
 * team_id, territory_id and plan_id once. Only period_id changes afterwards, through the previous
 * and next buttons.
 */
public class KPISummary extends BaseFragment {
    View mView;
    TextView tvDate;
    /**
     * Period whose data is shown. fetchKPIData reads this row again from JcPeriodDB on every
     * fetch, so this id alone decides the dates sent to the server.
     */
    int period_id;
    LinearLayout layoutFrequency;
    LinearLayout layoutNext, layoutPrevious;
    Calendar cal;
    TextView tvViewMore;
    LinearLayout scoreLyt;
    LinearLayout resultLyt;
    LinearLayout masterLyt;
    RecyclerView masterGrid, resultGrid;
    RecyclerView scoreProgress;
    TextView tvHeading;
    TextView tvProgress;
    ImageView indicator;
    LinearLayout redirectionLyt;
    RoundCornerProgressBar progress;
    TextView tvAchieved, tvTarget;
    LinearLayout grid_item_layout;
    LinearLayout scoreItemsLyt;
    ImageView rankIndicator;
    TextView subValue, lastRank;
    SharedPreferences mPref = null;

    /**
     * Dates of the shown period, copied from the period row; they stay empty strings until a row
     * is read.
     */
    String start_date = "", end_date = "";
    Bundle bundle;
    /**
     * user_id and team_id shape the server request. plan_id, together with user_id or
     * territory_id, selects the record LoadData displays. territory_id stays 0 when neither the
     * arguments nor the user's territory list supply one.
     */
    int user_id, territory_id, team_id, plan_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read before the view is built. Each id below comes from them only when the
        // key is present and its value is above zero; otherwise a default is used.
        bundle = getArguments();
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.kpi_summary, container, false);
        tvDate = mView.findViewById(R.id.tvDate);
        layoutFrequency = mView.findViewById(R.id.layoutFrequency);
        layoutNext = mView.findViewById(R.id.layoutNext);
        layoutPrevious = mView.findViewById(R.id.layoutPrevious);
        tvViewMore = mView.findViewById(R.id.tvViewMore);
        scoreLyt = mView.findViewById(R.id.scoreLyt);
        resultLyt = mView.findViewById(R.id.resultLyt);
        masterLyt = mView.findViewById(R.id.masterLyt);
        masterGrid = mView.findViewById(R.id.masterGrid);
        resultGrid = mView.findViewById(R.id.resultGrid);
        scoreProgress = mView.findViewById(R.id.scoreProgress);
        tvHeading = mView.findViewById(R.id.tvHeading);
        tvProgress = mView.findViewById(R.id.tvProgress);
        indicator = mView.findViewById(R.id.indicator);
        redirectionLyt = (LinearLayout) mView.findViewById(R.id.redirectionLyt);
        progress = mView.findViewById(R.id.progress);
        tvAchieved = mView.findViewById(R.id.tvAchieved);
        tvTarget = mView.findViewById(R.id.tvTarget);
        grid_item_layout = mView.findViewById(R.id.grid_item_layout);
        scoreItemsLyt = mView.findViewById(R.id.scoreItemsLyt);
        rankIndicator = mView.findViewById(R.id.rankIndicator);
        subValue = mView.findViewById(R.id.subValue);
        lastRank = mView.findViewById(R.id.lastRank);

        // The score details start expanded, so the toggle label starts as "View Less" to match the
        // text the click handler compares against.
        scoreItemsLyt.setVisibility(View.VISIBLE);
        tvViewMore.setText("View Less");
        if (bundle != null) {
            if (bundle.containsKey("period_id") && bundle.getInt("period_id") > 0)
                period_id = bundle.getInt("period_id");
            else
                period_id = JcPeriodDB.getMonthPeriodId(mContext);
            if (bundle.containsKey("user_id") && bundle.getInt("user_id") > 0)
                user_id = bundle.getInt("user_id");
            else
                user_id = OEUser.current(mContext).getUserId();
            if (bundle.containsKey("territory_id") && bundle.getInt("territory_id") > 0)
                territory_id = bundle.getInt("territory_id");
            else
            {
                try
                {
                    // Without a territory argument, the first of the user's territory ids is used
                    // and an empty list leaves territory_id at 0. Any failure here is rethrown
                    // unchecked, which aborts building the view.
                    List<Object> territoryIDs = new ResTerritoryDB(mContext).getMyTerritoryIDs();
                    if (territoryIDs.size() > 0) {
                        territory_id = (int) territoryIDs.get(0);
                    }
                }catch (Exception ce){
                    throw new RuntimeException(ce);
                }
            }
            if (bundle.containsKey("team_id") && bundle.getInt("team_id") > 0)
                team_id = bundle.getInt("team_id");
            else
                team_id = OEUser.current(mContext).getDefaultTeam();
            if (bundle.containsKey("plan_id") && bundle.getInt("plan_id") > 0)
                plan_id = bundle.getInt("plan_id");
            else
                plan_id = 1;
        } else {
            // Without arguments, territory_id stays 0 and plan_id takes the same default of 1
            // used above.
            plan_id = 1;
            period_id = JcPeriodDB.getMonthPeriodId(mContext);
            team_id = OEUser.current(mContext).getDefaultTeam();
            user_id = OEUser.current(mContext).getUserId();
        }
        // Shows the period name and keeps its dates. If the row cannot be read, the exception is
        // only printed and the label and dates stay as they were.
        try {
            JcPeriodDB periodDB = new JcPeriodDB(mContext);
            OEDataRow row = periodDB.select(period_id);
            tvDate.setText(row.getString("name"));
            start_date = row.getString("start_date");
            end_date = row.getString("end_date");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Errors from the period handlers are printed rather than thrown out of the click
        // callback.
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
        try {
            // The first fetch starts here, using the ids resolved above.
            fetchKPIData();
            tvViewMore.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The toggle state lives only in the label text, compared without regard to
                    // case. "View More" means the items are hidden; any other text means they are
                    // shown.
                    if (tvViewMore.getText().toString().equalsIgnoreCase("View More")) {
                        tvViewMore.setText("View Less");
                        scoreItemsLyt.setVisibility(View.VISIBLE);
                    } else {
                        tvViewMore.setText("View More");
                        scoreItemsLyt.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mView;
    }

    /**
     * Runs the report fetch through PerformAsyncTask. The first callable stores the list from
     * fetchKPIDataForUser, and the second hands that list to LoadData. A one-element array lets
     * both anonymous callables share the list, because captured locals must be effectively final.
     * It starts as an empty list, so LoadData sees no rows if the first callable never assigns it.
     */
    private void fetchKPIData() {
        final List<OEDataRow>[] result = new List[]{new ArrayList<>()};
        PerformAsyncTask(mContext, "Fetching KPI Summary", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The period row is read inside the task rather than passed in, so the fetch uses
                // whatever period_id holds when the task runs.
                JcPeriodDB periodDB = new JcPeriodDB(mContext);
                OEDataRow row = periodDB.select(period_id);
                result[0] = fetchKPIDataForUser(user_id, team_id, row, mContext);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                LoadData(result[0]);
                return null;
            }
        });
    }

    /**
     * Moves to the period linked by prev_id, updates the label and dates, and fetches again. If
     * the current row has no prev_id field, an alert is shown and period_id is left unchanged.
     */
    private void frequencyPrevious() throws Exception {
        JcPeriodDB periodDB = new JcPeriodDB(mContext);
        OEDataRow row = periodDB.select(period_id);
        if (row.hasField("prev_id")) {
            period_id = row.getM2ORecord("prev_id").getID();
            OEDataRow periodRow = row.getM2ORecord("prev_id").browse();
            tvDate.setText(periodRow.getString("name"));
            start_date = periodRow.getString("start_date");
            end_date = periodRow.getString("end_date");
            // The final period_id comes from the browsed row's own id field.
            period_id = periodRow.getInt("id");
            fetchKPIData();
        } else {
            ShowAlertDialog(mContext, "Period not Found", "Previous period not Found");
        }
    }

    /**
     * Works like frequencyPrevious but follows next_id. It also shows the alert when the current
     * period row itself cannot be found.
     */
    private void frequencyNext() throws Exception {
        JcPeriodDB periodDB = new JcPeriodDB(mContext);
        OEDataRow row = periodDB.select(period_id);
        if (row != null) {
            if (row.hasField("next_id")) {
                period_id = row.getM2ORecord("next_id").getID();
                OEDataRow periodRow = row.getM2ORecord("next_id").browse();
                tvDate.setText(periodRow.getString("name"));
                start_date = periodRow.getString("start_date");
                end_date = periodRow.getString("end_date");
                period_id = periodRow.getInt("id");
                fetchKPIData();
            } else {
                ShowAlertDialog(mContext, "Period not Found", "Next period not Found");
            }
        } else {
            ShowAlertDialog(mContext, "Period not Found", "Next period not Found");
        }
    }

    @Override
    protected String setFragmentTitle() {
        return "KPI Summary";
    }

    /**
     * No database helper and no drawer entries are supplied by this fragment.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }


    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
    /**
     * Builds and sends the kpiReportV2 request for one user and period, then turns each record of
     * the reply's data array into a row. Each row has type, last_updated and analysis_data, which
     * holds one record as JSON text. Rows are also written to ReportsDB only for the current user,
     * the selected team and the current month period; other requests are just returned. Any
     * failure is logged, and the rows built so far, possibly none, are returned. Being static, it
     * uses only its arguments and the given context.
     */
    public static List<OEDataRow> fetchKPIDataForUser(int user_id,int team_id, OEDataRow period,Context mContext)
    {
        List<OEDataRow> analysis_arr=new ArrayList<>();
        OEDataRow analysis;
        try
        {
            String url = "mobile_reports";
            String method = "kpiReportV2";
            String raw_type = "kpiReportV2";

            // The previous period is looked up first; its dates are sent only when it is not null.
            OEDataRow prev_period = period.getM2ORecord("prev_id").browse();
            ReportsDB db = new ReportsDB(mContext);
            OdooSyncResponse response = new OdooSyncResponse();
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            JSONObject object = new JSONObject();
            // Team leads send the territories of team_id; other users send only their own.
            object.put("territory_ids", new SalesTeamDB(mContext).CheckisTeamLead(user_id) ?
                    new ResUsersDB(mContext).GetTeamTerritoryIds(team_id) :
                    new ResUsersDB(mContext).GetUserTerritoryIds(user_id));
            List<Integer> ids = new ArrayList<>();
            // For a team lead, member_ids holds the id of each row from
            // getChildTeamMembers(team_id); otherwise it holds just user_id. A lead with no child
            // members sends an empty list.
            if (salesTeamDB.CheckisTeamLead(user_id)) {
                for (OEDataRow r : salesTeamDB.getChildTeamMembers(team_id)) {
                    ids.add(r.getInt("id"));
                }
            }
            else
                ids.add(user_id);

            object.put("member_ids", ids);

            object.put("start_date", period.getString("start_date"));
            object.put("end_date", period.getString("end_date"));
            if (prev_period != null) {
                object.put("prev_start_date", prev_period.getString("start_date"));
                object.put("prev_end_date", prev_period.getString("end_date"));

            }

            // Calls kpiReportV2 under mobile_reports with the JSON built above. The reply is read
            // back through response.get().
            response = new AppScope(mContext).getServerInstance().callCustomMethod(url, method, object, null, null,
                    null, response);

            // This is the team the request is compared with for caching. For a team lead, it is
            // the id of the first sales team row whose user_id is this user; otherwise it is the
            // current user's default team. If no row matches, get(0) throws and the outer catch
            // returns the empty list.
            int selected_employee_team = salesTeamDB.CheckisTeamLead(user_id) ? salesTeamDB.selectRaw("user_id = " + user_id).get(0).getInt("id") : OEUser.current(mContext).getDefaultTeam();
            OdooResult result = response.get().result;
            // With no result, the method returns an empty list, caches nothing and sends no
            // broadcast.
            if (result == null) {
                return analysis_arr;
            }
            try {

                List<OEDataRow> reports = db.selectRaw("type = '" + raw_type + "'");
                // The caching rule used below has three parts: the request is for the current
                // user, team_id equals selected_employee_team, and the period is the current month
                // period. Example: viewing last month gives month_period_id different from the
                // period id, so nothing is deleted or written.
                int month_period_id = JcPeriodDB.getMonthPeriodId(mContext);

                // Under the caching rule, and only when such rows exist, old kpiReportV2 rows are
                // cleared before new ones are written. The cache then holds only the latest reply.
                if (reports.size() > 0 && team_id == selected_employee_team && user_id == OEUser.current(mContext).getUserId() &&
                        month_period_id == period.getInt("id")) {
                    db.ExecuteQuery(" Delete from report where type = '" + raw_type + "'");
                }
                // One timestamp, in local time with an English locale, stamps every row from this
                // reply.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                String mLocalDateTime = df.format(new Date());
                if (result.has("data")) {
                    try {
                        JSONArray the_json_array = result.getJSONArray("data");
                        int size = the_json_array.length();
                        if (size > 0) {

                            // a failing record stops the loop; the rows added so far are kept
                            for (int i = 0; i < the_json_array.length(); i++) {
                                // Each record is kept as its JSON text; LoadData parses it back
                                // with getJSON.
                                String analysis_str = the_json_array.getJSONObject(i).toString();
                                if (team_id == selected_employee_team && user_id == OEUser.current(mContext).getUserId() &&
                                        month_period_id == period.getInt("id")) {
                                    OEValues values = new OEValues();
                                    values.put("type",
                                            raw_type);
                                    values.put("last_updated", mLocalDateTime);
                                    values.put("analysis_data", analysis_str);
                                    db.create(values);
                                }
                                analysis = new OEDataRow();
                                analysis.put("type",
                                        raw_type);
                                analysis.put("last_updated", mLocalDateTime);
                                analysis.put("analysis_data", analysis_str);
                                analysis_arr.add(analysis);
                            }
                        } else {

                            // An empty data array still yields one row with empty analysis_data.
                            // That row is always returned and, under the caching rule, also
                            // stored.
                            if (team_id == selected_employee_team && user_id == OEUser.current(mContext).getUserId() &&
                                    month_period_id == period.getInt("id")) {
                                OEValues values = new OEValues();
                                values.put("type",
                                        raw_type);
                                values.put("last_updated", mLocalDateTime);
                                values.put("analysis_data", "");
                                db.create(values);
                            }
                            analysis = new OEDataRow();
                            analysis.put("type",
                                    raw_type);
                            analysis.put("last_updated", mLocalDateTime);
                            analysis.put("analysis_data", "");
                            analysis_arr.add(analysis);
                        }
                    } catch (Exception e) {
                        // Unlike the empty-array case, no placeholder row is added to the returned
                        // list here. Only the cache gets one, and only under the caching rule.
                        if (team_id == selected_employee_team && user_id == OEUser.current(mContext).getUserId() &&
                                month_period_id == period.getInt("id")) {
                            OEValues values = new OEValues();
                            values.put("type",
                                   raw_type);
                            values.put("last_updated", mLocalDateTime);
                            values.put("analysis_data", "");
                            db.create(values);
                        }
                        e.printStackTrace();
                    }
                }
                // The SYNC_FINISH broadcast with status analysis_updated is sent after the data
                // handling, even when that handling failed inside its own catch. setPackage limits
                // delivery to this app's package.
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.putExtra("status", "analysis_updated");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
            } catch (Exception e) {
                aLog.debug(e.getMessage());
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            aLog.error(e);
            e.printStackTrace();
        }
        return analysis_arr;
    }

    /**
     * Picks one KPI record from the rows and fills the three sections from its value_json array.
     * With no matching record, kpi_values stays an empty object and the result, master and score
     * sections are all hidden.
     */
    private void LoadData(List<OEDataRow> response) throws JSONException {
        List<OEDataRow> masterItems = new ArrayList<>();
        double achieved = 0, target = 0;
        JSONObject kpi_values = new JSONObject();

        // Rows are checked in order and the loop stops at the first match. Within one row, the
        // plan plus salesman test comes before the plan plus territory test. Fields holding the
        // text "null" are ruled out before getInt, so they never match.
        for (OEDataRow row : response) {
            if (row.hasField("analysis_data"))
            {
                if (row.getJSON("analysis_data").has("plan_id") && !row.getJSON("analysis_data").getString("plan_id").equalsIgnoreCase("null") && row.getJSON("analysis_data").getInt("plan_id") == plan_id && row.getJSON("analysis_data").has("salesman_id") && !row.getJSON("analysis_data").getString("salesman_id").equalsIgnoreCase("null") && row.getJSON("analysis_data").getInt("salesman_id") == user_id) {
                    kpi_values = row.getJSON("analysis_data");
                    break;
                }else if (row.getJSON("analysis_data").has("plan_id") && !row.getJSON("analysis_data").getString("plan_id").equalsIgnoreCase("null") && row.getJSON("analysis_data").getInt("plan_id") == plan_id && row.getJSON("analysis_data").has("territory_id") && !row.getJSON("analysis_data").getString("territory_id").equalsIgnoreCase("null") && row.getJSON("analysis_data").getInt("territory_id") == territory_id) {
                    kpi_values = row.getJSON("analysis_data");
                    break;
                }
            }
        }

        List<OEDataRow> resultItems = new ArrayList<>();

        List<OEDataRow> scoreItems = new ArrayList<>();
        // Each value_json entry is handled by its kpi_type: master, result or score. Other types,
        // and entries missing the keys required for their type, are skipped.
        if(kpi_values.has("value_json")) {
            for (int i = 0; i < kpi_values.getJSONArray("value_json").length(); i++) {
                // This plan check depends only on kpi_values. Either every entry passes it, or,
                // when plan_id differs, every entry is skipped.
                if (kpi_values.has("plan_id") && kpi_values.getInt("plan_id") != plan_id)
                    continue;
                JSONObject kpi_detail = kpi_values.getJSONArray("value_json").getJSONObject(i);
                // Requiring attribute_json text longer than four characters excludes an empty
                // object "{}" and the text "null".
                if (kpi_detail.has("kpi_type") && kpi_detail.getString("kpi_type").equalsIgnoreCase("master") &&
                        kpi_detail.has("attribute_json") && kpi_detail.has("attribute_json")
                        && kpi_detail.getString("attribute_json").length() > 4) {
                    JSONObject attr_json = kpi_detail.getJSONObject("attribute_json");
                    Iterator<String> iterator = attr_json.keys();
                    // Each key of attribute_json becomes one master tile labelled with that key.
                    // Values that parse as doubles go through MathHelper.round; other values are
                    // shown as given.
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = attr_json.getString(key);
                        OEDataRow masterItem = new OEDataRow();
                        if (isDouble(value)) {
                            masterItem.put("value", MathHelper.round(value));
                        }
                        else {
                            masterItem.put("value", value);
                        }

                        masterItem.put("label", key);
                        masterItem.put("value_colour", "#2d2d2d");
                        masterItem.put("label_colour", "#585858");
                        masterItems.add(masterItem);
                    }
                } else if (kpi_detail.has("kpi_type") && kpi_detail.getString("kpi_type").equalsIgnoreCase("result") &&
                        kpi_detail.has("kpi_result_value")) {
                    // A result entry needs kpi_name. Rank fields are added only when kpi_ranked is
                    // true, and rank and previous_rank are each copied only when they are not the
                    // text "null".
                    if (kpi_detail.has("kpi_name")) {
                        OEDataRow item = new OEDataRow();
                        item.put("label", kpi_detail.getString("kpi_name"));
                        item.put("value", kpi_detail.getDouble("kpi_result_value"));
                        if (kpi_detail.has("kpi_ranked") && !kpi_detail.getString("kpi_ranked").equalsIgnoreCase("null") && kpi_detail.getBoolean("kpi_ranked")) {
                            if (kpi_detail.has("rank") && !kpi_detail.getString("rank").equalsIgnoreCase("null")) {
                                item.put("sub_value", "Rank: " + kpi_detail.getInt("rank"));
                                item.put("rank", kpi_detail.getInt("rank"));
                            }
                            if (kpi_detail.has("previous_rank") && !kpi_detail.getString("previous_rank").equalsIgnoreCase("null")) {
                                item.put("prev_rank", kpi_detail.getInt("previous_rank"));
                            }
                            item.put("kpi_code", kpi_detail.getString("kpi_code"));
                        }
                        item.put("value_colour", "#2d2d2d");
                        item.put("label_colour", "#585858");
                        resultItems.add(item);
                    }
                } else if (kpi_detail.has("kpi_type") && kpi_detail.getString("kpi_type").equalsIgnoreCase("score") &&
                        kpi_detail.has("kpi_result_score") && kpi_detail.has("kpi_name")) {
                    OEDataRow item = new OEDataRow();
                    item.put("name", kpi_detail.getString("kpi_name"));
                    // A score counts only when kpi_result_score and kpi_max_score are both present
                    // and not "null". Because optString defaults to "null", a missing max score is
                    // treated as null. Each kept item adds to the totals; for example, scores 8/10
                    // and 22/30 give achieved 30 and target 40.
                    if (!kpi_detail.optString("kpi_result_score", "null").equalsIgnoreCase("null") && !kpi_detail.optString("kpi_max_score", "null").equalsIgnoreCase("null")) {
                        item.put("score", kpi_detail.getDouble("kpi_result_score"));
                        item.put("max_score", kpi_detail.getDouble("kpi_max_score"));
                        scoreItems.add(item);
                        achieved += item.getDouble("score");
                        target += item.getDouble("max_score");
                    }


                }
            }
        }
        // Results use a two-column grid, master values a three-column grid and scores a vertical
        // list. Each section is hidden when it has no items.
        if (resultItems.size() > 0) {

            resultLyt.setVisibility(View.VISIBLE);
            KPIResultValueAdapter adapter = new KPIResultValueAdapter(mContext, resultItems, period_id,true);
            resultGrid.setAdapter(adapter);
            resultGrid.setLayoutManager(new GridLayoutManager(mContext, 2));
            resultGrid.setHasFixedSize(false);
            resultGrid.setNestedScrollingEnabled(false);
            adapter.notifyDataSetChanged();
            adapter.setData(resultItems);
        } else {
            resultLyt.setVisibility(View.GONE);
        }
        if (masterItems.size() > 0) {
            masterLyt.setVisibility(View.VISIBLE);
            KPIMasterValueAdapter adapter = new KPIMasterValueAdapter(mContext, masterItems, period_id,true);
            masterGrid.setAdapter(adapter);
            masterGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
            masterGrid.setHasFixedSize(false);
            masterGrid.setNestedScrollingEnabled(false);
            adapter.notifyDataSetChanged();
            adapter.setData(masterItems);
        } else {
            masterLyt.setVisibility(View.GONE);
        }

        if (scoreItems.size() > 0) {
            int curr_rank = 0, last_rank = 0;

            // The overall ranks come from the first response row; a missing key leaves a rank at
            // 0. scoreItems can only be filled when response has rows, so get(0) always finds one.
            if (response.get(0).getJSON("analysis_data").has("current_rank")) {
                curr_rank = response.get(0).getJSON("analysis_data").getInt("current_rank");
            }
            if (response.get(0).getJSON("analysis_data").has("last_rank")) {
                last_rank = response.get(0).getJSON("analysis_data").getInt("last_rank");
            }

            // A current rank above the last rank shows the red down arrow; for example, 5 after 3
            // goes down. Equal ranks show a grey line with 2 px padding. A lower current rank,
            // such as 3 after 5, shows the green up arrow.
            if (curr_rank > last_rank) {
                rankIndicator.setImageResource(R.drawable.ic_red_down_arrow);
                rankIndicator.setPadding(0, 0, 0, 0);
            } else if (curr_rank == last_rank) {
                rankIndicator.setImageResource(R.drawable.ic_rounded_grey_line);
                rankIndicator.setPadding(2, 2, 2, 2);
            } else {
                rankIndicator.setImageResource(R.drawable.ic_green_up_arrow);
                rankIndicator.setPadding(0, 0, 0, 0);
            }
            // A rank of 0 hides its text. Without a last rank, both the last-rank label and the
            // arrow are hidden.
            if (curr_rank > 0) {
                subValue.setText("Rank:" + curr_rank);
                subValue.setVisibility(View.VISIBLE);
            } else
                subValue.setVisibility(View.GONE);
            if (last_rank > 0) {
                lastRank.setText("" + last_rank);
                lastRank.setVisibility(View.VISIBLE);
                rankIndicator.setVisibility(View.VISIBLE);
            } else {
                lastRank.setVisibility(View.GONE);
                rankIndicator.setVisibility(View.GONE);
            }
            // The totals are shown as Java's default double text, for example 30.0.
            tvAchieved.setText(achieved + "");
            tvTarget.setText(target + "");
            // The percentage is achieved*100/target; for example, 30 of 40 gives 75, shown as
            // "75%" in green with the like icon. From 50 to below 75 the colour is yellow, and
            // below 50 it is red, both with the dislike icon. If either total is 0, the bar shows
            // 0% in red and no division takes place.
            if (achieved > 0 && target > 0) {
                double div = (achieved * 100) / target;
                tvProgress.setText(Math.round(div) + "%");
                progress.setProgress((float) div);
                progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                if (div >= 75) {
                    tvProgress.setText(Math.round(div) + "%");
                    progress.setProgress((float) div);
                    indicator.setImageResource(R.drawable.ic_like);
                    tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    progress.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (div >= 50) {
                    tvProgress.setText(Math.round(div) + "%");
                    progress.setProgress((float) div);
                    indicator.setImageResource(R.drawable.ic_dislike);
                    tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    tvProgress.setText(Math.round(div) + "%");
                    progress.setProgress((float) div);
                    indicator.setImageResource(R.drawable.ic_dislike);
                    tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                }
            } else {
                tvProgress.setText("0%");
                progress.setProgress(0);
                indicator.setImageResource(R.drawable.ic_dislike);
                tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                tvAchieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            }
            // The handler reads the cache at click time. Leader board data is used only when
            // today's kpiResult row exists with analysis_data other than "{}" and today's
            // kpiLeaderBoardResult row also exists. Otherwise an empty string is passed as kpiData
            // to KPILeaderBoard, which opens as a child fragment.
            grid_item_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    String leader_board_data = "";
                    ReportsDB db = new ReportsDB(mContext);
                    // last_updated is compared by its date part with OEDate.getLocalDay(), so only
                    // rows written on the current local day match.
                    List<OEDataRow> history = db.selectRaw("type = 'kpiResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                    if (history.size() > 0 && !history.get(0).getString("analysis_data").equalsIgnoreCase("{}")) {
                        List<OEDataRow> leader_board = db.selectRaw("type = 'kpiLeaderBoardResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                        if (leader_board.size() > 0) {
                            leader_board_data = leader_board.get(0).getString("analysis_data");
                        }
                    }

                    Bundle args = new Bundle();
                    args.putString("kpiData", leader_board_data.toString());
                    KPILeaderBoard leaderBoard = new KPILeaderBoard();
                    new AppScope(mContext).main().startChildFragment(leaderBoard, args, true);
                }
            });
            redirectionLyt.setVisibility(View.VISIBLE);
            scoreLyt.setVisibility(View.VISIBLE);
            // The score list and the redirection row are shown only when at least one score was
            // kept.
            ScoreAdapter adapter = new ScoreAdapter(mContext, scoreItems, true);
            scoreProgress.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            scoreProgress.setLayoutManager(layoutManager);
            scoreProgress.setHasFixedSize(false);
            scoreProgress.setNestedScrollingEnabled(false);
            adapter.notifyDataSetChanged();
            adapter.setData(scoreItems);


        } else {
            scoreLyt.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether Double.parseDouble accepts the text. For example, "12.5" and "1e3" pass and
     * "12 kg" fails. parseDouble trims surrounding whitespace, and it also accepts "NaN" and
     * "Infinity".
     */
    public static boolean isDouble(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
