package com.renroza.salesdiary.retailer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.tasks.TasksDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.PreferenceManager;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.yalantis.phoenix.PullToRefreshView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import androidx.activity.OnBackPressedCallback;
import com.renroza.salesdiary.RetailerAudit.RetailAuditAddImageFragment;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationList;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.tracking.VirtualCallListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.contact.ContactsList;
import com.renroza.salesdiary.deliveryplan.DelivaryPlan;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.influencer.InfluencerList;
import com.renroza.salesdiary.main.AlertExactAlarmReceiver;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.meets.MeetsList;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.partnercreate.PartnerCreateStage1;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.projects.ProjectsList;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.target_master.TargetLinesTabsList;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.tasks.TasksHome;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import java.util.Iterator;
import java.util.Objects;
import android.graphics.Color;
import android.widget.Spinner;
import androidx.recyclerview.widget.GridLayoutManager;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisGridAdapter;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisRecyclerViewAdapter;
import com.renroza.salesdiary.homedashboard.AnalyticsFragment;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import java.util.LinkedHashMap;
import java.util.Locale;
import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import android.widget.PopupWindow;
import com.renroza.salesdiary.asset.PartnerList;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.beatschedule.RetailerAdapter;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.OdooSyncResponse;
import java.text.ParseException;
import java.util.Map;
import android.location.Location;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockList;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.NewCollectPayment;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.tracking.LocationFetchCallBack;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.contact.ContactService;
import com.renroza.salesdiary.distributor.DistributorSupplierRelDB;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistProductSelector;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.merchandise.PartnerPlanogramRelDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.meets.MeetsListAdapter;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.payment.PaymentHistory;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.requests.RequestAdapter;
import com.renroza.salesdiary.salesmanasset.DemoAssetDB;
import com.renroza.salesdiary.RetailerStockAudit.RetailerStockMasterDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.PartnerAssetList;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.productionorder.ProductionOrderAdapter;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.distributor.PrimaryOrderAdapter;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.master.ApplicationActionDB;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.widget.DatePicker;
import android.widget.TimePicker;
import androidx.appcompat.app.AlertDialog;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import java.text.DateFormatSymbols;
import java.util.TimeZone;
import android.app.Activity;
import android.util.Base64;
import android.widget.FrameLayout;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.util.FileHelper;
import in.renroza.base.utils.DrawerItem;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.influencer.ParentChildRelDB;
import com.renroza.salesdiary.merchandise.MerchandiseDB;
import com.renroza.salesdiary.merchandise.MerchandiseMasterDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisService;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.sync.OdooResult;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.productcomplaint.ProductComplaintDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Retailer detail screen built from optional action cards. Each card is inflated separately and
 * its views are bound once in onCreateView. Feature flags decide which sections are hidden, and
 * data loading is deferred until after the view is returned.
 */
/**
 * Retailer detail screen. LoadData decides which retailer actions the user may run (allowActivity,
 * with its reason in noActivityReason, and allowOrder), sets up the check-in and virtual-call
 * controls, and shows licence images, targets, credit, visits and recommendations. Much of its
 * state lives in fields because listeners and later LoadData runs read it.
 */
/**
 * Retailer screen section that shows pending alerts for the retailer and the analysis configured
 * under retailer_main_analysis and retailer_sub_analysis in the application config.
 */
/**
 * Builds a retailer's analysis screen from analysisJson, one card per entry, filling values from
 * dataMap rows keyed by api name.
 */
/**
 * Retailer visit screen: checks in at an outlet, tracks the mandatory actions done during the
 * visit and closes the open check-in with duration, remarks and status.
 */
/**
 * Action screen for a single retailer. It raises location change requests, reloads itself on sync
 * broadcasts and drives retailer verification.
 */
/**
 * Shows the retailer's audit and stock audit lists and its pricelists. The ids and flags used here
 * are held in fields and used as set when the methods run.
 */
/**
 * Shows a retailer's configurable visit actions as horizontal rows: tertiary orders, shelf,
 * merchandise, KYC and survey questionnaires, and complaints. Each loader reads the retailer,
 * beat, visit and flag fields, so those must be set before any load method runs.
 */
/**
 * Retailer screen section for surveys, meets, requests, activities, demo assets and balances. Each
 * loader reads local tables filtered by retailer_id and fills its own list.
 */
/**
 * Shows a retailer's action cards (stocks, demos, orders, supplied orders, invoices, schemes) as
 * horizontal lists. Each loader catches its own exceptions, so one failing card leaves the others
 * loaded.
 */
/**
 * Fragment that shows one retailer's details. It reads retailerRow, retailer_id, beatplanid and
 * the partner coordinates from its fields.
 */
/**
 * Fragment that lays out the action cards of a retailer visit as one vertical sequence of numbered
 * steps. The order comes from the configured ApplicationActionDB rows, or from a fixed order in
 * code when feature_configurable_retailer_action is not installed.
 */
/**
 * Works out, for one retailer, which visit actions are done today and whether the configured
 * mandatory ones allow check-out.
 */
/*
Retailer actions screen: reads the saved action status of a retailer, shows
the time of each action done today, and closes open check-ins at checkout.

*/
/**
 * Fragment that shows retailer price list popups, checks the order of configured retailer actions,
 * and saves call check-out with an optional calendar reminder.
 */
/**
 * Retailer screen that starts visits and ends virtual calls, recording visit state, location and
 * multi check-in slots.
 */
/**
 * Retailer detail screen. It syncs one retailer with the server and lists its shelf photos and
 * tertiary orders. beatscheduleid starts at 0 unless assigned elsewhere.
 */
/**
 * Shows a retailer's recent actions (complaints, BTL activities, demos, merchandise, schemes and
 * requests). Each section is filled by its own AsyncTask, and several tasks also set the matching
 * completion flag below.
 */
/**
 * Screen for a retailer during a visit. It lists recent stock entries and sends removal requests
 * tagged with the current beat, schedule and visit.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance of this fragment. It is emptied after the first
     * check-in row is closed during checkout.
     */
    /**
     * Shared across all calls. It is cleared at the start of each configurable-action run and then
     * holds only the mandatory action types that are not done, each mapped to false. It is left
     * untouched when that feature is off.
     */
    /**
     * This map is static, so the action status is shared by every instance of this fragment and
     * survives a new instance. A false value marks a mandatory action as incomplete in the
     * end-meeting popup.
     */
    private static HashMap<String, Boolean> mandatoryActionsStatusMap = new HashMap<>();
    boolean feature_contact_edit;

    boolean unscheduled_visit;
    RecyclerView tasksRV;
    TextView noTasks;

    private TasksAdapter tasksAdapter;

    boolean multiCheckinPopupShowed = false;
    /**
     * Lower bound for survey completion dates. It is compared as text against SQLite date(), so it
     * must use the same year-month-day form.
     */
    /**
     * starting_date is the lower bound for the SQL date filters and is compared as text.
     * currentTime is the reference for the 24-hour checks.
     */
    String starting_date = "", ending_date = "";
    int beatplanid = 0;
    int REFRESH_DELAY = 500;
    Double outstandingBalance = 0.0;
    boolean proceedToNext = false;
    boolean onBackPressed = false;
    Double outBalance = 0.0;
    Double creditLimit = 0.0;
    List<OEDataRow> availablePriceLists = new ArrayList<>();

    String checkoutErrorMsg = "";
    /**
     * islandmark selects the landmark set of actions and hides most non-landmark cards.
     * isVirtualCall selects which virtual_call values make an action mandatory.
     */
    boolean islandmark = false;

    boolean isVirtualCall = false;

    boolean allowOrder = false;
    boolean skipCheckIn = false;
    boolean allowPurchaseOrder = false;
    String currentTime = "";
    String checkoutStatus = "";
    /**
     * Holds the rows loaded for the current refresh, each carrying the mandatory flag computed for
     * this visit.
     */
    List<OEDataRow> retailerActions = new ArrayList<>();
    OEDataRow sec_pricelist_row = new OEDataRow();

    BroadcastReceiver callProgressReceiver = null;
    String callMode = "Unverified";
    String virtualCallErrorOverride = "";
    boolean traxOutlet = false;

    private String retailer_name = "";
    private OEDataRow nextRetailer = null;
    /**
     * zero_sales is passed to the questionnaire query, and allowActivity to each consumer survey
     * adapter. isCheckedIn decides whether an automatic check-in is requested.
     */
    private boolean allowActivity = false;
    private boolean blockForAttendance = false;
    private String noActivityReason = "";
    private boolean variantProductSelector = false;
    /**
	 * Together with allowActivity and the check-in feature flags, this decides whether a back
	 * press triggers a checkout.
	 */
    private boolean isCheckedIn = false;

    OEDataRow pricelist_row = new OEDataRow();
    int sec_pricelist_id = 0;
    int pricelist_id = 0;
    String auditIds = "";
    String stockAuditIds = "";
    Boolean no_sales = false;
    Boolean strict_sequence = false;
    String reminderday = "";
    String remindertime = "";
    String reminder_text = "";
    String failed_comment_text = "";
    private long call_start_time = 0L;

    private boolean feature_virtual_call_strict = false;
    private boolean feature_virtual_call = false;
    private String phone_number = "";

    String selectedMode = "Verified";
    String selectedVCAction = "";
    private int previousSessionID = 0;
    private long last_updated_time = 0L;
    String checkin_mid = "";
    int activeVisitID = 0;
    boolean analysisAvailable = false;
    /**
     * Maps an api name to its report rows. Most modes read only the first row; multigrid and
     * multi_donut_graph read all of them.
     */
    HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();
    Bitmap visitImageBitmap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is static and shared by all instances. It is replaced on every onCreate, so a
        // new fragment discards the status left by the previous one.
        mandatoryActionsStatusMap = new HashMap<>();
        feature_virtual_call_strict = ModulesConfig.IsInstalled("feature_virtual_call_strict", mContext);
        feature_virtual_call = ModulesConfig.IsInstalled("feature_virtual_call", mContext);

        feature_contact_edit = ModulesConfig.IsInstalled("feature_contact_edit", mContext);
    }

    /**
     * Builds the horizontal list of task types for partner Id that are active today and shows it,
     * or shows the empty-state text when nothing qualifies. sequenceAllowed decides whether
     * activities are allowed only when strict_sequence is set.
     */
    private void loadTasks(Context context, int Id, boolean sequenceAllowed) {
        List<OEDataRow> list = new ArrayList<>();
        // A line's own start and end dates apply unless they are stored as the text 'null', in
        // which case the task's dates are used. The outer WHERE also requires the task itself to
        // span today.
        try {
            // Task types of the partner that are active today, with today's counts
            String query = "" +
                    "select tt.id,tt.name, sum(case WHEN " +
                    "strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"+OEDate.getLocalDay()+"' and " +
                    "strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"+OEDate.getLocalDay()+"' then 1 else 0 end ) as taskCount,  " +
                    "count(ta.id) as activityCount, sum(case WHEN " +
                    "strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"+OEDate.getLocalDay()+"' and " +
                    "strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"+OEDate.getLocalDay()+"' and tl.status='completed' then 1 else 0 end ) as completed,  " +
                    "sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"+OEDate.getLocalDay()+"' and " +
                    "strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"+OEDate.getLocalDay()+"' and tl.status='rejected' then 1 else 0 end ) as rejected " +
                    " from task_line tl   " +
                    "Left join task t on t.id = tl.task_id  " +
                    "LEFT join task_type tt on tt.id = t.type_id  " +
                    "left join task_activity ta on tl.id = ta.task_line_id and strftime('%Y-%m-%d',ta.date) = '"+OEDate.getLocalDay()+"'" +
                    "  where tl.partner_id = "+Id+" " +
                    "and strftime('%Y-%m-%d',t.end_date) >= '"+OEDate.getLocalDay()+"' and " +
                    " strftime('%Y-%m-%d',t.start_date) <= '"+OEDate.getLocalDay()+"' and " +
                    "tl.status = 'published' group by tt.id,tt.name";

            TasksDB tasksDB = new TasksDB(mContext);

            Cursor cursor = tasksDB.RawQuery(query);

            // The order of these columns must match the order of the SELECT columns, because each
            // value is read from the cursor by position.
            List<OEColumn> cols = new ArrayList<>();
            cols.add(new OEColumn("id", "ID", BaseFields.integer()));
            cols.add(new OEColumn("name", "Name", BaseFields.varchar(128)));
            // The counts are read as strings and parsed later with getInt.
            cols.add(new OEColumn("taskCount", "taskCount", BaseFields.varchar(128)));
            cols.add(new OEColumn("activityCount", "activityCount", BaseFields.varchar(128)));
            cols.add(new OEColumn("completed", "completed", BaseFields.varchar(128)));
            cols.add(new OEColumn("rejected", "Rejected", BaseFields.varchar(128)));

            if(cursor.moveToFirst()){
                do {
                    int i = 0;
                    OEDataRow row = new OEDataRow();
                    for(OEColumn col: cols){
                        row.put(col.getName(), cursor.getString(i));
                        i++;
                    }
                    // A task type can come back with taskCount 0 when its task spans today but
                    // none of its published lines do. Such types are left out.
                    if(row.hasField("taskCount")){
                        if(row.getInt("taskCount") > 0)
                            list.add(row);
                    }
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // This local copy shadows the field, so the virtual-call override below never changes
        // this.allowActivity.
        boolean allowActivity = this.allowActivity;
        if(feature_virtual_call) {
            // Every "task" action with a virtual_call value overwrites allowActivity, so the last
            // matching row decides. If the visit is neither virtual nor checked in, the field
            // value is kept.
            for (OEDataRow retailer_action_row : retailerActions) {
                if (retailer_action_row.hasField("action_type") && retailer_action_row.getString("action_type").equalsIgnoreCase("task")) {
                    if (retailer_action_row.hasField("virtual_call")) {
                        if (isVirtualCall) {
                            // virtual_call is matched case-insensitively. "all" allows activities
                            // in both virtual and physical visits.
                            if(retailer_action_row.getString("virtual_call").equalsIgnoreCase("virtual") || retailer_action_row.getString("virtual_call").equalsIgnoreCase("all")) {
                                allowActivity= true;
                            }
                            else{
                                allowActivity=false;
                            }
                        } else if (isCheckedIn) {
                            if (retailer_action_row.getString("virtual_call").equalsIgnoreCase("physical") || retailer_action_row.getString("virtual_call").equalsIgnoreCase("all")) {
                                allowActivity= true;
                            }
                            else{
                                allowActivity=false;
                            }
                        }
                    }
                }
            }
        }

        // With a strict sequence the caller decides whether activities are allowed
        boolean adapterAllowActivity = strict_sequence ? sequenceAllowed : allowActivity;

        // A new adapter is built on every call rather than updating the existing one.
        if(list.size() > 0){
            tasksAdapter = new TasksAdapter(getActivity(), list, adapterAllowActivity, Id, unscheduled_visit, activeVisitID);
            tasksRV.setAdapter(tasksAdapter);
            tasksRV.setHasFixedSize(true);
            tasksRV.setNestedScrollingEnabled(true);
            tasksAdapter.notifyDataSetChanged();
            // Tasks scroll horizontally.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            tasksRV.setLayoutManager(mLayoutManager);
            tasksRV.setVisibility(View.VISIBLE);
            noTasks.setVisibility(View.GONE);
        }
        else{
            noTasks.setVisibility(View.VISIBLE);
            tasksRV.setVisibility(View.GONE);
        }
    }

	TextView retailAuditLabel, tvViewAllSchmes, tvViewAllPayments, tvViewAllOrders, tvTargetText, tvGrowthText, tvContact, tvAvgSKUText,
			tvAvgOrderText, tertiaryOrderLabel, taskLabel, retailer_kyc_title, orderHeading, meetStepCount, market_intelligence_title, reminder_desc;
	LinearLayout layoutUPI, proofs, layout_last_virtual_call, layoutStockLoader, layoutNoasset, layoutNoTo, layoutNoShelf, layoutNoPayments, layoutNoOrders;
	RecyclerView rvRequest, rvPayments, rvAssets;
	RelativeLayout relOrders, relMultiScheme;
	PreferenceManager mPref;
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
	/**
     * A value of 0 means the retailer location is not set. The location checks below test these
     * fields against 0 rather than against null.
     */
	double partner_latitude;
	double partner_longitude;
	private BroadcastReceiver receiver;
	/**
	 * Cancelled and cleared in onDestroyView, so it does not outlive the view.
	 */
	Timer timer;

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
		// run before the view is attached. A screen already left when it runs skips it.
		viewmain.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded())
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
			mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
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

    String actionType;
    // Action Completed Flag
    boolean activityCompleted;
    boolean assetCompleted;
    int beatscheduleid;
    private long call_end_time;
    boolean complaintCompleted;
    boolean demoAssetCompleted;
    boolean demoCompleted;
    boolean kycCompleted;
    LinearLayout layoutPC;
    private LinearLayout layoutPayments;
    private LinearLayout layoutPhone;
    private LinearLayout layoutPotential;
    private LinearLayout layoutProjects;
    private LinearLayout layoutTimeSpent;
    private LinearLayout layout_lastCheckin;
    TextView license2Number;
    TextView license2TV;
    TextView license3Number;
    TextView license3TV;
    LinearLayout licenseImage2Layout;
    TextView licenseImage2TV;
    ImageView licenseImage2View;
    LinearLayout licenseImage3Layout;
    TextView licenseImage3TV;
    ImageView licenseImage3View;
    LinearLayout licenseImageLayout;
    TextView licenseImageTV;
    ImageView licenseImageView;
    TextView licenseNumber;
    LinearLayout licenseNumber2Layout;
    LinearLayout licenseNumber3Layout;
    LinearLayout licenseNumberLayout;
    TextView licenseTV;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Kept so the screen can be rebuilt with the same arguments after a sync or a location fix.
     */
    Bundle mainbundle;
    Button managerReject;
    LinearLayout managerVerificationLayout;
    Button managerVerify;
    TextView nextActionPlan;
    TextView nextVisitTV;
    LinearLayout not_availalbe_layout;
    boolean orderCompleted;
    private CardView outstandingCard;
    private LinearLayout outstandingLayout;
    ImageView panImage;
    boolean paymentCompleted;
    boolean planogramCompleted;
    boolean poCompleted;
    RelativeLayout productRecommendation;
    private RoundCornerProgressBar progressPC;
    private LinearLayout relCheckIn;
    private RelativeLayout relClockIn;
    private RelativeLayout relClockOut;
    private LinearLayout relVirtualCall;
    boolean retailAuditCompleted;
    boolean retailStockAuditCompleted;
    /**
     * The order of this layout's children is the order the steps are shown in.
     */
    LinearLayout retailerActionSequenceLayout;
    private OEDataRow retailerRow;
    /**
     * Used in the report query and passed to every click redirection.
     */
    /**
     * These visit identifiers are passed to the questionnaire query and to each consumer survey
     * adapter.
     */
    /**
     * These ids are read by the task bodies when they run, so they must be set before any task is
     * executed.
     */
    int retailer_id;
    String retailer_mid;
    boolean schemeCompleted;
    private LinearLayout set_reminder_layout;
    boolean shelfCompleted;
    private Button startVisit;
    /**
     * Set by LoadStocks after the stock list loads.
     */
    boolean stockCompleted;
    /**
     * Per-step completion flags. The configurable path reads them to choose between COMPLETED and
     * INCOMPLETE badges, and refreshLayout itself sets paymentCompleted. unscheduled_visit is
     * passed to each consumer survey adapter.
     */
    boolean tasksCompleted;
    int territory_id;
    boolean tertiaryOrderCompleted;
    TextView tvAchievedPercentage;
    TextView tvAchievementText;
    TextView tvMonthlyTargetText;
    private TextView tvPhone;
    private TextView tvTimeSpent;
    private TextView tvlastCheckinTime;
    TextView tvlast_virtual_call;
    private TextView txtNoActivities;
    private TextView txtUnverifiedReason;
    private LinearLayout unverifiedReason;
    ImageView vatExemptedImage;
    TextView vatExemption;
    RelativeLayout vatExpemtedLayout;
    ImageView verified;
    Button viewTaskHistory;
    private TextView viewVisits;
    RadioGroup virtualCallTypeRadioGroup;
    RadioButton virtual_call_answered;
    private TextView virtual_call_duration;
    RadioButton virtual_call_not_answered;
    private TextView virtual_call_status;
    TextView visitDuration;
    TextView visitTimeSpent;
    LinearLayout visitTimeSpentLayout;
    private VisitsAdapter visitsAdapter;
    private LinearLayout visitsLayout;
    RecyclerView visitsRV;
    private boolean zero_sales;

    /**
     * Builds the whole page from the bundle and local tables. It can run again with the same
     * bundle: after a missing retailer is downloaded, after visit activities are synced, and after
     * a manager verification. For that reason every completion flag and gating field is reset here
     * instead of relying on field defaults. The retailer id comes from the first key present, in
     * this order: "id", "partner_id", "retailer_id".
     */
    private void LoadData(Bundle bundle) {

        if(!ModulesConfig.IsInstalled("feature_allow_date_change",mContext) && ! ServerStatusCheck.checkDateTimeIsCorrect(mContext)){
            allowActivity = false;
            noActivityReason = "Your mobile's date/time is incorrect or not set to automatic";
        }

        // Strict attendance. The flag is cleared first so a value from an earlier LoadData run
        // does not carry over. It is set only when the user has an employee record and no check-in
        // falls within today's server-day window. No employee record, or any lookup error, leaves
        // it false.
        if(ModulesConfig.IsInstalled("feature_attendance_check_strict", mContext)){
            try {
                blockForAttendance = false;
                OEUser user = OEUser.current(mContext);
                HrEmployeeDB hrDb = new HrEmployeeDB(mContext);
                List<OEDataRow> users = hrDb.selectRaw("user_id = " + user.getUserId());
                if (users != null && users.size() > 0 && users.get(0).hasField("id")) {
                    // check_in is normalised with strftime so the text comparison against the
                    // server start and end of the local day is done on the same format.
                    List<OEDataRow> orders = new HrAttendanceDB(mContext).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ",
                            new String[]{""+users.get(0).getInt("id"), ""+OEDate.getTodayServerStartDate(OEDate.getLocalDay()), ""+OEDate.getTodayServerEndDate(OEDate.getLocalDay())});
                    if(orders.size() == 0){
                        blockForAttendance = true;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // These flags are reset on every run because LoadData re-enters. The action-completion
        // check later sets them again.
        isVirtualCall = false;
        onBackPressed = false;
        proceedToNext = false;
        orderCompleted = false;
        stockCompleted =  false;
        tertiaryOrderCompleted = false;
        shelfCompleted =  false;
        demoCompleted = false;
        poCompleted = false;
        schemeCompleted =  false;
        paymentCompleted =  false;
        assetCompleted =  false;
        kycCompleted = false;
        tasksCompleted =  false;
        retailAuditCompleted =  false;
        retailStockAuditCompleted =  false;
        activityCompleted = false;
        demoAssetCompleted =  false;
        complaintCompleted =  false;
        planogramCompleted =  false;

        if (bundle.containsKey("id")) {
            this.retailer_id = bundle.getInt("id");
        } else if (bundle.containsKey("partner_id")) {
            this.retailer_id = bundle.getInt("partner_id");
        } else if (bundle.containsKey("retailer_id")) {
            this.retailer_id = bundle.getInt("retailer_id");
        }
        // Missing "zero_sales" means false.
        if (bundle.containsKey("zero_sales")) {
            this.zero_sales = bundle.getBoolean("zero_sales");
        } else {
            this.zero_sales = false;
        }
        if (ModulesConfig.IsInstalled("module_visits", mContext)) {
            visitsLayout.setVisibility(View.VISIBLE);
        } else {
            visitsLayout.setVisibility(View.GONE);
        }
        startVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitsAdapter.ShowMeetingStartPopup(mContext, "started", "retailer", retailer_id);
            }
        });

        viewVisits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visitsRV.getVisibility() == View.VISIBLE) {
                    visitsRV.setVisibility(View.GONE);
                    viewVisits.setText("View More");
                } else {
                    visitsRV.setVisibility(View.VISIBLE);
                    viewVisits.setText("View Less");
                }
            }
        });

        // The target progress card shows only with feature_retailer_target and a row for this
        // retailer and the current month period whose target is above 0. That target guard also
        // prevents division by zero. A missing achievement is treated as 0.
        int monthPeriodId = JcPeriodDB.getMonthPeriodId(mContext);
        try {
            boolean target_installed = ModulesConfig.IsInstalled("feature_retailer_target", mContext);
            List<OEDataRow> targetRow = new TargetMasterDB(mContext).selectRaw("partner_id = " + retailer_id + " and period_id = " + monthPeriodId);
            if (target_installed && targetRow.size() > 0 && targetRow.get(0).hasField("target") && targetRow.get(0).getInt("target")>0) {
                if(!targetRow.get(0).hasField("achievement")){
                    targetRow.get(0).put("achievement",0);
                }
                layoutPC.setVisibility(View.VISIBLE);
                layoutPotential.setVisibility(View.GONE);
                double monthlyTarget = targetRow.get(0).getDouble("target");
                double ordersTaken = targetRow.get(0).getDouble("achievement");
                // Example: target 50000 and achievement 42000 give 84.0. The text shows "84%"
                // because the int cast truncates, so 84.9 would also show 84.
                double achieved = (ordersTaken / monthlyTarget) * 100.0;
                tvAchievedPercentage.setText((int) achieved + "%");
                // The amount labels use getInt, so fractional parts are dropped from the shown
                // amounts while the percentage uses doubles.
                tvAchievementText.setText(""+CurrencyHelper.getTwoDecimalCompactDisplay((targetRow.get(0).getInt("achievement"))));
                tvMonthlyTargetText.setText(""+CurrencyHelper.getTwoDecimalCompactDisplay((targetRow.get(0).getInt("target"))));
                progressPC.setProgress((float) achieved);
                // The thresholds are strict. Exactly 80 is yellow, exactly 50 is red, and anything
                // above 80 is green.
                if (achieved > 80) {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    tvAchievedPercentage.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (achieved > 50) {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    tvAchievedPercentage.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    progressPC.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    tvAchievedPercentage.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
                layoutPC.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        Bundle bundle = new Bundle();
                        bundle.putInt("partner_id", retailer_id);
                        bundle.putString("target_type", "retailer");
                        bundle.putInt("period_id", monthPeriodId);
                        new AppScope(mContext).main().startChildFragment(new TargetLinesTabsList(), bundle, true);
                    }
                });

            } else {
                layoutPC.setVisibility(View.GONE);
                if(ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext) || ModulesConfig.IsInstalled("feature_no_sales", mContext)) {
                    layoutPotential.setVisibility(View.GONE);
                }
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        }
        variantProductSelector = ModulesConfig.IsInstalled("feature_product_variants", mContext);
        // Both key spellings are accepted because different callers use different ones. 0 means no
        // beat schedule.
        if (bundle.containsKey("beat_schedule_id")) {
            beatscheduleid = bundle.getInt("beat_schedule_id");
        } else if (bundle.containsKey("beatscheduleid")) {
            beatscheduleid = bundle.getInt("beatscheduleid");
        } else {
            beatscheduleid = 0;
        }
        if (bundle.containsKey("beat_plan_id")) {
            beatplanid = bundle.getInt("beat_plan_id");
        } else if (bundle.containsKey("beatplanid")) {
            beatplanid = bundle.getInt("beatplanid");
        } else {
            beatplanid = 0;
        }

        if (bundle.containsKey("territory_id")) {
            territory_id = bundle.getInt("territory_id");
        } else {
            territory_id = 0;
        }
        try {

            // The beat context is resolved only when the caller supplied no schedule, territory or
            // plan. It looks for an active schedule today, for the current user, on any beat plan
            // that covers this retailer.
            if (beatscheduleid == 0 && territory_id == 0 && beatplanid == 0) {
                BeatPlanDB beatPlanDB = new BeatPlanDB(getActivity());
                int id = 0;
                // Only "id" or "retailer_id" are read here. A bundle keyed only by "partner_id"
                // searches with id 0.
                if (bundle.containsKey("id")) {
                    id = bundle.getInt("id");
                } else if (bundle.containsKey("retailer_id")) {
                    id = bundle.getInt("retailer_id");
                }
                List<OEDataRow> beatPlans = new BeatPlanRetailerDB(getActivity()).select(" retailer_id = ? ", new String[]{"" + id});
                if (beatPlans.size() > 0) {
                    // The ids are joined with a leading comma, which replaceFirst removes.
                    // Example: ",12,15" becomes "12,15".
                    String pids = "";
                    for (OEDataRow beatPlan : beatPlans) {
                        pids = pids + "," + beatPlan.getM2ORecord("beat_plan_id").getID();
                    }
                    Cursor cursor = beatPlanDB.RawQuery("select id, beat_plan_id from beat_schedule where beat_plan_id IN (" + pids.replaceFirst(",", "") + ") and strftime('%Y-%m-%d',schedule_date) = '" + OEDate.getLocalDay() + "' and schedule_active='true' and salesman_id=" + OEUser.current(getActivity()).getUserId());
                    // If several schedules match, the first cursor row supplies both the schedule
                    // and the plan.
                    if (cursor.moveToFirst()) {
                        beatscheduleid = cursor.getInt(0);
                        beatplanid = cursor.getInt(1);
                        OEDataRow beatPlanRow = beatPlanDB.select(beatplanid);
                        territory_id = beatPlanRow.getM2ORecord("territory_id").getID();
                    }
                    if (cursor != null) cursor.close();
                    // With no schedule today, the first covering plan is still used.
                    // beatscheduleid stays 0, so the visit counts as unscheduled.
                    if (beatscheduleid == 0 && beatplanid == 0) {
                        beatplanid = beatPlans.get(0).getM2ORecord("beat_plan_id").getID();
                        OEDataRow beatPlanRow = beatPlanDB.select(beatplanid);
                        if (beatPlanRow != null && beatPlanRow.hasField("territory_id")) {
                            territory_id = beatPlanRow.getM2ORecord("territory_id").getID();
                        }
                    }
                }
            }
            // Territory falls back to the retailer record when no beat plan provides it.
            if (territory_id == 0) {
                RetailerDB retailerDB = new RetailerDB(mContext);
                OEDataRow retailerRow = retailerDB.select(retailer_id);
                if (retailerRow != null && retailerRow.hasField("territory_id")) {
                    territory_id = retailerRow.getM2ORecord("territory_id").getID();
                }
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        }

        if (bundle.containsKey("mid")) {
            retailer_mid = bundle.getString("mid");
        }
        // The mid lookup is used only when there is no positive id. Otherwise the row is read by
        // id and its mid is filled in for the later reload by mid.
        if (this.retailer_id <= 0 && retailer_mid != null && !retailer_mid.equals("")) {
            retailerRow = db(getActivity()).select(retailer_mid);
            retailer_id = retailerRow.getInt("id");
        } else {
            retailerRow = db(getActivity()).select(retailer_id);
            if(retailerRow != null)
                retailer_mid = retailerRow.getString("mid");

        }

        // When the retailer is not in the local table, it is downloaded first and LoadData runs
        // again with the same bundle. The return stops this pass so nothing below runs with a null
        // row.
        if(retailerRow == null && retailer_id > 0){
            BaseFragment.PerformAsyncTask(mContext, "Fetching Retailer details.", () -> {
                List<Integer> ids = new ArrayList<>();
                ids.add(retailer_id);
                RetailerService.downloadMissingRetailers(mContext,ids);
                return null;
            }, () -> {
                LoadData(bundle);
                return null;
            });
            return;
        }
        //checking if there are scheduled beats or not at all
        if (ModulesConfig.IsInstalled("feature_planned_schedule_visit", mContext)) {
            // First estimate of unscheduled_visit from the schedule id or the bundle. It is
            // computed again further down, once the beat-plan retailer row is loaded, and that
            // later value is the one the page uses.
            if (beatscheduleid != 0) {
                unscheduled_visit = false;
            } else {
                unscheduled_visit = true;
            }
        } else if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext) || ModulesConfig.IsInstalled("feature_show_must_visit", mContext)) {
            if (bundle.containsKey("unscheduled_visit")) {
                unscheduled_visit = bundle.getBoolean("unscheduled_visit");
            } else {
                unscheduled_visit = true;
            }
        } else {
            if (beatscheduleid != 0) {
                unscheduled_visit = false;
            } else {
                unscheduled_visit = true;
            }
        }

        auditIds = "";
        stockAuditIds = "";

        // The reject reason is shown only with manager outlet verification, and only if
        // verification_json carries one.
        if (retailerRow.hasField("is_verified") && retailerRow.getBoolean("is_verified")) {
            verified.setImageResource(R.drawable.verified_icon);
            unverifiedReason.setVisibility(View.GONE);
        } else {
            verified.setImageResource(R.drawable.unverified_icon);

            try {
                if (ModulesConfig.IsInstalled("feature_manager_outlet_verify", mContext) && retailerRow.hasField("verification_json")) {
                    JSONObject retailerVerificationObject = retailerRow.getJSON("verification_json");
                    if (retailerVerificationObject.has("reject_reason")) {
                        unverifiedReason.setVisibility(View.VISIBLE);
                        txtUnverifiedReason.setText(retailerVerificationObject.getString("reject_reason"));
                    }
                }
            } catch (Exception fe) {
                fe.printStackTrace();
            }

        }
        if (!retailerRow.hasField("license")) {
            licenseNumberLayout.setVisibility(View.GONE);
        } else {
            licenseNumberLayout.setVisibility(View.VISIBLE);
            licenseNumber.setText(retailerRow.getString("license"));
        }
        if (!retailerRow.hasField("license2")) {
            licenseNumber2Layout.setVisibility(View.GONE);
        } else {
            licenseNumber2Layout.setVisibility(View.VISIBLE);
            license2Number.setText(retailerRow.getString("license2"));
        }
        if (!retailerRow.hasField("license3")) {
            licenseNumber3Layout.setVisibility(View.GONE);
        } else {
            licenseNumber3Layout.setVisibility(View.VISIBLE);
            license3Number.setText(retailerRow.getString("license3"));

        }
        try {

            // One image row is read per document kind. Only the tax-exempted query is ordered
            // newest first; the others take the first row returned.
            ShelfAnalysisDB shelfanalysisDB = new ShelfAnalysisDB(mContext);
            List<OEDataRow> shelfRow = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('license')");
            List<OEDataRow> shelfRow2 = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('license2')");
            List<OEDataRow> shelfRow3 = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('license3')");
            List<OEDataRow> shelfGstinRow = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('gst')");
            List<OEDataRow> shelfPanRow = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('pan')");
            List<OEDataRow> shelfRow4 = shelfanalysisDB.selectRaw("partner_id = " + retailer_id + " and rel_field in ('tax_exempted')", " order by create_date desc");

            if (shelfRow.size() <= 0) {
                licenseImageLayout.setVisibility(View.GONE);
            } else {
                licenseImageLayout.setVisibility(View.VISIBLE);
                // The card title drops the word "Image". Example: "License Image" becomes "License
                // ".
                licenseTV.setText(shelfRow.get(0).getString("image_type").replace("Image", ""));
                licenseImageTV.setText(shelfRow.get(0).getString("image_type"));
                OEDataRow oeRow = shelfRow.get(0);
                // Image source order: inline base64 "datas", then a lazy server download by record
                // id, then a placeholder. The placeholder gets 150 px padding so the small icon
                // sits centred.
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    licenseImageView.setImageBitmap(imageBitmap);
                    licenseImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImageView.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), licenseImageView, lparams, oeRow, "datas").execute();
                    licenseImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImageView.setPadding(0, 0, 0, 0);
                } else {
                    licenseImageView.setBackgroundResource(R.drawable.ic_shelf);
                    licenseImageView.setPadding(150, 150, 150, 150);
                }
            }

            if (shelfRow2.size() <= 0) {
                licenseImage2Layout.setVisibility(View.GONE);
            } else {
                licenseImage2Layout.setVisibility(View.VISIBLE);
                license2TV.setText(shelfRow2.get(0).getString("image_type").replace("Image", ""));
                licenseImage2TV.setText(shelfRow2.get(0).getString("image_type"));
                OEDataRow oeRow = shelfRow2.get(0);
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    licenseImage2View.setImageBitmap(imageBitmap);
                    licenseImage2View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImage2View.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), licenseImage2View, lparams, oeRow, "datas").execute();
                    licenseImage2View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImage2View.setPadding(0, 0, 0, 0);
                } else {
                    licenseImage2View.setBackgroundResource(R.drawable.ic_shelf);
                    licenseImage2View.setPadding(150, 150, 150, 150);
                }
            }

            if (shelfRow3.size() <= 0) {
                licenseImage3Layout.setVisibility(View.GONE);
            } else {
                licenseImage3Layout.setVisibility(View.VISIBLE);
                license3TV.setText(shelfRow3.get(0).getString("image_type").replace("Image", ""));
                licenseImage3TV.setText(shelfRow3.get(0).getString("image_type"));
                OEDataRow oeRow = shelfRow3.get(0);
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    licenseImage3View.setImageBitmap(imageBitmap);
                    licenseImage3View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImage3View.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), licenseImage3View, lparams, oeRow, "datas").execute();
                    licenseImage3View.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    licenseImage3View.setPadding(0, 0, 0, 0);
                } else {
                    licenseImage3View.setBackgroundResource(R.drawable.ic_shelf);
                    licenseImage3View.setPadding(150, 150, 150, 150);
                }
            }

            if (shelfGstinRow.size() <= 0) {
                gstImage.setVisibility(View.GONE);
            } else {
                gstImage.setVisibility(View.VISIBLE);
                OEDataRow oeRow = shelfGstinRow.get(0);
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    gstImage.setImageBitmap(imageBitmap);
                    gstImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    gstImage.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), gstImage, lparams, oeRow, "datas").execute();
                    gstImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    gstImage.setPadding(0, 0, 0, 0);
                } else {
                    gstImage.setBackgroundResource(R.drawable.ic_shelf);
                    gstImage.setPadding(150, 150, 150, 150);
                }
            }

            if (shelfPanRow.size() <= 0) {
                panImage.setVisibility(View.GONE);
            } else {
                panImage.setVisibility(View.VISIBLE);
                OEDataRow oeRow = shelfPanRow.get(0);
                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                    String str = oeRow.getString("datas");
                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                    panImage.setImageBitmap(imageBitmap);
                    panImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    panImage.setPadding(0, 0, 0, 0);
                }
                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(6, 0, 6, 6);
                    lparams.gravity = Gravity.CENTER;
                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), panImage, lparams, oeRow, "datas").execute();
                    panImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    panImage.setPadding(0, 0, 0, 0);
                } else {
                    panImage.setBackgroundResource(R.drawable.ic_shelf);
                    panImage.setPadding(150, 150, 150, 150);
                }
            }

            // The VAT row is made visible only when the "TAX Exempted" attribute is true. When
            // attribute_json exists but the flag is absent or false, its visibility is left
            // unchanged here.
            if(retailerRow.hasField("attribute_json")){
                JSONObject attrObject = retailerRow.getJSON("attribute_json");
                if(attrObject.has("TAX Exempted")){
                    try {
                        if(attrObject.getBoolean("TAX Exempted")) {
                            vatExemption.setText("Yes");
                            vatExpemtedLayout.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }else{
                vatExpemtedLayout.setVisibility(View.GONE);
            }

            // The exemption image needs both a tax_exempted image row and the attribute flag set
            // true.
            if (shelfRow4.size() <= 0) {
                vatExemptedImage.setVisibility(View.GONE);
            } else {
                if(retailerRow.hasField("attribute_json")){
                    JSONObject attrObject = retailerRow.getJSON("attribute_json");
                    if(attrObject.has("TAX Exempted")){
                        try {
                            if(attrObject.getBoolean("TAX Exempted")) {
                                vatExemption.setText("Yes");
                                vatExemptedImage.setVisibility(View.VISIBLE);

                                OEDataRow oeRow = shelfRow4.get(0);
                                if (oeRow.hasField("datas") && oeRow.getString("datas") != null && !oeRow.getString("datas").equals("")) {
                                    String str = oeRow.getString("datas");
                                    Bitmap imageBitmap = Base64Helper.getBitmapImage(mContext, str);
                                    vatExemptedImage.setImageBitmap(imageBitmap);
                                    vatExemptedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    vatExemptedImage.setPadding(0, 0, 0, 0);
                                }
                                else if (oeRow.hasField("id") && oeRow.getInt("id") > 0) {
                                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lparams.setMargins(6, 0, 6, 6);
                                    lparams.gravity = Gravity.CENTER;
                                    new RetailAuditAddImageFragment.LazyLoad(getActivity(), vatExemptedImage, lparams, oeRow, "datas").execute();
                                    vatExemptedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    vatExemptedImage.setPadding(0, 0, 0, 0);
                                } //else show generic icon
                                else {
                                    vatExemptedImage.setBackgroundResource(R.drawable.ic_shelf);
                                    vatExemptedImage.setPadding(150, 150, 150, 150);
                                }
                            }
                        }catch (JSONException e){
                            // The rethrow lands in the surrounding catch, which logs it and skips
                            // the rest of the document-image block.
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            RenderRetailerAnalysis();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hidden first so a reload does not leave the OTP button visible from an earlier pass.
        btnDelete.setVisibility(View.GONE);

        // The OTP button reuses btnDelete. It never appears for landmarks or for retailers already
        // OTP-verified.
        if (ModulesConfig.IsInstalled("feature_verify_retailer_with_otp", mContext) && !retailerRow.getBoolean("is_landmark") && !retailerRow.getBoolean("otp_verified")) {
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setText("OTP Verify");
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startOTPVerification(mContext, retailerRow);
                }
            });
        }

        // traxOutlet is only ever set to true here. A retailer without the attribute leaves the
        // current value unchanged.
        if(retailerRow.hasField("attribute_json")){
            JSONObject attributes = null;
            try {
                attributes = new JSONObject(retailerRow.getString("attribute_json"));
                if(attributes.has("TRAX Outlet") && attributes.getString("TRAX Outlet").equalsIgnoreCase("yes")){
                    traxOutlet = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // "Answered" continues with the normal action sequence and actionType "Completed". "Not
        // answered" hides the sequence and asks for a reason instead.
        virtualCallTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(i == R.id.virtual_call_answered){
                    not_availalbe_layout.setVisibility(View.GONE);
                    retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                    isVirtualCall = true;
                    actionType = "Completed";
                    refreshLayout();
                }else if(i == R.id.virtual_call_not_answered){
                    not_availalbe_layout.setVisibility(View.VISIBLE);
                    retailerActionSequenceLayout.setVisibility(View.GONE);
                    try {
                        List<SpinnerObject> reasonObjects = new ArrayList<>();
                        reasonObjects.clear();
                        BeatActivityTypeDB btaDb = new BeatActivityTypeDB(mContext);
                        // The reasons are the Virtual Call activity types except "completed",
                        // matched case-insensitively.
                        List<OEDataRow> activityRows = btaDb.selectRaw("action_type = 'Virtual Call'");
                        for (OEDataRow row : activityRows) {
                            if(!row.getString("name").equalsIgnoreCase("completed"))
                                reasonObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                        }
                        activity_type_spinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonObjects));
                        // Defaults to the first reason, so an outcome is always chosen even if the
                        // spinner is never touched. With no reasons, get(0) throws into the catch
                        // and actionType keeps its previous value.
                        actionType = reasonObjects.get(0).getValue();
                        activity_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                actionType = reasonObjects.get(i).getValue();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        chk_set_reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    set_reminder_layout.setVisibility(View.VISIBLE);
                } else {
                    set_reminder_layout.setVisibility(View.GONE);
                }
            }
        });

        // The beat-plan retailer row is limited to the current plan when one is known. Otherwise
        // the first row for the retailer is used.
        OEDataRow retPartner = null;

        try {
            String condition = "";
            if(beatplanid > 0){
                condition = " and beat_plan_id = "+beatplanid;
            }
            List<OEDataRow> partnerRows = new BeatPlanRetailerDB(mContext).selectRaw(" retailer_id = " + retailer_id +condition);
            if (partnerRows.size() > 0)
            retPartner = partnerRows.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (retailerRow.hasField("key_outlet")) {
                if (retailerRow.getBoolean("key_outlet")) {
                    keyOutlet.setVisibility(View.VISIBLE);
                    keyOutletText.setText(LabelConfigModel.KeyOutlet.toUpperCase());
                } else
                    keyOutlet.setVisibility(View.GONE);
            } else
                keyOutlet.setVisibility(View.GONE);

            // Only the in-memory row gets the default. The payment-mode checks below then treat a
            // missing mode as cash.
            if (!retailerRow.hasField("payment_mode")) {
                retailerRow.put("payment_mode", "cash");
            }

            retailer_name = retailerRow.getString("name");
            //checking if there are scheduled beats or not at all
            if (ModulesConfig.IsInstalled("feature_planned_schedule_visit", mContext)) {
                if (beatscheduleid != 0) {
                    unscheduled_visit = false;
                } else {
                    unscheduled_visit = true;
                }
            } else if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext) || ModulesConfig.IsInstalled("feature_show_must_visit", mContext)) {
                if (bundle.containsKey("unscheduled_visit")) {
                    unscheduled_visit = bundle.getBoolean("unscheduled_visit");
                } else {
                    if (beatscheduleid != 0) {
                        unscheduled_visit = true;
                        if (retPartner != null) {
                            try {
                                if (retPartner.hasField("visit_type")) {
                                    if (retPartner.getString("visit_type").equalsIgnoreCase("daily")) {
                                        unscheduled_visit = false;
                                    } else if (retPartner.getString("visit_type").equalsIgnoreCase("weekly")) {
                                        if (retPartner.hasField("visit_config")) {
                                            // The split does not trim, so visit_config must have
                                            // no spaces. "2, 4" yields " 4", which never equals
                                            // "4".
                                            List<String> weeklyDays = Arrays.asList(retPartner.getString("visit_config").split(","));
                                            if (weeklyDays.contains("" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
                                                unscheduled_visit = false;
                                            }
                                        }
                                    } else if (retPartner.getString("visit_type").equalsIgnoreCase("monthly")) {
                                        if (retPartner.hasField("visit_config")) {
                                            List<String> monthlyDays = Arrays.asList(retPartner.getString("visit_config").split(","));
                                            if (monthlyDays.contains("" + Calendar.getInstance().get(Calendar.DATE))) {
                                                unscheduled_visit = false;
                                            }
                                        }
                                    } else if (retPartner.getString("visit_type").equalsIgnoreCase("visitbased")) {
                                        if (retPartner.hasField("visit_config")) {
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                            Date dateObj = format.parse(OEDate.getDate());
                                            // -1 marks "no order date found". Because a frequency
                                            // of zero or more is never reached by -1, the visit
                                            // stays unscheduled unless last_order_date supplies a
                                            // gap.
                                            long diffDays = -1L;
                                            List<OEDataRow> orders = new OrdersDB(mContext).selectRaw("partner_id = " + retPartner.getInt("id"));
                                            if (orders.size() > 0 && orders.get(orders.size() - 1).hasField("date_order")) {

                                                String str = orders.get(orders.size() - 1).getString("date_order".split(" ")[0]);
                                                Date orderDate = format.parse(str);
                                                long diff = dateObj.getTime() - orderDate.getTime();
                                                diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                            }

                                            // With must-visit installed, the smaller of the two
                                            // gaps is used, meaning the more recent order wins.
                                            // Example: orders table 10 days, last_order_date 3
                                            // days gives 3, so with visit_config 7 the visit stays
                                            // unscheduled.
                                            if (ModulesConfig.IsInstalled("feature_show_must_visit", mContext) && retPartner.hasField("last_order_date")) {
                                                Date orderDate = format.parse(retPartner.getLocalDate("last_order_date"));
                                                long diff = dateObj.getTime() - orderDate.getTime();
                                                long last_order_date_diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                                if (diffDays == -1L || last_order_date_diffDays < diffDays) {
                                                    diffDays = last_order_date_diffDays;
                                                }
                                            }
                                            // For "visitbased", visit_config is read as a single
                                            // day count, while the weekly and monthly types read
                                            // it as a comma list. Example: visit_config 7 and a
                                            // last order 8 days ago gives 8 >= 7, so the visit is
                                            // scheduled.
                                            int visit_frequency = retPartner.getInt("visit_config");
                                            if (diffDays >= visit_frequency) {
                                                unscheduled_visit = false;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        unscheduled_visit = true;
                    }
                }
            } else {
                if (beatscheduleid != 0) {
                    unscheduled_visit = false;
                } else {
                    unscheduled_visit = true;
                }
            }
            // starting_date is six weeks before today as yyyy-MM-dd. Month and day are zero-padded
            // by hand: month 3 becomes "03" and day 7 becomes "07".
            Calendar starttDate = Calendar.getInstance();
            starttDate.add(Calendar.WEEK_OF_YEAR, -6);
            int startyear = starttDate.get(Calendar.YEAR);
            int startmonth = starttDate.get(Calendar.MONTH);
            startmonth += 1;
            String month_string = "";
            if (startmonth < 10) {
                month_string = "0" + startmonth;
            } else {
                month_string = "" + startmonth;
            }
            int date = starttDate.get(Calendar.DATE);
            String date_string = "";
            if (date < 10) {
                date_string = "0" + date;
            } else {
                date_string = "" + date;
            }
            starting_date = startyear + "-" + month_string + "-" + date_string;
            Calendar endDate = Calendar.getInstance();
            // ending_date is the last day of the month four months back. Its month number is
            // zero-padded the same way as starting_date, and its day comes from the month-name
            // table below.
            endDate.add(Calendar.MONTH, -4);
            int endyear = endDate.get(Calendar.YEAR);
            int endMonth = endDate.get(Calendar.MONTH);
            // Calendar months are zero-based.
            endMonth += 1;
            // The month name is formatted in English to match the short names compared below.
            SimpleDateFormat monthParse = new SimpleDateFormat("MMM", Locale.ENGLISH);
            String end_month = monthParse.format(endDate.getTime());
            String lastDATE = "31";
            // Leap years are taken as years divisible by 4, giving "29". Other Februaries give
            // "28".
            if (end_month.equals("Feb") && (endyear % 4) == 0) {
                lastDATE = "29";
            } else if (end_month.equals("Feb") && (endyear % 4) != 0) {
                lastDATE = "28";
            } else if (end_month.equals("Jan") || end_month.equals("Mar") || end_month.equals("May") || end_month.equals("Jul") || end_month.equals("Aug") || end_month.equals("Oct") || end_month.equals("Dec")) {
                lastDATE = "31";
            } else if (end_month.equals("Apr") || end_month.equals("Jun") || end_month.equals("Sep") || end_month.equals("Nov")) {
                lastDATE = "30";
            }
            String end_month_string = "";
            if (endMonth < 10) {
                end_month_string = "0" + endMonth;
            } else {
                end_month_string = "" + endMonth;
            }
            ending_date = endyear + "-" + end_month_string + "-" + lastDATE;

            isCheckedIn = false;

            // The outstanding card is shown only for non-cash payment modes.
            if (ModulesConfig.IsInstalled("feature_outstanding", mContext) && !retailerRow.getString("payment_mode").equalsIgnoreCase("cash")) {

                outstandingCard.setVisibility(View.VISIBLE);
            } else {
                outstandingCard.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)) {
                creditLimitCard.setVisibility(View.VISIBLE);
            }

            // EOD counts as marked when any "Mark EOD" activity has a device_time containing
            // today's local day. It only blocks activities when feature_mark_eod_strict is also
            // installed.
            boolean EODMarked = false;
            if (ModulesConfig.IsInstalled("feature_mark_eod_daily", mContext) || ModulesConfig.IsInstalled("feature_mark_eod_schedule", mContext)) {
                String sql = "select bo.mid from beat_orders as bo left join beat_activity_type as bat on bo.type_id = bat.id where bat.action_type = 'Mark EOD' and bo.device_time LIKE '%" + OEDate.getLocalDay() + "%'";
                String mid = "";
                BeatOrdersDB orderDB = new BeatOrdersDB(mContext);
                Cursor cursor = orderDB.RawQuery(sql);
                if (cursor.moveToFirst()) {
                    mid = cursor.getString(0);
                }
                cursor.close();
                if (!mid.equalsIgnoreCase("")) {
                    EODMarked = true;
                }
            }
            // The activity gate starts open here and every later check runs only while it is still
            // open. The first check that fails decides the reason shown. The order is: attendance,
            // vertical mapping, strict verification and location, schedule requirement, beat
            // coverage, inactive, suspended, van sales, EOD, then overdue payment, credit days and
            // strict check-in further down. Moving a check changes which reason the user sees.
            allowActivity = true;
            noActivityReason = "";

            // The attendance result from the start of LoadData is applied here, after the gate has
            // been reset to open.
            if(blockForAttendance){
                allowActivity = false;
                noActivityReason = "Please mark attendance before proceeding..";
            }

            if (retailerRow.hasField("partner_latitude")) {
                // The coordinate passes through Float, so only about 7 significant digits survive.
                // For example, 12.9715987 is stored as roughly 12.9715986. Zero means no location
                // is set.
                partner_latitude = Float.parseFloat(Double.toString(retailerRow.getDouble("partner_latitude")));
            } else {
                partner_latitude = 0;
            }

            if (retailerRow.hasField("partner_longitude")) {
                partner_longitude = Float.parseFloat(Double.toString((retailerRow.getDouble("partner_longitude"))));
            } else {
                partner_longitude = 0;
            }

            boolean is_landmark_verified = retailerRow.getBoolean("is_verified");

            if(allowActivity){
                if(ModulesConfig.IsInstalled("feature_strict_vertical_mapping", mContext)) {
                    List<OEDataRow> dvrRows = new DistributorRetailerRelDB(mContext).selectRaw("salesman_id = "+OEUser.current(mContext).getUserId()+" and customer_id="+this.retailer_id);
                    if(dvrRows.size()>0){
                        allowActivity = false;
                        noActivityReason = "You do not supply to any vertical in this outlet.";
                    }
                }
            }

            if (allowActivity) {
                if (ModulesConfig.IsInstalled("feature_verify_retailer_strict", mContext)) {
                    if (!is_landmark_verified) {
                        allowActivity = false;
                        noActivityReason = "Verify outlet before performing activities";
                    } else {
                        // Exactly 0,0 for both coordinates is the "location not set" marker.
                        if (partner_latitude == 0 && partner_longitude == 0) {
                            allowActivity = false;
                            noActivityReason = "Set outlet location before performing activities";
                        }
                    }
                }
            }
            if (allowActivity) {
                if (ModulesConfig.IsInstalled("feature_scheduled_orders", mContext)) {
                    if (beatscheduleid == 0) {
                        allowActivity = false;
                        noActivityReason = "Cannot perform unscheduled activities";
                    }
                }
            }

            if(allowActivity){
                if(ModulesConfig.IsInstalled("feature_restrict_non_beat_retailer_activity", mContext)){
                    List<OEDataRow> bprList = new BeatPlanRetailerDB(mContext).selectRaw("retailer_id = " + retailer_id);
                    if(bprList.size() == 0){
                        allowActivity = false;
                        noActivityReason = "Cannot Perform Activities On Uncovered outlet";
                    }
                }
            }

            if (allowActivity) {
                // A missing "active" field counts as inactive.
                if (!retailerRow.hasField("active") || !retailerRow.getBoolean("active")) {
                    allowActivity = false;
                    noActivityReason = "Cannot Perform Activities On Inactive Outlet";
                }
            }
            if (allowActivity) {
                // An empty status is ignored. Only "Suspended", compared case-insensitively,
                // blocks activities.
                if(retailerRow.hasField("status") && !retailerRow.getString("status").equalsIgnoreCase("")) {
                    if (retailerRow.getString("status").equalsIgnoreCase("Suspended")) {
                        allowActivity = false;
                        noActivityReason = "Cannot Perform Activities On Suspended Outlet";
                    }
                }
            }
            if (allowActivity) {
                // Van sales need today's active van-sale row in the "started" state. "complete" or
                // "settled" gives the after-EoD reason. A missing row, any other state, or a
                // lookup error asks the user to start van sales.
                if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                    try {
                        List<OEDataRow> vanSaleRows = new VanSaleDB(mContext).selectRaw("user_id =" + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                        if (vanSaleRows.size() > 0) {
                            OEDataRow vsRow = vanSaleRows.get(0);
                            if (!vsRow.hasField("state") || !vsRow.getString("state").equalsIgnoreCase("started")) {
                                if (vsRow.hasField("state") && (vsRow.getString("state").equalsIgnoreCase("complete") || vsRow.getString("state").equalsIgnoreCase("settled"))) {
                                    allowActivity = false;
                                    noActivityReason = "Cannot perform activities after EoD";
                                } else {
                                    allowActivity = false;
                                    noActivityReason = "Kindly start vansales before performing activities";
                                }
                            }
                        } else {
                            allowActivity = false;
                            noActivityReason = "Kindly start vansales before performing activities";
                        }
                    } catch (Exception ve) {
                        ve.printStackTrace();
                        allowActivity = false;
                        noActivityReason = "Kindly start vansales before performing activities";
                    }
                }
            }

            if (allowActivity && (ModulesConfig.IsInstalled("feature_mark_eod_strict", mContext) && EODMarked)) {
                allowActivity = false;
                noActivityReason = "Cannot perform activities after EoD";
            }

            if (allowActivity && ModulesConfig.IsInstalled("feature_retailer_checkin", mContext)) {

                if(feature_virtual_call){
                    relVirtualCall.setVisibility(View.VISIBLE);

                    // Shows how long ago the last verified or unverified virtual call check-in was
                    // made, or "N/A" if there is none.
                    String last_virtual_call = "select bo.device_time, bo.end_time from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id where bo.retailer_id = " + retailer_id + " and bat.action_type = 'Check In' and (bat.name = 'Verified Virtual Call' or bat.name = 'Unverified Virtual Call') order by bo.device_time desc limit 1";
                    Cursor lvc = db(getActivity()).RawQuery(last_virtual_call);
                    if (lvc.moveToFirst()) {
                        String vcDate = OEDate.convertToLocalDateTime(lvc.getString(0));
                        tvlast_virtual_call.setText(OEDate.getInterval(vcDate) + " ago");
                    }
                    else{
                        tvlast_virtual_call.setText("N/A");
                    }
                    lvc.close();
                    btn_virtual_call.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            VerifyBeforeCheckIn("virtual",null);
                        }
                    });

                }else{
                    relVirtualCall.setVisibility(View.GONE);
                }

                try {

                    // Looks for an open check-in first: end_time is SQL null or the stored text
                    // 'null'. This matches any check-in activity type, including virtual calls.
                    String sql = "select bo.device_time, bo.end_time, bo.id from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id where bo.salesman_id = " + OEUser.current(mContext).getUserId() + " and bo.retailer_id = " + this.retailer_id + " and bat.action_type = 'Check In' and (bo.end_time is null or bo.end_time='null') order by bo.end_time desc";
                    String login = "", logout = "";
                    int beat_order_id = 0;
                    Cursor cursor = db(getActivity()).RawQuery(sql);
                    if (cursor.moveToFirst()) {
                        login = cursor.getString(0);
                        logout = cursor.getString(1);
                        beat_order_id = cursor.getInt(2);
                        cursor.close();

                    } else {
                        cursor.close();
                        // With no open check-in, the latest completed plain "Check In" row is used
                        // only to show when the user last checked out. Virtual-call check-ins are
                        // not considered here.
                        String query = "select bo.device_time, bo.end_time, bo.id from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id where bo.salesman_id = " + OEUser.current(mContext).getUserId() + " and bo.retailer_id = " + retailer_id + " and bat.action_type = 'Check In' and bat.name = 'Check In' order by bo.device_time desc limit 1";
                        cursor = db(getActivity()).RawQuery(query);
                        if (cursor.moveToFirst()) {
                            login = cursor.getString(0);
                            logout = cursor.getString(1);
                            beat_order_id = cursor.getInt(2);
                        }
                        cursor.close();
                    }
                    // Three check-in states come from the login and logout strings. Both present
                    // means the last visit is checked out. Only login means a visit is in
                    // progress. Neither means the user never checked in here. Empty strings and
                    // the literal "null" both count as absent.
                    if (login != null && !login.equalsIgnoreCase("") && !login.equalsIgnoreCase("null") && logout != null && !logout.equalsIgnoreCase("") && !logout.equalsIgnoreCase("null")) {
                        //checked out
                        relClockIn.setVisibility(View.VISIBLE);
                        relClockOut.setVisibility(View.GONE);
                        String currdate = OEDate.getDate();
                        SimpleDateFormat format = new SimpleDateFormat(OEDate.androidFormat);
                        // Elapsed time since the last check-out, in coarse buckets. Over 60
                        // minutes shows hours, over 24 hours shows days, over 60 days shows months
                        // of 30 days. Examples: 130 min gives "2 Hours ago", 3000 min gives "2
                        // Days ago", 90 days gives "3Months ago". Exactly 60 minutes still shows
                        // "60 Mins ago".
                        long diff = format.parse(currdate).getTime() - format.parse(logout).getTime();
                        int minutes = (int) (diff / (1000 * 60));
                        String lastDate;
                        if (minutes > 60) {
                            int hour = minutes / 60;
                            if (hour > 24) {
                                int day = hour / 24;
                                if (day > 60) {
                                    int months = day / 30;
                                    lastDate = months + "Months ago";
                                } else {
                                    lastDate = (hour / 24) + " Days ago";
                                }
                            } else {
                                lastDate = hour + " Hours ago";
                            }
                        } else {
                            lastDate = minutes + " Mins ago";
                        }
                        isCheckedIn = false;
                        layout_lastCheckin.setVisibility(View.VISIBLE);
                        startVisit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VisitsAdapter.ShowMeetingStartPopup(mContext, "started", "retailer", retailer_id);
                            }
                        });

                        startVisit.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded));
                        startVisit.setText(LabelConfigModel.CheckIN);
                        visitTimeSpentLayout.setVisibility(View.GONE);
                        tvlastCheckinTime.setText(lastDate);
                    } else if (login != null && !login.equalsIgnoreCase("") && !login.equalsIgnoreCase("null")) {
                        // curdate holds the check-in time and logindate the current time, so diff
                        // is the time spent since check-in. It uses the same buckets as the
                        // check-out text, without "ago".
                        String curdate = OEDate.convertToLocalDateTime(login);
                        String logindate = OEDate.convertToLocalDateTime(OEDate.getDate());
                        SimpleDateFormat format = new SimpleDateFormat(OEDate.androidFormat);
                        long diff = format.parse(logindate).getTime() - format.parse(curdate).getTime();
                        int minutes = (int) (diff / (1000 * 60));
                        String timeSpent = minutes + " Mins";
                        if (minutes > 60) {
                            int hour = minutes / 60;
                            if (hour > 24) {
                                int day = hour / 24;
                                if (day > 60) {
                                    int months = day / 30;
                                    timeSpent = months + "Months";
                                } else {
                                    timeSpent = (hour / 24) + " Days";
                                }
                            } else {
                                timeSpent = hour + " Hours";
                            }
                        } else {
                            timeSpent = minutes + " Mins";
                        }
                        isCheckedIn = true;
                        // While a visit is in progress, the start button does nothing.
                        startVisit.setOnClickListener(null);
                        startVisit.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded));
                        startVisit.setText("In Progress");
                        visitTimeSpentLayout.setVisibility(View.VISIBLE);
                        visitTimeSpent.setText(timeSpent);
                        tvTimeSpent.setText(timeSpent);
                        relClockIn.setVisibility(View.GONE);
                        relClockOut.setVisibility(View.VISIBLE);
                        layoutTimeSpent.setVisibility(View.VISIBLE);
                    } else {
                        relClockIn.setVisibility(View.VISIBLE);
                        startVisit.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded));
                        startVisit.setText(LabelConfigModel.CheckIN);
                        visitTimeSpentLayout.setVisibility(View.GONE);
                        relClockOut.setVisibility(View.GONE);
                        isCheckedIn = false;
                        layoutTimeSpent.setVisibility(View.GONE);
                    }

                    // An open check-in whose comments contain "Virtual" is a virtual call in
                    // progress. Its UI is rebuilt from VirtualCallListener's static call state so
                    // that leaving and reopening the page keeps the call controls.
                    if(isCheckedIn && beat_order_id != 0){
                        OEDataRow orderRow = new BeatOrdersDB(mContext).select(beat_order_id);
                        if(orderRow.hasField("comments") && orderRow.getString("comments").contains("Virtual")){

                            // Any call state other than "not started" is treated as answered and
                            // restores the action sequence. "not started" shows the not-available
                            // reasons instead.
                            if (!VirtualCallListener.call_state.equalsIgnoreCase("not started")) {
                                not_availalbe_layout.setVisibility(View.GONE);
                                retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                                closeButton.setText(selectedVCAction+" In Progress");
                                virtualCallTypeRadioGroup.setVisibility(View.VISIBLE);
                                actionType = "Completed";
                                virtual_call_answered.setChecked(true);
                            } else {
                                not_availalbe_layout.setVisibility(View.VISIBLE);
                                retailerActionSequenceLayout.setVisibility(View.GONE);
                                closeButton.setText("End Call");
                                virtual_call_not_answered.setChecked(true);
                            }
                            relClockOut.setVisibility(View.GONE);
                            isVirtualCall = true;
                            end_virtual_call.setVisibility(View.VISIBLE);
                            chk_set_reminder.setVisibility(View.VISIBLE);
                            selectedMode = orderRow.getString("comments");
                            endVCCard.setVisibility(View.VISIBLE);
                            // Only verified virtual calls carry temp_config. It holds
                            // selectedVCAction, actionType and selectedMode, which are restored
                            // from it.
                            if(orderRow.getString("comments").equalsIgnoreCase("Verified Virtual Call")){
                                callMode = "verified";
                                try {
                                    if(orderRow.hasField("temp_config")){
                                        JSONObject configObj = new JSONObject(orderRow.getString("temp_config"));
                                        selectedVCAction = configObj.getString("selectedVCAction");
                                        if(VirtualCallListener.call_state.equalsIgnoreCase("connected")){
                                            closeButton.setText(selectedVCAction+" In Progress");
                                        }else {
                                            closeButton.setText("End " + selectedVCAction);
                                        }
                                        call_end_time = VirtualCallListener.call_end_time;
                                        actionType = configObj.getString("actionType");
                                        selectedMode = configObj.getString("selectedMode");

                                        call_start_time = VirtualCallListener.call_start_time;
                                        if(call_start_time > 0){
                                            // A call_end_time of 0 means the call is still
                                            // running, so the duration counts up to now.
                                            if(call_end_time == 0)
                                                virtual_call_duration.setText("Duration : "+OEDate.getInterval(call_start_time));
                                            else
                                                virtual_call_duration.setText("Duration : "+OEDate.getInterval(call_start_time, call_end_time));

                                            // The phone listener is re-attached only for the same
                                            // number while the call has not ended. Otherwise the
                                            // page waits for the call broadcast.
                                            if(VirtualCallListener.phone_number.equalsIgnoreCase(phone_number) && !VirtualCallListener.call_state.equalsIgnoreCase("ended")){
                                                startPhoneCallListener(phone_number);
                                            }else{
                                                receiveCallBroadcast();
                                            }
                                        }
                                        // Stamped after the restore so later elapsed-time checks
                                        // start from this reload.
                                        last_updated_time = new Date().getTime();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                call_status_layout.setVisibility(View.VISIBLE);
                                virtual_call_status.setText("Call Status : "+VirtualCallListener.call_state);

                            }else{
                                call_status_layout.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        virtualCallTypeRadioGroup.setVisibility(View.GONE);
                        call_status_layout.setVisibility(View.GONE);
                        endVCCard.setVisibility(View.GONE);
                        relCheckIn.setVisibility(View.VISIBLE);
                        retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                        not_availalbe_layout.setVisibility(View.GONE);
                    }
                    // These listeners are bound again on every run. checkoutStatus is cleared so a
                    // physical check-in does not carry an earlier outcome.
                    btnClockIn.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) {
                            checkoutStatus = "";
                            VerifyBeforeCheckIn("physical",null);
                        }
                    });
                    btnClockOut.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) {
                            retailerCheckOut(true,true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ModulesConfig.IsInstalled("module_visits", mContext)) {
                    relClockIn.setVisibility(View.GONE);
                    try {
                        // The adapter list is two empty rows, then every visit ordered by planned
                        // time and start time newest first, then one more empty row. Positions 0,
                        // 1 and the last position hold no visit data.
                        ArrayList<OEDataRow> today_pending = new ArrayList<>();
                        today_pending.add(new OEDataRow());
                        today_pending.add(new OEDataRow());
                        List<OEDataRow> allVisits = new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id, "order by  planned_time desc, start_time desc");
                        today_pending.addAll(allVisits);
                        today_pending.add(new OEDataRow());
                        List<OEDataRow> todaysVisits = new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id + " and state = 'draft' and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "'", "order by planned_time desc");
                        List<OEDataRow> activeVisits = new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id + " and state = 'started' and user_id = " + OEUser.current(mContext).getUserId());
                        if (activeVisits.size() > 0) {
                            activeVisitID = activeVisits.get(0).getInt("id");
                            mainbundle.putInt("visit_id", activeVisitID);
                        } else {
                            activeVisitID = 0;
                            mainbundle.putInt("visit_id", 0);
                        }
                        boolean isActive = false;
                        if (activeVisits.size() > 0) {
                            isActive = true;

                            // A started visit without an open check-in means the local beat orders
                            // may be stale. The last six months of activities for this plan and
                            // retailer are pulled from the server first.
                            if (!isCheckedIn && activeVisits.size() > 0) {
                                BaseFragment.PerformAsyncTask(mContext, "Syncing activities", () -> {
                                    OEHelper etDb = new BeatOrdersDB(mContext).getOEInstance();
                                    Calendar sixMonthsAgo = Calendar.getInstance();
                                    sixMonthsAgo.add(Calendar.MONTH, -6);
                                    SimpleDateFormat format = new SimpleDateFormat(OEDate.serverFilterFormat);
                                    String dateStr = format.format(sixMonthsAgo.getTime());
                                    ODomain domain = new ODomain();
                                    domain.add("device_time", ">", dateStr);
                                    domain.add("beat_plan_id", "=", this.beatplanid);
                                    domain.add("retailer_id", "=", retailer_id);
                                    etDb.PullFromServer(domain, false);
                                    return null;
                                }, () -> {
                                    // todaysVisits was read before the sync. When no draft visit
                                    // is planned today, every started visit is closed as
                                    // completed, then the page reloads with the same bundle.
                                    if (todaysVisits.size() == 0 && activeVisits.size() > 0) {
                                        for (OEDataRow activeVisit : activeVisits) {
                                            OEValues values = new OEValues();
                                            values.put("state", "completed");
                                            VisitsDB visitsDB = new VisitsDB(mContext);
                                            visitsDB.update(values, activeVisit.getInt("id"));
                                        }
                                    }
                                    LoadData(bundle);
                                    return null;
                                });
                            }
                        }
                        visitsLayout.setVisibility(View.VISIBLE);
                        visitsAdapter = new VisitsAdapter(getActivity(), retailer_id, today_pending, isActive, "retailer", this, null, isCheckedIn, "");

                        //Setting the Adapter object to the RecyclerView
                        visitsRV.setAdapter(visitsAdapter);
                        visitsRV.setHasFixedSize(true);
                        visitsRV.setNestedScrollingEnabled(false);
                        visitsAdapter.notifyDataSetChanged();

                        //Assigning a horizontal LinearLayoutManager
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                        visitsRV.setLayoutManager(linearLayoutManager);
                        OEDataRow lastVisitRow = new OEDataRow();
                        // Gives one row for the retailer. last_visit comes from the latest
                        // completed visit planned up to today, and next_visit is the earliest
                        // draft or started visit.
                        Cursor c1 = new VisitsDB(mContext).RawQuery("select rr.id as retailer_id ,A.planned_time as last_visit,A.start_time, A.end_time, B.planned_time as next_visit from res_retailer rr   left join (select partner_id, planned_time ,start_time,end_time from partner_visits where state = 'completed' and strftime('%Y-%m-%d',planned_time) <= '" + OEDate.getLocalDay() + "' and partner_id = " + this.retailer_id + "  order by start_time desc limit 1) A on A.partner_id = rr.id  left join (select partner_id, min(planned_time) as planned_time from partner_visits where (state = 'draft' or state = 'started') group by partner_id ) B on B.partner_id = rr.id where rr.id = " + this.retailer_id + " order by case when next_visit is null then 1 else 0 end, next_visit ");

                        List<OEColumn> columns1 = new ArrayList<>();
                        columns1.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.integer()));
                        columns1.add(new OEColumn("last_visit", "Last Visit", BaseFields.varchar(50)));
                        columns1.add(new OEColumn("next_visit", "Next Visit", BaseFields.varchar(50)));
                        columns1.add(new OEColumn("start_time", "start time", BaseFields.varchar(50)));
                        columns1.add(new OEColumn("end_time", "end time", BaseFields.varchar(50)));

                        // Each cursor row replaces lastVisitRow, so only the final row is kept.
                        if (c1.moveToFirst()) {
                            do {
                                lastVisitRow = new OEDataRow();
                                for (OEColumn column : columns1) {
                                    lastVisitRow.put(column.getName(), db(getActivity()).createRowData(column, c1));
                                }
                            } while (c1.moveToNext());
                        }

                        if (lastVisitRow.hasField("last_visit")) {
                            lastVisitLayout.setVisibility(View.VISIBLE);
                            // " 00:00:00" is appended so the stored value reads as a full
                            // date-time for getDisplayDay.
                            lastVisitTV.setText("Last Visit : " + OEDate.getDisplayDay(lastVisitRow.getString("last_visit") + " 00:00:00"));
                        } else {
                            lastVisitLayout.setVisibility(View.GONE);
                        }

                        if (lastVisitRow.hasField("config_json")) {
                            JSONObject visitPlanobj = lastVisitRow.getJSON("config_json");
                            if (visitPlanobj != null && visitPlanobj.has("end_details")) {
                                actionPlanLayout.setVisibility(View.VISIBLE);
                                nextActionPlan.setText(visitPlanobj.getString("end_details"));
                            } else {
                                actionPlanLayout.setVisibility(View.GONE);
                            }
                        } else {
                            actionPlanLayout.setVisibility(View.GONE);
                        }

                        if (lastVisitRow.hasField("next_visit")) {
                            nextVisitTV.setText(OEDate.getDisplayDay(lastVisitRow.getString("next_visit") + " 00:00:00"));
                        } else {
                            nextVisitTV.setText("No Visits");
                        }
                        if (lastVisitRow.hasField("start_time") && lastVisitRow.hasField("end_time")) {
                            visitDuration.setText("Duration : " + OEDate.getInterval(lastVisitRow.getLocalDateTime("start_time"), lastVisitRow.getLocalDateTime("end_time"), OEDate.androidFormat));
                        }

                        // The image popup opens only while checked in and only if no popup has
                        // been shown yet for this fragment. checkSlotForImage returns null when no
                        // slot needs an image.
                        if (!multiCheckinPopupShowed && isCheckedIn && ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
                            JSONObject checkObject = checkSlotForImage(mContext, activeVisitID);
                            if (checkObject != null) {
                                showVisitImagePopup(mContext, activeVisitID, checkObject);
                            }
                        }

                        // Multi check-in alarms are scheduled only once per visit. The visit row's
                        // alarm_scheduled flag is written true afterwards, and it is written even
                        // when config_json has no multi_check_in slots.
                        if (activeVisitID > 0 && ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
                            OEDataRow visitRow = new VisitsDB(mContext).select(activeVisitID);
                            // A missing alarm_scheduled flag is set false in memory only, so the
                            // check below treats the visit as not yet scheduled.
                            if (!visitRow.hasField("alarm_scheduled"))
                                visitRow.put("alarm_scheduled", false);

                            if (visitRow != null && visitRow.hasField("config_json") && !visitRow.getBoolean("alarm_scheduled")) {

                                JSONObject visitJson = visitRow.getJSON("config_json");
                                if (visitJson != null && visitJson.has("multi_check_in") && !visitJson.has("alarms_scheduled")) {
                                    JSONArray minutes = visitJson.getJSONArray("multi_check_in");

                                    for (int i = 0; i < minutes.length(); i++) {
                                        JSONObject obj = minutes.getJSONObject(i);
                                        String time = null;
                                        int hour = 0, min = 0, sec = 0;
                                        // Slot times are stored as 12-hour text and converted to
                                        // 24-hour parts. Example: "02:30 PM" becomes 14:30:00. The
                                        // AM/PM markers follow the default locale. A slot without
                                        // "time" keeps 00:00:00.
                                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                                        SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm:ss");
                                        if (obj.has("time")) {
                                            time = sdftime.format(sdf.parse(obj.getString("time")));
                                            String[] st = time.split(":");
                                            if (st.length == 3) {
                                                hour = Integer.parseInt(st[0]);
                                                min = Integer.parseInt(st[1]);
                                                sec = Integer.parseInt(st[2]);
                                            }
                                        }

                                        Intent intent1 = new Intent(mContext, AlertExactAlarmReceiver.class);
                                        intent1.putExtra("rel_id", retailer_id);
                                        // FLAG_IMMUTABLE is required for PendingIntents when
                                        // targeting Android 12 or later. The receiver only needs
                                        // rel_id to identify the retailer. The slot's index is
                                        // the request code, so each slot keeps its own alarm.
                                        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(mContext.getApplicationContext(), i, intent1, PendingIntent.FLAG_IMMUTABLE);
                                        AlarmManager alarmManager1 = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                                        // Alarm at the slot's time today
                                        Calendar calendar1 = Calendar.getInstance();
                                        // The slot is set on today's date. A time that has already
                                        // passed today gives a trigger in the past, which
                                        // AlarmManager delivers right away.
                                        calendar1.set(Calendar.HOUR_OF_DAY, hour);
                                        calendar1.set(Calendar.MINUTE, min);
                                        calendar1.set(Calendar.SECOND, sec);

                                        // RTC_WAKEUP with setExact wakes the device at the
                                        // wall-clock slot time.
                                        alarmManager1.setExact(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(),pendingIntent1);
                                    }
                                }
                                OEValues values = new OEValues();
                                values.put("alarm_scheduled", true);
                                new VisitsDB(mContext).update(values, activeVisitID);
                                Log.d("Alarms", "Set");
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // This runs when activities are blocked or retailer check-in is off, and all
                // check-in controls are hidden. Without the check-in feature an allowed retailer
                // counts as checked in, so actions are not held back for a missing check-in.
                relClockIn.setVisibility(View.GONE);
                relClockOut.setVisibility(View.GONE);
                layoutTimeSpent.setVisibility(View.GONE);
                visitsLayout.setVisibility(View.GONE);
                if (allowActivity)
                    isCheckedIn = true;
                else
                    isCheckedIn = false;
            }
            // Completion is recomputed only here, after isCheckedIn and isVirtualCall are final,
            // because the result depends on both.
            updateActionsComplete(checkActionsComplete(mContext, retailer_id,isVirtualCall));

            // The overdue limit comes from the retailer's cl_days, then from the first application
            // setting's overdue_limit, and otherwise stays 0. A lookup error keeps whatever value
            // was already assigned.
            int overdue_limit = 0;
            try {
                ApplicationDB applicationDB = new ApplicationDB(mContext);
                List<OEDataRow> rows = applicationDB.select();
                OEDataRow setting_row = rows.get(0);
                // rows.get(0) requires at least one application settings row. An empty table jumps
                // to the catch with the limit still 0.
                if (retailerRow.hasField("cl_days"))
                    overdue_limit = retailerRow.getInt("cl_days");
                else if (setting_row.hasField("overdue_limit")) {
                    overdue_limit = setting_row.getInt("overdue_limit");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Orders are blocked when the interval from the beat-plan retailer's payment_due_date
            // is over the limit. Example: limit 30 and an interval of 45 blocks; an interval of 30
            // does not.
            if (allowActivity && (ModulesConfig.IsInstalled("feature_restrict_overdue_order", mContext) && retPartner != null && retPartner.hasField("payment_due_date") && OEDate.getIntervalFromDays(retPartner.getLocalDate("payment_due_date")) > overdue_limit)) {
                allowActivity = false;
                noActivityReason = "Payment Overdue, Please clear payment for " + LabelConfigModel.SecondaryOrderHeading + " due on " + OEDate.getDisplayDay(retPartner.getLocalDateTime("payment_due_date"));
            }
            if (allowActivity) {
                if (ModulesConfig.IsInstalled("feature_restrict_overdue_creditdays", mContext)) {
                    // Same rule, using the retailer's own overdue_date instead of the beat-plan
                    // due date.
                    if (retailerRow.hasField("overdue_date") && OEDate.getIntervalFromDays(retailerRow.getLocalDate("overdue_date")) > overdue_limit) {
                        allowActivity = false;
                        noActivityReason = "Credit days Exceeded, Please clear payments for " + LabelConfigModel.SecondaryOrderHeading + " on " + retailerRow.getLocalDate("overdue_date") + ".";
                    }
                }
            }

            // Only unscheduled visits, those without a beat schedule id, may skip check-in, and
            // only when the bypass feature is installed.
            if(beatscheduleid == 0 && ModulesConfig.IsInstalled("feature_bypass_checkin_unscheduled", mContext)){
                skipCheckIn = true;
            }else{
                skipCheckIn = false;
            }

            // Strict check-in blocks activities while not checked in, unless the bypass above
            // applies.
            if (allowActivity && (ModulesConfig.IsInstalled("feature_retailer_checkin_strict", mContext) && !isCheckedIn)) {
                if(skipCheckIn){
                    allowActivity = true;
                }else{
                    allowActivity = false;
                    noActivityReason = "Kindly check in before performing activities";
                }
            }
            // Outstanding balance is synced in the background. After the sync the row is reloaded
            // by mid, so retailer_mid must be set by now. The credit card and banner are then
            // redrawn and RenderPage runs again. Until then the synchronous path below shows local
            // values.
            if(ModulesConfig.IsInstalled("feature_disable_order_exceeded_limit", mContext)){
                BaseFragment.PerformBackGroundTask(mContext, "Syncing OutStanding . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        DelivaryPlan.syncOutBalance(retailerRow, mContext, "");
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The row is replaced with the freshly synced copy, so listeners created
                        // earlier see the new values through the field.
                        retailerRow = new RetailerDB(mContext).select(retailer_mid);
                        if (retailerRow.getString("payment_mode").equalsIgnoreCase("credit") || retailerRow.getString("payment_mode").equalsIgnoreCase("cash_and_credit")) {
                            if (retailerRow.hasField("credit_limit") && retailerRow.getInt("credit_limit") > 0) {
                                creditLimit = Double.parseDouble(retailerRow.getString("credit_limit"));
                                creditLimitValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(MathHelper.roundConfig("" + creditLimit).longValue()));
                            } else {
                                creditLimitCard.setVisibility(View.GONE);
                            }
                        } else if (retailerRow.getString("payment_mode").equalsIgnoreCase("cash")) {
                            creditLimitValue.setText("Cash\nOutlet");
                            creditLimitText.setVisibility(View.GONE);
                            creditLimitImage.setImageResource(R.drawable.ic_cash_outlet_01);
                        } else {
                            creditLimitCard.setVisibility(View.GONE);
                        }
                        if (ModulesConfig.IsInstalled("feature_credit_limit", mContext) && (retailerRow.getString("payment_mode").equalsIgnoreCase("credit") || retailerRow.getString("payment_mode").equalsIgnoreCase("cash_and_credit"))) {

                            // Over the credit limit, the outstanding message is shown, but
                            // allowOrder is still set true in this callback.
                            if (creditLimit > 0 && outstandingBalance > creditLimit) {
                                noActivityReason = "Kindly clear the Outstanding Balance to place order.";
                                txtNoActivities.setText("Kindly clear the Outstanding Balance to place order.");
                                txtNoActivities.setVisibility(View.VISIBLE);
                                txtNoActivities.invalidate();
                                layoutNoActivity.setVisibility(View.VISIBLE);
                                allowOrder = true;
                            } else {
                                if (allowActivity) {
                                    layoutNoActivity.setVisibility(View.GONE);
                                    allowOrder = true;
                                } else {
                                    layoutNoActivity.setVisibility(View.VISIBLE);
                                    txtNoActivities.setText(noActivityReason);
                                    txtNoActivities.setVisibility(View.VISIBLE);
                                    allowOrder = false;
                                }
                            }
                        } else {
                            if (allowActivity) {
                                layoutNoActivity.setVisibility(View.GONE);
                                allowOrder = true;
                            } else {
                                layoutNoActivity.setVisibility(View.VISIBLE);
                                txtNoActivities.setText(noActivityReason);
                                txtNoActivities.setVisibility(View.VISIBLE);
                                allowOrder = false;
                            }
                        }
                        RenderPage();
                        return null;
                    }
                });
            }
            // Credit card display. A credit outlet with a positive limit shows the rounded,
            // compact amount. Cash shows "Cash Outlet". Any other mode shows "Credit Outlet", plus
            // the amount when a positive limit exists.
            if (retailerRow.getString("payment_mode").equalsIgnoreCase("credit") && retailerRow.hasField("credit_limit") && retailerRow.getInt("credit_limit") > 0) {
                creditLimit = Double.parseDouble(retailerRow.getString("credit_limit"));
                creditLimitValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(MathHelper.roundConfig("" + creditLimit).longValue()));
                creditLimitText.setVisibility(View.VISIBLE);
            } else if (retailerRow.getString("payment_mode").equalsIgnoreCase("cash")) {
                creditLimitValue.setText("Cash\nOutlet");
                creditLimitText.setVisibility(View.GONE);
                creditLimitImage.setImageResource(R.drawable.ic_cash_outlet_01);
            } else {
                creditLimitValue.setText("Credit Outlet");
                creditLimitText.setVisibility(View.GONE);
                creditLimitImage.setImageResource(R.drawable.ic_credit_limit_01);
                if (retailerRow.hasField("credit_limit") && retailerRow.getInt("credit_limit") > 0) {
                    creditLimitText.setVisibility(View.VISIBLE);
                    creditLimit = Double.parseDouble(retailerRow.getString("credit_limit"));
                    creditLimitValue.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(MathHelper.roundConfig("" + creditLimit).longValue()));
                }
            }
            // Over-limit check for credit outlets, using the locally stored
            // calculated_out_balance. When over the limit it closes the activity gate but leaves
            // allowOrder true.
            if(ModulesConfig.IsInstalled("feature_disable_order_exceeded_limit", mContext)){
                if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)
                        && retailerRow.hasField("payment_mode")
                        && retailerRow.getString("payment_mode").equalsIgnoreCase("credit")
                        && creditLimit > 0
                        && retailerRow.hasField("calculated_out_balance") && retailerRow.getDouble("calculated_out_balance") > creditLimit) {
                    noActivityReason = "Kindly clear the Outstanding Balance to place order.";
                    txtNoActivities.setText("Kindly clear the Outstanding Balance to place order.");
                    txtNoActivities.setVisibility(View.VISIBLE);
                    txtNoActivities.invalidate();
                    layoutNoActivity.setVisibility(View.VISIBLE);
                    allowOrder = true;
                    allowActivity = false;
                } else {
                    if (allowActivity) {
                        layoutNoActivity.setVisibility(View.GONE);
                        allowOrder = true;
                    } else {
                        layoutNoActivity.setVisibility(View.VISIBLE);
                        txtNoActivities.setText(noActivityReason);
                        txtNoActivities.setVisibility(View.VISIBLE);
                        allowOrder = false;
                    }
                }
            }else{
                if (allowActivity) {
                    layoutNoActivity.setVisibility(View.GONE);
                    allowOrder = true;
                } else {
                    layoutNoActivity.setVisibility(View.VISIBLE);
                    txtNoActivities.setText(noActivityReason);
                    txtNoActivities.setVisibility(View.VISIBLE);
                    allowOrder = false;
                }
            }
            // This block runs last, so the banner and allowOrder finally follow allowActivity
            // alone. Any earlier assignment of allowOrder in this pass is replaced here.
            if (allowActivity) {
                layoutNoActivity.setVisibility(View.GONE);
                allowOrder = true;
            } else {
                layoutNoActivity.setVisibility(View.VISIBLE);
                txtNoActivities.setText(noActivityReason);
                txtNoActivities.setVisibility(View.VISIBLE);
                allowOrder = false;
            }

            // Landmarks never show outstanding.
            if (retailerRow.hasField("is_landmark") && retailerRow.getBoolean("is_landmark"))
                outstandingLayout.setVisibility(View.GONE);
            if (ModulesConfig.IsInstalled("feature_edit_retailer", mContext)) {
                fabRetailerEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OEUser user = OEUser.current(getActivity());
                        // The edit flow adds to the same bundle LoadData was given, so later
                        // reloads see "retailer_id" and "landmark".
                        if (ModulesConfig.IsInstalled("feature_create_retailer_new", mContext)) {
                            bundle.putInt("retailer_id", retailer_id);
                            PartnerCreateStage1 createRetailer = new PartnerCreateStage1();
                            new AppScope(getActivity()).main().startDetailFragment(createRetailer, bundle);
                        } else {
                            try {
                                RetailerStage1 stage1 = new RetailerStage1();
                                if (retailerRow.hasField("is_landmark") && retailerRow.getBoolean("is_landmark"))
                                    bundle.putBoolean("landmark", true);
                                new AppScope(getActivity()).main().startDetailFragment(stage1, bundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                MainActivity.aLog.error("Retailer Edit Failed :" + user.getUsername(), e);
                            }
                        }
                    }
                });
            } else {
                fabRetailerEdit.setVisibility(View.INVISIBLE);
            }
            mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner closes after REFRESH_DELAY ms. The sync starts 500 ms later so
                    // the close animation is not interrupted.
                    mPullToRefreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullToRefreshView.setRefreshing(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        requestRetailerSync();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        aLog.error(e);
                                    }
                                }
                            }, 500);
                        }
                    }, REFRESH_DELAY);
                }
            });

            layoutDistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With no location set and the override feature installed, the user is asked
                    // to set the location, but only when the row has no is_verified field.
                    // Otherwise the map opens at the stored coordinates, which can be 0,0.
                    if (partner_latitude == 0 && partner_longitude == 0 && ModulesConfig.IsInstalled("feature_set_retailer_location_override", mContext)) {
                        if (!retailerRow.hasField("is_verified")) {
                            BaseFragment.ShowCustomAlertDialog(mContext, "Retailer Location Not Set", "Do you want to set the retailer location ?", "YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("id", retailer_id);
                                    if (beatplanid != 0) {
                                        bundle.putInt("beat_plan_id", beatplanid);
                                    }
                                    if (beatscheduleid != 0) {
                                        bundle.putInt("beat_schedule_id", beatscheduleid);
                                    }
                                    new AppScope(mContext).main().startChildFragment(new RetailerStage3(), bundle, true);
                                }
                            }, "NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    } else {
                        String uri = "http://maps.google.com/maps?q=loc:" + partner_latitude + "," + partner_longitude + " (" + retailer_name + ")";
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            // Pinning the Maps activity means a device without Google Maps throws;
                            // the catch turns that into an alert.
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            BaseFragment.ShowAlertDialog(mContext, "Map not found", "Error while initialising google maps. Kindly contact support team.");
                        }
                    }
                }
            });

            if (ModulesConfig.IsInstalled("feature_retailer_contacts", getActivity())) {
                layoutContact.setVisibility(View.VISIBLE);
                layoutContact.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        // A positive server id means the retailer has been synced. Contacts,
                        // meets, influencers and projects all require one.
                        if (retailerRow.getInt("id") > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("parent_id", retailerRow.getInt("id"));
                            bundle.putString("type", "retailer");
                            scope.main().startChildFragment(new ContactsList(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding contacts . . . ");
                        }
                    }
                });
            } else {
                layoutContact.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("module_meets", getActivity())) {
                layoutMeets.setVisibility(View.VISIBLE);
                layoutMeets.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        if (retailerRow.getInt("id") > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("parent_id", retailerRow.getInt("id"));
                            bundle.putString("type", "retailer");
                            scope.main().startChildFragment(new MeetsList(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding contacts . . . ");
                        }
                    }
                });
            } else {
                layoutMeets.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("module_alerts", mContext)) {
                LoadAlerts(mContext);
            } else {
                alertsCard.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_brand_recommendation", mContext) || ModulesConfig.IsInstalled("feature_retailer_template_recommendation", mContext)) {
                RetailerProductRecommendationDB productRecommendationDB = new RetailerProductRecommendationDB(mContext);
                List<OEDataRow> productRows = new ArrayList<>();
                List<OEColumn> columns = new ArrayList<>();
                // Product-level recommendations. A blank recommendation name is shown as
                // 'Default'. Only active products with a product id are included.
                String query = "SELECT 'product' as reco_type, pp.id as prod_id, pp.default_code as prod_code, " +
                        " (CASE WHEN rpr.name = '' THEN 'Default' ELSE rpr.name END) " +
                        " AS name, pp.name as prod_name,  " +
                        " pc.name as categ_name, pb.name as prod_brand, pt.name as prod_family , rpr.mbq as recommendation " +
                        " from retailer_product_recommendation rpr   " +
                        " left join product_product pp on pp.id = rpr.product_id " +
                        " left join product_category pc on pc.id = pp.categ_id " +
                        " left join product_brand pb on pb.id = pp.brand_id " +
                        " left join product_template pt on pt.id = pp.product_tmpl_id " +
                        " where pp.active = 'true' and rpr.retailer_id = " + retailer_id +
                        " and  rpr.product_id > 0";
                columns.add(new OEColumn("reco_type", "recommendation type", BaseFields.varchar(50)));
                columns.add(new OEColumn("prod_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
                columns.add(new OEColumn("prod_code", "Product Code", BaseFields.varchar(50)));
                columns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
                columns.add(new OEColumn("prod_name", "Product Name", BaseFields.varchar(250)));
                columns.add(new OEColumn("categ_name", "Categ Name", BaseFields.varchar(250)));
                columns.add(new OEColumn("prod_brand", "Brand Name", BaseFields.varchar(250)));
                columns.add(new OEColumn("prod_family", "Family Name", BaseFields.varchar(250)));
                columns.add(new OEColumn("recommendation", "reco qty", BaseFields.varchar(250)));
                productRows = productRecommendationDB.parseCustomQuery(query, columns);

                query = "select 'template' as reco_type, pt.default_code as temp_code, " +
                        " (CASE WHEN rpr.name = '' THEN 'Default' ELSE rpr.name END) " +
                        " AS name, " +
                        " pt.name as template_name, pc.name as categ_name, pb.name as prod_brand, count(distinct pp.id) as variant_count, rpr.mbq as recommendation " +
                        " from retailer_product_recommendation rpr  " +
                        " left join product_template pt on pt.id = rpr.template_id " +
                        " left join product_category pc on pc.id = pt.categ_id " +
                        " left join product_product pp on pp.product_tmpl_id = pt.id " +
                        " left join product_brand pb on pb.id = pt.brand_id " +
                        " where pp.active = 'true' and rpr.retailer_id = " + retailer_id +
                        " and  pt.id = rpr.template_id group by pt.id ";
                List<OEDataRow> templateRows = new ArrayList<>();
                List<OEColumn> templateCols = new ArrayList<>();
                templateCols.add(new OEColumn("reco_type", "recommendation type", BaseFields.varchar(50)));
                templateCols.add(new OEColumn("temp_code", "Template Code", BaseFields.varchar(50)));
                templateCols.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
                templateCols.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(250)));
                templateCols.add(new OEColumn("categ_name", "Categ Name", BaseFields.varchar(250)));
                templateCols.add(new OEColumn("prod_brand", "Brand Name", BaseFields.varchar(250)));
                templateCols.add(new OEColumn("variant_count", "Variant Count", BaseFields.integer()));
                templateCols.add(new OEColumn("recommendation", "reco qty", BaseFields.varchar(250)));
                templateRows = productRecommendationDB.parseCustomQuery(query, templateCols);


                // The card is hidden only when both the product and the template queries return
                // nothing.
                if (productRows.size() <= 0 && templateRows.size() <= 0) {
                    productRecommendation.setVisibility(View.GONE);
                } else {
                    productRecommendation.setVisibility(View.VISIBLE);
                    productRecommendation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                BeatActivityTypeDB activityTypeDB = new BeatActivityTypeDB(mContext);
                                List<Integer> typeIds = new ArrayList<>();
                                List<OEDataRow> oeRows = activityTypeDB.selectRaw("action_type = 'Order' OR action_type = 'No Order'");
                                for (OEDataRow row : oeRows) {
                                    typeIds.add(row.getInt("id"));
                                }
                                Bundle bundle = new Bundle();
                                bundle.putInt("beat_plan_id", beatplanid);
                                bundle.putInt("retailer_id", retailer_id);
                                bundle.putInt("beat_schedule_id", beatscheduleid);
                                bundle.putInt("territory_id", territory_id);
                                // The type ids are passed as the list's text form, for example
                                // "[3, 7]".
                                bundle.putString("type_ids", typeIds.toString());
                                bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                                bundle.putInt("visit_id", activeVisitID);
                                if(!selectedVCAction.equalsIgnoreCase(""))
                                    bundle.putString("vc_type", selectedVCAction);
                                bundle.putBoolean("checked_in", isCheckedIn);
                                bundle.putBoolean("virtual_call", isVirtualCall);
                                bundle.putBoolean("allowActivity", allowActivity);
                                bundle.putString("noActivityReason", noActivityReason);
                                bundle.putInt("pricelist_id", pricelist_id);
                                bundle.putBoolean("allowOrder", allowOrder);

                                RetailerProductRecommendationList orlist = new RetailerProductRecommendationList();
                                new AppScope(mContext).main().startChildFragment(orlist, bundle, false);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            } else {
                productRecommendation.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_retailer_influencer", getActivity())) {
                layoutInfluencers.setVisibility(View.VISIBLE);
                layoutInfluencers.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        if (retailerRow.getInt("id") > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("parent_id", retailerRow.getInt("id"));
                            bundle.putString("type", "retailer");
                            bundle.putString("called_from", "retailer");
                            bundle.putInt("territory_id", territory_id);
                            scope.main().startChildFragment(new InfluencerList(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding influencers . . . ");
                        }
                    }
                });
            } else {
                layoutInfluencers.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("module_projects", getActivity())) {
                layoutProjects.setVisibility(View.VISIBLE);
                layoutProjects.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        if (retailerRow.getInt("id") > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("parent_id", retailerRow.getInt("id"));
                            bundle.putString("type", "retailer");
                            bundle.putString("called_from", "retailer");
                            bundle.putInt("territory_id", territory_id);
                            scope.main().startChildFragment(new ProjectsList(), bundle, true);
                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Not Synced", "Kindly sync the retailer before adding projects . . . ");
                        }
                    }
                });
            } else {
                layoutProjects.setVisibility(View.GONE);
            }

            layoutPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String numberToCall = tvPhone.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numberToCall));
                    startActivity(intent);
                }
            });

            goToNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutPayments.setVisibility(View.GONE);
                    proceedToNext = true;
                    onBackPressed = false;
                    if (isCheckedIn) {
                        if(isVirtualCall)
                            endCallVirtualCall();
                        else{
                            if(retailerCheckOut(true,false))
                                goToNextRetailer();
                        }
                    } else {
                        goToNextRetailer();
                    }
                }
            });

            if (ModulesConfig.IsInstalled("feature_verify_retailer_strict", getActivity())) {
                btnVerify.setVisibility(View.VISIBLE);
                if (ModulesConfig.IsInstalled("feature_verify_retailer", getActivity())) {
                    if (is_landmark_verified) {
                        btnVerify.setText("VERIFIED");
                        btnVerify.setOnClickListener(null);
                    } else {
                        btnVerify.setText("VERIFY");
                        btnVerify.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OEUser user = OEUser.current(getActivity());
                                try {
                                    checkUserForVerification();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MainActivity.aLog.error("Retailer Edit Failed :" + user.getUsername(), e);
                                }
                            }
                        });
                    }
                } else {
                    // Without feature_verify_retailer the button only shows the status and has no
                    // action.
                    if (is_landmark_verified)
                        btnVerify.setText("VERIFIED");
                    else
                        btnVerify.setText("NOT VERIFIED");
                }
                // Landmarks never get the verify button.
                if(retailerRow.getBoolean("is_landmark")){
                    btnVerify.setVisibility(View.GONE);
                }
            } else {
                btnVerify.setVisibility(View.GONE);
            }

            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            Boolean isTeamleader = salesTeamDB.CheckisTeamLead(OEUser.current(mContext).getUserId());
            // Manager verification applies only to unverified outlets. It hides the regular verify
            // and OTP buttons, and only team leads get the verify and reject actions.
            if (!is_landmark_verified && ModulesConfig.IsInstalled("feature_manager_outlet_verify", mContext)) {
                btnVerify.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
                if (isTeamleader) {
                    managerVerificationLayout.setVisibility(View.VISIBLE);
                    managerVerify.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseFragment.ShowAlertDialog(mContext, "Verify " + LabelConfigModel.Retailer,
                                    "Do you want to verify this " + LabelConfigModel.Retailer + "?", "Yes",
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            BaseFragment.PerformAsyncTask(mContext, "Updating " + LabelConfigModel.Retailer, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    // A manager verification marks the outlet verified
                                                    // and stores final_verification {by, date, verified}
                                                    // in verification_json, creating that object when it
                                                    // is missing. It then syncs this retailer.
                                                    OEValues values = new OEValues();
                                                    values.put("is_verified", true);
                                                    if (retailerRow.hasField("verification_json")) {
                                                        try {
                                                            JSONObject verifyJSON = retailerRow.getJSON("verification_json");
                                                            JSONObject manager_verification = new JSONObject();
                                                            manager_verification.put("by", OEUser.current(mContext).getUserId());
                                                            manager_verification.put("date", OEDate.getLocalDay());
                                                            manager_verification.put("verified", true);
                                                            verifyJSON.put("final_verification", manager_verification);
                                                            values.put("verification_json", verifyJSON);
                                                            new RetailerDB(mContext).update(values, retailer_id);
                                                            RetailerService.PerformSingleRetailerSync(getActivity(), retailerRow.getInt("id"), false);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        JSONObject verifyJSON = new JSONObject();
                                                        JSONObject manager_verification = new JSONObject();
                                                        manager_verification.put("by", OEUser.current(mContext).getUserId());
                                                        manager_verification.put("date", OEDate.getLocalDay());
                                                        manager_verification.put("verified", true);
                                                        verifyJSON.put("final_verification", manager_verification);
                                                        values.put("verification_json", verifyJSON);
                                                        new RetailerDB(mContext).update(values, retailer_id);
                                                        RetailerService.PerformSingleRetailerSync(getActivity(), retailerRow.getInt("id"), false);
                                                    }
                                                    return null;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    // The page reloads so the new verified state is used
                                                    // for every gate.
                                                    LoadData(bundle);
                                                    sweetAlertDialog.dismiss();
                                                    return null;
                                                }
                                            });

                                        }
                                    }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                        }
                                    });

                        }
                    });
                    managerReject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRejectReasonPopup(mContext, retailerRow);
                        }
                    });
                } else {
                    managerVerificationLayout.setVisibility(View.GONE);
                }
            } else {
                managerVerificationLayout.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_retailer_status",mContext)) {
                // Suspend is offered for a status sent as a JSON null (no text) or any status other than
                // Suspended. The listener is bound even when the button is hidden.
                if (retailerRow.getString("status").isEmpty() || (retailerRow.hasField("status") && !retailerRow.getString("status").equalsIgnoreCase("Suspended"))) {
                    btnSuspend.setVisibility(View.VISIBLE);
                    btnSuspend.setText("Suspend");
                    btnSuspend.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_dark_grey_bg));
                }else{
                    btnSuspend.setVisibility(View.GONE);
                }
                btnSuspend.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        showSuspendReasonPopup(mContext,retailerRow);
                    }
                });
            }else {
                btnSuspend.setVisibility(View.GONE);
            }

            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back first tries to check out. It navigates only when CheckOutOnBackPress
                    // returns false.
                    if(!CheckOutOnBackPress())
                        navigateOnBackPress();
                }
            }, requireActivity());

            loadTasks(mContext, retailer_id, checkPreviousActionsComplete("task"));

            viewTaskHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("partner_id", retailer_id);
                    bundle.putBoolean("allowActivity", allowActivity);
                    bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                    TasksHome TaskListFragment = new TasksHome();
                    scope.main().startChildFragment(TaskListFragment, bundle, true);
                }
            });

            boolean rmbq_installed = false;

            // Any recommendation-related feature makes the local recommendations subject to the
            // daily refresh below.
            if(ModulesConfig.IsInstalled("feature_retailer_mbq", mContext) ||
                    ModulesConfig.IsInstalled("feature_secondary_suggested_order", mContext) ||
                    ModulesConfig.IsInstalled("feature_retailer_template_recommendation", mContext) ||
                    ModulesConfig.IsInstalled("feature_brand_recommendation", mContext)){
                rmbq_installed = true;
            }

            boolean sync_recommendations = false;
            try {
                if(rmbq_installed && retailer_id > 0){
                    List<OEDataRow> rmbqList = new RetailerProductRecommendationDB(mContext).selectRaw("retailer_id = " + retailer_id+" Order by sync_time DESC limit 1");
                    if(rmbqList.size() > 0){
                        if(rmbqList.get(0).hasField("sync_time")) {
                            long interval = OEDate.getDifferenceInMins(rmbqList.get(0).getString("sync_time"));
                            // Recommendations are refreshed when the newest sync_time is more than
                            // 1440 minutes (24 h) old, when sync_time is missing, or when the
                            // retailer has no rows yet.
                            if (interval > (24 * 60)) {
                                sync_recommendations = true;
                            }
                        }else{
                            sync_recommendations = true;
                        }
                    }else{
                        sync_recommendations = true;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                aLog.performLogging("Retail Reccomendation Check Error", "Error : "+e.getMessage(), Level.SEVERE);
            }

            // RenderPage runs after the fetch on one path and immediately on the other, so every
            // path reaches it.
            if(sync_recommendations) {
                BaseFragment.PerformAsyncTask(mContext, "Fetching Product Recommendation . . ", () -> {
                    if(ModulesConfig.IsInstalled("feature_retailer_template_recommendation", mContext)){
                        RetailerProductRecommendationDB.FetchProductTemplateReccomendation(mContext, retailer_id);
                    }
                    if(ModulesConfig.IsInstalled("feature_retailer_mbq", mContext) ||
                            ModulesConfig.IsInstalled("feature_secondary_suggested_order", mContext) ||
                            ModulesConfig.IsInstalled("feature_brand_recommendation", mContext)){
                        List<Object> ids = new ArrayList<>();
                        ids.add(retailer_id);
                        RetailerProductRecommendationDB.DownloadRetailerProductRecommendation(mContext, ids);
                    }
                    return null;
                }, () -> {
                    // After the fetch, only template recommendations decide whether the card is
                    // shown. This replaces the visibility set from the earlier product and
                    // template check.
                    RetailerProductRecommendationDB productRecommendationDB = new RetailerProductRecommendationDB(mContext);
                    List<OEDataRow> rrRows = new ArrayList<>();
                    List<OEColumn> resColumns = new ArrayList<>();

                    String qry = "select 'template' as reco_type, pt.default_code as temp_code, " +
                            " rpr.name, " +
                            "pt.name as template_name, pc.name as categ_name, pb.name as prod_brand, count(distinct pp.id) as variant_count " +
                            " from retailer_product_recommendation rpr  " +
                            " left join product_template pt on pt.id = rpr.template_id " +
                            " left join product_category pc on pc.id = pt.categ_id " +
                            " left join product_product pp on pp.product_tmpl_id = pt.id " +
                            " left join product_brand pb on pb.id = pt.brand_id " +
                            " where pp.active = 'true' and rpr.retailer_id = " + retailer_id +
                            " and  pt.id = rpr.template_id group by pt.id ";
                    resColumns.add(new OEColumn("reco_type", "recommendation type", BaseFields.varchar(50)));
                    resColumns.add(new OEColumn("temp_code", "Template Code", BaseFields.varchar(50)));
                    resColumns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
                    resColumns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(250)));
                    resColumns.add(new OEColumn("categ_name", "Categ Name", BaseFields.varchar(250)));
                    resColumns.add(new OEColumn("prod_brand", "Brand Name", BaseFields.varchar(250)));
                    resColumns.add(new OEColumn("variant_count", "Variant Count", BaseFields.integer()));
                    rrRows = productRecommendationDB.parseCustomQuery(qry, resColumns);

                    if (rrRows.size() > 0) {
                        productRecommendation.setVisibility(View.VISIBLE);
                        productRecommendation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    BeatActivityTypeDB activityTypeDB = new BeatActivityTypeDB(mContext);
                                    List<Integer> typeIds = new ArrayList<>();
                                    List<OEDataRow> oeRows = activityTypeDB.selectRaw("action_type = 'Order' OR action_type = 'No Order'");
                                    for (OEDataRow row : oeRows) {
                                        typeIds.add(row.getInt("id"));
                                    }

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("beat_plan_id", beatplanid);
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putInt("beat_schedule_id", beatscheduleid);
                                    bundle.putInt("territory_id", territory_id);
                                    bundle.putString("type_ids", typeIds.toString());
                                    bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                                    bundle.putInt("visit_id", activeVisitID);
                                    if(!selectedVCAction.equalsIgnoreCase(""))
                                        bundle.putString("vc_type", selectedVCAction);
                                    bundle.putBoolean("checked_in", isCheckedIn);
                                    bundle.putBoolean("virtual_call", isVirtualCall);
                                    bundle.putBoolean("allowActivity", allowActivity);
                                    bundle.putString("noActivityReason", noActivityReason);
                                    bundle.putInt("pricelist_id", pricelist_id);
                                    bundle.putBoolean("allowOrder", allowOrder);

                                    RetailerProductRecommendationList orlist = new RetailerProductRecommendationList();
                                    new AppScope(mContext).main().startChildFragment(orlist, bundle, false);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }else{
                        productRecommendation.setVisibility(View.GONE);
                    }

                    RenderPage();
                    return null;
                });
            }else{
                RenderPage();
            }

        } catch (Exception e) {
            // Any failure above lands here. The rest of the page setup after the failing step is
            // skipped and the user sees a generic message.
            Toast.makeText(getActivity(), "Error : Contact Support Team.", Toast.LENGTH_LONG).show();
            aLog.error(e);
            e.printStackTrace();
        }
    }

    private View viewmain;
    private JSONObject analysisJson;
    /**
     * Only the first entry's "api" is used, and only to look up the last-updated time.
     */
    List<OEDataRow> apis;

    /**
     * Builds one card per alert from two queries: user alerts for the current user on this
     * retailer, and retailer-side alerts whose lines point at this retailer.
     */
    private void LoadAlerts(Context mContext) throws Exception {
        AlertsDB db = new AlertsDB(mContext);
        List<OEDataRow> rows = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // The literal partner_type tags each row with its source query, and the click handler
        // relies on it.
        sql.append("select 'user' as partner_type, a.id as alert_id, al.id as alert_line_id, count(a.id) as alert_count, a.name, a.description from alert_line al  ");
        sql.append(" left join alert a on a.id = al.alert_id  ");
        // Dates are compared as zero-padded year-month-day strings, so text order is calendar
        // order and an alert counts on both its start and end day.
        sql.append(" where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and  ");
        sql.append(" strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' ");
        // alert_count is the number of pending lines per alert. alert_line_id is a bare column in
        // a grouped query, so SQLite takes it from one line of the group.
        sql.append(" and partner_type = 'user' and rel_id = " + OEUser.current(mContext).getUserId() + " and res_id = " + retailer_id + " and al.status = 'pending' group by a.id");
        List<OEColumn> alertCol = new ArrayList<>();
        alertCol.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        alertCol.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        alertCol.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        alertCol.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        alertCol.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        alertCol.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        rows = db.parseCustomQuery(sql.toString(), alertCol);

        sql = new StringBuilder();
        sql.append(" select 'retailer' as partner_type, count((a.id)) as alert_count, al.id as alert_line_id, alty.name as alert_type, a.id as alert_id, a.name, a.description from alert_line al  ");
        sql.append(" left join alert a on a.id = al.alert_id  ");
        sql.append(" left join alert_type alty on alty.id = a.type_id  ");
        sql.append(" where a.active = 'true' and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' and  ");
        sql.append(" strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' ");
        // Lines of any of these partner types count as retailer-side when rel_id is the retailer.
        // Grouping by alert type as well still yields one row per alert, since an alert has one
        // type.
        sql.append(" and al.rel_id = " + retailer_id + " and al.partner_type in ('retailer','project','influencer','supplier') and al.status = 'pending' group by a.id, alty.name");

        alertCol = new ArrayList<>();
        alertCol.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
        alertCol.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        alertCol.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        alertCol.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        alertCol.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        alertCol.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        alertCol.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        rows.addAll(db.parseCustomQuery(sql.toString(), alertCol));

        // Cleared first so a reload does not stack cards from an earlier call.
        alertsCard.removeAllViews();

        for (OEDataRow row : rows) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout item = (RelativeLayout) inflater
                    .inflate(R.layout.user_alert_card, null);
            TextView txtuserAlertText = (TextView) item.findViewById(R.id.alertText);
            TextView txtuserAlertCount = (TextView) item.findViewById(R.id.alertCount);
            txtuserAlertText.setText(row.getString("name"));
            txtuserAlertCount.setText(row.getString("alert_count"));

            final OEDataRow userAlert = row;
            item.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    String res_id_condition = "";
                    // The condition must match the query the row came from. User alerts were
                    // matched on res_id equal to the retailer and retailer-side alerts on rel_id,
                    // so swapping these would open the popup on the wrong alert lines.
                    if (userAlert.getString("partner_type").equalsIgnoreCase("user")) {
                        res_id_condition = " and res_id = " + retailer_id;
                    } else {
                        res_id_condition = " and rel_id = " + retailer_id;
                    }
                    AlertsService.showAlertPopup(mContext, retailer_id, "retailer", userAlert.getInt("alert_id"), userAlert.getInt("alert_line_id"), userAlert.getString("alert_count"), res_id_condition);
                }
            });
            alertsCard.addView(item);
        }

        // The card stays hidden when neither query returns a row.
        if (rows.size() > 0) {
            alertsCard.setVisibility(View.VISIBLE);
        } else {
            alertsCard.setVisibility(View.GONE);
        }

    }

    private void RenderRetailerAnalysis() throws Exception {
        // Reset so state from an earlier render does not keep the layout visible; either config
        // below can set it again.
        analysisAvailable = false;
        ApplicationDB db = new ApplicationDB(mContext);
        List<OEDataRow> appConfigRows = db.select();
        // Only the first application config row is read.
        if (appConfigRows.size() > 0 && appConfigRows.get(0).hasField("config_json") && appConfigRows.get(0).getJSON("config_json").has("retailer_main_analysis")) {
            analysisJson = appConfigRows.get(0).getJSON("config_json").getJSONObject("retailer_main_analysis");
            if (analysisJson.length() > 0) {
                analysisAvailable = true;
                // collect each distinct api of the analysis config, either direct or inside "data"
                apis = new ArrayList<OEDataRow>();
                Iterator<?> keys = analysisJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject c = analysisJson.getJSONObject(key);
                    // A key holding "api" is used directly and any "data" array under it is
                    // ignored; "data" items without "api" are skipped. Duplicates by api name keep
                    // the first entry and its custom flag. For example, an api "x" seen plain
                    // first and later with custom true stays non-custom.
                    if (c.has("api")) {
                        OEDataRow row = new OEDataRow();
                        row.put("api", c.getString("api"));
                        if (c.has("custom")) {
                            if (c.getBoolean("custom") == true) {
                                row.put("custom", true);
                            }
                        }
                        boolean found = false;
                        for (OEDataRow r : apis) {
                            if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            apis.add(row);
                        }
                    } else if (c.has("data")) {
                        JSONArray jcustomArray = c.getJSONArray("data");
                        for (int k = 0; k < jcustomArray.length(); k++) {
                            if (jcustomArray.getJSONObject(k).has("api")) {
                                OEDataRow row = new OEDataRow();
                                row.put("api", jcustomArray.getJSONObject(k).getString("api"));
                                if (jcustomArray.getJSONObject(k).has("custom")) {
                                    if (jcustomArray.getJSONObject(k).getBoolean("custom") == true) {
                                        row.put("custom", true);
                                    }
                                }
                                boolean found = false;
                                for (OEDataRow r : apis) {
                                    if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    apis.add(row);
                                }
                            }
                        }
                    }
                }
            }
            // When a sync is required, syncData downloads the data and then loads the analysis;
            // otherwise LoadAnalysis runs directly after 100 ms.
            if (checkSyncRequired()) {
                syncData(mContext, 0, 0);
            } else {
                viewmain.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoadAnalysis();
                        } catch (Exception e) {
                            // An exception from LoadAnalysis is rethrown unchecked inside the
                            // posted Runnable, so it propagates on the UI thread.
                            throw new RuntimeException(e);
                        }
                    }
                }, 100L);
            }
        }
        if (appConfigRows.size() > 0 && appConfigRows.get(0).hasField("config_json") && appConfigRows.get(0).getJSON("config_json").has("retailer_sub_analysis")) {
            // analysisJson is overwritten with the sub analysis config here. The block further
            // down reads the main analysis back into it when that config exists.
            analysisJson = appConfigRows.get(0).getJSON("config_json").getJSONObject("retailer_sub_analysis");
            if (analysisJson.length() > 0) {
                btnViewAnalysis.setVisibility(View.VISIBLE);
                analysisAvailable = true;

                OEDataRow row = new OEDataRow();
                row.put("link_json", "retailer_sub_analysis");

                // The button opens the custom analysis page for the retailer_sub_analysis config,
                // for the current month period and this retailer.
                CustomAnalysisPage.AddclickRedirection(btnViewAnalysis, "custom",
                        row, mContext, JcPeriodDB.getMonthPeriodId(mContext), 0, 0, null, retailer_id);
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
        if (appConfigRows.size() > 0 && appConfigRows.get(0).hasField("config_json") && appConfigRows.get(0).getJSON("config_json").has("retailer_main_analysis")) {
            analysisJson = appConfigRows.get(0).getJSON("config_json").getJSONObject("retailer_main_analysis");
            if (analysisJson.length() > 0) {
                apis = new ArrayList<OEDataRow>();
                Iterator<?> keys = analysisJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject c = analysisJson.getJSONObject(key);
                    if (c.has("api")) {
                        OEDataRow row = new OEDataRow();
                        row.put("api", c.getString("api"));
                        if (c.has("custom")) {
                            if (c.getBoolean("custom") == true) {
                                row.put("custom", true);
                            }
                        }
                        boolean found = false;
                        for (OEDataRow r : apis) {
                            if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            apis.add(row);
                        }
                    } else if (c.has("data")) {
                        JSONArray jcustomArray = c.getJSONArray("data");
                        for (int k = 0; k < jcustomArray.length(); k++) {
                            if (jcustomArray.getJSONObject(k).has("api")) {
                                OEDataRow row = new OEDataRow();
                                row.put("api", jcustomArray.getJSONObject(k).getString("api"));
                                if (jcustomArray.getJSONObject(k).has("custom")) {
                                    if (jcustomArray.getJSONObject(k).getBoolean("custom") == true) {
                                        row.put("custom", true);
                                    }
                                }
                                boolean found = false;
                                for (OEDataRow r : apis) {
                                    if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    apis.add(row);
                                }
                            }
                        }
                    }
                }

            }
            // When a main analysis is configured, this is the second sync or delayed load in the
            // same render; this one posts RenderPage instead of LoadAnalysis.
            if (checkSyncRequired()) {
                syncData(mContext, 0, 0);
            } else {
                viewmain.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RenderPage();
                    }
                }, 100L);
            }
        } else {
            // Without a main analysis config the layout is hidden, even when the sub analysis
            // block made it visible above.
            analysisLyt.setVisibility(View.GONE);
        }


    }

    /**
     * The first callable fills dataMap through downloadAnalysisData, and LoadAnalysis is passed as
     * the second so it reads the downloaded data. Team and user ids are handed on unchanged to the
     * fetch calls.
     */
    public void syncData(Context mcontext, int pteamid, int puserid) {
        BaseFragment.PerformAsyncTask(mcontext, "Syncing Analysis", new Callable<String>() {
            @Override
            public String call() throws Exception {
                downloadAnalysisData(pteamid, puserid);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                LoadAnalysis();
                return null;
            }
        });
    }

    private void downloadAnalysisData(int pteam_id, int puser_id) {
        dataMap = DownloadData(JcPeriodDB.getMonthPeriodId(mContext), mContext, pteam_id, puser_id, retailer_id);
    }

    /**
     * Static so it needs no fragment state. It rereads retailer_main_analysis from the application
     * config, collects distinct apis the same way the fragment does, and returns one list of rows
     * per api name.
     */
    public static HashMap<String, List<OEDataRow>> DownloadData(Integer monthPeriodId, Context mContext, int pteam_id, int puser_id, int pretailer_id) {
        // monthPeriodId is unboxed before the try block, so a null period throws
        // NullPointerException to the caller instead of yielding an empty map.
        int periodId = monthPeriodId;
        HashMap<String, List<OEDataRow>> dataMap = new HashMap<String, List<OEDataRow>>();
        try {
            List<OEDataRow> apis = new ArrayList<OEDataRow>();

            ApplicationDB db = new ApplicationDB(mContext);
            List<OEDataRow> appConfigRows = db.select();
            if (appConfigRows.size() > 0 && appConfigRows.get(0).hasField("config_json")) {
                JSONObject configJson = appConfigRows.get(0).getJSON("config_json");
                // Unlike the fragment, this reads the key without checking has() first. A config
                // without retailer_main_analysis makes getJSONObject throw, and the catch below
                // returns an empty map.
                JSONObject analysisJson = configJson.getJSONObject("retailer_main_analysis");
                if (analysisJson.length() > 0) {
                    Iterator<?> keys = analysisJson.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        JSONObject c = analysisJson.getJSONObject(key);
                        if (c.has("api")) {
                            OEDataRow row = new OEDataRow();
                            row.put("api", c.getString("api"));
                            if (c.has("custom")) {
                                if (c.getBoolean("custom") == true) {
                                    row.put("custom", true);
                                }
                            }
                            boolean found = false;
                            for (OEDataRow r : apis) {
                                if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                apis.add(row);
                            }
                        } else if (c.has("data")) {
                            JSONArray jcustomArray = c.getJSONArray("data");
                            for (int k = 0; k < jcustomArray.length(); k++) {
                                if (jcustomArray.getJSONObject(k).has("api")) {
                                    OEDataRow row = new OEDataRow();
                                    row.put("api", jcustomArray.getJSONObject(k).getString("api"));
                                    if (jcustomArray.getJSONObject(k).has("custom")) {
                                        if (jcustomArray.getJSONObject(k).getBoolean("custom") == true) {
                                            row.put("custom", true);
                                        }
                                    }
                                    boolean found = false;
                                    for (OEDataRow r : apis) {
                                        if (Objects.equals(r.getString("api"), row.getString("api"))) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        apis.add(row);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            dataMap = new HashMap<String, List<OEDataRow>>();

            for (OEDataRow a : apis) {
                // Only entries with custom true use the custom fetch; a missing flag means the
                // standard fetch.
                if (a.hasField("custom") && a.getBoolean("custom")) {
                    List<OEDataRow> data = CustomAnalysisPage.FetchCustomAnalysisData(mContext, periodId, pteam_id, puser_id, a.getString("api"), pretailer_id);
                    dataMap.put(a.getString("api"), data);
                } else {
                    List<OEDataRow> data = CustomAnalysisPage.FetchAnalysisData(mContext, periodId, pteam_id, puser_id, a.getString("api"), pretailer_id);
                    dataMap.put(a.getString("api"), data);
                }

            }
        } catch (Exception ex) {
            // Any failure ends the download and returns what was gathered so far, so a failing api
            // fetch leaves a partial map.
            ex.printStackTrace();
        }
        return dataMap;
    }

    private TextView tvTarget;
    private TextView tvLastupdated;
    ViewGroup viewGroup;

    // Shows when the report data was last updated and renders one card per entry of
    // analysisJson, chosen by its "view_mode".
    private void LoadAnalysis() throws Exception {
        // The month period id is passed to every redirection and chooses the period whose dates
        // the donut cards show.
        int jcPeriodId = JcPeriodDB.getMonthPeriodId(mContext);
        String timeStamp = "";
        // Only the first api entry decides the "Updated" text; with no apis the text is cleared.
        if (apis.size()>0){
            ReportsDB reportsDB = new ReportsDB(mContext);
            List<OEDataRow> reportDataRow = null;
            // Rows are for this retailer and the first configured api type, newest first. Only row
            // 0 is read.
            reportDataRow = reportsDB.selectRaw("res_id = "+retailer_id+" and type = '" +
                    apis.get(0).getString("api")+"' ", " Order by create_time desc");
            if (reportDataRow.size()>0){
                if (reportDataRow.get(0).hasField("last_updated") ){
                    Calendar calendar = Calendar.getInstance();
                    String date = reportDataRow.get(0).getString("last_updated");
                    // Parsing failures throw ParseException, which leaves LoadAnalysis through its
                    // throws clause before any card is built.
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                    Date last_updated;
                    last_updated = sdf.parse(date);
                    calendar.setTime(last_updated);
                    Calendar now = Calendar.getInstance();
                    // Only the day-of-month field of the two dates is compared; month and year are
                    // not.
                    if (calendar.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){
                        Date now_date = new Date();
                        long difference = now_date.getTime() - last_updated.getTime();
                        // These are the minutes within the current hour. Here they are shown only
                        // when the whole difference is under an hour, so 45 minutes gives "45
                        // minutes ago".
                        long minutes = (difference/(1000*60))%60;
                        if (difference/(1000*60)<=59){
                            timeStamp = minutes+" minutes ago";
                        }else {
                            // Remaining minutes are dropped: 150 minutes gives 2 and "2 hours
                            // ago". The modulo wraps at 24 hours.
                            long hours = (difference / (1000*60*60))%24;
                            if (hours == 1){
                                timeStamp = hours+" hour ago";
                            }else {
                                timeStamp = hours+" hours ago";
                            }

                        }
                    }else {
                        // The "aa" marker adds AM/PM, because "hh" is the 12-hour field.
                        SimpleDateFormat sdfs=new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
                        String dt = sdfs.format(last_updated);
                        timeStamp = dt;
                    }
                    tvLastupdated.setText("Updated "+timeStamp);

                }else{
                    tvLastupdated.setText("");
                }
            }else{
                tvLastupdated.setText("");
            }
        }else {
            tvLastupdated.setText("");
        }
        // An empty analysisJson leaves earlier cards in place, because removeAllViews below is
        // skipped.
        if (analysisJson.length()>0) {
            // Clearing first keeps repeated calls from stacking duplicate cards.
            containerLyt.removeAllViews();
            // Cards are appended in the order the keys iterator yields them.
            for (Iterator<String> it = analysisJson.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject analysisObject = analysisJson.getJSONObject(key);
                String view_mode = "";
                if (analysisObject.has("view_mode")) view_mode = analysisObject.getString("view_mode");
                // A missing or unrecognised view_mode matches no case, and no card is added.
                switch (view_mode) {
                    case "grid":
                        // Inflating against viewGroup without attaching resolves the root's layout
                        // params; the card is attached later through containerLyt.addView.
                        View view = layoutInflater.inflate(R.layout.analysis_grid_layout, viewGroup, false);
                        TextView gridHeading = ((TextView) view.findViewById(R.id.tvGridHeading));
                        RecyclerView gridRv = ((RecyclerView) view.findViewById(R.id.customAnalysisGrid));
                        LinearLayout redirectionLyt = view.findViewById(R.id.redirectionLyt);

                        if (analysisObject.has("label")) gridHeading.setText(analysisObject.getString("label"));

                        // A card without "data" throws here and ends the method, so the cards
                        // after it are not added.
                        JSONArray data = analysisObject.getJSONArray("data");
                        //dataRows is a list of data in the mapping form for the target data
                        if (analysisObject.has("redirection")) {
                            if (analysisObject.has("link_json")) {
                                OEDataRow dataRow = new OEDataRow();
                                dataRow.put("link_json",analysisObject.getString("link_json"));
                                CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), dataRow, mContext, jcPeriodId, 0, 0, null, retailer_id);
                            } else {
                                CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), null, mContext, jcPeriodId, 0, 0, null, retailer_id);
                            }
                            redirectionLyt.setVisibility(View.VISIBLE);
                        }else{
                            redirectionLyt.setVisibility(View.GONE);
                        }
                        List<OEDataRow> dataRows = new ArrayList<>();
                        // With a card-level "api", every item reads from that api's first row;
                        // otherwise each item names its own api.
                        if (analysisObject.has("api")){
                            List<OEDataRow> row = dataMap.get(analysisObject.getString("api"));
                            // Only the first row of the api is read.
                            if (row != null && row.size() > 0 && row.get(0).hasField("analysis_data")) {
                                if (row.get(0).getJSON("analysis_data") != null) {
                                    for (int ix = 0; ix < data.length(); ix++) {
                                        JSONObject dataObject = data.getJSONObject(ix);
                                        // getString throws JSONException when the key is absent.
                                        // That aborts the whole method, not just this card.
                                        String value = row.get(0).getJSON("analysis_data").getString(dataObject.getString("key"));
                                        // Rounding applies only with three or more digits after
                                        // the point, because the substring includes the dot.
                                        // "12.345" gives ".345" (length 4) and is rounded; "12.34"
                                        // gives length 3 and is kept as is.
                                        if (value.contains(".") && value.substring(value.indexOf(".")).length() > 3) {
                                            value = String.valueOf(MathHelper.roundConfig(value));
                                        }

                                        String label = dataObject.has("label") ? dataObject.getString("label") : "";
                                        String label_colour = dataObject.has("label_colour") ? dataObject.getString("label_colour") : "";
                                        String value_colour = dataObject.has("value_colour") ? dataObject.getString("value_colour") : "";
                                        String value_type = dataObject.has("value_type") ? dataObject.getString("value_type") : "";
                                        OEDataRow temp = new OEDataRow();
                                        temp.put("label", label);
                                        temp.put("label_colour", label_colour);
                                        temp.put("value_colour", value_colour);
                                        temp.put("value", value);
                                        temp.put("value_type", value_type);
                                        dataRows.add(temp);
                                    }
                                    // With a card-level api, the card is added only when
                                    // analysis_data exists. Otherwise the adapter below is still
                                    // attached to a view that is never shown.
                                    containerLyt.addView(view);

                                }
                            }
                        }else {
                            for (int ix = 0; ix < data.length(); ix++) {

                                JSONObject dataObject = data.getJSONObject(ix);
                                if (dataObject.has("api")){
                                    List<OEDataRow> row = dataMap.get(dataObject.getString("api"));
                                    if (row != null && row.size() > 0 && row.get(0).getJSON("analysis_data") != null) {
                                        String value = row.get(0).getJSON("analysis_data").getString(dataObject.getString("key"));

                                        String label = dataObject.has("label") ? dataObject.getString("label") : "";
                                        String label_colour = dataObject.has("label_colour") ? dataObject.getString("label_colour") : "";
                                        String value_colour = dataObject.has("value_colour") ? dataObject.getString("value_colour") : "";
                                        String value_type = dataObject.has("value_type") ? dataObject.getString("value_type") : "";
                                        OEDataRow temp = new OEDataRow();
                                        temp.put("label", label);
                                        temp.put("label_colour", label_colour);
                                        temp.put("value_colour", value_colour);
                                        temp.put("value", value);
                                        temp.put("value_type", value_type);
                                        dataRows.add(temp);

                                    }


                                }

                            }
                            // With per-item apis, the card is always added, even if no item found
                            // data, and it then shows an empty grid.
                            containerLyt.addView(view);
                        }
                        CustomAnalysisGridAdapter gridAdapter;
                        gridAdapter = new CustomAnalysisGridAdapter(mContext, dataRows, false);
                        gridRv.setAdapter(gridAdapter);
                        // The grid uses four columns.
                        gridRv.setLayoutManager(new GridLayoutManager(mContext, 4));
                        gridRv.setHasFixedSize(false);
                        gridRv.setNestedScrollingEnabled(false);
                        gridAdapter.notifyDataSetChanged();
                        gridAdapter.setData(dataRows);

                        break;

                    case "single":


                        view = layoutInflater.inflate(R.layout.analysis_single_layout, viewGroup, false);
                        TextView singleLabel = ((TextView) view.findViewById(R.id.singleLabel));
                        TextView singleValue = ((TextView) view.findViewById(R.id.singleValue));

                        // Unlike grid, a non-null row is passed even when there is no link_json.
                        if (analysisObject.has("redirection")) {
                            OEDataRow dataRow = new OEDataRow();
                            if (analysisObject.has("link_json")) dataRow.put("link_json",analysisObject.getString("link_json"));
                            CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), dataRow, mContext, jcPeriodId, 0,0,null, retailer_id);

                        }
                        // Single cards require "api" and "key"; a missing one throws
                        // JSONException.
                        List<OEDataRow> singleData = dataMap.get(analysisObject.getString("api"));
                        if (singleData != null && singleData.size() > 0 && singleData.get(0).hasField("analysis_data")) {
                            if (singleData.get(0).getJSON("analysis_data") != null) {
                                String value = singleData.get(0).getJSON("analysis_data").getString(analysisObject.getString("key"));
                                if (value.contains(".") && value.substring(value.indexOf(".")).length()>3){
                                    value = String.valueOf(MathHelper.roundConfig(value));
                                }

                                if (analysisObject.has("value_type")){
                                    // value_type formatting runs after rounding, so it receives
                                    // the shortened value.
                                    value = CustomAnalysisPage.getDisplayValue(mContext, value, analysisObject.getString("value_type"));
                                }
                                String label = analysisObject.has("label") ? analysisObject.getString("label") : "";
                                if (analysisObject.has("label_colour"))
                                    singleLabel.setTextColor(Color.parseColor(analysisObject.getString("label_colour")));
                                if (analysisObject.has("value_colour"))
                                    singleValue.setTextColor(Color.parseColor(analysisObject.getString("value_colour")));
                                singleLabel.setText(label);
                                singleValue.setText(value);
                            }
                        }

                        // The single card is added even when no data was found; it then keeps the
                        // layout's default texts.
                        containerLyt.addView(view);
                        break;




                    case "multigrid":
                        view = layoutInflater.inflate(R.layout.analysis_multi_grid_layout, viewGroup, false);
                        TextView w_heading = ((TextView) view.findViewById(R.id.tvHeading));
                        RecyclerView w_gridRv = (RecyclerView) view.findViewById(R.id.customAnalysisGrid);
                        LinearLayout w_redirectionLyt = view.findViewById(R.id.redirectionLyt);
                        LinearLayout w_progressLyt = view.findViewById(R.id.progressLyt);
                        LinearLayout w_targetLyt = view.findViewById(R.id.targetLyt);
                        // The progress and target sections of this layout are never used for
                        // multigrid.
                        w_progressLyt.setVisibility(View.GONE);
                        w_targetLyt.setVisibility(View.GONE);
                        if (analysisObject.has("label")) w_heading.setText(analysisObject.getString("label"));


                        if (analysisObject.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), null, mContext, jcPeriodId, 0,0,null, retailer_id);
                            w_redirectionLyt.setVisibility(View.VISIBLE);
                        }else{
                            w_redirectionLyt.setVisibility(View.GONE);
                        }
                        data = analysisObject.getJSONArray("data");
                        //dataRows is a list of data in the mapping form for the target data
                        LinkedHashMap<String, List<OEDataRow>> dataRowsMulti = new LinkedHashMap<>();
                        List<OEDataRow> apiData = dataMap.get(analysisObject.getString("api"));
                        if (apiData != null && apiData.size() > 0 && apiData.get(0).hasField("analysis_data")) {
                            if (apiData.get(0).getJSON("analysis_data") != null) {
                                for (OEDataRow dr: apiData){
                                    List<OEDataRow> tempRow = new ArrayList<>();
                                    String teamName = "";
                                    for (int ix = 0; ix < data.length(); ix++) {
                                        JSONObject dataObject = data.getJSONObject(ix);
                                        if (dr != null && dr.hasField("analysis_data") && dr.getJSON("analysis_data") != null) {
                                            String value = dr.getJSON("analysis_data").getString(dataObject.getString("key"));

                                            String label = dataObject.has("label") ? dataObject.getString("label") : "";
                                            String label_colour = dataObject.has("label_colour") ? dataObject.getString("label_colour") : "";
                                            String value_colour = dataObject.has("value_colour") ? dataObject.getString("value_colour") : "";
                                            String value_type = dataObject.has("value_type") ? dataObject.getString("value_type") : "";

                                            // The "heading" item names the group and is not added
                                            // as a cell.
                                            if (dataObject.has("mapping_key") && Objects.equals(dataObject.getString("mapping_key"), "heading")) {
                                                teamName = value;
                                            } else {
                                                String mapping_key = dataObject.has("mapping_key") ? dataObject.getString("mapping_key") : "";
                                                OEDataRow temp = new OEDataRow();
                                                temp.put("label", label);
                                                temp.put("label_colour", label_colour);
                                                temp.put("value_colour", value_colour);
                                                temp.put("mapping_key", mapping_key);
                                                temp.put("value", value);
                                                temp.put("value_type", value_type);
                                                tempRow.add(temp);

                                            }
                                        }

                                    }
                                    // Each row of the api becomes one group, keyed by its
                                    // "heading" item's value. The LinkedHashMap keeps row order. A
                                    // repeated heading replaces the earlier group's items but
                                    // keeps its position, and rows without a heading item all
                                    // share the empty-string key.
                                    dataRowsMulti.put(teamName,tempRow);

                                }


                                CustomAnalysisRecyclerViewAdapter multiGridAdapter;
                                multiGridAdapter = new CustomAnalysisRecyclerViewAdapter(mContext, dataRowsMulti, null, "", jcPeriodId,0,0);
                                w_gridRv.setAdapter(multiGridAdapter);
                                w_gridRv.setLayoutManager(new LinearLayoutManager(mContext));
                                w_gridRv.setHasFixedSize(false);
                                w_gridRv.setNestedScrollingEnabled(false);
                                multiGridAdapter.notifyDataSetChanged();
                                multiGridAdapter.setData(dataRowsMulti);
                                // The multigrid card appears only when its api has rows with
                                // analysis_data.
                                containerLyt.addView(view);
                            }
                        }

                        break;

                    case "progressbar":
                        LayoutInflater progressInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflating with a null parent means the root's layout_* attributes are
                        // not applied; grid, single and donut cards use viewGroup for that.
                        LinearLayout progressLyt = (LinearLayout) progressInflater.inflate(R.layout.analysis_progress_layout, null);
                        TextView tvHeading = progressLyt.findViewById(R.id.tvHeading);
                        TextView tvAchieved = progressLyt.findViewById(R.id.tvAchieved);
                        TextView tvProgress = progressLyt.findViewById(R.id.tvProgress);
                        TextView tvTarget = progressLyt.findViewById(R.id.tvTarget);
                        TextView tvAchievedLabel = progressLyt.findViewById(R.id.tvAchievedLabel);
                        TextView tvTargetLabel = progressLyt.findViewById(R.id.tvTargetLabel);
                        ImageView indicator = progressLyt.findViewById(R.id.indicator);
                        RoundCornerProgressBar progressBar = progressLyt.findViewById(R.id.progress);
                        LinearLayout progressDescriptionLyt = progressLyt.findViewById(R.id.redirectionLyt);

                        if (analysisObject.has("label")) {
                            tvHeading.setText(analysisObject.getString("label"));
                        }


                        data = analysisObject.getJSONArray("data");
                        if (analysisObject.has("redirection")) {
                            OEDataRow dataRow = new OEDataRow();
                            if (analysisObject.has("link_json")) dataRow.put("link_json",analysisObject.getString("link_json"));
                            CustomAnalysisPage.AddclickRedirection(progressLyt, analysisObject.getString("redirection"), dataRow, mContext, jcPeriodId, 0,0,null, retailer_id);
                            progressDescriptionLyt.setVisibility(View.VISIBLE);
                        }else{
                            progressDescriptionLyt.setVisibility(View.GONE);
                        }
                        float targetDouble = 0,achievedDouble = 0;

                        for (int filter =0;filter<data.length();filter++){
                            JSONObject filterObject = data.getJSONObject(filter);
                            if (filterObject.has("api")){
                                List<OEDataRow> _r = dataMap.get(filterObject.getString("api"));
                                if (_r!=null && _r.size()>0 && _r.get(0).hasField("analysis_data")){
                                    String value = _r.get(0).getJSON("analysis_data").getString(filterObject.getString("key"));
                                    String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                    String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";

                                    if (filterObject.has("mapping_key")) {
                                        // Only here is mapping_key compared ignoring case. The
                                        // other modes need the exact "heading", "total" or
                                        // "selection".
                                        if (filterObject.getString("mapping_key").equalsIgnoreCase("achieved")){
                                            tvAchieved.setText(value);
                                            // Float.parseFloat throws NumberFormatException on a
                                            // non-numeric value. Being unchecked, it escapes
                                            // LoadAnalysis and no further cards are built.
                                            achievedDouble = Float.parseFloat(value);
                                            if (!label.equals("")) tvAchievedLabel.setText(label);
                                            if (!label_colour.equals("")) tvAchievedLabel.setTextColor(Color.parseColor(label_colour));

                                            if (filterObject.has("value_colour")) tvAchieved.setTextColor(Color.parseColor(filterObject.getString("value_colour")));
                                        }else if (filterObject.getString("mapping_key").equalsIgnoreCase("target")){
                                            tvTarget.setText(value);
                                            targetDouble = Float.parseFloat(value);
                                            if (!label.equals("")) tvTargetLabel.setText(label);
                                            if (!label_colour.equals("")) tvTargetLabel.setTextColor(Color.parseColor(label_colour));
                                            if (filterObject.has("value_colour")) tvTarget.setTextColor(Color.parseColor(filterObject.getString("value_colour")));
                                        }
                                    }
                                }

                            }
                        }
                        // A percentage is shown only when both target and achieved are above zero;
                        // otherwise the card shows 0% in red. For example, achieved 30 and target
                        // 40 gives 75, and the result is not capped at 100.
                        if (targetDouble>0 && achievedDouble>0){
                            float progress = (achievedDouble * 100)/targetDouble;
                            tvProgress.setText(Math.round(progress)+"%");
                            progressBar.setProgress(progress);
                            progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                            // The thresholds are 75 and above for green with the like icon, 50 and
                            // above for yellow, and below that red. Achieved 20 against target 40
                            // gives 50, which is yellow.
                            if (progress >= 75){
                                tvProgress.setText(Math.round(progress)+"%");
                                progressBar.setProgress(progress);
                                indicator.setImageResource(R.drawable.ic_like);
                                tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                            }else if (progress>=50){
                                tvProgress.setText(Math.round(progress)+"%");
                                progressBar.setProgress(progress);
                                tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                            }else {
                                tvProgress.setText(Math.round(progress)+"%");
                                progressBar.setProgress(progress);
                                tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                                progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                            }
                        }else {
                            tvProgress.setText("0%");
                            progressBar.setProgress(0);
                            tvProgress.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                            progressBar.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                        }

                        // The card is added when either figure is positive, so a zero-target card
                        // with some achievement still appears, showing 0%.
                        if (targetDouble>0 || achievedDouble>0) {
                            containerLyt.addView(progressLyt);
                        }

                        break;
                    case "link":
                        OEDataRow task = new OEDataRow();
                        // Link cards require "label", "type" and "value"; getString throws without
                        // any of them.
                        task.put("name", analysisObject.getString("label"));
                        task.put("type", analysisObject.getString("type"));
                        task.put("value", analysisObject.getString("value"));
                        if (analysisObject.has("desc")) task.put("desc", analysisObject.getString("desc"));
                        if (analysisObject.has("params")) task.put("params", analysisObject.getString("params"));
                        if (analysisObject.has("icon_url")) task.put("icon_url", analysisObject.getString("icon_url"));

                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.reports_list_item, null);
                        TextView reportName = (TextView) view.findViewById(R.id.reportName);
                        TextView reportType = (TextView) view.findViewById(R.id.reportType);
                        TextView report_description = (TextView) view.findViewById(R.id.report_description);
                        ImageView reportImage = (ImageView) view.findViewById(R.id.reportImage);
                        reportName.setText(analysisObject.getString("label"));
                        reportType.setText(analysisObject.getString("type"));
                        if (analysisObject.has("desc")) {
                            report_description.setVisibility(View.VISIBLE);
                            report_description.setText(analysisObject.getString("desc"));
                        } else {
                            report_description.setVisibility(View.GONE);
                        }
                        if (analysisObject.has("icon_url")) {
                            String url = analysisObject.getString("icon_url");
                            AnalyticsFragment.DownloadImageTask downloadImageTask = new
                                    AnalyticsFragment.DownloadImageTask(reportImage);
                            // The icon loads asynchronously into reportImage after the card is
                            // already added.
                            downloadImageTask.execute(url);
                        } else {
                            reportImage.setVisibility(View.GONE);
                        }


                        // The task row carries name, type, value and the optional desc, params and
                        // icon_url to the "link" redirection.
                        CustomAnalysisPage.AddclickRedirection(view, "link", task, mContext, jcPeriodId, 0,0,null, retailer_id);
                        containerLyt.addView(view);
                        break;

                    case "donut_graph":
                        view = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                        TextView tvDonutHeading = ((TextView) view.findViewById(R.id.tvDonutHeading));
                        TextView tvDate = ((TextView) view.findViewById(R.id.tvDate));
                        LinearLayout descriptionLyt = ((LinearLayout) view.findViewById(R.id.descriptionLyt));
                        PieChart donutGraph = (PieChart) view.findViewById(R.id.mpiechart);

                        JcPeriodDB jcPeriodDb = new JcPeriodDB(mContext);
                        OEDataRow jcPeriodRow = jcPeriodDb.select(jcPeriodId);
                        // Only the first six characters of each display day are kept, with start
                        // above end. A shorter string throws StringIndexOutOfBoundsException.
                        tvDate.setText(OEDate.getDisplayDay(jcPeriodRow.getLocalDate("start_date") + " 00:00:00").substring(0,6) + "\n" + OEDate.getDisplayDay(jcPeriodRow.getLocalDate("end_date") + " 00:00:00").substring(0,6));

                        descriptionLyt.removeAllViews();
                        if (analysisObject.has("label")) tvDonutHeading.setText(analysisObject.getString("label"));

                        if (analysisObject.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), null, mContext, jcPeriodId,0,0,null, retailer_id);
                        }


                        List<OEDataRow> pieChartItems = new ArrayList<>();
                        int total = 0;
                        if (analysisObject.has("api")){
                            List<OEDataRow> row = dataMap.get(analysisObject.getString("api"));
                            JSONArray multiGridData = analysisObject.getJSONArray("data");
                            for (int filter=0;filter<multiGridData.length();filter++){
                                JSONObject filterObject = multiGridData.getJSONObject(filter);
                                if (row != null && row.size() > 0) {
                                    String value = "";
                                    // When the card names one api, values may sit under a nested
                                    // "data" object in analysis_data; otherwise they are read from
                                    // analysis_data directly.
                                    if (row.get(0).getJSON("analysis_data").has("data")){
                                        value = row.get(0).getJSON("analysis_data").getJSONObject("data").getString(filterObject.getString("key"));
                                    }else {
                                        value = row.get(0).getJSON("analysis_data").getString(filterObject.getString("key"));
                                    }


                                    String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                    String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";
                                    String value_colour = filterObject.has("value_colour") ? filterObject.getString("value_colour") : "";
                                    String indicator_colour = filterObject.has("indicator_colour") ? filterObject.getString("indicator_colour") : "";

                                    // The "total" item gives the denominator for the slices and is
                                    // not a slice itself. Its legend row is still added below.
                                    if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("total")) {
                                        total = Integer.parseInt(value);
                                    }else{
                                        OEDataRow temp = new OEDataRow();
                                        temp.put("label", label);
                                        temp.put("label_colour", label_colour);
                                        temp.put("value_colour", value_colour);
                                        temp.put("value", value);
                                        temp.put("indicator_colour", indicator_colour);
                                        pieChartItems.add(temp);
                                    }

                                    // Every item, the total included, gets a legend row.
                                    View graph_item = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                    TextView indicator_color = (TextView)graph_item.findViewById(R.id.indicator_colour);
                                    TextView tvValue = (TextView)graph_item.findViewById(R.id.tvValue);;
                                    TextView tvLabel = (TextView)graph_item.findViewById(R.id.tvLabel);;
                                    tvLabel.setText(label);
                                    tvValue.setText(value);
                                    // Color.parseColor throws IllegalArgumentException on an empty
                                    // or malformed string. Every donut item therefore needs
                                    // label_colour, value_colour and indicator_colour, or the
                                    // remaining cards are not built.
                                    tvValue.setTextColor(Color.parseColor(value_colour));
                                    tvLabel.setTextColor(Color.parseColor(label_colour));
                                    indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                    descriptionLyt.addView(graph_item);
                                }

                            }
                        }else {
                            JSONArray multiGridData = analysisObject.getJSONArray("data");
                            for (int filter=0;filter<multiGridData.length();filter++){
                                JSONObject filterObject = multiGridData.getJSONObject(filter);
                                if (filterObject.has("api")){
                                    List<OEDataRow> row = dataMap.get(filterObject.getString("api"));
                                    if (row != null && row.size() > 0) {
                                        String value = row.get(0).getJSON("analysis_data").getString(filterObject.getString("key"));


                                        String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                        String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";
                                        String value_colour = filterObject.has("value_colour") ? filterObject.getString("value_colour") : "";
                                        String indicator_colour = filterObject.has("indicator_colour") ? filterObject.getString("indicator_colour") : "";

                                        if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("total")) {
                                            total = Integer.parseInt(value);
                                        }else{
                                            OEDataRow temp = new OEDataRow();
                                            temp.put("label", label);
                                            temp.put("label_colour", label_colour);
                                            temp.put("value_colour", value_colour);
                                            temp.put("value", value);
                                            temp.put("indicator_colour", indicator_colour);
                                            pieChartItems.add(temp);
                                        }

                                        View graph_item = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                        TextView indicator_color = (TextView)graph_item.findViewById(R.id.indicator_colour);
                                        TextView tvValue = (TextView)graph_item.findViewById(R.id.tvValue);;
                                        TextView tvLabel = (TextView)graph_item.findViewById(R.id.tvLabel);;
                                        tvLabel.setText(label);
                                        tvValue.setText(value);
                                        tvValue.setTextColor(Color.parseColor(value_colour));
                                        tvLabel.setTextColor(Color.parseColor(label_colour));
                                        indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                        descriptionLyt.addView(graph_item);
                                    }



                                }

                            }

                        }



                        donutGraph.setInnerPadding(79f);
                        donutGraph.setInnerPaddingOutline(0);
                        for (OEDataRow row : pieChartItems) {
                            // Each slice is its value as a percentage of the "total" item, for
                            // example 25 of 200 gives 12.5. If no total item was found, total
                            // stays 0 and the float division gives Infinity or NaN instead of
                            // throwing.
                            float percentage = (row.getInt("value")/(float)total)*100;
                            donutGraph.addPieSlice(new PieModel(row.getString("label"), percentage, Color.parseColor(row.getString("indicator_colour"))));
                        }
                        donutGraph.startAnimation();

                        containerLyt.addView(view);
                        break;
                    case "multi_donut_graph":
                        view = layoutInflater.inflate(R.layout.analysis_donut_graph, viewGroup, false);
                        TextView tvMultiDonutHeading = ((TextView) view.findViewById(R.id.tvDonutHeading));
                        TextView tvMultiDate = ((TextView) view.findViewById(R.id.tvDate));
                        Spinner spinner = ((Spinner) view.findViewById(R.id.spinner));
                        LinearLayout layoutWeek = ((LinearLayout) view.findViewById(R.id.layoutWeek));
                        layoutWeek.setVisibility(View.VISIBLE);

                        final LinearLayout descriptionLyt2 = ((LinearLayout) view.findViewById(R.id.descriptionLyt));
                        final PieChart donutGraph2 = (PieChart) view.findViewById(R.id.mpiechart);

                        JcPeriodDB jcPeriodDb2 = new JcPeriodDB(mContext);
                        OEDataRow jcPeriodRow2 = jcPeriodDb2.select(jcPeriodId);
                        tvMultiDate.setText(OEDate.getDisplayDay(jcPeriodRow2.getLocalDate("start_date") + " 00:00:00").substring(0,6) + "\n" + OEDate.getDisplayDay(jcPeriodRow2.getLocalDate("end_date") + " 00:00:00").substring(0,6));

                        descriptionLyt2.removeAllViews();
                        if (analysisObject.has("label")) tvMultiDonutHeading.setText(analysisObject.getString("label"));

                        if (analysisObject.has("redirection")) {
                            CustomAnalysisPage.AddclickRedirection(view, analysisObject.getString("redirection"), null, mContext, jcPeriodId,0,0,null, retailer_id);
                        }

                        final JSONArray singleArray = analysisObject.getJSONArray("data");
                        // A one-element array lets the anonymous listener below replace the list,
                        // because captured locals must be effectively final.
                        final List<OEDataRow>[] multidonutData = new List[]{new ArrayList<>()};
                        String spinnerMappingKey = "";
                        String spinnerSelectedValue = "";
                        int total2 = 0;
                        final List<OEDataRow> multiGridDataRows = dataMap.get(analysisObject.getString("api"));
                        if (multiGridDataRows!=null && multiGridDataRows.size()>0 && multiGridDataRows.get(0).hasField("analysis_data")){
                            if (multiGridDataRows.get(0).getJSON("analysis_data") != null) {


                                List<SpinnerObject> listSpinnerItems = new ArrayList<>();

                                for (int filter = 0; filter < singleArray.length(); filter++) {
                                    JSONObject filterObject = singleArray.getJSONObject(filter);
                                    if (multiGridDataRows.get(0) != null) {
                                        String value = multiGridDataRows.get(0).getJSON("analysis_data").getString(filterObject.getString("key"));


                                        String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                        String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";
                                        String value_colour = filterObject.has("value_colour") ? filterObject.getString("value_colour") : "";
                                        String indicator_colour = filterObject.has("indicator_colour") ? filterObject.getString("indicator_colour") : "";

                                        // The "selection" item is not drawn. Its key names the
                                        // field that labels each spinner entry, and its value is
                                        // the one the first row holds.
                                        if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("selection")) {
                                            spinnerMappingKey = filterObject.getString("key");
                                            spinnerSelectedValue = value;
                                        } else {
                                            // Unlike donut_graph, the "total" item here is also
                                            // added as a slice and a legend row. With a total of
                                            // 200 it draws a slice of 100 percent next to the
                                            // others.
                                            if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("total")) {
                                                total2 = Integer.parseInt(value);
                                            }
                                            OEDataRow temp = new OEDataRow();
                                            temp.put("label", label);
                                            temp.put("label_colour", label_colour);
                                            temp.put("value_colour", value_colour);
                                            temp.put("value", value);
                                            temp.put("indicator_colour", indicator_colour);
                                            multidonutData[0].add(temp);

                                            View graph_item = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                            TextView indicator_color = (TextView) graph_item.findViewById(R.id.indicator_colour);
                                            TextView tvValue = (TextView) graph_item.findViewById(R.id.tvValue);
                                            TextView tvLabel = (TextView) graph_item.findViewById(R.id.tvLabel);
                                            tvLabel.setText(label);
                                            tvValue.setText(value);
                                            tvValue.setTextColor(Color.parseColor(value_colour));
                                            tvLabel.setTextColor(Color.parseColor(label_colour));
                                            indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                            descriptionLyt2.addView(graph_item);
                                        }

                                    }
                                }


                                final int[] selectionIndex = {0};
                                for (int ix = 0; ix < multiGridDataRows.size(); ix++) {
                                    // Each spinner entry is labelled by that row's value for the
                                    // selection key, with the row index as its id.
                                    listSpinnerItems.add(new SpinnerObject(ix, multiGridDataRows.get(ix).getJSON("analysis_data").getString(spinnerMappingKey)));
                                    if (spinnerSelectedValue.equals(multiGridDataRows.get(ix).getString(spinnerSelectedValue))) {
                                        selectionIndex[0] = ix;
                                    }
                                }
                                final List<SpinnerObject> finalListSpinner = listSpinnerItems;
                                final String finalSpinnerMappingKey = spinnerMappingKey;

                                ArrayAdapter<SpinnerObject> lstAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, finalListSpinner);
                                spinner.setAdapter(lstAdapter);
                                // The spinner starts on the first row unless the match above finds
                                // another index.
                                spinner.setSelection(selectionIndex[0]);


                                donutGraph2.setInnerPadding(79f);
                                donutGraph2.setInnerPaddingOutline(0);
                                // The first chart is drawn from row 0's values, whichever entry
                                // the spinner shows. The listener redraws for later picks.
                                for (OEDataRow row : multidonutData[0]) {
                                    float percentage = (row.getInt("value") / (float) total2) * 100;
                                    donutGraph2.addPieSlice(new PieModel(row.getString("label"), percentage, Color.parseColor(row.getString("indicator_colour"))));
                                }
                                donutGraph2.startAnimation();
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // Rebuild the legend and the chart from the rows matching the picked selection value
                                        descriptionLyt2.removeAllViews();
                                        donutGraph2.clearChart();
                                        multidonutData[0] = new ArrayList<>();
                                        // This local total2 hides the outer one and starts from 0
                                        // on every pick, so each redraw uses only the matched
                                        // rows' total.
                                        int total2 = 0;

                                        // Every row whose selection field equals the picked label
                                        // adds its items. If several rows match, all their items
                                        // are added and total2 comes from the last one.
                                        for (OEDataRow singleRow : multiGridDataRows) {

                                            // A JSONException stops only the current row. Items it
                                            // added before the failure stay, and later rows are
                                            // still processed.
                                            try {
                                                if (Objects.equals(finalListSpinner.get(position).getValue(), singleRow.getJSON("analysis_data").getString(finalSpinnerMappingKey))) {

                                                    for (int filter = 0; filter < singleArray.length(); filter++) {
                                                        JSONObject filterObject = singleArray.getJSONObject(filter);
                                                        String value = singleRow.getJSON("analysis_data").getString(filterObject.getString("key"));
                                                        String label = filterObject.has("label") ? filterObject.getString("label") : "";
                                                        String label_colour = filterObject.has("label_colour") ? filterObject.getString("label_colour") : "";
                                                        String value_colour = filterObject.has("value_colour") ? filterObject.getString("value_colour") : "";
                                                        String indicator_colour = filterObject.has("indicator_colour") ? filterObject.getString("indicator_colour") : "";

                                                        if (!(filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("selection"))) {

                                                            if (filterObject.has("mapping_key") && filterObject.getString("mapping_key").equals("total")) {
                                                                total2 = Integer.parseInt(value);
                                                            }
                                                            OEDataRow temp = new OEDataRow();
                                                            temp.put("label", label);
                                                            temp.put("label_colour", label_colour);
                                                            temp.put("value_colour", value_colour);
                                                            temp.put("value", value);
                                                            temp.put("indicator_colour", indicator_colour);
                                                            multidonutData[0].add(temp);

                                                            View graph_item = layoutInflater.inflate(R.layout.analysis_donut_graph_item, viewGroup, false);
                                                            TextView indicator_color = (TextView) graph_item.findViewById(R.id.indicator_colour);
                                                            TextView tvValue = (TextView) graph_item.findViewById(R.id.tvValue);
                                                            TextView tvLabel = (TextView) graph_item.findViewById(R.id.tvLabel);
                                                            tvLabel.setText(label);
                                                            tvValue.setText(value);
                                                            tvValue.setTextColor(Color.parseColor(value_colour));
                                                            tvLabel.setTextColor(Color.parseColor(label_colour));
                                                            indicator_color.getBackground().setTint(Color.parseColor(indicator_colour));
                                                            descriptionLyt2.addView(graph_item);
                                                        }


                                                    }

                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        donutGraph2.setInnerPadding(79f);
                                        donutGraph2.setInnerPaddingOutline(0);
                                        for (OEDataRow row : multidonutData[0]) {
                                            float percentage = (row.getInt("value") / (float) total2) * 100;
                                            donutGraph2.addPieSlice(new PieModel(row.getString("label"), percentage, Color.parseColor(row.getString("indicator_colour"))));
                                        }
                                        donutGraph2.startAnimation();


                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });

                                // The multi donut card is added only when its api has rows with
                                // analysis_data.
                                containerLyt.addView(view);
                            }
                        }
                        break;

                }
            }
        }

    }

    /**
     * Returns true as soon as any configured api type has no report rows for this retailer.
     * Otherwise dataMap ends up holding, per api name, that retailer's rows. An empty apis list or
     * any exception gives false; an early return or exception can leave dataMap partly filled.
     */
    private boolean checkSyncRequired() {
        try {
            ReportsDB db = new ReportsDB(mContext);
            dataMap = new HashMap<>();
            for (in.renroza.base.orm.OEDataRow row : apis) {
                // Rows come newest first by create_time, so index 0 of each list is the latest
                // report of that type.
                List<OEDataRow> dataRows = db.selectRaw("type = '" + row.getString("api") + "' and res_id = "+retailer_id, " Order by create_time desc");
                if(dataRows.size() == 0){
                    return true;
                }
                dataMap.put(row.getString("api"), dataRows);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The return_from check runs first and on its own; after it, exactly one of the branches below
     * handles navigation, tested in this order: asset partner list, notification, trax, then the
     * default.
     */
    private void navigateOnBackPress() {
        if(mainbundle.containsKey("return_from")){
            scope.main().setOnBackPressed(null, null);
        }

        if(mainbundle.containsKey("called_from_asset_partner_list")) {
            // 1 = pop back stack inclusive
            scope.main().getSupportFragmentManager().popBackStackImmediate(null, 1);
            scope.main().startChildFragment(new PartnerList(), mainbundle, false);
        }
        else if(mainbundle.containsKey("called_from_notification")) {
            scope.main().startHomeFragment();
        }
        else if(mainbundle.containsKey("called_from_trax")) {
            new AppScope(mContext).main().startChildFragment(new NewBeatScheduleRetailersList(), mainbundle, true);
        }
        else {
            // With nothing on the back stack there is no previous screen to return to, so the home
            // fragment is opened instead.
            if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
            } else {
                scope.main().startHomeFragment();
            }
        }
    }

    /**
     * A null or empty mobile only shows a toast and sends nothing. With no otp field on the row, a
     * new OTP is requested straight away; otherwise the user chooses between reusing the old OTP
     * and generating a new one.
     */
    public static void startOTPVerification(final Context mContext, final OEDataRow retailerRow){
        if(retailerRow.getString("mobile") != null && !retailerRow.getString("mobile").equalsIgnoreCase("")) {
            if(!retailerRow.hasField("otp")){
                otpAsyncCall(mContext, retailerRow);
            }
            else {
                BaseFragment.ShowAlertDialog(mContext, "OTP already sent!", "Do you want to proceed with same OTP or Generate new OTP", "New OTP", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog oeAlertDialog) {
                        otpAsyncCall(mContext, retailerRow);
                        oeAlertDialog.dismissWithAnimation();
                    }
                }, "Old OTP", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog oeAlertDialog) {
                        RetailerAdapter.showVerificationPopup(mContext, retailerRow);
                        oeAlertDialog.dismissWithAnimation();
                    }
                });
            }
        }else
            Toast.makeText(mContext, "Kindly Update the Retailer with Valid Mobile Number", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the server for a new OTP for the row's mobile, then opens the verification popup.
     * Errors in the request are only printed, so the background step returns null either way.
     */
    public static void otpAsyncCall(final Context mContext, final OEDataRow retailerRow) {
        BaseFragment.PerformAsyncTask(mContext, "Generating OTP . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    OdooSyncResponse resp = new OdooSyncResponse();
                    JSONObject object = new JSONObject();
                    object.put("mobile", retailerRow.getString("mobile"));
                    object.put("type", "Outlet Verify OTP");
                    resp = retailerDB.callMethod("generateCustomOTP", object, resp);
                    OEValues values = new OEValues();
                    values.put("otp", resp.get().result.getString("otp"));
                    // The OTP is also written into the in-memory row because the popup is given
                    // this same row object rather than a reloaded one.
                    retailerRow.put("otp", resp.get().result.getString("otp"));
                    retailerDB.update(values, retailerRow.getInt("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                RetailerAdapter.showVerificationPopup(mContext, retailerRow);
                return null;
            }
        });
    }

    /**
     * The listener for this number is started before the receiver that reacts to its broadcasts is
     * set.
     */
    private void startPhoneCallListener(String phoneNumber) {

        VirtualCallListener.startCallListening(phoneNumber);

        receiveCallBroadcast();
    }

    private void receiveCallBroadcast() {

        // The receiver is kept in callProgressReceiver as well as being handed to
        // VirtualCallListener.
        VirtualCallListener.setReceiver(callProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equalsIgnoreCase(VirtualCallListener.callStartedIntent)){
                    virtual_call_duration.setVisibility(View.VISIBLE);
                    virtual_call_status.setText("Call Status : "+VirtualCallListener.call_state);
                    virtual_call_duration.setText("Duration : 1 Secs");
                    // Only the first start broadcast sets call_start_time, so a repeated start
                    // does not reset the base that the duration is counted from.
                    if(call_start_time == 0)call_start_time = VirtualCallListener.call_start_time;
                    // A call still "not started" is treated as not answered: the not-available
                    // layout is shown and the action sequence is hidden.
                    if(VirtualCallListener.call_state.equalsIgnoreCase("not started")){
                        not_availalbe_layout.setVisibility(View.VISIBLE);
                        retailerActionSequenceLayout.setVisibility(View.GONE);
                        closeButton.setText("End Call");
                        virtual_call_not_answered.setChecked(true);
                    }
                    else{
                        not_availalbe_layout.setVisibility(View.GONE);
                        retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                        closeButton.setText(selectedVCAction + " In Progress");
                        virtualCallTypeRadioGroup.setVisibility(View.VISIBLE);
                        // An answered call sets actionType to "Completed"; this value goes into
                        // the saved temp_config snapshot.
                        actionType = "Completed";
                        virtual_call_answered.setChecked(true);
                    }
                    isVirtualCall = true;
                    refreshLayout();
                }
                else if(intent.getAction().equalsIgnoreCase(VirtualCallListener.callEndedIntent)){
                    virtual_call_status.setText("Call Status : "+VirtualCallListener.call_state);
                    call_end_time = VirtualCallListener.call_end_time;
                    closeButton.setText("End "+selectedVCAction);
                    set_reminder_layout.setVisibility(View.VISIBLE);
                    if(chk_set_reminder.isChecked()){
                        set_reminder_layout.setVisibility(View.VISIBLE);
                    }else{
                        set_reminder_layout.setVisibility(View.GONE);
                    }
                }
                else if(intent.getAction().equalsIgnoreCase(VirtualCallListener.callProgressIntent)){
                    try{
                        // Progress ticks are ignored until a start time is known and once the call
                        // state is "ended", so the shown duration stops at call end.
                        if(call_start_time!=0 && !VirtualCallListener.call_state.equalsIgnoreCase("ended")){
                            try{
                                virtual_call_duration.setText("Duration : "+OEDate.getInterval(call_start_time));
                                long cur_time = new Date().getTime();
                                // Persist the in-progress call state at most every 10 seconds
                                if(OEDate.getIntervalInSecs(last_updated_time, cur_time) > 10){
                                    // call_end_time here is the current time, so if the call is
                                    // interrupted the stored snapshot covers the call up to its
                                    // last save. last_updated_time starts at 0, so the first
                                    // progress tick after the start always saves.
                                    JSONObject object = new JSONObject();
                                    object.put("actionType", actionType);
                                    object.put("selectedVCAction", selectedVCAction);
                                    object.put("selectedMode", selectedMode);
                                    object.put("call_start_time", call_start_time);
                                    object.put("call_end_time", new Date().getTime());
                                    OEValues values = new OEValues();
                                    values.put("temp_config", object.toString());
                                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
                                    // The beat order row is marked UN_SYNCED so the snapshot is
                                    // picked up by the next upload.
                                    beatOrdersDB.updateWithMID(values, checkin_mid, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                    last_updated_time = new Date().getTime();
                                }
                            }catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds a popup to reject the retailer's verification, with reasons taken from beat activity
     * types of kind 'Retailer Rejection'. A comment is required. On OK the retailer is marked
     * unverified, checked out if checked in, synced to the server, and the screen navigates back.
     */
    private void showRejectReasonPopup(final Context context, final OEDataRow retailerRow){
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.suspend_reason_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView okButton = (TextView) popupView.findViewById(R.id.okNumButton);
        TextView cancelButton = (TextView) popupView.findViewById(R.id.cancelNumButton);
        final ModifiedSearchableSpinner spnReason = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnReason);

        List<SpinnerObject> reasonList = new ArrayList<SpinnerObject>();
        try {
            BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(context);
            for (in.renroza.base.orm.OEDataRow row : beatActivityTypeDB.selectRaw("action_type = 'Retailer Rejection'")) {
                reasonList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> reasonAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, reasonList);
        spnReason.setAdapter(reasonAdapter);

        final TextView assetName = (TextView) popupView.findViewById(R.id.asset_name);
        final TextView tvComment = (TextView) popupView.findViewById(R.id.tvComment);
        assetName.setText("Reject "+retailerRow.getString("name")+" verification");

        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-SemiBold.ttf");
        Typeface reg = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Bold.ttf");

        assetName.setTypeface(bold);
        tvComment.setTypeface(reg);
        okButton.setTypeface(bold);
        cancelButton.setTypeface(bold);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(tvComment.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(context, "Kindly enter reason for Rejection", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    OEValues retailerValues = new OEValues();
                    retailerValues.put("is_verified", false);
                    // Both branches write the same final_verification, reject_type and
                    // reject_reason. This one keeps the other keys already stored in the existing
                    // JSON.
                    if(retailerRow.hasField("verification_json")){
                        try {
                            JSONObject verificationJSON = retailerRow.getJSON("verification_json");
                            JSONObject final_verification = new JSONObject();
                            final_verification.put("by", OEUser.current(mContext).getUserId());
                            final_verification.put("date", OEDate.getLocalDay());
                            final_verification.put("verified", false);

                            verificationJSON.put("final_verification", final_verification);
                            // With no reason selected this call throws. The exception is caught
                            // just below, so the update still writes is_verified false but leaves
                            // out verification_json.
                            verificationJSON.put("reject_type", ((SpinnerObject) spnReason.getSelectedItem()).getId());
                            verificationJSON.put("reject_reason", tvComment.getText().toString());
                            retailerValues.put("verification_json", verificationJSON);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            JSONObject verificationJSON = new JSONObject();
                            JSONObject final_verification = new JSONObject();
                            final_verification.put("by", OEUser.current(mContext).getUserId());
                            final_verification.put("date", OEDate.getLocalDay());
                            final_verification.put("verified", false);

                            verificationJSON.put("final_verification", final_verification);
                            verificationJSON.put("reject_type", ((SpinnerObject) spnReason.getSelectedItem()).getId());
                            verificationJSON.put("reject_reason", tvComment.getText().toString());
                            retailerValues.put("verification_json", verificationJSON);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    RetailerDB retailerDB = new RetailerDB(context);
                    retailerDB.update(retailerValues, retailerRow.getInt("id"));

                    // Checkout runs before the server sync starts, so the sync sees the visit
                    // already closed.
                    if(isCheckedIn){
                        retailerCheckOut(false, false);
                    }
                    BaseFragment.PerformAsyncTask(context, "Rejecting "+retailerRow.getString("name")+" verification..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                RetailerService.PerformSingleRetailerSync(context, retailerRow.getInt("id"), false);
                            }catch (Exception e){
                                // Any sync failure is replaced by a fixed message that the async
                                // helper can show to the user.
                                throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            AppScope scope = new AppScope(context);
                            // Clears the dim that was applied to the main frame when the popup
                            // opened.
                            scope.main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                            navigateOnBackPress();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        // Dismissing the popup any other way, such as back or a touch outside it, also clears the
        // dim.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        AppScope scope = new AppScope(context);
        // Foreground alpha ranges from 0 to 255, so 220 dims the main frame to about 86% opacity
        // behind the popup.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing the popup is posted to the drawer layout so it runs once that view is attached
        // and can anchor a popup window.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Builds a popup to suspend the retailer, with reasons taken from beat activity types of kind
     * 'Retailer Suspend'. A null row only shows an alert. On OK a suspend activity is recorded,
     * the retailer status becomes Suspended, the retailer is checked out if checked in, and data
     * is uploaded before the screen navigates back.
     */
    private void showSuspendReasonPopup(final Context context, final OEDataRow retailerRow){
        if(retailerRow == null){
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.suspend_reason_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView okButton = (TextView) popupView.findViewById(R.id.okNumButton);
        TextView cancelButton = (TextView) popupView.findViewById(R.id.cancelNumButton);
        final ModifiedSearchableSpinner spnReason = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnReason);

        List<SpinnerObject> reasonList = new ArrayList<SpinnerObject>();
        try {
            BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(context);
            for (in.renroza.base.orm.OEDataRow row : beatActivityTypeDB.selectRaw("action_type = 'Retailer Suspend'")) {
                reasonList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> reasonAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, reasonList);
        spnReason.setAdapter(reasonAdapter);

        final TextView assetName = (TextView) popupView.findViewById(R.id.asset_name);
        final TextView tvComment = (TextView) popupView.findViewById(R.id.tvComment);
        assetName.setText("Suspend "+retailerRow.getString("name"));

        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-SemiBold.ttf");
        Typeface reg = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Bold.ttf");

        assetName.setTypeface(bold);
        tvComment.setTypeface(reg);
        okButton.setTypeface(bold);
        cancelButton.setTypeface(bold);


        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if(tvComment.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(context, "Kindly enter reason for suspending", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
                    // Passes the selected reason's value, not its id as the rejection path does,
                    // along with the current visit's plan, schedule and active visit ids.
                    beatOrdersDB.CreateBeatActivity(((SpinnerObject) spnReason.getSelectedItem()).getValue(),
                            retailer_id, beatplanid, beatscheduleid, "Retailer Suspend", 0, null,
                            null, tvComment.getText().toString(), unscheduled_visit, activeVisitID);

                    OEValues retailerValues = new OEValues();
                    retailerValues.put("status", "Suspended");
                    RetailerDB retailerDB = new RetailerDB(context);
                    retailerDB.update(retailerValues, retailerRow.getInt("id"));

                    if(isCheckedIn){
                        retailerCheckOut(false, false);
                    }
                    BaseFragment.PerformAsyncTask(context, "Suspending "+retailerRow.getString("name"), new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                // Beat activities are uploaded before the retailer sync, so the
                                // suspend activity reaches the server ahead of the retailer's new
                                // status.
                                BeatOrdersService.PerformUpload(context);
                                RetailerService.PerformSingleRetailerSync(context, retailerRow.getInt("id"), false);
                            }catch (Exception e){
                                throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            AppScope scope = new AppScope(context);
                            scope.main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                            navigateOnBackPress();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // Any failure while saving, including an empty reason list, ends here and only
                    // shows the toast; the popup stays open.
                    e.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        AppScope scope = new AppScope(context);
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    private OEDataRow mandatoryActionStatusRow;
    List<Boolean> mandatoryChecks;

    /**
     * Returns true only when the check-in was closed directly. It returns false whenever an
     * end-meeting popup or a confirmation alert takes over the checkout.
     */
    private boolean retailerCheckOut(boolean isManualCheckout, boolean refresh) {

        boolean needConfirm = true;

        if (ModulesConfig.IsInstalled("feature_configurable_retailer_action",mContext)){

            updateActionsComplete(checkActionsComplete(mContext,retailer_id,isVirtualCall));

            mandatoryChecks = new ArrayList<>();
            // Holds a single flag. confirmRetailerCheckOut reads it whenever the status map is
            // non-empty, so it is set before any checkout path runs.
            mandatoryChecks.add(mandatoryActionStatusRow.getBoolean("totalMandatoryCheck"));

            String checkOutErrorMsg = "";

            if(!mandatoryActionStatusRow.getString("errorMsg").equalsIgnoreCase("")){
                checkOutErrorMsg = "Complete all " + "mandatory actions to check out from retailer successfully.";
            }

            // Checkout counts as incomplete only if the check-in feature is on, a mandatory check
            // failed and an error message exists. Otherwise it falls through to a complete
            // checkout.
            if(ModulesConfig.IsInstalled("feature_retailer_checkin",mContext) && mandatoryChecks.contains(false) && !checkOutErrorMsg.equalsIgnoreCase("")){

                // A checkout that is not manual closes as Incomplete without asking the user.
                if (!isManualCheckout){

                    isCheckedIn = false;
                    checkoutStatus = "Incomplete";

                    if(!ModulesConfig.IsInstalled("module_visits",mContext))
                        confirmRetailerCheckOut(refresh);
                    else {
                        try {
                            showEndMeetingPopup(mContext, refresh, checkOutErrorMsg,false);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        needConfirm = false;

                    }
                }
                else {

                    if(!ModulesConfig.IsInstalled("module_visits",mContext)) {
                        // "Yes" closes the check-in anyway, then carries out whichever back or
                        // next-retailer move started the checkout.
                        ShowAlertDialog(mContext, "Actions Incomplete!", checkOutErrorMsg.concat("\n\nDo you still want to check out from the retailer?"), "Yes", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                                isCheckedIn = false;
                                checkoutStatus = "Incomplete";
                                confirmRetailerCheckOut(refresh);
                                if(onBackPressed) {
                                    navigateOnBackPress();
                                }

                                if(proceedToNext){
                                    goToNextRetailer();
                                }

                                sweetAlertDialog.dismissWithAnimation();
                            }
                        }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        // Clears the pending move to the next retailer, so
                                        // declining leaves the user on this outlet.
                                        proceedToNext = false;
                                    }
                                });
                    }
                    else{
                        try {
                            checkoutStatus = "Incomplete";
                            showEndMeetingPopup(mContext, refresh, checkOutErrorMsg,false);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    needConfirm = false;

                }

            }
            else{

                isCheckedIn = false;
                checkoutStatus = "Complete";

                if(!ModulesConfig.IsInstalled("module_visits",mContext))
                    confirmRetailerCheckOut(refresh);
                else {
                    try {
                        showEndMeetingPopup(mContext, refresh, checkOutErrorMsg,false);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    needConfirm = false;
                }
            }
        }
        else{

            isCheckedIn = false;
            checkoutStatus = "Complete";

            if(!ModulesConfig.IsInstalled("module_visits",mContext))
                confirmRetailerCheckOut(refresh);
            else {
                try {
                    showEndMeetingPopup(mContext, refresh, "",false);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                needConfirm = false;
            }
        }

        return needConfirm;
    }

    private void confirmRetailerCheckOut(boolean refresh) {

        try {
            // Closes every check-in of the current salesman that has no end time yet
            String query = "select bo.id,bo.device_time from beat_orders as bo"
                    + " left join beat_activity_type as bat on bat.id = bo.type_id"
                    + " where bo.salesman_id = "
                    + OEUser.current(mContext).getUserId()
                    + " and bat.action_type = 'Check In' and (bo.end_time IS NULL or bo.end_time='null')";
            // Matches every open check-in of the current salesman, not only this retailer. An
            // end_time stored as the text 'null' also counts as open.
            Cursor cursor = db(getActivity()).RawQuery(query);

            if (cursor.moveToFirst()) {
                do {

                    // Column 0 is the beat_orders id, and it is used as the row key below.
                    int beat_schedule_id = cursor.getInt(0);
                    String oldDate = cursor.getString(1);

                    OEDataRow row = new BeatOrdersDB(mContext).select(
                            beat_schedule_id);

                    String elapsedHoursString = "0 Mins";

                    try {
                        String checkInTime = OEDate.convertToLocalDateTime(oldDate) ;
                        String checkOutTime = OEDate.convertToLocalDateTime(OEDate.getDate()) ;

                        // Verified virtual calls measure the recorded call start and end, when
                        // positive, instead of the check-in and device times.
                        if(isVirtualCall && callMode.equalsIgnoreCase("verified")) {
                            if(call_start_time > 0)
                                checkInTime = OEDate.convertToLocalDateTime(OEDate.getDateFromMilis(call_start_time));
                            if(call_end_time > 0)
                                checkOutTime = OEDate.convertToLocalDateTime(OEDate.getDateFromMilis(call_end_time));
                        }

                        SimpleDateFormat format1 = new SimpleDateFormat(
                                OEDate.androidFormat);
                        // Duration is shown in the largest fitting unit. 45 s gives "45 Secs",
                        // 3600 s gives "60 Mins", 5400 s gives "1 Hours", 90 days gives "3Months"
                        // (with no space).
                        int seconds = (int) ((format1.parse(checkOutTime).getTime()
                                - format1.parse(checkInTime).getTime()) / 1000L);
                        int finalmins = seconds / 60;

                        if (seconds <= 60){
                            elapsedHoursString = seconds + " Secs";
                        }
                        else if (finalmins > 60) {
                            int hours = finalmins / 60;
                            if (hours > 24) {
                                int days = hours / 24;
                                if (days > 60)
                                    elapsedHoursString = days / 30
                                            + "Months";
                                else
                                    elapsedHoursString = days + " Days";
                            } else
                                elapsedHoursString = hours + " Hours";
                        } else {
                            elapsedHoursString = finalmins + " Mins";
                        }
                        // virtualCallErrorOverride is appended to, not replaced, so text builds up
                        // across rows in this loop.
                        if(VirtualCallListener.call_state.equalsIgnoreCase("not started") && callMode.equalsIgnoreCase("verified")){
                            virtualCallErrorOverride += "\n"+actionType;
                        }
                        else if(!VirtualCallListener.call_state.equalsIgnoreCase("connected") && callMode.equalsIgnoreCase("verified") && finalmins < 2){
                            if(virtualCallErrorOverride.equalsIgnoreCase("")) {
                                virtualCallErrorOverride = "Call not verified";
                                if(!VirtualCallListener.virtualCallErrorOverride.equalsIgnoreCase(""))
                                    virtualCallErrorOverride += "\n"+VirtualCallListener.virtualCallErrorOverride+"\n";
                            }
                        }
                        else if(!VirtualCallListener.virtualCallErrorOverride.equalsIgnoreCase(""))
                            virtualCallErrorOverride = VirtualCallListener.virtualCallErrorOverride+"\n";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    OEValues beatvalue = new OEValues();
                    // end_time is always the device's current time, even when call times were used
                    // for the duration.
                    beatvalue.put("end_time", OEDate.getDate());

                    // A comment_type stored on the row takes precedence over the action chosen in
                    // the fragment.
                    if(row.hasField("comment_type") && !row.getString("comment_type").equalsIgnoreCase(""))
                        selectedVCAction = row.getString("comment_type");

                    String spentTime;

                    if(isVirtualCall){
                        spentTime = virtualCallErrorOverride+"\n"+selectedVCAction+"\nCall Duration : "+elapsedHoursString;
                    }
                    else{
                        spentTime = "Spent "+elapsedHoursString;
                    }

                    String remarks = "";

                    // Lists each unfinished mandatory action in upper case, one per line. "order"
                    // is shown as the configured new-order / no-order labels. HashMap order is not
                    // fixed, so the list order may vary.
                    if(mandatoryActionsStatusMap.size() > 0) {

                        if (mandatoryChecks.contains(false)) {
                            Iterator<Map.Entry<String, Boolean>> iterator = mandatoryActionsStatusMap.entrySet().iterator();

                            remarks = "";
                            while (iterator.hasNext()) {
                                Map.Entry<String, Boolean> entry = iterator.next();
                                String action = entry.getKey();

                                if (!entry.getValue()) {
                                    if (action.equalsIgnoreCase("order")) {
                                        action = LabelConfigModel.SecondaryNewOrder + " / " + LabelConfigModel.SecondaryNoOrder;
                                    }
                                    remarks += action.toUpperCase() + "\n";
                                }

                            }
                        }
                    }

                    if(remarks.equalsIgnoreCase(""))
                        beatvalue.put("comments", spentTime);
                    else
                        beatvalue.put("comments", spentTime+"\nIncomplete Actions : "+remarks);


                    // status "0" marks an incomplete visit and "1" a complete one.
                    if(checkoutStatus.equalsIgnoreCase("incomplete"))
                        beatvalue.put("status", "0");
                    else
                        beatvalue.put("status", "1");

                    // Appends one code per checkout to the weekly indicator of every beat-plan row
                    // of this retailer. A complete physical visit adds "6", an incomplete one "1",
                    // a complete virtual call "2", and an incomplete virtual call adds nothing.
                    // For example, "16" becomes "162" after a complete call.
                    if (ModulesConfig.IsInstalled("feature_visit_indicator_v2",mContext)) {

                        List<OEDataRow> rows = new BeatPlanRetailerDB(mContext).selectRaw("retailer_id = "+retailer_id);
                        for (OEDataRow row_res : rows){
                            if (row_res.hasField("weekly_indicator")){
                                String indicator = row_res.getString("weekly_indicator");
                                if (isVirtualCall){
                                    if (!checkoutStatus.equalsIgnoreCase("incomplete")){
                                        indicator+= "2";
                                    }
                                }else {
                                    if (checkoutStatus.equalsIgnoreCase("incomplete")){
                                        indicator += "1";
                                    }else {
                                        indicator += "6";
                                    }
                                }
                                OEValues values = new OEValues();
                                values.put("weekly_indicator",indicator);
                                new BeatPlanRetailerDB(mContext).update(values,row_res.getInt("id"));
                            }
                            else{
                                // Rows without the field start from an empty indicator, so they
                                // are left holding only this visit's code.
                                String indicator = "";
                                if (isVirtualCall){
                                    if (!checkoutStatus.equalsIgnoreCase("incomplete")){
                                        indicator+= "2";
                                    }
                                }else {
                                    if (checkoutStatus.equalsIgnoreCase("incomplete")){
                                        indicator+= "1";
                                    }else {
                                        indicator+= "6";
                                    }
                                }
                                OEValues values = new OEValues();
                                values.put("weekly_indicator",indicator);
                                new BeatPlanRetailerDB(mContext).update(values,row_res.getInt("id"));
                            }
                        }
                    }

                    new BeatOrdersDB(mContext).update(beatvalue,
                            beat_schedule_id);

                    // Reset here, so any later open check-ins in this loop get no
                    // incomplete-action remarks.
                    mandatoryActionsStatusMap = new HashMap<>();


                } while (cursor.moveToNext());

            }
            cursor.close();
            // Clears the tracked outlet even when no open check-in was found.
            LocationTracker.setCheckIn(null, false);

            // Upload and reload are skipped when moving on to the next retailer, because that flow
            // handles the screen change itself.
            if (refresh && !proceedToNext) {

                PerformAsyncTask(mContext, "Checking Out . . .", new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        BeatOrdersService
                                .PerformUpload(mContext);
                        return null;
                    }
                }, new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        // Back-press and next-retailer flows already navigate, so this step only
                        // runs for a plain checkout.
                        if(!onBackPressed && !proceedToNext) {
                            if (ModulesConfig.IsInstalled("feature_automatic_check_in", mContext)) {
                                navigateOnBackPress();
                            } else {
                                LoadData(mainbundle);
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null richData resumes an existing open check-in from CheckIfAlreadyCheckedIN. A null
     * richData creates a new check-in after location checks.
     */
    private void retailerCheckIn(OEDataRow richData, Bundle bundle) {

        try {

            isCheckedIn = false;
            if(richData != null) {
                retailer_id = richData.getInt("retailer_id");
                beatplanid = richData.getInt("beat_plan_id");
                beatscheduleid =  richData.getInt("beat_schedule_id");
                territory_id = richData.getInt("territory_id");

                mainbundle.putInt("id", retailer_id);
                mainbundle.putInt("beat_plan_id", beatplanid);
                mainbundle.putInt("beat_schedule_id", beatscheduleid);
                mainbundle.putInt("territory_id", territory_id);
                // Any activity name other than "Check in" is treated as a virtual call.
                isVirtualCall = !richData.getString("checkin_type").equalsIgnoreCase("Check in");
                isCheckedIn = true;

                // Keeps an outlet already held by the tracker rather than replacing it.
                if(LocationTracker.checkedInOutlet == null) {
                    LocationTracker.setCheckIn(retailerRow, isVirtualCall);
                }

                LoadData(mainbundle);
            }
            else {
                String errorMsg = "";
                boolean errorCheckIn = false;
                int distance = 0;

                // Coordinates of exactly 0,0 are treated as an outlet with no location set.
                if ((partner_latitude == 0.0 && partner_longitude == 0.0)) {
                    errorMsg = "Outlet location not set, Kindly set location!!!";
                    errorCheckIn = true;
                } else {
                    distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                    // A negative distance means the device location is not available.
                    if(distance < 0){
                        errorMsg = "Your Location not available, kindly check GPS!!!";
                        errorCheckIn = true;
                    }
                    else if(distance > LocationTracker._CheckinDistance) {
                        errorMsg = "Too far from outlet, kindly check outlet location!!!";
                        errorCheckIn = true;
                    }
                }

                // With feature_ignore_distance, check-in goes ahead despite the error, and a
                // location change request is raised once it succeeds.
                if(errorCheckIn && !ModulesConfig.IsInstalled("feature_ignore_distance",mContext)){
                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                    return;
                }

                int createBeatCount = new BeatOrdersDB(
                        getActivity()).CreateCheckIn("Check In",
                        retailer_id, beatplanid, beatscheduleid, "Check In", 1, "Check In", "", "", unscheduled_visit,0);

                // The visit is created whether or not the check-in row was created.
                if (ModulesConfig.IsInstalled("module_visits",mContext)) {
                    createVisit(bundle);
                }

                if (createBeatCount != 0) {
                    isCheckedIn = true;
                    // A newly created check-in is always physical, never virtual.
                    LocationTracker.setCheckIn(retailerRow, false);

                    LoadData(mainbundle);

                    if (errorCheckIn)
                        raiseCRForLocation(errorMsg,distance);

                } else
                    Toast.makeText(getActivity(),
                            "Failed to Check-In, contact support team!!!",
                            Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(),
                    "Failed to Check in, Kindly check outlet location!!!",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Returns one row per open check-in of the current salesman, with keys matching those read by
     * retailerCheckIn. checkin_type holds the activity type name. On any error it returns the rows
     * gathered so far, which may be none.
     */
    private List<OEDataRow> CheckIfAlreadyCheckedIN() {

        List<OEDataRow> beats = new ArrayList<OEDataRow>();

        try {

            String query = "select bo.beat_plan_id,bo.beat_schedule_id,bo.retailer_id,bp.territory_id,bo.retailer_name,bo.id,bat.name,bo.device_time from beat_orders as bo"
                    + " left join beat_activity_type as bat on bat.id = bo.type_id"
                    + " left JOIN beat_plan as bp on bp.id = bo.beat_plan_id"
                    + " where bo.salesman_id = "
                    + OEUser.current(mContext).getUserId()
                    + " and bat.action_type = 'Check In' and (bo.end_time IS NULL or bo.end_time='null')";
            Cursor cursor = db(getActivity()).RawQuery(query);

            if (cursor.moveToFirst()) {
                do {

                    OEDataRow checkedinRetailer = new OEDataRow();
                    checkedinRetailer.put("beat_plan_id",cursor.getInt(0));
                    checkedinRetailer.put("beat_schedule_id",cursor.getInt(1));
                    checkedinRetailer.put("retailer_id",cursor.getInt(2));
                    checkedinRetailer.put("territory_id",cursor.getInt(3));
                    checkedinRetailer.put("retailer_name",cursor.getString(4));
                    checkedinRetailer.put("beat_order_id",cursor.getInt(5));
                    checkedinRetailer.put("checkin_type",cursor.getString(6));
                    checkedinRetailer.put("checkin_time",cursor.getString(7));

                    beats.add(checkedinRetailer);

                } while (cursor.moveToNext());

            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return beats;
    }

    /**
     * Entry point after a check-in location failure. The branch taken depends on phrases inside
     * titleCR, so changing those titles changes the behaviour here. barnaegDistance is used only
     * to fill the "too far" message.
     */
    void raiseCRForLocation(String titleCR,int barnaegDistance){
        // When the user's own position is unknown, there is nothing to compare against, so no
        // request is offered.
        if(titleCR.contains("Your Location not available"))
            return;

        // Nothing happens at all unless this feature module is installed.
        if(ModulesConfig.IsInstalled("feature_raise_location_cr", mContext)){
            String msgcr;
            if(titleCR.contains("Outlet location not set")){
                msgcr = "The " + LabelConfigModel.Retailer + " location is not set, do you want to set it to your current location?";
            }
            else if(titleCR.contains("Too far from outlet")){
                msgcr = "The " + LabelConfigModel.Retailer + " location is "+barnaegDistance+" Meters away, do you want to update it to your current location?";
            }
            else{
                // Any other failure title only shows a toast. No request is offered for it.
                Toast.makeText(mContext, "Checked-In from invalid location : "+titleCR, Toast.LENGTH_SHORT).show();
                return;
            }
            ShowAlertDialog(mContext,"Update Location?",msgcr, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Re-checks at the moment the user accepts. If the stored location is set and
                    // the user is now inside the check-in radius, the screen is reloaded and no
                    // request is raised. Note that getDistanceTo takes longitude first.
                    if((partner_latitude!=0 && partner_longitude!=0)&&
                            ((MainActivity.getLocationTracker().getDistanceTo(partner_longitude,partner_latitude)
                                    <LocationTracker._CheckinDistance))) {
                        LoadData(mainbundle);
                        sweetAlertDialog.dismiss();
                    }
                    else{
                        Bundle bundle1 = new Bundle();
                        bundle1.putInt("retailer_id", retailer_id);

                        JSONObject config = new JSONObject();
                        JSONArray retConfigArr = new JSONArray();
                        try {
                            // The config comes only from the first application row. It may be
                            // stored either bare or wrapped in a "config" object, and both forms
                            // are accepted.
                            List<OEDataRow> applicationRecord = new ApplicationDB(mContext).select();
                            if (applicationRecord.size() > 0) {
                                OEDataRow configRow = applicationRecord.get(0);
                                if (configRow.hasField("cr_config")) {
                                    config = new JSONObject(configRow.getString("cr_config"));
                                    if(config.has("config"))config = config.getJSONObject("config");
                                }
                            }
                            JSONArray final_config = new JSONArray();
                            // Defaults to the request type that includes an address. The module
                            // below switches it to coordinates only.
                            String reqtype = "location_with_address";
                            if(config.has("retailer")) {
                                JSONArray configarr = config.getJSONArray("retailer");
                                // The switch applies only when a "retailer" array exists. Without
                                // that array, final_config stays empty and the toast further down
                                // is shown.
                                if(ModulesConfig.IsInstalled("feature_raise_cr_without_location",mContext)){
                                    reqtype = "location_without_address";
                                }
                                for (int i1 = 0; i1 < configarr.length(); i1++) {
                                    JSONObject configEntry = configarr.getJSONObject(i1);
                                    // Entries are matched on "type" without regard to case.
                                    // Entries with no type are skipped.
                                    if(configEntry.has("type") && configEntry.getString("type").equalsIgnoreCase(reqtype))
                                        final_config.put(configEntry);
                                }

                            }
                            // Exactly one matching config entry is required. With zero or with
                            // duplicate matches, no request is created and only the support toast
                            // is shown.
                            if (final_config.length() == 1) {
                                Location bestLocation = MainActivity.getLocationTracker().getBestLocation();
                                double latitude = bestLocation.getLatitude();
                                double longitude = bestLocation.getLongitude();
                                // A best location of exactly 0,0 is treated as having no fix. In
                                // that case the user fills in the request manually through the
                                // popup.
                                if (latitude == 0 && longitude == 0) {
                                    OutletChangeRequestDB.showRequestPopupNew(mContext, "retailer",
                                            bundle1, retailerRow,final_config.getJSONObject(0));
                                } else {
                                    // Coordinates-only path: a draft request is built and stored
                                    // straight away, with no address lookup.
                                    if(reqtype.equalsIgnoreCase("location_without_address")){
                                        OEValues oeValues = new OEValues();
                                        oeValues.put("req_date", OEDate.getDate());
                                        oeValues.put("comments", "Auto Raised CR from "+LabelConfigModel.Retailer+" location deviation");
                                        oeValues.put("status", "draft");
                                        oeValues.put("request_type", "location_without_address");
                                        // The label comes from the config entry when it has one,
                                        // otherwise a fixed default is used.
                                        if(final_config.getJSONObject(0).has("label")) oeValues.put("request_label",final_config.getJSONObject(0).getString("label"));
                                        else oeValues.put("request_label","Location Without Address");
                                        oeValues.put("outlet_id", bundle1.getInt("retailer_id"));
                                        oeValues.put("partner_type", "retailer");
                                        oeValues.put("create_uid", OEUser.current(mContext).getUserId());
                                        JSONObject curValue = new JSONObject();
                                        try {
                                            // val1 holds the current stored coordinates. If the
                                            // retailer row lacks them, val1 is saved as an empty
                                            // JSON object, "{}".
                                            if (retailerRow.hasField("partner_latitude") && retailerRow.hasField("partner_longitude")) {
                                                curValue.put("latitude", retailerRow.getString("partner_latitude"));
                                                curValue.put("longitude", retailerRow.getString("partner_longitude"));
                                            }
                                            oeValues.put("val1", curValue.toString());
                                            JSONObject newValue = new JSONObject();
                                            newValue.put("latitude", latitude);
                                            newValue.put("longitude", longitude);
                                            // val2 holds the newly observed coordinates.
                                            oeValues.put("val2", newValue.toString());
                                            Bundle arguments = new Bundle();
                                            arguments.putInt("retailer_id", retailer_id);
                                            OutletChangeRequestDB.createRequestRecord(mContext, oeValues,final_config.getJSONObject(0),bundle1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else if(reqtype.equalsIgnoreCase("location_with_address")){
                                        // Single-element arrays let the anonymous callables below
                                        // write results that remain visible to one another,
                                        // because captured locals must be effectively final.
                                        final AddressSD address[] = new AddressSD[1];
                                        String state[] = new String[]{null};
                                        String country[] = new String[]{null};
                                        String areaName[] = new String[]{null}, zoneName[] = new String[]{null}, city[] = new String[]{null};
                                        String pincode[] = new String[]{null}, street1[] = new String[]{""}, street2[] = new String[]{""};

                                        // The first callable looks up the address. On failure it
                                        // leaves address[0] null and returns the error message.
                                        // The second callable relies on address[0] as left by the
                                        // first.
                                        BaseFragment.PerformAsyncTask(mContext, "Fetching address . . .", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                try {
                                                    address[0] = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);
                                                } catch (Exception ex) {
                                                    address[0] = null;
                                                    return ex.getMessage();
                                                }
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // With no address, the request falls back to the
                                                // manual popup instead of being saved with empty
                                                // fields.
                                                if (address[0] != null) {
                                                    try {
                                                        state[0] = address[0].state;
                                                        country[0] = address[0].country;
                                                        city[0] = address[0].city;
                                                        zoneName[0] = address[0].zone;
                                                        areaName[0] = address[0].area;
                                                        pincode[0] = address[0].pincode;
                                                        street1[0] = address[0].street1;
                                                        street2[0] = address[0].street2;
                                                        OEValues oeValues = new OEValues();
                                                        oeValues.put("req_date", OEDate.getDate());
                                                        oeValues.put("comments", "Auto Raised CR from "+LabelConfigModel.Retailer+" location deviation");
                                                        oeValues.put("status", "draft");
                                                        oeValues.put("request_type", "location_with_address");
                                                        if(final_config.getJSONObject(0).has("label")) oeValues.put("request_label",final_config.getJSONObject(0).getString("label"));
                                                        else oeValues.put("request_label","Location With Address");
                                                        oeValues.put("outlet_id", bundle1.getInt("retailer_id"));
                                                        oeValues.put("partner_type", "retailer");
                                                        oeValues.put("create_uid", OEUser.current(mContext).getUserId());
                                                        JSONObject curValue = new JSONObject();
                                                        try {

                                                            // Address fields of the old value are only recorded
                                                            // when the retailer has coordinates, so val1 may be
                                                            // "{}" here as well.
                                                            if (retailerRow.hasField("partner_latitude") && retailerRow.hasField("partner_longitude")) {
                                                                curValue.put("latitude", retailerRow.getString("partner_latitude"));
                                                                curValue.put("longitude", retailerRow.getString("partner_longitude"));
                                                                curValue.put("city", retailerRow.getString("city"));
                                                                curValue.put("zip", retailerRow.getString("zip"));
                                                                curValue.put("street1", retailerRow.getString("street"));
                                                                curValue.put("street2", retailerRow.getString("street2"));
                                                                if (retailerRow.hasField("area_id")) {
                                                                    // The area name is resolved through the ResAreaDB
                                                                    // table by id. The zone and state names are resolved
                                                                    // by browsing the related record.
                                                                    OEDataRow countryRecord = new ResAreaDB(mContext).select(retailerRow.getM2ORecord("area_id").getID());
                                                                    if (countryRecord != null)
                                                                        curValue.put("area", countryRecord.getString("name"));
                                                                }
                                                                if (retailerRow.hasField("zone_id")) {
                                                                    OEDataRow zoneRecord = retailerRow.getM2ORecord("zone_id").browse();
                                                                    if (zoneRecord != null)
                                                                        curValue.put("zone", zoneRecord.getString("name"));
                                                                }
                                                                if (retailerRow.hasField("state_id")) {
                                                                    curValue.put("state", retailerRow.getM2ORecord("state_id").browse().getString("name"));
                                                                }
                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        } catch (Exception e) {
                                                            // Non-JSON failures, such as a failed lookup, are
                                                            // rethrown. The outer catch then opens the manual
                                                            // popup, so no half-built request is saved.
                                                            throw new RuntimeException(e);
                                                        }
                                                        oeValues.put("val1", curValue.toString());
                                                        JSONObject loc = new JSONObject();
                                                        try {
                                                            // org.json removes a key when it is given a null
                                                            // value. Address parts the lookup did not return are
                                                            // therefore left out of val2 rather than stored as
                                                            // null.
                                                            loc.put("latitude", latitude);
                                                            loc.put("longitude", longitude);
                                                            loc.put("area", areaName[0]);
                                                            loc.put("zone", zoneName[0]);
                                                            loc.put("state", state[0]);
                                                            loc.put("city", city[0]);
                                                            loc.put("zip", pincode[0]);
                                                            loc.put("street1", street1[0]);
                                                            loc.put("street2", street2[0]);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        oeValues.put("val2", loc.toString());
                                                        Bundle arguments = new Bundle();
                                                        arguments.putInt("retailer_id", retailer_id);
                                                        OutletChangeRequestDB.createRequestRecord(mContext, oeValues,final_config.getJSONObject(0),bundle1);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        // Any failure while building or saving the request
                                                        // leads the user to the manual popup instead.
                                                        OutletChangeRequestDB.showRequestPopupNew(mContext, "retailer",
                                                                bundle1, retailerRow,final_config.getJSONObject(0));
                                                    }
                                                } else
                                                    OutletChangeRequestDB.showRequestPopupNew(mContext, "retailer",
                                                            bundle1, retailerRow,final_config.getJSONObject(0));

                                                return null;
                                            }
                                        });
                                    }
                                }
                            } else {
                                Toast.makeText(mContext, "Change request config not available. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                            }
                            // The confirmation is closed once the request has been started, while
                            // the address lookup may still be running. If an exception is thrown
                            // earlier in the block, the dialog stays open and the error is only
                            // printed.
                            sweetAlertDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }

    /**
     * Reloads the screen for the broadcasts listed here. A checkout broadcast counts only while
     * this screen is checked in.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // Every condition calls requireNonNull on the extras, so a broadcast without extras throws
        // a NullPointerException here instead of being ignored.
        if((Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_cancelled"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("completed") && intent.getExtras().getString("completed").equals("main_sync"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_updated"))
                ||(Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("task_updated"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("change_request_updated"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("schedule_created"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("meet_created"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("request_finished"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("retailer_sync")) ||
                (Objects.requireNonNull(intent.getExtras()).containsKey("checkout_complete") && isCheckedIn)
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("retailer_downloaded"))) {
            // A failed reload is printed and swallowed, so the broadcast receiver never throws
            // from this call.
            try {
                LoadData(mainbundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Verification requires the verify feature module. A retailer with no location set (both
     * coordinates 0) is sent to set one first.
     */
    void checkUserForVerification() {
        if (ModulesConfig.IsInstalled("feature_verify_retailer", getActivity())) {
            if (partner_latitude == 0 && partner_longitude == 0) {
                BaseFragment.ShowCustomAlertDialog(mContext, "Retailer Location Not Set",
                        "Kindly set retailer location before verifying . . .", "Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle fragment16Bundle = new Bundle();
                                fragment16Bundle.putInt("id", retailer_id);
                                // Beat plan and schedule ids are passed on only when they are set.
                                // A value of 0 means none.
                                if (beatplanid != 0) {
                                    fragment16Bundle.putInt("beat_plan_id", beatplanid);
                                }
                                if (beatscheduleid != 0) {
                                    fragment16Bundle.putInt("beat_schedule_id", beatscheduleid);
                                }
                                new AppScope(mContext).main().startChildFragment(new RetailerStage3(), fragment16Bundle, true);
                            }
                        }, "Cancel", null);
            } else {
                showVerificationAlert();
            }
        } else {
            new SweetAlertDialog(getActivity(), 3).setTitleText("Oops...").setContentText("You Are Not Authorized To Verify Retailer...").show();
        }
    }

    public void showVerificationAlert() {
        // Unless verification without a visit is allowed, the user has to be near the retailer.
        if(!ModulesConfig.IsInstalled("feature_verify_without_visit",getActivity())){
            int distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
            // A negative distance means the current position could not be obtained.
            if (distance < 0) {
                ShowAlertDialog(mContext, "Cannot Verify", "Cannot verify retailer, failed to fetch your current location, Check if GPS location is turned on.");
                return;
            } else if (distance > 500) {
                ShowAlertDialog(mContext, "Cannot Verify", "Cannot verify retailer,you are too far from the retailer location");
                return;
            }
        }

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so the user has to answer Yes or No explicitly.
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Retailer Verification");
        alertDialog.setMessage("Are you sure you want to verify the Retailer?");
        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        @SuppressWarnings("unused") int which) {
                        verifyRetailer();
                        dialog.dismiss();
                    }
                });
        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        @SuppressWarnings("unused") int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Marks the retailer verified in the background only if the row has an id and that id still
     * exists locally. The retailer is then synced, and the screen is reloaded from mainbundle.
     */
    void verifyRetailer() {
        PerformAsyncTask(getActivity(), "Verifying . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (retailerRow.hasField("id")) {
                    RetailerDB rdb = new RetailerDB(getActivity());
                    OEDataRow shop = rdb.select(retailerRow.getInt("id").intValue());
                    if (shop != null) {
                        OEValues vals = new OEValues();
                        vals.put("is_verified", true);
                        db(getActivity()).update(vals, retailerRow.getInt("id").intValue());

                        RetailerService.PerformSingleRetailerSync(getActivity(), retailerRow.getInt("id"), false);
                        requestRetailerSync();
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                 LoadData(mainbundle);
                return null;
            }
        });
    }

    private void requestRetailerSync() {
        new DoRetailerSync(getActivity(), retailerRow, this).execute();
    }

    /**
     * The retailer's active assets, newest first, as the asset card lists them.
     */
    public static List<OEDataRow> getAssetData(Context context, int retailer_id) {
        try {
            return new PartnerAssetDB(context).select("active = 'true' and partner_id = ?", new String[]{"" + retailer_id}, null, null, "id DESC");
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Opens the stock list as a child fragment, passing the current beat, schedule, retailer and
     * territory ids and the unscheduled flag.
     */
    public void UpdateRetailerStock() {
        Bundle bun=new Bundle();
        bun.putInt("beat_plan_id",beatplanid);
        bun.putInt("retailer_id",retailer_id);
        bun.putInt("beat_schedule_id",beatscheduleid);
        bun.putInt("territory_id",territory_id);
        bun.putBoolean("unscheduled_visit",unscheduled_visit);
        new AppScope(mContext).main().startChildFragment(new RetailerProductStockList(), bun, true);
    }

    /**
     * Builds one button per virtual-call mode from the application's virtual_config. Tapping a
     * button creates the check-in and switches the screen into virtual-call mode.
     */
    private void showVCModePopup(Bundle vBundle) {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.vc_mode_selection_popup, null);
        LinearLayout layout_vc_modes = (LinearLayout)popupView.findViewById(R.id.virtualCallModes);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        JSONObject vcConfig = new JSONObject();
        try
        {
            ApplicationDB appdb = new ApplicationDB(mContext);
            // Only the first application row is used. If the table is empty, get(0) throws, is
            // caught here, and vcConfig stays empty.
            OEDataRow appRow = appdb.select().get(0);
            if (appRow.hasField("virtual_config"))
                vcConfig = new JSONObject(appRow.getString("virtual_config"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // If the config could not be read, vcConfig is still the empty object, so getJSONArray
        // throws a JSONException. No mode buttons are added, yet the popup is still dimmed and
        // shown below.
        try {
            JSONArray vcArray = vcConfig.getJSONArray("virtual_call");
            for(int i = 0; i < vcArray.length(); i++)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout_vc_mode_item = (LinearLayout)inflater.inflate(R.layout.vc_mode_selection_item, null);
                JSONObject item = vcArray.getJSONObject(i);
                // Each array entry is read as a one-key object whose key is the button label and
                // whose value is the mode tag. For example, {"Call": "verified"} gives a button
                // labelled "Call" tagged "verified". Only the first key of an entry is used.
                String modeKey = item.keys().next();
                String mode = item.getString(item.keys().next());

                Button vcMode = (Button) layout_vc_mode_item.findViewById(R.id.vcMode);
                vcMode.setText(modeKey);
                vcMode.setTag(mode);


                // Verified modes are shown green and every other mode blue.
                if(mode.equalsIgnoreCase("verified"))
                {
                    vcMode.setBackgroundResource(R.drawable.green_rounded);
                }
                else
                {
                    vcMode.setBackgroundResource(R.drawable.blue_rounded_corner_bg);
                }

                vcMode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if(vcMode.getTag().toString().equalsIgnoreCase("verified")){
                            // An empty number stops a verified call before any check-in is
                            // created.
                            if (phone_number.equalsIgnoreCase("")) {
                                ShowAlertDialog(mContext, "Invalid Number", "No Phone number configured to perform call.");
                                return;
                            } else {

                                // Without READ_CALL_LOG the permission is requested with request
                                // code 10 and the tap ends here, before any check-in. The user has
                                // to tap the mode again after granting.
                                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                                    final String[] permission = new String[]{Manifest.permission.READ_CALL_LOG};
                                    ActivityCompat.requestPermissions( new AppScope(mContext).main(),permission, 10);
                                    Toast.makeText(mContext, "Kindly grant phone call permission to proceed . . .", Toast.LENGTH_SHORT).show();
                                    return;
                                }


                                callMode ="verified";
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call, so no CALL_PHONE permission is needed.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
                                startActivity(intent);
                            }
                        }

                        selectedMode = vcMode.getTag().toString();
                        selectedVCAction = vcMode.getText().toString();


                        // Starts each call with "not answered" selected until the user changes it.
                        virtual_call_not_answered.setChecked(true);


                        // The flag is false only when checkoutStatus is "incomplete" in any letter
                        // case, and true for every other status.
                        boolean unchecked_flag = checkoutStatus.equalsIgnoreCase("incomplete")?false:true;

                        // Do Checkin
                        if (selectedMode.equalsIgnoreCase("verified")) {
                            actionType = "Verified Virtual Call";
                        } else {
                            actionType = "Unverified Virtual Call";
                        }

                        try {
                            JSONObject callObj = new JSONObject();
                            callObj.put("actionType",actionType);
                            callObj.put("selectedVCAction",selectedVCAction);
                            callObj.put("selectedMode",selectedMode);
                            callObj.put("call_start_time",call_start_time);
                            callObj.put("call_end_time",call_end_time);



                            BeatOrdersDB db = new BeatOrdersDB(getActivity());
                            // A return value of 0 is treated as a failed check-in. The unchecked
                            // flag is stored as 1 or 0, and the serialized callObj is passed as
                            // call details.
                            int checkinID = db.CreateCheckIn(actionType, retailer_id, beatplanid, beatscheduleid, "Check In", unchecked_flag ? 1 : 0, selectedVCAction, actionType, callObj.toString(), unscheduled_visit, 0);

                            if (checkinID != 0) {
                                // A visit record is created only when the visits module is
                                // installed.
                                if(ModulesConfig.IsInstalled("module_visits",mContext))
                                    createVisit(vBundle);

                                // For a verified call, the phone listener tracks the call's state.
                                // For an unverified call, the start time is simply stamped at
                                // check-in.
                                if (selectedMode.equalsIgnoreCase("verified")) {
                                    call_status_layout.setVisibility(View.VISIBLE);
                                   startPhoneCallListener(phone_number);


                                } else
                                    call_start_time = new Date().getTime();


                                // The check-in row's mid is kept in checkin_mid for use after
                                // check-in.
                                OEDataRow chkinRow = db.select(checkinID);
                                checkin_mid = chkinRow.getString("mid");

                                last_updated_time = (new Date()).getTime();

                                isCheckedIn = true;
                                // Tells the location tracker that this retailer is now checked in.
                                LocationTracker.setCheckIn(retailerRow, true);
                                isVirtualCall = true;
                                LoadData(mainbundle);
                            } else {
                                Toast.makeText(getActivity(), "Failed to Check-In, contact support team!!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        virtualCallTypeRadioGroup.setVisibility(View.VISIBLE);
                        not_availalbe_layout.setVisibility(View.GONE);
                        retailerActionSequenceLayout.setVisibility(View.VISIBLE);

                        relVirtualCall.setVisibility(View.GONE);
                        relCheckIn.setVisibility(View.GONE);
                        chk_set_reminder.setVisibility(View.VISIBLE);
                        end_virtual_call.setVisibility(View.VISIBLE);

                        // Resets the outcome to "Completed". The not-answered branches below then
                        // replace it with a chosen reason.
                        actionType = "Completed";

                        if(selectedMode.equalsIgnoreCase("verified")){
                            call_status_layout.setVisibility(View.VISIBLE);
                            // call_state is read once here, so this label shows the state at the
                            // moment of the tap.
                            virtual_call_status.setText("Call Status : " + VirtualCallListener.call_state);
                        } else{
                            call_status_layout.setVisibility(View.GONE);
                        }

                        chk_set_reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {

                                if(isChecked) {
                                    set_reminder_layout.setVisibility(View.VISIBLE);
                                }else {
                                    set_reminder_layout.setVisibility(View.GONE);
                                }
                            }
                        });

                        // if virtual call then allow user to modify his/her status of the call
                        if(isVirtualCall && selectedMode.equalsIgnoreCase("verified")){
                            // While the listener still reports "not started", the reason picker is
                            // shown and the answered/not-answered choice is hidden.
                            if(VirtualCallListener.call_state.equalsIgnoreCase("not started")){
                                not_availalbe_layout.setVisibility(View.VISIBLE);
                                retailerActionSequenceLayout.setVisibility(View.GONE);


                                List<SpinnerObject> reasonObjects = new ArrayList<SpinnerObject>();
                                try {

                                    reasonObjects.clear();
                                    BeatActivityTypeDB db = new BeatActivityTypeDB(mContext);
                                    List<OEDataRow> reasons;

                                    reasons = db.selectRaw("action_type = 'Virtual Call'");

                                    // "completed" is dropped case-insensitively, so the
                                    // not-answered reasons never include the answered outcome.
                                    for (OEDataRow reason : reasons) {
                                        if (!reason.getString("name").equalsIgnoreCase("completed"))
                                            reasonObjects.add(new SpinnerObject(reason.getInt("id"), reason.getString("name")));
                                    }

                                    ArrayAdapter<SpinnerObject> reasonsAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonObjects);
                                    activity_type_spinner.setAdapter(reasonsAdapter);
                                    // Keeps actionType matching the first spinner entry before any
                                    // selection callback fires. If no reasons remain after
                                    // filtering, get(0) throws, the catch swallows it, and
                                    // actionType stays "Completed".
                                    actionType = reasonObjects.get(0).getValue();

                                    activity_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                                            actionType = reasonObjects.get(pos).getValue();

                                        }
                                        public void onNothingSelected(AdapterView<?> adapter) {}
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                virtualCallTypeRadioGroup.setVisibility(View.GONE);
                            } else {
                                virtualCallTypeRadioGroup.setVisibility(View.VISIBLE);
                            }
                        }

                        // Virtual Call user action selection
                        virtualCallTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId)
                            {
                                // Choosing "answered" goes back to the action sequence with
                                // outcome "Completed". Choosing "not answered" rebuilds the reason
                                // list the same way as above.
                                if (checkedId == R.id.virtual_call_answered)
                                {
                                    not_availalbe_layout.setVisibility(View.GONE);
                                    retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                                    isVirtualCall = true;
                                    actionType = "Completed";
                                    refreshLayout();
                                }
                                else if (checkedId == R.id.virtual_call_not_answered)
                                {
                                    not_availalbe_layout.setVisibility(View.VISIBLE);
                                    retailerActionSequenceLayout.setVisibility(View.GONE);

                                    List<SpinnerObject> reasonObjects = new ArrayList<SpinnerObject>();
                                    try {

                                        reasonObjects.clear();
                                        BeatActivityTypeDB db = new BeatActivityTypeDB(mContext);
                                        List<OEDataRow> reasons;

                                        reasons = db.selectRaw("action_type = 'Virtual Call'");

                                        for (OEDataRow reason : reasons) {
                                            if (!reason.getString("name").equalsIgnoreCase("completed"))
                                                reasonObjects.add(new SpinnerObject(reason.getInt("id"), reason.getString("name")));
                                        }

                                        ArrayAdapter<SpinnerObject> reasonsAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonObjects);
                                        activity_type_spinner.setAdapter(reasonsAdapter);
                                        actionType = reasonObjects.get(0).getValue();

                                        activity_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                                                actionType = reasonObjects.get(pos).getValue();

                                            }
                                            public void onNothingSelected(AdapterView<?> adapter) {}
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                        // The popup closes after any mode is handled, including a failed check-in.
                        popupWindow.dismiss();
                    }
                });

                layout_vc_modes.addView(layout_vc_mode_item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Outside touches close the popup, and focus lets it receive the back key.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Every dismissal, whether by tap, outside touch or back, clears the dim set below.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Remove dimming effect
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

        final MainActivity main = new AppScope(getActivity()).main();
        // Apply dimming effect
        main.mainframe.getForeground().setAlpha(220);

        // Show vertically centered over the drawer layout
        main.mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    RelativeLayout layoutPAN;
    private LinearLayout layoutScheme;
    RelativeLayout layoutTAN;
    RelativeLayout layoutTax;
    TextView legalName;
    private LinearLayout mapDistLayout;
    private LinearLayout mappedDistributors;
    private View marketIntelligenceCard;
    private View meetCard;
    private LinearLayout meetsDetailLayout;
    private View multiBillSchemesCard;
    /**
     * Detail sections that are made visible only when their card is placed.
     */
    private LinearLayout orderDetailLayout;
    private View ordersCard;
    private LinearLayout otherDetailsDataLayout;
    LinearLayout overdueLimitLayout;
    TextView overdueLimitValue;
    private TextView panNumber;
    LinearLayout parentLayout;
    TextView parentOutlet;
    RelativeLayout paymentLyt;
    private View planogramCard;
    private LinearLayout planogramDetailLayout;
    private View primaryOrderCard;
    private LinearLayout primaryOrderDetailLayout;
    private View purchaseOrderCard;
    private LinearLayout purchaseOrderDetailLayout;
    TextView regDate;
    private RelativeLayout relAsset;
    private RelativeLayout relBTL;
    private RelativeLayout relComplaint;
    private RelativeLayout relDemoAsset;
    private RelativeLayout relDemos;
    private RelativeLayout relMerchandise;
    private RelativeLayout relPayment;
    private RelativeLayout relProfiling;
    private RelativeLayout relScheme;
    private RelativeLayout relShelf;
    private RelativeLayout relStock;
    private RelativeLayout relTo;
    private RelativeLayout relkyc;
    private View requestCard;
    private LinearLayout requestDetailLayout;
    TextView retailerIDTv;
    TextView retailerIDValue;
    private View rewardsCard;
    private LinearLayout rewardsDetailLayout;
    private View schemesCard;
    private View shelfAnalysisCard;
    private LinearLayout shelfDetailLayout;
    private LinearLayout shippingAddressLayout;
    private LinearLayout shippingAddresses;
    private View stockAuditCard;
    private LinearLayout stockAuditDetailsLayout;
    private View stockAvailCard;
    private LinearLayout stockAvailDetailLayout;
    private LinearLayout stockDetailLayout;
    LinearLayout stockLayout;
    private View stocksCard;
    private TextView tan;
    private View tasksCard;
    RelativeLayout tasksDetailLayout;
    LinearLayout tdsLayout;
    TextView tdsText;
    TextView tdsValue;
    private View tertiaryOrderCard;
    private LinearLayout toDetailLayout;
    private TextView upiID;

    private void RenderPage() {

        loadRetailer();

        // The label follows the section's current visibility, so it matches whatever state the
        // layout starts in.
        if(contactLayout.getVisibility() == View.GONE){
            contactView.setText("Show More");
        } else {
            contactView.setText("Show Less");
        }

        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After every tap the label names the action the next tap will perform.
                if(contactLayout.getVisibility() == View.GONE){
                    contactLayout.setVisibility(View.VISIBLE);
                    contactView.setText("Show Less");
                } else {
                    contactLayout.setVisibility(View.GONE);
                    contactView.setText("Show More");
                }
            }
        });

        // The code is shown only when the simple-UI feature is on and the row has a code.
        // Otherwise the numeric id is shown even with the feature on.
        if(ModulesConfig.IsInstalled("feature_retailer_simple_ui",mContext) && retailerRow.hasField("code")){
            retailerIDTv.setText("Retailer Code : ");
            retailerIDValue.setText(retailerRow.getString("code"));
        } else {
            retailerIDTv.setText("Retailer ID : ");
            retailerIDValue.setText(retailerRow.getString("id"));
        }

        // A zero or absent tax_source hides the row. The sign picks the label and is kept in the
        // printed value. Example: 1.0 shows "TCS : 1.0 %", and -2.0 shows "TDS : -2.0 %".
        if(retailerRow.hasField("tax_source") && retailerRow.getDouble("tax_source")!=0){
            tdsLayout.setVisibility(View.VISIBLE);

            if(retailerRow.getDouble("tax_source")>0){
                tdsText.setText("TCS : ");
            } else {
                tdsText.setText("TDS : ");
            }

            tdsValue.setText(retailerRow.getDouble("tax_source")+" %");
        } else {
            tdsLayout.setVisibility(View.GONE);
        }

        // Expand/collapse pattern for every card: opening reloads the data each time, and closing
        // only hides it.
        ordersCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderDetailLayout.getVisibility() == View.GONE) {
                    orderDetailLayout.setVisibility(View.VISIBLE);
                    loadOrders();
                } else {
                    orderDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Show Invoices Details
        invoiceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (invoiceDetailLayout.getVisibility() == View.GONE) {
                    invoiceDetailLayout.setVisibility(View.VISIBLE);
                    loadInvoices();
                } else {
                    invoiceDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Detail sections start collapsed so the first tap on each card both shows and loads it.
        rewardsDetailLayout.setVisibility(View.GONE);
        shelfDetailLayout.setVisibility(View.GONE);
        assetDetailLayout.setVisibility(View.GONE);
        layoutKyc.setVisibility(View.GONE);
        layoutIntelligence.setVisibility(View.GONE);
        activitiesDetailLayout.setVisibility(View.GONE);
        complaintsDetailLayout.setVisibility(View.GONE);
        planogramDetailLayout.setVisibility(View.GONE);
        primaryOrderDetailLayout.setVisibility(View.GONE);
        purchaseOrderDetailLayout.setVisibility(View.GONE);
        stockDetailLayout.setVisibility(View.GONE);
        requestDetailLayout.setVisibility(View.GONE);
        toDetailLayout.setVisibility(View.GONE);
        demoDetailLayout.setVisibility(View.GONE);


        stockAvailDetailLayout.setVisibility(View.GONE);

        // The retailer's own has_purchase_order wins over its retailer type's flag. If neither
        // field exists, or the feature is off, allowPurchaseOrder keeps whatever value it already
        // had.
        if (ModulesConfig.IsInstalled("feature_purchase_order",mContext)) {
            if (retailerRow.hasField("has_purchase_order")) {
                allowPurchaseOrder = retailerRow.getBoolean("has_purchase_order");
            } else if (retailerRow.hasField("retailer_type")) {
                allowPurchaseOrder =  retailerRow.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order");
            }
        }

        // Show e-invoice and Trax status
        if (retailerRow.getBoolean("has_einvoice")) {
            hasEInvoice.setText("Available");
        } else {
            // Both the value and its row are hidden, so no empty label is left.
            hasEInvoice.setVisibility(View.GONE);
            has_einvoice_layout.setVisibility(View.GONE);
        }

        // "No" is set before the row is hidden, so the text is correct if the row is shown again
        // elsewhere.
        if (traxOutlet) {
            hasTraxOutlet.setText("Yes");
        } else {
            hasTraxOutlet.setText("No");
            is_trax_layout.setVisibility(View.GONE);
        }



        try {

            // retailer_id is an int concatenated into the filter. Child contacts of type 'invoice'
            // fill the billing list, and those of type 'delivery' fill the shipping list.
            List<OEDataRow> billingAddressArr = new ContactDB(mContext).selectRaw("parent_id = " + retailer_id+ " and type = 'invoice'");
            List<OEDataRow> shippingAddressArr = new ContactDB(mContext).selectRaw("parent_id = " + retailer_id+ " and type = 'delivery'");

            if (billingAddressArr.size() > 0) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                // The container is cleared before refilling so a second render does not duplicate
                // address rows.
                billingAddresses.removeAllViews();

                for (OEDataRow address : billingAddressArr) {
                    // Inflated with a null parent, so the XML layout params are dropped and the
                    // rows get explicit params before being added.
                    RelativeLayout addressRow = (RelativeLayout) ((LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.address_list_item, null);

                    TextView partnerNameView = (TextView) addressRow.findViewById(R.id.partnerName);
                    TextView partnerCodeView = (TextView) addressRow.findViewById(R.id.partnerCode);
                    TextView partnerContactView = (TextView) addressRow.findViewById(R.id.partnerContact);
                    TextView addressView = (TextView) addressRow.findViewById(R.id.address);
                    TextView partnerEmailView = (TextView) addressRow.findViewById(R.id.partnerEmail);

                    ImageView sync_status = (ImageView) addressRow.findViewById(R.id.sync_status);
                    ImageView verify_status = (ImageView) addressRow.findViewById(R.id.verify_status);
                    ImageView edit_contact = (ImageView) addressRow.findViewById(R.id.edit_contact);

                    partnerNameView.setText(address.getString("name"));

                    // Mobile is preferred over phone, and the placeholder text is used when
                    // neither qualifies.
                    if(address.hasField("mobile") && address.getString("mobile")!=null && retailerRow.getString("mobile")!="") {
                        partnerContactView.setText(address.getString("mobile"));
                    } else if(address.hasField("phone") && address.getString("phone")!=null && retailerRow.getString("phone")!="") {
                        partnerContactView.setText(address.getString("phone"));
                    } else {
                        partnerContactView.setText("Contact : Not Set");
                    }

                    if(address.hasField("email")){
                        partnerEmailView.setVisibility(View.VISIBLE);
                        partnerEmailView.setText(address.getString("email"));
                    } else {
                        partnerEmailView.setVisibility(View.GONE);
                    }

                    if (feature_contact_edit) {
                        edit_contact.setVisibility(View.VISIBLE);

                        // The listener captures this row's address, so each edit icon opens the
                        // popup for its own contact id in update mode.
                        edit_contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAddAddressPopup(mContext, address.getInt("id"), "invoice", "update");
                            }
                        });
                    } else {
                        edit_contact.setVisibility(View.GONE);
                    }

                    if (address.hasField("code")) {
                        partnerCodeView.setVisibility(View.VISIBLE);
                        partnerCodeView.setText(address.getString("code"));
                    } else {
                        partnerCodeView.setVisibility(View.GONE);
                    }

                    sync_status.setVisibility(View.VISIBLE);

                    // Indicator priority: an error_status containing "error" shows red and wins
                    // over the sync state. An unsynced row shows green when its id is negative and
                    // yellow otherwise. Any other row hides the icon.
                    if(address.hasField("error_status") && address.getString("error_status").contains("error")){
                        sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    } else if(address.hasField("sync_status") && address.getInt("sync_status")==OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()){
                        if(address.getInt("id")<0) {
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        } else {
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                        }
                    } else {
                        sync_status.setVisibility(View.GONE);
                    }

                    if(address.getBoolean("is_verified")){
                        verify_status.setVisibility(View.VISIBLE);
                    } else {
                        verify_status.setVisibility(View.GONE);
                    }

                    // Each present field adds one line ending in "\n". Example: street "MG Road"
                    // and city "Pune" give "MG Road\nPune\n", trailing newline included.
                    String completeAddress = "";

                    if(address.hasField("street")) {
                        completeAddress += address.getString("street")+"\n";
                    }

                    if (address.hasField("street2")){
                        completeAddress += address.getString("street2") + "\n";
                    }

                    if(address.hasField("city")){
                        completeAddress += address.getString("city")+"\n";
                    }

                    if (address.hasField("zip")) {
                        completeAddress += address.getString("zip") + "\n";
                    }

                    if (address.hasField("gst_id")) {
                        // The tax id line is prefixed with the configured label from
                        // LabelConfigModel, not a fixed word.
                        completeAddress += LabelConfigModel.TaxLabel + " : " + address.getString("gst_id") + "\n";
                    }

                    if (address.hasField("pan")) {
                        completeAddress += "PAN : " + address.getString("pan") + "\n";
                    }

                    addressView.setText(completeAddress);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Margins are in pixels because setMargins takes raw pixel values, not dp.
                    params1.setMargins(4, 12, 4, 0);
                    addressRow.setLayoutParams(params1);

                    billingAddresses.addView(addressRow);
                }
            } else {
                billingAddressLayout.setVisibility(View.GONE);
            }

            if (shippingAddressArr.size() > 0) {
                shippingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddresses.removeAllViews();

                for (OEDataRow address : shippingAddressArr) {
                    RelativeLayout addressRow = (RelativeLayout) ((LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.address_list_item, null);

                    TextView partnerNameView = (TextView) addressRow.findViewById(R.id.partnerName);
                    TextView partnerCodeView = (TextView) addressRow.findViewById(R.id.partnerCode);
                    TextView partnerContactView = (TextView) addressRow.findViewById(R.id.partnerContact);
                    TextView addressView = (TextView) addressRow.findViewById(R.id.address);
                    TextView partnerEmailView = (TextView) addressRow.findViewById(R.id.partnerEmail);

                    ImageView sync_status = (ImageView) addressRow.findViewById(R.id.sync_status);
                    ImageView verify_status = (ImageView) addressRow.findViewById(R.id.verify_status);
                    ImageView edit_contact = (ImageView) addressRow.findViewById(R.id.edit_contact);

                    partnerNameView.setText(address.getString("name"));

                    if(address.hasField("mobile") && address.getString("mobile")!=null && retailerRow.getString("mobile")!="") {
                        partnerContactView.setText(address.getString("mobile"));
                    } else if(address.hasField("phone") && address.getString("phone")!=null && retailerRow.getString("phone")!="") {
                        partnerContactView.setText(address.getString("phone"));
                    } else {
                        partnerContactView.setText("Contact : Not Set");
                    }

                    if(address.hasField("email")){
                        partnerEmailView.setVisibility(View.VISIBLE);
                        partnerEmailView.setText(address.getString("email"));
                    } else {
                        partnerEmailView.setVisibility(View.GONE);
                    }

                    if (feature_contact_edit) {
                        edit_contact.setVisibility(View.VISIBLE);

                        edit_contact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAddAddressPopup(mContext, address.getInt("id"), "delivery", "update");
                            }
                        });
                    } else {
                        edit_contact.setVisibility(View.GONE);
                    }

                    if (address.hasField("code")) {
                        partnerCodeView.setVisibility(View.VISIBLE);
                        partnerCodeView.setText(address.getString("code"));
                    } else {
                        partnerCodeView.setVisibility(View.GONE);
                    }

                    sync_status.setVisibility(View.VISIBLE);

                    // Same indicator rules as the billing list: red on an error, then green or
                    // yellow for unsynced rows by the sign of the id, else hidden.
                    if(address.hasField("error_status") && address.getString("error_status").contains("error")){
                        sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    } else if(address.hasField("sync_status") && address.getInt("sync_status")==OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()){
                        if(address.getInt("id")<0) {
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        } else {
                            sync_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                        }
                    } else {
                        sync_status.setVisibility(View.GONE);
                    }

                    if(address.getBoolean("is_verified")){
                        verify_status.setVisibility(View.VISIBLE);
                    } else {
                        verify_status.setVisibility(View.GONE);
                    }

                    String completeAddress = "";

                    if(address.hasField("street")) {
                        completeAddress += address.getString("street")+"\n";
                    }

                    if (address.hasField("street2")){
                        completeAddress += address.getString("street2") + "\n";
                    }

                    if(address.hasField("city")){
                        completeAddress += address.getString("city")+"\n";
                    }

                    if (address.hasField("zip")) {
                        completeAddress += address.getString("zip") + "\n";
                    }

                    if (address.hasField("gst_id")) {
                        completeAddress += LabelConfigModel.TaxLabel + " : " + address.getString("gst_id") + "\n";
                    }

                    if (address.hasField("pan")) {
                        completeAddress += "PAN : " + address.getString("pan") + "\n";
                    }

                    addressView.setText(completeAddress);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(4, 12, 4, 0);
                    addressRow.setLayoutParams(params1);

                    shippingAddresses.addView(addressRow);
                }
            } else {
                shippingAddressLayout.setVisibility(View.GONE);
            }

            // With this feature installed both address sections stay visible even when they
            // contain no addresses.
            if (ModulesConfig.IsInstalled("feature_retailer_contacts",mContext)) {
                billingAddressLayout.setVisibility(View.VISIBLE);
                shippingAddressLayout.setVisibility(View.VISIBLE);
            }

            if (ModulesConfig.IsInstalled("feature_add_retailer_billing",mContext)) {
                addNewBillingAddress.setVisibility(View.VISIBLE);

                addNewBillingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Create mode passes the retailer id, where update mode passes an address
                        // id.
                        showAddAddressPopup(mContext,retailer_id,"invoice","create");
                    }
                });
            } else {
                addNewBillingAddress.setVisibility(View.GONE);
            }

            if (ModulesConfig.IsInstalled("feature_add_retailer_shipping", mContext)) {
                addNewShippingAddress.setVisibility(View.VISIBLE);

                addNewShippingAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddAddressPopup(mContext,retailer_id,"delivery","create");
                    }
                });
            } else {
                addNewShippingAddress.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure while building the address lists is rethrown unchecked and stops the
            // whole render.
            throw new RuntimeException(e);
        }


        try {
            // param_json is expected as {"params":[{"n":..,"t":..,"v":..}], "gst_details":{..}}. A
            // missing "params" array throws before the GST section, so the GST layout keeps its
            // previous visibility.
            if (retailerRow.hasField("param_json") ) {
                JSONObject pJSON = retailerRow.getJSON("param_json");
                JSONArray pArr = pJSON.getJSONArray("params");

                otherDetailsDataLayout.removeAllViews();

                for (int i = 0; i < pArr.length(); i++) {
                    LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.retailer_other_details_layout, null);

                    JSONObject pObj = pArr.getJSONObject(i);

                    TextView name = (TextView) layout.findViewById(R.id.name);
                    TextView value = (TextView) layout.findViewById(R.id.value);
                    LinearLayout arrayLayout = (LinearLayout) layout.findViewById(R.id.arrayLayout);

                    // Type "t" is matched case-insensitively. A "list" entry holds in "v" a JSON
                    // array written as a string, and every key/value pair of every object in it
                    // becomes one row. Example: v = [{"Paint":"Acme"}] gives one row with "Paint"
                    // and "Acme".
                    if (pObj.has("t") && pObj.getString("t").equalsIgnoreCase("list")) {
                        name.setText(pObj.getString("n") + " : ");
                        if (pObj.has("v")) {
                            arrayLayout.removeAllViews();
                            try {
                                JSONArray gordJSON = new JSONArray(pObj.getString("v"));
                                for (int j = 0; j < gordJSON.length(); j++) {
                                    JSONObject gObj = gordJSON.getJSONObject(j);

                                    Iterator<String> iter = gObj.keys();

                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        LinearLayout verticalItem = (LinearLayout) ((LayoutInflater) mContext
                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                                R.layout.vertical_map_list_item, null);

                                        TextView verticalName = (TextView) verticalItem.findViewById(R.id.verticalName);
                                        TextView supplierName = (TextView) verticalItem.findViewById(R.id.supplierName);

                                        verticalName.setText(key);
                                        supplierName.setText(gObj.getString(key));
                                        arrayLayout.addView(verticalItem);

                                    }
                                }
                            } catch (Exception e) {
                                // Rows added before a malformed element stay on screen, and the
                                // value field shows the error text next to them.
                                value.setText("Error Format.");
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // Plain entries need both "n" and "v". If either is absent, getString
                        // throws to the outer catch, which drops the remaining params and the GST
                        // section.
                        name.setText(pObj.getString("n") + " : ");
                        value.setText(pObj.getString("v"));
                    }

                    otherDetailsDataLayout.addView(layout);
                }

                // Each GST detail falls back to "Not Available" on its own, so a partial object
                // still fills every field.
                if (pJSON.has("gst_details")) {
                    gstVerifiedDetailsLayout.setVisibility(View.VISIBLE);
                    JSONObject gstDetailsObj = pJSON.getJSONObject("gst_details");

                    if (gstDetailsObj.has("reg_date")) {
                        regDate.setText(gstDetailsObj.getString("reg_date"));
                    } else {
                        regDate.setText("Not Available");
                    }

                    if (gstDetailsObj.has("legal_name")) {
                        legalName.setText(gstDetailsObj.getString("legal_name"));
                    } else {
                        legalName.setText("Not Available");
                    }

                    if (gstDetailsObj.has("contact_name")) {
                        gstContactName.setText(gstDetailsObj.getString("contact_name"));
                    } else {
                        gstContactName.setText("Not Available");
                    }

                    if (gstDetailsObj.has("contact_phone")) {
                        gstContactNumber.setText(gstDetailsObj.getString("contact_phone"));
                    } else {
                        gstContactNumber.setText("Not Available");
                    }

                    if (gstDetailsObj.has("address")) {
                        gstAddress.setText(gstDetailsObj.getString("address"));
                    } else {
                        gstAddress.setText("Not Available");
                    }
                } else {
                    gstVerifiedDetailsLayout.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // Failures in this block are only logged, unlike the address block, so the rest of the
            // page still renders.
            e.printStackTrace();
        }

        if (retailerRow.hasField("create_date")) {
            try {

                // The age is the interval from create_date to now. A parse failure shows "Not
                // Available", and an absent create_date leaves the text untouched.
                ageOnNetworkValue.setText(OEDate.getInterval(retailerRow.getLocalDateTime("create_date")));

            } catch (ParseException e) {
                ageOnNetworkValue.setText("Not Available");
                e.printStackTrace();
            }
        }

        if (retailerRow.hasField("parent_id")) {
            parentLayout.setVisibility(View.VISIBLE);
            try {
                // The chain name comes from ResPartnerChainDB by the parent_id many-to-one id. A
                // missing row or name leaves the previous text in place.
                OEDataRow row = new ResPartnerChainDB(mContext).select(retailerRow.getM2ORecord("parent_id").getID());
                if (row != null) {
                    if(row.hasField("name")) {
                        parentOutlet.setText(row.getString("name"));
                    }
                }
            } catch (Exception e) {
                // A failing chain lookup is rethrown and ends rendering.
                throw new RuntimeException(e);
            }
        } else {
            parentLayout.setVisibility(View.GONE);
        }


        //Show Mapped Distributors
        List<OEDataRow> result = null;

        // Only links with a positive supplier_id get a row. Each lookup inside a row may fail
        // independently; the failure is logged and the row is still added with whatever was filled
        // in.
        if(ModulesConfig.IsInstalled("feature_business_groups", mContext)){
            try {
                result = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<Integer> supplierIDs = new ArrayList<>();
            List<Integer> bgIDs = OEUser.current(mContext).getBusinessGroupList();

            mappedDistributors.removeAllViews();
            if (result.size() > 0) {
                for (OEDataRow distributorObject : result) {
                    if (distributorObject.hasField("supplier_id") && distributorObject.getInt("supplier_id") > 0) {
                        LinearLayout verticalItem = (LinearLayout) ((LayoutInflater) mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.vertical_map_list_item, null);

                        TextView supplierNameTv = (TextView) verticalItem.findViewById(R.id.supplierName);
                        TextView verticalNameTv = (TextView) verticalItem.findViewById(R.id.verticalName);
                        TextView potentialTv = (TextView) verticalItem.findViewById(R.id.potential);
                        TextView userNameTv = (TextView) verticalItem.findViewById(R.id.userName);

                        try{
                            if(distributorObject.hasField("salesman_id")) {
                                OEDataRow row = new ResUsersDB(mContext).select(distributorObject.getInt("salesman_id"));
                                if (row != null) {
                                    userNameTv.setText(row.getString("user_name"));
                                } else {
                                    userNameTv.setText("NA");
                                }
                            } else {
                                userNameTv.setText("NA");
                            }

                            if(distributorObject.hasField("bg_id")) {
                                OEDataRow verticalRow = new BeatPlanTypeDB(mContext).select(distributorObject.getInt("bg_id"));
                                if (verticalRow != null) {
                                    verticalNameTv.setText(verticalRow.getString("name"));
                                }
                            }

                            if(distributorObject.hasField("supplier_id")) {
                                OEDataRow row = new DistributorDB(mContext).select(distributorObject.getInt("supplier_id"));
                                if (row != null) {
                                    supplierNameTv.setText(row.getString("name"));
                                }
                            }

                            if(distributorObject.hasField("config_json")) {
                                JSONObject configObj = new JSONObject(distributorObject.getString("config_json"));

                                if(configObj.has("potential")) {
                                    potentialTv.setText(configObj.getString("potential"));
                                } else {
                                    // "0" is shown only when config_json exists without
                                    // "potential". Without config_json the field keeps its layout
                                    // default.
                                    potentialTv.setText("0");
                                }
                            }

                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        mappedDistributors.addView(verticalItem);
                    }
                }
            }
            else{
                // With no distributor links the whole mapped-distributors section is hidden.
                mapDistLayout.setVisibility(View.GONE);
            }
        } else {
            mapDistLayout.setVisibility(View.GONE);
        }

        // Show Reward Details
        rewardsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardsDetailLayout.getVisibility() == View.GONE) {
                    rewardsDetailLayout.setVisibility(View.VISIBLE);
                    try {
                        loadRewards();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    rewardsDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Show Shelf analysis Details
        shelfAnalysisCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shelfDetailLayout.getVisibility() == View.GONE) {
                    shelfDetailLayout.setVisibility(View.VISIBLE);

                    // The label identifies this action to checkPreviousActionsComplete, and its
                    // result is handed to the loader. Other cards pass their own labels, so the
                    // strings must stay consistent.
                    loadShelf(checkPreviousActionsComplete("shelf analysis"));
                } else {
                    shelfDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        if(ModulesConfig.IsInstalled("feature_retail_audit", getActivity())){
            // The audit ids are taken only when the feature is on and the status row has them.
            // Otherwise auditIds keeps its earlier value. A read failure shows a toast and is
            // logged.
            if(mandatoryActionStatusRow!=null && mandatoryActionStatusRow.hasField("auditIds")) {
                try {
                    auditIds = mandatoryActionStatusRow.getString("auditIds");
                } catch (Exception e) {
                    Toast.makeText(mContext, "Audit Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        if(ModulesConfig.IsInstalled("feature_retail_stock_audit", getActivity())){
            // Same rule for stock audit ids: both the feature and the field must be present, and
            // failure only toasts.
            if(mandatoryActionStatusRow!=null && mandatoryActionStatusRow.hasField("stockAuditIds")) {
                try {
                    stockAuditIds = mandatoryActionStatusRow.getString("stockAuditIds");
                } catch (Exception e) {
                    Toast.makeText(mContext, "Audit Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        // Show retailer audit details

        stockAvailCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stockAvailDetailLayout.getVisibility() == View.GONE) {
                    stockAvailDetailLayout.setVisibility(View.VISIBLE);

                    loadRetailerAudit(checkPreviousActionsComplete("retailer audit"));
                } else {
                    stockAvailDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        assetTrackingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (assetDetailLayout.getVisibility() == View.GONE) {
                    assetDetailLayout.setVisibility(View.VISIBLE);
                    loadAssets(checkPreviousActionsComplete("asset tracking"));
                } else {
                    assetDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        btlActivityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activitiesDetailLayout.getVisibility() == View.GONE) {
                    activitiesDetailLayout.setVisibility(View.VISIBLE);
                    loadActivities(checkPreviousActionsComplete("activity"));
                } else {
                    activitiesDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Demo assets are loaded once during render and again on every expand of the card.
        loadDemoAssets(checkPreviousActionsComplete("demo asset"));

        demoAssetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demoAssetDetailLayout.getVisibility() == View.GONE) {
                    demoAssetDetailLayout.setVisibility(View.VISIBLE);
                    loadDemoAssets(checkPreviousActionsComplete("demo asset"));
                } else {
                    demoAssetDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        complaintsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (complaintsDetailLayout.getVisibility() == View.GONE) {
                    complaintsDetailLayout.setVisibility(View.VISIBLE);
                    loadComplaints();
                } else {
                    complaintsDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        requestDetailLayout.setVisibility(View.GONE);

        requestCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requestDetailLayout.getVisibility() == View.GONE) {
                    requestDetailLayout.setVisibility(View.VISIBLE);
                    loadRequests();
                } else {
                    requestDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        //Show Meets Details
            if (ModulesConfig.IsInstalled("module_meets", mContext)) {
                // Without module_meets the meet card gets no listener, so tapping it does nothing.
                meetCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (meetsDetailLayout.getVisibility() == View.GONE) {
                            meetsDetailLayout.setVisibility(View.VISIBLE);
                            loadMeets();
                        } else {
                            meetsDetailLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

        stockAuditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stockAuditDetailsLayout.getVisibility() == View.GONE) {
                    stockAuditDetailsLayout.setVisibility(View.VISIBLE);
                    loadNewStockAudit();
                } else {
                    stockAuditDetailsLayout.setVisibility(View.GONE);
                }
            }
        });

        stockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stock updates need allowActivity; otherwise the user is told to check in first.
                if (allowActivity) {
                    UpdateRetailerStock();
                } else {
                    Toast.makeText(mContext, "Please Check-In to update Stocks.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        planogramCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (planogramDetailLayout.getVisibility() == View.GONE) {
                    planogramDetailLayout.setVisibility(View.VISIBLE);
                    loadMerchandise();
                } else {
                    planogramDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        demosCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demoDetailLayout.getVisibility() == View.GONE) {
                    demoDetailLayout.setVisibility(View.VISIBLE);
                    loadProductDemos();
                } else {
                    demoDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        schemesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            public void onClick(View v) {
                if (layoutMultiScheme.getVisibility() == View.GONE) {
                    layoutMultiScheme.setVisibility(View.VISIBLE);
                    loadMultiBillSchemes();
                } else {
                    layoutMultiScheme.setVisibility(View.GONE);
                }
            }
        });

        // Intelligence is loaded during render and reloaded on each expand. KYC below follows the
        // same pattern.
        loadIntelligence();
        marketIntelligenceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutIntelligence.getVisibility() == View.GONE) {
                    layoutIntelligence.setVisibility(View.VISIBLE);
                    loadIntelligence();
                } else {
                    layoutIntelligence.setVisibility(View.GONE);
                }
            }
        });

        // Show KYC Details
        loadkyc();
        kycCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutKyc.getVisibility() == View.GONE) {
                    layoutKyc.setVisibility(View.VISIBLE);
                    loadkyc();
                } else {
                    layoutKyc.setVisibility(View.GONE);
                }
            }
        });

        //Show stock Details
        stocksCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stockDetailLayout.getVisibility() == View.GONE) {
                    stockDetailLayout.setVisibility(View.VISIBLE);
                    loadStocks();
                } else {
                    stockDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Show tasks Details
        tasksCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tasksDetailLayout.getVisibility() == View.GONE) {
                    tasksDetailLayout.setVisibility(View.VISIBLE);
                    loadTasks(mContext, retailer_id, checkPreviousActionsComplete("task"));
                } else {
                    tasksDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        tertiaryOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toDetailLayout.getVisibility() == View.GONE) {
                    toDetailLayout.setVisibility(View.VISIBLE);
                    loadTertiaryOrder(checkPreviousActionsComplete("tertiary order"));
                } else {
                    toDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Show payments Details
        layoutPayments.setVisibility(View.GONE);

        // Payments are hidden but loaded once during render. Failures are only logged.
        try {
            loadNewPayments();
        } catch (Exception e) {
            e.printStackTrace();
        }

        paymentLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // The collect-payment listener is attached only inside this tap handler. Collect
                // payment does nothing until the payments row has been tapped at least once, and
                // each later tap replaces the listener with a fresh one.
                collectPaymentLyt.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // Every payment screen opened below gets order type "S" and this
                        // retailer's id. The supplier is resolved in a fixed order: the
                        // invoice-supplier feature first, then van sales, then business groups,
                        // then the territory's distributors, and otherwise an alert.
                        Bundle bundle = new Bundle();
                        bundle.putString("order_type", "S");
                        bundle.putInt("customer_id", retailerRow.getInt("id"));

                        if (ModulesConfig.IsInstalled("feature_secondary_select_invoice_supplier", mContext)) {
                            ValidateInvoiceSupplier(bundle);
                        } else {

                            if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                                try {
                                    List<OEDataRow> distRowList = new DistributorDB(mContext).selectRaw("id = " + OEUser.current(mContext).getPartnerId());

                                    int Supplier_id = 0;
                                    if (distRowList.size() > 0) {
                                        if (distRowList.get(0).hasField("supplier_id")) {
                                            Supplier_id = distRowList.get(0).getM2ORecord("supplier_id").getID();
                                            bundle.putInt("supplier_id", Supplier_id);
                                        }
                                    }
                                    // Van sales opens the payment screen even when the user's
                                    // distributor row is absent or has no supplier_id. In that
                                    // case the bundle carries no supplier_id at all.
                                    scope.main().startChildFragment(new NewCollectPayment(), bundle, true);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {

                                // Business-group resolution uses only the retailer's distributor
                                // links whose bg_id is one of the current user's business groups.
                                List<OEDataRow> result = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);

                                List<Integer> supplierIDs = new ArrayList<>();
                                List<Integer> bgIDs = OEUser.current(mContext).getBusinessGroupList();

                                for (OEDataRow distributorObject : result) {
                                    if (distributorObject.hasField("bg_id") && bgIDs.contains(distributorObject.getInt("bg_id"))) {
                                        // Supplier ids are collected without duplicates. Example:
                                        // links (bg 1, supplier 5), (bg 1, supplier 5) and (bg 2,
                                        // supplier 7), with the user in groups [1], give [5], so
                                        // payment opens directly for supplier 5.
                                        if (distributorObject.hasField("supplier_id") && !supplierIDs.contains(distributorObject.getInt("supplier_id"))) {
                                            supplierIDs.add(distributorObject.getInt("supplier_id"));
                                        }
                                    }
                                }

                                // Zero suppliers shows an alert, exactly one opens the payment
                                // screen with it, and two or more ask the user to choose.
                                if (supplierIDs.size() == 0) {
                                    ShowAlertDialog(mContext, "No Supplier", "There are no suppliers mapped for your business groups");
                                } else if (supplierIDs.size() == 1) {
                                    bundle.putInt("supplier_id", supplierIDs.get(0));
                                    scope.main().startChildFragment(new NewCollectPayment(), bundle, true);
                                } else {
                                    ShowDistributorSelectionPopupV2(supplierIDs, bundle);
                                }

                            } else if (territory_id != 0 ) {
                                TerritoryProductDB mDB = new TerritoryProductDB(mContext);

                                List<Integer> supplierIDs = new ArrayList<>();

                                try {
                                    // Column "active" is compared against the text 'true', not a
                                    // boolean. territory_id is an int, so concatenating it needs
                                    // no quoting. DISTINCT keeps one entry per distributor even if
                                    // it carries many of the territory's products.
                                    Cursor c = mDB.RawQuery("SELECT distinct distributor_id FROM territory_product WHERE active='true' and territory_id = " + territory_id);

                                    if (c.moveToFirst()) {
                                        do {
                                            supplierIDs.add(c.getInt(c.getColumnIndex("distributor_id")));
                                        }
                                        while (c.moveToNext());
                                    }
                                    c.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A territory with no active distributor rows, or a failed query,
                                // leaves the list empty and ends in the sync alert.
                                if (supplierIDs.size() == 0) {
                                    ShowAlertDialog(mContext, "Supplier Not Found", "Kindly Sync Distributor Before Collecting Payment");
                                } else if (supplierIDs.size() == 1) {
                                    bundle.putInt("supplier_id", supplierIDs.get(0));
                                    scope.main().startChildFragment(new NewCollectPayment(), bundle, true);
                                } else {
                                    ShowDistributorSelectionPopupV2(supplierIDs, bundle);
                                }
                            } else {
                                // Reached only when no supplier-resolving feature is installed and
                                // territory_id is 0.
                                ShowAlertDialog(mContext, "Supplier Not Found", "Kindly Sync Distributor Before Collecting Payment");
                            }
                        }
                    }
                });
            }
        });

        purchaseOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (purchaseOrderDetailLayout.getVisibility() == View.GONE) {
                    purchaseOrderDetailLayout.setVisibility(View.VISIBLE);
                    LoadProductionOrder();
                } else {
                    purchaseOrderDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        primaryOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (primaryOrderDetailLayout.getVisibility() == View.GONE) {
                    primaryOrderDetailLayout.setVisibility(View.VISIBLE);
                    LoadPrimaryOrder();
                } else {
                    primaryOrderDetailLayout.setVisibility(View.GONE);
                }
            }
        });

        // Contact name, email and UPI fall back to "NA"; the tax and PAN rows are hidden instead.
        if (retailerRow.hasField("ref")) {
            contactName.setText(retailerRow.getString("ref"));
        } else {
            contactName.setText("NA");
        }

        if (retailerRow.hasField("email")) {
            emailID.setText(retailerRow.getString("email"));
        } else {
            emailID.setText("NA");
        }

        if (retailerRow.hasField("gst_id")) {
            layoutTax.setVisibility(View.VISIBLE);
            gstID.setText(retailerRow.getString("gst_id"));
        } else {
            layoutTax.setVisibility(View.GONE);
        }

        // The TAN comes from attribute_json. A JSON error hides the row and is then rethrown,
        // ending the render.
        if (retailerRow.hasField("attribute_json")) {
            JSONObject attributeObj = retailerRow.getJSON("attribute_json");
            if (attributeObj != null && attributeObj.has("tan")) {
                layoutTAN.setVisibility(View.VISIBLE);
                try {
                    tan.setText(attributeObj.getString("tan"));
                } catch (JSONException e) {
                    layoutTAN.setVisibility(View.GONE);
                    throw new RuntimeException(e);
                }
            } else {
                layoutTAN.setVisibility(View.GONE);
            }
        } else {
            layoutTAN.setVisibility(View.GONE);
        }

        if (retailerRow.hasField("upi_id")) {
            upiID.setText(retailerRow.getString("upi_id"));
        } else {
            upiID.setText("NA");
        }

        if (retailerRow.hasField("pan")) {
            layoutPAN.setVisibility(View.VISIBLE);
            panNumber.setText(retailerRow.getString("pan"));
        } else {
            layoutPAN.setVisibility(View.GONE);
        }

        try {

            // A failure in findPricelist is logged, and fetchPricelistsForRetailer still runs
            // afterwards.
            findPricelist();

        } catch (Exception e) {
            e.printStackTrace();
        }

        fetchPricelistsForRetailer();

        // This only ever sets islandmark to true, so a true value from earlier is never cleared
        // here.
        if (retailerRow.hasField("is_landmark") && retailerRow.getBoolean("is_landmark")) {
            islandmark = true;
        }

        if (retailerRow.hasField("cl_days")) {
            overdueLimitLayout.setVisibility(View.VISIBLE);

            // Concatenating with "" turns the int day count into text.
            overdueLimitValue.setText("" + retailerRow.getInt("cl_days"));

        } else {
            overdueLimitLayout.setVisibility(View.GONE);
        }

        // The next-retailer lookup needs a non-landmark outlet, the feature and a non-zero beat
        // plan. Landmark outlets instead hide the trading sections.
        if(!islandmark){
            if (ModulesConfig.IsInstalled("feature_next_retailer",getActivity()) && beatplanid != 0) {
                fetchNextRetailer(0);
            } else {
                goToNext.setVisibility(View.INVISIBLE);
            }
        } else {
            relScheme.setVisibility(View.GONE);
            relStock.setVisibility(View.GONE);
            relPayment.setVisibility(View.GONE);
            relComplaint.setVisibility(View.GONE);
            layoutPotential.setVisibility(View.GONE);
            relProfiling.setVisibility(View.GONE);
            relkyc.setVisibility(View.GONE);
            relShelf.setVisibility(View.GONE);
            relTo.setVisibility(View.GONE);
            outstandingCard.setVisibility(View.GONE);
            relDemos.setVisibility(View.GONE);
        }

        // This runs after the lookup, so the next button stays visible only if nextRetailer is set
        // at this point.
        if(nextRetailer == null){
            goToNext.setVisibility(View.INVISIBLE);
        }

        if(ModulesConfig.IsInstalled("feature_restrict_secondary_order",getActivity())) {
            layoutNoActivity.setVisibility(View.GONE);
            txtNoActivities.setVisibility(View.GONE);

            // Restricting secondary orders clears allowOrder and hides the no-activity message.
            allowOrder = false;
        }

        if(ModulesConfig.IsInstalled("feature_btl_activity",getActivity())) {
            relBTL.setVisibility(View.VISIBLE);
            loadActivities(checkPreviousActionsComplete("activity"));
        } else {
            relBTL.setVisibility(View.GONE);
        }

        if(ModulesConfig.IsInstalled("feature_demo_asset",getActivity())) {
            relDemoAsset.setVisibility(View.VISIBLE);
            loadActivities(checkPreviousActionsComplete("demo asset"));
        } else {
            relDemoAsset.setVisibility(View.GONE);
        }

        if(ModulesConfig.IsInstalled("module_asset_management",getActivity())) {
            relAsset.setVisibility(View.VISIBLE);
            loadAssets(checkPreviousActionsComplete("asset tracking"));
        } else {
            relAsset.setVisibility(View.GONE);
        }

        // Merchandise needs both the module and the retailer's allow_merchandise flag.
        if(ModulesConfig.IsInstalled("module_merchandise",getActivity()) && retailerRow.getBoolean("allow_merchandise")) {
            relMerchandise.setVisibility(View.VISIBLE);
            loadMerchandise();
        } else {
            relMerchandise.setVisibility(View.GONE);
        }

        // Runs last, after every visibility change above has been applied.
        refreshLayout();
    }

    /**
     * Exactly one mapping opens the payment screen directly, with only supplier_id set; bg_id is
     * added only on the picker path. Several mappings go to the picker, and none shows an error.
     */
    private void ValidateInvoiceSupplier(final Bundle args) {
        try {
            List<OEDataRow> rows = new DistributorSupplierRelDB(mContext)
                    .selectRaw("customer_id = " + OEUser.current(mContext).getPartnerId());
            if (rows.size() > 0) {
                if (rows.size() == 1) {
                    args.putInt("supplier_id", rows.get(0).getInt("supplier_id"));
                    scope.main().startChildFragment(new NewCollectPayment(), args, true);
                } else {
                    // Several suppliers mapped: let the user pick one
                    SelectInvoiceSupplier(args);
                }
            } else {
                ShowAlertDialog(mContext, "Error", "No Supplier Mapping Found For Van");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext,"Error Whiile Fetching Customer Supplier Map for Van",Toast.LENGTH_SHORT).show();
        }
    }

    private void SelectInvoiceSupplier(final Bundle args) {

        final List<SpinnerObject> distributorList = new ArrayList<>();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        /*
        Inflate Popup xml from distributor_selector_popup
        */
        View popupLayout = inflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_distributor = (Spinner) popupLayout.findViewById(R.id.spn_distributor);
        TextView txt_popup_title = (TextView) popupLayout.findViewById(R.id.popup_title);
        txt_popup_title.setText("Select Invoice Supplier");

        // Creating the PopupWindow
        final PopupWindow popupWindow = new PopupWindow(popupLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        try {
            List<OEDataRow> customerSupplierRows = new ArrayList<>();

            // Only active distributors are listed. Because the WHERE clause tests rd.active,
            // mapped suppliers with no active distributor row drop out, so this can be empty even
            // after ValidateInvoiceSupplier found mappings.
            Cursor cursor = new DistributorDB(mContext).RawQuery("select csr.supplier_id, rd.name,csr.bg_id from customer_supplier_rel csr  left join res_distributor rd on rd.id = csr.supplier_id where rd.active='true' and  csr.customer_id = " + OEUser.current(mContext).getPartnerId());
            if (cursor.moveToFirst()) {
                int counter = 0;
                do {
                    final OEDataRow dataRow = new OEDataRow();
                    dataRow.put("supplier_id", cursor.getInt(0));
                    dataRow.put("name", cursor.getString(1));
                    dataRow.put("bg_id", cursor.getInt(2));
                    customerSupplierRows.add(dataRow);
                    // The counter starts at 0 and rises once per row, so this id equals the index
                    // of dataRow in customerSupplierRows.
                    distributorList.add(new SpinnerObject(counter++, cursor.getString(1)));
                } while (cursor.moveToNext());
            } else {
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                // Returning here skips showing the popup and the dimming, so nothing needs to be
                // reset.
                return;
            }

            spn_distributor.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, distributorList));

            Button btnAddToReport = (Button) popupLayout.findViewById(R.id.btn_add_distributor_to_report);
            btnAddToReport.setText("SET SUPPLIER");

            ImageView supplier_icon =
                    (ImageView) popupLayout.findViewById(R.id.spn_distributor_image);
            supplier_icon.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.icon_distributor));

            supplier_icon.setPadding(5, 5, 5, 5);
            btnAddToReport.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        // The spinner item's id is the counter value given at build time, which is
                        // the row's position in customerSupplierRows, since both lists are filled
                        // in the same loop. If either list is filled or reordered on its own, this
                        // lookup picks the wrong supplier or throws.
                        int id = customerSupplierRows.get((int) ((SpinnerObject) spn_distributor.getSelectedItem()).getId()).getInt("supplier_id");
                        int bg_id = customerSupplierRows.get((int) ((SpinnerObject) spn_distributor.getSelectedItem()).getId()).getInt("bg_id");
                        args.putInt("supplier_id", id);
                        args.putInt("bg_id", bg_id);
                        scope.main().startChildFragment(new NewCollectPayment(), args, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Some Error Occured", Toast.LENGTH_LONG).show();
                    }
                    // The popup is dismissed even when navigation failed, which also clears the
                    // dim through the dismiss listener.
                    popupWindow.dismiss();
                }
            });
            Button btnCancel = (Button) popupLayout.findViewById(R.id.btn_add_distributor_to_report_cancel);
            btnCancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    popupWindow.dismiss();
                }
            });

            popupWindow.setOutsideTouchable(true);
            // Focusable lets the spinner open its dropdown and lets back dismiss the popup.
            // Outside touches dismiss it too, and the dismiss listener resets the dim.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });
            final MainActivity mainActivity = new AppScope(mContext).main();
            // Foreground alpha 220 out of 255 dims the main frame behind the popup. The dismiss
            // listener sets it back to 0.
            mainActivity.mainframe.getForeground().setAlpha(220);
            // Posting to the drawer layout delays showAtLocation until the view can be used as the
            // popup's anchor.
            mainActivity.mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(mainActivity.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAddAddressPopup(final Context context, final int contact_id, final String type, final String mode) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupLayout = inflater.inflate(R.layout.create_address_popup, null);
        // MATCH_PARENT makes this popup cover the whole window.
        final PopupWindow popupWindow = new PopupWindow(popupLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        final OEValues changeData = new OEValues();
        ImageView imgLocation =
                (ImageView) popupLayout.findViewById(R.id.locationPicker);
        final EditText locEditText = (EditText) popupLayout.findViewById(R.id.updateLocationPicker);
        // The location field cannot be typed into; only the picker callback or the update-mode
        // load writes it.
        locEditText.setClickable(false);
        locEditText.setEnabled(false);
        final EditText street1 = (EditText) popupLayout.findViewById(R.id.street1Address);
        final EditText street2 = (EditText) popupLayout.findViewById(R.id.street2Address);
        final EditText pinCode = (EditText) popupLayout.findViewById(R.id.pincode);
        final EditText cityEditText = (EditText) popupLayout.findViewById(R.id.city);
        Button OkNumButton = (Button) popupLayout.findViewById(R.id.okNumButton);
        // Mode is matched case-insensitively. Any value other than "update" creates a new contact
        // on OK.
        if(mode.equalsIgnoreCase("update")){
            OkNumButton.setText("Update");
        }
        Button CancelNumButton = (Button) popupLayout.findViewById(R.id.cancelNumButton);

        final EditText emailIDNumber = (EditText) popupLayout.findViewById(R.id.emailID);
        final EditText mobileNumber = (EditText) popupLayout.findViewById(R.id.mobileNumber);
        final EditText contactName = (EditText) popupLayout.findViewById(R.id.contactName);
        final EditText gstID = (EditText) popupLayout.findViewById(R.id.gstID);
        final EditText panNumber = (EditText) popupLayout.findViewById(R.id.panNumber);

        // One-element arrays let the anonymous callbacks write values back, because captured
        // locals must be effectively final. A null coordinate means no location has been chosen
        // yet.
        final Double [] latitudeData = new Double[1];
        latitudeData[0] =null;
        final Double [] longitudeData = new Double[1];
        longitudeData[0] =null;
        final AddressSD [] addressHolder = new AddressSD[1];
        addressHolder[0] =null;
        // The address parts start as empty strings so equalsIgnoreCase("") checks never meet a
        // null before a pick.
        final String [] state = {""};
        final String [] country = {""};
        final String [] area = {""};
        final String [] zone = {""};
        final String [] city = {""};
        final String [] pincode = {""};
        imgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no location is available this returns null, the next lines throw, and the
                    // catch below swallows it, so the picker does not open.
                    Location currentLocation = MainActivity.getLocationTracker().getBestLocation();
                    double lat = 0.0;
                    double lng = 0.0;

                    lat = currentLocation.getLatitude();
                    lng = currentLocation.getLongitude();
                    LocationPicker locationPicker = new LocationPicker(lat, lng, false);
                    locationPicker.setCallback(new LocationFetchCallBack() {
                        @Override
                        public void onFetched(final Location loc) {
                            latitudeData[0] = loc.getLatitude();
                            longitudeData[0] = loc.getLongitude();
                            // The first callable only fills addressHolder. All view updates happen
                            // in the second, which reads that holder.
                            PerformAsyncTask(context, "Fetching address . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    try {
                                        addressHolder[0] = LocationTracker.fetchAddressUsingGoogleMap(loc.getLatitude(), loc.getLongitude());
                                    } catch (Exception e) {
                                        // Clearing the holder makes the second callable take its
                                        // else branch and show "Location Fetch Failed".
                                        addressHolder[0] = null;
                                        return e.getMessage();
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {


                                    if (addressHolder[0] != null) {
                                        try {
                                            state[0] = addressHolder[0].state;
                                            country[0] = addressHolder[0].country;
                                            city[0] = addressHolder[0].city;
                                            zone[0] = addressHolder[0].zone;
                                            area[0] = addressHolder[0].area;
                                            pincode[0] = addressHolder[0].pincode;
                                            street1.setText(addressHolder[0].street1);
                                            street2.setText(addressHolder[0].street2);
                                            locEditText.setText(addressHolder[0].getDisplayAddress());
                                            cityEditText.setText(city[0]);
                                            pinCode.setText(pincode[0]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            locEditText.setText("Location Unavailable");
                                        }

                                    } else {
                                        street2.setText("");
                                        locEditText.setText("Location Fetch Failed");
                                        pinCode.setText("");
                                    }
                                    // Both values are non-null here because onFetched set them. A
                                    // marker placed exactly at 0,0 is treated as a failed fetch.
                                    if (latitudeData[0] == 0.0 && longitudeData[0] == 0.0) {
                                        ShowAlertDialog(context, "Invalid Location",
                                                "Failed to fetch address. Try moving the marker around!");
                                    }
                                    return null;
                                }
                            });
                        }
                    });
                    locationPicker.show(new AppScope(context).main().getSupportFragmentManager(), "LocationPicker");
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        if(mode.equalsIgnoreCase("update")){
            try {
                OEDataRow DbRow = new ContactDB(context).select(contact_id);
                if (DbRow.hasField("name")) {
                    contactName.setText(DbRow.getString("name"));
                }
                if (DbRow.hasField("email")) {
                    emailIDNumber.setText(DbRow.getString("email"));
                }
                if (DbRow.hasField("mobile")) {
                    mobileNumber.setText(DbRow.getString("mobile"));
                }
                if (DbRow.hasField("gst_id")) {
                    gstID.setText(DbRow.getString("gst_id"));
                }
                if (DbRow.hasField("pan")) {
                    panNumber.setText(DbRow.getString("pan"));
                }
                if(DbRow.hasField("street")){
                    street1.setText(DbRow.getString("street"));
                }
                if(DbRow.hasField("street2")){
                    street2.setText(DbRow.getString("street2"));
                }
                if(DbRow.hasField("city")){
                    cityEditText.setText(DbRow.getString("city"));
                }
                if(DbRow.hasField("zip")){
                    pinCode.setText(DbRow.getString("zip"));
                }
                String areaName = "";
                String zoneName = "";

                if (DbRow.hasField("area_id")) {
                    // area_id is a many-to-one field; only its id is used, and the name comes from
                    // the local area table.
                    int area_id = DbRow.getM2ORecord("area_id").getID();
                    OEDataRow areaRow = new ResAreaDB(context).select(area_id);
                    if (areaRow != null) {
                        areaName = areaRow.getString("name");
                    }
                }
                if (DbRow.hasField("zone_id")) {
                    int zone_id = DbRow.getM2ORecord("zone_id").getID();
                    OEDataRow zoneRow = new ResZoneDB(context).select(zone_id);
                    if (zoneRow != null) {
                        zoneName = zoneRow.getString("name");
                    }
                }

                // Builds the label from area and zone. Area "A" with zone "Z" gives "A, Z"; only
                // zone "Z" gives "Z"; neither gives "".
                if (!areaName.equalsIgnoreCase("")) {
                    areaName += (!zoneName.equalsIgnoreCase("") ? ", " + zoneName : "");
                } else if (!zoneName.equalsIgnoreCase("")) {
                    areaName = zoneName;
                }

                locEditText.setText(areaName);

                if(DbRow.hasField("partner_latitude")){
                    latitudeData[0] = DbRow.getDouble("partner_latitude");
                }
                if(DbRow.hasField("partner_longitude")){
                    longitudeData[0] = DbRow.getDouble("partner_longitude");
                }

            }catch (Exception e){
                // In update mode any failure while loading the contact escapes this method, so the
                // popup is never shown.
                throw new RuntimeException(e);
            }
        }
            OkNumButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                final String [] errorMsg = {""};
                final String [] createdAc = {"true"};
                PerformAsyncTask(context, "Creating Contact", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            ResAreaDB resAreaDB =
                                    new ResAreaDB(context);
                            ResZoneDB resZoneDB = new ResZoneDB(context);
                            int zone_id = 0;
                            int area_id = 0;
                            // A location counts as chosen once both coordinates are non-null. That
                            // happens after a pick, or in update mode when the stored row has
                            // partner_latitude and partner_longitude. The address strings put
                            // below come only from a pick; without one they are still empty
                            // strings.
                            if (latitudeData[0] != null && longitudeData[0]!=null) {
                                changeData.put("partner_latitude", latitudeData[0]);
                                changeData.put("partner_longitude", longitudeData[0]);
                                changeData.put("area",area[0]);
                                changeData.put("zone",zone[0]);
                                changeData.put("state",state[0]);
                                changeData.put("country",country[0]);
                                changeData.put("city",city[0]);
                                changeData.put("zip",pincode[0]);
                                changeData.put("street",street1.getText());
                                changeData.put("street2",street2.getText());
                                createdAc[0] = "true";

                            } else {
                                errorMsg[0] = "Please select the location.";
                                createdAc[0] = "false";

                            }
                            // The zone is matched by exact name. When no row matches, a zone is
                            // created locally with a fresh id, so the next contact in the same
                            // zone reuses it.
                            if (!zone[0].equalsIgnoreCase("")) {
                                // quotes in the zone name are escaped for the raw query
                                List<OEDataRow> zoneRows = resZoneDB.selectRaw("name='" + zone[0].replace("'", "''") + "'");
                                if (zoneRows.size() > 0) {
                                    zone_id = zoneRows.get(0).getInt("id");
                                } else {
                                    OEValues resZoneValues = new OEValues();
                                    resZoneValues.put("id", resZoneDB.getNewId());
                                    resZoneValues.put("name", zone[0]);
                                    resZoneValues.put("active", "true");
                                    resZoneValues.put("state", state[0]);
                                    resZoneValues.put("country", country[0]);
                                    // create returns a long id, which is narrowed to int here. A
                                    // returned 0 leaves zone_id at 0, and the area step is
                                    // skipped.
                                    zone_id = Integer.valueOf((int) resZoneDB.create(resZoneValues));
                                }

                                // The area is looked up by name within the resolved zone, so two
                                // areas with the same name in different zones stay separate rows.
                                if (!area[0].equalsIgnoreCase("") && zone_id != 0) {
                                    List<OEDataRow> areaRows = resAreaDB.select("name = ? and zone_id = ? ",
                                            new String[]{area[0], zone_id + ""});
                                    if (areaRows.size() > 0) {
                                        area_id = areaRows.get(0).getInt("id");
                                    } else {
                                        OEValues resAreaValues = new OEValues();
                                        resAreaValues.put("id", resAreaDB.getNewId());
                                        resAreaValues.put("name", area[0]);
                                        resAreaValues.put("locality", city[0]);
                                        resAreaValues.put("postalcode", pincode[0]);
                                        resAreaValues.put("zone_id", zone_id);
                                        resAreaValues.put("active", "true");
                                        area_id = Integer.valueOf((int) resAreaDB.create(resAreaValues));
                                    }
                                }
                            }
                            // area_id and zone_id are written only when both were resolved.
                            // Otherwise the record is flagged offline, for example when the pick
                            // gave no zone, or an area came with no zone.
                            if (area_id != 0 && zone_id != 0) {
                                changeData.put("area_id", area_id);
                                changeData.put("zone_id", zone_id);
                            } else {
                                // The offline flag marks a contact without resolved area and zone
                                // ids.
                                changeData.put("offline", true);
                            }
                            if(!panNumber.getText().toString().equalsIgnoreCase("")){
                                changeData.put("pan",panNumber.getText().toString());
                                createdAc[0] = "true";
                            }
                            if(!gstID.getText().toString().equalsIgnoreCase("")){
                                changeData.put("gst_id",gstID.getText().toString());
                                createdAc[0] = "true";
                            }
                            if(!emailIDNumber.getText().toString().equalsIgnoreCase("")){
                                changeData.put("email",emailIDNumber.getText().toString());
                                createdAc[0] = "true";
                            }
                            // Mobile and name are checked only while the flag is still true. Each
                            // check can set it false and replace errorMsg, so the toast shows the
                            // last failing check.
                            if(createdAc[0].equalsIgnoreCase("true")){
                                if(!mobileNumber.getText().toString().equalsIgnoreCase("")){
                                    changeData.put("mobile",mobileNumber.getText().toString());
                                    createdAc[0] = "true";
                                }else {
                                    errorMsg[0] = "Enter Mobile Number.";
                                    createdAc[0] = "false";
                                }
                            }
                            if(createdAc[0].equalsIgnoreCase("true")){
                                if(!contactName.getText().toString().equalsIgnoreCase("")){
                                    changeData.put("name",contactName.getText().toString());
                                    createdAc[0] = "true";
                                }else {
                                    errorMsg[0] = "Enter Contact Name.";
                                    createdAc[0] = "false";
                                }
                            }
                            // The contact is stored as neither supplier nor customer. The type
                            // argument and the retailer's id as parent_id describe it.
                            changeData.put("supplier", false);
                            changeData.put("customer", false);
                            changeData.put("type", type);
                            // retailerRow must be non-null here. A null throws, the catch below
                            // takes it, and the user sees "Error creating the Address.".
                            changeData.put("parent_id", retailerRow.getInt("id"));
                            changeData.getString("type");
                            if(createdAc[0].equalsIgnoreCase("true")){
                                try {
                                    if(mode.equalsIgnoreCase("update")){
                                        ContactDB contactDB = new ContactDB(context);
                                        contactDB.update(changeData,contact_id);
                                    }else {
                                        ContactDB contactDB = new ContactDB(context);
                                        contactDB.create(changeData);
                                    }
                                }catch (Exception e){
                                    // This RuntimeException is caught by the outer catch of the
                                    // same callable, so a database failure also ends as the
                                    // generic error toast rather than a crash.
                                    throw new RuntimeException(e);
                                }
                            }

                        }catch (Exception e){
                            errorMsg[0] = "Error creating the Address.";
                            createdAc[0] = "false";
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if(createdAc[0].equalsIgnoreCase("true")){
                            PerformBackGroundTask(getActivity(), "Syncing Contacts . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    List<Integer> createdContactIDArr = new ArrayList<>();
                                    // The sync list holds the retailer's id, not the id of the
                                    // contact just written.
                                    createdContactIDArr.add(retailerRow.getInt("id"));
                                    ContactService.performSyncData(getActivity(), createdContactIDArr);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() {
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.putExtra("status","change_request_updated");
                                    // setPackage limits the broadcast to receivers in this app's
                                    // own package.
                                    intent.setPackage(context.getPackageName());
                                    getActivity().sendBroadcast(intent);
                                    raiseSyncFinish(getActivity(),intent);
                                    // The popup closes only after the sync finishes. On validation
                                    // failure it stays open, so the user can correct the fields.
                                    popupWindow.dismiss();
                                    return null;
                                }
                            });
                        }else {
                            Toast.makeText(context,errorMsg[0],Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });

            }
        });
        CancelNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupWindow.dismiss();

            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Same dimming as the supplier picker: 220 while open, back to 0 on dismiss.
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }

    private LinearLayoutManager mStockAuditLayoutManager;
    private RetailerAuditAdapter mRetailerAuditAdapter;
    private RetailerStockAuditAdapter mRetailerStockAuditAdapter;
    private RecyclerView rvStockAudit,rvAuditHistory,rvNewStockAudit;
    private TextView priceListID,sec_priceListID;
    LinearLayout priceListIDLayout,sec_priceListIDLayout;

    /**
     * Builds the horizontal stock audit list for the retailer. It holds masters not yet started
     * today, then drafts, then open sessions, framed by empty rows. Any exception is only printed
     * and leaves the list as it was.
     */
    private void loadNewStockAudit() {
        try {
            Bundle bundle = new Bundle();
            List<Integer> beat_type_ids = new ArrayList<>();
            // Collects the ids of activity types whose action_type is 'Retail Audit'. toString
            // gives "[3, 7]", and that form is what goes into type_ids.
            for (OEDataRow row : new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Retail Audit'")) {
                beat_type_ids.add(row.getInt("id"));
            }
            bundle.putInt("beat_plan_id", beatplanid);
            bundle.putInt("retailer_id", retailer_id);
            bundle.putInt("beat_schedule_id", beatscheduleid);
            bundle.putInt("territory_id", territory_id);
            bundle.putString("type_ids", beat_type_ids.toString());
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);
            bundle.putInt("visit_id", activeVisitID);
            bundle.putString("type", "s");
            boolean showAddNew = false;
            boolean allowAdd = false;

            List<OEDataRow> audits = new ArrayList<>();
            // Draft or closing stock audits from today or earlier are picked up, so an unfinished
            // audit from a past day still appears. Days are compared after converting start_date
            // to local time.
            List<OEDataRow> stockAudits = new RetailAuditSessionDB(mContext).selectRaw(" type = 'stock_audit' and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '"+ OEDate.getLocalDay() +"' and " +
                    "(status = 'draft' or status = 'closing') ", " order by start_date desc");
            // Open stock audit sessions are not limited by date, unlike the open retailer audits,
            // which are limited to today.
            List<OEDataRow> openStockAudits = new RetailAuditSessionDB(mContext).selectRaw(" type = 'stock_audit' and outlet_id = " + retailer_id + " and " +
                    "(status in ('completed','processing','started', 'paused')) ", " order by date desc");
            // Empty rows are placed at both ends of the list and go to the adapter as items, so
            // real audit rows start at index 1 and the last index is always another empty row.
            audits.add(new OEDataRow());

            String auditItem = RetailerAuditService.FetchStockAudits(retailer_id, territory_id, isVirtualCall, traxOutlet, "retailer");
            List<OEDataRow> audit_masters = new ArrayList<>();
            // The last character of the id list is dropped before it goes into the IN clause, so
            // "12,15," becomes "12,15". A result of length 0 or 1 skips the query and leaves
            // audit_masters empty.
            if (auditItem.length() > 1)
                audit_masters = new AuditMasterDB(mContext).selectRaw("id in (" + auditItem.substring(0, auditItem.length()-1) + ")");

            for (OEDataRow row : audit_masters) {
                List<OEDataRow> existingAudits = new RetailAuditSessionDB(mContext).selectRaw(" audit_id = " + row.getInt("id") +
                        " and " + " outlet_id = " + retailer_id +
                        " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '"+ OEDate.getLocalDay() +"'");
                // A master is offered as new only if no session for it started on today's local
                // date.
                if (existingAudits.size() == 0) {
                    row.put("status", "new");
                    audits.add(row);
                    allowAdd = true;
                }
            }

            if (stockAudits.size() > 0)
                audits.addAll(stockAudits);

            if (openStockAudits.size() > 0)
                audits.addAll(openStockAudits);

            audits.add(new OEDataRow());

            if (allowAdd || stockAudits.size() > 0) {
                showAddNew = true;
            }

            // allowActivity is only recomputed when the virtual call feature is on and the first
            // "retailer audit" action has a virtual_call field. Otherwise the value already held
            // by the field is kept, including when the visit is neither virtual nor checked in.
            if (feature_virtual_call) {
                for (OEDataRow action : retailerActions) {
                    if (action.hasField("action_type") && action.getString("action_type").equalsIgnoreCase("retailer audit")) {
                        if (action.hasField("virtual_call")) {
                            if(isVirtualCall) {
                                allowActivity = action.getString("virtual_call").equalsIgnoreCase("virtual") || action.getString("virtual_call").equalsIgnoreCase("all");
                            } else if (isCheckedIn){
                                allowActivity = action.getString("virtual_call").equalsIgnoreCase("physical") || action.getString("virtual_call").equalsIgnoreCase("all");
                            }
                        }
                        // Only the first matching action decides; later actions of the same type
                        // are ignored.
                        break;
                    }
                }
            }

            // Add-new needs both something to add, or a pending draft, and permission for the
            // current call type.
            showAddNew = showAddNew && allowActivity;

            if (activeVisitID > 0)
                bundle.putInt("visit_id", activeVisitID);

            mRetailerStockAuditAdapter = new RetailerStockAuditAdapter(getActivity(), audits,retailer_id, territory_id, showAddNew, true, bundle, audit_masters, retailer_name, previousSessionID, pricelist_id);
            rvNewStockAudit.setAdapter(mRetailerStockAuditAdapter);
            rvNewStockAudit.setHasFixedSize(true);
            rvNewStockAudit.setNestedScrollingEnabled(false);
            mRetailerStockAuditAdapter.notifyDataSetChanged();
            LinearLayoutManager mStockAuditLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvNewStockAudit.setLayoutManager(mStockAuditLayoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds two horizontal lists: completed sessions from earlier days in rvAuditHistory, and
     * today's non-stock audits in rvStockAudit. The ids come from auditIds, and any exception is
     * only printed.
     */
    public void loadRetailerAudit(boolean checkedIn) {
        try {
            Bundle bundle = new Bundle();
            List<Integer> beat_type_ids = new ArrayList<>();
            for (OEDataRow row : new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Retail Audit'")) {
                beat_type_ids.add(row.getInt("id"));
            }
            bundle.putInt("beat_plan_id", beatplanid);
            bundle.putInt("retailer_id", retailer_id);
            bundle.putInt("beat_schedule_id", beatscheduleid);
            bundle.putInt("territory_id", territory_id);
            bundle.putString("type_ids", beat_type_ids.toString());
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);
            bundle.putInt("visit_id", activeVisitID);
            boolean showAddNew = false;
            boolean allowAdd = false;
            boolean startRetailerAudit = false;
            List<OEDataRow> audits = new ArrayList<>();
            List<OEDataRow> retailerAudits = new RetailAuditSessionDB(mContext).selectRaw(" type != 'stock_audit' and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '"+ OEDate.getLocalDay() +"' and " +
                    "(status = 'draft' or status = 'closing') ", " order by start_date desc");
            List<OEDataRow> traxDraftAudits = new RetailAuditSessionDB(mContext).selectRaw(" " + " type = 'trax_availability' and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) <= '"+ OEDate.getLocalDay() +"' and " +
                    "status = 'draft'", " order by start_date desc");
            List<OEDataRow> openRetailerAudits = new RetailAuditSessionDB(mContext).selectRaw(" type != 'stock_audit' and outlet_id = " + retailer_id + " and " +
                    "(status in ('completed','processing','started', 'paused')) and strftime('%Y-%m-%d',date(date,'localtime')) =  '"+ OEDate.getLocalDay() +"'", " order by date desc");
            List<OEDataRow> traxOpenAudits = new RetailAuditSessionDB(mContext).selectRaw(" type = 'trax_availability' and" +
                    " (status in ('completed','processing','started', 'paused')) and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(date,'localtime')) =  '"+ OEDate.getLocalDay() +"'", " order by date desc");
            List<OEDataRow> allTraxAudits = new RetailAuditSessionDB(mContext).selectRaw(" type = 'trax_availability' and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) =  '"+ OEDate.getLocalDay() +"'", " order by start_date desc");

            audits.add(new OEDataRow());
            if (retailerAudits.size() > 0)
                audits.addAll(retailerAudits);

            if (openRetailerAudits.size() > 0)
                audits.addAll(openRetailerAudits);

            List<OEDataRow> audit_masters = new ArrayList<>();
            if (auditIds.length() > 1)
                audit_masters = new AuditMasterDB(mContext).selectRaw("id in (" + auditIds.substring(0, auditIds.length()-1) + ")");

            for (OEDataRow row : audit_masters) {
                List<OEDataRow> existingAudits = new RetailAuditSessionDB(mContext).selectRaw(" audit_id = " + row.getInt("id") +
                        " and " + " outlet_id = " + retailer_id +
                        " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '"+ OEDate.getLocalDay() +"'");
                if (existingAudits.size() == 0) {
                    if (row.hasField("type") && row.getString("type").equalsIgnoreCase("availability")) {
                        // An availability master is offered only when there is no trax
                        // availability session today and no draft one from an earlier day. This
                        // keeps one trax availability session per day.
                        if (traxDraftAudits.size() == 0 && allTraxAudits.size() == 0 && traxOpenAudits.size() == 0) {
                            row.put("status", "new");
                            audits.add(row);
                            allowAdd = true;
                        }
                    } else {
                        row.put("status", "new");
                        audits.add(row);
                        allowAdd = true;
                    }

                }
            }

            audits.add(new OEDataRow());

            if (allowAdd || retailerAudits.size() > 0) {
                showAddNew = true;
            }

            strict_sequence.booleanValue();

            if (feature_virtual_call) {
                for (OEDataRow action : retailerActions) {
                    if (action.hasField("action_type") && action.getString("action_type").equalsIgnoreCase("retailer audit")) {
                        if (action.hasField("virtual_call")) {
                            if(isVirtualCall) {
                                allowActivity = action.getString("virtual_call").equalsIgnoreCase("virtual") || action.getString("virtual_call").equalsIgnoreCase("all");
                            } else if (isCheckedIn){
                                allowActivity = action.getString("virtual_call").equalsIgnoreCase("physical") || action.getString("virtual_call").equalsIgnoreCase("all");
                            }
                        }
                        break;
                    }
                }
            }
            startRetailerAudit = retailerAudits.size() > 0;

            // With no draft or closing session, a trax availability session started or paused
            // today still marks the audit as startable and turns on add-new. That is then limited
            // by allowActivity further down.
            if (!startRetailerAudit) {
                int count = new RetailAuditSessionDB(mContext).selectRaw(" type = 'trax_availability' and" +
                        " (status in ('started', 'paused')) and outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(date,'localtime')) =  '"+ OEDate.getLocalDay() +"'", " order by date desc").size();
                if (count > 0) {
                    startRetailerAudit = true;
                    showAddNew = true;
                }
            }

            // Despite the name, this selects completed sessions dated before today, one per type
            // through the group by. Unlike the other queries, it compares the stored date without
            // the localtime conversion.
            List<OEDataRow> futureAudits = new RetailAuditSessionDB(mContext).selectRaw("outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date) < '"+ OEDate.getLocalDay() +"' and " +
                    "status = 'completed'", " group by type order by date desc");

            if (activeVisitID > 0)
                bundle.putInt("visit_id", activeVisitID);

            mRetailerAuditAdapter = new RetailerAuditAdapter(getActivity(), futureAudits,retailer_id, territory_id, false, true, true, bundle, null, retailer_name, true, previousSessionID, pricelist_id);
            rvAuditHistory.setAdapter(mRetailerAuditAdapter);
            rvAuditHistory.setHasFixedSize(true);
            rvAuditHistory.setNestedScrollingEnabled(false);
            mRetailerAuditAdapter.notifyDataSetChanged();
            mStockAuditLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvAuditHistory.setLayoutManager(mStockAuditLayoutManager);

            // This is applied after the history adapter was built, so it only affects the current
            // audit list. The history list always gets false.
            showAddNew = showAddNew && allowActivity;

            if (activeVisitID > 0)
                bundle.putInt("visit_id", activeVisitID);

            mRetailerAuditAdapter = new RetailerAuditAdapter(getActivity(), audits,retailer_id, territory_id, showAddNew, startRetailerAudit, true, bundle, audit_masters, retailer_name, false, previousSessionID, pricelist_id);
            rvStockAudit.setAdapter(mRetailerAuditAdapter);
            rvStockAudit.setHasFixedSize(true);
            rvStockAudit.setNestedScrollingEnabled(false);
            mRetailerAuditAdapter.notifyDataSetChanged();
            mStockAuditLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvStockAudit.setLayoutManager(mStockAuditLayoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out which pricelists apply to the retailer and sets up the primary and secondary
     * pricelist rows. When business groups are installed, results are limited to distributors in
     * the user's groups.
     */
    private void fetchPricelistsForRetailer() {
        boolean businessGroupsInstalled = ModulesConfig.IsInstalled("feature_business_groups", mContext);
        String domain = "";
        if (businessGroupsInstalled) {
            try {
                List<OEDataRow> retailerBgRel = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);
                List<Integer> connectedIds = new ArrayList<>();
                List<Integer> bgIds = OEUser.current(mContext).getBusinessGroupList();
                for (OEDataRow row : retailerBgRel) {
                    // Only suppliers linked to the retailer through one of the current user's
                    // business groups are kept, each once.
                    if (row.hasField("bg_id") && bgIds.contains(row.getInt("bg_id"))) {
                        if (row.hasField("supplier_id") && !connectedIds.contains(row.getInt("supplier_id")))
                            connectedIds.add(row.getInt("supplier_id"));
                    }
                }
                // List.toString gives "[4, 9]", and stripping the brackets leaves "4, 9" for the
                // IN clause.
                String distIds = connectedIds.toString();
                distIds = distIds.replace("[", "");
                distIds = distIds.replace("]", "");

                // SQLite accepts an empty IN list, so a retailer with no supplier in the user's
                // business groups gets no pricelist rows at all. If this block throws, domain
                // stays empty and no distributor filter is applied.
                domain = " and tp.distributor_id in ("+distIds+" )";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        availablePriceLists = new ArrayList<>();
        String query = "select distinct bp.territory_id, tp.distributor_id, t.name as terr_name,rd.name as dist_name " +
                ",pp.id as terr_pricelist,  rr.pricelist_id as retailer_pricelist " +
                "from res_retailer rr " +
                "left join beat_plan_retailer bpr on rr.id = bpr.retailer_id " +
                "left join beat_plan bp on bp.id = bpr.beat_plan_id " +
                "left join territory_product tp on tp.territory_id = bp.territory_id " +
                "left join res_territory t on t.id = tp.territory_id " +
                "left join res_distributor rd on rd.id = tp.distributor_id " +
                "left join product_pricelist pp on t.pricelist_id = pp.id " +
                "where pp.p_type ='S' and rr.id = " + retailer_id + domain ;

        try {
            List<OEDataRow> rows = new ArrayList<>();
            Cursor c = new PricelistDB(mContext).RawQuery(query);
            List<OEColumn> cols = new ArrayList<>();
            cols.add(new OEColumn("territory_id", "Territory ID", BaseFields.varchar(250)));
            cols.add(new OEColumn("distributor_id", "Distributor ID", BaseFields.integer(0)));
            cols.add(new OEColumn("terr_pricelist", "Territory Pricelist", BaseFields.integer(0)));
            cols.add(new OEColumn("retailer_pricelist", "Retailer Pricelist", BaseFields.integer(0)));
            cols.add(new OEColumn("terr_name", "Territory Name", BaseFields.varchar(100)));
            cols.add(new OEColumn("dist_name", "Distributor Name", BaseFields.varchar(100)));
            // An empty cursor yields no rows, which leads to the fallback on pricelist_id below.
            if (c.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : cols) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, c));
                    }
                    rows.add(row);
                } while (c.moveToNext());
            }

            for (OEDataRow row : rows) {
                // A retailer specific pricelist takes precedence over the territory pricelist on
                // the same row. Rows with neither are skipped.
                if (row.hasField("retailer_pricelist") && row.getInt("retailer_pricelist") > 0) {
                    OEDataRow dRow = new OEDataRow();
                    dRow.put("territory_id", row.getInt("territory_id"));
                    dRow.put("distributor_id", row.getInt("distributor_id"));
                    dRow.put("terr_name", row.getString("terr_name"));
                    dRow.put("dist_name", row.getString("dist_name"));
                    dRow.put("pricelist_id", row.getInt("retailer_pricelist"));
                    // Duplicate removal depends on OEDataRow equality between two separately built
                    // rows.
                    if (!availablePriceLists.contains(dRow))
                        availablePriceLists.add(dRow);
                } else if (row.hasField("terr_pricelist") && row.getInt("terr_pricelist") > 0) {
                    OEDataRow dRow = new OEDataRow();
                    dRow.put("territory_id", row.getInt("territory_id"));
                    dRow.put("distributor_id", row.getInt("distributor_id"));
                    dRow.put("terr_name", row.getString("terr_name"));
                    dRow.put("dist_name", row.getString("dist_name"));
                    dRow.put("pricelist_id", row.getInt("terr_pricelist"));
                    if (!availablePriceLists.contains(dRow))
                        availablePriceLists.add(dRow);
                }
            }

            if (availablePriceLists.size() == 0) {
                // With no pricelist from the query, the pricelist_id already held is used. With
                // none, the row is hidden.
                if (pricelist_id > 0) {
                    availablePriceLists.add(pricelist_row);
                    priceListIDLayout.setVisibility(View.VISIBLE);
                    pricelist_row = new PricelistDB(mContext).select(pricelist_id);
                    priceListID.setText(pricelist_row.getString("name"));
                    priceListID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainbundle.putInt("retailer_id", retailer_id);
                                mainbundle.putString("mode", "details");
                                new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(),mainbundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    priceListIDLayout.setVisibility(View.GONE);
                }
            } else if (availablePriceLists.size() == 1) {
                priceListIDLayout.setVisibility(View.VISIBLE);
                // A single available pricelist replaces pricelist_id. The click handler reads the
                // field when clicked, so a later change to pricelist_id is what gets passed.
                pricelist_id = availablePriceLists.get(0).getInt("pricelist_id");
                pricelist_row = new PricelistDB(mContext).select(pricelist_id);
                priceListID.setText(pricelist_row.getString("name"));
                priceListID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            mainbundle.putInt("retailer_id", retailer_id);
                            mainbundle.putString("mode", "details");
                            mainbundle.putInt("selected_pricelist_id", pricelist_id);
                            mainbundle.putInt("distributor_id", availablePriceLists.get(0).getInt("distributor_id"));
                            new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(),mainbundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                priceListIDLayout.setVisibility(View.VISIBLE);
                // With several pricelists, pricelist_id is left as it was and the choice goes
                // through the picker. For example, three rows show "3 Prices Available".
                priceListID.setText(availablePriceLists.size() + " Prices Available");
                priceListID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showPricelistPickerPopUP();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The secondary pricelist comes only from the retailer record, independent of the
            // territory and distributor lookup above.
            if (retailerRow.hasField("sec_pricelist_id")) {
                sec_pricelist_id = retailerRow.getM2ORecord("sec_pricelist_id").getID();
                if (sec_pricelist_id > 0) {
                    sec_priceListIDLayout.setVisibility(View.VISIBLE);
                    sec_pricelist_row = new PricelistDB(mContext).select(sec_pricelist_id);
                    sec_priceListID.setText(sec_pricelist_row.getString("name"));
                    sec_priceListID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainbundle.putInt("retailer_id", retailer_id);
                                mainbundle.putString("mode", "details");
                                mainbundle.putInt("selected_pricelist_id", sec_pricelist_id);
                                new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), mainbundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    sec_priceListIDLayout.setVisibility(View.GONE);
                }
            } else {
                sec_priceListIDLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            priceListIDLayout.setVisibility(View.GONE);
            sec_priceListIDLayout.setVisibility(View.GONE);
        }
    }

    private RecyclerView rvTo;
    private RecyclerView rvComplaints;
    private ComplaintAdapter mComplaintAdapter;
    private LinearLayoutManager mComplaintLayoutManager;
    private ShelfAdapter mShelfAdapter;
    private LinearLayoutManager mShelfLayoutManager;
    private MerchandiseAdapter mMerchandiseAdapter;
    private MarketAssessmentAdapter mKycAdapter;
    private LinearLayoutManager mkycLayoutManager;
    private MarketAssessmentAdapter mIntelligenceAdapter;
    private LinearLayoutManager mIntelligenceLayoutManager;
    private RecyclerView rvKyc;
    private RecyclerView rvIntelligence;
    private RecyclerView rvShelf;
    private RecyclerView rvMerchandise;
    private TertiaryAdapter mTertiaryAdapter;
    /**
     * kycCompleted and marketIntelligenceCompleted only hold a result after loadkyc and
     * loadIntelligence have run. Each loader resets its flag to true and clears it for any
     * mandatory questionnaire without a final status.
     */
    boolean marketIntelligenceCompleted;

    /**
     * Builds the shelf row with an empty list; its items come from the LoadShelf background task.
     * Any exception is logged and leaves the row unset.
     */
    private void loadShelf(boolean forced) {
        try {
            Bundle bundle = new Bundle();
            if (retailerRow.getInt("id") > 0) {
                bundle.putInt("partner_id", retailer_id);
                bundle.putInt("beatplanid", beatplanid);
                bundle.putInt("beatscheduleid", beatscheduleid);
                bundle.putInt("territory_id", territory_id);
            }
            // Initialise Adapters
            List<OEDataRow> shelfActions = new ArrayList<>();
            boolean inActive = allowActivity;
            // With strict_sequence set, the forced argument alone decides whether the row is
            // active, whatever allowActivity says. Otherwise allowActivity decides.
            if (strict_sequence)
                inActive = forced;
            mShelfAdapter = new ShelfAdapter(getActivity(), shelfActions, retailer_id, 0, beatplanid,
                    beatscheduleid, territory_id, "retailer", inActive,0,unscheduled_visit);
            this.rvShelf.setAdapter(this.mShelfAdapter);
            rvShelf.setHasFixedSize(true);
            rvShelf.setNestedScrollingEnabled(false);
            mShelfLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvShelf.setLayoutManager(mShelfLayoutManager);
            // Try to load the data
            new LoadShelf(mContext).execute();

        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * The bundle is only built for a saved retailer (id above zero). For any other retailer the
     * adapter receives null.
     */
    private void loadTertiaryOrder(boolean forced) {
        try {
            Bundle bundle = null;
            if (retailerRow.getInt("id") > 0) {
                List<Integer> beatActivityIds = new ArrayList<>();
                List<OEDataRow> beatActivities = new ArrayList<>();
                try {
                    // A failed lookup is swallowed so the row still loads. type_ids then becomes
                    // the empty list "[]".
                    beatActivities = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Tertiary Order'");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                for (OEDataRow entity : beatActivities) {
                    beatActivityIds.add(entity.getInt("id"));
                }
                bundle = new Bundle();
                bundle.putInt("retailer_id", retailer_id);
                // type_ids uses the List.toString form, e.g. ids 3 and 7 give "[3, 7]". Whatever
                // reads it must parse that bracketed, comma-and-space form.
                bundle.putString("type_ids", beatActivityIds.toString());
                // visit_id is left out when there is no active visit (0), rather than passed as 0.
                if (activeVisitID != 0) {
                    bundle.putInt("visit_id", activeVisitID);
                }
            }
            // One empty OEDataRow, so the adapter always has exactly one item to draw.
            List<OEDataRow> jointWorkOrder = new ArrayList<>();
            OEDataRow order = new OEDataRow();
            jointWorkOrder.add(order);
            boolean inActive = allowActivity;
            if (strict_sequence)
                inActive = forced;
            mTertiaryAdapter = new TertiaryAdapter(getActivity(), jointWorkOrder, retailer_id,
                    0, beatplanid, beatscheduleid, territory_id, "retailer", inActive, bundle);
            rvTo.setAdapter(mTertiaryAdapter);
            rvTo.setHasFixedSize(true);
            rvTo.setNestedScrollingEnabled(false);
            // This reassigns the shelf layout manager field. After this call the field belongs to
            // rvTo, not rvShelf.
            mShelfLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvTo.setLayoutManager(mShelfLayoutManager);
            new LoadTertiary(mContext).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * If the history lookup fails, an alert is shown and the adapter gets a null bundle, but the
     * row is still built.
     */
    private void loadMerchandise() {
        try {
            Bundle bundle1 = null;
            if (retailerRow.getInt("id") > 0) {
                try {
                    List<Integer> beatActivityIds2 = new ArrayList<>();
                    List<OEDataRow> beatActivities2 = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Merchandise'");
                    for (OEDataRow entity2 : beatActivities2) {
                        beatActivityIds2.add(entity2.getInt("id"));
                    }
                    bundle1 = new Bundle();
                    bundle1.putInt("retailer_id", retailer_id);
                    bundle1.putString("type_ids", beatActivityIds2.toString());
                    bundle1.putBoolean("unscheduled_visit", unscheduled_visit);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    BaseFragment.ShowAlertDialog(getActivity(), "Oops!!", "Failed to load Merchandise history . . . ");
                    bundle1 = null;
                }
            }
            // Read for every retailer, including ids not above zero. An empty result disables the
            // row.
            List<OEDataRow> planogram = new PartnerPlanogramRelDB(mContext)
                    .selectRaw("partner_id = " + retailer_id);
            boolean hasPlanogram = planogram.size() != 0;
            boolean inActive = allowActivity;
            // Merchandise is only enabled when activities are allowed and a planogram exists
            if(!inActive){
                // hasPlanogram becomes the adapter's enable flag, e.g. a planogram present but
                // allowActivity false gives false. strict_sequence has no effect on this row.
                hasPlanogram = inActive;
            }
            List<OEDataRow> merchandiseWorkOrder = new ArrayList<>();
            OEDataRow order2 = new OEDataRow();
            merchandiseWorkOrder.add(order2);
            mMerchandiseAdapter = new MerchandiseAdapter(getActivity(), merchandiseWorkOrder, retailer_id, beatplanid,
                    beatscheduleid, territory_id, "retailer", hasPlanogram, bundle1);
            rvMerchandise.setAdapter(mMerchandiseAdapter);
            rvMerchandise.setHasFixedSize(true);
            rvMerchandise.setNestedScrollingEnabled(false);
            rvMerchandise.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            new LoadMerchandise(mContext).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * Builds the KYC row and computes kycCompleted from the retailer's "retailer kyc"
     * questionnaires.
     */
    private void loadkyc() {
        try {
            Bundle bundle = null;
            if (retailerRow.getInt("id") > 0) {
                bundle = new Bundle();
                bundle.putString("type", "retailer kyc");
                bundle.putBoolean("zero_sales",zero_sales);
                bundle.putInt("retailer_id", retailer_id);
                bundle.putInt("territory_id", territory_id);
                // Plan and schedule ids are only added when non-zero, so a reader sees absent keys
                // instead of 0.
                if (beatplanid != 0) {
                    bundle.putInt("beat_plan_id", beatplanid);
                }
                if (beatscheduleid != 0) {
                    bundle.putInt("beat_schedule_id", beatscheduleid);
                }

                List<Integer> marketAssessmentIds = new ArrayList<>();
                // KYC type ids come from beat activity types named exactly 'Retailer'. The survey
                // row uses 'Retailer Survey'.
                List<OEDataRow> marketAssessments = new BeatActivityTypeDB(mContext).selectRaw("name = 'Retailer'");
                for (OEDataRow entity : marketAssessments) {
                    marketAssessmentIds.add(entity.getInt("id"));
                }
                bundle.putString("type_ids", marketAssessmentIds.toString());
            }
            List<OEDataRow> marketAssessmentWorkOrder = new ArrayList<>();
            bundle.putString("type", "retailer kyc");
            bundle.putInt("visit_id", activeVisitID);
            mKycAdapter = new MarketAssessmentAdapter(getActivity(), marketAssessmentWorkOrder, retailer_id, beatscheduleid,
                    beatplanid, allowActivity, noActivityReason, bundle, unscheduled_visit);
            rvKyc.setAdapter(mKycAdapter);
            rvKyc.setHasFixedSize(true);
            rvKyc.setNestedScrollingEnabled(false);
            mKycAdapter.notifyDataSetChanged();
            mkycLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvKyc.setLayoutManager(mkycLayoutManager);
            // try loading the KYC details
            List<OEDataRow> questionnaires = new ArrayList<>();
            // A failure here is only logged. The adapter stays empty and kycCompleted keeps
            // whatever value it had reached, which may be the true set below.
            try {
                List<OEDataRow> changedquestionnaires = QuestionnaireDB.FetchQuestionnaires(mContext, retailer_id, territory_id,
                        isVirtualCall, traxOutlet,"retailer kyc",false,zero_sales);
                List<OEDataRow> updatedquestionnaires = new ArrayList<>();
                kycCompleted = true;

                for (OEDataRow row : changedquestionnaires) {

                    int answerCount = 0, score = 0,  questionCount = 0;
                    String status = "", result_mid = "";


                    // Recurring questionnaires skip the lookup, as do rows with no period field.
                    // They keep answerCount 0 and an empty status, so they count as not done
                    // unless marked not_mandatory.
                    if (row.hasField("period")) {
                        if (!row.getString("period").equalsIgnoreCase("recurring")) {
                            String condition = "";
                            if (row.hasField("period")) {
                                // Daily matches today's date exactly. Weekly, monthly and yearly
                                // accept completion dates on or after 7, 30 and 365 days back. Any
                                // other period adds no date filter, so every result counts. These
                                // compare 'YYYY-MM-DD' strings, which order like dates only if
                                // OEDate returns that same pattern.
                                if (row.getString("period").equalsIgnoreCase("daily")) {
                                    condition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                                } else if (row.getString("period").equalsIgnoreCase("weekly")) {
                                    condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                                } else if (row.getString("period").equalsIgnoreCase("monthly")) {
                                    condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                                } else if (row.getString("period").equalsIgnoreCase("yearly")) {
                                    condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                                }
                            }
                            // count() with no GROUP BY makes SQLite return exactly one row. When
                            // several results match, score, status and mid come from one of them,
                            // not a chosen one.
                            String query = "select count(distinct pa.question_id) ans_count," +
                                    "coalesce(r.score,0) as score,r.status as status," +
                                    "coalesce(r.mid,'') as result_mid from partner_profiling_answers pa " +
                                    " inner join crm_profiling_result r ON pa.result_id = r.id " +
                                    "inner join res_retailer rp ON r.partner_id = rp.id " +
                                    "where questionnaire_id = " + row.getInt("id") + condition + " and rp.id =" + retailerRow.getInt("id");

                            Cursor records = db(getActivity()).RawQuery(query);
                            // With no matching answers the single row still comes back, with
                            // ans_count 0, status null, score 0 and result_mid empty. Status then
                            // becomes null and the questionnaire counts as incomplete.
                            if (records.moveToFirst()) {
                                do {
                                    if (!records.getString(records.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                        answerCount = records.getInt(records.getColumnIndex("ans_count"));
                                        score = records.getInt(records.getColumnIndex("score"));
                                        status = records.getString(records.getColumnIndex("status"));
                                        result_mid = records.getString(records.getColumnIndex("result_mid"));
                                    }
                                } while (records.moveToNext());
                            }
                        }
                    }
                    // Called for every questionnaire, including recurring ones whose result_mid
                    // stays empty.
                    questionCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid, mContext, row);
                    OEDataRow dataRow = new OEDataRow();
                    dataRow.put("answerCount", answerCount);
                    dataRow.put("score", score);
                    dataRow.put("questionsCount", questionCount);
                    dataRow.put("result_mid", result_mid);
                    // enable_edit is set only on KYC rows. Survey rows leave it out.
                    dataRow.put("enable_edit", true);
                    dataRow.put("name", row.getString("name"));
                    dataRow.put("end_date", OEDate.convertToDisplayDate( row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    dataRow.put("retailer_id", retailer_id);
                    dataRow.put("beat_plan_id", beatplanid);
                    dataRow.put("beat_schedule_id", beatscheduleid);
                    dataRow.put("questionnaire_id", row.getInt("id"));
                    dataRow.put("create_time", row.getString("create_time"));
                    dataRow.put("type", row.getString("type"));
                    dataRow.put("period", row.getString("period"));
                    boolean notMandatory = false;
                    if (row.hasField("not_mandatory")) {
                        if (row.getBoolean("not_mandatory")) {
                            notMandatory = true;
                        }
                    }
                    dataRow.put("not_mandatory", notMandatory);
                    updatedquestionnaires.add(dataRow);
                    // Only mandatory questionnaires affect completion. A null or empty status, or
                    // 'draft' in any case, marks KYC incomplete. Any other status, e.g. 'done',
                    // counts as complete.
                    if (!(notMandatory)) {
                        if (status == null || status.equalsIgnoreCase("")) {
                            kycCompleted = false;
                        } else if (status != null && status.equalsIgnoreCase("draft")) {
                            kycCompleted = false;
                        }
                    }
                }
                // Repeats the default set before the loop: no questionnaires means completed.
                if(changedquestionnaires.size() == 0){
                    kycCompleted=true;
                }
                mKycAdapter.setData(mContext, updatedquestionnaires);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->MI", ex.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * Builds the retailer survey row and computes marketIntelligenceCompleted the same way loadkyc
     * does, but for type "retailer". A failure fetching questionnaires goes to the outer handler,
     * so it also stops setData.
     */
    private void loadIntelligence() {
        try {
            Bundle bundle = null;
            if (retailerRow.getInt("id") > 0) {
                bundle = new Bundle();
                bundle.putString("type", "retailer");
                bundle.putBoolean("zero_sales",zero_sales);
                bundle.putInt("retailer_id", retailer_id);
                bundle.putInt("territory_id", territory_id);
                if (beatplanid != 0) {
                    bundle.putInt("beat_plan_id", beatplanid);
                }
                if (beatscheduleid != 0) {
                    bundle.putInt("beat_schedule_id", beatscheduleid);
                }

                List<Integer> marketAssessmentIds = new ArrayList<>();
                List<OEDataRow> marketAssessments = new BeatActivityTypeDB(mContext).selectRaw("name = 'Retailer Survey'");
                for (OEDataRow entity : marketAssessments) {
                    marketAssessmentIds.add(entity.getInt("id"));
                }
                bundle.putString("type_ids", marketAssessmentIds.toString());
            }
            // The first retailer survey action decides whether the survey is allowed for this call type
            boolean isActive = allowActivity;
            // Only with feature_virtual_call is the survey gated by call type. A virtual call
            // needs virtual_call 'virtual' or 'all'. A physical call needs 'physical' or 'all',
            // and is checked only when checked in. Otherwise, or when the action has no
            // virtual_call, allowActivity stands. retailerActions must be set when this feature is
            // on.
            if (feature_virtual_call){
                for (OEDataRow row : retailerActions) {
                    if (row.hasField("action_type")) {
                        if (row.getString("action_type").equalsIgnoreCase("retailer survey")) {
                            if (row.hasField("virtual_call")) {
                                if (isVirtualCall) {
                                    isActive = row.getString("virtual_call").equalsIgnoreCase("virtual") || row.getString("virtual_call").equalsIgnoreCase("all");
                                } else {
                                    if (isCheckedIn) {
                                        isActive = row.getString("virtual_call").equalsIgnoreCase("physical") || row.getString("virtual_call").equalsIgnoreCase("all");
                                    }
                                }
                            }
                            // Stops at the first survey action even when it had no virtual_call
                            // field.
                            break;
                        }
                    }
                }
            }
           // Initialise RecyclerView
            List<OEDataRow> marketAssessmentWorkOrder = new ArrayList<>();
            bundle.putString("type", "retailer");
            bundle.putInt("visit_id", activeVisitID);
            mIntelligenceAdapter = new MarketAssessmentAdapter(getActivity(), marketAssessmentWorkOrder, retailer_id, beatscheduleid,
                    beatplanid, isActive, noActivityReason, bundle,unscheduled_visit);
            rvIntelligence.setAdapter(mIntelligenceAdapter);
            rvIntelligence.setHasFixedSize(true);
            rvIntelligence.setNestedScrollingEnabled(false);
            mIntelligenceAdapter.notifyDataSetChanged();
            mIntelligenceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvIntelligence.setLayoutManager(mIntelligenceLayoutManager);

            // try loading the market intelligence details
            List<OEDataRow> changedquestionnaires = QuestionnaireDB.FetchQuestionnaires(mContext, retailer_id, territory_id,
                    isVirtualCall,traxOutlet,"retailer",false,zero_sales);
            List<OEDataRow> updatedquestionnaires = new ArrayList<>();
            marketIntelligenceCompleted = true;
            for (OEDataRow row : changedquestionnaires) {

                int answerCount = 0, score = 0, questionCount = 0;
                String status = "", result_mid = "";

                if (row.hasField("period")) {
                    if (!row.getString("period").equalsIgnoreCase("recurring")) {
                        String condition = "";
                        if (row.hasField("period")) {
                            if (row.getString("period").equalsIgnoreCase("daily")) {
                                // Daily results here are matched against OEDate.getLocalDay(),
                                // whereas loadkyc uses getDay().
                                condition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getLocalDay() + "'";
                            } else if (row.getString("period").equalsIgnoreCase("weekly")) {
                                condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                            } else if (row.getString("period").equalsIgnoreCase("monthly")) {
                                condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                            } else if (row.getString("period").equalsIgnoreCase("yearly")) {
                                condition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                            }
                        }
                        String query = "select count(distinct pa.question_id) ans_count," +
                                "coalesce(r.score,0) as score,r.status as status," +
                                "coalesce(r.mid, '') as result_mid from partner_profiling_answers pa " +
                                " inner join crm_profiling_result r ON pa.result_id = r.id " +
                                "inner join res_retailer rp ON r.partner_id = rp.id " +
                                "where questionnaire_id = " + row.getInt("id") + condition + " and rp.id =" + retailerRow.getInt("id");

                        Cursor records = db(getActivity()).RawQuery(query);
                        if (records.moveToFirst()) {
                            do {
                                if (!records.getString(records.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    answerCount = records.getInt(records.getColumnIndex("ans_count"));
                                    score = records.getInt(records.getColumnIndex("score"));
                                    status = records.getString(records.getColumnIndex("status"));
                                    result_mid = records.getString(records.getColumnIndex("result_mid"));
                                }
                            } while (records.moveToNext());
                        }
                    }
                }
                questionCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid, mContext, row);

                OEDataRow dataRow = new OEDataRow();
                dataRow.put("answerCount", answerCount);
                dataRow.put("score", score);
                dataRow.put("questionsCount", questionCount);
                dataRow.put("result_mid", result_mid);
                dataRow.put("name", row.getString("name"));
                dataRow.put("end_date", OEDate.convertToDisplayDate( row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                dataRow.put("retailer_id", retailer_id);
                dataRow.put("beat_plan_id", beatplanid);
                dataRow.put("beat_schedule_id", beatscheduleid);
                dataRow.put("questionnaire_id", row.getInt("id"));
                dataRow.put("create_time", row.getString("create_time"));
                dataRow.put("type", row.getString("type"));
                dataRow.put("period", row.getString("period"));
                boolean notMandatory = false;
                if (row.hasField("not_mandatory")) {
                    if (row.getBoolean("not_mandatory")) {
                        notMandatory = true;
                    }
                }
                dataRow.put("not_mandatory", notMandatory);

                updatedquestionnaires.add(dataRow);
                // Same completion rule as KYC: a null, empty or 'draft' status on a mandatory
                // questionnaire clears the flag.
                if (!(notMandatory)) {
                    if (status == null || status.equalsIgnoreCase("")) {
                        marketIntelligenceCompleted = false;
                    } else if (status != null && status.equalsIgnoreCase("draft")) {
                        marketIntelligenceCompleted = false;
                    }
                }
            }
            if(changedquestionnaires.size() == 0){
                marketIntelligenceCompleted=true;
            }
            mIntelligenceAdapter.setData(mContext, updatedquestionnaires);
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }
    }

    /**
     * Built for every retailer id with no id check. Exceptions are only printed, not sent to aLog.
     */
    private void loadComplaints() {
        try {
            Bundle bundle = null;
            bundle = new Bundle();
            bundle.putInt("retailer_id", retailer_id);

            List<OEDataRow> complaintWorkOrder = new ArrayList<>();
            OEDataRow order1 = new OEDataRow();
            // One empty OEDataRow, so the row always shows a single item. The complaint list
            // itself comes from the LoadComplaints background task.
            complaintWorkOrder.add(order1);
            mComplaintAdapter = new ComplaintAdapter(getActivity(),
                    complaintWorkOrder, retailer_id,beatscheduleid,beatplanid,
                    territory_id, allowActivity, bundle, "retailer");
            rvComplaints.setAdapter(mComplaintAdapter);
            rvComplaints.setHasFixedSize(true);
            rvComplaints.setNestedScrollingEnabled(false);
            mComplaintAdapter.notifyDataSetChanged();
            mComplaintLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvComplaints.setLayoutManager(mComplaintLayoutManager);
            new LoadComplaints(mContext).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private ActivityAdapter mActivityAdapter;
    private LinearLayoutManager mActivityLayoutManager;
    private DemoAssetAdapter mDemoAssetAdapter;
    private LinearLayoutManager mDemoLayoutManager;
    TextView noMeetsLayout;
    private TextView outstandingAmountValue;
    LinearLayout requestsTypeList;
    private RecyclerView rvActivities;
    private RecyclerView rvDemoAssets;
    private RecyclerView rvMeets;
    private TextView tvCreditsAvailable;
    private TextView tvOutStandingAmount;
    private TextView tvPaymentsViewAll;

    /**
     * Returns the surveys of one questionnaire for this retailer, framed by an "add" row first and
     * a "viewAll" row last. On any failure the same two marker rows come back with nothing between
     * them, so callers always get at least two rows.
     */
    private List<OEDataRow> loadConsumerSurvey(final int questionnaireID) {
        try {
            List<OEDataRow> dataFilledList = new ArrayList<>();
            // The inner join on answers drops results with no saved answer, and the having clause
            // drops questionnaires with no linked question. Grouping by result id gives one row
            // per result, e.g. a 10 question survey with 4 answers gives total_count 10 and
            // answered_questions 4.
            String selectQuery = "select " +
                    " cpr.error_status as error, " +
                    " cpr.sync_status, " +
                    " cpr.mid, " +
                    " cpr.id, " +
                    " cpr.customer_name, " +
                    " cpr.customer_mobile, " +
                    " cpr.questionnaire_id, " +
                    " cpr.completion_date, " +
                    " cpr.activity_id, " +
                    " cpq.name as questionnaire_name, " +
                    "   count(distinct(pqqr.question)) as total_count, " +
                    " count(distinct(ppa.id)) as answered_questions" +
                    " from crm_profiling_result as cpr " +
                    "  inner join crm_profiling_questionnaire as cpq on cpq.id = cpr.questionnaire_id " +
                    "  inner join profile_questionnaire_quest_rel as pqqr on pqqr.questionnaire = cpr.questionnaire_id " +
                    "  inner join partner_profiling_answers as ppa on ppa.result_id = cpr.id " +
                    "  where  " +
                    "  cpq.type = 'survey' AND survey_at_retailer = 'true' AND cpr.questionnaire_id is not null and cpr.questionnaire_id = " + questionnaireID + " " +
                    " and cpr.partner_id = " + retailer_id + " AND date(cpr.completion_date) >= '" + starting_date + "' " +
                    " group by cpr.id" +
                    " having count(distinct(pqqr.question)) > 0 " +
                    "  order by cpr.completion_date desc ";
            ResultDB profileDb = new ResultDB(mContext);
            Cursor cursor = profileDb.RawQuery(selectQuery);
            OEDataRow addData = new OEDataRow();
            addData.put("type", "add");
            dataFilledList.add(addData);
            // One entry per selected alias. A column added to the query needs a matching entry
            // here to reach the row.
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("error", "error", BaseFields.varchar(256)));
            columns.add(new OEColumn("sync_status", "sync_status", BaseFields.varchar(256)));
            columns.add(new OEColumn("id", "id", BaseFields.integer()));
            columns.add(new OEColumn("mid", "mid", BaseFields.varchar(50)));
            columns.add(new OEColumn("customer_name", "customer_name", BaseFields.varchar(256)));
            columns.add(new OEColumn("customer_mobile", "customer_mobile", BaseFields.varchar(256)));
            columns.add(new OEColumn("questionnaire_id", "questionnaire_id", BaseFields.integer()));
            columns.add(new OEColumn("completion_date", "completion_date", BaseFields.datetime()));
            columns.add(new OEColumn("activity_id", "activity_id", BaseFields.integer()));
            columns.add(new OEColumn("questionnaire_name", "questionnaire_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("answered_questions", "answered_questions", BaseFields.integer()));
            columns.add(new OEColumn("total_count", "total_count", BaseFields.integer()));
            cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow data = new OEDataRow();
                    for (OEColumn column : columns) {
                        data.put(column.getName(), new BeatOrdersDB(mContext).createRowData(column, cursor));
                    }
                    dataFilledList.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The closing marker goes after all results, so the list reads add, results newest
            // first, viewAll.
            addData = new OEDataRow();
            addData.put("type", "viewAll");
            dataFilledList.add(addData);
            return dataFilledList;
        } catch (Exception e) {
            e.printStackTrace();
            List<OEDataRow> dataFilledList = new ArrayList<>();
            OEDataRow addData = new OEDataRow();
            addData.put("type", "add");
            dataFilledList.add(addData);
            addData = new OEDataRow();
            addData.put("type", "viewAll");
            dataFilledList.add(addData);
            return dataFilledList;
        }
    }

    /**
     * Lists meets the retailer attends, newest planned date first, in a horizontal list; with
     * none, the empty-state view is shown instead.
     */
    private void loadMeets() {
        try {
            List<OEDataRow> dataFilledList = new ArrayList<>();
            // The left join keeps an attendee row even when its meet is not stored locally; such a
            // row has null meet fields.
            String selectQuery = "select pm.id, pm.type,pm.name, pm.planned_date, pm.status " +
                    " from meet_attendees ma " +
                    " left join partner_meet pm on pm.id = ma.meeting_id " +
                    " where ma.partner_id = " + retailer_id + " order by pm.planned_date desc";
            MeetsDB profileDb = new MeetsDB(mContext);
            Cursor cursor = profileDb.RawQuery(selectQuery);
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("id", "meet id", BaseFields.integer()));
            columns.add(new OEColumn("type", "type", BaseFields.varchar(250)));
            columns.add(new OEColumn("name", "name", BaseFields.varchar(250)));
            columns.add(new OEColumn("planned_date", "planned_date", BaseFields.datetime()));
            columns.add(new OEColumn("status", "status", BaseFields.varchar(250)));

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow data = new OEDataRow();
                    for (OEColumn column : columns) {
                        data.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }
                    dataFilledList.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (dataFilledList.size() > 0) {
                noMeetsLayout.setVisibility(View.GONE);
                rvMeets.setVisibility(View.VISIBLE);
                MeetsListAdapter mMeetsAdapter = new MeetsListAdapter(dataFilledList, mContext);
                rvMeets.setAdapter(mMeetsAdapter);
                rvMeets.setHasFixedSize(true);
                rvMeets.setNestedScrollingEnabled(false);
                mMeetsAdapter.notifyDataSetChanged();
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvMeets.setLayoutManager(mLayoutManager);
                mMeetsAdapter.setData(dataFilledList);
                mMeetsAdapter.notifyDataSetChanged();
            } else {
                rvMeets.setVisibility(View.GONE);
                noMeetsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds one titled horizontal list per request group. Groups come from the "retailer" array
     * of cr_config in the first application row; an absent or unparsable config leaves no
     * configured groups.
     */
    private void loadRequests() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("pricelist_id", pricelist_id);
            bundle.putInt("beat_plan_id", beatplanid);
            bundle.putInt("retailer_id", retailer_id);
            bundle.putInt("beat_schedule_id", beatscheduleid);
            bundle.putInt("territory_id", territory_id);
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);


            JSONObject requestConfig = new JSONObject();
            JSONArray securityConfig = new JSONArray();
            try {
                List<OEDataRow> applicationDb = new ApplicationDB(mContext).select();
                if (applicationDb.size() > 0) {
                    OEDataRow application = applicationDb.get(0);
                    if (application.hasField("cr_config")) {
                        String cr_config_str = application.getString("cr_config");
                        requestConfig = new JSONObject(cr_config_str);
                        // The config may be stored either wrapped in a "config" object or bare;
                        // both forms are accepted.
                        if (requestConfig.has("config")) {
                            requestConfig = requestConfig.getJSONObject("config");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (requestConfig.has("retailer")) {
                securityConfig = requestConfig.getJSONArray("retailer");
            }
            // Group the configured request types by their group_type
            HashMap<String, JSONArray> requestMapping = new HashMap<>();
            for (int i = 0; i < securityConfig.length(); i++) {
                JSONObject fetchObj = securityConfig.getJSONObject(i);
                // Entries without group_type, or with an empty or "null" value, fall into
                // "Default"; org.json getString returns the text "null" for a JSON null, hence
                // that check.
                String currentType = "Default";
                if (fetchObj.has("group_type")
                        && !fetchObj.getString("group_type").equalsIgnoreCase("null")
                        && !fetchObj.getString("group_type").equalsIgnoreCase("")) {
                    currentType = fetchObj.getString("group_type");
                }
                    if (requestMapping.containsKey(currentType)) {
                        JSONArray jArray = requestMapping.get(currentType);
                        jArray.put(fetchObj);
                        requestMapping.put(currentType, jArray);
                    } else {
                        JSONArray jArray = new JSONArray();
                        jArray.put(fetchObj);
                        requestMapping.put(currentType, jArray);
                    }
            }
            // Requests saved without a group still need a place on screen, so "Default" is created
            // for them even when no configured type uses it.
            if (new OutletChangeRequestDB(mContext).selectRaw("(group_type = '' or group_type is null or group_type = 'null') " +
                    " and outlet_id = " + retailer_id, "order by req_date desc").size() > 0) {
                if (!requestMapping.containsKey("Default")) {
                    requestMapping.put("Default", new JSONArray());
                }
            }
            // Cleared first so repeated loads do not stack duplicate group views.
            requestsTypeList.removeAllViews();
            // HashMap order is unspecified, so the order of groups on screen can differ between
            // loads.
            for (Map.Entry<String, JSONArray> currentMapData : requestMapping.entrySet()) {
                JSONArray currentSecurity = currentMapData.getValue();
                String currentName = currentMapData.getKey();
                List<OEDataRow> dataFilledList = new ArrayList<>();
                LayoutInflater layoutInflater1 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout currentItem = (RelativeLayout) layoutInflater1.inflate(R.layout.request_type_list_item, null);
                ((TextView) currentItem.findViewById(R.id.type)).setText(currentName);
                // An empty first row is kept ahead of the stored requests in every list given to
                // this adapter.
                dataFilledList.add(new OEDataRow());
                RecyclerView currentRecycler = currentItem.findViewById(R.id.rvRequests);
                RequestAdapter mRequestsAdapter = new RequestAdapter();
                mRequestsAdapter = new RequestAdapter(getActivity(), dataFilledList, retailer_id, beatscheduleid, beatplanid, territory_id, bundle, retailerRow.getString("payment_mode"), currentSecurity, retailerRow, "retailer");
                currentRecycler.setAdapter(mRequestsAdapter);
                currentRecycler.setHasFixedSize(true);
                currentRecycler.setNestedScrollingEnabled(false);
                mRequestsAdapter.notifyDataSetChanged();
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                currentRecycler.setLayoutManager(mLayoutManager);
                List<OEDataRow> requestList = new ArrayList<>();
                if (currentName.equalsIgnoreCase("Default")) {
                    requestList = new OutletChangeRequestDB(mContext).selectRaw("(group_type = '' or group_type is null or group_type = 'null') and outlet_id = " + retailer_id, "order by req_date desc");
                } else {
                    // Single quotes are doubled so a group name with an apostrophe stays a valid
                    // SQL literal. The Default branch matches the same three empty forms used when
                    // grouping.
                    requestList = new OutletChangeRequestDB(mContext).selectRaw("group_type = '" + currentName.replace("'", "''") + "' and outlet_id = " + retailer_id, "order by req_date desc");
                }
                dataFilledList = new ArrayList<>();
                dataFilledList.add(new OEDataRow());
                dataFilledList.addAll(requestList);
                mRequestsAdapter.setData(mContext, dataFilledList, retailer_id);
                mRequestsAdapter.notifyDataSetChanged();
                requestsTypeList.addView(currentItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the BTL activity list. type_ids carries the BTL type ids as List.toString text, e.g.
     * "[3, 7]", and visit_id is added only for a positive active visit.
     */
    private void loadActivities(boolean allowDemo) {
        try {
            List<Integer> activityTypes;
            activityTypes = new ArrayList<>();
            List<OEDataRow> currentTypes = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'BTL'");
            for (OEDataRow currentRow : currentTypes) {
                activityTypes.add(currentRow.getInt("id"));
            }
            Bundle bundle = new Bundle();
            bundle.putInt("retailer_id", retailer_id);
            bundle.putString("type_ids", activityTypes.toString());
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);
            if (activeVisitID > 0) {
                bundle.putInt("visit_id", activeVisitID);
            }
            List<OEDataRow> dataFilledList = new ArrayList<>();
            dataFilledList.add(new OEDataRow());
            // Without strict sequencing the fragment-wide allowActivity flag decides whether
            // actions are enabled; with it, the caller's allowDemo value does.
            mActivityAdapter = new ActivityAdapter(getActivity(), dataFilledList, retailer_id, beatplanid, beatscheduleid, !strict_sequence ? allowActivity : allowDemo, bundle);
            rvActivities.setAdapter(mActivityAdapter);
            rvActivities.setHasFixedSize(true);
            rvActivities.setNestedScrollingEnabled(false);
            mActivityAdapter.notifyDataSetChanged();
            mActivityLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvActivities.setLayoutManager(mActivityLayoutManager);
            new LoadBTL(mContext).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same setup as activities but for Demo Asset types. Rows for this retailer follow the empty
     * first row, newest start_time first, and visit_id is always sent, even when zero.
     */
    private void loadDemoAssets(boolean allowDemo) {
        try {
            List<Integer> activityTypes;

            activityTypes = new ArrayList<>();
            List<OEDataRow> currentTypes = new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Demo Asset'");
            for (OEDataRow currentRow : currentTypes) {
                activityTypes.add(currentRow.getInt("id"));
            }
            Bundle bundle = new Bundle();
            bundle.putInt("retailer_id", retailer_id);
            bundle.putInt("beatplanid", beatplanid);
            bundle.putInt("beatscheduleid", beatscheduleid);
            bundle.putString("type_ids", activityTypes.toString());
            bundle.putBoolean("unscheduled_visit", unscheduled_visit);
            bundle.putInt("visit_id", activeVisitID);


            List<OEDataRow> dataFilledList = new ArrayList<>();
            dataFilledList.add(new OEDataRow());
            List<OEDataRow> leads = new DemoAssetDB(mContext).selectRaw("partner_id = " + retailer_id, " Order by start_time desc");
            if (leads.size() > 0) {
                dataFilledList.addAll(leads);
            }
            mDemoAssetAdapter = new DemoAssetAdapter(getActivity(), dataFilledList, retailer_id, beatplanid, beatscheduleid, !strict_sequence ? allowActivity : allowDemo, bundle);
            rvDemoAssets.setAdapter(mDemoAssetAdapter);
            rvDemoAssets.setHasFixedSize(true);
            rvDemoAssets.setNestedScrollingEnabled(false);
            mDemoAssetAdapter.notifyDataSetChanged();
            mDemoLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvDemoAssets.setLayoutManager(mDemoLayoutManager);

            // Separate try so a bad start_time only affects the last-demo label and flag, not the
            // list already set up.
            try {
                // The first row is the "add" placeholder; the latest demo asset follows it
                if ((dataFilledList.size() > 1)) {
                    lastDemoAssetTime.setText(OEDate.getInterval(dataFilledList.get(1).getLocalDateTime("start_time")) + " ago");
                    long hoursBetween = timeBetween(currentTime, dataFilledList.get(1).getLocalDateTime("start_time"));
                    // A latest demo whose timeBetween value is under 24 marks the demo as
                    // completed. With no demo rows the flag keeps its previous value and the label
                    // is hidden.
                    if (hoursBetween < 24L) demoAssetCompleted = true;
                    else demoAssetCompleted = false;
                } else {
                    lastDemoAssetTime.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->DemoAss", e.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums this retailer's balance rows: only positive balance values add to outstanding and only
     * positive credit values add to credits. Zero, negative or missing fields are skipped, e.g.
     * balances 120, -30 and 50 give 170.
     */
    private void loadNewPayments() throws Exception {
        Double newOutstanding = 0.0;
        Double newCredits = 0.0;
        List<OEDataRow> list = new CustomerSupplierBalanceDB(mContext).selectRaw("partner_id = " + retailer_id);
        for (OEDataRow row : list) {
            if (row.hasField("balance")) {
                Double balance = row.getDouble("balance");
                if (balance > 0) {
                    newOutstanding = newOutstanding + balance;
                }
            }
            if (row.hasField("credit")) {
                Double credit = row.getDouble("credit");
                if (credit > 0) {
                    newCredits = newCredits + credit;
                }
            }
        }
        // Outstanding is shown in two views, both from the same rounded total.
        tvOutStandingAmount.setText("" + MathHelper.roundConfig("" + newOutstanding));
        tvCreditsAvailable.setText("" + MathHelper.roundConfig("" + newCredits));
        outstandingAmountValue.setText("" + MathHelper.roundConfig("" + newOutstanding));
        // The listener is replaced on each load, so repeated calls keep one handler.
        tvPaymentsViewAll.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                Bundle bundle = new Bundle();
                bundle.putString("type", "S");
                bundle.putInt("retailer_id",retailer_id);
                AppScope scope = new AppScope(mContext);
                scope.main().startChildFragment(new PaymentHistory(), bundle, true);
            }
        });
    }

    /**
     * Shows a centred popup to pick one of the given distributors before opening payment
     * collection. The chosen id is written into the caller's bundle as supplier_id.
     */
    public void ShowDistributorSelectionPopupV2(List<Integer> distributors, final Bundle bundle) {
        List<SpinnerObject> distributorSpinnerData = new ArrayList<SpinnerObject>();
        final PopupWindow popupWindow;
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = layoutInflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_distributor = popup.findViewById(R.id.spn_distributor);
        popupWindow = new PopupWindow(
                popup,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );


        try {
            DistributorDB distributorDb = new DistributorDB(mContext);
            // List.toString brackets are stripped for the IN clause, e.g. [4, 9] becomes 4, 9.
            // Only active distributors are offered, and no match shows a warning and returns
            // before the popup is built.
            Cursor cursor = distributorDb.RawQuery("select id,name from res_distributor where active='true' and id IN (" + distributors.toString().replace("[", "").replace("]", "") + ")");
            if (cursor.moveToFirst()) {
                do {
                    distributorSpinnerData.add(new SpinnerObject(cursor.getInt(0), cursor.getString(1)));
                } while (cursor.moveToNext());
            } else {
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE).setTitleText("Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
                return;
            }
        } catch (Exception e) {
            // A query failure is only logged, so the popup still opens with the rows read so far.
            e.printStackTrace();
        }

        ArrayAdapter partnerSpinnerAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, distributorSpinnerData);
        spn_distributor.setAdapter(partnerSpinnerAdapter);
        Button btn_add_primary = popup.findViewById(R.id.btn_add_distributor_to_report);

        btn_add_primary.setText("COLLECT");
        ImageView spnImage = popup.findViewById(R.id.spn_distributor_image);
        spnImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_distributor));
        spnImage.setPadding(5, 5, 5, 5);
        btn_add_primary.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    bundle.putInt("supplier_id", (int) (((SpinnerObject) spn_distributor.getSelectedItem()).getId()));
                    scope.main().startChildFragment(new NewCollectPayment(), bundle, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Some Error Occurred", Toast.LENGTH_LONG).show();
                }
                // Dismissed after the attempt whether or not opening the payment screen failed.
                popupWindow.dismiss();
            }
        });

        Button btn_add_distributor_to_report_cancel = popup.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_add_distributor_to_report_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Every dismissal, including an outside touch, clears the dim set below.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope appScope = new AppScope(mContext);
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dim the main frame while the popup is shown
        AppScope appScope = new AppScope(mContext);
        final MainActivity main = appScope.main();
        // Dim the frame while the popup is up. Showing is posted to run after the current UI pass,
        // with the drawer layout as the anchor.
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, android.view.Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

	private String comment;
	// region Stock
	RecyclerView stocksRV;
	private StocksAdapter mStocksAdapter;
	private TextView tvViewAllStocks;
	private LinearLayout layoutNoStocks;
	//endregion

	// Region Demo
	private ProductsDemoAdapter mDemoAdapter;
	private TextView tvViewAllDemos;
	private RecyclerView rvDemos;
	//endregion
	private RecyclerView rvOrders;
	private OrdersAdapter mOrderAdapter;
	private LinearLayoutManager mOrderLayoutManager;
	private RecyclerView rvInvoices;
	//region Schemes
	private LinearLayoutManager mSchmesLayoutManager;
	private RecyclerView rvSchemes;
	private SchemesAdapter mSchemesAdapter;
	private LinearLayout layoutNoSchemes;
	//endregion

	//region MultiBillSchemes
	private RecyclerView rvMultiBillSchemes;
	private MultiSchemesAdapter mMultiSchemesAdapter;
	private LinearLayoutManager mMultiSchmesLayoutManager;
	private LinearLayout layoutNoMultiSchemes;
	//endregion

	//region Supplier Orders
	private RecyclerView rvSuppliedOrders;
	private SuppliedOrdersAdapter suppliedOrdersAdapter;
	private LinearLayoutManager mSuppliedOrderLayoutManager;

	//endregion

	// region Stocks
	private void loadStocks() {
		try {

			tvViewAllStocks.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					// Reads the field at click time, so a later change to allowActivity affects
					// this button.
					if (allowActivity) {
						UpdateRetailerStock();
					} else {
						Toast.makeText(mContext, "Please Check-In to update Stocks.", Toast.LENGTH_SHORT).show();
					}
				}
			});

			// With advanced stock audit installed, the per-audit list replaces the summary card.
			// Otherwise only the summary card is shown.
			if (ModulesConfig.IsInstalled("feature_advanced_retailer_stock_audit",mContext)){
				stockLayout.setVisibility(View.GONE);
				stocksRV.setVisibility(View.VISIBLE);
			}else {
				stockLayout.setVisibility(View.VISIBLE);
				stocksRV.setVisibility(View.GONE);
			}

			Bundle args = new Bundle();
			args.putInt("beat_plan_id", beatplanid);
			args.putInt("retailer_id", retailer_id);
			args.putInt("beat_schedule_id", beatscheduleid);
			args.putInt("territory_id", territory_id);

			List<OEDataRow> products = new ArrayList<>();
			// The list always begins with one blank row ahead of the audit rows, so index 0 is
			// never an audit entry and the list is never empty.
			products.add(new OEDataRow());
			RetailerStockMasterDB rm = new RetailerStockMasterDB(mContext);
			products.addAll(rm.selectRaw("retailer_id = "+ retailer_id, "order by audit_date desc"));

			mStocksAdapter = new StocksAdapter(getActivity(), products, args);
			stocksRV.setAdapter(mStocksAdapter);
			stocksRV.setHasFixedSize(true);
			stocksRV.setNestedScrollingEnabled(false);

			mStocksAdapter.notifyDataSetChanged();
			mActivityLayoutManager
					= new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			stocksRV.setLayoutManager(mActivityLayoutManager);


			// Per product, the max(stock_date) aggregate makes SQLite take quantity from the
			// latest stock row. Rows whose product has no price are dropped by "value is not
			// null". For example, product A with latest qty 3 at price 10 and product B with qty 2
			// at price 5 give count 2, qty 5, value 40.
			String sqlLastStockingEntry = "select count(product_id), sum(qty), sum(value) from ( select distinct(rps.product_id) as product_id, max(rps.stock_date)," +
					"rps.quantity as qty, (pp.lst_price * rps.quantity) as value from retailer_product_stock rps  left join product_product pp on pp.id = rps.product_id where rps.retailer_id = " + retailer_id + " " +
					"and rps.quantity is not null and value is not null group by rps.product_id Order by rps.stock_date desc  )";
			Cursor stockCursor = db(mContext).RawQuery(sqlLastStockingEntry);
			double quantity = 0d;
			double value = 0d;
			int outofStock = 0;
			if (stockCursor.moveToFirst()){
				do{
					quantity = stockCursor.getDouble(1);
					value = stockCursor.getDouble(2);
					ProductsDB p = new ProductsDB(mContext);
					// The aggregate yields a single row, so this loop runs once. Out of stock is
					// all products minus products with a stock entry. For example, 120 products
					// with 45 stocked gives 75.
					outofStock = p.count() - stockCursor.getInt(0);
				}while (stockCursor.moveToNext());
			}
			distributor_stockcard_stock_qty.setText(""+ MathHelper.round(quantity,2));
			distributor_stockcard_stock_value.setText(""+ MathHelper.round(value,2));
			distributor_stockcard_out_of_stock.setText(""+ outofStock);

			layoutNoStocks.setVisibility(View.GONE);

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}

	//endregion

	//region Demo Products
	private void loadProductDemos() {
		try {

			tvViewAllDemos.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					try {

						List<Integer> beatActivityIds = new ArrayList<>();

						BeatActivityTypeDB beatActivityType = new BeatActivityTypeDB(mContext);
						List<OEDataRow> beatActivityRows = beatActivityType.selectRaw("action_type = 'Demo'");

						for(OEDataRow row : beatActivityRows) {
							beatActivityIds.add( row.getInt("id") );
						}

						Bundle args = new Bundle();
						args.putInt("retailer_id", retailer_id);
						// The IDs are passed as a list string, e.g. "[4, 7]".
						args.putString("type_ids", beatActivityIds.toString());
						BeatHistoryPage mFrag = new BeatHistoryPage();
						new AppScope(mContext).main().startChildFragment(mFrag, args, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});


			List<OEDataRow> products = new ArrayList<>();
			// The adapter starts with just one blank row; LoadDemos fills in the data
			// asynchronously.
			products.add(new OEDataRow());
			mDemoAdapter = new ProductsDemoAdapter(getActivity(),products, allowActivity, retailer_id, retailer_mid, beatplanid, beatscheduleid, territory_id, comment);
			rvDemos.setAdapter(mDemoAdapter);
			rvDemos.setHasFixedSize(true);
			rvDemos.setNestedScrollingEnabled(false);

			mDemoAdapter.notifyDataSetChanged();
			mDemoLayoutManager
					= new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			rvDemos.setLayoutManager(mDemoLayoutManager);

			new LoadDemos(mContext).execute();

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}

	//endregion

	//region Orders
	private void loadOrders() {
		try {

			List<Integer> beatActivityIds = new ArrayList<>();
			BeatActivityTypeDB beatActivityType = new BeatActivityTypeDB(mContext);
			List<OEDataRow> beatActivityRows = beatActivityType.selectRaw("action_type = 'Order' OR action_type = 'No Order'");
			for(OEDataRow row : beatActivityRows) {
				beatActivityIds.add( row.getInt("id") );
			}
			Bundle bundle = new Bundle();
			bundle.putInt("beat_plan_id", beatplanid);
			bundle.putInt("retailer_id", retailer_id);
			bundle.putInt("beat_schedule_id", beatscheduleid);
			bundle.putInt("territory_id", territory_id);
			bundle.putString("type_ids", beatActivityIds.toString());
			bundle.putBoolean("unscheduled_visit", unscheduled_visit);
			bundle.putInt("visit_id", activeVisitID);
			// selectedVCAction must be non-null. When it is empty, no vc_type key is added to the
			// bundle.
			if (!selectedVCAction.equalsIgnoreCase("")) {
				bundle.putString("vc_type", selectedVCAction);
			}
			bundle.putBoolean("checked_in", isCheckedIn);
			bundle.putBoolean("virtual_call", isVirtualCall);

			ArrayList<OEDataRow> stocksRow = new ArrayList<>();
			ArrayList<OEDataRow> suppliedOrderRow = new ArrayList<>();

			// The restrictions are applied in sequence. The secondary-order and purchase-order
			// checks clear allowOrder, the product-return override may set it back, and the audit
			// check may clear it again.
			if (ModulesConfig.IsInstalled("feature_restrict_secondary_order", getActivity())){
				layoutNoActivity.setVisibility(View.GONE);
				txtNoActivities.setVisibility(View.GONE);
				allowOrder = false;
			}

			if (allowPurchaseOrder){
				allowOrder = false;
			}
			// local copy: the overdue-payment override below must not change the field
			boolean allowActivity = this.allowActivity;
			boolean allowPartialDue = false;

			if (ModulesConfig.IsInstalled("feature_productreturn", mContext)) {
				// The override depends on the exact wording of noActivityReason: one message must
				// match in full (case ignored), and the other must appear as a prefix fragment. If
				// that wording changes where the reason is set, the override silently stops
				// applying. noActivityReason must be non-null here.
				if (noActivityReason.equalsIgnoreCase("Kindly clear the Outstanding Balance to place order.")||
						noActivityReason.contains("Payment Overdue, Please clear payment for ")) {
					allowOrder = true;
					allowActivity = true;
					allowPartialDue = true;
				}
			}
			// This check runs after the overdue-payment override above, so a missing closing audit
			// disables ordering even when that override has just re-enabled it. Moving it earlier
			// would let the override win.
			if (ModulesConfig.IsInstalled("feature_audit_mandatory_order", mContext)){
				RetailAuditSessionDB da = new RetailAuditSessionDB(mContext);
				List<OEDataRow> audit = da.selectRaw("status = 'closing' and type = 'custom' and outlet_id = '"+ retailer_id + "'", "order by date desc");
				if (!(audit.size()>0)){
					allowOrder = false;
				}
			}
			mOrderAdapter = new OrdersAdapter(getActivity(), retailer_id, retailer_mid,
					beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude,
					stocksRow, bundle, allowOrder, allowActivity, allowPartialDue);

			rvOrders.setAdapter(mOrderAdapter);
			rvOrders.setHasFixedSize(true);
			rvOrders.setNestedScrollingEnabled(false);

			mOrderAdapter.notifyDataSetChanged();
			mOrderLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			rvOrders.setLayoutManager(mOrderLayoutManager);

			//region Supplied Orders
			if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
				DistributorRetailerRelDB drd = new DistributorRetailerRelDB(mContext);
				List<OEDataRow> distributor = drd.selectRaw("supplier_id =" + retailer_id);
				// Supplied orders appear only for a retailer that is the supplier_id in some
				// distributor-retailer relation. Otherwise the list is hidden.
				if (distributor.size()>0) {
					rvSuppliedOrders.setVisibility(View.VISIBLE);
					suppliedOrdersAdapter = new SuppliedOrdersAdapter(getActivity(), retailer_id, retailer_mid,
							beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude,
							suppliedOrderRow, bundle, allowOrder, allowActivity, allowPartialDue);
					rvSuppliedOrders.setAdapter(suppliedOrdersAdapter);
					rvSuppliedOrders.setHasFixedSize(true);
					rvSuppliedOrders.setNestedScrollingEnabled(false);

					suppliedOrdersAdapter.notifyDataSetChanged();
					mSuppliedOrderLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
					rvSuppliedOrders.setLayoutManager(mSuppliedOrderLayoutManager);
				}else {
					rvSuppliedOrders.setVisibility(View.GONE);
				}
			}else {
				rvSuppliedOrders.setVisibility(View.GONE);
			}
			//endregion

			LoadOrdersData();

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}

	/**
	 * Fills mOrderAdapter, so loadOrders must create it first. The list is built as: two blank
	 * rows, then Order/No Order activities since starting_date (newest first), then unlinked
	 * partner orders, then one trailing blank row. The adapter's positions follow this layout.
	 */
	private void LoadOrdersData() {

		List<OEDataRow> activityData = new ArrayList<>();
		List<OEDataRow> suppliedOrderData = new ArrayList<>();

		try {
			String sql = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, "
					+ "bo.type_id as type_id, bat.action_type, bat.name, so.mid as mid, so.sync_status as sync_status, "
					+ "so.error_status as error, bo.sync_status as activity_sync_status, bo.error_status as activity_error,"
					+ "so.d_status, p_status, so.state, so.tax_source, so.order_type from "
					+ "beat_orders bo left join sale_order as so on bo.id = so.activity_id "
					+ "left join beat_activity_type bat on bo.type_id = bat.id "

					+ "where bo.retailer_id = " + retailer_id + " and bo.device_time >= '" + starting_date + "' "
					+ "order by bo.device_time desc";
			Cursor cursor = new OrdersDB(mContext).RawQuery(sql);

			List<OEColumn> columns = new ArrayList<>();
			columns.add(new OEColumn("order_id", "Order id", BaseFields.integer()));
			columns.add(new OEColumn("device_time", "Date", BaseFields.datetime()));
			columns.add(new OEColumn("amount_total", "Total Order Amount", BaseFields.numeric()));
			columns.add(new OEColumn("type_id", "Activity type id", BaseFields.integer()));
			columns.add(new OEColumn("action_type", "activity action type", BaseFields.varchar(25)));
			columns.add(new OEColumn("name", "activity name", BaseFields.varchar(50)));
			columns.add(new OEColumn("mid", "order mid", BaseFields.varchar(50)));
			columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
			columns.add(new OEColumn("error", "Error", BaseFields.text()));
			columns.add(new OEColumn("activity_error", "Activity Error", BaseFields.text()));
			columns.add(new OEColumn("activity_sync_status", "Activity Sync Status", BaseFields.integer()));
			columns.add(new OEColumn("activity_id", "Activity id", BaseFields.integer()));
			columns.add(new OEColumn("d_status", "Delivery Status", BaseFields.integer()));
			columns.add(new OEColumn("p_status", "Payment Status", BaseFields.integer()));
			columns.add(new OEColumn("state", "Order Status", BaseFields.integer()));
			columns.add(new OEColumn("tax_source", "Order Status", BaseFields.numeric(0f)));
			columns.add(new OEColumn("order_type", "Order Status", BaseFields.text()));
			cursor.getCount();

			List<Integer> existingOrdersIDs = new ArrayList<>();

			activityData.add(new OEDataRow());
			activityData.add(new OEDataRow());

			if (cursor.moveToFirst()) {
				do {
					// keep only Order / No Order activities
					if (cursor.getString(5) !=null) {
						if (cursor.getString(5).equals("Order") || cursor.getString(5).equals("No Order")) {

							OEDataRow row = new OEDataRow();
							for (OEColumn column : columns) {
								OrdersDB orderDB = new OrdersDB(mContext);
								Object objValue = orderDB.createRowData(column, cursor);
								row.put(column.getName(), objValue);
							}
							activityData.add(row);
							// Collected IDs are excluded from the second order query below.
							if (row.hasField("order_id")) {
								existingOrdersIDs.add(row.getInt("order_id"));
							}
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			OrdersDB orderDB = new OrdersDB(mContext);
			// Orders for this partner that are not tied to a listed activity are added here, so
			// nothing is shown twice. For example, IDs [12, 15] become "id not in (12, 15)". With
			// no IDs the clause is "id not in ()", which SQLite accepts and treats as true for
			// every row.
			List<OEDataRow> NonScheduleOrder = orderDB.selectRaw("partner_id = "+ retailer_id +" and id not in ("+
					existingOrdersIDs.toString().replace("[", "").replace("]", "")+")");

			for (OEDataRow row : NonScheduleOrder){
				// Tagged so these orders carry the same action_type as the activity rows above.
				row.put("action_type","Order");
			}
			activityData.addAll(NonScheduleOrder);
			activityData.add(new OEDataRow());

			mOrderAdapter.setData(getActivity(), retailer_id, beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, activityData);


			//region Supplied Order
			if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
				DistributorRetailerRelDB drd = new DistributorRetailerRelDB(mContext);
				List<OEDataRow> distributor = drd.selectRaw("supplier_id =" + retailer_id);
				if (distributor.size() > 0) {

					OrdersDB orderDB1 = new OrdersDB(mContext);
					// Supplied orders are those where this retailer is the distributor, newest
					// first.
					List<OEDataRow> order = orderDB1.selectRaw("distributor_id = " + retailer_id + " order by date_order desc");
					rvSuppliedOrders.setVisibility(View.VISIBLE);
					// This list also starts and ends with a blank row, matching the layout of the
					// order list.
					suppliedOrderData.add(new OEDataRow());

					for (OEDataRow row : order) {
						row.put("action_type", "Order");
					}

					suppliedOrderData.addAll(order);
					suppliedOrderData.add(new OEDataRow());
					suppliedOrdersAdapter.setData(getActivity(), retailer_id, beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, suppliedOrderData);
				}
			}
			//endregion
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//endregion

	//region invoices
	private void loadInvoices() {
		try {
			AccountInvoicesDB aid = new AccountInvoicesDB(mContext);
			List<OEDataRow> invoices = aid.selectRaw("partner_id = '" + retailer_id + "'");
			InvoicesAdapter invoiceAdapter = new InvoicesAdapter(mContext, retailer_id, retailer_mid,
					beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, invoices, allowActivity);
			rvInvoices.setAdapter(invoiceAdapter);
			rvInvoices.setHasFixedSize(true);
			rvInvoices.setNestedScrollingEnabled(false);

			invoiceAdapter.notifyDataSetChanged();
			LinearLayoutManager invoiceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			rvInvoices.setLayoutManager(invoiceLayoutManager);


			invoiceAdapter.setData(getActivity(), retailer_id, beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, invoices);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//endregion

	//region Schemes
	private void loadSchemes() {
		try {
			Bundle args = new Bundle();
			args.putInt("beat_plan_id", beatplanid);
			args.putInt("retailer_id", retailer_id);
			args.putInt("beat_schedule_id", beatscheduleid);
			args.putInt("territory_id", territory_id);
			args.putString("type", "S");
			// Without the sale scheme module, the empty-schemes layout is shown and no load is
			// started.
			if (ModulesConfig.IsInstalled("module_sale_scheme", mContext)){
				ArrayList<OEDataRow> schemes = new ArrayList<>();
				mSchemesAdapter = new SchemesAdapter(getActivity(), schemes, args);
				rvSchemes.setAdapter(mSchemesAdapter);
				rvSchemes.setHasFixedSize(true);
				rvSchemes.setNestedScrollingEnabled(false);

				mSchmesLayoutManager
						= new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
				rvSchemes.setLayoutManager(mSchmesLayoutManager);

				new LoadSchemes(mContext).execute();
			}else {
				layoutNoSchemes.setVisibility(View.VISIBLE);
				layoutScheme.setVisibility(View.GONE);
			}

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}

	//endregion

	//region MultiBillSchemes
	private void loadMultiBillSchemes() {
		try {
			Bundle args = new Bundle();
			args.putInt("retailer_id", retailer_id);
			args.putString("type", "S");
			// Same module gate as single-bill schemes; this bundle carries only the retailer and
			// the type.
			if (ModulesConfig.IsInstalled("module_sale_scheme", mContext)){
				ArrayList<OEDataRow> schemes = new ArrayList<>();
				mMultiSchemesAdapter = new MultiSchemesAdapter(getActivity(), schemes, args, retailer_id);
				rvMultiBillSchemes.setAdapter(mMultiSchemesAdapter);
				rvMultiBillSchemes.setHasFixedSize(true);
				rvMultiBillSchemes.setNestedScrollingEnabled(false);

				mMultiSchmesLayoutManager
						= new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
				rvMultiBillSchemes.setLayoutManager(mMultiSchmesLayoutManager);

				new LoadMultiBillSchemes(mContext).execute();
			}else {
				layoutNoMultiSchemes.setVisibility(View.VISIBLE);
				layoutMultiScheme.setVisibility(View.GONE);
			}

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}

    private LinearLayout layoutSequence;
    private TextView outletCode;
    private TextView tvAvgOrder, tvAvgSKU, tvGrowth, tvOutletType, tvProgramType, tvRetailerAddress, tvRetailerClass, tvSequenceNo;

    /*
     * Loads the retailer's details into the screen: title, sequence, class, code, phone, visit indicators,
     * outlet type, address, target, average order figures, growth and banner.
     */
    private void loadRetailer(){
        try {
            scope.main().setTitle(retailerRow.getString("name"));

            // The sequence number is shown only when the retailer belongs to the current beat
            // plan.
            List<OEDataRow> beat_row = new BeatPlanRetailerDB(mContext).selectRaw("beat_plan_id = "+beatplanid+" AND retailer_id = "+ retailer_id);
            // When a row exists but has no sequence field, the layout's visibility is left as it
            // was.
            if(beat_row.size() > 0) {
                if (beat_row.get(0).hasField("sequence")) {
                    layoutSequence.setVisibility(View.VISIBLE);
                    tvSequenceNo.setText(Integer.toString(beat_row.get(0).getInt("sequence")));
                }
            }
            else{
                layoutSequence.setVisibility(View.GONE);
            }

            // Class and code are shown upper-cased, and each label is hidden when its field is
            // absent.
            if (retailerRow.hasField("class_type")) {
                tvRetailerClass.setText(retailerRow.getString("class_type").toUpperCase());
            }else{
                tvRetailerClass.setVisibility(View.GONE);
            }

            if (retailerRow.hasField("code")) {
                outletCode.setText(retailerRow.getString("code").toUpperCase());
            }else{
                outletCode.setVisibility(View.GONE);
            }

            // Mobile takes priority over phone, and null or empty values count as absent. When
            // both are absent, the label reads "NA" and phone_number becomes an empty string,
            // never null.
            if(retailerRow.hasField("mobile") && (retailerRow.getString("mobile") != null && !retailerRow.getString("mobile").equals("")) ){
                tvPhone.setText(retailerRow.getString("mobile"));
                phone_number = retailerRow.getString("mobile");
            }else if(retailerRow.hasField("phone") && (retailerRow.getString("phone") != null && !retailerRow.getString("phone").equals(""))){
                tvPhone.setText(retailerRow.getString("phone"));
                phone_number = retailerRow.getString("phone");
            }else{
                tvPhone.setText("NA");
                phone_number = "";
            }

            String indicator = "";
            // The visit indicator comes from the first beat-plan row returned for this retailer
            // across all beat plans. This differs from the sequence lookup above, which is limited
            // to the current beat plan.
            List<OEDataRow> list_beat_retailer  = new BeatPlanRetailerDB(mContext).selectRaw("retailer_id = "+ retailer_id);
            if(list_beat_retailer.size() > 0){
                indicator = list_beat_retailer.get(0).getString("weekly_indicator");
            }
            // A retailer with no beat-plan row, or an empty indicator, shows all six positions
            // gray.
            if (indicator.equalsIgnoreCase("")) {
                indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
            } else {
                // bring the indicator to exactly six positions, one per indicator view
                if(indicator.length() > 6){
                    if(ModulesConfig.IsInstalled("feature_visit_indicator_v2", mContext)){
                        indicator = indicator.substring(indicator.length() - 6);
                    }else{
                        indicator = indicator.substring(0, 6);
                    }
                }else if(indicator.length() < 6){
                    // Shorter values are left-padded with zeros, so "101" becomes "000101" and the
                    // missing leading positions are treated as "0".
                    int numberCount = 6 - indicator.length();
                    for(int i = 0; i < numberCount; i++){
                        indicator = "0"+indicator;
                    }
                }
                //3 then yellow (with return indicator) or green, 2 then green, else red
                if(ModulesConfig.IsInstalled("feature_daily_indicator", mContext) || ModulesConfig.IsInstalled("feature_visit_indicator", mContext)){
                    // Under daily or visit: "3" is yellow when the return-indicator feature is
                    // installed and green otherwise, "2" is green, and every other character,
                    // including "0" and "1", is red.
                    if(indicator.substring(0, 1).equalsIgnoreCase("3")){
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        }else{
                            indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }
                    else if(indicator.substring(0, 1).equalsIgnoreCase("2")){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }

                    if(indicator.substring(1, 2).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(1, 2).equalsIgnoreCase("2")){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }
                    if(indicator.substring(2, 3).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(2, 3).equalsIgnoreCase("2")){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }

                    if(indicator.substring(3, 4).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(3, 4).equalsIgnoreCase("2")){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }

                    if(indicator.substring(4, 5).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(4, 5).equalsIgnoreCase("2")){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }
                    if(indicator.substring(5, 6).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", mContext)) {
                            indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        } else {
                            indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                        }
                    }else if(indicator.substring(5, 6).equalsIgnoreCase("2")){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }

                }else if(ModulesConfig.IsInstalled("feature_visit_indicator_v2", mContext)){
                    //0 then grey, 1 then yellow, 2 then dark blue, 6 and above green, else gray
                    if(indicator.substring(0, 1).equalsIgnoreCase("0")){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }
                    else if(Integer.parseInt(indicator.substring(0, 1)) == 1){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }
                    else if(Integer.parseInt(indicator.substring(0, 1)) == 2){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(0, 1)) >= 6){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(1, 2).equalsIgnoreCase("0")) {
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(1, 2)) == 1){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(1, 2)) == 2){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(1, 2)) >= 6){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(2, 3).equalsIgnoreCase("0")) {
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(2, 3)) == 1){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(2, 3)) == 2){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(2, 3)) >= 6){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(3, 4).equalsIgnoreCase("0")) {
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(3, 4)) == 1){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(3, 4)) == 2){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(3, 4)) >= 6){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(4, 5).equalsIgnoreCase("0")) {
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(4, 5)) == 1){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(4, 5)) == 2){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(4, 5)) >= 6){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }

                    if(indicator.substring(5, 6).equalsIgnoreCase("0")) {
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(Integer.parseInt(indicator.substring(5, 6)) == 1){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }else if(Integer.parseInt(indicator.substring(5, 6)) == 2){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    }else if(Integer.parseInt(indicator.substring(5, 6)) >= 6){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else{
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }
                } else{ //0 - Gray(Not visited), 1 - Blue(Visited), else - Green(Sale)
                    if(indicator.substring(0, 1).equalsIgnoreCase("0")){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }
                    else if(indicator.substring(0, 1).equalsIgnoreCase("1")){
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed)); //Visited
                    }else{
                        indicator1.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green)); //Sale
                    }

                    if(indicator.substring(1, 2).equalsIgnoreCase("0")) {
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(1, 2).equalsIgnoreCase("1")){
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator2.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }

                    if(indicator.substring(2, 3).equalsIgnoreCase("0")) {
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(2, 3).equalsIgnoreCase("1")){
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator3.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }

                    if(indicator.substring(3, 4).equalsIgnoreCase("0")) {
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(3, 4).equalsIgnoreCase("1")){
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator4.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }

                    if(indicator.substring(4, 5).equalsIgnoreCase("0")) {
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(4, 5).equalsIgnoreCase("1")){
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator5.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }

                    if(indicator.substring(5, 6).equalsIgnoreCase("0")) {
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    }else if(indicator.substring(5, 6).equalsIgnoreCase("1")){
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    }else{
                        indicator6.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }
                }
            }

            // The outlet type name is read from the partner type table using the id of the linked
            // record.
            if (retailerRow.hasField("retailer_type")) {
                OEDataRow retailer_type = new PartnerTypeDB(mContext).select(retailerRow.getM2ORecord("retailer_type").getID());
                String retailer_name = retailer_type.getString("name");
                tvOutletType.setText(retailer_name);
                btnOutletType.setText(retailer_name);
                // The outlet type button only displays the type name here, so clicks on it are
                // turned off.
                btnOutletType.setClickable(false);
            } else {
                tvOutletType.setVisibility(View.GONE);
                btnOutletType.setVisibility(View.GONE);
            }

            updateDistanceDisplay(partner_latitude, partner_longitude, false);

            // Builds the address in a fixed order: street, street2, area, zone, city, zip and
            // state. Each part after the first is joined with " , ", so street "A" and city "B"
            // give "A , B".
            String address = "";

            if (retailerRow.hasField("street")) {
                address += retailerRow.getString("street");
            }
            if (retailerRow.hasField("street2")) {
                if (address.equals(""))
                    address += retailerRow.getString("street2");
                else
                    address += " , " + retailerRow.getString("street2");
            }
            // When the linked area has no name field, an empty name is still appended. A non-empty
            // address then gains a trailing " , ". The zone and state steps behave the same way.
            if (retailerRow.hasField("area_id")) {
                String area_name = "";
                if(retailerRow.getM2ORecord("area_id").browse().hasField("name"))
                    area_name = retailerRow.getM2ORecord("area_id").browse().getString("name");

                if (address.equals(""))
                    address += area_name;
                else
                    address += " , " + area_name;
            }
            if (retailerRow.hasField("zone_id")) {
                String zone_name = "";
                if(retailerRow.getM2ORecord("zone_id").browse().hasField("name"))
                    zone_name = retailerRow.getM2ORecord("zone_id").browse().getString("name");

                if (address.equals(""))
                    address += zone_name;
                else
                    address += " , " + zone_name;
            }
            if (retailerRow.hasField("city")) {
                if (address.equals(""))
                    address += retailerRow.getString("city");
                else
                    address += " , " + retailerRow.getString("city");
            }
            if (retailerRow.hasField("zip")) {
                if (address.equals(""))
                    address += retailerRow.getString("zip");
                else
                    address += " , " + retailerRow.getString("zip");
            }
            if (retailerRow.hasField("state_id")) {
                String state_name = "";
                if(retailerRow.getM2ORecord("state_id").browse().hasField("name"))
                    state_name = retailerRow.getM2ORecord("state_id").browse().getString("name");

                if (address.equals(""))
                    address += state_name;
                else
                    address += " , " + state_name;
            }

            tvRetailerAddress.setText(address);

            // The program type is shown only when the feature is installed and the linked record
            // has a value. In every other case the label is hidden.
            if(ModulesConfig.IsInstalled("feature_program_type", mContext)){
                if(retailerRow.getM2ORecord("program_type") != null && retailerRow.getM2ORecord("program_type").getValue() != null){
                    tvProgramType.setVisibility(View.VISIBLE);
                    if (retailerRow.hasField("program_type")) {
                        tvProgramType.setText(retailerRow.getM2ORecord("program_type").browse().getString("name"));
                    }else{
                        tvProgramType.setVisibility(View.GONE);
                    }
                }else{
                    tvProgramType.setVisibility(View.GONE);
                }
            }else{
                tvProgramType.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in this block returns at once, so the target, the averages, growth and
            // the banner are not filled in. The three blocks below each have their own catch, so a
            // failure in one does not stop the next.
            return;
        }



        //Load Auto Calculation
        try {

            // The target defaults to 0 when the row has no target field.
            int target = 0;
            if (retailerRow.hasField("target")) {
                target = retailerRow.getInt("target");
            }

            tvTarget.setText(Integer.toString(target));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Declared outside the try because the growth block reads it. If the averages query fails
        // it stays 0, so growth shows "0%" in yellow.
        double avg_order = 0;
        try {
            double avg_sku = 0;
            // COALESCE makes the sums 0 when no row matches, so the cursor always has one row.
            // With beatplanid 0 the sums run over every beat plan of the retailer instead of one.
            String query = "select coalesce(sum(abv), 0) as avg_order, coalesce(sum(als), 0) as als from beat_plan_retailer " +
                    "where beat_plan_id = "+ beatplanid +" and retailer_id = "+retailer_id ;
            if(beatplanid == 0)
                query = "select coalesce(sum(abv), 0) as avg_order, coalesce(sum(als), 0) as als from beat_plan_retailer " +
                        "where retailer_id = "+retailer_id ;

            Cursor c = new RetailerDB(mContext).RawQuery(query);

            if (c.moveToFirst()) {
                avg_order = c.getDouble(0);
                avg_sku = c.getDouble(1);
            }

            c.close();

            String total_avg_order = "0.00";
            // Zero and negative totals both show "0.00". Only a positive value goes through the
            // configured rounding.
            if(avg_order > 0)
                total_avg_order = "" + MathHelper.roundConfig(avg_order+"");
            tvAvgOrder.setText(total_avg_order);

            String total_avg_sku = "0.00";
            if(avg_sku > 0)
                total_avg_sku = "" + MathHelper.roundConfig(avg_sku+"");
            tvAvgSKU.setText(total_avg_sku);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // growth of this month's sales against the average order value
        try {

            double mtd_this_month = 0.0;
            // Sums the totals of this retailer's non-cancelled orders dated from the month start
            // up to, but not including, the month end date. An aggregate without GROUP BY yields a
            // single row, so the ORDER BY and LIMIT do not change the sum.
            String mtd_query = "select coalesce(sum(so.amount_total),0) as amount_total, count(so.id) from beat_orders bo " +
                    "left join sale_order as so on bo.id = so.activity_id " +
                    "left join beat_activity_type bat on bo.type_id = bat.code " +
                    "where so.state != 'cancel' and bo.retailer_id = " + retailer_id + " and so.date_order >= '" + OEDate.getMonthStartDate() + "' and so.date_order < '" + OEDate.getMonthEndDate() + "' order by so.id desc limit 1";

            Cursor c1 = new OrdersDB(mContext).RawQuery(mtd_query);
            if (c1.moveToFirst()) {
                mtd_this_month = c1.getDouble(0);
            }
            String growth = "0%";
            // With no average order value, growth stays "0%" in yellow and the division below is
            // skipped.
            if(avg_order == 0){
                tvGrowth.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            }else {
                // Growth is the percentage change against the average, rounded to a whole number.
                // For example, average 200 and this month 250 give round(50 * 100 / 200) = 25.
                // Math.round returns a long that is stored in a double, so the text reads "25.0%".
                double growth_calculation_double = Math.round(((mtd_this_month - avg_order) * 100) / avg_order);

                growth = growth_calculation_double + "%";
                // Only strictly positive growth is green. Zero growth and negative growth are both
                // red.
                if (growth_calculation_double > 0) {
                    tvGrowth.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else {
                    tvGrowth.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
            }
            tvGrowth.setText(growth);

            c1.close();
            // The banner is loaded inside the growth block, so a failure in the month-to-date
            // query also leaves the banner unset.
            RetailerDB.DisplayImage(getActivity(), ivRetailerBanner, retailerRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TextView tvDistance;
    LinearLayout pending_deployment_lyt, new_request_asset_lyt, unverified_lyt;
    TextView viewAllAssets;
    TextView txvUnverified;
    private RecyclerView rvProductionOrders;

    /**
     * Writes the distance to the retailer into tvDistance and returns it in metres, or -1 when the
     * coordinates are unset or the lookup fails before a value is obtained.
     */
    private int updateDistanceDisplay(double latitude, double longitude, boolean stopTrackerChecking) throws Exception {
        int distance = -1;
        try {
            // A position of exactly 0,0 is treated as "no coordinates stored" rather than a real
            // location.
            if (latitude == 0 && longitude == 0)
                tvDistance.setText("Not Set");
            else {
                // getDistanceTo takes longitude first, so the argument order here is reversed from
                // this method's own parameters.
                distance = MainActivity.getLocationTracker().getDistanceTo(longitude, latitude);
                // A negative distance means no GPS fix; a fresh location update is requested
                // unless the caller has asked to stop tracker checks.
                if (distance < 0 && !stopTrackerChecking) {
                    tvDistance.setText(" No GPS");
                    MainActivity.getLocationTracker().forceLocationUpdate();
                } else {
                    if (distance < 1000) {
                        tvDistance.setText(MathHelper.roundFloat(distance) + " Mts");
                    } else {
                        // For example, 2500 m shows as 2.5.
                        tvDistance.setText(MathHelper.roundFloat(distance / 1000f) + " KM");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            tvDistance.setText("NA");
        }
        return distance;
    }

    protected String setFragmentTitle() {
        return retailer_name;
    }

    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }

    /**
     * Shows a centred popup for moving this retailer from the current beat plan (beatplanid) to
     * another active plan. The main frame is dimmed while it is open, and every close path resets
     * the dim.
     */
    public void ShowMoveRetailerToBeatPopup(final String moveReason) throws Exception {

        final List<SpinnerObject> items = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.move_retailer_to_beat_popup, null);
        final TextView txt_retailer_name = (TextView) v.findViewById(R.id.txt_retailer_name);
        final ModifiedSearchableSpinner spn_beatplan = (ModifiedSearchableSpinner) v.findViewById(R.id.spn_beatplan);
        final PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (retailerRow != null)
            txt_retailer_name.setText(retailerRow.getString("name"));

        // Lists only active beat plans that do not already contain this retailer, so the target
        // can never be a plan the retailer is already in.
        final Cursor bpCursor = new BeatPlanDB(getActivity()).RawQuery("select bp.id, bp.name from beat_plan bp where bp.id not in (select beat_plan_id from beat_plan_retailer where retailer_id = " + retailerRow.getInt("id") + ") and beat_plan_active = 'true' ");
        if (bpCursor.moveToFirst()) {
            do {
                items.add(new SpinnerObject(bpCursor.getInt(0), bpCursor.getString(1)));
            } while (bpCursor.moveToNext());
        }
        bpCursor.close();
        spn_beatplan.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, items));

        Button move_retailer_btn = (Button) v.findViewById(R.id.btn_move_retailer_to_beat);
        move_retailer_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    // The name is empty when retailerRow was null, and then the move is refused
                    // with "Wrong Input".
                    if (!txt_retailer_name.getText().toString().equalsIgnoreCase("")) {

                        ShowCancellableAlertDialog(getActivity(), "Move Retailer Alert", "This will Move Retailer To selected Beatplan.Are You Sure, you want to proceed?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, int i) {
                                try {
                                    PerformAsyncTask(getActivity(), "Moving Retailer To Beat . . .",
                                            new Callable<String>() {
                                                @Override
                                                public String call() {
                                                    try {
                                                        int branch_beat_id = (Integer) ((SpinnerObject) spn_beatplan.getSelectedItem()).getId();
                                                        OEValues values = new OEValues();
                                                        values.put("comment", moveReason);
                                                        values.put("beat_plan_id", branch_beat_id);
                                                        values.put("retailer_id", retailerRow.getInt("id"));
                                                        BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(getActivity());
                                                        int lastSequence = 0;
                                                        // The retailer goes to the end of the target plan.
                                                        // On an empty plan, max() yields NULL, getInt reads
                                                        // that as 0, and the sequence becomes 1.
                                                        Cursor sequenceCursor = beatPlanRetailerDB.RawQuery("SELECT max(sequence) FROM beat_plan_retailer where beat_plan_id = " + branch_beat_id);
                                                        if (sequenceCursor.moveToFirst())
                                                            lastSequence = sequenceCursor.getInt(0);
                                                        sequenceCursor.close();
                                                        values.put("sequence", lastSequence + 1);
                                                        // The move updates the retailer's existing row for
                                                        // the current plan instead of inserting a new one,
                                                        // so the retailer leaves the old plan. If no such
                                                        // row exists, get(0) throws, and the catch below
                                                        // only logs it.
                                                        List<OEDataRow> moveUpList = beatPlanRetailerDB.select("retailer_id = ? and beat_plan_id = ? ", new String[]{retailerRow.getInt("id") + "", beatplanid + ""});
                                                        beatPlanRetailerDB.update(values, moveUpList.get(0).getInt("id"));
                                                        //Creating activity
                                                        new BeatOrdersDB(getActivity()).CreateBeatActivity("Move Retailer", retailerRow.getInt("id"), beatplanid, beatscheduleid, "CRUD", unscheduled_visit, activeVisitID);
                                                        //Calling upload service after beat plan change
                                                        RetailerService.PerformUpload(getActivity());
                                                    } catch (Exception e) {
                                                        // Exceptions are swallowed here and null is returned
                                                        // either way, so the callable's result does not tell
                                                        // success from failure.
                                                        e.printStackTrace();
                                                        aLog.error(e);
                                                    }
                                                    return null;
                                                }
                                            },
                                            new Callable<String>() {
                                                @Override
                                                public String call() {
                                                    // The second callable broadcasts SYNC_FINISH with a
                                                    // status text and then leaves this screen.
                                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                    intent.putExtra("status", "Retailer Moved Successfully. . .");
                                                    getActivity().sendBroadcast(intent);
                                                    scope.main().onBackPressed();
                                                    return null;
                                                }
                                            });
                                    dialogInterface.dismiss();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    aLog.error(e);
                                }
                            }
                        });
                    } else {
                        ShowAlertDialog(getActivity(), "Wrong Input", "Please Provide Complete Data");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                // This runs whether or not the move was confirmed, so the dim and the popup are
                // always cleared after a click.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();

            }
        });


        Button cancel_retailer_btn = (Button) v.findViewById(R.id.btn_move_retailer_to_beat_cancel);
        cancel_retailer_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Outside touches dismiss the popup, and onDismiss clears the dim on that path too.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
        final MainActivity main = new AppScope(getActivity()).main();
        // The dim is set before the popup is shown. Showing is deferred with post so it runs after
        // the current UI pass on the drawer layout.
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Fills the asset summary counts for this retailer and wires the asset navigation clicks.
     * Count views with no rows are hidden (GONE), but the review, overdue and activity rows are
     * made INVISIBLE so their space is kept.
     */
    private void loadAssets(boolean onCreate) {
        try {
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");

            try {

                deployed_asset_label.setText("Deployed " + LabelConfigModel.Asset);

                // The pending-review rows are a subset of the pending rows below, so the same
                // asset can be counted in both figures.
                List<OEDataRow> pendingReviewRows = new PartnerAssetDB(getActivity()).selectRaw("status = 'pending' and active = 'true' and reviewed = 'not_reviewed' and partner_id = " + retailer_id);

                List<OEDataRow> pendingRows = new PartnerAssetDB(getActivity()).selectRaw("status = 'pending' and active = 'true' and partner_id = " + retailer_id);
                asset_pending.setText(String.valueOf(pendingRows.size()));

                List<OEDataRow> confirmed = new PartnerAssetDB(getActivity()).selectRaw("status = 'confirmed' and active = 'true' and partner_id = " + retailer_id);
                if (confirmed.size() > 0) {
                    assetConfirmedTxt.setText("Confirmed : " + String.valueOf(confirmed.size()));
                    asset_confirmed_lyt.setVisibility(View.VISIBLE);
                } else
                    asset_confirmed_lyt.setVisibility(View.GONE);

                List<OEDataRow> installationRows = new PartnerAssetDB(getActivity()).selectRaw("status = 'installation' and active = 'true' and partner_id = " + retailer_id);
                if (installationRows.size() > 0) {
                    assetInstallationTxt.setText("Installation : " + String.valueOf(installationRows.size()));
                    asset_installation_lyt.setVisibility(View.VISIBLE);
                } else
                    asset_installation_lyt.setVisibility(View.GONE);


                // Both 'deployed' and 'deployment_verified' count as deployed, and competitor
                // assets are left out.
                List<OEDataRow> deployedRows = new PartnerAssetDB(getActivity()).selectRaw("is_competitor != 'true' and status in ('deployed','deployment_verified') and active = 'true' and partner_id = " + retailer_id);
                if (deployedRows.size() > 0)
                    asset_deployed.setText(String.valueOf(deployedRows.size()));
                else
                    asset_deployed.setText("0");

                unverified_lyt.setVisibility(View.GONE);
                // Although this is a left join, the condition on sa.allow_verification drops
                // partner assets with no matching sale_asset, because NULL never equals 'true'.
                String sql = "select count(pa.id) as unverified_count from partner_asset pa  " +
                        "left join sale_asset sa on sa.id = pa.asset_id  " +
                        "where pa.status = 'deployed' and is_competitor != 'true' AND  sa.allow_verification = 'true' AND pa.partner_id = " + retailer_id;
                int unverifiedCounter = 0;
                Cursor unverifiedCursor = new BeatScheduleDB(getActivity()).RawQuery(sql);
                if (unverifiedCursor.moveToFirst())
                    unverifiedCounter = unverifiedCursor.getInt(unverifiedCursor.getColumnIndex("unverified_count"));
                unverifiedCursor.close();
                if (unverifiedCounter > 0) {
                    unverified_lyt.setVisibility(View.VISIBLE);
                    txvUnverified.setText("Unverified : " + unverifiedCounter);
                } else
                    unverified_lyt.setVisibility(View.GONE);

                List<OEDataRow> asset_pending_deployment_rows = new PartnerAssetDB(getActivity()).selectRaw("is_competitor != 'true' and status = 'approved' and active = 'true' and partner_id = " + retailer_id);
                if (asset_pending_deployment_rows.size() > 0) {
                    pending_deployment_lyt.setVisibility(View.VISIBLE);
                    asset_pending_deployment.setText("Approved : " + asset_pending_deployment_rows.size());
                } else
                    pending_deployment_lyt.setVisibility(View.GONE);

                List<OEDataRow> asset_draft_deployment_rows = new PartnerAssetDB(getActivity()).selectRaw("is_competitor != 'true' and status = 'draft' and active = 'true' and partner_id = " + retailer_id);
                // Draft requests are shown only when the bulk request feature is installed and at
                // least one draft exists.
                if (ModulesConfig.IsInstalled("feature_bulk_asset_request", mContext) && asset_draft_deployment_rows.size() > 0) {
                    draft_deployment_lyt.setVisibility(View.VISIBLE);
                    asset_draft_deployment.setText("Draft : " + asset_draft_deployment_rows.size());
                } else {
                    draft_deployment_lyt.setVisibility(View.GONE);
                }

                // region Asset Review Related

                asset_pending_review.setText("Pending Review : " + String.valueOf(pendingReviewRows.size()));
                if (pendingReviewRows.size() > 0)
                    asset_pending_review_lyt.setVisibility(View.VISIBLE);
                else
                    asset_pending_review_lyt.setVisibility(View.INVISIBLE);
                // When new requests are disabled, the new-request button is hidden and
                // viewAllAssets gets a fixed width of 200 px.
                if (ModulesConfig.IsInstalled("feature_disable_asset_new_request", mContext)) {
                    new_request_asset_lyt.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT);
                    viewAllAssets.setLayoutParams(params);
                } else {
                    new_request_asset_lyt.setVisibility(View.VISIBLE);
                }

                //endregion

                //region Asset Contents

                List<OEDataRow> assetOverdueList = new PartnerAssetDB(getActivity())
                        .selectRaw(" is_competitor != 'true' and  " +
                                "status = 'deployed' and active = 'true' and  " +
                                "strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "' and partner_id = " + retailer_id);
                asset_overdue.setText("Over Due : " + String.valueOf(assetOverdueList.size()));
                if (assetOverdueList.size() > 0)
                    asset_overdue_lyt.setVisibility(View.VISIBLE);
                else
                    asset_overdue_lyt.setVisibility(View.INVISIBLE);

                // Counts only the asset activities dated today for this retailer.
                List<OEDataRow> assetActivityList = new AssetActivityDB(mContext).selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() + "' and partner_id = " + retailer_id);
                asset_activity.setText("Activity : " + String.valueOf(assetActivityList.size()));
                if (assetActivityList.size() > 0)
                    asset_activity_lyt.setVisibility(View.VISIBLE);
                else
                    asset_activity_lyt.setVisibility(View.INVISIBLE);

                //endregion

                // region Last Activity Related
                lastAssetTime.setVisibility(View.GONE);
                //endregion

                final Bundle bundle = new Bundle();
                bundle.putString("retailer_mid", retailer_mid);
                bundle.putBoolean("allowActivity", allowActivity);


                // Ids are added only when positive, so receivers see the key missing instead of a
                // zero or negative id.
                if (beatscheduleid > 0)
                    bundle.putInt("beatscheduleid", beatscheduleid);

                if (beatplanid > 0)
                    bundle.putInt("beatplanid", beatplanid);

                if (territory_id > 0)
                    bundle.putInt("territory_id", territory_id);

                List<Integer> typeIds = new ArrayList<>();
                for (OEDataRow typeRow : new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Asset'"))
                    typeIds.add(typeRow.getInt("id"));

                bundle.putInt("retailer_id", retailer_id);
                // The ids are passed as List.toString text, for example "[3, 7]", or "[]" when no
                // Asset activity types exist.
                bundle.putString("type_ids", typeIds.toString());
                bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                bundle.putInt("visit_id", activeVisitID);
                bundle.putString("partner_type", "retailer");

                // asset history on click
                viewAllAssets.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        new AppScope(mContext).main().startChildFragment(new BeatHistoryPage(), bundle, true);
                    }
                });

                // region for New asset Request
                new_request_asset_lyt.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {

                        try {

                            // The beat plan id is passed under this key, so a plan id of 0 is sent
                            // as 0.
                            bundle.putInt("called_from_retailer_action", beatplanid);
                            bundle.putBoolean("new_clicked", true);
                            new AppScope(mContext).main().startChildFragment(new PartnerAssetList(), bundle, true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                //endregion

                assetDetailLayout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        try {

                            bundle.putInt("called_from_retailer_action", beatplanid);
                            new AppScope(mContext).main().startChildFragment(new PartnerAssetList(), bundle, true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads this retailer's production orders, newest first by id, into a horizontal list.
     */
    private void LoadProductionOrder() {
        try {

            List<OEDataRow> productionOrderRows = new ProductionOrdersDB(mContext).
                    selectRaw("partner_id = " + retailer_id, "order by id desc");
            List<OEDataRow> productionOrderList = new ArrayList<>();

            // The adapter always receives three empty rows ahead of the orders and one after them.
            // Order n therefore sits at position n + 3, and the list has four rows even when there
            // are no orders.
            productionOrderList.add(new OEDataRow());
            productionOrderList.add(new OEDataRow());
            productionOrderList.add(new OEDataRow());
            for (OEDataRow productionOrder : productionOrderRows)
                productionOrderList.add(productionOrder);

            productionOrderList.add(new OEDataRow());

            ProductionOrderAdapter productionOrderAdapter = new ProductionOrderAdapter(mContext, retailer_id, retailer_mid, beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, productionOrderList, allowActivity, "retailer", activeVisitID);
            rvProductionOrders.setAdapter(productionOrderAdapter);
            rvProductionOrders.setHasFixedSize(true);
            rvProductionOrders.setNestedScrollingEnabled(false);
            productionOrderAdapter.notifyDataSetChanged();

            // The layout manager is set after the adapter. A horizontal, non-reversed layout puts
            // the leading empty rows at the start.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvProductionOrders.setLayoutManager(mLayoutManager);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private RecyclerView rvPrimaryOrder;
    private PrimaryOrderAdapter mPrimaryOrderAdapter;

    private void LoadPrimaryOrder(){
        List<OEDataRow> result = new ArrayList<>();
        List<OEDataRow> primary_bo = new ArrayList<>();
        try {

            // A retailer_id of 0 means no retailer is chosen, so the else branch loads orders by
            // partner and team instead of beat activities.
            if (retailer_id != 0){
                String orderQuery = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, " +
                        "bo.type_id as type_id, bat.action_type, bat.name, so.mid as mid, so.sync_status as sync_status, so.error_status as error, " +
                        "bo.sync_status as activity_sync_status, bo.error_status as activity_error,so.d_status, p_status from beat_orders bo left join primary_order as so on " +
                        "bo.id = so.activity_id and so.state != 'cancel' left join beat_activity_type bat on bo.type_id = bat.id where bo.type_id in ( select id from  beat_activity_type " +
                        " where action_type in ('Primary No Order', 'Primary Order')) and bo.retailer_id = " + retailer_id + " and bo.device_time >= '"+starting_date+"' " +
                        " order by bo.device_time desc";
                Cursor c = new OrdersDB(mContext).RawQuery (orderQuery);
                List<OEColumn> columns = new ArrayList<>();
                // Each column name matches an alias in orderQuery, so a renamed alias must be
                // renamed here too.
                columns.add(new OEColumn("order_id", "Order id", BaseFields.integer()));
                columns.add(new OEColumn("device_time", "Date", BaseFields.datetime()));
                columns.add(new OEColumn("amount_total", "Total Order Amount", BaseFields.numeric()));
                columns.add(new OEColumn("type_id", "Activity type id", BaseFields.integer()));
                columns.add(new OEColumn("action_type", "activity action type", BaseFields.varchar(25)));
                columns.add(new OEColumn("name", "activity name", BaseFields.varchar(50)));
                columns.add(new OEColumn("mid", "order mid", BaseFields.varchar(50)));
                columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
                columns.add(new OEColumn("error", "Error", BaseFields.text()));
                columns.add(new OEColumn("activity_error", "Activity Error", BaseFields.text()));
                columns.add(new OEColumn("activity_sync_status", "Activity Sync Status", BaseFields.integer()));
                columns.add(new OEColumn("activity_id", "Activity id", BaseFields.integer()));
                columns.add(new OEColumn("d_status", "Delivery Status", BaseFields.integer()));
                columns.add(new OEColumn("p_status", "Payment Status", BaseFields.integer()));

                int count = c.getCount();
                if (c.moveToFirst()) {
                    do {
                        // Index 5 is bat.action_type. Rows whose left join found no activity type
                        // have a null there and are skipped, which repeats the subquery filter on
                        // the Java side.
                        boolean action_check = ((c.getString(5) != null) &&
                                (c.getString(5).equals ("Primary Order") || c.getString(5).equals ("Primary No Order")));
                        if(action_check){
                            OEDataRow responseRow = new OEDataRow();
                            for (OEColumn col : columns) {
                                responseRow.put(col.getName(), new PrimaryOrdersDB(mContext).createRowData(col, c));
                            }
                            primary_bo.add(responseRow);

                        }

                    } while (c.moveToNext());
                }
                c.close();
            }else{
                OEDataRow partners = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                SalesTeamDB teamDB = new SalesTeamDB(mContext);
                List<OEDataRow> teamMembers = teamDB.getMyTeamMembers();
                StringBuilder team_members = new StringBuilder();
                // Builds a comma list of team member ids, e.g. ids 4 and 5 give "4, 5".
                for(OEDataRow id: teamMembers) {
                    //we add the first id without comma
                    if(team_members.length() == 0){
                        team_members.append(id.getInt("id"));
                    } else {
                        team_members.append(", ");
                        team_members.append(id.getInt("id"));
                    }
                }
                String domain = "partner_id = " + OEUser.current(mContext).getPartnerId() + " OR user_id in (" +team_members+")" + " ORDER BY date_order DESC";
                if (partners.hasField("parent_id")) {
                    // The parent clause is prepended so ORDER BY stays last, e.g. "partner_id = 3
                    // OR partner_id = 7 OR user_id in (4, 5) ORDER BY date_order DESC".
                    domain = " partner_id = " + partners.getInt("parent_id") + " OR " + domain;
                }

                // The double cast through Object compiles without an element type check, so the
                // list contents are not verified here.
                primary_bo = (List<OEDataRow>) (Object) db(getActivity()).selectRaw(domain);
            }
            // Two empty rows lead the list, so the order rows start at position 2 of what the
            // adapter receives.
            result.add(new OEDataRow());
            result.add(new OEDataRow());
            for (OEDataRow pri_bo: primary_bo){
                result.add(pri_bo);
            }
            mPrimaryOrderAdapter = new PrimaryOrderAdapter(mContext, result, retailer_id, retailer_mid, 0, beatplanid, beatscheduleid, territory_id, "retailer", true, activeVisitID);
            rvPrimaryOrder.setAdapter(mPrimaryOrderAdapter);
            rvPrimaryOrder.setHasFixedSize(true);
            rvPrimaryOrder.setNestedScrollingEnabled(false);
            mPrimaryOrderAdapter.notifyDataSetChanged();
            // Orders scroll sideways, one card after another.
            mOrderLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvPrimaryOrder.setLayoutManager(mOrderLayoutManager);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //count the hours between two given string dates
    private long timeBetween(String start_date, String end_date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date mStartDate;
        Date mEndDate;
        try {
            mStartDate = format.parse(start_date);
            mEndDate = format.parse(end_date);
            // The end time is subtracted from the start time, so the result is positive only when
            // start_date is the later one.
            long duration  = mStartDate.getTime() - mEndDate.getTime();
            // toHours truncates toward zero, e.g. 90 minutes gives 1.
            return TimeUnit.MILLISECONDS.toHours(duration);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Each card is added to retailerActionSequenceLayout at most once per refresh. addView needs
     * the card to have no parent at that moment.
     */
    private View paymentsCard;
    /**
     * Status badges. Each is visible only while its mandatory step is incomplete.
     */
    private TextView secOrderStatus, stockAvailStatus, shelfStatus, planogramStatus, stockAuditStatus, stockStatus, marketIntelligenceStatus, marketKycStatus, poStatus, paymentsStatus, tertiaryStatus, taskStatus;
    /**
     * Step labels, set to "Step n" for each card as it is placed.
     */
    TextView tasksStepCount, shelfStepCount, requestStepCount, schemeStepCount, multiSchemeStepCount, planogramStepCount, purOrdStepCount, paymentStepCount, stockAvailStepCount, stockStepCount, rewardsStepCount, stockAuditStepCount, marketIntelligenceStepCount, tertiaryOrderStepCount, secOrderStepCount, poStepCount;

    /**
     * Rebuilds the retailer visit's action sequence. It may first request an automatic check-in,
     * then adds the cards in order, numbers them and sets their status badges. Any exception is
     * caught and only printed, which can leave the sequence partly built.
     */
    private void refreshLayout(){

        // This runs on every refresh while isCheckedIn is false, so repeated refreshes repeat the
        // check-in request until the flag changes. The cards below are built with whatever
        // isCheckedIn holds at this point.
        if (!skipCheckIn && ModulesConfig.IsInstalled("feature_automatic_check_in", mContext)){
            if (!isCheckedIn){
                Bundle startBundle = new Bundle();
                startBundle.putString("purpose", "Auto Check-in");
                startBundle.putString("start_details", "");
                VerifyBeforeCheckIn("auto", startBundle);
            }
        }

        try {
            if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", mContext)) {
                // The layout and the action list are rebuilt from scratch on every call, so
                // refreshing again does not duplicate cards.
                retailerActionSequenceLayout.removeAllViews();
                retailerActions.clear();
                 // Landmark visits load only actions whose landmark_activity is 'true'. All other
                 // visits load rows where it is 'false' or the text 'null'. In SQL, a row holding
                 // NULL or any other value matches neither comparison, so it is never shown.
                 String extra_filter="";
                if(islandmark)
                    extra_filter=" and landmark_activity = 'true'";
                else extra_filter=" and (landmark_activity = 'false' or landmark_activity = 'null')";
                // Only actions with a sequence above 0 are loaded, in ascending sequence, and that
                // sequence becomes the card order. Rows with equal sequence have no defined order
                // between them.
                retailerActions = new ApplicationActionDB(mContext).selectRaw("partner_type='retailer' and sequence > 0"+extra_filter, "order by sequence asc");
                // completion badges are only shown when a check-in step is part of the visit
                boolean showCompletionStatus = false;
                // A set skipCheckIn counts as having check-in for badge purposes: badges are then
                // shown even when neither check-in feature is installed.
                if (!skipCheckIn && !ModulesConfig.IsInstalled("feature_retailer_checkin", mContext) && !ModulesConfig.IsInstalled("feature_automatic_check_in", mContext)){
                    showCompletionStatus = false;
                }else {
                    showCompletionStatus = true;
                }

                for (OEDataRow action : retailerActions){
                    // If the row carries virtual_call, that value decides mandatory for the kind
                    // of visit. "virtual" applies to virtual calls, "physical" to in-person calls
                    // and "all" to both, all compared ignoring case. Any other value makes the
                    // action optional for this visit. If the row has no virtual_call field, its
                    // stored mandatory value is kept.
                    if (action.hasField("virtual_call")){
                        if (isVirtualCall){
                            if (action.getString("virtual_call").equalsIgnoreCase("virtual") || action.getString("virtual_call").equalsIgnoreCase("all")){
                                // The computed flag is written back into the action row, and the
                                // second loop reads only this value when choosing badges.
                                action.put("mandatory", true);
                            }else {
                                action.put("mandatory", false);
                            }
                        }else {
                            if (action.getString("virtual_call").equalsIgnoreCase("physical") || action.getString("virtual_call").equalsIgnoreCase("all")){
                                action.put("mandatory", true);
                            }else {
                                action.put("mandatory", false);
                            }
                        }
                    }
                    // An action stays mandatory only if it came out of the call-type check as
                    // mandatory and has a frequency_type. A row without frequency_type, or with a
                    // type other than daily, weekly or monthly, ends up optional. For weekly and
                    // monthly rows, nothing is written when today does not match, so the value
                    // from the call-type check is kept.
                    if (action.getBoolean("mandatory") && action.hasField("frequency_type")){
                        if (action.getString("frequency_type").equalsIgnoreCase("daily")){
                            action.put("mandatory", true);
                        }else if (action.getString("frequency_type").equalsIgnoreCase("weekly")){
                            Date date = new Date();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. The
                            // test is a plain substring match on the whole config string, so with
                            // frequency_config "2,4" the action matches on Monday (2) and
                            // Wednesday (4).
                            if (action.getString("frequency_config").contains(""+ Calendar.getInstance().get(Calendar.DAY_OF_WEEK))){
                                action.put("mandatory", true);
                            }
                        }else if (action.getString("frequency_type").equalsIgnoreCase("monthly")){
                            Date date = new Date();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            // The monthly config is a comma-separated list of days of the month.
                            // Each token is compared whole with Calendar.DATE (1 to 31), so "1,15"
                            // matches on the 1st and the 15th. Tokens are not trimmed, so "1, 15"
                            // matches only the 1st.
                            String frequencyDays[] = action.getString("frequency_config").split(",");
                            for (String day : frequencyDays){
                                if (day.equalsIgnoreCase(""+ Calendar.getInstance().get(Calendar.DATE))){
                                    action.put("mandatory", true);
                                }
                            }
                        }else {
                            action.put("mandatory", false);
                        }
                    }else {
                        action.put("mandatory", false);
                    }
                }


                // This counts only the cards that get a step label, so the numbers stay
                // consecutive whatever is skipped. Cards whose feature is off take no number, and
                // the meet card is added without one.
                int displayOrder = 0;
                for (OEDataRow action : retailerActions){
                    // Action types are matched exactly and case-sensitively. A row with any other
                    // action_type adds no card and uses no step number.
                    switch (action.getString("action_type")){
                        // The plain order card needs both the retailer row and its retailer_type
                        // record to have has_purchase_order set. If either is missing, the card
                        // chosen depends on whether the retailer is a supplier.
                        case "order":
                            // standard order
                            if (retailerRow.hasField("has_purchase_order") && retailerRow.getBoolean("has_purchase_order")
                                    && retailerRow.hasField("retailer_type") && retailerRow.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order")){
                                displayOrder ++;
                                // Removing the card before adding it moves it to the end of the
                                // sequence. It also keeps addView from throwing because the card
                                // already has this layout as its parent, which would happen if two
                                // rows shared an action type.
                                retailerActionSequenceLayout.removeView(ordersCard);
                                retailerActionSequenceLayout.addView(ordersCard);
                                secOrderStepCount.setText("Step "+displayOrder);
                                orderDetailLayout.setVisibility(View.VISIBLE);
                                // Orders are loaded each time the order card is placed, so a
                                // refresh reloads them.
                                loadOrders();
                                if (showCompletionStatus){
                                    // COMPLETED and OPTIONAL badges are styled but hidden; only
                                    // INCOMPLETE is visible. The user therefore sees a badge only
                                    // on mandatory steps that are not yet done.
                                    if (action.getBoolean("mandatory")){
                                        if (orderCompleted){
                                            secOrderStatus.setText("COMPLETED");
                                            secOrderStatus.setVisibility(View.GONE);
                                            secOrderStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            // setBackground can replace the view's padding with
                                            // the drawable's own padding, so padding is set again
                                            // after each background change. The values are in
                                            // pixels.
                                            secOrderStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            secOrderStatus.setText("INCOMPLETE");
                                            secOrderStatus.setVisibility(View.VISIBLE);
                                            secOrderStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            secOrderStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        secOrderStatus.setText("OPTIONAL");
                                        secOrderStatus.setVisibility(View.GONE);
                                        secOrderStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        secOrderStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    // Without completion tracking every badge is hidden, whatever
                                    // the mandatory flag says.
                                    secOrderStatus.setVisibility(View.GONE);
                                }
                                // The invoice card directly follows the order card and takes the
                                // next number, but never on landmark visits.
                                if (!islandmark){
                                    if (ModulesConfig.IsInstalled("feature_order_invoice", mContext)){
                                        retailerActionSequenceLayout.removeView(invoiceCard);
                                        retailerActionSequenceLayout.addView(invoiceCard);
                                        displayOrder ++;
                                        invoicesStepCount.setText("Step "+displayOrder);
                                    }
                                }
                            }else{
                                // Both order cards are taken out before the supplier check, so the
                                // one that is shown is re-added at the current position and not
                                // left where an earlier row placed it.
                                retailerActionSequenceLayout.removeView(primaryOrderCard);
                                retailerActionSequenceLayout.removeView(ordersCard);
                                // Suppliers get the primary order card. They also get the
                                // secondary order card after it, but only with
                                // feature_dealer_secondary_sales. On this path they never get the
                                // invoice card.
                                if (retailerRow.hasField("supplier") && retailerRow.getBoolean("supplier")){
                                    displayOrder ++;
                                    poStepCount.setText("Step "+ displayOrder);
                                    retailerActionSequenceLayout.removeView(primaryOrderCard);
                                    retailerActionSequenceLayout.addView(primaryOrderCard);
                                    if (showCompletionStatus){
                                        if (action.getBoolean("mandatory")){
                                            if (poCompleted){
                                                poStatus.setText("COMPLETED");
                                                poStatus.setVisibility(View.GONE);
                                                poStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                                poStatus.setPadding(12, 8, 12, 8);
                                            }else {
                                                poStatus.setText("INCOMPLETE");
                                                poStatus.setVisibility(View.VISIBLE);
                                                poStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                                poStatus.setPadding(12, 8, 12, 8);
                                            }
                                        }else {
                                            poStatus.setText("OPTIONAL");
                                            poStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                            poStatus.setPadding(12, 8, 12, 8);
                                            poStatus.setVisibility(View.GONE);
                                        }
                                    }else {
                                        poStatus.setVisibility(View.GONE);
                                    }
                                    // The secondary order card uses the same action row, so its
                                    // badge follows the same mandatory flag as the primary order
                                    // card.
                                    if (ModulesConfig.IsInstalled("feature_dealer_secondary_sales", mContext)){
                                        displayOrder ++;
                                        retailerActionSequenceLayout.removeView(ordersCard);
                                        retailerActionSequenceLayout.addView(ordersCard);
                                        secOrderStepCount.setText("Step "+displayOrder);
                                        orderDetailLayout.setVisibility(View.VISIBLE);
                                        loadOrders();
                                        if (showCompletionStatus){
                                            if (action.getBoolean("mandatory")){
                                                if (orderCompleted){
                                                    secOrderStatus.setText("COMPLETED");
                                                    secOrderStatus.setVisibility(View.GONE);
                                                    secOrderStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                                    secOrderStatus.setPadding(12, 8, 12, 8);
                                                }else {
                                                    secOrderStatus.setText("INCOMPLETE");
                                                    secOrderStatus.setVisibility(View.VISIBLE);
                                                    secOrderStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                                    secOrderStatus.setPadding(12, 8, 12, 8);
                                                }
                                            }else {
                                                secOrderStatus.setText("OPTIONAL");
                                                secOrderStatus.setVisibility(View.GONE);
                                                secOrderStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                                secOrderStatus.setPadding(12, 8, 12, 8);
                                            }
                                        }else {
                                            secOrderStatus.setVisibility(View.GONE);
                                        }
                                    }
                                }else{
                                    // Non-suppliers get the secondary order card. The invoice card
                                    // follows it when the visit is not a landmark visit and
                                    // feature_order_invoice is installed.
                                    displayOrder ++;
                                    retailerActionSequenceLayout.removeView(ordersCard);
                                    retailerActionSequenceLayout.addView(ordersCard);
                                    secOrderStepCount.setText("Step "+displayOrder);
                                    orderDetailLayout.setVisibility(View.VISIBLE);
                                    loadOrders();
                                    if (showCompletionStatus){
                                        if (action.getBoolean("mandatory")){
                                            if (orderCompleted){
                                                secOrderStatus.setText("COMPLETED");
                                                secOrderStatus.setVisibility(View.GONE);
                                                secOrderStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                                secOrderStatus.setPadding(12, 8, 12, 8);
                                            }else {
                                                secOrderStatus.setText("INCOMPLETE");
                                                secOrderStatus.setVisibility(View.VISIBLE);
                                                secOrderStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                                secOrderStatus.setPadding(12, 8, 12, 8);
                                            }
                                        }else {
                                            secOrderStatus.setText("OPTIONAL");
                                            secOrderStatus.setVisibility(View.GONE);
                                            secOrderStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                            secOrderStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        secOrderStatus.setVisibility(View.GONE);
                                    }
                                    if (!islandmark) {
                                        if(ModulesConfig.IsInstalled("feature_order_invoice", mContext)){
                                            retailerActionSequenceLayout.removeView(invoiceCard);
                                            retailerActionSequenceLayout.addView(invoiceCard);
                                            displayOrder ++;
                                            invoicesStepCount.setText("Step "+displayOrder);
                                        }
                                    }
                                }
                            }
                            break;
                        case "purchase order":
                            //purchase order
                            if (allowPurchaseOrder){
                                retailerActionSequenceLayout.removeView(purchaseOrderCard);
                                retailerActionSequenceLayout.addView(purchaseOrderCard);
                                displayOrder ++;
                                purOrdStepCount.setText("Step "+displayOrder);
                                purchaseOrderDetailLayout.setVisibility(View.VISIBLE);
                                // The purchase order card is gated by allowPurchaseOrder rather
                                // than by a module check. Placing it also opens its detail section
                                // and loads its data.
                                LoadProductionOrder();
                            }
                            break;
                        case "scheme":
                            //sale scheme
                            if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())){
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(schemesCard);
                                retailerActionSequenceLayout.addView(schemesCard);
                                schemeStepCount.setText("Step "+displayOrder);
                                if (ModulesConfig.IsInstalled("feature_multi_bill_scheme", mContext)){
                                    displayOrder ++;
                                    retailerActionSequenceLayout.removeView(multiBillSchemesCard);
                                    retailerActionSequenceLayout.addView(multiBillSchemesCard);
                                    multiSchemeStepCount.setText("Step "+displayOrder);
                                }
                            }
                            break;
                        case "payment":
                            // Suppliers are gated by feature_primary_order_payment and other
                            // retailers by module_payments. With feature_credit_limit installed, a
                            // retailer whose payment_mode is "credit" (any case) gets no payment
                            // card.
                            if (retailerRow.getBoolean("supplier")) {
                                if (ModulesConfig.IsInstalled("feature_primary_order_payment", mContext)) {
                                    if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)) {
                                        if (!retailerRow.getString("payment_mode").equalsIgnoreCase("credit")) {
                                            displayOrder ++;
                                            retailerActionSequenceLayout.removeView(paymentsCard);
                                            retailerActionSequenceLayout.addView(paymentsCard);
                                            paymentStepCount.setText("Step "+displayOrder);
                                            if (showCompletionStatus){
                                                if (action.getBoolean("mandatory")){
                                                    if (paymentCompleted){
                                                        paymentsStatus.setText("COMPLETED");
                                                        paymentsStatus.setVisibility(View.GONE);
                                                        paymentsStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                                        paymentsStatus.setPadding(12, 8, 12, 8);
                                                    }else {
                                                        paymentsStatus.setText("INCOMPLETE");
                                                        paymentsStatus.setVisibility(View.VISIBLE);
                                                        paymentsStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                                        paymentsStatus.setPadding(12, 8, 12, 8);
                                                    }
                                                }else {
                                                    paymentsStatus.setText("OPTIONAL");
                                                    paymentsStatus.setVisibility(View.GONE);
                                                    paymentsStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                                    paymentsStatus.setPadding(12, 8, 12, 8);
                                                }
                                            }else {
                                                paymentsStatus.setVisibility(View.GONE);
                                            }
                                        }else{
                                            // No card is shown for a credit-mode retailer, so the
                                            // payment step is marked done directly.
                                            paymentCompleted = true;
                                        }
                                    }else {
                                        displayOrder ++;
                                        retailerActionSequenceLayout.removeView(paymentsCard);
                                        retailerActionSequenceLayout.addView(paymentsCard);
                                        paymentStepCount.setText("Step "+displayOrder);
                                        if (showCompletionStatus){
                                            if (action.getBoolean("mandatory")){
                                                if (paymentCompleted){
                                                    paymentsStatus.setText("COMPLETED");
                                                    paymentsStatus.setVisibility(View.GONE);
                                                    paymentsStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                                    paymentsStatus.setPadding(12, 8, 12, 8);
                                                }else {
                                                    paymentsStatus.setText("INCOMPLETE");
                                                    paymentsStatus.setVisibility(View.VISIBLE);
                                                    paymentsStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                                    paymentsStatus.setPadding(12, 8, 12, 8);
                                                }
                                            }else {
                                                paymentsStatus.setText("OPTIONAL");
                                                paymentsStatus.setVisibility(View.GONE);
                                                paymentsStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                                paymentsStatus.setPadding(12, 8, 12, 8);
                                            }
                                        }else {
                                            paymentsStatus.setVisibility(View.GONE);
                                        }
                                    }
                                }else{
                                    // The payment feature is off: the step is marked done and no
                                    // card is shown.
                                    paymentCompleted = true;
                                }
                            }else{
                                if (ModulesConfig.IsInstalled("module_payments", getActivity())) {
                                    if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)) {
                                        if (!retailerRow.getString("payment_mode").equalsIgnoreCase("credit")) {
                                            displayOrder ++;
                                            retailerActionSequenceLayout.removeView(paymentsCard);
                                            retailerActionSequenceLayout.addView(paymentsCard);
                                            paymentStepCount.setText("Step "+displayOrder);
                                            if (showCompletionStatus){
                                                if (action.getBoolean("mandatory")){
                                                    if (paymentCompleted){
                                                        paymentsStatus.setText("COMPLETED");
                                                        paymentsStatus.setVisibility(View.GONE);
                                                        paymentsStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                                        paymentsStatus.setPadding(12, 8, 12, 8);
                                                    }else {
                                                        paymentsStatus.setText("INCOMPLETE");
                                                        paymentsStatus.setVisibility(View.VISIBLE);
                                                        paymentsStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                                        paymentsStatus.setPadding(12, 8, 12, 8);
                                                    }
                                                }else {
                                                    paymentsStatus.setText("OPTIONAL");
                                                    paymentsStatus.setVisibility(View.GONE);
                                                    paymentsStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                                    paymentsStatus.setPadding(12, 8, 12, 8);
                                                }
                                            }else {
                                                paymentsStatus.setVisibility(View.GONE);
                                            }
                                        }else{
                                            paymentCompleted = true;
                                        }
                                    }else {
                                        displayOrder ++;
                                        retailerActionSequenceLayout.removeView(paymentsCard);
                                        retailerActionSequenceLayout.addView(paymentsCard);
                                        paymentStepCount.setText("Step "+displayOrder);
                                        if (showCompletionStatus){
                                            if (action.getBoolean("mandatory")){
                                                if (paymentCompleted){
                                                    paymentsStatus.setText("COMPLETED");
                                                    paymentsStatus.setVisibility(View.GONE);
                                                    paymentsStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                                    paymentsStatus.setPadding(12, 8, 12, 8);
                                                }else {
                                                    paymentsStatus.setText("INCOMPLETE");
                                                    paymentsStatus.setVisibility(View.VISIBLE);
                                                    paymentsStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                                    paymentsStatus.setPadding(12, 8, 12, 8);
                                                }
                                            }else {
                                                paymentsStatus.setText("OPTIONAL");
                                                paymentsStatus.setVisibility(View.GONE);
                                                paymentsStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                                paymentsStatus.setPadding(12, 8, 12, 8);
                                            }
                                        }else {
                                            paymentsStatus.setVisibility(View.GONE);
                                        }
                                    }
                                }else{
                                    // The payment module is off for this non-supplier: the step is
                                    // marked done and no card is shown.
                                    paymentCompleted = true;
                                }
                            }
                            break;
                        case "partner meet":
                            // The meet card gets neither a step number nor a badge.
                            if (ModulesConfig.IsInstalled("module_meets", getActivity())) {
                                retailerActionSequenceLayout.removeView(meetCard);
                                retailerActionSequenceLayout.addView(meetCard);
                            }
                            break;
                        case "planogram":
                            // The planogram card needs both the merchandise module and the
                            // retailer's allow_merchandise flag.
                            if (ModulesConfig.IsInstalled("module_merchandise", getActivity()) && retailerRow.getBoolean("allow_merchandise")) {
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(planogramCard);
                                retailerActionSequenceLayout.addView(planogramCard);
                                planogramStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (planogramCompleted){
                                            planogramStatus.setText("COMPLETED");
                                            planogramStatus.setVisibility(View.GONE);
                                            planogramStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            planogramStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            planogramStatus.setText("INCOMPLETE");
                                            planogramStatus.setVisibility(View.VISIBLE);
                                            planogramStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            planogramStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        planogramStatus.setText("OPTIONAL");
                                        planogramStatus.setVisibility(View.GONE);
                                        planogramStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        planogramStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    planogramStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case "shelf analysis":
                            if (ModulesConfig.IsInstalled("feature_shelf_analysis", getActivity())) {
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(shelfAnalysisCard);
                                retailerActionSequenceLayout.addView(shelfAnalysisCard);
                                // Of all the cards, only this one has its visibility set here.
                                // Every other card appears only by being added.
                                shelfAnalysisCard.setVisibility(View.VISIBLE);
                                shelfStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (shelfCompleted){
                                            shelfStatus.setText("COMPLETED");
                                            shelfStatus.setVisibility(View.GONE);
                                            shelfStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            shelfStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            shelfStatus.setText("INCOMPLETE");
                                            shelfStatus.setVisibility(View.VISIBLE);
                                            shelfStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            shelfStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        shelfStatus.setText("OPTIONAL");
                                        shelfStatus.setVisibility(View.GONE);
                                        shelfStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        shelfStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    shelfStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case "asset tracking":
                            if (ModulesConfig.IsInstalled("module_asset_management", getActivity())) {
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(assetTrackingCard);
                                retailerActionSequenceLayout.addView(assetTrackingCard);
                                assetStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (assetCompleted){
                                            assetStatus.setText("COMPLETED");
                                            assetStatus.setVisibility(View.GONE);
                                            assetStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            assetStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            assetStatus.setText("INCOMPLETE");
                                            assetStatus.setVisibility(View.VISIBLE);
                                            assetStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            assetStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        assetStatus.setText("OPTIONAL");
                                        assetStatus.setVisibility(View.GONE);
                                        assetStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        assetStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    assetStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case "complaints":
                            if (ModulesConfig.IsInstalled("module_product_complaint", getActivity())) {
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(complaintsCard);
                                retailerActionSequenceLayout.addView(complaintsCard);
                                complaintsStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (complaintCompleted){
                                            complaintsStatus.setText("COMPLETED");
                                            complaintsStatus.setVisibility(View.GONE);
                                            complaintsStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            complaintsStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            complaintsStatus.setText("INCOMPLETE");
                                            complaintsStatus.setVisibility(View.VISIBLE);
                                            complaintsStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            complaintsStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        complaintsStatus.setText("OPTIONAL");
                                        complaintsStatus.setVisibility(View.GONE);
                                        complaintsStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        complaintsStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    complaintsStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        // The "activity" action is shown on the BTL activity card.
                        case "activity":
                            if (ModulesConfig.IsInstalled("feature_btl_activity", getActivity())) {
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(btlActivityCard);
                                retailerActionSequenceLayout.addView(btlActivityCard);
                                activityStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (activityCompleted){
                                            activityStatus.setText("COMPLETED");
                                            activityStatus.setVisibility(View.GONE);
                                            activityStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            activityStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            activityStatus.setText("INCOMPLETE");
                                            activityStatus.setVisibility(View.VISIBLE);
                                            activityStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            activityStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        activityStatus.setText("OPTIONAL");
                                        activityStatus.setVisibility(View.GONE);
                                        activityStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        activityStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    activityStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case "demo asset":
                            if (ModulesConfig.IsInstalled("feature_demo_asset", getActivity())){
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(demoAssetCard);
                                retailerActionSequenceLayout.addView(demoAssetCard);
                                demoAssetStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (demoCompleted){
                                            demoAssetStatus.setText("COMPLETED");
                                            demoAssetStatus.setVisibility(View.GONE);
                                            demoAssetStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            demoAssetStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            demoAssetStatus.setText("INCOMPLETE");
                                            demoAssetStatus.setVisibility(View.VISIBLE);
                                            demoAssetStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            demoAssetStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        demoAssetStatus.setText("OPTIONAL");
                                        demoAssetStatus.setVisibility(View.GONE);
                                        demoAssetStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        demoAssetStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    demoAssetStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case "consumer survey":
                            if (ModulesConfig.IsInstalled("feature_consumer_survey_at_retailer", getActivity())){
                                List<Integer> values = new ArrayList<>();
                                List<String> names = new ArrayList<>();
                                // Questionnaires are fetched again on every refresh for this
                                // retailer, territory, call type and outlet flags. Each one gets
                                // its own card and step number, and an empty result adds nothing
                                // and uses no number.
                                List<OEDataRow> surveys = QuestionnaireDB.FetchQuestionnaires(mContext, retailer_id, territory_id, isVirtualCall,traxOutlet , "survey", true,zero_sales);
                                for (OEDataRow survey : surveys) {
                                    // A fresh card is inflated per survey and appended without
                                    // removeView, so only the removeAllViews at the top keeps
                                    // repeat refreshes from stacking them. With a null parent, the
                                    // layout_ attributes on the card's root element are not
                                    // applied.
                                    View consumerSurveyView = LayoutInflater.from(mContext).inflate(R.layout.consumer_survey_retailer_action_card,null,false);
                                    retailerActionSequenceLayout.addView(consumerSurveyView);
                                    TextView consumerSurveyName = (TextView)consumerSurveyView.findViewById(R.id.surveyName);
                                    TextView consumerSurveyStepCount = (TextView)consumerSurveyView.findViewById(R.id.consumerSurveyStepCount);
                                    LinearLayout surveyDetailLayout = (LinearLayout)consumerSurveyView.findViewById(R.id.layoutConsumerSurveyDetail);
                                    RecyclerView surveyRecycler = (RecyclerView)consumerSurveyView.findViewById(R.id.rvConsumerSurvey);
                                    List<OEDataRow> rows = loadConsumerSurvey(survey.getInt("id"));
                                    ImageView surveyDetailIcon = (ImageView)consumerSurveyView.findViewById(R.id.expandMarketIntelligence);
                                    ((CardView)consumerSurveyView.findViewById(R.id.expandConsumerSurvey)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Tapping the card header toggles the detail list. Any
                                            // state other than GONE, INVISIBLE included, collapses
                                            // it.
                                            if (surveyDetailLayout.getVisibility() == View.GONE) {
                                                surveyDetailLayout.setVisibility(View.VISIBLE);
                                            }else {
                                                surveyDetailLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                    // When loadConsumerSurvey returns null, the recycler gets no
                                    // adapter. The card still shows with its name and step number.
                                    if (rows != null){
                                        // The adapter receives the survey id together with this
                                        // visit's retailer, beat plan, beat schedule and territory
                                        // ids and the allowActivity and unscheduled_visit flags.
                                        surveyRecycler.setAdapter(new ConsumerSurveyAdapter(getActivity(),rows, survey.getInt("id"),retailer_id,beatplanid,beatscheduleid,territory_id,allowActivity,unscheduled_visit));
                                        surveyRecycler.setHasFixedSize(true);
                                        surveyRecycler.setNestedScrollingEnabled(false);
                                        surveyRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                                    }
                                    consumerSurveyName.setText(survey.getString("description"));
                                    displayOrder ++;
                                    // The step number is assigned after the card is added, in the
                                    // same order the surveys were returned.
                                    consumerSurveyStepCount.setText("Step "+displayOrder);
                                }
                            }
                            break;
                        case "stock":
                            if (ModulesConfig.IsInstalled("feature_retailer_stock", getActivity())){
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(stocksCard);
                                retailerActionSequenceLayout.addView(stocksCard);
                                stockStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (stockCompleted){
                                            stockStatus.setText("COMPLETED");
                                            stockStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            stockStatus.setPadding(12, 8, 12, 8);
                                            stockStatus.setVisibility(View.GONE);
                                        }else {
                                            stockStatus.setText("INCOMPLETE");
                                            stockStatus.setVisibility(View.VISIBLE);
                                            stockStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            stockStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        stockStatus.setText("OPTIONAL");
                                        stockStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        stockStatus.setPadding(12, 8, 12, 8);
                                        stockStatus.setVisibility(View.GONE);
                                    }
                                }else {
                                    stockStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        // The "retailer audit" action is shown on stockAvailCard, and its badge
                        // follows retailAuditCompleted.
                        case "retailer audit":
                            if (ModulesConfig.IsInstalled("feature_retail_audit", getActivity())){
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(stockAvailCard);
                                retailerActionSequenceLayout.addView(stockAvailCard);
                                stockAvailStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (retailAuditCompleted){
                                            stockAvailStatus.setText("COMPLETED");
                                            stockAvailStatus.setVisibility(View.GONE);
                                            stockAvailStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            stockAvailStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            stockAvailStatus.setText("INCOMPLETE");
                                            stockAvailStatus.setVisibility(View.VISIBLE);
                                            stockAvailStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            stockAvailStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        stockAvailStatus.setText("OPTIONAL");
                                        stockAvailStatus.setVisibility(View.GONE);
                                        stockAvailStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        stockAvailStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    stockAvailStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        // The "stock audit" action is shown on stockAuditCard, and its badge
                        // follows retailStockAuditCompleted. This is a different flag from the
                        // retailer audit's.
                        case "stock audit":
                                if(ModulesConfig.IsInstalled("feature_retail_stock_audit", mContext)) {
                                    displayOrder++;
                                    stockAuditStepCount.setText("Step " + displayOrder);
                                    retailerActionSequenceLayout.removeView(stockAuditCard);
                                    retailerActionSequenceLayout.addView(stockAuditCard);
                                    if (showCompletionStatus){
                                        if (action.getBoolean("mandatory")){
                                            if (retailStockAuditCompleted){
                                                stockAuditStatus.setText("COMPLETED");
                                                stockAuditStatus.setVisibility(View.GONE);
                                                stockAuditStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                                stockAuditStatus.setPadding(12, 8, 12, 8);
                                            }else {
                                                stockAuditStatus.setText("INCOMPLETE");
                                                stockAuditStatus.setVisibility(View.VISIBLE);
                                                stockAuditStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                                stockAuditStatus.setPadding(12, 8, 12, 8);
                                            }
                                        }else {
                                            stockAuditStatus.setText("OPTIONAL");
                                            stockAuditStatus.setVisibility(View.GONE);
                                            stockAuditStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                            stockAuditStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        stockAuditStatus.setVisibility(View.GONE);
                                    }
                                }
                            break;
                        // The KYC card's badge is marketKycStatus.
                        case "kyc":
                            if (ModulesConfig.IsInstalled("feature_retailer_kyc", getActivity())){
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(kycCard);
                                retailerActionSequenceLayout.addView(kycCard);
                                kycStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (kycCompleted){
                                            marketKycStatus.setText("COMPLETED");
                                            marketKycStatus.setVisibility(View.GONE);
                                            marketKycStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            marketKycStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            marketKycStatus.setText("INCOMPLETE");
                                            marketKycStatus.setVisibility(View.VISIBLE);
                                            marketKycStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            marketKycStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        marketKycStatus.setText("OPTIONAL");
                                        marketKycStatus.setVisibility(View.GONE);
                                        marketKycStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        marketKycStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    marketKycStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        // The "retailer survey" action is shown on marketIntelligenceCard, and its
                        // badge follows marketIntelligenceCompleted.
                        case "retailer survey":
                            if (ModulesConfig.IsInstalled("feature_retailer_profiling", getActivity())){
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(marketIntelligenceCard);
                                retailerActionSequenceLayout.addView(marketIntelligenceCard);
                                marketIntelligenceStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (marketIntelligenceCompleted){
                                            marketIntelligenceStatus.setText("COMPLETED");
                                            marketIntelligenceStatus.setVisibility(View.GONE);
                                            marketIntelligenceStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            marketIntelligenceStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            marketIntelligenceStatus.setText("INCOMPLETE");
                                            marketIntelligenceStatus.setVisibility(View.VISIBLE);
                                            marketIntelligenceStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            marketIntelligenceStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        marketIntelligenceStatus.setText("OPTIONAL");
                                        marketIntelligenceStatus.setVisibility(View.GONE);
                                        marketIntelligenceStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        marketIntelligenceStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    marketIntelligenceStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        // The "retailer claims" action is shown on the rewards card, with a step
                        // number but no badge.
                        case "retailer claims":
                            if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext)){
                                retailerActionSequenceLayout.removeView(rewardsCard);
                                retailerActionSequenceLayout.addView(rewardsCard);
                                displayOrder ++;
                                rewardsStepCount.setText("Step "+displayOrder);
                            }
                            break;
                        case "tertiary order":
                            if (ModulesConfig.IsInstalled("module_tertiary_order", mContext)){
                                displayOrder ++;
                                retailerActionSequenceLayout.removeView(tertiaryOrderCard);
                                retailerActionSequenceLayout.addView(tertiaryOrderCard);
                                tertiaryOrderStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (tertiaryOrderCompleted){
                                            tertiaryStatus.setText("COMPLETED");
                                            tertiaryStatus.setVisibility(View.GONE);
                                            tertiaryStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            tertiaryStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            tertiaryStatus.setText("INCOMPLETE");
                                            tertiaryStatus.setVisibility(View.VISIBLE);
                                            tertiaryStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            tertiaryStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        tertiaryStatus.setText("OPTIONAL");
                                        tertiaryStatus.setVisibility(View.GONE);
                                        tertiaryStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        tertiaryStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    tertiaryStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case "task":
                            if (ModulesConfig.IsInstalled("feature_retailer_tasks", mContext)){
                                retailerActionSequenceLayout.removeView(tasksCard);
                                retailerActionSequenceLayout.addView(tasksCard);
                                displayOrder ++;
                                tasksStepCount.setText("Step "+displayOrder);
                                if (showCompletionStatus){
                                    if (action.getBoolean("mandatory")){
                                        if (tasksCompleted){
                                            taskStatus.setText("COMPLETED");
                                            taskStatus.setVisibility(View.GONE);
                                            taskStatus.setBackground(getResources().getDrawable(R.drawable.green_rounded));
                                            taskStatus.setPadding(12, 8, 12, 8);
                                        }else {
                                            taskStatus.setText("INCOMPLETE");
                                            taskStatus.setVisibility(View.VISIBLE);
                                            taskStatus.setBackground(getResources().getDrawable(R.drawable.red_rounded));
                                            taskStatus.setPadding(12, 8, 12, 8);
                                        }
                                    }else {
                                        taskStatus.setText("OPTIONAL");
                                        taskStatus.setVisibility(View.GONE);
                                        taskStatus.setBackground(getResources().getDrawable(R.drawable.grey_rounded));
                                        taskStatus.setPadding(12, 8, 12, 8);
                                    }
                                }else {
                                    taskStatus.setVisibility(View.GONE);
                                }
                            }
                            break;
                    }

                }


                if (!islandmark && ModulesConfig.IsInstalled("feature_retailer_requests", getActivity())){
                    retailerActionSequenceLayout.removeView(requestCard);
                    retailerActionSequenceLayout.addView(requestCard);
                    // The requests card always comes after every configured action and shows the
                    // next number without using it up. After three numbered steps it reads "Step
                    // 4". It depends only on the landmark flag and its feature, not on any action
                    // row.
                    requestStepCount.setText("Step "+ (displayOrder + 1));
                }
            }else {
                // Without the configurable-actions feature, the card order is fixed in code and no
                // mandatory flag is evaluated. Most cards are skipped on landmark visits. Shelf
                // analysis, BTL activity, demo asset, consumer surveys, complaints, retailer
                // profiling and KYC are shown on landmark visits too.
                retailerActionSequenceLayout.removeAllViews();
                retailerActionSequenceLayout.removeView(primaryOrderCard);
                retailerActionSequenceLayout.removeView(ordersCard);
                int displayOrder = 0;
                if (!islandmark) {
                    if (ModulesConfig.IsInstalled("feature_retailer_tasks", mContext)) {
                        retailerActionSequenceLayout.removeView(tasksCard);
                        retailerActionSequenceLayout.addView(tasksCard);
                        displayOrder++;
                        tasksStepCount.setText("Step " + displayOrder);
                    }
                }
                if (!islandmark) {
                    // Suppliers get the primary order card, plus the secondary order card when
                    // feature_dealer_secondary_sales is installed. Non-suppliers get the secondary
                    // order card.
                    if (retailerRow.getBoolean("supplier")) {
                        retailerActionSequenceLayout.removeView(primaryOrderCard);
                        retailerActionSequenceLayout.addView(primaryOrderCard);
                        displayOrder++;
                        poStepCount.setText("Step "+ displayOrder);
                        if (ModulesConfig.IsInstalled("feature_dealer_secondary_sales", mContext)) {
                            retailerActionSequenceLayout.removeView(ordersCard);
                            retailerActionSequenceLayout.addView(ordersCard);
                            displayOrder++;
                            secOrderStepCount.setText("Step " + displayOrder);
                            orderDetailLayout.setVisibility(View.VISIBLE);
                            loadOrders();
                        }
                    } else {
                        displayOrder++;
                        retailerActionSequenceLayout.removeView(ordersCard);
                        retailerActionSequenceLayout.addView(ordersCard);
                        secOrderStepCount.setText("Step " + displayOrder);
                        orderDetailLayout.setVisibility(View.VISIBLE);
                        loadOrders();
                    }
                }
                if (!islandmark) {
                    // On this path the invoice card follows for suppliers and non-suppliers alike.
                    if (ModulesConfig.IsInstalled("feature_order_invoice", mContext)) {
                        retailerActionSequenceLayout.removeView(invoiceCard);
                        retailerActionSequenceLayout.addView(invoiceCard);
                        displayOrder ++;
                        invoicesStepCount.setText("Step " + displayOrder);
                    }
                }
                if (!islandmark) {
                    if (ModulesConfig.IsInstalled("feature_retail_audit", getActivity())) {
                        displayOrder ++;
                        retailerActionSequenceLayout.removeView(stockAvailCard);
                        retailerActionSequenceLayout.addView(stockAvailCard);
                        stockAvailStepCount.setText("Step "+displayOrder);
                    }
                }
                if (!islandmark) {
                    if(ModulesConfig.IsInstalled("feature_retail_stock_audit", mContext)) {
                        displayOrder++;
                        stockAuditStepCount.setText("Step " + displayOrder);
                        retailerActionSequenceLayout.removeView(stockAuditCard);
                        retailerActionSequenceLayout.addView(stockAuditCard);
                    }
                }
                if (!islandmark) {
                    if (allowPurchaseOrder) {
                        retailerActionSequenceLayout.removeView(purchaseOrderCard);
                        retailerActionSequenceLayout.addView(purchaseOrderCard);
                        displayOrder ++;
                        purOrdStepCount.setText("Step "+displayOrder);
                        purchaseOrderDetailLayout.setVisibility(View.VISIBLE);
                        LoadProductionOrder();
                    }
                }
                if (!islandmark) {
                    if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext)) {
                        retailerActionSequenceLayout.removeView(rewardsCard);
                        retailerActionSequenceLayout.addView(rewardsCard);
                        displayOrder ++;
                        rewardsStepCount.setText("Step "+displayOrder);
                    }
                }
                if (!islandmark) {
                    if (retailerRow.getBoolean("supplier")) {
                        if (ModulesConfig.IsInstalled("feature_primary_payment", mContext)) {
                            if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)) {
                                if (!retailerRow.getString("payment_mode").equalsIgnoreCase("credit")) {
                                    retailerActionSequenceLayout.removeView(paymentsCard);
                                    retailerActionSequenceLayout.addView(paymentsCard);
                                    displayOrder ++;
                                    paymentStepCount.setText("Step "+displayOrder);
                                }
                            }else {
                                retailerActionSequenceLayout.removeView(paymentsCard);
                                retailerActionSequenceLayout.addView(paymentsCard);
                                displayOrder ++;
                                paymentStepCount.setText("Step "+displayOrder);
                            }
                        }
                    }else{
                        if (ModulesConfig.IsInstalled("module_payments", getActivity())) {
                            if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)) {
                                if (!retailerRow.getString("payment_mode").equalsIgnoreCase("credit")) {
                                    retailerActionSequenceLayout.removeView(paymentsCard);
                                    retailerActionSequenceLayout.addView(paymentsCard);
                                    displayOrder ++;
                                    paymentStepCount.setText("Step "+displayOrder);
                                }
                            }else {
                                retailerActionSequenceLayout.removeView(paymentsCard);
                                retailerActionSequenceLayout.addView(paymentsCard);
                                displayOrder ++;
                                paymentStepCount.setText("Step "+displayOrder);
                            }
                        }
                    }
                }
                if (!islandmark) {
                    if (ModulesConfig.IsInstalled("module_tertiary_order", mContext)) {
                        retailerActionSequenceLayout.removeView(tertiaryOrderCard);
                        retailerActionSequenceLayout.addView(tertiaryOrderCard);
                        displayOrder ++;
                        tertiaryOrderStepCount.setText("Step "+displayOrder);
                    }
                }
                if (!islandmark) {
                    if (ModulesConfig.IsInstalled("module_sale_scheme", getActivity())) {
                        retailerActionSequenceLayout.removeView(schemesCard);
                        retailerActionSequenceLayout.addView(schemesCard);
                        displayOrder ++;
                        schemeStepCount.setText("Step "+displayOrder);
                        if (ModulesConfig.IsInstalled("feature_multi_bill_scheme", mContext)){
                            retailerActionSequenceLayout.removeView(multiBillSchemesCard);
                            retailerActionSequenceLayout.addView(multiBillSchemesCard);
                            displayOrder ++;
                            multiSchemeStepCount.setText("Step "+displayOrder);
                        }
                    }
                }
                if (!islandmark) {
                    if (ModulesConfig.IsInstalled("feature_retailer_stock", getActivity())) {
                        retailerActionSequenceLayout.removeView(stocksCard);
                        retailerActionSequenceLayout.addView(stocksCard);
                        displayOrder ++;
                        stockStepCount.setText("Step "+displayOrder);
                    }
                }
                // Shelf analysis is shown here regardless of islandmark.
                if (ModulesConfig.IsInstalled("feature_shelf_analysis", getActivity())) {
                    retailerActionSequenceLayout.removeView(shelfAnalysisCard);
                    retailerActionSequenceLayout.addView(shelfAnalysisCard);
                    displayOrder ++;
                    shelfStepCount.setText("Step "+displayOrder);
                }
                if (!islandmark) {
                    if (ModulesConfig.IsInstalled("module_asset_management", getActivity())) {
                        retailerActionSequenceLayout.removeView(assetTrackingCard);
                        retailerActionSequenceLayout.addView(assetTrackingCard);
                        displayOrder ++;
                        assetStepCount.setText("Step "+displayOrder);
                    }
                }
                if (!islandmark) {
                    if (ModulesConfig.IsInstalled("module_merchandise", getActivity()) && retailerRow.getBoolean("allow_merchandise")) {
                        retailerActionSequenceLayout.removeView(planogramCard);
                        retailerActionSequenceLayout.addView(planogramCard);
                        displayOrder ++;
                        planogramStepCount.setText("Step "+displayOrder);
                    }
                }
                if (ModulesConfig.IsInstalled("feature_btl_activity", getActivity())) {
                    retailerActionSequenceLayout.removeView(btlActivityCard);
                    retailerActionSequenceLayout.addView(btlActivityCard);
                    displayOrder ++;
                    activityStepCount.setText("Step "+displayOrder);
                }
                if (ModulesConfig.IsInstalled("feature_demo_asset", getActivity())){
                    retailerActionSequenceLayout.removeView(demoAssetCard);
                    retailerActionSequenceLayout.addView(demoAssetCard);
                    displayOrder ++;
                    demoAssetStepCount.setText("Step "+displayOrder);
                }
                if (ModulesConfig.IsInstalled("feature_consumer_survey_at_retailer", getActivity())) {
                    List<Integer> values = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    List<OEDataRow> surveys = QuestionnaireDB.FetchQuestionnaires(mContext, retailer_id, territory_id, isVirtualCall, traxOutlet, "survey", true,zero_sales);
                    for (OEDataRow survey : surveys) {
                        View consumerSurveyView = LayoutInflater.from(mContext).inflate(R.layout.consumer_survey_retailer_action_card,null,false);
                        retailerActionSequenceLayout.addView(consumerSurveyView);
                        TextView consumerSurveyName = (TextView)consumerSurveyView.findViewById(R.id.surveyName);
                        TextView consumerSurveyStepCount = (TextView)consumerSurveyView.findViewById(R.id.consumerSurveyStepCount);
                        LinearLayout surveyDetailLayout = (LinearLayout)consumerSurveyView.findViewById(R.id.layoutConsumerSurveyDetail);
                        RecyclerView surveyRecycler = (RecyclerView)consumerSurveyView.findViewById(R.id.rvConsumerSurvey);
                        List<OEDataRow> rows = loadConsumerSurvey(survey.getInt("id"));
                        ImageView surveyDetailIcon = (ImageView)consumerSurveyView.findViewById(R.id.expandMarketIntelligence);
                        ((CardView)consumerSurveyView.findViewById(R.id.expandConsumerSurvey)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (surveyDetailLayout.getVisibility() == View.GONE) {
                                    surveyDetailLayout.setVisibility(View.VISIBLE);
                                }else {
                                    surveyDetailLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                        if (rows != null){
                            surveyRecycler.setAdapter(new ConsumerSurveyAdapter(getActivity(),rows, survey.getInt("id"),retailer_id,beatplanid,beatscheduleid,territory_id,allowActivity,unscheduled_visit));
                            surveyRecycler.setHasFixedSize(true);
                            surveyRecycler.setNestedScrollingEnabled(false);
                            surveyRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                        }
                        consumerSurveyName.setText(survey.getString("description"));
                        displayOrder ++;
                        consumerSurveyStepCount.setText("Step "+displayOrder);
                    }
                }
                if (ModulesConfig.IsInstalled("module_product_complaint", getActivity())) {
                    retailerActionSequenceLayout.removeView(complaintsCard);
                    retailerActionSequenceLayout.addView(complaintsCard);
                    displayOrder ++;
                    complaintsStepCount.setText("Step "+displayOrder);
                }
                if (ModulesConfig.IsInstalled("feature_retailer_profiling", getActivity())){
                    retailerActionSequenceLayout.removeView(marketIntelligenceCard);
                    retailerActionSequenceLayout.addView(marketIntelligenceCard);
                    displayOrder ++;
                    marketIntelligenceStepCount.setText("Step "+displayOrder);
                }
                if (ModulesConfig.IsInstalled("feature_retailer_kyc", getActivity())){
                    retailerActionSequenceLayout.removeView(kycCard);
                    retailerActionSequenceLayout.addView(kycCard);
                    displayOrder ++;
                    kycStepCount.setText("Step "+displayOrder);
                }
                // The meet card gets no step number here either.
                if (!islandmark) {
                    if (ModulesConfig.IsInstalled("module_meets", getActivity())) {
                        retailerActionSequenceLayout.removeView(meetCard);
                        retailerActionSequenceLayout.addView(meetCard);
                    }
                }
                if (!islandmark){
                    if (ModulesConfig.IsInstalled("feature_retailer_requests", getActivity())) {
                        retailerActionSequenceLayout.removeView(requestCard);
                        retailerActionSequenceLayout.addView(requestCard);
                        // The requests card closes the fixed sequence, showing the next number
                        // without using it up.
                        requestStepCount.setText("Step "+ (displayOrder + 1));
                    }
                }

                // This path tracks no mandatory state, so the listed badges are hidden.
                marketIntelligenceStatus.setVisibility(View.GONE);
                marketKycStatus.setVisibility(View.GONE);
                complaintsStatus.setVisibility(View.GONE);
                assetStatus.setVisibility(View.GONE);
                activityStatus.setVisibility(View.GONE);
                planogramStatus.setVisibility(View.GONE);
                shelfStatus.setVisibility(View.GONE);
                paymentsStatus.setVisibility(View.GONE);
                tertiaryStatus.setVisibility(View.GONE);
                stockStatus.setVisibility(View.GONE);
                secOrderStatus.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ScrollView mScrollView;
    private RecyclerView rvRewards;

    public void VerifyBeforeCheckIn(String type, Bundle bundle) {
        // Check-in is still allowed when the only thing blocking activity is the missing check-in
        // itself.
        if (!allowActivity && !noActivityReason.contains("Kindly check in")) {
            Toast.makeText(getActivity(), "Cannot perform Check-In :- " + noActivityReason, Toast.LENGTH_LONG).show();
            return;
        }
        
        List<OEDataRow> list = CheckIfAlreadyCheckedIN();
        // With no open check-in, a virtual call first asks for the call mode.
        if (list.size() == 0) {

            if (type.equalsIgnoreCase("virtual"))
                showVCModePopup(bundle);
            else
                retailerCheckIn(null, bundle);
        } else {
            // A single open check-in at this same retailer resumes that visit instead of creating
            // a new one.
            if (list.size() == 1 && list.get(0).getInt("retailer_id").equals(retailer_id)) {
                retailerCheckIn(list.get(0), null);
            } else {
                // Open check-ins at other retailers are closed automatically only when the auto
                // checkout feature is installed.
                if (ModulesConfig.IsInstalled("feature_auto_checkout",mContext)) {

                    // Exactly one open check-in elsewhere is closed, then the new check-in starts.
                    // Both steps share one try, so if closing throws, the new check-in is skipped.
                    if (list.size() == 1) {
                        try {
                            boolean totalCheck = false;
                            // Stale or untracked check-ins keep an empty end_time and totalCheck
                            // false, so they close as incomplete.
                            String end_time = "";
                            // Only the outlet currently tracked, checked in less than an hour ago, is checked out with its real status
                            if (LocationTracker.checkedInOutlet != null && LocationTracker.checkedInOutlet.getInt("id").equals(list.get(0).getInt("retailer_id"))) {
                                if (OEDate.getDifferenceInMins(list.get(0).getString("checkin_time")) < 60) {

                                    end_time = OEDate.getDate();
                                    // Any checkin_type other than "Check in" counts as virtual.
                                    totalCheck = checkActionsComplete(mContext, list.get(0).getInt("retailer_id"), list.get(0).getString("checkin_type").equalsIgnoreCase("Check in") ? false : true).getBoolean("totalMandatoryCheck");
                                }
                            }
                            updateCheckOut(mContext, totalCheck, end_time, "Check out");

                            if (type.equalsIgnoreCase("virtual"))
                                showVCModePopup(bundle);
                            else
                                retailerCheckIn(null, bundle);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Several open check-ins are closed automatically only for the "auto"
                        // type. Any other type does nothing here.
                        if (type.equalsIgnoreCase("auto") && list.size() > 1) {
                            try {
                                checkoutStatus = "Incomplete";
                                updateCheckOut(mContext, false, "", "Auto Check out");
                                retailerCheckIn(null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Auto check-ins never raise a dialog. They stop silently when the feature is
                    // off.
                    if (type.equalsIgnoreCase("auto"))
                        return;
                    ShowCustomAlertDialog(mContext, "Already Checked In", "Kindly Check-Out of " + (list.size() == 1 ? list.get(0).getString("retailer_name") : list.size() + " Stores, kindly come back after checking out!"), "GO TO CHECK-OUT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button loads the first open check-in's retailer so the user can
                            // check out there. With several open check-ins, only the first is
                            // reached this way.
                            retailer_id = list.get(0).getInt("retailer_id");
                            beatplanid = list.get(0).getInt("beat_plan_id");
                            beatscheduleid = list.get(0).getInt("beat_schedule_id");
                            territory_id = list.get(0).getInt("territory_id");

                            // Same virtual rule as the auto checkout path: anything other than
                            // "check in" is virtual.
                            isVirtualCall = !list.get(0).getString("checkin_type").equalsIgnoreCase("check in");

                            mainbundle.putInt("id", retailer_id);
                            mainbundle.putInt("beat_plan_id", beatplanid);
                            mainbundle.putInt("beat_schedule_id", beatscheduleid);
                            mainbundle.putInt("territory_id", territory_id);
                            LoadData(mainbundle);
                            mScrollView.fullScroll(ScrollView.FOCUS_UP);

                        }
                    }, "CANCEL", null);
                }

            }
        }
    }

    private void endVisit(OEValues values, boolean mandatoryActionStatus) throws Exception {
        // Only the earliest planned visit still started for this user and retailer, planned today
        // or earlier, is closed.
        List<OEDataRow> list = new VisitsDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and partner_id = " + retailer_id + " and state = 'started' and strftime('%Y-%m-%d',planned_time) <= '" + OEDate.getLocalDay() + "'", "order by planned_time");
        if (list.size() > 0) {
            // Callers passing null get a plain completion stamped with the current time.
            if (values == null) {
                values = new OEValues();
                values.put("end_time", OEDate.getDate());
                values.put("state", "completed");
            }
            JSONObject jsObj = new JSONObject();
            if (list.get(0).hasField("config_json")) {
                jsObj = list.get(0).getJSON("config_json");
                if (jsObj != null) {
                    if (jsObj.has("sessions")) {
                        JSONArray sessions = jsObj.getJSONArray("sessions");

                        if (sessions != null && sessions.length() > 0) {
                            // The last session is treated as the open one, and its session_end is
                            // overwritten with now.
                            JSONObject session = sessions.getJSONObject(sessions.length() - 1);
                            session.put("session_end", OEDate.getDate());

                            sessions.put(sessions.length() - 1, session);
                            jsObj.put("sessions", sessions);
                        }

                        // Total visit duration is the sum of all completed sessions
                        int visit_duration = 0;
                        for (int i = 0; i < sessions.length(); i++) {
                            JSONObject object = sessions.getJSONObject(i);
                            if (object.has("session_start") && object.has("session_end")) {
                                long diff = OEDate.getIntervalinSecs(OEDate.getDateTimeInMilis(object.getString("session_start")), OEDate.getDateTimeInMilis(object.getString("session_end")));
                                visit_duration += diff;
                            }
                        }

                        // A zero total leaves any earlier visit_duration in place.
                        if (visit_duration > 0) {
                            jsObj.put("visit_duration", visit_duration);
                        }

                        if (jsObj.has("activities"))
                            jsObj.put("activities", jsObj.getJSONArray("activities"));
                    }
                }
            }
            // The map is static, so its status is shared by every instance. When it is empty, any
            // inc_actions left from an earlier checkout is removed.
            if (mandatoryActionsStatusMap.size() > 0) {
                jsObj.put("inc_actions", new JSONObject(mandatoryActionsStatusMap));
            } else {
                if (jsObj.has("inc_actions"))
                    jsObj.remove("inc_actions");
            }
            // Any single failed mandatory check marks the whole visit incomplete.
            if (mandatoryChecks.contains(false)){
                values.put("is_complete", false);
            }
            else{
                values.put("is_complete", true);
            }
            if (values.contains("end_details")) {
                jsObj.put("end_details", values.getString("end_details"));
            }
            // Virtual mode details are written only when the row has no is_virtual field yet. A
            // physical visit always writes false.
            if (isVirtualCall) {
                if (!list.get(0).hasField("is_virtual")) {
                    values.put("is_virtual", true);
                    jsObj.put("virtual_verified", callMode);
                    jsObj.put("virtual_type", selectedVCAction);
                }
            } else
                values.put("is_virtual", false);

            // Only scheduled visits force uv to false. Unscheduled ones keep their stored value.
            if (!unscheduled_visit) {
                values.put("uv",false);
            }


            values.put("config_json", jsObj);

            // Marked unsynced so the upload below picks it up.
            new VisitsDB(mContext).update(values, list.get(0).getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
            multiCheckinPopupShowed = false;
        }

        // These state resets run even when no started visit was found. For a virtual call, moving
        // to the next retailer takes precedence over back navigation. For a physical visit, both
        // can run, back first.
        if (isVirtualCall) {
            isCheckedIn = false;
            SaveCallActivity(false);
            if (proceedToNext) {
                isVirtualCall = false;
                goToNextRetailer();
            } else if (onBackPressed)
                navigateOnBackPress();
        } else {
            isCheckedIn = false;
            confirmRetailerCheckOut(mandatoryActionStatus);
            if (onBackPressed)
                navigateOnBackPress();
            if (proceedToNext)
                goToNextRetailer();
        }
        visitsAdapter.notifyDataSetChanged();
        // The upload runs in the background after the screen has already moved on.
        PerformAsyncTask(mContext, "Syncing Visit", new Callable<String>() {
            @Override
            public String call() throws Exception {
                VisitsDB.PerformUpload(mContext);
                return null;
            }
        });
    }

    /**
     * Closes every started retailer visit, for any user. Unlike endVisit, no sync status is
     * passed.
     */
    private void updateVisits(Context mContext) {
        try {
            List<OEDataRow> list = new VisitsDB(mContext).selectRaw("state = 'started' and partner_type = 'retailer'");
            if (list.size() > 0) {
                OEValues values = new OEValues();
                values.put("state", "completed");
                values.put("end_time", OEDate.getDate());
                for (OEDataRow visit : list) {
                    if (visit.hasField("id"))
                        new VisitsDB(mContext).update(values, visit.getInt("id"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchNextRetailer(int id) {
        try {
            BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(getActivity());
            OEDataRow currentRetailer;
            // An id of 0 means the retailer on screen. Otherwise the given retailer is the
            // starting point. If it is not in the plan, get(0) throws and nextRetailer keeps its
            // previous value.
            if (id == 0) {
                currentRetailer = beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatplanid + " and retailer_id=" + retailerRow.getInt("id")).get(0);
            } else {
                currentRetailer = beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatplanid + " and retailer_id=" + id).get(0);
            }
            List<OEDataRow> list;
            // With reverse_retailer set, the walk goes to lower sequence numbers, nearest first.
            if (mainbundle.containsKey("reverse_retailer") && mainbundle.get("reverse_retailer") != null
                    && mainbundle.getBoolean("reverse_retailer"))
                list = beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatplanid + " and remove != 'true' and sequence < " + currentRetailer.getString("sequence") + " ORDER BY sequence DESC");
            else
                list = beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatplanid + " and remove != 'true' and sequence > " + currentRetailer.getString("sequence") + " ORDER BY sequence");

            if (list.size() > 0) {
                nextRetailer = list.get(0);
            } else {
                nextRetailer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }
    }

    public void loadRewards() {

        try {
            SaleClaimDB saleClaimDB = new SaleClaimDB(mContext);
            LinearLayoutManager layoutManager;

            List<OEDataRow> list;

            list = saleClaimDB.selectRaw("outlet_id=" + retailer_id, " Order by order_date DESC");
            // A blank row is appended, so the adapter always has at least one trailing item, even
            // with no claims.
            list.add(new OEDataRow());

            RewardsAdapter rewardsAdapter = new RewardsAdapter(mContext, list, retailer_id);
            rvRewards.setAdapter(rewardsAdapter);
            rvRewards.setHasFixedSize(true);
            rvRewards.setNestedScrollingEnabled(false);


            rewardsAdapter.notifyDataSetChanged();

            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvRewards.setLayoutManager(layoutManager);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void goToNextRetailer() {
        boolean fetchNextRetailerAgain=false;
        // Each suspended retailer calls fetchNextRetailer from its own id, which moves
        // nextRetailer further along the plan. When the plan runs out, nextRetailer becomes null,
        // the next pass throws inside the try and shows the failure toast, and the flag reset at
        // the top of the pass ends the loop.
        if (nextRetailer != null) {
            // Suspended retailers are skipped until an active one is found
            do {
                try {
                    fetchNextRetailerAgain=false;
                    retailer_id = nextRetailer.getM2ORecord("retailer_id").getID();
                    OEDataRow row= new RetailerDB(mContext).select(retailer_id);
                    if(row.getString("status").equalsIgnoreCase("suspended")){
                        fetchNextRetailerAgain=true;
                        fetchNextRetailer(retailer_id);
                    }else{
                        mainbundle.putInt("id", retailer_id);
                        skipCheckIn = false;
                        isCheckedIn = false;
                        LoadData(mainbundle);
                        mScrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Failed to load next retailer !!", Toast.LENGTH_SHORT).show();
                }
            } while (fetchNextRetailerAgain);
        }
    }

    /**
     * "purchase order" and "retailer claims" always count as done. Unknown titles count as not
     * done.
     */
    private boolean getActionCompleted(String title) {
        switch (title) {
            case "order":
                return orderCompleted;
            case "purchase order":
                return true;
            case "stock":
                return stockCompleted;
            case "activity":
                return activityCompleted;
            case "stock audit":
                return retailStockAuditCompleted;
            case "retailer audit":
                return retailAuditCompleted;
            case "kyc":
                return kycCompleted;
            case "task":
                return tasksCompleted;
            case "tertiary order":
                return tertiaryOrderCompleted;
            case "complaints":
                return complaintCompleted;
            case "payment":
                return paymentCompleted;
            case "retailer survey":
                return marketIntelligenceCompleted;
            case "shelf analysis":
                return shelfCompleted;
            case "scheme":
                return schemeCompleted;
            case "asset tracking":
                return assetCompleted;
            case "demo asset":
                return demoAssetCompleted;
            case "planogram":
                return planogramCompleted;
            case "retailer claims":
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the same flags from a row keyed by field name. "demo asset" has no case here, so it
     * reads as not done.
     */
    public static boolean getActionCompletedStatic(String title, OEDataRow data) {
        switch (title) {
            case "order":
                return data.getBoolean("orderCompleted");
            case "purchase order":
                return true;
            case "stock":
                return data.getBoolean("stockCompleted");
            case "activity":
                return data.getBoolean("activityCompleted");
            case "stock audit":
                return data.getBoolean("retailStockAuditCompleted");
            case "retailer audit":
                return data.getBoolean("retailAuditCompleted");
            case "kyc":
                return data.getBoolean("kycCompleted");
            case "task":
                return data.getBoolean("tasksCompleted");
            case "tertiary order":
                return data.getBoolean("tertiaryOrderCompleted");
            case "complaints":
                return data.getBoolean("complaintCompleted");
            case "payment":
                return data.getBoolean("paymentCompleted");
            case "retailer survey":
                return data.getBoolean("marketIntelligenceCompleted");
            case "shelf analysis":
                return data.getBoolean("shelfCompleted");
            case "scheme":
                return data.getBoolean("schemeCompleted");
            case "asset tracking":
                return data.getBoolean("assetCompleted");
            case "planogram":
                return data.getBoolean("planogramCompleted");
            case "retailer claims":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns a row holding the last_*_time strings, one *Completed flag per action, auditIds,
     * stockAuditIds, totalMandatoryCheck and, when configurable actions are installed, errorMsg.
     * Failures are printed rather than thrown, so a row is always returned.
     */
    public static OEDataRow checkActionsComplete(Context _ctx, int retailerId, boolean isVirtual) {
        OEDataRow actionsRow = new OEDataRow();
        String lastOrderTime = "";
        String lastPrimaryOrderTime = "";
        String lastPaymentTime = "";
        String lastAssetTime = "";
        String lastComplaintTime = "";
        String lastActivityTime = "";
        String lastDemoAssetTime = "";
        String lastPlanogramTime = "";
        String lastStockTime = "";
        String lastTertiaryOrderTime = "";
        String lastShelfTime = "";
        String lastSurveyTime = "";
        String lastAuditTime = "";
        String lastOrderType = "";
        String lastKycTime = "";
        try {
            // Latest time of every retailer action, one column per action type
            String query = "select rr.id as retailer_id,rr.name,A.last_order_time,B.last_primary_order_time, C.last_payment_time, D.last_asset_time, E.last_complaint_time, F.last_activity_time, G.last_planogram_time, H.last_stock_time, I.last_tertiary_order_time, J.last_shelf_time, K.last_survey_time, A.action_type, L.last_audit_time, M.last_kyc_time, N.last_demo_asset_time from res_retailer rr left JOIN (SELECT action_type,retailer_id , beat_orders.device_time as last_order_time from beat_orders LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id where retailer_id = " + retailerId +
                    " and action_type in ('No Order','Order') ORDER by beat_orders.device_time DESC LIMIT 1) A ON A.retailer_id = rr.id left JOIN (select po.partner_id as retailer_id,po.device_time as last_primary_order_time from primary_order po where po.state != 'cancel' and po.partner_id = "
                    + retailerId + " order by device_time desc limit 1 )B ON B.retailer_id = rr.id left JOIN (select sop.partner_id as retailer_id, sop.payment_date as last_payment_time from sale_order_payments sop where sop.partner_id = " + retailerId + " order by payment_date desc limit 1 )C on C.retailer_id = rr.id left join (SELECT action_type,retailer_id , beat_orders.device_time as last_asset_time from beat_orders                 LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id                 where beat_orders.retailer_id = " + retailerId + " and action_type in ('Asset') ORDER by beat_orders.device_time DESC LIMIT 1)D on D.retailer_id = rr.id left JOIN (select  pc.partner_id as retailer_id, pc.create_date as last_complaint_time from product_complaint pc WHERE pc.partner_id = " + retailerId + " order by create_date desc limit 1)E on E.retailer_id = rr.id left JOIN (SELECT action_type,retailer_id , beat_orders.device_time as last_activity_time from beat_orders LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id where retailer_id = "
                    + retailerId + " and action_type in ('BTL') ORDER by beat_orders.device_time DESC LIMIT 1) F ON F.retailer_id = rr.id left JOIN (select rm.partner_id as retailer_id,rm.action_time as last_planogram_time from retail_merchandise rm WHERE rm.partner_id = " +
                    retailerId + " order by action_time desc limit 1)G on G.retailer_id = rr.id left JOIN (select rps.retailer_id as retailer_id, rps.stock_date as last_stock_time from retailer_product_stock rps WHERE rps.retailer_id = " +
                    retailerId + " order by stock_date desc limit 1)H on H.retailer_id = rr.id left JOIN (select tor.partner_id as retailer_id, tor.device_time as last_tertiary_order_time from tertiary_order tor WHERE tor.partner_id = " +
                    retailerId + " order by device_time desc limit 1)I on I.retailer_id = rr.id left join (select rpg.partner_id as retailer_id, bo.device_time as last_shelf_time from res_partner_gallery as rpg inner join beat_orders as bo on bo.id = rpg.activity_id left join beat_activity_type as bat on bat.id = bo.type_id where rpg.partner_id= " +
                    retailerId + " and bat.action_type = 'Shelf' order by rpg.create_date desc limit 1)J on J.retailer_id = rr.id left join (select cpr.partner_id as retailer_id, bo.device_time as last_survey_time from crm_profiling_result as cpr inner join beat_orders as bo on bo.id = cpr.activity_id left join beat_activity_type as bat on bat.id = bo.type_id where cpr.partner_id= " +
                    retailerId + " and bat.name = 'Retailer Survey' order by cpr.completion_date desc limit 1)K on K.retailer_id = rr.id left JOIN (SELECT action_type,retailer_id , beat_orders.device_time as last_audit_time from beat_orders LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id where retailer_id = " + retailerId +
                    " and action_type in ('Retail Audit') ORDER by beat_orders.device_time DESC LIMIT 1) L ON L.retailer_id = rr.id left join (select cpr.partner_id as retailer_id, bo.device_time as last_kyc_time from crm_profiling_result as cpr inner join beat_orders as bo on bo.id = cpr.activity_id left join beat_activity_type as bat on bat.id = bo.type_id where cpr.partner_id= " +
                    retailerId + " and bat.name = 'Retailer KYC' order by cpr.completion_date desc limit 1)M on M.retailer_id = rr.id left JOIN (SELECT action_type,retailer_id , beat_orders.device_time as last_demo_asset_time from beat_orders LEFT JOIN beat_activity_type ON beat_orders.type_id = beat_activity_type.id where retailer_id = " + retailerId +
                    " and action_type in ('Demo Asset') ORDER by beat_orders.device_time DESC LIMIT 1) N ON N.retailer_id = rr.id where rr.id = " + retailerId;
            BeatOrdersDB db = new BeatOrdersDB(_ctx);
            Cursor cursor = db.RawQuery(query);
            if (cursor.moveToFirst()) {
                // Appending "" turns a SQL NULL into the string "null", so the checks below test
                // for "null". An empty string means the cursor returned no row for this retailer.
                lastOrderTime = cursor.getString(2) + "";
                lastPrimaryOrderTime = cursor.getString(3) + "";
                lastPaymentTime = cursor.getString(4) + "";
                lastAssetTime = cursor.getString(5) + "";
                lastComplaintTime = cursor.getString(6) + "";
                lastActivityTime = cursor.getString(7) + "";
                lastPlanogramTime = cursor.getString(8) + "";
                lastStockTime = cursor.getString(9) + "";
                lastTertiaryOrderTime = cursor.getString(10) + "";
                lastShelfTime = cursor.getString(11) + "";
                lastSurveyTime = cursor.getString(12) + "";
                // Column 14 is last_audit_time and column 13 is A.action_type. The indexes follow
                // the SELECT list, where action_type sits between last_survey_time and
                // last_audit_time. Keep them in step with the query if columns are added or moved.
                lastAuditTime = cursor.getString(14) + "";
                lastOrderType = cursor.getString(13) + "";
                lastKycTime = cursor.getString(15) + "";
                lastDemoAssetTime = cursor.getString(16) + "";
            }
            actionsRow = new OEDataRow();
            actionsRow.put("last_order_time", lastOrderTime);
            actionsRow.put("last_primary_order_time", lastPrimaryOrderTime);
            actionsRow.put("last_payment_time", lastPaymentTime);
            actionsRow.put("last_asset_time", lastAssetTime);
            actionsRow.put("last_complaint_time", lastComplaintTime);
            actionsRow.put("last_activity_time", lastActivityTime);
            actionsRow.put("last_planogram_time", lastPlanogramTime);
            actionsRow.put("last_stock_time", lastStockTime);
            actionsRow.put("last_tertiary_order_time", lastTertiaryOrderTime);
            actionsRow.put("last_shelf_time", lastShelfTime);
            actionsRow.put("last_survey_time", lastSurveyTime);
            actionsRow.put("last_audit_time", lastAuditTime);
            actionsRow.put("last_kyc_time", lastKycTime);
            actionsRow.put("last_demo_asset_time", lastDemoAssetTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every flag starts false and stays false when its step is skipped or throws. The
        // exceptions are the flags whose steps set them true up front.
        boolean order_completed = false;
        boolean po_completed = false;
        boolean payment_completed = false;
        boolean asset_completed = false;
        boolean complaint_completed = false;
        boolean activity_completed = false;
        boolean demo_asset_completed = false;
        boolean planogram_completed = false;
        boolean stock_completed = false;
        boolean tertiary_order_completed = false;
        boolean shelf_completed = false;
        boolean marketinteligence_completed = false;
        boolean kyc_completed = false;
        boolean retail_audit_completed = false;
        boolean stockaudit_completed = false;
        String auditIds = "";
        String stockauditIds = "";
        boolean tasks_completed = false;
        // A last order from today counts as done whether it was an order or a "No Order" visit.
        if (!lastOrderTime.equals("null")) {
            if (!lastOrderTime.equals("") && lastOrderTime.substring(0, 10).equals(OEDate.getDay())) {
                order_completed = true;
                if (lastOrderType.equalsIgnoreCase("No Order")) {
                    order_completed = true;

                }

            }
        }
        // Every timestamp below follows the same rule: "null" or "" means not done. Otherwise the
        // action is done only when the first ten characters equal OEDate.getDay(), so the time of
        // day is ignored.
        if (!lastPrimaryOrderTime.equals("null") && !lastPrimaryOrderTime.equals("")) {
            if (lastPrimaryOrderTime.substring(0, 10).equals(OEDate.getDay())) {
                po_completed = true;
            }
        }
        if (!lastPaymentTime.equals("null") && !lastPaymentTime.equals("")) {
            if (lastPaymentTime.substring(0, 10).equals(OEDate.getDay())) {
                payment_completed = true;
            }
        }
        try {
            // Assets count as done when no deployed, active, non-competitor asset of this retailer
            // is due on or before today. A retailer with no assets is therefore done. On an
            // exception the flag stays false.
            List<OEDataRow> assetRows = new PartnerAssetDB(_ctx).selectRaw(" is_competitor != 'true' and   status = 'deployed' and active = 'true' and  strftime('%Y-%m-%d',next_activity_date) <='" + OEDate.getDay() + "' and partner_id = " + retailerId);
            if (assetRows.size() == 0) {
                asset_completed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (!lastComplaintTime.equals("null") && !lastComplaintTime.equals("")) {
            if (lastComplaintTime.substring(0, 10).equals(OEDate.getDay()))
                complaint_completed = true;
        }

        if (!lastActivityTime.equals("null") && !lastActivityTime.equals("")) {
            if (lastActivityTime.substring(0, 10).equals(OEDate.getDay()))
                activity_completed = true;
        }
        if (!lastDemoAssetTime.equals("null") && !lastDemoAssetTime.equals("")) {
            if (lastDemoAssetTime.substring(0, 10).equals(OEDate.getDay()))
                demo_asset_completed = true;
        }
        if (!lastPlanogramTime.equals("null") && !lastPlanogramTime.equals("")) {
            if (lastPlanogramTime.substring(0, 10).equals(OEDate.getDay()))
                planogram_completed = true;
        }
        if (!lastStockTime.equals("null") && !lastStockTime.equals("")) {
            if (lastStockTime.substring(0, 10).equals(OEDate.getDay()))
                stock_completed = true;
        }
        if (!lastTertiaryOrderTime.equals("null") && !lastTertiaryOrderTime.equals("")) {
            if (lastTertiaryOrderTime.substring(0, 10).equals(OEDate.getDay()))
                tertiary_order_completed = true;
        }
        if (!lastShelfTime.equals("null") && !lastShelfTime.equals("")) {
            if (lastShelfTime.substring(0, 10).equals(OEDate.getDay()))
                shelf_completed = true;
        }
        if (!lastAuditTime.equals("null") && !lastAuditTime.equals("")) {
            if (lastAuditTime.substring(0, 10).equals(OEDate.getDay()))
                retail_audit_completed = true;
        }


        // A line's window uses its own start and end dates, falling back to the task's dates when
        // the line stores the string 'null'. Activities are joined only for today, so
        // activityCount counts today's activities only.
        String query = "select tt.id,tt.name, sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '" + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '" + OEDate.getLocalDay() + "' then 1 else 0 end ) as taskCount,  count(ta.id) as activityCount, sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '" + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '" + OEDate.getLocalDay() + "' and tl.status='completed' then 1 else 0 end ) as completed,  sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '" + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '" + OEDate.getLocalDay() + "' and tl.status='rejected' then 1 else 0 end ) as rejected   from task_line tl  Left join task t on t.id = tl.task_id  LEFT join task_type tt on tt.id = t.type_id  left join task_activity ta on tl.id = ta.task_line_id and strftime('%Y-%m-%d',ta.date) = '" + OEDate.getLocalDay() + "'  where tl.partner_id = " + retailerId + " and strftime('%Y-%m-%d',t.end_date) >= '" + OEDate.getLocalDay() + "' and  strftime('%Y-%m-%d',t.start_date) <= '" + OEDate.getLocalDay() + "'  and tl.status = 'published' group by tt.id,tt.name";
        try {

            TasksDB db = new TasksDB(_ctx);
            Cursor cursor = db.RawQuery(query);
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("id", "ID", BaseFields.varchar(128)));
            columns.add(new OEColumn("name", "Name", BaseFields.varchar(128)));
            columns.add(new OEColumn("taskCount", "taskCount", BaseFields.varchar(128)));
            columns.add(new OEColumn("activityCount", "activityCount", BaseFields.varchar(128)));
            columns.add(new OEColumn("completed", "completed", BaseFields.varchar(128)));
            columns.add(new OEColumn("rejected", "Rejected", BaseFields.varchar(128)));
            List<OEDataRow> rows = new ArrayList<OEDataRow>();

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    int i = 0;

                    for (OEColumn column : columns) {

                        row.put(column.getName(), cursor.getString(i));
                        i++;
                    }

                    rows.add(row);
                } while (cursor.moveToNext());
            }
            // Tasks are done unless some task type has fewer activities logged today than lines
            // active today. No rows at all means done. For example, two active lines with one
            // activity today give taskCount 2 and activityCount 1, so tasks are not done.
            tasks_completed = true;
            if (rows.size() > 0) {
                for (OEDataRow value : rows) {
                    if (value.getInt("activityCount") < value.getInt("taskCount")) {
                        tasks_completed = false;
                        break;
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception in this block skips every later step, leaving the audit, stock audit,
        // profiling and KYC flags at their defaults.
        try {
            int territory_id = 0;
            int beat_plan_id = 0;
            List<OEDataRow> retailerRows = new BeatPlanRetailerDB(_ctx).selectRaw("retailer_id = " + retailerId);
            // The territory and beat plan come from the first available source. First the beat
            // plan retailer row's own territory. Then the territory of its beat plan. Finally the
            // retailer's own territory, with beat_plan_id 0. Both stay 0 when none is found.
            if (retailerRows.size() > 0 && retailerRows.get(0).hasField("territory_id") && retailerRows.get(0).getM2ORecord("territory_id").getValue() != null) {
                territory_id = retailerRows.get(0).getM2ORecord("territory_id").getID();
                beat_plan_id = retailerRows.get(0).getM2ORecord("beat_plan_id").getID();
            } else if (retailerRows.size() > 0 && retailerRows.get(0).hasField("beat_plan_id") && retailerRows.get(0).getM2ORecord("beat_plan_id").getValue() != null) {
                OEDataRow BeatRow = new BeatPlanDB(_ctx).select(retailerRows.get(0).getM2ORecord("beat_plan_id").getID());
                if (BeatRow != null && BeatRow.hasField("territory_id") && BeatRow.getM2ORecord("territory_id").getValue() != null) {
                    territory_id = BeatRow.getM2ORecord("territory_id").getID();
                    beat_plan_id = BeatRow.getInt("id");
                }
            } else {
                OEDataRow retailerDataRow = new RetailerDB(_ctx).select(retailerId);
                if (retailerDataRow != null && retailerDataRow.hasField("territory_id")) {
                    territory_id = retailerDataRow.getM2ORecord("territory_id").getID();
                    beat_plan_id = 0;


                }
            }
            boolean isTrax = false;
            boolean zeroSaleDays = false;
            if (ModulesConfig.IsInstalled("feature_retailer_kyc", _ctx) || ModulesConfig.IsInstalled("feature_retailer_profiling", _ctx)) {
                List<OEDataRow> appRows = new ApplicationDB(_ctx).select();
                // The zero-sale threshold is the app's zero_sale_days when it is positive,
                // otherwise 90. For example, a stored 0 gives 90.
                int number_of_days = appRows.size() > 0 && (appRows.get(0).hasField("zero_sale_days") && (appRows.get(0).getInt("zero_sale_days") > 0)) ? appRows.get(0).getInt("zero_sale_days") : 90;
                OEDataRow retailerDataRow = new RetailerDB(_ctx).select(retailerId);
                // isTrax is true only when attribute_json parses and its "TRAX Outlet" value
                // equals "yes" in any case. A parse failure leaves it false without aborting the
                // outer block.
                if (retailerDataRow.hasField("attribute_json")) {
                    try {
                        String extra_json = retailerDataRow.getString("attribute_json");
                        JSONObject extraJsonObject = new JSONObject(extra_json);
                        if (extraJsonObject.has("TRAX Outlet")) {
                            if (extraJsonObject.getString("TRAX Outlet").equalsIgnoreCase("yes"))
                                isTrax = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // call zero sale days
                String ZeroSaleDaysQuery = "select id,case when ((julianday('now') - julianday(lod)) > " + number_of_days + ") ==0  then 'false' else 'true' end as zerosale_days from   (   select bpr.id, so.date_order,bpr.last_order_date,rr.create_date,    CASE   WHEN (so.date_order is 'null' or so.date_order is NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)        THEN rr.create_date   WHEN (so.date_order is not 'null' and so.date_order is not NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)     THEN so.date_order   WHEN (so.date_order is 'null' or so.date_order is null) and (bpr.last_order_date is not 'null' and bpr.last_order_date is not null) is not null    THEN bpr.last_order_date    WHEN (julianday(so.date_order) > julianday(bpr.last_order_date))   THEN so.date_order    WHEN (julianday(bpr.last_order_date) > julianday(so.date_order))    THEN bpr.last_order_date    WHEN (julianday(so.date_order) = julianday(bpr.last_order_date))   THEN so.date_order  ELSE rr.create_date  END  as lod  from beat_plan_retailer bpr    left join res_retailer rr  ON rr.id = bpr.retailer_id left join    (select partner_id, max(date_order) as date_order from sale_order where state != 'cancel' and order_type = 'sale' and beat_plan_id = " + beat_plan_id + " group by partner_id) so on so.partner_id = rr.id where bpr.beat_plan_id =  " + beat_plan_id + " and bpr.retailer_id = ? group by bpr.id )";

                try {

                    BeatPlanRetailerDB db = new BeatPlanRetailerDB(_ctx);
                    Cursor cursor = db.RawQuery(ZeroSaleDaysQuery, new String[]{retailerId + ""});
                    if (cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex("zerosale_days")).equals("true"))
                        zeroSaleDays = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (ModulesConfig.IsInstalled("feature_retail_audit", _ctx)) {
                List<OEDataRow> draftAudits = new ArrayList<>();
                List<OEDataRow> checkinAudits = new ArrayList<>();
                List<OEDataRow> Audits = new ArrayList<>();
                try {
                    auditIds = RetailerAuditService.FetchAudits(retailerId, territory_id, isVirtual, isTrax, "retailer");
                    if (auditIds.equalsIgnoreCase(""))
                        retail_audit_completed = true;
                    draftAudits = new RetailAuditSessionDB(_ctx).selectRaw(" (status = 'draft' or status = 'closing') and type != 'stock_audit'  and outlet_id = " + retailerId + " and strftime('%Y-%m-%d', date) <= '" + OEDate.getLocalDay() + "'", " order by date");
                    checkinAudits = new RetailAuditSessionDB(_ctx).selectRaw(" type = 'trax_availability' and (status = 'started' or status = 'paused')  and outlet_id = " + retailerId + " and strftime('%Y-%m-%d', date) = '" + OEDate.getLocalDay() + "'", " order by date");
                    Audits = new RetailAuditSessionDB(_ctx).selectRaw(" type = 'trax_availability' and (status = 'draft')  and outlet_id = " + retailerId + " and strftime('%Y-%m-%d', start_date) <= '" + OEDate.getLocalDay() + "'", " order by start_date");

                    List<OEDataRow> todayAudits = new RetailAuditSessionDB(_ctx).selectRaw(" type = 'trax_availability' and outlet_id = " + retailerId + " and strftime('%Y-%m-%d',date(date,'localtime')) =  '" + OEDate.getLocalDay() + "'", " order by date desc");

                    // Blocking sessions: a started or paused trax_availability session today, a
                    // draft trax_availability session started on or before today, or any non-stock
                    // draft or closing session dated on or before today.
                    if (checkinAudits.size() > 0 || Audits.size() > 0 || draftAudits.size() > 0) {
                        retail_audit_completed = false;
                    } else {
                        retail_audit_completed = true;
                        List<OEDataRow> auditConfigRows = new ArrayList<>();
                        // auditIds ends with one separator character, which is cut off before the
                        // IN list. For example, "4,7," becomes "4,7". A length of 0 or 1 skips the
                        // lookup, so no mandatory config is checked.
                        if (auditIds.length() > 1)
                            auditConfigRows = new AuditMasterDB(_ctx).selectRaw("id in (" + auditIds.substring(0, auditIds.length() - 1) + ")");
                        for (OEDataRow row : auditConfigRows) {
                            boolean flag = true;
                            // An "availability" audit config is not required once any
                            // trax_availability session for this outlet falls on today in local
                            // time.
                            if (row.hasField("type")) {
                                if (row.getString("type").equalsIgnoreCase("availability") && todayAudits.size() > 0)
                                    flag = false;
                            }
                            if (flag) {
                                if (row.hasField("is_mandatory") && row.getBoolean("is_mandatory")) {
                                    // Each remaining mandatory audit needs a session with status
                                    // completed whose start_date, in local time, is today. One
                                    // missing session is enough to mark the audits not done.
                                    List<OEDataRow> auditSessionsRow = new RetailAuditSessionDB(_ctx).selectRaw(" audit_id = " + row.getInt("id") + " and outlet_id = " + retailerId + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "' and status is ('completed') ");
                                    if (auditSessionsRow.size() == 0) {
                                        retail_audit_completed = false;

                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Toast.makeText needs a thread with a Looper, so this call assumes the method
                    // runs on such a thread.
                    Toast.makeText(_ctx, "Audit Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                }

            }


            if (ModulesConfig.IsInstalled("feature_retail_stock_audit", _ctx)) {
                List<OEDataRow> draftAudits = new ArrayList<>();
                try {
                    stockauditIds = RetailerAuditService.FetchStockAudits(retailerId, territory_id, isVirtual, isTrax, "retailer");
                    stockaudit_completed = stockauditIds.equalsIgnoreCase("");
                    // Stock audits follow the retail audit rules, except that only draft sessions
                    // of type stock_audit block and no availability exemption applies.
                    draftAudits = new RetailAuditSessionDB(_ctx).selectRaw(" status = 'draft' and type = 'stock_audit'  and outlet_id = " + retailerId + " and strftime('%Y-%m-%d', date) <= '" + OEDate.getLocalDay() + "'", " order by date");
                    if (draftAudits.size() > 0) {
                        stockaudit_completed = false;
                    } else {
                        stockaudit_completed = true;
                        List<OEDataRow> auditConfigRows = new ArrayList<>();
                        if (stockauditIds.length() > 1)
                            auditConfigRows = new AuditMasterDB(_ctx).selectRaw("id in (" + stockauditIds.substring(0, stockauditIds.length() - 1) + ")");
                        for (OEDataRow row : auditConfigRows) {

                            if (row.hasField("is_mandatory") && row.getBoolean("is_mandatory")) {
                                List<OEDataRow> auditSessionsRow = new RetailAuditSessionDB(_ctx).selectRaw(" audit_id = " + row.getInt("id") + " and outlet_id = " + retailerId + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "' and status is ('completed') ");
                                if (auditSessionsRow.size() == 0) {
                                    stockaudit_completed = false;

                                }
                            }


                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(_ctx, "Audit Config error. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                }

            }
            if (ModulesConfig.IsInstalled("feature_retailer_profiling", _ctx)) {

                List<OEDataRow> questionnaireRows = QuestionnaireDB.FetchQuestionnaires(_ctx, retailerId, territory_id, isVirtual, isTrax, "retailer", false, zeroSaleDays);
                marketinteligence_completed = true;
                for (OEDataRow row : questionnaireRows) {
                    String status = "";
                    // A questionnaire with period "recurring", or with no period field, skips the
                    // query and keeps status "". Unless it is flagged not_mandatory, it therefore
                    // always counts as not done.
                    if (row.hasField("period") && !(row.getString("period").equalsIgnoreCase("recurring"))) {
                        String parameter = "";
                        if (row.hasField("period")) {
                            if (row.getString("period").equalsIgnoreCase("daily"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getLocalDay() + "'";
                            else if (row.getString("period").equalsIgnoreCase("weekly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                            else if (row.getString("period").equalsIgnoreCase("monthly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                            else if (row.getString("period").equalsIgnoreCase("yearly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";

                        }
                        // This is an aggregate without GROUP BY, so SQLite returns one row even
                        // when nothing matches. In that case ans_count is "0" and status is NULL,
                        // so the questionnaire counts as not done.
                        String qry = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,r.status as status from partner_profiling_answers pa  inner join crm_profiling_result r ON pa.result_id = r.id inner join res_retailer rp ON r.partner_id = rp.id where questionnaire_id = " + row.getInt("id") + parameter + " and rp.id =" + retailerId;
                        QuestionnaireDB db1 = new QuestionnaireDB(_ctx);
                        Cursor cursor1 = db1.RawQuery(qry);
                        if (cursor1.moveToFirst()) {
                            do {
                                // Status takes the value from the last row read.
                                if (!cursor1.getString(cursor1.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    status = cursor1.getString(cursor1.getColumnIndex("status"));
                                }


                            } while (cursor1.moveToNext());
                        }
                    }
                    boolean notMandatoryFlag = row.hasField("not_mandatory") && row.getBoolean("not_mandatory");
                    // A mandatory questionnaire is incomplete when its last result status is null,
                    // empty or draft. Any other status, or a not_mandatory flag, leaves
                    // marketinteligence_completed unchanged.
                    if ((!notMandatoryFlag && (status == null || status.equalsIgnoreCase(""))) || (!notMandatoryFlag && status != null && status.equalsIgnoreCase("draft"))) {
                        marketinteligence_completed = false;
                    }

                }
                // An empty questionnaire list means nothing is required, so the flag stays true.
                if (questionnaireRows.size() == 0)
                    marketinteligence_completed = true;

            }
            if (ModulesConfig.IsInstalled("feature_retailer_kyc", _ctx)) {

                // KYC follows the same completion rule as profiling. Its daily window compares
                // against OEDate.getDay() rather than getLocalDay().
                List<OEDataRow> kycRows = QuestionnaireDB.FetchQuestionnaires(_ctx, retailerId, territory_id, isVirtual, isTrax, "retailer kyc", false, zeroSaleDays);
                kyc_completed = true;
                for (OEDataRow row : kycRows) {
                    String status = "";
                    if (row.hasField("period") && !(row.getString("period").equalsIgnoreCase("recurring"))) {
                        String parameter = "";
                        if (row.hasField("period")) {
                            if (row.getString("period").equalsIgnoreCase("daily"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                            else if (row.getString("period").equalsIgnoreCase("weekly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                            else if (row.getString("period").equalsIgnoreCase("monthly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                            else if (row.getString("period").equalsIgnoreCase("yearly"))
                                parameter = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";

                        }
                        String qry = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,r.status as status from partner_profiling_answers pa  inner join crm_profiling_result r ON pa.result_id = r.id inner join res_retailer rp ON r.partner_id = rp.id where questionnaire_id = " + row.getInt("id") + parameter + " and rp.id =" + retailerId;
                        QuestionnaireDB db1 = new QuestionnaireDB(_ctx);
                        Cursor cursor1 = db1.RawQuery(qry);
                        if (cursor1.moveToFirst()) {
                            do {
                                if (!cursor1.getString(cursor1.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    status = cursor1.getString(cursor1.getColumnIndex("status"));
                                }
                            } while (cursor1.moveToNext());
                        }
                    }
                    boolean notMandatoryFlag = row.hasField("not_mandatory") && row.getBoolean("not_mandatory");
                    if ((!notMandatoryFlag && (status == null || status.equalsIgnoreCase(""))) || (!notMandatoryFlag && status != null && status.equalsIgnoreCase("draft"))) {
                        kyc_completed = false;
                    }
                }
                if (kycRows.size() == 0)
                    kyc_completed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every completion flag must be in actionsRow before the configurable-action loop, which
        // reads its statuses from this row.
        actionsRow.put("assetCompleted", asset_completed);
        actionsRow.put("paymentCompleted", payment_completed);
        actionsRow.put("orderCompleted", order_completed);
        actionsRow.put("poCompleted", po_completed);
        actionsRow.put("complaintCompleted", complaint_completed);
        actionsRow.put("activityCompleted", activity_completed);
        actionsRow.put("demoAssetCompleted", demo_asset_completed);
        actionsRow.put("planogramCompleted", planogram_completed);
        actionsRow.put("stockCompleted", stock_completed);
        actionsRow.put("tertiaryOrderCompleted", tertiary_order_completed);
        actionsRow.put("shelfCompleted", shelf_completed);
        actionsRow.put("marketIntelligenceCompleted", marketinteligence_completed);
        actionsRow.put("retailAuditCompleted", retail_audit_completed);
        actionsRow.put("retailStockAuditCompleted", stockaudit_completed);
        actionsRow.put("tasksCompleted", tasks_completed);
        actionsRow.put("kycCompleted", kyc_completed);
        actionsRow.put("auditIds", auditIds);
        actionsRow.put("stockAuditIds", stockauditIds);
        List<Boolean> completedActions = new ArrayList<>();


        if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", _ctx)) {
            try {
                // Cleared so failures left over from an earlier retailer do not carry into this
                // one.
                mandatoryActionsStatusMap.clear();
                // Rows are read in ascending sequence, which fixes the order of the lines in
                // errorMsg. Rows with sequence 0 or below are never considered.
                List<OEDataRow> retailerActionsRows = new ApplicationActionDB(_ctx).selectRaw("partner_type = 'retailer' and sequence > 0", "order by sequence asc");
                String errorMessage = "";
                for (OEDataRow row : retailerActionsRows) {
                    // The call type decides the mandatory flag when virtual_call is present. "all"
                    // applies to both call types, "virtual" only to virtual calls and "physical"
                    // only to physical ones. Without virtual_call, the stored mandatory value is
                    // used.
                    if (row.hasField("virtual_call")) {
                        if (isVirtual) {
                            row.put("mandatory", row.getString("virtual_call").equalsIgnoreCase("virtual") || row.getString("virtual_call").equalsIgnoreCase("all"));
                        } else {
                            row.put("mandatory", row.getString("virtual_call").equalsIgnoreCase("physical") || row.getString("virtual_call").equalsIgnoreCase("all"));
                        }
                    }
                    if (row.getBoolean("mandatory")) {
                        if (row.hasField("frequency_type")) {
                            if (row.getString("frequency_type").equalsIgnoreCase("daily")) {
                                row.put("mandatory", true);
                            } else if (row.getString("frequency_type").equalsIgnoreCase("weekly")) {
                                Date todayDate = new Date();
                                Calendar c = Calendar.getInstance();
                                c.setTime(todayDate);
                                String dayOfWeekString = row.getString("frequency_config");
                                if (dayOfWeekString.contains("" + c.get(Calendar.DAY_OF_WEEK)))
                                    row.put("mandatory", true);
                            } else if (row.getString("frequency_type").equalsIgnoreCase("monthly")) {
                                Date todayDate = new Date();
                                Calendar c = Calendar.getInstance();
                                c.setTime(todayDate);
                                String dayOfMonthString = row.getString("frequency_config");
                                String[] frequencyConfigValue = dayOfMonthString.split(",");
                                for (String dayVal : frequencyConfigValue) {
                                    if (dayVal.equalsIgnoreCase("" + c.get(Calendar.DAY_OF_MONTH)))
                                        row.put("mandatory", true);
                                }
                            } else {
                                // An unrecognised frequency_type makes the action optional.
                                row.put("mandatory", false);
                            }
                        } else {
                            // A mandatory action with no frequency_type is made optional.
                            row.put("mandatory", false);
                        }
                    }
                    // Action types containing "distributor" never affect a retailer check-out.
                    if (!row.getString("action_type").contains("distributor")) {
                        if (row.getBoolean("mandatory")) {
                            if (!getActionCompletedStatic(row.getString("action_type"), actionsRow)) {
                                if (errorMessage.equalsIgnoreCase(""))
                                    errorMessage = "Complete below actions to check out successfully :-";

                                // With an alternate configured, completing either action satisfies
                                // the requirement. The message then lists both as "alternate or
                                // action".
                                if (row.hasField("alternate_mandatory_action")) {
                                    if (!getActionCompletedStatic(row.getString("alternate_mandatory_action"), actionsRow)) {
                                        completedActions.add(false);
                                        // Only unmet mandatory actions go into the map, keyed by
                                        // their action_type even when the alternate is also unmet.
                                        mandatoryActionsStatusMap.put(row.getString("action_type"), false);
                                        errorMessage = (errorMessage + "\n" + row.getString("alternate_mandatory_action") + " or " + row.getString("action_type"));
                                    } else {
                                        completedActions.add(true);
                                    }
                                } else {
                                    completedActions.add(false);
                                    mandatoryActionsStatusMap.put(row.getString("action_type"), false);
                                    errorMessage = (errorMessage + "\n" + row.getString("action_type"));
                                }
                            } else {
                                completedActions.add(true);
                            }
                        }
                    }
                }
                // errorMsg is empty when every mandatory action, or its alternate, is done.
                actionsRow.put("errorMsg", errorMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check-out passes when the feature is off, when no action was mandatory, or when every
        // recorded mandatory action is done.
        if (ModulesConfig.IsInstalled("feature_configurable_retailer_action", _ctx) && completedActions.size() > 0 && completedActions.contains(false)) {
            actionsRow.put("totalMandatoryCheck", false);
        } else {
            actionsRow.put("totalMandatoryCheck", true);
        }
        return actionsRow;
    }

    String last_audit_time, last_order_time, last_primary_order_time, last_payment_time, last_activity_time, last_demo_asset_time, last_planogram_time, last_stock_time, last_tertiary_order_time, last_shelf_time, last_survey_time, last_asset_time, last_kyc_time, last_complaint_time;

    /**
     * Copies the saved action status of a retailer into the fields, then shows, for each action
     * done today, how long ago it happened. A row without "auditIds", "stockAuditIds" or
     * "errorMsg" leaves the earlier value of that field unchanged.
     */
    private void updateActionsComplete(OEDataRow row) {

        last_order_time = row.getString("last_order_time");
        last_primary_order_time = row.getString("last_primary_order_time");
        last_payment_time = row.getString("last_payment_time");
        last_asset_time = row.getString("last_asset_time");
        last_complaint_time = row.getString("last_complaint_time");
        last_activity_time = row.getString("last_activity_time");
        last_demo_asset_time = row.getString("last_demo_asset_time");
        last_planogram_time = row.getString("last_planogram_time");
        last_stock_time = row.getString("last_stock_time");
        last_tertiary_order_time = row.getString("last_tertiary_order_time");
        last_shelf_time = row.getString("last_shelf_time");
        last_survey_time = row.getString("last_survey_time");
        last_audit_time = row.getString("last_audit_time");
        last_kyc_time = row.getString("last_kyc_time");
        if (row.hasField("auditIds"))
            auditIds = row.getString("auditIds");
        if (row.hasField("stockAuditIds"))
            stockAuditIds = row.getString("stockAuditIds");
        assetCompleted = row.getBoolean("assetCompleted");
        paymentCompleted = row.getBoolean("paymentCompleted");
        orderCompleted = row.getBoolean("orderCompleted");
        poCompleted = row.getBoolean("poCompleted");
        complaintCompleted = row.getBoolean("complaintCompleted");
        activityCompleted = row.getBoolean("activityCompleted");
        demoAssetCompleted = row.getBoolean("demoAssetCompleted");
        planogramCompleted = row.getBoolean("planogramCompleted");
        stockCompleted = row.getBoolean("stockCompleted");
        tertiaryOrderCompleted = row.getBoolean("tertiaryOrderCompleted");
        shelfCompleted = row.getBoolean("shelfCompleted");
        marketIntelligenceCompleted = row.getBoolean("marketIntelligenceCompleted");
        retailAuditCompleted = row.getBoolean("retailAuditCompleted");
        retailStockAuditCompleted = row.getBoolean("retailStockAuditCompleted");
        tasksCompleted = row.getBoolean("tasksCompleted");
        kycCompleted = row.getBoolean("kycCompleted");
        // The list is rebuilt on every call and holds one entry, the row's "totalMandatoryCheck"
        // flag.
        mandatoryChecks = new ArrayList<>();
        mandatoryChecks.add(row.getBoolean("totalMandatoryCheck"));
        // The whole row is kept so that fields not copied above can still be read later.
        this.mandatoryActionStatusRow = row;

        // A time counts as missing when it is null, empty or the text "null". A missing time hides
        // its label. A time from another day leaves the label as it was.
        if (last_order_time != null && !last_order_time.equals("") && !last_order_time.equals("null")) {
            // Only the first ten characters, the date part, are compared with
            // OEDate.getLocalDay(), so an order from an earlier day shows no interval.
            if (last_order_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_order_time));
                    lastOrderTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastOrderTime.setVisibility(View.GONE);
        }

        // The text is cleared first, so a time from an earlier call does not stay on screen when
        // the saved primary order is not from today.
        lastPrimaryOrderTime.setText("");
        if (last_primary_order_time != null && !last_primary_order_time.equals("") && !last_primary_order_time.equals("null")) {
            if (last_primary_order_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_primary_order_time));
                    lastPrimaryOrderTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastPrimaryOrderTime.setVisibility(View.GONE);
        }

        if (last_payment_time != null && !last_payment_time.equals("") && !last_payment_time.equals("null")) {
            if (last_payment_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_payment_time));
                    lastPaymentTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastPaymentTime.setVisibility(View.GONE);
        }

        if (last_survey_time != null && !last_survey_time.equals("") && !last_survey_time.equals("null")) {
            if (last_survey_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_survey_time));
                    lastMarketIntelligenceTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Unlike the order label, the survey label is also hidden when the saved survey is
                // from another day.
                lastMarketIntelligenceTime.setVisibility(View.GONE);
            }
        } else {
            lastMarketIntelligenceTime.setVisibility(View.GONE);
        }

        if (last_kyc_time != null && !last_kyc_time.equals("null") && !last_kyc_time.equals("")) {
            if (last_kyc_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_kyc_time));
                    lastKycTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                lastKycTime.setVisibility(View.GONE);
            }
        } else {
            lastKycTime.setVisibility(View.GONE);
        }

        if (last_asset_time != null && !last_asset_time.equals("") && !last_asset_time.equals("null")) {
            if (last_asset_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_asset_time));
                    lastAssetTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                lastAssetTime.setVisibility(View.GONE);
            }

        } else {
            lastAssetTime.setVisibility(View.GONE);
        }


        if (last_complaint_time != null && !last_complaint_time.equals("") && !last_complaint_time.equals("null")) {
            if (last_complaint_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_complaint_time));
                    lastCompalaintTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastCompalaintTime.setVisibility(View.GONE);
        }

        if (last_activity_time != null && !last_activity_time.equals("") && !last_activity_time.equals("null")) {
            if (last_activity_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_activity_time));
                    lastActivityTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastActivityTime.setVisibility(View.GONE);
        }

        if (last_demo_asset_time != null && !last_demo_asset_time.equals("") && !last_demo_asset_time.equals("null")) {
            if (last_demo_asset_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_demo_asset_time));
                    lastDemoAssetTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastDemoAssetTime.setVisibility(View.GONE);
        }

        if (last_planogram_time != null && !last_planogram_time.equals("") && !last_planogram_time.equals("null")) {
            if (last_planogram_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_planogram_time));
                    lastMerchandiseTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            lastMerchandiseTime.setVisibility(View.GONE);
        } else {
            lastMerchandiseTime.setVisibility(View.GONE);
        }

        if (last_stock_time != null && !last_stock_time.equals("") && !last_stock_time.equals("null")) {
            // The length check stops substring from throwing when the stored value has fewer than
            // ten characters.
            if (last_stock_time.length() >= 10 && last_stock_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_stock_time));
                    lastStockTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastStockTime.setVisibility(View.GONE);
        }

        if (last_tertiary_order_time != null && !last_tertiary_order_time.equals("") && !last_tertiary_order_time.equals("null")) {
            if (last_tertiary_order_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_tertiary_order_time));
                    lastTOTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastTOTime.setVisibility(View.GONE);
        }

        if (last_shelf_time != null && !last_shelf_time.equals("") && !last_shelf_time.equals("null")) {
            if (last_shelf_time.substring(0, 10).equals(OEDate.getLocalDay())) {
                try {
                    String LastActionInterval = OEDate.getInterval(OEDate.convertToLocalDateTime(last_shelf_time));
                    lastShelfTime.setText(LastActionInterval + " ago");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastShelfTime.setVisibility(View.GONE);
        }

        if (row.hasField("errorMsg")) {
            checkoutErrorMsg = row.getString("errorMsg");
        }
    }

    /*
    Closes every open check-in of the current user, then completes the
    user's started retailer visits and broadcasts the end of checkout.
    */
    public static void updateCheckOut(Context context, boolean isCompleted, String end_time, String comments) {
        try {
            // Selects this user's retailer and distributor check-ins that are still open. An open
            // end time may be stored as SQL NULL or as the text 'null', so both are matched.
            String sql = "select bo.id,bo.device_time, bo.comments, bo.temp_config from beat_orders as bo left join beat_activity_type as bat on bat.id = bo.type_id where " +
                    "bo.salesman_id" + " = " + OEUser.current(context).getUserId() + " and bat.action_type in ('Check In','Distributor Check In') and (bo.end_time IS NULL or bo.end_time='null')";

            Cursor cursor = new RetailerDB(context).RawQuery(sql);

            // Counts how many open check-ins this checkout closes. More than one is logged below.
            int count = 0;
            if (cursor.moveToFirst()) {
                OEValues values;
                do {
                    count++;
                    int beat_order_id = cursor.getInt(0);
                    String start_time = cursor.getString(1);
                    String temp_comments = cursor.getString(2);
                    String config = cursor.getString(3);

                    String call_status = "";
                    long call_end_time;
                    String duration = "0 Mins";
                    // For a verified virtual call, a "call_end_time" in milliseconds from the
                    // saved config replaces the end time. If "selectedVCAction" is missing,
                    // getString throws, so call_status stays empty even though the end time may
                    // already be replaced.
                    if (temp_comments.equalsIgnoreCase("Verified Virtual Call") && config.length() > 0) {
                        try {
                            JSONObject configJObject = new JSONObject(config);
                            if (configJObject.has("call_end_time")) {
                                call_end_time = configJObject.getLong("call_end_time");
                                end_time = OEDate.getDateFromMilis(call_end_time);
                            }
                            call_status = "Call not verified. " + configJObject.getString("selectedVCAction");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Both times are converted to local time and parsed with OEDate.androidFormat.
                    // If either step fails, the duration stays at "0 Mins".
                    if (!end_time.equalsIgnoreCase("")) {
                        try {
                            String local_start_time = OEDate.convertToLocalDateTime(start_time);
                            String local_end_time = OEDate.convertToLocalDateTime(end_time);
                            SimpleDateFormat df = new SimpleDateFormat(OEDate.androidFormat);
                            Date d1 = df.parse(local_start_time);
                            Date d2 = df.parse(local_end_time);
                            duration = OEDate.getInterval(d1.getTime(), d2.getTime());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // without an end time, the check-in is closed at its own start time
                        end_time = start_time;
                    }

                    values = new OEValues();
                    values.put("end_time", end_time);
                    // Any comment containing "Virtual Call" gets the call wording. call_status is
                    // only filled for verified calls, so other virtual calls start with " Call
                    // Duration - ".
                    if (temp_comments.contains("Virtual Call")) {
                        values.put("comments", call_status + " Call Duration - " + duration + (comments.equalsIgnoreCase("") ? "" : ("\n" + comments)));
                    } else {
                        // With an empty reason and a failed duration this stores " Spent 0 Mins".
                        // With a reason of "Closed", it stores " Spent 0 Mins\nClosed".
                        values.put("comments", " Spent " + duration + (comments.equalsIgnoreCase("") ? "" : ("\n" + comments)));
                    }
                    // The status is stored as text: "1" for a completed visit, "0" otherwise.
                    if (!isCompleted)
                        values.put("status", "0");
                    else
                        values.put("status", "1");
                    new BeatOrdersDB(context).update(values, beat_order_id);

                } while (cursor.moveToNext());
            }
            cursor.close();
            // Two or more closed check-ins mean several were open at once, and this is logged as
            // severe together with the checkout reason.
            if (count >= 2) {
                aLog.performLogging("Multi Check Out", "Checkout Count :" + count + " - Reason : " + comments, Level.SEVERE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Visits are only completed when the visits module is installed.
        if (ModulesConfig.IsInstalled("module_visits", context)) {
            try {
                // Every started retailer visit of the current user is marked completed and given
                // the current time as its end.
                for (OEDataRow visit : new VisitsDB(context).selectRaw("partner_type = 'retailer' and user_id = " + OEUser.current(context).getUserId() + " and state = 'started'")) {
                    OEValues values = new OEValues();
                    values.put("end_time", OEDate.getDate());
                    values.put("state", "completed");

                    JSONObject configJSON = new JSONObject();
                    // A visit without "config_json" is written back with an empty JSON object.
                    if (visit.hasField("config_json")) {
                        configJSON = visit.getJSON("config_json");
                        if (configJSON != null && configJSON.has("sessions")) {
                            JSONArray sessions = configJSON.getJSONArray("sessions");

                            if (sessions != null && sessions.length() > 0) {
                                // Only the last session is treated as open, and it is closed at
                                // the current time.
                                JSONObject lastActivity = sessions.getJSONObject(sessions.length() - 1);
                                lastActivity.put("session_end", OEDate.getDate());
                                configJSON.put("sessions", sessions);
                            }

                            int sacondsSpentInVisit = 0;
                            // Adds up only sessions that have both a start and an end. Two
                            // sessions of 600 and 300 seconds give a visit_duration of 900.
                            for (int i = 0; i < sessions.length(); i++) {
                                JSONObject activity = sessions.getJSONObject(i);
                                if (activity.has("session_start") && activity.has("session_end")) {
                                    sacondsSpentInVisit += OEDate.getIntervalinSecs(OEDate.getDateTimeInMilis(activity.getString("session_start")),
                                            OEDate.getDateTimeInMilis(activity.getString("session_end")));
                                }
                            }
                            // A total of zero or less is not stored, so any earlier
                            // "visit_duration" in the config is kept.
                            if (sacondsSpentInVisit > 0)
                                configJSON.put("visit_duration", sacondsSpentInVisit);
                            if (configJSON.has("activities")) {
                                configJSON.put("activities", configJSON.getJSONArray("activities"));
                            }
                        }
                    }
                    values.put("config_json", configJSON);
                    // Saved as UN_SYNCED so that the completed visit is queued for sync.
                    new VisitsDB(context).update(values, visit.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                }
            } catch (Exception e) {
                // Rethrowing here ends the method, so neither the check-in reset nor the broadcast
                // below takes place.
                throw new RuntimeException(e);
            }
        }

        // Clears the tracker's current check-in only after the database rows have been closed.
        LocationTracker.setCheckIn(null, false);
        // Receivers of SYNC_FINISH can tell a checkout apart from other sync events by the
        // "checkout_complete" extra.
        Intent intent1 = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent1.putExtra("checkout_complete", "checkout_complete");
        context.sendBroadcast(intent1);
    }

    TextView reminder_date,reminder_time;

    /**
     * Lists each entry of availablePriceLists with its distributor, territory and price list name.
     * Tapping a row opens PricelistProductSelector in details mode for this retailer and that row's
     * price list, using mainbundle.
     */
    private void showPricelistPickerPopUP(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.available_price_list_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final List<OEDataRow> availablePricelists = new ArrayList<>();

        LinearLayout itemsLayout = (LinearLayout) popupView.findViewById(R.id.itemsView);
        ImageView closePopUp = (ImageView) popupView.findViewById(R.id.closePopUp);

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        itemsLayout.removeAllViews();
        int count = 0;
        for (OEDataRow pricelistRow : availablePriceLists) {
            count++;
            LayoutInflater liView = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final LinearLayout view = (LinearLayout) liView.inflate(R.layout.available_price_list_item_view, null);
            LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.rowLayout);
            // The tag holds the 1-based position of the row.
            rowLayout.setTag(count);
            TextView distributorName = (TextView) view.findViewById(R.id.distributorName);
            TextView territoryName =  (TextView) view.findViewById(R.id.territoryName);
            TextView priceListName =  (TextView) view.findViewById(R.id.priceListName);

            distributorName.setText(pricelistRow.getString("dist_name"));
            territoryName.setText(pricelistRow.getString("terr_name"));

            // If the lookup fails, only a toast is shown. The row is still added, without a price
            // list name.
            try{
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow pricelistModel = pricelistDB.select(pricelistRow.getInt("pricelist_id"));
                availablePricelists.add(pricelistModel);

                priceListName.setText(pricelistModel.getString("name"));
            }catch (Exception e){
                Toast.makeText(mContext,"Failed to fetch Pricelist details",Toast.LENGTH_SHORT).show();
            }

            // Even rows, that is the 2nd, 4th and so on, get the tinted background.
            if(count % 2 == 0){
                rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
            }else{
                rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            itemsLayout.addView(view);


            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        mainbundle.putInt("retailer_id",retailer_id);
                        mainbundle.putString("mode", "details");
                        mainbundle.putInt("selected_pricelist_id", pricelistRow.getInt("pricelist_id"));
                        new AppScope(mContext).main().startDetailFragment(new PricelistProductSelector(), mainbundle);
                        popupWindow.dismiss();
                        scope.main().mainframe.getForeground().setAlpha(0);
                    }catch(Exception e){
                        Toast.makeText(mContext,"Failed to fetch Pricelist details.",Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
        // Focusable so the popup receives key events such as Back.
        popupWindow.setFocusable(true);
        // Alpha 220 dims the main frame while the popup is open; closing sets it back to 0.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown only once the drawer layout can anchor a window; showing it
        // earlier can fail with a bad window token.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Needs pricelist_row to be set first (see findPricelist), because it is read before anything
     * else. Each visible item shows its base price, margin, discount, fixed cost and discounted
     * price.
     */
    private void showPriceListPopup(String pricelist_id,String pricelist_name, String territory_id) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.price_list_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout itemsLayout = popupView.findViewById(R.id.itemsView);
        final TextView priceListName = popupView.findViewById(R.id.priceListName);
        TextView startingPriceLabel = popupView.findViewById(R.id.startingPriceLabel);
        ImageView closePopUp = popupView.findViewById(R.id.closePopUp);
        List<OEDataRow> Pricelistitems = new ArrayList<>();
        priceListName.setText(pricelist_name);
        // With no p_mode field, the label keeps its layout default.
        if(pricelist_row.hasField("p_mode")) {
            if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_mrp")){
                startingPriceLabel.setText("MRP");
            }else if (pricelist_row.getString("p_mode").equalsIgnoreCase("from_sale_price")) {
                startingPriceLabel.setText("PTR");
            } else {
                startingPriceLabel.setText("Fixed Price");
            }
        }
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        itemsLayout.removeAllViews();

        // The WHERE filter on tp.territory_id drops products that have no territory_product row
        // for this territory, even though the join is a left join. The ids are pasted into the SQL
        // as text, so they must be plain numbers.
        String PricelistItemQuery = "select DISTINCT ppi.product_id," +
                "tp.territory_id as terr_id, " +
                "pp.name as product_name," +
                "pp.mrp as p_mrp," +
                "pp.lst_price as p_price," +
                "tp.mrp as t_mrp, " +
                "tp.price as t_price, " +
                "ppi.* from product_pricelist_item ppi " +
                "left join product_product pp on pp.id = ppi.product_id " +
                "left join territory_product tp on tp.product_id = ppi.product_id " +
                "where pricelist_id =" + pricelist_id +
                " and (hide is null or hide != 'true')" +
                " and tp.territory_id = " + territory_id;

        Cursor PricelistItemCursor = new PricelistItemDB(mContext).RawQuery(PricelistItemQuery);
        // The extra columns repeat the query aliases, so those computed values are copied into
        // each row along with the model and default fields.
        List<OEColumn> itemCols = new PricelistItemDB(mContext).getModelColumns();
        itemCols.addAll(db(getActivity()).getDefaultCols());
        itemCols.add(new OEColumn("product_name","product name", BaseFields.varchar(250)));
        itemCols.add(new OEColumn("t_mrp","Territory MRP", BaseFields.integer(0)));
        itemCols.add(new OEColumn("t_price","Territory Price", BaseFields.integer(0)));
        itemCols.add(new OEColumn("p_mrp","Product MRP", BaseFields.integer(0)));
        itemCols.add(new OEColumn("p_price","Product Price", BaseFields.integer(0)));
        itemCols.add(new OEColumn("terr_id","Territory ID", BaseFields.integer(0)));
        int count = 0;
        if (PricelistItemCursor.moveToFirst()) {
            do  {
                count++;
                LayoutInflater liView = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final LinearLayout view = (LinearLayout) liView.inflate(R.layout.price_list_item_view, null);
                LinearLayout rowLayout = view.findViewById(R.id.rowLayout);
                TextView productName = view.findViewById(R.id.productName);
                TextView fixedPrice = view.findViewById(R.id.fixedPrice);
                TextView magin = view.findViewById(R.id.margin);
                TextView discount =  view.findViewById(R.id.discount);
                TextView fixedCost =  view.findViewById(R.id.fixedCost);
                TextView finalPrice =  view.findViewById(R.id.finalPrice);

                //Create datarow from cursor begins
                OEDataRow PricelistItem = new OEDataRow();
                for (OEColumn col : itemCols) {
                    PricelistItem.put(col.getName(), db(getActivity()).createRowData(col, PricelistItemCursor));
                }
                Pricelistitems.add(PricelistItem);
                //Create datarow from cursor ends

                double price = 0.0;
                // Picks the base price. In from_mrp mode it tries territory MRP, then product MRP,
                // then lst_price. In from_sale_price mode it tries territory price, then product
                // price, then lst_price. Any other mode, or no mode, uses lst_price. A value of
                // zero or less counts as missing.
                if(pricelist_row.hasField("p_mode")) {
                    if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_mrp")){
                        if(PricelistItem.hasField("t_mrp") && PricelistItem.getDouble("t_mrp") > 0){
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("t_mrp")));
                            price = MathHelper.round(""+PricelistItem.getDouble("t_mrp")).doubleValue();
                        }else if(PricelistItem.hasField("p_mrp") && PricelistItem.getDouble("p_mrp") > 0){
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("p_mrp")));
                            price = MathHelper.round(""+PricelistItem.getDouble("p_mrp")).doubleValue();
                        }else {
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("lst_price")));
                            price = MathHelper.round(""+PricelistItem.getDouble("lst_price")).doubleValue();
                        }
                    }else if(pricelist_row.getString("p_mode").equalsIgnoreCase("from_sale_price")){
                        if(PricelistItem.hasField("t_price") && PricelistItem.getDouble("t_price") > 0){
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("t_price")));
                            price = MathHelper.round(""+PricelistItem.getDouble("t_price")).doubleValue();
                        }else if(PricelistItem.hasField("p_price") && PricelistItem.getDouble("p_price") > 0){
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("p_price")));
                            price = MathHelper.round(""+PricelistItem.getDouble("p_price")).doubleValue();
                        }else {
                            fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("lst_price")));
                            price = MathHelper.round(""+PricelistItem.getDouble("lst_price")).doubleValue();
                        }
                    }else{
                        fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("lst_price")));
                        price = MathHelper.round(""+PricelistItem.getDouble("lst_price")).doubleValue();
                    }
                }else{
                    fixedPrice.setText(""+MathHelper.round(""+PricelistItem.getDouble("lst_price")));
                    price = MathHelper.round(""+PricelistItem.getDouble("lst_price")).doubleValue();
                }

                productName.setText(PricelistItem.getString("product_name"));
                magin.setText(MathHelper.round(PricelistItem.getDouble("extra_margin").doubleValue(),2) +"%");
                // No text (a JSON null) is treated as no discount and shown as 0%.
                if(PricelistItem.getString("percent_price").isEmpty()){
                    discount.setText("0%");
                }else {
                    discount.setText(PricelistItem.getString("percent_price") + "%");
                }
                fixedCost.setText(PricelistItem.getString("fixed_cost"));

                // Applies the percentage discount to the base price. For example, a base of 200
                // with percent_price 10 gives 200 × 0.9 = 180.
                if( PricelistItem.hasField("percent_price") ) {
                    price *= 1.0 - PricelistItem.getDouble("percent_price") / 100.0;
                }

                finalPrice.setText(""+MathHelper.round(""+price));

                if(count % 2 == 0){
                    rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                }else{
                    rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                // Hidden rows are built but not added. They still advance count, so they affect
                // the row striping.
                if(PricelistItem.getBoolean("hide") == false) {
                    itemsLayout.addView(view);
                }
            } while(PricelistItemCursor.moveToNext());
        }
        popupWindow.setFocusable(true);
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Order of precedence: the retailer's secondary list is recorded on its own. An active
     * retailer primary list wins and stops the search. Otherwise the territory list is used.
     * Inactive lists never overwrite the fields, and an id of 0 skips that lookup.
     */
    private void findPricelist() throws Exception {
        //Check retailer pricelist
        if(retailer_id != 0) {
            RetailerDB retailerDB = new RetailerDB(mContext);
            OEDataRow retailer = retailerDB.select(retailer_id);
            if(retailer.hasField("sec_pricelist_id") && retailer.getM2ORecord("sec_pricelist_id").getID() > 0){
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow sec_pricelist = pricelistDB.select(retailer.getM2ORecord("sec_pricelist_id").getID());
                if(sec_pricelist.hasField("active") && sec_pricelist.getBoolean("active")){
                    sec_pricelist_id = sec_pricelist.getInt("id");
                    sec_pricelist_row = sec_pricelist;
                }
            }
            if(retailer.hasField("pricelist_id") && retailer.getM2ORecord("pricelist_id").getID() > 0){
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow prim_pricelist = pricelistDB.select(retailer.getM2ORecord("pricelist_id").getID());
                if(prim_pricelist.hasField("active") && prim_pricelist.getBoolean("active")){
                    pricelist_id = prim_pricelist.getInt("id");
                    pricelist_row = prim_pricelist;
                    return;
                }
            }
        }
        //Check territory pricelist
        if(territory_id != 0) {
            ResTerritoryDB resTerritoryDB = new ResTerritoryDB(mContext);
            OEDataRow territory = resTerritoryDB.select(territory_id);
            if (territory != null &&territory.hasField("pricelist_id") && territory.getM2ORecord("pricelist_id").getID() > 0) {
                PricelistDB pricelistDB = new PricelistDB(mContext);
                OEDataRow pricelist = pricelistDB.select(territory.getM2ORecord("pricelist_id").getID());
                if(pricelist.hasField("active") && pricelist.getBoolean("active")){
                    pricelist_id = pricelist.getInt("id");
                    pricelist_row = pricelist;
                }
            }
        }
    }

    // Walks the configured actions up to the given one; a completed mandatory action resets the state,
    // an incomplete one falls back to its alternate action or fails the check.
    private boolean checkPreviousActionsComplete(String action_type){
        Iterator<OEDataRow> iterator = retailerActions.iterator();
        boolean completed = true;
        while (iterator.hasNext()) {
            OEDataRow action = iterator.next();
            // Only actions before the first match are checked; the matching action itself is never
            // evaluated. If nothing matches, the whole list is walked.
            if (action_type.equalsIgnoreCase(action.getString("action_type"))) {
                return completed;
            }
            if (action.getBoolean("mandatory")) {
                if (getActionCompleted(action.getString("action_type"))) {
                    completed = true;
                    continue;
                }
                // An incomplete alternate does not end the walk. A later mandatory action that is
                // completed sets the result back to true.
                if (action.hasField("alternate_mandatory_action")) {
                    completed = getActionCompleted(action.getString("alternate_mandatory_action"));
                    continue;
                }
                return false;
            }
        }
        return completed;
    }

    private void ShowDatePicker(){
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener ondateSet = new  DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                reminder_date.setText((day)+" "+new DateFormatSymbols().getMonths()[month].substring(0,3)+ " "+year);
                // The picker's month is 0-based, hence +1. Parts are not zero-padded, so month
                // index 2 is stored as 3.
                reminderday = year+ "-"+(month+1)+"-"+day;
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, ondateSet, year, month, day);
        datePickerDialog.show();
    }

    private void ShowTimePicker(){
        final Calendar c = Calendar.getInstance();
        int hrs = c.get(Calendar.HOUR_OF_DAY);
        int mins = c.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hrs, int mins) {
                // Not zero-padded: 9 hours 5 minutes becomes "9:5:00". The same string is what
                // CreateReminder later parses.
                reminder_time.setText(hrs+ ":"+mins+":00");
                remindertime =   hrs+ ":"+mins+":00";
            }
        };
        // true selects the 24-hour view, matching HOUR_OF_DAY above.
        TimePickerDialog tpd = new TimePickerDialog(mContext, timeListener,  hrs, mins, true);
        tpd.show();
    }

    /**
     * The reminder path passes false to confirmRetailerCheckOut and leaves navigation to the
     * calendar dialog, which calls navigateOnBackPress after a choice. Call listening stops only
     * after check-out succeeds. Any exception ends in the alert.
     */
    public void SaveCallActivity(boolean withReminder){
        try {
            if (withReminder) {
                confirmRetailerCheckOut(false);
                VirtualCallListener.stopCallListening();
                CreateReminder();
            } else {
                confirmRetailerCheckOut(true);
                VirtualCallListener.stopCallListening();
            }
        }catch (Exception e){
            e.printStackTrace();
            ShowAlertDialog(mContext, "Oops!!", "Failed to save call details!!");
        }
    }

    /**
     * Needs reminderday and remindertime from the pickers. If no calendar is found, no dialog
     * appears and no navigation happens.
     */
    private void CreateReminder(){
        final ContentResolver cr = mContext.getContentResolver();

        Uri calendars = Uri.parse("content://com.android.calendar/calendars");
        String[] calProjection = new String[]{"_id", "calendar_displayName"};
        Cursor managedCursor = cr.query(calendars, calProjection, null, null, null);
        if (managedCursor != null && managedCursor.moveToFirst()) {
            // Names and ids are copied out because the cursor is closed right after the dialog is
            // built, before the user picks.
            final int cont = managedCursor.getCount();
            final String[] calNames = new String[cont];
            final int[] calIds = new int[managedCursor.getCount()];

            for (int i = 0; i < cont; i++) {
                calIds[i] = managedCursor.getInt(0);
                calNames[i] = managedCursor.getString(1);
                managedCursor.moveToNext();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Select a calendar");
            builder.setCancelable(false);
            // -1 means nothing is preselected. Tapping a calendar saves at once; there is no
            // confirm button.
            builder.setSingleChoiceItems(calNames, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("calendar_id", calIds[i]);
                        cv.put("title", retailerRow.get("name").toString());
                        long startDate = OEDate.getDateTimeInMilis(reminderday + " " + remindertime);
                        cv.put("dtstart", startDate);
                        cv.put("description", reminder_text);
                        cv.put("hasAlarm", 1);
                        // Fixed 30-minute event: 1000 × 60 × 30 = 1,800,000 ms, which fits in int
                        // arithmetic.
                        long endDate = startDate + 1000 * 60 * 30;
                        cv.put("dtend", endDate);
                        cv.put("eventTimezone", TimeZone.getDefault().getID());
                        Uri newEvent = cr.insert(Uri.parse("content://com.android.calendar/events"), cv);
                        if (newEvent != null) {
                            // The last path segment of the inserted event URI is the new event id,
                            // which the reminder row needs.
                            long id = Long.parseLong(newEvent.getLastPathSegment());
                            ContentValues values = new ContentValues();
                            values.put("event_id", id);
                            // Method 1 is the alert reminder method of the calendar provider.
                            values.put("method", 1);
                            values.put("minutes", 15); // 15 minutes
                            cr.insert(Uri.parse("content://com.android.calendar/reminders"), values);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(mContext,"Failed to set reminder :(",Toast.LENGTH_SHORT).show();
                    }
                    // Dismiss and navigation happen even when saving the reminder failed.
                    dialog.dismiss();
                    navigateOnBackPress();
                }
            });
            builder.create().show();
        }
        // Closed whether or not it returned rows.
        if (managedCursor != null) {
            managedCursor.close();
        }
    }

    /**
     * Ends a virtual call according to call_state: blocks while connected, saves after checks once
     * ended, and offers to discard otherwise.
     */
    private void endCallVirtualCall() {
        boolean generateVisitDetails = false;
        String alertMsg = "";
        checkoutStatus = "";
        final boolean has_reminder = chk_set_reminder.isChecked();

        // In "verified" mode the listener is left running and call_end_time is not updated.
        // selectedMode must not be null.
        if (!selectedMode.equalsIgnoreCase("verified")) {
            VirtualCallListener.stopCallListening();
            call_end_time = new Date().getTime();
        }

        // A connected call blocks ending. The user must hang up first and call this again.
        if (VirtualCallListener.call_state.equalsIgnoreCase("connected")) {
            ShowAlertDialog(mContext, "Call in Progress", "Kindly end the call to proceed.");
        } else if (VirtualCallListener.call_state.equalsIgnoreCase("ended")) {
            // With a reminder checked, both reminderday and remindertime must be non-empty and
            // non-null, otherwise nothing is saved.
            if (has_reminder && (reminderday.equalsIgnoreCase("") || remindertime.equalsIgnoreCase(""))) {
                ShowAlertDialog(mContext, "Reminder not set", "Kindly set the day and time for reminder.");
            } else {

                mandatoryChecks = new ArrayList<>();
                // totalMandatoryCheck is the only flag checked, so a false there alone marks the
                // call as incomplete.
                mandatoryChecks.add(mandatoryActionStatusRow.getBoolean("totalMandatoryCheck"));

                // alertMsg is set from errorMsg independently of the flag, so a complete call can
                // still carry this message.
                if (!mandatoryActionStatusRow.getString("errorMsg").equalsIgnoreCase("")) {
                    alertMsg = "Complete all mandatory actions to check out from retailer successfully.";
                }

                if (mandatoryChecks.contains(false)) {

                    if (ModulesConfig.IsInstalled("module_visits", mContext)) {
                        try {
                            checkoutStatus = "Incomplete";
                            showEndMeetingPopup(mContext, generateVisitDetails, alertMsg, has_reminder);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        ShowAlertDialog(mContext,
                                "Actions Incomplete!",
                                alertMsg.concat("\nDo you still want to save and end the Call??"),
                                "Yes",
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // The check-in is cleared before saving, so the saved
                                        // activity does not see an open check-in.
                                        ConfigurableRetailerActionsFragment.this.isCheckedIn = false;
                                        checkoutStatus = "Incomplete";

                                        SaveCallActivity(has_reminder);

                                        sweetAlertDialog.dismissWithAnimation();
                                        // After saving, moving to the next retailer takes
                                        // precedence over a pending back navigation. isVirtualCall
                                        // is cleared first.
                                        if (proceedToNext) {
                                            isVirtualCall = false;
                                            goToNextRetailer();
                                        } else {
                                            if (onBackPressed) {
                                                navigateOnBackPress();
                                            }
                                        }
                                    }
                                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                });
                    }
                } else {
                    SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);

                    if (ModulesConfig.IsInstalled("feature_retailer_checkin", mContext)) {
                        if (mandatoryChecks.contains(false)) {
                            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                            checkoutStatus = "incomplete";
                            alertMsg = "Mandatory Actions not completed!";
                        }
                    }

                    if (ModulesConfig.IsInstalled("module_visits", mContext)) {
                        try {
                            showEndMeetingPopup(mContext, generateVisitDetails, alertMsg, has_reminder);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        pDialog.setTitleText("Call Ended");
                        pDialog.setContentText(alertMsg.concat("\nDo you want to save and end the Call?\n"));
                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();

                                SaveCallActivity(has_reminder);

                                if (proceedToNext) {
                                    isVirtualCall = false;
                                    goToNextRetailer();
                                } else {
                                    if (onBackPressed) {
                                        navigateOnBackPress();
                                    }
                                }
                            }
                        });
                        pDialog.setConfirmText("Yes");
                        pDialog.setCancelText("No");
                        pDialog.show();
                    }
                }
            }
        } else {

            // The call neither connected nor ended. With the visits module, status and reason are
            // set before the popup is shown. Without it, they are set only once the user confirms
            // the discard.
            if (ModulesConfig.IsInstalled("module_visits", mContext)) {
                try {
                    checkoutStatus = "incomplete";
                    // The listener's own error message replaces the default reason when it is
                    // non-empty.
                    virtualCallErrorOverride = "Call not started";
                    if (!VirtualCallListener.virtualCallErrorOverride.equalsIgnoreCase("")) {
                        virtualCallErrorOverride = VirtualCallListener.virtualCallErrorOverride;
                    }
                    showEndMeetingPopup(mContext, false, "Do you wish to discard this incomplete call?", has_reminder);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                ShowAlertDialog(mContext,
                        "Discard Call",
                        "Do you wish to discard this incomplete call?",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                checkoutStatus = "incomplete";
                                virtualCallErrorOverride = "Call not started";
                                if (!VirtualCallListener.virtualCallErrorOverride.equalsIgnoreCase("")) {
                                    virtualCallErrorOverride = VirtualCallListener.virtualCallErrorOverride;
                                }

                                SaveCallActivity(has_reminder);

                                if (proceedToNext) {
                                    isVirtualCall = false;
                                    goToNextRetailer();
                                } else {
                                    if (onBackPressed) {
                                        navigateOnBackPress();
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Starts a visit to this retailer, either by restarting today's existing visit or by creating
     * one. It then syncs visits and reloads the screen.
     */
    private void createVisit(Bundle mNew) throws Exception {

        if (ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
            // Only the single most recent visit before today for this retailer and user is
            // examined. Older visits keep whatever attendance they had.
            List<OEDataRow> previousDayVisitRows = new VisitsDB(mContext).selectRaw("partner_id = "
                    + retailer_id + " and user_id = " + OEUser.current(mContext).getUserId() +
                    " and strftime('%Y-%m-%d',planned_time) < '" + OEDate.getLocalDay() + "'", "order by planned_time desc limit 1");

            if (previousDayVisitRows.size() > 0) {
                OEDataRow r = previousDayVisitRows.get(0);
                if (r.hasField("config_json")) {
                    JSONObject config_json = r.getJSON("config_json");
                    if (config_json.has("multi_check_in")) {
                        JSONArray multi_check_in = config_json.getJSONArray("multi_check_in");
                        if (multi_check_in.length() > 0) {
                            boolean js_updated = false;
                            for (int j =0;j < multi_check_in.length(); j++) {
                                JSONObject one_check = multi_check_in.getJSONObject(j);

                                if (one_check.has("attendance")) {
                                    // Any slot of that earlier visit still "not_marked" becomes
                                    // "lapsed", and the row is written back only if at least one
                                    // slot changed.
                                    if (one_check.getString("attendance").equalsIgnoreCase("not_marked")) {
                                        js_updated = true;
                                        one_check.put("attendance", "lapsed");
                                        multi_check_in.put(j, one_check);
                                    }
                                }
                            }

                            if (js_updated) {
                                config_json.put("multi_check_in", multi_check_in);
                                OEValues values = new OEValues();
                                values.put("config_json", config_json);
                                new VisitsDB(mContext).update(values, r.getInt("id"));
                            }
                        }
                    }
                }
            }
        }

        List<OEDataRow> drVisits = new VisitsDB(mContext).selectRaw("partner_type = 'retailer' and strftime('%Y-%m-%d',planned_time)"
                + " = '" + OEDate.getLocalDay() + "' and partner_id = " + retailer_id + " and user_id = " + OEUser.current(mContext).getUserId());

        // If a visit for this retailer, user and day already exists, its id is put in mNew. The
        // code below then restarts that visit instead of creating a second one.
        if (drVisits.size() > 0) {
            if (mNew != null) {
                mNew.putInt("visit_id", drVisits.get(0).getInt("id"));
            } else {
                mNew = new Bundle();
                mNew.putInt("visit_id", drVisits.get(0).getInt("id"));
            }
        }

        //Filling data

        OEValues values = new OEValues();

        if (mNew != null && mNew.containsKey("visit_id")) {
            values.put("state", "started");
            values.put("start_day", OEDate.getLocalDay());
            values.put("start_time", OEDate.getDate());

            if (beatscheduleid != 0) {
                values.put("beat_schedule_id", beatscheduleid);
            }

            Location lastKnownLocation = LocationTracker.getLastKnownLocation();
            if (lastKnownLocation != null) {
                values.put("lat", lastKnownLocation.getLatitude());
                values.put("lng", lastKnownLocation.getLongitude());
            }

            if (mNew.containsKey("purpose")) {
                values.put("purpose", mNew.getString("purpose"));
            }

            OEDataRow previousDayVisitRow = new VisitsDB(mContext).select(mNew.getInt("visit_id"));

            JSONObject config_json = new JSONObject();
            if (previousDayVisitRow.hasField("config_json")) {
                config_json = previousDayVisitRow.getJSON("config_json");
                if (config_json != null && config_json.has("sessions")) {
                    JSONArray dateTime = config_json.getJSONArray("sessions");
                    // A session is appended only when the stored sessions array already has
                    // entries. A visit without sessions gets none added here.
                    if (dateTime != null && dateTime.length() > 0) {
                        JSONObject js = new JSONObject();
                        js.put("session_start", OEDate.getDate());
                        dateTime.put(js);
                        config_json.put("sessions", dateTime);
                    }
                }
            }

            if (mNew.containsKey("start_details")) {
                config_json.put("start_details", mNew.getString("start_details"));
            }

            // Distance to the retailer and its address
            if (partner_latitude != 0 && partner_longitude != 0) {
                // A zero latitude or longitude counts as "no retailer location". In that case the
                // distance is stored as 0 and location_name is left out. getDistanceTo takes
                // longitude before latitude.
                config_json.put("distance", MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude));
                AddressSD address = LocationTracker.fetchAddressUsingGoogleMap(partner_latitude, partner_longitude);
                // Falls back from the short address, to the display address, to "Not Available"
                // when the display address is empty.
                config_json.put("location_name", address.hasAddress ? address.getShortAddress() : address.getDisplayAddress().equalsIgnoreCase("") ? "Not Available" : address.getDisplayAddress());
            } else {
                config_json.put("distance", 0);
            }

            // Slots are built only when the visit has none yet, so re-entering a visit keeps the
            // attendance already recorded.
            if (!config_json.has("multi_check_in") && ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
                OEDataRow homepageConfigRow = (new ApplicationDB(mContext).select()).get(0);
                if (homepageConfigRow != null && homepageConfigRow.hasField("config_json")) {
                    JSONObject jsObj = homepageConfigRow.getJSON("config_json");
                    if (jsObj != null && jsObj.has("multi_checkin_config")) {
                        JSONObject js_multi_checkin_config = jsObj.getJSONObject("multi_checkin_config");

                        Calendar cal = Calendar.getInstance();
                        // day_start must be "HH:mm". A value without a colon, or with non-numeric
                        // parts, throws out of createVisit. Seconds and milliseconds keep the
                        // current time's values, but only hours and minutes are formatted.
                        if (js_multi_checkin_config.has("day_start")) {
                            String[] dayStart = js_multi_checkin_config.getString("day_start").split(":");
                            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayStart[0]));
                            cal.set(Calendar.MINUTE, Integer.parseInt(dayStart[1]));
                        }

                        int intervalHrs = js_multi_checkin_config.getInt("interval");
                        int noOfInt = js_multi_checkin_config.getInt("no_of_interval");

                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                        JSONArray multiCheckInArr = new JSONArray();
                        // Builds no_of_interval slots spaced interval hours apart, starting at
                        // day_start. For example, day_start "09:00", interval 2 and no_of_interval
                        // 4 give 09:00 AM, 11:00 AM, 01:00 PM and 03:00 PM, each starting as
                        // "not_marked". With a count of zero or less, the array stays empty.
                        for (int i = 0; i < noOfInt; i++) {
                            JSONObject multiCheckInObj = new JSONObject();
                            multiCheckInObj.put("interval", i + 1);
                            multiCheckInObj.put("time", sdf.format(cal.getTime()));
                            multiCheckInObj.put("attendance", "not_marked");
                            multiCheckInArr.put(multiCheckInObj);
                            cal.add(Calendar.HOUR_OF_DAY, intervalHrs);
                        }
                        config_json.put("multi_check_in", multiCheckInArr);
                        config_json.put("int_hrs", intervalHrs);
                    }
                }
                // alarm_scheduled is reset whenever slots were missing, even if no
                // multi_checkin_config was found to build them.
                values.put("alarm_scheduled", false);
            }

            values.put("config_json", config_json);

            new VisitsDB(mContext).update(values, mNew.getInt("visit_id"));

        } else {
            // This branch reads mNew directly, so callers must pass a non-null bundle holding
            // "purpose" when no visit exists for today.
            values.put("purpose", mNew.getString("purpose"));
            values.put("planned_time", OEDate.getDate());
            values.put("partner_id", retailer_id);
            values.put("start_day", OEDate.getLocalDay());
            values.put("start_time", OEDate.getDate());

            values.put("partner_type", "retailer");
            int visitTerrId = territory_id;
            // A beat plan's territory takes precedence over territory_id when the plan row has
            // one.
            if (beatplanid > 0) {
                OEDataRow beatPlanRow = new BeatPlanDB(mContext).select(beatplanid);
                if (beatPlanRow != null && beatPlanRow.hasField("territory_id")) {
                    visitTerrId = beatPlanRow.getM2ORecord("territory_id").getID();
                }
            }
            values.put("territory_id", visitTerrId);
            values.put("user_id", OEUser.current(mContext).getUserId());
            values.put("state", "started");
            values.put("uv", unscheduled_visit);

            if (beatscheduleid != 0) {
                values.put("beat_schedule_id", beatscheduleid);
            }

            Location lastKnownLocation = LocationTracker.getLastKnownLocation();
            if (lastKnownLocation != null) {
                values.put("lat", lastKnownLocation.getLatitude());
                values.put("lng", lastKnownLocation.getLongitude());
            }

            JSONObject config_json = new JSONObject();
            config_json.put("create_date", OEDate.getLocalDay());

            // Distance to the retailer and its address
            if (partner_latitude != 0 && partner_longitude != 0) {
                config_json.put("distance", MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude));
                AddressSD address = LocationTracker.fetchAddressUsingGoogleMap(partner_latitude, partner_longitude);
                config_json.put("location_name", address.hasAddress ? address.getShortAddress() : address.getDisplayAddress().equalsIgnoreCase("") ? "Not Available" : address.getDisplayAddress());
            } else {
                config_json.put("distance", 0);
            }

            JSONArray arrSessions = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("session_start", OEDate.getDate());
            arrSessions.put(jsonObj);
            config_json.put("sessions", arrSessions);

            if (mNew.containsKey("start_details")) {
                config_json.put("start_details", mNew.getString("start_details"));
            }

            if (ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {

                OEDataRow homepageConfigRow = (new ApplicationDB(mContext).select()).get(0);
                List<Calendar> calList = new ArrayList<>();
                if (homepageConfigRow != null && homepageConfigRow.hasField("config_json")) {
                    JSONObject jsObj = homepageConfigRow.getJSON("config_json");
                    if (jsObj != null && jsObj.has("multi_checkin_config")) {
                        JSONObject js_multi_checkin_config = jsObj.getJSONObject("multi_checkin_config");

                        Calendar cal = Calendar.getInstance();
                        if (js_multi_checkin_config.has("day_start")) {
                            String[] dayStart = js_multi_checkin_config.getString("day_start").split(":");
                            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayStart[0]));
                            cal.set(Calendar.MINUTE, Integer.parseInt(dayStart[1]));
                        }

                        calList.add(cal);

                        int intervalHrs = js_multi_checkin_config.getInt("interval");
                        int noOfInt = js_multi_checkin_config.getInt("no_of_interval");

                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                        JSONArray multiCheckInArr = new JSONArray();
                        // Same slot generation as for an existing visit. For example, day_start
                        // "09:00", interval 2 and no_of_interval 3 give 09:00 AM, 11:00 AM and
                        // 01:00 PM.
                        for (int i = 0; i < noOfInt; i++) {
                            JSONObject multiCheckInObj = new JSONObject();
                            multiCheckInObj.put("interval", i + 1);
                            multiCheckInObj.put("time", sdf.format(cal.getTime()));
                            multiCheckInObj.put("attendance", "not_marked");
                            multiCheckInArr.put(multiCheckInObj);
                            cal.add(Calendar.HOUR_OF_DAY, intervalHrs);
                        }
                        config_json.put("int_hrs", intervalHrs);
                        config_json.put("multi_check_in", multiCheckInArr);
                    }
                }

                values.put("alarm_scheduled", false);
            }

            values.put("config_json", config_json);
            values.put("period_id", JcPeriodDB.getPeriodIdForDate(mContext, OEDate.getLocalDay()));
            values.put("device_time", OEDate.getLocalDateTime());
            new VisitsDB(mContext).create(values);
        }

        // Uploads visits first, then refreshes the list in the second callable so it reflects the
        // upload.
        PerformAsyncTask(mContext, "Syncing Visits",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        VisitsDB.PerformUpload(mContext);
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Two blank rows come before the retailer's visits and one comes after.
                        // Changing their count shifts every visit's position in the adapter.
                        List<OEDataRow> visits = new ArrayList<>();
                        visits.add(new OEDataRow());
                        visits.add(new OEDataRow());
                        visits.addAll(new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id, "order by  planned_time desc, start_time desc"));
                        List<OEDataRow> startedVisits = new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id + " and state = 'started' and user_id = " + OEUser.current(mContext).getUserId());
                        // The first started visit of this user for the retailer becomes the active
                        // one, or 0 if none. It is put into mainbundle before LoadData so the
                        // reload sees it.
                        if(startedVisits.size()>0) {
                            activeVisitID = startedVisits.get(0).getInt("id");
                            mainbundle.putInt("visit_id", activeVisitID);
                        } else {
                            activeVisitID =0;
                            mainbundle.putInt("visit_id", activeVisitID);
                        }
                        visits.add(new OEDataRow());
                        visitsAdapter.setData(mContext, retailer_id, visits);

                        LoadData(mainbundle);

                        // The image popup appears only once per fragment, as tracked by
                        // multiCheckinPopupShowed, and only when checkSlotForImage finds an open
                        // slot.
                        if (!multiCheckinPopupShowed && ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
                            JSONObject slotData = checkSlotForImage(mContext, activeVisitID);
                            if (slotData != null) {
                                showVisitImagePopup(mContext, activeVisitID, slotData);
                            }
                        }
                        return null;
                    }
                });
    }

    // Returns the check-in slot of the visit that has passed and is still not marked, or null
    private JSONObject checkSlotForImage(Context mContext, int visitID) throws Exception {
        // Stays null when the visit, its config_json or its multi_check_in slots are absent.
        JSONObject unClickedSlot = null;

        OEDataRow visitRow = new VisitsDB(mContext).select(visitID);

        if (visitRow != null) {
            if (visitRow.hasField("config_json")) {
                JSONObject jsObj = visitRow.getJSON("config_json");
                if (jsObj != null && jsObj.has("multi_check_in")) {
                    JSONArray multiCheckIn = jsObj.getJSONArray("multi_check_in");
                    Date now = Calendar.getInstance().getTime();

                    // The pattern must match the 12-hour "hh:mm a" format used when slots are
                    // generated. A mismatch makes parse throw ParseException.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a");

                    for (int i = 0; i < multiCheckIn.length(); i++) {

                        JSONObject slot = multiCheckIn.getJSONObject(i);

                        // Slot times hold only "hh:mm a", as written by createVisit, so they are
                        // anchored to today's local day before being compared with the current
                        // time.
                        Date slotDate = sdf.parse(OEDate.getLocalDay() + " " + slot.getString("time"));

                        long diff = now.getTime() - slotDate.getTime();

                        // Slots are stored in time order, so the loop stops at the first slot that
                        // is still ahead of the current time. Only slots that have already started
                        // are considered, and the result is the latest of them.
                        if (diff <= 0) break;
                        
                        // The cast truncates toward zero, so 1 h 59 min counts as 1 hour.
                        int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
                        if (slot.getString("attendance").equalsIgnoreCase("not_marked")) {
                            // The last slot has no following slot to close it, so it counts as
                            // open only for int_hrs hours after it starts. For example, a last
                            // slot at 06:00 PM with int_hrs 2 is returned at 07:30 PM (1 hour by
                            // truncation) but not at 08:10 PM (2 hours).
                            if (i == multiCheckIn.length() - 1) {
                                // The default of 2 hours is put into the in-memory JSON only. The
                                // stored visit row is not changed.
                                if (!jsObj.has("int_hrs")) jsObj.put("int_hrs", 2);
                                if (jsObj.has("int_hrs") && jsObj.getInt("int_hrs") > 0 && hours < jsObj.getInt("int_hrs")) {
                                    unClickedSlot = slot;
                                } else {
                                    unClickedSlot = null;
                                }
                            } else {
                                // A past slot still marked "not_marked" replaces any earlier
                                // candidate, and a marked slot resets the result to null. This
                                // means only the most recent past slot can be returned, never an
                                // older missed one.
                                unClickedSlot = slot;
                            }
                        } else {
                            unClickedSlot = null;
                        }
                    }
                }
            }
        }
        return unClickedSlot;
    }

    private void showVisitImagePopup(Context mContext, int activeVisitID, JSONObject interval) throws JSONException
    {
        // This flag records that the multi check-in popup has been shown for this fragment.
        multiCheckinPopupShowed = true;

        // inflate the custom popup layout
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.update_visit_image_popup, null);

        // create the popup window
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = FrameLayout.LayoutParams.MATCH_PARENT;

        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        Button submitBtn = (Button) popupView.findViewById(R.id.submit);
        TextView timeSlot = (TextView) popupView.findViewById(R.id.timeSlot);
        timeSlot.setText("Time Slot : " + interval.getString("time"));

        ImageView closePopup = (ImageView) popupView.findViewById(R.id.closePopup);
        ImageView selfie_image = (ImageView) popupView.findViewById(R.id.selfie_image);

        closePopup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Without a captured image the popup stays open and only a toast is shown.
                    if(visitImageBitmap != null)
                    {
                        VisitsDB visitsDB = new VisitsDB(mContext);
                        OEDataRow visitRecord = visitsDB.select(activeVisitID);
                        // Without config_json the user gets a toast. With config_json but no
                        // multi_check_in key, nothing is uploaded and the popup still closes.
                        if(visitRecord != null && visitRecord.hasField("config_json"))
                        {
                            JSONObject config_json = visitRecord.getJSON("config_json");
                            if(config_json != null && config_json.has("multi_check_in"))
                            {
                                uploadVisitGallery(mContext,activeVisitID,visitImageBitmap,interval);
                            }
                        }
                        else
                            Toast.makeText(mContext, "Visit Record Missing. Kindly check with support team.", Toast.LENGTH_SHORT).show();

                        popupWindow.dismiss();
                    }
                    else
                        Toast.makeText(mContext, "Kindly Upload the image before submitting...", Toast.LENGTH_SHORT).show();

                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }

            }
        });

        RelativeLayout upload_selfie_layout = popupView.findViewById(R.id.upload_selfie);
        upload_selfie_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The previous image is cleared first, so a cancelled or failed capture cannot be
                // submitted with a stale bitmap.
                visitImageBitmap = null;
                ((MainActivity)mContext).setResponseListener(new ResponseListener()
                {
                    @Override
                    public void ResultResponse(int requestCode, int resultCode, final Intent data) throws IOException
                    {
                        if (resultCode == Activity.RESULT_OK)
                        {
                            // The 9162 result carries the picked image URI in data. The 1 result
                            // expects the capture in temp.jpg. Both go through crop, whose result
                            // comes back as 69, or 404 on failure.
                            if (requestCode == Crop.REQUEST_PICK)
                            {
                                Uri file_url = data.getData();
                                CameraHelper.beginCrop(mContext, file_url, 2);
                            }
                            else if (requestCode == 1)
                            {
                                File fileLocation = FileHelper.getLocalFile(mContext, "temp.jpg");
                                if(fileLocation.exists())
                                    CameraHelper.beginCrop(mContext, Uri.fromFile(fileLocation), 2);
                                else
                                    Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                            else if (requestCode == UCrop.REQUEST_CROP)
                            {
                                Bitmap hp_bmp = CameraHelper.handleCrop(data, 360 );
                                if(hp_bmp != null)
                                {
                                    // Epoch milliseconds in the name keep each stored capture from
                                    // overwriting an earlier one.
                                    String new_filename = "pc_" + new Date().getTime() + ".jpg";
                                    FileHelper.StoreImage(mContext, hp_bmp, new_filename);

                                    OEDataRow row_hp = new OEDataRow();
                                    row_hp.put("local_path", new_filename);

                                    visitImageBitmap = hp_bmp;

                                    selfie_image.setImageBitmap(hp_bmp);
                                    selfie_image.setVisibility(View.VISIBLE);
                                }
                                else
                                    Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                            else if (requestCode == 404)
                                Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                        else
                            Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                    }
                });
                CameraHelper.selectFile(mContext, true, false, false);
            }
        });


        // Making the popup focusable lets it receive the back key and outside touches instead of
        // the screen behind it.
        popupWindow.setFocusable(true);

        // Dismissal resets onBackPressed and removes the dim overlay that is applied just before
        // showing.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                onBackPressed = false;
                FrameLayout frameLayout = new AppScope(mContext).main().mainframe;
                frameLayout.getForeground().setAlpha(0);
            }
        });

        FrameLayout frameLayout = new AppScope(mContext).main().mainframe;
        // The foreground alpha of 220 out of 255 dims the main frame behind the popup, and
        // dismissal returns it to 0.
        frameLayout.getForeground().setAlpha(220);

        // show the popup window
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable(){
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0,0);
            }});
    }

    private void showEndMeetingPopup(Context mContext, boolean isEndVisit, String errorMsg, boolean endMeeting)throws Exception
    {
        // With auto checkout installed, no popup is shown. The visit ends straight away with null
        // values, so no purpose, end time or details are collected here.
        if(ModulesConfig.IsInstalled("feature_auto_checkout",mContext))
        {
            endVisit(null, isEndVisit);
        }
        else
        {
            // inflate the custom popup layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.end_meeting_popup, null);

            // create the popup window
            int width = FrameLayout.LayoutParams.MATCH_PARENT;
            int height = FrameLayout.LayoutParams.MATCH_PARENT;
            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

            Button endMeeting_button = popupView.findViewById(R.id.endMeeting);
            EditText meetingEndDetails = popupView.findViewById(R.id.meetingEndDetails);
            TextView errorMSG = popupView.findViewById(R.id.errorMSG);
            LinearLayout errorMsgLayout = popupView.findViewById(R.id.errorMsgLayout);
            LinearLayout meetingTypeLayout = popupView.findViewById(R.id.meetingTypeLayout);
            ModifiedSearchableSpinner meetingType_spinner = popupView.findViewById(R.id.meetingTypeSpinner);
            TextView meetingAction = popupView.findViewById(R.id.incompleteActions);

            errorMSG.setText(errorMsg);
            // An empty message hides the error row. A null errorMsg would throw here.
            if(errorMsg.equalsIgnoreCase(""))
                errorMsgLayout.setVisibility(View.GONE);
            else
                errorMsgLayout.setVisibility(View.VISIBLE);

            final OEValues meetingValues = new OEValues();

            String incompleteActions = "";
            if(mandatoryActionsStatusMap.size() > 0)
            {
                for (Map.Entry<String, Boolean> entry : mandatoryActionsStatusMap.entrySet())
                {
                    String key = entry.getKey();
                    Boolean value = entry.getValue();

                    // The "order" key is shown to the user as the configured new-order / no-order
                    // labels instead of its raw name.
                    if(key.equalsIgnoreCase("order"))
                        key = LabelConfigModel.SecondaryNewOrder + " / " +LabelConfigModel.SecondaryNoOrder;

                    // Incomplete keys are uppercased and appended with no separator, in HashMap
                    // iteration order, which is unspecified.
                    if(!value)
                        incompleteActions+=key.toUpperCase();
                }
            }

            if(!incompleteActions.equalsIgnoreCase(""))
                meetingAction.setText(incompleteActions);
            else
            {
                meetingAction.setText("All Actions completed");
                meetingAction.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }


            String currentDate = OEDate.getLocalDay();
            // This selects the current user's started visits for this retailer planned on or
            // before today. The date test is a string comparison, so currentDate must use the same
            // yyyy-MM-dd form as the strftime output.
            String filterCondition = "user_id = " +  OEUser.current(mContext).getUserId() + " and partner_id = " + retailer_id + " and state = 'started' and strftime('%Y-%m-%d',planned_time) <= '" + currentDate + "'";

            VisitsDB visitsDB = new VisitsDB(mContext);
            // Results are ordered by planned_time, so index 0 is the earliest started visit. Only
            // that visit decides whether the purpose spinner is shown.
            List<OEDataRow> startedVisits = visitsDB.selectRaw(filterCondition,"order by planned_time");

            if (startedVisits.size() > 0)
            {
                // A purpose is asked for only when the earliest started visit was an automatic
                // check-in. Otherwise the spinner stays hidden.
                if (startedVisits.get(0).getString("purpose").equalsIgnoreCase("Auto Check-in"))
                {
                    meetingTypeLayout.setVisibility(View.VISIBLE);
                    final List<SpinnerObject> purposeOfVisit = new ArrayList<>();


                    try
                    {
                        ApplicationDB appDB = new ApplicationDB(mContext);
                        // This assumes at least one application row. Any failure reading or
                        // parsing the config is caught and leaves the list empty, which hides the
                        // spinner.
                        OEDataRow row = appDB.select().get(0);

                        JSONObject jsonObject = new JSONObject(row.getString("config_json"));
                        if (jsonObject.has("visit_type"))
                        {
                            JSONObject visitTypeJson = jsonObject.getJSONObject("visit_type");

                            if (visitTypeJson.has("retailer"))
                            {
                                JSONArray purposeOfVisit_jsonArr = visitTypeJson.getJSONArray("retailer");
                                if (purposeOfVisit_jsonArr.length() > 0)
                                {
                                    // The SpinnerObject id is the array index, and the same index
                                    // is used to read the value back on selection.
                                    for (int i = 0; i < purposeOfVisit_jsonArr.length(); i++)
                                        purposeOfVisit.add(new SpinnerObject(i, purposeOfVisit_jsonArr.getString(i)));
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    if (purposeOfVisit.size() > 0)
                    {
                        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, purposeOfVisit);

                        meetingType_spinner.setAdapter(adapter);
                        meetingType_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                            {
                                String value = purposeOfVisit.get(i).getValue();
                                // A purpose is stored in meetingValues only through this listener.
                                // If no selection event fires, the visit ends without one.
                                meetingValues.put("purpose", value);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView)
                            {

                            }
                        });
                    }
                    else
                    {
                        meetingTypeLayout.setVisibility(View.GONE);
                    }


                }
                else
                {
                    meetingTypeLayout.setVisibility(View.GONE);
                }

                // ask for confirmation, then end the visit
                endMeeting_button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ShowAlertDialog(mContext, "End Visit?", "Are you sure to End this Visit?", new SweetAlertDialog.OnSweetClickListener()
                        {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog)
                            {
                                try
                                {
                                    // The end time, state and details are captured only after the
                                    // user confirms, not when the popup opens.
                                    meetingValues.put("end_time", OEDate.getDate());
                                    meetingValues.put("state", "completed");
                                    meetingValues.put("end_details", meetingEndDetails.getText().toString());

                                    endVisit(meetingValues, isEndVisit);

                                    sweetAlertDialog.dismiss();
                                    popupWindow.dismiss();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
            else
            {
                // With no started visit there is nothing to end, so the call is closed or checked
                // out directly.
                if(isVirtualCall)
                {
                    isCheckedIn = false;
                    SaveCallActivity(endMeeting);

                    // On a virtual call, proceeding to the next retailer takes precedence over
                    // back navigation, and isVirtualCall is reset only on that path.
                    if (proceedToNext)
                    {
                        isVirtualCall = false;
                        goToNextRetailer();
                    }
                    else if (onBackPressed)
                        navigateOnBackPress();
                }
                else
                {
                    isCheckedIn = false;

                    confirmRetailerCheckOut(isEndVisit);

                    // On a physical visit both navigations run when both flags are set, back first
                    // and then next.
                    if (onBackPressed)
                        navigateOnBackPress();

                    if (proceedToNext)
                        goToNextRetailer();
                }

                popupWindow.dismiss();
            }

            // set a dismiss listener for popup
            popupWindow.setFocusable(true);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    onBackPressed = false;
                    FrameLayout frameLayout = new AppScope(mContext).main().mainframe;
                    frameLayout.getForeground().setAlpha(0);
                }
            });

            FrameLayout frameLayout = new AppScope(mContext).main().mainframe;
            frameLayout.getForeground().setAlpha(220);

            // show the popup window
            new AppScope(mContext).main().mDrawerLayout.post(new Runnable()
            {
                public void run()
                {
                    popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        }
    }

    private void uploadVisitGallery(final Context context, int visit_id, Bitmap bitmap, JSONObject interval) throws Exception
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect. Base64.DEFAULT also
        // inserts line breaks into the encoded text.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        JSONObject visitGalleryDomain = new JSONObject();
        visitGalleryDomain.put("datas", encoded);
        // The name is derived from the interval, so interval 3 is sent as "interval_3".
        visitGalleryDomain.put("name", "interval_" + interval.getInt("interval"));
        visitGalleryDomain.put("visit_id", visit_id);

        // A one-element array lets the anonymous uploadVisit write a result that uploadCallAction
        // reads later. An empty string means success, and any text is shown as the error.
        final String[] errorHolder = {""};
        Callable<String> uploadVisit = new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                OdooSyncResponse syncResponse = new OdooSyncResponse();
                syncResponse = new AppScope(context).getServerInstance().callCustomMethod("partner_visits_galleries", "upsertVisitImage", visitGalleryDomain, null,null ,null, syncResponse);
                // The server signals failure only by an "error" key in the result. The raw result
                // text is kept for the alert.
                if(syncResponse.get().result.has("error"))
                {
                    errorHolder[0] = syncResponse.get().result.toString();
                }
                else
                {
                    OEValues multiCheckInRecord = new OEValues();
                    VisitsDB visitsDB = new VisitsDB(mContext);
                    OEDataRow visitRecord = visitsDB.select(visit_id);

                    // mark this interval's attendance in the stored visit config
                    {
                        if(visitRecord.hasField("config_json"))
                        {
                            JSONObject config_json = visitRecord.getJSON("config_json");
                            if(config_json.has("multi_check_in"))
                            {
                                JSONArray multi_check_in = config_json.getJSONArray("multi_check_in");

                                // Each entry is compared by its "interval" number. The matching
                                // one becomes "marked" with a timestamp, and every lower one
                                // becomes "lapsed" whatever it held before. Higher ones are left
                                // as they are. For example, uploading interval 2 of [1, 2, 3]
                                // leaves 1 lapsed, 2 marked and 3 unchanged.
                                for (int i = 0; i < multi_check_in.length(); i++)
                                {
                                    JSONObject eachInterval = multi_check_in.getJSONObject(i);
                                    if(eachInterval.getInt("interval") == interval.getInt("interval"))
                                    {
                                        eachInterval.put("attendance", "marked");
                                        eachInterval.put("att_marked_time", OEDate.getLocalDateTime());

                                        multi_check_in.put(i,eachInterval);
                                    }
                                    else if(eachInterval.getInt("interval") < interval.getInt("interval"))
                                    {
                                        eachInterval.put("attendance", "lapsed");
                                        multi_check_in.put(i,eachInterval);
                                    }
                                }

                                config_json.put("multi_check_in", multi_check_in);
                                multiCheckInRecord.put("config_json",config_json);
                            }
                        }

                        // The update runs even when no config change was collected, and a partner
                        // sync for this retailer follows it.
                        visitsDB.update(multiCheckInRecord,visit_id);
                        VisitsDB.performSinglePartnerSync(mContext, retailer_id);
                    }
                }

                return null;
            }
        };

        Callable<String> uploadCallAction =  new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                // This relies on uploadVisit having already filled errorHolder. On success the
                // screen is rebuilt from mainbundle so the marked interval shows.
                if(!errorHolder[0].equalsIgnoreCase(""))
                {
                    ShowAlertDialog(context,"Error Updating the Visit Image!",errorHolder[0]);
                }
                else
                {
                    LoadData(mainbundle);
                }
                return null;
            }
        };

        PerformAsyncTask(context, "Updating Visit!", uploadVisit, uploadCallAction);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer menu entries.
        return null;
    }

    String historyResult;

    /**
     * Runs the full sync for one retailer off the UI thread, with a progress dialog shown from
     * start to finish. The retailer is found by retailer_mid, and on success the screen is
     * reloaded from mainbundle.
     */
    public class DoRetailerSync extends AsyncTask<Integer, Integer, Integer> {

        ProgressDialog pd;
        Context context;
        OEDataRow retailerrow;
        Fragment thisfragment;

        public DoRetailerSync(Context context, OEDataRow retailerrow, Fragment fragment) {
            this.context = context;
            this.retailerrow = retailerrow;
            this.thisfragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created here rather than in the constructor, so it appears on the UI
            // thread just before the background work starts.
            pd = new ProgressDialog(context);
            pd.setTitle("Syncing");
            pd.setMessage("Syncing Retailer : " + retailerrow.getString("name"));
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {


                if (retailer_mid != null && !retailer_mid.equals("")) {

                    // The row is looked up by its local mid, because the server id may still be
                    // unknown before the first sync.
                    retailerRow = db(getActivity()).select(retailer_mid);
                    retailer_id = retailerRow.getInt("id");

                    RetailerService.PerformSingleRetailerSync(context, retailerRow.getInt("id"), false);

                    ODomain domain = new ODomain();
                    domain.add("id", "=", retailerRow.getInt("id"));
                    new RetailerDB(context).getOEInstance().PullFromServer(domain);
                    OutletChangeRequestDB.performSyncData(mContext, false);

                    int periodId = JcPeriodDB.getMonthPeriodId(mContext);
                    // dataMap holds the downloads for the current month period of this retailer.
                    dataMap = DownloadData(periodId, mContext, 0, 0, retailer_id);

                    // reload the retailer row after the sync
                    retailerRow = db(getActivity()).select(retailer_mid);
                    // Both the row and its server id are read again after the pull. Every later
                    // call keys on retailer_id, and the value read before the sync may be
                    // outdated.
                    retailer_id = retailerRow.getInt("id");

                    // Every per-retailer download below needs a positive server id. A zero or
                    // negative id skips all of them but still returns normally.
                    if (retailer_id > 0) {
                        // If any download in this block throws, the remaining steps are skipped.
                        // The task still returns retailer_id, so the screen reloads with whatever
                        // finished.
                        try {
                            if (analysisAvailable)
                                downloadAnalysisData(0, 0);

                            // This single-id list is reused by the beat order, retailer stock and
                            // merchandise calls below.
                            List<Object> partnerIds = new ArrayList<>();
                            partnerIds.add(retailer_id);

                            BeatOrdersService.SyncForRetailers(context, partnerIds);

                            ShelfAnalysisService.PerformSyncForPartner(getActivity(), retailerRow.getInt("id"));

                            List<Object> retailerIds = new ArrayList<>();
                            retailerIds.add(retailerRow.getInt("id"));
                            CustomerSupplierBalanceDB.GetOutstandingBalance(context, retailerIds);

                            AssetService.performAssetSync(context, false);

                            SaleSchemeService.performFullSync(context, territory_id, retailer_id);

                            if (ModulesConfig.IsInstalled("feature_retail_audit", getActivity())) {
                                RetailerAuditService.SyncAudits(mContext, retailer_id, territory_id);
                            }

                            if (ModulesConfig.IsInstalled("feature_retailer_stock", getActivity())) {
                                // Local stock entries are uploaded before the download, so the
                                // download does not come before unsent counts.
                                RetailerProductStockService.uploadRetailerStockS(context);
                                RetailerProductStockService.DownloadRetailerStockInBatch(context,
                                        partnerIds);
                            }

                            if (ModulesConfig.IsInstalled("module_merchandise", context)) {

                                // Merchandise master records are uploaded before this retailer's
                                // merchandise data is fetched.
                                MerchandiseMasterDB.performUpload(mContext);
                                MerchandiseDB.syncRetailerData(context, partnerIds);
                            }

                            if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext)) {
                                ODomain claimDomain = new ODomain();
                                claimDomain.add("outlet_id", "=", retailer_id);
                                new SaleClaimDB(mContext).getOEInstance().PullFromServer(claimDomain, true,
                                        new BaseSyncHandleCallBack() {
                                            @Override
                                            public boolean SyncHandleCallBack(OdooResult result) {
                                                try {
                                                    JSONArray array = result.getSyncRecordsJSONArray();
                                                    for (int i = 0; i < array.length(); i++) {
                                                        ODomain orderdomain = new ODomain();
                                                        orderdomain.add("claim_id", "=",
                                                                array.getJSONObject(i).getInt("id"));

                                                        new OrdersDB(mContext).getOEInstance().PullFromServer(orderdomain);
                                                        new OrderItemDB(mContext).getOEInstance().PullFromServer(orderdomain);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return true;
                                            }
                                        });
                            }

                            List<Object> retailerId = new ArrayList<>();
                            retailerId.add(retailer_id);
                            RetailerProductRecommendationDB.DownloadRetailerProductRecommendation(mContext, retailerId);
                            OrdersService.DownloadOrdersForRetailers(context, retailerId);

                            if (ModulesConfig.IsInstalled("feature_demo_asset", mContext)) {
                                DemoAssetDB.downloadDemoAsset(context);
                            }

                            if (ModulesConfig.IsInstalled("feature_retailer_tasks", mContext)) {
                                List<Object> ids = new ArrayList<>();
                                ids.add(retailer_id);
                                TasksDB.downloadTaskLines(mContext, ids, false);
                            }

                            // Territory products need both modules installed and a positive
                            // territory_id. The full product list is then downloaded after them.
                            if ((ModulesConfig.IsInstalled("role_promoter", context) && ModulesConfig.IsInstalled("module_territory_product", mContext)) && territory_id > 0) {
                                List<Object> objects = new ArrayList<>();
                                objects.add(territory_id);
                                TerritoryProductDB.DownloadTerritoryProducts(getActivity(), objects);
                                ProductsDB.DownloadProductsInBatch(getActivity());
                            }

                            // params2 is built here but is only sent later, with the
                            // updateBeatRetailer call.
                            JSONObject params2 = new JSONObject();
                            params2.put("retailer_id", retailer_id);

                            if (ModulesConfig.IsInstalled("feature_retailer_kyc", getActivity()) || ModulesConfig.IsInstalled("feature_retailer_profiling", getActivity()) || ModulesConfig.IsInstalled("module_asset_management", getActivity())) {
                                ProfilingService.PerformSyncData(getActivity(), false);
                            }

                            // The pricelist is fetched only when the reloaded row carries a
                            // pricelist_id field.
                            if (retailerRow.hasField("pricelist_id")) {
                                PricelistDB.DownloadSingleRetailerPricelist(context, retailer_id);
                            }

                            if (ModulesConfig.IsInstalled("feature_retailer_target", context)) {
                                int periodId1 = JcPeriodDB.getMonthPeriodId(context);
                                List<Object> retailerIDs = new ArrayList<>();
                                retailerIDs.add(retailer_id);
                                TargetMasterDB.downloadPartnerTarget(context, retailerIDs, periodId1);
                            }


                            OdooSyncResponse syncResponse1 = new OdooSyncResponse();

                            syncResponse1 = new AppScope(mContext).getServerInstance().
                                    callCustomMethod("beat.plan.retailers", "updateBeatRetailer",
                                            params2, null, null, null, syncResponse1);
                            historyResult = syncResponse1.get().result.getString("success");

                            // A null "success" value leaves the local beat plan retailer rows
                            // untouched.
                            if (historyResult == null) {
                                Toast.makeText(mContext, "Failed to sync Beat plan retailer.", Toast.LENGTH_SHORT).show();
                            } else if (historyResult.equalsIgnoreCase("success")) {

                                // Local beat plan retailer rows are pushed first, then this
                                // retailer's rows are pulled, so pending local rows reach the
                                // server before the pulled copy is stored.
                                BeatPlanRetailerDB plandb = new BeatPlanRetailerDB(mContext);
                                plandb.getOEInstance().PushToServer(plandb.SelectForUpload());

                                ODomain domain1 = new ODomain();
                                domain1.add("retailer_id", "=", retailer_id);
                                new BeatPlanRetailerDB(context).getOEInstance().PullFromServer(domain1, true);
                            }

                            new ParentChildRelDB(mContext).PerformFullSync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return retailer_id;
        }

        @Override
        protected void onPostExecute(Integer id) {
            try {
                if (id != 0) {
                    LoadData(mainbundle);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailActionDialog", e.getMessage());
            }
            pd.dismiss();
            super.onPostExecute(id);
        }
    }

    /**
     * Builds the shelf list for this retailer from local gallery rows linked to activities of
     * action type 'Shelf'. It also sets the last-shelf label and shelfCompleted.
     */
    public class LoadShelf extends AsyncTask<String, Void, Cursor> {

        Context context;
        List<OEDataRow> itemlist;

        public LoadShelf(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<OEDataRow>();
        }

        @Override
        protected Cursor doInBackground(String... params) {

            // date(create_date) yields text such as 2024-03-05, and it is compared as a string.
            // starting_date must use the same yyyy-mm-dd form for the >= test to order correctly.
            // Rows are newest first.
            String query = "select bo.device_time, rpg.id, rpg.datas, rpg.name, rpg.create_date, rpg.store_fname, rpg.activity_id, rpg.visibility, rpg.after_datas, rpg.after_store_fname, rpg.after_visibility, bo.type_id, bo.mid as shelf_mid from res_partner_gallery as rpg inner join beat_orders as bo on bo.id = rpg.activity_id left join beat_activity_type as bat on bat.id = bo.type_id where rpg.partner_id = "
                    + retailer_id
                    + " AND date(rpg.create_date) >= '"
                    + starting_date
                    + "' and bat.action_type = 'Shelf' order by rpg.create_date desc";
            try {

                ShelfAnalysisDB shelfanalysis = new ShelfAnalysisDB(context);
                Cursor res = shelfanalysis.RawQuery(query);

                // The "add" placeholder is always at index 0, so real shelf rows start at index 1.
                // A "viewAll" placeholder is appended after them.
                OEDataRow newRow = new OEDataRow();
                newRow.put("type", "add");
                itemlist.add(newRow);

                List<OEColumn> cols = new ArrayList<OEColumn>();
                // Each column name matches a column or alias in the select, e.g. shelf_mid for
                // bo.mid. Renaming one side alone breaks the read for that field.
                cols.add(new OEColumn("device_time",
                        "Activity Date",
                        BaseFields.datetime()));
                cols.add(new OEColumn("id",
                        "id",
                        BaseFields.integer()));
                cols.add(new OEColumn("datas",
                        "datas",
                        BaseFields.blob()));
                cols.add(new OEColumn("name", "name",
                        BaseFields.varchar(50)));
                cols.add(new OEColumn("create_date", "create_date",
                        BaseFields.datetime()));
                cols.add(new OEColumn("store_fname", "store_fname",
                        BaseFields.varchar(75)));
                cols.add(new OEColumn("activity_id", "activity_id",
                        BaseFields.integer()));
                cols.add(new OEColumn("visibility",
                        "visibility",
                        BaseFields
                                .varchar(50)));
                cols.add(new OEColumn("after_datas", "after_datas",
                        BaseFields.blob()));
                cols.add(new OEColumn("after_store_fname", "after_store_fname",
                        BaseFields.varchar(75)));
                cols.add(new OEColumn("after_visibility", "after_visibility",
                        BaseFields.varchar(50)));
                cols.add(new OEColumn("type_id", "type_id",
                        BaseFields.integer()));
                cols.add(new OEColumn("shelf_mid", "mid",
                        BaseFields.varchar(50)));

                if (res.getCount() > 0) {
                    if (res.moveToFirst()) {

                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn col : cols) {
                                row.put(col.getName(), new BeatOrdersDB(context)
                                        .createRowData(col, res));
                            }
                            itemlist.add(row);

                        } while (res.moveToNext());

                    }
                }

                newRow = new OEDataRow();
                newRow.put("type", "viewAll");
                itemlist.add(newRow);

                res.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cursor is closed above, so null is returned. onPostExecute reads the filled
            // itemlist instead of its argument.
            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            try {

                mShelfAdapter.setData(getActivity(), itemlist,
                        retailer_id, 0, beatplanid, beatscheduleid, territory_id, "retailer");

                if (itemlist.size() > 1) {
                    // When shelf rows exist, index 1 is the newest one: index 0 is the "add"
                    // placeholder and the query sorts newest first.
                    lastShelfTime.setText(OEDate.getInterval(itemlist.get(1)
                            .getLocalDateTime("device_time"))
                            + " ago");

                    long finish = timeBetween(currentTime, itemlist.get(1)
                            .getLocalDateTime("device_time"));
                    // A gap of 23 marks the shelf as completed, while 24 or more clears it. The
                    // unit is whatever timeBetween returns.
                    if (finish >= 24L) {
                        shelfCompleted = false;
                    } else {
                        shelfCompleted = true;
                    }
                } else {
                    // The last-shelf label is hidden rather than set to empty text.
                    lastShelfTime.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Shelf", e.getMessage());
            }

        }

    }

    /**
     * Builds the tertiary order list for this retailer from the local tertiary_order table, with
     * the sync and error state of each order and its activity.
     */
    public class LoadTertiary extends AsyncTask<String, Void, Cursor> {

        Context context;
        List<OEDataRow> itemlist;

        public LoadTertiary(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<OEDataRow>();
        }

        @Override
        protected Cursor doInBackground(String... params) {

            String query = "";

            try {

                // The left join keeps orders that have no beat activity. Their activity_id,
                // device_time and activity status columns then come back null. Orders are listed
                // by date_order, newest first.
                query = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, bo.type_id as type_id, so.mid as mid, so.sync_status as sync_status, so.error_status as error\n" +
                        "                        , bo.sync_status as activity_sync_status, bo.error_status as activity_error from tertiary_order so left join beat_orders bo ON bo.id = so.activity_id\n" +
                        " where so.partner_id = " + retailer_id + " order by so.date_order desc";
                TertiaryOrdersDB activityDB = new TertiaryOrdersDB(context);
                Cursor res = activityDB.RawQuery(query);

                List<OEColumn> cols = new ArrayList<OEColumn>();

                // Each name here must match an alias in the select above. For example, error reads
                // so.error_status and activity_error reads bo.error_status.
                cols.add(new OEColumn("order_id",
                        "Order id",
                        BaseFields.integer()));
                cols.add(new OEColumn("device_time",
                        "Date",
                        BaseFields.datetime()));
                cols.add(new OEColumn("amount_total",
                        "Total Order Amount",
                        BaseFields.numeric()));

                cols.add(new OEColumn("mid", "order mid",
                        BaseFields.varchar(50)));
                cols.add(new OEColumn("sync_status", "Sync Status",
                        BaseFields.integer()));
                cols.add(new OEColumn("error", "Error",
                        BaseFields.text()));
                cols.add(new OEColumn("activity_error", "Activity Error",
                        BaseFields.text()));
                cols.add(new OEColumn("activity_sync_status", "Activity Sync Status",
                        BaseFields.integer()));
                cols.add(new OEColumn("activity_id", "Activity id",
                        BaseFields.integer()));
                // An empty row is placed at index 0 ahead of the order rows, and the adapter
                // receives it as the first item.
                itemlist.add(new OEDataRow());

                if (res.getCount() > 0) {
                    if (res.moveToFirst()) {

                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn col : cols) {
                                row.put(col.getName(), new BeatOrdersDB(context)
                                        .createRowData(col, res));
                            }
                            itemlist.add(row);

                        } while (res.moveToNext());

                    }
                }

                res.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            try {
                mTertiaryAdapter.setData(getActivity(), itemlist, retailer_id, 0, beatplanid,
                        beatscheduleid, territory_id, "retailer");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Shelf", e.getMessage());
            }

        }


    }

    private RequestAdapter mRequestAdapter;

    /**
     * Loads this retailer's product complaints created since starting_date, newest first.
     */
    public class LoadComplaints extends AsyncTask<String, Void, Cursor> {

        Context context;
        public LoadComplaints(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread. On any failure the exception is printed and null is returned.
         */
        protected Cursor doInBackground(String... arg0) {

            Cursor c = null;
            try {

                String card_content_complaint = "select id, create_date, comments, notes, status, store_fname, datas_fname from product_complaint " +
                        "where partner_id = " + retailer_id + " and create_date >= '" + starting_date + "' order by id desc";

                ProductComplaintDB _db = new ProductComplaintDB(context);
                c = _db.RawQuery(card_content_complaint);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return c;
        }

        /**
         * Runs on the UI thread, which is why the adapter and views are only touched here.
         */
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            try {

                List<OEDataRow> ITEMS = new ArrayList<>();
                List<OEColumn> columns = new ArrayList<>();
                // Set Columns
                columns.add(new OEColumn("id", "id", BaseFields.integer()));
                columns.add(new OEColumn("create_date", "Complaint Created Date", BaseFields.datetime()));
                columns.add(new OEColumn("comments", "Complaint Comments", BaseFields.varchar(256)));
                columns.add(new OEColumn("status", "Complaint Status", BaseFields.varchar(25)));
                columns.add(new OEColumn("notes", "Complaint Notes", BaseFields.varchar(256)));
                columns.add(new OEColumn("store_fname", "Server File Name", BaseFields.varchar(256)));
                columns.add(new OEColumn("datas_fname", "Local File Name", BaseFields.varchar(256)));

                cursor.getCount();
                // Index 0 is a blank row added ahead of the data, so real complaints start at
                // index 1 and size > 1 means at least one was found.
                ITEMS.add(new OEDataRow());

                if (cursor.moveToFirst()) {
                    do {

                        OEDataRow row = new OEDataRow();
                        for (OEColumn column : columns) {
                            row.put(column.getName(), new ProductComplaintDB(context).createRowData(column, cursor));
                        }

                        ITEMS.add(row);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }

                mComplaintAdapter.setData(context, ITEMS, retailer_id, beatscheduleid, beatplanid, territory_id);

                // Because of the descending id order, index 1 is the most recent complaint.
                if (ITEMS.size() > 1) {

                    lastCompalaintTime.setText(OEDate.getInterval(ITEMS.get(1).getLocalDateTime("create_date")) + " ago");
                    long differentHours = timeBetween(currentTime, ITEMS.get(1).getLocalDateTime("create_date"));
                    // The flag is true only when the latest complaint is under 24 by timeBetween.
                    // For example, 23 keeps it true and 24 clears it. If no complaint exists, the
                    // flag keeps its previous value.
                    complaintCompleted = !(differentHours >= 24);
                } else {
                    lastCompalaintTime.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Comp",ex.getMessage());
            }
        }

    }

    /**
     * Loads BTL activities since starting_date, newest first, and attaches an image to each where
     * one exists.
     */
    public class LoadBTL extends AsyncTask<String, Void, Cursor> {

        Context context;
        /**
         * Filled in doInBackground and read in onPostExecute. The returned cursor is not used for
         * display.
         */
        List<OEDataRow> itemlist;
        public LoadBTL(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
        }

        protected Cursor doInBackground(String... arg0) {

            Cursor c = null;
            try {

                // Collects the ids of every activity type whose action_type is 'BTL'.
                List<Integer> btl_types = new ArrayList<>();
                List<OEDataRow> types = new BeatActivityTypeDB(context).selectRaw("action_type = 'BTL'");
                for(OEDataRow t : types) {
                    btl_types.add(t.getInt("id"));
                }

                // List.toString gives "[3, 7]", and stripping the brackets leaves "3, 7" for the
                // IN clause.
                String card_content_activity = "select bat.name as type, bat.action_type, bo.comments, bo.device_time, bo.type_id, " +
                        "bo.id as activity_id, bo.mid from beat_orders as bo " +
                        "left join beat_activity_type as bat on bo.type_id = bat.id " +
                        "where bo.retailer_id = " + retailer_id + " AND bo.device_time >= '" + starting_date  + "' " +
                        "and bo.type_id  in ("+ btl_types.toString().replace("[","").replace("]","")+") " +
                        "order by bo.device_time desc";

                BeatOrdersDB _db = new BeatOrdersDB(context);
                c = _db.RawQuery(card_content_activity);

                List<OEColumn> columns = new ArrayList<>();
                // Set Columns
                columns.add(new OEColumn("type", "Activity Type", BaseFields.varchar(50)));
                columns.add(new OEColumn("action_type", "Action Type", BaseFields.varchar(50)));
                columns.add(new OEColumn("comments", "Activity Comments", BaseFields.varchar(256)));
                columns.add(new OEColumn("device_time", "Activity Date", BaseFields.datetime()));
                columns.add(new OEColumn("type_id", "Activity Type", BaseFields.integer()));
                columns.add(new OEColumn("activity_id", "Activity ID", BaseFields.integer()));
                columns.add(new OEColumn("mid", "Activity MID", BaseFields.varchar(50)));

                // Blank row at index 0, so activities start at index 1, the same layout the
                // complaint list uses.
                itemlist.add(new OEDataRow());
                c.getCount();

                if (c.moveToFirst()) {
                    do {
                        OEDataRow row = new OEDataRow();

                        // Index 5 is activity_id, the sixth selected column (type, action_type,
                        // comments, device_time, type_id, activity_id).
                        List<OEDataRow> _shelf_orders = new ShelfAnalysisDB(context).selectRaw("activity_id = " + c.getInt(5)); // get activity images by Beat Orders .ID

                        for (OEColumn column : columns) {
                            row.put(column.getName(), new BeatOrdersDB(context).createRowData(column, c));
                        }

                        // Only the first shelf analysis row is used, and only if it has a "datas"
                        // field.
                        if(_shelf_orders.size() > 0) {

                            if(_shelf_orders.get(0).hasField("datas")) {
                                row.put("image", _shelf_orders.get(0).getString("datas"));
                            }
                        }

                        itemlist.add(row);
                    } while (c.moveToNext());
                }
                if (c != null) {
                    c.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return c;
        }

        /**
         * The list is passed to the adapter even when it holds only the blank row.
         */
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            try {
                mActivityAdapter.setData(context,itemlist,retailer_id, beatplanid, beatscheduleid);
                // Index 1 is the latest activity because of the device_time desc order. The flag
                // is true when that activity is under 24 by timeBetween.
                if (itemlist.size() > 1) {
                    lastActivityTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("device_time")) + " ago");
                    long differentHours = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("device_time"));
                    activityCompleted = !(differentHours >= 24);
                } else {
                    lastActivityTime.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->BTL",ex.getMessage());
            }
        }

    }

    /**
     * Loads Demo activities with the product name and code of each, newest first.
     */
    public class LoadDemos extends AsyncTask<String, Void, List<OEDataRow>> {

        Context context;
        List<OEDataRow> itemlist;
        public LoadDemos(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
        }

        protected List<OEDataRow> doInBackground(String... arg0) {

            try {

                List<Integer> btl_types = new ArrayList<>();
                // Same type filter as the BTL task, but on action_type 'Demo'.
                List<OEDataRow> types = new BeatActivityTypeDB(context).selectRaw("action_type = 'Demo'");
                for(OEDataRow t : types) {
                    btl_types.add(t.getInt("id"));
                }

                String demoQuery = "select bat.name as type, bat.action_type, bo.comments, bo.device_time, bo.type_id, " +
                        "bo.id as activity_id, bo.mid, p.name as product_Name, p.default_code as default_code " +
                        "from beat_orders as bo " +
                        " left join beat_activity_type as bat on bo.type_id = bat.id " +
                        " left join product_product as p on bo.product_id = p.id" +
                        " where bo.retailer_id = " + retailer_id + " AND bo.device_time >= '" + starting_date  + "' " +
                        "and bo.type_id  in ("+ btl_types.toString().replace("[","").replace("]","")+") " +
                        "order by bo.device_time desc";

                BeatOrdersDB _db = new BeatOrdersDB(context);
                Cursor cursor = _db.RawQuery(demoQuery);

                List<OEColumn> columns = new ArrayList<>();
                // Set Columns
                columns.add(new OEColumn("type", "Activity Type", BaseFields.varchar(50)));
                columns.add(new OEColumn("action_type", "Action Type", BaseFields.varchar(50)));
                columns.add(new OEColumn("comments", "Activity Comments", BaseFields.varchar(256)));
                columns.add(new OEColumn("device_time", "Activity Date", BaseFields.datetime()));
                columns.add(new OEColumn("type_id", "Activity Type", BaseFields.integer()));
                columns.add(new OEColumn("activity_id", "Activity ID", BaseFields.integer()));
                columns.add(new OEColumn("mid", "Activity MID", BaseFields.varchar(50)));
                columns.add(new OEColumn("product_Name", "Product", BaseFields.varchar(50)));
                columns.add(new OEColumn("default_code", "default_code", BaseFields.varchar(50)));

                // Blank leading row. If the query throws, the list returned may hold just this
                // row.
                itemlist.add(new OEDataRow());

                if (cursor.moveToFirst()) {
                    do {

                        OEDataRow row = new OEDataRow();
                        for (OEColumn column : columns) {
                            row.put(column.getName(), new BeatOrdersDB(context).createRowData(column, cursor));
                        }

                        itemlist.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return itemlist;
        }

        /**
         * demoCompleted is set even when no demos were found.
         */
        protected void onPostExecute(List<OEDataRow> list) {
            super.onPostExecute(list);
            try {
                mDemoAdapter.setData(context, list);
                demoCompleted = true;
                // The list is shown, and the empty-state layout hidden, only when at least one
                // real demo follows the blank row. Otherwise the visibility is left unchanged.
                if(list.size() > 1) {
                    rvDemos.setVisibility(View.VISIBLE);
                    layoutNoDemo.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->DEMO",ex.getMessage());
            }
        }

    }

    /**
     * Loads this retailer's merchandise records for the current salesman, ordered by date
     * descending.
     */
    public class LoadMerchandise extends AsyncTask<String, Void, Cursor> {

        Context context;
        List<OEDataRow> itemlist;
        public LoadMerchandise(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
        }

        /**
         * Always returns null. The rows travel to onPostExecute through itemlist.
         */
        protected Cursor doInBackground(String... arg0) {

            Cursor c = null;
            try {

                // Blank row at index 0 ahead of the records.
                itemlist.add(new OEDataRow());
                itemlist.addAll(new MerchandiseMasterDB(mContext)
                        .selectRaw("partner_id = " + retailer_id + " and salesman_id = " + OEUser.current(mContext).getUserId(),
                                "order by date desc"));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return c;
        }

        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            try {
                mMerchandiseAdapter.setData(getActivity(), itemlist, retailer_id, beatplanid, beatscheduleid, territory_id, "retailer");
                // The last-time label and planogramCompleted are taken from action_time of the row
                // at index 1. The flag is true when that gap is under 24 by timeBetween.
                if (itemlist.size() > 1) {
                    lastMerchandiseTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("action_time")) + " ago");
                    long differentHours = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("action_time"));
                    planogramCompleted = !(differentHours >= 24);
                } else {
                    lastMerchandiseTime.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Shelf",ex.getMessage());
            }
        }

    }

    /**
     * Loads the advanced schemes for this retailer and territory into a horizontal list.
     */
    public class LoadSchemes extends AsyncTask<String, Void, String> {

        Context context;
        List<OEDataRow> itemlist;
        public LoadSchemes(Context context) {
            this.context = context;
            itemlist = new ArrayList<>();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... arg0) {
            String status = "";
            try {
                // The "schemeData" entry of the returned map is cast to a list of rows. If the
                // fetch throws, itemlist keeps its empty list from the constructor.
                itemlist = new SaleSchemeDB(context).FetchAdvancedSchemes(retailer_id, "S", "all", territory_id).get("schemeData");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            try {
                // This blank row is appended after the fetched schemes, not placed in front of
                // them.
                itemlist.add(new OEDataRow());
                if(itemlist.size() > 0) {
                    mSchemesAdapter.setData(getActivity(), itemlist);
                    rvSchemes.setAdapter(mSchemesAdapter);
                    rvSchemes.setHasFixedSize(true);
                    rvSchemes.setNestedScrollingEnabled(false);
                    // Horizontal and not reversed, so schemes scroll sideways in fetch order.
                    mSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    rvSchemes.setLayoutManager(mSchmesLayoutManager);

                } else {
                    layoutNoSchemes.setVisibility(View.VISIBLE);
                    layoutScheme.setVisibility(View.GONE);
                }
                schemeCompleted = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Scheme",ex.getMessage());
            }
        }

    }

    /**
     * Loads multi-bill schemes for this retailer into a second horizontal list.
     */
    public class LoadMultiBillSchemes extends AsyncTask<String, Void, String> {

        Context context;
        List<OEDataRow> itemlist;
        public LoadMultiBillSchemes(Context context) {
            this.context = context;
            itemlist = new ArrayList<>();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... arg0) {
            String status = "";
            try {
                SaleSchemeDB db = new SaleSchemeDB(context);
                itemlist = db.FetchMultiBillSchemes(retailer_id, "S");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            try {
                // With no multi-bill schemes, the empty-state layout is shown and the scheme
                // layout is hidden.
                if(itemlist.size() > 0) {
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
                // Shares schemeCompleted with LoadSchemes, so whichever task finishes last sets
                // it, and both set it to true.
                schemeCompleted = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Scheme",ex.getMessage());
            }
        }

    }

    /**
     * Loads outlet change requests for this retailer, newest req_date first.
     */
    public class LoadRequests extends AsyncTask<String, Void, List<OEDataRow>> {

        Context context;
        public LoadRequests(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected List<OEDataRow> doInBackground(String... arg0) {

            List<OEDataRow> ITEMS = new ArrayList<>();
            // The blank row at index 0 is added outside the try, so it is present even when the
            // query fails.
            ITEMS.add(new OEDataRow());

            try {

                ITEMS.addAll(new OutletChangeRequestDB(context).selectRaw("outlet_id = " + retailer_id, "order by req_date desc"));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return ITEMS;
        }

        /**
         * notifyDataSetChanged redraws the list after setData replaces the rows.
         */
        protected void onPostExecute(List<OEDataRow> items) {
            super.onPostExecute(items);

            try {

                mRequestAdapter.setData(context, items, retailer_id);
                mRequestAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Comp",ex.getMessage());
            }
        }

    }

    private LinearLayout layoutStocks;

    public class LoadStocks extends AsyncTask<String, Void, Cursor> {

        Context context;

        public LoadStocks(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(String... not_required) {
            Cursor c = null;
            // Sorting by stock_date descending makes the first row the newest, which the summary
            // below relies on. The date filter compares text, so starting_date must be in the same
            // yyyy-MM-dd form that strftime produces.
            String qry = "select pp.default_code, ps.quantity, pu.name as uom, ps.stock_date from product_product as pp left join retailer_product_stock as ps on ps.product_id = pp.id left join product_uom as pu on ps.uom_id = pu.id where ps.retailer_id = " + retailer_id + " and " +
                    "strftime('%Y-%m-%d',ps.stock_date) >= '" + starting_date + "' order by ps.stock_date desc";
            try {
                c = new ProductsDB(context).RawQuery(qry);
            } catch (Exception er) {
                er.printStackTrace();
            }
            return c;
        }

        @Override
        protected void onPostExecute(Cursor c) {
            super.onPostExecute(c);
            try {
                List<OEDataRow> stocks = new ArrayList<OEDataRow>();
                List<OEColumn> viewcolums = new ArrayList<OEColumn>();
                viewcolums.add(new OEColumn("default_code", "Product Code", BaseFields.varchar(25)));
                viewcolums.add(new OEColumn("quantity", "Product Quantity", BaseFields.numeric()));
                viewcolums.add(new OEColumn("uom", "Product UOM", BaseFields.varchar(25)));
                viewcolums.add(new OEColumn("stock_date", "Product Stock Date", BaseFields.varchar(25)));
                // When the cursor has no rows, the stock and no-stock layouts keep whatever
                // visibility they already had.
                if (c.getCount() > 0) {
                    layoutNoStocks.setVisibility(View.GONE);
                    layoutStocks.setVisibility(View.VISIBLE);
                    if (c.moveToFirst()) {
                        do {
                            OEDataRow row = new OEDataRow();
                            // data corresponding to product
                            for (OEColumn col : viewcolums) {
                                Object data = new RetailerProductStockDB(context).createRowData(col, c);
                                row.put(col.getName(), data);
                            }
                            stocks.add(row);
                        }
                        while (c.moveToNext());
                    }
                    if (c != null)
                        c.close();
                    // The first row is the most recent entry because of the query's sort order.
                    if (stocks.size() > 0) {
                        String day = OEDate.getInterval(stocks.get(0).getLocalDateTime("stock_date"));
                        lastStockTime.setText(day + " ago");
                        // The newest stock entry counts as this visit's stock if it is under 20 of
                        // these units older than currentTime. For example, stock at 10:05 and
                        // currentTime 10:20 give 15, so stockCompleted is true.
                        long minute = timeBetween(currentTime, stocks.get(0).getLocalDateTime("stock_date"));
                        if (minute < 20)
                            stockCompleted = true;
                        else
                            stockCompleted = false;
                    } else
                        lastStockTime.setVisibility(View.GONE);
                }
            } catch (Exception er) {
                er.printStackTrace();
                Log.e("RetailerDialog->Stocks", er.getMessage());
            }
        }
    }

    public class RequestRetailerRemoval extends AsyncTask<Void, Void, String> {

        private final String reseaon;

        Context mContext;
        ProgressDialog pd;
        /**
         * The default message is shown unless doInBackground replaces it with a more specific
         * reason before returning "failed".
         */
        String Error = "Failed to remove retailer, Contact support team.";

        public RequestRetailerRemoval(Context context, String reason) {
            mContext = context;
            reseaon = reason;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(mContext);
            pd.setTitle("Retailer Removal");
            pd.setMessage("Requesting Retailer Removal . . . ");
            pd.setCancelable(true);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                OEValues row = new OEValues();
                List<OEDataRow> records = new ArrayList<OEDataRow>();
                BeatPlanRetailerDB db = new BeatPlanRetailerDB(getActivity());
                // With the approval module installed, rows are marked with mid "unlink" instead of
                // remove=true. The comment is stored either way.
                if (ModulesConfig.IsInstalled("feature_beat_retailer_remove_approve", getActivity())){
                    row.put("mid", "unlink");
                }else {
                    row.put("remove", true);
                }
                row.put("comment", reseaon);
                if (reseaon.equalsIgnoreCase("Shop closed")) {
                    // "Shop closed" matches the retailer's rows in every beat plan, so the
                    // retailer leaves all beats, not just this one.
                    records = db.select("retailer_id = ?", new String[]{retailerRow.getInt("id") + ""});
                } else if (reseaon.equalsIgnoreCase("Not in this beat")) {
                    float latitude = 0;
                    float longitude = 0;
                    if (retailerRow.getFloat("partner_longitude") != 0 || retailerRow.getFloat("partner_latitude") != 0) {
                        latitude = Float.parseFloat(retailerRow.getFloat("partner_latitude").toString());
                        longitude = Float.parseFloat(retailerRow.getFloat("partner_longitude").toString());
                    }

                    // "Not in this beat" needs a location, that is a non-zero coordinate. Otherwise it
                    // returns "failed" with a location message and no row is changed.
                    if (latitude != 0 || longitude != 0) {
                        records = db.select("retailer_id = ? and beat_plan_id = ? ", new String[]{retailerRow.getInt("id") + "", beatplanid + ""});
                    }else{
                        Error = "Kindly set retailer location before removing from this beat ...";
                        return "failed";
                    }
                } else {
                    // Any reason other than the two named ones updates only the first matching row
                    // for this retailer and beat plan.
                    records = db.select("retailer_id = ? and beat_plan_id = ? ", new String[]{retailerRow.getInt("id") + "", beatplanid + ""}).subList(0, 1);
                }

                if (records.size() > 0) {
                    for (OEDataRow rec : records) {
                        db.update(row, rec.getInt("id"));
                    }
                    // One "Remove" activity is logged per request, however many rows were updated.
                    BeatOrdersDB beat = new BeatOrdersDB(getActivity());
                    beat.CreateBeatActivity("Remove", retailerRow.getInt("id"), beatplanid, beatscheduleid, "CRUD", unscheduled_visit, activeVisitID);
                    try {
                        // A failed upload still counts as a successful removal.
                        RetailerService.PerformUpload(mContext);
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }else{
                    Error = "Failed to find any beat retailers to remove ...";
                    return "failed";
                }
                return "success";
            } catch (Exception er) {
                er.printStackTrace();
                aLog.error(er);
                return "failed";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            // Only the exact status "success", in any letter case, closes the screen. Every other
            // status shows the warning dialog with the current message.
            if (status.equalsIgnoreCase("success")) {
                Toast.makeText(getActivity(), "Retailer Removed Successfully", Toast.LENGTH_LONG).show();
                scope.main().onBackPressed();
            } else {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Remove Retailer Alert")
                        .setContentText(Error)
                        .show();
            }
            // The progress dialog is dismissed after the result is shown, whether the removal
            // succeeded or failed.
            if (pd != null) {
                pd.dismiss();
            }
            super.onPostExecute(status);

        }
    }

    //endregion
}
