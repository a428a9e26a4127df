/*
 * Shows a visit summary of retailers for one period, grouped into tabs by visit status. On
 * creation it picks the period from the "period_id" argument or the current month period, wires
 * list clicks, back handling and menu buttons, then starts syncRetailerData. That sync fetches
 * report rows in the background from one of three server methods, chosen by installed modules. On
 * status 200 it swaps the cached "visit_summary" row in ReportsDB. The post step re-reads today's
 * cache and either refreshes the page or shows an error or connectivity dialog. LoadData parses
 * the newest cached JSON into rows, which CreateListItemView renders with status colours and a
 * nested beat list.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitedRetailerList extends BaseTabLayoutFragment {

    public static final String TAG = "VisitedRetailerList";
    /**
     * Current user, read in onCreateView; its id decides which member ids the sync sends.
     */
    OEUser userData;
    /**
     * Period row whose start_date and end_date bound every report request; it is set in
     * onCreateView before the first sync starts.
     */
    OEDataRow periodRow;
    ReportsDB reportsDB;
    /**
     * Error text handed from the background step to the post step of the same sync run; it is
     * reset to null at the start of each run.
     */
    String syncError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            ShowAlldataInSeperateTab(true);
            EnableAsyncPageLoad(true);
            mView = super.onCreateView(inflater, container, savedInstanceState);
            setHasOptionsMenu(true);
            userData = OEUser.current(mContext);
            Bundle bundle = getArguments();
            // With no "period_id" in the arguments, or no arguments at all, the current month's
            // period id from JcPeriodDB is used.
            int period_id = bundle != null && bundle.containsKey("period_id") ? bundle.getInt("period_id")
                    : JcPeriodDB.getMonthPeriodId(mContext);
            periodRow = new JcPeriodDB(mContext).select(period_id);
            reportsDB = new ReportsDB(mContext);

            // Looks up the list view only when the base class has not already set it.
            if (mSearcListView == null)
                mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);

            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    //pick row from filtered list
                    try {
                        // The position indexes mFilteredDataList, so after a name search it picks
                        // the visible filtered row rather than a row of the full list.
                        onListViewItemClicked(mFilteredDataList.get(i));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
            // The first back press only closes an open search overlay; otherwise the handler is
            // unset and the activity's back press is triggered.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (IsSearchVisible() != View.GONE) {
                        hideOffScreenSearchLayout();
                    } else {
                        scope.main().setOnBackPressed(null,null);
                        scope.main().onBackPressed();
                    }
                }
            }, requireActivity());
            SetAditionalMenuButton();
            scope.main().setTitle(LabelConfigModel.Retailer + " Summary");
            // A sync starts on every view creation; rows appear only after its post step finds
            // today's cache and calls RefreshPage.
            syncRetailerData();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any setup failure shows a generic dialog, and the method still returns whatever
            // mView holds.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        // The toolbar search action opens the same name-only search as the "Search" menu button.
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOffscreenSearchLayout("Search by name", Collections.singletonList("name"));
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void RefreshPage() throws Exception {
        // Both the sync post step and raiseSyncFinish rebuild the page through this method.
        LoadDataAndSetupTabs();
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // No drawer entries for this screen; an empty list is returned, not null.
        List<DrawerItem> menu = new ArrayList<>();
        return menu;
    }

    /**
     * Caches a row's subviews in the view tag, so a recycled convertView skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        LinearLayout beat_plan_lyt;
        RecyclerView beatUserList;
        TextView retailerName, class_type, outlet_type,tvProgramType, visit_status,keyOutletText;
    }

    @Override
    public View CreateListItemView(View view, final OEDataRow row) {
        ViewHolder ViewHolder;
        try {

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.visited_retailer_list_item, null);
                // Now we can fill the layout with the right values
                ViewHolder = new ViewHolder();
                ViewHolder.retailerName = (TextView) view.findViewById(R.id.retailerName);
                ViewHolder.beatUserList = (RecyclerView) view.findViewById(R.id.beatUserList);
                ViewHolder.class_type = (TextView) view.findViewById(R.id.class_type);
                ViewHolder.tvProgramType = (TextView) view.findViewById(R.id.tvProgramType);
                ViewHolder.outlet_type = (TextView) view.findViewById(R.id.outlet_type);
                ViewHolder.keyOutletText = (TextView) view.findViewById(R.id.keyOutletText);
                ViewHolder.visit_status = (TextView) view.findViewById(R.id.visit_status);
                ViewHolder.beat_plan_lyt = (LinearLayout) view.findViewById(R.id.beat_plan_lyt);
                view.setTag(ViewHolder);
            } else {
                ViewHolder = (ViewHolder) view.getTag();
            }

            // The code prefix is joined to the name, so code "R12" and name "Shop" display as "R12
            // - Shop"; without a code field only the name shows.
            String retailerCode = "";
            if (row.hasField("code")) {
                retailerCode = row.getString("code") + " - ";
            }

            ViewHolder.retailerName.setText(retailerCode + row.getString("name"));

            if (row.hasField("beat_plan") && !row.getString("beat_plan").equalsIgnoreCase("")) {


                // beat_plan holds one entry per line, each split further by tabs in
                // BeatUserListAdapter.
                String[] list = row.getString("beat_plan").split("\n");
                //Remove duplicate values
                list = new HashSet<String>(Arrays.asList(list)).toArray(new String[0]);


                // A fresh adapter and layout manager are built on every bind, because a recycled
                // row must show the beat list of its new data row.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                ViewHolder.beat_plan_lyt.setVisibility(View.VISIBLE);
                BeatUserListAdapter adapter = new BeatUserListAdapter(list, getActivity());
                ViewHolder.beatUserList.setAdapter(adapter);
                ViewHolder.beatUserList.setNestedScrollingEnabled(false);
                adapter.notifyDataSetChanged();
                ViewHolder.beatUserList.setLayoutManager(linearLayoutManager);
            } else {
                // Hiding the section when there is no beat plan stops a recycled row from showing
                // the previous row's beats.
                ViewHolder.beat_plan_lyt.setVisibility(View.GONE);
            }


            if (row.hasField("class_type"))
                ViewHolder.class_type.setText(row.getString("class_type").toUpperCase());
            // INVISIBLE, not GONE, keeps the badge's space so rows with and without a program type
            // line up the same.
            if (row.hasField("program_type")) {
                ViewHolder.tvProgramType.setText(row.getString("program_type").toUpperCase());
                ViewHolder.tvProgramType.setVisibility(View.VISIBLE);
            } else  ViewHolder.tvProgramType.setVisibility(View.INVISIBLE);

            // The key-outlet badge shows only when the flag is present and true; missing or false
            // both hide it.
            if (row.hasField("key_outlet")) {
                if (row.getBoolean("key_outlet")){
                    ViewHolder.keyOutletText.setText(LabelConfigModel.KeyOutlet.toUpperCase());
                    ViewHolder.keyOutletText.setVisibility(View.VISIBLE);
                }else ViewHolder.keyOutletText.setVisibility(View.INVISIBLE);

            } else ViewHolder.keyOutletText.setVisibility(View.INVISIBLE);
            ViewHolder.outlet_type.setText(row.getString("outlet_type"));
            ViewHolder.visit_status.setText(row.getString("status"));
            // Statuses are matched without regard to case. "Zero Sales" and "Incomplete" are
            // yellow, "Not Visited" pink, "Productive" and "physical" green, and "Visited" and
            // "virtual" blue. Any other status leaves the colours the view already had.
            if (row.getString("status").equalsIgnoreCase("Zero Sales")) {
                ViewHolder.visit_status.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                ViewHolder.visit_status.setBackgroundColor(getResources().getColor(R.color.light_yellow_background));
            } else if (row.getString("status").equalsIgnoreCase("Not Visited")) {
                ViewHolder.visit_status.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                ViewHolder.visit_status.setBackgroundColor(getResources().getColor(R.color.light_pink_background));

            } else if (row.getString("status").equalsIgnoreCase("Productive")) {
                ViewHolder.visit_status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                ViewHolder.visit_status.setBackgroundColor(getResources().getColor(R.color.light_green_background));

            } else if (row.getString("status").equalsIgnoreCase("Visited")) {
                ViewHolder.visit_status.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                ViewHolder.visit_status.setBackgroundColor(getResources().getColor(R.color.light_blue_background));

            } else if (row.getString("status").equalsIgnoreCase("Incomplete")) {
                ViewHolder.visit_status.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                ViewHolder.visit_status.setBackgroundColor(getResources().getColor(R.color.light_yellow_background));

            } else if (row.getString("status").equalsIgnoreCase("physical")) {
                ViewHolder.visit_status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                ViewHolder.visit_status.setBackgroundColor(getResources().getColor(R.color.light_green_background));

            } else if (row.getString("status").equalsIgnoreCase("virtual")) {
                ViewHolder.visit_status.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                ViewHolder.visit_status.setBackgroundColor(getResources().getColor(R.color.light_blue_background));

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return view;
    }

    @Override
    public void LoadData() {

        try {
            // Rows come only from the local report cache; the server is never contacted here.
            List<OEDataRow> list = selectRetailerList();
            setDataList(list);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private List<OEDataRow> selectRetailerList() {
        final List<OEDataRow> list = new ArrayList<>();
        // Sets the status field as the grouping key, so the base class splits rows into one tab
        // per status value.
        _groupkey = "status";

        try {

            // Only the most recently updated visit_summary row is read. Unlike the sync post step,
            // this query has no same-day filter.
            List<OEDataRow> reports = new ReportsDB(mContext).selectRaw("type = 'visit_summary' order by last_updated DESC limit 1");
            if (reports.size() > 0) {
                // analysis_data is a JSON array; each element carries the retailer fields inside
                // its "data" object.
                JSONArray data = reports.get(0).getJSONArray("analysis_data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject ts = data.getJSONObject(i);
                    OEDataRow row = new OEDataRow();
                    // getString throws when a key is absent. The loop then stops, a toast appears,
                    // and the rows parsed so far are still returned.
                    JSONObject record = (JSONObject) ts.get("data");
                    row.put("name", record.getString("name"));
                    row.put("beat_plan", record.getString("beat_plan"));
                    row.put("class_type", record.getString("class_type"));
                    row.put("program_type", record.getString("program_type"));
                    // A missing key_outlet, or one holding the text "null", is stored as false so
                    // the renderer always finds a boolean.
                    if (record.has("key_outlet") && !record.getString("key_outlet").equalsIgnoreCase("null")) {
                        row.put("key_outlet", record.getBoolean("key_outlet"));
                    }else {
                        row.put("key_outlet", false);
                    }
                    row.put("outlet_type", record.getString("outlet_type"));
                    row.put("status", record.getString("status"));
                    row.put("code", record.getString("code"));
                    list.add(row);//add
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Load Retailer", Toast.LENGTH_SHORT).show();
        }
        return list;
    }


    /**
     * Tapping a row does nothing on this screen.
     */
    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {

    }


    @Override
    public boolean onListViewItemLongClicked(OEDataRow row) {
        return super.onListViewItemLongClicked(row);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        try {
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh Retailer list !!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public String setFragmentTitle() {
        // Same title text as set in onCreateView.
        return LabelConfigModel.Retailer + " Summary";
    }


    /**
     * Adds the "Search" and "Sync" entries to the base class's menu fragment; it must run after
     * initMenuFragment has set that menu up.
     */
    public void SetAditionalMenuButton() {
        //setup Menu
        initMenuFragment();
        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    showOffscreenSearchLayout("Search by name", Collections.singletonList("name"));
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // "Sync" reruns the same fetch as opening the screen. The menu closes even if starting the
        // sync throws.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    syncRetailerData();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    aLog.error(ex);
                }
                closeMenuFragment();
            }
        });

    }

    private void syncRetailerData() {
        // The first callable does the network and cache work in the background, and the second
        // runs afterwards to update the UI.
        PerformAsyncTask(mContext, "Fetching Retailer Data . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Clearing the error first keeps a message from an earlier run from showing again.
                syncError = null;

                JSONObject domain = new JSONObject();

                OdooSyncResponse syncResponse = new OdooSyncResponse();
                List<Object> ids = new ArrayList<>();
                SalesTeamDB team = new SalesTeamDB(mContext);

                // A team lead requests data for the child members of their default team, and the
                // lead's own id is sent only if that list includes it. Any other user sends just
                // their own id.
                if (team.CheckisTeamLead(userData.getUserId())) {

                    for (OEDataRow obj : team.getChildTeamMembers(OEUser.current(mContext).getDefaultTeam())) {
                        ids.add(obj.getInt("id"));
                    }
                } else {
                    ids.add(userData.getUserId());
                }
                // feature_no_sales is checked first, so it wins when both modules are installed.
                // Every branch sends member ids and the period dates, and only the territory
                // branch adds territory_ids.
                if (ModulesConfig.IsInstalled("feature_no_sales", mContext)) {
                    //get data from get_no_sale_retailer_data
                    domain.put("member_ids", ids);
                    domain.put("start_date", periodRow.getString("start_date"));
                    domain.put("end_date", periodRow.getString("end_date"));
                    syncResponse = new AppScope(mContext)
                            .getServerInstance()
                            .callCustomMethod("mobile_reports", "get_no_sale_retailer_data",
                                    domain, null, null, null, syncResponse);
                } else if (ModulesConfig.IsInstalled("module_user_territory", mContext)) {
                    domain.put("territory_ids", new ResTerritoryDB(mContext).getMyTerritoryIDs());
                    domain.put("member_ids", ids);
                    domain.put("start_date", periodRow.getString("start_date"));
                    domain.put("end_date", periodRow.getString("end_date"));

                    syncResponse = new AppScope(mContext)
                            .getServerInstance()
                            .callCustomMethod("mobile_reports", "get_mdm_retailer_data_v2",
                                    domain, null, null, null, syncResponse);
                } else {

                    domain.put("member_ids", ids);
                    domain.put("start_date", periodRow.getString("start_date"));
                    domain.put("end_date", periodRow.getString("end_date"));

                    syncResponse = new AppScope(mContext)
                            .getServerInstance()
                            .callCustomMethod("mobile_reports", "get_sales_retailer_data",
                                    domain, null, null, null, syncResponse);
                }
                // A null result changes neither the cache nor syncError, so the post step decides
                // from today's cache alone.
                OdooResult result = syncResponse.get().result;

                if (result != null){
                    try {

                        // Only status 200 replaces the cache. Status 203 keeps the server's own
                        // message and any other status a generic error, for the post step to show.
                        if (result.has("status") && result.getInt("status") == 200) {
                            try {

                                String local_time = "";
                                String _data = result.getJSONArray("data").toString();
                                // Locale.ENGLISH keeps the digits ASCII, so SQLite's strftime in
                                // the post step can parse last_updated.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                local_time = sdf.format(new Date());
                                OEDatabase oe = reportsDB;
                                // Older visit_summary rows are removed before the insert, leaving
                                // one cached summary for LoadData's newest-row query.
                                oe.RemoveDataRaw("type = 'visit_summary'", OEDatabase.SYNC_STATUS.UN_SYNCED);
                                OEValues values = new OEValues();
                                values.put("type", "visit_summary");
                                values.put("last_updated", local_time);
                                // The data array is stored as JSON text, which selectRetailerList
                                // later reads back with getJSONArray.
                                values.put("analysis_data", _data);
                                reportsDB.create(values);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (result.has("status") && result.getInt("status") == 203) {
                            // For status 203 the server's own error message is kept for display.
                            syncError = result.getErrorMessage();
                        } else {
                            syncError = "Something unexpected has gone wrong, Contact Support Team.";
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                OEDatabase oeDatabase = reportsDB;
                // Only a cache row written today, by local day, counts. If a fetch fails and the
                // last cache is from an earlier day, data is empty and the connectivity dialog
                // follows.
                String selection = "type = '" + "visit_summary" + "' and strftime('%Y-%m-%d',last_updated)  = " + "'" + OEDate.getLocalDay() + "'";
                List<OEDataRow> data;
                // The rows are only counted here; LoadData does its own query when RefreshPage
                // runs.
                data = oeDatabase.selectRaw(selection, " Order by last_updated desc");

                // The server's message (status 203) or the generic error, shown here on the main
                // thread; it stands instead of the connectivity alert.
                if (syncError != null) {
                    ShowAlertDialog(mContext, "Error!", syncError, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });
                }
                // When today's cache exists, the page refreshes even after a failed fetch, so the
                // rows shown may predate this run. An error dialog can appear along with that
                // refresh.
                if (data.size() > 0) {
                    RefreshPage();
                } else if (syncError == null) {
                    //Alert Dialog
                    ShowAlertDialog(
                            mContext,
                            "Internet Unavailable",
                            "kindly check your connectivity and retry",
                            "Retry",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    // Retry starts the whole sync again, including the member-id
                                    // lookup and the server call.
                                    syncRetailerData();
                                }
                            },
                            "Go Back",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    // Go Back unsets the back handler and then triggers the
                                    // activity's back press, leaving this screen.
                                    scope.main().setOnBackPressed(null,null);
                                    scope.main().onBackPressed();
                                }
                            });
                }
                return null;
            }
        });
    }


    /**
     * Lists the de-duplicated beat-plan lines of one retailer inside that retailer's row.
     */
    public class BeatUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private String[] beat_list;
        private Context mContext;

        public BeatUserListAdapter(String[] list, Context context) {

            beat_list = list;
            mContext = context;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_territory_list_item, parent, false);
            return new BeatUserListAdapter.BeatUserLIstItem(view);

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {


            // Each line is split at tabs, and the first part fills the code view. A line without a
            // tab shows only the code, and any parts after the second are ignored.
            String[] record = beat_list[position].split("\t");

            if (record.length > 0) {
                BeatUserLIstItem beatUserLIstItem = (BeatUserLIstItem) holder;
                beatUserLIstItem.territoryCode.setText(record[0]);
                if (record.length > 1) {
                    beatUserLIstItem.territoryName.setText(record[1]);
                }
            }

        }

        @Override
        public int getItemCount() {
            // A null array counts as zero items.
            if (beat_list != null)
                return beat_list.length;
            return 0;
        }

        /**
         * Holds the code and name views of one beat line, looked up once when the holder is
         * created.
         */
        public class BeatUserLIstItem extends RecyclerView.ViewHolder {
            TextView territoryCode, territoryName;

            BeatUserLIstItem(View view) {
                super(view);
                territoryName = (TextView) view.findViewById(R.id.territoryName);
                territoryCode = (TextView) view.findViewById(R.id.territoryCode);
            }
        }
    }

}
