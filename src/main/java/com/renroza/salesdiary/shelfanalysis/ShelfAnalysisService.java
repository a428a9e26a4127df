/*
 * Moves shelf-photo rows between the device and the server. PerformUpload pushes qualifying local
 * rows, then trims old ones, and reports a status string. PerformSyncForPartner uploads beat
 * orders and shelf rows before pulling one partner's photos back. performSync is the sync-adapter
 * entry point and broadcasts the upload status.
 */
package com.renroza.salesdiary.shelfanalysis;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.beatorders.BeatOrdersService;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;

public class ShelfAnalysisService extends OEService {
    public final static String TAG = "ShelfAnalysisService";
    public final static BaseLogger aLog = BaseLogger.getLogger(TAG);

    public static String PerformUpload(Context context)
    {
        if(BaseLogger.isDebugEnabled())
        {
            aLog.info(TAG + "DownloadBeatTerritories()");
        }
        // Stays empty when no OE instance is available, so callers may receive an empty status.
        String status = "";
        try {
            ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
            OEHelper oe = shelfAnalysisDB.getOEInstance();
            if(oe != null) {
                // Only rows with a positive partner, and whose session_id and rel_id are each null
                // or positive, are pushed; a zero in either column keeps the row local.
                oe.PushToServer(shelfAnalysisDB.SelectForUpload("partner_id > ? and (session_id is null or session_id > 0)  and (rel_id > 0 or rel_id is null)", new String[]{"0"}));
                // Runs only after the push returns, so trimming follows sending; 30 is passed to
                // RemoveOldData as is.
                shelfAnalysisDB.RemoveOldData(30);
                status = "Orders Sync Complete";
            }
        }
        catch (LogHandledExecption ex)
        {
            status = TAG + " : Error Occured Syncing!!" ;
        }
        catch (Exception ex)
        {
            aLog.error(ex);
            status = "Error Occuered !!";
        }
        return status;
    }

    public static boolean PerformSyncForPartner(Context context, int partner_id)
    {
        new AppScope(context);
        if(BaseLogger.isDebugEnabled())
        {
            aLog.info(TAG + "DownloadBeatTerritories()");
        }
        try {
            // Beat orders go up before the gallery rows that reference them through activity_id.
            BeatOrdersService.PerformUpload(context);
            ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
            OEHelper oe = shelfAnalysisDB.getOEInstance();
            if(oe != null) {
                // PerformUpload catches its own errors and its status is ignored here, so the
                // boolean result reflects only the beat-order upload and the pull.
                PerformUpload(context);
                ODomain domain = new ODomain();
                domain.add("partner_id","=",partner_id);
                oe.PullFromServer(domain);
            }
        } catch (LogHandledExecption ex) {
            // already logged; still counts as success
        } catch (Exception ex) {
            aLog.error(ex);
            return false;
        }
        return true;
    }

    @Override
    public void performSync(Context context, Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncResult) {
        String status = PerformUpload(context);
        // Listeners receive the upload status in the status extra.
        Intent intent = new Intent("com.renroza.salesdiary" + ".SYNC_FINISH");
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

    @Override
    public Service getService() {
        return this;
    }
}
