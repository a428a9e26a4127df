/*
 * Shows a grid of picked bitmaps, each with a cancel icon that removes its image. The adapter
 * works on the ArrayList passed in, so a removal changes the caller's list too, and the grid then
 * redraws through notifyDataSetChanged. Grid cells are recycled through a ViewHolder kept as the
 * view tag.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renroza.salesdiary.R;

import java.util.ArrayList;

public class AddLeadGridAdapter extends BaseAdapter {
    private Context mContext;
    ArrayList<Bitmap> bitmapArray;

    public AddLeadGridAdapter(Context context, ArrayList<Bitmap> bitmaps) {
        this.mContext = context;
        this.bitmapArray = bitmaps;
    }

    @Override
    public int getCount() {
        return bitmapArray.size();
    }

    @Override
    public Object getItem(int position) {
        return bitmapArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.add_lead_griditem, null);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.add_lead_griditem_image);
            holder.cancel = (ImageView) convertView
                    .findViewById(R.id.add_lead_griditem_cancel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry leaves the ImageView as it was, which for a recycled view means the image
        // from its earlier position.
        if (bitmapArray.get(position) != null) {
            holder.icon.setImageBitmap(bitmapArray.get(position));
        }

        // The listener is replaced on each bind so it removes the position this cell shows now.
        // Removing index 1 of three items leaves two, and the old index 2 moves to index 1.
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bitmapArray.remove(position);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        ImageView cancel;
    }
}
