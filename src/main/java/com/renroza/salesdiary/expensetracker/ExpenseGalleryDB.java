/*
 * Describes the "expense.galleries" model (table expense_gallery) and draws its images into
 * ImageViews. DisplayImage tries three sources in order: a file named by local_path, a file named
 * after store_fname with ".png" already on disk, and finally a background download. When a file is
 * found or downloaded by store_fname, its name is written back as local_path, both in the database
 * and in the given row. Later calls can then take the first branch. The ImageView carries a tag
 * holding the store_fname it is meant to show, so a late download does not overwrite a view that
 * has moved on to another record.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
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

public class ExpenseGalleryDB extends OEDatabase {

    public ExpenseGalleryDB(Context context) throws Exception {
        super(context);
    }

    public static void DisplayImage(final Context context, final ImageView image, final OEDataRow row) {

        try {
            // One database instance is made per call and captured by both background callables.
            final ExpenseGalleryDB expenseGalleryDB = new ExpenseGalleryDB(context);
            // Snapshot of store_fname. After the download, the bitmap is drawn only if the view
            // still shows the same file.
            final String finalImagepath = row.getString("store_fname");
            // The placeholder drawable's resource id serves only as the tag key; setTag(int,
            // Object) requires a key that is a resource id.
            image.setTag(R.drawable.ic_product_placeholder, finalImagepath);
            // With local_path present, only that file is tried; if it is missing the placeholder
            // is shown and no download is attempted.
            if (row.hasField("local_path")) {
                final File imageFile = new File(context
                        .getExternalFilesDir("salesdiary") + "/"
                        + row.getString("local_path"));
                if (imageFile.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(imageFile
                            .getAbsolutePath());
                    image.setImageBitmap(bm);
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else if (row.hasField("store_fname")) {
                // For a store_fname of "X" the file looked for is "X.png" under
                // getExternalFilesDir("salesdiary").
                String fileName = row.getString("store_fname") + ".png";
                final String path = context.getExternalFilesDir("salesdiary") + "/" + fileName;
                File imagefile = new File(path);
                if (imagefile.exists()) {
                    OEValues values = new OEValues();
                    // The file is already on disk but not recorded, so its name is saved as
                    // local_path in the database (marked SYNCED) and in the row, and the next call
                    // takes the local_path branch.
                    values.put("local_path", fileName);
                    row.put("local_path", fileName);
                    expenseGalleryDB.update(values, row
                            .getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                    Bitmap bm = BitmapFactory.decodeFile(imagefile
                            .getAbsolutePath());
                    image.setImageBitmap(bm);
                } else {
                    // Download the image in the background, then show it
                    BaseFragment.PerformBackGroundTask(context,
                            "Fetching Product Image", new Callable<String>() {

                                @Override
                                public String call() throws Exception {
                                    // Whatever path downloadFile returns becomes local_path, and
                                    // the second callable later resolves it under the same
                                    // external directory.
                                    String FileHelper_path = FileHelper
                                            .downloadFile(context,
                                                    expenseGalleryDB, row
                                                            .getString("store_fname"),
                                                    "png");

                                    OEValues values = new OEValues();
                                    values.put("local_path", FileHelper_path);
                                    row.put("local_path", FileHelper_path);
                                    expenseGalleryDB
                                            .update(values, row
                                                    .getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                    return null;
                                }
                            }, new Callable<String>() {

                                @Override
                                public String call() throws Exception {
                                    // Reloads the record by id to pick up the local_path that the
                                    // first callable wrote to the database.
                                    OEDataRow new_row = expenseGalleryDB
                                            .select(row.getInt("id"));
                                    if (new_row.hasField("local_path")) {

                                        File imagefile = new File(context
                                                .getExternalFilesDir("salesdiary")
                                                + "/"
                                                + new_row.getString("local_path"));
                                        if (imagefile.exists()) {

                                            // Draws only if the view's tag still equals the
                                            // store_fname captured at the start; otherwise the
                                            // view now belongs to another record and is left
                                            // untouched.
                                            if (finalImagepath.equalsIgnoreCase((String) image.getTag(R.drawable.ic_product_placeholder))) {
                                                Bitmap bm = BitmapFactory
                                                        .decodeFile(imagefile
                                                                .getAbsolutePath());
                                                image.setImageBitmap(bm);
                                            }
                                        } else {
                                            // The download left no file at the recorded path, so
                                            // the placeholder is shown.
                                            image.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                    } else {
                                        image.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                    return null;
                                }
                            });
                }
            } else {
                // The row has neither local_path nor store_fname, so there is nothing to load.
                image.setImageResource(R.drawable.ic_product_placeholder);
            }
        } catch (Exception e) {
            // Any exception, including one from the database constructor, shows the noimage
            // drawable instead.
            image.setImageResource(R.drawable.noimage);
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Rebuilt on each call; expense_id links each image to a record of SaleExpenseDB.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("type", "Type", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("datas", "Image", BaseFields.blob()));
        mColumns.add(new OEColumn("store_fname", "Image path", BaseFields.varchar(75), 2));
        mColumns.add(new OEColumn("local_path", "Image path", BaseFields.varchar(75), 1));
        mColumns.add(new OEColumn("expense_id", "Expense ID", BaseFields.manyToOne(new SaleExpenseDB(mContext)),
                512));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "expense.galleries";
    }

    @Override
    public String getTableName() {
        return "expense_gallery";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }
}
