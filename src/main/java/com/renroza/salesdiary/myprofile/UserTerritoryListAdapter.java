/*
 * Feeds a RecyclerView with one user_territory_list_item row per OEDataRow, showing each row's
 * name and, when the row has one, its code. Counts and binds read straight from the list passed to
 * the constructor, with a null list treated as empty.
 */
package com.renroza.salesdiary.myprofile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class UserTerritoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<OEDataRow> territory_list;

    public UserTerritoryListAdapter(List<OEDataRow> territory_list, Context context) {
        this.territory_list = territory_list;
        this.mContext = context;
    }

    public class UserTerritoryItem extends RecyclerView.ViewHolder {
        TextView territoryCode;
        TextView territoryName;

        UserTerritoryItem(View v) {
            super(v);
            // Both views are found once here, when the row is inflated, and reused every time the
            // holder is rebound.
            territoryName = (TextView) v.findViewById(R.id.territoryName);
            territoryCode = (TextView) v.findViewById(R.id.territoryCode);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_territory_list_item, parent, false);
        return new UserTerritoryItem(itemView);
    }

    @Override
    public int getItemCount() {
        return this.territory_list != null ? territory_list.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OEDataRow d = territory_list.get(position);

        // This cast holds because onCreateViewHolder only creates UserTerritoryItem holders.
        UserTerritoryItem vholder = (UserTerritoryItem) holder;
        vholder.territoryName.setText(d.getString("name"));
        // Rows without a code field still bind; only the code text is affected.
        if (d.hasField("code")) {
            vholder.territoryCode.setText(d.getString("code"));
        } else {
            // The code must be cleared explicitly because RecyclerView reuses holders; without
            // this, a row lacking code would keep showing the code of whatever row was last bound
            // to that view.
            vholder.territoryCode.setText("");
        }
    }

}
