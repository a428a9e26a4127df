package com.renroza.salesdiary.asset;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.servicemanagement.ServiceTicketDetails;
import com.renroza.salesdiary.servicemanagement.ServiceTypesDB;
import com.google.zxing.integration.android.IntentIntegrator;
import in.renroza.base.orm.OEDataRow;

public class PartnerAssetList extends BaseTabLayoutFragment {

    //region get Action
    public static void clickAction(final Context ctx, final OEDataRow row, final int position, final int prevStatus, boolean showActivity, final int viewPagerPosition, final String label) throws Exception {
        boolean showCancelTaskButton = false;
        boolean showApprove = false;
        boolean showVerify = false;
        boolean showDeploy = false;
        boolean showRaiseDecommission = false;
        boolean showApproveDecommission = false;
        boolean showDecommission = false;
        boolean showService = false;
        // Cancel is offered for every status except these six, compared without regard to case.
        // Statuses such as "deployed" or "decommission_request" therefore show it.
        if (!row.getString("status").equalsIgnoreCase("pending") && !row.getString("status").equalsIgnoreCase("decommissioned") && !row.getString("status").equalsIgnoreCase("rejected") && !row.getString("status").equalsIgnoreCase("approved") && !row.getString("status").equalsIgnoreCase("confirmed")&& !row.getString("status").equalsIgnoreCase("Unverified")) {
            showCancelTaskButton = true;
        }
        // The label picks the set of feature keys: "Project" uses feature_project_*, "Supplier"
        // uses feature_distributor_*, and any other label uses the unprefixed keys. Each branch is
        // an else-if chain, so at most one workflow button is set, and the first match wins. For
        // example, a "deployed" row that allows verification, with verify installed, gets Verify
        // and not Raise Decommission.
        if (label.equalsIgnoreCase("Project")) {
            if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_project_approve_asset", ctx)) {
                showApprove = true;
            } else if (ModulesConfig.IsInstalled("feature_project_deploy_asset", ctx) && row.getString("status").equalsIgnoreCase("approved")) {
                showDeploy = true;
            } else if (ModulesConfig.IsInstalled("feature_project_asset_verify", ctx) && row.hasField("allow_verification") && row.getBoolean("allow_verification") == true && row.hasField("status") && (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("Unverified"))) {
                showVerify = true;
            } else if (ModulesConfig.IsInstalled("feature_project_raise_decommission", ctx) && row.getString("status").equalsIgnoreCase("deployed")) {
                showRaiseDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_project_approve_decommission", ctx) && row.getString("status").equalsIgnoreCase("decommission_request")) {
                showApproveDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_project_decommission_asset", ctx) && row.getString("status").equalsIgnoreCase("decommission_approved")) {
                showDecommission = true;
            }

        } else if (label.equalsIgnoreCase("Supplier")) {
            if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_distributor_approve_asset", ctx)) {
                showApprove = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_deploy_asset", ctx) && row.getString("status").equalsIgnoreCase("approved")) {
                showDeploy = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_asset_verify", ctx) && row.hasField("allow_verification") && row.getBoolean("allow_verification") == true && row.hasField("status") && (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("Unverified"))) {
                showVerify = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_raise_decommission", ctx) && row.getString("status").equalsIgnoreCase("deployed")) {
                showRaiseDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_approve_decommission", ctx) && row.getString("status").equalsIgnoreCase("decommission_request")) {
                showApproveDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_distributor_decommission_asset", ctx) && row.getString("status").equalsIgnoreCase("decommission_approved")) {
                showDecommission = true;
            }

        } else {

            if (row.getString("status").equalsIgnoreCase("pending") && ModulesConfig.IsInstalled("feature_approve_asset", ctx)) {
                showApprove = true;
            } else if (ModulesConfig.IsInstalled("feature_deploy_asset", ctx) && row.getString("status").equalsIgnoreCase("approved")) {
                showDeploy = true;
            } else if (ModulesConfig.IsInstalled("feature_asset_verify", ctx) && (row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("Unverified")) && row.hasField("allow_verification") && row.getBoolean("allow_verification") == true) {
                showVerify = true;
            } else if (ModulesConfig.IsInstalled("feature_raise_decommission", ctx) && row.getString("status").equalsIgnoreCase("deployed") || row.getString("status").equalsIgnoreCase("deployment_verified")) {
                showRaiseDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_approve_decommission", ctx) && row.getString("status").equalsIgnoreCase("decommission_request")) {
                showApproveDecommission = true;
            } else if (ModulesConfig.IsInstalled("feature_decommission_asset", ctx) && row.getString("status").equalsIgnoreCase("decommission_approved")) {
                showDecommission = true;
            }

        }
        // The service button appears only when at least one service type is linked to this asset
        // for its current status in asset_master_service_types_rel.
        if (ModulesConfig.IsInstalled("feature_raise_asset_service_request", ctx)) {
            ServiceTypesDB stDB = new ServiceTypesDB(ctx);

            // status is quoted into the SQL, so its single quotes are escaped
            if (stDB.selectRaw("id in (select service_type_id from asset_master_service_types_rel where status = '" + row.getString("status").replace("'", "''") + "' and asset_id = " + row.getInt("asset_id") + ")").size() > 0) {
                showService = true;
            }
        }

        // showVerify is passed last, after viewPagerPosition, not next to the other button flags.
        showActionPopup(ctx, row, showCancelTaskButton, showApprove, showDeploy, showRaiseDecommission, showApproveDecommission, showDecommission, showService, position, prevStatus, showActivity, viewPagerPosition, showVerify);

    }

    //endregion

    //region Scan asset code
    static String formatName = "";
    /**
     * Static, so it is shared by all instances. setQrData writes to it and must find it already
     * assigned.
     */
    static TextView tvBarCode;

    public static void startScan(AppScope scope) {
        // The scanner is started from the main activity, so the scan result goes to that activity
        // rather than to this fragment.
        IntentIntegrator scanIntegrator = new IntentIntegrator(scope.main());
        scanIntegrator.setPrompt("Scan a barcode or QR Code");
        scanIntegrator.setOrientationLocked(true);
        scanIntegrator.initiateScan();
    }


    /**
     * Acts only when the intent carries a "fragment" extra. The field is disabled so the scanned
     * code cannot be edited. Any exception, including one from an unset tvBarCode, is caught and
     * only printed.
     */
    public static void setQrData(Intent intent) {
        try{
            if(intent.getExtras()!=null)
            {
                if (intent.hasExtra("fragment") && intent.getExtras().containsKey("fragment")) {
                    tvBarCode.setEnabled(false);
                    tvBarCode.setText(intent.getExtras().getString("content"));
                    formatName = intent.getExtras().getString("format_name");
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }


    //endregion

    @Override
    public String setFragmentTitle() {
        // Plural title is formed by appending "s", so a label of "Asset" gives "Assets".
        return LabelConfigModel.Asset + "s";
    }

    Bundle bundle;

    public class ViewHolder {
        TextView tvAssetCode;
        TextView tvAssetName;
        TextView tvEndDate;
        TextView tvNewAssetComment;
        TextView tvRenewal;
        TextView txvRenewal;
        LinearLayout layoutRenewal;
        ImageView image;
        LinearLayout decommission_main_lyt;
        TextView tvDecommissionRaised;
        TextView tvDecommissionRaisedOn;
        TextView tvCondition;
        LinearLayout parent_lyt;
        TextView tvLastActivity;
        TextView txvLastActivity;
        TextView txvAssetCode;
        TextView txvCondition;
        TextView txvEndDate;
        TextView create_date;
        LinearLayout target_rental_lyt;
        LinearLayout rental_lyt;
        LinearLayout edit_lyt;

        LinearLayout target_lyt;
        TextView tvTarget;
        TextView tvRental;
        TextView txvStartDate;
        TextView txvInspection;
        TextView txvTarget;
        TextView txvRental;
        ImageView edit;
        CardView container_view;


        TextView tvcomments_activity;
        TextView tvCondition_activity;


        LinearLayout pending_lyt;
        LinearLayout activity_lyt;
        LinearLayout perform_activity_lyt;
        LinearLayout next_activity_lyt;
        LinearLayout last_activity_lyt;
        TextView tvdueDate;
        TextView tvName;
        TextView txvdue;
        LinearLayout activity_main_lyt;
        LinearLayout activity_date_lyt;
        TextView activity_date;
        TextView txvActivity;
        TextView tvPending;
        Button btnActivity;
        TextView tvServiceStatus;
        TextView conditionLabel;
        TextView newReqCommentLabel;
        LinearLayout serviceStatusLyt;

        LinearLayout brand_lyt;
        Button btnViewImage;
        LinearLayout new_request_comment_lyt;
        ImageView redirectionImg;
        LinearLayout viewMoreImgLyt;



    }

    //Opens the service ticket or the asset details of the tapped row
    @Override
    public void onListViewItemClicked(final OEDataRow row) throws Exception {
        // Service rows open their ticket. Rows with status "activity", or with no status field, do
        // nothing on tap.
        if (row.hasField("status") && row.getString("status").equalsIgnoreCase("service")) {
            Bundle bundle = new Bundle();
            bundle.putInt("service_id", row.getInt("service_id"));
            scope.main().startChildFragment(new ServiceTicketDetails(), bundle, true);
        } else if (row.hasField("status") && !row.getString("status").equalsIgnoreCase("activity")) {
            Bundle bundle = new Bundle();
            // "id" and "partner_asset_id" carry the same value.
            bundle.putInt("id", row.getInt("partner_asset_id"));
            bundle.putInt("partner_asset_id", row.getInt("partner_asset_id"));
            bundle.putString("partner_asset_mid", row.getString("mid"));
            scope.main().startChildFragment(new AssetDetails(), bundle, true);
        }
    }


    @Override
    public boolean onListViewItemLongClicked(final OEDataRow row) {
        return super.onListViewItemLongClicked(row);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            // Reloads the list once a sync ends. A failure shows a toast instead of propagating.
            RefreshPage();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), "Failed to refresh Assets list !!", Toast.LENGTH_SHORT).show();
        }
    }


}
