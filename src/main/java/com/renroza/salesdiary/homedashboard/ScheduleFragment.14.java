package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.combo_cart.PrimaryComboProductSelector;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.PreferenceManager;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.yalantis.phoenix.PullToRefreshView;
import in.renroza.base.user.OEUser;

import me.relex.circleindicator.CircleIndicator;

/**
 * Home dashboard screen built from fragment_srschedule. It keeps one inflated tree in viewmain for
 * the fragment's life and binds its views to fields once. Loading data is left to LoadPage, which
 * runs each time the view is requested.
 */
public class ScheduleFragment extends BaseFragment {
    /**
     * Views for the dashboard cards. All are bound in onCreateView on first inflation and stay
     * tied to that tree afterwards.
     */
    LinearLayout alertsCard, approved_asset_lyt, assessment_card, asset_activity_lyt, asset_draft_review_lyt, asset_overdue_lyt,
            asset_pending_review_lyt, asset_unverified_lyt, attendanceCard, attendanceLyt, audits_card, batch_asset_lyt, changeRequestCard,
            confirmedLyt, crValuesLayout, dailyGoalManagerCard, dailyGoalSettingCard, delayedLyt, expenseMasterCard, fifthLyt, firstLyt,
            fourthLyt, installationLyt, kpiContentLayout, kpiLayout, kpi_my_score_lyt, kpi_new_card, kpi_team_score_lyt,
            kpi_territory_score_lyt, kyc_card, layoutFocusProduct, layout_primary_focustarget, layout_promoter_retailer,
            layout_tertiary_retailer, leadCardView, meets_card, month_performance_lyt, my_asset_lyt, myAttendanceCard,
            new_request_asset_lyt, new_visits_card, partnerAlertsCard, partnerAlertsListLayout, primarySalesLayout;

    private LinearLayout asset_card, attendance_card, layoutBeat, layoutDelivery, layoutDistributorStock, layoutEOD, layoutNoBeat,
            layoutNoDP, layoutTodayLoader, layoutTodaysBeat, myplan_layoutAttendance;

    private PullToRefreshView mPullToRefreshView;
    ImageView gateMeetingIcon, listItemIndicator, myScoreIndicator, navigate;
    TextView absent, activeLeadTV, approvedValue, approved_leaves, assessment_title, asset_activity, asset_approved, asset_deployed,
            asset_draft_review, asset_overdue, asset_pending, asset_pending_review, asset_requested, asset_title, asset_unverified,
            attendancePresentDays, attendanceTotalDays, auditLabel, batch_approved, batch_asset_pending, batch_asset_total,
            confirmedAssetTxv, dailyGoalManagerHeading, distanceToAttendanceLocation, expenseApprovedValue, expensePendingValue,
            expenseRejectedValue, gateMeetingApproved, gateMeetingCompleted, gateMeetingNotStarted, gateMeetingPending,
            gateMeetingSettled, half_day, installationTxv, label_focustarget, leadHeader, leadcard_todays_visit, leaderBoardKPI, lomd,
            market_intelligence_title, masterName, meetOverdue, meetPending, meetPlanned, mtdAchievement, mtdTarget, my_asset,
            myScoreTarget, myScoreValue, next_activity_date, noKPIData, noUserTasks, overDueVisitsNew, partnerAlertsCount,
            pendingRequests, pendingValue, present, previous_vansale_status_text;
    ArcProgress attendace_progress, daily_goals_progress, mtd_progress;
    RecyclerView assessment_gridlayout, audit_gridlayout, kyc_gridlayout;
    Button addSchedule;
    PreferenceManager mPref;
    RelativeLayout completePreviousVansales, myScorelayout;
    CircleIndicator indicator;
    RoundCornerProgressBar myScoreProgress;
    View bottomIndicator;
    /**
     * Both flags are recomputed from ModulesConfig on each onCreateView, whether or not the view
     * is inflated again.
     */
    boolean feature_show_must_visit, hideScheduleTarget;

    private Context context;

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
}
