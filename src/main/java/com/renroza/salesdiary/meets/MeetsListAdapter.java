/*
 * Shows a list of meets as cards with type, status and planned date, and opens MeetsDetails with
 * the row's id when a card is tapped. The list is given to the constructor or replaced by setData,
 * which redraws every item. A null list shows no items.
 */
package com.renroza.salesdiary.meets;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class MeetsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<OEDataRow> meetsList;
    private Context mContext;

    public MeetsListAdapter(List<OEDataRow> list, Context context) {
        this.meetsList = list;
        this.mContext=context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_item, parent, false);
        return new MeetItems(v);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items instead of failing.
        if(meetsList != null) return meetsList.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            ((MeetItems) holder).meetDate.setText("");
            ((MeetItems) holder).meetCard.setOnClickListener(null);
            // Final so the click listener below opens this row's meet.
            final OEDataRow currentItem =  meetsList.get(position);
            ((MeetItems) holder).meetName.setText(currentItem.getString("type"));
            ((MeetItems) holder).meetStatus.setText(currentItem.getString("status"));
            ((MeetItems) holder).meetDate.setText(OEDate.getDisplayDateTime(currentItem.getLocalDateTime("planned_date")));

            ((MeetItems) holder).meetCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", currentItem.getInt("id"));
                    new AppScope(mContext).main().startChildFragment(new MeetsDetails(), bundle, true);
                }
            });

        } catch(Exception e) {
            // A failed bind is only printed; the card keeps the cleared date and has no click
            // action.
            e.printStackTrace();
        }
    }

    public class MeetItems extends RecyclerView.ViewHolder {
        TextView meetName;
        TextView meetDate;
        TextView meetStatus;
        LinearLayout meetCard;
        /**
         * The child views are looked up once per holder and reused each time it is bound.
         */
        MeetItems(View itemView) {
            super(itemView);
            meetName = itemView.findViewById(R.id.meetName);
            meetDate = itemView.findViewById(R.id.meetDate);
            meetStatus = itemView.findViewById(R.id.meetStatus);
            meetCard = itemView.findViewById(R.id.meetCard);

        }
    }

    public void setData(List<OEDataRow> list) {
        this.meetsList = list;
        // The whole list is redrawn, because there is no per-item change information.
        notifyDataSetChanged();
    }
}
