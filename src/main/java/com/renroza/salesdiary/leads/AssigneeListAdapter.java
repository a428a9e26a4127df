/*
 * Lists team members for assignment; each row shows a letter avatar made from the user name, the
 * name itself and the email. setData swaps in a new list and asks the view to redraw. getView
 * fills recycled rows through a ViewHolder kept as the view tag.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class AssigneeListAdapter extends BaseAdapter {
    Context context;
    List<OEDataRow> memberlist;

    public AssigneeListAdapter(Context context, List<OEDataRow> memberlist) {
        this.context = context;
        this.memberlist = memberlist;
    }

    /**
     * Replaces the list reference without copying, then notifies the view so the count and rows
     * match the new list.
     */
    public void setData(List<OEDataRow> memberlist) {
        this.memberlist = memberlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return memberlist.size();
    }

    @Override
    public Object getItem(int position) {
        return memberlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.assignee_list_item, null);
            holder.circularImageView = (CircularImageView) convertView
                    .findViewById(R.id.assignee_list_image);
            holder.name = (TextView) convertView
                    .findViewById(R.id.assignee_list_name);
            holder.email = (TextView) convertView
                    .findViewById(R.id.assignee_list_email);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(memberlist.get(position).getString("user_name"));
        // The avatar is generated from the user name each time a row is bound, not loaded from a
        // stored picture.
        Bitmap image = Base64Helper.getAlphabetImage(context,
                memberlist.get(position).getString("user_name"));
        holder.circularImageView.setImageBitmap(image);
        // When user_email is null the field is set to empty text, so a recycled row does not keep
        // another member's email.
        if (memberlist.get(position).get("user_email") != null) {
            holder.email.setText(memberlist.get(position).getString("user_email"));
        } else {
            holder.email.setText("");
        }
        return convertView;
    }

    class ViewHolder {
        CircularImageView circularImageView;
        TextView name;
        TextView email;
    }

}
