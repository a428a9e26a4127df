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
import android.os.Handler;
import androidx.activity.OnBackPressedCallback;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributorcontacts.DistributorContactsList;
import com.renroza.salesdiary.influencer.InfluencerList;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.visits.VisitsDB;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.device.ApplicationDB;
import java.util.Iterator;
import java.util.Objects;
import org.json.JSONArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import androidx.recyclerview.widget.GridLayoutManager;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisGridAdapter;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisRecyclerViewAdapter;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONException;
import android.database.Cursor;
import android.view.Gravity;
import android.widget.PopupWindow;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.payment.NewCollectPayment;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import android.content.DialogInterface;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import java.util.logging.Level;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistProductSelector;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.retailer.InvoicesAdapter;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.master.ApplicationActionDB;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import java.util.concurrent.TimeUnit;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.meets.MeetsListAdapter;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.retailer.RetailerStockAuditAdapter;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.PartnerAssetList;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import java.util.Map;
import android.widget.EditText;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.tracking.LocationFetchCallBack;
import com.renroza.salesdiary.distributorcontacts.DistributorContactService;
import android.os.AsyncTask;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.productcomplaint.ProductComplaintDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import in.renroza.base.utils.DrawerItem;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.util.ConnectivityHelper;

/**
 * Fragment for one distributor's screen, loaded from the "id" argument; it also receives location
 * picks through LocationPicker.LocationPickerListener.
 */
/**
 * Fragment that builds the distributor action screen: one main layout plus a set of separately
 * inflated action cards, with pull-to-refresh sync, contact and influencer shortcuts, and its own
 * back-press handling.
 */
/**
 * Fragment that shows a distributor's analysis sections and an optional button for the sub
 * analysis. Both are driven by config_json in the first ApplicationDB row.
 */
/**
 * Fragment that builds a distributor's analysis screen from analysisJson. Each top-level key
 * becomes one section card in containerLyt, and its view_mode picks how the card is drawn. Values
 * come from dataMap, which is keyed by api name.
 */
/**
 * Distributor detail page. It shows profile, addresses, targets, orders, payments, check-in state
 * and visits. It also receives location-picker callbacks.
 */
/**
 * Distributor screen that handles check-in and check-out against the distributor's saved location,
 * and shows pricelists, complaints and stock for that distributor.
 */
/**
 * Fragment for a distributor's tabs: primary orders, schemes, multi-bill schemes, payments, shelf,
 * KYC, intelligence and invoices. Each list scrolls horizontally inside the page.
 */
/**
 * Fragment that builds the ordered list of distributor action cards, numbers them as steps and
 * shows a completed, incomplete or optional status on each.
 */
/**
 * Distributor screen that sets and views the partner location, starts supplier visits and
 * refreshes after sync broadcasts.
 */
/**
 * Fragment for distributor actions: a price list popup, a horizontal list of the distributor's
 * meets and a horizontal list of stock audits.
 */
/**
 * Fragment showing one supplier's assets, stock audits, alerts and change requests. distributorID,
 * distributorRow and the bundle field must be set before the loaders run. Every query filters on
 * distributorID, so leaving it at 0 gives empty counts rather than an error.
 */
/**
 * Fragment showing actions for one distributor. distributorID limits the visit query, and
 * distributorRow gives the parent id for new contacts.
 */
/**
 * Fragment for a single distributor that loads its questionnaires, schemes, multi-bill schemes and
 * change requests through background tasks, and updates its location. The tasks read
 * distributorRow and distributorID, so both must be set before any task starts.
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
    /**
     * Zero means no zone or area has been resolved yet. UpdateLocation sets both and they keep
     * their values across later runs.
     */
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
    /**
     * create_time and end_time are not reset when renderPage starts. If the check-in queries find
     * no row, they keep whatever the previous render read.
     */
    String starting_date, currentTime = "", create_time = "", end_time = "";
    /**
     * Zero means no beat plan, schedule or visit. These values are passed unchanged to the
     * adapters and bundles.
     */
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
    //schemes
    private SchemesAdapter mSchemesAdapter;
    //multi bill schemes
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
    /**
     * Each flag is set only when its loader finds a recent enough entry, and no loader here ever
     * sets one back to false.
     */
    boolean complaintCompleted;
    TextView txvUnverified;

    TextView tvAchievementText;
    TextView tvMonthlyTargetText;

    private RoundCornerProgressBar progressPC;

    private ImageView ivRetailerBanner;

    private TextView inactiveLabel;
    LinearLayout oustandingLyt, creditLimitLyt;
    /**
     * Each value is a section config: view_mode, optional label/redirection/link_json, and usually
     * an "api" plus a "data" array of entries that name a "key" inside a row's analysis_data.
     */
    private JSONObject analysisJson;
    TextView tvDistributorType;

    /**
     * Maps each api string to the rows fetched for it. It is replaced as a whole by each download.
     */
    /**
     * Most modes read only the first row of a list. Multigrid and multi_donut_graph walk every
     * row, and multi_donut_graph lets the user pick a row through its spinner.
     */
    HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();
    TextView distributorName;

    /**
     * Stays 0 until onCreate reads an "id" argument.
     */
    /**
     * Used both as the res_id filter for the last-updated report query and as the last argument of
     * every click redirection. It stays 0 unless set elsewhere.
     */
    /**
     * distributorID stays 0 unless set elsewhere. At 0, the recommendation check is skipped and
     * every id-based query here matches nothing.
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
    /**
     * isCheckedIn is recomputed by the check-in block on every render and passed to VisitsAdapter.
     */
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
    //payment tab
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
    //Intelligence
    RecyclerView rvIntelligence;
    RecyclerView rvInvoices;
    RecyclerView rvMeets;
    RecyclerView rvMultiBillSchemes;
    RecyclerView rvNewStockAudit;
    RecyclerView rvPayments;
    RecyclerView rvPrimaryOrder;
    RecyclerView rvRequest;
    RecyclerView rvSchemes;
    //shelf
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
        int month = calendar.get(Calendar.MONTH) + 1;

        String montString = month >= 10 ? "" + month : "0" + month;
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

    /**
     * Builds the deduplicated api list from distributor_main_analysis, shows or hides the sub
     * analysis button and the analysis layout, and starts a sync or a load. If ApplicationDB has
     * no rows or no config_json, both views are hidden and nothing is loaded.
     */
    private void RenderAnalysis() throws Exception {
        // Reset first so the visibility decision further down reflects only the current config.
        // Either a non-empty main or a non-empty sub analysis sets it true.
        analysisAvailable = false;
        List<OEDataRow> rows = new ApplicationDB(mContext).select();
        if (rows.size() > 0 && rows.get(0).hasField("config_json")) {
            if (rows.get(0).getJSON("config_json").has("distributor_main_analysis")) {
                analysisJson = rows.get(0).getJSON("config_json").getJSONObject("distributor_main_analysis");
                if (analysisJson.length() > 0) {
                    analysisAvailable = true;
                    apis = new ArrayList<>();
                    // Each entry either names one "api" or holds a "data" array of entries that
                    // each may name one. When both are present, "api" wins and "data" is ignored.
                    Iterator iterator = analysisJson.keys();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject obj = analysisJson.getJSONObject(key);
                        if (obj.has("api")) {
                            OEDataRow r = new OEDataRow();
                            r.put("api", obj.getString("api"));
                            // The custom flag is stored only when it is true. A row without it is
                            // fetched through FetchAnalysisData instead of
                            // FetchCustomAnalysisData.
                            if (obj.has("custom") && obj.getBoolean("custom")){
                                r.put("custom",true);
                            }
                            boolean apiExists = false;

                            // Check if the API already exists in the apis list
                            for (OEDataRow existingRow : apis) {
                                // Duplicates are matched on the api string alone, so the first
                                // occurrence wins. If "a" appears first without custom and later
                                // with custom:true, the stored row stays non-custom.
                                if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                    apiExists = true;
                                    break;
                                }
                            }

                            if (!apiExists) {
                                apis.add(r);
                            }

                        } else if (obj.has("data")) {
                            JSONArray data = obj.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                if (data.getJSONObject(i).has("api")) {
                                    OEDataRow r = new OEDataRow();
                                    r.put("api", data.getJSONObject(i).getString("api"));
                                    if (data.getJSONObject(i).has("custom") && data.getJSONObject(i).getBoolean("custom")){
                                        r.put("custom",true);
                                    }
                                    boolean apiExists = false;

                                    // Check if the API already exists in the apis list
                                    for (OEDataRow existingRow : apis) {
                                        if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                            apiExists = true;
                                            break;
                                        }
                                    }

                                    if (!apiExists) {
                                        apis.add(r);
                                    }
                                }
                            }

                        }
                    }
                }
                // Either download in the background and then load, or load directly from the
                // existing dataMap after a 100 ms delay on the view's queue.
                if (checkSyncRequired()) {
                    syncData(mContext, 0, 0);
                } else {
                    viewmain.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LoadAnalysis();
                            } catch (Exception e) {
                                // This runs on the UI thread, so any failure in LoadAnalysis is
                                // rethrown unchecked and is not handled here.
                                throw new RuntimeException(e);
                            }
                        }
                    }, 100);
                }

            }
        }

        if (rows.size() > 0 && rows.get(0).hasField("config_json")) {
            if (rows.get(0).getJSON("config_json").has("distributor_sub_analysis")) {
                // This overwrites the field that held the main analysis config. The field keeps
                // the sub config until it is assigned again below.
                analysisJson = rows.get(0).getJSON("config_json").getJSONObject("distributor_sub_analysis");

                if (analysisJson.length() > 0) {
                    btnViewAnalysis.setVisibility(View.VISIBLE);
                    analysisAvailable = true;
                    OEDataRow aRow = new OEDataRow();
                    aRow.put("link_json", "distributor_sub_analysis");
                    // The month period, zero team and user ids, and this distributor are bound to
                    // the button's click.
                    CustomAnalysisPage.AddclickRedirection(btnViewAnalysis,"custom", aRow, mContext, JcPeriodDB.getMonthPeriodId(mContext), 0,0,null, distributorID);
                } else {
                    btnViewAnalysis.setVisibility(View.GONE);
                }
            } else {
                btnViewAnalysis.setVisibility(View.GONE);
            }
        } else {
            btnViewAnalysis.setVisibility(View.GONE);
        }

        if (analysisAvailable) {
            analysisLyt.setVisibility(View.VISIBLE);
        } else {
            analysisLyt.setVisibility(View.GONE);
        }

        if (rows.size() > 0 && rows.get(0).hasField("config_json")) {
            if (rows.get(0).getJSON("config_json").has("distributor_main_analysis")) {
                analysisJson = rows.get(0).getJSON("config_json").getJSONObject("distributor_main_analysis");
                if (analysisJson.length() > 0) {
                    apis = new ArrayList<>();
                    Iterator iterator = analysisJson.keys();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject obj = analysisJson.getJSONObject(key);
                        if (obj.has("api")) {
                            OEDataRow r = new OEDataRow();
                            r.put("api", obj.getString("api"));
                            if (obj.has("custom") && obj.getBoolean("custom")){
                                r.put("custom",true);
                            }
                            boolean apiExists = false;

                            // Check if the API already exists in the apis list
                            for (OEDataRow existingRow : apis) {
                                if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                    apiExists = true;
                                    break;
                                }
                            }

                            if (!apiExists) {
                                apis.add(r);
                            }

                        } else if (obj.has("data")) {
                            JSONArray data = obj.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                if (data.getJSONObject(i).has("api")) {
                                    OEDataRow r = new OEDataRow();
                                    r.put("api", data.getJSONObject(i).getString("api"));
                                    if (data.getJSONObject(i).has("custom") && data.getJSONObject(i).getBoolean("custom")){
                                        r.put("custom",true);
                                    }
                                    boolean apiExists = false;

                                    // Check if the API already exists in the apis list
                                    for (OEDataRow existingRow : apis) {
                                        if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                            apiExists = true;
                                            break;
                                        }
                                    }

                                    if (!apiExists) {
                                        apis.add(r);
                                    }
                                }
                            }

                        }
                    }
                }

                if (checkSyncRequired()) {
                    syncData(mContext, 0, 0);
                } else {
                    viewmain.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LoadAnalysis();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }, 100);
                }

            }
        }

    }

    /**
     * The first callable downloads and the second loads the analysis. The teamid and userId values
     * are passed through to every fetch; RenderAnalysis passes 0 for both.
     */
    public void syncData(Context mContext, int teamid, int userId){
        PerformAsyncTask(mContext, "Syncing Analysis", new Callable<String>() {
            @Override
            public String call() throws Exception {
                downloadanalysisData(teamid, userId);
                return null;
            } }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                LoadAnalysis();
                return null;
            } });
    }

    private void downloadanalysisData(int teamid, int userId){
        // Replaces the whole dataMap. Because DownloadData catches its own exceptions, a failed
        // download leaves an empty or partly filled map rather than the previous one.
        dataMap = DownloadData(JcPeriodDB.getMonthPeriodId(mContext),mContext, teamid, userId, distributorID);
    }

    /**
     * Rebuilds the api list from the stored config on its own, so it can be called without a
     * fragment instance. It returns api to rows, and never returns null.
     */
    public static HashMap<String, List<OEDataRow>> DownloadData(Integer periodID, Context mContext, int teamid,int userId, int distributorID) {
        // Unboxing happens before the try block, so a null periodID throws NullPointerException to
        // the caller instead of returning an empty map.
        int period = periodID;
        HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();

        try {
            List<OEDataRow> apis = new ArrayList<>();
            JSONObject analysisJson = null;
            List<OEDataRow> rows = new ApplicationDB(mContext).select();
            if (rows.size() > 0 && rows.get(0).hasField("config_json")) {
                // There is no has() check here, so a config without distributor_main_analysis
                // throws JSONException. The catch turns that into an empty map.
                analysisJson = rows.get(0).getJSON("config_json").getJSONObject("distributor_main_analysis");

                if (analysisJson.length() > 0) {
                    Iterator iterator = analysisJson.keys();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject obj = analysisJson.getJSONObject(key);
                        if (obj.has("api")) {
                            OEDataRow r = new OEDataRow();
                            r.put("api", obj.getString("api"));
                            if (obj.has("custom") && obj.getBoolean("custom")){
                                r.put("custom",true);
                            }
                            boolean apiExists = false;

                            // Check if the API already exists in the apis list
                            for (OEDataRow existingRow : apis) {
                                if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                    apiExists = true;
                                    break;
                                }
                            }

                            if (!apiExists) {
                                apis.add(r);
                            }

                        } else if (obj.has("data")) {
                            JSONArray data = obj.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                if (data.getJSONObject(i).has("api")) {
                                    OEDataRow r = new OEDataRow();
                                    r.put("api", data.getJSONObject(i).getString("api"));
                                    if (data.getJSONObject(i).has("custom") && data.getJSONObject(i).getBoolean("custom")){
                                        r.put("custom",true);
                                    }
                                    boolean apiExists = false;

                                    // Check if the API already exists in the apis list
                                    for (OEDataRow existingRow : apis) {
                                        if (Objects.equals(existingRow.getString("api"), r.getString("api"))) {
                                            apiExists = true;
                                            break;
                                        }
                                    }

                                    if (!apiExists) {
                                        apis.add(r);
                                    }
                                }
                            }

                        }
                    }
                }
            }

            // An exception from a fetch inside the loop still returns the map, holding the apis
            // fetched before it.
            dataMap = new HashMap<>();

            for (OEDataRow row : apis) {
                // Call the API and get the response
                if(row.hasField("custom") && row.getBoolean("custom")){
                    // Rows marked custom go through the custom fetch; all others go through
                    // FetchAnalysisData. Both receive the same period, team, user and distributor.
                    List<OEDataRow> response = CustomAnalysisPage.FetchCustomAnalysisData(mContext, period, teamid, userId, row.getString("api"), distributorID);

                    // Because apis is deduplicated, each key is put once and no response is
                    // overwritten.
                    dataMap.put(row.getString("api"), response);
                } else {
                    List<OEDataRow> response = CustomAnalysisPage.FetchAnalysisData(mContext, period, teamid, userId, row.getString("api"), distributorID);
                    // Store the response in the HashMap with the API as the key
                    dataMap.put(row.getString("api"), response);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dataMap;
    }

    /**
     * Sets the "Updated ..." label from the newest report of the first api, then rebuilds every
     * section in the order analysisJson.keys() yields them. JSONException from a required key and
     * ParseException from the timestamp propagate out. Any section not yet added when one is
     * thrown is never shown.
     */
    private void LoadAnalysis() throws Exception {
        int monthPeriodId = JcPeriodDB.getMonthPeriodId(mContext);

        // With no apis the label is cleared and no report query runs.
        if (apis.size() > 0) {
            // Newest first, so get(0) is the latest report for this distributor and the first api.
            List<OEDataRow> reports = new ReportsDB(mContext).selectRaw("res_id = " + distributorID + " and type = '" + apis.get(0).getString("api") + "' ", " Order by create_time desc");
            if (reports.size() > 0 && reports.get(0).hasField("last_updated")) {
                Calendar cal = Calendar.getInstance();
                String updatetime = reports.get(0).getString("last_updated");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                // A timestamp that does not match the pattern throws ParseException out of the
                // whole load.
                Date startDate = sdf.parse(updatetime);
                cal.setTime(startDate);
                if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                    Date d1 = startDate;
                    Date d2 = new Date();
                    long diff = d2.getTime() - d1.getTime();
                    // Integer division truncates: 150,000 ms gives 2, shown as "2 minutes ago".
                    // Anything up to 59 minutes stays in minutes.
                    long diffMinutes = diff / (60 * 1000);
                    String time = "";
                    if (diffMinutes <= 59) {
                        time = (int) diffMinutes + " minutes ago";
                    } else {
                        // 7,500,000 ms is 125 minutes, which truncates to 2 and shows "2 hours
                        // ago".
                        long diffHours = diff / (60 * 60 * 1000);
                        diffHours = diffHours % 24;
                        // The singular form is used only for exactly 1.
                        time = diffHours == 1 ? (int) diffHours + " hour ago" : (int) diffHours + " hours ago";
                    }
                    tvLastupdated.setText("Updated " + time);
                } else {
                    // Reports not from today's day of month show an absolute day-month-year time
                    // with a 12-hour clock and AM/PM marker.
                    SimpleDateFormat sdfs = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                    String sdfDate = sdfs.format(startDate);
                    tvLastupdated.setText("Updated " + sdfDate);
                }
            } else {
                tvLastupdated.setText("");
            }
        } else {
            tvLastupdated.setText("");
        }

        // An empty config returns without clearing containerLyt, so sections from an earlier call
        // stay visible.
        if (analysisJson.length() > 0) {
            containerLyt.removeAllViews();
            Iterator<String> iterator = analysisJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject optionobj = analysisJson.getJSONObject(key);
                // A section without view_mode gets an empty mode, which matches no case, so it is
                // skipped without error.
                String apitype = "";
                if (optionobj.has("view_mode")) {
                    apitype = optionobj.getString("view_mode");
                }
                switch (apitype) {
                    case "grid":
                        View gridView = layoutInflater.inflate(R.layout.analysis_grid_layout, viewGroup, false);
                        TextView tvGridHeading = gridView.findViewById(R.id.tvGridHeading);
                        RecyclerView customAnalysisGrid = gridView.findViewById(R.id.customAnalysisGrid);
                        LinearLayout redirectionLyt = gridView.findViewById(R.id.redirectionLyt);
                        if (optionobj.has("label")) {
                            tvGridHeading.setText(optionobj.getString("label"));
                        }
                        // "data" is required for grid. A missing array throws and aborts the
                        // remaining sections.
                        JSONArray jArr = optionobj.getJSONArray("data");

                        // The link_json, when present, is passed wrapped in a row. Without it the
                        // redirection gets null.
                        if (optionobj.has("redirection")) {
                            if (optionobj.has("link_json")) {
                                OEDataRow rptObject = new OEDataRow();
                                rptObject.put("link_json", optionobj.getString("link_json"));
                                CustomAnalysisPage.AddclickRedirection(gridView, optionobj.getString("redirection"), rptObject, mContext, monthPeriodId, 0, 0, null, distributorID);
                            } else {
                                CustomAnalysisPage.AddclickRedirection(gridView, optionobj.getString("redirection"), null, mContext, monthPeriodId, 0, 0, null, distributorID);
                            }
                            redirectionLyt.setVisibility(View.VISIBLE);
                        } else {
                            redirectionLyt.setVisibility(View.GONE);
                        }
                        // Two sources: a section-level "api" reads every cell from that api's
                        // first row, and without it each entry names its own api.
                        List<OEDataRow> dropDownData = new ArrayList<>();
                        if (optionobj.has("api")) {
                            List<OEDataRow> tempObj = dataMap.get(optionobj.getString("api"));
                            // In this path the card is added only when the api's first row has
                            // analysis_data, so a grid with no data is not shown at all.
                            if (tempObj != null && tempObj.size() > 0 && tempObj.get(0).hasField("analysis_data") && tempObj.get(0).getJSON("analysis_data") != null) {
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject childjson = jArr.getJSONObject(i);
                                    // Every configured key must exist in analysis_data. getString
                                    // throws JSONException otherwise.
                                    String gridValue = tempObj.get(0).getJSON("analysis_data").getString(childjson.getString("key"));
                                    // The substring keeps the dot, so length above 3 means three
                                    // or more decimals. "12.345" gives ".345" (length 4) and is
                                    // rounded, while "12.34" is kept as stored.
                                    if (gridValue.contains(".") && gridValue.substring(gridValue.indexOf(".")).length() > 3) {
                                        gridValue = "" + MathHelper.roundConfig(gridValue);
                                    }
                                    String gridLabel = childjson.has("label") ? childjson.getString("label") : "";
                                    String gridlabelColour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                    String gridvalueColour = childjson.has("value_colour") ? childjson.getString("value_colour") : "";
                                    String gridvalueType = childjson.has("value_type") ? childjson.getString("value_type") : "";
                                    OEDataRow rptObject = new OEDataRow();
                                    rptObject.put("label", gridLabel);
                                    rptObject.put("label_colour", gridlabelColour);
                                    rptObject.put("value_colour", gridvalueColour);
                                    rptObject.put("value", gridValue);
                                    rptObject.put("value_type", gridvalueType);
                                    dropDownData.add(rptObject);
                                }
                                containerLyt.addView(gridView);
                            }
                        } else {
                            // Entries without their own "api", or whose api has no rows, are
                            // dropped. Values here are not rounded.
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject childjson = jArr.getJSONObject(i);
                                if (childjson.has("api")) {
                                    List<OEDataRow> tempObj = dataMap.get(childjson.getString("api"));
                                    if (tempObj != null && tempObj.size() > 0 && tempObj.get(0).getJSON("analysis_data") != null) {
                                        String gridValue = tempObj.get(0).getJSON("analysis_data").getString(childjson.getString("key"));
                                        String gridLabel = childjson.has("label") ? childjson.getString("label") : "";
                                        String gridlabelColour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                        String gridvalueColour = childjson.has("value_colour") ? childjson.getString("value_colour") : "";
                                        String gridvalueType = childjson.has("value_type") ? childjson.getString("value_type") : "";
                                        OEDataRow rptObject = new OEDataRow();
                                        rptObject.put("label", gridLabel);
                                        rptObject.put("label_colour", gridlabelColour);
                                        rptObject.put("value_colour", gridvalueColour);
                                        rptObject.put("value", gridValue);
                                        rptObject.put("value_type", gridvalueType);
                                        dropDownData.add(rptObject);
                                    }
                                }
                            }
                            // Added even when no entry found data, so the heading and an empty
                            // grid still show.
                            containerLyt.addView(gridView);
                        }
                        CustomAnalysisGridAdapter customAnalysisGridAdapter = new CustomAnalysisGridAdapter(mContext, dropDownData, false);
                        customAnalysisGrid.setAdapter(customAnalysisGridAdapter);
                        // Cells are laid out four per row.
                        customAnalysisGrid.setLayoutManager(new GridLayoutManager(mContext, 4));
                        customAnalysisGrid.setHasFixedSize(false);
                        customAnalysisGrid.setNestedScrollingEnabled(false);
                        customAnalysisGridAdapter.notifyDataSetChanged();
                        customAnalysisGridAdapter.setData(dropDownData);
                        break;
                    case "multigrid":
                        View multiLayout = layoutInflater.inflate(R.layout.analysis_multi_grid_layout, viewGroup, false);
                        TextView tvHeading = multiLayout.findViewById(R.id.tvHeading);
                        RecyclerView customAnalysisGrids = multiLayout.findViewById(R.id.customAnalysisGrid);
                        LinearLayout redirectionLayout = multiLayout.findViewById(R.id.redirectionLyt);
                        LinearLayout progressLyt = multiLayout.findViewById(R.id.progressLyt);
                        LinearLayout targetLyt = multiLayout.findViewById(R.id.targetLyt);
                        // Multigrid never shows the progress or target panels of its layout.
                        progressLyt.setVisibility(View.GONE);
                        targetLyt.setVisibility(View.GONE);
                        if (optionobj.has("label")) {
                            tvHeading.setText(optionobj.getString("label"));
                        }
                        if (optionobj.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(multiLayout, optionobj.getString("redirection"), null, mContext, monthPeriodId, 0, 0, null, distributorID);
                            redirectionLayout.setVisibility(View.VISIBLE);
                        } else {
                            redirectionLayout.setVisibility(View.GONE);
                        }
                        JSONArray multiJsonArr = optionobj.getJSONArray("data");
                        LinkedHashMap<String, List<OEDataRow>> multiRecyclerData = new LinkedHashMap<>();
                        // "api" is required here. getString throws if it is absent.
                        List<OEDataRow> multiGridDataRows = dataMap.get(optionobj.getString("api"));
                        if (multiGridDataRows != null && multiGridDataRows.size() > 0 && multiGridDataRows.get(0).hasField("analysis_data") && multiGridDataRows.get(0).getJSON("analysis_data") != null) {
                            // Each data row becomes one group. The row checks below apply per row,
                            // so a null row or one without analysis_data gives an empty group.
                            for (OEDataRow row : multiGridDataRows) {
                                List<OEDataRow> dropDownData_inner = new ArrayList<>();
                                String multigridHeading = "";
                                for (int i = 0; i < multiJsonArr.length(); i++) {
                                    JSONObject childjson = multiJsonArr.getJSONObject(i);
                                    if (row != null && row.hasField("analysis_data") && row.getJSON("analysis_data") != null) {
                                        String gridValue = row.getJSON("analysis_data").getString(childjson.getString("key"));
                                        String gridLabel = childjson.has("label") ? childjson.getString("label") : "";
                                        String gridlabelColour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                        String gridvalueColour = childjson.has("value_colour") ? childjson.getString("value_colour") : "";
                                        String gridvalueType = childjson.has("value_type") ? childjson.getString("value_type") : "";
                                        // An entry mapped to "heading" titles the group and is not
                                        // drawn as a cell.
                                        if (childjson.has("mapping_key") && Objects.equals(childjson.getString("mapping_key"), "heading")) {
                                            multigridHeading = gridValue;
                                        } else {
                                            String mapping_key = "";
                                            if (childjson.has("mapping_key")) {
                                                mapping_key = childjson.getString("mapping_key");
                                            }
                                            OEDataRow rptObject = new OEDataRow();
                                            rptObject.put("label", gridLabel);
                                            rptObject.put("label_colour", gridlabelColour);
                                            rptObject.put("value_colour", gridvalueColour);
                                            rptObject.put("mapping_key", mapping_key);
                                            rptObject.put("value", gridValue);
                                            rptObject.put("value_type", gridvalueType);
                                            dropDownData_inner.add(rptObject);
                                        }
                                    }
                                }
                                // LinkedHashMap keeps rows in order. Rows sharing a heading
                                // replace the earlier group's cells but keep its first position.
                                // Rows with no heading entry share the key "".
                                multiRecyclerData.put(multigridHeading, dropDownData_inner);
                            }
                            CustomAnalysisRecyclerViewAdapter customAnalysisRecyclerViewAdapter = new CustomAnalysisRecyclerViewAdapter(mContext, multiRecyclerData, null, "", monthPeriodId, 0, 0);
                            customAnalysisGrids.setAdapter(customAnalysisRecyclerViewAdapter);
                            customAnalysisGrids.setLayoutManager(new LinearLayoutManager(mContext));
                            customAnalysisGrids.setHasFixedSize(false);
                            customAnalysisGrids.setNestedScrollingEnabled(false);
                            customAnalysisRecyclerViewAdapter.notifyDataSetChanged();
                            customAnalysisRecyclerViewAdapter.setData(multiRecyclerData);
                            // The card is added only when the api has data.
                            containerLyt.addView(multiLayout);
                        }

                        break;
                    case "single":
                        View singleView = layoutInflater.inflate(R.layout.analysis_single_layout, viewGroup, false);
                        TextView tvlabel_single = singleView.findViewById(R.id.singleLabel);
                        TextView tvvalue_single = singleView.findViewById(R.id.singleValue);
                        // Unlike grid, a redirection here always receives a row, empty when there
                        // is no link_json.
                        if (optionobj.has("redirection")) {
                            OEDataRow rptObject = new OEDataRow();
                            if (optionobj.has("link_json")) {
                                rptObject.put("link_json", optionobj.getString("link_json"));
                            }
                            CustomAnalysisPage.AddclickRedirection(singleView, optionobj.getString("redirection"), rptObject, mContext, monthPeriodId, 0, 0, null, distributorID);
                        }
                        // "api" and, when data exists, "key" are required. A missing one throws.
                        List<OEDataRow> tempObj = dataMap.get(optionobj.getString("api"));
                        if (tempObj != null && tempObj.size() > 0 && tempObj.get(0).hasField("analysis_data") && tempObj.get(0).getJSON("analysis_data") != null) {
                            String single_value = tempObj.get(0).getJSON("analysis_data").getString(optionobj.getString("key"));
                            // Same rounding rule as the grid: three or more decimals trigger
                            // MathHelper.roundConfig.
                            if (single_value.contains(".") && single_value.substring(single_value.indexOf(".")).length() > 3) {
                                single_value = "" + MathHelper.roundConfig(single_value);
                            }
                            if (optionobj.has("value_type")) {
                                String value_typemode = optionobj.getString("value_type");
                                // Formatting by value_type is applied after rounding, to the
                                // rounded string.
                                String finalString = CustomAnalysisPage.getDisplayValue(mContext, single_value, value_typemode);
                                single_value = finalString;
                            }
                            String single_label = optionobj.has("label") ? optionobj.getString("label") : "";
                            if (optionobj.has("label_colour")) {
                                // Colours are applied only when configured. A value parseColor
                                // cannot read throws IllegalArgumentException.
                                tvlabel_single.setTextColor(Color.parseColor(optionobj.getString("label_colour")));
                            }
                            if (optionobj.has("value_colour")) {
                                tvvalue_single.setTextColor(Color.parseColor(optionobj.getString("value_colour")));
                            }
                            tvlabel_single.setText(single_label);
                            tvvalue_single.setText(single_value);
                        }
                        // Added even without data, in which case the layout's own label and value
                        // texts remain.
                        containerLyt.addView(singleView);
                        break;
                    case "donut_graph":
                        View viewDonut = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                        TextView tvDonutHeading = viewDonut.findViewById(R.id.tvDonutHeading);
                        TextView tvDate = viewDonut.findViewById(R.id.tvDate);

                        LinearLayout descriptionLyt = viewDonut.findViewById(R.id.descriptionLyt);
                        PieChart pieChart = viewDonut.findViewById(R.id.mpiechart);
                        JcPeriodDB jcPeriodDB = new JcPeriodDB(mContext);
                        OEDataRow periodDisplay = jcPeriodDB.select(monthPeriodId);
                        // Shows the month period's start and end, one per line, keeping the first
                        // six characters of each formatted day. A shorter result would throw
                        // StringIndexOutOfBoundsException.
                        tvDate.setText(OEDate.getDisplayDay(periodDisplay.getLocalDate("start_date") + " 00:00:00").substring(0, 6) + "\n" + OEDate.getDisplayDay(periodDisplay.getLocalDate("end_date") + " 00:00:00").substring(0, 6));
                        descriptionLyt.removeAllViews();
                        if (optionobj.has("label")) {
                            tvDonutHeading.setText(optionobj.getString("label"));
                        }
                        if (optionobj.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(viewDonut, optionobj.getString("redirection"), null, mContext, monthPeriodId, 0, 0, null, distributorID);
                        }
                        // Denominator for every slice. It comes only from the entry mapped to
                        // "total".
                        int totalvalue = 0;
                        List<OEDataRow> donutdata = new ArrayList<OEDataRow>();
                        if (optionobj.has("api")) {
                            List<OEDataRow> donutDataRows = dataMap.get(optionobj.getString("api"));
                            JSONArray donutArr = optionobj.getJSONArray("data");
                            for (int i = 0; i < donutArr.length(); i++) {
                                JSONObject childJson = donutArr.getJSONObject(i);
                                if (donutDataRows != null && donutDataRows.size() > 0) {
                                    // If analysis_data holds a nested "data" object, values are
                                    // read from that object. Otherwise they are read from
                                    // analysis_data itself.
                                    final String dutValue = donutDataRows.get(0).getJSON("analysis_data").has("data") ? donutDataRows.get(0).getJSON("analysis_data").getJSONObject("data").getString(childJson.getString("key")) : donutDataRows.get(0).getJSON("analysis_data").getString(childJson.getString("key"));
                                    String dutLabel = childJson.has("label") ? childJson.getString("label") : "";
                                    String dutlabelColour = childJson.has("label_colour") ? childJson.getString("label_colour") : "";
                                    String dutvalueColour = childJson.has("value_colour") ? childJson.getString("value_colour") : "";
                                    String indicatorColor = childJson.has("indicator_colour") ? childJson.getString("indicator_colour") : "";
                                    // The total entry is not a slice, but it still gets a legend
                                    // row below like every other entry.
                                    if (childJson.has("mapping_key") && childJson.getString("mapping_key").equals("total")) {
                                        // The total must be an integer string. "12.5" or "" throws
                                        // NumberFormatException.
                                        totalvalue = Integer.parseInt(dutValue);
                                    } else {
                                        OEDataRow rptObject = new OEDataRow();
                                        rptObject.put("label", dutLabel);
                                        rptObject.put("label_colour", dutlabelColour);
                                        rptObject.put("value_colour", dutvalueColour);
                                        rptObject.put("value", dutValue);
                                        rptObject.put("indicator_colour", indicatorColor);
                                        donutdata.add(rptObject);
                                    }
                                    final View graphView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                    TextView textViewindicatorColor = graphView.findViewById(R.id.indicator_colour);
                                    TextView tvValueobjdonut = graphView.findViewById(R.id.tvValue);
                                    TextView tvLabelobjdonut = graphView.findViewById(R.id.tvLabel);
                                    tvLabelobjdonut.setText(dutLabel);
                                    tvValueobjdonut.setText(dutValue);
                                    // Missing colours become "", which parseColor cannot read.
                                    // Every legend entry therefore needs value_colour,
                                    // label_colour and indicator_colour.
                                    tvValueobjdonut.setTextColor(Color.parseColor(dutvalueColour));
                                    tvLabelobjdonut.setTextColor(Color.parseColor(dutlabelColour));
                                    Drawable mDrawable = textViewindicatorColor.getBackground();
                                    mDrawable.setTint(Color.parseColor(indicatorColor));
                                    descriptionLyt.addView(graphView);
                                }
                            }
                        } else {
                            // Per-entry apis: entries without "api" are skipped. The nested "data"
                            // lookup is not used in this path.
                            JSONArray donutArr = optionobj.getJSONArray("data");
                            for (int i = 0; i < donutArr.length(); i++) {
                                JSONObject childJson = donutArr.getJSONObject(i);
                                if (childJson.has("api")) {
                                    List<OEDataRow> donutDataRows = dataMap.get(childJson.getString("api"));
                                    if (donutDataRows != null && donutDataRows.size() > 0) {
                                        final String dutValue = donutDataRows.get(0).getJSON("analysis_data").getString(childJson.getString("key"));
                                        String dutLabel = childJson.has("label") ? childJson.getString("label") : "";
                                        String dutlabelColour = childJson.has("label_colour") ? childJson.getString("label_colour") : "";
                                        String dutvalueColour = childJson.has("value_colour") ? childJson.getString("value_colour") : "";
                                        String indicatorColor = childJson.has("indicator_colour") ? childJson.getString("indicator_colour") : "";
                                        if (childJson.has("mapping_key") && childJson.getString("mapping_key").equals("total")) {
                                            totalvalue = Integer.parseInt(dutValue);
                                        } else {
                                            OEDataRow rptObject = new OEDataRow();
                                            rptObject.put("label", dutLabel);
                                            rptObject.put("label_colour", dutlabelColour);
                                            rptObject.put("value_colour", dutvalueColour);
                                            rptObject.put("value", dutValue);
                                            rptObject.put("indicator_colour", indicatorColor);
                                            donutdata.add(rptObject);
                                        }
                                        final View graphView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                        TextView textViewindicatorColor = graphView.findViewById(R.id.indicator_colour);
                                        TextView tvValueobjdonut = graphView.findViewById(R.id.tvValue);
                                        TextView tvLabelobjdonut = graphView.findViewById(R.id.tvLabel);
                                        tvLabelobjdonut.setText(dutLabel);
                                        tvValueobjdonut.setText(dutValue);
                                        tvValueobjdonut.setTextColor(Color.parseColor(dutvalueColour));
                                        tvLabelobjdonut.setTextColor(Color.parseColor(dutlabelColour));
                                        Drawable mDrawable = textViewindicatorColor.getBackground();
                                        mDrawable.setTint(Color.parseColor(indicatorColor));
                                        descriptionLyt.addView(graphView);
                                    }
                                }
                            }
                        }

                        // A non-zero inner padding draws the pie as a ring.
                        pieChart.setInnerPadding(79);
                        pieChart.setInnerPaddingOutline(0);
                        for (Iterator<OEDataRow> iterator3 = donutdata.iterator(); iterator3.hasNext(); ) {
                            OEDataRow rptObject = iterator3.next();
                            // Each slice is its share of the total in percent: value 30 with total
                            // 120 gives 25.
                            pieChart.addPieSlice(new PieModel(rptObject.getString("label"), (rptObject.getInt("value") / (float) totalvalue) * 100, Color.parseColor(rptObject.getString("indicator_colour"))));
                        }
                        pieChart.startAnimation();
                        containerLyt.addView(viewDonut);
                        break;
                    case "progressbar":
                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent, so the root's layout_* attributes are not
                        // applied when it is added to containerLyt.
                        final LinearLayout progressBar = (LinearLayout) inflater.inflate(R.layout.analysis_progress_layout, null);
                        TextView tvProgressHeading = progressBar.findViewById(R.id.tvHeading);
                        TextView tvachievedval = progressBar.findViewById(R.id.tvAchieved);
                        TextView tvprogress = progressBar.findViewById(R.id.tvProgress);
                        TextView tvtargetval = progressBar.findViewById(R.id.tvTarget);
                        TextView tvachieveLbl = progressBar.findViewById(R.id.tvAchievedLabel);
                        TextView tvtargetLbl = progressBar.findViewById(R.id.tvTargetLabel);
                        ImageView indicator = progressBar.findViewById(R.id.indicator);
                        RoundCornerProgressBar progressEffect = (RoundCornerProgressBar) progressBar.findViewById(R.id.progress);
                        LinearLayout redirectionLyt_progress = progressBar.findViewById(R.id.redirectionLyt);

                        if (optionobj.has("label")) {
                            tvProgressHeading.setText(optionobj.getString("label"));
                        }
                        // "data" is required. Only entries with an "api" and a mapping_key of
                        // achieved or target affect the card, and all other entries are ignored.
                        JSONArray jArr_progressBar = optionobj.getJSONArray("data");

                        if (optionobj.has("redirection")) {
                            OEDataRow rptObject = new OEDataRow();
                            if (optionobj.has("link_json")) {
                                rptObject.put("link_json", optionobj.getString("link_json"));
                            }
                            CustomAnalysisPage.AddclickRedirection(progressBar, optionobj.getString("redirection"), rptObject, mContext, monthPeriodId, 0, 0, null, distributorID);
                            redirectionLyt_progress.setVisibility(View.VISIBLE);
                        } else {
                            redirectionLyt_progress.setVisibility(View.GONE);
                        }
                        float achieved = 0;
                        float target = 0;
                        for (int i = 0; i < jArr_progressBar.length(); i++) {
                            JSONObject childjson = jArr_progressBar.getJSONObject(i);
                            if (childjson.has("api")) {
                                List<OEDataRow> tempobj = dataMap.get(childjson.getString("api"));
                                if (tempobj != null && tempobj.size() > 0) {
                                    if (tempobj.get(0).hasField("analysis_data")) {
                                        String value = tempobj.get(0).getJSON("analysis_data").getString(childjson.getString("key"));
                                        String labelcolour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                        String labelStr = childjson.has("label") ? childjson.getString("label") : "";
                                        if (childjson.has("mapping_key")) {
                                            if (childjson.getString("mapping_key").equalsIgnoreCase("achieved")) {
                                                tvachievedval.setText(value);
                                                // The achieved and target values must parse as
                                                // floats. A non-numeric value throws
                                                // NumberFormatException.
                                                achieved = Float.parseFloat(value);
                                                if (!labelStr.equals("")) {
                                                    tvachieveLbl.setText(labelStr);
                                                }
                                                if (!labelcolour.equals("")) {
                                                    tvachieveLbl.setTextColor(Color.parseColor(labelcolour));
                                                }
                                                if (childjson.has("value_colour")) {
                                                    String valueColour = childjson.getString("value_colour");
                                                    tvachievedval.setTextColor(Color.parseColor(valueColour));
                                                }
                                            } else if (childjson.getString("mapping_key").equalsIgnoreCase("target")) {
                                                tvtargetval.setText(value);
                                                target = Float.parseFloat(value);
                                                if (!labelStr.equals("")) {
                                                    tvtargetLbl.setText(labelStr);
                                                }
                                                if (!labelcolour.equals("")) {
                                                    tvtargetLbl.setTextColor(Color.parseColor(labelcolour));
                                                }
                                                if (childjson.has("value_colour")) {
                                                    String valueColour = childjson.getString("value_colour");
                                                    tvtargetval.setTextColor(Color.parseColor(valueColour));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A percentage is shown only when both values are positive. Achieved 45
                        // against target 60 gives 75%, green with the like icon.
                        if (target > 0 && achieved > 0) {
                            // No upper cap: achieved 90 against target 60 gives 150.
                            Float actualpercentage = achieved * 100 / target;
                            float progress = actualpercentage;
                            // Rounded to a whole percent for the label, so 66.6 shows "67%". The
                            // bar receives the unrounded value.
                            String progressCount = Math.round(progress) + "%";
                            tvprogress.setText(progressCount);
                            progressEffect.setProgress(progress);
                            progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                            // Thresholds: 75 and above is green with the like icon, 50 to below 75
                            // is yellow, and below 50 is red. The yellow set just above is the
                            // default these branches overwrite.
                            if (progress >= 75) {
                                tvprogress.setText(progressCount);
                                progressEffect.setProgress(progress);
                                indicator.setImageResource(R.drawable.ic_like);
                                tvprogress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                            } else if (progress >= 50) {
                                tvprogress.setText(progressCount);
                                progressEffect.setProgress(progress);
                                tvprogress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                            } else {
                                tvprogress.setText(progressCount);
                                progressEffect.setProgress(progress);
                                tvprogress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                            }
                        } else {
                            // A missing, zero or negative target or achieved value shows 0% in
                            // red.
                            tvprogress.setText("0%");
                            progressEffect.setProgress(0);
                            tvprogress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                            progressEffect.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                        }

                        // The card is added when either value is positive. With only achieved set,
                        // the card appears but shows 0%.
                        if (target > 0 || achieved > 0) {
                            containerLyt.addView(progressBar);
                        }
                        break;
                    case "multi_donut_graph":
                        final View viewmulti_donut = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                        TextView tvHeading_mulidonut = viewmulti_donut.findViewById(R.id.tvDonutHeading);
                        TextView tvDate_multiDonut = viewmulti_donut.findViewById(R.id.tvDate);
                        final Spinner multidonutSpinner = viewmulti_donut.findViewById(R.id.spinner);
                        LinearLayout layoutWeek = viewmulti_donut.findViewById(R.id.layoutWeek);
                        layoutWeek.setVisibility(View.VISIBLE);
                        final LinearLayout multiDonutDescriptionLyt = viewmulti_donut.findViewById(R.id.descriptionLyt);
                        final PieChart multiDonutPieChart = viewmulti_donut.findViewById(R.id.mpiechart);
                        JcPeriodDB multiDonutPeriodDB = new JcPeriodDB(mContext);
                        OEDataRow periodObjectDisplay = multiDonutPeriodDB.select(monthPeriodId);
                        tvDate_multiDonut.setText(OEDate.getDisplayDay(periodObjectDisplay.getLocalDate("start_date") + " 00:00:00").substring(0, 6)
                                + "\n" + OEDate.getDisplayDay(periodObjectDisplay.getLocalDate("end_date") + " 00:00:00").substring(0, 6));
                        multiDonutDescriptionLyt.removeAllViews();
                        if (optionobj.has("label")) {
                            tvHeading_mulidonut.setText(optionobj.getString("label"));
                        }
                        if (optionobj.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(viewmulti_donut, optionobj.getString("redirection"), null, mContext, monthPeriodId, 0, 0, null, distributorID);
                        }

                        final JSONArray multipleDonutArr = optionobj.getJSONArray("data");
                        // One-element holders so the spinner listener can replace the list and
                        // total after this method returns.
                        final List<OEDataRow>[] multidonutData = new List[]{new ArrayList()};
                        // Defaults to the first row when no row matches the selection value.
                        int selectedMultiDonutSpinner = 0;
                        final int[] totalvalueMulti = {0};
                        // "api" is required. getString throws if it is absent.
                        final List<OEDataRow> multiDonutDataRows = dataMap.get(optionobj.getString("api"));
                        if (multiDonutDataRows != null && multiDonutDataRows.size() > 0 && multiDonutDataRows.get(0).hasField("analysis_data") && multiDonutDataRows.get(0).getJSON("analysis_data") != null) {
                            List<SpinnerObject> spinnerObjectList = new ArrayList<>();
                            String spinnerValue = "", spinnerMappingKey = "";
                            for (int i = 0; i < multipleDonutArr.length(); i++) {
                                JSONObject childJson = multipleDonutArr.getJSONObject(i);
                                if (multiDonutDataRows.get(0) != null) {
                                    final String dutValue = multiDonutDataRows.get(0).getJSON("analysis_data").getString(childJson.getString("key"));
                                    String dutLabel = childJson.has("label") ? childJson.getString("label") : "";
                                    String dutlabelColour = childJson.has("label_colour") ? childJson.getString("label_colour") : "";
                                    String dutvalueColour = childJson.has("value_colour") ? childJson.getString("value_colour") : "";
                                    String indicatorColor = childJson.has("indicator_colour") ? childJson.getString("indicator_colour") : "";
                                    // The entry mapped to "selection" names the analysis_data key
                                    // that identifies each row. It supplies the spinner labels and
                                    // is never drawn.
                                    if (childJson.has("mapping_key") && childJson.getString("mapping_key").equals("selection")) {
                                        spinnerMappingKey = childJson.getString("key");
                                        spinnerValue = dutValue;
                                        continue;
                                    }
                                    // Unlike donut_graph, the total entry is also added as a slice
                                    // and a legend row here.
                                    if (childJson.has("mapping_key") && childJson.getString("mapping_key").equals("total")) {
                                        totalvalueMulti[0] = Integer.parseInt(dutValue);
                                    }
                                    OEDataRow rptObject = new OEDataRow();
                                    rptObject.put("label", dutLabel);
                                    rptObject.put("label_colour", dutlabelColour);
                                    rptObject.put("value_colour", dutvalueColour);
                                    rptObject.put("value", dutValue);
                                    rptObject.put("indicator_colour", indicatorColor);
                                    multidonutData[0].add(rptObject);

                                    final View graphView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                    TextView textViewindicatorColor = graphView.findViewById(R.id.indicator_colour);
                                    TextView tvValueobjdonut = graphView.findViewById(R.id.tvValue);
                                    TextView tvLabelobjdonut = graphView.findViewById(R.id.tvLabel);
                                    tvLabelobjdonut.setText(dutLabel);
                                    tvValueobjdonut.setText(dutValue);
                                    tvValueobjdonut.setTextColor(Color.parseColor(dutvalueColour));
                                    tvLabelobjdonut.setTextColor(Color.parseColor(dutlabelColour));
                                    Drawable mDrawable = textViewindicatorColor.getBackground();
                                    mDrawable.setTint(Color.parseColor(indicatorColor));
                                    multiDonutDescriptionLyt.addView(graphView);
                                }
                            }
                            // One spinner item per row, indexed by row position and labelled by
                            // that row's selection value. A row without analysis_data or the
                            // selection key throws.
                            for (int i = 0; i < multiDonutDataRows.size(); i++) {
                                spinnerObjectList.add(new SpinnerObject(i, multiDonutDataRows.get(i).getJSON("analysis_data").getString(spinnerMappingKey)));
                                if (spinnerValue.equals(multiDonutDataRows.get(i).getString(spinnerValue))) {
                                    selectedMultiDonutSpinner = i;
                                }
                            }
                            final List<SpinnerObject> spinnerObjects = spinnerObjectList;
                            final String finalSpinnerMappingKey = spinnerMappingKey;
                            multidonutSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, spinnerObjects));
                            multidonutSpinner.setSelection(selectedMultiDonutSpinner);
                            // The first chart is drawn from the first row before any spinner
                            // callback.
                            multiDonutPieChart.setInnerPadding(79);
                            multiDonutPieChart.setInnerPaddingOutline(0);
                            for (Iterator<OEDataRow> iterator3 = multidonutData[0].iterator(); iterator3.hasNext(); ) {
                                OEDataRow rptObject = iterator3.next();
                                multiDonutPieChart.addPieSlice(new PieModel(rptObject.getString("label"), (rptObject.getInt("value") / (float) totalvalueMulti[0]) * 100, Color.parseColor(rptObject.getString("indicator_colour"))));
                            }
                            multiDonutPieChart.startAnimation();
                            multidonutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Legend, slices, data list and total are all reset so a new
                                    // selection never mixes with the previous row's entries.
                                    multiDonutDescriptionLyt.removeAllViews();
                                    multiDonutPieChart.clearChart();
                                    multidonutData[0] = new ArrayList();
                                    totalvalueMulti[0] = 0;
                                    for (OEDataRow multiRow : multiDonutDataRows) {
                                        try {
                                            // Every row whose selection value equals the chosen
                                            // item contributes. If several rows share that value,
                                            // their entries accumulate and the last row's total is
                                            // used.
                                            if (Objects.equals(spinnerObjects.get(i).getValue(), multiRow.getJSON("analysis_data").getString(finalSpinnerMappingKey))) {
                                                for (int k = 0; k < multipleDonutArr.length(); k++) {
                                                    JSONObject childjson = multipleDonutArr.getJSONObject(k);
                                                    final String dutValue = multiRow.getJSON("analysis_data").getString(childjson.getString("key"));
                                                    String dutLabel = childjson.has("label") ? childjson.getString("label") : "";
                                                    String dutlabelColour = childjson.has("label_colour") ? childjson.getString("label_colour") : "";
                                                    String dutvalueColour = childjson.has("value_colour") ? childjson.getString("value_colour") : "";
                                                    String indicatorColor = childjson.has("indicator_colour") ? childjson.getString("indicator_colour") : "";
                                                    if (childjson.has("mapping_key") && childjson.getString("mapping_key").equals("selection")) {
                                                        // Skipped before any view is built, matching the
                                                        // initial draw.
                                                        continue;
                                                    }
                                                    if (childjson.has("mapping_key") && childjson.getString("mapping_key").equals("total")) {
                                                        totalvalueMulti[0] = Integer.parseInt(dutValue);
                                                    }
                                                    OEDataRow rptObject = new OEDataRow();
                                                    rptObject.put("label", dutLabel);
                                                    rptObject.put("label_colour", dutlabelColour);
                                                    rptObject.put("value_colour", dutvalueColour);
                                                    rptObject.put("value", dutValue);
                                                    rptObject.put("indicator_colour", indicatorColor);
                                                    multidonutData[0].add(rptObject);

                                                    final View graphView = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                                    TextView textViewindicatorColor = graphView.findViewById(R.id.indicator_colour);
                                                    TextView tvValueobjdonut = graphView.findViewById(R.id.tvValue);
                                                    TextView tvLabelobjdonut = graphView.findViewById(R.id.tvLabel);
                                                    tvLabelobjdonut.setText(dutLabel);
                                                    tvValueobjdonut.setText(dutValue);
                                                    tvValueobjdonut.setTextColor(Color.parseColor(dutvalueColour));
                                                    tvLabelobjdonut.setTextColor(Color.parseColor(dutlabelColour));
                                                    Drawable mDrawable = textViewindicatorColor.getBackground();
                                                    mDrawable.setTint(Color.parseColor(indicatorColor));
                                                    multiDonutDescriptionLyt.addView(graphView);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Padding is reapplied on every redraw, matching the initial
                                    // setup.
                                    multiDonutPieChart.setInnerPadding(79);
                                    multiDonutPieChart.setInnerPaddingOutline(0);
                                    for (OEDataRow rptObject : multidonutData[0]) {
                                        multiDonutPieChart.addPieSlice(new PieModel(rptObject.getString("label"), (rptObject.getInt("value") / (float) totalvalueMulti[0]) * 100, Color.parseColor(rptObject.getString("indicator_colour"))));
                                    }
                                    multiDonutPieChart.startAnimation();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                            // The card is added only when the api has data.
                            containerLyt.addView(viewmulti_donut);
                        }

                        break;
                    case "link":
                        final OEDataRow reportObject = new OEDataRow();
                        // label, type and value are required for links. A missing one throws and
                        // aborts the remaining sections.
                        reportObject.put("name", optionobj.getString("label"));
                        reportObject.put("type", optionobj.getString("type"));
                        reportObject.put("value", optionobj.getString("value"));
                        if (optionobj.has("desc")) {
                            reportObject.put("desc", optionobj.getString("desc"));
                        }
                        if (optionobj.has("params")) {
                            reportObject.put("params", optionobj.getString("params"));
                        }
                        if (optionobj.has("icon_url")) {
                            reportObject.put("icon_url", optionobj.getString("icon_url"));
                        }

                        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent, like the progress card, so root layout_*
                        // attributes are ignored.
                        final View vie = vi.inflate(R.layout.reports_list_item, null);
                        TextView nameView = vie.findViewById(R.id.reportName);
                        TextView typeView = vie.findViewById(R.id.reportType);
                        TextView reportdesc = vie.findViewById(R.id.report_description);

                        ImageView icon = vie.findViewById(R.id.reportImage);
                        nameView.setText(optionobj.getString("label"));
                        typeView.setText(optionobj.getString("type"));
                        if (optionobj.has("desc")) {
                            reportdesc.setVisibility(View.VISIBLE);
                            reportdesc.setText(optionobj.getString("desc"));
                        } else {
                            reportdesc.setVisibility(View.GONE);
                        }
                        if (optionobj.has("icon_url")) {
                            // The icon is fetched by AnalyticsFragment.DownloadImageTask into the
                            // given ImageView. Without icon_url the image view is hidden.
                            new AnalyticsFragment.DownloadImageTask(icon).execute(optionobj.getString("icon_url"));
                        } else {
                            icon.setVisibility(View.GONE);
                        }

                        // The redirection type is always "link", and reportObject carries the
                        // name, type, value and optional desc, params and icon_url.
                        CustomAnalysisPage.AddclickRedirection(vie, "link", reportObject, mContext, monthPeriodId, 0, 0, null, distributorID);
                        containerLyt.addView(vie);
                        break;
                }
            }

        }
    }

	@Override
	public Object databaseHelper(Context context) throws Exception {

		return new DistributorDB(getActivity());
	}

	private boolean checkSyncRequired(){

		try{
			ReportsDB reportsDB=new ReportsDB(mContext);

			// Reset so dataMap only holds rows read in this call.
			dataMap=new HashMap<>();
			// Stops at the first api with no rows for this distributor and returns true, so
			// dataMap then holds only the apis checked before it.
			for(OEDataRow obj:apis){

				List<OEDataRow> daraRows=reportsDB.selectRaw("type = '"+obj.getString("api")+"' and res_id = "+distributorID," Order by" +
						" create_time desc");
				if(daraRows.size()==0){

					return true;
				}else{
					dataMap.put(obj.getString("api"),daraRows);
				}
			}

		}catch (Exception e){
			// Any failure, including a null apis list, falls through and reports no sync needed.
			e.printStackTrace();

		}
		return false;
	}

	public void ShowDistributorSelectionPopupV2(List<Integer> list,final Bundle bundle) {
		List<SpinnerObject> productList = new ArrayList<>();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.distributor_selector_popup, null);

		final Spinner spn_distributor = (Spinner) popupView.findViewById(R.id.spn_distributor);


		// create the popup window
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		try {

			DistributorDB db= new DistributorDB(mContext);

			Cursor cr = db.RawQuery("select id,name from res_distributor " +
					"where active='true' and id " +
					"IN (" + list.toString().replace("[", "").replace("]", "") + ")");
			if (cr.moveToFirst()) {
				do {
					productList.add(new SpinnerObject(cr.getInt(0),cr.getString(1)));
				} while (cr.moveToNext());
			} else {

				new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("Oops!!")
						.setContentText("Failed to find "+"distributors"+". Contact support team !!")
						.show();
				// Returns before the screen is dimmed or the popup shown, so nothing needs
				// undoing.
				return;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		ArrayAdapter<SpinnerObject> customer_dataAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, productList);
		spn_distributor.setAdapter(customer_dataAdapter);


		Button add = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report);

		add.setText("COLLECT");


		ImageView img = (ImageView) popupView.findViewById(R.id.spn_distributor_image);
		img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_distributor));
		img.setPadding(5, 5, 5, 5);



		add.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) {

				try{

					// The chosen distributor's id is passed on as supplier_id in the caller's
					// bundle.
					bundle.putInt("supplier_id",(int)((SpinnerObject)spn_distributor.getSelectedItem()).getId() );


				scope.main().startChildFragment(new NewCollectPayment(), bundle, true);

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, "Some Error Occurred", Toast.LENGTH_LONG).show();
				}

				// Dismisses even when navigation failed, which also clears the dimming.
				popupWindow.dismiss();

			}
		});
		Button cancel = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report_cancel);
		cancel.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				popupWindow.dismiss();

			}
		});

		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// Every way of closing the popup (outside touch, cancel, collect) resets the foreground
		// alpha set below.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				AppScope appScope = new AppScope(mContext);
				appScope.main().mainframe.getForeground().setAlpha(0);
			}
		});
		final MainActivity main = new AppScope(mContext).main();
		main.mainframe.getForeground().setAlpha(220);
		// Posted so the popup is shown once the drawer layout is attached and can anchor a window.
		main.mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
	}

    /**
     * Builds the whole distributor page from the stored row and the module flags. The visits
     * completion callback calls this method again, so every dynamic container is cleared with
     * removeAllViews before it is refilled. Listeners are simply replaced. Failures in alerts,
     * addresses or analysis are rethrown and abort the render. Most other sections log and
     * continue.
     */
    private void renderPage(Bundle bundle) {
        mainbundle = bundle;
        primaryOrderStepCount.setText("Step 1");
        complaintsStepCount.setText("Step 2");
        stocksStepCount.setText("Step 3");
        shelfAnalysisStepCount.setText("Step 4");
        surveyStepCount.setText("Step 5");
        kycStepCount.setText("Step 6");
        requestDetailLayout.setVisibility(View.GONE);
        // The visits module replaces the clock-in row with the visits section. The check-in block
        // below applies the same rule again.
        if(ModulesConfig.IsInstalled("module_visits",mContext))
        {
            visitsLayout.setVisibility(View.VISIBLE);
            relClockIn.setVisibility(View.GONE);
        }
        else {
            visitsLayout.setVisibility(View.GONE);
        }

        // A failure while loading alerts aborts the render.
        if (ModulesConfig.IsInstalled("module_alerts", mContext)) {
            try {
                LoadAlerts(mContext);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            alertsCard.setVisibility(View.GONE);
        }
        try {
            // This reloads the row by the id the fragment was opened with, so later reads see
            // current local data. If the reload throws, the error is only printed and the previous
            // row stays in use.
            distributorRow = new DistributorDB(context).select(distributorRow.getInt("id"));
            if (ModulesConfig.IsInstalled("feature_edit_distributor", mContext)
                    && distributorRow.getBoolean("active")) {
                fabDistributorEdit.setVisibility(View.VISIBLE);
                fabDistributorEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editDistributor();
                    }
                });
            } else {
                fabDistributorEdit.setVisibility(View.GONE);
            }

            if (distributorRow.getBoolean("active")) {
                inactiveLabel.setVisibility(View.GONE);
            } else {
                inactiveLabel.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Coordinates are assigned only when present, so otherwise they keep their previous
        // values, which start at 0. The pair 0,0 means "no location" both in the distance label
        // and in the distance click handler.
        if (distributorRow.hasField("partner_latitude")) {
            partner_latitude = distributorRow.getDouble("partner_latitude");
        }
        if (distributorRow.hasField("partner_longitude")) {
            partner_longitude = distributorRow.getDouble("partner_longitude");
        }
        if (distributorRow.hasField("is_verified")) {
            if (distributorRow.getBoolean("is_verified")) {
                verified.setImageResource(R.drawable.verified_icon);
            } else {
                verified.setImageResource(R.drawable.unverified_icon);
            }

        } else {
            verified.setImageResource(R.drawable.unverified_icon);
        }

        boolean isObjectAvailable = false;


        // Recommendations are refreshed when none exist or the latest is older than a day
        if (distributorID > 0) {

            try {
                List<OEDataRow> temp = new RetailerProductRecommendationDB(mContext).selectRaw("retailer_id = " + distributorID + " Order by sync_time DESC limit 1");
                if (temp.size() > 0) {
                    if (temp.get(0).hasField("sync_time")) {
                        long difference_mins = OEDate.getDifferenceInMins(temp.get(0).getString("sync_time"));
                        // 1440 minutes is 24 hours. An age of exactly 1440 minutes does not
                        // trigger a refresh.
                        if (difference_mins > 1440) {
                            isObjectAvailable = true;
                        } else {
                            isObjectAvailable = false;
                        }
                    } else {

                        isObjectAvailable = true;
                    }
                } else {
                    isObjectAvailable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                aLog.performLogging("Supplier Reccomendation Check Error", "Error : " + e.getMessage(), Level.SEVERE);
                isObjectAvailable = false;
            }
        }
        if (isObjectAvailable) {
            // Fetching runs in the background. The completion step does nothing, so newly fetched
            // recommendations are not used by this render.
            PerformAsyncTask(mContext, "Fetching Product Recommendation . . ", new Callable<String>() {
                @Override
                public String call() throws Exception {

                    if (ModulesConfig.IsInstalled("feature_primary_template_recommendation", context)) {
                        RetailerProductRecommendationDB.FetchProductTemplateReccomendation(mContext, distributorID);
                    }
                    if (ModulesConfig.IsInstalled("feature_primary_product_recommendation", context)) {
                        List<Object> primaryPartners = new ArrayList<>();
                        primaryPartners.add(distributorID);
                        RetailerProductRecommendationDB.DownloadRetailerProductRecommendation(mContext, primaryPartners);
                    }

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {

                    return null;


                }
            });
        }

        try {

            // Contacts are split by type. 'invoice' rows fill the billing list and 'delivery' rows
            // fill the shipping list, and the same type strings go to showAddAddressPopup.
            List<OEDataRow> billingAddressList = new DistributorContactDB(mContext).selectRaw("parent_id = " + distributorID + " and type = 'invoice'");
            List<OEDataRow> shippingAddressList = new DistributorContactDB(mContext).selectRaw("parent_id = " + distributorID + " and type = 'delivery'");
            if (billingAddressList.size() > 0) {

                billingAddressLayout.setVisibility(View.VISIBLE);
                // The list is cleared before refilling so that re-renders do not duplicate address
                // cards.
                billingAddresses.removeAllViews();

                for (OEDataRow contact : billingAddressList) {
                    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout contactLayout = (RelativeLayout) vi.inflate(com.renroza.salesdiary.R.layout.address_list_item, null);
                    TextView partnerName = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerName);
                    TextView partnerCode = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerCode);
                    TextView ContactNumber = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerContact);
                    TextView address = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.address);
                    TextView billingName = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerEmail);
                    ImageView status = contactLayout.findViewById(com.renroza.salesdiary.R.id.sync_status);
                    ImageView verified = contactLayout.findViewById(com.renroza.salesdiary.R.id.verify_status);
                    ImageView editcontact= contactLayout.findViewById(R.id.edit_contact);

                    partnerName.setText(contact.getString("name"));
                    // The mobile number is shown first, then the phone number, and otherwise the
                    // placeholder text.
                    if (contact.hasField("mobile") && contact.getString("mobile") != null && !"".equals(contact.getString("mobile"))) {
                        ContactNumber.setText(contact.getString("mobile"));
                    } else if (contact.hasField("phone") && contact.getString("phone") != null && !"".equals(contact.getString("phone"))) {
                        ContactNumber.setText(contact.getString("phone"));
                    } else {
                        ContactNumber.setText("Contact : Not Set");
                    }
                    if (contact.hasField("email")) {
                        billingName.setVisibility(View.VISIBLE);
                        billingName.setText(contact.getString("email"));
                    } else {
                        billingName.setVisibility(View.GONE);
                    }
                    if (contact.hasField("code")) {
                        partnerCode.setVisibility(View.VISIBLE);
                        partnerCode.setText( contact.getString("code"));
                    } else {
                        partnerCode.setVisibility(View.GONE);
                    }
                    status.setVisibility(View.VISIBLE);
                    // The dot is red when error_status contains "error". For an unsynced row it is
                    // green when the id is negative and yellow when the id is positive. Otherwise
                    // the dot is hidden.
                    if (contact.hasField("error_status") && contact.getString("error_status").contains("error")) {
                        status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_red));
                    } else if ((contact.hasField("sync_status")) && (contact.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())) {
                        if (contact.getInt("id") < 0) {
                            status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_green));
                        } else {
                            status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_yellow));
                        }
                    } else {
                        status.setVisibility(View.GONE);
                    }
                    if(feature_contact_edit){
                        editcontact.setVisibility(View.VISIBLE);
                        editcontact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAddAddressPopup(mContext, contact.getInt("id"), "invoice", "update");
                            }
                        });
                    }else{
                        editcontact.setVisibility(View.GONE); }
                    if (contact.getBoolean("is_verified")) {
                        verified.setVisibility(View.VISIBLE);
                    } else {
                        verified.setVisibility(View.GONE);
                    }

                    // Each present field adds one line ending in a newline. For example, street
                    // "MG Road" and city "Pune" give "MG Road\nPune\n", and a contact with none of
                    // these fields gets an empty address.
                    String line = "";
                    if (contact.hasField("street")) {
                        line = line + contact.getString("street") + "\n";
                    }
                    if (contact.hasField("street2")) {
                        line = line + contact.getString("street2") + "\n";
                    }
                    if (contact.hasField("city")) {
                        line = line + contact.getString("city") + "\n";
                    }
                    if (contact.hasField("zip")) {
                        line = line + contact.getString("zip") + "\n";
                    }
                    if (contact.hasField("gst_id")) {
                        line = line + LabelConfigModel.TaxLabel +" : "+ contact.getString("gst_id") + "\n";
                    }
                    if (contact.hasField("pan")) {
                        line = line + "PAN : " + contact.getString("pan") + "\n";
                    }
                    address.setText(line);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixels, so these margins do not scale with screen density.
                    params.setMargins(4, 12, 4, 0);
                    contactLayout.setLayoutParams(params);
                    billingAddresses.addView(contactLayout);
                }
            } else {
                billingAddressLayout.setVisibility(View.GONE);
            }

            if (shippingAddressList.size() > 0) {
                shippingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddresses.removeAllViews();
                for (OEDataRow contact : shippingAddressList) {
                    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout contactLayout = (RelativeLayout) vi.inflate(com.renroza.salesdiary.R.layout.address_list_item, null);
                    TextView partnerName = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerName);
                    TextView partnerCode = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerCode);
                    TextView ContactNumber = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerContact);
                    TextView address = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.address);
                    TextView shippingName = (TextView) contactLayout.findViewById(com.renroza.salesdiary.R.id.partnerEmail);
                    ImageView status = contactLayout.findViewById(com.renroza.salesdiary.R.id.sync_status);
                    ImageView verified = contactLayout.findViewById(com.renroza.salesdiary.R.id.verify_status);
                    ImageView editcontact= contactLayout.findViewById(R.id.edit_contact);

                    partnerName.setText(contact.getString("name"));
                    if (contact.hasField("mobile") && contact.getString("mobile") != null && !"".equals(contact.getString("mobile"))) {
                        ContactNumber.setText(contact.getString("mobile"));
                    } else if (contact.hasField("phone") && contact.getString("phone") != null && !"".equals(contact.getString("phone"))) {
                        ContactNumber.setText(contact.getString("phone"));
                    } else {
                        ContactNumber.setText("Contact : Not Set");
                    }
                    if (contact.hasField("email")) {
                        shippingName.setVisibility(View.VISIBLE);
                        shippingName.setText(contact.getString("email"));
                    } else {
                        shippingName.setVisibility(View.GONE);
                    }
                    if(feature_contact_edit){
                        editcontact.setVisibility(View.VISIBLE);
                        editcontact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAddAddressPopup(mContext, contact.getInt("id"), "delivery", "update");
                            }
                        });
                    }else{
                        editcontact.setVisibility(View.GONE); }

                    if (contact.hasField("code")) {
                        partnerCode.setVisibility(View.VISIBLE);
                        partnerCode.setText( contact.getString("code"));
                    } else {
                        partnerCode.setVisibility(View.GONE);
                    }
                    status.setVisibility(View.VISIBLE);
                    if (contact.hasField("error_status") && contact.getString("error_status").contains("error")) {
                        status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_red));
                    } else if ((contact.hasField("sync_status")) && (contact.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())) {
                        if (contact.getInt("id") < 0) {
                            status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_green));
                        } else {
                            status.setImageDrawable(getResources().getDrawable(com.renroza.salesdiary.R.drawable.ic_round_yellow));
                        }
                    } else {
                        status.setVisibility(View.GONE);
                    }

                    if (contact.getBoolean("is_verified")) {
                        verified.setVisibility(View.VISIBLE);
                    } else {
                        verified.setVisibility(View.GONE);
                    }

                    String line = "";
                    if (contact.hasField("street")) {
                        line = line + contact.getString("street") + "\n";
                    }
                    if (contact.hasField("street2")) {
                        line = line + contact.getString("street2") + "\n";
                    }
                    if (contact.hasField("city")) {
                        line = line + contact.getString("city") + "\n";
                    }
                    if (contact.hasField("zip")) {
                        line = line + contact.getString("zip") + "\n";
                    }
                    if (contact.hasField("gst_id")) {
                        line = line + LabelConfigModel.TaxLabel +" : "+contact.getString("gst_id") + "\n";
                    }
                    if (contact.hasField("pan")) {
                        line = line + "PAN : " + contact.getString("pan") + "\n";
                    }
                    address.setText(line);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(4, 12, 4, 0);
                    contactLayout.setLayoutParams(params);
                    shippingAddresses.addView(contactLayout);
                }
            } else {
                shippingAddressLayout.setVisibility(View.GONE);
            }
            // With this feature, both address sections stay visible even when their lists are
            // empty, so the add links remain reachable.
            if (ModulesConfig.IsInstalled("feature_retailer_contacts", mContext)) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddressLayout.setVisibility(View.VISIBLE);
            }
            if (ModulesConfig.IsInstalled("feature_add_retailer_billing", mContext)) {
                addNewBillingAddress.setVisibility(View.VISIBLE);
                addNewBillingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddAddressPopup(mContext, distributorID, "invoice", "create");

                    }
                });
            } else {
                addNewBillingAddress.setVisibility(View.GONE);
            }
            if (ModulesConfig.IsInstalled("feature_add_retailer_shipping", mContext)) {
                addNewShippingAddress.setVisibility(View.VISIBLE);
                addNewShippingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddAddressPopup(mContext, distributorID, "delivery", "create");

                    }
                });
            } else {
                addNewShippingAddress.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure while building addresses or their links aborts the whole render.
            throw new RuntimeException(e);
        }

        // The outstanding section is always hidden on this page.
        oustandingLyt.setVisibility(View.GONE);
        if (ModulesConfig.IsInstalled("feature_primary_credit_limit", mContext)) {
            creditLimitLyt.setVisibility(View.VISIBLE);
            // An empty credit_limit shows "0.0". Text that Double.parseDouble cannot read throws
            // out of this method, because this block has no catch.
            if (distributorRow.hasField("credit_limit") && !distributorRow.getString("credit_limit").equalsIgnoreCase("")) {

                double creditLimit = Double.parseDouble(distributorRow.getString("credit_limit"));
                tvCreditLimit.setText(CurrencyHelper.getTwoDecimalCompactDisplay(creditLimit + ""));
            } else {
                tvCreditLimit.setText("0.0");

            }
        } else {
            creditLimitLyt.setVisibility(View.GONE);

        }

        try {

            if (distributorRow.hasField("param_json")) {
                // param_json is an array of objects. For each object, "n" becomes the label. If
                // "t" is "list", "v" holds another JSON array in text form, and every key and
                // value pair of its objects becomes one row. For any other "t", "v" is shown as
                // plain text.
                JSONArray jsonArray = new JSONArray(distributorRow.getString("param_json"));
                otherDetailsDataLayout.removeAllViews();
                for (int i = 0; i < jsonArray.length(); i++) {
                    LinearLayout entryLayout = ((LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.retailer_other_details_layout, null));

                    JSONObject paramObj = jsonArray.getJSONObject(i);


                    TextView name = (TextView) entryLayout.findViewById(R.id.name);
                    TextView tvvalue = (TextView) entryLayout.findViewById(R.id.value);
                    LinearLayout arrayLayout = (LinearLayout) entryLayout.findViewById(R.id.arrayLayout);

                    if (paramObj.has("t") && paramObj.getString("t").equalsIgnoreCase("list")) {
                        name.setText(paramObj.getString("n") + " : ");
                        if (paramObj.has("v")) {
                            arrayLayout.removeAllViews();
                            try {
                                JSONArray verticalArray = new JSONArray(paramObj.getString("v"));
                                for (int a = 0; a < verticalArray.length(); a++) {
                                    JSONObject obj = verticalArray.getJSONObject(a);
                                    Iterator<String> keys = obj.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        LinearLayout arrayItem = ((LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vertical_map_list_item, null));
                                        TextView verticalName = (TextView) arrayItem.findViewById(R.id.verticalName);
                                        TextView supplierName = (TextView) arrayItem.findViewById(R.id.supplierName);
                                        verticalName.setText(key);
                                        supplierName.setText(obj.getString(key));
                                        arrayLayout.addView(arrayItem);
                                    }
                                }
                            } catch (Exception e) {
                                // A "v" that does not parse shows "Error Format." in the value
                                // field. Rows added before the failure stay.
                                tvvalue.setText("Error Format.");
                                e.printStackTrace();
                            }
                        }
                    } else {
                        name.setText(paramObj.getString("n") + " : ");
                        tvvalue.setText(paramObj.getString("v"));
                    }
                    otherDetailsDataLayout.addView(entryLayout);
                }

            }
        } catch (Exception e) {
            // A parse failure here stops the loop, so entries before the bad one are already shown
            // and later ones are not.
            e.printStackTrace();
        }

        // The expandable cards share one pattern: opening a card reloads its data, and closing it
        // only hides it.
        requestCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestDetailLayout.getVisibility() == View.GONE) {
                    requestDetailLayout.setVisibility(View.VISIBLE);
                    loadRequests();

                } else {
                    requestDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        // This empty listener is replaced below by the stock audit toggle on the same card.
        stockAvailCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Without the meets module, the meet card gets no listener from this method.
        if (ModulesConfig.IsInstalled("module_meets", mContext)) {

            meetCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (meetsDetailLayout.getVisibility() == View.GONE) {
                        meetsDetailLayout.setVisibility(View.VISIBLE);
                        loadMeets();
                    } else {
                        meetsDetailLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        invoiceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (invoiceDetailLayout.getVisibility() == View.GONE) {
                    invoiceDetailLayout.setVisibility(View.VISIBLE);
                    loadInvoices();
                } else {
                    invoiceDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        stockAvailCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stockAvailDetailLayout.getVisibility() == View.GONE) {
                    stockAvailDetailLayout.setVisibility(View.VISIBLE);
                    loadDistributorStockAudit();
                } else {
                    stockAvailDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        stockAuditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stockAuditDetailsLayout.getVisibility() == View.GONE) {
                    stockAuditDetailsLayout.setVisibility(View.VISIBLE);
                    loadNewStockAudit();
                } else {
                    stockAuditDetailsLayout.setVisibility(View.GONE);
                }
            }
        });

        // Assets are loaded once here and again every time the card is expanded.
        if(ModulesConfig.IsInstalled("module_distributor_asset",getActivity()))
        {
            relAsset.setVisibility(View.VISIBLE);
            loadAssets();
            assetTrackingCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (assetDetailLayout.getVisibility() == View.GONE) {
                        assetDetailLayout.setVisibility(View.VISIBLE);
                        loadAssets();
                    } else {
                        assetDetailLayout.setVisibility(View.GONE);
                    }
                }
            });

        }
        else
        {
            relAsset.setVisibility(View.GONE);
        }

        try {
            RenderAnalysis();


        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The target lookup uses the current month's period id.
        int currentPeriodId = JcPeriodDB.getMonthPeriodId(context);
        try {
            boolean distributorTarget = ModulesConfig.IsInstalled("feature_distributor_target", context);
            String targetdomain = "partner_id = " + distributorID + " and period_id = " + currentPeriodId;
            List<OEDataRow> targetList = new TargetMasterDB(context).selectRaw(targetdomain);

            // The target is shown only when the feature is on, a row exists for the current
            // period, and target is positive. The positive check keeps the division below from
            // dividing by zero.
            if (distributorTarget && targetList.size() > 0 && targetList.get(0).hasField("target") && targetList.get(0).getInt("target") > 0) {

                if (!targetList.get(0).hasField("achievement")) {
                    // A missing achievement is stored as 0, so the percentage becomes 0 and the
                    // colour red.
                    targetList.get(0).put("achievement", 0);
                }
                layoutPC.setVisibility(View.VISIBLE);
                monthly_target_lyt.setVisibility(View.GONE);

                // For example, achievement 45 and target 60 give 75.0. The label shows "75%" and
                // the colour is yellow. Above 80 is green, above 50 up to 80 is yellow, and 50 or
                // less is red. Only the first matching target row is used.
                double percent = ((double) targetList.get(0).getDouble("achievement") / targetList.get(0).getDouble("target")) * 100;
                tvAchievedPercentage.setText((int) percent + "%");
                tvAchievementText.setText(targetList.get(0).getInt("achievement") + "");
                tvMonthlyTargetText.setText(targetList.get(0).getInt("target") + "");
                progressPC.setProgress((float) percent);


                if (percent > 80) {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    tvAchievedPercentage.setTextColor(context.getResources().getColor(R.color.colorGreen));

                } else if (percent > 50) {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    tvAchievedPercentage.setTextColor(context.getResources().getColor(R.color.colorYellow));

                } else {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    tvAchievedPercentage.setTextColor(context.getResources().getColor(R.color.colorRed));
                }
            } else {
                layoutPC.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<OEDataRow> order_dataRows = new ArrayList<>();
        try {
            // This selects primary order and no-order activities for this distributor since
            // starting_date, newest first. The cancel filter is in the join condition, not in the
            // where clause. A cancelled order therefore still leaves its activity row, with null
            // order columns.
            String query = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, bo.type_id as type_id, bat.action_type, bat.name, so.mid as mid, so.sync_status as sync_status, so.error_status as error, bo.sync_status as activity_sync_status, bo.error_status as activity_error,so.d_status, p_status from beat_orders bo " +
                    "left join primary_order as so on bo.id = so.activity_id " +
                    "and so.state != 'cancel' left join beat_activity_type bat on bo.type_id = bat.id " +
                    "where bo.type_id in ( select id from  beat_activity_type  where action_type in ('Primary No Order', 'Primary Order')) " +
                    "and bo.retailer_id = " + distributorRow.getInt("id") + " and bo.device_time >= '" + starting_date + "'  order by bo.device_time desc";

            Cursor cursor = new PrimaryOrdersDB(context).RawQuery(query);

            List<OEColumn> t_columns = new ArrayList<>();
            t_columns.add(new OEColumn("order_id", "Order id", BaseFields.integer()));
            t_columns.add(new OEColumn("device_time", "Date", BaseFields.datetime()));
            t_columns.add(new OEColumn("amount_total", "Total Order Amount", BaseFields.numeric()));
            t_columns.add(new OEColumn("type_id", "Activity type id", BaseFields.integer()));
            t_columns.add(new OEColumn("action_type", "activity action type", BaseFields.varchar(25)));
            t_columns.add(new OEColumn("name", "activity name", BaseFields.varchar(50)));
            t_columns.add(new OEColumn("mid", "order mid", BaseFields.varchar(50)));
            t_columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
            t_columns.add(new OEColumn("error", "Error", BaseFields.text()));
            t_columns.add(new OEColumn("activity_error", "Activity Error", BaseFields.text()));
            t_columns.add(new OEColumn("activity_sync_status", "Activity Sync Status", BaseFields.integer()));
            t_columns.add(new OEColumn("activity_id", "Activity id", BaseFields.integer()));
            t_columns.add(new OEColumn("d_status", "Delivery Status", BaseFields.integer()));
            t_columns.add(new OEColumn("p_status", "Payment Status", BaseFields.integer()));

            cursor.getCount();
            OEDataRow dataRow;
            if (cursor.moveToFirst()) {
                while (true) {
                    // Column 5 is bat.action_type in the select list above, so reordering that
                    // list breaks this filter. Rows whose activity type has no action_type are
                    // skipped.
                    if (cursor.getString(5) != null) {
                        if (cursor.getString(5).equals("Primary Order") || cursor.getString(5).equals("Primary No Order")) {
                            dataRow = new OEDataRow();
                            // Each column name matches an alias or column in the select list
                            // above. A name added here needs a matching entry in the query.
                            for (OEColumn col : t_columns) {
                                dataRow.put(col.getName(), new PrimaryOrdersDB(context).createRowData(col, cursor));
                            }
                            order_dataRows.add(dataRow);
                        }
                    }
                    if (!cursor.moveToNext()) break;
                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sums amount_total over the collected rows. For example, orders of 1200.5 and 300 show
        // the currency symbol followed by "1500.5". The float is concatenated without further
        // formatting.
        float totalAmount = 0;
        for (OEDataRow row : order_dataRows) {
            totalAmount = totalAmount + row.getFloat("amount_total");
        }
        TextView tvTotalPendingOrdersAmount = (TextView) viewmain.findViewById(R.id.txt_today_total_order_amount);
        tvTotalPendingOrdersAmount.setText(MainActivity.currency_symbol + totalAmount);

        if (distributorRow.hasField("code")) {
            code.setText(distributorRow.getString("code"));
        }
        if (distributorRow.hasField("turnover")) {
            turnOver.setText(distributorRow.getString("turnover"));
        }
        if (distributorRow.hasField("storage_area")) {
            storageArea.setText(distributorRow.getString("storage_area"));
        }
        if (distributorRow.hasField("shop_space")) {
            shopSpace.setText(distributorRow.getString("shop_space"));
        }
        if (distributorRow.hasField("no_of_salesman")) {
            salesMan.setText(distributorRow.getString("no_of_salesman"));
        }

        if (distributorRow.hasField("no_of_salesman")) {
            salesMan.setText(distributorRow.getString("no_of_salesman"));
        }
        if (distributorRow.hasField("no_of_delivery_boys")) {
            deliveryBoy.setText(distributorRow.getString("no_of_delivery_boys"));
        }
        if (distributorRow.hasField("no_of_vehicles")) {
            vehicles.setText(distributorRow.getString("no_of_vehicles"));
        }
        if (distributorRow.hasField("experience")) {
            experience.setText(distributorRow.getString("experience"));
        }

        if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
            List<OEDataRow> relList;
            try {
                relList = new DistributorSupplierRelDB(mContext).selectRaw("customer_id=" + distributorID);
            } catch (Exception e) {
                e.printStackTrace();
                relList = null;
            }

            List<OEDataRow> relListToShow = new ArrayList<>();
            List<Integer> userBGIDs = OEUser.current(mContext).getBusinessGroupList();

            mappedDistributors.removeAllViews();
            if (relList.size() > 0) {
                mapDistLayout.setVisibility(View.VISIBLE);
                for (OEDataRow row : relList) {
                    // Only relations with a positive supplier_id produce a row.
                    if (row.hasField("supplier_id") && row.getInt("supplier_id") > 0) {
                        LinearLayout entryLayout = ((LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.vertical_map_list_item, null));
                        TextView distributorName = (TextView) entryLayout.findViewById(R.id.supplierName);
                        TextView verticalName = (TextView) entryLayout.findViewById(R.id.verticalName);
                        TextView potential = (TextView) entryLayout.findViewById(R.id.potential);
                        try {
                            if (row.hasField("bg_id")) {
                                OEDataRow bgRow = new BeatPlanTypeDB(mContext).select(row.getInt("bg_id"));
                                if (bgRow != null) {
                                    verticalName.setText(bgRow.getString("name"));
                                }
                            }
                            if (row.hasField("supplier_id")) {
                                OEDataRow distRow = new DistributorDB(mContext).select(row.getInt("supplier_id"));
                                if (distRow != null) {
                                    distributorName.setText(distRow.getString("name"));
                                }
                            }
                            // Potential falls back to "0" when config_json lacks the key. When
                            // config_json itself is absent, the inflated text is left as is.
                            if (row.hasField("config_json")) {
                                JSONObject config = new JSONObject(row.getString("config_json"));
                                if (config.has("potential")) {
                                    potential.setText(config.getString("potential"));
                                } else {
                                    potential.setText("0");
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mappedDistributors.addView(entryLayout);
                    }
                }
            } else {
                mapDistLayout.setVisibility(View.GONE);
            }
        } else {
            mapDistLayout.setVisibility(View.GONE);
        }
        findPricelistForDistributor();

        if (distributorRow.hasField("smart_phone")) {
            // These flags are stored as text. Only a case-insensitive "true" shows "Yes", and any
            // other value shows "No".
            if (distributorRow.getString("smart_phone").equalsIgnoreCase("true")) {
                smartPhoneAnswer.setText("Yes");

            } else {
                smartPhoneAnswer.setText("No");
            }
        }


        if (distributorRow.hasField("internet")) {
            if (distributorRow.getString("internet").equalsIgnoreCase("true")) {
                internetAnswer.setText("Yes");
            } else {
                internetAnswer.setText("No");
            }
        }


        if (distributorRow.hasField("printer")) {
            if (distributorRow.getString("printer").equalsIgnoreCase("true")) {

                printerAnswer.setText("Yes");
            } else {
                printerAnswer.setText("No");
            }
        }
        if (distributorRow.hasField("licence")) {
            licenceNumberAnswer.setText(distributorRow.getString("licence"));
        }


        if (distributorRow.hasField("reasons_for_joining")) {
            reasonsForJoiningAnswer.setText(distributorRow.getString("reasons_for_joining"));
        }

        if (distributorRow.hasField("total_investment_capacity")) {
            totalInvestmentCapacityAnswer.setText(distributorRow.getString("total_investment_capacity"));
        }
        if (distributorRow.hasField("self_investment")) {
            selfInvestmentAnswer.setText(distributorRow.getString("self_investment"));
        }
        if (distributorRow.hasField("borrowed_investment")) {
            borrowedInvestmentAnswer.setText(distributorRow.getString("borrowed_investment"));
        }

        if (distributorRow.hasField("expected_roi")) {
            expectedROIAnswer.setText(distributorRow.getString("expected_roi"));
        }
        complaintsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (complaintsDetailLayout.getVisibility() == View.GONE) {
                    complaintsDetailLayout.setVisibility(View.VISIBLE);

                } else {
                    complaintsDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        stocksCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stockDetailLayout.getVisibility() == View.GONE) {
                    stockDetailLayout.setVisibility(View.VISIBLE);
                } else {
                    stockDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        shelfAnalysisCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shelfDetailLayout.getVisibility() == View.GONE) {
                    shelfDetailLayout.setVisibility(View.VISIBLE);
                } else {
                    shelfDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        marketIntelligenceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutIntelligence.getVisibility() == View.GONE) {
                    layoutIntelligence.setVisibility(View.VISIBLE);
                } else {
                    layoutIntelligence.setVisibility(View.GONE);
                }
            }
        });
        kycCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutkyc.getVisibility() == View.GONE) {
                    layoutkyc.setVisibility(View.VISIBLE);
                } else {
                    layoutkyc.setVisibility(View.GONE);
                }
            }
        });

        primaryOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (primaryOrderDetailLayout.getVisibility() == View.GONE) {
                    primaryOrderDetailLayout.setVisibility(View.VISIBLE);
                    LoadPrimaryOrderData();
                } else {
                    primaryOrderDetailLayout.setVisibility(View.GONE);
                }
            }
        });
        layoutDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A 0,0 location means none is stored, so the tap opens the location setter
                // instead of the viewer.
                if(partner_latitude == 0 && partner_longitude == 0){
                    setLocation();
                }else{
                    viewLocation();
                }
            }
        });
        layoutPayments.setVisibility(View.GONE);
        monthly_target_lyt.setVisibility(View.GONE);

        // Payments are loaded once during render and again every time the card is expanded.
        if (ModulesConfig.IsInstalled("feature_collect_primary_payment", mContext)) {
            try {
                loadNewPayments();

            } catch (Exception e) {
                e.printStackTrace();
            }
            primaryPaymentCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (layoutPayments.getVisibility() == View.GONE) {
                        layoutPayments.setVisibility(View.VISIBLE);
                        try {
                            loadNewPayments();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        layoutPayments.setVisibility(View.GONE);

                    }
                    // The collect-payment listener is attached only after the payment card has
                    // been tapped, and it is re-attached on every tap.
                    collectPaymentLyt.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {


                            Bundle args = new Bundle();
                            args.putString("order_type", "S");
                            args.putInt("customer_id", distributorRow.getInt("id"));

                            // With business groups, suppliers come from relation rows whose bg_id
                            // is one of the user's groups, and duplicates are skipped. With no
                            // match the user gets an alert. With one match the payment screen
                            // opens directly. Otherwise the user picks a supplier.
                            if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
                                List<OEDataRow> allRelRows = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + distributorRow.getInt("id"));
                                List<Integer> businessGroupIDs = new ArrayList<>();
                                List<Integer> userBGIDs = OEUser.current(mContext).getBusinessGroupList();
                                for (OEDataRow row : allRelRows) {
                                    if (row.hasField("bg_id")) {
                                        if (userBGIDs.contains(row.getInt("bg_id"))) {
                                            if (row.hasField("supplier_id")) {
                                                if (!businessGroupIDs.contains(row.getInt("supplier_id"))) {
                                                    businessGroupIDs.add(row.getInt("supplier_id"));
                                                }
                                            }
                                        }
                                    }
                                }
                                if (businessGroupIDs.size() == 0) {
                                    BaseFragment.ShowAlertDialog(mContext, "No Supplier", "There are no suppliers mapped for your business groups");
                                } else if (businessGroupIDs.size() == 1) {
                                    args.putInt("supplier_id", businessGroupIDs.get(0));
                                    scope.main().startChildFragment(new NewCollectPayment(), args, true);
                                } else {
                                    ShowDistributorSelectionPopupV2(businessGroupIDs, args);
                                }
                            } else {
                                List<Integer> supplierID = new ArrayList<>();
                                new ResTerritoryDB(mContext).getMyTerritoryIDs();
                                String sql = "SELECT csr.customer_id , csr.supplier_id, rs.name, A.territory_id, B.name as territory_name from customer_supplier_rel csr " +
                                        " left join res_distributor rd on csr.customer_id = rd.id " +
                                        " left join res_supplier rs on csr.supplier_id = rs.id " +
                                        " left join (select * from territory_product GROUP by territory_id) A on A.distributor_id = csr.supplier_id " +
                                        "left join (select * from res_territory) B on B.id = A.territory_id " +
                                        "where csr.customer_id = " + distributorID;


                                OEDataRow supplierIDRow = new DistributorDB(mContext).select(distributorID);
                                // The distributor's own supplier is added first, then every
                                // supplier_id from the relation query at column index 1. Unlike
                                // the business-group branch, entries are added without a duplicate
                                // check.
                                supplierID.add(supplierIDRow.getM2ORecord("supplier_id").getID());

                                Cursor cursor = new DistributorDB(mContext).RawQuery(sql);
                                if (cursor.moveToFirst()) {
                                    do {
                                        supplierID.add(cursor.getInt(1));
                                    } while (cursor.moveToNext());
                                }

                                if (supplierID.size() == 0) {
                                    ShowAlertDialog(context, "Error", "Supplier Not Found, Kindly Sync Distributor");
                                } else if (supplierID.size() == 1) {
                                    args.putInt("supplier_id", supplierID.get(0));
                                    scope.main().startChildFragment(new NewCollectPayment(), args, true);
                                } else {
                                    ShowDistributorSelectionPopupV2(supplierID, args);
                                }
                            }
                        }

                    });


                }
            });

        }

        schemesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutScheme.getVisibility() == View.GONE) {
                    layoutScheme.setVisibility(View.VISIBLE);
                    loadSchemes();
                } else {
                    layoutScheme.setVisibility(View.GONE);
                }
            }
        });
        multiBillSchemesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutMultiScheme.getVisibility() == View.GONE) {
                    layoutMultiScheme.setVisibility(View.VISIBLE);
                    loadMultiBillSchemes();
                } else {
                    layoutMultiScheme.setVisibility(View.GONE);
                }
            }
        });

        distributorName.setText(distributorRow.getString("name"));
        // The type is shown only when the many-to-one has a value with a positive id. browse()
        // loads the related record to read its name.
        if(distributorRow.hasField("distributor_type") && distributorRow.getM2ORecord("distributor_type").getValue() != null && distributorRow.getM2ORecord("distributor_type").getID() > 0 ){
            tvDistributorType.setVisibility(View.VISIBLE);
            tvDistributorType.setText(distributorRow.getM2ORecord("distributor_type").browse().getString("name"));

        }else{
            tvDistributorType.setVisibility(View.GONE);
        }
        distributorClass.setText(distributorRow.getString("class_type").toUpperCase());
        distributorAddress.setText(distributorRow.getString("street"));

        if (distributorRow.hasField("name")) {
            contactName.setText(distributorRow.getString("name"));
        } else {
            contactName.setText("NA");
        }
        if (distributorRow.hasField("mobile")) {
            mobileNumber.setText(distributorRow.getString("mobile"));
        } else {
            mobileNumber.setText("NA");
        }
        if (distributorRow.hasField("email")) {
            emailID.setText(distributorRow.getString("email"));
        } else {
            emailID.setText("NA");
        }
        if (distributorRow.hasField("gst_id")) {
            gstID.setText(distributorRow.getString("gst_id"));
        } else {
            gstID.setText("NA");
        }

        if (distributorRow.hasField("upi_id")) {
            upiID.setText(distributorRow.getString("upi_id"));
        } else {
            upiID.setText("NA");
        }
        try {
            if (partner_latitude == 0 && partner_longitude == 0) {
                tvDistance.setText(" N/A");
            } else {
                // getDistanceTo takes longitude first. A negative result means no GPS fix, so a
                // location update is forced. For example, 640 metres shows in metres, while 2350
                // metres becomes 2.35 before roundFloat and shows in KM.
                int meters = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                float kms = meters / 1000f;

                if (meters < 0) {
                    tvDistance.setText(" No GPS");
                    MainActivity.getLocationTracker().forceLocationUpdate();
                } else if (meters < 1000) {
                    tvDistance.setText(MathHelper.roundFloat(meters) + " Mts");
                } else {
                    tvDistance.setText(MathHelper.roundFloat(kms) + " KM");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // partner_id is placed in the bundle as distributor_id. retailerCheckIn later receives
        // this bundle.
        bundle.putInt("distributor_id", partner_id);

        if (ModulesConfig.IsInstalled("feature_distributor_checkin", context)) {
            try {

                // This first looks for an open check-in by this user at this partner: end_time is
                // SQL null or the text 'null'. If there is none, the else branch falls back to the
                // latest check-in of any state, ordered by device_time.
                String checkinQuery = "select bo.device_time, bo.end_time from beat_orders as bo " +
                        "left join beat_activity_type as bat on bat.id = bo.type_id " +
                        "where bo.salesman_id = " + OEUser.current(mContext).getUserId() + " and bo.retailer_id =" + partner_id + " and bat.action_type = 'Distributor Check In' and (bo.end_time is null or bo.end_time='null') order by bo.end_time desc";
                Cursor cursor = null;
                cursor = db(getActivity()).RawQuery(checkinQuery);
                if (cursor.moveToFirst()) {

                    create_time = cursor.getString(0);
                    end_time = cursor.getString(1);
                    cursor.close();
                } else {
                    cursor.close();
                    checkinQuery = "select bo.device_time, bo.end_time from beat_orders as bo " +
                            "left join beat_activity_type as bat on bat.id = bo.type_id " +
                            "where bo.salesman_id = " + OEUser.current(mContext).getUserId() + " and bo.retailer_id = " + partner_id + " and bat.action_type = 'Distributor Check In' order by bo.device_time desc limit 1";
                    cursor = db(getActivity()).RawQuery(checkinQuery);
                    if (cursor.moveToFirst()) {
                        create_time = cursor.getString(0);
                        end_time = cursor.getString(1);
                    }
                    cursor.close();

                }
                startVisit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VisitsAdapter.ShowMeetingStartPopup(mContext, "started", "supplier", distributorID);
                    }
                });
                // The two stored times give three states. If both are set, the last check-in was
                // closed, so the button offers a fresh check-in and shows time since check-out. If
                // only create_time is set, a check-in is in progress. If neither is set, this user
                // never checked in here. The literal text "null" counts as absent, the same as SQL
                // null and the empty string.
                if (create_time != null && !create_time.equalsIgnoreCase("") && !create_time.equalsIgnoreCase("null") &&
                        end_time != null && !end_time.equalsIgnoreCase("") && !end_time.equalsIgnoreCase("null")) {

                    relClockIn.setVisibility(View.VISIBLE);
                    relClockOut.setVisibility(View.GONE);

                    String endTime = OEDate.convertToLocalDateTime(end_time);
                    String currentTime = OEDate.convertToLocalDateTime(OEDate.getDate());

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidFormat);

                    Date start_date = simpleDateFormat.parse(currentTime);
                    Date end_date = simpleDateFormat.parse(endTime);
                    // Minutes since the last check-out, bucketed for display. For example 45 gives
                    // "45 Mins ago", 3000 gives 50 hours and then "2 Days ago", and 90000 gives 62
                    // days and then "2Months ago". Exactly 60 minutes still reads "60 Mins ago",
                    // and exactly 24 hours reads "24 Hours ago".
                    int diff = (int) ((start_date.getTime() - end_date.getTime()) / (1000 * 60));

                    String updatedTime = "";

                    if (diff > 60) {
                        int hours = diff / 60;
                        if (hours > 24) {
                            int days = hours / 24;
                            if (days > 60) {
                                int months = days / 30;
                                updatedTime = months + "Months ago";
                            } else {
                                updatedTime = (hours / 24) + " Days ago";
                            }
                        } else {
                            updatedTime = hours + " Hours ago";
                        }
                    } else {
                        updatedTime = diff + " Mins ago";
                    }

                    startVisit.setBackground(mContext.getResources().getDrawable(com.renroza.salesdiary.R.drawable.blue_rounded));
                    startVisit.setText(LabelConfigModel.CheckIN);

                    isCheckedIn = false;
                    layout_lastCheckin.setVisibility(View.VISIBLE);
                    layoutTimeSpent.setVisibility(View.GONE);
                    tvlastCheckinTime.setText(updatedTime);
                } else if (create_time != null && !create_time.equalsIgnoreCase("") && !create_time.equalsIgnoreCase("null")) {
                    String createTime = OEDate.convertToLocalDateTime(create_time);
                    String currentTime = OEDate.convertToLocalDateTime(OEDate.getDate());

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidFormat);

                    Date start_date = simpleDateFormat.parse(currentTime);
                    Date end_date = simpleDateFormat.parse(createTime);
                    // Same bucketing as the check-out branch, but measured from the check-in time
                    // and without the "ago" suffix. The result is the elapsed time of the check-in
                    // that is still open.
                    int diff = (int) ((start_date.getTime() - end_date.getTime()) / (1000 * 60));

                    String updatedTime = "";

                    if (diff > 60) {
                        int hours = diff / 60;
                        if (hours > 24) {
                            int days = hours / 24;
                            if (days > 60) {
                                int months = days / 30;
                                updatedTime = months + "Months";
                            } else {
                                updatedTime = (hours / 24) + " Days";
                            }
                        } else {
                            updatedTime = hours + " Hours";
                        }
                    } else {
                        updatedTime = diff + " Mins";
                    }
                    // While a check-in is in progress, the start-visit button does nothing when
                    // clicked.
                    startVisit.setOnClickListener(null);
                    startVisit.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded));
                    startVisit.setText("In Progress");
                    visitTimeSpentLayout.setVisibility(View.VISIBLE);
                    visitTimeSpent.setText(updatedTime);

                    tvTimeSpent.setText(updatedTime);
                    relClockIn.setVisibility(View.GONE);
                    relClockOut.setVisibility(View.VISIBLE);
                    layoutTimeSpent.setVisibility(View.VISIBLE);
                    layout_lastCheckin.setVisibility(View.GONE);
                    isCheckedIn = true;

                } else {
                    relClockIn.setVisibility(View.VISIBLE);
                    relClockOut.setVisibility(View.GONE);
                    startVisit.setBackground(mContext.getResources().getDrawable(com.renroza.salesdiary.R.drawable.blue_rounded));
                    startVisit.setText(LabelConfigModel.CheckIN);
                    isCheckedIn = false;
                    layoutTimeSpent.setVisibility(View.GONE);
                    layout_lastCheckin.setVisibility(View.GONE);
                }
                btnClockIn.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        // What happens depends on how many check-ins are open. With none, this
                        // store is checked into directly. With one, the user is asked before
                        // switching. With several, all are checked out first and then this store
                        // is checked in.
                        List<OEDataRow> checkedIN_List = CheckIfAlreadyCheckedIN();

                        if (checkedIN_List.size() == 0) {
                            retailerCheckIn(bundle);

                        } else if (checkedIN_List.size() == 1) {
                            // This branch applies when the feature is installed and the open
                            // check-in belongs to another partner. Otherwise the dialog opens the
                            // page of the store already checked into, which can be this same
                            // distributor.
                            if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", mContext) && checkedIN_List.get(0).getInt("retailer_id") != partner_id) {
                                ShowCustomAlertDialog(context, "Already Checked In",
                                        "You are already checked into " + checkedIN_List.get(0).getString("retailer_name") + ", Would you like to Check out from that store? ",
                                        "YES", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Check-out runs before the new check-in.
                                                retailerCheckOut();
                                                retailerCheckIn(bundle);
                                            }
                                        }, "CANCEL", null);
                            } else {
                                ShowCustomAlertDialog(context, "Already Checked In",
                                        "You are already checked into " + checkedIN_List.get(0).getString("retailer_name") + ", Would you like to Check In to this store? ",
                                        "YES", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                scope.main().startChildListFragment(new ConfigurableDistributorActionDialog(), checkedIN_List.get(0).getInt("retailer_id"), false);
                                            }
                                        }, "CANCEL", null);
                            }
                        } else {
                            ShowCustomAlertDialog(context, "Already Checked In",
                                    "You are already checked into " + checkedIN_List.size() + " Stores, Would you like to Check In to this store? ",
                                    "YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            retailerCheckOut();
                                            retailerCheckIn(bundle);
                                        }
                                    }, "CANCEL", null);
                        }

                    }
                });
                btnClockOut.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        retailerCheckOut();
                    }
                });

                // With the visits module, the clock-in row is hidden again even if the branches
                // above made it visible. The visits section takes its place.
                if(ModulesConfig.IsInstalled("module_visits", mContext))
                {
                    relClockIn.setVisibility(View.GONE);
                    visitsLayout.setVisibility(View.VISIBLE);

                    viewVisits.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if(visitsRV.getVisibility() == View.VISIBLE)
                            {
                                visitsRV.setVisibility(View.GONE);
                                viewVisits.setText("View More");
                            }
                            else
                            {
                                visitsRV.setVisibility(View.VISIBLE);
                                viewVisits.setText("View Less");
                            }
                        }
                    });

                    try {
                        boolean isActiveVisits = false;
                        List<OEDataRow> dataRows = new ArrayList<>();
                        // The visit list gets two empty rows before the stored visits and one
                        // after. VisitsAdapter receives them inside dataRows, so real visits start
                        // at position 2.
                        dataRows.add(new OEDataRow());
                        dataRows.add(new OEDataRow());
                        dataRows.addAll(new VisitsDB(mContext).selectRaw("partner_id = " + distributorID, "order by  planned_time desc, start_time desc"));
                        dataRows.add(new OEDataRow());

                        // This matches draft visits whose planned_time date part equals the local
                        // day returned by OEDate.getLocalDay().
                        List<OEDataRow> todaysVisits = new VisitsDB(mContext).selectRaw("partner_id = " + distributorID + " and state = 'draft' and strftime('%Y-%m-%d',planned_time)"
                                + " = '" + OEDate.getLocalDay() + "'", "order by planned_time desc");

                        List<OEDataRow> dataRows_started = new VisitsDB(mContext).selectRaw("partner_id = " + distributorID + " and state = 'started'" + " and user_id = " + OEUser.current(mContext).getUserId());
                        // Only the first started visit's id is kept. The bundle always carries
                        // visit_id, and it is 0 when no visit is started.
                        if (dataRows_started.size() > 0) {
                            activeVisitID = dataRows_started.get(0).getInt("id");
                            bundle.putInt("visit_id", activeVisitID);
                        } else {
                            activeVisitID = 0;
                            bundle.putInt("visit_id", 0);
                        }

                        if (todaysVisits.size() > 0 || dataRows_started.size() > 0) {
                            isActiveVisits = true;
                        }
                        if (todaysVisits.size() > 0 || dataRows_started.size() > 0) {
                            isActiveVisits = true;
                            // This runs only when a visit is started for this user but there is no
                            // open check-in. It pulls recent beat orders, then the completion step
                            // may close visits and re-render the page.
                            if(!isCheckedIn && dataRows_started.size() > 0)
                            {
                                BaseFragment.PerformAsyncTask(mContext, "Syncing activities", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        OEHelper oe = new BeatOrdersDB(mContext).getOEInstance();

                                        Calendar calendar = Calendar.getInstance();
                                        // The pull window starts six months before now. For
                                        // example, a pull in August fetches activities with
                                        // device_time after a date in February, formatted with
                                        // serverFilterFormat.
                                        calendar.add(Calendar.MONTH, -6);
                                        SimpleDateFormat sdf = new SimpleDateFormat(OEDate.serverFilterFormat);
                                        String minDate = sdf.format(calendar.getTime());
                                        ODomain deviceTimeDomain = new ODomain();
                                        deviceTimeDomain.add("device_time", ">", minDate);
                                        deviceTimeDomain.add("retailer_id", "=", distributorID);
                                        oe.PullFromServer(deviceTimeDomain, false);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {

                                        // A started visit without a draft visit for today is closed before re-rendering
                                        if (todaysVisits.size() == 0 && dataRows_started.size() > 0) {

                                            for(OEDataRow row : dataRows_started)
                                            {

                                                OEValues values = new OEValues();
                                                values.put("state", "completed");

                                                VisitsDB db = new VisitsDB(mContext);
                                                db.update(values, row.getInt("id"));
                                            }


                                        }

                                       // The page is re-rendered whether or not any visit was
                                       // marked completed.
                                       renderPage(bundle);

                                        return null;
                                    }
                                });

                            }

                        }

                        visitsAdapter = new VisitsAdapter(getActivity(), distributorID, dataRows, isActiveVisits,"supplier",null,this, isCheckedIn,"");
                        visitsRV.setAdapter(visitsAdapter);
                        visitsRV.setHasFixedSize(true);
                        visitsRV.setNestedScrollingEnabled(false);
                        visitsAdapter.notifyDataSetChanged();
                        LinearLayoutManager lln = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                        visitsRV.setLayoutManager(lln);


                        OEDataRow visitRow = new OEDataRow();

                        // The query returns at most one row for this distributor. last_visit is
                        // the completed visit planned on or before today with the latest
                        // start_time. next_visit is the earliest planned_time among draft or
                        // started visits, and that can include past dates.
                        String getInfoQuery = "select rr.id as retailer_id ,A.planned_time as last_visit,A.start_time, A.end_time, B.planned_time as next_visit from res_distributor rr " +
                                "  left join (select partner_id, planned_time,start_time,end_time from partner_visits where state = 'completed' and strftime('%Y-%m-%d',planned_time) <= '" + OEDate.getLocalDay() + "' and partner_id = " + distributorID + "  order by start_time desc limit 1) A on A.partner_id = rr.id " +
                                " left join (select partner_id,min(planned_time) as planned_time from partner_visits where (state = 'draft' or state = 'started') group by partner_id ) B on B.partner_id = rr.id " +
                                "where rr.id = " + distributorID + " order by case when next_visit is null then 1 else 0 end, next_visit ";


                        Cursor getInfoCursor = new VisitsDB(mContext).RawQuery(getInfoQuery);

                        List<OEColumn> dataColums = new ArrayList<>();
                        dataColums.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.integer()));
                        dataColums.add(new OEColumn("last_visit", "Last Visit", BaseFields.varchar(50)));
                        dataColums.add(new OEColumn("next_visit", "Next Visit", BaseFields.varchar(50)));
                        dataColums.add(new OEColumn("start_time", "start time", BaseFields.varchar(50)));
                        dataColums.add(new OEColumn("end_time", "end time", BaseFields.varchar(50)));

                        // Each row overwrites visitRow, so only the last row read is kept.
                        if (getInfoCursor.moveToFirst()) {
                            do {
                                visitRow = new OEDataRow();
                                for (OEColumn col : dataColums) {
                                    visitRow.put(col.getName(), db(getActivity()).createRowData(col, getInfoCursor));
                                }
                            } while (getInfoCursor.moveToNext());
                        }

                        if (visitRow.hasField("last_visit")) {
                            lastVisitLayout.setVisibility(View.VISIBLE);
                            lastVisitTV.setText("Last Visit : " + OEDate.getDisplayDay(visitRow.getString("last_visit") + " 00:00:00"));
                        } else {
                            lastVisitLayout.setVisibility(View.GONE);
                        }
                        if (visitRow.hasField("end_details")){
                            // actionPlanLayout is shown only when the visit row carries
                            // end_details.
                            actionPlanLayout.setVisibility(View.VISIBLE);
                            nextActionPlan.setText(visitRow.getString("end_details"));
                        }else{
                            actionPlanLayout.setVisibility(View.GONE);
                        }

                        if (visitRow.hasField("next_visit")) {
                            nextVisitTV.setText(OEDate.getDisplayDay(visitRow.getString("next_visit") + " 00:00:00"));
                        } else {
                            nextVisitTV.setText("No Visits");
                        }
                        // Duration is set only when both start and end times are present.
                        // Otherwise the label keeps its previous text.
                        if (visitRow.hasField("start_time") && visitRow.hasField("end_time")) {
                            visitDuration.setText("Duration : " + OEDate.getInterval( visitRow.getLocalDateTime("start_time"), visitRow.getLocalDateTime("end_time"),OEDate.androidFormat));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            // Without the check-in feature, all clock and visit controls are hidden. isCheckedIn
            // is set true, which also keeps the visits sync step from running on this path.
            relClockIn.setVisibility(View.GONE);
            relClockOut.setVisibility(View.GONE);
            layoutTimeSpent.setVisibility(View.GONE);
            visitsLayout.setVisibility(View.GONE);
            isCheckedIn = true;

        }
        // These sections load on every render, whether or not their cards are expanded. The expand
        // listeners reload them again.
        LoadPrimaryOrderData();
        loadComplaints();
        loadStocks();
        loadShelf();
        loadIntelligence();
        loadInvoices();
        loadkyc();
        DistributorDB.DisplayImage(context,ivRetailerBanner, distributorRow);
        refreshLayout();

    }

    /**
     * Fills availablePriceLists from the pricelist set on this distributor and the territories of
     * its supplier. It then picks how the primary pricelist row behaves, and separately sets up
     * the secondary pricelist row.
     */
    private void findPricelistForDistributor() {
        availablePriceLists = new ArrayList<>();

        String q = "SELECT distinct tp.territory_id as territory_id,tp.distributor_id, rt.name as terr_name, rd2.name as dist_name, rt.pricelist_id as terr_pricelist , rd.pricelist_id as retailer_pricelist  from res_distributor rd " +
                "left join territory_product tp on tp.distributor_id = rd.supplier_id " +
                "left join res_territory rt on rt.id = tp.territory_id " +
                "left join res_distributor rd2 on rd2.id = rd.supplier_id " +
                "where rd.id = " + distributorID + " and rd.pricelist_id > 0";

        try {
            Cursor cursor = new PricelistDB(mContext).RawQuery(q);
            List<OEColumn> cols = new ArrayList<OEColumn>();
            List<OEDataRow> rows = new ArrayList<OEDataRow>();
            cols.add(new OEColumn("territory_id", "Territory ID", BaseFields.varchar(250)));
            cols.add(new OEColumn("distributor_id", "Distributor ID", BaseFields.integer(0)));
            cols.add(new OEColumn("terr_pricelist", "Territory Pricelist", BaseFields.integer(0)));
            cols.add(new OEColumn("retailer_pricelist", "Retailer Pricelist", BaseFields.integer(0)));
            cols.add(new OEColumn("terr_name", "Territory Name", BaseFields.varchar(100)));
            cols.add(new OEColumn("dist_name", "Distributor Name", BaseFields.varchar(100)));
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : cols) {
                        row.put(col.getName(), db(getActivity()).createRowData(col,
                                cursor));
                    }
                    rows.add(row);
                } while (cursor.moveToNext());
            }

            for (OEDataRow row : rows) {
                if (row.hasField("retailer_pricelist") && row.getInt("retailer_pricelist") > 0) {
                    OEDataRow r = new OEDataRow();
                    if (row.hasField("territory_id"))
                        r.put("territory_id", row.getInt("territory_id"));
                    if (row.hasField("distributor_id"))
                        r.put("distributor_id", row.getInt("distributor_id"));
                    if (row.hasField("terr_name"))
                        r.put("terr_name", row.getString("terr_name"));
                    if (row.hasField("dist_name"))
                        r.put("dist_name", row.getString("dist_name"));
                    r.put("pricelist_id", row.getInt("retailer_pricelist"));
                    // contains relies on OEDataRow equality, so identical combinations from
                    // repeated join rows are listed once.
                    if (!availablePriceLists.contains(r)) availablePriceLists.add(r);
                }
            }


            // With no pricelist the row is hidden. With one, it shows that pricelist's name and
            // opens it directly. With several, it shows the count and opens a picker.
            if (availablePriceLists.size() == 0) {
                priceListIDLayout.setVisibility(View.GONE);
            } else if (availablePriceLists.size() == 1) {
                priceListIDLayout.setVisibility(View.VISIBLE);
                pricelist_id = availablePriceLists.get(0).getInt("pricelist_id");
                pricelist_row = new PricelistDB(mContext).select(pricelist_id);
                priceListID.setText(pricelist_row.getString("name"));
                priceListID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putInt("retailer_id", distributorID);
                            bundle.putString("mode", "details");
                            bundle.putInt("selected_pricelist_id", pricelist_id);
                            new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                priceListIDLayout.setVisibility(View.VISIBLE);
                priceListID.setText(availablePriceLists.size() + " Prices Available");
                priceListID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            showPricelistPickerPopUP();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while building the list hides the primary pricelist row instead of
            // leaving stale content.
            e.printStackTrace();
            priceListIDLayout.setVisibility(View.GONE);
        }

        // The secondary pricelist is handled in its own try, so a failure above does not stop it
        // from showing.
        try {
            if (distributorRow.hasField("sec_pricelist_id")) {
                final int finalSec_pricelist_id = distributorRow.getM2ORecord("sec_pricelist_id").getID();
                // A secondary pricelist id of 0 or less counts as unset and hides the row.
                if (finalSec_pricelist_id > 0) {
                    sec_priceListIDLayout.setVisibility(View.VISIBLE);

                    OEDataRow row = new PricelistDB(mContext).select(finalSec_pricelist_id);
                    sec_priceListID.setText(row.getString("name"));
                    sec_priceListID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                mainbundle.putInt("retailer_id", distributorID);
                                mainbundle.putString("mode", "details");
                                mainbundle.putInt("selected_pricelist_id", finalSec_pricelist_id);
                                new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), mainbundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else sec_priceListIDLayout.setVisibility(View.GONE);
            } else {
                sec_priceListIDLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists each available pricelist with its distributor and territory. Tapping a row opens that
     * pricelist in the product selector.
     */
    private void showPricelistPickerPopUP() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.available_price_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final List<OEDataRow> pricelistRow = new ArrayList<>();
        final LinearLayout itemsView = (LinearLayout) view.findViewById(R.id.itemsView);
        ImageView closePopUp = (ImageView) view.findViewById(R.id.closePopUp);
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Foreground alpha 0 removes the dimming that was applied when the popup opened.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        itemsView.removeAllViews();
        int i = 0;
        for (OEDataRow row : availablePriceLists) {
            i++;
            LinearLayout v = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.available_price_list_item_view, null);
            final LinearLayout rowLayout = (LinearLayout) v.findViewById(R.id.rowLayout);
            // The tag is the 1-based row number, matched to pricelistRow by position - 1. The two
            // stay aligned only while every pricelist lookup succeeds.
            rowLayout.setTag(i);
            TextView distributorName = (TextView) v.findViewById(R.id.distributorName);
            TextView territoryName = (TextView) v.findViewById(R.id.territoryName);
            TextView priceListName = (TextView) v.findViewById(R.id.priceListName);
            distributorName.setText(row.getString("dist_name"));
            territoryName.setText(row.getString("terr_name"));
            try {
                OEDataRow tempPricelist = new PricelistDB(mContext).select(row.getInt("pricelist_id").intValue());
                pricelistRow.add(tempPricelist);
                priceListName.setText(tempPricelist.getString("name"));
            } catch (Exception ex) {
                Toast.makeText(context, "Failed to fetch Pricelist details", Toast.LENGTH_SHORT).show();
            }
            // Even rows get a tinted background to alternate row colours.
            if (i % 2 == 0) rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
            else rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            itemsView.addView(v);
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = Integer.parseInt(rowLayout.getTag().toString());
                        mainbundle.putInt("retailer_id", distributorID);
                        mainbundle.putString("mode", "details");
                        mainbundle.putInt("selected_pricelist_id", pricelistRow.get(position - 1).getInt("id"));
                        new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), mainbundle);
                        popupWindow.dismiss();
                        scope.main().mainframe.getForeground().setAlpha(0);
                    } catch (Exception ex) {
                        Toast.makeText(context, "Failed to fetch Pricelist details.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Focusability must be set before showAtLocation, because PopupWindow applies it only on
        // the next show.
        popupWindow.setFocusable(true);
        // Dims the main frame behind the popup. The dismiss listener clears it again.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing is deferred with post so the drawer layout is attached to its window before it
        // is used as the anchor.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Check-in is allowed only when the device is between 0 and 300 (inclusive) in getDistanceTo's
     * units from the distributor. A negative distance means the device position is unknown.
     */
    public void retailerCheckIn(Bundle bundle) {
        try {
            // A stored location of exactly 0,0 is treated as "not set", not as a real coordinate.
            if (partner_latitude == 0.0 && partner_longitude == 0.0)
                Toast.makeText(getActivity(), "distributor location not set, Kindly set location!!!", Toast.LENGTH_SHORT).show();
            else {
                // getDistanceTo takes longitude first, then latitude.
                int distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                if (distance >= 0 && distance <= 300) {
                    List<OEDataRow> beatActivityTypes = new BeatActivityTypeDB(context).selectRaw("name = 'Distributor Check In'");
                    int beatOrderID = 0;
                    if (beatActivityTypes.size() > 0) {
                        // The beat activity creates its own visit unless the visits module is
                        // installed and the bundle already carries a visit_id.
                        boolean createVisit = !ModulesConfig.IsInstalled("module_visits", mContext) || !bundle.containsKey("visit_id");
                        beatOrderID = new BeatOrdersDB(context).CreateManagerBeatActivity("Distributor Check In", partner_id, 0, 0, beatActivityTypes.get(0).getInt("id"), createVisit, 0);
                    }
                    // With the visits module installed, createVisit runs whether or not a beat
                    // order was created.
                    if (ModulesConfig.IsInstalled("module_visits", mContext)) createVisit(bundle);
                    // beatOrderID stays 0 when no activity type is named "Distributor Check In" or
                    // creation fails. The page is still re-rendered after the toast.
                    if (beatOrderID == 0)
                        Toast.makeText(getActivity(), "Failed to Check-In, contact support team!!!", Toast.LENGTH_SHORT).show();
                    renderPage(bundle);
                } else if (distance < 0)
                    Toast.makeText(getActivity(), "Your Location not available, kindly check GPS!!!", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), "Too far from distributor, kindly check distributor location!!!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Check in, Kindly check distributor location!!!", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * The visits module takes precedence. Only without it are the configurable mandatory actions
     * enforced before confirming.
     */
    public void retailerCheckOut() {
        if (ModulesConfig.IsInstalled("module_visits", mContext)) {
            try {
                showEndMeetingPopup(mContext, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", mContext)) {
            // mandatoryChecks holds one Boolean per mandatory action. Any false entry blocks
            // check-out.
            if (mandatoryChecks.contains(false))
                ShowAlertDialog(context, "Cannot Check-out!", "Complete all the mandatory actions to check out.");
            else
                confirmRetailerCheckOut();
        } else {
            confirmRetailerCheckOut();
        }
    }

    /**
     * Closes every open "Distributor Check In" beat order of the current salesman, not only this
     * distributor's. Each gets an end time and a "Spent ..." comment. Then it syncs and uploads in
     * the background and resets the clock-in controls.
     */
    public void confirmRetailerCheckOut() {
        try {
            String q = "select bo.id,bo.device_time from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id" +
                    " where bo.salesman_id = " + OEUser.current(context).getUserId() + " and bat.action_type = 'Distributor Check In' and (bo.end_time IS NULL or bo.end_time='null')";
            Cursor cursor = db(getActivity()).RawQuery(q);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    String device_time = cursor.getString(1);
                    String timeSpent = "0 Mins";
                    try {
                        // Both timestamps go through the same local conversion and format, so
                        // their difference does not depend on the time zone.
                        String start_time = OEDate.convertToLocalDateTime(device_time);
                        String end_time = OEDate.convertToLocalDateTime(OEDate.getDate());
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidFormat);
                        Date endDate = simpleDateFormat.parse(end_time);
                        Date startDate = simpleDateFormat.parse(start_time);

                        long different = endDate.getTime() - startDate.getTime();

                        // Integer division drops partial units. Each larger unit applies only when
                        // the one below is strictly exceeded. So 60 minutes gives "60 Mins" and
                        // 150 minutes gives "2 Hours". 1500 minutes is 25 hours, giving "1 Days".
                        // 90 days gives 90 / 30 = "3Months".
                        int minutes = (int) (different / (1000 * 60));
                        if (minutes > 60) {
                            int hours = minutes / 60;
                            if (hours > 24) {
                                int days = hours / 24;
                                if (days > 60) {
                                    int months = days / 30;
                                    timeSpent = months + "Months";
                                } else timeSpent = hours / 24 + " Days";
                            } else timeSpent = hours + " Hours";
                        } else timeSpent = minutes + " Mins";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    OEValues values = new OEValues();

                    values.put("end_time", OEDate.getDate());
                    values.put("comments", "Spent " + timeSpent);
                    new BeatOrdersDB(context).update(values, id);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The first callable runs the partner sync and then the beat order upload. The second
            // resets the UI only after both have run.
            PerformAsyncTask(mContext, "Checking Out . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            VisitsDB.performSinglePartnerSync(mContext, distributorID);
                            BeatOrdersService.PerformUpload(mContext);
                            return null;
                        }
                    },
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            isCheckedIn = false;
                            layoutTimeSpent.setVisibility(View.VISIBLE);
                            relClockIn.setVisibility(View.VISIBLE);
                            relClockOut.setVisibility(View.GONE);
                            renderPage(new Bundle());
                            return null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns one row per open "Distributor Check In" of the current salesman. An empty list means
     * either none are open or the query failed.
     */
    private List<OEDataRow> CheckIfAlreadyCheckedIN() {
        List<OEDataRow> beatOrders = new ArrayList<>();
        try {
            String q = "select bo.beat_plan_id,bo.beat_schedule_id,bo.retailer_id,bp.territory_id,bo.retailer_name,bo.id from beat_orders as bo" +
                    " left join beat_activity_type as bat on bat.id = bo.type_id left JOIN beat_plan as bp on bp.id = bo.beat_plan_id where bo.salesman_id = " + OEUser.current(context).getUserId() +
                    " and bat.action_type = 'Distributor Check In' and (bo.end_time IS NULL or bo.end_time='null')";

            Cursor cursor = db(getActivity()).RawQuery(q);
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow r = new OEDataRow();
                    // Cursor indexes follow the column order of the select above. Reordering the
                    // select means changing these indexes too.
                    r.put("beat_plan_id", cursor.getInt(0));
                    r.put("beat_schedule_id", cursor.getInt(1));
                    r.put("retailer_id", cursor.getInt(2));
                    r.put("territory_id", cursor.getInt(3));
                    r.put("retailer_name", cursor.getString(4));
                    r.put("beat_order_id", cursor.getInt(5));
                    beatOrders.add(r);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return beatOrders;
    }

    private void loadComplaints() {
        try {
            Bundle arguments = new Bundle();

            arguments.putInt("retailer_id", partner_id);

            List<OEDataRow> complaints = new ArrayList<>();
            // The adapter starts with a single empty row until LoadComplaints runs.
            OEDataRow dummyRow = new OEDataRow();
            complaints.add(dummyRow);
            mComplaintAdapter = new ComplaintAdapter(getActivity(), complaints, partner_id, 0, 0, 0, distributorRow.getBoolean("active"), arguments, "distributor");
            rvComplaints.setAdapter(mComplaintAdapter);
            rvComplaints.setHasFixedSize(true);
            rvComplaints.setNestedScrollingEnabled(false);
            mComplaintAdapter.notifyDataSetChanged();
            mComplaintLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvComplaints.setLayoutManager(mComplaintLayoutManager);
            LoadComplaints loadComplaintsTask = new LoadComplaints(context);
            loadComplaintsTask.execute(new String[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadStocks() {
        try {
            Bundle arguments = new Bundle();

            arguments.putInt("retailer_id", partner_id);

            List<OEDataRow> stocks = new ArrayList<>();
            // The adapter starts with a single empty row until LoadStocks runs.
            OEDataRow dummyRow = new OEDataRow();
            stocks.add(dummyRow);

            mStockAdapter = new StockAdapter(getActivity(), stocks, partner_id, 0, 0, 0, distributorRow.getBoolean("active"), arguments, "distributor");
            rvStocks.setAdapter(mStockAdapter);
            rvStocks.setHasFixedSize(true);
            rvStocks.setNestedScrollingEnabled(false);
            mStockAdapter.notifyDataSetChanged();
            mStockLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvStocks.setLayoutManager(mStockLayoutManager);
            LoadStocks loadStocksTask = new LoadStocks(context);
            loadStocksTask.execute(new String[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up the shelf list with an empty adapter. LoadShelf fills it in the background.
     */
    private void loadShelf() {
        try {
            if (distributorRow.getInt("id") > 0) {
                Bundle arguments = new Bundle();
                arguments.putInt("partner_id", partner_id);
                arguments.putInt("beatplanid", 0);
                arguments.putInt("beatscheduleid", 0);
                arguments.putInt("territory_id", 0);
            }

            ArrayList<OEDataRow> records = new ArrayList<>();
            mShelfAdapter = new ShelfAdapter(getActivity(), records, partner_id, 0, 0, 0, 0, "distributor", distributorRow.getBoolean("active"), 0, false);

            rvShelf.setAdapter(mShelfAdapter);
            // Nested scrolling is off so the outer page keeps the vertical scroll, and the
            // horizontal list does not take it.
            rvShelf.setHasFixedSize(true);
            rvShelf.setNestedScrollingEnabled(false);

            mShelfLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvShelf.setLayoutManager(mShelfLayoutManager);
            new LoadShelf(context).execute();
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }

    /**
     * Sets up the KYC list. When the distributor row has no positive id, the adapter gets null
     * arguments instead of a bundle.
     */
    private void loadkyc() {
        try {
            Bundle arguments = null;
            if (distributorRow.getInt("id") > 0) {
                arguments = new Bundle();
                arguments.putString("type", "distributor kyc");
                arguments.putInt("distributor_id", partner_id);
                arguments.putInt("visit_id", activeVisitID);
            }

            ArrayList<OEDataRow> records = new ArrayList<>();
            mkycAdapter = new MarketAssessmentAdapter(getActivity(), records, partner_id, 0, 0, distributorRow.getBoolean("active"), "Activity Not allowed.", arguments, false);

            rvkyc.setAdapter(mkycAdapter);
            rvkyc.setHasFixedSize(true);
            rvkyc.setNestedScrollingEnabled(false);
            mkycAdapter.notifyDataSetChanged();
            mkycLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvkyc.setLayoutManager(mkycLayoutManager);

            new LoadKyc(context).execute();
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }

    /**
     * Unlike the other tabs, invoices are read on the calling thread, filtered by distributorID.
     * setData then passes the same values to the adapter again after the layout manager is
     * attached.
     */
    private void loadInvoices() {
        try {
            //get records from db
            int territory_id = 0;
            // territory_id stays 0 when the row has no territory field.
            if (distributorRow.hasField("territory_id")) {
                territory_id = distributorRow.getM2ORecord("territory_id").getID();
            }
            List<OEDataRow> records = new AccountInvoicesDB(mContext).selectRaw(
                    "partner_id = '" + distributorID + "'");
            InvoicesAdapter mInvoiceAdapter = new InvoicesAdapter(mContext, distributorID,
                    distributorRow.getString("mid"),
                    beat_plan_id,
                    beat_schedule_id,
                    territory_id,
                    partner_latitude,
                    partner_longitude,
                    records,
                    true);

            rvInvoices.setAdapter(mInvoiceAdapter);
            rvInvoices.setHasFixedSize(true);
            rvInvoices.setNestedScrollingEnabled(false);
            mInvoiceAdapter.notifyDataSetChanged();

            LinearLayoutManager mInvoiceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvInvoices.setLayoutManager(mInvoiceLayoutManager);
            mInvoiceAdapter.setData(getActivity(), distributorID, beat_plan_id, beat_schedule_id, territory_id, partner_latitude, partner_longitude, records);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Same set-up as the KYC list, with the type "distributor" in place of "distributor kyc".
     */
    private void loadIntelligence() {
        try {
            Bundle arguments = null;
            if (distributorRow.getInt("id") > 0) {
                arguments = new Bundle();
                arguments.putString("type", "distributor");
                arguments.putInt("distributor_id", partner_id);
                arguments.putInt("visit_id", activeVisitID);
            }
            ArrayList<OEDataRow> records = new ArrayList<>();

            mIntelligenceAdapter = new MarketAssessmentAdapter(getActivity(), records, partner_id, 0, 0, distributorRow.getBoolean("active"), "Activity Not allowed.", arguments, false);
            rvIntelligence.setAdapter(mIntelligenceAdapter);
            rvIntelligence.setHasFixedSize(true);
            rvIntelligence.setNestedScrollingEnabled(false);

            mIntelligenceAdapter.notifyDataSetChanged();

            mIntelligenceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvIntelligence.setLayoutManager(mIntelligenceLayoutManager);

            new LoadIntelligence(context).execute();
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }

    /**
     * Builds the primary order tab. A non-zero partner_id reads that partner's primary order and
     * no-order activities from starting_date on, newest first. Zero reads orders of the current
     * user's partner, its parent if present, and the user's sales team.
     */
    private void LoadPrimaryOrderData() {
        List<OEDataRow> record = new ArrayList<>();
        List<OEDataRow> o_records = new ArrayList<>();
        try {
            String o_query;
            if (partner_id != 0) {
                // Left joins keep "Primary No Order" activities, which have no primary_order row,
                // so their order columns come back null.
                o_query = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, bo.type_id as type_id, bat.action_type, " +
                        "bat.name, so.state as state, so.mid as mid, so.sync_status as sync_status, so.error_status as error, bo.sync_status as activity_sync_status, " +
                        "bo.error_status as activity_error,so.d_status, p_status from beat_orders bo left join " +
                        "primary_order as so  on bo.id = so.activity_id left join beat_activity_type bat on bo.type_id = bat.id where bo.type_id in " +
                        "( select id from  beat_activity_type  where action_type in ('Primary No Order', 'Primary Order')) and bo.retailer_id = " + partner_id + " and bo.device_time >= '" + starting_date + "' " +
                        " order by bo.device_time desc";
                Cursor tCursor = new PrimaryOrdersDB(context).RawQuery(o_query);
                List<OEColumn> columns = new ArrayList<>();
                columns.add(new OEColumn("order_id", "Order id", BaseFields.integer()));
                columns.add(new OEColumn("device_time", "Date", BaseFields.datetime()));
                columns.add(new OEColumn("amount_total", "Total Order Amount", BaseFields.numeric()));
                columns.add(new OEColumn("type_id", "Activity type id", BaseFields.integer()));
                columns.add(new OEColumn("action_type", "activity action type", BaseFields.varchar(25)));
                columns.add(new OEColumn("name", "activity name", BaseFields.varchar(50)));
                columns.add(new OEColumn("mid", "order mid", BaseFields.varchar(50)));
                columns.add(new OEColumn("state", "state", BaseFields.varchar(50)));
                columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
                columns.add(new OEColumn("error", "Error", BaseFields.text()));
                columns.add(new OEColumn("activity_error", "Activity Error", BaseFields.text()));
                columns.add(new OEColumn("activity_sync_status", "Activity Sync Status", BaseFields.integer()));
                columns.add(new OEColumn("activity_id", "Activity id", BaseFields.integer()));
                columns.add(new OEColumn("d_status", "Delivery Status", BaseFields.integer()));
                columns.add(new OEColumn("p_status", "Payment Status", BaseFields.integer()));

                // Everything read from the cursor is copied into rows before it is closed, so the
                // rows stay usable afterwards.
                if (tCursor.getCount() >= 0) {
                    if (tCursor.moveToFirst()) {
                        do {
                            // Index 5 is action_type in the select list (order_id 0, activity_id
                            // 1, device_time 2, amount_total 3, type_id 4). Rows whose action type
                            // is null, or anything other than the two primary types, are skipped.
                            if (tCursor.getString(5) != null) {
                                if (tCursor.getString(5).equals("Primary Order") || tCursor.getString(5).equals("Primary No Order")) {
                                    OEDataRow row = new OEDataRow();
                                    for (OEColumn column : columns) {
                                        Object data = new PrimaryOrdersDB(context).createRowData(column, tCursor);
                                        row.put(column.getName(), data);
                                    }
                                    o_records.add(row);
                                }
                            }
                        } while (tCursor.moveToNext());
                    }
                }
                tCursor.close();
            } else {
                OEDataRow partner = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                SalesTeamDB salesTeamData = new SalesTeamDB(mContext);
                // The team ids are joined with ", " only between entries. Ids 3, 7 and 9 give "3,
                // 7, 9".
                StringBuilder team_ids = new StringBuilder();
                for (OEDataRow teamMember : salesTeamData.getMyTeamMembers()) {
                    if (team_ids.length() == 0) {
                        team_ids.append(teamMember.getInt("id"));
                    } else {
                        team_ids.append(", ");
                        team_ids.append(teamMember.getInt("id"));
                    }
                }
                String where = "partner_id = " + OEUser.current(mContext).getPartnerId()
                        + " OR user_id in (" + team_ids + ") ORDER BY date_order DESC";
                // The parent clause is added in front, so ORDER BY stays at the end: " partner_id
                // = P OR partner_id = U OR user_id in (...) ORDER BY date_order DESC".
                if (partner.hasField("parent_id")) {
                    where = " partner_id = " + partner.getInt("parent_id") + " OR " + where;
                }
                o_records = db(getActivity()).selectRaw(where);

            }
            // two empty rows go ahead of the order rows
            record.add(new OEDataRow());
            // The order rows start at index 2 of the list given to the adapter, so o_records row i
            // is shown at position i + 2.
            record.add(new OEDataRow());
            for (OEDataRow r : o_records) {
                record.add(r);
            }

            // Row 0 is the latest entry, because each query sorts in descending order. poCompleted
            // is true only when that entry is under 24 hours older than currentTime: 23 hours
            // gives true, 24 gives false.
            if (o_records.size() > 0) {
                lastPrimaryOrderTime.setText(OEDate.getInterval(o_records.get(0).getLocalDateTime("device_time")) + " ago");
                long diffHours = timeBetween(currentTime, o_records.get(0).getLocalDateTime("device_time"));
                if (diffHours < 24) {
                    poCompleted = true;
                } else {
                    poCompleted = false;
                }
            } else {
                // With no orders the "ago" label is hidden and poCompleted keeps its previous
                // value, false by default.
                lastPrimaryOrderTime.setVisibility(View.GONE);
            }
            // A row without an "active" field is treated as active.
            boolean isActive;
            if (distributorRow.hasField("active")) {
                isActive = distributorRow.getBoolean("active");
            } else {
                isActive = true;
            }

            mPrimaryOrderAdapter = new PrimaryOrderAdapter(mContext, record, partner_id, distributorRow.getString("mid"), 0, beat_plan_id, beat_schedule_id, 0, "distributor", isActive, activeVisitID);
            rvPrimaryOrder.setAdapter(mPrimaryOrderAdapter);
            rvPrimaryOrder.setHasFixedSize(true);
            rvPrimaryOrder.setNestedScrollingEnabled(false);
            mPrimaryOrderAdapter.notifyDataSetChanged();

            mPrimaryOrderLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvPrimaryOrder.setLayoutManager(mPrimaryOrderLayoutManager);

            // Runs after the adapter is attached, so the layout is refreshed against the new rows.
            refreshLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Payments Tab
    private void loadNewPayments() throws Exception {
        Double totalOutStanding = 0d;
        Double totalCredits = 0d;
        //Get OutStanding And Credits
        String where = "partner_id = " + distributorID;
        List<OEDataRow> outStandings = new CustomerSupplierBalanceDB(mContext).selectRaw(where);

        for (int i = 0; i < outStandings.size(); i++) {
            OEDataRow outStanding = outStandings.get(i);

            if (outStanding.hasField("balance")) {
                double balance = outStanding.getDouble("balance");
                if (balance > 0) {
                    totalOutStanding += balance;
                }
            }


            if (outStanding.hasField("credit")) {

                double credit = outStanding.getDouble("credit");
                if (credit > 0) {
                    totalCredits += credit;
                }
            }
        }

        //set outstanding,credit
        tvOutStandingAmount.setText("" + MathHelper.roundConfig("" + totalOutStanding));
        tvCreditsAvailable.setText("" + MathHelper.roundConfig("" + totalCredits));
        // The outstanding panel shows only when the total is above zero. The same rounded total is
        // repeated in it.
        if (totalOutStanding > 0) {

            oubalancetext.setText("" + MathHelper.roundConfig("" + totalOutStanding));
            monthly_target_lyt.setVisibility(View.VISIBLE);
        } else {
            monthly_target_lyt.setVisibility(View.GONE);

        }
    }

    /**
     * Schemes show only when module_sale_scheme is installed. Otherwise the "no schemes" layout
     * replaces the list. The adapter starts empty and LoadSchemes fills it.
     */
    private void loadSchemes() {
        int territory_id = 0;
        try {
            if (distributorRow.hasField("territory_id")) {
                territory_id = distributorRow.getM2ORecord("territory_id").getID();
            }
            Bundle arguments = new Bundle();
            arguments.putInt("beat_plan_id", beat_plan_id);
            arguments.putInt("retailer_id", distributorID);
            arguments.putInt("beat_schedule_id", beat_schedule_id);
            arguments.putInt("territory_id", territory_id);
            arguments.putString("type", "S");
            if (ModulesConfig.IsInstalled("module_sale_scheme", mContext)) {

                ArrayList<OEDataRow> records = new ArrayList<>();
                mSchemesAdapter = new SchemesAdapter(getActivity(), records, arguments);
                rvSchemes.setAdapter(mSchemesAdapter);
                rvSchemes.setHasFixedSize(true);
                rvSchemes.setNestedScrollingEnabled(false);
                mSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvSchemes.setLayoutManager(mSchmesLayoutManager);
                new LoadSchemes(mContext).execute();
            } else {
                layoutNoSchemes.setVisibility(View.VISIBLE);
                layoutScheme.setVisibility(View.GONE);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }

    /**
     * Same module check as single schemes. Only the retailer id and the type go in the bundle,
     * with no beat or territory ids.
     */
    private void loadMultiBillSchemes() {

        try {
            Bundle arguments = new Bundle();
            arguments.putInt("retailer_id", distributorID);
            arguments.putString("type", "S");
            if (ModulesConfig.IsInstalled("module_sale_scheme", mContext)) {
                ArrayList<OEDataRow> records = new ArrayList<>();
                mMultiSchemesAdapter = new MultiSchemesAdapter(getActivity(), records, arguments, distributorID);
                rvMultiBillSchemes.setAdapter(mMultiSchemesAdapter);
                rvMultiBillSchemes.setHasFixedSize(true);
                rvMultiBillSchemes.setNestedScrollingEnabled(false);
                mMultiSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvMultiBillSchemes.setLayoutManager(mMultiSchmesLayoutManager);
                new LoadMultiBillSchemes(mContext).execute();
            } else {
                layoutNoMultiSchemes.setVisibility(View.VISIBLE);
                layoutMultiScheme.setVisibility(View.GONE);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }

    /**
     * Lays the action cards out again. Without feature_configurable_distributor_action a fixed
     * order is used. With it, the order and mandatory flags come from the supplier rows in
     * ApplicationActionDB.
     */
    private void refreshLayout(){
        // Rebuilt on every refresh. It gets one entry per mandatory action whose status is shown,
        // true when that action is completed. Retailer audit, stock audit and asset tracking never
        // add entries, and the non-configurable branch adds none, so the list can be empty.
        mandatoryChecks = new ArrayList<>();
        try {


            if (!ModulesConfig.IsInstalled("feature_configurable_distributor_action",mContext)) {
                // Step starts at 1 and is post-incremented, while the configurable branch starts
                // at 0 and increments first. Both number the first card "Step 1". For example,
                // primary order, invoice and shelf cards get Steps 1, 2 and 3.
                int step = 1;

                // This branch does not clear the layout first. Cards that are not re-appended here
                // keep their current position, ahead of the appended ones.
                distributorActionSequenceLayout.removeView(primaryOrderCard);
                // Removing before adding moves the card to the end of the layout, so the order of
                // these blocks is the on-screen order. Android rejects adding a view that already
                // has a parent, so the remove must come first. Removing a card that is not in the
                // layout does nothing.
                distributorActionSequenceLayout.addView(primaryOrderCard);
                primaryOrderStepCount.setText("Step " + step++);
                primaryOrderDetailLayout.setVisibility(View.VISIBLE);

                if (ModulesConfig.IsInstalled("feature_order_invoice", mContext)) {
                    distributorActionSequenceLayout.removeView(invoiceCard);
                    distributorActionSequenceLayout.addView(invoiceCard);
                    invoicesStepCount.setText("Step " + step++);
                }

                distributorActionSequenceLayout.removeView(shelfAnalysisCard);
                distributorActionSequenceLayout.addView(shelfAnalysisCard);
                shelfAnalysisStepCount.setText("Step " + step++);

                if (ModulesConfig.IsInstalled("module_product_complaint", getActivity())) {
                    distributorActionSequenceLayout.removeView(complaintsCard);
                    distributorActionSequenceLayout.addView(complaintsCard);
                    complaintsStepCount.setText("Step " + step++);
                }

                if (ModulesConfig.IsInstalled("module_distributor_audit", getActivity())) {
                    distributorActionSequenceLayout.removeView(stocksCard);
                    distributorActionSequenceLayout.addView(stocksCard);
                    stocksStepCount.setText("Step " + step++);
                }

                if (ModulesConfig.IsInstalled("feature_supplier_audit", getActivity())) {
                    distributorActionSequenceLayout.removeView(stockAvailCard);
                    distributorActionSequenceLayout.addView(stockAvailCard);
                    stockAvailStepCount.setText("Step " + step++);
                }

                if (ModulesConfig.IsInstalled("feature_supplier_stock_audit", mContext)) {
                    stockAuditStepCount.setText("Step " + step++);
                    distributorActionSequenceLayout.removeView(stockAuditCard);
                    distributorActionSequenceLayout.addView(stockAuditCard);
                }

                if (ModulesConfig.IsInstalled("module_distributor_asset", getActivity())) {
                    distributorActionSequenceLayout.removeView(assetTrackingCard);
                    distributorActionSequenceLayout.addView(assetTrackingCard);
                    assetStepCount.setText("Step " + step++);
                }

                if (ModulesConfig.IsInstalled("feature_distributor_profiling", getActivity())) {
                    distributorActionSequenceLayout.removeView(marketIntelligenceCard);
                    distributorActionSequenceLayout.addView(marketIntelligenceCard);
                    surveyStepCount.setText("Step " + step++);
                }

                if (ModulesConfig.IsInstalled("feature_distributor_kyc", getActivity())) {
                    distributorActionSequenceLayout.removeView(kycCard);
                    distributorActionSequenceLayout.addView(kycCard);
                    kycStepCount.setText("Step " + step++);
                }

                if (ModulesConfig.IsInstalled("feature_primary_order_payment", getActivity())) {
                    distributorActionSequenceLayout.removeView(primaryPaymentCard);
                    distributorActionSequenceLayout.addView(primaryPaymentCard);
                    paymentStepCount.setText("Step " + step++);
                }

                // The meet card has no step number and does not advance step.
                if (ModulesConfig.IsInstalled("module_meets", getActivity())) {
                    distributorActionSequenceLayout.removeView(meetCard);
                    distributorActionSequenceLayout.addView(meetCard);
                }

                if (ModulesConfig.IsInstalled("feature_distributor_requests", getActivity())) {
                    distributorActionSequenceLayout.removeView(requestCard);
                    distributorActionSequenceLayout.addView(requestCard);
                    // The request card has no step number, so step is not advanced.
                    requestStepCount.setVisibility(View.GONE);
                }

                // The fixed order never evaluates mandatory actions, so these status badges are
                // hidden.
                marketIntelligenceStatus.setVisibility(View.GONE);
                kycStatus.setVisibility(View.GONE);
                complaintsStatus.setVisibility(View.GONE);
                stocksStatus.setVisibility(View.GONE);
                shelfStatus.setVisibility(View.GONE);
                poStatus.setVisibility(View.GONE);
            } else {


                // Every card is detached here, so only actions returned by the query, plus the
                // request card, end up in the layout.
                distributorActionSequenceLayout.removeAllViews();

                ApplicationActionDB applicationActionDB = new ApplicationActionDB(mContext);

                int step = 0;

                // Only supplier actions with a positive sequence are shown, in ascending sequence
                // order, which becomes the card order. An empty result leaves only the request
                // card, if that feature is installed.
                List<OEDataRow> actions = applicationActionDB.selectRaw("partner_type='supplier' and sequence > 0","order by sequence asc");
                for(OEDataRow action : actions){


                    // Action types not listed below match no case and are skipped without using up
                    // a step number. If two rows share a type, the card moves to the later
                    // position and is renumbered, and a mandatory type adds two entries to
                    // mandatoryChecks. A null action_type makes the switch throw, which ends the
                    // whole refresh through the catch below.
                    switch(action.getString("action_type")){
                        case "distributor primary order":
                            step++;
                            primaryOrderStepCount.setText("Step " + step );
                            distributorActionSequenceLayout.removeView(primaryOrderCard);
                            distributorActionSequenceLayout.addView(primaryOrderCard);

                            primaryOrderDetailLayout.setVisibility(View.VISIBLE);
                            // The status badge is shown only when distributor check-in is
                            // installed. Mandatory actions are marked completed or incomplete from
                            // poCompleted and are recorded in mandatoryChecks. Optional ones are
                            // marked but not recorded.
                            if(ModulesConfig.IsInstalled("feature_distributor_checkin",context)) {
                                if (action.getBoolean("mandatory")) {
                                    if (poCompleted) {
                                        mandatoryChecks.add(true);
                                        poStatus.setText("COMPLETED");
                                        poStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                        // setPadding takes pixels, so this badge padding is not
                                        // scaled with screen density.
                                        poStatus.setPadding(12, 8, 12, 8);
                                    } else {
                                        mandatoryChecks.add(false);
                                        poStatus.setText("INCOMPLETE");
                                        poStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                        poStatus.setPadding(12, 8, 12, 8);
                                    }
                                } else {
                                    poStatus.setText("OPTIONAL");
                                    poStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                    poStatus.setPadding(12, 8, 12, 8);
                                }
                            }else{
                                poStatus.setVisibility(View.GONE);
                            }

                            // The invoice card always sits directly after the primary order card
                            // and takes the next number, so it never appears on its own.
                            if (ModulesConfig.IsInstalled("feature_order_invoice", mContext)) {
                                distributorActionSequenceLayout.removeView(invoiceCard);
                                distributorActionSequenceLayout.addView(invoiceCard);
                                invoicesStepCount.setText("Step " + ++step);
                            }
                        break;
                        case "retailer audit":
                            // The card and its step number appear only when the supplier audit
                            // feature is installed. Otherwise this action is skipped.
                            if (ModulesConfig.IsInstalled("feature_supplier_audit", getActivity())) {

                                distributorActionSequenceLayout.removeView(stockAvailCard);
                                distributorActionSequenceLayout.addView(stockAvailCard);
                                stockAvailStepCount.setText("Step " + ++step);

                                if(ModulesConfig.IsInstalled("feature_distributor_checkin",mContext)) {
                                    if(action.getBoolean("mandatory")){
                                        // mandatory: status is left as it is
                                    }else{
                                        stockAvailStatus.setText("OPTIONAL");
                                        // Optional retailer audits hide the badge. The text and
                                        // background are still set, so they are ready if the view
                                        // is made visible later.
                                        stockAvailStatus.setVisibility(View.GONE);
                                        stockAvailStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        stockAvailStatus.setPadding(12,8,12,8);
                                    }
                                } else {
                                    stockAvailStatus.setVisibility(View.GONE);
                                }
                            }
                        break;
                        case "stock audit":
                            if (ModulesConfig.IsInstalled("feature_supplier_stock_audit", mContext)) {

                                // The step text can be set before the card is moved, because the
                                // number does not depend on layout position.
                                stockAuditStepCount.setText("Step " + ++step);
                                distributorActionSequenceLayout.removeView(stockAuditCard);
                                distributorActionSequenceLayout.addView(stockAuditCard);
                                // Stock audit has no status tracking, so its badge is always
                                // hidden.
                                stockAuditStatus.setVisibility(View.GONE);
                            }

                            break;
                        case "distributor survey":
                            if (ModulesConfig.IsInstalled("feature_distributor_profiling", getActivity())) {
                                step++;
                                distributorActionSequenceLayout.removeView(marketIntelligenceCard);
                                distributorActionSequenceLayout.addView(marketIntelligenceCard);
                                surveyStepCount.setText("Step " + step);


                                if(ModulesConfig.IsInstalled("feature_distributor_checkin",context)) {
                                    // A mandatory survey records surveyCompleted in
                                    // mandatoryChecks. An optional one only shows the grey badge.
                                    if (action.getBoolean("mandatory")) {
                                        if (surveyCompleted) {
                                            mandatoryChecks.add(true);
                                            marketIntelligenceStatus.setText("COMPLETED");
                                            marketIntelligenceStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            marketIntelligenceStatus.setPadding(12, 8, 12, 8);
                                        } else {
                                            mandatoryChecks.add(false);
                                            marketIntelligenceStatus.setText("INCOMPLETE");
                                            marketIntelligenceStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            marketIntelligenceStatus.setPadding(12, 8, 12, 8);
                                        }
                                    } else {
                                        marketIntelligenceStatus.setText("OPTIONAL");
                                        marketIntelligenceStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        marketIntelligenceStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else{
                                    marketIntelligenceStatus.setVisibility(View.GONE);
                                }
                            }
                        break;
                        // The meet card gets no step number and does not advance step, so the
                        // cards after it keep consecutive numbers.
                        case "partner meet":
                            if (ModulesConfig.IsInstalled("module_meets", getActivity())) {
                                distributorActionSequenceLayout.removeView(meetCard);
                                distributorActionSequenceLayout.addView(meetCard);
                            }
                        break;
                        case "distributor kyc":
                            if (ModulesConfig.IsInstalled("feature_distributor_kyc", getActivity())) {
                                step++;
                                distributorActionSequenceLayout.removeView(kycCard);
                                distributorActionSequenceLayout.addView(kycCard);
                                kycStepCount.setText("Step " + step);
                                if(ModulesConfig.IsInstalled("feature_distributor_checkin",context)) {
                                    if (action.getBoolean("mandatory")) {
                                        if (surveyCompleted) {
                                            mandatoryChecks.add(true);
                                            kycStatus.setText("COMPLETED");
                                            kycStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            kycStatus.setPadding(12, 8, 12, 8);

                                        } else {
                                            mandatoryChecks.add(false);
                                            kycStatus.setText("INCOMPLETE");
                                            kycStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            kycStatus.setPadding(12, 8, 12, 8);
                                        }
                                    } else {
                                        kycStatus.setText("OPTIONAL");
                                        kycStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        kycStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else{
                                    kycStatus.setVisibility(View.GONE);
                                }

                            }
                        break;
                        case "distributor complaints":
                            if (ModulesConfig.IsInstalled("module_product_complaint", getActivity())) {
                                step++;
                                distributorActionSequenceLayout.removeView(complaintsCard);
                                distributorActionSequenceLayout.addView(complaintsCard);
                                complaintsStepCount.setText("Step " + step);

                                if(ModulesConfig.IsInstalled("feature_distributor_checkin",context)) {
                                    // A mandatory complaints action records complaintCompleted in
                                    // mandatoryChecks. An optional one only shows the grey badge.
                                    if (action.getBoolean("mandatory")) {
                                        if (complaintCompleted) {
                                            mandatoryChecks.add(true);
                                            complaintsStatus.setText("COMPLETED");
                                            complaintsStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            complaintsStatus.setPadding(12, 8, 12, 8);
                                        } else {
                                            mandatoryChecks.add(false);
                                            complaintsStatus.setText("INCOMPLETE");
                                            complaintsStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            complaintsStatus.setPadding(12, 8, 12, 8);
                                        }
                                    } else {
                                        complaintsStatus.setText("OPTIONAL");
                                        complaintsStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        complaintsStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else{
                                    complaintsStatus.setVisibility(View.GONE);
                                }

                            }
                        break;
                        case "distributor stocks":
                            if (ModulesConfig.IsInstalled("module_distributor_audit", getActivity())) {
                                step++;
                                distributorActionSequenceLayout.removeView(stocksCard);
                                distributorActionSequenceLayout.addView(stocksCard);
                                stocksStepCount.setText("Step " + step);
                                if(ModulesConfig.IsInstalled("feature_distributor_checkin",context)) {
                                    // A mandatory stocks action records stockCompleted in
                                    // mandatoryChecks. An optional one only shows the grey badge.
                                    if (action.getBoolean("mandatory")) {
                                        if (stockCompleted) {
                                            mandatoryChecks.add(true);
                                            stocksStatus.setText("COMPLETED");
                                            stocksStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            stocksStatus.setPadding(12, 8, 12, 8);
                                        } else {
                                            mandatoryChecks.add(false);
                                            stocksStatus.setText("INCOMPLETE");
                                            stocksStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            stocksStatus.setPadding(12, 8, 12, 8);
                                        }
                                    } else {
                                        stocksStatus.setText("OPTIONAL");
                                        stocksStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        stocksStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else{
                                    stocksStatus.setVisibility(View.GONE);
                                }
                            }
                        break;
                        case "asset tracking":
                            if (ModulesConfig.IsInstalled("module_distributor_asset", getActivity())) {
                                distributorActionSequenceLayout.removeView(assetTrackingCard);
                                distributorActionSequenceLayout.addView(assetTrackingCard);
                                assetStepCount.setText("Step " + ++step);

                                // Only the incomplete state stays visible for this card. The
                                // completed and optional states hide the badge, and no entry is
                                // added to mandatoryChecks.
                                if(ModulesConfig.IsInstalled("feature_retailer_checkin",context)) {
                                    if(action.getBoolean("mandatory")){
                                        if(assetCompleted) {
                                            assetStatus.setText("COMPLETED");
                                            assetStatus.setVisibility(View.GONE);
                                            assetStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            assetStatus.setPadding(12,8,12,8);
                                        }else{
                                            assetStatus.setText("INCOMPLETE");
                                            assetStatus.setVisibility(View.VISIBLE);
                                            assetStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            assetStatus.setPadding(12,8,12,8);
                                        }
                                    }else{
                                        assetStatus.setText("OPTIONAL");
                                        assetStatus.setVisibility(View.GONE);
                                        assetStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        assetStatus.setPadding(12,8,12,8);
                                    }
                                }else{
                                    assetStatus.setVisibility(View.GONE);
                                }

                            }
                        break;
                        case "distributor shelf analysis":

                            // The shelf analysis card is added whenever this action appears, with
                            // no module check, as is the primary order card.
                            distributorActionSequenceLayout.removeView(shelfAnalysisCard);
                            distributorActionSequenceLayout.addView(shelfAnalysisCard);
                            shelfAnalysisStepCount.setText("Step " + ++step );

                            if(ModulesConfig.IsInstalled("feature_distributor_checkin",context)) {
                                // Same rule as the other tracked actions: mandatory adds
                                // shelfCompleted to mandatoryChecks, optional adds nothing.
                                if (action.getBoolean("mandatory")) {
                                    if (shelfCompleted) {
                                        mandatoryChecks.add(true);
                                        shelfStatus.setText("COMPLETED");
                                        shelfStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                        shelfStatus.setPadding(12, 8, 12, 8);
                                    } else {
                                        mandatoryChecks.add(false);
                                        shelfStatus.setText("INCOMPLETE");
                                        shelfStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                        shelfStatus.setPadding(12, 8, 12, 8);
                                    }
                                } else {
                                    shelfStatus.setText("OPTIONAL");
                                    shelfStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                    shelfStatus.setPadding(12, 8, 12, 8);
                                }
                            }else{
                                shelfStatus.setVisibility(View.GONE);
                            }
                        break;
                        case "distributor payment":
                            // Unlike most cases, the payment card is added and numbered whatever
                            // modules are installed. feature_primary_order_payment only controls
                            // whether its status is shown.
                            distributorActionSequenceLayout.removeView(primaryPaymentCard);
                            distributorActionSequenceLayout.addView(primaryPaymentCard);
                            paymentStepCount.setText("Step " + ++step);

                            // Both the check-in and payment features are needed for a status.
                            // Otherwise the status is hidden, and the action counts toward
                            // mandatoryChecks only when both are installed.
                            if(ModulesConfig.IsInstalled("feature_distributor_checkin",context) && ModulesConfig.IsInstalled("feature_primary_order_payment",getActivity())){
                                if(action.getBoolean("mandatory")){
                                    if(paymentCompleted) {
                                        mandatoryChecks.add(true);
                                        paymentsStatus.setText("COMPLETED");
                                        paymentsStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                        paymentsStatus.setPadding(12,8,12,8);
                                    }else{
                                        mandatoryChecks.add(false);
                                        paymentsStatus.setText("INCOMPLETE");
                                        paymentsStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                        paymentsStatus.setPadding(12,8,12,8);
                                    }
                                }else {
                                    paymentsStatus.setText("OPTIONAL");
                                    paymentsStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                    paymentsStatus.setPadding(12,8,12,8);
                                }
                            }else{
                                paymentsStatus.setVisibility(View.GONE);
                            }
                        break;
                        case "scheme":
                            if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())) {
                                distributorActionSequenceLayout.removeView(schemesCard);
                                distributorActionSequenceLayout.addView(schemesCard);
                                schemeStepCount.setText("Step " + ++step);

                                // Multi-bill schemes are shown only together with the scheme card
                                // and are numbered right after it.
                                if (ModulesConfig.IsInstalled("feature_supplier_multi_bill_scheme", mContext)) {
                                    multiSchemeStepCount.setText("Step " + ++step);
                                    distributorActionSequenceLayout.removeView(multiBillSchemesCard);
                                    distributorActionSequenceLayout.addView(multiBillSchemesCard);
                                }
                            }
                            break;
                    }

                }

                // The request card is added after the loop, so it is always last, and it carries
                // no step number.
                if (ModulesConfig.IsInstalled("feature_distributor_requests", getActivity())) {
                    distributorActionSequenceLayout.removeView(requestCard);
                    distributorActionSequenceLayout.addView(requestCard);
                    requestStepCount.setVisibility(View.GONE);
                }


            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private long timeBetween(String startDate, String endDate) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date start = null;
        try {
            start = simpleDateFormat.parse(startDate);
            Date end = simpleDateFormat.parse(endDate);
            // in milliseconds
            long diff = start.getTime() - end.getTime();
            return TimeUnit.MILLISECONDS.toHours(diff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns 0 whenever either string fails to parse, which looks the same as a gap under one
        // hour.
        return 0;
    }

    private void editDistributor() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", distributorRow.getInt("id"));
        bundle.putBoolean("edit", true);
        scope.main().startChildFragment(new DistributorEditMain(), bundle, true);
    }

    /**
     * Asks for confirmation first. Any exception from the settings check becomes a toast.
     */
    private void setLocation() {
        ShowCustomAlertDialog(getActivity(), "Distributor Set Location", "Are Sure You Want to Set Distributor Location?",
                false, "set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            displayLocationSettingsRequest(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Unable to set distributor location", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void viewLocation() {
        float lat = distributorRow.getFloat("partner_latitude");
        float lon = distributorRow.getFloat("partner_longitude");

        // Locale.ENGLISH keeps a decimal point in the coordinates. A locale that uses a comma
        // would break the geo URI.
        String uriString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f (%s)", lat, lon, lat, lon, distributorRow.getString("name"));
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        // Request code 1. The result is not handled here.
        startActivityForResult(intent, 1);
    }

    /**
     * Checks high-accuracy location settings before opening the picker. The outcome arrives
     * asynchronously in the callback.
     */
    private void displayLocationSettingsRequest(Context context) {

        try {
            final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    googleApiClient.disconnect();

                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied.
                            try {
                                setDistributorLocation();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        // This case only logs, so the user sees no message.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.d("LocationSettings", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                            break;

                        // The system dialog is started with request code 2, and onActivityResult
                        // only calls super. So after turning location on, the user has to choose
                        // set again.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied.
                            // But could be fixed by showing the user a dialog.
                            Toast.makeText(getActivity(), "Turn on Location Service and try again", Toast.LENGTH_LONG).show();
                            // Ask to turn on GPS automatically
                            try {
                                status.startResolutionForResult(getActivity(), LocationTracker.REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                Log.d("LocationSettings", "PendingIntent unable to execute request.");
                            }
                            break;
                    }
                }
            });
        } catch (Exception e) {
            setDistributorLocation();
        }
    }

    private void setDistributorLocation() {
        Location location = null;
        // Stored coordinates count when either is non-zero. With both at 0 it falls back to the
        // tracker's best location.
        if (distributorRow.getDouble("partner_latitude") != 0 || distributorRow.getDouble("partner_longitude") != 0) {
            lat = distributorRow.getDouble("partner_latitude");
            lng = distributorRow.getDouble("partner_longitude");

        } else {

            try {
                location = LocationTracker.getInstance().getBestLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the tracker gives nothing, lat and lng keep whatever they held before, such as an
            // earlier pick, and that value is offered again.
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
        }
        // Only positive latitude and longitude open the picker. Anything else ends with the toast.
        if (lat > 0 && lng > 0) {
            showLocationPickerDialog(lat, lng);
        } else {
            Toast.makeText(getActivity(), "Unable to Get Location Details,  Please try again after some time.. ", Toast.LENGTH_LONG).show();
            aLog.error("Unable to Get Location Details");
        }

    }

    public void showLocationPickerDialog(double lat, double lng) {
        LocationPicker fragment = new LocationPicker(lat, lng, false);
        // This fragment is the picker's target and implements LocationPickerListener, so a pick
        // comes back through onLocationSelected.
        fragment.setTargetFragment(this, 498);
        fragment.show(getActivity().getSupportFragmentManager(), "LocationPicker");
    }

    @Override
    public void onLocationSelected(LatLng latlng) {
        // The fields are kept in step with the pick so a later setDistributorLocation can reuse
        // it.
        lat = latlng.latitude;
        lng = latlng.longitude;
        new UpdateLocation(latlng.latitude, latlng.longitude).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createVisit(Bundle arguments) throws Exception {

        List<OEDataRow> lstVisits = new VisitsDB(mContext).selectRaw("partner_type = 'supplier' and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "' and partner_id = " + distributorID + " and user_id = " + OEUser.current(mContext).getUserId());

        // Only the first of today's supplier visits for this distributor and user is restarted.
        // The day match uses the date part of planned_time.
        if (lstVisits.size() > 0) {

            if (arguments != null)
                arguments.putInt("visit_id", lstVisits.get(0).getInt("id"));
            else {
                arguments = new Bundle();
                arguments.putInt("visit_id", lstVisits.get(0).getInt("id"));
            }
        }
        OEValues visitValues = new OEValues();
        // The visit_id key decides between restarting an existing visit and creating a new one.
        if (arguments.containsKey("visit_id")) {
            visitValues.put("start_day", OEDate.getLocalDay());
            visitValues.put("start_time", OEDate.getDate());
            visitValues.put("state", "started");

            Location lastLocation = LocationTracker.getLastKnownLocation();
            if (lastLocation != null) {
                visitValues.put("lat", lastLocation.getLatitude());
                visitValues.put("lng", lastLocation.getLongitude());
            }
            OEDataRow visitDataRow = new VisitsDB(mContext).select(arguments.getInt("visit_id"));
            if (visitDataRow.hasField("config_json")) {
                JSONObject jsonObject = visitDataRow.getJSON("config_json");
                if (jsonObject != null) {
                    // A new session is appended only when the stored sessions array already has
                    // entries. If it is missing or empty, config_json is not written, so the
                    // stored value stays unchanged.
                    if (jsonObject.has("sessions")) {
                        JSONArray sessionArray = jsonObject.getJSONArray("sessions");
                        if (sessionArray != null) {
                            if (sessionArray.length() > 0) {
                                JSONObject session = new JSONObject();
                                session.put("session_start", OEDate.getDate());
                                sessionArray.put(session);
                                jsonObject.put("sessions", sessionArray);
                                visitValues.put("config_json", jsonObject);
                            }
                        }
                    }
                }
            }
            // For an existing visit uv is only ever set to false. When uv is true, the stored flag
            // is left as it is.
            if (!uv) {
                visitValues.put("uv", false);
            }
            // 0 means no beat schedule, and the field is then not written.
            if (beat_schedule_id != 0)
                visitValues.put("beat_schedule_id", beat_schedule_id);

            new VisitsDB(mContext).update(visitValues, arguments.getInt("visit_id"));
        } else {
            visitValues.put("planned_time", OEDate.getDate());
            visitValues.put("purpose", arguments.getString("purpose"));
            if (distributorRow.hasField("territory_id")) {
                visitValues.put("territory_id", distributorRow.getM2ORecord("territory_id").getID());
            }
            visitValues.put("partner_id", distributorID);
            visitValues.put("start_time", OEDate.getDate());
            visitValues.put("start_day", OEDate.getLocalDay());
            visitValues.put("partner_type", "supplier");
            visitValues.put("user_id", OEUser.current(mContext).getUserId());
            visitValues.put("state", "started");
            visitValues.put("uv", uv);
            Location lastLocation = LocationTracker.getLastKnownLocation();
            if (lastLocation != null) {
                visitValues.put("lat", lastLocation.getLatitude());
                visitValues.put("lng", lastLocation.getLongitude());
            }
            if (beat_schedule_id != 0)
                visitValues.put("beat_schedule_id", beat_schedule_id);

            JSONObject configObject = new JSONObject();
            configObject.put("create_date", OEDate.getLocalDay());
            JSONArray sessionArray = new JSONArray();
            JSONObject session = new JSONObject();
            session.put("session_start", OEDate.getDate());
            sessionArray.put(session);
            configObject.put("sessions", sessionArray);
            if (arguments.containsKey("start_details"))
                configObject.put("start_details", arguments.getString("start_details"));
            // Distance and address are skipped when either stored partner coordinate is exactly 0,
            // and distance is then written as 0. Note the argument order is longitude, then
            // latitude.
            if (partner_latitude != 0 && partner_longitude != 0) {
                configObject.put("distance", MainActivity.getLocationTracker().getDistanceTo(
                        partner_longitude, partner_latitude));
                AddressSD sd = LocationTracker.fetchAddressUsingGoogleMap(partner_latitude, partner_longitude);
                // Prefers the short address, falls back to the display address, and writes "Not
                // Available" when that is empty.
                configObject.put("location_name", sd.hasAddress ? sd.getShortAddress() : sd.getDisplayAddress().equalsIgnoreCase("") ? "Not Available" : sd.getDisplayAddress());
            } else
                configObject.put("distance", 0);
            visitValues.put("config_json", configObject);

            // Period and device time are recorded only on newly created visits.
            visitValues.put("period_id", JcPeriodDB.getPeriodIdForDate(mContext, OEDate.getLocalDay()));
            visitValues.put("device_time", OEDate.getLocalDateTime());
            new VisitsDB(mContext).create(visitValues);
        }


        // Uploads first, then rebuilds the visit list from the local table in the second callable.
        BaseFragment.PerformAsyncTask(mContext, "Syncing Visits", new Callable<String>() {
            @Override
            public String call() throws Exception {
                VisitsDB.PerformUpload(mContext);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Visits start at index 2: two empty rows go before them and one after, and
                // setData receives the padded list.
                List<OEDataRow> lstVisits = new ArrayList<>();
                lstVisits.add(new OEDataRow());
                lstVisits.add(new OEDataRow());
                lstVisits.addAll(new VisitsDB(mContext).selectRaw("partner_id = " + distributorID, "order by  planned_time desc, start_time desc"));
                lstVisits.add(new OEDataRow());
                visitsAdapter.setData(mContext, distributorID, lstVisits);
                return null;
            }
        });

    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {


        // Each check throws if the broadcast has no extras, because requireNonNull runs first.
        // checkout_complete counts only while checked in, and retailer_sync counts with any value.
        if (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_cancelled") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("completed") && intent.getExtras().getString("completed").equals("main_sync") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_updated") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("task_updated") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("change_request_updated") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("schedule_created") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("meet_created") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("request_finished") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("retailer_sync") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("checkout_complete") && isCheckedIn ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("retailer_downloaded")) {
            try {
                // Reloads the row before rendering, so the page shows values changed by the sync.
                distributorRow = db(getActivity()).select(distributorID);
                renderPage(new Bundle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * pricelist_id must parse as an int, or Integer.parseInt throws before anything is shown.
     */
    private void showPriceListPopup(final String pricelist_id,String pricelist_name,String territory_id) throws Exception{

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.price_list_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout itemsView = (LinearLayout) layout.findViewById(R.id.itemsView);
        TextView textView = (TextView) layout.findViewById(R.id.priceListName);

        TextView startingPriceLabel = (TextView) layout.findViewById(R.id.startingPriceLabel);

        ImageView closePopUp = (ImageView) layout.findViewById(R.id.closePopUp);

        textView.setText(pricelist_name);

        PricelistDB pricelistDB = new PricelistDB(mContext);

        pricelist_row = pricelistDB.select(Integer.parseInt(pricelist_id));

        // The p_mode value picks the label for the starting price column, and the same three cases
        // pick the base price per row below.
        if(pricelist_row.hasField("p_mode")){

            if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_mrp")){

                startingPriceLabel.setText("MRP");

            }else if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_sale_price")){

                startingPriceLabel.setText("PTD");

            }else {

                startingPriceLabel.setText("Fixed Price");

            }
        }

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                (new AppScope(getActivity())).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });



        itemsView.removeAllViews();


        // Filtering on tp.territory_id in WHERE drops every row whose left join found no
        // territory_product match, so only products priced for this territory are listed.
        String sql = "select DISTINCT ppi.product_id,pp.name as product_name,pp.mrp as p_mrp,pp.ptd as p_price,tp.mrp as t_mrp, tp.ptd as t_price, ppi.* from product_pricelist_item ppi left join product_product pp on pp.id = ppi.product_id left join territory_product tp on tp.product_id = ppi.product_id where pricelist_id ="+pricelist_id + " and hide != 'true' and tp.territory_id = "+territory_id;

        Cursor cursor = new PricelistItemDB(mContext).RawQuery(sql);

        // createRowData reads each column by name, so the aliased SQL columns (product_name,
        // t_mrp, t_price, p_mrp, p_price) must be added here to land in the row.
        List<OEColumn> columns = new PricelistItemDB(mContext).getModelColumns();
        columns.addAll(db(getActivity()).getDefaultCols());
        columns.add(new OEColumn("product_name", "product name", BaseFields.varchar(250)));
        columns.add(new OEColumn("t_mrp", "Territory MRP", BaseFields.integer(0)));
        columns.add(new OEColumn("t_price", "Territory Price", BaseFields.integer(0)));
        columns.add(new OEColumn("p_mrp", "Product MRP", BaseFields.integer(0)));
        columns.add(new OEColumn("p_price", "Product Price", BaseFields.integer(0)));



        if(cursor.moveToFirst()){

            int i = 0;

            do{
                // i is incremented first, so the first row is odd (white) and the second gets the
                // tinted background.
                i++;

                LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout v = (LinearLayout) inflater1.inflate(R.layout.price_list_item_view, null);

                LinearLayout rowLayout = (LinearLayout) v.findViewById(R.id.rowLayout);

                TextView productName = (TextView) v.findViewById(R.id.productName);
                TextView fixedPrice = (TextView) v.findViewById(R.id.fixedPrice);
                TextView margin = (TextView) v.findViewById(R.id.margin);
                TextView discount = (TextView) v.findViewById(R.id.discount);
                TextView finalPrice = (TextView) v.findViewById(R.id.finalPrice);
                TextView fixedCost = (TextView) v.findViewById(R.id.fixedCost);

                OEDataRow row = new OEDataRow();


                for (OEColumn c : columns) {

                    row.put(c.getName(), db(getActivity()).createRowData(c, cursor));

                }

                // The base price falls back from territory value to product value to lst_price,
                // using the first one above zero.
                double final_sale_price = 0.0;

                if(pricelist_row.hasField("p_mode")){

                    if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_mrp")){

                        if(row.hasField("t_mrp") && row.getDouble("t_mrp") > 0){

                            fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("t_mrp")));
                            final_sale_price = MathHelper.round(""+row.getDouble("t_mrp"));
                        }else if(row.hasField("p_mrp") && row.getDouble("p_mrp") > 0){

                            fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("p_mrp")));
                            final_sale_price = MathHelper.round(""+row.getDouble("p_mrp"));
                        }else {

                            fixedPrice.setText("" + MathHelper.round("" + row.getDouble("lst_price")));
                            final_sale_price = MathHelper.round("" + row.getDouble("lst_price"));
                        }

                    }else if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_sale_price")){



                        if(row.hasField("t_price") && row.getDouble("t_price") > 0){

                            fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("t_price")));
                            final_sale_price = MathHelper.round(""+row.getDouble("t_price"));
                        }else if(row.hasField("p_price") && row.getDouble("p_price") > 0){

                            fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("p_price")));
                            final_sale_price = MathHelper.round(""+row.getDouble("p_price"));
                        }else {

                            fixedPrice.setText("" + MathHelper.round("" + row.getDouble("lst_price")));
                            final_sale_price = MathHelper.round("" + row.getDouble("lst_price"));
                        }


                    }else {


                        fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("lst_price")));
                        final_sale_price = MathHelper.round(""+row.getDouble("lst_price"));
                    }



                }else {


                    fixedPrice.setText(""+ MathHelper.round(""+row.getDouble("lst_price")));
                    final_sale_price = MathHelper.round(""+row.getDouble("lst_price"));
                }


                productName.setText(row.getString("product_name"));
                // Extra margin is shown rounded to 2 decimals.
                margin.setText(MathHelper.round(row.getDouble("extra_margin"),2)+"%");

                // The stored value can read as no text (a JSON null); the label then shows 0%.
                if(row.getString("percent_price").isEmpty()){

                    discount.setText("0%");
                }else {
                    discount.setText(row.getString("percent_price") + "%");

                }

                // With no fixed_cost field the column shows "0".
                if(row.hasField("fixed_cost")){

                    fixedCost.setText(row.getString("fixed_cost"));
                }else {

                    fixedCost.setText("0");
                }


                if(row.hasField("percent_price")){

                    // percent_price is a discount off the base price, for example 200 with 10
                    // gives 200 * 0.9 = 180.
                    final_sale_price = final_sale_price * (1.0 - row.getDouble("percent_price") / 100.0);
                }


                finalPrice.setText(""+ MathHelper.round(""+final_sale_price));

                // alternate row background
                if (i % 2 == 0) {
                    rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                } else {
                    rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }


                itemsView.addView(v);

            }while(cursor.moveToNext());



        }

        // A focusable popup takes key input, so the back key can dismiss it and fire the dismiss
        // listener.
        popupWindow.setFocusable(true);


        // Dims the main frame behind the popup; every dismissal path resets the alpha to 0.
        scope.main().mainframe.getForeground().setAlpha(220);

        // Posting defers showAtLocation until the drawer layout has been laid out and attached.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


        // Covers dismissals that bypass the close button, such as back or an outside touch.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
              new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }

    /**
     * Lists the meets this distributor attends, newest planned date first; any failure is printed
     * and the views are left as they were.
     */
    private void loadMeets() {
        try {

            List<OEDataRow> meets = new ArrayList<>();

            String sql = " select pm.id, pm.type,pm.name, pm.planned_date, pm.status  from meet_attendees ma " +
                    " left join partner_meet pm on pm.id = ma.meeting_id  " +
                    " where ma.partner_id = " + distributorID + " " +
                    " order by pm.planned_date desc";

            MeetsDB visitDB = new MeetsDB(mContext);

            Cursor cursor = visitDB.RawQuery(sql);

            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("id", "meet id", BaseFields.integer()));
            columns.add(new OEColumn("type", "type", BaseFields.varchar(250)));
            columns.add(new OEColumn("name", "name", BaseFields.varchar(250)));
            columns.add(new OEColumn("planned_date", "planned_date", BaseFields.datetime()));
            columns.add(new OEColumn("status", "status", BaseFields.varchar(250)));


            if (cursor.moveToFirst()) {

                do {
                    OEDataRow row = new OEDataRow();

                    for (OEColumn column : columns) {

                        row.put(column.getName(), db(getActivity()).createRowData(column, cursor));

                    }
                    meets.add(row);

                } while (cursor.moveToNext());
            }
            cursor.close();

            // With no meets the list is hidden and the empty placeholder shown instead.
            if (meets.size() > 0) {
                noMeetsLayout.setVisibility(View.GONE);
                rvMeets.setVisibility(View.VISIBLE);


                MeetsListAdapter rvAdapter = new MeetsListAdapter(meets, mContext);
                rvMeets.setAdapter(rvAdapter);
                rvMeets.setHasFixedSize(true);
                rvMeets.setNestedScrollingEnabled(false);
                rvAdapter.notifyDataSetChanged();

                LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvMeets.setLayoutManager(mLinearLayoutManager);


                rvAdapter.setData(meets);

                rvAdapter.notifyDataSetChanged();



            } else {

                rvMeets.setVisibility(View.GONE);
                noMeetsLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the stock audit list in this order: a blank row, open drafts, other sessions, audits
     * not yet started today, and a final blank row.
     */
    private void loadNewStockAudit() {

        try {

            Bundle extraBundle = new Bundle();

            // type_ids is sent as the List's toString form, for example "[3, 7]".
            List<OEDataRow> schedules = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Retail Audit'");
            List<Integer> idList = new ArrayList<Integer>();

            for(OEDataRow row : schedules){

                idList.add(row.getInt("id"));

            }
            extraBundle.putInt("beat_plan_id", beat_plan_id);
            extraBundle.putInt("retailer_id", partner_id);
            extraBundle.putInt("beat_schedule_id", beat_schedule_id);


            // Stays 0 when the distributor row has no territory_id; that 0 is still passed to
            // FetchStockAudits and the adapter.
            int territory_id = 0;


            if (distributorRow.hasField("territory_id")) {

                territory_id = distributorRow.getM2ORecord("territory_id").getID();

                extraBundle.putInt("territory_id", territory_id);

            }

            extraBundle.putString("type_ids", idList.toString());
            extraBundle.putBoolean("unscheduled_visit", uv);
            extraBundle.putInt("visit_id", activeVisitID);


            List<OEDataRow> rows = new ArrayList<>();

            List<OEDataRow> newAuditIds = new ArrayList<>();
            // Drafts are draft or closing sessions started on or before today; the local day
            // strings compare as 'YYYY-MM-DD' text, so string order matches date order.
            List<OEDataRow> drafts = new RetailAuditSessionDB(mContext).selectRaw(" type = 'stock_audit' and outlet_id = "+partner_id+" and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '"+OEDate.getLocalDay()+"' and (status = 'draft' or status = 'closing') ", " order by start_date desc");

            // Sessions in completed, processing, started or paused status, newest date first.
            List<OEDataRow> stockSessions = new RetailAuditSessionDB(mContext).selectRaw(" type = 'stock_audit' and outlet_id = "+partner_id+" and (status in ('completed','processing','started', 'paused')) ", " order by date desc");

            // empty row at the start of the list
            OEDataRow addNewSession = new OEDataRow();

            rows.add(addNewSession);

            String newAuditIdSearch = RetailerAuditService.FetchStockAudits(partner_id,territory_id,false,false,"supplier");

            // The result is a separator-terminated id list, so a length above 1 means at least one
            // id; "4,9," becomes "4,9" for the IN clause.
            if(newAuditIdSearch.length() > 1){

                // drop the trailing separator
                String stringNewAuditIds = newAuditIdSearch.substring(0,newAuditIdSearch.length() - 1);

                newAuditIds = new AuditMasterDB(mContext).selectRaw("id in ("+stringNewAuditIds+")");


            }

            if(drafts.size() > 0){
                rows.addAll(drafts);

            }

            if(stockSessions.size() > 0 ){
                rows.addAll(stockSessions);
            }

            // audits without a session today are shown as new
            for(OEDataRow newAudit : newAuditIds){

                // Only sessions whose start_date falls on the local today count, and they are
                // matched on distributorID.
                List<OEDataRow> session = new RetailAuditSessionDB(mContext).selectRaw(" audit_id = "+newAudit.getInt("id")+" and  outlet_id = "+distributorID+" and strftime('%Y-%m-%d',date(start_date,'localtime')) = '"+OEDate.getLocalDay()+"'");

                // An audit with no session today is marked "new" and appended after the existing
                // sessions.
                if(session.size() == 0){
                    newAudit.put("status","new");

                    rows.add(newAudit);

                }
            }


            // empty row at the end of the list
            OEDataRow emptyRow = new OEDataRow();

            rows.add(emptyRow);

            if(activeVisitID > 0){

                extraBundle.putInt("visit_id", activeVisitID);

            }

            extraBundle.putString("type","P");

            // newAuditIds is passed alongside rows; it holds every fetched audit, including those
            // left out of rows because a session exists today.
            RetailerStockAuditAdapter rvAdapter = new RetailerStockAuditAdapter(getActivity(),rows,partner_id,territory_id,true,true,extraBundle,newAuditIds,distributorRow.getString("name"),0,pricelist_id);
            rvNewStockAudit.setAdapter(rvAdapter);
            rvNewStockAudit.setHasFixedSize(true);
            rvNewStockAudit.setNestedScrollingEnabled(false);
            rvAdapter.notifyDataSetChanged();

            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvNewStockAudit.setLayoutManager(mLinearLayoutManager);

        } catch (Exception e) {

            e.printStackTrace();


        }
    }

    private void loadAssets() {
        try {

            deployed_asset_label.setText("Deployed "+ LabelConfigModel.Asset);
            // Pending rows that are not yet reviewed. This is a subset of the pending count below,
            // and it drives the "Pending Review" line.
            List<OEDataRow> preData = (new PartnerAssetDB(getActivity())).selectRaw("status = 'pending' and active = 'true' and reviewed = 'not_reviewed' and partner_id = " + distributorID);
            List<OEDataRow> asset_pending_data = (new PartnerAssetDB(getActivity())).selectRaw("status = 'pending' and active = 'true' and partner_id = " + distributorID);
            asset_pending.setText(String.valueOf(asset_pending_data.size()));

            List<OEDataRow> asset_deployed_data = (new PartnerAssetDB(getActivity())).selectRaw("is_competitor != 'true' and status = 'deployed' and active = 'true' and partner_id = " + distributorID);
            if (asset_deployed_data.size() > 0) {
                asset_deployed.setText(String.valueOf(asset_deployed_data.size()));
            } else {
                asset_deployed.setText("0");
            }

            int count = 0;
            unverified_lyt.setVisibility(View.GONE);
            // The WHERE test on sa.allow_verification drops assets with no matching sale_asset
            // row, so this LEFT JOIN acts as an inner join.
            String unVerifiedAssetsQuery = "select count(pa.id) as unverified_count from partner_asset pa  " +
                    " left join sale_asset sa on sa.id = pa.asset_id  where pa.status = 'deployed' and is_competitor != 'true'  and " +
                    " pa.active = 'true' AND  sa.allow_verification = 'true' AND pa.partner_id = " + distributorID;

            Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery(unVerifiedAssetsQuery);
            // COUNT without GROUP BY always returns one row, so count is 0 when nothing matches.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("unverified_count"));
            }
            cursor.close();
            // The unverified line and the pending-deployment line are exclusive. When unverified
            // assets exist, pending_deployment_lyt is not touched here and keeps whatever
            // visibility it already had.
            if (count > 0) {
                unverified_lyt.setVisibility(View.VISIBLE);
                txvUnverified.setText("Unverified : " + count);
            } else {
                List<OEDataRow> asset_pending_deployment_data = new PartnerAssetDB(getActivity()).selectRaw("is_competitor != 'true' and status = 'approved' and active = 'true' and partner_id = " + distributorID);
                if (asset_pending_deployment_data.size() > 0) {
                    pending_deployment_lyt.setVisibility(View.VISIBLE);
                    asset_pending_deployment.setText("Pending : " + asset_pending_deployment_data.size());
                } else {
                    pending_deployment_lyt.setVisibility(View.GONE);
                }
            }

            asset_pending_review.setText("Pending Review : " + String.valueOf(preData.size()));

            if (preData.size() > 0) {
                asset_pending_review_lyt.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the slot's space, so the neighbouring counters
                // do not shift.
                asset_pending_review_lyt.setVisibility(View.INVISIBLE);
            }
            if (ModulesConfig.IsInstalled("feature_disable_asset_new_request", mContext)) {
                new_request_asset_lyt.setVisibility(View.GONE);
                // LayoutParams sizes are raw pixels, so this width of 200 is not density-scaled.
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT);
                viewAllAssets.setLayoutParams(layoutparams);
            } else {
                new_request_asset_lyt.setVisibility(View.VISIBLE);
            }
            // Dates are compared as 'YYYY-MM-DD' strings, which sort the same way as the dates.
            // Anything before today counts as overdue, for example '2023-04-30' < '2023-05-01'.
            List<OEDataRow> asset_overdue_data = (new PartnerAssetDB(getActivity()))
                    .selectRaw(" is_competitor != 'true' and " +
                            " status = 'deployed' and active = 'true' and " +
                            " strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "' and partner_id = " + distributorID);
            asset_overdue.setText("Over Due : " + String.valueOf(asset_overdue_data.size()));

            if (asset_overdue_data.size() > 0) {
                asset_overdue_lyt.setVisibility(View.VISIBLE);
            } else {
                asset_overdue_lyt.setVisibility(View.INVISIBLE);
            }

            List<OEDataRow> asset_activity_data = (new AssetActivityDB(mContext))
                    .selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() + "' and " +
                            " partner_id = " + distributorID);

            asset_activity.setText("Activity : " + String.valueOf(asset_activity_data.size()));

            if (asset_activity_data.size() > 0) {
                asset_activity_lyt.setVisibility(View.VISIBLE);
            } else {
                asset_activity_lyt.setVisibility(View.INVISIBLE);
            }

            lastAssetTime.setVisibility(View.GONE);

            // These keys go into the shared bundle field, and it is passed to every navigation
            // started from this section.
            bundle.putString("retailer_mid", distributorRow.getString("mid"));
            bundle.putBoolean("allowActivity", true);
            bundle.putInt("beatscheduleid", 0);
            bundle.putInt("beatplanid", 0);
            bundle.putInt("territory_id", 0);
            // List.toString formats the ids as "[3, 7]", or "[]" when no Asset activity types
            // exist. type_ids carries that exact text.
            List<Integer> partnerActivityIds = new ArrayList<>();
            List<OEDataRow> rows = (new BeatActivityTypeDB(mContext)).selectRaw("action_type = 'Asset'");
            for (OEDataRow row : rows) {
                partnerActivityIds.add(row.getInt("id"));
            }
            bundle.putInt("retailer_id", distributorID);
            bundle.putString("type_ids", partnerActivityIds.toString());
            bundle.putString("partner_type", "Supplier");
            bundle.putBoolean("unscheduled_visit", false);

            viewAllAssets.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    (new AppScope(mContext)).main().startChildFragment(new BeatHistoryPage(), bundle, true);
                }
            });

            new_request_asset_lyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {

                    try {
                        // These puts change the shared bundle at click time, so the values stay in
                        // it for any later navigation that uses the same bundle.
                        bundle.putInt("called_from_distributor_action", 0);
                        bundle.putBoolean("new_clicked", true);
                        bundle.putInt("visit_id", activeVisitID);
                        (new AppScope(mContext)).main().startChildFragment(new PartnerAssetList(), bundle, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            assetDetailLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        bundle.putInt("called_from_distributor_action", 0);
                        bundle.putInt("visit_id", activeVisitID);
                        (new AppScope(mContext)).main().startChildFragment(new PartnerAssetList(), bundle, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            // A failure anywhere above stops the rest of the section, including the click
            // listeners being attached.
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Builds two horizontal lists. One holds today's sessions and new audits for this supplier,
     * the other holds past completed audits. Any failure is only printed.
     */
    public void loadDistributorStockAudit() {
        try {
            // This local bundle shadows the field, so the asset section's keys are not passed to
            // the audit adapters.
            Bundle bundle = new Bundle();

            List<OEDataRow> temp_details = new ArrayList<>();
            // The list is ordered: an empty row, in-progress sessions, today's completed sessions,
            // audits not yet started today, then a closing empty row. The adapter gets these empty
            // rows at the first and last positions.
            temp_details.add(new OEDataRow());

            // In-progress means draft or closing and started on or before today, local time.
            // Stock-audit sessions are excluded from both lists.
            List<OEDataRow> isin_progress = (new RetailAuditSessionDB(mContext)).selectRaw(" type != 'stock_audit' and outlet_id = " + distributorID + " and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '" + OEDate.getLocalDay() + "' and (status = 'draft' or status = 'closing') ", " order by start_date desc");
            List<OEDataRow> completed_audit_list = (new RetailAuditSessionDB(mContext)).selectRaw(" type != 'stock_audit' and outlet_id = " + distributorID + " and (status in ('completed','processing','started')) and strftime('%Y-%m-%d',date(date,'localtime')) =  '" + OEDate.getLocalDay() + "'", " order by date desc");

            if (isin_progress.size() > 0) {
                temp_details.addAll(isin_progress);
            }

            if (completed_audit_list.size() > 0) {
                temp_details.addAll(completed_audit_list);
            }

            List<OEDataRow> active_audits = new ArrayList<>();


            int territory_id = 0;

            // Without a territory_id field the audit lookup uses territory 0.
            if (distributorRow.hasField("territory_id")) {
                territory_id = distributorRow.getM2ORecord("territory_id").getID();
            }
            String filterPartnerIds = RetailerAuditService.FetchAudits(distributorID, territory_id, false, false, "supplier");
            // FetchAudits returns ids with a trailing separator, so the last character is cut, for
            // example "4,9," becomes "4,9". A result of length 1 or less leaves active_audits
            // empty.
            if (filterPartnerIds.length() > 1) {
                filterPartnerIds = filterPartnerIds.substring(0, filterPartnerIds.length() - 1);
                active_audits = (new AuditMasterDB(mContext)).selectRaw("id in (" + filterPartnerIds + ")");
            }


            boolean recvisible = false;
            for (OEDataRow audit : active_audits) {
                // An audit is offered as new only if no session for it at this outlet started
                // today. Its status is set to "new" on the fetched row itself.
                List<OEDataRow> already_assigned_details = (new RetailAuditSessionDB(mContext)).selectRaw(" audit_id = " + audit.getInt("id") + " and  outlet_id = " + distributorID + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "'");
                if (already_assigned_details.size() == 0) {
                    audit.put("status", "new");
                    temp_details.add(audit);
                    recvisible = true;
                }
            }
            temp_details.add(new OEDataRow());

            if (!recvisible && (isin_progress.size() > 0)) {

            }

            // GROUP BY type keeps one completed session per audit type from before today.
            List<OEDataRow> history_details = (new RetailAuditSessionDB(mContext)).selectRaw("outlet_id = " + distributorID + " and strftime('%Y-%m-%d',date) < '" + OEDate.getLocalDay() + "' and status = 'completed'", " group by type order by date desc");
            if (history_details.size() > 0) {
                // The history section is only ever made visible here and is never hidden again.
                historyAuditLayout.setVisibility(View.VISIBLE);
            }


            // visit_id is added only for a positive visit id. Without it, the adapters get a
            // bundle lacking that key.
            if (activeVisitID > 0) {
                bundle.putInt("visit_id", activeVisitID);
            }


            final SupplierStockAuditAdapter auditAdapter = new SupplierStockAuditAdapter(getActivity(), history_details, distributorID, territory_id, bundle, active_audits, distributorRow.getString("name"), true);
            rvAuditHistory.setAdapter(auditAdapter);
            rvAuditHistory.setHasFixedSize(true);
            rvAuditHistory.setNestedScrollingEnabled(false);
            auditAdapter.notifyDataSetChanged();

            LinearLayoutManager llm1 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvAuditHistory.setLayoutManager(llm1);

            final SupplierStockAuditAdapter stockAuditAdapter = new SupplierStockAuditAdapter(getActivity(), temp_details, this.distributorID, territory_id, bundle, active_audits, this.distributorRow.getString("name"), false);
            this.rvStockAudit.setAdapter(stockAuditAdapter);
            this.rvStockAudit.setHasFixedSize(true);
            this.rvStockAudit.setNestedScrollingEnabled(false);
            stockAuditAdapter.notifyDataSetChanged();
            LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            this.rvStockAudit.setLayoutManager(llm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges two alert sources into one card list. User alerts have rel_id set to the logged-in
     * user and res_id set to this supplier. Partner alerts have rel_id set to this supplier. The
     * partner_type literal in each query records which source a row came from.
     */
    private void LoadAlerts(final Context mContext) throws Exception {

        AlertsDB alertsDB = new AlertsDB(mContext);
        List<OEDataRow> alert_lines = new ArrayList<>();
        String alert_query = "select 'user' as partner_type, a.id as alert_id, al.id as alert_line_id, count(a.id) as alert_count, a.name, a.description from alert_line al  " +
                " left join alert a on a.id = al.alert_id " +
                " where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and  " +
                " strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' and partner_type = 'user' and rel_id = " + OEUser.current(mContext).getUserId() + " " +
                " and res_id = " + distributorID + " and al.status = 'pending' group by a.id";
        // These column names match the aliases in the query, because the rows are read back
        // through getString and getInt on these names.
        List<OEColumn> alert_columns = new ArrayList<>();
        alert_columns.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        alert_columns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        alert_columns.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        alert_columns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        alert_columns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        alert_columns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        alert_lines = alertsDB.parseCustomQuery(alert_query, alert_columns);


        String partnerAlertquery = "select 'retailer' as partner_type, count((a.id)) as alert_count, al.id as alert_line_id, " +
                " alty.name as alert_type, a.id as alert_id, a.name, a.description from alert_line al  " +
                " left join alert a on a.id = al.alert_id " +
                " left join alert_type alty on alty.id = a.type_id " +
                " where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and  " +
                " strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' and al.rel_id = " + distributorID + " and al.partner_type in " +
                "('retailer','project','influencer','supplier') and al.status = 'pending' group by a.id, alty.name";


        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        columns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        columns.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        columns.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        columns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        columns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        columns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));

        alert_lines.addAll(alertsDB.parseCustomQuery(partnerAlertquery, columns));
        // Views are cleared first, so reloading does not stack duplicate cards.
        alertsCard.removeAllViews();

        for (final OEDataRow userAlert : alert_lines) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout categoryLayout = (RelativeLayout) inflater.inflate(R.layout.user_alert_card, null);
            TextView alertText = (TextView) categoryLayout.findViewById(R.id.alertText);
            TextView alertCount = (TextView) categoryLayout.findViewById(R.id.alertCount);
            alertText.setText(userAlert.getString("name"));
            alertCount.setText(userAlert.getString("alert_count"));

            categoryLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {


                    String subQuery = "";
                    // The popup's filter has to use the same key that matched the row: res_id for
                    // user alerts, rel_id for the others.
                    if (userAlert.getString("partner_type").equalsIgnoreCase("user")) {
                        subQuery = " and res_id = " + distributorID;
                    } else {
                        subQuery = " and rel_id = " + distributorID;

                    }
                    AlertsService.showAlertPopup(mContext, distributorID, "retailer", userAlert.getInt("alert_id"), userAlert.getInt("alert_line_id"), userAlert.getString("alert_count"), subQuery);

                }
            });
            alertsCard.addView(categoryLayout);
        }

        if (alert_lines.size() > 0) {
            alertsCard.setVisibility(View.VISIBLE);
        } else {
            alertsCard.setVisibility(View.GONE);
        }
    }

    /**
     * Groups the supplier's configured change-request types by group_type and adds one horizontal
     * list per group. Each list holds that group's past requests.
     */
    private void loadRequests() {
        try {

            Bundle bundle = new Bundle();
            bundle.putInt("pricelist_id", pricelist_id);
            bundle.putInt("beat_plan_id", 0);
            bundle.putInt("retailer_id", distributorID);
            bundle.putInt("beat_schedule_id", 0);
            bundle.putInt("territory_id", 0);
            bundle.putBoolean("unscheduled_visit", false);

            JSONObject all_configurations = new JSONObject();
            JSONArray configuration = new JSONArray();
            // A missing or unparsable cr_config leaves an empty object, which means no configured
            // request types.
            try {
                List<OEDataRow> application_details = (new ApplicationDB(mContext)).select();
                if (application_details.size() > 0) {
                    OEDataRow appRow = application_details.get(0);
                    if (appRow.hasField("cr_config")) {
                        all_configurations = new JSONObject(appRow.getString("cr_config"));
                        // The configuration may be wrapped in a "config" object or stored at the
                        // top level. Both forms are accepted.
                        if (all_configurations.has("config")) {
                            all_configurations = all_configurations.getJSONObject("config");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (all_configurations.has("supplier")) {
                configuration = all_configurations.getJSONArray("supplier");
            }

            HashMap<String, JSONArray> groups = new HashMap<>();
            for (int i = 0; i < configuration.length(); ++i) {

                String group_name = "Default";

                JSONObject object = configuration.getJSONObject(i);

                // A missing, empty or literal "null" group_type places the entry in "Default". The
                // history query for Default matches these same three forms.
                if (object.has("group_type") && !object.getString("group_type").equalsIgnoreCase("null") && !object.getString("group_type").equalsIgnoreCase("")) {
                    group_name = object.getString("group_type");
                }

                if (groups.containsKey(group_name)) {
                    JSONArray jsonArray = groups.get(group_name);
                    jsonArray.put(object);
                    groups.put(group_name, jsonArray);
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(object);
                    groups.put(group_name, jsonArray);
                }
            }

            List<OEDataRow> change_request_history = (new OutletChangeRequestDB(mContext)).selectRaw("(group_type = '' or group_type is null or " +
                    "group_type = 'null')  and outlet_id = " + distributorID, "order by req_date desc");
            // A Default group is added when uncategorised history exists even without configured
            // types, so that history still gets shown.
            if (change_request_history.size() > 0 && !groups.containsKey("Default")) {
                groups.put("Default", new JSONArray());
            }

            requestsTypeList.removeAllViews();
            // HashMap iteration order is not defined, so the order of the groups on screen is not
            // fixed.
            for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
                final JSONArray configuration_details = group.getValue();
                String group_name = group.getKey();

                List<OEDataRow> requestHistory = new ArrayList<>();

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout categoryLayout = (RelativeLayout) inflater.inflate(R.layout.request_type_list_item, null);

                TextView group_name_text = (TextView) categoryLayout.findViewById(R.id.type);
                group_name_text.setText(group_name);

                // The adapter starts with one empty row and is refilled below with that row plus
                // the history.
                requestHistory.add(new OEDataRow());

                RecyclerView rvRequests = (RecyclerView) categoryLayout.findViewById(R.id.rvRequests);


                RequestAdapter requestAdapter = new RequestAdapter();
                RequestAdapter requestHistoryAdapter = new RequestAdapter(getActivity(), requestHistory, distributorID, 0, 0, 0, bundle, distributorRow.getString("payment_mode"), configuration, distributorRow, "supplier");
                rvRequests.setAdapter(requestHistoryAdapter);
                rvRequests.setHasFixedSize(true);
                rvRequests.setNestedScrollingEnabled(false);
                requestHistoryAdapter.notifyDataSetChanged();
                LinearLayoutManager llm3 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvRequests.setLayoutManager(llm3);


                requestHistory = new ArrayList<>();


                if (group_name.equalsIgnoreCase("Default")) {
                    requestHistory = (new OutletChangeRequestDB(mContext)).selectRaw("(group_type = '' or group_type is null or " +
                            "group_type = 'null') and outlet_id = " + distributorID, "order by req_date desc");
                } else {
                    // Quotes in the configured group name are doubled so they stay inside the SQL literal
                    requestHistory = (new OutletChangeRequestDB(mContext)).selectRaw("group_type = '" + group_name.replace("'", "''") + "' and outlet_id = " + distributorID, "order by req_date desc");
                }

                // The empty first row is kept in front of the history rows, in the same shape as
                // the initial data.
                List<OEDataRow> requestRows = new ArrayList<>();
                requestRows.add(new OEDataRow());
                requestRows.addAll(requestHistory);
                requestHistoryAdapter.setData(mContext, requestRows, distributorID);
                requestHistoryAdapter.notifyDataSetChanged();

                requestsTypeList.addView(categoryLayout);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms and ends the current started visit for this distributor. A non-empty msg is shown
     * in the error area, and an empty one hides that area.
     */
    private void showEndMeetingPopup(final Context mContext, String msg) throws Exception {
        //We need to get the instance of the LayoutInflater


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View layout = inflater.inflate(R.layout.end_meeting_popup,null);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button end_meeting = (Button) layout.findViewById(R.id.endMeeting);
        final EditText end_meeting_details = (EditText) layout.findViewById(R.id.meetingEndDetails);
        TextView errorMSG = (TextView) layout.findViewById(R.id.errorMSG);
        LinearLayout errorMSGLayout = (LinearLayout) layout.findViewById(R.id.errorMsgLayout);
        TextView incompleteActionsText = (TextView) layout.findViewById(R.id.incompleteActions);
        errorMSG.setText(msg);
        if (msg.equalsIgnoreCase("")){
            errorMSGLayout.setVisibility(View.GONE);
        }else {
            errorMSGLayout.setVisibility(View.VISIBLE);
        }
        incompleteActionsText.setText("");
        // Started visits of the current user for this distributor, planned on the local day or
        // earlier, oldest first. The 'YYYY-MM-DD' strings compare correctly as text. Only the
        // first row, the earliest planned, is ended.
        final List<OEDataRow> finalActiveVisitRow = new VisitsDB(mContext)
                .selectRaw("user_id = "
                                + OEUser.current(mContext).getUserId()
                                + " and partner_id = " + distributorID
                                + " and state = 'started'"
                                + " and strftime('%Y-%m-%d',planned_time) <= '" + OEDate.getLocalDay() + "'",
                        "order by planned_time");
        // With no matching started visit, the button gets no listener and check-out is confirmed
        // at once. The popup is still posted for display below.
        if (finalActiveVisitRow.size() > 0) {
            end_meeting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFragment.ShowAlertDialog(mContext, "End Visit?", "Are you sure to End this Visit?",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dialog) {
                                    try {

                                        OEValues values = new OEValues();
                                        JSONObject jo = new JSONObject();
                                        values.put("end_time", OEDate.getDate());
                                        values.put("state", "completed");

                                        // Without config_json, jo stays a fresh empty object, so
                                        // the stored config then holds only end_details.
                                        if (finalActiveVisitRow.get(0).hasField("config_json")) {

                                            jo = finalActiveVisitRow.get(0).getJSON("config_json");
                                            if (jo != null && jo.has("sessions")) {
                                                JSONArray sessions = jo.getJSONArray("sessions");
                                                if (sessions != null && sessions.length() > 0) {
                                                    // Only the newest session is closed, stamped with
                                                    // the same moment as the visit's end_time. Earlier
                                                    // sessions keep the ends they already have.
                                                    JSONObject session = sessions.getJSONObject(sessions.length() - 1);
                                                    session.put("session_end", OEDate.getDate());
                                                    jo.put("sessions",sessions);
                                                }
                                                // Sum of whole seconds over every session that has
                                                // both a start and an end. Sessions 10:00 to 10:30
                                                // and 11:00 to 11:15 give 1800 + 900 = 2700.
                                                // Sessions missing either time add nothing.
                                                int total_duration = 0;
                                                for (int i = 0;i < sessions.length();i ++) {
                                                    JSONObject s = sessions.getJSONObject(i);
                                                    if (s.has("session_start") && s.has("session_end")){
                                                        long start = OEDate.getDateTimeInMilis(s.getString("session_start"));
                                                        long end = OEDate.getDateTimeInMilis(s.getString("session_end"));
                                                        total_duration += OEDate.getIntervalinSecs(start,end);
                                                    }
                                                }
                                                // visit_duration is written only when the sum is
                                                // positive. Otherwise any value already in
                                                // config_json is kept.
                                                if (total_duration > 0) {
                                                    jo.put("visit_duration", total_duration);
                                                }
                                            }

                                        }
                                        jo.put("end_details", end_meeting_details.getText().toString());

                                        values.put("config_json",jo);
                                        // Marking the row UN_SYNCED is what lets PerformUpload
                                        // send it. The local update must finish before the upload
                                        // so the completed state goes out.
                                        new VisitsDB(mContext)
                                                .update(values
                                                        , finalActiveVisitRow.get(0).getInt("id")
                                                        , OEDatabase.SYNC_STATUS.UN_SYNCED);
                                        // Local state and the list are refreshed and both dialogs
                                        // closed before the upload starts, so the screen does not
                                        // wait on the network.
                                        isCheckedIn = false;
                                        confirmRetailerCheckOut();
                                        visitsAdapter.notifyDataSetChanged();
                                        pw.dismiss();
                                        dialog.dismiss();
                                        BaseFragment.PerformAsyncTask(mContext, "Syncing Visit", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                VisitsDB.PerformUpload(mContext);
                                                return null;
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                }
            });

        }else {
            isCheckedIn = false;
            confirmRetailerCheckOut();
            pw.dismiss();
        }
        // Click outside popup dismissal
        pw.setFocusable(true);

        // Clears the dim however the popup is closed: the button, the outside touch or the back
        // key.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Foreground alpha runs from 0 to 255. 220 dims the main frame to about 86% while the
        // popup is open.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);


        // Show the popup vertically centered in parent layout
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                pw.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Popup to add or edit a distributor contact with address, location, tax ids and contact
     * details. Mode "update" loads and saves the row given by contact_id.
     */
    private void showAddAddressPopup(Context mContext, int contact_id, String type, String mode) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.create_address_popup,null);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final OEValues changeData = new OEValues();
        ImageView location_picker = (ImageView) layout.findViewById(R.id.locationPicker);
        final EditText location_name = (EditText) layout.findViewById(R.id.updateLocationPicker);
        location_name.setClickable(false);
        location_name.setEnabled(false);
        final EditText txt_street = (EditText) layout.findViewById(R.id.street1Address);
        final EditText txt_street2 = (EditText) layout.findViewById(R.id.street2Address);
        final EditText txt_zipcode = (EditText) layout.findViewById(R.id.pincode);
        final EditText txt_city = (EditText) layout.findViewById(R.id.city);
        Button addNums = (Button) layout.findViewById(R.id.okNumButton);
        if (mode.equalsIgnoreCase("update")) {
            addNums.setText("Update");
        }

        Button cancelAddNums = (Button) layout.findViewById(R.id.cancelNumButton);
        final EditText emailID = (EditText) layout.findViewById(R.id.emailID);
        final EditText mobileNumber = (EditText) layout.findViewById(R.id.mobileNumber);
        final EditText contactName = (EditText) layout.findViewById(R.id.contactName);
        final EditText gstID = (EditText) layout.findViewById(R.id.gstID);
        final EditText panNumber = (EditText) layout.findViewById(R.id.panNumber);
        // One-element arrays let the anonymous callbacks below assign values that the save handler
        // reads later. Coordinates start as null so the save can tell that no location was picked.
        final Double[] latitude_data = {null};
        final Double[] longitude_data = {null};
        final String[] auto_create = {""};
        final String[] state = {""};
        final String[] country = {""};
        final String[] area = {""};
        final String[] zone = {""};
        final String[] city = {""};
        final String[] zipcode = {""};
        final String[] zone_locality = {""};
        final String[] area_locality = {""};
        final String[] zone_city = {""};
        final String[] zone_zip = {""};
        location_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The picker opens at the tracker's best known position. The chosen point
                    // arrives in onFetched.
                    Location location = MainActivity.getLocationTracker().getBestLocation();
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    LocationPicker locationPicker = new LocationPicker(lat, lng, false);
                    locationPicker.setCallback(new LocationFetchCallBack() {
                        @Override
                        public void onFetched(final Location location) {
                            // Coordinates are stored before the address lookup, so they survive
                            // even when geocoding fails.
                            latitude_data[0] = location.getLatitude();
                            longitude_data[0] = location.getLongitude();
                            final AddressSD[] address = new AddressSD[1];
                            PerformAsyncTask(
                                    mContext,
                                    "Fetching address . . .",
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            try {
                                                // Runs as the background part of PerformAsyncTask.
                                                // On failure address stays null and the message is
                                                // returned, and the second callable then shows
                                                // "Location Fetch Failed".
                                                address[0] = LocationTracker.fetchAddressUsingGoogleMap(location.getLatitude(), location.getLongitude());
                                            }
                                            catch (Exception e) {
                                                address[0] = null;
                                                return e.getMessage();
                                            };
                                            return null;
                                        }
                                    },
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (address[0] != null) {
                                                // city, zipcode, area, zone, state and country are
                                                // filled only here, from a picked location. In
                                                // update mode without a new pick they stay empty
                                                // strings.
                                                try {
                                                    city[0] = address[0].city;
                                                    zipcode[0] = address[0].pincode;
                                                    area[0] = address[0].area;
                                                    zone[0] = address[0].zone;
                                                    ResZoneDB zoneDB = new ResZoneDB(mContext);
                                                    ResAreaDB areaDB = new ResAreaDB(mContext);
                                                    state[0] = address[0].state;
                                                    country[0] = address[0].country;

                                                    txt_city.setText(city[0]);
                                                    txt_zipcode.setText(zipcode[0]);
                                                    txt_street.setText(address[0].street1);
                                                    txt_street2.setText(address[0].street2);
                                                    location_name.setText(address[0].getDisplayAddress());

                                                }
                                                catch (Exception e) {
                                                    e.printStackTrace();
                                                    location_name.setText("Location Unavailable");
                                                }
                                            } else {
                                                txt_street2.setText("");
                                                location_name.setText("Location Fetch Failed");
                                                txt_zipcode.setText("");
                                            }
                                            // A point at exactly 0,0 counts as no real location.
                                            // The alert is shown, but those coordinates stay
                                            // stored and would be saved.
                                            if (latitude_data[0] == 0 && longitude_data[0] == 0){
                                                BaseFragment.ShowAlertDialog(mContext,"Invalid Location","Failed to fetch address. Try moving the marker around!");

                                            }
                                            return null;
                                        }
                                    }
                            );

                        }
                    });
                    locationPicker.show(new AppScope(mContext).main().getSupportFragmentManager(), "LocationPicker");
                }catch (Exception e) {e.printStackTrace();}

            }
        });

        // Update mode pre-fills the form from the stored contact. Only the text fields and
        // coordinates are set, not the area, zone or state values used when saving.
        if (mode.equalsIgnoreCase("update")) {
            try {
                OEDataRow contact_row = new DistributorContactDB(mContext).select(contact_id);
                if (contact_row.hasField("name")){
                    contactName.setText(contact_row.getString("name"));
                }
                if (contact_row.hasField("email")){
                    emailID.setText(contact_row.getString("email"));
                }
                if (contact_row.hasField("mobile")){
                    mobileNumber.setText(contact_row.getString("mobile"));
                }
                if (contact_row.hasField("gst_id")){
                    String gst = contact_row.getString("gst_id");
                    gstID.setText(gst);
                }
                if (contact_row.hasField("pan")){
                    String pan = contact_row.getString("pan");
                    panNumber.setText(pan);
                }
                if (contact_row.hasField("street")) {
                    String street = contact_row.getString("street");
                    txt_street.setText(street);
                }
                if (contact_row.hasField("street2")) {
                    String street2 = contact_row.getString("street2");
                    txt_street2.setText(street2);
                }
                if (contact_row.hasField("city")){
                    String cityName = contact_row.getString("city");
                    txt_city.setText(cityName);
                }
                if (contact_row.hasField("zip")){
                    String zip = contact_row.getString("zip");
                    txt_zipcode.setText(zip);
                }
                String areaName = "";
                String zoneName = "";
                if (contact_row.hasField("area_id")){
                    int area_id = contact_row.getM2ORecord("area_id").getID();
                    ResAreaDB areaDB = new ResAreaDB(mContext);
                    OEDataRow areaRow = areaDB.select(area_id);
                    if (areaRow != null){
                        areaName = areaRow.getString("name");
                    }
                }
                if (contact_row.hasField("zone_id")){
                    int zone_id = contact_row.getM2ORecord("zone_id").getID();
                    ResZoneDB resZoneDB = new ResZoneDB(mContext);
                    OEDataRow zoneRow = resZoneDB.select(zone_id);
                    if (zoneRow != null){
                        zoneName = zoneRow.getString("name") ;
                    }
                }
                // Location label is "Area, Zone", or whichever one is present, or empty when
                // neither resolves.
                String locationPicker = "";
                if (!areaName.equalsIgnoreCase("")){
                    if (!zoneName.equalsIgnoreCase("")){
                        locationPicker = areaName + ", " + zoneName;
                    } else {
                        locationPicker = areaName;
                    }
                } else if (!zoneName.equalsIgnoreCase("")){
                    locationPicker = zoneName;
                }
                location_name.setText(locationPicker);
                if (contact_row.hasField("partner_latitude")){
                    Double latitude = contact_row.getDouble("partner_latitude");
                    latitude_data[0] = latitude;
                }
                if (contact_row.hasField("partner_longitude")){
                    Double longitude = contact_row.getDouble("partner_longitude");
                    longitude_data[0] = longitude;
                }
            }catch (Exception e){
                // A load failure is rethrown unchecked and leaves this method before the popup is
                // shown.
                throw new RuntimeException(e);
            }
        }

        addNums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String error = "";
                    boolean toProceed = true;
                    ResAreaDB areaDB = new ResAreaDB(mContext);
                    ResZoneDB zoneDB = new ResZoneDB(mContext);
                    // A picked or stored location is required. Missing coordinates stop the save
                    // with the location error.
                    if (latitude_data[0] != null && longitude_data[0] != null) {
                        changeData.put("partner_latitude", latitude_data[0]);
                        changeData.put("partner_longitude", longitude_data[0]);
                        changeData.put("area", area[0]);
                        changeData.put("zone", zone[0]);
                        changeData.put("state", state[0]);
                        changeData.put("country", country[0]);
                        changeData.put("city", city[0]);
                        changeData.put("zip", zipcode[0]);
                        changeData.put("street", txt_street.getText());
                        changeData.put("street2", txt_street2.getText());
                    } else {
                        toProceed = false;
                        error = "Please select the location.";
                    }
                    int zone_id = 0;
                    int area_id = 0;
                    // Zone is matched by exact name and created locally with a new id when absent.
                    // Area is matched by name within that zone and created only once a zone id
                    // exists.
                    if (!zone[0].equalsIgnoreCase("")) {
                        List<OEDataRow> zones = zoneDB.select("name = ?", new String[]{zone[0]});
                        if (zones.size() > 0){
                            zone_id = zones.get(0).getInt("id");
                        } else {
                            OEValues zoneValues = new OEValues();
                            zoneValues.put("id", zoneDB.getNewId());
                            zoneValues.put("name",zone[0]);
                            zoneValues.put("active","true");
                            zoneValues.put("state",state[0]);
                            zoneValues.put("country",country[0]);
                            zone_id = (int) zoneDB.create(zoneValues);
                        }
                        if (!area[0].equalsIgnoreCase("") && zone_id != 0){
                            List<OEDataRow> area_records = areaDB.select("name = ? and zone_id = ? ",new String[]{area[0],"" + zone_id});
                            if (area_records.size() > 0) {
                                area_id = area_records.get(0).getInt("id");
                            }
                            else {
                                OEValues areaValues = new OEValues();
                                areaValues.put("id",areaDB.getNewId());
                                areaValues.put("name",area[0]);
                                areaValues.put("locality",city[0]);
                                areaValues.put("postalcode",zipcode[0]);
                                areaValues.put("zone_id",zone_id);
                                areaValues.put("active","true");
                                area_id = (int) areaDB.create(areaValues);
                            }
                        }
                    }
                    // Both ids are needed to link the contact. Otherwise the values carry an
                    // offline flag instead of area_id and zone_id.
                    if (area_id != 0 && zone_id != 0) {
                        changeData.put("area_id", area_id);
                        changeData.put("zone_id", zone_id);
                    } else {
                        changeData.put("offline", true);
                    }
                    if (!panNumber.getText().toString().equalsIgnoreCase("")){
                        changeData.put("pan",panNumber.getText().toString());
                        toProceed = true;
                    }
                    if (!gstID.getText().toString().equalsIgnoreCase("")){
                        changeData.put("gst_id",gstID.getText().toString());
                        toProceed = true;
                    }
                    if (!emailID.getText().toString().equalsIgnoreCase("")){
                        changeData.put("email",emailID.getText().toString());
                        toProceed = true;
                    }
                    // Mobile is checked before contact name. Each failing check replaces the error
                    // text, so the last failure is the one shown.
                    if (toProceed) {
                        if (!mobileNumber.getText().toString().equalsIgnoreCase("")) {
                            changeData.put("mobile", mobileNumber.getText().toString());
                            toProceed = true;
                        } else {
                            toProceed = false;
                            error = "Enter Mobile Number.";
                        }
                    }
                    if (toProceed) {
                        if (!contactName.getText().toString().equalsIgnoreCase("")) {
                            changeData.put("name", contactName.getText().toString());
                            toProceed = true;
                        } else {
                            toProceed = false;
                            error = "Enter Contact Name.";
                        }
                    }
                    // Contacts saved here are never supplier or customer. They are always parented
                    // to the distributor row, and type comes from the caller.
                    changeData.put("supplier",false);
                    changeData.put("customer",false);
                    changeData.put("type",type);
                    changeData.put("parent_id",distributorRow.getInt("id"));
                    String contactType = changeData.getString("type");

                    if (toProceed) {
                        try {
                            // "update" overwrites the row with contact_id. Any other mode creates
                            // a new row.
                            if (mode.equalsIgnoreCase("update")) {
                                new DistributorContactDB(mContext).update(changeData, contact_id);
                            } else {
                                new DistributorContactDB(mContext).create(changeData);
                            }
                            // Syncing runs only after the local write succeeds. The finish
                            // callable then notifies listeners, re-renders the page and closes the
                            // popup.
                            BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Contacts . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    List<Integer> partnersToSync = new ArrayList<>();
                                    partnersToSync.add(distributorRow.getInt("id"));
                                    DistributorContactService.performSyncData(getActivity());

                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() {
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.putExtra("status","change_request_updated");
                                    // Restricting the broadcast to this package keeps SYNC_FINISH
                                    // from reaching other apps' receivers.
                                    intent.setPackage(mContext.getPackageName());
                                    getActivity().sendBroadcast(intent);
                                    raiseSyncFinish(getActivity(),intent);
                                    renderPage(new Bundle());
                                    pw.dismiss();
                              return null;
                                }
                            });
                        }catch (Exception e) {
                            // This exception is caught by the outer handler below, so a failed
                            // save ends in the generic toast.
                            throw new RuntimeException(e);
                        }
                    } else {
                        Toast.makeText(mContext,error,Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure while building or saving the values shows one generic message.
                    // The popup stays open so the user can retry.
                    Toast.makeText(mContext,"Error creating the Address.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelAddNums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        // Focusable so the form's fields can take keyboard input.
        pw.setFocusable(true);

        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);


        // Show the popup in center of parent layout
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Centered, then moved 50 pixels down.
                pw.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });

    }

    public void VerifyBeforeCheckIn(Bundle extras) {

        //CheckOut Validation - Check If Already CheckedIn into Another Location
        final List<OEDataRow> alreadyCheckedIn = CheckIfAlreadyCheckedIN();

        if (alreadyCheckedIn.size() == 0) {
            retailerCheckIn(extras);
        } else {
            // The check-in goes ahead only when the single open check-in belongs to this
            // distributor.
            if (alreadyCheckedIn.size() == 1 && alreadyCheckedIn.get(0).getInt("retailer_id") == distributorID)
                retailerCheckIn(bundle);
            else {

                String msg = alreadyCheckedIn.size() == 1 ? "Kindly Check-Out of " + alreadyCheckedIn.get(0).getString("retailer_name") :
                        "Kindly Check-Out of " + alreadyCheckedIn.size() + " Stores, kindly come back after checking out!";

                ShowCustomAlertDialog(mContext, "Already Checked In", msg, "GO TO CHECK-OUT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Even when several stores are open, the button opens the first one
                        // returned.
                        distributorID = alreadyCheckedIn.get(0).getInt("retailer_id");
                        scope.main().startChildListFragment(new ConfigurableDistributorActionDialog(), distributorID, false);
                    }
                }, "CANCEL", null);
            }
        }

    }

    @Override
    public String setFragmentTitle() {
        return "Distributor Actions";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    public class LoadComplaints extends AsyncTask<String, Void, Cursor> {
        List<OEDataRow> itemlist;
        Context context;

        public LoadComplaints(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
            // An empty row is kept at index 0 ahead of the records, so real complaints start at
            // index 1. A size above 1 means at least one complaint exists, and index 1 is the
            // newest because of "order by id desc".
            itemlist.add(new OEDataRow());
        }

        @Override
        protected Cursor doInBackground(String... params) {
            try {
                List<OEDataRow> compList = new ProductComplaintDB(context).selectRaw("partner_id = " + partner_id, "order by id desc");
                // A failed query is only logged, which leaves just the placeholder row, so the
                // card shows as empty.
                itemlist.addAll(compList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            try {
                if (cursor != null)
                    cursor.close();
                if (itemlist.size() > 1) {
                    lastCompalaintTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("create_date")) + " ago");

                    long diff = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("device_time"));
                    // The complaint card counts as done only when the newest complaint's
                    // device_time is less than 24 units of timeBetween before currentTime.
                    complaintCompleted = !(diff >= 24);
                } else {
                    lastCompalaintTime.setVisibility(View.GONE);
                }
                mComplaintAdapter.setData(context, itemlist, partner_id, 0, 0, 0);
                refreshLayout();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Comp", e.getMessage());
            }

        }
    }

    public class LoadStocks extends AsyncTask<String, Void, Cursor> {
        List<OEDataRow> itemlist;
        Context context;

        public LoadStocks(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
            // As with complaints, index 0 is a placeholder, and index 1 is the audit with the
            // latest start_date.
            itemlist.add(new OEDataRow());
        }

        @Override
        protected Cursor doInBackground(String... params) {
            try {
                List<OEDataRow> stockList = new AuditDB(context).selectRaw("partner_id = " + partner_id, "order by start_date desc");
                itemlist.addAll(stockList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            try {
                List<OEDataRow> dstock = new ResTerritoryDB(context).getDistributorsStockDetails(partner_id);
                int dstockSize = dstock.size();
                // Only the first stock-details row is used. Fields it lacks are shown as "N/A",
                // and the stock value is rounded to 2 decimals.
                if (dstockSize > 0) {

                    if (dstock.get(0).hasField("total_stock"))
                        distributor_stockcard_stock_qty.setText(dstock.get(0).getString("total_stock"));
                    else
                        distributor_stockcard_stock_qty.setText("N/A");

                    if (dstock.get(0).hasField("out_of_stock"))
                        distributor_stockcard_out_of_stock.setText(dstock.get(0).getString("out_of_stock"));
                    else
                        distributor_stockcard_out_of_stock.setText("N/A");

                    if (dstock.get(0).hasField("stock_value"))
                        distributor_stockcard_stock_value.setText(MathHelper.round(dstock.get(0).getDouble("stock_value").doubleValue(), 2).toString());
                    else
                        distributor_stockcard_stock_value.setText("N/A");

                }


                // When the distributor audit module is installed, the audit layout replaces the
                // plain stock layout.
                if (ModulesConfig.IsInstalled("module_distributor_audit", getActivity())) {
                    layoutStocksNew.setVisibility(View.GONE);
                    audit_lyt.setVisibility(View.VISIBLE);
                } else {
                    layoutStocksNew.setVisibility(View.VISIBLE);
                    audit_lyt.setVisibility(View.GONE);
                }

                // The out-of-stock panel appears only when the live-stock feature is installed.
                if (!ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                    out_of_stock_lyt.setVisibility(View.GONE);

                } else {
                    out_of_stock_lyt.setVisibility(View.VISIBLE);
                }

                if (cursor != null)
                    cursor.close();
                if (itemlist.size() > 1) {
                    lastStockTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("start_date")) + " ago");
                    long diff = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("device_time"));
                    stockCompleted = diff < 24;
                } else {
                    lastStockTime.setVisibility(View.GONE);
                }
                mStockAdapter.setData(context, itemlist, partner_id, 0, 0, 0);
                refreshLayout();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Comp", e.getMessage());
            }

        }
    }

    public class LoadShelf extends AsyncTask<String, Void, Cursor> {

        List<OEDataRow> itemlist = new ArrayList<>();
        Context context;

        public LoadShelf(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(String... params) {

            try {
                List<OEDataRow> list = new ShelfAnalysisDB(mContext).select("partner_id = ? ", new String[]{"" + partner_id});

                // The list is built as an "add" row, then the shelf records, then a "viewAll" row.
                // A size above 2 therefore means at least one record, and that record sits at
                // index 1. The select has no ordering, so index 1 is whichever record comes back
                // first.
                OEDataRow addRow = new OEDataRow();
                addRow.put("type", "add");
                itemlist.add(addRow);

                for (OEDataRow d : list) {

                    itemlist.add(d);
                }

                OEDataRow viewAll = new OEDataRow();
                viewAll.put("type", "viewAll");
                itemlist.add(viewAll);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            try {
                mShelfAdapter.setData(getActivity(), itemlist, partner_id, 0, 0, 0, 0, "distributor");

                if (itemlist.size() > 2) {
                    try {
                        lastShelfTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("device_time")) + " ago");
                        long diff = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("device_time"));
                        shelfCompleted = diff < 24;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        lastShelfTime.setVisibility(View.GONE);
                    }
                } else {
                    lastShelfTime.setVisibility(View.GONE);
                }
                refreshLayout();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Shelf", e.getMessage());
            }

        }
    }

    public class LoadKyc extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadKyc(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<OEDataRow> doInBackground(String... params) {
            List<OEDataRow> kycList = new ArrayList<>();
            try {
                // The end_date filter compares text, so it works only while OEDate.getDay() yields
                // the same yyyy-MM-dd shape that strftime produces here.
                kycList = new QuestionnaireDB(context)
                        .selectRaw(" active = 'true' AND type = 'distributor kyc' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return kycList;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> kycList) {
            super.onPostExecute(kycList);
            try {

                List<OEDataRow> itemlist = new ArrayList<>();
                // results carry over to the next questionnaire when it is not queried
                int ans_count = 0;
                int score = 0;
                String result_mid = "";
                for (OEDataRow kycRow : kycList) {


                    String typeCondition = "";
                    // The results query runs only for questionnaires whose period is set and is
                    // not "recurring"; any other row skips it and reuses the counts, score and mid
                    // left from the previous questionnaire in the loop.
                    if (kycRow.hasField("period") && !kycRow.getString("period").equalsIgnoreCase("recurring")) {
                        // type condition
                        if (kycRow.hasField("period")) {
                            // Daily matches only results completed today, while weekly, monthly
                            // and yearly accept results from the last 7, 30 or 365 days. Any other
                            // period value leaves typeCondition empty, so every result for this
                            // distributor is counted.
                            if (kycRow.getString("period").equalsIgnoreCase("daily"))
                                typeCondition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                            else if (kycRow.getString("period").equalsIgnoreCase("weekly"))
                                typeCondition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                                // get one month before
                            else if (kycRow.getString("period").equalsIgnoreCase("monthly"))
                                typeCondition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                                // get one year before
                            else if (kycRow.getString("period").equalsIgnoreCase("yearly"))
                                typeCondition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                        }
                        // Without GROUP BY, SQLite returns a single aggregate row. The score and
                        // mid columns are then taken from one of the matching results, and
                        // coalesce turns their nulls into 0 and '' when nothing matches.
                        String qry = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,coalesce(r.mid,'') as result_mid from partner_profiling_answers pa " +
                                " inner join crm_profiling_result r ON pa.result_id = r.id inner join res_distributor rp ON r.partner_id = rp.id " +
                                "where questionnaire_id = " + kycRow.getInt("id") + typeCondition + " and rp.id =" + distributorRow.getInt("id");

                        Cursor cursor = db(getActivity()).RawQuery(qry);
                        if (cursor.moveToFirst()) {
                            // Each row overwrites the running values, so the last row read wins.
                            do {
                                if (!cursor.getString(cursor.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    ans_count = cursor.getInt(cursor.getColumnIndex("ans_count"));
                                    score = cursor.getInt(cursor.getColumnIndex("score"));
                                    result_mid = cursor.getString(cursor.getColumnIndex("result_mid"));
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                    // The questions count is looked up with result_mid, so for a skipped or
                    // unanswered questionnaire it uses the carried-over or empty mid.
                    int questionsCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid, mContext, kycRow);
                    // new row for list
                    OEDataRow one = new OEDataRow();
                    one.put("answerCount", ans_count);
                    one.put("score", score);
                    one.put("questionsCount", questionsCount);
                    one.put("result_mid", result_mid);
                    one.put("name", kycRow.getString("name"));
                    one.put("end_date", OEDate.convertToDisplayDate(kycRow.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    one.put("retailer_id", partner_id);
                    one.put("beat_plan_id", 0);
                    one.put("beat_schedule_id", 0);
                    one.put("questionnaire_id", kycRow.getInt("id"));
                    one.put("type", "distributor kyc");
                    one.put("period", kycRow.getString("period"));
                    itemlist.add(one);
                }
                mkycAdapter.setData(context, itemlist);
                // The KYC section is hidden when no questionnaire is active and unexpired, and
                // nothing here makes it visible again.
                if (itemlist.size() <= 0)
                    layoutkyc.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->MI", e.getMessage());
            }
        }
    }

    /**
     * Builds one display row per active distributor questionnaire whose end date is today or
     * later, together with its answer count, score and result mid.
     */
    public class LoadIntelligence extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadIntelligence(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... params) {

            List<OEDataRow> itemlist = new ArrayList<>();

            try {

                QuestionnaireDB QUdb = new QuestionnaireDB(context);

                itemlist = QUdb.selectRaw(" active = 'true' AND type = 'distributor' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return itemlist;

        }

        @Override
        protected void onPostExecute(List<OEDataRow> result) {
            super.onPostExecute(result);
            try {

                List<OEDataRow> items = new ArrayList<>();

                int ans_count = 0;
                int score = 0;
                String result_mid = "";

                for (OEDataRow row : result) {

                    // Rows whose period is "recurring", or that have no period field, run no
                    // answer-count query; only the other periods are counted against this
                    // distributor.
                    if (row.hasField("period") && !row.getString("period").equalsIgnoreCase("recurring")) {

                        String date_query = "";
                        // The period picks the completion window: daily matches today only, weekly
                        // the last 7 days, monthly the last 30 and yearly the last 365. Any other
                        // period value adds no date filter, so answers of any age are counted.
                        if (row.hasField("period")) {

                            if (row.getString("period").equalsIgnoreCase("daily")) {

                                date_query = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";

                            } else if (!row.getString("period").equalsIgnoreCase("weekly")) {

                                if (row.getString("period").equalsIgnoreCase("monthly")) {

                                    date_query = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";

                                } else if (row.getString("period").equalsIgnoreCase("yearly")) {

                                    // Example: with a yearly period, a result completed 200 days
                                    // ago still counts, while one completed 400 days ago does not.
                                    date_query = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";

                                }

                            } else {
                                date_query = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                            }
                        }

                        // Without a GROUP BY this aggregate yields one row even when nothing
                        // matches: ans_count is then 0, and coalesce turns a missing score into 0
                        // and a missing mid into an empty string.
                        String query = "select count(distinct pa.question_id) ans_count," +
                                "coalesce(r.score,0) as score," +
                                "coalesce(r.mid,'') as result_mid "
                                + "from partner_profiling_answers pa "
                                + " inner join crm_profiling_result r ON pa.result_id = r.id"
                                + " inner join res_distributor rp ON r.partner_id = rp.id"
                                + " where questionnaire_id = " + row.getInt("id") + date_query+" and rp.id ="+distributorRow.getInt("id");

                        Cursor cur = db(getActivity()).RawQuery(query);

                        // If the cursor holds several rows, the values from the last one are kept.
                        if (cur.moveToFirst()) {
                            do {

                                if (!cur.getString(cur.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    ans_count = cur.getInt(cur.getColumnIndex("ans_count"));
                                    score = cur.getInt(cur.getColumnIndex("score"));
                                    result_mid = cur.getString(cur.getColumnIndex("result_mid"));
                                }

                            } while (cur.moveToNext());
                        }

                    }

                    // The question total is looked up from the result mid and the questionnaire
                    // row, so it is computed even when no answers were found.
                    int intQtnCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid,mContext,row);

                    OEDataRow it = new OEDataRow();
                    it.put("answerCount", ans_count);
                    it.put("score", score);
                    it.put("questionsCount", intQtnCount);
                    it.put("result_mid", result_mid);

                    it.put("name", row.getString("name"));
                    // The end date is converted from the stored day format to the display format.
                    it.put("end_date", OEDate.convertToDisplayDate(row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    it.put("retailer_id", partner_id);
                    it.put("beat_plan_id", 0);
                    it.put("beat_schedule_id", 0);
                    it.put("questionnaire_id", row.getInt("id"));
                    it.put("type", row.getString("type"));
                    it.put("period", row.getString("period"));

                    items.add(it);
                }

                mIntelligenceAdapter.setData(context, items);

                // The section is hidden only when no questionnaire rows were built.
                if (items.size() <= 0)
                    layoutIntelligence.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->MI", e.getMessage());
            }

        }
    }

    public class LoadSchemes extends AsyncTask<String, Void, String> {
        Context context;
        List<OEDataRow> itemlist;

        public LoadSchemes(Context context) {
            this.context = context;
            itemlist = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A distributor without a territory_id field is queried with territory 0.
                int territory_id = distributorRow.hasField("territory_id").booleanValue()
                        ? distributorRow.getM2ORecord("territory_id").getID()
                        : 0;
                itemlist = new SaleSchemeDB(context)
                        .FetchAdvancedSchemes(distributorID, "P", "all", territory_id)
                        .get("schemeData");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty row is appended after the fetched schemes, so the adapter always
                // receives it as the last item.
                itemlist.add(new OEDataRow());
                if (itemlist.size() > 0) {
                    mSchemesAdapter.setData(getActivity(), itemlist);
                    rvSchemes.setAdapter(mSchemesAdapter);
                    rvSchemes.setHasFixedSize(true);
                    rvSchemes.setNestedScrollingEnabled(false);
                    mSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    rvSchemes.setLayoutManager(mSchmesLayoutManager);
                } else {
                    layoutNoSchemes.setVisibility(View.VISIBLE);
                    layoutScheme.setVisibility(View.GONE);
                }
                // Set once the scheme result has been applied to the views, whether schemes were
                // found or not; both scheme tasks set the same flag.
                schemeCompleted = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Scheme", e.getMessage());
            }
        }
    }

    public class LoadMultiBillSchemes extends AsyncTask<String, Void, String> {
        Context context;
        List<OEDataRow> itemlist;

        public LoadMultiBillSchemes(Context context) {
            this.context = context;
            itemlist = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                itemlist = new SaleSchemeDB(context).FetchMultiBillSchemes(distributorID, "S");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // With no multi-bill schemes, the list is hidden and the empty-state layout is
                // shown instead.
                if (itemlist.size() > 0) {
                    mMultiSchemesAdapter.setData(context, itemlist);
                    rvMultiBillSchemes.setAdapter(mMultiSchemesAdapter);
                    rvMultiBillSchemes.setHasFixedSize(true);
                    rvMultiBillSchemes.setNestedScrollingEnabled(false);
                    mMultiSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    rvMultiBillSchemes.setLayoutManager(mMultiSchmesLayoutManager);
                } else {
                    layoutNoMultiSchemes.setVisibility(View.VISIBLE);
                    layoutMultiScheme.setVisibility(View.GONE);
                }
                // Shares the flag with LoadSchemes, so it does not show which of the two tasks
                // finished.
                schemeCompleted = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Scheme", e.getMessage());
            }
        }
    }

    /**
     * Resolves the address for the given coordinates, creates a zone and an area when none match
     * by name, updates the distributor locally and then pushes it to the server.
     */
    public class UpdateLocation extends AsyncTask<String, String, String> {

        OEDialog pdialog = null;
        private AddressSD address;
        double latitude, longitude;
        boolean getAddress;

        public UpdateLocation(double lati, double longi) {
            this.latitude = lati;
            this.longitude = longi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdialog = new OEDialog(getContext(), false, "Updating Location");
            // The progress dialog can be cancelled, but cancelling does not stop the task; the
            // dialog is dismissed again in onPostExecute.
            pdialog.setCancelable(true);
            pdialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // When offline, nothing is looked up or written and the task reports "failed".
                if (ConnectivityHelper.isConnected(getContext(), false)) {

                    address = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);

                    ResZoneDB zoneDB = new ResZoneDB(getContext());
                    // The zone is matched by name only; when no row has that name, one is created
                    // locally with a fresh id and the returned id is used.
                    List<OEDataRow> zones = zoneDB.select("name = ? ", new String[]{address.zone + ""});

                    if (zones.size() > 0) {
                        zone_id = zones.get(0).getInt("id");
                    } else {
                        OEValues zone = new OEValues();
                        zone.put("id", zoneDB.getNewId());
                        zone.put("name", address.zone);
                        zone.put("active", true);
                        zone.put("state", address.state);
                        zone.put("country", address.country);

                        zone_id = (int) zoneDB.create(zone);
                    }

                    // The area is resolved after the zone because a newly created area stores the
                    // zone_id found or created just above.
                    ResAreaDB areaDB = new ResAreaDB(getContext());
                    List<OEDataRow> areas = areaDB.select("name = ? and zone_id = ? ", new String[]{address.area + "", zone_id + ""});

                    if (areas.size() > 0) {
                        area_id = areas.get(0).getInt("id");
                    } else {
                        OEValues area = new OEValues();
                        area.put("id", areaDB.getNewId());
                        area.put("name", address.area);
                        area.put("locality", address.city);
                        area.put("postalcode", address.pincode);
                        area.put("zone_id", zone_id);
                        area.put("active", true);
                        area_id = (int) areaDB.create(area);
                    }

                    // Coordinates and address parts are always written, but zone_id and area_id
                    // only when non-zero, so a zero id never overwrites the stored link.
                    OEValues vals = new OEValues();
                    vals.put("partner_latitude", latitude);
                    vals.put("partner_longitude", longitude);
                    if (zone_id != 0)
                        vals.put("zone_id", zone_id);
                    if (area_id != 0)
                        vals.put("area_id", area_id);
                    vals.put("street2", address.street2);
                    vals.put("street", address.street1);
                    vals.put("zip", address.pincode);
                    vals.put("city", address.city);
                    db(mContext).update(vals, distributorRow.getInt("id").intValue());

                    DistributorDB DDb = new DistributorDB(getContext());

                    // Zones and areas are synced before the distributor upload that carries their
                    // ids. Any exception here makes the whole task report "failed", even though
                    // the local update has already been written.
                    try {
                        ResZoneDB.PerformSyncData(getActivity());
                        ResAreaDB.PerformSyncData(getActivity());
                        JSONObject params1 = DDb.SelectForUpload();
                        DDb.getOEInstance().PushToServer(params1);
                        return "success";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "failed";
                    }

                } else {
                    return "failed";
                }

            } catch (Exception e) {
                BaseFragment.ShowAlertDialog(getContext(), "Set Location", "Failed to Set Location. Check if internet access is available.");
                address = null;
                return "failed";
            }
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pdialog.dismiss();

            // The background step only ever returns "success" or "failed"; any other string falls
            // into the failure alert.
            if (result.equalsIgnoreCase("success")) {
                try {
                    // The row is read back from the database so that the coordinates shown and the
                    // re-rendered page reflect what was stored. If the reload fails, the previous
                    // row is used.
                    distributorRow = db(mContext).select(distributorRow.getInt("id").intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                partner_latitude = distributorRow.getDouble("partner_latitude");
                partner_longitude = distributorRow.getDouble("partner_longitude");
                renderPage(new Bundle());

                Toast.makeText(getActivity(), distributorRow.getString("name") + " location updated", Toast.LENGTH_LONG).show();

            } else {
                new SweetAlertDialog(getActivity(), 3)
                        .setTitleText("Oops!")
                        .setContentText("Failed to Set Location. Check if internet access is available.")
                        .show();
            }
        }
    }

    /**
     * Loads the change requests for this outlet, with an empty first row in front of them.
     */
    public class LoadRequests extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadRequests(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... params) {
            List<OEDataRow> itemlist = new ArrayList<>();
            // An empty row is placed at index 0, ahead of the requests; the requests follow,
            // newest request date first.
            itemlist.add(new OEDataRow());
            try {
                itemlist.addAll(new OutletChangeRequestDB(context)
                        .selectRaw("outlet_id = " + distributorID, "order by req_date desc"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return itemlist;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> result) {
            super.onPostExecute(result);
            try {
                // The adapter is given the distributor id along with the list.
                mRequestAdapter.setData(context, result, distributorID);
                mRequestAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Comp", e.getMessage());
            }
        }
    }
}
