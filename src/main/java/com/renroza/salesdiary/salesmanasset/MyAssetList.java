/*
 * Shows a list of the assets held by the current user's active team members, combining three kinds
 * of rows in one list. Each row is a received asset master line, a recorded asset activity (status
 * "Action") or an asset demo (status "Demo"). selectSalesmanAssets builds all three from raw SQL;
 * LoadData hands the result to the base list, and CreateListItemView picks a layout per row from
 * its "status" value. Images for activity and demo rows come from the asset gallery table, either
 * from a file already on disk or from a background download that writes the local path back before
 * the image is shown. The Sync menu button and raiseSyncFinish both end in RefreshPage, which
 * reloads the list.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.AssetGalleryView;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * List fragment built on BaseTabLayoutFragment; the base class drives loading and row binding
 * through the overrides below.
 */
public class MyAssetList extends BaseTabLayoutFragment {

    public static final String TAG = "MyAssetList";
    public static int UpdatedRecords = 0;



    @Override
    public String setFragmentTitle() {

        return "My Asset";
    }



    /**
     * Builds a fresh master-line helper for the given context on every call; no instance is
     * cached.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {

        return new SalesmanAssetMasterLineDB(context);
    }


    /**
     * Returns an empty list, so this screen contributes no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {

        List<DrawerItem> menus = new ArrayList<>();
        return menus;
    }

    /**
     * Inflates the shared search menu and makes its action view open the offscreen search; the
     * base menu setup runs after the listener is attached.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem item = menu.findItem(R.id.menu_base_tab_fragment_search);

        View view = item.getActionView();
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The search matches on "asset_name" (the master's name joined in by the SQL) and
                // "name" (the master line's own name, shown as the serial number in the row view).
                showOffscreenSearchLayout("Search by name or code", Arrays.asList("asset_name", "name"));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Sets the load flags, builds the base view, wires the search result list and the back key,
     * then adds the floating menu buttons; any failure is logged and shown as an alert, and mView
     * is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // These flags are set before super.onCreateView, so they are already in place while
            // the base builds mView.
            ShowAlldataInSeperateTab(false);
            EnableAsyncPageLoad(true);
            mView = super.onCreateView(inflater, container, savedInstanceState);


            setHasOptionsMenu(true);

            //set listview for onsearch data show
            if (mSearcListView == null)
                mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);

            // The tapped position indexes mFilteredDataList, so the search list must be showing
            // that filtered list for the row to match.
            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        onListViewItemClicked(mFilteredDataList.get(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The back key first closes the search overlay when it is visible or invisible
            // (anything but GONE); only a second press, with the overlay gone, leaves the screen.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (IsSearchVisible() != View.GONE)
                        hideOffScreenSearchLayout();
                    else {
                        // The callback is unregistered before the home fragment starts, so it does
                        // not keep intercepting back presses on the next screen.
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    }
                }
            }, requireActivity());

            SetAditionalMenuButton();
        } catch (Exception e) {
            e.printStackTrace();
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . ." +
                    "contact support team !");
        }
        return mView;
    }
    /**
     * Reloading goes through the base LoadDataAndSetupTabs, which in turn reaches LoadData and
     * selectSalesmanAssets.
     */
    @Override
    public void RefreshPage() throws Exception {
        LoadDataAndSetupTabs();
    }
    /**
     * initMenuFragment must run before the buttons are added. The Search button repeats the
     * options-menu search, and the Sync button runs a full upload-then-download pass. Both close
     * the menu afterwards.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();

        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View p1) {

                try {

                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("asset_name", "name"));
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View p1) {

                try {
                    // The first callable runs the sync and the second refreshes the page after it.
                    // Any exception thrown while starting the task is logged, and the menu still
                    // closes.
                    PerformAsyncTask(getActivity(), "Syncing Assets", new Callable<String>() {

                        @Override
                        public String call() throws Exception {
                            SalesmanAssetMasterLineDB.uploadSalesmanAssetMasterLine(mContext);
                            SalesmanAssetRequestDB.uploadSalesmanAsset(mContext);
                            SalesmanAssetActivityDB.uploadSalesmanAssetActivity(mContext);
                            DemoAssetDB.uploadDemoAsset(mContext);
                            // Uploads for master lines, requests, activities and demos all run
                            // before any download, so local changes are sent before the server
                            // copies are pulled back in.
                            SalesmanAssetMasterDB.downloadAssetMaster(mContext);
                            SalesmanAssetMasterLineDB.downloadAssetMasterLines(mContext);
                            SalesmanAssetConditionDB.downloadAssetCondition(mContext);
                            SalesmanAssetRequestDB.downloadSalesmanAsset(mContext);
                            SalesmanAssetActivityDB.downloadSalesmanAssetActivity(mContext);
                            DemoAssetDB.downloadDemoAsset(mContext);
                            return null;
                        }
                    }, new Callable<String>() {

                        @Override
                        public String call() throws Exception {

                            // Reloads the list so the rows reflect the freshly downloaded tables.
                            RefreshPage();
                            return null;
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                    aLog.error(e);
                }
                // Placed after the try block, so the menu closes even when starting the sync
                // fails.
                closeMenuFragment();

            }
        });

    }

    @Override
    protected void AsyncPageLoadCompleteCallback() {
        super.AsyncPageLoadCompleteCallback();


    }


    /**
     * Builds the list rows in three passes. The first pass takes received master lines, each with
     * its latest activity. The second and third take every activity and every demo for those
     * lines, tagged "Action" and "Demo". Rows from all passes share the same column set. If an
     * exception occurs, the rows gathered so far are returned, and the finally block closes all
     * cursors that were opened.
     */
    private List<OEDataRow> selectSalesmanAssets() {
        List<OEDataRow> mItems = new ArrayList<>();
        Cursor c = null, mc = null, dc = null;
        try {


            List<OEDataRow> mSalesman = new SalesTeamDB(mContext).getMyTeamActiveMembers();
            // Joins the team member ids into a comma list for the SQL IN clauses, e.g. members 4,
            // 7 and 9 give "4,7,9"; with no members the string stays empty.
            String membersId = "";
            for (int i = 0; i < mSalesman.size(); i++) {
                if (i == 0)
                    membersId = mSalesman.get(0).getString("id");
                else
                    membersId = membersId + "," + mSalesman.get(i).getString("id");
            }

            // Selects master lines with status 'Received' whose asset master is active and whose
            // salesman is in the team, adding the master's name, image paths, code and active flag
            // under aliased names.
            String query = "select " + "sal.*, sam.name as asset_name, " +
                    "sam.asset_master_local_path as asset_master_local_path, " +
                    "sam.store_fname as store_fname," +
                    "sam.code as asset_code, " +
                    "sam.active as asset_active " +
                    " from salesman_asset_master_line sal " +
                    "LEFT OUTER JOIN salesman_asset_master sam on sam.id= sal.asset_master_id " +
                    " WHERE " +
                    " sam.active = 'true'" +
                    " and sal.status = 'Received'" +
                    " and sal.salesman_id" +
                    " in (" + membersId + ")";

            c = new SalesmanAssetMasterLineDB(getActivity()).RawQuery(query);
            // Column list used to copy every cursor row: the model columns plus default columns,
            // then the five aliased master fields from the query.
            List<OEColumn> cols = new SalesmanAssetMasterLineDB(getActivity()).getModelColumns();
            cols.addAll(new SalesmanAssetMasterLineDB(getActivity()).getDefaultCols());
            cols.add(new OEColumn("asset_name", "Asset Name", BaseFields.varchar(50)));
            cols.add(new OEColumn("asset_master_local_path", "Asset Local Path", BaseFields.varchar(50)));
            cols.add(new OEColumn("store_fname", "store_fname", BaseFields.varchar(50)));
            cols.add(new OEColumn("asset_code", "Asset Code", BaseFields.integer()));
            cols.add(new OEColumn("asset_active", "Asset Active", BaseFields.bool()));

            if (c.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : cols) {
                        // Each row is filled column by column from the current cursor position
                        // through the base db helper.
                        row.put(col.getName(), db(getActivity()).createRowData(col, c));
                    }
                    // Takes the newest activity of this line (sorted by activity_date descending);
                    // only element 0 is used, so the row carries the last activity's id, comments
                    // and date.
                    List<OEDataRow> mAssetActivities = new SalesmanAssetActivityDB(getActivity())
                            .selectRaw("asset_id = " + row.getInt("id")," ORDER BY activity_date desc");

                    if (mAssetActivities.size() > 0) {
                        row.put("activity_id", mAssetActivities.get(0).getInt("id"));
                        row.put("activity_comments", mAssetActivities.get(0).getString("comments"));
                        row.put("activity_date", mAssetActivities.get(0).getString("activity_date"));
                        // condition_id receives the condition's name, not its id, matching what
                        // the activity query puts in the same key.
                        row.put("condition_id", new SalesmanAssetConditionDB(getActivity()).select(mAssetActivities.get(0).getM2ORecord("condition_id").getID()).getString("name"));
                    }
                    mItems.add(row);
                } while (c.moveToNext());
            }


            // Joins every activity to its master line, condition and asset master. Unlike the
            // first query it does not filter on the line's status, and it orders the results
            // newest first by activity date.
            String activityQuery = "select " + "aa.id as activity_id, " +
                    "aa.comments as activity_comments, " +
                    "aa.activity_date, " +
                    "am.name as condition_id ," +
                    "sal.*, sam.name as asset_name," +
                    "sam.asset_master_local_path as asset_master_local_path, " +
                    "sam.store_fname as store_fname, " +
                    "sam.code as asset_code, " +
                    "sam.active as asset_active " +
                    " from salesman_asset_activity aa " +
                    " LEFT OUTER JOIN  salesman_asset_master_line sal on sal.id= aa.asset_id " +
                    " LEFT OUTER JOIN  salesman_asset_condition am on am.id= aa.condition_id " +
                    " LEFT OUTER JOIN salesman_asset_master sam on sam.id= sal.asset_master_id " +

                    " WHERE " +
                    " sam.active = 'true'" +
                    " and sal.salesman_id" +
                    " in (" + membersId + ")"+" ORDER BY aa.activity_date desc";
            mc = new SalesmanAssetMasterLineDB(getActivity()).RawQuery(activityQuery);
            if (mc.moveToFirst()) {
                do{
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : cols) {
                        row.put(col.getName(), db(getActivity()).createRowData(col, mc));
                    }
                    // Set after the column copy so "Action" overwrites the line's own status from
                    // sal.*, which is how CreateListItemView tells these rows apart.
                    row.put("status","Action");
                    // Indexes 0 to 3 follow the select order: activity id, comments, activity
                    // date, condition name.
                    row.put("activity_id",mc.getInt(0));
                    row.put("activity_comments",mc.getString(1));
                    row.put("activity_date",mc.getString(2));
                    row.put("condition_id",mc.getString(3));
                    mItems.add(row);
                }while (mc.moveToNext());
            }





            // Joins every demo to its master line, outcome type and asset master for team members,
            // newest end_time first; the demo's own salesman and status are aliased so they do not
            // clash with sal.* columns.
            String demoQuery = "select " + "aa.id as demo_id, " +
                    "aa.comments as demo_comments, " +
                    "aa.start_time, " +
                    "aa.end_time, " +
                    "aa.salesman_id as demo_salesman_id, " +
                    "am.name as outcome ," +
                    "aa.status as demo_status ," +
                    "sal.*, sam.name as asset_name," +
                    "sam.asset_master_local_path as asset_master_local_path, " +
                    "sam.store_fname as store_fname, " +
                    "sam.code as asset_code, " +
                    "sam.active as asset_active " +
                    " from demo_asset aa " +
                    " LEFT OUTER JOIN  salesman_asset_master_line sal on sal.id= aa.asset_id " +
                    " LEFT OUTER JOIN  beat_activity_type am on am.id= aa.outcome " +
                    " LEFT OUTER JOIN salesman_asset_master sam on sam.id= sal.asset_master_id " +
                    " WHERE " +
                    " sam.active = 'true'" +
                    " and sal.salesman_id" +
                    " in (" + membersId + ")"+" ORDER BY aa.end_time desc";
            dc = new SalesmanAssetMasterLineDB(getActivity()).RawQuery(demoQuery);
            if (dc.moveToFirst()) {
                do{
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : cols) {
                        row.put(col.getName(), db(getActivity()).createRowData(col, dc));
                    }
                    // "Demo" replaces the copied line status; indexes 0 to 6 follow the select
                    // list from demo_id through demo_status.
                    row.put("status","Demo");
                    row.put("demo_id",dc.getInt(0));
                    row.put("demo_comments",dc.getString(1));
                    row.put("start_time",dc.getString(2));
                    row.put("end_time",dc.getString(3));
                    row.put("demo_salesman_id",dc.getInt(4));
                    row.put("outcome",dc.getString(5));
                    row.put("demo_status",dc.getString(6));
                    mItems.add(row);
                }while (dc.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each cursor is closed only if its query was reached, since a failure can stop the
            // method before later cursors are assigned.
            if (c != null) c.close();
            if (mc != null) mc.close();
            if (dc != null) dc.close();
        }
        return mItems;
    }


    /**
     * Binds one row into a recycled or new card. Because views are reused, every bind first resets
     * visibility and colors to defaults. It then branches on "status": "Received" shows the
     * due-date and last-activity block, while "Action" and "Demo" show the activity layout with an
     * image from the gallery table.
     */
    @Override
    public View CreateListItemView(View convertView, final OEDataRow row) {
        View view = convertView;
        ViewHolder holder = null;
        try {


            // Inflation, view lookups and font loading happen only for a new view; recycled views
            // reuse the ViewHolder stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.myasset_list_item, null);
                holder = new ViewHolder();
                holder.container_view = view.findViewById(R.id.retailer_card_view);

                holder.assetMainLyt = view.findViewById(R.id.assetMainLyt);
                holder.asset_activity_main_lyt = view.findViewById(R.id.asset_activity_main_lyt);
                holder.image = (ImageView) view.
                        findViewById(R.id.listitem_circularimage_selector);
                holder.activityImage = (ImageView) view.findViewById(R.id.activityImage);
                holder.assetImage = (ImageView) view.findViewById(R.id.assetImage);

                holder.tvAssetName = view.findViewById(R.id.tvAssetName);

                holder.tvLastActivity = view.findViewById(R.id.tvLastActivity);
                holder.tvCondition = view.findViewById(R.id.tvCondition);

                holder.tvName = view.findViewById(R.id.tvName);
                holder.tvSerialNo = view.findViewById(R.id.tvSerialNo);
                holder.tvSalesman = view.findViewById(R.id.tvSalesman);
                holder.asset_name_lyt = view.findViewById(R.id.asset_name_lyt);

                holder.viewMoreImgLyt = view.findViewById(R.id.viewMoreImgLyt);

                holder.activity_lyt = view.findViewById(R.id.activity_lyt);
                holder.perform_activity_lyt = view.findViewById(R.id.perform_activity_lyt);
                holder.last_activity_lyt = view.findViewById(R.id.last_activity_lyt);
                holder.next_activity_lyt = view.findViewById(R.id.next_activity_lyt);
                holder.btnViewImage = view.findViewById(R.id.btnViewImage);
                holder.btnCancel = view.findViewById(R.id.btnCancel);
                holder.btnAssign = view.findViewById(R.id.btnAssign);
                holder.btnInTansit = view.findViewById(R.id.btnInTansit);
                holder.btnRecieve = view.findViewById(R.id.btnRecieve);
                holder.btnActivity = view.findViewById(R.id.btnActivity);
                holder.parent_lyt = view.findViewById(R.id.parent_lyt);
                holder.recieveLyt = view.findViewById(R.id.recieveLyt);
                holder.inTransitLyt = view.findViewById(R.id.inTransitLyt);

                holder.assetStatusLyt = view.findViewById(R.id.assetStatusLyt);
                holder.delete = view.findViewById(R.id.delete);


                holder.tvAssetRequestName = view.findViewById(R.id.tvAssetRequestName);
                holder.tvAssetSerialNo = view.findViewById(R.id.tvAssetSerialNo);
                holder.txvReceivedDate = view.findViewById(R.id.txvReceivedDate);
                holder.tvReceivedDate = view.findViewById(R.id.tvReceivedDate);
                holder.tvAssetActivityCondition = view.findViewById(R.id.tvAssetActivityCondition);
                holder.tvAssetActivityDate = view.findViewById(R.id.tvAssetActivityDate);
                holder.tvAssetActivityComment = view.findViewById(R.id.tvAssetActivityComment);

                holder.titleCondition = view.findViewById(R.id.titleCondition);
                holder.titleActivityDate = view.findViewById(R.id.titleActivityDate);

                holder.tvdueDate = view.findViewById(R.id.tvdueDate);
                holder.txvdue = view.findViewById(R.id.txvdue);
                holder.txvInspection= view.findViewById(R.id.txvInspection);
                // The inflate-time text colors and button background are kept so a recycled card
                // that was painted pink for a due row can be restored for the next one.
                holder.txvInspectionColors = holder.txvInspection.getTextColors();
                holder.txvdueColors = holder.txvdue.getTextColors();
                holder.tvdueDateColors = holder.tvdueDate.getTextColors();
                holder.btnActivityBackground = holder.btnActivity.getBackground();


                // Fonts are read from the app's font assets; only tvSerialNo, tvAssetName and
                // tvName get them.
                Typeface OpenSansSemibold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
                Typeface OpenSansRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
                Typeface OpenSansBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

                holder.tvSerialNo.setTypeface(OpenSansRegular);
                holder.tvAssetName.setTypeface(OpenSansSemibold);
                holder.tvName.setTypeface(OpenSansSemibold);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }


            // Opens the asset gallery as a child fragment with an empty argument bundle.
            holder.btnViewImage.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View p1) throws Exception {
                    Bundle arg = new Bundle();
                    scope.main().startChildFragment(new AssetGalleryView(), arg, true);
                }
            });

                String assetName = row.getString("asset_name");


                // received_date is converted to local time first, then reformatted from the day
                // format to the display format.
                holder.txvReceivedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(
                                row.getString("received_date")),
                                OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));

                // The salesman's user name is read by browsing the many-to-one record stored in
                // salesman_id.
                holder.tvSalesman.setText(row.getM2ORecord("salesman_id").browse().getString("user_name"));
                holder.tvAssetName.setText(assetName);
                // Defaults for a recycled card: the main asset layout is shown, and the activity
                // layout, status, receive, transit and action blocks are hidden. assetStatusLyt is
                // set visible here but hidden again a few lines down.
                holder.assetStatusLyt.setVisibility(View.VISIBLE);
                holder.recieveLyt.setVisibility(View.GONE);
                holder.inTransitLyt.setVisibility(View.GONE);

                holder.btnCancel.setVisibility(View.GONE);
                holder.btnAssign.setVisibility(View.GONE);

                holder.assetMainLyt.setVisibility(View.VISIBLE);
                holder.asset_activity_main_lyt.setVisibility(View.GONE);

                // image gets the asset image, activityImage the latest activity or demo photo
                ImageView image = holder.image;
                ImageView activityImage = holder.activityImage;
                // Clearing the tag marks this card as no longer waiting for an earlier row's
                // download, so that download's finish step will not set its bitmap here.
                activityImage.setTag(null);

                holder.perform_activity_lyt.setVisibility(View.GONE);

                holder.assetStatusLyt.setVisibility(View.GONE);
                // Received rows come from the first query; they may also carry the latest activity
                // fields added in selectSalesmanAssets.
                if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Received")) {
                    holder.perform_activity_lyt.setVisibility(View.VISIBLE);
                    // Restores the saved default colors and background before the due check
                    // decides whether to paint them pink.
                    holder.txvInspection.setTextColor(holder.txvInspectionColors);
                    holder.txvdue.setTextColor(holder.txvdueColors);
                    holder.tvdueDate.setTextColor(holder.tvdueDateColors);
                    holder.btnActivity.setBackground(holder.btnActivityBackground);
                    // Only the line's own salesman sees the activity button; for other team
                    // members it is INVISIBLE, which keeps its space in the layout.
                    if(row.hasField("salesman_id") && row.getM2ORecord("salesman_id").getID()==OEUser.current(mContext).getUserId()) {
                        holder.btnActivity.setVisibility(View.VISIBLE);

                        SimpleDateFormat formate = new SimpleDateFormat();

                        formate.applyPattern(OEDate.androidDayFormat);
                        // Both dates are parsed with the same day pattern, so the comparison below
                        // is by day, not by time of day.
                        Date outcomeDate = formate.parse(row.getString("next_activity_date"));
                        Date currentDate = formate.parse(OEDate.getDay());

                        // The display date is cut to its first six characters for the compact due
                        // label.
                        holder.tvdueDate.setText(OEDate.convertToDisplayDate(row.getString("next_activity_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
                        holder.next_activity_lyt.setVisibility(View.VISIBLE);
                        // A next activity date strictly after today hides the due block; today or
                        // earlier counts as due. For example, a date equal to today gives equal
                        // times, so the card turns pink and activity_lyt is hidden.
                        if (outcomeDate.getTime() > currentDate.getTime())
                            holder.next_activity_lyt.setVisibility(View.GONE);
                        else {
                            holder.txvInspection.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                            holder.txvdue.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                            holder.tvdueDate.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                            holder.btnActivity.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_pink_button));
                            holder.activity_lyt.setVisibility(View.GONE);
                        }
                    }else{
                        // Same due-date handling as above, for rows belonging to other team
                        // members.
                        holder.btnActivity.setVisibility(View.INVISIBLE);
                        SimpleDateFormat formate = new SimpleDateFormat();

                        formate.applyPattern(OEDate.androidDayFormat);
                        Date outcomeDate = formate.parse(row.getString("next_activity_date"));
                        Date currentDate = formate.parse(OEDate.getDay());

                        holder.tvdueDate.setText(OEDate.convertToDisplayDate(row.getString("next_activity_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
                        holder.next_activity_lyt.setVisibility(View.VISIBLE);
                        if (outcomeDate.getTime() > currentDate.getTime())
                            holder.next_activity_lyt.setVisibility(View.GONE);
                        else {
                            holder.txvInspection.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                            holder.txvdue.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                            holder.tvdueDate.setTextColor(getActivity().getResources().getColor(R.color.colorPink));
                            holder.btnActivity.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_pink_button));
                            holder.activity_lyt.setVisibility(View.GONE);
                        }
                    }
                    // Runs after the due check, so a row with a recorded activity shows
                    // activity_lyt again even if the due branch hid it; the last activity date is
                    // cut to six characters like the due date.
                    if (row.hasField("activity_id")) {
                        holder.activity_lyt.setVisibility(View.VISIBLE);
                        holder.last_activity_lyt.setVisibility(View.VISIBLE);

                        holder.tvLastActivity.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(row.getString("activity_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
                        holder.tvCondition.setText(row.getString("condition_id"));
                    }else{
                        holder.activity_lyt.setVisibility(View.GONE);
                        holder.last_activity_lyt.setVisibility(View.GONE);
                    }


                }else if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Action")) {
                    // Activity rows reuse the shared activity layout with "Condition" and
                    // "Activity Date" captions; the demo branch sets different captions on the
                    // same views.
                    holder.titleCondition.setText("Condition : ");
                    holder.titleActivityDate.setText("Activity Date : ");
                    holder.assetMainLyt.setVisibility(View.GONE);
                    holder.asset_activity_main_lyt.setVisibility(View.VISIBLE);

                    holder.activity_lyt.setVisibility(View.GONE);
                    holder.last_activity_lyt.setVisibility(View.GONE);

                    // In activity and demo rows the asset picture goes into assetImage; activityImage
                    // still receives the activity or demo photo.
                    image = holder.assetImage;

                    holder.tvAssetRequestName.setText(assetName);
                    holder.tvAssetSerialNo.setText(row.getString("name"));
                    holder.tvReceivedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(row.getString("received_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    // condition_id holds the condition name written by the activity query.
                    holder.tvAssetActivityCondition.setText(row.getString("condition_id"));

                    holder.tvAssetActivityDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(row.getString("activity_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    holder.tvAssetActivityComment.setText(row.getString("activity_comments"));

                    AssetGalleryDB assetGalleryDB = new AssetGalleryDB(mContext);
                    // Looks up the newest gallery photo linked to this activity; only the first
                    // result is used, and nothing changes on the image when there are none.
                    List<OEDataRow> assetList = assetGalleryDB.selectRaw("salesman_asset_activity_id = " + row.getInt("activity_id"), " order by create_date desc ");
                    if (assetList.size() > 0) {
                        // With a stored local path, the file is decoded directly when present; a
                        // missing file shows the upload placeholder rather than triggering a
                        // download.
                        if (assetList.get(0).hasField("local_path")) {
                            File f = new File(mContext.getExternalFilesDir("salesdiary") + "/" + assetList.get(0).getString("local_path"));
                            if (f.exists()) {
                                Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                activityImage.setImageBitmap(myBitmap);
                                activityImage.setOnClickListener(new SingleClickListener() {
                                    @Override
                                    public void onClicked(View p1) throws Exception {
                                        FileHelper.showFullImage(mContext, myBitmap);
                                    }
                                });
                            } else {
                                activityImage.setImageResource(R.drawable.ic_upload_photo);
                            }
                        } else {
                            ImageView finalActivityImage = activityImage;
                            // Tags the image view with this exact gallery row object; the
                            // download's finish step compares by reference to make sure the card
                            // still shows this row.
                            finalActivityImage.setTag(assetList.get(0));
                            if (!assetList.get(0).hasField("store_fname"))
                                activityImage.setImageResource(R.drawable.ic_upload_photo);
                            else {
                                // Without a local path, the expected file name is the stored file
                                // name plus ".png" in the app's external "salesdiary" folder.
                                String imgName = assetList.get(0).getString("store_fname") + ".png";
                                String myimgUrl = mContext.getExternalFilesDir("salesdiary") + "/" + imgName;
                                File f = new File(myimgUrl);
                                if (!f.exists()) {
                                    // Runs in the background: downloads the file, then stores the
                                    // returned local path on the gallery row as SYNCED so later
                                    // binds take the local_path branch.
                                    Callable<String> myCallBack = new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            String localpath = FileHelper.downloadFile(mContext, assetGalleryDB, assetList.get(0).getString("store_fname"), "png");
                                            OEValues oev = new OEValues();
                                            oev.put("local_path", localpath);
                                            assetGalleryDB.update(oev, assetList.get(0).getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                            return null;
                                        }
                                    };

                                    Callable<String> afterDownloadFinish = new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // Re-reads the gallery row after the download so it
                                            // sees the local_path written by the background step.
                                            OEDataRow row = assetGalleryDB.select(assetList.get(0).getInt("id"));
                                            if (row.hasField("local_path")) {
                                                File f = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("local_path"));
                                                if (f.exists()) {
                                                    // Sets the bitmap only if the view's tag is still
                                                    // the same row object; a recycled card has a null or
                                                    // different tag and is left alone.
                                                    if (finalActivityImage.getTag() == assetList.get(0)) {
                                                        Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                                        finalActivityImage.setImageBitmap(myBitmap);
                                                        finalActivityImage.setOnClickListener(new SingleClickListener() {
                                                            @Override
                                                            public void onClicked(View p1) throws Exception {
                                                                FileHelper.showFullImage(mContext, myBitmap);
                                                            }
                                                        });
                                                    }

                                                } else {
                                                    finalActivityImage.setImageResource(R.drawable.ic_upload_photo);
                                                }
                                            } else {
                                                finalActivityImage.setImageResource(R.drawable.ic_upload_photo);
                                            }
                                            return null;
                                        }
                                    };
                                    PerformBackGroundTask(mContext, "Fetching Asset Image", myCallBack, afterDownloadFinish);
                                } else {
                                    // The file is already on disk, so its name is saved as
                                    // local_path (SYNCED) before decoding, letting the next bind
                                    // use the direct path.
                                    OEValues oev = new OEValues();
                                    oev.put("local_path", imgName);
                                    assetGalleryDB.update(oev, assetList.get(0).getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                    Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                    activityImage.setImageBitmap(myBitmap);
                                    activityImage.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View p1) throws Exception {
                                            FileHelper.showFullImage(mContext, myBitmap);
                                        }
                                    });
                                }
                            }
                        }
                    }

                }else if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Demo")) {
                    // Demo rows use the same layout as activity rows, captioned "Outcome" and
                    // "Time Spent", with outcome holding the joined activity type name.
                    holder.titleCondition.setText("Outcome : ");
                    holder.titleActivityDate.setText("Time Spent : ");
                    holder.assetMainLyt.setVisibility(View.GONE);
                    holder.asset_activity_main_lyt.setVisibility(View.VISIBLE);

                    holder.activity_lyt.setVisibility(View.GONE);
                    holder.last_activity_lyt.setVisibility(View.GONE);

                    image = holder.assetImage;

                    holder.tvAssetRequestName.setText(assetName);
                    holder.tvAssetSerialNo.setText(row.getString("name"));
                    holder.tvReceivedDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(row.getString("received_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    holder.tvAssetActivityCondition.setText(row.getString("outcome"));

                    // With both times present, the interval between them is shown; with only a
                    // start time, the local start date-time is shown under a "Start Time" caption
                    // instead.
                    if (row.hasField("start_time") && row.hasField("end_time")) {
                        holder.tvAssetActivityDate.setText(OEDate.getInterval(row.getString("start_time"), row.getString("end_time"), OEDate.androidFormat));
                        holder.titleActivityDate.setText("Time Spent : ");
                    } else if (row.hasField("start_time")) {
                        holder.tvAssetActivityDate.setText(OEDate.convertToLocalDateTime(row.getString("start_time")));
                        holder.titleActivityDate.setText("Start Time : ");
                    }
                    holder.tvAssetActivityComment.setText(row.getString("demo_comments"));

                    AssetGalleryDB assetGalleryDB = new AssetGalleryDB(mContext);
                    // Same image handling as activity rows, keyed by demo_asset_id. Here the
                    // existing-file check comes first, and the tag is set only when a download is
                    // needed.
                    List<OEDataRow> assetList = assetGalleryDB.selectRaw("demo_asset_id = " + row.getInt("demo_id"), " order by create_date desc ");
                    if (assetList.size() > 0) {
                        if (assetList.get(0).hasField("local_path")) {
                            File f = new File(mContext.getExternalFilesDir("salesdiary") + "/" + assetList.get(0).getString("local_path"));
                            if (f.exists()) {
                                Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                activityImage.setImageBitmap(myBitmap);
                                activityImage.setOnClickListener(new SingleClickListener() {
                                    @Override
                                    public void onClicked(View p1) throws Exception {
                                        FileHelper.showFullImage(mContext, myBitmap);
                                    }
                                });
                            } else {
                                activityImage.setImageResource(R.drawable.ic_upload_photo);
                            }
                        } else {
                            if (assetList.get(0).hasField("store_fname")) {
                                String imgName = assetList.get(0).getString("store_fname") + ".png";
                                String myimgUrl = mContext.getExternalFilesDir("salesdiary") + "/" + imgName;
                                File f = new File(myimgUrl);
                                if (f.exists()) {
                                    OEValues oev = new OEValues();
                                    oev.put("local_path", imgName);
                                    assetGalleryDB.update(oev, assetList.get(0).getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                    Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                    activityImage.setImageBitmap(myBitmap);
                                    activityImage.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View p1) throws Exception {
                                            FileHelper.showFullImage(mContext, myBitmap);
                                        }
                                    });
                                } else {
                                    ImageView finalActivityImage = activityImage;
                                    // The tag lets the finish step below skip setting the bitmap
                                    // when this card has since been rebound to another row.
                                    finalActivityImage.setTag(assetList.get(0));
                                    Callable<String> myCallBack = new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            String localpath = FileHelper.downloadFile(mContext, assetGalleryDB, assetList.get(0).getString("store_fname"), "png");
                                            OEValues oev = new OEValues();
                                            oev.put("local_path", localpath);
                                            assetGalleryDB.update(oev, assetList.get(0).getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                            return null;
                                        }
                                    };
                                    Callable<String> afterDownloadFinish;
                                    afterDownloadFinish = new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            OEDataRow row = assetGalleryDB.select(assetList.get(0).getInt("id"));
                                            if (row.hasField("local_path")) {
                                                File f = new File(mContext.getExternalFilesDir("salesdiary") + "/" + row.getString("local_path"));
                                                if (f.exists()) {
                                                    if (finalActivityImage.getTag() == assetList.get(0)) {
                                                        Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                                        finalActivityImage.setImageBitmap(myBitmap);
                                                        finalActivityImage.setOnClickListener(new SingleClickListener() {
                                                            @Override
                                                            public void onClicked(View p1) throws Exception {
                                                                FileHelper.showFullImage(mContext, myBitmap);
                                                            }
                                                        });
                                                    }

                                                } else {
                                                    finalActivityImage.setImageResource(R.drawable.ic_upload_photo);
                                                }
                                            } else {
                                                finalActivityImage.setImageResource(R.drawable.ic_upload_photo);
                                            }
                                            return null;
                                        }
                                    };
                                    // Download and finish steps mirror the activity branch: store
                                    // local_path as SYNCED, then re-read the row and show the
                                    // bitmap if the tag still matches.
                                    PerformBackGroundTask(mContext, "Fetching Asset Image", myCallBack, afterDownloadFinish);
                                }
                            } else
                                activityImage.setImageResource(R.drawable.ic_upload_photo);
                        }
                    }

                }


                // Listeners are reattached on every bind so each one captures the current row
                // rather than the row a recycled card showed before.
                holder.btnActivity.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View p1) throws Exception {
                        Bundle arg = new Bundle();
                        // The activity screen receives this row's id as "asset_id"; for Action and
                        // Demo rows that id comes from the sal.* columns, i.e. the master line.
                        arg.putInt("asset_id", row.getInt("id"));
                        new AppScope(mContext).main().startChildFragment(new SalesmanAssetActivity(), arg, false);
                    }
                });

                holder.btnRecieve.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View p1) throws Exception {
                        Bundle arg = new Bundle();
                        arg.putInt("asset_request_id", row.getInt("id"));
                        new AppScope(mContext).main().startChildFragment(new SalesmanAssetReceive(), arg, false);
                    }
                });
                holder.btnInTansit.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View p1) throws Exception {
                        Bundle arg = new Bundle();
                        arg.putInt("asset_request_id", row.getInt("id"));
                        new AppScope(mContext).main().startChildFragment(new SalesmanAssetInTransit(), arg, false);
                    }
                });
                holder.btnAssign.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View p1) throws Exception {
                        Bundle arg = new Bundle();
                        arg.putInt("asset_request_id", row.getInt("id"));
                        new AppScope(mContext).main().startChildFragment(new SalesmanAssetAssign(), arg, false);
                    }
                });

                // Asks for confirmation, then writes "Cancelled" locally before the background
                // upload so the upload carries the new status, and refreshes the page once it
                // finishes.
                holder.btnCancel.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View p1) {
                        ShowCustomAlertDialog(getActivity(), "Remove Asset", "Do you want to Remove this Asset Request", false, "yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p1, int p2) {

                                OEValues values = new OEValues();
                                values.put("status", "Cancelled");
                                try {
                                    new SalesmanAssetRequestDB(getActivity()).update(values, row.getInt("id"));
                                    PerformBackGroundTask(getActivity(), "Cancelling Asset Request . . .", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            SalesmanAssetRequestDB.uploadSalesmanAsset(mContext);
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
                                }

                            }
                        }, "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p1, int p2) {
                                p1.dismiss();
                            }
                        });
                    }
                });


                holder.tvSerialNo.setText(row.getString("name"));
                // Draws the asset master picture into image, which is the card's main image for
                // received rows and assetImage for activity and demo rows.
                SalesmanAssetMasterDB.DisplayImage(mContext, image, row);

            // Cards whose joined asset_active flag is false get the inactive background color.
            if (!row.getBoolean("asset_active")) {
                holder.container_view.setBackgroundColor(getResources().getColor(R.color.inactive));
            }
        } catch (Exception e) {
            // A bind failure is logged and shown as an alert; the view is still returned, possibly
            // only partly filled.
            e.printStackTrace();
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . ." +
                    "contact support team !");
        }

        return view;
    }

    /**
     * Loads the combined rows from selectSalesmanAssets into the base list; exceptions are only
     * logged.
     */
    @Override
    public void LoadData() {
        try {
            setDataList(selectSalesmanAssets());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row taps, including those from the search list, do nothing here; actions go through the
     * buttons bound in CreateListItemView.
     */
    @Override
    public void onListViewItemClicked(OEDataRow value) throws Exception {

    }

    @Override
    public boolean onListViewItemLongClicked(OEDataRow value) {
        return super.onListViewItemLongClicked(value);
    }

    /**
     * Called when a sync finishes; reloads the list and shows a short toast if reloading throws.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh Assets list !!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Holds view references found once at inflate time so recycled cards skip repeated
     * findViewById calls.
     */
    public class ViewHolder {
        CardView container_view;
        LinearLayout
                viewMoreImgLyt, assetMainLyt, asset_name_lyt, asset_activity_main_lyt,
                last_activity_lyt, next_activity_lyt, activity_lyt,
                perform_activity_lyt,
                recieveLyt, inTransitLyt, assetStatusLyt, parent_lyt;
        TextView tvAssetRequestName, tvAssetSerialNo, tvReceivedDate, tvAssetActivityCondition,
                tvAssetActivityDate, tvAssetActivityComment, titleCondition, titleActivityDate;

        TextView tvAssetName, tvName, txvInspection,
                txvReceivedDate, tvSerialNo, tvCondition, tvLastActivity, tvdueDate,txvdue,tvSalesman;
        ImageView delete, activityImage, assetImage, image;
        Button btnViewImage, btnCancel, btnAssign, btnRecieve, btnInTansit, btnActivity;
        /**
         * Inflate-time text colors and button background, used to undo the pink due styling on
         * recycled cards.
         */
        ColorStateList txvInspectionColors, txvdueColors, tvdueDateColors;
        Drawable btnActivityBackground;
    }

}
