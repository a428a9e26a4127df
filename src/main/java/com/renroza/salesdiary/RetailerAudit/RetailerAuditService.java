/*
 * Moves retail audit data between the device's local tables and the server, and decides which
 * audits apply to an outlet on a visit. A sync first pushes beat orders, audit sessions, audit
 * lines and shelf analysis upward. It then pulls the audit-to-territory and audit-to-outlet links,
 * collects the audit ids they name, pulls the active audit masters for those ids, and then pulls
 * their lines and criteria. Next it asks the server for the audit sessions of the relevant outlets
 * and downloads the ones missing locally, in groups of at most 80. The two fetch methods work only
 * on the synced local tables: they match each linked audit's criteria against the outlet's
 * attributes and today's date, and return the passing audit ids as a comma-ended string.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisService;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OESQLiteHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the two overrides, every method is static and can be called directly without a
 * service instance. The only field is the shared logger, so the static sync methods carry no state
 * between calls.
 */
public class RetailerAuditService extends OEService{

    /**
     * Records errors from the inner block of the full sync, registered under the logger name given
     * here.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger("Main Activity");
    /**
     * Sync framework entry point. It always runs a full sync, because passing zero for both the
     * retailer and the territory makes SyncAudits take every all-data branch.
     */
    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws Exception {
        // SyncAudits catches its own errors and always returns 0, so nothing from it reaches the
        // sync framework through an exception or the return value.
        SyncAudits(context,0,0);
    }


    /**
     * Pushes pending audit work, then refreshes the given server sessions from the server.
     * Uploading comes first because the download deletes and re-inserts the local audit lines of
     * those sessions, which would drop any local edits not yet sent.
     */
    public static void performSingleSessionAuditUpate(Context context,List<Integer> sessionIds ){
        // Runs the upload and the download under one try, so a failure in the upload also skips
        // the download.
        try {
            //Updation Section
            performAuditUpload(context );

            //Download Section
            performSessionDownload(sessionIds,context);
        }catch (Exception ex){
            // Rewraps any exception, checked or not, in a RuntimeException, so callers need no
            // throws clause but still see the failure.
            throw new RuntimeException(ex);
        }

    }


    /**
     * A zero retailer_id and a zero territory_id mean a full sync. A non-zero territory narrows
     * the territory link pull. A non-zero retailer narrows the session request. Either one stops
     * the master, line and criteria tables from being wiped. Errors are caught and logged inside,
     * and the result is always 0.
     */
    public static int SyncAudits(Context context,int retailer_id,int territory_id){
        // The trace name depends only on retailer_id, so a call that narrows only the territory is
        // still recorded as a full sync.
        Trace myTrace = retailer_id==0? FirebasePerformance.getInstance().newTrace("RetailAuditFullSync") : FirebasePerformance.getInstance().newTrace("SingleRetailerAuditSync");
        // Tags the trace with the current user's company key so timings can be split by company.
        myTrace.putAttribute("ckey", OEUser.current(context).getCompanyKey());
        // Starts as false and is set to true only when the inner block finishes without an
        // exception, so a failed sync keeps false on the trace.
        myTrace.putAttribute("success", "false");
        myTrace.start();
        // Taken before any work so the logged duration covers upload, pulls and session downloads.
        Date startTime = new Date();
        // This outer try catches failures from the upload and from building the table helpers.
        // Those failures are only printed, and the trace keeps success as false.
        try {
            // Pushes local beat orders, sessions, lines and shelf analysis before any local table
            // is cleared or refilled below. This call uses MainActivity.mContext rather than the
            // context argument.
            performUpload(MainActivity.mContext);

            // SYNCING AUDIT TERRITORIES
            final AuditTerritoryRelDB auditTerritoryRelDB = new AuditTerritoryRelDB(context);
            final AuditOutletRelDB auditOutletRelDB = new AuditOutletRelDB(context);
            final AuditCriteriaDB auditCriteriaDB = new AuditCriteriaDB(context);

            // Any exception from the pulls or the session request lands in the catch below. That
            // catch logs through aLog and skips the rest of this block, including setting success
            // to true.
            try {
                // Product templates are downloaded in batches only when neither the retailer nor
                // the territory narrows the sync.
                if(retailer_id==0 && territory_id==0) {
                    ProductTemplateDB.DownloadTemplatesInBatch(MainActivity.mContext);
                }


                // Collects the distinct audit ids named by the territory and outlet links. The
                // size check after both pulls reads this list, so it depends on each callback
                // having run by the time PullFromServer returns.
                final List<Integer> newAuditList = new ArrayList<>();
                List<Object> territoryIds = new ArrayList<>();
                // With no territory given, the pull covers every territory id returned by
                // getMyTerritoryIDs. Otherwise it covers only the one requested, for example just
                // 12.
                if(territory_id==0) {
                    ResTerritoryDB territoryDB = new ResTerritoryDB(context);
                    territoryIds = territoryDB.getMyTerritoryIDs();
                }else{
                    territoryIds.add(territory_id);
                }
                // Filters the territory link pull to rows whose territory_id is in the chosen
                // list.
                ODomain audtiTerritoryDomain = new ODomain();
                audtiTerritoryDomain.add("territory_id", "in", territoryIds);
                auditTerritoryRelDB.getOEInstance().PullFromServer(audtiTerritoryDomain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        // Before ids are collected, the local links are cleared: every row when
                        // all territories are pulled, otherwise only the requested territory's
                        // rows. For territory 12 the raw condition is territory_id=12.
                        if (territory_id==0)
                            auditTerritoryRelDB.RemoveAllData();
                        else
                            auditTerritoryRelDB.RemoveDataRaw("territory_id="+territory_id);
                        // Reads the raw records the server returned for this pull, and takes audit
                        // ids only from those.
                        JSONArray syncRecords = result.getSyncRecordsJSONArray();
                        for (int i = 0; i < syncRecords.length(); i++) {
                            JSONObject object = syncRecords.getJSONObject(i);
                            // Records without an audit_id are skipped. The contains check keeps
                            // each id once: if two territories both link audit 5, the list holds 5
                            // a single time.
                            if (object.has("audit_id")) {
                                if (!newAuditList.contains(object.getInt("audit_id")))
                                    newAuditList.add(object.getInt("audit_id"));
                            }
                        }
                        // Returns true, as does each callback here except the audit line callback
                        // in the session download, which writes its rows itself and returns false.
                        return true;
                    }
                });
                // END AUDIT TERRITORIES


                // SYNCING AUDIT OUTLETS
                ODomain auditOutletDomain = new ODomain();
                // The outlet pull is never narrowed by retailer_id. It always covers every synced
                // retailer id followed by every synced distributor id.
                List<Object> retailerSyncedIds = new RetailerDB(MainActivity.mContext).getSyncedIds();
                List<Object> distributorSyncedIds = new DistributorDB(MainActivity.mContext).getSyncedIds();
                // Appends the distributor ids onto the retailer id list in place, so one list
                // feeds the outlet_id filter. For example, retailers 3 and 4 plus distributor 9
                // give 3, 4, 9.
                retailerSyncedIds.addAll(distributorSyncedIds);
                auditOutletDomain.add("outlet_id", "in", retailerSyncedIds);
                auditOutletRelDB.getOEInstance().PullFromServer(auditOutletDomain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        // Every local outlet link is cleared whatever the arguments, because this
                        // pull always covers the full set of synced outlets.
                        auditOutletRelDB.RemoveAllData();
                        JSONArray syncRecords = result.getSyncRecordsJSONArray();
                        for (int i = 0; i < syncRecords.length(); i++) {
                            JSONObject object = syncRecords.getJSONObject(i);
                            // Adds outlet-linked audit ids to the same list the territory pull
                            // filled, again skipping ids already present, so both sources feed one
                            // master pull.
                            if (object.has("audit_id")) {
                                if (!newAuditList.contains(object.getInt("audit_id")))
                                    newAuditList.add(object.getInt("audit_id"));
                            }
                        }
                        return true;
                    }
                });
                // END AUDIT OUTLETS


                // SYNCING AUDIT DATA
                if (newAuditList.size() > 0) {
                    // Holds only the ids the server actually returned as masters. Children are
                    // then pulled just for those, and not for every id in the link list.
                    final List<Integer> syncedAuditList = new ArrayList<>();
                    ODomain auditMasterDomain = new ODomain();
                    auditMasterDomain.add("id", "in", newAuditList);
                    // Inactive audits are filtered out on the server, so their ids never reach
                    // syncedAuditList and their lines and criteria are not pulled.
                    auditMasterDomain.add("active", "=", true);
                    final AuditMasterDB auditMasterDB = new AuditMasterDB(context);
                    auditMasterDB.getOEInstance().PullFromServer(auditMasterDomain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            // The master table is emptied only on a full sync. A narrowed sync
                            // keeps existing masters alongside whatever this pull returns.
                            if (retailer_id == 0 && territory_id==0)
                                auditMasterDB.RemoveAllData();
                            JSONArray syncRecords = result.getSyncRecordsJSONArray();
                            for (int i = 0; i < syncRecords.length(); i++) {
                                JSONObject object = syncRecords.getJSONObject(i);
                                if (object.has("id")) {
                                    if (!syncedAuditList.contains(object.getInt("id")))
                                        syncedAuditList.add(object.getInt("id"));
                                }
                            }
                            return true;
                        }
                    });

                    //region Audit Children Sync
                    if (syncedAuditList.size() > 0) {
                        ODomain auditTChildDomain = new ODomain();
                        // One audit_id domain drives both the master line pull and the criteria
                        // pull.
                        auditTChildDomain.add("audit_id", "in", syncedAuditList);
                        final AuditMasterLineDB auditMasterLineDB = new AuditMasterLineDB(context);
                        auditMasterLineDB.getOEInstance().PullFromServer(auditTChildDomain, false, new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult result) {
                                // As with the masters, local master lines are cleared only on a
                                // full sync.
                                if (retailer_id == 0 && territory_id==0)
                                    auditMasterLineDB.RemoveAllData();
                                return true;
                            }
                        });
                        // Pulls the criteria that FetchAudits and FetchStockAudits later group by
                        // type to decide eligibility.
                        auditCriteriaDB.getOEInstance().PullFromServer(auditTChildDomain, false, new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult result) {
                                // Local criteria are cleared only on a full sync, which matches
                                // the master and line handling above.
                                if (retailer_id == 0 && territory_id==0)
                                    auditCriteriaDB.RemoveAllData();
                                return true;
                            }
                        });
                    }
                    //endregion Audit Children Sync

                }

                // Builds the request body {"retailer_ids": [...]} for the server method that lists
                // audit sessions.
                JSONObject retailer_ids_object = new JSONObject();
                JSONArray retailer_id_array = new JSONArray();
                // Only retailer_id narrows this list; territory_id has no effect here. A full
                // request carries every synced retailer id and then every synced distributor id.
                if(retailer_id==0) {
                    RetailerDB retailerDB = new RetailerDB(MainActivity.mContext);
                    List<Object> retailerIds = retailerDB.getSyncedIds();
                    for (Object id : retailerIds)
                        retailer_id_array.put(id);

                    DistributorDB distributorDB = new DistributorDB(MainActivity.mContext);
                    List<Object> distributorIds = distributorDB.getSyncedIds();
                    for (Object id : distributorIds)
                        retailer_id_array.put(id);
                }else{
                    // A single outlet sync asks only for that outlet's sessions, for example [42].
                    retailer_id_array.put(retailer_id);
                }
                retailer_ids_object.put("retailer_ids", retailer_id_array);
                JSONArray results = null;
                // With no outlets the server is not called, results stays null, and the session
                // steps below are skipped.
                if(retailer_id_array.length()>0) {
                    OdooSyncResponse sync = new OdooSyncResponse();
                    // Calls the named method on the retail_audit_session model and blocks on get()
                    // for the reply. It then reads results.success from that reply. If either key
                    // is missing, a JSONException is thrown and handled by the inner catch.
                    results = new AppScope(MainActivity.mContext).getServerInstance().callCustomMethod("retail_audit_session", "getRetailerAuditSessions", retailer_ids_object, null, null, null, sync)
                            .get().result.getJSONObject("results").getJSONArray("success");
                }

                // Gathers the server session ids in reply order. Entries without a session_id are
                // skipped.
                List<Integer> sessionIds = new ArrayList<>();
                if(results!=null && results.length()>0) {
                    for (int j = 0; j < results.length(); j++) {
                        JSONObject session = results.getJSONObject(j);
                        if (session.has("session_id")) {
                            sessionIds.add(session.getInt("session_id"));
                        }
                    }
                }


                // When the server reports no sessions, nothing is downloaded and the local cleanup
                // below does not run either.
                if(sessionIds.size()>0){
                    RetailAuditSessionDB retailAuditSessionDB = new RetailAuditSessionDB(context);

                    // Old sessions are cleared whenever retailer_id is zero, which includes syncs
                    // narrowed only by territory.
                    if(retailer_id==0) {
                        //Removing old Audit for Full Sync
                        List<Integer> oldSessionToRemove = new ArrayList<>();
                        // Selects local sessions with sync_status 0 that are either draft or
                        // processing, or completed with a create_time that sorts before the value
                        // OEDate.getDateBefore(15) returns. The comparison is a plain string
                        // comparison in SQL.
                        Cursor cur_old_sessions = retailAuditSessionDB.RawQuery("select id from retail_audit_session where sync_status=0 and (( status in ('draft','processing') ) or ( status ='completed' and create_time<'" + OEDate.getDateBefore(15) + "')  )");
                        // Copies each matching id out of the cursor, and the cursor is closed
                        // right after.
                        if (cur_old_sessions.moveToFirst()) {
                            do {
                                oldSessionToRemove.add(cur_old_sessions.getInt(0));
                            } while (cur_old_sessions.moveToNext());
                        }
                        cur_old_sessions.close();

                        // Sessions, their audit lines and their shelf analysis rows are removed
                        // with the same id list, so no lines are left pointing at a deleted
                        // session.
                        if (oldSessionToRemove.size() > 0) {
                            RetailAuditSessionDB removeSessiondb = new RetailAuditSessionDB(context);
                            // The list's text form has its brackets stripped to build the IN
                            // clause. For example, [7, 8] gives id in (7, 8).
                            removeSessiondb.RemoveDataRaw("id in (" + oldSessionToRemove.toString().replace("[", "").replace("]", "") + ")");
                            RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(context);
                            retailAuditLineDB.RemoveDataRaw("session_id in (" + oldSessionToRemove.toString().replace("[", "").replace("]", "") + ")");
                            ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(context);
                            shelfAnalysisDB.RemoveDataRaw("session_id in (" + oldSessionToRemove.toString().replace("[", "").replace("]", "") + ")");
                        }
                    }//End of full Sync Old Audit Removal

                    //Now Download
                    List<Object> sessionSyncedIds = retailAuditSessionDB.getSyncedIds();
                    // Server sessions not yet stored locally are downloaded in batches of 80. For
                    // example, 170 new ids become downloads of 80 and 80 inside the loop, and the
                    // remaining 10 after it.
                    List<Integer> downloadSessionIds = new ArrayList<>();
                    for(Integer session_id : sessionIds) {
                        // sessionSyncedIds was read before any download, so this check uses the
                        // local state as it was before this sync.
                        if (!sessionSyncedIds.contains(session_id)) {
                            downloadSessionIds.add(session_id);
                            // After a full batch is sent, a fresh list is started so the same ids
                            // are not sent again.
                            if(downloadSessionIds.size() == 80){
                                performSessionDownload(downloadSessionIds,MainActivity.mContext);
                                downloadSessionIds = new ArrayList<>();
                            }
                        }
                    }
                    // Sends whatever is left after the last full batch of 80.
                    if(downloadSessionIds.size()>0){
                        performSessionDownload(downloadSessionIds,MainActivity.mContext);
                    }

                    //Download again the draft trax availability sessions already stored
                    List<Integer> updateSessionIds = new ArrayList<>();
                    // Sessions already stored locally are downloaded again only if their local
                    // type is trax_availability and their status is draft. Because the
                    // pre-download snapshot is used, sessions downloaded just above are not
                    // downloaded twice.
                    for(Integer session_id : sessionIds) {
                        if (sessionSyncedIds.contains(session_id)) {
                            // Each stored session's row is read through its own helper instance.
                            OEDataRow session = new RetailAuditSessionDB(MainActivity.mContext).select(session_id);
                            // Both the type and status checks are case-insensitive, and rows
                            // missing either field are left alone.
                            if(session.hasField("type") && session.getString("type").equalsIgnoreCase("trax_availability")) {
                                if(session.hasField("status") && session.getString("status").equalsIgnoreCase("draft")) {
                                    updateSessionIds.add(session_id);
                                }
                            }
                        }
                    }
                    // These re-downloads are sent in one call, with no batching.
                    if(updateSessionIds.size()>0){
                        performSessionDownload(updateSessionIds,MainActivity.mContext);
                    }

                }
                // Reached only when every pull and download above finished without an exception.
                myTrace.putAttribute("success", "true");

            }catch (Exception ex){
                // The error is logged, and the method still goes on to record the duration and
                // stop the trace.
                aLog.error("Audit Sync Error", ex);
            }
        }catch (Exception e){
            // Failures outside the inner try are only printed, and the method still returns 0
            // below.
            e.printStackTrace();
        }

        // Duration runs from the start of the method to here, including time lost to a failed
        // step.
        Date endTime = new Date();
        long diff = endTime.getTime() - startTime.getTime();
        // Integer division reports whole seconds. For example, 4500 ms is logged as 4.
        Log.d("AuditSyncEnded", "SyncAuditsTimeTaken: "+diff/1000);
        myTrace.stop();
        // Always 0, so callers cannot tell from the return value whether the sync succeeded.
        return 0;
    }

    /**
     * Downloads the given server sessions, then their audit lines, then their shelf analysis rows.
     * Failures propagate to the caller. The same id list feeds the server domains and the local
     * delete clause.
     */
    public static void performSessionDownload(List<Integer> session_ids, Context context) throws Exception {
        //region Audit Session
        ODomain auditSessionDomain = new ODomain();
        // Filters the session pull to exactly the requested server ids.
        auditSessionDomain.add("id", "in", session_ids);
        RetailAuditSessionDB retailAuditSessionDB = new RetailAuditSessionDB(context);
        // The session callback adds nothing, so the rows are handled the same way as in the other
        // pulls that return true.
        retailAuditSessionDB.getOEInstance().PullFromServer(auditSessionDomain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) {
                return true;
            }
        });
        //endregion

        //region Audit Line
        ODomain auditLineDomain = new ODomain();
        // This session_id domain is reused below for the shelf analysis pull, so both children
        // come from the same set of sessions.
        auditLineDomain.add("session_id", "in", session_ids);
        final RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(context);
        // Audit lines are written by this callback itself rather than left to the pull.
        retailAuditLineDB.getOEInstance().PullFromServer(auditLineDomain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                // Local lines are replaced only when the server returned at least one line. If it
                // returned none, existing local lines for these sessions stay in place.
                JSONArray syncRecordsJSONArray = result.getSyncRecordsJSONArray();
                if (syncRecordsJSONArray.length() > 0 ) {
                    // Deletes lines for every requested session, not only for the sessions that
                    // came back with lines. For example, [10, 11] gives session_id in (10, 11).
                    retailAuditLineDB.RemoveDataRaw("session_id in ("+session_ids.toString().replace("[", "").replace("]", "")+")");
                    // Inserts go straight to the shared writable database inside one transaction.
                    SQLiteDatabase db = OESQLiteHelper.getInstance(MainActivity.mContext).getWritableDatabase();
                    db.beginTransaction();
                    // endTransaction in the finally block rolls back any inserts made if an
                    // exception stops the loop before setTransactionSuccessful.
                    try {
                    for (int counter = 0; counter < syncRecordsJSONArray.length(); counter++) {
                        JSONObject obj = syncRecordsJSONArray.getJSONObject(counter);
                        ContentValues values = new ContentValues();
                        // The id, session_id and name fields are read unconditionally. A record
                        // missing one of them throws, which stops the loop and propagates out of
                        // the callback.
                        values.put("id", obj.getInt("id"));
                        values.put("session_id", obj.getInt("session_id"));
                        values.put("name", obj.getString("name"));

                        // Each optional field is copied only if present and its text is neither
                        // "null" nor empty. A JSON null reads as the text "null", so "categ_id":
                        // null is skipped and that column gets the table's default.
                        if (obj.has("categ_id") && !obj.getString("categ_id").equalsIgnoreCase("null") && !obj.getString("categ_id").equalsIgnoreCase(""))
                            values.put("categ_id", obj.getInt("categ_id"));

                        // The getInt reads on these fields also accept numeric strings, such as
                        // "5", because of org.json's coercion.
                        if (obj.has("brand_id") && !obj.getString("brand_id").equalsIgnoreCase("null") && !obj.getString("brand_id").equalsIgnoreCase(""))
                            values.put("brand_id", obj.getInt("brand_id"));

                        if (obj.has("template_id") && !obj.getString("template_id").equalsIgnoreCase("null") && !obj.getString("template_id").equalsIgnoreCase(""))
                            values.put("template_id", obj.getInt("template_id"));

                        if (obj.has("product_id") && !obj.getString("product_id").equalsIgnoreCase("null") && !obj.getString("product_id").equalsIgnoreCase(""))
                            values.put("product_id", obj.getInt("product_id"));

                        if (obj.has("product_id") && !obj.getString("product_id").equalsIgnoreCase("null") && !obj.getString("product_id").equalsIgnoreCase(""))
                            values.put("product_id", obj.getInt("product_id"));

                        if (obj.has("variant_name") && !obj.getString("variant_name").equalsIgnoreCase("null") && !obj.getString("variant_name").equalsIgnoreCase(""))
                            values.put("variant_name", obj.getString("variant_name"));

                        // The sos, volume, growth and ms measures are stored as doubles.
                        if (obj.has("sos") && !obj.getString("sos").equalsIgnoreCase("null") && !obj.getString("sos").equalsIgnoreCase(""))
                            values.put("sos", obj.getDouble("sos"));

                        if (obj.has("volume") && !obj.getString("volume").equalsIgnoreCase("null") && !obj.getString("volume").equalsIgnoreCase(""))
                            values.put("volume", obj.getDouble("volume"));

                        if (obj.has("growth") && !obj.getString("growth").equalsIgnoreCase("null") && !obj.getString("growth").equalsIgnoreCase(""))
                            values.put("growth", obj.getDouble("growth"));

                        if (obj.has("ms") && !obj.getString("ms").equalsIgnoreCase("null") && !obj.getString("ms").equalsIgnoreCase(""))
                            values.put("ms", obj.getDouble("ms"));

                        if (obj.has("availability") && !obj.getString("availability").equalsIgnoreCase("null") && !obj.getString("availability").equalsIgnoreCase(""))
                            values.put("availability", obj.getString("availability"));

                        if (obj.has("priority") && !obj.getString("priority").equalsIgnoreCase("null") && !obj.getString("priority").equalsIgnoreCase(""))
                            values.put("priority", obj.getString("priority"));

                        if (obj.has("competitor_id") && !obj.getString("competitor_id").equalsIgnoreCase("null") && !obj.getString("competitor_id").equalsIgnoreCase(""))
                            values.put("competitor_id", obj.getInt("competitor_id"));

                        if (obj.has("comp_product_id") && !obj.getString("comp_product_id").equalsIgnoreCase("null") && !obj.getString("comp_product_id").equalsIgnoreCase(""))
                            values.put("comp_product_id", obj.getInt("comp_product_id"));

                        if (obj.has("checkpoint_id") && !obj.getString("checkpoint_id").equalsIgnoreCase("null") && !obj.getString("checkpoint_id").equalsIgnoreCase(""))
                            values.put("checkpoint_id", obj.getInt("checkpoint_id"));

                        if (obj.has("front_facing") && !obj.getString("front_facing").equalsIgnoreCase("null") && !obj.getString("front_facing").equalsIgnoreCase(""))
                            values.put("front_facing", obj.getInt("front_facing"));

                        if (obj.has("lod") && !obj.getString("lod").equalsIgnoreCase("null") && !obj.getString("lod").equalsIgnoreCase(""))
                            values.put("lod", obj.getString("lod"));


                        if (obj.has("lod_value") && !obj.getString("lod_value").equalsIgnoreCase("null") && !obj.getString("lod_value").equalsIgnoreCase(""))
                            values.put("lod_value", obj.getString("lod_value"));

                        if (obj.has("checkpoint_name") && !obj.getString("checkpoint_name").equalsIgnoreCase("null") && !obj.getString("checkpoint_name").equalsIgnoreCase(""))
                            values.put("checkpoint_name", obj.getString("checkpoint_name"));

                        if (obj.has("checkpoint_type") && !obj.getString("checkpoint_type").equalsIgnoreCase("null") && !obj.getString("checkpoint_type").equalsIgnoreCase(""))
                            values.put("checkpoint_type", obj.getString("checkpoint_type"));

                        // The uom_json and batch_json values are stored as their raw JSON text
                        // rather than parsed.
                        if (obj.has("uom_json") && !obj.getString("uom_json").equalsIgnoreCase("null") && !obj.getString("uom_json").equalsIgnoreCase(""))
                            values.put("uom_json", obj.getString("uom_json"));

                        if (obj.has("batch_json") && !obj.getString("batch_json").equalsIgnoreCase("null") && !obj.getString("batch_json").equalsIgnoreCase(""))
                            values.put("batch_json", obj.getString("batch_json"));

                        if (obj.has("closing_qty") && !obj.getString("closing_qty").equalsIgnoreCase("null") && !obj.getString("closing_qty").equalsIgnoreCase(""))
                            values.put("closing_qty", obj.getDouble("closing_qty"));

                        if (obj.has("inward_qty") && !obj.getString("inward_qty").equalsIgnoreCase("null") && !obj.getString("inward_qty").equalsIgnoreCase(""))
                            values.put("inward_qty", obj.getDouble("inward_qty"));

                        if (obj.has("unit_price") && !obj.getString("unit_price").equalsIgnoreCase("null") && !obj.getString("unit_price").equalsIgnoreCase(""))
                            values.put("unit_price", obj.getDouble("unit_price"));

                        // batch_date is stored exactly as the server sends it, with no date
                        // parsing.
                        if (obj.has("batch_date") && !obj.getString("batch_date").equalsIgnoreCase("null") && !obj.getString("batch_date").equalsIgnoreCase(""))
                            values.put("batch_date", obj.getString("batch_date"));

                        if (obj.has("config_json") && !obj.getString("config_json").equalsIgnoreCase("null") && !obj.getString("config_json").equalsIgnoreCase(""))
                            values.put("config_json", obj.getString("config_json"));

                        // Each inserted row gets the SYNCED status ordinal, the helper's cid, and
                        // a create_time from OEDate.getDate().
                        values.put("sync_status", OEDatabase.SYNC_STATUS.SYNCED.ordinal());
                        values.put("cid", retailAuditLineDB.getCID());
                        values.put("create_time", OEDate.getDate());
                        // The insert bypasses the helper's own write path and goes straight into
                        // the helper's table name.
                        db.insert(retailAuditLineDB.tableName(), null, values);
                    }
                    // Marks the batch of inserts as complete so that endTransaction commits them.
                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                // Returns false after writing the rows itself, and also when nothing came back,
                // unlike the callbacks that return true.
                return false;
            }
        });
        //endregion

        //Shelf Analysis Line sync
        new ShelfAnalysisDB(context).getOEInstance().PullFromServer(auditLineDomain, false, new BaseSyncHandleCallBack() {
            // Shelf analysis rows for the same sessions are pulled with the shared session_id
            // domain, and the callback does nothing beyond returning true.
            @Override
            public boolean SyncHandleCallBack(OdooResult result) {
                return true;
            }
        });
    }


    /**
     * Beat orders are pushed before audits. The beat order push uses MainActivity.mContext, while
     * the audit push uses the context given.
     */
    public static void performUpload(Context context) throws Exception {
        //Upload Beat Orders Sessions and its Data
        BeatOrdersService.PerformUpload(MainActivity.mContext);

        //Upload Audit Sessions
        performAuditUpload(context);
    }

    //Session Upload
    public static void performAuditUpload(Context context) throws Exception {
        //Update Audit Session
        final RetailAuditSessionDB sessiondb = new RetailAuditSessionDB(context);
        // Only these statuses are pushed, so draft sessions stay on the device until they reach
        // one of them.
        String upload_criteria = "status in ('paused', 'failed','completed','processing','started')";
        // A null result means there is nothing to push, and the session push is then skipped
        // entirely.
        JSONObject sessionObjects = sessiondb.SelectForUpload(upload_criteria, null);
        // Collects the server ids given to sessions that were created on the device. It is filled
        // by the callback and read at the end to download those sessions.
        List<Integer> synced_session_ids = new ArrayList<>();
        if (sessionObjects != null) {
            // The callback maps each pushed session's old_id to its new_id from the server's
            // reply.
            sessiondb.getOEInstance().PushToServer(sessionObjects, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray syncResults = result.getSyncRecordsJSONArray();
                    for (int index = 0; index < syncResults.length(); index++) {
                        JSONObject sync_object = syncResults.getJSONObject(index);
                        // Results whose new_id text contains "error" are skipped. A numeric new_id
                        // reads as its digits, so normal ids pass this check.
                        if (sync_object.getString("new_id").contains("error"))
                            continue;
                        // A negative old_id marks a session created on the device. Only those get
                        // their dependants rewritten and their new id queued for download.
                        if (sync_object.getInt("old_id") < 0) {
                            // For example, an old id of -3 and a new id of 512 move the lines and
                            // shelf rows from session_id -3 to 512, before the line push below
                            // selects them.
                            UpdateAuditSessionDependencies(context,sync_object.getInt("old_id"), sync_object.getInt("new_id"));
                            // This new id is downloaded at the end, so the local copy matches what
                            // the server stored.
                            synced_session_ids.add(sync_object.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
        }

        //Update Audit Lines
        RetailAuditLineDB retailAuditLineDB = new RetailAuditLineDB(context);
        // Lines still tied to a negative local session id are not pushed. The session push runs
        // first so that its rewrites make those lines eligible here.
        upload_criteria = "session_id > 0";
        JSONObject lineObjects = retailAuditLineDB.SelectForUpload(upload_criteria,null);
        // A null result skips the line push.
        if(lineObjects!=null) {
            // Lines are pushed without a callback, so nothing is updated locally from the reply.
            retailAuditLineDB.getOEInstance().PushToServer(lineObjects);
        }

        //Update Shelf Analysis
        ShelfAnalysisService.PerformUpload(MainActivity.mContext);

        // The newly created sessions are downloaded after their lines and shelf rows were pushed.
        // The download then replaces their local lines with the server's copy.
        if(synced_session_ids.size()>0){
            performSessionDownload(synced_session_ids,MainActivity.mContext);
        }
    }

    /**
     * Moves audit lines and shelf analysis rows from a local session id to its server id, marking
     * them UN_SYNCED.
     */
    private static void UpdateAuditSessionDependencies(Context context,int old_id, Integer new_id) {
        // Errors are printed and logged here rather than thrown, so one failed rewrite does not
        // stop the push callback's loop.
        try {
            // new_id is unboxed for this comparison, so equal ids, such as 7 and 7, skip the
            // updates.
            if(old_id!=new_id){
                OEValues values = new OEValues();
                values.put("session_id", new_id);
                // The old id is passed as a bound string argument, such as "-3".
                new RetailAuditLineDB(context).update(values, "session_id = ?", new String[]{old_id+""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                // Shelf analysis rows get the same rewrite and status as the audit lines.
                new ShelfAnalysisDB(context).update(values, "session_id = ?", new String[]{old_id+""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Auditservice", e.toString());
        }
    }

    /**
     * Returns the ids of stock audits linked to the outlet or its territory that pass every
     * criterion type and the visit configuration, as text such as "5,9,". It returns an empty
     * string when none pass. It reads only local tables.
     */
    public static String FetchStockAudits(int activity_id,int territory_id,boolean is_virtual_call,boolean is_trax,String activity_type ) throws Exception {
        // Holds the linked audit ids before filtering. An audit linked both by territory and by
        // outlet appears here twice.
        List<Integer> original_audit_ids = new ArrayList<>();
        // Holds the ids that passed, in the order they were first accepted.
        List<Integer> valid_audit_ids = new ArrayList<>();

        // Starts as an empty row, so the attribute checks below fall back to their defaults unless
        // a retailer or distributor row is loaded.
        OEDataRow activity=new OEDataRow();
        String eligible_audit_categ="";
        // Both retailers and suppliers are limited to stock_audit audits here. The only difference
        // is which table supplies the outlet row.
        if(activity_type.equalsIgnoreCase("retailer")) {
            eligible_audit_categ="(am.type = 'stock_audit')";
            RetailerDB retailer_db = new RetailerDB(MainActivity.mContext);
            activity = retailer_db.select(activity_id);
        }else if(activity_type.equalsIgnoreCase("supplier")) {
            eligible_audit_categ="(am.type = 'stock_audit')";
            DistributorDB distributor_db = new DistributorDB(MainActivity.mContext);
            activity = distributor_db.select(activity_id);
        }

        // These attributes default to 0, an empty string or false when the outlet row lacks the
        // field. A criterion then passes only if its value equals that default.
        int outlet_type=0;
        if(activity.hasField("retailer_type"))
            outlet_type=activity.getM2ORecord("retailer_type").getID();
        // The chain is the outlet's parent record id, and it stays 0 when there is no parent.
        int chain_outlet=0;
        if(activity.hasField("parent_id"))
            chain_outlet=activity.getM2ORecord("parent_id").getID();
        int program_type=0;
        if(activity.hasField("program_type"))
            program_type=activity.getM2ORecord("program_type").getID();
        // The class defaults to an empty string, which only matches a criterion value that is
        // itself empty, ignoring case.
        String classification="";
        if(activity.hasField("class_type"))
            classification=activity.getString("class_type");
        // The key outlet flag defaults to false when the row has no key_outlet field.
        boolean is_key_outlet=false;
        if(activity.hasField("key_outlet"))
            is_key_outlet=activity.getBoolean("key_outlet");
        int current_user_role_id=0;
        // The current user's role id is read from the users table and later compared with role
        // criteria.
        current_user_role_id=new ResUsersDB(MainActivity.mContext).select(OEUser.current(MainActivity.mContext).getUserId()).getM2ORecord("role_id").getID();

        boolean is_new_outlet = false;
        // The first application row can override the default day window for counting an outlet as
        // new.
        List<OEDataRow> applicationDataList =  new ApplicationDB(MainActivity.mContext).select();
        // Defaults to 30 days. The override below is taken only when it is greater than zero.
        int zero_sale_days = 30;
        if(applicationDataList.size() > 0){
            if(applicationDataList.get(0).hasField("zero_sale_days")){
                // A zero or negative setting is ignored and the 30-day default is kept.
                if(applicationDataList.get(0).getInt("zero_sale_days") > 0){
                    zero_sale_days = applicationDataList.get(0).getInt("zero_sale_days");
                }
            }
        }

        // An outlet counts as new when its age in whole days is at most zero_sale_days. With the
        // default 30, an outlet created 25 days ago is new and one created 31 days ago is not.
        if(activity.hasField("create_date")){
            String create_date_str = activity.getString("create_date");
            // The pattern reads only a leading year-month-day. Any time part after it is ignored
            // by DateFormat.parse.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");; Date create_date;
            // Throws ParseException to the caller if create_date does not start with a date in
            // this form.
            create_date = dateFormat.parse(create_date_str);
            Date currentdate = dateFormat.parse(OEDate.getDate());
            // The age is computed as today's parsed date minus the creation date.
            long diff = currentdate.getTime() - create_date.getTime();
            // diff is in milliseconds, zero_sale_days in days
            if (diff / (24L * 60 * 60 * 1000) <= zero_sale_days)
                is_new_outlet = true;
        }

        // Finds audits of the eligible types linked to the given territory.
        Cursor cur_territory_audits = new AuditMasterDB(MainActivity.mContext).RawQuery("select atr.audit_id from audit_territory_rel atr left join audit_master am on am.id=atr.audit_id where "+eligible_audit_categ+" and atr.territory_id = "+territory_id);
        if(cur_territory_audits.moveToFirst()){
            do{
                original_audit_ids.add(cur_territory_audits.getInt(cur_territory_audits.getColumnIndex("audit_id")));
            }while (cur_territory_audits.moveToNext());
        }
        cur_territory_audits.close();

        // Adds audits of the eligible types linked directly to this outlet.
        Cursor cur_outlet_audits = new AuditMasterDB(MainActivity.mContext).RawQuery("select atr.audit_id from audit_outlet atr left join audit_master am on am.id=atr.audit_id where "+eligible_audit_categ+" and atr.outlet_id = "+activity_id);
        if(cur_outlet_audits.moveToFirst()){
            do{
                original_audit_ids.add(cur_outlet_audits.getInt(cur_outlet_audits.getColumnIndex("audit_id")));
            }while (cur_outlet_audits.moveToNext());
        }
        cur_outlet_audits.close();

        // With no linked audits, the loop is skipped and the result is an empty string.
        if(original_audit_ids.size()>0){
            // An audit linked both ways is evaluated twice with the same inputs, so it ends up in
            // the valid list at most once.
            for(int audit_id : original_audit_ids){
                // Maps each criterion type found for this audit to whether it passed.
                Map<String,Boolean> final_result = new HashMap<>();
                // Groups the audit's criteria rows by their type text.
                Map<String,List<OEDataRow>> criterias = new HashMap<>();

                //get criteria data
                List<OEDataRow> selectedCriteria = new AuditCriteriaDB(MainActivity.mContext).selectRaw("audit_id = " + audit_id);
                if(selectedCriteria.size() > 0){
                    for(OEDataRow row : selectedCriteria){
                        if(row.hasField("type")) {
                            // The first row of a type starts a new list, and later rows of that
                            // type are added to it.
                            if (criterias.containsKey(row.getString("type"))) {
                                criterias.get(row.getString("type")).add(row);
                            } else {
                                List<OEDataRow> datarow = new ArrayList<>();
                                datarow.add(row);
                                criterias.put(row.getString("type"),datarow);
                            }
                        }
                    }
                }

                // Rows of one type pass if any single row matches. All types present must pass.
                // For example, outlet type rows 4 and 7 pass an outlet of type 7, but a role row
                // of 2 fails a user with role 3 and excludes the audit. Types not listed below are
                // ignored.
                for(Map.Entry<String,List<OEDataRow>> entry : criterias.entrySet()) {
                    // Type names are matched case-insensitively, so "Outlet Type" also counts.
                    if (entry.getKey().equalsIgnoreCase("outlet type")) {
                        boolean outlet_type_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            // The criterion value is compared as a boxed Integer with the outlet's
                            // type id. A row without a value never matches.
                            if(row.hasField("value") && row.getInt("value").equals(outlet_type)){
                                outlet_type_passed = true; break;
                            }
                        }
                        if(outlet_type_passed)
                            final_result.put("outlet type",true);
                        else
                            final_result.put("outlet type",false);
                    } else if (entry.getKey().equalsIgnoreCase("program type")) {
                        boolean program_type_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            if(row.hasField("value") && row.getInt("value").equals(program_type)){
                                program_type_passed = true; break;
                            }
                        }
                        if(program_type_passed)
                            final_result.put("program type",true);
                        else
                            final_result.put("program type",false);
                    } else if (entry.getKey().equalsIgnoreCase("virtual_call")) {
                        boolean virtual_call_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            // A virtual_call criterion passes when its boolean value equals the
                            // flag passed in for this visit.
                            if(row.hasField("value") && row.getBoolean("value").equals(is_virtual_call)){
                                virtual_call_passed = true; break;
                            }
                        }
                        if(virtual_call_passed)
                            final_result.put("virtual_call",true);
                        else
                            final_result.put("virtual_call",false);
                    }  else if (entry.getKey().equalsIgnoreCase("key_outlet")) {
                        boolean is_key_outlet_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            // Compares the key outlet criterion with the outlet's key_outlet flag,
                            // which is false when the outlet row has no such field.
                            if(row.hasField("value") && row.getBoolean("value").equals(is_key_outlet)){
                                is_key_outlet_passed = true; break;
                            }
                        }
                        if(is_key_outlet_passed)
                            final_result.put("key_outlet",true);
                        else
                            final_result.put("key_outlet",false);
                    } else if (entry.getKey().equalsIgnoreCase("new_outlet")) {
                        boolean is_new_outlet_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            // A criterion value of true admits only new outlets, and false admits
                            // only older ones.
                            if(row.hasField("value") && row.getBoolean("value").equals(is_new_outlet)){
                                is_new_outlet_passed = true; break;
                            }
                        }
                        if(is_new_outlet_passed)
                            final_result.put("new_outlet",true);
                        else
                            final_result.put("new_outlet",false);
                    } else if (entry.getKey().equalsIgnoreCase("retail attribute")) {
                        // Retail attribute rows match in two ways, and any one matching row makes
                        // the whole type pass.
                        boolean is_retail_attr_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            // Rows whose attribute is "trax" compare their boolean value with the
                            // is_trax argument.
                            if(row.hasField("attribute") && row.getString("attribute").equalsIgnoreCase("trax")){
                                if(row.hasField("value") && row.getBoolean("value").equals(is_trax)){
                                    is_retail_attr_passed = true; break;
                                }
                            }else {
                                // Other rows compare the outlet's attribute_json entry for that
                                // attribute name with the row's value as text, ignoring case. For
                                // example, attribute "size" with value "Large" matches
                                // {"size":"large"}.
                                if(activity!=null && row.hasField("attribute")) {
                                    if (row.getString("type").equalsIgnoreCase("retail attribute")) {
                                        String current_user_attr = row.getString("attribute");
                                        // An outlet without attribute_json, or without that key in
                                        // it, fails these rows.
                                        if (activity.hasField("attribute_json")) {
                                            if (activity.getJSON("attribute_json").has(current_user_attr)) {
                                                if (activity.getJSON("attribute_json").get(current_user_attr).toString().equalsIgnoreCase(row.getString("value"))) {
                                                    is_retail_attr_passed = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if(is_retail_attr_passed)
                            final_result.put("retail attribute",true);
                        else
                            final_result.put("retail attribute",false);
                    } else if (entry.getKey().equalsIgnoreCase("chain_outlet")) {
                        // The chain criterion matches the outlet's parent id.
                        boolean is_chain_outlet_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            // The parent id is compared as text. For example, parent 15 matches a
                            // value of "15", and an outlet without a parent matches "0".
                            if(row.hasField("value") && row.getString("value").equalsIgnoreCase(String.valueOf(chain_outlet))){
                                is_chain_outlet_passed = true; break;
                            }
                        }
                        if(is_chain_outlet_passed)
                            final_result.put("chain_outlet",true);
                        else
                            final_result.put("chain_outlet",false);
                    } else if (entry.getKey().equalsIgnoreCase("class")) {
                        // A class criterion compares its value with the outlet's class_type text.
                        boolean is_class_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            // The comparison ignores case, so "a" matches a class of "A".
                            if(row.hasField("value") && row.getString("value").equalsIgnoreCase(classification)){
                                    is_class_passed = true; break;
                            }
                        }
                        if(is_class_passed)
                            final_result.put("class",true);
                        else
                            final_result.put("class",false);
                    } else if (entry.getKey().equalsIgnoreCase("role")) {
                        // A role criterion is checked against the current user's role, not against
                        // any outlet field.
                        boolean is_role_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            // The Integer value is unboxed and compared numerically with the role
                            // id.
                            if(row.hasField("value") && row.getInt("value") == current_user_role_id){
                                is_role_passed = true;
                                break;
                            }
                        }
                        if(is_role_passed)
                            final_result.put("role",true);
                        else
                            final_result.put("role",false);
                    }
                }

                // An audit with no criteria of a known type passes this stage.
                boolean its_final = false;
                // Any single failing type rejects the audit.
                if(final_result.size() > 0) {
                    if (final_result.containsValue(false))
                        its_final = false;
                    else
                        its_final = true;
                }else{
                    // No recognised criteria at all means the audit is accepted.
                    its_final = true;
                }

                //Visit configuration and its validation
                if(its_final) {
                    OEDataRow audit_detail = new AuditMasterDB(MainActivity.mContext).select(audit_id);
                    if (audit_detail.hasField("visit_config")) {
                        // visit_config is stored as JSON text and parsed here. Malformed text
                        // throws to the caller.
                        JSONObject visit_config = new JSONObject(audit_detail.getString("visit_config"));

                        // Entries are day-of-month numbers, or "once". For example, ["5","20"]
                        // passes on the 20th and fails on the 21st. An empty array leaves the
                        // result false.
                        if (visit_config.has("day_in_month")) {
                            boolean is_day_in_month = false;
                            JSONArray visit_config_day_in_month = visit_config.getJSONArray("day_in_month");
                            if (visit_config_day_in_month.length() > 0) {
                                for (int counter = 0; counter < visit_config_day_in_month.length(); counter++) {
                                    // "once" does not break the loop, so a later entry that
                                    // matches today's day number can still turn the result to
                                    // true.
                                    if (visit_config_day_in_month.getString(counter).equalsIgnoreCase("once")) {
                                        // The period id from JcPeriodDB.getMonthPeriodId selects
                                        // the row whose start_date begins the search window.
                                        int monthPeriodId = JcPeriodDB.getMonthPeriodId(MainActivity.mContext);
                                        OEDataRow month_period = new JcPeriodDB(MainActivity.mContext).select(monthPeriodId);
                                        String filter_end_date = month_period.getString("start_date");
                                        // Matches this outlet's sessions of the same audit type,
                                        // not of this audit id. Each session date is converted to
                                        // local time and compared as yyyy-MM-dd text, from the
                                        // period's start_date through OEDate.getLocalDay().
                                        String order_selection_query = "outlet_id = " + activity_id + " and (strftime('%Y-%m-%d',date(date,'localtime')) >=  '" + filter_end_date + "' and strftime('%Y-%m-%d',date(date,'localtime')) <=  '" + OEDate.getLocalDay() + "') and type = '" + (audit_detail.getString("type")) + "'";
                                        // "once" passes only when no such session exists yet in
                                        // the window.
                                        is_day_in_month = new RetailAuditSessionDB(MainActivity.mContext).selectRaw(order_selection_query).size() > 0 ? false:true;
                                    }else if (visit_config_day_in_month.getString(counter).equalsIgnoreCase(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)+"")) {
                                            // The day number is compared as text, so "7" matches
                                            // the 7th but "07" does not.
                                            is_day_in_month = true;
                                        break;
                                    }
                                }
                            }
                            // This replaces the criteria result, so an audit that passed its
                            // criteria can still be rejected here.
                            its_final = is_day_in_month;
                        }
                        // a week day list, when present, decides the result on its own
                        if (visit_config.has("day_in_week")) {
                            // Maps today's Calendar constant to a lowercase three-letter name that
                            // is matched against the configured days.
                            String day = "";
                            // Uses the device's default time zone and locale calendar for today's
                            // weekday.
                            int calendar_val = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                            switch (calendar_val){
                                case Calendar.SUNDAY:{ day = "sun"; break; }
                                case Calendar.MONDAY:{ day = "mon"; break; }
                                case Calendar.TUESDAY:{ day = "tue"; break; }
                                case Calendar.WEDNESDAY:{ day = "wed"; break; }
                                case Calendar.THURSDAY:{ day = "thu"; break; }
                                case Calendar.FRIDAY:{ day = "fri"; break; }
                                case Calendar.SATURDAY:{ day = "sat"; break; }
                            }
                            // All seven weekdays are mapped, so this guard matters only if the
                            // switch leaves day empty.
                            if(!day.equalsIgnoreCase("")) {
                                JSONArray visit_config_day_in_week = visit_config.getJSONArray("day_in_week");
                                boolean is_day_in_week = false;
                                if (visit_config_day_in_week.length() > 0) {
                                    for (int counter = 0; counter < visit_config_day_in_week.length(); counter++) {
                                        // Matching ignores case. For example, ["Mon","thu"] passes
                                        // on a Thursday.
                                        if (visit_config_day_in_week.getString(counter).equalsIgnoreCase(day)) {
                                            is_day_in_week = true;
                                            break;
                                        }
                                    }
                                }
                                // For example, if day_in_month failed but today is in day_in_week,
                                // the audit is accepted.
                                its_final = is_day_in_week;
                            }
                        }
                    }
                }

                // A pass adds the id once. A fail removes an id already added, and the cast makes
                // remove take the value rather than an index.
                if(its_final){
                    if(!valid_audit_ids.contains(audit_id))
                        valid_audit_ids.add(audit_id);
                }else{
                    // Without the Integer cast, remove would treat audit_id as a list position.
                    if(valid_audit_ids.contains(audit_id))
                        valid_audit_ids.remove((Integer) audit_id);
                }
            }
        }

        // Builds the result text with a trailing comma. For example, 5 and 9 give "5,9,".
        String found_audit_ids = "";
        for(Integer audit_id : valid_audit_ids)
            found_audit_ids += audit_id+",";

        // An empty string means no audit passed.
        return found_audit_ids;
    }

    /**
     * Same matching and visit checks as FetchStockAudits, but over different audit types:
     * availability, custom and tertiary for retailers, and supplier_custom for suppliers. It
     * returns ids as text such as "3,8,", or an empty string.
     */
    public static String FetchAudits(int activity_id,int territory_id,boolean is_virtual_call,boolean is_trax,String activity_type ) throws Exception {
        List<Integer> original_audit_ids = new ArrayList<>();
        List<Integer> valid_audit_ids = new ArrayList<>();

        // An empty row is kept when activity_type is neither retailer nor supplier, so the
        // attribute defaults below apply.
        OEDataRow activity=new OEDataRow();
        String eligible_audit_categ="";
        // Compared case-insensitively, so "Retailer" selects the retailer table too.
        if(activity_type.equalsIgnoreCase("retailer")) {
            // A retailer can qualify for any of these three audit types.
            eligible_audit_categ="(am.type = 'availability' or am.type = 'custom' or am.type = 'tertiary')";
            RetailerDB retailer_db = new RetailerDB(MainActivity.mContext);
            activity = retailer_db.select(activity_id);
        }else if(activity_type.equalsIgnoreCase("supplier")) {
            // Suppliers are limited to supplier_custom audits and are read from the distributor
            // table.
            eligible_audit_categ="(am.type = 'supplier_custom')";
            DistributorDB distributor_db = new DistributorDB(MainActivity.mContext);
            activity = distributor_db.select(activity_id);
        }

        // The outlet attributes get the same defaults as in FetchStockAudits when a field is
        // absent.
        int outlet_type=0;
        if(activity.hasField("retailer_type"))
            outlet_type=activity.getM2ORecord("retailer_type").getID();
        int chain_outlet=0;
        if(activity.hasField("parent_id"))
            chain_outlet=activity.getM2ORecord("parent_id").getID();
        int program_type=0;
        if(activity.hasField("program_type"))
            program_type=activity.getM2ORecord("program_type").getID();
        String classification="";
        if(activity.hasField("class_type"))
            classification=activity.getString("class_type");
        boolean is_key_outlet=false;
        if(activity.hasField("key_outlet"))
            is_key_outlet=activity.getBoolean("key_outlet");
        int current_user_role_id=0;
        current_user_role_id=new ResUsersDB(MainActivity.mContext).select(OEUser.current(MainActivity.mContext).getUserId()).getM2ORecord("role_id").getID();

        // The new-outlet age check follows the same rule: age in whole days at most
        // zero_sale_days, which defaults to 30.
        boolean is_new_outlet = false;
        List<OEDataRow> applicationDataList =  new ApplicationDB(MainActivity.mContext).select();
        int zero_sale_days = 30;
        if(applicationDataList.size() > 0){
            if(applicationDataList.get(0).hasField("zero_sale_days")){
                if(applicationDataList.get(0).getInt("zero_sale_days") > 0){
                    zero_sale_days = applicationDataList.get(0).getInt("zero_sale_days");
                }
            }
        }

        if(activity.hasField("create_date")){
            String create_date_str = activity.getString("create_date");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");; Date create_date;
            create_date = dateFormat.parse(create_date_str);
            Date currentdate = dateFormat.parse(OEDate.getDate());
            long diff = currentdate.getTime() - create_date.getTime();
            // diff is in milliseconds, zero_sale_days in days
            if (diff / (24L * 60 * 60 * 1000) <= zero_sale_days)
                is_new_outlet = true;
        }

        // Territory-linked audits are limited to the types chosen above.
        Cursor cur_territory_audits = new AuditMasterDB(MainActivity.mContext).RawQuery("select atr.audit_id from audit_territory_rel atr left join audit_master am on am.id=atr.audit_id where "+eligible_audit_categ+" and atr.territory_id = "+territory_id);
        if(cur_territory_audits.moveToFirst()){
            do{
                original_audit_ids.add(cur_territory_audits.getInt(cur_territory_audits.getColumnIndex("audit_id")));
            }while (cur_territory_audits.moveToNext());
        }
        cur_territory_audits.close();

        // Outlet-linked audits may repeat territory-linked ones. Repeats are removed when the
        // valid list is built.
        Cursor cur_outlet_audits = new AuditMasterDB(MainActivity.mContext).RawQuery("select atr.audit_id from audit_outlet atr left join audit_master am on am.id=atr.audit_id where "+eligible_audit_categ+" and atr.outlet_id = "+activity_id);
        if(cur_outlet_audits.moveToFirst()){
            do{
                original_audit_ids.add(cur_outlet_audits.getInt(cur_outlet_audits.getColumnIndex("audit_id")));
            }while (cur_outlet_audits.moveToNext());
        }
        cur_outlet_audits.close();

        // With no linked audits, the result is an empty string.
        if(original_audit_ids.size()>0){
            for(int audit_id : original_audit_ids){
                Map<String,Boolean> final_result = new HashMap<>();
                Map<String,List<OEDataRow>> criterias = new HashMap<>();

                //get criteria data
                List<OEDataRow> selectedCriteria = new AuditCriteriaDB(MainActivity.mContext).selectRaw("audit_id = " + audit_id);
                // Criteria rows are grouped by type exactly as in FetchStockAudits, so each type
                // passes if any of its rows matches.
                if(selectedCriteria.size() > 0){
                    for(OEDataRow row : selectedCriteria){
                        if(row.hasField("type")) {
                            if (criterias.containsKey(row.getString("type"))) {
                                criterias.get(row.getString("type")).add(row);
                            } else {
                                List<OEDataRow> datarow = new ArrayList<>();
                                datarow.add(row);
                                criterias.put(row.getString("type"),datarow);
                            }
                        }
                    }
                }

                // All recognised types must pass, and unrecognised types are ignored.
                for(Map.Entry<String,List<OEDataRow>> entry : criterias.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase("outlet type")) {
                        boolean outlet_type_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            if(row.hasField("value") && row.getInt("value").equals(outlet_type)){
                                outlet_type_passed = true; break;
                            }
                        }
                        if(outlet_type_passed)
                            final_result.put("outlet type",true);
                        else
                            final_result.put("outlet type",false);
                    } else if (entry.getKey().equalsIgnoreCase("program type")) {
                        boolean program_type_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            if(row.hasField("value") && row.getInt("value").equals(program_type)){
                                program_type_passed = true; break;
                            }
                        }
                        if(program_type_passed)
                            final_result.put("program type",true);
                        else
                            final_result.put("program type",false);
                    } else if (entry.getKey().equalsIgnoreCase("virtual_call")) {
                        boolean virtual_call_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            if(row.hasField("value") && row.getBoolean("value").equals(is_virtual_call)){
                                virtual_call_passed = true; break;
                            }
                        }
                        if(virtual_call_passed)
                            final_result.put("virtual_call",true);
                        else
                            final_result.put("virtual_call",false);
                    }  else if (entry.getKey().equalsIgnoreCase("key_outlet")) {
                        boolean is_key_outlet_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            if(row.hasField("value") && row.getBoolean("value").equals(is_key_outlet)){
                                is_key_outlet_passed = true; break;
                            }
                        }
                        if(is_key_outlet_passed)
                            final_result.put("key_outlet",true);
                        else
                            final_result.put("key_outlet",false);
                    } else if (entry.getKey().equalsIgnoreCase("new_outlet")) {
                        boolean is_new_outlet_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            if(row.hasField("value") && row.getBoolean("value").equals(is_new_outlet)){
                                is_new_outlet_passed = true; break;
                            }
                        }
                        if(is_new_outlet_passed)
                            final_result.put("new_outlet",true);
                        else
                            final_result.put("new_outlet",false);
                    } else if (entry.getKey().equalsIgnoreCase("retail attribute")) {
                        boolean is_retail_attr_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            // A "trax" attribute row compares its value with is_trax. Other
                            // attribute rows compare against the outlet's attribute_json.
                            if(row.hasField("attribute") && row.getString("attribute").equalsIgnoreCase("trax")){
                                if(row.hasField("value") && row.getBoolean("value").equals(is_trax)){
                                    is_retail_attr_passed = true; break;
                                }
                            }else {
                                if(activity!=null && row.hasField("attribute")) {
                                    if (row.getString("type").equalsIgnoreCase("retail attribute")) {
                                        String current_user_attr = row.getString("attribute");
                                        if (activity.hasField("attribute_json")) {
                                            if (activity.getJSON("attribute_json").has(current_user_attr)) {
                                                if (activity.getJSON("attribute_json").get(current_user_attr).toString().equalsIgnoreCase(row.getString("value"))) {
                                                    is_retail_attr_passed = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if(is_retail_attr_passed)
                            final_result.put("retail attribute",true);
                        else
                            final_result.put("retail attribute",false);
                    } else if (entry.getKey().equalsIgnoreCase("chain_outlet")) {
                        boolean is_chain_outlet_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            if(row.hasField("value") && row.getString("value").equalsIgnoreCase(String.valueOf(chain_outlet))){
                                is_chain_outlet_passed = true; break;
                            }
                        }
                        if(is_chain_outlet_passed)
                            final_result.put("chain_outlet",true);
                        else
                            final_result.put("chain_outlet",false);
                    } else if (entry.getKey().equalsIgnoreCase("class")) {
                        boolean is_class_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            if(row.hasField("value") && row.getString("value").equalsIgnoreCase(classification)){
                                    is_class_passed = true; break;
                            }
                        }
                        if(is_class_passed)
                            final_result.put("class",true);
                        else
                            final_result.put("class",false);
                    } else if (entry.getKey().equalsIgnoreCase("role")) {
                        boolean is_role_passed= false;
                        for(OEDataRow row : entry.getValue()){
                            if(row.hasField("value") && row.getInt("value") == current_user_role_id){
                                is_role_passed = true;
                                break;
                            }
                        }
                        if(is_role_passed)
                            final_result.put("role",true);
                        else
                            final_result.put("role",false);
                    }
                }

                // An audit with no recognised criteria passes this stage.
                boolean its_final = false;
                if(final_result.size() > 0) {
                    if (final_result.containsValue(false))
                        its_final = false;
                    else
                        its_final = true;
                }else{
                    its_final = true;
                }

                //Visit configuration and its validation
                if(its_final) {
                    // The audit master row supplies the visit_config and the audit type used by
                    // the "once" check.
                    OEDataRow audit_detail = new AuditMasterDB(MainActivity.mContext).select(audit_id);
                    if (audit_detail.hasField("visit_config")) {
                        JSONObject visit_config = new JSONObject(audit_detail.getString("visit_config"));

                        // Day-of-month entries are matched as text against today, and "once"
                        // requires no session of this audit type in the current month period.
                        if (visit_config.has("day_in_month")) {
                            boolean is_day_in_month = false;
                            JSONArray visit_config_day_in_month = visit_config.getJSONArray("day_in_month");
                            if (visit_config_day_in_month.length() > 0) {
                                for (int counter = 0; counter < visit_config_day_in_month.length(); counter++) {
                                    // A "once" entry does not end the loop, so a later matching
                                    // day number can still set the result to true.
                                    if (visit_config_day_in_month.getString(counter).equalsIgnoreCase("once")) {
                                        int monthPeriodId = JcPeriodDB.getMonthPeriodId(MainActivity.mContext);
                                        OEDataRow month_period = new JcPeriodDB(MainActivity.mContext).select(monthPeriodId);
                                        String filter_end_date = month_period.getString("start_date");
                                        String order_selection_query = "outlet_id = " + activity_id + " and (strftime('%Y-%m-%d',date(date,'localtime')) >=  '" + filter_end_date + "' and strftime('%Y-%m-%d',date(date,'localtime')) <=  '" + OEDate.getLocalDay() + "') and type = '" + (audit_detail.getString("type")) + "'";
                                        // Any session for this outlet and audit type within the
                                        // window makes "once" fail.
                                        is_day_in_month = new RetailAuditSessionDB(MainActivity.mContext).selectRaw(order_selection_query).size() > 0 ? false:true;
                                    }else if (visit_config_day_in_month.getString(counter).equalsIgnoreCase(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)+"")) {
                                            is_day_in_month = true;
                                        break;
                                    }
                                }
                            }
                            its_final = is_day_in_month;
                        }
                        // a week day list, when present, decides the result on its own
                        if (visit_config.has("day_in_week")) {
                            // The weekday list, when present, replaces the earlier result, using
                            // lowercase three-letter names and ignoring case.
                            String day = "";
                            int calendar_val = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                            switch (calendar_val){
                                case Calendar.SUNDAY:{ day = "sun"; break; }
                                case Calendar.MONDAY:{ day = "mon"; break; }
                                case Calendar.TUESDAY:{ day = "tue"; break; }
                                case Calendar.WEDNESDAY:{ day = "wed"; break; }
                                case Calendar.THURSDAY:{ day = "thu"; break; }
                                case Calendar.FRIDAY:{ day = "fri"; break; }
                                case Calendar.SATURDAY:{ day = "sat"; break; }
                            }
                            if(!day.equalsIgnoreCase("")) {
                                JSONArray visit_config_day_in_week = visit_config.getJSONArray("day_in_week");
                                boolean is_day_in_week = false;
                                if (visit_config_day_in_week.length() > 0) {
                                    for (int counter = 0; counter < visit_config_day_in_week.length(); counter++) {
                                        if (visit_config_day_in_week.getString(counter).equalsIgnoreCase(day)) {
                                            is_day_in_week = true;
                                            break;
                                        }
                                    }
                                }
                                // For example, ["sat","sun"] rejects the audit on a Wednesday even
                                // if the day of month matched.
                                its_final = is_day_in_week;
                            }
                        }
                    }
                }

                // Passing ids are added once, and a failing id is removed if an earlier pass added
                // it.
                if(its_final){
                    if(!valid_audit_ids.contains(audit_id))
                        valid_audit_ids.add(audit_id);
                }else{
                    if(valid_audit_ids.contains(audit_id))
                        valid_audit_ids.remove((Integer) audit_id);
                }
            }
        }

        // The result has a trailing comma, such as "3,8,", and is an empty string when nothing
        // passed.
        String found_audit_ids = "";
        for(Integer audit_id : valid_audit_ids)
            found_audit_ids += audit_id+",";

        // Callers receive only ids. Nothing about why an audit was rejected is returned.
        return found_audit_ids;
    }


    /**
     * Returns null. This class supplies no Service instance here.
     */
    @Override
    public Service getService() {
        return null;
    }
}
