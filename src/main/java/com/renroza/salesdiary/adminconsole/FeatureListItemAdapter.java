/*
 * Lists the features of one module, each with its display text and a switch that shows the row's
 * is_selected flag. The rows are the same objects held in the parent group in FeatureListAdapter,
 * so changing a flag here changes the parent's data too. Tapping a switch sets its checked state
 * directly and flips the flag on the row and on every FeatureSelect.modules entry whose name
 * matches, ignoring case. Nothing here calls notifyDataSetChanged, so the list is not redrawn when
 * a flag changes.
 */
package com.renroza.salesdiary.adminconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.widgets.togglexpandlayout.ToggleExpandLayout;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class FeatureListItemAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    Context context;
    /**
     * Feature rows only, without the module row, in the order of rows 1 and up of the parent
     * group.
     */
    List<OEDataRow> featurelist;
    int height=0;

    public FeatureListItemAdapter(Context context,
                                  List<OEDataRow> featurelist) {
        this.context=context;
        this.featurelist = featurelist;
        mInflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {

        return featurelist.size();
    }

    @Override
    public Object getItem(int position) {

        return featurelist.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Viewholder holder;
        if (view == null) {
            holder = new Viewholder();
            // The inflated layout is the feature row layout, but the holder looks up the same view
            // ids that the module row uses.
            view = mInflater.inflate(R.layout.feature_select_item_feature, null);
            holder.module_name = (TextView) view.findViewById(R.id.feature_select_fragment_name);
            holder.switch__button = (SwitchCompat) view.findViewById(R.id.feature_select_fragment_name_switch_button);
            holder.list = (ListView) view.findViewById(R.id.feature_select_item_list);
            view.setTag(holder);
        } else {
            holder = (Viewholder) view.getTag();
        }
        // The checked state is set on every bind, so a recycled view does not keep the previous
        // row's switch state.
        if(featurelist.get(position).getBoolean("is_selected")){
            holder.switch__button.setChecked(true);
        }else{
            holder.switch__button.setChecked(false);
        }
        holder.module_name.setText(featurelist.get(position).getString("display"));
        holder.switch__button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current flag decides the direction, so repeated taps alternate between on
                // and off.
                if (!featurelist.get(position).getBoolean("is_selected")) {
                    holder.switch__button.setChecked(true);
                    for(int i=0;i<FeatureSelect.modules.size();i++){
                        if(FeatureSelect.modules.get(i).getString("name").equalsIgnoreCase(featurelist.get(position).getString("name"))){
                            FeatureSelect.modules.get(i).put("is_selected", true);
                            // The row's flag is written only inside a name match. With no matching
                            // FeatureSelect.modules entry, the switch moves but the flag stays as
                            // it was.
                            featurelist.get(position).put("is_selected", true);
                        }
                    }
                } else {
                    holder.switch__button.setChecked(false);
                    for(int i=0;i<FeatureSelect.modules.size();i++){
                        if(FeatureSelect.modules.get(i).getString("name").equalsIgnoreCase(featurelist.get(position).getString("name"))){
                            FeatureSelect.modules.get(i).put("is_selected", false);
                            featurelist.get(position).put("is_selected", false);
                        }
                    }
                }
            }
        });
        return view;
    }

    class Viewholder {
        ToggleExpandLayout toggle_layout;
        SwitchCompat switch__button;
        ListView list;
        TextView module_name;
        LinearLayout main_layout;
    }
}
