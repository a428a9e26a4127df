/*
 * Binds a list of order rows into route cards, one per order, numbered from 1 in list order.
 * Module flags read from ModulesConfig in the constructor and again in setData decide what each
 * card offers: a deliver or payment button, an outstanding balance that either requests a retailer
 * sync or opens a manual entry popup, and whether delivering opens invoice details or cart order
 * details. For delivered orders onBindViewHolder queries SaleOrderPaymentDB to choose between a
 * "Paid" and a "Payment" button, and it colours six weekly indicator dots from a padded string.
 * The static ShowEditorderPopUp reopens an order for editing only when its date matches today's.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.combo_cart.ComboCartPopup;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;
import com.renroza.salesdiary.invoice.InvoiceDetails;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Uses a single view type, so every item is a VHItem inflated from card_delivary_retailer.
 */
public class DelivaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced by setData; used for resources, database helpers, AppScope navigation and the font
     * assets loaded in VHItem.
     */
    private Context context;

    /**
     * Held by reference: when this list already exists, setData clears it and refills it, so the
     * list passed to the constructor is changed by later setData calls.
     */
    private List<OEDataRow> orders_list;

    /**
     * Shows the deliver button. It comes from the invoice delivery module when the invoice
     * delivery plan is installed, and from the order delivery module otherwise.
     */
    private boolean is_delivery;
    /**
     * Assigned only when the invoice delivery plan is not installed. Otherwise it keeps its
     * previous value, which is false right after construction. It enables the payment dialog on
     * delivered orders.
     */
    private boolean is_payment;
    /**
     * In onBindViewHolder is_outstanding takes precedence over is_manual_outstanding; when neither
     * is set, the outstanding text is hidden.
     */
    private boolean is_outstanding;
    private boolean is_manual_outstanding;

    /**
     * Keeps the caller's list object rather than a copy and evaluates the module flags once;
     * setData repeats the same evaluation.
     */
    public DelivaryAdapter(Context context, List<OEDataRow> orders_list) {

        this.context = context;
        this.orders_list = orders_list;

        // check installed status
        if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)) {

            // Invoice delivery plan path: the delivery button follows the invoice delivery module
            // and is_payment is left untouched.
            is_delivery = ModulesConfig.IsInstalled("feature_invoice_delivery", context);
        } else {

            // Order delivery path: payment and delivery are read as separate modules.
            is_payment = ModulesConfig.IsInstalled("feature_sale_payment", context);
            is_delivery = ModulesConfig.IsInstalled("feature_order_delivery", context);
        }
        is_outstanding = ModulesConfig.IsInstalled("feature_outstanding", context);
        is_manual_outstanding = ModulesConfig.IsInstalled("feature_manual_outstanding", context);

    }

    /**
     * Confirms and then opens SecondaryComboProductSelector to edit the order, but only when
     * date_order parses to the same Date as OEDate.getDay(). Both strings go through the same
     * OEDate.androidDayFormat pattern in the default time zone, so the comparison is only as fine
     * as that pattern. Any parse error or failing field read lands in the outer catch and shows
     * the date mismatch alert instead.
     */
    public static void ShowEditorderPopUp(final Context mContext, final OEDataRow row) {
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern(OEDate.androidDayFormat);
        format.setTimeZone(TimeZone.getDefault());
        try {
            if (format.parse(row.getString("date_order")).equals(format.parse(OEDate.getDay()))) {
                BaseFragment.ShowCustomAlertDialog(mContext, "Order Edit", "Are you sure you want to edit this order?", "YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // order_mid and partner_id are always put. Distributor, beat plan and
                            // schedule ids are added only when the many-to-one link exists and
                            // holds a value, so the selector gets them as optional keys.
                            Bundle manageArgs = new Bundle();
                            manageArgs.putString("order_mid", row.getString("order_mid"));
                            manageArgs.putInt("partner_id", row.getM2ORecord("partner_id").getID());
                            if (row.getM2ORecord("distributor_id") != null && row.getM2ORecord("distributor_id").getValue() != null)
                                manageArgs.putInt("distributor_id", row.getM2ORecord("distributor_id").getID());
                            if (row.getM2ORecord("beat_plan_id") != null && row.getM2ORecord("beat_plan_id").getValue() != null)
                                manageArgs.putInt("beat_plan_id", row.getM2ORecord("beat_plan_id").getID());
                            // The schedule link is passed under the key beat_schedule_id, not
                            // schedule_id.
                            if (row.getM2ORecord("schedule_id") != null && row.getM2ORecord("schedule_id").getValue() != null)
                                manageArgs.putInt("beat_schedule_id", row.getM2ORecord("schedule_id").getID());
                            manageArgs.putString("comment", "order_edit");
                            new AppScope(mContext).main().startDetailFragment(new SecondaryComboProductSelector(), manageArgs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, "NO", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                // The dates differ, for example an order dated the day before today.
                BaseFragment.ShowAlertDialog(mContext, "Cannot Edit","Cannot edit order. Can only edit today's order");
            }
        } catch (Exception e) {
            // Reached when either date fails to parse or a field read such as getString throws.
            BaseFragment.ShowAlertDialog(mContext, "Cannot Edit","Order Date mis-match. Contact Support team.");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same layout is used for every position; viewType is not consulted.
        View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_delivary_retailer, parent, false);
        return new VHItem(itemview);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The whole bind runs in one try block. An exception part way through stops the remaining
        // steps, so those views keep whatever the recycled holder last showed.
        try {
            final OEDataRow row = orders_list.get(position);
            String name = row.getString("name");
            ((VHItem) holder).tvRetailerName.setText(name);
            ((VHItem) holder).tvSequenceNo.setText(Integer.toString(position + 1));

            // Missing coordinates fall back to 0.0. A present but non-numeric value throws
            // NumberFormatException and aborts the rest of the bind.
            final double latitude = row.hasField("partner_latitude") ? Double.parseDouble(row.get("partner_latitude").toString()) : 0.0;

            final double longitude = row.hasField("partner_longitude") ? Double.parseDouble(row.get("partner_longitude").toString()) : 0.0;

            ((VHItem) holder).tvDistance.setText(MathHelper.roundFloat(row.getFloat("delivery_distance")) + " KM");

            // Adds the " , " separator only when both parts contribute. For example, street "Main
            // Rd" with street2 "Block 4" gives "Main Rd , Block 4", and street2 alone gives "Block
            // 4".
            String str = "";
            if (row.hasField("street")) {
                str += row.getString("street");
            }
            if (row.hasField("street2")) {
                if (str.equals("")) {
                    str = str + row.getString("street2");
                } else {
                    str = str + " , " + row.getString("street2");
                }
            }
            ((VHItem) holder).tvRetailerAddress1.setText(str);

            // The area name comes from browsing the area_id link. It stays empty when the link,
            // its value, the browsed row or its name field is missing.
            String area = "";
            OEM2ORecord m2orec = row.getM2ORecord("area_id");
            if (m2orec != null && row.getM2ORecord("area_id").getValue() != null && row.getM2ORecord("area_id").browse() != null) {
                OEDataRow areaRow = m2orec.browse();
                if (areaRow.hasField("name")) {
                    area = area + areaRow.getString("name");
                }
            }
            ((VHItem) holder).tvRetailerAddress2.setText(area);

            // Map Navigation
            ((VHItem) holder).layoutRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a navigation intent from the captured coordinates and limits it to
                    // the maps app package. A row without coordinates navigates to 0.0,0.0.
                    String uri = "google.navigation:q=" + latitude + "," + longitude;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setPackage("com.google.android.apps.maps");
                    context.startActivity(intent);
                }
            });

            // Visibility is set both ways on every bind because holders are recycled between rows.
            if (is_delivery) {
                ((VHItem) holder).btnDeliver.setVisibility(View.VISIBLE);
            } else {
                ((VHItem) holder).btnDeliver.setVisibility(View.GONE);
            }
            ((VHItem) holder).retailer_card_view.setBackground(((VHItem) holder).cardBackground);
            ((VHItem) holder).retailer_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((VHItem) holder).retailer_card_view.setBackgroundColor(context.getResources().getColor(R.color.colorOnAction));
                    Bundle args = new Bundle();
                    // A retailer_id of 0 or less is treated as not yet synced: a toast is shown
                    // instead of opening the retailer actions screen.
                    if (row.getM2ORecord("retailer_id").getID() > 0) {
                        args.putInt("id", row.getM2ORecord("retailer_id").getID());
                        new AppScope(context).main().startChildFragment(new ConfigurableRetailerActionsFragment(), args, true);
                    } else {
                        Toast.makeText(context, " Please sync the records to proceed!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Not read again after the outstanding branch sets it; it is only a holder for the
            // text shown.
            String out = "0.0";
            if (is_outstanding) {
                // retailer out balance
                ((VHItem) holder).layoutRetailerOutstanding.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // Loads the retailer row fresh from RetailerDB. It then passes that row, a
                        // new DelivaryPlan, this card's outstanding TextView and the order state
                        // to DelivaryPlan.requestRetailerSync.
                        OEDataRow retailerRow = null;
                        retailerRow = new RetailerDB(context).select(row.getM2ORecord("retailer_id").getID());
                        DelivaryPlan mn = new DelivaryPlan();
                        DelivaryPlan.requestRetailerSync(context, retailerRow, mn, ((VHItem) holder).tvOutstanding, row.getString("state"));

                    }
                });
                // Uses the precomputed calculated_out_balance, rounded by MathHelper.roundFloat.
                // Without that field the card shows the currency symbol followed by 0.0.
                out = row.hasField("calculated_out_balance") ? String.valueOf(MathHelper.roundFloat(row.getFloat("calculated_out_balance"))) : "0.0";
                ((VHItem) holder).tvOutstanding.setText(MainActivity.currency_symbol + out);
            } else if (is_manual_outstanding) {
                // Manual mode: tapping the amount opens the UpdateOutstanding popup for the
                // freshly selected retailer row.
                SingleClickListener singleClickListener = new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        OEDataRow retailerRow = null;
                        retailerRow = new RetailerDB(context).select(row.getM2ORecord("retailer_id").getID());
                        UpdateOutstanding(((VHItem) holder).tvOutstanding, retailerRow);
                    }
                };
                ((VHItem) holder).tvOutstanding.setOnClickListener(singleClickListener);
                // Shows out_balance only when it holds a real value. The empty string and the
                // texts false and null, in any case, are shown as "-".
                if (!row.getString("out_balance").equalsIgnoreCase("") && !row.getString("out_balance").equalsIgnoreCase("false") && !row.getString("out_balance").equalsIgnoreCase("null")) {
                    ((VHItem) holder).tvOutstanding.setText(MainActivity.currency_symbol + MathHelper.roundFloat(row.getFloat("out_balance")));
                } else {
                    ((VHItem) holder).tvOutstanding.setText("-");
                }
            } else {
                ((VHItem) holder).tvOutstanding.setVisibility(View.GONE);
            }

            // Set only when the recorded credits exactly cancel the order total. It is read again
            // further down to keep the payment button unclickable.
            boolean paid = false;
            // payment state of delivered orders
            if (row.getString("d_status").equals("delivered")) {
                String[] args = new String[1];
                // The order's local id is the query argument, and only payment rows with cd = 'Cr'
                // count against the total.
                args[0] = row.getInt("id") + "";
                Float bal = row.getFloat("amount_total");
                SaleOrderPaymentDB saleOrderPaymentDB = new SaleOrderPaymentDB(context);
                List<OEDataRow> payList = saleOrderPaymentDB.select("order_id = ? and cd = 'Cr' ", args);

                if (payList.size() > 0) {
                    // Float.toString gives each amount as its shortest decimal text before it
                    // enters BigDecimal. Example: total 100.5 with credits 60.25 and 40.25 gives
                    // 0, so the card shows "Paid". Overpaying leaves a negative balance, which
                    // still shows "Payment".
                    BigDecimal balDecimal = new BigDecimal(Float.toString(bal));
                    for (OEDataRow payRow : payList) {
                        bal = (bal - payRow.getFloat("amount"));
                        balDecimal = balDecimal.subtract(new BigDecimal(Float.toString(payRow.getFloat("amount"))));
                    }
                    // The amounts are subtracted as decimals: "Paid" appears only when the payments
                    // add up exactly to the total.
                    if (balDecimal.signum() == 0) {
                        // Paid styling: white background with primary text, not clickable.
                        paid = true;
                        ((VHItem) holder).tvCollected.setText(Float.toString(row.getFloat("amount_total")));
                        ((VHItem) holder).btnDeliver.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_primary_white));
                        ((VHItem) holder).btnDeliver.setClickable(false);
                        ((VHItem) holder).btnDeliver.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        ((VHItem) holder).btnDeliver.setText("Paid");
                    } else {
                        ((VHItem) holder).tvCollected.setText(Float.toString(row.getFloat("amount_total")));
                        ((VHItem) holder).btnDeliver.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_primary));
                        ((VHItem) holder).btnDeliver.setClickable(true);
                        ((VHItem) holder).btnDeliver.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        ((VHItem) holder).btnDeliver.setText("Payment");
                    }
                } else {
                    ((VHItem) holder).tvCollected.setText(Float.toString(row.getFloat("amount_total")));
                    ((VHItem) holder).btnDeliver.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_primary));
                    ((VHItem) holder).btnDeliver.setClickable(true);
                    ((VHItem) holder).btnDeliver.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    ((VHItem) holder).btnDeliver.setText("Payment");
                }


            } else {
                ((VHItem) holder).tvCollected.setText(Float.toString(row.getFloat("amount_total")));
                ((VHItem) holder).btnDeliver.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                ((VHItem) holder).btnDeliver.setTextColor(context.getResources().getColor(R.color.colorWhite));
                ((VHItem) holder).btnDeliver.setText("Deliver");
            }

            // Delivery
            ((VHItem) holder).btnDeliver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // This delivery listener is attached to every card; for delivered orders
                        // with is_payment set it is replaced below. In invoice mode the row's id
                        // is passed under the key order_mid. In order mode the row's order_mid and
                        // type "S" go to the cart details screen.
                        if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)) {
                            Bundle manageArgs = new Bundle();
                            manageArgs.putString("order_mid", row.getString("id"));
                            manageArgs.putString("called_from_delivery_plan", "true");

                            new AppScope(context).main().startChildFragment(new InvoiceDetails(), manageArgs, true);
                        } else {

                            Bundle bundle = new Bundle();
                            bundle.putString("order_mid", row.getString("order_mid"));
                            bundle.putString("called_from_delivery_plan", "true");
                            bundle.putString("type", "S");

                            new AppScope(context).main().startDetailFragment(new ComboCartOrderDetails(), bundle);
                        }

                    } catch (Exception e) {
                        // Navigation failures are only logged.
                        e.printStackTrace();
                    }
                }
            });


            // Delivered orders: with payments enabled the button opens the payment dialog for the
            // partner and inv_supplier_id. Otherwise the label becomes "Details" and the delivery
            // listener above stays in place.
            if (row.getString("d_status").equals("delivered")) {
                if (is_payment) {
                    ((VHItem) holder).btnDeliver.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Partner id, inv_supplier_id and type "S" are the dialog's
                                // inputs; any exception is only logged.
                                ComboCartPopup.ShowPaymentDialog(context, row.getM2ORecord("partner_id").getID(), row.getInt("inv_supplier_id"), "S");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // setOnClickListener makes a view clickable again, so the setClickable(false)
                    // of a paid card is undone by the listeners attached after it and must be
                    // repeated here.
                    if (paid) {
                        ((VHItem) holder).btnDeliver.setClickable(false);
                    }
                } else {
                    ((VHItem) holder).btnDeliver.setText("Details");
                }
            }
            // Invoice delivery plan mode relabels the amount caption; in order mode the layout's
            // own caption stays.
            if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)) {

                ((VHItem) holder).tvCollectedText.setText("Invoice Value");
            }


            // weekly indicator
            String indicators = row.getString("weekly_indicator");
            // An empty weekly_indicator greys all six dots.
            if (indicators.equalsIgnoreCase("")) {

                ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
            } else {
                // Normalises the string to exactly six characters: longer values keep their first
                // six, and shorter ones are left-padded with "0". Example: "21" becomes "000021",
                // which lights only dot five green.
                if (indicators.length() > 6) {
                    indicators = indicators.substring(0, 6);
                } else if (indicators.length() < 6) {
                    int maxLength = 6 - indicators.length();
                    for (int i = 0; i < maxLength; i++) {
                        indicators = "0" + indicators;
                    }
                }
                // Each dot uses the same rule: "0" and "1" give grey and any other character gives
                // green. Dot n reads character n-1 of the padded string.
                if (indicators.substring(0, 1).equalsIgnoreCase("0")) {
                    ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else if (indicators.substring(0, 1).equalsIgnoreCase("1")) {
                    ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else {
                    ((VHItem) holder).indicator1.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                }
                if (indicators.substring(1, 2).equalsIgnoreCase("0")) {
                    ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else if (indicators.substring(1, 2).equalsIgnoreCase("1")) {
                    ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else {
                    ((VHItem) holder).indicator2.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                }
                if (indicators.substring(2, 3).equalsIgnoreCase("0")) {
                    ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else if (indicators.substring(2, 3).equalsIgnoreCase("1")) {
                    ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else {
                    ((VHItem) holder).indicator3.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                }
                if (indicators.substring(3, 4).equalsIgnoreCase("0")) {
                    ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else if (indicators.substring(3, 4).equalsIgnoreCase("1")) {
                    ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else {
                    ((VHItem) holder).indicator4.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                }
                if (indicators.substring(4, 5).equalsIgnoreCase("0")) {
                    ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else if (indicators.substring(4, 5).equalsIgnoreCase("1")) {
                    ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else {
                    ((VHItem) holder).indicator5.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                }
                if (indicators.substring(5, 6).equalsIgnoreCase("0")) {
                    ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else if (indicators.substring(5, 6).equalsIgnoreCase("1")) {
                    ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                } else {
                    ((VHItem) holder).indicator6.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                }
            }
        } catch (Exception e) {
            // Bind errors are logged and the card is left partly filled.
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        // Sized from the same list object that setData refills in place.
        return orders_list.size();
    }

    /**
     * Shows a centred popup with a number field over the dimmed main frame. OK parses an Integer,
     * shows it with the currency symbol, stores it as out_balance on the retailer row, undims and
     * closes the popup. Any failure shows a toast and leaves the popup open.
     */
    private void UpdateOutstanding(final TextView balancetext, final OEDataRow retailorRow) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pickerView = inflater.inflate(R.layout.outstanding_picker, null);
        final PopupWindow pickerPopupWindow = new PopupWindow(pickerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText outstanding_amount = (EditText) pickerView.findViewById(R.id.outstanding_amount);
        Button okNumButton = (Button) pickerView.findViewById(R.id.okNumButton);
        okNumButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Integer.valueOf accepts only whole numbers. For example, "1200" is saved as
                    // 1200, while "1200.50" or an empty field throws and goes to the catch.
                    Integer amount = Integer.valueOf(outstanding_amount.getText().toString());
                    balancetext.setText(MainActivity.currency_symbol + amount);
                    OEValues values = new OEValues();
                    values.put("out_balance", amount);
                    // The update is keyed by the retailer's local id from the row selected when
                    // the amount was tapped.
                    new RetailerDB(context).update(values, retailorRow.getInt("id"));
                    new AppScope(context).main().setOnBackPressed(null, null);
                    // Alpha 0 removes the dimming applied when the popup opened.
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(new AppScope(context).main().getCurrentFocus().getWindowToken(), 0);
                    pickerPopupWindow.dismiss();
                } catch (Exception e) {
                    // The popup stays open so the amount can be corrected, and the keyboard is
                    // hidden either way.
                    Toast.makeText(context, "Enter valid Amount", Toast.LENGTH_LONG).show();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(new AppScope(context).main().getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        // Cancel undims and closes without writing anything.
        Button cancel = (Button) pickerView.findViewById(R.id.cancelNumButton);
        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                pickerPopupWindow.dismiss();
            }
        });
        // A focusable popup lets its EditText take keyboard input.
        pickerPopupWindow.setFocusable(true);
        pickerPopupWindow.setFocusable(true);
        // Alpha 220 dims the main frame behind the popup; both the OK and Cancel paths reset it to
        // 0.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's message queue instead of running inside the
        // click; the popup is anchored to that layout and centred.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                pickerPopupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Swaps the context and contents, re-reads the module flags and redraws every card. The
     * argument must be a different list object from the one held, because clear runs before addAll
     * copies from it.
     */
    public void setData(Context context, List<OEDataRow> orders_list) {

        this.context = context;

        if (this.orders_list != null) {

            this.orders_list.clear();

            this.orders_list.addAll(orders_list);
        } else {

            this.orders_list = orders_list;
        }

        // Same flag logic as the constructor. On the invoice delivery plan path is_payment keeps
        // whatever value it had before.
        if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)) {

            is_delivery = ModulesConfig.IsInstalled("feature_invoice_delivery", context);
        } else {

            is_payment = ModulesConfig.IsInstalled("feature_sale_payment", context);
            is_delivery = ModulesConfig.IsInstalled("feature_order_delivery", context);
        }
        is_outstanding = ModulesConfig.IsInstalled("feature_outstanding", context);
        is_manual_outstanding = ModulesConfig.IsInstalled("feature_manual_outstanding", context);


        // A full refresh, since any row and every flag may have changed.
        notifyDataSetChanged();
    }

    /**
     * Declared as an inner class so it can use the adapter's context for font assets. Each holder
     * looks up its card views once.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        private CardView retailer_card_view;
        private TextView tvSequenceNo, tvRetailerName, tvDistance, tvRetailerAddress1, tvRetailerAddress2, tvProgressText, tvOutstanding, tvCollectedText, tvCollected;
        private Button btnDeliver;

        private ImageView ivShowRoute;

        private TextView tvOutstandingText;

        private LinearLayout layoutRoute;

        private View indicator1, indicator2, indicator3, indicator4, indicator5, indicator6;

        private LinearLayout layoutRetailerOutstanding;

        private Drawable cardBackground;

        public VHItem(View view) {
            super(view);

            retailer_card_view = (CardView) view.findViewById(R.id.retailer_card_view);
            // Saves the card's own background before any tap recolours it; onBindViewHolder
            // restores it on every bind.
            cardBackground = retailer_card_view.getBackground();
            tvSequenceNo = (TextView) view.findViewById(R.id.tvSequenceNo);
            tvRetailerName = (TextView) view.findViewById(R.id.tvRetailerName);
            tvDistance = (TextView) view.findViewById(R.id.tvDistance);
            tvRetailerAddress1 = (TextView) view.findViewById(R.id.tvRetailerAddress1);
            tvRetailerAddress2 = (TextView) view.findViewById(R.id.tvRetailerAddress2);
            tvProgressText = (TextView) view.findViewById(R.id.tvProgressText);
            tvOutstanding = (TextView) view.findViewById(R.id.tvOutstanding);
            tvCollectedText = (TextView) view.findViewById(R.id.tvCollectedText);
            tvCollected = (TextView) view.findViewById(R.id.tvCollected);
            btnDeliver = (Button) view.findViewById(R.id.btnDeliver);

            ivShowRoute = (ImageView) view.findViewById(R.id.ivShowRoute);

            tvOutstandingText = (TextView) view.findViewById(R.id.tvOutstandingText);

            layoutRoute = (LinearLayout) view.findViewById(R.id.layoutRoute);

            // The six weekly dots are plain views whose backgrounds onBindViewHolder swaps between
            // the grey and green drawables.
            indicator1 = view.findViewById(R.id.indicator1);
            indicator2 = view.findViewById(R.id.indicator2);
            indicator3 = view.findViewById(R.id.indicator3);
            indicator4 = view.findViewById(R.id.indicator4);
            indicator5 = view.findViewById(R.id.indicator5);
            indicator6 = view.findViewById(R.id.indicator6);

            layoutRetailerOutstanding = (LinearLayout) view.findViewById(R.id.layoutRetailerOutstanding);

            // Creates all three typefaces from assets each time a holder is created.
            Typeface textStyle = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface priceStyle = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface boldStyle = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

            tvSequenceNo.setTypeface(boldStyle);
            tvRetailerName.setTypeface(boldStyle);
            tvRetailerAddress1.setTypeface(textStyle);
            tvRetailerAddress2.setTypeface(textStyle);
            tvOutstandingText.setTypeface(textStyle);
            tvCollectedText.setTypeface(textStyle);
            tvCollected.setTypeface(boldStyle);
            tvOutstanding.setTypeface(boldStyle);
            tvDistance.setTypeface(boldStyle);
        }
    }
}
