package com.renroza.salesdiary.retailer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ApplicationActionDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment that lays out the action cards of a retailer visit as one vertical sequence of numbered
 * steps. The order comes from the configured ApplicationActionDB rows, or from a fixed order in
 * code when feature_configurable_retailer_action is not installed.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {


    private OEDataRow retailerRow;
    /**
     * Per-step completion flags. The configurable path reads them to choose between COMPLETED and
     * INCOMPLETE badges, and refreshLayout itself sets paymentCompleted. unscheduled_visit is
     * passed to each consumer survey adapter.
     */
    boolean tasksCompleted, shelfCompleted, stockCompleted, paymentCompleted, planogramCompleted, orderCompleted, activityCompleted, assetCompleted, demoCompleted, complaintCompleted, kycCompleted, marketIntelligenceCompleted, poCompleted, tertiaryOrderCompleted, retailStockAuditCompleted, retailAuditCompleted, unscheduled_visit;
    /**
     * zero_sales is passed to the questionnaire query, and allowActivity to each consumer survey
     * adapter. isCheckedIn decides whether an automatic check-in is requested.
     */
    private boolean allowActivity, zero_sales, isCheckedIn;
    /**
     * Each card is added to retailerActionSequenceLayout at most once per refresh. addView needs
     * the card to have no parent at that moment.
     */
    private View meetCard, ordersCard, stocksCard, shelfAnalysisCard, stockAvailCard, assetTrackingCard, complaintsCard, planogramCard, demoAssetCard, btlActivityCard, schemesCard, tasksCard, paymentsCard, multiBillSchemesCard, rewardsCard, primaryOrderCard, tertiaryOrderCard, kycCard, marketIntelligenceCard, requestCard, invoiceCard, purchaseOrderCard,stockAuditCard;
    /**
     * Status badges. Each is visible only while its mandatory step is incomplete.
     */
    private TextView secOrderStatus, stockAvailStatus, assetStatus, complaintsStatus, activityStatus, demoAssetStatus, shelfStatus, planogramStatus, stockAuditStatus
            , stockStatus, marketIntelligenceStatus, marketKycStatus, poStatus, paymentsStatus, tertiaryStatus, taskStatus;
    /**
     * islandmark selects the landmark set of actions and hides most non-landmark cards.
     * isVirtualCall selects which virtual_call values make an action mandatory.
     */
    boolean islandmark, isVirtualCall, skipCheckIn, allowPurchaseOrder,traxOutlet;
    /**
     * These visit identifiers are passed to the questionnaire query and to each consumer survey
     * adapter.
     */
    int retailer_id, beatscheduleid, beatplanid, territory_id;

    /**
     * The order of this layout's children is the order the steps are shown in.
     */
    LinearLayout retailerActionSequenceLayout;
    /**
     * Holds the rows loaded for the current refresh, each carrying the mandatory flag computed for
     * this visit.
     */
    List<OEDataRow> retailerActions;
    /**
     * Step labels, set to "Step n" for each card as it is placed.
     */
    TextView tasksStepCount, shelfStepCount, requestStepCount, schemeStepCount, multiSchemeStepCount, planogramStepCount, purOrdStepCount, assetStepCount, paymentStepCount, activityStepCount, demoAssetStepCount, complaintsStepCount, stockAvailStepCount
            , stockStepCount, rewardsStepCount, kycStepCount, invoicesStepCount, stockAuditStepCount, marketIntelligenceStepCount, tertiaryOrderStepCount, secOrderStepCount, poStepCount;
    /**
     * Detail sections that are made visible only when their card is placed.
     */
    private LinearLayout orderDetailLayout, purchaseOrderDetailLayout;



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

}
