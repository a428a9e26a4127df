/*
 * Shows one row per module group and lets the user switch modules on and off. In each inner list
 * the row at index 0 is the module (display text, description, name, is_selected) and any later
 * rows are its features. When a module is selected and has features, they appear in a nested list
 * built with FeatureListItemAdapter and sized by setListViewHeightBasedOnChildren. The switch
 * writes the new flag both to the module row and to the static FeatureSelect.modules list, which
 * FeatureListItemAdapter also edits. Tapping a row opens a dialog with the module's display text
 * and description.
 */
package com.renroza.salesdiary.adminconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.widgets.togglexpandlayout.ToggleExpandLayout;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;

public class FeatureListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    Context context;
    /**
     * Every inner list needs at least one row, because getView and both click listeners read
     * get(0) without checking.
     */
    List<List<OEDataRow>> modulelist;
    int height=0;

    public FeatureListAdapter(Context context,
                              List<List<OEDataRow>> modulelist) {
        this.context=context;
        this.modulelist = modulelist;
        mInflater = LayoutInflater.from(context);
    }

    // Sizes the list so that all of its rows are shown at once inside a scrolling parent.
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // UNSPECIFIED mode lets each row measure to its natural size. The same spec is used for
        // the width, and for the height on the measure call below.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The view returned for the previous index is passed back as convertView, so an
            // adapter that recycles views measures every row with one view.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows, e.g. 3 rows of 48px with 2px dividers give
        // 144 + 2 × 2 = 148px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // Asks for a new layout pass so the changed height takes effect.
        listView.requestLayout();
    }

    @Override
    public int getCount() {

        return modulelist.size();
    }

    @Override
    public Object getItem(int position) {

        return modulelist.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Viewholder holder;
        // Inflates and caches the child views only for a new row. A recycled row reuses the holder
        // stored in its tag.
        if (view == null) {
            holder = new Viewholder();
            view = mInflater.inflate(R.layout.feature_select_item_module, null);
            holder.module_name = (TextView) view.findViewById(R.id.feature_select_fragment_name);
            holder.switch__button = (SwitchCompat) view.findViewById(R.id.feature_select_fragment_name_switch_button);
            holder.list = (ListView) view.findViewById(R.id.feature_select_item_list);
            view.setTag(holder);
        } else {
            holder = (Viewholder) view.getTag();
        }
        holder.module_name.setText(modulelist.get(position).get(0).getString("display"));
        // Features are listed only while the module is selected and has more than its own row.
        // Otherwise the nested list is hidden.
        if (modulelist.get(position).get(0).getBoolean("is_selected")) {
            holder.switch__button.setChecked(true);
            if (modulelist.get(position).size() > 1) {

                holder.list.setVisibility(View.VISIBLE);
                // Copies the references in rows 1 and up into a new list, e.g. [module, f1, f2]
                // gives [f1, f2]. Edits the item adapter makes to these rows therefore change the
                // same objects held here.
                List<OEDataRow> items = new ArrayList<>();
                for (int i = 1; i < modulelist.get(position).size(); i++) {
                    items.add(modulelist.get(position).get(i));
                }
                FeatureListItemAdapter fl = new FeatureListItemAdapter(context, items);
                holder.list.setAdapter(fl);
                setListViewHeightBasedOnChildren(holder.list);
            } else {
                holder.list.setVisibility(View.GONE);
            }

        } else {
            holder.switch__button.setChecked(false);
            holder.list.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so a recycled view always acts on its current
        // position and holder.
        holder.switch__button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Which way to toggle comes from the stored flag, not from the switch's own
                // checked state.
                if (!modulelist.get(position).get(0).getBoolean("is_selected")) {
                    holder.switch__button.setChecked(true);
                    for (int i = 0; i < FeatureSelect.modules.size(); i++) {
                        if (FeatureSelect.modules.get(i).getString("name").equalsIgnoreCase(modulelist.get(position).get(0).getString("name"))) {
                            FeatureSelect.modules.get(i).put("is_selected", true);
                            modulelist.get(position).get(0).put("is_selected", true);
                            // The module row's flag changes only when some FeatureSelect.modules
                            // entry has the same name, ignoring case. The refresh then rebinds the
                            // visible rows from the updated flags.
                            notifyDataSetChanged();
                        }
                    }
                    if (modulelist.get(position).size() > 1) {

                        holder.list.setVisibility(View.VISIBLE);
                        List<OEDataRow> items = new ArrayList<>();
                        for (int i = 1; i < modulelist.get(position).size(); i++) {
                            items.add(modulelist.get(position).get(i));
                        }
                        FeatureListItemAdapter fl = new FeatureListItemAdapter(context, items);
                        holder.list.setAdapter(fl);
                        setListViewHeightBasedOnChildren(holder.list);
                    } else {
                        holder.list.setVisibility(View.GONE);
                    }
                } else {
                    holder.switch__button.setChecked(false);
                    for (int i = 0; i < FeatureSelect.modules.size(); i++) {
                        if (FeatureSelect.modules.get(i).getString("name").equalsIgnoreCase(modulelist.get(position).get(0).getString("name"))) {
                            FeatureSelect.modules.get(i).put("is_selected", false);
                            modulelist.get(position).get(0).put("is_selected", false);
                            notifyDataSetChanged();
                        }
                    }
                    holder.list.setVisibility(View.GONE);
                }
            }
        });
        // Tapping anywhere on the row other than the switch shows the module's details.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(modulelist.get(position).get(0).getString("display"))
                        .setContentText(modulelist.get(position).get(0).getString("description"))
                        .show();
            }
        });
        return view;
    }

    class Viewholder {
        ToggleExpandLayout toggle_layout;
        SwitchCompat switch__button;
        ListView list;
        TextView module_name;
    }
}
