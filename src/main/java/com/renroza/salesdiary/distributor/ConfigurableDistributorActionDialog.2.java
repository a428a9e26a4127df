package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributorcontacts.DistributorContactsList;
import com.renroza.salesdiary.influencer.InfluencerList;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.visits.VisitsDB;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yalantis.phoenix.PullToRefreshView;
import in.renroza.base.orm.OEDataRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment that builds the distributor action screen: one main layout plus a set of separately
 * inflated action cards, with pull-to-refresh sync, contact and influencer shortcuts, and its own
 * back-press handling.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {
    LinearLayout actionPlanLayout;
    TextView addNewBillingAddress, addNewShippingAddress;
    LinearLayout alertsCard, analysisLyt, assetDetailLayout;
    TextView assetStatus, assetStepCount;
    View assetTrackingCard;
    TextView assetTrackingLabel, asset_activity;
    LinearLayout asset_activity_lyt;
    TextView asset_deployed, asset_overdue;
    LinearLayout asset_overdue_lyt;
    TextView asset_pending, asset_pending_deployment, asset_pending_review;
    LinearLayout asset_pending_review_lyt, audit_lyt, billingAddressLayout, billingAddresses;
    TextView borrowedInvestmentAnswer;
    Button btnClockIn, btnClockOut;
    LinearLayout btnViewAnalysis;
    TextView code;
    LinearLayout collectPaymentLyt;
    View complaintsCard;
    LinearLayout complaintsDetailLayout;
    TextView complaintsStatus, complaintsStepCount;
    RelativeLayout contactLayout;
    TextView contactName, contactView;
    LinearLayout containerLyt;
    Context context;
    LinearLayout creditLimitLyt;
    TextView deliveryBoy, deployed_asset_label;
    LinearLayout distributorActionSequenceLayout;
    TextView distributorAddress, distributorClass, distributorName;
    OEDataRow distributorRow;
    TextView distributor_stockcard_out_of_stock, distributor_stockcard_stock_qty, distributor_stockcard_stock_value;
    TextView emailID, expectedROIAnswer, experience;
    FloatingActionButton fabDistributorEdit;
    TextView gstID, gstLabel;
    LinearLayout historyAuditLayout;
    private TextView inactiveLabel;
    TextView internetAnswer;
    View invoiceCard;
    LinearLayout invoiceDetailLayout;
    TextView invoicesStepCount;
    private ImageView ivRetailerBanner;
    View kycCard;
    TextView kycStatus, kycStepCount, lastAssetTime;
    private TextView lastCompalaintTime;
    private TextView lastMarketIntelligenceTime;
    private TextView lastPaymentTime;
    private TextView lastPrimaryOrderTime;
    private TextView lastShelfTime;
    private TextView lastStockTime;
    LinearLayout lastVisitLayout;
    TextView lastVisitTV;
    private TextView lastkycTime;
    LinearLayout layoutDistance;
    LayoutInflater layoutInflater;
    LinearLayout layoutInfluencers, layoutIntelligence, layoutMultiScheme, layoutNoMultiSchemes, layoutNoPayments,
            layoutNoSchemes, layoutNoasset, layoutPC, layoutPayments, layoutPotential, layoutScheme, layoutStocksNew,
            layoutTimeSpent, layout_lastCheckin, layoutkyc;
    TextView licenceNumberAnswer;
    private PullToRefreshView mPullToRefreshView;
    private LinearLayout mapDistLayout;
    private LinearLayout mappedDistributors;
    View marketIntelligenceCard;
    TextView marketIntelligenceStatus;
    View meetCard;
    TextView meetStepCount;
    LinearLayout meetsDetailLayout;
    TextView mobileNumber;
    LinearLayout monthly_target_lyt;
    View multiBillSchemesCard;
    TextView multiSchemeStepCount;
    LinearLayout new_request_asset_lyt;
    TextView nextActionPlan, nextVisitTV, noMeetsLayout;
    LinearLayout otherDetailsDataLayout;
    TextView oubalancetext;
    LinearLayout oustandingLyt, out_of_stock_lyt;
    TextView paymentStepCount, paymentsStatus;
    LinearLayout pending_deployment_lyt;
    TextView poStatus, priceListID;
    LinearLayout priceListIDLayout;
    View primaryOrderCard;
    LinearLayout primaryOrderDetailLayout;
    TextView primaryOrderStepCount;
    View primaryPaymentCard;
    TextView printerAnswer;
    private RoundCornerProgressBar progressPC;
    TextView reasonsForJoiningAnswer;
    RelativeLayout relAsset, relClockIn, relClockOut;
    View requestCard;
    LinearLayout requestDetailLayout;
    TextView requestStepCount;
    LinearLayout requestsTypeList;
    TextView retailAuditLabel;
    RecyclerView rvAssets, rvAuditHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity is kept as the context used by the sync calls and dialogs below.
        context = getActivity();
        layoutInflater = inflater;
        viewGroup = container;
        // currentTime is the moment the view is created, formatted with the device's default
        // locale and time zone as date then time, 19 characters long.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        currentTime = sdf.format(new Date());

        // The activity title is set every time the view is created, so returning to this fragment
        // sets it again.
        scope.main().setTitle("Distributor Actions");
        //inflating the card views
        viewmain = inflater.inflate(R.layout.configurable_fragment_distributor_view, container, false);
        complaintsCard = layoutInflater.inflate(R.layout.complaints_retailer_action_card, container, false);
        stocksCard = layoutInflater.inflate(R.layout.stock_distributor_action_card, container, false);
        shelfAnalysisCard = layoutInflater.inflate(R.layout.shelf_analysis_retailer_action_card, container, false);
        schemesCard = layoutInflater.inflate(R.layout.schemes_retailer_action_card, container, false);
       multiBillSchemesCard = layoutInflater.inflate(R.layout.multi_schemes_retailer_action_card, container, false);

        marketIntelligenceCard = layoutInflater.inflate(R.layout.market_intelligence_retailer_action_card, container, false);
        kycCard = layoutInflater.inflate(R.layout.kyc_retailer_action_card, container, false);
        primaryOrderCard = layoutInflater.inflate(R.layout.primary_order_action_card, container, false);
        primaryPaymentCard = layoutInflater.inflate(R.layout.payments_retailer_action_card, container, false);
        requestCard = layoutInflater.inflate(R.layout.requests_retailer_action_card, container, false);
        meetCard = layoutInflater.inflate(R.layout.meets_retailer_action_card, container, false);
        stockAvailCard = layoutInflater.inflate(R.layout.stock_availability_retailer_action_card, container, false);
        stockAuditCard = layoutInflater.inflate(R.layout.stock_audit_retailer_action_card, container, false);
        invoiceCard = layoutInflater.inflate(R.layout.invoices_retailer_action_card, container, false);
        assetTrackingCard = layoutInflater.inflate(R.layout.asset_tracking_retailer_action_card, container, false);
        mappedDistributors = viewmain.findViewById(R.id.mappedDistributors);
        mapDistLayout = viewmain.findViewById(R.id.mapDistLayout);
        verified = viewmain.findViewById(R.id.verified);
        oubalancetext = viewmain.findViewById(R.id.txt_balance_amount);
        gstLabel = viewmain.findViewById(R.id.gstLabel);
        otherDetailsDataLayout = viewmain.findViewById(R.id.otherDetailsDataLayout);
        billingAddressLayout = viewmain.findViewById(R.id.billingAddressLayout);
        billingAddresses = viewmain.findViewById(R.id.billingAddresses);
        shippingAddresses = viewmain.findViewById(R.id.shipAddresses);
        shippingAddressLayout = viewmain.findViewById(R.id.shippingAddressLayout);
        addNewBillingAddress = viewmain.findViewById(R.id.addNewBillingAddress);
        addNewShippingAddress = viewmain.findViewById(R.id.addNewShippingAddress);
        // The tax label text comes from LabelConfigModel, so it must be set after gstLabel is
        // looked up, as done here.
        gstLabel.setText(LabelConfigModel.TaxLabel + " : ");
        visitsLayout = viewmain.findViewById(R.id.visitsLayout);
        visitsRV = viewmain.findViewById(R.id.visitsRV);
        lastVisitTV = viewmain.findViewById(R.id.lastVisitTV);
        nextVisitTV = viewmain.findViewById(R.id.nextVisitTV);
        visitDuration = viewmain.findViewById(R.id.visitDuration);
        lastVisitLayout = viewmain.findViewById(R.id.lastVisitLayout);

        actionPlanLayout = viewmain.findViewById(R.id.actionPlanLayout);
        nextActionPlan = viewmain.findViewById(R.id.nextActionPlan);
        viewVisits = viewmain.findViewById(R.id.viewVisits);
        startVisit = viewmain.findViewById(R.id.startVisit);
        visitTimeSpentLayout = viewmain.findViewById(R.id.visitTimeSpentLayout);
        visitTimeSpent = viewmain.findViewById(R.id.visitTimeSpent);
        alertsCard = viewmain.findViewById(R.id.alertsCard);
        oustandingLyt = viewmain.findViewById(R.id.oustandingLyt);
        tvOutstanding = viewmain.findViewById(R.id.tvOutstanding);
        creditLimitLyt = viewmain.findViewById(R.id.creditLimitLyt);
        tvCreditLimit = viewmain.findViewById(R.id.tvCreditLimit);
        //gets last activity time details
        lastPrimaryOrderTime = primaryOrderCard.findViewById(R.id.lastPrimaryOrderTime);
        lastMarketIntelligenceTime = marketIntelligenceCard.findViewById(R.id.lastMarketIntelligenceTime);
        lastkycTime = kycCard.findViewById(R.id.lastKycTime);
        lastShelfTime = shelfAnalysisCard.findViewById(R.id.lastShelfTime);
        lastCompalaintTime = complaintsCard.findViewById(R.id.lastCompalaintTime);
        lastStockTime = stocksCard.findViewById(R.id.lastStockTime);
        out_of_stock_lyt = stocksCard.findViewById(R.id.out_of_stock_lyt);
        distributor_stockcard_stock_qty = stocksCard.findViewById(R.id.distributor_stockcard_stock_qty);
        distributor_stockcard_stock_value = stocksCard.findViewById(R.id.distributor_stockcard_stock_value);
        distributor_stockcard_out_of_stock = stocksCard.findViewById(R.id.distributor_stockcard_out_of_stock);
        layoutStocksNew = stocksCard.findViewById(R.id.layoutStocksNew);
        requestDetailLayout = requestCard.findViewById(R.id.requestsDetailLayout);
        meetsDetailLayout = meetCard.findViewById(R.id.meetsDetailLayout);
        invoiceDetailLayout = invoiceCard.findViewById(R.id.invoiceDetailLayout);
        requestsTypeList = requestCard.findViewById(R.id.requestsTypeList);
        stockAvailDetailLayout = stockAvailCard.findViewById(R.id.stockAvailDetailLayout);
        stockAuditDetailsLayout = stockAuditCard.findViewById(R.id.stockAuditDetailsLayout);
        // audit_lyt is found in the stocks card, not in either audit card.
        audit_lyt = stocksCard.findViewById(R.id.audit_lyt);

        mPullToRefreshView = viewmain.findViewById(R.id.pull_to_refresh_retailer);
        layoutDistance = viewmain.findViewById(R.id.layoutDistance);
        code = viewmain.findViewById(R.id.code);
        turnOver = viewmain.findViewById(R.id.turnOver);
        storageArea = viewmain.findViewById(R.id.storageArea);
        shopSpace = viewmain.findViewById(R.id.shopSpace);
        salesMan = viewmain.findViewById(R.id.salesman);
        deliveryBoy = viewmain.findViewById(R.id.deliveryBoy);
        vehicles = viewmain.findViewById(R.id.vehicles);
        experience = viewmain.findViewById(R.id.experience);
        ivRetailerBanner = viewmain.findViewById(R.id.ivRetailerBanner);
        inactiveLabel = viewmain.findViewById(R.id.inactiveLabel);
        smartPhoneAnswer = viewmain.findViewById(R.id.smartPhoneAnswer);
        printerAnswer = viewmain.findViewById(R.id.printerAnswer);
        internetAnswer = viewmain.findViewById(R.id.internetAnswer);
        licenceNumberAnswer = viewmain.findViewById(R.id.licenceNumberAnswer);
        reasonsForJoiningAnswer = viewmain.findViewById(R.id.reasonsForJoiningAnswer);
        totalInvestmentCapacityAnswer = viewmain.findViewById(R.id.totalInvestmentCapacityAnswer);
        selfInvestmentAnswer = viewmain.findViewById(R.id.selfInvestmentAnswer);
        borrowedInvestmentAnswer = viewmain.findViewById(R.id.borrowedInvestmentAnswer);
        expectedROIAnswer = viewmain.findViewById(R.id.expectedROIAnswer);
        fabDistributorEdit = viewmain.findViewById(R.id.fabDistributorEdit);
        distributorName = viewmain.findViewById(R.id.distributorName);
        distributorClass = viewmain.findViewById(R.id.distributorClass);
        tvDistributorType = viewmain.findViewById(R.id.tvDistributorType);
        distributorAddress = viewmain.findViewById(R.id.distributorAddress);
        contactView = viewmain.findViewById(R.id.contactView);
        contactLayout = viewmain.findViewById(R.id.contactLayout);
        tvContact = viewmain.findViewById(R.id.tvContact);
        primaryOrderStepCount = primaryOrderCard.findViewById(R.id.poStepCount);
        complaintsStepCount = complaintsCard.findViewById(R.id.complaintsStepCount);
        stocksStepCount = stocksCard.findViewById(R.id.stocksStepCount);
        stockAuditStepCount = stockAuditCard.findViewById(R.id.stockAuditStepCount);
        shelfAnalysisStepCount = shelfAnalysisCard.findViewById(R.id.shelfStepCount);
        schemeStepCount = schemesCard.findViewById(R.id.schemeStepCount);
        // The multi-bill scheme card uses the same view ids as the scheme card (schemeStepCount,
        // rvSchemes, layoutScheme, layoutNoSchemes). Looking them up on each card's own root keeps
        // the two sets of fields pointing at different views.
        multiSchemeStepCount = multiBillSchemesCard.findViewById(R.id.schemeStepCount);
        shelfCardName = shelfAnalysisCard.findViewById(R.id.shelfCardName);
        surveyStepCount = marketIntelligenceCard.findViewById(R.id.marketIntelligenceStepCount);
        stockAvailStepCount = stockAvailCard.findViewById(R.id.stockAvailStepCount);
        invoicesStepCount = invoiceCard.findViewById(R.id.invoiceStepCount);
        kycStepCount = kycCard.findViewById(R.id.kycStepCount);
        paymentStepCount = primaryPaymentCard.findViewById(R.id.paymentStepCount);
        requestStepCount = requestCard.findViewById(R.id.requestStepCount);
        meetStepCount = meetCard.findViewById(R.id.meetsStepCount);
        assetStepCount = assetTrackingCard.findViewById(R.id.assetStepCount);
        assetDetailLayout = assetTrackingCard.findViewById(R.id.assetDetailLayout);
        assetStatus = assetTrackingCard.findViewById(R.id.assetStatus);
        // The asset card heading is taken from LabelConfigModel.AssetHeading rather than fixed
        // text.
        assetTrackingLabel = (TextView) assetTrackingCard.findViewById(R.id.assetTrackingLabel);
        assetTrackingLabel.setText(LabelConfigModel.AssetHeading);
        lastAssetTime = assetTrackingCard.findViewById(R.id.lastAssetTime);
        layoutNoasset = assetTrackingCard.findViewById(R.id.layoutNoasset);
        relAsset = assetTrackingCard.findViewById(R.id.relasset);
        rvAssets = assetTrackingCard.findViewById(R.id.rvAssets);
        asset_pending = assetTrackingCard.findViewById(R.id.asset_pending);
        asset_deployed= assetTrackingCard.findViewById(R.id.asset_deployed);
        asset_pending_deployment= assetTrackingCard.findViewById(R.id.asset_pending_deployment);
        deployed_asset_label= assetTrackingCard.findViewById(R.id.deployed_asset_label);
        asset_overdue= assetTrackingCard.findViewById(R.id.asset_overdue);
        asset_pending_review= assetTrackingCard.findViewById(R.id.asset_pending_review);
        asset_activity= assetTrackingCard.findViewById(R.id.asset_activity);
        viewAllAssets= assetTrackingCard.findViewById(R.id.viewAllAssets);
        asset_activity_lyt= assetTrackingCard.findViewById(R.id.asset_activity_lyt );
        asset_overdue_lyt= assetTrackingCard.findViewById(R.id.asset_overdue_lyt );
        asset_pending_review_lyt= assetTrackingCard.findViewById(R.id.asset_pending_review_lyt );
        pending_deployment_lyt= assetTrackingCard.findViewById(R.id.pending_deployment_lyt );
        new_request_asset_lyt= assetTrackingCard.findViewById(R.id.new_request_asset_lyt );
        unverified_lyt= assetTrackingCard.findViewById(R.id.unverified_lyt );
        txvUnverified= assetTrackingCard.findViewById(R.id.txvUnverified );


        // The meets step count is always hidden on this screen.
        meetStepCount.setVisibility(View.GONE);
        layoutNoPayments = primaryPaymentCard.findViewById(R.id.layoutNoPayments);
        lastPaymentTime = primaryPaymentCard.findViewById(R.id.lastPaymentTime);
        poStatus = primaryOrderCard.findViewById(R.id.primaryOrderStatus);
        complaintsStatus = complaintsCard.findViewById(R.id.complaintsStatus);
        stocksStatus = stocksCard.findViewById(R.id.stocksStatus);
        shelfStatus = shelfAnalysisCard.findViewById(R.id.shelfStatus);
        marketIntelligenceStatus = marketIntelligenceCard.findViewById(R.id.marketIntelligenceStatus);
        kycStatus = kycCard.findViewById(R.id.kycStatus);
        stockAuditStatus = stockAuditCard.findViewById(R.id.stockAuditStatus);

        paymentsStatus = primaryPaymentCard.findViewById(R.id.paymentsStatus);
        stockAvailStatus = stockAvailCard.findViewById(R.id.stockAvailStatus);
        historyAuditLayout = stockAvailCard.findViewById(R.id.historyAuditLayout);
        // The audit history section of the stock availability card always starts hidden.
        historyAuditLayout.setVisibility(View.GONE);

        relClockIn = viewmain.findViewById(R.id.relClockIn);
        tvClockIn = viewmain.findViewById(R.id.tvClockIn);
        btnClockIn = viewmain.findViewById(R.id.btnClockIn);

        relClockOut = viewmain.findViewById(R.id.relClockOut);
        tvClockOut = viewmain.findViewById(R.id.tvClockOut);
        btnClockOut = viewmain.findViewById(R.id.btnClockOut);
        tvTimeSpent = viewmain.findViewById(R.id.tvTimeSpent);
        layoutTimeSpent = viewmain.findViewById(R.id.layoutTimeSpent);
        layout_lastCheckin = viewmain.findViewById(R.id.layout_lastCheckin);
        tvlastCheckinTime = viewmain.findViewById(R.id.tvlastCheckinTime);

        contactName = viewmain.findViewById(R.id.contactName);
        mobileNumber = viewmain.findViewById(R.id.mobileNumber);
        emailID = viewmain.findViewById(R.id.emailID);
        gstID = viewmain.findViewById(R.id.gstID);
        upiID= viewmain.findViewById(R.id.upiID);
        priceListID= viewmain.findViewById(R.id.priceListID);
        sec_priceListID= viewmain.findViewById(R.id.sec_priceListID);
        priceListIDLayout = viewmain.findViewById(R.id.priceListIDLayout);
        sec_priceListIDLayout = viewmain.findViewById(R.id.sec_priceListIDLayout);

        rvComplaints = complaintsCard.findViewById(R.id.rvComplaints);
        rvStocks = stocksCard.findViewById(R.id.rvstocks);
        rvInvoices = invoiceCard.findViewById(R.id.rvInvoices);
        // stockAvailCard and stockAuditCard both contain an rvStockAudit id; rvStockAudit and
        // rvNewStockAudit stay distinct only because each lookup is scoped to its own card.
        rvStockAudit = stockAvailCard.findViewById(R.id.rvStockAudit);
        rvNewStockAudit = stockAuditCard.findViewById(R.id.rvStockAudit);
        rvAuditHistory = stockAvailCard.findViewById(R.id.rvAuditHistory);
        rvShelf = shelfAnalysisCard.findViewById(R.id.rvShelf);
        rvIntelligence = marketIntelligenceCard.findViewById(R.id.rvIntelligence);
        rvkyc = kycCard.findViewById(R.id.rvkyc);
        rvPrimaryOrder = primaryOrderCard.findViewById(R.id.rvPrimaryOrder);
        rvPayments = primaryPaymentCard.findViewById(R.id.rvPayments);
        rvSchemes = schemesCard.findViewById(R.id.rvSchemes);
        rvMultiBillSchemes = multiBillSchemesCard.findViewById(R.id.rvSchemes);
        rvMeets = meetCard.findViewById(R.id.meetList);
        noMeetsLayout = meetCard.findViewById(R.id.noMeetsLayout);
        complaintsDetailLayout = complaintsCard.findViewById(R.id.complaintsDetailLayout);
        stockDetailLayout = stocksCard.findViewById(R.id.stocksDetailLayout);
        shelfDetailLayout = shelfAnalysisCard.findViewById(R.id.shelfDetailLayout);
        layoutIntelligence = marketIntelligenceCard.findViewById(R.id.layoutIntelligence);
        layoutkyc = kycCard.findViewById(R.id.layoutkyc);
        primaryOrderDetailLayout = primaryOrderCard.findViewById(R.id.primaryOrderDetailLayout);
        tvDistance = viewmain.findViewById(R.id.tvDistance);
        layoutPC = viewmain.findViewById(R.id.layoutPC);
        layoutPotential = viewmain.findViewById(R.id.layoutPotential);

//progressbar
        monthly_target_lyt = viewmain.findViewById(R.id.monthly_target_lyt);
        tvAchievedPercentage = viewmain.findViewById(R.id.tvAchievedPercentage);
        tvAchievementText = viewmain.findViewById(R.id.tvAchievementText);
        tvMonthlyTargetText = viewmain.findViewById(R.id.tvMonthlyTargetText);
        progressPC = viewmain.findViewById(R.id.progressPC);

        layoutPayments = primaryPaymentCard.findViewById(R.id.layoutPayments);
        collectPaymentLyt = primaryPaymentCard.findViewById(R.id.collectPaymentLyt);
        tvOutStandingAmount = primaryPaymentCard.findViewById(R.id.tvOutStandingAmount);
        tvCreditsAvailable = primaryPaymentCard.findViewById(R.id.tvCreditsAvailable);

        layoutScheme = schemesCard.findViewById(R.id.layoutScheme);
        layoutMultiScheme = multiBillSchemesCard.findViewById(R.id.layoutScheme);
        layoutNoSchemes = schemesCard.findViewById(R.id.layoutNoSchemes);
        layoutNoMultiSchemes = multiBillSchemesCard.findViewById(R.id.layoutNoSchemes);
        analysisLyt = viewmain.findViewById(R.id.analysisLyt);
        tvLastupdated = viewmain.findViewById(R.id.tvLastupdated);
        btnViewAnalysis = viewmain.findViewById(R.id.btnViewAnalysis);
        containerLyt = viewmain.findViewById(R.id.containerLyt);
        retailAuditLabel = (TextView) stockAvailCard.findViewById(R.id.retailAuditLabel);
        // The audit card title is built from the configured supplier label with " Audit" appended.
        retailAuditLabel.setText(LabelConfigModel.SupplierLabel + " Audit");
        layoutInfluencers = viewmain.findViewById(R.id.layoutInfluencers);
        distributorActionSequenceLayout = viewmain.findViewById(R.id.distributorActionSequenceLayout);

        // Pull-to-refresh: the spinner is hidden after 500 ms, and a second 500 ms delay follows,
        // so the sync starts about one second after the pull. The page is redrawn by the second
        // callable passed to PerformAsyncTask.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshView.setRefreshing(false);

                        // This Handler takes the looper of the thread running this Runnable, which
                        // is the thread the view posts to, so the second delay is queued on that
                        // same thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    BaseFragment.PerformAsyncTask(context, "Syncing Distributor . . .", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {

                                            // The single distributor sync runs first; the steps
                                            // after it are optional and each runs only when its
                                            // module or flag is on.
                                            DistributorDB.performSingleDistributorSync(mContext, distributorRow.getInt("id"));
                                            // Audit, recommendation, target and visit syncs each
                                            // depend on ModulesConfig.IsInstalled, so turning a
                                            // module off skips its download entirely.
                                            if (ModulesConfig.IsInstalled("module_distributor_audit", getActivity())) {
                                                AuditDB.performAuditSync(context);
                                            }
                                            if (analysisAvailable) {
                                                // Analysis data is fetched only when
                                                // analysisAvailable is already set; both arguments
                                                // are passed as 0.
                                                downloadanalysisData(0, 0);
                                            }
                                            if (ModulesConfig.IsInstalled("feature_primary_template_recommendation", context)) {
                                                RetailerProductRecommendationDB.FetchProductTemplateReccomendation(mContext, distributorID);
                                            }
                                            if (ModulesConfig.IsInstalled("feature_primary_product_recommendation", context)) {
                                                // The recommendation download takes a list of parent
                                                // ids, so the single distributorID is wrapped in a
                                                // one-element list.
                                                List<Object> parentIds = new ArrayList<>();
                                                parentIds.add(distributorID);
                                                RetailerProductRecommendationDB.DownloadRetailerProductRecommendation(mContext, parentIds);
                                            }
                                            ProfilingService.PerformSyncData(context, false);
                                            // The month period id is read even when the target
                                            // feature is off; it is only used by the target
                                            // download below.
                                            int monthPeriodId = JcPeriodDB.getMonthPeriodId(context);
                                            if (ModulesConfig.IsInstalled("feature_distributor_target",context)) {
                                                List<Object> parentIds = new ArrayList<>();
                                                // Targets are keyed by the row's "id" field, while
                                                // the recommendation calls above use distributorID.
                                                parentIds.add(distributorRow.getInt("id"));
                                                TargetMasterDB.downloadPartnerTarget(mContext, parentIds, monthPeriodId);

                                            }
                                            if (ModulesConfig.IsInstalled("module_visits", context)) {
                                                VisitsDB.performSinglePartnerSync(context, distributorRow.getInt("id"));
                                            }
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // renderPage gets a fresh empty Bundle, so no saved
                                            // state carries over into the redraw after a sync.
                                            Bundle savedInstanceState = new Bundle();
                                            renderPage(savedInstanceState);
                                            return null;
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    aLog.error(e);
                                }
                            }
                        }, 500);

                    }


                }, 500);

            }
        });


        // Toggles the extra contact details. Any state other than GONE, including INVISIBLE, is
        // treated as shown, so the next tap hides the details.
        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(contactLayout.getVisibility()==View.GONE){
                    contactLayout.setVisibility(View.VISIBLE);
                    contactView.setText("Show Less");
                }
                else{
                    contactLayout.setVisibility(View.GONE);
                    contactView.setText("Show More");
                }

            }
        });


        // The influencer entry appears only when feature_retailer_influencer is installed;
        // otherwise it stays GONE and gets no click listener.
        if (ModulesConfig.IsInstalled("feature_retailer_influencer", getActivity())) {
            layoutInfluencers.setVisibility(View.VISIBLE);
            layoutInfluencers.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // An id above zero is taken to mean the distributor is synced. Zero or
                    // negative ids get the "Not Synced" alert instead of opening the list.
                    if (distributorRow.getInt("id") > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("parent_id", distributorRow.getInt("id"));
                        // type and called_from are both "supplier", so the influencer list opens
                        // in supplier mode.
                        bundle.putString("type", "supplier");
                        bundle.putString("called_from", "supplier");
                        // territory_id falls back to 0 when the row has no such field.
                        int territoryId = (distributorRow.hasField("territory_id") ? distributorRow.getM2ORecord("territory_id").getID() : 0);
                        bundle.putInt("territory_id", territoryId);
                        scope.main().startChildFragment(new InfluencerList(), bundle, true);
                    } else {
                        ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding influencers . . . ");
                    }
                }
            });
        } else {
            layoutInfluencers.setVisibility(View.GONE);
        }

        tvContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The contacts list receives the row id as it is, with no synced check like the
                // influencer entry has.
                bundle.putInt("parent_id", distributorRow.getInt("id"));
                scope.main().startChildFragment(new DistributorContactsList(), bundle, true);
            }
        });
        // The shelf analysis card is titled "Gallery" on this screen.
        shelfCardName.setText("Gallery");
        // starting_date is set six weeks before today in yyyy-MM-dd form. Calendar.MONTH is
        // zero-based, so 1 is added: index 0 becomes "01". Single-digit days are padded, so 5
        // becomes "05".
        Calendar calendar = Calendar.getInstance();
        // Going back six weeks can cross into the previous year; YEAR is read after the add, so it
        // matches the shifted date.
        calendar.add(Calendar.WEEK_OF_YEAR, -6);
        int year = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH) + 1;

        String montString = month1 >= 10 ? "" + month1 : "0" + month1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String dayStr = day < 10 ? "0" + day : "" + day;
        starting_date = year + "-" + montString + "-" + dayStr;

        // The first render runs after every view lookup, label and starting_date above, so they
        // are all in place when it runs.
        renderPage(new Bundle());

        // Custom back handling: with fragments on the back stack, this callback is removed first
        // and then onBackPressed is called. The removal is what keeps the call from coming
        // straight back into this handler. With an empty stack the home fragment is shown instead.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // Clearing the callback before calling onBackPressed lets the default back
                    // handling pop the stack instead of looping back into this handler.
                    scope.main().setOnBackPressed(null, requireActivity());
                    scope.main().onBackPressed();
                } else {
                    scope.main().startHomeFragment();
                }
            }
        }, requireActivity());

        // Only the main layout is returned; the separately inflated cards are not attached to it
        // here.
        return viewmain;
    }

}
