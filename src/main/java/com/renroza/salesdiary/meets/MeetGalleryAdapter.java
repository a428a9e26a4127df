/*
 * Builds one grid cell per row, showing the add-photo icon at position 0 when allowed, otherwise
 * the row's picture, plus the unsynced badge. displayImage first tries a file named by local_path
 * under the app's external "salesdiary" directory. Failing that, with a store_fname it shows a
 * placeholder, downloads the file in a background task, saves the path on the row and in
 * MeetGalleryDB, then refreshes the grid. setData only replaces the list reference.
 */
package com.renroza.salesdiary.meets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Grid of a meet's photos. While photos may still be added (a meet not "completed" and
 * allowImageCapture), position 0 is the add-photo tile. Photos show from local_path, or are
 * downloaded once from store_fname. Negative ids show the unsynced badge.
 */
public class MeetGalleryAdapter extends BaseAdapter {

    private Context mContext;
    private List<OEDataRow> imagePaths;
    boolean detailsMode;
    /**
     * Compared to "completed" ignoring case; it is only read when position is 0 and
     * allowImageCapture is true, and must not be null then.
     */
    String type;
    boolean allowImageCapture;

    public MeetGalleryAdapter(Context ctx, List<OEDataRow> uriPaths, boolean edit, String type, boolean allowImageCapture) {
        mContext = ctx;
        imagePaths = uriPaths;
        detailsMode = edit;
        this.type = type;
        this.allowImageCapture = allowImageCapture;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row.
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
        convertView = inflater.inflate(R.layout.expense_gallery_item, null);
        ImageView imgView = (ImageView) convertView.findViewById(R.id.expense_image);
        ImageView unsyncedIcon = (ImageView) convertView.findViewById(R.id.unsynced);
        OEDataRow row = imagePaths.get(position);

        // The add tile takes the first list entry, so the caller keeps a row at index 0 for it;
        // that row's picture is never shown, but its id still decides the badge below.
        if (position == 0 && allowImageCapture && !type.equalsIgnoreCase("completed")) {
            imgView.setImageResource(R.drawable.ic_upload_image);
        } else {
            displayImage(imgView, row);
        }
        // A row with no id field never shows the badge.
        if (row.hasField("id") && row.getInt("id") < 0) {
            unsyncedIcon.setVisibility(View.VISIBLE);
        } else {
            unsyncedIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void displayImage(final ImageView image, final OEDataRow row) {
        try {
            if (row.hasField("local_path") && !row.IsFieldEmpty("local_path")) {
                // When local_path is set but its file is missing, the placeholder shows and no new
                // download starts.
                File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("local_path"));
                if (file.exists()) {
                    // decodeFile returns null for a file it cannot decode, which leaves the view
                    // empty.
                    image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else if (row.hasField("store_fname") && !row.IsFieldEmpty("store_fname")) {
                image.setImageResource(R.drawable.ic_product_placeholder);
                final MeetGalleryDB meetGalleryDB = new MeetGalleryDB(mContext);
                // Downloaded in the background; the path is kept on the row and in the table, so
                // the next bind takes the local_path branch.
                BaseFragment.PerformBackGroundTask(mContext, "Fetching Image", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        String path = FileHelper.downloadFile(mContext, meetGalleryDB, row.getString("store_fname"), "png");
                        OEValues values = new OEValues();
                        values.put("local_path", path);
                        row.put("local_path", path);
                        meetGalleryDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Refreshes only when the download gave a path; refreshing with an empty
                        // local_path would bind the store_fname branch again and start another
                        // download.
                        if (!row.IsFieldEmpty("local_path")) {
                            notifyDataSetChanged();
                        }
                        return null;
                    }
                });
            } else {
                image.setImageResource(R.drawable.ic_product_placeholder);
            }
        } catch (Exception e) {
            // Any exception while reading the row or starting the download shows the no-image
            // drawable instead of failing the whole grid.
            image.setImageResource(R.drawable.noimage);
        }
    }

    /**
     * Only swaps the list. The caller has to refresh the view.
     */
    public void setData(List<OEDataRow> objects) {
        imagePaths = objects;
    }
}
