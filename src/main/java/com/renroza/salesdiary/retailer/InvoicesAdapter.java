/*
 * Shows one retailer's invoices as order cards in a RecyclerView. The constructor looks up the
 * retailer row and reads the payment and delivery module flags once. For each row,
 * onBindViewHolder fills in the amount, the count of non-zero invoice lines, the invoice age and
 * the status icons, then colours the card by its error and sync state. Tapping a card opens
 * InvoiceDetails. setData swaps in a new list and redraws. Any exception during binding is printed
 * and swallowed, so that card keeps whatever it showed before.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.invoice.InvoiceDetails;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.AccountInvoiceLinesDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.utils.OEDate;

import java.util.List;

/**
 * Every position is inflated from the same card_order layout and bound the same way; orderlist is
 * kept by reference, so changes made to it elsewhere show up on the next bind.
 */
public class InvoicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private int retailer_id;
    private int beatplanid;
    private int beatscheduleid;
    private int territoryid;
    private double partner_latitude;
    private double partner_longitude;
    /**
     * Rows are read by field name ("id", "amount_total", "date_invoice", "state", "d_status",
     * "p_status", "approved", "order_type", "error", "sync_status", "order_id", "device_time").
     */
    private List<OEDataRow> orderlist;
    private String comment;
    boolean variantProductSelector;
    String selectedPaymentMode;
    String paymentMode;
    /**
     * Passed in by the caller, but the constructor overwrites it for retailers with a negative id.
     */
    boolean allowActivity;
    String retailermid;
    Bundle bundle;
    /**
     * Stays null if the lookup in the constructor throws; binding then skips the credit-retailer
     * check.
     */
    OEDataRow retailerRow;
    /**
     * Both flags are read only once, in the constructor; setData does not refresh them.
     */
    boolean feature_payment;
    boolean feature_delivery;

    /**
     * Stores the caller's arguments, then derives retailerRow, the two module flags and, for
     * negative retailer ids, allowActivity from local data.
     */
    public InvoicesAdapter(Context context, int retailer_id, String retailermid, int beatplanid, int beatscheduleid, int territoryid, double partner_latitude, double partner_longitude, List<OEDataRow> orderlist,boolean allowActivity) {
        this.context = context;
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territoryid = territoryid;
        this.partner_latitude = partner_latitude;
        this.partner_longitude = partner_longitude;
        this.orderlist = orderlist;
        this.allowActivity = allowActivity;
        this.retailermid = retailermid;
        // A failed lookup is only printed, so creating the adapter never fails because of the
        // retailer record.
        try {
            retailerRow = new RetailerDB(this.context).select(retailer_id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Module names are passed as plain strings; a module installed after construction has no
        // effect until a new adapter is built.
        feature_payment = ModulesConfig.IsInstalled("feature_sale_payment",context);
        feature_delivery = ModulesConfig.IsInstalled("feature_order_delivery",context);
        // Offline retailers only allow activities when the matching module is installed
        if(retailer_id < 0){
            // For example, retailer_id -5 without the offline-retailer module gives allowActivity
            // false, whatever value the caller passed.
            if(ModulesConfig.IsInstalled("feature_create_offline_retailer",context)){
                this.allowActivity = true;
            }
            else {
                this.allowActivity = false;
            }
        }
    }

    /**
     * Holds the card's child views, looked up once per inflated card. The ViewType argument is not
     * stored.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private LinearLayout btl_card_view;

        private LinearLayout layoutTakeOrder;
        private TextView orderText,viewAll;
        private TextView noOrderText;
        private LinearLayout layoutNoOrder;
        private RelativeLayout relAdd;
        private LinearLayout layoutAdd;
        private LinearLayout layoutOrder;
        private TextView tvOrderAmount;
        private TextView tvTotalOrderLines;
        private TextView tvOrderedDate;
        private TextView tvTotalOrderLinesText;
        private TextView tvNoOrderDate;
        private TextView tvZeroOrder;
        private LinearLayout layoutZeroOrder;
        private LinearLayout layoutSaleOrder;
        private LinearLayout retailer_card_view;
        ImageView paid;
        ImageView confirmed;
        private LinearLayout pendingPaymentLyt;
        private LinearLayout iconsLayout;
        LinearLayout deliveredLayout;
        ImageView delivered;
        ImageView cancelled;
        TextView deliveryText;
        ColorStateList amountColors, linesColors, dateColors, zeroOrderColors, linesTextColors, noOrderDateColors;


        public VHItem(View itemView, int ViewType) {
            super(itemView);

            layoutOrder = itemView.findViewById(R.id.layoutOrder);
            tvOrderAmount = itemView.findViewById(R.id.tvOrderAmount);
            tvTotalOrderLines = itemView.findViewById(R.id.tvTotalOrderLines);
            tvOrderedDate = itemView.findViewById(R.id.tvOrderedDate);
            tvTotalOrderLinesText = itemView.findViewById(R.id.tvTotalOrderLinesText);
            tvNoOrderDate = itemView.findViewById(R.id.tvNoOrderDate);
            tvZeroOrder = itemView.findViewById(R.id.tvZeroOrder);
            layoutZeroOrder = itemView.findViewById(R.id.layoutZeroOrder);
            layoutSaleOrder = itemView.findViewById(R.id.layoutSaleOrder);
            retailer_card_view = itemView.findViewById(R.id.retailer_card_view);
            paid = (ImageView) itemView.findViewById(R.id.paid);
            confirmed = (ImageView) itemView.findViewById(R.id.confirmed);
            pendingPaymentLyt = itemView.findViewById(R.id.pendingPaymentLyt);
            iconsLayout = itemView.findViewById(R.id.iconsLayout);
            delivered = (ImageView) itemView.findViewById(R.id.delivered);
            deliveredLayout = (LinearLayout) itemView.findViewById(R.id.deliveredLayout);
            deliveryText = itemView.findViewById(R.id.deliveryText);
            cancelled = itemView.findViewById(R.id.cancelled);
            // Keeps the layout's original text colours so the white-card branch can undo the white
            // text set by the error or unsynced branches when this holder is reused for another
            // row.
            amountColors = tvOrderAmount.getTextColors();
            linesColors = tvTotalOrderLines.getTextColors();
            dateColors = tvOrderedDate.getTextColors();
            zeroOrderColors = tvZeroOrder.getTextColors();
            linesTextColors = tvTotalOrderLinesText.getTextColors();
            noOrderDateColors = tvNoOrderDate.getTextColors();
        }
    }

    /**
     * Position 0 maps to 0, position 1 to 3 and every other position to 1, but the last position
     * always ends as 2. With two rows, position 1 first becomes 3 and is then overwritten to 2;
     * with one row, position 0 ends as 2.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 1;
        if(position == 1) {
            viewType = 3;
        } else if(position == 0) {
            viewType = 0;
        }
        if(position == getItemCount() - 1) {
            viewType = 2;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;
        // attachToRoot is false because the RecyclerView attaches the returned view itself.
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_order, viewGroup, false);
        return new VHItem(v, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Everything below sits in one try block, so a missing field or failed query stops binding
        // at that point and leaves the card partly updated.
        try {

            //Retailer Orders
            final OEDataRow invoiceRow = orderlist.get(position);

            // A null row skips the content, status and colour updates but still reaches the
            // device_time check below.
            if (invoiceRow != null) {
                AccountInvoiceLinesDB accountInvoiceLinesDB = new AccountInvoiceLinesDB(context);

                //Order Lines count and Amount
                Integer lineID = invoiceRow.getInt("id");

                // Runs one database query per bind. For example, an invoice with three lines, one
                // of them with quantity 0, shows 2.
                int totalLines = accountInvoiceLinesDB.selectRaw(" quantity !=0 and invoice_id = " + lineID).size();

                ((VHItem) holder).layoutSaleOrder.setVisibility(View.VISIBLE);
                ((VHItem) holder).layoutZeroOrder.setVisibility(View.GONE);
                ((VHItem) holder).layoutOrder.setVisibility(View.VISIBLE);

                // The amount is turned into a string and formatted by MathHelper.roundConfig
                // before display.
                double amount = orderlist.get(position).getDouble("amount_total");

                ((VHItem) holder).tvOrderAmount.setText("" + MathHelper.roundConfig(amount + ""));
                // Every count, zero included, is shown as a plain number.
                ((VHItem) holder).tvTotalOrderLines.setText(Integer.toString(totalLines));

                //Order date
                String orderedDate = orderlist.get(position).getLocalDate("date_invoice") + " 00:00:00";
                ((VHItem) holder).tvOrderedDate.setText(OEDate.getInterval(orderedDate) + " ago");

                ((VHItem) holder).layoutSaleOrder.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // The invoice id goes under the key "order_mid", and the delivery-plan
                        // flag is the string "true", not a boolean; the Bundle is built at click
                        // time from the row captured when the card was bound.
                        Bundle bundle = new Bundle();
                        bundle.putString("order_mid", invoiceRow.getString("id"));
                        bundle.putString("called_from_delivery_plan", "true");
                        new AppScope(context).main().startChildFragment(new InvoiceDetails(), bundle, true);

                    }
                });

                // A cancelled invoice shows only the cancelled mark and hides every delivery,
                // payment and confirmation indicator; every other state goes on to set each
                // indicator.
                if (orderlist.get(position).hasField("state") && orderlist.get(position).getString("state").equalsIgnoreCase("cancel")) {
                    ((VHItem) holder).cancelled.setVisibility(View.VISIBLE);
                    ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                    ((VHItem) holder).paid.setVisibility(View.GONE);
                    ((VHItem) holder).delivered.setVisibility(View.GONE);
                    ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                    ((VHItem) holder).confirmed.setVisibility(View.GONE);
                } else {
                    ((VHItem) holder).cancelled.setVisibility(View.GONE);

                    // A delivered status shows the tick; any other value, or no d_status field,
                    // shows the orange "Pending Delivery" badge.
                    if (orderlist.get(position).hasField("d_status") && orderlist.get(position).getString("d_status").equalsIgnoreCase("delivered")) {
                        ((VHItem) holder).delivered.setVisibility(View.VISIBLE);
                        ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                    } else {
                        ((VHItem) holder).deliveredLayout.setVisibility(View.VISIBLE);
                        ((VHItem) holder).delivered.setVisibility(View.GONE);
                        ((VHItem) holder).deliveredLayout.setBackgroundResource(R.drawable.ic_orange_pending_delivery);
                        ((VHItem) holder).deliveryText.setText("Pending Delivery");
                    }

                    // Only a p_status of "paid" shows the paid icon; anything else, including a
                    // missing field, shows the pending-payment layout.
                    if (orderlist.get(position).hasField("p_status") && orderlist.get(position).getString("p_status").equalsIgnoreCase("paid")) {
                        ((VHItem) holder).paid.setVisibility(View.VISIBLE);
                        ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                    } else {
                        ((VHItem) holder).paid.setVisibility(View.GONE);
                        ((VHItem) holder).pendingPaymentLyt.setVisibility(View.VISIBLE);
                    }

                    // approved is checked first, so an approved invoice gets the blue double tick
                    // even when its state is "sale"; a "sale" state alone gets the green tick.
                    if (invoiceRow.hasField("approved") && invoiceRow.getBoolean("approved")) {
                        ((VHItem) holder).confirmed.setVisibility(View.VISIBLE);
                        ((VHItem) holder).confirmed.setImageResource(R.drawable.blue_double_tick);
                    } else if (invoiceRow.hasField("state") && invoiceRow.getString("state").equalsIgnoreCase("sale")) {
                        ((VHItem) holder).confirmed.setVisibility(View.VISIBLE);
                        ((VHItem) holder).confirmed.setImageResource(R.drawable.green_tick);
                    } else {
                        ((VHItem) holder).confirmed.setVisibility(View.GONE);
                    }

                    // Runs after the payment branch above and hides both payment indicators for
                    // credit retailers and for return invoices. order_type is read without a
                    // hasField check, so a row without it throws into the catch below.
                    if((retailerRow != null && retailerRow.hasField("payment_mode") && retailerRow.getString("payment_mode").equalsIgnoreCase("credit")) || orderlist.get(position).getString("order_type").equalsIgnoreCase("return")){
                        ((VHItem) holder).paid.setVisibility(View.GONE);
                        ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                    }
                }

                // These module checks come after the status logic so they win over it. Only the
                // pending-delivery layout is hidden; the delivered tick keeps the visibility set
                // above.
                if(feature_delivery == false){
                    ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                }

                if(feature_payment == false){
                    ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                }

                // Colour priority: a non-empty error gives a pink card, then an unsynced row gives
                // green or yellow, and everything else gets white. Each branch sets all six text
                // colours and both icon filters, because a reused holder would otherwise keep the
                // previous row's styling.
                if (orderlist.get(position).hasField("error") && !orderlist.get(position).getString("error").equalsIgnoreCase("")) {

                    ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_pink);
                    ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                    ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                    ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                    ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                    ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                    ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));

                    ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                    ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);

                    } else if (orderlist.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        // An unsynced row with a negative order_id gets a green card; other
                        // unsynced rows, including those without order_id, get a yellow one.
                        if (orderlist.get(position).hasField("order_id") && orderlist.get(position).getInt("order_id") < 0) {

                            ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_green);
                            ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));

                            ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                            ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);

                        } else {

                            ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_yellow);
                            ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));

                            ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                            ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);
                        }
                    }

                    else{
                        ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_white);
                        ((VHItem) holder).tvOrderAmount.setTextColor(((VHItem) holder).amountColors);
                        ((VHItem) holder).tvTotalOrderLines.setTextColor(((VHItem) holder).linesColors);
                        ((VHItem) holder).tvOrderedDate.setTextColor(((VHItem) holder).dateColors);
                        ((VHItem) holder).tvZeroOrder.setTextColor(((VHItem) holder).zeroOrderColors);
                        ((VHItem) holder).tvTotalOrderLinesText.setTextColor(((VHItem) holder).linesTextColors);
                        ((VHItem) holder).tvNoOrderDate.setTextColor(((VHItem) holder).noOrderDateColors);

                        ((VHItem) holder).paid.clearColorFilter();
                        ((VHItem) holder).cancelled.clearColorFilter();
                }
            }

            // Runs for every position, even when the row is null. The relative date is hidden when
            // device_time is null or empty, even though the text itself comes from date_invoice.
            if(orderlist.get(position).getString("device_time") == null || "".equals(orderlist.get(position).getString("device_time"))){
                ((VHItem) holder).tvOrderedDate.setVisibility(View.GONE);
            } else {
                ((VHItem) holder).tvOrderedDate.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            // Binding errors are only logged, so one bad row does not stop the rest of the list
            // from showing.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list here would throw, since the size is read directly.
        return orderlist.size();
    }

    /**
     * Replaces the list and location fields, then redraws every card with notifyDataSetChanged.
     * retailer_id is updated, but retailerRow, allowActivity and the module flags keep their
     * constructor values.
     */
    public void setData(Context context,int retailer_id, int beatplanid, int beatscheduleid, int territoryid, double partner_latitude, double partner_longitude, List<OEDataRow> orderlist) {
        this.context = context;
        this.orderlist = orderlist;
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territoryid = territoryid;
        this.partner_latitude = partner_latitude;
        this.partner_longitude = partner_longitude;
        notifyDataSetChanged();
    }

}
