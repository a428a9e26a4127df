/*
 * Builds a dashboard fragment whose widgets come from an "analysis" JSON object, taken from a
 * config_json argument or from the first ApplicationDB row. Each widget names a server report api
 * and a view_mode such as single, grid, chart or donut. onCreate resolves the member, team and
 * comma-joined member ids, and onCreateView binds views and collects the distinct api names. It
 * then either syncs every api through FetchAnalysisData or FetchCustomAnalysisData into dataMap,
 * or loads cached ReportsDB rows, before RenderPage rebuilds containerLyt. Five fixed target cards
 * read summed target_master rows for period_id, and AddclickRedirection maps redirection names to
 * screens.
 */
package com.renroza.salesdiary.custom_analysis;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.BeatAnalysis;
import com.renroza.salesdiary.homedashboard.MobileDSRActivity;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.homedashboard.VisitedRetailerList;
import com.renroza.salesdiary.homedashboard.adapters.YearViewAdapter;
import com.renroza.salesdiary.homedashboard.models.CalendarModel;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.meets.MeetsList;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.target_master.TargetLinesTabsList;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.target_master.TargetMasterList;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.visits.VisitsList;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.eazegraph.lib.charts.BarChart;
import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.charts.StackedBarChart;
import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.BarModel;
import org.eazegraph.lib.models.PieModel;
import org.eazegraph.lib.models.StackedBarModel;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold views bound once in onCreateView, plus state shared between lifecycle calls, the
 * sync task, RenderPage and the click listeners, so later steps depend on earlier ones having set
 * them.
 */
public class CustomAnalysisPage extends BaseFragment {
    /**
     * ResUsersDB row for userid, loaded by getUserdetails only on its non-team branch; it stays
     * null when the team-name heading path is taken.
     */
    OEDataRow userRow;
    /**
     * Distinct api names collected from analysisJson, each stored as a row with an "api" string
     * and an optional "custom" flag set to true; checkSyncRequired and syncData iterate it, and it
     * stays null when the analysis config is empty.
     */
    List<OEDataRow> apis;
    /**
     * Container passed to onCreateView, reused by RenderPage as the parent for layout params when
     * inflating widget layouts with attachToRoot false, so those views get proper sizing without
     * being attached twice.
     */
    ViewGroup viewGroup;
    /**
     * Widget configuration: each key is a widget name and each value an object RenderPage reads;
     * widgets are added to the page in the order keys() returns them.
     */
    private JSONObject analysisJson;
    /**
     * Fragment arguments captured in onCreate and read again in onCreateView for an optional
     * config_json override.
     */
    Bundle bundle;
    /**
     * Team whose data is shown; comes from arguments, the led team or the default team, and can be
     * filled from the user's sale_team_id in getUserdetails.
     */
    private int team_id;
    /**
     * Member whose data is shown: member_id from arguments when present, otherwise the logged-in
     * user.
     */
    private int userid;
    /**
     * Period row id that every query, sync and redirection uses; getUserdetails sets it to the
     * current month period and syncData replaces it with the period being synced.
     */
    private int period_id;
    /**
     * Set when the arguments contain a call_from_team key, which makes checkSyncRequired force a
     * server sync on open instead of using the cache.
     */
    private boolean call_from_team = false;
    /**
     * Milliseconds handed to postDelayed before the pull-to-refresh work runs.
     */
    private int REFRESH_DELAY = 2;
    /**
     * Heading, month, last-updated and year labels; showCalendar hands tvMonth and tvYear to
     * YearViewAdapter so a period pick can update them.
     */
    TextView tvAnalyticsHeading, tvMonth, tvLastupdated, tvYear;
    LayoutInflater layoutInflater;
    /**
     * Card roots for the five target summaries; each target method hides its card before querying
     * and shows it only when the summed target is above zero.
     */
    LinearLayout layoutMonth, primaryTargetLayout, secondaryTargetLayout, tertiaryTargetLayout, retailerTargetLayout, distributorTargetLayout;
    /**
     * Progress containers inside each target card, bound here but not written by the shown
     * methods.
     */
    RelativeLayout primaryTargetProgressLayout, secondaryTargetProgressLayout, tertiaryTargetProgressLayout, retailerTargetProgressLayout, distributorTargetProgressLayout;
    /**
     * SalesTeamDB row for team_id, set by getUserdetails when the team-name heading is used.
     */
    OEDataRow teamrow;
    /**
     * Declared for grouped lists and not assigned by the shown methods.
     */
    List<OEGroup> oeGroupList;
    /**
     * Comma-separated member ids spliced into the target_master IN clauses; for a team lead with
     * the manage-team module it lists the child team members, otherwise it is just userid.
     */
    String user_ids = "";
    /**
     * Parent that RenderPage empties and refills with one view per configurable widget.
     */
    LinearLayout containerLyt;
    TextView distributorTargetLabel, primaryTargetLabel, secondaryTargetLabel, tertiaryTargetLabel, retailerTargetLabel;
    TextView distributorTarget, primaryTarget, secondaryTarget, tertiaryTarget, retailerTarget;
    TextView distributorAchievedValue, primaryAchievedValue, secondaryAchievedValue, tertiaryAchievedValue, retailerAchievedValue;
    ImageView distributorProgressIndicator, secondaryProgressIndicator, tertiaryProgressIndicator, primaryProgressIndicator, retailerProgressIndicator;
    RoundCornerProgressBar distributorProgress, primaryProgress, secondaryProgress, tertiaryProgress, retailerProgress;
    TextView distributorProgressValue, primaryProgressValue, secondaryProgressValue, tertiaryProgressValue, retailerProgressValue;
    TextView distributorBalance, primaryBalance, secondaryBalance, tertiaryBalance, retailerBalance;
    /**
     * Projected month value for the secondary card, written only by secondaryTarget.
     */
    TextView monthProjection;
    /**
     * Report rows per api name, from the cache or the last sync; RenderPage reads the first row's
     * analysis_data for single values and every row for charts, and a missing key means nothing is
     * drawn for that api.
     */
    HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();

    @Override
    protected String setFragmentTitle() {
        return "Analysis Page";
    }

    /**
     * Resolves whose data the page shows before any view exists; a failure is only logged, leaving
     * userid, team_id and user_ids as far as they were set.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Cleared first so that only a call_from_team key in the current arguments can turn on the
        // forced sync.
        call_from_team = false;
        try {
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            bundle = getArguments();
            // With arguments, member_id and team_id are taken when present, each falling back to
            // the logged-in user and that user's default team.
            if (bundle != null) {
                if (bundle.containsKey("member_id")) {
                    userid = bundle.getInt("member_id");

                } else {
                    userid = OEUser.current(getActivity()).getUserId();
                }

                if (bundle != null && bundle.containsKey("team_id")) {
                    team_id = bundle.getInt("team_id");
                } else {
                    team_id = OEUser.current(getActivity()).getDefaultTeam();
                }
                // Only the key's presence matters here; its value is not read.
                if (bundle.containsKey("call_from_team")) {
                    call_from_team = true;
                }
            } else {
                // Without arguments the logged-in user is shown; a lead gets the first team whose
                // user_id matches, and if none matches get(0) throws into the catch below, which
                // only logs it.
                userid = OEUser.current(getActivity()).getUserId();
                if (salesTeamDB.CheckisTeamLead(userid)) {
                    List<OEDataRow> teams = salesTeamDB.selectRaw("user_id = " + userid);
                    team_id = teams.get(0).getInt("id");
                } else {
                    team_id = OEUser.current(getActivity()).getDefaultTeam();
                }
            }
            // The member list widens to the whole team only when all three hold: a positive team
            // id, the manage-team module installed, and userid leading a team.
            Boolean isLead = salesTeamDB.CheckisTeamLead(userid);
            if (team_id > 0 && ModulesConfig.IsInstalled("module_manage_team", getActivity()) && isLead) {
                List<OEDataRow> team_members = salesTeamDB.getChildTeamMembers(team_id);
                // Joins child ids with commas, adding the separator only after the first; members
                // 4 and 9 give "4,9", and an empty team leaves user_ids empty, so the target
                // queries match no rows.
                for (OEDataRow child : team_members) {

                    if (user_ids.equalsIgnoreCase("")) {
                        user_ids = child.getString("id");
                    } else {
                        user_ids = user_ids + "," + child.getString("id");
                    }

                }
            } else {
                // Single member: the list is just the id as text, for example "12".
                user_ids = "" + userid;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Shows when the newest outlet_summary report row was written: relative minutes or hours when
     * its day of month equals today's, otherwise an absolute timestamp; errors are logged and
     * leave the label as it was.
     */
    private void updateRefreshTime() {
        try {
            Calendar calendar = Calendar.getInstance();
            ReportsDB db = new ReportsDB(mContext);
            // Ordering by id descending with limit 1 means the loop below runs at most once, for
            // the most recently created row.
            List<OEDataRow> reports = db.selectRaw("type = 'outlet_summary' order by id DESC limit 1");
            if (reports.size() > 0) {
                for (OEDataRow r : reports) {
                    String report_date = r.getString("last_updated");
                    // last_updated is parsed in the yyyy-MM-dd HH:mm:ss pattern the fetch methods
                    // write with; a parse failure goes to the catch and the label keeps its old
                    // text.
                    Date reportDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(report_date);
                    calendar.setTime(reportDate);
                    int reportDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    // Matching day of month selects the relative text; any other day shows the
                    // full timestamp instead.
                    if (reportDay == day) {
                        long difference = new Date().getTime() - reportDate.getTime();
                        // Whole minutes elapsed by integer division; for example 150000 ms gives
                        // 2, shown as "2 minutes ago".
                        long minutesAgo = (difference / ((1000 * 60)));
                        String agoTime;
                        // Up to 59 minutes stay in minutes; from 60 on, whole hours are shown, so
                        // 150 minutes reads "2 hours ago" and 60 to 119 minutes reads "1 hour
                        // ago".
                        if (minutesAgo <= 59) {
                            agoTime = minutesAgo + " minutes ago";
                        } else {
                            // Hours are taken modulo 24, so only the hour part of the elapsed time
                            // within a day is shown.
                            long hoursAgo = (difference / ((1000 * 60 * 60)) % 24);
                            if (hoursAgo == 1) {
                                agoTime = hoursAgo + " hour ago";

                            } else {
                                agoTime = hoursAgo + " hours ago";
                            }
                        }
                        // Every branch writes the label with an "Updated " prefix so the wording
                        // stays uniform.
                        tvLastupdated.setText("Updated " + agoTime);
                    } else {
                        // Other days show day-month-year with a 12-hour clock and AM/PM marker,
                        // formatted in English.
                        String _date = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH).format(reportDate);
                        tvLastupdated.setText("Updated " + _date);
                    }

                }
            } else {
                // With no outlet_summary row the label is cleared.
                tvLastupdated.setText("");
            }
        } catch (Exception ex) {
            aLog.error(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Binds all view fields, resolves heading and period, loads the widget config and then either
     * syncs from the server or renders from the cache; errors are logged and the bound view is
     * still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment machinery adds the returned view to container.
        View view = inflater.inflate(R.layout.custom_analysis, container, false);

        layoutInflater = inflater;
        // Kept so RenderPage can inflate widget layouts long after this method returns.
        viewGroup = container;

        containerLyt = (LinearLayout) view.findViewById(R.id.containerLyt);
        // Emptied before anything else so RenderPage starts from a bare container.
        containerLyt.removeAllViews();
        layoutMonth = (LinearLayout) view.findViewById(R.id.layoutMonth);
        tvAnalyticsHeading = (TextView) view.findViewById(R.id.tvAnalyticsHeading);
        tvLastupdated = (TextView) view.findViewById(R.id.tvLastupdated);
        tvMonth = (TextView) view.findViewById(R.id.tvMonth);
        tvYear = (TextView) view.findViewById(R.id.tvYear);

        // Layouts
        tertiaryTargetLayout = (LinearLayout) view.findViewById(R.id.tertiaryTargetLayout);
        // Primary, secondary and tertiary card roots are bound together; the retailer and
        // distributor roots are bound with their own fields further down.
        secondaryTargetLayout = (LinearLayout) view.findViewById(R.id.secondaryTargetLayout);
        primaryTargetLayout = (LinearLayout) view.findViewById(R.id.primaryTargetLayout);


        // Initialization tertiaryTarget
        tertiaryAchievedValue = (TextView) view.findViewById(R.id.tertiaryAchievedValue);
        // Each card has the same set of views: achieved and target values, an indicator image, a
        // progress bar, a label, a percentage and a balance line.
        tertiaryTarget = (TextView) view.findViewById(R.id.tertiaryTarget);
        tertiaryProgressIndicator = (ImageView) view.findViewById(R.id.tertiaryProgressIndicator);
        tertiaryProgress = (RoundCornerProgressBar) view.findViewById(R.id.tertiaryProgress);
        tertiaryTargetProgressLayout = (RelativeLayout) view.findViewById(R.id.tertiaryTargetProgressLayout);
        tertiaryTargetLabel = (TextView) view.findViewById(R.id.tertiaryTargetLabel);
        tertiaryProgressValue = (TextView) view.findViewById(R.id.tertiaryProgressValue);
        tertiaryBalance = (TextView) view.findViewById(R.id.tertiaryBalance);


        // Initialization secondaryTarget
        secondaryAchievedValue = (TextView) view.findViewById(R.id.secondaryAchievedValue);
        secondaryTarget = (TextView) view.findViewById(R.id.secondaryTarget);
        secondaryProgressIndicator = (ImageView) view.findViewById(R.id.secondaryProgressIndicator);
        secondaryProgress = (RoundCornerProgressBar) view.findViewById(R.id.secondaryProgress);
        secondaryTargetProgressLayout = (RelativeLayout) view.findViewById(R.id.secondaryTargetProgressLayout);
        secondaryTargetLabel = (TextView) view.findViewById(R.id.secondaryTargetLabel);
        // Projection label sits with the secondary card because secondaryTarget is the only
        // writer.
        monthProjection = (TextView) view.findViewById(R.id.monthProjection);
        secondaryProgressValue = (TextView) view.findViewById(R.id.secondaryProgressValue);
        secondaryBalance = (TextView) view.findViewById(R.id.secondaryBalance);


        // Initialization primaryTarget
        primaryAchievedValue = (TextView) view.findViewById(R.id.primaryAchievedValue);
        primaryTarget = (TextView) view.findViewById(R.id.primaryTarget);
        primaryProgressIndicator = (ImageView) view.findViewById(R.id.primaryProgressIndicator);
        primaryProgress = (RoundCornerProgressBar) view.findViewById(R.id.primaryProgress);
        primaryTargetProgressLayout = (RelativeLayout) view.findViewById(R.id.primaryTargetProgressLayout);
        primaryTargetLabel = (TextView) view.findViewById(R.id.primaryTargetLabel);
        primaryProgressValue = (TextView) view.findViewById(R.id.primaryProgressValue);
        primaryBalance = (TextView) view.findViewById(R.id.primaryBalance);


        // Initialization retailerTarget
        retailerAchievedValue = (TextView) view.findViewById(R.id.retailerAchievedValue);
        retailerTarget = (TextView) view.findViewById(R.id.retailerTarget);
        retailerProgressIndicator = (ImageView) view.findViewById(R.id.retailerProgressIndicator);
        retailerProgress = (RoundCornerProgressBar) view.findViewById(R.id.retailerProgress);
        retailerTargetProgressLayout = (RelativeLayout) view.findViewById(R.id.retailerTargetProgressLayout);
        // Retailer and distributor cards also bind their own LinearLayout roots here, which their
        // methods hide and show.
        retailerTargetLayout = (LinearLayout) view.findViewById(R.id.retailerTargetLayout);
        retailerTargetLabel = (TextView) view.findViewById(R.id.retailerTargetLabel);
        retailerProgressValue = (TextView) view.findViewById(R.id.retailerProgressValue);
        retailerBalance = (TextView) view.findViewById(R.id.retailerBalance);


        // Initialization distributorTarget
        distributorAchievedValue = (TextView) view.findViewById(R.id.distributorAchievedValue);
        distributorTarget = (TextView) view.findViewById(R.id.distributorTarget);
        distributorProgressIndicator = (ImageView) view.findViewById(R.id.distributorProgressIndicator);
        distributorProgress = (RoundCornerProgressBar) view.findViewById(R.id.distributorProgress);
        distributorTargetProgressLayout = (RelativeLayout) view.findViewById(R.id.distributorTargetProgressLayout);
        distributorTargetLayout = (LinearLayout) view.findViewById(R.id.distributorTargetLayout);
        distributorTargetLabel = (TextView) view.findViewById(R.id.distributorTargetLabel);
        distributorProgressValue = (TextView) view.findViewById(R.id.distributorProgressValue);
        distributorBalance = (TextView) view.findViewById(R.id.distributorBalance);

        // Final so the refresh listener and its Runnable can capture it.
        final PullToRefreshView mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        try {
            // Must run before the sync or render below: it sets period_id, which both use, and may
            // fill team_id for a lead.
            getUserdetails();
            // The application config is read here even when the arguments already carry
            // config_json.
            ApplicationDB applicationDB = new ApplicationDB(mContext);
            List<OEDataRow> applications = applicationDB.select();
            // A config_json string in the arguments wins over the stored config and must contain
            // an "analysis" object, or a JSONException ends setup in the catch below.
            if (bundle != null && bundle.containsKey("config_json")) {
                analysisJson = new JSONObject(bundle.getString("config_json")).getJSONObject("analysis");
            } else if (applications.size() > 0) {
                if (applications.get(0).hasField("config_json")) {
                    if (applications.get(0).getJSON("config_json").has("analysis")) {
                        analysisJson = applications.get(0).getJSON("config_json").getJSONObject("analysis");
                    }
                }
            }
            // A widget either names an api directly or lists api names inside a data array; both
            // forms feed the same de-duplicated apis list.
            if (analysisJson.length() > 0) {
                apis = new ArrayList<>();
                // Keys are walked in the order keys() returns them; the order only affects which
                // occurrence of an api is kept first.
                Iterator<String> iterator = analysisJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject child = analysisJson.getJSONObject(key);
                    // Direct form: one api per widget.
                    if (child.has("api")) {
                        OEDataRow a = new OEDataRow();
                        a.put("api", child.getString("api"));
                        // The custom flag is set only when "custom" is true; a false or missing
                        // value leaves the field absent, which later means the plain fetch path.
                        if (child.has("custom") && child.getBoolean("custom")) {
                            a.put("custom", true);
                        }
                        // Linear scan keeps apis unique by api string; the first occurrence wins,
                        // so a later entry marking the same api custom is ignored.
                        boolean exists = false;
                        for (OEDataRow x : apis) {
                            if (Objects.equals(x.getString("api"), a.getString("api"))) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            apis.add(a);
                        }
                    } else if (child.has("data")) {
                        // Nested form: each data entry may name its own api and is de-duplicated
                        // the same way; entries without an api key are skipped.
                        JSONArray data = child.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            if (data.getJSONObject(i).has("api")) {
                                OEDataRow a = new OEDataRow();
                                a.put("api", data.getJSONObject(i).getString("api"));
                                if (data.getJSONObject(i).has("custom") && data.getJSONObject(i).getBoolean("custom")) {
                                    a.put("custom", true);
                                }
                                boolean exists = false;
                                for (OEDataRow x : apis) {
                                    if (Objects.equals(x.getString("api"), a.getString("api"))) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    apis.add(a);
                                }
                            }
                        }
                    }
                }
            }
            // Pull-to-refresh re-syncs the period currently shown, using the fields as they are at
            // refresh time rather than at setup.
            mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Work is posted to run after REFRESH_DELAY milliseconds, off the refresh
                    // callback itself.
                    mPullToRefreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is stopped before the sync starts, so it does not wait
                            // for the download.
                            mPullToRefreshView.setRefreshing(false);
                            try {
                                // The month label is refreshed from period_id first; a failure
                                // here is only logged and the sync still runs.
                                OEDataRow monthRow = new JcPeriodDB(mContext).select(period_id);
                                tvMonth.setText(monthRow.getString("name"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            syncData(period_id, mContext, team_id, userid);
                        }
                    }, REFRESH_DELAY);
                }
            });
            // A sync happens when forced by call_from_team or when any api lacks cached rows;
            // otherwise checkSyncRequired has already filled dataMap from the cache.
            if (checkSyncRequired()) {
                syncData(period_id, mContext, team_id, userid);
            } else {
                // The cached render is posted 100 ms later, after this method has returned the
                // view.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RenderPage();
                    }
                }, 100);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Returns true to force a sync when call_from_team is set or any api has no cached row of its
     * type; otherwise it leaves every api's rows, newest create_time first, in dataMap. An empty
     * analysis config leaves apis null, the loop throws, and the catch returns false so the page
     * renders with nothing to draw.
     */
    private boolean checkSyncRequired() {
        try {
            // Team calls skip the cache check entirely and leave dataMap untouched.
            if (call_from_team) return true;
            ReportsDB db = new ReportsDB(mContext);
            // Replaced rather than merged, so rows loaded for an earlier render are dropped.
            dataMap = new HashMap<>();
            for (OEDataRow row : apis) {
                // Api names are quoted with sqlEscapeString before going into the where clause;
                // newest rows come first, so index 0 is the latest.
                List<OEDataRow> data = db.selectRaw("type = " + DatabaseUtils.sqlEscapeString(row.getString("api")), " Order by create_time desc");
                // Returning early leaves dataMap holding only the apis checked so far; syncData
                // replaces the whole map after downloading.
                if (data.size() == 0) {
                    return true;
                } else {
                    dataMap.put(row.getString("api"), data);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached when every api had cached rows, or when an exception was caught.
        return false;
    }

    /**
     * Downloads every configured api for the given period and then renders: the first Callable
     * does the network and database work, the second calls RenderPage.
     */
    public void syncData(final Integer current_month, final Context _context, final int team_id, final int userid) {
        // "Syncing Analysis" is the text handed to PerformAsyncTask for this task.
        PerformAsyncTask(_context, "Syncing Analysis", new Callable<String>() {
                                     @Override
                                     public String call() throws Exception {
                                         // period_id switches before any fetch, so the target sync
                                         // and the render after it both use the requested period.
                                         period_id = current_month;
                                         // Results go into a fresh map that replaces dataMap only
                                         // after every api is fetched; if a fetch throws, dataMap
                                         // keeps its old contents.
                                         HashMap<String, List<OEDataRow>> downloaded = new HashMap<>();
                                         if (apis != null) {
                                             for (OEDataRow row : apis) {
                                                 // Apis flagged custom go through the shared
                                                 // custom_analysis_v3 method; the rest call a server
                                                 // method named after the api itself. partner_id 0
                                                 // means no partner filter is sent and no
                                                 // partner-keyed rows are stored.
                                                 if (row.hasField("custom") && row.getBoolean("custom")) {
                                                     downloaded.put(row.getString("api"), FetchCustomAnalysisData(_context, current_month, team_id, userid, row.getString("api"), 0));
                                                 } else {
                                                     downloaded.put(row.getString("api"), FetchAnalysisData(_context, current_month, team_id, userid, row.getString("api"), 0));
                                                 }
                                             }
                                         }
                                         // Swapped in as a whole, so RenderPage only sees the
                                         // complete result of this sync.
                                         dataMap = downloaded;
                                         // Target rows for the period are synced as well, since
                                         // the five target cards read target_master locally.
                                         TargetMasterDB.performSyncForPeriod(_context, period_id);
                                         // KPI data is fetched only when either KPI module is
                                         // installed; false is passed as its second argument.
                                         if (ModulesConfig.IsInstalled("module_kpi", _context) || ModulesConfig.IsInstalled("feature_new_kpi", _context))
                                             AnalyticsFragment.fetch_MTD_KPI_Data(_context, false);
                                         return null;
                                     }
                                 }

                , new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        RenderPage();
                        return null;
                    }
                }
        );

    }

    /**
     * Static version of the load path: reads the analysis config from the first ApplicationDB row,
     * builds the same de-duplicated api list and fetches each one for the given partner_id,
     * returning api name to rows. Any failure is logged and whatever map exists at that point,
     * possibly empty, is returned.
     */
    public static HashMap<String, List<OEDataRow>> DownloadData(Integer current_month_id, Context context, int team_id, int userid, int partner_id) {
        HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();
        try {
            // Local list, separate from the fragment's apis field, so this method needs no
            // fragment instance.
            List<OEDataRow> apis = new ArrayList<>();
            ApplicationDB applicationDB = new ApplicationDB(context);
            List<OEDataRow> applications = applicationDB.select();
            // With no application row nothing is fetched and an empty map comes back.
            if (applications.size() > 0) {
                if (applications.get(0).hasField("config_json")) {
                    // Unlike onCreateView there is no check for an analysis key here; a missing
                    // one throws and the empty initial map is returned.
                    JSONObject analysisJson = applications.get(0).getJSON("config_json").getJSONObject("analysis");
                    if (analysisJson.length() > 0) {
                        Iterator<String> iterator = analysisJson.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject child = analysisJson.getJSONObject(key);
                            if (child.has("api")) {
                                OEDataRow a = new OEDataRow();
                                a.put("api", child.getString("api"));
                                if (child.has("custom") && child.getBoolean("custom")) {
                                    a.put("custom", true);
                                }
                                boolean exists = false;
                                for (OEDataRow x : apis) {
                                    if (Objects.equals(x.getString("api"), a.getString("api"))) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    apis.add(a);
                                }
                            } else if (child.has("data")) {
                                JSONArray data = child.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    if (data.getJSONObject(i).has("api")) {
                                        OEDataRow a = new OEDataRow();
                                        a.put("api", data.getJSONObject(i).getString("api"));
                                        if (data.getJSONObject(i).has("custom") && data.getJSONObject(i).getBoolean("custom")) {
                                            a.put("custom", true);
                                        }
                                        boolean exists = false;
                                        for (OEDataRow x : apis) {
                                            if (Objects.equals(x.getString("api"), a.getString("api"))) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                        if (!exists) {
                                            apis.add(a);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Re-created before fetching; the first map only serves the failure path above.
            dataMap = new HashMap<>();
            for (OEDataRow row : apis) {
                // partner_id is passed through, so cached rows are written under the fetch
                // methods' own rules, such as partner rows carrying res_id.
                if (row.hasField("custom") && row.getBoolean("custom")) {
                    List<OEDataRow> analysisData = FetchCustomAnalysisData(context, current_month_id, team_id, userid, row.getString("api"), partner_id);
                    dataMap.put(row.getString("api"), analysisData);
                } else {
                    List<OEDataRow> analysisData = FetchAnalysisData(context, current_month_id, team_id, userid, row.getString("api"), partner_id);
                    dataMap.put(row.getString("api"), analysisData);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dataMap;
    }

    /**
     * Formats a raw numeric string for display by value_type, using factors and labels from the
     * first ApplicationDB row: measure, weight and volume are scaled by their factor and get a
     * unit label, currency gets a compact two-decimal form with the app symbol, percent and
     * decimal are rounded. Unknown types return the value unchanged; with no config row the result
     * is empty.
     */
    public static String getDisplayValue(Context context, String val, String value_type) throws Exception {
        // "null" and "false" from server JSON are treated as "0", so a missing value is formatted
        // as zero instead of failing the parse below.
        if (val.equalsIgnoreCase("null") || val.equalsIgnoreCase("false")) {
            val = "0";
        }
        // The config table is queried on every call, so each formatted value costs one database
        // read.
        List<OEDataRow> configRecords = new ApplicationDB(context).select();
        if (configRecords.size() > 0) {
            // Objects.equals keeps a null value_type from throwing; it just matches no branch.
            if (Objects.equals(value_type, "measure")) {
                // A missing or zero factor skips scaling rather than zeroing the value, so the raw
                // string passes through.
                if (configRecords.get(0).hasField("measure_factor") && configRecords.get(0).getDouble("measure_factor") != 0) {
                    // Pattern #.##### with at least five fraction digits always prints exactly
                    // five decimals: 2 with factor 0.5 becomes "1.00000". The decimal separator
                    // follows the default locale.
                    DecimalFormat dc = new DecimalFormat("#.#####");
                    dc.setMinimumFractionDigits(5);
                    val = "" + dc.format(Double.parseDouble(val) * configRecords.get(0).getDouble("measure_factor"));
                }
                // Measure keeps the five-decimal string and appends a space and the label, without
                // compacting.
                if (configRecords.get(0).hasField("measure_label") && !configRecords.get(0).getString("measure_label").equalsIgnoreCase("")) {
                    val = val + " " + configRecords.get(0).getString("measure_label");
                }
            } else if (Objects.equals(value_type, "weight")) {
                // Weight follows the same factor rule as measure.
                if (configRecords.get(0).hasField("weight_factor") && configRecords.get(0).getDouble("weight_factor") != 0) {
                    DecimalFormat dc = new DecimalFormat("#.#####");
                    dc.setMinimumFractionDigits(5);
                    val = "" + dc.format(Double.parseDouble(val) * configRecords.get(0).getDouble("weight_factor"));
                }
                if (configRecords.get(0).hasField("weight_label") && !configRecords.get(0).getString("weight_label").equalsIgnoreCase("")) {
                    // Weight and volume, unlike measure, are compacted to two decimals by
                    // CurrencyHelper before the label is appended.
                    val = CurrencyHelper.getTwoDecimalCompactDisplay(val) + " " + configRecords.get(0).getString("weight_label");
                }
            } else if (Objects.equals(value_type, "volume")) {
                // Volume mirrors weight with its own factor and label.
                if (configRecords.get(0).hasField("volume_factor") && configRecords.get(0).getDouble("volume_factor") != 0) {
                    DecimalFormat dc = new DecimalFormat("#.#####");
                    dc.setMinimumFractionDigits(5);
                    val = "" + dc.format(Double.parseDouble(val) * configRecords.get(0).getDouble("volume_factor"));
                }
                if (configRecords.get(0).hasField("volume_label") && !configRecords.get(0).getString("volume_label").equalsIgnoreCase("")) {
                    val = CurrencyHelper.getTwoDecimalCompactDisplay(val) + " " + configRecords.get(0).getString("volume_label");
                }
            } else if (Objects.equals(value_type, "currency")) {
                // Currency ignores the config factors; only compaction and the symbol apply.
                val = CurrencyHelper.getTwoDecimalCompactDisplay(val);
                // The symbol is prefixed only when MainActivity holds a non-empty one; an empty
                // symbol leaves the bare number.
                if (!MainActivity.currency_symbol.equalsIgnoreCase("")) {
                    val = MainActivity.currency_symbol + val;
                }
            } else if (Objects.equals(value_type, "percent")) {
                // Rounding is left to MathHelper.roundConfig; percent appends a % sign.
                val = MathHelper.roundConfig(val) + "%";
            } else if (Objects.equals(value_type, "decimal")) {
                // Decimal is the same rounding with no suffix.
                val = MathHelper.roundConfig(val) + "";
            }
        } else val = "";
        return val;
    }

    /**
     * Rebuilds containerLyt from analysisJson and dataMap: the five target keys update their fixed
     * cards, and every other key is drawn by its view_mode. Any exception ends the whole loop,
     * leaving the widgets added so far on screen.
     */
    public void RenderPage() {
        try {
            // The last-updated label is refreshed on every render, whether the data came from the
            // cache or a new sync.
            updateRefreshTime();
            // The month picker listener is attached again on each render; tapping opens the period
            // popup.
            layoutMonth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        showCalendar(layoutMonth);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // An empty analysis object returns without clearing, so any earlier widgets stay on
            // screen.
            if (analysisJson.length() > 0) {
                // Emptied each time so repeated syncs do not stack duplicate widgets.
                containerLyt.removeAllViews();
                // Widgets are added in key order, so the config's key order is the page order.
                Iterator<String> keys = analysisJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject obj = analysisJson.getJSONObject(key);
                    // A missing view_mode stays empty and matches no case below.
                    String view_mode = "";
                    if (obj.has("view_mode")) view_mode = obj.getString("view_mode");
                    // Target keys match case-insensitively and update a fixed card from the layout
                    // instead of inflating a view; a non-empty label replaces the default title,
                    // and continue skips the view_mode switch.
                    if (key.equalsIgnoreCase("primary_target")) {
                        String label = "Primary";
                        if (obj.has("label") && !obj.getString("label").equalsIgnoreCase(""))
                            label = obj.getString("label");
                        primaryTarget(label);
                        continue;
                    }
                    // The remaining target keys follow the same pattern, each with its own default
                    // title.
                    if (key.equalsIgnoreCase("secondary_target")) {
                        String label = "Secondary Target";
                        if (obj.has("label") && !obj.getString("label").equalsIgnoreCase(""))
                            label = obj.getString("label");
                        secondaryTarget(label);
                        continue;
                    } else if (key.equalsIgnoreCase("tertiary_target")) {
                        String label = "Tertiary Target";
                        if (obj.has("label") && !obj.getString("label").equalsIgnoreCase(""))
                            label = obj.getString("label");
                        tertiaryTarget(label);
                        continue;
                    } else if (key.equalsIgnoreCase("distributor_target")) {
                        String label = "Distributor Target";
                        if (obj.has("label") && !obj.getString("label").equalsIgnoreCase(""))
                            label = obj.getString("label");
                        distributorTarget(label);
                        continue;
                    } else if (key.equalsIgnoreCase("retailer_target")) {
                        String label = "Retailer Target";
                        if (obj.has("label") && !obj.getString("label").equalsIgnoreCase(""))
                            label = obj.getString("label");
                        retailerTarget(label);
                        continue;
                    }
                    // Unknown or missing view_mode values add nothing for that key.
                    switch (view_mode) {
                        // Link widget built only from the config, with no dataMap lookup; label,
                        // type and value are required, and a missing one throws and ends the
                        // render.
                        case "link": {
                            // This record is what ProcessCustomReportClick receives on tap, so it
                            // carries desc, params and icon_url only when the config has them.
                            OEDataRow record = new OEDataRow();
                            record.put("name", obj.getString("label"));
                            record.put("type", obj.getString("type"));
                            record.put("value", obj.getString("value"));
                            if (obj.has("desc")) {
                                record.put("desc", obj.getString("desc"));
                            }
                            if (obj.has("params")) {
                                record.put("params", obj.getString("params"));
                            }
                            if (obj.has("icon_url")) {
                                record.put("icon_url", obj.getString("icon_url"));
                            }
                            // Inflated with a null parent, so the item's root layout params from
                            // XML are not applied.
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.reports_list_item, null);
                            TextView reportName = (TextView) view.findViewById(R.id.reportName);
                            TextView reportType = (TextView) view.findViewById(R.id.reportType);
                            TextView reportDesc = (TextView) view.findViewById(R.id.report_description);
                            ImageView iconUrl = (ImageView) view.findViewById(R.id.reportImage);
                            reportName.setText(obj.getString("label"));
                            reportType.setText(obj.getString("type"));
                            // The description line is shown only when the config has one.
                            if (obj.has("desc")) {
                                reportDesc.setVisibility(View.VISIBLE);
                                reportDesc.setText(obj.getString("desc"));
                            } else {
                                reportDesc.setVisibility(View.GONE);
                            }
                            // With an icon URL the image is fetched by AnalyticsFragment's
                            // download task into the ImageView; otherwise the image view is
                            // hidden.
                            if (obj.has("icon_url")) {
                                String urldisplay = obj.getString("icon_url");
                                AnalyticsFragment.DownloadImageTask downloadImageTask = new AnalyticsFragment.DownloadImageTask(iconUrl);
                                downloadImageTask.execute(urldisplay);
                            } else {
                                iconUrl.setVisibility(View.GONE);
                            }
                            // "link" routes the tap to AnalyticsFragment.ProcessCustomReportClick
                            // with the record built above.
                            AddclickRedirection(view, "link", record, mContext, period_id, userid, team_id, null);
                            containerLyt.addView(view);
                            break;
                        }
                        // Single widget: one label and one value from the first cached row's
                        // analysis_data under the configured key.
                        case "single": {
                            // Inflated against viewGroup for layout params but not attached;
                            // containerLyt.addView attaches it.
                            View singleView = layoutInflater.inflate(R.layout.analysis_single_layout, viewGroup, false);
                            TextView singleLabel = (TextView) singleView.findViewById(R.id.singleLabel);
                            TextView singleValue = (TextView) singleView.findViewById(R.id.singleValue);
                            // The redirection is set regardless of data, so the tile can be tapped
                            // even with no value shown; link_json is copied into the record when
                            // present.
                            if (obj.has("redirection")) {
                                OEDataRow row = new OEDataRow();
                                if (obj.has("link_json"))
                                    row.put("link_json", obj.getString("link_json"));
                                AddclickRedirection(singleView, obj.getString("redirection"), row, mContext, period_id, userid, team_id, null);
                            }

                            // A missing api key or a config without "api" gives no data here, and
                            // the tile keeps the layout's placeholder text.
                            List<OEDataRow> singleData = dataMap.get(obj.getString("api"));
                            // Empty or missing data still adds the tile, but without the label and
                            // value set below.
                            if (singleData != null && singleData.size() > 0) {
                                if (singleData.get(0).hasField("analysis_data") && singleData.get(0).getJSON("analysis_data") != null) {
                                    // getString throws when the key is missing from analysis_data,
                                    // which ends the whole render.
                                    String single_val = singleData.get(0).getJSON("analysis_data").getString(obj.getString("key"));
                                    // Without value_type the raw server string is shown
                                    // unformatted.
                                    if (obj.has("value_type")) {
                                        single_val = getDisplayValue(mContext, single_val, obj.getString("value_type"));
                                    }
                                    String label = "";
                                    if (obj.has("label"))
                                        label = obj.getString("label");
                                    // Colours go through Color.parseColor, so they must be a
                                    // #RRGGBB or #AARRGGBB string or a colour name it accepts,
                                    // otherwise it throws.
                                    if (obj.has("label_colour"))
                                        singleLabel.setTextColor(Color.parseColor(obj.getString("label_colour")));
                                    if (obj.has("value_colour"))
                                        singleValue.setTextColor(Color.parseColor(obj.getString("value_colour")));
                                    singleLabel.setText(label);
                                    singleValue.setText(single_val);
                                }

                            }
                            containerLyt.addView(singleView);
                            break;
                        }
                        // Progress widget: each data entry names its own api and key; entries
                        // mapped to achieved or target fill those values, and the bar shows
                        // achieved as a percentage of target.
                        case "progressbar": {
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated with a null parent, so layout params come from containerLyt
                            // when it is added.
                            LinearLayout progressView = (LinearLayout) inflater.inflate(R.layout.analysis_progress_layout, null);
                            TextView tvHeading = progressView.findViewById(R.id.tvHeading);
                            TextView tvAchievedValue = progressView.findViewById(R.id.tvAchieved);
                            TextView tvProgressValue = progressView.findViewById(R.id.tvProgress);
                            TextView tvTargetValue = progressView.findViewById(R.id.tvTarget);
                            TextView tvAchievedLabel = progressView.findViewById(R.id.tvAchievedLabel);
                            TextView tvTargetLabel = progressView.findViewById(R.id.tvTargetLabel);
                            ImageView progressIndicator = progressView.findViewById(R.id.indicator);
                            RoundCornerProgressBar progressBar = progressView.findViewById(R.id.progress);
                            LinearLayout redirectionLyt = progressView.findViewById(R.id.redirectionLyt);
                            if (obj.has("label")) {
                                tvHeading.setText(obj.getString("label"));
                            }
                            // The data array is required in this mode; a widget without it throws.
                            JSONArray data = obj.getJSONArray("data");
                            // Both start at zero, so an unmatched mapping leaves that side at zero
                            // and suppresses the percentage.
                            float target = 0, achieved = 0;
                            // A redirection makes the whole card tappable and shows
                            // redirectionLyt; without one that area is hidden.
                            if (obj.has("redirection")) {
                                OEDataRow row = new OEDataRow();
                                if (obj.has("link_json"))
                                    row.put("link_json", obj.getString("link_json"));
                                AddclickRedirection(progressView, obj.getString("redirection"), row, mContext, period_id, userid, team_id, null);
                                redirectionLyt.setVisibility(View.VISIBLE);
                            } else {
                                redirectionLyt.setVisibility(View.GONE);
                            }
                            // Entries without their own api are skipped; the widget-level api is
                            // not read in this mode.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject singleObj = data.getJSONObject(i);
                                if (singleObj.has("api")) {
                                    List<OEDataRow> dataRecords = dataMap.get(singleObj.getString("api"));
                                    // Only the first cached row of each api is read.
                                    if (dataRecords != null && dataRecords.size() > 0 && dataRecords.get(0).hasField("analysis_data")) {
                                        // Values are shown raw, without getDisplayValue, and must
                                        // parse as floats for the progress math.
                                        String val = dataRecords.get(0).getJSON("analysis_data").getString(singleObj.getString("key"));
                                        String label, label_color, value_color;
                                        if (singleObj.has("label")) {
                                            label = singleObj.getString("label");
                                        } else {
                                            label = "";
                                        }
                                        if (singleObj.has("label_colour")) {
                                            label_color = singleObj.getString("label_colour");
                                        } else {
                                            label_color = "";
                                        }
                                        // Entries without a mapping_key, or with any value other
                                        // than achieved or target, are read but change nothing.
                                        if (singleObj.has("mapping_key")) {
                                            if (singleObj.getString("mapping_key").equalsIgnoreCase("achieved")) {
                                                tvAchievedValue.setText(val);
                                                achieved = Float.parseFloat(val);
                                                if (!label.equals("")) {
                                                    tvAchievedLabel.setText(label);
                                                }
                                                if (!label_color.equals("")) {
                                                    tvAchievedLabel.setTextColor(Color.parseColor(label_color));
                                                }
                                                if (singleObj.has("value_colour")) {
                                                    tvAchievedValue.setTextColor(Color.parseColor(singleObj.getString("value_colour")));
                                                }
                                            } else if (singleObj.getString("mapping_key").equalsIgnoreCase("target")) {
                                                tvTargetValue.setText(val);
                                                target = Float.parseFloat(val);
                                                if (!label.equals("")) {
                                                    tvTargetLabel.setText(label);
                                                }
                                                if (!label_color.equals("")) {
                                                    tvTargetLabel.setTextColor(Color.parseColor(label_color));
                                                }
                                                if (singleObj.has("value_colour")) {
                                                    tvTargetValue.setTextColor(Color.parseColor(singleObj.getString("value_colour")));
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                            // The percentage is computed only when both values are positive;
                            // achieved 60 against target 80 gives 75, which lands in the green
                            // band. It is not capped, so 120 against 100 shows 120%.
                            if (target > 0 && achieved > 0) {

                                // Float division keeps fractions; the text is rounded by
                                // Math.round while the bar gets the unrounded value.
                                float progress = (achieved * 100) / target;
                                String progressPercent = Math.round(progress) + "%";
                                tvProgressValue.setText(progressPercent);
                                progressBar.setProgress(progress);
                                // Yellow is set first and then overwritten by whichever band
                                // applies below.
                                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                                // Bands: 75 and above green with the like icon, 50 up to 75
                                // yellow, below 50 red; only the top band changes the indicator
                                // image.
                                if (progress >= 75) {
                                    tvProgressValue.setText(progressPercent);
                                    progressBar.setProgress(progress);
                                    progressIndicator.setImageResource(R.drawable.ic_like);
                                    tvProgressValue.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                    progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                                } else if (progress < 75 && progress >= 50) {
                                    tvProgressValue.setText(progressPercent);
                                    progressBar.setProgress(progress);
                                    tvProgressValue.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                    progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                                } else {
                                    tvProgressValue.setText(progressPercent);
                                    progressBar.setProgress(progress);
                                    tvProgressValue.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                    progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                                }
                            } else {
                                tvProgressValue.setText("0%");
                                progressBar.setProgress(0);
                                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                                tvProgressValue.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                            }
                            // The card is added only when at least one value is positive; with
                            // both zero it is left out entirely.
                            if (target > 0 || achieved > 0)
                                containerLyt.addView(progressView);
                            break;
                        }
                        // Grid widget: achieved and target entries drive an optional progress row,
                        // and all other entries become cells in a four-column grid. Values come
                        // either from one api on the widget for every entry or from each entry's
                        // own api.
                        case "grid": {
                            View gridView = layoutInflater.inflate(R.layout.analysis_grid_layout, viewGroup, false);
                            TextView tvGridHeading = (TextView) gridView.findViewById(R.id.tvGridHeading);
                            RecyclerView customAnalysisGrid = (RecyclerView) gridView.findViewById(R.id.customAnalysisGrid);
                            LinearLayout redirectionLyt = gridView.findViewById(R.id.redirectionLyt);
                            LinearLayout progressLyt = gridView.findViewById(R.id.progressLyt);
                            LinearLayout targetLyt = gridView.findViewById(R.id.targetLyt);
                            TextView tvAchievedValue = gridView.findViewById(R.id.tvAchieved);
                            TextView tvProgressValue = gridView.findViewById(R.id.tvProgress);
                            TextView tvTargetValue = gridView.findViewById(R.id.tvTarget);
                            TextView tvAchievedLabel = gridView.findViewById(R.id.tvAchievedLabel);
                            TextView tvTargetLabel = gridView.findViewById(R.id.tvTargetLabel);
                            ImageView progressIndicator = gridView.findViewById(R.id.indicator);
                            RoundCornerProgressBar progressBar = gridView.findViewById(R.id.progress);
                            if (obj.has("label")) {
                                tvGridHeading.setText(obj.getString("label"));
                            }
                            // The data array is required; its entries describe both the cells and
                            // the optional progress row.
                            JSONArray data = obj.getJSONArray("data");
                            // Cells collected in config order, later handed to
                            // CustomAnalysisGridAdapter.
                            List<OEDataRow> grid_data = new ArrayList<>();
                            float target = 0, achieved = 0;
                            // A redirection makes the card tappable and shows redirectionLyt;
                            // without one it is hidden.
                            if (obj.has("redirection")) {
                                // Without link_json a null record is passed; only the custom
                                // redirection reads it, and it checks for null.
                                if (obj.has("link_json")) {
                                    OEDataRow row = new OEDataRow();
                                    row.put("link_json", obj.getString("link_json"));
                                    AddclickRedirection(gridView, obj.getString("redirection"), row, mContext, period_id, userid, team_id, null);
                                } else {
                                    AddclickRedirection(gridView, obj.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                                }
                                redirectionLyt.setVisibility(View.VISIBLE);
                            } else {
                                redirectionLyt.setVisibility(View.GONE);
                            }
                            // Single-api form: the grid is added only when that api has a first
                            // row with non-null analysis_data.
                            if (obj.has("api")) {
                                List<OEDataRow> gridData = dataMap.get(obj.getString("api"));
                                // Every entry in this form reads the same first row.
                                if (gridData != null && gridData.size() > 0 && gridData.get(0).hasField("analysis_data") && gridData.get(0).getJSON("analysis_data") != null) {
                                    for (int j = 0; j < data.length(); j++) {
                                        JSONObject singleObj = data.getJSONObject(j);
                                        String val = gridData.get(0).getJSON("analysis_data").getString(singleObj.getString("key"));
                                        // Values with more than two digits after the point are
                                        // rounded with MathHelper.roundConfig: for "3.145" the
                                        // tail ".145" is 4 characters and gets rounded, while
                                        // "3.14" gives ".14" and is kept.
                                        if (val.contains(".")) {
                                            String after = val.substring(val.indexOf("."));
                                            if (after.length() > 3) {
                                                val = "" + MathHelper.roundConfig(val);
                                            }
                                        }
                                        // Optional settings default to empty strings so unset
                                        // colours are skipped and value_type falls through
                                        // getDisplayValue unchanged.
                                        String label = "", label_color = "", value_type = "", value_colour = "", mapping_key = "";
                                        if (singleObj.has("label")) {
                                            label = singleObj.getString("label");
                                        }
                                        if (singleObj.has("label_colour")) {
                                            label_color = singleObj.getString("label_colour");
                                        }
                                        if (singleObj.has("value_colour")) {
                                            value_colour = singleObj.getString("value_colour");
                                        }
                                        if (singleObj.has("value_type")) {
                                            value_type = singleObj.getString("value_type");
                                        }
                                        if (singleObj.has("mapping_key")) {
                                            mapping_key = singleObj.getString("mapping_key");
                                        }
                                        // The displayed text is formatted by value_type, while the
                                        // float used for progress comes from the raw value; target
                                        // values are not zeroed, so they must already be numeric.
                                        if (mapping_key.equalsIgnoreCase("target")) {
                                            tvTargetValue.setText(getDisplayValue(mContext, val, value_type));
                                            // Parsing from the unformatted value keeps unit labels
                                            // and currency symbols out of the number.
                                            target = Float.parseFloat(val);
                                            if (!label.equals("")) {
                                                tvTargetLabel.setText(label);
                                            }
                                            if (!label_color.equals("")) {
                                                tvTargetLabel.setTextColor(Color.parseColor(label_color));
                                            }
                                            if (!value_colour.equalsIgnoreCase("")) {
                                                tvTargetValue.setTextColor(Color.parseColor(value_colour));
                                            }
                                        } else if (mapping_key.equalsIgnoreCase("achieved")) {
                                            // Empty, "null" and "false" achieved values become "0"
                                            // so the float parse below succeeds.
                                            if (val.equalsIgnoreCase("") || val.equalsIgnoreCase("null") || val.equalsIgnoreCase("false")) {
                                                val = "0";
                                            }
                                            tvAchievedValue.setText(getDisplayValue(mContext, val, value_type));
                                            achieved = Float.parseFloat(val);
                                            if (!label.equals("")) {
                                                tvAchievedLabel.setText(label);
                                            }
                                            if (!label_color.equals("")) {
                                                tvAchievedLabel.setTextColor(Color.parseColor(label_color));
                                            }
                                            if (!value_colour.equalsIgnoreCase("")) {
                                                tvAchievedValue.setTextColor(Color.parseColor(value_colour));
                                            }
                                        } else {

                                            // Other entries become grid cells carrying label,
                                            // colours, raw value and value_type; formatting is
                                            // left to the adapter.
                                            OEDataRow single_data = new OEDataRow();
                                            single_data.put("label", label);
                                            single_data.put("label_colour", label_color);
                                            single_data.put("value_colour", value_colour);
                                            single_data.put("value", val);
                                            single_data.put("value_type", value_type);
                                            grid_data.add(single_data);
                                        }
                                    }
                                    // Added inside the data check, so a single-api grid with no
                                    // cached data is not shown.
                                    containerLyt.addView(gridView);
                                }

                            } else {
                                // Per-entry api form: entries without an api, or whose api has no
                                // usable first row, are skipped.
                                for (int j = 0; j < data.length(); j++) {
                                    JSONObject singleObj = data.getJSONObject(j);
                                    if (singleObj.has("api")) {
                                        List<OEDataRow> gridData = dataMap.get(singleObj.getString("api"));
                                        if (gridData != null && gridData.size() > 0 && gridData.get(0).hasField("analysis_data") && gridData.get(0).getJSON("analysis_data") != null) {
                                            String val = "", label = "", label_color = "", value_type = "", value_colour = "", mapping_key = "";
                                            // Unlike the single-api form, a key missing from
                                            // analysis_data leaves the value empty instead of
                                            // throwing.
                                            if (gridData.get(0).getJSON("analysis_data").has(singleObj.getString("key"))) {
                                                val = gridData.get(0).getJSON("analysis_data").getString(singleObj.getString("key"));
                                            }
                                            if (singleObj.has("label")) {
                                                label = singleObj.getString("label");
                                            }
                                            if (singleObj.has("label_colour")) {
                                                label_color = singleObj.getString("label_colour");
                                            }
                                            if (singleObj.has("value_colour")) {
                                                value_colour = singleObj.getString("value_colour");
                                            }
                                            if (singleObj.has("value_type")) {
                                                value_type = singleObj.getString("value_type");
                                            }
                                            if (singleObj.has("mapping_key")) {
                                                mapping_key = singleObj.getString("mapping_key");
                                            }
                                            if (mapping_key.equalsIgnoreCase("target")) {
                                                tvTargetValue.setText(getDisplayValue(mContext, val, value_type));
                                                target = Float.parseFloat(val);
                                                if (!label.equals("")) {
                                                    tvTargetLabel.setText(label);
                                                }
                                                if (!label_color.equals("")) {
                                                    tvTargetLabel.setTextColor(Color.parseColor(label_color));
                                                }
                                                if (!value_colour.equalsIgnoreCase("")) {
                                                    tvTargetValue.setTextColor(Color.parseColor(value_colour));
                                                }
                                            } else if (mapping_key.equalsIgnoreCase("achieved")) {
                                                if (val.equalsIgnoreCase("") || val.equalsIgnoreCase("null") || val.equalsIgnoreCase("false")) {
                                                    val = "0";
                                                }
                                                tvAchievedValue.setText(getDisplayValue(mContext, val, value_type));
                                                achieved = Float.parseFloat(val);
                                                if (!label.equals("")) {
                                                    tvAchievedLabel.setText(label);
                                                }
                                                if (!label_color.equals("")) {
                                                    tvAchievedLabel.setTextColor(Color.parseColor(label_color));
                                                }
                                                if (!value_colour.equalsIgnoreCase("")) {
                                                    tvAchievedValue.setTextColor(Color.parseColor(value_colour));
                                                }
                                            } else {
                                                OEDataRow single_data = new OEDataRow();
                                                single_data.put("label", label);
                                                single_data.put("label_colour", label_color);
                                                single_data.put("value_colour", value_colour);
                                                single_data.put("value", val);
                                                single_data.put("value_type", value_type);
                                                grid_data.add(single_data);
                                            }
                                        }
                                    }
                                }
                                // In this form the grid card is added unconditionally, even if
                                // every entry was skipped.
                                containerLyt.addView(gridView);
                            }
                            // Progress and target rows appear only when either value is positive;
                            // both zero hides them.
                            if (target > 0 || achieved > 0) {
                                progressLyt.setVisibility(View.VISIBLE);
                                targetLyt.setVisibility(View.VISIBLE);
                                if (target > 0 && achieved > 0) {

                                    float progress = (achieved * 100) / target;
                                    // Unlike the progressbar mode, grid progress is capped at 100,
                                    // so 150 against 100 shows 100%.
                                    if (progress > 100) {
                                        progress = 100;
                                    }
                                    String progressPercent = Math.round(progress) + "%";
                                    tvProgressValue.setText(progressPercent);
                                    progressBar.setProgress(progress);
                                    progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));

                                    if (progress >= 75) {
                                        tvProgressValue.setText(progressPercent);
                                        progressBar.setProgress(progress);
                                        progressIndicator.setImageResource(R.drawable.ic_like);
                                        tvProgressValue.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                        progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                                    } else if (progress < 75 && progress >= 50) {
                                        tvProgressValue.setText(progressPercent);
                                        progressBar.setProgress(progress);
                                        tvProgressValue.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                        progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                                    } else {
                                        tvProgressValue.setText(progressPercent);
                                        progressBar.setProgress(progress);
                                        tvProgressValue.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                        progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                                    }
                                } else {
                                    tvProgressValue.setText("0%");
                                    progressBar.setProgress(0);
                                    progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                                    tvProgressValue.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                }
                            } else {
                                progressLyt.setVisibility(View.GONE);
                                targetLyt.setVisibility(View.GONE);
                            }


                            // Setup for Custom Adapter
                            CustomAnalysisGridAdapter customAdapter = new CustomAnalysisGridAdapter(mContext, grid_data, false);
                            // The adapter gets cells in config order; the layout manager below
                            // arranges them in four columns.
                            customAnalysisGrid.setAdapter(customAdapter);
                            // Four columns; with nested scrolling off the grid moves with the page
                            // instead of scrolling on its own.
                            customAnalysisGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
                            customAnalysisGrid.setHasFixedSize(false);
                            customAnalysisGrid.setNestedScrollingEnabled(false);
                            customAdapter.notifyDataSetChanged();
                            customAdapter.setData(grid_data);

                            break;
                        }
                        // Bar chart: every cached row of the api yields one bar per data entry,
                        // labelled by group_key, and colours follow each value's share of the
                        // largest value.
                        case "bar_chart": {
                            //Setup for BarGraphs
                            View barView = layoutInflater.inflate(R.layout.analysis_bar_chart, viewGroup, false);
                            TextView tvBarChartHeading = (TextView) barView.findViewById(R.id.tvBarChartHeading);
                            // Legend lines go into descriptionLyt, one per bar.
                            LinearLayout descriptionLyt = (LinearLayout) barView.findViewById(R.id.descriptionLyt);
                            BarChart barChart = (BarChart) barView.findViewById(R.id.barchart);
                            // Cleared before filling, and again just before the legend loop.
                            descriptionLyt.removeAllViews();
                            if (obj.has("label")) {
                                tvBarChartHeading.setText(obj.getString("label"));
                            }
                            if (obj.has("redirection")) {
                                AddclickRedirection(barView, obj.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                            }
                            List<OEDataRow> barData = new ArrayList<>();
                            // Largest value seen, used to scale the colour bands.
                            float maxValue = 0;
                            if (obj.has("api")) {
                                // Missing api data gives an empty list, so the chart has no bars
                                // but the view is still added.
                                List<OEDataRow> lineChartData = dataMap.containsKey(obj.getString("api")) ? dataMap.get(obj.getString("api")) : new ArrayList<OEDataRow>();
                                JSONArray data = obj.getJSONArray("data");
                                for (OEDataRow dataRow : lineChartData) {
                                    for (int j = 0; j < data.length(); j++) {
                                        JSONObject singleObj = data.getJSONObject(j);
                                        if (dataRow != null && dataRow.hasField("analysis_data")) {
                                            String val = "";
                                            // Rows may wrap their fields in a nested "data"
                                            // object; both value and group label are read from it
                                            // when present.
                                            if (dataRow.getJSON("analysis_data").has("data")) {
                                                val = dataRow.getJSON("analysis_data").getJSONObject("data").getString(singleObj.getString("key"));
                                            } else {
                                                val = dataRow.getJSON("analysis_data").getString(singleObj.getString("key"));
                                            }
                                            // group_key is required on each entry; its value in
                                            // the row becomes the bar label.
                                            String label = dataRow.getJSON("analysis_data").has("data") ? dataRow.getJSON("analysis_data").getJSONObject("data").getString(singleObj.getString("group_key")) : dataRow.getJSON("analysis_data").getString(singleObj.getString("group_key"));
                                            String label_colour = "", value_colour = "", value_type = "";
                                            if (singleObj.has("label_colour")) {
                                                label_colour = singleObj.getString("label_colour");
                                            }
                                            if (singleObj.has("value_colour")) {
                                                value_colour = singleObj.getString("value_colour");
                                            }
                                            if (singleObj.has("value_type")) {
                                                value_type = singleObj.getString("value_type");
                                            }
                                            OEDataRow analysis_data = new OEDataRow();
                                            analysis_data.put("label", label);
                                            analysis_data.put("label_colour", label_colour);
                                            analysis_data.put("value_colour", value_colour);
                                            analysis_data.put("value", val);
                                            analysis_data.put("value_type", value_type);
                                            barData.add(analysis_data);
                                            // maxValue tracks the largest parsed value so colours
                                            // reflect relative size.
                                            if (Float.parseFloat(val) > maxValue) maxValue = Float.parseFloat(val);
                                        }

                                    }

                                }
                            }
                            // Second clear, so the legend holds only the rows built above.
                            descriptionLyt.removeAllViews();
                            for (OEDataRow row : barData) {
                                float value = row.getFloat("value");
                                // Share of the largest value as a percentage: values 40, 80 and
                                // 100 give max 100, so 40 falls in the low band and 80 and 100 in
                                // the top band.
                                float progressValue = value / maxValue * 100;
                                View itemView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                TextView indicator = (TextView) itemView.findViewById(R.id.indicator_colour);
                                TextView tvValue = (TextView) itemView.findViewById(R.id.tvValue);
                                TextView tvLabel = (TextView) itemView.findViewById(R.id.tvLabel);
                                tvLabel.setText(row.getString("label"));
                                tvValue.setText(row.getString("value"));
                                // label_colour is required on each entry here; an empty one makes
                                // parseColor throw.
                                tvLabel.setTextColor(Color.parseColor(row.getString("label_colour")));
                                String value_colour;
                                // Same band limits as the target cards: 75 percent of the maximum
                                // and above, 50 up to 75, and below 50, each with its own fixed
                                // colour.
                                if (progressValue >= 75) {
                                    value_colour = "#00A651";
                                } else if (progressValue < 75 && progressValue >= 50) {
                                    value_colour = "#F6A72C";
                                } else {
                                    value_colour = "#EF527A";
                                }
                                // The legend swatch is tinted to the bar's colour so legend and
                                // chart match.
                                indicator.getBackground().setTint(Color.parseColor(value_colour));
                                tvValue.setTextColor(Color.parseColor(value_colour));
                                descriptionLyt.addView(itemView);
                                // Bar height is the raw value; only the colour carries the
                                // relative band.
                                barChart.addBar(
                                        new BarModel(row.getString("label"), row.getFloat("value"), Color.parseColor(value_colour))
                                );
                            }
                            // Animation runs once after all bars are added.
                            barChart.startAnimation();

                            // Adding to main container
                            containerLyt.addView(barView);
                            break;
                        }
                        // Line chart: same walk over rows and entries as the bar chart, but all
                        // values form one series drawn in a fixed colour.
                        case "line_chart": {
                            View lineChartView = layoutInflater.inflate(R.layout.analysis_line_chart, viewGroup, false);
                            TextView tvLineChartHeading = (TextView) lineChartView.findViewById(R.id.tvLineChartHeading);
                            LinearLayout descriptionLyt = (LinearLayout) lineChartView.findViewById(R.id.descriptionLyt);
                            ValueLineChart cLineChart = (ValueLineChart) lineChartView.findViewById(R.id.cubiclinechart);
                            descriptionLyt.removeAllViews();
                            if (obj.has("label")) {
                                tvLineChartHeading.setText(obj.getString("label"));
                            }
                            if (obj.has("redirection")) {
                                AddclickRedirection(lineChartView, obj.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                            }
                            // Rows built here carry the same fields as the bar chart's; only label
                            // and value are used below.
                            List<OEDataRow> lineData = new ArrayList<>();
                            float maxValue = 0;
                            if (obj.has("api")) {
                                // Missing api data leaves the series with just the two zero points
                                // added below.
                                List<OEDataRow> lineChartData = dataMap.containsKey(obj.getString("api")) ? dataMap.get(obj.getString("api")) : new ArrayList<OEDataRow>();
                                JSONArray data = obj.getJSONArray("data");
                                for (OEDataRow dataRow : lineChartData) {
                                    for (int j = 0; j < data.length(); j++) {
                                        JSONObject singleObj = data.getJSONObject(j);
                                        if (dataRow != null && dataRow.hasField("analysis_data")) {
                                            String val = "";
                                            if (dataRow.getJSON("analysis_data").has("data")) {
                                                val = dataRow.getJSON("analysis_data").getJSONObject("data").getString(singleObj.getString("key"));
                                            } else {
                                                val = dataRow.getJSON("analysis_data").getString(singleObj.getString("key"));
                                            }
                                            String label = dataRow.getJSON("analysis_data").has("data") ? dataRow.getJSON("analysis_data").getJSONObject("data").getString(singleObj.getString("group_key")) : dataRow.getJSON("analysis_data").getString(singleObj.getString("group_key"));
                                            String label_colour = "", value_colour = "", value_type = "";
                                            if (singleObj.has("label_colour")) {
                                                label_colour = singleObj.getString("label_colour");
                                            }
                                            if (singleObj.has("value_colour")) {
                                                value_colour = singleObj.getString("value_colour");
                                            }
                                            if (singleObj.has("value_type")) {
                                                value_type = singleObj.getString("value_type");
                                            }
                                            OEDataRow analysis_data = new OEDataRow();
                                            analysis_data.put("label", label);
                                            analysis_data.put("label_colour", label_colour);
                                            analysis_data.put("value_colour", value_colour);
                                            analysis_data.put("value", val);
                                            analysis_data.put("value_type", value_type);
                                            lineData.add(analysis_data);
                                            if (Float.parseFloat(val) > maxValue) maxValue = Float.parseFloat(val);
                                        }

                                    }

                                }
                            }
                            descriptionLyt.removeAllViews();
                            // One series holds every point, in row and entry order.
                            ValueLineSeries series = new ValueLineSeries();
                            series.setColor(0xFF56B7F1);
                            // A zero point is added at each end so the series starts and finishes
                            // at zero.
                            series.addPoint(new ValueLinePoint("0", 0));
                            for (OEDataRow row : lineData) {
                                float value = row.getFloat("value");
                                series.addPoint(new ValueLinePoint(row.getString("label"), row.getFloat("value")));
                            }
                            series.addPoint(new ValueLinePoint("0", 0));
                            cLineChart.addSeries(series);

                            // The chart is added even when it holds only the two zero points.
                            cLineChart.startAnimation();
                            // Adding to main container
                            containerLyt.addView(lineChartView);
                            break;
                        }
                        // Stacked bars: rows are grouped by the widget's group_key value, with one
                        // stack per group and one segment per data entry.
                        case "stack_bar_chart": {
                            //Setup for BarGraphs
                            View barView = layoutInflater.inflate(R.layout.analysis_stack_bar_chart, viewGroup, false);
                            // Heading is set only when the widget has a label.
                            TextView tvBarChartHeading = (TextView) barView.findViewById(R.id.tvStackedBarChartHeading);
                            StackedBarChart stackedBarChart = (StackedBarChart) barView.findViewById(R.id.stacked_barchart);
                            if (obj.has("label")) {
                                tvBarChartHeading.setText(obj.getString("label"));
                            }
                            if (obj.has("redirection")) {
                                AddclickRedirection(barView, obj.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                            }
                            // group_key is read from the widget, not from the entries as in
                            // bar_chart; an empty key makes the row lookup throw.
                            String groupKey = "";
                            // Stays empty when the widget has no group_key.
                            if (obj.has("group_key")) groupKey = obj.getString("group_key");
                            // Shared across all rows: one maximum scales every segment.
                            float maxValue = 0, value = 0;
                            List<OEDataRow> barData = new ArrayList<>();
                            if (obj.has("api")) {
                                List<OEDataRow> barChartData = dataMap.get(obj.getString("api"));
                                JSONArray data = obj.getJSONArray("data");
                                // A missing api entry leaves barData empty, and the chart is then
                                // not added.
                                if (barChartData != null) {
                                    for (OEDataRow dataRow : barChartData) {
                                        for (int j = 0; j < data.length(); j++) {
                                            JSONObject singleObj = data.getJSONObject(j);
                                            if (dataRow != null && dataRow.hasField("analysis_data")) {
                                                String val = "", group_name = "", label_colour = "", value_colour = "", label = "", value_type = "";
                                                if (dataRow.getJSON("analysis_data").has("data")) {
                                                    val = dataRow.getJSON("analysis_data").getJSONObject("data").getString(singleObj.getString("key"));
                                                } else {
                                                    val = dataRow.getJSON("analysis_data").getString(singleObj.getString("key"));
                                                }
                                                if (dataRow.getJSON("analysis_data").has("data")) {
                                                    group_name = dataRow.getJSON("analysis_data").getJSONObject("data").getString(groupKey);
                                                } else {
                                                    group_name = dataRow.getJSON("analysis_data").getString(groupKey);
                                                }
                                                // label is required on each entry here; the other
                                                // settings are optional.
                                                label = singleObj.getString("label");

                                                if (singleObj.has("label_colour")) {
                                                    label_colour = singleObj.getString("label_colour");
                                                }
                                                if (singleObj.has("value_colour")) {
                                                    value_colour = singleObj.getString("value_colour");
                                                }
                                                if (singleObj.has("value_type")) {
                                                    value_type = singleObj.getString("value_type");
                                                }
                                                OEDataRow analysis_data = new OEDataRow();
                                                analysis_data.put("group_name", group_name);
                                                analysis_data.put("label", label);
                                                analysis_data.put("label_colour", label_colour);
                                                analysis_data.put("value_colour", value_colour);
                                                analysis_data.put("value", val);
                                                analysis_data.put("value_type", value_type);
                                                barData.add(analysis_data);
                                                if (Float.parseFloat(val) > maxValue) maxValue = Float.parseFloat(val);
                                            }

                                        }
                                    }
                                }
                            }
                            for (OEDataRow row : barData) {
                                value = row.getFloat("value");
                                // Segments use heights relative to the global maximum, not raw
                                // values: with only 30 and 60, the max is 60 and they become 50
                                // and 100.
                                float progressValue = value / maxValue * 100;
                                String value_colour;
                                if (progressValue >= 75) {
                                    value_colour = "#00A651";
                                } else if (progressValue < 75 && progressValue >= 50) {
                                    value_colour = "#F6A72C";
                                } else {
                                    value_colour = "#EF527A";
                                }
                                // Looks for an existing stack whose legend label equals this row's
                                // group name, so segments from different rows of the same group
                                // share one bar; otherwise a new stack is created.
                                int matchedIndex = -1;
                                for (int i = 0; i < stackedBarChart.getData().size(); i++) {
                                    if (Objects.equals(stackedBarChart.getData().get(i).getLegendLabel(), row.getString("group_name"))) {
                                        matchedIndex = i;
                                        break;
                                    }
                                }
                                // Found: the segment is appended to that stack.
                                if (matchedIndex >= 0) {
                                    stackedBarChart.getData().get(matchedIndex).addBar(new BarModel(row.getString("label"), progressValue, Color.parseColor(value_colour)));
                                } else {
                                    StackedBarModel s = new StackedBarModel(row.getString("group_name"));
                                    s.addBar(new BarModel(row.getString("label"), progressValue, Color.parseColor(value_colour)));
                                    stackedBarChart.addBar(s);
                                }

                            }
                            // Added only when at least one segment exists.
                            if (barData.size() > 0) {
                                stackedBarChart.startAnimation();
                                // Adding to main container
                                containerLyt.addView(barView);
                            }
                            break;
                        }
                        // Donut: each data entry becomes a legend line, and every entry except the
                        // total becomes a slice sized as its share of the total.
                        case "donut_graph": {
                            //Setup for Donut Graph
                            View donutView = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                            // The heading, date caption, legend and chart share the
                            // analysis_donut_graph layout with multi_donut_graph.
                            TextView tvDonutHeading = (TextView) donutView.findViewById(R.id.tvDonutHeading);
                            TextView tvDate = (TextView) donutView.findViewById(R.id.tvDate);
                            LinearLayout descriptionLyt = (LinearLayout) donutView.findViewById(R.id.descriptionLyt);
                            PieChart donutChart = (PieChart) donutView.findViewById(R.id.mpiechart);
                            // The period row supplies the date caption; this read does not depend
                            // on analysis data.
                            OEDataRow month = new JcPeriodDB(mContext).select(period_id);
                            // Start and end are each cut to the first six characters of
                            // OEDate.getDisplayDay's output and stacked on two lines.
                            String startMonth = OEDate.getDisplayDay(month.getLocalDate("start_date") + " 00:00:00").substring(0, 6);
                            String endMonth = OEDate.getDisplayDay(month.getLocalDate("end_date") + " 00:00:00").substring(0, 6);
                            tvDate.setText(startMonth + "\n" + endMonth);
                            descriptionLyt.removeAllViews();
                            if (obj.has("label")) {
                                tvDonutHeading.setText(obj.getString("label"));
                            }
                            if (obj.has("redirection")) {
                                AddclickRedirection(donutView, obj.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                            }
                            // Adding Data
                            List<OEDataRow> pieData = new ArrayList<>();
                            // Float, so slice division below is float division.
                            float totalValue = 0;
                            // Single-api form reads only the first cached row and shows legend
                            // values without value_type formatting.
                            if (obj.has("api")) {
                                List<OEDataRow> donutChartData = dataMap.get(obj.getString("api"));
                                JSONArray data = obj.getJSONArray("data");
                                for (int j = 0; j < data.length(); j++) {
                                    JSONObject singleObj = data.getJSONObject(j);
                                    // With no rows for the api, neither legend nor slices are
                                    // built, but the donut is still added.
                                    if (donutChartData != null && donutChartData.size() > 0) {
                                        String val = "", label = "", label_colour = "", value_colour = "", indicator_colour = "";
                                        // Values may sit under a nested "data" object, as in the
                                        // chart modes.
                                        if (donutChartData.get(0).getJSON("analysis_data").has("data")) {
                                            val = donutChartData.get(0).getJSON("analysis_data").getJSONObject("data").getString(singleObj.getString("key"));
                                        } else {
                                            val = donutChartData.get(0).getJSON("analysis_data").getString(singleObj.getString("key"));
                                        }
                                        if (singleObj.has("label")) {
                                            label = singleObj.getString("label");
                                        }
                                        if (singleObj.has("label_colour")) {
                                            label_colour = singleObj.getString("label_colour");
                                        }
                                        if (singleObj.has("value_colour")) {
                                            value_colour = singleObj.getString("value_colour");
                                        }
                                        if (singleObj.has("indicator_colour")) {
                                            indicator_colour = singleObj.getString("indicator_colour");
                                        }
                                        // The total entry is parsed as an integer; it still gets a
                                        // legend line but not a slice.
                                        if (singleObj.has("mapping_key") && singleObj.getString("mapping_key").equals("total")) {
                                            totalValue = Integer.parseInt(val);
                                        } else {
                                            OEDataRow datarow = new OEDataRow();
                                            datarow.put("label", label);
                                            datarow.put("label_colour", label_colour);
                                            datarow.put("value_colour", value_colour);
                                            datarow.put("value", val);
                                            datarow.put("indicator_colour", indicator_colour);
                                            pieData.add(datarow);
                                        }

                                        // A legend line is built for every entry, total included.
                                        View itemView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                        TextView indicator = (TextView) itemView.findViewById(R.id.indicator_colour);
                                        TextView tvValue = (TextView) itemView.findViewById(R.id.tvValue);
                                        TextView tvLabel = (TextView) itemView.findViewById(R.id.tvLabel);
                                        tvLabel.setText(label);
                                        tvValue.setText(val);
                                        // value_colour, label_colour and indicator_colour are all
                                        // parsed, so each entry needs all three.
                                        tvValue.setTextColor(Color.parseColor(value_colour));
                                        tvLabel.setTextColor(Color.parseColor(label_colour));
                                        indicator.getBackground().setTint(Color.parseColor(indicator_colour));

                                        descriptionLyt.addView(itemView);

                                    }
                                }
                            } else {
                                // Per-entry api form: each entry reads the first row of its own
                                // api, and legend values are formatted by value_type.
                                JSONArray data = obj.getJSONArray("data");
                                for (int j = 0; j < data.length(); j++) {
                                    JSONObject singleObj = data.getJSONObject(j);
                                    if (singleObj.has("api")) {
                                        List<OEDataRow> onlyDonutChartData = dataMap.get(singleObj.getString("api"));
                                        if (onlyDonutChartData != null && onlyDonutChartData.size() > 0) {
                                            String val = "", label = "", value_type = "", label_colour = "", value_colour = "", indicator_colour = "";
                                            // Here the value is read from the top level of
                                            // analysis_data only, not from a nested data object.
                                            val = onlyDonutChartData.get(0).getJSON("analysis_data").getString(singleObj.getString("key"));
                                            if (singleObj.has("label")) {
                                                label = singleObj.getString("label");
                                            }
                                            if (singleObj.has("value_type")) {
                                                value_type = singleObj.getString("value_type");
                                            }
                                            if (singleObj.has("label_colour")) {
                                                label_colour = singleObj.getString("label_colour");
                                            }
                                            if (singleObj.has("value_colour")) {
                                                value_colour = singleObj.getString("value_colour");
                                            }
                                            if (singleObj.has("indicator_colour")) {
                                                indicator_colour = singleObj.getString("indicator_colour");
                                            }
                                            // The total is taken the same way as in the single-api
                                            // form.
                                            if (singleObj.has("mapping_key") && singleObj.getString("mapping_key").equals("total")) {
                                                totalValue = Integer.parseInt(val);
                                            } else {
                                                OEDataRow datarow = new OEDataRow();
                                                datarow.put("label", label);
                                                datarow.put("label_colour", label_colour);
                                                datarow.put("value_colour", value_colour);
                                                datarow.put("value", val);
                                                datarow.put("indicator_colour", indicator_colour);
                                                pieData.add(datarow);
                                            }

                                            View itemView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                            TextView indicator = (TextView) itemView.findViewById(R.id.indicator_colour);
                                            TextView tvValue = (TextView) itemView.findViewById(R.id.tvValue);
                                            TextView tvLabel = (TextView) itemView.findViewById(R.id.tvLabel);
                                            tvLabel.setText(label);
                                            tvValue.setText(getDisplayValue(mContext, val, value_type));
                                            tvValue.setTextColor(Color.parseColor(value_colour));
                                            tvLabel.setTextColor(Color.parseColor(label_colour));
                                            indicator.getBackground().setTint(Color.parseColor(indicator_colour));
                                            descriptionLyt.addView(itemView);

                                        }
                                    }

                                }
                            }
                            // Inner padding and outline are fixed for every donut.
                            donutChart.setInnerPadding(79);
                            donutChart.setInnerPaddingOutline(0);
                            for (OEDataRow donutrow : pieData) {
                                // The int value is divided by the float total: 25 of 200 gives
                                // 12.5 percent.
                                float percent = (donutrow.getInt("value") / totalValue) * 100;
                                PieModel slice = new PieModel(donutrow.getString("label"), percent, Color.parseColor(donutrow.getString("indicator_colour")));
                                donutChart.addPieSlice(slice);
                            }

                            // Added even when pieData is empty, leaving just the legend.
                            donutChart.startAnimation();
                            containerLyt.addView(donutView);
                            break;
                        }
                        // Donut with a selector: the spinner lists one entry per cached row, and
                        // picking one redraws the legend and slices from the matching rows.
                        case "multi_donut_graph": {
                            //Setup for Multi Donut Graph
                            View donutView = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                            // Same layout as donut_graph, with the week row made visible for the
                            // spinner.
                            TextView tvDonutHeading = (TextView) donutView.findViewById(R.id.tvDonutHeading);
                            TextView tvDate = (TextView) donutView.findViewById(R.id.tvDate);
                            Spinner spinner = (Spinner) donutView.findViewById(R.id.spinner);
                            LinearLayout layoutWeek = (LinearLayout) donutView.findViewById(R.id.layoutWeek);
                            layoutWeek.setVisibility(View.VISIBLE);
                            LinearLayout descriptionLyt = (LinearLayout) donutView.findViewById(R.id.descriptionLyt);
                            PieChart donutChart = (PieChart) donutView.findViewById(R.id.mpiechart);
                            // The date caption is built from the period row as in donut_graph.
                            OEDataRow month = new JcPeriodDB(mContext).select(period_id);
                            String startMonth = OEDate.getDisplayDay(month.getLocalDate("start_date") + " 00:00:00").substring(0, 6);
                            String endMonth = OEDate.getDisplayDay(month.getLocalDate("end_date") + " 00:00:00").substring(0, 6);
                            tvDate.setText(startMonth + "\n" + endMonth);
                            descriptionLyt.removeAllViews();
                            if (obj.has("label")) {
                                tvDonutHeading.setText(obj.getString("label"));
                            }
                            if (obj.has("redirection")) {
                                AddclickRedirection(donutView, obj.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                            }
                            // Entry config is reused both for the first draw and for every later
                            // selection.
                            JSONArray data = obj.getJSONArray("data");
                            // Held in a one-element array so the listener can replace the list
                            // while the variable stays effectively final.
                            List<OEDataRow>[] multidonutData = new List[]{new ArrayList<>()};
                            // Outer total for the first draw; the listener keeps its own.
                            int totalValue = 0;
                            // Only the widget-level api is read in this mode.
                            List<OEDataRow> webGrid_data = dataMap.get(obj.getString("api"));
                            // The whole widget, spinner included, is added only when the api has a
                            // first row with analysis_data.
                            if (webGrid_data != null && webGrid_data.size() > 0 && webGrid_data.get(0).hasField("analysis_data") && webGrid_data.get(0).getJSON("analysis_data") != null) {
                                List<SpinnerObject> items = new ArrayList<>();
                                String spinner_label = "";
                                int index = 0;
                                // Effectively final copy for capture by the listener.
                                JSONArray finalData = data;
                                String mappingKey = "";
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject singleObj = data.getJSONObject(i);
                                    // The first draw uses the first cached row.
                                    OEDataRow customAnalysis = webGrid_data.get(0);
                                    if (customAnalysis != null) {
                                        String val = customAnalysis.getJSON("analysis_data").getString(singleObj.getString("key"));
                                        String label = "", value_type = "", label_colour = "", value_colour = "", indicator_colour = "";
                                        if (singleObj.has("label")) {
                                            label = singleObj.getString("label");
                                        }
                                        if (singleObj.has("value_type")) {
                                            value_type = singleObj.getString("value_type");
                                        }
                                        if (singleObj.has("label_colour")) {
                                            label_colour = singleObj.getString("label_colour");
                                        }
                                        if (singleObj.has("value_colour")) {
                                            value_colour = singleObj.getString("value_colour");
                                        }
                                        if (singleObj.has("indicator_colour")) {
                                            indicator_colour = singleObj.getString("indicator_colour");
                                        }

                                        // The selection entry names the key used to label spinner
                                        // items and supplies the initial label; it is not drawn.
                                        if (singleObj.has("mapping_key") && singleObj.getString("mapping_key").equals("selection")) {
                                            mappingKey = singleObj.getString("key");
                                            spinner_label = val;
                                            continue;
                                        } else if (singleObj.has("mapping_key") && singleObj.getString("mapping_key").equals("total") && !val.equalsIgnoreCase("null")) {
                                            totalValue = Integer.parseInt(val);
                                        }
                                        // Every non-selection entry becomes both a slice row and a
                                        // legend line.
                                        OEDataRow datarow = new OEDataRow();
                                        datarow.put("label", label);
                                        datarow.put("label_colour", label_colour);
                                        datarow.put("value_colour", value_colour);
                                        datarow.put("value", val);
                                        datarow.put("value_type", value_type);
                                        datarow.put("indicator_colour", indicator_colour);
                                        multidonutData[0].add(datarow);

                                        View itemView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                        TextView indicator = (TextView) itemView.findViewById(R.id.indicator_colour);
                                        TextView tvValue = (TextView) itemView.findViewById(R.id.tvValue);
                                        TextView tvLabel = (TextView) itemView.findViewById(R.id.tvLabel);
                                        tvLabel.setText(label);
                                        tvValue.setText(getDisplayValue(mContext, val, value_type));
                                        tvValue.setTextColor(Color.parseColor(value_colour));
                                        tvLabel.setTextColor(Color.parseColor(label_colour));
                                        indicator.getBackground().setTint(Color.parseColor(indicator_colour));
                                        descriptionLyt.addView(itemView);

                                    }

                                }

                                // One spinner item per cached row, built from the row index and
                                // that row's value under the selection key; index stays 0, the
                                // first row, unless the check below matches.
                                for (int j = 0; j < webGrid_data.size(); j++) {
                                    items.add(new SpinnerObject(j, webGrid_data.get(j).getJSON("analysis_data").getString(mappingKey)));
                                    if (spinner_label.equals(webGrid_data.get(j).getString(spinner_label))) {
                                        index = j;
                                    }
                                }
                                // The selection key captured for the listener's row matching.
                                String finalSpinner_label = mappingKey;
                                List<OEDataRow> finalGrid_data = webGrid_data;
                                // Items are shown with the spinner_item_newui layout.
                                spinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, items));
                                spinner.setSelection(index);
                                PieChart finalDonutChart = donutChart;
                                finalDonutChart.setInnerPadding(79);
                                finalDonutChart.setInnerPaddingOutline(0);
                                // Initial slices from the first row, before any selection.
                                for (OEDataRow multidonut : multidonutData[0]) {
                                    float percent = 0;
                                    if (multidonut.hasField("value")) {
                                        // The cast makes it float division: 30 of 120 gives 25
                                        // percent, not 0.
                                        percent = (multidonut.getInt("value") / (float) totalValue) * 100;
                                    }
                                    PieModel slice = new PieModel(multidonut.getString("label"), percent, Color.parseColor(multidonut.getString("indicator_colour")));
                                    finalDonutChart.addPieSlice(slice);
                                }
                                finalDonutChart.startAnimation();
                                // Effectively final alias of the legend container for the
                                // listener.
                                LinearLayout multiDonutDescriptionLyt = descriptionLyt;
                                // Selecting an item rebuilds legend and slices from the rows whose
                                // selection value matches it.
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        multiDonutDescriptionLyt.removeAllViews();
                                        finalDonutChart.clearChart();
                                        // Local total shadows the outer one, so each selection
                                        // starts from 0 and takes the matching rows' total.
                                        int totalValue = 0;
                                        // A new list replaces the shared one so the earlier
                                        // selection's slices are dropped.
                                        multidonutData[0] = new ArrayList<OEDataRow>();
                                        for (OEDataRow data : finalGrid_data) {
                                            try {
                                                // Rows are matched by comparing the item's value
                                                // with each row's selection value; several matching
                                                // rows each add their entries.
                                                if (Objects.equals(items.get(i).getValue(), data.getJSON("analysis_data").getString(finalSpinner_label))) {
                                                    for (int j = 0; j < finalData.length(); j++) {
                                                        JSONObject obj = finalData.getJSONObject(j);
                                                        String val = data.getJSON("analysis_data").getString(obj.getString("key"));
                                                        String label = "", label_colour = "", value_type = "", value_colour = "", indicator_colour = "";
                                                        if (obj.has("label")) {
                                                            label = obj.getString("label");
                                                        }
                                                        if (obj.has("label_colour")) {
                                                            label_colour = obj.getString("label_colour");
                                                        }
                                                        if (obj.has("value_type")) {
                                                            value_type = obj.getString("value_type");
                                                        }
                                                        if (obj.has("value_colour")) {
                                                            value_colour = obj.getString("value_colour");
                                                        }
                                                        if (obj.has("indicator_colour")) {
                                                            indicator_colour = obj.getString("indicator_colour");
                                                        }

                                                        // The selection entry is skipped again, as in the
                                                        // first draw.
                                                        if (obj.has("mapping_key") && obj.getString("mapping_key").equals("selection")) {
                                                            continue;
                                                        } else if (obj.has("mapping_key") && obj.getString("mapping_key").equals("total") && !val.equalsIgnoreCase("null")) {
                                                            totalValue = Integer.parseInt(val);
                                                        }
                                                        OEDataRow datarow = new OEDataRow();
                                                        datarow.put("label", label);
                                                        datarow.put("label_colour", label_colour);
                                                        datarow.put("value_colour", value_colour);
                                                        datarow.put("value", val);
                                                        datarow.put("value_type", value_type);
                                                        datarow.put("indicator_colour", indicator_colour);
                                                        multidonutData[0].add(datarow);

                                                        View itemView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                                        TextView indicator = (TextView) itemView.findViewById(R.id.indicator_colour);
                                                        TextView tvValue = (TextView) itemView.findViewById(R.id.tvValue);
                                                        TextView tvLabel = (TextView) itemView.findViewById(R.id.tvLabel);
                                                        tvLabel.setText(label);
                                                        tvValue.setText(getDisplayValue(mContext, val, value_type));
                                                        tvValue.setTextColor(Color.parseColor(value_colour));
                                                        tvLabel.setTextColor(Color.parseColor(label_colour));
                                                        indicator.getBackground().setTint(Color.parseColor(indicator_colour));
                                                        multiDonutDescriptionLyt.addView(itemView);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                // JSON errors are only logged per row, while any
                                                // other failure is rethrown unchecked from the
                                                // listener.
                                                throw new RuntimeException(e);
                                            }
                                        }
                                        finalDonutChart.setInnerPadding(79);
                                        finalDonutChart.setInnerPaddingOutline(0);
                                        for (OEDataRow multidonut : multidonutData[0]) {
                                            float percent = 0;
                                            if (multidonut.hasField("value")) {
                                                percent = (multidonut.getInt("value") / (float) totalValue) * 100;
                                            }
                                            PieModel slice = new PieModel(multidonut.getString("label"), percent, Color.parseColor(multidonut.getString("indicator_colour")));
                                            finalDonutChart.addPieSlice(slice);
                                        }
                                        finalDonutChart.startAnimation();

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });

                                // Reached only inside the data check above, so the widget is left
                                // out when the api has no usable row.
                                containerLyt.addView(donutView);

                            }
                            break;
                        }
                        // Multi-grid: each cached row becomes a section keyed by its heading
                        // value, with the other entries as cells, passed to
                        // CustomAnalysisRecyclerViewAdapter as an ordered map.
                        case "multigrid": {
                            View multiList_view = layoutInflater.inflate(R.layout.analysis_multi_grid_layout, viewGroup, false);
                            TextView tvHeading = (TextView) multiList_view.findViewById(R.id.tvHeading);
                            RecyclerView customAnalysisGrid = (RecyclerView) multiList_view.findViewById(R.id.customAnalysisGrid);
                            LinearLayout redirectionLyt = multiList_view.findViewById(R.id.redirectionLyt);
                            LinearLayout progressLyt = multiList_view.findViewById(R.id.progressLyt);
                            LinearLayout targetLyt = multiList_view.findViewById(R.id.targetLyt);
                            // Progress and target rows are not used in this mode and start hidden.
                            progressLyt.setVisibility(View.GONE);
                            targetLyt.setVisibility(View.GONE);

                            if (obj.has("label")) {
                                tvHeading.setText(obj.getString("label"));
                            }
                            if (obj.has("redirection")) {
                                AddclickRedirection(multiList_view, obj.getString("redirection"), null, mContext, period_id, userid, team_id, null);
                                redirectionLyt.setVisibility(View.VISIBLE);
                            } else {
                                redirectionLyt.setVisibility(View.GONE);
                            }
                            // The data array is required and lists one config per cell plus the
                            // optional heading entry.
                            JSONArray data = obj.getJSONArray("data");
                            // LinkedHashMap keeps sections in row order; a row with an
                            // already-used heading replaces that section's cells in its original
                            // position.
                            LinkedHashMap<String, List<OEDataRow>> grid_data = new LinkedHashMap<>();
                            List<OEDataRow> multiGridData = dataMap.get(obj.getString("api"));
                            // The first row is checked for analysis_data; every row is also
                            // checked again inside the loop.
                            if (multiGridData != null && multiGridData.size() > 0 && multiGridData.get(0).hasField("analysis_data") && multiGridData.get(0).getJSON("analysis_data") != null) {
                                // Each cached row becomes one section.
                                for (OEDataRow multiGrid : multiGridData) {

                                    // Stays empty when no heading entry exists, so such rows are
                                    // keyed by the empty string.
                                    String headingKey = "";
                                    List<OEDataRow> d = new ArrayList<>();
                                    for (int j = 0; j < data.length(); j++) {
                                        JSONObject cellConfig = data.getJSONObject(j);
                                        if (multiGrid != null && multiGrid.hasField("analysis_data") && multiGrid.getJSON("analysis_data") != null) {
                                            String val = multiGrid.getJSON("analysis_data").getString(cellConfig.getString("key"));
                                            String label = "", label_colour = "", value_colour = "", mappingKey = "", value_type = "";
                                            if (cellConfig.has("label")) {
                                                label = cellConfig.getString("label");
                                            }
                                            if (cellConfig.has("label_colour")) {
                                                label_colour = cellConfig.getString("label_colour");
                                            }
                                            if (cellConfig.has("value_colour")) {
                                                value_colour = cellConfig.getString("value_colour");
                                            }
                                            if (cellConfig.has("value_type")) {
                                                value_type = cellConfig.getString("value_type");
                                            }
                                            // The heading entry sets the section key and is not
                                            // added as a cell.
                                            if (cellConfig.has("mapping_key") && Objects.equals(cellConfig.getString("mapping_key"), "heading")) {
                                                headingKey = val;
                                                continue;
                                            } else if (cellConfig.has("mapping_key")) {
                                                mappingKey = cellConfig.getString("mapping_key");
                                            }

                                            OEDataRow row = new OEDataRow();
                                            row.put("label", label);
                                            row.put("label_colour", label_colour);
                                            row.put("value_colour", value_colour);
                                            row.put("mapping_key", mappingKey);
                                            row.put("value", val);
                                            row.put("value_type", value_type);
                                            d.add(row);
                                        }

                                    }
                                    // The section is stored even when it has no cells.
                                    grid_data.put(headingKey, d);
                                }
                                // The adapter also gets the period, member and team ids,
                                // presumably for its own redirections.
                                CustomAnalysisRecyclerViewAdapter multiAdapter = new CustomAnalysisRecyclerViewAdapter(mContext, grid_data, null, "", period_id, userid, team_id);
                                customAnalysisGrid.setAdapter(multiAdapter);
                                customAnalysisGrid.setLayoutManager(new LinearLayoutManager(mContext));
                                customAnalysisGrid.setHasFixedSize(false);
                                customAnalysisGrid.setNestedScrollingEnabled(false);
                                multiAdapter.notifyDataSetChanged();
                                multiAdapter.setData(grid_data);
                                // Adding to main container
                                containerLyt.addView(multiList_view);
                            }
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shorthand that passes partner_id 0.
     */
    public static void AddclickRedirection(View layout, String redirection, OEDataRow reportRecord, Context context, int period_id, int userid, int team_id, JSONObject param_json) {
        AddclickRedirection(layout, redirection, reportRecord, context, period_id, userid, team_id, param_json, 0);
    }

    /**
     * Sets a SingleClickListener that opens the screen named by redirection, matched
     * case-insensitively; unknown names do nothing on tap. The arguments are captured when the
     * listener is set, so later changes to the fragment's period take effect only when RenderPage
     * sets it again.
     */
    public static void AddclickRedirection(View layout, String redirection, OEDataRow reportRecord, Context context, int period_id, int userid, int team_id, JSONObject param_json, int partner_id) {
        layout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Beat analysis receives the viewed member as salesman_id.
                if (redirection.equalsIgnoreCase("beat_analysis")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("salesman_id", userid);
                    new AppScope(context).main().startChildFragment(new BeatAnalysis(), bundle, false);
                } else if (redirection.equalsIgnoreCase("outlet_analysis")) {
                    new AppScope(context).main().startChildFragment(new VisitedRetailerList(), null, false);
                } else if (redirection.equalsIgnoreCase("mobile_dsr")) {
                    Intent mobile_dsr = new Intent(context, MobileDSRActivity.class);
                    context.startActivity(mobile_dsr);
                } else if (redirection.equalsIgnoreCase("meets_list")) {
                    new AppScope(context).main().startChildFragment(new MeetsList(), null, false);
                } else if (redirection.equalsIgnoreCase("visits_list")) {
                    new AppScope(context).main().startChildFragment(new VisitsList(), null, false);
                } else if (redirection.equalsIgnoreCase("link")) {
                    // Hands the report record built in RenderPage to AnalyticsFragment.
                    AnalyticsFragment.ProcessCustomReportClick(context, reportRecord);
                } else if (redirection.equalsIgnoreCase("target_lines_list")) {
                    Bundle bundle = new Bundle();
                    Iterator<String> keys = param_json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // getString converts each JSON value to text, so numbers and booleans
                        // arrive as strings.
                        Object value = param_json.getString(key);
                        bundle.putString(key, String.valueOf(value));
                    }
                    // period_id is put after the copied keys, so it overrides any period_id in
                    // param_json.
                    bundle.putInt("period_id", period_id);
                    new AppScope(context).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                } else if (redirection.equalsIgnoreCase("retailer_target")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("target_type", "retailer");
                    bundle.putInt("period_id", period_id);
                    new AppScope(context).main().startChildFragment(new TargetMasterList(), bundle, true);
                } else if (redirection.equalsIgnoreCase("distributor_target")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("target_type", "distributor");
                    bundle.putInt("period_id", period_id);
                    new AppScope(context).main().startChildFragment(new TargetMasterList(), bundle, true);
                } else if (redirection.equalsIgnoreCase("custom")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("member_id", userid);
                    bundle.putInt("team_id", team_id);
                    bundle.putInt("period_id", period_id);
                    // partner_id is 0 when the shorter overload was used.
                    bundle.putInt("partner_id", partner_id);
                    // link_json is copied only when the record exists and has it.
                    bundle.putString("param_json", String.valueOf(param_json));
                    if (reportRecord != null && reportRecord.hasField("link_json")) {
                        bundle.putString("link_json", reportRecord.getString("link_json"));
                    }
                    new AppScope(context).main().startChildFragment(new CustomPage(), bundle, true);
                } else if (redirection.equalsIgnoreCase("primary_target")) {
                    // The lead check is made for the logged-in user, not for userid.
                    if (ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("target_type", "primary");
                        bundle.putInt("period_id", period_id);
                        if (team_id > 0) {
                            new AppScope(context).main().startChildFragment(new TargetMasterList(), bundle, true);

                        } else {
                            bundle.putInt("salesman_id", userid);
                            new AppScope(context).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                        }

                    } else {
                        // Non-leads get their own lines regardless of userid.
                        Bundle bundle = new Bundle();
                        bundle.putInt("salesman_id", OEUser.current(context).getUserId());
                        bundle.putString("target_type", "primary");
                        bundle.putInt("period_id", period_id);
                        new AppScope(context).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                    }
                } else if (redirection.equalsIgnoreCase("secondary_target")) {
                    if (ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("target_type", "secondary");
                        bundle.putInt("period_id", period_id);
                        if (team_id > 0) {
                            new AppScope(context).main().startChildFragment(new TargetMasterList(), bundle, true);

                        } else {
                            bundle.putInt("salesman_id", userid);
                            new AppScope(context).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                        }

                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("salesman_id", OEUser.current(context).getUserId());
                        bundle.putString("target_type", "secondary");
                        bundle.putInt("period_id", period_id);
                        new AppScope(context).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                    }
                } else if (redirection.equalsIgnoreCase("tertiary_target")) {
                    if (ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("target_type", "tertiary");
                        bundle.putInt("period_id", period_id);
                        if (team_id > 0) {
                            new AppScope(context).main().startChildFragment(new TargetMasterList(), bundle, true);
                        } else {
                            bundle.putInt("salesman_id", userid);
                            new AppScope(context).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                        }

                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("salesman_id", OEUser.current(context).getUserId());
                        bundle.putString("target_type", "tertiary");
                        bundle.putInt("period_id", period_id);
                        new AppScope(context).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                    }
                }

            }
        });
    }

    /**
     * Fills the tertiary card from target_master sums for period_id over the salesmen in user_ids;
     * the card is shown only when feature_new_target is installed and the summed target is
     * positive.
     */
    private void tertiaryTarget(String tertiary_title) {
        try {
            // Without the feature the card is hidden and nothing is queried.
            if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                tertiaryTargetLabel.setText(tertiary_title);
                // user_ids is spliced directly into the IN list; the count column is not read.
                String target_query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'tertiary' and salesman_id in (" + user_ids + ")";
                Cursor mCursor = new TargetMasterDB(getActivity()).RawQuery(target_query);
                long targetValue = 0, achievedValue = 0;
                // An aggregate query yields one row; columns 1 and 2 hold the target and
                // achievement sums, read as ints.
                if (mCursor.moveToFirst()) {
                    targetValue = mCursor.getInt(1);
                    achievedValue = mCursor.getInt(2);

                }
                // Closed before any view work, so the cursor is released even if later steps
                // throw.
                mCursor.close();
                // Hidden first, so a failure anywhere below leaves it hidden.
                tertiaryTargetLayout.setVisibility(View.GONE);
                // A zero or negative target keeps the card hidden.
                if (targetValue > 0) {
                    // The balance to go is target minus achievement, shown only when positive:
                    // target 1000 and achieved 700 show the compact form of 300 after "BTG:".
                    long balance = targetValue - achievedValue;
                    if (balance > 0) {
                        tertiaryBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        tertiaryBalance.setVisibility(View.GONE);
                    }

                    // Uses the same routing as AddclickRedirection's tertiary_target, through the
                    // fragment's scope.
                    tertiaryTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                                Bundle bundle = new Bundle();
                                bundle.putString("target_type", "tertiary");
                                bundle.putInt("period_id", period_id);
                                if (team_id > 0) {
                                    scope.main().startChildFragment(new TargetMasterList(), bundle, true);

                                } else {
                                    bundle.putInt("salesman_id", userid);
                                    scope.main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                                }

                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("salesman_id", OEUser.current(mContext).getUserId());
                                bundle.putString("target_type", "tertiary");
                                bundle.putInt("period_id", period_id);
                                scope.main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                            }
                        }
                    });

                    // Both values use the two-decimal compact display from CurrencyHelper.
                    tertiaryAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievedValue));
                    tertiaryTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(targetValue));
                    // Integer percent, truncated by long division: 700 of 1000 gives 70, the
                    // yellow band with the like icon; toIntExact throws if the result exceeds int
                    // range.
                    int progressHighlight = Math.toIntExact(achievedValue * 100 / targetValue);
                    tertiaryProgress.setProgress(progressHighlight);
                    tertiaryProgressValue.setText(progressHighlight + "%");
                    // Bands: 75 and above green with like, 50 to 74 yellow with like, below 50
                    // pink with dislike.
                    if (progressHighlight >= 75) {
                        tertiaryProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        tertiaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        tertiaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progressHighlight < 75 && progressHighlight >= 50) {
                        tertiaryProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                        tertiaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        tertiaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else {
                        tertiaryProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                        tertiaryProgressIndicator.setImageResource(R.drawable.ic_dislike);
                        tertiaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }

                    tertiaryTargetLayout.setVisibility(View.VISIBLE);
                } else {
                    tertiaryTargetLayout.setVisibility(View.GONE);
                }
            } else {
                tertiaryTargetLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like tertiaryTarget but for the retailer target type, filtered by partner ids synced in
     * RetailerDB rather than by salesman, and gated by feature_retailer_target.
     */
    private void retailerTarget(String retailer_title) {
        try {
            // Without the feature the card is hidden and nothing is queried.
            if (ModulesConfig.IsInstalled("feature_retailer_target", getActivity())) {
                retailerTargetLabel.setText(retailer_title);
                // The bracketed string form of the synced ids loses its brackets, so "[1, 2]"
                // becomes "1, 2" for the IN list.
                String partners = new RetailerDB(mContext).getSyncedIds().toString().replace("[", "").replace("]", "");
                // Filtered on partner_id, so user_ids plays no part here.
                String target_query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'retailer' and partner_id in (" + partners + ")";
                Cursor mCursor = new TargetMasterDB(getActivity()).RawQuery(target_query);
                long targetValue = 0, achievedValue = 0;
                // Columns 1 and 2 are the summed target and achievement, as in the other cards.
                if (mCursor.moveToFirst()) {
                    targetValue = mCursor.getInt(1);
                    achievedValue = mCursor.getInt(2);

                }
                mCursor.close();
                retailerTargetLayout.setVisibility(View.GONE);
                if (targetValue > 0) {
                    // The balance line is hidden when achievement meets or exceeds the target.
                    long balance = targetValue - achievedValue;
                    if (balance > 0) {
                        retailerBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        retailerBalance.setVisibility(View.GONE);
                    }
                    // Tapping opens the retailer target list for the period, whatever the user's
                    // team role.
                    retailerTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            Bundle bundle = new Bundle();
                            bundle.putString("target_type", "retailer");
                            bundle.putInt("period_id", period_id);
                            scope.main().startChildFragment(new TargetMasterList(), bundle, true);
                        }
                    });
                    retailerAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievedValue));
                    retailerTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(targetValue));
                    // Same truncated percent and bands as the other target cards.
                    int progressHighlight = Math.toIntExact(achievedValue * 100 / targetValue);
                    retailerProgress.setProgress(progressHighlight);
                    retailerProgressValue.setText(progressHighlight + "%");
                    if (progressHighlight >= 75) {
                        retailerProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        retailerProgressIndicator.setImageResource(R.drawable.ic_like);
                        retailerProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progressHighlight < 75 && progressHighlight >= 50) {
                        retailerProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                        retailerProgressIndicator.setImageResource(R.drawable.ic_like);
                        retailerProgressValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else {
                        retailerProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                        retailerProgressIndicator.setImageResource(R.drawable.ic_dislike);
                        retailerProgressValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                    retailerTargetLayout.setVisibility(View.VISIBLE);
                } else {
                    retailerTargetLayout.setVisibility(View.GONE);
                }
            } else {
                retailerTargetLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like retailerTarget but for distributor targets, using DistributorDB's synced ids and gated
     * by feature_distributor_target.
     */
    private void distributorTarget(String distributor_title) {
        try {
            // Without the feature the card is hidden and nothing is queried.
            if (ModulesConfig.IsInstalled("feature_distributor_target", getActivity())) {
                distributorTargetLabel.setText(distributor_title);
                // Partner ids come from DistributorDB, with brackets removed as in retailerTarget.
                String partners = new DistributorDB(mContext).getSyncedIds().toString().replace("[", "").replace("]", "");
                String target_query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'distributor' and partner_id in (" + partners + ")";
                Cursor mCursor = new TargetMasterDB(getActivity()).RawQuery(target_query);
                long targetValue = 0, achievedValue = 0;
                if (mCursor.moveToFirst()) {
                    targetValue = mCursor.getInt(1);
                    achievedValue = mCursor.getInt(2);

                }
                mCursor.close();
                distributorTargetLayout.setVisibility(View.GONE);
                if (targetValue > 0) {
                    long balance = targetValue - achievedValue;
                    if (balance > 0) {
                        distributorBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        distributorBalance.setVisibility(View.GONE);
                    }
                    // Tapping opens the distributor target list for the period, whatever the
                    // user's team role.
                    distributorTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            Bundle bundle = new Bundle();
                            bundle.putString("target_type", "distributor");
                            bundle.putInt("period_id", period_id);
                            scope.main().startChildFragment(new TargetMasterList(), bundle, true);
                        }
                    });
                    distributorAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievedValue));
                    distributorTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(targetValue));
                    // Same truncated percent and bands as the other target cards.
                    int progressHighlight = Math.toIntExact(achievedValue * 100 / targetValue);
                    distributorProgress.setProgress(progressHighlight);
                    distributorProgressValue.setText(progressHighlight + "%");
                    if (progressHighlight >= 75) {
                        distributorProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        distributorProgressIndicator.setImageResource(R.drawable.ic_like);
                        distributorProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progressHighlight < 75 && progressHighlight >= 50) {
                        distributorProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                        distributorProgressIndicator.setImageResource(R.drawable.ic_like);
                        distributorProgressValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else {
                        distributorProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                        distributorProgressIndicator.setImageResource(R.drawable.ic_dislike);
                        distributorProgressValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                    distributorTargetLayout.setVisibility(View.VISIBLE);
                } else {
                    distributorTargetLayout.setVisibility(View.GONE);
                }
            } else {
                distributorTargetLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like tertiaryTarget for the secondary type, and it also projects a period-end value into
     * monthProjection from the achievement so far.
     */
    private void secondaryTarget(String secondary_title) {
        try {
            // Shares the feature_new_target gate with the primary and tertiary cards.
            if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                secondaryTargetLabel.setText(secondary_title);
                // Same aggregate as the other salesman-based cards, filtered to the secondary
                // type.
                String target_query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'secondary' and salesman_id in (" + user_ids + ")";

                Cursor mCursor = new TargetMasterDB(getActivity()).RawQuery(target_query);
                long targetValue = 0, achievedValue = 0;
                if (mCursor.moveToFirst()) {
                    targetValue = mCursor.getInt(1);
                    achievedValue = mCursor.getInt(2);

                }
                mCursor.close();
                secondaryTargetLayout.setVisibility(View.GONE);
                // The projection is worked out only when a positive target exists.
                if (targetValue > 0) {
                    // For the current period, today's date and the calendar month's last day set
                    // the range.
                    Calendar calendar = Calendar.getInstance();
                    int current_date = calendar.get(Calendar.DAY_OF_MONTH);
                    int current_year = calendar.get(Calendar.YEAR);
                    int current_month = calendar.get(Calendar.MONTH);
                    int last_day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // For a past period, project over the whole period
                    if (JcPeriodDB.getMonthPeriodId(mContext) != period_id) {
                        // A period other than the current one is read back from JcPeriodDB.
                        OEDataRow period = new JcPeriodDB(mContext).select(period_id);
                        // Dates are sliced as yyyy-MM-dd; the month is made zero-based to match
                        // Calendar.
                        current_year = Integer.parseInt(period.getString("start_date").substring(0, 4));
                        current_month = Integer.parseInt(period.getString("start_date").substring(5, 7)) - 1;
                        // Both the current date and the last day become the period's end day, so
                        // the whole period counts as elapsed.
                        current_date = Integer.parseInt(period.getString("end_date").substring(8, 10));
                        last_day = Integer.parseInt(period.getString("end_date").substring(8, 10));
                    }
                    // Both counts use the same year, month and third argument and differ only in
                    // the end day passed.
                    int mondays = OEDate.countDayOccurence(current_year, current_month, 1, current_date);
                    int total_mondays = OEDate.countDayOccurence(current_year, current_month, 1, last_day);
                    // Elapsed days minus the counted days; if the counts are 2 up to the 10th and
                    // 4 over a 30-day month, worked_days is 8.
                    int worked_days = current_date - mondays;
                    // Daily average by long division times the remaining countable days: 850 over
                    // 8 days gives 106, times 30 minus 4 gives 2756. For a past period it comes
                    // out close to the achieved value, e.g. 1000 over 26 days gives 38 times 26,
                    // which is 988.
                    long projection = worked_days > 0 ? (achievedValue / worked_days) * (last_day - total_mondays) : 0;
                    monthProjection.setText(CurrencyHelper.getTwoDecimalCompactDisplay(projection));
                    long balance = targetValue - achievedValue;
                    if (balance > 0) {
                        // Unlike tertiary, the balance line is made visible explicitly when
                        // positive.
                        secondaryBalance.setVisibility(View.VISIBLE);
                        secondaryBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        secondaryBalance.setVisibility(View.GONE);
                    }
                    // Uses the same routing as AddclickRedirection's secondary_target.
                    secondaryTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                                Bundle bundle = new Bundle();
                                bundle.putString("target_type", "secondary");
                                bundle.putInt("period_id", period_id);
                                if (team_id > 0) {
                                    scope.main().startChildFragment(new TargetMasterList(), bundle, true);

                                } else {
                                    bundle.putInt("salesman_id", userid);
                                    scope.main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                                }

                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("salesman_id", OEUser.current(mContext).getUserId());
                                bundle.putString("target_type", "secondary");
                                bundle.putInt("period_id", period_id);
                                scope.main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                            }
                        }
                    });
                    secondaryAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievedValue));
                    secondaryTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(targetValue));
                    // Same truncated percent and bands as the other target cards.
                    int progressHighlight = Math.toIntExact(achievedValue * 100 / targetValue);
                    secondaryProgress.setProgress(progressHighlight);
                    secondaryProgressValue.setText(progressHighlight + "%");
                    if (progressHighlight >= 75) {
                        secondaryProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        secondaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        secondaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progressHighlight < 75 && progressHighlight >= 50) {
                        secondaryProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                        secondaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        secondaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else {
                        secondaryProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                        secondaryProgressIndicator.setImageResource(R.drawable.ic_dislike);
                        secondaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                    secondaryTargetLayout.setVisibility(View.VISIBLE);
                } else {
                    secondaryTargetLayout.setVisibility(View.GONE);
                }
            } else {
                secondaryTargetLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like tertiaryTarget for the primary type, with no projection.
     */
    private void primaryTarget(String primary_title) {
        try {
            // Shares the feature_new_target gate with the secondary and tertiary cards.
            if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                primaryTargetLabel.setText(primary_title);
                // Same aggregate as the other salesman-based cards, filtered to the primary type.
                String target_query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'primary' and salesman_id in (" + user_ids + ")";
                Cursor mCursor = new TargetMasterDB(getActivity()).RawQuery(target_query);
                long targetValue = 0, achievedValue = 0;
                if (mCursor.moveToFirst()) {
                    mCursor.getInt(0);
                    targetValue = mCursor.getInt(1);
                    achievedValue = mCursor.getInt(2);

                }
                mCursor.close();
                // Hidden first, so a failure below leaves it hidden.
                primaryTargetLayout.setVisibility(View.GONE);
                if (targetValue > 0) {
                    // The balance line is shown only while achievement is below target.
                    long balance = targetValue - achievedValue;
                    if (balance > 0) {
                        primaryBalance.setVisibility(View.VISIBLE);
                        primaryBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        primaryBalance.setVisibility(View.GONE);
                    }
                    // Uses the same routing as AddclickRedirection's primary_target.
                    primaryTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                                Bundle bundle = new Bundle();
                                bundle.putString("target_type", "primary");
                                bundle.putInt("period_id", period_id);
                                if (team_id > 0) {
                                    scope.main().startChildFragment(new TargetMasterList(), bundle, true);

                                } else {
                                    bundle.putInt("salesman_id", userid);
                                    scope.main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                                }

                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("salesman_id", OEUser.current(mContext).getUserId());
                                bundle.putString("target_type", "primary");
                                bundle.putInt("period_id", period_id);
                                scope.main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                            }
                        }
                    });
                    primaryAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievedValue));
                    primaryTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(targetValue));
                    // Truncated percent: 499 of 1000 gives 49, the pink band.
                    int progressPrimary = Math.toIntExact(achievedValue * 100 / targetValue);
                    primaryProgress.setProgress(progressPrimary);
                    primaryProgressValue.setText(progressPrimary + "%");
                    if (progressPrimary >= 75) {
                        primaryProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        primaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        primaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progressPrimary >= 50) {
                        primaryProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                        primaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        primaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    } else {
                        primaryProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                        primaryProgressIndicator.setImageResource(R.drawable.ic_dislike);
                        primaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    }
                    primaryTargetLayout.setVisibility(View.VISIBLE);
                } else {
                    primaryTargetLayout.setVisibility(View.GONE);
                }
            } else {
                primaryTargetLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the heading to the team name, or to the user's name with "'s Team" added for leads with
     * the manage-team module; then resets period_id to the current month period and shows its
     * name.
     */
    private void getUserdetails() {
        try {
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            // The team-name path needs a set team_id and userid leading a team; every other case
            // uses the user row.
            if (team_id == 0 || !salesTeamDB.CheckisTeamLead(userid)) {
                ResUsersDB resUsersDB = new ResUsersDB(mContext);
                userRow = resUsersDB.select(userid);
                // A lead reaches this branch only with team_id 0, so the user's sale_team_id fills
                // in the missing team.
                if (userRow.hasField("sale_team_id") && new SalesTeamDB(getActivity()).CheckisTeamLead(userid)) {
                    team_id = userRow.getInt("sale_team_id");
                }
                // Without a user_name field the heading keeps its previous text.
                if (userRow.hasField("user_name")) {
                    Boolean isLead = salesTeamDB.CheckisTeamLead(userid);
                    // The same three-part lead test as onCreate decides whether the name gets the
                    // team suffix.
                    if (team_id > 0 && ModulesConfig.IsInstalled("module_manage_team", getActivity()) && isLead) {
                        tvAnalyticsHeading.setText(userRow.getString("user_name") + "'s Team");
                    } else {
                        tvAnalyticsHeading.setText(userRow.getString("user_name"));
                    }
                }
            } else {
                // The team row supplies the heading when it has a name.
                teamrow = salesTeamDB.select(team_id);
                if (teamrow.hasField("name")) {
                    tvAnalyticsHeading.setText(teamrow.getString("name"));
                }
            }
            // period_id starts at the current month period whenever this runs, whatever was shown
            // before.
            period_id = JcPeriodDB.getMonthPeriodId(mContext);
            OEDataRow month = new JcPeriodDB(mContext).select(period_id);
            tvMonth.setText(month.getString("name"));


        } catch (Exception ex) {
            aLog.error(ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Shows a drop-down popup listing up to three periods, the two reached through prev_id links
     * and the current one, under the current period's year. YearViewAdapter gets this fragment,
     * the month and year labels, the popup, team_id and userid so that it can act on a pick.
     */
    public void showCalendar(View view) {
        try {

            // Looked up in the activity's hierarchy and used as the inflate parent.
            LinearLayout popup = (LinearLayout) getActivity().findViewById(R.id.popup);
            //Inflate custom view ...
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null parent, inflate attaches the layout to it and returns that parent;
            // with null it returns the new layout root.
            View calendarpopup = layoutInflater.inflate(R.layout.calendar_popup, popup);

            //create pop up
            PopupWindow popupWindow = new PopupWindow(mContext);
            // Focusable and outside-touchable settings below let a tap outside dismiss the popup.
            popupWindow.setContentView(calendarpopup);
            // The slide-in animation resource is passed as the animation style.
            popupWindow.setAnimationStyle(R.anim.slide_in_up);
            // Focusable so the popup takes input.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Fixed height of 300 pixels; the width wraps content.
            popupWindow.setHeight(300);
            //provide recycleview for months_list

            RecyclerView calendarView = (RecyclerView) calendarpopup.findViewById(R.id.rvCalendar);

            // The adapter keeps this same list, so the model added further down is in it before
            // the popup is shown.
            List<CalendarModel> arraylist = new ArrayList<>();
            arraylist.clear();
            // The popup and labels are handed over so the adapter can update the month and year
            // and close the popup on a choice.
            YearViewAdapter adapter = new YearViewAdapter(arraylist, R.layout.card_calendar, getActivity(), tvMonth, tvYear, popupWindow, false, null, CustomAnalysisPage.this, true, team_id, userid);
            calendarView.setAdapter(adapter);
            calendarView.setHasFixedSize(true);
            calendarView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // get current/previous period year
            int day = JcPeriodDB.getMonthPeriodId(mContext);
            // Stays 0 when there is no current period.
            int yearid = 0;
            List<String> monthlist = new ArrayList<>();
            List<Integer> monthids = new ArrayList<>();
            // A current period id of 0 or less leaves both lists empty.
            if (day > 0) {
                OEDataRow currentperiod;
                OEDataRow mPrevPeriod;
                OEDataRow mPrev2Period;
                currentperiod = new JcPeriodDB(mContext).select(day);
                // The year is the first four characters of the current period's start_date.
                yearid = Integer.parseInt(currentperiod.getString("start_date").substring(0, 4));
                // prev_id is followed at most twice, and periods are listed oldest first.
                if (currentperiod.hasField("prev_id")) {
                    mPrevPeriod = currentperiod.getM2ORecord("prev_id").browse();
                    // A second previous link gives three periods; otherwise two.
                    if (mPrevPeriod.hasField("prev_id")) {
                        mPrev2Period = mPrevPeriod.getM2ORecord("prev_id").browse();
                        monthlist.add(mPrev2Period.getString("name"));
                        monthids.add(mPrev2Period.getInt("id"));
                        monthlist.add(mPrevPeriod.getString("name"));
                        monthids.add(mPrevPeriod.getInt("id"));
                        monthlist.add(currentperiod.getString("name"));
                        monthids.add(currentperiod.getInt("id"));
                    } else {
                        monthlist.add(mPrevPeriod.getString("name"));
                        monthids.add(mPrevPeriod.getInt("id"));
                        monthlist.add(currentperiod.getString("name"));
                        monthids.add(currentperiod.getInt("id"));
                    }
                } else {
                    monthlist.add(currentperiod.getString("name"));
                    monthids.add(currentperiod.getInt("id"));
                }

            }
            // A single model holds the year and its periods, even when both lists are empty.
            arraylist.add(new CalendarModel(yearid, monthlist, monthids));

            popupWindow.setBackgroundDrawable(mContext.getResources().
                    getDrawable(R.drawable.shadow));
            // Anchored below the month row at zero offset.
            popupWindow.showAsDropDown(view, 0, 0, Gravity.BOTTOM);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Calls the custom_analysis_v3 report method for one api and period, returns one row per
     * result object, and writes rows to ReportsDB for the logged-in user's own team and the
     * current period, or whenever partner_id is positive. Failures before the response, or a null
     * result, return an empty list.
     */
    public static List<OEDataRow> FetchCustomAnalysisData(Context _context, int month_id, int team_id, int userid, String api_name, int partner_id) {
        List<OEDataRow> oeDataRowList = new ArrayList<>();
        ReportsDB db;
        int current_team_id;
        OdooResult result;
        try {
            // Opened inside the try so that a failure here also returns the empty list.
            db = new ReportsDB(_context);
            OdooSyncResponse response = new OdooSyncResponse();
            SalesTeamDB salesTeamDB = new SalesTeamDB(_context);
            JcPeriodDB dbCurrent = new JcPeriodDB(_context);
            // The period row supplies start_date and end_date for the request.
            OEDataRow current_month_record = dbCurrent.select(month_id);
            JSONObject param = new JSONObject();
            List<Integer> user_ids = new ArrayList<>();
            // Members are the team's children for a lead, else just the user.
            if (salesTeamDB.CheckisTeamLead(userid)) {
                List<OEDataRow> children = salesTeamDB.getChildTeamMembers(team_id);
                for (OEDataRow child : children) {
                    user_ids.add(child.getInt("id"));
                }
            } else {
                user_ids.add(userid);
            }
            // Territories come from the team for a lead, otherwise from the user alone.
            param.put("territory_ids", new SalesTeamDB(_context).CheckisTeamLead(userid) ? (new ResUsersDB(_context).GetTeamTerritoryIds(team_id)) : (new ResUsersDB(_context).GetUserTerritoryIds(userid)));
            param.put("api_name", api_name);
            param.put("member_ids", user_ids);
            param.put("partner_id", partner_id);
            param.put("start_date", current_month_record.getString("start_date"));
            param.put("end_date", current_month_record.getString("end_date"));
            // params_json is sent as an empty object.
            param.put("params_json", new JSONObject());
            AppScope scope = new AppScope(_context);
            // The call passes its response object in and uses the returned one.
            response = scope.getServerInstance().callCustomMethod("mobile_reports", "custom_analysis_v3", param, null, null, null, response);
            // current_team_id is the team the user leads, or the default team, used below to
            // decide whether this is the user's own view.
            if (salesTeamDB.CheckisTeamLead(userid)) {
                List<OEDataRow> teams = salesTeamDB.selectRaw("user_id = " + userid);
                current_team_id = teams.get(0).getInt("id");
            } else {
                current_team_id = OEUser.current(_context).getDefaultTeam();
            }
            // A failure while reading the response also returns the empty list.
            result = response.get().result;
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex);
            return oeDataRowList;
        }
        // A null result returns empty without touching the cache or broadcasting.
        if (result == null) return oeDataRowList;
        try {
            // Existing rows of this type are counted to decide whether an old copy needs deleting.
            List<OEDataRow> reports = db.selectRaw("type = " + DatabaseUtils.sqlEscapeString(api_name));
            int current_period_id = JcPeriodDB.getMonthPeriodId(_context);
            // Deletes only for own-view requests in the current period, and only rows with the
            // same res_id, so other partners' rows stay.
            if (reports.size() > 0 && team_id == current_team_id && userid == OEUser.current(_context).getUserId() && current_period_id == month_id) {
                db.ExecuteQuery(" Delete from report where type = " + DatabaseUtils.sqlEscapeString(api_name) + "  and res_id = " + partner_id);
            }
            // One timestamp is shared by every row written in this call.
            SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date currentTime = new Date();
            String format = formatTime.format(currentTime);
            // Without a custom_analysis key nothing is stored or returned, but the broadcast below
            // is still sent.
            if (result.has("custom_analysis")) {
                try {
                    JSONArray res = result.getJSONArray("custom_analysis");
                    // Each result object is stored as its JSON text in analysis_data, with res_id
                    // set to partner_id.
                    if (res.length() > 0) {
                        for (int i = 0; i < res.length(); i++) {
                            String val = res.getJSONObject(i).toString();
                            // Own-view rows for the current period are cached; other members or
                            // past periods are only returned, unless a partner id is given.
                            if (team_id == current_team_id && userid == OEUser.current(_context).getUserId() && current_period_id == month_id) {
                                OEValues values = new OEValues();
                                values.put("type", api_name);
                                values.put("res_id", partner_id);
                                values.put("last_updated", format);
                                values.put("analysis_data", val);
                                db.create(values);
                            } else if (partner_id > 0) {
                                OEValues values = new OEValues();
                                values.put("type", api_name);
                                values.put("res_id", partner_id);
                                values.put("last_updated", format);
                                values.put("analysis_data", val);
                                db.create(values);
                            }
                            // Every row is returned, cached or not.
                            OEDataRow data_row = new OEDataRow();
                            data_row.put("type", api_name);
                            data_row.put("res_id", partner_id);
                            data_row.put("last_updated", format);
                            data_row.put("analysis_data", val);
                            oeDataRowList.add(data_row);
                        }
                    } else {
                        // An empty result stores and returns one row with empty analysis_data, so
                        // checkSyncRequired finds a row and does not sync again.
                        if (team_id == current_team_id && userid == OEUser.current(_context).getUserId() && current_period_id == month_id) {
                            OEValues values = new OEValues();
                            values.put("type", api_name);
                            values.put("res_id", partner_id);
                            values.put("last_updated", format);
                            values.put("analysis_data", "");
                            db.create(values);
                        } else if (partner_id > 0) {
                            OEValues values = new OEValues();
                            values.put("type", api_name);
                            values.put("res_id", partner_id);
                            values.put("last_updated", format);
                            values.put("analysis_data", "");
                            db.create(values);
                        }
                        // Returned as well, so RenderPage sees a row with empty analysis_data.
                        OEDataRow data_row = new OEDataRow();
                        data_row.put("type", api_name);
                        data_row.put("res_id", partner_id);
                        data_row.put("last_updated", format);
                        data_row.put("analysis_data", "");
                        oeDataRowList.add(data_row);
                    }

                } catch (Exception ex) {
                    // On a parse failure an empty row is stored only for the own-view case, and
                    // nothing is added to the returned list.
                    if (team_id == current_team_id && userid == OEUser.current(_context).getUserId() && current_period_id == month_id) {
                        OEValues values = new OEValues();
                        values.put("type", api_name);
                        values.put("res_id", partner_id);
                        values.put("last_updated", format);
                        values.put("analysis_data", "");
                        db.create(values);
                    }
                    ex.printStackTrace();
                }
            }
            // Sent after any non-null result is processed, whether rows were stored or not.
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.putExtra("status", "analysis_updated");
            _context.sendBroadcast(intent);
        } catch (Exception ex) {
            aLog.debug(ex.getMessage());
            ex.printStackTrace();
        }
        return oeDataRowList;
    }

    /**
     * Same flow as FetchCustomAnalysisData, but it calls the server method named by api_name and
     * reads results under that name; own-view rows are stored without res_id, and partner rows
     * carry it.
     */
    public static List<OEDataRow> FetchAnalysisData(Context _context, int month_id, int team_id, int userid, String api_name, int partner_id) {
        List<OEDataRow> oeDataRowList = new ArrayList<>();
        ReportsDB db;
        int current_team_id;
        OdooResult result;
        try {
            db = new ReportsDB(_context);
            OdooSyncResponse response = new OdooSyncResponse();
            SalesTeamDB salesTeamDB = new SalesTeamDB(_context);
            OEDataRow period_record = new JcPeriodDB(_context).select(month_id);
            JSONObject param = new JSONObject();
            // Territory ids come from the team for a lead, otherwise from the user.
            param.put("territory_ids", new SalesTeamDB(_context).CheckisTeamLead(userid) ? (new ResUsersDB(_context).GetTeamTerritoryIds(team_id)) : (new ResUsersDB(_context).GetUserTerritoryIds(userid)));
            List<Integer> user_ids = new ArrayList<>();
            // Member ids are built as in the custom fetch.
            if (salesTeamDB.CheckisTeamLead(userid)) {
                List<OEDataRow> children = salesTeamDB.getChildTeamMembers(team_id);
                for (OEDataRow child : children) {
                    user_ids.add(child.getInt("id"));
                }
            } else {
                user_ids.add(userid);
            }
            param.put("member_ids", user_ids);
            param.put("start_date", period_record.getString("start_date"));
            param.put("end_date", period_record.getString("end_date"));
            param.put("partner_id", partner_id);
            AppScope scope = new AppScope(_context);
            // The api name doubles as the remote method name.
            response = scope.getServerInstance().callCustomMethod("mobile_reports", api_name, param, null, null, null, response);
            // current_team_id is resolved as in the custom fetch.
            if (salesTeamDB.CheckisTeamLead(userid)) {
                List<OEDataRow> teams = salesTeamDB.selectRaw("user_id = " + userid);
                current_team_id = teams.get(0).getInt("id");
            } else {
                current_team_id = OEUser.current(_context).getDefaultTeam();
            }
            // A failure while reading the response also returns the empty list.
            result = response.get().result;
        } catch (Exception ex) {
            aLog.error(ex);
            ex.printStackTrace();
            return oeDataRowList;
        }
        // A null result returns empty without touching the cache or broadcasting.
        if (result == null) return oeDataRowList;
        try {
            List<OEDataRow> reports = db.selectRaw("type = " + DatabaseUtils.sqlEscapeString(api_name));
            int current_period_id = JcPeriodDB.getMonthPeriodId(_context);
            // The delete is limited to rows with res_id equal to partner_id.
            if (reports.size() > 0 && team_id == current_team_id && userid == OEUser.current(_context).getUserId() && current_period_id == month_id) {
                db.ExecuteQuery(" Delete from report where type = " + DatabaseUtils.sqlEscapeString(api_name) + " and res_id=" + partner_id);
            }
            SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date currentTime = new Date();
            String format = formatTime.format(currentTime);
            // Results are read from the array named after the api.
            if (result.has(api_name)) {
                try {
                    JSONArray res = result.getJSONArray(api_name);
                    if (res.length() > 0) {
                        for (int i = 0; i < res.length(); i++) {
                            String val = res.getJSONObject(i).toString();
                            // Own-view rows omit res_id, while partner rows include it.
                            if (team_id == current_team_id && userid == OEUser.current(_context).getUserId() && current_period_id == month_id) {
                                OEValues values = new OEValues();
                                values.put("type", api_name);
                                values.put("last_updated", format);
                                values.put("analysis_data", val);
                                db.create(values);
                            } else if (partner_id > 0) {
                                OEValues values = new OEValues();
                                values.put("type", api_name);
                                values.put("res_id", partner_id);
                                values.put("last_updated", format);
                                values.put("analysis_data", val);
                                db.create(values);
                            }
                            // Returned rows carry no res_id in this variant.
                            OEDataRow data_row = new OEDataRow();
                            data_row.put("type", api_name);
                            data_row.put("last_updated", format);
                            data_row.put("analysis_data", val);
                            oeDataRowList.add(data_row);
                        }
                    } else {
                        // An empty result still stores and returns a placeholder row, so the cache
                        // check is satisfied.
                        if (team_id == current_team_id && userid == OEUser.current(_context).getUserId() && current_period_id == month_id) {
                            OEValues values = new OEValues();
                            values.put("type", api_name);
                            values.put("last_updated", format);
                            values.put("analysis_data", "");
                            db.create(values);
                        } else if (partner_id > 0) {
                            OEValues values = new OEValues();
                            values.put("type", api_name);
                            values.put("res_id", partner_id);
                            values.put("last_updated", format);
                            values.put("analysis_data", "");
                            db.create(values);
                        }
                        // Returned as well, so RenderPage sees a row with empty analysis_data.
                        OEDataRow data_row = new OEDataRow();
                        data_row.put("type", api_name);
                        data_row.put("last_updated", format);
                        data_row.put("analysis_data", "");
                        oeDataRowList.add(data_row);
                    }

                } catch (Exception ex) {
                    // A parse failure stores an empty own-view row and returns nothing for it.
                    if (team_id == current_team_id && userid == OEUser.current(_context).getUserId() && current_period_id == month_id) {
                        OEValues values = new OEValues();
                        values.put("type", api_name);
                        values.put("last_updated", format);
                        values.put("analysis_data", "");
                        db.create(values);
                    }
                    ex.printStackTrace();
                }
            }
            // Sent after any non-null result is processed.
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.putExtra("status", "analysis_updated");
            _context.sendBroadcast(intent);
        } catch (Exception ex) {
            aLog.debug(ex.getMessage());
            ex.printStackTrace();
        }
        return oeDataRowList;
    }


    /**
     * ReportsDB is the model behind this fragment.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ReportsDB(context);
    }

    /**
     * Inserts a newline at the given index: ("abcdef", 3) gives "abc" and "def" on separate lines.
     */
    public static String addNewlineAfterPosition(String input, int position) {
        // A position equal to the length appends the newline; null or shorter input is returned
        // unchanged, and a negative position makes insert throw.
        if (input != null && input.length() >= position) {
            StringBuilder builder = new StringBuilder(input);
            builder.insert(position, "\n");
            return builder.toString();
        }
        return input;
    }

    /**
     * Returns null, so this fragment contributes no drawer items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

}
