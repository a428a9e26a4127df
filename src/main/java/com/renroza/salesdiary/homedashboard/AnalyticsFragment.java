/*
 * Shows a home dashboard of sales analytics (beat, outlet, weekly coverage, outlet-type, secondary
 * sales and target cards) for one user or, for a team lead, for that lead's team, scoped to the
 * JcPeriodDB period held in period_id. The static FetchAnalysisData calls a server report method
 * and caches each JSON section as a ReportsDB row keyed by type. RenderPage redraws the cards from
 * those cached rows and from local target_master, monthly_target and beat_schedule queries, while
 * MonthlyData draws from the in-memory result of the last fetch instead. Calls must run in order:
 * onCreate resolves userid, team_id and the comma-joined user_ids, then onCreateView binds views,
 * sets period_id through getUserdetails and posts the first load. loadData draws the cache when an
 * outlet summary under twelve hours old exists and otherwise calls getAnalysisData, whose second
 * step chooses between RenderPage and MonthlyData.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.BaseWebView;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.homedashboard.adapters.OutletTypeAdapter;
import com.renroza.salesdiary.homedashboard.adapters.YearViewAdapter;
import com.renroza.salesdiary.homedashboard.models.CalendarModel;
import com.renroza.salesdiary.homedashboard.models.OutletType;
import com.renroza.salesdiary.homedashboard.models.SecondarySalesModel;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.target_master.TargetLinesTabsList;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.target_master.TargetMasterList;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard fragment. Its view is inflated once into viewmain and returned again on later
 * onCreateView calls, so the widget fields bound there stay valid for the fragment's life. The
 * static helpers FetchAnalysisData, fetch_MTD_KPI_Data, ProcessCustomReportClick and
 * DownloadImageTask need no instance and take a Context instead.
 */
public class AnalyticsFragment extends BaseFragment {

    private TextView tvAnalyticsHeading;
    private TextView tvMonth;
    private TextView tvLastupdated;
    private TextView tvweek;

    private TextView tvYear;

    /**
     * Month selector row; a tap opens the period popup built by showCalendar just below it.
     */
    private LinearLayout layoutMonth;

    /**
     * Beat summary card; hidden when noBeats is set, otherwise a tap opens BeatAnalysis for the
     * current period_id and userid.
     */
    private LinearLayout beat_summary_lyt;
    private LinearLayout outlet_summary_lyt;


    //Beat Summary
    private TextView tvBeatSummary;
    /**
     * Value and caption labels of the beat summary card, filled by displayBeatData from a cached
     * or freshly fetched beat_summary object.
     */
    private TextView tvTotalBeat;
    private TextView tvTotalBeatText;
    private TextView tvScheduledBeat;
    private TextView tvScheduledBeatText;

    private TextView tvUnplannedBeats;
    private TextView tvVisitsText;
    private TextView tvOrderBeat;
    private TextView tvOrderBeatText;
    private TextView tvRevenue;
    private TextView tvRevenueText;
    private TextView tvNotVisit;
    private TextView tvNotVisitText;

    //Outlet Summary
    private TextView tvOutletSummary;
    /**
     * Outlet summary labels, filled by displayOutletData; tvNoVisits and tvZeroSales show 0 in
     * place of a negative count.
     */
    public TextView tvOSTotalOutlets;
    public TextView tvOSTotalOutletsText;
    public TextView tvNoVisits;
    public TextView tvNoVisitsText;
    LinearLayout zero_sales_lyt;
    public TextView tvZeroSales;
    public TextView tvZeroSalesText;
    public TextView tvRevenueVal;
    private TextView tvRevenueRupeeText;
    public TextView tvLines;
    public TextView tvLinesText;

    public TextView tvUPC;
    public TextView tvUPCText;
    private TextView tvRevenueValText;
    private TextView tvOrderFrequency;
    private TextView tvBill;
    private TextView tvBillText;

    //Weekly Perfomance
    private TextView tvWeeklyPerformanceHeading;
    /**
     * Weekly performance labels; showWeekPopup and displayTeamPerformanceData write the tc, vc, pc
     * and nv counts of the chosen week into them.
     */
    private TextView tvWeeklyDate;

    private TextView tvWeeklyTotal;
    private TextView tvWeeklyTotalText;
    private TextView tvWeeklyvisited;
    private TextView tvWeeklyvisitedText;
    private TextView tvWeeklyOrders;
    private TextView tvWeeklyOrdersText;
    private TextView tvWeeklyNotvisited;
    private TextView tvWeeklyNotvisitedText;

    private LinearLayout bottom_navigation;
    private LinearLayout layoutWeek;

    private TextView tvAttendanceHeading;
    private TextView tvPlannedWorkDay;
    private TextView tvPlannedWorkDayText;

    private TextView tvAbsentDay;
    private TextView tvAbsentDayText;
    private TextView tvApprovedDay;
    private TextView tvApprovedDayText;

    private TextView tvAchievedWorkDay;
    private TextView tvAchievedWorkDayText;
    private TextView tvPlannedLeaves;
    private TextView tvPlannedLeavesText;

    private TextView tvOutletTypeeHeading;
    private LinearLayout layoutNoOutletType;
    private ImageView ivRightArrow;

    /**
     * Coverage pie chart; callers clear it before each redraw so displayPiechart does not add
     * slices on top of the previous week's.
     */
    private PieChart mPieChart;

    //Pull to fresh
    private PullToRefreshView mPullToRefreshView;
    //End

    //Secondaysales
    private LinearLayout layoutSecondarySales;

    //Coverage
    private LinearLayout coverageLayout;

    /**
     * Labels of the secondary sales card, written by secondarycardAction from the newest cached
     * monthly_secondary row.
     */
    private TextView tvSecondaySalesHeading;
    private TextView tvSecondaySalesText;
    private TextView tvSecondaySalesPerformance;
    private TextView tvSecondaySalesUnplannedOrders;
    private TextView tvSecondaySalesTarget;
    private TextView tvSecondaySalesPercentage;
    private RoundCornerProgressBar progressSecondaySales;
    private TextView tvWorkingDays;
    /**
     * Shown only with feature_monthly_performance; txvMonthPerformance then holds the local
     * monthly_target value for the selected month.
     */
    private LinearLayout month_performance_lyt;
    private TextView txvMonthPerformance;
    private TextView txvmonthTarget;


    Calendar dbCalendar;
    /**
     * Team whose data is shown, 0 when there is none. Set in onCreate from arguments or the user's
     * team, and filled from sale_team_id in getUserdetails when still 0. FetchAnalysisData and
     * getAnalysisData compare it with the viewer's own team to decide whether the cache is written
     * and which draw path runs.
     */
    int team_id = 0;


    /**
     * Rows loaded by getUserdetails: teamrow when a lead views a team, userRow otherwise; only
     * their name fields reach the heading.
     */
    OEDataRow userRow, teamrow;
    /**
     * Member whose dashboard this is: the member_id argument when given, otherwise the signed-in
     * user.
     */
    private int userid;
    /**
     * Backing list shared with OutletTypeAdapter; displayOutletType clears and refills it before
     * attaching the adapter.
     */
    private List<OutletType> outletTypeCards = new ArrayList<>();
    private List<SecondarySalesModel> secondarySalesCards = new ArrayList<>();
    private OutletTypeAdapter mOutletTypeAdapter;
    private LinearLayoutManager mOutletTypeLayoutManager;
    private RecyclerView rvOutletType;
    /**
     * month is a 0-based Calendar month and year a four-digit year. Both start at today in
     * onCreateView; loadData and getAnalysisData overwrite them, and secondarycardAction builds
     * its yyyy-MM key from them.
     */
    int month = 0, year = 0;
    private Context context;

    /**
     * Period picker popup from showCalendar; kept in a field so onPause can dismiss it.
     */
    private PopupWindow popup;
    /**
     * Adapter of the period picker; it receives the month and year labels and this fragment so a
     * choice can reload the dashboard.
     */
    private YearViewAdapter mYearViewAdapter;

    PopupMenu popupmenu;
    /**
     * Delay in milliseconds before a pull-to-refresh runs its reload.
     */
    int REFRESH_DELAY = 2;

    /**
     * Raw reply of the last FetchAnalysisData call, written in the fetch step of getAnalysisData
     * and read by MonthlyData; null when that fetch failed.
     */
    OdooResult result = null;
    private boolean SyncFailed = false;
    /**
     * Id of the selected JcPeriodDB row. getUserdetails sets it to the current month's period and
     * getAnalysisData to the chosen one; target queries and card taps read it.
     */
    int period_id;
    /**
     * Root view, inflated on the first onCreateView and returned as is afterwards.
     */
    private View viewmain;
    /**
     * Set when the arguments carry call_from_team; then the first load fetches from the server
     * instead of trusting the cache.
     */
    private boolean call_from_team = false;


    //Tertiary Sales
    TextView tertiaryAchievedValue;
    /**
     * Tertiary target card widgets; tertiaryTarget() fills them from target_master rows of type
     * tertiary.
     */
    TextView tertiaryTarget;
    ImageView tertiaryProgressIndicator;
    RoundCornerProgressBar tertiaryProgress;
    TextView tertiaryProgressValue;
    TextView tertiaryBalance;
    LinearLayout tertiaryTargetLayout;
    RelativeLayout tertiaryTargetProgressLayout;

    /**
     * Retailer target card widgets, filled by retailerTarget() from target_master rows of type
     * retailer.
     */
    TextView retailerAchievedValue;
    TextView retailerTarget;
    ImageView retailerProgressIndicator;
    RoundCornerProgressBar retailerProgress;
    TextView retailerProgressValue;
    TextView retailerBalance;
    LinearLayout retailerTargetLayout;
    RelativeLayout retailerTargetProgressLayout;



    /**
     * Distributor target card widgets, filled by distributorTarget() from target_master rows of
     * type distributor.
     */
    TextView distributorAchievedValue;
    TextView distributorTarget;
    ImageView distributorProgressIndicator;
    RoundCornerProgressBar distributorProgress;
    TextView distributorProgressValue;
    TextView distributorBalance;
    LinearLayout distributorTargetLayout;
    RelativeLayout distributorTargetProgressLayout;


    //Secondary Sales
    TextView secondaryAchievedValue;
    TextView secondaryTarget;
    ImageView secondaryProgressIndicator;
    RoundCornerProgressBar secondaryProgress;
    TextView secondaryProgressValue;
    TextView secondaryBalance;
    /**
     * Projected month-end secondary value, computed in secondaryTarget from achievement per
     * counted day.
     */
    TextView monthProjection;

    LinearLayout secondaryTargetLayout;
    RelativeLayout secondaryTargetProgressLayout;

    //Primary Sales
    TextView primaryAchievedValue;
    /**
     * Primary target card widgets, filled by primaryTarget() from target_master rows of type
     * primary.
     */
    TextView primaryTarget;
    TextView primaryProgressValue;
    TextView primaryBalance;
    ImageView primaryProgressIndicator;
    RoundCornerProgressBar primaryProgress;
    LinearLayout primaryTargetLayout;
    RelativeLayout primaryTargetProgressLayout;

    /**
     * Container of the external report links built by customRedirect; its listLayout child is
     * emptied and refilled on each render.
     */
    LinearLayout reportsLayout;
    /**
     * Comma-separated salesman ids spliced into the in (...) clauses of tertiaryTarget,
     * secondaryTarget and primaryTarget, e.g. "4,9,12"; built once in onCreate.
     */
    String user_ids = "";


    /**
     * Fetches dashboard figures for period_id from the server and caches them. The request names
     * member ids, the period's start and end dates and, with the territory module, the caller's
     * territories. Each known section is then written to ReportsDB under its own type and a
     * SYNC_FINISH broadcast is sent. Returns the raw result object for callers that draw it
     * directly, or null when the call or any step before it throws; errors are logged and never
     * rethrown.
     */
    public static OdooResult FetchAnalysisData(Context context, int period_id, int team_id, int user_id) {
        ReportsDB db;
        OdooResult results = null;
        try {
            db = new ReportsDB(context);
            OdooSyncResponse responses = new OdooSyncResponse();
            SalesTeamDB salesTeamdb = new SalesTeamDB(context);
            JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
            // The period row supplies the start_date and end_date sent with the request.
            OEDataRow row = jcPeriodDB.select(period_id);


            JSONObject data = new JSONObject();


            List<Integer> userids = new ArrayList<>();

            // A team lead asks for every member of the child team of team_id; anyone else asks
            // only for themselves. A lead whose child team is empty sends an empty member_ids
            // list.
            if (salesTeamdb.CheckisTeamLead(user_id)) {
                List<OEDataRow> teamRows = salesTeamdb.getChildTeamMembers(team_id);
                for (OEDataRow rowData : teamRows)
                    userids.add(rowData.getInt("id"));
            } else
                userids.add(user_id);

            OdooSyncResponse response = null;
            // Both branches send member_ids, start_date and end_date; only the territory branch
            // adds territory_ids and calls get_dashboard_data_mdm_v2 in place of
            // get_dashboard_data_v2.
            if (ModulesConfig.IsInstalled("module_user_territory", context)) {
                ResTerritoryDB tterritoryDB = new ResTerritoryDB(context);
                List<Object> territoryids = tterritoryDB.getMyTerritoryIDs();
                data.put("member_ids", userids);
                data.put("territory_ids", territoryids);
                data.put("start_date", row.getString("start_date"));
                data.put("end_date", row.getString("end_date"));
                AppScope scope = new AppScope(context);
                response = scope.getServerInstance().callCustomMethod(
                        "mobile_reports", "get_dashboard_data_mdm_v2", data, null, null, null,
                        responses);
            } else {
                data.put("member_ids", userids);
                data.put("start_date", row.getString("start_date"));
                data.put("end_date", row.getString("end_date"));
                AppScope scope = new AppScope(context);
                response = scope.getServerInstance().callCustomMethod(
                        "mobile_reports", "get_dashboard_data_v2", data, null, null, null,
                        responses);
            }

            // team_id_cur is user_id's own team: for a lead, the first sales team row whose
            // user_id matches; otherwise the signed-in user's default team. An empty row list for
            // a lead makes get(0) throw, which the outer catch turns into a null return because
            // results is not yet assigned.
            int team_id_cur = 0;
            if (salesTeamdb.CheckisTeamLead(user_id)) {
                List<OEDataRow> team_lead = salesTeamdb.selectRaw("user_id = " + user_id);
                team_id_cur = team_lead.get(0).getInt("id");
            } else
                team_id_cur = OEUser.current(context).getDefaultTeam();

            // With a null result nothing is cached and no broadcast is sent.
            results = response.get().result;
            if (results != null) {
                Calendar c = Calendar.getInstance();
                // last_updated is written as yyyy-MM-dd HH:mm:ss in local time; updateRefreshTime
                // parses this exact pattern and getCount compares it as text, which orders by time
                // only because the form is fixed-width.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                String formattedDate = df.format(new Date());
                OEValues values;
                try {
                    // A section is cached only when the request is for the viewer's own team and
                    // user: team_id must equal team_id_cur and user_id must be the signed-in user.
                    // A lead opening a member's dashboard still gets the result back, but the
                    // viewer's cached rows stay as they were. Each section has its own try, so a
                    // malformed section skips only itself.
                    if (results.has("beat_summary") && team_id == team_id_cur) {
                        try {
                            if (user_id == OEUser.current(context).getUserId()) {
                                // Only element 0 of the beat_summary array is stored, so the
                                // cached analysis_data is a JSON object, which loadBeatSummary
                                // parses with new JSONObject.
                                JSONObject data_obj = results.getJSONArray("beat_summary").getJSONObject(0);
                                List<OEDataRow> rows;
                                rows = new ArrayList();
                                rows = db.selectRaw("type = 'beat_summary'");
                                // Upsert by type: every existing row of this type is overwritten
                                // with the new data and time; with none, a single row is created.
                                // The same pattern repeats for each section below.
                                if (rows.size() > 0) {
                                    for (OEDataRow rowd : rows) {
                                        int list_id = rowd.getInt("id");
                                        values = new OEValues();
                                        values.put("last_updated", formattedDate);
                                        values.put("analysis_data", data_obj.toString());
                                        db.update(values, list_id);
                                    }
                                } else {
                                    values = new OEValues();
                                    values.put("type", "beat_summary");
                                    values.put("last_updated", formattedDate);
                                    values.put("analysis_data", data_obj.toString());
                                    db.create(values);
                                }
                            }
                        } catch (Exception eb) {
                            eb.printStackTrace();
                        }
                    }

                    if (results.has("outlet_summary") && team_id == team_id_cur) {
                        try {
                            if (user_id == OEUser.current(context).getUserId()) {
                                // As with beats, only element 0 is kept; loadOutletSummary,
                                // getCount and updateRefreshTime all read rows of type
                                // outlet_summary.
                                JSONObject data_obj = results.getJSONArray("outlet_summary").getJSONObject(0);
                                List<OEDataRow> rows = db.selectRaw("type = 'outlet_summary'");
                                if (rows.size() > 0) {
                                    for (OEDataRow rowd : rows) {
                                        int list_id = rowd.getInt("id");
                                        values = new OEValues();
                                        values.put("last_updated", formattedDate);
                                        values.put("analysis_data", data_obj.toString());
                                        db.update(values, list_id);
                                    }
                                } else {
                                    values = new OEValues();
                                    values.put("type", "outlet_summary");
                                    values.put("last_updated", formattedDate);
                                    values.put("analysis_data", data_obj.toString());
                                    db.create(values);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (results.has("team_weekly_coverage") && team_id == team_id_cur) {
                        try {

                            if (user_id == OEUser.current(context).getUserId()) {
                                // team_weekly_coverage is an object, not an array, and is stored
                                // whole; showWeekPopup later reads its month and week1 to week4
                                // arrays.
                                JSONObject data_obj = results.getJSONObject("team_weekly_coverage");
                                List<OEDataRow> rows = db.selectRaw("type = 'team_weekly_coverage'");
                                if (rows.size() > 0) {
                                    for (OEDataRow rowd : rows) {
                                        int list_id = rowd.getInt("id");
                                        values = new OEValues();
                                        values.put("last_updated", formattedDate);
                                        values.put("analysis_data", data_obj.toString());
                                        db.update(values, list_id);
                                    }
                                } else {
                                    values = new OEValues();
                                    values.put("type", "team_weekly_coverage");
                                    values.put("last_updated", formattedDate);
                                    values.put("analysis_data", data_obj.toString());
                                    db.create(values);
                                }
                            }
                        } catch (Exception es) {
                            es.printStackTrace();
                        }

                    }

                    // The server key is spelled oulet_type_summary but the local type is
                    // outlet_type_summary; loadOutletType reads the local type, while MonthlyData
                    // reads the server key straight from result.
                    if (results.has("oulet_type_summary") && team_id == team_id_cur) {
                        try {
                            if (user_id == OEUser.current(context).getUserId()) {
                                JSONArray data_obj = results.getJSONArray("oulet_type_summary");
                                List<OEDataRow> rows = db.selectRaw("type = 'outlet_type_summary'");
                                if (rows.size() > 0) {
                                    for (OEDataRow rowd : rows) {
                                        int list_id = rowd.getInt("id");
                                        values = new OEValues();
                                        values.put("last_updated", formattedDate);
                                        values.put("analysis_data", data_obj.toString());
                                        db.update(values, list_id);
                                    }
                                } else {
                                    values = new OEValues();
                                    values.put("type", "outlet_type_summary");
                                    values.put("last_updated", formattedDate);
                                    values.put("analysis_data", data_obj.toString());
                                    db.create(values);
                                }
                            }
                        } catch (Exception ea) {
                            ea.printStackTrace();
                        }


                    }

                    if (results.has("monthly_secondary") && team_id == team_id_cur) {
                        try {
                            if (user_id == OEUser.current(context).getUserId()) {
                                // monthly_secondary is stored as the whole array;
                                // secondarycardAction reads element 0 of the newest row.
                                JSONArray data_obj = results.getJSONArray("monthly_secondary");
                                List<OEDataRow> rows = db.selectRaw("type = 'monthly_secondary'");
                                if (rows.size() > 0) {
                                    for (OEDataRow rowd : rows) {
                                        int list_id = rowd.getInt("id");
                                        values = new OEValues();
                                        values.put("last_updated", formattedDate);
                                        values.put("analysis_data", data_obj.toString());
                                        db.update(values, list_id);
                                    }
                                } else {
                                    values = new OEValues();
                                    values.put("type", "monthly_secondary");
                                    values.put("last_updated", formattedDate);
                                    values.put("analysis_data", data_obj.toString());
                                    db.create(values);
                                }
                            }
                        } catch (Exception ea) {
                            ea.printStackTrace();
                        }
                    }

                    //Send a Broadcast
                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    // setPackage limits delivery to receivers in this app. The broadcast goes out
                    // for any non-null result, even when the team or user checks kept every
                    // section out of the cache.
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("status", "analysis_updated");
                    context.sendBroadcast(intent);
                } catch (Exception ex) {
                    aLog.debug(ex.getMessage());
                    ex.printStackTrace();
                }
            }


        } catch (Exception e) {
            // Any failure from building the request to reading the response lands here; results
            // keeps whatever it held, null if the failure came before it was assigned.
            aLog.error(e);
        }

        return results;

    }


    /**
     * Caches two month-to-date KPI payloads, kpiResult and kpiLeaderBoardResult, for the active
     * members of the viewer's team, each as one ReportsDB row. Without forced it does nothing when
     * a kpiResult row already carries today's local date, so repeated calls reach the server at
     * most once a day. Both server calls share one request covering the first day of the month
     * through today.
     */
    public static void fetch_MTD_KPI_Data(Context context, boolean forced) {
        try {
            ReportsDB sales_db = new ReportsDB(context);

            List<OEDataRow> existing_rows;
            // strftime('%Y-%m-%d', last_updated) keeps the date part, which is compared with
            // OEDate.getLocalDay(); the later size checks reuse this same list.
            existing_rows = sales_db.selectRaw("type = 'kpiResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");

            if (existing_rows.size() == 0 || forced) {


                List<Integer> userids = new ArrayList<>();

                // Member ids come from the active members of the viewer's own team, not from the
                // team or user shown on the dashboard.
                List<OEDataRow> teamRows = new SalesTeamDB(context).getMyTeamActiveMembers();
                for (OEDataRow rowData : teamRows)
                    userids.add(rowData.getInt("id"));

                // Request shape: {"data": {"users": [ids]}, "start_date": month start, "end_date":
                // today}, both dates as yyyy-MM-dd.
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < userids.size(); i++) {
                    jsonArray.put(userids.get(i));
                }
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("users",jsonArray);
                jsonObject.put("data",jsonObject1);

                // getMonthStartDate carries a time part after a space; split keeps only the date
                // before it.
                jsonObject.put("start_date", OEDate.getMonthStartDate().split(" ")[0]);
                jsonObject.put("end_date", OEDate.getLocalDay());
                OdooSyncResponse responses = new OdooSyncResponse();
                AppScope scope = new AppScope(context);
                OdooSyncResponse response;
                response = scope.getServerInstance().callCustomMethod(
                        "new_sale_reports", "get_kpi_detailsV2", jsonObject, null, null, null,
                        responses);

                // The whole result is stored as its JSON text; a null result throws here and
                // leaves both cached payloads untouched.
                String data = response.get().result.toString();


                // Today's row is removed, and the delete below then clears every kpiResult row, so
                // after create only the new row of this type remains.
                if (existing_rows.size() > 0) {
                    sales_db.RemoveDataRaw("type = 'kpiResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                }

                OEValues values = new OEValues();
                sales_db.delete("type = 'kpiResult'", new String[0]);
                values.put("type", "kpiResult");
                // last_updated is the current time in local form, which the same-day check at the
                // top reads back on the next call.
                values.put("last_updated", OEDate.convertToLocalDateTime(OEDate.getDate()));
                values.put("analysis_data", data);
                sales_db.create(values);


                // The leaderboard call reuses the same request JSON; its returned response is
                // assigned to responses and read on the next line.
                responses = scope.getServerInstance().callCustomMethod(
                        "new_sale_reports", "get_kpi_leaderboard", jsonObject, null, null, null,
                        response);


                data = responses.get().result.toString();


                // Same replace-all sequence as for kpiResult. If the second call fails, kpiResult
                // is already new while kpiLeaderBoardResult keeps its older payload.
                if (existing_rows.size() > 0) {
                    sales_db.RemoveDataRaw("type = 'kpiLeaderBoardResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                }

                values = new OEValues();
                sales_db.delete("type = 'kpiLeaderBoardResult'", new String[0]);
                values.put("type", "kpiLeaderBoardResult");
                values.put("last_updated", OEDate.convertToLocalDateTime(OEDate.getDate()));
                values.put("analysis_data", data);
                sales_db.create(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resolves whose dashboard this is before any view exists. With arguments, member_id, team_id
     * and the presence of call_from_team decide; without them, the signed-in user and, for a lead,
     * the team the lead heads. It also fills user_ids, the id list the target queries insert into
     * their SQL.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context is the host activity; several methods and click handlers build database helpers
        // from it.
        context = getActivity();
        call_from_team = false;

        // noBeats hides the beat card in onCreateView and turns loadBeatSummary into a no-op.
        noBeats = !ModulesConfig.IsInstalled("module_beatschedule", mContext);

        try {
            SalesTeamDB db = new SalesTeamDB(context);
            Bundle bundle = getArguments();
            // A missing member_id falls back to the signed-in user and a missing team_id to the
            // user's default team.
            if (bundle != null) {
                if (bundle.containsKey("member_id"))
                    userid = bundle.getInt("member_id");
                else
                    userid = OEUser.current(getActivity()).getUserId();

                if (bundle != null && bundle.containsKey("team_id")) {
                    team_id = bundle.getInt("team_id");
                } else {
                    team_id = OEUser.current(getActivity()).getDefaultTeam();
                }
                // Only the key's presence matters; its value is not read.
                if (bundle.containsKey("call_from_team"))
                    call_from_team = true;

            } else {
                // With no arguments, a lead gets the id of the first sales team row whose user_id
                // is the lead; anyone else gets their default team.
                userid = OEUser.current(getActivity()).getUserId();
                if (db.CheckisTeamLead(userid)) {
                    List<OEDataRow> team_lead = db.selectRaw("user_id = " + userid);
                    team_id = team_lead.get(0).getInt("id");
                } else
                    team_id = OEUser.current(getActivity()).getDefaultTeam();
            }
            // A lead with team management and a team gets user_ids as the child members joined by
            // commas, e.g. members 4, 9 and 12 give "4,9,12". Everyone else gets just their own
            // id. A lead whose child list is empty leaves user_ids as the empty string.
            boolean isTeamLead = db.CheckisTeamLead(userid);
            if (team_id > 0 && ModulesConfig.IsInstalled("module_manage_team", getActivity()) && isTeamLead) {
                List<OEDataRow> childrows;
                childrows = db.getChildTeamMembers(team_id);
                for (OEDataRow row : childrows) {
                    if (user_ids.equalsIgnoreCase(""))
                        user_ids = row.getString("id");
                    else
                        user_ids = user_ids + "," + row.getString("id");
                }

            } else {
                user_ids = userid + "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected String setFragmentTitle() {
        return "HOME";
    }

    /**
     * Binds the widgets, installs click and refresh handlers, applies fonts and posts the first
     * load, all only while viewmain is still null. A later call returns the same view without
     * reloading, so data and listeners from the first pass remain.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewmain == null) {
            viewmain = inflater.inflate(R.layout.fragment_sranalytics, container, false);

            tvAnalyticsHeading = viewmain.findViewById(R.id.tvAnalyticsHeading);
            tvBeatSummary = viewmain.findViewById(R.id.tvBeatSummary);
            tvOutletSummary = viewmain.findViewById(R.id.tvOutletSummary);

            tvTotalBeat = viewmain.findViewById(R.id.tvTotalBeat);
            tvTotalBeatText = viewmain.findViewById(R.id.tvTotalBeatText);
            tvScheduledBeat = viewmain.findViewById(R.id.tvScheduledBeat);
            tvScheduledBeatText = viewmain.findViewById(R.id.tvScheduledBeatText);

            tvUnplannedBeats = viewmain.findViewById(R.id.tvUnplannedBeats);
            tvVisitsText = viewmain.findViewById(R.id.tvUnplannedBeatsText);
            tvOrderBeat = viewmain.findViewById(R.id.tvOrderBeat);
            tvOrderBeatText = viewmain.findViewById(R.id.tvOrderBeatText);

            tvRevenue = viewmain.findViewById(R.id.tvRevenue);
            tvRevenueText = viewmain.findViewById(R.id.tvRevenueText);
            tvNotVisit = viewmain.findViewById(R.id.tvNotVisit);
            tvNotVisitText = viewmain.findViewById(R.id.tvNotVisitText);
            tvOSTotalOutlets = viewmain.findViewById(R.id.tvOSTotalOutlets);
            tvOSTotalOutletsText = viewmain.findViewById(R.id.tvOSTotalOutletsText);
            tvNoVisits = viewmain.findViewById(R.id.tvNoVisits);
            tvNoVisitsText = viewmain.findViewById(R.id.tvNoVisitsText);
            zero_sales_lyt = viewmain.findViewById(R.id.zero_sales_lyt);
            tvZeroSales = viewmain.findViewById(R.id.tvZeroSales);
            tvZeroSalesText = viewmain.findViewById(R.id.tvZeroSalesText);


            tvRevenueVal = viewmain.findViewById(R.id.tvRevenueVal);
            tvRevenueRupeeText = viewmain.findViewById(R.id.tvRevenueRupeeText);
            tvLines = viewmain.findViewById(R.id.tvLines);
            tvLinesText = viewmain.findViewById(R.id.tvLinesText);

            tvUPC = viewmain.findViewById(R.id.tvUPC);
            tvUPCText = viewmain.findViewById(R.id.tvUPCText);

            tvRevenueValText = viewmain.findViewById(R.id.tvRevenueValText);

            tvMonth = viewmain.findViewById(R.id.tvMonth);
            tvYear = viewmain.findViewById(R.id.tvYear);
            tvOrderFrequency = viewmain.findViewById(R.id.tvOrderFrequency);
            tvBill = viewmain.findViewById(R.id.tvBill);
            tvBillText = viewmain.findViewById(R.id.tvBillText);

            tvWeeklyPerformanceHeading = viewmain.findViewById(R.id.tvWeeklyPerformanceHeading);
            tvweek = viewmain.findViewById(R.id.tvweek);
            tvWeeklyDate = viewmain.findViewById(R.id.tvWeeklyDate);

            tvWeeklyTotal = viewmain.findViewById(R.id.tvWeeklyTotal);
            tvWeeklyTotalText = viewmain.findViewById(R.id.tvWeeklyTotalText);
            tvWeeklyvisited = viewmain.findViewById(R.id.tvWeeklyvisited);
            tvWeeklyvisitedText = viewmain.findViewById(R.id.tvWeeklyvisitedText);
            tvWeeklyOrders = viewmain.findViewById(R.id.tvWeeklyOrders);
            tvWeeklyOrdersText = viewmain.findViewById(R.id.tvWeeklyOrdersText);
            tvWeeklyNotvisited = viewmain.findViewById(R.id.tvWeeklyNotvisited);
            tvWeeklyNotvisitedText = viewmain.findViewById(R.id.tvWeeklyNotvisitedText);
            layoutMonth = viewmain.findViewById(R.id.layoutMonth);
            bottom_navigation = viewmain.findViewById(R.id.bottom_navigation);

            layoutWeek = viewmain.findViewById(R.id.layoutWeek);
            tvAttendanceHeading = viewmain.findViewById(R.id.tvAttendanceHeading);
            tvPlannedWorkDay = viewmain.findViewById(R.id.tvPlannedWorkDay);
            tvPlannedWorkDayText = viewmain.findViewById(R.id.tvPlannedWorkDayText);

            tvAbsentDay = viewmain.findViewById(R.id.tvAbsentDay);
            tvAbsentDayText = viewmain.findViewById(R.id.tvAbsentDayText);
            tvApprovedDay = viewmain.findViewById(R.id.tvApprovedDay);
            tvApprovedDayText = viewmain.findViewById(R.id.tvApprovedDayText);

            tvAchievedWorkDay = viewmain.findViewById(R.id.tvAchievedWorkDay);
            tvAchievedWorkDayText = viewmain.findViewById(R.id.tvAchievedWorkDayText);
            tvPlannedLeaves = viewmain.findViewById(R.id.tvPlannedLeaves);
            tvPlannedLeavesText = viewmain.findViewById(R.id.tvPlannedLeavesText);

            tvOutletTypeeHeading = viewmain.findViewById(R.id.tvOutletTypeeHeading);
            tvLastupdated = viewmain.findViewById(R.id.tvLastupdated);
            layoutNoOutletType = viewmain.findViewById(R.id.layoutNoOutletType);
            ivRightArrow = viewmain.findViewById(R.id.ivRightArrow);

            mPieChart = viewmain.findViewById(R.id.mpiechart);
            mPullToRefreshView = (PullToRefreshView) viewmain.findViewById(R.id.pull_to_refresh);

            layoutSecondarySales = viewmain.findViewById(R.id.layoutSecondarySales);

            coverageLayout = viewmain.findViewById(R.id.coverageLayout);


            tvSecondaySalesHeading = viewmain.findViewById(R.id.tvSecondaySalesHeading);
            tvSecondaySalesText = viewmain.findViewById(R.id.tvSecondaySalesText);
            tvSecondaySalesPerformance = viewmain.findViewById(R.id.tvSecondaySalesPerformance);
            tvSecondaySalesUnplannedOrders = viewmain.findViewById(R.id.tvSecondaySalesUnplannedOrders);
            tvSecondaySalesTarget = viewmain.findViewById(R.id.tvSecondaySalesTarget);
            tvSecondaySalesPercentage = viewmain.findViewById(R.id.tvSecondaySalesPercentage);
            progressSecondaySales = viewmain.findViewById(R.id.progressSecondaySales);
            tvWorkingDays = viewmain.findViewById(R.id.tvWorkingDays);
            month_performance_lyt = viewmain.findViewById(R.id.month_performance_lyt);
            txvMonthPerformance = viewmain.findViewById(R.id.txvMonthPerformance);
            txvmonthTarget = viewmain.findViewById(R.id.txvmonthTarget);
            beat_summary_lyt = viewmain.findViewById(R.id.beat_summary_lyt);
            outlet_summary_lyt = viewmain.findViewById(R.id.outlet_summary_lyt);


            //Tertiary Sales
            tertiaryAchievedValue = viewmain.findViewById(R.id.tertiaryAchievedValue);
            tertiaryTarget = viewmain.findViewById(R.id.tertiaryTarget);
            tertiaryProgressIndicator = viewmain.findViewById(R.id.tertiaryProgressIndicator);
            tertiaryProgress = viewmain.findViewById(R.id.tertiaryProgress);
            tertiaryProgressValue = viewmain.findViewById(R.id.tertiaryProgressValue);
            tertiaryBalance = viewmain.findViewById(R.id.tertiaryBalance);
            tertiaryTargetLayout = viewmain.findViewById(R.id.tertiaryTargetLayout);

            retailerAchievedValue = viewmain.findViewById(R.id.retailerAchievedValue);
            retailerTarget = viewmain.findViewById(R.id.retailerTarget);
            retailerProgressIndicator = viewmain.findViewById(R.id.retailerProgressIndicator);
            retailerProgress = viewmain.findViewById(R.id.retailerProgress);
            retailerProgressValue = viewmain.findViewById(R.id.retailerProgressValue);
            retailerBalance = viewmain.findViewById(R.id.retailerBalance);
            retailerTargetLayout = viewmain.findViewById(R.id.retailerTargetLayout);

            distributorAchievedValue = viewmain.findViewById(R.id.distributorAchievedValue);
            distributorTarget = viewmain.findViewById(R.id.distributorTarget);
            distributorProgressIndicator = viewmain.findViewById(R.id.distributorProgressIndicator);
            distributorProgress = viewmain.findViewById(R.id.distributorProgress);
            distributorProgressValue = viewmain.findViewById(R.id.distributorProgressValue);
            distributorBalance = viewmain.findViewById(R.id.distributorBalance);
            distributorTargetLayout = viewmain.findViewById(R.id.distributorTargetLayout);


            //Secondary Sales
            secondaryAchievedValue = viewmain.findViewById(R.id.secondaryAchievedValue);
            secondaryTarget = viewmain.findViewById(R.id.secondaryTarget);
            secondaryProgressIndicator = viewmain.findViewById(R.id.secondaryProgressIndicator);
            secondaryProgress = viewmain.findViewById(R.id.secondaryProgress);
            secondaryProgressValue = viewmain.findViewById(R.id.secondaryProgressValue);
            secondaryBalance = viewmain.findViewById(R.id.secondaryBalance);
            monthProjection = viewmain.findViewById(R.id.monthProjection);
            secondaryTargetLayout = viewmain.findViewById(R.id.secondaryTargetLayout);


            primaryAchievedValue = viewmain.findViewById(R.id.primaryAchievedValue);
            primaryTarget = viewmain.findViewById(R.id.primaryTarget);
            primaryProgressValue = viewmain.findViewById(R.id.primaryProgressValue);
            primaryBalance = viewmain.findViewById(R.id.primaryBalance);
            primaryProgressIndicator = viewmain.findViewById(R.id.primaryProgressIndicator);
            primaryProgress = viewmain.findViewById(R.id.primaryProgress);
            primaryTargetLayout = viewmain.findViewById(R.id.primaryTargetLayout);
            reportsLayout = viewmain.findViewById(R.id.reportsLayout);


            // getUserdetails sets the heading and sets period_id to the current month's period;
            // the click handlers and the posted load below read period_id, so it has to run before
            // them.
            getUserdetails();
            outletTypeCards.clear();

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

            // The secondary sales card opens BeatAnalysis. Only a lead with team management gets
            // type salesman and the current period; everyone else opens it with an empty bundle.
            layoutSecondarySales.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    Bundle bundle = new Bundle();
                    BeatAnalysis fragment = new BeatAnalysis();
                    if (ModulesConfig.IsInstalled("module_manage_team", mContext) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        bundle.putString("type", "salesman");
                        bundle.putInt("period_id", period_id);
                    }

                    AppScope scope = new AppScope(context);
                    scope.main().startChildFragment(fragment, bundle, false);
                }
            });

            layoutWeek.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWeekPopup();
                }
            });

            // The coverage card opens VisitedRetailerList for whatever period_id holds at the
            // moment of the tap.
            coverageLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putInt("period_id", period_id);
                    AppScope scope = new AppScope(mContext);
                    scope.main().startChildFragment(new VisitedRetailerList(), bundle, true);
                }
            });


            //Pull to refresh
            mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // After REFRESH_DELAY ms the spinner is stopped and the selected period is
                    // fetched again; the labels are reset to the period name, the year and Week 1
                    // to match what getAnalysisData draws.
                    mPullToRefreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullToRefreshView.setRefreshing(false);
                            SimpleDateFormat monthnumericFormat = new SimpleDateFormat("MMM");
                            Calendar cld = Calendar.getInstance();
                            cld.set(Calendar.MONTH, month);
                            String monthnumeric = monthnumericFormat.format(cld.getTime());
                            try {
                                JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                                OEDataRow row = jcPeriodDB.select(period_id);
                                tvMonth.setText(row.getString("name"));
                            } catch (Exception ed) {
                                ed.printStackTrace();
                            }
                            tvYear.setText(Integer.toString(year));
                            getAnalysisData(period_id, year);
                            tvweek.setText("Week 1");
                            updateRefreshTime();
                        }
                    }, REFRESH_DELAY);
                }
            });

            // month and year start at today's 0-based calendar month and year; the posted load
            // below reads them after this runs.
            Calendar cal = Calendar.getInstance();
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);

            if (noBeats) {
                beat_summary_lyt.setVisibility(View.GONE);
            } else {
                beat_summary_lyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("period_id", period_id);
                        bundle.putInt("salesman_id", userid);
                        AppScope scope = new AppScope(context);
                        scope.main().startChildFragment(new BeatAnalysis(), bundle, false);
                    }
                });
            }
            // The outlet summary card opens the report popup with the selected period's start and
            // end dates.
            outlet_summary_lyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle b = new Bundle();
                        b.putString("zero_sales", "zero_sales");
                        JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
                        OEDataRow row = jcPeriodDB.select(period_id);

                        showDetailsPopup(context, row.getString("start_date"), row.getString("end_date"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Fonts come from app assets once per view: semi-bold for values and headings, regular
            // for captions, and the bold face only for the secondary target value.
            Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface targetFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            tvAnalyticsHeading.setTypeface(boldFont);
            tvMonth.setTypeface(regularFont);
            tvYear.setTypeface(regularFont);
            tvLastupdated.setTypeface(regularFont);
            tvBeatSummary.setTypeface(boldFont);
            tvTotalBeat.setTypeface(boldFont);
            tvTotalBeatText.setTypeface(regularFont);
            tvScheduledBeat.setTypeface(boldFont);
            tvScheduledBeatText.setTypeface(regularFont);
            tvUnplannedBeats.setTypeface(boldFont);
            tvVisitsText.setTypeface(regularFont);
            tvOrderBeat.setTypeface(boldFont);
            tvOrderBeatText.setTypeface(regularFont);
            tvRevenue.setTypeface(boldFont);
            tvRevenueText.setTypeface(regularFont);
            tvNotVisit.setTypeface(boldFont);
            tvNotVisitText.setTypeface(regularFont);
            tvOutletSummary.setTypeface(boldFont);
            tvOSTotalOutlets.setTypeface(boldFont);
            tvOSTotalOutletsText.setTypeface(regularFont);
            tvNoVisits.setTypeface(boldFont);
            tvNoVisitsText.setTypeface(regularFont);
            tvZeroSales.setTypeface(boldFont);
            tvZeroSalesText.setTypeface(regularFont);
            tvRevenueVal.setTypeface(boldFont);
            tvRevenueValText.setTypeface(regularFont);
            tvRevenueRupeeText.setTypeface(boldFont);
            tvLines.setTypeface(boldFont);
            tvLinesText.setTypeface(regularFont);
            tvUPC.setTypeface(boldFont);
            tvUPCText.setTypeface(regularFont);
            tvOrderFrequency.setTypeface(boldFont);
            tvBill.setTypeface(regularFont);
            tvBillText.setTypeface(regularFont);
            tvWeeklyPerformanceHeading.setTypeface(boldFont);
            tvWeeklyDate.setTypeface(boldFont);
            tvWeeklyTotal.setTypeface(regularFont);
            tvWeeklyTotalText.setTypeface(regularFont);
            tvWeeklyvisited.setTypeface(regularFont);
            tvWeeklyvisitedText.setTypeface(regularFont);
            tvWeeklyOrders.setTypeface(regularFont);
            tvWeeklyOrdersText.setTypeface(regularFont);
            tvWeeklyNotvisited.setTypeface(regularFont);
            tvWeeklyNotvisitedText.setTypeface(regularFont);
            tvAttendanceHeading.setTypeface(boldFont);
            tvPlannedWorkDay.setTypeface(regularFont);
            tvPlannedWorkDayText.setTypeface(regularFont);
            tvAbsentDay.setTypeface(regularFont);
            tvAbsentDayText.setTypeface(regularFont);
            tvApprovedDay.setTypeface(regularFont);
            tvApprovedDayText.setTypeface(regularFont);
            tvAchievedWorkDay.setTypeface(regularFont);
            tvAchievedWorkDayText.setTypeface(regularFont);
            tvPlannedLeaves.setTypeface(regularFont);
            tvPlannedLeavesText.setTypeface(regularFont);

            tvSecondaySalesHeading.setTypeface(boldFont);
            tvSecondaySalesText.setTypeface(regularFont);
            tvSecondaySalesPerformance.setTypeface(regularFont);
            tvSecondaySalesUnplannedOrders.setTypeface(regularFont);
            tvSecondaySalesTarget.setTypeface(targetFont);
            tvSecondaySalesPercentage.setTypeface(boldFont);
            tvWorkingDays.setTypeface(regularFont);
            txvMonthPerformance.setTypeface(boldFont);
            txvmonthTarget.setTypeface(boldFont);
            tvOutletTypeeHeading.setTypeface(boldFont);

            // Posted so the load runs after the view is returned and attached. A dashboard opened
            // from the team screen always fetches; otherwise loadData chooses between the cache
            // and a fetch.
            viewmain.post(new Runnable() {
                @Override
                public void run() {
                    if (call_from_team) {
                        getAnalysisData(period_id, year);
                    } else {
                        loadData(month, year);
                    }
                }
            });


        }
        return viewmain;
    }

    /**
     * Redraws every card from local data: target cards from target_master, the beat, outlet,
     * weekly and outlet-type cards from the newest cached ReportsDB rows, then the secondary card
     * and the external report links. Most card methods catch their own errors, so one failing card
     * leaves the later ones to draw.
     */
    public void RenderPage() {
        outletTypeCards.clear();
        secondarySalesCards.clear();

        distributorTarget();
        retailerTarget();
        tertiaryTarget();
        secondaryTarget();
        primaryTarget();

        loadBeatSummary();
        loadOutletSummary();
        loadTeamPerformance();
        loadOutletType();
        secondarycardAction();

        customRedirect();
    }

    /**
     * Builds the external reports list from the external_reports array of the first ApplicationDB
     * row's config_json. Each entry must give name, type and value as strings; desc, params and
     * icon_url are optional. The card is shown when at least one entry parsed and hidden when none
     * did; a tap on an item goes to ProcessCustomReportClick.
     */
    private void customRedirect() {

        List<OEDataRow> menuList = new ArrayList<>();
        try {
            // An empty ApplicationDB result makes get(0) throw; the outer catch then leaves the
            // reports card as it was.
            List<OEDataRow> app_rows = new ApplicationDB(mContext).select();
            JSONObject config_json = null;


            if (app_rows.get(0).hasField("config_json")) {
                // A broken entry keeps the reports parsed before it
                try {
                    config_json = app_rows.get(0).getJSON("config_json");

                    if (config_json.has("external_reports")) {
                        JSONArray redirectData = config_json.getJSONArray("external_reports");
                        if (redirectData != null && redirectData.length() > 0) {
                            for (int i = 0; i < redirectData.length(); i++) {
                                // Entries are copied into OEDataRow objects, the form that
                                // ProcessCustomReportClick and BaseWebView read by field name.
                                JSONObject jsonObject = redirectData.getJSONObject(i);
                                OEDataRow row = new OEDataRow();
                                row.put("name", jsonObject.getString("name"));
                                row.put("type", jsonObject.getString("type"));
                                row.put("value", jsonObject.getString("value"));
                                if (jsonObject.has("desc"))
                                    row.put("desc", jsonObject.getString("desc"));
                                if (jsonObject.has("params"))
                                    row.put("params", jsonObject.getString("params"));

                                if (jsonObject.has("icon_url"))
                                    row.put("icon_url", jsonObject.getString("icon_url"));


                                menuList.add(row);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Zero parsed entries, including a config without external_reports, hide the card.
            if (menuList.size() > 0) {
                reportsLayout.setVisibility(View.VISIBLE);
                LinearLayout listLayout = reportsLayout.findViewById(R.id.listLayout);
                // Existing items are removed first so repeated renders do not stack duplicate
                // links.
                listLayout.removeAllViews();
                for (OEDataRow row : menuList) {

                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.reports_list_item, null);

                    TextView tvName = itemView.findViewById(R.id.reportName);
                    TextView tvDesc = itemView.findViewById(R.id.report_description);

                    ImageView imageView = itemView.findViewById(R.id.reportImage);

                    tvName.setText(row.getString("name"));

                    // The description line is shown only when the entry had desc.
                    if (row.hasField("desc")) {
                        tvDesc.setVisibility(View.VISIBLE);
                        tvDesc.setText(row.getString("desc"));
                    } else {
                        tvDesc.setVisibility(View.GONE);
                    }

                    // Each icon is fetched by its own DownloadImageTask, which keeps the image
                    // hidden until a bitmap arrives; entries without icon_url hide it at once.
                    if (row.hasField("icon_url")) {
                        String imageUrl = row.getString("icon_url");
                        DownloadImageTask downloadImageTask = new DownloadImageTask(imageView);
                        downloadImageTask.execute(imageUrl);

                    } else {
                        imageView.setVisibility(View.GONE);
                    }

                    // The handler captures this row, and ProcessCustomReportClick writes the
                    // placeholder-substituted value back into it, so later taps start from the
                    // already substituted value.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ProcessCustomReportClick(mContext, row);

                        }
                    });

                    listLayout.addView(itemView);

                }
            } else {
                reportsLayout.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads one bitmap from a URL in the background and shows it in the given ImageView. The view
     * stays hidden from construction until a bitmap decodes; any failure keeps it hidden.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
            // Hidden at once so the list item shows no empty image slot while the download runs.
            this.imageView.setVisibility(View.GONE);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String imageUrl = urls[0];
            Bitmap bitmap = null;
            // Only the first URL argument is used. The stream is opened through
            // FirebasePerfUrlConnection, which records the request for Firebase Performance
            // Monitoring, and try-with-resources closes it. A bad URL, network error or
            // undecodable data leaves bitmap null.
            try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(imageUrl))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread: a decoded bitmap is set and made visible, while null keeps the
         * view hidden.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                imageView.setImageBitmap(result);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Opens a configured report row after substituting user placeholders in its value. type is
     * compared without regard to case: url opens value in a Custom Tab, webview, iframe and html
     * open a BaseWebView built from the row, and uri, any other type or a missing type show a
     * Coming Soon toast.
     */
    public static void ProcessCustomReportClick(Context mContext, OEDataRow row) {
        // Has to run first, since both the url launch and BaseWebView read the rewritten value
        // field.
        processAndReplaceURL(row, mContext);

        if (row.hasField("type") && row.getString("type").equalsIgnoreCase("url")) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(mContext, Uri.parse(row.getString("value")));
            return;
        }

        if (row.hasField("type") && (row.getString("type").equalsIgnoreCase("webview") || row.getString("type").equalsIgnoreCase("iframe") || row.getString("type").equalsIgnoreCase("html"))) {
            BaseWebView fragment = new BaseWebView(row);
            AppScope scope = new AppScope(mContext);
            scope.main().startChildFragment(fragment, null, true);
            return;
        }

        if (row.hasField("type") && row.getString("type").equalsIgnoreCase("uri")) {
            Toast.makeText(mContext, "Coming Soon . . .", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(mContext, "Coming Soon . . .", Toast.LENGTH_SHORT).show();

    }

    /**
     * Rewrites the row's value with fields of the signed-in user's ResUsersDB row.
     * $$user.user_name, $$user.mobilenumber, $$user.user_email and $$user.emp_code are replaced
     * when the row has that field, and each ##user.attribute.<code> token is replaced from
     * attribute_json or removed. Example: ...?u=$$user.emp_code&r=##user.attribute.region with
     * emp_code E7 and attribute_json {"region":"north"} becomes ...?u=E7&r=north; without a region
     * key it becomes ...?u=E7&r=.
     */
    private static void processAndReplaceURL(OEDataRow row, Context mContext) {
        String value = row.getString("value");
        try {

            ResUsersDB memberdb = new ResUsersDB(mContext);
            OEDataRow user_row = memberdb.select(OEUser.current(mContext).getUserId());

            // A $$ token whose field the user row lacks stays in the text as written.
            if (user_row.hasField("user_name")) {
                String replacement = user_row.getString("user_name");
                value = value.replace("$$user.user_name", replacement + "");
            }
            if (user_row.hasField("mobilenumber")) {
                String replacement = user_row.getString("mobilenumber");
                value = value.replace("$$user.mobilenumber", replacement + "");
            }
            if (user_row.hasField("user_email")) {
                String replacement = user_row.getString("user_email");
                value = value.replace("$$user.user_email", replacement + "");
            }
            if (user_row.hasField("emp_code")) {
                String replacement = user_row.getString("emp_code");
                value = value.replace("$$user.emp_code", replacement + "");
            }

            // \w+ takes letters, digits and underscores, so ##user.attribute.region_code yields
            // the code region_code and the match stops at the next other character.
            String keyword = "##user.attribute.\\w+";

            Pattern pattern = Pattern.compile(keyword);
            Matcher matcher = pattern.matcher(value);
            // The matcher walks the original text while value is rewritten; String.replace swaps
            // every occurrence, so when a repeated token is matched again its replace finds
            // nothing and changes nothing.
            while (matcher.find()) {
                String[] elements = matcher.group().split("\\.");
                // The code is the part after the last dot, e.g. region from
                // ##user.attribute.region.
                String attributeCode = elements[elements.length - 1];
                if (user_row.hasField("attribute_json") && user_row.getJSON("attribute_json").has(attributeCode)) {
                    String replacement = user_row.getJSON("attribute_json").get(attributeCode).toString();
                    value = value.replace("##user.attribute." + attributeCode, replacement + "");
                } else {
                    value = value.replace("##user.attribute." + attributeCode, "");
                }
            }
        } catch (Exception e) {
            // On failure value keeps the substitutions made so far and is still written back
            // below.
            e.printStackTrace();
        }
        row.put("value", value);

    }

    /**
     * Fills the tertiary target card from target_master when feature_new_target is installed. It
     * sums target and achievement of the period's tertiary rows for the salesmen in user_ids and
     * shows the card only when the summed target is positive. Progress is achievement × 100 /
     * target in long division, e.g. 37,500 of 50,000 gives 75; 75 or more is green with a like
     * icon, 50 to 74 yellow with a like icon, lower pink with a dislike icon.
     */
    private void tertiaryTarget() {
        try {
            if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                // user_ids is spliced in as a comma list, e.g. in (4,9,12); column 0, the row
                // count, is not read here.
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'tertiary' and salesman_id in (" + user_ids + ")";

                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cur = targetMasterDB.RawQuery(query);
                long tertiary_target = 0, achievement = 0;
                // getInt reads the summed values as int, dropping any fraction.
                if (cur.moveToFirst()) {
                    tertiary_target = cur.getInt(1);
                    achievement = cur.getInt(2);
                }
                cur.close();
                // The card is hidden first and shown only at the end, so an exception while
                // filling it leaves it hidden.
                tertiaryTargetLayout.setVisibility(View.GONE);
                if (tertiary_target > 0) {
                    long balance = tertiary_target - achievement;

                    // BTG is target minus achievement, shown in compact form while still positive;
                    // at or past the target the label is hidden.
                    if (balance > 0)
                        tertiaryBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    else
                        tertiaryBalance.setVisibility(View.GONE);

                    tertiaryTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {

                            // A lead with team management goes to TargetMasterList for the team
                            // or, when team_id is 0, to TargetLinesTabsList for userid; anyone
                            // else goes to TargetLinesTabsList for the signed-in user. Each bundle
                            // carries target_type tertiary and period_id.
                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                                Bundle bundle = new Bundle();
                                bundle.putString("target_type", "tertiary");
                                bundle.putInt("period_id", period_id);
                                if (team_id > 0) {
                                    TargetMasterList fragment = new TargetMasterList();
                                    scope.main().startChildFragment(fragment, bundle, true);
                                } else {
                                    bundle.putInt("salesman_id", userid);
                                    TargetLinesTabsList fragment = new TargetLinesTabsList();
                                    scope.main().startChildFragment(fragment, bundle, true);
                                }
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("salesman_id", OEUser.current(context).getUserId());
                                bundle.putString("target_type", "tertiary");
                                bundle.putInt("period_id", period_id);
                                TargetLinesTabsList fragment = new TargetLinesTabsList();
                                scope.main().startChildFragment(fragment, bundle, true);
                            }


                        }
                    });

                    tertiaryAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievement));
                    tertiaryTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(tertiary_target));

                    int progress = Math.toIntExact(((achievement * 100) / tertiary_target));
                    tertiaryProgress.setProgress(progress);
                    tertiaryProgressValue.setText(progress + "%");
                    // Boundaries: 75 is green, 74 and 50 are yellow, 49 is pink.
                    if (progress >= 75) {
                        tertiaryProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        tertiaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        tertiaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progress < 75 && progress >= 50) {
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


            } else
                tertiaryTargetLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same card logic as tertiaryTarget for target_type retailer when feature_retailer_target is
     * installed, but rows are chosen by partner_id among the retailers RetailerDB reports as
     * synced rather than by salesman. Its local named tertiary_target holds the retailer total. A
     * tap always opens TargetMasterList with the type and period.
     */
    private void retailerTarget() {
        try {
            if (ModulesConfig.IsInstalled("feature_retailer_target", getActivity())) {

                // The id list is formatted by List.toString with the brackets stripped, so [3, 8]
                // becomes 3, 8 inside in (...).
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'retailer' and partner_id in (" + new RetailerDB(context).getSyncedIds().toString().replace("[", "").replace("]", "") + ")";

                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cur = targetMasterDB.RawQuery(query);
                long tertiary_target = 0, achievement = 0;
                if (cur.moveToFirst()) {
                    tertiary_target = cur.getInt(1);
                    achievement = cur.getInt(2);
                }
                cur.close();
                retailerTargetLayout.setVisibility(View.GONE);
                if (tertiary_target > 0) {
                    long balance = tertiary_target - achievement;

                    if (balance > 0)
                        retailerBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    else
                        retailerBalance.setVisibility(View.GONE);

                    retailerTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            Bundle bundle = new Bundle();
                            bundle.putString("target_type", "retailer");
                            bundle.putInt("period_id", period_id);
                            TargetMasterList fragment = new TargetMasterList();
                            scope.main().startChildFragment(fragment, bundle, true);
                        }
                    });

                    retailerAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievement));
                    retailerTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(tertiary_target));

                    int progress = Math.toIntExact(((achievement * 100) / tertiary_target));
                    retailerProgress.setProgress(progress);
                    retailerProgressValue.setText(progress + "%");
                    if (progress >= 75) {
                        retailerProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        retailerProgressIndicator.setImageResource(R.drawable.ic_like);
                        retailerProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progress < 75 && progress >= 50) {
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


            } else
                retailerTargetLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as retailerTarget for target_type distributor, with partner ids from DistributorDB's
     * synced ids and feature_distributor_target as the switch.
     */
    private void distributorTarget() {
        try {
            if (ModulesConfig.IsInstalled("feature_distributor_target", getActivity())) {
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'distributor' and partner_id in (" + new DistributorDB(context).getSyncedIds().toString().replace("[", "").replace("]", "") + ")";

                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cur = targetMasterDB.RawQuery(query);
                long tertiary_target = 0, achievement = 0;
                if (cur.moveToFirst()) {
                    tertiary_target = cur.getInt(1);
                    achievement = cur.getInt(2);
                }
                cur.close();
                distributorTargetLayout.setVisibility(View.GONE);
                if (tertiary_target > 0) {
                    long balance = tertiary_target - achievement;

                    if (balance > 0)
                        distributorBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    else
                        distributorBalance.setVisibility(View.GONE);

                    // A tap always opens TargetMasterList with target_type distributor and the
                    // period, whoever the viewer is.
                    distributorTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            Bundle bundle = new Bundle();
                            bundle.putString("target_type", "distributor");
                            bundle.putInt("period_id", period_id);
                            TargetMasterList fragment = new TargetMasterList();
                            scope.main().startChildFragment(fragment, bundle, true);
                        }
                    });

                    distributorAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievement));
                    distributorTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(tertiary_target));

                    int progress = Math.toIntExact(((achievement * 100) / tertiary_target));
                    distributorProgress.setProgress(progress);
                    distributorProgressValue.setText(progress + "%");
                    if (progress >= 75) {
                        distributorProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        distributorProgressIndicator.setImageResource(R.drawable.ic_like);
                        distributorProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progress < 75 && progress >= 50) {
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


            } else
                distributorTargetLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same card logic as tertiaryTarget for target_type secondary, plus a month-end projection:
     * achievement per counted day so far, times the counted days in the whole period.
     */
    private void secondaryTarget() {
        try {
            if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'secondary' and salesman_id in (" + user_ids + ")";

                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cur = targetMasterDB.RawQuery(query);
                long secondary_target = 0, achievement = 0;
                if (cur.moveToFirst()) {
                    secondary_target = cur.getInt(1);
                    achievement = cur.getInt(2);
                }
                cur.close();
                secondaryTargetLayout.setVisibility(View.GONE);
                if (secondary_target > 0) {


                    Calendar c = Calendar.getInstance();

                    int cur_date, cur_month, cur_year, month_max_date;

                    // For the current month's period the projection uses today's day and the
                    // month's length; for any other period it uses the year and month of
                    // start_date and the day of end_date for both values, so the whole period
                    // counts as elapsed.
                    if (JcPeriodDB.getMonthPeriodId(context) == period_id) {
                        cur_date = c.get(Calendar.DAY_OF_MONTH);
                        cur_year = c.get(Calendar.YEAR);
                        cur_month = c.get(Calendar.MONTH);
                        month_max_date = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    } else {
                        JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                        OEDataRow row = jcPeriodDB.select(period_id);
                        // Dates are read by position from yyyy-MM-dd text, and the month is made
                        // 0-based, as Calendar uses in the other branch, before it goes to
                        // countDayOccurence.
                        cur_year = Integer.parseInt(row.getString("start_date").substring(0, 4));
                        cur_month = Integer.parseInt(row.getString("start_date").substring(5, 7)) - 1;
                        cur_date = Integer.parseInt(row.getString("end_date").substring(8, 10));
                        month_max_date = Integer.parseInt(row.getString("end_date").substring(8, 10));
                    }


                    long balance = secondary_target - achievement;

                    // days_elapsed is what OEDate.countDayOccurence returns for days 1 to cur_date
                    // of that month; working_days is month_max_date minus the same count over the
                    // whole month.
                    int days_elapsed = OEDate.countDayOccurence(cur_year, cur_month, 1, cur_date);

                    int working_days = month_max_date - OEDate.countDayOccurence(cur_year, cur_month, 1, month_max_date);
                    // Projection = (achievement / (cur_date − days_elapsed)) × working_days in
                    // long arithmetic, so the daily rate is truncated before multiplying. Example:
                    // counts of 2 for days 1 to 15 and 4 for days 1 to 30, day 15 of a 30-day
                    // month, achievement 26,000: 26,000 / 13 = 2,000, times 26 gives 52,000. When
                    // no counted day has passed the projection is 0.
                    long month_projection = cur_date > days_elapsed ? ((achievement / (cur_date - days_elapsed)) * working_days) : 0;

                    monthProjection.setText(CurrencyHelper.getTwoDecimalCompactDisplay(month_projection));

                    if (balance > 0)
                        secondaryBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    else
                        secondaryBalance.setVisibility(View.GONE);

                    // Navigation works as in tertiaryTarget, with target_type secondary.
                    secondaryTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                                Bundle bundle = new Bundle();
                                bundle.putString("target_type", "secondary");
                                bundle.putInt("period_id", period_id);
                                if (team_id > 0) {
                                    TargetMasterList fragment = new TargetMasterList();
                                    scope.main().startChildFragment(fragment, bundle, true);
                                } else {
                                    bundle.putInt("salesman_id", userid);
                                    TargetLinesTabsList fragment = new TargetLinesTabsList();
                                    scope.main().startChildFragment(fragment, bundle, true);
                                }
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("salesman_id", OEUser.current(context).getUserId());
                                bundle.putString("target_type", "secondary");
                                bundle.putInt("period_id", period_id);
                                TargetLinesTabsList fragment = new TargetLinesTabsList();
                                scope.main().startChildFragment(fragment, bundle, true);
                            }


                        }
                    });

                    secondaryAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievement));
                    secondaryTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(secondary_target));

                    int progress = Math.toIntExact(((achievement * 100) / secondary_target));
                    secondaryProgress.setProgress(progress);
                    secondaryProgressValue.setText(progress + "%");
                    if (progress >= 75) {
                        secondaryProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        secondaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        secondaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progress < 75 && progress >= 50) {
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


            } else
                secondaryTargetLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same card logic as tertiaryTarget for target_type primary under feature_new_target, without
     * a projection.
     */
    private void primaryTarget() {
        try {
            if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'primary' and salesman_id in (" + user_ids + ")";

                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cur = targetMasterDB.RawQuery(query);
                long primary_target = 0, achievement = 0, salesman_count = 0;
                if (cur.moveToFirst()) {
                    salesman_count = cur.getInt(0);
                    primary_target = cur.getInt(1);
                    achievement = cur.getInt(2);
                }
                cur.close();
                primaryTargetLayout.setVisibility(View.GONE);
                if (primary_target > 0) {
                    long balance = primary_target - achievement;

                    if (balance > 0)
                        primaryBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    else
                        primaryBalance.setVisibility(View.GONE);

                    primaryTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {

                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                                Bundle bundle = new Bundle();
                                bundle.putString("target_type", "primary");
                                bundle.putInt("period_id", period_id);
                                if (team_id > 0) {
                                    TargetMasterList fragment = new TargetMasterList();
                                    scope.main().startChildFragment(fragment, bundle, true);
                                } else {
                                    bundle.putInt("salesman_id", userid);
                                    TargetLinesTabsList fragment = new TargetLinesTabsList();
                                    scope.main().startChildFragment(fragment, bundle, true);
                                }
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("salesman_id", OEUser.current(context).getUserId());
                                bundle.putString("target_type", "primary");
                                bundle.putInt("period_id", period_id);
                                TargetLinesTabsList fragment = new TargetLinesTabsList();
                                scope.main().startChildFragment(fragment, bundle, true);
                            }


                        }
                    });

                    primaryAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(achievement));
                    primaryTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(primary_target));

                    int progress = Math.toIntExact(((achievement * 100) / primary_target));
                    primaryProgress.setProgress(progress);
                    primaryProgressValue.setText(progress + "%");
                    // Thresholds match the other target cards: 75 and above green, 50 and above
                    // yellow, below 50 pink.
                    if (progress >= 75) {
                        primaryProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        primaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        primaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    } else if (progress >= 50) {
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


            } else
                primaryTargetLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills the secondary sales card only when feature_myplan_coverage is installed and the
     * dashboard is the signed-in user's own; otherwise the card is hidden. It reads element 0 of
     * the newest cached monthly_secondary row for revenue, target and unplanned orders, colours
     * the achieved percentage against the share of the month elapsed, and adds a working-days line
     * from beat_schedule and, with feature_monthly_performance, the local monthly target.
     */
    private void secondarycardAction() {
        if (ModulesConfig.IsInstalled("feature_myplan_coverage", context)
                && userid == OEUser.current(mContext).getUserId()) {

            try {

                String outlet_date = "";
                // Builds a yyyy-MM key from year and the 0-based month: month 8 gives year + -09,
                // month 9 gives year + -10. Both local queries below compare it with
                // strftime('%Y-%m', ...).
                if (month >= 9)
                    outlet_date = year + "-" + (month + 1);
                else
                    outlet_date = year + "-0" + (month + 1);
                ReportsDB db;
                List<OEDataRow> rows;
                db = new ReportsDB(context);
                rows = db.selectRaw("type = 'monthly_secondary' order by id DESC limit 1");

                secondarySalesCards.clear();
                int monthly_target;
                String target_data = "";
                // monthly_target for userid in that month, or 0 when no row exists; the query runs
                // through BeatScheduleDB's RawQuery.
                target_data = "select target from monthly_target where salesman_id = " + userid + " and strftime('%Y-%m',month) = '" + outlet_date + "' ";
                BeatScheduleDB kdb = new BeatScheduleDB(getActivity());
                Cursor cursor = kdb.RawQuery(target_data);
                if (cursor.moveToFirst()) {
                    monthly_target = cursor.getInt(0);
                } else {
                    monthly_target = 0;
                }
                cursor.close();

                // With no cached row the card's visibility and texts are left as they were.
                if (rows.size() > 0)
                    for (OEDataRow row : rows) {
                        String data = row.getString("analysis_data");
                        JSONObject jsonBeatObject = new JSONArray(data).getJSONObject(0);
                        layoutSecondarySales.setVisibility(View.VISIBLE);
                        // Values arrive as numeric strings and are rounded, e.g. "12.6" unplanned
                        // orders shows 13; the unplanned line appears only when that count is
                        // above 0.
                        int value = Math.round(Float.valueOf(jsonBeatObject.getString("unscheduled_order")));
                        String unplannedOrders = "(" + value + " Unplanned Orders)";
                        if (Math.round(Float.valueOf(jsonBeatObject.getString("monthly_revenue"))) > 0)
                            tvSecondaySalesPerformance.setText(String.valueOf(Math.round(Float.valueOf(jsonBeatObject.getString("monthly_revenue")))));
                        else
                            tvSecondaySalesPerformance.setText("0");

                        if (Math.round(Float.valueOf(jsonBeatObject.getString("monthly_target"))) > 0)
                            tvSecondaySalesTarget.setText(String.valueOf(Math.round(Float.valueOf(jsonBeatObject.getString("monthly_target")))));
                        else
                            tvSecondaySalesTarget.setText("0");

                        if (value > 0) {
                            tvSecondaySalesUnplannedOrders.setVisibility(View.VISIBLE);
                            tvSecondaySalesUnplannedOrders.setText(unplannedOrders);
                        } else
                            tvSecondaySalesUnplannedOrders.setVisibility(View.GONE);

                        long target = Math.round(Float.valueOf(jsonBeatObject.getString("monthly_target")));
                        long actual = Math.round(Float.valueOf(jsonBeatObject.getString("monthly_revenue")));
                        try {
                            if (target > 0 && actual > 0) {

                                // The percentage is taken in long division before becoming a
                                // float, so 4,500 of 10,000 and 4,599 of 10,000 both give 45.0. It
                                // is first set in yellow and recoloured below.
                                float percentage = (actual * 100) / target;
                                int pValue = Math.round(percentage);
                                String pString = pValue + "%";
                                tvSecondaySalesPercentage.setText(pString);
                                progressSecondaySales.setProgress(percentage);
                                progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                                // Share of the month elapsed, as a percentage
                                float month = (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) * 100) / Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);

                                // The achieved percentage is compared with the share of the month
                                // elapsed. On day 15 of a 31-day month that share is 1500 / 31 = 48 (integer
                                // division). So 48 or more is green, 24 to 47 yellow, and below 24
                                // red.
                                if (percentage >= month) {
                                    tvSecondaySalesPercentage.setText(pString);
                                    tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                    tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                    progressSecondaySales.setProgress(percentage);
                                    progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                                } else if (percentage < month && percentage >= month / 2) {
                                    tvSecondaySalesPercentage.setText(pString);
                                    tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                    tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                    progressSecondaySales.setProgress(percentage);
                                    progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                                } else if (percentage < month / 2) {
                                    tvSecondaySalesPercentage.setText(pString);
                                    tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                    tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                    progressSecondaySales.setProgress(percentage);
                                    progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                                }
                            } else {
                                // No target or no revenue shows 0% in the neutral progress colour.
                                tvSecondaySalesPercentage.setText("0%");
                                progressSecondaySales.setProgress(0);
                                tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
                                progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorProgressBar));
                            }
                        } catch (Exception exe) {
                            // A parsing or drawing failure in this block falls back to the same 0%
                            // display.
                            tvSecondaySalesPercentage.setText("0%");
                            progressSecondaySales.setProgress(0);
                            tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
                            progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorProgressBar));
                        }
                        try {
                            List<Integer> userids = new ArrayList<>();
                            SalesTeamDB salesTeamdb = new SalesTeamDB(mContext);
                            // A lead counts the members getSelectedUsersTeamMembers returns for
                            // userid; anyone else counts only themselves.
                            if (salesTeamdb.CheckisTeamLead(userid)) {
                                List<OEDataRow> teamRows = salesTeamdb.getSelectedUsersTeamMembers(userid);
                                for (OEDataRow rows1 : teamRows)
                                    userids.add(rows1.getInt("id"));
                            } else
                                userids.add(userid);


                            int plannedday = 0;
                            int workingday = 0;
                            for (int i = 0; i < userids.size(); i++) {
                                // Planned days per member are the distinct active schedule dates
                                // inside the yyyy-MM key; they add up across members.
                                String qry = "select count(distinct schedule_date) from beat_schedule where schedule_active = 'true' and strftime('%Y-%m',schedule_date) = '" + outlet_date + "' and salesman_id = " + userids.get(i);
                                BeatScheduleDB dbSchedule = new BeatScheduleDB(mContext);
                                Cursor cr = dbSchedule.RawQuery(qry);
                                if (cr.moveToFirst()) {
                                    do {
                                        plannedday += cr.getInt(0);
                                    } while (cr.moveToNext());
                                }
                                cr.close();

                                // The month length comes from the selected period's name, read
                                // once per member, so each member adds a full month: three members
                                // in a period named Apr give 90. February counts 29 days when year
                                // is divisible by 4, else 28; a name that is not a three-letter
                                // English month abbreviation adds nothing.
                                String selected_period = new JcPeriodDB(context).select(period_id).getString("name");
                                if (selected_period.equals("Feb") && year % 4 == 0) {
                                    workingday += 29;
                                } else if (selected_period.equals("Feb") && year % 4 != 0) {
                                    workingday += 28;
                                } else if (selected_period.equals("Jan") || selected_period.equals("Mar")
                                        || selected_period.equals("May") || selected_period.equals("Jul")
                                        || selected_period.equals("Aug") || selected_period.equals("Oct")
                                        || selected_period.equals("Dec")) {

                                    workingday += 31;
                                } else if (selected_period.equals("Apr") || selected_period.equals("Jun")
                                        || selected_period.equals("Sep") || selected_period.equals("Nov")) {


                                    workingday += 30;
                                }
                            }

                            // Shown as, for example, Working days : 52 / 90.
                            tvWorkingDays.setText("Working days : " + plannedday + " / " + workingday);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The monthly performance row shows the monthly_target read from the local
                        // table above, not the target in the cached row.
                        if (ModulesConfig.IsInstalled("feature_monthly_performance", mContext)) {
                            month_performance_lyt.setVisibility(View.VISIBLE);
                            try {
                                txvMonthPerformance.setText(String.valueOf(monthly_target));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } else
                            month_performance_lyt.setVisibility(View.GONE);
                    }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("AnalysisFragment->SSale", e.getMessage());
            }
        } else
            layoutSecondarySales.setVisibility(View.GONE);
    }

    /**
     * Fetches and then draws the period whose JcPeriodDB id arrives in current_month. period_id
     * and year are set at once so every later step sees the new period. The fetch step runs
     * FetchAnalysisData, a target sync for the period and, when either KPI module is installed,
     * the once-a-day KPI fetch; the second step chooses how to draw.
     */
    public void getAnalysisData(Integer current_month, int current_year) {
        period_id = current_month;
        year = current_year;
        tvweek.setText("Week 1");

        // PerformAsyncTask gets the fetch step first and the draw step second, with a Syncing
        // message.
        BaseFragment.PerformAsyncTask(mContext, "Syncing . . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // result keeps the raw server reply for MonthlyData; it is null when
                // FetchAnalysisData failed.
                result = FetchAnalysisData(mContext, current_month, team_id, userid);

                TargetMasterDB.performSyncForPeriod(context, period_id);

                // forced is false, so KPI data is fetched at most once per local day.
                if (ModulesConfig.IsInstalled("module_kpi", context) || (ModulesConfig.IsInstalled("feature_new_kpi", context))) {
                    fetch_MTD_KPI_Data(context, false);
                }

                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {

                if (SyncFailed) {
                    RenderPage();
                } else {
                    Calendar c = Calendar.getInstance();
                    int month = c.get(Calendar.MONTH);
                    int year = c.get(Calendar.YEAR);

                    try {
                        SalesTeamDB salesTeamdb = new SalesTeamDB(mContext);
                        int team_id_cur = 0;
                        // team_id_cur is worked out as in FetchAnalysisData, so both agree on
                        // whether this fetch was cached.
                        if (salesTeamdb.CheckisTeamLead(userid)) {
                            List<OEDataRow> team_lead = salesTeamdb.selectRaw("user_id = " + userid);
                            team_id_cur = team_lead.get(0).getInt("id");
                        } else
                            team_id_cur = OEUser.current(mContext).getDefaultTeam();

                        // Another team or another user was not cached, so it is drawn from the
                        // in-memory result. The viewer's own data is drawn from the cache when
                        // current_month and current_year equal today's Calendar month and year
                        // values, and from the result otherwise.
                        if (team_id != team_id_cur || userid != OEUser.current(mContext).getUserId())
                            MonthlyData();
                        else if (current_month == month && current_year == year) {
                            RenderPage();
                        } else {
                            MonthlyData();
                        }
                    } catch (Exception e) {
                        aLog.error(e.getMessage());
                    }


                }
                return null;
            }
        });
    }

    /**
     * Lets the user pick Monthly or Week 1 to Week 4 for the coverage card. The chosen title goes
     * into tvweek and is matched as text; the matching array (month, week1 … week4) of the cached
     * team_weekly_coverage object gives total (tc), visited (vc), ordered (pc) and not visited
     * (nv), which fill the labels and redraw the pie chart. Any other title only changes tvweek.
     */
    private void showWeekPopup() {
        // The popupmenu style is applied through a ContextThemeWrapper, since PopupMenu takes its
        // look from the context it is given.
        Context wrapper = new ContextThemeWrapper(context, R.style.popupmenu);
        popupmenu = new PopupMenu(wrapper, layoutWeek);
        MenuInflater menuInflater = popupmenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_week, popupmenu.getMenu());
        popupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                tvweek.setText(menuItem.getTitle());
                if (menuItem.getTitle().equals("Monthly")) {
                    SimpleDateFormat monthnumericFormat = new SimpleDateFormat("MMM");
                    Calendar cld = Calendar.getInstance();
                    cld.set(Calendar.MONTH, month);
                    cld.set(Calendar.YEAR, year);
                    String monthnumeric = monthnumericFormat.format(cld.getTime());
                    try {
                        // Monthly labels the date with the period name in place of a week number.
                        JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                        OEDataRow row = jcPeriodDB.select(period_id);
                        tvWeeklyDate.setText(row.getString("name"));
                    } catch (Exception ed) {
                        ed.printStackTrace();
                    }
                    try {
                        ReportsDB db;
                        List<OEDataRow> rows;
                        db = new ReportsDB(getActivity());
                        rows = db.selectRaw("type = 'team_weekly_coverage'");
                        // Every cached team_weekly_coverage row is drawn in turn, so the last one
                        // returned ends up on screen; FetchAnalysisData writes the same data to
                        // all of them.
                        if (rows.size() > 0)
                            for (OEDataRow row : rows) {
                                String data = row.getString("analysis_data");
                                try {
                                    JSONObject jsonBeatObject = new JSONObject(data).getJSONArray("month").getJSONObject(0);
                                    tvWeeklyTotal.setText(jsonBeatObject.getString("tc"));
                                    tvWeeklyvisited.setText(jsonBeatObject.getString("vc"));
                                    tvWeeklyOrders.setText(jsonBeatObject.getString("pc"));
                                    int totcount = Integer.valueOf(jsonBeatObject.getString("tc"));
                                    int prodcount = Integer.valueOf(jsonBeatObject.getString("pc"));
                                    int viscount = Integer.valueOf(jsonBeatObject.getString("vc"));
                                    int nvccount = 0;
                                    // A negative nv shows as 0 and reaches the chart as 0.
                                    if (Integer.valueOf(jsonBeatObject.getString("nv")) > 0)
                                        nvccount = Integer.valueOf(jsonBeatObject.getString("nv"));
                                    tvWeeklyNotvisited.setText(String.valueOf(nvccount));
                                    mPieChart.clearChart();
                                    // Example: tc 40, vc 30, pc 18, nv 10 give slices of 75, 45
                                    // and 25 percent.
                                    displayPiechart(totcount, viscount, prodcount, nvccount);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (menuItem.getTitle().equals("Week 1")) {
                    SimpleDateFormat monthnumericFormat = new SimpleDateFormat("MMM");
                    Calendar cld = Calendar.getInstance();
                    cld.set(Calendar.MONTH, month);
                    cld.set(Calendar.YEAR, year);
                    String monthnumeric = monthnumericFormat.format(cld.getTime());
                    tvWeeklyDate.setText("Week 1");
                    try {
                        ReportsDB db;
                        List<OEDataRow> rows;
                        db = new ReportsDB(getActivity());
                        rows = db.selectRaw("type = 'team_weekly_coverage'");
                        if (rows.size() > 0)
                            for (OEDataRow row : rows) {
                                String data = row.getString("analysis_data");
                                try {
                                    JSONObject jsonBeatObject = new JSONObject(data).getJSONArray("week1").getJSONObject(0);
                                    tvWeeklyTotal.setText(jsonBeatObject.getString("tc"));
                                    tvWeeklyvisited.setText(jsonBeatObject.getString("vc"));
                                    tvWeeklyOrders.setText(jsonBeatObject.getString("pc"));
                                    int totcount = Integer.valueOf(jsonBeatObject.getString("tc"));
                                    int prodcount = Integer.valueOf(jsonBeatObject.getString("pc"));
                                    int viscount = Integer.valueOf(jsonBeatObject.getString("vc"));
                                    int nvccount = 0;
                                    if (Integer.valueOf(jsonBeatObject.getString("nv")) > 0)
                                        nvccount = Integer.valueOf(jsonBeatObject.getString("nv"));
                                    tvWeeklyNotvisited.setText(String.valueOf(nvccount));
                                    mPieChart.clearChart();
                                    displayPiechart(totcount, viscount, prodcount, nvccount);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (menuItem.getTitle().equals("Week 2")) {
                    SimpleDateFormat monthnumericFormat = new SimpleDateFormat("MMM");
                    Calendar cld = Calendar.getInstance();
                    cld.set(Calendar.MONTH, month);
                    cld.set(Calendar.YEAR, year);
                    String monthnumeric = monthnumericFormat.format(cld.getTime());
                    tvWeeklyDate.setText("Week 2");
                    try {
                        ReportsDB db;
                        List<OEDataRow> rows;
                        db = new ReportsDB(mContext);
                        rows = db.selectRaw("type = 'team_weekly_coverage'");
                        if (rows.size() > 0)
                            for (OEDataRow row : rows) {
                                String data = row.getString("analysis_data");
                                try {
                                    JSONObject jsonBeatObject = new JSONObject(data).getJSONArray("week2").getJSONObject(0);
                                    tvWeeklyTotal.setText(jsonBeatObject.getString("tc"));
                                    tvWeeklyvisited.setText(jsonBeatObject.getString("vc"));
                                    tvWeeklyOrders.setText(jsonBeatObject.getString("pc"));
                                    int totcount = Integer.parseInt(jsonBeatObject.getString("tc"));
                                    int prodcount = Integer.parseInt(jsonBeatObject.getString("pc"));
                                    int viscount = Integer.parseInt(jsonBeatObject.getString("vc"));
                                    int nvccount = 0;
                                    if (Integer.parseInt(jsonBeatObject.getString("nv")) > 0)
                                        nvccount = Integer.parseInt(jsonBeatObject.getString("nv"));
                                    tvWeeklyNotvisited.setText(String.valueOf(nvccount));
                                    mPieChart.clearChart();
                                    displayPiechart(totcount, viscount, prodcount, nvccount);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (menuItem.getTitle().equals("Week 3")) {
                    SimpleDateFormat monthnumericFormat = new SimpleDateFormat("MMM");
                    Calendar cld = Calendar.getInstance();
                    cld.set(Calendar.MONTH, month);
                    cld.set(Calendar.YEAR, year);
                    String monthnumeric = monthnumericFormat.format(cld.getTime());
                    tvWeeklyDate.setText("Week 3");
                    try {
                        List<OEDataRow> rows;
                        rows = db(context).selectRaw("type = 'team_weekly_coverage'");
                        if (rows.size() > 0)
                            for (OEDataRow row : rows) {
                                String data = row.getString("analysis_data");
                                try {
                                    JSONObject jsonBeatObject = new JSONObject(data).getJSONArray("week3").getJSONObject(0);
                                    tvWeeklyTotal.setText(jsonBeatObject.getString("tc"));
                                    tvWeeklyvisited.setText(jsonBeatObject.getString("vc"));
                                    tvWeeklyOrders.setText(jsonBeatObject.getString("pc"));
                                    int totcount = Integer.valueOf(jsonBeatObject.getString("tc"));
                                    int prodcount = Integer.valueOf(jsonBeatObject.getString("pc"));
                                    int viscount = Integer.valueOf(jsonBeatObject.getString("vc"));
                                    int nvccount = 0;
                                    if (Integer.valueOf(jsonBeatObject.getString("nv")) > 0)
                                        nvccount = Integer.valueOf(jsonBeatObject.getString("nv"));
                                    tvWeeklyNotvisited.setText(String.valueOf(nvccount));
                                    mPieChart.clearChart();
                                    displayPiechart(totcount, viscount, prodcount, nvccount);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (menuItem.getTitle().equals("Week 4")) {
                    SimpleDateFormat monthnumericFormat = new SimpleDateFormat("MMM");
                    Calendar cld = Calendar.getInstance();
                    cld.set(Calendar.MONTH, month);
                    cld.set(Calendar.YEAR, year);
                    String monthnumeric = monthnumericFormat.format(cld.getTime());
                    if (monthnumeric.equals("Feb") && year % 4 == 0) {
                    } else if (monthnumeric.equals("Feb") && year % 4 != 0) {
                    } else if (monthnumeric.equals("Jan") || monthnumeric.equals("Mar")
                            || monthnumeric.equals("May") || monthnumeric.equals("Jul")
                            || monthnumeric.equals("Aug") || monthnumeric.equals("Oct")
                            || monthnumeric.equals("Dec")) {
                    } else if (monthnumeric.equals("Apr") || monthnumeric.equals("Jun")
                            || monthnumeric.equals("Sep") || monthnumeric.equals("Nov")) {
                    }

                    tvWeeklyDate.setText("Week 4");
                    try {
                        ReportsDB db;
                        List<OEDataRow> rows = new ArrayList<>();
                        db = new ReportsDB(context);
                        rows = db.selectRaw("type = 'team_weekly_coverage'");
                        int total_rows = rows.size();
                        if (rows.size() > 0)
                            for (OEDataRow row : rows) {
                                String data = row.getString("analysis_data");
                                try {
                                    JSONObject jsonBeatObject = new JSONObject(data).getJSONArray("week4").getJSONObject(0);
                                    tvWeeklyTotal.setText(jsonBeatObject.getString("tc"));
                                    tvWeeklyvisited.setText(jsonBeatObject.getString("vc"));
                                    tvWeeklyOrders.setText(jsonBeatObject.getString("pc"));
                                    int totcount = Integer.valueOf(jsonBeatObject.getString("tc"));
                                    int prodcount = Integer.valueOf(jsonBeatObject.getString("pc"));
                                    int viscount = Integer.valueOf(jsonBeatObject.getString("vc"));
                                    int nvccount = 0;
                                    if (Integer.valueOf(jsonBeatObject.getString("nv")) > 0)
                                        nvccount = Integer.valueOf(jsonBeatObject.getString("nv"));
                                    tvWeeklyNotvisited.setText(String.valueOf(nvccount));
                                    mPieChart.clearChart();
                                    displayPiechart(totcount, viscount, prodcount, nvccount);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        popupmenu.show();
    }

    /**
     * Draws the cards from the in-memory result of the last fetch rather than the cache, on the UI
     * thread. It needs oulet_type_summary, team_weekly_coverage, outlet_summary and beat_summary
     * in result; a missing key throws JSONException, which stops drawing before the secondary and
     * target cards. Unlike RenderPage it does not rebuild the external reports or the last-updated
     * label.
     */
    public void MonthlyData() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                outletTypeCards.clear();
                JSONArray jsonObjects;
                try {
                    jsonObjects = result.getJSONArray("oulet_type_summary");
                    JSONObject teamWeeklyObject;
                    teamWeeklyObject = result.getJSONObject("team_weekly_coverage");
                    JSONArray jsonOutlets;
                    jsonOutlets = result.getJSONArray("outlet_summary");
                    JSONArray jsonBeats = result.getJSONArray("beat_summary");

                    // Element 0 of each summary array is the one drawn, matching what
                    // FetchAnalysisData caches.
                    JSONObject jsonBeatObject = jsonBeats.getJSONObject(0);

                    displayBeatData(jsonBeatObject);

                    JSONObject jsonOutletObject = jsonOutlets.getJSONObject(0);

                    displayOutletData(jsonOutletObject);

                    displayOutletType(jsonObjects);

                    displayTeamPerformanceData(teamWeeklyObject);
                    secondarycardAction();


                    // The target cards still read local target_master rows, which the fetch step
                    // synced for period_id.
                    distributorTarget();
                    retailerTarget();
                    tertiaryTarget();
                    secondaryTarget();
                    primaryTarget();


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * True when the beat schedule module is not installed; set in onCreate.
     */
    boolean noBeats = false;

    /**
     * Draws outlet types from the newest cached outlet_type_summary row (highest id); with none,
     * the empty-state layout is shown.
     */
    private void loadOutletType() {
        try {

            List<OEDataRow> rows;
            int total_rows = 0;
            rows = new ReportsDB(mContext).selectRaw("type = 'outlet_type_summary' order by id DESC limit 1");
            total_rows = rows.size();
            if (total_rows > 0) {
                layoutNoOutletType.setVisibility(View.GONE);
                for (OEDataRow row : rows) {
                    String id = row.getString("analysis_data");
                    JSONArray jsonObject = new JSONArray(id);
                    displayOutletType(jsonObject);

                }
            } else {
                layoutNoOutletType.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Draws the newest cached outlet_summary row; with none, the labels keep what they had.
     */
    private void loadOutletSummary() {
        try {
            ReportsDB db;
            List<OEDataRow> rows;
            int total_rows = 0;
            db = new ReportsDB(mContext);
            rows = db.selectRaw("type = 'outlet_summary' order by id DESC limit 1");
            total_rows = rows.size();
            if (total_rows > 0)
                for (OEDataRow row : rows) {
                    String data = row.getString("analysis_data");
                    JSONObject jsonOutletObject = new JSONObject(data);

                    displayOutletData(jsonOutletObject);

                }
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Skipped entirely when noBeats is set. Draws the newest cached beat_summary row and then
     * refreshes the last-updated label; without a row the label is not touched here.
     */
    private void loadBeatSummary() {
        if (!noBeats)
            try {
                ReportsDB db;
                List<OEDataRow> rows;
                int total_rows = 0;
                db = new ReportsDB(mContext);
                rows = db.selectRaw("type = 'beat_summary' order by id DESC limit 1");
                total_rows = rows.size();
                if (rows.size() > 0)
                    for (OEDataRow row : rows) {
                        String data = row.getString("analysis_data");
                        JSONObject jsonBeatObject = new JSONObject(data);
                        displayBeatData(jsonBeatObject);
                        updateRefreshTime();
                    }
            } catch (Exception e) {
                aLog.error(e);
            }
    }

    /**
     * Draws week 1 of the newest cached team_weekly_coverage object.
     */
    private void loadTeamPerformance() {
        try {
            ReportsDB db;
            List<OEDataRow> rows;
            int total_rows = 0;
            db = new ReportsDB(mContext);
            rows = db.selectRaw("type = 'team_weekly_coverage' order by id DESC limit 1");
            total_rows = rows.size();
            if (total_rows > 0)
                for (OEDataRow row : rows) {
                    String data = row.getString("analysis_data");
                    JSONObject jsonBeatObject = new JSONObject(data);
                    displayTeamPerformanceData(jsonBeatObject);
                }
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Shows how old the newest beat or outlet summary row is. On the same day it gives minutes up
     * to 59 and whole hours after that, e.g. 30 minutes gives Updated 30 minutes ago and 95
     * minutes gives Updated 1 hour ago; on another day it gives the full time, and with no row it
     * clears the label.
     */
    private void updateRefreshTime() {
        try {
            ReportsDB db;
            List<OEDataRow> rows;
            db = new ReportsDB(mContext);
            // The newer by id of the two types is used.
            rows = db.selectRaw("type in ('beat_summary','outlet_summary') order by id DESC limit 1");
            int total_rows = rows.size();
            Calendar c = Calendar.getInstance();
            if (total_rows > 0) {
                for (OEDataRow row : rows) {
                    String time = row.getString("last_updated");
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Date date = formatter.parse(time);
                    c.setTime(date);
                    Calendar now = Calendar.getInstance();
                    if (c.get(Calendar.DATE) == now.get(Calendar.DATE)) {
                        Date d1 = date;
                        Date d2 = new Date();
                        // Get msec from each, and subtract.
                        long diff = d2.getTime() - d1.getTime();
                        // diffMinutes and diffHours are whole units: 95 minutes gives 95 and 1,
                        // 150 minutes gives 150 and 2.
                        long diffMinutes = diff / (60 * 1000);
                        long diffHours = diff / (60 * 60 * 1000) % 24;
                        String displaydate = "";
                        if (diffMinutes <= 59) {
                            displaydate = diffMinutes + " minutes ago";
                        } else {
                            if (diffHours == 1)
                                displaydate = diffHours + " hour ago";
                            else
                                displaydate = diffHours + " hours ago";
                        }
                        tvLastupdated.setText("Updated " + displaydate);
                    } else {

                        // Older rows show an absolute 12-hour time with AM or PM in dd-MM-yyyy
                        // hh:mm:ss form.
                        SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                        String formatted = format1.format(date);
                        tvLastupdated.setText("Updated " + formatted);
                    }
                }
            } else {
                tvLastupdated.setText("");
            }
        } catch (Exception e) {
            aLog.error(e);
            e.printStackTrace();
        }

    }

    /**
     * Returns 1 when an outlet_summary row was updated within the last 12 hours and 0 otherwise,
     * since the query stops at one row. The cutoff is formatted like last_updated so the text
     * comparison in SQL orders by time. Example: at 20:00 the cutoff is 08:00 the same day, so a
     * row stamped 09:30 counts.
     */
    public int getCount() {
        int count = 0;
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            c.add(Calendar.HOUR, -12);
            String formattedDate = sdf.format(c.getTime());
            ReportsDB db;
            List<OEDataRow> rows;
            db = new ReportsDB(mContext);
            rows = db.selectRaw("type = 'outlet_summary' and strftime('%Y-%m-%d %H:%M:%S',last_updated) > '" + formattedDate + "' order by id DESC limit 1");
            count = rows.size();
        } catch (Exception e) {
            aLog.error(e.getMessage());
        }
        return count;
    }

    /**
     * Sets month and year, then draws from the cache when getCount finds a fresh outlet summary,
     * or fetches the current period_id otherwise.
     */
    public void loadData(Integer current_month, int current_year) {
        month = current_month;
        year = current_year;

        if (getCount() > 0) {
            RenderPage();
        } else {
            getAnalysisData(period_id, year);
        }

    }

    /**
     * Writes beat_summary fields to the beat card. A null or missing field shows -; order_per_beat
     * and revenue_per_beat are rounded, e.g. "12.6" gives 13 and "12.4" gives 12.
     */
    private void displayBeatData(JSONObject jsonObject) {
        try {
            if (jsonObject.isNull("total_beat"))
                tvTotalBeat.setText("-");
            else
                tvTotalBeat.setText(jsonObject.getString("total_beat"));

            if (jsonObject.isNull("scheduled_beat"))
                tvScheduledBeat.setText("-");
            else
                tvScheduledBeat.setText(jsonObject.getString("scheduled_beat"));

            if (jsonObject.isNull("unplanned_beat"))
                tvUnplannedBeats.setText("-");
            else
                tvUnplannedBeats.setText(jsonObject.getString("unplanned_beat"));

            if (jsonObject.isNull("order_per_beat"))
                tvOrderBeat.setText("-");
            else
                tvOrderBeat.setText(Integer.toString(Math.round(Float.valueOf(jsonObject.getString("order_per_beat")))));

            if (jsonObject.isNull("revenue_per_beat"))
                tvRevenue.setText("-");
            else
                tvRevenue.setText(Integer.toString(Math.round(Float.valueOf(jsonObject.getString("revenue_per_beat")))));

            if (jsonObject.isNull("not_visited_beat"))
                tvNotVisit.setText("-");
            else
                tvNotVisit.setText(jsonObject.getString("not_visited_beat"));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the tc, nv, zo, revenue_per_bill, lines_per_bil and pc fields to the outlet card.
     * getString throws on a missing key, which ends the method and leaves the labels after it
     * unchanged.
     */
    private void displayOutletData(JSONObject jsonObject) {
        try {
            if (jsonObject.getString("tc").equals(null))
                tvOSTotalOutlets.setText("-");
            else
                tvOSTotalOutlets.setText(jsonObject.getString("tc"));

            if (jsonObject.getString("nv").equals(null))
                tvNoVisits.setText("-");
            else {
                // Negative counts show as 0; the same applies to zo below.
                if (Integer.parseInt(jsonObject.getString("nv")) < 0) {
                    tvNoVisits.setText("0");
                } else {
                    tvNoVisits.setText(jsonObject.getString("nv"));
                }
            }

            if (jsonObject.getString("zo").equals(null))
                tvZeroSales.setText("-");
            else {
                if (Integer.parseInt(jsonObject.getString("zo")) < 0) {
                    tvZeroSales.setText("0");
                } else {
                    tvZeroSales.setText(jsonObject.getString("zo"));
                }
            }


            // revenue_per_bill is parsed as a float and rounded, e.g. "149.5" gives 150.
            if (jsonObject.getString("revenue_per_bill").equals(null))
                tvRevenueVal.setText("-");
            else
                tvRevenueVal.setText(Integer.toString(Math.round(Float.valueOf(jsonObject.getString("revenue_per_bill")))));

            if (jsonObject.getString("lines_per_bil").equals(null))
                tvLines.setText("-");
            else
                tvLines.setText(jsonObject.getString("lines_per_bil"));

            if (jsonObject.getString("pc").equals(null))
                tvUPC.setText("-");
            else
                tvUPC.setText(jsonObject.getString("pc"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the outlet-type list from a JSON array. Each element's retailer_type is looked up
     * in PartnerTypeDB and, when found, becomes one OutletType card named after that partner type
     * with the element's totals and averages; elements whose type is not found locally are
     * skipped. The empty-state layout shows when no card was added.
     */
    private void displayOutletType(JSONArray jsonOutletTypeObject) {
        try {
            outletTypeCards.clear();
            rvOutletType = (RecyclerView) viewmain.findViewById(R.id.rvOutletType);
            // A new adapter is created on every call over the shared outletTypeCards list; it is
            // attached only after the list is filled.
            mOutletTypeAdapter = new OutletTypeAdapter(outletTypeCards, R.layout.card_outlet_type, context);
            rvOutletType.setHasFixedSize(true);
            rvOutletType.setNestedScrollingEnabled(false);
            boolean flag = false;
            int count = jsonOutletTypeObject.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonOutletType = jsonOutletTypeObject.getJSONObject(i);
                int outlettype = jsonOutletType.getInt("retailer_type");
                List<OEDataRow> rows;
                PartnerTypeDB partnerTypeDB = new PartnerTypeDB(context);
                rows = partnerTypeDB.selectRaw("id = " + outlettype);
                if (rows.size() > 0)
                    for (OEDataRow row : rows) {
                        String productName = row.getString("name");
                        outletTypeCards.add(new OutletType(productName, jsonOutletType.getString("total_retailers"),
                                jsonOutletType.getString("productive_retailers"), jsonOutletType.getString("order_avg"),
                                jsonOutletType.getString("avg_sku_order"), jsonOutletType.getString("sales_value"), jsonOutletType.getString("unique_productive_retailers"),
                                jsonOutletType.getString("sales_per_outlet")));
                        flag = true;

                    }

            }
            if (flag) {
                layoutNoOutletType.setVisibility(View.GONE);
            } else {
                layoutNoOutletType.setVisibility(View.VISIBLE);
            }

            mOutletTypeLayoutManager = new LinearLayoutManager(context);
            rvOutletType.setLayoutManager(mOutletTypeLayoutManager);
            rvOutletType.setAdapter(mOutletTypeAdapter);
            mOutletTypeAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws week 1 of a team_weekly_coverage object and sets the date label to Week 1, matching
     * the tvweek reset in getAnalysisData. An empty object leaves the card unchanged.
     */
    private void displayTeamPerformanceData(JSONObject jsonObject) {
        try {
            JSONArray jsonMonthObjects;
            if (jsonObject.length() > 0) {
                jsonMonthObjects = jsonObject.getJSONArray("week1");
                JSONObject jsonMonthObject = jsonMonthObjects.getJSONObject(0);
                SimpleDateFormat monthnumericFormat = new SimpleDateFormat("MMM");
                Calendar cld = Calendar.getInstance();
                cld.set(Calendar.MONTH, month);
                cld.set(Calendar.YEAR, year);
                String monthnumeric = monthnumericFormat.format(cld.getTime());

                tvWeeklyDate.setText("Week 1");
                tvWeeklyTotal.setText(jsonMonthObject.getString("tc"));
                tvWeeklyvisited.setText(jsonMonthObject.getString("vc"));
                tvWeeklyOrders.setText(jsonMonthObject.getString("pc"));
                tvWeeklyNotvisited.setText(jsonMonthObject.getString("nv"));
                int totcount = Integer.valueOf(jsonMonthObject.getString("tc"));
                int prodcount = Integer.valueOf(jsonMonthObject.getString("pc"));
                int viscount = Integer.valueOf(jsonMonthObject.getString("vc"));
                int nvccount = 0;
                if (Integer.valueOf(jsonMonthObject.getString("nv")) > 0)
                    nvccount = Integer.valueOf(jsonMonthObject.getString("nv"));
                tvWeeklyNotvisited.setText(String.valueOf(nvccount));
                mPieChart.clearChart();
                displayPiechart(totcount, viscount, prodcount, nvccount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the heading and selects the current month's period. A lead with a team shows the team's
     * name; otherwise the user's name, with 's Team added for a lead with team management. Then
     * period_id becomes JcPeriodDB.getMonthPeriodId and tvMonth shows that period's name.
     */
    private void getUserdetails() {
        try {
            SalesTeamDB db = new SalesTeamDB(context);
            if (team_id != 0 && db.CheckisTeamLead(userid)) {
                teamrow = db.select(team_id);
                if (teamrow.hasField("name"))
                    tvAnalyticsHeading.setText(teamrow.getString("name"));
            } else {

                ResUsersDB userdb = new ResUsersDB(context);
                userRow = userdb.select(userid);
                // A lead reaches this branch only when team_id is 0, so team_id is taken from the
                // user's sale_team_id.
                if (userRow.hasField("sale_team_id") && new SalesTeamDB(getActivity()).CheckisTeamLead(userid)) {
                    team_id = userRow.getInt("sale_team_id");
                }
                if (userRow.hasField("user_name")) {
                    boolean isTeamLead = db.CheckisTeamLead(userid);
                    if (team_id > 0 && ModulesConfig.IsInstalled("module_manage_team", getActivity()) && isTeamLead) {
                        tvAnalyticsHeading.setText(userRow.getString("user_name") + "'s Team");
                    } else {
                        tvAnalyticsHeading.setText(userRow.getString("user_name"));
                    }
                }
            }
            JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
            // This resets the dashboard to the current month's period on every first view,
            // whatever period was chosen before.
            period_id = JcPeriodDB.getMonthPeriodId(context);
            OEDataRow row = jcPeriodDB.select(period_id);
            tvMonth.setText(row.getString("name"));

        } catch (Exception e) {
            aLog.error(e.getMessage());
        }

    }

    /**
     * Adds three slices sized as percentages of total: visited, orders and not visited. Example:
     * total 40, visited 30, orders 18, not visited 10 give 75, 45 and 25. Callers clear the chart
     * first.
     */
    private void displayPiechart(int total, int visit, int productive, int not_visited) {
        mPieChart.setInnerPadding(79);
        mPieChart.setInnerPaddingOutline(0);
        mPieChart.addPieSlice(new PieModel("Visited", visit / (float) total * 100, Color.parseColor("#f6a72c")));
        mPieChart.addPieSlice(new PieModel("Orders", productive / (float) total * 100, Color.parseColor("#10a501")));
        mPieChart.addPieSlice(new PieModel(LabelConfigModel.SecondaryNotVisited, not_visited / (float) total * 100, Color.parseColor("#ee534f")));

        mPieChart.startAnimation();
    }

    /**
     * ReportsDB is this fragment's database helper; all cached dashboard rows live there.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ReportsDB(context);
    }

    /**
     * This fragment adds no drawer menu entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * The period popup is dismissed so it does not stay on screen after the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (popup != null)
            popup.dismiss();
    }

    /**
     * Shows the period picker under v. It lists the current month's period and up to two earlier
     * periods reached through prev_id, oldest first, under the year taken from the current
     * period's start_date. YearViewAdapter receives the month and year labels, the popup, this
     * fragment, team_id and userid to act on a choice.
     */
    public void showCalendar(View v) throws Exception {

        View layout = null;
        LinearLayout viewGroup = (LinearLayout) getActivity().findViewById(R.id.popup);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater
                .inflate(R.layout.calendar_popup, viewGroup);

        popup = new PopupWindow(context);

        popup.setContentView(layout);
        popup.setAnimationStyle(R.anim.slide_in_up);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The height is a fixed 300 pixels, the unit PopupWindow sizes use.
        popup.setHeight(300);

        RecyclerView rvCalendar = (RecyclerView) layout.findViewById(R.id.rvCalendar);
        List<CalendarModel> yearCards = new ArrayList<>();
        yearCards.clear();
        mYearViewAdapter = new YearViewAdapter(yearCards, R.layout.card_calendar, getActivity(), tvMonth, tvYear, popup, false, null, this, false, team_id, userid);
        rvCalendar.setAdapter(mYearViewAdapter);
        rvCalendar.setHasFixedSize(true);
        rvCalendar.setLayoutManager(new LinearLayoutManager(getActivity()));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The local year and period_id shadow the fields; the list starts from the current month's
        // period, not the one on screen.
        final int period_id = JcPeriodDB.getMonthPeriodId(context);
        List<String> monthhcards = new ArrayList<>();
        List<Integer> monthcardsid = new ArrayList<>();

        int yearval = 0;
        // With no current period the popup shows year 0 and no months.
        if (period_id > 0) {

            JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
            OEDataRow row = jcPeriodDB.select(period_id);
            yearval = Integer.parseInt(row.getString("start_date").substring(0, 4));

            // Example: current C whose prev_id is B, whose prev_id is A, gives [A, B, C]; if B has
            // no prev_id, [B, C].
            if (row.hasField("prev_id")) {
                OEDataRow prev_reccord = row.getM2ORecord("prev_id").browse();
                if (prev_reccord.hasField("prev_id")) {
                    OEDataRow pprev_reccord = prev_reccord.getM2ORecord("prev_id").browse();
                    monthhcards.add(pprev_reccord.getString("name"));
                    monthcardsid.add(pprev_reccord.getInt("id"));

                    monthhcards.add(prev_reccord.getString("name"));
                    monthcardsid.add(prev_reccord.getInt("id"));

                    monthhcards.add(row.getString("name"));
                    monthcardsid.add(row.getInt("id"));
                } else {
                    monthhcards.add(prev_reccord.getString("name"));
                    monthcardsid.add(prev_reccord.getInt("id"));

                    monthhcards.add(row.getString("name"));
                    monthcardsid.add(row.getInt("id"));
                }

            } else {
                monthhcards.add(row.getString("name"));
                monthcardsid.add(row.getInt("id"));

            }

        }

        yearCards.add(new CalendarModel(yearval, monthhcards, monthcardsid));
        popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shadow));
        popup.showAsDropDown(v, 0, 0, Gravity.BOTTOM);

    }

    /**
     * Centred popup with four report buttons; each opens its report activity with start_date and
     * end_date extras and closes the popup. While it is open the main frame's foreground drawable
     * is set to alpha 220 to dim the screen, and each way of closing sets it back to 0.
     */
    private void showDetailsPopup(final Context ctx, String start_date, String end_date) {
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.outlet_summary_details_popup, null);
        final PopupWindow popup = new PopupWindow(view,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        Button btn_program_type = (Button) view.findViewById(R.id.program_type);
        Button btn_product_summary = (Button) view.findViewById(R.id.product_summary);
        Button btn_product_categ_summary = (Button) view.findViewById(R.id.product_categ_summary);
        Button btn_model_categ_summary = (Button) view.findViewById(R.id.product_categ_mrp_summary);


        btn_product_categ_summary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {

                    Intent intent = new Intent(getActivity(), ProductCategoryReportActivity.class);
                    intent.putExtra("start_date", start_date);
                    intent.putExtra("end_date", end_date);
                    startActivity(intent);
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popup.dismiss();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btn_model_categ_summary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {

                    Intent intent = new Intent(getActivity(), ProductCategoryMRPReportActivity.class);
                    intent.putExtra("start_date", start_date);
                    intent.putExtra("end_date", end_date);
                    startActivity(intent);
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popup.dismiss();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btn_product_summary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {

                    Intent intent = new Intent(getActivity(), ProductReportActivity.class);
                    intent.putExtra("start_date", start_date);
                    intent.putExtra("end_date", end_date);
                    startActivity(intent);
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popup.dismiss();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btn_program_type.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {

                    Intent intent = new Intent(getActivity(), ProgramTypeReportActivity.class);
                    intent.putExtra("start_date", start_date);
                    intent.putExtra("end_date", end_date);
                    startActivity(intent);
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popup.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        Button btn_close = view.findViewById(R.id.cancelNumButton);
        btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popup.dismiss();
            }
        });
        popup.setFocusable(true);
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        // The dismiss listener also clears the dim when the popup closes without a button, such as
        // on back.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);

            }
        });


        // Showing is posted to the drawer layout, which also serves as the anchor window for
        // showAtLocation.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popup.showAtLocation(new AppScope(ctx).main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }


}
