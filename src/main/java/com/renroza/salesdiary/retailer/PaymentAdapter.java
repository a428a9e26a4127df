/*
 * Shows a retailer's or distributor's payments in a RecyclerView with three kinds of rows: an
 * outstanding-balance header at the first position, payment cards in between, and a "view all"
 * footer at the last position. The type string picks the flow: "S" refreshes unpaid orders,
 * payments and the outstanding balance of the retailer in the bundle, while any other value works
 * on the distributor in the bundle. A successful refresh writes the balance and type into the
 * shared bundle and opens CollectPayment. The footer passes the same bundle to PaymentHistory.
 * Card colours show each payment's error and sync state, and setData swaps the rows in place.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.deliveryplan.DelivaryPlan;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.payment.CollectPayment;
import com.renroza.salesdiary.payment.PaymentHistory;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<OEDataRow> payment_list;
    private OEDataRow retailer_row;
    /**
     * The same Bundle is mutated by the header and footer click handlers before each navigation,
     * so keys written by one flow stay in it for later screens.
     */
    Bundle bundle;
    String type;
    String outBalance = "0.0";
    /**
     * Written by the background callable of the "S" flow and read by its follow-up callable to
     * decide whether payment collection may open.
     */
    boolean paymentSync = false;


    /**
     * Keeps the caller's list object rather than a copy, and setData later replaces that object's
     * contents.
     */
    public PaymentAdapter(Context context, List<OEDataRow> payment_list, OEDataRow retailer_row, Bundle bundle,String type) {
        this.context = context;
        this.payment_list = payment_list;
        this.retailer_row = retailer_row;
        this.bundle=bundle;
        this.type = type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == 0)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_outstanding_amount, parent, false);
        else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_payments, parent, false);
        }
        return new VHItem(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        // Position 0 is the balance header, so payment_list's first entry is never drawn as a
        // payment.
        if (position == 0) {

            // A type of "S" needs the secondary-payment module and "P" needs the primary-payment
            // module. For any other pairing the header card is hidden.
            boolean has_secondary_payment=(type.equalsIgnoreCase("S")
                    && ModulesConfig.IsInstalled("feature_collect_secondary_payment",context));

            boolean has_primary_payment=(type.equalsIgnoreCase("P")
                    && ModulesConfig.IsInstalled("feature_collect_primary_payment",context));

            if(has_secondary_payment || has_primary_payment ) {
                // The empty string, "false" and "null" all count as no balance and display "0".
                // Any other value is read as a float, rounded, and prefixed with the currency
                // symbol.
                if (!retailer_row.getString("calculated_out_balance").equalsIgnoreCase("") && !retailer_row.getString("calculated_out_balance").equalsIgnoreCase("false") && !retailer_row.getString("calculated_out_balance").equalsIgnoreCase("null")) {
                    ((VHItem) holder).tvOutStandingAmount.setText(MainActivity.currency_symbol + MathHelper.roundFloat(retailer_row.getFloat("calculated_out_balance")));
                } else {
                    ((VHItem) holder).tvOutStandingAmount.setText("0");
                }
                ((VHItem) holder).retailer_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Secondary flow. It downloads the retailer's unpaid orders, then syncs
                        // its payments only if that download succeeded, then refreshes the
                        // outstanding balance.
                        if (type.equalsIgnoreCase("S")) {
                            BaseFragment.PerformAsyncTask(context, "Downloading Orders . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    OEDataRow row = new RetailerDB(context).select(bundle.getInt("retailer_id"));

                                    // Each step overwrites the flag, and the last assignment
                                    // depends only on whether syncOutBalance returned "success". A
                                    // failed order download therefore still allows collection when
                                    // the balance sync succeeds.
                                    paymentSync = false;
                                    paymentSync = OrdersService.downloadUnpaidOrders(context, bundle.getInt("retailer_id"));

                                    if(paymentSync)  {
                                        paymentSync = SaleOrderPaymentDB.performSingleRetailerPayments(context, bundle.getInt("retailer_id"));
                                    }

                                    String res = DelivaryPlan.syncOutBalance(row, context, "");
                                    if (res.equalsIgnoreCase("success")) paymentSync = true;
                                    else paymentSync = false;

                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // The second callable runs after the first and reads the flag
                                    // it set. A false flag shows an offline alert and never opens
                                    // CollectPayment.
                                    if (!paymentSync) {
                                        BaseFragment.ShowAlertDialog(context, "Error", "Cannot Collect Payment in offline");
                                    } else {

                                        try {
                                            OEDataRow retailer = new RetailerDB(context).select(bundle.getInt("retailer_id"));
                                            Double outBalance = 0.0;
                                            // The balance comes from the tcb field when the
                                            // third-party closing balance module is installed.
                                            // Otherwise it comes from calculated_out_balance when
                                            // present and non-empty, and otherwise stays 0.0. For
                                            // example, a calculated_out_balance of "1250.5"
                                            // without that module puts 1250.5 in the bundle.
                                            if (ModulesConfig.IsInstalled("feature_third_party_closing_balance",context))
                                            {
                                                outBalance = Double.parseDouble(retailer.getString("tcb"));
                                            }
                                            else if (retailer.hasField("calculated_out_balance") && !retailer.getString("calculated_out_balance").equalsIgnoreCase(""))
                                            {
                                                outBalance = Double.parseDouble(retailer.getString("calculated_out_balance"));
                                            }


                                            // A parse failure skips this put, yet the type is
                                            // still set and CollectPayment still opens. The bundle
                                            // then keeps whatever outstanding_balance it already
                                            // held.
                                            bundle.putDouble("outstanding_balance", outBalance);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }


                                        bundle.putString("type", "S");
                                        new AppScope(context).main().startChildFragment(new CollectPayment(), bundle, true);
                                    }
                                    return null;
                                }
                            });
                        } else {
                            // Primary flow for the distributor in the bundle. It refreshes the
                            // distributor's balance, then downloads its unpaid orders, and opens
                            // CollectPayment without checking either result.
                            BaseFragment.PerformAsyncTask(context, "Downloading Orders . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {

                                    OEDataRow distributorRow = new DistributorDB(context).select(bundle.getInt("distributor_id"));
                                    DistributorDB.syncOutBalance(distributorRow, context, false);

                                    PrimaryOrdersService.downloadUnpaidOrders(context, bundle.getInt("distributor_id"));
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    try {
                                        OEDataRow distributor = new DistributorDB(context).select(bundle.getInt("distributor_id"));
                                        Double outBalance = 0.0;
                                        if (ModulesConfig.IsInstalled("feature_third_party_closing_balance",context))
                                        {
                                            outBalance = Double.parseDouble(distributor.getString("tcb"));
                                        }
                                        else if (distributor.hasField("calculated_out_balance") && !distributor.getString("calculated_out_balance").equalsIgnoreCase(""))
                                        {
                                            outBalance = Double.parseDouble(distributor.getString("calculated_out_balance"));
                                        }

                                        bundle.putDouble("outstanding_balance", outBalance);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    bundle.putString("type", "P");
                                    new AppScope(context).main().startChildFragment(new CollectPayment(), bundle, true);
                                    return null;
                                }
                            });
                        }
                    }
                });
            }
            else {
                ((VHItem) holder).retailer_card_view.setVisibility(View.GONE);
            }
        } else if (position == getItemCount() - 1) {
            ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the adapter's own type so the history screen shows the same kind of
                    // payments as this list.
                    bundle.putString("type",type);
                    new AppScope(context).main().startChildFragment(new PaymentHistory(), bundle, true);
                }
            });
        } else {
            // Middle positions are payment rows. A null entry leaves the recycled card showing
            // whatever it last displayed.
            if ((payment_list.get(position) != null)) {
                ((VHItem) holder).tvAmount.setText("" + MathHelper.round(payment_list.get(position).getDouble("amount"), 2));

                // Only "cash", "cheque" and "upi" are recognised, ignoring case. A missing field
                // or any other value shows an empty label.
                String pay_type = "";
                if (payment_list.get(position).hasField("payment_type") && payment_list.get(position).getString("payment_type").equalsIgnoreCase("cash")) {
                    pay_type = "Cash";
                } else if (payment_list.get(position).hasField("payment_type") && payment_list.get(position).getString("payment_type").equalsIgnoreCase("cheque")) {
                    pay_type = "Cheque";
                } else if (payment_list.get(position).hasField("payment_type") && payment_list.get(position).getString("payment_type").equalsIgnoreCase("upi")) {
                    pay_type = "UPI";
                }
                ((VHItem) holder).tvPaymentType.setText(pay_type);


                // The stored date is parsed with an English-locale pattern and shown as the day
                // number followed by the month name from the default locale. For example, day 5 of
                // the third month shows as "5 March" in an English locale. An unparseable or
                // missing date clears the text.
                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MMMM");
                Calendar mDateTime = Calendar.getInstance();
                String payment_date = payment_list.get(position).getString("payment_date");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                Date date = null;
                try {
                    date = format.parse(payment_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date != null) {
                    mDateTime.setTime(date);
                    String month = mDateTime.get(Calendar.DAY_OF_MONTH) + " " + mSimpleDateFormat.format(mDateTime.getTime());
                    ((VHItem) holder).tvPaidDate.setText(month);
                } else {
                    ((VHItem) holder).tvPaidDate.setText("");
                }


                // The checks run in priority order. A non-empty error gives pink; otherwise an
                // unsynced row gives green when its id is negative and yellow when it is not;
                // anything else gives white. The white branch restores the colours captured in
                // VHItem, because holders are reused and would otherwise keep the white text set
                // for an earlier row.
                if (payment_list.get(position).hasField("error") && !payment_list.get(position).getString("error").equalsIgnoreCase("")) {
                    ((VHItem) holder).payment_card.setBackgroundResource(R.drawable.shadow_pink);
                    ((VHItem) holder).tvAmount.setTextColor(context.getResources().getColor(R.color.white));
                    ((VHItem) holder).tvPaymentType.setTextColor(context.getResources().getColor(R.color.white));
                    ((VHItem) holder).tvPaidDate.setTextColor(context.getResources().getColor(R.color.white));
                } else if (payment_list.get(position).getInt("sync_status") == in.renroza.base.orm.OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                    if (payment_list.get(position).getInt("id") < 0) {
                        ((VHItem) holder).payment_card.setBackgroundResource(R.drawable.shadow_green);
                        ((VHItem) holder).tvAmount.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvPaymentType.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvPaidDate.setTextColor(context.getResources().getColor(R.color.white));
                    } else {
                        ((VHItem) holder).payment_card.setBackgroundResource(R.drawable.shadow_yellow);
                        ((VHItem) holder).tvAmount.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvPaymentType.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvPaidDate.setTextColor(context.getResources().getColor(R.color.white));
                    }
                } else {
                    ((VHItem) holder).payment_card.setBackgroundResource(R.drawable.shadow_white);
                    ((VHItem) holder).tvAmount.setTextColor(((VHItem) holder).amountColors);
                    ((VHItem) holder).tvPaymentType.setTextColor(((VHItem) holder).typeColors);
                    ((VHItem) holder).tvPaidDate.setTextColor(((VHItem) holder).dateColors);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int TYPE_HEADER = 0;
        int TYPE_NORMAL = 1;
        int TYPE_FOOTER = 2;

        // the last position is always the footer, even when it is also the first one
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        // Because the footer check comes first, a list of size 5 gives header 0, payments 1 to 3
        // and footer 4. A list of size 1 yields only a footer.
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        // The first and last entries of payment_list stand for the header and footer, so the list
        // must hold at least those two for both to appear.
        return payment_list.size();
    }

    /**
     * Holds only the views that match its view type; the fields belonging to other layouts stay
     * null.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        private TextView tvAmount;
        private TextView tvPaymentType;
        private TextView viewAll;
        private TextView tvPaidDate;
        private LinearLayout retailer_card_view;
        private TextView tvOutStandingAmount;
        private TextView tvAmountText;
        LinearLayout payment_card;
        private ColorStateList amountColors, typeColors, dateColors;

        public VHItem(View itemView, int viewType) {
            super(itemView);

            if (viewType == 0) {
                tvOutStandingAmount = itemView.findViewById(R.id.tvOutStandingAmount);
                tvAmountText = itemView.findViewById(R.id.tvAmountText);
                retailer_card_view = itemView.findViewById(R.id.retailer_card_view);
            } else if (viewType == 1) {
                tvAmount = itemView.findViewById(R.id.tvAmount);
                tvPaymentType = itemView.findViewById(R.id.tvPaymentType);
                tvPaidDate = itemView.findViewById(R.id.tvPaidDate);
                payment_card = itemView.findViewById(R.id.payment_card);
                // Saves the layout's original text colours so the white-background case can undo
                // the white text set on coloured cards.
                amountColors = tvAmount.getTextColors();
                typeColors = tvPaymentType.getTextColors();
                dateColors = tvPaidDate.getTextColors();
            } else if (viewType == 2) {
                viewAll = itemView.findViewById(R.id.viewAll);
            }

        }
    }


    /**
     * Opens a centred popup for typing a new whole-number outstanding amount for the given
     * retailer row. The screen behind it is dimmed while it is shown. Confirming updates the label
     * and the retailer's out_balance.
     */
    private void UpdateOutstanding(TextView balancetext, OEDataRow retailerRow) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View ppw = inflater.inflate(R.layout.outstanding_picker, null);

        final PopupWindow popupWindow = new PopupWindow(ppw, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText outstanding_amount = ppw.findViewById(R.id.outstanding_amount);

        final Button okButton = (Button) ppw.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {

            @Override

            public void onClicked(View view) {

                try {
                    // Integer.valueOf accepts only whole numbers. For example, "1500" is saved,
                    // while "1500.50" or an empty field throws and goes to the catch branch.
                    Integer updatedBalance = Integer.valueOf(outstanding_amount.getText().toString());
                    balancetext.setText(MainActivity.currency_symbol + updatedBalance.toString());
                    OEValues outValue = new OEValues();
                    outValue.put("out_balance", updatedBalance);
                    new RetailerDB(context).update(outValue, retailerRow.getInt("id"));
                    // Clears the back-press handler and the dimming, hides the keyboard, and then
                    // dismisses the popup.
                    new AppScope(context).main().setOnBackPressed(null);
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(new AppScope(context).main().getCurrentFocus().getWindowToken(), 0);
                    popupWindow.dismiss();
                } catch (Exception ex) {
                    // On invalid input the popup stays open so the user can correct the amount;
                    // only the keyboard is hidden.
                    Toast.makeText(context, "Enter valid Amount", Toast.LENGTH_LONG).show();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(new AppScope(context).main().getCurrentFocus().getWindowToken(), 0);
                }
            }
        });

        final Button cancelButton = (Button) ppw.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {

            @Override

            public void onClicked(View view) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setFocusable(true);
        // A foreground alpha of 220 dims the main frame behind the popup. Both the OK and cancel
        // paths set it back to 0.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Showing the popup is posted to the drawer layout's queue rather than done immediately,
        // and that layout serves as the popup's anchor.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {

                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * When a list already exists, it is cleared and refilled, so the adapter keeps the same list
     * object. The new context and retailer row replace the old ones, and notifyDataSetChanged
     * rebinds every position.
     */
    public void setData(Context context, List<OEDataRow> payment_list, OEDataRow retailer_row) {
        this.context = context;
        if (this.payment_list != null) {
            this.payment_list.clear();
            this.payment_list.addAll(payment_list);
        } else this.payment_list = payment_list;
        this.retailer_row = retailer_row;
        this.notifyDataSetChanged();

    }
}
