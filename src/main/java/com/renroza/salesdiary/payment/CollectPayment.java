/*
 * Lets a user collect money against a retailer's or distributor's delivered, not fully paid orders
 * and records it as local payment rows. On view creation the argument bundle picks the flow (type
 * S for a retailer, anything else for a distributor), and each open order is loaded with its
 * payable balance into a selectable list, all ticked, with their total in the amount box. OK
 * checks the amount against the ticked orders. Depending on installed modules it may then open a
 * credit-note popup and a cash/cheque popup. The matching collect method splits the amount across
 * orders, writes payment and order-status rows, and runs a sync that refreshes the balance and
 * leaves the screen. The static mode flags and cheque image are shared between the popups and the
 * final write, and are reset on each view creation.
 */
package com.renroza.salesdiary.payment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.deliveryplan.DelivaryPlan;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderPaymentDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Fragment whose fields carry the loaded order rows, the selection captured when OK is pressed,
 * and the chosen payment mode from the nested popups through to the collect methods.
 */
public class CollectPayment extends BaseFragment {

    View mView;
    /**
     * Static, so the mode chosen in the selection popup's listeners is still there when that
     * popup's OK builds the payment values.
     */
    static boolean isCheque = false;
    static boolean isOnlinePay = false;
    /**
     * Last query result from the initial load or a select/clear toggle; its rows gain pay_now and
     * payable_amount keys in place.
     */
    List<OEDataRow> orderRows = null;

    private int retailer_id, distributor_id;
    Bundle bundle;
    CollectOutstandingAdapter collectOutstandingAdapter;

    /**
     * Steers the select-all checkbox listener: false makes the next change deselect every order,
     * true makes it select them all; it is flipped at the end of each listener call.
     */
    boolean clearAll = false;
    /**
     * Rebuilt by checkAnyOrdersSelected on each OK press; both collect methods iterate it, so that
     * check must run before them.
     */
    List<OEDataRow> selectedOrdersPayableRows;
    /**
     * Sum of payable balances from the initial load only; the select-all branch shows this value
     * again rather than recomputing it.
     */
    double payableAmount = 0;
    /**
     * Cropped cheque photo taken from the crop result; static, cleared in onCreateView, and
     * JPEG/Base64 encoded into the payment's datas field.
     */
    private static Bitmap attachedimage = null;

    /**
     * S for the retailer flow, P for the distributor flow; it picks the tables, queries and
     * collect method used.
     */
    String type;
    /**
     * Total payable_amount of the ticked rows, set by checkAnyOrdersSelected and compared with the
     * entered amount after rounding to two places.
     */
    double selectedOrdersPayableAmount = 0;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SaleOrderPaymentDB(context);
    }

    @Override
    protected String setFragmentTitle() {
        return "Collect Payment";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


    /**
     * Builds the screen: resolves the partner from the arguments, loads its open orders into the
     * adapter, and wires the select-all box and both buttons.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        bundle = getArguments();
        // Resets the static cheque image and payment-mode flags so choices from an earlier visit
        // don't carry into this one.
        attachedimage = null;
        isCheque = false;
        isOnlinePay = false;
        // Shown as passed in the arguments; it is not computed from the orders listed below.
        Double outstandingBalance  = bundle.getDouble("outstanding_balance");

        try{
            // Any type other than S, or no type key at all, falls into the distributor branch with
            // type P.
            if(bundle.containsKey("type") && bundle.getString("type").equalsIgnoreCase("S")){
                retailer_id = bundle.getInt("retailer_id");
                retailerRow = new RetailerDB(mContext).select(retailer_id);
                type = "S";
            }else {
                distributor_id = bundle.getInt("distributor_id");
                distributorRow =  new DistributorDB(mContext).select(distributor_id);
                type = "P";
            }
        }catch (Exception  e){
            e.printStackTrace();
        }
        mView = layoutInflater.inflate(R.layout.collect_outstanding_popup, viewGroup, false);

        final EditText edt_payment_amount = (EditText) mView.findViewById(R.id.edt_payment_amount);

        TextView tcbText = mView.findViewById(R.id.tcbString);
        final TextView outstandingAmountText = (TextView) mView.findViewById(R.id.outstandingAmountValue);

        final TextView clearAll_txv = (TextView) mView.findViewById(R.id.clearAll_txv);
        final CheckBox checkAll = (CheckBox) mView.findViewById(R.id.checkAll);


        Button okButton = (Button) mView.findViewById(R.id.okNumButton);
        Button cancelButton = (Button) mView.findViewById(R.id.cancelNumButton);
        // The tcb label is shown only when the third-party closing balance module is installed,
        // the same case in which the refresh after payment reads tcb.
        if (ModulesConfig.IsInstalled("feature_third_party_closing_balance",mContext)) {
            tcbText.setVisibility(View.VISIBLE);
        }else{
            tcbText.setVisibility(View.GONE);
        }

        // Header shows the currency symbol followed by the balance rounded by
        // MathHelper.roundConfig.
        outstandingAmountText.setText(MainActivity.currency_symbol + " " +  MathHelper.roundConfig(String.valueOf(outstandingBalance)));



        try{
            payableAmount = 0;
            // Filled by the load below and then handed to the adapter again through setData.
            final List<OEDataRow> ordersPayableRows = new ArrayList<>();
            RecyclerView ordersListView = (RecyclerView) mView.findViewById(R.id.orders_list);

            collectOutstandingAdapter = new CollectOutstandingAdapter(mContext, ordersPayableRows, edt_payment_amount);
            ordersListView.setAdapter(collectOutstandingAdapter);
            ordersListView.setHasFixedSize(true);
            ordersListView.setNestedScrollingEnabled(false);
            collectOutstandingAdapter.notifyDataSetChanged();
            ordersListView.setLayoutManager(new LinearLayoutManager(mContext));

            // Retailer flow: orders and payments come from the secondary-order tables, and
            // payments of type Cr Used count as already paid.
            if(type.equalsIgnoreCase("S")){
                // Each change reloads every open order from the database instead of flipping the
                // current rows, so pay_now choices made in the list are replaced. Which branch
                // runs depends on clearAll, not on isChecked.
                checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try{
                            List<OEDataRow> filtered_orderRows = new ArrayList<>();
                            // Deselect branch: every row gets pay_now false and the amount box is
                            // set to 0.
                            if (!clearAll) {
                                // Each reload repeats the initial query, so orders marked paid
                                // since then drop out of the list.
                                orderRows = new OrdersDB(mContext).selectRaw("d_status = 'delivered' and state != 'cancel' and p_status != 'paid' and partner_id = " + retailer_id, " ORDER BY date_order asc");
                                for (int i = 0; i < orderRows.size(); i++) {
                                    orderRows.get(i).put("pay_now", false);
                                    double payments = 0;
                                    try {
                                        // Counts Cr entries of type cash or Cr Used, plus cheques
                                        // in any state but rejected; a failed query leaves
                                        // payments at 0 for that order.
                                        List<OEDataRow> paidRows = new SaleOrderPaymentDB(getActivity()).selectRaw("cd = 'Cr' and (payment_type in ('cash','Cr Used') or (payment_type = 'cheque' and state != 'rejected')) and order_id = " + orderRows.get(i).getInt("id"));
                                        for (OEDataRow row : paidRows)
                                            payments = payments + row.getDouble("amount");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    double payed_amount = payments;
                                    double deliveredValue = getDeliveredValue(orderRows.get(i)) - orderRows.get(i).getDouble("scheme_discount");

                                    // Orders with no delivered value, or whose rounded value
                                    // equals what is already paid, are left out of the list.
                                    if (deliveredValue > 0 && MathHelper.round(deliveredValue, 2) - MathHelper.round(payed_amount, 2) != 0){
                                        orderRows.get(i).put("payable_amount", MathHelper.round(deliveredValue, 2) - payed_amount);
                                        filtered_orderRows.add(orderRows.get(i));
                                    }

                                }
                                clearAll_txv.setText("Select All");
                                collectOutstandingAdapter.setData(filtered_orderRows);
                                edt_payment_amount.setText("0");

                            } else {
                                // Select branch: the same reload with pay_now true; the amount box
                                // gets the payableAmount computed at creation.
                                orderRows = new OrdersDB(mContext).selectRaw("d_status = 'delivered' and state != 'cancel' and p_status != 'paid' and partner_id = " + retailer_id, " ORDER BY date_order asc");
                                for (int i = 0; i < orderRows.size(); i++) {
                                    orderRows.get(i).put("pay_now", true);
                                    double payments = 0;
                                    try {
                                        List<OEDataRow> paidRows = new SaleOrderPaymentDB(getActivity()).selectRaw("cd = 'Cr' and (payment_type in ('cash','Cr Used') or (payment_type = 'cheque' and state != 'rejected')) and order_id = " + orderRows.get(i).getInt("id"));
                                        for (OEDataRow row : paidRows)
                                            payments = payments + row.getDouble("amount");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    double payed_amount = payments;
                                    double deliveredValue = getDeliveredValue(orderRows.get(i)) - orderRows.get(i).getDouble("scheme_discount");
                                    if (deliveredValue > 0 && MathHelper.round(deliveredValue, 2) - MathHelper.round(payed_amount, 2) != 0) {

                                        orderRows.get(i).put("payable_amount", MathHelper.round(deliveredValue, 2) - payed_amount);
                                        filtered_orderRows.add(orderRows.get(i));
                                    }
                                }
                                clearAll_txv.setText("Clear All");
                                collectOutstandingAdapter.setData(filtered_orderRows);
                                edt_payment_amount.setText(""+MathHelper.round(payableAmount,2));

                            }
                            // Sets the box to clearAll's current value and then flips clearAll, so
                            // the next change takes the other branch.
                            checkAll.setChecked(clearAll);
                            clearAll = !clearAll;

                        }catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });

                // Initial retailer load: delivered, not cancelled, not fully paid orders of this
                // retailer, oldest first, each ticked for payment.
                orderRows = new OrdersDB(mContext).selectRaw("d_status = 'delivered' and state != 'cancel' and p_status != 'paid' and partner_id = " + retailer_id, " ORDER BY date_order asc");

                for (int i = 0; i < orderRows.size(); i++) {

                    orderRows.get(i).put("pay_now", true);
                    double payments = 0;
                    try {
                        List<OEDataRow> paidRows = new SaleOrderPaymentDB(getActivity()).selectRaw("cd = 'Cr' and (payment_type in ('cash','Cr Used') or (payment_type = 'cheque' and state != 'rejected')) and order_id = " + orderRows.get(i).getInt("id"));
                        for (OEDataRow row : paidRows) {
                            payments = payments + row.getDouble("amount");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    double payed_amount = payments;

                    // This load and the reloads in the checkAll listener subtract scheme_discount
                    // before comparing with payments.
                    double deliveredValue = getDeliveredValue(orderRows.get(i)) - orderRows.get(i).getDouble("scheme_discount");
                    if (deliveredValue > 0 && MathHelper.round(deliveredValue, 2) - MathHelper.round(payed_amount, 2) != 0) {
                        // Both sides are rounded to two places before subtracting. Example:
                        // delivered value 1200.50 less scheme_discount 200.50 gives 1000.00; with
                        // 400.00 already paid, payable_amount is 600.00 and 600.00 is added to
                        // payableAmount.
                        orderRows.get(i).put("payable_amount", Double.parseDouble("" + MathHelper.round(deliveredValue, 2)) - Double.parseDouble("" + MathHelper.round(payed_amount, 2)));
                        ordersPayableRows.add(orderRows.get(i));

                        payableAmount = payableAmount + Double.parseDouble("" + MathHelper.round(deliveredValue, 2)) -
                                Double.parseDouble("" + MathHelper.round(payed_amount, 2));
                    }
                }

            }else{

                // Distributor flow: the same select/deselect toggle over the primary-order tables;
                // payments count cash and non-rejected cheques only, with no Cr Used, and no
                // scheme_discount is subtracted.
                checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try{
                            List<OEDataRow> filtered_orderRows = new ArrayList<>();


                            if (!clearAll) {
                                orderRows = new PrimaryOrdersDB(mContext).selectRaw("d_status = 'delivered' and state != 'cancel' and p_status != 'paid' and partner_id = " + distributor_id, " ORDER BY date_order asc");
                                for (int i = 0; i < orderRows.size(); i++) {
                                    orderRows.get(i).put("pay_now", false);
                                    double payments = 0;
                                    try {
                                        List<OEDataRow> paidRows = new PrimaryOrderPaymentDB(getActivity()).selectRaw("cd = 'Cr' and (payment_type = 'cash' or (payment_type = 'cheque' and state != 'rejected')) and order_id = " + orderRows.get(i).getInt("id"));
                                        for (OEDataRow row : paidRows)
                                            payments = payments + row.getDouble("amount");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    double payed_amount = payments;
                                    double deliveredValue = getPrimaryDeliveredValue(orderRows.get(i));
                                    if (deliveredValue > 0 && MathHelper.round(deliveredValue, 2) - MathHelper.round(payed_amount, 2) != 0) {
                                        orderRows.get(i).put("payable_amount", MathHelper.round(deliveredValue, 2) - payed_amount);
                                        filtered_orderRows.add(orderRows.get(i));
                                    }
                                }
                                clearAll_txv.setText("Select All");
                                collectOutstandingAdapter.setData(filtered_orderRows);
                                edt_payment_amount.setText("0");

                            } else {
                                orderRows = new PrimaryOrdersDB(mContext).selectRaw("d_status = 'delivered' and state != 'cancel' and p_status != 'paid' and partner_id = " + distributor_id, " ORDER BY date_order asc");
                                for (int i = 0; i < orderRows.size(); i++) {
                                    orderRows.get(i).put("pay_now", true);
                                    double payments = 0;
                                    try {
                                        List<OEDataRow> paidRows = new PrimaryOrderPaymentDB(getActivity()).selectRaw("cd = 'Cr' and (payment_type = 'cash' or (payment_type = 'cheque' and state != 'rejected')) and order_id = " + orderRows.get(i).getInt("id"));
                                        for (OEDataRow row : paidRows)
                                            payments = payments + row.getDouble("amount");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    double payed_amount = payments;
                                    double deliveredValue = getPrimaryDeliveredValue( orderRows.get(i));
                                    if (deliveredValue > 0 && MathHelper.round(deliveredValue, 2) - MathHelper.round(payed_amount, 2) != 0){
                                        orderRows.get(i).put("payable_amount", MathHelper.round(deliveredValue, 2) - payed_amount);
                                        filtered_orderRows.add(orderRows.get(i));
                                    }
                                }

                                clearAll_txv.setText("Clear All");
                                collectOutstandingAdapter.setData(filtered_orderRows);
                                edt_payment_amount.setText(""+MathHelper.round(payableAmount,2));
                            }
                            checkAll.setChecked(clearAll);
                            clearAll = !clearAll;
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });

                // Initial distributor load, valued by getPrimaryDeliveredValue with no tax or
                // scheme_discount adjustment.
                orderRows = new PrimaryOrdersDB(mContext).selectRaw("d_status = 'delivered' and state != 'cancel' and p_status != 'paid' and partner_id = " + distributor_id, " ORDER BY date_order asc");
                for (int i = 0; i < orderRows.size(); i++) {
                    orderRows.get(i).put("pay_now", true);
                    double payments = 0;
                    try {
                        List<OEDataRow> paidRows = new PrimaryOrderPaymentDB(getActivity()).selectRaw("cd = 'Cr' and (payment_type = 'cash' or (payment_type = 'cheque' and state != 'rejected')) and order_id = " + orderRows.get(i).getInt("id"));
                        for (OEDataRow row : paidRows)
                            payments = payments + row.getDouble("amount");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    double payed_amount = payments;
                    double deliveredValue = getPrimaryDeliveredValue(orderRows.get(i));
                    if (deliveredValue > 0 && MathHelper.round(deliveredValue, 2) - MathHelper.round(payed_amount, 2) != 0) {
                        orderRows.get(i).put("payable_amount", Double.parseDouble("" + MathHelper.round(deliveredValue, 2)) - Double.parseDouble("" + MathHelper.round(payed_amount, 2)));
                        ordersPayableRows.add(orderRows.get(i));
                        payableAmount = payableAmount + Double.parseDouble("" + MathHelper.round(deliveredValue, 2)) - Double.parseDouble("" + MathHelper.round(payed_amount, 2));
                    }
                }
            }

            // Hands the filtered list to the adapter and puts the summed balance of all ticked
            // rows into the amount box.
            collectOutstandingAdapter.setData(ordersPayableRows);
            edt_payment_amount.setText(""+MathHelper.round(payableAmount, 2));


            // Checks run in order: the text must parse as a number (otherwise the catch shows the
            // invalid-amount toast), it must not be zero, at least one order must be ticked, and
            // it may not exceed the ticked orders' rounded total. Example: ticked balances of 600
            // and 250.40 allow up to 850.40.
            okButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        double enteredamount = Double.valueOf(edt_payment_amount.getText().toString());
                        if (enteredamount != 0) {
                            // Besides testing the selection, this rebuilds
                            // selectedOrdersPayableRows and selectedOrdersPayableAmount, which the
                            // next check and the collect methods use.
                            if(checkAnyOrdersSelected()) {
                                if (enteredamount <= Double.parseDouble("" + MathHelper.round(selectedOrdersPayableAmount, 2))) {
                                    if(type.equalsIgnoreCase("S")){
                                        // Simple-UI retailers skip the cash/cheque popup: a posted
                                        // cash payment is written directly, unless open credit
                                        // notes exist and credit reconciliation is installed.
                                        if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext)){
                                            OEValues values = new OEValues();
                                                values.put("payment_type", "cash");
                                                values.put("state", "posted");
                                                // Open credit notes for this retailer are Cr Note
                                                // rows whose credit_completed is 'false'.
                                                int size = new SaleOrderPaymentDB(mContext).selectRaw("partner_id =  "+retailer_id+ " and cd = 'Cr Note' and credit_completed = 'false'").size();
                                                if(size > 0 && ModulesConfig.IsInstalled("feature_reconcile_credits",mContext)){
                                                    showCreditPopup(enteredamount,"S");
                                                }else {
                                                    collectSecondaryOrderPayment(enteredamount, values, 0.0);
                                                }
                                        }else{
                                            int size = new SaleOrderPaymentDB(mContext).selectRaw("partner_id =  "+retailer_id+ " and cd = 'Cr Note' and credit_completed = 'false'").size();

                                            if(size > 0 && ModulesConfig.IsInstalled("feature_reconcile_credits",mContext)){
                                                showCreditPopup(enteredamount,type);
                                            } else{
                                                showSelectionPopup(enteredamount,type,null);
                                            }
                                        }
                                    }else{
                                        // Distributors never see the credit popup and go straight
                                        // to mode selection with no credit rows.
                                        showSelectionPopup(enteredamount,type,null);
                                    }

                                } else {
                                    Toast.makeText(getActivity(), "Cannot Collect Payment More Than Payable Amount", Toast.LENGTH_LONG).show();
                                }
                            }else{
                                Toast.makeText(getActivity(), "Kindly Select the Order for Paying", Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getActivity(),"Enter valid Amount",Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(),"Enter valid Amount",Toast.LENGTH_LONG).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // Clears the back handler before popping this fragment off the back stack.
                    scope.main().setOnBackPressed(null);
                    scope.main().getSupportFragmentManager().popBackStack();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }

        return mView;
    }

    /**
     * Shows the cash/cheque popup for an amount that has already passed the checks. creditItems
     * holds the credit-note rows chosen in showCreditPopup, or null when no credit applies. Its OK
     * writes through collectSecondaryOrderPayment or collectPrimaryOrderPayment according to type.
     */
    private void showSelectionPopup(final double enteredamount, final String type, final List<OEDataRow> creditItems) throws Exception{

        final LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.payment_type_selection_popup, null);
        Button okButton;
        TextView mode_cash, mode_cheque, payableAmountText,creditAmountText;
        final LinearLayout take_photo_lyt;
        final LinearLayout cheque_view;
        final EditText cheque_reference, cheque_bank;
        final TextView payment_cheque_date;
        okButton = (Button) popupView.findViewById(R.id.okNumButton);

        take_photo_lyt = (LinearLayout) popupView.findViewById(R.id.take_photo_lyt);
        cheque_view = (LinearLayout) popupView.findViewById(R.id.payment_cheque_dd_view);

        mode_cash = (TextView) popupView.findViewById(R.id.payment_mode_cash);
        mode_cheque = (TextView) popupView.findViewById(R.id.payment_mode_cheque);

        payableAmountText = (TextView) popupView.findViewById(R.id.tvPayableAmt);
        creditAmountText = (TextView) popupView.findViewById(R.id.tvCreditAmt);
        // Shows the amount passed in; after the credit popup this is the value that popup's label
        // displayed.
        payableAmountText.setText(Double.toString(enteredamount));

        final LinearLayout creditLayout = popupView.findViewById(R.id.creditLayout);
        if(creditItems != null  && creditItems.size() > 0 ){
            // Called with update false, so only the total of current_credit_used is computed here
            // and nothing is written until OK; a zero total hides the credit line.
            double credit = updateCreditRows(creditItems,false);
            if(credit > 0 ){
                creditAmountText.setText(""+ MathHelper.roundFloat((float)credit));
            }else{
                creditLayout.setVisibility(View.GONE);
            }
        }else {
            creditLayout.setVisibility(View.GONE);
        }


        cheque_reference = (EditText)  popupView.findViewById(R.id.payment_cheque_reference);
        payment_cheque_date = (TextView) popupView.findViewById(R.id.payment_cheque_date);
        cheque_bank = (EditText) popupView.findViewById(R.id.payment_cheque_bank);

        final ImageView attachement = (ImageView)  popupView.findViewById(R.id.selfie_image);


        // The cheque date starts from OEDate's formatted day and is replaced by showDayPicker's
        // text when the user picks a date.
        payment_cheque_date.setText(OEDate.convertToDisplayDate(OEDate.getDay(),OEDate.androidDayFormat,OEDate.androidDisplayDayFormat));
        payment_cheque_date.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                showDayPicker(mContext,payment_cheque_date);
            }
        });

        // Tapping the preview and tapping the placeholder both start the camera with request code
        // 1, writing the capture to temp.jpg at the external storage root through the app's
        // FileProvider authority.
        attachement.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photoFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, "com.renroza.salesdiary.provider", photoFile));
                ((MainActivity)mContext).startActivityForResult(intent, 1);
            }
        });

        take_photo_lyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photoFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, "com.renroza.salesdiary.provider", photoFile));
                ((MainActivity)mContext).startActivityForResult(intent, 1);
            }
        });

        // Registers a listener on the main activity for activity results; it chains camera capture
        // into a crop and keeps only a bitmap that was cropped successfully. Any result code other
        // than OK shows the invalid-response toast, whatever the request.
        new AppScope(mContext).main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {

                if(resultCode == Activity.RESULT_OK) {
                    if(requestCode == Crop.REQUEST_PICK) {
                        // Result carries the image uri directly
                        Uri selectedImage = data.getData();
                        CameraHelper.beginCrop(mContext,selectedImage,2);
                    }else if(requestCode == 1){
                        // Camera capture written to temp.jpg
                        File photoFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                        // A missing file means nothing was captured, so no crop is started.
                        if (photoFile.exists()) {
                            Uri selectedImage = Uri.fromFile(photoFile);
                            CameraHelper.beginCrop(mContext,selectedImage,2);
                        }else{
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();

                        }

                    }else if(requestCode == UCrop.REQUEST_CROP){
                        // Crop finished
                        Bitmap croppedBitmap = CameraHelper.handleCrop(data,360);
                        // A null bitmap leaves any earlier attachedimage in place.
                        if(croppedBitmap != null){
                            // Show the cropped cheque image preview
                            attachement.setImageBitmap(croppedBitmap);
                            attachedimage  = croppedBitmap;

                            // Swaps the placeholder for the preview once an image exists.
                            take_photo_lyt.setVisibility(View.GONE);
                            attachement.setVisibility(View.VISIBLE);
                        }else{
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    }else if(requestCode == 404){
                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Every popup opens in cash mode, resetting static flags left by an earlier popup.
        cheque_view.setVisibility(View.GONE);
        isCheque = false;
        isOnlinePay = false;

        // Cheque mode is offered only when the cheque-collection module is installed.
        if (ModulesConfig.IsInstalled("feature_collect_cheque_payment",mContext)){
            mode_cheque.setVisibility(View.VISIBLE);
        }else{
            mode_cheque.setVisibility(View.GONE);
        }


        // Cheque mode shows the bank, reference and date fields and highlights the cheque tab; the
        // cash button below reverses both.
        mode_cheque.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                isCheque = true;
                isOnlinePay = false;

                cheque_view.setVisibility(View.VISIBLE);

                mode_cheque.setTextColor(Color.parseColor("#fafafa"));
                mode_cheque.setBackgroundResource(R.color.android_green);
                mode_cheque.setTypeface(null, Typeface.BOLD);
                mode_cash.setTextColor(Color.parseColor("#4BBC73"));
                mode_cash.setBackgroundResource(R.color.white);
                mode_cash.setTypeface(null, Typeface.NORMAL);
            }
        });

        mode_cash.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                isCheque = false;
                isOnlinePay = false;
                cheque_view.setVisibility(View.GONE);

                mode_cash.setBackgroundResource(R.color.android_green);
                mode_cheque.setBackgroundResource(R.color.white);
                mode_cash.setTextColor(Color.parseColor("#fafafa"));
                mode_cheque.setTextColor(Color.parseColor("#4BBC73"));

                mode_cash.setTypeface(null, Typeface.BOLD);
                mode_cheque.setTypeface(null, Typeface.NORMAL);
            }
        });

        // Full width, wrapped height; the main frame stays dimmed while it shows.
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {

                // A cheque needs both bank and reference, and with the strict-upload module also a
                // photo; a failed check shows an alert and keeps the popup open.
                if(isCheque && (cheque_bank.getText().toString().equalsIgnoreCase("") || cheque_reference.getText().toString().equalsIgnoreCase(""))){
                    BaseFragment.ShowAlertDialog(mContext,"Oops. . .", "Bank And Cheque Reference Cannot Be Empty !!!");
                }else if(isCheque && ModulesConfig.IsInstalled("feature_strict_upload_cheque_image",mContext) && attachedimage == null){
                    BaseFragment.ShowAlertDialog(mContext,"Oops. . .", "Photo of Cheque is Mandatory, Kindly Upload !!!");
                }else {
                    OEValues values = new OEValues();
                    // Cheque payments start in draft state with the cheque fields and the optional
                    // photo; cash payments are posted at once.
                    if(isCheque){
                        values.put("payment_type", "cheque");
                        values.put("cheque_no", cheque_reference.getText().toString());
                        values.put("cheque_date",  payment_cheque_date.getText().toString());
                        values.put("branch_name", cheque_bank.getText().toString());
                        values.put("state", "draft");

                        if(attachedimage != null){
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Photo is stored as JPEG at quality 80, then Base64 with the DEFAULT
                            // flag, which inserts line breaks.
                            attachedimage.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                            values.put("datas",encoded);
                        }

                    }else if(isOnlinePay){
                        values.put("payment_type", "upi");
                        values.put("state", "draft");
                    }else{
                        values.put("payment_type", "cash");
                        values.put("state", "posted");
                    }

                    // Credit rows are written only here, with update true, before any payment
                    // rows; the returned total becomes credit_total in the retailer flow and is
                    // not passed to the distributor flow.
                    double receivedCredit = 0.0;
                    if(creditItems != null && creditItems.size() > 0)
                        receivedCredit = updateCreditRows(creditItems,true);

                    if(type.equalsIgnoreCase("S")){
                        collectSecondaryOrderPayment(enteredamount, values, receivedCredit);
                    }else{
                        collectPrimaryOrderPayment(enteredamount, values);
                    }
                    // Dismissing runs the listener below, which removes the background dim.
                    popupWindow.dismiss();
                }

            }
        });

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    // Clears the dim set before the popup was shown.
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        MainActivity main = new AppScope(getActivity()).main();
        // Alpha 220 dims the main frame; showing is posted to the drawer layout's message queue
        // rather than done inline.
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


    }

    /**
     * Lets the user choose credit notes to apply before picking cash or cheque; it always queries
     * by retailer_id, whatever shipping_type holds.
     */
    private void showCreditPopup(final double enteredamount, final String shipping_type) throws Exception{
        // Decides whether this popup's dismissal clears the dim: true for cancel and outside taps,
        // false when OK hands over to the selection popup, which keeps the screen dimmed.
        dismissBackground = true;

        final LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.credit_selection_popup, null);
        TextView okButton,cancelButton,tvPayableAmt;
        RecyclerView creditItemsList;

        okButton = (TextView) popupView.findViewById(R.id.okNumButton);
        cancelButton = (TextView) popupView.findViewById(R.id.cancelNumButton);
        tvPayableAmt = (TextView) popupView.findViewById(R.id.tvPayableAmt);
        creditItemsList = (RecyclerView) popupView.findViewById(R.id.credit_itemslist);

        // Same open-credit-note filter as the OK check that opened this popup.
        List<OEDataRow> records = new SaleOrderPaymentDB(mContext).selectRaw("partner_id =  "+ retailer_id +
                " and cd = 'Cr Note' and credit_completed = 'false'");

        // The adapter receives the amount label and the entered amount; whatever the label shows
        // when OK is pressed is what gets passed on.
        final CreditItemsAdapter creditItemsAdapter = new CreditItemsAdapter(mContext, records, tvPayableAmt,enteredamount);
        creditItemsList.setAdapter(creditItemsAdapter);
        creditItemsList.setHasFixedSize(true);
        creditItemsList.setNestedScrollingEnabled(false);
        creditItemsAdapter.notifyDataSetChanged();
        creditItemsList.setLayoutManager(new LinearLayoutManager(mContext));

        tvPayableAmt.setText(Double.toString(enteredamount));

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {

                // Must be cleared before dismiss, because dismiss runs the listener below; if it
                // stayed true, the dim that the selection popup has just set would be removed.
                dismissBackground = false;
                // The label is parsed with Double.parseDouble, so it must hold a plain number; the
                // adapter's row list, with any current_credit_used values, becomes creditItems.
                showSelectionPopup(Double.parseDouble(tvPayableAmt.getText().toString()),shipping_type,creditItemsAdapter.getOrdersList());
                popupWindow.dismiss();
            }
        });

        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                popupWindow.dismiss();
            }
        });

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    if(dismissBackground)
                        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        MainActivity main = new AppScope(getActivity()).main();
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


    }

    /**
     * Opens a date picker set to today and writes the chosen date into the given text view as the
     * day, a three-letter month name and the year.
     */
    private static void showDayPicker(Context context, final TextView scheduledate) {
        Calendar calendar = Calendar.getInstance();

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker arg0, int year, int month, int day) {
                String MONTHS[] = new DateFormatSymbols().getMonths();
                // month is zero-based and indexes DateFormatSymbols' month names directly, in the
                // default locale; only the first three characters are kept, so index 0 gives the
                // first three letters of the first month.
                String month_25 = MONTHS[month].substring(0, 3);
                scheduledate.setText(day + " " + month_25 + " " + year);
            }
        };

        DatePickerDialog datepicker = new DatePickerDialog(context, onDateSetListener, year, month, day);
        // The minimum is the current time, so today stays selectable and only earlier days are
        // blocked.
        datepicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datepicker.show();

    }


    /**
     * Spreads the entered amount over the selected distributor orders in list order, writing one
     * payment row and one status update for each order that gets money. Example: 700 over balances
     * of 400 and 500 pays the first in full ("paid") and puts the remaining 300 on the second
     * ("partial").
     */
    public void collectPrimaryOrderPayment(double enteredamount, OEValues base_payment_values ) throws Exception{

        for(OEDataRow row : selectedOrdersPayableRows){
            // Only rows still ticked in the list are paid.
            if(row.hasField("pay_now") && row.getBoolean("pay_now")){

                OEValues ovalues = new OEValues();
                OEValues stat_ovalues = new OEValues();
                double amount = 0.0;

                if(row.hasField("payable_amount") && row.getDouble("payable_amount") <= enteredamount){
                    ovalues.put("amount", row.getDouble("payable_amount"));
                    stat_ovalues.put("p_status", "paid");
                    amount = row.getDouble("payable_amount");
                }else if(row.getDouble("payable_amount") > enteredamount && enteredamount != 0){
                    ovalues.put("amount", enteredamount);
                    stat_ovalues.put("p_status", "partial");
                    amount = enteredamount;
                }

                // Orders reached after the amount runs out get amount 0, and no rows are written
                // for them.
                if(amount != 0) {
                    ovalues.put("state", "draft");
                    ovalues.put("cd", "Cr");
                    ovalues.put("credit_completed", true);
                    ovalues.put("payment_date", OEDate.getDate());
                    ovalues.put("payment_type", "cash");
                    ovalues.put("state", "posted");
                    ovalues.put("user_id", OEUser.current(mContext).getUserId());
                    ovalues.put("type", "P");
                    ovalues.put("partner_id",  row.getM2ORecord("partner_id").getID());
                    ovalues.put("order_id", row.getInt("id"));
                    // The remaining amount shrinks by what this order took, before the next row is
                    // handled.
                    enteredamount = enteredamount - Double.valueOf(ovalues.getString("amount"));

                    // The popup's payment values are merged in after the defaults above.
                    ovalues.setAll(base_payment_values);
                    PrimaryOrderPaymentDB orderPaymentDB = new PrimaryOrderPaymentDB(mContext);
                    orderPaymentDB.create(ovalues);
                    // The order's p_status becomes paid or partial in the local table.
                    new PrimaryOrdersDB(mContext).update(stat_ovalues,row.getInt("id"));
                }
            }
        }
        // The first callable syncs primary orders, the distributor's payments and its outstanding
        // balance; the second reads the distributor's balance back into the argument bundle and
        // leaves the screen.
        BaseFragment.PerformAsyncTask(mContext, "Syncing Outstanding . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                PrimaryOrdersService.performSyncData(mContext);
                PrimaryOrderPaymentDB.PerformDistributorPaymentSync(mContext,distributor_id);
                DistributorDB.syncOutBalance(distributorRow,mContext,false);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                try{
                    OEDataRow partner = new DistributorDB(mContext).select(distributor_id);
                    Double partner_out_balance = 0.0;
                    // The balance comes from tcb when the third-party closing-balance module is
                    // installed, otherwise from calculated_out_balance when it is not empty, and
                    // otherwise stays 0; a parse failure is printed and the screen still closes.
                    if(ModulesConfig.IsInstalled("feature_third_party_closing_balance",mContext)){
                        partner_out_balance = Double.parseDouble(partner.getString("tcb"));
                    }else if( partner.hasField("calculated_out_balance")  && !partner.getString("calculated_out_balance").equalsIgnoreCase("")){
                        partner_out_balance = Double.parseDouble(partner.getString("calculated_out_balance"));
                    }
                    bundle.putDouble("outstanding_balance",partner_out_balance);
                }catch (Exception excepe){
                    excepe.printStackTrace();
                }
                scope.main().setOnBackPressed(null);
                scope.main().getSupportFragmentManager().popBackStack();
                return null;
            }
        });
    }

    /**
     * Loaded in onCreateView; retailerRow goes to the retailer balance sync and distributorRow to
     * the distributor one.
     */
    private OEDataRow retailerRow;
    private OEDataRow distributorRow;
    /**
     * Set by showCreditPopup and read by its dismiss listener.
     */
    boolean dismissBackground = true;

    /**
     * Totals current_credit_used over credit-note rows where it is positive. With update true it
     * also adds that value to each row's stored credit_used and marks the row unsynced. Example:
     * stored 100 and current 50 writes 150 and adds 50 to the total.
     */
    public double updateCreditRows(List<OEDataRow> rows,boolean update) throws Exception{

        double amount_used = 0.0;
        for(OEDataRow row : rows){
            if( row.hasField("current_credit_used") && row.getDouble("current_credit_used") > 0 ){
                OEValues values = new OEValues();
                values.put("credit_used", (row.getDouble("credit_used") + row.getDouble("current_credit_used")));

                // credit_completed is copied only when the row carries it.
                if(row.hasField("credit_completed")){
                    values.put("credit_completed", row.getBoolean("credit_completed"));
                }

                amount_used = amount_used + row.getDouble("current_credit_used");
                if(update){
                    new SaleOrderPaymentDB(mContext).update(values,row.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                }

            }

        }
        return amount_used;
    }

    /**
     * Spreads cash and applied credit over the selected retailer orders in list order. For each
     * ticked order it picks one of three cases, writes a Cr Used payment for the credit part and a
     * separate payment for the cash part, updates the order, and lowers the remaining cash and
     * credit.
     */
    public void collectSecondaryOrderPayment(double enteredamount, OEValues base_payment_values,double credit_total) throws Exception{

        for(OEDataRow row : selectedOrdersPayableRows){
            if(row.hasField("pay_now") && row.getBoolean("pay_now")){

                OEValues ovalues = new OEValues();
                OEValues stat_ovalues = new OEValues();
                double amount = 0.0;
                // Credit applied to this order
                double credit_used = 0.0;



                // Case 1: the balance exactly equals the remaining credit. Credit covers all of it
                // and amount stays 0, so only the credit row is written and the order is marked
                // paid.
                if(row.hasField("payable_amount") && row.getDouble("payable_amount").doubleValue() == credit_total){

                    double amount_needed = row.getDouble("payable_amount") - credit_total;
                    if(amount_needed < 0)
                        ovalues.put("amount", row.getDouble("payable_amount") - credit_total);

                    amount = 0.0;
                    ovalues.put("amount", row.getDouble("payable_amount") - credit_total);
                    stat_ovalues.put("p_status", "paid");
                    credit_used = credit_total;



                }else if(row.hasField("payable_amount") && row.getDouble("payable_amount") <= Double.parseDouble("" + MathHelper.round(enteredamount, 2)) + Double.parseDouble("" + MathHelper.round(credit_total, 2))){
                    // Case 2: the balance fits within the rounded cash plus credit. Credit goes
                    // first, up to the balance, and cash covers the rest. Example: balance 500,
                    // credit 200, cash 400 gives 200 credit and 300 cash, marks the order paid,
                    // and leaves 100 cash for later orders.
                    credit_used = Math.min(credit_total, Math.max(row.getDouble("payable_amount"), 0.0));
                    ovalues.put("amount", row.getDouble("payable_amount") - credit_used);
                    stat_ovalues.put("p_status", "paid");
                    amount = row.getDouble("payable_amount") - credit_used;



                }else if(row.getDouble("payable_amount") > enteredamount + Double.parseDouble("" + MathHelper.round(credit_total, 2))){

                    // Case 3: the balance exceeds cash plus credit. All remaining cash and credit
                    // go to this order and it becomes partial. Example: balance 1000, credit 200,
                    // cash 300 writes 200 as credit and 300 as cash.
                    ovalues.put("amount", enteredamount);
                    stat_ovalues.put("p_status", "partial");
                    amount = enteredamount;
                    credit_used = credit_total;

                }

                // For cheques the p_status change is dropped, so the order's payment status stays
                // as it was; activity_id and track_id may still be set.
                if(base_payment_values.contains("payment_type") && base_payment_values.getString("payment_type").equalsIgnoreCase("cheque")  && stat_ovalues.contains("p_status")){
                    stat_ovalues.remove("p_status");
                }

                if(credit_used > 0){

                    // The popup values are copied first, and the fields below are put after them,
                    // with payment_type Cr Used and type S.
                    OEValues crpvalues = new OEValues();
                    crpvalues.setAll(base_payment_values);

                    crpvalues.put("amount",credit_used );
                    crpvalues.put("state", "draft");
                    crpvalues.put("cd", "Cr");
                    crpvalues.put("payment_date", OEDate.getDate());
                    crpvalues.put("payment_type", "Cr Used");
                    crpvalues.put("state", "posted");
                    crpvalues.put("credit_completed", true);
                    crpvalues.put("user_id", OEUser.current(mContext).getUserId());
                    crpvalues.put("type", "S");
                    crpvalues.put("partner_id", row.getM2ORecord("partner_id").getID());
                    crpvalues.put("order_id", row.getInt("id"));
                    new SaleOrderPaymentDB(mContext).create(crpvalues);

                    // credit_used never exceeds the order's payable_amount, so credit left over
                    // goes on to the following orders. Example: credit 300, entered 500, orders
                    // payable 800 then 400 gives
                    // the first order 300 credit plus 500 cash ("paid"), and the second order gets
                    // nothing.
                    credit_total = credit_total - credit_used;

                    // A beat activity is created only for an order without an activity_id, with a
                    // note giving the amount and, when present, the payment type.
                    if(!row.hasField("activity_id"))
                        stat_ovalues.put("activity_id",ovalues.contains("payment_type") && !ovalues.getString("payment_type").equalsIgnoreCase("") ?
                                new BeatOrdersDB(mContext).CreateBeatActivity("Order",row.getM2ORecord("partner_id").getID(),0,0,"Order",0,null,null, "Payment Collected : " + credit_used + " - " + ovalues.getString("payment_type"),false,0):
                                new BeatOrdersDB(mContext).CreateBeatActivity("Order",row.getM2ORecord("partner_id").getID(),0,0,"Order",0,null,null, "Payment Collected : " + credit_used,false,0));
                    
                    // track_id comes from the location tracker when the order has none.
                    if(!row.hasField("track_id"))
                        stat_ovalues.put("track_id",MainActivity.getLocationTracker().get_Track_Id());

                    // The order update is written in the credit block as well as the cash block,
                    // so an order paid wholly by credit still gets its new status.
                    new OrdersDB(mContext).update(stat_ovalues,row.getInt("id"));
                }

                // Cash part: written only when this order receives a positive cash amount.
                if(amount > 0) {
                    ovalues.put("state", "draft");
                    ovalues.put("cd", "Cr");
                    ovalues.put("payment_date", OEDate.getDate());
                    ovalues.put("payment_type", "cash");
                    ovalues.put("state", "posted");
                    ovalues.put("credit_completed", true);

                    ovalues.put("user_id", OEUser.current(mContext).getUserId());
                    ovalues.put("type", "S");
                    ovalues.put("partner_id", row.getM2ORecord("partner_id").getID());
                    ovalues.put("order_id", row.getInt("id"));
                    // Cash left for later orders drops by this order's cash amount.
                    enteredamount = enteredamount - Double.valueOf(ovalues.getString("amount"));
                    // The popup values are merged after the cash defaults.
                    ovalues.setAll(base_payment_values);

                    if(!row.hasField("activity_id"))
                        stat_ovalues.put("activity_id",ovalues.contains("payment_type") && !ovalues.getString("payment_type").equalsIgnoreCase("") ?
                                new BeatOrdersDB(mContext).CreateBeatActivity("Order",row.getM2ORecord("partner_id").getID(),0,0,"Order",0,null,null, "Payment Collected : " + ovalues.getString("amount") + " - " + ovalues.getString("payment_type"),false,0):
                                new BeatOrdersDB(mContext).CreateBeatActivity("Order",row.getM2ORecord("partner_id").getID(),0,0,"Order",0,null,null, "Payment Collected : " + ovalues.getString("amount"),false,0));


                    SaleOrderPaymentDB orderPaymentDB = new SaleOrderPaymentDB(mContext);
                    orderPaymentDB.create(ovalues);

                    if(!row.hasField("track_id"))
                        stat_ovalues.put("track_id",MainActivity.getLocationTracker().get_Track_Id());

                    new OrdersDB(mContext).update(stat_ovalues,row.getInt("id"));

                    // Only the cash part, negated, is passed to ComboCartObject.updateOutstanding
                    // for this order's partner.
                    ComboCartObject.updateOutstanding(mContext,-1 * amount,row.getM2ORecord("partner_id").browse());

                }


            }
        }


        // The first callable uploads beat activities and payments and syncs orders and the
        // retailer's outstanding balance; the second refreshes the balance in the argument bundle
        // and leaves the screen, as in the distributor flow.
        BaseFragment.PerformAsyncTask(mContext, "Syncing Outstanding . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                BeatOrdersService.PerformUpload(mContext);
                OrdersService.performSyncData(mContext,false);
                SaleOrderPaymentDB.PerformUpload(mContext);

                DelivaryPlan.syncOutBalance(retailerRow,getActivity(),"");
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                try{
                    OEDataRow partner = new RetailerDB(mContext).select(retailer_id);
                    Double partner_out_balance = 0.0;
                    if(ModulesConfig.IsInstalled("feature_third_party_closing_balance",mContext)){
                        partner_out_balance = Double.parseDouble(partner.getString("tcb"));
                    }else if( partner.hasField("calculated_out_balance")  && !partner.getString("calculated_out_balance").equalsIgnoreCase("")){
                        partner_out_balance = Double.parseDouble(partner.getString("calculated_out_balance"));
                    }
                    bundle.putDouble("outstanding_balance",partner_out_balance);
                }catch (Exception excepe){
                    excepe.printStackTrace();
                }
                scope.main().setOnBackPressed(null);
                scope.main().getSupportFragmentManager().popBackStack();
                return null;
            }
        });
    }

    /**
     * Reads the adapter's rows, sums payable_amount over every ticked row, and rebuilds
     * selectedOrdersPayableRows with non-positive balances first and positive ones after, each
     * group in list order. Returns whether any row is ticked.
     */
    private boolean checkAnyOrdersSelected(){
        boolean ordersSelected = false;
        List<OEDataRow> creditRows = new ArrayList<>();
        List<OEDataRow> normalRows = new ArrayList<>();

        selectedOrdersPayableRows = new ArrayList<>();
        selectedOrdersPayableAmount = 0.0;

        for(OEDataRow row: collectOutstandingAdapter.getOrdersList()){
            if( row.hasField("pay_now") && row.getBoolean("pay_now")){
                ordersSelected = true;
                // A negative balance lowers the total as well.
                selectedOrdersPayableAmount += row.getDouble("payable_amount");

                if(row.getDouble("payable_amount") > 0){
                    creditRows.add(row);
                }else {
                    normalRows.add(row);
                }
            }

        }

        if (creditRows.size() > 0 || normalRows.size() > 0){
            selectedOrdersPayableRows.addAll(normalRows);
            selectedOrdersPayableRows.addAll(creditRows);
        }
        return ordersSelected ;
    }


    /**
     * Values the delivered quantities: for each item, price_total divided by product_uom_qty gives
     * a unit price, which is multiplied by qty_delivered. Example: price_total 100 over 4 units
     * with 3 delivered adds 75. Items with a zero ordered quantity, or any item of an order that
     * is not delivered, add nothing.
     */
    public double getPrimaryDeliveredValue(OEDataRow row)throws Exception{
        List<OEDataRow> distributororderitemRows = new PrimaryOrderItemsDB(mContext).selectRaw("order_id = " + row.getInt("id"));
        float distributor_order_Amount = 0.0F;
        if (distributororderitemRows.size() > 0) {
            for (OEDataRow erow : distributororderitemRows) {
                // The order's own d_status is checked again for every item.
                if (row.hasField("d_status") && row.getString("d_status").equalsIgnoreCase("delivered")) {
                    if (erow.hasField("qty_delivered") && erow.getInt("product_uom_qty") != 0) {
                        float uprice = (float) erow.getFloat("price_total") / (float) erow.getInt("product_uom_qty");
                        distributor_order_Amount  = distributor_order_Amount + (erow.getInt("qty_delivered") * uprice);
                    }
                }
            }
        }
        // The sum is built in float arithmetic and then rounded by MathHelper.roundFloat.
        distributor_order_Amount = MathHelper.roundFloat(distributor_order_Amount);
        return distributor_order_Amount;
    }


    /**
     * The same delivered-quantity sum as the primary version, over secondary order items, plus the
     * order's tax_source when it is positive. Example: items worth 75 with tax_source 5 give 80
     * before rounding.
     */
    public double getDeliveredValue(OEDataRow row)throws Exception{
        List<OEDataRow> orderitemRows = new OrderItemDB(mContext).selectRaw("order_id = " + row.getInt("id"));
        float order_Amount = 0.0F;
        float order_tax_Amount = 0.0F;
        if (orderitemRows.size() > 0) {
            for (OEDataRow erow : orderitemRows) {
                if (row.hasField("d_status") && row.getString("d_status").equalsIgnoreCase("delivered")) {
                    if (erow.hasField("qty_delivered") && erow.getInt("product_uom_qty") != 0) {
                        float uprice = (float) erow.getFloat("price_total") / (float) erow.getInt("product_uom_qty");
                        order_Amount = order_Amount + (erow.getInt("qty_delivered") * uprice);
                    }
                }
            }
        }

        // A tax_source of zero or less is ignored.
        if (row.hasField("tax_source") &&  row.getFloat("tax_source") > 0)
            order_tax_Amount = row.getFloat("tax_source");

        order_Amount  = MathHelper.roundFloat(order_Amount + order_tax_Amount);
        return order_Amount;
    }

}
