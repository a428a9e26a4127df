/*
 * Syncs territory data between the local database and the server. The sync-adapter entry point
 * calls the static performSync, which syncs zones, pushes locally changed territories and then
 * downloads. Afterwards it broadcasts SYNC_FINISH with a success status, or an error status if any
 * step threw. performTerritoriesDownload uses the installed modules to choose what to pull:
 * territory products for the user's own distributor, territory products for a delivery executive's
 * parent partner, or else the user's own territories. The remaining static helpers push or pull
 * related records for other screens and mostly catch their own exceptions.
 */
package com.renroza.salesdiary.manageterritory;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * services for managing territory sync.
 */
public class TerritoryService extends OEService {
    public static final String TAG = "TerritoryService";
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

    @Override
    public Service getService() {
        return this;
    }

    public static void performSync(Context aContext) throws Exception {
        ResZoneDB.PerformSyncData(aContext);
        ResTerritoryDB territoryDB = new ResTerritoryDB(aContext);
        territoryDB.getOEInstance().PushToServer(territoryDB.SelectForUpload());
        // performTerritoriesDownload pushes pending territories once more before it pulls. Any
        // exception it throws goes up to the caller.
        performTerritoriesDownload(aContext);
    }

    public static void performCurrentTrSync(Context aContext, int distributor_id) {
        // With distributor_id 0, nothing is uploaded and no broadcast is sent.
        if (distributor_id != 0) {
            try {
                TerritoryProductDB helper = new TerritoryProductDB(aContext);
                JSONObject ids = helper.SelectForUpload(false);
                helper.getOEInstance().PushToServer(ids);
            } catch (Exception e) {
                // A failed upload sends an error status and returns early, so the completion
                // broadcast below is sent only after a successful push.
                Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                i.putExtra("status", "Error uploading Territory Product to server!");
                aContext.sendBroadcast(i);
                return;
            } catch (Throwable e) {
                Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                i.putExtra("status", "Current Tr Sync Complete");
                aContext.sendBroadcast(i);
                throw e;
            }
            Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            i.putExtra("status", "Current Tr Sync Complete");
            aContext.sendBroadcast(i);
        }
    }

    public static void performTerritoriesDownload(Context aContext) throws Exception {
        ResTerritoryDB territoryDB = new ResTerritoryDB(aContext);
        territoryDB.getOEInstance().PushToServer(territoryDB.SelectForUpload());
        ODomain domain = new ODomain();
        // The branches exclude each other and are checked in this order, so a user with both the
        // distributor and delivery executive modules gets the distributor filter. The filter pulls
        // only active records that have a product and belong to the distributor given by the
        // user's partner id.
        if (ModulesConfig.IsInstalled("feature_distributor", aContext)) {
            domain.add("product_id", "!=", null);
            domain.add("active", "=", true);
            domain.add("distributor_id", "=", OEUser.current(aContext).getPartnerId().toString());
            new TerritoryProductDB(aContext).getOEInstance().PullFromServer(domain, true);
        } else if (ModulesConfig.IsInstalled("feature_delivery_executive", aContext)) {
            // For a delivery executive, the distributor is the parent_id of the user's partner
            // record. If that record is not stored locally or lacks parent_id, nothing is pulled.
            OEDataRow partner = new ResPartnerDB(aContext).select(OEUser.current(aContext).getPartnerId().intValue());
            if (partner != null && partner.hasField("parent_id")) {
                domain.add("product_id", "!=", null);
                domain.add("active", "=", true);
                domain.add("distributor_id", "=", partner.getInt("parent_id").toString());
                new TerritoryProductDB(aContext).getOEInstance().PullFromServer(domain, true);
            }
        } else if (territoryDB.getMyTerritoryIDs() != null && territoryDB.getMyTerritoryIDs().size() > 0) {
            domain.add("id", "in", territoryDB.getMyTerritoryIDs());
            territoryDB.getOEInstance().PullFromServer(domain, true);
        }
    }

    public static void DownloadBeatTerritories(Context context) {
        try {
            ResTerritoryDB helper = new ResTerritoryDB(context);
            helper.getOEInstance().PushToServer(helper.SelectForUpload());
            ODomain domain = new ODomain();
            // Failures in the push or the pull are only printed.
            domain.add("id", "in", helper.getMyTerritoryIDs());
            helper.getOEInstance().PullFromServer(domain, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void DownloadSuperStockistTerritories(Context context) {
        try {
            List<Object> territories = new ArrayList<>();
            ResTerritoryDB helper = new ResTerritoryDB(context);
            // The brackets are stripped from the list's toString to get a comma-separated id list,
            // so [4, 7] becomes "4, 7" inside the IN clause.
            String usersString = new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]", "");
            Cursor c = helper.RawQuery("select supplier_id,id from res_distributor where user_id in ( " + usersString + " )");
            if (c.moveToFirst()) {
                do {
                    // Each distributor row adds two ids to one flat list, supplier_id first and
                    // then its own id, before DownloadDistributorTerritoryProducts receives them.
                    territories.add(c.getInt(c.getColumnIndex("supplier_id")));
                    territories.add(c.getInt(c.getColumnIndex("id")));
                } while (c.moveToNext());
            }
            c.close();
            TerritoryProductDB.DownloadDistributorTerritoryProducts(context, territories);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void performSync(Context aContext, Account aAccount, Bundle aExtras, String aStType, ContentProviderClient aProvider, SyncResult aResult) {
        // The status starts as success and changes only if the static sync throws. The finally
        // block broadcasts it in both cases.
        String status = "Territory Upload Complete";
        try {

            performSync(aContext);

        } catch (Exception e) {

            status = "Error uploading Territory  to server!";
            aLog.error("Territory Upload", e);

        } finally {
            Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            i.putExtra("status", status);
            sendBroadcast(i);

        }
    }
}
