/*
 * Lists partner meets from the local database, either all of them or only those linked to the
 * retailer passed as "parent_id" in the fragment arguments. onCreateView builds the view once and
 * wires the add button, search, item clicks, back handling and the Sync and Filter menu buttons;
 * on later calls it only refreshes. Each time it ends by calling LoadData, which runs fetchData's
 * joined query and hands the rows to setDataList. CreateListItemView then renders each row, and a
 * click opens MeetsDetails by id. The retailer_id field is shared by onCreateView and fetchData,
 * so it must be set before the first LoadData.
 */
package com.renroza.salesdiary.meets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.expensetracker.SaleExpenseService;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MeetsList extends BaseTabLayoutFragment {
    public static int UpdatedRecords;
    Button addNew;
    CardView button_layout_cardview;
    CardView button_layout_cardview_top;
    /**
     * Fragment arguments, kept for three uses: passed on to MeetCreate, passed to fetchData, and
     * checked for null to choose where the back press goes.
     */
    Bundle bundle;
    public static final String TAG = "MeetsList";
    /**
     * 0 means no retailer filter; fetchData adds its partner condition only when this is greater
     * than 0.
     */
    int retailer_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            bundle= getArguments();
            // mView is null only on the first call, so the one-time wiring below runs once and a
            // returning fragment just refreshes.
            if (mView == null) {
                // parent_id is read only when the key is present; otherwise retailer_id stays 0 and
                // every meet is listed. It is read before super.onCreateView, whose first load
                // builds the tabs.
                if (bundle!=null && bundle.containsKey("parent_id")) {
                    retailer_id=bundle.getInt("parent_id");
                }

                // Both flags are set before super.onCreateView, which builds the tab layout.
                ShowAlldataInSeperateTab(true);
                EnableAsyncPageLoad(false);
                mView = super.onCreateView(inflater, container, savedInstanceState);

                button_layout_cardview = mView.findViewById(R.id.button_layout_cardview);
                button_layout_cardview_top = mView.findViewById(R.id.button_layout_cardview_top);
                // Only the bottom button card is shown; the top one stays hidden.
                button_layout_cardview.setVisibility(View.VISIBLE);
                button_layout_cardview_top.setVisibility(View.GONE);

                addNew = (Button) mView.findViewById(R.id.addNew);
                addNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes this fragment's own arguments on, so a meet started from a
                        // retailer's list receives the same parent_id bundle.
                        new AppScope(mContext).main().startChildFragment(new MeetCreate(), bundle, false);
                    }
                });

                setHasOptionsMenu(true);
                setFragmentTitle();

                if (mSearcListView == null) {
                    mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
                }
                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The index refers to mFilteredDataList, the list the search view shows,
                        // not the unfiltered data.
                        onListViewItemClicked(mFilteredDataList.get(i));
                    }
                });

                scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back press order: first close an open search layout; with no arguments
                        // go to the home fragment; otherwise go to the previous screen. In both of
                        // the last two cases the handler is cleared with setOnBackPressed(null,
                        // null) before leaving.
                        if (IsSearchVisible() != View.GONE) {
                            hideOffScreenSearchLayout();
                        } else if (bundle == null) {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().startHomeFragment();
                        } else {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                        }
                    }
                }, requireActivity());

                SetAditionalMenuButton();
            } else {
                    RefreshPage();
            }

            // Runs on both first creation and return, so the list is rebuilt from the database
            // every time the view is created.
            LoadData();
        } catch (Exception ex) {
            // Any setup failure shows a generic alert, and mView is still returned, even if
            // super.onCreateView never set it.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.influencer_tablayout, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);

        // Set the search button to open the off screen search layout
        MenuItem searchItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        // The action view's click opens the off-screen search instead of the menu item's own
        // expand behaviour.
        View v = searchItem.getActionView();
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search matches against the name, code and mobile fields of each row.
                showOffscreenSearchLayout("Name, Code or Phone", Arrays.asList("name", "code", "mobile"));
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }
    public void SetAditionalMenuButton(){
        // add menu button for menu fragment
        initMenuFragment();
        // PerformAsyncTask gets two callables: one syncs meets and then sale expenses, and one
        // calls RefreshPage.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
           @Override
           public void onClicked(View view) {
               try {
                   BaseFragment.PerformAsyncTask(getActivity(), "Syncing Meets . . .", new Callable<String>() {
                               @Override
                               public String call() throws Exception {
                                   new MeetsDB(mContext).PerformSyncData(mContext);
                                   SaleExpenseService.performSyncData(mContext,false);
                                   return null;
                               }
                           }, new Callable<String>() {
                               @Override
                               public String call() throws Exception {
                                   RefreshPage();
                                   return null;
                               }
                           });
               } catch (Exception ex) {
                   // A failure to start the task is only logged; the menu is still closed below.
                   BaseFragment.aLog.error(ex);
               }
               closeMenuFragment();
           }
       }
    );

    AddMenuButton("Filter", R.drawable.ic_if_filter_1608702, new SingleClickListener() {
        @Override
        public void onClicked(View view) {
            try {
                showSearchView();
                closeMenuFragment();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base class gets MeetsDB as its database helper.
        return new MeetsDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returns an empty list, so this screen has no drawer entries.
        return new ArrayList<>();
    }

    @Override
    public void LoadData() throws Exception {
        // fetchData filters by the retailer_id field set in onCreateView.
        setDataList(fetchData(bundle));
    }

    @Override
    public View CreateListItemView(View listItem, OEDataRow data) {
        try {
            ViewHolder viewHolder;
            // A new item is inflated and given a fresh holder only when there is no recycled view
            // to reuse.
            if (listItem == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItem = inflater.inflate(R.layout.meet_list_item,
                        null);
                viewHolder = new ViewHolder();
                listItem.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) listItem.getTag();
            }
            // The child views are looked up again on every call, including for recycled items.
            viewHolder.meetName = (TextView) listItem.findViewById(R.id.meetName);
            viewHolder.userName = (TextView) listItem.findViewById(R.id.userName);
            viewHolder.dateTime = (TextView) listItem.findViewById(R.id.dateTime);
            viewHolder.status = (TextView) listItem.findViewById(R.id.status);
            viewHolder.unsynced = (ImageView) listItem.findViewById(R.id.unsynced);
            viewHolder.hostCount = (TextView) listItem.findViewById(R.id.hostCount);
            viewHolder.attendeeCount = (TextView) listItem.findViewById(R.id.attendeeCount);


            // A negative id shows the unsynced icon; any other id hides it, so a recycled view
            // never keeps a stale icon.
            if(data.getInt("id") < 0) {
                viewHolder.unsynced.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unsynced.setVisibility(View.GONE);
            }

            viewHolder.meetName.setText(data.getString("name"));

            // user_name comes from the res_users join; otherwise the created_by value in
            // config_json is used if it is present.
            if (data.hasField("user_name")) {
                viewHolder.userName.setText(data.getString("user_name"));
            } else if(data.hasField("config_json")) {
                JSONObject config = data.getJSON("config_json");
                if(config!=null && config.has("created_by")) {
                    viewHolder.userName.setText(config.getString("created_by"));
                }
            }

            if (data.hasField("planned_date"))
                viewHolder.dateTime.setText(OEDate.getDisplayDateTime(data.getLocalDateTime("planned_date")));
            else viewHolder.dateTime.setText("");


            // This plain attendee count is set first so that the completed case below can
            // overwrite it.
            if (data.hasField("attendee_count"))
                viewHolder.attendeeCount.setText(data.getString("attendee_count").toUpperCase());

            if (data.hasField("status")) {
                viewHolder.status.setText(data.getString("status").toUpperCase());
                // For a completed meet the count shows attended over invited, for example 3
                // attended of 5 attendees gives "3/5".
                if(data.getString("status").equalsIgnoreCase("completed") && data.hasField("attendance_count"))
                    viewHolder.attendeeCount.setText(data.getString("attendance_count") + "/" + data.getString("attendee_count"));
            }

            if (data.hasField("host_count"))
                viewHolder.hostCount.setText(data.getString("host_count").toUpperCase());

        } catch (Exception ex) {
            ex.printStackTrace();
            // An error on one row shows an alert, and the view is returned as far as it was
            // filled.
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }

        return listItem;
    }

    @Override
    public void onListViewItemClicked(OEDataRow data) {
        Bundle bundle = new Bundle();
        // Only the meet id is passed; MeetsDetails gets everything else from that id.
        bundle.putInt("id", data.getInt("id"));
        new AppScope(mContext).main().startChildFragment(new MeetsDetails(), bundle, true);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            // Called after a sync finishes; a failed refresh shows a toast instead of an alert.
            RefreshPage();
        } catch(Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh Meets list !!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the row's child views, attached to the item as its tag.
     */
    public class ViewHolder {
        public TextView meetName;
        public TextView userName;
        public TextView dateTime;
        public TextView status;
        public ImageView unsynced;
        public TextView hostCount;
        public TextView attendeeCount;
    }

    /**
     * One row per meet, newest planned date first. Each count subquery counts distinct
     * meet_attendees ids per meeting for one role. Attendance counts only attendees whose
     * attendance is stored as the text 'true'. coalesce turns a meeting with no matching rows into
     * 0 instead of null. The users join is a left join, so a meet with no matching user still
     * appears, with a null user_name. With a retailer_id only the meets where that retailer is a
     * host or attendee are listed.
     */
    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {
        String get_data_sql = "select pm.*, ru.user_name , "+
                "coalesce(A.host_count,0) as host_count, "+
                "coalesce(B.attendee_count,0) as attendee_count, "+
                "coalesce(C.attendance_count,0) as attendance_count "+
                " from partner_meet pm " +
                " left join (select meeting_id, count(distinct(id)) as host_count from meet_attendees ma where ma.role = 'host' group by meeting_id) A on A.meeting_id = pm.id "+
                " left join (select meeting_id, count(distinct(id)) as attendee_count from meet_attendees ma where ma.role = 'attendee' group by meeting_id) B on B.meeting_id = pm.id "+
                " left join (select meeting_id, count(distinct(id)) as attendance_count from meet_attendees ma where ma.role = 'attendee' and attendance = 'true' group by meeting_id) C on C.meeting_id = pm.id "+
                " left join res_users ru on pm.user_id = ru.id "+
                (retailer_id > 0 ? " where pm.id in (select meeting_id from meet_attendees where partner_id = ?) " : "") +
                " order by pm.planned_date desc";
        List<OEDataRow> dataRows = new ArrayList<OEDataRow>();
        // The argument array is given only when retailer_id > 0, matching the single placeholder
        // that is added to the SQL only in that case.
        Cursor cursor = new MeetsDB(mContext).RawQuery(get_data_sql, retailer_id > 0 ? new String[]{String.valueOf(retailer_id)} : null);
        try {

        // The model and default columns are followed by the four values the query computes, whose
        // names match the query's aliases.
        List<OEColumn> columnList = new MeetsDB(getActivity()).getModelColumns();
        columnList.addAll(new MeetsDB(getActivity()).getDefaultCols());
        columnList.add(new OEColumn("user_name", "User Name", BaseFields.varchar(100)));
        columnList.add(new OEColumn("host_count", "Host Count", BaseFields.varchar(50)));
        columnList.add(new OEColumn("attendee_count", "Attendee Count", BaseFields.varchar(50)));
        columnList.add(new OEColumn("attendance_count", "Attendance Count", BaseFields.varchar(50)));

        // An empty result leaves dataRows empty instead of failing.
        if (cursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                for (OEColumn column : columnList) {
                    row.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                }
                dataRows.add(row);
            } while (cursor.moveToNext());
        }
        } finally {
            // The cursor is closed even if building the column list or a row throws.
            cursor.close();
        }

        // The group column is looked up once, from GetGroupKey, and then reused on later loads.
        if (GroupColumn == null) {
            GroupColumn = new MeetsDB(mContext).getModelColumn(GetGroupKey());
        }
        return dataRows;
    }

    @Override
    public String setFragmentTitle() {
        // Title shown for this fragment.
        return "Meets";
    }
}
