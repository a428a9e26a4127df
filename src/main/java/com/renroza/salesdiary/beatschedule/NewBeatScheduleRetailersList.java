/*
 * Shows one beat plan's retailers for one beat schedule as pager tabs (all, nearby, not visited or
 * must visit, ordered, zero sales, planned visits) under a header of target, achievement, line
 * counts and a productivity bar. onCreate reads the plan and schedule ids from the arguments;
 * onCreateView binds the views and flags, then posts SyncScheduleData when online or RefreshPage
 * when offline. RefreshPage rewrites per-retailer order counters, rebuilds the tabs and pager, and
 * through loadViewPagerAdapter calls LoadBeatRetailersOnUiThread, which runs
 * selectRetailersInSequence and fills the tab fragments' static adapters. Ids, counters, tab
 * indexes and the main views are static, so they are shared across instances and with the static
 * query.
 */
package com.renroza.salesdiary.beatschedule;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.deliveryplan.BeatClosingSummary;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.homedashboard.ScheduleFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.mapping.TrackmapView;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.products.ProductMapDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.visits.VisitsDB;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Relies on BaseFragment for scope, mContext, db(), PerformAsyncTask and the floating menu helpers
 * (AddMenuButton, initMenuFragment, closeMenuFragment), none of which are declared here.
 */
public class NewBeatScheduleRetailersList extends BaseFragment {

    /**
     * Receives the exceptions caught in lifecycle setup, menu actions and sync steps; many other
     * failures here only print a stack trace and show a toast.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger(NewBeatScheduleRetailersList.class);

    /**
     * Root view inflated in onCreateView. Because it is static, the view of the most recently
     * created instance is the one every method and posted runnable here looks views up in.
     */
    static View viewmain;
    /**
     * Pager holding the tab fragments; its adapter is replaced on every loadViewPagerAdapter call.
     */
    static ViewPager retailer_viewpager;
    /**
     * Tab row linked to the pager in initTabs; tab labels are written with counts in the runnable
     * posted by LoadBeatRetailersOnUiThread.
     */
    public static TabLayout retailer_tabs;
    public static AppBarLayout appbar_layout;
    /**
     * Assigned from the module flag in onCreateView and read by the static
     * selectRetailersInSequence, so it has to be set before that query runs; while false the
     * nearby list stays empty and no Near By tab is added.
     */
    public static boolean feature_retailers_nearby = false;
    public static CollapsingToolbarLayout collapsing_toolbar;
    /**
     * Rewritten on every selectRetailersInSequence call; the tab-labelling code later reads it to
     * choose between the "Must Visit" label and the not-visited label.
     */
    public static boolean feature_show_must_visit = false;
    /**
     * beatscheduleid is static so the static retailer query can splice it into its order and
     * no-sale joins; greencall_count is reset and recounted on every retailer load and shown in
     * the green call box.
     */
    static int beatscheduleid = 0, greencall_count = 0;
    /**
     * Default shared preferences; holds the "RetailerSequenceOrder" direction that the retailer
     * query appends to its ORDER BY.
     */
    static SharedPreferences settings = null;

    /**
     * Position of the All tab, which loadViewPagerAdapter always adds first.
     */
    public static int all_tab_index = 0;
    /**
     * Position the Near By tab takes when the nearby feature adds it right after All.
     */
    public static int Near_By_tab_index = 1;

    /**
     * Defaults assume there is no Near By tab; when it is present, LoadBeatRetailersOnUiThread
     * moves these four to 2, 3, 4 and 5 so the labels land on the right tabs.
     */
    public static int not_visit_tab_index = 1;
    public static int Ordered_tab_index = 2;
    public static int Zero_Sales_tab_index = 3;
    public static int meetings_tab_index = 4;

    /**
     * Recycler for search results; clicking it also opens the off-screen search layout.
     */
    RecyclerView rvRetailerFilter;
    LinearLayoutManager mRetailerLayoutManager;

    /**
     * current_item comes from the "currentitem" argument and defaults to 1; beatplanid and
     * territory_id are read from the arguments in onCreate and passed to every adapter, sync and
     * child screen.
     */
    int current_item = 1, beatplanid = 0, territory_id = 0;
    /**
     * retailer_ids is the comma-joined id list from getRetailersIds used in the UPDATE's IN
     * clause; beat_name is the toolbar title; beatscheduledate is the raw "beat_date" argument
     * parsed by Edit Schedule.
     */
    String retailer_ids = "", beat_name = "", beatscheduledate = "";
    /**
     * mOriginalDataList is the last "all" list loaded and is the only source FilterData searches;
     * mFilteredDataList holds the current search matches.
     */
    List<OEDataRow> mFilteredDataList = new ArrayList<>(), mOriginalDataList = new ArrayList<>();
    Context context;
    /**
     * Fragment arguments; the same Bundle is also handed to every tab fragment as its own
     * arguments.
     */
    Bundle bundle;
    private TextView tvSkuText, tvAvgBillText;

    private TextView tvTarget, tvTargetText, tvAchievement, tvAchievementText, tvYetToAchieve, tvYetToAchieveText;
    private TextView tvAvgSKU, tvAvgBill, tvUniqueLine, tvTotalLine, tvUniqueLineText, tvTotalLineText;
    private TextView tvProductivityPercentage, tvProductiveCallText;
    private TextView tvOrders, tvNotvisited, tvZeroSales;
    private TextView tvGreenCall, tvRetailerText;
    private RoundCornerProgressBar progressPC;

    int userid = 0;

    LinearLayout tls_layout, uls_layout, targetLayout, billValueLayout;
    LinearLayout layout_add_retailer, layout_green_call;
    LinearLayout layoutPC;
    /**
     * Module flags read once in onCreateView; they decide which header blocks are hidden, which
     * tabs are built and how the header progress is computed.
     */
    boolean show_total_lines, show_greencall, no_sales, module_visits, feature_hide_schedule_target;

    /**
     * Keeps the missing-retailer warning to one showing per fragment instance, even though
     * RefreshPage runs many times.
     */
    private boolean missingRetailersShown = false;

    /**
     * When on, the app bar is hidden, the Orders tab is left out and the productivity figures are
     * never loaded.
     */
    private boolean feature_hide_manager_sales = false;
    /**
     * Column names FilterData matches against; set each time the search layout opens.
     */
    List<String> search_filters;

    /**
     * Kept as a thin entry point; it forwards all arguments unchanged to StartNewRetailerFragment.
     */
    public static void AddNewRetailerToBeatPlan(Context context, int beat_plan_id, int beat_schedule_id, boolean landmark) {
        StartNewRetailerFragment(context, beat_plan_id, beat_schedule_id, landmark);
    }

    /**
     * Opens the new-retailer location picker as a child fragment, seeded with zero coordinates,
     * and passes the same plan and schedule ids in its arguments with the landmark flag. A new
     * AppScope is built over the given context to reach the main activity.
     */
    public static void StartNewRetailerFragment(Context context, int beat_plan_id, int beat_schedule_id, boolean landmark) {
        Fragment fragment = new NewRetailerLocationPicker(beat_plan_id, beat_schedule_id, 0.0, 0.0);
        Bundle args = new Bundle();
        args.putInt("beat_plan_id", beat_plan_id);
        args.putInt("beat_schedule_id", beat_schedule_id);
        args.putBoolean("landmark", landmark);
        AppScope mScope = new AppScope(context);
        mScope.main().startChildFragment(fragment, args, true);
    }

    /**
     * Runs one raw SQL query over the plan's beat_plan_retailer rows, turns each cursor row into
     * an OEDataRow through displayCols, derives visit_status, and files the rows under "all",
     * "not_visited", "ordered", "no_order" and "nearby". A failure inside the try is printed and
     * the lists gathered so far are returned. As side effects it rewrites feature_show_must_visit,
     * greencall_count and settings, and it reads the static beatscheduleid, so that id must
     * already be set.
     */
    public static HashMap<String, List<OEDataRow>> selectRetailersInSequence(Context context, int beat_plan_id) {
        List<OEDataRow> all = new ArrayList();
        List<OEDataRow> ordered = new ArrayList();
        List<OEDataRow> no_sales = new ArrayList();
        List<OEDataRow> near_by = new ArrayList();
        boolean feature_retailer_visit_frequency_func;

        // Stored statically, because the tab-labelling code later picks the "Must Visit" title
        // from it.
        feature_show_must_visit = ModulesConfig.IsInstalled("feature_show_must_visit", context);
        feature_retailer_visit_frequency_func = ModulesConfig.IsInstalled("feature_retailer_visit_frequency", context);
        ModulesConfig.IsInstalled("feature_order_delivery", context);
        ModulesConfig.IsInstalled("feature_new_po_delivery", context);
        // Builds the current month's bounds: cal is moved to day 1, and firstDayOfMonth, despite
        // its name, is set to the month's last day. For a 30-day month startDate is day 1 and
        // endDate is day 30, formatted with OEDate.androidFormat for the check-in count join.
        Calendar cal = Calendar.getInstance();
        Calendar firstDayOfMonth = Calendar.getInstance();
        cal.add(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 1);
        firstDayOfMonth.setTime(cal.getTime());
        firstDayOfMonth.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
        String datetimeFormat = OEDate.androidFormat;
        SimpleDateFormat sdf = new SimpleDateFormat(datetimeFormat);
        String startDate = sdf.format(cal.getTime());
        datetimeFormat = OEDate.androidFormat;
        sdf = new SimpleDateFormat(datetimeFormat);
        String endDate = sdf.format(firstDayOfMonth.getTime());
        List<OEDataRow> not_visited = new ArrayList();
        try {
            // Empty unless a must-visit or visit-frequency feature is on; the list is later
            // searched with contains() on each retailer's integer id.
            List<?> must_visit_retailers = new ArrayList<>();
            if (feature_show_must_visit || feature_retailer_visit_frequency_func) {
                must_visit_retailers = ScheduleFragment.beatMustVisitCount(context, beat_plan_id);
            }

            // Reset here so the count covers only this pass over the rows; it is incremented only
            // for ordered rows marked as green calls.
            greencall_count = 0;
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            // Stored with surrounding spaces (" ASC " or " DESC ") because it is pasted straight
            // after "order by bpr.sequence".
            String sortOrder = settings.getString("RetailerSequenceOrder", " ASC ");
            // The first application row supplies the zero-sale threshold used in the zsd join
            // below.
            ApplicationDB application = new ApplicationDB(context);
            List<OEDataRow> appCenter = application.select();
            // The select list mixes beat-plan-retailer fields (visit config, sequence, abv, als),
            // retailer fields (order_taken, order_count, noorder_taken written earlier by
            // updateBeatRetailerDetails), the derived last order and zero-sale values, and this
            // month's target row.
            String query = "select  bpr.partner_type, rpt.name as retailer_type,bpr.visit_type, bpr.visit_config, bpr.comment,zsd.zerosale_days as zero_sales,lod.last_order_date,bpr.visit_frequency,bpr.order_frequency,G.green_call,ZS.zs_reason,r.payment_mode, r.code, r.id, r.street, r.street2, r.zip, r.mid, r.sync_status, r.create_time, " +
                    " r.is_landmark, r.error_status, r.attribute_json, r.name,r.order_taken,r.order_count,r.pending_delivery, " +
                    " r.noorder_taken, r.class_type, r.mobile, r.target, r.partner_latitude, r.partner_longitude, " +
                    " r.area_id,r.zone_id,bpr.weekly_indicator, bpr.comment,bpr.class_auto, bpr.sequence,bpr.mid as unlink, bpr.id as bpr_id, bpr.remove, bpr.abv, bpr.als, " +
                    " pt.name as program_type, r.status, r.otp_verified,r.is_verified, r.otp, r.avg_business, r.key_outlet, r.active, bpr.last_successful_checkin,tm.target as retailer_monthly_target,tm.achievement as retailer_monthly_achievement from beat_plan_retailer bpr  ";
            // lod chooses, per beat_plan_retailer row, the later of the latest non-cancelled sale
            // order date for this plan and the stored bpr.last_order_date; when only one exists,
            // that one is taken, and the literal string 'null' is treated as missing. zsd repeats
            // this with the retailer's create_date as fallback and flags 'true' when more days
            // have passed than the threshold: zero_sale_days when configured above 0, else 90.
            // With 90, an order 120 days ago gives 'true' and 30 days ago gives 'false'; a null
            // date also falls into the 'true' branch.
            query += " LEFT JOIN   ( \n" +
                    " select bpr.id,   CASE   " +
                    " WHEN (so.date_order is not 'null' and so.date_order is not NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)     " +
                    " THEN so.date_order   " +
                    "WHEN (so.date_order is 'null' or so.date_order is null) and (bpr.last_order_date is not 'null' and bpr.last_order_date is not null) is not null   " +
                    " THEN bpr.last_order_date  " +
                    "WHEN (julianday(so.date_order) > julianday(bpr.last_order_date))     " +
                    "THEN so.date_order   " +
                    "WHEN (julianday(bpr.last_order_date) > julianday(so.date_order))     " +
                    "THEN bpr.last_order_date   " +
                    "ELSE bpr.last_order_date    " +
                    "END  as last_order_date  from beat_plan_retailer bpr  " +
                    "left join res_retailer rr  " +
                    "ON rr.id = bpr.retailer_id   " +
                    "left join   " +
                    "(select partner_id, max(date_order) as date_order " +
                    "from sale_order f where f.state != 'cancel' and f.order_type = 'sale' and beat_plan_id = " + beat_plan_id + " group by partner_id)  " +
                    "so on so.partner_id = rr.id " +
                    "where bpr.beat_plan_id =  " + beat_plan_id + " group by rr.id  )" +
                    " lod ON lod.id = bpr.id                           " +
                    "LEFT JOIN (select id," +
                    "case when ((julianday('now') - julianday(lod)) > "
                    + ((appCenter.size() > 0 && appCenter.get(0).hasField("zero_sale_days") && appCenter.get(0).getInt("zero_sale_days") > 0
                    ? appCenter.get(0).getInt("zero_sale_days") : 90)) + ") ==0  then 'false' else 'true' end as zerosale_days from   " +
                    " ( select bpr.id, so.date_order,bpr.last_order_date,rr.create_date,   " +
                    " CASE   " +
                    "WHEN (so.date_order is 'null' or so.date_order is NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)   " +
                    "     THEN rr.create_date   WHEN (so.date_order is not 'null' and so.date_order is not NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)    " +
                    " THEN so.date_order   WHEN (so.date_order is 'null' or so.date_order is null) and (bpr.last_order_date is not 'null' and bpr.last_order_date is not null) is not null   " +
                    " THEN bpr.last_order_date    WHEN (julianday(so.date_order) > julianday(bpr.last_order_date))   " +
                    "THEN so.date_order    WHEN (julianday(bpr.last_order_date) > julianday(so.date_order))    " +
                    "THEN bpr.last_order_date    WHEN (julianday(so.date_order) = julianday(bpr.last_order_date))   " +
                    "THEN so.date_order  ELSE rr.create_date  END  as lod  from beat_plan_retailer bpr   " +
                    " left join res_retailer rr  ON rr.id = bpr.retailer_id" +
                    " left join   " +
                    "(select partner_id, max(date_order) as date_order from sale_order where state != 'cancel' and order_type = 'sale'" +
                    " and beat_plan_id = " + beat_plan_id + "   group by partner_id) so on so.partner_id = rr.id" +
                    " where bpr.beat_plan_id =  " + beat_plan_id + " group by bpr.id )) zsd ON zsd.id = bpr.id  ";
            // target_master is joined for this month's period. G takes MAX(green_call) per partner
            // over this schedule's sale orders, and ZS takes MAX(bat.name) per retailer over this
            // schedule's beat orders; both depend on the static beatscheduleid.
            query += "LEFT OUTER JOIN res_retailer r on r.id=bpr.retailer_id  " +
                    "LEFT JOIN target_master tm on tm.partner_id=bpr.retailer_id and period_id = " + JcPeriodDB.getMonthPeriodId(context) + " "
                    + " LEFT JOIN     (SELECT distinct partner_id,count(id) as order_count, MAX(green_call) as green_call" +
                    "     FROM sale_order where schedule_id= " + beatscheduleid + " group by partner_id )G ON G.partner_id = r.id " +
                    "  LEFT JOIN     (" +
                    "      select distinct bo.retailer_id,MAX(bat.name) as zs_reason " +
                    "  from beat_orders bo  " +
                    "  left join beat_activity_type bat on bo.type_id = bat.id  " +
                    "  where bo.beat_schedule_id= " + beatscheduleid + " " +
                    " group by bo.retailer_id order by bo.device_time DESC   ) ZS on ZS.retailer_id = r.id ";

            // The WHERE keeps only this plan's rows whose retailer has a name locally; rows with
            // no matching res_retailer are dropped here, and PerformBeatRetailerCountCheck counts
            // exactly those.
            query += "   LEFT OUTER JOIN program_type pt on pt.id = r.program_type  " +
                    "   LEFT JOIN res_partner_type rpt on rpt.id = r.retailer_type " +
                    "    left join (select bo.retailer_id, count(id) as visit_count from beat_orders bo " +
                    " where bo.status = 1 and  strftime('%Y-%m-%d',bo.device_time) >= '" + startDate + "' " +
                    "and strftime('%Y-%m-%d',bo.device_time) <= '" + endDate + "' " +
                    "and type_id in (select id from beat_activity_type where name = 'Check In') group by bo.retailer_id) vc on vc.retailer_id = r.id " +
                    " where bpr.beat_plan_id = " + beat_plan_id + " AND r.name is not null ";

            // Row order follows the stored sequence in the direction ToggleRetailerSequence last
            // saved, and every list built below keeps that order.
            query += " order by bpr.sequence " + sortOrder;


            // Each entry names a cursor column to read and the field type createRowData converts
            // it with; zone and area come back as many-to-one records. Where a name appears twice,
            // the later put overwrites the same key in the row.
            List<OEColumn> displayCols = new ArrayList<>();
            displayCols.add(new OEColumn("id", "id", BaseFields.integer()));
            displayCols.add(new OEColumn("mid", "Mobile id", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("code", "Code", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
            displayCols.add(new OEColumn("create_time", "Create Time", BaseFields.datetime()));
            displayCols.add(new OEColumn("error_status", "Error", BaseFields.text()));
            displayCols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("order_taken", "Orders Taken", BaseFields.varchar(25)));
            displayCols.add(new OEColumn("order_count", "Orders Taken", BaseFields.varchar(25)));
            displayCols.add(new OEColumn("pending_delivery", "Pending Delivery", BaseFields.varchar(25)));
            displayCols.add(new OEColumn("noorder_taken", "No-Orders Taken", BaseFields.integer()));
            displayCols.add(new OEColumn("is_landmark", "Is Landmark", BaseFields.bool(false)));
            displayCols.add(new OEColumn("class_type", "Class", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("class_auto", "Class", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("mobile", "Mobile", BaseFields.phone()));
            displayCols.add(new OEColumn("target", "Target", BaseFields.integer()));
            displayCols.add(new OEColumn("partner_latitude", "Latitude", BaseFields.location()));
            displayCols.add(new OEColumn("partner_longitude", "Longitude", BaseFields.location()));
            displayCols.add(new OEColumn("target", "Target", BaseFields.integer()));
            displayCols.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
            displayCols.add(new OEColumn("street", "Street", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("street2", "Street 2", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("zip", "Zip", BaseFields.zipcode()));
            displayCols.add(new OEColumn("unlink", "unlink", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("comment", "comment", BaseFields.varchar(30)));
            displayCols.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(context), "", "area_id")));
            displayCols.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(context), "zone_id", "")));
            displayCols.add(new OEColumn("bpr_id", "bprid", BaseFields.integer()));
            displayCols.add(new OEColumn("remove", "remove", BaseFields.bool(false)));
            displayCols.add(new OEColumn("weekly_indicator", "weekly_indicator", BaseFields.varchar(10)));
            displayCols.add(new OEColumn("abv", "average bill value", BaseFields.numeric()));
            displayCols.add(new OEColumn("als", "average line sold", BaseFields.numeric()));
            displayCols.add(new OEColumn("program_type", "Program Type", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("payment_mode", "Payment Mode", BaseFields.varchar(50)));

            displayCols.add(new OEColumn("status", "Status", BaseFields.varchar(50)));
            displayCols.add(new OEColumn("otp", "otp", BaseFields.varchar(50)));

            displayCols.add(new OEColumn("otp_verified", "otp_verified", BaseFields.bool()));
            displayCols.add(new OEColumn("is_verified", "is_verified", BaseFields.bool()));
            displayCols.add(new OEColumn("key_outlet", "key_outlet", BaseFields.bool()));
            displayCols.add(new OEColumn("avg_business", "avg_business", BaseFields.integer()));
            displayCols.add(new OEColumn("last_order_date", "last_order_date", BaseFields.integer()));
            displayCols.add(new OEColumn("order_frequency", "order_frequency", BaseFields.integer()));
            displayCols.add(new OEColumn("visit_frequency", "order_frequency", BaseFields.integer()));
            displayCols.add(new OEColumn("retailer_monthly_achievement", "retailer_monthly_achievement", BaseFields.integer()));
            displayCols.add(new OEColumn("retailer_monthly_target", "retailer_monthly_target", BaseFields.integer()));
            displayCols.add(new OEColumn("zero_sales", "zero_sales", BaseFields.bool()));
            displayCols.add(new OEColumn("zs_reason", "zs_reason", BaseFields.varchar(80)));
            displayCols.add(new OEColumn("green_call", "green_call", BaseFields.bool()));
            displayCols.add(new OEColumn("retailer_type", "retailer_type", BaseFields.varchar(80)));
            displayCols.add(new OEColumn("visit_type", "Visit Type", BaseFields.varchar(80)));
            displayCols.add(new OEColumn("visit_config", "visit config", BaseFields.varchar(200)));
            displayCols.add(new OEColumn("comment", "comment", BaseFields.varchar(80)));
            displayCols.add(new OEColumn("active", "active", BaseFields.bool()));
            displayCols.add(new OEColumn("attribute_json", "attribute_json", BaseFields.json()));
            displayCols.add(new OEColumn("partner_type", "partner type", BaseFields.varchar(80)));
            displayCols.add(new OEColumn("last_successful_checkin", "Last Successful Check in", BaseFields.datetime()));

            BeatScheduleDB db = new BeatScheduleDB(context);
            // Runs through BeatScheduleDB's raw query; the cursor is read in one pass and closed
            // after the loop.
            Cursor cursor = db.RawQuery(query);


            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : displayCols) {
                        row.put(col.getName(), db.createRowData(col, cursor));
                    }

                    // Every row starts flagged as an unscheduled visit when either must-visit
                    // feature is on; only must-visit rows have the flag cleared further down.
                    if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", context)
                            || feature_show_must_visit) {
                        row.put("unscheduled_visit", true);
                    } else {
                        row.put("unscheduled_visit", false);
                    }

                    // Order count wins over no-order count: a retailer with both an order and a
                    // no-sale activity in this schedule is classed as "Ordered". Rows with neither
                    // keep the configured not-visited label.
                    String visit_status = LabelConfigModel.SecondaryNotVisited;
                    String activity_name = "";
                    Boolean green_call = false;

                    if (row.hasField("order_count") && row.getInt("order_count") > 0) {
                        visit_status = "Ordered";
                        // Green calls are counted only when the feature is installed and the row
                        // is ordered; the row's green_call is then overwritten with this computed
                        // Boolean, so every other row carries false.
                        if (ModulesConfig.IsInstalled("feature_greencall", context)) {
                            if (row.getBoolean("green_call")) {
                                greencall_count++;
                                green_call = true;
                            }
                        }
                    } else if (row.hasField("noorder_taken") && row.getInt("noorder_taken") > 0) {
                        visit_status = "Zero Sales";
                        // A reason of "order" in any case, or no reason at all, is shown as "No
                        // Sale"; any other activity name is shown as it is.
                        if (row.hasField("zs_reason")) {
                            activity_name = row.getString("zs_reason").equalsIgnoreCase("order") ? "No Sale"
                                    : row.getString("zs_reason");
                        } else {
                            activity_name = "No Sale";
                        }
                    }
                    row.put("visit_status", visit_status);
                    row.put("activity_name", activity_name);
                    row.put("green_call", green_call);

                    // Every row reaches the "all" list, including inactive and suspended ones that
                    // are skipped from not-visited below.
                    all.add(row);

                    if (row.getString("visit_status").equals("Ordered")) {
                        ordered.add(row);
                    } else if (row.getString("visit_status").equals("Zero Sales")) {
                        no_sales.add(row);
                    } else {
                        // Without the must-visit features every remaining row counts as not
                        // visited. With them, only active, non-suspended rows whose id is in the
                        // must-visit list are kept, with unscheduled_visit cleared; the continue
                        // statements also skip the planned-visit check below.
                        if (!feature_show_must_visit && !feature_retailer_visit_frequency_func) {
                            not_visited.add(row);
                        } else {
                            // inactive and suspended retailers are skipped entirely
                            if (!row.getBoolean("active")) {
                                continue;
                            }
                            if (row.hasField("status") && row.getString("status").equalsIgnoreCase("suspended")) {
                                continue;
                            }
                            if (must_visit_retailers.contains(row.getInt("id"))) {
                                row.put("unscheduled_visit", false);
                                not_visited.add(row);
                            }
                        }
                        // With the visits module, a row also enters not-visited when its partner
                        // has a schedule or draft visit planned for today, guarded by contains so
                        // a row already added above is not added again.
                        if (ModulesConfig.IsInstalled("module_visits", context) && row.hasField("id")) {
                            VisitsDB visitsDB = new VisitsDB(context);
                            String whereQuery = "state in ('schedule', 'draft') and strftime('%Y-%m-%d',planned_time) = '"
                                    + OEDate.getLocalDay() + "' and partner_id = " + row.getInt("id");

                            List<OEDataRow> planned_visits = visitsDB.selectRaw(whereQuery);
                            if (!planned_visits.isEmpty()) {
                                if (!not_visited.contains(row)) not_visited.add(row);
                            }
                        }
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keys are fixed strings that LoadBeatRetailersOnUiThread reads back; "nearby" is always
        // present and stays empty while the nearby feature is off.
        HashMap<String, List<OEDataRow>> retailerHashMap = new HashMap();
        retailerHashMap.put("all", all);
        retailerHashMap.put("not_visited", not_visited);
        retailerHashMap.put("ordered", ordered);
        retailerHashMap.put("no_order", no_sales);
        // With feature_nearby_from_all_partners, distances are measured for every row; otherwise
        // only for not-visited rows. Each measured row gets "distanceFromME", and those from 0 to
        // LocationTracker._AllowedDistance are kept, so a negative distance is excluded. The same
        // row objects sit in the other lists, so they carry the distance too.
        if (feature_retailers_nearby) {
            if (ModulesConfig.IsInstalled("feature_nearby_from_all_partners", context)) {
                for (int i = 0; i < all.size(); i++) {
                    if (MainActivity.getLocationTracker() != null && all.get(i) != null
                            && all.get(i).hasField("partner_longitude") && all.get(i).hasField("partner_latitude")) {
                        int distance = MainActivity.getLocationTracker().getDistanceTo(all.get(i).getDouble("partner_longitude"), all.get(i).getDouble("partner_latitude"));
                        all.get(i).put("distanceFromME", distance);
                        if (distance >= 0 && distance <= LocationTracker._AllowedDistance)
                            near_by.add(all.get(i));
                    }
                }
            } else {
                for (int j = 0; j < not_visited.size(); j++) {
                    if (MainActivity.getLocationTracker() != null && not_visited.get(j) != null
                            && not_visited.get(j).hasField("partner_longitude") && not_visited.get(j).hasField("partner_latitude")) {
                        int distance = MainActivity.getLocationTracker().getDistanceTo(not_visited.get(j).getDouble("partner_longitude"), not_visited.get(j).getDouble("partner_latitude"));
                        not_visited.get(j).put("distanceFromME", distance);
                        if (distance >= 0 && distance <= LocationTracker._AllowedDistance)
                            near_by.add(not_visited.get(j));
                    }
                }
            }
            // Sorts nearby rows by ascending distance with pairwise swaps: distances 300, 100, 200
            // become 100, 300, 200 after the first pass and 100, 200, 300 after the second.
            for (int i = 0; i < near_by.size(); i++) {
                for (int j = i + 1; j < near_by.size(); j++) {
                    OEDataRow temp = new OEDataRow();
                    if (near_by.get(i).getInt("distanceFromME") > near_by.get(j).getInt("distanceFromME")) {
                        temp = near_by.get(i);
                        near_by.set(i, near_by.get(j));
                        near_by.set(j, temp);
                    }
                }
            }
        }
        retailerHashMap.put("nearby", near_by);
        return retailerHashMap;
    }

    /**
     * Requires non-null arguments, since containsKey is called on them directly. A missing
     * "beat_schedule_id" only shows a toast, and the static id keeps whatever value it already
     * had; "beat_date" is read only when "beat_plan_id" is present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        bundle = getArguments();
        if (bundle.containsKey("beat_schedule_id")) {
            beatscheduleid = bundle.getInt("beat_schedule_id");
        } else {
            Toast.makeText(getActivity(), "Error loading beat schedule.", Toast.LENGTH_LONG).show();
        }

        if (bundle.containsKey("beat_plan_id")) {
            beatplanid = bundle.getInt("beat_plan_id");
            beatscheduledate = bundle.getString("beat_date");
        }

        if (bundle.containsKey("territory_id")) {
            territory_id = bundle.getInt("territory_id");
        }

        if (bundle.containsKey("currentitem")) {
            current_item = bundle.getInt("currentitem");
        }

        // Loads the comma-joined retailer ids, titles the screen with the plan name plus " Beat",
        // and gives the location tracker this plan only when it holds none (0), so an already
        // tracked plan is kept. A missing plan row or tracker ends here with a toast and a logged
        // error.
        try {
            retailer_ids = getRetailersIds();
            BeatPlanDB beatPlanDB = new BeatPlanDB(getActivity());
            OEDataRow beatPlan = beatPlanDB.select(beatplanid);
            beat_name = beatPlan.getString("name") + " Beat";
            scope.main().setTitle(beat_name);

            // Set current Beat Plan Id in the location Tracker
            LocationTracker mTracker = MainActivity.getLocationTracker();
            mTracker.checkGPSStatus();

            if (mTracker.get_Current_Beat_Plan_Id() == 0)
                mTracker.set_Current_Beat_Plan_Id(beatplanid);

        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Error : Contact Support Team.", Toast.LENGTH_LONG).show();
            aLog.error(ex);
        }

    }

    /**
     * Inflates the layout, binds the header and tab views, reads the module flags, registers the
     * back handler and click listeners, then posts the first load. Any exception in the try skips
     * the remaining setup and the posted load, shows a toast, and still returns the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewmain = inflater.inflate(R.layout.fragment_beatretailerlist, container, false);
        userid = OEUser.current(context).getUserId();
        try {
            Log.e("Schedule", "on create " + Calendar.getInstance().getTime().toString());

            retailer_tabs = viewmain.findViewById(R.id.retailer_tabs);
            retailer_tabs.setVisibility(View.VISIBLE);
            retailer_viewpager = viewmain.findViewById(R.id.retailer_viewpager);
            retailer_viewpager.setVisibility(View.VISIBLE);
            tvTargetText = viewmain.findViewById(R.id.tvTargetText);
            tvTarget = viewmain.findViewById(R.id.tvTarget);
            tvAchievementText = viewmain.findViewById(R.id.tvAchievementText);
            tvAchievement = viewmain.findViewById(R.id.tvAchievement);
            tvYetToAchieveText = viewmain.findViewById(R.id.tvYetToAchieveText);
            tvYetToAchieve = viewmain.findViewById(R.id.tvYetToAchieve);
            rvRetailerFilter = viewmain.findViewById(R.id.rvRetailerFilter);
            tvAvgSKU = viewmain.findViewById(R.id.tvAvgSKU);
            tvSkuText = viewmain.findViewById(R.id.tvSkuText);
            tvAvgBill = viewmain.findViewById(R.id.tvAvgBill);
            tvAvgBillText = viewmain.findViewById(R.id.tvAvgBillText);
            tvUniqueLine = viewmain.findViewById(R.id.tvUniqueLine);
            tvTotalLine = viewmain.findViewById(R.id.tvTotalLine);
            tvUniqueLineText = viewmain.findViewById(R.id.tvUniqueLineText);
            tvTotalLineText = viewmain.findViewById(R.id.tvTotalLineText);
            tvProductivityPercentage = viewmain.findViewById(R.id.tvProductivityPercentage);
            tvProductiveCallText = viewmain.findViewById(R.id.tvProductiveCallText);
            tvRetailerText = viewmain.findViewById(R.id.tvRetailerText);
            // The button label follows the configured retailer term.
            tvRetailerText.setText("Add " + LabelConfigModel.Retailer);
            progressPC = viewmain.findViewById(R.id.progressPC);
            layout_add_retailer = viewmain.findViewById(R.id.layout_add_retailer);

            // When retailer creation is restricted, the add button is hidden here and the matching
            // floating menu entry is not added either.
            if (ModulesConfig.IsInstalled("feature_restrict_retailer_create", mContext)) {
                layout_add_retailer.setVisibility(View.GONE);
            } else {
                layout_add_retailer.setVisibility(View.VISIBLE);
            }
            tvGreenCall = viewmain.findViewById(R.id.tvGreenCall);
            layoutPC = viewmain.findViewById(R.id.layoutPC);

            layout_green_call = viewmain.findViewById(R.id.layout_green_call);
            collapsing_toolbar = viewmain.findViewById(R.id.collapsing_toolbar);
            appbar_layout = viewmain.findViewById(R.id.appbar_layout);


            NestedScrollView nestScrollView = viewmain.findViewById(R.id.nest_scrollview);
            nestScrollView.setFillViewport(true);
            // Hiding the app bar also removes the scroll view's coordinator behaviour, so the
            // content is no longer positioned relative to the hidden bar.
            CoordinatorLayout.LayoutParams layoutParams =
                    (CoordinatorLayout.LayoutParams) nestScrollView.getLayoutParams();
            feature_hide_manager_sales = ModulesConfig.IsInstalled("feature_hide_manager_sales", mContext);
            if (feature_hide_manager_sales) {
                appbar_layout.setVisibility(View.GONE);
                layoutParams.setBehavior(null);
            }

            // Builds the floating menu before the flags below are read; it reads its own flags,
            // and an exception from it aborts the rest of this setup.
            SetAdditionalMenuButton();
            show_total_lines = ModulesConfig.IsInstalled("feature_schedule_show_tls", context);
            show_greencall = ModulesConfig.IsInstalled("feature_greencall", context);
            no_sales = ModulesConfig.IsInstalled("feature_no_sales", mContext);
            feature_hide_schedule_target = ModulesConfig.IsInstalled("feature_hide_schedule_target", mContext);
            module_visits = ModulesConfig.IsInstalled("module_visits", mContext);
            // Has to be set here, before the posted load reaches selectRetailersInSequence and
            // loadViewPagerAdapter, which both read it.
            feature_retailers_nearby = ModulesConfig.IsInstalled("feature_retailers_nearby", context);

            tls_layout = viewmain.findViewById(R.id.tls_layout);
            uls_layout = viewmain.findViewById(R.id.uls_layout);
            targetLayout = viewmain.findViewById(R.id.targetLayout);
            billValueLayout = viewmain.findViewById(R.id.billValueLayout);

            // Total lines replaces unique lines in the header; the two blocks are not shown
            // together under this flag.
            if (show_total_lines) {
                uls_layout.setVisibility(View.GONE);
                tls_layout.setVisibility(View.VISIBLE);
            }

            // With no-sales mode both the target and bill value blocks go; the hide-target flag on
            // its own removes only the target block.
            if (no_sales) {
                targetLayout.setVisibility(View.GONE);
                billValueLayout.setVisibility(View.GONE);
            }

            if (feature_hide_schedule_target) {
                targetLayout.setVisibility(View.GONE);
            }

            // Three boxes share the row at weight 0.33 each when green calls are shown, two at 0.5
            // otherwise. The count shown here is whatever the last load left, and
            // LoadBeatRetailersOnUiThread sets it again with the fresh count.
            if (show_greencall) {
                layout_green_call.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.33);
                layout_add_retailer.setLayoutParams(params);
                layoutPC.setLayoutParams(params);
                layout_green_call.setLayoutParams(params);
                tvGreenCall.setText(Integer.toString(greencall_count));
            } else {
                layout_green_call.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.5);
                layout_add_retailer.setLayoutParams(params);
                layoutPC.setLayoutParams(params);
            }

            // The back handler first slides away the search layout if it is showing, then carries
            // on: it unregisters itself and either lets the activity pop its back stack or, when
            // the stack is empty, opens the home fragment.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // hide the search layout first if it is showing
                    if (IsSearchVisible() != View.GONE) {
                        hideOffScreenSearchLayout();
                    }

                    int backStackCount = scope.main().getSupportFragmentManager().getBackStackEntryCount();
                    if (backStackCount > 0){
                        scope.main().setOnBackPressed(null,null);
                        scope.main().onBackPressed();
                    }else{
                        scope.main().setOnBackPressed(null,null);
                        scope.main().startHomeFragment(); //after clicking back button go to main screen
                    }
                }
            },requireActivity());


            // Both this and the options-menu search action open the search over the "name" and
            // "code" columns.
            rvRetailerFilter.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "code"));
                }
            });
            layout_add_retailer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AddNewRetailerToBeatPlan(getActivity(), beatplanid, beatscheduleid, false);
                    } catch (Exception e) {
                        Toast.makeText(context, "retailer creation error", Toast.LENGTH_SHORT).show();
                        aLog.error(e);
                    }
                }
            });


            // Fonts are loaded from the app's assets; a missing asset throws and ends setup
            // through the outer catch.
            Typeface openSans = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface openSansBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

            tvTargetText.setTypeface(openSans);
            tvTarget.setTypeface(openSans);
            tvAchievementText.setTypeface(openSans);
            tvAchievement.setTypeface(openSans);
            tvYetToAchieveText.setTypeface(openSans);
            tvYetToAchieve.setTypeface(openSans);
            tvAvgSKU.setTypeface(openSans);
            tvSkuText.setTypeface(openSans);
            tvAvgBill.setTypeface(openSans);
            tvAvgBillText.setTypeface(openSans);
            tvUniqueLine.setTypeface(openSans);
            tvTotalLine.setTypeface(openSans);
            tvUniqueLineText.setTypeface(openSans);
            tvTotalLineText.setTypeface(openSans);
            tvProductivityPercentage.setTypeface(openSansBold);
            tvProductiveCallText.setTypeface(openSans);
            tvRetailerText.setTypeface(openSans);
            tvGreenCall.setTypeface(openSansBold);

            // Posted so the first load runs after the view is in place. Online, SyncScheduleData
            // may fetch missing retailers before it refreshes; offline, the page is built from
            // local data straight away.
            viewmain.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainActivity.hasConnection) {
                            SyncScheduleData(context);
                        } else {
                            RefreshPage(context);
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "Schedule creation error", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Error : Contact Support Team.", Toast.LENGTH_LONG).show();
            aLog.error(ex);
        }
        return viewmain;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Finds the schedule by the static id or, when that id is 0, takes today's schedule for this
     * plan and user, ordered by schedule_active ascending and then newest id. It fills target,
     * achievement and remaining amount, then line counts, average SKUs and average bill value.
     * Errors become toasts and leave the earlier figures in place.
     */
    private void initProductivity(Context context) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
        String today_date = sdf.format(calendar.getTime());

        try {
            OEDataRow beatSchedule = null;
            if (beatscheduleid != 0) {
                BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
                beatSchedule = beatScheduleDB.select(beatscheduleid);
            } else {
                String query = "id>0 and beat_plan_id = " + beatplanid + " and salesman_id=" + userid + " and strftime('%Y-%m-%d',schedule_date) ='" + today_date + "' order by schedule_active asc,id desc";
                BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
                List<OEDataRow> beatScheduleList = beatScheduleDB.selectRaw(query);
                if (beatScheduleList != null && beatScheduleList.size() > 0) {
                    beatSchedule = beatScheduleList.get(0);
                }
            }

            if (beatSchedule != null) {
                int achieved = 0;
                // The values "false", "null" and an empty string, compared without case, all count
                // as 0; achieved is read as a float and rounded.
                int target = beatSchedule.getString("schedule_target").equalsIgnoreCase("false") || beatSchedule.getString("schedule_target").equalsIgnoreCase("null") ||
                        beatSchedule.getString("schedule_target").equalsIgnoreCase("") ?
                        0 : beatSchedule.getInt("schedule_target");

                achieved = beatSchedule.getString("achieved").equalsIgnoreCase("false") || beatSchedule.getString("achieved").equalsIgnoreCase("null") ||
                        beatSchedule.getString("achieved").equalsIgnoreCase("") ?
                        0 : Math.round(beatSchedule.getFloat("achieved"));

                tvTarget.setText(Long.toString(target));
                tvAchievement.setText(Long.toString(achieved));


                // Shown floored at zero: target 5000 with 3200 achieved shows 1800, and 6000
                // achieved shows 0.
                int yetToAchieve = target - achieved;

                if (yetToAchieve > 0)
                    tvYetToAchieve.setText(Integer.toString(yetToAchieve));
                else
                    tvYetToAchieve.setText("0");

                Double avgSKU = 0.00, avgBillValue = 0.00;
                String total_lines_str = "0";
                String unique_line_str = "0";
                // Over the schedule's non-cancelled orders: total lines counts product lines,
                // unique lines counts distinct products, avg_sku is lines per distinct order and
                // avg_bill_value is summed line totals per distinct order. Two orders with six
                // lines totalling 1500 give 6, up to 6, 3.0 and 750.0; with no orders both
                // averages are 0.
                String query = "select count(sol.product_id) as total_lines, " +
                        " count(distinct sol.product_id) as unique_lines, " +
                        " case when count(distinct sol.order_id) > 0 " +
                        "then coalesce((count(sol.product_id) * 1.0)/count(distinct sol.order_id), 0) else 0 end avg_sku, " +
                        " case when count(so.id) > 0 " +
                        "then coalesce((sum(sol.price_total) * 1.0) / count(distinct so.id), 0) else 0 end avg_bill_value " +
                        " from sale_order_line as sol " +
                        " inner join sale_order as so on sol.order_id = so.id " +
                        "where so.state != 'cancel' and so.schedule_id = ?";
                try {
                    OrdersDB db = new OrdersDB(mContext);
                    // The schedule id is bound as a query argument, so the static id is used even
                    // when the schedule above was found by date.
                    Cursor cursor = db.RawQuery(query, new String[]{beatscheduleid + ""});

                    if (cursor.moveToFirst()) {
                        total_lines_str = cursor.getString(0);
                        unique_line_str = cursor.getString(1);
                        avgSKU = cursor.getDouble(2);
                        avgBillValue = cursor.getDouble(3);
                    }

                    cursor.close();
                } catch (Exception e) {
                    Toast.makeText(context, "productivity creation error", Toast.LENGTH_SHORT).show();
                    aLog.error(e);
                }

                // Both averages are rounded to two decimals before display.
                tvAvgBill.setText(MathHelper.round(avgBillValue, 2).toString());
                tvAvgSKU.setText(MathHelper.round(avgSKU, 2).toString());
                tvUniqueLine.setText(unique_line_str);
                tvTotalLine.setText(total_lines_str);

                // In simple-UI mode both line counts are replaced by counts that include only
                // lines of type 'normal' from non-cancelled orders of this schedule.
                if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                    try {
                        OrdersDB mOrdersDB = new OrdersDB(mContext);
                        String strQuery = "select  count(sol.id) , count(distinct sol.product_id) as unique_lines from sale_order so " +
                                "left join sale_order_line sol on sol.order_id =  so.id " +
                                "where sol.type = 'normal' and so.state != 'cancel'  and so.schedule_id = ?";

                        Cursor cur = mOrdersDB.RawQuery(strQuery, new String[]{Integer.toString(beatscheduleid)});
                        if (cur.moveToFirst()) {
                            total_lines_str = cur.getString(0);
                            unique_line_str = cur.getString(1);
                        }
                        cur.close();
                    } catch (Exception e) {
                        Toast.makeText(context, "simple UI creation error", Toast.LENGTH_SHORT).show();
                        aLog.error(e);
                    }
                    tvUniqueLine.setText(unique_line_str);
                    tvTotalLine.setText(total_lines_str);
                }
            }

        } catch (Exception e) {
            Toast.makeText(context, "Productivity creation error", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Supplies RetailerDB as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }

    /**
     * Turns any failure while rebuilding the pager into a toast, so RefreshPage continues to the
     * title and productivity steps.
     */
    public void setupViewPager(Context context) {
        try {
            loadViewPagerAdapter(context);
        } catch (Exception e) {
            Toast.makeText(context, "setup tabs error", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the pager from scratch in this order: All, Near By (nearby feature), Not Visited,
     * Orders (unless manager sales are hidden), Zero Orders (unless no-sales mode), Planned Visits
     * (visits module). Every page gets the same argument Bundle. The data load at the end posts
     * its tab updates, so they run after this pass.
     */
    private void loadViewPagerAdapter(Context context) {
        retailer_viewpager.setAdapter(null);
        final ArrayList<Fragment> fragments = new ArrayList<>();

        Fragment Fragment_Retailers = new RetailerList();
        Fragment_Retailers.setArguments(bundle);
        fragments.add(Fragment_Retailers);

        if (feature_retailers_nearby) {
            Fragment Fragment_Nearby_Retailers = new NearbyRetailerList();
            Fragment_Nearby_Retailers.setArguments(bundle);
            fragments.add(Fragment_Nearby_Retailers);
        }


        Fragment Fragment_NotVisited_Retailers = new NotVisitedRetailerList();
        Fragment_NotVisited_Retailers.setArguments(bundle);
        fragments.add(Fragment_NotVisited_Retailers);

        if (!feature_hide_manager_sales) {
            Fragment Fragment_Ordered_Retailers = new OrdersList();
            Fragment_Ordered_Retailers.setArguments(bundle);
            fragments.add(Fragment_Ordered_Retailers);
        }
        if (!no_sales) {
            Fragment Fragment_ZeroOrders_Retailers = new ZeroOrdersRetailerList();
            Fragment_ZeroOrders_Retailers.setArguments(bundle);
            fragments.add(Fragment_ZeroOrders_Retailers);
        }

        if (module_visits) {
            Fragment Fragment_Planned_Meetings = new PlannedVisitsList();
            Fragment_Planned_Meetings.setArguments(bundle);
            fragments.add(Fragment_Planned_Meetings);
        }


        Adapter adapter = new Adapter(getChildFragmentManager(), fragments);
        retailer_viewpager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        LoadBeatRetailersOnUiThread(context, beatplanid);

    }

    /**
     * Refreshes only for callbacks that carry a "retailer_sync" extra, the extra that syncBeat's
     * completion broadcast sets.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent callbackIntent) {
        try {
            if (callbackIntent.getExtras() != null && callbackIntent.hasExtra("retailer_sync"))
                if (callbackIntent.getExtras().containsKey("retailer_sync")) {
                    RefreshPage(mContext);
                }
        } catch (Exception e) {
            Toast.makeText(context, "sync error", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Order matters: order counters in res_retailer are rewritten first, because
     * selectRetailersInSequence classifies rows by r.order_count and r.noorder_taken. Then come
     * the one-time mismatch check, the tabs (whose posted setupWithViewPager is queued ahead of
     * the pager's posted tab labelling), the pager and data, the title, and finally the posted
     * productivity figures unless manager sales are hidden.
     */
    public void RefreshPage(Context context) throws Exception {
        retailer_ids = getRetailersIds();
        ScheduleFragment.updateScheduleAchievement(getActivity());
        try {
            updateBeatRetailerDetails(context);
        } catch (Exception e) {
            Toast.makeText(context, "Error updating retailer details.", Toast.LENGTH_SHORT).show();
        }

        PerformBeatRetailerCountCheck(context);
        initTabs(context);
        setupViewPager(context);
        scope.main().setTitle(beat_name);

        if (!feature_hide_manager_sales) {
            viewmain.post(new Runnable() {
                @Override
                public void run() {
                    initProductivity(context);
                }
            });
        }
    }

    /**
     * Rewrites order_taken (rounded sum of non-cancelled sale totals), order_count, an optional
     * pending_delivery and noorder_taken for this plan's retailers, all scoped to this schedule.
     * If no activity types match the excluded action types, nothing is updated and a toast is
     * shown.
     */
    private void updateBeatRetailerDetails(Context context) throws Exception {

        List<OEDataRow> typeIds = new BeatActivityTypeDB(context).selectRaw("action_type IN ('Share','CRUD','Manager','Mark EOD','Retailer Suspend')");
        if (typeIds.size() > 0) {
            // The synced ids are joined by removing the list brackets, so [3, 7] becomes "3, 7",
            // ready for the NOT IN clause.
            String beat_activity_ids = OEDatabase.getSyncedIds(typeIds).toString().replace("[", "").replace("]", "");
            String delivery_query = "";
            // With purchase orders on and a van sale on the schedule, pending_delivery counts this
            // van sale's dispatched, non-cancelled orders per retailer. The fragment ends with a
            // comma so it sits between order_count and noorder_taken.
            if (ModulesConfig.IsInstalled("feature_purchase_order", context)) {
                BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
                OEDataRow beatSchedule = beatScheduleDB.select(beatscheduleid);
                if (beatSchedule != null && beatSchedule.hasField("vansale_id")) {
                    delivery_query = " pending_delivery = (SELECT " +
                            " ifnull(ROUND(COUNT(O.id), 0),null) " +
                            "FROM sale_order O " +
                            "WHERE O.state != 'cancel' and O.d_status = 'dispatched' and O.partner_id = res_retailer.id and O.vansale_id = " + beatSchedule.getM2ORecord("vansale_id").getID() + " ),";
                }
            }
            // noorder_taken counts this schedule's beat orders of every type except Share, CRUD,
            // Manager, Mark EOD and Retailer Suspend. When retailer_ids is null, because the plan
            // has no retailers, the IN clause reads "IN (null)" and no row is updated.
            String query =
                    "UPDATE  res_retailer   " +
                            "SET order_taken = (SELECT  " +
                            "ifnull(ROUND(SUM(O.amount_total), 0),null) " +
                            "FROM sale_order O " +
                            "WHERE O.state != 'cancel' and O.order_type = 'sale'  and O.partner_id = res_retailer.id and O.schedule_id = " + beatscheduleid + " ),  " +
                            "order_count = (SELECT  " +
                            "ifnull(ROUND(COUNT(O.id), 0),null) " +
                            "FROM sale_order O " +

                            "WHERE O.state != 'cancel' " +
                            "and O.order_type = 'sale' and O.partner_id = res_retailer.id and O.schedule_id = " + beatscheduleid + " ),  " +

                            delivery_query +
                            "noorder_taken = (SELECT  " +
                            "ifnull(COUNT(B.id),null) " +
                            "FROM beat_orders B " +
                            "WHERE B.retailer_id = res_retailer.id and B.type_id not in (" + beat_activity_ids + ") and B.beat_schedule_id = " + beatscheduleid + ")  " +
                            "WHERE res_retailer.id IN (" + retailer_ids + ")";
            db(context).ExecuteQuery(query);
        } else {
            Toast.makeText(context, "Beat Activity Type missing . . .", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Serves a fixed, prebuilt fragment list by position; getItemPosition returns the base result,
     * so notifyDataSetChanged does not rebuild the pages already created.
     */
    public class Adapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragmentList;

        List<String> mFragmentTitleList = new ArrayList<>();

        public Adapter(FragmentManager manager, ArrayList<Fragment> fragmentList) {
            super(manager);
            this.mFragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

    }

    /**
     * Fixed tab mode spreads the tabs over the width. An off-screen limit of 5 keeps up to five
     * pages on each side alive, and there are at most six pages here. Tab linking is posted, while
     * the move to the second page and the font change run at once; the font is applied to the tab
     * views present at that moment.
     */
    private void initTabs(Context context) {
        retailer_tabs.setTabMode(TabLayout.MODE_FIXED);
        retailer_viewpager.setOffscreenPageLimit(5);
        retailer_tabs.post(new Runnable() {
            @Override
            public void run() {
                retailer_tabs.setupWithViewPager(retailer_viewpager);
            }
        });
        retailer_viewpager.setCurrentItem(1);
        changeTabsFont(context);
    }

    /**
     * Walks the tab row's first child, taken as the strip of tab views, and sets a bold font on
     * every TextView inside each tab.
     */
    private void changeTabsFont(Context context) {
        Typeface topTabLabelFont = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
        ViewGroup vg = (ViewGroup) retailer_tabs.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(topTabLabelFont, Typeface.BOLD);
                }
            }
        }
    }

    /**
     * GROUP_CONCAT joins the plan's non-null retailer ids with commas, such as "12,15,40"; the
     * aggregate always returns one row, and with no retailers its value is null, which is
     * returned.
     */
    private String getRetailersIds() throws Exception {
        BeatPlanDB db = new BeatPlanDB(mContext);
        String query = "select GROUP_CONCAT(retailer_id), count(retailer_id)" +
                " from beat_plan_retailer " +
                "where retailer_id is not null and beat_plan_id = " + beatplanid;

        Cursor cursor = db.RawQuery(query);
        String str = "";
        if (cursor.moveToFirst()) {
            str = cursor.getString(0);
        }
        cursor.close();
        return str;
    }

    /**
     * Runs the beat refresh off the UI path with a progress message. It syncs the plan, the weekly
     * or daily indicators when any indicator feature is on, the outstanding balances of the plan's
     * retailers, product maps, member activity and, with retailer targets on, this month's partner
     * targets. A failure stops the remaining steps with a toast. The second callable sends the
     * SYNC_FINISH broadcast with a "retailer_sync" extra, which raiseSyncFinish checks before
     * refreshing.
     */
    public void syncBeat(Context context, int beat_plan_id) {
        try {
            PerformAsyncTask(context, "Syncing Beat Plan . . .", new Callable<String>() {
                @Override
                public String call() {
                    try {
                        BeatPlanService.performCurrentBeatSync(new AppScope(context).context(), beat_plan_id, 0);
                        if (ModulesConfig.IsInstalled("feature_weekly_order_indicator", context)
                                || ModulesConfig.IsInstalled("feature_daily_indicator", context) || ModulesConfig.IsInstalled("feature_visit_indicator", context)) {
                            List<Object> beatPlanIds = new ArrayList<>();
                            beatPlanIds.add(beat_plan_id);
                            BeatScheduleDB.SyncWeeklyIndicator(context, beatPlanIds);

                        }
                        BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
                        List<OEDataRow> beatPlanRetailers = beatPlanRetailerDB.select("beat_plan_id = ?", new String[]{beat_plan_id + ""});
                        List<Object> retailerIds = new ArrayList<>();
                        for (OEDataRow row : beatPlanRetailers) {
                            retailerIds.add(row.getM2ORecord("retailer_id").getID());
                        }

                        CustomerSupplierBalanceDB.GetOutstandingBalance(context, retailerIds);
                        ProductMapDB.PerformSyncData(context);
                        BeatOrdersService.performSyncMemberActivity(context, OEUser.current(context).getUserId());

                        if (ModulesConfig.IsInstalled("feature_retailer_target", context)) {
                            int monthperiod_id = JcPeriodDB.getMonthPeriodId(context);
                            TargetMasterDB.downloadPartnerTarget(context, retailerIds, monthperiod_id);
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, "Syncing beat plan error", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Intent callbackIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    callbackIntent.putExtra("status", "complete");
                    callbackIntent.putExtra("retailer_sync", "retailer_sync");
                    context.sendBroadcast(callbackIntent);
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "sync beat error", Toast.LENGTH_SHORT).show();
            aLog.error(e);
        }
    }

    /**
     * Compares the plan's stored retailer_count with the local beat_plan_retailer rows: 40
     * expected and 38 stored starts a server fetch and refreshes afterwards, while equal counts,
     * or a plan row without retailer_count, refresh at once.
     */
    private void SyncScheduleData(Context context) {
        try {
            BeatPlanDB beatPlanDB = new BeatPlanDB(context);
            BeatPlanRetailerDB retailerDB = new BeatPlanRetailerDB(context);
            OEDataRow beatPlanRow = beatPlanDB.select(beatplanid);
            int beat_plan_retailers = retailerDB.count("beat_plan_id = ?", new String[]{beatplanid + ""});
            if (beatPlanRow.hasField("retailer_count") && beatPlanRow.getInt("retailer_count") != beat_plan_retailers) {
                Toast.makeText(context, "Syncing with server . . .", Toast.LENGTH_SHORT).show();
                PerformAsyncTask(context, "Fetching retailers . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            BeatPlanService.newRetailerCreateSync(NewBeatScheduleRetailersList.this.scope.context(), beatplanid);
                            // Territory products are downloaded only when the too-many-products
                            // flag is off and no products are stored for this territory yet.
                            if (!ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                                List<Object> territory_ids = new ArrayList<>();
                                territory_ids.add(territory_id);
                                TerritoryProductDB territoryProductDB = new TerritoryProductDB(mContext);
                                List<OEDataRow> beatPlanRas = territoryProductDB.selectRaw("territory_id=" + territory_id);
                                if (beatPlanRas.size() == 0)
                                    TerritoryProductDB.DownloadTerritoryProducts(context, territory_ids);
                            }

                            RetailerService.syncDirectDealers(context);
                            OutletChangeRequestDB.performSyncData(context, false);
                            // Targets are downloaded for every synced retailer id, not only this
                            // plan's retailers.
                            if (ModulesConfig.IsInstalled("feature_retailer_target", mContext)) {
                                int monthperiod_id = JcPeriodDB.getMonthPeriodId(mContext);

                                RetailerDB retailerDB = new RetailerDB(context);
                                List<Object> partner_ids = retailerDB.getSyncedIds();
                                TargetMasterDB.downloadPartnerTarget(mContext, partner_ids, monthperiod_id);

                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "schedule sync error", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            RefreshPage(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "refresh page error", Toast.LENGTH_SHORT).show();
                        }

                        return null;
                    }
                });

            } else {
                RefreshPage(context);
            }
        } catch (Exception e) {
            Toast.makeText(context, "sync schedule data error", Toast.LENGTH_SHORT).show();
            aLog.error(e);
        }
    }

    /**
     * Builds the floating action menu after clearing the main activity's old actions. Sync Beat,
     * Map View, Reverse Retailer and Closing Summary are always added; New Landmark, Edit Schedule
     * and Add Retailer depend on flags. Each action closes the menu when it finishes.
     */
    private void SetAdditionalMenuButton() throws Exception {
        setHasOptionsMenu(true);
        initMenuFragment();

        scope.main().clearallfloatingaction();
        AddMenuButton("Sync Beat", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                syncBeat(getActivity(), beatplanid);
                closeMenuFragment();
            }
        });

        AddMenuButton("Map View", R.drawable.ic_map_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    Fragment fragment = new TrackmapView();
                    Bundle args = new Bundle();
                    BeatScheduleDB beatScheduleDB = new BeatScheduleDB(mContext);
                    OEDataRow beatSchedule = beatScheduleDB.select(beatscheduleid);

                    // Shows the schedule's own track when it has one, else the tracker's current
                    // track id.
                    if (beatSchedule.hasField("track_id"))
                        args.putInt("id", beatSchedule.getM2ORecord("track_id").getID());
                    else
                        args.putInt("id", LocationTracker.getInstance()._Track_Id);

                    args.putInt("beat_plan_id", beatplanid);
                    args.putInt("schedule_id", beatscheduleid);
                    AppScope mScope = new AppScope(mContext);
                    mScope.main().startChildFragment(fragment, args, true);

                } catch (Exception ex) {
                    aLog.error(ex);
                }
                closeMenuFragment();
            }
        });

        if (ModulesConfig.IsInstalled("feature_sale_landmark", getActivity())) {
            AddMenuButton("New Landmark", R.drawable.ic_add_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        AddNewRetailerToBeatPlan(getActivity(), beatplanid, beatscheduleid, true);
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                    closeMenuFragment();
                }
            });
        }

        AddMenuButton("Reverse Retailer", R.drawable.ic_reverse_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    ToggleRetailerSequence();
                } catch (Exception e) {
                    aLog.error(e);
                }
                closeMenuFragment();
            }
        });


        // Team leads, or anyone when the JC freeze feature is off, may edit. Otherwise only the
        // day-of-month of the freeze date and of today are compared: freeze day 25 allows editing
        // on day 20 and blocks it on day 27. A parse error, a missing application row or a missing
        // freeze date leaves editing allowed.
        boolean allow_user = true;
        SalesTeamDB salesTeamDB = new SalesTeamDB(getActivity());
        if (salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId()) || !ModulesConfig.IsInstalled("feature_jc_freeze", getActivity()))
            allow_user = true;
        else {
            try {
                SimpleDateFormat parser = new SimpleDateFormat();
                parser.applyPattern(OEDate.androidDayFormat);
                Date today_date = parser.parse(OEDate.getDay());
                ApplicationDB mApplicationDB = new ApplicationDB(getActivity());
                List<OEDataRow> appCenter = mApplicationDB.select();
                OEDataRow appData = appCenter.get(0);

                if (appData.hasField("jc_freeze_date")) {
                    String jc_freeze_date = appData.getString("jc_freeze_date");
                    Date freeze_date = parser.parse(jc_freeze_date);
                    Integer freeze_date_int, today_date_int;
                    if (freeze_date != null) {
                        freeze_date_int = Integer.valueOf((String) DateFormat.format("dd", freeze_date));
                        today_date_int = Integer.valueOf((String) DateFormat.format("dd", today_date));
                        if (freeze_date_int < today_date_int) {
                            allow_user = false;
                        } else {
                            allow_user = true;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Editing is allowed only for schedules dated today or later, with no beat orders recorded
        // and a visited_count of "null" or "0". It then asks for confirmation before opening the
        // edit popup with the schedule row.
        if (allow_user && ModulesConfig.IsInstalled("feature_beatschedule_edit", getActivity())) {
            AddMenuButton("Edit Schedule", R.drawable.ic_edit_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat();
                        formatter.applyPattern(OEDate.androidDayFormat);
                        Date beatScheduleDate = formatter.parse(beatscheduledate);
                        Date today = formatter.parse(OEDate.getDay());


                        if (!beatScheduleDate.before(today)) {
                            BeatOrdersDB boDB = new BeatOrdersDB(getActivity());
                            List<OEDataRow> beatorders = boDB.selectRaw("beat_schedule_id=" + beatscheduleid);
                            final BeatScheduleDB beatScheduleDB = new BeatScheduleDB(getActivity());
                            final OEDataRow beatschedulerow = beatScheduleDB.select(beatscheduleid);
                            if (beatorders.size() > 0 || (!beatschedulerow.get("visited_count").equals("null") && !beatschedulerow.get("visited_count").equals("0"))) {
                                BaseFragment.ShowAlertDialog(getActivity(), "Cannot Edit", "Cannot edit this schedule after performing Activities.");
                            } else {
                                BaseFragment.ShowCancellableAlertDialog(getActivity(), "Edit Schedule", "Are you sure you want to edit the schedule?", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            BeatSchedulerPopUp.ShowEditSchedulePopUp(getActivity(), beatschedulerow);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }

                        } else {
                            BaseFragment.ShowAlertDialog(getActivity(), "Cannot Edit", "Cannot edit older schedules.");
                        }

                    } catch (Exception e) {
                        aLog.error(e);
                    }
                    closeMenuFragment();
                }
            });
        }

        if (!ModulesConfig.IsInstalled("feature_restrict_retailer_create", mContext))
            AddMenuButton("Add " + LabelConfigModel.Retailer + " to Beat Plan", R.drawable.ic_add_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        AddNewRetailerToBeatPlan(getActivity(), beatplanid, beatscheduleid, false);
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                    closeMenuFragment();
                }
            });

        // The summary screen takes the plan id as a string, built by removing the list brackets,
        // so [57] becomes "57".
        AddMenuButton("Closing Summary", R.drawable.ic_chart, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    List<Object> beatplanids = new ArrayList<>();
                    beatplanids.add(beatplanid);
                    Bundle args = new Bundle();
                    args.putString("beat_plan_id", beatplanids.toString().replace("[", "").replace("]", ""));
                    args.putInt("beat_schedule_id", beatscheduleid);
                    args.putInt("territory_id", territory_id);
                    AppScope mScope = new AppScope(mContext);
                    mScope.main().startChildFragment(new BeatClosingSummary(), args, true);
                } catch (Exception ex) {
                    aLog.error(ex);
                }
                closeMenuFragment();
            }
        });

    }


    /**
     * Flips the stored direction between " ASC " and " DESC ", keeping the surrounding spaces the
     * ORDER BY splice needs, then reloads the page so every tab shows the new order.
     */
    public void ToggleRetailerSequence() throws Exception {
        SharedPreferences.Editor editor = settings.edit();
        String sortingOrder = settings.getString("RetailerSequenceOrder", " ASC ");
        if (sortingOrder.equalsIgnoreCase(" ASC "))
            editor.putString("RetailerSequenceOrder", " DESC ");
        else
            editor.putString("RetailerSequenceOrder", " ASC ");
        editor.apply();
        editor.commit();
        RefreshPage(context);
    }

    /**
     * Returns the View visibility constant; callers treat anything other than GONE as showing.
     */
    public int IsSearchVisible() {
        LinearLayout linearLayoutOffscreen = viewmain.findViewById(R.id.searchLayoutOffscreen);
        return linearLayoutOffscreen.getVisibility();
    }

    /**
     * Does nothing when the layout is already visible or invisible. Otherwise it stores the
     * columns to search, wires the back arrow, text watcher, keyboard search and clear button, and
     * slides the layout in from 3000 pixels to the right over 800 ms while fading in over 550 ms.
     */
    private void showOffscreenSearchLayout(String hintText, List<String> filter) {
        if (IsSearchVisible() != View.GONE) {
            return;
        }

        search_filters = filter;
        final LinearLayout linearLayoutOffscreen = (LinearLayout) viewmain.findViewById(R.id.searchLayoutOffscreen);
        AnimationSet animation = new AnimationSet(true);
        // If it's needed that the Offscreen view appears from the right-side
        TranslateAnimation slideAnimation = new TranslateAnimation(3000, 0, 0, 0);
        slideAnimation.setDuration(800);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible and raised when the slide starts, so it draws above the lists
                // during the animation.
                linearLayoutOffscreen.setVisibility(View.VISIBLE);
                linearLayoutOffscreen.bringToFront();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.addAnimation(slideAnimation);
        AlphaAnimation fadeAnimation = new AlphaAnimation(0f, 1f);
        fadeAnimation.setDuration(550);
        animation.addAnimation(fadeAnimation);

        ImageView search_goback = viewmain.findViewById(R.id.search_goback);
        if (search_goback != null)
            search_goback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the keyboard and the main search view before asking the activity to go
                    // back.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //hide the keyboard
                    scope.main().searchView.setVisibility(View.GONE);
                    scope.main().onBackPressed();
                }
            });

        final EditText edittext_search = (EditText) viewmain.findViewById(R.id.edittext_search);
        edittext_search.setHint(hintText);
        edittext_search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        edittext_search.setText("");

        edittext_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {

                    // Filtering starts at three characters: "ab" produces an empty result and
                    // clears the list, while "abc" shows the matches. Each change builds a new
                    // adapter and layout manager for the result list.
                    if (s.toString().length() > 2) {
                        FilterData(s.toString());
                        RetailerAdapter mRetailerAdapter = new RetailerAdapter(context, mFilteredDataList, beatplanid, beatscheduleid, territory_id, "");
                        rvRetailerFilter.setAdapter(mRetailerAdapter);

                    } else if (s.toString().length() <= 2) {
                        FilterData("");
                        RetailerAdapter mRetailerAdapter = new RetailerAdapter(context, mFilteredDataList, beatplanid, beatscheduleid, territory_id, "");
                        rvRetailerFilter.setAdapter(mRetailerAdapter);
                    }
                    rvRetailerFilter.setHasFixedSize(true);
                    rvRetailerFilter.setNestedScrollingEnabled(true);
                    mRetailerLayoutManager = new LinearLayoutManager(getActivity());
                    rvRetailerFilter.setLayoutManager(mRetailerLayoutManager);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        /*Filter On Click of Keyboard Search Button*/
        edittext_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard search button filters in the background and sets the adapter in the
                // second callable; returning false leaves the default editor action handling in
                // place.
                PerformAsyncTask(getContext(), "Searching...", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        FilterData(textView.getText().toString());
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        RetailerAdapter mRetailerAdapter = new RetailerAdapter(context, mFilteredDataList, beatplanid, beatscheduleid, territory_id, "");
                        rvRetailerFilter.setAdapter(mRetailerAdapter);
                        return null;
                    }
                });
                return false;
            }
        });

        ImageView mClearTextIV = viewmain.findViewById(R.id.clearTextIV);

        mClearTextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher, which sets an adapter with an empty
                // result.
                rvRetailerFilter.setAdapter(null);
                edittext_search.setText("");
            }
        });

        linearLayoutOffscreen.setVisibility(View.VISIBLE);
        linearLayoutOffscreen.startAnimation(animation);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext_search, InputMethodManager.SHOW_IMPLICIT);
        edittext_search.requestFocus();
    }

    /**
     * Slides the layout 3000 pixels to the right over 500 ms while fading out over 550 ms, and
     * marks it GONE when the slide ends, so IsSearchVisible reports hidden only after the
     * animation.
     */
    private void hideOffScreenSearchLayout() {
        final LinearLayout linearLayoutOffscreen = (LinearLayout) viewmain.findViewById(R.id.searchLayoutOffscreen);
        AnimationSet animation = new AnimationSet(true);

        // Slide the Offscreen view out to the right-side
        TranslateAnimation slideAnimation = new TranslateAnimation(0, 3000, 0, 0);
        slideAnimation.setDuration(500);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                linearLayoutOffscreen.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.addAnimation(slideAnimation);
        AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(550);
        animation.addAnimation(fadeAnimation);
        linearLayoutOffscreen.startAnimation(animation);

    }


    /**
     * Replaces the results on every call; a null query or one of up to two characters leaves them
     * empty. Each row of mOriginalDataList is checked on every search column: prefix matches go to
     * topList and substring-only matches to bottomList, and a later prefix match on another column
     * moves a row up. For "ram", "Ramesh Stores" lands in the top group and "Shri Ram Traders" in
     * the bottom group; the result is top then bottom.
     */
    public void FilterData(String param) throws Exception {
        mFilteredDataList = new ArrayList<>();
        if (param != null && param.length() > 2) {
            List<OEDataRow> topList = new ArrayList<>();
            List<OEDataRow> bottomList = new ArrayList<>();
            List<OEColumn> columns = new ArrayList<>();
            for (String keyword : search_filters)
                columns.add(db(getActivity()).getModelColumn(keyword));
            for (OEDataRow object : mOriginalDataList) {
                for (OEColumn column : columns) {

                    // Many-to-one columns are matched on the related record's "name"; columns
                    // whose type object is a String are matched on the row's own value; other
                    // column types never match.
                    if (column.getType().getClass().equals(OEManyToOne.class)) {
                        OEM2ORecord record = object.getM2ORecord(column.getName());
                        if (record != null && record.getValue() != null
                                && !record.getValue().equals("false") && !record.getValue().equals("null")
                                && !record.getValue().equals("")) {

                            OEDataRow data = record.browse();
                            if (data.getString("name").toLowerCase().startsWith(param.toLowerCase())) {

                                topList.add(object);
                                bottomList.remove(object);
                            } else if (data.getString("name").toLowerCase().contains(param.toLowerCase())) {
                                if (!topList.contains(object)) {
                                    bottomList.add(object);
                                }
                            }
                        }
                    } else if (column.getType().getClass().equals(String.class)) {
                        if (object.hasField(column.getName())) {
                            String columnValue = object.getString(column.getName());
                            if (columnValue.toLowerCase().startsWith(param.toLowerCase())) {

                                if (!topList.contains(object)) topList.add(object);
                                bottomList.remove(object);
                            } else if (columnValue.toLowerCase().contains(param.toLowerCase())) {
                                if (!topList.contains(object)) {
                                    bottomList.add(object);
                                }
                            }
                        }
                    }
                }


            }

            mFilteredDataList = new ArrayList<>(topList);
            mFilteredDataList.addAll(bottomList);
        }
    }

    /**
     * Adds the search action to the toolbar; it opens the same name-or-code search as a click on
     * the result list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem mMenuSearch = menu.findItem(R.id.menu_base_tab_fragment_search);
        View actionSearch = mMenuSearch.getActionView();
        actionSearch.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "code"));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Retailer List";
    }

    /**
     * Runs at most once per fragment instance; the flag is set before the query, so a failure does
     * not cause a retry. It counts this plan's beat retailers with no named local retailer, the
     * rows the retailer query leaves out, and when any exist offers a beat sync or cancel.
     */
    private void PerformBeatRetailerCountCheck(final Context context) {


        if (!missingRetailersShown) {
            missingRetailersShown = true;

            OEDatabase db = db(context);
            Cursor cursor = db.RawQuery("SELECT count(*) as count FROM beat_plan_retailer bpr LEFT OUTER JOIN res_retailer r on r.id=bpr.retailer_id WHERE bpr.beat_plan_id = " + beatplanid + " AND r.name is NULL ");

            int mis_count = 0;
            if (cursor.moveToFirst()) {
                mis_count = cursor.getInt(0);
            }

            if (cursor != null) cursor.close();

            String dialogMSG = "There is mis-match in Beat Retailer List. Count : " + mis_count + ". " +
                    "\n\nPlease perform 'Beat Sync' OR Contact Administrator.";

            if (mis_count > 0) {

                BaseFragment.ShowAlertDialog(context, "Warning", dialogMSG,
                        "Sync", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // on Sync
                                syncBeat(getActivity(), beatplanid);
                                sDialog.dismiss();
                            }
                        }, "Cancel", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                            }
                        });
            }
        }


    }

    /**
     * Runs the retailer query on the calling thread, computes the header progress, then posts a
     * runnable that fills every tab's static adapter and writes the tab labels with counts.
     * mOriginalDataList is set to the new "all" list when this method returns, before the posted
     * runnable runs.
     */
    public void LoadBeatRetailersOnUiThread(Context context, int beat_plan_id) {

        greencall_count = 0;
        try {
            HashMap<String, List<OEDataRow>> retailerHashMap;
            retailerHashMap = selectRetailersInSequence(context, beat_plan_id);

            final List<OEDataRow> allRetailers = retailerHashMap.get("all");
            final List<OEDataRow> notVisitedRetailers = retailerHashMap.get("not_visited");
            final List<OEDataRow> orderedRetailers = retailerHashMap.get("ordered");
            final List<OEDataRow> zeroSalesRetailers = retailerHashMap.get("no_order");
            List<OEDataRow> todayRetailers = new ArrayList<>();
            todayRetailers.addAll(allRetailers);
            final List<OEDataRow> nearByRetailers = retailerHashMap.get("nearby");


            BeatScheduleDB beatScheduleDB = new BeatScheduleDB(mContext);
            OEDataRow beatSchedule = beatScheduleDB.select(beatscheduleid);

            // The denominator is the schedule's stored retailer_count, not the number of rows
            // loaded.
            int total_retailer = beatSchedule.getInt("retailer_count");
            int visited_retailer_count = orderedRetailers.size();
            double percent = 0;
            String progressLabel = "";

            // Productive calls are ordered retailers over total, using integer arithmetic: 7 of 30
            // gives 700 / 30 = 23, shown as "7/30 (23%)". With a total of 0 the label reads 0%.
            if (!no_sales) {
                if (total_retailer > 0) {
                    percent = (visited_retailer_count * 100) / total_retailer;
                    progressLabel = visited_retailer_count + "/" + total_retailer + " (" + Math.round(percent) + "%)";
                } else {
                    progressLabel = visited_retailer_count + "/" + total_retailer + " (0%)";
                }
            } else {

                // In no-sales mode the header shows coverage instead: visited is total minus
                // listed retailers, computed in double. Total 30 with 25 listed gives 5 and 16.67,
                // shown as "5/30 (17%)". The posted runnable later replaces this figure.
                if (total_retailer > 0) {
                    visited_retailer_count = total_retailer - todayRetailers.size();
                    percent = (double) (visited_retailer_count * 100) / total_retailer;
                    progressLabel = visited_retailer_count + "/" + total_retailer + " (" + Math.round(percent) + "%)";
                } else {
                    progressLabel = "0/" + total_retailer + " (0%)";
                }
                tvProductiveCallText.setText("Coverage");
            }

            tvProductivityPercentage.setText(progressLabel);

            final double finalPercent = percent;
            // The bar update is posted so it runs after the current layout pass.
            progressPC.post(new Runnable() {
                @Override
                public void run() {
                    progressPC.setProgress((float) finalPercent);
                }
            });

            // Repeats the header weighting from onCreateView, now with the green call count from
            // this load.
            if (show_greencall) {
                layout_green_call.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.33);
                layout_add_retailer.setLayoutParams(params);
                layoutPC.setLayoutParams(params);
                layout_green_call.setLayoutParams(params);
                tvGreenCall.setText(Integer.toString(greencall_count));
            } else {
                layout_green_call.setVisibility(View.GONE);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.5);
                layout_add_retailer.setLayoutParams(params);
                layoutPC.setLayoutParams(params);
            }

            retailer_tabs.post(new Runnable() {
                @Override
                public void run() {

                    // Each adapter gets a new list holding the same row objects, so later changes
                    // to these lists do not alter the adapters' data. The drag card and reverse
                    // button are shown only when the All tab has rows.
                    final List<OEDataRow> allRetailersCopy = new ArrayList<>();
                    allRetailersCopy.addAll(allRetailers);
                    RetailerList.mRetailerAdapter
                            .setData(mContext, allRetailersCopy, beat_plan_id, beatscheduleid, territory_id, "all");
                    RetailerList.mRetailerAdapter.notifyDataSetChanged();
                    RetailerList.layoutLoader.setVisibility(View.GONE);
                    if (allRetailersCopy.size() > 0) {
                        RetailerList.reldragCard.setVisibility(View.VISIBLE);
                        RetailerList.rvRetailer.setVisibility(View.VISIBLE);
                        RetailerList.layoutNoRetialer.setVisibility(View.GONE);
                        RetailerList.btnReverse.setVisibility(View.VISIBLE);
                    } else {
                        RetailerList.rvRetailer.setVisibility(View.GONE);
                        RetailerList.layoutNoRetialer.setVisibility(View.VISIBLE);
                        RetailerList.reldragCard.setVisibility(View.GONE);
                        RetailerList.btnReverse.setVisibility(View.GONE);
                    }


                    final List<OEDataRow> notVisitedRetailersCopy = new ArrayList<>();
                    notVisitedRetailersCopy.addAll(notVisitedRetailers);
                    NotVisitedRetailerList.mRetailerAdapter.setData(mContext, notVisitedRetailersCopy, beat_plan_id, beatscheduleid, territory_id, "beat_retailer_list");
                    NotVisitedRetailerList.mRetailerAdapter.notifyDataSetChanged();
                    NotVisitedRetailerList.layoutLoader.setVisibility(View.GONE);
                    if (notVisitedRetailersCopy.size() > 0) {
                        NotVisitedRetailerList.rvRetailer.setVisibility(View.VISIBLE);
                        NotVisitedRetailerList.layoutNoRetialer.setVisibility(View.GONE);
                    } else {
                        NotVisitedRetailerList.layoutLoader.setVisibility(View.GONE);
                        NotVisitedRetailerList.rvRetailer.setVisibility(View.GONE);
                        NotVisitedRetailerList.layoutNoRetialer.setVisibility(View.VISIBLE);
                    }

                    if (feature_retailers_nearby) {
                        final List<OEDataRow> nearByRetailersCopy = new ArrayList<>();
                        nearByRetailersCopy.addAll(nearByRetailers);
                        // The nearby tab also receives the full not-visited list along with its
                        // own distance-sorted rows.
                        NearbyRetailerList.setNotVisitedOutlets(notVisitedRetailers);
                        NearbyRetailerList.mRetailerAdapter.setData(mContext, nearByRetailersCopy, beat_plan_id, beatscheduleid, territory_id, "beat_retailer_list");
                        NearbyRetailerList.mRetailerAdapter.notifyDataSetChanged();
                        NearbyRetailerList.layoutLoader.setVisibility(View.GONE);
                        if (nearByRetailers.size() > 0) {
                            NearbyRetailerList.rvRetailer.setVisibility(View.VISIBLE);
                            NearbyRetailerList.layoutNoRetialer.setVisibility(View.GONE);
                        } else {
                            NearbyRetailerList.layoutLoader.setVisibility(View.GONE);
                            NearbyRetailerList.rvRetailer.setVisibility(View.GONE);
                            NearbyRetailerList.layoutNoRetialer.setVisibility(View.VISIBLE);
                        }
                    }

                    // Planned visits use the first space-separated part of "beat_date" when
                    // present, else today. Only this user's schedule or draft visits are kept
                    // whose partner is not already in the not-visited list; a visit for partner 12
                    // is dropped when retailer 12 is listed there.
                    List<OEDataRow> mtd_planned_visits = new ArrayList<>();
                    try {
                        String date = OEDate.getDay();
                        if (bundle.containsKey("beat_date"))
                            date = bundle.getString("beat_date").split(" ")[0];
                        VisitsDB visitsDB = new VisitsDB(mContext);
                        String whereQuery = "state in ('schedule', 'draft') and strftime('%Y-%m-%d',planned_time) = '" +
                                date + "' and user_id=" + OEUser.current(mContext).getUserId();

                        List<OEDataRow> planned_visits = visitsDB.selectRaw(whereQuery);


                        // keep only the visits whose partner is not already in the not-visited list
                        for (OEDataRow visitsRow : planned_visits) {
                            boolean present = false;
                            for (OEDataRow retailerRow : notVisitedRetailersCopy) {
                                if (retailerRow.hasField("id") &&
                                        visitsRow.hasField("partner_id") &&
                                        Objects.equals(retailerRow.getInt("id"), visitsRow.getInt("partner_id"))) {
                                    present = true;
                                    break;
                                }
                            }
                            if (!present) mtd_planned_visits.add(visitsRow);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (module_visits) {
                        PlannedVisitsList.visitsListAdapter
                                .setData(mContext, mtd_planned_visits, beat_plan_id, beatscheduleid);
                        PlannedVisitsList.visitsListAdapter.notifyDataSetChanged();
                        PlannedVisitsList.layoutLoader.setVisibility(View.GONE);
                        if (mtd_planned_visits.size() > 0) {
                            PlannedVisitsList.rvRetailer.setVisibility(View.VISIBLE);
                            PlannedVisitsList.layoutNoRetialer.setVisibility(View.GONE);
                        } else {
                            PlannedVisitsList.layoutLoader.setVisibility(View.GONE);
                            PlannedVisitsList.rvRetailer.setVisibility(View.GONE);
                            PlannedVisitsList.layoutNoRetialer.setVisibility(View.VISIBLE);
                        }
                    }

                    // The Orders tab is filled with ordered retailers only in the normal mode; in
                    // no-sales mode the same page shows today's visited retailers further down.
                    if (!feature_hide_manager_sales && !no_sales) {
                        final List<OEDataRow> OrderedRetailersCopy = new ArrayList<>();
                        OrderedRetailersCopy.addAll(orderedRetailers);
                        OrdersList.mRetailerAdapter
                                .setData(mContext, OrderedRetailersCopy, beat_plan_id, beatscheduleid, territory_id, "beat_retailer_list");
                        OrdersList.mRetailerAdapter.notifyDataSetChanged();
                        OrdersList.layoutLoader.setVisibility(View.GONE);
                        if (OrderedRetailersCopy.size() > 0) {
                            OrdersList.rvRetailer.setVisibility(View.VISIBLE);
                            OrdersList.layoutNoRetialer.setVisibility(View.GONE);
                        } else {
                            OrdersList.rvRetailer.setVisibility(View.GONE);
                            OrdersList.layoutNoRetialer.setVisibility(View.VISIBLE);
                        }
                    }


                    if (!no_sales) {
                        final List<OEDataRow> ZeroOrderRetailersCopy = new ArrayList<>();
                        ZeroOrderRetailersCopy.addAll(zeroSalesRetailers);
                        ZeroOrdersRetailerList.mRetailerAdapter.setData(mContext, ZeroOrderRetailersCopy, beat_plan_id, beatscheduleid, territory_id, "beat_retailer_list");
                        ZeroOrdersRetailerList.mRetailerAdapter.notifyDataSetChanged();
                        ZeroOrdersRetailerList.layoutLoader.setVisibility(View.GONE);
                        if (ZeroOrderRetailersCopy.size() > 0) {
                            ZeroOrdersRetailerList.rvRetailer.setVisibility(View.VISIBLE);
                            ZeroOrdersRetailerList.layoutNoRetialer.setVisibility(View.GONE);
                        } else {
                            ZeroOrdersRetailerList.rvRetailer.setVisibility(View.GONE);
                            ZeroOrdersRetailerList.layoutNoRetialer.setVisibility(View.VISIBLE);
                        }
                    }


                    // Tab labels put the title and the count on two lines using the system line
                    // separator.
                    retailer_tabs.getTabAt(0).setText("All" + System.getProperty("line.separator") + allRetailers.size());

                    // With the Near By tab at position 1, the later tabs move one place right: Not
                    // Visited to 2, Ordered to 3, Zero Sales to 4 and Meetings to 5.
                    if (feature_retailers_nearby) {
                        retailer_tabs.getTabAt(Near_By_tab_index).setText("Near By" + System.getProperty("line.separator") + nearByRetailers.size());
                        not_visit_tab_index = 2;
                        Ordered_tab_index = 3;
                        Zero_Sales_tab_index = 4;
                        meetings_tab_index = 5;
                    }

                    // No-sales mode writes an "MTD NV" label here that is rewritten below with the
                    // month-to-date count; otherwise the label follows the must-visit flag.
                    if (no_sales) {
                        retailer_tabs.getTabAt(not_visit_tab_index).setText("MTD NV" + System.getProperty("line.separator") + notVisitedRetailersCopy.size());


                    } else {

                        if (feature_show_must_visit) {
                            retailer_tabs.getTabAt(not_visit_tab_index).setText("Must Visit" + System.getProperty("line.separator") + notVisitedRetailers.size());
                        } else {
                            retailer_tabs.getTabAt(not_visit_tab_index).setText(LabelConfigModel.SecondaryNotVisited + System.getProperty("line.separator") + notVisitedRetailers.size());
                        }
                    }
                    if (!feature_hide_manager_sales && !no_sales) {
                        retailer_tabs.getTabAt(Ordered_tab_index).setText(LabelConfigModel.SecondaryOrderHeading + System.getProperty("line.separator") + orderedRetailers.size());
                        retailer_tabs.getTabAt(Zero_Sales_tab_index).setText(LabelConfigModel.SecondaryZeroOrder + System.getProperty("line.separator") + zeroSalesRetailers.size());
                    } else if (no_sales) {
                        List<Object> activityIds = new ArrayList<>();

                        try {
                            String todayVisits = "select  distinct(bo.retailer_id), bo.retailer_name, bo.beat_schedule_id, bat.name, bo.status " +
                                    "from beat_orders bo " +
                                    "left join beat_activity_type bat on bat.id = bo.type_id " +
                                    "                         where bat.action_type = 'Check In' and bo.beat_schedule_id = " + beatscheduleid + " " +
                                    "and status = 1 " +
                                    "                         ORDER by retailer_id desc, status desc";

                            BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                            Cursor cursor = beatOrdersDB.RawQuery(todayVisits);

                            List<OEColumn> displayCols = new ArrayList<>();
                            displayCols.add(new OEColumn("retailer_id", "Retailer ID", BaseFields.varchar(128)));
                            displayCols.add(new OEColumn("retailer_name", "Retailer Name", BaseFields.varchar(128)));
                            displayCols.add(new OEColumn("beat_schedule_id", "beat schedule id", BaseFields.varchar(128)));
                            displayCols.add(new OEColumn("name", "name", BaseFields.varchar(128)));
                            displayCols.add(new OEColumn("status", "status", BaseFields.varchar(128)));

                            if (cursor.moveToFirst()) {
                                do {
                                    OEDataRow row = new OEDataRow();
                                    int position = 0;
                                    for (OEColumn col : displayCols) {
                                        row.put(col.getName(), cursor.getString(position++));
                                    }
                                    if (row.hasField("retailer_id"))
                                        activityIds.add(row.getInt("retailer_id"));
                                }
                                while (cursor.moveToNext());
                            }
                            cursor.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // todayRetailers still holds the copy of every retailer made earlier, so
                        // it is cleared before today's visited rows are collected.
                        todayRetailers.clear();

                        for (OEDataRow retail : allRetailers) {
                            if (retail.hasField("id") && activityIds.contains(retail.getInt("id")))
                                todayRetailers.add(retail);
                        }

                        retailer_tabs.getTabAt(Ordered_tab_index).setText("Today" + System.getProperty("line.separator") + todayRetailers.size());

                        OrdersList.mRetailerAdapter
                                .setData(mContext, todayRetailers, beat_plan_id, beatscheduleid, territory_id, "beat_retailer_list");
                        OrdersList.mRetailerAdapter.notifyDataSetChanged();
                        OrdersList.layoutLoader.setVisibility(View.GONE);
                        if (todayRetailers.size() > 0) {
                            OrdersList.rvRetailer.setVisibility(View.VISIBLE);
                            OrdersList.layoutNoRetialer.setVisibility(View.GONE);
                        } else {
                            OrdersList.rvRetailer.setVisibility(View.GONE);
                            OrdersList.layoutNoRetialer.setVisibility(View.VISIBLE);
                        }


                        int today_visited_retailer_count = todayRetailers.size();
                        float today_percentage = 0;
                        String todayProgressLabel = "";

                        if (allRetailersCopy.size() > 0)
                            today_percentage = (today_visited_retailer_count * 100) / allRetailersCopy.size();

                        todayProgressLabel = Math.round(today_percentage) + "%";

                        progressPC.setProgress(today_percentage);
                        tvProductivityPercentage.setText(todayProgressLabel);
                    } else {
                        // Reached when manager sales are hidden outside no-sales mode: the Orders
                        // page is absent, so with tabs All, Not Visited and Zero Orders, index 2
                        // is the Zero Orders page, labelled "Visited" with the zero-sales count.
                        retailer_tabs.getTabAt(Ordered_tab_index).setText("Visited" + System.getProperty("line.separator") + zeroSalesRetailers.size());
                    }
                    // MTD not visited keeps retailers with no successful check-in in the current
                    // calendar month and year, minus those visited today. Coverage is (all minus
                    // MTD) times 100 over all in integer arithmetic: 30 retailers with 12 pending
                    // give 60%, and no pending gives 100%. Posted, this bar value is the one left
                    // showing.
                    if (no_sales) {
                        List<OEDataRow> mtd_retailers = new ArrayList<>();
                        for (OEDataRow allRetel : allRetailersCopy) {

                            if (allRetel.hasField("last_successful_checkin")) {
                                String last_successful_checkin = allRetel.getLocalDate("last_successful_checkin");

                                Calendar checkInDate = Calendar.getInstance();
                                Calendar todayDate = Calendar.getInstance();

                                checkInDate.setTime(OEDate.parseDateNew(last_successful_checkin));
                                todayDate.setTime(new Date());

                                if (checkInDate.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR) &&
                                        checkInDate.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH)) {
                                    continue;
                                } else {
                                    mtd_retailers.add(allRetel);
                                }
                            } else {
                                mtd_retailers.add(allRetel);
                            }
                        }
                        mtd_retailers.removeAll(todayRetailers);

                        retailer_tabs.getTabAt(not_visit_tab_index).setText("MTD NV" + System.getProperty("line.separator") + mtd_retailers.size());

                        NotVisitedRetailerList.mRetailerAdapter.setData(mContext, mtd_retailers, beat_plan_id, beatscheduleid, territory_id, "beat_retailer_list");
                        NotVisitedRetailerList.mRetailerAdapter.notifyDataSetChanged();
                        NotVisitedRetailerList.layoutLoader.setVisibility(View.GONE);
                        if (mtd_retailers.size() > 0) {
                            NotVisitedRetailerList.rvRetailer.setVisibility(View.VISIBLE);
                            NotVisitedRetailerList.layoutNoRetialer.setVisibility(View.GONE);
                        } else {
                            NotVisitedRetailerList.layoutLoader.setVisibility(View.GONE);
                            NotVisitedRetailerList.rvRetailer.setVisibility(View.GONE);
                            NotVisitedRetailerList.layoutNoRetialer.setVisibility(View.VISIBLE);
                        }

                        int visited_retailer_count = mtd_retailers.size();
                        float percentage = 100;
                        String progressLabel = "";
                        if (visited_retailer_count > 0)
                            percentage = ((allRetailers.size() - mtd_retailers.size()) * 100) / allRetailers.size();

                        progressLabel = Math.round(percentage) + "%";
                        tvProductiveCallText.setText("Coverage");
                        tvProductivityPercentage.setText(progressLabel);

                        final double finalPercentage = percentage;
                        progressPC.post(new Runnable() {
                            @Override
                            public void run() {
                                progressPC.setProgress((float) finalPercentage);
                            }
                        });
                    }

                    // In no-sales mode the meetings tab is taken as the last tab; otherwise the
                    // static index, 4 or 5, is used.
                    if (module_visits) {
                        if (no_sales) {
                            meetings_tab_index = retailer_tabs.getTabCount() - 1;
                        }
                        retailer_tabs.getTabAt(meetings_tab_index).setText(LabelConfigModel.Visits + System.getProperty("line.separator") + mtd_planned_visits.size());
                    }

                    // Opens the second tab once the lists are filled, which is Near By when that
                    // tab exists and Not Visited otherwise.
                    retailer_viewpager.setCurrentItem(1);
                }
            });
            // Search works only over this "all" list, so search results reflect the most recent
            // load.
            mOriginalDataList = allRetailers;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
