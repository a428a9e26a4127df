/*
 * Defines the local res_retailer table mapped to the server model res.partners, along with its
 * column schema, grouping and map keys, and static helpers that work on retailers.
 * checkRetailerStockUpdated looks for a stock entry dated today. DeleteRetailersWithoutBeat
 * removes retailers absent from every beat plan, together with their order, task, audit, survey,
 * profiling, asset and visit rows, in a fixed order. getLastOrderDate chooses between a local
 * order date and a row's stored last_order_date. DisplayImage resolves a retailer picture from a
 * stored local file, a previously downloaded file or a background download, and falls back to
 * placeholder drawables.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.PartnerInspection.PartnerInspectionLinesDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class RetailerDB extends OEDatabase {

    /**
     * Shared logger tagged RetailerDB.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger(
            "RetailerDB");




    /**
     * Returns true unless three things hold: the retailer id is positive, the
     * feature_update_stock_before_activity module is installed, and no stock row for this retailer
     * is dated today. For example, retailer 42 with the feature on and no row for today gives
     * false. Zero or negative ids, and any query failure, leave the result true.
     */
    public static boolean checkRetailerStockUpdated(Context mContext, int RetailerId) {
        boolean isupdated = true;
        if (RetailerId > 0 && ModulesConfig.IsInstalled("feature_update_stock_before_activity", mContext)) {
            try {
                RetailerProductStockDB retailerProductStockDB = new RetailerProductStockDB(mContext);
                // Compares only the yyyy-mm-dd part of stock_date with OEDate.getDay(), so a match
                // needs getDay to return that same text form. The desc ordering has no effect on
                // the result, since only the row count is read.
                List<OEDataRow> rows = retailerProductStockDB.select("retailer_id = " + RetailerId + " and strftime('%Y-%m-%d',stock_date) = '" + OEDate.getDay() + "'", null, null, null, "stock_date desc", null);
                if (rows.size() == 0) {
                    isupdated = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isupdated;
    }

    public static void DeleteRetailersWithoutBeat(Context context) throws Exception {
        // The purge runs only for a plain salesman, meaning none of the promoter, service
        // executive or vendor role modules is installed. For any of those roles the method returns
        // without touching data.
        boolean is_salesman = !ModulesConfig.IsInstalled("role_promoter", context) && !ModulesConfig.IsInstalled("role_service_executive", context) && !ModulesConfig.IsInstalled("role_vendor", context)
                ;
        if (is_salesman) {
            RetailerDB retailerDB = new RetailerDB(context);
            List<Integer> ids = new ArrayList<>();
            // Picks retailers absent from beat_plan_retailer. With module_user_territory
            // installed, they must also lie outside the user's territories; that list's text is
            // stripped of brackets, so [3, 7] becomes 3, 7 inside the not in clause.
            Cursor cursor = retailerDB.RawQuery("Select distinct id from res_retailer where id not in (select retailer_id from beat_plan_retailer)   " +
                    (ModulesConfig.IsInstalled("module_user_territory", context) ? (" and territory_id not in (" + (OEUser.current(context).getTerritoriesList().toString()).replace("[", "").replace("]", "") + ")") : ""));
            // Copies every id from the cursor. The cursor is closed before any delete runs.
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Turns the id list into SQL list text, so [12, 15] becomes 12, 15. An empty list
            // gives an empty string, and then the whole purge is skipped.
            String retailer_ids = (ids.toString()).replace("[", "").replace("]", "");
            if (!retailer_ids.equalsIgnoreCase("")) {
                OrdersDB ordersDB = new OrdersDB(context);
                // Collects the ids that getSyncedIds returns for these retailers' orders and
                // profiling results. Each becomes empty text when nothing is found, and the
                // matching deletes below are then skipped.
                String order_ids = (OEDatabase.getSyncedIds(ordersDB.selectRaw("partner_id in (" + retailer_ids + ")")).toString()).replace("[", "").replace("]", "");
                ResultDB resultDB = new ResultDB(context);
                String result_ids = (OEDatabase.getSyncedIds(resultDB.selectRaw("partner_id in (" + retailer_ids + ")")).toString()).replace("[", "").replace("]", "");
                if (!order_ids.equals("")) {
                    // Order lines and payments are deleted before their sale_order rows, so no
                    // child row is left pointing at a removed order.
                    retailerDB.ExecuteQuery("delete from sale_order_line where order_id in (" + order_ids + ")");
                    retailerDB.ExecuteQuery("delete from sale_order_payments where order_id in (" + order_ids + ")");
                    retailerDB.ExecuteQuery("delete from sale_order where id in (" + order_ids + ")");
                }

                retailerDB.ExecuteQuery("delete from beat_orders where retailer_id in (" + retailer_ids + ")");
                retailerDB.ExecuteQuery("delete from task_line where partner_id in (" + retailer_ids + ")");
                // Must follow the task_line delete, because it removes every task_activity whose
                // task_line no longer exists.
                retailerDB.ExecuteQuery("delete from task_activity where task_line_id not in (select id from task_line)");
                retailerDB.ExecuteQuery("delete from retail_audit_session where outlet_id in (" + retailer_ids + ")");
                retailerDB.ExecuteQuery("delete from audit_outlet where outlet_id in (" + retailer_ids + ")");
                if (!result_ids.equals("")) {
                    // Profiling answers are removed before the crm_profiling_result rows they
                    // belong to.
                    retailerDB.ExecuteQuery("delete from partner_profiling_answers where result_id in (" + result_ids + ")");
                    retailerDB.ExecuteQuery("delete from crm_profiling_result where id in (" + result_ids + ")");
                }
                retailerDB.ExecuteQuery("delete from survey_outlet where outlet_id in (" + retailer_ids + ")");
                retailerDB.ExecuteQuery("delete from outlet_change_request where outlet_id in (" + retailer_ids + ")");
                retailerDB.ExecuteQuery("delete from asset_activity where partner_id in (" + retailer_ids + ")");
                retailerDB.ExecuteQuery("delete from partner_asset where partner_id in (" + retailer_ids + ")");
                // The retailer rows themselves are removed after their order, task, audit, survey,
                // change request and asset rows. Their partner_visits rows are removed last.
                retailerDB.ExecuteQuery("delete from res_retailer where id in (" + retailer_ids + ")");
                retailerDB.ExecuteQuery("delete from partner_visits where partner_id in (" + retailer_ids + ")");
            }
        }
    }
    public RetailerDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "res_retailer";
    }


    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Builds a fresh column list on every call and keeps it in mColumns. Related tables such
        // as price lists, zones, areas, territories, users and chains are linked through manyToOne
        // and oneToMany fields built from their own DB classes.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("image_path", "Image Path", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("image_local_path", "Local File Path", BaseFields.file(), 1));
        mColumns.add(new OEColumn("is_company", "Is Company", BaseFields.bool(true), 2));
        mColumns.add(new OEColumn("customer", "Is Customer", BaseFields.bool(true), 2));
        mColumns.add(new OEColumn("supplier", "Is Supplier", BaseFields.bool(false), 2));
        mColumns.add(new OEColumn("has_purchase_order", "Has Purchase Order", BaseFields.bool(), 66));
        mColumns.add(new OEColumn("has_einvoice", "Has E-Invoice", BaseFields.bool(false), 64));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 12));
        mColumns.add(new OEColumn("street", "Street", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("street2", "Street 2", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("city", "City", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("zip", "Zip", BaseFields.zipcode()));
        mColumns.add(new OEColumn("phone", "Phone", BaseFields.phone()));
        mColumns.add(new OEColumn("mobile", "Mobile", BaseFields.phone()));
        mColumns.add(new OEColumn("email", "Email", BaseFields.email()));
        mColumns.add(new OEColumn("ref", "Contact Person", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("retailer_type", "Retailer Type", BaseFields.manyToOne(new PartnerTypeDB(mContext)), 260));
        mColumns.add(new OEColumn("program_type", "Program Type", BaseFields.manyToOne(new ProgramTypeDB(mContext)), 64));
        mColumns.add(new OEColumn("target", "Target", BaseFields.integer(0, 500)));
        mColumns.add(new OEColumn("partner_latitude", "Latitude", BaseFields.location(), 4));
        mColumns.add(new OEColumn("partner_longitude", "Longitude", BaseFields.location(), 4));
        mColumns.add(new OEColumn("upi_id", "UPI ID", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("gst_id", "GST ID", BaseFields.varchar(30)));
        // zone_id and area_id each pass the other's column name to manyToOne, while state_id
        // passes empty strings.
        mColumns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext), "", "area_id"), 268));
        mColumns.add(new OEColumn("state_id", "State", BaseFields.manyToOne(new ResCountryStateDB(mContext), "", ""), 328));
        mColumns.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext), "zone_id", ""), 268));
        mColumns.add(new OEColumn("inspection_ids", "Inspections", BaseFields.oneToMany(new PartnerInspectionLinesDB(mContext), "partner_id"), 2));
        mColumns.add(new OEColumn("out_balance", "Balance", BaseFields.integer(), 66));
        mColumns.add(new OEColumn("tax_source", "Tax Source", BaseFields.numeric(), 64));
        mColumns.add(new OEColumn("calculated_out_balance", "Balance", BaseFields.varchar(10), 1));
        mColumns.add(new OEColumn("tcb", "Third party Closing Balance", BaseFields.varchar(10), 64));
        mColumns.add(new OEColumn("avg_business", "Business", BaseFields.integer(), 66));
        mColumns.add(new OEColumn("image_ids", "Shelf Analysis", BaseFields.oneToMany(new ShelfAnalysisDB(mContext), "partner_id"), 3));
        // class_type stores one of the codes a to d, shown as Class A to Class D.
        List<SpinnerObject> classList = new ArrayList<>();
        classList.add(new SpinnerObject("a", "Class A"));
        classList.add(new SpinnerObject("b", "Class B"));
        classList.add(new SpinnerObject("c", "Class C"));
        classList.add(new SpinnerObject("d", "Class D"));
        mColumns.add(new OEColumn("class_type", "Class", BaseFields.Selection(classList)));
        mColumns.add(new OEColumn("is_verified", "Retailer Verified", BaseFields.bool(false)));
        mColumns.add(new OEColumn("is_landmark", "Landmark", BaseFields.bool(false)));
        mColumns.add(new OEColumn("is_doctor", "Doctor", BaseFields.bool()));
        mColumns.add(new OEColumn("allow_merchandise", "Landmark", BaseFields.bool(false)));
        mColumns.add(new OEColumn("offline", "Offline", BaseFields.bool(false)));
        mColumns.add(new OEColumn("beat_count", "Beat Count", BaseFields.integer(), 66));
        mColumns.add(new OEColumn("pricelist_id", "Price List", BaseFields.manyToOne(new PricelistDB(mContext)), 64));
        mColumns.add(new OEColumn("sec_pricelist_id", "Price List", BaseFields.manyToOne(new PricelistDB(mContext)), 64));
        mColumns.add(new OEColumn("distance", "Distance", BaseFields.numeric(), 3));
        mColumns.add(new OEColumn("pending_delivery", "Pending delivery", BaseFields.numeric(), 3));
        mColumns.add(new OEColumn("order_taken", "Orders Taken", BaseFields.varchar(25), 3));
        mColumns.add(new OEColumn("order_count", "Orders Count", BaseFields.varchar(25), 3));
        mColumns.add(new OEColumn("noorder_taken", "No-Orders Taken", BaseFields.integer(0), 3));
        mColumns.add(new OEColumn("survey_taken", "Surveys Taken", BaseFields.integer(0), 3));
        mColumns.add(new OEColumn("beat_sync", "Beat Sync Status", BaseFields.integer(0), 3));
        mColumns.add(new OEColumn("sales", "Sales", BaseFields.numeric(), 66));
        mColumns.add(new OEColumn("lmsales", "Last Month Sales", BaseFields.numeric(), 66));
        mColumns.add(new OEColumn("credit_limit", "Credit Limit", BaseFields.integer()));
        mColumns.add(new OEColumn("payment_mode", "Retailer Payment Mode", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("status", "Status", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("create_date", "Creation Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("overdue_date", "Overdue Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("otp_verified", "OTP Verified", BaseFields.bool(false)));
        mColumns.add(new OEColumn("otp", "OTP", BaseFields.varchar(80)));
        mColumns.add(new OEColumn("pan", "PAN", BaseFields.varchar(80)));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(80)));
        mColumns.add(new OEColumn("attribute_json", "Attribute JSON", BaseFields.json()));
        mColumns.add(new OEColumn("key_outlet", "key_outlet", BaseFields.bool(false), 64));
        mColumns.add(new OEColumn("cl_days", "Overdue Limit", BaseFields.integer(), 64));
        mColumns.add(new OEColumn("active", "active", BaseFields.bool(true)));
        mColumns.add(new OEColumn("user_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 64));
        mColumns.add(new OEColumn("license", "Mandatory License", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("license2", "License 2", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("license3", "License 3", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1024));
        mColumns.add(new OEColumn("manual_location", "Manual Location", BaseFields.bool(false), 3));
        mColumns.add(new OEColumn("param_json", "Params JSON", BaseFields.json()));
        mColumns.add(new OEColumn("verification_json", "Verification JSON", BaseFields.json()));
        mColumns.add(new OEColumn("lead_id", "Lead ID", BaseFields.integer()));
        mColumns.add(new OEColumn("partner_type", "Partner Type", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("parent_id", "chain ID", BaseFields.manyToOne(new ResPartnerChainDB(mContext)), 1024));
        return mColumns;
    }


    @Override
    public String getModelName() {
        return "res.partners";
    }

    /**
     * Weighs the newest local order for the row's retailer against the row's own last_order_date.
     * When both exist, it returns whichever has the smaller OEDate.getIntervalFromDateTime value;
     * for example, intervals 3 and 10 give the date whose interval is 3, and a tie returns the
     * order date. With no local order it falls back to last_order_date, and it returns null when
     * neither is present.
     */
    public static String getLastOrderDate(Context context, OEDataRow row) throws Exception {
        // The row must carry a retailer_id many-to-one record, whose id selects that retailer's
        // orders, newest date_order first.
        List<OEDataRow> rows = new OrdersDB(context).selectRaw("partner_id = " + row.getM2ORecord("retailer_id").getID(), " Order By date_order desc");
        if (rows.size() > 0 && rows.get(0).hasField("date_order")) {
            if (row.hasField("last_order_date") && OEDate.getIntervalFromDateTime(rows.get(0).getString("date_order")) < OEDate.getIntervalFromDateTime(row.getString("last_order_date"))) {
                return rows.get(0).getString("date_order");
            } else if (row.hasField("last_order_date") && OEDate.getIntervalFromDateTime(row.getString("last_order_date")) < OEDate.getIntervalFromDateTime(rows.get(0).getString("date_order"))) {
                return row.getString("last_order_date");
            } else {
                return rows.get(0).getString("date_order");
            }

        } else if (row.hasField("last_order_date")) {
            return row.getString("last_order_date");
        }
        return null;
    }

    /**
     * Groups retailers by area_id unless another key is chosen.
     */
    @Override
    public String DefaultGroupKey() {
        return "area_id";
    }



    /**
     * Group sums are shown with MainActivity.currency_symbol followed by a space.
     */
    @Override
    public String GroupSumPrefix() {
        return MainActivity.currency_symbol + " ";
    }



    @Override
    public boolean GroupCount() {
        return false;
    }

    @Override
    public String GroupSum() {
        return "";
    }

    @Override
    public String getLatitudeKey() {
        return "partner_latitude";
    }

    @Override
    public String getLongitudeKey() {
        return "partner_longitude";
    }

    @Override
    public String getNameKey() {
        return "name";
    }

    /**
     * Chooses an image source in this order: the stored image_local_path, then a file named after
     * image_path plus .png, then a background download. Any exception shows the noimage drawable
     * instead.
     */
    public static void DisplayImage(final Context context, final ImageView image, final OEDataRow row) {
        try {
            final String filePath;
            final RetailerDB retailerDB = new RetailerDB(context);
            final String finalImagepath = row.getString("image_path");
            // Tags the view with this row's image_path, using the placeholder drawable id as the
            // tag key, for the check inside the background callback below.
            image.setTag(R.drawable.ic_product_placeholder, finalImagepath);
            if (row.hasField("image_local_path")) {
                // Local paths are resolved under the app's external files directory salesdiary.
                // When the file is missing, the product placeholder is shown and no download is
                // started.
                File localFile = new File(context.getExternalFilesDir("salesdiary") + "/" + row.getString("image_local_path"));
                if (localFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                    image.setImageBitmap(bitmap);
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else if (row.hasField("image_path")) {
                // A previously downloaded file is found by name, so image_path abc gives abc.png.
                // When it exists, its name is written back to image_local_path so that later calls
                // take the first branch.
                final String imageFileName = row.getString("image_path") + ".png";
                filePath = context.getExternalFilesDir("salesdiary") + "/" + imageFileName;
                File localFile = new File(filePath);
                if (localFile.exists()) {
                    OEValues values = new OEValues();
                    values.put("image_local_path", imageFileName);
                    retailerDB.update(values, row.getInt("id").intValue(), null);
                    Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                    image.setImageBitmap(bitmap);

                } else {
                    // The first Callable downloads the png through FileHelper and stores the
                    // returned file name in image_local_path. The second re-reads the row to show
                    // that file.
                    BaseFragment.PerformBackGroundTask(context, "Fetching Retailer Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            String imageFileName = FileHelper.downloadFile(context, retailerDB, row.getString("image_path"), "png");
                            OEValues values = new OEValues();
                            values.put("image_local_path", imageFileName);
                            retailerDB.update(values, row.getInt("id").intValue(), null);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception{
                            // Reads the row again from the database rather than using the captured
                            // row, because only the stored record holds the image_local_path
                            // written by the download step.
                            OEDataRow imageRow = retailerDB.select(row.getInt("id").intValue());
                            if (imageRow.hasField("image_local_path")) {
                                File localFile = new File(context.getExternalFilesDir("salesdiary") + "/" + imageRow.getString("image_local_path"));
                                if (localFile.exists()) {
                                    // The bitmap is set only if the view still shows the
                                    // image_path captured when this call began.
                                    if (finalImagepath.equalsIgnoreCase((String) image.getTag(R.drawable.ic_product_placeholder))){
                                        Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                        image.setImageBitmap(bitmap);

                                    }

                                } else {
                                    // When the stored file is not on disk, or no local path was
                                    // stored, the retailer_bg drawable is shown.
                                    image.setImageResource(R.drawable.retailer_bg);
                                }
                            } else {
                                image.setImageResource(R.drawable.retailer_bg);
                            }
                            return null;
                        }
                    });
                }


            } else {
                // Rows with neither image field get the retailer_bg drawable.
                image.setImageResource(R.drawable.retailer_bg);
            }
        }  catch (Exception e) {
            // Any exception thrown above shows the noimage drawable.
            image.setImageResource(R.drawable.noimage);

        }
    }

}
