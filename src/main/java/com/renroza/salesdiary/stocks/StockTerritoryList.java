/*
 * Lists distributor and territory pairs for stock work. The rows come from
 * ResTerritoryDB.selectDistinctDistributorsDetails and are rebuilt by RefreshPage after a manual
 * sync or a sync-finish event. onCreateView fills mRecordsList before the base list view is
 * created, adds a Sync menu button and sends back presses to the home fragment. Each row shows
 * stock figures and, when the audit module is installed, the status of the latest audit. Its
 * buttons open StartAudit, QuickStockUpdateList or TerritoryProductStockList with territory_id,
 * distributor_id and name in a Bundle. ModulesConfig flags decide which buttons and sections are
 * visible.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.audit.StartAudit;
import com.renroza.salesdiary.base.BaseO2MListFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manageterritory.TerritoryService;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class StockTerritoryList  extends BaseO2MListFragment {
    public static final BaseLogger aLog = BaseLogger.getLogger(StockTerritoryList.class);
    /**
     * Holds the fragment arguments, read each time onCreateView runs.
     */
    Bundle bundle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scope.main().setTitle(setFragmentTitle());
        // Filled before super.onCreateView runs; RefreshPage later replaces it with a fresh query
        // of the same source.
        mRecordsList = selectDistinctDistributors();
        bundle = getArguments();
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The callback first unregisters itself with setOnBackPressed(null, null) and then opens
        // home, so later back presses are no longer routed to this fragment.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().setOnBackPressed(null,null);
                scope.main().startHomeFragment();
            }
        }, requireActivity());
        return v;
    }

    /**
     * Builds the fragment menu with a single Sync entry. Tapping it asks for confirmation, and on
     * Sync it runs territory, product and audit downloads off the UI path, then reloads the list.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {

                BaseFragment.ShowCustomAlertDialog(getActivity(),
                        "Stock Sync",
                        "Sync may take over 10 mins depending on assigned territories, are you sure you want to proceed?",
                        true,
                        "Sync",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The first Callable holds the three sync steps in order. The
                                // second calls RefreshPage so the rows reflect the new territory,
                                // product and audit data; both return null.
                                BaseFragment.PerformAsyncTask(getActivity(), "Syncing  Distributor Stocks . . .", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // step 1 : Update Territories
                                        TerritoryService.DownloadBeatTerritories(getActivity());
                                        // Super stockist territories are fetched only when that
                                        // feature module is installed; beat territories are always
                                        // fetched.
                                        if (ModulesConfig.IsInstalled("feature_fetch_super_stockist", mContext)) {
                                            TerritoryService.DownloadSuperStockistTerritories(getActivity());
                                        }
                                        // step 2: Full Products Sync
                                        ProductsDB.PerformFullSync(getActivity(), true);

                                        // step 3: Audit Sync
                                        if (ModulesConfig.IsInstalled("module_distributor_audit", getActivity())) {
                                            AuditDB.performAuditSync(mContext);
                                        }
                                        return null;
                                    }
                                }, new Callable<String>() {

                                    @Override
                                    public String call() {
                                        RefreshPage();
                                        return null;
                                    }
                                });
                            }
                        },
                        "Cancel",
                        null);
                // Runs as soon as the dialog is shown, so the menu closes whatever the user then
                // chooses.
                closeMenuFragment();
            }
        });

    }

    /**
     * Returns an empty list instead of null when the query throws, so RefreshPage and the adapter
     * always get a usable list.
     */
    private List<OEDataRow> selectDistinctDistributors() {
        List<OEDataRow> records = new ArrayList<>();
        try {
            ResTerritoryDB resTerritoryS = new ResTerritoryDB(mContext);
            records = resTerritoryS.selectDistinctDistributorsDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }
    @Override
    public LinearLayout CreateListItemView(final Context context, final OEDataRow row, View convertView) {
        LinearLayout rowView = null;
        try {
            View vi = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.stock_distributor_listitem, null);
            }
            rowView = (LinearLayout) vi;
            TextView title = (TextView) vi.findViewById(R.id.distributor_stockcard_title);
            TextView updatedTime = (TextView) vi.findViewById(R.id.distributor_stockcard_updated_time);
            LinearLayout distributorLayout = (LinearLayout) vi.findViewById(R.id.distributor_stockcard_distributor_layout);
            TextView distributor = (TextView) vi.findViewById(R.id.distributor_stockcard_distributor_name);
            TextView territory = (TextView) vi.findViewById(R.id.distributor_stockcard_territory_name);
            TextView stock_qty = (TextView) vi.findViewById(R.id.distributor_stockcard_stock_qty);
            TextView stock_value = (TextView) vi.findViewById(R.id.distributor_stockcard_stock_value);
            TextView out_of_stock = (TextView) vi.findViewById(R.id.distributor_stockcard_out_of_stock);
            TextView Status = (TextView) vi.findViewById(R.id.tvAuditStatus);
            TextView startAudit = (TextView) vi.findViewById(R.id.startAuditTxv);
            // The tag keeps the layout's original button label. A recycled view may still show
            // "Continue Audit", so the label is reset from the tag before this row's audit state
            // is checked.
            if (startAudit.getTag() == null) {
                startAudit.setTag(startAudit.getText());
            }
            startAudit.setText((CharSequence) startAudit.getTag());
            LinearLayout updateStock = (LinearLayout) vi.findViewById(R.id.distributor_stockcard_update_stock);
            final LinearLayout showStock = (LinearLayout) vi.findViewById(R.id.distributor_stockcard_view_stock);
            final LinearLayout manageStock = (LinearLayout) vi.findViewById(R.id.distributor_stockcard_manage_stock);
            final LinearLayout quickStockUpdate = (LinearLayout) vi.findViewById(R.id.stockcard_quick_update);
            LinearLayout auditStockLayout = (LinearLayout) vi.findViewById(R.id.btn_start_audit_layout);
            LinearLayout audit = (LinearLayout) vi.findViewById(R.id.distributor_audit);
            LinearLayout out_of_stock_lyt = vi.findViewById(R.id.out_of_stock_lyt);
            if (ModulesConfig.IsInstalled("module_distributor_audit", getActivity())) {
                AuditDB type = new AuditDB(context);
                // Ordered by start_date descending, so index 0 is the most recent audit for this
                // distributor and territory. The list is final so the click listener below can
                // reuse it.
                final List<OEDataRow> records = type.selectRaw("partner_id = " + row.getInt("distributor_id") +" and territory_id = " + row.getInt("territory_id"), "order by start_date desc");
                if(records.size() >0){
                    Status.setVisibility(View.VISIBLE);
                    // Status is compared in lower case. Started or draft shows IN PROGRESS and
                    // relabels the button "Continue Audit". Completed shows PENDING, approved
                    // shows APPROVED and closed shows CLOSED. Any other value also shows IN
                    // PROGRESS but keeps the original button label.
                    if(records.get(0).getString("status").toLowerCase().equals("started") || records.get(0).getString("status").toLowerCase().equals("draft")){
                        Status.setText("IN PROGRESS");
                        Status.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        startAudit.setText("Continue Audit");
                    }else if(records.get(0).getString("status").toLowerCase().equals("completed")){
                        Status.setText("PENDING");
                        Status.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_primary));
                    }else if(records.get(0).getString("status").toLowerCase().equals("approved")){
                        Status.setText("APPROVED");
                        Status.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                    }else if(records.get(0).getString("status").toLowerCase().equals("closed")){
                        Status.setText("CLOSED");
                        Status.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_red));
                    }else{
                        Status.setText("IN PROGRESS");
                        Status.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    }

                }else{
                    Status.setVisibility(View.GONE);
                }

                // This check sits inside the audit-module branch, so the out-of-stock section is
                // only toggled when that module is installed.
                if(!ModulesConfig.IsInstalled("feature_live_stock",mContext)){
                    out_of_stock_lyt.setVisibility(View.GONE);
                }else{
                    out_of_stock_lyt.setVisibility(View.VISIBLE);
                }

                audit.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        try {
                            // Finds audits for this distributor and territory whose start_date
                            // falls on today's local day, comparing strftime('%Y-%m-%d',
                            // start_date) with OEDate.getLocalDay().
                            List<OEDataRow> todayAudits = new AuditDB(context).selectRaw("strftime('%Y-%m-%d',start_date) = '" + OEDate.getLocalDay() + "' and partner_id = " + row.getInt("distributor_id") + " and territory_id = " + row.getInt("territory_id"), "order by start_date desc");
                            // Only the newest audit of today is checked. If it is completed,
                            // approved or closed, a new audit is refused; a started or draft one
                            // passes so it can be resumed.
                            if (todayAudits.size() > 0 && (todayAudits.get(0).getString("status").toLowerCase().equals("completed") || todayAudits.get(0).getString("status").toLowerCase().equals("approved") || todayAudits.get(0).getString("status").toLowerCase().equals("closed"))) {
                                BaseFragment.ShowAlertDialog(context, "Warning", "Cannot Perform Multiple audits for same day");
                                return;
                            }
                            Bundle bundle = new Bundle();
                            // resume the latest audit if it is still open
                            if(records.size() > 0 && (records.get(0).getString("status").equalsIgnoreCase("started") || records.get(0).getString("status").equalsIgnoreCase("draft"))){
                                bundle.putString("mid", records.get(0).getString("mid"));
                            }
                            bundle.putInt("territory_id", row.getInt("territory_id"));
                            bundle.putInt("distributor_id", row.getInt("distributor_id"));
                            bundle.putString("name", row.getString("distributor_name"));
                        scope.main().startChildFragment(new StartAudit(), bundle, true);

                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "Error Opening Stocks", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else{
                audit.setVisibility(View.GONE);
                Status.setVisibility(View.GONE);
            }
            // These visibilities are set the same way for every row: title, update and view-stock
            // are hidden, and the distributor block and manage-stock are shown.
            title.setVisibility(View.GONE);
            distributorLayout.setVisibility(View.VISIBLE);
            updateStock.setVisibility(View.GONE);
            showStock.setVisibility(View.GONE);
            manageStock.setVisibility(View.VISIBLE);
            // The quick update button is visible only when the feature_quick_stock_update module
            // is installed; its listener below is attached either way.
            if (ModulesConfig.IsInstalled("feature_quick_stock_update", getActivity())) {
                quickStockUpdate.setVisibility(View.VISIBLE);
            }else{
                quickStockUpdate.setVisibility(View.GONE);
            }

            quickStockUpdate.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("territory_id", row.getInt("territory_id"));
                        bundle.putInt("distributor_id", row.getInt("distributor_id"));
                        bundle.putString("name", row.getString("distributor_name"));
                        scope.main().startChildFragment(new QuickStockUpdateList(), bundle, true);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Error Opening Stocks", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Manage stock opens TerritoryProductStockList with the same three arguments as the
            // quick update and audit buttons.
            manageStock.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("territory_id", row.getInt("territory_id"));
                        bundle.putInt("distributor_id", row.getInt("distributor_id"));
                        bundle.putString("name", row.getString("distributor_name"));
                        scope.main().startChildFragment(new TerritoryProductStockList(), bundle, true);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Error Opening Stocks", Toast.LENGTH_SHORT).show();
                    }
                }
            });


            // A present last_updated is shown as an interval, "Last Updated : <interval> ago". If
            // parsing fails it shows "Last Updated : N/A", and a row without the field shows "Not
            // Updated".
            if (row.hasField("last_updated")) {
                try {
                    updatedTime.setText("Last Updated : " + OEDate.getInterval(row.getLocalDateTime("last_updated")) + " ago");

                } catch (Exception e) {
                    e.printStackTrace();
                    updatedTime.setText("Last Updated : N/A");
                }
            } else {
                updatedTime.setText("Not Updated");
            }
            // Each missing field falls back to a placeholder text instead of leaving the recycled
            // view's old value.
            if (row.hasField("distributor_name")) {
                distributor.setText(row.getString("distributor_name"));
            } else {
                distributor.setText("Distributor : N/A");
            }
            if (row.hasField("territory_name")) {
                territory.setText(row.getString("territory_name"));
            } else {
                territory.setText("Territory : N/A");
            }
            if (row.hasField("total_stock")) {
                stock_qty.setText(row.getString("total_stock"));
            } else {
                stock_qty.setText("N/A");
            }
            if (row.hasField("out_of_stock")) {
                out_of_stock.setText(row.getString("out_of_stock"));
            } else {
                out_of_stock.setText("N/A");
            }
            if (row.hasField("stock_value")) {
                // The stock value is rounded with MathHelper.round to two places before display.
                stock_value.setText(MathHelper.round(row.getDouble("stock_value").doubleValue(), 2).toString());
            } else {
                stock_value.setText("N/A");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ResTerritoryDB(context);
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }




    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        RefreshPage();
    }
    /**
     * Re-queries the rows, hands them to listAdapter and notifies it. listAdapter must already
     * exist, so this only works once the view has been created.
     */
    private void RefreshPage() {
        mRecordsList = selectDistinctDistributors();
        listAdapter.setData(mRecordsList);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public String setFragmentTitle() {
        return "Territory Stock";
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

}
