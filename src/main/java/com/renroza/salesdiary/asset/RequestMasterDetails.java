/*
 * Shows one asset request batch, read from RequestMasterDB by the "id" fragment argument, with its
 * counts, requester, decision details and the list of its pending assets. loadData re-reads the
 * row and rebuilds every view. It runs from onCreateView and again after a successful approve or
 * reject. When the batch status is "Requested" and the approve-batch feature is installed, approve
 * and reject actions open popups that send the batch's config_json to the server
 * (ApproveRequestMaster or RejectRequestMaster) through PerformAsyncTask. While a popup is open
 * the main frame's foreground is dimmed to alpha 220, and it is reset to 0 when the popup closes.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMasterDetails extends BaseFragment {


    TextView tvStatus,tvBatchID,tvBatchNo,tvReqCount,tvApprovedCount;
    TextView txvRequestedBy,txvRequestedDate,txvApprovedBy,txvApprovedDate,tvApprovedBy;
    TextView txvApprovedDetails;
    LinearLayout assetListLyt,approved_lyt,approveLyt,buttonLayout,rejectLyt,approvedCountLyt;
    /**
     * Batch record shown by this fragment. It is null when there is no "id" argument or the select
     * throws; loadData then leaves every view unfilled.
     */
    OEDataRow batchRow = null;
    /**
     * Stays 0 when the fragment was created without an "id" argument.
     */
    int batch_id;

    @Override
    protected String setFragmentTitle() {
        return "Batch Details";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The row read here is read again by loadData, so later edits to the database are still
        // picked up when the view is created.
        Bundle bundle = getArguments();
        try {
            if ((bundle != null) && (bundle.containsKey("id"))) {
                batch_id = bundle.getInt("id");
                batchRow = new RequestMasterDB(mContext).select(batch_id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // View references are bound before loadData, which needs all of them.
        View rootview = inflater.inflate(R.layout.bulk_asset_details, container, false);

        tvStatus = rootview.findViewById(R.id.tvStatus);
        tvBatchID = rootview.findViewById(R.id.tvBatchID);
        tvBatchNo = rootview.findViewById(R.id.tvBatchNo);
        tvReqCount = rootview.findViewById(R.id.tvReqCount);
        tvApprovedCount = rootview.findViewById(R.id.tvApprovedCount);
        txvRequestedBy = rootview.findViewById(R.id.txvRequestedBy);
        txvRequestedDate = rootview.findViewById(R.id.txvRequestedDate);
        txvApprovedBy = rootview.findViewById(R.id.txvApprovedBy);
        txvApprovedDate = rootview.findViewById(R.id.txvApprovedDate);
        assetListLyt = rootview.findViewById(R.id.assetListLyt);
        approved_lyt = rootview.findViewById(R.id.approved_lyt);
        approveLyt = rootview.findViewById(R.id.approveLyt);
        buttonLayout = rootview.findViewById(R.id.buttonLayout);
        rejectLyt = rootview.findViewById(R.id.rejectLyt);
        txvApprovedDetails = rootview.findViewById(R.id.txvApprovedDetails);
        tvApprovedBy = rootview.findViewById(R.id.tvApprovedBy);
        approvedCountLyt = rootview.findViewById(R.id.approvedCountLyt);

        loadData();
        return rootview;
    }

    /**
     * Re-reads the batch and repaints the whole screen. It is safe to call repeatedly, which the
     * approve and reject callbacks rely on after the server has changed the batch.
     */
    public void loadData() {
        try {
            // Re-reading picks up what RequestMasterDB.downloadRequests stored after an approve or
            // reject. The row from onCreate would be stale by then.
            batchRow = new RequestMasterDB(mContext).select(batch_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is cleared before the null check, so repeated calls never duplicate asset rows
        // and a missing batch shows an empty list.
        assetListLyt.removeAllViews();


        if (batchRow != null) {
            tvStatus.setText(batchRow.getString("status"));
            tvBatchID.setText(batchRow.getString("id"));
            tvBatchNo.setText(batchRow.getString("name"));

            if (batchRow.hasField("create_uid"))
                txvRequestedBy.setText(batchRow.getM2ORecordValue("create_uid", "user_name"));
            if (batchRow.hasField("create_date")) {
                txvRequestedDate.setText(batchRow.getLocalDate("create_date"));
            }
            try {
                // Counts are the lengths of JSON arrays inside config_json. For example, asset_ids
                // [11,12,13] shows "3". If asset_ids is absent, the requested count keeps whatever
                // text it already had.
                if (batchRow.hasField("config_json") && batchRow.getJSON("config_json").has("asset_ids")) {
                    int pendingCount = batchRow.getJSON("config_json").getJSONArray("asset_ids").length();
                    tvReqCount.setText(pendingCount + "");
                }
                if (batchRow.hasField("config_json") && batchRow.getJSON("config_json").has("approved_ids")) {
                    int pendingCount = batchRow.getJSON("config_json").getJSONArray("approved_ids").length();
                    tvApprovedCount.setText(pendingCount + "");
                }else{
                    tvApprovedCount.setText("0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Approved and rejected batches share one decision section. Other statuses hide it
            // along with the approved count.
            if (batchRow.hasField("status") && (batchRow.getString("status").equalsIgnoreCase("approved") || batchRow.getString("status").equalsIgnoreCase("rejected"))) {
                approvedCountLyt.setVisibility(View.VISIBLE);
                approved_lyt.setVisibility(View.VISIBLE);
                if (batchRow.hasField("approved_by"))
                    txvApprovedBy.setText(batchRow.getM2ORecordValue("approved_by","user_name"));
                else
                    txvApprovedBy.setText("");
                if (batchRow.hasField("approved_on")) {
                    txvApprovedDate.setText(batchRow.getLocalDate("approved_on"));
                }else
                    txvApprovedDate.setText("");
                // Only the rejected case relabels the section headings. Approved uses the layout's
                // own labels.
                if (batchRow.getString("status").equalsIgnoreCase("rejected")) {
                    txvApprovedDetails.setText("Rejected Details");
                    tvApprovedBy.setText("Rejected By");

                }
            } else {
                approved_lyt.setVisibility(View.GONE);
                approvedCountLyt.setVisibility(View.GONE);
            }
            try {
                // Each returned row is inflated as its own item view with no parent and appended
                // to assetListLyt.
                List<OEDataRow> requestedPending=RequestMasterList.selectPendingAssets(mContext, batchRow);
                if (requestedPending.size() > 0) {
                    for (OEDataRow row : requestedPending) {
                        LayoutInflater inflater = LayoutInflater.from(mContext);
                        View layout = inflater.inflate(R.layout.request_master_asset_item, null, false);
                        TextView txvAssetName = layout.findViewById(R.id.txvAssetName);
                        TextView txvPartner = layout.findViewById(R.id.txvPartner);
                        TextView txvReqDate = layout.findViewById(R.id.txvReqDate);
                        TextView txvStatus = layout.findViewById(R.id.txvStatus);
                        txvAssetName.setText(row.getString("partner_asset_name"));
                        // The partner label falls back in order: name, then project_name, then
                        // distributor_name, otherwise blank.
                        if (row.hasField("name"))
                            txvPartner.setText(row.getString("name"));
                        else if (row.hasField("project_name"))
                            txvPartner.setText(row.getString("project_name"));
                        else if (row.hasField("distributor_name"))
                            txvPartner.setText(row.getString("distributor_name"));
                        else
                            txvPartner.setText("");
                        if (row.hasField("create_date"))
                            txvReqDate.setText(OEDate.getDisplayDay(row.getString("create_date")));
                        else
                            txvReqDate.setText("");

                        // The default colour is set before the status check, so rows without a
                        // status still get the subdetail colour.
                        txvStatus.setTextColor(mContext.getResources().getColor(R.color.subdetail));
                        if (row.hasField("status")){
                            txvStatus.setText(row.getString("status").toUpperCase());
                            // Status is shown upper-cased. Pending stays in the subdetail colour,
                            // rejected is pink, and any other value is green.
                            if (row.getString("status").equalsIgnoreCase("pending")){
                                txvStatus.setTextColor(mContext.getResources().getColor(R.color.subdetail));
                            }else if (row.getString("status").equalsIgnoreCase("rejected")){
                                txvStatus.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                            }else{
                                txvStatus.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                            }

                        }

                        else
                            txvStatus.setText("");

                        assetListLyt.addView(layout);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Actions appear only for a case-insensitive "Requested" status and only when the
            // feature_asset_approve_batch module is installed. Otherwise the whole button bar is
            // hidden.
            if (batchRow.hasField("status") && batchRow.getString("status").equalsIgnoreCase("Requested")
                    && ModulesConfig.IsInstalled("feature_asset_approve_batch",mContext)) {
                buttonLayout.setVisibility(View.VISIBLE);
                // Listeners are reattached on every loadData. Each one passes the current
                // batchRow, so it always acts on the freshly read row.
                approveLyt.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        ShowApprovalPopup(mContext,batchRow);
                    }
                });

                rejectLyt.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        // The reject popup opens only after confirmation. The confirmation dialog
                        // is dismissed right after the popup has been set up.
                        ShowAlertDialog(mContext, "Reject Asset", "Are you Sure do you want to reject the batch", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                RejectBatchPopup(mContext,batchRow);
                                dialog.dismissWithAnimation();
                            }
                        });
                    }
                });

            } else {
                buttonLayout.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Builds the approve popup. The reason spinner is filled from AssetMasterDB rows of type
     * 'reason', and the checkable list comes from the batch's pending assets via
     * AssetBulkActionPopupAdapter, which also receives the reason layout. Approve splits assets
     * into approved and rejected sets and sends them to approveRequestMaster.
     */
    public void ShowApprovalPopup(Context context,OEDataRow row) throws Exception {
        AppScope scope = new AppScope(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.asset_bulk_action_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView title = (TextView)popupView.findViewById(R.id.title);
        title.setText(row.getString("name")+" Approve");
        RecyclerView batchesListView =  popupView.findViewById(R.id.batches_list);
        ModifiedSearchableSpinner spnReason = popupView.findViewById(R.id.spnReason);
        EditText edtComment = popupView.findViewById(R.id.edtComment);
        LinearLayout lytReason = popupView.findViewById(R.id.lytReason);

        List<SpinnerObject> accountlist=new ArrayList<>();

        // If reading reasons fails, the error is only printed and the spinner is left empty.
        try {
            List<OEDataRow> values = new AssetMasterDB(context)
                    .selectRaw("type = 'reason'");

            for (OEDataRow value : values) {
                accountlist.add(new SpinnerObject(value.getInt("id"), value.getString("name")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        spnReason.setAdapter(new ArrayAdapter<SpinnerObject>(context,
                R.layout.spinner_item_newui, accountlist));
        List<OEDataRow > pendingAssetList=RequestMasterList.selectPendingAssets(context, row);
        AssetBulkActionPopupAdapter assetBulkActionPopupAdapter=new AssetBulkActionPopupAdapter(pendingAssetList, lytReason);
        batchesListView.setAdapter(assetBulkActionPopupAdapter);
        batchesListView.setHasFixedSize(true);
        batchesListView.setNestedScrollingEnabled(false);
        // The layout manager is attached after the adapter. RecyclerView lays out items only once
        // both are set.
        assetBulkActionPopupAdapter.notifyDataSetChanged();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        batchesListView.setLayoutManager(layoutManager);

        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        okButton.setText("Approve");
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {

                try {
                    // Each asset whose "selected" field is true goes to approved_list, and every
                    // other asset to rejected_list. asset_ids collects all of them for the refresh
                    // that runs after success. For example, ids 11, 12 and 13 with only 12
                    // selected give approved [12], rejected [11,13] and asset_ids [11,12,13].
                    List<OEDataRow> rowList=assetBulkActionPopupAdapter.getAssetRows();
                    List<Object> asset_ids=new ArrayList<>();
                    JSONObject config_json;
                    // The batch's existing config_json is reused, so its other keys such as
                    // asset_ids are sent back unchanged. Only approved_ids and rejected_ids are
                    // overwritten.
                    if (row.hasField("config_json"))
                         config_json=row.getJSON("config_json");
                    else
                        config_json=new JSONObject();
                    JSONArray approved_list=new JSONArray();
                    JSONArray rejected_list=new JSONArray();
                    List<OEDataRow> approving_rows=new ArrayList<>();
                    for (OEDataRow asset:rowList){
                        if (asset.hasField("selected")&&asset.getBoolean("selected")){
                            approving_rows.add(asset);
                            approved_list.put(asset.getInt("partner_asset_id"));
                        }else{
                            rejected_list.put(asset.getInt("partner_asset_id"));
                        }
                        asset_ids.add(asset.getInt("partner_asset_id"));
                    }
                    // At least one asset must be selected. Otherwise an error dialog is shown and
                    // the popup stays open.
                    if (approving_rows.size()>0) {
                        config_json.put("approved_ids",approved_list);
                        config_json.put("rejected_ids",rejected_list);
                        JSONObject params=new JSONObject();
                        params.put("config_json",config_json);
                        params.put("id",row.getInt("id"));

                        // A reject reason and comment are sent only when some asset was left
                        // unselected. The selected spinner item's value is used as the reason.
                        if (rejected_list.length()>0){
                            String reason=((SpinnerObject)spnReason.getSelectedItem()).getValue();
                            String comment=edtComment.getText().toString();
                            params.put("reject_reason",reason);
                            params.put("reject_comment",comment);
                        }

                        // The popup is closed as soon as the request is started. Errors surface
                        // later as a dialog from approveRequestMaster's completion step.
                        approveRequestMaster(context,params,asset_ids);
                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                    }else {
                        ShowAlertDialog(context,"Error","Kindly Select At least one asset for Approval");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        // The popup is focusable, so it can also close without either button. This listener makes
        // sure the dimming is removed in that case too.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        Button dismissButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        dismissButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }

        });

        popupWindow.setFocusable(true);
        // The screen is dimmed first. Showing the popup is posted to the drawer layout so it runs
        // on that view's message queue, after the current pass.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Sends the approval through PerformAsyncTask. The first callable does the server call and
     * local refresh; the second reads its outcome. errorMsg is a one-element array so both
     * anonymous callables can share and change it, and an empty string means success.
     */
    private void approveRequestMaster(Context context, JSONObject params,List<Object> asset_ids) {

        final String[] errorMsg = {""};

        PerformAsyncTask(context, "Approving Request", new Callable<String>() {

            @Override
            public String call() throws Exception {

                JSONObject jsParam = new JSONObject();
                jsParam.put("data", params);

                // callCustomMethod returns something whose get() supplies the result, so this
                // callable blocks until the server answers.
                OdooResult jo = new AppScope(context).getServerInstance().callCustomMethod( "request_masters", "ApproveRequestMaster", jsParam, null, null,null,new OdooSyncResponse())
                        .get().result;

                // Status 200 is success: requests are downloaded again, along with every asset in
                // the batch. Status 203 uses the server's msg when present, or a support message.
                // Any other status, or no "results", is reported as a connectivity problem.
                if (jo != null && jo.has("results")) {
                    if (jo.getJSONObject("results").has("status") && jo.getJSONObject("results").getInt("status") == 200) {
                        errorMsg[0] = "";
                        RequestMasterDB.downloadRequests(context);
                        AssetService.DownloadPartnerAssetWithId(context,asset_ids);

                    } else if (jo.getJSONObject("results").has("status")
                            && jo.getJSONObject("results").getInt("status") == 203) {

                        if (jo.getJSONObject("results").has("msg"))
                            errorMsg[0] = jo.getJSONObject("results").getString("msg");
                        else
                            errorMsg[0] = "Error while Requesting Asset, Contact Support Team";

                    } else
                        errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";

                } else
                    errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // On failure only the error is shown. On success a SYNC_FINISH broadcast limited
                // to this app's package carries "request_updated", and the screen is reloaded.
                if (!errorMsg[0].equalsIgnoreCase("")) {
                    ShowAlertDialog(context, "Error", errorMsg[0]);
                } else {
                    Intent broadcastIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    broadcastIntent.setPackage(context.getPackageName());
                    broadcastIntent.putExtra("status", "request_updated");
                    context.sendBroadcast(broadcastIntent);
                    loadData();
                }
                return null;
            }
        });
    }

    /**
     * Builds the reject popup, which has only a reason spinner and a comment. Rejecting marks
     * every asset in the batch as rejected. The request reads the batch from the batchRow field,
     * which loadData passes in as row.
     */
    private void RejectBatchPopup(Context context,OEDataRow row) {
        AppScope scope = new AppScope(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.bulk_request_reject_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView title = (TextView)popupView.findViewById(R.id.title);
        title.setText(row.getString("name")+" Reject");
        ModifiedSearchableSpinner spnReason = popupView.findViewById(R.id.spnReason);
        EditText edtComment = popupView.findViewById(R.id.edtComment);
        LinearLayout lytReason = popupView.findViewById(R.id.lytReason);

        // Reasons come from the same AssetMasterDB query as in the approve popup.
        List<SpinnerObject> accountlist=new ArrayList<>();

        try {
            List<OEDataRow> values = new AssetMasterDB(context)
                    .selectRaw("type = 'reason'");

            for (OEDataRow value : values) {
                accountlist.add(new SpinnerObject(value.getInt("id"), value.getString("name")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        spnReason.setAdapter(new ArrayAdapter<SpinnerObject>(context,
                R.layout.spinner_item_newui, accountlist));

        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        okButton.setText("Reject");
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {

                try {
                    // A new errorMsg holder is created per click, so an earlier attempt's message
                    // cannot leak into a retry.
                    final String[] errorMsg = {""};

                    PerformAsyncTask(context, "Rejecting Bulk Request", new Callable<String>() {

                        @Override
                        public String call() throws Exception {

                            JSONObject jsParam = new JSONObject();
                            JSONObject request_json=new JSONObject();

                            // The reason and comment are read inside the first callable, when the
                            // task runs rather than when the popup was built.
                            String reason=((SpinnerObject)spnReason.getSelectedItem()).getValue();
                            String comment=edtComment.getText().toString();
                            request_json.put("reject_reason",reason);
                            request_json.put("reject_comment",comment);

                            JSONObject config_json;
                            if (batchRow.hasField("config_json"))
                                config_json=batchRow.getJSON("config_json");
                            else
                                config_json=new JSONObject();
                            config_json.put("reject_reason",reason);
                            config_json.put("reject_comment",comment);
                            // The whole asset_ids array becomes rejected_ids, both inside
                            // config_json and at the top level of the request. For example,
                            // asset_ids [11,12] gives rejected_ids [11,12]. The reason and comment
                            // are stored in config_json as well.
                            config_json.put("rejected_ids",config_json.getJSONArray("asset_ids"));

                            request_json.put("rejected_ids",config_json.getJSONArray("asset_ids"));
                            request_json.put("config_json",config_json);
                            request_json.put("id",batchRow.getInt("id"));

                            jsParam.put("data", request_json);

                            OdooResult jo = new AppScope(context).getServerInstance().callCustomMethod( "request_masters", "RejectRequestMaster", jsParam, null, null,null,new OdooSyncResponse())
                                    .get().result;

                            // Result codes are handled as in approveRequestMaster. On success only
                            // the requests are downloaded again, not the partner assets.
                            if (jo != null && jo.has("results")) {
                                if (jo.getJSONObject("results").has("status") && jo.getJSONObject("results").getInt("status") == 200) {
                                    errorMsg[0] = "";
                                    RequestMasterDB.downloadRequests(context);

                                } else if (jo.getJSONObject("results").has("status")
                                        && jo.getJSONObject("results").getInt("status") == 203) {

                                    if (jo.getJSONObject("results").has("msg"))
                                        errorMsg[0] = jo.getJSONObject("results").getString("msg");
                                    else
                                        errorMsg[0] = "Error while Requesting Asset, Contact Support Team";

                                } else
                                    errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";

                            } else
                                errorMsg[0] = "Cannot Connect to server, Kindly Check your internet connectivity";
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            if (!errorMsg[0].equalsIgnoreCase("")) {
                                ShowAlertDialog(context, "Error", errorMsg[0]);
                            } else {
                                // Unlike approve, this popup closes only after the server reports
                                // success. On error it stays open so the user can retry.
                                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                                popupWindow.dismiss();
                                loadData();
                            }
                            return null;
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        Button dismissButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        dismissButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }

        });

        popupWindow.setFocusable(true);
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Returns an AssetMasterDB, the same table the reason spinners read from.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new AssetMasterDB(context);
    }

    /**
     * This screen contributes no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

}
