/*
 * Shows the retailers of one beat plan as cards in their stored sequence, with today's visit
 * result, order history, target progress and status badges, and sends a tap on a card to the
 * retailer, project or supplier screen that fits it. onCreate first rewrites per-beat figures in
 * the local database: the zero-sales flags, and today's order and no-order totals. onCreateView
 * then loads the rows through selectRetailersInSequence and caches the feature flags that
 * CreateListItemView reads for every card. notifyDataChanged repeats the load after a sync, a
 * saved drag order or a quick edit, and hands the same fresh list to both the adapter and the
 * draggable list view. Menu actions, doSync and the card dialogs run server work as background
 * tasks, and a long press offers a snackbar that writes the on-screen order back as the new
 * sequence.
 */
package com.renroza.salesdiary.beatplan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.BaseO2MListFragment;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.DraggableListView.DynamicListView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.dashboard.BeatPlanDashboard;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.products.ProductMapDB;
import com.renroza.salesdiary.projects.ProjectDetails;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.util.MathHelper;
import com.google.android.material.snackbar.Snackbar;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * List fragment whose rows are OEDataRow maps built by selectRetailersInSequence. It uses the
 * inherited listView, listAdapter, mRecordsList, originallist and scope, and overrides
 * CreateListItemView to fill one card per row.
 */
public class BeatPlanRetailerList extends BaseO2MListFragment {
    public static final BaseLogger aLog = BaseLogger.getLogger(BeatPlanRetailerList.class);
    /**
     * Id of the beat plan on screen, taken from the beat_plan_id argument. It stays 0 when that
     * argument is absent. It is pasted as a number into most of the SQL strings in this class and
     * put into every bundle this screen opens.
     */
    int beatplanid = 0;
    /**
     * Count of beat rows whose retailer_id could not be parsed as an integer during the last
     * getRetailersIds call. It is reset to 0 at the start of each call and reported in a toast
     * when above 0.
     */
    int skippedretalers = 0;
    /**
     * Comma-separated retailer ids of this beat, for example "5,9". Only the IN clause of today's
     * order and no-order update in updateBeatRetailerDetials uses it.
     */
    String retailer_ids = "";
    /**
     * Non-null only while the save-sequence prompt exists. Both back handlers test it: back first
     * dismisses the prompt and clears this field, and only a later back leaves the screen.
     */
    Snackbar snackbar = null;
    FloatingActionButton filterVisitedOutlets, toggleSequence;
    /**
     * Makes the missing-retailer warning in PrformBeatRetailerCountCheck appear at most once for
     * each instance of this fragment.
     */
    Boolean missingRetailersShown = false;
    OEDataRow beatRow;
    /**
     * True when feature_no_sales is installed. The menu then offers only Sync Beat, the zero-sales
     * badge is never shown, and the card shows the retailer code in place of the id.
     */
    boolean nosale;
    List<OEDataRow> appRow;
    /**
     * Number of days without an order after which a retailer counts as zero-sales. It is taken
     * from the first application settings row when that value is positive and falls back to 90
     * otherwise. The list SQL uses it, and so does the badge note text.
     */
    private Integer zero_sale_days;
    boolean show_weekly_order_indicator = false;
    /**
     * The flags from here down are filled from ModulesConfig in onCreateView and read on every
     * card bind. This keeps CreateListItemView from querying the installed modules each time for
     * these particular features.
     */
    boolean simplifyUI;
    boolean retailerTargetEnabled, otp_enabled;
    /**
     * View of the most recent removal-approval popup. It is replaced each time a removed
     * retailer's card is tapped with removal approval enabled.
     */
    private View popupView;
    boolean retailerStatusEnabled, feature_retailer_visit_frequency;
    private boolean SelectorShown = false;
    /**
     * Today's date from OEDate.getDay. The SQL compares it for equality with strftime('%Y-%m-%d',
     * ...) values, so it finds today's orders and activities only when it has that same
     * year-month-day form.
     */
    private String todayscheduledate;
    /**
     * When true, a long weekly_indicator keeps its last six digits instead of its first six, the
     * v2 colour scheme is used, and the visit adherence badge may show.
     */
    private boolean feature_visit_indicator_v2;
    boolean removal_approve = false;
    /**
     * Checked together with the row's own green_call field before the green-call badge is shown on
     * an ordered card.
     */
    boolean green_call = false;
    /**
     * True when feature_delivery_distance is installed. Only then is the distance to each retailer
     * measured and the sequence number and name coloured by it.
     */
    boolean retailer_proximity = false;

    /**
     * Reads the beat id and, before any view exists, rewrites the zero_sales flag on
     * beat_plan_retailer and today's order totals on res_retailer. This order matters because the
     * list query in onCreateView reads those columns. getRetailersIds has to run before
     * updateBeatRetailerDetials, because the id string it returns limits which retailers that
     * update touches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Read here so it is already set when onCreateView builds the menu, and when the cards
        // test it for the zero-sales badge and the code display.
        nosale = ModulesConfig.IsInstalled("feature_no_sales", getActivity());

        // With no arguments only a toast is shown. beatplanid stays 0, and onCreateView still runs
        // its queries with that id.
        if (args == null) {
            Toast.makeText(getActivity(), "Error : Beat Plan Not Selected.", Toast.LENGTH_LONG).show();

        } else {
            // Set before updateBeatRetailerDetials and the list query, because both compare order
            // and activity times with this date.
            todayscheduledate = OEDate.getDay();

            if (args.containsKey("beat_plan_id")) {
                beatplanid = args.getInt("beat_plan_id");
                // A failure in either step is logged and shown as one toast. The screen still goes
                // on to load whatever rows the database holds.
                try {
                    retailer_ids = getRetailersIds();
                    updateBeatRetailerDetials();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Error : Contact Support Team.", Toast.LENGTH_LONG).show();
                    aLog.error(e);
                }
            }
        }

    }

    /**
     * Loads the rows and settings, then sets up the title, menu, search and rearranging. An
     * exception in the first block only shows a toast and is logged; the back handler, the two
     * indicator flags and the base view are still set up after it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        try {

            // Loaded before the base class builds its view, so the list has rows the first time it
            // is drawn.
            mRecordsList = selectRetailersInSequence(beatplanid);
            appRow = new ApplicationDB(mContext).select();
            // Example: a settings row with zero_sale_days 30 gives 30; a value of 0, a missing
            // field or no settings row gives 90. selectRetailersInSequence has already applied the
            // same rule, so this repeats the value it set.
            if (appRow.size() > 0 && appRow.get(0).hasField("zero_sale_days") && appRow.get(0).getInt("zero_sale_days") > 0)
                zero_sale_days = appRow.get(0).getInt("zero_sale_days");
            else
                zero_sale_days = 90;
            BeatPlanDB beatPlanDB = new BeatPlanDB(mContext);
            beatRow = beatPlanDB.select(beatplanid);
            // Runs after the list load and shows its warning only on the first call for this
            // fragment instance.
            PrformBeatRetailerCountCheck();

            // The tracker keeps one current beat. This screen records its beat only when none is
            // set (id 0), so a beat that was already recorded is left in place.
            LocationTracker tracker = MainActivity.getLocationTracker();
            tracker.checkGPSStatus();
            if (tracker.get_Current_Beat_Plan_Id() == 0)
                tracker.set_Current_Beat_Plan_Id(beatplanid);

            // These flags are cached in fields because CreateListItemView reads them for every
            // card it binds.
            retailer_proximity = ModulesConfig.IsInstalled("feature_delivery_distance", mContext);
            retailerTargetEnabled = ModulesConfig.IsInstalled("feature_retailer_target", mContext);
            otp_enabled = ModulesConfig.IsInstalled("feature_verify_retailer_with_otp", mContext);
            retailerStatusEnabled = ModulesConfig.IsInstalled("feature_retailer_status", mContext);
            simplifyUI = ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext);
            feature_retailer_visit_frequency=ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext);
            // The title is the beat's name followed by " Beat", so a beat named North gives "North
            // Beat". The beat row is selected again here instead of reusing beatRow.
            scope.main().setTitle(new BeatPlanDB(getActivity()).select(beatplanid).getString("name") + " Beat");
            SetAdditionalMenuButton();
            setHasOptionsMenu(true);
            // Search matches either the retailer name or the code column of the loaded rows.
            multipleSearch("Search by Name or Code", Arrays.asList("name", "code"));
            AllowRearrange();

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error : Contact Support Team.", Toast.LENGTH_LONG).show();
            aLog.error(e);
        }
        // While the save-sequence snackbar is shown, back only dismisses it. Otherwise back goes
        // to the home fragment instead of the previous screen.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                } else {
                    scope.main().startHomeFragment();
                }
            }
        }, requireActivity());
        // Set outside the try block, so they hold a value even when the setup above threw.
        // CreateListItemView reads feature_visit_indicator_v2 for every card.
        show_weekly_order_indicator = ModulesConfig.IsInstalled("feature_weekly_order_indicator", getActivity());
        feature_visit_indicator_v2 = ModulesConfig.IsInstalled("feature_visit_indicator_v2", getActivity());
        return super.onCreateView(inflater, viewGroup, savedInstanceState);
    }

    /**
     * Counts rows of this beat in beat_plan_retailer whose retailer has no named row in
     * res_retailer. The left join leaves r.name NULL both when the retailer row is missing and
     * when its name is NULL. For example, 3 such rows give a dialog ending "Count : 3". The flag
     * is set whether or not a dialog appeared, so the query runs once per fragment instance.
     */
    private void PrformBeatRetailerCountCheck() {
        if (!missingRetailersShown) {
            Cursor cursor = db(getActivity()).RawQuery("SELECT count(*) as count FROM beat_plan_retailer bpr " +
                    "LEFT OUTER JOIN res_retailer r on r.id=bpr.retailer_id " +
                    "WHERE bpr.beat_plan_id = " + beatplanid + " AND r.name is NULL ");

            // count stays 0 when the cursor has no first row, and in that case no warning is
            // shown.
            int count = 0;
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
            cursor.close();
            if (count > 0)
                BaseFragment.ShowAlertDialog(getActivity(), "Warning", "There is miss match in Beat Retailer List. Count : " + count + ". \n\nPlease perform 'beat sync' OR Contact Administrator.");
            missingRetailersShown = true;
        }
    }


    /**
     * Reloads the rows from the database in sequence order. It then gives the same list to
     * originallist, the adapter and the draggable list view, so searching, drawing and dragging
     * all work on the fresh data.
     */
    @Override
    public void notifyDataChanged() {
        mRecordsList = selectRetailersInSequence(beatplanid);
        // Replaced so that a later search filters the reloaded rows and not the rows from before
        // the reload.
        originallist = mRecordsList;
        listAdapter.setData(mRecordsList);
        ((DynamicListView) listView).setListData(mRecordsList);
    }

    /**
     * Recomputes two sets of per-beat figures with SQL updates. First, for every
     * beat_plan_retailer row it sets zero_sales to 'true' or 'false'. Second, for the retailers in
     * retailer_ids it sets order_taken and noorder_taken from today's orders and no-order
     * activities on this beat. The list query later turns these into the visit_status shown on
     * each card.
     */
    private void updateBeatRetailerDetials() throws Exception {
        // The LIKE patterns have no wildcards, so in SQLite they match type names equal to Order
        // or No Order, ignoring ASCII case. Only whether the Order list is empty is used; the ids
        // come from the No Order list.
        List<OEDataRow> ot = new BeatActivityTypeDB(getActivity()).select("action_type like ?", new String[]{"Order"});
        List<OEDataRow> not = new BeatActivityTypeDB(getActivity()).select("action_type like ?", new String[]{"No Order"});
        List<OEDataRow> apps = new ApplicationDB(mContext).select();
        int zerodays;
        // Same rule as zero_sale_days: a positive setting is used as given, and anything else
        // gives 90 days.
        if (apps.size() > 0 && apps.get(0).hasField("zero_sale_days"))
            if (apps.get(0).getInt("zero_sale_days") > 0)
                zerodays = apps.get(0).getInt("zero_sale_days");
            else
                zerodays = 90;
        else
            zerodays = 90;
        // The lod date per beat row is the later of the newest sale_order on this beat and
        // bpr.last_order_date. When only one exists it is used, and the retailer's create_date is
        // used when neither does; the text 'null' counts as missing. Example with zerodays 90: lod
        // 100 days ago makes the comparison 1, which is not 0, so 'true'; lod 20 days ago gives
        // 'false'. A NULL lod makes the comparison NULL, and the CASE then also yields 'true'.
        db(mContext).ExecuteQuery("update beat_plan_retailer set zero_sales =  " +
                "(    select case when ((julianday('now') - julianday(lod)) > " + zerodays + ") ==0  " +
                "then 'false' else 'true' end as zerosale_days from  " +
                " (   select bpr.id, so.date_order,bpr.last_order_date,rr.create_date,  " +
                "CASE   WHEN (so.date_order is 'null' or so.date_order is NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)" +
                "      THEN rr.create_date   " +
                "WHEN (so.date_order is not 'null' and so.date_order is not NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)  " +
                "  THEN so.date_order   " +
                "WHEN (so.date_order is 'null' or so.date_order is null) and (bpr.last_order_date is not 'null' and bpr.last_order_date is not null) is not null   " +
                " THEN bpr.last_order_date  " +
                " WHEN (julianday(so.date_order) > julianday(bpr.last_order_date))  " +
                " THEN so.date_order  " +
                "WHEN (julianday(bpr.last_order_date) > julianday(so.date_order))   " +
                " THEN bpr.last_order_date  " +
                "WHEN (julianday(so.date_order) = julianday(bpr.last_order_date))  " +
                " THEN so.date_order  " +
                "ELSE rr.create_date  " +
                "END  as lod  " +
                "from beat_plan_retailer bpr  " +
                "left join res_retailer rr  ON rr.id = bpr.retailer_id " +
                "left join    (select partner_id, max(date_order) as date_order from sale_order where beat_plan_id = " + beatplanid + " group by partner_id) so " +
                "on so.partner_id = rr.id " +
                "where bpr.beat_plan_id =  " + beatplanid + " " +
                "group by bpr.id )  where id = beat_plan_retailer.id)");

        // Both activity type lists must be non-empty. Otherwise the totals keep their earlier
        // values and only a toast is shown.
        if (ot.size() > 0 && not.size() > 0) {
            String noot = null;
            // Joins the No Order type ids with commas. For example, ids 4 and 7 give "4,7", which
            // is used in the IN clause below.
            for (OEDataRow oe : not) {
                if (noot != null)
                    noot = noot + "," + Integer.parseInt(oe.getInt("id").toString());
                else
                    noot = "" + Integer.parseInt(oe.getInt("id").toString());

            }
            // order_taken becomes the sum of amount_total over today's non-cancelled orders for
            // this beat, and is NULL when there are none. noorder_taken becomes the count of
            // today's No Order activities, which is 0 when there are none. visit_status in
            // selectRetailersInSequence depends on this difference between NULL and a number.
            db(getActivity()).ExecuteQuery("UPDATE  res_retailer" +
                    " SET order_taken = (SELECT  ifnull(SUM(O.amount_total),null) " +
                    "FROM sale_order O WHERE O.state != 'cancel' and O.partner_id = res_retailer.id and O.beat_plan_id = " + beatplanid + " and strftime('%Y-%m-%d',O.date_order)='" + todayscheduledate + "' )," +
                    "  noorder_taken = (SELECT ifnull(COUNT(B.id),null) " +
                    "FROM beat_orders B WHERE B.retailer_id = res_retailer.id and B.type_id in ("
                    + noot + ") and B.beat_plan_id = " + beatplanid + " and strftime('%Y-%m-%d',B.device_time)='" + todayscheduledate + "')" +
                    " WHERE res_retailer.id IN (" + retailer_ids + ")");
        } else
            Toast.makeText(getActivity(), "Beat Activity Type missing . . .", Toast.LENGTH_SHORT).show();

    }

    /**
     * Builds the comma-separated list of retailer ids for this beat from the many-to-one
     * retailer_id values. Any row whose value does not parse as an integer is counted in
     * skippedretalers instead of being added as an id.
     */
    private String getRetailersIds() throws Exception {
        List<OEDataRow> bpr = new BeatPlanRetailerDB(getActivity()).select("beat_plan_id = ? ", new String[]{beatplanid + ""});
        skippedretalers = 0;
        StringBuilder built = new StringBuilder();
        for (OEDataRow row : bpr) {
            try {
                // A comma goes before every id, and replaceFirst removes the leading one. For
                // example, ids 5 and 9 give ",5,9" and then "5,9".
                built.append(",");
                built.append(Integer.parseInt(row.getM2ORecord("retailer_id").getValue()));
            } catch (Exception e) {
                // The comma for this row has already been appended at this point; only the number
                // is skipped.
                skippedretalers = skippedretalers + 1;
            }
        }
        if (skippedretalers > 0)
            Toast.makeText(getActivity(), "Error : " + skippedretalers + " retailers skipped.", Toast.LENGTH_LONG).show();

        return built.toString().replaceFirst(",", "");
    }

    /**
     * Runs one SQL query for the beat and copies every result row into an OEDataRow, using the
     * column list below. Rows come out in beat sequence order. On any exception the cursor is
     * closed, a toast is shown, and the rows read so far are returned, which may be an empty list.
     */
    private List<OEDataRow> selectRetailersInSequence(int beat_plan_id) {
        Cursor cursor = null;
        List<OEDataRow> rows = new ArrayList<OEDataRow>();
        try {
            List<OEDataRow> apps = new ApplicationDB(mContext).select();
            // Stored in the field because the SQL below and the zero-sales badge note both use
            // this number of days.
            if (apps.size() > 0 && apps.get(0).hasField("zero_sale_days"))
                if (apps.get(0).getInt("zero_sale_days") > 0)
                    zero_sale_days = apps.get(0).getInt("zero_sale_days");
                else
                    zero_sale_days = 90;
            else
                zero_sale_days = 90;

            // Month period id used to join each retailer's monthly target and achievement from
            // target_master.
            int period_id = JcPeriodDB.getMonthPeriodId(mContext);

            // calobj is moved to day 1 of the current month and cal to the last day of that month.
            // In a 30-day month they give days 1 and 30, formatted with OEDate.androidFormat. They
            // bound the monthly check-in count join of the non-pharma query.
            Calendar calobj = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            calobj.add(Calendar.MONTH, 0);
            calobj.set(Calendar.DATE, 1);
            cal.setTime(calobj.getTime());
            cal.set(Calendar.DATE, calobj.getActualMaximum(Calendar.DATE));
            String firstdate = new SimpleDateFormat(OEDate.androidFormat).format(calobj.getTime());
            String lastdate = new SimpleDateFormat(OEDate.androidFormat).format(cal.getTime());
            String sql = "";
            // visit_status is 'Ordered' when order_taken is not NULL, 'Zero Sales' when
            // noorder_taken is above 0, and empty otherwise. activity_name is the name of the
            // latest No Order activity on this beat today. Its two ? marks are the only
            // placeholders in either query, so the arguments passed to RawQuery must stay in the
            // order beat id, then today's date.
            String visitStatusSql = "case when r.order_taken is not null then 'Ordered' " +
                    "when r.noorder_taken > 0 then 'Zero Sales' else '' end as visit_status, " +
                    "(select bat.name from beat_orders bo join beat_activity_type bat on bat.id = bo.type_id " +
                    "where bo.retailer_id = r.id and bo.beat_plan_id = ? and bat.action_type like 'No Order' " +
                    "and strftime('%Y-%m-%d',bo.device_time) = ? order by bo.device_time desc limit 1) as activity_name, ";
            // The pharma query reads the stored bpr.zero_sales and bpr.last_order_date and adds
            // is_doctor, but selects no status, OTP, attribute_json, partner_type or
            // visit_frequency. The other query works out last_order_date (lod subquery) and
            // zero_sales (zsd subquery) as it runs, with the same date rules as
            // updateBeatRetailerDetials, and selects those extra fields.
            if (MainActivity.isPharma)
                sql = "select bpr.zero_sales,bpr.last_order_date,bpr.order_frequency,B.order_count as total_order_count," +
                        "r.code, r.id, r.street, r.street2, r.zip, r.mid, r.sync_status, r.create_time, " +
                        "r.is_landmark, r.is_doctor, r.error_status, r.name, r.order_taken," +
                        "r.order_count, r.noorder_taken, r.class_type, r.mobile, r.target, r.partner_latitude, r.partner_longitude," +
                        "r.retailer_type,r.area_id,r.zone_id,bpr.weekly_indicator, bpr.comment," +
                        "bpr.class_auto, bpr.sequence,bpr.mid as unlink, bpr.id as bpr_id, bpr.remove, bpr.abv, bpr.als, pt.name as program_type," +
                        visitStatusSql +
                        "tm.target as retailer_monthly_target,tm.achievement as retailer_monthly_achievement from beat_plan_retailer bpr " +
                        "LEFT OUTER JOIN res_retailer r on r.id=bpr.retailer_id " +
                        "LEFT join (select so.partner_id, so.date_order FROM sale_order so group by so.partner_id order by date_order DESC) A on A.partner_id = r.id " +
                        "LEFT JOIN (SELECT distinct partner_id,count(id) as order_count FROM sale_order where datetime(date_order) >=datetime('now', '-3 Month')" +
                        "group by partner_id)B ON B.partner_id = r.id  " +
                        "LEFT JOIN target_master tm on tm.partner_id=bpr.retailer_id and period_id = " + period_id + " " +
                        "LEFT OUTER JOIN program_type pt on pt.id = r.program_type " +
                        "where bpr.beat_plan_id = " + beat_plan_id + " AND r.name is not null";
            else

            sql = "select zsd.zerosale_days as zero_sales,lod.last_order_date,bpr.visit_frequency,bpr.order_frequency,B.order_count as total_order_count," +
                    "r.code, r.id, r.street, r.street2, r.zip, r.mid, r.sync_status, r.create_time, " +
                    "r.is_landmark, r.error_status, r.name,r.order_taken," +
                    "r.order_count, r.noorder_taken, r.class_type, r.mobile, r.target, r.partner_latitude, r.partner_longitude, r.attribute_json," +
                    "bpr.partner_type, " +
                    "r.retailer_type,r.area_id,r.zone_id,bpr.weekly_indicator, bpr.comment," +
                    "bpr.class_auto, bpr.sequence,bpr.mid as unlink, bpr.id as bpr_id, bpr.remove, bpr.abv, bpr.als, " +
                    "pt.name as program_type, r.status, r.otp_verified,r.is_verified, r.otp, r.avg_business, r.key_outlet, r.active," +
                    visitStatusSql +
                    "tm.target as retailer_monthly_target,tm.achievement as retailer_monthly_achievement " +
                    "from beat_plan_retailer bpr " +
                    " LEFT JOIN   (  select bpr.id,   " +
                    "CASE    WHEN (so.date_order is not 'null' and so.date_order is not NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)     " +
                    "THEN so.date_order" +
                    "   WHEN (so.date_order is 'null' or so.date_order is null) and (bpr.last_order_date is not 'null' and bpr.last_order_date is not null) is not null    " +
                    "THEN bpr.last_order_date" +
                    "  WHEN (julianday(so.date_order) > julianday(bpr.last_order_date))     " +
                    "THEN so.date_order" +
                    "   WHEN (julianday(bpr.last_order_date) > julianday(so.date_order))     " +
                    "THEN bpr.last_order_date" +
                    "   ELSE bpr.last_order_date    END  as last_order_date  from beat_plan_retailer bpr  left join res_retailer rr  ON rr.id = bpr.retailer_id " +
                    "left join   (select partner_id, max(date_order) as date_order from sale_order where beat_plan_id = " + beat_plan_id + " group by partner_id)  so on so.partner_id = rr.id where bpr.beat_plan_id =  " + beat_plan_id + " group by rr.id  ) lod ON lod.id = bpr.id  " +
                    "LEFT JOIN target_master tm on tm.partner_id=bpr.retailer_id and period_id = " + period_id + " " +
                    "LEFT JOIN (select id,case when ((julianday('now') - julianday(lod)) > " + zero_sale_days + ") ==0  " +
                    "then 'false' else 'true' end as zerosale_days from " +
                    "   (   select bpr.id, so.date_order,bpr.last_order_date,rr.create_date,   " +
                    " CASE   WHEN (so.date_order is 'null' or so.date_order is NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)       " +
                    " THEN rr.create_date" +
                    "   WHEN (so.date_order is not 'null' and so.date_order is not NULL) and (bpr.last_order_date is 'null' or bpr.last_order_date is null)     " +
                    "THEN so.date_order" +
                    "   WHEN (so.date_order is 'null' or so.date_order is null) and (bpr.last_order_date is not 'null' and bpr.last_order_date is not null) is not null   " +
                    " THEN bpr.last_order_date   " +
                    " WHEN (julianday(so.date_order) > julianday(bpr.last_order_date))  " +
                    " THEN so.date_order   " +
                    "WHEN (julianday(bpr.last_order_date) > julianday(so.date_order))   " +
                    " THEN bpr.last_order_date   " +
                    "WHEN (julianday(so.date_order) = julianday(bpr.last_order_date))  " +
                    " THEN so.date_order " +
                    " ELSE rr.create_date  " +
                    "END  as lod  from beat_plan_retailer bpr   " +
                    " left join res_retailer rr  ON rr.id = bpr.retailer_id left join   (select partner_id, max(date_order) as date_order from sale_order where beat_plan_id = " + beat_plan_id + " group by partner_id) so on so.partner_id = rr.id where bpr.beat_plan_id =  " + beat_plan_id + " group by bpr.id ))   " +
                    "zsd ON zsd.id = bpr.id " +
                    "LEFT OUTER JOIN res_retailer r on r.id=bpr.retailer_id " +
                    " LEFT join (select so.partner_id, so.date_order FROM sale_order so group by so.partner_id order by date_order DESC) A on A.partner_id = r.id " +
                    " LEFT JOIN (SELECT distinct partner_id,count(id) as order_count FROM sale_order where datetime(date_order) >=datetime('now', '-3 Month')" +
                    "group by partner_id)B ON B.partner_id = r.id " +
                    " LEFT OUTER JOIN program_type pt on pt.id = r.program_type " +
                    " left join (select bo.retailer_id, count(id) as visit_count from beat_orders bo "+
                  " where bo.status = 1 and strftime('%Y-%m-%d',bo.device_time) >= '"+firstdate+"' and strftime('%Y-%m-%d',bo.device_time) <= '"+lastdate+"' and type_id in (select id from beat_activity_type where name = 'Check In') group by bo.retailer_id) vc on vc.retailer_id = r.id "+
                    "where bpr.beat_plan_id = " + beat_plan_id + " AND r.name is not null ";
            // Orders the rows by bpr.sequence, which is the order SaveBeatRetailerSequence writes
            // after a drag.
            sql = sql + " order by bpr.sequence ";

            // Each listed column is read from the cursor by name into the row through
            // createRowData. A selected field missing from this list never reaches the cards.
            // "target" appears twice, and the second put replaces the first with the same value.
            // is_doctor is added only for pharma, the one variant that selects it.
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("id", "id", BaseFields.integer()));
            columns.add(new OEColumn("mid", "Mobile id", BaseFields.varchar(50)));
            columns.add(new OEColumn("code", "Code", BaseFields.varchar(50)));
            columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
            columns.add(new OEColumn("create_time", "Create Time", BaseFields.datetime()));
            columns.add(new OEColumn("error_status", "Error", BaseFields.text()));
            columns.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
            columns.add(new OEColumn("order_taken", "Orders Taken", BaseFields.varchar(25)));
            columns.add(new OEColumn("order_count", "Orders Taken", BaseFields.varchar(25)));
            columns.add(new OEColumn("noorder_taken", "No-Orders Taken", BaseFields.integer()));
            columns.add(new OEColumn("is_landmark", "Is Landmark", BaseFields.bool(false)));
            if (MainActivity.isPharma)
                columns.add(new OEColumn("is_doctor", "Is Doctor", BaseFields.bool(false)));
            columns.add(new OEColumn("class_type", "Class", BaseFields.varchar(50)));
            columns.add(new OEColumn("class_auto", "Class", BaseFields.varchar(50)));
            columns.add(new OEColumn("mobile", "Mobile", BaseFields.phone()));
            columns.add(new OEColumn("target", "Target", BaseFields.integer()));
            columns.add(new OEColumn("partner_latitude", "Latitude", BaseFields.location()));
            columns.add(new OEColumn("partner_longitude", "Longitude", BaseFields.location()));
            columns.add(new OEColumn("target", "Target", BaseFields.integer()));
            columns.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
            columns.add(new OEColumn("street", "Street", BaseFields.varchar(50)));
            columns.add(new OEColumn("street2", "Street 2", BaseFields.varchar(50)));
            columns.add(new OEColumn("zip", "Zip", BaseFields.zipcode()));
            columns.add(new OEColumn("unlink", "unlink", BaseFields.varchar(50)));
            columns.add(new OEColumn("comment", "comment", BaseFields.varchar(30)));
            columns.add(new OEColumn("retailer_type", "Retailer Type", BaseFields.integer()));
            columns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext), "", "area_id")));
            columns.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext), "zone_id", "")));
            columns.add(new OEColumn("bpr_id", "bprid", BaseFields.integer()));
            columns.add(new OEColumn("remove", "remove", BaseFields.bool(false)));
            columns.add(new OEColumn("weekly_indicator", "weekly_indicator", BaseFields.varchar(10)));
            columns.add(new OEColumn("abv", "average bill value", BaseFields.numeric()));
            columns.add(new OEColumn("als", "average line sold", BaseFields.numeric()));
            columns.add(new OEColumn("program_type", "Program Type", BaseFields.varchar(50)));
            columns.add(new OEColumn("status", "Status", BaseFields.varchar(50)));
            columns.add(new OEColumn("otp", "otp", BaseFields.varchar(50)));
            columns.add(new OEColumn("otp_verified", "otp_verified", BaseFields.bool()));
            columns.add(new OEColumn("is_verified", "is_verified", BaseFields.bool()));
            columns.add(new OEColumn("key_outlet", "key_outlet", BaseFields.bool()));
            columns.add(new OEColumn("avg_business", "avg_business", BaseFields.integer()));
            columns.add(new OEColumn("last_order_date", "last_order_date", BaseFields.integer()));
            columns.add(new OEColumn("total_order_count", "total_order_count", BaseFields.integer()));
            columns.add(new OEColumn("order_frequency", "order_frequency", BaseFields.integer()));
            columns.add(new OEColumn("visit_frequency", "order_frequency", BaseFields.integer()));
            columns.add(new OEColumn("zero_sales", "zero_sales", BaseFields.bool()));
            columns.add(new OEColumn("active", "active", BaseFields.bool()));
            columns.add(new OEColumn("retailer_monthly_achievement", "retailer_monthly_achievement", BaseFields.integer()));
            columns.add(new OEColumn("retailer_monthly_target", "retailer_monthly_target", BaseFields.integer()));
            columns.add(new OEColumn("attribute_json", "attribute_json", BaseFields.json()));
            columns.add(new OEColumn("partner_type", "partner type", BaseFields.varchar(80)));
            columns.add(new OEColumn("visit_status", "visit_status", BaseFields.varchar(20)));
            columns.add(new OEColumn("activity_name", "activity_name", BaseFields.varchar(80)));




            // The two arguments fill the two placeholders in visitStatusSql, in the order beat id,
            // then today's date.
            cursor = db(getActivity()).RawQuery(sql, new String[]{beat_plan_id + "", todayscheduledate + ""});
            // Builds one OEDataRow per result row. An empty result leaves rows empty without any
            // error.
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : columns) {
                        row.put(col.getName(), db(getActivity()).createRowData(col, cursor));
                    }
                    rows.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // Closes the cursor when the failure happened after it was opened. A failure before
            // RawQuery leaves cursor null.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            Toast.makeText(getActivity(), "Failed To fetch retailers in sequence", Toast.LENGTH_SHORT).show();
        }

        return rows;
    }

    /**
     * Adds the menu entries. Sync Beat is always added. The other entries are added only when
     * feature_no_sales is absent, and each of them also depends on its own feature flag. Every
     * handler closes the menu after it acts.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        // Syncs this beat, then fetches outstanding balances for all of its retailers, then syncs
        // outlet change requests, all inside one background task. Errors inside the task are only
        // printed. Unlike doSync, this path sends no SYNC_FINISH broadcast.
        AddMenuButton("Sync Beat", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View button) {
                try {
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing Beat Plan . . .", new Callable<String>() {
                        @Override
                        public String call() {
                            try {
                                BeatPlanService.performCurrentBeatSync(scope.context(), beatplanid, 0);
                                List<OEDataRow> rows = new BeatPlanRetailerDB(getActivity()).select("beat_plan_id = ?", new String[]{beatplanid + ""});
                                List<Object> retailer_ids = new ArrayList<Object>();
                                for (OEDataRow row : rows) {
                                    // Ids are gathered only after the beat sync, so any retailers
                                    // the sync added are included in the balance request.
                                    retailer_ids.add(row.getM2ORecord("retailer_id").getID());
                                }

                                CustomerSupplierBalanceDB.GetOutstandingBalance(mContext, retailer_ids);
                                OutletChangeRequestDB.performSyncData(mContext, false);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    aLog.error(e);
                }

                closeMenuFragment();
            }

        });
        // Every entry below is added only when feature_no_sales is not installed.
        if (!nosale) {
            if (ModulesConfig.IsInstalled("feature_sale_landmark", getActivity()))
                AddMenuButton("New Landmark", R.drawable.ic_add_white, new SingleClickListener() {
                    @Override
                    public void onClicked(View button) {

                        try {
                            NewBeatScheduleRetailersList.AddNewRetailerToBeatPlan(getActivity(), beatplanid, 0, true);
                        } catch (Exception e) {
                            aLog.error(e);
                        }

                        closeMenuFragment();
                    }
                });

            if (!ModulesConfig.IsInstalled("feature_disable_edit_beat", mContext))
                AddMenuButton("Edit Beat", R.drawable.ic_edit_white, new SingleClickListener() {
                    @Override
                    public void onClicked(View button) {

                        try {
                            Bundle bundle = new Bundle();
                            bundle.putInt("territory_id", 0);
                            bundle.putInt("user_id", 0);
                            bundle.putInt("beat_id", beatplanid);
                            scope.main().startDetailFragment(new BeatPlanDetails(), bundle);
                        } catch (Exception e) {
                            aLog.error(e);
                        }

                        closeMenuFragment();
                    }
                });


            // Opens the beat dashboard for this beat and the signed-in user's id.
            AddMenuButton("View Monthly Report", R.drawable.ic_excel, new SingleClickListener() {
                @Override
                public void onClicked(View button) {

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("beat_plan_id", beatplanid);
                        bundle.putInt("salesman_id", OEUser.current(getActivity()).getUserId());
                        scope.main().startDetailFragment(new BeatPlanDashboard(), bundle);
                    } catch (Exception e) {
                        aLog.error(e);
                    }

                    closeMenuFragment();
                }
            });
            // Hidden when feature_restrict_retailer_create is installed. The label uses the
            // configured retailer wording from LabelConfigModel.
            if (!ModulesConfig.IsInstalled("feature_restrict_retailer_create", mContext))
                AddMenuButton("Add " + LabelConfigModel.Retailer + " to Beat Plan", R.drawable.ic_add_white, new SingleClickListener() {
                    @Override
                    public void onClicked(View button) {

                        try {
                            NewBeatScheduleRetailersList.AddNewRetailerToBeatPlan(getActivity(), beatplanid, 0, false);
                        } catch (Exception e) {
                            aLog.error(e);
                        }

                        closeMenuFragment();
                    }
                });
        }


    }

    /**
     * The first callable runs in the background and writes a sequence for every row, in the order
     * of listAdapter.filteredDataList, which is the order on screen after dragging. The second
     * callable then reloads the list, so the cards show the stored order.
     */
    private void SaveBeatRetailerSequence() {
        BaseFragment.PerformAsyncTask(getActivity(), "Updating Sequence", new Callable<String>() {
            @Override
            public String call() throws Exception {
                new BeatPlanRetailerDB(getActivity()).PerformBeatRetailerSequencing(getActivity(), beatplanid, listAdapter.filteredDataList);

                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                notifyDataChanged();

                return null;
            }
        });
    }


    /**
     * A finished sync reloads the rows from the database, so the cards show the synced values.
     */
    @Override
    public void raiseSyncFinish(final Context context, final Intent data) {
        notifyDataChanged();
    }

    /**
     * Fills one card_retailer view for one row. It reuses listitemview when one is given and
     * inflates a new one otherwise. Because a reused card keeps its old texts, colours and
     * visibility, each branch below sets those properties for its views again. Any exception stops
     * the bind part way through, and the card is returned as it stands at that point.
     */
    @Override
    public LinearLayout CreateListItemView(Context context, final OEDataRow row, View listitemview) {
        // Failures while binding the card views are also sent to the error log
        boolean viewsBound = false;
        try {
            // A new card is inflated only when the list has no recycled view to hand back.
            if (listitemview == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listitemview = infalInflater.inflate(R.layout.card_retailer, null);
            }
            LinearLayout adherenceLayout = ((LinearLayout) listitemview.findViewById(R.id.adheranceLayout));
            TextView adherenceText = ((TextView) listitemview.findViewById(R.id.adherenceText));
            TextView partnerType = ((TextView) listitemview.findViewById(R.id.partnerType));
            ImageView orderfrequencyIcon = (ImageView) listitemview.findViewById(R.id.orderFreqIcon);
            TextView orderfreqText = ((TextView) listitemview.findViewById(R.id.orderFreqText));
            View devider = listitemview.findViewById(R.id.divider);
            CardView cardview = ((CardView) listitemview.findViewById(R.id.retailer_card_view));
            TextView tvretailerseq = ((TextView) listitemview.findViewById(R.id.tvSequenceNo));
            TextView tvretailername = ((TextView) listitemview.findViewById(R.id.tvRetailerName));
            TextView tvretailerid = ((TextView) listitemview.findViewById(R.id.tvRetailerId));
            TextView tvExpectedRevenue = (TextView) listitemview.findViewById(R.id.expRevenue);
            TextView tvRetailerClass = ((TextView) listitemview.findViewById(R.id.tvRetailerClass));
            TextView tvOutletType = ((TextView) listitemview.findViewById(R.id.tvOutletType));
            TextView tvProgramType = ((TextView) listitemview.findViewById(R.id.tvProgramType));
            TextView tvTarget = ((TextView) listitemview.findViewById(R.id.tvTarget));
            TextView lastOrderValue = ((TextView) listitemview.findViewById(R.id.lastOrderValue));
            TextView productivityPercentValue = (TextView) listitemview.findViewById(R.id.productivityPercent);
            TextView orderFreqValue = (TextView) listitemview.findViewById(R.id.orderFreqValue);
            TextView tvDescription = ((TextView) listitemview.findViewById(R.id.tvDescription));
            TextView tvDistance = ((TextView) listitemview.findViewById(R.id.tvDistance));
            TextView tvRetailerAddress = ((TextView) listitemview.findViewById(R.id.tvRetailerAddress));
            TextView tvAuthorize = (TextView) listitemview.findViewById(R.id.tvAuthorize);
            View indicator_1 = listitemview.findViewById(R.id.indicator1);
            View indicator_2 = listitemview.findViewById(R.id.indicator2);
            View indicator_3 = listitemview.findViewById(R.id.indicator3);
            View indicator_4 = listitemview.findViewById(R.id.indicator4);
            View indicator_5 = listitemview.findViewById(R.id.indicator5);
            View indicator_6 = listitemview.findViewById(R.id.indicator6);
            final LinearLayout layoutAmount = (LinearLayout) listitemview.findViewById(R.id.layoutAmount);
            TextView tvAmount = (TextView) listitemview.findViewById(R.id.tvAmount);
            TextView tvGreenCall = (TextView) listitemview.findViewById(R.id.tvGreenCall);
            LinearLayout layout_program_type = (LinearLayout) listitemview.findViewById(R.id.layoutProgramType);
            TextView tvStatus = (TextView) listitemview.findViewById(R.id.tvStatus);
            LinearLayout layoutStatus = (LinearLayout) listitemview.findViewById(R.id.layoutStatus);
            TextView noteTV = (TextView) listitemview.findViewById(R.id.note_txv);
            RelativeLayout key_outlet_layout = (RelativeLayout) listitemview.findViewById(R.id.key_outlet);
            TextView tvKeyOutletText = (TextView) listitemview.findViewById(R.id.keyOutletText);
            LinearLayout smartBeatValuesLayout = (LinearLayout) listitemview.findViewById(R.id.smartBeatValuesLayout);
            LinearLayout layoutPC = (LinearLayout) listitemview.findViewById(R.id.layoutPC);
            TextView pcText = (TextView) listitemview.findViewById(R.id.tvMonthlyTargetText);
            TextView achText = (TextView) listitemview.findViewById(R.id.tvAchievementText);
            RoundCornerProgressBar progressPC = (RoundCornerProgressBar) listitemview.findViewById(R.id.progressPC);

            // When this flag, feature_no_sales or the simple UI flag is on, the card shows the
            // retailer code in place of the numeric id.
            boolean displayRetailerCode = ModulesConfig.IsInstalled("feature_retailer_display_code", context);
            // The three fonts are loaded from the app assets each time a card is bound.
            Typeface typeface_semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface typeface_regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface typeface_bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
            tvretailerseq.setTypeface(typeface_bold);
            tvretailername.setTypeface(typeface_bold);
            tvretailerid.setTypeface(typeface_semibold);
            tvRetailerClass.setTypeface(typeface_bold);
            tvOutletType.setTypeface(typeface_bold);
            tvProgramType.setTypeface(typeface_regular);
            tvTarget.setTypeface(typeface_bold);
            tvDescription.setTypeface(typeface_regular);
            tvDistance.setTypeface(typeface_semibold);
            tvRetailerAddress.setTypeface(typeface_regular);
            tvAuthorize.setTypeface(typeface_semibold);
            tvAmount.setTypeface(typeface_bold);
            tvGreenCall.setTypeface(typeface_semibold);
            // Only exceptions thrown before this point, such as a missing view or font, are sent
            // to aLog. Later ones are printed and written to logcat together with the retailer's
            // name.
            viewsBound = true;

            // A row without the is_landmark field counts as a normal retailer.
            boolean isLandmark = row.hasField("is_landmark") ? (row.getBoolean("is_landmark") ? true : false) : false;

            tvretailerseq.setText(row.getString("sequence"));
            tvretailername.setText(row.getString("name"));

            // The code is shown only when one of the three options is on and the row has a code;
            // in every other case the id is shown.
            if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context) || nosale || displayRetailerCode)
                if (row.hasField("code"))
                    tvretailerid.setText(row.getString("code"));
                else
                    tvretailerid.setText(row.getString("id"));
            else
                tvretailerid.setText(row.getString("id"));

            double distance = 0.0;

            // Coordinates that are missing or both 0 leave distance at 0, which takes the normal
            // colour. getDistanceTo takes longitude first, then latitude. For example, a distance
            // of 600000 gives 600, which is at least 500, so the alert colour is used; a negative
            // distance also gets the alert colour.
            if (retailer_proximity) {
                double lat1 = 0.0;
                if (row.hasField("partner_latitude"))
                    lat1 = Double.parseDouble(row.get("partner_latitude").toString());
                double lon1 = 0.0;
                if (row.hasField("partner_longitude"))
                    lon1 = Double.parseDouble(row.get("partner_longitude").toString());

                if (lat1 != 0.0 || lon1 != 0.0)
                    distance = MainActivity.getLocationTracker().getDistanceTo(lon1, lat1);


                if ((distance / 1000) >= 500 || distance < 0) {
                    tvretailerseq.setTextColor(context.getResources().getColor(R.color.colorAlertMessage));
                    tvretailername.setTextColor(context.getResources().getColor(R.color.colorAlertMessage));
                } else {
                    tvretailerseq.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    tvretailername.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }

            }

            try {
                // The bar shows only for a positive monthly target. For example, an achievement of
                // 4500 against a target of 5000 gives 90 percent, which is above 80, so the bar
                // and text are green. An achievement of 3000 gives 60, which is yellow, and 2500
                // gives 50, which is red, since yellow needs more than 50.
                if (retailerTargetEnabled && row.hasField("retailer_monthly_target") && row.getInt("retailer_monthly_target") > 0) {
                    if (!row.hasField("retailer_monthly_achievement")) {
                        // A retailer with a target but no recorded achievement is treated as 0
                        // achieved, which shows a red bar.
                        row.put("retailer_monthly_achievement", 0);
                    }
                    layoutPC.setVisibility(View.VISIBLE);
                    Double percent = row.getDouble("retailer_monthly_achievement") / row.getDouble("retailer_monthly_target") * 100;
                    achText.setText(""+CurrencyHelper.getTwoDecimalCompactDisplay(row.getInt("retailer_monthly_achievement")));
                    pcText.setText(""+CurrencyHelper.getTwoDecimalCompactDisplay(row.getInt("retailer_monthly_target")));
                    progressPC.setProgress((float) (double) percent);
                    if (percent > 80) {
                        progressPC.setProgressColor(context.getResources().getColor(R.color.colorGreen));
                        achText.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    } else if (percent > 50) {
                        progressPC.setProgressColor(context.getResources().getColor(R.color.colorYellow));
                        achText.setTextColor(context.getResources().getColor(R.color.colorYellow));
                    }
                    else {
                        progressPC.setProgressColor(context.getResources().getColor(R.color.colorRed));
                        achText.setTextColor(context.getResources().getColor(R.color.colorRed));
                    }

                } else {
                    layoutPC.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The class is upper-cased; for example, "a" is shown as "A".
            if (!row.hasField("class_type"))
                tvRetailerClass.setVisibility(View.GONE);
            else
                tvRetailerClass.setText(row.getString("class_type").toUpperCase());

            // Looks up the outlet type name in PartnerTypeDB by the row's retailer_type id on
            // every bind. Without that field the text "Retailer Type not set" is shown.
            String rt = "Retailer Type not set";
            if (row.hasField("retailer_type"))
                rt = new PartnerTypeDB(context).select(row.getInt("retailer_type")).getString("name");
            tvOutletType.setText(rt);
            // The program type row is shown only when the feature is on and the retailer's program
            // type name is not empty.
            if (ModulesConfig.IsInstalled("feature_program_type", context) && row.hasField("program_type") && row.getString("program_type").length() > 0) {
                layout_program_type.setVisibility(View.VISIBLE);
                tvProgramType.setVisibility(View.VISIBLE);
                tvProgramType.setText(row.getString("program_type"));
            } else {
                tvProgramType.setVisibility(View.GONE);
                layout_program_type.setVisibility(View.GONE);
            }

            // Landmarks, and every row when OTP checking is off, count as verified. Otherwise both
            // otp_verified and is_verified must be present and true.
            boolean otp_verified = true;
            if (!isLandmark && otp_enabled) {
                otp_verified =
                        row.hasField("otp_verified") && row.getBoolean("otp_verified") &&
                                row.hasField("is_verified") && row.getBoolean("is_verified");
            }

            // Only one status badge shows, chosen in this order: inactive, removed from the beat,
            // then the retailer status (suspended, unverified OTP, zero sales, or a named status),
            // then unverified OTP, then zero sales. With none of these the badge is hidden.
            if (row.hasField("active") && !row.getBoolean("active")) {
                tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                tvStatus.setText("In Active");
                noteTV.setText("This Retailer is Inactive");
                layoutStatus.setVisibility(View.VISIBLE);
            } else {
                if (row.hasField("remove") && row.getBoolean("remove")) {
                    tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                    tvStatus.setText("REMOVED");
                    // The removal reason is read from the stored comment of this retailer's
                    // beat_plan_retailer row, not from the list row.
                    List<OEDataRow> BRData = new BeatPlanRetailerDB(context).selectRaw("retailer_id = "
                            + row.getString("id") + " AND beat_plan_id = " + beatplanid);
                    if (BRData.size() > 0 && BRData.get(0).hasField("comment"))
                        noteTV.setText("Reason : " + BRData.get(0).getString("comment"));
                    else
                        noteTV.setText("");
                    layoutStatus.setVisibility(View.VISIBLE);
                } else {
                    if (row.hasField("status") && !row.getString("status").equalsIgnoreCase("")) {
                        if (row.getString("status").equalsIgnoreCase("Suspended")) {
                            tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                            tvStatus.setText("Suspended");
                            // Gathers the ids of all Retailer Suspend activity types, for example
                            // "3, 8", and shows the comment from this retailer's most recent
                            // activity of those types. When no such activity exists, the note says
                            // the admin suspended the retailer.
                            List<OEDataRow> retailersuspendreject = new BeatActivityTypeDB(context).selectRaw("action_type = 'Retailer Suspend'");
                            int c = 0;
                            StringBuilder sb = new StringBuilder();
                            if (retailersuspendreject.size() > 0) {
                                for (OEDataRow oe : retailersuspendreject) {
                                    if (c == 0)
                                        sb.append(oe.getInt("id"));
                                    else
                                        sb.append(", " + oe.getInt("id"));

                                    c++;

                                }
                                List<OEDataRow> rsuspendact = new BeatOrdersDB(context).selectRaw("retailer_id = "
                                        + row.getInt("id") + " AND type_id in (" + sb + ")",
                                        " Order By device_time desc");
                                if (rsuspendact.size() > 0)
                                    noteTV.setText("Reason : " + rsuspendact.get(0).getString("comments"));
                                else
                                    noteTV.setText("Reason : Suspended By Admin");
                            }
                            layoutStatus.setVisibility(View.VISIBLE);
                        } else if (!otp_verified) {
                            tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                            tvStatus.setText("Verify OTP");
                            noteTV.setText("Note : Kindly Verify the Retailer via OTP");
                            layoutStatus.setVisibility(View.VISIBLE);
                            // Tapping the badge starts OTP verification for this retailer.
                            layoutStatus.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    ConfigurableRetailerActionsFragment.startOTPVerification(mContext, row);
                                }
                            });
                        } else if (!nosale && row.hasField("zero_sales") && row.getBoolean("zero_sales")) {
                            tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_yellow));
                            tvStatus.setText("Zero Sales");
                            noteTV.setText("Reason : No " + LabelConfigModel.SecondaryNewOrder + " for Last " + zero_sale_days + " Days");
                            layoutStatus.setVisibility(View.VISIBLE);
                        } else if (row.getString("status").equalsIgnoreCase("Inactive")) {
                            tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                            tvStatus.setText("  New  ");
                            layoutStatus.setVisibility(View.VISIBLE);
                            noteTV.setText("");
                        } else if (row.getString("status").equalsIgnoreCase("Degrowth")) {
                            tvStatus.setBackground(context.getDrawable(R.drawable.round_corner_orange));
                            tvStatus.setText("  Degrowth  ");
                            layoutStatus.setVisibility(View.VISIBLE);
                            noteTV.setText("");
                        } else if (row.getString("status").equalsIgnoreCase("New")) {
                            tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_green));
                            tvStatus.setText("  New  ");
                            layoutStatus.setVisibility(View.VISIBLE);
                            noteTV.setText("Note : Kindly Place an Order in the Newly Created Retailer");
                        } else {
                            layoutStatus.setVisibility(View.GONE);
                        }
                    } else if (!otp_verified) {
                        tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                        tvStatus.setText("Verify OTP");
                        noteTV.setText("Note : Kindly Verify the Retailer via OTP");
                        layoutStatus.setVisibility(View.VISIBLE);
                        layoutStatus.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                ConfigurableRetailerActionsFragment.startOTPVerification(mContext, row);
                            }
                        });
                    } else if (!nosale && row.hasField("zero_sales") && row.getBoolean("zero_sales")) {
                        tvStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_yellow));
                        tvStatus.setText("Zero Sales");
                        noteTV.setText("Reason : No " + LabelConfigModel.SecondaryNewOrder + " for Last " + zero_sale_days + " Days");
                        layoutStatus.setVisibility(View.VISIBLE);
                    } else {
                        layoutStatus.setVisibility(View.GONE);
                    }
                }
            }
            // Both flags are false when the field is missing, so a row without active never offers
            // quick edit.
            boolean isRemove = row.hasField("remove") ? row.getBoolean("remove") ? true : false : false;
            boolean isActive = row.hasField("active") ? row.getBoolean("active") ? true : false : false;
            ImageView quickEdit = (ImageView) listitemview.findViewById(R.id.listitem_quick_edit);
            // Quick edit is offered only for active, non-landmark retailers that are not marked
            // for removal and not suspended, and only when feature_retail_quick_edit is installed.
            if (ModulesConfig.IsInstalled("feature_retail_quick_edit", getActivity()) && isActive && !isLandmark && !isRemove
                    && (!row.hasField("status") || !row.getString("status").equalsIgnoreCase("Suspended"))) {
                quickEdit.setVisibility(View.VISIBLE);
                quickEdit.setOnClickListener(new QuickEditOnClickListener(row));
            } else {
                quickEdit.setVisibility(View.GONE);
            }


            // A missing target is shown as "0".
            String target = row.hasField("target") ? row.getString("target") : "0";
            tvTarget.setText(target);
            // Joins street, street2 and the area name with " , ", leaving out missing parts. For
            // example, "12 Main St", "Block B" and area "North" give "12 Main St , Block B ,
            // North", and with no street2 the result is "12 Main St , North".
            String address = "";
            if (row.hasField("street"))
                address += row.getString("street");
            if (row.hasField("street2"))
                if (address.equals(""))
                    address += row.getString("street2");
                else
                    address += " , " + row.getString("street2");
            OEM2ORecord areaRecord = row.getM2ORecord("area_id");
            // The area name comes from browsing the many-to-one record, and is skipped when the
            // record, its value or its browsed row is missing.
            if (row.hasField("area_id") && areaRecord != null) {
                if (row.getM2ORecord("area_id").getValue() != null)
                    if (row.getM2ORecord("area_id").browse() != null) {
                        OEDataRow arearow = areaRecord.browse();
                        if (arearow.hasField("name")) {
                            if (address.equals(""))
                                address += arearow.getString("name");
                            else
                                address += " , " + arearow.getString("name");
                        }
                    }
            }


            tvRetailerAddress.setText(address);
            if (row.getBoolean("key_outlet")) {
                key_outlet_layout.setVisibility(View.VISIBLE);
                tvKeyOutletText.setText(LabelConfigModel.KeyOutlet.toUpperCase());
            } else {
                key_outlet_layout.setVisibility(View.GONE);
            }

            // Ordered cards show today's order total and a pink distance colour. Zero Sales cards
            // show the name of the no-order activity instead. Cards with no visit today hide both
            // and use gray.
            if (row.getString("visit_status").equals("Ordered")) {
                layoutAmount.setVisibility(View.VISIBLE);
                tvAmount.setText(row.getString("order_taken"));
                tvAuthorize.setVisibility(View.GONE);
                tvDistance.setTextColor(context.getResources().getColor(R.color.colorPink));
                if (green_call) {
                    if (row.getBoolean("green_call"))
                        tvGreenCall.setVisibility(View.VISIBLE);
                    else
                        tvGreenCall.setVisibility(View.GONE);
                } else {
                    tvGreenCall.setVisibility(View.GONE);
                }
            } else if (row.getString("visit_status").equals("Zero Sales")) {
                tvAuthorize.setText(row.getString("activity_name"));
                tvDistance.setTextColor(context.getResources().getColor(R.color.colorPink));
                layoutAmount.setVisibility(View.GONE);
                tvAuthorize.setVisibility(View.VISIBLE);
                tvGreenCall.setVisibility(View.GONE);
            } else {
                tvDistance.setTextColor(context.getResources().getColor(R.color.colorGray));
                layoutAmount.setVisibility(View.GONE);
                tvAuthorize.setVisibility(View.GONE);
                tvGreenCall.setVisibility(View.GONE);
            }
            // Normalises the indicator to six digits. A short value is left-padded with zeros, so
            // "21" becomes "000021". A long value keeps its last six digits under v2, so
            // "12345678" gives "345678", and its first six otherwise, giving "123456".
            String indicator = row.getString("weekly_indicator");
            if (!indicator.equalsIgnoreCase("")) {
                if (indicator.length() > 6) {
                    if (feature_visit_indicator_v2)
                        indicator = indicator.substring(indicator.length() - 6);
                    else
                        indicator = indicator.substring(0, 6);

                } else if (indicator.length() < 6) {
                    int length = 6 - indicator.length();
                    for (int i = 0; i < length; i++)
                        indicator = "0" + indicator;
                }


                // Daily or visit scheme: digit 2 is green; digit 3 is yellow when
                // feature_return_indicator is installed and green otherwise; any other digit is
                // red. Each of the six digits colours its own dot.
                if (ModulesConfig.IsInstalled("feature_daily_indicator", context) || ModulesConfig.IsInstalled("feature_visit_indicator", context)) {
                    if (indicator.substring(0, 1).equalsIgnoreCase("2"))
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else if (indicator.substring(0, 1).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", context))
                            indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    } else
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(1, 2).equalsIgnoreCase("2"))
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else if (indicator.substring(1, 2).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", context))
                            indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(2, 3).equalsIgnoreCase("2"))
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else if (indicator.substring(2, 3).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", context))
                            indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(3, 4).equalsIgnoreCase("2"))
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else if (indicator.substring(3, 4).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", context))
                            indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(4, 5).equalsIgnoreCase("2"))
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else if (indicator.substring(4, 5).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", context))
                            indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(5, 6).equalsIgnoreCase("2"))
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else if (indicator.substring(5, 6).equalsIgnoreCase("3")) {
                        if (ModulesConfig.IsInstalled("feature_return_indicator", context))
                            indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));
                } else if (feature_visit_indicator_v2) {
                    // V2 scheme: 0 is gray, 1 is yellow, 2 is dark blue, 6 and above are green,
                    // and 3 to 5 are gray. A character that is not a digit throws in parseInt, and
                    // the outer catch ends the bind.
                    if (indicator.substring(0, 1).equalsIgnoreCase("0"))
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(0, 1)) == 1)
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(0, 1)) == 2)
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(0, 1)) >= 6)
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (indicator.substring(1, 2).equalsIgnoreCase("0"))
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(1, 2)) == 1)
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(1, 2)) == 2)
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(1, 2)) >= 6)
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (indicator.substring(2, 3).equalsIgnoreCase("0"))
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(2, 3)) == 1)
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(2, 3)) == 2)
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(2, 3)) >= 6)
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (indicator.substring(3, 4).equalsIgnoreCase("0"))
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(3, 4)) == 1)
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(3, 4)) == 2)
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(3, 4)) >= 6)
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (indicator.substring(4, 5).equalsIgnoreCase("0"))
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(4, 5)) == 1)
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(4, 5)) == 2)
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(4, 5)) >= 6)
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (indicator.substring(5, 6).equalsIgnoreCase("0"))
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(5, 6)) == 1)
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(5, 6)) == 2)
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(5, 6)) >= 6)
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else {
                    // Default scheme: 0 is gray, 1 is the blue shade, and any other character is
                    // green.
                    if (indicator.substring(0, 1).equalsIgnoreCase("0"))
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(0, 1).equalsIgnoreCase("1"))
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(1, 2).equalsIgnoreCase("0"))
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(1, 2).equalsIgnoreCase("1"))
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(2, 3).equalsIgnoreCase("0"))
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(2, 3).equalsIgnoreCase("1"))
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(3, 4).equalsIgnoreCase("0"))
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(3, 4).equalsIgnoreCase("1"))
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(4, 5).equalsIgnoreCase("0"))
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(4, 5).equalsIgnoreCase("1"))
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(5, 6).equalsIgnoreCase("0"))
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(5, 6).equalsIgnoreCase("1"))
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                }
            } else {
                // An empty indicator turns all six dots gray, so a recycled card shows none of the
                // previous colours.
                indicator_1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator_2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator_3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator_4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator_5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator_6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
            }

            // The prediction area, with last order, probability and expected revenue, is shown
            // only when feature_retailer_sale_prediction is installed.
            if (ModulesConfig.IsInstalled("feature_retailer_sale_prediction", context))
                smartBeatValuesLayout.setVisibility(View.VISIBLE);
            else
                smartBeatValuesLayout.setVisibility(View.GONE);

            // The simple UI hides the frequency and target parts. Nothing on this card turns them
            // visible again.
            if (simplifyUI) {
                devider.setVisibility(View.GONE);
                orderFreqValue.setVisibility(View.GONE);
                orderfreqText.setVisibility(View.GONE);
                orderfrequencyIcon.setVisibility(View.GONE);
                tvTarget.setVisibility(View.GONE);
            }

            if (row.hasField("last_order_date")) {
                // Splitting on the space drops any time part, so only the date is parsed.
                String[] str_lastorderdate = row.getString("last_order_date").split(" ");
                long diffday = -1;
                try {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Date date1 = df.parse(str_lastorderdate[0]);
                    Date date2 = df.parse(OEDate.getDate());
                    long diff = date2.getTime() - date1.getTime();
                    // The difference in milliseconds is truncated to whole days, so 3.9 days
                    // counts as 3.
                    diffday = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

                    // Also takes the date_order of the last row that selectRaw returns for this
                    // partner from the orders table. The smaller of the two day counts wins; for
                    // example, 10 days from the beat row and 3 days from the orders table give 3.
                    // parse reads the leading yyyy-MM-dd of date_order.
                    List<OEDataRow> orderdata = new OrdersDB(context).selectRaw("partner_id = " + row.getInt("id"));
                    long diffday1 = -1;
                    if (orderdata.size() > 0 && orderdata.get(orderdata.size() - 1).hasField("date_order")) {
                        date1 = df.parse(orderdata.get(orderdata.size() - 1).getString("date_order".split(" ")[0]));
                        diffday1 = TimeUnit.DAYS.convert(date2.getTime() - date1.getTime(), TimeUnit.MILLISECONDS);
                    }
                    if (diffday1 != -1 && diffday >= diffday1)
                        diffday = diffday1;

                    // An order today hides the probability and expected revenue, because 0 days
                    // would give a probability of 0.
                    if (diffday == 0) {
                        lastOrderValue.setText("Today");
                        productivityPercentValue.setVisibility(View.GONE);
                        tvExpectedRevenue.setVisibility(View.GONE);

                    } else {

                        lastOrderValue.setText(diffday + " days ago");
                        // Probability is days since the last order divided by the order frequency.
                        // For example, 6 days with a frequency of 8 gives 0.75, shown as 75%. A
                        // frequency of 0 or less gives 0. The value is not capped, so 12 days with
                        // a frequency of 8 gives 1.5, shown as 150%.
                        float ans = row.getFloat("order_frequency") > 0 ? diffday / row.getFloat("order_frequency") : 0;
                        productivityPercentValue.setText("Probability : " + MathHelper.roundFloat(ans * 100) + "%");
                        productivityPercentValue.setVisibility(View.VISIBLE);

                        if (row.hasField("abv") && row.getInt("abv") > 0) {
                            tvExpectedRevenue.setVisibility(View.VISIBLE);
                            // Expected revenue is the average bill value times the probability.
                            // For example, an abv of 400 and a probability of 0.75 give 300.
                            float er = row.getInt("abv") * ans;
                            tvExpectedRevenue.setText("Expected Revenue : " + Math.round(er));
                        } else
                            tvExpectedRevenue.setVisibility(View.GONE);

                        // Colour bands: 0.75 and above is green, above 0.50 and below 0.75 is
                        // yellow, and above 0 up to 0.50 is red, so exactly 0.50 is red. A value
                        // of 0 hides both the probability and the revenue.
                        if (ans >= 0.75) {
                            productivityPercentValue.setBackgroundResource(R.drawable.rounded_corner_green);
                        } else if ((ans > 0.50) && (ans < 0.75)) {
                            productivityPercentValue.setBackgroundResource(R.drawable.rounded_corner_yellow);
                        } else if (ans > 0)
                            productivityPercentValue.setBackgroundResource(R.drawable.rounded_corner_red);
                        else {
                            productivityPercentValue.setVisibility(View.GONE);
                            tvExpectedRevenue.setVisibility(View.GONE);
                        }
                    }
                    // The order frequency is shown as a whole number, or NA when the field is
                    // missing.
                    if (row.hasField("order_frequency"))
                        orderFreqValue.setText(row.getInt("order_frequency") + "");
                    else
                        orderFreqValue.setText("NA");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                productivityPercentValue.setVisibility(View.GONE);
                lastOrderValue.setText(LabelConfigModel.SecondaryZeroOrder);
                orderFreqValue.setText("NA");
            }

            // When the visit-frequency feature is on, the same label and value show the beat row's
            // visit frequency instead, or "N/A" when the field is missing.
            if(feature_retailer_visit_frequency) {
                orderfreqText.setText("Visit Frequency : ");
                int visit_frequency=-1;
                if(row.hasField("visit_frequency"))
                    visit_frequency=row.getInt("visit_frequency");
                orderFreqValue.setText(visit_frequency == -1 ? "N/A" : (visit_frequency + ""));
            }else
                orderfreqText.setText("Order Frequency : ");



            // An empty partner type is treated the same as "retailer", both for the tap action and
            // for the label below.
            final String partner_type = row.hasField("partner_type") ? row.getString("partner_type") : "";
            // Retailers go through a chain of checks: inactive, unlinked, suspended, marked for
            // removal, and only then the retailer action screen. Project and supplier partners
            // open their own detail screens. Any other partner type does nothing when tapped.
            cardview.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    if (partner_type.equalsIgnoreCase("retailer") || partner_type.equalsIgnoreCase("")) {
                        if (row.hasField("active") && !row.getBoolean("active"))
                            Toast.makeText(context, "This Retailer is Inactive", Toast.LENGTH_SHORT).show();
                        else if (row.hasField("unlink") && row.getString("unlink").equalsIgnoreCase("unlink")) {
                            if (row.get("is_landmark") != null && row.getBoolean("is_landmark"))
                                Toast.makeText(getActivity(), "This Landmark has been removed", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getActivity(), "This Retailer has been removed", Toast.LENGTH_SHORT).show();
                        } else if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Suspended")) {
                            // With the activation feature installed, a confirmation dialog
                            // replaces the toast.
                            if (ModulesConfig.IsInstalled("feature_activate_suspended_retailer", getActivity())) {
                                BaseFragment.ShowCustomAlertDialog(getActivity(), "Activate", "Are you sure you want to Activate this Retailer?", "YES", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The status is written locally first. The
                                                // background task then pushes that one retailer to
                                                // the server, and the completion callback broadcasts
                                                // SYNC_FINISH with a retailer_sync extra.
                                                OEValues val = new OEValues();
                                                val.put("status", "Active");
                                                try {
                                                    new RetailerDB(getActivity()).update(val, row.getInt("id"));
                                                    BaseFragment.PerformBackGroundTask(getActivity(), "Activating Retailer", new Callable<String>() {
                                                        @Override
                                                        public String call() throws Exception {
                                                            RetailerService.PerformSingleRetailerSync(getActivity(), row.getInt("id"), false);
                                                            return null;
                                                        }
                                                    }, new Callable<String>() {
                                                        @Override
                                                        public String call() throws Exception {
                                                            Intent data = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                            // setPackage limits the broadcast to receivers in
                                                            // this app's own package.
                                                            data.setPackage(getActivity().getPackageName());
                                                            data.putExtra("retailer_sync", "retailer_sync");
                                                            getActivity().sendBroadcast(data);
                                                            return null;
                                                        }
                                                    });

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                dialog.dismiss();
                                            }
                                        }, "NO", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                );

                            } else
                                Toast.makeText(getActivity(), "This Retailer has been marked as suspended", Toast.LENGTH_SHORT).show();
                        } else if (row.hasField("remove") && row.getBoolean("remove")) {
                            // With removal approval on, a popup offers approve, reject and cancel.
                            // Without it, a toast only says the retailer is marked for removal.
                            if (ModulesConfig.IsInstalled("feature_beat_retailer_remove_approve", getActivity())) {
                                try {
                                    final int bpr_id = row.getInt("bpr_id");
                                    OEDataRow bpl = new BeatPlanRetailerDB(getActivity()).select(bpr_id);
                                    // The beat row is read again by bpr_id so the popup uses the
                                    // stored remove flag and comment rather than the values loaded
                                    // with the list.
                                    if (bpl != null && bpl.getBoolean("remove")) {
                                        // Html.fromHtml renders the strong tags, so the retailer
                                        // name and the reason appear in bold.
                                        String alert_msg;
                                        // A reason that is stored as a JSON null (no text) is left out
                                        // of the message.
                                        if (bpl.getString("comment").isEmpty())
                                            alert_msg = " <strong>" + row.getString("name") + "  </strong> is marked for removal, Do you want to Approve?";
                                        else
                                            alert_msg = " <strong>" + row.getString("name") + " </strong> is marked for removal with reason ( <strong> " + bpl.getString("comment") + " </strong> ), Do you want to Approve?.";

                                        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        popupView = layoutInflater.inflate(R.layout.approve_retailer_removal_alert_dialog, null);

                                        Button yesBtn = (Button) popupView.findViewById(R.id.btn_yes);
                                        Button rejectBtn = (Button) popupView.findViewById(R.id.btn_reject);
                                        Button noBtn = (Button) popupView.findViewById(R.id.btn_no);
                                        ((TextView) popupView.findViewById(R.id.removal_alert_content)).setText(Html.fromHtml(alert_msg));


                                        final PopupWindow popupWindow = new PopupWindow(
                                                popupView, WindowManager.LayoutParams.WRAP_CONTENT,
                                                WindowManager.LayoutParams.WRAP_CONTENT
                                        );

                                        // Approving sets the beat row's mid to "unlink" and marks
                                        // the row unsynced. A background upload then follows, and
                                        // a SYNC_FINISH broadcast reports the removal as
                                        // completed.
                                        yesBtn.setOnClickListener(new SingleClickListener() {
                                            @Override
                                            public void onClicked(View v) throws Exception {
                                                OEValues vals = new OEValues();
                                                vals.put("mid", "unlink");
                                                new BeatPlanRetailerDB(getActivity()).update(vals, bpr_id, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                                try {
                                                    BaseFragment.PerformBackGroundTask(getActivity(), "Removing Beat Retailer . . .", new Callable<String>() {
                                                        @Override
                                                        public String call() throws Exception {
                                                            RetailerService.PerformUpload(getActivity());
                                                            Intent data = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                            data.setPackage(getActivity().getPackageName());
                                                            data.putExtra("status", "Beat Retailer Removal Completed");
                                                            getActivity().sendBroadcast(data);

                                                            return null;
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                                                popupWindow.dismiss();
                                            }
                                        });
                                        // Rejecting clears the remove flag and stores the comment
                                        // "Removal Rejected" before the same upload and broadcast.
                                        rejectBtn.setOnClickListener(new SingleClickListener() {
                                            @Override
                                            public void onClicked(View v) {
                                                try {
                                                    OEValues vals = new OEValues();
                                                    vals.put("remove", false);
                                                    vals.put("comment", "Removal Rejected");
                                                    new BeatPlanRetailerDB(getActivity()).update(vals, bpr_id);
                                                    try {
                                                        BaseFragment.PerformBackGroundTask(getActivity(), "Removing Beat Retailer . . .", new Callable<String>() {
                                                            @Override
                                                            public String call() throws Exception {
                                                                RetailerService.PerformUpload(getActivity());
                                                                Intent data = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                                data.setPackage(getActivity().getPackageName());
                                                                data.putExtra("status", "Beat Retailer Removal Completed");
                                                                getActivity().sendBroadcast(data);

                                                                return null;
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                                                popupWindow.dismiss();


                                            }
                                        });

                                        // Cancel changes nothing in the database; it only clears
                                        // the dimming and closes the popup.
                                        noBtn.setOnClickListener(new SingleClickListener() {
                                            @Override
                                            public void onClicked(View v) {
                                                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                                                popupWindow.dismiss();
                                            }
                                        });

                                        // Every way of closing the popup, including a tap outside
                                        // it once it is focusable, resets the main frame
                                        // foreground to transparent.
                                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                            @Override
                                            public void onDismiss() {
                                                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                                            }
                                        });
                                        popupWindow.setFocusable(true);
                                        // Alpha 220 dims the main frame behind the popup. The
                                        // dismiss listener above turns it back to 0.
                                        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
                                        popupWindow.showAtLocation(new AppScope(getActivity()).main().mDrawerLayout, Gravity.CENTER, 0, 0);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Toast.makeText(getActivity(), "This Retailer is has been marked for removal", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Opens the retailer action screen with the beat id, the retailer's id
                            // and mid, and the beat's zone and territory when those are set.
                            scope = new AppScope(getActivity());
                            Bundle bundle = new Bundle();
                            int zoneid = 0;
                            int territory_id = 0;
                            OEDataRow beatdetails = new BeatPlanDB(getActivity()).select(beatplanid);
                            // A zone or territory whose value is null, "false" or "0" counts as
                            // unset and is left out of the bundle.
                            if (beatdetails.getM2ORecord("zone_id").getValue() != null)
                                if (!beatdetails.getM2ORecord("zone_id").getValue().contentEquals("false"))
                                    if (!beatdetails.getM2ORecord("zone_id").getValue().contentEquals("0"))
                                        zoneid = beatdetails.getM2ORecord("zone_id").getID();
                            if (beatdetails.getM2ORecord("territory_id").getValue() != null)
                                if (!beatdetails.getM2ORecord("territory_id").getValue().contentEquals("false"))
                                    if (!beatdetails.getM2ORecord("territory_id").getValue().contentEquals("0"))
                                        territory_id = beatdetails.getM2ORecord("territory_id").getID();

                            bundle.putInt("beat_plan_id", beatplanid);
                            bundle.putInt("id", row.getInt("id"));
                            bundle.putString("mid", row.getString("mid"));
                            if (zoneid > 0)
                                bundle.putInt("zone_id", zoneid);
                            if (territory_id > 0)
                                bundle.putInt("territory_id", territory_id);

                            // Looks for today's active schedule of this beat for the signed-in
                            // user. When there is one, its id is passed on so the actions are
                            // linked to it.
                            BeatScheduleDB bsdb = new BeatScheduleDB(getActivity());
                            Date c = Calendar.getInstance().getTime();
                            SimpleDateFormat df = new SimpleDateFormat(OEDate.androidDayFormat);
                            // Today's date is formatted in UTC before it is compared with the
                            // schedule_date day in SQL.
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            List<OEDataRow> beatschedule = bsdb.select(" beat_plan_id = ? and  strftime('%Y-%m-%d', schedule_date) = ? and schedule_active='true' and salesman_id=? ", new String[]{beatplanid + "", df.format(c), OEUser.current(getActivity()).getUserId() + ""});
                            if (beatschedule.size() > 0)
                                bundle.putInt("beat_schedule_id", beatschedule.get(0).getInt("id"));
                            bundle.putString("comment", "Beat Plan");
                            scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, true);
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", row.getInt("id"));
                        if (partner_type.equalsIgnoreCase("project"))
                            new AppScope(context).main().startChildFragment(new ProjectDetails(), bundle, true);
                        else if (partner_type.equalsIgnoreCase("supplier"))
                            new AppScope(context).main().startChildFragment(new ConfigurableDistributorActionDialog(), bundle, true);
                    }
                }
            });
            // Reset to gray on every bind because a recycled card may still have white text from
            // an inactive row.
            tvretailerid.setTextColor(context.getResources().getColor(R.color.colorGray));
            // Background precedence: inactive or suspended is gray with white id text; unlinked is
            // dark orange; marked for removal is gray; a row with an error status is dark orange;
            // an unsynced row is light green when its id is negative and yellow otherwise; a
            // synced row is white.
            if ((row.hasField("active") && !row.getBoolean("active")) ||
                    (row.hasField("status") && row.getString("status").equalsIgnoreCase("Suspended"))) {
                tvretailerid.setTextColor(context.getResources().getColor(R.color.colorWhite));
                cardview.setBackgroundColor(context.getResources().getColor(R.color.gray_btn_bg_pressed_color));
            } else if (row.getString("unlink").equalsIgnoreCase("unlink")) {
                cardview.setBackgroundColor(context.getResources().getColor(R.color.android_orange_dark));
            } else if (row.hasField("remove") && row.getBoolean("remove")) {
                cardview.setBackgroundColor(context.getResources().getColor(R.color.gray_btn_bg_pressed_color));
            } else {
                if (row.getString("error_status").contains("error"))
                    cardview.setBackgroundColor(context.getResources().getColor(R.color.android_orange_dark));
                else {
                    if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())
                        if (row.getInt("id") < 0)
                            cardview.setBackgroundColor(context.getResources().getColor(R.color.android_green_light));
                        else
                            cardview.setBackgroundColor(context.getResources().getColor(R.color.android_yellow));
                    else
                        cardview.setBackgroundColor(context.getResources().getColor(R.color.white));
                }
            }
            // Retailers show the configured retailer label in upper case, and other types show
            // their own type name, for example " (SUPPLIER)".
            if (partner_type.equalsIgnoreCase("") || partner_type.equalsIgnoreCase("retailer")) {
                partnerType.setText(" (" + LabelConfigModel.Retailer.toUpperCase() + ")");
            } else {
                partnerType.setText(" (" + partner_type.toUpperCase() + ")");
            }

            // Adherence compares the digits 6 or above in the full weekly_indicator, not the
            // six-digit copy above, with the Visit Frequency in attribute_json. For example,
            // "006707" with a frequency of 4 gives vc 2, then 200 / 4 = 50, shown as "50% (2/4)"
            // on pink.
            if (feature_visit_indicator_v2 && row.hasField("attribute_json")) {
                JSONObject attribute_json = row.getJSON("attribute_json");
                if (attribute_json.has("Visit Frequency") && attribute_json.getInt("Visit Frequency") > 0) {
                    adherenceLayout.setVisibility(View.VISIBLE);

                    int vf = attribute_json.getInt("Visit Frequency");
                    int vc = 0;

                    if (row.hasField("weekly_indicator")) {
                        String indicatror = row.getString("weekly_indicator");
                        for (int i = 0; i < indicatror.length(); i++)
                            if (Integer.parseInt("" + indicatror.charAt(i)) >= 6)
                                vc ++;
                    }

                    // This is integer division, so vc 2 with vf 3 gives 66, not 66.67. Results
                    // above 100 are capped at 100, and only exactly 100 turns green.
                    double adherence = (vc * 100)/(vf);
                    if(adherence > 100)
                        adherence = 100;

                    adherenceText.setText("Visit Adherence : "+MathHelper.roundConfig(""+adherence)+"% ("+vc+"/"+vf+")");

                    if(adherence == 100.0)
                        adherenceText.setBackground(context.getDrawable(R.drawable.rounded_corner_green));
                    else
                        adherenceText.setBackground(context.getDrawable(R.drawable.rounded_corner_pink));

                } else
                    adherenceLayout.setVisibility(View.GONE);

            } else
                adherenceLayout.setVisibility(View.GONE);


        } catch (Exception e) {
            // The card keeps whatever was bound before the exception and is still returned to the
            // list.
            e.printStackTrace();
            if (!viewsBound)
                aLog.error(e);
            Log.d("Retailer error", row.getString("name"));
        }
        return (LinearLayout) listitemview;
    }


    /**
     * Reads the selected reason id and the comment text from the form controls, keyed by the
     * reason and comments column names of BeatScheduleDB. Hashtable rejects null values, so a null
     * selected id makes put throw, and the exception goes to the caller.
     */
    @Override
    protected Dictionary<String, Object> ReadFilterControls() throws Exception {
        Dictionary<String, Object> dict = new Hashtable<String, Object>();
        BeatScheduleDB beatdb = new BeatScheduleDB(getActivity());
        OEColumn beatscheduledefaultcol = beatdb.getModelColumn("reason");

        Spinner spnReason = (Spinner) (getControls().get(beatscheduledefaultcol.getName()));
        SpinnerObject spnobj = (SpinnerObject) spnReason.getSelectedItem();
        dict.put(beatscheduledefaultcol.getName(), spnobj.getId());


        OEColumn beatschedulecommentcol = beatdb.getModelColumn("comments");
        EditText commentstxt = (EditText) (getControls().get(beatschedulecommentcol.getName()));
        // The value stored is the Editable from the text box, not a String copy.
        dict.put(beatschedulecommentcol.getName(), commentstxt.getText());
        return dict;

    }

    @Override
    public void OnChildItemClickedEvent(final OEDataRow row) throws Exception {

    }

    /**
     * Creates the save-sequence snackbar on the first long press and shows it once while no
     * snackbar is visible. While it is up, back only dismisses it. Once it is gone, back removes
     * this handler and runs the activity's normal back. Returning true marks the long press as
     * handled.
     */
    @Override
    public boolean OnChildItemLongClickedEvent(final OEDataRow row) {
        if (snackbar == null)
            snackbar = Snackbar.make(listView, "Save new sequence?", Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(Color.WHITE)
                    .setAction("SAVE", new SingleClickListener() {
                        @Override
                        public void onClicked(View button) {
                            // Saves the on-screen order and clears the field, so the next long
                            // press builds a new snackbar.
                            SaveBeatRetailerSequence();
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    });
        if (!snackbar.isShown()) {
            snackbar.show();
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                        snackbar = null;
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }
            }, requireActivity());
        }
        return true;
    }

    /**
     * Dismissing here keeps the indefinite snackbar from staying on screen after this view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        super.onDestroyView();
    }

    @Override
    public List<DrawerItem> drawerMenus(final Context appContext) {
        return null;
    }

    /**
     * Retailer records are the model behind this list's base class.
     */
    @Override
    public Object databaseHelper(final Context context) throws Exception {
        return new RetailerDB(context);
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public String setFragmentTitle() {
        return "Beat Plan Retailer";
    }

    /**
     * Starts a full beat sync only when the beat's retailer_count differs from the number of local
     * beat_plan_retailer rows. For example, 25 on the beat and 23 stored locally triggers doSync;
     * equal counts skip it.
     */
    @Override
    public void PerformPageSync(Context context) {
        try {

            OEDataRow beatplanRow = new BeatPlanDB(context).select(beatplanid);
            int count = new BeatPlanRetailerDB(getActivity()).count("beat_plan_id = ?", new String[]{beatplanid + ""});
            if (beatplanRow.getInt("retailer_count") != count) {
                doSync();
            }
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    /**
     * Background sync of the beat, followed by outstanding balances for its retailers, product
     * maps, outlet change requests and, when the feature is on, this month's retailer targets. It
     * then broadcasts SYNC_FINISH with a completion status. Any exception is only printed, and the
     * broadcast is then skipped.
     */
    private void doSync() {
        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Beat Retailers . . .", new Callable<String>() {
            @Override
            public String call() {
                try {
                    BeatPlanService.performCurrentBeatSync(scope.context(), beatplanid, 0);
                    List<OEDataRow> rows = new BeatPlanRetailerDB(getActivity()).select("beat_plan_id = ?", new String[]{beatplanid + ""});
                    List<Object> retailer_ids = new ArrayList<Object>();
                    for (OEDataRow row : rows) {
                        // Ids are read after the beat sync, so the balance and target downloads
                        // cover the retailers as they are after syncing.
                        retailer_ids.add(row.getM2ORecord("retailer_id").getID());
                    }

                    CustomerSupplierBalanceDB.GetOutstandingBalance(mContext, retailer_ids);
                    ProductMapDB.PerformSyncData(mContext);
                    OutletChangeRequestDB.performSyncData(mContext, false);

                    if (ModulesConfig.IsInstalled("feature_retailer_target", mContext)) {
                        int period_id = JcPeriodDB.getMonthPeriodId(mContext);
                        TargetMasterDB.downloadPartnerTarget(mContext, retailer_ids, period_id);
                    }

                    Intent in = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    in.setPackage(getActivity().getPackageName());
                    in.putExtra("status", "Beat Plan Sync Completed");
                    requireActivity().sendBroadcast(in);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Click handler for a card's quick-edit icon. It holds the card's row and edits that
     * retailer's type, class and target in a popup.
     */
    public class QuickEditOnClickListener extends SingleClickListener {
        OEDataRow retailerRow;

        public QuickEditOnClickListener(OEDataRow retailerRow) {
            this.retailerRow = retailerRow;
        }

        @Override
        public void onClicked(View v) throws Exception {
            // Builds the popup, fills the spinners with choices that depend on the retailer kind,
            // and preselects the retailer's current values. The popup is shown only after the main
            // frame has been dimmed.
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.quick_edit_popup, null);
            final PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    true);
            Button okBtn = (Button) popupView.findViewById(R.id.okNumButton);
            Button cancelBtn = (Button) popupView.findViewById(R.id.cancelNumButton);

            final Spinner retailerTypeSpinner = ((Spinner) popupView.findViewById(R.id.retailertype_spinner));
            final Spinner retailerClassSpinner = ((Spinner) popupView.findViewById(R.id.retailerclass_spinner));
            final EditText txt_target = ((EditText) popupView.findViewById(R.id.edit_monthlytarget));
            LinearLayout lytProgramType = (LinearLayout) popupView.findViewById(R.id.program_type_lyt);
            final Spinner programTypeSpinner = ((Spinner) popupView.findViewById(R.id.program_type_spinner));

            List<SpinnerObject> RetailerTypes;
            if (MainActivity.isPharma) {
                // For pharma doctors, the ll_target and ll_class layouts found in mView are
                // hidden, the label changes to Speciality, the target is set to 0, and only
                // doctor-category types are offered.
                if (MainActivity.isPharma && retailerRow.Contains("is_doctor") && retailerRow.get("is_doctor") != null && retailerRow.getBoolean("is_doctor")) {
                    TextView lbl_speciality = (TextView) mView.findViewById(R.id.lbl_speciality);
                    LinearLayout ll_class = (LinearLayout) mView.findViewById(R.id.ll_class);
                    LinearLayout targetlayout = (LinearLayout) mView.findViewById(R.id.ll_target);
                    targetlayout.setVisibility(View.GONE);
                    ll_class.setVisibility(View.GONE);
                    lbl_speciality.setText("Speciality");
                    txt_target.setText("0");
                    String[] doc = new String[]{"doctor"};
                    RetailerTypes = new PartnerTypeDB(getActivity()).SelectSpinnerData("id", "name", "category " + " = ?", doc, "sequence");
                } else {
                    // Other pharma retailers get the active types that are neither doctor nor
                    // landmark. Outside pharma, landmarks get active landmark types and everyone
                    // else gets active fmcg types.
                    String[] criteria = new String[]{"doctor", "landmark"};
                    RetailerTypes = new PartnerTypeDB(getActivity()).SelectSpinnerData("id", "name", "category != ? and category != ? and active = 'true'", criteria, "sequence");
                }
            } else {
                if (retailerRow.get("is_landmark") != null && retailerRow.getBoolean("is_landmark")) {
                    String[] Val = new String[]{"landmark"};
                    RetailerTypes = new PartnerTypeDB(getActivity()).SelectSpinnerData("id", "name", "category" + " = ? and active = 'true'", Val, "sequence");
                    scope.main().setTitle("Landmark Basic Details");
                } else {
                    String[] Val = new String[]{"fmcg"};
                    RetailerTypes = new PartnerTypeDB(getActivity()).SelectSpinnerData("id", "name", "category" + " = ? and active = 'true'", Val, "sequence");
                }
            }
            retailerTypeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item_new, RetailerTypes));
            // Selects the type whose id equals the retailer's retailer_type. When none matches,
            // the spinner stays on its first entry.
            if (retailerRow.hasField("retailer_type"))
                for (SpinnerObject spnrObject : RetailerTypes)
                    if (spnrObject.getId().equals(retailerRow.getInt("retailer_type"))) {
                        retailerTypeSpinner.setSelection(RetailerTypes.indexOf(spnrObject));
                        break;
                    }
            RetailerDB db = new RetailerDB(getActivity());
            OEColumn col = db.getModelColumn("class_type");
            // The class choices are the default value list of the class_type column of the
            // retailer model, and the current class is matched by its string id.
            final List<SpinnerObject> RetailerClasses = (List<SpinnerObject>) col.getFieldDefaultValue();
            retailerClassSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item_new, RetailerClasses));
            if (retailerRow.hasField("class_type"))
                for (SpinnerObject spnrObject : RetailerClasses)
                    if (spnrObject.getId().equals(retailerRow.getString("class_type"))) {
                        retailerClassSpinner.setSelection(RetailerClasses.indexOf(spnrObject));
                        break;
                    }

            // The program type row stays hidden, but OK still writes its current selection
            // whenever one exists.
            lytProgramType.setVisibility(View.GONE);

            // A retailer without a stored target starts with 500 in the box.
            if (retailerRow.hasField("target"))
                txt_target.setText(retailerRow.getInt("target").toString());
            else
                txt_target.setText("500");

            // Writes only the selections that are not null, plus the target text, to the local
            // retailer row. It then starts doSync, reloads the list right away from the local
            // data, and closes the popup.
            okBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {

                    OEValues values = new OEValues();
                    if (retailerClassSpinner != null) {
                        SpinnerObject ret_class = (SpinnerObject) retailerClassSpinner.getSelectedItem();
                        if (ret_class != null)
                            values.put("class_type", ret_class.getId());
                    }

                    if (programTypeSpinner != null) {
                        SpinnerObject program_type = (SpinnerObject) programTypeSpinner.getSelectedItem();
                        if (program_type != null)
                            values.put("program_type", program_type.getId());
                    }

                    if (retailerTypeSpinner != null) {
                        SpinnerObject retype = (SpinnerObject) retailerTypeSpinner.getSelectedItem();
                        if (retype != null)
                            values.put("retailer_type", retype.getId());
                    }

                    values.put("target", txt_target.getText());
                    new RetailerDB(getActivity()).update(values, retailerRow.getInt("id"));
                    // notifyDataChanged runs straight after doSync starts, so the reload shows the
                    // local edit without waiting for the sync to finish.
                    doSync();
                    notifyDataChanged();
                    popupWindow.dismiss();
                }
            });
            cancelBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    popupWindow.dismiss();
                }
            });
            popupWindow.setFocusable(true);
            // Dims the main frame. The dismiss listener below restores it however the popup is
            // closed.
            new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                }
            });

            // The popup is shown from a posted Runnable, so it opens on a later pass of the UI
            // thread queue, after the current click has been handled.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        }
    }
}
