/*
 * Builds a configurable analysis screen from stored app configuration. The section of config named
 * by the link_json argument lists cards, and each card names one or more server report APIs and a
 * view_mode. onCreate resolves the user, team, partner and period from the arguments or from the
 * signed-in user. onCreateView reads that section into analysisJson, collects the distinct API
 * names and calls syncData. syncData hands PerformAsyncTask one callable that runs DownloadData,
 * which calls each API, caches some results in the report table and fills dataMap, and a second
 * callable that runs RenderPage, which builds a card per config entry from dataMap.
 */
package com.renroza.salesdiary.custom_analysis;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared fields carry the resolved ids and the parsed config between the lifecycle callbacks, the
 * download step and the render pass. period_id in particular is rewritten by syncData before each
 * download, and RenderPage and every click redirection read it afterwards.
 */
public class CustomPage extends BaseFragment {
    /**
     * User whose figures are requested: the member_id argument, else the signed-in user. The fetch
     * methods receive it as member_id and expand it to the child team members when that user is a
     * team lead.
     */
    private int userid;
    /**
     * Sales team id, taken from the team_id argument, from the lead's own team row, or from the
     * user's default team. It is passed to getChildTeamMembers and compared with the signed-in
     * user's team to decide caching.
     */
    private int team_id;
    /**
     * Period row id in JcPeriodDB. Its start_date and end_date bound every server request, and
     * when it equals the current month's period the cached report rows for the API may be
     * replaced.
     */
    private int period_id;
    /**
     * Sent as partner_id to the server and stored as res_id of cached report rows. It falls back
     * to the signed-in user's id when the argument is absent. A positive value enables caching for
     * views other than the user's own current-period view.
     */
    private int partner_id;
    /**
     * When true, checkSyncRequired reports that a sync is needed without looking at the cache;
     * onCreate resets it to false on each creation.
     */
    private boolean call_from_team = false;
    /**
     * Milliseconds passed to postDelayed before the pull-to-refresh indicator is hidden and the
     * sync restarts.
     */
    private int REFRESH_DELAY = 2;
    /**
     * The config section named by link_json. Both the API collection in onCreateView and
     * RenderPage iterate its keys in JSONObject order, so the order of the cards follows that
     * iteration.
     */
    private JSONObject analysisJson;
    /**
     * Comma-separated ids built in onCreate: either the lead's child team members or the single
     * user id, e.g. "4,7,9" or "12".
     */
    String user_ids = "";
    /**
     * Distinct API entries found in analysisJson, each an OEDataRow with "api" and an optional
     * "custom" flag set to true. checkSyncRequired iterates this list, while DownloadData rebuilds
     * its own local list.
     */
    List<OEDataRow> apis;
    LayoutInflater layoutInflater;
    LinearLayout containerLyt;
    ViewGroup viewGroup;
    List<OEGroup> oeGroupList;
    TextView tvAnalyticsHeading;
    OEDataRow userRow, teamrow;
    /**
     * Maps an API name to its rows. When loaded from the cache by checkSyncRequired, the newest
     * create_time comes first. RenderPage reads element 0 for most cards, and reads every element
     * for multigrid and multi_donut_graph.
     */
    HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();
    LinearLayout layoutMonth;
    List<OEDataRow> applicationRows;
    /**
     * Optional extra parameters from the param_json argument, forwarded as params_json to the
     * custom analysis server method. It stays null when the argument is missing or holds the text
     * "null".
     */
    JSONObject param_json;
    /**
     * Key of the config section to render. It is set only from the link_json argument, and
     * onCreate stops early with an alert when that argument is missing.
     */
    String link_json = "";

    @Override
    protected String setFragmentTitle() {
        return "Custom";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ReportsDB(context);
    }

    /**
     * Resolves ids before the view exists. Everything runs inside one try, so any exception stops
     * the remaining assignments and leaves the affected fields at their defaults (zero ids, empty
     * user_ids). Examples are unparsable param_json text or a team query with no rows.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        call_from_team = false;
        try {
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            Bundle bundle = getArguments();
            if (bundle != null) {
                // With arguments present, each missing key falls back independently. member_id and
                // partner_id fall back to the signed-in user's id, and team_id falls back to that
                // user's default team.
                if (bundle.containsKey("member_id")) {
                    userid = bundle.getInt("member_id");
                } else {
                    userid = OEUser.current(getActivity()).getUserId();
                }
                if (bundle.containsKey("partner_id")) {
                    partner_id = bundle.getInt("partner_id");
                } else {
                    partner_id = OEUser.current(getActivity()).getUserId();
                }
                if (bundle != null && bundle.containsKey("team_id")) {
                    team_id = bundle.getInt("team_id");
                } else {
                    team_id = OEUser.current(getActivity()).getDefaultTeam();
                }

                // link_json is mandatory. Without it an alert is shown and onCreate returns before
                // param_json, period_id and user_ids are set, so period_id stays 0.
                if (bundle.containsKey("link_json")) {
                    link_json = bundle.getString("link_json");
                } else {
                    BaseFragment.ShowAlertDialog(mContext, "Error", "Configuration Error, Kindly Contact Support Team");
                    return;
                }
                if (bundle.containsKey("param_json")) {
                    // The argument is compared with the literal text "null" before parsing, so
                    // that value leaves param_json null. Any other non-JSON text makes the
                    // JSONObject constructor throw, which ends setup through the outer catch.
                    if (!bundle.get("param_json").equals("null")) {
                        param_json = new JSONObject(bundle.getString("param_json"));
                    }
                }

                if (bundle.containsKey("period_id")) {
                    period_id = bundle.getInt("period_id");
                } else {
                    // Without an explicit period, the current month's period id from JcPeriodDB is
                    // used.
                    period_id = JcPeriodDB.getMonthPeriodId(mContext);
                }

            } else {

                // With no arguments at all, the screen shows the signed-in user. A team lead gets
                // the id of the first team row whose user_id is that user; everyone else gets
                // their default team. An empty query would make rows.get(0) throw and end setup.
                userid = OEUser.current(getActivity()).getUserId();
                if (salesTeamDB.CheckisTeamLead(userid)) {
                    List<OEDataRow> rows = salesTeamDB.selectRaw("user_id = " + userid);
                    team_id = rows.get(0).getInt("id");
                } else {
                    team_id = OEUser.current(getActivity()).getDefaultTeam();
                }
            }

            // user_ids lists the child team members only when three conditions hold together: a
            // positive team id, the manage-team module installed, and the user being a team lead.
            // Otherwise it holds just the user's own id.
            boolean is_teamlead = false;
            is_teamlead = salesTeamDB.CheckisTeamLead(userid);
            if (team_id > 0 && ModulesConfig.IsInstalled("module_manage_team", getActivity()) && is_teamlead) {
                List<OEDataRow> dataRowsok = salesTeamDB.getChildTeamMembers(team_id);
                for (OEDataRow oeDataRow : dataRowsok) {
                    // Ids are joined with commas, the first without a leading comma. For example,
                    // members 4, 7 and 9 give "4,7,9".
                    if (user_ids.equalsIgnoreCase(""))
                        user_ids = oeDataRow.getString("id");
                    else
                        user_ids = user_ids + "," + oeDataRow.getString("id");

                }
            } else {
                user_ids = userid + "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflater and container are kept in fields because RenderPage inflates every card
        // later, after the download, and uses the same parent for layout params.
        View rootView = inflater.inflate(R.layout.custom_page, container, false);
        this.layoutInflater = inflater;
        this.viewGroup = container;

        containerLyt = rootView.findViewById(R.id.containerLyt);
        // Cleared so the container starts empty before the first render.
        containerLyt.removeAllViews();
        final PullToRefreshView mPullToRefreshView = (PullToRefreshView) rootView.findViewById(R.id.pull_to_refresh);

        try {
            ApplicationDB applicationDB = new ApplicationDB(mContext);
            applicationRows = applicationDB.select();
            // Only the first ApplicationDB row is consulted. Without a config_json field,
            // analysisJson stays null and apis is never created, but the refresh listener and sync
            // below still run.
            if (applicationRows.size() > 0 && applicationRows.get(0).hasField("config_json")) {
                JSONObject data = applicationRows.get(0).getJSON("config_json");
                // getJSONObject throws when the config has no section named link_json. The catch
                // below then skips the refresh listener and the initial sync, so the page stays
                // empty.
                analysisJson = data.getJSONObject(link_json);
                if (analysisJson.length() > 0) {
                    apis = new ArrayList<>();

                    // Collects API names from two entry shapes: an entry with its own "api", or an
                    // entry with a "data" array whose items carry "api". Duplicates are dropped by
                    // name, keeping the first occurrence and its custom flag. For example,
                    // {a:{api:"x"}, b:{data:[{api:"x"},{api:"y",custom:true}]}} gives [x,
                    // y(custom)]. An entry that has "api" is not searched for a "data" array.
                    Iterator iterator = analysisJson.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject json = analysisJson.getJSONObject(key);
                        if (json.has("api")) {
                            OEDataRow row = new OEDataRow();
                            row.put("api", json.getString("api"));
                            // The custom flag is stored only when true, so later readers test
                            // hasField before getBoolean.
                            if (json.has("custom") && json.getBoolean("custom")) {
                                row.put("custom", true);
                            }
                            // A linear search over the entries collected so far keeps the list
                            // free of duplicate API names.
                            boolean exists = false;
                            for (OEDataRow apiRow : apis) {
                                if (Objects.equals(apiRow.getString("api"), row.getString("api"))) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                apis.add(row);
                            }
                        } else if (json.has("data")) {
                            JSONArray array = json.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                if (array.getJSONObject(i).has("api")) {
                                    OEDataRow row = new OEDataRow();
                                    row.put("api", array.getJSONObject(i).getString("api"));
                                    if (array.getJSONObject(i).has("custom") && array.getJSONObject(i).getBoolean("custom")) {
                                        row.put("custom", true);
                                    }
                                    boolean exists = false;
                                    for (OEDataRow apiRow : apis) {
                                        if (Objects.equals(apiRow.getString("api"), row.getString("api"))) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        apis.add(row);
                                    }
                                }

                            }
                        }

                    }
                }
            }

            // A pull waits REFRESH_DELAY ms, hides the refresh indicator, then reruns syncData
            // with the field values current at that moment, including any period_id written by an
            // earlier sync.
            mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPullToRefreshView.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mPullToRefreshView.setRefreshing(false);
                                    syncData(period_id, mContext, team_id, userid, partner_id);
                                }
                            }, REFRESH_DELAY);
                }
            });
            // The first sync starts as soon as the view is built. containerLyt stays empty until
            // RenderPage runs.
            syncData(period_id, mContext, team_id, userid, partner_id);

        } catch (Exception e) {
            e.printStackTrace();
        }


        return rootView;
    }

    /**
     * Returns true when call_from_team is set or when any collected API has no cached report rows.
     * Otherwise it has refilled dataMap with each API's cached rows, newest create_time first. The
     * early return leaves dataMap holding only the APIs checked before the missing one, and any
     * exception, including a null apis list, yields false.
     */
    private boolean checkSyncRequired() {
        try {
            if (call_from_team)
                return true;
            ReportsDB db = new ReportsDB(mContext);
            dataMap = new HashMap<>();
            for (OEDataRow oeDataRow : apis) {
                // sqlEscapeString wraps the API name in single quotes and doubles any embedded
                // quotes, so the name forms one SQL string literal in the WHERE clause.
                List<OEDataRow> oeDataRows = db.selectRaw("type = " + DatabaseUtils.sqlEscapeString(oeDataRow.getString("api")), " Order by create_time desc");
                if (oeDataRows.size() == 0) {
                    return true;
                } else {
                    dataMap.put(oeDataRow.getString("api"), oeDataRows);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The first Callable given to PerformAsyncTask downloads and the second calls RenderPage. The
     * current_month argument is written to period_id inside the first callable. That is how a
     * caller switches the period for both the request and later redirections.
     */
    public void syncData(Integer current_month, Context mContext, int team_id, int userid, int partner_id) {
        BaseFragment.PerformAsyncTask(mContext, "Syncing Analysis", new Callable<String>() {
            @Override
            public String call() throws Exception {
                period_id = current_month;
                // dataMap is replaced wholesale. A card whose API is absent from the new map
                // renders empty or is skipped, depending on its view_mode.
                dataMap = DownloadData(period_id, mContext, team_id, userid, partner_id);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                RenderPage();
                return null;
            }
        });
    }

    /**
     * Re-reads the config section and rebuilds its own API list the same way onCreateView does,
     * instead of using the apis field; the local apis and analysisJson shadow the fields. The APIs
     * are fetched one after another, and each result list is stored under its API name.
     */
    public HashMap<String, List<OEDataRow>> DownloadData(Integer period_id, Context mContext, int team_id, int member_id, int partner_id) {
        HashMap<String, List<OEDataRow>> dataHashMap = new HashMap<>();
        try {
            List<OEDataRow> apis = new ArrayList<>();

            List<OEDataRow> applicationRows;
            ApplicationDB applicationDB = new ApplicationDB(mContext);
            applicationRows = applicationDB.select();
            if (applicationRows.size() > 0 && applicationRows.get(0).hasField("config_json")) {
                JSONObject data = applicationRows.get(0).getJSON("config_json");
                JSONObject analysisJson = data.getJSONObject(link_json);
                if (analysisJson.length() > 0) {
                    Iterator iterator = analysisJson.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject json = analysisJson.getJSONObject(key);
                        if (json.has("api")) {
                            OEDataRow row = new OEDataRow();
                            row.put("api", json.getString("api"));
                            if (json.has("custom") && json.getBoolean("custom")) {
                                row.put("custom", true);
                            }
                            boolean exists = false;
                            for (OEDataRow apiRow : apis) {
                                if (Objects.equals(apiRow.getString("api"), row.getString("api"))) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                apis.add(row);
                            }
                        } else if (json.has("data")) {
                            JSONArray array = json.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                if (array.getJSONObject(i).has("api")) {
                                    OEDataRow row = new OEDataRow();
                                    row.put("api", array.getJSONObject(i).getString("api"));
                                    if (array.getJSONObject(i).has("custom") && array.getJSONObject(i).getBoolean("custom")) {
                                        row.put("custom", true);
                                    }
                                    boolean exists = false;
                                    for (OEDataRow apiRow : apis) {
                                        if (Objects.equals(apiRow.getString("api"), row.getString("api"))) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        apis.add(row);
                                    }
                                }

                            }
                        }

                    }
                }
            }

            // Custom entries go to FetchCustomAnalysisData together with param_json. The others go
            // to FetchAnalysisData, which uses the API name as the server method. If an exception
            // escapes during this loop, the returned map holds the APIs fetched so far; if it
            // escapes earlier, the map is empty.
            dataHashMap = new HashMap<>();
            for (OEDataRow oeDataRow : apis) {
                if (oeDataRow.hasField("custom") && oeDataRow.getBoolean("custom")) {

                    List<OEDataRow> oeDataRows = FetchCustomAnalysisData(mContext, period_id, team_id, member_id, oeDataRow.getString("api"), param_json, partner_id);
                    dataHashMap.put(oeDataRow.getString("api"), oeDataRows);
                } else {
                    List<OEDataRow> oeDataRows = FetchAnalysisData(mContext, period_id, team_id, member_id, oeDataRow.getString("api"), partner_id);
                    dataHashMap.put(oeDataRow.getString("api"), oeDataRows);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataHashMap;
    }


    /**
     * Requests one custom analysis from the server and returns its rows as OEDataRows with type,
     * last_updated and analysis_data. Each element of the "custom_analysis" result array becomes
     * one row holding that element's JSON text. Failures are logged, and whatever rows were built
     * so far are returned.
     */
    public static List<OEDataRow> FetchCustomAnalysisData(Context mContext, int period_id, int team_id, int member_id, String api, JSONObject param_json, int partner_id) {
        List<OEDataRow> dataRows = new ArrayList<>();

        try {
            JSONObject dataJson = null;
            ReportsDB db = new ReportsDB(mContext);

            OdooSyncResponse response = new OdooSyncResponse();
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
            // Period row supplying start_date and end_date; the request sends them as stored.
            OEDataRow oeDataRow1 = jcPeriodDB.select(period_id);
            JSONObject params = new JSONObject();
            // member_ids is the list of child team members of team_id when member_id is a team
            // lead. Otherwise it is a one-element list holding member_id, e.g. [15].
            List<Integer> user_ids = new ArrayList();
            if (salesTeamDB.CheckisTeamLead(member_id)) {
                List<OEDataRow> dataRowsok = salesTeamDB.getChildTeamMembers(team_id);
                for (OEDataRow oeDataRow : dataRowsok) {
                    user_ids.add(oeDataRow.getInt("id"));
                }
            } else {
                user_ids.add(member_id);
            }
            ResUsersDB db1 = new ResUsersDB(mContext);
            // The territory ids come from member_id alone, even when member_ids is expanded to the
            // whole team.
            List<Object> territories = db1.GetUserTerritoryIds(member_id);
            params.put("territory_ids", territories);
            params.put("api_name", api);
            params.put("member_ids", user_ids);
            params.put("start_date", oeDataRow1.getString("start_date"));
            params.put("end_date", oeDataRow1.getString("end_date"));
            params.put("params_json", param_json);
            params.put("partner_id", partner_id);

            AppScope appScope = new AppScope(mContext);
            // Every custom API goes through the same server method, custom_analysis_v3 on
            // mobile_reports, with the API name carried inside params as api_name.
            OdooSyncResponse data = appScope.getServerInstance().callCustomMethod("mobile_reports", "custom_analysis_v3", params, null, null, null, response);

            // team_id_admin is derived the same way as onCreate's no-argument path: the lead's own
            // team id, or the signed-in user's default team. Comparing it with team_id below tells
            // whether the request is for the signed-in user's own view.
            int team_id_admin = 0;
            if (salesTeamDB.CheckisTeamLead(member_id)) {
                List<OEDataRow> rows = salesTeamDB.selectRaw("user_id = " + member_id);
                team_id_admin = rows.get(0).getInt("id");
            } else {
                team_id_admin = OEUser.current(mContext).getDefaultTeam();
            }
            OdooResult result = data.get().result;

            // A null result returns the empty list before any cache change and without the
            // SYNC_FINISH broadcast.
            if (result == null)
                return dataRows;

            try {
                // The existence check counts rows of this type for any res_id. The delete,
                // however, removes only rows whose res_id equals partner_id, so cached rows for
                // other partners stay in place.
                List<OEDataRow> dataRows1 = db.selectRaw("type = " + DatabaseUtils.sqlEscapeString(api));
                int current_month = JcPeriodDB.getMonthPeriodId(mContext);
                // cached rows are replaced only for the current period
                if (dataRows1.size() > 0 && current_month == period_id) {
                    db.ExecuteQuery(" Delete from report where type = " + DatabaseUtils.sqlEscapeString(api) + "  and res_id = " + partner_id);
                }

                // Locale.ENGLISH keeps ASCII digits in the timestamp whatever the device locale.
                // Every row from this call shares this one time.
                String syncTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
                if (result.has("custom_analysis")) {
                    try {
                        JSONArray dataArray = result.getJSONArray("custom_analysis");
                        if (dataArray.length() > 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                dataJson = dataArray.getJSONObject(i);

                                String analysis_data = dataJson.toString();
                                // Caching rule: rows are stored when the request is for the
                                // signed-in user's own team and user in the current period;
                                // otherwise they are stored only when partner_id is positive. For
                                // example, a lead viewing member 15 in a past period with
                                // partner_id 0 gets rows back, but nothing is written.
                                if ((team_id == team_id_admin && member_id == OEUser.current(mContext).getUserId()) && current_month == period_id) {
                                    OEValues oeValues = new OEValues();
                                    oeValues.put("type", api);
                                    oeValues.put("res_id", partner_id);
                                    oeValues.put("last_updated", syncTime);
                                    oeValues.put("analysis_data", analysis_data);
                                    db.create(oeValues);
                                } else {
                                    if (partner_id > 0) {
                                        OEValues oeValues = new OEValues();
                                        oeValues.put("type", api);
                                        oeValues.put("res_id", partner_id);
                                        oeValues.put("last_updated", syncTime);
                                        oeValues.put("analysis_data", analysis_data);
                                        db.create(oeValues);
                                    }
                                }

                                // The returned rows mirror the stored values except res_id. They
                                // are added whether or not the cache was written.
                                OEDataRow dataRow = new OEDataRow();
                                dataRow.put("type", api);
                                dataRow.put("last_updated", syncTime);
                                dataRow.put("analysis_data", analysis_data);
                                dataRows.add(dataRow);

                            }

                        } else {
                            // An empty result array still yields one row with an empty
                            // analysis_data string. The API therefore keeps an entry in dataMap
                            // and, under the same caching rule, in the report table.
                            String analysis_data = "";
                            if ((team_id == team_id_admin && member_id == OEUser.current(mContext).getUserId()) && current_month == period_id) {
                                OEValues oeValues = new OEValues();
                                oeValues.put("type", api);
                                oeValues.put("res_id", partner_id);
                                oeValues.put("last_updated", syncTime);
                                oeValues.put("analysis_data", analysis_data);

                                db.create(oeValues);

                            } else {
                                if (partner_id > 0) {
                                    OEValues oeValues = new OEValues();
                                    oeValues.put("type", api);
                                    oeValues.put("res_id", partner_id);
                                    oeValues.put("last_updated", syncTime);
                                    oeValues.put("analysis_data", analysis_data);
                                    db.create(oeValues);
                                }
                            }

                            OEDataRow dataRow = new OEDataRow();
                            dataRow.put("type", api);
                            dataRow.put("last_updated", syncTime);
                            dataRow.put("analysis_data", analysis_data);
                            dataRows.add(dataRow);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                // Broadcasts SYNC_FINISH with status analysis_updated after any non-null result,
                // even when the expected key is absent. It is skipped when the cache query or
                // delete throws.
                Intent home_icons = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                home_icons.putExtra("status", "analysis_updated");
                mContext.sendBroadcast(home_icons);

            } catch (Exception e) {
                aLog.debug(e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e);
        }
        return dataRows;
    }

    /**
     * Same flow as FetchCustomAnalysisData, except that the API name itself is the server method
     * called on mobile_reports, and the result array is read from the key equal to that name. No
     * api_name or params_json is sent. Territory ids, member ids, partner id and period dates are
     * built the same way.
     */
    public static List<OEDataRow> FetchAnalysisData(Context mContext, int period_id, int team_id, int member_id, String api, int partner_id) {
        List<OEDataRow> dataRows = new ArrayList<>();

        try {
            JSONObject dataJson = null;
            ReportsDB db = new ReportsDB(mContext);

            OdooSyncResponse response = new OdooSyncResponse();
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
            OEDataRow oeDataRow1 = jcPeriodDB.select(period_id);
            JSONObject params = new JSONObject();
            ResUsersDB db1 = new ResUsersDB(mContext);
            List<Object> territories = db1.GetUserTerritoryIds(member_id);
            params.put("territory_ids", territories);
            List<Integer> user_ids = new ArrayList();
            if (salesTeamDB.CheckisTeamLead(member_id)) {
                List<OEDataRow> dataRowsok = salesTeamDB.getChildTeamMembers(team_id);
                for (OEDataRow oeDataRow : dataRowsok) {
                    user_ids.add(oeDataRow.getInt("id"));
                }
            } else {
                user_ids.add(member_id);
            }
            params.put("member_ids", user_ids);
            params.put("partner_id", partner_id);
            params.put("start_date", oeDataRow1.getString("start_date"));
            params.put("end_date", oeDataRow1.getString("end_date"));

            AppScope appScope = new AppScope(mContext);
            // The configured API string is sent directly as the remote method name, so the api
            // value of a non-custom config entry selects which mobile_reports method runs.
            OdooSyncResponse data = appScope.getServerInstance().callCustomMethod("mobile_reports", api, params, null, null, null, response);

            int team_id_admin = 0;
            if (salesTeamDB.CheckisTeamLead(member_id)) {
                List<OEDataRow> rows = salesTeamDB.selectRaw("user_id = " + member_id);
                team_id_admin = rows.get(0).getInt("id");
            } else {
                team_id_admin = OEUser.current(mContext).getDefaultTeam();
            }
            OdooResult result = data.get().result;

            if (result == null)
                return dataRows;

            try {
                List<OEDataRow> dataRows1 = db.selectRaw("type = " + DatabaseUtils.sqlEscapeString(api));
                int current_month = JcPeriodDB.getMonthPeriodId(mContext);
                // cached rows are replaced only for the current period
                if (dataRows1.size() > 0 && current_month == period_id) {
                    db.ExecuteQuery(" Delete from report where type = " + DatabaseUtils.sqlEscapeString(api) + "  and res_id = " + partner_id);
                }
                String syncTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
                // Rows are read from the result key named after the API. A missing key leaves the
                // returned list empty, and the only cache change is the delete above.
                if (result.has(api)) {
                    try {
                        JSONArray dataArray = result.getJSONArray(api);
                        if (dataArray.length() > 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                dataJson = dataArray.getJSONObject(i);

                                String analysis_data = dataJson.toString();
                                // Persistence follows the same rule as the custom fetch: own team,
                                // own user and current period, or else a positive partner_id.
                                if ((team_id == team_id_admin && member_id == OEUser.current(mContext).getUserId()) && current_month == period_id) {
                                    OEValues oeValues = new OEValues();
                                    oeValues.put("type", api);
                                    oeValues.put("res_id", partner_id);
                                    oeValues.put("last_updated", syncTime);
                                    oeValues.put("analysis_data", analysis_data);
                                    db.create(oeValues);
                                } else {
                                    if (partner_id > 0) {
                                        OEValues oeValues = new OEValues();
                                        oeValues.put("type", api);
                                        oeValues.put("res_id", partner_id);
                                        oeValues.put("last_updated", syncTime);
                                        oeValues.put("analysis_data", analysis_data);
                                        db.create(oeValues);
                                    }
                                }

                                OEDataRow dataRow = new OEDataRow();
                                dataRow.put("type", api);
                                dataRow.put("last_updated", syncTime);
                                dataRow.put("analysis_data", analysis_data);
                                dataRows.add(dataRow);

                            }

                        } else {
                            // An empty array produces one placeholder row with empty
                            // analysis_data, as in the custom fetch.
                            String analysis_data = "";
                            if ((team_id == team_id_admin && member_id == OEUser.current(mContext).getUserId()) && current_month == period_id) {
                                OEValues oeValues = new OEValues();
                                oeValues.put("type", api);
                                oeValues.put("res_id", partner_id);
                                oeValues.put("last_updated", syncTime);
                                oeValues.put("analysis_data", analysis_data);

                                db.create(oeValues);

                            } else {
                                if (partner_id > 0) {
                                    OEValues oeValues = new OEValues();
                                    oeValues.put("type", api);
                                    oeValues.put("res_id", partner_id);
                                    oeValues.put("last_updated", syncTime);
                                    oeValues.put("analysis_data", analysis_data);
                                    db.create(oeValues);
                                }
                            }

                            OEDataRow dataRow = new OEDataRow();
                            dataRow.put("type", api);
                            dataRow.put("last_updated", syncTime);
                            dataRow.put("analysis_data", analysis_data);
                            dataRows.add(dataRow);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                Intent home_icons = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                home_icons.putExtra("status", "analysis_updated");
                mContext.sendBroadcast(home_icons);

            } catch (Exception e) {
                aLog.debug(e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            aLog.error(e);
            e.printStackTrace();
        }
        return dataRows;
    }


    /**
     * Rebuilds the card list from analysisJson and dataMap, switching each config entry on its
     * view_mode; entries without one, or with an unknown mode, add nothing. Everything runs inside
     * one try, so a failure in one card stops the remaining cards, while cards already added stay.
     * Such failures include a missing key in analysis_data, an unparsable colour string or a
     * non-numeric total. A null analysisJson ends the call the same way.
     */
    public void RenderPage() {
        try {
            if (analysisJson.length() > 0) {
                // Cleared first so that a refresh replaces the cards instead of appending a second
                // set.
                containerLyt.removeAllViews();
                Iterator iterator = analysisJson.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    JSONObject json = analysisJson.getJSONObject(key);
                    String view_mode;
                    if (json.has("view_mode"))
                        view_mode = json.getString("view_mode");
                    else
                        view_mode = "";

                    switch (view_mode) {
                        // link: a tappable row with a label, a type and an optional description
                        // and icon. label, type and value are required, since getString throws on
                        // a missing key. linkRow carries name, type, value, desc, params and
                        // icon_url to AddclickRedirection as the "link" target.
                        case "link":
                            OEDataRow linkRow = new OEDataRow();
                            linkRow.put("name", json.getString("label"));
                            linkRow.put("type", json.getString("type"));
                            linkRow.put("value", json.getString("value"));
                            if(json.has("desc"))
                            linkRow.put("desc", json.getString("desc"));
                            if(json.has("params"))
                                linkRow.put("params", json.getString("params"));
                            if(json.has("icon_url"))
                                linkRow.put("icon_url", json.getString("icon_url"));


                            LayoutInflater inflater = (LayoutInflater) mContext
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated without a parent, so attributes of the layout root that
                            // depend on a parent are not applied.
                            View linkView = inflater.inflate(R.layout.reports_list_item, null);

                            TextView reportName = (TextView) linkView.findViewById(R.id.reportName);
                            TextView reportType = (TextView) linkView.findViewById(R.id.reportType);
                            TextView reportDescription = (TextView) linkView.findViewById(R.id.report_description);
                            ImageView reportImage = (ImageView) linkView.findViewById(R.id.reportImage);

                            reportName.setText(json.getString("label"));
                            reportType.setText(json.getString("type"));
                            if(json.has("desc")){
                                reportDescription.setVisibility(View.VISIBLE);
                                reportDescription.setText(json.getString("desc"));
                            }  else
                                reportDescription.setVisibility(View.GONE);

                            if(json.has("icon_url")){
                                String url = json.getString("icon_url");
                                // The icon is fetched into reportImage by AnalyticsFragment's
                                // DownloadImageTask; without icon_url the image view is hidden.
                                AnalyticsFragment.DownloadImageTask DownloadImage = new AnalyticsFragment.DownloadImageTask(reportImage);
                                DownloadImage.execute(url);
                            } else
                                reportImage.setVisibility(View.GONE);

                            CustomAnalysisPage.AddclickRedirection(linkView, "link", linkRow, mContext, period_id, userid, team_id, null);

                            containerLyt.addView(linkView);
                            break;
                        // single: one value, looked up by the entry's key in element 0 of the
                        // API's rows. The view is added even when no data exists, leaving the
                        // label and value as inflated.
                        case "single":
                            View singleView = layoutInflater.inflate(R.layout.analysis_single_layout, viewGroup, false);

                            TextView singleLabel = singleView.findViewById(R.id.singleLabel);
                            TextView singleValue = singleView.findViewById(R.id.singleValue);

                            // The redirection target comes from config. A configured link_json is
                            // passed along in param_row, so the opened page receives a config
                            // section key.
                            if (json.has("redirection")) {
                                OEDataRow param_row = new OEDataRow();
                                if (json.has("link_json")) {
                                    param_row.put("link_json", json.getString("link_json"));
                                }
                                CustomAnalysisPage.AddclickRedirection(singleView, json.getString("redirection"), param_row, mContext, period_id, userid, team_id, null);
                            }


                            // dataMap is keyed by API name; a missing list, an empty list or
                            // absent analysis_data skips the value setup.
                            List<OEDataRow> apiData = dataMap.get(json.getString("api"));
                            if (apiData != null && apiData.size() > 0 && apiData.get(0).hasField("analysis_data") && apiData.get(0).getJSON("analysis_data") != null) {
                                String value = apiData.get(0).getJSON("analysis_data").getString(json.getString("key"));
                                // Values with more than two decimals are rounded by
                                // MathHelper.roundConfig. "12.3456" gives the substring ".3456" of
                                // length 5, which is above 3, so it is rounded; "12.34" gives
                                // ".34" of length 3 and is shown as is.
                                if (value.contains(".") && value.substring(value.indexOf(".")).length() > 3) {
                                    value = MathHelper.roundConfig(value) + "";
                                }
                                // value_type then converts the text for display through
                                // CustomAnalysisPage.getDisplayValue.
                                if (json.has("value_type")) {
                                    value = CustomAnalysisPage.getDisplayValue(mContext, value, json.getString("value_type"));
                                }
                                String label = "";

                                if (json.has("label"))
                                    label = json.getString("label");
                                // Colours are parsed with Color.parseColor only when configured;
                                // an invalid colour string throws and ends RenderPage.
                                if (json.has("label_colour")) {
                                    singleLabel.setTextColor(Color.parseColor(json.getString("label_colour")));
                                }
                                if (json.has("value_colour")) {
                                    singleValue.setTextColor(Color.parseColor(json.getString("value_colour")));
                                }
                                singleLabel.setText(label);
                                singleValue.setText(value);

                            }
                            containerLyt.addView(singleView);
                            break;

                        // multi_donut_graph: a donut chart with a legend and a spinner. Each
                        // cached row of the API is one selectable dataset, labelled by the value
                        // of the entry marked mapping_key "selection". The card is added only when
                        // the API has rows with analysis_data.
                        case "multi_donut_graph":
                            View viewGraph = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                            TextView tvDonutHeading = viewGraph.findViewById(R.id.tvDonutHeading);
                            TextView tvDate = viewGraph.findViewById(R.id.tvDate);
                            Spinner spinner = viewGraph.findViewById(R.id.spinner);
                            LinearLayout layoutWeek = viewGraph.findViewById(R.id.layoutWeek);
                            layoutWeek.setVisibility(View.VISIBLE);
                            LinearLayout descriptionLyt = viewGraph.findViewById(R.id.descriptionLyt);
                            PieChart mPieChart = viewGraph.findViewById(R.id.mpiechart);
                            JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
                            OEDataRow oeDataRow = jcPeriodDB.select(period_id);
                            // The date line shows the first six characters of OEDate.getDisplayDay
                            // for the period start and end, one per line. A display string shorter
                            // than six characters would make substring throw.
                            tvDate.setText(OEDate.getDisplayDay(oeDataRow.getLocalDate("start_date") + " 00:00:00").substring(0, 6) + "\n" + OEDate.getDisplayDay(oeDataRow.getLocalDate("end_date") + " 00:00:00").substring(0, 6));
                            descriptionLyt.removeAllViews();
                            if (json.has("label"))
                                tvDonutHeading.setText(json.getString("label"));
                            // Donut redirections pass no parameter row, so a configured link_json
                            // is not forwarded.
                            if (json.has("redirection")) {
                                CustomAnalysisPage.AddclickRedirection(viewGraph, json.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                            }

                            JSONArray array = json.getJSONArray("data");

                            List<OEDataRow> oeDataRowList = new ArrayList<>();
                            List<OEDataRow> multiGridDataRows = dataMap.get(json.getString("api"));

                            if (multiGridDataRows != null && multiGridDataRows.size() > 0 && multiGridDataRows.get(0).hasField("analysis_data") && multiGridDataRows.get(0).getJSON("analysis_data") != null) {
                                String mapping_key = "";
                                String spinner_value = "";
                                int total = 0;

                                // The first pass reads element 0. The selection entry records
                                // which key names a dataset and the current value of that key.
                                // Every other entry becomes a legend row and a slice row. The
                                // entry marked "total" also sets the denominator, so it is listed
                                // and drawn as a slice itself.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject props = array.getJSONObject(i);
                                    OEDataRow dataRow1 = multiGridDataRows.get(0);
                                    if (dataRow1 != null) {
                                        String value = dataRow1.getJSON("analysis_data").getString(props.getString("key"));
                                        String label = "";
                                        String value_type = "";
                                        String label_colour = "";
                                        String value_colour = "";
                                        String indicator_colour = "";
                                        if (props.has("label"))
                                            label = props.getString("label");
                                        if (props.has("value_type"))
                                            value_type = props.getString("value_type");
                                        if (props.has("label_colour"))
                                            label_colour = props.getString("label_colour");
                                        if (props.has("value_colour"))
                                            value_colour = props.getString("value_colour");
                                        if (props.has("indicator_colour"))
                                            indicator_colour = props.getString("indicator_colour");

                                        if (props.has("mapping_key") && props.getString("mapping_key").equals("selection")) {
                                            mapping_key = props.getString("key");
                                            spinner_value = value;
                                        } else {
                                            if (props.has("mapping_key") && props.getString("mapping_key").equals("total")) {
                                                // Integer.parseInt throws on decimal or empty
                                                // totals, which aborts RenderPage.
                                                total = Integer.parseInt(value);
                                            }

                                            OEDataRow row = new OEDataRow();
                                            row.put("label", label);
                                            row.put("label_colour", label_colour);
                                            row.put("value_colour", value_colour);
                                            row.put("value", value);
                                            row.put("value_type", value_type);
                                            row.put("indicator_colour", indicator_colour);
                                            oeDataRowList.add(row);

                                            View itemView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                            TextView indicator_color = itemView.findViewById(R.id.indicator_colour);
                                            TextView tvValue = itemView.findViewById(R.id.tvValue);
                                            TextView tvLabel = itemView.findViewById(R.id.tvLabel);
                                            tvLabel.setText(label);
                                            tvValue.setText(CustomAnalysisPage.getDisplayValue(mContext, value, value_type));
                                            tvValue.setTextColor(Color.parseColor(value_colour));
                                            tvLabel.setTextColor(Color.parseColor(label_colour));
                                            indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                            descriptionLyt.addView(itemView);
                                        }

                                    }
                                }

                                // One spinner item per cached row, numbered by index and labelled
                                // with that row's value for the selection key.
                                List<SpinnerObject> spinnerObjects = new ArrayList<>();
                                int position = 0;
                                for (int i = 0; i < multiGridDataRows.size(); i++) {
                                    spinnerObjects.add(new SpinnerObject(i, multiGridDataRows.get(i).getJSON("analysis_data").getString(mapping_key)));
                                    if (spinner_value.equals(multiGridDataRows.get(i).getString(spinner_value)))
                                        position = i;
                                }

                                spinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spinnerObjects));
                                spinner.setSelection(position);

                                final LinearLayout multiDonutDescriptionLyt = descriptionLyt;
                                final PieChart multiDonutPieChart = mPieChart;
                                // A one-element array lets the anonymous listener replace the
                                // slice list, since captured locals must be effectively final.
                                final List[] multiDonutSlices = new List[]{oeDataRowList};
                                final JSONArray finalSingleArray = array;
                                // An inner padding of 79 turns the pie into a donut; the same
                                // settings are reapplied after each selection.
                                multiDonutPieChart.setInnerPadding(79.0f);
                                multiDonutPieChart.setInnerPaddingOutline(0f);

                                // Each slice is its percentage of total, computed in float: value
                                // 30 with total 120 gives 30 / 120 * 100 = 25.0. A total of 0
                                // skips all slices, avoiding a division by zero, and leaves the
                                // chart empty.
                                if (total > 0)
                                for (OEDataRow slice : oeDataRowList) {
                                    float value = slice.getInt("value");
                                    float result = (value / total) * 100;
                                    multiDonutPieChart.addPieSlice(new PieModel(slice.getString("label"), result, Color.parseColor(slice.getString("indicator_colour"))));
                                }

                                multiDonutPieChart.startAnimation();
                                final String finalSpinnerMappingKey = mapping_key;
                                final List<SpinnerObject> finalSpinnerObjects = spinnerObjects;
                                // Rebuild the legend and chart from the row matching the selected entry
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        multiDonutDescriptionLyt.removeAllViews();
                                        multiDonutPieChart.clearChart();
                                        multiDonutSlices[0] = new ArrayList<OEDataRow>();
                                        int selectedTotal = 0;
                                        for (OEDataRow oeDataRow : multiGridDataRows) {
                                            // Errors are caught per row, so one malformed row does
                                            // not stop the remaining rows from being matched and
                                            // drawn.
                                            try {
                                                if (Objects.equals(finalSpinnerObjects.get(position).getValue(), oeDataRow.getJSON("analysis_data").getString(finalSpinnerMappingKey))) {
                                                    for (int i = 0; i < finalSingleArray.length(); i++) {
                                                        JSONObject props = finalSingleArray.getJSONObject(i);
                                                        String value = oeDataRow.getJSON("analysis_data").getString(props.getString("key"));
                                                        String label = "";
                                                        String value_type = "";
                                                        String label_colour = "";
                                                        String value_colour = "";
                                                        String indicator_colour = "";
                                                        if (props.has("label"))
                                                            label = props.getString("label");
                                                        if (props.has("label_colour"))
                                                            label_colour = props.getString("label_colour");
                                                        if (props.has("value_type"))
                                                            value_type = props.getString("value_type");
                                                        if (props.has("value_colour"))
                                                            value_colour = props.getString("value_colour");
                                                        if (props.has("indicator_colour"))
                                                            indicator_colour = props.getString("indicator_colour");

                                                        if (props.has("mapping_key") && props.getString("mapping_key").equals("selection")) {
                                                            continue;
                                                        } else if (props.has("mapping_key") && props.getString("mapping_key").equals("total")) {
                                                            selectedTotal = Integer.parseInt(value);
                                                        }

                                                        OEDataRow row = new OEDataRow();
                                                        row.put("label", label);
                                                        row.put("label_colour", label_colour);
                                                        row.put("value_colour", value_colour);
                                                        row.put("value", value);
                                                        row.put("value_type", value_type);
                                                        row.put("indicator_colour", indicator_colour);
                                                        multiDonutSlices[0].add(row);

                                                        View view1 = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                                        TextView indicator_color = view1.findViewById(R.id.indicator_colour);
                                                        TextView tvValue = view1.findViewById(R.id.tvValue);
                                                        TextView tvLabel = view1.findViewById(R.id.tvLabel);
                                                        tvLabel.setText(label);
                                                        tvValue.setText(CustomAnalysisPage.getDisplayValue(mContext, value, value_type));
                                                        tvValue.setTextColor(Color.parseColor(value_colour));
                                                        tvLabel.setTextColor(Color.parseColor(label_colour));
                                                        indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                                        multiDonutDescriptionLyt.addView(view1);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                        }
                                        multiDonutPieChart.setInnerPadding(79.0f);
                                        multiDonutPieChart.setInnerPaddingOutline(0f);

                                        // Slices use selectedTotal from the matched rows; a value
                                        // of 0 leaves the chart empty after the clear.
                                        if (selectedTotal > 0)
                                        for (OEDataRow slice : (List<OEDataRow>) multiDonutSlices[0]) {
                                            float value = slice.getInt("value");
                                            float result = (value / selectedTotal) * 100;
                                            multiDonutPieChart.addPieSlice(new PieModel(slice.getString("label"), result, Color.parseColor(slice.getString("indicator_colour"))));
                                        }

                                        multiDonutPieChart.startAnimation();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                containerLyt.addView(viewGraph);
                            }
                            break;


                        // donut_graph: a single donut. With a card-level api, every entry reads
                        // from that API's first row, or from the row's nested "data" object when
                        // present. Without a card-level api, each entry names its own api, and
                        // entries whose API has no rows are skipped. The card is added even when
                        // nothing was found.
                        case "donut_graph":
                            View view5 = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                            TextView tvDonutHeading1 = view5.findViewById(R.id.tvDonutHeading);
                            TextView tvDate1 = view5.findViewById(R.id.tvDate);
                            LinearLayout descriptionLyt1 = view5.findViewById(R.id.descriptionLyt);
                            PieChart mPieChart1 = view5.findViewById(R.id.mpiechart);
                            JcPeriodDB jcPeriodDB1 = new JcPeriodDB(mContext);
                            OEDataRow oeDataRow2 = jcPeriodDB1.select(period_id);
                            String startDate1 = OEDate.getDisplayDay(oeDataRow2.getLocalDate("start_date") + " 00:00:00");
                            startDate1 = startDate1.substring(0, 6);

                            String endDate1 = OEDate.getDisplayDay(oeDataRow2.getLocalDate("end_date") + " 00:00:00");
                            endDate1 = endDate1.substring(0, 6);
                            tvDate1.setText(startDate1 + "\n" + endDate1);
                            descriptionLyt1.removeAllViews();
                            if (json.has("label"))
                                tvDonutHeading1.setText(json.getString("label"));

                            // As with the multi donut, the redirection receives a null parameter
                            // row.
                            if (json.has("redirection")) {
                                CustomAnalysisPage.AddclickRedirection(view5, json.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                            }
                            int total1 = 0;
                            List<OEDataRow> oeDataRowList1 = new ArrayList<>();
                            if (json.has("api")) {
                                List<OEDataRow> MultiGridDataRows = dataMap.get(json.getString("api"));
                                JSONArray array1 = json.getJSONArray("data");
                                for (int i = 0; i < array1.length(); i++) {
                                    JSONObject props = array1.getJSONObject(i);
                                    // The row check sits inside the loop, so with no rows every
                                    // entry is skipped, leaving an empty legend and chart.
                                    if (MultiGridDataRows != null && MultiGridDataRows.size() > 0 && MultiGridDataRows.get(0).getJSON("analysis_data") != null) {
                                        String value = "";

                                        if (MultiGridDataRows.get(0).getJSON("analysis_data").has("data"))
                                            value = MultiGridDataRows.get(0).getJSON("analysis_data").getJSONObject("data").getString(props.getString("key"));
                                        else
                                            value = MultiGridDataRows.get(0).getJSON("analysis_data").getString(props.getString("key"));

                                        String label = "";
                                        String label_colour = "";
                                        String value_colour = "";
                                        String indicator_colour = "";
                                        if (props.has("label"))
                                            label = props.getString("label");
                                        if (props.has("label_colour"))
                                            label_colour = props.getString("label_colour");
                                        if (props.has("value_colour"))
                                            value_colour = props.getString("value_colour");
                                        if (props.has("indicator_colour"))
                                            indicator_colour = props.getString("indicator_colour");

                                        // The total entry sets the denominator and is kept out of
                                        // the slices, but it still gets a legend row below. In
                                        // this branch the legend value is shown raw, without
                                        // getDisplayValue.
                                        if (props.has("mapping_key") && props.getString("mapping_key").equals("total")) {
                                            total1 = Integer.parseInt(value);
                                        } else {
                                            OEDataRow row = new OEDataRow();
                                            row.put("label", label);
                                            row.put("label_colour", label_colour);
                                            row.put("value_colour", value_colour);
                                            row.put("value", value);
                                            row.put("indicator_colour", indicator_colour);
                                            oeDataRowList1.add(row);
                                        }


                                        View view6 = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                        TextView indicator_color = view6.findViewById(R.id.indicator_colour);
                                        TextView tvValue = view6.findViewById(R.id.tvValue);
                                        TextView tvLabel = view6.findViewById(R.id.tvLabel);
                                        tvLabel.setText(label);
                                        tvValue.setText(value);
                                        tvValue.setTextColor(Color.parseColor(value_colour));
                                        tvLabel.setTextColor(Color.parseColor(label_colour));
                                        indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                        descriptionLyt1.addView(view6);
                                    }
                                }
                            } else {
                                JSONArray array1 = json.getJSONArray("data");
                                for (int i = 0; i < array1.length(); i++) {
                                    JSONObject props = array1.getJSONObject(i);
                                    if (props.has("api")) {
                                        List<OEDataRow> MultiGridDataRows = dataMap.get(props.getString("api"));
                                        if (MultiGridDataRows != null && MultiGridDataRows.size() > 0) {
                                            String value = MultiGridDataRows.get(0).getJSON("analysis_data").getString(props.getString("key"));
                                            String label = "";
                                            String value_type = "";
                                            String label_colour = "";
                                            String value_colour = "";
                                            String indicator_colour = "";
                                            if (props.has("label"))
                                                label = props.getString("label");
                                            if (props.has("value_type"))
                                                value_type = props.getString("value_type");
                                            if (props.has("label_colour"))
                                                label_colour = props.getString("label_colour");
                                            if (props.has("value_colour"))
                                                value_colour = props.getString("value_colour");
                                            if (props.has("indicator_colour"))
                                                indicator_colour = props.getString("indicator_colour");

                                            if (props.has("mapping_key") && props.getString("mapping_key").equals("total")) {
                                                // Here the legend value passes through
                                                // getDisplayValue with the entry's value_type,
                                                // unlike the card-level branch above.
                                                total1 = Integer.parseInt(value);
                                            } else {
                                                OEDataRow row = new OEDataRow();
                                                row.put("label", label);
                                                row.put("label_colour", label_colour);
                                                row.put("value_colour", value_colour);
                                                row.put("value", value);
                                                row.put("indicator_colour", indicator_colour);
                                                oeDataRowList1.add(row);
                                            }


                                            View view6 = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                            TextView indicator_color = view6.findViewById(R.id.indicator_colour);
                                            TextView tvValue = view6.findViewById(R.id.tvValue);
                                            TextView tvLabel = view6.findViewById(R.id.tvLabel);
                                            tvLabel.setText(label);
                                            tvValue.setText(CustomAnalysisPage.getDisplayValue(mContext, value, value_type));
                                            tvValue.setTextColor(Color.parseColor(value_colour));
                                            tvLabel.setTextColor(Color.parseColor(label_colour));
                                            indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                            descriptionLyt1.addView(view6);
                                        }
                                    }
                                }
                            }


                            mPieChart1.setInnerPadding(79.0f);
                            mPieChart1.setInnerPaddingOutline(0f);

                            // Slices are value / total1 * 100; for example, 40 of 160 gives 25.0.
                            // No slices are added when no positive total was found.
                            if (total1 > 0)
                            for (OEDataRow slice : oeDataRowList1) {
                                float value = slice.getInt("value");
                                float result = (value / total1) * 100;
                                mPieChart1.addPieSlice(new PieModel(slice.getString("label"), result, Color.parseColor(slice.getString("indicator_colour"))));
                            }

                            mPieChart1.startAnimation();
                            containerLyt.addView(view5);
                            break;

                        // progressbar: achieved versus target, read from per-entry APIs and
                        // matched by mapping_key case-insensitively. Entries without an api are
                        // ignored.
                        case "progressbar":
                            LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                    .inflate(R.layout.analysis_progress_layout, null);
                            TextView tvHeading = layout.findViewById(R.id.tvHeading);
                            TextView tvAchieved = layout.findViewById(R.id.tvAchieved);
                            TextView tvProgress = layout.findViewById(R.id.tvProgress);
                            TextView tvTarget = layout.findViewById(R.id.tvTarget);
                            TextView tvAchievedLabel = layout.findViewById(R.id.tvAchievedLabel);
                            TextView tvTargetLabel = layout.findViewById(R.id.tvTargetLabel);
                            ImageView imgIndicator = layout.findViewById(R.id.indicator);
                            RoundCornerProgressBar progress = layout.findViewById(R.id.progress);
                            LinearLayout redirectionLyt = layout.findViewById(R.id.redirectionLyt);
                            if (json.has("label")) {
                                tvHeading.setText(json.getString("label"));
                            }
                            float achieved1 = 0.0f, targetValue = 0.0f;
                            JSONArray array1 = json.getJSONArray("data");
                            // The redirection arrow is shown only when a redirection is
                            // configured; the whole card is the click target, with link_json
                            // forwarded when present.
                            if (json.has("redirection")) {
                                OEDataRow param_row = new OEDataRow();
                                if (json.has("link_json")) {
                                    param_row.put("link_json", json.getString("link_json"));
                                }
                                CustomAnalysisPage.AddclickRedirection(layout, json.getString("redirection"), param_row, mContext, period_id, userid, team_id, null);
                                redirectionLyt.setVisibility(View.VISIBLE);
                            } else {
                                redirectionLyt.setVisibility(View.GONE);
                            }
                            for (int i = 0; i < array1.length(); i++) {
                                JSONObject props = array1.getJSONObject(i);
                                if (props.has("api")) {
                                    List<OEDataRow> MultiGridDataRows = dataMap.get(props.getString("api"));
                                    if (MultiGridDataRows != null && MultiGridDataRows.size() > 0 && MultiGridDataRows.get(0).hasField("analysis_data")) {
                                        String value = MultiGridDataRows.get(0).getJSON("analysis_data").getString(props.getString("key"));
                                        String label = "";
                                        String label_colour = "";
                                        if (props.has("label"))
                                            label = props.getString("label");
                                        if (props.has("label_colour"))
                                            label_colour = props.getString("label_colour");
                                        if (props.has("mapping_key") && props.getString("mapping_key").equalsIgnoreCase("achieved")) {
                                            tvAchieved.setText(value);
                                            // Float.parseFloat throws on empty or non-numeric
                                            // text, ending RenderPage. The grid card instead maps
                                            // "", "null" and "false" achieved values to 0.
                                            achieved1 = Float.parseFloat(value);
                                            if (!label.equals(""))
                                                tvAchievedLabel.setText(label);
                                            if (!label_colour.equals("")) {
                                                tvAchievedLabel.setTextColor(Color.parseColor(label_colour));
                                            }
                                            if (props.has("value_colour")) {
                                                tvAchieved.setTextColor(Color.parseColor(props.getString("value_colour")));
                                            }

                                        } else if (props.has("mapping_key") && props.getString("mapping_key").equalsIgnoreCase("target")) {
                                            tvTarget.setText(value);
                                            targetValue = Float.parseFloat(value);
                                            if (!label.equals(""))
                                                tvTargetLabel.setText(label);
                                            if (!label_colour.equals("")) {
                                                tvTargetLabel.setTextColor(Color.parseColor(label_colour));
                                            }
                                            if (props.has("value_colour")) {
                                                tvTarget.setTextColor(Color.parseColor(props.getString("value_colour")));
                                            }
                                        }

                                    }
                                }
                            }

                            // Percent = achieved * 100 / target, with no cap here. 45 of 60 gives
                            // 75.0, shown as 75% in green with the like icon; 30 of 60 gives 50 in
                            // yellow; 20 of 60 gives 33.33, shown as 33% in red; 90 of 60 shows
                            // 150%. If either figure is not positive, the bar shows 0% in red.
                            if (targetValue > 0 && achieved1 > 0) {
                                float result = (achieved1 * 100) / targetValue;
                                long roundedPercent = Math.round(result);
                                tvProgress.setText(roundedPercent + "%");
                                progress.setProgress(result);

                                progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));

                                if (result >= 75) {
                                    tvProgress.setText(roundedPercent + "%");
                                    progress.setProgress(result);
                                    imgIndicator.setImageResource(R.drawable.ic_like);
                                    tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                    progress.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                                } else if (result >= 50) {
                                    tvProgress.setText(roundedPercent + "%");
                                    progress.setProgress(result);
                                    tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                    progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                                } else {
                                    tvProgress.setText(roundedPercent + "%");
                                    progress.setProgress(result);
                                    tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                    progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));

                                }
                            } else {
                                tvProgress.setText("0%");
                                progress.setProgress(0);
                                tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                            }
                            // The card is added only when at least one of the two figures is
                            // positive.
                            if (targetValue > 0 || achieved1 > 0) {
                                containerLyt.addView(layout);
                            }

                            break;
                        // grid: target and achieved entries feed a progress bar, and all other
                        // entries become cells of a four-column grid. With a card-level api, all
                        // values come from its first row, and the card is added only when that row
                        // holds analysis_data. With per-entry apis, the card is added regardless.
                        case "grid":
                            View view2 = layoutInflater.inflate(R.layout.analysis_grid_layout, viewGroup, false);
                            TextView tvGridHeading = view2.findViewById(R.id.tvGridHeading);
                            RecyclerView grid = view2.findViewById(R.id.customAnalysisGrid);
                            LinearLayout layoutRedirection = view2.findViewById(R.id.redirectionLyt);
                            LinearLayout progressLyt = view2.findViewById(R.id.progressLyt);
                            LinearLayout targetLyt = view2.findViewById(R.id.targetLyt);
                            TextView tvAchieved1 = view2.findViewById(R.id.tvAchieved);
                            TextView tvProgress1 = view2.findViewById(R.id.tvProgress);
                            TextView tvTarget1 = view2.findViewById(R.id.tvTarget);
                            TextView tvAchievedLabel1 = view2.findViewById(R.id.tvAchievedLabel);
                            TextView tvTargetLabel1 = view2.findViewById(R.id.tvTargetLabel);
                            ImageView imgIndicator1 = view2.findViewById(R.id.indicator);
                            RoundCornerProgressBar progress1 = view2.findViewById(R.id.progress);

                            if (json.has("label")) {
                                tvGridHeading.setText(json.getString("label"));
                            }
                            JSONArray gridArray = json.getJSONArray("data");

                            // With link_json configured, it is forwarded in a parameter row;
                            // otherwise null is passed.
                            if (json.has("redirection")) {
                                if (json.has("link_json")) {
                                    OEDataRow param_row = new OEDataRow();
                                    param_row.put("link_json", json.getString("link_json"));
                                    CustomAnalysisPage.AddclickRedirection(view2, json.getString("redirection"), param_row, mContext, period_id, userid, team_id, null);
                                } else {
                                    CustomAnalysisPage.AddclickRedirection(view2, json.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                                }


                                layoutRedirection.setVisibility(View.VISIBLE);
                            } else {
                                layoutRedirection.setVisibility(View.GONE);
                            }

                            List<OEDataRow> oeDataRows = new ArrayList<>();
                            float achieved = 0.0f, target = 0.0f;
                            if (json.has("api")) {
                                List<OEDataRow> MultiGridDataRows = dataMap.get(json.getString("api"));
                                if (MultiGridDataRows != null && MultiGridDataRows.size() > 0 && MultiGridDataRows.get(0).hasField("analysis_data") && MultiGridDataRows.get(0).getJSON("analysis_data") != null) {
                                    for (int i = 0; i < gridArray.length(); i++) {
                                        JSONObject props = gridArray.getJSONObject(i);
                                        String value = MultiGridDataRows.get(0).getJSON("analysis_data").getString(props.getString("key"));
                                        // Same two-decimal rounding as the single card; the
                                        // per-entry branch below does not round.
                                        if (value.contains(".") && value.substring(value.indexOf(".")).length() > 3) {
                                            value = MathHelper.roundConfig(value) + "";
                                        }
                                        String label = "";
                                        String label_colour = "";
                                        String value_type = "";
                                        String value_colour = "";
                                        String mapping_key = "";

                                        if (props.has("label"))
                                            label = props.getString("label");

                                        if (props.has("label_colour"))
                                            label_colour = props.getString("label_colour");
                                        if (props.has("value_colour"))
                                            value_colour = props.getString("value_colour");
                                        if (props.has("value_type"))
                                            value_type = props.getString("value_type");

                                        if (props.has("mapping_key"))
                                            mapping_key = props.getString("mapping_key");

                                        // mapping_key is compared case-insensitively, and entries
                                        // without one fall through to the grid cells. A
                                        // non-numeric target throws in parseFloat, since only
                                        // achieved values are defaulted.
                                        if (mapping_key.equalsIgnoreCase("target")) {
                                            tvTarget1.setText(CustomAnalysisPage.getDisplayValue(mContext, value, value_type));
                                            target = Float.parseFloat(value);
                                            if (!label.equals(""))
                                                tvTargetLabel1.setText(label);
                                            if (!label_colour.equals("")) {
                                                tvTargetLabel1.setTextColor(Color.parseColor(label_colour));
                                            }
                                            if (!value_colour.equalsIgnoreCase(""))
                                                tvTarget1.setTextColor(Color.parseColor(value_colour));
                                        } else if (mapping_key.equalsIgnoreCase("achieved")) {
                                            // Empty, "null" or "false" achieved values, compared
                                            // case-insensitively, become 0 before display and
                                            // parsing.
                                            if (value.equalsIgnoreCase("") || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("false"))
                                                value = "0";
                                            tvAchieved1.setText(CustomAnalysisPage.getDisplayValue(mContext, value, value_type));
                                            achieved = Float.parseFloat(value);

                                            if (!label.equals(""))
                                                tvAchievedLabel1.setText(label);
                                            if (!label_colour.equals("")) {
                                                tvAchievedLabel1.setTextColor(Color.parseColor(label_colour));
                                            }
                                            if (!value_colour.equalsIgnoreCase(""))
                                                tvAchieved1.setTextColor(Color.parseColor(value_colour));

                                        } else {
                                            OEDataRow row = new OEDataRow();
                                            row.put("label", label);
                                            row.put("label_colour", label_colour);
                                            row.put("value_colour", value_colour);
                                            row.put("value", value);
                                            row.put("value_type", value_type);
                                            oeDataRows.add(row);
                                        }

                                    }
                                    containerLyt.addView(view2);
                                }
                            } else {
                                for (int i = 0; i < gridArray.length(); i++) {
                                    JSONObject props = gridArray.getJSONObject(i);
                                    if (props.has("api")) {
                                        List<OEDataRow> MultiGridDataRows = dataMap.get(props.getString("api"));
                                        if (MultiGridDataRows != null && MultiGridDataRows.size() > 0 && MultiGridDataRows.get(0).getJSON("analysis_data") != null) {
                                            String value = MultiGridDataRows.get(0).getJSON("analysis_data").getString(props.getString("key"));
                                            String label = "";
                                            String label_colour = "";
                                            String value_type = "";
                                            String value_colour = "";
                                            String mapping_key = "";

                                            if (props.has("label"))
                                                label = props.getString("label");

                                            if (props.has("label_colour"))
                                                label_colour = props.getString("label_colour");
                                            if (props.has("value_colour"))
                                                value_colour = props.getString("value_colour");
                                            if (props.has("value_type"))
                                                value_type = props.getString("value_type");

                                            if (props.has("mapping_key"))
                                                mapping_key = props.getString("mapping_key");

                                            if (mapping_key.equalsIgnoreCase("target")) {
                                                tvTarget1.setText(CustomAnalysisPage.getDisplayValue(mContext, value, value_type));
                                                target = Float.parseFloat(value);

                                                if (!label.equals(""))
                                                    tvTargetLabel1.setText(label);
                                                if (!label_colour.equals("")) {
                                                    tvTargetLabel1.setTextColor(Color.parseColor(label_colour));
                                                }
                                                if (!value_colour.equalsIgnoreCase(""))
                                                    tvTarget1.setTextColor(Color.parseColor(value_colour));
                                            } else if (mapping_key.equalsIgnoreCase("achieved")) {
                                                if (value.equalsIgnoreCase("") || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("false"))
                                                    value = "0";
                                                tvAchieved1.setText(CustomAnalysisPage.getDisplayValue(mContext, value, value_type));
                                                achieved = Float.parseFloat(value);

                                                if (!label.equals(""))
                                                    tvAchievedLabel1.setText(label);
                                                if (!label_colour.equals("")) {
                                                    tvAchievedLabel1.setTextColor(Color.parseColor(label_colour));
                                                }
                                                if (!value_colour.equalsIgnoreCase(""))
                                                    tvAchieved1.setTextColor(Color.parseColor(value_colour));

                                            } else {
                                                OEDataRow row = new OEDataRow();
                                                row.put("label", label);
                                                row.put("label_colour", label_colour);
                                                row.put("value_colour", value_colour);
                                                row.put("value", value);
                                                row.put("value_type", value_type);
                                                oeDataRows.add(row);
                                            }

                                        }
                                    }
                                }
                                containerLyt.addView(view2);
                            }


                            // The progress rows appear when either figure is positive, but a
                            // percentage is computed only when both are. It is capped at 100, so
                            // 90 of 60 shows 100% in green. From 75 it is green, from 50 yellow,
                            // and below 50 red; a missing figure shows 0% in red.
                            if (achieved > 0 || target > 0) {
                                progressLyt.setVisibility(View.VISIBLE);
                                targetLyt.setVisibility(View.VISIBLE);
                                if (achieved > 0 && target > 0) {
                                    float result = (achieved * 100) / target;
                                    if (result > 100) {
                                        result = 100;
                                    }
                                    long roundedPercent = Math.round(result);
                                    tvProgress1.setText(roundedPercent + "%");
                                    progress1.setProgress(result);

                                    progress1.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));

                                    if (result >= 75) {
                                        tvProgress1.setText(roundedPercent + "%");
                                        progress1.setProgress(result);
                                        imgIndicator1.setImageResource(R.drawable.ic_like);
                                        tvProgress1.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                        progress1.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                                    } else if (result >= 50) {
                                        tvProgress1.setText(roundedPercent + "%");
                                        progress1.setProgress(result);
                                        tvProgress1.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                        progress1.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                                    } else {
                                        tvProgress1.setText(roundedPercent + "%");
                                        progress1.setProgress(result);
                                        tvProgress1.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                        progress1.setProgressColor(mContext.getResources().getColor(R.color.colorRed));

                                    }
                                } else {
                                    tvProgress1.setText("0%");
                                    progress1.setProgress(0);
                                    tvProgress1.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                    progress1.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                                }
                            } else {
                                progressLyt.setVisibility(View.GONE);
                                targetLyt.setVisibility(View.GONE);
                            }
                            // The remaining entries go to CustomAnalysisGridAdapter in a four-span
                            // GridLayoutManager, with nested scrolling disabled for the embedded
                            // list.
                            CustomAnalysisGridAdapter adapter = new CustomAnalysisGridAdapter(mContext, oeDataRows, false);
                            grid.setAdapter(adapter);
                            grid.setLayoutManager(new GridLayoutManager(mContext, 4));
                            grid.setHasFixedSize(false);
                            grid.setNestedScrollingEnabled(false);
                            adapter.notifyDataSetChanged();
                            adapter.setData(oeDataRows);


                            break;

                        // multigrid: every cached row of the API becomes a group of cells under
                        // the value of that row's heading entry. Each cell carries label, colours,
                        // mapping_key, value and value_type. The card is added only when the first
                        // row holds analysis_data.
                        case "multigrid":
                            View view1 = layoutInflater.inflate(R.layout.analysis_multi_grid_layout, viewGroup, false);
                            TextView tvHeading1 = view1.findViewById(R.id.tvHeading);
                            RecyclerView grid1 = view1.findViewById(R.id.customAnalysisGrid);
                            LinearLayout layoutRedirection1 = view1.findViewById(R.id.redirectionLyt);
                            LinearLayout progressLyt1 = view1.findViewById(R.id.progressLyt);
                            LinearLayout targetLyt1 = view1.findViewById(R.id.targetLyt);

                            progressLyt1.setVisibility(View.GONE);
                            targetLyt1.setVisibility(View.GONE);
                            if (json.has("label")) {
                                tvHeading1.setText(json.getString("label"));
                            }
                            if (json.has("redirection")) {
                                // The redirection gets a null parameter row, so no link_json is
                                // forwarded from a multigrid card.
                                CustomAnalysisPage.AddclickRedirection(view1, json.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                                layoutRedirection1.setVisibility(View.VISIBLE);
                            } else {
                                layoutRedirection1.setVisibility(View.GONE);
                            }
                            JSONArray array2 = json.getJSONArray("data");

                            // each row is grouped under the value of its "heading" entry
                            LinkedHashMap<String, List<OEDataRow>> oeDataRows1 = new LinkedHashMap<>();

                            List<OEDataRow> MultiGridDataRows = dataMap.get(json.getString("api"));
                            if (MultiGridDataRows != null && MultiGridDataRows.size() > 0 && MultiGridDataRows.get(0).hasField("analysis_data") && MultiGridDataRows.get(0).getJSON("analysis_data") != null) {
                                for (OEDataRow multiGridRow : MultiGridDataRows) {
                                    List<OEDataRow> oeDataRows2 = new ArrayList<>();
                                    // Rows without a heading entry share the same empty key. A row
                                    // whose key is already present replaces the earlier group's
                                    // cells, while LinkedHashMap keeps that key's first position.
                                    // For example, rows headed North, South, North give two
                                    // groups, with North holding the third row's cells.
                                    String substitute_key = "";
                                    for (int i = 0; i < array2.length(); i++) {
                                        JSONObject props = array2.getJSONObject(i);
                                        if (multiGridRow != null && multiGridRow.hasField("analysis_data") && multiGridRow.getJSON("analysis_data") != null) {
                                            String value = multiGridRow.getJSON("analysis_data").getString(props.getString("key"));
                                            String label = "";
                                            String label_colour = "";
                                            String value_type = "";
                                            String value_colour = "";
                                            String mapping_key = "";

                                            if (props.has("label"))
                                                label = props.getString("label");

                                            if (props.has("label_colour"))
                                                label_colour = props.getString("label_colour");
                                            if (props.has("value_colour"))
                                                value_colour = props.getString("value_colour");
                                            if (props.has("value_type"))
                                                value_type = props.getString("value_type");


                                            if (props.has("mapping_key"))
                                                mapping_key = props.getString("mapping_key");


                                            if (Objects.equals(mapping_key, "heading")) {
                                                substitute_key = value;
                                            } else {
                                                OEDataRow row = new OEDataRow();
                                                row.put("label", label);
                                                row.put("label_colour", label_colour);
                                                row.put("value_colour", value_colour);
                                                row.put("mapping_key", mapping_key);
                                                row.put("value", value);
                                                row.put("value_type", value_type);
                                                oeDataRows2.add(row);

                                            }

                                        }
                                    }

                                    oeDataRows1.put(substitute_key, oeDataRows2);
                                }
                                // The adapter receives the grouped map together with period_id,
                                // userid and team_id, and an empty string and null for its other
                                // arguments.
                                CustomAnalysisRecyclerViewAdapter multiGridAdapter = new CustomAnalysisRecyclerViewAdapter(mContext, oeDataRows1, null, "", period_id, userid, team_id);
                                grid1.setAdapter(multiGridAdapter);
                                grid1.setLayoutManager(new LinearLayoutManager(mContext));
                                grid1.setHasFixedSize(false);
                                grid1.setNestedScrollingEnabled(false);
                                multiGridAdapter.notifyDataSetChanged();
                                multiGridAdapter.setData(oeDataRows1);
                                containerLyt.addView(view1);
                            }

                            break;

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets tvAnalyticsHeading to the team name when the user leads team_id. Otherwise it shows the
     * user's name, with "'s Team" appended when team management applies; for a lead it may first
     * replace team_id with the user's sale_team_id. It ends by resetting period_id to the current
     * month, discarding any period chosen earlier. Failures are logged and leave the later steps
     * undone.
     */
    private void getUserdetails() {
        try {
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            if (team_id != 0 && salesTeamDB.CheckisTeamLead(userid)) {
                teamrow = salesTeamDB.select(team_id);
                if (teamrow.hasField("name"))
                    tvAnalyticsHeading.setText(teamrow.getString("name"));
            } else {
                ResUsersDB db = new ResUsersDB(mContext);
                userRow = db.select(userid);
                if (userRow.hasField("sale_team_id")) {
                    boolean is_teamlead = false;
                    SalesTeamDB salesTeamDB1 = new SalesTeamDB(getActivity());
                    is_teamlead = salesTeamDB1.CheckisTeamLead(userid);
                    if (is_teamlead)
                        team_id = userRow.getInt("sale_team_id");
                }
                if (userRow.hasField("user_name")) {

                    boolean is_teamlead = false;
                    is_teamlead = salesTeamDB.CheckisTeamLead(userid);
                    // The suffix uses the same three conditions as the user_ids choice in
                    // onCreate: a positive team id, the installed module and team-lead status.
                    if (team_id > 0 && ModulesConfig.IsInstalled("module_manage_team", getActivity()) && is_teamlead) {
                        tvAnalyticsHeading.setText(userRow.getString("user_name") + "'s Team");
                    } else
                        tvAnalyticsHeading.setText(userRow.getString("user_name"));
                }
            }
            period_id = JcPeriodDB.getMonthPeriodId(mContext);
        } catch (Exception e) {
            aLog.error(e.getMessage());
            e.printStackTrace();
        }
    }
}
