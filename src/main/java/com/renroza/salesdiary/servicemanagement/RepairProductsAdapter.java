/*
 * Shows a list of repair spare-part rows in a RecyclerView, one repair_product_listitem per
 * OEDataRow. onCreateViewHolder inflates a VHItem, which looks up its views and applies a bundled
 * font. onBindViewHolder then fills the holder from whichever fields the row has. For each field
 * it either shows the field's layout or hides it. setSparePartsData swaps in a new list and
 * redraws everything.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class RepairProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<OEDataRow> spare_parts_data;
    private LayoutInflater inflater = null;

    Context mContext;

    /**
     * The list is kept by reference, so later changes to the caller's list only appear after a
     * notify call.
     */
    public RepairProductsAdapter(Context context, List<OEDataRow> data) {
        this.mContext = context;
        this.spare_parts_data = data;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the current list; a null list passed in fails here.
        return spare_parts_data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.repair_product_listitem, parent, false);
        return new VHItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every field is checked with hasField. When a field is missing, its layout is hidden
        // instead of left alone, because a recycled holder still holds the previous row's text and
        // visibility.
        if (spare_parts_data.get(position).hasField("batch_no")) {
            ((VHItem) holder).defectiveBNLyt.setVisibility(View.VISIBLE);
            ((VHItem) holder).tvDefectiveBatchNo.setText(spare_parts_data.get(position).getString("batch_no"));
        } else {
            ((VHItem) holder).defectiveBNLyt.setVisibility(View.GONE);
        }

        // The type has no layout to hide, so a missing type clears the text to "".
        if (spare_parts_data.get(position).hasField("type")) {
            ((VHItem) holder).tvType.setText(spare_parts_data.get(position).getString("type"));
        } else {
            ((VHItem) holder).tvType.setText("");
        }
        // The quantity layout disappears entirely when the row has no "qty" field.
        if (spare_parts_data.get(position).hasField("qty")) {
            ((VHItem) holder).qtyLyt.setVisibility(View.VISIBLE);
            ((VHItem) holder).tvQty.setText(spare_parts_data.get(position).getString("qty"));
        } else {
            ((VHItem) holder).qtyLyt.setVisibility(View.GONE);
        }


        // The box is checked only when "warranty" exists and is true. A missing or false value
        // unchecks it, which resets a box left checked by an earlier row.
        if (spare_parts_data.get(position).hasField("warranty")&&spare_parts_data.get(position).getBoolean("warranty")) {
            ((VHItem) holder).warrantyChkBox.setChecked(true);
        } else {
            ((VHItem) holder).warrantyChkBox.setChecked(false);
        }
        // The serial and batch numbers, defective and replacement alike, each show only when their
        // own field exists, so a row can show any mix of the four.
        if (spare_parts_data.get(position).hasField("serial_no")) {
            ((VHItem) holder).defectiveSNLyt.setVisibility(View.VISIBLE);
            ((VHItem) holder).defectiveSN.setText(spare_parts_data.get(position).getString("serial_no"));
        } else {
            ((VHItem) holder).defectiveSNLyt.setVisibility(View.GONE);
        }
        if (spare_parts_data.get(position).hasField("replace_serial_no")) {
            ((VHItem) holder).replaceSNLyt.setVisibility(View.VISIBLE);
            ((VHItem) holder).replaceSN.setText(spare_parts_data.get(position).getString("replace_serial_no"));
        } else {
            ((VHItem) holder).replaceSNLyt.setVisibility(View.GONE);
        }
        if (spare_parts_data.get(position).hasField("replace_batch_no")) {
            ((VHItem) holder).replaceBNLyt.setVisibility(View.VISIBLE);
            ((VHItem) holder).replaceBN.setText(spare_parts_data.get(position).getString("replace_batch_no"));
        } else {
            ((VHItem) holder).replaceBNLyt.setVisibility(View.GONE);
        }
    }

    /**
     * VHItem is an inner class so that it can read the adapter's mContext to load the font.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        TextView tvDefectiveBatchNo,defectiveSN,replaceSN,replaceBN,tvType,tvQty;
        CheckBox warrantyChkBox;
        LinearLayout qtyLyt, defectiveBNLyt,defectiveSNLyt,replaceSNLyt,replaceBNLyt;

        public VHItem(View itemView) {
            super(itemView);
            tvDefectiveBatchNo = (TextView) itemView.findViewById(R.id.tvDefectiveBatchNo);
            defectiveSN = (TextView) itemView.findViewById(R.id.defectiveSN);
            replaceSN = (TextView) itemView.findViewById(R.id.replaceSN);
            replaceBN = (TextView) itemView.findViewById(R.id.replaceBN);
            tvType = (TextView) itemView.findViewById(R.id.tvType);
            warrantyChkBox = (CheckBox)itemView.findViewById(R.id.warrantyChkBox);
            tvQty = (TextView) itemView.findViewById(R.id.tvQty);
            qtyLyt = (LinearLayout) itemView.findViewById(R.id.qtyLyt);
            defectiveBNLyt = (LinearLayout) itemView.findViewById(R.id.defectiveBNLyt);
            defectiveSNLyt = (LinearLayout) itemView.findViewById(R.id.defectiveSNLyt);
            replaceBNLyt = (LinearLayout) itemView.findViewById(R.id.replaceBNLyt);
            replaceSNLyt = (LinearLayout) itemView.findViewById(R.id.replaceSNLyt);
            // The font is loaded from assets once per holder created, not per bind. It is applied
            // to the six text views; the checkbox keeps its default font.
            Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            tvDefectiveBatchNo.setTypeface(type);
            defectiveSN.setTypeface(type);
            replaceSN.setTypeface(type);
            replaceBN.setTypeface(type);
            tvType.setTypeface(type);
            tvQty.setTypeface(type);

        }
    }

    /**
     * Replacing the list calls notifyDataSetChanged, which rebinds every visible row.
     */
    public void setSparePartsData(List<OEDataRow> data) {
        this.spare_parts_data = data;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
