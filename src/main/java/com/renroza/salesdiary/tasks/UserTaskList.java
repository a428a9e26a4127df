/*
 * Shows the current user's task lines as a list. LoadData runs the joined query in fetchData over
 * the local task tables and hands the rows to the base list. CreateListItemView fills each row and
 * wires a tap that opens TaskDetails with a bundle of task ids, the task frequency and flags.
 * onCreateView builds the view only once: it reads whether the user leads a sales team, which
 * decides whether each row shows its user name, then installs a back handler and adds a Sync menu
 * button. Later view creations and sync-finish events only refresh the page.
 */
package com.renroza.salesdiary.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class UserTaskList extends BaseTabLayoutFragment {

    /**
     * Fragment arguments, read in onCreateView and passed to fetchData. When it is null, back
     * navigation goes to the home fragment instead of the previous screen.
     */
    Bundle bundle;
    public static int UpdatedRecords;
    /**
     * Set once, when the view is first built. When true, each row shows the line's user name in
     * the task type view; otherwise that view is hidden.
     */
    boolean isTeamLead = false;
    public static final String TAG = "UserTaskList";

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new TaskLinesDB(context);
    }

    @Override
    public String setFragmentTitle() {
        return LabelConfigModel.Tasks;
    }

    @Override
    public void onListViewItemClicked(final OEDataRow teams) {

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void LoadData() throws Exception {
        // Rebuilds the list from a fresh query each time the base asks for data, so refreshes pick
        // up newly synced lines.
        setDataList(fetchData(bundle));
    }

    @Override
    public View CreateListItemView(View v, final OEDataRow userTask) {
        // Any failure while filling the row shows an alert and still returns the view, which may
        // then be only partly filled.
        try {
            ViewHolder holder;
            // A row is inflated only when the list offers no recycled view. A recycled view
            // already carries its ViewHolder in its tag.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.task_activity_item, null);
                holder = new ViewHolder();
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Child views are looked up again on every bind, so the holder always points at the
            // views of v, whether new or recycled.
            holder.taskType = (TextView) v.findViewById(R.id.taskType);
            holder.taskName = (TextView) v.findViewById(R.id.taskName);
            holder.taskEndDate = (TextView) v.findViewById(R.id.taskEndDate);
            holder.taskIndicator = (ImageView) v.findViewById(R.id.taskIndicator);
            holder.taskItemLayout = (RelativeLayout) v.findViewById(R.id.taskItemLayout);
            holder.taskName.setText(userTask.getString("task_name"));
            if (isTeamLead) {
                holder.taskType.setVisibility(View.VISIBLE);

                holder.taskType.setText(userTask.getString("user_name"));
            }
            else
                holder.taskType.setVisibility(View.GONE);


            if (userTask.hasField("end_date")) {
                // a recycled row may have had its date hidden
                holder.taskEndDate.setVisibility(View.VISIBLE);
                // Compares today with the end date. A negative day count shows the date in red;
                // zero or more shows it in the primary colour.
                if (OEDate.getCountOfDays(OEDate.getDay(), userTask.getString("end_date")) < 0) {
                    holder.taskEndDate.setTextColor(mContext.getResources().getColor(R.color.android_red));
                } else {
                    holder.taskEndDate.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                }
                // The stored value is a date only, so a midnight time is appended to give
                // getDisplayDay a full date-time string.
                holder.taskEndDate.setText(OEDate.getDisplayDay(userTask.getString("end_date") + " 00:00:00"));
            } else {
                holder.taskEndDate.setVisibility(View.GONE);
            }
            // Only pending, rejected and completed set the indicator. Any other status, or a
            // missing status field, leaves whatever image the view already had.
            if (userTask.hasField("status")) {
                if (userTask.getString("status").equalsIgnoreCase("pending")) {
                    holder.taskIndicator.setImageResource(R.drawable.grey_border_slightly_rounded);
                } else if (userTask.getString("status").equalsIgnoreCase("rejected")) {
                    holder.taskIndicator.setImageResource(R.drawable.ic_cross);
                } else if (userTask.getString("status").equalsIgnoreCase("completed")) {
                    holder.taskIndicator.setImageResource(R.drawable.ic_check);
                }


            }
            holder.taskItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Builds the arguments TaskDetails reads: both ids, the frequency, whether
                    // activity is allowed, and unscheduled_visit, which is always true here.
                    Bundle data = new Bundle();
                    data.putInt("task_id", userTask.getInt("task_id"));
                    data.putInt("task_line_id", userTask.getInt("task_line_id"));
                    // Default frequency. It is kept when config_json is absent, has no frequency
                    // key, or fails to parse (a toast is shown in that last case). For example,
                    // {"frequency":"daily"} yields daily, while {} keeps repeat_till_complete.
                    String taskFrequency = "repeat_till_complete";
                    if (userTask.hasField("config_json")) {
                        try {
                            JSONObject jsonObject = new JSONObject(userTask.getString("config_json"));
                            if (jsonObject.has("frequency"))
                                taskFrequency = jsonObject.getString("frequency");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Task Config error.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    data.putString("freqConfig", taskFrequency);
                    // Activity is allowed unless the end date gives a positive interval from
                    // today's local date. An error during that check leaves it allowed.
                    data.putBoolean("allowActivity", true);
                    try {
                        if (userTask.hasField("end_date")) {
                            if (OEDate.getIntervalFromLocalDays(userTask.getString("end_date")) > 0) {
                                data.putBoolean("allowActivity", false);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    data.putBoolean("unscheduled_visit", true);
                    new AppScope(mContext).main().startDetailFragment(new TaskDetails(), data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");

        }
        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Arguments are re-read on every view creation, even when the cached view is reused.
            bundle = getArguments();

            // The view is cached across calls. Only the first call builds and wires it; later
            // calls just refresh the data.
            if (mView == null) {

                ShowAlldataInSeperateTab(true);
                EnableAsyncPageLoad(true);
                mView = super.onCreateView(inflater, container, savedInstanceState);

                isTeamLead = new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId());
                setHasOptionsMenu(true);
                setFragmentTitle();
                if (mSearcListView == null)
                    mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);

                // The position indexes mFilteredDataList, so a click follows the filtered rows on
                // screen rather than the full list.
                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onListViewItemClicked(mFilteredDataList.get(position));
                    }
                });


                // A back press first closes an open search layout and stops there. Otherwise the
                // handler is cleared and the fragment leaves: to home when it had no arguments, or
                // to the previous screen when it did.
                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {

                        if (IsSearchVisible() != View.GONE) {
                            hideOffScreenSearchLayout();
                            return;
                        }
                        if (bundle == null) {
                            // The handler is cleared before navigating so that the back press
                            // passed on below is not handled here again.
                            scope.main().setOnBackPressed(null, null);
                            scope.main().startHomeFragment();
                        } else {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                        }

                    }
                }, requireActivity());
                SetAditionalMenuButton();
            } else
                RefreshPage();
        } catch (Exception e) {
            // An error during creation shows an alert. mView is returned as it stands, which may
            // be null if the first build failed.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    /**
     * Adds a Sync entry to the fragment's menu. Tapping it downloads task lines under a status
     * message, then refreshes this list.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing Tasks . . . ",
                            new Callable<String>(){
                                public String call() throws Exception {
                                    // The task's work. The second callable below then refreshes
                                    // the page.
                                    TasksDB.downloadTaskLines(mContext,null,true);
                                    return null;
                                }
                            }, new Callable<String>(){
                                public String call() throws Exception {
                                    RefreshPage();
                                    return null;
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseFragment.aLog.error(e);
                }
                // The menu is closed even when starting the task throws.
                closeMenuFragment();
            }
        });
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Failed to refresh User alert list !!", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Returns one row per task line whose partner_type is user, sorted by task type name and then
     * by end date ascending. The left joins keep a line whose task, type or user is missing, with
     * those columns null. cols names and types each selected column for parseCustomQuery, in the
     * same order as the select list.
     */
    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {
        TaskLinesDB userTasksDB = new TaskLinesDB(mContext);
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("task_line_id", "Task Line ID", BaseFields.integer()));
        cols.add(new OEColumn("task_id", "Task ID", BaseFields.integer()));
        cols.add(new OEColumn("task_name", "Task Name", BaseFields.varchar(250)));
        cols.add(new OEColumn("end_date", "End Date", BaseFields.date()));
        cols.add(new OEColumn("task_type", "Task Type", BaseFields.varchar(250)));
        cols.add(new OEColumn("status", "Task Line Status", BaseFields.varchar(250)));
        cols.add(new OEColumn("config_json", "Task Config JSON", BaseFields.json()));
        cols.add(new OEColumn("user_name", "User Name", BaseFields.varchar(50)));
        return userTasksDB.parseCustomQuery(" select tl.id as task_line_id, t.id as task_id, t.name as task_name, " +
                " t.end_date, tt.name as task_type, tl.status, t.config_json, ru.user_name from task_line tl " +
                " left join task t on t.id = tl.task_id " +
                " left join task_type tt on tt.id = t.type_id " +
                " left join res_users ru on ru.id = tl.user_id " +
                " where tl.partner_type = 'user' order by tt.name, t.end_date asc", cols);
    }

    /**
     * Stored as the row view's tag. Its fields are reassigned from that view on each bind.
     */
    public class ViewHolder {
        TextView taskType, taskName, taskEndDate;
        ImageView taskIndicator;
        RelativeLayout taskItemLayout;
    }
}
