package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeService;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.deliveryplan.DeliveryplanDB;
import com.renroza.salesdiary.deliveryplan.PickListService;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.firebase.NotificationDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.hrleaves.HrLeaveService;
import com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB;
import com.renroza.salesdiary.kpi.KPISummary;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.logging.ErrorLogService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.profiling.ProfilingService;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.renroza.salesdiary.tasks.TasksDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.vansale.VanSaleDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleFragment extends BaseFragment {

    ImageView navigate;
    /**
     * Maps directions link from the current location to the attendance target, rebuilt by
     * proximityAttendance.
     */
    String uri;
    private Context context;
    TextView distanceToAttendanceLocation;

    /**
     * Runs each sync step in a fixed order and returns false at the first step that fails, so
     * nothing after it runs. Returns true only when every step that ran succeeded. Steps whose
     * module or feature is not installed are skipped.
     */
    public static boolean performSync(Context context) {

        SalesOfficerTrackDB trackDB = new SalesOfficerTrackDB(context);

        try {
            SalesOfficerTrackService.uploadTracks(trackDB, context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            ErrorLogService.PerformUpload(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (!NotificationDB.performUpload(context)) {
            return false;
        }

        try {
            // Success is judged by comparing the returned message text, ignoring case, so a change
            // to that service's completion message makes this whole sync report failure.
            if (!BeatPlanService.performSyncData(context).equalsIgnoreCase("Beat Plan Sync Complete")) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        String syncMessage = BeatScheduleService.performSync(context, OEDate.getLocalDay());
        // Only this exact error message counts as failure; any other message returned by the beat
        // schedule sync is treated as success.
        if (syncMessage.equalsIgnoreCase("Error syncing beat Schedule data with server!")) {
            return false;
        }

        try {
            BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
            OEUser user = OEUser.current(context);
            int userId = user.getUserId();

            List<Object> beatPlanIds = new ArrayList<>();

            // Today's active schedules of the current user. schedule_active is compared as the
            // text 'true', and only the date part of schedule_date is matched against the local
            // day.
            for (OEDataRow row : beatScheduleDB
                    .select(" salesman_id = ? and schedule_active = 'true' and  strftime('%Y-%m-%d',schedule_date) = ? ",
                            new String[]{(userId + ""), OEDate.getLocalDay()})) {
                beatPlanIds.add(row.getM2ORecord("beat_plan_id").getID());
            }
            // Runs after the beat schedule sync so that today's schedule rows are already stored
            // locally. With no schedule today the list is empty.
            BeatScheduleService.downloadTodaysScheduleDependents(context, beatPlanIds);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        boolean isPromoter = ModulesConfig.IsInstalled("role_promoter", context);
        if (isPromoter) {
            try {
                BeatPlanRetailerDB.fetchPromotionOutlets(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            // With the invoice plan feature the delivery plan steps are replaced, and its result
            // is not checked. Without it, delivery plan and pick list sync here and again in the
            // delivery plan block below, where their messages are checked.
            if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)) {
                InvoiceDeliveryPlanDB.performSyncData(context);
            } else {
                if (ModulesConfig.IsInstalled("module_delivery_plan", context)) {
                    DeliveryplanDB.performSyncData(context);
                    PickListService.performSyncData(context);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (!(BeatOrdersService.performSyncData(context).equalsIgnoreCase("Beat Orders Sync Complete"))) {
            return false;
        }

        if (ModulesConfig.IsInstalled("feature_distributor", context) || ModulesConfig.IsInstalled("module_primary_order", context)
                || ModulesConfig.IsInstalled("feature_take_po", context)) {
            if (!(PrimaryOrdersService.performSyncData(context).equalsIgnoreCase("Primary Orders Sync Complete"))) {
                return false;
            }
        }

        //Vansales
        boolean isVanActive = ModulesConfig.IsInstalled("role_vansales", context);
        if (isVanActive) {
            try {
                VanSaleDB.performVansalesSync(context, null);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("module_asset_management", context)) {
            if (!AssetService.performAssetSync(context, false)) {
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("module_attendance", context)) {
            if (!ModulesConfig.IsInstalled("feature_remove_attendance_card", context)) {
                if (!HrLeaveService.performSync(context).equalsIgnoreCase("Leave Marked")) {
                    return false;
                }

                // Attendance is synced for the last 32 days.
                int LastNoOfDays = 32;
                try {
                    HrAttendanceService.PerformSyncForDays(context, LastNoOfDays);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        if (ModulesConfig.IsInstalled("module_delivery_plan", context)) {
            String delivary_plan_message = "";
            try {
                delivary_plan_message = DeliveryplanDB.performSyncData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (!delivary_plan_message.equalsIgnoreCase("Delivery Plan Sync Complete")) {
                return false;
            }

            String pick_list_message = "";
            try {
                pick_list_message = PickListService.performSyncData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (!pick_list_message.equalsIgnoreCase("Pick List Sync Complete")) {
                return false;
            }

        }

        try {
            if (!ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                boolean isVanTerritory = isVanActive;
                if (isVanTerritory || ModulesConfig.IsInstalled("feature_take_po", context)) {

                    OEDataRow distributorRecord = null;

                    // A delivery executive's distributor is the parent of their own partner
                    // record. Otherwise the user's own partner id is looked up as the distributor.
                    if (ModulesConfig.IsInstalled("feature_delivery_executive", context)) {
                        OEDataRow deliveryRecord = (new ResPartnerDB(context).select(OEUser.current(context).getPartnerId().intValue()));
                        if (deliveryRecord != null) {
                            distributorRecord = (new DistributorDB(context)).select(deliveryRecord.getInt("parent_id").intValue());
                        }
                    } else if (ModulesConfig.IsInstalled("feature_distributor", context) || isVanTerritory) {
                        distributorRecord = (new DistributorDB(context)).select(OEUser.current(context).getPartnerId().intValue());
                    }
                    // Zero means no supplier was found. The distributor's supplier is preferred,
                    // and the company partner's supplier record is used as the fallback.
                    int supplierId = 0;
                    if (distributorRecord != null && distributorRecord.hasField("supplier_id")
                            && distributorRecord.getM2ORecord("supplier_id").getID() > 0) {
                        supplierId = distributorRecord.getM2ORecord("supplier_id").getID();
                    } else {
                        // Assumes at least one company row. An empty table throws, which is caught
                        // below and fails the sync.
                        OEDataRow companyDBRecord = (OEDataRow) new ResCompanyDB(context).select().get(0);

                        OEDataRow supplierRecord = new SupplierDB(context).select(companyDBRecord.getM2ORecord("partner_id").getID());
                        if (supplierRecord != null && supplierRecord.hasField("id")) {
                            supplierId = supplierRecord.getInt("id");
                        }
                    }

                    // Territory products are downloaded only when a supplier id above zero was
                    // resolved.
                    if (supplierId > 0) {
                        List<Object> supplier_ids = new ArrayList<>();
                        supplier_ids.add(supplierId);
                        TerritoryProductDB.DownloadDistributorTerritoryProducts(context, supplier_ids);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        boolean hasMyPlan = ModulesConfig.IsInstalled("module_stock", context) && (ModulesConfig.IsInstalled("feature_stock_myplan", context) || ModulesConfig.IsInstalled("feature_distributor", context));
        if (hasMyPlan || isVanActive) {
            try {
                SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                boolean isTLead = salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId());

                // Returning false here ends the whole sync as failed for team leads or when too
                // many products is installed, so sale schemes and every later step are not run for
                // them.
                if (isTLead || ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                    return false;
                }
                ResTerritoryDB teritoryDB = new ResTerritoryDB(context);
                List<Object> territory_list = teritoryDB.getMyTerritoryIDs();
                TerritoryProductDB.DownloadTerritoryProducts(context, territory_list);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            if (!(SaleSchemeService.performFullSync(context, 0, 0).equalsIgnoreCase("Sale Scheme Sync Complete"))) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        if (ModulesConfig.IsInstalled("module_leads", context)) {
            try {
                LeadsDB.PerformSyncData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("feature_focus_product", context)) {
            // Focus product targets for the current month, first to last day
            Calendar gc = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(OEDate.androidDayFormat);
            gc.set(Calendar.DATE, 1);
            String from_date = dateFormat.format(gc.getTime());

            gc.add(Calendar.MONTH, 1);
            gc.add(Calendar.DATE, -1);
            String to_date = dateFormat.format(gc.getTime());

            try {
                String status = BeatProductTargetDB.PerformSyncData(context, from_date, to_date);
                if (!status.equalsIgnoreCase("success")) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("module_service_request", context)) {
            try {
                ServiceRequestsDB.performServiceSync(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("feature_raise_stock_dispute", context)) {
            try {
                StockChangeRequestDB.PerformSyncData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            TaxMasterDB.PerformSyncData(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (ModulesConfig.IsInstalled("module_profiling", context)) {
            try {
                // Profiling syncs with true when team management is installed or the user is a
                // team lead, and with false otherwise.
                if (ModulesConfig.IsInstalled("module_manage_team", context)) {
                    ProfilingService.PerformSyncData(context, true);
                } else {
                    SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                    boolean isTLead = salesTeamDB.CheckisTeamLead(OEUser.current(context).getUserId());
                    if (isTLead) {
                        ProfilingService.PerformSyncData(context, true);
                    } else {
                        ProfilingService.PerformSyncData(context, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("feature_retailer_tasks", context) || ModulesConfig.IsInstalled("feature_user_tasks", context)) {
            try {
                TasksDB.downloadTaskLines(context, null, false);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }


        // When both are installed, salesman asset master data takes precedence over the van asset
        // master.
        if (ModulesConfig.IsInstalled("module_salesman_asset", context)) {
            try {
                SalesmanAssetMasterDB.downloadAssetMasterData(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        } else if (ModulesConfig.IsInstalled("feature_van_asset", context)) {
            try {
                SalesmanAssetMasterDB.downloadAssetMaster(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        if (ModulesConfig.IsInstalled("module_kpi", context) || ModulesConfig.IsInstalled("feature_new_kpi", context)) {
            // Runs outside the try block and its result is not checked, so it cannot fail this
            // sync through a return value.
            AnalyticsFragment.fetch_MTD_KPI_Data(context, true);
            try {
                JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
                OEDataRow monthRow = jcPeriodDB.select(JcPeriodDB.getMonthPeriodId(context));
                OEUser current = OEUser.current(context);
                KPISummary.fetchKPIDataForUser(OEUser.current(context).getUserId(), current.getDefaultTeam(), monthRow, context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ModulesConfig.IsInstalled("module_alerts", context)) {
            try {
                AlertsService alertsService = new AlertsService();
                alertsService.downloadAlertLines(context);
            } catch (Exception e) {
                // Unlike the other steps, a failure here escapes as a RuntimeException instead of
                // returning false.
                throw new RuntimeException(e);
            }
        }


        if (ModulesConfig.IsInstalled("feature_allow_confirm_order", context)) {
            // The results of these downloads are not checked, and the method returns true after
            // them.
            OrdersService.downloadUnconfirmedOrders(context);
            PrimaryOrdersService.downloadUnconfirmedOrders(context);
            ProductionOrdersDB.downloadUnconfirmedOrders(context);
        }


        return true;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        // Reads extras without a null check, so every intent passed here must carry extras. Any of
        // these status or completed values re-renders the plan.
        if ((intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("beat_schedule_created"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("order_dispatched"))
                || (intent.getExtras().containsKey("completed") && intent.getExtras().getString("completed").equals("beat_sync_finished"))
                || (intent.getExtras().containsKey("completed") && intent.getExtras().getString("completed").equals("main_sync"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("Authentication Success"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("Attendance Marked"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("Leave Marked"))
                || (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("analysis_updated"))) {
            RenderMyPlan();
        } else if (intent.getExtras().containsKey("status") && intent.getExtras().getString("status").equals("update_notification_count")) {
            try {
                updateNotificationCount();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Shows the distance to the attendance point and builds a maps link to it. Proximity
     * attendance takes precedence over attendance at the partner location. A coordinate of zero is
     * treated as not set.
     */
    private void proximityAttendance() {
        if (ModulesConfig.IsInstalled("feature_proximity_attendance", mContext)) {
            navigate.setVisibility(View.VISIBLE);
            distanceToAttendanceLocation.setVisibility(View.VISIBLE);
            double lat, lng, locLat = 0, locLng = 0;
            try {
                int user_id = OEUser.current(mContext).getUserId();
                OEDataRow logedinuser_record = new ResUsersDB(mContext).select(user_id);

                // Both fields must exist, or the target stays at 0,0 and is reported as not set.
                if (logedinuser_record.hasField("attendace_lat") && logedinuser_record.hasField("attendace_long")) {
                    locLat = logedinuser_record.getDouble("attendace_lat");
                    locLng = logedinuser_record.getDouble("attendace_long");
                }

                // Any failure from here on is caught, which leaves the text and uri as they were
                // before this call.
                Location location = MainActivity.getLocationTracker().getBestLocation();
                lat = location.getLatitude();
                lng = location.getLongitude();

                // Both coordinates must be non-zero before a distance is shown.
                if (locLat != 0 && locLng != 0) {
                    double distanceBetween = distanceBetween(lat, lng, locLat, locLng);
                    distanceToAttendanceLocation.setText(distanceBetween + "m Away.");
                } else {
                    distanceToAttendanceLocation.setText("Location Not Set.");
                }

                // Built even when the target is not set, in which case the destination is 0,0.
                uri = "http://maps.google.com/maps?saddr=" + lat + "," + lng + "&daddr=" + locLat + "," + locLng;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ModulesConfig.IsInstalled("feature_mark_attendance_in_partner_location", context)) {
            Location location = MainActivity.getLocationTracker().getBestLocation();
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            try {
                OEDataRow partnerRecord = HrAttendanceDB.checkUserInRetailerLocation(context);
                if (partnerRecord != null && partnerRecord.hasField("partner_latitude") && partnerRecord.hasField("partner_longitude")) {
                    // The navigation views become visible only when at least one partner
                    // coordinate is non-zero. A distance additionally needs both coordinates to be
                    // non-zero.
                    if ((partnerRecord.getDouble("partner_latitude") != 0) || partnerRecord.getDouble("partner_longitude") != 0) {
                        Double locLat = partnerRecord.getDouble("partner_latitude");
                        Double locLng = partnerRecord.getDouble("partner_longitude");
                        uri = "http://maps.google.com/maps?saddr=" + lat + "," + lng + "&daddr=" + locLat + "," + locLng;
                        navigate.setVisibility(View.VISIBLE);
                        distanceToAttendanceLocation.setVisibility(View.VISIBLE);
                        if (locLat != 0 && locLng != 0) {
                            double distanceBetween = distanceBetween(lat, lng, locLat, locLng);
                            distanceToAttendanceLocation.setText(distanceBetween + "m Away.");
                        } else {
                            distanceToAttendanceLocation.setText("Location Not Set.");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
