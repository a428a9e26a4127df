/*
 * Turns a JSON array of dashboard entries into list rows, each with a name label and a value. The
 * keys an entry carries decide both texts, so one adapter can serve several section lists, and
 * setData swaps in a new array and refreshes the list.
 */
package com.renroza.salesdiary.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.errorlog.BaseLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardSectionListAdapter extends BaseAdapter {
    public static final BaseLogger aLog = BaseLogger.getLogger("DashboardSectionListAdapter");
    private Context mContext;
    private JSONArray categoryList;
    private LayoutInflater mInflater;

    public DashboardSectionListAdapter(Context context, JSONArray mydata) {
        mContext = context;
        categoryList = mydata;
        mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return categoryList.length();
    }

    /**
     * Returns null when the index is outside the array, since JSONArray.get throws JSONException
     * there.
     */
    public Object getItem(int position) {
        try {
            return categoryList.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * The label suffix prefers qty, then total_count, then priority, then the bare name; the value
     * prefers price, then activity_count, then unscheduled_price. For example an entry with name
     * Soap, qty 4 and price 120.5 shows Soap (4) beside the rounded price.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                // Recycled rows are reused, but the two text views are looked up again on every
                // call.
                convertView = mInflater.inflate(R.layout.dashboard_section_listitem, null);
            }
            JSONObject item = (JSONObject) categoryList.get(position);
            TextView itemName = (TextView) convertView.findViewById(R.id.dashboard_section_list_name);
            TextView itemValue = (TextView) convertView.findViewById(R.id.dashboard_section_listitem_total_value);
            if (item.has("name") && item.has("qty")) {
                itemName.setText(item.getString("name")+" ("+item.getString("qty")+")");
            } else if (item.has("name") && item.has("total_count")) {
                itemName.setText(item.getString("name")+" ("+item.getString("total_count")+")");
            } else if(item.has("name") && item.has("priority")){
                itemName.setText(item.getString("name")+" ("+item.getString("priority")+")");
            } else if(item.has("name")){
                itemName.setText(item.getString("name"));
            } else if(item.has("name") && item.has("unscheduled_price")){
                itemName.setText(item.getString("name"));
            }
            if (item.has("price")) {
                itemValue.setText(""+ MathHelper.round(item.getString("price")));
            } else if (item.has("activity_count")) {
                itemValue.setText(item.getString("activity_count"));
            } else if (item.has("unscheduled_price")) {
                itemValue.setText(""+MathHelper.round(item.getString("unscheduled_price")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex);
        }
        return convertView;
    }

    /**
     * Replaces the array reference, then tells the list to redraw.
     */
    public void setData(JSONArray mydata) {
        categoryList = mydata;
        notifyDataSetChanged();
    }
}
