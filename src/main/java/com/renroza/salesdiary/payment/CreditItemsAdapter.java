/*
 * Lists unused customer credits against a fixed amount still to collect and lets the user apply
 * them by tapping. Each tap flips a row's pay_now flag and recomputes, starting from the
 * constructor amount, how much of every selected credit is consumed. The result goes into
 * current_credit_used and credit_completed on the shared rows, and the remaining balance goes to
 * the outbalance view. A new selection is refused while that shown balance is not above zero, and
 * a tapped credit that overshoots is applied only in part. Holders track their row's flag in
 * checked, re-synced on each bind.
 */
package com.renroza.salesdiary.payment;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class CreditItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<OEDataRow> ordersList;
    Context context;
    /**
     * Starting amount; each tap recomputes the balance from this value rather than from the shown
     * text.
     */
    double amounttocollect;

    /**
     * Displays the remaining balance and is also parsed on select to decide whether another credit
     * may be added, so its text has to stay a plain number.
     */
    TextView outbalance;


    public CreditItemsAdapter(Context context, List<OEDataRow> ordersList, TextView outbalance, double amounttocollect) {
        this.ordersList = ordersList;
        this.outbalance = outbalance;
        this.context = context;
        this.amounttocollect = amounttocollect;

    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        view = inflater.inflate(R.layout.collect_outstanding_list_item, parent, false);
        return new CreditItem(view);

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
        final int item_position = position;
        Log.d("outstanding", "outstanding pos" + item_position);

        // A row with no pay_now field is treated as unselected.
        if (ordersList.get(item_position).hasField("pay_now") && ordersList.get(item_position).getBoolean("pay_now")) {
            ((CreditItem) viewHolder).orderCheck.setChecked(true);
            ((CreditItem) viewHolder).checked = true;

        } else {
            ((CreditItem) viewHolder).checked = false;
            ((CreditItem) viewHolder).orderCheck.setChecked(false);
        }
        ((CreditItem) viewHolder).orderRef.setText(ordersList.get(position).getM2ORecord("order_id").browse().getString("name"));
        ((CreditItem) viewHolder).orderAmount.setText(MathHelper.round(((double)ordersList.get(position).getDouble("amount")) -
                ((double)ordersList.get(position).getDouble("credit_used")),2) + "");
        ((CreditItem) viewHolder).orderDate.setText(OEDate.getDisplayDay(ordersList.get(position).getString("payment_date")));
        ((CreditItem) viewHolder).orderCheck.setClickable(false);
        if (position % 2 == 0) {
            ((CreditItem) viewHolder).parent_lyt.setBackgroundColor(
                    context.getResources().getColor(R.color.dirty_white));
        }

        ((CreditItem) viewHolder).itemView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {


                // Copied out here because the select branch declares a local with the same name
                // that hides the field.
                double amount_to_collect = amounttocollect;

                if (((CreditItem) viewHolder).checked) {
                    ordersList.get(item_position).put("pay_now", false);

                } else if (!((CreditItem) viewHolder).checked) {
                    // On a select, the shown balance decides: above zero the row is flagged; at 0
                    // (e.g. once earlier credits covered everything) a toast is shown, and return
                    // skips the recompute and leaves checked unchanged.
                    double amounttocollect = Double.parseDouble(outbalance.getText().toString());
                    if (amounttocollect>0){
                        ordersList.get(item_position).put("pay_now", true);
                    }else{
                        ordersList.get(item_position).put("pay_now", false);
                        Toast.makeText(context, "Cannot Reconsile Less Than Zero", Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
                // Rebinds all items so every checkbox reflects the updated flags.
                CreditItemsAdapter.this.setData(ordersList);

                // Subtract every selected credit from the amount still to collect
                double collectamt = amount_to_collect;
                for (OEDataRow pack : ordersList) {
                    try {
                        if (pack.hasField("pay_now") && pack.getBoolean("pay_now")) {
                            collectamt -= (((double)pack.getDouble("amount")) -
                                    ((double)pack.getDouble("credit_used")));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // If all selected credits fit, every selected credit is used in full. Otherwise the
                // tapped credit absorbs only the part that fits. For example, to collect 1000 with 700 already
                // selected and 500 tapped, collectamt is -200, current_credit_used is 300, and the
                // balance is shown as 0.
                if (collectamt >= 0){
                    for (OEDataRow pack : ordersList) {
                        if (pack.hasField("pay_now") && pack.getBoolean("pay_now")) {
                            pack.put("current_credit_used", ((double)pack.getDouble("amount")) -
                                    ((double)pack.getDouble("credit_used")));
                            pack.put("credit_completed", true);
                        }
                    }
                    // The shown balance is what remains after all selected credits, e.g.
                    // collecting 1000 with 350 and 400 selected shows 250.0.
                    outbalance.setText(MathHelper.round(collectamt, 2) + "");
                }else {
                    // A deselect that still leaves too much credit selected takes the excess off
                    // the selected credit that was only partly used.
                    int partial_position = item_position;
                    // The partly used row is searched for only on a deselect. The scan keeps the
                    // last matching index, and if none is found the tapped row itself is adjusted.
                    if (((CreditItem) viewHolder).checked) {
                        for (int i = 0; i < ordersList.size(); i++) {
                            if (ordersList.get(i).getBoolean("pay_now") && !ordersList.get(i).getBoolean("credit_completed"))
                                partial_position = i;
                        }
                    }
                    // Adding the negative excess cuts the credit to what fits: available 500 and
                    // collectamt -200 give 300.
                    double current_used = (((double)ordersList.get(partial_position).getDouble("amount")) -
                            ((double)ordersList.get(partial_position).getDouble("credit_used")))+ collectamt;
                    ordersList.get(partial_position).put("current_credit_used",current_used);
                    ordersList.get(partial_position).put("credit_completed", false);
                    // The selected credits cover the whole amount, so nothing is left to collect.
                    outbalance.setText("0");
                }
                // A deselected row always ends with no credit used and not completed, overriding
                // whatever the branches above wrote to it.
                if (((CreditItem) viewHolder).checked){
                    ordersList.get(item_position).put("current_credit_used",0);
                    ordersList.get(item_position).put("credit_completed", false);
                }
                ((CreditItem) viewHolder).checked = !((CreditItem) viewHolder).checked;

            }
        });


    }


    /**
     * Replaces the list and redraws every item; the click handler passes the same list back in.
     */
    public void setData(List<OEDataRow> ordersList) {
        this.ordersList = ordersList;
        notifyDataSetChanged();
    }

    public class CreditItem extends RecyclerView.ViewHolder {
        TextView orderRef, orderAmount, orderDate;
        CheckBox orderCheck;
        boolean checked;
        LinearLayout parent_lyt;

        CreditItem(View view) {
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
