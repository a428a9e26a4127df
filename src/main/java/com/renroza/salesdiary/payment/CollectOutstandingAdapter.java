/*
 * Shows outstanding orders as tappable rows with a display-only checkbox, so the user can pick
 * which ones to pay now. A tap flips the row's pay_now flag in the shared list and rebinds every
 * item through setData. It then sums payable_amount over all flagged rows into the EditText given
 * to the constructor. Each holder's checked field mirrors its row's flag and is re-synced on every
 * bind, and callers read the selection back through getOrdersList.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class CollectOutstandingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows are changed in place, so the pay_now flags set here are visible to whoever holds this
     * same list.
     */
    private List<OEDataRow> ordersList;
    /**
     * Receives the rounded total of the selected rows after each tap.
     */
    EditText outbalance;
    Context context;


    public CollectOutstandingAdapter(Context context, List<OEDataRow> ordersList, EditText outbalance) {
        this.ordersList = ordersList;
        this.outbalance = outbalance;
        this.context = context;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        view = inflater.inflate(R.layout.collect_outstanding_list_item, parent, false);
        return new RetailerStockItem(view);

    }

    public List<OEDataRow> getOrdersList() {
        return ordersList;
    }

    @Override
    public int getItemCount() {
        return ordersList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        // Because setData notifies a full change on every tap, all items are rebound and this
        // captured position is refreshed each time.
        final int item_position = position;
        Log.d("outstanding", "outstanding pos" + item_position);

        // A row with no pay_now field counts as unselected.
        if (ordersList.get(item_position).hasField("pay_now") && ordersList.get(item_position).getBoolean("pay_now")) {
            ((RetailerStockItem) viewHolder).orderCheck.setChecked(true);
            ((RetailerStockItem) viewHolder).checked = true;

        } else {
            ((RetailerStockItem) viewHolder).checked = false;
            ((RetailerStockItem) viewHolder).orderCheck.setChecked(false);
        }
        ((RetailerStockItem) viewHolder).orderRef.setText(ordersList.get(position).getString("name"));
        ((RetailerStockItem) viewHolder).orderAmount.setText(MathHelper.round(ordersList.get(position).getDouble("payable_amount"),2) + "");
        ((RetailerStockItem) viewHolder).orderDate.setText(OEDate.getDisplayDay(ordersList.get(position).getString("date_order")));
        ((RetailerStockItem) viewHolder).orderCheck.setClickable(false);
        // Even positions (0, 2, 4, ...) get the dirty_white background for alternating shading.
        if (position % 2 == 0) {
            ((RetailerStockItem) viewHolder).parent_lyt.setBackgroundColor(
                    context.getResources().getColor(R.color.dirty_white));
        }

        ((RetailerStockItem) viewHolder).itemView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // The new flag is the opposite of the holder's current state, which matches the
                // stored flag as of the last bind.
                if (((RetailerStockItem) viewHolder).checked) {
                    ordersList.get(item_position).put("pay_now", false);

                } else if (!((RetailerStockItem) viewHolder).checked) {
                    ordersList.get(item_position).put("pay_now", true);
                }
                CollectOutstandingAdapter.this.setData(ordersList);

                // The total is rebuilt from all rows on each tap, e.g. flagged rows of 120.5 and
                // 79.5 give 200.0.
                double collectamt = 0;
                for (OEDataRow pack : ordersList) {
                    try {
                        if (pack.hasField("pay_now") && pack.getBoolean("pay_now")) {
                            collectamt += pack.getDouble("payable_amount");
                        }

                    } catch (Exception e) {
                        // A row whose fields can't be read is left out and the sum goes on.
                        e.printStackTrace();
                    }

                }
                // After the total is shown, the holder's checked field is flipped so it matches
                // the flag just written.
                outbalance.setText(MathHelper.round(collectamt, 2) + "");
                ((RetailerStockItem) viewHolder).checked = !((RetailerStockItem) viewHolder).checked;

            }
        });


    }


    public void setData(List<OEDataRow> ordersList) {
        this.ordersList = ordersList;
        notifyDataSetChanged();
    }

    public class RetailerStockItem extends RecyclerView.ViewHolder {
        TextView orderRef, orderAmount, orderDate;
        CheckBox orderCheck;
        boolean checked;
        LinearLayout parent_lyt;

        RetailerStockItem(View view) {
            super(view);
            // Marks the holder as not to be reused for other positions.
            setIsRecyclable(false);
            orderCheck = view.findViewById(R.id.orderCheck);
            orderRef = view.findViewById(R.id.orderRef);
            orderAmount = view.findViewById(R.id.orderAmount);
            orderDate = view.findViewById(R.id.orderDate);
            parent_lyt = view.findViewById(R.id.parent_lyt);
        }
    }
}
