/*
 * Lists payment transactions from a JSON array, one payment_item row per object showing its name,
 * credits and state. setData swaps in a new array and asks the list to redraw.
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

class PaymentsAdapter extends BaseAdapter {

    JSONArray transactiondata;
    LayoutInflater mInflater;
    Context mContext;

    public PaymentsAdapter(Context context, JSONArray transactiondata) {

        this.transactiondata = transactiondata;
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return transactiondata.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns null when the entry at that index can't be read from the array.
        try {
            return transactiondata.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertview, ViewGroup viewGroup) {

        // Reuses the recycled row when the list passes one in, and inflates a new row only when
        // none is given.
        if (convertview == null) {
            convertview = mInflater.inflate(R.layout.payment_item, null);
        }

        TextView name = (TextView) convertview.findViewById(R.id.payment_name);
        TextView amount = (TextView) convertview.findViewById(R.id.payment_amount);
        TextView state = (TextView) convertview.findViewById(R.id.payment_state);

        try {
            name.setText(((JSONObject)getItem(i)).getString("name"));
            // Credits are shown after the rupee sign.
            String values = "\u20B9";
            amount.setText(values+((JSONObject)getItem(i)).getString("credits"));
            state.setText(((JSONObject)getItem(i)).getString("state"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return convertview;
    }

    public void setData(JSONArray jsonArray) {
        this.transactiondata = jsonArray;
        notifyDataSetChanged();
    }
}
