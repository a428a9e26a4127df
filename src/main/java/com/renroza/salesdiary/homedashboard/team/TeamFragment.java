/*
 * Shows one sales team's report for a day, week or month, and lets the user step between periods,
 * pick a frequency or pull to refresh. onCreate settles team_id. onCreateView turns the stored
 * "frequency" preference into start_date and end_date strings and calls getTeamDetail. That call
 * uses the locally stored team report when one exists for exactly that team and range; otherwise
 * getTeamData fetches it in the background and then runs loadData. loadData queries the parent
 * team, its child teams and its members with raw SQL, fills teamCards and memberCards, and hands
 * off to loadParentTeam, which writes the header, target sums, counters and progress bars. The
 * fields cal, date, month, year, period_id, start_date and end_date are shared state: the next and
 * previous handlers, changeFrequency and refreshTeam all move or reread them before reloading.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.NoSaleAnalyticsFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.PreferenceManager;
import com.google.android.gms.maps.model.LatLng;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Team dashboard fragment. team_id holds the team being shown, and start_date/end_date hold the
 * period being shown. Every reload path ends in getTeamDetail or loadTeam with those values. The
 * views bound in onCreateView are written afterwards by loadParentTeam and the progress helpers,
 * so a view must be bound there before any load can touch it.
 */
public class TeamFragment extends BaseFragment implements LocationPicker.LocationPickerListener {

    /**
     * Reference to the context
     */
    private Context context;
    /**
     * To set the view of layout fragment_team with Team Fragment
     */
    private View viewmain;
    /**
     * Text views of the team screen
     */
    private TextView tvDate, tvTeamName, tvMobile, tvViewMore, tvSalesHeading, tvSecondaySalesPerformance,
            tvPrimarySalesPerformance, tvSecondaySalesTarget, tvPrimarySalesTarget, tvSecondaySalesPercentage,
            tvPrimarySalesPercentage, tvCoverage, tvCoverageText, tvTotalMembers, tvTotalBeatText, tvDistributors,
            tvDistributorsText, tvBeats, tvBeatsText, tvChildTeam, tvChildTeamText, tvChildTeamHeading, tvTeamMembersHeading,
            tvTeamHirarchy, tvtotalWorkingDays, tvtotalWorkingDaysText, tvPresent, tvPresentText, tvLeave, tvLeaveText, tvAbsent,
            tvAbsentText, tvWeeklyOff, tvWeeklyOffText, tvTotalCountText, tvTotalCount, tvVisitedCount, tvVisitedCountText,
            tvProductiveCall, tvProductiveCallText, tvNotVisited, tvNotVisitedText, tvSheduleQty, tvSheduleQtyText,
            tvUnschOrder, tvUnschOrderText, tvUnschOrderQty, tvUnschOrderQtyText, tvFocusTarget, tvFocusTargetText,
            tvFocusAchieved, tvFocusAchievedText, tvPlan, tvRuq, tvGreenCall, tvGreenCallText, tvTertiarySalesPerformance,
            tvTertiarySalesTarget, tvTertiarySalesPercentage;
    /**
     * Button showing the team level, and the analysis button
     */
    private Button btnRegional, btnAnalysis;
    /**
     * Phone icon and the show/hide details icon
     */
    private ImageView ivPhone, ivViewMenu;
    /**
     * Date of type calendar to set according to the frequency
     */
    Calendar cal;
    /**
     * To set the Layout Manager
     */
    private LinearLayoutManager mTeamLayoutManager, mMemberLayoutManager;
    /**
     * Recycler views of the child teams and the team members
     */
    private RecyclerView rvChildTeam, rvTeamMembers;
    /**
     * Shared Preference
     */
    SharedPreferences mPref = null;
    /**
     * Editor on mPref, created in onCreateView after mPref has been switched to the private
     * "mPref" file. onCreateView writes the default "frequency" through it with apply, and the
     * frequency popup handlers write their choice with commit, so the stored value is on disk
     * before changeFrequency reloads.
     */
    SharedPreferences.Editor editor = null;
    PreferenceManager mpf;
    /**
     * To set the refresh delay time
     */
    private int REFRESH_DELAY = 500;
    /**
     * To set the pull to refresh view
     */
    private PullToRefreshView pull_to_refresh_team;
    /**
     * To set the Layout of Team Stats , ViewMore, Parent, Frequency ,No Team, Plan
     */
    private LinearLayout layoutTeamStats, layoutViewMore, layoutParent, layoutFrequency, layoutNoTeam, layoutPlan;
    /**
     * Tapping layoutNext or layoutPrevious runs frequencyNext or frequencyPrevious. Those move the
     * shown day, or follow the stored period's next_id or prev_id link, depending on the stored
     * frequency.
     */
    private LinearLayout layoutPrevious, layoutNext;

    /**
     * To initialize the current Date , Month and Year
     */
    private int date = 0, month = 0, year = 0, team_id = 0;
    /**
     * Both adapters are created anew from teamCards and memberCards at the end of each loadData
     * run, not updated in place.
     */
    private TeamAdapter mTeamAdapter;
    private MemberAdapter mMemberAdapter;
    /**
     * Child team cards for the shown period. loadData clears and refills this list on the UI
     * thread. loadParentTeam then sums each card's secondary target, so the list must be filled
     * before loadParentTeam runs, which is the order loadData keeps.
     */
    private List<ChildTeamModel> teamCards = new ArrayList<>();

    /**
     * Member cards for the shown period. loadParentTeam sums their secondary, primary and tertiary
     * targets and achievements, so the member query in loadData finishes before the header is
     * written.
     */
    private List<TeamMembersModel> memberCards = new ArrayList<>();

    /**
     * to Set the progress of Primary , Secondary and Tertiary
     */
    private ProgressBar progressPrimarySales, progressSecondaySales, progressTertiarySales;

    /**
     * Holds "Today", "Weekly" or "Monthly", matching the "frequency" preference. frequencyNext,
     * frequencyPrevious and refreshTeam read the preference again instead of this field, so the
     * stored value is what decides how navigation moves.
     */
    String frequency = "";

    /**
     * Rows loadTeam checks before fetching. Only their count matters: an empty list shows
     * layoutNoTeam, while the team and member ids sent to the fetch come from getMyTeams and
     * getMyTeamActiveMembers.
     */
    private List<OEDataRow> teams;
    /**
     * Optional "hirarchy" argument. loadData concatenates it in front of the parent team name
     * without adding any separator, and passes the result to the hierarchy line and to each child
     * card.
     */
    String hirarchy = "";
    int weekCount = 0;
    /**
     * JcPeriod row id of the shown week or month. frequencyNext and frequencyPrevious replace it
     * with the row's next_id or prev_id, and changeFrequency resets it to the current period's id.
     */
    int period_id;
    /**
     * Range keys of the shown period. In Today mode they are "yyyy-MM-dd" strings built by hand,
     * with both values holding the same day. In Weekly and Monthly mode they are the period row's
     * start_date and end_date. getCount and every report query compare them to stored values as
     * exact text, so the zero padding below decides whether stored reports are found.
     */
    String start_date = "", end_date = "";

    Button btnAllMembers;
    FragmentManager mFragmentManager = null;
    LinearLayout layout_targets;

    /**
     * Layouts of the summary sections
     */
    RelativeLayout total_members_lyt, greenCallLayout, relPrimary, relTertiary, orderQtyLayout;
    LinearLayout recommended_uom, ordersDetails, topSaleLayout;
    /**
     * Lower bound for going back, read in onCreateView from
     * JcPeriodDB.getThreeMonthPerioviosMonthId. frequencyPrevious does nothing once the weekly
     * row's month_id, or the monthly row's id, equals this value.
     */
    int max_period_id;
    public AppScope scope;
    /**
     * Read once in onCreate. When set, loadParentTeam hides the order and target sections and the
     * all-members button, and the analysis button opens NoSaleAnalyticsFragment.
     */
    Boolean no_sales = false;
    /**
     * When set, loadParentTeam hides the same order-details, order-quantity and targets sections
     * that no_sales hides, but keeps the all-members button.
     */
    Boolean hideScheduleTarget= false;

    /**
     * Picks team_id in this order: the "team_id" argument; else, if the current user is a team
     * lead, the first sales team whose user_id is that user; else the user's default team. Any
     * exception inside the try is printed and leaves team_id at 0. An empty lookup at list.get(0)
     * is one such case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Default shared preferences. onCreateView replaces this with the private "mPref" file,
        // and every later read of "frequency" goes through that file.
        mPref = android.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
        mFragmentManager = getChildFragmentManager();
        no_sales = ModulesConfig.IsInstalled("feature_no_sales",mContext);
        hideScheduleTarget= ModulesConfig.IsInstalled("feature_hide_schedule_target",mContext);
        try {
            SalesTeamDB teamDb = new SalesTeamDB(context);
            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("team_id")) {
                team_id = bundle.getInt("team_id");
            } else {
                if (teamDb.CheckisTeamLead(OEUser.current(context).getUserId())) {
                    // The user id is concatenated into the where clause. The first matching row's
                    // id becomes team_id.
                    List<OEDataRow> list = teamDb.selectRaw("user_id = " + OEUser.current(context).getUserId());
                    OEDataRow row = list.get(0);
                    team_id = row.getInt("id");
                } else {
                    team_id = OEUser.current(getActivity()).getDefaultTeam();
                }
            }
            // The hierarchy prefix is read separately from team_id, so it applies even when
            // team_id came from the user lookups.
            if (bundle != null && bundle.containsKey("hirarchy")) {
                hirarchy = bundle.getString("hirarchy");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views, applies the fonts, derives the period from the stored frequency, starts the
     * first load and wires the frequency, navigation and refresh handlers. The period must be
     * computed before getTeamDetail, because that call reads start_date and end_date.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mpf = new PreferenceManager(context);

        viewmain = inflater.inflate(R.layout.fragment_team, container, false);
        tvDate = (TextView) viewmain.findViewById(R.id.tvDate);
        tvTeamName = (TextView) viewmain.findViewById(R.id.tvTeamName);
        tvMobile = (TextView) viewmain.findViewById(R.id.tvMobile);
        tvViewMore = (TextView) viewmain.findViewById(R.id.tvViewMore);
        tvTeamHirarchy = (TextView) viewmain.findViewById(R.id.tvTeamHirarchy);
        tvSalesHeading = (TextView) viewmain.findViewById(R.id.tvSalesHeading);
        tvSecondaySalesPerformance = (TextView) viewmain.findViewById(R.id.tvSecondarySalesPerformance);
        tvSecondaySalesTarget = (TextView) viewmain.findViewById(R.id.tvSecondarySalesTarget);
        tvPrimarySalesPerformance = (TextView) viewmain.findViewById(R.id.tvPrimarySalesPerformance);
        tvTertiarySalesPerformance = (TextView) viewmain.findViewById(R.id.tvTertiarySalesPerformance);
        tvPrimarySalesTarget = (TextView) viewmain.findViewById(R.id.tvPrimarySalesTarget);
        tvTertiarySalesTarget = (TextView) viewmain.findViewById(R.id.tvTertiarySalesTarget);
        tvSecondaySalesPercentage = (TextView) viewmain.findViewById(R.id.tvSecondaySalesPercentage);
        tvPrimarySalesPercentage = (TextView) viewmain.findViewById(R.id.tvPrimarySalesPercentage);
        tvTertiarySalesPercentage = (TextView) viewmain.findViewById(R.id.tvTertiarySalesPercentage);
        tvCoverageText = (TextView) viewmain.findViewById(R.id.tvCoverageText);
        tvCoverage = (TextView) viewmain.findViewById(R.id.tvCoverage);
        tvTotalMembers = (TextView) viewmain.findViewById(R.id.tvTotalMembers);
        tvTotalBeatText = (TextView) viewmain.findViewById(R.id.tvTotalBeatText);
        tvDistributors = (TextView) viewmain.findViewById(R.id.tvDistributors);
        tvDistributorsText = (TextView) viewmain.findViewById(R.id.tvDistributorsText);
        tvBeats = (TextView) viewmain.findViewById(R.id.tvBeats);
        tvBeatsText = (TextView) viewmain.findViewById(R.id.tvBeatsText);
        tvChildTeam = (TextView) viewmain.findViewById(R.id.tvChildTeam);
        tvChildTeamText = (TextView) viewmain.findViewById(R.id.tvChildTeamText);
        tvPlan = (TextView) viewmain.findViewById(R.id.tvPlan);
        tvChildTeamHeading = (TextView) viewmain.findViewById(R.id.tvChildTeamHeading);
        tvTeamMembersHeading = (TextView) viewmain.findViewById(R.id.tvTeamMembersHeading);
        btnRegional = (Button) viewmain.findViewById(R.id.btnRegional);
        btnAnalysis = (Button) viewmain.findViewById(R.id.btnAnalysis);
        layoutNext = (LinearLayout) viewmain.findViewById(R.id.layoutNext);
        layoutFrequency = (LinearLayout) viewmain.findViewById(R.id.layoutFrequency);
        layoutPrevious = (LinearLayout) viewmain.findViewById(R.id.layoutPrevious);
        layoutTeamStats = (LinearLayout) viewmain.findViewById(R.id.layoutTeamStats);
        layoutViewMore = (LinearLayout) viewmain.findViewById(R.id.layoutViewMore);
        layoutParent = (LinearLayout) viewmain.findViewById(R.id.layoutParent);
        layoutNoTeam = (LinearLayout) viewmain.findViewById(R.id.layoutNoTeam);
        layoutPlan = (LinearLayout) viewmain.findViewById(R.id.layoutPlan);
        relPrimary = (RelativeLayout) viewmain.findViewById(R.id.relPrimary);
        layout_targets = (LinearLayout) viewmain.findViewById(R.id.layout_targets);
        relTertiary = (RelativeLayout) viewmain.findViewById(R.id.relTertiary);
        rvChildTeam = (RecyclerView) viewmain.findViewById(R.id.rvChildTeam);
        rvTeamMembers = (RecyclerView) viewmain.findViewById(R.id.rvTeamMembers);
        ivPhone = (ImageView) viewmain.findViewById(R.id.ivPhone);
        ivViewMenu = (ImageView) viewmain.findViewById(R.id.ivViewMenu);
        progressSecondaySales = (ProgressBar) viewmain.findViewById(R.id.progressSecondaySales);
        progressPrimarySales = (ProgressBar) viewmain.findViewById(R.id.progressPrimarySales);
        progressTertiarySales = (ProgressBar) viewmain.findViewById(R.id.progressTertiarySales);
        pull_to_refresh_team = (PullToRefreshView) viewmain.findViewById(R.id.pull_to_refresh_team);
        tvGreenCall = (TextView) viewmain.findViewById(R.id.tvGreenCall);
        tvGreenCallText = (TextView) viewmain.findViewById(R.id.tvGreenCallText);
        total_members_lyt = (RelativeLayout) viewmain.findViewById(R.id.total_members_lyt);
        btnAllMembers = (Button) viewmain.findViewById(R.id.btnAllMembers);
        tvtotalWorkingDays = (TextView) viewmain.findViewById(R.id.tvtotalWorkingDays);
        tvtotalWorkingDaysText = (TextView) viewmain.findViewById(R.id.tvtotalWorkingDaysText);
        tvPresent = (TextView) viewmain.findViewById(R.id.tvPresent);
        tvPresentText = (TextView) viewmain.findViewById(R.id.tvPresentText);
        tvLeave = (TextView) viewmain.findViewById(R.id.tvLeave);
        tvLeaveText = (TextView) viewmain.findViewById(R.id.tvLeaveText);
        tvAbsent = (TextView) viewmain.findViewById(R.id.tvAbsent);
        tvAbsentText = (TextView) viewmain.findViewById(R.id.tvAbsentText);
        tvWeeklyOff = (TextView) viewmain.findViewById(R.id.tvWeeklyOff);
        tvWeeklyOffText = (TextView) viewmain.findViewById(R.id.tvWeeklyOffText);
        tvTotalCountText = (TextView) viewmain.findViewById(R.id.tvTotalCountText);
        tvTotalCount = (TextView) viewmain.findViewById(R.id.tvTotalCount);
        tvVisitedCount = (TextView) viewmain.findViewById(R.id.tvVisitedCount);
        tvVisitedCountText = (TextView) viewmain.findViewById(R.id.tvVisitedCountText);
        tvProductiveCall = (TextView) viewmain.findViewById(R.id.tvProductiveCall);
        tvProductiveCallText = (TextView) viewmain.findViewById(R.id.tvProductiveCallText);
        tvNotVisited = (TextView) viewmain.findViewById(R.id.tvNotVisited);
        tvNotVisitedText = (TextView) viewmain.findViewById(R.id.tvNotVisitedText);
        tvSheduleQty = (TextView) viewmain.findViewById(R.id.tvSheduleQty);
        tvSheduleQtyText = (TextView) viewmain.findViewById(R.id.tvSheduleQtyText);
        tvUnschOrder = (TextView) viewmain.findViewById(R.id.tvUnschOrder);
        tvUnschOrderText = (TextView) viewmain.findViewById(R.id.tvUnschOrderText);
        tvUnschOrderQty = (TextView) viewmain.findViewById(R.id.tvUnschOrderQty);
        tvUnschOrderQtyText = (TextView) viewmain.findViewById(R.id.tvUnschOrderQtyText);
        tvFocusTarget = (TextView) viewmain.findViewById(R.id.tvFocusTarget);
        tvFocusTargetText = (TextView) viewmain.findViewById(R.id.tvFocusTargetText);
        tvFocusAchieved = (TextView) viewmain.findViewById(R.id.tvFocusAchieved);
        tvFocusAchievedText = (TextView) viewmain.findViewById(R.id.tvFocusAchievedText);
        recommended_uom = (LinearLayout) viewmain.findViewById(R.id.recommendedUom);
        ordersDetails = (LinearLayout) viewmain.findViewById(R.id.ordersDetails);
        topSaleLayout = (LinearLayout) viewmain.findViewById(R.id.topSaleLayout);
        greenCallLayout = (RelativeLayout) viewmain.findViewById(R.id.greenCallLayout);
        orderQtyLayout =  (RelativeLayout) viewmain.findViewById(R.id.orderQtyLayout);
        tvRuq = (TextView) viewmain.findViewById(R.id.tvRuq);

        //========================================================================================================//
        //Typefaces

        Typeface openSans_semibold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface openSans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface openSans_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        tvDate.setTypeface(openSans_semibold);
        tvTeamName.setTypeface(openSans_semibold);
        tvMobile.setTypeface(openSans_regular);
        btnRegional.setTypeface(openSans_semibold);
        tvTeamHirarchy.setTypeface(openSans_regular);
        tvSalesHeading.setTypeface(openSans_regular);
        tvSecondaySalesPerformance.setTypeface(openSans_bold);
        tvSecondaySalesTarget.setTypeface(openSans_bold);
        tvPrimarySalesPerformance.setTypeface(openSans_bold);
        tvPrimarySalesTarget.setTypeface(openSans_bold);
        tvSecondaySalesPercentage.setTypeface(openSans_semibold);
        tvPrimarySalesPercentage.setTypeface(openSans_semibold);
        tvCoverage.setTypeface(openSans_semibold);
        tvCoverageText.setTypeface(openSans_semibold);
        tvTotalMembers.setTypeface(openSans_semibold);
        tvTotalBeatText.setTypeface(openSans_semibold);
        tvDistributors.setTypeface(openSans_semibold);
        tvDistributorsText.setTypeface(openSans_semibold);
        tvBeats.setTypeface(openSans_semibold);
        tvBeatsText.setTypeface(openSans_semibold);
        tvChildTeam.setTypeface(openSans_semibold);
        tvChildTeamText.setTypeface(openSans_semibold);
        tvPlan.setTypeface(openSans_semibold);
        tvGreenCall.setTypeface(openSans_semibold);
        tvGreenCallText.setTypeface(openSans_semibold);

        tvtotalWorkingDays.setTypeface(openSans_semibold);
        tvtotalWorkingDaysText.setTypeface(openSans_semibold);
        tvPresent.setTypeface(openSans_semibold);
        tvPresentText.setTypeface(openSans_semibold);
        tvLeave.setTypeface(openSans_semibold);
        tvLeaveText.setTypeface(openSans_semibold);
        tvAbsent.setTypeface(openSans_semibold);
        tvAbsentText.setTypeface(openSans_semibold);
        tvWeeklyOff.setTypeface(openSans_semibold);
        tvWeeklyOffText.setTypeface(openSans_semibold);
        tvTotalCountText.setTypeface(openSans_semibold);
        tvTotalCount.setTypeface(openSans_semibold);
        tvVisitedCount.setTypeface(openSans_semibold);
        tvVisitedCountText.setTypeface(openSans_semibold);
        tvProductiveCall.setTypeface(openSans_semibold);
        tvProductiveCallText.setTypeface(openSans_semibold);
        tvNotVisited.setTypeface(openSans_semibold);
        tvNotVisitedText.setTypeface(openSans_semibold);
        tvSheduleQty.setTypeface(openSans_semibold);
        tvSheduleQtyText.setTypeface(openSans_semibold);
        tvUnschOrder.setTypeface(openSans_semibold);
        tvUnschOrderText.setTypeface(openSans_semibold);
        tvUnschOrderQty.setTypeface(openSans_semibold);
        tvUnschOrderQtyText.setTypeface(openSans_semibold);
        tvFocusTarget.setTypeface(openSans_semibold);
        tvFocusTargetText.setTypeface(openSans_semibold);
        tvFocusAchieved.setTypeface(openSans_semibold);
        tvFocusAchievedText.setTypeface(openSans_semibold);

        //========================================================================================================//
        mPref = context.getSharedPreferences("mPref", Context.MODE_PRIVATE);
        editor = mPref.edit();


        // cal starts at the current moment. date, month (0-based) and year copy its fields, and
        // they are the values frequencyNext and frequencyPrevious step later.
        cal = Calendar.getInstance();
        date = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        weekCount = cal.get(Calendar.WEEK_OF_YEAR);
        // "MMM" gives the short month name in the default locale. It is used only for the tvDate
        // label, never for the range keys.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM");
        try {
            // A missing preference gives null and falls to the default branch below. A value other
            // than the three known ones leaves start_date and end_date empty, so the first
            // getTeamDetail uses empty range keys.
            frequency = mPref.getString("frequency", null);
            // mn is the 1-based month, because Calendar.MONTH counts from 0. The padding below
            // uses it, so day 5 of month 3 gives "<year>-03-05" and day 12 of month 11 gives
            // "<year>-11-12".
            int mn = cal.get(Calendar.MONTH) + 1;
            // Read before the frequency branches so frequencyPrevious has its lower bound,
            // whichever mode is active.
            max_period_id = JcPeriodDB.getThreeMonthPerioviosMonthId(context);

            if (frequency != null) {

                if (frequency.equals("Today")) {

                    String current_month = simpleDateFormat.format(cal.getTime());
                    String current_date = date + " " + current_month + " " + year;
                    int device_current_day = cal.get(Calendar.DAY_OF_MONTH);
                    String device_current_month = simpleDateFormat.format(cal.getTime());
                    int device_current_year = cal.get(Calendar.YEAR);
                    String device_date_aaya;

                    // A day under 10 gets a leading zero both in the range key and in the label,
                    // for example "05 <Mon> <year>".
                    if (date < 10) {
                        if (mn >= 10) {
                            start_date = year + "-" + mn + "-0" + date;

                        } else {
                            start_date = year + "-0" + mn + "-0" + date;

                        }
                        current_date = "0" + date + " " + current_month + " " + year;
                        device_date_aaya = "0" + device_current_day + " " + device_current_month + " " + device_current_year;
                    } else {

                        if (mn >= 10) {
                            start_date = year + "-" + mn + "-" + date;

                        } else {
                            start_date = year + "-0" + mn + "-" + date;

                        }
                        device_date_aaya = device_current_day + " " + device_current_month + " " + device_current_year;
                    }

                    // Both strings come from the same cal reading made above, so at this point
                    // they are equal and the label ends in " : Today".
                    if (current_date.equals(device_date_aaya)) {
                        tvDate.setText(current_date + " : Today");
                    } else {
                        tvDate.setText(current_date + " : Daily");

                    }

                    // Today mode is a single-day range: end_date repeats start_date.
                    end_date = start_date;
                } else if (frequency.equals("Weekly")) {
                    // The current week's period id. The row's name becomes the label and its dates
                    // become the range. A missing row throws, which is caught below and leaves
                    // start_date and end_date as they were.
                    period_id = JcPeriodDB.getPeriodId(mContext);
                    JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                    OEDataRow oeDataRow = jcPeriodDB.select(period_id);
                    tvDate.setText(oeDataRow.getString("name"));
                    start_date = oeDataRow.getString("start_date");
                    end_date = oeDataRow.getString("end_date");

                } else if (frequency.equals("Monthly")) {
                    // Same as the weekly branch, but with the current month's period id from
                    // getMonthPeriodId.
                    period_id = JcPeriodDB.getMonthPeriodId(mContext);
                    JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                    OEDataRow oeDataRow = jcPeriodDB.select(period_id);
                    tvDate.setText(oeDataRow.getString("name"));
                    start_date = oeDataRow.getString("start_date");
                    end_date = oeDataRow.getString("end_date");

                }
            } else {
                // With no stored frequency, "Today" is saved with apply, which writes
                // asynchronously. The same padded single-day range is then built and the label is
                // marked " : Today".
                frequency = "Today";
                editor.putString("frequency", frequency);
                editor.apply();
                String current_month = simpleDateFormat.format(cal.getTime());
                String current_date;

                if (date < 10) {
                    current_date = "0" + date + " " + current_month + " " + year;

                    if (mn >= 10) {
                        start_date = year + "-" + mn + "-0" + date;
                        end_date = year + "-" + mn + "-0" + date;
                    } else {
                        start_date = year + "-0" + mn + "-0" + date;
                        end_date = year + "-0" + mn + "-0" + date;
                    }
                } else {
                    current_date = date + " " + current_month + " " + year;
                    if (mn >= 10) {
                        start_date = year + "-" + mn + "-" + date;
                        end_date = year + "-" + mn + "-" + date;
                    } else {
                        start_date = year + "-0" + mn + "-" + date;
                        end_date = year + "-0" + mn + "-" + date;
                    }
                }
                tvDate.setText(current_date + " : Today");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // First load of the screen. It runs after the range is settled, including when the try
        // above failed part way.
        getTeamDetail(frequency, start_date, end_date);

        // Opens the frequency popup. A choice there saves "frequency" and reloads through
        // changeFrequency.
        layoutFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowFrequencyPopup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekCount = weekCount + 1;
                try {
                    // If "frequency" is not in the preferences, frequencyNext throws on the null
                    // value. The exception is printed here and nothing reloads.
                    frequencyNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                weekCount = weekCount - 1;
                try {
                    frequencyPrevious();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Pull-to-refresh: after REFRESH_DELAY ms the spinner is cleared, and a new Handler on the
        // current thread's looper runs refreshTeam another 500 ms later.
        pull_to_refresh_team.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pull_to_refresh_team.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pull_to_refresh_team.setRefreshing(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // refreshTeam goes straight to loadTeam, so a pull always fetches
                                // again, even when getCount would find stored rows.
                                refreshTeam();
                            }
                        }, 500);
                    }
                }, REFRESH_DELAY);
            }
        });
        return viewmain;
    }


    /**
     * Loads the stored team report for the period, or fetches it when none is stored.
     *
     * @param frequency
     * @param start_date
     * @param end_date
     */
    public void getTeamDetail(String frequency, String start_date, String end_date) {
        try {
            // A count above zero means report rows already exist for this team_id with exactly
            // these start and end strings, so they are read locally. Otherwise they are fetched
            // first.
            if (getCount(start_date, end_date) > 0) {
                loadData(frequency, start_date, end_date);
            } else {
                loadTeam(frequency, start_date, end_date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decides whether a fetch is possible and starts it. An IT admin (role_it_admin installed)
     * checks every team from db(getActivity()); anyone else checks only team_id. With at least one
     * row, it collects the ids of the user's teams and active members and hands them to
     * getTeamData.
     */
    private void loadTeam(String frequency, String start_date, String end_date) {

        try {
            //Checking the User is Admin or not to get the list of teams
            if (ModulesConfig.IsInstalled("role_it_admin", getActivity())) {
                teams = db(getActivity()).select();
            } else {
                teams = new SalesTeamDB(getActivity()).selectRaw("id =" + team_id);
            }

            //Checking if the team exist or not
            if (teams.size() > 0) {
                List<OEDataRow> teamsData = new SalesTeamDB(getActivity()).getMyTeams();
                List<Integer> teamIds = new ArrayList<>();
                List<Integer> memberIds = new ArrayList<>();
                List<OEDataRow> teamMembers = new SalesTeamDB(getActivity()).getMyTeamActiveMembers();
                for (OEDataRow xx : teamMembers) {
                    memberIds.add(xx.getInt("id"));
                }
                for (OEDataRow xx : teamsData) {
                    teamIds.add(xx.getInt("id"));
                }

                //Fetching the data
                getTeamData(context, start_date, end_date, teamIds, memberIds, frequency);
            } else {
                // With no matching team, only the no-team layout is shown. loadData is not
                // reached, so earlier content stays in place.
                layoutNoTeam.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns how many TeamReportDB rows match team_id and the exact start/end strings. An
     * exception yields 0, which makes getTeamDetail fetch instead of reading.
     */
    public int getCount(String start_date, String end_date) {
        int i;
        try {
            // team_id and both dates are concatenated into the where clause. The quoting matches
            // the string form in which start_date and end_date are stored.
            i = new TeamReportDB(mContext).selectRaw("team_id = " + team_id + " and start_date = '" + start_date + "' and end_date = '" + end_date + "'").size();
        } catch (Exception e) {
            i = 0;
            e.printStackTrace();
        }
        return i;
    }

    //Fetching the report
    public void getTeamData(final Context mContext, final String start_date, final String end_date, final List<Integer> team_ids, final List<Integer> member_ids, final String frequency) {
        // PerformAsyncTask receives the fetch as its first Callable, with "Syncing . . . " as the
        // progress text, and loadData as its second. loadData only finds rows the fetch has stored
        // for the same start_date and end_date.
        BaseFragment.PerformAsyncTask(getActivity(), "Syncing . . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Fetches and stores the team report for the given team and member ids. loadData's
                // queries then read team_reports and member_reports by the same range.
                new TeamReportDB(mContext).FetchTeamReportData(mContext, start_date, end_date, team_ids, member_ids);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                loadData(frequency, start_date, end_date);
                return null;
            }
        });
    }

    //Loading the data
    private void loadData(final String frequency, final String start_date, final String end_date) {
        // One-element holders default to 0, 0.0 or "". If the parent cursor has no first row, or a
        // read throws part way, every value not yet read stays at its default and the header shows
        // zeros.
        final int[] ctc = {0};
        final int[] bc = {0};
        final int[] dc = {0};
        final int[] tmc = {0};
        final int[] tc = {0};
        final int[] visited_count = {0};
        final String[] level = {""};
        final String[] team_hirarchy = {""};
        final String[] name = {""};
        final long[] primary_ach = {0};
        final long[] primary_target = {0};
        final long[] secondary_ach = {0};
        final long[] secondary_target = {0};
        final int[] user_id = {0};
        final int[] green_call_count = {0};
        final String[] mobile_number = {""};
        final int[] schedule_days = {0};
        final int[] src = {0};
        final int[] present = {0};
        final int[] leave = {0};
        final int[] absent = {0};
        final int[] pc = {0};
        final int[] nv = {0};
        final int[] focus_target = {0};
        final int[] focus_achieved_value = {0};
        final int[] focus_achieved_qty = {0};
        final int[] sq = {0};
        final int[] uo = {0};
        final int[] total_working_days = {0};
        final Double[] uoq = {0.0};
        final double[] ruq = {0};
        final Double[] usruq = {0.0};
        final Double[] faruq = {0.0};
        final Double[] ftruq = {0.0};

        final int[] weekly_off = {0};
        try {

            SalesTeamDB salesTeamDB = new SalesTeamDB(context);
            //Checking if the current team has childs in it or not
            if (salesTeamDB.getChildTeams(team_id).size() == 0) {
                layoutNoTeam.setVisibility(View.VISIBLE);
                layoutParent.setVisibility(View.GONE);
                return;
            }

            layoutNoTeam.setVisibility(View.GONE);
            layoutParent.setVisibility(View.VISIBLE);

            // Parent team row, joined to its lead user (mobile number), to its team_reports row
            // for the exact range and to its team_level name. The cursor reads below go by column
            // index in this select order, so adding or moving a column shifts every getter after
            // it.
            String parentTeam = "SELECT t.name, tr.ctc, tr.bc, tr.dc, tr.tmc, u.mobilenumber, tr.sa, tr.st, tr.pa, tr.pt, " +
                    "tr.sd, tr.vc, tl.name, u.id, tr.tc, tr.gcc, tr.present, tr.leave, tr.absent, tr.weekly_off, tr.total_working_days," +
                    " tr.src, tr.pc, tr.nv, tr.focus_target, tr.focus_achieved_value, tr.focus_achieved_qty, tr.sq, tr.uo, tr.uoq, " +
                    "tr.ruq, tr.usruq, tr.faruq, tr.ftruq FROM crm_team AS t " +
                    "LEFT JOIN res_users AS u ON u.id = t.user_id LEFT JOIN team_reports as tr ON tr.team_id = t.id LEFT JOIN team_level as tl ON t.level_id = tl.id " +
                    "WHERE t.id = ? and tr.start_date = '" + start_date + "' and tr.end_date = '" + end_date + "'";
            // Only team_id is bound as a parameter. The dates are already inlined in the query
            // text.
            final Cursor parentCursor = new SalesTeamDB(context).RawQuery(parentTeam, new String[]{"" + team_id});

            //No report for the parent team
            if (parentCursor.getCount() <= 0) {
                layoutNoTeam.setVisibility(View.VISIBLE);
                layoutParent.setVisibility(View.GONE);
                rvTeamMembers.setVisibility(View.GONE);
                tvTeamMembersHeading.setVisibility(View.GONE);
                parentCursor.close();
                return;
            }

            //Setting the parent data; values not read stay at their defaults
            try {
                if (parentCursor.moveToFirst()) {
                    name[0] = parentCursor.getString(0);
                    ctc[0] = parentCursor.getInt(1);
                    bc[0] = parentCursor.getInt(2);
                    dc[0] = parentCursor.getInt(3);
                    tmc[0] = parentCursor.getInt(4);
                    mobile_number[0] = parentCursor.getString(5);
                    // Columns 6 to 9 are tr.sa, tr.st, tr.pa and tr.pt. They are read as int and
                    // stored in the long holders.
                    secondary_ach[0] = parentCursor.getInt(6);
                    secondary_target[0] = parentCursor.getInt(7);
                    primary_ach[0] = parentCursor.getInt(8);
                    primary_target[0] = parentCursor.getInt(9);
                    schedule_days[0] = parentCursor.getInt(10);
                    visited_count[0] = parentCursor.getInt(11);
                    level[0] = parentCursor.getString(12);
                    user_id[0] = parentCursor.getInt(13);
                    tc[0] = parentCursor.getInt(14);
                    green_call_count[0] = parentCursor.getInt(15);
                    // The argument prefix and the team name are joined directly, for example "A /
                    // " plus "North" gives "A / North". A null or empty prefix leaves just the
                    // name.
                    if (hirarchy != null && hirarchy.equals("") == false) {
                        team_hirarchy[0] = hirarchy + parentCursor.getString(0);
                    } else {
                        team_hirarchy[0] = parentCursor.getString(0);
                    }
                    present[0] = parentCursor.getInt(16);
                    leave[0] = parentCursor.getInt(17);
                    absent[0] = parentCursor.getInt(18);
                    weekly_off[0] = parentCursor.getInt(19);
                    total_working_days[0] = parentCursor.getInt(20);
                    src[0] = parentCursor.getInt(21);
                    pc[0] = parentCursor.getInt(22);
                    nv[0] = parentCursor.getInt(23);
                    focus_target[0] = parentCursor.getInt(24);
                    focus_achieved_value[0] = parentCursor.getInt(25);
                    focus_achieved_qty[0] = parentCursor.getInt(26);
                    sq[0] = parentCursor.getInt(27);
                    uo[0] = parentCursor.getInt(28);
                    uoq[0] = parentCursor.getDouble(29);
                    ruq[0] = parentCursor.getDouble(30);
                    usruq[0] = parentCursor.getDouble(31);
                    faruq[0] = parentCursor.getDouble(32);
                    ftruq[0] = parentCursor.getDouble(33);
                }
                parentCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Plain final copies of the holders, captured by the UI-thread Runnable and passed to
            // loadParentTeam.
            final int finalPresent = present[0];
            final int finalLeave = leave[0];
            final int finalAbsent = absent[0];
            final int finalWeekly_off = weekly_off[0];
            final String finalMobile_number = mobile_number[0];
            final int finalVisited_count = visited_count[0];
            final int finalTc = tc[0];
            final int finalSrc = src[0];
            final int finalPc = pc[0];
            final int finalNv = nv[0];
            final int finalSchedule_days = schedule_days[0];
            final String finalTeam_hirarchy3 = team_hirarchy[0];
            final String finalLevel2 = level[0];
            final int finalTmc = tmc[0];
            final int finalCtc = ctc[0];
            final int finalBc = bc[0];
            final int finalDc = dc[0];
            final long finalParent_target_sec = secondary_target[0];
            final long finalParent_sec_ach = secondary_ach[0];
            final long finalParent_target_pri = primary_target[0];
            final long finalParent_primary_ach = primary_ach[0];
            final int finalUser_id = user_id[0];
            final int finalParent_green_call_count = green_call_count[0];
            final int finalTotal_working_days = total_working_days[0];
            final int finalFocus_target = focus_target[0];
            final int finalFocus_achieved_qty = focus_achieved_qty[0];
            final int finalFocus_achieved_value = focus_achieved_value[0];
            final int finalSq = sq[0];
            final int finalUo = uo[0];
            final double finalRuq = ruq[0];
            final Double finalUoq = uoq[0];
            final Double finalUsruq = usruq[0];
            final Double finalFaruq = faruq[0];
            final Double finalFtruq = ftruq[0];
            final String finalTeam_hirarchy = team_hirarchy[0];


           //Setting the data to the child team and member recycler views
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        teamCards.clear();
                        // Child teams are those whose parent_id is team_id and whose active column
                        // holds the text 'true', joined to their report for the exact range.
                        // Children with no row in that range drop out because of the tr.start_date
                        // filter.
                        String query = "SELECT t.name, tr.ctc, tr.bc, tr.dc, tr.tmc, u.mobilenumber, tr.sa, tr.st, tr.pa, tr.pt, " +
                                "tr.sd, tr.vc, tl.name, tr.team_id, tr.tc, t.user_id, tr.total_working_days, tr.src " +
                                "FROM crm_team AS" +
                                " t LEFT JOIN res_users AS u ON u.id = t.user_id LEFT JOIN team_reports as tr ON tr.team_id = t.id " +
                                "LEFT JOIN team_level as tl ON t.level_id = tl.id WHERE t.parent_id = " + team_id + " and t.active = 'true' and tr.start_date = '" + start_date + "' and tr.end_date = '" + end_date + "'";
                        final Cursor cursor = new SalesTeamDB(context).RawQuery(query);

                        if (cursor.getCount() > 0) {

                            rvChildTeam.setVisibility(View.VISIBLE);
                            tvChildTeamHeading.setVisibility(View.VISIBLE);
                            // teamId remembers the last card's team. A row is skipped only when
                            // its team_id equals the previous row's, so adjacent duplicates from
                            // the joins collapse into one card: ids 4, 4, 7 give two cards.
                            // Non-adjacent repeats would still give separate cards.
                            int teamId = 0;
                            if (cursor.moveToFirst()) {
                                do {
                                    if (teamId != cursor.getInt(13)) {
                                        String team_name = cursor.getString(0);
                                        int ctc = cursor.getInt(1);
                                        int bc = cursor.getInt(2);
                                        int dc = cursor.getInt(3);
                                        int tmc = cursor.getInt(4);
                                        String mobile_number = cursor.getString(5);
                                        long sec_ach = cursor.getInt(6);
                                        long sec_target = cursor.getInt(7);
                                        long pri_ach = cursor.getInt(8);
                                        long pri_target = cursor.getInt(9);
                                        int schedule_days = cursor.getInt(10);
                                        int visited_count = cursor.getInt(11);
                                        String level = cursor.getString(12);
                                        teamId = cursor.getInt(13);
                                        int tc = cursor.getInt(14);
                                        int userId = cursor.getInt(15);
                                        int total_working_days = cursor.getInt(16);
                                        int src = cursor.getInt(17);

                                        // Every child card gets the parent's full hierarchy string
                                        // and the current frequency, so a card opened from here
                                        // can continue the same hierarchy and period.
                                        teamCards.add(new ChildTeamModel(team_name, mobile_number, sec_ach, sec_target, pri_ach, pri_target, visited_count, tmc, dc, bc, ctc, schedule_days, teamId, level, frequency, finalTeam_hirarchy, tc, userId, total_working_days, src));


                                    }

                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                        } else {
                            cursor.close();
                            rvChildTeam.setVisibility(View.GONE);
                            tvChildTeamHeading.setVisibility(View.GONE);

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //Fetching the members of the team to show in to list
                    try {

                        memberCards.clear();
                        // Active users of this team (sale_team_id = team_id), joined to their
                        // member_reports row for the exact range and to their role name. Members
                        // without a report row in the range are left out. mr.tc appears at both
                        // index 2 and index 14.
                        String query = "SELECT u.user_name,u.mobilenumber, mr.tc, mr.dc, mr.bc, mr.nrc, mr.st, mr.sa, mr.pt, mr.pa, mr.sd, mr.vc, r.name, mr.member_id, mr.tc, mr.gcc, mr.present, mr.leave, mr.absent, mr.weekly_off, mr.total_working_days, u.user_datas, mr.src, mr.pc, mr.nv, mr.focus_target, mr.focus_achieved_value, mr.focus_achieved_qty, mr.sq, mr.uo, mr.uoq, mr.ruq, mr.usruq, mr.faruq, mr.ftruq, mr.mt, u.attendace_lat, u.attendace_long, mr.tertiary_target, mr.tertiary_ach, mr.secondary_target  FROM res_users AS u LEFT JOIN member_reports AS mr ON mr.member_id = u.id LEFT JOIN res_role AS r ON u.role_id = r.id WHERE u.sale_team_id = " + team_id + " and u.active = 'true' and mr.start_date = '" + start_date + "' and mr.end_date = '" + end_date + "'";
                        final Cursor c = new ResUsersDB(context).RawQuery(query);
                        if (c.getCount() > 0) {
                            rvTeamMembers.setVisibility(View.VISIBLE);
                            tvTeamMembersHeading.setVisibility(View.VISIBLE);
                            if (c.moveToFirst()) {
                                do {
                                    String name = c.getString(0);
                                    String mobile_number = c.getString(1);
                                    Integer tc;
                                    // tc is boxed as an Integer and unboxed again for the model.
                                    // tc1 below reads the same mr.tc column from index 14.
                                    tc = c.getInt(2);
                                    int dc = c.getInt(3);
                                    int bc = c.getInt(4);
                                    int nc = c.getInt(5);
                                    int st = c.getInt(6);
                                    int sa = c.getInt(7);
                                    int pt = c.getInt(8);
                                    int pa = c.getInt(9);
                                    int sd = c.getInt(10);
                                    int vc = c.getInt(11);
                                    String role = c.getString(12);
                                    int member_id = c.getInt(13);
                                    int tc1 = c.getInt(14);
                                    int gcc = c.getInt(15);
                                    int present = c.getInt(16);
                                    int leave = c.getInt(17);
                                    int absent = c.getInt(18);
                                    int weekly_off = c.getInt(19);
                                    int total_working_days = c.getInt(20);
                                    String datas = c.getString(21);
                                    int src = c.getInt(22);
                                    int pc = c.getInt(23);
                                    int nv = c.getInt(24);
                                    int focus_target = c.getInt(25);
                                    int focus_achieved_value = c.getInt(26);
                                    int focus_achieved_qty = c.getInt(27);
                                    int sq = c.getInt(28);
                                    int uo = c.getInt(29);
                                    double uoq = c.getDouble(30);
                                    double ruq = c.getDouble(31);
                                    double usruq = c.getDouble(32);
                                    double faruq = c.getDouble(33);
                                    double ftruq = c.getDouble(34);
                                    int mt = c.getInt(35);
                                    double lat = c.getDouble(36);
                                    double lng = c.getDouble(37);
                                    int tr_targ = c.getInt(38);
                                    int tr_ach = c.getInt(39);
                                    int sec_targ = c.getInt(40);

                                    // The argument order differs from the read order (sa, st, pa,
                                    // pt, and so on), so the model's constructor signature is what
                                    // decides which field each value fills.
                                    memberCards.add(new TeamMembersModel(name, mobile_number, sa, st, pa, pt, Integer.valueOf(tc), vc, dc, bc, nc, sd, role, frequency, member_id, tc1, datas, team_id, gcc, present, leave, absent, weekly_off, total_working_days, src, pc, nv, focus_target, focus_achieved_qty, focus_achieved_value, sq, uo, uoq, ruq, usruq, faruq, ftruq, mt, lat, lng, tr_targ, tr_ach, sec_targ));

                                } while (c.moveToNext());
                            }
                            c.close();
                        } else {
                            c.close();
                            rvTeamMembers.setVisibility(View.GONE);
                            tvTeamMembersHeading.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Called after both lists are filled, because loadParentTeam sums targets and
                    // achievements from memberCards and teamCards.
                    loadParentTeam(name[0], finalMobile_number, finalParent_sec_ach, finalParent_target_sec,
                            finalParent_primary_ach, finalParent_target_pri, finalVisited_count, finalTc, finalDc, finalBc, finalSchedule_days, finalCtc, finalTmc, finalLevel2, finalTeam_hirarchy3,
                            frequency, finalUser_id, finalParent_green_call_count, start_date, end_date, finalPresent, finalLeave, finalAbsent,
                            finalWeekly_off, finalTotal_working_days, finalSrc, finalPc, finalNv, finalFocus_target,
                            finalFocus_achieved_value, finalFocus_achieved_qty, finalSq, finalUo, finalUoq, finalRuq, finalUsruq, finalFaruq, finalFtruq);

                    //Setting the data to recycler views
                    mTeamAdapter = new TeamAdapter(teamCards, R.layout.card_child_team, getActivity());
                    rvChildTeam.setHasFixedSize(false);
                    rvChildTeam.setNestedScrollingEnabled(false);
                    mTeamLayoutManager = new LinearLayoutManager(getActivity());
                    rvChildTeam.setLayoutManager(mTeamLayoutManager);
                    rvChildTeam.setAdapter(mTeamAdapter);
                    mTeamAdapter.notifyDataSetChanged();

                    mMemberAdapter = new MemberAdapter(memberCards, R.layout.card_team_member, getActivity(), true);
                    rvTeamMembers.setHasFixedSize(false);
                    rvTeamMembers.setNestedScrollingEnabled(false);
                    mMemberLayoutManager = new LinearLayoutManager(getActivity());
                    rvTeamMembers.setLayoutManager(mMemberLayoutManager);
                    rvTeamMembers.setAdapter(mMemberAdapter);
                    mMemberAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //To set the data to parent team
    private void loadParentTeam(final String team_name, final String mobile_number, final long sec_ach, final long sec_target, final long pri_ach, final long pri_target, final int visited_count,
                                final int tc, final int dc, final int bc, final int scheduleDays, final int ctc, final int tmc, final String level, final String team_hirarchy,
                                final String frequency, final int userid, final int Parentgcc, final String start_date, final String end_date
            , int present, int leave, int absent, int weekly_off, int total_working_days, int src, int pc, int nv, int focus_target, int focus_achieved_value,
                                int focus_achieved_qty, int sq, int uo, Double uoq, double ruq, Double usruq, Double faruq, Double ftruq) {
        // Writes the parent header, counters and progress bars on the UI thread. The shown
        // secondary target is the sum over the member and child cards, while the secondary
        // progress uses the report's own sec_ach and sec_target. Primary and tertiary figures come
        // only from member card sums.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tvTeamName.setText(team_name);
                    // The check also catches the text "null" stored in the column. Either case
                    // hides both the number and the phone icon.
                    if (mobile_number != null && !mobile_number.equals("null")) {
                        tvMobile.setText(mobile_number);
                    } else {
                        tvMobile.setVisibility(View.GONE);
                        ivPhone.setVisibility(View.GONE);
                    }
                    // A positive unscheduled order value uo is appended in brackets after the
                    // achievement, both in compact form. Zero or a negative achievement shows "0"
                    // and drops uo.
                    if (sec_ach > 0) {
                        if (uo > 0) {
                            tvSecondaySalesPerformance.setText(CurrencyHelper.getTwoDecimalCompactDisplay(sec_ach) + "(" + CurrencyHelper.getTwoDecimalCompactDisplay(uo) + ")");
                        } else {
                            tvSecondaySalesPerformance.setText(CurrencyHelper.getTwoDecimalCompactDisplay(sec_ach));
                        }
                    } else {
                        tvSecondaySalesPerformance.setText("0");
                    }

                    // Two target sums. secondary_target_member adds each member's
                    // getSecondaryTarget. secondary_target_child adds each member's
                    // getSecondarySalesTarget plus each child team's.
                    int secondary_target_member=0;
                    int secondary_target_child=0;
                    int secondaray_target=0;

                    for(int i=0;i< memberCards.size();i++){
                        secondary_target_member=secondary_target_member+memberCards.get(i).getSecondaryTarget();
                        secondary_target_child=secondary_target_child+memberCards.get(i).getSecondarySalesTarget(); ;
                    }
                    for(int i=0;i<teamCards.size();i++){
                        secondary_target_child=secondary_target_child+(int)teamCards.get(i).getSecondarySalesTarget(); ;
                    }
                    // Display rule: child sum positive gives "child" or "child/member" when the
                    // member sum is also positive; otherwise a positive member sum alone;
                    // otherwise "0". For example, member targets 100 and 200, member sales targets
                    // 50 each and one child team at 400 give child 500 and member 300, shown as
                    // "500/300" in compact form.
                    if(secondary_target_child<=0&&secondary_target_member<=0){
                        tvSecondaySalesTarget.setText("0");
                    }else {

                        if(secondary_target_child>0){
                            secondaray_target=secondary_target_child;
                            String t= CurrencyHelper.getTwoDecimalCompactDisplay(secondaray_target);
                            if(secondary_target_member>0){
                                secondaray_target=secondary_target_member+secondaray_target;
                                t=t+"/"+CurrencyHelper.getTwoDecimalCompactDisplay(secondary_target_member);
                            }
                            tvSecondaySalesTarget.setText(t);
                        }else {
                            secondaray_target=secondaray_target+secondary_target_member;
                            tvSecondaySalesTarget.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(secondaray_target));
                        }
                    }



                    // Primary figures are summed from member cards only. The report's own pa and
                    // pt passed in are not used here.
                    if (ModulesConfig.IsInstalled("module_primary_order", mContext)) {
                        relPrimary.setVisibility(View.VISIBLE);
                        int primaryTarget = 0;
                        int primaryAch = 0;

                        for(int i=0;i<memberCards.size();i++){
                            primaryTarget = primaryTarget + memberCards.get(i).getPrimarysalesTarget();
                            primaryAch = primaryAch + memberCards.get(i).getPrimarySalesPerformance();
                        }

                        tvPrimarySalesPerformance.setText(CurrencyHelper.getTwoDecimalCompactDisplay(primaryAch));
                        tvPrimarySalesTarget.setText(CurrencyHelper.getTwoDecimalCompactDisplay(primaryTarget));
                        // The card sums, not the report row, drive the primary percentage and
                        // color.
                        initProgressPrimary(primaryAch, primaryTarget, scheduleDays);
                    } else {
                        relPrimary.setVisibility(View.GONE);
                    }

                    // Either flag hides order details, order quantity and the targets block.
                    // Values set above remain in the hidden views.
                    if(no_sales || hideScheduleTarget){
                        ordersDetails.setVisibility(View.GONE);
                        orderQtyLayout.setVisibility(View.GONE);
                        layout_targets.setVisibility(View.GONE);
                    }

                    SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                    // Child team members of team_id, looked up again here. Their count becomes the
                    // total-members figure and the divisor for average working days.
                    List<OEDataRow> teamMembers = salesTeamDB.getChildTeamMembers(team_id);

                    if(no_sales){
                        btnAllMembers.setVisibility(View.GONE);
                    }

                    // SingleClickListener wraps the tap that opens the details popup for the
                    // current range and the label currently in tvDate.
                    btnAllMembers.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) {
                            showDetailsPopup(context, team_id, start_date, end_date, frequency, tvDate.getText().toString());
                        }
                    });


                    // Counters follow one rule: a positive value is shown as an integer, and zero
                    // or a negative value shows "0".
                    if (dc > 0) {
                        tvDistributors.setText(Integer.toString(dc));
                    } else {
                        tvDistributors.setText("0");
                    }

                    if (bc > 0) {
                        tvBeats.setText(Integer.toString(bc));
                    } else {
                        tvBeats.setText("0");
                    }

                    // The member count comes from getChildTeamMembers, not from memberCards, so it
                    // can differ from the number of member cards listed below.
                    tvTotalMembers.setText(Integer.toString(teamMembers.size()));

                    tvChildTeam.setText(Integer.toString(ctc));

                    // Without feature_greencall, the green call count, its label and its layout
                    // are all hidden.
                    if (ModulesConfig.IsInstalled("feature_greencall", mContext)){
                        tvGreenCall.setText(Integer.toString(Parentgcc));
                    }else {
                        tvGreenCall.setVisibility(View.GONE);
                        tvGreenCallText.setVisibility(View.GONE);
                        greenCallLayout.setVisibility(View.GONE);
                    }

                    if (sq > 0) {
                        tvSheduleQty.setText(Integer.toString(sq));
                    } else {
                        tvSheduleQty.setText("0");
                    }
                    if (uo > 0) {
                        tvUnschOrder.setText(CurrencyHelper.getTwoDecimalCompactDisplay(uo));
                    } else {
                        tvUnschOrder.setText("0");
                    }

                    // With feature_display_report_uom, the report-unit quantity usruq is shown;
                    // otherwise uoq is shown. longValue() truncates, so 12.9 shows as 12 in
                    // compact form.
                    if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext)) {
                        if (usruq > 0) {
                            tvUnschOrderQty.setText(CurrencyHelper.getTwoDecimalCompactDisplay(usruq.longValue()));
                        } else {
                            tvUnschOrderQty.setText("0");
                        }
                    } else {
                        if (uoq > 0) {
                            tvUnschOrderQty.setText(CurrencyHelper.getTwoDecimalCompactDisplay(uoq.longValue()));
                        } else {
                            tvUnschOrderQty.setText("0");
                        }

                    }

                    // Focus target: with both qty and report-unit features, ftruq; otherwise
                    // focus_target. Focus achieved: with both features, faruq; with qty alone,
                    // focus_achieved_qty; otherwise focus_achieved_value. Without
                    // feature_focus_product, all four focus views are hidden.
                    if (ModulesConfig.IsInstalled("feature_focus_product", mContext)) {

                        if (ModulesConfig.IsInstalled("feature_focus_product_qty", mContext)) {
                            if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext)) {
                                if (ftruq > 0) {
                                    tvFocusTarget.setText(CurrencyHelper.getTwoDecimalCompactDisplay(ftruq.longValue()));
                                } else {
                                    tvFocusTarget.setText("0");
                                }

                            } else {
                                if (focus_target > 0) {
                                    tvFocusTarget.setText(CurrencyHelper.getTwoDecimalCompactDisplay(focus_target));
                                } else {
                                    tvFocusTarget.setText("0");
                                }
                            }

                        } else {
                            if (focus_target > 0) {
                                tvFocusTarget.setText(CurrencyHelper.getTwoDecimalCompactDisplay(focus_target));
                            } else {
                                tvFocusTarget.setText("0");
                            }
                        }

                        if (ModulesConfig.IsInstalled("feature_focus_product_qty", mContext)) {
                            if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext)) {
                                if (faruq > 0) {
                                    tvFocusAchieved.setText(CurrencyHelper.getTwoDecimalCompactDisplay(faruq.longValue()));
                                } else {
                                    tvFocusAchieved.setText("0");
                                }

                            } else {
                                if (focus_achieved_qty > 0) {
                                    tvFocusAchieved.setText(CurrencyHelper.getTwoDecimalCompactDisplay(focus_achieved_qty));
                                } else {
                                    tvFocusAchieved.setText("0");
                                }
                            }

                        } else {
                            if (focus_achieved_value > 0) {
                                tvFocusAchieved.setText(CurrencyHelper.getTwoDecimalCompactDisplay(focus_achieved_value));
                            } else {
                                tvFocusAchieved.setText("0");
                            }
                        }

                    } else {
                        tvFocusTarget.setVisibility(View.GONE);
                        tvFocusTargetText.setVisibility(View.GONE);
                        tvFocusAchieved.setVisibility(View.GONE);
                        tvFocusAchievedText.setVisibility(View.GONE);
                    }


                    if (present > 0) {
                        tvPresent.setText(Integer.toString(present));
                    } else {
                        tvPresent.setText("0");
                    }

                    if (visited_count > 0) {
                        tvVisitedCount.setText(Integer.toString(visited_count));
                    } else {
                        tvVisitedCount.setText("0");
                    }

                    if (nv > 0) {
                        tvNotVisited.setText(Integer.toString(nv));
                    } else {
                        tvNotVisited.setText("0");
                    }

                    // tvTotalCount shows src, the same value initProgressCoverage below uses as
                    // its denominator.
                    if (src > 0) {
                        tvTotalCount.setText(Integer.toString(src));
                    } else {
                        tvTotalCount.setText("0");
                    }

                    if (pc > 0) {
                        tvProductiveCall.setText(Integer.toString(pc));
                    } else {
                        tvProductiveCall.setText("0");
                    }

                    if (leave > 0) {
                        tvLeave.setText(Integer.toString(leave));
                    } else {
                        tvLeave.setText("0");
                    }

                    if (absent > 0) {
                        tvAbsent.setText(Integer.toString(absent));
                    } else {
                        tvAbsent.setText("0");
                    }

                    if (weekly_off > 0) {
                        tvWeeklyOff.setText(Integer.toString(weekly_off));
                    } else {
                        tvWeeklyOff.setText("0");
                    }

                    // Average working days per member using integer division: 52 total over 4
                    // members gives 13, and 10 over 4 gives 2. With no members or no days, it
                    // shows "0" and avoids dividing by zero.
                    if (total_working_days > 0 && teamMembers.size() > 0) {
                        tvtotalWorkingDays.setText(Integer.toString(total_working_days / teamMembers.size()));
                    } else {
                        tvtotalWorkingDays.setText("0");
                    }

                    // A null level name from the join hides the level button instead of showing
                    // empty text.
                    tvTeamHirarchy.setText(team_hirarchy);
                    if (level != null) {
                        btnRegional.setVisibility(View.VISIBLE);
                        btnRegional.setText(level);

                    } else {
                        btnRegional.setVisibility(View.GONE);
                    }
                    // With report units, the scheduled-quantity views give way to the
                    // recommended-unit block, which shows ruq rounded to 2 decimals by
                    // MathHelper.round.
                    if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext)) {
                        tvSheduleQty.setVisibility(View.GONE);
                        tvSheduleQtyText.setVisibility(View.GONE);
                        recommended_uom.setVisibility(View.VISIBLE);
                        if (ruq > 0) {
                            tvRuq.setText(MathHelper.round(ruq, 2).toString());
                        } else {
                            tvRuq.setText("0");
                        }
                    } else {
                        recommended_uom.setVisibility(View.GONE);
                    }

                    // The long report figures are cast to int before the percentage math in
                    // initProgressSecondary.
                    initProgressSecondary((int) sec_ach, (int) sec_target, scheduleDays);
                    // Coverage is visited_count over src. For example, 45 visited of 60 shows
                    // "75%".
                    initProgressCoverage(src, visited_count);
                    // Plan completion is scheduleDays over total_working_days. The member count is
                    // passed along as the third argument.
                    initPlan(scheduleDays, total_working_days, teamMembers.size());

                    // Tertiary target and achievement are summed from member cards. The
                    // scheduleDays argument is given as 0.
                    if (ModulesConfig.IsInstalled("module_tertiary_order", mContext)) {
                        relTertiary.setVisibility(View.VISIBLE);
                        int terTarget = 0;
                        int terAch = 0;
                        for (int i = 0; i < memberCards.size(); i++) {
                            terTarget = terTarget + memberCards.get(i).getTerTarget();
                            terAch = terAch + memberCards.get(i).getTerAch();
                        }
                        tvTertiarySalesPerformance.setText(CurrencyHelper.getTwoDecimalCompactDisplay(terAch));
                        tvTertiarySalesTarget.setText(CurrencyHelper.getTwoDecimalCompactDisplay(terTarget));
                        initProgressTertiary(terAch, terTarget, 0);
                    } else {
                        relTertiary.setVisibility(View.GONE);
                    }


                    // Statistics start collapsed on every load. The top sales layout toggles them,
                    // switches the text between "Show Details" and "Hide Details" and rotates the
                    // arrow by 180 degrees.
                    layoutTeamStats.setVisibility(View.GONE);
                    topSaleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (layoutTeamStats.getVisibility() == View.VISIBLE) {
                                layoutTeamStats.setVisibility(View.GONE);
                                tvViewMore.setText("Show Details");
                                ivViewMenu.setRotation(0);
                            } else {
                                layoutTeamStats.setVisibility(View.VISIBLE);
                                tvViewMore.setText("Hide Details");
                                ivViewMenu.setRotation(180);
                            }
                        }
                    });

                    // Opens MonthlyPlan for this team as a child fragment through the main
                    // activity.
                    layoutPlan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("team_id", team_id);
                            new AppScope(context).main().startChildFragment(new MonthlyPlan(), bundle, true);
                        }
                    });
                    btnAnalysis.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("team_id", team_id);
                            bundle.putInt("member_id", userid);
                            bundle.putBoolean("call_from_team", true);
                            List<OEDataRow> applicationDataRows = null;
                            try {
                                applicationDataRows = new ApplicationDB(mContext).select();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // If the first application row's config_json has an "analysis" key,
                            // CustomAnalysisPage opens. Otherwise no_sales selects
                            // NoSaleAnalyticsFragment or AnalyticsFragment. All three receive
                            // team_id, the lead's user id as member_id, and call_from_team set to
                            // true.
                            if (applicationDataRows != null && applicationDataRows.size() > 0 && applicationDataRows.get(0).hasField("config_json") && applicationDataRows.get(0).getJSON("config_json").has("analysis")) {
                                new AppScope(mContext).main().startChildFragment(new CustomAnalysisPage(), bundle, true);
                            } else {
                                if (no_sales) {
                                    new AppScope(context).main().startChildFragment(new NoSaleAnalyticsFragment(), bundle, true);
                                } else {
                                    new AppScope(mContext).main().startChildFragment(new AnalyticsFragment(), bundle, true);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }



    //Showing the popup details of the individual components
    private void showDetailsPopup(final Context ctx, final int team_id, final String
            start_date, final String end_date, final String frequency, final String heading) {

        // Popup with four actions: all members, member summary, team summary and collection
        // analysis. While it is open, the main frame's foreground alpha is 220, which dims the
        // screen. Each action dismisses the popup, and the dismiss listener sets the alpha back to
        // 0 however the popup closes.
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.team_details_popup, null);
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button btn_member_details = (Button) customView.findViewById(R.id.member_summary);
        Button btn_team_details = (Button) customView.findViewById(R.id.team_summary);
        Button btn_all_members = (Button) customView.findViewById(R.id.all_members);
        Button btn_collection_analysis = (Button) customView.findViewById(R.id.collection_analysis);

        btn_all_members.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("team_id", team_id);
                    bundle.putString("start_date", start_date);
                    bundle.putString("end_date", end_date);
                    bundle.putString("frequency", frequency);
                    // The heading passed on is tvDate's current text, which is the label of the
                    // period being shown.
                    bundle.putString("heading", tvDate.getText().toString());
                    new AppScope(ctx).main().startChildFragment(new TeamMembers(), bundle, true);
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btn_member_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Both summary activities receive the same range, team_id and frequency as
                    // this screen, so they show the same period.
                    Intent intent = new Intent(getActivity(), MemberSummaryActivity.class);
                    intent.putExtra("start_date", start_date);
                    intent.putExtra("end_date", end_date);
                    intent.putExtra("team_id", team_id);
                    intent.putExtra("frequency", frequency);
                    startActivity(intent);
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btn_team_details.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), TeamSummaryActivity.class);
                    intent.putExtra("start_date", start_date);
                    intent.putExtra("end_date", end_date);
                    intent.putExtra("team_id", team_id);
                    intent.putExtra("frequency", frequency);
                    startActivity(intent);
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btn_collection_analysis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("team_id", team_id);
                    // This action does not reset the alpha itself; the dismiss listener set below
                    // does it when dismiss() runs.
                    new AppScope(ctx).main().startChildFragment(new CollectionAnalysis(), bundle, true);
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button dismissButton = (Button) customView.findViewById(R.id.cancelNumButton);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        // A focusable popup receives key events, so Back dismisses it and fires the same dismiss
        // listener.
        popupWindow.setFocusable(true);
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // showAtLocation is posted to the drawer layout's queue, so it runs on the UI thread after
        // the current work and anchors the popup to that layout's window.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    //To show the progress of planning
    private void initPlan(int update_in_monthly_plan, int total_working_days, int size) {
        // Sets tvPlan to plan completion as a whole percentage, capped at 100. The third argument
        // is not part of the calculation.
        try {
            String per = "100%";
            float closure = 0;
            if (total_working_days > 0) {
                // The division is done in int before it is stored as a float: 18 of 24 days gives
                // 1800/24 = 75, and 7 of 24 gives 29 (not 29.17).
                closure = (update_in_monthly_plan * 100 / total_working_days);

            }
            // Over-completion is capped, so 30 of 24 days shows "100%". A zero or negative result,
            // or zero working days, shows "0%".
            if (closure >= 100) {
                per = "100%";
            } else if (closure > 0) {
                per = (int) closure + "%";
            } else {
                per = "0%";
            }
            tvPlan.setText(per);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //To show the progress of primary sales
    private void initProgressPrimary(int primaryAch, int primaryTarget, int scheduleDays) {

        // Percentage is achievement times 100 divided by target in int arithmetic: 60 of 80 gives
        // 75. The product stays in int range only while the achievement is at most 21474836.
        if (primaryTarget > 0 && primaryAch > 0) {

            int amount = (primaryAch * 100) / primaryTarget;
            String amt = Math.round(amount) + "%";
            tvPrimarySalesPercentage.setText(amt);
            progressPrimarySales.setProgress(amount);
        } else {
            tvPrimarySalesPercentage.setText("0%");
            progressPrimarySales.setProgress(0);
        }

        // Color bands: at least 75% of target is green, above 50% is yellow, and the rest is red.
        // 60 of 100 is yellow and 75 of 100 is green. They tint the percentage text, the bar and
        // the achievement text together.
        if (primaryTarget > 0 && primaryAch > 0) {
            int fair = primaryAch;
            if (fair >= 0.75 * primaryTarget) {
                tvPrimarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                progressPrimarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorGreen)));
                tvPrimarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));

            } else if (fair > 0.5 * primaryTarget) {
                tvPrimarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                progressPrimarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorYellow)));
                tvPrimarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));

            } else {
                tvPrimarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                progressPrimarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorRed)));
                tvPrimarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
        } else {
            // With no target or no achievement, the bar and percentage return to 0 with the
            // neutral progress-bar color, while the achievement text turns red.
            tvPrimarySalesPercentage.setText("0%");
            tvPrimarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
            progressPrimarySales.setProgress(0);
            progressPrimarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorProgressBar)));
            tvPrimarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));


        }

    }

    //To show the progress of tertiary sales
    private void initProgressTertiary(int teraAch, int terTarget, int scheduleDays) {

        // Same percentage and color rules as initProgressPrimary, applied to the tertiary views.
        // scheduleDays is not used in the result.
        if (terTarget > 0 && teraAch > 0) {

            int amount = (teraAch * 100) / terTarget;
            String amt = Math.round(amount) + "%";
            tvTertiarySalesPercentage.setText(amt);
            progressTertiarySales.setProgress(amount);
        } else {
            tvTertiarySalesPercentage.setText("0%");
            progressTertiarySales.setProgress(0);
        }

        if (terTarget > 0 && teraAch > 0) {
            int fair = teraAch;
            if (fair >= 0.75 * terTarget) {
                tvTertiarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                progressTertiarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorGreen)));
                tvTertiarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));

            } else if (fair > 0.5 * terTarget) {
                tvTertiarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                progressTertiarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorYellow)));
                tvTertiarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));

            } else {

                tvTertiarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                progressTertiarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorRed)));
                tvTertiarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
        } else {
            tvTertiarySalesPercentage.setText("0%");
            tvTertiarySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
            progressTertiarySales.setProgress(0);
            progressTertiarySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorProgressBar)));
            tvTertiarySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }

    }

    //To show the progress of secondary sales
    private void initProgressSecondary(int sa, int st, int scheduleDays) {

        // Same percentage and color bands as primary, applied to the secondary views. For example,
        // sa 40 of st 100 gives "40%" in red.
        if (st > 0 && sa > 0) {

            int amount = (sa * 100) / st;
            String amt = Math.round(amount) + "%";
            tvSecondaySalesPercentage.setText(amt);
            progressSecondaySales.setProgress(amount);
        } else {
            tvSecondaySalesPercentage.setText("0%");
            progressSecondaySales.setProgress(0);
        }

        if (st > 0 && sa > 0) {
            int fair = sa;
            int good = Math.round((scheduleDays != 0 ? Math.round(st / scheduleDays) : 0.0F) * scheduleDays);
            if (fair >= 0.75 * st) {
                tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                progressSecondaySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorGreen)));
                tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));

            } else if (fair > 0.5 * st) {
                tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                progressSecondaySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorYellow)));
                tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));

            } else {

                tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                progressSecondaySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorRed)));
                tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
        } else {
            tvSecondaySalesPercentage.setText("0%");
            tvSecondaySalesPercentage.setTextColor(mContext.getResources().getColor(R.color.colorProgressBar));
            progressSecondaySales.setProgress(0);
            progressSecondaySales.setProgressTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorProgressBar)));
            tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));


        }
    }

    //To show the coverage progress
    private void initProgressCoverage(int tmc, int vc) {
        // Coverage is vc times 100 divided by tmc in int arithmetic. Results of 100 or more keep
        // the initial "100%", so 70 visited of 60 shows "100%". Results of 1 to 99 show as they
        // are.
        String coverage = "100%";
        if (tmc > 0 && vc > 0) {
            long cov = Math.round((double) (vc * 100 / tmc));
            if (cov < 100) {
                if (cov > 0) {
                    coverage = cov + "%";
                } else {
                    coverage = "0%";
                }
            }
            tvCoverage.setText(coverage);

        } else if (tmc == 0 && vc > 0) {
            tvCoverage.setText("100%");
        } else {
            tvCoverage.setText("0%");
        }
    }

    //Going to the next day or period
    private void frequencyNext() throws Exception {

        // Moves the shown period one step forward according to the stored frequency and reloads.
        // Today mode advances the day. Weekly and Monthly follow the current row's next_id link,
        // or show "Period not Found" when the row or link is absent. A null stored frequency
        // throws on the first equals call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM");
        String frequency = mPref.getString("frequency", null);
        if (frequency.equals("Today")) {
            // cal is lenient, so moving past the month's last day rolls over: day 31 plus one in a
            // 31-day month becomes day 1 of the next month. date, year and month are then read
            // back from cal.
            date = date + 1;
            cal.set(year, month, date);

            date = cal.get(Calendar.DAY_OF_MONTH);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);

            // Local month and year strings describe the actual today and shadow the fields. The
            // range below therefore uses this.month and this.year, where this.month is 0-based.
            Calendar cd = Calendar.getInstance();
            int dayo = cd.get(Calendar.DAY_OF_MONTH);
            String month = simpleDateFormat.format(cd.getTime());
            String year = String.valueOf(cd.get(Calendar.YEAR));
            String expectedDate;
            String currentDate;

            if (date < 10) {
                currentDate = "0" + dayo + " " + month + " " + year;
                // this.month of 9 or more means months 10 to 12, which need no padding. Month
                // index 2 becomes "-03-".
                if (this.month >= 9) {
                    start_date = this.year + "-" + (this.month + 1) + "-0" + date;
                    end_date = this.year + "-" + (this.month + 1) + "-0" + date;
                } else {
                    start_date = this.year + "-0" + (this.month + 1) + "-0" + date;
                    end_date = this.year + "-0" + (this.month + 1) + "-0" + date;
                }
                // The label is built from the stepped date using the first three letters of
                // OEDate's full month name.
                expectedDate = "0" + date + " " + OEDate.getMonthFullName(this.month).substring(0, 3) + " " + this.year;
            } else {
                currentDate = dayo + " " + month + " " + year;
                if (this.month >= 9) {
                    start_date = this.year + "-" + (this.month + 1) + "-" + date;
                    end_date = this.year + "-" + (this.month + 1) + "-" + date;
                } else {
                    start_date = this.year + "-0" + (this.month + 1) + "-" + date;
                    end_date = this.year + "-0" + (this.month + 1) + "-" + date;
                }
                expectedDate = date + " " + OEDate.getMonthFullName(this.month).substring(0, 3) + " " + this.year;
            }

            // The label says " : Today" only when the stepped day equals the actual today;
            // otherwise it says " : Daily".
            if (expectedDate.equals(currentDate)) {
                tvDate.setText(expectedDate + " : Today");
            } else {
                tvDate.setText(expectedDate + " : Daily");

            }

            getTeamDetail(frequency, start_date, end_date);

        } else if (frequency.equals("Weekly")) {
            OEDataRow oeDataRow = new JcPeriodDB(mContext).select(period_id);
            if (oeDataRow != null && oeDataRow.hasField("next_id")) {
                // period_id is moved to the next period before its row is read, so the next tap
                // continues from there.
                period_id = oeDataRow.getM2ORecord("next_id").getID();
                OEDataRow nextPeriodRow = oeDataRow.getM2ORecord("next_id").browse();
                tvDate.setText(nextPeriodRow.getString("name"));
                start_date = nextPeriodRow.getString("start_date");
                end_date = nextPeriodRow.getString("end_date");
                getTeamDetail(frequency, start_date, end_date);
            } else
                BaseFragment.ShowAlertDialog(mContext, "Period not Found", "Next period not Found");

        } else if (frequency.equals("Monthly")) {
            OEDataRow oeDataRow = new JcPeriodDB(mContext).select(period_id);
            if (oeDataRow != null && oeDataRow.hasField("next_id")) {
                period_id = oeDataRow.getM2ORecord("next_id").getID();
                OEDataRow nextPeriodRow = oeDataRow.getM2ORecord("next_id").browse();
                tvDate.setText(nextPeriodRow.getString("name"));
                start_date = nextPeriodRow.getString("start_date");
                end_date = nextPeriodRow.getString("end_date");
                getTeamDetail(frequency, start_date, end_date);
            } else {
                BaseFragment.ShowAlertDialog(mContext, "Period not Found", "Next period not Found");

            }

        }
    }

    //Going to the previous day or period
    private void frequencyPrevious() throws Exception {

        // Moves the shown period one step back. Today mode goes back one day. Weekly and Monthly
        // follow prev_id, but only while the current row is not at max_period_id; at that bound
        // nothing happens and no message is shown.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM");
        String frequency = mPref.getString("frequency", null);
        if (frequency != null && frequency.equals("Today")) {

            // day 0 is normalized by cal to the last day of the previous month, so going back from
            // day 1 of a month shows that month's final day.
            date = date - 1;
            cal.set(year, month, date);

            date = cal.get(Calendar.DAY_OF_MONTH);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            Calendar cd = Calendar.getInstance();
            int dayo = cd.get(Calendar.DAY_OF_MONTH);
            String month1 = simpleDateFormat.format(cd.getTime());
            String year1 = String.valueOf(cd.get(Calendar.YEAR));


            String currentDate;
            String expectedDate;

            if (date < 10) {
                currentDate = "0" + date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;

                // The month for the key is read from cal again and made 1-based, so the padding
                // rule matches the one onCreateView uses.
                int mn1 = cal.get(Calendar.MONTH) + 1;
                if (mn1 >= 10) {
                    start_date = year + "-" + mn1 + "-0" + date;

                } else {
                    start_date = year + "-0" + mn1 + "-0" + date;

                }
                end_date = start_date;
            } else {
                currentDate = date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
                int mn1 = cal.get(Calendar.MONTH) + 1;

                if (mn1 >= 10) {
                    start_date = year + "-" + mn1 + "-" + date;

                } else {
                    start_date = year + "-0" + mn1 + "-" + date;

                }
                end_date = start_date;
            }

            // Today's label form, with its own zero padding, used to decide between " : Today" and
            // " : Daily".
            expectedDate = (dayo < 10 ? "0" + dayo : "" + dayo) + " " + month1 + " " + year1;

            if (currentDate.equals(expectedDate)) {
                tvDate.setText(currentDate + " : Today");
            } else {

                tvDate.setText(currentDate + " : Daily");
            }

            // end_date was set equal to start_date above, so passing start_date twice queries the
            // same single day.
            getTeamDetail(frequency, start_date, start_date);

        } else if (frequency != null && frequency.equals("Weekly")) {
            OEDataRow oeDataRow = new JcPeriodDB(mContext).select(period_id);
            // For weeks, the bound is the month the week belongs to: once the current week's
            // month_id equals max_period_id, going back stops.
            if (oeDataRow != null && oeDataRow.hasField("month_id") && oeDataRow.getM2ORecord("month_id").getID() != max_period_id) {
                if (oeDataRow.hasField("prev_id")) {
                    period_id = oeDataRow.getM2ORecord("prev_id").getID();
                    OEDataRow prevPeriodRow = oeDataRow.getM2ORecord("prev_id").browse();
                    tvDate.setText(prevPeriodRow.getString("name"));
                    start_date = prevPeriodRow.getString("start_date");
                    end_date = prevPeriodRow.getString("end_date");
                    getTeamDetail(frequency, start_date, end_date);
                } else {
                    BaseFragment.ShowAlertDialog(mContext, "Period not Found", "Previous period not Found");

                }
            }
        } else if (frequency != null && frequency.equals("Monthly")) {
            OEDataRow oeDataRow = new JcPeriodDB(mContext).select(period_id);
            // For months, the bound is the month row's own id.
            if (oeDataRow != null && oeDataRow.hasField("id") && oeDataRow.getInt("id") != max_period_id) {

                if (oeDataRow.hasField("prev_id")) {
                    period_id = oeDataRow.getM2ORecord("prev_id").getID();
                    OEDataRow prevPeriodRow = oeDataRow.getM2ORecord("prev_id").browse();
                    tvDate.setText(prevPeriodRow.getString("name"));
                    start_date = prevPeriodRow.getString("start_date");
                    end_date = prevPeriodRow.getString("end_date");
                    getTeamDetail(frequency, start_date, end_date);
                } else {
                    BaseFragment.ShowAlertDialog(mContext, "Period not Found", "Previous period not Found");

                }
            }
        }
    }

    /**
     * Supplies a SalesTeamDB for the given context as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SalesTeamDB(context);
    }

    /**
     * Title shown for this fragment.
     */
    @Override
    protected String setFragmentTitle() {
        return "HOME";
    }

    /**
     * This fragment contributes no drawer menu items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


    @Override
    public void onLocationSelected(LatLng location) throws Exception {
    }

    /**
     * Popup for choosing Daily ("Today"), Weekly or Monthly. The stored choice is highlighted on
     * open. Each icon and button saves its choice with commit, closes the popup and calls
     * changeFrequency, which resets the range to the current day or period.
     */
    public void ShowFrequencyPopup() {


        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.popup_frequency, null);

        Typeface openSans_semibold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-SemiBold.ttf");

        final TextView tvFilter = (TextView) customView.findViewById(R.id.tvFilter);
        final TextView tvDefault = (TextView) customView.findViewById(R.id.tvDefault);
        final Button btnDaily = (Button) customView.findViewById(R.id.btnDaily);
        final Button btnWeeekly = (Button) customView.findViewById(R.id.btnWeekly);
        final Button btnMonthly = (Button) customView.findViewById(R.id.btnMonthly);
        final ImageView ivDaily = (ImageView) customView.findViewById(R.id.ivDaily);
        final ImageView ivWeekly = (ImageView) customView.findViewById(R.id.ivWeekly);
        final ImageView ivMonthly = (ImageView) customView.findViewById(R.id.ivMonthly);

        tvFilter.setTypeface(openSans_semibold);
        tvDefault.setTypeface(openSans_semibold);
        btnDaily.setTypeface(openSans_semibold);
        btnWeeekly.setTypeface(openSans_semibold);
        btnMonthly.setTypeface(openSans_semibold);

        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        String freq = "Today";

        try {
            // The "Today" default is replaced by the stored value, which is null when nothing was
            // saved. In that case nothing is highlighted.
            freq = mPref.getString("frequency", null);
        } catch (Exception e) {

        }


        // An empty stored value is treated as Today: tvDate is set to the plain text "Today" and
        // Daily is highlighted.
        if (freq != null && freq.isEmpty()) {
            tvDate.setText("Today");
            ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (freq != null && freq.equals("Today")) {
            ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (freq != null && freq.equals("Weekly")) {
            ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnWeeekly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnWeeekly.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (freq != null && freq.equals("Monthly")) {
            ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnMonthly.setTextColor(getResources().getColor(R.color.colorWhite));
        }

        // The icon handlers mirror the button handlers below. Each resets the other two icons to
        // the unselected image and the other two buttons to the outlined style.
        ivDaily.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));

                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));
                btnWeeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeeekly.setTextColor(getResources().getColor(R.color.colorPrimary));
                btnMonthly.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));

                editor.putString("frequency", "Today");
                // commit writes synchronously, so the next navigation tap reads the new frequency
                // from mPref.
                editor.commit();
                popupWindow.dismiss();
                changeFrequency("Today");
            }
        });
        ivWeekly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnWeeekly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnWeeekly.setTextColor(getResources().getColor(R.color.colorWhite));
                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));
                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorPrimary));

                // The field is updated as well as the preference, so code that reads frequency
                // directly sees the same value.
                frequency = "Weekly";

                editor.putString("frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);
            }
        });
        ivMonthly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorWhite));
                btnWeeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeeekly.setTextColor(getResources().getColor(R.color.colorPrimary));
                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Monthly";

                editor.putString("frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);
            }
        });
        btnDaily.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));

                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));
                btnWeeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeeekly.setTextColor(getResources().getColor(R.color.colorPrimary));
                btnMonthly.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));

                frequency = "Today";

                editor.putString("frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);
            }
        });
        btnWeeekly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnWeeekly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnWeeekly.setTextColor(getResources().getColor(R.color.colorWhite));
                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));
                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Weekly";

                editor.putString("frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);
            }
        });
        btnMonthly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorWhite));
                btnWeeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeeekly.setTextColor(getResources().getColor(R.color.colorPrimary));
                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Monthly";

                editor.putString("frequency", frequency);
                editor.commit();
                popupWindow.dismiss();
                changeFrequency(frequency);
            }
        });

        // Clears the foreground dimming whenever this popup closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // This popup resets the main frame's foreground alpha to 0 before showing, so it appears
        // without dimming, and posts the show to the drawer layout's queue.
        final MainActivity main = new AppScope(getActivity()).main();
        main.mainframe.getForeground().setAlpha(0);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Resets the shown period to the current day, week or month for the given frequency, then
     * reloads with getTeamDetail. The fields date, month, year and cal are set back to today, so
     * later next and previous steps start from the current day.
     */
    private void changeFrequency(String frequency) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM");
            Calendar cd = Calendar.getInstance();
            int day = cd.get(Calendar.DAY_OF_MONTH);
            int mon = cd.get(Calendar.MONTH) + 1;
            String month = simpleDateFormat.format(cd.getTime());
            String year = String.valueOf(cd.get(Calendar.YEAR));
            // Local month and year strings shadow the fields. this.month and this.year receive the
            // 0-based month and the year, and cal is moved to today.
            date = cd.get(Calendar.DAY_OF_MONTH);
            month = simpleDateFormat.format(cd.getTime());
            this.month = cd.get(Calendar.MONTH);
            this.year = cd.get(Calendar.YEAR);
            cal.set(this.year, this.month, date);
            if (frequency.equals("Today")) {
                // Same padding as onCreateView, based on the 1-based mon: day 7 of month 9 gives
                // "<year>-09-07".
                if (day >= 10) {
                    if (mon >= 10) {
                        start_date = this.year + "-" + mon + "-" + day;
                        end_date = this.year + "-" + mon + "-" + day;

                    } else {
                        start_date = this.year + "-0" + mon + "-" + day;
                        end_date = this.year + "-0" + mon + "-" + day;


                    }
                } else {

                    if (mon >= 10) {
                        start_date = this.year + "-" + mon + "-" + "0" + day;
                        end_date = this.year + "-" + mon + "-" + "0" + day;


                    } else {
                        start_date = this.year + "-0" + mon + "-" + "0" + day;
                        end_date = this.year + "-0" + mon + "-" + "0" + day;


                    }

                }

                // The Today label is rebuilt with the day padded to two digits and always marked "
                // : Today".
                tvDate.setText((day < 10 ? "0" + day : "" + day) + " " + month + " " + year + " : Today");
            } else if (frequency.equals("Weekly")) {
                // Weekly and Monthly take the current period id from JcPeriodDB, which replaces
                // any period reached by earlier next or previous steps.
                period_id = JcPeriodDB.getPeriodId(mContext);
                JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                OEDataRow oeDataRow = jcPeriodDB.select(period_id);
                tvDate.setText(oeDataRow.getString("name"));
                start_date = oeDataRow.getString("start_date");
                end_date = oeDataRow.getString("end_date");

            } else if (frequency.equals("Monthly")) {
                period_id = JcPeriodDB.getMonthPeriodId(mContext);

                JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                OEDataRow oeDataRow = jcPeriodDB.select(period_id);
                tvDate.setText(oeDataRow.getString("name"));
                start_date = oeDataRow.getString("start_date");
                end_date = oeDataRow.getString("end_date");

            }
            // Reloads from stored rows when they exist for the new range; otherwise it fetches
            // them first.
            getTeamDetail(frequency, start_date, end_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the team data for the current period
     */
    private void refreshTeam() {
        try {
            // Only the frequency is reread. start_date and end_date keep whatever the last
            // navigation or frequency change set.
            String frequency = mPref.getString("frequency", null);
            loadTeam(frequency, start_date, end_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
