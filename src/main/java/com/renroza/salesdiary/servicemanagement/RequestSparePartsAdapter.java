/*
 * Shows requested spare parts in a RecyclerView, binding each OEDataRow to one
 * request_spare_parts_listitem. onCreateViewHolder builds a VHItem, which finds five text views
 * and gives them a bundled font. onBindViewHolder copies product name, type, and the requested,
 * approved and delivered quantities into them. setSparePartsData swaps the list and triggers a
 * full redraw.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class RequestSparePartsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<OEDataRow> spare_parts_data;
    private LayoutInflater inflater = null;
    boolean qtyEnabled, repairSparePart;

    Context mContext;
    int slno = 0;

    /**
     * The list is stored by reference; changes made to it later show only after a notify call.
     */
    public RequestSparePartsAdapter(Context context, List<OEDataRow> data) {
        this.mContext = context;
        this.spare_parts_data = data;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return spare_parts_data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's context inflates the row, and attachToRoot is false because RecyclerView
        // adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.request_spare_parts_listitem, parent, false);
        return new VHItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Each of the five fields falls back to "" when absent. Holders are reused, so skipping
        // that reset would leave the previous row's value on screen.
        if (spare_parts_data.get(position).hasField("qty")) {
            ((VHItem) holder).tvReqQty.setText(spare_parts_data.get(position).getString("qty"));
        } else {
            ((VHItem) holder).tvReqQty.setText("");
        }
        if (spare_parts_data.get(position).hasField("type")) {
            ((VHItem) holder).tvType.setText(spare_parts_data.get(position).getString("type"));
        } else {
            ((VHItem) holder).tvType.setText("");
        }

        // "app_qty" and "del_qty" are shown as stored strings, with no arithmetic or check against
        // "qty".
        if (spare_parts_data.get(position).hasField("app_qty")) {
            ((VHItem) holder).tvAppQty.setText(spare_parts_data.get(position).getString("app_qty"));
        } else {
            ((VHItem) holder).tvAppQty.setText("");
        }
        if (spare_parts_data.get(position).hasField("del_qty")) {
            ((VHItem) holder).tvDelQty.setText(spare_parts_data.get(position).getString("del_qty"));
        } else {
            ((VHItem) holder).tvDelQty.setText("");
        }
        if (spare_parts_data.get(position).hasField("product_name")) {
            ((VHItem) holder).tvProductName.setText(spare_parts_data.get(position).getString("product_name"));
        } else {
            ((VHItem) holder).tvProductName.setText("");
        }
    }

    /**
     * The inner class reads the adapter's mContext, which the font loading needs.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        TextView tvProductName, tvReqQty, tvAppQty, tvDelQty, tvType;

        public VHItem(View itemView) {
            super(itemView);
            tvProductName = (TextView) itemView.findViewById(R.id.tvProductName);
            tvReqQty = (TextView) itemView.findViewById(R.id.tvReqQty);
            tvAppQty = (TextView) itemView.findViewById(R.id.tvAppQty);
            tvDelQty = (TextView) itemView.findViewById(R.id.tvDelQty);
            tvType = (TextView) itemView.findViewById(R.id.tvType);
            // The typeface is created from assets each time a holder is built, and applied to all
            // five text views.
            Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            tvProductName.setTypeface(type);
            tvReqQty.setTypeface(type);
            tvAppQty.setTypeface(type);
            tvDelQty.setTypeface(type);
            tvType.setTypeface(type);
        }
    }

    /**
     * Replacing the list calls notifyDataSetChanged, so every row is rebound.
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
