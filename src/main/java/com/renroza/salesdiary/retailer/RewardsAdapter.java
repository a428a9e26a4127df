/*
 * Lists reward claim rows in a RecyclerView, with the last adapter position used as a footer
 * instead of a claim card. Positions before the last are bound as claim cards showing the amount
 * and the order date without its time. Tapping a card opens the combo-cart order details screen
 * for the claim's order. The footer reads "No Claims" when the list holds a single element and is
 * hidden otherwise. Because the footer takes the last index, the element at that index is never
 * shown as a reward.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class RewardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<OEDataRow> rewards_list;
    private int retailer_id;
    Bundle bundle;
    String type;

    public RewardsAdapter(Context context, List<OEDataRow> rewards_list, int retailer_id) {
        this.context = context;
        this.rewards_list = rewards_list;
        this.retailer_id = retailer_id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // View type 1 uses the reward card layout; any other type, in practice the footer type 2,
        // uses the shared view_all layout.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_rewards, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        }
        return new VHItem(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // View type is recomputed from the position so that card-only widgets are touched only on
        // holders built for type 1.
        if (getItemViewType(position) == 1) {
            OEDataRow currentRow = rewards_list.get(position);
            ((VHItem) holder).rewardValue.setText(currentRow.getString("amt"));
            String str_date = currentRow.getString("order_date");
            // Only the part before the first space is shown, so a datetime string loses its
            // time-of-day portion.
            String[] str = str_date.split(" ");

            ((VHItem) holder).tvDate.setText(str[0]);
            ((VHItem) holder).claimStatus.setText(currentRow.getString("status"));

            ((VHItem) holder).claimStatus.setVisibility(View.GONE);

            ((VHItem) holder).rewards_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Resolves the claim's order_id many-to-one to its full order record and
                    // passes that record's "mid" with type "S" to the details fragment, started
                    // through the main screen of a new AppScope.
                    bundle.putString("order_mid", currentRow.getM2ORecord("order_id").browse().getString("mid"));
                    bundle.putString("type", "S");
                    AppScope scope = new AppScope(context);
                    scope.main().startChildFragment(new ComboCartOrderDetails(), bundle, true);
                }
            });

        } else {
            // A size of 1 means the footer is the only position, so there are no claim cards to
            // show; otherwise the footer's root view is hidden entirely.
            if (rewards_list.size() == 1) {
                ((VHItem) holder).viewAll.setText("No Claims");
            } else {
                ((VHItem) holder).retailer_card_view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return rewards_list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer (type 2) and every other position is a card (type
        // 1); an empty list produces no positions at all.
        if (position == getItemCount() - 1)
            return 2;
        else
            return 1;
    }

    /**
     * Looks up only the widgets that exist in the layout for its view type, so fields for the
     * other type stay null.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private TextView rewardValue, tvDate, viewAll;
        private TextView claimStatus;
        RelativeLayout retailer_card_view;
        private CardView rewards_card_view;

        public VHItem(final View itemView, int viewType) {
            super(itemView);
            // The bold font is loaded from assets each time a holder is created, whichever type it
            // is.
            Typeface mTextFont = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Bold.ttf");

            if (viewType == 1){
                rewardValue = itemView.findViewById(R.id.rewardValue);
                tvDate = itemView.findViewById(R.id.tvDate);
                claimStatus = itemView.findViewById(R.id.claimStatus);
                rewards_card_view = itemView.findViewById(R.id.rewards_card_view);

                rewardValue.setTypeface(mTextFont);
                tvDate.setTypeface(mTextFont);
            }else if (viewType == 2){
                viewAll = itemView.findViewById(R.id.viewAll);
                retailer_card_view = itemView.findViewById(R.id.retailer_card_view);
            }
        }
    }
}
