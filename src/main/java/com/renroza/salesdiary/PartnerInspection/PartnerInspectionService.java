/*
 * Runs the inspection sync with the server. The sync framework calls performSync, which runs the
 * beat order sync first, then uploads local inspections and then their lines, and broadcasts the
 * resulting status text. A static SyncInProgress flag, checked and set under the class lock, lets
 * only one of the two upload methods run at a time and is cleared after each run. The
 * questionnaire and answer download method does not use this flag.
 */
package com.renroza.salesdiary.PartnerInspection;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.beatorders.BeatOrdersService;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;

import org.json.JSONObject;

public class PartnerInspectionService extends OEService {

    public static final String TAG = "PartnerInspectionService";
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);
    /**
     * The flag is tested and set under the class lock but cleared without it; volatile makes that
     * reset visible to other threads.
     */
    public static volatile boolean SyncInProgress;
    public static String PerformSyncData(Context context) throws Exception {
        String message = "PartnerInspectionService : Error Occured Syncing!!";
        SaleInspectionQuestionnareDB questionnareDB = new SaleInspectionQuestionnareDB(context);
        OEHelper oe = questionnareDB.getOEInstance();
        try {
            // With a stored last update time, only questionnaires written after it are pulled; an
            // empty string pulls them all. Answers are then pulled in full, with no domain.
            String lastupdate = questionnareDB.getLastUpdatedTime();
            ODomain domain = new ODomain();
            if (lastupdate.length() > 0) {
                domain.add("write_date", ">", lastupdate);
            }
            oe.PullFromServer(domain);
            oe =  new SaleInspectionAnswerDB(context).getOEInstance();
            oe.PullFromServer();
            message = "questionnaire Sync Complete";
        } catch (LogHandledExecption she) {
        } catch (Exception e) {
            aLog.error("performSync", e);
            message = "Error syncing Master data with server!";
        }
        return message;
    }


    public static String PerformSyncForPartner(Context context){
        synchronized (PartnerInspectionService.class) {
            // The check and the set happen in one locked block, so two callers cannot both start;
            // a caller that finds the guard busy returns at once without touching the data.
            if (SyncInProgress) {
                return "Inspection Sync already in Progress";
            }
            SyncInProgress = true;
        }
        // Stays empty if the lines table has no server helper.
        String message = "";
        if (BaseLogger.isDebugEnabled()) {
            aLog.info(TAG + "DownloadBeatTerritories()");
        }
        try {
            PartnerInspectionLinesDB partnerInspectionLinesDb = new PartnerInspectionLinesDB(context);
            OEHelper oe_pila = partnerInspectionLinesDb.getOEInstance();

            if (oe_pila != null) {
                JSONObject detail = null;
                do {
                    // Each pass takes one pending line as JSON. A null result is retried once, and
                    // the loop ends after a pass whose retry is still null.
                    detail = partnerInspectionLinesDb.SelectForUpload();
                    if (detail == null) {
                        detail = partnerInspectionLinesDb.SelectForUpload();
                    }
                    oe_pila.PushToServer(detail, true, null);
                } while (detail != null);
                message = "Inspection Sync Complete";
            }
        } catch (LogHandledExecption she) {
            message = TAG + " : Error Occured Syncing!!";
        } catch (Exception e) {
            aLog.error(e);
            message = "Error Occuered !!";
        }
        // The guard is cleared outside the try, so both normal exits and caught exceptions release
        // it.
        SyncInProgress = false;
        return message;
    }

    public static String performSyncData(Context context) {
        synchronized (PartnerInspectionService.class) {
            if (SyncInProgress) {
                return "Inspection Sync already in Progress";
            }
            SyncInProgress = true;
        }
        String message = "";
        if (BaseLogger.isDebugEnabled()) {
            aLog.info(TAG + "DownloadBeatTerritories()");
        }

        try {

            // Inspections refer to beat orders through activity_id, and lines refer to inspections
            // through inspection_id. This order handles each referenced table before the rows that
            // point to it.
            BeatOrdersService.performSyncData(context);

            PartnerInspectionDB partnerInspectionDB = new PartnerInspectionDB(context);
            OEHelper oe_pip = partnerInspectionDB.getOEInstance();

            if (oe_pip != null) {
                JSONObject detail = null;
                do {
                    detail = partnerInspectionDB.SelectForUpload();
                    if (detail == null) {
                        detail = partnerInspectionDB.SelectForUpload();
                    }
                    oe_pip.PushToServer(detail, true, null);
                } while (detail != null);

                PartnerInspectionLinesDB partnerInspectionLinesDb = new PartnerInspectionLinesDB(context);
                OEHelper oe_pila = partnerInspectionLinesDb.getOEInstance();

                // Lines are uploaded only when the inspection helper exists; if it is missing, the
                // message stays empty.
                if (oe_pila != null) {
                    JSONObject lineDetail = null;
                    do {
                        lineDetail = partnerInspectionLinesDb.SelectForUpload();
                        if (lineDetail == null) {
                            lineDetail = partnerInspectionLinesDb.SelectForUpload();
                        }
                        oe_pila.PushToServer(lineDetail, true, null);
                    } while (lineDetail != null);
                    message = "Inspection Sync Complete";
                }
            }
        } catch (LogHandledExecption she) {
            message = TAG + " : Error Occured Syncing!!";
        } catch (Exception e) {
            aLog.error(e);
            message = "Error Occuered !!";
        }
        SyncInProgress = false;
        return message;
    }

    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // The status text, whether success or error, is sent in the SYNC_FINISH broadcast's status
        // extra for any listening screen.
        String message = performSyncData(context);
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.putExtra("status", message);
        sendBroadcast(intent);
    }

    @Override
    public Service getService() {
        return this;
    }
}
