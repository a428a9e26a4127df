/*
 * Syncs retailer stock audits both ways with the server, uploading first and then pulling.
 * Completed local masters with negative ids are pushed first. For each one the server accepts, its
 * stock and gallery rows are relinked from the temporary id to the server id, and then the gallery
 * images are pushed. Stock rows pending upload are pushed next. The pull then fetches masters for
 * one retailer or for all synced retailers. Inside the master callback it pulls the stock rows and
 * gallery rows whose master_id is among the fetched master ids.
 */
package com.renroza.salesdiary.RetailerStockAudit;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailerStockAuditService extends OEService {

    @Override
    public void performSync(Context context, Account acc, Bundle bndle, String string, ContentProviderClient cpc, SyncResult sr) throws Exception {
        // Passing 0 asks SyncAudits to cover every synced retailer instead of a single one.
        SyncAudits(context,0);
    }

    @Override
    public Service getService() {
        return null;
    }

    /**
     * Because performUpload runs first, local changes reach the server before server data is
     * pulled over them. A retailer_id of 0 filters masters to the ids RetailerDB reports as
     * synced, and any other value filters to that one retailer.
     */
    public static void SyncAudits(Context mContext, int retailer_id) {
        performUpload(mContext);
        // Final so the anonymous callback can add to it; it collects the server ids of the masters
        // returned by the pull.
        final List syncedmasterIds = new ArrayList();
        ODomain srach_domain_master = new ODomain();
        if (retailer_id == 0) {
            // If reading the synced ids throws, no retailer condition is added, and the pull below
            // still runs with that domain.
            try {
                srach_domain_master.add("retailer_id", "in", new RetailerDB(mContext).getSyncedIds());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else
            srach_domain_master.add("retailer_id", "=", retailer_id);
        try {

            RetailerStockMasterDB db = new RetailerStockMasterDB(mContext);
            OEHelper osyncm = db.getOEInstance();
            osyncm.PullFromServer(srach_domain_master, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    // The child pulls are started inside this callback, so their domain is built
                    // only after every master id in the result has been collected.
                    JSONArray mrecords = result.getJSONArray("records");
                    for (int i = 0; i < mrecords.length(); i++) {
                        JSONObject jobj = mrecords.getJSONObject(i);
                        syncedmasterIds.add(jobj.getInt("id"));
                    }
                    ODomain domain = new ODomain();
                    domain.add("master_id", "in", syncedmasterIds);
                    // Sync Stock
                    RetailerProductStockDB stockdb = new RetailerProductStockDB(mContext);
                    OEHelper osyncs = stockdb.getOEInstance();
                    // Stock rows are pulled for the same master ids; the callback reads the
                    // returned ids and reports success.
                    osyncs.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            List synchedIDy = new ArrayList();

                            JSONArray records_array = result.getJSONArray("records");

                            for (int i = 0; i < records_array.length(); i++) {
                                JSONObject obj = records_array.getJSONObject(i);
                                synchedIDy.add(obj.getInt("id"));
                            }

                            return true;
                        }
                    });
                    // Sync Gallery
                    RetailerStockGalleryDB gallerydb = new RetailerStockGalleryDB(mContext);
                    OEHelper oGallery = gallerydb.getOEInstance();
                    // Gallery rows are pulled with the same master_id domain as the stock rows.
                    oGallery.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {

                            return true;
                        }
                    });

                    return true;
                }
            });

        } catch (Exception ex) {
            // Any failure while pulling is printed and swallowed, so the method returns normally
            // to the sync caller.
            ex.printStackTrace();
        }
    }

    /**
     * Upload order is masters first, then gallery images (from inside the master callback or
     * directly), then stock rows. Every exception is caught here, so callers always go on to the
     * pull.
     */
    public static void performUpload(final Context mContext) {
        try {
            // Upload Master Data
            RetailerStockMasterDB db = new RetailerStockMasterDB(mContext);
            BaseSyncHandleCallBack listener = new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray results = result.getSyncRecordsJSONArray();
                    List<Object> synchedIds = new ArrayList<>();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject record = results.getJSONObject(i);
                        // A new_id containing "error" marks a record the server rejected. A
                        // negative old_id marks a record created on the device. Only accepted
                        // local records get their children relinked: for example old_id -3 with
                        // new_id 57 moves every stock and gallery row from master_id -3 to 57.
                        if (!record.getString("new_id").contains("error") && (record.getInt("old_id") < 0)) {
                            UpdateStockMasterDependencies(mContext, record.getInt("old_id"), record.getInt("new_id"));
                        }
                        // Every accepted record adds its server id here, whether it was new or
                        // already known, and the gallery pull after the upload uses these ids.
                        if (!record.getString("new_id").contains("error")) {
                            synchedIds.add(record.getInt("new_id"));
                        }
                    }
                    // Gallery sync runs from inside the master callback, so it runs after the
                    // relinking above has updated each gallery row's master_id.
                    performStockGallerySyncData(mContext, synchedIds);
                    return true;
                }
            };
            // Selects only masters with status "completed" and a negative id, meaning finished
            // audits that have no server id yet.
            JSONObject values = db.SelectForUpload("status = ? and id < ?", new String[]{"completed", "0"}, true, false, true);

            if (values != null) {

                db.getOEInstance().PushToServer(values, listener);
            } else {
                // With no masters to upload, pending gallery images are still pushed, and the
                // gallery pull runs with an empty id list.
                performStockGallerySyncData(mContext, new ArrayList<Object>());
            }

            //Upload Stock Product
            RetailerProductStockDB stockdb = new RetailerProductStockDB(mContext);
            // Stock rows are pushed separately after the master step; the push result is read but
            // not checked.
            JSONObject stock_values = stockdb.SelectForUpload();
            if (stock_values != null) {
                stockdb.getOEInstance().PushToServer(stock_values, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        JSONArray results = result.getSyncRecordsJSONArray();
                        return true;
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the gallery table has no OE instance, nothing is pushed or pulled and only the fixed
     * message is returned. Otherwise it pushes pending gallery rows with their file contents
     * attached, pulls gallery rows for the given master ids, then prunes via RemoveOldData.
     * Exceptions propagate to the caller.
     */
    public static String performStockGallerySyncData(final Context context, final List<Object> mSynchedMasterIDs) throws Exception {
        RetailerStockGalleryDB gallerydb = new RetailerStockGalleryDB(context);
        OEHelper oGallery = gallerydb.getOEInstance();
        if (oGallery != null) {
            JSONObject gallery_values = gallerydb.SelectForUpload();
            if (gallery_values != null) {

                // Replaces the "data" array with one built by FileHelper.addAttachmentData from
                // each row's local_path column, so the push carries the image files.
                gallery_values.put("data", FileHelper.addAttachmentData(context,
                        (JSONArray) gallery_values.get("data"), "local_path", "", gallerydb));
            }
            if (gallery_values != null)
                oGallery.PushToServer(gallery_values);
            ODomain domain = new ODomain();
            domain.add("master_id", "in", mSynchedMasterIDs);
            gallerydb.getOEInstance().PullFromServer(domain);
            gallerydb.RemoveOldData(30);
        }
        return "Stock Audit Sync Complete";
    }

    /**
     * Rewrites master_id from the temporary id to the server id in both child tables, marking the
     * rows UN_SYNCED so they are uploaded again with the new link. When the two ids are equal
     * nothing changes. Errors are only logged, so one failed relink does not stop the upload loop.
     */
    private static void UpdateStockMasterDependencies(final Context context, int oldID, int mNewID) {
        try {
            if (oldID != mNewID) {
                OEValues mvalues = new OEValues();
                mvalues.put("master_id", mNewID);
                new RetailerProductStockDB(context).update(mvalues, "master_id = ?", new String[]{"" + oldID}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                new RetailerStockGalleryDB(context).update(mvalues, "master_id = ?", new String[]{"" + oldID}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("SaleExpenseservice", ex.toString());
        }
    }
}
