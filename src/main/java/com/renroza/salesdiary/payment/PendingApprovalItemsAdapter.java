/*
 * Displays payment records awaiting approval as read-only cards in a RecyclerView. Each card shows
 * a numbered payment type heading, the linked order reference and invoice number when that order
 * exists locally, a reference line, the amount and the payment date. The selection checkbox of the
 * item layout is hidden and made unclickable, so nothing can be picked here. Callers replace the
 * whole list through setData and read it back through getCreditList.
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

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class PendingApprovalItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OEDataRow> pendingApprovalList;
    double amounttocollect;
    TextView outbalance;
    Context context;

    public PendingApprovalItemsAdapter(Context context, List<OEDataRow> pendingApprovalList, TextView outbalance,double amounttocollect) {
        this.pendingApprovalList = pendingApprovalList;
        this.outbalance = outbalance;
        this.context = context;
        this.amounttocollect = amounttocollect;

    }


    public class CreditItem extends RecyclerView.ViewHolder {
        CheckBox orderCheck;
        TextView orderRef, orderAmount, orderDate, creditHeading, recieptNo, crnNo;
        LinearLayout parent_lyt;
        boolean checked;

        CreditItem(View itemView) {
            super(itemView);
            // With recycling turned off a holder is not reused for another position, so a card for
            // a row without an order keeps its default order lines instead of showing another
            // row's order text.
            this.setIsRecyclable(false);
            orderCheck = (CheckBox) itemView.findViewById(R.id.orderCheck);
            orderRef = (TextView) itemView.findViewById(R.id.orderRef);
            orderAmount = (TextView) itemView.findViewById(R.id.orderAmount);
            orderDate = (TextView) itemView.findViewById(R.id.orderDate);
            parent_lyt = (LinearLayout) itemView.findViewById(R.id.parent_lyt);
            creditHeading = (TextView) itemView.findViewById(R.id.creditHeading);
            recieptNo = (TextView) itemView.findViewById(R.id.recieptNo);
            crnNo = (TextView) itemView.findViewById(R.id.crnNo);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pending_approval_list_item, parent, false);
        return new CreditItem(itemView);
    }

    /**
     * Returns the adapter's own list field, not a copy, so changes made by the caller affect what
     * is displayed.
     */
    public List<OEDataRow> getCreditList() {
        return pendingApprovalList;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, because its size is read directly.
        return pendingApprovalList.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int pos) {
        Log.d("outstanding", "outstanding pos" + pos);
        CreditItem creditItem = (CreditItem) vh;
        creditItem.orderCheck.setVisibility(View.GONE);
        // The order lines stay at their layout defaults when order_id is absent or its
        // record is not found locally.
        if (pendingApprovalList.get(pos).hasField("order_id")) {
            OEDataRow dataRow = pendingApprovalList.get(pos).getM2ORecord("order_id").browse();
            if (dataRow != null) {
                creditItem.orderRef.setText("Ord Ref:      " + dataRow.getString("name"));
                creditItem.crnNo.setText("Invoice:      " + dataRow.getString("invoice_no"));
            }
        }

        // Numbers cards from 1 and upper-cases the type, so position 0 with "cheque" reads
        // "1.CHEQUE".
        creditItem.creditHeading.setText((pos + 1) + "." + pendingApprovalList.get(pos).getString("payment_type").toUpperCase());
        // The reference line uses ref_id if it is non-empty, then cheque_no if it is non-empty,
        // and otherwise falls back to the record id as a receipt number.
        if(pendingApprovalList.get(pos).hasField("ref_id") && ! pendingApprovalList.get(pos).getString("ref_id").equalsIgnoreCase("")) {
            creditItem.recieptNo.setText("Ref No:      " + pendingApprovalList.get(pos).getString("ref_id"));
        }else if(pendingApprovalList.get(pos).hasField("cheque_no") && ! pendingApprovalList.get(pos).getString("cheque_no").equalsIgnoreCase("")){
            creditItem.recieptNo.setText("Cheq No:    " + pendingApprovalList.get(pos).getString("cheque_no"));
        }else{
            creditItem.recieptNo.setText("Rcpt No:     " + pendingApprovalList.get(pos).getInt("id"));
        }

        creditItem.orderAmount.setText(MathHelper.round(pendingApprovalList.get(pos).getDouble("amount"),2) + "");
        creditItem.orderDate.setText("Date:           " + OEDate.getDisplayDay(pendingApprovalList.get(pos).getString("payment_date")));
        creditItem.orderCheck.setClickable(false);
    }

    /**
     * Replaces the list reference and redraws every card.
     */
    public void setData(List<OEDataRow> pendingApprovalList) {
        this.pendingApprovalList = pendingApprovalList;
        notifyDataSetChanged();
    }
}
