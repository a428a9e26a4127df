/*
 * Defines the local table for service request lines (server model "service.request.lines"), which
 * links each line to a service request, a product category and a product, and resolves an
 * attachment image for each line. Both static helpers build a file name from store_fname plus
 * ".png" inside the app's "salesdiary" external files directory. If that file already exists they
 * reuse it; otherwise they fetch it with FileHelper.downloadFile. In either case they then write
 * local_path back to the row with SYNCED status. DisplayImage also draws the result into an
 * ImageView, doing the download in an async task.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.products.ProductsDB;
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

public class ServiceRequestLineDB extends OEDatabase {

    public ServiceRequestLineDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "service.request.lines";
    }

    @Override
    public String getTableName() {
        return "service_request_lines";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Builds a fresh list on every call, so calling this more than once replaces mColumns
        // instead of appending duplicate columns.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("service_id", "Service ID", BaseFields.manyToOne(new ServiceRequestsDB(mContext))));
        mColumns.add(new OEColumn("product_categ_id", "Product Category ID", BaseFields.manyToOne(new ProductCatagoryDB(mContext)),1024));
        mColumns.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
        mColumns.add(new OEColumn("serial_no", "Serial Number", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("batch_no", "Batch Number", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("po_no", "purchase order Number", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("qty", "Quantity", BaseFields.integer()));
        mColumns.add(new OEColumn("warranty", "warranty",  BaseFields.bool()));

        // Status is a fixed selection of three values, each using the same string as key and
        // label.
        List<SpinnerObject> list = new ArrayList<>();
        list.add(new SpinnerObject("unassigned", "unassigned"));
        list.add(new SpinnerObject("assigned", "assigned"));
        list.add(new SpinnerObject("resolved", "resolved"));
        mColumns.add(new OEColumn("status", "Status", BaseFields.Selection(list)));
        mColumns.add(new OEColumn("invoice_date", "Invoice Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("invoice_no", "Invoice Number", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("comments", "Comments", BaseFields.varchar(50)));
        // store_fname is the base of the attachment's file name: a value "abc" maps to "abc.png"
        // in the salesdiary directory, for both the existence check and the download.
        mColumns.add(new OEColumn("store_fname", "path", BaseFields.varchar(256)));
        // local path of received attachment
        mColumns.add(new OEColumn("local_path", "Local File Path", BaseFields.file(), 1));
        mColumns.add(new OEColumn("config_json", "config json", BaseFields.json()));


        return mColumns;
    }


    /**
     * Does nothing when the row already has local_path or has no store_fname. Any failure,
     * including a failed download or update, is only printed, so the caller gets no signal.
     */
    public static void DownloadImage(Context context, OEDataRow row) {

        try {
            final ServiceRequestLineDB serviceRequestLineDB = new ServiceRequestLineDB(context);

            if (!row.hasField("local_path")) {
                if (row.hasField("store_fname")) {
                    String filePath = row.getString("store_fname") + ".png";
                    // The full path is used only for the existence check. The value written to
                    // local_path is the bare file name, because DisplayImage resolves local_path
                    // against this same directory.
                    final String local_path = context.getExternalFilesDir("salesdiary") + "/" + filePath;

                    File file = new File(local_path);
                    if (file.exists()) {
                        // just write the path to DB ..
                        // considering if file exists at sdcard , we have downloaded it already
                        OEValues localfilevalue = new OEValues();
                        localfilevalue.put("local_path", filePath);
                        serviceRequestLineDB.update(localfilevalue, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                    }
                    else{
                        // The directory is not passed here; the stored value is whatever
                        // FileHelper.downloadFile returns for this store_fname and extension.
                        String new_local_path = FileHelper.downloadFile(context,serviceRequestLineDB, row.getString("store_fname"), "png");
                        // write the downloaded path to DB
                        OEValues localfilevalue = new OEValues();
                        localfilevalue.put("local_path", new_local_path);
                        serviceRequestLineDB.update(localfilevalue, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the row's image, a placeholder, or "noimage" when anything throws, including the
     * database constructor or a row accessor.
     */
    public static void DisplayImage(final Context context, final ImageView image, final OEDataRow row) {

        try {
            final ServiceRequestLineDB serviceRequestLineDB = new ServiceRequestLineDB(context);

            final String finalImagepath = row.getString("store_fname");
            // The tag is set before any async work. The completion callback compares it, so a view
            // that has since been rebound to another row is not overwritten with this row's
            // bitmap.
            image.setTag(finalImagepath);

            // When local_path is already recorded, no download is attempted even if the file is
            // missing; the placeholder is shown instead.
            if (row.hasField("local_path")) {
                String uriString = context.getExternalFilesDir("salesdiary") + "/" + row.getString("local_path");
                File file = new File(uriString);
                if (file.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    image.setImageBitmap(bmp);
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else {

                if (row.hasField("store_fname")) {
                    final String filePath = row.getString("store_fname") + ".png";
                    final String local_path = context.getExternalFilesDir("salesdiary") + "/" + filePath;

                    File file = new File(local_path);
                    // Same reuse rule as DownloadImage: an existing file is taken as already
                    // downloaded, so local_path is recorded and the bitmap is drawn right away.
                    if (file.exists()) {
                        // just write the path to DB ..
                        // considering if file exists at sdcard , we have downloaded it already
                        OEValues localfilevalue = new OEValues();
                        localfilevalue.put("local_path", filePath);
                        serviceRequestLineDB.update(localfilevalue, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                        image.setImageBitmap(bmp);
                    } else {
                        // Two callables are passed. The first downloads the file and stores
                        // local_path. The second draws the result and reads the path written by
                        // the first.
                        BaseFragment.PerformAsyncTask(context, "Fetching Invoice Image", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                String new_local_path = FileHelper.downloadFile(context,serviceRequestLineDB, row.getString("store_fname"), "png");
                                // write the downloaded path to DB
                                OEValues localfilevalue = new OEValues();
                                localfilevalue.put("local_path", new_local_path);
                                serviceRequestLineDB.update(localfilevalue, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // The row is selected again because the captured row was read
                                // before the download and lacks the new local_path.
                                OEDataRow newRow = serviceRequestLineDB.select(row.getInt("id"));
                                if (newRow.hasField("local_path")) {
                                    File _file = new File(context.getExternalFilesDir("salesdiary") + "/" + newRow.getString("local_path"));
                                    if (_file.exists()) {
                                        // The bitmap is drawn only when the tag still equals this
                                        // row's store_fname; otherwise the view is left as it is.
                                        if(finalImagepath.equals(image.getTag())){
                                            Bitmap bmp = BitmapFactory.decodeFile(_file.getAbsolutePath());
                                            image.setImageBitmap(bmp);
                                        }
                                    } else {
                                        image.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                }
                                else{
                                    image.setImageResource(R.drawable.ic_product_placeholder);
                                }
                                return null;
                            }
                        });
                    }
                } else {
                    // With neither local_path nor store_fname there is nothing to load, so the
                    // placeholder is shown.
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            }
        } catch (Exception e) {
            // Errors show a different drawable from the normal placeholder, so a failure can be
            // told apart from an image that is merely absent.
            image.setImageResource(R.drawable.noimage);
        }
    }
}
