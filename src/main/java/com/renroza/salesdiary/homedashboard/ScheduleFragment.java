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
import android.content.Intent;
import android.location.Location;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.deliveryplan.DeliveryplanDB;
import com.renroza.salesdiary.deliveryplan.PickListService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.firebase.NotificationDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.hrleaves.HrLeaveService;
import com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB;
import com.renroza.salesdiary.kpi.KPISummary;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.logging.ErrorLogService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.renroza.salesdiary.tasks.TasksDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.vansale.VanSaleDB;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatproduct.FocusProductCategoryAnalysis;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.profiling.SurveyQuestionList;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.support.SpinnerObject;
import org.json.JSONArray;
import org.json.JSONException;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.hrattendance.HrAttendanceCalendar;
import com.renroza.salesdiary.hrattendance.TeamAttendance;
import com.renroza.salesdiary.hrleaves.HrCompanyHolidaysDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.lead.LeadTeamPage;
import com.renroza.salesdiary.lead.LeadsList;
import com.renroza.salesdiary.visits.VisitsDB;
import android.annotation.SuppressLint;
import android.widget.RadioGroup;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.profiling.CriteriaDB;
import com.renroza.salesdiary.salesmanasset.DemoAssetDB;
import com.renroza.salesdiary.salesmanasset.MyAssetList;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetActivityDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterLineDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetRequestDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetRequestList;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.support.BaseFields;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.profiling.QuestionnaireMappingDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDatabase;
import java.util.concurrent.Callable;
import com.renroza.salesdiary.beatschedule.BeatSchedulerPopUp;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.vansale.VanBeatAdapter;
import com.renroza.salesdiary.vansale.VanSaleEOD;
import com.renroza.salesdiary.vansale.VanStockDB;
import com.renroza.salesdiary.vansale.VansaleList;
import com.renroza.salesdiary.vansale.VansaleLoadIn;
import com.renroza.salesdiary.vansale.VansaleLoadoutAdapter;
import org.json.JSONObject;
import android.util.Log;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.PartnerList;
import com.renroza.salesdiary.asset.RequestMasterDB;
import com.renroza.salesdiary.asset.RequestMasterList;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.expensetracker.ExpenseManagementHome;
import com.renroza.salesdiary.expensetracker.ExpenseManagementTeamView;
import com.renroza.salesdiary.expensetracker.ExpenseUserMappingDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.homedashboard.adapters.SchemeBannerAdapter;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.meets.MeetsList;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerList;
import com.renroza.salesdiary.stocks.StockTerritoryList;
import com.renroza.salesdiary.stocks.TerritoryProductStockList;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import android.content.DialogInterface;
import android.view.ViewGroup;
import com.renroza.salesdiary.alerts.AlertLinesDB;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.alerts.AlertsTeamPage;
import com.renroza.salesdiary.alerts.PartnerAlertsList;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.tasks.TaskDetails;
import com.renroza.salesdiary.tasks.TaskLinesDB;
import com.renroza.salesdiary.tasks.UserTaskList;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryPlan;
import com.renroza.salesdiary.util.StringHelper;
import android.graphics.PorterDuff;
import androidx.core.content.ContextCompat;
import com.renroza.salesdiary.daily_goal.DailyGoalDB;
import com.renroza.salesdiary.daily_goal.DailyGoalDetails;
import com.renroza.salesdiary.requests.ChangeRequestList;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.requests.RequestTeamPage;
import android.graphics.Color;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import java.util.Iterator;
import java.util.Locale;
import com.renroza.salesdiary.combo_cart.PrimaryComboProductSelector;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;
import android.net.Uri;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import com.renroza.salesdiary.daily_goal.DailyGoalTeamFragment;
import com.renroza.salesdiary.firebase.NotificationList;
import com.renroza.salesdiary.kpi.KpiMasterList;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.servicemanagement.ServiceManagementHome;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import android.os.AsyncTask;
import com.renroza.salesdiary.deliveryplan.InvoiceDeliveryPlanList;
import com.renroza.salesdiary.keyperformanceindex.KPILeaderBoard;
import com.renroza.salesdiary.keyperformanceindex.KPITeamList;
import com.renroza.salesdiary.keyperformanceindex.ScoreCard;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.visits.VisitPlan;
import in.renroza.base.utils.DrawerItem;
import org.eazegraph.lib.models.PieModel;
import com.renroza.salesdiary.deliveryplan.DeliveryPlanList;

/**
 * Fragment for the dashboard schedule screen. Most fields are view references and cached list
 * data. The two static helpers use no instance state, so they can run without the fragment being
 * attached.
 */
/**
 * Home dashboard fragment. It shows the monthly secondary and primary focus-product targets, and
 * it also provides the consumer survey popup used before a survey starts.
 */
/**
 * Home dashboard fragment that fills the attendance card and the two lead cards (non-sale leads
 * and sale leads) from the local database.
 */
/**
 * Home dashboard section with cards for salesman assets, assessments, tasks and market
 * intelligence. Each card is filled from the local database and hidden when it has nothing to
 * show.
 */
/**
 * Home dashboard fragment that shows or hides each "My Plan" card based on which modules and
 * features are installed. It fills the visible cards from the local database.
 */
/**
 * Builds and updates the home schedule cards: van sales visibility, service request counts,
 * daily goal progress and status, and change request summaries.
 */
/**
 * Home dashboard fragment. It fills the "my plan" summary card with visit counts, target progress,
 * today's schedule target and attendance.
 */
/**
 * Fragment that fills the "my attendance" card from today's attendance and beat order records.
 */
/**
 * Home dashboard screen built from fragment_srschedule. It keeps one inflated tree in viewmain for
 * the fragment's life and binds its views to fields once. Loading data is left to LoadPage, which
 * runs each time the view is requested.
 */
/**
 * Home dashboard fragment. It shows today's plan, the KPI and daily goal cards, a banner for
 * unfinished van sales or EOD, and a notification badge in the options menu. Which cards appear
 * depends on ModulesConfig flags and on whether the current user is a team lead.
 */
/**
 * Dashboard tab that lists the current user's delivery plans for today, each with totals for order
 * amount, outstanding balance, order count and delivered count.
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
    /**
     * Views for the dashboard cards. All are bound in onCreateView on first inflation and stay
     * tied to that tree afterwards.
     */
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
    /**
     * Both flags are recomputed from ModulesConfig on each onCreateView, whether or not the view
     * is inflated again.
     */
    boolean feature_show_must_visit;
    TextView gateMeetingApproved, gateMeetingCompleted, gateMeetingNotStarted, gateMeetingPending, gateMeetingSettled;
    ImageView gateMeetingIcon;
    /**
     * When set, today's schedule target row stays hidden even when there is data for it.
     */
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
    /**
     * Maps directions link from the current location to the attendance target, rebuilt by
     * proximityAttendance.
     */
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
    /**
     * Whether today's attendance is already recorded or a leave covers today. It is reset to false
     * at the start of every render and set again by the attendance block near the end.
     */
    /**
     * False until set, which keeps the van sale card and the daily goal card hidden.
     */
    boolean attendanceMarked = false;
    /**
     * Both van sale flags start true. Nothing counts as incomplete or unsettled until one of them
     * is explicitly set to false.
     */
    /**
     * Defaults to true, so attendance is allowed unless this flag is cleared.
     */
    boolean previousVanSaleCompleted = true;
    boolean previousVanSaleSettled = true;
    /**
     * These card lists are cleared and rebuilt in the non-van-sales branch of each render, so
     * stale cards from an earlier render never remain.
     */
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
    /**
     * When set, the summary shows retailer coverage from no-sale analytics instead of outlet and
     * revenue figures, and hides today's target row.
     */
    private boolean feature_nosales = false;
    private boolean feature_restrict_attendance_before_eod = false;
    private boolean showTomorrowVansales = false;
    private boolean vansale_completed = false;
    /**
     * Gates the distributor stock card. It is only read in this render, never set here.
     */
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

    /**
     * Runs each sync step in a fixed order and returns false at the first step that fails, so
     * nothing after it runs. Returns true only when every step that ran succeeded. Steps whose
     * module or feature is not installed are skipped.
     */
    public static boolean performSync(Context context) {

        try {
            SalesOfficerTrackDB trackDB = new SalesOfficerTrackDB(context);
            SalesOfficerTrackService.uploadTracks(trackDB, context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            ErrorLogService.PerformUpload(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (!NotificationDB.performUpload(context)) {
            return false;
        }

        try {
            // Success is judged by comparing the returned message text, ignoring case, so a change
            // to that service's completion message makes this whole sync report failure.
            if (!BeatPlanService.performSyncData(context).equalsIgnoreCase("Beat Plan Sync Complete")) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        String syncMessage = BeatScheduleService.performSync(context, OEDate.getLocalDay());
        // Only this exact error message counts as failure; any other message returned by the beat
        // schedule sync is treated as success.
        if (syncMessage.equalsIgnoreCase("Error syncing beat Schedule data with server!")) {
            return false;
        }

        try {
            BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
            OEUser user = OEUser.current(context);
            int userId = user.getUserId();

            List<Object> beatPlanIds = new ArrayList<>();

            // Today's active schedules of the current user. schedule_active is compared as the
            // text 'true', and only the date part of schedule_date is matched against the local
            // day.
            for (OEDataRow row : beatScheduleDB
                    .select(" salesman_id = ? and schedule_active = 'true' and  strftime('%Y-%m-%d',schedule_date) = ? ",
                            new String[]{(userId + ""), OEDate.getLocalDay()})) {
                beatPlanIds.add(row.getM2ORecord("beat_plan_id").getID());
            }
            // Runs after the beat schedule sync so that today's schedule rows are already stored
            // locally. With no schedule today the list is empty.
            BeatScheduleService.downloadTodaysScheduleDependents(context, beatPlanIds);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        boolean isPromoter = ModulesConfig.IsInstalled("role_promoter", context);
        if (isPromoter) {
            try {
                BeatPlanRetailerDB.fetchPromotionOutlets(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            // With the invoice plan feature the delivery plan steps are replaced, and its result
            // is not checked. Without it, delivery plan and pick list sync here and again in the
            // delivery plan block below, where their messages are checked.
            if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)) {
                InvoiceDeliveryPlanDB.performSyncData(context);
            } else {
                if (ModulesConfig.IsInstalled("module_delivery_plan", context)) {
                    DeliveryplanDB.performSyncData(context);
                    PickListService.performSyncData(context);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (!(BeatOrdersService.performSyncData(context).equalsIgnoreCase("Beat Orders Sync Complete"))) {
            return false;
        }

        if (ModulesConfig.IsInstalled("feature_distributor", context) || ModulesConfig.IsInstalled("module_primary_order", context)
                || ModulesConfig.IsInstalled("feature_take_po", context)) {
            if (!(PrimaryOrdersService.performSyncData(context).equalsIgnoreCase("Primary Orders Sync Complete"))) {
                return false;
            }
        }

        //Vansales
        boolean isVanActive = ModulesConfig.IsInstalled("role_vansales", context);
        if (isVanActive) {
            try {
                VanSaleDB.performVansalesSync(context, null);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("module_asset_management", context)) {
            if (!AssetService.performAssetSync(context, false)) {
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("module_attendance", context)) {
            if (!ModulesConfig.IsInstalled("feature_remove_attendance_card", context)) {
                if (!HrLeaveService.performSync(context).equalsIgnoreCase("Leave Marked")) {
                    return false;
                }

                // Attendance is synced for the last 32 days.
                int LastNoOfDays = 32;
                try {
                    HrAttendanceService.PerformSyncForDays(context, LastNoOfDays);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        if (ModulesConfig.IsInstalled("module_delivery_plan", context)) {
            String delivary_plan_message = "";
            try {
                delivary_plan_message = DeliveryplanDB.performSyncData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (!delivary_plan_message.equalsIgnoreCase("Delivery Plan Sync Complete")) {
                return false;
            }

            String pick_list_message = "";
            try {
                pick_list_message = PickListService.performSyncData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (!pick_list_message.equalsIgnoreCase("Pick List Sync Complete")) {
                return false;
            }

        }

        try {
            if (!ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                boolean isVanTerritory = isVanActive;
                if (isVanTerritory || ModulesConfig.IsInstalled("feature_take_po", context)) {

                    OEDataRow distributorRecord = null;

                    // A delivery executive's distributor is the parent of their own partner
                    // record. Otherwise the user's own partner id is looked up as the distributor.
                    if (ModulesConfig.IsInstalled("feature_delivery_executive", context)) {
                        OEDataRow deliveryRecord = (new ResPartnerDB(context).select(OEUser.current(context).getPartnerId().intValue()));
                        if (deliveryRecord != null) {
                            distributorRecord = (new DistributorDB(context)).select(deliveryRecord.getInt("parent_id").intValue());
                        }
                    } else if (ModulesConfig.IsInstalled("feature_distributor", context) || isVanTerritory) {
                        distributorRecord = (new DistributorDB(context)).select(OEUser.current(context).getPartnerId().intValue());
                    }
                    // Zero means no supplier was found. The distributor's supplier is preferred,
                    // and the company partner's supplier record is used as the fallback.
                    int supplierId = 0;
                    if (distributorRecord != null && distributorRecord.hasField("supplier_id")
                            && distributorRecord.getM2ORecord("supplier_id").getID() > 0) {
                        supplierId = distributorRecord.getM2ORecord("supplier_id").getID();
                    } else {
                        // Assumes at least one company row. An empty table throws, which is caught
                        // below and fails the sync.
                        OEDataRow companyDBRecord = new ResCompanyDB(context).select().get(0);

                        OEDataRow supplierRecord = new SupplierDB(context).select(companyDBRecord.getM2ORecord("partner_id").getID());
                        if (supplierRecord != null && supplierRecord.hasField("id")) {
                            supplierId = supplierRecord.getInt("id");
                        }
                    }

                    // Territory products are downloaded only when a supplier id above zero was
                    // resolved.
                    if (supplierId > 0) {
                        List<Object> supplier_ids = new ArrayList<>();
                        supplier_ids.add(supplierId);
                        TerritoryProductDB.DownloadDistributorTerritoryProducts(context, supplier_ids);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        boolean hasMyPlan = ModulesConfig.IsInstalled("module_stock", context) && (ModulesConfig.IsInstalled("feature_stock_myplan", context) || ModulesConfig.IsInstalled("feature_distributor", context));
        if (hasMyPlan || isVanActive) {
            try {
                SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                boolean isTLead = salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId());

                // Returning false here ends the whole sync as failed for team leads or when too
                // many products is installed, so sale schemes and every later step are not run for
                // them.
                if (isTLead || ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                    return false;
                }
                ResTerritoryDB teritoryDB = new ResTerritoryDB(context);
                List<Object> territory_list = teritoryDB.getMyTerritoryIDs();
                TerritoryProductDB.DownloadTerritoryProducts(context, territory_list);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            if (!(SaleSchemeService.performFullSync(context, 0, 0).equalsIgnoreCase("Sale Scheme Sync Complete"))) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        if (ModulesConfig.IsInstalled("module_leads", context)) {
            try {
                LeadsDB.PerformSyncData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("feature_focus_product", context)) {
            // Focus product targets for the current month, first to last day
            Calendar gc = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(OEDate.androidDayFormat);
            gc.set(Calendar.DATE, 1);
            String from_date = dateFormat.format(gc.getTime());

            gc.add(Calendar.MONTH, 1);
            gc.add(Calendar.DATE, -1);
            String to_date = dateFormat.format(gc.getTime());

            try {
                String status = BeatProductTargetDB.PerformSyncData(context, from_date, to_date);
                if (!status.equalsIgnoreCase("success")) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("module_service_request", context)) {
            try {
                ServiceRequestsDB.performServiceSync(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("feature_raise_stock_dispute", context)) {
            try {
                StockChangeRequestDB.PerformSyncData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            TaxMasterDB.PerformSyncData(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (ModulesConfig.IsInstalled("module_profiling", context)) {
            try {
                // Profiling syncs with true when team management is installed or the user is a
                // team lead, and with false otherwise.
                if (ModulesConfig.IsInstalled("module_manage_team", context)) {
                    ProfilingService.PerformSyncData(context, true);
                } else {
                    SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                    boolean isTLead = salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId());
                    if (isTLead) {
                        ProfilingService.PerformSyncData(context, true);
                    } else {
                        ProfilingService.PerformSyncData(context, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("feature_retailer_tasks", context) || ModulesConfig.IsInstalled("feature_user_tasks", context)) {
            try {
                TasksDB.downloadTaskLines(context, null, false);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }


        // When both are installed, salesman asset master data takes precedence over the van asset
        // master.
        if (ModulesConfig.IsInstalled("module_salesman_asset", context)) {
            try {
                SalesmanAssetMasterDB.downloadAssetMasterData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        } else if (ModulesConfig.IsInstalled("feature_van_asset", context)) {
            try {
                SalesmanAssetMasterDB.downloadAssetMaster(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        if (ModulesConfig.IsInstalled("module_kpi", context) || ModulesConfig.IsInstalled("feature_new_kpi", context)) {
            // Runs outside the try block and its result is not checked, so it cannot fail this
            // sync through a return value.
            AnalyticsFragment.fetch_MTD_KPI_Data(context, true);
            try {
                JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                OEDataRow monthRow = jcPeriodDB.select(JcPeriodDB.getMonthPeriodId(context));
                OEUser current = OEUser.current(context);
                KPISummary.fetchKPIDataForUser(OEUser.current(context).getUserId(), current.getDefaultTeam(), monthRow, context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("module_alerts", context)) {
            try {
                AlertsService alertsService = new AlertsService();
                alertsService.downloadAlertLines(context);
            } catch (Exception e) {
                // Unlike the other steps, a failure here escapes as a RuntimeException instead of
                // returning false.
                throw new RuntimeException(e);
            }
        }


        if (ModulesConfig.IsInstalled("feature_allow_confirm_order", context)) {
            // The results of these downloads are not checked, and the method returns true after
            // them.
            OrdersService.downloadUnconfirmedOrders(context);
            PrimaryOrdersService.downloadUnconfirmedOrders(context);
            ProductionOrdersDB.downloadUnconfirmedOrders(context);
        }


        return true;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        // Reads extras without a null check, so every intent passed here must carry extras. Any of
        // these status or completed values re-renders the plan.
        if ((intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("beat_schedule_created"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("order_dispatched"))
                || (intent.getExtras().containsKey("completed") && intent.getExtras().getString("completed").equals("beat_sync_finished"))
                || (intent.getExtras().containsKey("completed") && intent.getExtras().getString("completed").equals("main_sync"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("Authentication Success"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("Attendance Marked"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("Leave Marked"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("analysis_updated"))) {
            RenderMyPlan();
        } else if (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("update_notification_count")) {
            try {
                updateNotificationCount();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Shows the distance to the attendance point and builds a maps link to it. Proximity
     * attendance takes precedence over attendance at the partner location. A coordinate of zero is
     * treated as not set.
     */
    private void proximityAttendance() {
        if (ModulesConfig.IsInstalled("feature_proximity_attendance", mContext)) {
            navigate.setVisibility(View.VISIBLE);
            distanceToAttendanceLocation.setVisibility(View.VISIBLE);
            double lat, lng, locLat = 0, locLng = 0;
            try {
                int user_id = OEUser.current(mContext).getUserId();
                OEDataRow logedinuser_record = new ResUsersDB(mContext).select(user_id);

                // Both fields must exist, or the target stays at 0,0 and is reported as not set.
                if (logedinuser_record.hasField("attendace_lat") && logedinuser_record.hasField("attendace_long")) {
                    locLat = logedinuser_record.getDouble("attendace_lat");
                    locLng = logedinuser_record.getDouble("attendace_long");
                }

                // Any failure from here on is caught, which leaves the text and uri as they were
                // before this call.
                Location location = MainActivity.getLocationTracker().getBestLocation();
                lat = location.getLatitude();
                lng = location.getLongitude();

                // Both coordinates must be non-zero before a distance is shown.
                if (locLat != 0 && locLng != 0) {
                    double distanceBetween = distanceBetween(lat, lng, locLat, locLng);
                    distanceToAttendanceLocation.setText(distanceBetween + "m Away.");
                } else {
                    distanceToAttendanceLocation.setText("Location Not Set.");
                }

                // Built even when the target is not set, in which case the destination is 0,0.
                uri = "http://maps.google.com/maps?saddr=" + lat + "," + lng + "&daddr=" + locLat + "," + locLng;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ModulesConfig.IsInstalled("feature_mark_attendance_in_partner_location", context)) {
            Location location = MainActivity.getLocationTracker().getBestLocation();
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            try {
                OEDataRow partnerRecord = HrAttendanceDB.checkUserInRetailerLocation(context);
                if (partnerRecord != null && partnerRecord.hasField("partner_latitude") && partnerRecord.hasField("partner_longitude")) {
                    // The navigation views become visible only when at least one partner
                    // coordinate is non-zero. A distance additionally needs both coordinates to be
                    // non-zero.
                    if ((partnerRecord.getDouble("partner_latitude") != 0) || partnerRecord.getDouble("partner_longitude") != 0) {
                        Double locLat = partnerRecord.getDouble("partner_latitude");
                        Double locLng = partnerRecord.getDouble("partner_longitude");
                        uri = "http://maps.google.com/maps?saddr=" + lat + "," + lng + "&daddr=" + locLat + "," + locLng;
                        navigate.setVisibility(View.VISIBLE);
                        distanceToAttendanceLocation.setVisibility(View.VISIBLE);
                        if (locLat != 0 && locLng != 0) {
                            double distanceBetween = distanceBetween(lat, lng, locLat, locLng);
                            distanceToAttendanceLocation.setText(distanceBetween + "m Away.");
                        } else {
                            distanceToAttendanceLocation.setText("Location Not Set.");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the consumer survey popup. Depending on the consumer survey the method shows either drop down selection or name, mobile input.
     */
    public static void showConsumerSurveyPopup(final Context ctx, final int retailer_id, final int quessionaireID, final Bundle bundle) {
        // The popup is built on each call. Its content comes from the questionnaire row whose id
        // is quessionaireID.
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.consumer_survey_details, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final EditText tvCustomerName = (EditText) popupView.findViewById(R.id.tvCustomerName);
        final EditText tvCustomerMobile = (EditText) popupView.findViewById(R.id.tvCustomerMobile);
        TextView consumer_survey_txv = (TextView) popupView.findViewById(R.id.consumer_survey_txv);

        TextView txvName = (TextView) popupView.findViewById(R.id.txvName);
        TextView txvMobile = (TextView) popupView.findViewById(R.id.txvMobile);
        final LinearLayout nameLayout = (LinearLayout) popupView.findViewById(R.id.nameLayout);
        final LinearLayout mobileLayout = (LinearLayout) popupView.findViewById(R.id.mobileLayout);
        final LinearLayout selectionsLayout = (LinearLayout) popupView.findViewById(R.id.selectionsLayout);
        final Spinner selection_spinner = (Spinner) popupView.findViewById(R.id.selection_spinner);

        String consumer_type = "";
        String consumer_json;

        try {
            QuestionnaireDB questionnaireDB = new QuestionnaireDB(ctx);
            OEDataRow quessionnaire_row = questionnaireDB.select(quessionaireID);

            if (quessionnaire_row.hasField("name"))
                consumer_survey_txv.setText(quessionnaire_row.getString("name"));

            if (quessionnaire_row.hasField("consumer_type"))
                consumer_type = quessionnaire_row.getString("consumer_type");
            else
                consumer_type = "";

            if (quessionnaire_row.hasField("consumer_json"))
                consumer_json = quessionnaire_row.getString("consumer_json");
            else
                consumer_json = "";

        } catch (Exception e) {
            // If the lookup throws, consumer_type keeps whatever it held at that moment (initially
            // ""), so the popup falls back to name and mobile input, and the selection branch gets
            // an empty list.
            consumer_json = "";
            e.printStackTrace();
        }

        // Matching is case-insensitive. "selection" shows the spinner, "text" shows the name field
        // only, and any other value shows both name and mobile.
        if (consumer_type.equalsIgnoreCase("selection")) {
            selectionsLayout.setVisibility(View.VISIBLE);
            nameLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.GONE);

            final List<SpinnerObject> list = new ArrayList<>();

            // Both an empty string and the literal text "null" mean there are no options, so no
            // parsing is attempted and the spinner is left empty.
            if (!consumer_json.equalsIgnoreCase("") && !consumer_json.equalsIgnoreCase("null")  && !consumer_json.equalsIgnoreCase(null)) {
                try {
                    JSONArray consumerJsonArray = new JSONArray(consumer_json);

                    for (int i = 0; i < consumerJsonArray.length(); i++) {
                        // Spinner ids are the array positions 0..n-1, and each element is read as
                        // a string, so ["A","B"] gives (0,"A"), (1,"B").
                        list.add(new SpinnerObject(i, consumerJsonArray.getString(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            selection_spinner.setAdapter(new ArrayAdapter(ctx, R.layout.spinner_item_bold, list));
        } else if (consumer_type.equalsIgnoreCase("text")) {
            selectionsLayout.setVisibility(View.GONE);
            nameLayout.setVisibility(View.VISIBLE);
            txvName.setText("Text input");
            mobileLayout.setVisibility(View.GONE);
        } else {
            selectionsLayout.setVisibility(View.GONE);
            nameLayout.setVisibility(View.VISIBLE);
            mobileLayout.setVisibility(View.VISIBLE);
        }

        final Button btnApprove = (Button) popupView.findViewById(R.id.btnApprove);
        Button btnReject = (Button) popupView.findViewById(R.id.btnReject);

        //Setting Fonts
        Typeface openSans_Semibold = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface openSans_Bold = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Bold.ttf");
        consumer_survey_txv.setTypeface(openSans_Bold);
        txvName.setTypeface(openSans_Semibold);
        txvMobile.setTypeface(openSans_Semibold);

        // Anonymous listeners can capture only effectively final locals, and consumer_type is
        // reassigned inside the try, so the listener reads this copy.
        final String finalConsumerType = consumer_type;

        //Approve button to start the survey
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The questionnaire row is read again on each click, so its name and period match
                // the database at click time.
                try {
                    QuestionnaireDB questionnaireDB = new QuestionnaireDB(ctx);
                    OEDataRow quessionnaire_row = questionnaireDB.select(quessionaireID);

                    String customerSelection;
                    // The mobile number stays empty except in the default name-and-mobile mode.
                    String customer_mobile = "";

                    if (finalConsumerType.equalsIgnoreCase("selection")) {
                        customerSelection = selection_spinner.getSelectedItem().toString();
                        // A previous result is looked up only for non-recurring periods; a
                        // recurring questionnaire never gets result_mid from this click.
                        if (quessionnaire_row.hasField("period") && !quessionnaire_row.getString("period").equalsIgnoreCase("recurring")) {
                            String date_filter = "";
                            if (quessionnaire_row.hasField("period")) {
                                if (quessionnaire_row.getString("period").equalsIgnoreCase("daily")) {
                                    // Both sides are yyyy-mm-dd strings, so the string comparison
                                    // orders by calendar date. A period not listed here leaves the
                                    // filter empty and matches results of any date.
                                    date_filter = " and strftime('%Y-%m-%d',completion_date) = '" + OEDate.getDay() + "'";
                                } else if (quessionnaire_row.getString("period").equalsIgnoreCase("weekly")) {
                                    date_filter = " and strftime('%Y-%m-%d',completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                                } else if (quessionnaire_row.getString("period").equalsIgnoreCase("monthly")) {
                                    date_filter = " and strftime('%Y-%m-%d',completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                                } else if (quessionnaire_row.getString("period").equalsIgnoreCase("yearly")) {
                                    date_filter = " and strftime('%Y-%m-%d',completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                                }
                            }

                            if (retailer_id > 0) {
                                ResultDB resultDB = new ResultDB(ctx);
                                // single quotes are doubled so the selection text stays inside the SQL literal
                                String where = "customer_name = '" + customerSelection.replace("'", "''") + "'" + " and questionnaire_id = " + quessionaireID + " and partner_id = " + retailer_id + " " + date_filter;
                                List<OEDataRow> resultRowList = resultDB.selectRaw(where);

                                if (resultRowList.size() > 0) {
                                    // Only the first matching row is used. The caller's bundle is
                                    // changed in place, so result_mid stays in it for later clicks
                                    // and for the started survey.
                                    bundle.putString("result_mid", resultRowList.get(0).getString("mid"));
                                }
                            }
                        }
                    } else if (finalConsumerType.equalsIgnoreCase("text")) {
                        customerSelection = tvCustomerName.getText().toString();
                        if (customerSelection.equalsIgnoreCase("")) {
                            // Only an exactly empty name is rejected here; a name made only of
                            // spaces passes.
                            Toast.makeText(ctx, "Kindly enter the name to start " + quessionnaire_row.getString("name"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        customerSelection = tvCustomerName.getText().toString();
                        customer_mobile = tvCustomerMobile.getText().toString();

                        if (customerSelection.equalsIgnoreCase("")) {
                            Toast.makeText(ctx, "Kindly enter the Name to Start " + quessionnaire_row.getString("name"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (customer_mobile.equalsIgnoreCase("")) {
                            Toast.makeText(ctx, "Kindly enter the Mobile Number to Start " + quessionnaire_row.getString("name"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    try {
                        bundle.putString("type", "survey");
                        bundle.putString("customer_name", customerSelection);
                        bundle.putString("customer_mobile", customer_mobile);

                        // The retailer and questionnaire ids are put only when positive. Otherwise
                        // the bundle keeps any value it already held for those keys.
                        if (retailer_id > 0) {
                            bundle.putInt("retailer_id", retailer_id);
                        }
                        if (quessionaireID > 0) {
                            bundle.putInt("questionnaire_id", quessionaireID);
                        }

                        new AppScope(ctx).main().startChildFragment(new SurveyQuestionList(), bundle, !bundle.containsKey("called_from_survey_list"));
                        // The foreground alpha goes back to 0, undoing the dim of 220 set before
                        // the popup was shown.
                        new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ctx, "Enter valid Target", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        //To clear the dimming when popup is dismissed by clicking anywhere outside the popup
        popupWindow.setFocusable(true);
        // This runs on every dismissal, including the button paths that already reset the alpha,
        // so the dim is always cleared.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });

        //To set darkness and display popup
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220); // dim
        // Posting to the drawer layout delays the show until that view's pending work has run, so
        // the popup is attached to a view that is laid out.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL,0,0);
            }
        });

    }

    /**
     * Retrieves and updates the secondary and primary focus product targets
     */
    private void loadFocusProduct() throws Exception {
        // The container is hidden first and shown again by either feature block, so it stays
        // visible if at least one of them is installed.
        layoutFocusProduct.setVisibility(View.GONE);
        //find the primary or secondary target from loaded table in beat_product_target
        if (ModulesConfig.IsInstalled("feature_focus_product", context)) {
            layoutFocusProduct.setVisibility(View.VISIBLE);
            secondary_layout_focustarget.setVisibility(View.VISIBLE);

            double sum_target = 0.0;
            double sum_achieved = 0.0;
            double sum_reach_target = 0.0;
            double sum_reach_achieved = 0.0;

            //In order to display focus product targets in terms of report uom set the below feature true
            String sql_econ = "";
            if(ModulesConfig.IsInstalled("feature_display_report_uom", mContext))
            {
                // Each target is divided by its report unit's factor_inv. Because of the left
                // joins, a product with no report unit gives NULL for its row, and SQL sum() skips
                // that row.
                sql_econ = "select sum(coalesce(bpt.target,0)/pu.factor_inv)" +
                        " as target, sum(coalesce(bpt.achieved,0)/pu.factor_inv)" +
                        " as achieved, sum(coalesce(bpt.reach,0)) as reach_target," +
                        " sum(coalesce(bpt.retailer_count,0)) as reach_ach" +
                        " from beat_product_target bpt " +
                        " left join product_product pp on pp.id = bpt.product_id " +
                        " left join product_uom pu on pu.id = pp.report_uom_id" +
                        " where strftime('%Y-%m-%d',bpt.start_date) >= " + " '" + OEDate.getMonthStartDate().substring(0, 10) + "'" +
                        " AND bpt.t_type = 'S' " +
                        "AND strftime('%Y-%m-%d',bpt.end_date) <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'";
            }
            else
            {
                sql_econ = "select sum(target) as target, sum(achieved) as achieved, sum(reach) as reach_target, sum(retailer_count) as reach_ach from beat_product_target " +
                        "where strftime('%Y-%m-%d',start_date) >= " + " '" + OEDate.getMonthStartDate().substring(0, 10) + "'" + " " +
                        "AND t_type = 'S' " +
                        "AND strftime('%Y-%m-%d',end_date) <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'";
            }
            BeatProductTargetDB beatProductTargetDB = new BeatProductTargetDB(context);
            Cursor cursor = beatProductTargetDB.RawQuery(sql_econ);
            // sum() over no rows gives NULL, which the cursor reads as 0.0, so a month with no
            // targets shows zeros and a red empty bar.
            if (cursor.moveToFirst()) {
                sum_target = cursor.getDouble(0);
                sum_achieved = cursor.getDouble(1);
                sum_reach_target = cursor.getDouble(2);
                sum_reach_achieved = cursor.getDouble(3);
            }
            cursor.close();

            // The empty-string prefix turns the rounded number into text for the view.
            tv_focustarget.setText("" + MathHelper.round(sum_target, 2));
            tv_focusachieved.setText("" + MathHelper.round(sum_achieved, 2));
            reach_target.setText(" / " + MathHelper.round(sum_reach_target,2) + "");
            reach_achieved.setText("" + MathHelper.round(sum_reach_achieved,2));

            int progress;
            if (sum_target > 0.0) {
                // Example: achieved 45 of target 60 gives 75.0, so progress is 75 and the bar is
                // yellow. Achieved 90 of 60 gives 150, which is capped at 100.
                progress = MathHelper.round(sum_achieved / sum_target * 100.0, 2).intValue();
                if(progress >100) {
                    progress = 100;
                }
            } else if (sum_achieved > 0.0){
                progress = 100;
            } else {
                progress = 0;
            }

            // Progress is an integer here, so 76 and above is green, 51 to 75 is yellow, and 50 or
            // less is red.
            if (progress > 75) {
                progressFocusTarget.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (progress > 50) {
                progressFocusTarget.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                progressFocusTarget.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                tv_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }

            progressFocusTarget.setProgress(progress);

            // t_type "S" makes the analysis screen show the secondary targets, the same set that
            // was summed above.
            secondary_layout_focustarget.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putString("t_type", "S");
                    new AppScope(ScheduleFragment.this.mContext).main().startChildFragment(new FocusProductCategoryAnalysis(), bundle, true);
                }
            });
        } else {
            secondary_layout_focustarget.setVisibility(View.GONE);
        }

        // This block does not depend on the secondary block, so both sections can be shown
        // together.
        if (ModulesConfig.IsInstalled("feature_primary_focus_product", context)) {
            layoutFocusProduct.setVisibility(View.VISIBLE);
            layout_primary_focustarget.setVisibility(View.VISIBLE);

            double sum_target = 0.0;
            double sum_achieved = 0.0;
            double sum_reach_target = 0.0;
            double sum_reach_achieved = 0.0;

            //In order to display focus product targets in terms of report uom set the below feature true
            String sql_focus = "";
            if(ModulesConfig.IsInstalled("feature_display_report_uom", mContext))
            {
                sql_focus = "select sum(coalesce(bpt.target,0)/pu.factor_inv) as target,"+
                        " sum(coalesce(bpt.achieved,0)/pu.factor_inv) as achieved, " +
                        "sum(coalesce(bpt.reach,0)) as reach_target, "+
                        "sum(coalesce(bpt.retailer_count,0)) as reach_ach"+
                        " from beat_product_target bpt  "+
                        "left join product_product pp on pp.id = bpt.product_id  "+
                        "left join product_uom pu on pu.id = pp.report_uom_id "+
                        "where strftime('%Y-%m-%d',start_date) >= " + " '" + OEDate.getMonthStartDate().substring(0, 10) + "'" + " " +
                        "AND t_type = 'P' " +
                        "AND strftime('%Y-%m-%d',end_date) <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'";
            }
            else
            {
                // This is the same month window and sums as the secondary query, restricted to
                // t_type 'P'.
                sql_focus = "select sum(target) as target, sum(achieved) as achieved, sum(reach) as reach_target, sum(retailer_count) as reach_ach from beat_product_target " +
                        "where t_type= 'P' and strftime('%Y-%m-%d',start_date) >= " + " '" + OEDate.getMonthStartDate().substring(0, 10) + "'" + " " +
                        "AND strftime('%Y-%m-%d',end_date) <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'";
            }
            BeatProductTargetDB beatProductTargetDB = new BeatProductTargetDB(context);
            Cursor cursor = beatProductTargetDB.RawQuery(sql_focus);
            if (cursor.moveToFirst()) {
                sum_target = cursor.getDouble(0);
                sum_achieved = cursor.getDouble(1);
                sum_reach_target = cursor.getDouble(2);
                sum_reach_achieved = cursor.getDouble(3);
            }
            cursor.close();

            tv_primary_focustarget.setText("" + MathHelper.round(sum_target, 2));
            tv_primary_focusachieved.setText("" + MathHelper.round(sum_achieved, 2));
            primary_reach_target.setText(" / " + MathHelper.round(sum_reach_target,2) + "");
            primary_reach_achieved.setText("" + MathHelper.round(sum_reach_achieved,2));

            int progress;
            if (sum_target > 0.0) {
                // Same rule as the secondary bar: the ratio is capped at 100, and a zero target
                // with some achievement gives 100.
                progress = MathHelper.round(sum_achieved / sum_target * 100.0, 2).intValue();
                if(progress >100) {
                    progress = 100;
                }
            } else if (sum_achieved > 0.0){
                progress = 100;
            } else {
                progress = 0;
            }

            if (progress > 75) {
                progressPrimaryUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                tv_primary_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (progress > 50) {
                progressPrimaryUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                tv_primary_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                progressPrimaryUserSales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                tv_primary_focusachieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }

            progressPrimaryUserSales.setProgress(progress);

            // t_type "P" makes the analysis screen show the primary targets summed above.
            layout_primary_focustarget.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putString("t_type", "P");
                    new AppScope(ScheduleFragment.this.mContext).main().startChildFragment(new FocusProductCategoryAnalysis(), bundle, true);
                }
            });
        } else {
            layout_primary_focustarget.setVisibility(View.GONE);
        }
    }

    /**
     * Fills today's present, absent and half-day counts, the month's approved leaves, and the
     * month's unaccounted days. Any query failure is printed and leaves the remaining fields
     * unset.
     */
    private void loadAttendance()
    {
        attendance_card.setVisibility(View.VISIBLE);

        // Bold is used for the count values and semi-bold for their captions.
        final Typeface myFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        final Typeface semiBoldFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");

        present.setTypeface(myFont);
        txv_present.setTypeface(semiBoldFont);

        absent.setTypeface(myFont);
        txv_absent.setTypeface(semiBoldFont);

        half_day.setTypeface(myFont);
        txv_half_day.setTypeface(semiBoldFont);


        lomd.setTypeface(myFont);
        txv_lomd.setTypeface(semiBoldFont);



        attendance_card.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                SalesTeamDB db = new SalesTeamDB(mContext);
                // Team leads open the team attendance view. Everyone else opens their own
                // attendance calendar.
                if(db.CheckisTeamLead(OEUser.current(getActivity()).getUserId()) != true)  {

                    new AppScope(mContext).main().startChildFragment(new HrAttendanceCalendar(), null, true);
                }
               else
                {
                    new AppScope(mContext).main().startChildFragment(new TeamAttendance(), null, true);
                }

            }
        });
        try {

            // Today's plain check-ins only: rows with an overwrite activity are half days and are
            // counted separately. Employees on validated leave starting today and employees whose
            // user is inactive are excluded.
            List<OEDataRow> myattendance=new HrAttendanceDB(getActivity()).selectRaw("overwrite_activity_id is null AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '"+ OEDate.getTodayServerStartDate(OEDate.getLocalDay())+"' AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= '"+OEDate.getTodayServerEndDate(OEDate.getLocalDay())+"' and employee_id not in (select employee_id from hr_leave where state = 'validate' and strftime('%Y-%m-%d',date_from) = '"+ OEDate.getDay() +"') and employee_id not in ( select he.id from hr_employee he   left join res_users ru on ru.id = he.user_id  where ru.active = 'false')");

            // Active team headcount is the base for both the absent count and the unaccounted-days
            // figure.
            int members = new SalesTeamDB(getActivity()).getMyTeamActiveMembers().size();

            // Counts validated leaves starting today. The month-end bound only drops a leave that
            // starts on the month's last day.
            String leaves_count = "select count(id) from hr_leave where state = 'validate' and strftime('%Y-%m-%d',date_from) = '"+ OEDate.getDay() +"'" +
                    "  and strftime('%Y-%m-%d',date_from) < '"+ OEDate.getMonthEndDate().substring(0,10) +"' ";



            double get_leave_count =0;
            Cursor health = new HrLeaveDB(getActivity()).RawQuery(leaves_count);
            if (health.moveToFirst()) {
                get_leave_count = health.getInt(0);
            }

            health.close();

            // Half days are attendance rows whose overwrite activity type has action_type 'Half
            // Day'. Inactive users are excluded, matching the present query.
            String health_visit_query = "select count(hr.id) from hr_attendance hr  left join beat_orders bo on bo.id = hr.overwrite_activity_id left join beat_activity_type bat on bo.type_id = bat.id   where bat.action_type = 'Half Day'and strftime('%Y-%m-%d',hr.check_in) = '"+ OEDate.getDay() +"' " +
                    "and hr.overwrite_activity_id is not null and hr.employee_id not in ( select he.id from hr_employee he  left join res_users ru on ru.id = he.user_id  where ru.active = 'false')";


            double get_healthcount =0;
            Cursor health_visit = new HrAttendanceDB(getActivity()).RawQuery(health_visit_query);
            if (health_visit.moveToFirst()) {
                get_healthcount = health_visit.getInt(0);
            }

            health_visit.close();

            List<OEDataRow> holiday=new HrCompanyHolidaysDB(context).selectRaw("strftime('%Y-%m-%d',date) = '"+OEDate.getDay()+"'");


            // On a company holiday every active member counts as present, and half days and
            // absences are shown as 0.
            if(holiday.size()>0)
            {
                half_day.setText("0");
                present.setText(""+members);
                absent.setText("0");
            }
            else
            {
                half_day.setText(String.valueOf(get_healthcount));
                // A half day counts as half a presence, and the division is floating point because
                // the count is a double. For example, 8 check-ins and 3 half days give "9.5", and
                // with 12 members and 1 leave absent is 12 - (9.5 + 1) = "1.5". Whole values
                // display as "3.0".
                present.setText(String.valueOf(myattendance.size()+(get_healthcount / 2)));
                absent.setText(String.valueOf(members - (myattendance.size()+ (get_healthcount / 2) + get_leave_count)));
            }



            // Validated leaves starting from the first of the month up to, but not including, the
            // month's last date.
            String leaves = "select count(id) from hr_leave where state = 'validate' and strftime('%Y-%m-%d',date_from) >= '"+ OEDate.getMonthStartDate().substring(0,10) +"'" +
                    "  and strftime('%Y-%m-%d',date_from) < '"+ OEDate.getMonthEndDate().substring(0,10) +"' ";


            double get_leaves=0;
            Cursor leave = new HrLeaveDB(getActivity()).RawQuery(leaves);
            if (leave.moveToFirst()) {
                get_leaves = leave.getInt(0);
            }

            leave.close();

            approved_leaves.setText(String.valueOf(get_leaves));


            // Single row of month-to-date totals. worked_days is plain check-ins plus validated
            // leaves plus company holidays. Half days are returned separately so they can be
            // weighted by one half.
            String getPresentQuery=" select (A.present_count+ B.leave_count + C.holiday_count) as worked_days, D.half_day_count as half_day_count from  " +
                    "  (select count(ha.id) as present_count from hr_attendance ha   where ha.overwrite_activity_id is null  AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '"+ OEDate.getTodayServerStartDate(OEDate.getMonthStartDate().substring(0,10))+"' " +
                    "and strftime('%Y-%m-%d',ha.check_in) <= '"+OEDate.getDay()+"'  )A  " +
                    "join   (select count(hl.id) as leave_count from hr_leave as hl    where strftime('%Y-%m-%d',hl.date_from) >= '"+ OEDate.getMonthStartDate().substring(0,10) +"' " +
                    "and strftime('%Y-%m-%d',hl.date_from) <= '"+OEDate.getDay()+"' and hl.state = 'validate' )B  " +
                    "join   (select count(hcl.id) as holiday_count from hr_company_holidays as hcl    where strftime('%Y-%m-%d',hcl.date) >= '"+ OEDate.getMonthStartDate().substring(0,10) +"' " +
                    "and strftime('%Y-%m-%d',hcl.date) <= '"+OEDate.getDay()+"')C  " +
                    "join(  select count(hr.id) as half_day_count from hr_attendance hr  left join beat_orders bo on bo.id = hr.overwrite_activity_id " +
                    "  left join beat_activity_type bat on bo.type_id = bat.id    where bat.action_type = 'Half Day'and strftime('%Y-%m-%d',hr.check_in) >= " +
                    "'"+ OEDate.getMonthStartDate().substring(0,10) +"'  and strftime('%Y-%m-%d',hr.check_in) <= '"+OEDate.getDay()+"' " +
                    "and hr.overwrite_activity_id is not null)D";


            double get_present=0;

            // This local cursor shadows the present TextView field until the end of the try block.
            Cursor present = new HrLeaveDB(getActivity()).RawQuery(getPresentQuery);
            if (present.moveToFirst()) {
                // For example, 40 worked days and 4 half days give 42.0.
                get_present = present.getInt(0) + present.getDouble(1) / 2;
            }

            present.close();

            // days of the month so far for all active members, minus days accounted for
            double working_days = (members * Calendar.getInstance().get(Calendar.DATE) - ((get_present)));
            // For example, 5 members on the 10th with 42.0 accounted days give 5 * 10 - 42.0 =
            // "8.0".
            lomd.setText(String.valueOf(working_days));




        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sale-lead card: counts sale leads in alert stages and the team's draft sale visits, split by
     * planned date into upcoming, today and overdue.
     */
    private void RenderSalesLeadsCard() {
        List<OEDataRow> alertlead = new ArrayList<>();
        try {
            alertlead = new LeadsDB(mContext).selectRaw("type = 'sale' and stage_id in (select id from crm_stage where type = 'alert')");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean flag =false;
        if(alertlead.size()>0)
            flag=true;

        txv_salesleadcard_active_lead.setText(""+alertlead.size());


        try {
            VisitsDB db = new VisitsDB(mContext);

            // The member list's string form "[1, 2, 3]" is reduced to "1, 2, 3" for the IN clause.
            String GroupedChildList = new ResUsersDB(mContext).getMembersList().toString().replace("[","").replace("]","");
            // Planned dates are compared as 'YYYY-MM-DD' strings, so string order matches date
            // order: greater is upcoming, equal is today, and less is overdue.
            saleMeetingList= db.selectRaw("strftime('%Y-%m-%d',planned_time) > '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='sale' and user_id in ("+GroupedChildList+")");
            saleTodayList= db.selectRaw("strftime('%Y-%m-%d',planned_time) = '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='sale' and user_id in ("+GroupedChildList+")");
            saleOverdueList= db.selectRaw("strftime('%Y-%m-%d',planned_time) < '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='sale' and user_id in ("+GroupedChildList+")");


        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }



        // No visits today sets the flag as well, so the card is shown when there are alert leads,
        // overdue visits, or an empty today list.
        if (saleTodayList.size() == 0) {
            salesleadcard_todays_visit.setText("0");
            todays_sales_visit_incomplete.setVisibility(View.GONE);
            flag=true;
        } else {
            salesleadcard_todays_visit.setText(saleTodayList.size() + "");
            todays_sales_visit_incomplete.setVisibility(View.VISIBLE);
        }

        leadHeader.setText(LabelConfigModel.Leads);
        activeLeadTV.setText("Active " + LabelConfigModel.Leads);
        // The list is read at click time. With visits today the list opens filtered by action
        // "today", otherwise it opens unfiltered.
        salesleadcard_todays_visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saleTodayList.size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "today");
                    new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);
                } else {
                    new AppScope(mContext).main().startChildFragment(new LeadsList(), null, true);
                }
            }
        });

        // The flag check below sets the card's final visibility.
        if (saleMeetingList.size() > 0 || saleOverdueList.size() > 0 || saleTodayList.size() > 0) {
            salesLeadCardView.setVisibility(View.VISIBLE);
        } else {
            salesLeadCardView.setVisibility(View.GONE);
        }

        if (saleOverdueList.size() > 0) {
            txv_salesleadcard_overdue.setText(saleOverdueList.size() + "");
            flag = true;
        } else {
            txv_salesleadcard_overdue.setText("0");
        }


        if (flag == true) {
            salesLeadCardView.setVisibility(View.VISIBLE);
            // Both targets receive lead_type "sale". Team leads get the team page, and others get
            // their own list.
            salesLeadCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        SalesTeamDB db = new SalesTeamDB(mContext);
                        if (db.CheckisTeamLead(OEUser.current(getActivity()).getUserId()) == true) {
                            Bundle bundle = new Bundle();
                            bundle.putString("lead_type","sale");
                            new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), bundle, true);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("lead_type","sale");
                            new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);


                        }
                    } catch (Exception e) {
                        // onClick cannot throw checked exceptions, so failures are rethrown
                        // unchecked.
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            salesLeadCardView.setVisibility(View.GONE);
        }

    }

    /**
     * Same layout and rules as the sale-lead card, but for leads whose type is not 'sale' and
     * visits with partner_type 'leads'.
     */
    private void RenderLeadsCard() {
        List<OEDataRow> alertlead = new ArrayList<>();
        try {
            alertlead = new LeadsDB(mContext).selectRaw("type != 'sale' and stage_id in (select id from crm_stage where type = 'alert')");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean flag =false;
        if(alertlead.size()>0)
            flag=true;

        txv_leadcard_active_lead.setText(""+alertlead.size());


        try {
            VisitsDB db = new VisitsDB(mContext);

            String GroupedChildList = new ResUsersDB(mContext).getMembersList().toString().replace("[","").replace("]","");
            meetingList= db.selectRaw("strftime('%Y-%m-%d',planned_time) > '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='leads' and user_id in ("+GroupedChildList+")");
            todayList= db.selectRaw("strftime('%Y-%m-%d',planned_time) = '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='leads' and user_id in ("+GroupedChildList+")");
            overdueList= db.selectRaw("strftime('%Y-%m-%d',planned_time) < '"+ OEDate.getLocalDay() +"' and state = 'draft' and partner_type='leads' and user_id in ("+GroupedChildList+")");


        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }



        if (todayList.size() == 0) {
            leadcard_todays_visit.setText("0");
            todays_visit_incomplete.setVisibility(View.GONE);
            flag=true;
        } else {
            leadcard_todays_visit.setText(todayList.size() + "");
            todays_visit_incomplete.setVisibility(View.VISIBLE);
        }

        leadHeader.setText(LabelConfigModel.Leads);
        activeLeadTV.setText("Active " + LabelConfigModel.Leads);
        leadcard_todays_visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (todayList.size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "today");
                    new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);
                } else {
                    new AppScope(mContext).main().startChildFragment(new LeadsList(), null, true);
                }
            }
        });

        if (meetingList.size() > 0 || overdueList.size() > 0 || todayList.size() > 0) {
            leadCardView.setVisibility(View.VISIBLE);
        } else {
            leadCardView.setVisibility(View.GONE);
        }

        if (overdueList.size() > 0) {
            txv_leadcard_overdue.setText(overdueList.size() + "");
            flag = true;
        } else {
            txv_leadcard_overdue.setText("0");
        }


        if (flag == true) {
            leadCardView.setVisibility(View.VISIBLE);
            leadCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        LeadsDB leadsDB = new LeadsDB(context);
                        // Active non-sale leads decide what a non-lead user sees. If any exist, a
                        // lead-type popup appears. Otherwise the list opens directly with type
                        // "lead".
                        List<OEDataRow> countleads = leadsDB.selectRaw("active = 'true' and type is not 'sale'");
                        SalesTeamDB db = new SalesTeamDB(mContext);
                        if (db.CheckisTeamLead(OEUser.current(getActivity()).getUserId()) == true) {

                            Bundle bundle = new Bundle();

                            // Team leads open the team page with an empty bundle, so no lead_type
                            // is set.
                            new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), bundle, true);

                        } else {
                            if(countleads.size() > 0) {
                               ScheduleFragment.showLeadTypeSelectionpopup(mContext, OEUser.current(getActivity()).getUserId(), "");
                            }else{
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "lead");
                                new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);
                            }

                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            leadCardView.setVisibility(View.GONE);
        }

    }

    /**
     * Shows a popup listing lead counts per partner type for user_id. Picking a card opens the
     * matching lead list. calledFrom equal to "team_page", in any letter case, skips the team-lead
     * redirect.
     */
    public static void showLeadTypeSelectionpopup(final Context mContext, int user_id, String calledFrom) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View inflatedView = layoutInflater.inflate(R.layout.lead_select_popup, null);

        final PopupWindow popupWindow = new PopupWindow(inflatedView,
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);

        CardView influencerCard = (CardView) inflatedView.findViewById(R.id.influencerCard);
        CardView retailerCard = (CardView) inflatedView.findViewById(R.id.retailerCard);
        CardView projectCard = (CardView) inflatedView.findViewById(R.id.projectCard);
        CardView supplierCard = (CardView) inflatedView.findViewById(R.id.supplierCard);

        TextView influencerText = (TextView) inflatedView.findViewById(R.id.influencerTV);
        TextView retailerText = (TextView) inflatedView.findViewById(R.id.retailerTV);
        TextView projectText = (TextView) inflatedView.findViewById(R.id.projectTV);
        TextView supplierText = (TextView) inflatedView.findViewById(R.id.supplierTV);

        int influencer = 0, retailer = 0, project = 0, supplier = 0;

        // Lead count per partner type, keyed by the type name
        OEDataRow row = new OEDataRow();

        try {
            LeadsDB leadsDB = new LeadsDB(mContext);
            // count(rpt.type) skips nulls, so leads whose partner type has no match form a group
            // counted as 0. Only active leads of the given user whose type is not 'sale' are
            // counted.
            @SuppressLint("Recycle") Cursor countCursor = leadsDB.RawQuery("select rpt.type, count(rpt.type) from crm_lead cl left join res_partner_type rpt on rpt.id = cl.partner_type_id " +
                    "where cl.type is not 'sale' and cl.active = 'true' and cl.user_id = " + user_id + " group by rpt.type");
            if (countCursor.moveToFirst()) {
                do {
                    row.put(countCursor.getString(0), countCursor.getString(1));
                } while (countCursor.moveToNext());
            }
            countCursor.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // A card is shown only when at least one lead of that partner type exists. Otherwise it is
        // hidden, and its label still shows 0.
        if (row.hasField("influencer")) {
            influencer = row.getInt("influencer");
            influencerCard.setVisibility(View.VISIBLE);
        } else {
            influencerCard.setVisibility(View.GONE);
        }

        if (row.hasField("project")) {
            project = row.getInt("project");
            projectCard.setVisibility(View.VISIBLE);
        } else {
            projectCard.setVisibility(View.GONE);
        }

        if (row.hasField("retailer")) {
            retailer = row.getInt("retailer");
            retailerCard.setVisibility(View.VISIBLE);
        } else {
            retailerCard.setVisibility(View.GONE);
        }

        if (row.hasField("supplier")) {
            supplier = row.getInt("supplier");
            supplierCard.setVisibility(View.VISIBLE);
        } else {
            supplierCard.setVisibility(View.GONE);
        }

        influencerText.setText("Influencer Lead (" + influencer + ")");
        projectText.setText("Project Lead (" + project + ")");
        supplierText.setText("Supplier Lead (" + supplier + ")");
        retailerText.setText(LabelConfigModel.Retailer + " Lead (" + retailer + ")");

        influencerCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                try {
                    // When opened from anywhere but the team page, a team lead is sent to
                    // LeadTeamPage and the chosen partner type is not passed on. Everyone else,
                    // and any caller from the team page, gets LeadsList filtered by partner type
                    // and user_id.
                    if (!calledFrom.equalsIgnoreCase("team_page")) {
                        if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                            Bundle args1 = new Bundle();
                            new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), args1, true);
                        } else {
                            Bundle args = new Bundle();
                            args.putString("partner_filter", "influencer");
                            args.putInt("user_id", user_id);

                            new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                            popupWindow.dismiss();
                        }
                    } else {
                        Bundle args = new Bundle();
                        args.putString("partner_filter", "influencer");
                        args.putInt("user_id", user_id);

                        new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                        popupWindow.dismiss();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        retailerCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                if (!calledFrom.equalsIgnoreCase("team_page")) {
                    if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        Bundle args1 = new Bundle();
                        new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), args1, true);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("partner_filter", "retailer");
                        args.putInt("user_id", user_id);

                        new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                        popupWindow.dismiss();
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("partner_filter", "retailer");
                    args.putInt("user_id", user_id);

                    new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                    popupWindow.dismiss();
                }
            }
        });

        projectCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                if (!calledFrom.equalsIgnoreCase("team_page")) {
                    if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        Bundle args1 = new Bundle();
                        new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), args1, true);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("partner_filter", "project");
                        args.putInt("user_id", user_id);

                        new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                        popupWindow.dismiss();
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("partner_filter", "project");
                    args.putInt("user_id", user_id);

                    new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                    popupWindow.dismiss();
                }
            }
        });

        supplierCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                if (!calledFrom.equalsIgnoreCase("team_page")) {
                    if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        Bundle args1 = new Bundle();
                        new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), args1, true);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("partner_filter", "supplier");
                        args.putInt("user_id", user_id);

                        new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                        popupWindow.dismiss();
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("partner_filter", "supplier");
                    args.putInt("user_id", user_id);

                    new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                    popupWindow.dismiss();
                }
            }
        });

        // A focusable popup receives key events, so the Back key dismisses it and triggers the
        // un-dimming listener.
        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dim the main frame while the popup is shown
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);

        // The popup is shown from a posted Runnable so it runs after the drawer layout is attached
        // and has a window token. showAtLocation fails without one.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }

        });


    }

    /**
     * Marking attendance is refused while a previous van sale is still open.
     */
    private void attendanceClick() throws Exception {
        if (!previousVanSaleCompleted) {
            ShowAlertDialog(mContext, "Oops!!", "Please Complete previous Vansale.");
        } else {
            HrAttendanceDB.showBeatMarkAttendancePopup(mContext);
        }
    }

    /**
     * Fills the salesman asset card. Counts are the number of matching rows, shown as text.
     */
    private void loadSalesmanAsset() throws Exception {
        @SuppressLint("WrongConstant") Typeface myTypefaceBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        @SuppressLint("WrongConstant") Typeface myTypefaceMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");

        SalesmanAssetRequestDB salesmanAssetRequestDB = new SalesmanAssetRequestDB(context);

        int requested = salesmanAssetRequestDB.selectRaw("status = 'Requested' and salesman_id = " + OEUser.current(context).getUserId()).size();
        txvRequested.setText("" + requested);

        // The team-lead layout is used only when the manage-team module is installed and the
        // current user leads a team.
        if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) &&
                new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
            tvReceived.setText("Assigned : ");
            int received = salesmanAssetRequestDB.selectRaw("status = 'Assigned' and assigned_by = " + OEUser.current(context).getUserId()).size();
            txvReceived.setText("" + received);
            tvAssigned.setText("Pending Assign : ");
            // For a team lead, the two counters change meaning. "Received" now shows requests this
            // user has assigned. "Assigned" shows requests still in Requested status from other
            // team members.
            int assigned = salesmanAssetRequestDB.selectRaw("status = 'Requested' and salesman_id != " + OEUser.current(context).getUserId() + " and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
            txvAssigned.setText("" + assigned);
        } else {
            int assigned = salesmanAssetRequestDB.selectRaw("status = 'Assigned' and salesman_id = " + OEUser.current(context).getUserId()).size();
            txvAssigned.setText("" + assigned);
            int received = salesmanAssetRequestDB.selectRaw("status = 'Received' and salesman_id = " + OEUser.current(context).getUserId()).size();
            txvReceived.setText("" + received);
        }

        // The member list is turned into an SQL IN list by stripping the brackets from
        // List.toString(), e.g. [3, 7] becomes "3, 7". The same conversion is used by the counts
        // below.
        int myAssets = new SalesmanAssetMasterLineDB(context).selectRaw("status = 'Received' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        my_asset.setText("" + myAssets);

        int assetRequested = salesmanAssetRequestDB.selectRaw("status not in ('Cancelled','Rejected') and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        asset_requested.setText("" + assetRequested);

        // Today's actions and demos come from rows dated today across all team members.
        int todaysAction = new SalesmanAssetActivityDB(context).selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() + "' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        txvTodaysAction.setText("" + todaysAction);

        int todaysDemo = new DemoAssetDB(context).selectRaw(" strftime('%Y-%m-%d',start_time) ='" + OEDate.getLocalDay() + "' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        txvTodaysDemo.setText("" + todaysDemo);

        // Pending means an active asset line whose next activity date is strictly before today. A
        // line due today is not counted.
        int complaintPending = new SalesmanAssetMasterLineDB(getActivity()).selectRaw("active = 'true' and  strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        txvActionPending.setText("" + complaintPending);

        salesman_asset_card.setVisibility(View.VISIBLE);
        salesman_asset_main_lyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(ScheduleFragment.this.mContext).main().startChildFragment(new SalesmanAssetRequestList(), null, true);
            }
        });
        my_asset_lyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(ScheduleFragment.this.mContext).main().startChildFragment(new MyAssetList(), null, true);
            }
        });

    }

    private void loadAssessment() throws Exception {
        assessment_title.setText(LabelConfigModel.Assessment);
        assessment_card.setVisibility(View.VISIBLE);

        ResTerritoryDB resTerritoryDB = new ResTerritoryDB(mContext);
        List<Object> territory_id = resTerritoryDB.getMyTerritoryIDs();

        // An assessment is shown when it is active, not at retailer, and its end date is today or
        // later. It must also be global or mapped to one of the user's territories. Criteria rows
        // then narrow this list further.
        List<OEDataRow> rows = new QuestionnaireDB(mContext).selectRaw(" survey_at_retailer = 'false' and  active = 'true' AND type = 'assessment' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "' and " +
                "(global_survey = 'true' or id in (select questionnaire_id from questionnaire_mapping where territory_id in (" + territory_id.toString().replace("[", "").replace("]", "") + ")))");

        // Questionnaires whose criteria exclude the current user
        List<OEDataRow> removeRows = new ArrayList<>();
        for (OEDataRow row : rows) {
           List<OEDataRow> criteriaRows = new CriteriaDB(context).selectRaw("questionnaire_id = " + row.getInt("id"));
            // A questionnaire with no criteria rows is kept for every user.
            if (criteriaRows.size() > 0) {
                OEDataRow resUsers = new ResUsersDB(context).select(OEUser.current(context).getUserId());
                for (OEDataRow dataRow : criteriaRows) {
                    if (dataRow.hasField("type")) {
                        if (dataRow.getString("type").equals("Role")) {
                            // This lookup matches any Role criterion of the questionnaire, so
                            // several Role criteria act as alternatives. The questionnaire is
                            // dropped only when none of them equals the user's role_id.
                            if (resUsers == null || new CriteriaDB(context).selectRaw("questionnaire_id = " + row.getInt("id") + " and type = 'Role' and value = " + resUsers.getM2ORecord("role_id").getID()).size() == 0) {
                                // The break stops checking further criteria once the row is
                                // marked, so a questionnaire is never queued for removal twice.
                                removeRows.add(row);
                                break;
                            }
                        } else if (dataRow.getString("type").equals("New User")) {
                            // Threshold separating new from established users. It falls back to 1
                            // when ApplicationDB has no row or the row lacks new_days.
                            int not_new_days = 1;
                            List<OEDataRow> rowList = new ApplicationDB(mContext).select();
                            if (rowList.size() > 0 && rowList.get(0).hasField("new_days")) {
                                not_new_days = rowList.get(0).getInt("new_days");
                            }
                            // A "New User" criterion with value true keeps the questionnaire only
                            // for users whose account age, as measured by getIntervalFromDateTime,
                            // is below new_days. With value false it keeps it only for users at or
                            // above new_days. For example, with new_days 7 and an age of 3, value
                            // true keeps the questionnaire and value false drops it. If the user
                            // row has no create_date, this criterion never drops anything.
                            if (resUsers != null && dataRow.getBoolean("value") && resUsers.hasField("create_date")) {
                                if (OEDate.getIntervalFromDateTime(resUsers.getString("create_date")) >= not_new_days) {
                                    removeRows.add(row);
                                    break;
                                }
                            } else if (resUsers != null && !dataRow.getBoolean("value") && resUsers.hasField("create_date")) {
                                if (OEDate.getIntervalFromDateTime(resUsers.getString("create_date")) < not_new_days) {
                                    removeRows.add(row);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Removal happens after the scan because removing from rows inside the for-each over rows
        // would throw ConcurrentModificationException.
        for (OEDataRow row : removeRows) {
            rows.remove(row);
        }

        assessmentGridAdapter = new SurveyGridAdapter(getActivity(), rows, true);

        assessment_gridlayout.setAdapter(assessmentGridAdapter);
        assessment_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        assessment_gridlayout.setHasFixedSize(false);
        assessment_gridlayout.setNestedScrollingEnabled(false);

        assessmentGridAdapter.notifyDataSetChanged();
        assessmentGridAdapter.setData(rows);
        // The card is made visible at the start and hidden again only when no assessment survives
        // the filtering.
        if (rows.size() == 0) {
            assessment_card.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the task card with per-type counts for today. The card is hidden when the query
     * returns no rows.
     */
    private void loadTasks() throws Exception {
        tasks_card.setVisibility(View.VISIBLE);

        List<OEDataRow> rows = new ArrayList<>();

        // One row per task type for the local day. A line's date range is its own start and end
        // dates, or the task's dates when the line's value is the text 'null'. taskCount counts
        // lines whose range covers today, and completed and rejected are the subsets with that
        // status. activityCount counts task_activity rows dated today. Only tasks whose own range
        // covers today are included, and lines with partner_type 'user' are excluded.
        String query = "select tt.id, tt.name,  sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '" + OEDate.getLocalDay()
                + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '" +
                OEDate.getLocalDay() + "' then 1 else 0 end ) as taskCount,  count(ta.id) as activityCount,  sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"
                + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"
                + OEDate.getLocalDay() + "' and tl.status='completed' then 1 else 0 end ) as completed,  sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"
                + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"
                + OEDate.getLocalDay() + "' and tl.status='rejected' then 1 else 0 end ) as rejected from task_line tl  Left join task t on t.id = tl.task_id   LEFT join task_type tt on tt.id = t.type_id  left join task_activity ta on tl.id = ta.task_line_id and strftime('%Y-%m-%d',ta.date) = '"
                + OEDate.getLocalDay() + "'  where tl.partner_type != 'user' and strftime('%Y-%m-%d',t.end_date) >= '"
                + OEDate.getLocalDay() + "'  and strftime('%Y-%m-%d',t.start_date) <= '" + OEDate.getLocalDay() + "' group by tt.id,tt.name";

        Cursor countCursor = new TasksDB(mContext).RawQuery(query);

        // Column names in the order of the query's result columns
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("id", "Task ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("taskCount", "taskCount", BaseFields.varchar(128)));
        cols.add(new OEColumn("activityCount", "Activity Count", BaseFields.varchar(128)));
        cols.add(new OEColumn("completed", "completed", BaseFields.varchar(128)));
        cols.add(new OEColumn("rejected", "Rejected", BaseFields.varchar(128)));

        if (countCursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                int i = 0;
                for (OEColumn col : cols) {
                    // Values are read by position, so the order of cols must match the SELECT list
                    // exactly. Reordering or adding a query column without changing cols shifts
                    // every value to the wrong key. All values, counts included, are stored as
                    // strings.
                    row.put(col.getName(), countCursor.getString(i));
                    i++;
                }
                rows.add(row);
            } while (countCursor.moveToNext());
        }
        countCursor.close();

        tasksGridAdapter = new TasksGridAdapter(getActivity(), rows);

        task_gridlayout.setAdapter(tasksGridAdapter);
        task_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        task_gridlayout.setHasFixedSize(false);
        task_gridlayout.setNestedScrollingEnabled(false);

        tasksGridAdapter.notifyDataSetChanged();
        tasksGridAdapter.setData(rows);
        // The card is shown first and hidden only after an empty result, so a failed query leaves
        // it visible.
        if (rows.size() == 0) {
            tasks_card.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the market intelligence card with active retailer questionnaires whose end date is
     * today or later.
     */
    private void loadRetailerProfiling() throws Exception {
        profiling_card.setVisibility(View.VISIBLE);
        market_intelligence_title.setText(LabelConfigModel.MarketIntelligence);

        List<OEDataRow> rows = new QuestionnaireDB(context).selectRaw("active = 'true' and type = 'retailer' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
        List<OEDataRow> removeRows = new ArrayList<>();

        // Questionnaires without a result completed today are dropped
        for (OEDataRow row : rows) {
           int result = new ResultDB(mContext).selectRaw("strftime('%Y-%m-%d',completion_date) ='" + OEDate.getLocalDay() + "' and questionnaire_id = " + row.getInt("id")).size();
            if (result == 0) {
                removeRows.add(row);
            }
        }

        if (removeRows.size() > 0) {
            for (OEDataRow row : removeRows) {
                rows.remove(row);
            }
        }
        surveyGridAdapter = new SurveyGridAdapter(getActivity(), rows, false);

        profiling_gridlayout.setAdapter(surveyGridAdapter);
        profiling_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        profiling_gridlayout.setHasFixedSize(false);
        profiling_gridlayout.setNestedScrollingEnabled(false);

        surveyGridAdapter.notifyDataSetChanged();
        surveyGridAdapter.setData(rows);
        if (rows.size() == 0) {
            profiling_card.setVisibility(View.GONE);
        }
    }

    /**
     * Shows active retailer KYC questionnaires whose end date is today or later. Only those with a
     * result completed on the local day are kept. The card is hidden when none remain.
     */
    private void loadRetailerKYC() throws Exception {
        kyc_card.setVisibility(View.VISIBLE);
        retailer_kyc_title.setText(LabelConfigModel.RetailerKyc);

        QuestionnaireDB db = new QuestionnaireDB(context);
        List<OEDataRow> surveys = db.selectRaw("active = 'true' and type = 'retailer kyc' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
        List<OEDataRow> removingSurveys = new ArrayList<>();


        // Removals are collected here and applied after the loop. Removing from surveys inside the
        // for-each would throw ConcurrentModificationException.
        for (OEDataRow survey : surveys) {
            ResultDB results = new ResultDB(mContext);
            List<OEDataRow> result_data = results.selectRaw("strftime('%Y-%m-%d',completion_date) ='" + OEDate.getLocalDay() + "' and questionnaire_id = " + survey.getInt("id"));
            if (result_data.size() == 0) {
                removingSurveys.add(survey);
            }
        }

        if (removingSurveys.size() > 0) {
            for (OEDataRow removeData : removingSurveys) {
                surveys.remove(removeData);
            }
        }

        kycGridAdapter = new SurveyGridAdapter(getActivity(), surveys, false);
        kyc_gridlayout.setAdapter(kycGridAdapter);
        kyc_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        kyc_gridlayout.setHasFixedSize(false);
        kyc_gridlayout.setNestedScrollingEnabled(false);
        kycGridAdapter.notifyDataSetChanged();

        kycGridAdapter.setData(surveys);

        // The card is made visible first and hidden only here, so an empty list never leaves an
        // empty card on screen.
        if (surveys.size() == 0) {
            kyc_card.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the user survey grid from active surveys that are not tied to a retailer, filtered by
     * territory mapping and by the Role and New User criteria.
     */
    private void loadUserSurvey() throws Exception {
        user_survey_card.setVisibility(View.VISIBLE);
        user_survey_title.setText(LabelConfigModel.UserSurvey);

        QuestionnaireDB db = new QuestionnaireDB(context);
        List<OEDataRow> surveys = db.selectRaw(" survey_at_retailer = 'false' and active = 'true' and type = 'survey' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
        List<OEDataRow> removingSurveys = new ArrayList<>();

        //  State mapping
        for (OEDataRow survey : surveys) {

            //  Global Survey
            if (!survey.getBoolean("global_survey")) {
                ResTerritoryDB territoryDB = new ResTerritoryDB(context);
                List<Object> my_territories = territoryDB.getMyTerritoryIDs();

                QuestionnaireMappingDB mappingDB = new QuestionnaireMappingDB(context);
                // The brackets are stripped from List.toString to build the IN list, so [3, 7]
                // becomes "3, 7". Non-global surveys with no mapping to one of the user's
                // territories are dropped.
                List<OEDataRow> mappings = mappingDB.selectRaw("questionnaire_id = " + survey.getInt("id") + " and  territory_id in (" + my_territories.toString().replace("[", "").replace("]", "") + ")");

                if (mappings.size() == 0) {
                    removingSurveys.add(survey);
                    continue;
                }
            }

            CriteriaDB criteriaDB = new CriteriaDB(context);
            List<OEDataRow> criterias = criteriaDB.selectRaw("questionnaire_id = " + survey.getInt("id"));

            // A survey with no criteria is kept once it passes the territory check.
            if (criterias.size() > 0) {

                ResUsersDB usersDB = new ResUsersDB(context);
                OEDataRow user = usersDB.select(OEUser.current(context).getUserId().intValue());

                for (OEDataRow criteria : criterias) {

                    // Criteria without a type field impose no condition.
                    if (criteria.hasField("type")) {

                        if (criteria.getString("type").equals("Role")) {
                            CriteriaDB criteria_db = new CriteriaDB(context);
                            // Each Role criterion triggers a query over all the survey's Role
                            // criteria, so a survey passes when any one of them matches the user's
                            // role. It is dropped only when none does.
                            List<OEDataRow> criteria_data = user == null ? new ArrayList<OEDataRow>() : criteria_db.selectRaw("questionnaire_id = " + survey.getInt("id") + " and type = 'Role' and value = " + user.getM2ORecord("role_id").getID());
                            if (criteria_data.size() == 0) {
                                removingSurveys.add(survey);
                                // The break stops the criteria loop, so a survey is queued for
                                // removal at most once.
                                break;
                            }
                        } else {
                            if (criteria.getString("type").equals("New User")) {

                                // Falls back to 1 when there is no application row or the row has
                                // no new_days field.
                                int app_days = 1;

                                ApplicationDB applicationDB = new ApplicationDB(mContext);
                                List<OEDataRow> application_data = applicationDB.select();

                                if (application_data.size() > 0) {
                                    if (application_data.get(0).hasField("new_days")) {
                                        app_days = application_data.get(0).getInt("new_days");
                                    }
                                }

                                // With value true the survey is meant for new users and is dropped
                                // once the interval since the user's create_date exceeds app_days.
                                // Both branches are skipped when the user row or its create_date
                                // is missing.
                                if (user != null && criteria.getBoolean("value") && user.hasField("create_date") &&
                                        OEDate.getIntervalFromDateTime(user.getString("create_date")) > app_days) {
                                    removingSurveys.add(survey);
                                    break;
                                }
                                // With value false the survey is for established users and is
                                // dropped while the interval is below app_days. An interval
                                // exactly equal to app_days passes both checks.
                                if (user != null && !criteria.getBoolean("value") && user.hasField("create_date") &&
                                        OEDate.getIntervalFromDateTime(user.getString("create_date")) < app_days) {
                                    removingSurveys.add(survey);
                                    break;
                                }

                            }
                        }
                    }
                }
            }

        }

        if (removingSurveys.size() > 0) {
            for (OEDataRow removeData : removingSurveys) {
                surveys.remove(removeData);
            }
        }

        userSurveyGridAdapter = new SurveyGridAdapter(getActivity(), surveys, false);
        userSurveyGridlayout.setAdapter(userSurveyGridAdapter);
        userSurveyGridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        userSurveyGridlayout.setHasFixedSize(false);
        userSurveyGridlayout.setNestedScrollingEnabled(false);
        userSurveyGridAdapter.notifyDataSetChanged();

        userSurveyGridAdapter.setData(surveys);

        if (surveys.size() == 0) {
            user_survey_card.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the van sale card for the local day and resets vansale_data before querying. It
     * also refreshes monthly performance on every call, including the reload after a van sale
     * starts.
     */
    private void LoadVansales() throws Exception {
        vansale_data = null;
        final VanSaleDB vanSaleDB = new VanSaleDB(context);
        vansale_next_title.setVisibility(View.GONE);
        //  Today Vansales
        final String finalVansale_date = OEDate.getLocalDay();
        vansale_title.setText("TODAY'S VAN SALE");
        vansale_next_title.setText("View Tomorrow");
        vansale_next_title.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                showTomorrowVansales = true;
                LoadVansales();
            }
        });

        List<OEDataRow> vansales = vanSaleDB.selectRaw("user_id =" + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + finalVansale_date + "'");

        if (ModulesConfig.IsInstalled("feature_monthly_performance", context)) {
            month_performance_lyt.setVisibility(View.VISIBLE);
            RenderMonthlyPerformance();
        } else {
            month_performance_lyt.setVisibility(View.GONE);
        }

        if (vansales.size() > 0) {
            // Only the first active van sale for the user on this date is shown.
            vansale_data = vansales.get(0);
            // A row without a state field counts as not completed. Complete and settled are
            // matched ignoring case.
            vansale_completed = vansale_data.hasField("state") &&
                    (vansale_data.getString("state").equalsIgnoreCase("complete") || vansale_data.getString("state").equalsIgnoreCase("settled"));


            vansales_loadout_layout.setVisibility(View.VISIBLE);
            vansales_beat_layout.setVisibility(View.VISIBLE);
            vansales_not_started.setVisibility(View.GONE);
            // The background shows state in priority order. An error is pink. Unsynced rows are
            // green when the id is below zero and yellow otherwise. Everything else is blue.
            if (vansale_data.getString("error_status").contains("error")) {
                vansale_main_background.setBackgroundResource(R.drawable.shadow_pink);
            } else if (vansale_data.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                if (vansale_data.getInt("id") < 0) {
                    vansale_main_background.setBackgroundResource(R.drawable.shadow_green);
                } else {
                    vansale_main_background.setBackgroundResource(R.drawable.shadow_yellow);
                }
            } else {
                vansale_main_background.setBackgroundResource(R.drawable.shadow_blue);
            }

            RenderLoadout();
            RenderBeats();
            RenderUnscheduled();
        } else {
            vansale_main_background.setBackgroundResource(R.drawable.shadow_blue);
            vansales_loadout_layout.setVisibility(View.GONE);
            vansales_beat_layout.setVisibility(View.GONE);
            vansales_unscheduled.setVisibility(View.GONE);
            vansales_not_started.setVisibility(View.VISIBLE);

            vansales_startbutton_text.setText("START");
            vansales_startbutton_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {

                    //  Checking previous vansale is completed or not?
                    if (previousVanSaleCompleted) {

                        //  Checking Attendance
                        if (attendanceMarked) {
                            //  Starting vansale
                            startVansale(vanSaleDB, finalVansale_date);
                        } else {
                            ShowAlertDialog(mContext, "Oops!!", "Please Mark Attendance.", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            });
                        }
                    } else {
                        ShowAlertDialog(mContext, "Oops!!", "Please Complete previous Vansale.", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                    }
                }
            });

        }


    }

    /**
     * Runs the start in the background, then reloads the card on completion to show the new van
     * sale.
     */
    private void startVansale(final VanSaleDB vanSaleDB, final String finalVansale_date) {
        PerformAsyncTask(context, "Starting Vansale . . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {

                // The date is queried again inside the task, so a second tap or a reload cannot
                // start a second van sale for the same day.
                List<OEDataRow> vansales = vanSaleDB.selectRaw("user_id =" + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + finalVansale_date + "'");
                if (vansales.size() == 0) {
                    long vansale_id = vanSaleDB.StartVansale(finalVansale_date);
                    // The new van sale id is written onto this salesman's active beat schedules
                    // for the same date only.
                    vanSaleDB.ExecuteQuery("UPDATE beat_schedule SET vansale_id=" + vansale_id + " WHERE  salesman_id =" + OEUser.current(context).getUserId() + " and schedule_active='true' and strftime('%Y-%m-%d',schedule_date) ='" + finalVansale_date + "'");
                }

                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                LoadVansales();
                return null;

            }
        });
    }

    private void RenderMonthlyPerformance() {
        try {

            // substring(0, 10) keeps only the yyyy-MM-dd part of each bound. The month start is
            // inclusive and the end is exclusive.
            String query = "select target from monthly_target where type = 'S' and salesman_id = " + OEUser.current(getActivity()).getUserId() + " and strftime('%Y-%m-%d',month) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' and strftime('%Y-%m-%d',month) < '" + OEDate.getMonthEndDate().substring(0, 10) + "' ";
            BeatScheduleDB beatScheduleDB = new BeatScheduleDB(getActivity());
            Cursor c = beatScheduleDB.RawQuery(query);
            int present = 0;
            // Only the first target row is shown. With no row the text shows 0.
            if (c.moveToFirst()) {
                int count = c.getInt(0);
                present = count;
            }

            txvMonthPerformance.setText(String.valueOf(present));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires vansale_data to be set, and it is called only after a van sale row was found. The
     * unscheduled row is hidden when the count is zero.
     */
    private void RenderUnscheduled() throws Exception {

        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
        // schedule_date is compared as stored, so it matches only when it is in the yyyy-MM-dd
        // form that strftime produces from device_time.
        List<OEDataRow> unschedules_orders = beatOrdersDB.selectRaw("type_id in (select id from beat_activity_type where action_type = 'Order') and uv = 'true' and strftime('%Y-%m-%d',device_time) ='" + vansale_data.getString("schedule_date") + "' and salesman_id=" + OEUser.current(context).getUserId());
        if (unschedules_orders.size() > 0) {
            vansales_unscheduled.setVisibility(View.VISIBLE);
            vansales_unscheduled_count.setText(unschedules_orders.size() + "");
        } else {
            vansales_unscheduled.setVisibility(View.GONE);

        }
    }

    private void RenderBeats() throws Exception {
        List<OEDataRow> beat_data = new BeatScheduleDB(context).selectRaw("schedule_active='true' and salesman_id = " + OEUser.current(context).getUserId() + " and strftime('%Y-%m-%d',schedule_date) ='" + vansale_data.getString("schedule_date") + "'");

        if (beat_data.size() > 0) {

            for (OEDataRow row : beat_data) {
                try {
                    int rev = 0;
                    Cursor cur = null;
                    try {
                        // The WHERE filter on so.state drops schedules without a non-cancelled
                        // order, so the cursor is empty for them and rev stays 0. The sum is read
                        // as an int, so the fractional part of the untaxed total is dropped.
                        cur = db(getActivity()).RawQuery("Select bs.id, sum(so.amount_untaxed) amt_total  from beat_schedule bs LEFT JOIN sale_order so ON bs.id = so.schedule_id  WHERE so.state != 'cancel' and bs.id = ? GROUP BY bs.id ", new String[]{row.getInt("id") + ""});
                        if (cur.moveToFirst()) {
                            rev += cur.getInt(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        aLog.error(e);
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                    // A zero from the query, whether from no orders or orders summing to 0, falls
                    // back to the stored beat_revenue, rounded to the nearest whole number.
                    if (rev == 0) {
                        rev = row.hasField("beat_revenue") ? Math.round(row.getFloat("beat_revenue")) : 0;
                    }


                    int nrDay = 0;
                    // New-outlet calls ("nr") are counted only when the schedule has a positive
                    // total_outlets. Otherwise "nr" is forced to 0, so the row always carries the
                    // key before the next line reads it.
                    if (row.hasField("total_outlets") && row.getInt("total_outlets") > 0) {
                        //total outlet target call type nrDay
                        String nrDayQuery = "select count(distinct bo.id) from beat_orders bo left join beat_activity_type bat on bat.id = bo.type_id where bo.beat_schedule_id = " + row.getInt("id") + " and bat.name = 'Create'";
                        Cursor nrDayCursor = new BeatScheduleDB(mContext).RawQuery(nrDayQuery);
                        if (nrDayCursor != null && nrDayCursor.moveToFirst()) {
                            nrDay += nrDayCursor.getInt(0);
                            row.put("nr", nrDay);
                        } else {
                            row.put("nr", 0);
                        }
                    } else {
                        row.put("nr", 0);
                    }
                    int retailers = row.hasField("retailer_count") ? row.getInt("retailer_count") : 0;

                    int visited_callsInt = row.hasField("visited_count") ? row.getInt("visited_count") : 0;
                    int productiveInt = row.hasField("productive_calls") ? row.getInt("productive_calls") : 0;
                    // Outlets created during the beat count as retailers to visit. For example, 20
                    // retailers + 3 new = 23, and with 18 visited that leaves 5 not visited.
                    retailers += row.getInt("nr");
                    int notvisitedInt = retailers - visited_callsInt;
                    // Visits can exceed the retailer count, for example 25 visited against 23, so
                    // the result is clamped to 0 instead of going negative.
                    notvisitedInt = notvisitedInt < 0 ? 0 : notvisitedInt;

                    int greenInt = 0;
                    if (show_greencalls) {
                        cur = null;
                        try {
                            // Three green-call totals are summed, but only gc (index 2) is used
                            // below. Nothing is counted when show_greencalls is false.
                            cur = db(getActivity()).RawQuery("select sum(CASE WHEN (green_call_abv = 'true' ) THEN 1 ELSE 0 END) as gco,     sum(CASE WHEN (green_call_als = 'true') THEN 1 ELSE 0 END) as gcl,     sum(CASE WHEN (green_call = 'true') THEN 1 ELSE 0 END) as gc from sale_order   where state != 'cancel' and schedule_id =? ", new String[]{row.getInt("id") + ""});
                            if (cur.moveToFirst()) {
                                greenInt += cur.getInt(2);
                            }
                        } catch (Exception e) {
                            aLog.error(e);
                            e.printStackTrace();
                        } finally {
                            if (cur != null) {
                                cur.close();
                            }
                        }
                    }
                    // These keys are written back onto the same rows handed to VanBeatAdapter.
                    // Renaming a key here has to match the adapter.
                    row.put("beat_revenue", rev);
                    row.put("visited_count", visited_callsInt);
                    row.put("productive_calls", productiveInt);
                    row.put("green_calls", greenInt);
                    row.put("not_visited", notvisitedInt);

                    OEDataRow beat_row = row.getM2ORecord("beat_plan_id").browse();
                    row.put("beat_name", beat_row.getString("name"));
                    row.put("territory_id", beat_row.getM2ORecord("territory_id").getID());

                    //Previous Interval data

                    List<OEDataRow> last_interval = db(getActivity()).selectRaw("id>0 and beat_plan_id = " + beat_row.getInt("id") + " and salesman_id=" + userid + " and strftime('%Y-%m-%d',schedule_date) <'" + OEDate.getLocalDay() + "' and schedule_active = 'true' order by schedule_date desc");
                    if (last_interval.size() > 0) {
                        OEDataRow l_row = last_interval.get(0);

                        String
                                last_interval_string = l_row.hasField("schedule_date") ? OEDate.getInterval(l_row.getString("schedule_date")) + " Ago" : "";
                        int
                                last_retailer_count = l_row.hasField("retailer_count") ? l_row.getInt("retailer_count") : 0,
                                last_produtive_calls = l_row.hasField("productive_calls") ? l_row.getInt("productive_calls") : 0,
                                last_target = l_row.hasField("schedule_target") ? l_row.getInt("schedule_target") : 0,
                                l_beat_rev = l_row.hasField("beat_revenue") ? l_row.getInt("beat_revenue") : 0,
                                l_vcalls = l_row.hasField("visited_count") ? l_row.getInt("visited_count") : 0,
                                coverage = 0, prodcutivity = 0,
                                l_ach_percentage = 0
                                ;

                        // Integer percentages truncate. For example, revenue 4500 against target
                        // 6000 gives 75. A zero target leaves 0 instead of dividing by zero.
                        if (last_target > 0) l_ach_percentage = (l_beat_rev * 100) / last_target;

                        if(last_retailer_count > 0){
                            // For example, 7 visited of 9 retailers gives 77. Coverage and
                            // productivity stay 0 when the earlier schedule had no retailers.
                            coverage = (l_vcalls * 100) / last_retailer_count;
                            prodcutivity = (last_produtive_calls*100)/ last_retailer_count;
                        }

                        row.put("last_interval", last_interval_string);
                        row.put("last_coverage", coverage);
                        row.put("last_productivity", prodcutivity);
                        row.put("last_ach_percent", l_ach_percentage);


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Failed to load beat", Toast.LENGTH_LONG).show();
                }

            }

            vansales_no_beat.setVisibility(View.GONE);
            vansales_beats_list_layout.setVisibility(View.VISIBLE);
            // Any state other than draft counts as started, including complete and settled.
            boolean isStarted = !vansale_data.getString("state").equalsIgnoreCase("draft");
            // The adapter calls this to re-sync the schedule after a started beat changes. Sync
            // errors are only printed.
            Callable DownloadStartedSchedule = new Callable<String>() {
                @Override
                public String call() {
                    try {
                        syncSchedule(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            VanBeatAdapter CustomerAdapter = new VanBeatAdapter(isStarted, beat_data, getActivity(), DownloadStartedSchedule, vansale_data.getInt("id"));
            vansale_beats_listview.setAdapter(CustomerAdapter);
            vansale_beats_listview.setHasFixedSize(true);
            vansale_beats_listview.setNestedScrollingEnabled(false);
            CustomerAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            vansale_beats_listview.setLayoutManager(layoutManager);
        } else {
            vansales_no_beat.setVisibility(View.VISIBLE);
            vansales_beats_list_layout.setVisibility(View.GONE);

            // An empty day offers beat creation only while the van sale is not completed and the
            // feature is installed.
            if (ModulesConfig.IsInstalled("feature_beatschedule_create", context) && !vansale_completed) {
                vansales_no_beat_description.setText("Click here to schedule a beat");
                vansales_no_beat.setOnClickListener(
                        new SingleClickListener() {
                            @Override
                            public void onClicked(View view) throws
                                    Exception {
                                BeatSchedulerPopUp.ShowScheduler(mContext, vansale_data.getString("schedule_date"));

                            }
                        }
                );
            } else
                vansales_no_beat_description.setText("Contact team lead");

        }
    }

    private void RenderLoadout() throws Exception {

        List<OEDataRow> loadout_items = new ArrayList<>();
        // Only started, complete and settled change the status label. Any other state leaves
        // whatever text it had.
        if (vansale_data != null && vansale_data.hasField("state")) {
            if (vansale_data.getString("state").equalsIgnoreCase("started")) {
                vansales_status_text.setText("ONGOING");
            } else if (vansale_data.getString("state").equalsIgnoreCase("complete")) {

                vansales_status_text.setText("PENDING");
            } else if (vansale_data.getString("state").equalsIgnoreCase("settled")) {
                vansales_status_text.setText("SETTLED");
            }
        }
        // A van sale for tomorrow gets no load-in tile. Its button only shows a toast.
        if (!showTomorrowVansales) {
            if (vansale_data.getString("state").equalsIgnoreCase("draft")) {
                String startbutton_text = "SET " + LabelConfigModel.VansaleCarryOver;
                vansales_startbutton_text.setText(startbutton_text);
                vansales_startbutton_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        String vansale_errors = VansaleLoadIn.ValidateOldVansale(mContext, vansale_data.getString("mid"));
                        // An empty string from the validation means the old van sale is fine. Any
                        // message blocks the start and sends the user back to the van sale list.
                        if (!vansale_errors.equalsIgnoreCase("")) {
                            ShowAlertDialog(mContext, "Oops!!", vansale_errors, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    AppScope appScope = new AppScope(mContext);
                                    appScope.main().startMainFragment(new VansaleList(), true);

                                }
                            });
                        } else {
                            // Precedence is van asset popup, then online start, then the local
                            // load-in screen. Only one path runs.
                            if (ModulesConfig.IsInstalled("feature_van_asset", context)) {
                                VanSaleDB.vanAssetPopup(context, null, "opening", new JSONObject(), vansale_data);
                            } else if (ModulesConfig.IsInstalled("feature_start_vansale_online", context)) {
                                VanSaleDB.startVansaleOnline(context, null, new JSONObject());
                            } else {

                                Bundle args = new Bundle();
                                args.putString("vansale_mid", vansale_data.getString("mid"));
                                args.putBoolean("edit", true);
                                AppScope appScope = new AppScope(mContext);
                                appScope.main().startDetailFragment(new VansaleLoadIn(), args);

                            }
                        }
                    }
                });
                // This placeholder tile lets the adapter show the not-yet-set load-in.
                OEDataRow new_loadin = new OEDataRow();
                new_loadin.put("loadin_status", "not_set");
                new_loadin.put("vansale_mid", vansale_data.getString("mid"));
                loadout_items.add(new_loadin);
            } else {
                OEDataRow loadin_status = new OEDataRow();
                loadin_status.put("loadin_status", "loadin_set");
                loadin_status.put("vansale_mid", vansale_data.getString("mid"));
                // Only stock lines with a positive loadin count. The literal 'null' comparison
                // excludes rows holding the text null.
                List<OEDataRow> loadin = new VanStockDB(context).selectRaw("vansale_id=" + vansale_data.getInt("id") + " and loadin>0 and loadin is not 'null'");
                if (loadin != null && loadin.size() > 0) {
                    OEDataRow item = loadin.get(0);
                    // The tile's sync state comes from the first matching stock line only. An
                    // error status wins over unsynced. A negative id means a record created
                    // locally that has not reached the server, shown as "new". A positive id that
                    // is still unsynced is shown as "updated".
                    if (item.getString("error_status").contains("error")) {
                        loadin_status.put("sync_state", "error");
                    } else if (item.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (item.getInt("id") < 0) {
                            loadin_status.put("sync_state", "new");
                        } else {
                            loadin_status.put("sync_state", "updated");
                        }
                    } else {
                        loadin_status.put("sync_state", "");

                    }
                } else {
                    loadin_status.put("sync_state", "");
                }

                loadin_status.put("items", loadin == null ? 0 : loadin.size());
                loadout_items.add(loadin_status);

                vansales_startbutton_text.setText("VIEW SUMMARY");

                vansales_startbutton_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        Bundle args = new Bundle();
                        args.putString("vansale_mid", vansale_data.getString("mid"));
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new VanSaleEOD(), args, true);
                    }
                });
            }
        } else {
            vansales_startbutton_text.setText("PENDING");
            vansales_startbutton_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    Toast.makeText(mContext, "Cannot perform action for tommorow !!", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Tile order is fixed by the order of additions: load-in status, add stock, purchase
        // orders, then the future-order tile last.
        if (ModulesConfig.IsInstalled("feature_take_po", context) && !vansale_completed) {
            OEDataRow take_po = new OEDataRow();
            take_po.put("add_stock", "add_stock");
            take_po.put("vansale_mid", vansale_data.getString("mid"));
            take_po.put("schedule_date", vansale_data.getString("schedule_date"));
            loadout_items.add(take_po);
        }

        loadout_items.addAll(getVanPO());

        if (ModulesConfig.IsInstalled("feature_vansale_preorder", context)) {
            OEDataRow take_po = new OEDataRow();
            take_po.put("add_future", "add_future");
            loadout_items.add(take_po);
        }

        // The list is empty only for tomorrow's van sale when neither the add-stock nor the
        // preorder feature adds a tile and there are no orders.
        if (loadout_items.size() > 0) {
            vansales_no_loadout.setVisibility(View.GONE);
            vansales_loadout_grid_layout.setVisibility(View.VISIBLE);
            VansaleLoadoutAdapter loadoutAdapter = new VansaleLoadoutAdapter(mContext, loadout_items);
            vansale_loadout_gridview.setAdapter(loadoutAdapter);
        } else {
            vansales_no_loadout.setVisibility(View.VISIBLE);
            vansales_loadout_grid_layout.setVisibility(View.GONE);
        }
    }

    private List<OEDataRow> getVanPO() {
        List<OEDataRow> orderList = new ArrayList<>();
        try {
            PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(context);
            String loadoutquery = "SELECT po.id,po.mid,count(pol.id),po.date_order,po.d_status, po.error_status,po.sync_status,po.state from primary_order po INNER JOIN primary_order_line pol on po.id=pol.order_id WHERE po.state != 'cancel' and po.vansale_id=" + vansale_data.getInt("id") + " group by po.id order by po.date_order DESC";
            // With preorders enabled, this lists all of the user's non-cancelled orders dated
            // today or later, oldest first, across van sales. Otherwise it lists only this van
            // sale's orders, newest first. The INNER JOIN leaves out orders with no lines, and
            // count(pol.id) is the line count.
            Cursor cur = primaryOrdersDB.RawQuery(
                    ModulesConfig.IsInstalled("feature_vansale_preorder", context) ?
                            "SELECT po.id,po.mid,count(pol.id),po.date_order,po.d_status, po.error_status,po.sync_status,po.state from primary_order po INNER JOIN primary_order_line pol on po.id=pol.order_id WHERE po.state != 'cancel' and po.user_id=" + OEUser.current(mContext).getUserId() + " and po.date_order>='" + OEDate.getLocalDay() + "' group by po.id order by po.date_order ASC" :
                            loadoutquery);
            if (cur.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    // The column indexes below depend on the SELECT column order. Both queries
                    // must keep the same column list.
                    row.put("id", cur.getInt(0));
                    row.put("mid", cur.getString(1));
                    row.put("count", cur.getInt(2));
                    row.put("date_order", cur.getString(3));
                    row.put("d_status", cur.getString(4));
                    row.put("error_status", cur.getString(5));
                    row.put("sync_status", cur.getString(6));
                    row.put("state", cur.getString(7));

                    // This uses the same sync-state precedence as the load-in tile: error, then
                    // unsynced new (negative id) or updated, else empty.
                    if (row.getString("error_status").contains("error")) {
                        row.put("sync_state", "error");
                    } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (row.getInt("id") < 0) {
                            row.put("sync_state", "new");
                        } else {
                            row.put("sync_state", "updated");
                        }
                    } else {
                        row.put("sync_state", "");
                    }
                    orderList.add(row);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderList;
    }

    private void todaysSummary() {
        // The EOD shortcut is shown only when daily EOD marking is installed.
        if (ModulesConfig.IsInstalled("feature_mark_eod_daily", context)) {

            try {
                layoutEOD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope appScope = new AppScope(mContext);
                        appScope.main().startChildFragment(new EODSummary(), null, true);
                    }
                });

                layoutEOD.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            layoutEOD.setVisibility(View.GONE);
        }
    }

    private void primaryCardInit() {
        // Each call inserts another card at the front of the list, so calling it twice leaves two
        // cards.
        primaryCards.add(0, new PriorityProductsModel(1800, 2000));
    }

    private void loadDeliveryPlan() {
        try {
            // The invoice-based delivery plan takes precedence. The module delivery plan loads
            // only when the invoice feature is absent.
            if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", mContext)) {
                new LoadInvoiceDeliveryPlan(context).execute();
            } else if (ModulesConfig.IsInstalled("module_delivery_plan", mContext))
                new LoadDeliveryPlan(mContext).execute();
        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }

    }

    /**
     * Re-renders every card on each call, so each branch must leave its card in a definite state.
     * The flags and card lists are reset here and not carried over from the previous render. Most
     * card loaders are wrapped in their own try/catch, so one failing card does not stop the rest.
     */
    public void RenderMyPlan() {
        feature_nosales = ModulesConfig.IsInstalled("feature_no_sales", mContext);
        feature_restrict_attendance_before_eod = ModulesConfig.IsInstalled("feature_restrict_attendance_before_eod", mContext);
        // Boxed zero used to fill the stock summary when no distributor rows exist.
        Integer integer = 0;

        attendanceMarked = false;
        show_greencalls = ModulesConfig.IsInstalled("feature_greencall", mContext);
        // Hidden up front so the banner stays hidden when the feature is off or when the query
        // below throws.
        scheme_banner_layout.setVisibility(View.GONE);
        try {
            if (ModulesConfig.IsInstalled("feature_show_scheme_banners", getActivity())) {
                List<OEDataRow> all_schemes = new ArrayList<>();
                //S, P
                SaleSchemeDB dbScheme = new SaleSchemeDB(context);
                if (ModulesConfig.IsInstalled("feature_take_po", getActivity())) {
                    // Purchase-order schemes are listed first and beat schemes ('S') after them,
                    // so the banner order follows that. end_date is compared as yyyy-MM-dd text,
                    // so a scheme ending today still shows.
                    List<OEDataRow> rowsPo = dbScheme.selectRaw("active='" + "true" + "' and s_type='" + "P" + "' and strftime('%Y-%m-%d',end_date) >='" + OEDate.getDay() + "' ");
                    if (rowsPo.size() > 0)
                        all_schemes.addAll(rowsPo);
                }
                if (ModulesConfig.IsInstalled("module_beatplan", getActivity())) {
                    List<OEDataRow> row = dbScheme.selectRaw("active='" + "true" + "' and s_type='" + "S" + "' and strftime('%Y-%m-%d',end_date) >='" + OEDate.getDay() + "' ");
                    if (row.size() > 0)
                        all_schemes.addAll(row);
                }
                // Show the pager only when at least one active, unexpired scheme exists. Otherwise
                // clear the adapter so old pages from an earlier render are not kept.
                if (all_schemes.size() > 0) {
                    scheme_banner_layout.setVisibility(View.VISIBLE);
                    SchemeBannerAdapter adapter = new SchemeBannerAdapter(getChildFragmentManager(), context, all_schemes);
                    schemes_banner.setAdapter(adapter);
                    indicator.setViewPager(schemes_banner);
                } else {
                    scheme_banner_layout.setVisibility(View.GONE);
                    schemes_banner.setAdapter(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The attendance card needs the module installed and must not be removed by the override
        // feature.
        if (ModulesConfig.IsInstalled("module_attendance", context) && !ModulesConfig.IsInstalled("feature_remove_attendance_card", mContext))
            loadAttendance();
        else
            attendance_card.setVisibility(View.GONE);


        // Under feature_no_sales, the service and expense cards are hidden together in the else
        // branch, and the daily goal cards are not loaded here.
        if (!feature_nosales) {
            if (ModulesConfig.IsInstalled("module_service_request", mContext)) {
                try {
                    loadServiceModuleCard();
                    serviceManagementCard.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                serviceManagementCard.setVisibility(View.GONE);
            }
            // Stays empty if the lookup fails, which then keeps the personal expense card off.
            List<OEDataRow> expenseUserMapping = new ArrayList<>();
            try {
                expenseUserMapping = new ExpenseUserMappingDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The personal month-to-date card needs three things: the expense module, at least one
            // mapping row for the current user, and no approver feature. The approver branch below
            // does not check module_expensetracker, so feature_approve_expense alone brings up the
            // team card.
            if (ModulesConfig.IsInstalled("module_expensetracker", mContext) && expenseUserMapping.size() > 0 && !ModulesConfig.IsInstalled("feature_approve_expense", mContext)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, 0);
                    // Day 1 of the current month is the start of the month-to-date range. For
                    // example, rendering on the 17th gives the 1st of the same month.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidFormat);
                    // The query compares startDate against strftime('%Y-%m-%d', ...) output as
                    // text. It must therefore have that same 10-character yyyy-MM-dd shape for the
                    // range test to work.
                    String startDate = sdf.format(calendar.getTime()).substring(0, 10);
                    // Per-user month-to-date summary. The outer WHERE keeps only non-cancelled
                    // expenses inside the range. If the user has no such expense, no row comes
                    // back and the card falls into the zero branch. Category sums exclude only
                    // 'cancelled', so rejected and pending amounts are included in them. The alias
                    // drafts counts approved or settled claims, and pending counts state 'new'.
                    // Empty exp_type is grouped under others together with food.
                    String query = "select ru.id as salesman_id, sum(se.amount) as totalAmount, coalesce(sum(se.app_amount),0) as totalApprovedAmount, coalesce(A.draftCount,0) as drafts, coalesce(B.pendingCount,0) as pending, coalesce(C.cancelledCount,0) as cancelled , coalesce(D.totalTA, 0) as totalTA, coalesce(E.totalDA,0) as totalDA, coalesce(F.totalSA,0) as totalSA, coalesce(G.totalOthers,0) as totalOthers, coalesce(H.totalSchemes,0) as totalSchemes, coalesce(I.totalDamages,0) as totalDamages, coalesce(J.totalVenue,0) as totalVenue, coalesce(K.totalGift,0) as totalGift from res_users ru left join sales_expense se on ru.id = se.salesman_id " +
                            "left join (select salesman_id, count(id) as draftCount from sales_expense dse where (dse.state = 'approved' or dse.state = 'settled') and strftime('%Y-%m-%d',dse.expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d',dse.expense_date) <= '" + OEDate.getLocalDay()
                            + "' group by salesman_id) A on A.salesman_id = ru.id " +
                            "left join (select salesman_id, count(id) as pendingCount from sales_expense dse where dse.state = 'new' and strftime('%Y-%m-%d',dse.expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d',dse.expense_date) <= '" + OEDate.getLocalDay()
                            + "' group by salesman_id) B on B.salesman_id = ru.id " +
                            "left join (select salesman_id, count(id) as cancelledCount from sales_expense dse where dse.state = 'rejected' and strftime('%Y-%m-%d',dse.expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d',dse.expense_date) <= '" + OEDate.getLocalDay()
                            + "' group by salesman_id) C on C.salesman_id = ru.id " +
                            "left join (SELECT salesman_id, sum(amount) as totalTA from sales_expense where state != 'cancelled' and exp_type = 'travel' and strftime('%Y-%m-%d',expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d',expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) D on D.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalDA from sales_expense where state != 'cancelled' and exp_type = 'allowance' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) E on E.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalSA from sales_expense where state != 'cancelled' and exp_type = 'stay' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) F on F.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalOthers from sales_expense where state != 'cancelled' and  (exp_type = 'others' or exp_type = 'food' or exp_type = '') and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) G on G.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalSchemes from sales_expense where state != 'cancelled' and exp_type = 'scheme' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) H on H.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalDamages from sales_expense where state != 'cancelled' and exp_type = 'damage' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) I on I.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalVenue from sales_expense where state != 'cancelled' and exp_type = 'venue' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) J on J.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalGift from sales_expense where state != 'cancelled' and exp_type = 'gift' and strftime('%Y-%m-%d', expense_date) >= '" + startDate + "' and strftime('%Y-%m-%d', expense_date) <= '" + OEDate.getLocalDay() + "' GROUP by salesman_id) K on K.salesman_id = ru.id " +
                            " where se.state != 'cancelled' and ru.id in (" + OEUser.current(mContext).getUserId() + ") and strftime('%Y-%m-%d',se.expense_date) >= '" + startDate
                            + "' and strftime('%Y-%m-%d',se.expense_date) <= '" + OEDate.getLocalDay() + "' group by ru.id order by totalAmount desc";
                    // Each alias in the query must appear in this column list with exactly the
                    // same spelling. getColumnIndex finds columns by name, so a renamed alias
                    // breaks the read and sends the card to the catch branch.
                    Cursor cursor = new SaleExpenseDB(mContext).RawQuery(query);
                    List<OEColumn> columns = new ArrayList<>();
                    columns.add(new OEColumn("salesman_id", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalAmount", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalApprovedAmount", "id", BaseFields.integer()));
                    columns.add(new OEColumn("drafts", "id", BaseFields.integer()));
                    columns.add(new OEColumn("pending", "id", BaseFields.integer()));
                    columns.add(new OEColumn("cancelled", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalTA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalDA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalSA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalOthers", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalSchemes", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalDamages", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalVenue", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalGift", "id", BaseFields.integer()));
                    List<OEDataRow> list = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn column : columns) {
                                // Every column, including the money totals, is read with getInt.
                                // Fractional amounts are dropped before display, so 1250.75
                                // becomes 1250.
                                row.put(column.getName(), cursor.getInt(cursor.getColumnIndex(column.getName())));
                            }
                            list.add(row);
                        } while (cursor.moveToNext());
                    }
                    expenseMasterCard.setVisibility(View.VISIBLE);
                    expenseMasterCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            // The user id is read when the card is tapped, not when it is
                            // rendered.
                            bundle.putInt("userid", OEUser.current(context).getUserId());

                            AppScope scope = new AppScope(context);
                            scope.main().startChildFragment(new ExpenseManagementHome(), bundle, false);
                        }
                    });
                    // Only the first result row is used. The query is restricted to the current
                    // user's id and grouped by user, so there is at most one row.
                    masterName.setText("MTD Claims");
                    BigDecimal value;
                    if (list.size() > 0) {
                        // The string form of the stored int goes through BigDecimal only to reach
                        // longValue for the compact currency formatter.
                        value = new BigDecimal(list.get(0).getString("totalAmount"));
                        totalExpenseValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        // approvedValue shows the drafts alias, which is the approved-or-settled
                        // count from the query above.
                        approvedValue.setText(list.get(0).getString("drafts"));
                        pendingValue.setText(list.get(0).getString("pending"));
                        rejectedValue.setText(list.get(0).getString("cancelled"));
                        value = new BigDecimal(list.get(0).getString("totalTA"));
                        totalTAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalDA"));
                        totalDAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalSA"));
                        totalSAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalOthers"));
                        totalOthersValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalSchemes"));
                        totalSchemesValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalDamages"));
                        totalDamagesValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalVenue"));
                        totalVenueValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                        value = new BigDecimal(list.get(0).getString("totalGift"));
                        totalGiftsValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(value.longValue()));
                    } else {
                        // No non-cancelled expense this month gives plain zeros. This path does
                        // not go through the compact formatter.
                        totalExpenseValue.setText(MainActivity.currency_symbol + " " + 0);
                        pendingValue.setText("0");
                        approvedValue.setText("0");
                        rejectedValue.setText("0");
                        totalTAValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalDAValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalSAValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalOthersValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalSchemesValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalDamagesValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalGiftsValue.setText(MainActivity.currency_symbol + " " + 0);
                        totalVenueValue.setText(MainActivity.currency_symbol + " " + 0);
                    }
                } catch (Exception e) {
                    // Any failure in the query or the parsing resets every field to zero. The card
                    // is made visible only after the query succeeds, so on a failure it keeps its
                    // previous visibility.
                    e.printStackTrace();
                    totalExpenseValue.setText(MainActivity.currency_symbol + " " + 0);
                    pendingValue.setText("0");
                    approvedValue.setText("0");
                    rejectedValue.setText("0");
                    totalTAValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalDAValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalSAValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalOthersValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalSchemesValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalDamagesValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalVenueValue.setText(MainActivity.currency_symbol + " " + 0);
                    totalGiftsValue.setText(MainActivity.currency_symbol + " " + 0);
                }
            } else if (ModulesConfig.IsInstalled("feature_approve_expense", mContext)) {
                try {
                    // Builds a comma-separated list of mapped user ids for the IN clause, with a
                    // trailing comma. For example, ids 4 and 9 give "4,9,", which the query trims
                    // to "4,9".
                    List<OEDataRow> mappings = new ExpenseUserMappingDB(mContext).select();
                    String ids = "";
                    for (OEDataRow row : mappings) {
                        // Rows without user_id are skipped. If no row qualifies, ids stays empty,
                        // substring(0, -1) throws, and the catch below leaves the card as it was.
                        if (row.hasField("user_id"))
                            ids = ids + row.getM2ORecord("user_id").getValue() + ",";
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, 0);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidFormat);
                    String startDate = sdf.format(calendar.getTime());
                    // Team summary over every mapped user. This query has no date bounds, so
                    // counts and sums cover all stored expenses. Here drafts counts state 'new'
                    // and pending counts 'approved'. The scheme and damage aliases are singular
                    // (totalScheme, totalDamage), unlike the personal query, and the column list
                    // below must match them.
                    String query = "select ru.id as salesman_id, sum(se.amount) as totalAmount, coalesce(sum(se.app_amount),0) as totalApprovedAmount, coalesce(A.draftCount,0) as drafts, coalesce(B.pendingCount,0) as pending, coalesce(C.cancelledCount,0) as cancelled , coalesce(D.totalTA, 0) as totalTA, coalesce(E.totalDA,0) as totalDA, coalesce(F.totalSA,0) as totalSA, coalesce(G.totalOthers,0) as totalOthers, coalesce(H.totalScheme,0) as totalScheme, coalesce(I.totalDamage,0) as totalDamage, coalesce(J.totalVenue,0) as totalVenue, coalesce(K.totalGift,0) as totalGift from res_users ru left join sales_expense se on ru.id = se.salesman_id " +
                            "left join (select salesman_id, count(id) as draftCount from sales_expense dse where dse.state = 'new' group by salesman_id) A on A.salesman_id = ru.id " +
                            "left join (select salesman_id, count(id) as pendingCount from sales_expense dse where dse.state = 'approved' group by salesman_id) B on B.salesman_id = ru.id " +
                            "left join (select salesman_id, count(id) as cancelledCount from sales_expense dse where dse.state = 'rejected' group by salesman_id) C on C.salesman_id = ru.id " +
                            "left join (SELECT salesman_id, sum(amount) as totalTA from sales_expense where state != 'cancelled' and exp_type = 'travel' GROUP by salesman_id) D on D.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalDA from sales_expense where state != 'cancelled' and exp_type = 'allowance'  GROUP by salesman_id) E on E.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalSA from sales_expense where state != 'cancelled' and exp_type = 'stay'  GROUP by salesman_id) F on F.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalOthers from sales_expense where state != 'cancelled' and (exp_type = 'others' or exp_type = 'food' or exp_type = '') GROUP by salesman_id) G on G.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalScheme from sales_expense where state != 'cancelled' and (exp_type = 'scheme') GROUP by salesman_id) H on H.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalDamage from sales_expense where state != 'cancelled' and (exp_type = 'damage') GROUP by salesman_id) I on I.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalVenue from sales_expense where state != 'cancelled' and (exp_type = 'venue') GROUP by salesman_id) J on J.salesman_id = ru.id  " +
                            "left join (SELECT salesman_id, sum(amount) as totalGift from sales_expense where state != 'cancelled' and (exp_type = 'gift') GROUP by salesman_id) K on K.salesman_id = ru.id  where se.state != 'cancelled' and ru.id in (" + ids.substring(0, ids.length() - 1) + ") group by ru.id order by totalAmount desc";

                    // As in the personal branch, each alias is read by name and as an int.
                    Cursor cursor = new SaleExpenseDB(mContext).RawQuery(query);
                    List<OEColumn> columns = new ArrayList<>();
                    columns.add(new OEColumn("salesman_id", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalAmount", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalApprovedAmount", "id", BaseFields.integer()));
                    columns.add(new OEColumn("drafts", "id", BaseFields.integer()));
                    columns.add(new OEColumn("pending", "id", BaseFields.integer()));
                    columns.add(new OEColumn("cancelled", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalTA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalDA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalSA", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalOthers", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalScheme", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalDamage", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalVenue", "id", BaseFields.integer()));
                    columns.add(new OEColumn("totalGift", "id", BaseFields.integer()));
                    List<OEDataRow> list = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn column : columns) {
                                row.put(column.getName(), cursor.getInt(cursor.getColumnIndex(column.getName())));
                            }
                            list.add(row);
                        } while (cursor.moveToNext());
                    }
                    expenseMasterCard.setVisibility(View.VISIBLE);
                    expenseMasterCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("userid", OEUser.current(context).getUserId());

                            AppScope scope = new AppScope(context);
                            scope.main().startChildFragment(new ExpenseManagementTeamView(), bundle, false);
                        }
                    });
                    masterName.setText("Team's Expense Summary");
                    // Despite the max_ prefix, these accumulate sums across all team rows. They
                    // start at zero, so an empty result shows zeros through the same formatter.
                    double max_total = 0;
                    double totalTA = 0;
                    double totalDA = 0;
                    double totalSA = 0;
                    double totalOthers = 0;
                    double totalSchemes = 0;
                    double totalDamages = 0;
                    double totalVenue = 0;
                    double totalGift = 0;
                    int max_drafts = 0;
                    int max_pending = 0;
                    int max_cancelled = 0;
                    if (list.size() > 0) {
                        for (OEDataRow row : list) {
                            max_total = max_total + row.getDouble("totalAmount");
                            totalTA = totalTA + row.getDouble("totalTA");
                            totalDA = totalDA + row.getDouble("totalDA");
                            totalSA = totalSA + row.getDouble("totalSA");
                            totalOthers = totalOthers + row.getDouble("totalOthers");
                            totalSchemes = totalSchemes + row.getDouble("totalScheme");
                            totalDamages = totalDamages + row.getDouble("totalDamage");
                            totalVenue = totalVenue + row.getDouble("totalVenue");
                            totalGift = totalGift + row.getDouble("totalGift");
                            max_drafts = max_drafts + row.getInt("drafts");
                            max_pending = max_pending + row.getInt("pending");
                            max_cancelled = max_cancelled + row.getInt("cancelled");
                        }
                    }
                    // new BigDecimal(double).longValue() truncates toward zero, so a team total of
                    // 1234.99 shows as 1234 before compact formatting.
                    totalExpenseValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(max_total).longValue()));
                    // pendingValue takes the 'new' count and approvedValue takes the 'approved'
                    // count, following this query's aliases.
                    pendingValue.setText(max_drafts + "");
                    approvedValue.setText(max_pending + "");
                    rejectedValue.setText(max_cancelled + "");
                    totalTAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalTA).longValue()));
                    totalDAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalDA).longValue()));
                    totalSAValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalSA).longValue()));
                    totalOthersValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalOthers).longValue()));
                    totalSchemesValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalSchemes).longValue()));
                    totalDamagesValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalDamages).longValue()));
                    totalVenueValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalVenue).longValue()));
                    totalGiftsValue.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(totalGift).longValue()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                expenseMasterCard.setVisibility(View.GONE);
            }
            // loadDailyGoalCard is also called again near the end of the render, whether or not
            // this module is installed.
            if (ModulesConfig.IsInstalled("module_daily_meeting", mContext))
                try {
                    loadDailyGoalManagerCard();
                    loadDailyGoalCard();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Daily Goal", "error fetching status");
                }
        } else {
            expenseMasterCard.setVisibility(View.GONE);
            serviceManagementCard.setVisibility(View.GONE);
        }

        // A KPI render failure swaps the KPI content for the no-data message instead of leaving a
        // half-filled card.
        if (ModulesConfig.IsInstalled("module_kpi", context))
            try {
                renderKPIUI();
            } catch (Exception e) {
                noKPIData.setVisibility(View.VISIBLE);
                kpiContentLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }
        if (ModulesConfig.IsInstalled("feature_retailer_profiling", context))
            try {
                loadRetailerProfiling();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            profiling_card.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_retailer_kyc", context))
            try {
                loadRetailerKYC();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            kyc_card.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_consumer_survey_without_retailer", context))
            try {
                loadUserSurvey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            user_survey_card.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("module_assessment", getActivity()))
            try {
                loadAssessment();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            assessment_card.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("module_salesman_asset", getActivity()))
            try {
                loadSalesmanAsset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            salesman_asset_card.setVisibility(View.GONE);
        // Outlet verification is one of the few blocks that rethrows. A database error here
        // escapes RenderMyPlan, and none of the later cards are rendered.
        if (ModulesConfig.IsInstalled("feature_manager_outlet_verify", mContext)) {
            unverifiedOutletCard.setVisibility(View.VISIBLE);
            try {
                // The count covers every retailer marked unverified in the local table.
                List<OEDataRow> list = new RetailerDB(mContext).selectRaw("is_verified = 'false'");
                unverifiedOutlet.setText("Unverified : " + list.size());
                unverifiedOutletTV.setText("Unverified " + LabelConfigModel.Retailer);
                if (list.size() > 0) {
                    // The tap handler is attached only when there is something to show. A zero
                    // count leaves the card visible but without a new handler.
                    unverifiedOutletCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("unverified", true);
                            AppScope mScope = new AppScope(mContext);
                            mScope.main().startChildFragment(new RetailerList(), bundle, false);
                        }
                    });
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else
            unverifiedOutletCard.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_retailer_tasks", mContext))
            try {
                loadTasks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            tasks_card.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_user_tasks", mContext))
            try {
                loadUserTasks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            user_tasks_card.setVisibility(View.GONE);


        if (ModulesConfig.IsInstalled("feature_retail_audit", mContext)) {
            try {
                List<OEDataRow> availabilityRows = new ArrayList<>();
                // Today's availability audit sessions, counted per status. The date is taken as
                // the first ten characters of OEDate.getDate() to match the strftime output.
                Cursor cursor = new RetailAuditSessionDB(mContext).RawQuery("select status, count(id) as count from retail_audit_session where strftime('%Y-%m-%d',start_date) = '" + OEDate.getDate().substring(0, 10) + "' and type = 'availability' group by status");
                // Values are read by position, so this list must stay in the same order as the
                // SELECT: status first, then count. Both are stored as strings.
                List<OEColumn> columns = new ArrayList<>();
                columns.add(new OEColumn("status", "status", BaseFields.varchar(128)));
                columns.add(new OEColumn("count", "count", BaseFields.varchar(128)));
                if (cursor.moveToFirst()) {
                    do {
                        int i = 0;
                        OEDataRow row = new OEDataRow();
                        for (OEColumn column : columns) {
                            row.put(column.getName(), cursor.getString(i));
                            i++;
                        }
                        row.put("name", "Availability");
                        availabilityRows.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // The same positional columns are reused for trax_availability sessions, which are
                // tagged "Trax Audit" so the grid can keep them apart.
                Cursor traxCursor = new RetailAuditSessionDB(mContext).RawQuery("select status, count(id) as count from retail_audit_session where strftime('%Y-%m-%d',start_date) = '" + OEDate.getDate().substring(0, 10) + "' and type = 'trax_availability' group by status");
                if (traxCursor.moveToFirst()) {
                    do {
                        int i = 0;
                        OEDataRow row = new OEDataRow();
                        for (OEColumn column : columns) {
                            row.put(column.getName(), traxCursor.getString(i));
                            i++;
                        }
                        row.put("name", "Trax Audit");
                        availabilityRows.add(row);
                    } while (traxCursor.moveToNext());
                }
                traxCursor.close();
                // Groups the status rows under their audit name, for example Availability →
                // [pending:2, done:5]. HashMap keeps no insertion order, so the grid's order of
                // audit types is not fixed.
                HashMap<String, List<OEDataRow>> auditRows = new HashMap<>();
                for (OEDataRow row : availabilityRows) {
                    if (auditRows.containsKey(row.getString("name"))) {
                        auditRows.get(row.getString("name")).add(row);
                    } else {
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(row);
                        auditRows.put(row.getString("name"), rows);
                    }
                }
                auditGridAdapter = new AuditGridAdapter(getActivity(), auditRows);
                audit_gridlayout.setAdapter(auditGridAdapter);
                // Two columns per row in the audit grid. Fixed size and nested scrolling are
                // turned off so the grid sizes to its content inside the scrolling dashboard.
                audit_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));

                audit_gridlayout.setHasFixedSize(false);
                audit_gridlayout.setNestedScrollingEnabled(false);

                auditGridAdapter.notifyDataSetChanged();

                auditGridAdapter.setData(auditRows);
                // The audits card shows only when either audit type has a session today.
                if (availabilityRows.size() == 0) {
                    audits_card.setVisibility(View.GONE);
                } else {
                    audits_card.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            audits_card.setVisibility(View.GONE);
        }
        try {
            // Focus products load on every render, whatever modules are installed.
            loadFocusProduct();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ModulesConfig.IsInstalled("role_promoter", mContext)) {
            try {
                LoadPromoterCard();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            promoterLayout.setVisibility(View.GONE);
        // Van sales users get none of the beat, delivery, stock, primary or lead cards. Only the
        // van sales card can appear, and only when van sales are not scheduled automatically.
        if (role_vansales) {
            primarySalesLayout.setVisibility(View.GONE);
            layoutDistributorStock.setVisibility(View.GONE);
            rvBeat.setVisibility(View.GONE);
            layoutTodaysBeat.setVisibility(View.GONE);
            layoutNoDP.setVisibility(View.GONE);
            layoutDelivery.setVisibility(View.GONE);
            todaysDeliveryPlan.setVisibility(View.GONE);
            layoutTodayLoader.setVisibility(View.GONE);
            layoutEOD.setVisibility(View.GONE);
            leadCardView.setVisibility(View.GONE);
            salesLeadCardView.setVisibility(View.GONE);

            if (ModulesConfig.IsInstalled("feature_schedule_vansale_automatically", mContext)) {
                vansales_layout.setVisibility(View.GONE);
            } else {
                vansales_layout.setVisibility(View.VISIBLE);
            }

            layoutNoBeat.setVisibility(View.GONE);

            // If loading van sales fails, the van sales card is hidden instead of being shown
            // empty.
            try {
                LoadVansales();

            } catch (Exception e) {
                e.printStackTrace();
                vansales_layout.setVisibility(View.GONE);
            }
        } else {
            vansales_layout.setVisibility(View.GONE);
            if (ModulesConfig.IsInstalled("module_leads", getActivity()))
                RenderLeadsCard();
            else
                leadCardView.setVisibility(View.GONE);

            if (ModulesConfig.IsInstalled("module_sales_leads", getActivity()))
                RenderSalesLeadsCard();
            else
                salesLeadCardView.setVisibility(View.GONE);

            // The primary sales card needs the primary order module and must not be removed by the
            // override feature.
            if (ModulesConfig.IsInstalled("feature_myplan_remove_primary_card", mContext) || !ModulesConfig.IsInstalled("module_primary_order", mContext))
                primarySalesLayout.setVisibility(View.GONE);
            else
                primarySalesLayout.setVisibility(View.VISIBLE);

            if (ModulesConfig.IsInstalled("module_beatschedule", mContext)) {
                rvBeat.setVisibility(View.VISIBLE);
                layoutTodaysBeat.setVisibility(View.VISIBLE);
            } else {
                rvBeat.setVisibility(View.GONE);
                layoutTodaysBeat.setVisibility(View.GONE);
            }

            if (showStock) {
                layoutDistributorStock.setVisibility(View.VISIBLE);
                try {
                    TextView title = layoutDistributorStock.findViewById(R.id.distributor_stockcard_title);
                    TextView update_time = layoutDistributorStock.findViewById(R.id.distributor_stockcard_updated_time);
                    LinearLayout distributor = layoutDistributorStock.findViewById(R.id.distributor_stockcard_distributor_layout);
                    TextView territory_name = layoutDistributorStock.findViewById(R.id.distributor_stockcard_territory_name);
                    TextView out_of_stock = layoutDistributorStock.findViewById(R.id.distributor_stockcard_out_of_stock);
                    TextView stock_qty = layoutDistributorStock.findViewById(R.id.distributor_stockcard_stock_qty);
                    TextView stock_value = layoutDistributorStock.findViewById(R.id.distributor_stockcard_stock_value);
                    LinearLayout actionBtnLayout = layoutDistributorStock.findViewById(R.id.distributor_stockcard_update_stock);
                    LinearLayout viewBtnLayout = layoutDistributorStock.findViewById(R.id.distributor_stockcard_view_stock);
                    LinearLayout manageBtnLayout = layoutDistributorStock.findViewById(R.id.distributor_stockcard_manage_stock);
                    title.setVisibility(View.VISIBLE);
                    distributor.setVisibility(View.GONE);
                    territory_name.setVisibility(View.GONE);
                    List<OEDataRow> rows = new ArrayList<>();
                    try {
                        rows = new ResTerritoryDB(mContext).selectDistinctDistributorsDetails();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    OEDataRow stock_data;
                    // A single distributor is shown directly from its own row. Its manage button
                    // opens that territory's product stock, so the row must carry territory_id,
                    // distributor_id and distributor_name.
                    if (rows.size() == 1) {
                        stock_data = rows.get(0);
                        stock_data.put("distributor_count", rows.size());
                        manageBtnLayout.setVisibility(View.VISIBLE);
                        viewBtnLayout.setVisibility(View.GONE);
                        actionBtnLayout.setVisibility(View.GONE);
                        final OEDataRow single_stock_data = stock_data;
                        manageBtnLayout.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("territory_id", single_stock_data.getInt("territory_id"));
                                    bundle.putInt("distributor_id", single_stock_data.getInt("distributor_id"));
                                    bundle.putString("name", single_stock_data.getString("distributor_name"));
                                    scope.main().startChildFragment(new TerritoryProductStockList(), bundle, true);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Error Opening Stocks", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (rows.size() > 1) {
                        // With several distributors, the counts and stock value are summed across
                        // rows, and the latest last_updated wins. Rows missing a field add nothing
                        // for it.
                        double stock_value_i = 0.0;
                        int stock_count = 0, out_of_stock_count = 0, item_count = 0;
                        String last_updated = "";
                        for (OEDataRow row : rows) {
                            if (row.hasField("item_count"))
                                item_count = item_count + row.getInt("item_count");
                            if (row.hasField("out_of_stock"))
                                out_of_stock_count = out_of_stock_count + row.getInt("out_of_stock");
                            if (row.hasField("stock_value"))
                                stock_value_i = stock_value_i + row.getInt("stock_value");
                            if (row.hasField("total_stock"))
                                stock_count = stock_count + row.getInt("total_stock");
                            if (row.hasField("last_updated")) {
                                // An empty string means no date has been taken yet, so the first
                                // row that has a date seeds it.
                                if (last_updated.equalsIgnoreCase("")) {
                                    last_updated = row.getString("last_updated");
                                } else {
                                    // A date that fails to parse is skipped, and the latest date
                                    // seen so far is kept.
                                    try {
                                        Date row_date = OEDate.convertToDate(row.getString("last_updated"));
                                        Date str_date = OEDate.convertToDate(last_updated);
                                        if (str_date.before(row_date)) {
                                            last_updated = row.getString("last_updated");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        stock_data = new OEDataRow();
                        stock_data.put("item_count", item_count);
                        stock_data.put("out_of_stock", out_of_stock_count);
                        stock_data.put("stock_value", stock_value_i);
                        stock_data.put("total_stock", stock_count);
                        stock_data.put("last_updated", last_updated);
                        stock_data.put("distributor_count", rows.size());
                        manageBtnLayout.setVisibility(View.VISIBLE);
                        viewBtnLayout.setVisibility(View.GONE);
                        actionBtnLayout.setVisibility(View.GONE);
                        manageBtnLayout.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                scope.main().startDetailFragment(new StockTerritoryList(), null);
                            }
                        });
                    } else {
                        // No distributors: every figure is zero and last_updated is the text
                        // "null". That field still counts as present, so the interval branch below
                        // runs, and a parse failure there shows "N/A".
                        stock_data = new OEDataRow();
                        stock_data.put("item_count", integer);
                        stock_data.put("out_of_stock", integer);
                        stock_data.put("stock_value", integer);
                        stock_data.put("total_stock", integer);
                        stock_data.put("last_updated", "null");
                        stock_data.put("distributor_count", integer);
                        manageBtnLayout.setVisibility(View.VISIBLE);
                        viewBtnLayout.setVisibility(View.GONE);
                        actionBtnLayout.setVisibility(View.GONE);
                        manageBtnLayout.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                scope.main().startDetailFragment(new StockTerritoryList(), null);
                            }
                        });
                    }

                    // The interval is computed from the stored date converted to local time. Any
                    // failure falls back to "N/A" instead of hiding the line.
                    if (stock_data.hasField("last_updated")) {
                        try {
                            update_time.setText("Last Updated : " + OEDate.getInterval(stock_data.getLocalDateTime("last_updated")) + " ago");
                        } catch (Exception e) {
                            e.printStackTrace();
                            update_time.setText("Last Updated : N/A");
                        }
                    } else {
                        update_time.setText("Not Updated");
                    }
                    if (stock_data.hasField("total_stock")) {
                        stock_qty.setText(stock_data.getString("total_stock"));
                    } else {
                        stock_qty.setText("N/A");
                    }
                    if (stock_data.hasField("out_of_stock")) {
                        out_of_stock.setText(stock_data.getString("out_of_stock"));
                    } else {
                        out_of_stock.setText("N/A");
                    }
                    if (stock_data.hasField("stock_value")) {
                        // Stock value is rounded to two decimals for display. For example,
                        // 1520.456 becomes 1520.46.
                        stock_value.setText(MathHelper.round(stock_data.getDouble("stock_value"), 2).toString());
                    } else {
                        stock_value.setText("N/A");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                layoutDistributorStock.setVisibility(View.GONE);
            }
            // Either the delivery plan module or invoice-based delivery plans turn on the delivery
            // section.
            if (ModulesConfig.IsInstalled("module_delivery_plan", getActivity()) || ModulesConfig.IsInstalled("feature_invoice_delivery_plan", getActivity())) {
                layoutDelivery.setVisibility(View.VISIBLE);
                todaysDeliveryPlan.setVisibility(View.VISIBLE);
                loadDeliveryPlan();
            } else {
                layoutDelivery.setVisibility(View.GONE);
                todaysDeliveryPlan.setVisibility(View.GONE);
                layoutNoDP.setVisibility(View.GONE);
            }

            // Cleared before the card builders run, so a repeated render does not add to the cards
            // from the previous one.
            beatCards.clear();
            alertCards.clear();
            suggestionCards.clear();
            priorityCards.clear();
            focusProductCards.clear();
            secondarySalesCards.clear();
            primaryCards.clear();
            beatcardAction();
            primaryCardInit();
            todaysSummary();
            // The adapter is given the same primaryCards list instance that was filled above.
            mPrimarySalesAdapter = new PrimarySalesAdapter(primaryCards, R.layout.card_primary_sales, getActivity());
            rvPrimarySales.setAdapter(mPrimarySalesAdapter);
            rvPrimarySales.setHasFixedSize(true);
            rvPrimarySales.setNestedScrollingEnabled(false);
            mSecondaryLayoutManager = new LinearLayoutManager(getActivity());
            mPrimaryLayoutManager = new LinearLayoutManager(getActivity());
            rvPrimarySales.setLayoutManager(mPrimaryLayoutManager);
            mCoverageLayoutManager = new LinearLayoutManager(getActivity());
        }
        //Add asset card in home screen and open the asset master list
        if (ModulesConfig.IsInstalled("module_asset_management", getActivity()) || ModulesConfig.IsInstalled("module_distributor_asset", getActivity()) || ModulesConfig.IsInstalled("module_project_asset", getActivity())) {
            asset_title.setText(LabelConfigModel.AssetHeading);
            txv_deployed_asset.setText("Deployed");
            Typeface openSans_Bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            Typeface openSans_SemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            try {
                // Pending review is a subset of pending. pending_rows counts every active pending
                // asset, whatever its review state.
                List<OEDataRow> pending_review_rows = new PartnerAssetDB(getActivity()).selectRaw("status = 'pending' and active = 'true' and reviewed = 'not_reviewed'");
                List<OEDataRow> pending_rows = new PartnerAssetDB(getActivity()).selectRaw("status = 'pending' and active = 'true'");
                asset_pending.setText(String.valueOf(pending_rows.size()));
                // The deployed count excludes competitor assets but does not filter on active. The
                // overdue count further down does require active.
                List<OEDataRow> depolyed_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status in ('deployed','deployment_verified') ");
                asset_deployed.setText(String.valueOf(depolyed_rows.size()));
                List<OEDataRow> approved_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status = 'approved' and active = 'true'");
                List<OEDataRow> draft_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status = 'draft' and active = 'true'");
                List<OEDataRow> installation_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status = 'installation' and active = 'true'");
                List<OEDataRow> confirmed_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and  status = 'confirmed' and active = 'true'");

                // The approved row appears if any asset is approved, in installation or confirmed,
                // yet its number counts approved assets only. It can therefore show 0 beside a
                // non-zero installation or confirmed count.
                if (approved_rows.size() > 0 || installation_rows.size() > 0 || confirmed_rows.size() > 0) {
                    approved_asset_lyt.setVisibility(View.VISIBLE);
                    asset_approved.setText(String.valueOf(approved_rows.size()));
                } else {
                    approved_asset_lyt.setVisibility(View.GONE);
                }
                if (installation_rows.size() > 0) {
                    installationLyt.setVisibility(View.VISIBLE);
                    installationTxv.setText("Installation : " + String.valueOf(installation_rows.size()));
                } else {
                    // INVISIBLE rather than GONE keeps the slot's space, so the other counters
                    // stay in place.
                    installationLyt.setVisibility(View.INVISIBLE);
                }
                if (confirmed_rows.size() > 0) {
                    confirmedLyt.setVisibility(View.VISIBLE);
                    confirmedAssetTxv.setText("Confirmed : " + String.valueOf(confirmed_rows.size()));
                } else {
                    confirmedLyt.setVisibility(View.INVISIBLE);
                }
                asset_pending_review.setText("Pending Review : " + pending_review_rows.size());
                if (pending_review_rows.size() > 0) {
                    asset_pending_review_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_pending_review_lyt.setVisibility(View.INVISIBLE);
                }

                asset_draft_review.setText("Draft : " + draft_rows.size());
                // Draft counts are shown only with bulk asset requests enabled. The text is set
                // either way.
                if (ModulesConfig.IsInstalled("feature_bulk_asset_request", mContext) && draft_rows.size() > 0) {
                    asset_draft_review_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_draft_review_lyt.setVisibility(View.INVISIBLE);
                }
                // Any of the three "disable new request" features hides the new request entry.
                if (ModulesConfig.IsInstalled("feature_disable_asset_new_request", mContext) || ModulesConfig.IsInstalled("feature_distributor_disable_asset_new_request", mContext) || ModulesConfig.IsInstalled("feature_project_disable_asset_new_request", mContext)) {
                    new_request_asset_lyt.setVisibility(View.GONE);
                } else {
                    new_request_asset_lyt.setVisibility(View.VISIBLE);
                }
                // Overdue means deployed or deployment-verified, active, non-competitor assets
                // whose next activity date is strictly before today. An asset due today is not
                // overdue.
                List<OEDataRow> overdue_rows = new PartnerAssetDB(getActivity()).selectRaw(" is_competitor != 'true' and status in ('deployed','deployment_verified')  and active = 'true' and  strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "'");
                asset_overdue.setText("Over Due : " + overdue_rows.size());
                if (overdue_rows.size() > 0) {
                    asset_overdue_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_overdue_lyt.setVisibility(View.INVISIBLE);
                }
                // Asset activities dated today, compared on the yyyy-MM-dd part of activity_date.
                List<OEDataRow> activityDB = new AssetActivityDB(context).selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() + "'");
                asset_activity.setText("Activity : " + activityDB.size());
                if (activityDB.size() > 0) {
                    asset_activity_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_activity_lyt.setVisibility(View.INVISIBLE);
                }

                // allow_verification is tested in the WHERE clause. Deployed assets with no
                // matching sale_asset row fail that test and are not counted, even though the join
                // is a left join.
                Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery("select count(pa.id) as unverified_count from partner_asset pa  left join sale_asset sa on sa.id = pa.asset_id  where pa.status = 'deployed'  and pa.active = 'true' and is_competitor != 'true' AND sa.allow_verification = 'true' ");
                int unverifiedCount = 0;
                if (cursor.moveToFirst()) {
                    unverifiedCount = cursor.getInt(cursor.getColumnIndex("unverified_count"));
                }
                cursor.close();
                if (unverifiedCount > 0) {
                    asset_unverified.setText("Unverified : " + unverifiedCount);
                    asset_unverified_lyt.setVisibility(View.VISIBLE);
                } else {
                    asset_unverified_lyt.setVisibility(View.GONE);
                }
                // The bulk request summary shows all request masters, plus the counts in Requested
                // and Approved status.
                if (ModulesConfig.IsInstalled("feature_bulk_asset_request", mContext)) {

                    batch_asset_lyt.setVisibility(View.VISIBLE);
                    List<OEDataRow> rows = new RequestMasterDB(context).select();
                    batch_asset_total.setText(""+rows.size());
                    List<OEDataRow> pending = new RequestMasterDB(context).selectRaw("status = 'Requested'");
                    batch_asset_pending.setText("Pending : "+pending.size());
                    List<OEDataRow> approved = new RequestMasterDB(context).selectRaw("status = 'Approved'");
                    batch_approved.setText("Approved : "+approved.size());
                    batch_asset_lyt.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            scope.main().startChildFragment(new RequestMasterList(), null, false);
                        }
                    });
                }else {
                    batch_asset_lyt.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Typefaces and the total label are applied outside the try, so they are set even when
            // a count query fails.
            renewal_pending.setTypeface(openSans_Bold);
            asset_overdue.setTypeface(openSans_Bold);
            total_assets.setTypeface(openSans_Bold);
            txv_total_asset.setTypeface(openSans_SemiBold);
            txv_total_asset.setText("Total " + LabelConfigModel.Asset + "s");
            txv_renewal_pending.setTypeface(openSans_SemiBold);
            asset_card.setVisibility(View.VISIBLE);

            asset_card.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AppScope mScope = new AppScope(mContext);
                    mScope.main().startChildFragment(new PartnerList(), null, true);
                }
            });
        } else {
            asset_card.setVisibility(View.GONE);
        }

        // The attendance prompt shows only when nothing is recorded for today. It relies on local
        // data when the last attendance sync is recent, and otherwise runs a check first.
        if (ModulesConfig.IsInstalled("feature_mark_attendance", getActivity())) {
            try {
                myplan_layoutAttendance.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        attendanceClick();
                    }
                });

                // get(0) throws if the current user has no employee record. The catch below then
                // leaves the prompt's visibility as it was.
                int employeeId = new HrEmployeeDB(getActivity()).select("user_id = ? ", new String[]{"" + OEUser.current(getActivity()).getUserId()}).get(0).getInt("id");

                // Today's check-ins, using the local day's bounds converted to server time. stored
                // check_in values are compared as 'yyyy-MM-dd HH:MM:SS' text.
                List<OEDataRow> list_attendance = new HrAttendanceDB(getActivity()).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ",
                        new String[]{"" + employeeId, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()), "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});

                // A leave starting today counts as covering the day, unless the leave is cancelled
                // or refused.
                List<OEDataRow> attendance_leaves =
                        new HrLeaveDB(getActivity()).select(" employee_id = ? AND state not in ('cancel','refuse') AND strftime('%Y-%m-%d %H:%M:%S',date_from)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',date_from)  <= ?",
                                new String[]{"" + employeeId, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()), "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});


                // Either a check-in or a leave today means attendance needs no prompt.
                if (list_attendance.size() == 0 && attendance_leaves.size() == 0) {

                    // If attendance data synced within the last two hours, the empty local result
                    // is trusted and the prompt shows at once. A missing sync time always takes
                    // the check path.
                    if (HrAttendanceService.lastSyncTime != null && OEDate.getIntervalInHours(OEDate.convertToLocalDateTime(HrAttendanceService.lastSyncTime)) <= 2) {

                        myplan_layoutAttendance.setVisibility(View.VISIBLE);
                        proximityAttendance();

                    } else {

                        // Hidden while the check runs, so the prompt does not flash before the
                        // result is known.
                        myplan_layoutAttendance.setVisibility(View.GONE);

                        // The check is queued on the view's message queue instead of running
                        // inline during the render.
                        myplan_layoutAttendance.post(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    // The first callback means attendance was found, so the prompt
                                    // stays hidden. The second means none was found, so the prompt
                                    // is shown and the proximity card loads after the check.
                                    HrAttendanceDB.CheckMarkAttendance(false, mContext,
                                            new Callable<String>() {

                                                @Override
                                                public String call() {

                                                    myplan_layoutAttendance.setVisibility(View.GONE);
                                                    attendanceMarked = true;

                                                    return null;
                                                }
                                            },
                                            new Callable<String>() {

                                                @Override
                                                public String call() {

                                                    myplan_layoutAttendance.setVisibility(View.VISIBLE);
                                                    attendanceMarked = false;

                                                    //load card after sync completed
                                                    proximityAttendance();
                                                    return null;
                                                }
                                            });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                } else {
                    // A check-in or leave already exists for today.
                    myplan_layoutAttendance.setVisibility(View.GONE);
                    attendanceMarked = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With the feature off, attendance is treated as not marked.
            myplan_layoutAttendance.setVisibility(View.GONE);
            attendanceMarked = false;
        }

        // These loaders share one try block. An exception in any one skips all the loaders after
        // it in this block.
        try {
            vansaleCardVisibility();
            loadDailyGoalCard();
            loadMySummaryCard();
            if (ModulesConfig.IsInstalled("module_attendance", mContext))
                loadMyAttendanceCard();
            else
                myAttendanceCard.setVisibility(View.GONE);
            loadChangeRequest();
            loadVisits();
            if (ModulesConfig.IsInstalled("module_meets", mContext)) {
                meets_card.setVisibility(View.VISIBLE);
                meets_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope mScope = new AppScope(mContext);
                        mScope.main().startChildFragment(new MeetsList(), null, false);
                    }
                });
                // Meets load only after the card and its tap handler are set up.
                loadMeets();
            } else
                meets_card.setVisibility(View.GONE);

            if (ModulesConfig.IsInstalled("module_alerts", mContext))
                loadAlerts();
            else
                alertsCard.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * All meets data for user
     */
    private void loadMeets() {
        // Three scalar subqueries give a single row of counts. Dates go through strftime to
        // 'YYYY-MM-DD' so that plain string comparison against the local day orders them
        // correctly.
        try {
            // An overdue meet is one planned before today that is still 'scheduled'. The today
            // count takes planned_date alone, whatever the status.
            String query =
                    "select " +
                            "(select count(distinct id) from partner_meet where status = 'pending') as pending, " +
                            "(select count(distinct id) from partner_meet where strftime('%Y-%m-%d',planned_date) < '" + OEDate.getLocalDay() + "' and status = 'scheduled') as overdue, " +
                            "(select count(distinct id) from partner_meet where strftime('%Y-%m-%d',planned_date) = '" + OEDate.getLocalDay() + "') as today";

            List<OEColumn> columnList = new ArrayList<>();
            columnList.add(new OEColumn("pending", "pending", BaseFields.integer()));
            columnList.add(new OEColumn("overdue", "overdue", BaseFields.integer()));
            columnList.add(new OEColumn("today", "today", BaseFields.integer()));

            MeetsDB meetsDB = new MeetsDB(mContext);
            List<OEDataRow> dataRowList = meetsDB.parseCustomQuery(query, columnList);
            // If the query fails or returns nothing, the counters keep whatever text they already
            // had.
            if (dataRowList.size() > 0) {
                OEDataRow row = dataRowList.get(0);
                if (row.hasField("pending"))
                    meetPending.setText(row.getString("pending"));
                if (row.hasField("overdue"))
                    meetOverdue.setText(row.getString("overdue"));
                if (row.hasField("today"))
                    meetPlanned.setText(row.getString("today"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
    Load User specific tasks for today's plan
     */
    private void loadUserTasks() {
        user_tasks_card.setVisibility(View.VISIBLE);
        try {
            TaskLinesDB taskLinesDB = new TaskLinesDB(mContext);
            // Selects task lines of the current user whose task is published and runs today
            // (start_date <= today <= end_date). Rows are sorted by type name so that tasks of one
            // type sit next to each other.
            String taskQuery = " select " +
                    "tl.id as task_line_id, " +
                    "t.id as task_id, " +
                    "t.name as task_name,  " +
                    "t.end_date, " +
                    "tt.name as task_type, " +
                    "tl.status as task_line_status, " +
                    "t.config_json " +
                    "from task_line tl " +
                    " left join task t on t.id = tl.task_id " +
                    " left join task_type tt on tt.id = t.type_id " +
                    " where strftime('%Y-%m-%d',t.end_date) >= '" + OEDate.getLocalDay() + "' " +
                    " and strftime('%Y-%m-%d',t.start_date) <= '" + OEDate.getLocalDay() + "' " +
                    " and tl.partner_type = 'user' " +
                    "and t.status = 'published' " +
                    "and tl.user_id = " + OEUser.current(mContext).getUserId() + " " +
                    "order by tt.name, t.end_date asc";

            List<OEColumn> columnList = new ArrayList<>();
            columnList.add(new OEColumn("task_line_id", "Task Line ID", BaseFields.integer()));
            columnList.add(new OEColumn("task_id", "Task ID", BaseFields.integer()));
            columnList.add(new OEColumn("task_name", "Task Name", BaseFields.varchar(250)));
            columnList.add(new OEColumn("end_date", "End Date", BaseFields.date()));
            columnList.add(new OEColumn("task_type", "Task Type", BaseFields.varchar(250)));
            columnList.add(new OEColumn("task_line_status", "Task Line Status", BaseFields.varchar(250)));
            columnList.add(new OEColumn("config_json", "Task Config JSON", BaseFields.json()));

            List<OEDataRow> taskLines = taskLinesDB.parseCustomQuery(taskQuery, columnList);
            if (taskLines.size() > 0) {
                userTaskList.removeAllViews();
                // Holds the type of the previous row. The type header is shown only on the first
                // task of each group, and the sort order above is what makes that work.
                String prevTaskType = "";
                for (OEDataRow taskline : taskLines) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(R.layout.task_activity_item, null);

                    TextView
                            taskType = (TextView) inflatedView.findViewById(R.id.taskType),
                            taskName = (TextView) inflatedView.findViewById(R.id.taskName),
                            taskEndDate = (TextView) inflatedView.findViewById(R.id.taskEndDate);
                    ImageView
                            taskIndicator = (ImageView) inflatedView.findViewById(R.id.taskIndicator);
                    RelativeLayout taskItemLayout = (RelativeLayout) inflatedView.findViewById(R.id.taskItemLayout);


                    // The comparison ignores case. Two type names that differ only in letter case
                    // are therefore treated as one group.
                    if (taskline.getString("task_type").equalsIgnoreCase(prevTaskType)) {
                        taskType.setVisibility(View.GONE);
                    } else {
                        taskType.setVisibility(View.VISIBLE);
                    }
                    prevTaskType = taskline.getString("task_type");
                    taskType.setText(taskline.getString("task_type"));
                    taskName.setText(taskline.getString("task_name"));
                    if (taskline.hasField("end_date")) {
                        // A negative day count from today to end_date shows the date in red. Zero
                        // or more shows it in the primary colour.
                        if (OEDate.getCountOfDays(OEDate.getDay(), taskline.getString("end_date")) < 0)
                            taskEndDate.setTextColor(context.getResources().getColor(R.color.android_red));
                        else
                            taskEndDate.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        // end_date holds only a day, so a midnight time is appended to form the
                        // date-time string that getDisplayDay takes.
                        taskEndDate.setText(OEDate.getDisplayDay(taskline.getString("end_date") + " 00:00:00"));
                    } else {
                        taskEndDate.setVisibility(View.GONE);
                    }

                    // Statuses other than pending, rejected or completed keep the indicator image
                    // from the layout.
                    if (taskline.hasField("task_line_status")) {
                        if (taskline.getString("task_line_status").equalsIgnoreCase("pending")) {
                            taskIndicator.setImageResource(R.drawable.grey_border_slightly_rounded);
                        } else if (taskline.getString("task_line_status").equalsIgnoreCase("rejected")) {
                            taskIndicator.setImageResource(R.drawable.ic_cross);
                        } else if (taskline.getString("task_line_status").equalsIgnoreCase("completed")) {
                            taskIndicator.setImageResource(R.drawable.ic_check);
                        }
                    }

                    taskItemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putInt("task_id", taskline.getInt("task_id"));
                            args.putInt("task_line_id", taskline.getInt("task_line_id"));
                            // This default stays in place when config_json is absent, has no
                            // "frequency" key, or cannot be parsed. A parse failure also shows a
                            // toast.
                            String taskFreq = "repeat_till_complete";
                            if (taskline.hasField("config_json")) {
                                try {
                                    JSONObject taskConfig = new JSONObject(taskline.getString("config_json"));
                                    if (taskConfig.has("frequency"))
                                        taskFreq = taskConfig.getString("frequency");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Toast.makeText(mContext, "Task Config error.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            args.putString("freqConfig", taskFreq);
                            // Activity is allowed unless the interval check below succeeds and
                            // returns a positive count. If the check throws, activity stays
                            // allowed.
                            args.putBoolean("allowActivity", true);
                            try {
                                // A positive interval from end_date disables adding activity
                                if (taskline.hasField("end_date")) {
                                    int counts = OEDate.getIntervalFromLocalDays(taskline.getString("end_date"));
                                    if (counts > 0)
                                        args.putBoolean("allowActivity", false);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            args.putBoolean("unscheduled_visit", true);
                            AppScope baseApp = new AppScope(mContext);
                            baseApp.main().startDetailFragment(new TaskDetails(), args);
                        }
                    });

                    userTaskList.addView(inflatedView);
                }
            } else {
                noUserTasks.setVisibility(View.VISIBLE);
            }

            // This checks for any user-type task line at all, with no date, status or user filter.
            // "View more" can therefore appear while today's list is empty.
            if (new TaskLinesDB(mContext).selectRaw("partner_type = 'user'").size() > 0) {
                userTasksViewMore.setVisibility(View.VISIBLE);
                userTasksViewMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope baseApp = new AppScope(context);
                        baseApp.main().startChildFragment(new UserTaskList(), null, false);
                    }
                });
            } else {
                userTasksViewMore.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Every failure in this method is rethrown unchecked, unlike loadMeets, which only
            // logs.
            throw new RuntimeException(ex);
        }
    }

    private void loadAlerts() throws Exception {

        AlertsDB alertsDB = new AlertsDB(mContext);

        //LoadUserSpecificAlerts
        List<OEDataRow> userAlertRowsList = new ArrayList<>();
        // One row per alert, where alert_count is the number of pending lines for that alert
        // addressed to the current user (rel_id). alert_line_id is a bare column in a grouped
        // query, so SQLite fills it from one of the grouped lines.
        String userAlerts = "select al.id as alert_line_id, a.id as alert_id, count(a.id) as alert_count, a.name, a.description from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " where a.active = 'true' " +
                " and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' " +
                " and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                " and  partner_type = 'user' " +
                " and rel_id = " + OEUser.current(mContext).getUserId() + " " +
                " and al.status = 'pending' group by a.id";

        List<OEColumn> columnList = new ArrayList<>();
        columnList.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        columnList.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        columnList.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        columnList.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        columnList.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        userAlertRowsList = alertsDB.parseCustomQuery(userAlerts, columnList);

        userAlertsLayout.removeAllViews();
        // Each row becomes one card showing the alert name and its pending-line count. A tap opens
        // the popup for that alert and line.
        for (final OEDataRow userAlert : userAlertRowsList) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(R.layout.user_alert_card, null);
            TextView
                    alertText = inflatedView.findViewById(R.id.alertText),
                    alertCount = inflatedView.findViewById(R.id.alertCount);
            alertText.setText(userAlert.getString("name"));
            alertCount.setText(userAlert.getString("alert_count"));
            inflatedView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AlertsService.showAlertPopup(
                            mContext,
                            OEUser.current(mContext).getUserId(),
                            "user",
                            userAlert.getInt("alert_id"),
                            userAlert.getInt("alert_line_id"),
                            userAlert.getString("alert_count"),
                            ""
                    );
                }
            });
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // setMargins works in pixels, so these gaps do not scale with screen density.
            layoutParams.setMargins(12, 8, 12, 8);
            inflatedView.setLayoutParams(layoutParams);
            userAlertsLayout.addView(inflatedView);
        }

        //Partner Alerts
        List<OEDataRow> partnerAlertRowsList = new ArrayList<>();
        // Grouping by rel_id, alert and type yields one row per partner per alert. This query has
        // no user filter; only the partner types listed are included.
        String partnerAlertsQuery = "select count((a.id)) as alert_count, alty.name as alert_type, a.id as alert_id, a.name, a.description from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " left join alert_type alty on alty.id = a.type_id " +
                " where a.active = 'true' " +
                " and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' " +
                " and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                " and al.partner_type in ('retailer','project','influencer','supplier') " +
                " and al.status = 'pending' group by al.rel_id, a.id, alty.name";
        List<OEColumn> partnerAlertColumns = new ArrayList<>();
        partnerAlertColumns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        partnerAlertColumns.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        partnerAlertColumns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        partnerAlertColumns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        partnerAlertColumns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        partnerAlertRowsList = alertsDB.parseCustomQuery(partnerAlertsQuery, partnerAlertColumns);

        // The badge shows the number of grouped rows, not the sum of alert_count. For example, two
        // partners with three pending lines each on one alert give 2 rows, and the badge shows
        // "2".
        int pAlertSize = partnerAlertRowsList.size();
        if (partnerAlertRowsList.size() == 0) {
            partnerAlertsCard.setVisibility(View.GONE);
        } else {
            partnerAlertsCount.setText("" + pAlertSize);
            partnerAlertsCard.setVisibility(View.VISIBLE);
            partnerAlertsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppScope baseApp = new AppScope(mContext);
                        baseApp.main().startChildFragment(new PartnerAlertsList(), null, false);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
        }

        if (userAlertRowsList.size() > 0) {
            userAlertsLayout.setVisibility(View.VISIBLE);
        } else {
            userAlertsLayout.setVisibility(View.GONE);
        }

        if (partnerAlertRowsList.size() > 0) {
            partnerAlertsCard.setVisibility(View.VISIBLE);
        } else {
            partnerAlertsCard.setVisibility(View.GONE);
        }

        // Team leads get the team link, and for them the alerts card also counts any alert line at
        // all, with no filter.
        if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
            viewTeam.setVisibility(View.VISIBLE);
            viewTeam.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        AppScope baseApp = new AppScope(mContext);
                        baseApp.main().startChildFragment(new AlertsTeamPage(), null, false);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });

            AlertLinesDB alertLinesDB = new AlertLinesDB(mContext);
            List<OEDataRow> teamAlerts = alertLinesDB.select();

            // For a team lead the card stays visible while any alert line exists, even when both
            // of today's lists are empty.
            if (userAlertRowsList.size() > 0 || partnerAlertRowsList.size() > 0 || teamAlerts.size() > 0) {
                alertsCard.setVisibility(View.VISIBLE);
            } else {
                alertsCard.setVisibility(View.GONE);
            }
        } else {
            // Non-team-leads see the card only when they have user or partner alerts for today.
            if (userAlertRowsList.size() > 0 || partnerAlertRowsList.size() > 0) {
                alertsCard.setVisibility(View.VISIBLE);
            } else {
                alertsCard.setVisibility(View.GONE);
            }
            viewTeam.setVisibility(View.GONE);
        }
    }

    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        // The helper for this fragment is the beat schedule table, not the meets, tasks or alerts
        // tables this screen reads.
        return new BeatScheduleDB(mContext);
    }

    /**
     * Adds partner_id only if it is not already present, so the list keeps one entry per id.
     * contains is a linear scan, so each call costs O(n).
     */
    public static void addUniqueId(List<Integer> visited_meet_with_ids, Integer partner_id) {
        if (!visited_meet_with_ids.contains(partner_id)) {
            visited_meet_with_ids.add(partner_id);
        }
    }

    private void syncSchedule(final Context mContext) {
        // Reset before the background work so that a success from an earlier run cannot hide a
        // failure in this one. If performSync throws, the flag stays false.
        syncStatus = false;
        PerformAsyncTask(mContext, "Syncing todays plan",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The performance trace records the company key and whether the sync
                        // returned success. If performSync throws, stop is never reached.
                        Trace mydataSync = FirebasePerformance.getInstance().newTrace("MyPlanSync");
                        mydataSync.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
                        mydataSync.start();
                        syncStatus = performSync(mContext);
                        mydataSync.putAttribute("success", String.valueOf(syncStatus));
                        mydataSync.stop();
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        // A failed sync offers a retry that starts a fresh sync through the
                        // fragment's own context field. "Close" only dismisses the dialog.
                        if (!syncStatus) {
                            ShowCustomAlertDialog(
                                    mContext,
                                    "Sync Failed",
                                    "Check your Internet Connectivity",
                                    "Resync",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                syncSchedule(context);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    },
                                    "Close",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }
                            );
                        }
                        // The page is reloaded whether or not the sync succeeded, so data already
                        // stored locally is still shown.
                        LoadPage();
                        return null;
                    }
                }
        );
    }

    private void beatcardAction() {
        layoutTodayLoader.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("module_beatschedule",getActivity())) {
            try {
                // Only today's active schedules for this user that have a beat plan are loaded,
                // newest id first. Each becomes one card.
                mBeatList = db(getActivity()).selectRaw("id>0 and beat_plan_id >0 and salesman_id=" + userid + " and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "' and schedule_active = 'true' order by schedule_active asc,id desc");
                if (mBeatList.size() > 0) {

                    for (OEDataRow beat : mBeatList) {


                        int beatPlanId = beat.getM2ORecord("beat_plan_id").getID();
                        int schedule_id = beat.getInt("id");
                        String schedule_date = beat.getString("schedule_date");

                        // Each beat has its own try block. A beat that fails to load shows a
                        // toast, and the remaining beats still get cards.
                        try {
                            // This default name, which includes the plan id, is kept when the join
                            // finds no plan or the name is read as the text "null".
                            String beatname = "Nameless Beat - " + beatPlanId;
                            Boolean schedule_active = beat.getBoolean("schedule_active");
                            String classtype = "";
                            String distributorNames = "No Distributors Assigned";
                            String category = "";
                            int territoryid = 0;

                            try {
                                String sql = " Select bp.name,bp.class_type,bp.distributor_names,bp.territory_id,   z.name as zone, t.name as territory  from beat_schedule bs   LEFT JOIN beat_plan bp ON bp.id = bs.beat_plan_id  LEFT JOIN res_zone z ON bp.zone_id = z.id  LEFT JOIN res_territory t ON bp.territory_id = t.id  WHERE bs.id = " + schedule_id + " and bs.schedule_active = 'true'";
                                Cursor cursor = db(getActivity()).RawQuery(sql);
                                if (cursor.moveToFirst()) {
                                    // A column read as the text "null" counts as missing, so the
                                    // default is kept.
                                    if (!"null".equals(cursor.getString(0))) {
                                        beatname = cursor.getString(0);
                                    }
                                    if (!"null".equals(cursor.getString(1))) {
                                        classtype = cursor.getString(1);
                                    }

                                    // The distributor column is also checked for a real null
                                    // before the text check. The placeholder stays when either
                                    // applies.
                                    if (cursor.getString(2) != null) {
                                        if (!cursor.getString(2).equalsIgnoreCase("null")) {
                                            distributorNames = cursor.getString(2);
                                        }
                                    }

                                    territoryid = cursor.getInt(3);
                                    // Category joins zone and territory. For example, zone "North"
                                    // and territory "Pune" give "North / Pune", and territory
                                    // alone gives "Pune".
                                    if (!"null".equals(cursor.getString(4))) {
                                        category = cursor.getString(4);
                                    }
                                    if (!"null".equals(cursor.getString(5))) {
                                        if (category.length() > 0) {
                                            category += " / ";
                                        }
                                        category += cursor.getString(5);
                                    }
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                aLog.error(ex);
                            }

                            int target = 0;
                            int achieved = 0;
                            int total_retailers = 0;
                            int visited = 0;
                            int productive_count = 0;
                            int unload_visited = 0;
                            int unload_retailers = 0;

                            // A target stored as "false", "null" or empty counts as no target and
                            // stays 0.
                            if (!beat.getString("schedule_target").equalsIgnoreCase("false") && !(beat.getString("schedule_target").equalsIgnoreCase("null") || beat.getString("schedule_target").equalsIgnoreCase("")))
                                target = beat.getInt("schedule_target");


                            // Achieved is rounded to the nearest whole number, so 12.5 becomes 13
                            // and 12.4 becomes 12.
                            if (!beat.getString("achieved").equalsIgnoreCase("false") && !(beat.getString("achieved").equalsIgnoreCase("null") || beat.getString("achieved").equalsIgnoreCase("")))
                                achieved = Math.round(beat.getFloat("achieved"));

                            if (beat.hasField("retailer_count")) {
                                total_retailers = beat.getInt("retailer_count");
                            }

                            if (beat.hasField("visited_count")) {
                                visited = beat.getInt("visited_count");
                            }

                            if (beat.hasField("productive_calls")) {
                                productive_count = beat.getInt("productive_calls");
                            }
                            // Visited without an order is visited minus productive calls. For
                            // example, 10 visited with 6 productive gives 4. It is clamped so it
                            // never goes below 0.
                            unload_visited = visited - productive_count;

                            if (unload_visited < 0) unload_visited = 0;
                            // Not yet visited is total minus visited. For example, 25 retailers
                            // with 10 visited gives 15. It is also clamped at 0.
                            unload_retailers = total_retailers - visited;

                            if (unload_retailers < 0) unload_retailers = 0;

                            int gco = 0;
                            int gcl = 0;
                            int gc = 0;
                            float avgOrderVal = 0.0f;
                            float avgSkuPerBill = 0.0f;

                            // Green-call counts and the averages are queried only when green calls
                            // are shown. Otherwise the card gets zeros for all of them.
                            if (show_greencalls) {
                                try {
                                    // One pass over this schedule's non-cancelled orders counts
                                    // how many have each green-call flag set to 'true'.
                                    Cursor cursor = db(getActivity()).RawQuery("select sum(CASE WHEN (green_call_abv = 'true' ) THEN 1 ELSE 0 END) as gco,     sum(CASE WHEN (green_call_als = 'true') THEN 1 ELSE 0 END) as gcl,     sum(CASE WHEN (green_call = 'true') THEN 1 ELSE 0 END) as gc from sale_order   where state != 'cancel' and schedule_id =? ", new String[]{schedule_id + ""});

                                    if (cursor.moveToFirst()) {
                                        gco = gco + cursor.getInt(0);
                                        gcl = gcl + cursor.getInt(1);
                                        gc = gc + cursor.getInt(2);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    aLog.error(e);
                                    e.printStackTrace();
                                }
                                try {

                                    // avg order value
                                    Cursor cursor = db(getActivity()).RawQuery("select case when count(distinct id) > 0 then coalesce((sum(amount_untaxed) * 1.0) /count(distinct id), 0) else 0 end avg_bill_value from sale_order where state != 'cancel' and schedule_id = ?", new String[]{schedule_id + ""});
                                    // The average is the untaxed total divided by the number of
                                    // distinct orders. For example, 3 orders totalling 1500 give
                                    // 500.0. With no orders the query yields 0.
                                    if (cursor.moveToFirst()) {
                                        avgOrderVal = cursor.getFloat(0);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    aLog.error(e);
                                    e.printStackTrace();
                                }
                                try {

                                    // avg sku per bill
                                    Cursor cursor = db(getActivity()).RawQuery("select case when count(distinct sol.order_id) > 0 then coalesce((count(sol.product_id) * 1.0)/count(distinct sol.order_id), 0) else 0 end avg_sku from sale_order_line as sol inner join sale_order as so on sol.order_id = so.id where so.state != 'cancel' and so.schedule_id = ?", new String[]{schedule_id + ""});
                                    // This is order lines per distinct order. For example, 12
                                    // lines across 4 orders give 3.0. With no orders it is 0.
                                    if (cursor.moveToFirst()) {
                                        avgSkuPerBill = cursor.getFloat(0);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    aLog.error(e);
                                    e.printStackTrace();
                                }
                            }

                            // with the no-sales feature, the placeholder text is replaced by an empty distributor name
                            if (feature_nosales && distributorNames.equalsIgnoreCase("No Distributors Assigned")) {
                                distributorNames = "";
                            }
                            // The last plan is the most recent earlier active schedule of the same
                            // beat plan. Dates are strictly before today and sorted newest first,
                            // and only the first row is used. It is null when none exists.
                            String lastpln_sql = "id>0 and beat_plan_id = " + beatPlanId + " and salesman_id=" + userid + " and strftime('%Y-%m-%d',schedule_date) <'" + OEDate.getLocalDay() + "' and schedule_active = 'true' order by schedule_date desc";
                            List<OEDataRow> lastplanlist = db(getActivity()).selectRaw(lastpln_sql);
                            OEDataRow lastplan = null;
                            if (lastplanlist.size() > 0) {
                                lastplan = lastplanlist.get(0);
                            }
                            beatCards.add(new BeatModel(beatname, classtype, category, distributorNames, visited, unload_visited, productive_count, unload_retailers, target, achieved, total_retailers, gco, avgOrderVal, gcl, avgSkuPerBill, gc, beatPlanId, schedule_id, schedule_date, territoryid, schedule_active, lastplan));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Failed to load beat", Toast.LENGTH_LONG).show();
                        }
                    }
                    // The adapter is built only after the loop, so it holds every card gathered in
                    // this run.
                    mBeatAdapter = new BeatAdapter(beatCards, R.layout.card_beat, getActivity());
                    rvBeat.setAdapter(mBeatAdapter);
                    rvBeat.setHasFixedSize(true);
                    rvBeat.setNestedScrollingEnabled(false);
                    mBeatAdapter.notifyDataSetChanged();
                    mBeatLayoutManager = new LinearLayoutManager(getActivity());
                    rvBeat.setLayoutManager(mBeatLayoutManager);
                    layoutBeat.setVisibility(View.VISIBLE);
                    layoutNoBeat.setVisibility(View.GONE);
                    // The monthly plan link is hidden whether or not a beat is scheduled today.
                    viewMonthlyPlan.setVisibility(View.GONE);

                } else {
                    layoutNoBeat.setVisibility(View.VISIBLE);
                    layoutBeat.setVisibility(View.GONE);
                    viewMonthlyPlan.setVisibility(View.GONE);

                    // With no beat today, tapping the empty-state panel opens the monthly plan
                    // screen.
                    layoutNoBeat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AppScope(context).main().startChildFragment(new MonthlyPlan(), null, false);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                aLog.error(e);
            }
        }
    }

    /**
     * This fills the promoter card with this month's tertiary target and achievement, and today's
     * activity and sales counts, across all members of the user's team list.
     */
    private void LoadPromoterCard() throws Exception {
        promoterLayout.setVisibility(View.VISIBLE);
        promoterLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                RetailerDB retailerDB = new RetailerDB(mContext);
                // Exactly one retailer opens its actions screen directly, keyed by "id". Several
                // open a list keyed by "ids". None shows a toast.
                List<OEDataRow> retailers = retailerDB.selectRaw("user_id IN (" + StringHelper.getStringIDs(new ResUsersDB(mContext).getMembersList()) + " )");
                if (retailers.size() > 0) {
                    if (retailers.size() == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", retailers.get(0).getInt("id"));

                        scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, false);

                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("ids", StringHelper.getStringIDsFromDataRow(retailers));

                        scope.main().startChildFragment(new RetailerList(), bundle, false);
                    }
                } else {
                    Toast.makeText(context, "No Retailers assigned !!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Removing the brackets from the list text leaves comma-separated ids, so [3, 7] becomes
        // "3, 7" for the IN clause. Months are compared on the first 10 characters (yyyy-MM-dd),
        // with the start date included and the end date excluded. Only targets of type 'T' count.
        String groupBySql = "select sum(target) from monthly_target where salesman_id in (" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and strftime('%Y-%m-%d',month) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' and strftime('%Y-%m-%d',month) < '" + OEDate.getMonthEndDate().substring(0, 10) + "' and type = 'T'";
        Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery(groupBySql);
        int target = 0;
        int achieved = 0;
        if (cursor.moveToFirst()) {
            target = cursor.getInt(0);
        }
        // Achievement is summed over the same members and date range, treating a missing untaxed
        // amount as 0.
        String groupBy1Sql = "select sum(coalesce(amount_untaxed,0)) from tertiary_order where user_id in (" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and strftime('%Y-%m-%d',date_order) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' and strftime('%Y-%m-%d',date_order) < '" + OEDate.getMonthEndDate().substring(0, 10) + "' ";
        Cursor achievedCursor = new BeatScheduleDB(getActivity()).RawQuery(groupBy1Sql);
        if (achievedCursor.moveToFirst()) {
            achieved = achievedCursor.getInt(0);
        }
        txt_tertialry_achieved.setText(achieved + "");
        txt_tertialry_target.setText(target + "");
        int percentage = 0;
        if (target > 0) {
            // achieved * 100 / target uses integer division before rounding. For example, 450
            // against 600 gives 75, and 450 against 601 gives 74. The result is capped at 100.
            percentage = MathHelper.round((achieved * 100 / target), 2).intValue();
            if (percentage > 100) {
                percentage = 100;
            }
        } else if (achieved > 0) {
            percentage = 100;
        }


        // Above 75 is green, 51 to 75 is yellow, and 50 or below is red. The achieved text uses
        // the same colour as the bar.
        if (percentage > 75) {
            vansale_beatlist_progress.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
            txt_tertialry_achieved.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        } else if (percentage > 50) {
            vansale_beatlist_progress.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
            txt_tertialry_achieved.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
        } else {
            vansale_beatlist_progress.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            txt_tertialry_achieved.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }
        vansale_beatlist_progress.setProgress(percentage);

        RetailerDB retailerDB = new RetailerDB(mContext);
        // Only active retailers of the team members are counted here.
        List<OEDataRow> retailers = retailerDB.selectRaw("user_id IN(" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and active = 'true'");
        TertiaryOrdersDB tertiaryOrderTBL = new TertiaryOrdersDB(mContext);
        // Today's tertiary orders are matched on the date part of date_order.
        List<OEDataRow> tertiaryOrders = tertiaryOrderTBL.selectRaw("user_id IN(" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and strftime('%Y-%m-%d',date_order) = '" + OEDate.getDay() + "'");

        BeatOrdersDB beatOrdersTBL = new BeatOrdersDB(mContext);
        // Activities exclude Share, CRUD, Manager, Mark EOD and Retailer Suspend action types, so
        // only field actions are counted.
        List<OEDataRow> beatOrders = beatOrdersTBL.selectRaw("salesman_id IN(" + new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "") + ") and strftime('%Y-%m-%d',device_time) = '" + OEDate.getDay() + "' and type_id not in ( select id from beat_activity_type where action_type in ('Share','CRUD','Manager','Mark EOD','Retailer Suspend') )");


        txt_tertiary_plan.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {

                scope.main().startMainFragment(new TertiaryPlan(), false);
            }
        });

        txt_tertiary_activities.setText(beatOrders.size() + "");
        txt_tertiary_sales.setText(tertiaryOrders.size() + "");
        // With exactly one retailer, the card shows its name instead of a count.
        if (retailers.size() == 1) {
            layout_tertiary_retailer.setVisibility(View.GONE);
            layout_promoter_retailer.setVisibility(View.VISIBLE);
            txt_promoter_retailer_name.setText(retailers.get(0).getString("name") + "");
        } else {
            layout_promoter_retailer.setVisibility(View.GONE);
            layout_tertiary_retailer.setVisibility(View.VISIBLE);
            txt_tertiary_retailers.setText(retailers.size() + "");
        }
    }

    /*
     * Showing vansales layout....
     *
     * */
    private void vansaleCardVisibility() {
        // When the feature is not installed, visibility is left as the layout defines it. When
        // installed, the card follows attendance.
        if (ModulesConfig.IsInstalled("feature_schedule_vansale_automatically", mContext)) {
            if (attendanceMarked) {
                vansales_layout.setVisibility(View.VISIBLE);
            } else
                vansales_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Counts service requests per status for the card. A status with no rows is shown as "0".
     */
    private void loadServiceModuleCard() throws Exception {
        OEDataRow job_stages = new OEDataRow();
        Cursor cursor = new ServiceRequestsDB(mContext).RawQuery("select status,count(status) from service_requests where status in ('assigned','resolved','inprogress') group by status");
        // A null or empty cursor leaves job_stages empty, so every count below falls back to "0".
        if (cursor != null && cursor.moveToFirst()) {
            do {
                job_stages.put(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());
        }
        if (job_stages.hasField("assigned")){
            serviceAssigned.setText(job_stages.getString("assigned"));
        }else{
            serviceAssigned.setText("0");
        }
        // In SQL a NULL delayed_reason never satisfies != 'null', so only rows with some reason
        // text other than the literal string 'null' count as delayed.
        List<OEDataRow> delayed=new ServiceRequestsDB(context).selectRaw(" status = 'inprogress' and delayed_reason != 'null'");
        if (delayed.size() > 0){
            delayedLyt.setVisibility(View.VISIBLE);
            serviceDelayed.setText("" + delayed.size());
        } else {
            delayedLyt.setVisibility(View.GONE);
        }
        if (job_stages.hasField("inprogress")){
            // Delayed rows are a subset of in-progress rows, so they are subtracted to avoid
            // counting them twice: 7 in progress with 2 delayed shows 5 here and 2 in the delayed
            // box.
            serviceInprogress.setText("" + (job_stages.getInt("inprogress") - delayed.size()));
        }else{
            serviceInprogress.setText("0");
        }

        if (job_stages.hasField("resolved")){
            serviceResolved.setText(job_stages.getString("resolved"));
        }else{
            serviceResolved.setText("0");
        }
    }

    private void loadDailyGoalManagerCard() {
        try {
            // The date test on dg makes the left join act like an inner join, so users without a
            // goal today drop out here and show up only in the not-started figure.
            String query="select status, count(status) from res_users ru left join daily_goal dg on dg.user_id = ru.id " +
                    "where ru.active = 'true' and status is not null and " +
                    "strftime('%Y-%m-%d',dg.date) ='" + OEDate.getLocalDay() + "' group by status";
            OEDataRow gate_meeting_stages = new OEDataRow();
            Cursor cursor = new ServiceRequestsDB(mContext).RawQuery(query);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    gate_meeting_stages.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
            // Counts default to zero, so a status with no rows today adds nothing to the total
            // that is subtracted below.
            int pending=0,approved=0,completed=0,settled=0;
            if (gate_meeting_stages.hasField("pending")){
                gateMeetingPending.setText(gate_meeting_stages.getString("pending"));
                pending = gate_meeting_stages.getInt("pending");
            }else{
                gateMeetingPending.setText("0");   }
            if (gate_meeting_stages.hasField("approved")){
                gateMeetingApproved.setText(gate_meeting_stages.getString("approved"));
                approved = gate_meeting_stages.getInt("approved");
            }else { gateMeetingApproved.setText("0");}
            if (gate_meeting_stages.hasField("completed")){
                gateMeetingCompleted.setText(gate_meeting_stages.getString("completed"));
                completed = gate_meeting_stages.getInt("completed");
            }else { gateMeetingCompleted.setText("0");}
            if (gate_meeting_stages.hasField("settled")){
                gateMeetingSettled.setText(gate_meeting_stages.getString("settled"));
                settled = gate_meeting_stages.getInt("settled");
            }else { gateMeetingSettled.setText("0");}
            int teamMember=new SalesTeamDB(context).getMyTeamActiveMembers().size();
            // Members with no goal today count as not started. Statuses other than the four read
            // above are also not subtracted: 10 members with 3 pending, 2 approved and 1 completed
            // gives 4.
            int notStarted=teamMember-(pending+approved+completed+settled);
            gateMeetingNotStarted.setText(""+notStarted);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void loadDailyGoalCard() throws Exception {

        // These guards run in order and each hides the card and returns, so the listener below is
        // attached only when every check passes.
        if (!attendanceMarked || !ModulesConfig.IsInstalled("module_daily_meeting", mContext)) {
            dailyGoalSettingCard.setVisibility(View.GONE);
            return;
        }
        // A user without a goal_tmpl_id value on their res_users row cannot use daily goals, so
        // the card stays hidden.
        if (!new ResUsersDB(mContext).select(OEUser.current(mContext).getUserId()).hasField("goal_tmpl_id")) {
            dailyGoalSettingCard.setVisibility(View.GONE);
            return;
        }
        // The card is hidden only when today's goal is missing and creation is disabled. An
        // existing goal keeps it visible even with creation disabled.
        if (new DailyGoalDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "'").size() == 0
                && ModulesConfig.IsInstalled("feature_disable_daily_goal_create", mContext)) {
            dailyGoalSettingCard.setVisibility(View.GONE);
            return;
        }
        dailyGoalSettingCard.setVisibility(View.VISIBLE);
        String where = " where strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "' and user_id = " +
                OEUser.current(mContext).getUserId();

        List<OEDataRow> goals = new ArrayList<>();
        // An aggregate without GROUP BY returns one row even when no goal line matches, so the
        // loop below runs once and goals is non-empty whenever the cursor has that row.
        String query = "  select sum(coalesce(dgl.achievement,0)) as achievement,sum(coalesce(dgl.target,0)) as target from daily_goal_line dgl  " +
                " left join daily_goal dg on dg.id = dgl.goal_id  " +
                where;
        Cursor cursor = new DailyGoalDB(mContext).RawQuery(query);
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("target", "target", BaseFields.numeric()));
        columns.add(new OEColumn("achievement", "achievement", BaseFields.numeric()));
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn column : columns) {
                    row.put(column.getName(), new DailyGoalDB(mContext).createRowData(column, cursor));
                }
                // The percentage is achievement over target, capped at 100. 45 of 60 gives 75, and
                // 90 of 60 gives 100.
                if (row.hasField("target") && row.hasField("target") && row.getInt("target") > 0) {
                    float achieved = row.getFloat("achievement") * 100 / row.getFloat("target");
                    if (achieved > 100) {
                        achieved = 100;
                    }
                    row.put("percentage", achieved);
                } else {
                    // With no positive target, any achievement counts as complete. When both are
                    // zero no percentage is set and the arc shows 0 in red.
                    if (row.hasField("achievement") && row.getFloat("achievement") > 0) {
                        row.put("percentage", 100);
                    }
                }
                goals.add(row);
            } while (cursor.moveToNext());
        }

        if (goals.size() > 0) {
            daily_goals_progress.setVisibility(View.VISIBLE);
            OEDataRow goal = goals.get(0);
            if (goal.hasField("percentage")) {
                daily_goals_progress.setProgress(goal.getInt("percentage"));
                // Bands are strict: above 80 is green, above 50 to 80 is yellow, and 50 or below
                // is red.
                if (goal.getFloat("percentage") > 80) {
                    daily_goals_progress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    daily_goals_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (goal.getFloat("percentage") > 50) {
                    daily_goals_progress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    daily_goals_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));

                } else {
                    daily_goals_progress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    daily_goals_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                }

            } else {
                daily_goals_progress.setProgress(0);
                daily_goals_progress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                daily_goals_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));

            }

        } else {
            daily_goals_progress.setVisibility(View.GONE);
        }

        List<OEDataRow> dailyGoalList = new DailyGoalDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "'");
        // Only the first goal row of today is read, and status matching ignores case. Any other
        // status asks the user to set goals. With no row, the text and colours are left unchanged.
        if (dailyGoalList.size() > 0 && dailyGoalList.get(0).hasField("status")) {
            if (dailyGoalList.get(0).getString("status").equalsIgnoreCase("pending")) {
                tvDailyGoalsStatus.setText("Goals pending approval.");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.yellowProgress), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.yellowProgress));
            } else if (dailyGoalList.get(0).getString("status").equalsIgnoreCase("approved")) {
                tvDailyGoalsStatus.setText("Goals are approved.");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));

            } else if (dailyGoalList.get(0).getString("status").equalsIgnoreCase("completed")) {
                tvDailyGoalsStatus.setText("Goals are Completed.");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.greenProgress), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.greenProgress));

            } else if (dailyGoalList.get(0).getString("status").equalsIgnoreCase("settled")) {
                tvDailyGoalsStatus.setText("Goals are Settled.");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.greenProgress), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.greenProgress));

            } else {
                tvDailyGoalsStatus.setText("Kindly set your " + LabelConfigModel.DailyGoals + ".");
                gateMeetingIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.pinkProgress), PorterDuff.Mode.MULTIPLY);
                bottomIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.pinkProgress));
            }
        }

        dailyGoalSettingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pass today's active beat schedule ids to the goal details page
                Bundle args = new Bundle();
                args.putInt("userID", OEUser.current(mContext).getUserId());
                // Schedules are fetched only while the list is empty, so after the first load the
                // same list is reused on later clicks. A list assigned from outside is used as is.
                if (mBeatList.isEmpty())
                 mBeatList = db(getActivity()).selectRaw("id>0 and beat_plan_id >0 and salesman_id=" + userid + " and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "' and schedule_active = 'true' " + " order by schedule_active asc,id desc");
                String beatplan_ids = "";
                for (OEDataRow rows : mBeatList) {
                    beatplan_ids +=    rows.getInt("id")+",";
                }
                // This drops the trailing comma, so ids 4 and 9 become "4,9". With no schedules
                // the key is left out of the bundle.
                if(!beatplan_ids.equalsIgnoreCase(""))
                args.putString("beat_schedule_ids",beatplan_ids.substring(0, beatplan_ids.length() - 1));
                scope.main().startChildFragment(new DailyGoalDetails(), args, true);

            }
        });
    }

    private void loadChangeRequest() throws Exception {
        if (!ModulesConfig.IsInstalled("module_requests",mContext)){
            changeRequestCard.setVisibility(View.GONE);
            return;
        }
        // Visibility depends only on draft requests of every group, while the per-type rows below
        // are rebuilt whether or not the card ends up shown.
        List<OEDataRow> myCrList = new OutletChangeRequestDB(mContext).selectRaw("status ='draft' ");
        Cursor cursor = new OutletChangeRequestDB(mContext).RawQuery(
                "select group_type as type,  SUM(CASE WHEN status = 'draft' THEN 1 ELSE 0 END) AS pending_count,  "
                        + "SUM(CASE WHEN status = 'accepted' THEN 1 ELSE 0 END) AS approved_count,  SUM(CASE WHEN status = 'rejected' THEN 1 ELSE 0 END) AS rejected_count  "
                        + "from outlet_change_request group by group_type ");
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("type", "type", BaseFields.varchar(256)));
        columns.add(new OEColumn("pending_count", "pc", BaseFields.integer()));
        columns.add(new OEColumn("approved_count", "ac", BaseFields.integer()));
        columns.add(new OEColumn("rejected_count", "rc", BaseFields.integer()));
        LinearLayout layoutAVByMonth = (LinearLayout) viewmain.findViewById(R.id.valuesLayout);
        // Old rows are cleared so that repeated loads do not stack duplicate entries.
        layoutAVByMonth.removeAllViews();
        List<OEDataRow> teamOutcomes = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn column : columns) {
                    // Values are looked up by the aliases in the query above, so renaming an alias
                    // there requires the same change here.
                    row.put(column.getName(),
                            cursor.getString(cursor.getColumnIndex(column.getName())));
                }
                teamOutcomes.add(row);
            } while (cursor.moveToNext());
        }
        if (teamOutcomes.size() > 0) {
            for (OEDataRow orders : teamOutcomes) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout orderItem = (LinearLayout) inflater.inflate(
                        R.layout.cr_details_item_new, null);
                TextView type = (TextView) orderItem.findViewById(R.id.type);
                TextView pending = (TextView) orderItem.findViewById(R.id.pending);
                TextView approved = (TextView) orderItem.findViewById(R.id.approved);
                TextView rejected = (TextView) orderItem.findViewById(R.id.rejected);
                // Missing counts show as blank, not zero. A row without a type is labelled
                // "Default".
                if (orders.hasField("type"))
                    type.setText(orders.getString("type"));
                else
                    type.setText("Default");
                if (orders.hasField("pending_count"))
                    pending.setText(orders.getString("pending_count"));
                else
                    pending.setText("");
                if (orders.hasField("approved_count"))
                    approved.setText(orders.getString("approved_count"));
                else
                    approved.setText("");
                if (orders.hasField("rejected_count"))
                    rejected.setText(orders.getString("rejected_count"));
                else
                    rejected.setText("");
                layoutAVByMonth.addView(orderItem);
            }
        }

        if (myCrList.size() > 0) {
            changeRequestCard.setVisibility(View.VISIBLE);
            pendingRequests.setText("Pending :"+myCrList.size());
            // Team leads open the team request page and everyone else opens their own list. The
            // listener is replaced on every load.
            if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                changeRequestCard.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        scope.main().startChildFragment(new RequestTeamPage(), null, false);
                    }
                });
            } else {
                changeRequestCard.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        scope.main().startChildFragment(new ChangeRequestList(), null, false);
                    }
                });
            }
        } else {
            changeRequestCard.setVisibility(View.GONE);
        }
    }

    // This section loads or refreshes the data shown on the home dashboard.
    private void loadMySummaryCard() throws Exception {
        // The card is hidden first and made visible only at the end. Any exception (JSON key
        // missing, bad colour, unparsable date or number) leaves the method, so the card stays
        // hidden unless every step succeeds.
        summaryCard.setVisibility(View.GONE);
        if(!ModulesConfig.IsInstalled("feature_hide_myplan_summary", mContext)) {
            ResUsersDB userdb = new ResUsersDB(context);
            userdb.select(userdata.getUserId().intValue());
            ApplicationDB applicationDB = new ApplicationDB(mContext);
            List<OEDataRow> applicationList = applicationDB.select();
            boolean analysisView = false;
            // First pass: does any analysis module ask for the "myplan_summary_details" view? If
            // one does, the whole summary is driven by config_json; otherwise the built-in layout
            // further down is used.
            if(applicationList.size() > 0) {
                if(applicationList.get(0).hasField("config_json")) {
                    if(applicationList.get(0).getJSON("config_json").has("analysis")) {
                        JSONObject analysisJSON = applicationList.get(0).getJSON("config_json").getJSONObject("analysis");
                        if (analysisJSON.length() > 0) {
                            List<String> list = new ArrayList<>();
                            Iterator iterator = analysisJSON.keys();
                            while (iterator.hasNext()) {
                                JSONObject moduleData = analysisJSON.getJSONObject(iterator.next().toString());
                                if (moduleData.has("view_mode"))
                                    if (moduleData.getString("view_mode").equalsIgnoreCase("myplan_summary_details"))
                                        analysisView = true;
                            }
                        }
                    }
                }
            }
            // The list's toString "[3, 7, 12]" becomes "3, 7, 12", which is spliced into the SQL
            // IN (...) clauses below.
            String memberIds = userdb.getMembersList().toString().replace("[", "").replace("]", "");
            // Second pass: each configured module is rendered by its view_mode,
            // "myplan_summary_details" for the counts card and "myplan_summary_coverage" for the
            // progress card.
            if(analysisView) {
                JSONObject jsonObject1 = applicationList.get(0).getJSON("config_json").getJSONObject("analysis");
                if (jsonObject1.length() > 0) {
                    // In the config-driven layout all five rows start hidden. A row becomes
                    // visible only when a data entry maps to it with mapping_key "first" through
                    // "fifth". Entries with other keys are ignored.
                    firstLyt.setVisibility(View.GONE);
                    secondLyt.setVisibility(View.GONE);
                    thirdLyt.setVisibility(View.GONE);
                    fourthLyt.setVisibility(View.GONE);
                    fifthLyt.setVisibility(View.GONE);
                    Iterator iterator = jsonObject1.keys();
                    while (iterator.hasNext()) {
                        JSONObject moduleData = jsonObject1.getJSONObject(iterator.next().toString());
                        if (moduleData.has("view_mode")) {
                            if (moduleData.getString("view_mode").equalsIgnoreCase("myplan_summary_details")) {
                                if (moduleData.has("label"))
                                    txvTcLabel.setText(moduleData.getString("label"));
                                JSONArray valuesArray = moduleData.getJSONArray("data");
                                // The redirection opens the configured report for the current
                                // month period and the user's default team.
                                if (moduleData.has("redirection"))
                                    CustomAnalysisPage.AddclickRedirection(retailerVisitCard, moduleData.getString("redirection"), null, mContext,
                                            JcPeriodDB.getMonthPeriodId(context),
                                            userid, OEUser.current(context).getDefaultTeam(), null);
                                if (moduleData.has("api")) {
                                    ReportsDB reportsDB = new ReportsDB(context);
                                    List<OEDataRow> analysisJData = reportsDB.selectRaw("type = '" + moduleData.getString("api") + "'", " Order by create_time desc");
                                    if (analysisJData != null && analysisJData.size() > 0
                                            && analysisJData.get(0).hasField("analysis_data")
                                            && analysisJData.get(0).getJSON("analysis_data") != null) {
                                        for (int i = 0; i < valuesArray.length(); i++) {
                                            JSONObject inobj = valuesArray.getJSONObject(i);
                                            // Each data entry's "key" must exist in analysis_data,
                                            // or getString throws. Only the newest report row,
                                            // ordered by create_time desc, is read.
                                            String fValue = analysisJData.get(0).getJSON("analysis_data").getString(inobj.getString("key"));
                                            // Values with more than two decimals are rounded.
                                            // "12.345" gives ".345", which has length 4, so it is
                                            // rounded. "12.34" gives length 3 and is kept as is.
                                            if (fValue.contains(".") && fValue.substring(fValue.indexOf(".")).length() > 3)
                                                fValue = "" + MathHelper.roundConfig(fValue);
                                            String valuelabel = "", labelColor = "", valueColor = "";
                                            if (inobj.has("label"))
                                                valuelabel = inobj.getString("label");
                                            if (inobj.has("label_colour"))
                                                labelColor = inobj.getString("label_colour");
                                            if (inobj.has("value_colour"))
                                                valueColor = inobj.getString("value_colour");
                                            if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("first")) {
                                                txvTcLabel.setText(valuelabel);
                                                txvTc.setText(fValue);
                                                // value_colour and label_colour default to an empty
                                                // string when absent. Color.parseColor throws on
                                                // that, which ends the whole method. Every mapped
                                                // entry therefore needs both colours.
                                                txvTc.setTextColor(Color.parseColor(valueColor));
                                                txvTcLabel.setTextColor(Color.parseColor(labelColor));
                                                firstLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("second")) {
                                                txvVcLabel.setText(valuelabel);
                                                txvVc.setText(fValue);
                                                txvVc.setTextColor(Color.parseColor(valueColor));
                                                txvVcLabel.setTextColor(Color.parseColor(labelColor));
                                                secondLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("third")) {
                                                txvPcLabel.setText(valuelabel);
                                                txvPc.setText(fValue);
                                                txvPc.setTextColor(Color.parseColor(valueColor));
                                                txvPcLabel.setTextColor(Color.parseColor(labelColor));
                                                thirdLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("fourth")) {
                                                txvZoLabel.setText(valuelabel);
                                                txvZs.setText(fValue);
                                                txvZs.setTextColor(Color.parseColor(valueColor));
                                                txvZoLabel.setTextColor(Color.parseColor(labelColor));
                                                fourthLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("fifth")) {
                                                txvNvLabel.setText(valuelabel);
                                                txvNv.setText(fValue);
                                                txvNv.setTextColor(Color.parseColor(valueColor));
                                                txvNvLabel.setTextColor(Color.parseColor(labelColor));
                                                fifthLyt.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } else {
                                        // With no usable report, the configured labels and colours
                                        // still show, each with a value of "0".
                                        for (int i = 0; i < valuesArray.length(); i++) {
                                            JSONObject inobj = valuesArray.getJSONObject(i);
                                            String valuelabel = "", labelColor = "", valueColor = "";
                                            if (inobj.has("label"))
                                                valuelabel = inobj.getString("label");
                                            if (inobj.has("label_colour"))
                                                labelColor = inobj.getString("label_colour");
                                            if (inobj.has("value_colour"))
                                                valueColor = inobj.getString("value_colour");
                                            if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("first")) {
                                                txvTcLabel.setText(valuelabel);
                                                txvTc.setText("0");
                                                txvTc.setTextColor(Color.parseColor(valueColor));
                                                txvTcLabel.setTextColor(Color.parseColor(labelColor));
                                                firstLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("second")) {
                                                txvVcLabel.setText(valuelabel);
                                                txvVc.setText("0");
                                                txvVc.setTextColor(Color.parseColor(valueColor));
                                                txvVcLabel.setTextColor(Color.parseColor(labelColor));
                                                secondLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("third")) {
                                                txvPcLabel.setText(valuelabel);
                                                txvPc.setText("0");
                                                txvPc.setTextColor(Color.parseColor(valueColor));
                                                txvPcLabel.setTextColor(Color.parseColor(labelColor));
                                                thirdLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("fourth")) {
                                                txvZoLabel.setText(valuelabel);
                                                txvZs.setText("0");
                                                txvZs.setTextColor(Color.parseColor(valueColor));
                                                txvZoLabel.setTextColor(Color.parseColor(labelColor));
                                                fourthLyt.setVisibility(View.VISIBLE);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("fifth")) {
                                                txvNvLabel.setText(valuelabel);
                                                txvNv.setText("0");
                                                txvNv.setTextColor(Color.parseColor(valueColor));
                                                txvNvLabel.setTextColor(Color.parseColor(labelColor));
                                                fifthLyt.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            } else if (moduleData.has("view_mode") && moduleData.getString("view_mode").equalsIgnoreCase("myplan_summary_coverage")) {
                                if (moduleData.has("label"))
                                    txvMTDLabel.setText(moduleData.getString("label"));
                                JSONArray valuesArray = moduleData.getJSONArray("data");
                                if (moduleData.has("redirection"))
                                    CustomAnalysisPage.AddclickRedirection(productivityCard, moduleData.getString("redirection"), null, mContext,
                                            JcPeriodDB.getMonthPeriodId(context),
                                            userid, OEUser.current(context).getDefaultTeam(), null);
                                // Target and achievement stay 0 if there is no "api" or no report
                                // data. The coverage card then shows 0% in red.
                                float target = 0, achievement = 0;
                                if (moduleData.has("api")) {
                                    ReportsDB reportsDB = new ReportsDB(context);
                                    List<OEDataRow> analysisJData = reportsDB.selectRaw("type = '" + moduleData.getString("api") + "'", " Order by create_time desc");
                                    if (analysisJData != null && analysisJData.size() > 0) {
                                        String lastUpdated = analysisJData.get(0).getString("last_updated");
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                                        Date date = formatter.parse(lastUpdated);
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(date);
                                        Calendar cals = Calendar.getInstance();
                                        // A report dated today shows a relative age; any other day
                                        // shows the full timestamp. Example: 45 minutes gives "45
                                        // minutes ago". 150 minutes gives 150/60 = 2 (mod 24), so
                                        // "2 hours ago".
                                        if (cal.get(Calendar.DAY_OF_MONTH) == cals.get(Calendar.DAY_OF_MONTH)) {
                                            long diff = new Date().getTime() - date.getTime();
                                            long diffMinutes = diff / (60 * 1000L);
                                            String lastupdated = "";
                                            if (diffMinutes <= 59)
                                                lastupdated = diffMinutes + " minutes ago";
                                            else {
                                                long diffHours = diff / (60 * 60 * 1000L) % 24;
                                                if (diffHours == 1)
                                                    lastupdated = diffHours + " hour ago";
                                                else
                                                    lastupdated = diffHours + " hours ago";
                                            }
                                            tvLastupdated.setText("Updated " + lastupdated);
                                        } else {
                                            SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                                            String updatedTime = formatter1.format(date);
                                            tvLastupdated.setText("Updated " + updatedTime);
                                        }
                                    }
                                    if (analysisJData != null && analysisJData.size() > 0
                                            && analysisJData.get(0).hasField("analysis_data")
                                            && analysisJData.get(0).getJSON("analysis_data") != null) {
                                        for (int i = 0; i < valuesArray.length(); i++) {
                                            JSONObject inobj = valuesArray.getJSONObject(i);
                                            String fValue = analysisJData.get(0).getJSON("analysis_data").getString(inobj.getString("key"));
                                            if (fValue.contains(".") && fValue.substring(fValue.indexOf(".")).length() > 3)
                                                fValue = "" + MathHelper.roundConfig(fValue);
                                            String valuelabel = "", labelColor = "", valueColor = "", valueType = "";
                                            if (inobj.has("label"))
                                                valuelabel = inobj.getString("label");
                                            if (inobj.has("label_colour"))
                                                labelColor = inobj.getString("label_colour");
                                            if (inobj.has("value_colour"))
                                                valueColor = inobj.getString("value_colour");
                                            if (inobj.has("value_type"))
                                                valueType = inobj.getString("value_type");
                                            if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("target")) {
                                                mtdTarget.setText(CustomAnalysisPage.getDisplayValue(context, fValue, valueType));
                                                mtdTarget.setTextColor(Color.parseColor(valueColor));
                                                // fValue must parse as a float, or the method
                                                // aborts. The mapping keys "target" and "achieved"
                                                // feed the percentage below.
                                                target = Float.parseFloat(fValue);
                                            } else if (inobj.has("mapping_key") && inobj.getString("mapping_key").equals("achieved")) {
                                                mtdAchievement.setText(CustomAnalysisPage.getDisplayValue(context, fValue, valueType));
                                                mtdAchievement.setTextColor(Color.parseColor(valueColor));
                                                achievement = Float.parseFloat(fValue);
                                            }
                                        }
                                    }
                                }
                                float percent = 0;
                                if (target > 0)
                                    percent = (achievement * 100) / target;
                                if (percent > 100)
                                    mtd_progress.setProgress(100);
                                else
                                    mtd_progress.setProgress((int) percent);
                                // The text shows the uncapped percentage, while the arc above is
                                // capped at 100.
                                txvMTD.setText((int) percent + "%");
                                if (percent > 80) {
                                    txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                    mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                                    mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                } else if (percent > 50) {
                                    txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                    mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                                    mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                } else {
                                    txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                    mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                                    mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                }
                            }
                        }
                    }
                }
            }
            else{
                // Built-in layout, used when no module requests the details view.
                double percent = 0;
                txvTcLabel.setText(LabelConfigModel.Retailer + "s : ");
                if (feature_nosales) {
                    //coverage
                    ReportsDB reportsDB = new ReportsDB(context);
                    // OEDate.getLocalDay() must use the same yyyy-MM-dd form that strftime
                    // produces, or no rows match.
                    List<OEDataRow> no_sales = reportsDB.selectRaw("type in ('noSaleAnalyticsRecord', 'master') and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                    Calendar cal = Calendar.getInstance();
                    Calendar cals = Calendar.getInstance();
                    if (no_sales.size() > 0) {
                        // Every matching row rewrites the label, so the last row's timestamp is
                        // the one shown.
                        for (OEDataRow row : no_sales) {
                            String lastUpdated = row.getString("last_updated");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                            Date date = formatter.parse(lastUpdated);
                            cal.setTime(date);
                            if (cal.get(Calendar.DAY_OF_MONTH) == cals.get(Calendar.DAY_OF_MONTH)) {
                                long diff = new Date().getTime() - date.getTime();
                                long diffMinutes = diff / (60 * 1000);
                                String lastupdated = "";
                                if (diffMinutes <= 59)
                                    lastupdated = diffMinutes + " minutes ago";
                                else {
                                    long diffHours = diff / (60 * 60 * 1000) % 24;
                                    if (diffHours == 1)
                                        lastupdated = diffHours + " hour ago";
                                    else
                                        lastupdated = diffHours + " hours ago";
                                }
                                tvLastupdated.setText("Updated " + lastupdated);
                            } else {
                                SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                                String updatedTime = formatter1.format(date);
                                tvLastupdated.setText("Updated " + updatedTime);
                            }
                        }
                    } else tvLastupdated.setText("");
                    if (no_sales.size() > 0) {
                        int total_calls = 0, retail_cov = 0;
                        // Figures come from the first matching row only. Its analysis_data must
                        // contain results.master and results.market_visit objects, or
                        // getJSONObject throws.
                        String analysis_data = no_sales.get(0).getString("analysis_data");
                        JSONObject jsonObject = new JSONObject(analysis_data);
                        JSONObject results = jsonObject.getJSONObject("results");
                        JSONObject masters = results.getJSONObject("master");
                        JSONObject market_visit = results.getJSONObject("market_visit");
                        // The server may send total_calls as the string "null"; that case keeps 0.
                        if (market_visit.has("total_calls") && !market_visit.getString("total_calls").equalsIgnoreCase("null"))
                            total_calls = market_visit.getInt("total_calls");
                        if (masters.has("retail_cov"))
                            retail_cov = masters.getInt("retail_cov");
                        int percent_ = 0;
                        if (retail_cov > 0)
                            percent_ = (total_calls * 100) / retail_cov;
                        if (percent_ > 80) {
                            txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                            mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                            mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        } else if (percent_ > 50) {
                            txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                            mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                            mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        } else {
                            txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                            mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                            mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        }
                        // The arc stops at 100, and the text is capped at 1000% on the next lines.
                        if (percent_ > 100)
                            mtd_progress.setProgress(100);
                        else
                            mtd_progress.setProgress(percent_);
                        if (percent_ > 1000)
                            percent_ = 1000;
                        txvMTD.setText(percent_ + "%");
                        mtdTarget.setText("" + retail_cov);
                        mtdAchievement.setText("" + total_calls);
                        txvTc.setText("" + retail_cov);
                        txvVcLabel.setText("Physical : ");
                        txvPcLabel.setText("Virtual : ");
                        txvMTDLabel.setText("Coverage");
                        txvZoLabel.setText("Incomplete : ");
                        int phy_calls = 0, Vc = 0, Ic = 0, phy_inc_call = 0, PC = 0;
                        if (market_visit.has("phy_call"))
                            phy_calls = market_visit.getInt("phy_call");
                        txvVc.setText("" + phy_calls);
                        if (market_visit.has("verified_vc"))
                            Vc = market_visit.getInt("verified_vc");
                        if (market_visit.has("unverified_vc"))
                            PC = market_visit.getInt("unverified_vc");
                        if (market_visit.has("inc_vc"))
                            Ic = market_visit.getInt("inc_vc");
                        if (market_visit.has("phy_inc_call"))
                            phy_inc_call = market_visit.getInt("phy_inc_call");
                        txvPc.setText("" + Vc);
                        txvZs.setText("" + phy_inc_call);
                        // Not visited is covered retailers minus every kind of call, floored at 0.
                        // Example: 60 - (30 + 10 + 5 + 3) = 12.
                        int nv = retail_cov - (phy_calls + Vc + PC + Ic);
                        if (nv > 0)
                            txvNv.setText("" + nv);
                        else
                            txvNv.setText("0");
                        retailerVisitCard.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) throws Exception {
                                new AppScope(mContext).main().startChildFragment(new VisitedRetailerList(), null, true);
                            }
                        });
                    }
                    // This hide can be undone below, because the module_manage_team block runs
                    // afterwards and may show todaysTargetLyt again.
                    todaysTargetLyt.setVisibility(View.GONE);
                } else {
                    Calendar cal = Calendar.getInstance();
                    Calendar cals = Calendar.getInstance();
                    ReportsDB reportsDB = new ReportsDB(mContext);
                    // Only the newest beat or outlet summary row is used for the last-updated
                    // label.
                    List<OEDataRow> beat_summary = reportsDB.selectRaw("type in ('beat_summary','outlet_summary') order by id DESC limit 1");
                    if (beat_summary.size() > 0) {
                        for (OEDataRow row : beat_summary) {
                            String lastUpdated = row.getString("last_updated");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                            Date date = formatter.parse(lastUpdated);
                            cal.setTime(date);
                            if (cal.get(Calendar.DAY_OF_MONTH) == cals.get(Calendar.DAY_OF_MONTH)) {
                                long diff = new Date().getTime() - date.getTime();
                                long diffMinutes = diff / (60 * 1000);
                                String lastupdated = "";
                                if (diffMinutes <= 59)
                                    lastupdated = diffMinutes + " minutes ago";
                                else {
                                    long diffHours = diff / (60 * 60 * 1000) % 24;
                                    if (diffHours == 1)
                                        lastupdated = diffHours + " hour ago";
                                    else
                                        lastupdated = diffHours + " hours ago";
                                }
                                tvLastupdated.setText("Updated " + lastupdated);
                            } else {
                                SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                                String updatedTime = formatter1.format(date);
                                tvLastupdated.setText("Updated " + updatedTime);
                            }
                        }
                    } else tvLastupdated.setText("");
                    List<OEDataRow> outlet_summary = new ReportsDB(getActivity()).selectRaw("type = 'outlet_summary'");
                    int tc = 0, vc = 0, pc = 0, Nv = 0,  zo = 0;
                    if (outlet_summary.size() > 0) {
                        // If several outlet_summary rows exist, the last row's counts win.
                        for (OEDataRow row : outlet_summary) {
                            String analysis_data = row.getString("analysis_data");
                            JSONObject jsonObject = new JSONObject(analysis_data);
                            tc = jsonObject.getInt("tc");
                            pc = jsonObject.getInt("pc");
                            vc = jsonObject.getInt("vc");
                            Nv = jsonObject.getInt("nv");
                            zo = jsonObject.getInt("zo");
                        }
                    }
                    retailerVisitCard.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            new AppScope(mContext).main().startChildFragment(new VisitedRetailerList(), null, true);
                        }
                    });
                    List<OEDataRow> monthly_secondary = new ReportsDB(context).selectRaw("type = 'monthly_secondary' order by id DESC limit 1");
                    int monthly_target = 0, monthly_revenue = 0;
                    if (monthly_secondary.size() > 0) {
                        for (OEDataRow row : monthly_secondary) {
                            String analysis_data = row.getString("analysis_data");
                            JSONArray outlet_array = new JSONArray(analysis_data);
                            // analysis_data here is a JSON array, and only its first element is
                            // read.
                            JSONObject summary_obj = outlet_array.getJSONObject(0);
                            monthly_revenue = summary_obj.getInt("monthly_revenue");
                            monthly_target = summary_obj.getInt("monthly_target");
                        }
                    }
                    txvTc.setText("" + tc);
                    txvVc.setText("" + vc);
                    txvPc.setText("" + pc);
                    txvZoLabel.setText(LabelConfigModel.SecondaryZeroOrder + " : ");
                    // Negative counts from the report are shown as 0.
                    if(Nv > 0)
                        txvNv.setText("" + Nv);
                    else txvNv.setText("0");
                    if(zo > 0)
                        txvZs.setText(""+zo);
                    else txvZs.setText("0");
                    fourthLyt.setVisibility(View.VISIBLE);
                    int month_pid = JcPeriodDB.getMonthPeriodId(context);
                    // Secondary targets for all team members in the current month period. Columns
                    // 1 and 2 are the sums; column 0 is the count.
                    String query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + month_pid + " and target_type = 'secondary' and salesman_id in (" + memberIds + ")";
                    TargetMasterDB target_master = new TargetMasterDB(getActivity());
                    Cursor cursor = target_master.RawQuery(query);
                    double target = 0;
                    double achievement = 0;
                    if (cursor.moveToFirst()) {
                        // getInt reads the SUM columns as integers before storing them in doubles.
                        target = cursor.getInt(1);
                        achievement = cursor.getInt(2);
                    }
                    cursor.close();
                    // The first fallback runs only when member-level secondary targets sum to
                    // zero. It then uses retailer-level targets for the synced retailer ids.
                    if (target == 0) {
                        //customer_target_calculation
                        RetailerDB sp_retailer = new RetailerDB(context);
                        String customer = sp_retailer.getSyncedIds().toString().replace("[", "").replace("]", "");
                        query = "select count(salesman_id), sum(target),sum(achievement) from target_master where period_id = " + month_pid + " and target_type = 'retailer' and partner_id in (" + customer + ")";
                        TargetMasterDB customer_target_master = new TargetMasterDB(getActivity());
                        Cursor customer_cursor = customer_target_master.RawQuery(query);
                        if (customer_cursor.moveToFirst()) {
                            target = customer_cursor.getInt(1);
                            achievement = customer_cursor.getInt(2);
                        }
                        customer_cursor.close();
                    }
                    // The last fallback uses the monthly_secondary summary, but only when both
                    // target_master queries summed to zero.
                    if (target == 0) {
                        target = monthly_target;
                        achievement = monthly_revenue;
                    }
                    // Zero achievement stays at 0%. Achievement with no target counts as 100%.
                    // Example: 45000 against 60000 gives 75%, coloured yellow.
                    if (target > 0 && achievement > 0)
                        percent = (achievement * 100) / target;
                    else if (target == 0 && achievement > 0)
                        percent = 100;
                    mtdAchievement.setText(CurrencyHelper.getNoDecimalCompactDisplay((long) achievement));
                    mtdTarget.setText(CurrencyHelper.getNoDecimalCompactDisplay((long) target));
                    // The bands are the same on every card: above 80 is green, above 50 is yellow,
                    // anything else is red. Exactly 80 is yellow and exactly 50 is red.
                    if (percent > 80) {
                        txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
                    } else if (percent > 50) {
                        txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
                    } else {
                        txvMTD.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        mtdAchievement.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        mtd_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
                    }
                    // The arc is capped at 100. The text below is capped separately at 1000%, so
                    // an overshoot still shows its size.
                    if (percent > 100)
                        mtd_progress.setProgress(100);
                    else
                        mtd_progress.setProgress((int) percent);
                    if (percent > 1000)
                        percent = 1000;
                    txvMTD.setText((int) percent + "%");
                    productivityCard.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            Intent intent = new Intent(getActivity(), MobileDSRActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }
            if (ModulesConfig.IsInstalled("module_manage_team", getActivity())) {
                double target = 0, achievement = 0;
                // coalesce turns missing values into 0 inside the sums. Only active schedules for
                // today across all team members are counted.
                String query = "select sum(coalesce(schedule_target,0)), sum(coalesce(achieved,0)), sum(coalesce(beat_revenue,0)) from beat_schedule where salesman_id  in (" + memberIds + ") and strftime('%Y-%m-%d',schedule_date) = '" + OEDate.getLocalDay() + "' and schedule_active = 'true'";
                BeatScheduleDB beat_schedule_db = new BeatScheduleDB(getActivity());
                Cursor cursor = beat_schedule_db.RawQuery(query);
                if (cursor.moveToFirst()) {
                    target = cursor.getDouble(0);
                    achievement = cursor.getDouble(1);
                    double beat_revenue = cursor.getDouble(2);
                    // Today's achievement is the larger of the achieved sum and the beat revenue
                    // sum.
                    if (achievement < beat_revenue)
                        achievement = beat_revenue;
                }
                cursor.close();
                // The row is hidden when hideScheduleTarget is set or when both today's target and
                // achievement are zero.
                if (hideScheduleTarget)
                    todaysTargetLyt.setVisibility(View.GONE);
                else if (target == 0 && achievement == 0)
                    todaysTargetLyt.setVisibility(View.GONE);
                else {
                    todaysTargetLyt.setVisibility(View.VISIBLE);
                    double percent = 0;
                    if (target > 0 && achievement > 0)
                        percent = (achievement * 100) / target;
                    else if (target == 0 && achievement > 0)
                        percent = 100;
                    if (percent > 80) {
                        txvTodaysAchievement.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        progressTodaysTarget.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                        listItemIndicator.setImageResource(R.drawable.ic_like);
                    } else if (percent > 50) {
                        txvTodaysAchievement.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                        progressTodaysTarget.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                        listItemIndicator.setImageResource(R.drawable.ic_dislike);
                    } else {
                        txvTodaysAchievement.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        progressTodaysTarget.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                        listItemIndicator.setImageResource(R.drawable.ic_dislike);
                    }
                    // The progress bar takes the raw percentage, with no cap applied here.
                    progressTodaysTarget.setProgress((float) percent);
                    txvTodaysTarget.setText("" + MathHelper.roundConfig(String.valueOf(target)));
                    txvTodaysAchievement.setText("" + MathHelper.roundConfig(String.valueOf(achievement)));
                }
            }else todaysTargetLyt.setVisibility(View.GONE);
            //attendance
            Calendar calendar = Calendar.getInstance();
            int countTotalDays = OEDate.countDayOccurence(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, calendar.get(Calendar.DAY_OF_MONTH));
            // Working days so far is today's day of the month minus the count from
            // OEDate.countDayOccurence over day 1 to today. Example: on the 20th with a count of
            // 3, totalDays is 17.
            int totalDays = calendar.get(Calendar.DAY_OF_MONTH) - countTotalDays;
            HrAttendanceDB hrAttendanceDB = new HrAttendanceDB(getActivity());
            // Counts attendance rows that are not overwritten, with check_in between the month's
            // start and end dates.
            List monthlyAttendanceReport = hrAttendanceDB.selectRaw("overwrite_activity_id is null AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= '" + OEDate.getMonthEndDate().substring(0, 10) + "'");
            // The member count is the divisor for both the attendance percentage and the average
            // present days.
            double memberList = userdb.getMembersList().size();
            // The numerator is an int but the divisor is a double, so this is floating division.
            // Example: 40 records, 17 days, 3 members gives 40*100/51 = 78.4, shown as 78% in
            // yellow. With a zero divisor and some records the result is Infinity and shows
            // "100%". With no records it is NaN, which casts to 0.
            double attendance_ = monthlyAttendanceReport.size() * 100 / (totalDays * memberList);
            if (attendance_ >= 100)
                txvAttendance.setText("100%");
            else txvAttendance.setText((int) attendance_ + "%");
            // Average present days per member. Example: 40 records / 3 members = 13.33 before
            // MathHelper.round.
            attendancePresentDays.setText("" + MathHelper.round("" + (monthlyAttendanceReport.size() / memberList)));
            attendanceTotalDays.setText(totalDays + " days");
            if (attendance_ > 80) {
                txvAttendance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                attendancePresentDays.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                attendace_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorGreen));
            } else if (attendance_ > 50) {
                txvAttendance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                attendancePresentDays.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                attendace_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                txvAttendance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                attendancePresentDays.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                attendace_progress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.colorRed));
            }
            // The arc is capped at 100, matching the text above, which never shows more than 100%.
            if (attendance_ > 100)
                attendace_progress.setProgress(100);
            else
                attendace_progress.setProgress((int) attendance_);
            // For team managers the layout is INVISIBLE rather than GONE, so it still takes up its
            // space.
            if (ModulesConfig.IsInstalled("module_manage_team", getActivity()))
                attendanceLyt.setVisibility(View.INVISIBLE);
            else attendanceLyt.setVisibility(View.VISIBLE);
            attendanceCard.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // The module is checked again at click time, which picks the team view or the
                    // personal calendar.
                    if (!ModulesConfig.IsInstalled("module_manage_team", mContext))
                        new AppScope(mContext).main().startChildFragment(new HrAttendanceCalendar(), null, true);
                    else
                        new AppScope(mContext).main().startChildFragment(new TeamAttendance(), null, true);
                }
            });
            summaryCard.setVisibility(View.VISIBLE);
        } else summaryCard.setVisibility(View.GONE);
    }

    /**
     * Shows the card only when today has an attendance record and feature_hide_my_attendance is
     * not installed.
     */
    private void loadMyAttendanceCard() throws Exception {

        // If no employee row matches the user, get(0) throws and the throws clause passes it to
        // the caller.
        int Hr_Employee_id = ( new HrEmployeeDB(getActivity())
                .select("user_id = ? ",new String[]{""+userdata.getUserId()}).get(0)).getInt("id");

        // Both bounds are inclusive and span the server-side start and end of the local day.
        List<OEDataRow> atnrecords =
                new HrAttendanceDB(getActivity()).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ",
                        new String[]{"" + Hr_Employee_id, "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()),
                                ""+OEDate.getTodayServerEndDate(OEDate.getLocalDay())});

        if (atnrecords.size() > 0 && !ModulesConfig.IsInstalled("feature_hide_my_attendance", mContext)) {
            myAttendanceCard.setVisibility(View.VISIBLE);
            OEDataRow resrecord = new ResUsersDB(context).select((int) userdata.getUserId());

            // An empty driver_name counts as absent, so the user's own name is shown instead.
            if (atnrecords.get(0).hasField("driver_name") && !atnrecords.get(0).getString("driver_name").equalsIgnoreCase(""))
                txvUserName.setText(atnrecords.get(0).getString("driver_name"));
            else
                txvUserName.setText(resrecord.getString("user_name"));

            if (atnrecords.size() > 0) {
                if (atnrecords.get(0).hasField("activity_id")) {
                    OEDataRow beat_order = new BeatOrdersDB(context).select(
                            atnrecords.get(0).getM2ORecord("activity_id").getID());
                    if (beat_order != null && beat_order.hasField("type_id")) {
                        // A type name longer than 20 characters splits the label onto two lines.
                        if (beat_order.getM2ORecordValue("type_id", "name").length() > 20)
                            todaysAgendaLabel.setText("Today's \nAgenda : ");
                        else
                            todaysAgendaLabel.setText("Today's Agenda : ");
                        txvTodaysAgenda.setText(beat_order.getM2ORecordValue("type_id", "name"));
                    } else
                        txvTodaysAgenda.setText("");

                    String checkin = OEDate.convertToDisplayDate(atnrecords.get(0).getLocalDateTime("check_in"),
                            OEDate.androidFormat, "hh:mm a");
                    txvAttendanceMarkedTime.setText(checkin);

                    // The selfie needs either a stored file name or a local path.
                    if (atnrecords.size() > 0 && (atnrecords.get(0).hasField("store_fname")
                            || atnrecords.get(0).hasField("local_path"))) {
                        selfie_image.setVisibility(View.VISIBLE);
                        HrAttendanceDB.DisplayImage(mContext, selfie_image, atnrecords.get(0), null);
                    }else
                        selfie_image.setVisibility(View.GONE);
                }

                // Leaves out administrative action types. The ascending order makes the first row
                // the day's earliest activity.
                List<OEDataRow> records = new BeatOrdersDB(context).selectRaw("salesman_id = " + userdata.getUserId() +
                        " and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()) +
                        "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + OEDate.getTodayServerEndDate(OEDate.getLocalDay()) +
                        "'  and type_id not in ( select id from beat_activity_type where action_type in " +
                        "('Share','CRUD','Attendance','Manager Attendance','Mark EOD','Retailer Suspend') )", " ORDER BY device_time asc");

                if (records.size() > 0) {
                    // The display string must have at least 6 characters, or substring(6) throws.
                    txvFirstActivity.setText(OEDate.getDisplayDateTime(records.get(0).getLocalDateTime("device_time")).substring(6));
                } else {
                    txvFirstActivity.setText("Not Done");
                }

            }
        } else
            myAttendanceCard.setVisibility(View.GONE);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // getActivity is non-null here because onCreateView only runs while the fragment is
        // attached.
        context = getActivity();
        // The title is set on every call, before the cached-view check, so it is applied even when
        // the view is reused.
        scope.main().setTitle(setFragmentTitle());
        userid = OEUser.current(context).getUserId();
        // Feature flags are re-read on every call, ahead of the cached-view check. A module
        // installed or removed since the last visit is seen here even when the view is reused.
        feature_show_must_visit = ModulesConfig.IsInstalled("feature_show_must_visit", context);
        hideScheduleTarget = ModulesConfig.IsInstalled("feature_hide_schedule_target", mContext);
        role_vansales = ModulesConfig.IsInstalled("role_vansales", mContext);
        // Both static order flags are cleared on every call, before the cached-view check. Showing
        // this screen therefore always leaves the primary and secondary selectors marked as having
        // no order in progress.
        SecondaryComboProductSelector.orderInProgress = false;
        PrimaryComboProductSelector.orderInProgress = false;
        // The whole view tree is inflated and bound only while viewmain is still null. Later calls
        // return the cached tree as is, so every lookup, label and font below runs once per
        // fragment instance. attachToRoot is false because the fragment framework adds the
        // returned view to the container itself.
        if (viewmain == null) {
            viewmain = inflater.inflate(R.layout.fragment_srschedule,
                    container, false);

            // The preference manager is created with the first inflation and kept for later calls.
            mPref = new PreferenceManager(getActivity());
            // userdata is captured only on first inflation. userid above is re-read from
            // OEUser.current on every call, so the two come from separate reads.
            userdata = OEUser.current(getActivity());

            viewMonthlyPlan = viewmain.findViewById(R.id.viewMonthlyPlan);
            layoutTodayLoader = viewmain.findViewById(R.id.layoutTodayLoader);
            // Beat
            rvBeat = viewmain.findViewById(R.id.rvBeat);
            // Primary Sales
            rvPrimarySales = viewmain.findViewById(R.id.rvPrimarySales);
            // Delivery Plan
            rvDeliveryPlan = viewmain.findViewById(R.id.rvDeliveryPlan);
            myplan_layoutAttendance = viewmain.findViewById(R.id.myplan_layoutAttendance);
            // New Visits
            new_visits_card =viewmain.findViewById(R.id.new_visits_card);
            visitChart = viewmain.findViewById(R.id.visitChart);
            tvNotVisited = viewmain.findViewById(R.id.tvNotVisited);
            totalVisits = viewmain.findViewById(R.id.totalVisits);
            totalVisited = viewmain.findViewById(R.id.totalVisited);
            overDueVisitsNew = viewmain.findViewById(R.id.overDueVisitsNew);
            unverifiedOutletCard = (LinearLayout) viewmain.findViewById(R.id.unverifiedOutletCard);
            unverifiedOutlet = (TextView) viewmain.findViewById(R.id.unverifiedOutlet);
            unverifiedOutletTV = (TextView) viewmain.findViewById(R.id.unverifiedOutletTV);

            // Beat
            layoutBeat = viewmain.findViewById(R.id.layoutBeat);
            layoutNoBeat = viewmain.findViewById(R.id.layoutNoBeat);
            mPullToRefreshView = viewmain.findViewById(R.id.pull_to_refresh_myplan);
            layoutTodaysBeat = viewmain.findViewById(R.id.layoutTodaysBeat);
            layoutDistributorStock = viewmain.findViewById(R.id.layoutDistributorStock);
            layoutDelivery = viewmain.findViewById(R.id.layoutDelivery);
            todaysBeat = viewmain.findViewById(R.id.todaysBeat);

            dailyGoalManagerCard = viewmain.findViewById(R.id.dailyGoalManagerCard);
            dailyGoalManagerHeading = viewmain.findViewById(R.id.dailyGoalManagerHeading);
            // The heading joins the configured label with a fixed suffix, so a label of "Daily
            // Goals" gives "Daily Goals Summary".
            dailyGoalManagerHeading.setText(LabelConfigModel.DailyGoals + " Summary");

            gateMeetingNotStarted = viewmain.findViewById(R.id.gateMeetingNotStarted);
            gateMeetingPending = viewmain.findViewById(R.id.gateMeetingPending);
            gateMeetingApproved = viewmain.findViewById(R.id.gateMeetingApproved);
            gateMeetingCompleted = viewmain.findViewById(R.id.gateMeetingCompleted);
            gateMeetingSettled = viewmain.findViewById(R.id.gateMeetingSettled);

            navigate = viewmain.findViewById(R.id.navigate);

            kpiLayout = viewmain.findViewById(R.id.kpiLayout);
            kpiContentLayout = viewmain.findViewById(R.id.kpiContentLayout);
            noKPIData = viewmain.findViewById(R.id.noKPIData);
            leaderBoardKPI = viewmain.findViewById(R.id.leaderBoardKPI);

            dailyGoalSettingCard = viewmain.findViewById(R.id.dailyGoalSettingCard);
            daily_goals_progress = viewmain.findViewById(R.id.daily_goals_progress);
            tvDailyGoalsStatus = viewmain.findViewById(R.id.tvDailyGoalsStatus);
            gateMeetingIcon = viewmain.findViewById(R.id.gateMeetingIcon);
            bottomIndicator = viewmain.findViewById(R.id.bottomIndicator);
            tvDailyGoals = viewmain.findViewById(R.id.tvDailyGoals);
            // Label texts from LabelConfigModel are applied once, at inflation. A later change to
            // the configured labels only shows after the view is inflated again.
            tvDailyGoals.setText(LabelConfigModel.DailyGoals);

            serviceManagementCard = viewmain.findViewById(R.id.serviceManagementCard);
            serviceAssigned = viewmain.findViewById(R.id.serviceAssigned);
            serviceInprogress = viewmain.findViewById(R.id.serviceInprogress);
            delayedLyt = viewmain.findViewById(R.id.delayedLyt);
            serviceDelayed = viewmain.findViewById(R.id.serviceDelayed);
            serviceResolved = viewmain.findViewById(R.id.serviceResolved);
            distanceToAttendanceLocation = viewmain.findViewById(R.id.distanceToAttendanceLocation);
            myAttendanceCard = viewmain.findViewById(R.id.myAttendanceCard);
            summaryCard = viewmain.findViewById(R.id.summaryCard);
            retailerVisitCard = viewmain.findViewById(R.id.retailerVisitCard);
            productivityCard = viewmain.findViewById(R.id.productivityCard);
            attendanceCard = viewmain.findViewById(R.id.attendanceCard);
            txvUserName = viewmain.findViewById(R.id.txvUserName);
            txvTodaysAgenda = viewmain.findViewById(R.id.txvTodaysAgenda);
            todaysAgendaLabel = viewmain.findViewById(R.id.todaysAgendaLabel);
            txvAttendanceMarkedTime = viewmain.findViewById(R.id.txvAttendanceMarkedTime);
            selfie_image = viewmain.findViewById(R.id.selfie_image);
            txvFirstActivity = viewmain.findViewById(R.id.txvFirstActivity);
            txvTodaysAchievement = viewmain.findViewById(R.id.txvTodaysAchievement);
            txvTodaysTarget = viewmain.findViewById(R.id.txvTodaysTarget);
            txvMTD = viewmain.findViewById(R.id.txvMTD);
            txvAttendance = viewmain.findViewById(R.id.txvAttendance);

            mtdAchievement = viewmain.findViewById(R.id.mtdAchievement);
            mtdTarget = viewmain.findViewById(R.id.mtdTarget);

            progressTodaysTarget = viewmain.findViewById(R.id.progressTodaysTarget);

            attendancePresentDays = viewmain.findViewById(R.id.attendancePresentDays);
            attendanceTotalDays = viewmain.findViewById(R.id.attendanceTotalDays);

            listItemIndicator = viewmain.findViewById(R.id.listItemIndicator);
            mtd_progress = viewmain.findViewById(R.id.mtd_progress);
            attendace_progress = viewmain.findViewById(R.id.attendace_progress);
            txvTc = viewmain.findViewById(R.id.txvTc);
            txvVc = viewmain.findViewById(R.id.txvVc);
            txvPc = viewmain.findViewById(R.id.txvPc);
            txvNv = viewmain.findViewById(R.id.txvNv);
            txvVcLabel = viewmain.findViewById(R.id.txvVcLabel);
            txvPcLabel = viewmain.findViewById(R.id.txvPcLabel);
            txvNvLabel = viewmain.findViewById(R.id.txvNvLabel);

            tvLastupdated = (TextView) viewmain.findViewById(R.id.tvLastupdated);

            todaysTargetLyt = (LinearLayout) viewmain.findViewById(R.id.todaysTargetLyt);

            attendanceLyt = (LinearLayout) viewmain.findViewById(R.id.attendanceLyt);
            txvMTDLabel = (TextView) viewmain.findViewById(R.id.txvMTDLabel);
            txvZs = (TextView) viewmain.findViewById(R.id.txvZs);
            txvZoLabel = (TextView) viewmain.findViewById(R.id.txvZoLabel);
            txvTcLabel = (TextView) viewmain.findViewById(R.id.txvTcLabel);

            firstLyt = (LinearLayout) viewmain.findViewById(R.id.firstLyt);
            secondLyt = (LinearLayout) viewmain.findViewById(R.id.secondLyt);
            thirdLyt = (LinearLayout) viewmain.findViewById(R.id.thirdLyt);
            fourthLyt = (LinearLayout) viewmain.findViewById(R.id.fourthLyt);
            fifthLyt = (LinearLayout) viewmain.findViewById(R.id.fifthLyt);

            requestUserValue = (TextView) viewmain.findViewById(R.id.requestUserValue);
            pendingRequests = (TextView) viewmain.findViewById(R.id.pendingRequests);
            requestRetailerValue = (TextView) viewmain.findViewById(R.id.requestRetailerValue);
            requestDistributorValue = (TextView) viewmain.findViewById(R.id.requestDistributorValue);
            requestLeadsValue = (TextView) viewmain.findViewById(R.id.requestLeadsValue);
            requestProjectValue = (TextView) viewmain.findViewById(R.id.requestProjectValue);
            requestInfluencerValue = (TextView) viewmain.findViewById(R.id.requestInfluencerValue);
            changeRequestCard = (LinearLayout) viewmain.findViewById(R.id.changeRequestCard);
            crValuesLayout = (LinearLayout) viewmain.findViewById(R.id.crValuesLayout);

            // The change-request values start hidden. This runs only on first inflation, so any
            // later visibility change on this layout survives when the cached view is reused.
            crValuesLayout.setVisibility(View.GONE);

            myScoreValue = (TextView) viewmain.findViewById(R.id.myScoreValue);
            myScoreTarget = (TextView) viewmain.findViewById(R.id.myScoreTarget);
            teamScoreValue = (TextView) viewmain.findViewById(R.id.teamScoreValue);
            teamScoreTarget = (TextView) viewmain.findViewById(R.id.teamScoreTarget);
            myScoreIndicator = viewmain.findViewById(R.id.myScoreIndicator);
            teamScoreIndicator = viewmain.findViewById(R.id.teamScoreIndicator);
            myScoreProgress = viewmain.findViewById(R.id.myScoreProgress);
            teamScoreProgress = viewmain.findViewById(R.id.teamScoreProgress);
            // myScorelayout is bound to the id myScoreLayout, which has a capital L.
            myScorelayout = viewmain.findViewById(R.id.myScoreLayout);
            teamScoreLayout = viewmain.findViewById(R.id.teamScoreLayout);
            // Field names and view ids differ here: primarySalesLayout holds primary_layout and
            // promoterLayout holds tertiary_card.
            primarySalesLayout = viewmain.findViewById(R.id.primary_layout);
            promoterLayout = viewmain.findViewById(R.id.tertiary_card);
            todaysDeliveryPlan = viewmain.findViewById(R.id.todaysDeliveryPlan);
            layoutNoDP = viewmain.findViewById(R.id.layoutNoDP);
            layoutEOD = viewmain.findViewById(R.id.layoutEOD);
            asset_card = viewmain.findViewById(R.id.asset_card);
            salesman_asset_card = viewmain.findViewById(R.id.salesman_asset_card);
            attendance_card = viewmain.findViewById(R.id.attendance_card);
            //Tertiary Sales
            txt_promoter_retailer_name = viewmain.findViewById(R.id.txt_promoter_retailer_name);
            txt_tertialry_achieved = viewmain.findViewById(R.id.txt_tertialry_achieved);
            txt_tertialry_target = viewmain.findViewById(R.id.txt_tertialry_target);
            txt_tertiary_activities = viewmain.findViewById(R.id.txt_tertiary_activities);
            txt_tertiary_retailers = viewmain.findViewById(R.id.txt_tertiary_retailers);
            txt_tertiary_sales = viewmain.findViewById(R.id.txt_tertiary_sales);
            txt_tertiary_plan = viewmain.findViewById(R.id.txt_tertiary_plan);
            layout_tertiary_retailer = viewmain.findViewById(R.id.layout_tertiary_retailer);
            layout_promoter_retailer = viewmain.findViewById(R.id.layout_promoter_retailer);
            vansale_beatlist_progress = viewmain.findViewById(R.id.vansale_beatlist_progress);

            // Vansales layout
            vansales_layout = viewmain.findViewById(R.id.myplan_vansales_layout);
            vansale_main_background = vansales_layout.findViewById(R.id.vansale_main_background);
            vansale_title = vansales_layout.findViewById(R.id.vansale_title);
            vansale_next_title = vansales_layout.findViewById(R.id.vansale_next_title);

            vansales_loadout_layout = vansales_layout.findViewById(R.id.vansales_loadout_layout);
            vansales_beat_layout = vansales_layout.findViewById(R.id.vansales_beat_layout);
            vansales_unscheduled = vansales_layout.findViewById(R.id.vansales_unscheduled);
            vansales_unscheduled_count = vansales_layout.findViewById(R.id.vansales_unscheduled_count);
            vansales_not_started = vansales_layout.findViewById(R.id.vansales_not_started);
            vansales_no_loadout = vansales_layout.findViewById(R.id.vansales_no_loadout);
            vansales_no_beat_description = vansales_layout.findViewById(R.id.vansales_no_beat_description);
            vansales_startbutton_layout = vansales_layout.findViewById(R.id.vansales_startbutton);
            // This view, completePreviousVansales and sync_status are looked up from viewmain.
            // They may sit anywhere in the screen, not only inside the vansales block.
            previous_vansale_status_text = viewmain.findViewById(R.id.previous_vansale_status_text);
            completePreviousVansales = viewmain.findViewById(R.id.completePreviousVansales);

            sync_status = viewmain.findViewById(R.id.sync_status);

            vansales_startbutton_text = vansales_layout.findViewById(R.id.vansales_startbutton_text);

            vansale_beats_listview = vansales_layout.findViewById(R.id.vansale_beats_listview);

            vansales_beats_list_layout = vansales_layout.findViewById(R.id.vansales_beats_list_layout);
            vansales_no_beat = vansales_layout.findViewById(R.id.vansales_no_beat);
            vansales_loadout_grid_layout = vansales_layout.findViewById(R.id.vansales_loadout_grid_layout);
            vansale_loadout_gridview = vansales_layout.findViewById(R.id.vansale_loadout_gridview);

            vansales_status_text = vansales_layout.findViewById(R.id.vansales_status_text);

            month_performance_lyt = vansales_layout.findViewById(R.id.month_performance_lyt);
            txvMonthPerformance = vansales_layout.findViewById(R.id.txvMonthPerformance);
            txvmonthTarget = vansales_layout.findViewById(R.id.txvmonthTarget);

            scheme_banner_layout = viewmain.findViewById(R.id.my_plan_scheme_banner_layout);
            schemes_banner = viewmain.findViewById(R.id.my_plan_scheme_banner);
            indicator = viewmain.findViewById(R.id.schemebanner_indicator);

            tvEODMessage = viewmain.findViewById(R.id.tvEODMessage);
            tvEODDescription = viewmain.findViewById(R.id.tvEODDescription);

            //Retailer Lead card -> Lead Card
            leadCardView = viewmain.findViewById(R.id.lead_card);
            leadHeader = viewmain.findViewById(R.id.leadHeader);
            activeLeadTV = viewmain.findViewById(R.id.activeLeadTV);
            leadcard_todays_visit = viewmain.findViewById(R.id.leadcard_todays_visit);
            txv_leadcard_active_lead = viewmain.findViewById(R.id.txv_leadcard_active_lead);
            todays_visit_incomplete = viewmain.findViewById(R.id.todays_visit_incomplete);
            txv_leadcard_overdue = viewmain.findViewById(R.id.txv_leadcard_overdue);

            //Sales Lead card -> Lead Card
            salesLeadCardView = viewmain.findViewById(R.id.sales_lead_card);
            leadHeader = viewmain.findViewById(R.id.leadHeader);
            activeLeadTV = viewmain.findViewById(R.id.activeLeadTV);
            salesleadcard_todays_visit = viewmain.findViewById(R.id.salesleadcard_todays_visit);
            txv_salesleadcard_active_lead = viewmain.findViewById(R.id.txv_salesleadcard_active_lead);
            todays_sales_visit_incomplete = viewmain.findViewById(R.id.todays_sales_visit_incomplete);
            txv_salesleadcard_overdue = viewmain.findViewById(R.id.txv_salesleadcard_overdue);
            total_assets=(TextView)viewmain.findViewById(R.id.total_assets);
            asset_title=(TextView)viewmain.findViewById(R.id.asset_title);
            salesman_asset_title=(TextView)viewmain.findViewById(R.id.salesman_asset_title);
            txv_deployed_asset=(TextView)viewmain.findViewById(R.id.txv_deployed_asset);
            asset_pending=(TextView)viewmain.findViewById(R.id.asset_pending);
            asset_deployed=(TextView)viewmain.findViewById(R.id.asset_deployed);
            asset_approved=(TextView)viewmain.findViewById(R.id.asset_approved);
            asset_overdue=(TextView)viewmain.findViewById(R.id.asset_overdue);
            asset_pending_review=(TextView)viewmain.findViewById(R.id.asset_pending_review);
            asset_draft_review=(TextView)viewmain.findViewById(R.id.asset_draft_review);
            asset_activity=(TextView)viewmain.findViewById(R.id.asset_activity);
            renewal_pending=(TextView)viewmain.findViewById(R.id.renewal_pending);

            txv_total_asset=(TextView)viewmain.findViewById(R.id.txv_total_asset);
            txv_renewal_pending=(TextView)viewmain.findViewById(R.id.txv_renewal_pending);


            next_activity_date=(TextView)viewmain.findViewById(R.id.next_activity_date);

            asset_activity_lyt=(LinearLayout)viewmain.findViewById(R.id.asset_activity_lyt);
            asset_overdue_lyt=(LinearLayout)viewmain.findViewById(R.id.asset_overdue_lyt);
            asset_pending_review_lyt=(LinearLayout)viewmain.findViewById(R.id.asset_pending_review_lyt);
            asset_draft_review_lyt=(LinearLayout)viewmain.findViewById(R.id.asset_draft_review_lyt);
            new_request_asset_lyt=(LinearLayout)viewmain.findViewById(R.id.new_request_asset_lyt);
            approved_asset_lyt=(LinearLayout)viewmain.findViewById(R.id.approved_asset_lyt);
            asset_unverified_lyt=(LinearLayout)viewmain.findViewById(R.id.asset_unverified_lyt);

            asset_unverified=(TextView)viewmain.findViewById(R.id.asset_unverified);

            confirmedLyt =  viewmain.findViewById(R.id.confirmedLyt);
            installationLyt =  viewmain.findViewById(R.id.installationLyt);

            confirmedAssetTxv = viewmain.findViewById(R.id.confirmedAssetTxv);
            installationTxv = viewmain.findViewById(R.id.installationTxv);

            lomd= viewmain.findViewById(R.id.lomd);
            txv_lomd= viewmain.findViewById(R.id.txv_lomd);
            approved_leaves= viewmain.findViewById(R.id.approved_leaves);
            txv_approved_leaves= viewmain.findViewById(R.id.txv_approved_leaves);

            present= viewmain.findViewById(R.id.present);
            txv_present= viewmain.findViewById(R.id.txv_present);
            absent= viewmain.findViewById(R.id.absent);
            txv_absent= viewmain.findViewById(R.id.txv_absent);
            half_day= viewmain.findViewById(R.id.half_day);
            txv_half_day= viewmain.findViewById(R.id.txv_half_day);
            layoutFocusProduct=(LinearLayout)viewmain.findViewById(R.id.layoutFocusProduct);
            tv_focusachieved=(TextView) viewmain.findViewById(R.id.tv_focusachieved);
            label_focustarget=(TextView) viewmain.findViewById(R.id.label_focustarget);
            // progressFocusTarget is bound to the view with id progressUserSales, not one named
            // after the field. Rename both together.
            progressFocusTarget = viewmain.findViewById(R.id.progressUserSales);
            progressPrimaryUserSales = viewmain.findViewById(R.id.progressPrimaryUserSales);
            tv_focustarget=(TextView) viewmain.findViewById(R.id.tv_focustarget);
            // Primary User Sales
            tv_primary_focusachieved=(TextView) viewmain.findViewById(R.id.tv_primary_focusachieved);
            tv_primary_focustarget=(TextView) viewmain.findViewById(R.id.tv_primary_focustarget);
            primary_reach_achieved=(TextView) viewmain.findViewById(R.id.primary_reach_achieved);
            primary_reach_target=(TextView) viewmain.findViewById(R.id.primary_reach_target);
            reach_achieved=(TextView) viewmain.findViewById(R.id.reach_achieved);
            reach_target=(TextView) viewmain.findViewById(R.id.reach_target);

            tvViewAllPlan = viewmain.findViewById(R.id.tvViewAllPlan);

            profiling_card = viewmain.findViewById(R.id.profiling_card);
            kyc_card = viewmain.findViewById(R.id.kyc_card);
            user_survey_card = viewmain.findViewById(R.id.user_survey_card);
            assessment_card = viewmain.findViewById(R.id.assessment_card);
            tasks_card = viewmain.findViewById(R.id.tasks_card);
            user_tasks_card = viewmain.findViewById(R.id.user_tasks_card);
            meets_card = viewmain.findViewById(R.id.meets_card);
            userTaskList = viewmain.findViewById(R.id.userTaskList);
            noUserTasks = viewmain.findViewById(R.id.noUserTasks);
            userTasksViewMore = viewmain.findViewById(R.id.userTasksViewMore);
            meetOverdue = viewmain.findViewById(R.id.meetOverdue);
            meetPlanned = viewmain.findViewById(R.id.meetPlanned);
            meetPending = viewmain.findViewById(R.id.meetPending);
            taskLabel = viewmain.findViewById(R.id.taskLabel);
            userTaskLabel = viewmain.findViewById(R.id.userTaskLabel);
            taskLabel.setText(LabelConfigModel.Tasks);
            // The user-task heading prefixes the same configured label, so "Tasks" becomes "User
            // Tasks".
            userTaskLabel.setText("User " + LabelConfigModel.Tasks);

            auditLabel = viewmain.findViewById(R.id.auditLabel);
            auditLabel.setText(LabelConfigModel.RetailAudit);

            audits_card = viewmain.findViewById(R.id.audits_card);
            // Grid layout

            profiling_gridlayout = viewmain.findViewById(R.id.profiling_gridlayout);
            //Title text view
            retailer_kyc_title = viewmain.findViewById(R.id.retailer_kyc_title);
            market_intelligence_title = viewmain.findViewById(R.id.market_intelligence_title);
            user_survey_title = viewmain.findViewById(R.id.user_survey_title);
            kyc_gridlayout = viewmain.findViewById(R.id.kyc_gridlayout);
            userSurveyGridlayout = viewmain.findViewById(R.id.userSurveyGridlayout);
            assessment_gridlayout = viewmain.findViewById(R.id.assessment_gridlayout);
            assessment_title = viewmain.findViewById(R.id.assessment_title);
            task_gridlayout = viewmain.findViewById(R.id.tasks_gridlayout);
            audit_gridlayout = viewmain.findViewById(R.id.audit_gridlayout);
            take_assesment = viewmain.findViewById(R.id.take_assesment);
            secondary_layout_focustarget = viewmain.findViewById(R.id.secondary_layout_focustarget);
            layout_primary_focustarget = viewmain.findViewById(R.id.layout_primary_focustarget);


            expenseMasterCard = viewmain.findViewById(R.id.expenseMasterCard);
            masterName = viewmain.findViewById(R.id.masterName);
            pendingValue = viewmain.findViewById(R.id.pendingValue);
            approvedValue = viewmain.findViewById(R.id.approvedValue);
            rejectedValue = viewmain.findViewById(R.id.rejectedValue);

            totalTAValue = viewmain.findViewById(R.id.totalTAValue);
            totalDAValue = viewmain.findViewById(R.id.totalDAValue);
            totalSAValue = viewmain.findViewById(R.id.totalSAValue);
            totalOthersValue = viewmain.findViewById(R.id.totalOthersValue);
            totalSchemesValue = viewmain.findViewById(R.id.totalSchemesValue);
            totalDamagesValue = viewmain.findViewById(R.id.totalDamagesValue);
            totalGiftsValue = viewmain.findViewById(R.id.totalGiftsValue);
            totalVenueValue = viewmain.findViewById(R.id.totalVenueValue);
            totalClaimValue = viewmain.findViewById(R.id.totalClaimValue);

            expenseApprovedValue = viewmain.findViewById(R.id.expenseApprovedValue);
            expensePendingValue = viewmain.findViewById(R.id.expensePendingValue);
            expenseRejectedValue = viewmain.findViewById(R.id.expenseRejectedValue);

            totalExpenseValue = viewmain.findViewById(R.id.totalExpenseValue);

            addSchedule = viewmain.findViewById(R.id.addSchedule);



            txvRequested = viewmain.findViewById(R.id.txvRequested);
            txvAssigned = viewmain.findViewById(R.id.txvAssigned);
            tvAssigned = viewmain.findViewById(R.id.tvAssigned);
            txvReceived = viewmain.findViewById(R.id.txvReceived);
            tvReceived = viewmain.findViewById(R.id.tvReceived);
            txvTodaysAction = viewmain.findViewById(R.id.txvTodaysAction);
            txvActionPending = viewmain.findViewById(R.id.txvActionPending);
            txvTodaysDemo = viewmain.findViewById(R.id.txvTodaysDemo);
            salesman_asset_main_lyt = viewmain.findViewById(R.id.salesman_asset_main_lyt);
            my_asset_lyt = viewmain.findViewById(R.id.my_asset_lyt);
            my_asset = viewmain.findViewById(R.id.my_asset);
            asset_requested = viewmain.findViewById(R.id.asset_requested);
            userAlertsLayout = viewmain.findViewById(R.id.userAlertsLayout);
            alertsCard = viewmain.findViewById(R.id.alertsCard);
            partnerAlertsCard = viewmain.findViewById(R.id.partnerAlertsCard);
            partnerAlertsListLayout = viewmain.findViewById(R.id.partnerAlertsListLayout);
            partnerAlertsCount = viewmain.findViewById(R.id.partnerAlertsCount);

            viewTeam = viewmain.findViewById(R.id.viewTeam);


            kpi_new_card = viewmain.findViewById(R.id.kpi_new_card);
            kpi_my_score_lyt = viewmain.findViewById(R.id.kpi_my_score_lyt);
            txv_kpi_my_score = viewmain.findViewById(R.id.txv_kpi_my_score);
            kpi_team_score_lyt = viewmain.findViewById(R.id.kpi_team_score_lyt);
            kpi_territory_score_lyt = viewmain.findViewById(R.id.kpi_territory_score_lyt);
            txv_team_score = viewmain.findViewById(R.id.txv_team_score);
            txv_territory_score = viewmain.findViewById(R.id.txv_territory_score);


            batch_asset_lyt = viewmain.findViewById(R.id.batch_asset_lyt);
            batch_asset_total = viewmain.findViewById(R.id.batch_asset_total);
            batch_asset_pending = viewmain.findViewById(R.id.batch_asset_pending);
            batch_approved = viewmain.findViewById(R.id.batch_approved);


            //Font style
            Typeface custom_font_bold = Typeface
                    .createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            Typeface custom_font_semibold = Typeface
                    .createFromAsset(mContext.getAssets(),"fonts/OpenSans-SemiBold.ttf");
            // Every view that gets setTypeface or setText in this method must exist in the layout.
            // A findViewById miss by itself only leaves a field null, but a call on that field
            // throws a NullPointerException inside onCreateView.
            todaysBeat.setTypeface(custom_font_bold);
            todaysDeliveryPlan.setTypeface(custom_font_bold);
            tvEODMessage.setTypeface(custom_font_bold);
            tvEODDescription.setTypeface(custom_font_semibold);
            // txvMonthPerformance and txvmonthTarget were found inside vansales_layout. If they
            // are moved out of that sub-tree, the lookups return null and these calls throw.
            txvMonthPerformance.setTypeface(custom_font_semibold);
            txvmonthTarget.setTypeface(custom_font_semibold);
            label_focustarget.setTypeface(custom_font_semibold);
            tv_focusachieved.setTypeface(custom_font_bold);
            tv_focustarget.setTypeface(custom_font_bold);
            reach_achieved.setTypeface(custom_font_semibold);
            reach_target.setTypeface(custom_font_semibold);
            tv_focusachieved.setTypeface(custom_font_bold);
            tv_focustarget.setTypeface(custom_font_bold);
            label_focustarget.setTypeface(custom_font_semibold);
            tvViewAllPlan.setTypeface(custom_font_semibold);
            addSchedule.setTypeface(custom_font_semibold);
        }

        // LoadPage sits outside the null check, so it runs on every call, including when the
        // cached view is reused. It comes after all the bindings, so the fields are already set by
        // the time it runs.
        LoadPage();
        // The same instance is returned on every call. Text, visibility and fonts set on these
        // views earlier carry over between visits unless LoadPage resets them.
        return viewmain;
    }

    /**
     * Wires up every card and listener and decides what is visible. It expects the views and
     * fields (context, userid, role flags) to be set already, because every listener and query
     * here reads them.
     */
    public void LoadPage(){

        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The spinner is hidden after REFRESH_DELAY, and the sync runs REFRESH_DELAY later
                // still, about 1000 ms after the pull. So the sync never runs while the refresh
                // animation is showing.
                mPullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshView.setRefreshing(false);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                syncSchedule(context);
                            }
                        }, REFRESH_DELAY);

                    }
                }, REFRESH_DELAY);

            }
        });


        if (ModulesConfig.IsInstalled("feature_new_kpi", mContext)) {
            loadNewKpiCard();
        }else {
            kpi_new_card.setVisibility(View.GONE);

        }

        if (ModulesConfig.IsInstalled("module_daily_meeting", mContext)) {
            try {
                if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                    dailyGoalManagerCard.setVisibility(View.VISIBLE);
                    loadDailyGoalManagerCard();
                    dailyGoalManagerCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Bundle args = new Bundle();
                            args.putInt("user_id", OEUser.current(mContext).getUserId());
                            scope.main().startChildFragment(new DailyGoalTeamFragment(), args, true);

                        }
                    });
                } else {
                    dailyGoalManagerCard.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dailyGoalManagerCard.setVisibility(View.GONE);
        }

serviceManagementCard.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        scope.main().startChildFragment(new ServiceManagementHome(), null, true);


    }
});

        tvViewAllPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppScope mainScope = new AppScope(mContext);
                mainScope.main().startChildFragment(new MonthlyPlan(), null, false);
            }
        });

        if (ModulesConfig.IsInstalled("feature_hide_manager_sales", mContext)) {
            addSchedule.setVisibility(View.VISIBLE);
        } else {
            addSchedule.setVisibility(View.GONE);
        }

        addSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BeatSchedulerPopUp.ShowScheduler(mContext, OEDate.getLocalDay());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });

        try {

            scope.main().CheckOfflineStatus();

        } catch (Exception e) {
            aLog.error("BaseFragment-OnCreate()-> set Offline error :"+e.getMessage());
        }


        showStock = ModulesConfig.IsInstalled("module_stock", getActivity()) && (ModulesConfig.IsInstalled("feature_stock_myplan", getActivity()) || ModulesConfig.IsInstalled("feature_distributor", getActivity()));

        updateScheduleAchievement(getActivity());

        RenderMyPlan();
        setHasOptionsMenu(true);

        try{
            if(role_vansales) {

                String andString = "";
                if (ModulesConfig.IsInstalled("feature_vansale_strict_settlement", mContext)) {
                    andString = " and state not in ('settled')";
                } else {
                    andString = " and state in ('draft', 'started')";
                }

                // Finds this user's van sales scheduled before today that are still open. With
                // strict settlement, anything not settled counts as open. Otherwise only draft or
                // started ones count. Dates are compared as 'YYYY-MM-DD' strings, so the
                // comparison is also chronological.
                final List<OEDataRow> oldvansales = new VanSaleDB(mContext).selectRaw("user_id=" + OEUser.current(mContext).getUserId() + andString + " and strftime('%Y-%m-%d',schedule_date) <'" + OEDate.getLocalDay() + "'");
                if (oldvansales != null && oldvansales.size() > 0) {
                    previousVanSaleCompleted = false;
                    completePreviousVansales.setVisibility(View.VISIBLE);
                    completePreviousVansales.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle args = new Bundle();
                            // When several old van sales are open, the banner opens only the first
                            // row returned. The rest show up again on the next load.
                            args.putString("vansale_mid", oldvansales.get(0).getString("mid"));
                            AppScope mainScope = new AppScope(mContext);
                            mainScope.main().startChildFragment(new VanSaleEOD(), args, true);

                        }
                    });

                }else{
                    previousVanSaleCompleted = true;
                    completePreviousVansales.setVisibility(View.GONE);

                }
            } else if(ModulesConfig.IsInstalled("feature_mark_eod_daily",context) && feature_restrict_attendance_before_eod) {

                // No employee record for the user means no attendance check, and the banner keeps
                // whatever visibility the layout gave it.
                List<OEDataRow> empdata = new HrEmployeeDB(getActivity()).select("user_id = ?", new String[]{"" + userid});
                if (empdata.size() > 0) {
                    int employeeId = empdata.get(0).getInt("id");
                    // A row counts as "EOD not marked" when check_out is null, empty or the
                    // literal text 'null'. All three forms are treated alike.
                    final List<OEDataRow> notMarkedEODROws = new HrAttendanceDB(getActivity()).select(" employee_id = ? AND strftime('%Y-%m-%d',check_in) > '" + OEDate.getLocalDay() + "'  AND (check_out is null or check_out = '' or check_out = 'null') ", new String[]{"" + employeeId});

                    if (notMarkedEODROws.size() > 0) {
                        completePreviousVansales.setVisibility(View.VISIBLE);
                        previous_vansale_status_text.setText("Please Mark EOD For : "+OEDate.getDisplayDay(notMarkedEODROws.get(0).getString("check_in")));
                        completePreviousVansales.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle args = new Bundle();
                                args.putString("date", notMarkedEODROws.get(0).getLocalDate("check_in"));
                                args.putInt("user_id", userid);

                                AppScope mainScope = new AppScope(mContext);

                                mainScope.main().startChildFragment(new EODSummary(), args, true);

                            }
                        });

                    } else {
                        completePreviousVansales.setVisibility(View.GONE);
                    }
                }
            }else{
                completePreviousVansales.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private void loadNewKpiCard() {
        kpi_new_card.setVisibility(View.VISIBLE);
        List<SpinnerObject> kpiPlanRows = new ArrayList<>();
        double team_score = 0;
        double territory_score = 0;
        double my_score = 0;
        boolean team_score_present = false;
        boolean territory_score_present = false;
        boolean my_score_present = false;

        try {

            // Reports are sorted newest first. Only the first row is checked for analysis_data,
            // yet every row is then read with getJSON. A row lacking it throws, and the catch
            // below leaves the labels in their current state.
            List<OEDataRow> kpiHeaders = new ReportsDB(context).selectRaw("type = 'kpiReportV2'", " Order by create_time desc");

            if(kpiHeaders.size()>0 && kpiHeaders.get(0).hasField("analysis_data")){
                for(OEDataRow row : kpiHeaders){
                    JSONObject data = row.getJSON("analysis_data");
                    boolean isPlanAvailable = false;
                    int salesmanId = 0;
                    int territoryId = 0;

                    // Plans are de-duplicated by comparing ids as strings. Each plan_id is added
                    // only once, however many reports share it.
                    for (SpinnerObject planRow : kpiPlanRows){
                        if(data.has("plan_id") && planRow.getId().toString().equalsIgnoreCase(data.getString("plan_id"))){
                            isPlanAvailable = true;
                        }
                    }
                    if(!isPlanAvailable){
                        // getInt throws when plan_id is missing, and that ends the whole KPI pass
                        // through the outer catch.
                        kpiPlanRows.add(new SpinnerObject(data.getInt("plan_id"),data.getString("plan_name")));
                    }

                    if (data.has("value_json")) {
                        for (int j = 0; j < data.getJSONArray("value_json").length(); j++) {
                            // salesman_id and territory_id are read again for each line. Their
                            // values carry over between lines of the same report, and are reset to
                            // 0 only per report.
                            if(data.has("salesman_id") && !data.getString("salesman_id").equalsIgnoreCase("null")){
                                salesmanId = data.getInt("salesman_id");
                            }
                            if(data.has("territory_id") && !data.getString("territory_id").equalsIgnoreCase("null")){
                                territoryId = data.getInt("territory_id");
                            }

                            JSONObject line = data.getJSONArray("value_json").getJSONObject(j);

                            if (line.has("kpi_type") && line.getString("kpi_type").equalsIgnoreCase("score") && line.has("kpi_result_score")) {
                                double kpi_score = line.getDouble("kpi_result_score");
                                double kpi_max_score = line.getDouble("kpi_max_score");

                                double score = 0;

                                // Lines with a max score of 0 or less are skipped, so the division
                                // cannot be by zero. Example: 45 out of 60 gives 75%.
                                if(kpi_max_score > 0) {
                                    score = ((kpi_score * 100) / kpi_max_score);

                                    if (salesmanId > 0) {
                                        if(salesmanId == OEUser.current(context).getUserId()){
                                            if(!my_score_present){
                                                my_score_present = true;
                                            }

                                            // This is a running pairwise average, not a true mean.
                                            // For scores 80, 60 and 40 it gives 80, then 70, then
                                            // 55. A running value of exactly 0 counts as empty, so
                                            // the next score replaces it rather than being
                                            // averaged in.
                                            if(my_score == 0){
                                                my_score = my_score + score;
                                            }else {
                                                my_score = (my_score + score) / 2;
                                            }

                                        }

                                        // Every salesman's score feeds the team score, not just
                                        // the current user's. The team figure is shown only when
                                        // the user is a team lead.
                                        if (!team_score_present) {
                                            if(new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())){
                                                team_score_present = true;
                                            }
                                        }

                                        if(team_score == 0){
                                            team_score = team_score + score;
                                        }else {
                                            team_score = (team_score + score) / 2;
                                        }
                                    }


                                    if (territoryId > 0) {

                                        if (!territory_score_present) {
                                            territory_score_present = true;
                                        }

                                        if(territory_score == 0){
                                            territory_score = territory_score + score;
                                        }else {
                                            territory_score = (territory_score + score) / 2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // A team lead check is needed again here because team_score_present stays false for
            // reports that have no salesman id.
            if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())){
                if(team_score_present){
                    kpi_team_score_lyt.setVisibility(View.VISIBLE);
                    txv_team_score.setText(MathHelper.roundConfig(team_score + "") + "%");
                }else{
                    kpi_team_score_lyt.setVisibility(View.GONE);
                }
            }else{
                kpi_team_score_lyt.setVisibility(View.GONE);
            }


            if (territory_score_present){
                kpi_territory_score_lyt.setVisibility(View.VISIBLE);
                txv_territory_score.setText(MathHelper.roundConfig(territory_score + "") + "%");
            }else{
                kpi_territory_score_lyt.setVisibility(View.GONE);
            }

            if(my_score_present){
                kpi_my_score_lyt.setVisibility(View.VISIBLE);
                txv_kpi_my_score.setText(MathHelper.roundConfig(my_score + "") + "%");
            }else{
                kpi_my_score_lyt.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        kpi_new_card.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                    // With one plan the card opens it directly, team leads going to the master
                    // list and others to their own summary. With several plans a picker opens.
                    // With none, a toast asks for a refresh.
                    if(kpiPlanRows.size() == 1){
                        Bundle bundle = new Bundle();
                        bundle.putInt("plan_id",(Integer) kpiPlanRows.get(0).getId());
                        if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())){
                            scope.main().startChildFragment(new KpiMasterList(), bundle, true);
                        }else{
                            scope.main().startChildFragment(new KPISummary(), bundle, true);
                        }
                    }else if (kpiPlanRows.size() > 1){
                        kpiPlanSectionPopup(context, kpiPlanRows);
                    }else{
                        Toast.makeText(context, "No Kpi Data Found Kindly Pull and refresh the Page",Toast.LENGTH_SHORT).show();
                    }
            }
        });
    }

    /**
     * Popup for choosing one of several KPI plans. The background is darkened while it is open and
     * restored when it is dismissed by any path.
     */
    public static void kpiPlanSectionPopup(Context context, List<SpinnerObject> kpiPlanRows){
        AppScope scope = new AppScope(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.kpi_plan_selector_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Spinner spn_kpi = popupView.findViewById(R.id.spn_kpi);
        Button cancelBtn = popupView.findViewById(R.id.cancelNumButton);
        Button okBtn = popupView.findViewById(R.id.okNumButton);

        ArrayAdapter<SpinnerObject> kpiPlanSpnAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_bold, kpiPlanRows);
        spn_kpi.setAdapter(kpiPlanSpnAdapter);
        // The last plan added is selected first. Reports are read newest first, so that is the
        // plan of the oldest report.
        spn_kpi.setSelection(kpiPlanRows.size()-1);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The alpha is reset on dismiss rather than on the buttons, so that dismissing
                // through focus loss also clears the dimming.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setFocusable(true);
        // Darken Background
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // The popup is shown through post so that it is attached only after the drawer layout has
        // a window token.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        okBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                Bundle bundle = new Bundle();
                // The cast to Integer holds because plan ids are added with getInt in
                // loadNewKpiCard.
                bundle.putInt("plan_id", (Integer) ((SpinnerObject) spn_kpi.getSelectedItem()).getId());

                if (new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())){
                    scope.main().startChildFragment(new KpiMasterList(), bundle, true);
                }else{
                    scope.main().startChildFragment(new KPISummary(), bundle, true);
                }
                popupWindow.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_notification, menu);

        final MenuItem menuItem = menu.findItem(R.id.menu_notification);

        // The badge layout takes the place of the default icon, so the click has to be set on the
        // action view itself.
        menuItem.setActionView(R.layout.notification_badge);

        badgeLayout = menuItem.getActionView();
        notificationCount = (TextView) badgeLayout.findViewById(R.id.notification_count);
        badgeLayout.setOnClickListener(v -> scope.main().startChildFragment(new NotificationList(),null, true));

        try {
            updateNotificationCount();
        } catch (Exception e) {
            // A failure reading notifications is rethrown unchecked and fails menu creation. It is
            // not swallowed.
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts unread notifications and shows the number on the badge. The badge is hidden when the
     * count is 0.
     */
    private void updateNotificationCount() throws Exception {
        List<OEDataRow> notifications = new NotificationDB(context).select();
        // Count notifications that have not been opened yet
        List<OEDataRow> filteredNotifications = new ArrayList<>();
        for (OEDataRow notification : notifications) {
            JSONObject jsonObject = notification.getJSON("config_json");
            // A notification is unread when it has no config_json, has no "opened" key, or has
            // opened set to false.
            if (jsonObject==null || !jsonObject.has("opened") || (jsonObject.has("opened") && !jsonObject.getBoolean("opened"))) {
                filteredNotifications.add(notification);
            }
        }

        // notificationCount exists only once onCreateOptionsMenu has run, so calls made before
        // then only do the counting.
        if (notificationCount != null) {
             if (filteredNotifications.size() > 0) {
                 notificationCount.setVisibility(View.VISIBLE);
                 notificationCount.setText(String.valueOf(filteredNotifications.size()));
             } else {
                 notificationCount.setVisibility(View.GONE);
             }
         }
     }

    /**
     * Returns the ids of retailers in the given beat plan that are due today. Each retailer is
     * passed to addUniqueId. Any exception gives an empty list, never null.
     */
    public static List<Integer> beatMustVisitCount(Context context, int id){
        try {
            List<OEDataRow> retailerDays = new BeatPlanRetailerDB(context).selectRaw("beat_plan_id = " + id);
            List<Integer> visitedRetailers = new ArrayList<>();

            for (OEDataRow row : retailerDays) {
                if (row.hasField("visit_type")) {
                    if (row.getString("visit_type").equalsIgnoreCase("daily")) {
                        addUniqueId(visitedRetailers, row.getM2ORecord("retailer_id").getID());
                    } else if (row.getString("visit_type").equalsIgnoreCase("weekly")) {
                        if (row.hasField("visit_config")) {
                            List<String> myList = Arrays.asList(row.getString("visit_config").split(","));
                            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. A
                            // visit_config of "2,4" means Monday and Wednesday. Entries must match
                            // exactly, so " 2" with a space never matches.
                            String weekDay = "" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                            if (myList.contains(weekDay)) {
                                addUniqueId(visitedRetailers, row.getM2ORecord("retailer_id").getID());
                            }
                        }
                    } else if (row.getString("visit_type").equalsIgnoreCase("monthly")) {
                        if (row.hasField("visit_config")) {
                            List<String> myList = Arrays.asList(row.getString("visit_config").split(","));
                            // The day of month runs from 1 to 31, so a config of "31" never
                            // matches in shorter months.
                            String monthDay = "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                            if (myList.contains(monthDay)) {
                                addUniqueId(visitedRetailers, row.getM2ORecord("retailer_id").getID());
                            }
                        }
                    } else if (row.getString("visit_type").equalsIgnoreCase("visitbased")) {

                        if (row.hasField("visit_config")) {
                            // Here visit_config is a number of days. The value -1 means no order
                            // date was found, and a retailer with -1 is due only when visit_config
                            // is -1 or less.
                            long diffInDays =  -1;
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            Date today = formatter.parse(OEDate.getDate());

                            List<OEDataRow> orderRows = new OrdersDB(context).selectRaw("partner_id = " + row.getM2ORecord("retailer_id").getID());
                            // The last row returned is taken as the latest order. The result
                            // depends on the order in which selectRaw returns rows.
                            if (orderRows.size() > 0 && orderRows.get(orderRows.size()-1).hasField("date_order")) {
                                Date orderDate = formatter.parse(orderRows.get(orderRows.size()-1).getString("date_order".split(" ")[0]));
                                long diff = today.getTime() - orderDate.getTime();
                                diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                            }

                            //Only calculate if lastOrderDate column present
                            if(row.hasField("last_order_date")) {
                                Date lastOrderDate = formatter.parse(row.getLocalDate("last_order_date"));
                                long diff = today.getTime() - lastOrderDate.getTime();
                                long DiffinDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                // The smaller gap wins, so the more recent of the two dates sets
                                // the count. Example: an order 12 days ago and a last_order_date 5
                                // days ago give 5. With visit_config 7, the retailer is not due
                                // yet.
                                if(diffInDays == -1 || DiffinDays  < diffInDays){
                                    diffInDays = DiffinDays;
                                }
                            }

                            if (diffInDays>=row.getInt("visit_config")){
                                addUniqueId(visitedRetailers, row.getM2ORecord("retailer_id").getID());
                            }
                        }
                    }
                }
            }
            // Unless excluded by the flag, retailers with a visit planned for today in schedule or
            // draft state are added too, even when the beat plan alone would not make them due.
            if (!ModulesConfig.IsInstalled("feature_exclude_planned_visits",context) && ModulesConfig.IsInstalled("module_visits", context)) {
                List<OEDataRow> scheduledVisits = new VisitsDB(context).selectRaw("state in ('schedule', 'draft') and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "'");
                if (scheduledVisits.size() > 0) {
                    for (OEDataRow row : scheduledVisits) {
                        addUniqueId(visitedRetailers, row.getInt("partner_id"));
                    }
                }
            }

            return visitedRetailers;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    private void loadVisits() {

        List<OEDataRow> mVisitList = new ArrayList<>();
        List<OEDataRow> mMettingList = new ArrayList<>();
        List<OEDataRow> mCompletedVisits = new ArrayList<>();
        List<OEDataRow> mCompletedMeets = new ArrayList<>();
        List<OEDataRow> mOVisits = new ArrayList<>();
        List<OEDataRow> mOMeets = new ArrayList<>();

        if (mBeatList.isEmpty() && ModulesConfig.IsInstalled("module_visits", mContext) || ModulesConfig.IsInstalled("module_meets", mContext)) {

            viewMonthlyPlan.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AppScope(mContext).main().startChildFragment(new MonthlyPlan(), null, false);
                }
            }));

            // If any query throws, the lists not yet assigned stay empty, so the card shows zero
            // counts instead of failing.
            try {
                ResUsersDB resUsersDB = new ResUsersDB(mContext);
                // The list's toString text, with its brackets removed, becomes the IN list. For
                // example, [4, 7] becomes "4, 7".
                String members = resUsersDB.getMembersList().toString().replace("[", "").replace("]", "");
                VisitsDB visitsDB = new VisitsDB(mContext);
                mVisitList = visitsDB.selectRaw("strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "' and user_id in (" + members + ")");
                mCompletedVisits = visitsDB.selectRaw("strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "' and state = 'completed' and user_id in (" + members + ")");

                // Overdue means planned on an earlier day and still in draft or schedule state.
                // The text comparison orders days correctly only when OEDate.getLocalDay() returns
                // the same year-month-day form that strftime produces.
                mOVisits = visitsDB.selectRaw("strftime('%Y-%m-%d',planned_time) < '" + OEDate.getLocalDay() + "' and (state = 'draft' or state = 'schedule') and user_id in (" + members + ")");


                MeetsDB meetsDB = new MeetsDB(mContext);
                mMettingList = meetsDB.selectRaw("strftime('%Y-%m-%d',planned_date) = '" + OEDate.getLocalDay() + "'");
                mCompletedMeets = meetsDB.selectRaw("strftime('%Y-%m-%d',planned_date) = '" + OEDate.getLocalDay() + "' and status = 'completed'");

                mOMeets = meetsDB.selectRaw("strftime('%Y-%m-%d',planned_date) < '" + OEDate.getLocalDay() + "' and status = 'scheduled'");

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The card is made visible on every call to loadVisits. It is hidden only in the else
            // branch below.
            new_visits_card.setVisibility(View.VISIBLE);
            new_visits_card.setOnClickListener((new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // VisitPlan is started with an empty bundle, so it gets no preset filters from
                    // here.
                    new AppScope(mContext).main().startChildFragment(new VisitPlan(), bundle, true);
                }
            }));

            int completed = mCompletedVisits.size() + mCompletedMeets.size();
            // Pending work sums today's visits and meetings that are not completed. For example, 5
            // visits with 2 completed plus 3 meetings with 1 completed gives 3 completed and 5 not
            // visited.
            int notvisited = mVisitList.size() - mCompletedVisits.size() + mMettingList.size() - mCompletedMeets.size();

            totalVisits.setText("" + (mVisitList.size() + mMettingList.size()));

            totalVisited.setText("" + completed);
            tvNotVisited.setText("" + notvisited);
            overDueVisitsNew.setText("" + (mOVisits.size() + mOMeets.size()));

            visitChart.clearChart();
            visitChart.setInnerPadding(81);

            visitChart.setInnerPaddingOutline(0);


            // The chart is cleared first so repeated loads replace the slices instead of adding to
            // them.
            visitChart.addPieSlice(new PieModel("Completed Visits", completed, Color.parseColor("#00A651")));

            visitChart.addPieSlice(new PieModel("Not Visited", notvisited, Color.parseColor("#EF527A")));


        } else {
            new_visits_card.setVisibility(View.GONE);
        }

    }

    /**
     * doInBackground runs the database read off the UI thread. onPostExecute runs on the UI
     * thread, which is why all view updates happen there.
     */
    public class LoadInvoiceDeliveryPlan extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadInvoiceDeliveryPlan(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... string) {
            List<OEDataRow> mTotalDeliveryRecordsList = new ArrayList<>();
            try {
                InvoiceDeliveryPlanDB mInvoiceDeliveryPlanRecords = new InvoiceDeliveryPlanDB(context);
                // Only today's active plans assigned to the signed-in user are loaded.
                mTotalDeliveryRecordsList = mInvoiceDeliveryPlanRecords.selectRaw("del_user_id = " + OEUser.current(context).getUserId() + " and active = 'true' and strftime('%Y-%m-%d',date) = date('" + OEDate.getDate() + "')");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On failure the empty list is returned, so onPostExecute shows the no-plan layout.
            return mTotalDeliveryRecordsList;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> deliveryPlanRecords) {
            super.onPostExecute(deliveryPlanRecords);
            try {
                // The lists are replaced on every run, so mDeliveredRecordsList is empty when its
                // size is passed to the adapter below.
                mDeliveredRecordsList = new ArrayList<>();
                mTotalRecordsList = new ArrayList<>();
                mPendingRecordsList = new ArrayList<>();

                List<OEDataRow> mTotalRecords = new ArrayList<>();
                layoutTodayLoader.setVisibility(View.GONE);
                // Loading Invoice Details for each record

                if (deliveryPlanRecords.size() > 0) {

                    AccountInvoicesDB mAccountInvoicesDB = new AccountInvoicesDB(mContext);


                    for (OEDataRow record : deliveryPlanRecords) {

                        int outlets = 0;
                        int invoices = 0;
                        Double amount = 0d;
                        Double outstanding = 0d;

                        try {

                            // The query has no GROUP BY, so it always returns exactly one row of
                            // totals. Cancelled invoices are excluded, and the inner join drops
                            // invoices whose partner has no res_retailer row. Column 1 counts
                            // delivered invoices. Column 3, named outstanding, sums the totals of
                            // paid invoices. coalesce counts a missing amount_total as 0.
                            Cursor mInvoicesTotal = mAccountInvoicesDB.RawQuery("select count( distinct s.id) as total_outlet,  sum( case when (s.d_status == 'delivered') then 1 else 0 end ) as d_count,  sum( coalesce(s.amount_total,0)) as amount,  sum( case when (s.p_status == 'paid') then (coalesce(s.amount_total,0)) else 0 end ) as outstanding from account_invoices s  inner join res_retailer as p on p.id = s.partner_id  where s.state != 'cancel' and s.inv_dp_id= " + record.getInt("id"));

                            // With a single result row, the loop runs once. If there were more
                            // rows, only the last row's values would be kept.
                            if (mInvoicesTotal.moveToFirst()) {
                                do {
                                    outlets = mInvoicesTotal.getInt(0);
                                    invoices = mInvoicesTotal.getInt(1);
                                    amount = mInvoicesTotal.getDouble(2);
                                    outstanding = mInvoicesTotal.getDouble(3);

                                } while (mInvoicesTotal.moveToNext());
                            }
                            mInvoicesTotal.close();
                            record.put("amount", amount);
                            record.put("outstanding", outstanding);
                            record.put("total_outlet", outlets);
                            record.put("delivered", invoices);

                            // A record is added only when its invoice query succeeded. A plan
                            // whose query throws is left out of the list.
                            mTotalRecords.add(record);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


                if (mTotalRecords.size() > 0) {
                    layoutNoDP.setVisibility(View.GONE);
                    layoutDelivery.setVisibility(View.VISIBLE);
                    // The "my_plan" key and the delivered count are passed through to
                    // DeliveryPlanAdapter unchanged.
                    mDelivaryPlanAdapter = new DeliveryPlanAdapter(getActivity(),
                            mTotalRecords, mDeliveredRecordsList.size(), "my_plan");
                    rvDeliveryPlan.setAdapter(mDelivaryPlanAdapter);
                    rvDeliveryPlan.setHasFixedSize(true);
                    rvDeliveryPlan.setNestedScrollingEnabled(false);
                    mDeliveryLayoutManager = new LinearLayoutManager(getActivity());
                    rvDeliveryPlan.setLayoutManager(mDeliveryLayoutManager);

                } else {
                    layoutNoDP.setVisibility(View.VISIBLE);
                    layoutDelivery.setVisibility(View.GONE);
                    // Tapping the empty-state view opens the full delivery plan list.
                    layoutNoDP.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AppScope(context).main().startChildFragment(new InvoiceDeliveryPlanList(), null, false);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ScheduleFragment->DP", e.getMessage());
            }
        }
    }

    void renderKPIUI() {
        JSONArray mRecords = null;

        try {
            kpiResult = null;
            ReportsDB reportsDB = new ReportsDB(mContext);
            // Only a report cached today is used. An older report counts as no KPI data.
            List<OEDataRow> mReportResultSet = reportsDB.selectRaw("type = 'kpiResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
            if (mReportResultSet.size() > 0) {

                // A "{}" analysis counts as empty. In that case kpiResult stays null, and the
                // leaderboard is not read.
                if (!mReportResultSet.get(0).getString("analysis_data").equalsIgnoreCase("{}")) {
                    kpiResult = mReportResultSet.get(0).getString("analysis_data");
                    mReportResultSet = reportsDB.selectRaw("type = 'kpiLeaderBoardResult' and strftime('%Y-%m-%d',last_updated) ='" + OEDate.getLocalDay() + "'");
                    if (mReportResultSet.size() > 0) {
                        kpiLeaderBoardResult = mReportResultSet.get(0).getString("analysis_data");
                    }
                }
            }


            kpiLayout.setVisibility(View.VISIBLE);
            // The team score is shown only when the current user leads a sales team.
            if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId()))
                teamScoreLayout.setVisibility(View.VISIBLE);
            else
                teamScoreLayout.setVisibility(View.GONE);


            myScorelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("kpiData", kpiResult.toString());
                    bundle.putInt("user_id", OEUser.current(mContext).getUserId());
                    scope.main().startChildFragment(new ScoreCard(), bundle, true);
                }
            });


            // This opens the score card with empty KPI data, because there is no result to pass.
            noKPIData.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putString("kpiData", "");
                    bundle.putInt("user_id", OEUser.current(mContext).getUserId());
                    scope.main().startChildFragment(new ScoreCard(), bundle, true);
                }
            });

            teamScoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    //noinspection ConstantConditions
                    bundle.putString("kpiData", kpiResult.toString());
                    scope.main().startChildFragment(new KPITeamList(), bundle, true);
                }
            });
            leaderBoardKPI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();

                    bundle.putString("kpiData", kpiLeaderBoardResult);
                    scope.main().startChildFragment(new KPILeaderBoard(), bundle, true);
                }
            });
            // If parsing fails, mRecords stays null and the no-data view is shown.
            try {
                if (kpiResult != null) {
                    mRecords = new JSONObject(kpiResult).getJSONArray("records");

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (mRecords != null && mRecords.length() > 0) {
                noKPIData.setVisibility(View.GONE);
                kpiContentLayout.setVisibility(View.VISIBLE);
                float myTotalScore = 0f;
                float myMaxScore = 0f;
                float totalScore = 0f;
                float totalMaxScore = 0f;

                for (int loop = 0; loop < mRecords.length(); loop++) {

                    JSONObject local = mRecords.getJSONObject(loop);

                    // Only score and progress records with a score are summed. getString returns
                    // the text "null" for a JSON null value, which is why that string is tested.
                    if (local.has("type") && (local.getString("type").equalsIgnoreCase("score") || local.getString("type").equalsIgnoreCase("progress")) && local.has("score") && !local.getString("score").equalsIgnoreCase("null")) {

                        // user_id is compared as text against the current user's id.
                        if (local.getString("user_id").equalsIgnoreCase("" + OEUser.current(mContext).getUserId())) {
                            myTotalScore = myTotalScore + Float.parseFloat(local.getString("score"));
                            myMaxScore = myMaxScore + Float.parseFloat(local.getString("max_score"));
                        }
                        // Team totals include every counted record, the user's own among them.
                        totalScore = totalScore + Float.parseFloat(local.getString("score"));
                        totalMaxScore = totalMaxScore + Float.parseFloat(local.getString("max_score"));
                    }
                }
                myScoreValue.setText("" + MathHelper.roundConfig("" + myTotalScore));
                myScoreTarget.setText("" + MathHelper.roundConfig("" + myMaxScore));
                teamScoreValue.setText("" + MathHelper.roundConfig("" + totalScore));
                teamScoreTarget.setText("" + MathHelper.roundConfig("" + totalMaxScore));
                // Scores become a percentage, and a zero maximum leaves it at 0 rather than
                // dividing by zero. For example, 30 of 40 gives 75, which shows green.
                float mYScore = 0f;
                if (myMaxScore > 0) {
                    mYScore = (Float.valueOf(myTotalScore) / Float.valueOf(myMaxScore)) * 100;
                }
                myScoreProgress.setProgress(mYScore);

                float teamScore = 0f;
                if (totalMaxScore > 0) {
                    teamScore = (Float.valueOf(totalScore) / Float.valueOf(totalMaxScore)) * 100;
                }

                teamScoreProgress.setProgress(teamScore);


                // Bands: 75 and above is green with a like icon, 50 up to 75 is yellow with a like
                // icon, and below 50 is pink with a dislike icon.
                if (mYScore >= 75) {
                    myScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                    myScoreIndicator.setImageResource(R.drawable.ic_like);
                } else if (mYScore < 75 && mYScore >= 50) {
                    myScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                    myScoreIndicator.setImageResource(R.drawable.ic_like);


                } else {
                    myScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                    myScoreIndicator.setImageResource(R.drawable.ic_dislike);
                }

                // The team bar uses the same bands as the user's own bar.
                if (teamScore >= 75) {
                    teamScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                    teamScoreIndicator.setImageResource(R.drawable.ic_like);

                } else if (teamScore < 75 && teamScore >= 50) {
                    teamScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));

                    teamScoreIndicator.setImageResource(R.drawable.ic_like);

                } else {
                    teamScoreProgress.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));

                    teamScoreIndicator.setImageResource(R.drawable.ic_dislike);

                }

            } else {
                noKPIData.setVisibility(View.VISIBLE);
                kpiContentLayout.setVisibility(View.GONE);
            }


        } catch (Exception ex) {

            // Any failure, such as a missing max_score that cannot be parsed, falls back to the
            // no-data view.
            noKPIData.setVisibility(View.VISIBLE);
            kpiContentLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer menu entries.
        return null;

    }

    @Override
    public String setFragmentTitle() {
        return "HOME";
    }

    /*
     * Loads today's delivery plans of the current user in the background and
     * shows them, or an empty state when there are none.
     */
    public class LoadDeliveryPlan extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadDeliveryPlan(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<OEDataRow> doInBackground(String... strings) {
            List<OEDataRow> oeDataRows = new ArrayList<>();
            try {

                // Only active plans of the logged-in executive whose date falls on today's date
                // are loaded. Any failure is caught and yields an empty list, which leads to the
                // empty state.
                oeDataRows = new DeliveryplanDB(context)
                        .selectRaw("executive_id = " + OEUser.current(context).getUserId() + " and active = 'true' and strftime('%Y-%m-%d',date) = date('" + OEDate.getDate() + "')");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return oeDataRows;

        }

        @Override
        protected void onPostExecute(List<OEDataRow> deliveryplan) {
            super.onPostExecute(deliveryplan);
            try {
                // Reset on every run so results from an earlier load are not carried over.
                mDeliveredRecordsList = new ArrayList<>();
                mTotalRecordsList = new ArrayList<>();
                mPendingRecordsList = new ArrayList<>();

                List<OEDataRow> deliverlist = new ArrayList<>();
                // The loader is hidden before any query runs, so it disappears even if a later
                // step throws.
                layoutTodayLoader.setVisibility(View.GONE);


                // Orders not assigned to any delivery plan are summed up in one extra row
                if (ModulesConfig.IsInstalled("feature_unscheduled_delivery_plan",context)) {

                    List<OEColumn> oeColumns = new ArrayList<>();
                    oeColumns.add(new OEColumn("date", "Delivery Date", BaseFields.datetime()));
                    oeColumns.add(new OEColumn("order_ids", "Order ids", BaseFields.oneToMany(new OrdersDB(mContext), "dp_id")));


                    // Unscheduled orders are every non-cancelled order without a plan, with no
                    // filter on executive or date.
                    List<OEDataRow> orders = new OrdersDB(mContext).selectRaw("dp_id IS NULL and state != 'cancel'");

                    if (orders.size() > 0) {
                        List<OEDataRow> unSheduleList = new ArrayList<>();

                        List<OEDataRow> delivered = new ArrayList<>();

                        List<Integer> order_ids = new ArrayList<Integer>();
                        OEDataRow oeDataRow = new OEDataRow();

                        Double amount = 0.00;
                        Double outstanding = 0.00;
                        // The amount adds up amount_total of every unscheduled order, delivered or
                        // not. An order counts as delivered when d_status equals "delivered",
                        // ignoring case.
                        for (OEDataRow order : orders) {
                            order_ids.add(order.getInt("id"));

                            if (order.getString("d_status").equalsIgnoreCase("delivered")) {
                                delivered.add(order);
                            }

                            Double order_amount = order.getDouble("amount_total");
                            amount = amount + order_amount;

                        }
                        String table = "sale_order s inner join res_retailer as p on p.id = s.partner_id ";
                        // Outstanding is summed once per distinct partner, so a retailer's balance
                        // is not repeated for each of its orders. For example, two orders for a
                        // retailer with balance 500 and one for a retailer with 200 give 700, not
                        // 1200. A missing balance counts as 0, and orders whose partner has no
                        // res_retailer row are dropped by the inner join.
                        String rawQuery = "select distinct s.partner_id, coalesce(p.calculated_out_balance,0) as outstanding "
                                + "from " + table + " where " +
                                "s.state != 'cancel' " +
                                "and s.id in (" + order_ids.toString().replace("[", "").replace("]", "") + ") " +
                                "group by s.partner_id order by s.partner_id asc";
                        OrdersDB mSale = new OrdersDB(mContext);
                        Cursor cursor = mSale.RawQuery(rawQuery);
                        if (cursor.moveToFirst()) {
                            do {
                                outstanding = outstanding + cursor.getDouble(1);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        oeDataRow.put("amount", amount);
                        oeDataRow.put("outstanding", outstanding);
                        // This is the number of orders, so an outlet with two orders counts twice.
                        oeDataRow.put("total_outlet", orders.size());
                        oeDataRow.put("delivered", delivered.size());
                        deliverlist.add(oeDataRow);


                    } else {
                        // A zero row is still added, so with the feature installed the list is
                        // never empty and the empty state never appears.
                        OEDataRow oeDataRow = new OEDataRow();

                        Double amount = 0.00;
                        Double outstanding = 0.00;
                        oeDataRow.put("amount", amount);
                        oeDataRow.put("outstanding", outstanding);
                        oeDataRow.put("total_outlet", 0);
                        oeDataRow.put("delivered", 0);
                        deliverlist.add(oeDataRow);

                    }


                }
                if (deliveryplan.size() > 0) {
                    for (OEDataRow deliveryplans : deliveryplan) {
                        List<OEDataRow> unSheduleList = new ArrayList<>();
                        List<OEDataRow> delivered = new ArrayList<>();
                        List<Integer> order_ids = new ArrayList<Integer>();


                        Double amount = 0.00;
                        Double outstanding = 0.00;

                        // The plan's orders come from its one-to-many order_ids relation.
                        List<OEDataRow> ordersArrayList = deliveryplans.getO2MRecord("order_ids").browseEach();

                        for (OEDataRow orderList : ordersArrayList) {
                            order_ids.add(orderList.getInt("id"));
                            if (orderList.getString("d_status").equalsIgnoreCase("delivered")) {
                                delivered.add(orderList);
                            }
                        }

                        String table = "sale_order s inner join res_retailer as p on p.id = s.partner_id ";
                        // Amount is read again from sale_order and skips cancelled orders.
                        // total_outlet and delivered, set below, count every linked order,
                        // including cancelled ones.
                        String rawQuery = "select coalesce(s.amount_total,0) as amount "
                                + "from " + table + " where " +
                                "s.state != 'cancel' " +
                                "and s.id in (" + order_ids.toString().replace("[", "").replace("]", "") + ") ";
                        OrdersDB mSale = new OrdersDB(mContext);
                        Cursor cursor = mSale.RawQuery(rawQuery);
                        if (cursor.moveToFirst()) {
                            do {
                                Double orderCursor = cursor.getDouble(0);
                                amount = amount + orderCursor;
                            } while (cursor.moveToNext());
                        }
                        cursor.close();

                        // Same per-partner outstanding rule as for the unscheduled row.
                        String queryforoutstand = "select distinct s.partner_id, coalesce(p.calculated_out_balance,0) as outstanding "
                                + "from " + table + " where " +
                                "s.state != 'cancel' " +
                                "and s.id in (" + order_ids.toString().replace("[", "").replace("]", "") + ") " +
                                "group by s.partner_id order by s.partner_id asc";
                        OrdersDB mSale2 = new OrdersDB(mContext);
                        Cursor cursor2 = mSale2.RawQuery(queryforoutstand);
                        if (cursor2.moveToFirst()) {
                            do {
                                outstanding = outstanding + cursor2.getDouble(1);
                            } while (cursor2.moveToNext());
                        }
                        cursor2.close();
                        deliveryplans.put("amount", amount);
                        deliveryplans.put("outstanding", outstanding);
                        deliveryplans.put("total_outlet", ordersArrayList.size());
                        deliveryplans.put("delivered", delivered.size());

                        deliverlist.add(deliveryplans);

                    }
                }

                // If present, the unscheduled row comes first, followed by the plans in query
                // order.
                if (deliverlist.size() > 0) {
                    layoutNoDP.setVisibility(View.GONE);
                    layoutDelivery.setVisibility(View.VISIBLE);
                    // The delivered count passed here is the size of a list reset at the start of
                    // this method and not filled in it, so it is 0.
                    mDelivaryPlanAdapter = new DeliveryPlanAdapter(getActivity(), deliverlist, mDeliveredRecordsList.size(),"my_plan");
                    rvDeliveryPlan.setAdapter(mDelivaryPlanAdapter);
                    rvDeliveryPlan.setHasFixedSize(true);
                    rvDeliveryPlan.setNestedScrollingEnabled(false);
                    mDeliveryLayoutManager = new LinearLayoutManager(getActivity());
                    rvDeliveryPlan.setLayoutManager(mDeliveryLayoutManager);

                } else {
                    layoutNoDP.setVisibility(View.VISIBLE);
                    layoutDelivery.setVisibility(View.GONE);
                    // Tapping the empty state opens the delivery plan list.
                    layoutNoDP.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            new AppScope(LoadDeliveryPlan.this.context).main()
                                    .startChildFragment(new DeliveryPlanList(), null, false);
                        }
                    });

                }

            } catch (Exception e) {
                // After a failure the loader stays hidden, and neither the list nor the empty
                // state is switched on.
                e.printStackTrace();
                Log.e("ScheduleFragment->DP", e.getMessage());
            }


        }
    }

}
