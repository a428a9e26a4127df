/*
 * Binds OutletType models into cards of outlet-type metrics using a row layout chosen by the
 * caller. onCreateViewHolder inflates rowLayout into a VHItem, which finds its views, sets fonts
 * and registers itself as the row's click listener. onBindViewHolder copies each model's values
 * into those views, formatting sales, average order and sales per outlet as compact currency
 * through CurrencyHelper. Taps are forwarded with the holder's position to an optional
 * ListItemClickListener supplied through setListItemClickListener.
 */
package com.renroza.salesdiary.homedashboard.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.homedashboard.models.OutletType;
import com.renroza.salesdiary.util.MathHelper;

import java.util.ArrayList;
import java.util.List;

public class OutletTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OutletType> outlettypeCards;
    private List<String> container = new ArrayList<>();
    private boolean isLoading;
    /**
     * Layout inflated for every row; it must contain every id VHItem looks up, since findViewById
     * returns null for a missing id and the setTypeface calls then throw.
     */
    private int rowLayout;
    private Context mContext;
    /**
     * Optional; while it is null, taps are ignored.
     */
    private ListItemClickListener listItemClickListener;

    public OutletTypeAdapter(List<OutletType> outlettypeCards, int rowLayout, Context mContext) {
        this.outlettypeCards = outlettypeCards;
        this.rowLayout = rowLayout;
        this.mContext = mContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View item = null;

        item = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        holder = new VHItem(item);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((VHItem) holder).tvOutletTypeHeading.setText(outlettypeCards.get(position).getTypeName());
        ((VHItem) holder).tvOutlets.setText(outlettypeCards.get(position).getOutlets());
        ((VHItem) holder).tvProductive.setText(outlettypeCards.get(position).getProductive());
        ((VHItem) holder).tvSales.setText(CurrencyHelper.getTwoDecimalCompactDisplay(Long.parseLong(outlettypeCards.get(position).getSales())));
        ((VHItem) holder).tvUPC.setText(outlettypeCards.get(position).getUPC());
        ((VHItem) holder).tvAvgOrder.setText(CurrencyHelper.getTwoDecimalCompactDisplay(Long.parseLong(outlettypeCards.get(position).getAvgOrder())));

        // Only the exact string "0" keeps the "0.00" default. Any other value, for example "2.456"
        // or even "0.0", is parsed as a Double and passed to MathHelper.roundConfig as text, and a
        // non-numeric value throws.
        String avgLineSoldText = "0.00";
        String AvgLineSold = outlettypeCards.get(position).getAvgLineSold();
        if(!AvgLineSold.equals("0")) {
            avgLineSoldText = "" + MathHelper.roundConfig("" + Double.valueOf(AvgLineSold));
        }
        ((VHItem) holder).tvAvgLineSold.setText(avgLineSoldText);
        ((VHItem) holder).tvSalesPerOutlet.setText(CurrencyHelper.getTwoDecimalCompactDisplay(Long.parseLong(outlettypeCards.get(position).getsalesPerOutlet())));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving a count of zero.
        return  (outlettypeCards != null) ? outlettypeCards.size() : 0;
    }

    public void setListItemClickListener(ListItemClickListener listItemClickListener) {
        this.listItemClickListener = listItemClickListener;
    }

    /**
     * Row-tap callback; the position it receives is the value getPosition() reports for the holder
     * at click time.
     */
    public interface ListItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Each holder is its own click listener, registered once in the constructor rather than on
     * every bind.
     */
    public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvOutletTypeHeading;
        private TextView tvOutlets;
        private TextView tvOutletsText;
        private TextView tvProductive;
        private TextView tvProductiveText;
        private TextView tvAvgOrder;
        private TextView tvAvgOrderText;
        private TextView tvAvgLineSold;
        private TextView tvAvgLineSoldText;
        private TextView tvSales;
        private TextView tvSalesText;
        private TextView tvUPC;
        private TextView tvUPCText;
        private TextView tvSalesPerOutlet;
        private TextView tvSalesPerOutletText;


        public VHItem(View itemView) {
            super(itemView);

            tvOutletTypeHeading = itemView.findViewById(R.id.tvOutletTypeHeading);
            tvOutlets = itemView.findViewById(R.id.tvOutlets);
            tvOutletsText = itemView.findViewById(R.id.tvOutletsText);
            tvProductive = itemView.findViewById(R.id.tvProductive);
            tvProductiveText = itemView.findViewById(R.id.tvProductiveText);


            tvAvgOrder = itemView.findViewById(R.id.tvAvgOrder);
            tvAvgOrderText = itemView.findViewById(R.id.tvAvgOrderText);

            tvAvgLineSold = itemView.findViewById(R.id.tvAvgLineSold);
            tvAvgLineSoldText = itemView.findViewById(R.id.tvAvgLineSoldText);

            tvSales = itemView.findViewById(R.id.tvSales);
            tvSalesText = itemView.findViewById(R.id.tvSalesText);

            tvUPC = itemView.findViewById(R.id.tvUPC);
            tvUPCText = itemView.findViewById(R.id.tvUPCText);

            tvUPC = itemView.findViewById(R.id.tvUPC);
            tvUPCText = itemView.findViewById(R.id.tvUPCText);

            tvSalesPerOutlet = itemView.findViewById(R.id.tvSalesPerOutlet);
            tvSalesPerOutletText = itemView.findViewById(R.id.tvSalesPerOutletText);

            updateTypeface();
            itemView.setOnClickListener(this);
        }
        /**
         * SemiBold goes on the heading and the value views and Regular on their captions; tvSales
         * and tvSalesText get neither and keep the layout's font.
         */
        private void updateTypeface(){
            Typeface tfBd = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");

            tvOutletTypeHeading.setTypeface(tfBd);
            tvOutlets.setTypeface(tfBd);
            tvOutletsText.setTypeface(tf);
            tvProductive.setTypeface(tfBd);
            tvProductiveText.setTypeface(tf);
            tvAvgOrder.setTypeface(tfBd);
            tvAvgOrderText.setTypeface(tf);
            tvAvgLineSold.setTypeface(tfBd);
            tvUPC.setTypeface(tfBd);
            tvSalesPerOutlet.setTypeface(tfBd);
            tvAvgLineSoldText.setTypeface(tf);
            tvUPCText.setTypeface(tf);
            tvSalesPerOutletText.setTypeface(tf);
        }

        @Override
        public void onClick(View v) {
            // Checking for null lets the adapter run with no listener set.
            if (listItemClickListener != null) {
                listItemClickListener.onItemClick(v, getPosition());
            }
        }
    }
}
