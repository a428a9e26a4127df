/*
 * Stores pricelist items locally and refreshes them from the server one pricelist at a time. The
 * column list ties each item to a pricelist and to a product through many-to-one fields.
 * DownloadPricelistItems pulls the items of each given pricelist separately. In its callback it
 * deletes that pricelist's local rows and inserts the returned records by hand in a single
 * transaction, marking each row as synced. A failure on one pricelist is printed, and the loop
 * goes on with the next one.
 */
package com.renroza.salesdiary.pricelist;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renroza.salesdiary.products.ProductsDB;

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

public class PricelistItemDB extends OEDatabase{
    /**
     * Kept so getModelColumns can build the related PricelistDB and ProductsDB for the many-to-one
     * columns.
     */
    Context mContext = null;
    public PricelistItemDB(Context context) throws Exception {
        super(context);
        mContext =context;
    }
    @Override
    public String getModelName() {
        return "product.pricelist.item";
    }
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        // Each item points to a local pricelist row and a product row through these many-to-one
        // links.
        cols.add(new OEColumn("pricelist_id", "Name", BaseFields.manyToOne(new PricelistDB(mContext))));
        cols.add(new OEColumn("product_id", "Product ID",BaseFields.manyToOne(new ProductsDB(mContext))));
        cols.add(new OEColumn("percent_price", "price percentage", BaseFields.numeric()));
        cols.add(new OEColumn("currency_id", "Currency ID", BaseFields.integer()));
        cols.add(new OEColumn("price_max_margin","Max margin", BaseFields.numeric()));
        cols.add(new OEColumn("price_min_margin","Min margin", BaseFields.numeric()));
        cols.add(new OEColumn("margin_variable","Margin Variable", BaseFields.bool()));
        cols.add(new OEColumn("lst_price","lst price", BaseFields.numeric()));
        cols.add(new OEColumn("final_price","Final Price", BaseFields.numeric()));
        cols.add(new OEColumn("cash_discount","discount", BaseFields.numeric()));
        // Hide is the only column declared here with a default, false.
        cols.add(new OEColumn("hide","Hide Product", BaseFields.bool(false)));
        cols.add(new OEColumn("extra_margin","Extra Margin",BaseFields.numeric()));
        cols.add(new OEColumn("fixed_cost","Fixed Cost", BaseFields.numeric()));
        return cols;
    }

    /**
     * Every id is pulled on its own, so a list of n pricelists makes n server requests; an empty
     * list does nothing.
     */
    public static void DownloadPricelistItems(final Context context, List<Object> ids) throws Exception {
        final PricelistItemDB pricedb = new PricelistItemDB(context);

        // The try sits inside the loop, so an exception for one pricelist is printed and the
        // remaining ids are still processed.
        for (final Object pricelist_id : ids) {
            try {
                ODomain domain = new ODomain();
                // Only the items whose pricelist_id equals the current id are requested.
                domain.add("pricelist_id", "=", pricelist_id);
                pricedb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        SQLiteDatabase db = pricedb.sqlHelper.getWritableDatabase();
                        // The old items of this pricelist are deleted and the new ones inserted in
                        // a single transaction, kept only once setTransactionSuccessful is reached.
                        db.beginTransaction();
                        try {
                        // Replace the local items of this pricelist with the synced ones
                        pricedb.RemoveDataRaw("pricelist_id = " + pricelist_id);
                        // The delete above runs even when the server returns no records, so a
                        // pricelist with no items on the server ends up with none locally.
                        JSONArray records = result.getSyncRecordsJSONArray();
                        if (records.length() > 0) {
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject jid = records.getJSONObject(i);
                                ContentValues vals = new ContentValues();
                                // id is required; getInt throws when it is missing, which ends
                                // this callback and rolls back the whole pricelist.
                                vals.put("id", jid.getInt("id"));
                                // A JSON null reads back from getString as the text "null", so
                                // these checks leave null or absent fields out of the insert.
                                if (jid.has("mid") && ! jid.getString("mid").equalsIgnoreCase("null") ) {
                                    vals.put("mid", jid.getString("mid"));
                                }
                                if (jid.has("hide") && ! jid.getString("hide").equalsIgnoreCase("null") ) {
                                    // hide and margin_variable are stored as their string form,
                                    // while the numeric fields go through getDouble or getInt.
                                    vals.put("hide", jid.getString("hide"));
                                }
                                if (jid.has("pricelist_id") && ! jid.getString("pricelist_id").equalsIgnoreCase("null") ) {
                                    // getInt needs a number or numeric string here; anything else
                                    // throws and rolls back this pricelist's changes.
                                    vals.put("pricelist_id", jid.getInt("pricelist_id"));
                                }
                                if (jid.has("extra_margin") && ! jid.getString("extra_margin").equalsIgnoreCase("null") ) {
                                    vals.put("extra_margin", jid.getDouble("extra_margin"));
                                }
                                if (jid.has("percent_price") && ! jid.getString("percent_price").equalsIgnoreCase("null") ) {
                                    vals.put("percent_price", jid.getDouble("percent_price"));
                                }
                                if (jid.has("fixed_cost") && ! jid.getString("fixed_cost").equalsIgnoreCase("null") ) {
                                    vals.put("fixed_cost", jid.getDouble("fixed_cost"));
                                }
                                if (jid.has("lst_price") && ! jid.getString("lst_price").equalsIgnoreCase("null") ) {
                                    vals.put("lst_price", jid.getDouble("lst_price"));
                                }
                                if (jid.has("final_price") && ! jid.getString("final_price").equalsIgnoreCase("null") ) {
                                    vals.put("final_price", jid.getDouble("final_price"));
                                }
                                if (jid.has("cash_discount") && ! jid.getString("cash_discount").equalsIgnoreCase("null") ) {
                                    vals.put("cash_discount", jid.getDouble("cash_discount"));
                                }
                                if (jid.has("product_id") && ! jid.getString("product_id").equalsIgnoreCase("null") ) {
                                    vals.put("product_id", jid.getInt("product_id"));
                                }
                                if (jid.has("price_max_margin") && ! jid.getString("price_max_margin").equalsIgnoreCase("null") ) {
                                    vals.put("price_max_margin", jid.getDouble("price_max_margin"));
                                }
                                if (jid.has("price_min_margin") && ! jid.getString("price_min_margin").equalsIgnoreCase("null") ) {
                                    vals.put("price_min_margin", jid.getDouble("price_min_margin"));
                                }
                                if (jid.has("margin_variable") && ! jid.getString("margin_variable").equalsIgnoreCase("null") ) {
                                    vals.put("margin_variable", jid.getString("margin_variable"));
                                }
                                // Rows written this way are marked as already synced, with the
                                // ordinal of SYNCED as the stored value.
                                vals.put("sync_status", OEDatabase.SYNC_STATUS.SYNCED.ordinal());
                                // Every inserted row gets the cid that the database instance
                                // reports.
                                vals.put("cid", pricedb.getCID());
                                // The insert writes straight to the table, skipping the ORM's own
                                // create path.
                                db.insert(pricedb.tableName(), null, vals);
                            }
                        }
                        db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        // The callback returns false once it has stored the records itself.
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
