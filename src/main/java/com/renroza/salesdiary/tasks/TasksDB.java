/*
 * Defines the local task table and holds the static routines that sync tasks, task lines, task
 * activities and profiling results. Upload pushes pending task lines, then task activities, with
 * their attached files. After the activity push, negative local ids in ResultDB are replaced with
 * the new server ids. The download first uploads lines. It then pulls lines, the activities of
 * those lines, the results of those activities, and the parent tasks, in that order. Each step's
 * domain is built from id lists that the earlier callbacks fill. It then removes orphaned rows and
 * broadcasts a finish intent.
 */
package com.renroza.salesdiary.tasks;

import android.content.Context;
import android.content.Intent;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TasksDB extends OEDatabase {

    public TasksDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "task";
    }

    @Override
    public String getTableName() {
        return "task";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("instructions", "Instructions", BaseFields.text()));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("description", "Description", BaseFields.text()));
        mColumns.add(new OEColumn("start_date","start date",BaseFields.date(),8));
        mColumns.add(new OEColumn("end_date","end date",BaseFields.date(),8));
        List<SpinnerObject> status = new ArrayList<>();
        status.add(new SpinnerObject("draft", "Draft"));
        status.add(new SpinnerObject("publish", "Publish"));
        mColumns.add(new OEColumn("status", "status", BaseFields.Selection(status)));
        mColumns.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("type_id", "Type ID", BaseFields.manyToOne(new TaskTypeDB(mContext))));
        mColumns.add(new OEColumn("brand_id", "Brand ID", BaseFields.manyToOne(new ProductBrandDB(mContext))));
        mColumns.add(new OEColumn("questionnaire_id", "Questionnaire ID", BaseFields.manyToOne(new QuestionnaireDB(mContext))));
        mColumns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        mColumns.add(new OEColumn("partner_type","Partner Type",BaseFields.varchar(100)));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "status";
    }



    /**
     * SelectForUpload gives the pending rows under "data". Each row's file at task_local_path is
     * added under "task_datas" before the push.
     */
    public static void uploadTaskLines(Context context) throws Exception {

        TaskLinesDB db = new TaskLinesDB(context);
        JSONObject res = db.SelectForUpload();
        // When nothing is selected (null), the attachment step is skipped.
        if(res != null)
            res.put("data",FileHelper.addAttachmentData(context, (JSONArray) res.get("data"), "task_local_path", "", db, "task_datas"));
        db.getOEInstance().PushToServer(res);
    }


    /**
     * Task lines are pushed first, so activities are sent after the lines they refer to.
     */
    public static void uploadTaskActivityLines(final Context mContext) throws Exception {
        uploadTaskLines(mContext);

        TaskActivityDB  db = new TaskActivityDB(mContext);
        JSONObject res = db.SelectForUpload();
        if(res != null)
            res.put("data",FileHelper.addAttachmentData(mContext, (JSONArray) res.get("data"), "task_activity_local_path", "", db, "task_activity_datas"));
        db.getOEInstance().PushToServer(res, new BaseSyncHandleCallBack(){
            @Override
            public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {
                JSONArray result = syncResult.getSyncRecordsJSONArray();
                for(int i=0; i<result.length(); i++)
                {
                    JSONObject record = result.getJSONObject(i);

                    // A negative old_id marks a record made on the device. For example, old_id -3
                    // with new_id 512 changes every ResultDB row with task_activity_id -3 to 512.
                    if (record.getInt("old_id") < 0) {
                        UpdateTaskActivityDependencies(mContext, record.getInt("old_id"), record.getInt("new_id"));
                    }
                }
                return true;
            }
        });
    }

    /**
     * The rewritten result rows are marked UN_SYNCED, so they are queued for upload again with the
     * server id.
     */
    private static void UpdateTaskActivityDependencies(Context mContext, int old_id, int new_id) throws Exception{
        OEValues updateValues = new OEValues();
        updateValues.put("task_activity_id", new_id);
        ResultDB db = new ResultDB(mContext);
        db.update(updateValues,"task_activity_id = ?",new String[]{""+old_id},OEDatabase.SYNC_STATUS.UN_SYNCED);
    }

    /**
     * A null customer_ids means every synced retailer. The flag sets the window for completed or
     * rejected lines: 180 days back when true, 10 days otherwise.
     */
    public static void downloadTaskLines(Context mContext, List<Object> customer_ids, final boolean prev_150_days) throws Exception {

        // Local changes are pushed before pulling, so the deletions in the callback below cannot
        // drop unsent lines.
        uploadTaskLines(mContext);

        ODomain task_lines_domain = new ODomain();
        ODomain task_lines_by_user_domain = new ODomain();
        ODomain task_lines_assigned_to_user = new ODomain();
        ODomain task_lines_completed_domain = new ODomain();
        ODomain task_lines_assigned_domain = new ODomain();

        if(customer_ids == null)
            customer_ids = new RetailerDB(mContext).getSyncedIds();
        final List<Object> user_ids = new ResUsersDB(mContext).getSyncedIds();
        final List<Object> retailer_ids = customer_ids;
        // The id list is passed as its toString text, for example "[4, 7]".
        task_lines_by_user_domain.add("partner_id","in",retailer_ids.toString());
        task_lines_by_user_domain.add("status","=","published");
        task_lines_by_user_domain.add("active","=",true);

        task_lines_assigned_to_user.add("user_id","in",user_ids.toString());
        task_lines_assigned_to_user.add("partner_type","=","user");
        task_lines_assigned_to_user.add("status","=","published");
        task_lines_assigned_to_user.add("active","=",true);

        // Covers finished lines (completed or rejected) for these retailers, limited to the date
        // window chosen below.
        task_lines_completed_domain.add("partner_id","in",retailer_ids.toString());
        List<String> status = new ArrayList<>();
        status.add("completed");
        status.add("rejected");
        task_lines_completed_domain.add("status","in",status);
        if(prev_150_days)
            task_lines_completed_domain.add("date",">", OEDate.getDateBefore(180));
        else
            task_lines_completed_domain.add("date",">",OEDate.getDateBefore(10));

        // The user-side counterpart of the previous domain: finished lines assigned to these
        // users, in the same date window.
        task_lines_assigned_domain.add("user_id","in",user_ids.toString());
        task_lines_assigned_domain.add("status","in",status);
        task_lines_assigned_domain.add("partner_type","=","user");
        if(prev_150_days)
            task_lines_assigned_domain.add("date",">", OEDate.getDateBefore(180));
        else
            task_lines_assigned_domain.add("date",">",OEDate.getDateBefore(10));

        // The four domains are added under the "mor" operator with an empty field name. That makes
        // them one combined filter: open retailer lines, open user lines, and finished lines of
        // each kind.
        List<ODomain> or_domains = new ArrayList<>();
        or_domains.add(task_lines_by_user_domain);
        or_domains.add(task_lines_completed_domain);
        or_domains.add(task_lines_assigned_to_user);
        or_domains.add(task_lines_assigned_domain);

        task_lines_domain.add("","mor", or_domains);

        final TaskLinesDB taskLinesDB = new TaskLinesDB(mContext);
        final List<Object> task_master_ids = new ArrayList<>();
        final List<Object> task_line_ids = new ArrayList<>();
        // The callback collects distinct task ids and line ids for the later pulls. It then
        // deletes local lines for these retailers and user-type lines for these users. Any error
        // is only printed, and the sync continues.
        taskLinesDB.getOEInstance().PullFromServer(task_lines_domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult syncResult) {
                try {
                    JSONArray result = syncResult.getSyncRecordsJSONArray();
                    for (int i = 0; i < result.length(); i++) {
                        if (!task_master_ids.contains(result.getJSONObject(i).getInt("task_id")))
                            task_master_ids.add(result.getJSONObject(i).getInt("task_id"));

                        if (!task_line_ids.contains(result.getJSONObject(i).getInt("id")))
                            task_line_ids.add(result.getJSONObject(i).getInt("id"));
                    }

                    // The brackets are stripped to turn "[4, 7]" into "4, 7" for the SQL IN list.
                    String serverIds = retailer_ids.toString().replace("[", "");
                    serverIds = serverIds.replace("]", "");
                    taskLinesDB.RemoveDataRaw("partner_id in (" + serverIds + ")");
                    serverIds = user_ids.toString().replace("[", "");
                    serverIds = serverIds.replace("]", "");
                    taskLinesDB.RemoveDataRaw("partner_type = 'user' and user_id in (" + serverIds + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Filled by the activity pull below, and then used to choose which results to fetch.
        final List<Object> task_activity_ids = new ArrayList<>();

        ODomain task_activity_domain = new ODomain();
        // task_line_ids holds the ids collected in the line pull above.
        task_activity_domain.add("task_line_id","in",task_line_ids);
        TaskActivityDB activityDB = new TaskActivityDB(mContext);
        activityDB.getOEInstance().PullFromServer(task_activity_domain, true, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {
                JSONArray result = syncResult.getSyncRecordsJSONArray();
                for ( int i=0; i<result.length(); i++)
                {
                    if(!task_activity_ids.contains(result.getJSONObject(i).getInt("id")))
                        task_activity_ids.add(result.getJSONObject(i).getInt("id"));
                }
                return  true;
            }
        });

        ODomain resultDomain = new ODomain();
        resultDomain.add("task_activity_id", "in", task_activity_ids);
        // Marked final because the anonymous callback below uses it to prune old results.
        final ResultDB resultDB = new ResultDB(mContext);
        resultDB.getOEInstance().PullFromServer(resultDomain,false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {
                // The filter removes completed or approved results whose completion day is more
                // than 30 days back. It matches only results tied to both a task and an activity,
                // or to neither. Other results stay.
                String where = "status in ('completed', 'approved') and ((task_id > 0 and task_activity_id > 0) or (task_id is null and task_activity_id is null)) ";
                where += " and strftime('%Y-%m-%d',completion_date) < '"+OEDate.getDayBefore(30)+"'";
                resultDB.RemoveDataRaw(where);
                return true;
            }
        });

        // Only parent tasks of the pulled lines are fetched, and only those that are active and
        // whose end date falls within the last 180 days.
        ODomain task_domain = new ODomain();
        task_domain.add("id","in",task_master_ids);
        task_domain.add("active","=",true);
        task_domain.add("end_date", ">", OEDate.getDateBefore(180));
        new TasksDB(mContext).getOEInstance().PullFromServer(task_domain,true, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult syncResult) throws Exception {
                return true;
            }
        });

        // The pruning order matters. Activities without a line go first, then tasks with no lines,
        // then lines whose task was not kept.
        new TaskActivityDB(mContext).RemoveDataRaw("task_line_id not in (select id from task_line)");
        new TasksDB(mContext).RemoveDataRaw("id not in (select task_id from task_line)");
        new TaskLinesDB(mContext).RemoveDataRaw("task_id not in (select id from task)");

        // The broadcast is limited to this app's package and carries status "task_updated" for
        // receivers listening for sync completion.
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("status", "task_updated");
        mContext.sendBroadcast(intent);
    }
}
