/*
 * Adapts a list of OEDataRow records to a RecyclerView in one of two row shapes chosen by the type
 * string. "classification", in any case, shows a class summary; any other type shows an item
 * heading with three values under headings shared by every row. The type is fixed per adapter, so
 * onCreateViewHolder, the VHItem constructor and onBindViewHolder branch on it the same way.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class AnalyticsRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<OEDataRow> listItems;
    /**
     * Column captions passed in once and repeated on every non-classification row.
     */
    String valueHeading1, valueHeading2, valueHeading3;
    private Context context;
    /**
     * Must be non-null, since every create and bind calls equalsIgnoreCase on it.
     */
    String type;

    public AnalyticsRVAdapter(Context context, List<OEDataRow> listItems, String valueHeading1, String valueHeading2, String valueHeading3, String type) {
        super();
        this.context = context;
        this.listItems = listItems;
        this.valueHeading1 = valueHeading1;
        this.valueHeading2 = valueHeading2;
        this.valueHeading3 = valueHeading3;
        this.type = type;
    }

    /**
     * Inner so it can read type; it finds only the views the chosen layout provides, leaving the
     * rest null, so value4 exists only on classification rows and the heading views only on the
     * others.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        TextView itemHeaderTV;
        TextView valueHeading1TV;
        TextView valueHeading2TV;
        TextView valueHeading3TV;

        TextView value1;
        TextView value2;
        TextView value3;
        TextView value4;

        public VHItem(View itemView) {
            super(itemView);
            if (!type.equalsIgnoreCase("classification")) {
                itemHeaderTV = itemView.findViewById(R.id.itemHeader);
                valueHeading1TV = itemView.findViewById(R.id.valueHeading1);
                valueHeading2TV = itemView.findViewById(R.id.valueHeading2);
                valueHeading3TV = itemView.findViewById(R.id.valueHeading3);

                value1 = itemView.findViewById(R.id.value1);
                value2 = itemView.findViewById(R.id.value2);
                value3 = itemView.findViewById(R.id.value3);
            } else {
                itemHeaderTV = itemView.findViewById(R.id.itemHeader);
                value1 = itemView.findViewById(R.id.value1);
                value2 = itemView.findViewById(R.id.value2);
                value3 = itemView.findViewById(R.id.value3);
                value4 = itemView.findViewById(R.id.value4);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (type.equalsIgnoreCase("classification")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.classification_summary_list_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.analytics_list_item, parent, false);
        }
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final OEDataRow item = listItems.get(position);

            // Values are read from each row by key; for classification rows the adherence value
            // gets a percent sign, so "85" shows as "85%".
            if (!type.equalsIgnoreCase("classification")) {
                ((VHItem) holder).itemHeaderTV.setText(item.getString("itemHeading"));
                ((VHItem) holder).valueHeading1TV.setText(valueHeading1);
                ((VHItem) holder).valueHeading2TV.setText(valueHeading2);
                ((VHItem) holder).valueHeading3TV.setText(valueHeading3);
                ((VHItem) holder).value1.setText(item.getString("value1"));
                ((VHItem) holder).value2.setText(item.getString("value2"));
                ((VHItem) holder).value3.setText(item.getString("value3"));
            } else {
                ((VHItem) holder).itemHeaderTV.setText(item.getString("class"));
                ((VHItem) holder).value1.setText(item.getString("retailer_count"));
                ((VHItem) holder).value2.setText(item.getString("target"));
                ((VHItem) holder).value3.setText(item.getString("visits"));
                ((VHItem) holder).value4.setText(item.getString("adherence") + "%");
            }

        } catch (Exception ee) {
            // Any failure while binding, such as a missing key, is printed and the row keeps
            // whatever text its views held before.
            ee.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One constant type suffices because the layout depends only on the adapter-wide type,
        // never on the position.
        return 1;
    }
}
