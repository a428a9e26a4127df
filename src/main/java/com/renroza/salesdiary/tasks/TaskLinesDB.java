/*
 * Defines the local table for task lines, mapped to the "task.lines" model and the "task_line"
 * table. Each line ties a task from TasksDB to a retailer or a user, and carries a reason, a
 * status, dates and an attached image. DisplayImage shows that image in an ImageView. It tries a
 * known local path first. Next it tries a cached "<stored name>.png" file, saving its path back to
 * the row. Otherwise it downloads the file in the background and shows it only if the view still
 * belongs to the same record.
 */
package com.renroza.salesdiary.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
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

public class TaskLinesDB extends OEDatabase {

    public TaskLinesDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "task.lines";
    }

    @Override
    public String getTableName() {
        return "task_line";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Each manyToOne column builds a fresh instance of the related table class from mContext.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("user_id", "User", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("task_id", "Task", BaseFields.manyToOne(new TasksDB(mContext))));
        mColumns.add(new OEColumn("partner_id", "Retailer", BaseFields.manyToOne(new RetailerDB(mContext)),1024));
        mColumns.add(new OEColumn("reason_id", "Reason", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)),1024));
        List<SpinnerObject> status = new ArrayList<>();
        status.add(new SpinnerObject("published", "pending"));
        status.add(new SpinnerObject("completed", "completed"));
        status.add(new SpinnerObject("rejected", "rejected"));
        mColumns.add(new OEColumn("status", "status", BaseFields.Selection(status),8));
        mColumns.add(new OEColumn("comments","comments", BaseFields.text()));
        mColumns.add(new OEColumn("date","Completed date", BaseFields.date()));
        mColumns.add(new OEColumn("task_store_fname","Stored file name", BaseFields.text()));
        mColumns.add(new OEColumn("task_local_path","Local File Path",BaseFields.file(),1));
        // TasksDB.downloadTaskLines matches the value "user" here to pick lines assigned to a user
        // rather than to a retailer.
        mColumns.add(new OEColumn("partner_type","Partner Type",BaseFields.varchar(100)));
        mColumns.add(new OEColumn("start_date","start date",BaseFields.date(),8));
        mColumns.add(new OEColumn("end_date","end date",BaseFields.date(),8));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "status";
    }

    /**
     * Any exception in the setup steps is caught, and the view then gets the noimage drawable
     * instead of the placeholder.
     */
    public static void DisplayImage(final Context context, final ImageView image, final OEDataRow task_data)
    {
        try {
            final TaskLinesDB taskLinesDB = new TaskLinesDB(context);
            // Captured before the download starts. The completion step shows the image only while
            // the view still shows this name.
            final String finalImagepath = task_data.getString("task_store_fname");
            // The placeholder drawable's resource id serves only as the tag key, so no other tag
            // on the view is overwritten.
            image.setTag(R.drawable.ic_product_placeholder, finalImagepath);
            // The order is: a saved local path, then a cached PNG named after the stored name,
            // then a download. A row with a local path whose file is gone shows the placeholder
            // and is not downloaded again.
            if (task_data.hasField("task_local_path")) {
                File File = new File(context.getExternalFilesDir("salesdiary") + "/" + task_data.getString("task_local_path"));
                if (File.exists()) {
                    image.setImageBitmap(BitmapFactory.decodeFile(File.getAbsolutePath()));
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else if (task_data.hasField("task_store_fname")) {
                // For example, a stored name "abc" looks for "abc.png" inside the "salesdiary"
                // external files directory.
                final String image_name = task_data.getString("task_store_fname") + ".png";
                String temp_path = context.getExternalFilesDir("salesdiary") + "/" + image_name;
                File File = new File(temp_path);
                if (File.exists()) {
                    OEValues data = new OEValues();
                    data.put("task_local_path", image_name);
                    // The file is already on disk, so the row's path is set to the bare file name.
                    // Later calls then take the first branch. The row is written with the SYNCED
                    // status.
                    taskLinesDB.update(data, task_data.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                    Bitmap bitmap = BitmapFactory.decodeFile(File.getAbsolutePath());
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                } else {
                    // The first callable runs the download and saves the returned path to the row.
                    // The second callable then reads the row back and updates the view.
                    BaseFragment.PerformBackGroundTask(context, "Fetching Task Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The returned string is stored as task_local_path as it is, and the
                            // completion step checks whether that file exists.
                            String result = FileHelper.downloadFile(context, taskLinesDB, task_data.getString("task_store_fname"), "png");
                            OEValues data = new OEValues();
                            data.put("task_local_path", result);
                            taskLinesDB.update(data, task_data.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The row is read again because task_data is a snapshot taken before
                            // the download wrote the new path.
                            OEDataRow updated_data = taskLinesDB.select(task_data.getInt("id"));
                            if (updated_data.hasField("task_local_path")) {
                                File File = new File(context.getExternalFilesDir("salesdiary") + "/" + updated_data.getString("task_local_path"));
                                if (File.exists()) {
                                    // If the view was given another record while the download ran,
                                    // its tag no longer matches, and the image is left alone.
                                    if (finalImagepath.equalsIgnoreCase((String) image.getTag(R.drawable.ic_product_placeholder))) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(File.getAbsolutePath());
                                        image.setImageBitmap(bitmap);
                                        image.setVisibility(View.VISIBLE);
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
            image.setImageResource(R.drawable.noimage);
        }
    }
}
