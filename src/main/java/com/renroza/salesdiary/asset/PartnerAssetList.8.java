package com.renroza.salesdiary.asset;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import in.renroza.base.orm.OEDataRow;

public class PartnerAssetList extends BaseTabLayoutFragment {

    Bundle bundle;

    /**
     * Shows the action menu for one asset row over a dimmed screen. Each can* flag decides whether
     * its action row is shown and wired; a hidden row gets no click listener. The flag is kept in
     * a one-element array so the anonymous listeners can change it.
     */
    public static void showActionPopup(final Context context, final OEDataRow row, boolean canPerformActivity, boolean canApproveAsset, boolean canDeployAsset, boolean canRequestDecommission, boolean canApproveDecommission, boolean canMarkDecommission, boolean canRaiseServiceRequest, final int beatplanid, final int beatscheduleid, final boolean unscheduled_visit,final int visitID, boolean canVerifyDeploy) throws Exception {
        // Whether dismissing the popup should also clear the dimmed background
        final boolean[] dismissBackground = {true};
        // A missing row returns before anything is inflated or dimmed, so nothing needs to be
        // undone.
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the PopupWindow hosts the view.
        final View customView = layoutInflater.inflate(R.layout.asset_action_popup, null);
        final PopupWindow popWindow;

        // Fills the screen width; the height wraps whichever action rows stay visible.
        popWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout requestDecommission = (LinearLayout) customView.findViewById(R.id.requestDecommission);
        LinearLayout markDecommission = (LinearLayout) customView.findViewById(R.id.markDecommission);
        LinearLayout approveDecommission = (LinearLayout) customView.findViewById(R.id.approveDecommission);
        LinearLayout approveAssetBtn = (LinearLayout) customView.findViewById(R.id.approveAsset);
        LinearLayout deployAssetBtn = (LinearLayout) customView.findViewById(R.id.deployAsset);
        LinearLayout performActivityBtn = (LinearLayout) customView.findViewById(R.id.performActivity);
        LinearLayout raiseServiceRequest = (LinearLayout) customView.findViewById(R.id.raiseServiceRequest);
        LinearLayout viewActivities = (LinearLayout) customView.findViewById(R.id.viewActivities);
        LinearLayout verifyDeployedAsset = (LinearLayout) customView.findViewById(R.id.verifyDeployedAsset);
        Button cancelButton = (Button) customView.findViewById(R.id.cancelButton);
        TextView assetName = (TextView) customView.findViewById(R.id.asset_name);

        assetName.setText(row.getString("name"));
        TextView actionTxv = (TextView) customView.findViewById(R.id.actionTxv);
        TextView deployAssetLabel = (TextView) customView.findViewById(R.id.deployAssetLabel);
        TextView approveAssetLabel = (TextView) customView.findViewById(R.id.approveAssetLabel);
        approveAssetLabel.setText("Approve " + LabelConfigModel.Asset);

        // The header shows only when all seven flags are true; canVerifyDeploy is not part of this
        // check.
        if (canPerformActivity && canApproveAsset && canDeployAsset && canRequestDecommission && canApproveDecommission && canMarkDecommission && canRaiseServiceRequest)
            actionTxv.setVisibility(View.VISIBLE);
        else
            actionTxv.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // Cancel opens nothing else, so the dim must be cleared.
                dismissBackground[0] = true;
                popWindow.dismiss();
            }
        });
        viewActivities.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                // This path never changes the flag, so it relies on its initial true value to
                // clear the dim before the child fragment opens.
                popWindow.dismiss();
                Bundle bundle = new Bundle();
                // The child list reads the asset by the key "partner_asset_mid", while the
                // verification screen expects "mid".
                bundle.putString("partner_asset_mid", row.getString("mid"));
                new AppScope(context).main().startChildFragment(new AssetActivityList(), bundle, true);
            }
        });

        if (canVerifyDeploy) {
            verifyDeployedAsset.setVisibility(View.VISIBLE);
            verifyDeployedAsset.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = true;
                    popWindow.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("mid", row.getString("mid"));
                    bundle.putInt("partner_asset_id", row.getInt("id"));
                    bundle.putInt("visit_id", visitID);
                    bundle.putBoolean("unscheduled_visit",unscheduled_visit);
                    new AppScope(context).main().startChildFragment(new AssetDeploymentVerification(), bundle, true);                }
            });
        } else {
            verifyDeployedAsset.setVisibility(View.GONE);
        }
        if (canRequestDecommission) {
            requestDecommission.setVisibility(View.VISIBLE);
            requestDecommission.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // The flag must be set before dismiss(), because dismiss() runs the dismiss
                    // listener, which reads it right away.
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showDecommissionRequestPopup(context, row);
                }
            });
        } else {
            requestDecommission.setVisibility(View.GONE);
        }
        if (canMarkDecommission) {
            markDecommission.setVisibility(View.VISIBLE);
            markDecommission.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showDecommissionPopup(context, row);
                }
            });
        } else {
            markDecommission.setVisibility(View.GONE);
        }
        if (canApproveDecommission) {
            approveDecommission.setVisibility(View.VISIBLE);
            approveDecommission.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showDecommissionApprovePopup(context, row);
                }
            });
        } else {
            approveDecommission.setVisibility(View.GONE);
        }
        if (canApproveAsset) {
            approveAssetBtn.setVisibility(View.VISIBLE);
            approveAssetBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    // The row id is passed on its own, next to the visit context that the approval
                    // records against.
                    showAssetApprovePopup(context, row, row.getInt("id"), beatplanid, beatscheduleid, unscheduled_visit,visitID);
                }
            });
        } else {
            approveAssetBtn.setVisibility(View.GONE);
        }
        if (canDeployAsset) {
            deployAssetBtn.setVisibility(View.VISIBLE);
            deployAssetBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showDeployAssetPopup(context, row);
                }
            });
        } else {
            deployAssetBtn.setVisibility(View.GONE);
        }

        if (canPerformActivity) {
            performActivityBtn.setVisibility(View.VISIBLE);
            performActivityBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showAssetActivityPopup(context, row, beatplanid, beatscheduleid, unscheduled_visit,visitID);
                }
            });
        } else {
            performActivityBtn.setVisibility(View.GONE);
        }

        if (canRaiseServiceRequest) {
            raiseServiceRequest.setVisibility(View.VISIBLE);
            raiseServiceRequest.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    dismissBackground[0] = false;
                    popWindow.dismiss();
                    showServiceRequestPopup(context, row);
                }
            });
        } else {
            raiseServiceRequest.setVisibility(View.GONE);
        }
        // A focusable popup takes key events, so Back dismisses it and runs the same dismiss
        // listener.
        popWindow.setFocusable(true);
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Actions that open a follow-up popup set the flag to false first, so the dim
                // stays for that popup instead of flickering off and on.
                if (dismissBackground[0]) {
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                }
            }
        });
        // Dims the main frame before showing the popup. Only the dismiss listener clears this dim,
        // and only when the flag is still true.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's queue so it runs after the current pass, once
        // the anchor view is attached and has a window to show in.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

}
