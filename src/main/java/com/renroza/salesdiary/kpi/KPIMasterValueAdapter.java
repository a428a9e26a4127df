/*
 * Shows KPI records as a grid of label/value cells built from kpi_master_grid_item. Each record
 * supplies a label, a value, an optional value_type that picks formatted display, and text colours
 * for the label and value. setData swaps in a new list and redraws every cell. The divider logic
 * assumes three cells per row.
 */
package com.renroza.salesdiary.kpi;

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
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

/**
 * The period id and clickable flag are stored here but no binding step reads them.
 */
public class KPIMasterValueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext;
    List<OEDataRow> gridData;

    int period_id;

    boolean clickable;
    private final LayoutInflater inflater;


    /**
     * The list is held by reference, so later edits to it by the caller show up after the next
     * notify.
     */
    public KPIMasterValueAdapter(Context c, List<OEDataRow> values, int periodId,boolean clickable) {
        mContext = c;
        gridData =values;
        period_id =periodId;
        this.clickable=clickable;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.kpi_master_grid_item, viewGroup, false);
        return new GridItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GridItem gridItem = (GridItem)viewHolder;

        gridItem.tvTitle.setText(gridData.get(position).getString("label"));

        // A non-empty value_type sends the raw value through CustomAnalysisPage.getDisplayValue; a
        // missing or empty one shows the value text as is. Any exception from formatting is
        // rethrown unchecked, so a bad value stops the bind instead of leaving a blank cell.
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

        // The divider shows after every cell except the last one and each third cell in a row;
        // with 7 items it shows at positions 0, 1, 3 and 4 and is hidden at 2, 5 and 6.
        if (position!= gridData.size()-1 && ((position+1)%3)!=0){
            gridItem.horizontalLineLyt.setVisibility(View.VISIBLE);
        }
        else {
            gridItem.horizontalLineLyt.setVisibility(View.GONE);
        }

        // Color.parseColor throws IllegalArgumentException on an unparseable string, so both
        // colour fields must hold colour strings such as "#RRGGBB".
        gridItem.tvValue.setTextColor(Color.parseColor(gridData.get(position).getString("value_colour")));
        gridItem.tvTitle.setTextColor(Color.parseColor(gridData.get(position).getString("label_colour")));

    }


    @Override
    public int getItemCount() {
        return gridData.size();
    }

    /**
     * The new list replaces the old one without being copied, and every visible cell is rebound.
     */
    public void setData(List<OEDataRow> items) {
        gridData = items;
        notifyDataSetChanged();
    }


    /**
     * Ids are positions, so they identify a slot rather than a record and change if the list is
     * reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    // class for Viewholder
    public static class GridItem extends RecyclerView.ViewHolder {

        TextView tvValue,tvTitle;
        LinearLayout grid_item_layout,horizontalLineLyt;



        /**
         * View lookups run once per inflated cell and are reused each time the holder is recycled.
         */
        GridItem(@NonNull View v) {
            super(v);
            tvValue=(TextView)v.findViewById(R.id.tvValue);
            tvTitle=(TextView)v.findViewById(R.id.tvTitle);
            grid_item_layout=(LinearLayout) v.findViewById(R.id.grid_item_layout);
            horizontalLineLyt=(LinearLayout) v.findViewById(R.id.horizontalLineLyt);

        }
    }
}
