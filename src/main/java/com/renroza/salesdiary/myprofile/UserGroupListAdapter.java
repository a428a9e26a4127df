/*
 * Feeds a RecyclerView with one user_group_list_item row per OEDataRow in the given list, writing
 * each row's name, retailer_count and beat_count values into the row's three text views. The
 * adapter keeps the list reference it is given, so counts and binds read whatever that list holds
 * at the time RecyclerView asks.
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

public class UserGroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<OEDataRow> group_list;

    public UserGroupListAdapter(List<OEDataRow> group_list, Context context) {
        this.group_list = group_list;
        this.mContext = context;
    }

    /**
     * Holds the three text views, looked up once when a row is inflated, so binding a recycled row
     * does not repeat findViewById.
     */
    public class UserGroupItem extends RecyclerView.ViewHolder {
        TextView groupName;
        TextView retailerCount;
        TextView beatCount;

        UserGroupItem(View v) {
            super(v);
            groupName = (TextView) v.findViewById(R.id.groupName);
            retailerCount = (TextView) v.findViewById(R.id.retailerCount);
            beatCount = (TextView) v.findViewById(R.id.beatCount);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_group_list_item, parent, false);
        return new UserGroupItem(itemView);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing, so the adapter can be attached before
        // any data is loaded.
        return this.group_list != null ? group_list.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OEDataRow d = group_list.get(position);

        // This cast holds because onCreateViewHolder only ever returns UserGroupItem holders.
        UserGroupItem vholder = (UserGroupItem) holder;
        vholder.groupName.setText(d.getString("name"));
        vholder.retailerCount.setText(d.getString("retailer_count"));
        vholder.beatCount.setText(d.getString("beat_count"));
    }

}
