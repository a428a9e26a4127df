/*
 * Runs the retailer stock sync: upload first, then download in retailer batches, then a broadcast
 * carrying a status text. The upload pushes beat orders, then stock rows, and, when the batch-date
 * feature is installed, stock log rows. Ids returned for stock rows with negative old ids are
 * copied into the matching log rows. The download asks the server method getRetailerStockIds for
 * each batch's stock, replaces the local rows for those retailers and, under the same feature,
 * pulls stock logs for the stored stock ids.
 */
package com.renroza.salesdiary.RetailerStock;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailerProductStockService extends OEService {
    public final static BaseLogger aLog = BaseLogger.getLogger("RetailerProductStockService");
    public static final String TAG = "RetailerProductStockService";

    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // The status text from performSyncData is broadcast with the SYNC_FINISH action whether or
        // not the sync succeeded.
        String status = performSyncData(context);
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.putExtra("status",status);
        this.sendBroadcast(intent);
    }

    @Override
    public Service getService() {
        return this;
    }

    public static boolean uploadRetailerStockS(final Context context)
    {
        try {
            // Beat orders are pushed before the stock rows; an exception here skips both the stock
            // and log uploads and makes the method return false.
            BeatOrdersService.PerformUpload(context);

            RetailerProductStockDB stockDB = new RetailerProductStockDB(context);
            OEHelper stockOE = stockDB.getOEInstance();
            // A null result from SelectForUpload skips the stock push.
            JSONObject params = stockDB.SelectForUpload();
            if(params != null) {
                stockOE.PushToServer(params, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult odoo_result) throws Exception {
                        int old_id;
                        int new_id;
                        JSONArray result = odoo_result.getSyncRecordsJSONArray();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject jsonObject = result.getJSONObject(i);
                            old_id = jsonObject.getInt("old_id");
                            // Only records whose old_id is below zero get their new id copied into
                            // the stock log rows that still carry the old id.
                            if (old_id < 0) {
                                new_id = jsonObject.getInt("new_id");
                                UpdateStockDependencies(context, old_id, new_id);
                            }
                        }
                        return true;
                    }
                });
            }

            // The log push follows the stock push, whose callback rewrites the log rows' stock_id
            // from old to new ids.
            if(ModulesConfig.IsInstalled("feature_retailer_stock_batchdate",context))
            {
                RetailerStockLogDB retailerStockLogDB = new RetailerStockLogDB(context);
                OEHelper oeHelper = retailerStockLogDB.getOEInstance();
                JSONObject params_stock_log = retailerStockLogDB.SelectForUpload();
                if (params_stock_log != null)
                {
                    oeHelper.PushToServer(params_stock_log);
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception yields false, even if some pushes already went through.
        return false;
    }
    /**
     * Download runs even when the upload failed, but the error text is then returned. Any
     * exception here yields the error text instead of the completion text.
     */
    public static String performSyncData(final Context context) {
        String sync_status="Error!";
        try {
            boolean uploaded = uploadRetailerStockS(context);
            RetailerDB retailerDB = new RetailerDB(context);
            List<OEDataRow> oeDataRows = retailerDB.select();
            List<Object> retailerIds = new ArrayList<>();
            for (int i = 0; i < oeDataRows.size(); i++) {
                retailerIds.add(oeDataRows.get(i).getInt("id"));
                // Ids are flushed when i is a non-zero multiple of 100 or at the last row, so the
                // first batch holds 101 ids and later batches hold 100; 250 retailers give batches
                // of 101, 100 and 49. An exception from any batch skips the rest and sets the
                // error status.
                if (i != 0 && i % 100 == 0) {
                    DownloadRetailerStockInBatch(context, retailerIds);
                    retailerIds = new ArrayList<>();
                } else if (oeDataRows.size() == i + 1) {
                    DownloadRetailerStockInBatch(context, retailerIds);
                    retailerIds = new ArrayList<>();
                }
            }
            sync_status = uploaded ? " Retailer Product Stocks Sync Complete" : "Error Occuered !!";
        } catch (Exception e) {
            e.printStackTrace();
            sync_status = "Error Occuered !!";
        }
        return sync_status;
    }

    /**
     * Returns false only when the server call yields no result; a result without a success key
     * leaves the local rows untouched and still returns true.
     */
    public static Boolean DownloadRetailerStockInBatch(final Context context, final List<Object> retailerIds) throws Exception {
        final RetailerProductStockDB stockDB = new RetailerProductStockDB(context);
        OdooResult f_result;
        JSONObject params = new JSONObject();
        params.put("retailer_ids", retailerIds);
        OdooSyncResponse response = null;
        response = stockDB.callMethod("getRetailerStockIds", params, new OdooSyncResponse());
        if (response != null && response.get() != null && response.get().result != null) {
            f_result = response.get().result;
        } else {
            return false;
        }
        if (f_result.has("success")) {
            List<Object> stockIds = new ArrayList<>();
            JSONArray stockArr = f_result.getJSONArray("success");
            OEValues stockValues;
            // Local stock for the whole batch is deleted before the new rows are created, so a
            // retailer with no returned stock ends up with none.
            stockDB.RemoveDataRaw("retailer_id in (" + retailerIds.toString().replace("[", "").replace("]", "") + ")");
            JSONArray jArray = stockArr;
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    // Records with an id of zero or below are skipped; a record that fails to read
                    // or create is printed and skipped without stopping the rest.
                    if (jArray.getJSONObject(i).getInt("id") > 0) {
                        stockValues = new OEValues();
                        stockValues.put("id", jArray.getJSONObject(i).getInt("id"));
                        stockIds.add(jArray.getJSONObject(i).getInt("id"));
                        stockValues.put("retailer_id", jArray.getJSONObject(i).getInt("retailer_id"));
                        stockValues.put("product_id", jArray.getJSONObject(i).getInt("product_id"));
                        stockValues.put("quantity", jArray.getJSONObject(i).getDouble("quantity"));
                        stockValues.put("uom_id", jArray.getJSONObject(i).getInt("uom_id"));
                        stockValues.put("stock_date", jArray.getJSONObject(i).getString("stock_date"));
                        stockDB.create(stockValues);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The log pull runs only when at least one stock row was created and the batch-date
            // feature is installed; a failure there is printed and does not change the return
            // value.
            if (stockIds.size() > 0 && ModulesConfig.IsInstalled("feature_retailer_stock_batchdate", context)) {
                try {
                    final RetailerStockLogDB retailerStockLogDB = new RetailerStockLogDB(context);
                    OEHelper oeHelper = retailerStockLogDB.getOEInstance();
                    ODomain domain = new ODomain();
                    domain.add("stock_id", "in", stockIds);
                    oeHelper.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult odoo_result) throws Exception {
                            // The callback deletes the local stock log rows for the batch's
                            // retailers and reports success.
                            retailerStockLogDB.RemoveDataRaw("retailer_id in (" + retailerIds.toString().replace("[", "").replace("]", "") + ")");
                            return true;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Rewrites stock_id from old_id to new_id on matching log rows and marks them UN_SYNCED;
     * failures are logged at SEVERE and not rethrown.
     */
    public static void UpdateStockDependencies(Context context, int old_id, Integer new_id) {
        try {
            OEValues values = new OEValues();
            values.put("stock_id", new_id);
            RetailerStockLogDB retailerStockLogDB = new RetailerStockLogDB(context);
            retailerStockLogDB.update(values, "stock_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            aLog.performLogging("Stock Dependency Update Failed", e.getMessage(), Level.SEVERE);
        }
    }
}
