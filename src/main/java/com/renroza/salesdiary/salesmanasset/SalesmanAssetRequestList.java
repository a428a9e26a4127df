/*
 * Shows the asset requests that concern the current user's active sales team as a searchable list,
 * and draws each request card according to its workflow status. LoadData calls
 * selectSalesmanAssets, which joins each request with its asset master in raw SQL and builds
 * OEDataRow objects. A team lead who has the team module sees other members' "Requested" rows
 * relabelled in memory as "Pending Assign". CreateListItemView binds a row into a recycled card:
 * it hides every status section, then shows only the sections and buttons that match the row's
 * status and the viewer's role. Card buttons open child fragments keyed by the request id, Cancel
 * saves locally and then uploads, and the Sync menu item uploads and then downloads the asset
 * tables before RefreshPage reloads the list.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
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

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tab-list fragment for salesman asset requests; data loading, row building and list filtering
 * come from BaseTabLayoutFragment, and this class supplies the query, the row view and the
 * actions.
 */
public class SalesmanAssetRequestList extends BaseTabLayoutFragment {


public static final String TAG = "SalesmanAssetRequestList";

    public static int UpdatedRecords = 0;


    @Override
    public String setFragmentTitle() {
        return "Salesman Asset";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem menuitem = menu.findItem(R.id.menu_base_tab_fragment_search);
        // The search action's own view gets the click listener, so tapping it opens the search
        // overlay directly instead of going through onOptionsItemSelected.
        menuitem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search filters on "asset_name", the alias added by the join in
                // selectSalesmanAssets, and on the request's own "name" column.
                showOffscreenSearchLayout("Search by name or code", Arrays.asList("asset_name", "name"));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // These configuration calls come before super.onCreateView so they are already set
            // when the base fragment builds its view; everything after that line needs the mView
            // it returns.
            ShowAlldataInSeperateTab(false);

            EnableAsyncPageLoad(true);

            mView = super.onCreateView(inflater, container, savedInstanceState);
            setHasOptionsMenu(true);

            // The request card is hidden by default in the shared layout; here it is shown, and a
            // tap opens SalesmanAssetRequest as a child fragment with no arguments.
            CardView requestLyt = (CardView) mView.findViewById(R.id.request_card);
            requestLyt.setVisibility(View.VISIBLE);

            requestLyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    new AppScope(mContext).main().startChildFragment(new SalesmanAssetRequest(), null, false);
                }
            });
            // Setting up on list view item click listener
            if (mSearcListView == null) {
                // The list view is looked up only when the base fragment has not already assigned
                // it.
                mSearcListView = (ListView) mView
                        .findViewById(R.id.search_Listview);
            }

            mSearcListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {

                            try {
                                // The position indexes mFilteredDataList, which holds the rows
                                // currently shown after search filtering, not the full data list,
                                // so a tap made during a search maps to the right row.
                                onListViewItemClicked(mFilteredDataList
                                        .get(position));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });

            // Back press is handled in two stages: if the search overlay is open, back only closes
            // it; otherwise back leaves the list for the home fragment.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // IsSearchVisible returns a View visibility constant, so anything other than
                    // GONE, including INVISIBLE, counts as an open search.
                    if (IsSearchVisible() != View.GONE) {
                        hideOffScreenSearchLayout();
                    } else {

                        // The callback is cleared before navigating so that it does not keep
                        // catching back presses after this fragment has been left.
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    }

                }
            }, requireActivity());

            // Adds the Search and Sync entries to the floating menu; this needs mView to exist, so
            // it runs last.
            SetAditionalMenuButton();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup shows a generic alert, and mView is still returned,
            // possibly only partly wired or null if super.onCreateView itself failed.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }



    @Override
    public void RefreshPage() throws Exception {


        // Rebuilds the list from the database; Cancel, the Sync menu item and raiseSyncFinish all
        // come through here.
        LoadDataAndSetupTabs();

    }


    @Override
    protected void AsyncPageLoadCompleteCallback() {
        super.AsyncPageLoadCompleteCallback();
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The helper returned here is the model that the base fragment and db(...) use;
        // selectSalesmanAssets also creates its own SalesmanAssetRequestDB instances for the raw
        // query and column list.
        return new SalesmanAssetRequestDB(context);
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This fragment adds no entries to the navigation drawer.
        return new ArrayList<DrawerItem>();
    }


    /**
     * Builds the displayed rows for the current user's active team and returns them newest first;
     * on any error it returns whatever rows were added before the failure.
     */
    private List<OEDataRow> selectSalesmanAssets() {
        // Query the asset requests of the team members and add the rows in the list

        List<OEDataRow> list = new ArrayList<OEDataRow>();
        try {
            String query;
            List<OEDataRow> salesTeamMembersList = new SalesTeamDB(mContext).getMyTeamActiveMembers();
            String membersIDs = "";
            // Joins member ids into a comma-separated list for the SQL IN clauses; for members
            // with ids 4, 9 and 12 the result is "4,9,12".
            for (int i = 0; i < salesTeamMembersList.size(); i ++) {
                // The first id starts the string with no leading comma, and each later id is
                // appended after a comma.
                if (i == 0) {
                    membersIDs = salesTeamMembersList.get(0).getString("id");
                    continue;
                }
                membersIDs = membersIDs + "," + salesTeamMembersList.get(i).getString("id");
            }
           // The asset master's name, path, file name, code and active flag are given aliases so
           // they don't clash with the request's own columns. The sam.active filter in WHERE keeps
           // only rows whose joined master exists and is stored as 'true'. A request matches when
           // its salesman or its sender is a team member, and results are ordered by
           // requested_date, newest first.
           String query2 = "select sa.*, sam.name as asset_name, sam.asset_master_local_path as asset_master_local_path, sam.store_fname as store_fname,sam.code as" +
                    " asset_code, sam.active as asset_active  from salesman_asset_request sa LEFT OUTER JOIN salesman_asset_master sam on sam.id= sa.asset_master_id   WHERE  sam.active = " +
                    " 'true' and (sa.salesman_id in (" + membersIDs + ") or sa.sent_by in (" + membersIDs + ")  )order by requested_date desc";

            query = query2;

            // The cursor is closed in the finally block below, even if row building throws.
            Cursor c = new SalesmanAssetRequestDB(getActivity()).RawQuery(query);
            try {

            // Every column read from the cursor must be listed here: model columns, default
            // columns, then the five join aliases, each under the same name as its alias in the
            // SELECT so createRowData can find it in the cursor.
            List<OEColumn> colList = new SalesmanAssetRequestDB(getActivity()).getModelColumns();
            colList.addAll(new SalesmanAssetRequestDB(getActivity()).getDefaultCols());

            colList.add(new OEColumn("asset_name", "Asset Name", BaseFields.varchar(50)));
            colList.add(new OEColumn("asset_master_local_path", "Asset Local"
                    + " Path", BaseFields.varchar(50)));
            colList.add(new OEColumn("store_fname", "store_fname", BaseFields
                    .varchar(50)));
            colList.add(new OEColumn("asset_code", "Asset Code", BaseFields
                    .integer()));
            colList.add(new OEColumn("asset_active", "Asset Active", BaseFields
                    .bool()));

            // If the cursor is empty, moveToFirst returns false and no rows are added.
            if (c.moveToFirst()) {
                do {

                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : colList) {
                        row.put(col.getName(), db(getActivity()).createRowData(col, c));
                    }
                    // A "Requested" row for another salesman is relabelled "Pending Assign" only
                    // when the team module is installed and the current user is a team lead; the
                    // change lives only in this row and is not written back to the table.
                    if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Requested")) {
                        // The current user's id is unboxed with intValue so it compares as an int
                        // against the many2one record id.
                        if (row.hasField("salesman_id") && row.getM2ORecord("salesman_id").getID() != OEUser.current(mContext).getUserId().intValue()) {
                            if (ModulesConfig.IsInstalled("module_manage_team", getActivity())) {
                                if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {

                                    row.put("status", "Pending Assign");


                                }
                            }
                        }
                    }
                    list.add(row);

                } while (c.moveToNext());
            }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            // The list is declared outside the try, so rows built before an exception are still
            // returned.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Binds one request row into a list item, reusing the view and its ViewHolder when the list
     * hands back a recycled view.
     */
    @Override
    public View CreateListItemView(View view, final OEDataRow row) {
        final ViewHolder holder;
        try {
            // A new item layout is inflated only when there is no view to reuse; its child views
            // are found once, stored in a ViewHolder, and attached with setTag.
            if (view == null) {
                // Inflate a layout for fill the row of list view.
                view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.salesman_asset_list_item, null);

                holder = new ViewHolder();
                holder.container_view = (CardView) view.findViewById(R.id.retailer_card_view);
                holder.assetMainLyt = (LinearLayout) view.findViewById(R.id.assetMainLyt);
                holder.asset_actions_lyt = (LinearLayout) view.findViewById(R.id.asset_actions_lyt);
                holder.assignLyt = (LinearLayout) view.findViewById(R.id.assignLyt);
                holder.inTransitDetailsLyt = (LinearLayout) view.findViewById(R.id.inTransitDetailsLyt);
                holder.rejectReasonLyt = (LinearLayout) view.findViewById(R.id.rejectReasonLyt);
                holder.rejectIndicatorLyt = (LinearLayout) view.findViewById(R.id.rejectIndicatorLyt);
                holder.image = (ImageView) view.findViewById(R.id.listitem_circularimage_selector);
                holder.assetImage = (ImageView) view.findViewById(R.id.assetImage);
                holder.tvAssetName = (TextView) view.findViewById(R.id.tvAssetName);
                holder.tvLastActivity = (TextView) view.findViewById(R.id.tvLastActivity);
                holder.tvCondition = (TextView) view.findViewById(R.id.tvCondition);
                holder.tvRequestedDate = (TextView) view.findViewById(R.id.tvRequestedDate);
                holder.tvRequestorComment = (TextView) view.findViewById(R.id.tvRequestorComment);
                holder.asset_name_lyt = (LinearLayout) view.findViewById(R.id.asset_name_lyt);
                holder.btnCancel = (Button) view.findViewById(R.id.btnCancel);
                holder.btnAssign = (Button) view.findViewById(R.id.btnAssign);
                holder.btnInTansit = (Button) view.findViewById(R.id.btnInTansit);
                holder.btnRecieve = (Button) view.findViewById(R.id.btnRecieve);
                holder.parent_lyt = (LinearLayout) view.findViewById(R.id.parent_lyt);
                holder.recieveLyt = (LinearLayout) view.findViewById(R.id.recieveLyt);
                holder.inTransitLyt = (LinearLayout) view.findViewById(R.id.inTransitLyt);
                holder.assetStatusLyt = (LinearLayout) view.findViewById(R.id.assetStatusLyt);
                holder.delete = (ImageView) view.findViewById(R.id.delete);
                holder.tvAssetRequestName = (TextView) view.findViewById(R.id.tvAssetRequestName);
                holder.tvRequestedBy = (TextView) view.findViewById(R.id.tvRequestedBy);
                holder.tvRequestBy = (TextView) view.findViewById(R.id.tvRequestBy);
                holder.tvAssignedBy = (TextView) view.findViewById(R.id.tvAssignedBy);
                holder.tvAssignorComments = (TextView) view.findViewById(R.id.tvAssignorComments);
                holder.tvRejectedReason = (TextView) view.findViewById(R.id.tvRejectedReason);
                holder.tvAssetSerialNo = (TextView) view.findViewById(R.id.tvAssetSerialNo);
                holder.tvRequestDate = (TextView) view.findViewById(R.id.tvRequestDate);
                holder.tvReceivedDate = (TextView) view.findViewById(R.id.tvReceivedDate);
                holder.tvAssetActivityCondition = (TextView) view.findViewById(R.id.tvAssetActivityCondition);
                holder.tvAssetActivityDate = (TextView) view.findViewById(R.id.tvAssetActivityDate);
                holder.tvAssetActivityComment = (TextView) view.findViewById(R.id.tvAssetActivityComment);
                holder.tvSentBy = (TextView) view.findViewById(R.id.tvSentBy);
                holder.tvAssetCondition = (TextView) view.findViewById(R.id.tvAssetCondition);
                holder.tvSenderComments = (TextView) view.findViewById(R.id.tvSenderComments);
                holder.tvReceivedCondition = (TextView) view.findViewById(R.id.tvReceivedCondition);
                holder.tvReceivedComments = (TextView) view.findViewById(R.id.tvReceivedComments);
                holder.recievedDetailsLyt = (LinearLayout) view.findViewById(R.id.recievedDetailsLyt);
                holder.serial_no_lyt = (LinearLayout) view.findViewById(R.id.serial_no_lyt);

                // The font assets are loaded only when a new item is inflated, not on every bind.
                Typeface font_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
                Typeface font_normal = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
                Typeface font_regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
                holder.tvRequestorComment.setTypeface(font_normal);
                holder.tvAssetName.setTypeface(font_bold);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            CardView currentLayout = holder.container_view;
            // Retrieve the row details
            String assetName = row.getString("asset_name");
            holder.tvAssetRequestName.setText(assetName);
            holder.tvAssetName.setText(assetName);
            // Every status-dependent section and button is reset to GONE first, because a recycled
            // view may still show sections from a previous row's status; the status branches below
            // then turn on only what they need.
            holder.recieveLyt.setVisibility(View.GONE);
            holder.inTransitLyt.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.GONE);
            holder.btnAssign.setVisibility(View.GONE);
            holder.assetMainLyt.setVisibility(View.GONE);
            holder.asset_actions_lyt.setVisibility(View.GONE);
            holder.assignLyt.setVisibility(View.GONE);
            holder.inTransitDetailsLyt.setVisibility(View.GONE);
            holder.rejectReasonLyt.setVisibility(View.GONE);
            holder.rejectIndicatorLyt.setVisibility(View.GONE);
            // Image view that shows the asset picture; switched to the status image for assigned states
            ImageView image = holder.image;
            holder.assetStatusLyt.setVisibility(View.GONE);
            holder.recievedDetailsLyt.setVisibility(View.GONE);
            if (row.hasField("receive_condition_id")) {
                // Many2one fields are resolved with browse() so the linked record's name can be
                // shown.
                holder.tvReceivedCondition.setText(row.getM2ORecord("receive_condition_id").browse().getString("name"));
            }

            if (row.hasField("received_date")) {
                if (!row.getString("received_date").equalsIgnoreCase("")) {
                    String recivedDate = row.getString("received_date");
                    // The stored received date is converted to local time, then reformatted from
                    // the day format to the display format.
                    String date = OEDate.convertToLocalDate(recivedDate);
                    String displayDate = OEDate.convertToDisplayDate(date, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat);

                    holder.tvReceivedDate.setText(displayDate);
                }
            }
            holder.tvReceivedComments.setText(row.getString("receiver_comments"));

            // The serial-number row is shown only when the row has an asset_id field, and its text
            // is the linked asset's name.
            if (row.hasField("asset_id")) {
                holder.serial_no_lyt.setVisibility(View.VISIBLE);
                holder.tvAssetSerialNo.setText(row.getM2ORecord("asset_id").browse().getString("name"));
            }
            else {
                holder.serial_no_lyt.setVisibility(View.GONE);
            }
            // The requested date goes through the same local-time and display conversion as the
            // received date; the same value is computed again further down for tvRequestedDate.
            String requestDate = row.getString("requested_date");
            String date = OEDate.convertToLocalDate(requestDate);
            String s = OEDate.convertToDisplayDate(date, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat);


            holder.tvRequestDate.setText(s);

            // Both requester labels show the user_name of the salesman the request belongs to.
            holder.tvRequestBy.setText(row.getM2ORecord("salesman_id").browse().getString("user_name"));
            holder.tvRequestedBy.setText(row.getM2ORecord("salesman_id").browse().getString("user_name"));
            // "Requested" and the in-memory "Pending Assign" share one branch. The salesman who
            // owns the request sees Cancel; anyone else sees Assign only if the team module is
            // installed and they are a team lead.
            if ((row.hasField("status") && row.getString("status").equalsIgnoreCase("Requested")) || (row.hasField("status") && row.getString("status").equalsIgnoreCase("Pending Assign"))) {
                holder.assetMainLyt.setVisibility(View.VISIBLE);
                holder.assetStatusLyt.setVisibility(View.GONE);
                if (row.getM2ORecord("salesman_id").getID() == OEUser.current(mContext).getUserId()) {
                    holder.btnCancel.setVisibility(View.VISIBLE);

                }
                else if (ModulesConfig.IsInstalled("module_manage_team", mContext)) {
                    if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        holder.btnAssign.setVisibility(View.VISIBLE);
                    }
                }
            } else if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Cancelled")) {
                holder.assetMainLyt.setVisibility(View.VISIBLE);
                holder.assetStatusLyt.setVisibility(View.GONE);
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnAssign.setVisibility(View.GONE);
            } else if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Rejected")) {
                holder.assetMainLyt.setVisibility(View.GONE);
                holder.assetStatusLyt.setVisibility(View.VISIBLE);
                holder.rejectReasonLyt.setVisibility(View.VISIBLE);
                holder.rejectIndicatorLyt.setVisibility(View.VISIBLE);
                holder.assignLyt.setVisibility(View.VISIBLE);
                holder.asset_actions_lyt.setVisibility(View.VISIBLE);
                if (row.hasField("assigned_by") && row.getM2ORecord("assigned_by").browse() != null) {
                    holder.tvAssignedBy.setText(row.getM2ORecord("assigned_by").browse().getString("user_name"));
                }
                if (row.hasField("rejected_reason") && row.getM2ORecord("rejected_reason").browse() != null) {
                    holder.tvRejectedReason.setText(row.getM2ORecord("rejected_reason").browse().getString("name"));
                }
                holder.tvAssignorComments.setText(row.getString("assigner_comments"));
                image = holder.assetImage;
            } else if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Assigned")) {
                holder.assignLyt.setVisibility(View.VISIBLE);
                holder.asset_actions_lyt.setVisibility(View.VISIBLE);
                holder.assetStatusLyt.setVisibility(View.VISIBLE);
                if (row.hasField("assigned_by") && row.getM2ORecord("assigned_by").browse() != null) {
                    holder.tvAssignedBy.setText(row.getM2ORecord("assigned_by").browse().getString("user_name"));
                }
                holder.tvAssignorComments.setText(row.getString("assigner_comments"));
                if (row.getM2ORecord("sent_by").getID() == OEUser.current(mContext).getUserId()) {
                    holder.inTransitLyt.setVisibility(View.VISIBLE);
                } else {
                    holder.assetStatusLyt.setVisibility(View.GONE);
                }
                image = holder.assetImage;
            }  else if (row.hasField("status") && row.getString("status").equalsIgnoreCase("In Transit")) {
                holder.inTransitDetailsLyt.setVisibility(View.VISIBLE);
                holder.asset_actions_lyt.setVisibility(View.VISIBLE);
                holder.assetStatusLyt.setVisibility(View.VISIBLE);
                if (row.hasField("sent_by") && row.getM2ORecord("sent_by").browse() != null) {
                    holder.tvSentBy.setText(row.getM2ORecord("sent_by").browse().getString("user_name"));
                }
                if (row.hasField("send_condition_id") && row.getM2ORecord("send_condition_id").browse() != null) {
                    holder.tvAssetCondition.setText(row.getM2ORecord("send_condition_id").browse().getString("name"));
                }
                holder.tvSenderComments.setText(row.getString("sender_comments"));
                if (row.getM2ORecord("salesman_id").getID() == OEUser.current(mContext).getUserId()) {
                    holder.recieveLyt.setVisibility(View.VISIBLE);
                } else {
                    holder.assetStatusLyt.setVisibility(View.GONE);
                }
                image = holder.assetImage;
            } else if (row.hasField("status") && row.getString("status").equalsIgnoreCase("Received")) {
                holder.asset_actions_lyt.setVisibility(View.VISIBLE);
                holder.recievedDetailsLyt.setVisibility(View.VISIBLE);
                image = holder.assetImage;
            }

            // Listeners are set again on every bind so that the final row they capture belongs to
            // the row now shown in a recycled view. Each passes the request id under
            // "asset_request_id".
            holder.btnRecieve.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putInt("asset_request_id", row.getInt("id"));
                    new AppScope(mContext).main().startChildFragment(new SalesmanAssetReceive(), bundle, false);
                }
            });
            holder.btnInTansit.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putInt("asset_request_id", row.getInt("id"));
                    new AppScope(mContext).main().startChildFragment(new SalesmanAssetInTransit(), bundle, false);
                }
            });
            holder.btnAssign.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putInt("asset_request_id", row.getInt("id"));
                    new AppScope(mContext).main().startChildFragment(new SalesmanAssetAssign(), bundle, false);
                }
            });
            holder.tvRequestorComment.setText(row.getString("requester_comments"));
            // Loads the asset picture for the row into whichever image view the status branch
            // chose.
            SalesmanAssetMasterDB.DisplayImage(mContext, image, row);
            // Cancel asks for confirmation. On "yes" the status is saved locally as "Cancelled"
            // first, then uploaded in the background, and the page is refreshed when that
            // finishes. If the local update throws, the upload and refresh do not run.
            holder.btnCancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    BaseFragment.ShowCustomAlertDialog(getActivity(), "Remove Asset", "Do you want to Remove this Asset Request", false, "yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            OEValues values = new OEValues();
                            values.put("status", "Cancelled");
                            try {
                                new SalesmanAssetRequestDB(getActivity()).update(values, row.getInt("id"));
                                BaseFragment.PerformBackGroundTask(getActivity(), "Cancelling Asset Request . . .", new Callable<String>() {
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
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });


                }
            });

            String requstedDate = row.getString("requested_date");
            String convertedDate = OEDate.convertToLocalDate(requstedDate);
            String displayDate = OEDate.convertToDisplayDate(convertedDate, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat);


            holder.tvRequestedDate.setText(displayDate);

            // Rows whose asset_active value reads as false get the inactive background color.
            if (!row.getBoolean("asset_active")) {
                currentLayout.setBackgroundColor(getResources().getColor(R.color.inactive));
            }
            // Tapping anywhere else on the card opens the request details for this id.
            currentLayout.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putInt("asset_request_id", row.getInt("id"));
                    new AppScope(mContext).main().startChildFragment(new SalesmanAssetDetails(), bundle, false);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            // A bind failure shows an alert, and the view is still returned so the list keeps a
            // view for that position.
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }

        return view;
    }


    @Override
    public void LoadData() {
        try {
            // Supplies the rows to the base fragment; errors inside selectSalesmanAssets are
            // already caught there, so this catch only covers setDataList.
            setDataList(selectSalesmanAssets());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onListViewItemLongClicked(OEDataRow row) {
        return super.onListViewItemLongClicked(row);
    }

    /**
     * Holds the child views of one inflated list item so rebinding skips findViewById; it is
     * stored in the item view's tag.
     */
    public static class ViewHolder {
        CardView container_view;
        LinearLayout assetMainLyt, asset_actions_lyt, assignLyt, inTransitDetailsLyt, rejectReasonLyt, rejectIndicatorLyt, recieveLyt, inTransitLyt, assetStatusLyt, serial_no_lyt, asset_name_lyt;
        ImageView image, delete, assetImage;
        TextView tvAssetName, tvLastActivity, tvCondition, tvRequestedDate, tvAssignedBy, tvRequestedBy, tvAssignorComments, tvRejectedReason, tvAssetSerialNo,
                tvAssetActivityCondition, tvReceivedCondition, tvReceivedComments, tvReceivedDate,
                tvAssetActivityDate, tvAssetActivityComment, tvRequestDate, tvAssetCondition, tvSenderComments, tvSentBy, tvRequestBy, tvRequestorComment, tvAssetRequestName;
        Button btnCancel, btnAssign, btnRecieve, btnInTansit;
        LinearLayout parent_lyt, recievedDetailsLyt;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            // Reloads the list after a sync-finish broadcast; if the reload fails, the user sees a
            // toast instead of an alert.
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh Assets list !!", Toast.LENGTH_SHORT).show();
        }
    }




    /**
     * initMenuFragment runs before any AddMenuButton call, then the Search and Sync entries are
     * added in that order.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Search",R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    // Same search columns as the toolbar action, and the menu closes once the
                    // overlay is open.
                    showOffscreenSearchLayout("Search by name or code", Arrays.asList("asset_name", "name"));
                    closeMenuFragment();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try
                {
                    // Local changes to master lines, requests, activities and demo assets are
                    // uploaded before any download, so local edits are sent before server data is
                    // pulled in. The second callable runs RefreshPage after the sync task.
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing Assets", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            SalesmanAssetMasterLineDB.uploadSalesmanAssetMasterLine(mContext);
                            SalesmanAssetRequestDB.uploadSalesmanAsset(mContext);
                            SalesmanAssetActivityDB.uploadSalesmanAssetActivity(mContext);
                            DemoAssetDB.uploadDemoAsset(mContext);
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

                            RefreshPage();

                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    aLog.error(e);
                }

                // The menu closes whether or not starting the sync task threw.
                closeMenuFragment();
            }
        });


    }



}
