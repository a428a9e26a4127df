/*
 * Fragment that lists change request counts per user and request group. loadData runs one grouped
 * SQL query over outlet_change_request, turns each result row into an OEDataRow, groups the rows
 * by user id in a HashMap and hands that map to RequestsTeamViewAdapter. Tapping an entry opens
 * ChangeRequestList for that user. Data is reloaded when the view is created, after the menu's
 * Sync action, and when the base fragment reports a finished sync.
 */
package com.renroza.salesdiary.requests;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.expensetracker.ExpenseUserMappingDB;
import com.renroza.salesdiary.leads.LeadsDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class RequestTeamPage extends BaseFragment {

    ListView requestTeamListView;
    View mView;
    RequestsTeamViewAdapter requestsTeamViewAdapter;
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.request_team_view, container, false);
        bundle = getArguments();
        requestTeamListView = mView.findViewById(R.id.requestTeamListView);


        loadData();

        setHasOptionsMenu(true);

        SetAdditionalMenuButton();

        return mView;
    }

    private void SetAdditionalMenuButton() {
        // Sets up the extra menu with a single Sync button; the menu is closed after the task is
        // started, even when starting it threw.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {

                    // PerformAsyncTask gets the request sync as its first callable and the reload
                    // as its second, so the list is rebuilt from the database after syncing.
                    PerformAsyncTask(getActivity(), "Syncing Requests . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            OutletChangeRequestDB.performSyncData(mContext, false);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            loadData();
                            return null;
                        }
                    });
                } catch (Exception ex) {
                    aLog.error(ex);
                }
                closeMenuFragment();


            }
        });
    }

    @Override
    public void raiseSyncFinish(Context context, Intent result) {
        super.raiseSyncFinish(context, result);
        // Rebuilds the list after any sync that the base fragment reports.
        loadData();
    }


    public void loadData() {
        try {
            List<OEDataRow> userMappedList = new ExpenseUserMappingDB(mContext).select();
            String userIds = "";
            for (OEDataRow row : userMappedList) {
                if (row.hasField("user_id")) {
                    userIds += row.getM2ORecord("user_id").getValue() + ",";
                }
            }

            LeadsDB leadsHelper = new LeadsDB(mContext);
            // Counts requests per creator and group_type: each outlet_change_request row adds 1 to
            // pending_count when its status is 'draft', to approved_count when 'accepted' and to
            // rejected_count when 'rejected'. For example, three requests by one user in one group
            // with statuses draft, draft and rejected give one result row with 2, 0 and 1. The
            // left join keeps requests whose creator has no res_users row.
            Cursor requestCount = leadsHelper.RawQuery("select ru.id as user_id, group_type as type, " +
                    "SUM(CASE WHEN status = 'draft' THEN 1 ELSE 0 END) AS pending_count, " +
                    "SUM(CASE WHEN status = 'accepted' THEN 1 ELSE 0 END) AS approved_count, " +
                    "SUM(CASE WHEN status = 'rejected' THEN 1 ELSE 0 END) AS rejected_count from outlet_change_request ocr left join res_users ru on ru.id = ocr.create_uid " +
                    "group by ru.id, group_type ");

            List<OEDataRow> list = new ArrayList<>();
            try {
                if (requestCount.moveToFirst()) {
                    do {
                        OEDataRow row = new OEDataRow();
                        // Columns are read by index, so they must stay in the SELECT order: user
                        // id, type, pending, approved, rejected.
                        row.put("user_id", requestCount.getInt(0));
                        row.put("type", requestCount.getString(1));
                        row.put("pending_count", requestCount.getInt(2));
                        row.put("approved_count", requestCount.getInt(3));
                        row.put("rejected_count", requestCount.getInt(4));
                        list.add(row);
                    } while (requestCount.moveToNext());
                }
            } finally {
                // The cursor is closed in finally even if reading a row throws.
                requestCount.close();
            }

            // Groups result rows by user id, so a user with requests in two groups becomes one key
            // holding two rows; each list gets its first row when its key is created, so no list
            // in the map is empty.
            HashMap<Integer, List<OEDataRow>> requestMap = new HashMap<>();
            for (OEDataRow row : list) {
                int userID = row.getInt("user_id");
                if (requestMap.containsKey(userID)) {
                    List<OEDataRow> rows = requestMap.get(userID);
                    rows.add(row);
                    requestMap.put(userID, rows);
                } else {
                    List<OEDataRow> rows = new ArrayList<>();
                    rows.add(row);
                    requestMap.put(userID, rows);
                }
            }

            // A new adapter and click listener replace the old ones on every reload.
            requestsTeamViewAdapter = new RequestsTeamViewAdapter(mContext, requestMap);
            requestTeamListView.setAdapter(requestsTeamViewAdapter);
            requestTeamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        Bundle bundle = new Bundle();
                        // The tapped position is turned back into a user id through the same
                        // keySet().toArray() order the adapter used to draw that position, so this
                        // match holds only while the map stays unchanged between drawing and
                        // tapping.
                        bundle.putInt("user_id", (Integer) requestMap.keySet().toArray()[position]);
                        scope.main().startChildFragment(new ChangeRequestList(), bundle, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    protected String setFragmentTitle() {
        return "Change Requests";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }
}
