/*
 * Syncs product categories as an account sync service. It first pushes local categories with a
 * parent_id above 0 that are selected for upload. It then pulls categories whose parent is among
 * the locally synced ids, limited to those written since the last update when one is known. The
 * outcome is sent as a status string in a package-scoped broadcast.
 */
package com.renroza.salesdiary.products;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.master.ProductCatagoryDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;

public class ProductCategoryService extends OEService {

    public static final String TAG = ProductCategoryService.class.getSimpleName();


    public static final BaseLogger aLog = BaseLogger
            .getLogger(ProductCategoryService.class.getSimpleName());

    /**
     * Returns a status text rather than throwing for sync errors. It returns an empty string when
     * the table gives no server helper.
     */
    public static String performSyncData(Context context) throws Exception {
        if (BaseLogger.isDebugEnabled())
            aLog.info(TAG + "DownloadBeatTerritories()");
        String status = "";
        ProductCatagoryDB ptdb = new ProductCatagoryDB(context);
        OEHelper oe = ptdb.getOEInstance();
        if (oe != null) {
            try {
                String lastUpdatedTime = ptdb.getLastUpdatedTime();
                // The last-updated time is read before the push, so the pull filter relies on the
                // time from before this run's upload.
                oe.PushToServer(ptdb.SelectForUpload("parent_id > ?", new String[]{"0"}));

                ODomain dom = new ODomain();
                // An empty last-updated time means no date filter, so every category under the
                // synced parents is pulled.
                if (lastUpdatedTime.length() > 0)
                    dom.add("write_date", ">", lastUpdatedTime);
                dom.add("parent_id", "in", new ProductCatagoryDB(context).getSyncedIds());
                oe.PullFromServer(dom, true);
                status = "Product Category Sync Complete";
            } catch (LogHandledExecption e) {
                status = TAG + " : Error Syncing!!";
            } catch (Exception e) {
                status = e.getMessage();
                aLog.error(e);
            }
        }
        return status;
    }

    @Override
    public Service getService() {
        return this;
    }

    @Override
    public void performSync(Context context, Account account, Bundle extras,
                            String authority, ContentProviderClient provider, SyncResult syncResult) {
        String status = "";
        try {
            status = performSyncData(context);
        } catch (Exception e) {
            status = "Product Category Sync Error !!";
            aLog.error(e);
        } finally {
            // setPackage limits the broadcast to this app. The finally block sends it even when
            // performSyncData throws.
            Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            i.setPackage(context.getPackageName());
            i.putExtra("status", status);
            sendBroadcast(i);
        }
        Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        i.setPackage(context.getPackageName());
        i.putExtra("status", status);
        sendBroadcast(i);
    }
}
