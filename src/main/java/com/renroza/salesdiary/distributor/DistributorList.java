/*
 * Shows the distributors (supplier partners) from the local database as a list, with a menu for
 * syncing and filtering and, for allowed roles, for creating one. refreshSupplierList first
 * recomputes each distributor's last order date and then selects the rows into mRecordsList.
 * onCreateView, raiseSyncFinish and the sync button all reload the list through it.
 * CreateListItemView builds one card per row; when the target feature is on, the card includes a
 * monthly target progress bar driven by distributorTargetEnabled and monthPeriodId. Tapping an
 * active, synced row opens ConfigurableDistributorActionDialog for its id.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResZoneList;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.base.BaseDetailFragment;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.TerritoryService;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.products.ProductsList;
import com.renroza.salesdiary.target_master.TargetMasterDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DistributorList extends BaseListFragment {
    public static final String TAG = "DistributorList";
    public static int UpdatedRecords = 0;
    OdooResult result = null;
    /**
     * Set from the feature_distributor_target module in onCreateView; it turns on both the target
     * download during sync and the progress bar in each list item.
     */
    boolean distributorTargetEnabled;
    /**
     * Month period whose target rows are downloaded during sync and looked up for each list item.
     */
    int monthPeriodId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // scope gives access to MainActivity. It has to exist before onCreateView, which uses it
        // for the title, the drawer and child fragments.
        scope = new AppScope(this.getActivity());

    }

    /**
     * Builds the menu buttons; Create is added only when role_it_admin or feature_manage_user is
     * installed.
     */
    private void setAdditionalMenuButton() {
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // Sync runs only after the user confirms, and Cancel has no listener,
                            // so it just closes the dialog.
                            BaseFragment.ShowCustomAlertDialog(getActivity(), "Distributor Sync", "Sync may take over 10 mins depending on assigned territories, are you sure you want to proceed?", true, "Sync", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing  Distributor Details. . .",
                                            new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {


                                                    // The distributor sync runs first because the target
                                                    // download below asks DistributorDB for the synced
                                                    // ids. The territory pricelist is always downloaded
                                                    // next. Super stockist territories and the audit
                                                    // sync follow only when their modules are installed,
                                                    // and targets only when the target feature was found
                                                    // on.
                                                    DistributorDB.performSync(getActivity(), false);
                                                    PricelistDB.DownloadTerritoryPricelist(mContext);


                                                    if (ModulesConfig.IsInstalled("feature_fetch_super_stockist", mContext))
                                                        TerritoryService.DownloadSuperStockistTerritories(getActivity());


                                                    if (ModulesConfig.IsInstalled("module_distributor_audit", getActivity())) {
                                                        AuditDB.performAuditSync(mContext);
                                                    }

                                                    if (distributorTargetEnabled)
                                                        TargetMasterDB.downloadPartnerTarget(mContext, new DistributorDB(mContext).getSyncedIds(), monthPeriodId);


                                                    return null;
                                                }
                                            },
                                            new Callable<String>() {
                                                @Override
                                                public String call() {

                                                    // Runs after the background steps and re-queries the
                                                    // list and hands it to the adapter.
                                                    raiseSyncFinish(getActivity(), null);
                                                    return null;
                                                }
                                            });
                                }
                            }, "Cancel", null);
                            // The menu closes as soon as the confirmation dialog is shown, without
                            // waiting for the user's answer.
                            closeMenuFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        AddMenuButton("Filter", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    showSearchView();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (ModulesConfig.IsInstalled("role_it_admin", getActivity()) || ModulesConfig.IsInstalled("feature_manage_user", getActivity()))
            AddMenuButton("Create", R.drawable.ic_add_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    try {
                        Bundle edit = new Bundle();
                        // The bundle marks a new record rather than an edit.
                        edit.putBoolean("edit", false);
                        scope.main().startChildFragment(new DistributorEditMain(), edit, true);
                        closeMenuFragment();
                    } catch (Exception exp) {
                        MainActivity.aLog.error("Contact Create Error", exp);
                    }
                }
            });
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        scope.main().setTitle(getTitle());
        setHasOptionsMenu(true);
        // Quick search matches on the name column.
        AllowQuickSearch(true, "Search", "name");
        setAdditionalMenuButton();
        try {
            // A failed load is only printed; mRecordsList then keeps whatever it held before.
            refreshSupplierList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        View view = inflater.inflate(R.layout.button_layout, container, false);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.button_layout_linearlayout);
        CardView cvParent = (CardView) view.findViewById(R.id.button_layout_cardview);

        View listView = super.onCreateView(inflater, container, savedInstanceState);

        ll.addView(listView);

        // The module check and the month period are read once per view creation and reused by the
        // sync task and by every list item.
        distributorTargetEnabled = ModulesConfig.IsInstalled("feature_distributor_target", mContext);
        monthPeriodId = JcPeriodDB.getMonthPeriodId(mContext);

        // With the advancedsetup preference, the card that opens ProductsList is shown; otherwise
        // the card is hidden and the drawer is unlocked.
        if (MainActivity.pref.getBoolean("advancedsetup", MainActivity.AdvancedSetup)) {
            cvParent.setVisibility(View.VISIBLE);
        } else {
            scope.main().mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            cvParent.setVisibility(View.GONE);
        }

        cvParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                scope.main().startChildFragment(new ProductsList(), null, true);
            }
        });

        return view;
    }

    /**
     * Needs at least one company row, since get(0) throws on an empty result and callers only
     * print the error. The company's own partner is always excluded. With feature_distributor
     * installed, only the current user's partner is selected and customers are never shown; for
     * example, company partner 1 and user partner 42 give "... id not in (1) and id = 42".
     * Otherwise all active suppliers appear, and customers are included too when
     * feature_distributor_show_dealers is installed.
     */
    private void refreshSupplierList() throws Exception {
        OEDataRow compObj = new ResCompanyDB(getActivity()).select().get(0);

        updateLastOrderDate(getActivity());
        String isCustomer = " and customer ='false' ";
        if (ModulesConfig.IsInstalled("feature_distributor_show_dealers", getActivity()))
            isCustomer = "";
        if (ModulesConfig.IsInstalled("feature_distributor", getActivity())) {
            mRecordsList = db(getActivity()).selectRaw("supplier = 'true' and customer ='false' and active = 'true' and id not in (" + compObj.getM2ORecord("partner_id").getID() + ") and id = " + OEUser.current(getActivity()).getPartnerId());
        } else {
            mRecordsList = db(getActivity()).selectRaw("supplier = 'true' " + isCustomer + " and active = 'true' and  id not in (" + compObj.getM2ORecord("partner_id").getID() + ")");
        }
    }

    /**
     * Sets each row's last_order_date to the latest primary_order date for that partner, so a
     * distributor with no orders gets NULL. Errors are only printed, so the list still loads.
     */
    private void updateLastOrderDate(Context context) {
        try {
            db(context).ExecuteQuery("update res_distributor set last_order_date = (select max(date_order) from primary_order where partner_id = res_distributor.id)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new DistributorDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();

        new ResZoneList();
        return drawerItems;
    }

    @Override
    public LinearLayout CreateListItemView(final Context context,
                                           OEDataRow row, View view) {
        // Falls back to the given view if inflation fails
        LinearLayout vPopulateList = (LinearLayout) view;
        try {
            vPopulateList = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.new_distributor_list_item, null);

            TextView Name = (TextView) vPopulateList
                    .findViewById(R.id.distributorName);
            TextView phoneNumber = (TextView) vPopulateList
                    .findViewById(R.id.phoneNumber);
            TextView address = (TextView) vPopulateList
                    .findViewById(R.id.address);
            TextView distributorId = (TextView) vPopulateList
                    .findViewById(R.id.distributorID);
            TextView distributorClass = (TextView) vPopulateList.findViewById(R.id.distributorClass);
            TextView distributorType = (TextView) vPopulateList.findViewById(R.id.distributorType);

            TextView lastOrderValue = (TextView) vPopulateList.findViewById(R.id.lastOrderValue);

            ImageView imgsetLocation = vPopulateList.findViewById(R.id.setLocation);

            LinearLayout layoutPC = vPopulateList.findViewById(R.id.layoutPC);
            TextView tvMonthlyTargetText = vPopulateList.findViewById(R.id.tvMonthlyTargetText);
            TextView tvAchievementText = vPopulateList.findViewById(R.id.tvAchievementText);
            RoundCornerProgressBar progressPC = vPopulateList.findViewById(R.id.progressPC);

            // When there is no last order date, dashes are shown.
            if (row.hasField("last_order_date")) {
                lastOrderValue.setText(OEDate.getDisplayDay(row.getString("last_order_date")));
            } else
                lastOrderValue.setText("-----");

            // The type label is shown only for a set many-to-one with a positive id, and its name
            // is read from the linked record.
            if (row.hasField("distributor_type") && row.getM2ORecord("distributor_type").getValue() != null && row.getM2ORecord("distributor_type").getID() > 0) {
                distributorType.setVisibility(View.VISIBLE);
                distributorType.setText(row.getM2ORecord("distributor_type").browse().getString("name"));
            } else
                distributorType.setVisibility(View.GONE);

            Name.setText(row.getString("name"));
            distributorId.setText(row.getString("id"));
            distributorClass.setText(row.getString("class_type").toUpperCase());

            if (row.hasField("mobile")) {
                phoneNumber.setText(row.getString("mobile"));
            } else {
                phoneNumber.setText("Not Set");
            }
            String customer_address = "N/A";
            try {
                customer_address = db(getActivity()).getAddress(row);
            } catch (Exception e) {
                e.printStackTrace();
            }
            address.setText(customer_address);

            final RelativeLayout parentContainer = (RelativeLayout) vPopulateList.findViewById(R.id.listview_parent_container);
            // Inactive rows, and rows with no active field, get the inactive colour; active rows
            // keep the layout's own background.
            if (row.hasField("active")) {
                Drawable defaultBg = parentContainer.getBackground();
                if (!row.getBoolean("active"))
                    parentContainer.setBackgroundColor(getResources().getColor(R.color.inactive));
                else
                    parentContainer.setBackground(defaultBg);
            } else {
                parentContainer.setBackgroundColor(getResources().getColor(R.color.inactive));
            }

            // The set-location icon is shown when either coordinate is missing or equal to 0.
            if (!row.hasField("partner_latitude") || !row.hasField("partner_longitude") || row.getDouble("partner_latitude") == 0 || row.getDouble("partner_longitude") == 0) {
                imgsetLocation.setVisibility(View.VISIBLE);
            } else {
                imgsetLocation.setVisibility(View.GONE);
            }

            //-----------------------------------------Performance Calculation --------------------------------------------------//

            try {
                TargetMasterDB targetMasterDB = new TargetMasterDB(context);
                // Looks up the target row for this distributor in the current month period; only
                // the first match is used.
                List<OEDataRow> targetData = targetMasterDB.selectRaw("partner_id = " + row.getInt("id") + " and period_id = " + monthPeriodId);

                // The bar appears only when the feature is on and the target is above 0, which
                // also keeps the division below from dividing by zero.
                if (distributorTargetEnabled && targetData.size() > 0 && targetData.get(0).hasField("target") && targetData.get(0).getInt("target") > 0 && targetData.get(0).hasField("achievement")) {

                    layoutPC.setVisibility(View.VISIBLE);

                    // Achievement as a percentage of the target; for example, 450 of 500 gives 90.
                    double achievement = (targetData.get(0).getDouble("achievement") / targetData.get(0).getDouble("target")) * 100;

                    tvAchievementText.setText(targetData.get(0).getInt("achievement") + "");
                    tvMonthlyTargetText.setText(targetData.get(0).getInt("target") + "");

                    progressPC.setProgress((float) achievement);
                    // The colour bands use strict comparisons: above 80 is green, above 50 up to
                    // 80 is yellow, and anything else is red. So 90 is green, exactly 80 is yellow
                    // and exactly 50 is red.
                    if (achievement > 80) {
                        progressPC.setProgressColor(context.getResources().getColor(R.color.colorGreen));
                        tvAchievementText.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    } else if (achievement > 50) {
                        progressPC.setProgressColor(context.getResources().getColor(R.color.colorYellow));
                        tvAchievementText.setTextColor(context.getResources().getColor(R.color.colorYellow));
                    } else {
                        progressPC.setProgressColor(context.getResources().getColor(R.color.colorRed));
                        tvAchievementText.setTextColor(context.getResources().getColor(R.color.colorRed));
                    }

                } else
                    layoutPC.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vPopulateList;
    }


    @Override
    public void OnChildItemClickedEvent(OEDataRow SelectedParentRecord) {

        // Only an active row with a positive id opens the action dialog; the code treats a
        // non-positive id as an unsynced record.
        if (SelectedParentRecord.hasField("active") && SelectedParentRecord.getBoolean("active")) {
            if (SelectedParentRecord.getInt("id") > 0)
                scope.main().startChildListFragment(new ConfigurableDistributorActionDialog(), SelectedParentRecord.getInt("id"), true);
            else
                BaseFragment.ShowAlertDialog(getActivity(), "Unsynced!", "Kindly Sync the before opening. . .");
        } else {
            BaseFragment.ShowAlertDialog(getActivity(), "Distributor Inactive", "Cannot Perform Operations on Inactive Item");

        }
    }

    @Override
    public void raiseSyncFinish(final Context context, Intent serviceIntent) {
        try {
            refreshSupplierList();
            expandableListAdapter.setData(mRecordsList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String setFragmentTitle() {
        return "Distributors";
    }


    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public BaseDetailFragment allowAddNew() {
        return null;
    }
}
