/*
 * Synchronises expense masters, expense lines (SaleExpenseDB) and their gallery attachments
 * between the local tables and the server, mostly through static methods. performSyncData and
 * DownloadMonthData both begin with performUpload. performUpload pushes masters, then expenses,
 * then failed rows again; after each push it rewrites child rows that still point at a negative
 * local id so they point at the server id. Each of the two methods then pulls masters that match a
 * domain. From the pull callback it pulls the expenses under the returned master ids, and from
 * that callback the gallery rows for those expenses. Each nested BaseSyncHandleCallBack collects
 * the ids that the next step filters on.
 */
package com.renroza.salesdiary.expensetracker;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleExpenseService extends OEService {

    public final static String TAG = "SaleExpenseService";
    /**
     * aLog is used only in performSyncData's catch block; the helper methods log through Log.e
     * with their own tag string instead.
     */
    public final static BaseLogger aLog = BaseLogger.getLogger(TAG);

    /**
     * After a master push, this points every local sale_expense row whose master_id equals the old
     * local id at the server id. Those rows are marked UN_SYNCED so the next upload sends the
     * corrected link. Example: old -3 and new 42 turn master_id '-3' into 42. oldID != id unboxes
     * id, so a null id throws inside the try and is only printed and logged.
     */
    private static void UpdateExpenseMasterDependencies(Context context, int oldID, Integer id) {
        try {
            if (oldID != id) {
                SaleExpenseDB saleExpenseDB = new SaleExpenseDB(context);
                OEValues values = new OEValues();
                values.put("master_id", id);
                saleExpenseDB.update(values, "master_id = ?", new String[]{"" + oldID}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SaleExpenseservice", e.toString());
        }
    }
    /**
     * Same remapping one level down: gallery rows whose expense_id equals the old local expense id
     * get the server id and become UN_SYNCED; failures are printed and logged, not rethrown.
     */
    private static void UpdateExpenseDependencies(Context context, int oldID, Integer id) {
        try {
            if (oldID != id) {
                ExpenseGalleryDB expenseGalleryDB = new ExpenseGalleryDB(context);
                OEValues values = new OEValues();
                values.put("expense_id", id);
                expenseGalleryDB.update(values, "expense_id = ?", new String[]{"" + oldID}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SaleExpenseservice", e.toString());
        }
    }
    /**
     * Uploads pending gallery rows with their file content added, then pulls gallery rows for the
     * given expense ids and prunes old local rows. Nothing is done when getOEInstance returns
     * null, yet the same completion text is returned in every case that does not throw.
     */
    public static String performExpenseGallerySyncData(Context context, List<Object> expenseIds) throws Exception{
        ExpenseGalleryDB galleryDB = new ExpenseGalleryDB(context);
        OEHelper oe = galleryDB.getOEInstance();

        if (oe != null) {
            JSONObject upData = galleryDB.SelectForUpload();
            if (upData != null) {
                // type defaults to an empty string when the upload payload has no type key; it and
                // the local_path field name go to FileHelper.addAttachmentData, whose result
                // replaces the data array before the push.
                String type="";
                if (upData.has("type")) {
                    type = upData.getString("type");
                }
                JSONArray array = (JSONArray) upData.get("data");
                upData.put("data", FileHelper.addAttachmentData(context, array, "local_path", type, galleryDB));
            }
            if (upData != null)
                oe.PushToServer(upData);

            // The pull runs whether or not anything was uploaded, and is limited to gallery rows
            // whose expense_id is in expenseIds.
            ODomain galleryDomain = new ODomain();
            galleryDomain.add("expense_id", "in", expenseIds);
            galleryDB.getOEInstance().PullFromServer(galleryDomain);
            // Pruning runs after the pull, so rows just fetched are already in the table when
            // RemoveOldData is applied.
            galleryDB.RemoveOldData(30);
        }
        return "Sale Expense Sync Complete";
    }


    // day: -2 = month before last, -1 = last month, otherwise the current month up to today
    public static void DownloadMonthData(final Context context, final int userId, final int day) throws Exception{
        // Local changes are pushed before any pull, so new masters and expenses get their server
        // ids first.
        performUpload(context);


        final ExpenseMasterDB expenseDB = new ExpenseMasterDB(context);
        // Time fields are zeroed, so each date formatted below is midnight of its day and both
        // bounds are inclusive day values.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        SimpleDateFormat dateformat = new SimpleDateFormat(OEDate.serverFilterDayFormat);
        String start_date="",end_date="";
        // Example: on any day of a month, moving to the 1st and back one month makes end_date the
        // 1st of last month; one more month back makes start_date the 1st of the month before
        // that.
        if(day==-2){
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);

            end_date = dateformat.format(calendar.getTime());
            calendar.add(Calendar.MONTH, -1);
            start_date = dateformat.format(calendar.getTime());

        }else if(day==-1) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            end_date = dateformat.format(calendar.getTime());
            calendar.add(Calendar.MONTH, -1);
            start_date = dateformat.format(calendar.getTime());
        }else {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            end_date = dateformat.format(calendar.getTime());
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            start_date = dateformat.format(calendar.getTime());
        }
        // The date range and the user filter (the userId argument, not the current user) go in an
        // inner domain, which is wrapped into masterDomain with an empty field name and the and
        // operator.
        ODomain masterDomain = new ODomain();
        ODomain domain = new ODomain();
        domain.add("expense_date", ">=",start_date);
        domain.add("expense_date", "<=",end_date);
        domain.add("user_id", "=",userId);
        masterDomain.add("","and",domain);

        // Declared outside the callback, so if PullFromServer runs it more than once, ids from
        // earlier calls stay in the list and are queried again.
        final List<Object> syncedmasterIds = new ArrayList<Object>();
        expenseDB.getOEInstance().PullFromServer(masterDomain,false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult res) throws Exception {
                JSONArray records = res.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject object = records.getJSONObject(i);
                    syncedmasterIds.add(object.getInt("id"));
                }
                ODomain expenseDomain = new ODomain();
                expenseDomain.add("master_id", "in", syncedmasterIds);
                SaleExpenseDB saleExpenseDB = new SaleExpenseDB(context);
                // Expenses are pulled only for the masters collected above, and gallery rows only
                // for the expenses this pull returns.
                saleExpenseDB.getOEInstance().PullFromServer(expenseDomain,false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        List<Object> expenseIds = new ArrayList<Object>();
                        JSONArray expenserecords = result.getJSONArray("records");
                        for (int j = 0; j < expenserecords.length(); j++) {
                            JSONObject object = expenserecords.getJSONObject(j);
                            expenseIds.add(object.getInt("id"));
                        }
                        performExpenseGallerySyncData(context,expenseIds);
                        return true;
                    }
                });
                return true;
            }
        });
    }
    /**
     * Sends again the expense rows stored as SYNCED that have a non-empty error_status, then does
     * the same for gallery rows. For rows the server reports as newly created, gallery links move
     * from the old local id to the server id.
     */
    public static void UploadErrorExpense(final Context context) throws Exception {
        SaleExpenseDB saleExpenseDB = new SaleExpenseDB(context);
        JSONObject data = saleExpenseDB.SelectErrorUpload(false, false, true, "sync_status=? and error_status!=''", new String[]{"" + OEDatabase.SYNC_STATUS.SYNCED.ordinal()});
        if (data != null) {
            saleExpenseDB.getOEInstance().PushToServer(data, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult res) throws Exception {
                    List<Object> syncedIDs = new ArrayList<Object>();
                    JSONArray syncRecords = res.getSyncRecordsJSONArray();
                    for (int i = 0; i < syncRecords.length(); i++) {
                        JSONObject record = syncRecords.getJSONObject(i);
                        // A record counts as created when new_id holds no error text and old_id is
                        // negative; getInt then reads new_id as a number. Example: old_id -5 and
                        // new_id "17" move gallery rows from expense_id -5 to 17.
                        if (!record.getString("new_id").contains("error") && record.getInt("old_id") < 0) {
                            UpdateExpenseDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
                            syncedIDs.add(record.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
        }
        UploadExpenseGalleryErrorExpense(context);
    }
    /**
     * Gallery counterpart of the error retry, using the same selection; its callback ignores the
     * response and returns true, so no ids are remapped.
     */
    public static void UploadExpenseGalleryErrorExpense(final Context context) throws Exception {
        ExpenseGalleryDB galleryDB = new ExpenseGalleryDB(context);
        JSONObject data = galleryDB.SelectErrorUpload(false, false, true, "sync_status=? and error_status!=''", new String[]{"" + OEDatabase.SYNC_STATUS.SYNCED.ordinal()});
        if (data != null) {
            galleryDB.getOEInstance().PushToServer(data, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult res) throws Exception {
                    return true;
                }
            });
        }
    }
    /**
     * Upload order matters: masters go first, then expenses, then the error retries. The master
     * callback rewrites master_id on local expenses, so the expenses selected afterwards carry
     * server master ids, provided that callback has run by then.
     */
    public static void performUpload(final Context context) throws Exception{
        ExpenseMasterDB expenseMasterDB = new ExpenseMasterDB(context);
        JSONObject upData = expenseMasterDB.SelectForUpload();
        if (upData != null) {
            expenseMasterDB.getOEInstance().PushToServer(upData, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult res) throws Exception {
                    JSONArray syncRecords = res.getSyncRecordsJSONArray();
                    for (int i = 0; i < syncRecords.length(); i++) {
                        JSONObject record = syncRecords.getJSONObject(i);
                        if (!record.getString("new_id").contains("error") && record.getInt("old_id") < 0) {
                            UpdateExpenseMasterDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
        }
        SaleExpenseDB saleExpenseDB = new SaleExpenseDB(context);
        // upData is reused; a null from SelectForUpload means nothing is pending, and the push is
        // skipped.
        upData = saleExpenseDB.SelectForUpload();
        if (upData != null) {
            saleExpenseDB.getOEInstance().PushToServer(upData, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult res) throws Exception {
                    List<Object> syncedIDs = new ArrayList<Object>();
                    JSONArray syncRecords = res.getSyncRecordsJSONArray();
                    for (int i = 0; i < syncRecords.length(); i++) {
                        JSONObject record = syncRecords.getJSONObject(i);
                        if (!record.getString("new_id").contains("error") && record.getInt("old_id") < 0) {
                            UpdateExpenseDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
                            syncedIDs.add(record.getInt("new_id"));
                        }
                    }
                    // The gallery sync gets only the expenses newly created in this push; when no
                    // expenses were pending, this callback never runs and no gallery sync happens
                    // from here.
                    performExpenseGallerySyncData(context,syncedIDs);
                    return true;
                }
            });
        }
        // Error retries run last, even when nothing new was selected for upload.
        UploadErrorExpense(context);
    }

    /**
     * Returns the completion text, or an error text when upload_only is false; with upload_only
     * true, any exception is logged and then rethrown to the caller.
     */
    public static String performSyncData(final Context context, boolean upload_only) throws Exception {
        String result = "";
        try {
            performUpload(context);
            final ODomain masterDomain = new ODomain();
            final ODomain expenseDomain = new ODomain();
            SalesTeamDB salesTeamDB = new SalesTeamDB(context);
            // The mapping branch needs both team-lead status for the current user and the
            // installed feature_approve_expense module; otherwise both domains filter on the
            // current user only.
            boolean is_team_lead =salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId()) ;
            if (is_team_lead && ModulesConfig.IsInstalled("feature_approve_expense",context)) {
                ExpenseUserMappingDB mappingDB = new ExpenseUserMappingDB(context);
                List<OEDataRow> mapings = mappingDB.select();
                int userId  = OEUser.current(context).getUserId();
                List<Object> userIds = new ArrayList<>();
                ResUsersDB resUsersDB = new ResUsersDB(context);
                // A mapping row counts when its user_id is the current user, or when it has a
                // user_id1 that is the current user. Its user_id must also be an active ResUsersDB
                // record. Rows without a user_id field are skipped, and the value added comes from
                // the row's user_id through getValue.
                for(OEDataRow row:mapings){
                    if(row.hasField("user_id") && (row.getM2ORecord("user_id").getID()== userId ||
                            (row.hasField("user_id1") && row.getM2ORecord("user_id1").getID()==userId))){
                        OEDataRow userRow = resUsersDB.select(row.getM2ORecord("user_id").getID());
                        if(userRow !=null && userRow.hasField("active") && userRow.getBoolean("active")){
                            userIds.add(row.getM2ORecord("user_id").getValue());
                        }
                    }
                }
                // When no mapping qualifies, both domains fall back to the current user, the same
                // as the non-mapping branch.
                if(userIds.size()>0 ){
                    masterDomain.add("user_id", "in", userIds);
                    expenseDomain.add("user_id", "in", userIds);
                }else {
                    masterDomain.add("user_id", "=", OEUser.current(context).getUserId());
                    expenseDomain.add("user_id", "=", OEUser.current(context).getUserId());
                }
            }else {
                masterDomain.add("user_id", "=", OEUser.current(context).getUserId());
                expenseDomain.add("user_id", "=", OEUser.current(context).getUserId());
            }

            final ExpenseMasterDB expenseDB = new ExpenseMasterDB(context);
            String record_date = expenseDB.getLastUpdatedTime();
            ODomain overAllDomain = new ODomain();
            // With upload_only, two domains are joined through the mor operator: masters written
            // since the start of the month, and records whose state is not settled. Otherwise only
            // masterDomain is used, with write_date after the last local update time. The start of
            // the month is used instead when that time is empty or equals
            // OEDate.androidStartingDate, and expenseDomain is not sent.
            if (upload_only) {
                final String lastDate = OEDate.getStartOfMonth(OEDate.serverFilterDayFormat);
                masterDomain.add("write_date", ">", lastDate);
                expenseDomain.add("state", "!=", "settled");
                List<ODomain> domainList = new ArrayList<ODomain>();
                domainList.add(masterDomain);
                domainList.add(expenseDomain);
                overAllDomain.add("", "mor", domainList);
            } else {
                masterDomain.add("write_date", ">", (record_date.equalsIgnoreCase("") || record_date.equalsIgnoreCase(OEDate.androidStartingDate)) ? OEDate.getStartOfMonth(OEDate.serverFilterDayFormat) : record_date);
                overAllDomain = masterDomain;
            }
            final SaleExpenseDB saleExpenseDB = new SaleExpenseDB(context);
            final List<Object> syncedmasterIds = new ArrayList<Object>();
            // Same chain as DownloadMonthData: masters first, then the expenses under the
            // collected master ids, then gallery rows for those expenses.
            expenseDB.getOEInstance().PullFromServer(overAllDomain,false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult res) throws Exception {
                    JSONArray records = res.getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject object = records.getJSONObject(i);
                        syncedmasterIds.add(object.getInt("id"));
                    }
                    // This domain is local to the callback and shadows the outer expenseDomain, so
                    // the user filter built above does not apply to this expense pull.
                    ODomain expenseDomain = new ODomain();
                    expenseDomain.add("master_id", "in", syncedmasterIds);

                    saleExpenseDB.getOEInstance().PullFromServer(expenseDomain,false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            List<Object> expenseIds = new ArrayList<Object>();
                            JSONArray expenserecords = result.getJSONArray("records");
                            for (int j = 0; j < expenserecords.length(); j++) {
                                JSONObject object = expenserecords.getJSONObject(j);
                                expenseIds.add(object.getInt("id"));
                            }
                            performExpenseGallerySyncData(context,expenseIds);
                            return true;
                        }
                    });
                    return true;
                }
            });
            // Cleanup after the pulls: settled masters created before the date returned by
            // getDateBefore are deleted, then every expense row whose master_id matches no id left
            // in expense_master. The argument is today's day of month, for example 15 on the 15th.
            String current_date = OEDate.getDateBefore(Calendar.getInstance().get(Calendar.DATE));
            expenseDB.RemoveDataRaw(" create_time < '" + current_date + "' and state='settled'");
            saleExpenseDB.RemoveDataRaw("master_id not in (select id from expense_master)");
            result = "Sale Expense Sync Complete";
        } catch (Exception e) {
            aLog.error("performSync", e);
            if (upload_only) {
                throw e;
            } else {
                result = "Error syncing data with server!";
            }
        }
        return result;
    }

    @Override
    public Service getService() {
        return this;
    }

    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws Exception {

    }
}
