/*
 * Shows a list of sales activity rows in an expandable list and lets the user sync, resync,
 * download and share them. The rows can be filtered by retailer, team member, day and activity
 * type. onCreateView reads the fragment arguments once, then picks the title, the single menu
 * button and whether pull-to-refresh works, and finally posts RefreshPage. RefreshPage reloads
 * rows through LoadRecordsList, updates the "add activity" card and rebinds BeatHistoryAdapter.
 * The background syncs (PerformAsyncTask callables and FetchOrderHistory) end by calling
 * RefreshPage again or by broadcasting SYNC_FINISH. Sharing works in three steps: the share popup
 * stores the chosen group in lastopenedgroup, ShareDetails builds ShareString in the background,
 * and a follow-up callable hands that text to an ACTION_SEND chooser.
 */
package com.renroza.salesdiary.beatorders;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manager.ManagerActivityDB;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.SkuReport;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.visits.VisitsDB;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Also listens for scroll changes on the list's view tree, so that pull-to-refresh can be switched
 * on only while the list sits at its top.
 */
public class BeatHistoryPage extends BaseFragment implements ViewTreeObserver.OnScrollChangedListener{
    ExpandableListView listview;
    CardView layout_no_activity;
    BeatHistoryAdapter beatHistoryAdapter;
    /**
     * Rows from the most recent LoadRecordsList query, newest device_time first; null until the
     * first load.
     */
    public List<OEDataRow> beatActivityList = null;
    Context mContext;
    /**
     * Inflated on the first onCreateView call and kept afterwards, so returning to the fragment
     * reuses the same views, listeners and adapter instead of rebuilding them.
     */
    View mView = null;
    /**
     * Day filter from the "device_time" argument, compared against strftime('%Y-%m-%d',
     * device_time); the empty string means no day filter.
     */
    String devicetime = "";
    OEUser userdata = null;
    /**
     * Text built by ShareDetails' background callable and read by its follow-up callable; a field
     * is used because the two callables share no return channel here.
     */
    String ShareString = "";
    /**
     * Retailer filter from the "retailer_id" argument; 0 means the page is not scoped to a
     * retailer.
     */
    private int Retailerid = 0;
    /**
     * Group the user picked in the share popup; ShareDetails reads its child rows, so it must be
     * set before ShareDetails runs.
     */
    private OEGroup lastopenedgroup = null;
    Dialog shareDialog;
    Bundle bundle;
    /**
     * Returned by setFragmentTitle; the value "HOME" also acts as a flag that stops onCreateView
     * and showaddmanagerActivity from overwriting the screen title.
     */
    private String title = "HOME";
    /**
     * Team member (user id) filter from the "member_id" argument; 0 means none.
     */
    private int member_id = 0;
    /**
     * Milliseconds before the pull-to-refresh spinner is stopped; the sync starts a further 500 ms
     * later.
     */
    private int REFRESH_DELAY = 500;
    private PullToRefreshView pull_to_refresh_activity;
    /**
     * Raw argument text such as "[3, 5]"; LoadRecordsList strips the brackets and puts the rest
     * inside a SQL "type_id in (...)" clause.
     */
    private String type_ids;
    /**
     * Limits the automatic fetch on an empty list to one attempt per view creation, so the refresh
     * that follows a sync cannot trigger another sync when the list is still empty.
     */
    boolean dataFetched = false;
    /**
     * Set only when another member's activity is opened from the team page; LoadRecordsList then
     * forces a member sync once.
     */
    boolean syncBeforeRendering = false;
    /**
     * Captures the hosting activity as the context used by every database helper and dialog in
     * this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    /**
     * On the first call it builds the view, reads arguments and wires listeners, then defers the
     * first load. On later calls it only refreshes the existing view. The arguments are read only
     * on that first call, so new arguments passed later have no effect while mView is cached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mView == null) {
            // Reset together with a fresh inflation so that the new view gets its own single
            // automatic-fetch attempt.
            dataFetched = false;
            mView = inflater
                    .inflate(R.layout.order_history, container, false);
            userdata = OEUser.current(getActivity());
            listview = (ExpandableListView) mView
                    .findViewById(R.id.order_history_listview);
            layout_no_activity = (CardView) mView
                    .findViewById(R.id.layout_no_activity);

            // Each key is optional, and a missing one leaves the field's default (0, the empty
            // string or null). That default later steers LoadRecordsList's choice of query.
            Bundle param = getArguments();
            if (param != null && param.containsKey("retailer_id")) {
                Retailerid = param.getInt("retailer_id");
            }
            if (param != null && param.containsKey("device_time")) {
                devicetime = param.getString("device_time");
            }
            if (param != null && param.containsKey("member_id")) {
                member_id = param.getInt("member_id");
            }
            if (param != null && param.containsKey("type_ids")) {
                type_ids = param.getString("type_ids");
            }

            lastopenedgroup = null;
            pull_to_refresh_activity = (PullToRefreshView) mView.findViewById(R.id.pull_to_refresh_activity);

            // The home-screen embedding gets a bottom bar spacer and the pull-to-refresh gesture.
            // Every other entry point titles the page "My Activity" and disables pulling.
            if (getArguments() != null
                    && getArguments().containsKey("called_from_home")) {
                title = "HOME";
                mView.findViewById(R.id.bottombar_placeholder).setVisibility(View.VISIBLE);
                // Registering here ties the pull gesture to onScrollChanged, which enables it only
                // when the first row is visible.
                listview.getViewTreeObserver().addOnScrollChangedListener(this);
                pull_to_refresh_activity.setEnabled(true);
                pull_to_refresh_activity.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is hidden after REFRESH_DELAY and the sync starts 500 ms
                        // after that, so with the current values SyncActivity begins about 1000 ms
                        // after the pull. SyncActivity shows its own progress through
                        // PerformAsyncTask.
                        pull_to_refresh_activity.postDelayed(new Runnable() {
                            @Override public void run() {
                                pull_to_refresh_activity.setRefreshing(false);
                                final Handler handler =  new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SyncActivity();
                                    }
                                }, 500);
                            }
                        }, REFRESH_DELAY);
                    }
                });
            } else {
                title = "My Activity";
                pull_to_refresh_activity.setEnabled(false);
            }
            // Only child rows whose error_status text contains "error" react to a tap. Returning
            // false leaves the click unconsumed, so the list's default handling still runs.
            listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent,
                                            View v, int groupPosition,
                                            final int childPosition, long id) {
                    final OEDataRow row = (OEDataRow) beatHistoryAdapter.getChild(
                            groupPosition, childPosition);
                    // The dialog offers two paths: view the stored error text, or push this single
                    // row to the server again.
                    if (row.getString("error_status").contains("error")) {
                        ShowCustomAlertDialog(getActivity(), "Sync Error", "Do you want to view error report?",
                                "View Report", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ShowAlertDialog(getActivity(), "Error Report", row.getString("error_status"));
                                    }
                                }, "Resync", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PerformAsyncTask(getActivity(), "Resyncing Activity", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // Runs inside the background callable. After the row
                                                // is resent, a SYNC_FINISH broadcast carrying a
                                                // status message is sent.
                                                BeatOrdersService.SyncIndividualOrder(getActivity(), row);
                                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                // Limiting the broadcast to this app's package keeps
                                                // other apps from receiving it.
                                                intent.setPackage(getActivity().getPackageName());
                                                intent.putExtra("status", "Resync Complete");
                                                getActivity().sendBroadcast(intent);
                                                return null;
                                            }
                                        });
                                    }
                                });
                    }
                    return false;
                }
            });

            // Exactly one mode applies, with retailer taking precedence over member. Each mode
            // adds one menu button: download history for a retailer, sync for a member, and share
            // for the plain beat view.
            if (Retailerid != 0) {
                setHasOptionsMenu(true);
                SetRetailerHistoryMenu();
                try{
                    RetailerDB retailerDB = new RetailerDB(getActivity());
                    OEDataRow retailer = retailerDB.select(Retailerid);
                    // The retailer name is looked up by id only to title the page. Any lookup
                    // failure is printed and the default title stays.
                    if(!title.equalsIgnoreCase("HOME")) {
                        scope.main().setTitle(retailer.getString("name") + " Activity");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            } else if(member_id != 0){
                setHasOptionsMenu(true);
                SetMemberActivityMenu();
                try{
                    ResUsersDB usersDB = new ResUsersDB(getActivity());
                    OEDataRow member = usersDB.select(member_id);
                    if(!title.equalsIgnoreCase("HOME")) {
                        // When viewing your own activity, the title is "My Activity" and adding
                        // activities is allowed. For any other member the add card is hidden and
                        // the member's user_name forms the title.
                        if(member_id == userdata.getUserId()){
                            scope.main().setTitle("My Activity");
                            SetupAddActivity(true, mView);
                        }else{
                            SetupAddActivity(false, mView);
                            // Viewing a teammate from the team page schedules one forced sync,
                            // because that member's rows may not be stored on this device yet.
                            if(param != null && param.containsKey("called_from") && param.getString("called_from").equalsIgnoreCase("team_page")){
                                syncBeforeRendering = true;
                            }
                            scope.main().setTitle(member.getString("user_name") + " Activity");
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            } else {
                // With neither a retailer nor a member, the page lists activities and offers the
                // share menu.
                setHasOptionsMenu(true);
                SetBeatActivityMenu();
                SetupAddActivity(true, mView);
            }
            // Posting defers the first load until after onCreateView has returned the view, so
            // RefreshPage runs on an attached layout. Any exception is printed and the page stays
            // empty.
            mView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        RefreshPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // The cached view is returned again, so it is reloaded immediately to pick up rows
            // changed while the fragment was away.
            try {
                RefreshPage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mView;
    }

    /**
     * Repeats onCreateView's add-card decision on every refresh so the card follows the attendance
     * check and feature flags. Own member id or no scope: card allowed. Another member or a
     * retailer: card hidden. In home mode with a member id, the card and title are left as they
     * were.
     */
    private void showaddmanagerActivity(){
        if(member_id != 0){
            try{
                ResUsersDB usersDB = new ResUsersDB(getActivity());
                OEDataRow member = usersDB.select(member_id);
                if(!title.equalsIgnoreCase("HOME")) {
                    if(member_id == userdata.getUserId()){
                        scope.main().setTitle("My Activity");
                        SetupAddActivity(true, mView);
                    }else{
                        SetupAddActivity(false, mView);
                        scope.main().setTitle(member.getString("user_name") + " Activity");
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if(Retailerid>0){
            SetupAddActivity(false, mView);
        }else {
            SetupAddActivity(true, mView);
        }
    }

    /**
     * Enables the pull gesture only when the first list position is visible, so scrolling up
     * through the list is not taken as a refresh pull.
     */
    @Override
    public void onScrollChanged() {
        if(listview.getFirstVisiblePosition() == 0)
            pull_to_refresh_activity.setEnabled(true);
        else
            pull_to_refresh_activity.setEnabled(false);
    }

    /**
     * status requests the card. Under the strict attendance feature, the card is forced hidden
     * when the current user's employee record has no check-in on the local day. For example,
     * status true and employee 12 with no row whose check_in day matches today gives a hidden
     * card. If the lookup throws, the exception is printed and status is kept.
     */
    private void SetupAddActivity(boolean status, View mView){
        boolean dayended = false;
        CardView layout_new_activity = (CardView) mView.findViewById(R.id.layout_new_activity);
        if(ModulesConfig.IsInstalled("feature_attendance_check_strict", mContext)) {
            try {
                HrEmployeeDB emp_db = new HrEmployeeDB(mContext);
                // The employee record is found by the current user's id. Without a matching record
                // that has an id field, the attendance check is skipped and status is used as
                // given.
                List<OEDataRow> reclist = emp_db.selectRaw("user_id = " +
                        OEUser.current(mContext).getUserId());
                if (reclist != null && reclist.size() > 0 && reclist.get(0).hasField("id")) {
                    HrAttendanceDB attendeb = new HrAttendanceDB(mContext);
                    List<OEDataRow> attenlist = attendeb.selectRaw("strftime('%Y-%m-%d',check_in) ='" +
                            OEDate.getLocalDay() + "' and employee_id = " + reclist.get(0).getInt("id"));
                    if (attenlist.size() == 0) {
                        dayended = true;
                        status = false;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // dayended is only ever set together with status = false, so this reduces to status after
        // the attendance check.
        if(status && !dayended){

            layout_new_activity.setVisibility(View.VISIBLE);
            layout_new_activity.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    ManagerActivityDB.showMarkManagerActivityPopup(mContext);
                }
            });
        }else{
            layout_new_activity.setVisibility(View.GONE);
        }
        // This flag hides the card regardless of the status and attendance outcome.
        if(ModulesConfig.IsInstalled("feature_remove_add_activity", mContext)){
            layout_new_activity.setVisibility(View.GONE);
        }
    }

    /**
     * Member pages get a single Sync button that pulls that member's activities and then closes
     * the menu.
     */
    private void SetMemberActivityMenu() {
        AddMenuButton("Sync",R.drawable.ic_cached_white,new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                SyncMemberActivities();
                closeMenuFragment();
            }
        });
    }

    /**
     * The first callable syncs the rows of member_id in the background. The second callable, given
     * after it, reloads the list so the synced rows appear. This method is also reached from
     * LoadRecordsList's automatic-fetch logic.
     */
    private void SyncMemberActivities() {
        PerformAsyncTask(getActivity(), "Syncing Activities",
                new Callable<String>() {
                    @Override
                    public String call() {
                        BeatOrdersService.performSyncMemberActivity(mContext, member_id);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        RefreshPage();
                        return null;
                    }
                });
    }

    /**
     * Reloads the list whenever the base fragment reports a finished sync; failures are only
     * printed.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The order matters. Rows are loaded first, then the add card is updated, then the adapter is
     * bound and the empty-state card toggled from the adapter's contents. LoadRecordsList may also
     * start a background sync whose follow-up calls this method again.
     */
    private void RefreshPage() throws Exception {
        LoadRecordsList();
        showaddmanagerActivity();
        // The adapter is created once with the "device_time" field name, the fragment's database
        // helper, the rows and the colour 0xFF00FF00. Later refreshes reuse it.
        if (beatHistoryAdapter == null) {
            beatHistoryAdapter = new BeatHistoryAdapter(mContext,
                    "device_time", db(mContext), beatActivityList,
                    0xFF00FF00); // COLOR_GREEN
            listview.setAdapter(beatHistoryAdapter);
        } else {
            // The adapter is set on the list again after its data changes; this rebinding makes
            // the expandable list rebuild its groups from the new rows.
            beatHistoryAdapter.setData(beatActivityList);
            listview.setAdapter(beatHistoryAdapter);
        }
        // The empty-state card follows the adapter's own emptiness check, not beatActivityList
        // directly.
        if (beatHistoryAdapter.isListEmpty()) {
            layout_no_activity.setVisibility(View.VISIBLE);
        } else {
            layout_no_activity.setVisibility(View.GONE);
        }
    }

    /**
     * Used by pull-to-refresh on the home page. It syncs activities, then visits when that module
     * is installed, broadcasts SYNC_FINISH and finally reloads the list in the follow-up callable.
     */
    private void SyncActivity() {
        PerformAsyncTask(getActivity(), "Syncing Activities",
                new Callable<String>() {
                    @Override
                    public String call() {
                        try {
                            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                            // A user who is not a team lead syncs only their own activities. A
                            // team lead passes 0 as the member id instead.
                            if (!salesTeamDB.CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                                BeatOrdersService.performSyncMemberActivity(getActivity(),
                                        OEUser.current(getActivity()).getUserId());
                            } else
                                BeatOrdersService.performSyncMemberActivity(getActivity(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                        // A visit sync failure is rethrown like an activity sync failure, so in
                        // either case the SYNC_FINISH broadcast below is not sent.
                        if (ModulesConfig.IsInstalled("module_visits", mContext)) {
                            try {
                                VisitsDB.PerformSyncData(mContext, false);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }

                        // The broadcast is sent only after both syncs succeed; its "status" extra
                        // carries the completion message.
                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                        intent.setPackage(getActivity().getPackageName());
                        intent.putExtra("status", "Activity Sync Complete");
                        getActivity().sendBroadcast(intent);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        RefreshPage();
                        return null;
                    }
                });
    }

    /**
     * The plain beat view gets a share button that opens the group picker.
     */
    private void SetBeatActivityMenu() {
        AddMenuButton("Share Beat History",R.drawable.ic_share_white,new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                sharepopup();
                closeMenuFragment();
            }
        });
    }

    /**
     * Lists the adapter's current groups in a dialog. Choosing one stores it in lastopenedgroup,
     * titles the text "Beat History for <group name>" and starts ShareDetails. Before any adapter
     * exists, only a toast is shown; an adapter with no groups still opens an empty dialog.
     */
    void sharepopup() {
        shareDialog = new Dialog(mContext);
        shareDialog.setContentView(R.layout.share_popup);
        ListView listview = (ListView) shareDialog.findViewById(R.id.share_popup_list);
        Button dialogCancel = (Button) shareDialog.findViewById(R.id.share_popup_cancel);
        dialogCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
        List<OEGroup> tmplist;
        if (beatHistoryAdapter != null) {
            tmplist = beatHistoryAdapter.getListgroups();


            ShareHeaderAdapter adapter = new ShareHeaderAdapter(
                    mContext, tmplist);
            listview.setAdapter(adapter);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The group is taken from the adapter by the tapped position, which matches
                    // because the popup's adapter was built from the same group list.
                    lastopenedgroup = beatHistoryAdapter.getListgroups().get(
                            position);
                    String ttl = "Beat History for "
                            + lastopenedgroup.getName();
                    ShareDetails(ttl);
                    shareDialog.dismiss();
                }
            });
            shareDialog.show();
        } else {
            Toast.makeText(mContext, "No Data to Share", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retailer pages get a download button that pulls this retailer's history from the server and
     * reloads the page.
     */
    private void SetRetailerHistoryMenu() {
        AddMenuButton("Download History",R.drawable.ic_download_white,new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new FetchOrderHistory(getActivity()).execute();
                closeMenuFragment();
            }
        });
    }

    /**
     * Picks one query by the first matching filter combination, checked in order, and always sorts
     * newest device_time first. Example: device time "D", Retailerid 7 and type_ids "[3, 5]" match
     * the first branch, which ignores type_ids. The same case with no device time matches the
     * second branch, giving "retailer_id= 7 and type_id in (3, 5)".
     */
    private void LoadRecordsList() {
        if (!devicetime.equalsIgnoreCase("") && Retailerid != 0) {
            beatActivityList = this.db(mContext).selectRaw(
                    "strftime('%Y-%m-%d',device_time) ='" + devicetime
                            + "' and retailer_id= " + Retailerid, "ORDER BY device_time DESC");
        } else if (devicetime.equalsIgnoreCase("") && Retailerid != 0 && type_ids != null) {
            // Removing the brackets turns a list's text form such as "[3, 5]" into "3, 5" for the
            // SQL IN clause.
            beatActivityList = this.db(mContext).selectRaw(
                    "retailer_id= " + Retailerid + " and type_id  in (" +
                            type_ids.replace("[", "").replace("]", "") + ")", "ORDER BY device_time DESC");
        } else if (devicetime.equalsIgnoreCase("") && Retailerid != 0) {
            beatActivityList = this.db(mContext).selectRaw(
                    "retailer_id= " + Retailerid, "ORDER BY device_time DESC");
        } else if (!devicetime.equalsIgnoreCase("") && member_id != 0 && type_ids != null) {
            beatActivityList = this.db(mContext).selectRaw(
                    "strftime('%Y-%m-%d',device_time) ='" + devicetime
                            + "' and salesman_id= " + member_id + " and type_id  in (" +
                            type_ids.replace("[", "").replace("]", "") + ")", "ORDER BY device_time DESC");
        } else if (!devicetime.equalsIgnoreCase("") && member_id != 0) {
            beatActivityList = this.db(mContext).selectRaw(
                    "strftime('%Y-%m-%d',device_time) ='" + devicetime
                            + "' and salesman_id= " + member_id, "ORDER BY device_time DESC");
        } else if (devicetime.equalsIgnoreCase("") && member_id != 0 && type_ids != null) {
            beatActivityList = this.db(mContext).selectRaw(
                    "salesman_id= " + member_id + " and type_id  in (" +
                            type_ids.replace("[", "").replace("]", "") + ")", "ORDER BY device_time DESC");
        } else if (member_id > 0) {
            // Reached when a member id is set but no type filter applies and the day is empty. It
            // is also reached with a day set when member_id passed the earlier checks only as a
            // positive number.
            beatActivityList = this.db(mContext).selectRaw(
                    "salesman_id=" + member_id, "ORDER BY device_time DESC");
        } else if (!devicetime.equalsIgnoreCase("") && Retailerid == 0) {
            // A day with no retailer and no member lists every stored activity of that day.
            beatActivityList = this.db(mContext).selectRaw(
                    "strftime('%Y-%m-%d',device_time) ='" + devicetime + "'", "ORDER BY device_time DESC");
        } else {
            // With no filters at all, the list falls back to the signed-in user's own activities.
            beatActivityList = this.db(mContext).selectRaw(
                    "salesman_id=" + OEUser.current(mContext).getUserId(),
                    "ORDER BY device_time DESC");
        }

        // A pending forced sync takes priority and is cleared before syncing. The sync's follow-up
        // RefreshPage comes back here, and it can then still make the one empty-list fetch below.
        if (syncBeforeRendering && member_id != 0) {
            syncBeforeRendering = false;
            SyncMemberActivities();
        } else if (!dataFetched && (beatActivityList == null || beatActivityList.size() < 1)) {
            // The flag is set even when neither id is present, so a plain empty beat view never
            // triggers a fetch. Retailer pages download history, and member pages sync that
            // member's activities.
            dataFetched = true;
            if (Retailerid != 0)
                new FetchOrderHistory(getActivity()).execute();
            else if (member_id != 0)
                SyncMemberActivities();
        }
    }

    /**
     * Builds the share text in the background from lastopenedgroup's child rows, then sends it as
     * plain text. Order activities add one line per item plus the activity's stored "comments"
     * value as its total. Other activities add their comment. A grand total sums the computed line
     * amounts.
     */
    private void ShareDetails(final String shareTitle) {
        PerformAsyncTask(getActivity(), "Generating Data for Share . . .",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Resetting to the title means text left over from an earlier share is
                        // discarded.
                        ShareString = shareTitle;

                        // The beat plan name and its zone name come from the first activity only.
                        // Any failure here, including an empty group, is printed and the header is
                        // left as the bare title.
                        List<OEDataRow> activities = lastopenedgroup.get_childRows();
                        try {
                            String name = activities.get(0).getM2ORecord("beat_plan_id").browse().getString("name");
                            String beatname = activities.get(0).getM2ORecord("beat_plan_id").browse().getM2ORecordValue("zone_id", "name");
                            if (!name.equalsIgnoreCase("undefined"))
                                ShareString = ShareString.concat("\n" + name);
                            if (!beatname.equalsIgnoreCase("undefined"))
                                ShareString = ShareString.concat("-" + beatname);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Accumulates the rounded quantity times unit price of every item line
                        // across all order-type activities. For example, lines of 3 at 12.5 and 2
                        // at 4.0 give 37.5 + 8.0 = 45.5.
                        float totalValue = 0;
                        for (OEDataRow activity : activities) {
                            String activityType = "";
                            // An unset type_id reads as "false" or "null", and the activity's
                            // comment_type text is used as its type instead. Otherwise the type
                            // record's name is used.
                            if (activity.getM2ORecord("type_id").getValue()
                                    .equalsIgnoreCase("false")
                                    || activity.getM2ORecord("type_id").getValue()
                                    .equalsIgnoreCase("null")) {
                                activityType = activity.getString("comment_type");
                            } else {
                                activityType = activity.getM2ORecord("type_id")
                                        .browse().getString("name");

                            }
                            // The header line names the retailer when the row carries
                            // retailer_name. Otherwise it uses the type record's action_type.
                            if (activity.hasField("retailer_name")) {
                                ShareString = ShareString
                                        + "\n\n"
                                        + activity.getString("retailer_name")
                                        + " - " + activityType;
                            } else {
                                ShareString = ShareString
                                        + "\n\n"
                                        + activity.getM2ORecord("type_id").browse()
                                        .getString("action_type") + " - "
                                        + activityType;
                            }
                            // These four type names share the OrdersDB/OrderItemDB tables. Primary
                            // and tertiary orders use their own tables below with the same line
                            // format.
                            if (activityType.equalsIgnoreCase("Order")
                                    || activityType.equalsIgnoreCase("Return")
                                    || activityType.equalsIgnoreCase("Replace")
                                    || activityType.equalsIgnoreCase("Sample")) {
                                OrdersDB orders_db = new OrdersDB(getActivity());
                                List<OEDataRow> orders = orders_db.select(
                                        "activity_id = ? ", new String[]{""
                                                + activity.getInt("id")});
                                // The local order rows are mapped to their synced ids, because
                                // items are looked up by order_id against those ids.
                                List<Object> ordersList = db(mContext).getSyncedIds(
                                        orders);
                                OrderItemDB orderitems_db = new OrderItemDB(
                                        getActivity());
                                List<OEDataRow> orderitems = orderitems_db
                                        .selectRaw(" order_id in ("
                                                + ordersList.toString()
                                                .replace("[", "")
                                                .replace("]", "") + ")");
                                for (OEDataRow orderitem : orderitems) {
                                    String foc_product = "";
                                    // For a free item, the paid line is the item in the same set
                                    // whose product_id value equals this item's foc_product_id,
                                    // and its default_code is used. A damaged item instead uses
                                    // its own foc_product_id code, when one is set.
                                    if (orderitem.getBoolean("foc")) {
                                        for (OEDataRow order : orderitems) {
                                            if (orderitem
                                                    .getM2ORecord("foc_product_id")
                                                    .getValue()
                                                    .equalsIgnoreCase(
                                                            order.getM2ORecord(
                                                                    "product_id")
                                                                    .getValue())) {
                                                foc_product = OEM2ORecord
                                                        .CheckMany2OneFieldData(order,
                                                                "product_id",
                                                                "default_code");
                                                break;
                                            }
                                        }
                                    } else if (orderitem.hasField("type") &&
                                            orderitem.getString("type").equalsIgnoreCase("damaged")) {
                                        if (orderitem.hasField("foc_product_id") && orderitem.getM2ORecord("foc_product_id").getValue() != null)
                                            foc_product = OEM2ORecord
                                                    .CheckMany2OneFieldData(orderitem,
                                                            "foc_product_id",
                                                            "default_code");
                                    }
                                    // The base label is the item's product default_code, followed
                                    // by " (code)" when a free or damaged counterpart was found,
                                    // e.g. "A1 (B2)".
                                    String productname = "";
                                    if (foc_product
                                            .equalsIgnoreCase("")) {
                                        productname = OEM2ORecord
                                                .CheckMany2OneFieldData(
                                                        orderitem, "product_id",
                                                        "default_code");
                                    } else {
                                        productname = OEM2ORecord
                                                .CheckMany2OneFieldData(
                                                        orderitem, "product_id",
                                                        "default_code") + " (" + foc_product + ")";
                                    }
                                    String share_product_name = productname;
                                    ShareString = ShareString
                                            .concat("\n");
                                    // Two feature flags decide the label. Code only: "A1 (B2)".
                                    // Code and name: "A1 (B2) Soap". Name only: "Soap (B2)".
                                    // Neither: the code label "A1 (B2)".
                                    if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                        share_product_name = productname;
                                    } else {
                                        share_product_name = "";
                                    }
                                    if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                                        if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                            share_product_name = share_product_name + " "
                                                    + OEM2ORecord.CheckMany2OneFieldData(orderitem, "product_id", "name");
                                        } else {
                                            if (foc_product.equalsIgnoreCase("")) {
                                                share_product_name = OEM2ORecord.CheckMany2OneFieldData(orderitem, "product_id", "name");
                                            } else  {
                                                share_product_name = OEM2ORecord.CheckMany2OneFieldData(orderitem, "product_id", "name") + " (" + foc_product + ")";
                                            }
                                        }
                                    }
                                    if (!ModulesConfig.IsInstalled("feature_print_product_name", mContext)
                                            && !ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                        share_product_name = productname;
                                    }
                                    // Each item line reads label-quantity-unit-amount, e.g. "A1
                                    // (B2) Soap-3-Units-37.5" for 3 at 12.5.
                                    ShareString = ShareString
                                            + share_product_name
                                            + "-"
                                            + orderitem
                                            .getInt("product_uom_qty")
                                            + "-"
                                            + OEM2ORecord
                                            .CheckMany2OneFieldData(
                                                    orderitem,
                                                    "product_uom")
                                            + "-"
                                            + MathHelper
                                            .roundFloat(orderitem
                                                    .getInt("product_uom_qty")
                                                    * (orderitem
                                                    .getFloat("price_unit")));
                                    // The same rounded amount printed in the line is added to the
                                    // grand total, so the grand total matches the sum of the
                                    // printed amounts.
                                    totalValue += MathHelper
                                            .roundFloat(orderitem
                                                    .getInt("product_uom_qty")
                                                    * (orderitem
                                                    .getFloat("price_unit")));

                                }
                                // The per-activity "Total Value" shows the activity's stored
                                // comments value, not a sum of the item lines above.
                                ShareString = ShareString
                                        + "\nTotal Value - "
                                        + activity.getString("comments");
                            } else if (activityType
                                    .equalsIgnoreCase("Primary Order")) {
                                // The primary order path repeats the order path against
                                // PrimaryOrdersDB and PrimaryOrderItemsDB, with the same labels
                                // and totals.
                                PrimaryOrdersDB orders_db = new PrimaryOrdersDB(
                                        getActivity());
                                List<OEDataRow> orders = orders_db.select(
                                        "activity_id = ? ", new String[]{""
                                                + activity.getInt("id")});
                                List<Object> ordersList = db(mContext).getSyncedIds(
                                        orders);
                                PrimaryOrderItemsDB orderitems_db = new PrimaryOrderItemsDB(
                                        getActivity());
                                List<OEDataRow> orderitems = orderitems_db
                                        .selectRaw(" order_id in ("
                                                + ordersList.toString()
                                                .replace("[", "")
                                                .replace("]", "") + ")");
                                for (OEDataRow orderitem : orderitems) {
                                    String foc_product = "";
                                    if (orderitem.getBoolean("foc")) {
                                        for (OEDataRow order : orderitems) {
                                            if (orderitem
                                                    .getM2ORecord("foc_product_id")
                                                    .getValue()
                                                    .equalsIgnoreCase(
                                                            order.getM2ORecord(
                                                                    "product_id")
                                                                    .getValue())) {
                                                foc_product = OEM2ORecord
                                                        .CheckMany2OneFieldData(order,
                                                                "product_id",
                                                                "default_code");
                                                break;
                                            }
                                        }
                                    } else if (orderitem.hasField("type") &&
                                            orderitem.getString("type").equalsIgnoreCase("damaged")) {
                                        if (orderitem.hasField("foc_product_id") && orderitem.getM2ORecord("foc_product_id").getValue() != null)
                                            foc_product = OEM2ORecord
                                                    .CheckMany2OneFieldData(orderitem,
                                                            "foc_product_id",
                                                            "default_code");
                                    }
                                    String productname = "";
                                    if (foc_product
                                            .equalsIgnoreCase("")) {
                                        productname = OEM2ORecord
                                                .CheckMany2OneFieldData(
                                                        orderitem, "product_id",
                                                        "default_code");
                                    } else {
                                        productname = OEM2ORecord
                                                .CheckMany2OneFieldData(
                                                        orderitem, "product_id",
                                                        "default_code") + " (" + foc_product + ")";
                                    }
                                    String share_product_name = productname;
                                    ShareString = ShareString
                                            .concat("\n");
                                    if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                        share_product_name = productname;
                                    } else {
                                        share_product_name = "";
                                    }
                                    if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                                        if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                            share_product_name = share_product_name + " "
                                                    + OEM2ORecord.CheckMany2OneFieldData(orderitem, "product_id", "name");
                                        } else {
                                            if (foc_product.equalsIgnoreCase("")) {
                                                share_product_name = OEM2ORecord.CheckMany2OneFieldData(orderitem, "product_id", "name");
                                            } else  {
                                                share_product_name = OEM2ORecord.CheckMany2OneFieldData(orderitem, "product_id", "name") + " (" + foc_product + ")";
                                            }
                                        }
                                    }
                                    if (!ModulesConfig.IsInstalled("feature_print_product_name", mContext)
                                            && !ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                        share_product_name = productname;
                                    }
                                    ShareString = ShareString
                                            + share_product_name
                                            + "-"
                                            + orderitem
                                            .getInt("product_uom_qty")
                                            + "-"
                                            + OEM2ORecord
                                            .CheckMany2OneFieldData(
                                                    orderitem,
                                                    "product_uom")
                                            + "-"
                                            + MathHelper
                                            .roundFloat(orderitem
                                                    .getInt("product_uom_qty")
                                                    * (orderitem
                                                    .getFloat("price_unit")));
                                    totalValue += MathHelper
                                            .roundFloat(orderitem
                                                    .getInt("product_uom_qty")
                                                    * (orderitem
                                                    .getFloat("price_unit")));

                                }
                                ShareString = ShareString
                                        + "\nTotal Value - "
                                        + activity.getString("comments");
                            }else if (activityType
                                    .equalsIgnoreCase("Tertiary Order")) {
                                // The tertiary order path repeats the order path against
                                // TertiaryOrdersDB and TertiaryOrderItemsDB.
                                TertiaryOrdersDB orders_db = new TertiaryOrdersDB(
                                        getActivity());
                                List<OEDataRow> orders = orders_db.select(
                                        "activity_id = ? ", new String[]{""
                                                + activity.getInt("id")});
                                List<Object> ordersList = db(mContext).getSyncedIds(
                                        orders);
                                TertiaryOrderItemsDB orderitems_db = new TertiaryOrderItemsDB(
                                        getActivity());
                                List<OEDataRow> orderitems = orderitems_db
                                        .selectRaw(" order_id in ("
                                                + ordersList.toString()
                                                .replace("[", "")
                                                .replace("]", "") + ")");
                                for (OEDataRow orderitem : orderitems) {
                                    String foc_product = "";
                                    if (orderitem.getBoolean("foc")) {
                                        for (OEDataRow order : orderitems) {
                                            if (orderitem
                                                    .getM2ORecord("foc_product_id")
                                                    .getValue()
                                                    .equalsIgnoreCase(
                                                            order.getM2ORecord(
                                                                    "product_id")
                                                                    .getValue())) {
                                                foc_product = OEM2ORecord
                                                        .CheckMany2OneFieldData(order,
                                                                "product_id",
                                                                "default_code");
                                                break;
                                            }
                                        }
                                    } else if (orderitem.hasField("type") &&
                                            orderitem.getString("type").equalsIgnoreCase("damaged")) {
                                        if (orderitem.hasField("foc_product_id") && orderitem.getM2ORecord("foc_product_id").getValue() != null) {
                                            foc_product = OEM2ORecord
                                                    .CheckMany2OneFieldData(orderitem,
                                                            "foc_product_id",
                                                            "default_code");
                                        }
                                    }
                                    String productname = "";
                                    if (foc_product
                                            .equalsIgnoreCase("")) {
                                        productname = OEM2ORecord
                                                .CheckMany2OneFieldData(
                                                        orderitem, "product_id",
                                                        "default_code");
                                    } else {
                                        productname = OEM2ORecord
                                                .CheckMany2OneFieldData(
                                                        orderitem, "product_id",
                                                        "default_code") + " (" + foc_product + ")";
                                    }
                                    String share_product_name = productname;
                                    ShareString = ShareString
                                            .concat("\n");
                                    if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                        share_product_name = productname;
                                    } else {
                                        share_product_name = "";
                                    }
                                    if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                                        if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                            share_product_name = share_product_name + " "
                                                    + OEM2ORecord.CheckMany2OneFieldData(orderitem, "product_id", "name");
                                        } else {
                                            if (foc_product.equalsIgnoreCase("")) {
                                                share_product_name = OEM2ORecord.CheckMany2OneFieldData(orderitem, "product_id", "name");
                                            } else  {
                                                share_product_name = OEM2ORecord.CheckMany2OneFieldData(orderitem, "product_id", "name") + " (" + foc_product + ")";
                                            }
                                        }
                                    }
                                    if (!ModulesConfig.IsInstalled("feature_print_product_name", mContext)
                                            && !ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                        share_product_name = productname;
                                    }
                                    ShareString = ShareString
                                            + share_product_name
                                            + "-"
                                            + orderitem
                                            .getInt("product_uom_qty")
                                            + "-"
                                            + OEM2ORecord
                                            .CheckMany2OneFieldData(
                                                    orderitem,
                                                    "product_uom")
                                            + "-"
                                            + MathHelper
                                            .roundFloat(orderitem
                                                    .getInt("product_uom_qty")
                                                    * (orderitem
                                                    .getFloat("price_unit")));
                                    totalValue += MathHelper
                                            .roundFloat(orderitem
                                                    .getInt("product_uom_qty")
                                                    * (orderitem
                                                    .getFloat("price_unit")));

                                }
                                ShareString = ShareString
                                        + "\nTotal Value - "
                                        + activity.getString("comments");
                            } else {
                                // Activities that are not orders add their comment, unless it is
                                // empty or the text "false" that marks an unset value.
                                if (!activity
                                        .getString("comments")
                                        .equalsIgnoreCase("")
                                        && !activity
                                        .getString("comments")
                                        .equalsIgnoreCase("false")) {
                                    ShareString = ShareString
                                            + "\nComment - "
                                            + activity.getString("comments");
                                }
                            }

                        }
                        // The grand total is appended once after all activities and covers only
                        // order-type item lines.
                        ShareString = ShareString + "\n\nGrand Total - "
                                + MathHelper
                                .roundFloat(totalValue);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        // Runs after the background builder and passes ShareString as plain text
                        // to any app that accepts ACTION_SEND.
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, ShareString);
                        shareIntent.setType("text/plain");
                        startActivity(shareIntent);
                        return null;
                    }
                });
    }

    /**
     * Returns "HOME" or "My Activity" as chosen in onCreateView; titles set directly through
     * scope.main() are separate from this value.
     */
    @Override
    protected String setFragmentTitle() {
        return this.title;
    }

    /**
     * Fetch Historical Records from Server
     *
     */
    class FetchOrderHistory extends AsyncTask<String, String, String> {
        Context context;
        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute.
         */
        ProgressDialog pd;
        public FetchOrderHistory(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(context);
            pd.setTitle("Fetching History");
            pd.setMessage("Fetching . . .");
            pd.show();
            super.onPreExecute();
        }

        /**
         * Reads Retailerid from the enclosing fragment when the task runs, not when it is
         * constructed.
         */
        @Override
        protected String doInBackground(String... arg0) {
            BeatOrdersService.performSyncOrderhistory(context,
                    Retailerid);
            return null;
        }

        /**
         * The dialog is dismissed before reloading; a reload failure is only printed.
         */
        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            super.onPostExecute(result);
            try {
                RefreshPage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Supplies BeatOrdersDB as this fragment's database helper, the table that the activity list
     * queries and the adapter are built on.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new BeatOrdersDB(context);
    }

    /**
     * Returning null gives this fragment no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
    /**
     * Syncs beat schedule data for a window around today for the current user only. It then
     * broadcasts SYNC_FINISH and opens SkuReport for today in end-of-day mode.
     */
    public void PerformScheduleSync() {
        PerformAsyncTask(getActivity(), "Syncing EOD Data . . .",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The calendar starts from today's day string. It steps back 2 days for
                        // the start, then forward 3 for the end, so on day 10 the window runs from
                        // day 8 to day 11.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(OEDate.convertToDate(OEDate.getDay()));
                        SimpleDateFormat out = new SimpleDateFormat(OEDate.androidDayFormat);
                        cal.add(Calendar.DATE, -2);
                        String start_date = out.format(cal.getTime());
                        cal.add(Calendar.DATE, 3);
                        String end_date = out.format(cal.getTime());
                        List<Integer> user_ids = new ArrayList<>();
                        user_ids.add(OEUser.current(getActivity()).getUserId());
                        // The sync's returned string becomes the background callable's result.
                        return BeatScheduleDB
                                .ScheduleMonthlyPerformSync(getActivity(),
                                        user_ids, start_date, end_date,
                                        true);
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() {
                        // The completion broadcast goes out before the report opens, so listeners
                        // refresh with the new schedule data.
                        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                        intent.setPackage(getActivity()
                                .getPackageName());
                        intent.putExtra("status", "EOD Data Sync Complete . . .");
                        getActivity().sendBroadcast(intent);
                        // SkuReport receives today's day, the current user as salesman_id and eod
                        // = true.
                        Bundle arg = new Bundle();
                        arg.putString("date_order", OEDate.getDay());
                        arg.putInt("salesman_id", OEUser.current(getContext()).getUserId());
                        arg.putBoolean("eod", true);
                        scope.main().startChildFragment(new SkuReport(), arg,
                                true);
                        return null;
                    }
                });
    }
}
