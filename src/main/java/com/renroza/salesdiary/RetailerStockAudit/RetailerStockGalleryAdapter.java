/*
 * Feeds a grid of stock-audit gallery images. Each cell's ImageView and row are passed to
 * RetailerStockGalleryDB.DisplayImage, which picks a local file, a background download or a
 * placeholder.
 */
package com.renroza.salesdiary.RetailerStockAudit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class RetailerStockGalleryAdapter extends BaseAdapter {
    private Context mContext;

    private List<OEDataRow> imagePaths;

    public RetailerStockGalleryAdapter(Context c, List<OEDataRow> paths) {
        mContext = c;
        imagePaths = paths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the row, so callers must look up imagePaths themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid_object = null;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new cell is inflated on every call, and convertView is not used.
        grid_object = inflater.inflate(R.layout.expense_gallery_item, null);
        ImageView h = (ImageView) grid_object.findViewById(R.id.expense_image);
        RetailerStockGalleryDB.DisplayImage(mContext, h, imagePaths.get(position));
        return grid_object;
    }

    /**
     * Does not notify the view, so the caller must call notifyDataSetChanged to redraw.
     */
    public void setData(List<OEDataRow> paths) {
        imagePaths = paths;
    }
}
