/*
 * Turns the user-to-rows map built by RequestTeamPage into one card per user. Position i is
 * resolved to a key through keySet().toArray(), and the user's name is looked up in ResUsersDB.
 * Each of that user's rows adds a line with its type and its pending, approved and rejected
 * counts.
 */
package com.renroza.salesdiary.requests;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;

import java.util.HashMap;
import java.util.List;

public class RequestsTeamViewAdapter extends BaseAdapter {

    Context mContext;
    String lead_type;
    HashMap<Integer, List<OEDataRow>> requestMaps;

    public RequestsTeamViewAdapter(Context context, HashMap<Integer, List<OEDataRow>> requestMap) {
        this.mContext = context;
        this.requestMaps = requestMap;
    }

    @Override
    public int getCount() {
        // One card per user id key in the map.
        return requestMaps.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {

            // Depends on the map's key order, which matches the click handler in RequestTeamPage
            // as long as the same unchanged map is used.
            List<OEDataRow> requestRows = requestMaps.get(requestMaps.keySet().toArray()[i]);

            // Every row in a list carries the same user id, so the first row is enough; lists
            // built by RequestTeamPage always hold at least one row.
            int user_id = requestRows.get(0).getInt("user_id");
            OEDataRow currentRow = new ResUsersDB(mContext).select(user_id);

            ViewHolder holder = new ViewHolder();
            view = infalInflater.inflate(R.layout.cr_details_card_new, null);
            holder.userName = view.findViewById(R.id.userName);
            // When the user is not found or has no user_name, the name view keeps whatever text
            // the layout gives it.
            if (currentRow != null && currentRow.hasField("user_name"))
                holder.userName.setText(currentRow.getString("user_name"));

            holder.valuesLayout = view.findViewById(R.id.valuesLayout);
            // A new card is inflated on every call, and its value lines are cleared before this
            // user's rows are added.
            holder.valuesLayout.removeAllViews();
            for (OEDataRow requestRow : requestRows) {

                LinearLayout layoutInflater = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cr_details_item_new, null);
                TextView type = layoutInflater.findViewById(R.id.type);
                TextView pending_count = layoutInflater.findViewById(R.id.pending);
                TextView approved_count = layoutInflater.findViewById(R.id.approved);
                TextView rejected_count = layoutInflater.findViewById(R.id.rejected);

                // Missing fields fall back to "Default" for the type and an empty string for each
                // count; the counts were stored as ints and are read back with getString.
                if (requestRow.hasField("type"))
                    type.setText(requestRow.getString("type"));
                else
                    type.setText("Default");

                if (requestRow.hasField("pending_count"))
                    pending_count.setText(requestRow.getString("pending_count"));
                else
                    pending_count.setText("");

                if (requestRow.hasField("approved_count"))
                    approved_count.setText(requestRow.getString("approved_count"));
                else
                    approved_count.setText("");

                if (requestRow.hasField("rejected_count"))
                    rejected_count.setText(requestRow.getString("rejected_count"));
                else
                    rejected_count.setText("");

                holder.valuesLayout.addView(layoutInflater);
            }


        } catch (Exception ex) {
            // Any failure while building the card is rethrown unchecked, unlike the other adapters
            // here, which print it and go on.
            throw new RuntimeException(ex);
        }

        return view;
    }

    class ViewHolder {
        TextView userName;
        LinearLayout valuesLayout;
    }
}
