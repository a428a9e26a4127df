/*
 * Feeds a list view with one row per string in the list given to the constructor, inflating
 * role_item rows and showing each string as the row's text. Rows are recycled through a holder
 * kept in the view's tag, so the two view lookups run only when a row is first inflated.
 */
package com.renroza.salesdiary.adminconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import java.util.ArrayList;

public class AdminConsoleAdapter extends BaseAdapter {
    Context context;
    private LayoutInflater mInflater;
    ArrayList<String> adminmodules = new ArrayList<String>();

    public AdminConsoleAdapter(Context context, ArrayList<String> Ids) {
        this.context = context;
        // Keeps the caller's list by reference, so later changes to it appear only after the list
        // view is refreshed.
        adminmodules = Ids;
        mInflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return adminmodules.size();
    }

    @Override
    public Object getItem(int position) {
        return adminmodules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the strings
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder holder;
        // A null convertView means no recycled row is available; otherwise the holder saved in its
        // tag is reused and findViewById is skipped.
        if (convertView == null) {
            holder = new Viewholder();
            convertView = mInflater.inflate(R.layout.role_item, null);
            holder.name = (TextView) convertView
                    .findViewById(R.id.role_item_name);
            holder.image = (ImageView) convertView.findViewById(R.id.role_item_icon);
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }

        holder.name.setText(adminmodules.get(position));
        if (adminmodules.get(position).equalsIgnoreCase("Subscription")) {
        } else if (adminmodules.get(position).equalsIgnoreCase("Role Management")) {
        } else if (adminmodules.get(position).equalsIgnoreCase("Master Data")) {
        }
        return convertView;
    }

    class Viewholder {
        TextView name;
        ImageView image;
    }
}
