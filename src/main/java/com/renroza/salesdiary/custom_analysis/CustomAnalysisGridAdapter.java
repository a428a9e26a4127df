/*
 * Shows a flat list of rows as label/value tiles in a RecyclerView, inflating one
 * analysis_grid_item per row. Each row supplies "label" and "value", an optional "value_type", and
 * the two colour strings. When a value_type is present, the value text is formatted through
 * CustomAnalysisPage.getDisplayValue; otherwise it is shown as is. setData swaps the whole list
 * and redraws every tile.
 */
package com.renroza.salesdiary.custom_analysis;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class CustomAnalysisGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<OEDataRow> gridData;
    Context mContext;
    /**
     * When true, every tile gets the child-card background, which marks the grid as nested inside
     * a multi-grid card.
     */
    boolean multiGrid;
    private final LayoutInflater inflater;

    public CustomAnalysisGridAdapter(Context context, List<OEDataRow> gridData, boolean multiGrid) {
        this.gridData = gridData;
        this.mContext = context;
        this.multiGrid = multiGrid;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View parentView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.analysis_grid_item, parent, false);
        return new AnalysisGridItem(parentView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AnalysisGridItem itemHolder = (AnalysisGridItem) holder;
        itemHolder.tvTitle.setText(gridData.get(position).getString("label"));
        // A missing or empty value_type means the raw string is shown. Any checked failure from
        // getDisplayValue is rethrown unchecked, so it ends the bind with an exception.
        if(gridData.get(position).hasField("value_type") && !gridData.get(position).getString("value_type").equalsIgnoreCase("")){
            try {
                ((AnalysisGridItem) holder).tvValue.setText(CustomAnalysisPage.getDisplayValue(mContext,gridData.get(position).getString("value"),gridData.get(position).getString("value_type")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }else{
            itemHolder.tvValue.setText(gridData.get(position).getString("value"));
        }
        // Both colour fields must hold strings that Color.parseColor accepts, such as "#FF0000".
        // An empty or malformed colour makes parseColor throw.
        itemHolder.tvValue.setTextColor(Color.parseColor(gridData.get(position).getString("value_colour")));
        itemHolder.tvTitle.setTextColor(Color.parseColor(gridData.get(position).getString("label_colour")));

        // The background is only ever set here, never cleared, which holds together because
        // multiGrid is fixed for the adapter's lifetime.
        if(multiGrid){
            itemHolder.grid_item_layout.setBackgroundColor(mContext.getResources().getColor(R.color.colorChildCard));
        }

    }

    public static class AnalysisGridItem extends RecyclerView.ViewHolder {
        TextView tvValue;
        TextView tvTitle;
        LinearLayout grid_item_layout;

        AnalysisGridItem(View itemView) {
            super(itemView);
            tvValue = itemView.findViewById(R.id.tvValue);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            grid_item_layout = itemView.findViewById(R.id.grid_item_layout);
        }
    }

    @Override
    public int getItemCount() {
        return gridData.size();
    }

    /**
     * Replaces the list reference wholesale and redraws every tile rather than computing a diff.
     */
    public void setData(List<OEDataRow> gridData) {
        this.gridData = gridData;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
