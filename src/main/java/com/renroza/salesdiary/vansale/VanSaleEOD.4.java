package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.TextView;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class VanSaleEOD extends BaseFragment {

    Context context;

    CheckBox return_stock_to_dc;
    boolean feature_return_stock_to_dc;

    int vansale_id;
    private String vansaleScheduleDate;

    OEDataRow vansaleRow;
    private int userid;

    TextView tvCreditCardAmount;
    TextView tvDebitCardAmount;
    TextView tvNetBankingAmount;
    TextView tvTotalOutstandingAmount;
    TextView tvTotalReconcileAmt;

    TextView txvUpiAmt;

    TextView txvOldPaymentAmtCash;
    TextView txvOldPaymentUpiAmt;
    TextView txvOldPaymentChequeAmt;

    TextView tvoldNetBankingAmount;
    TextView tvoldDebitCardAmount;
    TextView tvoldCreditCardAmount;

    /**
     * Success flag shared between the background step and its completion callback.
     */
    boolean downloadDataBeforeEod;

    /**
     * When true, EoD first returns the leftover van stock to the supplier as a delivered primary
     * order.
     */
    boolean returnPendingStock = false;

    List<OEDataRow> scheduleList;
    List<OEDataRow> products_list;

    ComboCartObject cartobj;
    private Integer supplier_territory_id;
    public JSONArray  stock_json;

    int supplier_id;

    String serverStartTime ;
    String serverEndTime ;

    /**
     * Runs the pre-EoD sync in the background, then checks mandatory fields and finishes the van
     * sale on the UI callback. With markEod false it only syncs and reloads. Every failed step
     * clears downloadDataBeforeEod and returns early. The callback reads that flag to choose
     * between finishing and offering a resync.
     */
    private void syncBeforeEod(final boolean markEod, final String comment, final JSONObject asset_config_json) {

        // Cleared before the background task starts, so a retry never reuses a success from an
        // earlier run.
        downloadDataBeforeEod = false;

        try {
            LocationTracker.getInstance().CheckLocationUpdateStatus();
        } catch (Exception e) {e.printStackTrace();}

        if (markEod) {
            // Outlets are checked out before syncing, so those checkouts are part of what gets
            // uploaded.
            new AppScope(context).main().checkoutAllOutlets("Check out on EOD Marking");
        }

        // One trace per attempt. It is stopped at the end of the completion callback on both the
        // success and failure paths.
        final Trace myTrace = FirebasePerformance.getInstance().newTrace("VansaleEoDSync");
        myTrace.putAttribute("ckey", OEUser.current(context).getCompanyKey());
        myTrace.start();

        PerformAsyncTask(context, "Syncing updates", new Callable<String>() {
            @Override
            public String call() throws Exception {

                // Set true only once the background step starts. Any early return below sets it
                // back to false, so the callback sees true only when every required step got
                // through.
                downloadDataBeforeEod = true;
                // Orders with activity_id < 0 are re-queried after the upload. Any that remain
                // count as a failed upload and stop the sync.
                List<OEDataRow> ordel_list = new OrdersDB(context).selectRaw("activity_id < 0 ");
                List<OEDataRow> primaryorder_list = new PrimaryOrdersDB(context).selectRaw("activity_id < 0 ");

                if(ordel_list.size() > 0 || primaryorder_list.size() > 0){
                    BeatOrdersService.PerformUpload(context);
                    ordel_list = new OrdersDB(context).selectRaw("activity_id < 0 ");
                    primaryorder_list = new PrimaryOrdersDB(context).selectRaw("activity_id < 0 ");
                    if(ordel_list.size() > 0 || primaryorder_list.size() > 0){
                        downloadDataBeforeEod = false;
                        return null;
                    }
                }

                boolean updateSalesTargetstatus = true;
                if (ModulesConfig.IsInstalled("feature_update_achievements_before_eod", context)) {

                    BeatScheduleDB scheduleDB = new BeatScheduleDB(context);

                    // schedule_date is compared as a 'YYYY-MM-DD' string, so vansaleScheduleDate
                    // must be in that form.
                    List<OEDataRow> schedule_list = new BeatScheduleDB(context).select
                            (" salesman_id = ? and schedule_active = 'true'  and  strftime('%Y-%m-%d',schedule_date) = ? ",
                                    new String[]{OEUser.current(context).getUserId() + "", vansaleScheduleDate});

                    List<Integer> vlist = new ArrayList<>();

                    // With no active schedule for the day, neither server call is made and
                    // updateSalesTargetstatus stays true.
                    if (schedule_list.size() > 0) {

                        for (OEDataRow row : schedule_list) {
                            vlist.add(row.getInt("id"));

                            OdooSyncResponse response1 = new OdooSyncResponse();
                            JSONObject jKwargs2 = new JSONObject();
                            jKwargs2.put("beat_plan_id", row.getM2ORecord("beat_plan_id").getID());

                            // The result of this per-plan call does not affect
                            // updateSalesTargetstatus. Only updateDailyGoal below decides it.
                            response1 = scheduleDB.callMethod("updateScheduleDependencies", jKwargs2, response1);
                            if (response1.get().error != null) {

                            } else {
                                if (response1.get().result.has("success")) {

                                }
                            }
                        }

                        OdooSyncResponse response1 = new OdooSyncResponse();
                        JSONObject jKwargs2 = new JSONObject();
                        jKwargs2.put("schedule_ids", vlist);

                        // Counts as failed on a server error or a result without "success".
                        response1 = scheduleDB.callMethod("updateDailyGoal", jKwargs2, response1);
                        if (response1.get().error != null) {
                            updateSalesTargetstatus = false;
                        } else {
                            if (response1.get().result.has("success")) {
                            } else updateSalesTargetstatus = false;
                        }
                        // Retailer upload runs only when schedules were found.
                        RetailerService.PerformUpload(context);
                    }
                }

                // Starts false, so the strict distance check below fails every sync unless
                // feature_fetch_distance_travelled is also installed.
                boolean fetchDistancestatus = false;
                if (ModulesConfig.IsInstalled("feature_fetch_distance_travelled", context)) {

                    try{
                        // The same config_json is written to every schedule in scheduleList and
                        // every track row in the window. Rows are marked UN_SYNCED so they go up
                        // in a later upload.
                        JSONObject config_json = EODSummary.getDistanceWithWayPoints(context, userid,serverStartTime,serverEndTime);
                        OEValues values = new OEValues();
                        values.put("config_json", config_json);

                        if (scheduleList.size() > 0){
                            for (OEDataRow row : scheduleList){
                                new BeatScheduleDB(getActivity()).update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                            }
                        }

                        SalesOfficerTrackDB salesOfficerTrackDB = new SalesOfficerTrackDB(context);
                        // Bounds are inclusive and compared as 'YYYY-MM-DD HH:MM:SS' strings.
                        // serverStartTime and serverEndTime must use that exact format for the
                        // comparison to order correctly.
                        List<OEDataRow> trackData = new SalesOfficerTrackDB(mContext).select(" salesofficer_id = ?" +
                                " and strftime('%Y-%m-%d %H:%M:%S',start_date)  >= ?" +
                                " and strftime('%Y-%m-%d %H:%M:%S',start_date)  <= ?",
                                new String[]{userid + "", serverStartTime, serverEndTime});

                        for (OEDataRow trackObj : trackData){
                            salesOfficerTrackDB.update(values,trackObj.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                        }
                        fetchDistancestatus = true;
                    }catch (Exception e){
                        e.printStackTrace();
                        fetchDistancestatus = false;
                    }
                }

                // The strict flags turn the two soft steps above into hard failures. They are
                // checked only after both steps have run, so distance data is already written even
                // when the goal update failed.
                if (ModulesConfig.IsInstalled("feature_strict_update_achievements_before_eod", context)) {
                    if (!updateSalesTargetstatus) {
                        downloadDataBeforeEod = false;
                        return null;
                    }
                }

                if (ModulesConfig.IsInstalled("feature_strict_fetch_distance_travelled", context)) {
                    if (!fetchDistancestatus) {
                        downloadDataBeforeEod = false;
                        return null;
                    }
                }

                boolean download_old_payment = true;

                if (ModulesConfig.IsInstalled("feature_download_old_payment", context)) {
                    // Old payments are fetched from serverStartTime onward. A failed download
                    // aborts the sync.
                    download_old_payment = SaleOrderPaymentDB.downloadOldPayments(context,serverStartTime);
                    if (!download_old_payment){
                        downloadDataBeforeEod = false;
                        return null;
                    }
                }

                List<Object> vansale_ids = new ArrayList<>();
                vansale_ids.add(vansale_id);
                // Failure here always aborts, whichever features are installed.
                boolean VansaleSyncStatus = VanSaleDB.performVansalesSync(context, vansale_ids);

                if (!VansaleSyncStatus) {
                    downloadDataBeforeEod = false;
                    return null;
                }

                // Outstanding balances are refreshed for the retailers of each schedule's beat
                // plan. Schedules without a beat plan are skipped, and the result does not affect
                // the flag.
                for (OEDataRow row : scheduleList) {
                    if (row.getM2ORecord("beat_plan_id").getValue() != null) {
                        List<OEDataRow> beatplanretailerlist = new BeatPlanRetailerDB(context).select("beat_plan_id = ?", new String[]{row.getM2ORecord("beat_plan_id").getID() + ""});
                        List<Object> beatPlanRetailer_ids = new ArrayList<>();
                        for (OEDataRow row1 : beatplanretailerlist)
                            beatPlanRetailer_ids.add(row1.getM2ORecord("retailer_id").getID());
                        CustomerSupplierBalanceDB.GetOutstandingBalance(context, beatPlanRetailer_ids);
                    }
                }

                // Expense sync result is ignored.
                SaleExpenseService.performSyncData(context, false);

                try {
                    // Team leads and companies with feature_too_many_products skip the territory
                    // product download. An exception here fails the whole sync.
                    if (new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                    } else if (!ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                        TerritoryProductDB.DownloadTerritoryProducts(context, new ResTerritoryDB(context).getMyTerritoryIDs());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadDataBeforeEod = false;
                    return null;
                }

                // EoD-only work needs every earlier step to have passed, no unsynced van sale data
                // left, and an actual EoD request.
                if (downloadDataBeforeEod && !VanSaleDB.unsynceddata(context) && markEod) {

                    if (returnPendingStock){

                        try {

                            // Return the remaining van stock to the supplier as a delivered primary order
                            DistributorDB supplierDB = new DistributorDB(context);
                            // The supplier is the distributor row whose id equals the partner of
                            // the van sale's user.
                            int supplierPartnerId = vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID();
                            OEDataRow supplier = supplierDB.select(supplierPartnerId);

                            List<Integer> territory_ids = EODSummary.getSupplierTerritory(context, supplier.getInt("id"));
                            int dummy_retailer_id = 0;

                            // With no supplier territory the return order cannot be placed, so the
                            // sync fails.
                            if (territory_ids.size() <= 0){
                                downloadDataBeforeEod = false;
                                return null;
                            }
                            // Only the first supplier territory is used.
                            int territoryId = territory_ids.get(0);

                            int scheduleID = 0;
                            // Schedule and retailer ids are 0 and the type is "P". The cart is
                            // confirmed as a delivered primary order dated with the van sale's
                            // schedule_date.
                            cartobj = ComboCartObject.Initialize(getActivity(), supplier, scheduleID, dummy_retailer_id, vansaleRow.getString("mid"), territoryId, supplier_id, 0, null, false, "P");
                            cartobj.supplier_territory_id = supplier_territory_id;
                            cartobj.comments = "delivery";
                            cartobj.MarkDelivered = true;
                            cartobj.bundle = new Bundle();
                            cartobj.type = "P";
                            cartobj.bundle.putString("primarysale_date", vansaleRow.getString("schedule_date"));

                            // Must run before ConfirmOrder so the cart is built for this supplier
                            // and territory.
                            ConstructTerritoryProducts(supplier, territoryId,false);

                            cartobj.ConfirmOrder();

                        // Checked by id < 0, unlike the activity_id check on orders at the start.
                        // This includes the primary order just confirmed for the returned stock.
                        if (ModulesConfig.IsInstalled("feature_eod_return", mContext)) {

                        List<OEDataRow> primaryorder_list = new PrimaryOrdersDB(context).selectRaw("id < 0 ");
                        if (primaryorder_list.size() > 0) {
                            PrimaryOrdersService.UploadOrders(context);
                            primaryorder_list = new PrimaryOrdersDB(context).selectRaw("id < 0 ");
                            if (primaryorder_list.size() > 0) {
                                downloadDataBeforeEod = false;
                                return null;
                            }
                        }

                        try {
                            // Pending local stock rows (id < 0) trigger a fresh territory product
                            // download. The same team lead and too-many-products exclusions apply
                            // as above.
                            List<OEDataRow> pendingProductStockList = new TerritoryProductStockDB(context).selectRaw("id < 0 ");

                            if (pendingProductStockList.size() > 0) {
                                if (new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                                } else if (!ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                                    TerritoryProductDB.DownloadTerritoryProducts(context, new ResTerritoryDB(context).getMyTerritoryIDs());
                                }
                            }
                        } catch (Exception e) {
                            downloadDataBeforeEod = false;
                            e.printStackTrace();
                            return null;
                        }
                    }

                        } catch (Exception e) {
                            e.printStackTrace();
                            aLog.error(e);
                            downloadDataBeforeEod = false;
                        }
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {


                Log.d("sync before eod compl", Calendar.getInstance().getTime().toString());
                myTrace.putAttribute("download", String.valueOf(downloadDataBeforeEod));
                myTrace.putAttribute("hasMarkEoD", String.valueOf(markEod));

                // Reloaded on every outcome, so the screen reflects whatever the sync managed to
                // fetch.
                LoadData();
                // Re-checked after LoadData, so data that became unsynced in the meantime still
                // blocks marking EoD.
                if (downloadDataBeforeEod && !VanSaleDB.unsynceddata(context)) {
                    if (markEod) {

                        // Refreshed before checkMandatories so the checks see the products just
                        // downloaded.
                        products_list = selectTerritoryProductInSequence(true);

                        String eodAlertMsg = checkMandatories();

                        // An empty message means every mandatory check passed.
                        if (eodAlertMsg.equalsIgnoreCase("")) {

                            // When asset_config_json is given, that same object receives the
                            // payment keys below. A Resync passes it back with those keys already
                            // set.
                            JSONObject config_json = asset_config_json;

                            if (asset_config_json == null){
                                config_json = new JSONObject();
                            }

                            // Each amount is added only when its text is non-empty, not "0" and
                            // parses above zero. For example, "0.00" passes the text checks but
                            // parses to 0.0 and is skipped, while "150.50" is stored as the string
                            // "150.50". Text that is not a plain number makes Double.parseDouble
                            // throw.
                            if(!txvOldPaymentAmtCash.getText().toString().equalsIgnoreCase("")&&
                                    !txvOldPaymentAmtCash.getText().toString().equalsIgnoreCase("0") && 
                                    Double.parseDouble(txvOldPaymentAmtCash.getText().toString())>0.0) {
                                config_json.put("old_payment_cash", txvOldPaymentAmtCash.getText().toString());
                            }

                            if(!txvOldPaymentUpiAmt.getText().toString().equalsIgnoreCase("")&&
                                    !txvOldPaymentUpiAmt.getText().toString().equalsIgnoreCase("0") &&
                                    Double.parseDouble(txvOldPaymentUpiAmt.getText().toString())>0.0){
                                config_json.put("old_payment_upi", txvOldPaymentUpiAmt.getText().toString());
                            }

                            if(!txvOldPaymentChequeAmt.getText().toString().equalsIgnoreCase("") &&
                                    !txvOldPaymentChequeAmt.getText().toString().equalsIgnoreCase("0") &&
                                    Double.parseDouble(txvOldPaymentChequeAmt.getText().toString())>0.0){
                                config_json.put("old_payment_cheque", txvOldPaymentChequeAmt.getText().toString());
                            }

                            if(!tvoldNetBankingAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvoldNetBankingAmount.getText().toString().equalsIgnoreCase("0") &&
                                    Double.parseDouble(tvoldNetBankingAmount.getText().toString())>0.0){
                                config_json.put("old_payment_net_banking", tvoldNetBankingAmount.getText().toString());
                            }

                            if(!tvoldDebitCardAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvoldDebitCardAmount.getText().toString().equalsIgnoreCase("0") &&
                                    Double.parseDouble(tvoldDebitCardAmount.getText().toString())>0.0){
                                config_json.put("old_payment_debit_card", tvoldDebitCardAmount.getText().toString());
                            }

                            if(!tvoldCreditCardAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvoldCreditCardAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvoldCreditCardAmount.getText().toString())>0.0){
                                config_json.put("old_payment_credit_card", tvoldCreditCardAmount.getText().toString());
                            }

                            if(!txvUpiAmt.getText().toString().equalsIgnoreCase("")&&
                                    !txvUpiAmt.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(txvUpiAmt.getText().toString())>0.0){
                                config_json.put("upi", txvUpiAmt.getText().toString());
                            }

                            if(!tvNetBankingAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvNetBankingAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvNetBankingAmount.getText().toString())>0.0){
                                config_json.put("net_banking", tvNetBankingAmount.getText().toString());
                            }

                            if(!tvDebitCardAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvDebitCardAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvDebitCardAmount.getText().toString())>0.0){
                                config_json.put("debit_card", tvDebitCardAmount.getText().toString());
                            }

                            if(!tvCreditCardAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvCreditCardAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvCreditCardAmount.getText().toString())>0.0){
                                config_json.put("credit_card", tvCreditCardAmount.getText().toString());
                            }

                            if(!tvTotalOutstandingAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvTotalOutstandingAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvTotalOutstandingAmount.getText().toString())>0.0){
                                config_json.put("outstanding", tvTotalOutstandingAmount.getText().toString());
                            }

                            if(!tvTotalReconcileAmt.getText().toString().equalsIgnoreCase("")&&
                                    !tvTotalReconcileAmt.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvTotalReconcileAmt.getText().toString())>0.0){
                                config_json.put("amt_reconciled", tvTotalReconcileAmt.getText().toString());
                            }

                            // A stock transfer is created only when the feature is on, the box is
                            // ticked and stock_json has entries. Otherwise the van sale is
                            // completed directly.
                            if (feature_return_stock_to_dc && return_stock_to_dc.isChecked() && stock_json.length() > 0) {
                                createStockTransfer(myTrace, config_json,comment);
                            } else {
                                completeVansale(myTrace, config_json, comment);
                            }

                        } else {
                            ShowCustomAlertDialog(mContext,
                                    "Mark EoD Failed",
                                    eodAlertMsg,
                                    "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }, "Close", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        }
                        Log.d("vansale eod End", Calendar.getInstance().getTime().toString());

                    } else {
                        Log.d("vansale sync End", Calendar.getInstance().getTime().toString());
                    }

                } else {
                    // Resync repeats the whole sync with the same arguments, including the
                    // already-filled asset_config_json.
                    ShowCustomAlertDialog(mContext, "Sync Before EoD Failed",
                            "Check your Internet Connectivity and try Again", "Resync", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Calling syncBeforeEod again resets the flag and starts a
                                        // new trace.
                                        syncBeforeEod(markEod, comment, asset_config_json);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, "Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }

                myTrace.stop();
                return null;
            }
        });

    }
}
