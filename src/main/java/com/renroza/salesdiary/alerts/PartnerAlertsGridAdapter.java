/*
 * Grid adapter over alert rows. Each cell shows a row's alert_type, or "Unknown" when the row
 * lacks that field, together with its alert_count. Tapping any cell opens the same
 * PartnerAlertsList with no arguments, whichever row it shows.
 */
package com.renroza.salesdiary.alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class PartnerAlertsGridAdapter extends BaseAdapter {
    Context mContext;
    List<OEDataRow> dataRows;
    private final LayoutInflater mInflater;

    static class ViewHolder {
        LinearLayout parentItem;
        TextView name;
        TextView count;
    }

    public PartnerAlertsGridAdapter(Context mContext, List<OEDataRow> dataRows) {
        this.mContext = mContext;
        this.dataRows = dataRows;
        this.mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return dataRows.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the row at position i; item ids are simply the positions.
        return dataRows.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // convertView is ignored; a new cell is inflated on every call.
        View v = mInflater.inflate(R.layout.partner_alert_grid_item, null);
        final ViewHolder holder = new ViewHolder();
        holder.name = (TextView) v.findViewById(R.id.name);
        holder.count = (TextView) v.findViewById(R.id.count);
        holder.parentItem = (LinearLayout) v.findViewById(R.id.parentItem);

        final OEDataRow alertLine = dataRows.get(i);
        // The fallback covers rows that have no alert_type field at all.
        if (alertLine.hasField("alert_type"))
            holder.name.setText(alertLine.getString("alert_type"));
        else
            holder.name.setText("Unknown");
        holder.count.setText(alertLine.getString("alert_count"));

        holder.parentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PartnerAlertsList innerFrag = new PartnerAlertsList();
                    // No Bundle is passed, so the opened list receives nothing identifying this
                    // cell's alert type.
                    new AppScope(mContext).main().startChildFragment(innerFrag, null, false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        return v;
    }
}
