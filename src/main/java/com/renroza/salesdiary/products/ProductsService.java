/*
 * Runs one product sync pass, but only when the products database returns a server helper. The
 * pull filter is built first. Local uploads are then pushed before the pull, and the pull result
 * is stored in a static field of the products list screen. The broadcast's status text is set to
 * the error message if any step throws.
 */
package com.renroza.salesdiary.products;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;

/**
 * Background sync for products: sends the products changed on the phone, pulls changed active
 * products from the server and announces the result with a broadcast.
 */
public class ProductsService extends OEService {
    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws Exception {
        ProductsDB db = new ProductsDB(context);
        OEHelper oe = db.getOEInstance();
        String sync_status = "Products Sync Complete";
        // With no server helper, the method returns without syncing and without sending any
        // broadcast.
        if (oe != null) {
            try {
                String last_updated = db.getLastUpdatedTime();
                ODomain domain = new ODomain();
                // An empty last-updated time leaves out the write_date filter, so every active
                // product is pulled instead of only the changed ones.
                if (last_updated.length() > 0) {
                    domain.add("write_date", ">", last_updated);
                }
                domain.add("active", "=", true);
                oe.PushToServer(db.SelectForUpload());
                // The pull result goes into a static field on ProductsList, which that screen can
                // read after the sync.
                ProductsList.UpdatedRecords = oe.PullFromServer(domain);
            } catch (Exception e) {
                sync_status = "Error syncing data with server!";
                aLog.error("performSync", e);
            } finally {
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                // Binding the intent to this app's package limits delivery to receivers inside the
                // app.
                intent.setPackage(context.getPackageName());
                intent.putExtra("status", sync_status);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public Service getService() {
        return this;
    }
}
