/*
 * Defines the local "retail_planograms" table for the "retail.planograms" model and shows a
 * planogram's image in an ImageView. The image is looked up under the app's external "salesdiary"
 * directory, trying three sources in order. First it uses a stored file_local name. Next it uses
 * an existing "<file_path>.png" file and saves that name to the row. Otherwise it downloads the
 * file in the background, stores the name and then shows it. The ImageView's tag carries the row's
 * server path, so a late download only draws into a view that still belongs to that row.
 */
package com.renroza.salesdiary.merchandise;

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
import in.renroza.base.support.SpinnerObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PlanogramDB extends OEDatabase {

    public PlanogramDB(Context mContext) throws Exception {
        super(mContext);
    }


    @Override
    public String getModelName() {
        return "retail.planograms";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        // Builds a fresh list on every call and keeps it in the inherited mColumns field,
        // replacing any earlier list.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Sequence", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(150)));
        List<SpinnerObject> TypeIds = new ArrayList<>();
        TypeIds.add(new SpinnerObject("primary", "Primary"));
        TypeIds.add(new SpinnerObject("secondary", "Secondary"));
        TypeIds.add(new SpinnerObject("tertiary", "Tertiary"));
        TypeIds.add(new SpinnerObject("other", "Other"));
        // Type is a selection limited to these four entries.
        mColumns.add(new OEColumn("type", "Type", BaseFields.Selection(TypeIds)));
        mColumns.add(new OEColumn("file_type", "File Type", BaseFields.varchar(15)));
        mColumns.add(new OEColumn("file_path", "Server File Path", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("file_local", "Local File Path", BaseFields.file(), 1));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));

        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        // Rows are grouped by their name column by default.
        return "name";
    }

    @Override
    public String getTableName() {
        return "retail_planograms";
    }

    public static void DisplayImage(final Context context, final ImageView image, final OEDataRow row) {
        try {
            final PlanogramDB planogramDB = new PlanogramDB(context);
            final String finalImagepath = row.getString("file_path");
            // The tag is set before any branch runs so the download callback below can tell
            // whether this view has since been bound to another row.
            image.setTag(finalImagepath);
            // First case: a local name is already recorded, so the file is read directly or the
            // placeholder is shown, with no download attempt.
            if (row.hasField("file_local")) {
                File file = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("file_local"));
                if (file.exists()) {
                    image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else if (row.hasField("file_path")) {
                // Second case: a file named after the server path may already be on disk; for a
                // file_path of "abc" this probes "<external salesdiary dir>/abc.png".
                String file_local = row.getString("file_path") + ".png";
                final String image_path = context.getExternalFilesDir("salesdiary") + "/" + file_local;
                File imageFile = new File(image_path);
                if (imageFile.exists()) {
                    OEValues values = new OEValues();
                    values.put("file_local", file_local);
                    // Recording the found name lets the next call take the first branch instead of
                    // probing again.
                    planogramDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                    image.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                } else {
                    // Download the image in the background, then show it once stored locally
                    BaseFragment.PerformBackGroundTask(context, "Fetching Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // downloadFile returns the stored file's name, which becomes
                            // file_local, so later calls take the first branch.
                            String filename = FileHelper.downloadFile(context, planogramDB, row.getString("file_path"), "png");
                            OEValues values = new OEValues();
                            values.put("file_local", filename);
                            planogramDB.update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The row is read again because the captured row predates the
                            // file_local written by the background step.
                            OEDataRow updated = planogramDB.select(row.getInt("id"));
                            if (updated.hasField("file_local")) {
                                File downloaded = new File(context.getExternalFilesDir("salesdiary") + "/" + updated.getString("file_local"));
                                if (downloaded.exists()) {
                                    // Draws only if the view's tag still equals this row's server
                                    // path; a view rebound to another row meanwhile is left
                                    // untouched. The placeholder branches below do not make this
                                    // check.
                                    if (finalImagepath.equalsIgnoreCase(String.valueOf(image.getTag()))) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(downloaded.getAbsolutePath());
                                        image.setImageBitmap(bitmap);
                                    }
                                } else {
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
                image.setImageResource(R.drawable.ic_product_placeholder);
            }
        } catch (Exception e) {
            // Any failure, including the database constructor throwing, shows the noimage drawable
            // instead of the placeholder.
            image.setImageResource(R.drawable.noimage);
        }
    }

}
