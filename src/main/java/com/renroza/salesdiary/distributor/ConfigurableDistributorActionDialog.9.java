package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ApplicationActionDB;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that builds the ordered list of distributor action cards, numbers them as steps and
 * shows a completed, incomplete or optional status on each.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {
    ArrayList<Object> mandatoryChecks;
    Context context;
    boolean poCompleted, shelfCompleted, stockCompleted, surveyCompleted, complaintCompleted, assetCompleted, paymentCompleted;
    View primaryOrderCard,invoiceCard, shelfAnalysisCard, complaintsCard, stocksCard, marketIntelligenceCard, meetCard, kycCard, assetTrackingCard, primaryPaymentCard;
    View schemesCard, multiBillSchemesCard, stockAvailCard, stockAuditCard, requestCard;
    TextView primaryOrderStepCount, invoicesStepCount, shelfAnalysisStepCount, complaintsStepCount, stocksStepCount, surveyStepCount,
            kycStepCount, assetStepCount, paymentStepCount, schemeStepCount, requestStepCount;
    TextView multiSchemeStepCount,  stockAvailStepCount, stockAuditStepCount;

    TextView  poStatus, shelfStatus,stockAvailStatus, stockAuditStatus, marketIntelligenceStatus,kycStatus,assetStatus, paymentsStatus, complaintsStatus, stocksStatus;


    LinearLayout primaryOrderDetailLayout, distributorActionSequenceLayout;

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

}
