/*
 * Lists the customer's available credits, shown as receipts, that can be applied against an amount
 * still to collect, and shows what remains in the TextView passed in. Selection is the pay_now
 * flag on each row. Every tap re-totals all selected credit balances against amounttocollect. It
 * then records on each affected row how much of the credit is used, in current_credit_used, and
 * whether it is used in full, in credit_completed. When the selection exceeds the amount, one
 * credit is only partly used and the remainder shown is 0. The caller reads the outcome back
 * through getCreditList.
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

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class NewCreditItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OEDataRow> creditList;
    Context context;
    TextView outbalance;
    /**
     * The fixed amount that each tap subtracts from. It is never changed after construction, so
     * the remainder is recomputed from it each time rather than from the text shown.
     */
    double amounttocollect;

    public NewCreditItemsAdapter(Context context, List<OEDataRow> creditList, TextView outbalance,double amounttocollect) {
        this.creditList = creditList;
        this.outbalance = outbalance;
        this.context = context;
        this.amounttocollect=amounttocollect;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.available_credit_list_item, parent, false);

        return new NewCreditItem(itemView);

    }

    public List<OEDataRow> getCreditList() {
        return creditList;
    }

    @Override
    public int getItemCount() {
        return creditList.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int item_position) {
        Log.d("outstanding", "outstanding pos" + item_position);
        // Only pay_now sets the checkbox. The receipt number shown below is the row id, and the
        // amount is the balance rounded to two places.
        if (creditList.get(item_position).hasField("pay_now") && creditList.get(item_position).getBoolean("pay_now")) {
            ((NewCreditItem) viewHolder).orderCheck.setChecked(true);
            ((NewCreditItem) viewHolder).checked = true;

        } else {
            ((NewCreditItem) viewHolder).checked = false;
            ((NewCreditItem) viewHolder).orderCheck.setChecked(false);
        }
        ((NewCreditItem) viewHolder).creditHeading.setText(creditList.get(item_position).getString("name"));
        ((NewCreditItem) viewHolder).orderRef.setVisibility(View.GONE);
        ((NewCreditItem) viewHolder).crnNo.setVisibility(View.GONE);
        ((NewCreditItem) viewHolder).orderAmount.setText(""+ MathHelper.round(creditList.get(item_position).getDouble("balance"),2));
        ((NewCreditItem) viewHolder).recieptNo.setText("Rcpt No    "+creditList.get(item_position).getInt("id"));
        ((NewCreditItem) viewHolder).orderDate.setText("Date:        " + OEDate.convertToDisplayDate(creditList.get(item_position).getString("cn_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        ((NewCreditItem) viewHolder).orderCheck.setClickable(false);


        ((NewCreditItem) viewHolder).itemView.setOnClickListener(new SingleClickListener() {

            @Override
            public void onClicked(View view) throws Exception {
                // Each tap starts again from the full amount to collect.
                double amount=amounttocollect;
                if (((NewCreditItem) viewHolder).checked) {
                    creditList.get(item_position).put("pay_now", false);
                } else {
                    if (!((NewCreditItem) viewHolder).checked) {
                        // A new selection is refused once the shown remainder is not above zero.
                        // The early return skips setData and the flag flip, so the holder stays
                        // unchecked. Parsing needs the TextView to hold a number.
                        if(Double.parseDouble(outbalance.getText().toString())>0) {
                            creditList.get(item_position).put("pay_now", true);
                        }
                        else{
                            creditList.get(item_position).put("pay_now", false);
                            Toast.makeText(context,"Cannot Reconsile Less Than Zero", Toast.LENGTH_SHORT).show();
                            return;
                            }
                    }
                }
                setData(creditList);

                // Subtracts each selected credit's balance. For example, collecting 1000 with
                // selected credits of 300 and 500 leaves 200.
                for (OEDataRow row : creditList) {
                    try {
                        if (row.hasField("pay_now") && row.getBoolean("pay_now"))
                            amount = amount - row.getDouble("balance");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Every selected credit is used whole while the remaining amount stays non-negative, otherwise only part of the tapped one
                if(amount>=0.0){
                    // In the example above, both credits get current_credit_used equal to their
                    // balance and credit_completed set to true, and 200 is shown.
                    for (OEDataRow row : creditList) {
                        if (row.hasField("pay_now") && row.getBoolean("pay_now")) {
                            row.put("current_credit_used",row.getDouble("balance"));
                            row.put("credit_completed",true);
                        }
                    }
                    outbalance.setText("" + MathHelper.round(amount,2));}
                else{
                    // A deselect that still leaves too much credit selected takes the excess off
                    // the selected credit that was only partly used.
                    int partial_position = item_position;
                    // On a select, the tapped credit becomes the partial one. On a deselect, the
                    // last selected row not yet marked completed is chosen instead, and the tapped
                    // row is used if none is found.
                    if (((NewCreditItem) viewHolder).checked) {
                        for (int i = 0; i < creditList.size(); i++) {
                            if (creditList.get(i).getBoolean("pay_now") && !creditList.get(i).getBoolean("credit_completed"))
                                partial_position = i;
                        }
                    }
                    // The partial use is the balance plus the negative remainder. For example,
                    // collecting 1000 with credits of 300 and 900 gives -200, so a tapped 900
                    // credit is used for 700 and 0 is shown.
                    double credit=creditList.get(partial_position).getDouble("balance")+amount;
                    creditList.get(partial_position).put("current_credit_used",credit);
                    creditList.get(partial_position).put("credit_completed",false);
                    outbalance.setText("0");
                }
                // A deselected credit is reset to zero used and not completed. This runs after
                // both branches, so it overrides anything they wrote to that row.
                if (((NewCreditItem) viewHolder).checked) {
                creditList.get(item_position).put("current_credit_used",0);
                creditList.get(item_position).put("credit_completed",false);}

                ((NewCreditItem) viewHolder).checked = !((NewCreditItem) viewHolder).checked;
            }
        });
    }

    /**
     * Replaces the list and redraws all rows; taps pass the same list back in.
     */
    public void setData(List<OEDataRow> ordersList) {
        this.creditList = ordersList;
        notifyDataSetChanged();
    }

    public class NewCreditItem extends RecyclerView.ViewHolder {
        CheckBox orderCheck;
        TextView orderRef,recieptNo,crnNo, orderAmount, orderDate,creditHeading;

        /**
         * Mirrors pay_now from the last bind and is flipped only at the end of a tap that was not
         * refused.
         */
        boolean checked;
        LinearLayout parent_lyt;


        NewCreditItem(View v) {
            super(v);
            // Never recycled, so each holder stays tied to the position and row that its listener
            // captured.
            setIsRecyclable(false);
            orderCheck = (CheckBox) v.findViewById(R.id.orderCheck);
            orderRef = (TextView) v.findViewById(R.id.orderRef);
            orderAmount = (TextView) v.findViewById(R.id.orderAmount);
            orderDate = (TextView) v.findViewById(R.id.orderDate);
            parent_lyt= (LinearLayout) v.findViewById(R.id.parent_lyt);
            creditHeading= (TextView) v.findViewById(R.id.creditHeading);
            recieptNo= (TextView) v.findViewById(R.id.recieptNo);
            crnNo= (TextView) v.findViewById(R.id.crnNo);


        }
    }
}
