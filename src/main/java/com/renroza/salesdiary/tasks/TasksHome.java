/*
 * Shows the current user's task lines from the local database as tabs: an ALL tab, then one tab
 * per computed display status. onCreate reads the visit, partner and unscheduled-visit arguments,
 * and onCreateView wires up the search list, back handling and menu buttons. LoadData runs one
 * joined query and turns each cursor row into an OEDataRow. It groups the rows by display_status,
 * builds filter choices and hands the rows to the base fragment, and setupDataHashMap then fixes
 * the tab order. Each list item shows the task and records the frequency setting on its row;
 * tapping a row opens TaskDetails, and its skip button stores a skipped activity and uploads it in
 * the background.
 */
package com.renroza.salesdiary.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TasksHome extends BaseTabLayoutFragment {

    /**
     * Static, so a single value is shared by every instance of this fragment.
     */
    public static int UpdatedRecords;
    Bundle bundle;
    /**
     * Both come from the fragment arguments in onCreate and default to 0 when absent. They are
     * passed to TaskDetails and to the beat activity created when a task is skipped.
     */
    int visitID, partnerID;
    /**
     * True only when the arguments carry unscheduled_visit set to true.
     */
    boolean unscheduled_visit;
    /**
     * Loaded from the app's font assets in onCreateView.
     */
    Typeface openSanSemiBold, openSanReg, openSanBold;

    private Integer selectedReasonID;
    private String selectedReasonName, reject_local_file_path = "";
    List<OEDataRow> beatActivityType = new ArrayList<>();
    /**
     * Keyed by display_status and rebuilt on every LoadData. A TreeMap iterates its keys in sorted
     * order, so the status tabs after ALL appear alphabetically.
     */
    TreeMap<String, OEGroup> groups = new TreeMap<>();
    boolean filterApplied = false;
    /**
     * Reset to the full, unfiltered row list each time LoadData finishes.
     */
    List<OEDataRow> filteredList = new ArrayList<>();

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The arguments are kept in a field because LoadData and onListViewItemClicked read them
        // again later.
        bundle = getArguments();
        if (bundle != null && bundle.containsKey("unscheduled_visit") && bundle.getBoolean("unscheduled_visit")) {
            unscheduled_visit = true;
        } else {
            unscheduled_visit = false;
        }

        if (bundle != null && bundle.containsKey("visit_id")) {
            visitID =  bundle.getInt("visit_id");
        } else {
            visitID =  0;
        }

        if (bundle != null && bundle.containsKey("partner_id")) {
            partnerID = bundle.getInt("partner_id");
        } else {
            partnerID =  0;
        }


    }

    /**
     * Sync is offered only when a partner id above 0 was given, because the download call needs
     * that id. Filter is always added.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();
        if (partnerID > 0) {
            AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        // The first callable downloads task lines for this one partner; the second
                        // reloads the page so the new lines appear.
                        PerformAsyncTask(mContext, "Fetching Task..", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                List<Object> partnerIds = new ArrayList();
                                partnerIds.add(partnerID);
                                TasksDB.downloadTaskLines(mContext,partnerIds,true);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                RefreshPage();
                                return null;
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        aLog.error(e);
                    }
                    // The menu is closed as soon as the task is started, without waiting for it to
                    // finish.
                    closeMenuFragment();
                }
            });
        }





        AddMenuButton("Filter", R.drawable.filter_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    showSearchView();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Used by the Sync button and by raiseSyncFinish; it goes back through the base fragment's
     * load, which calls LoadData again.
     */
    public void RefreshPage() throws Exception {
        LoadDataAndSetupTabs();
    }

    // The "expired" group, if present, is always added as the last tab
    public void setupDataHashMap() throws Exception {

        // Tabs are rebuilt from scratch, with ALL first. AllGroup must already hold the rows,
        // which LoadData ensures through AddtoAllGroup.
        boolean isExpired = false;
        mOriginalDataHashMap = new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);
        for (String key : groups.keySet()) {
            // Example: keys completed, expired and pending give the tab order ALL, completed,
            // pending, expired. The key comparison here ignores case.
            if (!key.equalsIgnoreCase("expired")) {
                mOriginalDataHashMap.add(groups.get(key));
            } else {
                isExpired = true;
            }
        }
        if (isExpired)
            if (groups.containsKey("expired")) {
                mOriginalDataHashMap.add(groups.get("expired"));
            }
    }

    /**
     * A fresh group replaces the old one on every load, so rows do not pile up across refreshes.
     */
    private void AddtoAllGroup(List<OEDataRow> dataRows) {
        AllGroup = new OEGroup("default_all_collection_group", "ALL");
        AllGroup.get_childRows().addAll(dataRows);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {

            // The three typefaces are created before the base view is built.
            openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            ShowAlldataInSeperateTab(true);
            EnableAsyncPageLoad(true);
            mView = super.onCreateView(inflater, container, savedInstanceState);
            setHasOptionsMenu(true);
            // An existing search list reference is reused; otherwise it is looked up in the
            // inflated view.
            if (mSearcListView == null)
                mSearcListView = mView.findViewById(R.id.search_Listview);
            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position,
                                        long id) {
                    // The position indexes mFilteredDataList, the list the search view shows, not
                    // this class's filteredList.
                    onListViewItemClicked(mFilteredDataList.get(position));
                }
            });
            // The first back press closes the search layout if it is showing. Otherwise the
            // callback is removed before back is forwarded, so the same press is not caught by
            // this handler again.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (IsSearchVisible() != View.GONE) {
                        hideOffScreenSearchLayout();
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }
            }, requireActivity());
            SetAditionalMenuButton();
        } catch (Exception e) {
            e.printStackTrace();
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        // If an exception was thrown above, whatever view reference was set so far is returned.
        return mView;
    }

    @Override
    public void LoadData() {
        // The outer try keeps a failure in grouping or list setup from escaping to the caller.
        try {
            List<OEDataRow> dataRows = new ArrayList<>();
            groups = new TreeMap<>();
            try {
                String whereClause = "";
                // With a partner_id argument, only that partner's lines are shown. Without one,
                // the task's end date must be after the day 32 days back. Rows with no task or
                // task name are always excluded.
                whereClause = " where tl.task_id is not null and t.name is not null " + (bundle != null && bundle.containsKey("partner_id") ? " and tl.partner_id = " + bundle.getInt("partner_id") : "and strftime('%Y-%m-%d',t.end_date) > '"+OEDate.getDayBefore(32)+"'");

                if (bundle != null && bundle.containsKey("type")) {
                    // Escape single quotes so the type name cannot break out of the SQL literal
                    whereClause += " and tt.name is '" + String.valueOf(bundle.getString("type")).replace("'", "''") + "'";
                }

                // A line is expired when its own end date is before today, or failing that when
                // its task's end date is before today; otherwise it takes the task's status. The
                // comparison is textual, so it follows date order only when getLocalDay gives the
                // same %Y-%m-%d form.
                String status = "CASE WHEN strftime('%Y-%m-%d',tl.end_date) < '" + OEDate.getLocalDay() + "' THEN 'expired' WHEN strftime('%Y-%m-%d',t.end_date) < '" + OEDate.getLocalDay() + "'  THEN 'expired' ELSE t.status END AS display_status, ";
                // Left joins keep task lines whose retailer, task type or user row is missing;
                // those joined fields then come back null.
                String query = "select tl.*," + status + " ru.user_name, t.name as task_name, t.description,t.config_json, t.status as task_status, t.end_date, t.start_date,tl.end_date,tl.start_date, t.id as task_id, r.name as retailer_name, r.code as retailer_code, tt.name as type_name, tl.date as task_completed_date " +
                        " from task_line tl " +
                        " left join res_retailer r on r.id = tl.partner_id " +
                        " left join task t on t.id = tl.task_id " +
                        " left join task_type tt on tt.id = t.type_id " +
                        " left join res_users ru on tl.user_id = ru.id " + whereClause +
                        " order by end_date desc";
                TaskLinesDB dbHelper = new TaskLinesDB(mContext);
                Cursor cursor = dbHelper.RawQuery(query);
                // The extra aliased columns are appended so that createRowData copies them from
                // the cursor into each row. display_status must be among them for grouping to
                // work.
                List<OEColumn> modelCols = dbHelper.getModelColumns();
                modelCols.addAll(dbHelper.getDefaultCols());
                modelCols.add(new OEColumn("display_status", "Display Status", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("user_name", "Salesman", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("task_name", "task name", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("description", "description", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("type_name", "type", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("task_status", "task status", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("end_date", "end date", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("start_date", "start date", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
                modelCols.add(new OEColumn("task_completed_date", "Task Completed Date", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("retailer_name", "retailer_name", BaseFields.varchar(256)));
                modelCols.add(new OEColumn("retailer_code", "retailer_code", BaseFields.varchar(256)));
                List<SpinnerObject> typeList = new ArrayList<>();
                List<SpinnerObject> userList = new ArrayList<>();
                List<SpinnerObject> retailerList = new ArrayList<>();
                List<SpinnerObject> taskList = new ArrayList<>();

                // An empty result skips the loop, leaving no groups, no filter choices and an
                // empty ALL tab.
                if (cursor.moveToFirst()) {
                    do {
                        OEDataRow dataRow = new OEDataRow();
                        for (OEColumn col : modelCols) {
                            dataRow.put(col.getName(), new TasksDB(mContext).createRowData(col, cursor));
                        }
                        // Each spinner list collects distinct values for the filter panel. Users,
                        // tasks and retailers are de-duplicated by record id, compared as text.
                        if (dataRow.hasField("user_id") && !SpinnerObject.contains(userList, "" + dataRow.getM2ORecord("user_id").getID())) {
                            userList.add(new SpinnerObject(dataRow.getM2ORecord("user_id").getID(), dataRow.getString("user_name")));
                        }
                        if (dataRow.hasField("task_id") && !SpinnerObject.contains(taskList, "" + dataRow.getM2ORecord("task_id").getID())) {
                            taskList.add(new SpinnerObject(dataRow.getM2ORecord("task_id").getID(), dataRow.getString("task_name")));
                        }
                        if (dataRow.hasField("partner_id") && !SpinnerObject.contains(retailerList, "" + dataRow.getM2ORecord("partner_id").getID())) {
                            retailerList.add(new SpinnerObject(dataRow.getM2ORecord("partner_id").getID(), dataRow.getString("retailer_name")));
                        }
                        // Types have no id here, so the type name itself serves both as the value
                        // and for de-duplication.
                        if (dataRow.hasField("type_name") && !SpinnerObject.contains(typeList, dataRow.getString("type_name"))) {
                            typeList.add(new SpinnerObject(dataRow.getString("type_name"), dataRow.getDisplay("type_name")));
                        }

                        try {
                            // The first row with a given display_status creates its group and
                            // later rows are appended. GroupColumn is looked up once, lazily, from
                            // GetGroupKey.
                            if (!groups.containsKey(dataRow.getString("display_status"))) {
                                if (GroupColumn == null) {
                                    TasksDB db = new TasksDB(mContext);
                                    GroupColumn = db.getModelColumn(GetGroupKey());
                                }

                                String name = dataRow.getString("display_status");
                                groups.put(dataRow.getString("display_status"), new OEGroup(dataRow.getString("display_status"), name));
                                groups.get(dataRow.getString("display_status")).get_childRows().add(dataRow);
                            } else {
                                groups.get(dataRow.getString("display_status")).get_childRows().add(dataRow);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dataRows.add(dataRow);
                    } while (cursor.moveToNext());
                }
                // The cursor is closed once every row has been read.
                cursor.close();

                // Only filters that found at least one value are offered. Their order here is
                // type, retailer, task, then user.
                List<OEColumn> filters = new ArrayList<>();
                if (typeList.size() > 0) {
                    filters.add(new OEColumn("type_name", "Type", BaseFields.Selection(typeList)));
                }
                if (retailerList.size() > 0) {
                    filters.add(new OEColumn("partner_id", "Retailer", BaseFields.Selection(retailerList)));
                }
                if (taskList.size() > 0) {
                    filters.add(new OEColumn("task_id", "Task", BaseFields.Selection(taskList)));
                }
                if (userList.size() > 0) {
                    filters.add(new OEColumn("user_id", "User", BaseFields.Selection(userList)));
                }
                setAdditonalFilters(filters);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // ALL is built before setDataList so that the tab setup can include it.
            AddtoAllGroup(dataRows);
            filteredList = dataRows;
            setDataList(dataRows);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the base fragment a TaskLinesDB for this screen's data.
     */
    public Object databaseHelper(Context mContext) throws Exception {
        return new TaskLinesDB(mContext);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no drawer entries.
        return new ArrayList<>();
    }

    public View CreateListItemView(View convertView, final OEDataRow row) {

        final ViewHolder holder;
        try {
            // A new view is inflated for every row, so convertView is never reused; the holder is
            // attached as its tag.
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.task_list_item, null);
            convertView.setTag(holder);

            holder.retailerName = convertView.findViewById(R.id.retailerName);
            holder.taskName = convertView.findViewById(R.id.taskName);
            holder.taskType = convertView.findViewById(R.id.taskType);
            holder.statusValue = convertView.findViewById(R.id.statusValue);
            holder.taskDate = convertView.findViewById(R.id.taskDate);
            holder.quickApprovalLayout = convertView.findViewById(R.id.quickApprovalLayout);
            holder.layoutSkip = convertView.findViewById(R.id.layoutSkip);
            holder.skipText = convertView.findViewById(R.id.skipText);

            if (row.hasField("task_id")) {
                // The label joins code and name with a dash. Code R12 with name Shop gives
                // R12-Shop, a name alone gives -Shop, and a code alone gives just R12.
                String retailerName = "";
                if (row.hasField("retailer_code")) {
                    retailerName = row.getString("retailer_code");
                }
                if (row.hasField("retailer_name")) {
                    retailerName = retailerName + "-" + row.getString("retailer_name");
                }

                if (!retailerName.equalsIgnoreCase("")) {
                    holder.retailerName.setText(retailerName);
                    holder.retailerName.setVisibility(View.VISIBLE);
                } else {
                    holder.retailerName.setVisibility(View.GONE);
                }


                // The default applies unless config_json holds a frequency key. Malformed JSON
                // shows a toast and keeps the default.
                String freqConfig = "repeat_till_complete";
                if (row.hasField("config_json")) {
                    try {
                        JSONObject config = new JSONObject(row.getString("config_json"));
                        if (config.has("frequency")) {
                            freqConfig = config.getString("frequency");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(mContext, "Task Config error.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Stored on the row so that onListViewItemClicked can pass it on to TaskDetails.
                row.put("freqConfig", freqConfig);
                if (row.hasField("task_name"))
                    holder.taskName.setText(row.getString("task_name"));
                if (row.hasField("type_name"))
                    holder.taskType.setText(row.getString("type_name"));
                if (row.hasField("status"))
                    holder.statusValue.setText(row.getString("status").toUpperCase());
                // Pending and published both show as PENDING in yellow, rejected shows in pink,
                // and completed in the primary color. Any other status keeps the layout's default
                // color.
                if (row.getString("status").equalsIgnoreCase("pending") || row.getString("status").equalsIgnoreCase("published")) {
                    holder.statusValue.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    holder.statusValue.setText("PENDING");
                } else if (row.getString("status").equalsIgnoreCase("rejected")) {
                    holder.statusValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                } else if (row.getString("status").equalsIgnoreCase("completed")) {
                    holder.statusValue.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                }
                // Completed lines show their completion date. Other lines show start and end,
                // preferring the line's dates and falling back to the task's, each with a midnight
                // time added before formatting.
                if (row.getString("status").equalsIgnoreCase("completed")) {
                    if (row.hasField("task_completed_date"))
                        holder.taskDate.setText(OEDate.getDisplayDay(row.getString("task_completed_date") + " 00:00:00"));
                } else {
                    if (row.hasField("line_start_date") && row.hasField("line_end_date")) {
                        String start_date = OEDate.getDisplayDay(row.getString("line_start_date") + " 00:00:00");
                        String end_date = OEDate.getDisplayDay(row.getString("line_end_date") + " 00:00:00");
                        holder.taskDate.setText(start_date + "  |  " + end_date);
                    } else if (row.hasField("start_date") && row.hasField("end_date")) {
                        String start_date = OEDate.getDisplayDay(row.getString("start_date") + " 00:00:00");
                        String end_date = OEDate.getDisplayDay(row.getString("end_date") + " 00:00:00");
                        holder.taskDate.setText(start_date + "  |  " + end_date);
                    }
                }

                // Today's activities for this line are read when the item is built, so the skip
                // check uses the state at that moment.
                List<OEDataRow> todayActivities = new TaskActivityDB(mContext).selectRaw("strftime('%Y-%m-%d',date) ='" + OEDate.getLocalDay() + "' and task_line_id = " + row.getInt("id"));
                // The quick approval area is always hidden in this list.
                holder.quickApprovalLayout.setVisibility(View.GONE);
                holder.layoutSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A line can be skipped only if it has no activity recorded today;
                        // otherwise the user gets a toast.
                        if (todayActivities.size() == 0) {
                            createTaskActivity(row);
                            try {
                                // Asks the tab pager to redraw after the skip is stored.
                                mViewPagerAdapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mContext, "Already Skipped this task for today.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                // Rows without a task id get a placeholder name and blank type and status.
                holder.taskName.setText("Not Available");
                holder.taskType.setText("");
                holder.statusValue.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return convertView;
    }



    /**
     * Called when a sync finishes, so the list is reloaded from the database.
     */
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to refresh Survey Summary !!", Toast.LENGTH_SHORT).show();
        }
    }

    public void onListViewItemClicked(OEDataRow listData) {
        // A new local Bundle shadows the field, so the field is read below only through
        // this.bundle.
        Bundle bundle = new Bundle();
        bundle.putInt("task_id", listData.getM2ORecord("task_id").getID());
        bundle.putInt("task_line_id", listData.getInt("id"));

        if (listData.hasField("freqConfig"))
            bundle.putString("freqConfig", listData.getString("freqConfig"));
        else
            bundle.putString("freqConfig", "repeat_till_complete");
        // allowActivity is inherited from this fragment's arguments and defaults to false.
        if (this.bundle != null && this.bundle.containsKey("allowActivity"))
            bundle.putBoolean("allowActivity", this.bundle.getBoolean("allowActivity"));
        else
            bundle.putBoolean("allowActivity", false);

        try {
            if (listData.hasField("end_date")) {
                String end_date = listData.getString("end_date");
                // Activity is turned off when the interval for the end date is greater than 1 or
                // the line is expired. If either check throws, the value set above stands.
                int days = OEDate.getIntervalFromLocalDays(end_date);
                if (days > 1)
                    bundle.putBoolean("allowActivity", false);

            }
            if (listData.hasField("display_status")) {
                String status = listData.getString("display_status");
                if (status.equalsIgnoreCase("expired"))
                    bundle.putBoolean("allowActivity", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // partnerID is 0 when this fragment got no partner_id.
        bundle.putInt("retailer_id", partnerID);
        bundle.putBoolean("unscheduled_visit", unscheduled_visit);
        bundle.putInt("visit_id", visitID);
        AppScope mAppScope = new AppScope(mContext);
        // The details screen is opened through a new AppScope built from the current context.
        BaseFragment filter = new TaskDetails();
        mAppScope.main().startDetailFragment(filter, bundle);
    }

    public String setFragmentTitle() {
        return "Tasks";
    }

    /**
     * Holds the views found in one list item so they can be set without repeated lookups.
     */
    public class ViewHolder {
        TextView retailerName, taskName, taskType, statusValue, taskDate, skipText;
        LinearLayout quickApprovalLayout, layoutSkip;
    }

    /**
     * Stores a Skipped Task activity dated now for the given line, and a matching beat activity.
     * The beat activity is named after the task, for example Survey Skipped, or Task Incomplete
     * when no task name exists.
     */
    private void createTaskActivity(OEDataRow taskData) {
        OEValues taskActivity = new OEValues();
        String name = "";
        taskActivity.put("status", "Skipped Task");
        taskActivity.put("date", OEDate.getDate());
        taskActivity.put("task_line_id", taskData.getInt("id"));

        try {
            if (taskData.hasField("task_name"))
                name += taskData.getString("task_name") + " Skipped";
            else
                name += "Task Incomplete";

            // A failure while storing locally is caught, and the upload below is still attempted.
            new TaskActivityDB(mContext).create(taskActivity);
            new BeatOrdersDB(mContext).CreateBeatActivity(name, partnerID, 0, 0, "Task", unscheduled_visit, visitID);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Sends pending task activity lines in the background. The second callable returns
            // without doing anything, so nothing runs after the upload.
            PerformAsyncTask(mContext, "Completing the Task", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    TasksDB.uploadTaskActivityLines(mContext);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
