/*
 * Holds image records attached to sale orders or invoices in the local sale_order_gallery table,
 * synced with the remote "sale.order.galleries" model. DisplayImage fills an ImageView by trying,
 * in order, a recorded local_path file, then a "<store_fname>.png" file, then a background
 * download. Whenever a file is found or downloaded, it saves local_path to the row so later calls
 * take the first path. uploadOrdersGallery pushes rows linked to an order, with their file
 * contents attached. The two download methods pull gallery rows by order ids or by invoice ids.
 */
package com.renroza.salesdiary.orders;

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
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersGalleryDB extends OEDatabase {

    public OrdersGalleryDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "sale.order.galleries";
    }

    @Override
    public String getTableName() {
        return "sale_order_gallery";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Starts from an empty list instead of the parent's columns, and stores it in the
        // inherited mColumns field as well as returning it.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("type", "Type", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("store_fname", "Image path", BaseFields
                .varchar(75)));
        mColumns.add(new OEColumn("local_path", "Image path", BaseFields
                .file(), 1));
        mColumns.add(new OEColumn("transaction_type", "Transaction Type", BaseFields
                .varchar(75)));
        // Each image row can point to an order, an invoice, or both. The upload below selects only
        // by order_id, and each download method filters on one of these two columns.
        mColumns.add(new OEColumn("order_id", "Order ID",
                BaseFields.manyToOne(new OrdersDB(mContext)), 1536));
        mColumns.add(new OEColumn("invoice_id", "Invoice ID", BaseFields.manyToOne(
                new AccountInvoicesDB(mContext)), 1536));
        return mColumns;
    }

    /**
     * All files are read from the app's external "salesdiary" directory. Any exception along the
     * way shows the "noimage" drawable instead of the placeholder.
     */
    public static void DisplayImage(Context context, final ImageView image, final OEDataRow row) {
        try {

            final OrdersGalleryDB ordersGalleryDB = new OrdersGalleryDB(context);
            final String finalImagepath = row.getString("store_fname");
            // The view is tagged with the store_fname it is meant to show, keyed by the
            // placeholder resource id. The background callback later compares against this tag, so
            // a view that was reused for another row while the download ran does not get the wrong
            // image.
            image.setTag(R.drawable.ic_product_placeholder, finalImagepath);
            // When local_path is set, only that file is tried. If it is missing, the placeholder
            // is shown and no download starts on this path.
            if (row.hasField("local_path")) {
                File file = new File(context.getExternalFilesDir("salesdiary")+
                        "/" + row.getString("local_path"));
                if (file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file
                            .getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else {
                // A file named store_fname plus ".png" (e.g. "abc" gives "abc.png") counts as
                // already downloaded. Its name is written to the database row and to the in-memory
                // row, so the next call takes the local_path branch above.
                if (row.hasField("store_fname")) {
                    final String imageName = row.getString("store_fname")+".png";
                    String imagePath = context.getExternalFilesDir("salesdiary") +
                            "/"+imageName;
                    File file = new File(imagePath);
                    if (file.exists()) {
                        OEValues record = new OEValues();
                        record.put("local_path", imageName);
                        row.put("local_path", imageName);
                        ordersGalleryDB.update(record, row.getInt("id"), null);
                        Bitmap myBitmap = BitmapFactory.decodeFile(file
                                .getAbsolutePath());
                        image.setImageBitmap(myBitmap);

                    } else {
                        // The first callable downloads the file and stores the returned name as
                        // local_path. The second callable re-reads the row from the database and
                        // shows the file only if it now exists.
                        BaseFragment.PerformBackGroundTask(context,
                                "Fetching Planogram Image",
                                new Callable<String>() {

                                    @Override
                                    public String call() throws Exception {
                                        String id = FileHelper.downloadFile(
                                                context, ordersGalleryDB,
                                                row.getString("store_fname"), "png");
                                        OEValues record = new OEValues();
                                        record.put("local_path", id);
                                        row.put("local_path", id);
                                        ordersGalleryDB.update(record, row.getInt("id"),
                                                null);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // The row is selected again instead of using the captured
                                        // row, so that the local_path saved by the download step
                                        // is read from the database.
                                        OEDataRow r = ordersGalleryDB.select(row.getInt("id"));
                                        if (r.hasField("local_path")) {
                                            File file = new File(
                                                    context.getExternalFilesDir("salesdiary")
                                                            + "/"
                                                            + r.getString("local_path"));
                                            if (file.exists()) {
                                                // The bitmap is set only if the view still shows the
                                                // store_fname captured before the download started.
                                                if (finalImagepath.equalsIgnoreCase((String) image.getTag(R.drawable.ic_product_placeholder))) {
                                                    Bitmap myBitmap = BitmapFactory
                                                            .decodeFile(file
                                                                    .getAbsolutePath());
                                                    image.setImageBitmap(myBitmap);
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
            }
        } catch (Exception e) {
            image.setImageResource(R.drawable.noimage);
        }
    }

    public static Boolean uploadOrdersGallery(Context context) {
        try {
            OrdersGalleryDB galleryDB = new OrdersGalleryDB(context);
            OEHelper db = galleryDB.getOEInstance();
            // Only rows with order_id greater than 0 are uploaded; rows linked only to an invoice
            // are not selected here.
            JSONObject object = galleryDB.SelectForUpload(
                    "order_id > ?",
                    new String[]{"0"});

            if (object != null) {
                // The file named by each row's local_path is added into the "datas" field of that
                // row's JSON before the push.
                object.put(
                        "data",
                        FileHelper
                                .addAttachmentData(context, (JSONArray) object.get("data"),
                                        "local_path", "", galleryDB, "datas"));
            }
            db.PushToServer(object);

        } catch (Exception e) {
            // Any failure while selecting, attaching files or pushing is printed and reported as
            // false; true means the push call returned without error.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static Boolean downloadOrdersGallery(Context context,
                                                List<Integer> orderIdsToSync) {
        try {
            OrdersGalleryDB galleryDB = new OrdersGalleryDB(context);
            OEHelper db = galleryDB.getOEInstance();
            List<OEDataRow> orders;
            List<Integer> ids = new ArrayList<Integer>();
            // A null list means every local order. Their ids are collected without duplicates. A
            // list that is passed in is used as it is, without de-duplication.
            if (orderIdsToSync == null) {
                orders = new OrdersDB(context).select();
                for (OEDataRow order : orders) {
                    if (order.hasField("id")
                            && !ids.contains(order.getInt("id"))) {
                        ids.add(order.getInt("id"));
                    }
                }

            } else {
                ids = orderIdsToSync;
            }
            ODomain filter = new ODomain();
            filter.add("order_id", "in", ids);
            db.PullFromServer(filter);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static Boolean downloadInvoiceGallery(Context context,
                                                 List<Integer> orderIdsToSync) {
        try {
            OrdersGalleryDB galleryDB = new OrdersGalleryDB(context);
            OEHelper db = galleryDB.getOEInstance();
            List<OEDataRow> orders;
            List<Integer> ids = new ArrayList<Integer>();
            // Works the same way as downloadOrdersGallery, but takes its default ids from the
            // local invoices and filters on invoice_id instead of order_id.
            if (orderIdsToSync == null) {
                orders = new AccountInvoicesDB(context).select();
                for (OEDataRow order : orders) {
                    if (order.hasField("id")
                            && !ids.contains(order.getInt("id"))) {
                        ids.add(order.getInt("id"));
                    }
                }

            } else {
                ids = orderIdsToSync;
            }
            ODomain filter = new ODomain();
            filter.add("invoice_id", "in", ids);
            db.PullFromServer(filter);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
