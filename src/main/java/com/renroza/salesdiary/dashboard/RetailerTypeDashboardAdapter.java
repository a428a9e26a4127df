/*
 * Shows a JSON array of retailer-type entries as list rows, each holding the entry's name with its
 * quantity in parentheses and its price. getView reuses a recycled row when one is given and reads
 * the JSONObject at the row's position on each call. setData replaces the whole array and asks the
 * list to redraw.
 */
package com.renroza.salesdiary.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import in.renroza.base.errorlog.BaseLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerTypeDashboardAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Kept from the constructor. Nothing in this class reads it, since rows are inflated through
     * mInflater.
     */
    private Context mContext;
    /**
     * getCount, getItem and getView read this array by position. setData replaces it outright and
     * does not merge.
     */
    private JSONArray retailerTypeList;
    public static final BaseLogger aLog = BaseLogger.getLogger(RetailerTypeDashboardAdapter.class.getSimpleName());

    public RetailerTypeDashboardAdapter(Context context, JSONArray retailerList) {
        this.mContext = context;
        this.retailerTypeList = retailerList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.retailerTypeList.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Returns the raw array element. It is null only when the position can't be read as a
            // JSON value.
            return this.retailerTypeList.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            // Inflates only when the list has no recycled row to pass in. A recycled row already
            // holds the two TextViews, so the lookups below work on it either way.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.user_dashboard_retailer_type_listitem, null);
            }
            JSONObject retailerType = (JSONObject) this.retailerTypeList.get(position);
            TextView dashboard_retailer_type_list_name = (TextView) convertView.findViewById(R.id.dashboard_retailer_type_list_name);
            TextView dashboard_retailer_type_order_value = (TextView) convertView.findViewById(R.id.dashboard_retailer_type_order_value);
            // With name "Grocery" and qty "12" the first line reads "Grocery (12)". The price
            // string is shown as stored.
            dashboard_retailer_type_list_name.setText(retailerType.getString("name") + " (" + retailerType.getString("qty") + ")");
            dashboard_retailer_type_order_value.setText(retailerType.getString("price"));
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex);
        }
        return convertView;
    }

    public void setData(JSONArray data) {
        this.retailerTypeList = data;
        // Without this call the list keeps showing rows for the previous array until something
        // else refreshes it.
        notifyDataSetChanged();
    }
}
