package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import in.renroza.base.orm.OEDataRow;
import java.util.List;

/**
 * Fragment that inflates van_sale_eod, binds its views, sets fonts and feature-driven visibility,
 * loads data, and wires the share, EOD and return-stock actions along with its own back handling.
 */
public class VanSaleEOD extends BaseFragment {
    LinearLayout schedule_lyt;
    TextView tvSalesman, tvDate, tvDay, tvCollection, tvBalance, tvBalanceAmount, tvCheque, tvChequeAmount, tvTotal, tvTotalAmount,
            tvOutstanding, tvTotalOutstanding, tvTotalOutstandingAmount, tvExpences, tvMonthPerf;
    ListView beatplan_list;
    private ImageView syncIndicator;
    LinearLayout collectionChequeLayout, collectionNetBankingLayout, collectionDebitCardLayout, collectionCreditCardLayout,
            oldCollectionNetBankingLayout, oldCollectionDebitCardLayout, oldCollectionCreditCardLayout;
    RoundCornerProgressBar progressSecondaySales;
    CheckBox chk_update_stock, return_stock_to_dc;
    private LinearLayout approved_lyt;
    LinearLayout monthPerformanceLtyt;
    TextView indicator, eodTitle, tvApproval, txvApprovedBy, tvApprovedBy, txvApprovedDate, tvApprovedDate, txvApproverCmt, tvApproverCmt, tvUserCmt, tvAttendance,
            tvDebitCard, tvDebitCardAmount, tvCreditCard, tvCreditCardAmount,
            tvNetBanking, tvNetBankingAmount;
    ImageView eodIcon;
    Button returnStock, returnStockToDC;
    TextView tvPayableAmt, tvTotalPayableAmt, tvReconcileAmt, tvTotalReconcileAmt, tvReturnAmt, tvTotalReturnAmt;
    TextView tvoldCreditCard, tvoldCreditCardAmount, tvoldNetBanking, tvoldNetBankingAmount, tvoldDebitCard, tvoldDebitCardAmount;
    TextView tvUpiAmt;
    TextView txvMonthPerformance, txvSecondaySalesTarget, txvSecondaySalesPerformance;
    TextView tvSecondaySalesPerformance, tvSecondaySalesTarget, tvTotalSample, tvTotalLoadIn, tvTotalReturn, tvReturn, tvTotalReusable, tvReusable, tvSample;
    TextView txvEndTime, tvStartTime, tvEndTime, tvWorkedHours;
    LinearLayout reconcile_amount_lyt, return_amount_lyt, outstandingLyt, layoutTotal, total_return_lyt, return_heading_lyt, reusable_heading_lyt, total_reusable_lyt, sample_heading_lyt, total_sample_lyt, deviation_heading_lyt, total_deviation_lyt, total_promo_lyt, paymentLyt, expenseLyt;
    TextView tvTotalDeviation, tvTotalPromo, tvGrandTotal, tvPending, tvOrdered, tvTotalOrdered, tvProductName, tvCash, tvCashAmount, tvTotalDamage;
    TextView tvOldPaymentChequeAmt, tvOldPaymentUpiAmt, tvOldPaymentAmt;
    LinearLayout old_payment_lyt, old_payment_cheque_lyt, old_payment_upi_lyt;
    TextView txvOldPaymentAmtCash, txvOldPaymentUpiAmt, txvOldPaymentChequeAmt;
    TextView tvTotalOpening, tvTotalClosing;
    LinearLayout layoutLoader;
    TextView tvtravelDistance, tvtravelTime;

    private LinearLayout productDetailCard;
    LinearLayout travelledDistanceLyt,
            distanceSuggestionLyt;
    RecyclerView rvProductList, expenseList, rvVanAssetList;
    TextView tvTotalAssetOpening, tvAssetTotalClosing;
    View mView;
    List<OEDataRow> scheduleList;
    Context context;
    RelativeLayout eodShare, layoutEOD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Turns on and builds the drawing cache for the whole inflated hierarchy, so a bitmap of
        // it can be read back from mView.
        mView = inflater.inflate(R.layout.van_sale_eod, container, false);
        mView.setDrawingCacheEnabled(true);
        mView.buildDrawingCache(true);

        // context is the host activity. The cheque row check below uses it, while the other
        // feature checks here use mContext.
        context = getActivity();
        tvSalesman = (TextView) mView.findViewById(R.id.tvSalesman);
        tvDate = (TextView) mView.findViewById(R.id.tvDate);
        tvDay = (TextView) mView.findViewById(R.id.tvDay);
        tvCollection = (TextView) mView.findViewById(R.id.tvCollection);
        tvBalance = (TextView) mView.findViewById(R.id.tvBalance);
        tvBalanceAmount = (TextView) mView.findViewById(R.id.tvBalanceAmount);
        tvCheque = (TextView) mView.findViewById(R.id.tvCheque);
        tvChequeAmount = (TextView) mView.findViewById(R.id.tvChequeAmount);
        tvTotal = (TextView) mView.findViewById(R.id.tvTotal);
        tvTotalAmount = (TextView) mView.findViewById(R.id.tvTotalAmount);
        tvOutstanding = (TextView) mView.findViewById(R.id.tvOutstanding);
        tvTotalOutstanding = (TextView) mView.findViewById(R.id.tvTotalOutstanding);
        tvTotalOutstandingAmount = (TextView) mView.findViewById(R.id.tvTotalOutstandingAmount);
        tvExpences = (TextView) mView.findViewById(R.id.tvExpences);
        eodShare = mView.findViewById(R.id.eodShare);


        tvProductName = (TextView) mView.findViewById(R.id.tvProductName);
        tvOrdered = (TextView) mView.findViewById(R.id.tvOrdered);
        tvReturn = (TextView) mView.findViewById(R.id.tvReturn);
        tvPending = (TextView) mView.findViewById(R.id.tvPending);
        tvGrandTotal = (TextView) mView.findViewById(R.id.tvGrandTotal);
        tvTotalOrdered = (TextView) mView.findViewById(R.id.tvTotalOrdered);
        tvTotalLoadIn = (TextView) mView.findViewById(R.id.tvTotalLoadIn);
        tvTotalClosing = (TextView) mView.findViewById(R.id.tvTotalClosing);
        tvTotalReusable = (TextView) mView.findViewById(R.id.tvTotalReusable);
        tvTotalSample = (TextView) mView.findViewById(R.id.tvTotalSample);
        tvTotalDeviation = (TextView) mView.findViewById(R.id.tvTotalDeviation);
        tvTotalPromo = (TextView) mView.findViewById(R.id.tvTotalPromo);
        total_reusable_lyt = (LinearLayout) mView.findViewById(R.id.total_reusable_lyt);
        total_promo_lyt = (LinearLayout) mView.findViewById(R.id.total_promo_lyt);
        total_sample_lyt = (LinearLayout) mView.findViewById(R.id.total_sample_lyt);
        total_deviation_lyt = (LinearLayout) mView.findViewById(R.id.total_deviation_lyt);
        tvReusable = (TextView) mView.findViewById(R.id.tvReusable);
        tvSample = (TextView) mView.findViewById(R.id.tvSample);
        reusable_heading_lyt = (LinearLayout) mView.findViewById(R.id.reusable_heading_lyt);
        sample_heading_lyt = (LinearLayout) mView.findViewById(R.id.sample_heading_lyt);
        deviation_heading_lyt = (LinearLayout) mView.findViewById(R.id.deviation_heading_lyt);
        tvTotalReturn = (TextView) mView.findViewById(R.id.tvTotalReturn);
        total_return_lyt = (LinearLayout) mView.findViewById(R.id.total_return_lyt);
        tvReturn = (TextView) mView.findViewById(R.id.tvReturn);
        return_heading_lyt = (LinearLayout) mView.findViewById(R.id.return_heading_lyt);
        layoutEOD = (RelativeLayout) mView.findViewById(R.id.layoutEOD);
        rvProductList = (RecyclerView) mView.findViewById(R.id.rvProductList);
        layoutLoader = (LinearLayout) mView.findViewById(R.id.layoutLoader);
        layoutTotal = (LinearLayout) mView.findViewById(R.id.layoutTotal);
        tvTotalDamage = (TextView) mView.findViewById(R.id.tvTotalDamaged);

        tvTotalOpening = (TextView) mView.findViewById(R.id.tvTotalOpening);


        expenseList = (RecyclerView) mView.findViewById(R.id.expense_list);
        expenseLyt = (LinearLayout) mView.findViewById(R.id.expense_lyt);
        tvCash = (TextView) mView.findViewById(R.id.tvCash);
        tvCashAmount = (TextView) mView.findViewById(R.id.tvCashAmount);
        paymentLyt = (LinearLayout) mView.findViewById(R.id.payment_lyt);
        reconcile_amount_lyt = (LinearLayout) mView.findViewById(R.id.reconcile_amount_lyt);
        outstandingLyt = (LinearLayout) mView.findViewById(R.id.outstanding_lyt);
        productDetailCard = (LinearLayout) mView.findViewById(R.id.product_detail_card);
        eodIcon = (ImageView) mView.findViewById(R.id.eod_icon);
        eodTitle = (TextView) mView.findViewById(R.id.eod_title);
        indicator = (TextView) mView.findViewById(R.id.indicator);
        unscheduledLyt = (LinearLayout) mView.findViewById(R.id.unscheduled_lyt);
        unscheduledCount = (TextView) mView.findViewById(R.id.unscheduled_count);
        unscheduledOrderText = (TextView) mView.findViewById(R.id.unscheduledOrderText);
        // The configured label gets " :" appended so it reads as a caption in front of
        // unscheduled_count.
        unscheduledOrderText.setText(LabelConfigModel.SecondaryUnscheduledOrder + " :");


        tvTotalPayableAmt = (TextView) mView.findViewById(R.id.tvTotalPayableAmt);
        tvPayableAmt = (TextView) mView.findViewById(R.id.tvPayableAmt);

        tvApproval = (TextView) mView.findViewById(R.id.tvApproval);
        txvApprovedBy = (TextView) mView.findViewById(R.id.txvApprovedBy);
        tvApprovedBy = (TextView) mView.findViewById(R.id.tvApprovedBy);
        txvApprovedDate = (TextView) mView.findViewById(R.id.txvApprovedDate);
        tvApprovedDate = (TextView) mView.findViewById(R.id.tvApprovedDate);
        txvApproverCmt = (TextView) mView.findViewById(R.id.txvApproverCmt);
        tvApproverCmt = (TextView) mView.findViewById(R.id.tvApproverCmt);
        txvUserCmt = (TextView) mView.findViewById(R.id.txvUserCmt);
        tvUserCmt = (TextView) mView.findViewById(R.id.tvUserCmt);
        approved_lyt = (LinearLayout) mView.findViewById(R.id.approved_lyt);
        chk_update_stock = (CheckBox) mView.findViewById(R.id.chk_update_stock);
        returnStock = mView.findViewById(R.id.returnStock);
        schedule_lyt = (LinearLayout) mView.findViewById(R.id.schedule_lyt);
        monthPerformanceLtyt = (LinearLayout) mView.findViewById(R.id.month_performance_lyt);
        tvSecondaySalesPerformance = (TextView) mView.findViewById(R.id.tvSecondaySalesPerformance);
        tvSecondaySalesTarget = (TextView) mView.findViewById(R.id.tvSecondaySalesTarget);
        tvMonthPerf = (TextView) mView.findViewById(R.id.tvMonthPerf);
        progressSecondaySales = (RoundCornerProgressBar) mView.findViewById(R.id.progressSecondaySales);
        txvSecondaySalesTarget = (TextView) mView.findViewById(R.id.txvSecondaySalesTarget);
        txvSecondaySalesPerformance = (TextView) mView.findViewById(R.id.txvSecondaySalesPerformance);
        txvmonthTarget = (TextView) mView.findViewById(R.id.txvmonthTarget);
        txvMonthPerformance = (TextView) mView.findViewById(R.id.txvMonthPerformance);
        tvOldPaymentAmt = (TextView) mView.findViewById(R.id.tvOldPaymentAmt);
        tvOldPaymentUpiAmt = (TextView) mView.findViewById(R.id.tvOldPaymentUpiAmt);
        tvOldPaymentChequeAmt = (TextView) mView.findViewById(R.id.tvOldPaymentChequeAmt);
        txvOldPaymentAmtCash = (TextView) mView.findViewById(R.id.txvOldPaymentAmtCash);
        txvOldPaymentUpiAmt = (TextView) mView.findViewById(R.id.txvOldPaymentUpiAmt);
        txvOldPaymentChequeAmt = (TextView) mView.findViewById(R.id.txvOldPaymentChequeAmt);
        old_payment_lyt = (LinearLayout) mView.findViewById(R.id.old_payment_lyt);
        old_payment_cheque_lyt = (LinearLayout) mView.findViewById(R.id.old_payment_cheque_lyt);
        old_payment_upi_lyt = (LinearLayout) mView.findViewById(R.id.old_payment_upi_lyt);
        syncIndicator = (ImageView) mView.findViewById(R.id.syncIndicator);
        collectionChequeLayout = (LinearLayout) mView.findViewById(R.id.collectionChequeLayout);
        tvAttendance = (TextView) mView.findViewById(R.id.tvAttendance);
        tvWorkedHours = (TextView) mView.findViewById(R.id.tvWorkedHours);
        tvEndTime = (TextView) mView.findViewById(R.id.tvEndTime);
        tvStartTime = (TextView) mView.findViewById(R.id.tvStartTime);
        txvWorkedHours = (TextView) mView.findViewById(R.id.txvWorkedHours);
        txvEndTime = (TextView) mView.findViewById(R.id.txvEndTime);
        txvStartTime = (TextView) mView.findViewById(R.id.txvStartTime);

        return_amount_lyt = (LinearLayout) mView.findViewById(R.id.return_amount_lyt);
        tvReturnAmt = (TextView) mView.findViewById(R.id.tvReturnAmt);
        tvTotalReturnAmt = (TextView) mView.findViewById(R.id.tvTotalReturnAmt);
        tvReconcileAmt = (TextView) mView.findViewById(R.id.tvReconcileAmt);
        tvTotalReconcileAmt = (TextView) mView.findViewById(R.id.tvTotalReconcileAmt);
        beatplan_list = (ListView) mView.findViewById(R.id.beatplan_list);
        van_asset_detail_card = (LinearLayout) mView.findViewById(R.id.van_asset_detail_card);
        rvVanAssetList = (RecyclerView) mView.findViewById(R.id.rvVanAssetList);
        tvTotalAssetOpening = (TextView) mView.findViewById(R.id.tvTotalAssetOpening);
        tvAssetTotalClosing = (TextView) mView.findViewById(R.id.tvAssetTotalClosing);
        collectionNetBankingLayout = (LinearLayout) mView.findViewById(R.id.collectionNetBankingLayout);
        tvNetBanking = (TextView) mView.findViewById(R.id.tvNetBanking);
        tvNetBankingAmount = (TextView) mView.findViewById(R.id.tvNetBankingAmount);

        upi_lyt = (LinearLayout) mView.findViewById(R.id.upi_lyt);
        tvUpiAmt = (TextView) mView.findViewById(R.id.tvUpiAmt);
        txvUpiAmt = (TextView) mView.findViewById(R.id.txvUpiAmt);

        collectionDebitCardLayout = (LinearLayout) mView.findViewById(R.id.collectionDebitCardLayout);
        tvDebitCard = (TextView) mView.findViewById(R.id.tvDebitCard);
        tvDebitCardAmount = (TextView) mView.findViewById(R.id.tvDebitCardAmount);

        collectionCreditCardLayout = (LinearLayout) mView.findViewById(R.id.collectionCreditCardLayout);
        tvCreditCard = (TextView) mView.findViewById(R.id.tvCreditCard);
        tvCreditCardAmount = (TextView) mView.findViewById(R.id.tvCreditCardAmount);

        oldCollectionNetBankingLayout = (LinearLayout) mView.findViewById(R.id.oldCollectionNetBankingLayout);
        tvoldNetBanking = (TextView) mView.findViewById(R.id.tvoldNetBanking);
        tvoldNetBankingAmount = (TextView) mView.findViewById(R.id.tvoldNetBankingAmount);

        oldCollectionDebitCardLayout = (LinearLayout) mView.findViewById(R.id.oldCollectionDebitCardLayout);
        tvoldDebitCard = (TextView) mView.findViewById(R.id.tvoldDebitCard);
        tvoldDebitCardAmount = (TextView) mView.findViewById(R.id.tvoldDebitCardAmount);

        oldCollectionCreditCardLayout = (LinearLayout) mView.findViewById(R.id.oldCollectionCreditCardLayout);
        tvoldCreditCard = (TextView) mView.findViewById(R.id.tvoldCreditCard);
        tvoldCreditCardAmount = (TextView) mView.findViewById(R.id.tvoldCreditCardAmount);

        travelledDistanceLyt = (LinearLayout) mView.findViewById(R.id.travelledDistanceLyt);
        distanceSuggestionLyt = (LinearLayout) mView.findViewById(R.id.distanceSuggestionLyt);

        tvtravelDistance = (TextView) mView.findViewById(R.id.tvtravelDistance);
        txvtravelDistance = (TextView) mView.findViewById(R.id.txvtravelDistance);

        tvtravelTime = (TextView) mView.findViewById(R.id.tvtravelTime);
        txvtravelTime = (TextView) mView.findViewById(R.id.txvtravelTime);

        return_stock_to_dc = (CheckBox) mView.findViewById(R.id.return_stock_to_dc);
        returnStockToDC = mView.findViewById(R.id.returnStockToDC);

        // Sets the starting state: loader shown, product list and totals hidden, reconcile and
        // return amount rows hidden. These lines run before LoadData(), so any visibility set
        // during loading takes precedence.
        reconcile_amount_lyt.setVisibility(View.GONE);
        return_amount_lyt.setVisibility(View.GONE);
        layoutLoader.setVisibility(View.VISIBLE);
        rvProductList.setVisibility(View.GONE);
        layoutTotal.setVisibility(View.GONE);

        // createFromAsset throws a RuntimeException when the file is not among the app assets, so
        // these paths must match fonts shipped under assets/fonts.
        Typeface semiboldCondensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface boldCondensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        // The heading text comes from LabelConfigModel rather than a fixed string, so it follows
        // the configured label.
        tvOrdered.setText(LabelConfigModel.VansaleCarryOver);

        // The simple retailer UI drops this heading and its load-in total.
        if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext)) {

            tvOrdered.setVisibility(View.GONE);
            tvTotalLoadIn.setVisibility(View.GONE);
        }
        tvSalesman.
                setTypeface(semiboldCondensed);
        tvDate.setTypeface(semiboldCondensed);
        tvDay.setTypeface(semiboldCondensed);
        tvCollection.setTypeface(boldCondensed);
        tvAttendance.setTypeface(boldCondensed);
        tvWorkedHours.setTypeface(semiboldCondensed);
        tvEndTime.setTypeface(semiboldCondensed);
        tvStartTime.setTypeface(semiboldCondensed);
        txvEndTime.setTypeface(semiboldCondensed);
        txvStartTime.setTypeface(semiboldCondensed);
        tvBalance.setTypeface(semiboldCondensed);
        tvBalanceAmount.setTypeface(semiboldCondensed);
        tvCheque.setTypeface(semiboldCondensed);
        tvChequeAmount.setTypeface(semiboldCondensed);
        tvTotal.setTypeface(semiboldCondensed);
        tvTotalAmount.setTypeface(semiboldCondensed);
        tvOutstanding.setTypeface(boldCondensed);
        tvTotalOutstanding.setTypeface(semiboldCondensed);
        tvTotalOutstandingAmount.setTypeface(semiboldCondensed);
        tvExpences.setTypeface(boldCondensed);
        tvPayableAmt.setTypeface(semiboldCondensed);
        tvReturnAmt.setTypeface(semiboldCondensed);
        tvOldPaymentAmt.setTypeface(semiboldCondensed);
        tvOldPaymentUpiAmt.setTypeface(semiboldCondensed);
        tvOldPaymentChequeAmt.setTypeface(semiboldCondensed);
        tvReconcileAmt.setTypeface(semiboldCondensed);
        tvProductName.setTypeface(boldCondensed);
        tvOrdered.setTypeface(boldCondensed);
        tvReturn.setTypeface(boldCondensed);
        tvPending.setTypeface(boldCondensed);
        tvGrandTotal.setTypeface(boldCondensed);
        tvTotalOrdered.setTypeface(boldCondensed);
        tvTotalOpening.setTypeface(boldCondensed);
        tvTotalClosing.setTypeface(boldCondensed);
        tvTotalPayableAmt.setTypeface(semiboldCondensed);
        tvTotalReturnAmt.setTypeface(semiboldCondensed);
        txvOldPaymentAmtCash.setTypeface(semiboldCondensed);
        txvOldPaymentUpiAmt.setTypeface(semiboldCondensed);
        txvOldPaymentChequeAmt.setTypeface(semiboldCondensed);
        tvTotalDamage.setTypeface(boldCondensed);
        tvCash.setTypeface(semiboldCondensed);
        tvCashAmount.setTypeface(semiboldCondensed);

        tvTotalLoadIn.setTypeface(boldCondensed);
        tvTotalReusable.setTypeface(boldCondensed);
        tvTotalSample.setTypeface(boldCondensed);
        tvTotalDeviation.setTypeface(boldCondensed);
        tvReusable.setTypeface(boldCondensed);
        tvSample.setTypeface(boldCondensed);

        tvTotalReturn.setTypeface(boldCondensed);
        tvReturn.setTypeface(boldCondensed);
        tvApproval.setTypeface(semiboldCondensed);
        txvApprovedBy.setTypeface(semiboldCondensed);
        tvApprovedBy.setTypeface(semiboldCondensed);
        txvApprovedDate.setTypeface(semiboldCondensed);
        tvApprovedDate.setTypeface(semiboldCondensed);
        txvApproverCmt.setTypeface(semiboldCondensed);
        tvApproverCmt.setTypeface(semiboldCondensed);
        txvUserCmt.setTypeface(semiboldCondensed);
        tvUserCmt.setTypeface(semiboldCondensed);

        tvSecondaySalesPerformance.setTypeface(boldCondensed);
        tvSecondaySalesTarget.setTypeface(boldCondensed);
        txvSecondaySalesTarget.setTypeface(semiboldCondensed);
        tvMonthPerf.setTypeface(boldCondensed);
        txvSecondaySalesPerformance.setTypeface(semiboldCondensed);
        txvmonthTarget.setTypeface(semiboldCondensed);
        txvMonthPerformance.setTypeface(boldCondensed);

        tvNetBanking.setTypeface(semiboldCondensed);
        tvNetBankingAmount.setTypeface(semiboldCondensed);

        tvUpiAmt.setTypeface(semiboldCondensed);
        txvUpiAmt.setTypeface(semiboldCondensed);


        tvDebitCard.setTypeface(semiboldCondensed);
        tvDebitCardAmount.setTypeface(semiboldCondensed);

        tvCreditCard.setTypeface(semiboldCondensed);
        tvCreditCardAmount.setTypeface(semiboldCondensed);

        // The reusable heading and total show when either reuse feature is installed. Both
        // features must be absent for them to be hidden.
        if (ModulesConfig.IsInstalled("feature_return_reuse", mContext) || ModulesConfig.IsInstalled("feature_replace_reuse", mContext)) {
            reusable_heading_lyt.setVisibility(View.VISIBLE);
            total_reusable_lyt.setVisibility(View.VISIBLE);
        } else {
            reusable_heading_lyt.setVisibility(View.GONE);
            total_reusable_lyt.setVisibility(View.GONE);
        }
        // The return heading and its total are shown or hidden together, so the column and its
        // total always match.
        if (ModulesConfig.IsInstalled("feature_productreturn", mContext)) {
            return_heading_lyt.setVisibility(View.VISIBLE);
            total_return_lyt.setVisibility(View.VISIBLE);
        } else {
            return_heading_lyt.setVisibility(View.GONE);
            total_return_lyt.setVisibility(View.GONE);
        }

        // Shown unconditionally, unlike the optional sections toggled above.
        unscheduledLyt.setVisibility(View.VISIBLE);
        // This runs before the return stock checks below, which read eodMarked and vansaleRow.
        // Moving it after them would make those checks see whatever the fields held before
        // loading.
        LoadData();
        eodShare.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                showDetailsPopup(getActivity());
            }
        });


        // The cheque collection row is hidden for the simple retailer UI. Nothing here makes it
        // visible again.
        if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
            collectionChequeLayout.setVisibility(View.GONE);

        }


        // The return stock button is offered only when feature_partial_return_stock is installed
        // and eodMarked is false. Otherwise it is hidden.
        if (ModulesConfig.IsInstalled("feature_partial_return_stock", mContext) && eodMarked == false) {
            returnStock.setVisibility(View.VISIBLE);
            returnStock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReturnStockPopup();
                }
            });
        } else {
            returnStock.setVisibility(View.GONE);
        }

        // This runs after the feature check, so a completed row hides the button even when the
        // check above showed it. The match ignores case, so "Complete" also hides it. vansaleRow
        // must be non-null here.
        if (vansaleRow.hasField("state") && vansaleRow.getString("state").equalsIgnoreCase("complete")) {
            returnStock.setVisibility(View.GONE);
        }

        // With feature_auto_generate_expense installed, a tap branches on the number of schedule
        // rows. Exactly one row copies its ta, da and sa into the fields before eodClick(). More
        // than one row asks the user to pick through showBeatPickerPopup. Zero rows go straight to
        // eodClick(). scheduleList must be non-null by the time of the tap, because size() is
        // called on it without a guard.
        layoutEOD.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                if (ModulesConfig.IsInstalled("feature_auto_generate_expense", mContext)) {
                    if (scheduleList.size() == 1) {

                        OEDataRow row = scheduleList.get(0);
                        // Each value is copied only when the row has that field. A missing field
                        // leaves the earlier taValue, daValue or saValue in place rather than
                        // resetting it to zero.
                        if (row.hasField("ta"))
                            taValue = row.getDouble("ta");
                        if (row.hasField("da"))
                            daValue = row.getDouble("da");
                        if (row.hasField("sa"))
                            saValue = row.getDouble("sa");
                        eodClick();
                    } else if (scheduleList.size() > 1) {
                        showBeatPickerPopup(scheduleList);
                    } else {
                        eodClick();
                    }
                } else {
                    eodClick();
                }
            }
        });
        // Opts this fragment into options menu callbacks from the host activity.
        setHasOptionsMenu(true);

        SetAdditionalMenuButton();
        // The callback is enabled from the start. On back it first clears itself with
        // setOnBackPressed(null, null) and only then pops the back stack, so the handler does not
        // stay registered after this fragment leaves.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                scope.main().setOnBackPressed(null, null);
                scope.main().getSupportFragmentManager().popBackStack();
                return;

            }
        }, requireActivity());

        return mView;
    }

}
