package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.PartnerAssetList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productionorder.ProductionOrderAdapter;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ConfigurableRetailerActionsFragment extends BaseFragment {

    private String retailer_name;
    int retailer_id;
    String retailer_mid;
    double partner_latitude;
    double partner_longitude;
    int beatplanid, beatscheduleid, territory_id;

    int activeVisitID; //Visit ID to Bind All the activity with a Visit
    private OEDataRow retailerRow;
    private TextView tvDistance;
    TextView assetInstallationTxt, asset_pending_deployment, asset_draft_deployment, deployed_asset_label, asset_pending, asset_pending_review, asset_deployed;
    private boolean allowActivity;
    private LinearLayout assetDetailLayout;
    private TextView lastAssetTime;
    LinearLayout asset_overdue_lyt, pending_deployment_lyt,asset_confirmed_lyt, asset_installation_lyt, draft_deployment_lyt, asset_pending_review_lyt, asset_activity_lyt, new_request_asset_lyt, unverified_lyt;

    TextView viewAllAssets, assetConfirmedTxt, asset_overdue, asset_activity;
    boolean onBackPressed, unscheduled_visit;
    TextView txvUnverified;
    private RecyclerView rvProductionOrders;

    /**
     * Writes the distance to the retailer into tvDistance and returns it in metres, or -1 when the
     * coordinates are unset or the lookup fails before a value is obtained.
     */
    private int updateDistanceDisplay(double latitude, double longitude, boolean stopTrackerChecking) throws Exception {
        int distance = -1;
        try {
            // A position of exactly 0,0 is treated as "no coordinates stored" rather than a real
            // location.
            if (latitude == 0 && longitude == 0)
                tvDistance.setText("Not Set");
            else {
                // getDistanceTo takes longitude first, so the argument order here is reversed from
                // this method's own parameters.
                distance = MainActivity.getLocationTracker().getDistanceTo(longitude, latitude);
                // A negative distance means no GPS fix; a fresh location update is requested
                // unless the caller has asked to stop tracker checks.
                if (distance < 0 && !stopTrackerChecking) {
                    tvDistance.setText(" No GPS");
                    MainActivity.getLocationTracker().forceLocationUpdate();
                } else {
                    if (distance < 1000) {
                        tvDistance.setText(MathHelper.roundFloat(distance) + " Mts");
                    } else {
                        // This is integer division, so the fraction is dropped before rounding:
                        // 2500 m becomes 2, not 2.5.
                        tvDistance.setText(MathHelper.roundFloat(distance / 1000) + " KM");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            tvDistance.setText("NA");
        }
        return distance;
    }

    protected String setFragmentTitle() {
        return retailer_name;
    }

    public Object databaseHelper(Context context) throws Exception {
        return new RetailerDB(context);
    }


    /**
     * Shows a centred popup for moving this retailer from the current beat plan (beatplanid) to
     * another active plan. The main frame is dimmed while it is open, and every close path resets
     * the dim.
     */
    public void ShowMoveRetailerToBeatPopup(final String moveReason) throws Exception {

        final List<SpinnerObject> items = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.move_retailer_to_beat_popup, null);
        final TextView txt_retailer_name = (TextView) v.findViewById(R.id.txt_retailer_name);
        final ModifiedSearchableSpinner spn_beatplan = (ModifiedSearchableSpinner) v.findViewById(R.id.spn_beatplan);
        final PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (retailerRow != null)
            txt_retailer_name.setText(retailerRow.getString("name"));

        // Lists only active beat plans that do not already contain this retailer, so the target
        // can never be a plan the retailer is already in.
        final Cursor bpCursor = new BeatPlanDB(getActivity()).RawQuery("select bp.id, bp.name from beat_plan bp where bp.id not in (select beat_plan_id from beat_plan_retailer where retailer_id = " + retailerRow.getInt("id") + ") and beat_plan_active = 'true' ");
        if (bpCursor.moveToFirst()) {
            do {
                items.add(new SpinnerObject(bpCursor.getInt(0), bpCursor.getString(1)));
            } while (bpCursor.moveToNext());
        }
        bpCursor.close();
        spn_beatplan.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, items));

        Button move_retailer_btn = (Button) v.findViewById(R.id.btn_move_retailer_to_beat);
        move_retailer_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    // The name is empty when retailerRow was null, and then the move is refused
                    // with "Wrong Input".
                    if (!txt_retailer_name.getText().toString().equalsIgnoreCase("")) {

                        ShowCancellableAlertDialog(getActivity(), "Move Retailer Alert", "This will Move Retailer To selected Beatplan.Are You Sure, you want to proceed?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, int i) {
                                try {
                                    PerformAsyncTask(getActivity(), "Moving Retailer To Beat . . .",
                                            new Callable<String>() {
                                                @Override
                                                public String call() {
                                                    try {
                                                        int branch_beat_id = (Integer) ((SpinnerObject) spn_beatplan.getSelectedItem()).getId();
                                                        OEValues values = new OEValues();
                                                        values.put("comment", moveReason);
                                                        values.put("beat_plan_id", branch_beat_id);
                                                        values.put("retailer_id", retailerRow.getInt("id"));
                                                        BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(getActivity());
                                                        int lastSequence = 0;
                                                        // The retailer goes to the end of the target plan.
                                                        // On an empty plan, max() yields NULL, getInt reads
                                                        // that as 0, and the sequence becomes 1.
                                                        Cursor sequenceCursor = beatPlanRetailerDB.RawQuery("SELECT max(sequence) FROM beat_plan_retailer where beat_plan_id = " + branch_beat_id);
                                                        if (sequenceCursor.moveToFirst())
                                                            lastSequence = sequenceCursor.getInt(0);
                                                        sequenceCursor.close();
                                                        values.put("sequence", lastSequence + 1);
                                                        // The move updates the retailer's existing row for
                                                        // the current plan instead of inserting a new one,
                                                        // so the retailer leaves the old plan. If no such
                                                        // row exists, get(0) throws, and the catch below
                                                        // only logs it.
                                                        List<OEDataRow> moveUpList = beatPlanRetailerDB.select("retailer_id = ? and beat_plan_id = ? ", new String[]{retailerRow.getInt("id") + "", beatplanid + ""});
                                                        beatPlanRetailerDB.update(values, moveUpList.get(0).getInt("id"));
                                                        //Creating activity
                                                        new BeatOrdersDB(getActivity()).CreateBeatActivity("Move Retailer", retailerRow.getInt("id"), beatplanid, beatscheduleid, "CRUD", unscheduled_visit, activeVisitID);
                                                        //Calling upload service after beat plan change
                                                        RetailerService.PerformUpload(getActivity());
                                                    } catch (Exception e) {
                                                        // Exceptions are swallowed here and null is returned
                                                        // either way, so the callable's result does not tell
                                                        // success from failure.
                                                        e.printStackTrace();
                                                        aLog.error(e);
                                                    }
                                                    return null;
                                                }
                                            },
                                            new Callable<String>() {
                                                @Override
                                                public String call() {
                                                    // The second callable broadcasts SYNC_FINISH with a
                                                    // status text and then leaves this screen.
                                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                    intent.putExtra("status", "Retailer Moved Successfully. . .");
                                                    getActivity().sendBroadcast(intent);
                                                    scope.main().onBackPressed();
                                                    return null;
                                                }
                                            });
                                    dialogInterface.dismiss();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    aLog.error(e);
                                }
                            }
                        });
                    } else {
                        ShowAlertDialog(getActivity(), "Wrong Input", "Please Provide Complete Data");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                // This runs whether or not the move was confirmed, so the dim and the popup are
                // always cleared after a click.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();

            }
        });


        Button cancel_retailer_btn = (Button) v.findViewById(R.id.btn_move_retailer_to_beat_cancel);
        cancel_retailer_btn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // Outside touches dismiss the popup, and onDismiss clears the dim on that path too.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
        final MainActivity main = new AppScope(getActivity()).main();
        // The dim is set before the popup is shown. Showing is deferred with post so it runs after
        // the current UI pass on the drawer layout.
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }


    /**
     * Fills the asset summary counts for this retailer and wires the asset navigation clicks.
     * Count views with no rows are hidden (GONE), but the review, overdue and activity rows are
     * made INVISIBLE so their space is kept.
     */
    private void loadAssets(boolean onCreate) {
        try {
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");

            try {

                deployed_asset_label.setText("Deployed " + LabelConfigModel.Asset);

                // The pending-review rows are a subset of the pending rows below, so the same
                // asset can be counted in both figures.
                List<OEDataRow> pendingReviewRows = new PartnerAssetDB(getActivity()).selectRaw("status = 'pending' and active = 'true' and reviewed = 'not_reviewed' and partner_id = " + retailer_id);

                List<OEDataRow> pendingRows = new PartnerAssetDB(getActivity()).selectRaw("status = 'pending' and active = 'true' and partner_id = " + retailer_id);
                asset_pending.setText(String.valueOf(pendingRows.size()));

                List<OEDataRow> confirmed = new PartnerAssetDB(getActivity()).selectRaw("status = 'confirmed' and active = 'true' and partner_id = " + retailer_id);
                if (confirmed.size() > 0) {
                    assetConfirmedTxt.setText("Confirmed : " + String.valueOf(confirmed.size()));
                    asset_confirmed_lyt.setVisibility(View.VISIBLE);
                } else
                    asset_confirmed_lyt.setVisibility(View.GONE);

                List<OEDataRow> installationRows = new PartnerAssetDB(getActivity()).selectRaw("status = 'installation' and active = 'true' and partner_id = " + retailer_id);
                if (installationRows.size() > 0) {
                    assetInstallationTxt.setText("Installation : " + String.valueOf(installationRows.size()));
                    asset_installation_lyt.setVisibility(View.VISIBLE);
                } else
                    asset_installation_lyt.setVisibility(View.GONE);


                // Both 'deployed' and 'deployment_verified' count as deployed, and competitor
                // assets are left out.
                List<OEDataRow> deployedRows = new PartnerAssetDB(getActivity()).selectRaw("is_competitor != 'true' and status in ('deployed','deployment_verified') and active = 'true' and partner_id = " + retailer_id);
                if (deployedRows.size() > 0)
                    asset_deployed.setText(String.valueOf(deployedRows.size()));
                else
                    asset_deployed.setText("0");

                unverified_lyt.setVisibility(View.GONE);
                // Although this is a left join, the condition on sa.allow_verification drops
                // partner assets with no matching sale_asset, because NULL never equals 'true'.
                String sql = "select count(pa.id) as unverified_count from partner_asset pa  " +
                        "left join sale_asset sa on sa.id = pa.asset_id  " +
                        "where pa.status = 'deployed' and is_competitor != 'true' AND  sa.allow_verification = 'true' AND pa.partner_id = " + retailer_id;
                int unverifiedCounter = 0;
                Cursor unverifiedCursor = new BeatScheduleDB(getActivity()).RawQuery(sql);
                if (unverifiedCursor.moveToFirst())
                    unverifiedCounter = unverifiedCursor.getInt(unverifiedCursor.getColumnIndex("unverified_count"));
                unverifiedCursor.close();
                if (unverifiedCounter > 0) {
                    unverified_lyt.setVisibility(View.VISIBLE);
                    txvUnverified.setText("Unverified : " + unverifiedCounter);
                } else
                    unverified_lyt.setVisibility(View.GONE);

                List<OEDataRow> asset_pending_deployment_rows = new PartnerAssetDB(getActivity()).selectRaw("is_competitor != 'true' and status = 'approved' and active = 'true' and partner_id = " + retailer_id);
                if (asset_pending_deployment_rows.size() > 0) {
                    pending_deployment_lyt.setVisibility(View.VISIBLE);
                    asset_pending_deployment.setText("Approved : " + asset_pending_deployment_rows.size());
                } else
                    pending_deployment_lyt.setVisibility(View.GONE);

                List<OEDataRow> asset_draft_deployment_rows = new PartnerAssetDB(getActivity()).selectRaw("is_competitor != 'true' and status = 'draft' and active = 'true' and partner_id = " + retailer_id);
                // Draft requests are shown only when the bulk request feature is installed and at
                // least one draft exists.
                if (ModulesConfig.IsInstalled("feature_bulk_asset_request", mContext) && asset_draft_deployment_rows.size() > 0) {
                    draft_deployment_lyt.setVisibility(View.VISIBLE);
                    asset_draft_deployment.setText("Draft : " + asset_draft_deployment_rows.size());
                } else {
                    draft_deployment_lyt.setVisibility(View.GONE);
                }

                // region Asset Review Related

                asset_pending_review.setText("Pending Review : " + String.valueOf(pendingReviewRows.size()));
                if (pendingReviewRows.size() > 0)
                    asset_pending_review_lyt.setVisibility(View.VISIBLE);
                else
                    asset_pending_review_lyt.setVisibility(View.INVISIBLE);
                // When new requests are disabled, the new-request button is hidden and
                // viewAllAssets gets a fixed width of 200 px.
                if (ModulesConfig.IsInstalled("feature_disable_asset_new_request", mContext)) {
                    new_request_asset_lyt.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT);
                    viewAllAssets.setLayoutParams(params);
                } else {
                    new_request_asset_lyt.setVisibility(View.VISIBLE);
                }

                //endregion

                //region Asset Contents

                List<OEDataRow> assetOverdueList = new PartnerAssetDB(getActivity())
                        .selectRaw(" is_competitor != 'true' and  " +
                                "status = 'deployed' and active = 'true' and  " +
                                "strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "' and partner_id = " + retailer_id);
                asset_overdue.setText("Over Due : " + String.valueOf(assetOverdueList.size()));
                if (assetOverdueList.size() > 0)
                    asset_overdue_lyt.setVisibility(View.VISIBLE);
                else
                    asset_overdue_lyt.setVisibility(View.INVISIBLE);

                // Counts only the asset activities dated today for this retailer.
                List<OEDataRow> assetActivityList = new AssetActivityDB(mContext).selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() + "' and partner_id = " + retailer_id);
                asset_activity.setText("Activity : " + String.valueOf(assetActivityList.size()));
                if (assetActivityList.size() > 0)
                    asset_activity_lyt.setVisibility(View.VISIBLE);
                else
                    asset_activity_lyt.setVisibility(View.INVISIBLE);

                //endregion

                // region Last Activity Related
                lastAssetTime.setVisibility(View.GONE);
                //endregion

                final Bundle bundle = new Bundle();
                bundle.putString("retailer_mid", retailer_mid);
                bundle.putBoolean("allowActivity", allowActivity);


                // Ids are added only when positive, so receivers see the key missing instead of a
                // zero or negative id.
                if (beatscheduleid > 0)
                    bundle.putInt("beatscheduleid", beatscheduleid);

                if (beatplanid > 0)
                    bundle.putInt("beatplanid", beatplanid);

                if (territory_id > 0)
                    bundle.putInt("territory_id", territory_id);

                List<Integer> typeIds = new ArrayList<>();
                for (OEDataRow typeRow : new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Asset'"))
                    typeIds.add(typeRow.getInt("id"));

                bundle.putInt("retailer_id", retailer_id);
                // The ids are passed as List.toString text, for example "[3, 7]", or "[]" when no
                // Asset activity types exist.
                bundle.putString("type_ids", typeIds.toString());
                bundle.putBoolean("unscheduled_visit", unscheduled_visit);
                bundle.putInt("visit_id", activeVisitID);
                bundle.putString("partner_type", "retailer");

                // asset history on click
                viewAllAssets.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        new AppScope(mContext).main().startChildFragment(new BeatHistoryPage(), bundle, true);
                    }
                });

                // region for New asset Request
                new_request_asset_lyt.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {

                        try {

                            // The beat plan id is passed under this key, so a plan id of 0 is sent
                            // as 0.
                            bundle.putInt("called_from_retailer_action", beatplanid);
                            bundle.putBoolean("new_clicked", true);
                            new AppScope(mContext).main().startChildFragment(new PartnerAssetList(), bundle, true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                //endregion

                assetDetailLayout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        try {

                            bundle.putInt("called_from_retailer_action", beatplanid);
                            new AppScope(mContext).main().startChildFragment(new PartnerAssetList(), bundle, true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads this retailer's production orders, newest first by id, into a horizontal list.
     */
    private void LoadProductionOrder() {
        try {

            List<OEDataRow> productionOrderRows = new ProductionOrdersDB(mContext).
                    selectRaw("partner_id = " + retailer_id, "order by id desc");
            List<OEDataRow> productionOrderList = new ArrayList<>();

            // The adapter always receives three empty rows ahead of the orders and one after them.
            // Order n therefore sits at position n + 3, and the list has four rows even when there
            // are no orders.
            productionOrderList.add(new OEDataRow());
            productionOrderList.add(new OEDataRow());
            productionOrderList.add(new OEDataRow());
            for (OEDataRow productionOrder : productionOrderRows)
                productionOrderList.add(productionOrder);

            productionOrderList.add(new OEDataRow());

            ProductionOrderAdapter productionOrderAdapter = new ProductionOrderAdapter(mContext, retailer_id, retailer_mid, beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, productionOrderList, allowActivity, "retailer", activeVisitID);
            rvProductionOrders.setAdapter(productionOrderAdapter);
            rvProductionOrders.setHasFixedSize(true);
            rvProductionOrders.setNestedScrollingEnabled(false);
            productionOrderAdapter.notifyDataSetChanged();

            // The layout manager is set after the adapter. A horizontal, non-reversed layout puts
            // the leading empty rows at the start.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvProductionOrders.setLayoutManager(mLayoutManager);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
