/*
 * Adapts a list of data rows to a grid, showing each row's name and value strings in a cell
 * inflated from the other_reco_grid_item layout.
 */
package com.renroza.salesdiary.RetailerStock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class OtherRecommendationGridAdapter extends BaseAdapter {

    Context mContext;
    List<OEDataRow> dataRows;




    class ViewHolder
    {
        TextView recoName,recoValue;
    };


    public OtherRecommendationGridAdapter(Context context, List<OEDataRow> dataRows) {
        this.mContext = context;
        this.dataRows = dataRows;
    }

    @Override
    public int getCount() {
        return dataRows.size();
    }

    /**
     * Returns null for every position, and getItemId returns zero, so callers reach item data only
     * through the list passed to the constructor.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final OEDataRow row = dataRows.get(i);


        // Each call inflates a new cell and discards the supplied view, so the holder is only a
        // local pair of references and is never attached as a tag.
        ViewHolder holder = new ViewHolder();
        view = inflater.inflate(R.layout.other_reco_grid_item, null);


        holder.recoName = view.findViewById(R.id.recoName);
        holder.recoValue = view.findViewById(R.id.recoValue);


        holder.recoName.setText(row.getString("name"));
        holder.recoValue.setText(row.getString("value"));


        return view;
    }
}
