/*
 * Binds a list of expense rows to closing_summary_expense_item views in a RecyclerView, showing
 * each row's "name" as the title and its "total" rounded through MathHelper.roundConfig as the
 * amount. A null list is treated as empty, so getItemCount returns 0 and nothing is bound.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class ExpenseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<OEDataRow> expenseData;
    private Context mContext;

    public ExpenseAdapter(Context context, List<OEDataRow> expenseData) {
        this.mContext = context;
        this.expenseData = expenseData;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.closing_summary_expense_item, parent, false);
        return new ExpenseAdapterItem(itemView);
    }

    @Override
    public int getItemCount() {
        return expenseData != null ? expenseData.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExpenseAdapterItem item = (ExpenseAdapterItem)holder;
        item.expenseTitle.setText(expenseData.get(position).getString("name"));
        item.expenseAmount.setText(""+ MathHelper.roundConfig(expenseData.get(position).getString("total")));
        // The OpenSans-SemiBold asset is loaded again on every bind and applied to both text
        // views.
        Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        item.expenseTitle.setTypeface(type);
        item.expenseAmount.setTypeface(type);
    }

    /**
     * Holds the title and amount views found once per inflated item, so binding does not repeat
     * findViewById.
     */
    public class ExpenseAdapterItem extends RecyclerView.ViewHolder{
        TextView expenseTitle;
        TextView expenseAmount;

        public ExpenseAdapterItem(View itemView) {
            super(itemView);
            expenseTitle =  itemView.findViewById(R.id.expense_title);
            expenseAmount = itemView.findViewById(R.id.expense_amount);
        }
    }
}
