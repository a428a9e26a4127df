/*
 * Shows master data records in a list, reusing the team_list_item layout but filling only the
 * record's name and a letter badge made from the name's first character. The picture, mobile and
 * bottom parts of that layout are hidden, so each row shows just the badge and the name. Rows are
 * recycled through a holder in the view tag. setData swaps the backing list and asks the list to
 * redraw.
 */
package com.renroza.salesdiary.adminconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class MasterDataListAdapter extends BaseAdapter {
    int height = 0;
    List<OEDataRow> masterData;
    Context context;
    private LayoutInflater mInflater;

    public MasterDataListAdapter(Context context, List<OEDataRow> projects) {
        this.context = context;
        this.masterData = projects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return masterData.size();
    }

    @Override
    public Object getItem(int position) {
        return masterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Viewholder holder;
        if (convertView == null) {
            holder = new Viewholder();
            convertView = mInflater.inflate(R.layout.team_list_item, null);

            holder.imageView = (CircularImageView) convertView
                    .findViewById(R.id.listitem_circularimage_selector);
            holder.userName = (TextView) convertView
                    .findViewById(R.id.listitem_namefield);
            holder.mobileLayout = (LinearLayout) convertView
                    .findViewById(R.id.mobile_layout);
            holder.role = (TextView) convertView.findViewById(R.id.listitem_details);
            holder.mobile = (TextView) convertView
                    .findViewById(R.id.listitem_descriptionfield);
            holder.order = (CircularImageView) convertView
                    .findViewById(R.id.order);
            holder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.bottom_layout);

            // Set once at inflation; recycled rows keep this state because nothing else in the
            // adapter changes these two views.
            holder.bottomLayout.setVisibility(View.GONE);
            holder.order.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }
        // The badge letter is the first character of the name field, so "Cement" gives "C", which
        // Base64Helper turns into the badge bitmap; an empty name makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        String alphabet = String.valueOf(masterData.get(position).getString("name").charAt(0));
        holder.userName.setText(masterData.get(position).getString("name"));
        holder.order.setImageBitmap(Base64Helper.getAlphabetImage(
                context, alphabet));
        // Hidden on every bind, not only at inflation, so recycled rows also keep these parts out
        // of view.
        holder.imageView.setVisibility(View.GONE);
        holder.mobileLayout.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged so getCount and getView read the
     * new rows.
     */
    public void setData(List<OEDataRow> projects) {
        masterData = projects;
        notifyDataSetChanged();
    }

    class Viewholder {
        TextView userName, mobile, role;
        CircularImageView imageView, order;
        LinearLayout mobileLayout, bottomLayout;
    }
}
