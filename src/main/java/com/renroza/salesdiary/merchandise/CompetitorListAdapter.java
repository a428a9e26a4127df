/*
 * Shows competitor merchandise rows in a RecyclerView list, one inflated item per row. The
 * constructor fixes the row list and the checkpoint type for the adapter's lifetime.
 * onCreateViewHolder builds a CompetitorItem that caches the item's views, and onBindViewHolder
 * fills them from the row at each position. A "tertiary" checkpoint hides the sos and sod fields.
 * On every bind, the LOD and competitor names are resolved from their own tables using the row's
 * many-to-one IDs.
 */
package com.renroza.salesdiary.merchandise;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.master.CompetitorDB;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;

class CompetitorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced by the constructor argument, which may be null; getItemCount treats null as an
     * empty list.
     */
    private List<OEDataRow> competitor_list = new ArrayList<OEDataRow>();
    Context mContext;
    /**
     * Matched against "tertiary" on every bind, ignoring case, so all rows share one layout mode.
     */
    String checkpoint_type;

    public CompetitorListAdapter(Context context, List<OEDataRow> competitor_list, String checkpoint_type) {
        this.competitor_list = competitor_list;
        this.mContext = context;
        this.checkpoint_type=checkpoint_type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the item the RecyclerView's layout
        // params and leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.competitor_merchandise_listitem, parent, false);
        // Every position uses this one holder type, so viewType is not consulted.
        return new CompetitorItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OEDataRow competitor_item = competitor_list.get(position);
        // Both branches set visibility explicitly because a recycled holder keeps the visibility
        // it was last given.
        if(checkpoint_type.equalsIgnoreCase("tertiary")){
            ((CompetitorItem) holder).merchandise_sos_layout.setVisibility(View.GONE);
            ((CompetitorItem) holder).merchandise_sod_layout.setVisibility(View.GONE);
        }
        else{
            ((CompetitorItem) holder).merchandise_sos_layout.setVisibility(View.VISIBLE);
            ((CompetitorItem) holder).merchandise_sod_layout.setVisibility(View.VISIBLE);
            ((CompetitorItem) holder).merchandise_sos.setText(competitor_item.getString("sos"));
            ((CompetitorItem) holder).merchandise_sod.setText(competitor_item.getString("sod"));
        }
        ((CompetitorItem) holder).merchandise_sku_qty.setText(competitor_item.getString("sku_qty"));
        ((CompetitorItem) holder).merchandise_sku_count.setText(competitor_item.getString("sku_count"));
        // The LOD name is looked up per bind. A missing reference or a failed lookup is only
        // printed, and the label is left empty.
        ((CompetitorItem) holder).merchandise_lod.setText("");
        try {
            String lod_name = new LODMerchandiseDB(mContext).select(competitor_item.getM2ORecord("lod").getID()).getString("name");
            ((CompetitorItem) holder).merchandise_lod.setText(lod_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The competitor name lookup fails the same way as the LOD lookup, leaving the label
        // empty.
        ((CompetitorItem) holder).competitor_name.setText("");
        try {
            String comp_name = new CompetitorDB(mContext).select(competitor_item.getM2ORecord("competitor_id").getID()).getString("name");
            ((CompetitorItem) holder).competitor_name.setText(comp_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero items, so the RecyclerView binds nothing.
        if(competitor_list!=null)
        return competitor_list.size();
        else
            return 0;
    }

    public class CompetitorItem extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder in the constructor, so binding only sets text and visibility.
         */
        TextView competitor_name, merchandise_sku_qty, merchandise_sku_count, merchandise_sos, merchandise_sod, merchandise_lod;
        LinearLayout merchandise_sod_layout, merchandise_sos_layout;

        public CompetitorItem(View itemView) {
            super(itemView);
            competitor_name =(TextView) itemView.findViewById(R.id.competitor_name);
            merchandise_sku_qty = (TextView) itemView.findViewById(R.id.merchandise_sku_qty);
            merchandise_sku_count = (TextView) itemView.findViewById(R.id.merchandise_sku_count);
            merchandise_sos = (TextView) itemView.findViewById(R.id.merchandise_sos);
            merchandise_sod = (TextView) itemView.findViewById(R.id.merchandise_sod);
            merchandise_lod = (TextView) itemView.findViewById(R.id.merchandise_lod);
            merchandise_sod_layout=(LinearLayout)itemView.findViewById(R.id.merchandise_sod_layout);
            merchandise_sos_layout=(LinearLayout)itemView.findViewById(R.id.merchandise_sos_layout);

        }

    }

}
