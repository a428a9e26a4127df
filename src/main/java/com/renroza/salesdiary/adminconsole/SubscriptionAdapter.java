/*
 * Lists subscription entries from a JSONArray, one subscription_item row per element, showing its
 * amount with a rupee sign, its mon value and its name. setData swaps the array and asks the list
 * to redraw.
 */
package com.renroza.salesdiary.adminconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionAdapter extends BaseAdapter {
    JSONArray subscriptiondata;
    Context mContext;
    LayoutInflater mInflater;

    public SubscriptionAdapter(Context context, JSONArray subscriptiondata) {
        this.subscriptiondata = subscriptiondata;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return subscriptiondata.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns null when the index is outside the array, because JSONArray.get throws
        // JSONException there and it is caught.
        Object obj = null;
        try {
            obj = subscriptiondata.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows skip inflation, but the three TextViews are looked up again on every call
        // since no holder is kept.
        if (view == null) {
            view = mInflater.inflate(R.layout.subscription_item, null);
        }
        TextView amount = (TextView) view.findViewById(R.id.subscription_item_amount);
        TextView date = (TextView) view.findViewById(R.id.subscription_item_date);
        TextView type = (TextView) view.findViewById(R.id.subscription_item_type);
        // A missing key stops filling at that field, so an entry lacking mon shows its new amount
        // while date and type keep whatever the recycled row held.
        try {
            // For example an amount of "499" displays as ₹499; getString also turns numeric
            // amounts into text.
            amount.setText("₹" + ((JSONObject) getItem(i)).getString("amount"));
            date.setText(((JSONObject) getItem(i)).getString("mon"));
            type.setText(((JSONObject) getItem(i)).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    public void setData(JSONArray subscriptiondata) {
        this.subscriptiondata = subscriptiondata;
        notifyDataSetChanged();
    }
}
