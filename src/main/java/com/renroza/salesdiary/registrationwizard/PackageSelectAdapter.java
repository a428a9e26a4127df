/*
 * Binds package rows to grid tiles that show each package's name, a price label, and a background
 * marking whether the package is in PackageSelect's static selection. The info icon on a tile
 * opens PackageDetail with that package's name and description through the hosting MainActivity.
 * The adapter keeps no selection of its own, so tiles change only when the fragment edits the
 * selection and calls notifyDataSetChanged.
 */
package com.renroza.salesdiary.registrationwizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.orm.OEDataRow;

import java.util.List;
import java.util.Objects;

public class PackageSelectAdapter extends BaseAdapter {

    Context context;
    List<OEDataRow> packagesList;

    private LayoutInflater mInflater;

    public PackageSelectAdapter(Context context, List<OEDataRow> packagesList) {
        this.context = context;
        // Holds the caller's list itself, so rows added to it appear after the next redraw.
        this.packagesList = packagesList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return packagesList.size();
    }

    @Override
    public Object getItem(int position) {
        return packagesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift if the list is reordered.
        return position;
    }

    class ViewHolder {
        LinearLayout layout;
        ImageView icon;
        ImageView info;
        TextView name;
        TextView price;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;
        // New tiles are inflated once and store their view lookups in the tag; recycled tiles
        // reuse those lookups.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.package_select_item, null);

            holder.icon = convertView.findViewById(R.id.package_select_item_icon);
            holder.info = convertView.findViewById(R.id.package_select_item_info);
            holder.name = convertView.findViewById(R.id.package_select_item_name);
            holder.layout = convertView.findViewById(R.id.package_select_item_layout);
            holder.price = convertView.findViewById(R.id.package_select_item_price);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(packagesList.get(position).getString("name"));

        // Light blue marks a selected package and dark blue an unselected one. It is recomputed on
        // every bind, so a recycled tile never keeps the colour of the row it showed before.
        if (CheckAlreadySelected(packagesList.get(position)))
            holder.layout.setBackgroundResource(R.color.sd_light_blue);
        else
            holder.layout.setBackgroundResource(R.color.sd_dark_blue);

        // The listener is replaced on each bind so a recycled tile opens the package at its
        // current position. The context must be a MainActivity for the cast.
        holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Bundle bundle = new Bundle();
                bundle.putString("name",packagesList.get(position).getString("name"));
                bundle.putString("description",packagesList.get(position).getString("description"));
                ((MainActivity) context).startChildFragment(new PackageDetail(),bundle,true);


            }
        });

        // Any price above zero shows as rupees, e.g. 499 gives "Rs 499"; zero or less shows
        // "FREE".
        if (packagesList.get(position).getInt("price") > 0)
            holder.price.setText("Rs " + packagesList.get(position).getInt("price"));
        else
            holder.price.setText("FREE");

        return convertView;
    }

    /**
     * Tests membership in PackageSelect.selectedpackages by id; Objects.equals compares the two
     * ids without throwing when either is null.
     */
    private boolean CheckAlreadySelected(OEDataRow selectedItem) {
        for (OEDataRow opitem:PackageSelect.selectedpackages){
            if (Objects.equals(opitem.getInt("id"), selectedItem.getInt("id"))){
                return true;
            }
        }
        return false;
    }

}
