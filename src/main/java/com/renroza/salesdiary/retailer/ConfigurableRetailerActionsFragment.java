package com.renroza.salesdiary.retailer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.tasks.TasksDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigurableRetailerActionsFragment extends BaseFragment {

    private static HashMap<String, Boolean> mandatoryActionsStatusMap = new HashMap<>();
    boolean feature_contact_edit;

    boolean unscheduled_visit;
    RecyclerView tasksRV;
    TextView noTasks;

    private TasksAdapter tasksAdapter;

    boolean multiCheckinPopupShowed = false;
    String starting_date = "", ending_date = "";
    int beatplanid = 0;
    int REFRESH_DELAY = 500;
    Double outstandingBalance = 0.0;
    boolean proceedToNext = false;
    boolean onBackPressed = false;
    Double outBalance = 0.0;
    Double creditLimit = 0.0;
    List<OEDataRow> availablePriceLists = new ArrayList<>();

    String checkoutErrorMsg = "";
    boolean islandmark = false;

    boolean isVirtualCall = false;

    boolean allowOrder = false;
    boolean skipCheckIn = false;
    boolean allowPurchaseOrder = false;
    String currentTime = "";
    String checkoutStatus = "";
    List<OEDataRow> retailerActions = new ArrayList<>();
    OEDataRow sec_pricelist_row = new OEDataRow();

    BroadcastReceiver callProgressReceiver = null;
    String callMode = "Unverified";
    String virtualCallErrorOverride = "";
    boolean traxOutlet = false;

    private String retailer_name = "";
    private OEDataRow nextRetailer = null;
    private boolean allowActivity = false;
    private boolean blockForAttendance = false;
    private String noActivityReason = "";
    private boolean variantProductSelector = false;
    private boolean isCheckedIn = false;

    OEDataRow pricelist_row = new OEDataRow();
    int sec_pricelist_id = 0;
    int pricelist_id = 0;
    String auditIds = "";
    String stockAuditIds = "";
    Boolean no_sales = false;
    Boolean strict_sequence = false;
    String reminderday = "";
    String remindertime = "";
    String reminder_text = "";
    String failed_comment_text = "";
    private long call_start_time = 0L;

    private boolean feature_virtual_call_strict = false;
    private boolean feature_virtual_call = false;
    private String phone_number = "";

    String selectedMode = "Verified";
    String selectedVCAction = "";
    private int previousSessionID = 0;
    private long last_updated_time = 0L;
    String checkin_mid = "";
    int activeVisitID = 0;
    boolean analysisAvailable = false;
    HashMap<String, List<OEDataRow>> dataMap = new HashMap<>();
    Bitmap visitImageBitmap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is static and shared by all instances. It is replaced on every onCreate, so a
        // new fragment discards the status left by the previous one.
        mandatoryActionsStatusMap = new HashMap<>();
        feature_virtual_call_strict = ModulesConfig.IsInstalled("feature_virtual_call_strict", mContext);
        feature_virtual_call = ModulesConfig.IsInstalled("feature_virtual_call", mContext);

        feature_contact_edit = ModulesConfig.IsInstalled("feature_contact_edit", mContext);
    }

    /**
     * Builds the horizontal list of task types for partner Id that are active today and shows it,
     * or shows the empty-state text when nothing qualifies. sequenceAllowed decides whether
     * activities are allowed only when strict_sequence is set.
     */
    private void loadTasks(Context context, int Id, boolean sequenceAllowed) {
        List<OEDataRow> list = new ArrayList<>();
        // A line's own start and end dates apply unless they are stored as the text 'null', in
        // which case the task's dates are used. The outer WHERE also requires the task itself to
        // span today.
        try {
            // Task types of the partner that are active today, with today's counts
            String query = "" +
                    "select tt.id,tt.name, sum(case WHEN " +
                    "strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"+OEDate.getLocalDay()+"' and " +
                    "strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"+OEDate.getLocalDay()+"' then 1 else 0 end ) as taskCount,  " +
                    "count(ta.id) as activityCount, sum(case WHEN " +
                    "strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"+OEDate.getLocalDay()+"' and " +
                    "strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"+OEDate.getLocalDay()+"' and tl.status='completed' then 1 else 0 end ) as completed,  " +
                    "sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"+OEDate.getLocalDay()+"' and " +
                    "strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"+OEDate.getLocalDay()+"' and tl.status='rejected' then 1 else 0 end ) as rejected " +
                    " from task_line tl   " +
                    "Left join task t on t.id = tl.task_id  " +
                    "LEFT join task_type tt on tt.id = t.type_id  " +
                    "left join task_activity ta on tl.id = ta.task_line_id and strftime('%Y-%m-%d',ta.date) = '"+OEDate.getLocalDay()+"'" +
                    "  where tl.partner_id = "+Id+" " +
                    "and strftime('%Y-%m-%d',t.end_date) >= '"+OEDate.getLocalDay()+"' and " +
                    " strftime('%Y-%m-%d',t.start_date) <= '"+OEDate.getLocalDay()+"' and " +
                    "tl.status = 'published' group by tt.id,tt.name";

            TasksDB tasksDB = new TasksDB(mContext);

            Cursor cursor = tasksDB.RawQuery(query);

            // The order of these columns must match the order of the SELECT columns, because each
            // value is read from the cursor by position.
            List<OEColumn> cols = new ArrayList<>();
            cols.add(new OEColumn("id", "ID", BaseFields.integer()));
            cols.add(new OEColumn("name", "Name", BaseFields.varchar(128)));
            // The counts are read as strings and parsed later with getInt.
            cols.add(new OEColumn("taskCount", "taskCount", BaseFields.varchar(128)));
            cols.add(new OEColumn("activityCount", "activityCount", BaseFields.varchar(128)));
            cols.add(new OEColumn("completed", "completed", BaseFields.varchar(128)));
            cols.add(new OEColumn("rejected", "Rejected", BaseFields.varchar(128)));

            if(cursor.moveToFirst()){
                do {
                    int i = 0;
                    OEDataRow row = new OEDataRow();
                    for(OEColumn col: cols){
                        row.put(col.getName(), cursor.getString(i));
                        i++;
                    }
                    // A task type can come back with taskCount 0 when its task spans today but
                    // none of its published lines do. Such types are left out.
                    if(row.hasField("taskCount")){
                        if(row.getInt("taskCount") > 0)
                            list.add(row);
                    }
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // This local copy shadows the field, so the virtual-call override below never changes
        // this.allowActivity.
        boolean allowActivity = this.allowActivity;
        if(feature_virtual_call) {
            // Every "task" action with a virtual_call value overwrites allowActivity, so the last
            // matching row decides. If the visit is neither virtual nor checked in, the field
            // value is kept.
            for (OEDataRow retailer_action_row : retailerActions) {
                if (retailer_action_row.hasField("action_type") && retailer_action_row.getString("action_type").equalsIgnoreCase("task")) {
                    if (retailer_action_row.hasField("virtual_call")) {
                        if (isVirtualCall) {
                            // virtual_call is matched case-insensitively. "all" allows activities
                            // in both virtual and physical visits.
                            if(retailer_action_row.getString("virtual_call").equalsIgnoreCase("virtual") || retailer_action_row.getString("virtual_call").equalsIgnoreCase("all")) {
                                allowActivity= true;
                            }
                            else{
                                allowActivity=false;
                            }
                        } else if (isCheckedIn) {
                            if (retailer_action_row.getString("virtual_call").equalsIgnoreCase("physical") || retailer_action_row.getString("virtual_call").equalsIgnoreCase("all")) {
                                allowActivity= true;
                            }
                            else{
                                allowActivity=false;
                            }
                        }
                    }
                }
            }
        }

        // With a strict sequence the caller decides whether activities are allowed
        boolean adapterAllowActivity = strict_sequence ? sequenceAllowed : allowActivity;

        // A new adapter is built on every call rather than updating the existing one.
        if(list.size() > 0){
            tasksAdapter = new TasksAdapter(getActivity(), list, adapterAllowActivity, Id, unscheduled_visit, activeVisitID);
            tasksRV.setAdapter(tasksAdapter);
            tasksRV.setHasFixedSize(true);
            tasksRV.setNestedScrollingEnabled(true);
            tasksAdapter.notifyDataSetChanged();
            // Tasks scroll horizontally.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            tasksRV.setLayoutManager(mLayoutManager);
            tasksRV.setVisibility(View.VISIBLE);
            noTasks.setVisibility(View.GONE);
        }
        else{
            noTasks.setVisibility(View.VISIBLE);
            tasksRV.setVisibility(View.GONE);
        }
    }

}
