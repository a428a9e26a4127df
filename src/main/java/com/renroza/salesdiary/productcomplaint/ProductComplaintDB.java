/*
 * Stores product complaints in the local table product_complaint, mapped to the server model
 * product.complaints, and shows a complaint's image in an ImageView. getModelColumns builds the
 * column list and creates a helper for each linked model from the context kept at construction.
 * DisplayImage finds the image for a row in three steps. It first uses the local file named by
 * datas_fname, then a cached file named store_fname plus .png, which it records back into the row.
 * Failing both, it downloads the file in the background, saves the name to the row and reads the
 * row back to set the bitmap.
 */
package com.renroza.salesdiary.productcomplaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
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

public class ProductComplaintDB extends OEDatabase {
    /**
     * Used by getModelColumns to build the helpers for the many-to-one columns.
     */
    Context mContext;

    public ProductComplaintDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "product.complaints";
    }

    @Override
    public String getTableName() {
        return "product_complaint";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The list is built fresh on each call and assigned to the inherited mColumns, so a second
        // call replaces the columns rather than appending to them.
        mColumns = new ArrayList<>();
        // These are the fixed choices for complainer_type, and each option passes the same string
        // for both of its arguments.
        List<SpinnerObject> complainerTypes = new ArrayList<>();
        complainerTypes.add(new SpinnerObject("Consumer", "Consumer"));
        complainerTypes.add(new SpinnerObject("Sales Rep", "Sales Rep"));
        complainerTypes.add(new SpinnerObject("Depo", "Depo"));
        complainerTypes.add(new SpinnerObject("Distributor", "Distributor"));
        complainerTypes.add(new SpinnerObject("Retailer", "Retailer"));

        mColumns.add(new OEColumn("complainer_type", "Complainer", BaseFields.Selection(complainerTypes), 2));
        mColumns.add(new OEColumn("partner_id", "Partner ID", BaseFields.integer(), 2));
        // Each many-to-one column creates a new helper for its linked model from mContext, so
        // mContext must already be set when this method runs.
        mColumns.add(new OEColumn("team_id", "Team ID", BaseFields.manyToOne(new SalesTeamDB(mContext))));
        mColumns.add(new OEColumn("type", "Complain Type", BaseFields.manyToOne(new ProductComplaintTypeDB(mContext)), 4));
        mColumns.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext)), 516));
        mColumns.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext)), 4));
        mColumns.add(new OEColumn("product_code", "Product Code", BaseFields.varchar(20), 4));
        mColumns.add(new OEColumn("create_date", "Create Date", BaseFields.datetime(), 64));
        mColumns.add(new OEColumn("quantity", "Quantity", BaseFields.integer(), 4));
        mColumns.add(new OEColumn("igtm_number", "Product Reference", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(100), 4));
        mColumns.add(new OEColumn("contact", "Contact", BaseFields.varchar(10), 4));
        mColumns.add(new OEColumn("city", "City", BaseFields.varchar(100), 4));
        mColumns.add(new OEColumn("comments", "Comments", BaseFields.text(), 1024));
        mColumns.add(new OEColumn("notes", "Notes", BaseFields.text(), 64));
        mColumns.add(new OEColumn("status", "Status", BaseFields.varchar(20), 64));
        mColumns.add(new OEColumn("ticket_number", "Ticket Number", BaseFields.varchar(100), 64));
        mColumns.add(new OEColumn("store_fname", "Server File Name", BaseFields.varchar(100), 64));
        mColumns.add(new OEColumn("datas_fname", "Local File Name", BaseFields.varchar(100), 1));
        mColumns.add(new OEColumn("accepted_qty", "Accepted Quantity", BaseFields.integer(), 1024));
        mColumns.add(new OEColumn("rejected_qty", "Rejected Quantity", BaseFields.integer(), 1024));
        mColumns.add(new OEColumn("striking_qty", "Striking Quantity", BaseFields.integer(), 1024));

        return mColumns;
    }

    /**
     * Binds one row's complaint image to product_image. An exception from any step is caught and
     * shows the noimage drawable instead of the placeholder.
     */
    public static void DisplayImage(final Context context,  final ImageView product_image, final OEDataRow data) {
        //Product Complaint Image
        try {
            final ProductComplaintDB pcDB = new ProductComplaintDB(context);
            final String finalImagepath = data.getString("store_fname");
            // Remember which row this view now shows, so a late download for an earlier row is not applied.
            product_image.setTag(R.drawable.ic_product_placeholder, finalImagepath);

            // A known local file name takes priority. If that file no longer exists, the
            // placeholder is shown and no download is attempted.
            if (data.hasField("datas_fname")) {
                File imageFile = new File(context.getExternalFilesDir("salesdiary") + "/" + data.getString("datas_fname"));
                if (imageFile.exists()) {
                    product_image.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                } else {
                    product_image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else if (data.hasField("store_fname")) {
                // The cached copy is looked for under the server name plus .png in the salesdiary
                // external files folder. For example, store_fname abc is looked for as abc.png.
                String file_name = data.getString("store_fname") + ".png";
                String image_path = context.getExternalFilesDir("salesdiary") + "/" + file_name;

                File f = new File(image_path);
                if (f.exists()) {
                    // The cached file exists but the row has no datas_fname, so the name is saved
                    // with status SYNCED. The next call for this row then takes the first branch
                    // directly.
                    OEValues values = new OEValues();
                    values.put("datas_fname", file_name);
                    pcDB.update(values, data.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                    product_image.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                } else {
                    // With no local copy, the first callable downloads the file and stores the
                    // returned name in datas_fname. The second callable reads the row back to find
                    // that name and set the image.
                    BaseFragment.PerformBackGroundTask(context, "Fetching Product Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            //Fetching Image From Server
                            String downloadFileName = FileHelper.downloadFile(context, pcDB, data.getString("store_fname"), "png");

                            //Product Image saved locally
                            OEValues values = new OEValues();
                            values.put("datas_fname", downloadFileName);
                            pcDB.update(values, data.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            //Fetching Imagepath from local database
                            OEDataRow model = pcDB.select(data.getInt("id"));

                            if (model.hasField("datas_fname")) {
                                File f = new File(context.getExternalFilesDir("salesdiary") + "/" + model.getString("datas_fname"));
                                if (f.exists()) {
                                    // The bitmap is applied only if the view's tag still holds
                                    // this row's store_fname. For example, if the view was rebound
                                    // from a row with abc to one with xyz before the download
                                    // ended, the tag reads xyz and the image for abc is not shown.
                                    if(finalImagepath.equalsIgnoreCase((String) product_image.getTag(R.drawable.ic_product_placeholder))) {
                                        Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                        product_image.setImageBitmap(myBitmap);
                                    }
                                } else {
                                    product_image.setImageResource(R.drawable.ic_product_placeholder);
                                }
                            } else {
                                product_image.setImageResource(R.drawable.ic_product_placeholder);
                            }
                            return null;
                        }
                    });
                }
            } else {
                product_image.setImageResource(R.drawable.ic_product_placeholder);
            }
        } catch (Exception e) {
            product_image.setImageResource(R.drawable.noimage);
            e.printStackTrace();
        }
    }
}
