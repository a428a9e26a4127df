/*
 * Lists vertical map rows with their vertical, supplier and potential as read-only text, plus a
 * checkbox to mark each row for removal. Checking or unchecking writes a boolean "remove" into the
 * row in the shared list, which the caller reads back through getVerticalMaps. setData swaps the
 * list and redraws every item.
 */
package com.renroza.salesdiary.partnercreate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class PartnerVerticalMapRemoveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This list is shared with the caller; the checkbox listener changes its rows in place.
     */
    private List<OEDataRow> verticalMaps;
    private Context mContext;


    public PartnerVerticalMapRemoveAdapter(List<OEDataRow> verticalMaps, Context mContext) {
        this.verticalMaps = verticalMaps;
        this.mContext = mContext;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vertical_map_remove_item, parent, false);

        return new VerticalItems(view);

    }

    public List<OEDataRow> getVerticalMaps() {
        return verticalMaps;
    }

    @Override
    public int getItemCount() {
        if (verticalMaps != null)
            return verticalMaps.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int item_position) {
        try {

            ((VerticalItems) holder).verticalName.setText(verticalMaps.get(item_position).getString("vertical"));
            ((VerticalItems) holder).supplierName.setText(verticalMaps.get(item_position).getString("supplier"));
            // A row without potential shows empty text, so a recycled view does not keep the
            // previous row's value.
            if (verticalMaps.get(item_position).hasField("potential")) {
                ((VerticalItems) holder).potential.setText(verticalMaps.get(item_position).getString("potential"));
            } else {
                ((VerticalItems) holder).potential.setText("");
            }

            ((VerticalItems) holder).isSelected.setOnCheckedChangeListener(null);
            ((VerticalItems) holder).isSelected.setChecked(verticalMaps.get(item_position).hasField("remove")
                    && Boolean.parseBoolean(verticalMaps.get(item_position).getString("remove")));
            ((VerticalItems) holder).isSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // The previous listener is cleared before setChecked, so restoring a recycled
                // view's state does not change the "remove" flag of the row it showed before.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        // Unchecking stores false rather than deleting the field, so a row that
                        // was touched always has "remove".
                        verticalMaps.get(item_position).put("remove",true);
                    } else {
                        verticalMaps.get(item_position).put("remove",false);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Replaces the list and redraws every item, so the checkboxes show the new rows' "remove"
     * values.
     */
    public void setData(List<OEDataRow> verticalMaps) {
        this.verticalMaps = verticalMaps;

        PartnerVerticalMapRemoveAdapter.this.notifyDataSetChanged();
    }


    /**
     * Holds the text views and checkbox of one item.
     */
    public class VerticalItems extends RecyclerView.ViewHolder {

        TextView potential;
        CheckBox isSelected;
        TextView verticalName,supplierName;

        VerticalItems(View itemView) {
            super(itemView);
            potential = itemView.findViewById(R.id.potential);
            isSelected = itemView.findViewById(R.id.isSelected);
            verticalName = itemView.findViewById(R.id.verticalName);
            supplierName = itemView.findViewById(R.id.supplierName);
        }
    }
}
