/*
 * Shows the end-of-day summary for one beat schedule and lets the user mark EOD and share the
 * result as text. The summary covers collections, outstanding balance, expenses, visit counts,
 * monthly performance and per-product quantities, all read from the local database. onCreateView
 * reads beat_plan_id and beat_schedule_id from the arguments and calls syncData, which downloads
 * the beat, expenses and retailer balances and then hands over to LoadData. LoadData fills the
 * views, builds the shared text in productData and monthData, and finally starts
 * LoadTerritoryProducts, which appends per-product lines, sums the total fields and fills the
 * product list. shareSummary and showDetailsPopup rely on scheduleRow, userid and eodMarked as
 * LoadData left them.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.EODBeatAdapter;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Extends BaseFragment, whose helpers (PerformAsyncTask, ShowCustomAlertDialog, AddMenuButton,
 * mContext and scope) the methods below call directly.
 */
public class BeatClosingSummary extends BaseFragment {

    /**
     * Header and collection views; onCreateView sets their typefaces, and LoadData writes the
     * salesman, route, date and the balance, cheque, cash and total amounts into them.
     */
    TextView tvSalesman,tvRoute,tvDate,tvDay,tvCollection,tvBalance,tvBalanceAmount;
    TextView tvCheque,tvChequeAmount, tvTotal,tvTotalAmount;
    TextView tvOutstanding,tvTotalOutstanding ,tvTotalOutstandingAmount;
    TextView tvExpences,tvProductName,tvOrdered,tvReturn,tvPending,tvGrandTotal;
    TextView  tvTotalOrdered,tvTotalReturn,tvTotalPending,tvCash,tvCashAmount;
    Button btn_share;
    LinearLayout layoutEod,layoutLoader,layoutTotal,paymentLyt,outstandingLyt,totalIssuedLyt,product_lyt,issuedLyt,monthPerformanceLtyt;
    RecyclerView rvProductList,expenseList,scheduleSummary;
    ImageView eodIcon;
    /**
     * Monthly performance views: tvSecondaySalesPerformance and tvSecondaySalesTarget show
     * achieved and planned sums from beat_schedule, and txvMonthPerformance shows the single
     * monthly_target value.
     */
    TextView eodTitle,indicator,tvTotalDamage,tvTotalIssued,txvMonthPerformance,txvSecondaySalesTarget,txvSecondaySalesPerformance,txvmonthTarget,
            tvSecondaySalesPerformance,tvMonthPerf,tvSecondaySalesTarget;
    /**
     * Set to getArguments() inside LoadData and null until then; the back handler uses that null
     * to choose between going home and popping the back stack.
     */
    Bundle bundle;

    LinearLayoutManager mProductsLinearLayoutManager;

    /**
     * Adapter for rvProductList, created only in LoadTerritoryProducts.onPostExecute when at least
     * one product row is returned.
     */
    BeatClosingSummaryAdapter mBeatClosingSummaryAdapter;
    LinearLayout expenseLyt;
    Context context;
    View mView;

    /**
     * Filters read from the arguments. A beatscheduleid of 0 means no schedule id was passed, and
     * the cheque, cash and product queries then match orders on the schedule date instead.
     * beatplanid is kept as text because it is spliced into SQL and parsed with Integer.valueOf
     * for the sync.
     */
    int distributor_id=0,territory_id=0,beatscheduleid=0;
    String beatplanid = "";


    /**
     * Filled with the monthly progress percentage and coloured green above 80, yellow above 50 and
     * red otherwise.
     */
    RoundCornerProgressBar progressSecondaySales;

    /**
     * productData is the full plain-text summary sent by the product-wise share. monthData holds
     * only the monthly performance lines for the retailer-wise share. LoadData recreates both, and
     * LoadTerritoryProducts keeps appending to productData after LoadData returns.
     */
    StringBuilder productData,monthData;
    private String shareData;
    private String stockData;
    private String retailerData;

    /**
     * True once EOD is known to be marked, either found in beat_orders by LoadData or set by
     * shareSummary. It stops shareSummary from writing a second Mark EOD record and adds the
     * Completed status line to the shared text.
     */
    boolean eodMarked = false;

    /**
     * Salesman of the loaded schedule, taken from its salesman_id. It filters the unsynced-record
     * checks and the payment and expense queries, and it stays at its previous value (0 at first)
     * when the schedule has no salesman.
     */
    private int userid;
    /**
     * Beat schedule record for beatscheduleid, loaded in LoadData. shareSummary and every
     * date-based query read schedule_date from it, so they need LoadData to have loaded it first.
     */
    OEDataRow scheduleRow;
    /**
     * Running totals over all product rows, summed in selectTerritoryProductInSequence and shown
     * in onPostExecute. LoadData zeroes them so that a second sync does not add onto the previous
     * totals.
     */
    Integer totalDelivered = 0,totalDamaged =0,totalOrdered=0,totalIssued=0,totalReturn=0,totalPending=0,totalsample=0;




    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // scope must exist before the callback is registered, because both the registration and
        // the callback body reach the main activity through scope.main().
        scope = new AppScope(getActivity());

        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {

            @Override
            public void handleOnBackPressed() {

                // bundle is only set once LoadData has run. With no arguments the user goes to the
                // home fragment; otherwise the fragment is popped to return to the screen that
                // opened it. Both branches first pass null to setOnBackPressed.
                if(bundle==null) {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().startHomeFragment();
                }
                else
                {
                    scope.main().setOnBackPressed(null,null);
                    scope.main().getSupportFragmentManager().popBackStack();
                }
            }
        };
        // The callback is registered with the activity as its owner and is enabled from the start,
        // so it takes over back presses while this fragment is shown.
        scope.main().setOnBackPressed(callback,this.requireActivity());
    }

    /**
     * Builds and shows the share-choice popup over a dimmed main frame. Of the popup's options
     * only product-wise, retailer-wise and cancel stay visible. The caller passes a one-element
     * list holding scheduleRow, which the retailer-wise path forwards unchanged.
     */
    private void showDetailsPopup(Context context, List<OEDataRow> scheduleList) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.eod_share_popup, null);

        // The popup sizes itself to its content in both directions.
        final PopupWindow popupWindow = new PopupWindow(popupView,ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);

        Button cancelNumButton = (Button) popupView.findViewById(R.id.cancelNumButton);

        Button productWise = (Button) popupView.findViewById(R.id.stock_wise);
        Button retailerWise = (Button) popupView.findViewById(R.id.retailer_wise);
        Button summary = (Button) popupView.findViewById(R.id.quick_summary);
        Button btnSupplierWise = (Button) popupView.findViewById(R.id.supplier_wise);
        LinearLayout customShareLyt = popupView.findViewById(R.id.custom_share_lyt);

        // Hides the quick summary, custom share and supplier-wise options, so only the two share
        // buttons and cancel remain.
        summary.setVisibility(View.GONE);
        customShareLyt.setVisibility(View.GONE);
        btnSupplierWise.setVisibility(View.GONE);

        retailerWise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Sends the retailer-wise summary through EODSummary with monthData and
                    // eodMarked. It passes the logged-in user's id from OEUser.current, not the
                    // schedule's userid.
                    EODSummary.sendRetailerSummary(getActivity(),scheduleList, false,"BEAT SUMMARY", monthData,eodMarked, OEDate.getLocalDay(), OEUser.current(BeatClosingSummary.this.context).getUserId());

                    // The dim is cleared and the popup closed only after the send returns; if it
                    // throws, the catch leaves the popup open.
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        productWise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // productData is read at click time, so the text contains whatever
                    // LoadTerritoryProducts has appended by that moment.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, productData.toString());
                    sendIntent.setType("text/plain");
                    // A chooser is started through the fragment's activity context so the user can
                    // pick any app that accepts plain text.
                    BeatClosingSummary.this.context.startActivity(Intent.createChooser(sendIntent, "Share using"));

                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cancelNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);

                popupWindow.dismiss();
            }
        });
        // Resets the dim on any dismissal, including ones not caused by the three buttons.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Focusable so the popup takes input focus while it is open.
        popupWindow.setFocusable(true);
        // Alpha 220 of 255 darkens the main frame behind the popup; each close path sets it back
        // to 0.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout so it runs on the UI thread after pending layout
        // work, anchored to that layout's window.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_beat_closing_summary, container, false);



        // The activity is kept in the context field, which the listeners, queries and
        // LoadTerritoryProducts use after this method returns.
        context = getActivity();

        tvSalesman = (TextView)mView.findViewById(R.id.tvSalesman);
        tvRoute = (TextView)mView.findViewById(R.id.tvRoute);
        tvDate = (TextView)mView.findViewById(R.id.tvDate);
        tvDay = (TextView)mView.findViewById(R.id.tvDay);
        tvCollection = (TextView)mView.findViewById(R.id.tvCollection);
        tvBalance = (TextView)mView.findViewById(R.id.tvBalance);
        tvBalanceAmount = (TextView)mView.findViewById(R.id.tvBalanceAmount);
        tvCheque = (TextView)mView.findViewById(R.id.tvCheque);
        tvChequeAmount = (TextView)mView.findViewById(R.id.tvChequeAmount);
        tvTotal = (TextView)mView.findViewById(R.id.tvTotal);
        tvTotalAmount = (TextView)mView.findViewById(R.id.tvTotalAmount);
        tvOutstanding = (TextView)mView.findViewById(R.id.tvOutstanding);
        tvTotalOutstanding = (TextView)mView.findViewById(R.id.tvTotalOutstanding);
        tvTotalOutstandingAmount = (TextView)mView.findViewById(R.id.tvTotalOutstandingAmount);
        tvExpences = (TextView)mView.findViewById(R.id.tvExpences);
        tvProductName = (TextView)mView.findViewById(R.id.tvProductName);
        tvOrdered = (TextView)mView.findViewById(R.id.tvOrdered);
        tvReturn = (TextView)mView.findViewById(R.id.tvReturn);
        tvPending = (TextView)mView.findViewById(R.id.tvPending);
        tvGrandTotal = (TextView)mView.findViewById(R.id.tvGrandTotal);
        tvTotalOrdered = (TextView)mView.findViewById(R.id.tvTotalOrdered);
        tvTotalReturn = (TextView)mView.findViewById(R.id.tvTotalReturn);
        tvTotalPending = (TextView)mView.findViewById(R.id.tvTotalPending);
        btn_share = (Button)mView.findViewById(R.id.btn_share);
        layoutEod = (LinearLayout)mView.findViewById(R.id.layoutEOD);
        rvProductList = (RecyclerView)mView.findViewById(R.id.rvProductList);
        layoutLoader = (LinearLayout)mView.findViewById(R.id.layoutLoader);
        layoutTotal = (LinearLayout)mView.findViewById(R.id.layoutTotal);

        tvTotalDamage = (TextView)mView.findViewById(R.id.tvTotalDamaged);
        tvTotalIssued = (TextView)mView.findViewById(R.id.tvTotalIssued);
        issuedLyt = (LinearLayout) mView.findViewById(R.id.issued_lyt);
        totalIssuedLyt = (LinearLayout) mView.findViewById(R.id.total_issued_lyt);

        expenseList = (RecyclerView) mView.findViewById(R.id.expense_list);
        expenseLyt = (LinearLayout) mView.findViewById(R.id.expense_lyt);
        tvCash = (TextView)mView.findViewById(R.id.tvCash);
        tvCashAmount = (TextView)mView.findViewById(R.id.tvCashAmount);


        scheduleSummary = (RecyclerView) mView.findViewById(R.id.scheduleSummary);

        paymentLyt = (LinearLayout)mView.findViewById(R.id.payment_lyt);
        outstandingLyt = (LinearLayout)mView.findViewById(R.id.outstanding_lyt);

        eodIcon = (ImageView)mView.findViewById(R.id.eod_icon);
        eodTitle = (TextView)mView.findViewById(R.id.eod_title);
        indicator = (TextView)mView.findViewById(R.id.indicator);

        product_lyt = (LinearLayout)mView.findViewById(R.id.product_lyt);

        monthPerformanceLtyt = (LinearLayout) mView.findViewById(R.id.month_performance_lyt);
        tvSecondaySalesPerformance = (TextView) mView.findViewById(R.id.tvSecondaySalesPerformance);
        tvSecondaySalesTarget = (TextView) mView.findViewById(R.id.tvSecondaySalesTarget);
        tvMonthPerf = (TextView) mView.findViewById(R.id.tvMonthPerf);
        progressSecondaySales = (RoundCornerProgressBar) mView.findViewById(R.id.progressSecondaySales);
        txvSecondaySalesTarget = (TextView) mView.findViewById(R.id.txvSecondaySalesTarget);
        txvSecondaySalesPerformance = (TextView) mView.findViewById(R.id.txvSecondaySalesPerformance);
        txvmonthTarget = (TextView) mView.findViewById(R.id.txvmonthTarget);
        txvMonthPerformance = (TextView) mView.findViewById(R.id.txvMonthPerformance);

        // The loader stays visible and the product list and totals stay hidden until
        // LoadTerritoryProducts.onPostExecute swaps them.
        layoutLoader.setVisibility(View.VISIBLE);
        rvProductList.setVisibility(View.GONE);
        layoutTotal.setVisibility(View.GONE);

        // Three weights of one font are loaded from the app assets each time the view is created
        // and applied to the labels below.
        Typeface semi_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(mContext.getAssets(),"fonts/OpenSans-Bold.ttf");

        tvSalesman.setTypeface(semi_bold);
        tvRoute.setTypeface(semi_bold);
        tvDate.setTypeface(semi_bold);
        tvDay.setTypeface(semi_bold);
        tvCollection.setTypeface(bold);
        tvBalance.setTypeface(semi_bold);
        tvBalanceAmount.setTypeface(semi_bold);
        tvCheque.setTypeface(semi_bold);
        tvChequeAmount.setTypeface(semi_bold);
        tvTotal.setTypeface(semi_bold);
        tvTotalAmount.setTypeface(semi_bold);
        tvOutstanding.setTypeface(bold);
        tvTotalOutstanding.setTypeface(semi_bold);
        tvTotalOutstandingAmount.setTypeface(semi_bold);
        tvExpences.setTypeface(bold);
        btn_share.setTypeface(bold);
        tvProductName.setTypeface(bold);
        tvOrdered.setTypeface(bold);
        tvReturn.setTypeface(bold);
        tvPending.setTypeface(bold);
        tvGrandTotal.setTypeface(bold);
        tvTotalOrdered.setTypeface(bold);
        tvTotalReturn.setTypeface(bold);
        tvTotalPending.setTypeface(bold);
        tvTotalDamage.setTypeface(bold);
        tvTotalIssued.setTypeface(bold);
        tvCash.setTypeface(semi_bold);
        tvCashAmount.setTypeface(semi_bold);

        tvSecondaySalesPerformance.setTypeface(bold);
        tvSecondaySalesTarget.setTypeface(bold);
        txvSecondaySalesTarget.setTypeface(semi_bold);
        tvMonthPerf.setTypeface(bold);
        txvSecondaySalesPerformance.setTypeface(semi_bold);
        txvmonthTarget.setTypeface(semi_bold);
        txvMonthPerformance.setTypeface(bold);


        // Relabels the product table: the Ordered column shows normal-type quantities and the
        // Pending column shows sample quantities. onPostExecute later writes totalsample into
        // tvTotalPending to match. The issued column and its total are hidden.
        tvOrdered.setText("Normal");
        tvTotalIssued.setVisibility(View.GONE);
        issuedLyt.setVisibility(View.GONE);
        totalIssuedLyt.setVisibility(View.GONE);
        tvPending.setText("Sample");
        // Read here because syncData needs both ids before LoadData runs; LoadData reads them
        // again together with distributor_id and territory_id.
        if(getArguments()!=null && getArguments().containsKey("beat_plan_id")) beatplanid = getArguments().getString("beat_plan_id");
        if(getArguments()!=null && getArguments().containsKey("beat_schedule_id")) beatscheduleid = getArguments().getInt("beat_schedule_id");
        syncData(getActivity());

        // layoutEod is only made visible when feature_mark_eod_schedule is installed; tapping it
        // runs the unsynced-data check and EOD marking in shareSummary.
        layoutEod.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                shareSummary();
            }
        });

        // Enables the options menu so the Sync entry added below can be shown.
        setHasOptionsMenu(true);

        SetAdditionalMenuButton();
        return mView;
    }

    /**
     * Marks EOD for the loaded schedule only when nothing from the schedule date is still
     * unsynced, then opens the share popup.
     */
    private void shareSummary() {
        try{
            // Records with negative ids have not been synced to the server yet
            OrdersDB ordersDB = new OrdersDB(getActivity());
            // Day parts are compared through strftime('%Y-%m-%d', ...), so schedule_date must be
            // in yyyy-MM-dd form to match. Orders and payments are matched on user_id, beat orders
            // and expenses on salesman_id.
            List<OEDataRow> rows = ordersDB.selectRaw("id < 0 and user_id = "+userid+" and strftime('%Y-%m-%d',date_order) = '" + scheduleRow.getString("schedule_date") + "'");

            BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
            List<OEDataRow> beatRows = beatOrdersDB.selectRaw("id < 0 and salesman_id = "+userid+" and strftime('%Y-%m-%d',device_time) = '" + scheduleRow.getString("schedule_date") + "'");

            SaleExpenseDB expenseDB = new SaleExpenseDB(getActivity());
            List<OEDataRow> expenseRows = expenseDB.selectRaw("id < 0 and salesman_id = "+userid+" and strftime('%Y-%m-%d',expense_date) = '" + scheduleRow.getString("schedule_date") + "'");

            SaleOrderPaymentDB paymentDB = new SaleOrderPaymentDB(getActivity());
            List<OEDataRow> paymentRows = paymentDB.selectRaw("id < 0 and user_id = "+userid+" and strftime('%Y-%m-%d',payment_date) = '" + scheduleRow.getString("schedule_date") + "'");

            List<OEDataRow> stockRows = new ArrayList<>();
            // Unsynced stock rows are only checked when feature_live_stock is installed, and they
            // are matched by date alone, with no salesman filter.
            if(ModulesConfig.IsInstalled("feature_live_stock",getActivity())) {
                TerritoryProductStockDB stockDB = new TerritoryProductStockDB(getActivity());
                stockRows = stockDB.selectRaw("id < 0 and strftime('%Y-%m-%d',stock_date) = '" + scheduleRow.getString("schedule_date") + "'");
            }

            // A single unsynced row in any of the five lists blocks EOD and shows the warning
            // instead.
            if (beatRows.size() > 0 || rows.size() > 0 || expenseRows.size() > 0 || paymentRows.size() > 0 || stockRows.size() > 0) {
                BaseFragment.ShowCustomAlertDialog(mContext, "Warning", "Please Sync all the data before marking EOD", "Sync", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The sync runs SalesOfficerTrackService.performSync under a progress
                            // message. Nothing here calls shareSummary again afterwards, so the
                            // user has to tap the EOD tile once more.
                            BaseFragment.PerformAsyncTask(getActivity(), "Syncing Data . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    SalesOfficerTrackService.performSync(getActivity());
                                    return null;
                                }
                            });
                            dialogInterface.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, "Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
            else{

                // The flag keeps repeated taps from writing the eod field and the Mark EOD
                // activity a second time.
                if (!eodMarked) {
                    OEValues oeValues = new OEValues();
                    oeValues.put("eod", true);
                    BeatScheduleDB beatSchedule = new BeatScheduleDB(getActivity());

                    // Sets eod on the schedule row and stores it with sync status UN_SYNCED.
                    beatSchedule.update(oeValues, beatscheduleid, OEDatabase.SYNC_STATUS.UN_SYNCED);

                    BeatOrdersDB btlDb = new BeatOrdersDB(context);
                    // Records a Mark EOD beat activity tied to the schedule's beat plan and its
                    // id. On later loads LoadData decides eodMarked from beat_orders rows whose
                    // activity type has action_type 'Mark EOD'.
                    btlDb.CreateBTL("Mark EOD",0, scheduleRow.getM2ORecord("beat_plan_id").getID(),scheduleRow.getInt("id"),"Mark EOD",false, 0);

                    eodMarked = true;
                }

                LocationTracker.getInstance().CheckLocationUpdateStatus();

                // The marked state is shown whether EOD was just written or was already marked,
                // and the share popup opens in both cases.
                eodIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_confirm));
                eodTitle.setText("EOD MARKED");
                indicator.setBackgroundColor(getResources().getColor(R.color.textColorGreen));

                List<OEDataRow> scheduleList = new ArrayList<>();
                scheduleList.add(scheduleRow);
                showDetailsPopup(getActivity(), scheduleList);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates a Share beat activity from the first order on the schedule date, then uploads beat
     * activities in the background and broadcasts SYNC_FINISH. Nothing is created unless that
     * order has a distributor and a beat activity type named Share exists.
     */
    private void CreateShareActivity() {
        try{
            BeatOrdersDB ordersDB = new BeatOrdersDB(getActivity());
            OrdersDB db1 = new OrdersDB(getActivity());

            // Starts from the values returned by GetLocation and adds today's local day before the
            // order-derived ids.
            OEValues oeValues = ordersDB.GetLocation();
            oeValues.put("day", OEDate.getLocalDay());

            // Orders are matched on the schedule date alone, and only the first row is used for
            // the plan, schedule and retailer ids.
            List<OEDataRow> orderRows = db1.select("strftime('%Y-%m-%d',date_order) = ?", new String[]{""+scheduleRow.getString("schedule_date")});
            BeatActivityTypeDB typeDB = new BeatActivityTypeDB(getActivity());
            List<OEDataRow> typeRows = typeDB.select("name like ?",new String[]{"Share"});
            if (orderRows.size() > 0 && orderRows.get(0) != null && typeRows.size() > 0 && orderRows.get(0).getM2ORecord("distributor_id").getID() > 0 ) {
                // Each id is copied only when positive, so a missing beat plan or schedule leaves
                // that key out of the new record.
                if(orderRows.get(0).getM2ORecord("beat_plan_id").getID() > 0){
                    oeValues.put("beat_plan_id",orderRows.get(0).getM2ORecord("beat_plan_id").getID());
                }
                if(orderRows.get(0).getM2ORecord("schedule_id").getID() > 0){
                    oeValues.put("beat_schedule_id",orderRows.get(0).getM2ORecord("schedule_id").getID());
                }

                if(orderRows.get(0).getM2ORecord("distributor_id").getID() > 0){
                    oeValues.put("retailer_id",orderRows.get(0).getM2ORecord("distributor_id").getID());
                }
                oeValues.put("comments", "SKU Share");
                oeValues.put("salesman_id", userid);
                if (typeRows.size() == 0 ) {
                    aLog.error("Beat Activity Create Not Found in Master");
                } else {
                    // type_id is set only when the Share type row has an id; the record is created
                    // either way.
                    if(typeRows.get(0) != null && typeRows.get(0).getInt("id") != null) {
                        oeValues.put("type_id", typeRows.get(0).getInt("id"));
                    }
                    ordersDB.create(oeValues);
                    PerformAsyncTask(getActivity(), "Syncing Activities", new Callable<String>() {
                        @Override
                        public String call() {
                            BeatOrdersService.performSyncData(getActivity());

                            // Announces completion with a status text once performSyncData has
                            // returned.
                            Intent localIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            localIntent.putExtra("status", "Activity Sync Complete");
                            getActivity().sendBroadcast(localIntent);
                            return null;
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The fragment's database helper is a TerritoryProductDB for the given context.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new TerritoryProductDB(context);
    }

    /**
     * Adds a Sync entry to the fragment menu that reruns the full download and reload through
     * syncData, then closes the menu.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                syncData(getActivity());
                closeMenuFragment();
            }
        });
    }

    /**
     * Downloads the current beat, expenses and outstanding balances, then rebuilds the screen. The
     * two callables handed to PerformAsyncTask split the work: the first does the downloads, the
     * second calls LoadData. Errors while starting the task are printed only.
     */
    private void syncData(Context context) {

        try {

            PerformAsyncTask(context, "Downloading Data . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {

                    // beatplanid must parse as an integer here; Integer.valueOf throws
                    // NumberFormatException on its empty default.
                    BeatPlanService.performCurrentBeatSync(scope.context(),Integer.valueOf(beatplanid),beatscheduleid);

                    SaleExpenseService expenseService = new SaleExpenseService();
                    expenseService.performSyncData(context,false);

                    BeatPlanRetailerDB db = new BeatPlanRetailerDB(context);

                    // Collects the retailer ids of every retailer on the beat plan so their
                    // outstanding balances can be fetched. The outstanding section of LoadData
                    // later sums calculated_out_balance for the same plan's retailers.
                    List<OEDataRow> beatRows = db.select("beat_plan_id = ?",new String[]{""+beatplanid});

                    List<Object> retailerIds = new ArrayList<>();

                    for(OEDataRow beatRow: beatRows){
                        retailerIds.add(beatRow.getM2ORecord("retailer_id").getID());
                    }

                    CustomerSupplierBalanceDB.GetOutstandingBalance(context, retailerIds);

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() {
                    LoadData();
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills every section of the summary from the local tables and rebuilds productData and
     * monthData in the order the shared text should read. The order is: header, monthly figures,
     * route, payments, outstanding, expenses, visit counts, then the product section appended by
     * LoadTerritoryProducts.
     */
    private void LoadData() {

        // Totals and monthData start from zero on every load, since the Sync menu entry can run
        // this method again.
        totalDelivered = totalDamaged =totalOrdered=totalIssued=totalReturn=totalPending=totalsample=0;
        monthData = new StringBuilder();
        // The month label is OEDate.getDisplayDay for today with its first three characters
        // dropped.
        tvMonthPerf.setText(OEDate.getDisplayDay(OEDate.getDate()).substring(3));

        try {

            bundle = getArguments();

            if(bundle!=null && bundle.containsKey("distributor_id"))
            {
                distributor_id = bundle.getInt("distributor_id");
            }
            if(bundle!=null && bundle.containsKey("territory_id"))
            {
                territory_id = bundle.getInt("territory_id");
            }
            if(bundle!=null && bundle.containsKey("beat_plan_id"))
            {
                beatplanid = bundle.getString("beat_plan_id");
            }
            if(bundle!=null && bundle.containsKey("beat_schedule_id"))
            {
                beatscheduleid = bundle.getInt("beat_schedule_id");

                // A failure to load the schedule is only printed and leaves scheduleRow as it was,
                // null on a first load. The first later use of scheduleRow then throws into the
                // outer catch, which shows the failure toast.
                try{
                    BeatScheduleDB beatScheduleDB = new BeatScheduleDB(getActivity());
                    scheduleRow = beatScheduleDB.select(beatscheduleid);
                    // userid changes only when the schedule has a salesman set; otherwise the
                    // previous value stays.
                    if (scheduleRow.hasField("salesman_id") && scheduleRow.getM2ORecord("salesman_id").getValue() != null ) {
                        userid = scheduleRow.getM2ORecord("salesman_id").getID();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            if (ModulesConfig.IsInstalled("feature_mark_eod_schedule",context)){
                // Matches any Mark EOD activity whose device_time contains the schedule date as a
                // substring; the first matching row counts as marked.
                String query = "select bo.mid from beat_orders as bo left join beat_activity_type as bat on bo.type_id = bat.id where bat.action_type = 'Mark EOD' and bo.device_time LIKE '%"+scheduleRow.getString("schedule_date")+"%'";

                BeatOrdersDB ordersDB = new BeatOrdersDB(context);
                Cursor cursor = ordersDB.RawQuery(query);
                String eod = "";
                if(cursor.moveToFirst()){
                    eod = cursor.getString(0);
                }
                cursor.close();

                // eod stays the empty string when no row matched, so an empty result leaves
                // eodMarked unchanged.
                if(!eod.equalsIgnoreCase("")){
                    eodMarked = true;
                    eodIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_confirm));
                    eodTitle.setText("EOD MARKED");
                    indicator.setBackgroundColor(getResources().getColor(R.color.textColorGreen));
                }
                // With EOD marking enabled, the EOD tile replaces the share button. Without it,
                // the share button opens the popup directly and no EOD is recorded.
                layoutEod.setVisibility(View.VISIBLE);
                btn_share.setVisibility(View.GONE);
            }else{
                layoutEod.setVisibility(View.GONE);
                btn_share.setVisibility(View.VISIBLE);
            }

            productData = new StringBuilder();
            productData.append("\n-----------------------------------------------------------\n");
            productData.append("                    "+"EOD SUMMARY");
            productData.append("\n-----------------------------------------------------------\n");
            if(eodMarked){
                productData.append("\nStatus : Completed");
            }
            // The date line and the salesman's user_name are read through scheduleRow, so a
            // missing schedule stops the load here.
            productData.append("\nDate : " + OEDate.getDisplayDay(OEDate.convertToLocalDateTime(scheduleRow.getString("schedule_date"))));
            productData.append("\nSalesman : " + scheduleRow.getM2ORecord("salesman_id").browse().getString("user_name"));

            // Monthly performance compares this month's achievement against the monthly target, or
            // against the sum of planned schedule targets when no monthly target exists.
            if (ModulesConfig.IsInstalled("feature_monthly_performance",mContext)) {

                monthPerformanceLtyt.setVisibility(View.VISIBLE);

                Double totalTarget = 0.0;
                Double totalPlanned = 0.0;
                Double totalAchieved = 0.0;
                Double totalProgress = 0.0;

                // Reads one monthly_target row for the logged-in user, not the schedule's
                // salesman. The month must fall on or after the month start and strictly before
                // the day of the month-end date; only the first row is used.
                String query = "select target from monthly_target where salesman_id = " + OEUser.current(getActivity()).getUserId() + " and strftime('%Y-%m-%d',month) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' and strftime('%Y-%m-%d',month) < '" + OEDate.getMonthEndDate().substring(0, 10) + "' ";
                BeatScheduleDB db = new BeatScheduleDB(getActivity());
                Cursor cursor = db.RawQuery(query);
                if (cursor.moveToFirst()) {
                    totalTarget = cursor.getDouble(0);
                }
                cursor.close();

                txvMonthPerformance.setText(String.valueOf(MathHelper.round(totalTarget, 2)));

                // Sums schedule_target and achieved over this user's schedules dated in the same
                // month range.
                query = "select sum(schedule_target), sum(achieved) from beat_schedule where salesman_id = " + OEUser.current(getActivity()).getUserId() + " and strftime('%Y-%m-%d',schedule_date) >= '" + OEDate.getMonthStartDate().substring(0, 10) + "' and strftime('%Y-%m-%d',schedule_date) < '" + OEDate.getMonthEndDate().substring(0, 10) + "' ";
                db = new BeatScheduleDB(getActivity());
                cursor = db.RawQuery(query);

                if (cursor.moveToFirst()) {
                    totalPlanned = cursor.getDouble(0);
                    totalAchieved = cursor.getDouble(1);
                }
                cursor.close();

                tvSecondaySalesPerformance.setText(String.valueOf(MathHelper.round(totalAchieved, 2)));
                tvSecondaySalesTarget.setText(String.valueOf(MathHelper.round(totalPlanned, 2)));

                // Worked values: target 1000 and achieved 900 give 90%. With no target, planned
                // 2000 and achieved 1500 give 75%. With no target and nothing planned, any
                // achievement counts as 100%, and no achievement gives 0.
                if (totalTarget > 0) {
                    if (totalAchieved > 0) {
                        totalProgress = (totalAchieved / totalTarget) * 100;
                    } else {
                        totalProgress = 0.0;
                    }
                } else {
                    if (totalPlanned > 0 && totalAchieved > 0) {
                        totalProgress = (totalAchieved / totalPlanned) * 100;
                    } else if (totalPlanned == 0 && totalAchieved > 0) {
                        totalProgress = 100.0;
                    } else {
                        totalProgress = 0.0;
                    }
                }

                // Thresholds are strict: exactly 80% is yellow and exactly 50% is red. For
                // example, 75% colours the bar and text yellow.
                if (totalProgress > 80) {
                    progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                    tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                } else if (totalProgress > 50) {
                    progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                    tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                } else {
                    progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                    tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }

                progressSecondaySales.setProgress(totalProgress.floatValue());

                productData.append("\nMonthly Target : " + MathHelper.round(totalTarget, 2));
                productData.append("\nMonthly Planned Target : " + MathHelper.round(totalPlanned, 2));
                productData.append("\nMonthly Achieved : " + MathHelper.round(totalAchieved, 2));
                productData.append("\nMonthly Progress : " + MathHelper.round(totalProgress, 2) + "%\n");

                // monthData repeats the four monthly lines on their own for the retailer-wise
                // share.
                monthData.append("\nMonthly Target : " + MathHelper.round(totalTarget, 2));
                monthData.append("\nMonthly Planned Target : " + MathHelper.round(totalPlanned, 2));
                monthData.append("\nMonthly Achieved : " + MathHelper.round(totalAchieved, 2));
                monthData.append("\nMonthly Progress : " + MathHelper.round(totalProgress, 2) + "%\n");

            }else{
                monthPerformanceLtyt.setVisibility(View.GONE);
            }

            // The route line ends the header block of the shared text.
            productData.append("\nRoute : " + scheduleRow.getM2ORecord("beat_plan_id").browse().getString("name") + "\n");

            // The listener is attached again on each load and replaces the previous one, so it
            // always uses the current scheduleRow.
            btn_share.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    List<OEDataRow> scheduleList = new ArrayList<>();
                    scheduleList.add(scheduleRow);
                    showDetailsPopup(context,scheduleList);
                }
            });

            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");

            tvSalesman.setText("Salesman : " + scheduleRow.getM2ORecord("salesman_id").browse().getString("user_name"));
            tvDate.setText(OEDate.getDisplayDay(OEDate.convertToLocalDateTime(scheduleRow.getString("schedule_date"))));
            // Parses schedule_date as yyyy-MM-dd and shows the full weekday name, for example
            // Monday.
            tvDay.setText(DateFormat.format("EEEE",s.parse(scheduleRow.getString("schedule_date"))));

            // Falls back to "Route : -" when the schedule has no beat plan.
            if(scheduleRow!=null && scheduleRow.getM2ORecord("beat_plan_id").getValue() != null)
            {
                tvRoute.setText("Route : " + scheduleRow.getM2ORecord("beat_plan_id").browse().getString("name"));
            }
            else
            {
                tvRoute.setText("Route : -");
            }
            if(!ModulesConfig.IsInstalled("feature_sale_payment",context))
            {
                paymentLyt.setVisibility(View.GONE);
            }
            else
            {
                // Collections come from three queries: the balance left on the schedule's orders,
                // cheque payments and cash payments, all on non-cancelled orders.
                Double totalAmount = 0.0;
                double totalBalance = 0.0;

                double totalCheque = 0.0;

                try
                {
                    // Order value of the schedule, clamped to 0 if the sum comes out negative.
                    String query = "select  coalesce(sum(so.amount_total), 0) from sale_order so \n" +
                            " where so.state != 'cancel' and so.schedule_id = "+scheduleRow.getInt("id");

                    SaleOrderPaymentDB db = new SaleOrderPaymentDB(context);
                    Cursor cursor = db.RawQuery(query);
                    if(cursor.moveToFirst())
                    {
                        totalBalance = cursor.getDouble(0);
                        if(totalBalance < 0){
                            totalBalance = 0;
                        }
                    }

                    cursor.close();

                    // Subtracts every payment on the schedule's orders, of any type and by any
                    // user. For example, orders of 5000 with 3000 paid leave a balance of 2000.
                    query = "select coalesce(sum(sop.amount), 0) from sale_order so \n" +
                            "left join sale_order_payments sop on sop.order_id = so.id\n" +
                            " where so.state != 'cancel' and so.schedule_id = "+scheduleRow.getInt("id");

                    db = new SaleOrderPaymentDB(context);
                    cursor = db.RawQuery(query);
                    if(cursor.moveToFirst())
                    {
                        double temp = cursor.getDouble(0);
                        if(temp >= 0){
                            totalBalance = totalBalance-temp;
                        }
                    }

                    cursor.close();

                    // Cheque payments by this salesman on the schedule's orders, or on orders
                    // dated the schedule date when no schedule id was given.
                    if (beatscheduleid != 0) {
                        query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where so.state != 'cancel' and sop.user_id = "+userid+" and so.schedule_id = "+beatscheduleid+" and payment_type = 'cheque'";
                    }else {
                        query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where so.state != 'cancel' and sop.user_id = " + userid + " and date(so.date_order) = '"+scheduleRow.getString("schedule_date")+"' and payment_type = 'cheque'";
                    }

                    db = new SaleOrderPaymentDB(context);
                    cursor = db.RawQuery(query);
                    if(cursor.moveToFirst())
                    {
                        totalCheque += cursor.getDouble(0);
                    }
                    cursor.close();

                }catch (Exception e) {
                    e.printStackTrace();
                }

                double totalCash = 0.0;

                try {
                    String query;
                    if (beatscheduleid != 0) {
                        // Cash payments use the same filters as the cheque query above, with
                        // payment_type 'cash'.
                        query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where so.state != 'cancel' and sop.user_id = "+userid+" and so.schedule_id = "+beatscheduleid+" and payment_type = 'cash'";
                    }else {
                        query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where so.state != 'cancel' and sop.user_id = " + userid + " and date(so.date_order) = '" + scheduleRow.getString("schedule_date") + "' and payment_type = 'cash'";
                    }

                    SaleOrderPaymentDB db = new SaleOrderPaymentDB(context);
                    Cursor cursor = db.RawQuery(query);
                    if (cursor.moveToFirst()) {
                        totalCash += cursor.getDouble(0);
                    }
                    cursor.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Worked values: balance 2000, cheque 1000 and cash 2000 give a total of 5000.
                // That equals the order value when every payment on the schedule is this
                // salesman's cash or cheque.
                totalAmount = totalBalance+totalCheque+totalCash;

                String balanceAmount = "0.00";
                String chequeAmount = "0.00";
                String total = "0.00";
                String cash = "0.00";

                // Only positive amounts are rounded through MathHelper.roundConfig; zero or
                // negative amounts show the default "0.00".
                if(totalBalance > 0){
                    balanceAmount = totalBalance+"";
                    balanceAmount = MathHelper.roundConfig(balanceAmount)+"";
                }
                if(totalCheque > 0){
                    chequeAmount = totalCheque+"";
                    chequeAmount = MathHelper.roundConfig(chequeAmount)+"";
                }
                if(totalAmount > 0){
                    total = totalAmount+"";
                    total = MathHelper.roundConfig(total)+"";
                }
                if(totalCash > 0){
                    cash = totalCash+"";
                    cash = MathHelper.roundConfig(cash)+"";
                }

                tvBalanceAmount.setText(balanceAmount);
                shareData += "Payment"+"\n";
                productData.append("Balance : " + balanceAmount + "\n");

                tvChequeAmount.setText(chequeAmount);
                productData.append("Cheque : " + chequeAmount + "\n");

                tvTotalAmount.setText(total);
                productData.append("Total : " + total + "\n");

                tvCashAmount.setText(cash);
                productData.append("Cash : " + cash + "\n");

                paymentLyt.setVisibility(View.VISIBLE);

            }

            if(!ModulesConfig.IsInstalled("feature_outstanding",context))
            {
                outstandingLyt.setVisibility(View.GONE);
            }
            else
            {
                Double totalAmount = 0.0;

                try {
                    String query;
                    if (beatscheduleid != 0) {
                        // Sums calculated_out_balance over retailers linked to the beat plan
                        // through beat_plan_retailer. Both branches build the same query, so
                        // beatscheduleid does not change the result.
                        query = "select coalesce(sum(r.calculated_out_balance),0) as total_outstanding from res_retailer as r left join beat_plan_retailer as bpr on bpr.retailer_id = r.id where bpr.beat_plan_id in (" + beatplanid + ")";
                    }else {
                        query = "select coalesce(sum(r.calculated_out_balance),0) as total_outstanding from res_retailer as r left join beat_plan_retailer as bpr on bpr.retailer_id = r.id where bpr.beat_plan_id in (" + beatplanid + ")";
                    }

                    SaleOrderPaymentDB db = new SaleOrderPaymentDB(context);
                    Cursor cursor = db.RawQuery(query);
                    if (cursor.moveToFirst()) {
                        totalAmount = cursor.getDouble(0);
                    }
                    cursor.close();
                }catch (Exception e){
                    e.printStackTrace();
                }

                String total = "0.00";

                // A zero or negative outstanding total is shown and shared as "0.00".
                if (totalAmount > 0) {
                    total = totalAmount + "";
                    total = MathHelper.roundConfig(total)+"";
                }

                tvTotalOutstandingAmount.setText(total);
                shareData += "OutStanding"+"\n";
                productData.append("OutStanding: " + total + "\n");

                outstandingLyt.setVisibility(View.VISIBLE);
            }

            if (ModulesConfig.IsInstalled("module_expensetracker",context)) {

                List<OEDataRow> eList = new ArrayList<>();

                try {
                    // Groups this salesman's expenses on the schedule date by category name and
                    // sums each category's amount.
                    String query = "select ec.name, coalesce(sum(se.amount),0) as total from sales_expense as se left join expense_category as ec on ec.id = se.category_id where date(se.expense_date) = '"+scheduleRow.getString("schedule_date")+"' and se.salesman_id = " + userid + " group by ec.name";
                    Cursor cursor = db(getActivity()).RawQuery(query);

                    List<OEColumn> mColumns = new ArrayList<>();

                    mColumns.add(new OEColumn("name", "name", BaseFields.varchar(256)));
                    // The total column is read with an integer field type, so each category total
                    // is converted as an integer.
                    mColumns.add(new OEColumn("total", "total", BaseFields.integer()));

                    if (cursor.moveToFirst()) {
                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn order : mColumns) {
                                row.put(order.getName(), db(getActivity()).createRowData(order, cursor));
                            }

                            eList.add(row);

                            // Each category also adds one line to the shared text, in the order
                            // the query returns them.
                            productData.append(row.getString("name") + "Expense : " + row.getString("total") + "\n");

                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The expense list is shown only when at least one category has expenses;
                // otherwise the section stays hidden.
                if (eList.size() > 0) {
                    expenseLyt.setVisibility(View.VISIBLE);

                    ExpenseAdapter expenseAdapter = new ExpenseAdapter(getActivity(), eList);
                    expenseList.setAdapter(expenseAdapter);
                    expenseList.setNestedScrollingEnabled(false);
                    expenseAdapter.notifyDataSetChanged();
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                    expenseList.setLayoutManager(mLayoutManager);
                } else {
                    expenseLyt.setVisibility(View.GONE);
                }
            }else{
                expenseLyt.setVisibility(View.GONE);
            }

            String greenCall = "0";

            // Counts non-cancelled green-call orders on the schedule; the count is shared only
            // when feature_greencall is installed.
            String query = "select count(id) as green_call from sale_order where state != 'cancel' and green_call = 'true' and schedule_id = "+beatscheduleid;
            Cursor cursor = db(getActivity()).RawQuery(query);
            if(cursor.moveToFirst()){
                greenCall = cursor.getString(cursor.getColumnIndex("green_call"));
            }
            cursor.close();

            BeatScheduleDB db = new BeatScheduleDB(getActivity());
            // This local scheduleRow is re-read from the database and hides the field of the same
            // name. The keys put on it below (nr, not_visited, beat_name and the three line
            // statistics) reach EODBeatAdapter but not the row that shareSummary uses.
            OEDataRow scheduleRow = db.select(beatscheduleid);

            String secondaryNon = "";
            String secondaryNew = "";
            String secondaryNotVisited = "";
            String secondaryVisited = "";
            String productiveCalls = "";

            // Retailers left unvisited is retailer_count minus visited_count, clamped at 0. For
            // example, 20 retailers with 15 visited leave 5.
            if(scheduleRow.hasField("retailer_count") && scheduleRow.hasField("visited_count")) {
                secondaryVisited = String.valueOf(scheduleRow.getInt("retailer_count") - scheduleRow.getInt("visited_count"));

                if(Integer.valueOf(secondaryVisited) < 0){
                    secondaryVisited = "0";
                }
            }
            else{
                // Without visited_count the whole retailer_count is taken as unvisited.
                secondaryVisited = scheduleRow.getString("retailer_count");
            }
            if(scheduleRow.hasField("visited_count")) {
                secondaryNon = scheduleRow.getString("visited_count");
            }
            else{
                secondaryNon = "0";
            }

            if(scheduleRow.hasField("productive_calls")) {
                productiveCalls = scheduleRow.getString("productive_calls");
            }
            else{
                productiveCalls = "0";
            }

            // retailer_count of the linked beat plan, compared below with the schedule's own
            // retailer_count.
            int beat_retailer_count = scheduleRow.getM2ORecord("beat_plan_id").browse().getInt("retailer_count");

            // Worked values: a plan with 25 retailers and a schedule with 20 give 5, stored as nr.
            // A plan count of 0 or less, or a schedule without retailer_count, gives 0.
            if(scheduleRow.hasField("retailer_count") && beat_retailer_count > 0) {
                secondaryNew = String.valueOf(beat_retailer_count - scheduleRow.getInt("retailer_count"));
                scheduleRow.put("nr", (beat_retailer_count - scheduleRow.getInt("retailer_count")));
            }else{
                secondaryNew = "0";
                scheduleRow.put("nr", 0);
            }

            // Not visited adds the retailers missing from the schedule to the unvisited ones. For
            // example, 5 + 5 gives 10.
            secondaryNotVisited = String.valueOf(Integer.parseInt(secondaryNew) + Integer.parseInt(secondaryVisited));

            List<OEDataRow> data = new ArrayList<>();

            scheduleRow.put("not_visited", secondaryNotVisited);
            scheduleRow.put("beat_name", scheduleRow.getM2ORecord("beat_plan_id").browse().getString("name"));

            int tls = 0;
            int als = 0;
            int abv = 0;

            // The inner query counts lines per non-cancelled order of the schedule, and an order
            // with no lines counts as 0. The outer query returns the summed line count, that sum
            // divided by the number of orders, and the average untaxed order amount cast to int.
            // Orders with 4, 2 and 3 lines and untaxed amounts 1000, 500 and 600 give 9, 3 and
            // 700.
            String queryT = "select sum(n), sum(n) / count(*), cast(sum(amount_untaxed) / count(*) as int) from (select so.id, so.amount_untaxed as amount_untaxed, count(sol.id) as n from sale_order so  left join sale_order_line sol ON sol.order_id = so.id  where so.state != 'cancel' and so.schedule_id = " +scheduleRow.getInt("id");

            if(ModulesConfig.IsInstalled("feature_retailer_simple_ui",context))
            {
                // With feature_retailer_simple_ui only normal lines are counted; because the
                // condition sits in the WHERE clause, orders without a normal line drop out of all
                // three figures.
                queryT = queryT +" and sol.type = 'normal'" ;
            }
            queryT = queryT + " group by so.id)";

            SaleOrderPaymentDB paymentDB = new SaleOrderPaymentDB(context);
            Cursor cursor1 = paymentDB.RawQuery(queryT);

            if(cursor1.moveToFirst())
            {
                // All three values stay 0 when the query returns no row.
                tls = cursor1.getInt(0);
                als = cursor1.getInt(1);
                abv = cursor1.getInt(2);
            }
            cursor1.close();

            scheduleRow.put("tls", tls);
            scheduleRow.put("abv", abv);
            scheduleRow.put("als", als);

            data.add(scheduleRow);

            // The summary list holds exactly one item, the enriched schedule row, shown by
            // EODBeatAdapter.
            EODBeatAdapter beatAdapter = new EODBeatAdapter(false,data, getActivity(),null);
            scheduleSummary.setAdapter(beatAdapter);
            scheduleSummary.setNestedScrollingEnabled(false);
            beatAdapter.notifyDataSetChanged();
            mProductsLinearLayoutManager = new LinearLayoutManager(context);
            scheduleSummary.setLayoutManager(mProductsLinearLayoutManager);

            productData.append("\nTotal Count : " + scheduleRow.getString("retailer_count"));
            productData.append("\nVisited Count : " + secondaryNon);
            productData.append("\nProductive Calls : " + productiveCalls);
            productData.append("\n"+ LabelConfigModel.SecondaryNotVisited +" : " + secondaryNotVisited);

            // The new-retailer line appears only when the plan has more retailers than the
            // schedule.
            if(Integer.valueOf(secondaryNew) > 0) {
                productData.append("\nNew Retailer Count : " + secondaryNew);
            }

            productData.append("\nTarget : " + scheduleRow.getString("schedule_target"));
            productData.append("\nAchieved : " + scheduleRow.getString("achieved"));

            if (ModulesConfig.IsInstalled("feature_greencall",mContext)) {
                productData.append("\nGreen Call : " + greenCall);
            }

            // Started last so that the stock section follows every header line already in
            // productData.
            LoadTerritoryProducts loadTerritoryProducts = new LoadTerritoryProducts(context);
            loadTerritoryProducts.execute();


        } catch (Exception e) {
            // Any exception stops the rest of the load, so LoadTerritoryProducts is not started
            // and the product section keeps its loader.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads per-product quantities for the schedule's non-cancelled orders. It appends one block
     * per product to productData, adds each row to the running totals, and returns the rows in
     * query order; on failure it returns whatever rows were read before the error.
     */
    private List<OEDataRow> selectTerritoryProductInSequence() {

        List<OEDataRow> list = new ArrayList<OEDataRow>();
        Cursor cursor;

        try {

            String filter = "";
            String schedule_filter = "";

            if(distributor_id!=0)
            {
                filter = " and so.distributor_id = "+distributor_id;
            }

            filter = " and so.province_id = "+territory_id;

            // With a schedule id, only orders of that schedule count; otherwise orders dated the
            // schedule date, which needs scheduleRow to be loaded.
            if(beatscheduleid!=0)
            {
                schedule_filter = " and so.schedule_id = "+beatscheduleid;
            }else{
                schedule_filter = " and date(so.date_order) = '"+scheduleRow.getString("schedule_date")+"'";
            }

            // A lists each product that appears on a matching order. B, C and F sum normal,
            // damaged and sample quantities converted by the unit's factor_inv. D sums returned
            // quantities and E sums all lines of orders whose d_status is delivered, both
            // unconverted. issued is delivered plus damaged plus returned: 5 delivered, 2 damaged
            // and 1 returned give 8. total_quantity is a constant 0.
            String query = "select 0 as total_quantity, A.product_id as product_id, A.default_code as default_code, A.name as product_name, coalesce(B.ordered_qty,0) as ordered_qty,   coalesce(C.damage_qty,0) as damage_qty, coalesce(D.return_qty,0) as return_qty, coalesce(E.delivered_qty,0) as delivered_qty,  coalesce(F.sample_qty,0) as sample_qty,  ( coalesce(E.delivered_qty,0) +  coalesce(C.damage_qty,0) + coalesce(D.return_qty,0)) as issued from                       " +
                    " ( select pp.name, pp.default_code, sol.product_id from sale_order_line sol                      join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom                       left join product_product pp ON pp.id = sol.product_id where so.state!= 'cancel' " + schedule_filter + " " + "" + "  group by sol.product_id) A                      left join                      (select sol.product_id, coalesce(sum(sol.product_uom_qty *  pu.factor_inv), 0) as ordered_qty from sale_order_line sol                      join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom  where so.state!= 'cancel' and sol.type = 'normal' " +
                    "" + schedule_filter + " " + " group by sol.product_id) B ON B.product_id = A.product_id                      left join                       (select sol.product_id, sum(sol.product_uom_qty *  pu.factor_inv) as damage_qty from sale_order_line sol                      join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom  where so.state!= 'cancel' " +
                    "" + schedule_filter + " and  sol.type='damaged'  group by sol.product_id) C ON C.product_id = A.product_id                      left join                      (select sol.product_id,sum(coalesce(sol.product_uom_qty,0)) as return_qty from sale_order_line sol                      join sale_order so ON so.id = sol.order_id  where so.state!= 'cancel' " +
                    "" + schedule_filter + " and  sol.type='return' group by sol.product_id) D ON D.product_id = A.product_id                     left join                    (select sol.product_id,coalesce(sum(sol.product_uom_qty),0) as delivered_qty from sale_order_line sol                     join sale_order so ON so.id = sol.order_id  where so.state!= 'cancel'" + schedule_filter + " " + " and so.d_status='delivered' group by sol.product_id) E ON E.product_id = A.product_id                    left join                      (select sol.product_id, coalesce(sum(sol.product_uom_qty *  pu.factor_inv), 0) as sample_qty from sale_order_line sol                      join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom  where so.state!= 'cancel' and  sol.type='sample' " +
                    "" + schedule_filter + " group by sol.product_id) F ON F.product_id = A.product_id ";
            cursor = db(getActivity()).RawQuery(query);

            List<OEColumn> mColumns = new ArrayList<>();
            mColumns.add(new OEColumn("product_name", "product name", BaseFields.varchar(256)));
            mColumns.add(new OEColumn("default_code", "product Code", BaseFields.varchar(256)));
            mColumns.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
            mColumns.add(new OEColumn("total_quantity", "total_quantity", BaseFields.integer()));
            mColumns.add(new OEColumn("ordered_qty", "ordered_qty", BaseFields.integer()));
            mColumns.add(new OEColumn("damage_qty", "damage_qty", BaseFields.integer()));
            mColumns.add(new OEColumn("return_qty", "return_qty", BaseFields.integer()));
            mColumns.add(new OEColumn("delivered_qty", "delivered_qty", BaseFields.integer()));
            mColumns.add(new OEColumn("sample_qty", "sample_qty", BaseFields.integer()));
            mColumns.add(new OEColumn("issued", "issued", BaseFields.integer()));

            if (cursor.moveToFirst()) {
                do {

                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : mColumns) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }
                    // The product label depends on two flags. With only the code flag it is
                    // default_code, with only the name flag it is product_name, with both it is
                    // code, a space and name, and with neither it falls back to default_code.
                    if(row.hasField("product_name")){
                        String finalProduct = "";

                        String default_code = row.getString("default_code");

                        if(ModulesConfig.IsInstalled("feature_print_product_code",context))
                        {
                            finalProduct = default_code;
                        }
                        if(ModulesConfig.IsInstalled("feature_print_product_name",context)){
                            if(ModulesConfig.IsInstalled("feature_print_product_code",context)){
                                finalProduct = finalProduct+" "+row.getString("product_name");
                            }else{
                                finalProduct = row.getString("product_name");
                            }
                        }

                        if(ModulesConfig.IsInstalled("feature_print_product_name",context) || ModulesConfig.IsInstalled("feature_print_product_code",context)){
                            default_code = finalProduct;
                        }

                        productData.append("\nProduct : " + default_code);
                    }

                    // Only quantities above zero get a line, so a product with nothing but
                    // delivered quantity prints just its name and the separator.
                    if(row.hasField("damage_qty") && row.getInt("damage_qty")>0)
                    {
                        productData.append("\nReplaced Qty : "+row.getString("damage_qty"));
                    }

                    if(row.hasField("ordered_qty") && row.getInt("ordered_qty")>0)
                    {
                        // The ordered line takes its label from LabelConfigModel.SecondaryNewOrder
                        // in upper case.
                        productData.append("\n"+ LabelConfigModel.SecondaryNewOrder.toUpperCase()+" Qty : "+row.getString("ordered_qty"));
                    }

                    if(row.hasField("sample_qty") && row.getInt("sample_qty")>0)
                    {
                        productData.append("\nSample Qty : "+row.getString("sample_qty"));
                    }
                    if(row.hasField("return_qty") && row.getInt("return_qty")>0)
                    {
                        productData.append("\nReturn Qty : "+row.getString("return_qty"));
                    }
                    productData.append("\n-------------------------------------------------------------\n");

                    // Every row adds to the totals. Because total_quantity is selected as 0,
                    // totalPending stays 0, and the Pending column shows totalsample instead.
                    totalDelivered += row.getInt("delivered_qty");
                    totalDamaged += row.getInt("damage_qty");
                    totalOrdered += row.getInt("ordered_qty");
                    totalIssued += row.getInt("issued");
                    totalReturn += row.getInt("return_qty");
                    totalsample += row.getInt("sample_qty");
                    totalPending += row.getInt("total_quantity");

                    list.add(row);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load products Data", Toast.LENGTH_SHORT).show();
        }

        return list;
    }

    /**
     * Title shown for this fragment.
     */
    @Override
    protected String setFragmentTitle() {
        return "Beat Summary";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Runs selectTerritoryProductInSequence off the UI thread and then fills the product list and
     * totals. It also writes the stock section and the closing footer into productData, so it must
     * run after LoadData has built the header.
     */
    public class LoadTerritoryProducts extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;
        public LoadTerritoryProducts(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Appends the STOCK DETAILS heading before the product blocks; an exception leaves an
         * empty list, which onPostExecute treats as no orders.
         */
        @Override
        protected List<OEDataRow> doInBackground(String... strings) {

            List<OEDataRow> productRows = new ArrayList<>();

            try{

                productData.append("\n-------------------------------------------------------------\n");
                productData.append("                   "+"STOCK DETAILS");
                productData.append("\n-------------------------------------------------------------\n");

                productRows = selectTerritoryProductInSequence();
            } catch (Exception e){
                e.printStackTrace();
            }

            return productRows;

        }

        /**
         * Shows the product list and totals when rows exist; otherwise it appends a NO ORDER block
         * and hides the product section.
         */
        @Override
        protected void onPostExecute(List<OEDataRow> productRows) {

            super.onPostExecute(productRows);

            if (productRows.size() > 0) {
                product_lyt.setVisibility(View.VISIBLE);
                layoutLoader.setVisibility(View.GONE);
                rvProductList.setVisibility(View.VISIBLE);
                layoutTotal.setVisibility(View.VISIBLE);
                mBeatClosingSummaryAdapter = new BeatClosingSummaryAdapter(context, productRows, true);
                rvProductList.setAdapter(mBeatClosingSummaryAdapter);
                rvProductList.setNestedScrollingEnabled(false);
                mBeatClosingSummaryAdapter.notifyDataSetChanged();
                mProductsLinearLayoutManager = new LinearLayoutManager(context);
                rvProductList.setLayoutManager(mProductsLinearLayoutManager);

                // tvTotalPending receives the sample total, matching the "Sample" header set in
                // onCreateView.
                tvTotalOrdered.setText(Integer.toString(totalOrdered));
                tvTotalPending.setText(Integer.toString(totalsample));
                tvTotalReturn.setText(Integer.toString(totalReturn));
                tvTotalIssued.setText(Integer.toString(totalIssued));
                tvTotalDamage.setText(Integer.toString(totalDamaged));

            } else {
                productData.append("\n-------------------------------------------------------------\n");
                productData.append("                   "+"NO ORDER");
                productData.append("\n-------------------------------------------------------------\n");
                product_lyt.setVisibility(View.GONE);
            }

            // The footer and trailing blank lines are appended in both branches and close
            // productData for the product-wise share.
            productData.append("\n                     Powered by SalesDiary");
            productData.append("\n\n");
        }
    }
}
