/*
 * Maps the retailer.stock.galleries model to the local retailer_stock_gallery table, linking each
 * image to a stock master and a planogram checkpoint. Records cannot be added here, since
 * AllowAddNew is false. DisplayImage fills an ImageView from the row's local_path file if present.
 * Otherwise it uses the file already saved under store_fname, or downloads that file in the
 * background and stores its path back on the row.
 */
package com.renroza.salesdiary.RetailerStockAudit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.merchandise.PlanogramDB;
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

public class RetailerStockGalleryDB extends OEDatabase {
    public RetailerStockGalleryDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "retailer.stock.galleries";
    }

    @Override
    public String getTableName() {
        return "retailer_stock_gallery";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    /**
     * The master_id link to RetailerStockMasterDB is the column the sync service filters and
     * relinks by.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("datas", "Image", BaseFields.blob()));
        mColumns.add(new OEColumn("store_fname", "Image path", BaseFields.varchar(75), 2));
        mColumns.add(new OEColumn("local_path", "Image path", BaseFields.varchar(75), 1));
        mColumns.add(new OEColumn("master_id", "Master ID", BaseFields.manyToOne(new RetailerStockMasterDB(mContext)), 512));
        mColumns.add(new OEColumn("checkpoint_id", "Check Point ID", BaseFields.manyToOne(new PlanogramDB(mContext)), 1536));

        return mColumns;
    }

    /**
     * Tries the cheapest source first: a saved local_path, then store_fname plus ".png" already on
     * disk, then a background download. Errors anywhere show the noimage drawable.
     */
    public static void DisplayImage(final Context context, final ImageView image, final OEDataRow row) {
            try {
                final RetailerStockGalleryDB retailerStockGalleryDB = new RetailerStockGalleryDB(context);
                // store_fname at call time, checked again once the download has finished
                final String finalImagepath = row.getString("store_fname");
                // Tags the view, keyed by the placeholder drawable id, with the store_fname it is
                // being bound to, so the completion step can tell whether the view was rebound
                // meanwhile.
                image.setTag(R.drawable.ic_product_placeholder, finalImagepath);
                // With local_path set, the file is read from the app's external "salesdiary"
                // directory. If that file is gone only the placeholder is shown, and no download
                // is tried.
                if (row.hasField("local_path")) {
                    final File file = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("local_path"));
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        image.setImageBitmap(bitmap);
                    } else {
                        image.setImageResource(R.drawable.ic_product_placeholder);
                    }
                } else {
                    if (row.hasField("store_fname")) {
                        // For example, store_fname "abc" looks for salesdiary/abc.png.
                        String local_path = row.getString("store_fname") + ".png";
                        final File file = new File(context.getExternalFilesDir("salesdiary") + "/" + local_path);
                        if (file.exists()) {
                            // Records the found file as local_path in both the database and the
                            // row, marked SYNCED, so later binds take the local_path branch and no
                            // upload is queued.
                            OEValues mValues = new OEValues();
                            mValues.put("local_path", local_path);
                            row.put("local_path", local_path);


                            retailerStockGalleryDB.update(mValues, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                            image.setImageBitmap(bitmap);
                        } else {
                            // The first Callable downloads the file and saves its path on the row.
                            // The second runs afterwards to show the result.
                            BaseFragment.PerformBackGroundTask(context, "Fetching Planogram Image", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            final String path = FileHelper.downloadFile(context, retailerStockGalleryDB, row.getString("store_fname"), "png");

                                            OEValues mValues = new OEValues();
                                            mValues.put("local_path", path);
                                            row.put("local_path", path);
                                            retailerStockGalleryDB.update(mValues, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                                            return null;
                                        }
                                    },
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // Re-reads the row from the database so it sees the
                                            // local_path written by the download step.
                                            final OEDataRow row1 = retailerStockGalleryDB.select(row.getInt("id"));
                                            if (row1.hasField("local_path")) {
                                                File file = new File(context.getExternalFilesDir("salesdiary") + "/" + row1
                                                        .getString("local_path"));
                                                if (file.exists()) {
                                                    // Leaves the image unchanged if the view has
                                                    // since been bound to a store_fname other than the
                                                    // one captured before the download.
                                                    if (finalImagepath.equalsIgnoreCase((String) image.getTag(R.drawable.ic_product_placeholder))) {
                                                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                        image.setImageBitmap(bitmap);
                                                    }
                                                } else {
                                                    // A missing local_path or a missing file shows the
                                                    // placeholder.
                                                    image.setImageResource(R.drawable.ic_product_placeholder);
                                                }
                                            } else {
                                                image.setImageResource(R.drawable.ic_product_placeholder);
                                            }
                                            return null;
                                        }
                                    }
                            );
                        }
                    } else {
                        image.setImageResource(R.drawable.ic_product_placeholder);
                    }
                }
            } catch (Exception ex) {
                // Any exception shows the noimage drawable, which differs from the placeholder
                // used when no file is available.
                image.setImageResource(R.drawable.noimage);
            }

    }
}
