/*
 * Adapts a list of referrer rows to list items that show an alphabet avatar built from the name,
 * the name itself and the referrer's type name. Views are reused through a ViewHolder stored as
 * each view's tag. setData swaps the backing list and notifies observers so the list redraws.
 */
package com.renroza.salesdiary.referrer;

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

public class ReferrerListAdapter extends BaseAdapter {

    Context context;
    List<OEDataRow> referrerlist;
    /**
     * Shared across getView calls and overwritten on each one, so it holds only the type row of
     * the item most recently drawn.
     */
    OEDataRow referrerTypeRow;

    public ReferrerListAdapter(Context context, List<OEDataRow> referrerlist) {
        this.context = context;
        this.referrerlist = referrerlist;
    }

    public void setData(List<OEDataRow> data) {
        this.referrerlist = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return referrerlist.size();
    }

    @Override
    public Object getItem(int position) {
        return referrerlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the list position, not the record id, so it changes when the list
        // changes.
        return position;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled view keeps its holder in the tag, so the child lookups run only once per
        // inflated view.
        if (view == null) {

            holder = new ViewHolder();
            // The assignee list item layout is reused, and the type name is shown in its email
            // text view.
            view = mInflater.inflate(R.layout.assignee_list_item, null);
            holder.circularImageView = view.findViewById(R.id.assignee_list_image);
            holder.name = view.findViewById(R.id.assignee_list_name);
            holder.type = view.findViewById(R.id.assignee_list_email);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

        }

        holder.name.setText(referrerlist.get(position).getString("name"));
        // The avatar is generated from the name on every call, not read from a stored image.
        Bitmap bitmap = Base64Helper.getAlphabetImage(context, referrerlist.get(position).getString("name"));
        holder.circularImageView.setImageBitmap(bitmap);
        try {
            // The type name is looked up in referrer_type on every getView call. If the lookup
            // fails, the type text is cleared.
            referrerTypeRow = new ReferrerTypeDB(context).select(referrerlist.get(position).getM2ORecord("type_id").getID());
            holder.type.setText(referrerTypeRow.getString("name"));
        } catch (Exception e) {
            holder.type.setText("");
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Caches the three child views of one list item.
     */
    class ViewHolder {

        TextView name, type;
        CircularImageView circularImageView;

    }

}
