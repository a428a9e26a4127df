/*
 * Shows a customer's invoices with their outstanding amounts as a checkable list, and keeps the
 * EditText passed in showing the sum of the invoices marked for payment. Selection is kept in each
 * row's pay_now field rather than in the views. Binding reads pay_now to set the checkbox. A tap
 * flips it, rebinds the whole list through setData, and recomputes the total from every row. The
 * caller reads the selection back through getOrdersList.
 */
package com.renroza.salesdiary.payment;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class NewCollectPaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the caller's row objects, and taps write pay_now straight into them.
     */
    private List<OEDataRow> ordersList;
    Context context;
    /**
     * Receives the selected total as text after each tap; the adapter only writes to it.
     */
    EditText outbalance;

    public NewCollectPaymentAdapter(Context context, List<OEDataRow> ordersList, EditText outbalance) {
        this.ordersList = ordersList;
        this.outbalance = outbalance;
        this.context = context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.collect_outstanding_list_item, parent, false);

        return new NewCollectPaymentItem(itemView);

    }

    public List<OEDataRow> getOrdersList() {
        return ordersList;
    }

    @Override
    public int getItemCount() {
        return ordersList.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int item_position) {
        Log.d("outstanding", "outstanding pos" + item_position);
        // A row without pay_now counts as unselected, so an invoice starts unchecked unless the
        // caller set the flag. The holder's checked field mirrors pay_now so the tap handler knows
        // which way to toggle.
        if (ordersList.get(item_position).hasField("pay_now") && ordersList.get(item_position).getBoolean("pay_now")) {
            ((NewCollectPaymentItem) viewHolder).orderCheck.setChecked(true);
            ((NewCollectPaymentItem) viewHolder).checked = true;

        } else {
            ((NewCollectPaymentItem) viewHolder).checked = false;
            ((NewCollectPaymentItem) viewHolder).orderCheck.setChecked(false);
        }
        ((NewCollectPaymentItem) viewHolder).orderRef.setText(ordersList.get(item_position).getString("name"));
        ((NewCollectPaymentItem) viewHolder).orderAmount.setText("" + MathHelper.roundConfig(ordersList.get(item_position).getString("outstanding_amount")));
        ((NewCollectPaymentItem) viewHolder).orderDate.setText(OEDate.convertToDisplayDate(ordersList.get(item_position).getString("date_invoice"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        ((NewCollectPaymentItem) viewHolder).orderCheck.setClickable(false);
        // The overdue label appears only when date_due exists and is non-empty. Otherwise it is
        // set to GONE, which takes it out of the layout instead of leaving a blank gap.
        if (ordersList.get(item_position).hasField("date_due") && !ordersList.get(item_position).getString("date_due").equalsIgnoreCase("")) {
            ((NewCollectPaymentItem) viewHolder).overDueDate.setVisibility(View.VISIBLE);
            ((NewCollectPaymentItem) viewHolder).overDueDate.setText("Overdue Date : " + OEDate.convertToDisplayDate(ordersList.get(item_position).getString("date_due"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        } else {
            ((NewCollectPaymentItem) viewHolder).overDueDate.setVisibility(View.GONE);
        }
        // Even positions get the dirty_white stripe and odd ones keep the layout default. There is
        // no else branch to reset the colour, which relies on holders not being recycled.
        if(item_position%2==0){
            ((NewCollectPaymentItem) viewHolder).parent_lyt.setBackgroundColor(context.getResources().getColor(R.color.dirty_white));
        }

        ((NewCollectPaymentItem) viewHolder).itemView.setOnClickListener(new SingleClickListener() {

            @Override
            public void onClicked(View view) throws Exception {
                // The toggle direction comes from the holder's flag, which matches pay_now as of
                // the last bind.
                if (((NewCollectPaymentItem) viewHolder).checked) {
                    ordersList.get(item_position).put("pay_now", false);
                } else {
                    if (!((NewCollectPaymentItem) viewHolder).checked) {
                        ordersList.get(item_position).put("pay_now", true);
                    }
                }
                // Rebinds every row from the same list, so the checkboxes reflect the new pay_now
                // before the total is recomputed.
                setData(ordersList);

                // Total of all invoices currently selected for payment
                double total_amount = 0;
                // Sums outstanding_amount over the rows whose pay_now is true. For example,
                // selected invoices of 1200.50 and 300 give 1500.5, which is then passed through
                // roundConfig. A row that throws while being read is skipped, and the sum goes on.
                for (OEDataRow row : ordersList) {
                    try {
                        if (row.hasField("pay_now") && row.getBoolean("pay_now"))
                            total_amount = total_amount + row.getDouble("outstanding_amount");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The flag flip after this keeps this holder in step with the pay_now just
                // written, in case it is tapped again before any rebind.
                outbalance.setText("" + MathHelper.roundConfig("" + total_amount));
                ((NewCollectPaymentItem) viewHolder).checked = !((NewCollectPaymentItem) viewHolder).checked;
            }
        });
    }

    /**
     * Replaces the backing list and redraws every row. Taps call it with the same list just to
     * refresh the views.
     */
    public void setData(List<OEDataRow> ordersList) {
        this.ordersList = ordersList;
        notifyDataSetChanged();
    }

    public class NewCollectPaymentItem extends RecyclerView.ViewHolder {
        CheckBox orderCheck;
        TextView orderRef, orderAmount, orderDate, overDueDate;
        boolean checked;
        LinearLayout parent_lyt;


        NewCollectPaymentItem(View v) {
            super(v);
            // Holders are never recycled, so each one keeps the listener and background from its
            // own bind.
            setIsRecyclable(false);
            orderCheck = (CheckBox) v.findViewById(R.id.orderCheck);
            orderRef = (TextView) v.findViewById(R.id.orderRef);
            orderAmount = (TextView) v.findViewById(R.id.orderAmount);
            orderDate = (TextView) v.findViewById(R.id.orderDate);
            overDueDate = (TextView) v.findViewById(R.id.overDueDate);
            parent_lyt= (LinearLayout) v.findViewById(R.id.parent_lyt);


        }
    }
}
