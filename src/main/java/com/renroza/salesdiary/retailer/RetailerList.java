/*
 * Lists retailers from the local database as cards and handles taps on them. onCreateView reads
 * the fragment arguments and feature flags, may build a zero-sales id list, and calls
 * LoadRetailers, whose single joined query fills mRecordsList; CreateListItemView turns each row
 * into a card with status badges and a six-slot visit indicator. The id list kept in the arguments
 * bundle is reused when raiseDataSetChanged or raiseSyncFinish reload the rows. Menu buttons sync,
 * add, filter, open the map or start RefreshAllRetailer, which pulls synced retailers in batches
 * of 100 and then reloads.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * List fragment for retailer rows. The boolean feature fields below are filled once in
 * onCreateView and then read by CreateListItemView and the click handlers, so each keeps its false
 * default until that setup has run.
 */
public class RetailerList extends BaseListFragment {
    public static final BaseLogger aLog = BaseLogger.getLogger("RetailerList");
    public static final String TAG = RetailerList.class.getSimpleName();
    public static int UpdatedRecords = 0;
    /**
     * Stays true unless the fragment was opened with prev_fragment set to map; when false, neither
     * the options menu nor the extra menu buttons are added.
     */
    boolean menuCheck = true;

    /**
     * Each feature_ flag mirrors ModulesConfig.IsInstalled for the key of the same name and
     * selects which badges, indicator colour rules and layouts a card shows.
     */
    boolean feature_return_indicator;
    boolean feature_visit_indicator;
    boolean feature_daily_indicator;
    boolean feature_sample_indicator;
    boolean feature_visit_indicator_v2;
    boolean retailerStatusEnabled;
    boolean otp_enabled;
    /**
     * When true, tapping a retailer flagged remove opens the approve/reject popup instead of only
     * showing a removed toast.
     */
    boolean removal_approve = false;
    boolean feature_program_type;
    boolean feature_retailer_sale_prediction;
    boolean feature_credit_limit;
    boolean feature_retailer_visit_frequency;
    /**
     * When true, an Ordered card shows the green-call label if the row's own green_call value is
     * set.
     */
    boolean green_call = false;
    boolean feature_retailer_status;
    boolean retailerTargetEnabled;

    /**
     * Enables the distance-based colouring of a card's sequence and name text.
     */
    boolean retailer_proximity = false;

    /**
     * Default shared preferences; the card tap reads RetailerSequenceOrder from it to decide
     * reverse_retailer for the next fragment.
     */
    SharedPreferences settings = null;
    /**
     * Hides the divider, the frequency widgets and the target text on each card, and lets the card
     * show the code instead of the id.
     */
    boolean simplifyUI;
    /**
     * When true, the target text is blanked, the sale history layout is hidden and the Zero Sales
     * badge is skipped; it also lets the card show the code instead of the id.
     */
    private boolean no_sales;
    /**
     * A further switch that makes the card show the retailer code instead of its id when a code
     * field exists.
     */
    private boolean showCode;
    boolean feature_activate_suspended_retailer;
    /**
     * Fragment arguments. LoadRetailers reads unverified from it, the reload methods read ids, and
     * the zero_sales branch of onCreateView writes the computed ids back into it.
     */
    private Bundle bundle;
    /**
     * Rows of the application table; only the first row is consulted, for zero_sale_days.
     */
    List<OEDataRow> appRow;
    /**
     * Day threshold for the zero-sales list: the first application row's zero_sale_days when it is
     * positive, otherwise 90. The Zero Sales badge note prints the same value.
     */
    int zero_sale_days;

    /**
     * Sets up filters, loads rows and reads feature flags before delegating view creation to the
     * base list. Any exception during setup shows an error toast and is logged, and flags not yet
     * read at that point stay false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {


        try
        {
            // Pharma builds add an is_company filter to the base list before anything is loaded.
            if (MainActivity.isPharma) {
                addFilter("is_company", "true");
            }
            // Cleared before one of the three LoadRetailers calls below replaces it with a fresh
            // list.
            mRecordsList = null;
            scope.main().setTitle(getTitle());

            bundle = getArguments();
            // Zero-sales mode: collects the ids of beat-plan retailers without a recent order and
            // restricts the list to them.
            if (bundle != null && bundle.containsKey("zero_sales"))
            {
                try
                {
                    List<OEDataRow> benchmarkRetailes = new BeatPlanRetailerDB(mContext).select();
                    appRow = new ApplicationDB(mContext).select();
                    // Starts with 0 so the IN clause built in LoadRetailers is never empty; with
                    // two matches the text reads like 0, 12, 45.
                    StringBuilder ids = new StringBuilder("0");
                    // A missing, zero or negative zero_sale_days falls back to 90 days.
                    if (appRow.size() > 0 && appRow.get(0).hasField("zero_sale_days") && appRow.get(0).getInt("zero_sale_days") > 0)
                        zero_sale_days = appRow.get(0).getInt("zero_sale_days");
                    else
                        zero_sale_days = 90;
                    for (OEDataRow benchmarkRetailer : benchmarkRetailes)
                    {
                        // Skips rows with no retailer_id, rows whose retailer record cannot be
                        // browsed, and retailers flagged supplier.
                        if (benchmarkRetailer.hasField("retailer_id") && benchmarkRetailer.getM2ORecord("retailer_id").browse() != null && !(benchmarkRetailer.getM2ORecord("retailer_id").browse().hasField("supplier") && benchmarkRetailer.getM2ORecord("retailer_id").browse().getBoolean("supplier")))
                        {
                            // RetailerDB.getLastOrderDate supplies the date compared against the
                            // threshold; a null result goes straight to the create_date test.
                            String lastOrderDate = RetailerDB.getLastOrderDate(mContext, benchmarkRetailer);
                            // Example with the default 90: a last order 120 days old adds the id.
                            // When this test does not pass, the next branch adds the id if the
                            // retailer's create_date is more than zero_sale_days old.
                            if (lastOrderDate != null && OEDate.getIntervalFromDateTime(lastOrderDate) > zero_sale_days)
                            {
                                ids.append(", ");
                                ids.append(benchmarkRetailer.getM2ORecord("retailer_id").getID());
                            } else if (benchmarkRetailer.getM2ORecord("retailer_id").browse().hasField("create_date") && OEDate.getIntervalFromDateTime(benchmarkRetailer.getM2ORecord("retailer_id").browse().getString("create_date")) > zero_sale_days)
                            {
                                ids.append(", ");
                                ids.append(benchmarkRetailer.getM2ORecord("retailer_id").getID());
                            }
                        }
                    }
                    // Called with an empty key before loading, as the other id-restricted path
                    // also does.
                    SetGroupKey("");
                    // Storing the ids in the arguments lets raiseDataSetChanged and
                    // raiseSyncFinish reload the same zero-sales subset instead of every retailer.
                    bundle.putString("ids", String.valueOf(ids));
                    LoadRetailers(String.valueOf(ids));


                } catch (Exception e)
                {
                    // A failure here skips LoadRetailers, so mRecordsList stays null from the
                    // reset above.
                    e.printStackTrace();
                }

            } else if (bundle != null && bundle.containsKey("ids"))
            {
                // An ids argument passed by the caller restricts the list to those retailers.
                SetGroupKey("");
                LoadRetailers(bundle.getString("ids"));
            } else
            {
                // No restriction: every row whose partner_type is retailer is loaded.
                LoadRetailers("");
            }
            // These flags are not used by LoadRetailers; CreateListItemView and the click handlers
            // read them.
            feature_retailer_visit_frequency = ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext);
            retailerTargetEnabled = ModulesConfig.IsInstalled("feature_retailer_target", mContext);
            feature_return_indicator = ModulesConfig.IsInstalled("feature_return_indicator",mContext);
            feature_visit_indicator_v2 = ModulesConfig.IsInstalled("feature_visit_indicator_v2",mContext);
            feature_program_type = ModulesConfig.IsInstalled("feature_program_type",mContext);
            feature_daily_indicator = ModulesConfig.IsInstalled("feature_daily_indicator",mContext);
            feature_visit_indicator = ModulesConfig.IsInstalled("feature_visit_indicator",mContext);
            feature_retailer_sale_prediction = ModulesConfig.IsInstalled("feature_retailer_sale_prediction",mContext);
            feature_retailer_status = ModulesConfig.IsInstalled("feature_retailer_status",mContext);
            feature_activate_suspended_retailer = ModulesConfig.IsInstalled("feature_activate_suspended_retailer",mContext);
            feature_sample_indicator = ModulesConfig.IsInstalled("feature_sample_indicator",mContext);
            feature_credit_limit = ModulesConfig.IsInstalled("feature_credit_limit",mContext);
            removal_approve =  ModulesConfig.IsInstalled("feature_beat_retailer_remove_approve",mContext);
            green_call = ModulesConfig.IsInstalled("feature_greencall",mContext);
            retailer_proximity = ModulesConfig.IsInstalled("feature_delivery_distance",mContext);
            otp_enabled = ModulesConfig.IsInstalled("feature_verify_retailer_with_otp",mContext);
            retailerStatusEnabled = ModulesConfig.IsInstalled("feature_retailer_status",mContext);
            simplifyUI = ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext);
            no_sales = ModulesConfig.IsInstalled("feature_no_sales", mContext);
            showCode = ModulesConfig.IsInstalled("feature_retailer_display_code", mContext);
            settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Search is enabled over three columns at once, matching name, code and mobile, which
            // the hint text names.
            _AllowSearch = true;
            AllowMultipleSearch(true, "Name, Code or Phone", Arrays.asList("name", "code", "mobile"));
        } catch (Exception e)
        {
            // A setup failure still falls through to building the view below, so the fragment
            // opens with whatever was loaded.
            Toast.makeText(getActivity(), "Error : Contact Administrator", Toast.LENGTH_LONG).show();
            aLog.error(e);
        }

        // The base list builds the view only after mRecordsList and the flags are in place.
        View view = super.onCreateView(inflater, container, savedInstance);
        // When arriving from the map, back navigation is taken over and the menu is suppressed by
        // clearing menuCheck.
        if (bundle != null && bundle.containsKey("prev_fragment") && bundle.getString("prev_fragment").equalsIgnoreCase("map"))
        {
            menuCheck = false;
            // The callback clears its own registration by passing null before forwarding to the
            // activity's back handling.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }, requireActivity());
        }
        // Only when not opened from the map are the options menu and the extra buttons set up.
        if (menuCheck)
        {
            setHasOptionsMenu(true);
            SetAdditionalMenuButton();
        }
        return view;
    }

    /**
     * Rebuilds mRecordsList from one SQL query. ids is a comma-separated id list, or empty for no
     * id restriction; a true unverified argument adds is_verified = 'false'. Every row is
     * converted using the model columns plus six computed columns, and any failure shows a toast
     * and keeps the rows read so far.
     */
    private void LoadRetailers(String ids)
    {
        // A new list is assigned first, so callers always get a non-null list even if the query
        // fails.
        mRecordsList = new ArrayList<>();
        try
        {
            // Current period id, used to join this retailer's target_master row for monthly target
            // and achievement.
            int jc_period_id = JcPeriodDB.getMonthPeriodId(mContext);
            // now is moved to day 1 of the current month and currentMonthEnd to that month's last
            // day through getActualMaximum; for a 30-day month the range is day 1 to day 30.
            Calendar now = Calendar.getInstance();
            Calendar currentMonthEnd = Calendar.getInstance();
            now.add(Calendar.MONTH, 0);
            now.set(Calendar.DATE, 1);
            currentMonthEnd.setTime(now.getTime());
            currentMonthEnd.set(Calendar.DAY_OF_MONTH, now.getActualMaximum(Calendar.DAY_OF_MONTH));
            // Both bounds are formatted with OEDate.androidFormat and compared as text against
            // strftime('%Y-%m-%d', device_time) in the visit-count subquery.
            String currentMonthStart = new SimpleDateFormat(OEDate.androidFormat).format(now.getTime());
            String currentMonthEndstr = new SimpleDateFormat(OEDate.androidFormat).format(currentMonthEnd.getTime());

            String filter = "";
            // The unverified filter comes from the arguments, so it is reapplied on every reload
            // too.
            if (bundle != null && bundle.containsKey("unverified") && bundle.getBoolean("unverified"))
                filter = " rr.is_verified = 'false'";

            // For each retailer we calculate last 3 month order count
            String q = "SELECT distinct(rr.id), rr.*, rpt.name as retailer_type_name, A.date_order,B.order_count ,C.weekly_indicator,tm.target as retailer_monthly_target,tm.achievement as retailer_monthly_achievement from res_retailer rr " +
                    "LEFT JOIN res_partner_type rpt on rpt.id = rr.retailer_type " +
                    "LEFT join (select so.partner_id, so.date_order FROM sale_order so where so.state != 'cancel'" +
                    "group by so.partner_id order by date_order DESC) A on A.partner_id = rr.id " +
                    "LEFT JOIN (SELECT distinct partner_id,count(id) as order_count FROM sale_order where state != 'cancel' and datetime(date_order) >=datetime('now', '-3 Month')" +
                    "group by partner_id)B ON B.partner_id = rr.id" +
                    " LEFT JOIN (select retailer_id, weekly_indicator from beat_plan_retailer  GROUP by retailer_id ) C ON C.retailer_id = rr.id " +
                    " LEFT JOIN target_master tm on tm.partner_id=rr.id and period_id = " + jc_period_id + " left join (select bo.retailer_id, count(id) as visit_count from beat_orders bo " +
                    "  where bo.status = 1 and strftime('%Y-%m-%d',bo.device_time) >= '" + currentMonthStart + "' and strftime('%Y-%m-%d',bo.device_time) <= '" + currentMonthEndstr + "'" +
                    " and type_id in (select id from beat_activity_type where name = 'Check In') group by bo.retailer_id) vc on vc.retailer_id = rr.id ";

            // Base condition: only partner_type retailer rows; the id list and the unverified
            // filter are appended with AND.
            String ex_where = " where rr.partner_type = 'retailer' ";

            // ids is inserted as raw SQL text, so it must be a comma-separated list of numbers
            // such as 0, 12, 45.
            if (!ids.equalsIgnoreCase(""))
                ex_where += " and rr.id in (" + ids + ")";

            if (!filter.equalsIgnoreCase(""))
                ex_where += " and " + filter;

            q += ex_where;
            // The cursor is read in full below and then closed.
            Cursor cr = new RetailerDB(mContext).RawQuery(q);
            // These columns describe the query's computed aliases so createRowData can read them
            // by name; without them the cards would lack type name, order count, weekly indicator,
            // target and achievement.
            OEColumn order_count = new OEColumn("order_count", "Order Count", BaseFields.integer());
            OEColumn retailer_type_name = new OEColumn("retailer_type_name", "Retailer Type Name", BaseFields.varchar(50));
            OEColumn last_order_date = new OEColumn("date_order", "Last Order Date", BaseFields.varchar(50));
            OEColumn weekly_indicator = new OEColumn("weekly_indicator", "Weekly Indicator", BaseFields.varchar(50));
            OEColumn retailer_monthly_achievement = new OEColumn("retailer_monthly_achievement", "retailer_monthly_achievement", BaseFields.integer());
            OEColumn retailer_monthly_target = new OEColumn("retailer_monthly_target", "retailer_monthly_target", BaseFields.integer());

            // Model and default columns come first, then the six computed ones; each column name
            // becomes a key in the row.
            List<OEColumn> cols = new RetailerDB(getActivity()).getModelColumns();
            cols.addAll(new RetailerDB(getActivity()).getDefaultCols());
            cols.add(retailer_type_name);
            cols.add(last_order_date);
            cols.add(order_count);
            cols.add(weekly_indicator);
            cols.add(retailer_monthly_achievement);
            cols.add(retailer_monthly_target);

            // moveToFirst returning false, meaning no rows, leaves the list empty.
            if (cr != null && cr.moveToFirst())
            {
                do
                {
                    OEDataRow r = new OEDataRow();
                    for (OEColumn col : cols)
                    {
                        r.put(col.getName(), new RetailerDB(getActivity()).createRowData(col, cr));
                    }
                    mRecordsList.add(r);
                } while (cr.moveToNext());
            }
            if (cr != null)
                cr.close();

        } catch (Exception ex)
        {
            // On failure the rows already added stay in mRecordsList and a short toast is shown.
            ex.printStackTrace();
            Toast.makeText(mContext, "Failed to get Retailers..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the overflow buttons; each one closes the menu fragment after starting its action, and
     * Add appears only under the feature checks below.
     */
    private void SetAdditionalMenuButton()
    {
        initMenuFragment();
        // Sync uploads local retailer changes with PerformUpload and then downloads territory
        // retailers, in that order, inside BaseFragment.PerformAsyncTask with a progress message.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener()
        {
            @Override
            public void onClicked(View v)
            {
                try
                {
                    BaseFragment.PerformAsyncTask(mContext, "Syncing Retailers . . .", new Callable<String>()
                    {
                        @Override
                        public String call() throws Exception
                        {
                            RetailerService.PerformUpload(mContext);
                            RetailerService.downloadTerritoryRetailers(mContext, null);
                            return null;
                        }
                    });
                    closeMenuFragment();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Add is offered only when feature_entity_create_from_lead is absent and
        // feature_create_territory_retailer is installed; it opens the new-retailer screen with
        // zero ids.
        if (!ModulesConfig.IsInstalled("feature_entity_create_from_lead", mContext))
        {
            if (ModulesConfig.IsInstalled("feature_create_territory_retailer", mContext))
            {
                AddMenuButton("Add", R.drawable.ic_add_white, new SingleClickListener()
                {
                    @Override
                    public void onClicked(View v)
                    {
                        try
                        {
                            NewBeatScheduleRetailersList.StartNewRetailerFragment(mContext, 0, 0, false);
                            closeMenuFragment();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        // Refresh All asks for confirmation first, because the full re-download can be long.
        AddMenuButton("Refresh All", R.drawable.ic_download_white, new SingleClickListener()
        {
            @Override
            public void onClicked(View v)
            {
                try
                {
                    ShowRefreshAllAlert();
                    closeMenuFragment();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Filter opens the base list's search view.
        AddMenuButton("Filter", R.drawable.ic_if_filter_1608702, new SingleClickListener()
        {
            @Override
            public void onClicked(View v)
            {
                try
                {
                    showSearchView();
                    closeMenuFragment();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Map View opens RetailersOnMap as a child fragment through ShowLocation.
        AddMenuButton("Map View", R.drawable.ic_map_white, new SingleClickListener()
        {
            @Override
            public void onClicked(View v)
            {
                try
                {
                    ShowLocation();
                    closeMenuFragment();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Confirmation dialog; only the Refresh button starts RefreshAllRetailer with the activity as
     * its context, and Cancel has no listener.
     */
    private void ShowRefreshAllAlert()
    {
        BaseFragment.ShowCustomAlertDialog(getActivity(), "Retailer Refresh", "This may take over 10 mins depending on assigned territories, are you sure you want to proceed?", true, "Refresh", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                (new RefreshAllRetailer(getActivity())).execute();
            }
        }, "Cancel", null);
    }

    /**
     * The base list gets its database helper here; the same RetailerDB type runs the raw query in
     * LoadRetailers.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }


    /**
     * Binds one retailer row to a card, inflating card_retailer when no view is passed for reuse.
     * Because a reused view keeps earlier settings, most widgets get both their shown and hidden
     * state here. The whole body sits in a try, so an exception stops binding midway, is logged,
     * and the partly bound view is still returned.
     */
    @Override
    public LinearLayout CreateListItemView(final Context context, final OEDataRow retailer, View view) {

        try {
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.card_retailer, null);
            boolean is_landmark = false;
            LinearLayout adherenceLayout = (LinearLayout) view.findViewById(R.id.adheranceLayout);
            TextView adherenceText = (TextView) view.findViewById(R.id.adherenceText);
            ImageView orderFreqIcon = (ImageView) view.findViewById(R.id.orderFreqIcon);
            TextView orderFreqText = (TextView) view.findViewById(R.id.orderFreqText);
            View divider = view.findViewById(R.id.divider);
            CardView cardView = (CardView) view.findViewById(R.id.retailer_card_view);
            TextView sequenceText = (TextView) view.findViewById(R.id.tvSequenceNo);
            TextView nameText = (TextView) view.findViewById(R.id.tvRetailerName);
            TextView idText = (TextView) view.findViewById(R.id.tvRetailerId);
            TextView exRevenue = (TextView) view.findViewById(R.id.expRevenue);
            TextView achievedText = (TextView) view.findViewById(R.id.tvAchieved);
            TextView classText = (TextView) view.findViewById(R.id.tvRetailerClass);
            TextView outletTypeText = (TextView) view.findViewById(R.id.tvOutletType);
            TextView programTypeText = view.findViewById(R.id.tvProgramType);
            TextView targetText = (TextView) view.findViewById(R.id.tvTarget);
            TextView lastOrderText = (TextView) view.findViewById(R.id.lastOrderValue);
            TextView lastOrderTitle = (TextView) view.findViewById(R.id.lastOrderText);
            TextView productivityText = (TextView) view.findViewById(R.id.productivityPercent);
            TextView orderFreqValue = (TextView) view.findViewById(R.id.orderFreqValue);
            TextView descriptionText = (TextView) view.findViewById(R.id.tvDescription);
            TextView distanceText = (TextView) view.findViewById(R.id.tvDistance);
            TextView retailerAddrs = (TextView) view.findViewById(R.id.tvRetailerAddress);
            TextView authorizeText = (TextView) view.findViewById(R.id.tvAuthorize);
            View indicator1 = view.findViewById(R.id.indicator1);
            View indicator2 = view.findViewById(R.id.indicator2);
            View indicator3 = view.findViewById(R.id.indicator3);
            View indicator4 = view.findViewById(R.id.indicator4);
            View indicator5 = view.findViewById(R.id.indicator5);
            View indicator6 = view.findViewById(R.id.indicator6);
            LinearLayout amountLayout = (LinearLayout) view.findViewById(R.id.layoutAmount);
            TextView amountText = (TextView) view.findViewById(R.id.tvAmount);
            TextView greenCall = (TextView) view.findViewById(R.id.tvGreenCall);
            LinearLayout programTypeLayout = view.findViewById(R.id.layoutProgramType);
            TextView retailerStatus = (TextView) view.findViewById(R.id.tvStatus);
            LinearLayout layoutStatus = (LinearLayout) view.findViewById(R.id.layoutStatus);
            LinearLayout pendingDistributionLayout = (LinearLayout) view.findViewById(R.id.layoutPendingDelivery);
            ImageView outletTypeIndicator = (ImageView) view.findViewById(R.id.outletTypeIndicator);
            TextView note = (TextView) view.findViewById(R.id.note_txv);
            RelativeLayout key_outletLayout = (RelativeLayout) view.findViewById(R.id.key_outlet);
            TextView key_outlet = (TextView) view.findViewById(R.id.keyOutletText);
            LinearLayout predictionLayout = (LinearLayout) view.findViewById(R.id.smartBeatValuesLayout);
            LinearLayout saleHistoryLayout = (LinearLayout) view.findViewById(R.id.saleHistoryLayout);
            LinearLayout pcLayout = (LinearLayout) view.findViewById(R.id.layoutPC);
            TextView monthlyTargetText = view.findViewById(R.id.tvMonthlyTargetText);
            TextView achievementText = view.findViewById(R.id.tvAchievementText);
            RoundCornerProgressBar progressPC = view.findViewById(R.id.progressPC);
            // Landmarks hide the last-order title and get landmark wording in removal toasts.
            if (retailer.hasField("is_landmark") && retailer.getBoolean("is_landmark"))
                is_landmark = true;

            // The pending-delivery strip shows only for a positive pending_delivery count.
            if (retailer.hasField("pending_delivery") && retailer.getInt("pending_delivery") > 0)
            {
                pendingDistributionLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                pendingDistributionLayout.setVisibility(View.GONE);
            }

            sequenceText.setText(retailer.getString("sequence"));
            nameText.setText(retailer.getString("name"));
            // The code replaces the numeric id when simplifyUI, no_sales or showCode is on and the
            // row has a code field.
            if ((simplifyUI || (no_sales || showCode)) && retailer.hasField("code"))
                idText.setText(retailer.getString("code"));
            else
                idText.setText(retailer.getString("id")); //Show Retailer Id

            lastOrderTitle.setVisibility(View.VISIBLE);
            // The title text comes from LabelConfigModel, so the order wording follows the label
            // configuration.
            if (!is_landmark)
                lastOrderTitle.setText("Last " + LabelConfigModel.SecondaryNewOrder + " : ");
            else
                lastOrderTitle.setVisibility(View.GONE);

            try
            {
                // The progress block needs the target feature, a positive monthly target and an
                // achievement value; a zero target never reaches the division.
                if (retailerTargetEnabled && retailer.hasField("retailer_monthly_target") && retailer.getInt("retailer_monthly_target") > 0 && retailer.hasField("retailer_monthly_achievement"))
                {
                    pcLayout.setVisibility(View.VISIBLE);
                    // Example: achievement 45 against target 50 gives 90 and is drawn green; 30 of
                    // 50 gives 60, yellow; 20 of 50 gives 40, red. Above 80 is green, above 50
                    // yellow, the rest red.
                    double percentage = (retailer.getDouble("retailer_monthly_achievement") / retailer.getDouble("retailer_monthly_target")) * 100;
                    achievementText.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(retailer.getInt("retailer_monthly_achievement")));
                    monthlyTargetText.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(retailer.getInt("retailer_monthly_target")));
                    progressPC.setProgress((float) percentage);
                    if (percentage > 80)
                    {
                        progressPC.setProgressColor(context.getResources().getColor(R.color.colorGreen));
                        achievementText.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    } else if (percentage > 50)
                    {
                        progressPC.setProgressColor(context.getResources().getColor(R.color.colorYellow));
                        achievementText.setTextColor(context.getResources().getColor(R.color.colorYellow));
                    } else
                    {
                        progressPC.setProgressColor(context.getResources().getColor(R.color.colorRed));
                        achievementText.setTextColor(context.getResources().getColor(R.color.colorRed));
                    }
                } else
                    pcLayout.setVisibility(View.GONE);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // Proximity colouring: the sequence and name take the alert colour when the retailer
            // is far away or the tracker returns a negative distance.
            if (retailer_proximity)
            {
                double latitude = 0.00;
                double longitude = 0.00;
                if (retailer.hasField("partner_latitude"))
                    latitude = Double.parseDouble(retailer.get("partner_latitude").toString());

                if (retailer.hasField("partner_longitude"))
                    longitude = Double.parseDouble(retailer.get("partner_longitude").toString());

                int rawDistance = 0;
                double distance = 0;
                // Coordinates of exactly 0,0 count as unset; distance and rawDistance stay 0, so
                // such a card keeps the primary colour.
                if (latitude == 0.00 && longitude == 0.00)
                {
                    //Retailer location not set
                } else
                {
                    // getDistanceTo receives longitude before latitude.
                    rawDistance = MainActivity.getLocationTracker().getDistanceTo(longitude, latitude);
                    // Integer division happens before the double assignment: 1499999 becomes 1499,
                    // so the 500 test below matches a rawDistance of 500000 or more.
                    distance = rawDistance / 1000;
                }
                if (distance >= 500 || (rawDistance < 0))
                {
                    sequenceText.setTextColor(context.getResources().getColor(R.color.colorAlertMessage));
                    nameText.setTextColor(context.getResources().getColor(R.color.colorAlertMessage));
                } else
                {
                    sequenceText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    nameText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }
            }

            classText.setVisibility(View.VISIBLE);
            // class_type is shown upper-cased, or hidden when absent.
            if (retailer.hasField("class_type"))
                classText.setText(retailer.getString("class_type").toUpperCase());
            else
                classText.setVisibility(View.GONE);

            String type = "Type not set";

            // Without a retailer_type link the text stays Type not set.
            if (retailer.hasField("retailer_type"))
                type = retailer.getM2ORecord("retailer_type").browse().getString("name");

            outletTypeText.setText(type);

            boolean disable = false;

            // The program type label needs the feature and a non-empty linked name; an empty name
            // hides it.
            if (this.feature_program_type && retailer.hasField("program_type"))
            {
                programTypeLayout.setVisibility(View.VISIBLE);
                programTypeText.setVisibility(View.VISIBLE);
                if (!retailer.getM2ORecord("program_type").browse().getString("name").equalsIgnoreCase(""))
                {
                    programTypeText.setText(retailer.getM2ORecord("program_type").browse().getString("name"));
                } else
                    {
                    programTypeLayout.setVisibility(View.GONE);
                    programTypeText.setVisibility(View.GONE);
                }
            } else
                {
                programTypeLayout.setVisibility(View.GONE);
                programTypeText.setVisibility(View.GONE);
            }
            // This works out to: status present, non-empty and equal to Suspended ignoring case.
            // Only then is the card treated as disabled.
            if (retailer.hasField("status") && !(retailer.getString("status").equalsIgnoreCase("") || !retailer.getString("status").equalsIgnoreCase("Suspended")))
            {
                disable = true;
            } else if (!is_landmark && otp_enabled && retailer.hasField("otp_verified")
                    && (!retailer.hasField("otp_verified") || retailer.getBoolean("otp_verified"))
                    && (retailer.hasField("is_verified") && retailer.hasField("is_verified")))
            {
                retailer.getBoolean("is_verified");
            }

            outletTypeIndicator.setVisibility(View.VISIBLE);
            // With the credit-limit feature and a payment_mode, cash retailers get the cash icon
            // and any other mode the credit icon; otherwise the icon is hidden.
            if (feature_credit_limit && (retailer.hasField("payment_mode") && !retailer.getString("payment_mode").equalsIgnoreCase("")))
            {
                if (retailer.getString("payment_mode").equalsIgnoreCase("cash"))
                    outletTypeIndicator.setImageResource(R.drawable.ic_cash_outlet_01);
                else
                    outletTypeIndicator.setImageResource(R.drawable.ic_credit_limit_01);
            } else
                outletTypeIndicator.setVisibility(View.GONE);

            // Badge precedence: Suspended, then Zero Sales (skipped under no_sales), then
            // Inactive, Degrowth and New; any other status hides the badge.
            if (disable)
            {
                retailerStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                retailerStatus.setText("Suspended");
                layoutStatus.setOnClickListener(null);
                // The suspension reason starts by gathering every activity type whose action_type
                // is Retailer Suspend.
                List<OEDataRow> retailerSus = new BeatActivityTypeDB(context).selectRaw("action_type = 'Retailer Suspend'");
                if (retailerSus.size() > 0)
                {
                    StringBuilder status = new StringBuilder();
                    int count = 0;
                    for (OEDataRow row : retailerSus)
                    {

                        // The first id goes in bare and later ones are prefixed with a comma, so
                        // two types give 3, 7.
                        if (count == 0)
                            status.append(row.getInt("id"));
                        else
                        {
                            status.append(", ");
                            status.append(row.getInt("id"));
                        }
                        count++;
                    }
                    // Newest beat order of those types for this retailer, by device_time
                    // descending; its comments become the reason, or Suspended By Admin when there
                    // is none.
                    List<OEDataRow> retailer_last_suspension_status = new BeatOrdersDB(context).selectRaw("retailer_id = " + retailer.getInt("id") + " AND type_id in (" + status + ")", " Order By device_time desc");
                    if (retailer_last_suspension_status.size() > 0)
                    {
                        note.setText("Reason : " + retailer_last_suspension_status.get(0).getString("comments"));
                    } else
                    {
                        note.setText("Reason : Suspended By Admin");
                    }
                }
                layoutStatus.setVisibility(View.VISIBLE);
            } else if (!no_sales && (retailer.hasField("zero_sales")) && retailer.getBoolean("zero_sales"))
            {
                retailerStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_yellow));
                retailerStatus.setText("Zero Sales");
                // zero_sale_days is the threshold assigned in onCreateView's zero_sales branch.
                note.setText("Reason : No " + LabelConfigModel.SecondaryNewOrder + " for Last " + zero_sale_days + " Days");
                layoutStatus.setVisibility(View.VISIBLE);
            } else if (retailer.getString("status").equalsIgnoreCase("Inactive"))
            {
                retailerStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_red));
                retailerStatus.setText("  Inactive  ");
                layoutStatus.setVisibility(View.VISIBLE);
                note.setText("");
            } else if (retailer.getString("status").equalsIgnoreCase("Degrowth"))
            {
                retailerStatus.setBackground(context.getDrawable(R.drawable.round_corner_orange));
                retailerStatus.setText("  Degrowth  ");
                layoutStatus.setVisibility(View.VISIBLE);
                note.setText("");
            }else if (retailer.getString("status").equalsIgnoreCase("New"))
            {
                retailerStatus.setBackground(context.getDrawable(R.drawable.rounded_corner_green));
                retailerStatus.setText("  New  ");
                layoutStatus.setVisibility(View.VISIBLE);
                note.setText("Note : Kindly Place " + LabelConfigModel.SecondaryNewOrder + " in the Newly Created Retailer");
            } else
            {
                layoutStatus.setVisibility(View.GONE);
            }

            // no_sales blanks the target; otherwise a missing target shows 0.
            if (no_sales)
                targetText.setText("");
            else
                targetText.setText(retailer.hasField("target") ? retailer.getString("target") : "0");

            // The address is built from street, street2 and the linked area's name, joined by ' ,
            // ' with no leading separator when earlier parts are empty; street and area alone give
            // A , C.
            String retailer_name = "";
            if (retailer.hasField("street"))
            {
                retailer_name = retailer_name + retailer.getString("street");
            }
            if (retailer.hasField("street2"))
            {
                if (retailer_name.equals(""))
                    retailer_name = retailer_name + retailer.getString("street2");
                else
                    retailer_name = retailer_name + " , " + retailer.getString("street2");
            }
            // The area part is added only when the link exists, has a value and can be browsed.
            OEM2ORecord m2o_area_id = retailer.getM2ORecord("area_id");
            if (retailer.hasField("area_id") && m2o_area_id != null && retailer.getM2ORecord("area_id").getValue() != null && retailer.getM2ORecord("area_id").browse() != null)
            {
                OEDataRow area_row = m2o_area_id.browse();
                if (area_row.hasField("name"))
                {
                    if (retailer_name.equals(""))
                        retailer_name = retailer_name + area_row.getString("name");
                    else
                        retailer_name = retailer_name + " , " + area_row.getString("name");
                }
            }

            retailerAddrs.setText(retailer_name);

            // Key outlets show a badge labelled from LabelConfigModel.KeyOutlet.
            if (retailer.getBoolean("key_outlet"))
            {
                key_outletLayout.setVisibility(View.VISIBLE);
                key_outlet.setText(LabelConfigModel.KeyOutlet.toUpperCase());
            } else
            {
                key_outletLayout.setVisibility(View.GONE);
            }

            // Visit status drives the amount, the activity label and the distance colour: Ordered
            // shows order_taken and may show green call, Zero Sales shows activity_name, anything
            // else hides both and uses gray.
            if (retailer.getString("visit_status").equals("Ordered"))
            {
                amountLayout.setVisibility(View.VISIBLE);
                amountText.setText(retailer.getString("order_taken"));
                authorizeText.setVisibility(View.GONE);
                distanceText.setTextColor(context.getResources().getColor(R.color.colorPink));
                if (green_call)
                {
                    if (retailer.getBoolean("green_call"))
                        greenCall.setVisibility(View.VISIBLE);
                    else
                        greenCall.setVisibility(View.GONE);
                } else
                    greenCall.setVisibility(View.GONE);
            } else if (retailer.getString("visit_status").equals("Zero Sales"))
            {
                authorizeText.setText(retailer.getString("activity_name"));
                distanceText.setTextColor(context.getResources().getColor(R.color.colorPink));
                amountLayout.setVisibility(View.GONE);
                authorizeText.setVisibility(View.VISIBLE);
                greenCall.setVisibility(View.GONE);
            } else
            {
                distanceText.setTextColor(context.getResources().getColor(R.color.colorGray));
                amountLayout.setVisibility(View.GONE);
                authorizeText.setVisibility(View.GONE);
                greenCall.setVisibility(View.GONE);
            }

            // weekly_indicator comes from the C join in LoadRetailers; an empty value paints all
            // six slots gray.
            String indicator = retailer.getString("weekly_indicator");
            if (indicator.equalsIgnoreCase(""))
            {
                indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
            } else
            {
                // The code is brought to exactly six characters: longer codes keep the last six
                // under visit indicator v2 and the first six otherwise, shorter ones are
                // left-padded with 0. Example: 42 becomes 000042; 12345678 becomes 345678 under v2
                // and 123456 otherwise.
                if (indicator.length() > 6)
                {
                    if (feature_visit_indicator_v2)
                        indicator = indicator.substring((indicator.length() - 6));
                    else
                        indicator = indicator.substring(0, 6);
                } else if (indicator.length() < 6)
                {
                    int i = 6 - indicator.length();

                    for (int j = 0; j < i; j++)
                        indicator = "0" + indicator;
                }

                // Daily or visit indicator mode, per character: 4 is blue-shaded with the sample
                // feature else green, 3 is yellow with the return feature else green, 2 is green,
                // any other character red. Example 402310 with both features: blue, red, green,
                // yellow, red, red.
                if (feature_daily_indicator || feature_visit_indicator)
                {
                    if (indicator.substring(0, 1).equalsIgnoreCase("4"))
                    {
                        if (feature_sample_indicator)
                            indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(0, 1).equalsIgnoreCase("3"))
                    {
                        if (feature_return_indicator)
                            indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(0, 1).equalsIgnoreCase("2"))
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(1, 2).equalsIgnoreCase("4"))
                    {
                        if (feature_sample_indicator)
                            indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(1, 2).equalsIgnoreCase("3"))
                    {
                        if (feature_return_indicator)
                            indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(1, 2).equalsIgnoreCase("2"))
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(2, 3).equalsIgnoreCase("4"))
                    {
                        if (feature_sample_indicator)
                            indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(2, 3).equalsIgnoreCase("3"))
                    {
                        if (feature_return_indicator)
                            indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(2, 3).equalsIgnoreCase("2"))
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(3, 4).equalsIgnoreCase("4"))
                    {
                        if (feature_sample_indicator)
                            indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(3, 4).equalsIgnoreCase("3"))
                    {
                        if (feature_return_indicator)
                            indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(3, 4).equalsIgnoreCase("2"))
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(4, 5).equalsIgnoreCase("4"))
                    {
                        if (feature_sample_indicator)
                            indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(4, 5).equalsIgnoreCase("3"))
                    {
                        if (feature_return_indicator)
                            indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(4, 5).equalsIgnoreCase("2"))
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));

                    if (indicator.substring(5, 6).equalsIgnoreCase("4"))
                    {
                        if (feature_sample_indicator)
                            indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                        else
                            indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(5, 6).equalsIgnoreCase("3"))
                    {
                        if (feature_return_indicator)
                            indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        else
                            indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    } else if (indicator.substring(5, 6).equalsIgnoreCase("2"))
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));
                } else if (feature_visit_indicator_v2)
                {
                    // 1 = yellow, 2 = dark blue, 6 and above = green, anything else gray
                    if (indicator.substring(0, 1).equalsIgnoreCase("0"))
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(0, 1)) == 1)
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(0, 1)) == 2)
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(0, 1)) >= 6)
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    // Every slot follows the rule in the comment above, so digits 3 to 5 fall to
                    // gray; a non-digit character makes Integer.parseInt throw, which the outer
                    // catch logs, leaving the rest of the card unbound.
                    if (indicator.substring(1, 2).equalsIgnoreCase("0"))
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(1, 2)) == 1)
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(1, 2)) == 2)
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(1, 2)) >= 6)
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (indicator.substring(2, 3).equalsIgnoreCase("0"))
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(2, 3)) == 1)
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(2, 3)) == 2)
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(2, 3)) >= 6)
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (indicator.substring(3, 4).equalsIgnoreCase("0"))
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(3, 4)) == 1)
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(3, 4)) == 2)
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(3, 4)) >= 6)
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (indicator.substring(4, 5).equalsIgnoreCase("0"))
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(4, 5)) == 1)
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(4, 5)) == 2)
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(4, 5)) >= 6)
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));

                    if (indicator.substring(5, 6).equalsIgnoreCase("0"))
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (Integer.parseInt(indicator.substring(5, 6)) == 1)
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    else if (Integer.parseInt(indicator.substring(5, 6)) == 2)
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.no_sale_rounded_corner_darkblue));
                    else if (Integer.parseInt(indicator.substring(5, 6)) >= 6)
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    else
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else
                {
                    // Default mode: 0 is gray, 1 blue-shaded, anything else green; characters are
                    // compared as text, so nothing is parsed.
                    if (indicator.substring(0, 1).equalsIgnoreCase("0"))
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(0, 1).equalsIgnoreCase("1"))
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(1, 2).equalsIgnoreCase("0"))
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(1, 2).equalsIgnoreCase("1"))
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(2, 3).equalsIgnoreCase("0"))
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(2, 3).equalsIgnoreCase("1"))
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(3, 4).equalsIgnoreCase("0"))
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(3, 4).equalsIgnoreCase("1"))
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(4, 5).equalsIgnoreCase("0"))
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(4, 5).equalsIgnoreCase("1"))
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));

                    if (indicator.substring(5, 6).equalsIgnoreCase("0"))
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                    else if (indicator.substring(5, 6).equalsIgnoreCase("1"))
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_blueshed));
                    else
                        indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                }

            }

            // Prediction values show only with the sale prediction feature.
            if (feature_retailer_sale_prediction)
                predictionLayout.setVisibility(View.VISIBLE);
            else
                predictionLayout.setVisibility(View.GONE);

            // simplifyUI hides the divider, the frequency row and the target text.
            if (simplifyUI)
            {
                divider.setVisibility(View.GONE);
                orderFreqValue.setVisibility(View.GONE);
                orderFreqText.setVisibility(View.GONE);
                orderFreqIcon.setVisibility(View.GONE);
                targetText.setVisibility(View.GONE);
            }

            // Without last_order_date the card shows the zero-order label and NA frequency, and
            // hides the probability.
            if (!retailer.hasField("last_order_date"))
            {
                productivityText.setVisibility(View.GONE);
                lastOrderText.setText(LabelConfigModel.SecondaryZeroOrder);
                orderFreqValue.setText("NA");
            } else
            {
                // Only the date part before the first space is parsed as yyyy-MM-dd, and today's
                // date from OEDate.getDate() is parsed with the same format.
                String[] dateArray = retailer.getString("last_order_date").split(" ");
                try
                {
                    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date orderDate = myFormat.parse(dateArray[0]);
                    Date date = myFormat.parse(OEDate.getDate());
                    long dateDiff = date.getTime() - orderDate.getTime();

                    // The millisecond difference is converted to whole days, truncating: 36 hours
                    // gives 1 day.
                    long ordered_days = TimeUnit.DAYS.convert(dateDiff, TimeUnit.MILLISECONDS);


                    // An order today hides the probability and the expected revenue.
                    if (ordered_days == 0)
                    {
                        lastOrderText.setText("Today");
                        productivityText.setVisibility(View.GONE);
                        exRevenue.setVisibility(View.GONE);

                    } else
                    {
                        lastOrderText.setText((TimeUnit.DAYS.convert(dateDiff, TimeUnit.MILLISECONDS)) + " days ago");
                        // Probability is days since the last order divided by order_frequency as a
                        // float. Example: 15 days with frequency 20 gives 0.75, shown as 75
                        // percent. A zero order_frequency makes the quotient infinity, which lands
                        // in the green branch.
                        float increaseSales = ordered_days / retailer.getFloat("order_frequency");
                        productivityText.setText("Probability : " + MathHelper.roundFloat(increaseSales * 100) + "%");
                        productivityText.setVisibility(View.VISIBLE);
                        if (retailer.hasField("abv") && retailer.getInt("abv") > 0)
                        {
                            exRevenue.setVisibility(View.VISIBLE);
                            // Expected revenue is the probability times abv, rounded: 0.75 with
                            // abv 2000 shows 1500.
                            exRevenue.setText("Expected Revenue : " + Math.round(increaseSales * retailer.getInt("abv")));
                        } else
                        {
                            exRevenue.setVisibility(View.GONE);
                        }
                        // At least 0.75 is green, above 0.50 yellow, above 0 red; zero or
                        // negative, as for an order date after today, hides both labels.
                        if (increaseSales >= 0.75)
                            productivityText.setBackgroundResource(R.drawable.rounded_corner_green);
                        else if (increaseSales <= 0.75 && increaseSales > 0.50)
                            productivityText.setBackgroundResource(R.drawable.rounded_corner_yellow);
                        else if (increaseSales > 0)
                            productivityText.setBackgroundResource(R.drawable.rounded_corner_red);
                        else
                        {
                            productivityText.setVisibility(View.GONE);
                            exRevenue.setVisibility(View.GONE);
                        }
                    }
                    // order_frequency as an integer, or NA when absent; replaced below when visit
                    // frequency is enabled.
                    if (retailer.hasField("order_frequency"))
                        orderFreqValue.setText(retailer.getInt("order_frequency") + "");
                    else
                        orderFreqValue.setText("NA");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // With the visit-frequency feature the row is relabelled and shows visit_frequency, or
            // N/A when the field is missing and the value stays -1.
            if (feature_retailer_visit_frequency)
            {
                orderFreqText.setText("Visit Frequency : ");
                int visit_frequency = -1;
                if (retailer.hasField("visit_frequency"))
                    visit_frequency = retailer.getInt("visit_frequency");
                orderFreqValue.setText(visit_frequency == -1 ? "N/A" : visit_frequency + "");
            } else
            {
                orderFreqText.setText("Order Frequency : ");
            }

            // Tap decision order: inactive shows a toast; unlink shows a removed toast; a
            // suspended retailer may be reactivated; a retailer flagged remove enters the removal
            // flow; any other opens ConfigurableRetailerActionsFragment.
            cardView.setOnClickListener(new SingleClickListener()
            {
                @Override
                public void onClicked(View v) throws Exception
                {
                    if (retailer.hasField("active") && !retailer.getBoolean("active"))
                    {
                        Toast.makeText(context, "This Retailer is Inactive", Toast.LENGTH_SHORT).show();
                    } else
                    {
                        if (retailer.hasField("unlink") && retailer.getString("unlink").equalsIgnoreCase("unlink"))
                        {
                            if (retailer.get("is_landmark") != null && retailer.getBoolean("is_landmark"))
                                Toast.makeText(context, "This Landmark has been removed", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, "This Retailer has been removed", Toast.LENGTH_SHORT).show();
                        } else
                        {
                            // A missing status counts as not suspended.
                            if (!retailer.hasField("status") || !retailer.getString("status").equalsIgnoreCase("Suspended"))
                            {
                                if (retailer.hasField("remove") && retailer.getBoolean("remove"))
                                {
                                    // Without removal approval, a flagged row is only reported as
                                    // removed.
                                    if (!removal_approve)
                                    {
                                        if (retailer.get("is_landmark") != null && retailer.getBoolean("is_landmark"))
                                            Toast.makeText(context, "This Landmark has been removed", Toast.LENGTH_SHORT).show();
                                        else
                                            Toast.makeText(context, "This Retailer has been removed", Toast.LENGTH_SHORT).show();

                                    } else
                                    {
                                        try
                                        {
                                            // bpr_id links the row to its beat_plan_retailer
                                            // record, which is read again so the popup acts on
                                            // that record's stored flags.
                                            int bprId = retailer.getInt("bpr_id");
                                            final OEDataRow beat_plan_retailer = new BeatPlanRetailerDB(context).select(bprId);
                                            // If the beat-plan row is missing or no longer flagged
                                            // remove, the retailer is reported as removed instead
                                            // of showing the popup.
                                            if (beat_plan_retailer != null && beat_plan_retailer.getBoolean("remove"))
                                            {
                                                String message = "";
                                                // A comment stored as a JSON null (no text) counts as no
                                                // reason.
                                                if (beat_plan_retailer.getString("comment").isEmpty())
                                                    message = " <strong>" + retailer.getString("name") + "  </strong> is marked for removal, Do you want to Approve?";
                                                else
                                                    message = " <strong>" + retailer.getString("name") + " </strong> is marked for removal with reason ( <strong> " + beat_plan_retailer.getString("comment") + " </strong> ), Do you want to Approve?.";

                                                // Builds a popup from
                                                // approve_retailer_removal_alert_dialog with
                                                // approve, reject and no buttons; the message is
                                                // HTML so the name and reason render in bold.
                                                LayoutInflater layoutInflaterAndroid = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                                View popupView = layoutInflaterAndroid.inflate(R.layout.approve_retailer_removal_alert_dialog, null);
                                                Button approve_btn = (Button) popupView.findViewById(R.id.btn_yes);
                                                Button reject_btn = (Button) popupView.findViewById(R.id.btn_reject);
                                                Button no_btn = (Button) popupView.findViewById(R.id.btn_no);
                                                TextView removal_text = (TextView) popupView.findViewById(R.id.removal_alert_content);
                                                removal_text.setText(Html.fromHtml(message));
                                                final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                approve_btn.setOnClickListener(new SingleClickListener()
                                                {
                                                    @Override
                                                    public void onClicked(View v) throws Exception {
                                                        // Approval writes mid = unlink on the beat-plan row
                                                        // locally, then uploads in the background and
                                                        // broadcasts SYNC_FINISH with a completion status.
                                                        OEValues val = new OEValues();
                                                        val.put("mid", "unlink");
                                                        BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
                                                        beatPlanRetailerDB.update(val, bprId);
                                                        try {
                                                            BaseFragment.PerformBackGroundTask(context, "Removing Beat Retailer . . .", new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {
                                                                    RetailerService.PerformUpload(context);
                                                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                                    intent.setPackage(context.getPackageName());
                                                                    intent.putExtra("status","Beat Retailer Removal Completed");
                                                                    context.sendBroadcast(intent);
                                                                    return null;
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Every way out of the popup resets the main frame's
                                                        // foreground alpha to 0, undoing the dimming applied
                                                        // when it opened.
                                                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                                                        popupWindow.dismiss();
                                                    }
                                                });
                                                reject_btn.setOnClickListener(new SingleClickListener()
                                                {
                                                    @Override
                                                    public void onClicked(View v)
                                                    {
                                                        try
                                                        {
                                                            // Rejection clears remove and stores Removal
                                                            // Rejected as the comment; nothing is uploaded here.
                                                            OEValues val = new OEValues();
                                                            val.put("remove", false);
                                                            val.put("comment", "Removal Rejected");
                                                            BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
                                                            beatPlanRetailerDB.update(val, bprId);
                                                        } catch (Exception e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                                                        popupWindow.dismiss();
                                                    }
                                                });
                                                no_btn.setOnClickListener(new SingleClickListener()
                                                {
                                                    @Override
                                                    public void onClicked(View v)
                                                    {
                                                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                                                        popupWindow.dismiss();
                                                    }
                                                });
                                                // Dismissal by any other route also clears the
                                                // dimming.
                                                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
                                                {
                                                    @Override
                                                    public void onDismiss()
                                                    {
                                                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                                                    }
                                                });
                                                // Focusable so the popup takes input; the foreground
                                                // is dimmed to 220 of 255 and the popup is centred
                                                // over the drawer layout.
                                                popupWindow.setFocusable(true);
                                                new AppScope(context).main().mainframe.getForeground().setAlpha(220);
                                                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER, 0, 0);

                                            } else
                                            {
                                                Toast.makeText(context, "This Retailer has been removed", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                } else
                                {
                                    // Arguments for the actions fragment: id, mid, zero_sales, a
                                    // fixed Beat Schedule comment, unscheduled_visit and
                                    // reverse_retailer.
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("id", retailer.getInt("id"));
                                    bundle.putString("mid", retailer.getString("mid"));
                                    bundle.putBoolean("zero_sales", retailer.getBoolean("zero_sales"));
                                    new BeatScheduleDB(context);
                                    bundle.putString("comment", "Beat Schedule");
                                    // unscheduled_visit defaults to true when the row has no such
                                    // field.
                                    if (retailer.hasField("unscheduled_visit"))
                                        bundle.putBoolean("unscheduled_visit", retailer.getBoolean("unscheduled_visit"));
                                    else
                                        bundle.putBoolean("unscheduled_visit", true);

                                    // The stored preference is compared with ' ASC ' including its
                                    // spaces, which is also the default; any other value sets
                                    // reverse_retailer.
                                    if (settings.getString("RetailerSequenceOrder", " ASC ").equalsIgnoreCase(" ASC "))
                                        bundle.putBoolean("reverse_retailer", false);
                                    else
                                        bundle.putBoolean("reverse_retailer", true);
                                    AppScope scope = new AppScope(context);
                                    scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, true);
                                }
                            } else
                            {
                                // With feature_activate_suspended_retailer a YES/NO dialog can
                                // reactivate the retailer; otherwise only a toast is shown.
                                if (feature_activate_suspended_retailer)
                                {
                                    BaseFragment.ShowCustomAlertDialog(context, "Activate", "Are you sure you want to Activate this Retailer?", "YES", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // Activation writes status Active locally first,
                                                    // then syncs only this retailer in the background
                                                    // and sends a SYNC_FINISH broadcast with
                                                    // retailer_sync.
                                                    OEValues values = new OEValues();
                                                    values.put("status", "Active");
                                                    try
                                                    {
                                                        new RetailerDB(context).update(values, retailer.getInt("id"));
                                                        BaseFragment.PerformBackGroundTask(context, "Activating Retailer", new Callable<String>()
                                                        {
                                                            @Override
                                                            public String call() throws Exception
                                                            {
                                                                RetailerService.PerformSingleRetailerSync(context, retailer.getInt("id"), false);
                                                                return null;
                                                            }
                                                        }, new Callable<String>()
                                                        {
                                                            @Override
                                                            public String call() throws Exception
                                                            {
                                                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                                intent.setPackage(context.getPackageName());
                                                                intent.putExtra("retailer_sync", "retailer_sync");
                                                                context.sendBroadcast(intent);
                                                                return null;
                                                            }
                                                        });
                                                    } catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                    dialog.dismiss();
                                                }
                                            },
                                            "NO", new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            });
                                } else
                                {
                                    Toast.makeText(context, "This Retailer has been marked as suspended", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            });
            // no_sales hides the sale history block.
            if (no_sales)
                saleHistoryLayout.setVisibility(View.GONE);

            //TEXT AND BACKGROUND COLOR SETTINGS
            idText.setTextColor(context.getResources().getColor(R.color.colorGray));
            // Background for active, non-suspended cards, checked in order: unlink orange, remove
            // gray, error_status containing error orange, un-synced green for a negative id or
            // yellow otherwise, white when synced. Inactive or suspended cards are gray with white
            // id text.
            if ((!retailer.hasField("active") || retailer.getBoolean("active")) && !disable)
            {
                if (retailer.getString("unlink").equalsIgnoreCase("unlink"))
                    cardView.setBackgroundColor(context.getResources().getColor(R.color.android_orange_dark));
                else if (retailer.hasField("remove") && retailer.getBoolean("remove"))
                    cardView.setBackgroundColor(context.getResources().getColor(R.color.gray_btn_bg_pressed_color));
                else if (retailer.getString("error_status").contains("error"))
                    cardView.setBackgroundColor(context.getResources().getColor(R.color.android_orange_dark));
                else if (retailer.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())
                {
                    if (retailer.getInt("id") < 0)
                        cardView.setBackgroundColor(context.getResources().getColor(R.color.android_green_light));
                    else
                        cardView.setBackgroundColor(context.getResources().getColor(R.color.android_yellow));
                } else
                    cardView.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else
            {
                //Text color
                idText.setTextColor(context.getResources().getColor(R.color.colorWhite));
                //Background color
                cardView.setBackgroundColor(context.getResources().getColor(R.color.gray_btn_bg_pressed_color));
            }

            // Visit adherence needs indicator v2 and a positive Visit Frequency in attribute_json;
            // check-ins are the weekly_indicator digits of 6 or more.
            if (feature_visit_indicator_v2)
            {
                if (retailer.hasField("attribute_json"))
                {
                    JSONObject attributes = retailer.getJSON("attribute_json");
                    if (attributes.has("Visit Frequency") && (attributes.getInt("Visit Frequency") > 0))
                    {
                        adherenceLayout.setVisibility(View.VISIBLE);
                        int frequency = attributes.getInt("Visit Frequency");
                        int checkin = 0;
                        if (retailer.hasField("weekly_indicator"))
                        {
                            String weekly_indicator = retailer.getString("weekly_indicator");
                            // The raw weekly_indicator is scanned here, not the six-character copy
                            // used for the slots, so its length may differ from six.
                            for (int i = 0; i < weekly_indicator.length(); i++)
                            {
                                if (Integer.parseInt(weekly_indicator.charAt(i) + "") >= 6)
                                    checkin += 1;
                            }
                        }
                        // Integer division happens before widening: 2 check-ins against frequency
                        // 3 give 200 / 3 = 66; results over 100, such as 5 check-ins against 4,
                        // are capped at 100.
                        double percentage = (checkin * 100) / frequency;
                        if (percentage > 100)
                            percentage = 100;
                        adherenceText.setText("Visit Adherence : " + MathHelper.roundConfig(percentage + "") + "% (" + checkin + "/" + frequency + ")");
                        // Only full adherence is green; anything below is pink.
                        if (percentage == 100)
                        {
                            adherenceText.setBackground(context.getDrawable(R.drawable.rounded_corner_green));
                        } else
                        {
                            adherenceText.setBackground(context.getDrawable(R.drawable.rounded_corner_pink));
                        }
                    } else
                        adherenceLayout.setVisibility(View.GONE);
                } else
                    adherenceLayout.setVisibility(View.GONE);
            } else
                adherenceLayout.setVisibility(View.GONE);
        } catch (Exception ex)
        {
            // Any binding error is printed and logged, and the view is still returned so the list
            // keeps a row.
            ex.printStackTrace();
            aLog.error(ex);
        }
        return (LinearLayout) view;
    }

    /**
     * Item click from the base list: checks inactive and suspended like the card listener, but
     * passes only the id and the landmark flag to ConfigurableRetailerActionsFragment, and reads
     * the activation feature at click time instead of using the cached field.
     */
    @Override
    public void OnChildItemClickedEvent(final OEDataRow row)
    {
        Bundle arg = new Bundle();
        arg.putInt("id", row.getInt("id"));
        if (row.hasField("is_landmark") && row.getBoolean("is_landmark"))
            arg.putBoolean("landmark", true);

        if (row.hasField("active") && !row.getBoolean("active"))
        {
            Toast.makeText(mContext, "This Retailer is Inactive", Toast.LENGTH_SHORT).show();
        } else
        {
            if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Suspended"))
            {
                if (ModulesConfig.IsInstalled("feature_activate_suspended_retailer", getActivity()))
                {
                    BaseFragment.ShowCustomAlertDialog(getActivity(), "Activate", "Are you sure you want to Activate this Retailer?", "YES", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    OEValues values = new OEValues();
                                    values.put("status", "Active");
                                    try
                                    {
                                        new RetailerDB(getActivity()).update(values, row.getInt("id"));
                                        BaseFragment.PerformBackGroundTask(getActivity(), "Activating Retailer", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                RetailerService.PerformSingleRetailerSync(getActivity(), row.getInt("id"), false);
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                intent.setPackage(getActivity().getPackageName());
                                                intent.putExtra("retailer_sync", "retailer_sync");
                                                getActivity().sendBroadcast(intent);
                                                return null;
                                            }
                                        });
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            },
                            "NO", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                } else
                {
                    Toast.makeText(getActivity(), "This Retailer has been marked as suspended", Toast.LENGTH_SHORT).show();
                }
            } else
            {
                scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), arg, true);
            }
        }
    }

    /**
     * After the base handling, rows whose error_status contains error offer to show the stored
     * error text or to resync the retailer.
     */
    @Override
    public void OnChildItemLongClickedEvent(final OEDataRow row) {
        super.OnChildItemLongClickedEvent(row);
        if (row.getString("error_status").contains("error")) {
            BaseFragment.ShowCustomAlertDialog(getActivity(),
                    "Sync Error",
                    "Do you want to view error report?",
                    "View Report", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseFragment.ShowAlertDialog(getActivity(), "Error Report", row.getString("error_status"));
                        }
                    },
                    "Resync", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resync calls PerformSingleRetailerSync with true, where the
                            // activation paths pass false, then broadcasts SYNC_FINISH with Resync
                            // Complete.
                            BaseFragment.PerformAsyncTask(getActivity(), "Resyncing Retailer", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    RetailerService.PerformSingleRetailerSync(getActivity(), row.getInt("id"), true);
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.setPackage(getActivity().getPackageName());
                                    intent.putExtra("status", "Resync Complete");
                                    getActivity().sendBroadcast(intent);

                                    return null;
                                }
                            });
                        }
                    });
        }
    }

    /**
     * The title is the configured retailer label with s appended.
     */
    @Override
    public String setFragmentTitle() {
        return LabelConfigModel.Retailer + "s";
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Reloads the rows with the same ids argument used at creation and hands the new list to the
     * adapter; the unverified filter is reapplied because LoadRetailers reads it from bundle.
     */
    @Override
    public void raiseDataSetChanged() {
        super.raiseDataSetChanged();
        if (bundle != null && bundle.containsKey("ids"))
        {
            SetGroupKey("");
            LoadRetailers(bundle.getString("ids"));
        } else
        {
            LoadRetailers("");
        }
        // LoadRetailers assigns a new list each time, so the adapter has to be given it again.
        this.listAdapter.setData(mRecordsList);
    }

    /**
     * Same reload as raiseDataSetChanged, run after the base sync handling.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent)
    {
        super.raiseSyncFinish(context,intent);
        if (bundle != null && bundle.containsKey("ids"))
        {
            SetGroupKey("");
            LoadRetailers(bundle.getString("ids"));
        } else
        {
            LoadRetailers("");
        }
        this.listAdapter.setData(mRecordsList);
    }

    /**
     * Opens RetailersOnMap as a child fragment.
     */
    public void ShowLocation() {
        AppScope scope = new AppScope(getActivity());
        scope.main().startChildFragment(new RetailersOnMap(mContext), null, true);
    }

    /**
     * Downloads fresh copies of every synced retailer from the server in batches of 100 behind a
     * progress dialog, then reloads the list.
     */
    public class RefreshAllRetailer extends AsyncTask<String, Integer, String>
    {
        SweetAlertDialog progressDisplay;
        Context mContext;
        /**
         * Number of synced ids, set in doInBackground and shown as the denominator of the progress
         * title.
         */
        int totalcount = 0;

        public RefreshAllRetailer(Context c)
        {
            mContext = c;
        }

        /**
         * Shows the progress dialog before work starts; onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDisplay = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            progressDisplay.setTitleText("Downloading Retailers . . . ");
            progressDisplay.show();
        }

        /**
         * Returns null on success and error on any exception; each batch is pulled with an id-in
         * domain.
         */
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                Context context = mContext;

                RetailerDB retailerDB = new RetailerDB(context);
                List<Object> retailers = retailerDB.getSyncedIds();
                totalcount = retailers.size();
                if (retailers.size() > 0)
                {
                    // Pass count is size / 100 + 1, so 250 ids give 3 passes.
                    int offset = retailers.size() / 100 + 1;
                    List<Object> fetched_retailers = new ArrayList<>();
                    for (int x = 0; x < offset; x++)
                    {
                        ODomain domain = new ODomain();
                        // The end index is the next multiple of 100 while more than 100 ids
                        // remain, else the list size: 250 ids give 0 to 100, 100 to 200 and 200 to
                        // 250.
                        List<Object> array = retailers.subList(x * 100, ((retailers.size() - x * 100) > 100 ? (x * 100 + 100) : ((retailers.size() - x * 100) + x * 100)));
                        domain.add("id", "in", array);
                        // Progress is published before each pull with the ids already fetched, so
                        // 250 ids show 0, 100 and 200.
                        publishProgress(fetched_retailers.size());
                        retailerDB.getOEInstance().PullFromServer(domain, true);
                        fetched_retailers.addAll(array);
                    }
                }

            } catch (Exception ex)
            {
                ex.printStackTrace();
                return "error";
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            // The title becomes Downloading(fetched/total).
            int count = values[0];
            progressDisplay.setTitleText("Downloading(" + count + "/" + totalcount + ")");
        }

        /**
         * Dismisses the dialog, shows a toast on a non-null result, then reloads the outer
         * fragment's rows whether or not the download failed.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            progressDisplay.dismissWithAnimation();
            if (result != null)
                Toast.makeText(mContext, "Failed to refresh Retailers..", Toast.LENGTH_SHORT).show();
            try
            {
                raiseDataSetChanged();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }
}
