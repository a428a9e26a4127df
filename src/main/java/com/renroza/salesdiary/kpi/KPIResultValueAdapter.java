/*
 * Shows KPI results as a grid of cells from kpi_grid_item, each with a label, a formatted or raw
 * value and record-supplied colours. A record with a non-empty sub_value also shows that text, a
 * rank-movement icon and the previous rank. Tapping such a cell opens ResultLeaderBoard for the
 * adapter's period and the record's kpi_code. Every optional element is set or reset on each bind,
 * because recycled holders keep whatever the previous record left on them.
 */
package com.renroza.salesdiary.kpi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class KPIResultValueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext;
    List<OEDataRow> gridData;

    int period_id;

    boolean clickable;
    private final LayoutInflater inflater;

    /**
     * The period id given here is sent with every leaderboard click, whatever record is tapped.
     */
    public KPIResultValueAdapter(Context c, List<OEDataRow> values, int periodId, boolean clickable) {
        mContext = c;
        gridData =values;
        period_id =periodId;
        this.clickable=clickable;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.kpi_grid_item, viewGroup, false);
        return new GridItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GridItem gridItem = (GridItem)viewHolder;

        gridItem.tvTitle.setText(gridData.get(position).getString("label"));
        // The rank icon starts hidden on every bind, and only the sub_value branch can show it
        // again, so a recycled cell never keeps an old arrow.
        gridItem.rankIndicator.setVisibility(View.GONE);
        // A non-empty value_type formats the value through CustomAnalysisPage.getDisplayValue;
        // formatting errors are rethrown unchecked.
        if (gridData.get(position).hasField("value_type")&& !gridData.get(position).getString("value_type").equalsIgnoreCase("")) {
            try {
                ((GridItem) viewHolder).tvValue.setText(CustomAnalysisPage.getDisplayValue(mContext, gridData.get(position).getString("value"), gridData.get(position).getString("value_type")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        else{
            gridItem.tvValue.setText(gridData.get(position).getString("value"));
        }
        // Both colour strings must parse with Color.parseColor, or the bind throws.
        gridItem.tvValue.setTextColor(Color.parseColor(gridData.get(position).getString("value_colour")));
        gridItem.tvTitle.setTextColor(Color.parseColor(gridData.get(position).getString("label_colour")));

        // sub_value decides whether the cell is interactive: only records with it get the click
        // handler, the sub text and the rank display.
        if (gridData.get(position).hasField("sub_value") && !gridData.get(position).getString("sub_value").equalsIgnoreCase("")) {
            gridItem.subValue.setText(gridData.get(position).getString("sub_value"));
            gridItem.subValue.setVisibility(View.VISIBLE);
            // The listener reads gridData at the position bound here when it fires, so it uses
            // whatever record sits at that index at click time.
            gridItem.grid_item_layout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putInt("period_id", period_id);
                    bundle.putString("kpi_code", gridData.get(position).getString("kpi_code"));
                    new AppScope(mContext).main().startChildFragment(new ResultLeaderBoard(), bundle, true);
                }
            });

            // A record without rank counts as rank 0, and last_rank stays 0 unless a positive
            // prev_rank is present.
            int current_rank = 0;
            int last_rank = 0;
            if(gridData.get(position).hasField("rank")){
                current_rank = gridData.get(position).getInt("rank");
            }

            gridItem.rankIndicator.setVisibility(View.VISIBLE);

            // The previous rank is shown only when it is above 0. Otherwise the label and the icon
            // are hidden, but the icon image below is still chosen.
            if (gridData.get(position).hasField("prev_rank") && gridData.get(position).getInt("prev_rank") > 0) {
                gridItem.lastRank.setVisibility(View.VISIBLE);
                gridItem.lastRank.setText(gridData.get(position).getString("prev_rank"));

                last_rank = gridData.get(position).getInt("prev_rank");
            }else{
                gridItem.lastRank.setVisibility(View.GONE);
                gridItem.rankIndicator.setVisibility(View.GONE);
            }

            // A larger number means a worse place: rank 5 against a previous 3 gives the red down
            // arrow, rank 2 against 4 gives the green up arrow, and equal ranks give the grey line
            // with 2px padding.
            if(current_rank > last_rank ){
                gridItem.rankIndicator.setImageResource(R.drawable.ic_red_down_arrow);
                gridItem.rankIndicator.setPadding(0, 0, 0, 0);

            }else if(current_rank == last_rank){
                gridItem.rankIndicator.setImageResource(R.drawable.ic_rounded_grey_line);
                gridItem.rankIndicator.setPadding(2, 2, 2, 2);

            }else{
                gridItem.rankIndicator.setImageResource(R.drawable.ic_green_up_arrow);
                gridItem.rankIndicator.setPadding(0, 0, 0, 0);

            }

        }else {
            // Clearing the listener and hiding the sub text and previous rank keeps a recycled
            // cell from keeping the last record's click target.
            gridItem.subValue.setVisibility(View.GONE);
            gridItem.grid_item_layout.setOnClickListener(null);
            gridItem.lastRank.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return gridData.size();
    }

    /**
     * The list reference is replaced, not copied, and every cell is rebound.
     */
    public void setData(List<OEDataRow> items) {
        gridData = items;
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    // class for Viewholder
    public static class GridItem extends RecyclerView.ViewHolder {

        TextView tvValue,tvTitle,subValue,lastRank;
        LinearLayout grid_item_layout;
        ImageView rankIndicator;



        GridItem(@NonNull View v) {
            super(v);
            tvValue=(TextView)v.findViewById(R.id.tvValue);
            tvTitle=(TextView)v.findViewById(R.id.tvTitle);
            subValue=(TextView)v.findViewById(R.id.subValue);
            lastRank=(TextView)v.findViewById(R.id.lastRank);
            grid_item_layout=(LinearLayout) v.findViewById(R.id.grid_item_layout);
            rankIndicator=(ImageView)v.findViewById(R.id.rankIndicator);

        }
    }
}
