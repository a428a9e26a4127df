/*
 * Adapts a list of role rows for display and shows only each role's name. The icon and state image
 * views are looked up but left as the layout defines them. Row views are recycled through a
 * ViewHolder kept in each view's tag.
 */
package com.renroza.salesdiary.registrationwizard;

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

public class RoleAdapter extends BaseAdapter {

    Context context;
    List<OEDataRow> rolesList;

    private LayoutInflater mInflater;

    public RoleAdapter(Context context, List<OEDataRow> rolesList) {
        this.context = context;
        // Keeps the caller's list itself, so changes to it show after a redraw.
        this.rolesList = rolesList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return rolesList.size();
    }

    @Override
    public Object getItem(int position) {
        return rolesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions.
        return position;
    }

    class ViewHolder {
        ImageView state;
        ImageView icon;
        TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;
        // Inflates a row only when there is no recycled view to reuse.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.role_item, null);

            holder.icon = convertView.findViewById(R.id.role_item_icon);
            holder.state = convertView.findViewById(R.id.role_item_state);
            holder.name = convertView.findViewById(R.id.role_item_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(rolesList.get(position).getString("name"));

        return convertView;
    }

}
