package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.requests.RequestAdapter;
import com.renroza.salesdiary.retailer.ComplaintAdapter;
import com.renroza.salesdiary.retailer.MarketAssessmentAdapter;
import com.renroza.salesdiary.retailer.MultiSchemesAdapter;
import com.renroza.salesdiary.retailer.SchemesAdapter;
import com.renroza.salesdiary.retailer.ShelfAdapter;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yalantis.phoenix.PullToRefreshView;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Fragment for one distributor's screen, loaded from the "id" argument; it also receives location
 * picks through LocationPicker.LocationPickerListener.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {

    Bundle bundle;
    ViewGroup viewGroup;
    View viewmain;
    OEDataRow distributorRow;
    Bundle mainbundle;
    List<OEDataRow> apis;
    LayoutInflater layoutInflater;
    boolean feature_contact_edit;
    Context context;
    /**
     * Both coordinates start at 0.0; lng is given the same boxed value as lat.
     */
    Double lat = 0.0, lng = lat;
    int zone_id = 0, area_id = 0;
    RelativeLayout contactLayout;
    LinearLayout distributorActionSequenceLayout;
    TextView addNewBillingAddress;
    RelativeLayout relClockIn, relClockOut;
    Button btnClockIn, btnClockOut;
    private Button startVisit;
    /**
     * starting_date starts as null, while the other three time strings start empty.
     */
    String starting_date, currentTime = "", create_time = "", end_time = "";
    int beat_plan_id = 0;
    LinearLayout visitsLayout;
    int beat_schedule_id = 0;
    int partner_id;
    double partner_latitude;
    double partner_longitude;
    int activeVisitID = 0;
    TextView visitDuration;
    private LinearLayout mapDistLayout, mappedDistributors;
    TextView tvAchievedPercentage;

    LinearLayout billingAddressLayout, shippingAddressLayout;

    LinearLayout priceListIDLayout, sec_priceListIDLayout;
    LinearLayout otherDetailsDataLayout;
    LinearLayout layoutScheme, layoutNoSchemes, layoutMultiScheme, layoutNoMultiSchemes;
    LinearLayout containerLyt, meetsDetailLayout;
    String outBalance;
    private SchemesAdapter mSchemesAdapter;
    private MultiSchemesAdapter mMultiSchemesAdapter;
    private LinearLayoutManager mSchmesLayoutManager;
    private LinearLayoutManager mMultiSchmesLayoutManager;
    private RequestAdapter mRequestAdapter;
    ComplaintAdapter mComplaintAdapter;
    boolean uv = false;
    TextView oubalancetext;
    boolean analysisAvailable = false;

    TextView stocksStatus;
    TextView kycStatus;
    TextView paymentsStatus;
    TextView poStatus;
    LinearLayout stockDetailLayout;
    LinearLayout invoiceDetailLayout;
    LinearLayout primaryOrderDetailLayout;
    LinearLayout requestDetailLayout;
    boolean stockCompleted;
    boolean surveyCompleted;
    boolean schemeCompleted;
    boolean paymentCompleted;
    boolean poCompleted;
    boolean shelfCompleted;
    boolean complaintCompleted;
    TextView txvUnverified;

    TextView tvAchievementText;
    TextView tvMonthlyTargetText;

    private RoundCornerProgressBar progressPC;

    private ImageView ivRetailerBanner;

    private TextView inactiveLabel;
    LinearLayout oustandingLyt, creditLimitLyt;
    private JSONObject analysisJson;
    TextView tvDistributorType;

    HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();
    TextView distributorName;

    /**
     * Stays 0 until onCreate reads an "id" argument.
     */
    private int distributorID = 0;
    private int pricelist_id = 0;
    /**
     * An empty row rather than null, so it can be read before a price list is chosen.
     */
    private OEDataRow pricelist_row = new OEDataRow();
    private ArrayList<OEDataRow> availablePriceLists;
    private PullToRefreshView mPullToRefreshView;

    private VisitsAdapter visitsAdapter;
    PrimaryOrderAdapter mPrimaryOrderAdapter;
    ShelfAdapter mShelfAdapter;
    StockAdapter mStockAdapter;
    MarketAssessmentAdapter mkycAdapter;
    MarketAssessmentAdapter mIntelligenceAdapter;
    TextView multiSchemeStepCount;
    TextView shelfCardName;
    TextView stockAuditStepCount;
    TextView primaryOrderStepCount;
    TextView marketIntelligenceStatus;
    View primaryPaymentCard, multiBillSchemesCard, primaryOrderCard, meetCard, requestCard, schemesCard;
    TextView requestStepCount;
    TextView retailAuditLabel;
    private TextView lastCompalaintTime;
    private TextView lastMarketIntelligenceTime;
    private TextView lastStockTime;
    private TextView lastShelfTime;
    private TextView lastPaymentTime;
    private TextView lastPrimaryOrderTime;
    private TextView lastkycTime;
    View stockAvailCard, invoiceCard, shelfAnalysisCard, assetTrackingCard, stockAuditCard, kycCard, complaintsCard,
            marketIntelligenceCard;

    TextView stockAvailStepCount;
    TextView stockAvailStatus;
    TextView assetTrackingLabel;
    TextView assetStepCount;
    TextView assetStatus;
    TextView invoicesStepCount;

    LinearLayout audit_lyt;
    LinearLayout layoutkyc;
    LinearLayout layoutDistance;
    LinearLayout layout_lastCheckin;
    LinearLayout pending_deployment_lyt;
    LinearLayout new_request_asset_lyt;
    LinearLayout monthly_target_lyt;
    LinearLayout asset_overdue_lyt;
    LinearLayout asset_activity_lyt;
    LinearLayout unverified_lyt;
    LinearLayout asset_pending_review_lyt;
    LinearLayout out_of_stock_lyt;
    LinearLayout alertsCard;
    TextView asset_pending;
    TextView asset_pending_deployment;
    TextView asset_activity;
    TextView asset_pending_review;

    TextView asset_overdue;
    TextView distributor_stockcard_stock_qty;
    TextView distributor_stockcard_stock_value;
    TextView distributor_stockcard_out_of_stock;
    TextView lastVisitTV;
    TextView nextActionPlan;
    TextView asset_deployed;
    TextView deployed_asset_label;
    FloatingActionButton fabDistributorEdit;
    LinearLayout stockAuditDetailsLayout;
    LinearLayout shelfDetailLayout;
    LinearLayout stockAvailDetailLayout;

    TextView sec_priceListID;
    TextView tvCreditsAvailable;
    LinearLayout layoutPotential;
    LinearLayout visitTimeSpentLayout;
    LinearLayout layoutTimeSpent;
    LinearLayout btnViewAnalysis;
    TextView addNewShippingAddress;

    LinearLayout layoutPayments, layoutNoPayments;
    boolean isCheckedIn = false;

    LinearLayout layoutStocksNew;

    LinearLayout analysisLyt;

    ArrayList<Object> mandatoryChecks;
    boolean assetCompleted;

    LinearLayout actionPlanLayout;
    LinearLayout assetDetailLayout;
    LinearLayout billingAddresses;
    LinearLayout shippingAddresses;
    LinearLayout collectPaymentLyt;
    LinearLayout complaintsDetailLayout;
    LinearLayout historyAuditLayout;
    LinearLayout lastVisitLayout;
    LinearLayout layoutInfluencers;
    LinearLayout layoutIntelligence;
    LinearLayout layoutNoasset;
    LinearLayout layoutPC;
    LinearLayout requestsTypeList;
    RelativeLayout relAsset;
    TextView code;
    TextView contactName;
    TextView contactView;
    TextView distributorAddress;
    TextView distributorClass;
    TextView gstID;
    TextView gstLabel;
    TextView upiID;
    TextView mobileNumber;
    TextView emailID;
    TextView priceListID;
    TextView salesMan;
    TextView deliveryBoy;
    TextView nextVisitTV;
    TextView turnOver;
    TextView storageArea;
    TextView shopSpace;
    TextView vehicles;
    TextView experience;
    TextView selfInvestmentAnswer;
    TextView totalInvestmentCapacityAnswer;
    TextView borrowedInvestmentAnswer;
    TextView expectedROIAnswer;
    TextView printerAnswer;
    TextView internetAnswer;
    TextView smartPhoneAnswer;
    TextView licenceNumberAnswer;
    TextView reasonsForJoiningAnswer;
    TextView complaintsStatus;
    TextView complaintsStepCount;
    TextView kycStepCount;
    TextView lastAssetTime;
    TextView meetStepCount;
    TextView noMeetsLayout;
    TextView paymentStepCount;
    TextView schemeStepCount;
    TextView shelfAnalysisStepCount;
    TextView shelfStatus;
    TextView stockAuditStatus;
    TextView stocksStepCount;
    TextView surveyStepCount;
    TextView tvClockIn;
    TextView tvClockOut;
    TextView tvContact;
    TextView tvCreditLimit;
    TextView tvDistance;
    TextView tvLastupdated;
    TextView tvOutStandingAmount;
    TextView tvOutstanding;
    TextView tvTimeSpent;
    TextView tvlastCheckinTime;
    TextView viewAllAssets;
    TextView viewVisits;
    TextView visitTimeSpent;
    ImageView verified;
    View stocksCard;
    LinearLayoutManager mComplaintLayoutManager;
    LinearLayoutManager mIntelligenceLayoutManager;
    LinearLayoutManager mPrimaryOrderLayoutManager;
    LinearLayoutManager mShelfLayoutManager;
    LinearLayoutManager mStockLayoutManager;
    LinearLayoutManager mkycLayoutManager;
    RecyclerView rvAssets;
    RecyclerView rvAuditHistory;
    RecyclerView rvComplaints;
    RecyclerView rvIntelligence;
    RecyclerView rvInvoices;
    RecyclerView rvMeets;
    RecyclerView rvMultiBillSchemes;
    RecyclerView rvNewStockAudit;
    RecyclerView rvPayments;
    RecyclerView rvPrimaryOrder;
    RecyclerView rvRequest;
    RecyclerView rvSchemes;
    RecyclerView rvShelf;
    RecyclerView rvStockAudit;
    RecyclerView rvStocks;
    RecyclerView rvkyc;
    RecyclerView visitsRV;

    /**
     * Reads the fragment arguments: "id" is required, and "beat_schedule_id" and "beat_plan_id"
     * are optional and default to 0. Problems are shown as toasts and do not stop creation, so
     * later code may find distributorRow null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        bundle = getArguments();
        // With no arguments at all, nothing is loaded: distributorID and beat_schedule_id stay 0,
        // and uv keeps its initial false.
        if (bundle != null) {
            if (bundle.containsKey("id")) {
                try {
                    // This is set before the lookup, so if the lookup throws, distributorID still
                    // holds the id while distributorRow stays null.
                    distributorID = bundle.getInt("id");
                    distributorRow = db(getActivity()).select(bundle.getInt("id"));
                    // Each coordinate is read only if the row has that field; otherwise it stays
                    // 0.0.
                    if (distributorRow.hasField("partner_latitude"))
                        partner_latitude = (distributorRow.getDouble("partner_latitude"));
                    if (distributorRow.hasField("partner_longitude"))
                        partner_longitude = (distributorRow.getDouble("partner_longitude"));
                    // This is set only after the lookup and coordinate reads succeed, so after an
                    // exception partner_id stays 0 even though distributorID is set.
                    partner_id = bundle.getInt("id");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Failed to get distributor", Toast.LENGTH_SHORT).show();
                }

            } else {
                // Without "id", distributorRow stays null and distributorID stays 0; the beat
                // arguments below are still read.
                Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
                aLog.error("Distributor ID not passed in bundle");
            }
            // An explicit 0 in the bundle and a missing key both give 0, which is treated as no
            // schedule below.
            if (bundle.containsKey("beat_schedule_id")) {
                beat_schedule_id = bundle.getInt("beat_schedule_id");
            }
            // Without a beat schedule the visit is unplanned
            if (beat_schedule_id != 0) {
                uv = false;
            } else {
                uv = true;
            }
            // Read independently of beat_schedule_id, so a plan id can be present on a visit
            // marked unplanned.
            if (bundle.containsKey("beat_plan_id")) {
                beat_plan_id = bundle.getInt("beat_plan_id");
            }
        }
        // Checked whether or not arguments were passed. It uses the inherited mContext rather than
        // getActivity().
        feature_contact_edit = ModulesConfig.IsInstalled("feature_contact_edit", mContext);
    }
}
