/*
 * List adapter that shows one row per OEGroup entry. It inflates share_list_item and reuses
 * recycled rows through a view holder kept in each view's tag. Only the group name is written,
 * into the day text view; the date view is looked up but never set here.
 */
package com.renroza.salesdiary.beatorders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;

import java.util.Date;
import java.util.List;

public class ShareHeaderAdapter extends BaseAdapter {
    Context mContext;
    /**
     * The list is used as given and not copied, so later changes to it show up on the next
     * getCount or getView.
     */
    List<OEGroup> headerdata;
    Date completeddate;
    private LayoutInflater mInflater;

    public ShareHeaderAdapter(Context context,
                              List<OEGroup> headerdata) {
        mContext = context;
        this.headerdata = headerdata;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return headerdata.size();
    }

    @Override
    public Object getItem(int position) {
        return headerdata.get(position);

    }

    @Override
    public long getItemId(int position) {
        // Each row's id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder holder;
        // A new row is inflated and its two text views are cached only when no recycled view is
        // supplied; otherwise the holder is read back from the tag.
        if (convertView == null) {
            holder = new Viewholder();
            convertView = mInflater.inflate(R.layout.share_list_item, parent, false);
            holder.date = (TextView) convertView.findViewById(R.id.credit_history_date);
            holder.day = (TextView) convertView.findViewById(R.id.credit_history_day);
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }
        // The group's name goes into the view with id credit_history_day.
        holder.day.setText(headerdata.get(position).getName());


        return convertView;
    }

    class Viewholder {
        TextView day;
        TextView date;
    }
}
