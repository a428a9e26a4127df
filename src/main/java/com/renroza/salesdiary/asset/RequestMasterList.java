/*
 * Shows the locally stored asset request masters as a tabbed list, and lets the user bundle draft
 * partner assets into a new approval request on the server. onCreateView counts the draft partner
 * assets and, when the bulk feature is installed, opens ShowBulkAssetPopup from a card. The popup
 * lists drafts from selectDraftAssets, checks the selection against a configured minimum, and
 * passes the chosen ids to createRequestMaster. That method calls the server, re-downloads
 * requests and assets, broadcasts a sync-finish intent and rewrites the shared static sub_details
 * count. selectPendingAssets builds the same asset rows for the ids stored in one request's
 * config_json.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List fragment whose rows come from RequestMasterDB through LoadData and whose row views come
 * from CreateListItemView; tapping a row opens RequestMasterDetails for that record's id.
 */
public class RequestMasterList extends BaseTabLayoutFragment {

    /**
     * Static so that the static createRequestMaster completion step can rewrite the pending count;
     * it holds the view found by the most recent onCreateView call.
     */
    static TextView sub_details;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = super.onCreateView(inflater, container, savedInstanceState);
        // Lets this fragment take part in the options menu alongside the extra Sync button added
        // by SetAditionalMenuButton.
        setHasOptionsMenu(true);
        CardView request_card = mView.findViewById(R.id.request_card);
        sub_details = mView.findViewById(R.id.sub_details);
        TextView button_request = mView.findViewById(R.id.button_request);
        button_request.setText("Send For Approval");
        try {
            // The draft list is read once, here; the card's click handler below checks the size of
            // this snapshot, not a fresh count taken at click time.
            final List<OEDataRow> data = new PartnerAssetDB(mContext).
                    selectRaw("status = 'draft'");
            // With four draft rows this reads "4 " followed by the asset label and " Pending to
            // Send for Approval"; createRequestMaster rewrites the same text after a successful
            // submit.
            sub_details.setText(String.valueOf(data.size()) + " " + LabelConfigModel.Asset + " Pending to Send for Approval");
            sub_details.setVisibility(View.VISIBLE);

            // The bulk request card is made visible and clickable only when this feature module is
            // installed; otherwise nothing here touches it.
            if (ModulesConfig.IsInstalled("feature_bulk_asset_request", mContext)) {
                request_card.setVisibility(View.VISIBLE);
                request_card.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // An empty draft snapshot gets an error dialog instead of an empty popup.
                        if (data.size() > 0){
                            ShowBulkAssetPopup(mContext);
                        } else {
                            BaseFragment.ShowAlertDialog(mContext, "Error","No Draft " + LabelConfigModel.Asset + " found for sending to Approval");
                        }
                    }
                });
            }
        } catch (Exception e) {
            // If the draft query or card setup throws, the error is only printed, and the menu,
            // title and view are still set up and returned.
            e.printStackTrace();
        }
        SetAditionalMenuButton();
        scope.main().setTitle(LabelConfigModel.Asset + " Request Master");
        return mView;
    }

    /**
     * Adds a Sync entry to the fragment's menu that pushes and pulls request masters off the
     * calling path and then reloads the list.
     */
    private void SetAditionalMenuButton(){
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing " + LabelConfigModel.Asset + " . . . ", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Uploads come before the download, so requests created on the
                                    // device are sent before the server's copy is pulled back into
                                    // RequestMasterDB.
                                    RequestMasterDB.uploadRequests(mContext);
                                    RequestMasterDB.downloadRequests(mContext);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Second callable passed to PerformAsyncTask; it reloads the
                                    // list so the rows reflect whatever the sync step stored.
                                    RefreshPage();
                                    return null;
                                }
                            }
                    );
                } catch (Exception e) {
                    // A failure while starting the task is printed and logged, and the menu is
                    // still closed below.
                    e.printStackTrace();
                    BaseFragment.aLog.error(e);
                }
                // Runs once PerformAsyncTask has returned or thrown, so the menu closes whether or
                // not the sync was started.
                closeMenuFragment();
            }
        });
    }

    @Override
    public void LoadData() throws Exception {
        // Loads every request master row with no filter and hands the list to the base fragment
        // for display.
        List<OEDataRow> data = new RequestMasterDB(mContext).select();
        setDataList(data);
    }

    @Override
    public View CreateListItemView(View convertView, OEDataRow row) {

        ViewHolder holder;

        try {
            // Inflates a new row only when the list offers no recycled view; a reused view carries
            // its ViewHolder in its tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.request_master_list_item, null);
                holder = new ViewHolder();
                holder.tvBatchNo = (TextView) convertView.findViewById(R.id.tvBatchNo);
                holder.tvCreatedBy = (TextView) convertView.findViewById(R.id.tvCreatedBy);
                holder.tvCreatedDate = (TextView) convertView.findViewById(R.id.tvCreatedDate);
                holder.createdByLyt = (LinearLayout) convertView.findViewById(R.id.createdByLyt);
                holder.createDateLyt = (LinearLayout) convertView.findViewById(R.id.createDateLyt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CardView container_view = holder.container_view;
            int assets_count = 0;
            // The asset count is the length of config_json's asset_ids array and stays 0 when
            // either the JSON field or that key is missing.
            if (row.hasField("config_json") && row.getJSON("config_json").has("asset_ids"))
                assets_count = row.getJSON("config_json").getJSONArray("asset_ids").length();

            // A row named "REQ/1" with three ids in asset_ids shows "REQ/1 - 3 - " plus the asset
            // label; without a name only "3 - " plus the label is shown.
            if (row.hasField("name")) {
                holder.tvBatchNo.setText(row.getString("name") + " - " + assets_count + " - " + LabelConfigModel.Asset);
            } else {
                holder.tvBatchNo.setText(assets_count + " - " + LabelConfigModel.Asset);
            }

            // The text is cleared and the section hidden in the else branches because recycled
            // views still hold the previous row's values.
            if (row.hasField("create_uid")) {
                holder.tvCreatedBy.setText(row.getM2ORecordValue("create_uid", "user_name"));
                holder.createdByLyt.setVisibility(View.VISIBLE);
            } else {
                holder.tvCreatedBy.setText("");
                holder.createdByLyt.setVisibility(View.GONE);
            }

            if (row.hasField("create_date")) {
                // getLocalDate supplies the displayed text for the stored create_date.
                holder.tvCreatedDate.setText(row.getLocalDate("create_date"));
                holder.createDateLyt.setVisibility(View.VISIBLE);
            } else {
                holder.tvCreatedDate.setText("");
                holder.createDateLyt.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            // Any failure while filling the row shows a generic alert, and the possibly
            // half-filled view is still returned so the list can go on.
            e.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return convertView;
    }

    /**
     * Caches the row's child views so that recycled rows skip the findViewById lookups.
     */
    public class ViewHolder {
        TextView tvBatchNo, tvCreatedBy, tvCreatedDate;
        CardView container_view;
        LinearLayout createdByLyt, createDateLyt;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Supplies a RequestMasterDB for the given context as this fragment's database helper.
        return new RequestMasterDB(context);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        try {
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh Request Master list !!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("id", row.getInt("id"));
        scope.main().startChildFragment(new RequestMasterDetails(), bundle, false);
    }

    /**
     * Builds a popup listing every draft partner asset, all selected at first, and submits the
     * ones still selected as one request master.
     */
    public static void ShowBulkAssetPopup(final Context context) throws Exception{
        // This AppScope is captured by the Runnable below, which needs the main activity's drawer
        // layout to anchor the popup.
        final AppScope scope = new AppScope(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.asset_bulk_action_popup, null);

        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) view.findViewById(R.id.title)).setText("Send "+LabelConfigModel.Asset+" For Approval");


        RecyclerView batches_list = view.findViewById(R.id.batches_list);
        // Each draft row arrives with "selected" set to true, so the popup opens with every draft
        // checked.
        final List<OEDataRow> assets_details = selectDraftAssets(context);
        final AssetBulkActionPopupAdapter assetsBulkActionPopupAdapter = new AssetBulkActionPopupAdapter(assets_details, null);
        batches_list.setAdapter(assetsBulkActionPopupAdapter);
        batches_list.setHasFixedSize(true);
        batches_list.setNestedScrollingEnabled(false);
        assetsBulkActionPopupAdapter.notifyDataSetChanged();
        batches_list.setLayoutManager(new LinearLayoutManager(context));

        ((Button) view.findViewById(R.id.okNumButton)).setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The adapter's rows carry the current "selected" flags; only rows whose flag
                    // is true are collected.
                    List<OEDataRow> checked_items = assetsBulkActionPopupAdapter.getAssetRows();
                    List<Object> asset_ids = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject();
                    JSONArray asset_array = new JSONArray();
                    List<OEDataRow> Approved_assets = new ArrayList<>();
                    for (OEDataRow row : checked_items) {
                        if (row.hasField("selected") && row.getBoolean("selected")) {
                            Approved_assets.add(row);
                            // The same partner_asset_id goes into two holders: the JSON array
                            // becomes the request payload, and the list is later used to
                            // re-download exactly those assets.
                            asset_array.put(row.getInt("partner_asset_id"));
                            asset_ids.add(row.getInt("partner_asset_id"));
                        }
                    }

                    // The minimum is read from the first application config row's config_json;
                    // when there is no row, no config_json or no min_request_count key, only the
                    // at-least-one check below applies.
                    List<OEDataRow> appConfigRows = new ApplicationDB(context).select();
                    if (appConfigRows.size() > 0 && appConfigRows.get(0).hasField("config_json")
                            && appConfigRows.get(0).getJSON("config_json").has("min_request_count")) {
                        int min_count = appConfigRows.get(0).getJSON("config_json").getInt("min_request_count");
                        // With min_request_count 5 and three rows selected, 5 > 3, so the error
                        // dialog is shown and the popup stays open for more selections.
                        if (min_count > Approved_assets.size()){
                            BaseFragment.ShowAlertDialog(context, "Error","Kindly Select At least "+ min_count +
                                    " "+LabelConfigModel.Asset+" requests for sending it to approval");
                            return;
                        }
                    }

                    // For selected ids 12 and 15 the payload becomes
                    // {"config_json":{"asset_ids":[12,15]}}, which createRequestMaster then wraps
                    // under "data".
                    if (Approved_assets.size() > 0) {
                        jsonObject.put("asset_ids", asset_array);
                        JSONObject jsonArray = new JSONObject();
                        jsonArray.put("config_json", jsonObject);
                        createRequestMaster(context, jsonArray, asset_ids);
                        // The dim on the main frame is cleared before the popup is dismissed; the
                        // dismiss listener clears it again.
                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                    } else {
                        BaseFragment.ShowAlertDialog(context, "Error","Kindly Select At least one " + LabelConfigModel.Asset
                                + " for sending it to approval");
                    }
                } catch (Exception e) {
                    // Exceptions here are only printed, so the popup stays open and the user gets
                    // no message.
                    e.printStackTrace();
                }
            }
        });

        // Dismissal by any route, including a tap outside the focusable popup, resets the
        // foreground alpha to 0 so the screen behind is not left dimmed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        ((Button) view.findViewById(R.id.cancelNumButton)).setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Cancel clears the dim and closes the popup without sending anything.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // A focusable popup takes input focus, so taps and keys go to the popup rather than to the
        // screen behind it.
        popupWindow.setFocusable(true);

        // Dim the main frame behind the popup
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);

        // The show call is queued on the drawer layout's message queue, so it runs after the
        // current work on that thread, anchored at vertical center with no offset.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Sends one CreateRequestMaster call for the given payload, then on success refreshes local
     * data, broadcasts a finish event and updates the pending count.
     */
    private static void createRequestMaster(final Context context, final JSONObject data, final List<Object> asset_ids){
        // A one-element array acts as a mutable holder because anonymous classes may only capture
        // effectively final locals; an empty string marks success.
        final String[] errorMsg = {""};
        BaseFragment.PerformAsyncTask(context, "uploading Request", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject kwargs = new JSONObject();
                        kwargs.put("data", data);
                        OdooSyncResponse create_response = new OdooSyncResponse();
                        // The request is sent as the "request_masters" custom method
                        // CreateRequestMaster with kwargs {"data": payload}, and the call waits on
                        // get() for its result.
                        OdooResult result = new AppScope(context)
                                .getServerInstance()
                                .callCustomMethod("request_masters", "CreateRequestMaster", kwargs, null, null, null, create_response)
                                .get().result;

                        // A missing result or a missing "results" key is treated as a connection
                        // failure, just like any status other than 200 or 203.
                        if (result != null && result.has("results")){
                            if (result.getJSONObject("results").has("status") && result.getJSONObject("results").getInt("status") == 200) {
                                errorMsg[0] = "";
                                // On status 200, request masters are downloaded again and only the
                                // submitted asset ids are re-fetched, so local copies match the
                                // server after the request.
                                RequestMasterDB.downloadRequests(context);
                                AssetService.DownloadPartnerAssetWithId(context, asset_ids);
                            } else if (result.getJSONObject("results").has("status") && result.getJSONObject("results").getInt("status") == 203){
                                // Status 203 is a server-side refusal: its "msg" is shown when
                                // present, otherwise a generic contact-support message.
                                if (result.getJSONObject("results").has("msg")){
                                    errorMsg[0] = result.getJSONObject("results").getString("msg");
                                } else {
                                    errorMsg[0] = "Error while Requesting "+ LabelConfigModel.Asset +", Contact Support Team";
                                }
                            } else {
                                errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";
                            }
                        } else {
                            errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";
                        }
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The completion step acts only on the message left by the first callable;
                        // any non-empty text, compared ignoring case, means failure and is shown
                        // as an error dialog.
                        if (!errorMsg[0].equalsIgnoreCase("")) {
                            BaseFragment.ShowAlertDialog(context, "Error", errorMsg[0]);
                        } else {
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            // Setting the package limits the broadcast to receivers inside this
                            // app; the "request_updated" status extra tells them what changed.
                            intent.setPackage(context.getPackageName());
                            intent.putExtra("status", "request_updated");
                            context.sendBroadcast(intent);
                            // The drafts are counted again so the static header text matches what
                            // the refreshed local data now holds.
                            List<OEDataRow> data = new PartnerAssetDB(context).
                                    selectRaw("status = 'draft'");
                            sub_details.setText(String.valueOf(data.size()) + " " + LabelConfigModel.Asset + " Pending to Send for Approval");
                        }
                        return null;
                    }
                });
    }

    // Loads the partner assets whose ids are listed in the request's config_json "asset_ids"
    public static List<OEDataRow> selectPendingAssets(Context context, OEDataRow row){
        // Rows are gathered into this list as they are read; if anything throws, a toast is shown
        // and the rows gathered so far are returned, possibly none.
        List<OEDataRow> resultList = new ArrayList<>();
        try {
            List<Object> ids = new ArrayList<>();
            if (row.hasField("config_json") && row.getJSON("config_json").has("asset_ids")) {
                JSONArray array = row.getJSON("config_json").getJSONArray("asset_ids");
                for (int i = 0; i < array.length(); i++) {
                    // The ids are read as ints; for ids 3 and 7 the list's toString "[3, 7]"
                    // becomes "3, 7" inside the IN clause further down.
                    ids.add(array.getInt(i));
                }
            }
            // partner_id is joined to the table its partner_type names (retailers for any type but
            // Supplier and Project), so only that table supplies a name. Grouping by pa.id
            // collapses one row per beat into a single row, with beat names joined by commas, for
            // example "North,South". A missing target reads as 0.
            String query = "select distinct pa.id as partner_asset_id, pa.config_json, pa.create_date ,pa.partner_type," +
                    "rp.name as project_name, rd.name as distributor_name, rr.name, group_concat(bp.name, ',') as beat_name, " +
                    "pa.create_date as asset_create_date, pa.name as partner_asset_name, pa.rental as rental, pa.end_date, " +
                    "coalesce(pa.target, 0) as target, ru.user_name as salesman, sa.id as asset_id, sa.name as asset_name, " +
                    "sa.type as type, sa.code as asset_code, pa.status as status, pa.start_date as start_date, sa.allow_verification, " +
                    "pa.renewal, sa.code as asset_code, pa.comments, am.name as reason,pa.reviewed,pa.deployed," +
                    "pa.is_competitor from " +
                    "partner_asset pa " +
                    " left join res_retailer rr on rr.id = pa.partner_id and lower(ifnull(pa.partner_type, '')) not in ('supplier', 'project') " +
                    "left join res_distributor rd on rd.id = pa.partner_id and lower(pa.partner_type) = 'supplier' " +
                    "left join res_projects rp on rp.id = pa.partner_id and lower(pa.partner_type) = 'project' " +
                    "left join beat_plan_retailer bpr on bpr.retailer_id = rr.id " +
                    "left join beat_plan bp on bp.id = bpr.beat_plan_id " +
                    "left join res_users ru on ru.id = pa.salesman_id " +
                    "left join sale_asset sa on sa.id = pa.asset_id " +
                    "left join asset_master am on am.id = pa.reason_id  " +
                    "where pa.id in (" + ids.toString().replace("[", "").replace("]", "") + ") " +
                    "group by pa.id order by pa.create_date desc";
            // The query result is read row by row and mapped through the column list below.
            Cursor cursor = new PartnerAssetDB(context).RawQuery(query);

            // Only these 25 named columns are copied into each output row, so start_date and
            // renewal, though selected, never reach it, and "name" takes the unaliased retailer
            // name rr.name.
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
            columns.add(new OEColumn("partner_asset_id", "Partner Asset Id", BaseFields.integer()));
            columns.add(new OEColumn("create_date", "create_date", BaseFields.datetime()));
            columns.add(new OEColumn("config_json", "config_json", BaseFields.json()));
            columns.add(new OEColumn("asset_id", "Asset Id", BaseFields.integer()));
            columns.add(new OEColumn("partner_asset_name", "Partner Asset Name", BaseFields.varchar(50)));
            columns.add(new OEColumn("asset_name", "Asset Name", BaseFields.varchar(50)));
            columns.add(new OEColumn("beat_name", "Beat Name", BaseFields.varchar(50)));
            columns.add(new OEColumn("asset_code", "asset_code", BaseFields.varchar(50)));
            columns.add(new OEColumn("type", "type", BaseFields.varchar(50)));
            columns.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
            columns.add(new OEColumn("project_name", "project_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("distributor_name", "distributor_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("status", "status", BaseFields.varchar(50)));
            columns.add(new OEColumn("target", "Target", BaseFields.numeric()));
            columns.add(new OEColumn("salesman", "salesman", BaseFields.varchar(50)));
            columns.add(new OEColumn("rental", "Rental Paid", BaseFields.varchar(50)));
            columns.add(new OEColumn("end_date", "End Time", BaseFields.datetime()));
            columns.add(new OEColumn("asset_create_date", "asset_create_date", BaseFields.datetime()));
            columns.add(new OEColumn("comments", "Comments", BaseFields.varchar(256)));
            columns.add(new OEColumn("reason", "Reason", BaseFields.varchar(50)));
            columns.add(new OEColumn("reviewed", "reviewed", BaseFields.varchar(256)));
            columns.add(new OEColumn("deployed", "deployed", BaseFields.bool()));
            columns.add(new OEColumn("is_competitor", "is_competitor", BaseFields.bool()));
            columns.add(new OEColumn("allow_verification", "allow_verification", BaseFields.bool()));

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow newrow = new OEDataRow();
                    for (OEColumn col : columns) {
                        String colName = col.getName();
                        // createRowData reads the cursor column matching each OEColumn and
                        // converts it by the column's declared field type.
                        Object value = new PartnerAssetDB(context).createRowData(col, cursor);
                        newrow.put(colName, value);
                    }
                    // Every loaded row starts as selected, just as in selectDraftAssets.
                    newrow.put("selected", true);
                    resultList.add(newrow);
                } while (cursor.moveToNext());
            }

            // Closed only after every row has been read, since each row's values come from the
            // cursor's current position.
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to Load " + LabelConfigModel.Asset, Toast.LENGTH_SHORT).show();
        }
        return resultList;
    }


    /**
     * Builds the popup's rows from every partner asset in draft status, newest create_date first,
     * with the same joins, grouping and column mapping as selectPendingAssets.
     */
    private static List<OEDataRow> selectDraftAssets(Context context){
        List<OEDataRow> resultList = new ArrayList<>();
        try {
            // Identical to the query in selectPendingAssets except for the draft status filter in
            // place of the id list, so the two must be changed together to keep the popup and the
            // request view's rows alike.
            String query = "select distinct pa.id as partner_asset_id, pa.config_json, pa.create_date ,pa.partner_type," +
                    "rp.name as project_name, rd.name as distributor_name, rr.name, group_concat(bp.name, ',') as beat_name, " +
                    "pa.create_date as asset_create_date, pa.name as partner_asset_name, pa.rental as rental, pa.end_date, " +
                    "coalesce(pa.target, 0) as target, ru.user_name as salesman, sa.id as asset_id, sa.name as asset_name, " +
                    "sa.type as type, sa.code as asset_code, pa.status as status, pa.start_date as start_date, sa.allow_verification, " +
                    "pa.renewal, sa.code as asset_code, pa.comments, am.name as reason,pa.reviewed,pa.deployed," +
                    "pa.is_competitor from " +
                    "partner_asset pa " +
                    " left join res_retailer rr on rr.id = pa.partner_id and lower(ifnull(pa.partner_type, '')) not in ('supplier', 'project') " +
                    "left join res_distributor rd on rd.id = pa.partner_id and lower(pa.partner_type) = 'supplier' " +
                    "left join res_projects rp on rp.id = pa.partner_id and lower(pa.partner_type) = 'project' " +
                    "left join beat_plan_retailer bpr on bpr.retailer_id = rr.id " +
                    "left join beat_plan bp on bp.id = bpr.beat_plan_id " +
                    "left join res_users ru on ru.id = pa.salesman_id " +
                    "left join sale_asset sa on sa.id = pa.asset_id " +
                    "left join asset_master am on am.id = pa.reason_id " +
                    " where pa.status = 'draft' " +
                    " group by pa.id order by pa.create_date desc";

            Cursor cursor = new PartnerAssetDB(context).RawQuery(query);

            // The column list matches selectPendingAssets one for one, so both methods produce
            // rows with the same keys for the same adapter code.
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
            columns.add(new OEColumn("partner_asset_id", "Partner Asset Id", BaseFields.integer()));
            columns.add(new OEColumn("create_date", "create_date", BaseFields.datetime()));
            columns.add(new OEColumn("config_json", "config_json", BaseFields.json()));
            columns.add(new OEColumn("asset_id", "Asset Id", BaseFields.integer()));
            columns.add(new OEColumn("partner_asset_name", "Partner Asset Name", BaseFields.varchar(50)));
            columns.add(new OEColumn("asset_name", "Asset Name", BaseFields.varchar(50)));
            columns.add(new OEColumn("beat_name", "Beat Name", BaseFields.varchar(50)));
            columns.add(new OEColumn("asset_code", "asset_code", BaseFields.varchar(50)));
            columns.add(new OEColumn("type", "type", BaseFields.varchar(50)));
            columns.add(new OEColumn("partner_type", "partner_type", BaseFields.varchar(50)));
            columns.add(new OEColumn("project_name", "project_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("distributor_name", "distributor_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("status", "status", BaseFields.varchar(50)));
            columns.add(new OEColumn("target", "Target", BaseFields.numeric()));
            columns.add(new OEColumn("salesman", "salesman", BaseFields.varchar(50)));
            columns.add(new OEColumn("rental", "Rental Paid", BaseFields.varchar(50)));
            columns.add(new OEColumn("end_date", "End Time", BaseFields.datetime()));
            columns.add(new OEColumn("asset_create_date", "asset_create_date", BaseFields.datetime()));
            columns.add(new OEColumn("comments", "Comments", BaseFields.varchar(256)));
            columns.add(new OEColumn("reason", "Reason", BaseFields.varchar(50)));
            columns.add(new OEColumn("reviewed", "reviewed", BaseFields.varchar(256)));
            columns.add(new OEColumn("deployed", "deployed", BaseFields.bool()));
            columns.add(new OEColumn("is_competitor", "is_competitor", BaseFields.bool()));
            columns.add(new OEColumn("allow_verification", "allow_verification", BaseFields.bool()));

            if (cursor.moveToFirst()) {
                do {
                    OEDataRow newrow = new OEDataRow();
                    for (OEColumn col : columns) {
                        String colName = col.getName();
                        Object value = new PartnerAssetDB(context).createRowData(col, cursor);
                        newrow.put(colName, value);
                    }
                    // The "selected" flag set here is what the popup's OK handler checks before
                    // adding an asset to the request.
                    newrow.put("selected", true);
                    resultList.add(newrow);
                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the popup still opens, with whatever rows were read before the error,
            // after a short toast.
            Toast.makeText(context, "Failed to Load " + LabelConfigModel.Asset, Toast.LENGTH_SHORT).show();
        }
        return resultList;
    }
}
