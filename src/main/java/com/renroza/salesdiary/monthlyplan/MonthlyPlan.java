/*
 * Builds a monthly plan screen for one salesman or a group of team members. For each day of the
 * chosen month it loads meets, daily goals, visits and beat schedules. When leave quotas are
 * enabled it also loads leaves, and it groups all rows by user for the list adapter. onCreateView
 * decides whose data is shown (non-zero member_id for one user, zero with memberids for a team),
 * binds the views, then calls RefreshPage, which rebuilds the month through generateDaysData and
 * hands it to MonthlyplanAdapter. generateDaysData also fills the header summary and records
 * StartDate and EndDate, which the sync and report menu actions reuse. Arrow clicks move
 * currentmonth between -1 and 1 and refresh; a finished schedule-related sync also refreshes.
 */
package com.renroza.salesdiary.monthlyplan;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.daily_goal.DailyGoalDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.homedashboard.DashboardFragment;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.orders.SkuReport;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.target_master.BeatPlanningList;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.visits.VisitsDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose fields are shared by RefreshPage, the sync task and the menu actions.
 * generateDaysData writes StartDate and EndDate as a side effect, so those two always reflect
 * whichever month was built last.
 */
public class MonthlyPlan extends BaseFragment {
    /**
     * Result of the last build. It maps the formatted day to user id, then to a category key
     * ('meets', 'goals', 'visits', 'schedule', 'weeklyoff'), then to that category's rows. The map
     * is linked, so days stay in calendar order, and each refresh replaces it rather than merging
     * into it.
     */
    LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> days = new LinkedHashMap<>();
    MonthlyplanAdapter monthlyplanadapter = null;
    ImageView nextmonthbutton = null, prevmonthbutton = null;
    /**
     * Users whose data is shown. It holds one id in single-user mode and the team members in team
     * mode; generateDaysData refills it from ResUsersDB when it is empty in team mode. Its
     * toString with the brackets stripped, e.g. [4, 7] becoming '4, 7', is spliced into SQL IN
     * lists.
     */
    List<Integer> memberids = new ArrayList<>();
    Context mContext;
    /**
     * Schedule table used for the daily schedule queries and for the last-update time that decides
     * an automatic sync.
     */
    BeatScheduleDB scheduledb = null;
    LinearLayout beat_cancelled_lyt, beat_skipped_lyt, monthly_productivity_lyt, monthly_pending_users,beat_planning_lyt;
    TextView monthly_total_ach,monthly_total_prod_target, monthly_total_visited, monthly_total_coverage_target, beat_skipped_count, monthly_planned_beats, monlthly_beat_cancelled;
    TextView monthly_pending_user_count,beatplan_month_text,beatplancount_text;
    LinearLayout meetBudgetLayout;
    TextView meetBudgetValue;
    private View mView;
    /**
     * Non-zero means a single user's plan. 0 means team mode, which switches every query to
     * memberids and turns on the pending-users count.
     */
    private int member_id = 0;
    /**
     * Month offset from the current month used by generateDaysData; the arrow handlers keep it
     * within -1 to 1.
     */
    private int currentmonth = 0;
    /**
     * Set while a month is built. StartDate is the 1st of the shown month, and EndDate is the day
     * after its last day, that is, the 1st of the next month. Both are null until the first build.
     */
    private String StartDate, EndDate;
    private ProgressBar monthly_plan_productivity_progress, monthly_plan_coverage_progress;
    /**
     * Read in onCreateView; either this flag or noSales hides the productivity block.
     */
    boolean hideScheduleTarget;
    /**
     * Row of the viewed or current user, used only to build the screen title.
     */
    private OEDataRow memberdata = null;
    /**
     * noBeats hides the whole header summary; noSales drops the report menu entries and the
     * productivity block.
     */
    boolean noSales, noBeats;

    /**
     * Creates the BeatScheduleDB lazily into the inherited mDb and returns that same instance on
     * later calls.
     */
    public Object databaseHelper(Context context) throws Exception {
        if (mDb == null) {
            mDb = new BeatScheduleDB(context);
        }
        return mDb;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends the MARK_ATTENDANCE broadcast each time this fragment is created; nothing here
        // waits for a reply.
        Intent i = new Intent();
        i.setAction("com.renroza.salesdiary.MARK_ATTENDANCE");
        getActivity().sendBroadcast(i);
    }

    /**
     * Resolves whose plan is shown from the arguments, then binds the header views and builds the
     * current month. It then installs the arrow and menu handlers and starts a sync when the last
     * schedule update is old enough.
     */
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, final Bundle bundle) {
        super.onCreateView(inflater, container, bundle);

        mContext = getActivity();
        // The module flags are read again on each view creation, so a change in installed modules
        // is picked up whenever the screen is rebuilt.
        noSales = ModulesConfig.IsInstalled("feature_no_sales", mContext);
        noBeats = !ModulesConfig.IsInstalled("module_beatschedule", mContext);
        hideScheduleTarget = ModulesConfig.IsInstalled("feature_hide_schedule_target", mContext);
        try {
            scheduledb = new BeatScheduleDB(mContext);
            // The layout is inflated only once and kept in mView, so returning to this fragment
            // reuses the same view tree.
            if (mView == null) {
                mView = inflater
                        .inflate(R.layout.monthlyplan_layout, container, false);
            }
            Bundle agruments = getArguments();
            memberids = new ArrayList<>();
            // First of three selection cases: an explicit member_id shows that user alone.
            if (agruments != null && agruments.containsKey("member_id")) {
                member_id = agruments.getInt("member_id");
                memberdata = new ResUsersDB(mContext).select(member_id);
                scope.main().setTitle(memberdata.getString("user_name") + "'s Monthly plan");
                memberids.add(member_id);
            } else if (agruments != null && agruments.containsKey("team_id")) {
                int team_id = agruments.getInt("team_id");
                SalesTeamDB salesteamDB = new SalesTeamDB(mContext);
                OEDataRow teamdata = salesteamDB.select(team_id);
                List<OEDataRow> teamlist = salesteamDB.getChildTeamMembers(team_id);
                member_id = 0;
                for (OEDataRow row : teamlist) {
                    memberids.add(row.getInt("id"));
                }
                if (memberids.size() == 0) {
                    member_id = teamdata.getInt("user_id");
                    memberids.add(member_id);
                }
                scope.main().setTitle(teamdata.getString("name") + " Monthly plan");
            } else {
                OEUser oeuser = OEUser.current(mContext);
                member_id = oeuser.getUserId();
                memberdata = new ResUsersDB(mContext).select(member_id);
                SalesTeamDB salesteamDB = new SalesTeamDB(mContext);
                if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && salesteamDB.CheckisTeamLead(oeuser.getUserId())) {
                    member_id = 0;
                    List<OEDataRow> teamlist = salesteamDB.getMyTeamMembers();
                    for (OEDataRow row : teamlist) {
                        memberids.add(row.getInt("id"));
                    }
                    // A team lead with no members falls back to a single-user plan of their own,
                    // since member_id becomes non-zero again.
                    if (memberids.size() == 0) {
                        member_id = oeuser.getUserId();
                        memberids.add(member_id);
                    }
                    scope.main().setTitle(memberdata.getString("user_name") + " Team Monthly plan");
                } else {
                    memberids.add(member_id);
                    scope.main().setTitle(memberdata.getString("user_name") + "'s Monthly plan");
                }
            }

            // The back handler unregisters itself before navigating, so the next back press is not
            // caught again. When opened with arguments it pops back to the caller; otherwise it
            // goes to the home fragment.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (agruments != null) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    }
                }
            }, requireActivity());

            ListView listView = (ListView) mView.findViewById(R.id.monthlyplan_list);
            beatplancount_text = (TextView) mView.findViewById(R.id.monthly_total_beat_plans);
            monlthly_beat_cancelled = (TextView) mView.findViewById(R.id.monlthly_beat_cancelled);
            beat_cancelled_lyt = (LinearLayout) mView.findViewById(R.id.beat_cancelled_lyt);
            monthly_planned_beats = (TextView) mView.findViewById(R.id.monthly_planned_beats);
            monthly_pending_user_count = (TextView) mView.findViewById(R.id.monthly_pending_user_count);

            meetBudgetLayout = (LinearLayout)mView.findViewById(R.id.meetBudgetLayout );
            meetBudgetValue = (TextView)mView.findViewById(R.id.meetBudgetValue);

            // Without the beat schedule module the summary header is hidden entirely, though the
            // views below are still bound and filled.
            if(noBeats){
                mView.findViewById(R.id.monthlyplan_header_summary).setVisibility(View.GONE);
            }

            beat_skipped_count = (TextView) mView.findViewById(R.id.beat_skipped_count);
            beat_skipped_lyt = (LinearLayout) mView.findViewById(R.id.beat_skipped_lyt);
            monthly_productivity_lyt = (LinearLayout) mView.findViewById(R.id.monthly_productivity_lyt);
            monthly_pending_users = (LinearLayout) mView.findViewById(R.id.monthly_pending_users);
            beat_planning_lyt = mView.findViewById(R.id.beat_planning_lyt);
            monthly_total_prod_target = (TextView) mView.findViewById(R.id.monthly_total_prod_target);
            monthly_total_ach = (TextView) mView.findViewById(R.id.monthly_total_ach);
            monthly_total_visited = (TextView) mView.findViewById(R.id.monthly_total_visited);
            monthly_total_coverage_target = (TextView) mView.findViewById(R.id.monthly_total_coverage_target);

            beatplan_month_text = (TextView)mView.findViewById(R.id.monthlyplan_title_month);
            nextmonthbutton = (ImageView) mView.findViewById(R.id.monthly_plan_nextmonth);
            prevmonthbutton = (ImageView) mView.findViewById(R.id.monthly_plan_prevmonth);
            monthly_plan_productivity_progress = (ProgressBar) mView.findViewById(R.id.monthly_plan_productivity_progress);
            monthly_plan_coverage_progress = (ProgressBar) mView.findViewById(R.id.monthly_plan_coverage_progress);

            // The adapter starts with the empty days map and member_id; RefreshPage then pushes
            // the built month through setData.
            monthlyplanadapter = new MonthlyplanAdapter(mContext, days, member_id, false);
            listView.setAdapter(monthlyplanadapter);
            // Scrolls to today's row, assuming one row per day starting with day 1; on the 15th it
            // selects position 14.
            int dateofmonth = Calendar.getInstance().get(Calendar.DATE);
            listView.setSelection(dateofmonth - 1);
            // This has to run before PerformPageSync below and before any menu action, because
            // generateDaysData is what sets StartDate and EndDate.
            RefreshPage();

            nextmonthbutton.setOnClickListener(new SingleClickListener() {

                @Override
                public void onClicked(View v) {
                    nextClick();
                }
            });
            prevmonthbutton.setOnClickListener(new SingleClickListener() {

                @Override
                public void onClicked(View v) {
                    previousClick();
                }
            });
            // Menu entries are added after the first build, so the report entries already have a
            // date range to pass.
            setHasOptionsMenu(true);
            SetAdditionalMenuButton();
            // Today's date and the last schedule update are both taken at OEDate.androidFormat.
            // Their difference in milliseconds is compared with 18 × 3600 × 1000 = 64,800,000.
            SimpleDateFormat serverformat = new SimpleDateFormat(OEDate.androidFormat);
            long todaysmillis = serverformat.parse(OEDate.getDate()).getTime();
            Date lastupdated  = scheduledb.getLastUpdatedTime(OEDate.androidFormat);
            long lastupdatediff = todaysmillis - lastupdated.getTime();
            // Sync again when the last update is older than 18 hours
            if (lastupdatediff > 18 * 3600 * 1000){
                PerformPageSync();
            }
        } catch (Exception e) {
            // Any failure during setup is logged, and the view is still returned, possibly only
            // partly bound.
            e.printStackTrace();
            aLog.error(e);
        }
        return mView;
    }

    /**
     * Adds overflow-menu entries after initMenuFragment. The sync entry is always present. The
     * distributor, SKU and category reports are added only when feature_no_sales is not installed,
     * and Show Team Status only for a team lead with module_manage_team.
     */
    private void SetAdditionalMenuButton() throws Exception {
        initMenuFragment();
        boolean isNoSales = ModulesConfig.IsInstalled("feature_no_sales", getActivity());
        AddMenuButton("Sync Monthly Schedule", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    // If starting the sync throws, closeMenuFragment is skipped and the error is
                    // only logged.
                    PerformPageSync();
                    closeMenuFragment();
                } catch (Exception e) {
                    MainActivity.aLog.error("Monthly Plan Sync Error", e);
                }
            }
        });
        if (!isNoSales) {
            AddMenuButton("View by Distributor", R.drawable.ic_delivery_van, new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        ShowViewByDistributorPopup();
                        closeMenuFragment();
                    } catch (Exception e) {
                        MainActivity.aLog.error("Error Could Not Switch Account", e);
                    }
                }
            });
            AddMenuButton("View by SKU", R.drawable.ic_excel, new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    // The SKU and category reports get the date range of the month currently
                    // shown. In team mode (member_id 0) they are scoped by the user's default
                    // team, otherwise by the salesman; only view_mode differs between the two.
                    Bundle bundle = new Bundle();
                    bundle.putString("start_date", StartDate);
                    bundle.putString("end_date", EndDate);
                    if (member_id == 0) {
                        bundle.putInt("team_id", OEUser.current(getContext()).getDefaultTeam());
                    } else {
                        bundle.putInt("salesman_id", member_id);
                    }
                    bundle.putString("view_mode", "sku");
                    scope.main().startChildFragment(new SkuReport(), bundle, true);
                    closeMenuFragment();
                }
            });
            AddMenuButton("View by Category", R.drawable.ic_excel, new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("start_date", StartDate);
                    bundle.putString("end_date", EndDate);
                    if (member_id == 0) {
                        bundle.putInt("team_id", OEUser.current(getContext()).getDefaultTeam());
                    } else {
                        bundle.putInt("salesman_id", member_id);
                    }
                    bundle.putString("view_mode", "category");
                    scope.main().startChildFragment(new SkuReport(), bundle, true);
                    closeMenuFragment();
                }
            });
        }

        // The team-lead check is repeated here with the current user, independent of which user or
        // team the screen shows.
        SalesTeamDB salesteamDB = new SalesTeamDB(getActivity());
        if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) && salesteamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
            AddMenuButton("Show Team Status", R.drawable.ic_cached_white, new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    // Runs the dashboard's unassigned-member check over the teams this lead
                    // manages.
                    new DashboardFragment.CheckUnassignedMembers(getActivity(), salesteamDB.getMyTeams()).execute();
                    closeMenuFragment();
                }
            });
        }
    }


    /**
     * Moves back one month. With currentmonth starting at 0, the guard allows only 0 to -1, so the
     * earliest month is the previous one and a further click does nothing.
     */
    private void previousClick() {
        if (currentmonth >= 0) {
            currentmonth--;
            RefreshPage();

        }
    }

    /**
     * Moves forward from -1 to 0 and from 0 to 1. At 1 the guard stops it, so the latest month
     * reachable is the next one.
     */
    private void nextClick() {
        if (currentmonth <= 0) {
            currentmonth++;
            RefreshPage();
        }
    }

    /**
     * Achievements are updated first so schedule revenue figures are current. A failure there is
     * only printed and the rebuild still goes ahead; the rebuilt map replaces the field and is
     * pushed to the adapter.
     */
    private void RefreshPage() {
        try {
            TargetMasterDB.updateAchievement(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        days = generateDaysData(currentmonth);
        monthlyplanadapter.setData(days);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        // Get extra data included in the Intent
        Bundle args = data.getExtras();
        // Refreshes when the sync status contains 'Schedule' (which also covers 'Schedule
        // Changed') or 'beat_schedule_created'. Any other sync completion leaves the page as it
        // is.
        if (args != null && args.containsKey("status") && (args.getString("status").contains("Schedule")||args.getString("status").contains("beat_schedule_created") || args.getString("status").contains("Schedule Changed"))) {
            RefreshPage();
        }
    }

    /**
     * Builds the month at monthoffset (-1, 0 or 1) and, as side effects, updates the header views,
     * the arrow colours, StartDate and EndDate. It walks each calendar day, queries that day's
     * rows for the selected users, groups them by user and category, and accumulates totals. Those
     * totals are written to the summary after the loop. Any exception is logged and the days
     * already built are returned.
     */
    private LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> generateDaysData(int monthoffset) {
        // Distinct beat_plan_id values of the month's active schedules.
        List<Integer> existingplans = new ArrayList<>();

        boolean isQuota = ModulesConfig.IsInstalled("feature_leave_quota", mContext);

        LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> weekdays = new LinkedHashMap<>();
        try {
            //CALCULATION VARIABLES
            LinkedHashMap<Integer, HashMap<String, Integer>> salesmanlist = new LinkedHashMap<>();
            List<SpinnerObject> beats = null;
            // Beats available for planning: for a team, the beats of all members; for one user,
            // that user's beat plans. The size of this list is the denominator of the
            // planned-beats figure.
            if (member_id == 0) {
                if (memberids != null && memberids.size() > 0) {
                    BeatPlanDB beatplanDB = new BeatPlanDB(mContext);
                    beats = beatplanDB.SelectBeatsSalesmans(memberids);
                } else {
                    memberids = new ResUsersDB(mContext).getMembersList();
                    BeatPlanDB beatplanDB = new BeatPlanDB(mContext);
                    beats = beatplanDB.SelectBeatsSalesmans(memberids);
                }
            } else {
                BeatPlanDB beatplanDB = new BeatPlanDB(mContext);
                beats = beatplanDB.SelectBeatPlanforSalesman(member_id);
            }

            if (member_id == 0) {
                for (int salesmanid : memberids) {
                    salesmanlist.put(salesmanid, new HashMap<String, Integer>());
                }
            } else {
                // The pending-users block applies only to a team, so it is hidden in single-user
                // mode.
                monthly_pending_users.setVisibility(View.GONE);
            }
            Calendar minimum = Calendar.getInstance();
            // Day of the month up to which a schedule with no first activity counts as skipped. In
            // the current month it is yesterday, so on the 15th days 1 to 14 are checked; on the
            // 1st it is 0. The previous month uses 31, which covers every day. The next
            // month uses 0, so nothing is judged.
            int beats_coverage_target = minimum.get(Calendar.DAY_OF_MONTH);
            // minimum becomes midnight on the 1st of the current month, then is shifted by the
            // offset below. It is the loop cursor and advances one day per pass.
            minimum.clear(Calendar.MINUTE);
            minimum.clear(Calendar.SECOND);
            minimum.clear(Calendar.MILLISECOND);
            minimum.set(Calendar.DAY_OF_MONTH, 1);
            minimum.set(Calendar.HOUR_OF_DAY, 0);
            // The arrow colours mark the limits: at -1 the previous arrow is dimmed, at 1 the next
            // arrow is dimmed, and at 0 both are green.
            if (monthoffset == -1) {
                minimum.add(Calendar.MONTH, -1);
                beats_coverage_target = 31;
                prevmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.black_semi_transparent), PorterDuff.Mode.SRC_ATOP);
                nextmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.android_green), PorterDuff.Mode.SRC_ATOP);
            } else if (monthoffset == 0) {
                if (beats_coverage_target > 0) {
                    beats_coverage_target -= 1;
                }
                nextmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.android_green), PorterDuff.Mode.SRC_ATOP);
                prevmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.android_green), PorterDuff.Mode.SRC_ATOP);
            } else if (monthoffset == 1) {
                beats_coverage_target = 0;
                minimum.add(Calendar.MONTH, 1);
                nextmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.black_semi_transparent), PorterDuff.Mode.SRC_ATOP);
                prevmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.android_green), PorterDuff.Mode.SRC_ATOP);
            }
            beatplan_month_text.setText(DateFormat.format("MMMM", minimum.getTime()));
            // maximum is built separately at midnight on the 1st of the month after the shown one.
            // The day is set to 1 before the month changes, so a date like the 31st cannot roll
            // over. Copying month and year from minimum keeps the bound right across a year
            // change: showing December gives January of the next year.
            Calendar maximum = Calendar.getInstance();
            maximum.clear(Calendar.MINUTE);
            maximum.clear(Calendar.SECOND);
            maximum.clear(Calendar.MILLISECOND);
            maximum.set(Calendar.DAY_OF_MONTH, 1);
            maximum.set(Calendar.HOUR_OF_DAY, 0);
            maximum.set(Calendar.MONTH, minimum.get(Calendar.MONTH));
            maximum.set(Calendar.YEAR, minimum.get(Calendar.YEAR));
            maximum.add(Calendar.MONTH, 1);
            // Subtracting 1 ms gives the last instant of the shown month, so the loop stops after
            // its last day.
            long maximummillis = maximum.getTimeInMillis() - 1;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidDayFormat);

            StartDate = simpleDateFormat.format(minimum.getTime());
            int sumtarget = 0, sumachievement = 0, sumplan = 0, days = 0, beats_skipped = 0, beats_cancelled = 0, sumretailers = 0, sumretailervisits = 0, sumpendingusers = 0;
            double sumbudget = 0, sumapproved = 0;
           // One pass per calendar day, so a 30-day month puts 30 entries in weekdays. days counts
           // only non-Sunday days, e.g. 26 in a 30-day month with four Sundays, and serves as the
           // working-day count for the planned-days figure and the pending check.
           while (minimum.getTimeInMillis() < maximummillis) {
                if (minimum.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                    days++;
                }

                HashMap<Integer, HashMap<String, List<OEDataRow>>> daysbeats = new HashMap<Integer, HashMap<String, List<OEDataRow>>>();
                String beatdate = simpleDateFormat.format(minimum.getTime());
                // Each day's rows come from date-matched raw queries. beatdate must have the same
                // form that strftime('%Y-%m-%d') yields, or no rows match.
                List<OEDataRow> meets = new ArrayList<>(), scheduledBeats = new ArrayList<>(), visits = new ArrayList<>(), goals = new ArrayList<>();
                // Team mode filters with IN over memberids; if memberids is still empty, no user
                // filter is applied at all. Single-user mode filters by member_id.
                if (member_id == 0) {
                    if (memberids != null && memberids.size() > 0) {
                        MeetsDB meetdb = new MeetsDB(mContext);
                        meets = meetdb.selectRaw("strftime('%Y-%m-%d',planned_date) = '" + beatdate + "' and user_id IN (" + memberids.toString().replace("[", "").replace("]", "") + ")");
                        scheduledBeats = scheduledb.selectRaw("strftime('%Y-%m-%d',schedule_date) = '" + beatdate + "' and salesman_id IN (" + memberids.toString().replace("[", "").replace("]", "") + ")");
                        VisitsDB visitsdb = new VisitsDB(mContext);
                        visits = visitsdb.selectRaw("strftime('%Y-%m-%d',planned_time) = '" + beatdate + "' and user_id IN (" + memberids.toString().replace("[", "").replace("]", "") + ")");
                        DailyGoalDB dailygoalDB = new DailyGoalDB(mContext);
                        goals = dailygoalDB.selectRaw("strftime('%Y-%m-%d',date) = '" + beatdate + "' and user_id IN (" + memberids.toString().replace("[", "").replace("]", "") + ")");
                    } else {
                        MeetsDB meetdb = new MeetsDB(mContext);
                        meets = meetdb.selectRaw("strftime('%Y-%m-%d',planned_date) = '" + beatdate + "'");
                        scheduledBeats = scheduledb.selectRaw("strftime('%Y-%m-%d',schedule_date) = '" + beatdate + "'");
                        VisitsDB visitsdb = new VisitsDB(mContext);
                        visits = visitsdb.selectRaw("strftime('%Y-%m-%d',planned_time) = '" + beatdate + "'");
                        DailyGoalDB dailygoalDB = new DailyGoalDB(mContext);
                        goals = dailygoalDB.selectRaw("strftime('%Y-%m-%d',date) = '" + beatdate + "'");
                    }
                } else {
                    MeetsDB meetdb = new MeetsDB(mContext);
                    meets = meetdb.selectRaw("strftime('%Y-%m-%d',planned_date) = '" + beatdate + "' and user_id=" + member_id);
                    scheduledBeats = scheduledb.selectRaw("strftime('%Y-%m-%d',schedule_date) = '" + beatdate + "' and salesman_id=" + member_id);
                    VisitsDB visitsdb = new VisitsDB(mContext);
                    visits = visitsdb.selectRaw("strftime('%Y-%m-%d',planned_time) = '" + beatdate + "' and user_id=" + member_id);
                    DailyGoalDB dailygoalDB = new DailyGoalDB(mContext);
                    goals = dailygoalDB.selectRaw("strftime('%Y-%m-%d',date) = '" + beatdate + "' and user_id=" + member_id);
                }

                // The meets, goals and visits blocks share one pattern. Each looks up the user's
                // category map by the row's user_id and appends if the category list exists;
                // otherwise it creates the map and/or the list and stores it. A user with only
                // visits on a day therefore gets a map with just the 'visits' key.
                int meet_count = meets.size();
                if (meet_count > 0) {
                    for (OEDataRow meet : meets) {
                        HashMap<String, List<OEDataRow>> salesman = daysbeats.get(meet.getM2ORecord("user_id").getID());
                        if (salesman != null && salesman.get("meets") != null) {
                            daysbeats.get(meet.getM2ORecord("user_id").getID()).get("meets").add(meet);
                        } else {
                            if (salesman == null) {
                                salesman = new HashMap<String, List<OEDataRow>>();
                            }
                            List<OEDataRow> mits = new ArrayList<>();
                            mits.add(meet);
                            salesman.put("meets", mits);
                            daysbeats.put(meet.getM2ORecord("user_id").getID(), salesman);
                        }
                    }
                }
                int goals_count = goals.size();
                if (goals_count > 0) {
                    for (OEDataRow meet : goals) {
                        HashMap<String, List<OEDataRow>> salesman = daysbeats.get(meet.getM2ORecord("user_id").getID());
                        if (salesman != null && salesman.get("goals") != null) {
                            daysbeats.get(meet.getM2ORecord("user_id").getID()).get("goals").add(meet);
                        } else {
                            if (salesman == null) {
                                salesman = new HashMap<String, List<OEDataRow>>();
                            }
                            List<OEDataRow> mits = new ArrayList<>();
                            mits.add(meet);
                            salesman.put("goals", mits);
                            daysbeats.put(meet.getM2ORecord("user_id").getID(), salesman);
                        }
                    }
                }
                int visit_count = visits.size();
                if (visit_count > 0) {
                    for (OEDataRow row : visits) {
                        HashMap<String, List<OEDataRow>> salesman = daysbeats.get(row.getM2ORecord("user_id").getID());
                        if (salesman != null && salesman.get("visits") != null) {
                            daysbeats.get(row.getM2ORecord("user_id").getID()).get("visits").add(row);
                        } else {
                            if (salesman == null) {
                                salesman = new HashMap<String, List<OEDataRow>>();
                            }
                            List<OEDataRow> visitslist = new ArrayList<>();
                            visitslist.add(row);
                            salesman.put("visits", visitslist);
                            daysbeats.put(row.getM2ORecord("user_id").getID(), salesman);
                        }
                    }
                }

                // Schedules also feed the month totals. added_bplan lets sumplan grow by at most
                // one per day, however many schedules that day has, so sumplan counts planned
                // days.
                int plan_count = scheduledBeats.size();
                if (plan_count > 0) {
                    boolean added_bplan = false;
                    for (OEDataRow planrow : scheduledBeats) {
                        // Attach beat details to the schedule row
                        if (planrow.hasField("beat_plan_id")){
                            OEDataRow beat = planrow.getM2ORecord("beat_plan_id").browse();
                            if (beat != null){
                                planrow.put("beat_name",beat.getString("name"));
                                if (beat.hasField("travel_time"))
                                    planrow.put("travel_time",beat.getInt("travel_time"));
                                if (beat.hasField("distance"))
                                    planrow.put("distance",beat.getInt("distance"));
                            } else {
                                // When the beat record cannot be browsed, a placeholder name and
                                // zero travel time and distance are stored, so later readers of
                                // the row still find these keys.
                                planrow.put("beat_name","Beat unavaialble");
                                planrow.put("travel_time",0);
                                planrow.put("distance",0);
                            }
                        }
                        // salesman_name is copied from the browsed salesman record for display in
                        // the list.
                        OEDataRow datarecord = planrow.getM2ORecord("salesman_id").browse();
                        planrow.put("salesman_name", datarecord.getString("user_name"));
                        if (planrow.getBoolean("schedule_active") == false){
                            // Cancelled schedules are only counted, not added to the totals
                            beats_cancelled++;
                        } else {
                            // In team mode, active schedules are counted per salesman per date.
                            // The inner try keeps a schedule whose salesman has no entry in
                            // salesmanlist from stopping the rest of the day's processing; the
                            // exception is only printed.
                            if (salesmanlist.size() > 0) {
                                try {
                                    HashMap<String, Integer> salesman = salesmanlist.get(planrow.getM2ORecord("salesman_id").getID());
                                    if (salesman.get(beatdate) == null) {
                                        salesman.put(beatdate, 1);
                                    } else {
                                        salesman.put(beatdate, salesman.get(beatdate) + 1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Counts distinct beats planned in the month: eight schedules spread
                            // over three different beats add 3.
                            if (!existingplans.contains(planrow.getM2ORecord("beat_plan_id").getID())) {
                                existingplans.add(planrow.getM2ORecord("beat_plan_id").getID());
                            }
                            if (!added_bplan) {
                                sumplan += 1;
                                added_bplan = true;
                            }
                            // A schedule counts as skipped when its day is within the coverage
                            // limit and it has no first_activity_time. In the current month on the
                            // 15th, a schedule on the 10th without that field counts, while one on
                            // the 15th does not.
                            if (beats_coverage_target >= minimum.get(Calendar.DAY_OF_MONTH)) {
                                if (!planrow.hasField("first_activity_time")) {
                                    beats_skipped++;
                                    planrow.put("skipped", true);
                                }
                            }
                            // Target, revenue, retailer and visited counts are summed only from
                            // active schedules, and only when the row carries the field.
                            if (planrow.hasField("schedule_target")) {
                                sumtarget += planrow.getInt("schedule_target");
                            }
                            if (planrow.hasField("beat_revenue")) {
                                sumachievement += planrow.getInt("beat_revenue");
                            }
                            if (planrow.hasField("retailer_count")) {
                                sumretailers += planrow.getInt("retailer_count");
                            }
                            if (planrow.hasField("visited_count")) {
                                sumretailervisits += planrow.getInt("visited_count");
                            }
                        }
                        // Every schedule, cancelled or not, is listed under 'schedule' for the
                        // day; only the totals above leave out cancelled ones.
                        HashMap<String, List<OEDataRow>> row = daysbeats.get(planrow.getM2ORecord("salesman_id").getID());
                        if (row != null && row.get("schedule") != null) {
                            daysbeats.get(planrow.getM2ORecord("salesman_id").getID()).get("schedule").add(planrow);
                        } else {
                            if (row == null) {
                                row = new HashMap<String, List<OEDataRow>>();
                            }
                            List<OEDataRow> mits = new ArrayList<>();
                            mits.add(planrow);
                            row.put("schedule", mits);
                            daysbeats.put(planrow.getM2ORecord("salesman_id").getID(), row);
                        }
                    }
                }
                // With feature_leave_quota, leaves starting on this day are loaded through a join
                // to hr_employee for the user id. They are filed under the 'weeklyoff' key and
                // filtered by the same user rule as the other queries.
                if (isQuota) {
                    String query = "";
                    if (member_id != 0) {
                        query = query + " and ru.user_id = " + member_id;
                    } else if (memberids != null && memberids.size() > 0) {
                        query = query + " and ru.user_id IN (" + memberids.toString().replace("[", "").replace("]", "") + ") ";
                    }
                    Cursor query_cursor = new HrLeaveDB(mContext).RawQuery("  select hh.name as reason ,hs.name as type, ru.user_id  from hr_leave hh  " +
                            " left join hr_holidays_state hs on hs.id = hh.holiday_status_id  " +
                            " left join hr_employee ru on ru.id=hh.employee_id  " +
                            " where strftime('%Y-%m-%d',hh.date_from) = '" + beatdate + "'  " + query + " ");
                    // The joined cursor columns are mapped into an OEDataRow with explicit column
                    // types, since the result does not belong to a single model.
                    List<OEColumn> columns = new ArrayList<>();
                    columns.add(new OEColumn("user_id", "user_id", BaseFields.integer()));
                    columns.add(new OEColumn("type", "type", BaseFields.varchar(50)));
                    columns.add(new OEColumn("reason", "reason", BaseFields.varchar(50)));
                    if (query_cursor.moveToFirst()) {
                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn column : columns)
                                row.put(column.getName(), db(getActivity()).createRowData(column, query_cursor));
                            HashMap<String, List<OEDataRow>> userDays = daysbeats.get(row.getInt("user_id"));
                            if (userDays != null && userDays.get("weeklyoff") != null) {
                                daysbeats.get(row.getInt("user_id")).get("weeklyoff").add(row);
                            } else {
                                if (userDays == null) {
                                    userDays = new HashMap<String, List<OEDataRow>>();
                                }
                                List<OEDataRow> mits = new ArrayList<>();
                                mits.add(row);
                                userDays.put("weeklyoff", mits);
                                daysbeats.put(row.getInt("user_id"), userDays);
                            }
                        } while (query_cursor.moveToNext());
                    }
                    query_cursor.close();
                }
                // The day is stored before the cursor advances, so insertion order matches
                // calendar order.
                weekdays.put(beatdate, daysbeats);

                // After the last day, this leaves minimum at the 1st of the next month, which
                // EndDate then holds. The period lookup after the loop relies on minimum being at
                // that position.
                minimum.add(Calendar.DATE, 1);
                String enddate = simpleDateFormat.format(minimum.getTime());

                EndDate = enddate;

                // Meet budgets: each meet's config_json 'budget' array is summed by 'amount'. The
                // sum goes to sumbudget, and also to sumapproved when the status is approved or
                // completed; amounts 500 and 250 on an approved meet add 750 to both. A meet
                // without a 'budget' key adds 0.
                for (OEDataRow row : meets) {
                    if (row.hasField("config_json")) {
                        double budget = 0;
                        JSONObject taggedobj = row.getJSON("config_json");
                        JSONArray taggedarray = new JSONArray();
                        if (taggedobj.has("budget")) {
                            taggedarray = taggedobj.getJSONArray("budget");
                            for (int i = 0; i < taggedarray.length(); i++) {
                                JSONObject cur = taggedarray.getJSONObject(i);
                                budget += cur.getDouble("amount");
                            }
                            sumbudget += budget;
                        }
                        if (row.hasField("status")) {
                            if (row.getString("status").equalsIgnoreCase("approved") || row.getString("status").equalsIgnoreCase("completed")) {
                                sumapproved += budget;
                            }
                        }
                    }
                }
            }

            // A team member is pending when the number of distinct dates with an active schedule
            // is below days. With 26 working days, a member planned on 24 dates is pending. A
            // Sunday date also counts toward the member's total.
            if (salesmanlist.size() > 0) {
                Iterator it = salesmanlist.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    HashMap<String, Integer> data = (HashMap<String, Integer>)pair.getValue();
                    if (data.size() < days) {
                        sumpendingusers++;
                    }
                }
                if(sumpendingusers>0){
                    monthly_pending_user_count.setText(sumpendingusers + "");
                }else{
                    monthly_pending_users.setVisibility(View.GONE);
                }
            }
            // Shows distinct beats planned over beats available, e.g. '12/15'. With
            // feature_new_target and a coverage target, this text is replaced by a percentage
            // below.
            monthly_planned_beats.setText(existingplans.size() + "/" + beats.size());
            // Planned days over working days, e.g. '20/26'.
            beatplancount_text.setText(sumplan + "/" + days);
            if (beats_cancelled > 0) {
                beat_cancelled_lyt.setVisibility(View.VISIBLE);
                monlthly_beat_cancelled.setText(beats_cancelled + "");
            } else {
                beat_cancelled_lyt.setVisibility(View.GONE);
            }
            if (beats_skipped > 0) {
                beat_skipped_lyt.setVisibility(View.VISIBLE);
                beat_skipped_count.setText(beats_skipped + "");
            } else {
                beat_skipped_lyt.setVisibility(View.GONE);
            }
            if (noSales || hideScheduleTarget) {
                monthly_productivity_lyt.setVisibility(View.GONE);
            } else {
                monthly_productivity_lyt.setVisibility(View.VISIBLE);
                // feature_new_target reads monthly targets from target_lines for the period
                // containing the last day of the shown month. minimum is the 1st of the next month
                // at this point, so stepping one day back lands on that last day.
                if (ModulesConfig.IsInstalled("feature_new_target", getActivity())) {
                    String date = simpleDateFormat.format(minimum.getTime());
                    date = OEDate.getDayBeforeFromDate(date, 1);
                    int period_id = JcPeriodDB.getPeriodIdForDate(mContext, date);
                    JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
                    OEDataRow periodData = jcPeriodDB.select(period_id);

                    //FETCHING FOR PRODUCTIVITY
                    String target_fetch_sql = "select sum(tl.target) from target_lines tl  " +
                            "left join target_master tm on tm.id = tl.master_id  " +
                            "where tl.target_type = 'Beat Revenue' and tm.salesman_id in (" + memberids.toString().replace("[", "").replace("]", "") + ") " +
                            "and period_id = " + periodData.getM2ORecord("month_id").getID();
                    // Sums the Beat Revenue targets for the period's month id, over the shown
                    // members in memberids.
                    Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery(target_fetch_sql);
                    // The target stays 0 when the query returns no row.
                    int target = 0;
                    if (cursor.moveToFirst()) {
                        target = cursor.getInt(0);
                    }
                    cursor.close();
                    monthly_total_ach.setText("A: " + CurrencyHelper.getNoDecimalCompactDisplay(sumachievement));
                    // P is the planned target summed from the schedules and T the monthly target.
                    // The secondary bar shows P as a share of T, e.g. 45,000 of 60,000 gives 75;
                    // with no monthly target the bar is filled to 100.
                    monthly_total_prod_target.setText("P: "+ CurrencyHelper.getNoDecimalCompactDisplay(sumtarget)+" / "+"T: " + CurrencyHelper.getNoDecimalCompactDisplay(target));
                        if (target > 0){
                            int perc = sumtarget*100/target;
                            monthly_plan_productivity_progress.setSecondaryProgress(perc);
                        } else {
                            monthly_plan_productivity_progress.setSecondaryProgress(100);
                        }
                    //FETCHING FOR COVERAGE
                    target_fetch_sql = "select sum(tl.target), sum(tl.planned) from target_lines tl  " +
                            "left join target_master tm on tm.id = tl.master_id  " +
                            "where tl.target_type = 'Beat Visit' and tm.salesman_id in (" + memberids.toString().replace("[", "").replace("]", "") + ") " +
                            "and period_id = " + periodData.getM2ORecord("month_id").getID();
                    cursor = new BeatScheduleDB(getActivity()).RawQuery(target_fetch_sql);
                    int coverage_target = 0;
                    int planned_target = 0;
                    if (cursor.moveToFirst()) {
                        coverage_target = cursor.getInt(0);
                        planned_target = cursor.getInt(1);
                    }

                    // Planned coverage share: planned 30 of target 40 gives 75, shown as '75%' in
                    // green; 50 to 74 is yellow and below 50 is pink. The planning list opens with
                    // the month id only when a coverage target exists; otherwise the click
                    // listener is removed.
                    if (coverage_target>0){
                        int beat_plan_perc = (planned_target*100)/coverage_target;

                        monthly_planned_beats.setText(beat_plan_perc+"%");
                        if(beat_plan_perc >= 75){
                            monthly_planned_beats.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                        }else if(beat_plan_perc < 75 && beat_plan_perc >= 50){
                            monthly_planned_beats.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                        }else{
                            monthly_planned_beats.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        }
                        int finalPeriod_id = periodData.getM2ORecord("month_id").getID();
                        beat_planning_lyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                Bundle bundle = new Bundle();
                                bundle.putInt("period_id",finalPeriod_id);
                                scope.main().startChildFragment(new BeatPlanningList(),bundle,false);
                            }
                        });
                    }else{
                        beat_planning_lyt.setOnClickListener(null);
                    }

                    cursor.close();

                    // The main bar is achievement over schedule target: 30,000 of 45,000 gives 66
                    // after integer division. With no schedule target the bar is full, and with no
                    // achievement it is empty.
                    if (sumtarget == 0) {
                        monthly_plan_productivity_progress.setProgress(100);
                    } else if (sumachievement > 0) {
                        int achivement = sumachievement * 100 / sumtarget;
                        monthly_plan_productivity_progress.setProgress(achivement);
                    } else {
                        monthly_plan_productivity_progress.setProgress(0);
                    }
                } else {
                    // Without feature_new_target there is no monthly target. Only achievement
                    // against schedule target is shown, and the secondary bar is cleared.
                    monthly_total_ach.setText("A: " + CurrencyHelper.getNoDecimalCompactDisplay(sumachievement));
                    monthly_total_prod_target.setText("T: " + CurrencyHelper.getNoDecimalCompactDisplay(sumtarget));
                    monthly_plan_productivity_progress.setSecondaryProgress(0);
                    if (sumtarget == 0) {
                        monthly_plan_productivity_progress.setProgress(100);
                    } else {
                        if (sumachievement > 0) {
                            int perachievement = sumachievement * 100 / sumtarget;
                            monthly_plan_productivity_progress.setProgress(perachievement);
                        } else {
                            monthly_plan_productivity_progress.setProgress(0);
                        }
                    }
                }
            }
            monthly_total_coverage_target.setText("P:" + sumretailers);
            monthly_total_visited.setText("V:" + sumretailervisits);
            // Coverage share is visited over retailers: 80 of 120 gives 66. Zero retailers shows a
            // full bar, and a negative total gives 0.
            int visit_per = sumretailers != 0 ? (sumretailers > 0 ? sumretailervisits * 100 / sumretailers : 0) : 100;
            monthly_plan_coverage_progress.setProgress(visit_per);
            // The meet budget block appears only when some budget was found. It shows approved
            // over total as doubles, e.g. '750.0 /' above '1200.0'.
            if (sumbudget > 0) {
                meetBudgetLayout.setVisibility(View.VISIBLE);

                meetBudgetValue.setText(sumapproved+ " /\n" +sumbudget);
            }else{
                meetBudgetLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            aLog.error(e);
        }

        return weekdays;
    }

    /*
     * Syncs the monthly schedules of the members and refreshes the page
     * */
    private void PerformPageSync() {
        // The sync runs in the background with the current memberids and the StartDate to EndDate
        // range, so it covers whichever month is displayed. The second callable refreshes the page
        // once the sync is done.
        PerformAsyncTask(getActivity(), "Syncing Schedules . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return BeatScheduleDB.ScheduleMonthlyPerformSync(mContext, memberids, StartDate, EndDate, true);
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                MonthlyPlan.this.RefreshPage();
                return null;
            }
        });
    }

    /*-------------------Show list of distributors having non-cancelled orders -------------------*/
    public void ShowViewByDistributorPopup() throws Exception {
        List<SpinnerObject> listPeriods;
        listPeriods = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup is inflated without a parent and sized to its content.
        View popupView = inflater.inflate(R.layout.distributor_selector_popup, null);
        Spinner spn_distributor = (Spinner) popupView.findViewById(R.id.spn_distributor);
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        DistributorDB distributorDB = new DistributorDB(mContext);
        Cursor distributor_cursor = distributorDB.RawQuery("SELECT rd.id, rd.name FROM res_distributor rd WHERE " +
                "rd.id  IN ( SELECT so.distributor_id FROM sale_order so where so.state != 'cancel')");
        // With at least one distributor the popup is shown. Otherwise the cursor is closed and a
        // warning dialog asks for a sync or a new order.
        if (distributor_cursor.moveToFirst()) {
            do {
                listPeriods.add(new SpinnerObject(distributor_cursor.getInt(0), distributor_cursor.getString(1)));
            } while (distributor_cursor.moveToNext());
            distributor_cursor.close();
            ArrayAdapter<SpinnerObject> distributorArrayAdapter = new ArrayAdapter<SpinnerObject>(mContext,
                    R.layout.spinner_item_newui, listPeriods);
            spn_distributor.setAdapter(distributorArrayAdapter);
            Button btn_add_distributor_to_report = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report);
            btn_add_distributor_to_report.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        // Passes the selected distributor, the shown month's range and either the
                        // default team (team mode) or the salesman to SkuReport, with no view_mode
                        // key. A failure only shows a toast; in both cases the dim is cleared and
                        // the popup dismissed.
                        int distributor_id = (int) ((SpinnerObject) (spn_distributor.getSelectedItem())).getId();
                        Bundle bundle = new Bundle();
                        bundle.putString("start_date", StartDate);
                        bundle.putString("end_date", EndDate);
                        bundle.putInt("distributor_id", distributor_id);
                        if (member_id == 0) {
                            bundle.putInt("team_id", OEUser.current(getContext()).getDefaultTeam());
                        } else {
                            bundle.putInt("salesman_id", member_id);
                        }
                        scope.main().startChildFragment(new SkuReport(), bundle, true);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                    }
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            Button btnclose = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report_cancel);
            btnclose.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            // Outside touches and focus let the popup close on a tap outside it or on back. The
            // dismiss listener clears the dim in those cases too.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });

            // Dims the main frame's foreground to alpha 220 of 255 while the popup is open.
            // Showing is posted to the drawer layout so it runs after the current layout pass.
            MainActivity main = new AppScope(getActivity()).main();
            main.mainframe.getForeground().setAlpha(220);
            main.mDrawerLayout.post(new Runnable() {
                public void run() {
                    popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } else {
            distributor_cursor.close();
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("Distributor Sales Alert")
                    .setContentText("No Orders Available , Please Sync Again Or Create New Order...!").show();
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer entries.
        return null ;
    }

    @Override
    protected String setFragmentTitle() {
        // Default title; onCreateView replaces the displayed title with the user's or team's name.
        return "Monthly Plan";
    }
}
