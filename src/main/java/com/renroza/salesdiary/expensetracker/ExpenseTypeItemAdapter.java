/*
 * Renders a list of expense type rows as items showing the row's name and an icon chosen from its
 * expense kind. getView reads exp_type, matched without regard to case. For travel, stay and da
 * rows it then switches on a second field (travel_type, stay_type or da_type), whose values must
 * match exactly, case included. Food rows get a fixed icon.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class ExpenseTypeItemAdapter extends BaseAdapter {

    Context mContext;
    List<OEDataRow> dataRows;
    public ExpenseTypeItemAdapter(Context mContext, List<OEDataRow> dataRows) {
        this.mContext = mContext;
        this.dataRows = dataRows;
    }

    @Override
    public int getCount() {
        return this.dataRows.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mLayoutInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final OEDataRow dataRow = dataRows.get(position);
        ViewHolder holder = new ViewHolder();
        // Each call inflates a fresh item and replaces convertView, so the holder is local to this
        // call.
        convertView = mLayoutInflator.inflate(R.layout.expense_type_item, null);
        holder.itemName = convertView.findViewById(R.id.itemName);
        holder.itemIcon = convertView.findViewById(R.id.itemIcon);

        holder.itemName.setText(dataRow.getString("name"));
        // Zero means no icon has been chosen. It stays zero only when exp_type is none of travel,
        // stay, da or food, because every sub-switch has a default.
        int icon =0;
        if(dataRow.getString("exp_type").equalsIgnoreCase("travel"))
        {
            // A switch on a String compares with equals, so "Bus" falls to the default icon. A
            // null travel_type throws NullPointerException, which this method does not catch.
            switch (dataRow.getString("travel_type"))
            {
                case "bike":
                    icon = R.drawable.ic_bike;
                    break;
                case "bus":
                    icon  = R.drawable.ic_bus;
                    break;
                case "car":
                    icon = R.drawable.ic_car;
                    break;
                case "flight":
                    icon = R.drawable.ic_air;
                    break;
                case "train":
                    icon = R.drawable.ic_train;
                    break;
                default:
                    icon = R.drawable.ic_others;
            }
        }
        else if(dataRow.getString("exp_type").equalsIgnoreCase("stay"))
        {
            switch (dataRow.getString("stay_type"))
            {
                case "company":
                    icon = R.drawable.ic_company_stay;
                    break;
                case "private":
                    icon  = R.drawable.ic_private_stay;
                    break;
                default:
                    icon = R.drawable.ic_others;
            }
        }
        else if(dataRow.getString("exp_type").equalsIgnoreCase("da"))
        {
            switch (dataRow.getString("da_type"))
            {
                case "local":
                    icon = R.drawable.ic_local;
                    break;
                case "beat":
                    icon  = R.drawable.ic_beatplan_round;
                    break;
                case "ex hq":
                    icon = R.drawable.ic_exhq;
                    break;
                default:
                    icon = R.drawable.ic_others;
                    break;
            }
        }
        else if(dataRow.getString("exp_type").equalsIgnoreCase("food"))
        {
            icon = R.drawable.ic_food;
        }
        // Android resource ids are positive, so any chosen icon passes this test. The else branch
        // gives unmatched expense kinds the same fallback icon as unmatched subtypes.
        if (icon > 0)
            holder.itemIcon.setImageResource(icon);
        else
            holder.itemIcon.setImageResource(R.drawable.ic_others);

        return convertView;
    }

    class ViewHolder {
        TextView itemName;
        ImageView itemIcon;
    }
}
