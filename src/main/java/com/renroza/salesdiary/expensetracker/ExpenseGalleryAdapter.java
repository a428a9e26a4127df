/*
 * Shows expense attachments as gallery tiles. getView inflates a new tile for each position. The
 * first tile can become an upload button, depending on the mode flag and state given to the
 * constructor. The other tiles show a PDF icon for records of type pdf and otherwise hand off to
 * ExpenseGalleryDB.DisplayImage. A record with an id below zero also gets the unsynced badge.
 * setData swaps in a new list.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class ExpenseGalleryAdapter extends BaseAdapter {

    private Context mContext;
    private List<OEDataRow> imagePaths;
    /**
     * Holds the constructor's edit argument and, together with state, decides whether position 0
     * is an upload button.
     */
    boolean detailsMode;
    /**
     * Compared ignoring case only when drawing position 0, and must be non-null by then because
     * equalsIgnoreCase is called on it.
     */
    String state;
    boolean editmode;

    public ExpenseGalleryAdapter(Context ctx, List<OEDataRow> uriPaths, boolean edit, String state) {
        mContext = ctx;
        imagePaths = uriPaths;
        detailsMode = edit;
        editmode = editmode;
        this.state = state;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, rather than the record.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The passed-in convertView is replaced by a newly inflated tile on each call.
        convertView = inflater.inflate(R.layout.expense_gallery_item, null);
        ImageView imgView = (ImageView) convertView
                .findViewById(R.id.expense_image);

        ImageView unsyncedIcon = (ImageView) convertView.findViewById(R.id.unsynced);

        if (position == 0) {
            // The upload icon appears when detailsMode is true and state is "new", or when
            // detailsMode is false and state is "new expense"; any other combination draws
            // position 0 like every other tile.
            if (detailsMode && state.equalsIgnoreCase("new")) {
                imgView.setImageResource(R.drawable.ic_upload_image);
            } else if (!detailsMode && state.equalsIgnoreCase("new expense")) {
                imgView.setImageResource(R.drawable.ic_upload_image);
            } else {
                // A record counts as a PDF only if it has a type field equal to "pdf" ignoring
                // case; anything else goes through DisplayImage.
                if (imagePaths.get(position).hasField("type") && imagePaths.get(position).getString("type").equalsIgnoreCase("pdf")) {
                    imgView.setImageResource(R.drawable.pdf_icon);
                } else {
                    ExpenseGalleryDB.DisplayImage(mContext, imgView, imagePaths.get(position));
                }
            }
        } else {
            if (imagePaths.get(position).hasField("type") && imagePaths.get(position).getString("type").equalsIgnoreCase("pdf")) {
                imgView.setImageResource(R.drawable.pdf_icon);

            } else {
                ExpenseGalleryDB.DisplayImage(mContext, imgView, imagePaths.get(position));
            }
        }

        // Records without an id field, or with an id of zero or more, hide the unsynced badge.
        if (imagePaths.get(position).hasField("id") && imagePaths.get(position).getInt("id") < 0) {
            unsyncedIcon.setVisibility(View.VISIBLE);
        } else {
            unsyncedIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Only replaces the list reference; by the BaseAdapter contract the caller still has to call
     * notifyDataSetChanged for the view to redraw.
     */
    public void setData(List<OEDataRow> objects) {

        imagePaths = objects;
    }
}
