/*
 * Keeps the local territory_product table in step with the server. It pushes local changes, then
 * pulls territory–product links for whole territories, whole distributors or one
 * distributor–territory pair, and rewrites them locally with batched raw inserts. Territory and
 * distributor downloads first upload pending orders, primary orders and stock, and stop with an
 * exception while stock still points at unsynced order lines. Each pull's callback deletes the old
 * local rows for the same scope only when the server returned records, then inserts the new ones
 * through HandleProductsArray. Feature flags read from ModulesConfig decide which steps run.
 */
package com.renroza.salesdiary.Regions;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.tax.TaxMasterDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Territory product database class
 */
public class TerritoryProductDB extends OEDatabase {


    public TerritoryProductDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "territory_product";
    }

    @Override
    public String getModelName() {
        return "territory.products";
    }


    @Override
    public boolean IsMaster() {
        return true;
    }

    /**
     * Pushes locally changed rows, then downloads products for every territory of the current
     * user. If getOEInstance returns null, nothing happens. A failed push skips the download,
     * because both calls share one try, and the exception is only printed.
     */
    public static void PerformSyncData(Context context) throws Exception {
        TerritoryProductDB productDb = new TerritoryProductDB(context);

        OEHelper oe = productDb.getOEInstance();
        if (oe != null) {
            try {
                oe.PushToServer(productDb.SelectForUpload(false));
                // With feature_too_many_products installed, this bulk download across all of the
                // user's territories is skipped.
                if(!ModulesConfig.IsInstalled("feature_too_many_products",context)){
                    DownloadTerritoryProducts(context,new ResUsersDB(context).GetUserTerritoryIds(OEUser.current(context).getUserId()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the download by which ids are set. With dist_id 0 it fetches by territory: tty_id=5
     * calls DownloadTerritoryProducts with [5], and tty_id≤0 does nothing. With tty_id 0 it
     * fetches by distributor: dist_id=3 calls DownloadDistributorTerritoryProducts with [3]. With
     * both ids set, it fetches the active rows of that exact pair, narrowed to the products of
     * group_ids when any are given.
     */
    public static void DownloadDistributorBusinessGroupProducts(Context mContext, final int tty_id, final int dist_id, final List<Object> group_ids) throws Exception {
        List<Object> product_ids = new ArrayList<>();

        // Fetch by Territory
        if (dist_id == 0) {
            if (tty_id > 0) {
                List<Object> territory_ids = new ArrayList<>();
                territory_ids.add(tty_id);
                DownloadTerritoryProducts(mContext, territory_ids);
            }
            return;
        }

        // fetch by Distributor
        if (tty_id == 0) {
            List<Object> distributor_ids = new ArrayList<>();
            distributor_ids.add(dist_id);
            DownloadDistributorTerritoryProducts(mContext, distributor_ids);
            return;
        }

        final ODomain domain = new ODomain();

        domain.add("distributor_id", "=", dist_id);
        domain.add("territory_id", "=", tty_id);
        domain.add("active", "=", true);

        if (group_ids != null && group_ids.size() > 0) {
            // List.toString gives "[4, 7]"; stripping the brackets leaves "4, 7" for a local SQL
            // IN clause over numeric group ids.
            String joinQry = "group_id in (" + group_ids.toString().replace("[", "").replace("]", "") + ")";
            ProductsDB prdDb = new ProductsDB(mContext);
            List<OEDataRow> group_product_list = prdDb.selectRaw(joinQry);
            // When no local product belongs to the groups, nothing is fetched and no local rows
            // are removed.
            if (group_product_list.size() <= 0) {
                return;
            }

            product_ids = OEDatabase.getSyncedIds(group_product_list);
            // Limits the server query to the server ids of the matching local products.
            domain.add("product_id", "in", product_ids);
        } else {
            // Without a group filter, the server query only requires that product_id is set.
            domain.add("product_id", "!=", null);
        }


        final TerritoryProductDB ttyDB = new TerritoryProductDB(mContext);


        // Effectively final copy, so the anonymous callback below can read the product list.
        final List finalProduct_ids = product_ids;
        ttyDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) {
                try {
                    // Old rows are deleted only when the server sent records, so an empty response
                    // leaves the pair's existing local rows in place.
                    if (result.getSyncRecordsJSONArray().length() > 0) {
                        // remove old records
                        String deleteQry = "distributor_id = " + dist_id + " and territory_id=" + tty_id;

                        if (finalProduct_ids.size() > 0) {
                            // When the pull was narrowed to groups, only those products' rows are
                            // replaced, and the pair's other products stay untouched.
                            deleteQry += " and product_id in (" + finalProduct_ids.toString().replace("[", "").replace("]", "") + ")";
                        }
                        ttyDB.RemoveDataRaw(deleteQry);
                        HandleProductsArray(result.getSyncRecordsJSONArray(), mContext);


                        // fetch data for distributor or territory
                        ResTerritoryDB.DownloadTerritoriesforDistributor(mContext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }


    /**
     * Fetch territory products for the given distributors, filtered by the user's
     * business groups when that feature is installed, then download their stocks.
     *
     * @throws Exception
     */
    public static void DownloadDistributorTerritoryProducts(Context mContext, List<Object> distributor_ids) throws Exception {
        // The whole method does nothing unless module_territory_product is installed.
        if (ModulesConfig.IsInstalled("module_territory_product", mContext)) {
            // Uploads orders and stock before pulling. If UploadStock throws because stock rows
            // still reference unsynced order lines, the download never starts.
            UploadStockDependents(mContext);

            final TerritoryProductDB territoryproductsdb = new TerritoryProductDB(mContext);

            List prod_group = null;

            if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
                prod_group = OEUser.current(mContext).getBusinessGroupList();
            }

            // Runs one server pull per distributor. Each callback captures its own distributorId
            // for the delete.
            for (final Object distributorId : distributor_ids) {

                final ODomain domain = new ODomain();

                domain.add("distributor_id", "=", distributorId);

                if (prod_group != null && prod_group.size() > 0) {
                    String joinQry = "group_id in (" + prod_group.toString().replace("[", "").replace("]", "") + ")";
                    ProductsDB prdDb = new ProductsDB(mContext);
                    List<OEDataRow> group_product_list = prdDb.selectRaw(joinQry);
                    if (group_product_list.size() <= 0) {
                        // Returns from the whole method, so the remaining distributors and the
                        // stock download below are skipped too.
                        return;
                    }
                    List<Object> product_ids = OEDatabase.getSyncedIds(group_product_list);
                    domain.add("product_id", "in", product_ids);
                } else {
                    domain.add("product_id", "!=", null);
                }
                domain.add("active", "=", true);
                territoryproductsdb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        try {
                            if (result.getSyncRecordsJSONArray().length() > 0) {
                                // remove old records
                                territoryproductsdb.RemoveDataRaw("distributor_id = " + distributorId);

                                HandleProductsArray(result.getSyncRecordsJSONArray(), mContext);
                                // fetch data for distributor or territory
                                ResTerritoryDB.DownloadTerritoriesforDistributor(mContext);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });

            }

            /* download stocks*/
            if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                List<Object> user_ids = new ArrayList<>();
                // For van sales, stock is fetched for the user's partner id when it is positive.
                // Otherwise it is fetched for the given distributors.
                if (OEUser.current(mContext).getPartnerId() > 0) {
                    user_ids.add(OEUser.current(mContext).getPartnerId());
                    DownloadDistributorStocks(mContext, user_ids);
                } else {
                    DownloadDistributorStocks(mContext, distributor_ids);
                }
            } else {
                DownloadDistributorStocks(mContext, distributor_ids);
            }
        }
    }

    /**
     * Fetch territory products for the given territories from server
     *
     * @param user_territory_ids list of territory ids; when empty, the user's own territories may be used
     * @throws Exception
     */
    public static void DownloadTerritoryProducts(Context mContext, List<Object> user_territory_ids) throws Exception {

        // Nothing runs unless module_territory_product is installed.
        if (ModulesConfig.IsInstalled("module_territory_product", mContext)) {

            List<Object> territory_ids = user_territory_ids;

            // Only when feature_fetch_users_distributor is installed does a null or empty list
            // fall back to the territories from getMyTerritoryIDs. Otherwise the list is used as
            // given.
            if (ModulesConfig.IsInstalled("feature_fetch_users_distributor", mContext)) {
                if (user_territory_ids == null || user_territory_ids.size() == 0) {
                    final ResTerritoryDB restDB = new ResTerritoryDB(mContext);
                    territory_ids = restDB.getMyTerritoryIDs();
                }
            }

            // With no territories, nothing is uploaded or downloaded.
            if (territory_ids.size() > 0) {

                // Uploads orders and stock first. An exception here stops all of the downloads
                // below.
                UploadStockDependents(mContext);

                List prod_group = null;

                if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
                    prod_group = OEUser.current(mContext).getBusinessGroupList();
                }

                for (final Object territoryId : territory_ids) {
                    // A new DB object per territory, so each asynchronous callback holds its own
                    // instance and territoryId.
                    final TerritoryProductDB territoryproductsdb = new TerritoryProductDB(mContext);
                    ODomain domain = new ODomain();
                    domain.add("territory_id", "=", territoryId);

                    if (prod_group != null && prod_group.size() > 0) {
                        String joinQry = "group_id in (" + prod_group.toString().replace("[", "").replace("]", "") + ")";
                        ProductsDB prdDb = new ProductsDB(mContext);
                        List<OEDataRow> group_product_list = prdDb.selectRaw(joinQry);
                        if (group_product_list.size() <= 0) {
                            // Returns from the whole method, skipping the territory, distributor
                            // and stock downloads below as well.
                            return;
                        }
                        List<Object> product_ids = OEDatabase.getSyncedIds(group_product_list);
                        domain.add("product_id", "in", product_ids);
                    } else {
                        domain.add("product_id", "!=", null);
                    }

                    domain.add("active", "=", true);

                    territoryproductsdb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            // This callback has no try/catch, so insert errors surface through its
                            // throws clause, unlike the other two download methods.
                            if (result.getSyncRecordsJSONArray().length() > 0) {
                                // remove old records
                                territoryproductsdb.RemoveDataRaw("territory_id = " + territoryId);

                                HandleProductsArray(result.getSyncRecordsJSONArray(), mContext);

                            }
                            return false;
                        }
                    });
                }

                // After the product pulls, the territory records themselves are fetched by id.
                ODomain domain = new ODomain();
                domain.add("id", "in", territory_ids);

                new ResTerritoryDB(mContext).getOEInstance().PullFromServer(domain);

                // Distributors are taken from all local territory_product rows, not only these
                // territories.
                DownloadDistributors(mContext);
                // Fetch and Load Current Stock
                DownloadTerritoryStocks(mContext, territory_ids);
            }
        }


    }

    /**
     * Only with feature_product_variants installed, sets territory_variant_count on each row to
     * the number of product_product rows sharing its product's template. For example, a product
     * whose template has 3 variants gets 3. A row whose product is missing locally gets null. A
     * territory_id above 0 limits both the update and the subquery to that territory, while 0 or
     * less updates every row. Errors are printed and swallowed.
     */
    public static void updateVariantsCount(Context mContext, int territory_id) {
        try {
            if (ModulesConfig.IsInstalled("feature_product_variants", mContext)) {
                String WHR = "";
                String JWHR = "";
                if (territory_id > 0) {
                    JWHR = " and tp.territory_id= " + territory_id + " ";
                    WHR = " where  territory_id= " + territory_id + " ";

                }
                // Correlated subquery: the inner tp row is matched to the outer row by id and
                // product_id, joined to its product, then to a per-template variant count.
                String QRY = "UPDATE territory_product  SET territory_variant_count = (  Select A.variant as territory_variant_count from territory_product tp  left join product_product pp ON pp.id = tp.product_id LEFT JOIN ( select product_tmpl_id,count(id) as variant from product_product  group by product_tmpl_id ) A ON A.product_tmpl_id = pp.product_tmpl_id where (territory_product.id = tp.id) AND (territory_product.product_id = tp.product_id) " + JWHR + " ) " + WHR;
                ProductsDB db = new ProductsDB(mContext);
                db.ExecuteQuery(QRY);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Download Distributor information
     */
    private static void DownloadDistributors(Context mContext) {
        try {
            final DistributorDB db = new DistributorDB(mContext);
            final OEHelper op = db.getOEInstance();
            ArrayList<Integer> dist_ids = new ArrayList<Integer>();
            // Collects distinct distributor ids from the local table. Cursor.getInt reads a null
            // distributor_id as 0.
            Cursor cursor = db.RawQuery("Select distinct distributor_id from territory_product");
            if (cursor.moveToFirst()) {
                do {
                    dist_ids.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

            // Pulls distributor records only when at least one id was found.
            if (dist_ids.size() > 0) {
                ODomain d = new ODomain();
                d.add("id", "in", dist_ids);
                op.PullFromServer(d);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Upload stock records that are not linked to unsynced order lines */
    public static void UploadStock(Context mContext) throws Exception {

        final TerritoryProductStockDB tpDB = new TerritoryProductStockDB(mContext);


        // A negative order_line_id marks stock tied to an order line not yet on the server. Any
        // such row aborts the upload with an exception.
        List<OEDataRow> rows = tpDB.selectRaw("order_line_id < 0");
        if (rows.size() > 0) {
            throw new Exception("Un synced Orders Available");
        }
        // Uploads stock with no order line or with a positive (server) one. The single "?" is
        // bound to "0".
        tpDB.getOEInstance().PushToServer(tpDB.SelectForUpload(null, "order_line_id is null or order_line_id > ?", new String[]{"0"}, null, null, null, 0, false, true, false));
        // Then re-sends synced rows that carry an error status. Its true/false result is ignored
        // here.
        UploadErrorStocks(mContext);
    }

    /**
     * Orders and primary orders go before stock, since UploadStock throws while any stock row
     * still has a negative order_line_id.
     */
    public static void UploadStockDependents(Context mContext) throws Exception {
        OrdersService.UploadOrders(mContext);
        PrimaryOrdersService.UploadOrders(mContext);
        UploadStock(mContext);
    }

    public static void DownloadTerritoryStocks(Context mContext, List<Object> territory_ids) throws Exception {
        TerritoryProductStockDB tpDb = new TerritoryProductStockDB(mContext);

        // Fetch recent territory stock from Server
        ODomain d = new ODomain();

        Calendar cal = Calendar.getInstance();
        // The server filter is stock_date strictly after today minus 8 days. For example, on the
        // 20th it fetches stock dated the 13th or later, formatted with OEDate.androidDayFormat.
        cal.add(Calendar.DATE, -8);

        d.add("stock_date", ">", new SimpleDateFormat(OEDate.androidDayFormat).format(cal.getTime()));
        d.add("territory_id", "in", territory_ids);

        tpDb.getOEInstance().PullFromServer(d, false);

        int DAYS = 7;
        // remove old local stock data
        tpDb.RemoveOldData(DAYS, "stock_date");
    }

    /**
     * Same 8-day server window as DownloadTerritoryStocks but filtered by distributor, and no
     * local pruning follows.
     */
    public static void DownloadDistributorStocks(Context mContext, List<Object> distributor_ids) throws Exception {
        TerritoryProductStockDB tpDb = new TerritoryProductStockDB(mContext);

        // Fetch recent distributor stock from Server
        ODomain d = new ODomain();

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -8);

        d.add("stock_date", ">", new SimpleDateFormat(OEDate.androidDayFormat).format(cal.getTime()));
        d.add("distributor_id", "in", distributor_ids);

        tpDb.getOEInstance().PullFromServer(d, false);
    }

    /**
     * Selects stock rows already marked SYNCED whose error_status is non-empty and whose order
     * line is absent or positive, then pushes them. Returns false on any exception and true
     * otherwise.
     */
    public static boolean UploadErrorStocks(Context mContext) throws Exception {
        final TerritoryProductStockDB tpStockDb = new TerritoryProductStockDB(mContext);

        try {
            JSONObject files = tpStockDb.SelectErrorUpload(true, false, true,
                    " (order_line_id is null or order_line_id > 0) and sync_status=? and error_status!=''",
                    new String[]{OEDatabase.SYNC_STATUS.SYNCED.ordinal() + ""});


            tpStockDb.getOEInstance().PushToServer(files);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Process TerritoryProducts json array
     *
     * @param array   TerritoryProducts array
     * @param mContext  object of getActivity()
     * @throws Exception
     */
    private static void HandleProductsArray(JSONArray array, Context mContext) throws Exception {
        JSONObject jobj;

        TerritoryProductDB territoryproductsdb = new TerritoryProductDB(mContext);
        // Rows are written as multi-row INSERTs of up to 500 tuples each. All statements share one
        // transaction, so an exception before setTransactionSuccessful rolls back every batch of
        // this call.
        int batchSize = 500;
        int insertCount = 0;

        if (array.length() > 0) {
            // Accumulates "(v1,...,v15), " tuples until a batch is flushed.
            String qry = "";
            SQLiteDatabase db = territoryproductsdb.sqlHelper.getWritableDatabase();
            db.beginTransaction();
            try {

            int k = 0;
            // A do/while is valid here because the array is known to be non-empty.
            do {
                jobj = array.getJSONObject(k);
                qry += "(";
                qry += jobj.getInt("id") + ",";
                qry += jobj.getInt("territory_id") + ",";
                qry += jobj.getInt("product_id") + ",";
                qry += jobj.getInt("distributor_id") + ",";

                // Server nulls arrive as the string "null" from getString, and priority may also
                // arrive as "false". Both become SQL null.
                if (!jobj.getString("sequence").equalsIgnoreCase("null")) {
                    qry += jobj.getInt("sequence") + ",";
                } else {
                    qry += "null,";
                }

                if (!jobj.getString("priority").equalsIgnoreCase("null") && !jobj.getString("priority").equalsIgnoreCase("false")) {
                    qry += jobj.getInt("priority") + ",";
                } else {
                    qry += "null,";
                }

                if (jobj.has("taxmaster_id") && !jobj.getString("taxmaster_id").equalsIgnoreCase("null")) {
                    qry += jobj.getInt("taxmaster_id") + ",";
                } else {
                    qry += "null,";
                }
                if (jobj.has("active") && !jobj.getString("active").equalsIgnoreCase("null")) {
                    // active is stored as quoted text, 'true' or 'false'.
                    qry += "'" + jobj.getBoolean("active") + "',";
                } else {
                    qry += "null,";
                }
                if (jobj.has("mrp") && !jobj.getString("mrp").equalsIgnoreCase("null")) {
                    qry += jobj.getDouble("mrp") + ",";
                } else {
                    qry += "null,";
                }
                if (jobj.has("price") && !jobj.getString("price").equalsIgnoreCase("null")) {
                    qry += jobj.getDouble("price") + ",";
                } else {
                    qry += "null,";
                }
                if (jobj.has("purchase_price") && !jobj.getString("purchase_price").equalsIgnoreCase("null")) {
                    qry += jobj.getDouble("purchase_price") + ",";
                } else {
                    qry += "null,";
                }

                if (jobj.has("ptd") && !jobj.getString("ptd").equalsIgnoreCase("null")) {
                    qry += jobj.getDouble("ptd") + ",";
                } else {
                    qry += "null,";
                }
                if (jobj.has("total_quantity") && !jobj.getString("total_quantity").equalsIgnoreCase("null")) {
                    // A missing total_quantity becomes 0 rather than null.
                    qry += jobj.getInt("total_quantity") + ",";
                } else {
                    qry += "0,";
                }

                if (jobj.has("last_stock_check") && !jobj.getString("last_stock_check").equalsIgnoreCase("null")) {
                    // The timestamp is inserted as an escaped SQL string literal.
                    qry += DatabaseUtils.sqlEscapeString(jobj.getString("last_stock_check")) + ",";
                } else {
                    qry += "null,";
                }


                // Every inserted row is marked SYNCED, since it came from the server.
                qry += OEDatabase.SYNC_STATUS.SYNCED.ordinal() + ")";

                insertCount += 1;
                qry += ", ";
                k++;

                // Flushes when 500 tuples are pending or the last element is done. For example,
                // 1200 records give statements of 500, 500 and 200 rows.
                if (insertCount >= batchSize || array.length() == k) {
                    // Drops the trailing ", " left by the last tuple.
                    qry = qry.substring(0, qry.length() - 2) + ";";
                    // This column order must match the order in which the tuple values are
                    // appended above.
                    qry = " Insert into territory_product  ( id,territory_id,product_id,distributor_id,sequence,priority,taxmaster_id,active,mrp,price,purchase_price,ptd,total_quantity,last_stock_check,sync_status) VALUES " + qry;
                    db.execSQL(qry);
                    insertCount = 0;
                    qry = "";
                }
            } while (array.length() > k);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Wipe out existing products data.
     *
     * @throws Exception
     */
    public static void RemoveAllProducts(Context mContext) throws Exception {
        // Clears territory products, products and product templates locally.
        TerritoryProductDB productDB = new TerritoryProductDB(mContext);
        productDB.delete();

        ProductsDB prodDB = new ProductsDB(mContext);
        prodDB.delete();

        ProductTemplateDB prodtemDB = new ProductTemplateDB(mContext);
        prodtemDB.delete();
    }


    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The many-to-one columns link to the territory, tax master, product and distributor
        // tables. HandleProductsArray writes these columns by name in raw SQL, so a rename here
        // needs its insert column list changed too.
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext))));
        cols.add(new OEColumn("taxmaster_id", "Taxmaster ID", BaseFields.manyToOne(new TaxMasterDB(mContext))));
        cols.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext)), 512));
        cols.add(new OEColumn("distributor_id", "Distributor", BaseFields.manyToOne(new DistributorDB(mContext))));
        cols.add(new OEColumn("mrp", "Territory MRP", BaseFields.numeric()));
        cols.add(new OEColumn("price", "Territory Price", BaseFields.numeric()));
        cols.add(new OEColumn("purchase_price", "Purchase Price", BaseFields.numeric()));
        cols.add(new OEColumn("ptd", "Territory Distributor Price", BaseFields.numeric()));
        cols.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
        cols.add(new OEColumn("priority", "Priority", BaseFields.integer(0)));
        cols.add(new OEColumn("active", "Active", BaseFields.bool(true), 2));
        cols.add(new OEColumn("total_quantity", "total stock quantity", BaseFields.integer(), 64));
        cols.add(new OEColumn("last_stock_check", "last_stock_check", BaseFields.datetime(), 64));
        cols.add(new OEColumn("ordered_stock", "last_stock_check", BaseFields.integer(), 1));

        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        return "territory_id";
    }


}
