/*
 * Shows a monthly sales-analytics dashboard for one user or a team: outlet coverage, beat and
 * visit adherence, a call breakdown with a pie chart, audit and Trax scores, sales volume,
 * per-class, outlet-type, task and survey lists, and five target progress tiles. onCreateView
 * binds the views and works out the user, the team and the comma-separated user_ids used by the
 * target queries, then getUserdetails sets the heading and calls loadData for the current month.
 * loadData renders a payload cached in ReportsDB today for the current month; otherwise
 * fetchAnalyticsData gets a new one through loadAnalyticsData, syncs target_master and hands the
 * JSON to renderUI. renderUI fills the tiles from the payload and then queries target_master
 * locally for each target tile. Tapping the audit, Trax or sales tile fetches a rollup into
 * rollupData and opens a full-screen table popup, and the month selector offers up to three recent
 * periods.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.homedashboard.adapters.YearViewAdapter;
import com.renroza.salesdiary.homedashboard.models.CalendarModel;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.target_master.TargetLinesTabsList;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.target_master.TargetMasterList;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mContext, scope, aLog and PerformAsyncTask are used here but not declared, so they come from
 * BaseFragment. Almost every view reference is a package-private field that is assigned in
 * onCreateView and assigned again in renderUI. If a layout id changes, both places must be changed
 * together.
 */
public class NoSaleAnalyticsFragment extends BaseFragment {
    RelativeLayout tertiaryTargetProgressLayout,secondaryTargetProgressLayout,primaryTargetProgressLayout,retailerTargetProgressLayout,distributorTargetProgressLayout;
    ImageView tertiaryProgressIndicator;
    ImageView secondaryProgressIndicator;
    ImageView primaryProgressIndicator;
    RoundCornerProgressBar tertiaryProgress;
    RoundCornerProgressBar secondaryProgress;
    RoundCornerProgressBar primaryProgress;
    RoundCornerProgressBar retailerProgress;
    RoundCornerProgressBar distributorProgress;
    ImageView retailerProgressIndicator;
    ImageView distributorProgressIndicator;
    View viewmain;
    /**
     * Holds the last value passed to setUserVisibleHint. onViewCreated loads only when this is
     * already true, which covers a hint that arrives before the view exists.
     */
    private boolean isVisibleToUser;
    private TextView tvLastupdated;
    private TextView tvMonth;
    private TextView tvYear;
    private LinearLayout layoutMonth;
    private PullToRefreshView mPullToRefreshView;
    TextView outletUniverseCount;
    TextView outletUncoveredCount;
    TextView outletCoveredCount;
    TextView beatTotalCount;
    /**
     * Comma-separated salesman ids that go straight into the IN clause of the tertiary, secondary
     * and primary target queries. For example it is "4,7,9" for a team lead with three child
     * members, or "12" for a single user. If it is empty, the clause becomes "in ()", which SQLite
     * treats as matching no rows.
     */
    String user_ids = "";
    /**
     * Id of the person whose data is shown. It is the bundle's member_id when one is passed,
     * otherwise the logged-in user.
     */
    private int userid;
    /**
     * Zero means no team. The target-tile click handlers open TargetMasterList when this is
     * positive and TargetLinesTabsList for userid when it is zero.
     */
    int team_id = 0;
    private boolean call_from_team = false;
    /**
     * True when userid leads a sales team. Together with module_manage_team and a positive
     * team_id, it decides whether user_ids holds the whole team or just userid.
     */
    boolean is_team_lead = false;
    TextView tertiaryAchievedValue;
    TextView tertiaryTarget;
    TextView tertiaryTargetLabel;
    TextView tertiaryProgressValue;
    TextView tertiaryBalance;

    TextView secondaryAchievedValue;
    TextView secondaryTarget;
    TextView secondaryTargetLabel;
    TextView secondaryProgressValue;
    TextView secondaryBalance;

    TextView primaryAchievedValue;
    TextView primaryTarget;
    TextView primaryTargetLabel;
    TextView primaryProgressValue;
    TextView primaryBalance;

    TextView retailerAchievedValue;
    TextView retailerTarget;
    TextView retailerTargetLabel;
    TextView retailerProgressValue;
    TextView retailerBalance;

    TextView distributorAchievedValue;
    TextView distributorTarget;
    TextView distributorTargetLabel;
    TextView distributorProgressValue;
    TextView distributorBalance;

    LinearLayout tertiaryTargetLayout;
    LinearLayout secondaryTargetLayout;
    LinearLayout primaryTargetLayout;
    LinearLayout retailerTargetLayout;
    LinearLayout distributorTargetLayout;
    /**
     * Delay in milliseconds used twice in the pull-to-refresh chain, so the fetch starts about
     * 1000 ms after the pull is released.
     */
    private int REFRESH_DELAY = 500;
    LinearLayout noSaleLayout;
    List<OEDataRow> notVisitedListArray = new ArrayList<>();
    /**
     * Text of master.retail_tot from the latest payload that had the key. It is kept across
     * renders, so a payload without the key shows the previous count, or an empty string if there
     * was none before.
     */
    String totalRetailers = "";
    /**
     * Sales team row loaded by getUserdetails when the heading shows a team name.
     */
    OEDataRow teamrow;
    /**
     * res.users row loaded by getUserdetails when the heading shows a user name.
     */
    OEDataRow userRow;

    /**
     * Loads each time the fragment becomes visible while it is attached, not only the first time.
     * isLoaded only stops onViewCreated from making a second load after this method has already
     * run.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        // isAdded stops a hint that arrives before attachment from loading. That hint is still
        // stored in isVisibleToUser, so onViewCreated can act on it later.
        if (isVisibleToUser && isAdded()) {
            loadData(mContext, currentSeletedPeriodID,viewmain);
            isLoaded=true;
        }
    }

    /**
     * Set after any visibility-driven load. Only onViewCreated reads it, so repeated visibility
     * hints still reload.
     */
    private boolean isLoaded = false;
    /**
     * By the time this runs, onCreateView has already called getUserdetails, which loads the
     * current month. A load here is an extra one for currentSeletedPeriodID, and it happens only
     * when the visibility hint came first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (this.isVisibleToUser && !isLoaded) {
            loadData(mContext, currentSeletedPeriodID,viewmain);
            isLoaded = true;
        }
    }

    @Override
    protected String setFragmentTitle() {
        return "HOME";
    }

    /**
     * ReportsDB is the table where loadData looks for, and loadAnalyticsData stores, the cached
     * noSaleAnalyticsRecord payload.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ReportsDB(context);
    }

    /**
     * Returns null, so the fragment adds no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    private TextView tvAnalyticsHeading;
    private LinearLayout reportsLayout;
    TextView attendanceValue;
    TextView callageValue;
    TextView physicalCallageValue;
    TextView virtualCallageValue;
    TextView salesProductiveOutletValue;
    TextView salesMarketShareValue;
    TextView salesVolumeValue;

    /**
     * Period that the target tiles and their click handlers query. onCreateView sets it to the
     * current month, and each fetch overwrites it with currentSeletedPeriodID before syncing
     * target_master. A render from the cache uses whatever value it holds at that moment.
     */
    private int period_id;
    /**
     * Static, so every instance of this fragment shares one payload. It is written by
     * loadAnalyticsData during a fetch, and each fetch copies it into fetchedAnalyticsData under a
     * class lock, so every fetch renders its own payload.
     */
    private static String analyticsData;
    private String fetchedAnalyticsData;

    /**
     * Period picked on the dashboard. loadData and getUserdetails write it. fetchAnalyticsData,
     * getDistributionRollup and the no-sale tile click read it.
     */
    int currentSeletedPeriodID;
    private YearViewAdapter mYearViewAdapter;
    /**
     * Month-picker window built by showCalendar. Each call replaces it with a new window.
     */
    private PopupWindow popup;

    TextView beatAdheranceValue, visitAdheranceValue, uniqueVisitValue;
    TextView completedVisits;
    TextView incompleteVisits;
    TextView verifiedVC;
    TextView unverifiedVC;
    TextView incompleteVC;
    TextView notVisited;
    TextView noSaleTotal;
    PieChart noSalePieChart;

    RecyclerView tasksRV,outletTypeSummaryRV;
    TextView noTasksTV,nooutletTypeSummaryTV,noSurveyTV;

    RecyclerView surveyRV;

    TextView traxAdheranceValue, traxDistributionValue, traxMSLScoreValue, traxMSLComplianceValue, traxSosValue;
    TextView auditDistributionValue, auditAdheranceValue, auditMSLCompliance, auditMSLScoreValue, auditFocusScoreValue, auditRegionalScoreValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a full-screen popup listing the external reports that renderUI read from the app
     * config. Each entry gets one inflated row showing name, type and an optional description, and
     * tapping a row passes its entry to ProcessCustomReportClick. The method is static and needs
     * only a Context that AppScope can resolve to the main activity, because the popup is anchored
     * on its drawer layout.
     */
    public static void showReportsPopup(Context mContext, List<OEDataRow> reportLines) {
        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given, so the layout's root parameters are ignored. The PopupWindow
        // constructor below sets the size to match the parent in both directions.
        View popupView = inflater.inflate(R.layout.reports_list_popup, null);

        // create the popup window
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        LinearLayout listLayout = (LinearLayout) popupView.findViewById(R.id.listLayout);
        ImageView close = (ImageView) popupView.findViewById(R.id.policypopup_close);
        TextView noRetailers = (TextView) popupView.findViewById(R.id.noRetailers);

        // An empty list hides the list container and shows the noRetailers message instead, so the
        // popup still opens with an explanation.
        if (reportLines.size() > 0) {
            for (final OEDataRow row : reportLines) {
                LayoutInflater inflater1 = (LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout rowView = (LinearLayout) inflater1.inflate(R.layout.reports_list_item
                        , null);

                RelativeLayout reportParent = (RelativeLayout) rowView.findViewById(R.id.reportParent);
                TextView name = (TextView) rowView.findViewById(R.id.reportName);
                TextView type = (TextView) rowView.findViewById(R.id.reportType);
                TextView description = (TextView) rowView.findViewById(R.id.report_description);

                name.setText(row.getString("name"));
                type.setText(row.getString("type"));
                // Only entries whose config object had a "desc" key carry this field. Rows without
                // it collapse the description view entirely.
                if (row.hasField("desc")) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(row.getString("desc"));
                } else {
                    description.setVisibility(View.GONE);
                }

                // Each listener captures its own row. A tap therefore opens that row's report no
                // matter how many rows the list holds.
                reportParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProcessCustomReportClick(mContext, row);
                    }
                });

                listLayout.addView(rowView);
            }
            noRetailers.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.GONE);
            noRetailers.setVisibility(View.VISIBLE);
        }

        AppScope appScope = new AppScope(mContext);
        // The show call is posted to the drawer layout's queue, so the popup is placed after the
        // current layout pass, with the drawer as its parent window.
        DrawerLayout mDrawerLayout = appScope.main().mDrawerLayout;
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
        // This runs before the posted show, so the popup is already focusable when it appears and
        // can take focus for its close control.
        popupWindow.setFocusable(focusable);
        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });

        // On every dismissal, including the close icon, the alpha of the main frame's foreground
        // is set to 0, leaving that foreground fully transparent once the popup is gone.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Context context = mContext;
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Config entries whose type is "url", in any letter case, open their "value" in a Chrome
     * Custom Tab. Every other type, including an entry with no type, only shows a short "Coming
     * Soon" toast.
     */
    private static void ProcessCustomReportClick(Context mContext, OEDataRow row) {

        if (row.hasField("type") && row.getString("type").equalsIgnoreCase("url")) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(mContext, Uri.parse(row.getString("value")));
        } else {
            Toast.makeText(mContext, "Coming Soon . . .", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Stores the context and period, then picks where the data comes from. For the current month,
     * a ReportsDB row of type noSaleAnalyticsRecord whose last_updated falls on today is rendered
     * without any server call, unless its payload is "{}". Everything else goes to
     * fetchAnalyticsData, including every other period, which is never cached. It is called from
     * the visibility callbacks, from getUserdetails, and through its public signature.
     */
    public void loadData(Context mContext, int period_id, View view) {

        this.mContext = mContext;
        this.currentSeletedPeriodID = period_id;

        // Only the current month can use the cache, because loadAnalyticsData writes a ReportsDB
        // row only for that period.
        if (period_id == JcPeriodDB.getMonthPeriodId(mContext)) {
            try {

                ReportsDB reportsDB = new ReportsDB(mContext);
                // Compares just the yyyy-MM-dd part of last_updated with today's local day. A
                // payload cached on an earlier day fails this match and forces a fresh fetch.
                List<OEDataRow> reports = reportsDB.selectRaw("type = 'noSaleAnalyticsRecord' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                if (reports.size() > 0) {
                    // A cache hit writes the shared static field directly, outside the lock that
                    // fetchAnalyticsData holds.
                    analyticsData = reports.get(0).getString("analysis_data");
                    // A cached "{}" means the server returned an empty object, so the cache is
                    // skipped and a fetch is made instead.
                    if (analyticsData.equalsIgnoreCase("{}")) {
                        try {
                            fetchAnalyticsData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        // Renders into the view passed by the caller. fetchAnalyticsData always
                        // renders into viewmain.
                        renderUI(analyticsData, view);
                    }
                } else {
                    try {
                        fetchAnalyticsData();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                fetchAnalyticsData();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first callable fetches and stores the analytics payload, then syncs target_master for
     * the same period. The second callable renders from the fetch's own copy. Syncing before rendering
     * lets the target tiles in renderUI read the freshly synced rows. The SYNC_FINISH broadcast
     * with status "analysis_updated" lets receivers elsewhere react to the new data.
     */
    private void fetchAnalyticsData() {
        PerformAsyncTask(mContext, "Fetching Analytics Data..", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // renderUI's target-tile queries read period_id, so it is switched to the selected
                // period before the sync and the render that follow.
                period_id = currentSeletedPeriodID;
                    synchronized (NoSaleAnalyticsFragment.class) {
                        loadAnalyticsData(mContext, currentSeletedPeriodID,bundle);
                        fetchedAnalyticsData = analyticsData;
                    }
                    TargetMasterDB.performSyncForPeriod(mContext, period_id);
                    Intent intentn = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    intentn.putExtra("status", "analysis_updated");
                    mContext.sendBroadcast(intentn);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Renders into the fragment's own root view, whatever view the original loadData
                // call received.
                renderUI(fetchedAnalyticsData,viewmain);
                return null;
            }
        });
    }

    /**
     * Rollup JSON text shared by the tile click handlers. getDistributionRollup writes it in the
     * first callable and the popup builders read it in the second.
     */
    private String rollupData;

    /**
     * Sets the "Updated ..." label from the newest cached noSaleAnalyticsRecord row. A row from
     * today shows a relative age, older rows show a full timestamp, and no row clears the label.
     * It reads ReportsDB rather than the payload, so after a render for a past period it still
     * reports the current month's cache time.
     */
    private void updateRefreshTime() {
        try {
            Calendar c = Calendar.getInstance();

            ReportsDB reportsDB = new ReportsDB(mContext);
            // Takes the row with the highest id. loadAnalyticsData deletes all rows of this type
            // before inserting, so at most one row is normally there.
            List<OEDataRow> reports = reportsDB.selectRaw("type = 'noSaleAnalyticsRecord' order by id DESC limit 1");
            if (reports.size() > 0) {
                for (OEDataRow row : reports) {

                    String myTime = row.getString("last_updated");
                    // Must match the "yyyy-MM-dd HH:mm:ss" pattern that loadAnalyticsData writes.
                    // A mismatch makes parse throw, and the catch below only logs it.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Date d = df.parse(myTime);
                    c.setTime(d);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    // day of month of today
                    Calendar calendar = Calendar.getInstance();
                    int monthDay = calendar.get(Calendar.DAY_OF_MONTH);

                    // Only the day-of-month fields are compared, so "today" here means the same
                    // day number as now.
                    if (day == monthDay) {
                        Date currentDate = new Date();
                        long duration = currentDate.getTime() - d.getTime();
                        // Example: stored at 10:05 and now 12:20 gives 135 minutes. That is more
                        // than 59, so hourCount = 135 / 60 = 2 and the label reads "Updated 2
                        // hours ago"; the leftover 15 minutes are not shown.
                        long minuteCount = (TimeUnit.MILLISECONDS.toMinutes(duration) % 60);
                        long hourCount = TimeUnit.MILLISECONDS.toHours(duration) % 24;
                        String hours;
                        // Under an hour, only minutes are shown, e.g. 45 minutes gives "Updated 45
                        // minutes ago". Exactly 60 to 119 minutes gives "1 hour ago".
                        if (TimeUnit.MILLISECONDS.toMinutes(duration) <= 59) {
                            hours = minuteCount + " minutes ago";
                        } else if (hourCount == 1) {
                            hours = hourCount + " hour ago";
                        } else {
                            hours = hourCount + " hours ago";
                        }

                        tvLastupdated.setText("Updated " + hours);
                    } else {
                        // Other days show a 12-hour clock with an AM/PM marker, e.g. "Updated
                        // 05-03-... 04:10:00 PM" in day-month-year order.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                        String strDate = sdf.format(d);
                        tvLastupdated.setText("Updated " + strDate);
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
     * Binds every view field, wires the click and refresh listeners, and works out userid, team_id
     * and user_ids from the arguments. It then calls getUserdetails, which sets the heading and
     * starts the first load. Returning the same root on later calls keeps earlier renders, and
     * listeners are attached again each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated root is kept in viewmain and reused when the view is created again.
        // renderUI and fetchAnalyticsData rely on viewmain being the root the fragment shows.
        if (viewmain==null) {
            viewmain = inflater.inflate(R.layout.fragment_no_sale_analysis, container, false);
        }


        // Target tiles query this period until a fetch changes it.
        period_id = JcPeriodDB.getMonthPeriodId(mContext);

        tvAnalyticsHeading = (TextView) viewmain.findViewById(R.id.tvAnalyticsHeading);
        tvLastupdated = (TextView) viewmain.findViewById(R.id.tvLastupdated);
        reportsLayout = (LinearLayout) viewmain.findViewById(R.id.reportsLayout);
        tvMonth = (TextView) viewmain.findViewById(R.id.tvMonth);
        tvYear = (TextView) viewmain.findViewById(R.id.tvYear);
        layoutMonth = (LinearLayout) viewmain.findViewById(R.id.layoutMonth);

        mPullToRefreshView = (PullToRefreshView) viewmain.findViewById(R.id.pull_to_refresh);

        outletUniverseCount = (TextView) viewmain.findViewById(R.id.outletUniverseCount);
        outletUncoveredCount = (TextView) viewmain.findViewById(R.id.outletUncoveredCount);
        outletCoveredCount = (TextView) viewmain.findViewById(R.id.outletCoveredCount);
        beatTotalCount = (TextView) viewmain.findViewById(R.id.beatTotalCount);
        beatAdheranceValue = (TextView) viewmain.findViewById(R.id.beatAdheranceValue);
        visitAdheranceValue = (TextView) viewmain.findViewById(R.id.visitAdheranceValue);
        uniqueVisitValue = (TextView) viewmain.findViewById(R.id.uniqueVisitValue);
        completedVisits = (TextView) viewmain.findViewById(R.id.completedVisits);
        incompleteVisits = (TextView) viewmain.findViewById(R.id.incompleteVisits);
        verifiedVC = (TextView) viewmain.findViewById(R.id.verifiedVC);
        unverifiedVC = (TextView) viewmain.findViewById(R.id.unverifiedVC);
        incompleteVC = (TextView) viewmain.findViewById(R.id.incompleteVC);
        notVisited = (TextView) viewmain.findViewById(R.id.notVisited);
        noSaleTotal = (TextView) viewmain.findViewById(R.id.noSaleTotal);
        noSalePieChart = (PieChart) viewmain.findViewById(R.id.noSalePieChart);
        traxAdheranceValue = (TextView) viewmain.findViewById(R.id.traxAdheranceValue);
        traxDistributionValue = (TextView) viewmain.findViewById(R.id.traxDistributionValue);
        traxMSLScoreValue = (TextView) viewmain.findViewById(R.id.traxMSLScoreValue);
        traxMSLComplianceValue = (TextView) viewmain.findViewById(R.id.traxMSLComplianceValue);
        traxSosValue = (TextView) viewmain.findViewById(R.id.traxSosValue);
        auditDistributionValue = (TextView) viewmain.findViewById(R.id.auditDistributionValue);
        auditAdheranceValue = (TextView) viewmain.findViewById(R.id.auditAdheranceValue);
        auditMSLCompliance = (TextView) viewmain.findViewById(R.id.auditMSLCompliance);
        auditMSLScoreValue = (TextView) viewmain.findViewById(R.id.auditMSLScoreValue);
        auditFocusScoreValue = (TextView) viewmain.findViewById(R.id.auditFocusScoreValue);
        auditRegionalScoreValue = (TextView) viewmain.findViewById(R.id.auditRegionalScoreValue);
        tasksRV = (RecyclerView) viewmain.findViewById(R.id.tasksRV);
        noTasksTV = (TextView) viewmain.findViewById(R.id.noTasksTV);
        // The no-data labels start hidden. renderUI shows each one only when its section has no
        // rows.
        noTasksTV.setVisibility(View.GONE);
        outletTypeSummaryRV = (RecyclerView) viewmain.findViewById(R.id.outletTypeSummaryRV);
        nooutletTypeSummaryTV = (TextView) viewmain.findViewById(R.id.nooutletTypeSummaryTV);
        nooutletTypeSummaryTV.setVisibility(View.GONE);
        classificationSummaryRV = (RecyclerView) viewmain.findViewById(R.id.classificationSummaryRV);
        noClassificationSummaryTV = (TextView)viewmain.findViewById(R.id.noClassificationSummaryTV);
        noClassificationSummaryTV.setVisibility(View.GONE);
        surveyRV = (RecyclerView)viewmain.findViewById(R.id.surveyRV);
        noSurveyTV = (TextView)viewmain.findViewById(R.id.noSurveyTV);
        noSurveyTV.setVisibility(View.GONE);

        auditLayout = (LinearLayout)viewmain.findViewById(R.id.auditLayout);
        outletSummaryLayout = (LinearLayout)viewmain.findViewById(R.id.outletSummaryLayout);
        noSaleLayout = (LinearLayout)viewmain.findViewById(R.id.noSaleLayout);
        traxLayout = (LinearLayout)viewmain.findViewById(R.id.traxLayout);
        salesLayout = (LinearLayout)viewmain.findViewById(R.id.salesLayout);
        attendanceValue = (TextView) viewmain.findViewById(R.id.attendanceValue);
        callageValue = (TextView) viewmain.findViewById(R.id.callageValue);
        physicalCallageValue = (TextView) viewmain.findViewById(R.id.physicalCallageValue);
        virtualCallageValue = (TextView) viewmain.findViewById(R.id.virtualCallageValue);
        salesProductiveOutletValue = (TextView) viewmain.findViewById(R.id.salesProductiveOutletValue);
        salesMarketShareValue = (TextView) viewmain.findViewById(R.id.salesMarketShareValue);
        salesVolumeValue = (TextView) viewmain.findViewById(R.id.salesVolumeValue);

        tertiaryTargetLayout = (LinearLayout) viewmain.findViewById(R.id.tertiaryTargetLayout);
        secondaryTargetLayout = (LinearLayout) viewmain.findViewById(R.id.secondaryTargetLayout);
        primaryTargetLayout = (LinearLayout) viewmain.findViewById(R.id.primaryTargetLayout);
        tertiaryAchievedValue = (TextView) viewmain.findViewById(R.id.tertiaryAchievedValue);
        tertiaryTarget = (TextView) viewmain.findViewById(R.id.tertiaryTarget);
        tertiaryProgressIndicator = (ImageView) viewmain.findViewById(R.id.tertiaryProgressIndicator);
        tertiaryProgress = (RoundCornerProgressBar) viewmain.findViewById(R.id.tertiaryProgress);
        tertiaryTargetProgressLayout = (RelativeLayout) viewmain.findViewById(R.id.tertiaryTargetProgressLayout);
        tertiaryTargetLabel = (TextView) viewmain.findViewById(R.id.tertiaryTargetLabel);
        tertiaryProgressValue = (TextView) viewmain.findViewById(R.id.tertiaryProgressValue);
        tertiaryBalance = (TextView) viewmain.findViewById(R.id.tertiaryBalance);
        secondaryAchievedValue = (TextView) viewmain.findViewById(R.id.secondaryAchievedValue);
        secondaryTarget = (TextView) viewmain.findViewById(R.id.secondaryTarget);
        secondaryProgressIndicator = (ImageView) viewmain.findViewById(R.id.secondaryProgressIndicator);
        secondaryProgress = (RoundCornerProgressBar) viewmain.findViewById(R.id.secondaryProgress);
        secondaryTargetProgressLayout = (RelativeLayout) viewmain.findViewById(R.id.secondaryTargetProgressLayout);
        secondaryTargetLabel = (TextView) viewmain.findViewById(R.id.secondaryTargetLabel);
        monthProjection = (TextView) viewmain.findViewById(R.id.monthProjection);
        secondaryProgressValue = (TextView) viewmain.findViewById(R.id.secondaryProgressValue);
        secondaryBalance = (TextView) viewmain.findViewById(R.id.secondaryBalance);
        primaryAchievedValue = (TextView) viewmain.findViewById(R.id.primaryAchievedValue);
        primaryTarget = (TextView) viewmain.findViewById(R.id.primaryTarget);
        primaryProgressIndicator = (ImageView) viewmain.findViewById(R.id.primaryProgressIndicator);
        primaryProgress = (RoundCornerProgressBar) viewmain.findViewById(R.id.primaryProgress);
        primaryTargetProgressLayout = (RelativeLayout) viewmain.findViewById(R.id.primaryTargetProgressLayout);
        primaryTargetLabel = (TextView) viewmain.findViewById(R.id.primaryTargetLabel);
        primaryProgressValue = (TextView) viewmain.findViewById(R.id.primaryProgressValue);
        primaryBalance = (TextView) viewmain.findViewById(R.id.primaryBalance);

        retailerAchievedValue = (TextView) viewmain.findViewById(R.id.retailerAchievedValue);
        retailerTarget = (TextView) viewmain.findViewById(R.id.retailerTarget);
        retailerProgressIndicator = (ImageView) viewmain.findViewById(R.id.retailerProgressIndicator);
        retailerProgress = (RoundCornerProgressBar) viewmain.findViewById(R.id.retailerProgress);
        retailerTargetProgressLayout = (RelativeLayout) viewmain.findViewById(R.id.retailerTargetProgressLayout);
        retailerTargetLayout = (LinearLayout) viewmain.findViewById(R.id.retailerTargetLayout);
        retailerTargetLabel = (TextView) viewmain.findViewById(R.id.retailerTargetLabel);
        retailerProgressValue = (TextView) viewmain.findViewById(R.id.retailerProgressValue);
        retailerBalance = (TextView) viewmain.findViewById(R.id.retailerBalance);

        distributorAchievedValue = (TextView) viewmain.findViewById(R.id.distributorAchievedValue);
        distributorTarget = (TextView) viewmain.findViewById(R.id.distributorTarget);
        distributorProgressIndicator = (ImageView) viewmain.findViewById(R.id.distributorProgressIndicator);
        distributorProgress = (RoundCornerProgressBar) viewmain.findViewById(R.id.distributorProgress);
        distributorTargetProgressLayout = (RelativeLayout) viewmain.findViewById(R.id.distributorTargetProgressLayout);
        distributorTargetLayout = (LinearLayout) viewmain.findViewById(R.id.distributorTargetLayout);
        distributorTargetLabel = (TextView) viewmain.findViewById(R.id.distributorTargetLabel);
        distributorProgressValue = (TextView) viewmain.findViewById(R.id.distributorProgressValue);
        distributorBalance = (TextView) viewmain.findViewById(R.id.distributorBalance);



        // Stops the spinner after REFRESH_DELAY, then waits REFRESH_DELAY again before fetching.
        // The spinner is cleared before the fetch starts, not when it finishes.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshView.setRefreshing(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Always goes to the server for currentSeletedPeriodID, skipping
                                // loadData's same-day cache check.
                                fetchAnalyticsData();
                            }
                        }, REFRESH_DELAY);
                    }
                }, REFRESH_DELAY);
            }
        });

        // The two callables share rollupData. The first fills it with the "availability" rollup,
        // and the second builds the audit table from it, or shows the no-data alert if the fetch
        // failed.
        auditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    PerformAsyncTask(mContext, "Fetching Audit Data..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            getDistributionRollup("availability");
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            showSummaryPopUp(mContext, rollupData);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same pattern as the audit tile, but it asks for "smile_volume" and renders with
        // showSmilePopup's category, product and volume layout.
        salesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    PerformAsyncTask(mContext, "Fetching Smile Volume Data..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            getDistributionRollup("smile_volume");
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            showSmilePopup(mContext, rollupData);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Asks for "trax_availability" and reuses showSummaryPopUp, so this popup also carries the
        // "Audit Summary" heading.
        traxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PerformAsyncTask(mContext, "Fetching Trax Audit Data..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            getDistributionRollup("trax_availability");
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            showSummaryPopUp(mContext, rollupData);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens the month picker anchored under the month label. Exceptions from showCalendar are
        // caught here and only printed.
        layoutMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showCalendar(layoutMonth);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Works out whose data is shown. Arguments win when present. Without arguments, the
        // logged-in user is used, with either the team they lead or their default team.
        try {
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            bundle = getArguments();
            if (bundle != null) {
                // A member_id argument makes the dashboard show that member rather than the
                // logged-in user.
                if (bundle.containsKey("member_id")) {
                    userid = bundle.getInt("member_id");
                } else {
                    userid = OEUser.current(getActivity()).getUserId();
                }
                if (bundle != null && bundle.containsKey("team_id")) {
                    team_id = bundle.getInt("team_id");
                }
                else
                {
                    // Without a team_id argument, the logged-in user's default team is used, even
                    // when member_id points at someone else.
                    team_id=OEUser.current(getActivity()).getDefaultTeam();
                }
                // The field is set by the key's presence alone. loadAnalyticsData and
                // getDistributionRollup also check the stored boolean and a positive member_id
                // before narrowing the fetch to one member.
                if (bundle.containsKey("call_from_team")) {
                    call_from_team = true;
                }

            } else {
                userid = OEUser.current(getActivity()).getUserId();
                if (salesTeamDB.CheckisTeamLead(userid)) {
                    // For a team lead with no arguments, the team is the first sales team row
                    // whose user_id is this user. An empty result throws here and ends this block
                    // in the catch.
                    List<OEDataRow> teamrow = salesTeamDB.selectRaw("user_id = " + userid);
                    team_id = teamrow.get(0).getInt("id");
                }
                else {
                    team_id = OEUser.current(getActivity()).getDefaultTeam();
                }
            }
            // Checked for userid, which can be a member passed in, not necessarily the logged-in
            // user.
            is_team_lead = salesTeamDB.CheckisTeamLead(userid);
            // Team mode needs all three: a team, the team module installed, and userid leading a
            // team. Only then do the target queries cover the child members.
            if (team_id > 0 && ModulesConfig.IsInstalled("module_manage_team", getActivity()) && is_team_lead) {
                List<OEDataRow> member_ids = salesTeamDB.getChildTeamMembers(team_id);
                for (OEDataRow row : member_ids) {
                    // Builds the list without a leading comma. Members with ids 4, 7 and 9 give
                    // "4,7,9".
                    if (user_ids.equalsIgnoreCase("")) {
                        user_ids = row.getString("id");
                    } else {
                        user_ids = user_ids + "," + row.getString("id");
                    }
                }
            } else {
                // Outside team mode, the target queries cover only userid.
                user_ids = "" + userid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run after the view fields are bound, because it writes tvAnalyticsHeading and
        // tvMonth and then calls loadData.
        getUserdetails();

        return viewmain;
    }

    TextView monthProjection;
    LinearLayout auditLayout,outletSummaryLayout,traxLayout,salesLayout;
    Bundle bundle;

    /**
     * Does nothing when data is null. Otherwise it binds every view again from the given view,
     * parses the payload and fills each section in order. Any exception, including a missing
     * required key, ends rendering at that point through the catch below, and sections after it
     * keep their previous content.
     */
    private void renderUI(String data, View view) {
        try {
            if (data != null) {

                tvAnalyticsHeading = (TextView) view.findViewById(R.id.tvAnalyticsHeading);
                tvLastupdated = (TextView) view.findViewById(R.id.tvLastupdated);
                tvMonth = (TextView) view.findViewById(R.id.tvMonth);
                tvYear = (TextView) view.findViewById(R.id.tvYear);
                layoutMonth = (LinearLayout) view.findViewById(R.id.layoutMonth);

                outletUniverseCount = (TextView) view.findViewById(R.id.outletUniverseCount);
                outletUncoveredCount = (TextView) view.findViewById(R.id.outletUncoveredCount);
                outletCoveredCount = (TextView) view.findViewById(R.id.outletCoveredCount);
                beatTotalCount = (TextView) view.findViewById(R.id.beatTotalCount);
                beatAdheranceValue = (TextView) view.findViewById(R.id.beatAdheranceValue);
                visitAdheranceValue = (TextView) view.findViewById(R.id.visitAdheranceValue);
                uniqueVisitValue = (TextView) view.findViewById(R.id.uniqueVisitValue);
                completedVisits = (TextView) view.findViewById(R.id.completedVisits);
                incompleteVisits = (TextView) view.findViewById(R.id.incompleteVisits);
                verifiedVC = (TextView) view.findViewById(R.id.verifiedVC);
                unverifiedVC = (TextView) view.findViewById(R.id.unverifiedVC);
                incompleteVC = (TextView) view.findViewById(R.id.incompleteVC);
                notVisited = (TextView) view.findViewById(R.id.notVisited);
                noSaleTotal = (TextView) view.findViewById(R.id.noSaleTotal);
                noSalePieChart = (PieChart) view.findViewById(R.id.noSalePieChart);
                traxAdheranceValue = (TextView) view.findViewById(R.id.traxAdheranceValue);
                traxDistributionValue = (TextView) view.findViewById(R.id.traxDistributionValue);
                traxMSLScoreValue = (TextView) view.findViewById(R.id.traxMSLScoreValue);
                traxMSLComplianceValue = (TextView) view.findViewById(R.id.traxMSLComplianceValue);
                traxSosValue = (TextView) view.findViewById(R.id.traxSosValue);
                auditDistributionValue = (TextView) view.findViewById(R.id.auditDistributionValue);
                auditAdheranceValue = (TextView) view.findViewById(R.id.auditAdheranceValue);
                auditMSLCompliance = (TextView) view.findViewById(R.id.auditMSLCompliance);
                auditMSLScoreValue = (TextView) view.findViewById(R.id.auditMSLScoreValue);
                auditFocusScoreValue = (TextView) view.findViewById(R.id.auditFocusScoreValue);
                auditRegionalScoreValue = (TextView) view.findViewById(R.id.auditRegionalScoreValue);

                tasksRV = (RecyclerView) view.findViewById(R.id.tasksRV);
                noTasksTV = (TextView) view.findViewById(R.id.noTasksTV);
                noTasksTV.setVisibility(View.GONE);

                outletTypeSummaryRV = (RecyclerView) view.findViewById(R.id.outletTypeSummaryRV);
                nooutletTypeSummaryTV = (TextView) view.findViewById(R.id.nooutletTypeSummaryTV);
                nooutletTypeSummaryTV.setVisibility(View.GONE);

                classificationSummaryRV = (RecyclerView) view.findViewById(R.id.classificationSummaryRV);
                noClassificationSummaryTV = (TextView)view.findViewById(R.id.noClassificationSummaryTV);
                noClassificationSummaryTV.setVisibility(View.GONE);

                surveyRV = (RecyclerView) view.findViewById(R.id.surveyRV);
                noSurveyTV = (TextView)view.findViewById(R.id.noSurveyTV);
                noSurveyTV.setVisibility(View.GONE);

                auditLayout = (LinearLayout) view.findViewById(R.id.auditLayout);
                outletSummaryLayout = (LinearLayout) view.findViewById(R.id.outletSummaryLayout);
                noSaleLayout = (LinearLayout) view.findViewById(R.id.noSaleLayout);
                traxLayout = (LinearLayout) view.findViewById(R.id.traxLayout);
                salesLayout = (LinearLayout) view.findViewById(R.id.salesLayout);

                attendanceValue = (TextView) view.findViewById(R.id.attendanceValue);
                callageValue = (TextView) view.findViewById(R.id.callageValue);
                physicalCallageValue = (TextView) view.findViewById(R.id.physicalCallageValue);
                virtualCallageValue = (TextView) view.findViewById(R.id.virtualCallageValue);
                salesProductiveOutletValue = (TextView) view.findViewById(R.id.salesProductiveOutletValue);
                salesMarketShareValue = (TextView) view.findViewById(R.id.salesMarketShareValue);
                salesVolumeValue = (TextView) view.findViewById(R.id.salesVolumeValue);

                /*
                Get Data from JSON
                 */

                JSONObject jsonobject = new JSONObject(data);
                // results, master, market_visit, class, outlet_type and audit are required, and
                // getJSONObject or getJSONArray throws if any of them is missing. volume, tasks
                // and survey are checked with has() and may be absent.
                JSONObject resultsObj = jsonobject.getJSONObject("results");
                JSONObject masterObj = resultsObj.getJSONObject("master");
                JSONObject callingObj = resultsObj.getJSONObject("market_visit");
                JSONArray classObj = resultsObj.getJSONArray("class");
                JSONArray outletTypeSummaryArr = resultsObj.getJSONArray("outlet_type");
                JSONArray auditArr = resultsObj.getJSONArray("audit");
                // Runs only after the required keys have parsed. A payload missing one of them
                // therefore leaves the refresh label and the target tiles untouched.
                updateRefreshTime();
                // The five target tiles read target_master from the local database, not the
                // payload. They use the period_id and user_ids fields.
                distributorTarget();
                retailerTarget();
                tertiaryTarget();
                secondaryTarget();
                primaryTarget();

                // Defaults to an empty object, so a payload without "volume" makes each sales tile
                // show "0".
                JSONObject volumeObj = new JSONObject();
                if (resultsObj.has("volume")) {
                    volumeObj = resultsObj.getJSONObject("volume");
                }

                int totalOutletCount = 0, coveredOutleCount = 0, uncoveredOutletCount = 0;
                // When retail_tot is missing, totalOutletCount stays 0 and the label keeps the
                // previous totalRetailers text.
                if (masterObj.has("retail_tot")) {
                    totalRetailers = masterObj.getString("retail_tot");
                    totalOutletCount = masterObj.getInt("retail_tot");
                }
                outletUniverseCount.setText(totalRetailers);

                if (masterObj.has("retail_cov")) {
                    outletCoveredCount.setText(masterObj.getString("retail_cov"));
                    coveredOutleCount = masterObj.getInt("retail_cov");
                } else {
                    outletCoveredCount.setText("0");
                }
                // Example: 120 total and 90 covered gives 30 uncovered. If covered exceeds total,
                // the result is negative and the label shows "0".
                uncoveredOutletCount = totalOutletCount - coveredOutleCount;
                if (uncoveredOutletCount > 0) {
                    outletUncoveredCount.setText(uncoveredOutletCount + "");
                } else {
                    outletUncoveredCount.setText("0");
                }

                int beatTotal = 0, beatSch = 0;
                List<OEDataRow> classificationList = new ArrayList<>();
                List<OEDataRow> reportLines = new ArrayList<>();

                // Reads only the first ApplicationDB row. An empty table throws, which the outer
                // catch turns into the end of rendering.
                OEDataRow appRow = new ApplicationDB(mContext).select().get(0);
                if (appRow.hasField("config_json")) {
                    // A malformed report entry stops this loop. Entries collected before it are
                    // kept, and rendering goes on with the rest of the dashboard.
                    try {
                        JSONObject config = appRow.getJSON("config_json");
                        if (config.has("external_reports")) {
                            JSONArray reportsArr = config.getJSONArray("external_reports");
                            for (int i = 0; i < reportsArr.length(); i++) {
                                JSONObject reportObj = reportsArr.getJSONObject(i);
                                OEDataRow record = new OEDataRow();
                                // name, type and value are required for each entry, and a missing
                                // one throws into the inner catch. desc and params are optional.
                                record.put("name", reportObj.getString("name"));
                                record.put("type", reportObj.getString("type"));
                                record.put("value", reportObj.getString("value"));

                                if (reportObj.has("desc")) {
                                    record.put("desc", reportObj.getString("desc"));

                                }
                                if (reportObj.has("params")) {
                                    record.put("params", reportObj.getString("params"));
                                }
                                reportLines.add(record);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The listener captures this render's list, so each render replaces the reports
                // the tile opens.
                if (reportLines.size() > 0) {
                    reportsLayout.setVisibility(View.VISIBLE);
                    reportsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showReportsPopup(mContext, reportLines);
                        }
                    });
                } else {
                    reportsLayout.setVisibility(View.GONE);
                }

                // beat_count falls back to 0 and is also the divisor for beat adherence below.
                if (masterObj.has("beat_count")) {
                    beatTotal = masterObj.getInt("beat_count");
                }
                beatTotalCount.setText("" + beatTotal);

                if (masterObj.has("beat_sch")) {
                    beatSch = masterObj.getInt("beat_sch");
                }

                // Sum of adherence_count over all class rows. It is the numerator of visit
                // adherence.
                int calledOutlets = 0;
                for (int i = 0; i < classObj.length(); i++) {
                    JSONObject objects = classObj.getJSONObject(i);
                    OEDataRow row = new OEDataRow();

                    if (objects.has("class")) {
                        row.put("class", objects.getString("class"));
                    } else {
                        row.put("class", "Undefined");
                    }
                    // org.json returns a JSON null as the text "null". Each numeric field is used
                    // only when present and neither empty nor "null"; otherwise 0 is stored, so
                    // the adapter always gets all five keys.
                    if (objects.has("retailer_count") && !objects.getString("retailer_count").equalsIgnoreCase("") && !objects.getString("retailer_count").equalsIgnoreCase("null")) {
                        row.put("retailer_count", objects.getInt("retailer_count"));
                    } else {
                        row.put("retailer_count", 0);
                    }

                    if (objects.has("adherence") && !objects.getString("adherence").equalsIgnoreCase("") && !objects.getString("adherence").equalsIgnoreCase("null")) {
                        row.put("adherence", objects.getInt("adherence"));
                    } else {
                        row.put("adherence", 0);
                    }
                    if (objects.has("adherence_count") && !objects.getString("adherence_count").equalsIgnoreCase("") && !objects.getString("adherence_count").equalsIgnoreCase("null")) {
                        row.put("adherence_count", objects.getInt("adherence_count"));
                        // Only adherence_count adds to calledOutlets. retailer_count, adherence,
                        // target and visits are kept for the class list alone.
                        calledOutlets = calledOutlets + objects.getInt("adherence_count");
                    } else {
                        row.put("adherence_count", 0);
                    }
                    if (objects.has("target") && !objects.getString("target").equalsIgnoreCase("") && !objects.getString("target").equalsIgnoreCase("null")) {
                        row.put("target", objects.getInt("target"));
                    } else {
                        row.put("target", 0);
                    }
                    if (objects.has("visits") && !objects.getString("visits").equalsIgnoreCase("") && !objects.getString("visits").equalsIgnoreCase("null")) {
                        row.put("visits", objects.getInt("visits"));
                    } else {
                        row.put("visits", 0);
                    }


                    classificationList.add(row);
                }

                int visitAdherenceValue = 0, beatAdherenceValue = 0;

                // Integer percentage of covered outlets that were called. For example, 45 called
                // out of 60 covered gives 4500 / 60 = 75%. With no covered outlets the label shows
                // "0%" and nothing is divided.
                if (coveredOutleCount > 0) {
                    visitAdherenceValue = (calledOutlets * 100) / coveredOutleCount;
                    visitAdheranceValue.setText(visitAdherenceValue + "%");
                } else {
                    visitAdheranceValue.setText("0%");
                }

                if (beatTotal > 0) {
                    // Scheduled beats over total beats, truncated. For example, 8 of 12 gives 800
                    // / 12 = 66%.
                    beatAdherenceValue = (beatSch * 100) / beatTotal;
                    beatAdheranceValue.setText(beatAdherenceValue + "%");
                } else {
                    beatAdheranceValue.setText("0%");
                }

                /*
                Call Analytics
                 */

                int physicalCompletedCall = 0, physicalincompleteCall = 0, verifiedVirtualCall = 0, unverifieVirtualCall = 0, incompleteVirtualCall = 0;

                // Each call count is 0 when its key is missing, so later sums and pie slices never
                // see a missing value.
                if (callingObj.has("phy_call")) {
                    physicalCompletedCall = callingObj.getInt("phy_call");
                }
                if (callingObj.has("phy_inc_call")) {
                    physicalincompleteCall = callingObj.getInt("phy_inc_call");
                }
                if (callingObj.has("verified_vc")) {
                    verifiedVirtualCall = callingObj.getInt("verified_vc");
                }
                if (callingObj.has("unverified_vc")) {
                    unverifieVirtualCall = callingObj.getInt("unverified_vc");
                }
                if (callingObj.has("inc_vc")) {
                    incompleteVirtualCall = callingObj.getInt("inc_vc");
                }

                // Without work_days, the attendance label keeps whatever text it had before.
                if (masterObj.has("work_days")) {
                    attendanceValue.setText(masterObj.getString("work_days"));
                }

                // Covered outlets minus completed physical, verified, unverified and incomplete
                // virtual calls. For example, 100 - (40 + 10 + 5 + 5) = 40. It can go negative
                // when calls exceed covered outlets.
                int totalNotVisited = coveredOutleCount - (physicalCompletedCall + verifiedVirtualCall + unverifieVirtualCall + incompleteVirtualCall);

                // Opens VisitedRetailerList with the selected period as "period_id". It reads
                // currentSeletedPeriodID when tapped, not when this render ran.
                noSaleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("period_id", currentSeletedPeriodID);
                        new AppScope(mContext).main().startChildFragment(new VisitedRetailerList(), bundle, true);
                    }
                });
                // Callage values are shown as the server sent them, with "0" when the key is
                // missing or holds a JSON null.
                if (masterObj.has("callage") && !masterObj.getString("callage").equalsIgnoreCase("null")) {
                    callageValue.setText(masterObj.getString("callage"));
                } else {
                    callageValue.setText("0");
                }
                if (masterObj.has("phy_callage") && !masterObj.getString("phy_callage").equalsIgnoreCase("null")) {
                    physicalCallageValue.setText(masterObj.getString("phy_callage"));
                } else {
                    physicalCallageValue.setText("0");
                }
                if (masterObj.has("virtual_callage") && !masterObj.getString("virtual_callage").equalsIgnoreCase("null")) {
                    virtualCallageValue.setText(masterObj.getString("virtual_callage"));
                } else {
                    virtualCallageValue.setText("0");
                }
                int uniqueCalls = 0, uniqueVists = 0;
                if (callingObj.has("total_calls") && !callingObj.getString("total_calls").equalsIgnoreCase("null")) {
                    uniqueVisitValue.setText(callingObj.getString("total_calls"));
                    uniqueCalls = callingObj.getInt("total_calls");
                } else {
                    uniqueVisitValue.setText("0");
                }

                // Unique calls as a truncated share of covered outlets, shown in noSaleTotal. For
                // example, 50 calls over 80 covered gives 5000 / 80 = 62%.
                if (coveredOutleCount > 0) {
                    uniqueVists = (uniqueCalls * 100) / coveredOutleCount;
                }

                completedVisits.setText("" + physicalCompletedCall);
                incompleteVisits.setText("" + physicalincompleteCall);
                verifiedVC.setText("" + verifiedVirtualCall);
                unverifiedVC.setText("" + unverifieVirtualCall);
                incompleteVC.setText("" + incompleteVirtualCall);
                notVisited.setText("" + totalNotVisited);
                noSaleTotal.setText(uniqueVists + "%");

                // Clears the previous render's slices first, so repeated renders don't add to the
                // old chart.
                noSalePieChart.clearChart();
                noSalePieChart.setInnerPadding(81);
                noSalePieChart.setInnerPaddingOutline(0);
                // Four slices are drawn: completed physical visits, verified virtual calls,
                // incomplete virtual calls, and the not-visited count from above. Unverified
                // virtual calls and physical incomplete calls are shown only as text.
                noSalePieChart.addPieSlice(new PieModel("Completed Visits", physicalCompletedCall, Color.parseColor("#74c424")));
                noSalePieChart.addPieSlice(new PieModel("Compeleted Virtual Calls", verifiedVirtualCall, Color.parseColor("#75b5de")));
                noSalePieChart.addPieSlice(new PieModel("Incomplete Visits", incompleteVirtualCall, Color.parseColor("#f3933f")));
                noSalePieChart.addPieSlice(new PieModel("Not Visited", totalNotVisited, Color.parseColor("#ca4a4a")));
                noSalePieChart.startAnimation();

                /*
                Audit
                 */


                int uniqueCallsCount = 0, traxUniqueCalls = 0;
                // Entries are matched by type, ignoring case, and a later entry of the same type
                // overwrites the earlier one's labels. trax_branding is matched but sets nothing,
                // and unknown types are skipped.
                for (int j = 0; j < auditArr.length(); j++) {
                    JSONObject auditObj = auditArr.getJSONObject(j);
                    if (auditObj.has("type") && auditObj.getString("type").equalsIgnoreCase("availability")) {
                        if (auditObj.has("score")) {
                            auditDistributionValue.setText(auditObj.getString("score"));
                        } else {
                            auditDistributionValue.setText("0");
                        }
                        if (auditObj.has("p5_compliance")) {
                            auditMSLCompliance.setText(auditObj.getString("p5_compliance"));
                        } else {
                            auditMSLCompliance.setText("0");
                        }

                        if (auditObj.has("unique_calls")) {
                            uniqueCallsCount = auditObj.getInt("unique_calls");
                        }

                        if (auditObj.has("p5") && auditObj.getString("p5") != "null") {
                            auditMSLScoreValue.setText(auditObj.getString("p5"));
                        } else {
                            auditMSLScoreValue.setText("0");
                        }
                        if (auditObj.has("p4") && auditObj.getString("p4") != "null") {
                            auditFocusScoreValue.setText(auditObj.getString("p4"));
                        } else {
                            auditFocusScoreValue.setText("0");
                        }
                        if (auditObj.has("p3") && auditObj.getString("p3") != "null") {
                            auditRegionalScoreValue.setText(auditObj.getString("p3"));
                        } else {
                            auditRegionalScoreValue.setText("0");
                        }
                    } else if (auditObj.has("type") && auditObj.getString("type").equalsIgnoreCase("trax_availability")) {
                        // Here the "null" check uses equals, so a JSON null score shows "0" rather
                        // than the text "null".
                        if (auditObj.has("score") && !auditObj.getString("score").equals("null")) {
                            traxDistributionValue.setText(auditObj.getString("score"));
                        } else {
                            traxDistributionValue.setText("0");
                        }
                        // Kept for the Trax adherence percentage below. It stays 0 when no
                        // trax_availability entry carries it.
                        if (auditObj.has("unique_calls")) {
                            traxUniqueCalls = auditObj.getInt("unique_calls");
                        }

                        if (auditObj.has("p5") && auditObj.getString("p5") != "null") {
                            traxMSLScoreValue.setText(auditObj.getString("p5"));
                        } else {
                            traxMSLScoreValue.setText("0");
                        }
                        if (auditObj.has("p5_compliance") && auditObj.getString("p5_compliance") != "null") {
                            traxMSLComplianceValue.setText(auditObj.getString("p5_compliance"));
                        } else {
                            traxMSLComplianceValue.setText("0");
                        }
                    } else if (auditObj.has("type") && auditObj.getString("type").equalsIgnoreCase("trax_visibility")) {
                        if (auditObj.has("score")) {
                            traxSosValue.setText(auditObj.getString("score"));
                        } else {
                            traxSosValue.setText("0");
                        }
                    } else if (auditObj.has("type") && auditObj.getString("type").equalsIgnoreCase("trax_branding")) {

                    }
                }
                int distributionAdherence = 0, traxAdherenceScore = 0;
                // Distribution adherence uses the availability entry's unique_calls over covered
                // outlets. For example, 30 over 60 gives 50%.
                if (coveredOutleCount > 0) {
                    distributionAdherence = (uniqueCallsCount * 100) / coveredOutleCount;
                }
                // Trax adherence divides by master.trax_cov, not by covered outlets. For example,
                // 12 Trax calls over a trax_cov of 40 gives 30%. A missing or zero trax_cov leaves
                // it at 0%.
                if (masterObj.has("trax_cov")) {
                    if (masterObj.getInt("trax_cov") > 0) {
                        traxAdherenceScore = (traxUniqueCalls * 100) / masterObj.getInt("trax_cov");
                    }
                }
                auditAdheranceValue.setText(distributionAdherence + "%");
                traxAdheranceValue.setText(traxAdherenceScore + "%");

                /*
                Sales Volume
                 */

                if (volumeObj != null) {
                    // audits, volume and ms fill the productive-outlet, volume and market-share
                    // tiles. Each shows "0" when absent.
                    if (volumeObj.has("audits")) {
                        salesProductiveOutletValue.setText(volumeObj.getString("audits"));
                    } else {
                        salesProductiveOutletValue.setText("0");
                    }
                    if (volumeObj.has("volume")) {
                        salesVolumeValue.setText(volumeObj.getString("volume"));
                    } else {
                        salesVolumeValue.setText("0");
                    }
                    if (volumeObj.has("ms")) {
                        salesMarketShareValue.setText(volumeObj.getString("ms"));
                    } else {
                        salesMarketShareValue.setText("0");
                    }
                }


                // Builds one adapter row per outlet type. value1 is the outlet count, value2 the
                // visited count and value3 the difference.
                List<OEDataRow> outletTypeSummaryList = new ArrayList<>();
                if (outletTypeSummaryArr != null && outletTypeSummaryArr.length() > 0) {

                    for (int i = 0; i < outletTypeSummaryArr.length(); i++) {

                        JSONObject obj = outletTypeSummaryArr.getJSONObject(i);
                        OEDataRow row = new OEDataRow();
                        // name and count are required, so a missing one throws and ends rendering
                        // here.
                        row.put("itemHeading", obj.getString("name"));
                        int count = obj.getInt("count");
                        row.put("value1", count);
                        int visitCount = 0;
                        // Only a positive numeric visit_count is used. A JSON null, 0 or a
                        // negative value counts as no visits.
                        if (obj.has("visit_count") && !obj.getString("visit_count").equalsIgnoreCase("null") && obj.getInt("visit_count") > 0) {
                            visitCount = obj.getInt("visit_count");
                        }
                        row.put("value2", visitCount);
                        // Example: 20 outlets with 12 visited gives 8 not visited.
                        row.put("value3", count - visitCount);

                        outletTypeSummaryList.add(row);

                    }


                    if (outletTypeSummaryList.size() > 0) {
                        // The three strings are the column labels, and "outlet_type" names the row
                        // layout style the adapter is given.
                        AnalyticsRVAdapter analyticsRVAdapter = new AnalyticsRVAdapter(mContext, outletTypeSummaryList, "Outlets", "Visited", "Not Visited", "outlet_type");
                        outletTypeSummaryRV.setAdapter(analyticsRVAdapter);
                        LinearLayoutManager llm = new LinearLayoutManager(mContext);
                        outletTypeSummaryRV.setLayoutManager(llm);
                    } else {
                        outletTypeSummaryRV.setVisibility(View.GONE);
                        nooutletTypeSummaryTV.setVisibility(View.VISIBLE);
                    }

                } else {
                    outletTypeSummaryRV.setVisibility(View.GONE);
                    nooutletTypeSummaryTV.setVisibility(View.VISIBLE);
                }

                if (classificationList.size() > 0) {
                    // Classification rows pass empty column labels and carry the five class keys
                    // built earlier, not value1 to value3.
                    AnalyticsRVAdapter analyticsRVAdapter = new AnalyticsRVAdapter(mContext, classificationList, "", "", "", "classification");
                    classificationSummaryRV.setAdapter(analyticsRVAdapter);
                    LinearLayoutManager llm = new LinearLayoutManager(mContext);
                    classificationSummaryRV.setLayoutManager(llm);
                } else {
                    // An empty "class" array shows the no-data label in place of the list.
                    noClassificationSummaryTV.setVisibility(View.VISIBLE);
                    classificationSummaryRV.setVisibility(View.GONE);
                }

                // tasks is optional. A missing key, an empty array and an empty result all lead to
                // the same no-tasks label.
                if(resultsObj.has("tasks")){
                    JSONArray tasksArray = resultsObj.getJSONArray("tasks");
                    if(tasksArray.length() > 0){
                        List<OEDataRow> tasksList = new ArrayList<>();
                        for(int i=0; i < tasksArray.length();i++){
                            JSONObject taskObj = tasksArray.getJSONObject(i);
                            OEDataRow row = new OEDataRow();
                            // name, total, completed and pending are required and are stored as
                            // text. A missing key throws and ends rendering.
                            row.put("itemHeading",taskObj.getString("name"));
                            row.put("value1",taskObj.getString("total"));
                            row.put("value2",taskObj.getString("completed"));
                            row.put("value3",taskObj.getString("pending"));
                            tasksList.add(row);
                        }
                        if (tasksList.size() > 0) {
                            AnalyticsRVAdapter analyticsRVAdapter = new AnalyticsRVAdapter(mContext, tasksList, "Planned", "Completed", "Pending", "tasks");
                            tasksRV.setAdapter(analyticsRVAdapter);
                            LinearLayoutManager llm = new LinearLayoutManager(mContext);
                            tasksRV.setLayoutManager(llm);
                        } else {
                            tasksRV.setVisibility(View.GONE);
                            noTasksTV.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        tasksRV.setVisibility(View.GONE);
                        noTasksTV.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    tasksRV.setVisibility(View.GONE);
                    noTasksTV.setVisibility(View.VISIBLE);
                }

                if(resultsObj.has("survey")){
                    JSONArray surveyArray = resultsObj.getJSONArray("survey");
                    if(surveyArray.length()>0){
                        List<OEDataRow> surveysList = new ArrayList<>();
                        for(int i = 0; i < surveyArray.length();i++){
                            JSONObject surveyObj = surveyArray.getJSONObject(i);
                            OEDataRow row = new OEDataRow();
                            // Maps survey, survey_count, uq_survey and score to the adapter's
                            // heading and three values, labelled "Outlets", "Count MTD" and
                            // "Score".
                            row.put("itemHeading",surveyObj.getString("survey"));
                            row.put("value1",surveyObj.getString("survey_count"));
                            row.put("value2",surveyObj.getString("uq_survey"));
                            row.put("value3",surveyObj.getString("score"));
                            surveysList.add(row);
                        }
                        if (surveysList.size() > 0) {
                            AnalyticsRVAdapter analyticsRVAdapter = new AnalyticsRVAdapter(mContext, surveysList, "Outlets", "Count MTD","Score", "survey");
                            surveyRV.setAdapter(analyticsRVAdapter);
                            LinearLayoutManager llm = new LinearLayoutManager(mContext);
                            surveyRV.setLayoutManager(llm);
                        } else {
                            surveyRV.setVisibility(View.GONE);
                            noSurveyTV.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        surveyRV.setVisibility(View.GONE);
                        noSurveyTV.setVisibility(View.VISIBLE);
                    }

                } else {
                    surveyRV.setVisibility(View.GONE);
                    noSurveyTV.setVisibility(View.VISIBLE);
                }
            }


        } catch (Exception e) {

            e.printStackTrace();

        }


    }

    /**
     * Fills the tertiary target tile from target_master for period_id and user_ids, and only when
     * feature_new_target is installed. The tile is shown only when the summed target is positive.
     * It then shows achievement, target, the balance to go, and a coloured progress bar, and a tap
     * opens the matching target list.
     */
    private void tertiaryTarget() {
        try {
            if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                // Three columns come back: the row count, the summed target and the summed
                // achievement. Only columns 1 and 2 are read below.
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'tertiary' and salesman_id in (" + user_ids + ")";
                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cursor = targetMasterDB.RawQuery(query);
                long sumTarget = 0, sumAchievement = 0;
                if (cursor.moveToFirst()) {
                    sumTarget = cursor.getInt(1);
                    sumAchievement = cursor.getInt(2);
                }
                cursor.close();

                // Hidden first and made visible only as the last step, so any exception in between
                // leaves the tile hidden.
                tertiaryTargetLayout.setVisibility(View.GONE);
                if (sumTarget > 0) {
                    // Example: target 10000 and achievement 7500 leave a balance of 2500, shown as
                    // "BTG:" plus the compact amount. A zero or negative balance hides the balance
                    // label.
                    long balance = sumTarget - sumAchievement;
                    if (balance > 0) {
                        tertiaryBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        tertiaryBalance.setVisibility(View.GONE);
                    }
                    tertiaryTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {

                            // The team check uses the logged-in user, not userid. A team lead
                            // viewing a member's dashboard therefore still gets the team list when
                            // team_id is positive.
                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId()))) {
                                Bundle args = new Bundle();
                                args.putString("target_type", "tertiary");
                                args.putInt("period_id", period_id);
                                if (team_id > 0) {
                                    scope.main().startChildFragment(new TargetMasterList(), args, true);
                                } else {
                                    args.putInt("salesman_id", userid);
                                    scope.main().startChildFragment(new TargetLinesTabsList(), args, true);
                                }

                            } else {
                                Bundle args = new Bundle();
                                args.putInt("salesman_id", OEUser.current(mContext).getUserId());
                                args.putString("target_type", "tertiary");
                                args.putInt("period_id", period_id);
                                scope.main().startChildFragment(new TargetLinesTabsList(), args, true);
                            }
                        }
                    });
                    tertiaryAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumAchievement));
                    tertiaryTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumTarget));
                    // Truncated integer percentage. For example, 7500 * 100 / 10000 = 75.
                    // toIntExact throws when the result doesn't fit in an int, which ends the
                    // method in its catch with the tile hidden.
                    int percentage = Math.toIntExact(sumAchievement * 100 / sumTarget);
                    tertiaryProgress.setProgress(percentage);
                    tertiaryProgressValue.setText(percentage + "%");
                    // Colour bands: 75 and above is green with a like icon, 50 to 74 is yellow
                    // with a like icon, and below 50 is pink with a dislike icon.
                    if (percentage >= 75) {
                        tertiaryProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        tertiaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        tertiaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

                    } else if (percentage < 75 && percentage >= 50) {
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
     * Works like tertiaryTarget, with three differences. It is gated by feature_retailer_target,
     * it matches target_master rows by partner_id against every synced retailer id, and its tap
     * always opens TargetMasterList for "retailer".
     */
    private void retailerTarget() {
        try {
            if (ModulesConfig.IsInstalled("feature_retailer_target", getActivity())) {

                List<Integer> employee_ids = new RetailerDB(mContext).getSyncedIds();

                // The id list's toString, such as "[3, 5, 8]", has its brackets removed to give
                // "3, 5, 8" for the IN clause. No synced retailers gives "in ()", which matches no
                // rows.
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'retailer' and partner_id in (" + employee_ids.toString().replace("[", "").replace("]", "") + ")";
                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cursor = targetMasterDB.RawQuery(query);
                long sumTarget = 0, sumAchievement = 0;
                if (cursor.moveToFirst()) {
                    sumTarget = cursor.getInt(1);
                    sumAchievement = cursor.getInt(2);
                }
                cursor.close();

                retailerTargetLayout.setVisibility(View.GONE);
                if (sumTarget > 0) {
                    long balance = sumTarget - sumAchievement;
                    if (balance > 0) {
                        retailerBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        retailerBalance.setVisibility(View.GONE);
                    }
                    // Opens the full list regardless of team or lead status, passing only the
                    // target type and period.
                    retailerTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {

                            Bundle args = new Bundle();
                            args.putString("target_type", "retailer");
                            args.putInt("period_id", period_id);
                            scope.main().startChildFragment(new TargetMasterList(), args, true);
                        }
                    });
                    retailerAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumAchievement));
                    retailerTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumTarget));
                    int percentage = Math.toIntExact(sumAchievement * 100 / sumTarget);
                    retailerProgress.setProgress(percentage);
                    retailerProgressValue.setText(percentage + "%");
                    if (percentage >= 75) {
                        retailerProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        retailerProgressIndicator.setImageResource(R.drawable.ic_like);
                        retailerProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

                    } else if (percentage < 75 && percentage >= 50) {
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
     * Mirrors retailerTarget using DistributorDB's synced ids, target_type 'distributor' and the
     * feature_distributor_target flag.
     */
    private void distributorTarget() {
        try {
            if (ModulesConfig.IsInstalled("feature_distributor_target", getActivity())) {

                List<Integer> employee_ids = new DistributorDB(mContext).getSyncedIds();

                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'distributor' and partner_id in (" + employee_ids.toString().replace("[", "").replace("]", "") + ")";
                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cursor = targetMasterDB.RawQuery(query);
                long sumTarget = 0, sumAchievement = 0;
                if (cursor.moveToFirst()) {
                    sumTarget = cursor.getInt(1);
                    sumAchievement = cursor.getInt(2);
                }
                cursor.close();

                distributorTargetLayout.setVisibility(View.GONE);
                if (sumTarget > 0) {
                    long balance = sumTarget - sumAchievement;
                    if (balance > 0) {
                        distributorBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        distributorBalance.setVisibility(View.GONE);
                    }
                    distributorTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {

                            Bundle args = new Bundle();
                            args.putString("target_type", "distributor");
                            args.putInt("period_id", period_id);
                            scope.main().startChildFragment(new TargetMasterList(), args, true);
                        }
                    });
                    distributorAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumAchievement));
                    distributorTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumTarget));
                    int percentage = Math.toIntExact(sumAchievement * 100 / sumTarget);
                    distributorProgress.setProgress(percentage);
                    distributorProgressValue.setText(percentage + "%");
                    if (percentage >= 75) {
                        distributorProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        distributorProgressIndicator.setImageResource(R.drawable.ic_like);
                        distributorProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

                    } else if (percentage < 75 && percentage >= 50) {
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
     * Works like tertiaryTarget for target_type 'secondary', and also writes a month-end
     * projection into monthProjection. The projection scales achievement by a per-day rate derived
     * with OEDate.countDayOccurence, counted up to today for the current month or up to the
     * period's end day otherwise.
     */
    private void secondaryTarget() {


        try {
            if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'secondary' and salesman_id in (" + user_ids + ")";
                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cursor = targetMasterDB.RawQuery(query);
                long sumTarget = 0, sumAchievement = 0;
                if (cursor.moveToFirst()) {
                    sumTarget = cursor.getInt(1);
                    sumAchievement = cursor.getInt(2);
                }
                cursor.close();

                secondaryTargetLayout.setVisibility(View.GONE);
                if (sumTarget > 0) {
                    long balance = sumTarget - sumAchievement;
                    long projection = 0;
                    int currentDate = 0;
                    int currentYear = 0;
                    int currentMonth = 0;
                    int lastDate = 0;
                    // For the current month it uses today's day and the calendar month's last day.
                    // For any other period, both the "current" day and the last day are the day of
                    // the period's end_date.
                    if (JcPeriodDB.getMonthPeriodId(mContext) == period_id) {
                        Calendar c = Calendar.getInstance();
                        currentDate = c.get(Calendar.DAY_OF_MONTH);
                        currentYear = c.get(Calendar.YEAR);
                        currentMonth = c.get(Calendar.MONTH);
                        lastDate = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    } else {
                        OEDataRow period = new JcPeriodDB(mContext).select(period_id);
                        // Reads start_date and end_date as yyyy-MM-dd text. The month is reduced
                        // by 1 to match Calendar's zero-based months, e.g. "07" becomes 6.
                        currentYear = Integer.parseInt(period.getString("start_date").substring(0, 4));
                        currentMonth = Integer.parseInt(period.getString("start_date").substring(5, 7)) - 1;
                        currentDate = Integer.parseInt(period.getString("end_date").substring(8, 10));
                        lastDate = Integer.parseInt(period.getString("end_date").substring(8, 10));
                    }
                    // Both counts come from OEDate.countDayOccurence with the same year, month and
                    // 1 as its third argument, counted up to currentDate and up to lastDate. The
                    // projection subtracts them from each day count.
                    int counter = OEDate.countDayOccurence(currentYear, currentMonth, 1, currentDate);
                    int dayCounter = OEDate.countDayOccurence(currentYear, currentMonth, 1, lastDate);
                    // Example: achievement 30000, day 15 with counter 2, and 31 days with
                    // dayCounter 4. That gives 30000 / 13 = 2307, then 2307 * 27 = 62289, all in
                    // whole numbers. For a past period both sides match, so achievement 1000 over
                    // 26 days gives 38 * 26 = 988.
                    projection = (currentDate - counter) > 0 ? ((sumAchievement / (currentDate - counter)) * (lastDate - dayCounter)) : 0;
                    monthProjection.setText(CurrencyHelper.getTwoDecimalCompactDisplay(projection));
                    if (balance > 0) {
                        secondaryBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        secondaryBalance.setVisibility(View.GONE);
                    }
                    secondaryTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {

                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId()))) {
                                Bundle args = new Bundle();
                                args.putString("target_type", "secondary");
                                args.putInt("period_id", period_id);
                                if (team_id > 0) {
                                    scope.main().startChildFragment(new TargetMasterList(), args, true);
                                } else {
                                    args.putInt("salesman_id", userid);
                                    scope.main().startChildFragment(new TargetLinesTabsList(), args, true);
                                }

                            } else {
                                Bundle args = new Bundle();
                                args.putInt("salesman_id", OEUser.current(mContext).getUserId());
                                args.putString("target_type", "secondary");
                                args.putInt("period_id", period_id);
                                scope.main().startChildFragment(new TargetLinesTabsList(), args, true);
                            }
                        }
                    });
                    secondaryAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumAchievement));
                    secondaryTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumTarget));
                    int percentage = Math.toIntExact(sumAchievement * 100 / sumTarget);
                    secondaryProgress.setProgress(percentage);
                    secondaryProgressValue.setText(percentage + "%");
                    if (percentage >= 75) {
                        secondaryProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        secondaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        secondaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

                    } else if (percentage < 75 && percentage >= 50) {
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
     * Same as tertiaryTarget for target_type 'primary': same feature flag, user_ids filter, colour
     * bands and tap routing.
     */
    private void primaryTarget() {

        try {
            if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + period_id + " and target_type = 'primary' and salesman_id in (" + user_ids + ")";
                TargetMasterDB targetMasterDB = new TargetMasterDB(getActivity());
                Cursor cursor = targetMasterDB.RawQuery(query);
                long sumTarget = 0, sumAchievement = 0;
                if (cursor.moveToFirst()) {
                    cursor.getInt(0);
                    sumTarget = cursor.getInt(1);
                    sumAchievement = cursor.getInt(2);
                }
                cursor.close();

                primaryTargetLayout.setVisibility(View.GONE);
                if (sumTarget > 0) {
                    long balance = sumTarget - sumAchievement;
                    if (balance > 0) {
                        primaryBalance.setText("BTG:" + CurrencyHelper.getTwoDecimalCompactDisplay(balance));
                    } else {
                        primaryBalance.setVisibility(View.GONE);
                    }
                    primaryTargetLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {

                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId()))) {
                                Bundle args = new Bundle();
                                args.putString("target_type", "primary");
                                args.putInt("period_id", period_id);
                                if (team_id > 0) {
                                    scope.main().startChildFragment(new TargetMasterList(), args, true);
                                } else {
                                    args.putInt("salesman_id", userid);
                                    scope.main().startChildFragment(new TargetLinesTabsList(), args, true);
                                }

                            } else {
                                Bundle args = new Bundle();
                                args.putInt("salesman_id", OEUser.current(mContext).getUserId());
                                args.putString("target_type", "primary");
                                args.putInt("period_id", period_id);
                                scope.main().startChildFragment(new TargetLinesTabsList(), args, true);
                            }
                        }
                    });
                    primaryAchievedValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumAchievement));
                    primaryTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(sumTarget));
                    int percentage = Math.toIntExact(sumAchievement * 100 / sumTarget);
                    primaryProgress.setProgress(percentage);
                    primaryProgressValue.setText(percentage + "%");
                    if (percentage >= 75) {
                        primaryProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                        primaryProgressIndicator.setImageResource(R.drawable.ic_like);
                        primaryProgressValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

                    } else if (percentage >= 50) {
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
     * Fetches the payload for the month of selected_period and stores it in the static
     * analyticsData. When selected_period is the current month, it also replaces the ReportsDB
     * cache row. It blocks on the server call, so callers run it inside the first PerformAsyncTask
     * callable. Exceptions propagate to the caller.
     */
    public static void loadAnalyticsData(Context mContext, int selected_period, Bundle bundle) throws Exception {

        OEDataRow jcPeriodObj = new JcPeriodDB(mContext).select(selected_period);
        // A week period is swapped for its parent month through month_id, so the request always
        // covers a whole month's dates.
        if (jcPeriodObj.hasField("type") && jcPeriodObj.getString("type").equalsIgnoreCase("week")) {
            jcPeriodObj = new JcPeriodDB(mContext).select(jcPeriodObj.getM2ORecord("month_id").getID());
        }
        List<Integer> employees = new ArrayList<>();
        // Narrows the request to one member only when the bundle says call_from_team is true and
        // gives a positive member_id. Otherwise it sends every active member of the user's team.
        if (bundle != null && bundle.containsKey("call_from_team") && bundle.getBoolean("call_from_team") && (bundle.containsKey("member_id") && bundle.getInt("member_id") > 0)) {
            employees.add(bundle.getInt("member_id"));
        } else {
            for (OEDataRow member : new SalesTeamDB(mContext).getMyTeamActiveMembers()) {
                employees.add(member.getInt("id"));
            }
        }

        JSONArray uidArray = new JSONArray();

        for (int i = 0; i < employees.size(); i++) {
            uidArray.put(employees.get(i));
        }

        JSONObject jsonObject = new JSONObject();
        // member_ids is sent as the text of a JSON array, e.g. "[4,7,9]", not as a nested array.
        jsonObject.put("member_ids", uidArray.toString());
        jsonObject.put("start_date", jcPeriodObj.getString("start_date"));
        jsonObject.put("end_date", jcPeriodObj.getString("end_date"));

        OdooSyncResponse res = new OdooSyncResponse();
        // get() waits for pwa_reports.get_analysis_v3 to finish, and the result object is turned
        // into the text that renderUI parses.
        Object response = new AppScope(mContext).getServerInstance().callCustomMethod("pwa_reports", "get_analysis_v3", jsonObject, null, null, null, res).get().result;
        // Stored in the static field that fetchAnalyticsData copies for its render.
        analyticsData = response.toString();

        // Only the current month is cached. Other periods are fetched again every time they are
        // shown.
        if (selected_period == JcPeriodDB.getMonthPeriodId(mContext)) {
            ReportsDB reportsDB = new ReportsDB(mContext);
            OEValues values = new OEValues();
            // Deletes every earlier record of this type before inserting, so loadData and
            // updateRefreshTime find at most one row.
            reportsDB.delete("type = 'noSaleAnalyticsRecord'", new String[0]);
            values.put("type", "noSaleAnalyticsRecord");
            // The timestamp pattern must match the parse pattern in updateRefreshTime, and its
            // date part must match loadData's strftime('%Y-%m-%d') check.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            values.put("last_updated", df.format(new Date()));
            values.put("analysis_data", analyticsData);
            reportsDB.create(values);
        }
    }

    /**
     * Fetches a rollup for one audit type, using the same member and month rules as
     * loadAnalyticsData. On any exception, rollupData is null, and the popup that follows shows
     * its no-data path.
     */
    private void getDistributionRollup(String auditType) {
        // Cleared first, so a failed call can't leave the previous tile's rollup for the popup
        // that follows.
        rollupData = null;
        try {
            JSONObject param = new JSONObject();

            List<Integer> employees = new ArrayList<>();
            if (bundle != null && bundle.containsKey("call_from_team") && bundle.getBoolean("call_from_team") && (bundle.containsKey("member_id") && bundle.getInt("member_id") > 0)) {
                employees.add(bundle.getInt("member_id"));
            } else {
                for (OEDataRow member : new SalesTeamDB(mContext).getMyTeamActiveMembers()) {
                    employees.add(member.getInt("id"));
                }
            }

            JSONArray uidArray = new JSONArray();
            for (int i = 0; i < employees.size(); i++) {
                uidArray.put(employees.get(i));
            }

            // Uses the selected period and widens a week to its month, the same way
            // loadAnalyticsData does.
            OEDataRow jcPeriodObj = new JcPeriodDB(mContext).select(currentSeletedPeriodID);
            if (jcPeriodObj.hasField("type") && jcPeriodObj.getString("type").equalsIgnoreCase("week")) {
                jcPeriodObj = new JcPeriodDB(mContext).select(jcPeriodObj.getM2ORecord("month_id").getID());

            }

            param.put("audit_type", auditType);
            param.put("member_ids", uidArray.toString());
            param.put("start_date", jcPeriodObj.getString("start_date"));
            param.put("end_date", jcPeriodObj.getString("end_date"));

            OdooSyncResponse res = new OdooSyncResponse();

            // Calls pwa_reports.getDistributionRollup and waits for it. The popup builders expect
            // a "results" object with a "success" array in the returned text.
            Object response = new AppScope(mContext).getServerInstance().callCustomMethod("pwa_reports", "getDistributionRollup", param, null, null, null, res).get().result;
            rollupData = response.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the heading to the team's name or the user's name, then resets the selected period to
     * the current month, shows that month's name and calls loadData. Any exception logs only its
     * message and skips the load.
     */
    private void getUserdetails() {
        try {
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);

            // A team lead with a team shows the sales team's name when its row has one.
            if (team_id != 0 && salesTeamDB.CheckisTeamLead(userid)) {

                teamrow = salesTeamDB.select(team_id);
                if (teamrow.hasField("name")) {
                    tvAnalyticsHeading.setText(teamrow.getString("name"));
                }

            } else {
                // Otherwise the heading comes from userid's res.users row, and only when that row
                // has sale_team_id.
                userRow = new ResUsersDB(mContext).select(userid);
                if (userRow.hasField("sale_team_id")) {

                    if (new SalesTeamDB(getActivity()).CheckisTeamLead(userid)) {
                        // For a lead, team_id is replaced by the user's sale_team_id. Leads in
                        // team mode get "<name>'s Team" and everyone else gets the plain user
                        // name.
                        team_id = userRow.getInt("sale_team_id");
                        if (userRow.hasField("user_name")) {
                            boolean is_team_lead = salesTeamDB.CheckisTeamLead(userid);
                            if (team_id > 0 && ModulesConfig.IsInstalled("module_manage_team", getActivity()) && is_team_lead) {
                                tvAnalyticsHeading.setText(userRow.getString("user_name") + "'s Team");
                            } else {
                                tvAnalyticsHeading.setText(userRow.getString("user_name"));
                            }
                        }
                    } else {
                        tvAnalyticsHeading.setText(userRow.getString("user_name"));
                    }
                }
            }


            // Every call switches back to the current month, even if another period had been
            // picked earlier.
            currentSeletedPeriodID = JcPeriodDB.getMonthPeriodId(mContext);

            OEDataRow jcPeriodObj = new JcPeriodDB(mContext).select(currentSeletedPeriodID);
            tvMonth.setText(jcPeriodObj.getString("name"));
            loadData(mContext, currentSeletedPeriodID,viewmain);
        } catch (final Exception ex) {
            aLog.error(ex.getMessage());
        }
    }

    /**
     * Opens a drop-down below the anchor listing up to three months: two back through prev_id
     * links, then the current one, all under the current month's start year. The choice is handled
     * by YearViewAdapter, which receives the month and year labels, the popup, viewmain, this
     * fragment, team_id and userid.
     */
    public void showCalendar(final View anchorView) throws Exception {
        LinearLayout viewGroup = (LinearLayout) getActivity().findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to that root and returns the root,
        // which then becomes the popup content. With a null root it returns the inflated layout
        // itself.
        View calendarView = layoutInflater.inflate(R.layout.calendar_popup, viewGroup);

        popup = new PopupWindow(mContext);
        popup.setContentView(calendarView);

        popup.setAnimationStyle(R.anim.slide_in_up);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height is set in pixels, while the width wraps the content.
        popup.setHeight(300);
        RecyclerView rvCalendar = (RecyclerView) calendarView.findViewById(R.id.rvCalendar);
        List<CalendarModel> calendarModels = new ArrayList<>();
        calendarModels.clear();
        mYearViewAdapter = new YearViewAdapter(calendarModels, R.layout.card_calendar, getActivity(), tvMonth, tvYear, popup, true, viewmain, this, false,team_id,userid);
        rvCalendar.setAdapter(mYearViewAdapter);
        rvCalendar.setHasFixedSize(true);
        rvCalendar.setLayoutManager(new LinearLayoutManager(getActivity()));

        int currentMonthId = JcPeriodDB.getMonthPeriodId(mContext);
        int currentYr = 0;
        List<String> periodName = new ArrayList<>();
        List<Integer> periodId = new ArrayList<>();
        // Names and ids are listed oldest first. For example, a current month with two earlier
        // links gives [third-back, previous, current]. A current month id of zero or less leaves
        // both lists empty, with year 0.
        if (currentMonthId > 0) {
            OEDataRow currentMonth = new JcPeriodDB(mContext).select(currentMonthId);
            // The year comes from the current month's start_date, so earlier months from another
            // year still appear under this year.
            currentYr = Integer.parseInt(currentMonth.getString("start_date").substring(0, 4));
            if (currentMonth.hasField("prev_id")) {

                OEDataRow prevMonth = currentMonth.getM2ORecord("prev_id").browse();
                if (prevMonth.hasField("prev_id")) {
                    OEDataRow threeMonthsAgo = prevMonth.getM2ORecord("prev_id").browse();
                    periodName.add(threeMonthsAgo.getString("name"));
                    periodId.add(threeMonthsAgo.getInt("id"));

                    periodName.add(prevMonth.getString("name"));
                    periodId.add(prevMonth.getInt("id"));

                    periodName.add(currentMonth.getString("name"));
                    periodId.add(currentMonth.getInt("id"));
                } else {
                    periodName.add(prevMonth.getString("name"));
                    periodId.add(prevMonth.getInt("id"));

                    periodName.add(currentMonth.getString("name"));
                    periodId.add(currentMonth.getInt("id"));
                }
            } else {
                periodName.add(currentMonth.getString("name"));
                periodId.add(currentMonth.getInt("id"));
            }


        }
        calendarModels.add(new CalendarModel(currentYr, periodName, periodId));

        popup.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shadow));
        // Shown under the anchor with no offset and bottom gravity.
        popup.showAsDropDown(anchorView, 0, 0, Gravity.BOTTOM);

    }

    TextView noClassificationSummaryTV;
    RecyclerView classificationSummaryRV;

    /**
     * Builds the full-screen smile-volume table from the rollup text: one row per results.success
     * entry, showing category, product, volume, a market-share value and a growth value. With no
     * rows it skips the popup and shows an alert. The category label appears only when the
     * category changes from the row above.
     */
    private void showSmilePopup(Context mContext, String data) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.smile_roll_up_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout tableLayout = (LinearLayout) popupView.findViewById(R.id.tableLayout);
        ImageView close = (ImageView) popupView.findViewById(R.id.policypopup_close);
        TextView heading = (TextView) popupView.findViewById(R.id.heading);

        heading.setText("Smile Volume Summary");

        List<OEDataRow> rows = new ArrayList<>();
        try {
            JSONObject mainObject = new JSONObject(data);
            if (mainObject.has("results")) {
                JSONObject resultsObj = mainObject.getJSONObject("results");

                // Text that isn't JSON, including a null rollup, throws into the catch below. That
                // shows a toast and leaves rows empty, so the no-data alert follows.
                if (resultsObj.has("success")) {
                    JSONArray successArr = resultsObj.getJSONArray("success");
                    if (successArr.length() > 0) {

                        for (int i = 0; i < successArr.length(); i++) {
                            JSONObject successObj = successArr.getJSONObject(i);
                            OEDataRow row = new OEDataRow();
                            if (successObj.has("category")) {
                                row.put("category", successObj.getString("category"));
                            }
                            if (successObj.has("product")) {
                                row.put("product", successObj.getString("product"));
                            }

                            // A missing volume is stored as an empty string and goes through the
                            // zero check further down.
                            if (successObj.has("volume")) {
                                row.put("volume", successObj.getString("volume"));
                            } else {
                                row.put("volume", "");
                            }
                            rows.add(row);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something wrong with the data. Please contact Support team.", Toast.LENGTH_SHORT).show();
        }

        if (rows.size() > 0) {

            String holdingCategory = "";

            for (OEDataRow row : rows) {

                LayoutInflater inflater1 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout rowView = (LinearLayout) inflater1.inflate(R.layout.smile_volume_summary_list_item, null);
                TextView categoryName = (TextView) rowView.findViewById(R.id.categoryName);
                TextView productName = (TextView) rowView.findViewById(R.id.productName);
                TextView volumeValue = (TextView) rowView.findViewById(R.id.volumeValue);
                TextView marketshareValue = (TextView) rowView.findViewById(R.id.marketShareValue);
                TextView growthValue = (TextView) rowView.findViewById(R.id.growthValue);

                // market share, growth and fallback volume are random placeholder values
                Random rand = new Random();
                // nextDouble is in [0, 1), so market share falls in [0, 10). Rounding through *100
                // and /100 keeps two decimals, e.g. 0.31416 becomes 3.14.
                double marketshareRandom = rand.nextDouble()*10;
                marketshareRandom = Math.round(marketshareRandom*100.0)/100.0;
                // Growth falls in [-10, 10) and is rounded to two decimals the same way.
                double growthRandom = (rand.nextDouble()*20)-10;
                growthRandom = Math.round(growthRandom*100.0)/100.0;
                // nextInt(10) + 1 gives a whole number from 1 to 10.
                int volumeRandom = rand.nextInt(10)+1;


                marketshareValue.setText(marketshareRandom+"%");
                growthValue.setText(growthRandom+"%");

                // Negative growth is pink and positive growth is green. Exactly zero keeps the
                // layout's default colour.
                if (growthRandom <0) {
                    growthValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                } else if(growthRandom >0) {
                    growthValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                }

                categoryName.setText(row.getString("category"));
                productName.setText(row.getString("product"));

                // A volume that reads as 0 shows the 1-to-10 number drawn above instead. Any other
                // value is shown as stored.
                if (row.getInt("volume")==0) {
                    volumeValue.setText(""+volumeRandom);
                } else {
                    volumeValue.setText(row.getString("volume"));
                }



                // Compares only with the previous row, ignoring case. Categories A, A, B, A show
                // the label on rows 1, 3 and 4, so grouping depends on the server returning rows
                // sorted by category.
                if (holdingCategory.equalsIgnoreCase(row.getString("category"))) {
                    categoryName.setVisibility(View.GONE);
                } else {
                    holdingCategory = row.getString("category");
                }
                tableLayout.addView(rowView);

            }


            // The show is posted to the drawer layout, so the popup appears after the current
            // layout pass, as in showReportsPopup.
            DrawerLayout mDrawerLayout = new AppScope(mContext).main().mDrawerLayout;
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });
        } else {
            // The popup was never shown. This branch resets the main frame's foreground alpha and
            // opens an alert dialog in its place.
            popupWindow.dismiss();

            Context context = mContext;
            AppScope scope = new AppScope(context);
            scope.main().mainframe.getForeground().setAlpha(0);
            BaseFragment.ShowAlertDialog(mContext,
                    "NO Audit Data Available.", "Audit Lines are not available.");
        }
        // Focus and listeners are set in both branches. In the no-data branch they go on a window
        // that is never shown.
        popupWindow.setFocusable(true);
        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Context context = mContext;
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

    }

    /**
     * Builds the full-screen audit table from the rollup text. It is used by both the audit tile
     * and the Trax tile. Each results.success entry becomes a row with category, product and five
     * distribution values, and consecutive rows of the same category show the label once. Empty or
     * unparsable data shows an alert instead of the popup.
     */
    private void showSummaryPopUp(Context mContext, String data) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.audit_roll_up_popup, null);
        String holdingCategory = "";
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout tableLayout = (LinearLayout) popupView.findViewById(R.id.tableLayout);
        TextView p1ScoreHeading = (TextView) popupView.findViewById(R.id.p1ScoreHeading);
        // The fifth column's header is set in code to "<D", the key that fills p1Score below.
        p1ScoreHeading.setText("<D");
        ImageView close = (ImageView) popupView.findViewById(R.id.policypopup_close);
        TextView heading = (TextView) popupView.findViewById(R.id.heading);

        heading.setText("Audit Summary");

        List<OEDataRow> rows = new ArrayList<>();
        try {
            JSONObject mainObject = new JSONObject(data);
            if (mainObject.has("results")) {
                JSONObject resultsObj = mainObject.getJSONObject("results");

                if (resultsObj.has("success")) {
                    JSONArray successArr = resultsObj.getJSONArray("success");
                    if (successArr.length() > 0) {

                        for (int i = 0; i < successArr.length(); i++) {
                            JSONObject successObj = successArr.getJSONObject(i);
                            OEDataRow row = new OEDataRow();
                            if (successObj.has("category")) {
                                row.put("category", successObj.getString("category"));
                            }
                            if (successObj.has("product")) {
                                row.put("product", successObj.getString("product"));
                            }

                            // A missing distribution key becomes an empty string. An entry with no
                            // distribution object at all stores none of the five keys.
                            if (successObj.has("distribution")) {
                                JSONObject distObj = successObj.getJSONObject("distribution");
                                if (distObj.has(">L")) {
                                    row.put(">L", distObj.getString(">L"));
                                } else {
                                    row.put(">L", "");
                                }

                                if (distObj.has("P")) {
                                    row.put("P", distObj.getString("P"));
                                } else {
                                    row.put("P", "");
                                }

                                if (distObj.has("Q")) {
                                    row.put("Q", distObj.getString("Q"));
                                } else {
                                    row.put("Q", "");
                                }
                                if (distObj.has("N")) {
                                    row.put("N", distObj.getString("N"));
                                } else {
                                    row.put("N", "");
                                }
                                if (distObj.has("<D")) {
                                    row.put("<D", distObj.getString("<D"));
                                } else {
                                    row.put("<D", "");
                                }
                            }
                            rows.add(row);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something wrong with the data. Please contact Support team.", Toast.LENGTH_SHORT).show();
        }

        if (rows.size() > 0) {

            for (OEDataRow row : rows) {

                LayoutInflater inflater1 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout rowView = (LinearLayout) inflater1.inflate(R.layout.audit_summary_list_item, null);
                TextView categoryName = (TextView) rowView.findViewById(R.id.categoryName);
                TextView productName = (TextView) rowView.findViewById(R.id.productName);
                TextView p5Score = (TextView) rowView.findViewById(R.id.p5Score);
                TextView p4Score = (TextView) rowView.findViewById(R.id.p4Score);
                TextView p3Score = (TextView) rowView.findViewById(R.id.p3Score);
                TextView p2Score = (TextView) rowView.findViewById(R.id.p2Score);
                TextView p1Score = (TextView) rowView.findViewById(R.id.p1Score);

                categoryName.setText(row.getString("category"));
                productName.setText(row.getString("product"));
                // Keys map to columns in this order: ">L" to p5, "Q" to p4, "P" to p3, "N" to p2
                // and "<D" to p1. Changing the server keys or the layout means changing this
                // mapping.
                p5Score.setText(row.getString(">L"));
                p4Score.setText(row.getString("Q"));
                p3Score.setText(row.getString("P"));
                p2Score.setText(row.getString("N"));
                p1Score.setText(row.getString("<D"));

                // Same consecutive-category rule as the smile popup. Only the first row of each
                // run shows the category name.
                if (holdingCategory.equalsIgnoreCase(row.getString("category"))) {
                    categoryName.setVisibility(View.GONE);
                } else {
                    holdingCategory = row.getString("category");
                }
                tableLayout.addView(rowView);
            }


            DrawerLayout mDrawerLayout = new AppScope(mContext).main().mDrawerLayout;
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });
        } else {
            // Same no-data path as showSmilePopup: the popup is dismissed without being shown, the
            // foreground alpha is reset and an alert is raised.
            popupWindow.dismiss();
            Context context = mContext;
            AppScope scope = new AppScope(context);
            scope.main().mainframe.getForeground().setAlpha(0);
            BaseFragment.ShowAlertDialog(mContext,
                    "NO Audit Data Available.", "Audit Lines are not available.");
        }
        popupWindow.setFocusable(true);
        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Context context = mContext;
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

    }

}
