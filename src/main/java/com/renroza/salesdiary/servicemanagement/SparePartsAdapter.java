/*
 * Shows a read-only list of spare-part records, binding each OEDataRow to one spare_parts_listitem
 * row that shows the product name, type, serial number, quantity and batch number. Any field the
 * row lacks is shown as empty text. The repair flag passed to the constructor hides the type row
 * in every item. setSparePartsData swaps in a new list and redraws all rows. Each view holder
 * applies a semibold font from assets to its text views.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;
import android.graphics.Typeface;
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

public class SparePartsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<OEDataRow> spare_parts_data;
    Context mContext;
    int slno = 0;
    /**
     * Fixed at construction, so either every bound row hides its type layout or none does, and no
     * row ever needs it set back to visible.
     */
    boolean repairSparePart = false;
    boolean qtyEnabled = false;

    public SparePartsAdapter(Context context, List<OEDataRow> ser_parts_data, boolean replacement_spare, boolean qty_enabled) {
        mContext = context;
        spare_parts_data = ser_parts_data;
        repairSparePart = replacement_spare;
        qtyEnabled = qty_enabled;
        // onCreateViewHolder inflates through the parent's context, not this inflater.
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private LayoutInflater inflater = null;


    @Override
    public int getItemCount() {
        // No null check, so the list passed in must be non-null.
        return spare_parts_data.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the row the parent's layout params,
        // and RecyclerView attaches the view itself.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spare_parts_listitem, parent, false);
        return new VHItem(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (!repairSparePart) {
            // When the field is missing the text is cleared, so a recycled holder never keeps the
            // previous row's value.
            if (spare_parts_data.get(position).hasField("type")) {
                ((VHItem) holder).tvType.setText(spare_parts_data.get(position).getString("type"));
            } else {
                ((VHItem) holder).tvType.setText("");
            }
        } else {
            ((VHItem) holder).typeLyt.setVisibility(View.GONE);
        }

        if (spare_parts_data.get(position).hasField("serial_no")) {
            ((VHItem) holder).tvSerialNo.setText(spare_parts_data.get(position).getString("serial_no"));
        } else {
            ((VHItem) holder).tvSerialNo.setText("");
        }
        ((VHItem) holder).qty_lyt.setVisibility(View.VISIBLE);
        // The quantity layout is made visible on every bind, whatever the holder showed before.
        if (spare_parts_data.get(position).hasField("qty")) {
            ((VHItem) holder).tvQty.setText(spare_parts_data.get(position).getString("qty"));
        } else {
            ((VHItem) holder).tvQty.setText("");
        }

        if (spare_parts_data.get(position).hasField("batch_no")) {
            ((VHItem) holder).tvBatchNo.setText(spare_parts_data.get(position).getString("batch_no"));
        } else {
            ((VHItem) holder).tvBatchNo.setText("");
        }
        if (spare_parts_data.get(position).hasField("product_name")) {
            ((VHItem) holder).tvProductName.setText(spare_parts_data.get(position).getString("product_name"));
        } else {
            ((VHItem) holder).tvProductName.setText("");
        }

    }

    /**
     * Replaces the list reference rather than merging, then redraws every row because no change
     * range is known.
     */
    public void setSparePartsData(List<OEDataRow> spare_parts_data) {
        this.spare_parts_data = spare_parts_data;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the item id, so an id follows the position and not the record.
        return position;
    }

    public class VHItem extends RecyclerView.ViewHolder {
        TextView tvProductName;
        TextView tvType;
        TextView tvSerialNo;
        TextView tvQty;
        TextView tvBatchNo;
        LinearLayout typeLyt;
        LinearLayout qty_lyt;

        public VHItem(View itemView) {
            super(itemView);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvType = itemView.findViewById(R.id.tvType);
            tvSerialNo = itemView.findViewById(R.id.tvSerialNo);
            tvQty = itemView.findViewById(R.id.tvQty);
            tvBatchNo = itemView.findViewById(R.id.tvBatchNo);
            typeLyt = (LinearLayout) itemView.findViewById(R.id.typeLyt);
            qty_lyt = (LinearLayout) itemView.findViewById(R.id.qty_lyt);


            // The font asset is loaded once per holder created, using the adapter's context rather
            // than the item view's.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            tvProductName.setTypeface(font);
            tvType.setTypeface(font);
            tvSerialNo.setTypeface(font);
            tvQty.setTypeface(font);
            tvBatchNo.setTypeface(font);

        }


    }
}
