package com.renroza.salesdiary.retailer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.PreferenceManager;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.yalantis.phoenix.PullToRefreshView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

/**
 * Retailer detail screen built from optional action cards. Each card is inflated separately and
 * its views are bound once in onCreateView. Feature flags decide which sections are hidden, and
 * data loading is deferred until after the view is returned.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {
	LinearLayout actionPlanLayout;
	private LinearLayout activitiesDetailLayout;
	private TextView activityStatus;
	TextView activityStepCount;
	ModifiedSearchableSpinner activity_type_spinner;
	TextView addNewBillingAddress;
	TextView addNewShippingAddress;
	private TextView ageOnNetworkValue;
	LinearLayout alertsCard;
	LinearLayout analysisLyt;
	TextView assetConfirmedTxt;
	private LinearLayout assetDetailLayout;
	TextView assetInstallationTxt;
	private TextView assetStatus;
	TextView assetStepCount;
	private View assetTrackingCard;
	TextView assetTrackingLabel;
	TextView asset_activity;
	LinearLayout asset_activity_lyt;
	LinearLayout asset_confirmed_lyt;
	TextView asset_deployed;
	TextView asset_draft_deployment;
	LinearLayout asset_installation_lyt;
	TextView asset_overdue;
	LinearLayout asset_overdue_lyt;
	TextView asset_pending;
	TextView asset_pending_deployment;
	TextView asset_pending_review;
	LinearLayout asset_pending_review_lyt;
	LinearLayout avgBillLayout;
	LinearLayout avgLinesLayout;
	private LinearLayout billingAddressLayout;
	private LinearLayout billingAddresses;
	private View btlActivityCard;
	private TextView btlActivityTV;
	private Button btnClockIn;
	private Button btnClockOut;
	private Button btnDelete;
	private TextView btnOutletType;
	private Button btnSuspend;
	private Button btnVerify;
	LinearLayout btnViewAnalysis;
	private Button btn_virtual_call;
	LinearLayout call_status_layout;
	CheckBox chk_set_reminder;
	private Button closeButton;
	private LinearLayout collectPaymentLyt;
	private View complaintsCard;
	private LinearLayout complaintsDetailLayout;
	private TextView complaintsStatus;
	TextView complaintsStepCount;
	private RelativeLayout contactLayout;
	private TextView contactName;
	private TextView contactView;
	LinearLayout containerLyt;
	private CardView creditLimitCard;
	private ImageView creditLimitImage;
	private TextView creditLimitText;
	private TextView creditLimitValue;
	private LinearLayout creditsLyt;
	private View demoAssetCard;
	private LinearLayout demoAssetDetailLayout;
	private TextView demoAssetStatus;
	TextView demoAssetStepCount;
	private LinearLayout demoDetailLayout;
	TextView demoStepCount;
	private View demosCard;
	TextView deployed_asset_label;
	TextView distributor_stockcard_out_of_stock;
	TextView distributor_stockcard_stock_qty;
	TextView distributor_stockcard_stock_value;
	LinearLayout draft_deployment_lyt;
	private TextView emailID;
	CardView endVCCard;
	Button end_virtual_call;
	FloatingActionButton fabRetailerEdit;
	private TextView goToNext;
	private LinearLayout growthLayout;
	TextView gstAddress;
	TextView gstContactName;
	TextView gstContactNumber;
	private TextView gstID;
	ImageView gstImage;
	private TextView gstLabel;
	private LinearLayout gstVerifiedDetailsLayout;
	private TextView hasEInvoice;
	private TextView hasTraxOutlet;
	private LinearLayout has_einvoice_layout;
	View indicator1;
	View indicator2;
	View indicator3;
	View indicator4;
	View indicator5;
	View indicator6;
	private View invoiceCard;
	private LinearLayout invoiceDetailLayout;
	TextView invoicesStepCount;
	private LinearLayout is_trax_layout;
	private ImageView ivRetailerBanner;
	private RelativeLayout keyOutlet;
	private TextView keyOutletText;
	private View kycCard;
	TextView kycStepCount;
	private TextView lastActivityTime;
	private TextView lastAssetTime;
	private TextView lastCompalaintTime;
	private TextView lastDemoAssetTime;
	private TextView lastKycTime;
	private TextView lastMarketIntelligenceTime;
	private TextView lastMarketKycTime;
	private TextView lastMerchandiseTime;
	private TextView lastOrderTime;
	private TextView lastPaymentTime;
	private TextView lastPrimaryOrderTime;
	private TextView lastShelfTime;
	private TextView lastStockAvailTime;
	private TextView lastStockTime;
	private TextView lastTOTime;
	LinearLayout lastVisitLayout;
	TextView lastVisitTV;
	private LinearLayout layoutContact;
	private LinearLayout layoutDistance;
	LayoutInflater layoutInflater;
	private LinearLayout layoutInfluencers;
	private LinearLayout layoutIntelligence;
	private LinearLayout layoutKyc;
	private LinearLayout layoutMeets;
	private LinearLayout layoutMultiScheme;
	private LinearLayout layoutNoActivity;
	private LinearLayout layoutNoBTL;
	private LinearLayout layoutNoComplaints;
	private LinearLayout layoutNoDemo;
	private LinearLayout layoutNoDemoAsset;
	private LinearLayout layoutNoMerchandise;
	/**
	 * 0.0 until the outlet location is set. A zero in either coordinate is treated as "no outlet
	 * location" in CheckOutOnBackPress, which disables the distance check.
	 */
	double partner_latitude;
	double partner_longitude;
	private BroadcastReceiver receiver;
	/**
	 * Cancelled and cleared in onDestroyView, so it does not outlive the view.
	 */
	Timer timer;
	boolean onBackPressed;
	boolean isVirtualCall;
	BroadcastReceiver callProgressReceiver;
	private boolean allowActivity;
	/**
	 * Together with allowActivity and the check-in feature flags, this decides whether a back
	 * press triggers a checkout.
	 */
	private boolean isCheckedIn;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		// The activity is held as the context for preferences, feature flags and receiver
		// registration. It must be the same object when the receiver is unregistered in
		// onDestroyView.
		mContext = getActivity();
		mainbundle = getArguments();
		this.layoutInflater = layoutInflater;
		this.viewGroup = viewGroup;
		// Captured once per view creation and not refreshed afterwards. The pattern gives a
		// 19-character local timestamp, and the default locale's digits are used.
		currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		// Attaching here as well would add it twice.
		viewmain = layoutInflater.inflate(R.layout.configurable_fragment_retailer_view, viewGroup, false);
		visitsRV = (RecyclerView) viewmain.findViewById(R.id.visitsRV);
		lastVisitTV = (TextView) viewmain.findViewById(R.id.lastVisitTV);
		nextVisitTV = (TextView) viewmain.findViewById(R.id.nextVisitTV);
		visitDuration = (TextView) viewmain.findViewById(R.id.visitDuration);
		lastVisitLayout = (LinearLayout) viewmain.findViewById(R.id.lastVisitLayout);
		actionPlanLayout = (LinearLayout) viewmain.findViewById(R.id.actionPlanLayout);
		nextActionPlan = (TextView) viewmain.findViewById(R.id.nextActionPlan);
		alertsCard = (LinearLayout) viewmain.findViewById(R.id.alertsCard);
		productRecommendation = (RelativeLayout) viewmain.findViewById(R.id.productRecommendation);
		// Feature flags are read once per view creation. A module installed or removed later takes
		// effect only when the view is recreated.
		no_sales = ModulesConfig.IsInstalled("feature_no_sales", mContext);
		strict_sequence = ModulesConfig.IsInstalled("feature_strict_sequence", mContext);
		mPref = new PreferenceManager(mContext);
		// Cards are inflated against viewGroup only for layout parameters and are not attached to
		// it here. Their child views must be looked up on the card, not on viewmain.
		marketIntelligenceCard = layoutInflater.inflate(R.layout.market_intelligence_retailer_action_card, viewGroup, false);
		kycCard = layoutInflater.inflate(R.layout.kyc_retailer_action_card, viewGroup, false);
		requestCard = layoutInflater.inflate(R.layout.requests_retailer_action_card, viewGroup, false);
		meetCard = layoutInflater.inflate(R.layout.meets_retailer_action_card, viewGroup, false);
		stockAuditCard = layoutInflater.inflate(R.layout.stock_audit_retailer_action_card, viewGroup, false);
		rewardsCard = layoutInflater.inflate(R.layout.rewards_retailer_action_card, viewGroup, false);
		complaintsCard = layoutInflater.inflate(R.layout.complaints_retailer_action_card, viewGroup, false);
		assetTrackingCard = layoutInflater.inflate(R.layout.asset_tracking_retailer_action_card, viewGroup, false);
		btlActivityCard = layoutInflater.inflate(R.layout.btl_activity_retailer_action_card, viewGroup, false);
		demoAssetCard = layoutInflater.inflate(R.layout.demo_asset_retailer_action_card, viewGroup, false);
		planogramCard = layoutInflater.inflate(R.layout.planogram_retailer_action_card, viewGroup, false);
		shelfAnalysisCard = layoutInflater.inflate(R.layout.shelf_analysis_retailer_action_card, viewGroup, false);
		paymentsCard = layoutInflater.inflate(R.layout.payments_retailer_action_card, viewGroup, false);
		tertiaryOrderCard = layoutInflater.inflate(R.layout.tertiary_order_retailer_action_card, viewGroup, false);
		stocksCard = layoutInflater.inflate(R.layout.stock_retailer_action_card, viewGroup, false);
		stockAvailCard = layoutInflater.inflate(R.layout.stock_availability_retailer_action_card, viewGroup, false);
		schemesCard = layoutInflater.inflate(R.layout.schemes_retailer_action_card, viewGroup, false);
		multiBillSchemesCard = layoutInflater.inflate(R.layout.multi_schemes_retailer_action_card, viewGroup, false);
		ordersCard = layoutInflater.inflate(R.layout.orders_retailer_action_card, viewGroup, false);
		demosCard = layoutInflater.inflate(R.layout.demos_retailer_action_card, viewGroup, false);
		invoiceCard = layoutInflater.inflate(R.layout.invoices_retailer_action_card, viewGroup, false);
		primaryOrderCard = layoutInflater.inflate(R.layout.primary_order_action_card, viewGroup, false);
		purchaseOrderCard = layoutInflater.inflate(R.layout.purchase_order_action_card, viewGroup, false);
		tasksCard = layoutInflater.inflate(R.layout.task_retailer_action_card, viewGroup, false);
		taskLabel = (TextView) tasksCard.findViewById(R.id.taskLabel);
		tertiaryOrderLabel = (TextView) tertiaryOrderCard.findViewById(R.id.tertiaryOrderLabel);
		analysisLyt = (LinearLayout) viewmain.findViewById(R.id.analysisLyt);
		tvLastupdated = (TextView) viewmain.findViewById(R.id.tvLastupdated);
		btnViewAnalysis = (LinearLayout) viewmain.findViewById(R.id.btnViewAnalysis);
		containerLyt = (LinearLayout) viewmain.findViewById(R.id.containerLyt);
		stockLayout = (LinearLayout) stocksCard.findViewById(R.id.stock_lyt);
		marketIntelligenceStatus = (TextView) marketIntelligenceCard.findViewById(R.id.marketIntelligenceStatus);
		taskStatus = (TextView) tasksCard.findViewById(R.id.taskStatus);
		market_intelligence_title = (TextView) marketIntelligenceCard.findViewById(R.id.market_intelligence_title);
		market_intelligence_title.setText(LabelConfigModel.MarketIntelligence);
		marketKycStatus = (TextView) kycCard.findViewById(R.id.kycStatus);
		lastKycTime = (TextView) kycCard.findViewById(R.id.lastKycTime);
		retailer_kyc_title = (TextView) kycCard.findViewById(R.id.retailer_kyc_title);
		retailer_kyc_title.setText(LabelConfigModel.RetailerKyc);
		poStatus = (TextView) primaryOrderCard.findViewById(R.id.primaryOrderStatus);
		complaintsStatus = (TextView) complaintsCard.findViewById(R.id.complaintsStatus);
		assetStatus = (TextView) assetTrackingCard.findViewById(R.id.assetStatus);
		assetTrackingLabel = (TextView) assetTrackingCard.findViewById(R.id.assetTrackingLabel);
		assetTrackingLabel.setText(LabelConfigModel.AssetHeading);
		activityStatus = (TextView) btlActivityCard.findViewById(R.id.activityStatus);
		btlActivityTV = (TextView) btlActivityCard.findViewById(R.id.btlActivityTV);
		demoAssetStatus = (TextView) demoAssetCard.findViewById(R.id.demoAssetStatus);
		planogramStatus = (TextView) planogramCard.findViewById(R.id.planogramStatus);
		shelfStatus = (TextView) shelfAnalysisCard.findViewById(R.id.shelfStatus);
		paymentsStatus = (TextView) paymentsCard.findViewById(R.id.paymentsStatus);
		tertiaryStatus = (TextView) tertiaryOrderCard.findViewById(R.id.tertiaryStatus);
		stockStatus = (TextView) stocksCard.findViewById(R.id.stockStatus);
		secOrderStatus = (TextView) ordersCard.findViewById(R.id.secOrderStatus);
		stockAvailStatus = (TextView) stockAvailCard.findViewById(R.id.stockAvailStatus);
		stockAuditStatus = (TextView) stockAuditCard.findViewById(R.id.stockAuditStatus);
		gstLabel = (TextView) viewmain.findViewById(R.id.gstLabel);
		layoutTax = (RelativeLayout) viewmain.findViewById(R.id.layoutTax);
		layoutUPI = (LinearLayout) viewmain.findViewById(R.id.layoutUPI);
		layoutPAN = (RelativeLayout) viewmain.findViewById(R.id.layoutPAN);
		layoutTAN = (RelativeLayout) viewmain.findViewById(R.id.layoutTAN);
		proofs = (LinearLayout) viewmain.findViewById(R.id.proofs);
		indicator1 = viewmain.findViewById(R.id.indicator1);
		indicator2 = viewmain.findViewById(R.id.indicator2);
		indicator3 = viewmain.findViewById(R.id.indicator3);
		indicator4 = viewmain.findViewById(R.id.indicator4);
		indicator5 = viewmain.findViewById(R.id.indicator5);
		indicator6 = viewmain.findViewById(R.id.indicator6);
		avgBillLayout = (LinearLayout) viewmain.findViewById(R.id.avgBillLayout);
		avgLinesLayout = (LinearLayout) viewmain.findViewById(R.id.avgLinesLayout);
		// With no sales, the average-bill and average-lines blocks are hidden. Further down,
		// no_sales also hides the potential and growth sections.
		if(no_sales) {
			avgBillLayout.setVisibility(View.GONE);
			avgLinesLayout.setVisibility(View.GONE);
		}
		if(ModulesConfig.IsInstalled("feature_hide_upi", mContext)) {
			layoutUPI.setVisibility(View.GONE);
		}
		gstLabel.setText(LabelConfigModel.TaxLabel + " : ");
		btlActivityTV.setText(LabelConfigModel.BTLActivity);
		demoStepCount = (TextView) demosCard.findViewById(R.id.demoStepCount);
		stockStepCount = (TextView) stocksCard.findViewById(R.id.stockStepCount);
		schemeStepCount = (TextView) schemesCard.findViewById(R.id.schemeStepCount);
		// The multi-bill card reuses the schemes card's ids (schemeStepCount, rvSchemes,
		// layoutScheme, layoutNoSchemes, relScheme). Each lookup must stay scoped to its own card,
		// because a lookup on the wrong card returns the other card's view.
		multiSchemeStepCount = (TextView) multiBillSchemesCard.findViewById(R.id.schemeStepCount);
		secOrderStepCount = (TextView) ordersCard.findViewById(R.id.secOrderStepCount);
		paymentStepCount = (TextView) paymentsCard.findViewById(R.id.paymentStepCount);
		purOrdStepCount = (TextView) purchaseOrderCard.findViewById(R.id.purOrdStepCount);
		rewardsStepCount = (TextView) rewardsCard.findViewById(R.id.rewardsStepCount);
		poStepCount = (TextView) primaryOrderCard.findViewById(R.id.poStepCount);
		activityStepCount = (TextView) btlActivityCard.findViewById(R.id.activityStepCount);
		demoAssetStepCount = (TextView) demoAssetCard.findViewById(R.id.demoAssetStepCount);
		planogramStepCount = (TextView) planogramCard.findViewById(R.id.planogramStepCount);
		assetStepCount = (TextView) assetTrackingCard.findViewById(R.id.assetStepCount);
		complaintsStepCount = (TextView) complaintsCard.findViewById(R.id.complaintsStepCount);
		marketIntelligenceStepCount = (TextView) marketIntelligenceCard.findViewById(R.id.marketIntelligenceStepCount);
		kycStepCount = (TextView) kycCard.findViewById(R.id.kycStepCount);
		shelfStepCount = (TextView) shelfAnalysisCard.findViewById(R.id.shelfStepCount);
		tertiaryOrderStepCount = (TextView) tertiaryOrderCard.findViewById(R.id.tertiaryOrderStepCount);
		requestStepCount = (TextView) requestCard.findViewById(R.id.requestStepCount);
		meetStepCount = (TextView) meetCard.findViewById(R.id.meetsStepCount);
		stockAuditStepCount = (TextView) stockAuditCard.findViewById(R.id.stockAuditStepCount);
		// The meets step counter is always hidden, whatever flags are set.
		meetStepCount.setVisibility(View.GONE);
		stockAvailStepCount = (TextView) stockAvailCard.findViewById(R.id.stockAvailStepCount);
		invoicesStepCount = (TextView) invoiceCard.findViewById(R.id.invoiceStepCount);
		tasksStepCount = (TextView) tasksCard.findViewById(R.id.taskStepCount);
		retailAuditLabel = (TextView) stockAvailCard.findViewById(R.id.retailAuditLabel);
		// An empty label falls back to the fixed text "Retail Audit". A null label would throw a
		// NullPointerException here, because the method is called on it.
		if(!LabelConfigModel.RetailAudit.equalsIgnoreCase("")) {
			retailAuditLabel.setText(LabelConfigModel.RetailAudit);
		} else {
			retailAuditLabel.setText("Retail Audit");
		}
		taskLabel.setText(LabelConfigModel.Tasks);
		tertiaryOrderLabel.setText(LabelConfigModel.TertiaryNewOrder);
		goToNext = (TextView) viewmain.findViewById(R.id.goToNext);
		keyOutlet = (RelativeLayout) viewmain.findViewById(R.id.key_outlet);
		keyOutletText = (TextView) viewmain.findViewById(R.id.keyOutletText);
		retailerActionSequenceLayout = (LinearLayout) viewmain.findViewById(R.id.retailerActionSequenceLayout);
		fabRetailerEdit = (FloatingActionButton) viewmain.findViewById(R.id.fabRetailerEdit);
		ivRetailerBanner = (ImageView) viewmain.findViewById(R.id.ivRetailerBanner);
		mPullToRefreshView = (PullToRefreshView) viewmain.findViewById(R.id.pull_to_refresh_retailer);
		rvSchemes = (RecyclerView) schemesCard.findViewById(R.id.rvSchemes);
		rvMultiBillSchemes = (RecyclerView) multiBillSchemesCard.findViewById(R.id.rvSchemes);
		rvStockAudit = (RecyclerView) stockAvailCard.findViewById(R.id.rvStockAudit);
		rvAuditHistory = (RecyclerView) stockAvailCard.findViewById(R.id.rvAuditHistory);
		rvOrders = (RecyclerView) ordersCard.findViewById(R.id.rvOrders);
		rvSuppliedOrders = (RecyclerView) ordersCard.findViewById(R.id.rvSuppliedOrders);
		rvInvoices = (RecyclerView) invoiceCard.findViewById(R.id.rvInvoices);
		stocksRV = (RecyclerView) stocksCard.findViewById(R.id.stocksRV);
		orderHeading = (TextView) ordersCard.findViewById(R.id.orderHeading);
		rvDemos = (RecyclerView) demosCard.findViewById(R.id.rvDemos);
		rvPayments = (RecyclerView) paymentsCard.findViewById(R.id.rvPayments);
		rvActivities = (RecyclerView) btlActivityCard.findViewById(R.id.rvActivities);
		rvDemoAssets = (RecyclerView) demoAssetCard.findViewById(R.id.rvDemoAssets);
		rvComplaints = (RecyclerView) complaintsCard.findViewById(R.id.rvComplaints);
		rvRequest = (RecyclerView) requestCard.findViewById(R.id.rvRequests);
		rvIntelligence = (RecyclerView) marketIntelligenceCard.findViewById(R.id.rvIntelligence);
		rvKyc = (RecyclerView) kycCard.findViewById(R.id.rvkyc);
		rvShelf = (RecyclerView) shelfAnalysisCard.findViewById(R.id.rvShelf);
		rvTo = (RecyclerView) tertiaryOrderCard.findViewById(R.id.rvTo);
		rvMerchandise = (RecyclerView) planogramCard.findViewById(R.id.rvMerchandise);
		rvPrimaryOrder = (RecyclerView) primaryOrderCard.findViewById(R.id.rvPrimaryOrder);
		outstandingLayout = (LinearLayout) viewmain.findViewById(R.id.outstandingLayout);
		contactName = (TextView) viewmain.findViewById(R.id.contactName);
		rvMeets = (RecyclerView) meetCard.findViewById(R.id.meetList);
		rvNewStockAudit = (RecyclerView) stockAuditCard.findViewById(R.id.rvStockAudit);
		noMeetsLayout = (TextView) meetCard.findViewById(R.id.noMeetsLayout);
		emailID = (TextView) viewmain.findViewById(R.id.emailID);
		gstID = (TextView) viewmain.findViewById(R.id.gstID);
		tan = (TextView) viewmain.findViewById(R.id.tan);
		gstImage = (ImageView) viewmain.findViewById(R.id.gstImage);
		upiID = (TextView) viewmain.findViewById(R.id.upiID);
		panNumber = (TextView) viewmain.findViewById(R.id.panNumber);
		panImage = (ImageView) viewmain.findViewById(R.id.panImage);
		vatExemptedImage = (ImageView) viewmain.findViewById(R.id.vatExemptedImage);
		vatExpemtedLayout = (RelativeLayout) viewmain.findViewById(R.id.vatExpemtedLayout);
		vatExemption = (TextView) viewmain.findViewById(R.id.vatExemption);
		priceListID = (TextView) viewmain.findViewById(R.id.priceListID);
		sec_priceListID = (TextView) viewmain.findViewById(R.id.sec_priceListID);
		hasEInvoice = (TextView) viewmain.findViewById(R.id.hasEInvoice);
		hasTraxOutlet = (TextView) viewmain.findViewById(R.id.hasTraxOutlet);
		has_einvoice_layout = (LinearLayout) viewmain.findViewById(R.id.has_einvoice_layout);
		is_trax_layout = (LinearLayout) viewmain.findViewById(R.id.is_trax_layout);
		priceListIDLayout = (LinearLayout) viewmain.findViewById(R.id.priceListIDLayout);
		sec_priceListIDLayout = (LinearLayout) viewmain.findViewById(R.id.sec_priceListIDLayout);
		overdueLimitLayout = (LinearLayout) viewmain.findViewById(R.id.overdueLimitLayout);
		overdueLimitValue = (TextView) viewmain.findViewById(R.id.overdueLimitValue);
		tdsLayout = (LinearLayout) viewmain.findViewById(R.id.tdsLayout);
		tdsText = (TextView) viewmain.findViewById(R.id.tdsText);
		tdsValue = (TextView) viewmain.findViewById(R.id.tdsValue);
		retailerIDTv = (TextView) viewmain.findViewById(R.id.retailerIDTv);
		retailerIDValue = (TextView) viewmain.findViewById(R.id.retailerIDValue);
		licenseNumberLayout = (LinearLayout) viewmain.findViewById(R.id.licenseNumberLayout);
		licenseImageLayout = (LinearLayout) viewmain.findViewById(R.id.licenseImageLayout);
		licenseNumber = (TextView) viewmain.findViewById(R.id.licenseNumber);
		licenseImageView = (ImageView) viewmain.findViewById(R.id.licenseImage);
		licenseTV = (TextView) viewmain.findViewById(R.id.licenseTV);
		licenseImageTV = (TextView) viewmain.findViewById(R.id.licenseImageTV);
		licenseNumber2Layout = (LinearLayout) viewmain.findViewById(R.id.licenseNumber2Layout);
		licenseImage2Layout = (LinearLayout) viewmain.findViewById(R.id.licenseImage2Layout);
		license2Number = (TextView) viewmain.findViewById(R.id.license2Number);
		licenseImage2View = (ImageView) viewmain.findViewById(R.id.license2Image);
		license2TV = (TextView) viewmain.findViewById(R.id.license2TV);
		licenseImage2TV = (TextView) viewmain.findViewById(R.id.license2ImageTV);
		licenseNumber3Layout = (LinearLayout) viewmain.findViewById(R.id.licenseNumber3Layout);
		licenseImage3Layout = (LinearLayout) viewmain.findViewById(R.id.licenseImage3Layout);
		license3Number = (TextView) viewmain.findViewById(R.id.license3Number);
		licenseImage3View = (ImageView) viewmain.findViewById(R.id.license3Image);
		license3TV = (TextView) viewmain.findViewById(R.id.license3TV);
		licenseImage3TV = (TextView) viewmain.findViewById(R.id.license3ImageTV);
		contactLayout = (RelativeLayout) viewmain.findViewById(R.id.contactLayout);
		otherDetailsDataLayout = (LinearLayout) viewmain.findViewById(R.id.otherDetailsDataLayout);
		billingAddressLayout = (LinearLayout) viewmain.findViewById(R.id.billingAddressLayout);
		billingAddresses = (LinearLayout) viewmain.findViewById(R.id.billingAddresses);
		shippingAddresses = (LinearLayout) viewmain.findViewById(R.id.shipAddresses);
		shippingAddressLayout = (LinearLayout) viewmain.findViewById(R.id.shippingAddressLayout);
		ageOnNetworkValue = (TextView) viewmain.findViewById(R.id.ageOnNetworkValue);
		mappedDistributors = (LinearLayout) viewmain.findViewById(R.id.mappedDistributors);
		mapDistLayout = (LinearLayout) viewmain.findViewById(R.id.mapDistLayout);
		contactView = (TextView) viewmain.findViewById(R.id.contactView);
		gstVerifiedDetailsLayout = (LinearLayout) viewmain.findViewById(R.id.gstVerifiedDetailsLayout);
		regDate = (TextView) viewmain.findViewById(R.id.regDate);
		legalName = (TextView) viewmain.findViewById(R.id.legalName);
		gstContactName = (TextView) viewmain.findViewById(R.id.gstContactName);
		gstContactNumber = (TextView) viewmain.findViewById(R.id.gstContactNumber);
		gstAddress = (TextView) viewmain.findViewById(R.id.gstAddress);
		parentLayout = (LinearLayout) viewmain.findViewById(R.id.parentLayout);
		parentOutlet = (TextView) viewmain.findViewById(R.id.parentOutlet);
		addNewBillingAddress = (TextView) viewmain.findViewById(R.id.addNewBillingAddress);
		addNewShippingAddress = (TextView) viewmain.findViewById(R.id.addNewShippingAddress);
		tvSequenceNo = (TextView) viewmain.findViewById(R.id.tvSequenceNo);
		tvRetailerClass = (TextView) viewmain.findViewById(R.id.tvRetailerClass);
		outletCode = (TextView) viewmain.findViewById(R.id.outletCode);
		tvOutletType = (TextView) viewmain.findViewById(R.id.tvOutletType);
		tvDistance = (TextView) viewmain.findViewById(R.id.tvDistance);
		tvRetailerAddress = (TextView) viewmain.findViewById(R.id.tvRetailerAddress);
		tvProgramType = (TextView) viewmain.findViewById(R.id.tvProgramType);
		tvTarget = (TextView) viewmain.findViewById(R.id.tvTarget);
		tvTargetText = (TextView) viewmain.findViewById(R.id.tvTargetText);
		tvAvgOrder = (TextView) viewmain.findViewById(R.id.tvAvgOrder);
		tvAvgOrderText = (TextView) viewmain.findViewById(R.id.tvAvgOrderText);
		tvAvgSKU = (TextView) viewmain.findViewById(R.id.tvAvgSKU);
		tvAvgSKUText = (TextView) viewmain.findViewById(R.id.tvAvgSKUText);
		tvGrowth = (TextView) viewmain.findViewById(R.id.tvGrowth);
		tvGrowthText = (TextView) viewmain.findViewById(R.id.tvGrowthText);
		tvViewAllSchmes = (TextView) schemesCard.findViewById(R.id.tvViewAllSchmes);
		tvViewAllDemos = (TextView) demosCard.findViewById(R.id.tvViewAllDemos);
		tvViewAllOrders = (TextView) ordersCard.findViewById(R.id.tvViewAllOrders);
		tvViewAllStocks = (TextView) stocksCard.findViewById(R.id.tvViewAllStocks);
		tvViewAllPayments = (TextView) paymentsCard.findViewById(R.id.tvViewAllPayments);
		tvPhone = (TextView) viewmain.findViewById(R.id.tvPhone);
		tvContact = (TextView) viewmain.findViewById(R.id.tvContact);
		outstandingAmountValue = (TextView) viewmain.findViewById(R.id.outstandingAmountValue);
		creditLimitValue = (TextView) viewmain.findViewById(R.id.creditLimitValue);
		outstandingCard = (CardView) viewmain.findViewById(R.id.outstandingCard);
		creditLimitCard = (CardView) viewmain.findViewById(R.id.creditLimitcard);
		visitsLayout = (LinearLayout) viewmain.findViewById(R.id.visitsLayout);
		tasksRV = (RecyclerView) tasksCard.findViewById(R.id.tasksRV);
		tasksDetailLayout = (RelativeLayout) tasksCard.findViewById(R.id.tasksDetailLayout);
		noTasks = (TextView) tasksCard.findViewById(R.id.noTasksTV);
		viewTaskHistory = (Button) tasksCard.findViewById(R.id.viewTaskHistory);
		verified = (ImageView) viewmain.findViewById(R.id.verified);
		creditLimitText = (TextView) viewmain.findViewById(R.id.creditLimitText);
		creditLimitImage = (ImageView) viewmain.findViewById(R.id.creditLimitLogo);
		layoutNoStocks = (LinearLayout) stocksCard.findViewById(R.id.layoutNoStocksNew);
		layoutStocks = (LinearLayout) stocksCard.findViewById(R.id.layoutStocksNew);
		tvOutStandingAmount = (TextView) paymentsCard.findViewById(R.id.tvOutStandingAmount);
		tvCreditsAvailable = (TextView) paymentsCard.findViewById(R.id.tvCreditsAvailable);
		tvPaymentsViewAll = (TextView) paymentsCard.findViewById(R.id.tvPaymentsViewAll);
		paymentLyt = (RelativeLayout) paymentsCard.findViewById(R.id.paymentLyt);
		layoutPayments = (LinearLayout) paymentsCard.findViewById(R.id.layoutPayments);
		collectPaymentLyt = (LinearLayout) paymentsCard.findViewById(R.id.collectPaymentLyt);
		creditsLyt = (LinearLayout) paymentsCard.findViewById(R.id.creditsLyt);
		layoutNoPayments = (LinearLayout) paymentsCard.findViewById(R.id.layoutNoPayments);
		layoutNoComplaints = (LinearLayout) complaintsCard.findViewById(R.id.layoutNoComplaints);
		layoutScheme = (LinearLayout) schemesCard.findViewById(R.id.layoutScheme);
		layoutMultiScheme = (LinearLayout) multiBillSchemesCard.findViewById(R.id.layoutScheme);
		layoutNoSchemes = (LinearLayout) schemesCard.findViewById(R.id.layoutNoSchemes);
		layoutNoMultiSchemes = (LinearLayout) multiBillSchemesCard.findViewById(R.id.layoutNoSchemes);
		layoutDistance = (LinearLayout) viewmain.findViewById(R.id.layoutDistance);
		layoutNoOrders = (LinearLayout) ordersCard.findViewById(R.id.layoutNoOrders);
		layoutNoBTL = (LinearLayout) btlActivityCard.findViewById(R.id.layoutNoBTL);
		layoutNoDemoAsset = (LinearLayout) demoAssetCard.findViewById(R.id.layoutNoDemoAsset);
		layoutNoDemo = (LinearLayout) demosCard.findViewById(R.id.layoutNoDemos);
		layoutNoShelf = (LinearLayout) shelfAnalysisCard.findViewById(R.id.layoutNoShelf);
		layoutNoTo = (LinearLayout) tertiaryOrderCard.findViewById(R.id.layoutNoTo);
		layoutNoMerchandise = (LinearLayout) planogramCard.findViewById(R.id.layoutNoMerchandise);
		layoutSequence = (LinearLayout) viewmain.findViewById(R.id.layoutSequence);
		layoutContact = (LinearLayout) viewmain.findViewById(R.id.layoutContact);
		layoutMeets = (LinearLayout) viewmain.findViewById(R.id.layoutMeets);
		layoutInfluencers = (LinearLayout) viewmain.findViewById(R.id.layoutInfluencers);
		layoutProjects = (LinearLayout) viewmain.findViewById(R.id.layoutProjects);
		layoutPhone = (LinearLayout) viewmain.findViewById(R.id.layoutPhone);
		layoutIntelligence = (LinearLayout) marketIntelligenceCard.findViewById(R.id.layoutIntelligence);
		layoutKyc = (LinearLayout) kycCard.findViewById(R.id.layoutkyc);
		relScheme = (RelativeLayout) schemesCard.findViewById(R.id.relScheme);
		relMultiScheme = (RelativeLayout) multiBillSchemesCard.findViewById(R.id.relScheme);
		relStock = (RelativeLayout) stocksCard.findViewById(R.id.relStock);
		relProfiling = (RelativeLayout) marketIntelligenceCard.findViewById(R.id.relProfiling);
		relkyc = (RelativeLayout) kycCard.findViewById(R.id.relkyc);
		relPayment = (RelativeLayout) paymentsCard.findViewById(R.id.relPayment);
		relDemos = (RelativeLayout) demosCard.findViewById(R.id.relDemos);
		relBTL = (RelativeLayout) btlActivityCard.findViewById(R.id.relBTL);
		relDemoAsset = (RelativeLayout) demoAssetCard.findViewById(R.id.relDemoAsset);
		relComplaint = (RelativeLayout) complaintsCard.findViewById(R.id.relComplaint);
		relShelf = (RelativeLayout) shelfAnalysisCard.findViewById(R.id.relShelf);
		relTo = (RelativeLayout) tertiaryOrderCard.findViewById(R.id.relto);
		relMerchandise = (RelativeLayout) planogramCard.findViewById(R.id.relMerchandise);
		relOrders = (RelativeLayout) ordersCard.findViewById(R.id.relOrders);
		btnOutletType = (TextView) viewmain.findViewById(R.id.btnOutletType);
		btnVerify = (Button) viewmain.findViewById(R.id.btnVerify);
		btnSuspend = (Button) viewmain.findViewById(R.id.btnSuspend);
		managerVerificationLayout = (LinearLayout) viewmain.findViewById(R.id.managerVerificationLayout);
		managerVerify = (Button) viewmain.findViewById(R.id.managerVerify);
		managerReject = (Button) viewmain.findViewById(R.id.managerReject);
		btnDelete = (Button) viewmain.findViewById(R.id.btnDelete);
		// Delete always starts hidden. Nothing in this method makes it visible.
		btnDelete.setVisibility(View.GONE);
		layoutPotential = (LinearLayout) viewmain.findViewById(R.id.layoutPotential);
		growthLayout = (LinearLayout) viewmain.findViewById(R.id.growthLayout);
		mScrollView = (ScrollView) viewmain.findViewById(R.id.mScrollView);
		layoutPC = (LinearLayout) viewmain.findViewById(R.id.layoutPC);
		tvAchievedPercentage = (TextView) viewmain.findViewById(R.id.tvAchievedPercentage);
		tvMonthlyTargetText = (TextView) viewmain.findViewById(R.id.tvMonthlyTargetText);
		tvAchievementText = (TextView) viewmain.findViewById(R.id.tvAchievementText);
		progressPC = (RoundCornerProgressBar) viewmain.findViewById(R.id.progressPC);
		layoutStockLoader = (LinearLayout) stocksCard.findViewById(R.id.layoutStockLoader);
		orderDetailLayout = (LinearLayout) ordersCard.findViewById(R.id.orderDetailLayout);
		invoiceDetailLayout = (LinearLayout) invoiceCard.findViewById(R.id.invoiceDetailLayout);
		rewardsDetailLayout = (LinearLayout) rewardsCard.findViewById(R.id.rewardsDetailLayout);
		shelfDetailLayout = (LinearLayout) shelfAnalysisCard.findViewById(R.id.shelfDetailLayout);
		assetDetailLayout = (LinearLayout) assetTrackingCard.findViewById(R.id.assetDetailLayout);
		activitiesDetailLayout = (LinearLayout) btlActivityCard.findViewById(R.id.activitiesDetailLayout);
		demoAssetDetailLayout = (LinearLayout) demoAssetCard.findViewById(R.id.demoAssetDetailLayout);
		complaintsDetailLayout = (LinearLayout) complaintsCard.findViewById(R.id.complaintsDetailLayout);
		planogramDetailLayout = (LinearLayout) planogramCard.findViewById(R.id.planogramDetailLayout);
		primaryOrderDetailLayout = (LinearLayout) primaryOrderCard.findViewById(R.id.primaryOrderDetailLayout);
		purchaseOrderDetailLayout = (LinearLayout) purchaseOrderCard.findViewById(R.id.purchaseOrderDetailLayout);
		stockDetailLayout = (LinearLayout) stocksCard.findViewById(R.id.stockDetailLayout);
		stockAvailDetailLayout = (LinearLayout) stockAvailCard.findViewById(R.id.stockAvailDetailLayout);
		requestDetailLayout = (LinearLayout) requestCard.findViewById(R.id.requestsDetailLayout);
		meetsDetailLayout = (LinearLayout) meetCard.findViewById(R.id.meetsDetailLayout);
		stockAuditDetailsLayout = (LinearLayout) stockAuditCard.findViewById(R.id.stockAuditDetailsLayout);
		toDetailLayout = (LinearLayout) tertiaryOrderCard.findViewById(R.id.toDetailLayout);
		demoDetailLayout = (LinearLayout) demosCard.findViewById(R.id.demoDetailLayout);
		btn_virtual_call = (Button) viewmain.findViewById(R.id.btn_virtual_call);
		reminder_date = (TextView) viewmain.findViewById(R.id.reminder_date);
		reminder_time = (TextView) viewmain.findViewById(R.id.reminder_time);
		reminder_desc = (TextView) viewmain.findViewById(R.id.reminder_desc);
		virtualCallTypeRadioGroup = (RadioGroup) viewmain.findViewById(R.id.virtualCallTypeRadioGroup);
		virtual_call_not_answered = (RadioButton) viewmain.findViewById(R.id.virtual_call_not_answered);
		virtual_call_answered = (RadioButton) viewmain.findViewById(R.id.virtual_call_answered);
		not_availalbe_layout = (LinearLayout) viewmain.findViewById(R.id.not_availalbe_layout);
		activity_type_spinner = (ModifiedSearchableSpinner) viewmain.findViewById(R.id.call_fail_reason);
		relVirtualCall = (LinearLayout) viewmain.findViewById(R.id.relVirtualCall);
		relCheckIn = (LinearLayout) viewmain.findViewById(R.id.relCheckIn);
		set_reminder_layout = (LinearLayout) viewmain.findViewById(R.id.set_reminder_layout);
		chk_set_reminder = (CheckBox) viewmain.findViewById(R.id.chk_set_reminder);
		end_virtual_call = (Button) viewmain.findViewById(R.id.end_virtual_call);
		tvlast_virtual_call = (TextView) viewmain.findViewById(R.id.tvlast_virtual_call);
		layout_last_virtual_call = (LinearLayout) viewmain.findViewById(R.id.layout_last_virtual_call);
		// Binds the same view as end_virtual_call, so the listener set on closeButton is the one
		// that view uses. Setting another click listener through end_virtual_call would replace
		// it.
		closeButton = (Button) viewmain.findViewById(R.id.end_virtual_call);
		virtual_call_duration = (TextView) viewmain.findViewById(R.id.virtual_call_duration);
		virtual_call_status = (TextView) viewmain.findViewById(R.id.virtual_call_status);
		call_status_layout = (LinearLayout) viewmain.findViewById(R.id.call_status_layout);
		endVCCard = (CardView) viewmain.findViewById(R.id.endVCCard);
		relClockIn = (RelativeLayout) viewmain.findViewById(R.id.relClockIn);
		btnClockIn = (Button) viewmain.findViewById(R.id.btnClockIn);
		relClockOut = (RelativeLayout) viewmain.findViewById(R.id.relClockOut);
		btnClockOut = (Button) viewmain.findViewById(R.id.btnClockOut);
		tvTimeSpent = (TextView) viewmain.findViewById(R.id.tvTimeSpent);
		layoutTimeSpent = (LinearLayout) viewmain.findViewById(R.id.layoutTimeSpent);
		layout_lastCheckin = (LinearLayout) viewmain.findViewById(R.id.layout_lastCheckin);
		tvlastCheckinTime = (TextView) viewmain.findViewById(R.id.tvlastCheckinTime);
		viewVisits = (TextView) viewmain.findViewById(R.id.viewVisits);
		startVisit = (Button) viewmain.findViewById(R.id.startVisit);
		lastOrderTime = (TextView) ordersCard.findViewById(R.id.lastOrderTime);
		lastPaymentTime = (TextView) paymentsCard.findViewById(R.id.lastPaymentTime);
		lastPrimaryOrderTime = (TextView) primaryOrderCard.findViewById(R.id.lastPrimaryOrderTime);
		lastMarketIntelligenceTime = (TextView) marketIntelligenceCard.findViewById(R.id.lastMarketIntelligenceTime);
		// Resolves to the same view as lastKycTime above, because both look up R.id.lastKycTime in
		// kycCard. Text set through either field shows in one place.
		lastMarketKycTime = (TextView) kycCard.findViewById(R.id.lastKycTime);
		lastStockTime = (TextView) stocksCard.findViewById(R.id.lastStockTime);
		lastTOTime = (TextView) tertiaryOrderCard.findViewById(R.id.lastTOTime);
		lastShelfTime = (TextView) shelfAnalysisCard.findViewById(R.id.lastShelfTime);
		lastStockAvailTime = (TextView) stockAvailCard.findViewById(R.id.lastStockAvailTime);
		lastMerchandiseTime = (TextView) planogramCard.findViewById(R.id.lastMerchandiseTime);
		lastActivityTime = (TextView) btlActivityCard.findViewById(R.id.lastActivityTime);
		lastDemoAssetTime = (TextView) demoAssetCard.findViewById(R.id.lastDemoAssetTime);
		lastCompalaintTime = (TextView) complaintsCard.findViewById(R.id.lastCompalaintTime);
		lastAssetTime = (TextView) assetTrackingCard.findViewById(R.id.lastAssetTime);
		layoutNoActivity = (LinearLayout) viewmain.findViewById(R.id.layoutNoActivity);
		txtNoActivities = (TextView) viewmain.findViewById(R.id.txtNoActivities);
		unverifiedReason = (LinearLayout) viewmain.findViewById(R.id.unverifiedReason);
		txtUnverifiedReason = (TextView) viewmain.findViewById(R.id.txtUnverifiedReason);
		distributor_stockcard_stock_qty = (TextView) stocksCard.findViewById(R.id.distributor_stockcard_stock_qty);
		distributor_stockcard_stock_value = (TextView) stocksCard.findViewById(R.id.distributor_stockcard_stock_value);
		distributor_stockcard_out_of_stock = (TextView) stocksCard.findViewById(R.id.distributor_stockcard_out_of_stock);
		layoutNoasset = (LinearLayout) assetTrackingCard.findViewById(R.id.layoutNoasset);
		relAsset = (RelativeLayout) assetTrackingCard.findViewById(R.id.relasset);
		rvAssets = (RecyclerView) assetTrackingCard.findViewById(R.id.rvAssets);
		asset_pending = (TextView) assetTrackingCard.findViewById(R.id.asset_pending);
		asset_deployed = (TextView) assetTrackingCard.findViewById(R.id.asset_deployed);
		asset_pending_deployment = (TextView) assetTrackingCard.findViewById(R.id.asset_pending_deployment);
		asset_draft_deployment = (TextView) assetTrackingCard.findViewById(R.id.asset_draft_deployment);
		deployed_asset_label = (TextView) assetTrackingCard.findViewById(R.id.deployed_asset_label);
		asset_overdue = (TextView) assetTrackingCard.findViewById(R.id.asset_overdue);
		asset_pending_review = (TextView) assetTrackingCard.findViewById(R.id.asset_pending_review);
		asset_activity = (TextView) assetTrackingCard.findViewById(R.id.asset_activity);
		viewAllAssets = (TextView) assetTrackingCard.findViewById(R.id.viewAllAssets);
		asset_activity_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.asset_activity_lyt);
		asset_overdue_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.asset_overdue_lyt);
		asset_pending_review_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.asset_pending_review_lyt);
		pending_deployment_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.pending_deployment_lyt);
		draft_deployment_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.draft_deployment_lyt);
		new_request_asset_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.new_request_asset_lyt);
		unverified_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.unverified_lyt);
		asset_confirmed_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.asset_confirmed_lyt);
		asset_installation_lyt = (LinearLayout) assetTrackingCard.findViewById(R.id.asset_installation_lyt);
		txvUnverified = (TextView) assetTrackingCard.findViewById(R.id.txvUnverified);
		assetConfirmedTxt = (TextView) assetTrackingCard.findViewById(R.id.assetConfirmedTxt);
		assetInstallationTxt = (TextView) assetTrackingCard.findViewById(R.id.assetInstallationTxt);
		rvRewards = (RecyclerView) rewardsCard.findViewById(R.id.rvRewards);
		rvProductionOrders = (RecyclerView) purchaseOrderCard.findViewById(R.id.rvProductionOrder);
		visitTimeSpentLayout = (LinearLayout) viewmain.findViewById(R.id.visitTimeSpentLayout);
		visitTimeSpent = (TextView) viewmain.findViewById(R.id.visitTimeSpent);
		// Both fonts are loaded from the app's assets, and createFromAsset throws if the file is
		// absent. New Typeface objects are created on every view creation.
		Typeface semiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
		Typeface bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
		tvSequenceNo.setTypeface(bold);
		tvRetailerClass.setTypeface(bold);
		tvOutletType.setTypeface(bold);
		tvDistance.setTypeface(bold);
		tvRetailerAddress.setTypeface(semiBold);
		tvProgramType.setTypeface(bold);
		tvTarget.setTypeface(bold);
		tvAvgOrder.setTypeface(bold);
		tvAvgSKU.setTypeface(bold);
		tvGrowth.setTypeface(bold);
		tvTargetText.setTypeface(semiBold);
		tvAvgOrderText.setTypeface(semiBold);
		tvAvgSKUText.setTypeface(semiBold);
		tvGrowthText.setTypeface(semiBold);
		tvViewAllSchmes.setTypeface(bold);
		tvViewAllOrders.setTypeface(bold);
		tvViewAllDemos.setTypeface(bold);
		tvViewAllStocks.setTypeface(bold);
		tvViewAllPayments.setTypeface(bold);
		btnOutletType.setTypeface(bold);
		tvContact.setTypeface(semiBold);
		tvPhone.setTypeface(semiBold);
		requestsTypeList = (LinearLayout) requestCard.findViewById(R.id.requestsTypeList);
		orderHeading.setText(LabelConfigModel.SecondaryOrderHeading);
		// Potential is hidden by either simple UI or no sales, while growth is hidden only by no
		// sales. Both read the flag again rather than using no_sales, so the results agree only
		// while IsInstalled returns the same answer.
		if(ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext) || ModulesConfig.IsInstalled("feature_no_sales", mContext)) {
			layoutPotential.setVisibility(View.GONE);
		}
		if(ModulesConfig.IsInstalled("feature_no_sales", mContext)) {
			growthLayout.setVisibility(View.GONE);
		}
		// LoadData is posted to the view's message queue, so it runs after onCreateView has
		// returned the view and every field above has been bound. Calling it directly here would
		// run before the view is attached.
		viewmain.post(new Runnable() {
			@Override
			public void run() {
				LoadData(mainbundle);
			}
		});
		closeButton.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				endCallVirtualCall();
			}
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renroza.salesdiary.LOCATION_UPDATED");
		// Refreshes the distance to the outlet whenever a new location fix arrives
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle locationBundle = intent.getExtras();
				// containsKey only guards a missing key. The update fires for any status string
				// that contains "location_updated", not only an exact match.
				if(locationBundle != null && locationBundle.containsKey("status") && locationBundle.getString("status").contains("location_updated")) {
					try {
						// Uses whatever partner coordinates are stored when the broadcast arrives.
						// Before they are set, both are 0.0.
						updateDistanceDisplay(partner_latitude, partner_longitude, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// The flags overload of registerReceiver is used only from API 26 (O). Newer platform
		// targets require an explicit exported or not-exported flag for receivers of app
		// broadcasts. Older versions use the plain overload.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
		else
			mContext.registerReceiver(receiver, intentFilter);

		reminder_date.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				ShowDatePicker();
			}
		});
		reminder_time.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				ShowTimePicker();
			}
		});
		return viewmain;
	}

	@Override
	public void onDestroyView() {
		if(receiver != null) {
			// Must be unregistered on the same context it was registered on (mContext). Nulling
			// the field stops a second onDestroyView from unregistering again, which would throw
			// IllegalArgumentException.
			mContext.unregisterReceiver(receiver);
			receiver = null;
		}
		if(callProgressReceiver != null) {
			// Unregistered through the application context, so it has to have been registered
			// there. Unregistering a receiver that a context does not hold throws
			// IllegalArgumentException.
			mContext.getApplicationContext().unregisterReceiver(callProgressReceiver);
			callProgressReceiver = null;
		}
		if(timer != null) {
			// cancel stops future runs and purge drops cancelled tasks from the queue. Nulling the
			// field makes a repeated call skip this block.
			timer.cancel();
			timer.purge();
			timer = null;
		}
		// Cleanup runs before the superclass call so that the receivers and timer are released
		// while the fragment's context is still held.
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}



	/**
	 * Decides whether a back press may leave the screen. It returns true when the press is
	 * consumed and the user stays, and false when back navigation may go ahead. It returns false
	 * when neither check-in feature applies, when the user is not checked in, and when any
	 * exception is thrown inside.
	 */
	private boolean CheckOutOnBackPress() {
		// Set before any check, so it stays true even when the method returns false or throws.
		// Nothing in this class resets it.
		onBackPressed = true;
		try {
			// Automatic check-in takes priority and never asks the user. It checks out at once and
			// keeps the user on the screen only if the checkout reports failure.
			if(ModulesConfig.IsInstalled("feature_automatic_check_in", mContext) && isCheckedIn) {
				if(!retailerCheckOut(true, true))
					return true;
				else
					return false;
			} else if(ModulesConfig.IsInstalled("feature_retailer_checkin", mContext) && allowActivity && isCheckedIn) {
				// The distance check is skipped when either outlet coordinate is exactly 0, which
				// is the field default before a location is known, or when feature_ignore_distance
				// is on. Otherwise the user is "near" when the distance is not greater than
				// _CheckinDistance. A distance exactly equal to the limit, or NaN, counts as near,
				// because the test is !(d > limit). Longitude is passed before latitude here.
				if(partner_latitude == 0 || partner_longitude == 0 || ModulesConfig.IsInstalled("feature_ignore_distance", mContext) || !(MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude) > LocationTracker._CheckinDistance)) {
					// A running virtual call is ended instead of prompting. The press is always
					// consumed, so the user stays on this screen.
					if(isVirtualCall) {
						endCallVirtualCall();
						return true;
					} else {
						// The dialog is asynchronous, so the method has already returned true
						// before either button runs. Navigation therefore happens only inside the
						// listeners.
						BaseFragment.ShowAlertDialog(mContext, "Check Out?", "Do you want to check out before going back?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismissWithAnimation();
								// After a successful checkout, the screen navigates back only when
								// module_visits is not installed. With that module the user stays
								// here. A failed checkout also keeps the user here.
								if(retailerCheckOut(true, true)) {
									if(!ModulesConfig.IsInstalled("module_visits", mContext))
										navigateOnBackPress();
								}
							}
						}, "No", new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismissWithAnimation();
								// Declining still leaves the screen; the user simply stays checked
								// in.
								navigateOnBackPress();
							}
						});
						return true;
					}
				} else {
					// Outside the check-in distance, the user is not asked. Checkout is attempted
					// directly, and a failed checkout blocks the back press.
					if(!retailerCheckOut(true, true))
						return true;
					else
						return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including one from the location tracker, ends here. The method then
			// falls through to return false, so back navigation still proceeds after the toast.
			Toast.makeText(getActivity(), "Failed to Check out, Kindly check outlet location!!!", Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}
