/*
 * Feeds a grid of actions in which each cell shows one name and one icon, both taken at the same
 * index from two parallel lists. Every cell is inflated from the homepage grid item layout with
 * its notification, error and update-count views hidden, so only the icon and the label remain
 * visible.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class RetailerContextGridAdapter extends BaseAdapter {

    private Context myContext;
    OEDataRow mRow;
    List<String> mActionsNameList;
    List<Integer> mActionsIconsList;
    private LayoutInflater mInflater;
    AppScope scope;


    /**
     * actionsName and actionsIcons are read at the same position, so the icon list needs at least
     * as many entries as the name list.
     */
    public RetailerContextGridAdapter(Context c, List<String> actionsName
            , List<Integer> actionsIcons, OEDataRow mRow) {
        myContext = c;
        this.mRow = mRow;
        mActionsNameList = actionsName;
        mActionsIconsList = actionsIcons;
        mInflater = LayoutInflater.from(c);
        scope = new AppScope(c);
    }

    /**
     * The cell count comes from the name list alone.
     */
    public int getCount() {
        return mActionsNameList.size();
    }

    /**
     * Returns null for every position, so callers must read the action name by position instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            // A new view is inflated on every call, and the recycled convertView is never reused.
            convertView = mInflater.inflate(R.layout.homepage_griditem, null);
            ImageView iconImageView = (ImageView) convertView
                    .findViewById(R.id.homepage_moduleicon);
            TextView nameTextView = (TextView) convertView
                    .findViewById(R.id.homepage_modulename);
            TextView updateNumberView = (TextView) convertView
                    .findViewById(R.id.homepage_moduleupdatenumber);
            nameTextView.setText(mActionsNameList.get(position));
            LinearLayout notificationlayout = (LinearLayout) convertView.findViewById(R.id.homepage_module_notificationitem);
            LinearLayout notificationerrorlayout = (LinearLayout) convertView.findViewById(R.id.homepage_module_notification_error);
            notificationerrorlayout.setVisibility(View.GONE);
            updateNumberView.setVisibility(View.GONE);
            notificationlayout.setVisibility(View.GONE);
            // Unboxes the icon id. A null entry or a too-short icon list throws here, and the
            // catch below only prints the error.
            iconImageView.setImageResource((int) mActionsIconsList.get(position));

        } catch (Exception e) {

            e.printStackTrace();
        }
        // If inflation itself fails, this returns the convertView that was passed in, which may be
        // null. A failure after inflation returns the partly filled cell.
        return convertView;
    }
}
