/*
 * Keeps a local SQLite table of products in step with the server and runs product-related screen
 * helpers on top of it. The sync methods pick a server filter (an ODomain) from installed modules
 * and pass it to PerformProductDownload, whose callback deletes the matching local rows and writes
 * the returned records inside one transaction. Product and template downloads then run in a fixed
 * order. After a sync, the static Update methods fill computed columns such as focus targets and
 * stock figures with UPDATE statements over other local tables. DisplayImage resolves or downloads
 * a product picture, and the favorite popups edit combo rows through refreshProductsList, which
 * binds each row's widgets back into an OEDataRow held in a shared list.
 */
package com.renroza.salesdiary.products;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renroza.salesdiary.ProductCatelog.ProductCatelogDB;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.ProgressCallback;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local model for the product_product table. It describes its columns to OEDatabase through
 * getModelColumns and carries the static sync, computed-column and popup helpers used elsewhere in
 * the program.
 */
public class ProductsDB extends OEDatabase {
    /**
     * Kept so getModelColumns can build the related model objects (category, brand, UOM and
     * others) with the same context this instance was created with.
     */
    Context mContext;
    /**
     * The parent constructor receives the context first. Any exception it throws reaches the
     * caller, which is why every static helper that builds a ProductsDB declares or catches
     * Exception.
     */
    public ProductsDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    /**
     * Chooses one of three product sync strategies from installed modules. With
     * feature_too_many_products or business groups, products are re-downloaded in full (per group
     * when the user has groups), then templates and, optionally, variants. With role_it_admin,
     * full sync, product create, or no territory module, only rows changed since the last update
     * time are pulled. Otherwise every product already stored locally is re-fetched by id. The
     * templates of the stored products are downloaded in every case.
     */
    public static void PerformSyncData(Context mContext, ProgressCallback progress) throws Exception {
        // One instance is shared by every download below, so each PerformProductDownload call in
        // this method deletes and writes through the same helper and table name.
        final ProductsDB products = new ProductsDB(mContext);
        // Read once and reused twice: it helps pick the first branch, and it decides whether that
        // branch downloads group by group.
        boolean business_group_enable = ModulesConfig.IsInstalled("feature_business_groups", mContext);
        if (ModulesConfig.IsInstalled("feature_too_many_products", mContext) || business_group_enable) {
            final List<Integer> business_groups = OEUser.current(mContext).getBusinessGroupList();
            // The per-group loop spreads 5 progress points across the groups, starting at 20. With
            // groups [3, 7], progress_incr is 2.5, so the callback gets "product groups 1/2" with
            // "20.0" and then "product groups 2/2" with "22.5"; the value is a float turned into
            // text.
            if (business_group_enable && business_groups != null && business_groups.size() > 0) {
                float progress_incr = 5f/business_groups.size();
                float current_progress = 20;
                int pending = 0;
                // Each pass builds its own domain with an equality group filter.
                // PerformProductDownload then adds no group filter of its own, and its callback
                // deletes only that one group before writing the group's records.
                for (int id: business_groups) {
                    pending ++;
                    if (progress != null) {
                        progress.ProgressCallback("product groups "+pending+"/"+business_groups.size(),""+current_progress);
                    }
                    ODomain domain = new ODomain();
                    domain.add("group_id", "=", id);
                    // Downloads run one after another on the calling thread. The progress value
                    // for the next group is added only after this call returns.
                    PerformProductDownload(domain, products, mContext);
                    current_progress += progress_incr;
                }
                //remove non assigned product groups.
                products.RemoveDataRaw("group_id not in (" + business_groups.toString().replace("[","").replace("]","") +")");
            }
            else {
                // An empty domain. If business groups are installed and the user has some,
                // PerformProductDownload adds a "group_id in" filter to it. Otherwise the pull is
                // unfiltered, and the callback clears the whole table before writing, but only
                // when records come back.
                PerformProductDownload(new ODomain(), products, mContext);
            }
            if (progress != null) {
                // The progress values here are fixed text percentages, so the family and variant
                // steps report 26 and 27 no matter how many groups were processed.
                progress.ProgressCallback("product family","26");
            }
            // Templates are pulled after the product rows, so the product rows they are read
            // against are already stored.
            ProductTemplateDB.DownloadTemplatesInBatch(mContext);
            // Variant attribute values are synced only when the variant feature is installed. The
            // same check guards the same call in the incremental branch and in
            // DownloadProductsInBatch.
            if (ModulesConfig.IsInstalled("feature_product_variants", mContext)) {
                if (progress != null) {
                    progress.ProgressCallback("product variants","27");
                }
                ProductAttributeValuesDB.PerformSyncData(mContext);
            }
        }
        else if (ModulesConfig.IsInstalled("role_it_admin",mContext) || ModulesConfig.IsInstalled("feature_product_fullsync",mContext) || ModulesConfig.IsInstalled("feature_product_create",mContext) || !ModulesConfig.IsInstalled("module_territory_product",mContext)) {
            // This branch runs only when business groups are not enabled, so no group filter is
            // added. The callback replaces the changed records.
            String sync_date = products.getLastUpdatedTime();
            // The filter holds neither an id nor a group_id, and feature_too_many_products is not
            // installed here, so the callback deletes nothing in bulk. Local rows the server did
            // not return stay as they are.
            ODomain domain = new ODomain();
            // The stored last-update time is sent as a write_date lower bound, so only records
            // changed after it are returned.
            domain.add("write_date",">",sync_date);
            PerformProductDownload(domain, products, mContext);
            ProductTemplateDB.DownloadTemplatesInBatch(mContext);
            if (ModulesConfig.IsInstalled("feature_product_variants", mContext)) {
                ProductAttributeValuesDB.PerformSyncData(mContext);
            }
        }
        else {
            // The remaining case refreshes by id only the products already stored locally, so this
            // branch adds no new product ids.
            ReDownloadProductsInBatch(mContext);
            ProductTemplateDB.DownloadTemplatesInBatch(mContext);
        }
    }

    /**
     * Reads every distinct stored product id and re-pulls them in chunks of 150 ids. For 320
     * stored ids that is three downloads of 150, 150 and 20 ids. When at least one record comes
     * back for a chunk, the callback first deletes every id in that chunk, so ids the server no
     * longer returns are dropped locally. When a chunk returns nothing, nothing in it is deleted.
     */
    public static void ReDownloadProductsInBatch(Context mContext) throws Exception {
        ProductsDB products =  new ProductsDB(mContext);
        List<Object> batch_products = new ArrayList<Object>();
        Cursor territory_products_cursor = products.RawQuery("Select distinct id from product_product");
        try {
        if (territory_products_cursor.moveToFirst()) {
            do {
                batch_products.add(territory_products_cursor.getInt(0));
                // At 150 ids the chunk is sent at once and a fresh list starts the next chunk, so
                // no single "id in" filter holds more than 150 values.
                if (batch_products.size() >= 150) {
                    ODomain dom = new ODomain();
                    dom.add("id","in",batch_products);
                    PerformProductDownload(dom,products,mContext);
                    batch_products =  new ArrayList<Object>();
                }
            }
            while (territory_products_cursor.moveToNext());
        }
        // Sends the final partial chunk. With an empty table the cursor has no rows, nothing is
        // downloaded, and the method returns after closing the cursor.
        if (batch_products.size() > 0) {
            ODomain dom = new ODomain();
            dom.add("id","in",batch_products);
            PerformProductDownload(dom,products,mContext);
        }
        } finally {
        // Closed after all chunks are downloaded or a download fails, because the loop reads ids
        // from this cursor between downloads.
        territory_products_cursor.close();
        }
    }

    /**
     * Fetches products that territory rows refer to but that are missing from product_product, in
     * chunks of 150 ids, then downloads templates and, if enabled, variant values. With business
     * groups installed it returns at once, before the query, so neither products nor templates are
     * pulled here in that mode.
     */
    public static void DownloadProductsInBatch(Context mContext) throws Exception {
        ProductsDB products =  new ProductsDB(mContext);
        List<Object> batch_products = new ArrayList<Object>();
        if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
            return;
        }
        // The subquery leaves out ids already stored. If territory_product refers to products 5, 6
        // and 9 and only 5 is stored, ids 6 and 9 are downloaded.
        Cursor territory_products_cursor = products.RawQuery("Select distinct product_id from territory_product where product_id not in " +
                "(Select id from product_product)");
        try {
        if (territory_products_cursor.moveToFirst()) {
            do {
                batch_products.add(territory_products_cursor.getInt(0));
                // Same chunking as ReDownloadProductsInBatch: a download is sent whenever 150 ids
                // have built up, and any remainder is sent after the loop.
                if (batch_products.size() >= 150) {
                    ODomain dom = new ODomain();
                    dom.add("id","in",batch_products);
                    PerformProductDownload(dom,products,mContext);
                    batch_products =  new ArrayList<Object>();
                }
            }
            while (territory_products_cursor.moveToNext());
        }
        if (batch_products.size() > 0) {
            ODomain dom = new ODomain();
            dom.add("id","in",batch_products);
            PerformProductDownload(dom,products,mContext);
        }
        } finally {
        // The cursor is closed before the template download, because the template step does not
        // read from it.
        territory_products_cursor.close();
        }
        // Templates and variant values are pulled even when no product ids were missing, since the
        // earlier loops may have sent nothing.
        ProductTemplateDB.DownloadTemplatesInBatch(mContext);
        if (ModulesConfig.IsInstalled("feature_product_variants", mContext)) {
            ProductAttributeValuesDB.PerformSyncData(mContext);
        }
    }

    /**
     * Changes the caller's domain in place. With business groups installed and no group filter
     * present, it adds "group_id in" the user's groups. Because the callback reads the same domain
     * object later, that added filter chooses the group delete rule. For example, an empty domain
     * with groups [3, 7] becomes group_id in [3, 7], and the callback deletes "group_id in (3, 7)"
     * before writing.
     */
    public static void PerformProductDownload(final ODomain dom, final ProductsDB products, final Context mContext) throws Exception {
        if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
            // A group filter the caller already set, such as the equality filter from the
            // per-group loop, is kept as it is and nothing is added.
            if (dom.getField("group_id") == null) {
                List<Integer> business_groups = OEUser.current(mContext).getBusinessGroupList();
                if (business_groups != null && business_groups.size() > 0) {
                    dom.add("group_id","in",business_groups);
                }
            }
        }
        products.getOEInstance().PullFromServer(dom, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                // When the result is empty, the whole block is skipped, so no local rows are
                // deleted on an empty reply.
                JSONArray records = result.getSyncRecordsJSONArray();
                if (records.length() > 0) {
                    Log.d("territory_products","Product sync response : "+records.length());
                    // The domain picks the delete rule. An id filter deletes exactly those ids. A
                    // group_id "=" filter deletes that one group. Any other group_id filter
                    // deletes all of the user's current groups. With neither filter, the whole
                    // table is cleared, but only when feature_too_many_products is installed.
                    // Each record then replaces any stored row with its id.
                    JSONObject id = dom.getField("id");
                    if (id == null) {
                        JSONObject group = dom.getField("group_id");
                        if (group != null) {
                            //because we are deleting the complete group.
                            if (group.getString("operator").equalsIgnoreCase("=")) {
                                // The "=" case deletes just the one group that was requested, so a
                                // per-group download leaves the other groups' rows in place.
                                products.RemoveDataRaw("group_id =" + group.getInt("value"));
                            }
                            else {
                                // Any other group operator deletes every group in the user's
                                // current list. The list's text form "[3, 7]" has its brackets
                                // stripped to give "group_id in (3, 7)".
                                products.RemoveDataRaw("group_id in ("+ OEUser.current(mContext).getBusinessGroupList().toString().replace("[","").replace("]","")+")");
                            }
                        }
                        else if (ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                            products.RemoveAllData();
                        }
                    }
                    else {
                        // The id filter's value is a list whose brackets are stripped, so [12, 15]
                        // becomes "id in (12, 15)". This deletes the whole requested set,
                        // including ids that the reply does not contain.
                        products.RemoveDataRaw("id in ("+id.get("value").toString().replace("[","").replace("]","")+")");
                    }
                    // The removals above run before this transaction begins and are not part of
                    // it. Only the record inserts below are committed together.
                    SQLiteDatabase dbVals = products.sqlHelper.getWritableDatabase();
                    dbVals.beginTransaction();
                    try {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        ContentValues vals = new ContentValues();
                        vals.put("id", record.getInt("id"));
                        vals.put("name", record.getString("name"));
                        // Optional fields are written only when the key exists and its text form
                        // is not "null". org.json gives JSON null the text "null", so a JSON null
                        // and the literal text are both skipped, and the column keeps the table
                        // default.
                        if (record.has("categ_id")) if (!record.getString("categ_id").equalsIgnoreCase("null")) {
                            vals.put("categ_id", record.getInt("categ_id"));
                        }
                        if (record.has("brand_id")) if (!record.getString("brand_id").equalsIgnoreCase("null")) {
                            vals.put("brand_id", record.getInt("brand_id"));
                        }
                        if (record.has("group_id"))  if (!record.getString("group_id").equalsIgnoreCase("null")) {
                            vals.put("group_id", record.getInt("group_id"));
                        }
                        if (record.has("lst_price"))  if (!record.getString("lst_price").equalsIgnoreCase("null")) {
                            vals.put("lst_price", record.getDouble("lst_price"));
                        }
                        if (record.has("price_extra"))  if (!record.getString("price_extra").equalsIgnoreCase("null")) {
                            vals.put("price_extra", record.getDouble("price_extra"));
                        }
                        if (record.has("ptd"))  if (!record.getString("ptd").equalsIgnoreCase("null")) {
                            vals.put("ptd", record.getDouble("ptd"));
                        }
                        if (record.has("mrp"))  if (!record.getString("mrp").equalsIgnoreCase("null")) {
                            vals.put("mrp", record.getDouble("mrp"));
                        }
                        // default_code and description are read without a has() check. getString
                        // throws when either key is absent, which leaves the loop before
                        // setTransactionSuccessful, so none of this reply's inserts are kept.
                        vals.put("default_code", record.getString("default_code"));
                        vals.put("description", record.getString("description"));
                        if (record.has("uom_id"))  if (!record.getString("uom_id").equalsIgnoreCase("null")) {
                            vals.put("uom_id", record.getInt("uom_id"));
                        }
                        if (record.has("primary_uom_id"))  if (!record.getString("primary_uom_id").equalsIgnoreCase("null")) {
                            vals.put("primary_uom_id", record.getInt("primary_uom_id"));
                        }
                        if (record.has("active"))  if (!record.getString("active").equalsIgnoreCase("null")) {
                            // active and is_new are stored as the text that getString gives for
                            // the JSON value, not as a converted boolean.
                            vals.put("active", record.getString("active"));
                        }
                        if (record.has("is_new"))  if (!record.getString("is_new").equalsIgnoreCase("null")) {
                            vals.put("is_new", record.getString("is_new"));
                        }
                        // Template, image path and both attribute ids also skip an empty string,
                        // so a blank value is never written into these columns.
                        if (record.has("product_tmpl_id"))  if (!record.getString("product_tmpl_id").equalsIgnoreCase("null") && !record.getString("product_tmpl_id").equalsIgnoreCase("")) {
                            vals.put("product_tmpl_id", record.getInt("product_tmpl_id"));
                        }
                        if (record.has("image_path"))  if (!record.getString("image_path").equalsIgnoreCase("null") && !record.getString("image_path").equalsIgnoreCase("")) {
                            vals.put("image_path", record.getString("image_path"));
                        }
                        if (record.has("group_attr_id"))  if (!record.getString("group_attr_id").equalsIgnoreCase("null") && !record.getString("group_attr_id").equalsIgnoreCase("")) {
                            vals.put("group_attr_id", record.getInt("group_attr_id"));
                        }
                        if (record.has("variant_attr_id"))  if (!record.getString("variant_attr_id").equalsIgnoreCase("null") && !record.getString("variant_attr_id").equalsIgnoreCase("")) {
                            vals.put("variant_attr_id", record.getInt("variant_attr_id"));
                        }
                        // hsn, like default_code, has no has() check, so every server record must
                        // carry this key for the batch to commit.
                        vals.put("hsn", record.getString("hsn"));
                        if (record.has("report_uom_id"))  if (!record.getString("report_uom_id").equalsIgnoreCase("null")) {
                            vals.put("report_uom_id", record.getInt("report_uom_id"));
                        }
                        if (record.has("expiry_days"))  if (!record.getString("expiry_days").equalsIgnoreCase("null")) {
                            vals.put("expiry_days", record.getInt("expiry_days"));
                        }
                        if (record.has("credit_days"))  if (!record.getString("credit_days").equalsIgnoreCase("null")) {
                            vals.put("credit_days", record.getInt("credit_days"));
                        }
                        if (record.has("sequence"))  if (!record.getString("sequence").equalsIgnoreCase("null")) {
                            vals.put("sequence", record.getInt("sequence"));
                        }
                        if (record.has("taxmaster_id"))  if (!record.getString("taxmaster_id").equalsIgnoreCase("null")) {
                            vals.put("taxmaster_id", record.getInt("taxmaster_id"));
                        }
                        if (record.has("attribute_json"))  if (!record.getString("attribute_json").equalsIgnoreCase("null")) {
                            vals.put("attribute_json", record.getString("attribute_json"));
                        }
                        if (record.has("volume"))  if (!record.getString("volume").equalsIgnoreCase("null")) {
                            vals.put("volume", record.getDouble("volume"));
                        }
                        if (record.has("weight"))  if (!record.getString("weight").equalsIgnoreCase("null")) {
                            vals.put("weight", record.getDouble("weight"));
                        }

                        if (record.has("exclusive"))  if (!record.getString("exclusive").equalsIgnoreCase("null")) {
                            vals.put("exclusive", record.getString("exclusive"));
                        }

                        if (record.has("custom"))  if (!record.getString("custom").equalsIgnoreCase("null")) {
                            // custom is read with getBoolean, unlike exclusive and service, which
                            // are stored as their text form.
                            vals.put("custom", record.getBoolean("custom"));
                        }
                        if (record.has("service"))  if (!record.getString("service").equalsIgnoreCase("null")) {
                            vals.put("service", record.getString("service"));
                        }

                        // Marks each downloaded row as SYNCED and stamps it with this model's CID
                        // before it is written.
                        vals.put("sync_status", SYNC_STATUS.SYNCED.ordinal());
                        vals.put("cid", products.getCID());
                        // Each record replaces any row with its id by deleting first and then
                        // inserting. Columns not set above, such as image_local_path, the focus
                        // and reach figures and stock_qty, therefore go back to their defaults
                        // until DisplayImage or the Update methods fill them again.
                        dbVals.delete(products.tableName(), "id = ?", new String[]{"" + record.getInt("id")});
                        dbVals.insert(products.tableName(), null, vals);
                    }
                    // Marked successful only after every record is written. If any record throws,
                    // endTransaction rolls back every insert from this reply.
                    dbVals.setTransactionSuccessful();
                    } finally {
                        dbVals.endTransaction();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Writes a JSON array of products as multi-row INSERT statements of up to 500 rows each,
     * inside one transaction. For each row it builds a tuple whose value order must match the
     * column list in the INSERT below: the 31 product fields, then cid, then sync_status. Adding a
     * column means editing both places at the same position.
     */
    private static void HandleProductsArray(JSONArray records,Context mContext) throws Exception {
        ProductsDB products = new ProductsDB(mContext);
        if (records.length() > 0) {
            SQLiteDatabase dbVals = products.sqlHelper.getWritableDatabase();
            dbVals.beginTransaction();
            try {
            String BufferString = "";
            // Ids holds the ids in the current statement so they can be deleted just before it
            // runs. sameOfBufferedQuery counts the rows in that statement, and pendingForWrite is
            // the index of the next record to read.
            ArrayList<Integer> Ids = new ArrayList<Integer>();
            int sameOfBufferedQuery = 0;
            int pendingForWrite = 0;
            // A do-while is used here because the length check above guarantees at least one
            // record.
            do {
                JSONObject record = records.getJSONObject(pendingForWrite);
                BufferString += "(";
                Ids.add(record.getInt("id"));
                BufferString += record.getInt("id") + ",";
                // Single quotes are removed from text fields, so a name such as O'Neil is stored
                // as ONeil and the value stays one SQL literal.
                BufferString += "'"+record.getString("name").replace("'","")+"',";
                // In these nested checks, the first else belongs to the inner "null" test and the
                // second to the outer has(). Both write null, so every field adds exactly one
                // value and the tuple keeps 33 positions.
                if (record.has("categ_id"))  if (!record.getString("categ_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("categ_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("brand_id"))  if (!record.getString("brand_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("brand_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("group_id"))  if (!record.getString("group_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("group_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }


                if (record.has("lst_price"))  if (!record.getString("lst_price").equalsIgnoreCase("null")) {
                    BufferString += record.getDouble("lst_price")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("price_extra"))  if (!record.getString("price_extra").equalsIgnoreCase("null")) {
                    BufferString += record.getDouble("price_extra")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("ptd"))  if (!record.getString("ptd").equalsIgnoreCase("null")) {
                    BufferString += record.getDouble("ptd")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("mrp"))  if (!record.getString("mrp").equalsIgnoreCase("null")) {
                    BufferString += record.getDouble("mrp")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("default_code"))  if (!record.getString("default_code").equalsIgnoreCase("null")) {
                    BufferString += "'"+record.getString("default_code").replace("'","")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("description"))  if (!record.getString("description").equalsIgnoreCase("null")) {
                    BufferString += "'"+record.getString("description").replace("'","")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("uom_id"))  if (!record.getString("uom_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("uom_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("primary_uom_id"))  if (!record.getString("primary_uom_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("primary_uom_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }


                if (record.has("active"))  if (!record.getString("active").equalsIgnoreCase("null")) {
                    BufferString += "'"+record.getString("active").replace("'","")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("is_new"))  if (!record.getString("is_new").equalsIgnoreCase("null")) {
                    BufferString += "'"+record.getString("is_new").replace("'","")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }



                // Unlike PerformProductDownload, an empty product_tmpl_id text is not filtered out
                // here. Only a missing key or "null" becomes SQL null.
                if (record.has("product_tmpl_id"))  if (!record.getString("product_tmpl_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("product_tmpl_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("image_path"))  if (!record.getString("image_path").equalsIgnoreCase("null")) {
                    BufferString += "'"+record.getString("image_path").replace("'","")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("group_attr_id"))  if (!record.getString("group_attr_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("group_attr_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("variant_attr_id"))  if (!record.getString("variant_attr_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("variant_attr_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("hsn"))  if (!record.getString("hsn").equalsIgnoreCase("null")) {
                    BufferString += "'"+record.getString("hsn").replace("'","")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("report_uom_id"))  if (!record.getString("report_uom_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("report_uom_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("expiry_days"))  if (!record.getString("expiry_days").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("expiry_days")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("credit_days"))  if (!record.getString("credit_days").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("credit_days")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("sequence"))  if (!record.getString("sequence").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("sequence")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("taxmaster_id"))  if (!record.getString("taxmaster_id").equalsIgnoreCase("null")) {
                    BufferString += record.getInt("taxmaster_id")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("attribute_json"))  if (!record.getString("attribute_json").equalsIgnoreCase("null")) {
                    // quotes are doubled so the JSON text stays a single SQL literal
                    BufferString += "'"+record.getString("attribute_json").replace("'","''")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("volume"))  if (!record.getString("volume").equalsIgnoreCase("null")) {
                    BufferString += record.getDouble("volume")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("weight"))  if (!record.getString("weight").equalsIgnoreCase("null")) {
                    BufferString += record.getDouble("weight")+",";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                if (record.has("exclusive"))  if (!record.getString("exclusive").equalsIgnoreCase("null")) {
                    BufferString += "'"+record.getString("exclusive").replace("'","")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("custom"))  if (!record.getString("custom").equalsIgnoreCase("null")) {
                    // custom is written as a quoted text literal here, while
                    // PerformProductDownload stores it through getBoolean.
                    BufferString += "'"+record.getString("custom").replace("'","")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }

                if (record.has("service"))  if (!record.getString("service").equalsIgnoreCase("null")) {
                    BufferString += "'"+record.getString("service").replace("'","")+"',";
                }
                else {
                    BufferString += "null,";
                }
                else {
                    BufferString += "null,";
                }
                // cid and the SYNCED ordinal close the tuple. The trailing ", " separator is
                // removed when the statement is flushed.
                BufferString += products.getCID()+",";
                BufferString += SYNC_STATUS.SYNCED.ordinal()+")";
                BufferString += ", ";
                sameOfBufferedQuery++;
                pendingForWrite++;
                // Flushes at 500 rows or at the last record. For 1200 records this gives
                // statements of 500, 500 and 200 rows.
                if (sameOfBufferedQuery >= 500 || records.length() == pendingForWrite ) {
                    // Drops the final two characters, the ", " after the last tuple, before ending
                    // the statement.
                    BufferString = BufferString.substring(0, BufferString.length() - 2);
                    BufferString += ";";
                    // Removes any stored rows with this statement's ids so the insert replaces
                    // them. This removal goes through a separate ProductsDB instance rather than
                    // dbVals.
                    new ProductsDB(mContext).RemoveDataRaw("id in ("+Ids.toString().replace("[","").replace("]","")+")");
                    dbVals.execSQL(" Insert into product_product  ( id,name,categ_id,brand_id,group_id,lst_price,price_extra,ptd,mrp,default_code,description,uom_id,primary_uom_id,active,is_new,product_tmpl_id,image_path,group_attr_id,variant_attr_id,hsn,report_uom_id,expiry_days,credit_days,sequence,taxmaster_id,attribute_json,volume,weight,exclusive,custom,service,cid,sync_status) VALUES " + BufferString);
                    // Resets the id list, text buffer and row count so the next statement starts
                    // empty. pendingForWrite keeps counting across statements.
                    Ids = new ArrayList<Integer>();
                    BufferString = "";
                    sameOfBufferedQuery = 0;
                }
            }
            while (records.length() > pendingForWrite);
            dbVals.setTransactionSuccessful();
            } finally {
                dbVals.endTransaction();
            }
        }
    }

    /**
     * With bunchwise_download true, it runs the module-driven sync and then downloads territory
     * products one territory at a time. With it false, it only fetches products that territory
     * rows reference but that are not stored locally. The flag is a Boolean object, so passing
     * null throws when it is unboxed in the first check.
     */
    public static void PerformFullSync(Context mContext, Boolean bunchwise_download) throws Exception {
        if (bunchwise_download && ModulesConfig.IsInstalled("feature_too_many_products",mContext)) {
            // With feature_too_many_products, territory product links are cleared before the
            // product sync, so they are rebuilt from the territory downloads that follow.
            TerritoryProductDB.RemoveAllProducts(mContext);
        }
        if (bunchwise_download) {
            // No progress callback is passed, so PerformSyncData skips its progress messages here.
            PerformSyncData(mContext, null);
        }
        if (ModulesConfig.IsInstalled("module_territory_product", mContext)) {
            //update products in territory
            ResTerritoryDB teritoryDb = new ResTerritoryDB(mContext);
            List<Object> MyTerritoryIds = teritoryDb.getMyTerritoryIDs();
            if (bunchwise_download) {
                // Each territory gets its own single-id list, so territory products are requested
                // one territory per call.
                for (Object my_tid : MyTerritoryIds) {
                    List<Object> tIds = new ArrayList<Object>();
                    tIds.add(my_tid);
                    TerritoryProductDB.DownloadTerritoryProducts(mContext, tIds);
                }
            }
        }
        // Runs last because it reads territory_product. Any product that the territory downloads
        // reference but that is not yet stored locally is fetched here.
        DownloadProductsInBatch(mContext);
    }

    /**
     * Fills the focus, reach and count columns of every product from local target tables. Three
     * routes exist. With a focus feature and a team-lead user, figures cover all team members.
     * With a focus feature and any other user, they cover the current user alone. With neither
     * focus feature, they come from monthly target lines, but only when feature_new_target is
     * installed; otherwise nothing is updated.
     */
    public static void UpdateFocusProductStatus(Context mContext) {
        try {
            List<Integer> all_membs = new ResUsersDB(mContext).getMembersList();
            StringBuilder members = new StringBuilder();
            // Builds a comma-separated id list by putting a comma before every member id. For
            // members [4, 9] this gives ",4,9".
            for (Integer i : all_membs) {
                members.append(",");
                members.append(i);
            }
            if (!members.toString().equalsIgnoreCase("")) {
                if (members.length() > 0) {
                    if (members.charAt(0) == ',') {
                        // The leading comma is removed, turning ",4,9" into "4,9" for the SQL IN
                        // lists. With no members the string stays empty.
                        members = new StringBuilder(members.toString().replaceFirst(",", ""));
                    }
                }
            }
            if (ModulesConfig.IsInstalled("feature_focus_product",mContext) || ModulesConfig.IsInstalled("feature_primary_focus_product",mContext)) {
                // The team-lead check uses the current user's id. Team leads get totals over the
                // member list, everyone else gets only their own rows.
                if (ModulesConfig.IsInstalled("module_manage_team",mContext) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                    if (ModulesConfig.IsInstalled("feature_display_report_uom",mContext)) {
                        // Report-UOM variant. Each sum is divided by factor_inv of the product's
                        // report UOM, or by 1 when there is none, and rounded to 2 decimals. A
                        // target sum of 250 with factor_inv 12 gives 250 / 12 = 20.83. Rows with
                        // t_type 'S' fill the focus and retailer columns, and 'P' fills the
                        // primary and distributor columns. A row counts only when the day string
                        // from OEDate.getDay() lies, as text, between its start and end dates cut
                        // to YYYY-MM-DD.
                        new ProductsDB(mContext).ExecuteQuery("UPDATE " +
                                " product_product SET " +
                                " focus_target = (SELECT  ROUND((ifnull(ROUND(SUM(O.target), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target O left join product_uom pu on pu.id = product_product.report_uom_id WHERE O.product_id = product_product.id and O.salesman_id in (" + members + ") and O.active ='true' and O.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ),  " +
                                " focus_achieved = (SELECT ROUND((ifnull(ROUND(SUM(B.achieved), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target B left join product_uom pu on pu.id = product_product.report_uom_id WHERE B.product_id = product_product.id and B.salesman_id in (" + members + ") and B.active ='true' and B.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) ), " +
                                "primary_focus_target = (SELECT  ROUND((ifnull(ROUND(SUM(O.target), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target O left join product_uom pu on pu.id = product_product.report_uom_id WHERE O.product_id = product_product.id and O.salesman_id in (" + members + ") and O.active ='true' and O.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ),  " +
                                " primary_focus_achieved = (SELECT ROUND((ifnull(ROUND(SUM(B.achieved), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target B left join product_uom pu on pu.id = product_product.report_uom_id WHERE B.product_id = product_product.id and B.salesman_id in (" + members + ") and B.active ='true' and B.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) )," +
                                " no_beats = (SELECT COUNT(DISTINCT(bpt.beat_id)) FROM beat_product_target bpt WHERE bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ") and bpt.active ='true'  and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " no_retailers = (select sum(bpt.retailer_count) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ")  and bpt.active ='true' and bpt.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " no_distributors = (select sum(bpt.retailer_count) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ")  and bpt.active ='true' and bpt.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " reach = (select coalesce(sum(bpt.reach),0) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ")  and bpt.active ='true' and bpt.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " distributor_reach = (select coalesce(sum(bpt.reach),0) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ")  and bpt.active ='true' and bpt.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " scheduled_salesman = (select count(distinct salesman_id) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ") and bpt.active ='true'  and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ) ");
                    } else {
                        // Same team totals without the UOM division, so targets are plain sums
                        // rounded to whole numbers. Here the retailer and distributor counts are
                        // coalesced to 0, so products without matching rows get 0 rather than NULL
                        // in those columns.
                        new ProductsDB(mContext).ExecuteQuery("UPDATE " +
                                " product_product SET " +
                                " focus_target = (SELECT  ifnull(ROUND(SUM(O.target), 0),null) FROM beat_product_target O WHERE O.product_id = product_product.id and O.salesman_id in (" + members + ") and O.active ='true' and O.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ),  " +
                                " focus_achieved = (SELECT ifnull(ROUND(SUM(B.achieved), 0),null) FROM beat_product_target B WHERE B.product_id = product_product.id and B.salesman_id in (" + members + ") and B.active ='true' and B.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) ), " +
                                "primary_focus_target = (SELECT  ifnull(ROUND(SUM(O.target), 0),null) FROM beat_product_target O WHERE O.product_id = product_product.id and O.salesman_id in (" + members + ") and O.active ='true' and O.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ),  " +
                                " primary_focus_achieved = (SELECT ifnull(ROUND(SUM(B.achieved), 0),null) FROM beat_product_target B WHERE B.product_id = product_product.id and B.salesman_id in (" + members + ") and B.active ='true' and B.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) )," +
                                " no_beats = (SELECT COUNT(DISTINCT(bpt.beat_id)) FROM beat_product_target bpt WHERE bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ") and bpt.active ='true'  and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date)) , " +
                                " no_retailers = (select coalesce(sum(bpt.retailer_count),0) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ")  and bpt.active ='true' and bpt.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " no_distributors = (select coalesce(sum(bpt.retailer_count),0) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ")  and bpt.active ='true' and bpt.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " reach = (select coalesce(sum(bpt.reach),0) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ")  and bpt.active ='true' and bpt.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " distributor_reach = (select coalesce(sum(bpt.reach),0) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ")  and bpt.active ='true' and bpt.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " scheduled_salesman = (select count(distinct salesman_id) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id in (" + members + ") and bpt.active ='true'  and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ) ");

                    }
                } else {
                    // Single-user variant with the UOM division. The user id is put straight into
                    // each subquery. retailer, distributor and reach sums are not coalesced here,
                    // so products with no matching rows get NULL.
                    if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext)) {
                        new ProductsDB(mContext).ExecuteQuery("UPDATE  product_product SET" +
                                " focus_target = (SELECT  ROUND((ifnull(ROUND(SUM(O.target), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target O left join product_uom pu on pu.id = product_product.report_uom_id WHERE O.product_id = product_product.id and O.salesman_id = " + OEUser.current(mContext).getUserId() + " and O.active ='true' and O.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ), "  +
                                " focus_achieved = (SELECT ROUND((ifnull(ROUND(SUM(B.achieved), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target B left join product_uom pu on pu.id = product_product.report_uom_id WHERE B.product_id = product_product.id and B.salesman_id = " + OEUser.current(mContext).getUserId() + " and B.active ='true' and B.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) ),"  +
                                "primary_focus_target = (SELECT  ROUND((ifnull(ROUND(SUM(O.target), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target O left join product_uom pu on pu.id = product_product.report_uom_id WHERE O.product_id = product_product.id and O.salesman_id = " + OEUser.current(mContext).getUserId() + " and O.active ='true' and O.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ), " +
                                " primary_focus_achieved = (SELECT ROUND((ifnull(ROUND(SUM(B.achieved), 0),null)  / ifnull(pu.factor_inv, 1)), 2) FROM beat_product_target B left join product_uom pu on pu.id = product_product.report_uom_id WHERE B.product_id = product_product.id and B.salesman_id = " + OEUser.current(mContext).getUserId() + " and B.active ='true' and B.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) )," +
                                " no_beats = (SELECT COUNT(DISTINCT(bpt.beat_id)) FROM beat_product_target bpt WHERE bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + " and bpt.active ='true'  and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " no_retailers = (select sum(bpt.retailer_count) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true' and bpt.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " reach = (select sum(bpt.reach) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true' and bpt.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " no_distributors = (select sum(bpt.retailer_count) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true' and bpt.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " distributor_reach = (select sum(bpt.reach) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true' and bpt.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " scheduled_salesman = (select count(distinct salesman_id) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true'  and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ) ");

                    } else {
                        // Single-user variant without the UOM division. Its result shape matches
                        // the team version, but reach and the counts stay NULL when no row
                        // matches.
                        new ProductsDB(mContext).ExecuteQuery("UPDATE  product_product SET" +
                                " focus_target = (SELECT  ifnull(ROUND(SUM(O.target), 0),null) FROM beat_product_target O WHERE O.product_id = product_product.id and O.salesman_id = " + OEUser.current(mContext).getUserId() + " and O.active ='true' and O.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ), "  +
                                " focus_achieved = (SELECT ifnull(ROUND(SUM(B.achieved), 0),null) FROM beat_product_target B WHERE B.product_id = product_product.id and B.salesman_id = " + OEUser.current(mContext).getUserId() + " and B.active ='true' and B.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) ),"  +
                                "primary_focus_target = (SELECT  ifnull(ROUND(SUM(O.target), 0),null) FROM beat_product_target O WHERE O.product_id = product_product.id and O.salesman_id = " + OEUser.current(mContext).getUserId() + " and O.active ='true' and O.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',o.start_date) and strftime('%Y-%m-%d',o.end_date) ), " +
                                " primary_focus_achieved = (SELECT ifnull(ROUND(SUM(B.achieved), 0),null) FROM beat_product_target B WHERE B.product_id = product_product.id and B.salesman_id = " + OEUser.current(mContext).getUserId() + " and B.active ='true' and B.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',B.start_date) and strftime('%Y-%m-%d',B.end_date) )," +
                                " no_beats = (SELECT COUNT(DISTINCT(bpt.beat_id)) FROM beat_product_target bpt WHERE bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + " and bpt.active ='true'  and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " no_retailers = (select sum(bpt.retailer_count) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true'  and bpt.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " reach = (select sum(bpt.reach) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true' and bpt.t_type = 'S' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " no_distributors = (select sum(bpt.retailer_count) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true' and bpt.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " distributor_reach = (select sum(bpt.reach) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true' and bpt.t_type = 'P' and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ), " +
                                " scheduled_salesman = (select count(distinct salesman_id) from beat_product_target bpt where bpt.product_id = product_product.id and bpt.salesman_id = " + OEUser.current(mContext).getUserId() + "  and bpt.active ='true'  and '" + OEDate.getDay() + "' between strftime('%Y-%m-%d',bpt.start_date) and strftime('%Y-%m-%d',bpt.end_date) ) ");
                    }
                }
            }
            else {
                // Monthly route. Target lines join their master by master_id and are filtered by
                // this month's period id, the member list and resource_id equal to the product.
                // 'Focus Product' lines give targets and achievements, 'Reach Product' lines give
                // reach and counts, and secondary and primary masters split the two sides.
                // no_beats is set to 0.
                if (ModulesConfig.IsInstalled("feature_new_target", mContext)) {
                    // fill the focus and reach figures from the monthly target tables
                    int main_period_id = JcPeriodDB.getMonthPeriodId(mContext);
                    // These subqueries take one line's value and do not sum it. When several
                    // members have a matching line, SQLite uses the first row the scalar subquery
                    // returns.
                    new ProductsDB(mContext).ExecuteQuery("UPDATE " +
                            "   product_product " +
                            "SET " +
                            "   focus_target = ( " +
                            "    select tl.target from target_lines tl  " +
                            "  left join target_master tm ON tm.id = tl.master_id  " +
                            "  where tm.period_id = "+main_period_id+" and tm.salesman_id in ("+members+") and tm.target_type = 'secondary' and tl.target_type = 'Focus Product' and tl.resource_id = product_product.id  " +
                            "     ), " +
                            "   focus_achieved = ( " +
                            "    select tl.achievement from target_lines tl  " +
                            "  left join target_master tm ON tm.id = tl.master_id  " +
                            "  where tm.period_id =  "+main_period_id+" and tm.salesman_id in ("+members+") and tm.target_type = 'secondary' and tl.target_type = 'Focus Product' and tl.resource_id = product_product.id  " +
                            "  ), " +
                            "   primary_focus_target = ( " +
                            "    select tl.target from target_lines tl  " +
                            "  left join target_master tm ON tm.id = tl.master_id  " +
                            "  where tm.period_id =  "+main_period_id+" and tm.salesman_id in ("+members+") and tm.target_type = 'primary' and tl.target_type = 'Focus Product' and tl.resource_id = product_product.id  " +
                            "  ), " +
                            "   primary_focus_achieved = ( " +
                            "    select tl.achievement from target_lines tl  " +
                            "  left join target_master tm ON tm.id = tl.master_id  " +
                            "  where tm.period_id =  "+main_period_id+" and tm.salesman_id in ("+members+") and tm.target_type = 'primary' and tl.target_type = 'Focus Product' and tl.resource_id = product_product.id  " +
                            "  ), " +
                            "   no_beats = 0, " +
                            "   no_retailers = ( " +
                            "    select tl.target from target_lines tl  " +
                            "  left join target_master tm ON tm.id = tl.master_id  " +
                            "  where tm.period_id =  "+main_period_id+" and tm.salesman_id in ("+members+") and tm.target_type = 'secondary' and tl.target_type = 'Reach Product' and tl.resource_id = product_product.id  " +
                            "  ), " +
                            "   no_distributors = ( " +
                            "    select tl.target from target_lines tl  " +
                            "  left join target_master tm ON tm.id = tl.master_id  " +
                            "  where tm.period_id =  "+main_period_id+" and tm.salesman_id in ("+members+") and tm.target_type = 'primary' and tl.target_type = 'Reach Product' and tl.resource_id = product_product.id  " +
                            "  ), " +
                            "   reach = ( " +
                            "    select tl.achievement from target_lines tl  " +
                            "  left join target_master tm ON tm.id = tl.master_id  " +
                            "  where tm.period_id =  "+main_period_id+" and tm.salesman_id in ("+members+") and tm.target_type = 'secondary' and tl.target_type = 'Reach Product' and tl.resource_id = product_product.id  " +
                            "  ), " +
                            "   distributor_reach = ( " +
                            "    select tl.achievement from target_lines tl  " +
                            "  left join target_master tm ON tm.id = tl.master_id  " +
                            "  where tm.period_id =  "+main_period_id+" and tm.salesman_id in ("+members+") and tm.target_type = 'primary' and tl.target_type = 'Reach Product' and tl.resource_id = product_product.id  " +
                            "  ), " +
                            "   scheduled_salesman = ( " +
                            "    select count(DISTINCT tm.salesman_id) from target_lines tl  " +
                            "  left join target_master tm ON tm.id = tl.master_id  " +
                            "  where tm.period_id =  "+main_period_id+" and tm.salesman_id in ("+members+") and tm.target_type = 'secondary' and tl.target_type = 'Reach Product' and tl.resource_id = product_product.id  " +
                            "  ) ");
                }
            }
        }
        catch (Exception ex) {
            // Failures are only printed, so callers get no signal that the columns were not
            // refreshed.
            ex.printStackTrace();
        }
    }

    /**
     * For each product it takes this retailer's most recent stock row by stock_date and copies its
     * quantity (rounded to 2 decimals), the unit name and the date. With rows of quantity 5 and 8,
     * the one with the later stock_date wins and gives 8. Products without stock rows for this
     * retailer get NULL in all three columns.
     */
    public static void UpdateRetailerProductStockStatus(Context mContext, int retaier_id) {
        try {
            new ProductsDB(mContext).ExecuteQuery("UPDATE " +
                    " product_product SET" +
                    " stock_qty = (SELECT  ifnull(ROUND(rps.quantity, 2),null) FROM retailer_product_stock rps WHERE rps.retailer_id = "+retaier_id+"  AND  rps.product_id = product_product.id ORDER BY stock_date DESC LIMIT 1 ), " +
                    " stock_uom = (SELECT u.name from retailer_product_stock rps inner join product_uom u on u.id = rps.uom_id WHERE rps.retailer_id = "+retaier_id+"  AND  rps.product_id = product_product.id ORDER BY stock_date DESC LIMIT 1 ), " +
                    " stock_date = (SELECT rps.stock_date from retailer_product_stock rps WHERE rps.retailer_id = "+retaier_id+"  AND  rps.product_id = product_product.id ORDER BY stock_date DESC LIMIT 1 ) ");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The quantity sums every stock row joined to territory_product for this distributor. ORDER BY
     * and LIMIT act on that single aggregate row, so the result is a total over all territories
     * rounded to a whole number: rows of 10.4 and 5.3 give 16. The unit name comes from the latest
     * matching row.
     */
    public static void UpdateDistributorProductStockStatus(Context mContext, int dist_id) {
        try {
            new ProductsDB(mContext).ExecuteQuery("UPDATE " +
                    " product_product SET" +
                    " stock_qty = (SELECT  ifnull(ROUND(SUM(rps.quantity), 0),null) FROM territory_product_stock rps inner join territory_product tp on tp.distributor_id = "+dist_id+" AND tp.distributor_id = rps.distributor_id AND tp.territory_id = rps.territory_id AND tp.product_id = rps.product_id WHERE rps.product_id = product_product.id ORDER BY stock_date DESC LIMIT 1 ), " +
                    " stock_uom = (SELECT u.name from territory_product_stock rps inner join territory_product tp on tp.distributor_id = "+dist_id+" AND tp.distributor_id = rps.distributor_id AND tp.territory_id = rps.territory_id AND tp.product_id = rps.product_id inner join product_uom u on u.id = rps.uom_id WHERE rps.product_id = product_product.id ORDER BY stock_date DESC LIMIT 1 ), " +
                    " stock_date = (SELECT rps.stock_date from territory_product_stock rps inner join territory_product tp on tp.distributor_id = "+dist_id+" AND tp.distributor_id = rps.distributor_id AND tp.territory_id = rps.territory_id AND tp.product_id = rps.product_id AND  rps.product_id = product_product.id ORDER BY stock_date DESC LIMIT 1 ) ");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a product picture in three cases. A stored image_local_path is loaded from the app's
     * external "salesdiary" folder. With only image_path, an existing "<image_path>.png" file
     * there is used and recorded, otherwise the file is downloaded in the background. With neither
     * field the placeholder is shown. Any exception during lookup shows the noimage drawable
     * instead.
     */
    public static void DisplayImage(final Context context,final ImageView image, final OEDataRow product){
        try {
            final ProductsDB products = new ProductsDB(context);
            final String finalImagepath = product.getString("image_path");
            // The view is tagged with this product's image_path before any branch runs, so the
            // background completion can tell whether the view now shows a different product.
            image.setTag(R.id.productImage, finalImagepath);
            // image_local_path wins when present. If its file is gone, the placeholder is shown
            // and no download is attempted.
            if (product.hasField("image_local_path")) {
                File imageFile = new File(context.getExternalFilesDir("salesdiary") + "/"+ product.getString("image_local_path"));
                if (imageFile != null && imageFile.exists()) {
                    image.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                }
                else {
                    image.setImageResource(R.drawable.ic_product_placeholder);
                }
            }
            else if (product.hasField("image_path")) {
                // The expected file name is image_path plus ".png". An image_path "abc" is looked
                // up as "abc.png" in the external "salesdiary" folder.
                String product_image_name = product.getString("image_path") + ".png";
                String productImagePath = context.getExternalFilesDir("salesdiary") + "/" + product_image_name;
                File imageFile = new File(productImagePath);
                if (imageFile != null && imageFile.exists()) {
                    OEValues values = new OEValues();
                    values.put("image_local_path", product_image_name);
                    // Records the found file name on the row, marked SYNCED, so later calls take
                    // the image_local_path branch.
                    products.update(values, product.getInt("id"), SYNC_STATUS.SYNCED);
                    image.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                }
                else {
                    //image_path available but there is no local image file yet. so download the image.
                    BaseFragment.PerformBackGroundTask(context, "Fetching Product Image", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // FileHelper.downloadFile returns the saved file name, which is stored
                            // as image_local_path for the foreground step to read back.
                            String image_downloaded_filename = FileHelper.downloadFile(context, products, product.getString("image_path"), "png");
                            OEValues values = new OEValues();
                            values.put("image_local_path", image_downloaded_filename);
                            products.update(values, product.getInt("id"), SYNC_STATUS.SYNCED);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Set the Image only if it has not been changed to some other image.
                            if (!finalImagepath.equalsIgnoreCase((String) image.getTag(R.id.productImage)))
                                return null;
                            // The row is selected again because only the database holds the path
                            // written by the background step. The original product object does not
                            // have it.
                            OEDataRow act_product = products.select(product.getInt("id"));
                            if (act_product.hasField("image_local_path")) {
                                File newly_downloaded_file = new File(context.getExternalFilesDir("salesdiary") + "/" + act_product.getString("image_local_path"));
                                if (newly_downloaded_file != null && newly_downloaded_file.exists()) {
                                    Bitmap bmp = BitmapFactory.decodeFile(newly_downloaded_file.getAbsolutePath());
                                    image.setImageBitmap(bmp);
                                } else {
                                    //use a default image.
                                    image.setImageResource(R.drawable.ic_product_placeholder);
                                }
                            } else {
                                //use a default image.
                                image.setImageResource(R.drawable.ic_product_placeholder);
                            }
                            return null;
                        }
                    });
                }
            }
            else {
                //no image_path set yet.
                image.setImageResource(R.drawable.ic_product_placeholder);
            }
        }catch (Exception ex) {
            // noimage is kept apart from the placeholder: it marks a lookup that threw, while the
            // placeholder marks a product with no picture or a missing file.
            image.setImageResource(R.drawable.noimage);
        }
    }

    /**
     * Each call builds a new column list and new related-model instances. getFilterColumns calls
     * it again, so both repeat that work. Column names here must match the names written in
     * PerformProductDownload, the INSERT in HandleProductsArray and the UPDATE statements above.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("image", "Image", BaseFields.blob(), 1));
        cols.add(new OEColumn("image_path", "Image Path", BaseFields.varchar(256)));
        cols.add(new OEColumn("image_local_path", "Local File Path", BaseFields.file(), 1));
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));
        cols.add(new OEColumn("categ_id", "Category", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 8));
        cols.add(new OEColumn("brand_id", "Brand", BaseFields.manyToOne(new ProductBrandDB(mContext)), 1026));
        cols.add(new OEColumn("group_id", "Beat Type", BaseFields.manyToOne(new BeatPlanTypeDB(mContext))));
        cols.add(new OEColumn("lst_price", "Retailer Price(PTR)", BaseFields.numeric()));
        cols.add(new OEColumn("price_extra", "Variant Price", BaseFields.numeric()));
        cols.add(new OEColumn("ptd", "Distributor Price(PTD)", BaseFields.numeric()));
        cols.add(new OEColumn("default_code", "Code", BaseFields.varchar(20), 4));
        cols.add(new OEColumn("description", "Description", BaseFields.text()));
        cols.add(new OEColumn("product_catelog", "Product Catelog", BaseFields.oneToMany(new ProductCatelogDB(mContext),"product_id")));
        cols.add(new OEColumn("uom_id", "UOM", BaseFields.manyToOne(new ProductUomDB(mContext))));
        cols.add(new OEColumn("primary_uom_id", "primary_uom_id", BaseFields.manyToOne(new ProductUomDB(mContext))));
        cols.add(new OEColumn("global_product", "Global Product", BaseFields.bool(), 2));
        cols.add(new OEColumn("active", "Active", BaseFields.bool()));
        cols.add(new OEColumn("is_new", "Is New", BaseFields.bool()));
        cols.add(new OEColumn("taxmaster_id", "Tax", BaseFields.manyToOne(new TaxMasterDB(mContext)), 1088));
        cols.add(new OEColumn("parent_id", "Parent", BaseFields.manyToOne(new ProductsDB(mContext)), 1088));
        cols.add(new OEColumn("product_tmpl_id", "Product Template ID", BaseFields.manyToOne(new ProductTemplateDB(mContext)), 1088));
        cols.add(new OEColumn("focus", "focus", BaseFields.bool(), 1));
        cols.add(new OEColumn("focus_target", "focus target", BaseFields.numeric(), 1));
        cols.add(new OEColumn("focus_achieved", "focus achv", BaseFields.numeric(), 1));
        cols.add(new OEColumn("primary_focus_target", "primary focus target", BaseFields.numeric(), 1));
        cols.add(new OEColumn("primary_focus_achieved", "primary focus achv", BaseFields.numeric(), 1));
        cols.add(new OEColumn("no_beats", "No Beats", BaseFields.integer(), 1));
        cols.add(new OEColumn("no_retailers", "No Retailers", BaseFields.integer(), 1));
        cols.add(new OEColumn("no_distributors", "No distributors", BaseFields.integer(), 1));
        cols.add(new OEColumn("achieved", "Achieved", BaseFields.integer(), 1));
        cols.add(new OEColumn("reach", "reach", BaseFields.integer(), 1));
        cols.add(new OEColumn("distributor_reach", "distributor_reach", BaseFields.integer(), 1));
        cols.add(new OEColumn("scheduled_salesman", "scheduled_salesman", BaseFields.integer(), 1));
        cols.add(new OEColumn("qty_recommended", "Quantity Recommended", BaseFields.integer(), 1));
        cols.add(new OEColumn("is_secondary_favorite", "Is Favorite", BaseFields.bool(), 1));
        cols.add(new OEColumn("exclusive", "Exclusive", BaseFields.bool()));
        cols.add(new OEColumn("stock_qty", "Stock Quantity", BaseFields.numeric(), 1));
        cols.add(new OEColumn("variant_count", "Variant Count", BaseFields.numeric(), 1));
        cols.add(new OEColumn("stock_uom", "Stock UOM", BaseFields.varchar(128), 1));
        cols.add(new OEColumn("stock_date", "Last Stock Update", BaseFields.date(), 1));
        cols.add(new OEColumn("hsn", "HSN", BaseFields.varchar(128)));
        cols.add(new OEColumn("report_uom_id", "UOM", BaseFields.manyToOne(new ProductUomDB(mContext))));
        cols.add(new OEColumn("expiry_days", "Expiry Days", BaseFields.integer()));
        cols.add(new OEColumn("sequence", "sequence", BaseFields.integer()));
        cols.add(new OEColumn("group_attr_id", "Attribute ID Used for Grouping", BaseFields.manyToOne(new ProductAttributeValuesDB(mContext)), 64));
        cols.add(new OEColumn("variant_attr_id", "Attribute ID used for splitting by variant", BaseFields.manyToOne(new ProductAttributeValuesDB(mContext)), 64));
        cols.add(new OEColumn("mrp", "MRP", BaseFields.numeric()));
        cols.add(new OEColumn("strict_batch_date", "Strict Batch Date", BaseFields.bool()));
        cols.add(new OEColumn("credit_days", "Credit Days", BaseFields.integer()));
        cols.add(new OEColumn("attribute_json", "Attribute json", BaseFields.json()));
        cols.add(new OEColumn("volume", "Volume", BaseFields.numeric()));
        cols.add(new OEColumn("weight", "Weight", BaseFields.numeric()));
        cols.add(new OEColumn("custom", "Custom", BaseFields.bool()));
        cols.add(new OEColumn("service", "Service", BaseFields.bool()));
        return cols;
    }

    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        List<OEColumn> filter_cols = new ArrayList<OEColumn>();
        for (OEColumn col : getModelColumns()) {
            if (col.isFilter()) {
                filter_cols.add(col);
            }
        }
        return filter_cols;
    }

    @Override
    public String DefaultGroupKey() {
        // Rows are grouped by category by default.
        return "categ_id";
    }

    @Override
    public String getModelName() {
        // The server model name used for pulls, separate from the local table name below.
        return "product.products";
    }

    @Override
    public String getTableName() {
        // The raw SQL in this class names product_product directly, so changing this name also
        // means changing those statements.
        return "product_product";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    /**
     * Shows a stored picture full screen. imagePath is taken relative to the external "salesdiary"
     * folder. The main frame's foreground is dimmed to alpha 220 while the popup is open and set
     * back to 0 when it is dismissed.
     */
    public static void showFullImagePopup(final Context ctx, String imagePath) {
        LayoutInflater inflaterService = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflaterService.inflate(R.layout.notification_detail, null);
        final PopupWindow popup_window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TouchImageView popupimage_view = (TouchImageView) layout.findViewById(R.id.notification_img);
        // The path is given as a plain file path parsed into a Uri without a scheme.
        popupimage_view.setImageURI(Uri.parse(new File(ctx.getExternalFilesDir("salesdiary") + "/"+imagePath).toString()));
        popup_window.setFocusable(true);
        popup_window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        // The show call is posted to the drawer layout's queue, so it runs on the UI thread after
        // the current work there.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popup_window.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Popup for creating a product combo. The spinner list starts with an id-0 "Select a product."
     * entry followed by the given products, and one empty row is shown. On confirmation, a row is
     * saved to UserProductFavoritesDB with type and partner chosen from sec_pri and the global
     * checkbox, then uploaded in the background and announced with a SYNC_FINISH broadcast.
     */
    public static void showFavoriteCreatePopup(final Context mContext, final int partner_id, List<OEDataRow> prodLst, String sec_pri) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final List<OEDataRow> products = new ArrayList<OEDataRow>();
        final List<SpinnerObject> prodsSpinnerObj = new ArrayList<SpinnerObject>();
        final View layout = inflater.inflate(R.layout.product_favorites_selector_popup, null);
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final CheckBox globalCombo = (CheckBox) layout.findViewById(R.id.globalCombo);
        final Button cancelButton = (Button) layout.findViewById(R.id.cancel);
        final Button submitButton = (Button) layout.findViewById(R.id.submit);
        final Button addProoductLine = (Button) layout.findViewById(R.id.addProoductLine);
        final EditText name = (EditText)layout.findViewById(R.id.name);
        final LinearLayout productsLayout = (LinearLayout) layout.findViewById(R.id.productsLayout);
        // The id-0 entry lets a row stay unselected. Submit later skips any row whose id is not
        // above 0.
        prodsSpinnerObj.add(new SpinnerObject(0, "Select a product."));
        for (OEDataRow prod : prodLst) {
            if (prod.hasField("id") && prod.hasField("name")) {
                prodsSpinnerObj.add(new SpinnerObject(prod.getInt("id"), prod.getString("name")));
            }
        }

        OEDataRow aprod = new OEDataRow();
        // One blank row is added before the first refresh, so the popup opens with one product
        // line to fill in.
        products.add(aprod);
        refreshProductsList(mContext, products, productsLayout, prodsSpinnerObj);
        final String type = sec_pri;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(products.size() > 0) {
                    BaseFragment.ShowAlertDialog(mContext,"Create Combo?","Are you sure you want to create this combo?","Yes",new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            OEValues values = new OEValues();
                            // "s" is compared ignoring case and gives the s_ types; any other
                            // value gives the p_ types. A global combo stores a null partner_id,
                            // and an outlet combo stores partner_id.
                            if (type.equalsIgnoreCase("s")) {
                                if (globalCombo.isChecked()) {
                                    values.put("type", "s_global_fav");
                                    values.put("partner_id", null);
                                }
                                else {
                                    values.put("type", "s_outlet_fav");
                                    values.put("partner_id", partner_id);
                                }
                            }
                            else {
                                if (globalCombo.isChecked()) {
                                    values.put("type", "p_global_fav");
                                    values.put("partner_id", null);
                                }
                                else {
                                    values.put("type", "p_outlet_fav");
                                    values.put("partner_id", partner_id);
                                }
                            }
                            values.put("user_id", OEUser.current(mContext).getUserId());
                            values.put("name", name.getText().toString());
                            values.put("active", true);
                            // Only rows with an id above 0, a qty above 0 and an id not yet taken
                            // are kept, so the first row for an id wins. Rows (5, qty 2), (5, qty
                            // 3), (0, qty 1) and (8, qty 0) give just [{id 5, qty 2}].
                            ArrayList<Integer> looked = new ArrayList<Integer>();
                            JSONArray prods = new JSONArray();
                            for (OEDataRow prod : products) {
                                if (prod.hasField("id") && prod.getInt("id") > 0 && !looked.contains(prod.getInt("id"))) {
                                    try {
                                        JSONObject record = new JSONObject();
                                        if (prod.hasField("qty")) if (prod.getInt("qty") > 0) {

                                            record.put("id", prod.getInt("id"));
                                            record.put("name", prod.getString("name"));
                                            record.put("qty", prod.getInt("qty"));
                                            prods.put(record);
                                            looked.add(prod.getInt("id"));
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            // With an empty name, a toast is shown and both the dialog and the
                            // popup stay open for another try.
                            if (name.getText().toString().equalsIgnoreCase("")) {
                                Toast.makeText(mContext, "Please enter name.", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                if (prods.length() > 0) {
                                    values.put("products_json", prods);
                                    try {
                                        UserProductFavoritesDB favoritesDB = new UserProductFavoritesDB(mContext);
                                        favoritesDB.create(values);
                                        Toast.makeText(mContext, "Added products to bundle!!", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Toast.makeText(mContext, "Adding products to bundle Failed!!", Toast.LENGTH_SHORT).show();
                                        // The failure toast is shown before the exception is
                                        // rethrown, so the upload, the broadcast and both
                                        // dismissals are not reached.
                                        throw new RuntimeException(e);

                                    }

                                    // The upload runs in the background after the local create, so
                                    // the combo is stored locally even if the upload fails.
                                    BaseFragment.PerformBackGroundTask(mContext, "Syncing Combo", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            UserProductFavoritesDB.performUpload(mContext);
                                            return null;
                                        }
                                    });
                                    // Broadcast with the prod_sync extra so receivers of
                                    // SYNC_FINISH can reload products and combos.
                                    Intent ndIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    ndIntent.putExtra("prod_sync", "prod_sync");
                                    mContext.sendBroadcast(ndIntent);
                                    sweetAlertDialog.dismiss();
                                    popupWindow.dismiss();
                                }
                                else {
                                    Toast.makeText(mContext, "Add atleast on product to the bundle.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    },"No",new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                }
                else {
                    Toast.makeText(mContext,"No products found! Add atleast 1 item before submitting...",Toast.LENGTH_SHORT).show();
                }
            }
        });
        addProoductLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OEDataRow aprod = new OEDataRow();
                products.add(aprod);
                refreshProductsList(mContext, products, productsLayout, prodsSpinnerObj);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Same dimming and posted show as showFullImagePopup. The dismiss listener clears the dim
        // however the popup closes.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Popup for editing a stored combo. Unlike the create popup, the spinner list has no id-0
     * entry. The combo's name, its global flag and its product rows are loaded first, and any load
     * error is rethrown as a RuntimeException before the popup is shown.
     */
    public static void showFavoriteEditPopup(final Context mContext, final int partner_id, final int combo_id, List<OEDataRow> prodLst, String sec_pri) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final List<OEDataRow> products = new ArrayList<OEDataRow>();
        final List<SpinnerObject> prodsSpinnerObj = new ArrayList<SpinnerObject>();
        final View layout = inflater.inflate(R.layout.product_favorites_selector_popup, null);

        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final CheckBox globalCombo = (CheckBox) layout.findViewById(R.id.globalCombo);
        final Button cancelButton = (Button) layout.findViewById(R.id.cancel);
        final Button submitButton = (Button) layout.findViewById(R.id.submit);
        final Button addProoductLine = (Button) layout.findViewById(R.id.addProoductLine);
        final EditText name = (EditText)layout.findViewById(R.id.name);
        final LinearLayout productsLayout = (LinearLayout) layout.findViewById(R.id.productsLayout);
        for (OEDataRow prod : prodLst) {
            if (prod.hasField("id") && prod.hasField("name")) {
                prodsSpinnerObj.add(new SpinnerObject(prod.getInt("id"), prod.getString("name")));
            }
        }


        UserProductFavoritesDB favoritesDB = null;
        try {
            favoritesDB = new UserProductFavoritesDB(mContext);
            OEDataRow combo = favoritesDB.select(combo_id);
            if (combo.hasField("name")) {
                name.setText(combo.getString("name"));
            }
            // stored types are "s_global_fav" / "p_global_fav"
            if (combo.hasField("type") && combo.getString("type").toLowerCase().endsWith("global_fav")) {
                globalCombo.setChecked(true);
            }
            else {
                globalCombo.setChecked(false);
            }
            // Loaded rows need an id above 0, a name and a qty above 0. Repeated ids keep their
            // first occurrence, the same rule the create popup uses when saving.
            ArrayList<Integer> looked = new ArrayList<Integer>();
            JSONArray prods = combo.getJSONArray("products_json");
            for (int i=0; i <prods.length(); i++) {
                JSONObject record = prods.getJSONObject(i);
                if (record.has("id") && record.getInt("id") > 0) {
                    if (record.has("name")&& record.has("qty")  && record.getInt("qty") > 0) {
                        if (!looked.contains(record.getInt("id"))) {
                            OEDataRow prod = new OEDataRow();
                            prod.put("id", record.getInt("id"));
                            prod.put("name", record.getString("name"));
                            prod.put("qty", record.getInt("qty"));
                            products.add(prod);
                            looked.add(record.getInt("id"));
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        refreshProductsList(mContext, products, productsLayout, prodsSpinnerObj);
        final String type = sec_pri;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog is opened here, and the popup itself is dismissed at the
                // end of this click either way. The Yes handler then works from the captured rows
                // and views.
                if(products.size() > 0) {
                    BaseFragment.ShowAlertDialog(mContext,"Update Combo?","Are you sure you want ot update this combo?","Yes",new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            OEValues values = new OEValues();
                            if (type.equalsIgnoreCase("s")) {
                                if (globalCombo.isChecked()) {
                                    values.put("type", "s_global_fav");
                                    values.put("partner_id", null);
                                }
                                else {
                                    values.put("type", "s_outlet_fav");
                                    values.put("partner_id", partner_id);
                                }
                            }
                            else {
                                if (globalCombo.isChecked()) {
                                    values.put("type", "p_global_fav");
                                    values.put("partner_id", null);
                                }
                                else {
                                    values.put("type", "p_outlet_fav");
                                    values.put("partner_id", partner_id);
                                }
                            }
                            values.put("user_id", OEUser.current(mContext).getUserId());
                            values.put("name", name.getText().toString());
                            values.put("active", true);
                            JSONArray prods = new JSONArray();
                            // Here every row that has an id is written, with no qty or duplicate
                            // check, unlike the create popup.
                            for (OEDataRow prod : products) {
                                if (prod.hasField("id")) {
                                    try {
                                        JSONObject record = new JSONObject();
                                        record.put("id", prod.getInt("id"));
                                        record.put("name", prod.getString("name"));
                                        record.put("qty", prod.getInt("qty"));
                                        prods.put(record);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // The stored combo is updated only when at least one row was built,
                            // but the upload and broadcast below run either way.
                            if (prods.length() > 0) {
                                values.put("products_json", prods);
                                try {
                                    UserProductFavoritesDB favoritesDB = new UserProductFavoritesDB(mContext);
                                    favoritesDB.update(values, combo_id);
                                    Toast.makeText(mContext, "Added products to bundle!!", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(mContext, "Added products to bundle Failed!!", Toast.LENGTH_SHORT).show();
                                    // Rethrowing after the toast skips the upload, the dismissal
                                    // of the dialog and the broadcast.
                                    throw new RuntimeException(e);

                                }
                            }

                            BaseFragment.PerformBackGroundTask(mContext, "Syncing Combo", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    UserProductFavoritesDB.performUpload(mContext);
                                    return null;
                                }
                            });
                            sweetAlertDialog.dismiss();
                            Intent ndIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            ndIntent.putExtra("prod_sync", "prod_sync");
                            mContext.sendBroadcast(ndIntent);
                        }
                    },"No",new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                }
                // Closes the popup on every submit click, right after the confirmation dialog
                // opens, and also when the row list is empty.
                popupWindow.dismiss();
            }
        });
        addProoductLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OEDataRow aprod = new OEDataRow();
                products.add(aprod);
                refreshProductsList(mContext, products, productsLayout, prodsSpinnerObj);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }


    /**
     * Rebuilds every product row from scratch on each call. Each row gets its own spinner adapter
     * over the shared spinner list and writes its choice back into its OEDataRow as id, name and
     * pos, and its quantity as qty. With three rows in products, three views are inflated and
     * added in list order.
     */
    private static void refreshProductsList(Context mContext, final List<OEDataRow> products, LinearLayout productsLayout, final List<SpinnerObject> prodsSpinnerObj) {
        productsLayout.removeAllViews();
        RelativeLayout singleLayout;
        for(final OEDataRow prod: products) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.product_favorites_list_item, null);
            singleLayout = (RelativeLayout) layout;
            ModifiedSearchableSpinner spinner = (ModifiedSearchableSpinner) singleLayout.findViewById(R.id.productSpinner);
            ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, prodsSpinnerObj);
            spinner.setAdapter(adapter);
            final EditText qty = (EditText) singleLayout.findViewById(R.id.quantity);
            // The listener is attached before setSelection below, so restoring a selection also
            // writes that entry's id, name and pos into the row.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l){
                    prod.put("id",prodsSpinnerObj.get(i).getId());
                    prod.put("name",prodsSpinnerObj.get(i).getValue());
                    prod.put("pos",i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Rows without pos, such as those loaded by the edit popup, are matched by id against
            // the spinner list. Rows chosen earlier go straight to their saved position.
            if (!prod.hasField("pos")) {
                for (int i=0; i < prodsSpinnerObj.size();i++) {
                    if (prod.hasField("id")) if (prod.getInt("id") == prodsSpinnerObj.get(i).getId()) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
            else  {
                spinner.setSelection(prod.getInt("pos"));
            }
            // The saved quantity is filled in before the watcher is added, so restoring it does
            // not trigger the watcher.
            if (prod.hasField("qty")) {
                qty.setText(""+prod.getInt("qty"));
            }
            qty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Non-empty text is parsed with Integer.parseInt, so it must be an integer
                    // string. Values of 0 or less are stored as 0, and clearing the field leaves
                    // the previous qty in place.
                    if (!editable.toString().equalsIgnoreCase("")) {
                        if (Integer.parseInt(editable.toString()) > 0) {
                            prod.put("qty", Integer.parseInt(editable.toString()));
                        }
                        else {
                            prod.put("qty", 0);
                        }
                    }
                }
            });
            RelativeLayout.LayoutParams rw = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are set in pixels: 8 on the left, right and bottom, 12 on top.
            rw.setMargins(8, 12, 8, 8);
            singleLayout.setLayoutParams(rw);
            productsLayout.addView(singleLayout);
        }
    }
}
