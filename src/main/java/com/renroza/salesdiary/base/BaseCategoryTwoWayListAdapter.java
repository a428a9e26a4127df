/*
 * Feeds one group's child rows to a horizontal grid and hands the creation of each cell's view
 * back to the owning fragment.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class BaseCategoryTwoWayListAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Children of a single group, as returned by the fragment's getChildDataList for that group's
     * position.
     */
    List<OEDataRow> childDataList;
    private BaseCategoryListFragment parentLayout;

    int pos;
    String name;

    public BaseCategoryTwoWayListAdapter(Context context,BaseCategoryListFragment parent,List<OEDataRow> lst){
        super();
        mContext = context;
        parentLayout = parent;
        childDataList = lst;
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
    }

    @Override
    public int getCount() {
        return childDataList.size();

    }

    @Override
    public Object getItem(int position) {
        return childDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The fragment builds or reuses the cell view for this row, so recycling and layout are
        // decided there, not in this adapter.
        return parentLayout.CreateListItemView(convertView,childDataList.get(position));
    }
}
