/*
 * Builds a vertical list of category groups, one row per OEGroup, each showing the group name
 * above a horizontal grid of that group's children. For every row it asks the parent fragment for
 * the child rows at that position and wraps them in a BaseCategoryTwoWayListAdapter, so the
 * fragment supplies both the data and, through that adapter, each child view.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.widgets.GridView.TwoWayGridView;

import java.util.List;

public class BaseCategoryMainListAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Groups are shown in list order, and a row's position here is also the index passed to
     * getChildDataList, so the two must stay aligned.
     */
    List<OEGroup> mOriginalDataHashMap;
    private BaseCategoryListFragment parentLayout;

    public BaseCategoryMainListAdapter(Context context, List<OEGroup> keys, BaseCategoryListFragment parent){
        super();
        mContext = context;
        mOriginalDataHashMap = keys;
        parentLayout = parent;
    }

    class ViewHolder {
        TextView header;
        TwoWayGridView twoWayGridView;
    }

    @Override
    public int getCount() {
        return mOriginalDataHashMap.size();

    }

    @Override
    public Object getItem(int position) {
        return mOriginalDataHashMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when rows before it are added or
        // removed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Inflate the custom row layout from your XML.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.basecategorymainlist, null);
            holder.header = convertView.findViewById(R.id.basecategorymainlist_header);
            holder.twoWayGridView = convertView.findViewById(R.id.basecategorymainlist_twowaygridview);
            // store the holder with the view.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.header.setText(mOriginalDataHashMap.get(position).getName());
        // A new child adapter is made on every bind, even for a recycled row, so the grid always
        // shows the children currently returned for this position.
        BaseCategoryTwoWayListAdapter baseCategoryTwoWayListAdapter = new BaseCategoryTwoWayListAdapter(mContext,parentLayout,parentLayout.getChildDataList(position));
        holder.twoWayGridView.setAdapter(baseCategoryTwoWayListAdapter);
        return convertView;
    }
}
