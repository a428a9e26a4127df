/*
 * Lets the user collect a payment from one customer against outstanding invoices fetched from the
 * server, optionally offsetting part of it with credit notes. onCreate reads the customer,
 * supplier and order type from the arguments, and onCreateView starts fetchOrdersToCollectPayment,
 * which stores the server data in resultData before LoadData builds the invoice list and wires the
 * OK button. OK runs checkAnyOrdersSelected, which fills selectedOrdersPayableRows and
 * selectedOrdersPayableAmount, then opens the credit popup or goes straight to the payment-type
 * popup. That popup builds an OEValues and calls collectPayment, which splits cash and then
 * credits across the selected rows and passes the JSON payload to uploadPaymentToServer.
 * collectPayment depends on checkAnyOrdersSelected having run first, and attachedimage is shared
 * between the popup and the payload.
 */
package com.renroza.salesdiary.payment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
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
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Overrides databaseHelper, drawerMenus and setFragmentTitle from BaseFragment and keeps the
 * screen's state in package-private fields that the anonymous listeners below read and write.
 */
public class NewCollectPayment extends BaseFragment {

    EditText edt_payment_amount;
    TextView outstandingAmountValue;
    /**
     * Set only on the status-200 path of the fetch task; LoadData runs only when that path cleared
     * the error message, so it can read this without a null check.
     */
    JSONObject resultData;
    Button btnok, btnCancel;
    CheckBox checkAll;
    /**
     * Set when a crop result arrives in the payment-type popup. As a field it outlives the popup,
     * so both the popup's OK handler and collectPayment encode the same picture.
     */
    Bitmap attachedimage;
    RecyclerView orders_list;
    NewCollectPaymentAdapter collectOutstandingAdapter;
    /**
     * Rebuilt on every OK press by checkAnyOrdersSelected. collectPayment then writes amt, paid
     * and cr_used into these same row objects before it serialises them.
     */
    List<OEDataRow> selectedOrdersPayableRows;
    /**
     * Stays 0 unless the arguments carry a positive value; the same rule applies to supplier_id.
     */
    int customer_id = 0;
    int supplier_id = 0;
    /**
     * Sum of outstanding_amount over the rows flagged pay_now, recomputed by
     * checkAnyOrdersSelected and used as the upper bound for the entered amount.
     */
    double selectedOrdersPayableAmount = 0;
    /**
     * Compared with "P" and "S" when choosing whether to offer credit notes; stays null when the
     * argument is absent or empty.
     */
    String order_type;
    /**
     * Tells the credit popup's dismiss listener whether to clear the dimmed background. It is
     * false only while handing over to the payment-type popup, which needs the dim kept.
     */
    boolean dismissBackground = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // containsKey is checked before getInt so a missing key is not read as 0, and non-positive
        // ids are ignored, leaving the field at 0.
        if (bundle != null && bundle.containsKey("customer_id") && bundle.getInt("customer_id") > 0) {
            customer_id = bundle.getInt("customer_id");
        }
        if (bundle != null && bundle.containsKey("supplier_id") && bundle.getInt("supplier_id") > 0) {
            supplier_id = bundle.getInt("supplier_id");
        }
        // An empty order_type string is treated like a missing one and leaves the field null.
        if (bundle != null && bundle.containsKey("order_type") && !bundle.getString("order_type").equalsIgnoreCase("")) {
            order_type = bundle.getString("order_type");
        }

        // Only an alert is shown here; the fragment keeps going, and the fetch below still runs
        // with whatever ids were set, possibly 0.
        if (supplier_id == 0 || customer_id == 0) {
            BaseFragment.ShowAlertDialog(mContext, "Error", "Customer or Supplier Not Found Contact Admin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.collect_payment, container, false);

        edt_payment_amount = (EditText) view.findViewById(R.id.edt_payment_amount);

        orders_list = (RecyclerView) view.findViewById(R.id.orders_list);
        checkAll = (CheckBox) view.findViewById(R.id.checkAll);
        outstandingAmountValue = (TextView) view.findViewById(R.id.outstandingAmountValue);
        btnok = (Button) view.findViewById(R.id.okNumButton);
        btnCancel = (Button) view.findViewById(R.id.cancelNumButton);
        // Cancel clears the main activity's back-press handler before popping the back stack, so
        // no handler set for this screen stays active afterwards.
        btnCancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                scope.main().setOnBackPressed(null, null);
                scope.main().getSupportFragmentManager().popBackStack();
            }
        });

        // The fetch starts each time the view is created, so the list and the outstanding total
        // are reloaded whenever the fragment's view is rebuilt.
        fetchOrdersToCollectPayment();

        return view;
    }

    private void fetchOrdersToCollectPayment() {
        // A one-element array lets both anonymous callables share a mutable message: the first
        // leaves it empty on success or fills it with the text to show, and the second branches on
        // it.
        final String[] errorMsg = {""};

        // PerformAsyncTask receives two callables; the first does the uploads and the server call,
        // and the second reacts to the message the first left in errorMsg.
        BaseFragment.PerformAsyncTask(mContext, "Fetching Payable Orders",
                new Callable<String>() {
                    public String call() throws Exception {

                        // Pending sales and primary orders are uploaded before the outstandings
                        // are requested, so the server's reply is built after those uploads.
                        OrdersService.UploadOrders(mContext);
                        PrimaryOrdersService.UploadOrders(mContext);

                        OdooSyncResponse syncResponse = new OdooSyncResponse();

                        // Request body for get_customer_outstandings: both partner ids and mode
                        // "order", the same mode that collectPayment later puts in the upload.
                        JSONObject oo = new JSONObject();
                        oo.put("customer_id", customer_id);
                        oo.put("supplier_id", supplier_id);
                        oo.put("mode", "order");

                        // get() waits for the call to finish before the result is read.
                        OdooResult res = new AppScope(mContext).getServerInstance().callCustomMethod("pwa_dms_connects", "get_customer_outstandings",
                                oo, null, null, null, syncResponse).get().result;

                        // Three outcomes: status 200 keeps the data, status 203 uses the server's
                        // msg or a fixed fallback, and anything else, including a null result,
                        // gets the connectivity message.
                        if (res != null) {
                            if (res.getJSONObject("results").has("status") && res.getJSONObject("results").getInt("status") == 200) {
                                errorMsg[0] = "";
                                JSONObject data = res.getJSONObject("results").getJSONObject("data");

                                resultData = data;

                                List<Object> params = new ArrayList<>();
                                params.add(customer_id);
                                // Called with only the customer id, before LoadData reads
                                // CustomerSupplierBalanceDB for that same partner.
                                CustomerSupplierBalanceDB.GetOutstandingBalance(mContext, params);

                            } else if (res.getJSONObject("results").has("status") && res.getJSONObject("results").getInt("status") == 203) {
                                if (res.getJSONObject("results").has("msg")) {
                                    errorMsg[0] = res.getJSONObject("results").getString("msg");
                                } else {
                                    errorMsg[0] = "Error while Fetching Payables";
                                }
                            } else {
                                errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";
                            }

                        } else {
                            errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";
                        }
                        return null;
                    }
                },
                new Callable<String>() {
                    public String call() throws Exception {

                        // An empty message is possible only on the status-200 path, which is also
                        // the only path that set resultData.
                        if (errorMsg[0].equalsIgnoreCase("")) {
                            LoadData();
                        } else {
                            BaseFragment.ShowAlertDialog(mContext, "Error", errorMsg[0]);
                        }

                        return null;
                    }
                }
        );
    }

    /**
     * Runs after a successful fetch. It fills the outstanding total from the local balance table,
     * turns resultData into invoice and credit-note rows, binds the invoice list and sets the
     * check-all and OK listeners. Any exception, such as a missing JSON key, is only printed, so
     * the list may stay empty.
     */
    private void LoadData() {
        try {

            CustomerSupplierBalanceDB balanceDB = new CustomerSupplierBalanceDB(mContext);
            // The id is concatenated into the where clause; it is an int field, so only digits
            // reach the query.
            List<OEDataRow> balanceRows = balanceDB.selectRaw("partner_id = " + customer_id);

            double outstanding = 0.0;

            // Negative balances are skipped rather than netted. For example, balances 150, -40 and
            // 25 give an outstanding of 175, not 135.
            for (OEDataRow balRow : balanceRows) {
                // The sign check and the sum both read the balance as a double. Only rows
                // whose balance is positive are counted.
                if (balRow.hasField("balance") && balRow.getDouble("balance") > 0) {
                    outstanding += balRow.getDouble("balance");
                }
            }

            // roundConfig takes the value as a string, so the double is concatenated first and the
            // rounded result is concatenated again for setText.
            outstandingAmountValue.setText("" + MathHelper.roundConfig("" + outstanding));

            List<OEDataRow> ordersList = new ArrayList<>();
            List<OEDataRow> cr_notes = new ArrayList<>();

            // Each invoice becomes a row with the six fields that collectPayment later sends back.
            // A missing key throws a JSONException, which ends LoadData through the outer catch.
            if (resultData.has("invoices") && resultData.getJSONArray("invoices").length() > 0) {
                for (int i = 0; i < resultData.getJSONArray("invoices").length(); i++) {
                    JSONObject invoice = resultData.getJSONArray("invoices").getJSONObject(i);
                    OEDataRow invoiceRow = new OEDataRow();
                    invoiceRow.put("id", invoice.getInt("id"));
                    invoiceRow.put("name", invoice.getString("name"));
                    invoiceRow.put("date_invoice", invoice.getString("date_invoice"));
                    invoiceRow.put("amount_total", invoice.getDouble("amount_total"));
                    invoiceRow.put("outstanding_amount", invoice.getDouble("outstanding_amount"));
                    invoiceRow.put("date_due", invoice.getString("date_due"));
                    ordersList.add(invoiceRow);
                }
            }

            // Credit notes are not shown in the list; they are only handed to the OK listener,
            // which offers them in the credit popup.
            if (resultData.has("cr_notes") && resultData.getJSONArray("cr_notes").length() > 0) {
                for (int i = 0; i < resultData.getJSONArray("cr_notes").length(); i++) {
                    JSONObject creditnotes = resultData.getJSONArray("cr_notes").getJSONObject(i);
                    OEDataRow creditnotesRow = new OEDataRow();
                    creditnotesRow.put("id", creditnotes.getInt("id"));
                    creditnotesRow.put("name", creditnotes.getString("name"));
                    creditnotesRow.put("cn_date", creditnotes.getString("cn_date"));
                    creditnotesRow.put("amount", creditnotes.getDouble("amount"));
                    creditnotesRow.put("balance", creditnotes.getDouble("balance"));
                    creditnotesRow.put("comments", creditnotes.getString("comments"));
                    creditnotesRow.put("cust_id", creditnotes.getInt("cust_id"));
                    creditnotesRow.put("cust_name", creditnotes.getString("cust_name"));
                    creditnotesRow.put("cust_code", creditnotes.getString("cust_code"));
                    cr_notes.add(creditnotesRow);
                }
            }


            // The adapter gets the invoice rows and the amount field. Rows the user ticks carry
            // pay_now, which checkAnyOrdersSelected reads back through getOrdersList.
            collectOutstandingAdapter = new NewCollectPaymentAdapter(mContext, ordersList, edt_payment_amount);
            orders_list.setAdapter(collectOutstandingAdapter);
            orders_list.setHasFixedSize(true);
            orders_list.setNestedScrollingEnabled(false);
            collectOutstandingAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(mContext);
            orders_list.setLayoutManager(layoutManager);

            // Final copies are needed because the anonymous listeners below capture these lists.
            final List<OEDataRow> finalOrdersList = ordersList;

            checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking check-all flags every row and fills the amount with their summed
                    // outstanding; for example, 120.5 and 79.5 give 200.0. Unticking clears every
                    // flag and writes "0.0". setData then passes the updated rows to the adapter.
                    if (isChecked) {
                        double amount = 0;
                        for (int i = 0; i < finalOrdersList.size(); i++) {
                            finalOrdersList.get(i).put("pay_now", true);
                            amount = amount + finalOrdersList.get(i).getDouble("outstanding_amount");
                        }
                        edt_payment_amount.setText("" + MathHelper.roundConfig("" + amount));
                    } else {
                        for (int i = 0; i < finalOrdersList.size(); i++) {
                            finalOrdersList.get(i).put("pay_now", false);
                        }
                        edt_payment_amount.setText("0.0");
                    }

                    collectOutstandingAdapter.setData(finalOrdersList);
                }
            });

            final List<OEDataRow> finalCr_notes = cr_notes;
            btnok.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    try {
                        // An empty or non-numeric amount makes Double.valueOf throw, which the
                        // catch below turns into the same "Enter valid Amount" toast as a zero
                        // amount.
                        double enteredamount = Double.valueOf(edt_payment_amount.getText().toString());

                        if (enteredamount != 0) {
                            // Besides returning whether anything is ticked, this call rebuilds
                            // selectedOrdersPayableRows and selectedOrdersPayableAmount, which the
                            // next comparison and collectPayment both rely on.
                            if (checkAnyOrdersSelected()) {
                                // The payable total is rounded to two places with MathHelper.round
                                // and parsed back before comparing. For example, with ticked rows
                                // outstanding 150 and 100, entering 260 gives the "more than
                                // payable" toast, while 250 passes.
                                if (enteredamount <= Double.parseDouble(MathHelper.round(selectedOrdersPayableAmount, 2) + "")) {
                                    // The credit popup opens only when credit notes exist and the
                                    // module that matches the order type is installed:
                                    // feature_primary_reconcile_credits for "P",
                                    // feature_reconcile_credits for "S". In every other case the
                                    // payment-type popup opens with no credits.
                                    if (finalCr_notes.size() > 0) {
                                        if (ModulesConfig.IsInstalled("feature_primary_reconcile_credits", mContext) && order_type.equalsIgnoreCase("P")) {
                                            showCreditPopup(enteredamount, order_type, finalCr_notes);
                                        } else if (ModulesConfig.IsInstalled("feature_reconcile_credits", mContext) && order_type.equalsIgnoreCase("S")) {
                                            showCreditPopup(enteredamount, order_type, finalCr_notes);
                                        } else {
                                            showSelectionPopup(enteredamount, order_type, null);
                                        }
                                    } else {
                                        showSelectionPopup(enteredamount, order_type, null);
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Cannot Collect Payment More Than Payable Amount", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Kindly Select the Order for Paying", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Enter valid Amount", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Enter valid Amount", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the upload payload from the selected rows, the entered cash and any chosen credit
     * notes. It expects checkAnyOrdersSelected to have run first. Any exception is logged and
     * shown in a toast, and nothing is uploaded.
     */
    public void collectPayment(double enteredamount, OEValues paymentData, List<OEDataRow> credit_notes_selected) {
        try {

            // The method name as written by the payment-type popup's OK handler, for example
            // "cash", "cheque" or "UPI".
            String paymethod = paymentData.getString("payment_type");

            List<Integer> syncedOrders = new ArrayList<>();
            // Total of current_credit_used over the chosen credit notes; 0 when the list is null
            // or nothing was used.
            double creditamt = updateCreditRows(credit_notes_selected);
            double enteered = enteredamount;
            // The first pass spreads the cash over the ticked rows in list order. A row whose
            // outstanding is within 1 of the remaining cash, on either side, counts as fully paid.
            // For example, outstandings 100 and 50 with 120 entered give amt 100 (paid) and amt 20
            // (not paid), leaving 0. With 99.6 entered against 100, the row gets amt 100, the
            // remainder drops to -0.4, and the loop stops assigning.
            for (int i = 0; i < selectedOrdersPayableRows.size(); i++) {
                if (enteered > 0 && selectedOrdersPayableRows.get(i).hasField("pay_now") &&
                        selectedOrdersPayableRows.get(i).getBoolean("pay_now")) {

                    // A missing, zero or negative outstanding is read as 0. Such a row, reached
                    // with cash still left, falls to the last branch and gets amt 0 and paid true.
                    double outstandingAmt = selectedOrdersPayableRows.get(i).hasField("outstanding_amount") && selectedOrdersPayableRows.get(i).getDouble("outstanding_amount") > 0 ?
                            selectedOrdersPayableRows.get(i).getDouble("outstanding_amount") : 0;

                    if (outstandingAmt == enteered) {
                        selectedOrdersPayableRows.get(i).put("amt", outstandingAmt);
                        selectedOrdersPayableRows.get(i).put("paid", true);
                        enteered -= outstandingAmt;
                    } else if (outstandingAmt < enteered && (enteered - outstandingAmt) < 1) {
                        selectedOrdersPayableRows.get(i).put("amt", outstandingAmt);
                        selectedOrdersPayableRows.get(i).put("paid", true);
                        enteered -= outstandingAmt;
                    } else if (enteered < outstandingAmt && (outstandingAmt - enteered) < 1) {
                        selectedOrdersPayableRows.get(i).put("amt", outstandingAmt);
                        selectedOrdersPayableRows.get(i).put("paid", true);
                        enteered -= outstandingAmt;
                    } else if (outstandingAmt > enteered) {
                        selectedOrdersPayableRows.get(i).put("amt", enteered);
                        selectedOrdersPayableRows.get(i).put("paid", false);
                        enteered = 0;
                    } else if (enteered > outstandingAmt) {
                        selectedOrdersPayableRows.get(i).put("paid", true);
                        enteered -= outstandingAmt;
                        selectedOrdersPayableRows.get(i).put("amt", outstandingAmt);
                    }
                }
            }

            // The second pass uses credit to cover what cash left unpaid on each ticked row, with
            // the same within-1 tolerance. For example, outstanding 100 with amt 70 and credit 50
            // leaves a balance of 30, so amt becomes 100, cr_used 30 and credit 20. A next row
            // with a balance of 40 then gets 20 more, cr_used 20 and paid false.
            double creditamount = creditamt;
            for (int i = 0; i < selectedOrdersPayableRows.size(); i++) {
                if (selectedOrdersPayableRows.get(i).hasField("pay_now") &&
                        selectedOrdersPayableRows.get(i).getBoolean("pay_now")) {
                    // if any balance amount pending should pay with credits
                    double amountTotal = selectedOrdersPayableRows.get(i).hasField("outstanding_amount") && selectedOrdersPayableRows.get(i).getDouble("outstanding_amount") > 0 ?
                            selectedOrdersPayableRows.get(i).getDouble("outstanding_amount") : 0;


                    double paid = selectedOrdersPayableRows.get(i).hasField("amt") && selectedOrdersPayableRows.get(i).getDouble("amt") > 0 ?
                            selectedOrdersPayableRows.get(i).getDouble("amt") : 0;

                    // check whether any pending cash pending for payment
                    double balance_left = amountTotal - paid;
                    // Remainders of 1 or less are left as they are and get no credit.
                    if (balance_left > 1) {
                        if (balance_left == creditamount) {
                            selectedOrdersPayableRows.get(i).put("amt", paid + balance_left);
                            selectedOrdersPayableRows.get(i).put("paid", true);
                            creditamount -= balance_left;
                            selectedOrdersPayableRows.get(i).put("cr_used", balance_left);
                        } else if (balance_left < creditamount && (creditamount - balance_left) < 1) {
                            selectedOrdersPayableRows.get(i).put("amt", paid + balance_left);
                            selectedOrdersPayableRows.get(i).put("paid", true);
                            creditamount -= balance_left;
                            selectedOrdersPayableRows.get(i).put("cr_used", balance_left);
                        } else if (creditamount < balance_left && (balance_left - creditamount) < 1) {
                            selectedOrdersPayableRows.get(i).put("amt", paid + balance_left);
                            selectedOrdersPayableRows.get(i).put("paid", true);
                            creditamount = 0;
                            selectedOrdersPayableRows.get(i).put("cr_used", balance_left);
                        } else if (balance_left > creditamount) {
                            selectedOrdersPayableRows.get(i).put("amt", paid + creditamount);
                            selectedOrdersPayableRows.get(i).put("paid", false);
                            selectedOrdersPayableRows.get(i).put("cr_used", creditamount);
                            creditamount = 0;
                        } else if (creditamount > balance_left) {
                            selectedOrdersPayableRows.get(i).put("paid", true);
                            creditamount -= balance_left;
                            selectedOrdersPayableRows.get(i).put("amt", paid + balance_left);
                            selectedOrdersPayableRows.get(i).put("cr_used", balance_left);
                        }
                    }
                }
            }

            JSONObject data = new JSONObject();
            JSONArray invoices = new JSONArray();
            JSONArray cr_notes = new JSONArray();

            // Every ticked row is sent, including ones the cash and credit did not reach, and each
            // id is also collected for the local refresh after upload.
            for (OEDataRow invoice : selectedOrdersPayableRows) {
                JSONObject invoiceObject = new JSONObject();
                syncedOrders.add(invoice.getInt("id"));

                invoiceObject.put("id", invoice.getInt("id"));
                invoiceObject.put("name", invoice.getString("name"));
                invoiceObject.put("date_invoice", invoice.getString("date_invoice"));
                invoiceObject.put("amount_total", invoice.getDouble("amount_total"));
                invoiceObject.put("outstanding_amount", invoice.getDouble("outstanding_amount"));
                // cr_used is always present in the payload, as 0 when no credit went to this row.
                if (invoice.hasField("cr_used") && invoice.getDouble("cr_used") > 0) {
                    invoiceObject.put("cr_used", invoice.getDouble("cr_used"));
                } else {
                    invoiceObject.put("cr_used", 0);
                }
                // write_off, tot_amt and round_off are always sent as 0.
                invoiceObject.put("write_off", 0);
                invoiceObject.put("tot_amt", 0);
                invoiceObject.put("amt", invoice.getDouble("amt"));
                // Remaining balance after this payment; for example, outstanding 100 with amt 70
                // sends a balance of 30.
                invoiceObject.put("balance", invoice.getDouble("outstanding_amount") - invoice.getDouble("amt"));
                invoices.put(invoiceObject);
            }

            // Only credit notes with a positive current_credit_used are sent, each marked selected
            // with that value as used. Notes the user left untouched are dropped.
            if (credit_notes_selected != null) {
                for (OEDataRow credit : credit_notes_selected) {
                    JSONObject creditsObject = new JSONObject();
                    creditsObject.put("id", credit.getInt("id"));
                    creditsObject.put("name", credit.getString("name"));
                    creditsObject.put("cn_date", credit.getString("cn_date"));
                    creditsObject.put("amount", credit.getDouble("amount"));
                    creditsObject.put("balance", credit.getDouble("balance"));
                    creditsObject.put("comments", credit.getString("comments"));
                    creditsObject.put("cust_id", credit.getInt("cust_id"));
                    creditsObject.put("cust_code", credit.getString("cust_code"));
                    creditsObject.put("cust_name", credit.getString("cust_name"));

                    if (credit.hasField("current_credit_used") && credit.getDouble("current_credit_used") > 0) {
                        creditsObject.put("selected", true);
                        creditsObject.put("used", credit.getDouble("current_credit_used"));
                        cr_notes.put(creditsObject);
                    }
                }
            }

            // Any method other than "cash", compared case-insensitively, makes a draft payment
            // with whichever optional details paymentData carries. Cash is posted. The state value
            // the popup put into paymentData is not read here.
            if (!paymethod.equalsIgnoreCase("cash")) {
                data.put("state", "draft");
                if (paymentData.contains("cheque_no")) {
                    data.put("cheque_no", paymentData.getString("cheque_no"));
                }
                if (paymentData.contains("cheque_date")) {
                    data.put("cheque_date", paymentData.getString("cheque_date"));
                }
                if (paymentData.contains("branch_name")) {
                    data.put("branch_name", paymentData.getString("branch_name"));
                }
                if (paymentData.contains("ref_id")) {
                    data.put("ref_id", paymentData.getString("ref_id"));
                }
                // config_json holds the card or UPI details; it is read back as a string and
                // parsed so its keys can be copied to the top level of the payload.
                if (paymentData.contains("config_json")) {
                    JSONObject paydata = new JSONObject(paymentData.getString("config_json"));

                    if (paydata.has("upi_id")) {
                        data.put("upi_id", paydata.getString("upi_id"));
                    }
                    if (paydata.has("card_no")) {
                        data.put("card_no", paydata.getString("card_no"));
                    }
                    if (paydata.has("card_name")) {
                        data.put("card_name", paydata.getString("card_name"));
                    }
                }

            } else {
                data.put("state", "posted");
            }

            data.put("invoices", invoices);
            data.put("credit_notes", cr_notes);
            // amount_collected is the amount passed in, while the credit total travels separately
            // as credits_allocated.
            data.put("amount_collected", enteredamount);
            data.put("credits_allocated", creditamt);
            data.put("round_off", 0);
            data.put("payment_type", paymethod);

            // The picture is encoded again here from attachedimage, as JPEG at quality 80 in
            // Base64. The datas value the popup put into paymentData is not used.
            if (attachedimage != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                attachedimage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] byteArray = baos.toByteArray();
                data.put("datas", Base64.encodeToString(byteArray, Base64.DEFAULT));
            }

            data.put("mode", "order");

            uploadPaymentToServer(data, syncedOrders);

        } catch (Exception e) {
            // Logs the message with the method name and line number of the first stack frame, then
            // shows a generic toast; no upload happens.
            aLog.performLogging("Collect Secondary Payment", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            e.printStackTrace();
            Toast.makeText(mContext, "Error while Making Payment, Contact Support Team", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the payload wrapped as {"data": ...} to sale_invoice_mark_paid_mobile. On status 200
     * it refreshes the day's local payment data and re-downloads the orders that were paid. The
     * screen is closed afterwards whether the upload succeeded or failed.
     */
    private void uploadPaymentToServer(final JSONObject data, final List<Integer> syncedOrders) {
        final String[] errorMsg = {""};
        BaseFragment.PerformAsyncTask(mContext, "Uploading Payments",
                new Callable<String>() {
                    public String call() throws Exception {
                        JSONObject param = new JSONObject();
                        param.put("data", data);
                        OdooSyncResponse syncResponse = new OdooSyncResponse();

                        OdooResult res = new AppScope(mContext).getServerInstance().callCustomMethod("pwa_dms_connects", "sale_invoice_mark_paid_mobile",
                                param, null, null, null, syncResponse).get().result;
                        if (res != null && res.has("results")) {
                            if (res.getJSONObject("results").has("status") && res.getJSONObject("results").getInt("status") == 200) {
                                errorMsg[0] = "";

                                List<Object> params = new ArrayList<>();
                                params.add(customer_id);
                                // Refreshes the local payment data for the customer for the
                                // current local day after a successful upload.
                                SalePaymentDB.GetPaymentData(mContext, OEDate.getLocalDay(), params);

                                // The list's toString gives, for example, "[12, 15]"; removing the
                                // brackets leaves "12, 15", so the clause becomes "id in (12,
                                // 15)". The list is never empty here, because OK requires at least
                                // one ticked row.
                                List<OEDataRow> salesOrders = new OrdersDB(mContext).selectRaw("id in (" + syncedOrders.toString().replace("[", "").replace("]", "") + ")");
                                List<OEDataRow> primaryOrders = new PrimaryOrdersDB(mContext).selectRaw("id in (" + syncedOrders.toString().replace("[", "").replace("]", "") + ")");

                                // Primary orders are checked first, so only one of the two
                                // services downloads, even if the ids match rows in both tables.
                                if (primaryOrders.size() > 0) {
                                    PrimaryOrdersService.DownloadOrderWithIds(mContext, syncedOrders);
                                } else if(salesOrders.size()>0) {
                                    OrdersService.DownloadOrderWithIds(mContext, syncedOrders);
                                }

                            } else if (res.getJSONObject("results").has("status") && res.getJSONObject("results").getInt("status") == 203) {
                                if (res.getJSONObject("results").has("msg")) {
                                    errorMsg[0] = res.getJSONObject("results").getString("msg");
                                } else {
                                    errorMsg[0] = "Error while Making Payment, Contact Support Team";
                                }
                            } else {
                                errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";
                            }

                        } else {
                            errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";
                        }
                        return null;
                    }
                },
                new Callable<String>() {
                    public String call() throws Exception {

                        // The back-press handler is cleared and the fragment popped before the
                        // result dialog is shown, so the user always leaves this screen after an
                        // upload attempt.
                        scope.main().setOnBackPressed(null, null);
                        scope.main().getSupportFragmentManager().popBackStack();
                        if (!errorMsg[0].equalsIgnoreCase("")) {
                            BaseFragment.ShowAlertDialog(mContext, "Error", errorMsg[0]);
                        } else {
                            new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("Success")
                                    .setContentText("Payment Collect Successfully")
                                    .show();
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * Supplies SaleOrderPaymentDB as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new SaleOrderPaymentDB(context);
    }

    /**
     * This screen adds no drawer items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Collect Payment";
    }

    /**
     * Shows the credit notes in a popup over a dimmed background. OK passes the chosen notes and
     * the amount shown in tvPayableAmt to showSelectionPopup, and Cancel closes the popup without
     * paying. Errors are logged and the popup is not shown.
     */
    private void showCreditPopup(final double enteredamount, final String order_type, final List<OEDataRow> credits_available) {
        try {
            dismissBackground = true;
            // This is the same list LoadData captured, not a copy, so resetting pay_now here also
            // clears any choice left from an earlier opening of the popup.
            final List<OEDataRow> credit_notes = credits_available;
            for (int i = 0; i < credit_notes.size(); i++) {
                credit_notes.get(i).put("pay_now", false);
            }
            // inflate the layout of the popup window
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.credit_selection_popup, null);

            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // get a reference to the views in the popup window
            Button btnok = (Button) popupView.findViewById(R.id.okNumButton);
            Button btnCancel = (Button) popupView.findViewById(R.id.cancelNumButton);
            final TextView currency_image = (TextView) popupView.findViewById(R.id.currency_image);
            final LinearLayout currencyImageLyt = (LinearLayout) popupView.findViewById(R.id.currencyImageLyt);

            final TextView tvPayableAmt = (TextView) popupView.findViewById(R.id.tvPayableAmt);

            RecyclerView credit_itemslist = (RecyclerView) popupView.findViewById(R.id.credit_itemslist);
            // The adapter receives the payable TextView and the entered amount along with the
            // notes; getCreditList later returns the notes for the next step.
            final NewCreditItemsAdapter creditItemsAdapter = new NewCreditItemsAdapter(mContext, credit_notes, tvPayableAmt, enteredamount);
            credit_itemslist.setAdapter(creditItemsAdapter);
            credit_itemslist.setHasFixedSize(true);
            credit_itemslist.setNestedScrollingEnabled(false);
            creditItemsAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(mContext);
            credit_itemslist.setLayoutManager(layoutManager);

            // Starts as the entered cash amount; OK parses whatever this view shows and passes it
            // on, and collectPayment sends that value as amount_collected.
            tvPayableAmt.setText(Double.toString(enteredamount));

            // The currency row appears only when MainActivity has a non-empty symbol.
            if (!MainActivity.currency_symbol.equalsIgnoreCase("")) {
                currency_image.setText(MainActivity.currency_symbol);
                currencyImageLyt.setVisibility(View.VISIBLE);
            } else {
                currencyImageLyt.setVisibility(View.GONE);
            }

            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

            btnok.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // Set before dismiss so the dismiss listener keeps the dim for the
                    // payment-type popup, which sets it again itself. Each new credit popup resets
                    // the flag to true.
                    dismissBackground = false;
                    showSelectionPopup(Double.parseDouble(tvPayableAmt.getText().toString()), order_type, creditItemsAdapter.getCreditList());
                    popupWindow.dismiss();
                }
            });
            btnCancel.setOnClickListener(new SingleClickListener() {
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
                        if (dismissBackground) {
                            // Alpha 0 clears the dim applied below with alpha 220. Failures are
                            // only printed, because the activity may be gone by then.
                            new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            final MainActivity main = new AppScope(getActivity()).main();

            main.mainframe.getForeground().setAlpha(220);
            // Showing is queued on the drawer layout, so showAtLocation runs from that view's
            // message queue rather than inside this call.
            main.mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });

        } catch (Exception e) {
            aLog.performLogging("Credit Selection Popup", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            e.printStackTrace();
        }
    }

    /**
     * Opens a date picker starting today that does not allow earlier days, and writes the choice
     * into the given view as the day, the first three letters of the default-locale month name,
     * and the year. That text is later sent unchanged as cheque_date.
     */
    private static void showDayPicker(Context context, final TextView scheduledate) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthInYear = calendar.get(Calendar.MONTH);
        int dayInMonth = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener dialogListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // month is zero-based, which matches the index into getMonths.
                scheduledate.setText(dayOfMonth + " " + (new DateFormatSymbols().getMonths()[month]).substring(0, 3) + " " + year);
            }
        };

        DatePickerDialog picker = new DatePickerDialog(context, dialogListener, year, monthInYear, dayInMonth);
        picker.getDatePicker().setMinDate(calendar.getTimeInMillis());
        picker.show();
    }

    /**
     * Shows the payment-type popup. It offers only the installed methods, shows each method's
     * detail fields, takes an optional photo, shows the credit total, and on OK validates the
     * fields, builds an OEValues and calls collectPayment. credit_notes_selected is null when no
     * credit step was taken.
     */
    private void showSelectionPopup(final double enteredamount, final String order_type, final List<OEDataRow> credit_notes_selected) {
        try {
            // inflate the layout of the popup window
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.payment_type_selection_popup, null);

            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // get a reference to the views in the popup window
            Button btnok = (Button) popupView.findViewById(R.id.okNumButton);

            final LinearLayout take_photo_lyt = (LinearLayout) popupView.findViewById(R.id.take_photo_lyt);
            final LinearLayout payment_cheque_dd_view = (LinearLayout) popupView.findViewById(R.id.payment_cheque_dd_view);

            TextView tvPayableAmt = (TextView) popupView.findViewById(R.id.tvPayableAmt);
            final TextView tvCreditAmt = (TextView) popupView.findViewById(R.id.tvCreditAmt);
            tvPayableAmt.setText(Double.toString(enteredamount));

            LinearLayout creditLayout = (LinearLayout) popupView.findViewById(R.id.creditLayout);

            final LinearLayout payment_netbanking_view = (LinearLayout) popupView.findViewById(R.id.payment_netbanking_view);
            final EditText payment_netbanking_bankname = (EditText) popupView.findViewById(R.id.payment_netbanking_bankname);
            final EditText payment_netbanking_reference = (EditText) popupView.findViewById(R.id.payment_netbanking_reference);

            final LinearLayout payment_upi_view = (LinearLayout) popupView.findViewById(R.id.payment_upi_view);
            final EditText payment_upi_id = (EditText) popupView.findViewById(R.id.payment_upi_id);
            final EditText payment_upi_reference = (EditText) popupView.findViewById(R.id.payment_upi_reference);

            final LinearLayout payment_card_view = (LinearLayout) popupView.findViewById(R.id.payment_card_view);
            final EditText payment_card_no = (EditText) popupView.findViewById(R.id.payment_card_no);
            final EditText payment_card_name = (EditText) popupView.findViewById(R.id.payment_card_name);


            final TextView txvPhoto = (TextView) popupView.findViewById(R.id.txvPhoto);

            final ModifiedSearchableSpinner spnPaymentType = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnPaymentType);
            // Cash is always first, with id 0. The other entries appear only when their feature
            // module is installed, so their ids need not match their positions in the list.
            final List<SpinnerObject> paymentTypeObjects = new ArrayList<>();
            paymentTypeObjects.add(new SpinnerObject(0, "Cash"));
            if (ModulesConfig.IsInstalled("feature_collect_cheque_payment", mContext)) {
                paymentTypeObjects.add(new SpinnerObject(1, "Cheque"));
            }
            if (ModulesConfig.IsInstalled("feature_collect_netbanking", mContext)) {
                paymentTypeObjects.add(new SpinnerObject(2, "Net Banking"));
            }
            if (ModulesConfig.IsInstalled("feature_collect_upi", mContext)) {
                paymentTypeObjects.add(new SpinnerObject(3, "UPI"));
            }
            if (ModulesConfig.IsInstalled("feature_collect_credit_card", mContext)) {
                paymentTypeObjects.add(new SpinnerObject(4, "Credit Card"));
            }
            if (ModulesConfig.IsInstalled("feature_collect_debit_card", mContext)) {
                paymentTypeObjects.add(new SpinnerObject(5, "Debit Card"));
            }

            ArrayAdapter<SpinnerObject> paymentTypeAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, paymentTypeObjects);
            spnPaymentType.setAdapter(paymentTypeAdapter);
            spnPaymentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Branches on the display text. "Cash" falls to the default, which hides every
                    // detail view and the photo prompt.
                    switch (paymentTypeObjects.get(position).getValue()) {
                        case "Cheque":
                            payment_cheque_dd_view.setVisibility(View.VISIBLE);
                            take_photo_lyt.setVisibility(View.VISIBLE);
                            payment_netbanking_view.setVisibility(View.GONE);
                            payment_upi_view.setVisibility(View.GONE);
                            payment_card_view.setVisibility(View.GONE);
                            txvPhoto.setText("*Take Photo of Cheque to collect payment");
                            break;
                        case "Net Banking":
                            payment_netbanking_view.setVisibility(View.VISIBLE);
                            take_photo_lyt.setVisibility(View.VISIBLE);
                            payment_cheque_dd_view.setVisibility(View.GONE);
                            payment_upi_view.setVisibility(View.GONE);
                            payment_card_view.setVisibility(View.GONE);
                            txvPhoto.setText("*Upload Photo of Payment Reference");
                            break;
                        case "UPI":
                            payment_upi_view.setVisibility(View.VISIBLE);
                            take_photo_lyt.setVisibility(View.VISIBLE);
                            payment_netbanking_view.setVisibility(View.GONE);
                            payment_cheque_dd_view.setVisibility(View.GONE);
                            payment_card_view.setVisibility(View.GONE);
                            txvPhoto.setText("*Upload Photo of Payment Reference");
                            break;
                        case "Credit Card":
                        case "Debit Card":
                            payment_card_view.setVisibility(View.VISIBLE);
                            take_photo_lyt.setVisibility(View.VISIBLE);
                            payment_netbanking_view.setVisibility(View.GONE);
                            payment_upi_view.setVisibility(View.GONE);
                            payment_cheque_dd_view.setVisibility(View.GONE);
                            txvPhoto.setText("*Upload Photo of Payment Reference");
                            break;
                        default:
                            payment_cheque_dd_view.setVisibility(View.GONE);
                            take_photo_lyt.setVisibility(View.GONE);
                            payment_netbanking_view.setVisibility(View.GONE);
                            payment_upi_view.setVisibility(View.GONE);
                            payment_card_view.setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Uses the same sum that collectPayment computes again; the credit row is hidden when
            // nothing was used.
            if (credit_notes_selected != null && credit_notes_selected.size() > 0) {
                double creditTotal = updateCreditRows(credit_notes_selected);

                if (creditTotal > 0) {
                    tvCreditAmt.setText("" + MathHelper.roundFloat((float) creditTotal));
                } else {
                    creditLayout.setVisibility(View.GONE);
                }
            } else {
                creditLayout.setVisibility(View.GONE);
            }

            // Cheque View Materials Initialization
            final EditText payment_cheque_reference = (EditText) popupView.findViewById(R.id.payment_cheque_reference);
            final TextView payment_cheque_date = (TextView) popupView.findViewById(R.id.payment_cheque_date);
            final EditText payment_cheque_bank = (EditText) popupView.findViewById(R.id.payment_cheque_bank);

            final ImageView attachement = (ImageView) popupView.findViewById(R.id.selfie_image);

            // The cheque date defaults to today in display format until the picker changes it.
            payment_cheque_date.setText(OEDate.convertToDisplayDate(OEDate.getDay(), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            payment_cheque_date.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    showDayPicker(mContext, payment_cheque_date);
                }
            });


            // Both the image view and the take-photo layout start the same capture intent, so the
            // user can retake a photo after one is shown.
            attachement.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    FileHelper.imageCaptureIntent(mContext);
                }
            });

            SingleClickListener listener = new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    FileHelper.imageCaptureIntent(mContext);
                }
            };

            take_photo_lyt.setOnClickListener(listener);

            // Handles three request codes in order: a gallery pick is cropped, request code 1
            // crops the local temp.jpg if it exists, and a crop result becomes the attached
            // bitmap. Request code 404 shows a crop-failure toast, and any result that is not
            // RESULT_OK shows an invalid-response toast.
            new AppScope(mContext).main().setResponseListener(new ResponseListener() {
                @Override
                public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {

                    if (resultCode == Activity.RESULT_OK) {
                        if (requestCode == Crop.REQUEST_PICK) {
                            Uri selectedImage = data.getData();
                            CameraHelper.beginCrop(mContext, selectedImage, 2);
                        } else if (requestCode == 1) {
                            File capturedImage = FileHelper.getLocalFile(mContext, "temp.jpg");
                            if (capturedImage.exists()) {
                                CameraHelper.beginCrop(mContext, Uri.fromFile(capturedImage), 2);
                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (requestCode == UCrop.REQUEST_CROP) {
                            Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                            if (bitmap != null) {
                                attachement.setImageBitmap(bitmap);
                                // Storing the bitmap in the field lets OK and collectPayment both
                                // use it; the prompt is then hidden and the preview shown.
                                attachedimage = bitmap;
                                take_photo_lyt.setVisibility(View.GONE);
                                attachement.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (requestCode == 404) {
                            Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Starts hidden; only choosing "Cheque" in the spinner shows it.
            payment_cheque_dd_view.setVisibility(View.GONE);

            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

            btnok.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The selected id is used as the index into paymentTypeObjects, which holds
                    // for an ArrayAdapter because its item id is the item's position.
                    String paymethod = paymentTypeObjects.get((int) spnPaymentType.getSelectedItemId()).getValue();
                    final OEValues paymentData = new OEValues();

                    if (attachedimage != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        attachedimage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        byte[] byteArray = baos.toByteArray();
                        paymentData.put("datas", Base64.encodeToString(byteArray, Base64.DEFAULT));
                    }

                    // Each non-cash method needs both of its fields. Returning early skips
                    // dismiss, so the popup stays open and the user can correct the fields.
                    if (paymethod.equalsIgnoreCase("Credit Card") || paymethod.equalsIgnoreCase("Debit Card")) {
                        if (payment_card_no.getText().toString().equalsIgnoreCase("") || payment_card_name.getText().toString().equalsIgnoreCase("")) {
                            BaseFragment.ShowAlertDialog(mContext, "Oops. . .", "Card Number And Card Name Cannot Be Empty !!!");
                            return;
                        }

                        if (paymethod.equalsIgnoreCase("Credit Card")) {
                            paymentData.put("payment_type", "Credit Card");
                        } else {
                            paymentData.put("payment_type", "Debit Card");
                        }

                        // The card details go into a nested JSONObject under config_json, which
                        // collectPayment parses and copies into the payload.
                        paymentData.put("state", "draft");
                        JSONObject data = new JSONObject();
                        data.put("card_no", payment_card_no.getText().toString());
                        data.put("card_name", payment_card_name.getText().toString());
                        paymentData.put("config_json", data);

                    } else if (paymethod.equalsIgnoreCase("UPI")) {
                        if (payment_upi_id.getText().toString().equalsIgnoreCase("") || payment_upi_reference.getText().toString().equalsIgnoreCase("")) {
                            BaseFragment.ShowAlertDialog(mContext, "Oops. . .", "UPI ID And Reference Cannot Be Empty !!!");
                            return;
                        }

                        paymentData.put("payment_type", "UPI");
                        paymentData.put("ref_id", payment_upi_reference.getText().toString());
                        paymentData.put("state", "draft");
                        JSONObject data = new JSONObject();
                        data.put("upi_id", payment_upi_id.getText().toString());
                        paymentData.put("config_json", data);

                    } else if (paymethod.equalsIgnoreCase("Net Banking")) {

                        if (payment_netbanking_bankname.getText().toString().equalsIgnoreCase("") || payment_netbanking_reference.getText().toString().equalsIgnoreCase("")) {
                            BaseFragment.ShowAlertDialog(mContext, "Oops. . .", "Bank And Reference Cannot Be Empty !!!");
                            return;
                        }

                        paymentData.put("payment_type", "Net Banking");
                        paymentData.put("ref_id", payment_netbanking_reference.getText().toString());
                        paymentData.put("branch_name", payment_netbanking_bankname.getText().toString());
                        paymentData.put("state", "draft");

                    } else if (paymethod.equalsIgnoreCase("Cheque")) {

                        if (payment_cheque_bank.getText().toString().equalsIgnoreCase("") || payment_cheque_reference.getText().toString().equalsIgnoreCase("")) {
                            BaseFragment.ShowAlertDialog(mContext, "Oops. . .", "Bank And Cheque Reference Cannot Be Empty !!!");
                            return;
                        }

                        // A cheque photo is mandatory only when the strict-upload module is
                        // installed; otherwise the photo is optional.
                        if (ModulesConfig.IsInstalled("feature_strict_upload_cheque_image", mContext) &&
                                attachedimage == null) {
                            BaseFragment.ShowAlertDialog(mContext, "Oops. . .", "Photo of Cheque is Mandatory, Kindly Upload !!!");
                            return;
                        }

                        // Written in lower case, like "cash" below; collectPayment only checks for
                        // "cash" to choose a posted or a draft state.
                        paymentData.put("payment_type", "cheque");
                        paymentData.put("cheque_no", payment_cheque_reference.getText().toString());
                        paymentData.put("cheque_date", payment_cheque_date.getText().toString());
                        paymentData.put("branch_name", payment_cheque_bank.getText().toString());
                        paymentData.put("state", "draft");
                        if (attachedimage != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            attachedimage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                            byte[] byteArray = baos.toByteArray();
                            paymentData.put("datas", Base64.encodeToString(byteArray, Base64.DEFAULT));
                        }

                    } else {
                        paymentData.put("payment_type", "cash");
                        paymentData.put("state", "posted");
                    }

                    // collectPayment builds the payload and starts the upload before this popup is
                    // dismissed.
                    collectPayment(enteredamount, paymentData, credit_notes_selected);

                    if (order_type.equalsIgnoreCase("S")) {

                    }
                    popupWindow.dismiss();
                }
            });

            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // Unlike the credit popup, this one always clears the dim when it closes.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    try {
                        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            final MainActivity main = new AppScope(getActivity()).main();

            // Dims the main frame to alpha 220 before the popup is shown; the dismiss listener
            // above sets it back to 0.
            main.mainframe.getForeground().setAlpha(220);
            main.mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });

        } catch (Exception e) {
            aLog.performLogging("Payment Selection Popup", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            e.printStackTrace();
        }
    }

    /**
     * Only reads the rows: it sums each positive current_credit_used and ignores missing or
     * non-positive values. For example, 30, 0 and 20 give 50, and a null list gives 0.
     */
    public double updateCreditRows(List<OEDataRow> creditRows) throws Exception {
        double creditamt = 0;
        if (creditRows != null) {
            for (OEDataRow row : creditRows) {
                if (row.hasField("current_credit_used") && row.getDouble("current_credit_used") > 0) {
                    creditamt = creditamt + row.getDouble("current_credit_used");
                }
            }
        }
        return creditamt;
    }

    /**
     * Resets the selection state, then collects the ticked rows from the adapter. Rows with
     * outstanding 0 or less come first and positive ones after, each group in list order. For
     * example, ticked outstandings 80, 0 and 40 give rows [0, 80, 40] and a payable amount of 120.
     * Returns true when at least one row is ticked.
     */
    private boolean checkAnyOrdersSelected() {
        boolean flag = false;
        List<OEDataRow> invoiceList = new ArrayList<>();
        List<OEDataRow> noPayNowList = new ArrayList<>();
        selectedOrdersPayableRows = new ArrayList<>();
        selectedOrdersPayableAmount = 0.0;

        for (OEDataRow orderrow : collectOutstandingAdapter.getOrdersList()) {
            // Calculate the total selected order to compare with the user given amount
            if (orderrow.hasField("pay_now") && orderrow.getBoolean("pay_now")) {
                selectedOrdersPayableAmount = selectedOrdersPayableAmount + orderrow.getDouble("outstanding_amount");

                // sort the values based on amount payable
                if (orderrow.getDouble("outstanding_amount") > 0) {
                    invoiceList.add(orderrow);
                } else {
                    noPayNowList.add(orderrow);
                }

                flag = true;
            }
        }

        // True exactly when some row was ticked, which is the same condition that set flag.
        if (invoiceList.size() > 0 || noPayNowList.size() > 0) {
            selectedOrdersPayableRows.addAll(noPayNowList);
            selectedOrdersPayableRows.addAll(invoiceList);
        }

        return flag;
    }
}
