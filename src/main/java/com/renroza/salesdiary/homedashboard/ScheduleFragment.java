package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.GridView.TwoWayGridView;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.homedashboard.adapters.DeliveryPlanAdapter;
import com.renroza.salesdiary.homedashboard.adapters.PrimarySalesAdapter;
import com.renroza.salesdiary.homedashboard.models.FocusProductModel;
import com.renroza.salesdiary.homedashboard.models.PriorityProductsModel;
import com.renroza.salesdiary.homedashboard.models.SecondarySalesModel;
import com.renroza.salesdiary.homedashboard.models.SuggestionModel;
import com.renroza.salesdiary.util.PreferenceManager;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.yalantis.phoenix.PullToRefreshView;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.eazegraph.lib.charts.PieChart;

/**
 * Fragment for the dashboard schedule screen. Most fields are view references and cached list
 * data. The two static helpers use no instance state, so they can run without the fragment being
 * attached.
 */
public class ScheduleFragment extends BaseFragment {

    private OEDataRow vansale_data;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Starts as an empty list rather than null, so it can be iterated before any beats are loaded.
     */
    public List<OEDataRow> mBeatList = new ArrayList<>();

    PreferenceManager mPref;
    OEUser userdata = null;
    RoundCornerProgressBar progressPrimaryUserSales;
    TextView txvMonthPerformance;
    LinearLayout firstLyt;
    RoundCornerProgressBar vansale_beatlist_progress;
    private RecyclerView rvBeat;
    private RecyclerView rvPrimarySales;
    private RecyclerView rvDeliveryPlan;
    private TextView todaysBeat;
    private TextView txv_renewal_pending;
    private int userid;
    private View viewmain;
    private TextView notificationCount;
    private MenuItem notificationsItem;
    private LinearLayout salesman_asset_card, layoutTodaysBeat, layoutDelivery, layoutTodayLoader, layoutNoBeat, myplan_layoutAttendance;
    private TextView txv_total_asset;
    TextView txvMTD;
    private TextView tvTotalOutlets, tvDelivered, tvToBeDeliveredText, todaysDeliveryPlan, tvSecondaryTarget, tvSecondaryDeliveryPlan, tvOrderValue;
    private LinearLayout layoutNoDP, layoutDistributorStock, layoutEOD;
    private TextView tvEODDescription, tvEODMessage;
    TextView txvMTDLabel;

    TextView txv_half_day;
    TextView txv_leadcard_overdue;
    TextView txv_leadcard_active_lead;
    TextView txv_salesleadcard_overdue;
    TextView txv_salesleadcard_active_lead;
    TextView pendingRequests;
    TextView unverifiedOutlet;
    TextView mtdAchievement;
    TextView mtdTarget;
    ArcProgress mtd_progress, daily_goals_progress;
    LinearLayout secondLyt;
    LinearLayout thirdLyt;
    LinearLayout fourthLyt;
    LinearLayout delayedLyt;
    LinearLayout confirmedLyt;
    LinearLayout my_asset_lyt, outlet_reach_lyt, kpi_new_card, asset_activity_lyt, summaryCard, new_request_asset_lyt, salesman_asset_main_lyt;

    LinearLayout primarySalesLayout;
    LinearLayout month_performance_lyt;
    TextView txvNv,txvNvLabel;
    TextView txvZoLabel;
    TextView txvVcLabel;
    TextView txvTcLabel;
    TextView txvPcLabel;
    TextView serviceAssigned;
    LinearLayout layout_promoter_retailer, profiling_card;
    TextView txt_distributor_profiling;
    TextView txt_promoter_retailer_name, txt_distributor_audit;
    TextView txt_survey;
    LinearLayout layout_survey_profiling;
    TextView txt_survey_profiling;
    RecyclerView profiling_gridlayout;
    View bottomIndicator;
    LinearLayout fifthLyt;
    LinearLayout approved_asset_lyt;
    TextView batch_approved;

    TextView asset_approved, asset_pending, asset_unverified, asset_draft_review, asset_pending_review;
    TextView asset_deployed, asset_requested, asset_overdue;
    LinearLayout expenseMasterCard, productivityCard;
    TextView batch_asset_total, batch_asset_pending, approved_leaves;

    ViewPager schemes_banner;
    LinearLayout distributor_profiling_lyt, distributor_audit_lyt, layout_tertiary_retailer, audit_lyt, layout_employee_assessment,
            retailer_profiling_lyt, retailer_audit_lyt, new_visits_card;
    TextView txt_tertiary_plan, market_intelligence_title, lomd, txt_tertiary_retailers, txt_tertialry_achieved, txt_tertialry_target,
            txt_tertiary_activities, txt_retailer_profiling, txt_retailer_audit, txt_employee_assessment, txt_tertiary_sales,
            retailer_kyc_title, primary_reach_target, primary_reach_achieved, meeting_overdue;
    TextView todays_visit_incomplete, reach_target, todays_sales_visit_incomplete;
    TextView reach_achieved;
    LinearLayout myAttendanceCard, meets_card, tasks_card;
    ImageView selfie_image;
    TextView attendancePresentDays;
    TextView attendanceTotalDays;
    ArcProgress attendace_progress;
    LinearLayout attendanceCard, assessment_card;

    TextView leadcard_todays_visit;
    TextView salesleadcard_todays_visit;
    LinearLayout salesLeadCardView;
    LinearLayout leadCardView;
    Button addSchedule;

    LinearLayout dailyGoalManagerCard;
    LinearLayout dailyGoalSettingCard;
    LinearLayout unverifiedOutletCard;
    TextView unverifiedOutletTV;
    LinearLayout crValuesLayout;
    LinearLayout changeRequestCard;

    LinearLayout todaysTargetLyt;

    RoundCornerProgressBar progressTodaysTarget;

    TextView tvDailyGoals;
    TextView tvDailyGoalsStatus;

    RecyclerView userSurveyGridlayout, task_gridlayout;
    LinearLayout user_survey_card, user_tasks_card;
    TextView user_survey_title, userTaskLabel;

    LinearLayout installationLyt;

    TextView activeLeadTV;
    TextView overDueVisitsNew;

    TextView absent;
    TextView present;
    TextView half_day;
    TextView todaysAgendaLabel;

    TextView txvTodaysTarget, txvTodaysAchievement;

    Button take_survey, take_assesment;

    ImageView navigate;

    TextView approvedValue;
    TextView rejectedValue;
    LinearLayout alertsCard;
    TextView txv_absent;
    TextView txv_present;
    TextView txv_lomd;

    CircleIndicator indicator;


    RecyclerView kyc_gridlayout, audit_gridlayout, assessment_gridlayout;
    LinearLayout kyc_card, audits_card;
    SurveyGridAdapter kycGridAdapter, surveyGridAdapter, assessmentGridAdapter;
    AuditGridAdapter auditGridAdapter;
    SurveyGridAdapter userSurveyGridAdapter;
    TasksGridAdapter tasksGridAdapter;

    TextView tvAssigned, tvReceived, tvNotVisited;

    TextView totalExpenseValue,totalDAValue, totalSAValue, totalClaimValue, totalGiftsValue, totalOthersValue, totalVenueValue, totalTAValue;

    TextView expensePendingValue;
    TextView expenseApprovedValue;
    TextView expenseRejectedValue;

    TextView txvZs, txvVc, txvReceived, txvAttendance, txvAttendanceMarkedTime, txvFirstActivity;
    TextView tvLastupdated, txvUserName, pendingValue;
    ImageView sync_status,myScoreIndicator,teamScoreIndicator;
    TextView totalVisits;
    TextView meetPending;
    TextView meetOverdue;
    TextView assessment_title;
    TextView total_assets, noKPIData;

    ImageView listItemIndicator;
    TextView leadHeader;
    LinearLayout userAlertsLayout;
    TextView partnerAlertsCount;
    LinearLayout partnerAlertsCard;
    LinearLayout partnerAlertsListLayout;
    TextView userTasksViewMore;
    TextView viewMonthlyPlan;
    TextView txvActionPending,serviceResolved,serviceInprogress,serviceDelayed;
    LinearLayout serviceManagementCard;

    private LinearLayout asset_card, attendance_card, layoutBeat;
    private View badgeLayout;
    private Context context;
    private BeatAdapter mBeatAdapter;
    private LinearLayoutManager mBeatLayoutManager, mCoverageLayoutManager, mDeliveryLayoutManager, mPrimaryLayoutManager, mSecondaryLayoutManager;
    private DeliveryPlanAdapter mDelivaryPlanAdapter;
    private PrimarySalesAdapter mPrimarySalesAdapter;

    TextView asset_activity, asset_title, auditLabel, confirmedAssetTxv, dailyGoalManagerHeading, distanceToAttendanceLocation;
    LinearLayout asset_draft_review_lyt, asset_overdue_lyt, asset_pending_review_lyt, asset_unverified_lyt, attendanceLyt, batch_asset_lyt;
    RelativeLayout completePreviousVansales;
    boolean feature_show_must_visit;
    TextView gateMeetingApproved, gateMeetingCompleted, gateMeetingNotStarted, gateMeetingPending, gateMeetingSettled;
    ImageView gateMeetingIcon;
    boolean hideScheduleTarget;
    TextView installationTxv;
    LinearLayout kpiContentLayout, kpiLayout, kpi_my_score_lyt, kpi_team_score_lyt, kpi_territory_score_lyt;
    TextView label_focustarget;
    LinearLayout layoutFocusProduct, layout_primary_focustarget;
    TextView leaderBoardKPI, masterName, meetPlanned;
    RoundCornerProgressBar myScoreProgress, teamScoreProgress, progressFocusTarget;
    TextView myScoreTarget, myScoreValue, teamScoreTarget, teamScoreValue;
    RelativeLayout myScorelayout, teamScoreLayout;
    TextView my_asset, next_activity_date, noUserTasks, previous_vansale_status_text;
    LinearLayout promoterLayout, retailerVisitCard, secondary_layout_focustarget, userTaskList;
    TextView renewal_pending;
    TextView requestDistributorValue, requestInfluencerValue, requestLeadsValue, requestProjectValue, requestRetailerValue, requestUserValue;
    TextView salesman_asset_title;
    RelativeLayout scheme_banner_layout;
    TextView taskLabel;
    TextView totalDamagesValue, totalSchemesValue, totalVisited;
    TextView tvViewAllPlan, tv_focusachieved, tv_focustarget, tv_primary_focusachieved, tv_primary_focustarget;
    TextView txvAssigned, txvPc, txvRequested, txvTc, txvTodaysAction, txvTodaysAgenda, txvTodaysDemo;
    TextView txv_approved_leaves, txv_deployed_asset, txv_kpi_my_score, txv_team_score, txv_territory_score, txvmonthTarget;
    String uri;
    boolean vansaleSynced;
    RecyclerView vansale_beats_listview;
    TwoWayGridView vansale_loadout_gridview;
    LinearLayout vansale_main_background;
    TextView vansale_next_title, vansale_title;
    LinearLayout vansales_beat_layout, vansales_beats_list_layout, vansales_layout, vansales_loadout_grid_layout, vansales_loadout_layout,
            vansales_no_beat, vansales_no_loadout, vansales_not_started, vansales_unscheduled;
    TextView vansales_no_beat_description, vansales_startbutton_text, vansales_status_text, vansales_unscheduled_count;
    RelativeLayout vansales_startbutton_layout;
    TextView viewTeam;
    PieChart visitChart;

    String kpiResult = null;
    String kpiLeaderBoardResult = null;
    List<OEDataRow> mTotalRecordsList = new ArrayList<>();
    List<OEDataRow> mDeliveredRecordsList = new ArrayList<>();
    List<OEDataRow> mPendingRecordsList = new ArrayList<>();
    List<OEDataRow> mOrdersList = new ArrayList<>();
    List<OEDataRow> meetingList = new ArrayList<>();
    List<OEDataRow> overdueList = new ArrayList<>();
    List<OEDataRow> todayList = new ArrayList<>();
    List<OEDataRow> saleMeetingList = new ArrayList<>();
    List<OEDataRow> saleOverdueList = new ArrayList<>();
    List<OEDataRow> saleTodayList = new ArrayList<>();
    boolean attendanceMarked = false;
    /**
     * Both van sale flags start true. Nothing counts as incomplete or unsettled until one of them
     * is explicitly set to false.
     */
    boolean previousVanSaleCompleted = true;
    boolean previousVanSaleSettled = true;
    private List<AlertModel> alertCards = new ArrayList<>();
    private List<SuggestionModel> suggestionCards = new ArrayList<>();
    private List<PriorityProductsModel> priorityCards = new ArrayList<>();
    private List<FocusProductModel> focusProductCards = new ArrayList<>();
    private List<SecondarySalesModel> secondarySalesCards = new ArrayList<>();
    private List<PriorityProductsModel> primaryCards = new ArrayList<>();
    private int REFRESH_DELAY = 500;
    private List<BeatModel> beatCards = new ArrayList<>();
    private boolean show_greencalls = false;
    private boolean role_vansales = false;
    private boolean feature_nosales = false;
    private boolean feature_restrict_attendance_before_eod = false;
    private boolean showTomorrowVansales = false;
    private boolean vansale_completed = false;
    boolean showStock = false;
    private boolean syncStatus = false;

    /**
     * Static, so any component holding a Context can refresh schedule achievements without
     * creating this fragment.
     */
    public static void updateScheduleAchievement(Context context) {
        try {
            // Recomputes achieved for every beat_schedule row, since the UPDATE has no WHERE
            // clause. Only untaxed order amounts are summed. An order whose state is NULL is also
            // left out, because NULL != 'cancel' is not true in SQL. The active flag is compared
            // as the text 'true', so the stored value must match that spelling exactly. When no
            // order qualifies, SUM returns NULL, so achieved becomes NULL rather than 0.
            new BeatScheduleDB(context).ExecuteQuery("UPDATE beat_schedule SET achieved =(SELECT SUM(amount_untaxed) FROM sale_order WHERE state != 'cancel' and sale_order.schedule_id = beat_schedule.id and beat_schedule.schedule_active = 'true')");
        } catch (Exception e) {
            // Failures are only printed to the log. The caller gets no signal and cannot tell
            // whether the achievements were refreshed.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //This method finds the distance between two locations using the Haversine formula
    private static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        // The trig functions take radians, so each coordinate difference is converted from degrees
        // first. For example, 1 degree becomes about 0.0174533 rad.
        double latDiff = (lat2 - lat1) * Math.PI / 180.0;
        double lngDiff = (lng2 - lng1) * Math.PI / 180.0;
        // This is the haversine term: the squared sine of half the latitude difference, plus the
        // longitude part scaled by the cosines of both latitudes. The latitudes must also be
        // converted to radians before the cosine. For points one degree of latitude apart on the
        // same meridian, the cosine term is multiplied by zero and a is about 7.615e-5.
        double a = Math.sin(latDiff / 2.0) * Math.sin(latDiff / 2.0) +
                Math.sin(lngDiff / 2.0) * Math.sin(lngDiff / 2.0) *
                        Math.cos(lat1 * Math.PI / 180.0) * Math.cos(lat2 * Math.PI / 180.0);
        // c is the central angle in radians. The atan2 form keeps precision for both very close
        // and nearly opposite points. Continuing the example, c is about 0.0174533.
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        // The result is the mean Earth radius in km times the angle, multiplied by 1000 to give
        // meters and rounded to the nearest whole meter. For example, 6371 × 0.0174533 ≈ 111.195
        // km, which gives 111195 m. Math.round yields a long that is widened back to double here.
        double output = Math.round((6371.0 * c) * 1000);
        // The return value is a whole number of meters stored as a double. Identical points give
        // 0.
        return output;
    }

}
