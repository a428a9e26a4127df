/*
 * Stores the image records attached to visits and shows one of them in an ImageView. It uses a
 * file already in the app's external "salesdiary" directory when one exists and downloads the
 * image otherwise. A row's "local_path" records where its image was found or saved; rows without
 * it fall back to "store_fname" plus ".png". The view is tagged with the request, so a download
 * that finishes after the view was given a different request does not draw over it.
 */
package com.renroza.salesdiary.visits;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class VisitsGalleryDB extends OEDatabase {

    public VisitsGalleryDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("store_fname", "Image path", BaseFields.varchar(75), 2));
        mColumns.add(new OEColumn("local_path", "Image path", BaseFields.varchar(75), 1));
        // Links each image to a visit; VisitsDB rewrites this column when a locally created visit
        // receives its server id.
        mColumns.add(new OEColumn("visit_id", "Visit ID", BaseFields.manyToOne(new VisitsDB(mContext)),512));
        return mColumns;

    }

    public String getModelName() {
        return "partner_visits_galleries";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    public String getTableName() {
        return "visits_gallery";
    }


    /**
     * Looks up the row named "interval_" plus image_path for the visit. The name is escaped with
     * sqlEscapeString, while the int visit_id is placed in the query directly. When no row
     * matches, the ImageView is left as it was.
     */
    public static void DisplayImage(Context context, ImageView imageView, int visit_id, String image_path) {
        try {
            final VisitsGalleryDB vgdb = new VisitsGalleryDB(context);
            final String requestKey = visit_id + "/" + image_path;
            // The tag has the form visit_id/image_path, for example "812/front", and the download
            // callback compares it before drawing.
            imageView.setTag(requestKey);
            List<OEDataRow> rows = new VisitsGalleryDB(context).selectRaw("visit_id = " + visit_id + " and name = " + DatabaseUtils.sqlEscapeString("interval_" + image_path));
            final OEDataRow rec = rows.size() > 0 ? rows.get(0) : null;
            if (rec != null) {
                final String finalImagepath = rec.getString("store_fname");
                // A recorded local_path is used as it stands; if that file no longer exists, the
                // placeholder is shown and no new download is started.
                if (rec.hasField("local_path")) {
                    final File file = new File(context.getExternalFilesDir("salesdiary") + "/" + rec.getString("local_path"));
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.ic_orange_user);
                    }
                } else {
                    if (rec.hasField("store_fname")) {
                        String localpath = rec.getString("store_fname") + ".png";
                        final String path = context.getExternalFilesDir("salesdiary") + "/" + localpath;
                        File file = new File(path);
                        // Example: store_fname "x" is looked for as "x.png" under the external
                        // "salesdiary" directory.
                        if (file.exists()) {
                            // Image already on disk: remember its local path
                            OEValues values = new OEValues();
                            values.put("local_path", localpath);
                            rec.put("local_path", localpath);
                            // Written with status SYNCED, the same as after a download below, so
                            // recording the path does not mark the row UN_SYNCED.
                            vgdb.update(values, (int) rec.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            imageView.setImageBitmap(bitmap);
                        } else {
                            // Download the image in the background, then show it
                            BaseFragment.PerformBackGroundTask(context, "Fetching Product Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    String downloadedPath = FileHelper.downloadFile(context, vgdb, rec.getString("store_fname"), "png");
                                    OEValues values = new OEValues();
                                    values.put("local_path", downloadedPath);
                                    rec.put("local_path", downloadedPath);
                                    vgdb.update(values, (int) rec.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Rereads the row so it uses the path saved by the first
                                    // callable rather than the copy captured in rec.
                                    OEDataRow vgImage = vgdb.select(rec.getInt("id"));
                                    if (vgImage.hasField("local_path")) {
                                        final File file = new File(context.getExternalFilesDir("salesdiary") + "/" + vgImage.getString("local_path"));
                                        if (file.exists()) {
                                            if (requestKey.equals(imageView.getTag())) {
                                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                imageView.setImageBitmap(bitmap);
                                            }
                                        } else {
                                            imageView.setImageResource(R.drawable.ic_orange_user);
                                        }
                                    } else {
                                        imageView.setImageResource(R.drawable.ic_orange_user);
                                    }
                                    return null;
                                }
                            });
                        }
                    } else {
                        imageView.setImageResource(R.drawable.ic_orange_user);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a failure to open the table or run the lookup, shows the
            // "noimage" drawable rather than the user placeholder.
            imageView.setImageResource(R.drawable.noimage);
        }
    }
}
