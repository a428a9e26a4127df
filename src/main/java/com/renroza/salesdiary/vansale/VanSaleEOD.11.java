package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.deliveryplan.ExpenseAdapter;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.expensetracker.ExpenseMasterDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyplanAdapter;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * End-of-day screen for one van sale. It shows worked time, monthly performance, collections by
 * payment type, expenses and per-product stock totals.
 */
public class VanSaleEOD extends BaseFragment {

    private LinearLayout approved_lyt;
    ListView beatplan_list;
    CheckBox chk_update_stock;
    LinearLayout collectionCreditCardLayout;
    LinearLayout collectionDebitCardLayout;
    LinearLayout collectionNetBankingLayout;
    Context context;
    LinearLayout distanceSuggestionLyt;
    String endTime;
    ImageView eodIcon;
    TextView eodTitle;
    boolean feature_return_stock_to_dc;
    TextView indicator;
    RelativeLayout layoutEOD;
    LinearLayout layoutLoader;
    LinearLayout layoutTotal;
    LinearLayoutManager mProductsLinearLayoutManager;
    LinearLayout monthPerformanceLtyt;
    LinearLayout oldCollectionCreditCardLayout;
    LinearLayout oldCollectionDebitCardLayout;
    LinearLayout oldCollectionNetBankingLayout;
    private String oldPayment;
    LinearLayout old_payment_cheque_lyt;
    LinearLayout old_payment_lyt;
    LinearLayout old_payment_upi_lyt;
    private String paymentBalance;
    private String paymentCash;
    private String paymentCheque;
    private String paymentTotal;
    private LinearLayout productDetailCard;
    RoundCornerProgressBar progressSecondaySales;
    LinearLayout reconcile_amount_lyt;
    Button returnStock;
    Button returnStockToDC;
    LinearLayout return_amount_lyt;
    CheckBox return_stock_to_dc;
    List<OEDataRow> scheduleList;
    LinearLayout schedule_lyt;
    String serverEndTime;
    String serverStartTime;
    String startTime;
    private Integer supplier_territory_id;
    private ImageView syncIndicator;
    double totalCredit;
    int totalExpense;
    LinearLayout travelledDistanceLyt;
    TextView tvApprovedBy;
    TextView tvApprovedDate;
    TextView tvApproverCmt;
    TextView tvBalanceAmount;
    TextView tvCashAmount;
    TextView tvChequeAmount;
    TextView tvCreditCardAmount;
    TextView tvDate;
    TextView tvDay;
    TextView tvDebitCardAmount;
    TextView tvMonthPerf;
    TextView tvNetBankingAmount;
    TextView tvSalesman;
    TextView tvSecondaySalesPerformance;
    TextView tvSecondaySalesTarget;
    TextView tvTotalAmount;
    TextView tvTotalClosing;
    TextView tvTotalDamage;
    TextView tvTotalDeviation;
    TextView tvTotalLoadIn;
    TextView tvTotalOpening;
    TextView tvTotalOrdered;
    TextView tvTotalOutstandingAmount;
    TextView tvTotalPayableAmt;
    TextView tvTotalPromo;
    TextView tvTotalReconcileAmt;
    TextView tvTotalReturn;
    TextView tvTotalReturnAmt;
    TextView tvTotalReusable;
    TextView tvTotalSample;
    TextView tvUserCmt;
    TextView tvoldCreditCardAmount;
    TextView tvoldDebitCardAmount;
    TextView tvoldNetBankingAmount;
    TextView txvEndTime;
    TextView txvMonthPerformance;
    TextView txvOldPaymentAmtCash;
    TextView txvOldPaymentChequeAmt;
    TextView txvOldPaymentUpiAmt;
    TextView txvStartTime;
    TextView txvUpiAmt;
    TextView txvWorkedHours;
    TextView txvtravelDistance;
    TextView txvtravelTime;
    TextView unscheduledCount;
    LinearLayout upi_lyt;
    VanSaleProductAdapter vanSaleProductAdapter;
    private String territory_ids;
    boolean checkVansale;
    int supplier_id;
    double cash_amount;
    double cash_amount_from_orders;
    double cash_tcs_from_orders;
    double credit_amount_from_payments;
    String time;
    boolean returnPendingStock;
    String customSecondaryMonthlyTarget;
    String customSecondaryMonthlyAchieved;
    String customSecondaryMonthlyProgress;

    RecyclerView rvProductList;
    OEDataRow vansaleRow;
    int vansale_id;
    private int userid;
    private boolean supplierTerritorySyncCalled;
    private String vansaleScheduleDate;
    String workedTime,cash="0.00";
    Integer totalLoadIn, totalOpening, totalClosing, totalOrdered, totalDamaged, totalReusable, totalReturn, totalSample, totalPromo, totalDeviation, totalComputedClosing;
    List<OEDataRow> products_list;

    boolean eodMarked;
    StringBuilder productData;
    StringBuilder monthData;
    RecyclerView expenseList;
    LinearLayout expenseLyt;
    LinearLayout total_sample_lyt, total_deviation_lyt, deviation_heading_lyt, sample_heading_lyt;
    List<OEDataRow> expenseMasterRows;
    LinearLayout paymentLyt;

    /**
     * Fills the EOD screen for the van sale passed as "vansale_mid". It builds productData, the
     * shareable summary text, and monthData, the monthly text, along the way. It may call itself
     * once more after supplier territory products are downloaded.
     */
    private void LoadData() {
        try {
            monthData = new StringBuilder();
            tvMonthPerf.setText(OEDate.getDisplayDay(OEDate.getDate()).substring(3));

            returnStockToDC.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    showReturnStockToDCPopup();
                }
            });


            chk_update_stock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checkbox state is kept in returnPendingStock.
                    returnPendingStock = isChecked;
                }
            });


            Bundle data = getArguments();
            // Without a van sale mid the screen cannot load. Both dialog buttons go back and
            // dismiss.
            if (data == null || !data.containsKey("vansale_mid")) {
                BaseFragment.ShowCustomAlertDialog(mContext,
                        "Error Occurred",
                        "Unable to get Van Sale Record",
                        "Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scope.main().onBackPressed();
                                dialog.dismiss();
                            }
                        }, "Report", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scope.main().onBackPressed();
                                dialog.dismiss();
                            }
                        });
                return;
            }


            // Only the first row matching the mid is used. No match shows a toast and stops
            // loading.
            List<OEDataRow> vanSales = new VanSaleDB(getActivity()).selectRaw("mid = '" + data.getString("vansale_mid") + "'");
            if (vanSales.size() > 0) {
                vansale_id = vanSales.get(0).getInt("id");
            } else {
                Toast.makeText(context, "Error, Please Contact Administrator", Toast.LENGTH_SHORT).show();
                return;
            }
            vansaleRow = vanSales.get(0);

            userid = vansaleRow.getM2ORecord("user_id").getID();
            vansaleScheduleDate =vansaleRow.getString("schedule_date");


            List<OEDataRow> orderinfo = new VanStockDB(getActivity()).selectRaw("vansale_id = " + vansale_id + " and sync_status = " + OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal());
            // The sync indicator is hidden only when the van sale row is not unsynced and none of
            // its van stock rows are unsynced.
            if (vansaleRow.getInt("sync_status") != OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal() && orderinfo.size() <= 0) {
                syncIndicator.setVisibility(View.GONE);
            } else {
                syncIndicator.setVisibility(View.VISIBLE);
            }

            // Get Server Start Time
            if (vansaleRow.hasField("start_date")) {
                // The period starts at the van sale's own start_date when it is present. Otherwise
                // it starts from the value OEDate.getTodayServerStartDate derives from the
                // schedule date.
                serverStartTime = vansaleRow.getString("start_date");
            } else {
                serverStartTime = OEDate.getTodayServerStartDate(vansaleRow.getString("schedule_date"));
            }


            // Get Server End Time
            List<OEDataRow> nextDayVansale = new VanSaleDB(context).selectRaw("user_id =" + vansaleRow.getM2ORecord("user_id").getID() + " and active='true' and strftime('%Y-%m-%d',schedule_date) >= '" + OEDate.getDayAfterFromDate(vansaleScheduleDate, 2) + "' ", " Order by schedule_date asc ", 1);
            // The working period ends at the start_date of this user's earliest active van sale
            // scheduled on or after OEDate.getDayAfterFromDate(schedule date, 2). If there is no
            // such van sale, or it has no start_date, the end is OEDate.getDate(). Every period
            // query below uses serverStartTime and serverEndTime as inclusive bounds.
            if (nextDayVansale.size() > 0 && nextDayVansale.get(0).hasField("start_date")) {
                serverEndTime = nextDayVansale.get(0).getString("start_date");
            } else {
                serverEndTime = OEDate.getDate();
            }


            // Return-to-DC controls appear only while the van sale is "started" and the feature is
            // on. The checkbox shows or hides the button.
            if (vansaleRow.hasField("state") && vansaleRow.getString("state").equalsIgnoreCase("started")) {
                if (feature_return_stock_to_dc) {
                    return_stock_to_dc.setVisibility(View.VISIBLE);
                    return_stock_to_dc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                returnStockToDC.setVisibility(View.VISIBLE);
                            } else {
                                returnStockToDC.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    return_stock_to_dc.setVisibility(View.GONE);
                    returnStockToDC.setVisibility(View.GONE);
                }
            } else {
                return_stock_to_dc.setVisibility(View.GONE);
                returnStockToDC.setVisibility(View.GONE);
            }

            if (vansaleRow.hasField("state") && vansaleRow.getString("state").equalsIgnoreCase("complete")) {
                returnStock.setVisibility(View.GONE);
            }


            // CheckVansaleSync resets checkVansale, so the sync check runs once per request rather
            // than on each reload.
            if (checkVansale) {
                CheckVansaleSync();
            }

            displayVanAsset();


            if (ModulesConfig.IsInstalled("feature_fetch_distance_travelled", context)) {
                // eodMarked is only assigned further down in this method. Here it still holds the
                // previous call's value, which is false on the first load, so the suggestion
                // layout can show once before the state is read.
                if (!eodMarked) {
                    distanceSuggestionLyt.setVisibility(View.VISIBLE);
                } else {
                    List<OEDataRow> svRows = new SalesOfficerTrackDB(context).selectRaw(" salesofficer_id = " + userid + " and strftime('%Y-%m-%d %H:%M:%S',start_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',start_date)  <= '" + serverEndTime + "' and config_json is not null");

                    if (svRows.size() > 0 && svRows.get(0).hasField("config_json") && svRows.get(0).getJSON("config_json").has("distance_travelled")) {
                        // The stored distance is divided by 1000 and shown in KM to two places.
                        // For example, 12345 shows 12.35KM. Only the first tracking row in the
                        // period is used.
                        txvtravelDistance.setText(MathHelper.round((svRows.get(0).getJSON("config_json").getDouble("distance_travelled") / 1000), 2) + "KM");
                    }

                    if (svRows.size() > 0 && svRows.get(0).hasField("config_json") && svRows.get(0).getJSON("config_json").has("time_travelled")) {
                        txvtravelTime.setText(OEDate.convertSecsToDisplayTime(svRows.get(0).getJSON("config_json").getInt("time_travelled")));
                    }
                    distanceSuggestionLyt.setVisibility(View.GONE);
                }
                travelledDistanceLyt.setVisibility(View.VISIBLE);
            } else {
                travelledDistanceLyt.setVisibility(View.GONE);
            }

            scheduleList = new BeatScheduleDB(getActivity()).selectRaw("vansale_id = " + vansale_id + " and schedule_active = 'true'");
            totalClosing = 0;
            totalDamaged = 0;
            totalOrdered = 0;
            totalOpening = 0;
            totalLoadIn = 0;
            totalExpense=0;

            //Generate Day Status
            try {
                productData = new StringBuilder();

                productData.append("\n-----------------------------------------------------------\n");
                productData.append("                    EOD SUMMARY");
                productData.append("\n-------------------------------------------------------------");
                // Both "complete" and "settled" count as EOD marked. Either state hides the return
                // stock button.
                if (vansaleRow.hasField("state") && (vansaleRow.getString("state").equalsIgnoreCase("complete") || vansaleRow.getString("state").equalsIgnoreCase("settled"))) {
                    productData.append("\nStatus : Completed");
                    eodMarked = true;
                    returnStock.setVisibility(View.GONE);
                } else {
                    eodMarked = false;
                    productData.append("\nStatus : In Complete");
                }
                productData.append("\nDate : " + vansaleScheduleDate);
                productData.append("\nSalesman : " + OEUser.current(context).getName());

                // Administrative activity types are excluded, so only working visits set the start
                // and end times. Ascending device_time makes the first row the start and the last
                // row the end.
                List<OEDataRow> orderRows = new BeatOrdersDB(context).selectRaw("salesman_id = " + userid + " and  strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + serverEndTime + "' and type_id not in ( select id from beat_activity_type where action_type in ('Share','CRUD','Attendance','Manager Attendance','Mark EOD','Retailer Suspend') )", " ORDER BY device_time asc");
                if (orderRows.size() > 0) {
                    startTime = orderRows.get(0).getLocalDateTime("device_time");
                    endTime = orderRows.get(orderRows.size() - 1).getLocalDateTime("device_time");

                    SimpleDateFormat dateFormat = new SimpleDateFormat(OEDate.androidFormat);
                    Date d1 = dateFormat.parse(endTime);
                    Date d2 = dateFormat.parse(startTime);

                    //in milliseconds
                    long diff = d1.getTime() - d2.getTime();

                    // The gap between the first and last order is shown in the largest unit it
                    // strictly exceeds. 45 min gives "45 Mins" and exactly 60 min also stays "60
                    // Mins". 135 min gives "2 Hour 15 Mins". 3000 min is 50 hours, which gives "2
                    // Days". Past 60 days it shows whole 30-day months with no space before
                    // "Months".
                    int diffMinutes = (int) (diff / (60 * 1000));
                    if (diffMinutes > 60) {
                        int diffHours = diffMinutes / 60;
                        if (diffHours > 24) {
                            int diffDays = diffHours / 24;
                            if (diffDays > 60) {

                                int diffMont = diffDays / 30;
                                workedTime = diffMont + "Months";
                            } else
                                workedTime = (diffHours / 24) + " Days";
                        } else
                            workedTime = (diffHours) + " Hour " + (diffMinutes - (diffHours * 60)) + " Mins";
                    } else
                        workedTime = diffMinutes + " Mins";

                    // substring(0, 10) and substring(11, 16) expect the androidFormat layout, with
                    // the date in the first ten characters and HH:mm at positions 11 to 16.
                    if (startTime != null && endTime != null) {
                        time = "\n" + startTime.substring(0, 10) + " Worked Time :" + startTime.substring(11, 16) + "-" + endTime.substring(11, 16) + ", " + workedTime;
                    } else {
                        time = "\n" + startTime.substring(0, 10) + " Worked Time : 0 Mins";
                    }


                    txvStartTime.setText(startTime.substring(11, 16));
                    if (endTime != null) {
                        txvEndTime.setText(endTime.substring(11, 16));
                    } else {
                        endTime = vansaleRow.getString("schedule_date");
                        txvEndTime.setText(endTime.substring(11, 16));
                    }

                    txvWorkedHours.setText(workedTime);
                    productData.append(time);
                    monthData.append(time);
                } else {
                    // Without orders, both times fall back to the schedule date. The worked-time
                    // text is built here but is not written to the views or to the summary.
                    startTime = vansaleRow.getString("schedule_date");
                    endTime = vansaleRow.getString("schedule_date");
                    workedTime = "0 Mins";

                    time = "\n" + startTime.substring(0, 10) + " Worked Time : 0 Mins";
                }


                if (ModulesConfig.IsInstalled("feature_monthly_performance", mContext)) {
                    monthPerformanceLtyt.setVisibility(View.VISIBLE);

                    double monthlyTarget = 0;
                    double monthlyAchieved = 0;
                    double monthlyPlannedTarget = 0;
                    // Both monthly queries take dates from the month start up to, but not
                    // including, the date part of OEDate.getMonthEndDate(). Only the first row's
                    // first column is read as the target.
                    String query = "select target from monthly_target where salesman_id = " + OEUser.current(getActivity()).getUserId() + " and strftime('%Y-%m-%d',month) >= '" + OEDate.getMonthStartDate().substring(0,10) + "' and strftime('%Y-%m-%d',month) < '" + OEDate.getMonthEndDate().substring(0,10) + "' ";
                    Cursor mobileCursor = new BeatScheduleDB(getActivity()).RawQuery(query);
                    if (mobileCursor.moveToFirst()) {
                        monthlyTarget = mobileCursor.getDouble(0);
                    }
                    txvMonthPerformance.setText((String.valueOf(MathHelper.round(monthlyTarget,2))));

                    query = "select sum(schedule_target), sum(achieved) from beat_schedule where salesman_id = " + OEUser.current(getActivity()).getUserId() + " and strftime('%Y-%m-%d',schedule_date) >= '" + OEDate.getMonthStartDate().substring(0,10) + "' and strftime('%Y-%m-%d',schedule_date) < '" + OEDate.getMonthEndDate().substring(0,10) + "' ";
                    mobileCursor = new BeatScheduleDB(getActivity()).RawQuery(query);
                    if (mobileCursor.moveToFirst()) {
                        monthlyPlannedTarget = mobileCursor.getDouble(0);
                        monthlyAchieved = mobileCursor.getDouble(1);
                    }
                    mobileCursor.close();
                    tvSecondaySalesPerformance.setText(String.valueOf(MathHelper.round(monthlyAchieved,2)));
                    tvSecondaySalesTarget.setText(String.valueOf(MathHelper.round(monthlyPlannedTarget,2)));

                    // Progress is measured against the monthly target when one exists, and
                    // otherwise against the planned beat target. Achievement with neither target
                    // counts as 100. For example, 850 of 1000 gives 85, which is green. Exactly 80
                    // is yellow and exactly 50 is red, because both thresholds are strict.
                    double monthlyProgress = 0;
                    //If Primary Sales = 0 and Secondary Sales > 0 then Monthly Progress = 100 Percent
                    if (monthlyTarget > 0) {
                        if (monthlyAchieved > 0) {
                            monthlyProgress = (monthlyAchieved / monthlyTarget) * 100.0;
                        }
                    } else {
                        if (monthlyPlannedTarget > 0 && monthlyAchieved > 0) {
                            monthlyProgress = (monthlyAchieved / monthlyPlannedTarget) * 100.0;
                        } else if (monthlyPlannedTarget == 0 && monthlyAchieved > 0) {
                            monthlyProgress = 100;
                        }
                    }
                    if (monthlyProgress > 80) {
                        progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                        tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    } else if (monthlyProgress > 50) {
                        progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                        tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    } else {
                        progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                        tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    }
                    progressSecondaySales.setProgress((float) (monthlyProgress));

                    customSecondaryMonthlyTarget = String.valueOf(MathHelper.round(monthlyTarget,2));
                    customSecondaryMonthlyAchieved = String.valueOf(MathHelper.round(monthlyAchieved,2));
                    customSecondaryMonthlyProgress = String.valueOf(MathHelper.round(monthlyProgress,2));
                    customSecondaryPlannedTarget = String.valueOf(MathHelper.round(monthlyPlannedTarget,2));

                    productData.append("\nMonthly Target : " + MathHelper.round(monthlyTarget,2));
                    productData.append("\nMonthly Planned Target : " + MathHelper.round(monthlyPlannedTarget,2));
                    productData.append("\nMonthly Achieved : " + MathHelper.round(monthlyAchieved,2));
                    productData.append("\nMonthly Progress : " + MathHelper.round(monthlyProgress,2)+"%\n");

                    monthData.append("\nMonthly Target : " + MathHelper.round(monthlyTarget,2));
                    monthData.append("\nMonthly Planned Target : " + MathHelper.round(monthlyPlannedTarget,2));
                    monthData.append("\nMonthly Achieved : " + MathHelper.round(monthlyAchieved,2));
                    monthData.append("\nMonthly Progress : " + MathHelper.round(monthlyProgress,2)+"%\n");

                } else {
                    monthPerformanceLtyt.setVisibility(View.GONE);
                }


                //Generate Days Status
                LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> calenderData = generateDaysData();
                // The map is looked up by the schedule date string. If that key is absent, get
                // returns null and size() throws, which the product section's catch reports as a
                // toast.
                if (calenderData.get(vansaleScheduleDate).size() > 0) {

                    MonthlyplanAdapter dayadapter = new MonthlyplanAdapter(mContext, calenderData, userid, true);
                    beatplan_list.setAdapter(dayadapter);
                    schedule_lyt.setVisibility(View.VISIBLE);
                } else {
                    schedule_lyt.setVisibility(View.GONE);
                }

            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(OEDate.androidDayFormat);

            Date scheduleDate = sdf.parse(vansaleRow.getString("schedule_date"));
            if (scheduleDate.after(sdf.parse(vansaleScheduleDate))) {
                layoutEOD.setVisibility(View.INVISIBLE);
                chk_update_stock.setVisibility(View.GONE);
                approved_lyt.setVisibility(View.GONE);
            } else if (vansaleRow.hasField("state")) {
                if (vansaleRow.getString("state").equalsIgnoreCase("draft")) {

                    chk_update_stock.setVisibility(View.GONE);
                    approved_lyt.setVisibility(View.GONE);
                    eodTitle.setText("IN PROGRESS");

                } else if (vansaleRow.getString("state").equalsIgnoreCase("started")) {
                    chk_update_stock.setVisibility(View.GONE);
                    approved_lyt.setVisibility(View.GONE);
                    eodTitle.setText("MARK EOD");
                    eodIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eod_icon));
                    indicator.setBackgroundColor(getResources().getColor(R.color.colorPink));
                } else if (vansaleRow.getString("state").equalsIgnoreCase("complete")) {
                    eodIcon.setImageDrawable(getResources().getDrawable(R.drawable.yellow_pending));
                    eodTitle.setText("EOD PENDING APPROVAL");
                    indicator.setBackgroundColor(getResources().getColor(R.color.yellowProgress));
                    approved_lyt.setVisibility(View.GONE);
                    chk_update_stock.setVisibility(View.GONE);

                } else if (vansaleRow.getString("state").equalsIgnoreCase("settled")) {

                    productData.append("\n-----------------------------------------------------------\n");
                    productData.append("             APPROVAL DETAILS");
                    productData.append("\n-------------------------------------------------------------\n");
                    eodIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_confirm));
                    eodTitle.setText("EOD SETTLED");
                    indicator.setBackgroundColor(getResources().getColor(R.color.textColorGreen));
                    approved_lyt.setVisibility(View.VISIBLE);

                    if (vansaleRow.getM2ORecord("approver_id").getValue() != null && vansaleRow.getM2ORecord("approver_id").getID() > 0) {
                        OEDataRow approverUserRow = new ResUsersDB(getActivity()).select(vansaleRow.getM2ORecord("approver_id").getID());
                        if (approverUserRow != null && approverUserRow.hasField("user_name")) {
                            tvApprovedBy.setText(approverUserRow.getString("user_name"));
                            productData.append("\nApproved By : " + approverUserRow.getString("user_name"));
                        } else
                            tvApprovedBy.setText(" - - - ");
                    } else
                        tvApprovedBy.setText(" - - - ");

                    if (vansaleRow.hasField("approved_date")) {
                        tvApprovedDate.setText(vansaleRow.getString("approved_date").substring(0, 10));
                        productData.append("\nApproved Date : " + vansaleRow.getString("approved_date").substring(0, 10));
                    } else
                        tvApprovedDate.setText(" - - - ");

                    if (vansaleRow.hasField("apr_comments")) {
                        tvApproverCmt.setText(vansaleRow.getString("apr_comments"));
                        productData.append("\nApprover Comment : " + vansaleRow.getString("apr_comments"));
                    } else
                        tvApproverCmt.setText(" - - - ");


                    if (vansaleRow.hasField("comments")) {
                        tvUserCmt.setText(vansaleRow.getString("comments"));
                        productData.append("\nUser Comment : " + vansaleRow.getString("comments"));
                    } else
                        tvUserCmt.setText(" - - - ");

                } else {
                    approved_lyt.setVisibility(View.GONE);
                }
            } else {
                chk_update_stock.setVisibility(View.GONE);
                approved_lyt.setVisibility(View.GONE);
            }


            // The return and dispute section applies only while the van sale is neither settled
            // nor complete. At least one of the two features must also be installed.
            if (!vansaleRow.getString("state").equalsIgnoreCase("settled") && !vansaleRow.getString("state").equalsIgnoreCase("complete") && (ModulesConfig.IsInstalled("feature_eod_return", mContext) || ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext))) {


                OEDataRow supplierRow = null;
                // The supplier is resolved through one of three paths. A delivery executive uses
                // the distributor that is the parent of the user's partner. Other users use their
                // own partner as the distributor. If neither gives a supplier, the partner of the
                // first company row is looked up as the supplier.
                if (ModulesConfig.IsInstalled("feature_delivery_executive", mContext)) {
                    OEDataRow salemanman = new ResPartnerDB(mContext).select(OEUser.current(mContext).getPartnerId().intValue());
                    if (salemanman != null)
                        supplierRow = new DistributorDB(context).select(salemanman.getInt("parent_id").intValue());
                } else {
                    supplierRow = new DistributorDB(context).select(OEUser.current(mContext).getPartnerId().intValue());
                }

                if (supplierRow != null && supplierRow.hasField("supplier_id") && supplierRow.getM2ORecord("supplier_id").getID() > 0) {
                    supplier_id = supplierRow.getM2ORecord("supplier_id").getID();
                } else {
                    List<OEDataRow> supplierCmpny = new ResCompanyDB(getActivity()).select();
                    OEDataRow comanypartner = new SupplierDB(getActivity()).select(supplierCmpny.get(0).getM2ORecord("partner_id").getID());
                    if (comanypartner != null && comanypartner.hasField("id"))
                        supplier_id = comanypartner.getInt("id");
                }
                List<Integer> supplierTerritory = EODSummary.getSupplierTerritory(context, supplier_id);
                // The return checkbox needs exactly one supplier territory. With none, the
                // territory products are downloaded once and LoadData re-runs. With more than one,
                // or with no supplier id, the checkbox stays hidden.
                if (supplier_id != 0 && supplierTerritory.size() == 1) {

                    supplier_territory_id = supplierTerritory.get(0);
                    if (ModulesConfig.IsInstalled("feature_eod_return", mContext)) {
                        chk_update_stock.setVisibility(View.VISIBLE);
                    }

                } else if (supplier_id != 0 && supplierTerritory.size() == 0 && !supplierTerritorySyncCalled) {
                    PerformAsyncTask(context, "Downloading Supplier Products", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            EODSummary.downloadSupplierTerritoryProducts(context, vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID(), supplier_id);
                            // The flag is set inside the background step. The reload then takes
                            // the final else branch even if the download still yields no
                            // territory, which stops a download-and-reload loop.
                            supplierTerritorySyncCalled = true;
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            LoadData();
                            return null;
                        }
                    });
                } else {
                    chk_update_stock.setVisibility(View.GONE);
                }

            } else {
                chk_update_stock.setVisibility(View.GONE);
            }

            //get No. of unscheduled retailer from beat order (UV)
            List<OEDataRow> uvRows = new BeatOrdersDB(getActivity()).selectRaw("type_id in (select id from beat_activity_type where action_type = 'Order') and uv = 'true' and salesman_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + serverEndTime + "'");
            // Counts this user's order visits flagged uv = 'true' in the working period.
            unscheduledCount.setText(String.valueOf(uvRows.size()));

            OEDataRow userRows = vansaleRow.getM2ORecord("user_id").browse();
            if (userRows != null)
                tvSalesman.setText("Salesman : " + userRows.getString("user_name"));

            tvDate.setText(vansaleRow.getString("schedule_date"));
            // "EEEE" gives the full weekday name of the schedule date in the default locale.
            Date date1 = sdf.parse(vansaleRow.getString("schedule_date"));
            tvDay.setText(new SimpleDateFormat("EEEE").format(date1));

            double credit_amount_from_orders = 0, cheque_amount_from_payments = 0, old_amount_from_pre = 0, balance_amount_from_orders = 0, creditCard_amount_from_pre = 0, upi_amount_from_orders = 0, debitCard_amount_Orders = 0, creditCard_amount_from_orders = 0, netBanking_amount_from_orders = 0;

            cash_amount = 0;
            if (!ModulesConfig.IsInstalled("feature_sale_payment", context)) {
                paymentLyt.setVisibility(View.GONE);
            } else {

                // Collections by payment type; a failed query is logged and the totals read so far are kept
                try {
                    // Credit orders are summed by absolute value, so a total of -250 counts as
                    // 250. Only delivered, non-cancelled credit-mode sale orders of this van sale
                    // are included.
                    String creditQuery = "select  coalesce(sum( "
                            + "case when so.amount_total < 0 then (so.amount_total * -1.0) else so.amount_total end "
                            + "), 0) from sale_order so "
                            + " where so.order_type = 'sale' and so.state != 'cancel' and so.payment_mode = 'credit' and so.d_status = 'delivered' and so.vansale_id = " + vansale_id;
                    Cursor cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        credit_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount), 0) from sale_order so "
                            + "\nleft join sale_order_payments sop on sop.order_id = so.id"
                            + "\n where sop.cd = 'Cr' and so.state != 'cancel'  and so.payment_mode = 'credit' and so.d_status = 'delivered' and so.vansale_id = " + vansale_id;
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        cursor.getDouble(0);
                    }
                    cursor.close();
                    // Each payment-type query sums 'Cr' payments by the van sale's user on
                    // non-cancelled orders of this van sale. Only the first column is read.
                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'cheque'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        cheque_amount_from_payments = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'Net Banking'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        netBanking_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'Credit Card'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        creditCard_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'Debit Card'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        debitCard_amount_Orders = cursor.getDouble(0);
                    }
                    cursor.close();


                    // This variable holds net banking received in the working period for any order
                    // of this user. The next two queries do the same for debit card and credit
                    // card.
                    creditQuery = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'Net Banking' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        old_amount_from_pre = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'Debit Card' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        balance_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'Credit Card' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        creditCard_amount_from_pre = cursor.getDouble(0);
                    }
                    cursor.close();

                    if (netBanking_amount_from_orders > 0) {
                        tvNetBankingAmount.setText("" + MathHelper.roundConfig(String.valueOf(netBanking_amount_from_orders)));
                        collectionNetBankingLayout.setVisibility(View.VISIBLE);
                    } else {
                        collectionNetBankingLayout.setVisibility(View.GONE);
                    }

                    if (debitCard_amount_Orders > 0) {
                        tvDebitCardAmount.setText("" + MathHelper.roundConfig(String.valueOf(debitCard_amount_Orders)));
                        collectionDebitCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        collectionDebitCardLayout.setVisibility(View.GONE);
                    }


                    if (creditCard_amount_from_orders > 0) {
                        tvCreditCardAmount.setText("" + MathHelper.roundConfig(String.valueOf(creditCard_amount_from_orders)));
                        collectionCreditCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        collectionCreditCardLayout.setVisibility(View.GONE);
                    }


                    // An "old" collection is the whole-period amount of a payment type minus the
                    // part tied to this van sale's orders. For example, net banking 1500 in the
                    // period with 1000 on this van sale shows 500. A zero or negative difference
                    // hides the row.
                    if (old_amount_from_pre - netBanking_amount_from_orders > 0) {
                        tvoldNetBankingAmount.setText("" + MathHelper.roundConfig(String.valueOf(old_amount_from_pre - netBanking_amount_from_orders)));
                        oldCollectionNetBankingLayout.setVisibility(View.VISIBLE);
                    } else {
                        oldCollectionNetBankingLayout.setVisibility(View.GONE);
                    }

                    if (balance_amount_from_orders - debitCard_amount_Orders > 0) {
                        tvoldDebitCardAmount.setText("" + MathHelper.roundConfig(String.valueOf(balance_amount_from_orders - debitCard_amount_Orders)));
                        oldCollectionDebitCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        oldCollectionDebitCardLayout.setVisibility(View.GONE);
                    }

                    if (creditCard_amount_from_pre - creditCard_amount_from_orders > 0) {
                        tvoldCreditCardAmount.setText("" + MathHelper.roundConfig(String.valueOf(creditCard_amount_from_pre - creditCard_amount_from_orders)));
                        oldCollectionCreditCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        oldCollectionCreditCardLayout.setVisibility(View.GONE);
                    }

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'UPI'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        upi_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    // Outstanding is the sum of the retailers' calculated balances across all beat
                    // plans of the current user. A retailer listed in more than one plan
                    // contributes once per listing.
                    String query = "select  sum(coalesce(rr.calculated_out_balance, 0)) from beat_plan bp "
                            + " left join beat_plan_retailer as bpr on bpr.beat_plan_id = bp.id "
                            + " left join res_retailer as rr on rr.id = bpr.retailer_id "
                            + " where bp.salesman_id = " + OEUser.current(mContext).getUserId()
                            ;
                    Cursor cursor1 = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor1.moveToFirst()) {
                        tvTotalOutstandingAmount.setText("" + MathHelper.roundConfig("" + cursor1.getDouble(0)));
                    }
                    cursor1.close();

                    // The outstanding balance of this van sale is the sum of 'Dr' payment rows
                    // minus the sum of 'Cr' rows over its non-cancelled orders. For example, Dr
                    // 1000 and Cr 600 give 400. Orders with no payment rows add 0 through
                    // coalesce.
                    query = "select  coalesce(sum(coalesce(A.debit_amount,0)),0) - coalesce(sum(coalesce(B.credit_amount,0)),0) from sale_order so "
                            + " left join   (select sod.order_id, coalesce(sum(coalesce(sod.amount, 0)), 0) as debit_amount from sale_order_payments sod where sod.cd = 'Dr' group by sod.order_id) A on A.order_id = so.id "
                            + " left join   (select soc.order_id, sum(coalesce(soc.amount, 0)) as credit_amount from sale_order_payments soc where soc.cd = 'Cr' group by soc.order_id) B on B.order_id = so.id "
                            + "  where so.state != 'cancel' and so.vansale_id =" + vansale_id;
                    cursor1 = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor1.moveToFirst()) {
                        credit_amount_from_payments = cursor1.getDouble(0);
                    }
                    cursor1.close();

                    if (ModulesConfig.IsInstalled("feature_dont_generate_return_credit_note", context)) {
                        return_amount_lyt.setVisibility(View.VISIBLE);
                        // Multiplying by -1 turns negative return totals and TCS positive. For
                        // example, an amount_total of -500 with tax_source -5 shows 505.
                        query = "select  coalesce(sum(so.amount_total * -1.0), 0) + coalesce(sum(so.tax_source * -1.0), 0) from sale_order so "
                                + " where so.state != 'cancel' and so.order_type = 'return' and so.vansale_id = " + vansale_id;
                        cursor1 = new SaleOrderPaymentDB(context).RawQuery(query);
                        double returnAmount = cursor1.moveToFirst() ? cursor1.getDouble(0) : 0;
                        cursor1.close();
                        tvTotalReturnAmt.setText("" + MathHelper.round(returnAmount, 2));
                    } else {
                        return_amount_lyt.setVisibility(View.GONE);
                    }

                    if (ModulesConfig.IsInstalled("feature_reconcile_credits", context)) {
                        reconcile_amount_lyt.setVisibility(View.VISIBLE);
                        // Reconciled credits are the 'Cr Used' payments in the working period on
                        // non-cancelled orders. They are not limited to this van sale.
                        query = "select  coalesce(sum(sop.amount), 0) from sale_order so "
                                + " left join sale_order_payments sop on sop.order_id = so.id"
                                + " where so.state != 'cancel' and sop.cd = 'Cr' and sop.payment_type = 'Cr Used' "
                                + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                        cursor1 = new SaleOrderPaymentDB(context).RawQuery(query);
                        double reconciledAmount = cursor1.moveToFirst() ? cursor1.getDouble(0) : 0;
                        cursor1.close();
                        tvTotalReconcileAmt.setText("" + MathHelper.round(reconciledAmount, 2));
                    } else {
                        reconcile_amount_lyt.setVisibility(View.GONE);
                        tvTotalReconcileAmt.setText("0");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    String cashQuery;
                    // The simple UI restricts the cash query to cash-mode orders. It also sums
                    // those orders' totals and TCS for the mismatch check further down. The other
                    // query returns 0 for both of those columns.
                    if (!ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                        cashQuery = "select coalesce(sum(sop.amount),0) as amount,0 as amount_orders, 0 as tcs from sale_order as so left join sale_order_payments as sop on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and sop.payment_type = 'cash'";
                    } else {
                        cashQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total), 0) as amount_orders, sum(coalesce(so.tax_source,0)) as tcs from  sale_order as so left join sale_order_payments as sop on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and so.payment_mode = 'cash' and sop.payment_type = 'cash'";
                    }
                    Cursor cursor = new SaleOrderPaymentDB(context).RawQuery(cashQuery);
                    if (cursor.moveToFirst()) {
                        cash_amount = cursor.getDouble(0);
                        cash_amount_from_orders = cursor.getDouble(1);
                        cash_tcs_from_orders = cursor.getDouble(2);
                    }
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Payments collected in the working period, including those for earlier orders
                double old_cash_amount = 0, old_cheque_amount = 0, old_upi_amount = 0;
                try {
                    // These sums cover every payment type collected in the working period,
                    // whichever day the order was placed. The cash sum also skips cancelled
                    // orders.
                    String query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  left join sale_order so on so.id = sop.order_id  where so.state != 'cancel' and  sop.cd = 'Cr' and sop.payment_type = 'cash' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    Cursor cursor = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor.moveToFirst()) {
                        old_cash_amount = cursor.getDouble(0);
                    }
                    cursor.close();

                    query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'cheque' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor.moveToFirst()) {
                        old_cheque_amount = cursor.getDouble(0);
                    }
                    cursor.close();

                    query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'UPI' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor.moveToFirst()) {
                        old_upi_amount = cursor.getDouble(0);
                    }
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (upi_amount_from_orders > 0) {
                    txvUpiAmt.setText("" + MathHelper.roundConfig(String.valueOf(upi_amount_from_orders)));
                    upi_lyt.setVisibility(View.VISIBLE);
                } else {
                    upi_lyt.setVisibility(View.GONE);
                }

                // The payable is this van sale's cash minus expenses. The old-cash branch below
                // may replace it.
                tvTotalPayableAmt.setText(String.valueOf(MathHelper.round(cash_amount - totalExpense, 2)));
                // Total of cheque, cash, net banking, credit card and debit card collections
                double totalCollected = cheque_amount_from_payments + cash_amount + netBanking_amount_from_orders + creditCard_amount_from_orders + debitCard_amount_Orders;
                cash = "0.00";
                String balanceAmount = credit_amount_from_payments > 0 ? "" + MathHelper.roundConfig("" + credit_amount_from_payments) : "0.00";
                String chequeAmount = cheque_amount_from_payments > 0 ? "" + MathHelper.roundConfig("" + cheque_amount_from_payments) : "0.00";
                // The total leaves out UPI and old collections. A zero or negative total shows as
                // "0.00".
                String totalAmount = totalCollected > 0 ? "" + MathHelper.roundConfig("" + totalCollected) : "0.00";
                if (cash_amount > 0) {
                    cash = "" + MathHelper.roundConfig("" + cash_amount);
                }

                if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                    // balanceAmount and chequeAmount come from roundConfig and are parsed back
                    // with Double.parseDouble. A string that does not parse throws, and the
                    // product section's catch then shows the "Failed to load product sequence"
                    // toast.
                    totalCredit = Double.parseDouble(balanceAmount) + Double.parseDouble(chequeAmount);
                    tvBalanceAmount.setText("" + MathHelper.roundConfig("" + credit_amount_from_payments));
                    productData.append("\nPayment Balance : " + (Double.parseDouble(balanceAmount) + Double.parseDouble(chequeAmount)) + "\n");
                    paymentBalance = String.valueOf(Double.parseDouble(balanceAmount) + Double.parseDouble(chequeAmount));
                } else {
                    tvBalanceAmount.setText("" + MathHelper.roundConfig("" + credit_amount_from_payments));
                    productData.append("\nPayment Balance : " + balanceAmount + "\n");
                    paymentBalance = String.valueOf(Double.parseDouble(balanceAmount));
                    tvChequeAmount.setText("" + MathHelper.roundConfig(chequeAmount));
                    productData.append("Payment Cheque : " + chequeAmount + "\n");
                    paymentCheque = String.valueOf(Double.parseDouble(chequeAmount));

                    // Cash in the period beyond this van sale's cash belongs to earlier orders.
                    // When there is any, the payable switches from this van sale's cash to the
                    // whole-period cash minus expenses. For example, 1200 in the period with 1000
                    // from this van sale shows old cash 200 and a payable of 1200 minus expenses.
                    double oldCash = old_cash_amount - cash_amount;
                    if (oldCash > 0) {
                        old_payment_lyt.setVisibility(View.VISIBLE);
                        txvOldPaymentAmtCash.setText("" + MathHelper.roundConfig("" + oldCash));
                        productData.append("Old Payment Cash: " + MathHelper.roundConfig("" + oldCash));
                        oldPayment = "" + MathHelper.roundConfig("" + oldCash);
                        tvTotalPayableAmt.setText(String.valueOf(MathHelper.round(old_cash_amount - totalExpense, 2)));
                    }
                    double oldCheque = old_cheque_amount - cheque_amount_from_payments;
                    if (oldCheque > 0) {
                        old_payment_cheque_lyt.setVisibility(View.VISIBLE);
                        txvOldPaymentChequeAmt.setText("" + MathHelper.roundConfig("" + oldCheque));
                        productData.append("Old Payment Cheque: " + MathHelper.roundConfig("" + oldCheque));
                    }
                    double oldUpi = old_upi_amount - upi_amount_from_orders;
                    if (oldUpi > 0) {
                        old_payment_upi_lyt.setVisibility(View.VISIBLE);
                        txvOldPaymentUpiAmt.setText("" + MathHelper.roundConfig("" + oldUpi));
                        productData.append("Old Payment Upi: " + MathHelper.roundConfig("" + oldUpi));
                    }
                }

                tvTotalAmount.setText("" + MathHelper.roundConfig("" + totalAmount));
                productData.append("Payment Total : " + totalAmount + "\n");
                paymentTotal = totalAmount;

                // The cash shown is compared with the cash-mode order totals plus their TCS. For
                // cash 1000 against orders 990 plus TCS 9.9, the gap is 0.1, which is under 2, so
                // one figure shows. Against 1050 the cell reads "1000/1050". Only the simple-UI
                // layout uses the tolerance.
                double cashDifference = Math.abs(MathHelper.roundConfig(cash).doubleValue() - MathHelper.roundConfig("" + (cash_amount_from_orders + cash_tcs_from_orders)).doubleValue());
                if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                    if (cashDifference < 2) {
                        tvCashAmount.setText("" + MathHelper.roundConfig("" + Double.parseDouble(cash)));
                    } else {
                        tvCashAmount.setText(MathHelper.roundConfig(cash) + "/" + MathHelper.roundConfig("" + (cash_amount_from_orders + cash_tcs_from_orders)));
                    }
                } else {
                    tvCashAmount.setText("" + MathHelper.roundConfig("" + Double.parseDouble(cash)));
                }
                productData.append("Payment Cash : " + cash + "\n");
                paymentCash = cash;

                paymentLyt.setVisibility(View.VISIBLE);

                // Once EOD is complete or settled, amounts stored on the van sale record replace
                // the figures computed above. A stored value replaces a figure only when it is
                // greater than zero, so zero or missing stored values leave the computed text in
                // place.
                if (vansaleRow.getString("state").equalsIgnoreCase("complete") || vansaleRow.getString("state").equalsIgnoreCase("settled")) {


                    if (vansaleRow.hasField("amt_payable") && vansaleRow.getDouble("amt_payable") > 0)
                        tvTotalPayableAmt.setText("" + MathHelper.roundConfig(vansaleRow.getString("amt_payable")));
                    if (vansaleRow.hasField("amt_direct") && vansaleRow.getDouble("amt_direct") > 0)
                        tvChequeAmount.setText("" + MathHelper.roundConfig(vansaleRow.getString("amt_direct")));
                    if (vansaleRow.hasField("credit") && vansaleRow.getDouble("credit") > 0)
                        tvBalanceAmount.setText("" + MathHelper.roundConfig(vansaleRow.getString("credit")));
                    if (vansaleRow.hasField("cash") && vansaleRow.getDouble("cash") > 0)
                        tvCashAmount.setText("" + MathHelper.roundConfig(vansaleRow.getString("cash")));

                    if (vansaleRow.hasField("config_json")) {


                        if (vansaleRow.getJSON("config_json").has("old_payment_cash") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_cash").toString()) > 0) {
                            txvOldPaymentAmtCash.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_cash").toString()));
                            old_payment_lyt.setVisibility(View.VISIBLE);
                        }
                        if (vansaleRow.getJSON("config_json").has("old_payment_cheque") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_cheque").toString()) > 0) {
                            txvOldPaymentChequeAmt.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_cheque").toString()));
                            old_payment_cheque_lyt.setVisibility(View.VISIBLE);
                        }


                        if (vansaleRow.getJSON("config_json").has("old_payment_net_banking") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_net_banking").toString()) > 0) {
                            tvoldNetBankingAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_net_banking").toString()));
                            collectionNetBankingLayout.setVisibility(View.VISIBLE);
                        } else {
                            collectionNetBankingLayout.setVisibility(View.GONE);
                        }


                        if (vansaleRow.getJSON("config_json").has("old_payment_debit_card") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_debit_card").toString()) > 0) {
                            tvoldDebitCardAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_debit_card").toString()));
                            oldCollectionDebitCardLayout.setVisibility(View.VISIBLE);
                        } else {
                            oldCollectionDebitCardLayout.setVisibility(View.GONE);
                        }

                        if (vansaleRow.getJSON("config_json").has("old_payment_credit_card") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_credit_card").toString()) > 0) {
                            tvoldCreditCardAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_credit_card").toString()));
                            oldCollectionCreditCardLayout.setVisibility(View.VISIBLE);
                        } else {
                            oldCollectionCreditCardLayout.setVisibility(View.GONE);
                        }

                        if (vansaleRow.getJSON("config_json").has("net_banking") && Double.parseDouble(vansaleRow.getJSON("config_json").get("net_banking").toString()) > 0) {
                            tvNetBankingAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("net_banking").toString()));
                            collectionNetBankingLayout.setVisibility(View.VISIBLE);
                        } else {
                            collectionNetBankingLayout.setVisibility(View.GONE);
                        }

                        if (vansaleRow.getJSON("config_json").has("upi") && Double.parseDouble(vansaleRow.getJSON("config_json").get("upi").toString()) > 0) {
                            txvUpiAmt.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("upi").toString()));
                            upi_lyt.setVisibility(View.VISIBLE);
                        } else {
                            upi_lyt.setVisibility(View.GONE);
                        }


                        if (vansaleRow.getJSON("config_json").has("debit_card") && Double.parseDouble(vansaleRow.getJSON("config_json").get("debit_card").toString()) > 0) {
                            tvDebitCardAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("debit_card").toString()));
                            collectionDebitCardLayout.setVisibility(View.VISIBLE);
                        } else {
                            collectionDebitCardLayout.setVisibility(View.GONE);
                        }


                        if (vansaleRow.getJSON("config_json").has("credit_card") && Double.parseDouble(vansaleRow.getJSON("config_json").get("credit_card").toString()) > 0) {
                            tvCreditCardAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("credit_card").toString()));
                            collectionCreditCardLayout.setVisibility(View.VISIBLE);
                        } else {
                            collectionCreditCardLayout.setVisibility(View.GONE);
                        }


                        if (vansaleRow.getJSON("config_json").has("old_payment_upi") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_upi").toString()) > 0) {
                            txvOldPaymentUpiAmt.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_upi").toString()));
                            old_payment_upi_lyt.setVisibility(View.VISIBLE);
                        } else {
                            old_payment_upi_lyt.setVisibility(View.GONE);
                        }

                        if (vansaleRow.getJSON("config_json").has("outstanding") && Double.parseDouble(vansaleRow.getJSON("config_json").get("outstanding").toString()) > 0) {
                            tvTotalOutstandingAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("outstanding").toString()));
                        }


                        if (vansaleRow.getJSON("config_json").has("amt_reconciled") && Double.parseDouble(vansaleRow.getJSON("config_json").get("amt_reconciled").toString()) > 0) {
                            tvTotalReconcileAmt.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("amt_reconciled").toString()));
                            reconcile_amount_lyt.setVisibility(View.VISIBLE);
                        }
                    }


                }
            }


                // Closes the payment part of the summary text, which also runs when the payment
                // feature is off.
                productData.append("-----------------------------------------------------------\n");
                //Generate Products Status

                // Get the distributor territories and create a comma-separated list of their ids
                territory_ids="";
                // Territory ids are joined with ", ". For example, ids 3 and 7 give "3, 7", and no
                // territories give an empty string.
                int io=0;
                List<SpinnerObject> dist_territories = ResTerritoryDB.getDistributorTerritories(getActivity(), vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID());
                for(SpinnerObject territory : dist_territories){
                    if(io==0)
                        territory_ids = territory_ids+territory.getId();
                    else
                        territory_ids = territory_ids+", "+territory.getId();
                    io++;
                }

                if (ModulesConfig.IsInstalled("module_expensetracker", context)) {
                    List<OEDataRow> expnses = new ArrayList<OEDataRow>();

                    try {
                        // Expenses are the current user's within the working period. A row without
                        // a name shows "Undefined", and one without an amount shows 0.
                        List<OEDataRow> expenseRows = new SaleExpenseDB(mContext).selectRaw("strftime('%Y-%m-%d %H:%M:%S',expense_date)" + " >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',expense_date)  <= '" + serverEndTime + "' and salesman_id = " + OEUser.current(mContext).getUserId());

                        for (OEDataRow sRoww : expenseRows) {
                            OEDataRow rtr = new OEDataRow();

                            if (sRoww.hasField("name"))
                                rtr.put("name", sRoww.getString("name"));
                            else
                                rtr.put("name", "Undefined");

                            if (sRoww.hasField("amount"))
                                rtr.put("total", sRoww.getDouble("amount"));
                            else
                                rtr.put("total", 0);

                            expnses.add(rtr);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (ModulesConfig.IsInstalled("feature_auto_generate_expense", mContext) && !eodMarked) {
                        ExpenseMasterDB expenseMasterDB = new ExpenseMasterDB(mContext);
                        expenseMasterRows = expenseMasterDB.selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and strftime('%Y-%m-%d',expense_date) = '" + vansaleScheduleDate + "'");
                    }

                    if (expnses.size() > 0) {

                        expenseLyt.setVisibility(View.VISIBLE);

                        ExpenseAdapter adapter = new ExpenseAdapter(getActivity(), expnses);
                        expenseList.setAdapter(adapter);
                        expenseList.setNestedScrollingEnabled(false);

                        adapter.notifyDataSetChanged();
                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                        expenseList.setLayoutManager(mLayoutManager);
                    } else {
                        expenseLyt.setVisibility(View.GONE);
                    }
                } else {
                    expenseLyt.setVisibility(View.GONE);
                }

                // With no products, the card is hidden and loading stops. The loader and product
                // totals are left as they were.
                products_list = selectTerritoryProductInSequence(false);
                if (products_list.size() > 0) {
                    productDetailCard.setVisibility(View.VISIBLE);
                } else {
                    productDetailCard.setVisibility(View.GONE);
                    return;
                }


                layoutLoader.setVisibility(View.GONE);
                rvProductList.setVisibility(View.VISIBLE);
                layoutTotal.setVisibility(View.VISIBLE);


                // totalSample, totalDeviation, totalPromo, totalReusable, totalReturn and
                // totalComputedClosing are not reset at the top. They are Integer, so each must be
                // non-null after selectTerritoryProductInSequence, or unboxing throws.
                boolean isSample = false;
                if (totalSample > 0) {
                    sample_heading_lyt.setVisibility(View.VISIBLE);
                    total_sample_lyt.setVisibility(View.VISIBLE);
                    isSample = true;
                } else {
                    sample_heading_lyt.setVisibility(View.GONE);
                    total_sample_lyt.setVisibility(View.GONE);
                }

                boolean isDeviation = false;
                // Deviation columns show for any non-zero total, negative included. Sample columns
                // show only for a positive total.
                if (totalDeviation != 0) {
                    deviation_heading_lyt.setVisibility(View.VISIBLE);
                    total_deviation_lyt.setVisibility(View.VISIBLE);
                    isDeviation = true;
                } else {
                    deviation_heading_lyt.setVisibility(View.GONE);
                    total_deviation_lyt.setVisibility(View.GONE);
                }

                tvTotalPromo.setText(totalPromo + "");

                // The last argument is true only while the state is neither complete nor settled.
                vanSaleProductAdapter = new VanSaleProductAdapter(context, products_list, isSample, isDeviation, !vansaleRow.getString("state").equalsIgnoreCase("complete") && !vansaleRow.getString("state").equalsIgnoreCase("settled"));
                rvProductList.setAdapter(vanSaleProductAdapter);
                rvProductList.setNestedScrollingEnabled(false);
                vanSaleProductAdapter.notifyDataSetChanged();
                mProductsLinearLayoutManager = new LinearLayoutManager(context);
                rvProductList.setLayoutManager(mProductsLinearLayoutManager);

                tvTotalOrdered.setText(Integer.toString(totalOrdered));
                // While the EOD is still open, a difference between the computed and recorded
                // closing totals shows in red as "computed / recorded". After complete or settled,
                // only the recorded total shows. Both Integer values must be non-null here.
                if (!vansaleRow.getString("state").equalsIgnoreCase("complete") && !vansaleRow.getString("state").equalsIgnoreCase("settled") && !totalClosing.equals(totalComputedClosing)){
                    tvTotalClosing.setTextColor(Color.RED);
                    tvTotalClosing.setText(totalComputedClosing+" / "+totalClosing);
                }
                else {
                    tvTotalClosing.setText(Integer.toString(totalClosing));
                    tvTotalClosing.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                }
                tvTotalReusable.setText(Integer.toString(totalReusable));
                tvTotalSample.setText(Integer.toString(totalSample));
                tvTotalDeviation.setText(Integer.toString(totalDeviation));
                tvTotalReturn.setText(Integer.toString(totalReturn));
                tvTotalLoadIn.setText(Integer.toString(totalLoadIn));
                tvTotalOpening.setText(Integer.toString(totalOpening));
                tvTotalDamage.setText(Integer.toString(totalDamaged));

            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Clears checkVansale first, so one request triggers at most one check, even if the check
     * throws or LoadData runs again. A sync runs only for a saved, non-draft van sale that has no
     * local van stock rows yet.
     */
    private void CheckVansaleSync() {
        checkVansale = false;
        if (vansale_id > 0 && vansaleRow.hasField("state") && !vansaleRow.getString("state").equalsIgnoreCase("draft")) {
            try {

                List<OEDataRow> vanStock = new VanStockDB(mContext).selectRaw("vansale_id=" + vansale_id);
                if (vanStock != null && vanStock.size() > 0) {
                    return;
                }


                syncBeforeEod(false, "", null);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }


}
