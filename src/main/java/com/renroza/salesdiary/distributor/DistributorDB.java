/*
 * Keeps the local res_distributor table of partner records and moves it to and from the server
 * model res.partners. Pushes send the rows picked by SelectForUpload. When the server gives a real
 * id to a row created offline (a negative old_id), UpdateDistributorDependencies moves that row's
 * contacts to the new id. Pulls select records by id, or by a combined domain built from installed
 * modules, user membership and beat plans, and may then fetch territories, balances and products.
 * getModelColumns defines the schema used by sync and by filters, and DisplayImage finds a
 * distributor picture in local files or through a background download.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistributorDB extends OEDatabase {
    /**
     * Set only by the constructor; getModelColumns needs it to build the related tables for
     * relational columns.
     */
    Context mContext;

    public DistributorDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    /**
     * Pushes one distributor if it has pending changes, pulls the same id back, then may refresh
     * its outstanding balance. The pull runs even when nothing was uploaded.
     */
    public static void performSingleDistributorSync(final Context context, final Integer distributor_id) throws Exception {
        DistributorDB distributorDB = new DistributorDB(context);
        // A null result skips the push, but the pull and balance steps below still run.
        JSONObject distributorJson = distributorDB.SelectForUpload(" id = ?", new String[]{String.valueOf(distributor_id)});
        OEHelper operator = distributorDB.getOEInstance();
        if (distributorJson != null) {
            operator.PushToServer(distributorJson, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult oResult) throws Exception {
                    JSONArray dist_array = oResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < dist_array.length(); i++) {
                        JSONObject dist = dist_array.getJSONObject(i);
                        // Only records whose negative local id the server replaced need their
                        // contacts moved. For example, old_id -5 with new_id 210 moves contacts
                        // from parent -5 to parent 210.
                        if (dist.getInt("old_id") < 0) {
                            UpdateDistributorDependencies(context, dist.getInt("old_id"), dist.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
        }
        ODomain domain = new ODomain();
        domain.add("id", "=", distributor_id);
        // Pulls the server's copy of this id; the callback only returns true.
        operator.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult oResult) throws Exception {
                return true;
            }
        });
        // Either of the two credit-related features is enough to fetch the balance, which is
        // requested for a one-element id list.
        if (ModulesConfig.IsInstalled("feature_primary_credit_limit", context) || ModulesConfig.IsInstalled("feature_collect_primary_payment", context)) {
            List<Object> ids = new ArrayList<>();
            ids.add(distributor_id);
            CustomerSupplierBalanceDB.GetOutstandingBalance(context, ids);
        }

    }

    /**
     * Asks the server for one distributor's outstanding balance (type "P") and stores
     * calculated_out_balance and tcb on the local row. With upload_orders, pending primary orders
     * are uploaded first. Returns "success", "failed", the server's error text or the exception
     * message; "success" without a call when feature_outstanding is not installed.
     */
    public static String syncOutBalance(OEDataRow distributor, Context context, boolean upload_orders) {
        if (!ModulesConfig.IsInstalled("feature_outstanding", context))
            return "success";
        try {
            if (upload_orders) {
                PrimaryOrdersService.UploadOrders(context);
            }
            JSONObject request = new JSONObject();
            request.put("partnerid", distributor.getInt("id"));
            request.put("type", "P");
            DistributorDB distributorDB = new DistributorDB(context);
            OdooSyncResponse response = distributorDB.callMethod("getOutBalanceNew", request, new OdooSyncResponse());
            // Each level of the response is checked, so a missing reply or result ends as "failed"
            // instead of throwing.
            if (response != null && response.get() != null && response.get().result != null) {
                OdooResult result = response.get().result;
                if (result.has("error")) {
                    return result.getString("error");
                } else if (result.has("records")) {
                    // Only the first returned record is used. Its out_balance and tcb strings are
                    // written unchanged into the varchar columns of this distributor's row.
                    JSONObject record = result.getSyncRecordsJSONArray().getJSONObject(0);
                    OEValues values = new OEValues();
                    values.put("calculated_out_balance", record.getString("out_balance"));
                    values.put("tcb", record.getString("tcb"));
                    distributorDB.update(values, distributor.getInt("id").intValue(), null);
                    return "success";
                }
            }
            return "failed";
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one during the order upload, returns the exception message
            // instead of propagating.
            return e.getMessage();
        }
    }

    /**
     * Pulls the listed ids from the server into the local table, with a callback that only returns
     * true.
     */
    public static void DownloadBPRSuppliers(final Context context, List<Object> distributor_ids) throws Exception {
        DistributorDB distributorDB = new DistributorDB(context);
        OEHelper operator = distributorDB.getOEInstance();
        ODomain domain = new ODomain();
        domain.add("id", "in", distributor_ids);
        operator.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult oResult) throws Exception {
                return true;
            }
        });
    }

    /**
     * Local table name; getModelName gives the server model these rows sync with.
     */
    @Override
    public String getTableName() {
        return "res_distributor";
    }

    @Override
    public String getModelName() {
        return "res.partners";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Each call builds a fresh list, replaces the inherited mColumns and constructs new helper
        // databases for every relational column. Callers such as getFilterColumns pay that cost on
        // every call.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("image_small", "Image", BaseFields.blob(), 66));
        mColumns.add(new OEColumn("image_local_path", "Local File Path", BaseFields.file(), 1));
        mColumns.add(new OEColumn("is_company", "Is Company", BaseFields.bool(true), 2));
        mColumns.add(new OEColumn("supplier", "Is Supplier", BaseFields.bool(true), 2));
        mColumns.add(new OEColumn("customer", "Is Customer", BaseFields.bool(false), 2));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64), 12));
        mColumns.add(new OEColumn("code", "Distributor Code", BaseFields.varchar(64), 2));
        // One-to-many link: ShelfAnalysisDB rows point back to a distributor through their
        // partner_id.
        mColumns.add(new OEColumn("image_ids", "Shelf Analysis", BaseFields.oneToMany(new ShelfAnalysisDB(mContext), "partner_id"), 3));
        mColumns.add(new OEColumn("street", "Street", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("street2", "Street 2", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("city", "City", BaseFields.varchar(25), 4));
        mColumns.add(new OEColumn("zip", "Zip", BaseFields.integer()));
        mColumns.add(new OEColumn("phone", "Phone", BaseFields.phone()));
        mColumns.add(new OEColumn("mobile", "Mobile", BaseFields.phone(), 4));
        mColumns.add(new OEColumn("email", "email", BaseFields.email()));
        // syncOutBalance fills calculated_out_balance and tcb with the strings the server returns.
        mColumns.add(new OEColumn("calculated_out_balance", "Balance", BaseFields.varchar(10), 1));
        mColumns.add(new OEColumn("tcb", "Third party Closing Balance", BaseFields.varchar(10)));
        mColumns.add(new OEColumn("distributor_type", "Distributor Type", BaseFields.manyToOne(new DistributorTypeDB(mContext)), 1280));
        mColumns.add(new OEColumn("tax_source", "Tax Source", BaseFields.numeric(), 64));
        mColumns.add(new OEColumn("partner_latitude", "Latitude", BaseFields.numeric(), 2));
        mColumns.add(new OEColumn("partner_longitude", "Longitude", BaseFields.numeric(), 2));
        mColumns.add(new OEColumn("state_id", "State", BaseFields.manyToOne(new ResCountryStateDB(mContext), "", ""), 328));
        mColumns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext), "", "area_id"), 268));
        mColumns.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext), "zone_id", ""), 4));
        mColumns.add(new OEColumn("distributor_id", "Distributor ID", BaseFields.integer(), 1));
        mColumns.add(new OEColumn("storage_area", "Storage Area (sq.ft)", BaseFields.integer()));
        mColumns.add(new OEColumn("shop_space", "Shop Space (sq.ft)", BaseFields.integer()));
        mColumns.add(new OEColumn("no_of_salesman", "Salesmen(Nos)", BaseFields.integer()));
        mColumns.add(new OEColumn("no_of_delivery_boys", "Delivery Boys(Nos)", BaseFields.integer()));
        mColumns.add(new OEColumn("no_of_smartphones", "Smart Phones(Nos)", BaseFields.integer()));
        mColumns.add(new OEColumn("no_of_computers", "Computers(Nos)", BaseFields.integer()));
        mColumns.add(new OEColumn("no_of_vehicles", "Vehicles(Nos)", BaseFields.integer()));
        mColumns.add(new OEColumn("smart_phone", "Smart Phone", BaseFields.bool()));
        mColumns.add(new OEColumn("printer", "Printer", BaseFields.bool()));
        mColumns.add(new OEColumn("internet", "Internet", BaseFields.bool()));
        // legal
        mColumns.add(new OEColumn("license", "Mandatory License", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("license2", "License 2", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("license3", "License 3", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("fssai", "FSSAI", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("gst_id", "GST No", BaseFields.varchar(30)));
        mColumns.add(new OEColumn("upi_id", "UPI ID", BaseFields.varchar(30)));
        mColumns.add(new OEColumn("reasons_for_joining", "Reasons for Joining", BaseFields.text()));
        mColumns.add(new OEColumn("experience", "Experience", BaseFields.integer()));
        mColumns.add(new OEColumn("turnover", "Turnover", BaseFields.numeric()));
        mColumns.add(new OEColumn("self_investment", "Self Inv", BaseFields.numeric()));
        mColumns.add(new OEColumn("borrowed_investment", "Borrowed Inv", BaseFields.numeric()));
        mColumns.add(new OEColumn("expected_roi", "Expected ROI", BaseFields.numeric()));
        mColumns.add(new OEColumn("marriage_date", "Marriage Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("no_of_male_children", "Male Children(Nos)", BaseFields.integer()));
        mColumns.add(new OEColumn("no_of_female_children", "Female Children(Nos)", BaseFields.integer()));
        mColumns.add(new OEColumn("name_of_spouse", "Name of Spouse", BaseFields.varchar(64)));

        mColumns.add(new OEColumn("company_id", "Company", BaseFields.manyToOne(new ResCompanyDB(mContext))));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));

        mColumns.add(new OEColumn("supplier_id", "Supplier", BaseFields.manyToOne(new SupplierDB(mContext)), 1024));
        mColumns.add(new OEColumn("attribute_json", "Attribute JSON", BaseFields.json()));
        // Four fixed choices for class_type, a to d, labelled Class A to Class D.
        List<SpinnerObject> classlist = new ArrayList<>();
        classlist.add(new SpinnerObject("a", "Class A"));
        classlist.add(new SpinnerObject("b", "Class B"));
        classlist.add(new SpinnerObject("c", "Class C"));
        classlist.add(new SpinnerObject("d", "Class D"));
        mColumns.add(new OEColumn("class_type", "Class", BaseFields.Selection(classlist), 2));
        mColumns.add(new OEColumn("is_verified", "Recommended Edit", BaseFields.bool(false), 2));
        // pricelist_id and sec_pricelist_id both reference PricelistDB.
        mColumns.add(new OEColumn("pricelist_id", "State", BaseFields.manyToOne(new PricelistDB(mContext)), 64));
        mColumns.add(new OEColumn("sec_pricelist_id", "State", BaseFields.manyToOne(new PricelistDB(mContext)), 64));

        mColumns.add(new OEColumn("website", "website", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("print_text", "print_text", BaseFields.text()));
        mColumns.add(new OEColumn("print_name", "print_name", BaseFields.text()));

        mColumns.add(new OEColumn("avg_business", "avg_business", BaseFields.varchar(10)));
        mColumns.add(new OEColumn("user_id", "Responsible Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 64));

        mColumns.add(new OEColumn("image_path", "Image Path", BaseFields.varchar(75), 2));

        mColumns.add(new OEColumn("last_order_date", "Last Order Date", BaseFields.date(), 1));
        mColumns.add(new OEColumn("pan", "PAN", BaseFields.varchar(80)));
        mColumns.add(new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1024));

        // out_balance is a separate integer column from calculated_out_balance, which is the one
        // syncOutBalance writes.
        mColumns.add(new OEColumn("out_balance", "Balance", BaseFields.integer(), 66));
        mColumns.add(new OEColumn("param_json", "Params JSON", BaseFields.json()));
        mColumns.add(new OEColumn("credit_limit", "Credit Limit", BaseFields.integer()));
        mColumns.add(new OEColumn("cl_days", "Overdue Limit", BaseFields.integer(), 64));
        mColumns.add(new OEColumn("overdue_date", "Overdue Date", BaseFields.datetime()));
        return mColumns;
    }

    /**
     * Rows are grouped by zone unless a caller picks another key.
     */
    @Override
    public String DefaultGroupKey() {
        return "zone_id";
    }

    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        // Keeps, in schema order, the model columns whose isFilter() is true. Because it calls
        // getModelColumns, mColumns is rebuilt as a side effect.
        List<OEColumn> filterColumns = new ArrayList<>();
        for (OEColumn col : getModelColumns()) {
            if (col.isFilter()) {
                filterColumns.add(col);
            }
        }
        return filterColumns;
    }

    /**
     * Moves distributor contacts from a temporary negative id to the server id. Rows with
     * parent_id = old_id get parent_id = new_id and are marked UN_SYNCED, so they are flagged for
     * upload with the new parent. Example: old_id -3 and new_id 152 match parent_id "-3" and set
     * it to 152.
     */
    public static void UpdateDistributorDependencies(Context context, int old_id, Integer new_id) throws Exception {
        try {

            OEValues operator_to_update = new OEValues();
            OEValues sync_operator = new OEValues();
            operator_to_update.put("partner_id", new_id);
            sync_operator = new OEValues();
            sync_operator.put("parent_id", new_id);
            DistributorContactDB distContDB = new DistributorContactDB(context);
            distContDB.update(sync_operator, "parent_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);


        } catch (Exception ex) {
            // Any failure is rethrown as a plain Exception whose message is "Error updating
            // distributor dependencies : " followed by the original message.
            throw new Exception("Error updating distributor dependencies : " + ex.getMessage());
        }
    }

    /**
     * Full distributor sync. Pending rows are uploaded as in performSingleDistributorSync, then
     * the distributors this user may see are downloaded. Outside the admin branch, territories and
     * optionally products follow. Returns a fixed status string.
     */
    public static String performSync(final Context context, Boolean no_product_sync) throws Exception {
        DistributorDB distdb = new DistributorDB(context);
        OEHelper operator = distdb.getOEInstance();
        JSONObject distributor_array = distdb.SelectForUpload();
        if (distributor_array != null) {
            operator.PushToServer(distributor_array, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult oResult) throws Exception {
                    JSONArray dist_array = oResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < dist_array.length(); i++) {
                        JSONObject dist = dist_array.getJSONObject(i);
                        if (dist.getInt("old_id") < 0) {
                            UpdateDistributorDependencies(context, dist.getInt("old_id"), dist.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
        }
        // With role_it_admin every supplier partner is pulled, and the territory and product steps
        // below do not run.
        if (ModulesConfig.IsInstalled("role_it_admin", context)) {
            ODomain domain = new ODomain();
            domain.add("supplier", "=", true);
            operator.PullFromServer(domain);
        } else {
            // Otherwise up to three domains are combined with the "mor" operator, so a record
            // matching any one of them is pulled.
            ODomain domain = new ODomain();
            List<Object> domains = new ArrayList<>();
            if (ModulesConfig.IsInstalled("feature_fetch_users_distributor", context)) {
                // Suppliers whose id is among the user partner ids from ResUsersDB; added only
                // when feature_fetch_users_distributor is installed.
                ODomain supp_domain_1 = new ODomain();
                supp_domain_1.add("supplier", "=", true);
                supp_domain_1.add("id", "in", new ResUsersDB(context).getPartnerIDs(context));
                domains.add(supp_domain_1);
            }

            // Suppliers whose user_id is in the member list. This one is always added, so domains
            // is never empty at the check below.
            ODomain supp_domain_2 = new ODomain();
            supp_domain_2.add("supplier", "=", true);
            supp_domain_2.add("user_id", "in", new ResUsersDB(context).getMembersList());
            domains.add(supp_domain_2);

            ODomain supp_domain_3 = new ODomain();
            List<Object> retailer_ids = new ArrayList<>();
            // Beat plan rows whose partner_type is "supplier", in any letter case, name a
            // distributor in retailer_id. Those ids are pulled if active, without the supplier
            // filter.
            for (OEDataRow beat_retailer : new BeatPlanRetailerDB(context).select()) {
                if (beat_retailer.hasField("partner_type") && beat_retailer.getString("partner_type").equalsIgnoreCase("supplier")) {
                    retailer_ids.add(beat_retailer.getM2ORecord("retailer_id").getID());
                }
            }
            // The third domain is added only when at least one beat-plan supplier was found.
            if (retailer_ids.size() > 0) {
                supp_domain_3.add("active", "=", true);
                supp_domain_3.add("id", "in", retailer_ids);
                domains.add(supp_domain_3);
            }
            if (domains.size() > 0) domain.add("", "mor", domains);
            else domain = supp_domain_2;
            distdb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult oResult) throws Exception {
                    // After the pull, the ids of the received distributors are sent to
                    // fetchDistributorTerritories. The territory_id values in its "success" array
                    // are then pulled into ResTerritoryDB. A missing or failed response leaves
                    // terr_result empty and skips that pull.
                    JSONArray dist_result = oResult.getSyncRecordsJSONArray();
                    if (dist_result.length() > 0) {
                        List<Object> distIds = new ArrayList<>();
                        for (int i = 0; i < dist_result.length(); i++) {
                            distIds.add(dist_result.getJSONObject(i).getInt("id"));
                        }
                        JSONObject params = new JSONObject();
                        params.put("distributor_ids", distIds);
                        ResTerritoryDB terrDB = new ResTerritoryDB(context);
                        OdooSyncResponse terr_response = terrDB.callMethod("fetchDistributorTerritories", params, new OdooSyncResponse());
                        JSONArray terr_result = new JSONArray();
                        if (terr_response != null && terr_response.get() != null && terr_response.get().result != null
                                && terr_response.get().result.has("success")) {
                            terr_result = terr_response.get().result.getJSONArray("success");
                        }
                        if (terr_result.length() > 0) {
                            List<Object> territory_ids = new ArrayList<>();
                            for (int i = 0; i < terr_result.length(); i++) {
                                territory_ids.add(terr_result.getJSONObject(i).getInt("territory_id"));
                            }
                            ODomain dom = new ODomain();
                            dom.add("id", "in", territory_ids);
                            terrDB.getOEInstance().PullFromServer(dom, false);
                        }
                    }
                    return true;
                }
            });
            // no_product_sync is unboxed here; true skips ProductsDB.PerformFullSync.
            if (!no_product_sync) {
                ProductsDB.PerformFullSync(context, true);
            }
        }
        return "Distributor Sync Complete";
    }

    /**
     * Pulls again every locally synced distributor that the server reports as active. It then
     * deletes local rows flagged inactive, together with their DistributorRetailerRelDB rows.
     */
    public static void RefreshDistributors(final Context context) throws Exception {
        DistributorDB distributorDB = new DistributorDB(context);
        ODomain domain = new ODomain();
        domain.add("id", "in", distributorDB.getSyncedIds());
        domain.add("active", "=", true);
        distributorDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult oResult) throws Exception {
                return true;
            }
        });
        // find inactive distributors...
        List<OEDataRow> invalidRows = new DistributorDB(context).selectRaw("active = 'false'");
        // Matches rows whose active column holds the text 'false', read through a new instance
        // after the pull; rows without an id field are skipped below.
        List<Object> invalidIds = new ArrayList<>();
        for (OEDataRow dist : invalidRows) {
            if (dist.hasField("id")) {
                invalidIds.add(dist.getInt("id"));
            }
        }
        // Both deletes use one id list built from List.toString with the brackets removed. For
        // example, [4, 9] gives "id in (4, 9)" for distributors and "supplier_id in (4, 9)" for
        // relation rows. The size check avoids an empty "in ()".
        if (invalidIds.size() > 0) {
            // remove distributor records
            distributorDB.RemoveDataRaw("id in (" + invalidIds.toString().replace("[", "").replace("]", "") + ")");
            // remove rel records
            DistributorRetailerRelDB distributorRelDB = new DistributorRetailerRelDB(context);
            distributorRelDB.RemoveDataRaw("supplier_id in (" + invalidIds.toString().replace("[", "").replace("]", "") + ")");
        }

    }

    /**
     * Names the columns that hold a distributor's coordinates.
     */
    @Override
    public String getLatitudeKey() {
        return "partner_latitude";
    }

    @Override
    public String getLongitudeKey() {
        return "partner_longitude";
    }

    /**
     * Shows a distributor's picture in an ImageView, trying in order the stored image_local_path
     * file, a "<image_path>.png" file in the app's external "salesdiary" directory, and a
     * background fetch. A missing image_local_path file shows ic_product_placeholder. No
     * image_path, a failed fetch or any exception shows retailer_bg.
     */
    public static void DisplayImage(final Context context, final ImageView image, OEDataRow distributor) {
        try {
            final DistributorDB distributorDB = new DistributorDB(context);
            final String finalImagepath = distributor.getString("image_path");
            // Tags the view with this distributor's image_path, using the placeholder resource id
            // as the key. The fetch callback compares this tag later, so a view reused for another
            // distributor in the meantime keeps its new picture.
            image.setTag(R.drawable.ic_product_placeholder, finalImagepath);
            // A row that already has image_local_path never falls back to image_path or a fetch,
            // even when that file is missing.
            if (distributor.hasField("image_local_path")) {
                File imagepath = new File(context.getExternalFilesDir("salesdiary") + "/"
                        + distributor.getString("image_local_path"));
                if (imagepath.exists()) {
                    Bitmap bit = BitmapFactory.decodeFile(imagepath
                            .getAbsolutePath());
                    image.setImageBitmap(bit);
                } else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else {
                if (distributor.hasField("image_path")) {
                    final String image_name = distributor.getString("image_path") + ".png";
                    String image_path = context.getExternalFilesDir("salesdiary") + "/" + image_name;
                    File imagepath = new File(image_path);
                    if (imagepath.exists()) {
                        // Storing image_local_path lets later calls for this row take the first
                        // branch directly.
                        OEValues dist = new OEValues();
                        dist.put("image_local_path", image_name);
                        distributorDB.update(dist, distributor.getInt("id"), null);
                        Bitmap bit = BitmapFactory.decodeFile(imagepath
                                .getAbsolutePath());
                        image.setImageBitmap(bit);
                    } else {
                        final OEDataRow finalDistributor = distributor;
                        // The first callable downloads through FileHelper.fetchImage. The second
                        // reads the row again so it sees image_local_path if the fetch set it,
                        // since finalDistributor holds the values from before the fetch.
                        BaseFragment.PerformBackGroundTask(context, "Fetching Distributor Image",
                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        FileHelper.fetchImage(context, distributorDB, finalDistributor);
                                        return null;
                                    }
                                },
                                new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        OEDataRow row = distributorDB.select(finalDistributor.getInt("id"));
                                        if (row.hasField("image_local_path")) {
                                            File imagepath = new File(context.getExternalFilesDir("salesdiary") + "/"
                                                    + row.getString("image_local_path"));
                                            if (imagepath.exists()) {
                                                // Decodes the file only if the view still carries
                                                // the image_path captured at the start.
                                                if (finalImagepath.equalsIgnoreCase((String) image.getTag(R.drawable.ic_product_placeholder))) {
                                                    Bitmap bit = BitmapFactory.decodeFile(imagepath.getAbsolutePath());
                                                    image.setImageBitmap(bit);
                                                }
                                            } else {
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
                    image.setImageResource(R.drawable.retailer_bg);
                }
            }
        } catch (Exception e) {
            image.setImageResource(R.drawable.retailer_bg);
        }
    }
}
