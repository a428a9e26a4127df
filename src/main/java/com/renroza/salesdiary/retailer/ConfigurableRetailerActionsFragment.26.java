package com.renroza.salesdiary.retailer;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.influencer.ParentChildRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.merchandise.MerchandiseDB;
import com.renroza.salesdiary.merchandise.MerchandiseMasterDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.salesmanasset.DemoAssetDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisService;
import com.renroza.salesdiary.target_master.TargetMasterDB;
import com.renroza.salesdiary.tasks.TasksDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retailer detail screen. It syncs one retailer with the server and lists its shelf photos and
 * tertiary orders. beatscheduleid starts at 0 unless assigned elsewhere.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {
    int retailer_id;
    int beatplanid, beatscheduleid = 0, territory_id;
    String starting_date, retailer_mid;
    String historyResult;

    Bundle mainbundle;
    HashMap<String, List<OEDataRow>> dataMap;
    private OEDataRow retailerRow;

    String currentTime;
    private TextView lastShelfTime;
    private ShelfAdapter mShelfAdapter;
    private TertiaryAdapter mTertiaryAdapter;
    boolean shelfCompleted;

    boolean analysisAvailable;

    /**
     * Runs the full sync for one retailer off the UI thread, with a progress dialog shown from
     * start to finish. The retailer is found by retailer_mid, and on success the screen is
     * reloaded from mainbundle.
     */
    public class DoRetailerSync extends AsyncTask<Integer, Integer, Integer> {

        ProgressDialog pd;
        Context context;
        OEDataRow retailerrow;
        Fragment thisfragment;

        public DoRetailerSync(Context context, OEDataRow retailerrow, Fragment fragment) {
            this.context = context;
            this.retailerrow = retailerrow;
            this.thisfragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created here rather than in the constructor, so it appears on the UI
            // thread just before the background work starts.
            pd = new ProgressDialog(context);
            pd.setTitle("Syncing");
            pd.setMessage("Syncing Retailer : " + retailerrow.getString("name"));
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {


                if (retailer_mid != null && !retailer_mid.equals("")) {

                    // The row is looked up by its local mid, because the server id may still be
                    // unknown before the first sync.
                    retailerRow = db(getActivity()).select(retailer_mid);
                    retailer_id = retailerRow.getInt("id");

                    RetailerService.PerformSingleRetailerSync(context, retailerRow.getInt("id"), false);

                    ODomain domain = new ODomain();
                    domain.add("id", "=", retailerRow.getInt("id"));
                    new RetailerDB(context).getOEInstance().PullFromServer(domain);
                    OutletChangeRequestDB.performSyncData(mContext, false);

                    int periodId = JcPeriodDB.getMonthPeriodId(mContext);
                    // dataMap holds the downloads for the current month period of this retailer.
                    dataMap = DownloadData(periodId, mContext, 0, 0, retailer_id);

                    // reload the retailer row after the sync
                    retailerRow = db(getActivity()).select(retailer_mid);
                    // Both the row and its server id are read again after the pull. Every later
                    // call keys on retailer_id, and the value read before the sync may be
                    // outdated.
                    retailer_id = retailerRow.getInt("id");

                    // Every per-retailer download below needs a positive server id. A zero or
                    // negative id skips all of them but still returns normally.
                    if (retailer_id > 0) {
                        // If any download in this block throws, the remaining steps are skipped.
                        // The task still returns retailer_id, so the screen reloads with whatever
                        // finished.
                        try {
                            if (analysisAvailable)
                                downloadAnalysisData(0, 0);

                            // This single-id list is reused by the beat order, retailer stock and
                            // merchandise calls below.
                            List<Object> partnerIds = new ArrayList<>();
                            partnerIds.add(retailer_id);

                            BeatOrdersService.SyncForRetailers(context, partnerIds);

                            ShelfAnalysisService.PerformSyncForPartner(getActivity(), retailerRow.getInt("id"));

                            List<Object> retailerIds = new ArrayList<>();
                            retailerIds.add(retailerRow.getInt("id"));
                            CustomerSupplierBalanceDB.GetOutstandingBalance(context, retailerIds);

                            AssetService.performAssetSync(context, false);

                            SaleSchemeService.performFullSync(context, territory_id, retailer_id);

                            if (ModulesConfig.IsInstalled("feature_retail_audit", getActivity())) {
                                RetailerAuditService.SyncAudits(mContext, retailer_id, territory_id);
                            }

                            if (ModulesConfig.IsInstalled("feature_retailer_stock", getActivity())) {
                                // Local stock entries are uploaded before the download, so the
                                // download does not come before unsent counts.
                                RetailerProductStockService.uploadRetailerStockS(context);
                                RetailerProductStockService.DownloadRetailerStockInBatch(context,
                                        partnerIds);
                            }

                            if (ModulesConfig.IsInstalled("module_merchandise", context)) {

                                // Merchandise master records are uploaded before this retailer's
                                // merchandise data is fetched.
                                MerchandiseMasterDB.performUpload(mContext);
                                MerchandiseDB.syncRetailerData(context, partnerIds);
                            }

                            if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext)) {
                                ODomain claimDomain = new ODomain();
                                claimDomain.add("outlet_id", "=", retailer_id);
                                new SaleClaimDB(mContext).getOEInstance().PullFromServer(claimDomain, true,
                                        new BaseSyncHandleCallBack() {
                                            @Override
                                            public boolean SyncHandleCallBack(OdooResult result) {
                                                try {
                                                    JSONArray array = result.getSyncRecordsJSONArray();
                                                    for (int i = 0; i < array.length(); i++) {
                                                        ODomain orderdomain = new ODomain();
                                                        orderdomain.add("claim_id", "=",
                                                                array.getJSONObject(i).getInt("id"));

                                                        new OrdersDB(mContext).getOEInstance().PullFromServer(orderdomain);
                                                        new OrderItemDB(mContext).getOEInstance().PullFromServer(orderdomain);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return true;
                                            }
                                        });
                            }

                            List<Object> retailerId = new ArrayList<>();
                            retailerId.add(retailer_id);
                            RetailerProductRecommendationDB.DownloadRetailerProductRecommendation(mContext, retailerId);
                            OrdersService.DownloadOrdersForRetailers(context, retailerId);

                            if (ModulesConfig.IsInstalled("feature_demo_asset", mContext)) {
                                DemoAssetDB.downloadDemoAsset(context);
                            }

                            if (ModulesConfig.IsInstalled("feature_retailer_tasks", mContext)) {
                                List<Object> ids = new ArrayList<>();
                                ids.add(retailer_id);
                                TasksDB.downloadTaskLines(mContext, ids, false);
                            }

                            // Territory products need both modules installed and a positive
                            // territory_id. The full product list is then downloaded after them.
                            if ((ModulesConfig.IsInstalled("role_promoter", context) && ModulesConfig.IsInstalled("module_territory_product", mContext)) && territory_id > 0) {
                                List<Object> objects = new ArrayList<>();
                                objects.add(territory_id);
                                TerritoryProductDB.DownloadTerritoryProducts(getActivity(), objects);
                                ProductsDB.DownloadProductsInBatch(getActivity());
                            }

                            // params2 is built here but is only sent later, with the
                            // updateBeatRetailer call.
                            JSONObject params2 = new JSONObject();
                            params2.put("retailer_id", retailer_id);

                            if (ModulesConfig.IsInstalled("feature_retailer_kyc", getActivity()) || ModulesConfig.IsInstalled("feature_retailer_profiling", getActivity()) || ModulesConfig.IsInstalled("module_asset_management", getActivity())) {
                                ProfilingService.PerformSyncData(getActivity(), false);
                            }

                            // The pricelist is fetched only when the reloaded row carries a
                            // pricelist_id field.
                            if (retailerRow.hasField("pricelist_id")) {
                                PricelistDB.DownloadSingleRetailerPricelist(context, retailer_id);
                            }

                            if (ModulesConfig.IsInstalled("feature_retailer_target", context)) {
                                int periodId1 = JcPeriodDB.getMonthPeriodId(context);
                                List<Object> retailerIDs = new ArrayList<>();
                                retailerIDs.add(retailer_id);
                                TargetMasterDB.downloadPartnerTarget(context, retailerIDs, periodId1);
                            }


                            OdooSyncResponse syncResponse1 = new OdooSyncResponse();

                            syncResponse1 = new AppScope(mContext).getServerInstance().
                                    callCustomMethod("beat.plan.retailers", "updateBeatRetailer",
                                            params2, null, null, null, syncResponse1);
                            historyResult = syncResponse1.get().result.getString("success");

                            // A null "success" value leaves the local beat plan retailer rows
                            // untouched.
                            if (historyResult == null) {
                                Toast.makeText(mContext, "Failed to sync Beat plan retailer.", Toast.LENGTH_SHORT).show();
                            } else if (historyResult.equalsIgnoreCase("success")) {

                                // Local beat plan retailer rows are pushed first, then this
                                // retailer's rows are pulled, so pending local rows reach the
                                // server before the pulled copy is stored.
                                BeatPlanRetailerDB plandb = new BeatPlanRetailerDB(mContext);
                                plandb.getOEInstance().PushToServer(plandb.SelectForUpload());

                                ODomain domain1 = new ODomain();
                                domain1.add("retailer_id", "=", retailer_id);
                                new BeatPlanRetailerDB(context).getOEInstance().PullFromServer(domain1, true);
                            }

                            new ParentChildRelDB(mContext).PerformFullSync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return retailer_id;
        }

        @Override
        protected void onPostExecute(Integer id) {
            try {
                if (id != 0) {
                    LoadData(mainbundle);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailActionDialog", e.getMessage());
            }
            pd.dismiss();
            super.onPostExecute(id);
        }
    }

    /**
     * Builds the shelf list for this retailer from local gallery rows linked to activities of
     * action type 'Shelf'. It also sets the last-shelf label and shelfCompleted.
     */
    public class LoadShelf extends AsyncTask<String, Void, Cursor> {

        Context context;
        List<OEDataRow> itemlist;

        public LoadShelf(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<OEDataRow>();
        }

        @Override
        protected Cursor doInBackground(String... params) {

            // date(create_date) yields text such as 2024-03-05, and it is compared as a string.
            // starting_date must use the same yyyy-mm-dd form for the >= test to order correctly.
            // Rows are newest first.
            String query = "select bo.device_time, rpg.id, rpg.datas, rpg.name, rpg.create_date, rpg.store_fname, rpg.activity_id, rpg.visibility, rpg.after_datas, rpg.after_store_fname, rpg.after_visibility, bo.type_id, bo.mid as shelf_mid from res_partner_gallery as rpg inner join beat_orders as bo on bo.id = rpg.activity_id left join beat_activity_type as bat on bat.id = bo.type_id where rpg.partner_id = "
                    + retailer_id
                    + " AND date(rpg.create_date) >= '"
                    + starting_date
                    + "' and bat.action_type = 'Shelf' order by rpg.create_date desc";
            try {

                ShelfAnalysisDB shelfanalysis = new ShelfAnalysisDB(context);
                Cursor res = shelfanalysis.RawQuery(query);

                // The "add" placeholder is always at index 0, so real shelf rows start at index 1.
                // A "viewAll" placeholder is appended after them.
                OEDataRow newRow = new OEDataRow();
                newRow.put("type", "add");
                itemlist.add(newRow);

                List<OEColumn> cols = new ArrayList<OEColumn>();
                // Each column name matches a column or alias in the select, e.g. shelf_mid for
                // bo.mid. Renaming one side alone breaks the read for that field.
                cols.add(new OEColumn("device_time",
                        "Activity Date",
                        BaseFields.datetime()));
                cols.add(new OEColumn("id",
                        "id",
                        BaseFields.integer()));
                cols.add(new OEColumn("datas",
                        "datas",
                        BaseFields.blob()));
                cols.add(new OEColumn("name", "name",
                        BaseFields.varchar(50)));
                cols.add(new OEColumn("create_date", "create_date",
                        BaseFields.datetime()));
                cols.add(new OEColumn("store_fname", "store_fname",
                        BaseFields.varchar(75)));
                cols.add(new OEColumn("activity_id", "activity_id",
                        BaseFields.integer()));
                cols.add(new OEColumn("visibility",
                        "visibility",
                        BaseFields
                                .varchar(50)));
                cols.add(new OEColumn("after_datas", "after_datas",
                        BaseFields.blob()));
                cols.add(new OEColumn("after_store_fname", "after_store_fname",
                        BaseFields.varchar(75)));
                cols.add(new OEColumn("after_visibility", "after_visibility",
                        BaseFields.varchar(50)));
                cols.add(new OEColumn("type_id", "type_id",
                        BaseFields.integer()));
                cols.add(new OEColumn("shelf_mid", "mid",
                        BaseFields.varchar(50)));

                if (res.getCount() > 0) {
                    if (res.moveToFirst()) {

                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn col : cols) {
                                row.put(col.getName(), new BeatOrdersDB(context)
                                        .createRowData(col, res));
                            }
                            itemlist.add(row);

                        } while (res.moveToNext());

                    }
                }

                newRow = new OEDataRow();
                newRow.put("type", "viewAll");
                itemlist.add(newRow);

                res.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cursor is closed above, so null is returned. onPostExecute reads the filled
            // itemlist instead of its argument.
            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            try {

                mShelfAdapter.setData(getActivity(), itemlist,
                        retailer_id, 0, beatplanid, beatscheduleid, territory_id, "retailer");

                if (itemlist.size() > 1) {
                    // When shelf rows exist, index 1 is the newest one: index 0 is the "add"
                    // placeholder and the query sorts newest first.
                    lastShelfTime.setText(OEDate.getInterval(itemlist.get(1)
                            .getLocalDateTime("device_time"))
                            + " ago");

                    long finish = timeBetween(currentTime, itemlist.get(1)
                            .getLocalDateTime("device_time"));
                    // A gap of 23 marks the shelf as completed, while 24 or more clears it. The
                    // unit is whatever timeBetween returns.
                    if (finish >= 24L) {
                        shelfCompleted = false;
                    } else {
                        shelfCompleted = true;
                    }
                } else {
                    // The last-shelf label is hidden rather than set to empty text.
                    lastShelfTime.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Shelf", e.getMessage());
            }

        }

    }

    /**
     * Builds the tertiary order list for this retailer from the local tertiary_order table, with
     * the sync and error state of each order and its activity.
     */
    public class LoadTertiary extends AsyncTask<String, Void, Cursor> {

        Context context;
        List<OEDataRow> itemlist;

        public LoadTertiary(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<OEDataRow>();
        }

        @Override
        protected Cursor doInBackground(String... params) {

            String query = "";

            try {

                // The left join keeps orders that have no beat activity. Their activity_id,
                // device_time and activity status columns then come back null. Orders are listed
                // by date_order, newest first.
                query = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, bo.type_id as type_id, so.mid as mid, so.sync_status as sync_status, so.error_status as error\n" +
                        "                        , bo.sync_status as activity_sync_status, bo.error_status as activity_error from tertiary_order so left join beat_orders bo ON bo.id = so.activity_id\n" +
                        " where so.partner_id = " + retailer_id + " order by so.date_order desc";
                TertiaryOrdersDB activityDB = new TertiaryOrdersDB(context);
                Cursor res = activityDB.RawQuery(query);

                List<OEColumn> cols = new ArrayList<OEColumn>();

                // Each name here must match an alias in the select above. For example, error reads
                // so.error_status and activity_error reads bo.error_status.
                cols.add(new OEColumn("order_id",
                        "Order id",
                        BaseFields.integer()));
                cols.add(new OEColumn("device_time",
                        "Date",
                        BaseFields.datetime()));
                cols.add(new OEColumn("amount_total",
                        "Total Order Amount",
                        BaseFields.numeric()));

                cols.add(new OEColumn("mid", "order mid",
                        BaseFields.varchar(50)));
                cols.add(new OEColumn("sync_status", "Sync Status",
                        BaseFields.integer()));
                cols.add(new OEColumn("error", "Error",
                        BaseFields.text()));
                cols.add(new OEColumn("activity_error", "Activity Error",
                        BaseFields.text()));
                cols.add(new OEColumn("activity_sync_status", "Activity Sync Status",
                        BaseFields.integer()));
                cols.add(new OEColumn("activity_id", "Activity id",
                        BaseFields.integer()));
                // An empty row is placed at index 0 ahead of the order rows, and the adapter
                // receives it as the first item.
                itemlist.add(new OEDataRow());

                if (res.getCount() > 0) {
                    if (res.moveToFirst()) {

                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn col : cols) {
                                row.put(col.getName(), new BeatOrdersDB(context)
                                        .createRowData(col, res));
                            }
                            itemlist.add(row);

                        } while (res.moveToNext());

                    }
                }

                res.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            try {
                mTertiaryAdapter.setData(getActivity(), itemlist, retailer_id, 0, beatplanid,
                        beatscheduleid, territory_id, "retailer");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Shelf", e.getMessage());
            }

        }


    }

}
