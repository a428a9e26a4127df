/*
 * Stores product.template records in the local product_template table and fills it from the server
 * with the templates that local product variants refer to. DownloadTemplatesInBatch empties the
 * table, finds every product_tmpl_id in product_product that has no template row, and sends those
 * ids to PerformTemplateDownload in groups of at most 150. The server callback writes the returned
 * JSON directly into SQLite, one transaction per batch, marking each row as synced.
 * getModelColumns defines the table schema, and DefaultGroupKey groups templates by category.
 */
package com.renroza.salesdiary.products;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renroza.salesdiary.master.ProductCatagoryDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductTemplateDB extends OEDatabase {

    /**
     * Kept so getModelColumns can build the category, brand and unit helpers that its many-to-one
     * columns need.
     */
    Context mContext;

    public ProductTemplateDB(Context context) throws Exception {
        super(context);

        mContext = context;
    }

    /**
     * Because the table is emptied first, the query returns every distinct template id used by any
     * product. For example, 320 ids are downloaded as batches of 150 and 150 inside the loop, then
     * the remaining 20 after it.
     */
    public static void DownloadTemplatesInBatch(Context context) throws Exception {
        new ProductTemplateDB(context).delete();
        ProductTemplateDB mDb = new ProductTemplateDB(context);
        ArrayList<Integer> mTemplateIds = new ArrayList<>();
        // Download missing templates in batches of 150 ids
        Cursor cr = mDb.RawQuery("Select distinct product_tmpl_id from product_product where product_tmpl_id not in (Select id from product_template) ");
        try {
        if (cr.moveToFirst()) {
            do {
                mTemplateIds.add(cr.getInt(0));
                if (mTemplateIds.size() >= 150) {
                    PerformTemplateDownload(mTemplateIds, mDb);
                    mTemplateIds = new ArrayList<>();
                }
            } while (cr.moveToNext());
        }
        } finally {
        if (cr != null)
            cr.close();
        }

        // Sends the final partial batch, which is smaller than 150 and was never reached by the
        // size check.
        if (mTemplateIds.size() > 0)
            PerformTemplateDownload(mTemplateIds, mDb);

    }


    /**
     * Pulls the templates whose ids are listed and inserts them through its own callback instead
     * of the default storage.
     */
    private static void PerformTemplateDownload(ArrayList<Integer> ids, final ProductTemplateDB mdb) throws Exception {
        ODomain dom = new ODomain();
        dom.add("id", "in", ids);

        mdb.getOEInstance().PullFromServer(dom, false, new BaseSyncHandleCallBack() {

            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                try {
                    // One ContentValues is reused and cleared for each record, so optional fields
                    // skipped for one template do not carry over from the one before.
                    ContentValues values = new ContentValues();
                    JSONArray res = result.getSyncRecordsJSONArray();
                    if (res.length() > 0) {
                        SQLiteDatabase db = mdb.sqlHelper.getWritableDatabase();
                        // All rows of a batch are committed together. If any record throws,
                        // endTransaction runs without success and the whole batch rolls back, and
                        // the exception is rethrown after it is printed.
                        db.beginTransaction();
                        try {
                        for (int i = 0; i < res.length(); i++) {
                            values.clear();
                            JSONObject objValue = res.getJSONObject(i);
                            values.put("id", objValue.getInt("id"));
                            values.put("name", objValue.getString("name"));
                            values.put("categ_id", objValue.getInt("categ_id"));
                            values.put("image_small_path", objValue.getString("image_small_path"));
                            // uom_id, brand_id and list_price are written only when their string
                            // form is not "null", so an empty server value leaves the column unset
                            // instead of failing getInt or getDouble.
                            if (objValue.get("uom_id") != null)
                                if (!objValue.getString("uom_id").equalsIgnoreCase("null"))
                                    values.put("uom_id", objValue.getInt("uom_id"));
                            if (objValue.get("brand_id") != null)
                                if (!objValue.getString("brand_id").equalsIgnoreCase("null"))
                                    values.put("brand_id", objValue.getInt("brand_id"));
                            values.put("default_code", objValue.getString("default_code"));
                            values.put("description", objValue.getString("description"));
                            if (objValue.get("list_price") != null)
                                if (!objValue.getString("list_price").equalsIgnoreCase("null"))
                                    values.put("list_price", objValue.getDouble("list_price"));

                            // Inserted rows are marked SYNCED and tagged with the helper's current
                            // cid.
                            values.put("sync_status", OEDatabase.SYNC_STATUS.SYNCED.ordinal());
                            values.put("cid", mdb.getCID());
                            db.insert(mdb.tableName(), null, values);
                        }
                        db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                return false;
            }
        });
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("image", "Image", BaseFields.blob(), 128));
        mColumns.add(new OEColumn("image_path", "Image Path", BaseFields.varchar(256), 130));
        mColumns.add(new OEColumn("image_small", "Image Small", BaseFields.blob(), 128));
        mColumns.add(new OEColumn("image_small_path", "Image Small Path", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("image_small_local", "Local File Path", BaseFields.file(), 1));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));
        mColumns.add(new OEColumn("categ_id", "Category", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 8));
        mColumns.add(new OEColumn("brand_id", "Brand", BaseFields.manyToOne(new ProductBrandDB(mContext)), 8));
        mColumns.add(new OEColumn("uom_id", "UOM", BaseFields.manyToOne(new ProductUomDB(mContext))));
        mColumns.add(new OEColumn("default_code", "Code", BaseFields.varchar(20), 4));
        mColumns.add(new OEColumn("description", "Description", BaseFields.text()));
        mColumns.add(new OEColumn("list_price", "Retailer Price(PTR)", BaseFields.numeric()));
        mColumns.add(new OEColumn("product_variant_count", "Variant Count", BaseFields.numeric(), 1));
        return mColumns;
    }

    /**
     * Template lists are grouped by category unless the caller chooses another key.
     */
    @Override
    public String DefaultGroupKey() {
        return "categ_id";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "product.template";
    }


    @Override
    public String getTableName() {
        return "product_template";
    }

}
