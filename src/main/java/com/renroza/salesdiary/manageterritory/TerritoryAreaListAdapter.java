/*
 * Feeds a ListView with area rows, each showing its name, the zone name taken from the zone_id
 * many-to-one field, and its locality. Views are recycled through a ViewHolder stored as each
 * view's tag. Every bind also builds a QuickAction with a single REMOVE item, whose click opens a
 * confirmation dialog. Both buttons of that dialog only dismiss it, so the adapter itself never
 * changes areasList.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.util.quickactionbar.ActionItem;
import com.renroza.salesdiary.util.quickactionbar.QuickAction;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class TerritoryAreaListAdapter extends BaseAdapter {

    /**
     * Action id given to the REMOVE item.
     */
    private static final int ID_REMOVE = 1;
    public static int selecteditem;
    List<OEDataRow> areasList;
    Context mContext;
    private LayoutInflater mInflater;

    public TerritoryAreaListAdapter(Context context, List<OEDataRow> areasList) {
        mContext = context;
        // The caller's list is kept by reference, so the count and the rows follow later changes
        // to it. Call notifyDataSetChanged after such changes.
        this.areasList = areasList;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return areasList.size();
    }

    @Override
    public Object getItem(int i) {
        return areasList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        final OEDataRow item = areasList.get(i);
        // Only new views are inflated and searched; a recycled view brings its holder back through
        // getTag.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.territory_tab_listitem, null);
            holder.name = (TextView) view.findViewById(R.id.item_name);
            holder.description = (TextView) view.findViewById(R.id.item_description);
            holder.description_tag = (TextView) view.findViewById(R.id.description_tag);
            holder.details = (TextView) view.findViewById(R.id.item_details);
            holder.details_tag = (TextView) view.findViewById(R.id.details_tag);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText(item.getString("name"));
        // The fixed labels are still set on every bind, before the values.
        holder.description_tag.setText("Zone: ");
        holder.details_tag.setText("Locality: ");
        // locality must be present in the row, because a null value makes toString throw.
        holder.details.setText(item.get("locality").toString());
        holder.description.setText(item.getM2ORecordValue("zone_id", "name"));

        ActionItem add = new ActionItem(ID_REMOVE, "REMOVE", view.getResources().getDrawable(R.drawable.ic_action_cancel));
        add.setSticky(false);
        // A new QuickAction is built on every getView call, with 0 as its second argument, and is
        // not reused across binds.
        final QuickAction quickAction = new QuickAction(mContext, 0);
        quickAction.addActionItem(add);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                quickAction.getActionItem(pos);
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Exit?")
                        .setContentText("Sure you want to remove user From territory?")
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .setCancelText("No")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }
        });
        return view;
    }

    /**
     * Holds the five TextViews of territory_tab_listitem so that binding skips findViewById.
     */
    private class ViewHolder {
        TextView name;
        TextView description;
        TextView description_tag;
        TextView details;
        TextView details_tag;
    }
}
