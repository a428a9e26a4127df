/*
 * Lists rows as name, count and a weight figure. The weight is scaled and labelled using the first
 * row of application settings, which is read once in the constructor from ApplicationDB. After
 * that, RecyclerView drives getItemCount, onCreateViewHolder (which inflates
 * order_count_value_item into VHItem) and onBindViewHolder. onBindViewHolder writes an empty name,
 * or "0" for count and weight, when a field is absent.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class OrderCountValueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context mContext;
    List<OEDataRow> rowData;

    private LayoutInflater inflater = null;
    int slno = 0;
    List<OEDataRow> appData;

    /**
     * Any exception from reading ApplicationDB passes out of the constructor. Because the settings
     * are loaded once, later changes only show in a new adapter.
     */
    public OrderCountValueAdapter(Context context, List<OEDataRow> rdata) throws Exception {
        mContext = context;
        rowData = rdata;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Binding a row with a weight calls appData.get(0), so this select must return at least
        // one row by then.
        appData =  new ApplicationDB(context).select();
    }

    @Override
    public int getItemCount() {
        return rowData.size();
    }

    /**
     * Inner class so it can load the font through the adapter's mContext for each new holder.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        TextView tvName,tvCount,tvValue;
        public VHItem(View vView) {
            super(vView);
            tvName = vView.findViewById(R.id.tvName);
            tvCount = vView.findViewById(R.id.tvCount);
            tvValue = vView.findViewById(R.id.tvValue);
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
                    "fonts/OpenSans-SemiBold.ttf");

            tvName.setTypeface(tf);
            tvCount.setTypeface(tf);
            tvValue.setTypeface(tf);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_count_value_item, parent, false);
        return new OrderCountValueAdapter.VHItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (rowData.get(position).hasField("name")) {
            ((VHItem) holder).tvName.setText(rowData.get(position).getString("name"));
        }
        else {
            ((VHItem) holder).tvName.setText("");
        }
        if (rowData.get(position).hasField("count")) {
            ((VHItem) holder).tvCount.setText(rowData.get(position).getString("count"));
        }
        else {
            ((VHItem) holder).tvCount.setText("0");
        }
        // Example: weight 2.5 with weight_factor 1000 gives the string "2500.0", which is passed
        // to MathHelper.roundConfig; weight_label is then appended to the result.
        if (rowData.get(position).hasField("weight")) {
            ((VHItem) holder).tvValue.setText(MathHelper.roundConfig(rowData.get(position).getDouble(
                    "weight")*appData.get(0).getDouble("weight_factor")+"")+
                    appData.get(0).getString("weight_label"));
        }
        else {
            ((VHItem) holder).tvValue.setText("0");

        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
