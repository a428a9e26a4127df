/*
 * Synchronises beat plans, their retailer links and dependent data between the local OEDatabase
 * tables and the server, then reports the outcome in a SYNC_FINISH broadcast.
 * performCurrentBeatSync and newRetailerCreateSync refresh a single beat. Each uploads pending
 * plans, pulls that one plan, uploads retailers, then replaces the plan's local retailer links and
 * collects the retailer ids those links reference. performSyncData, called from performSync,
 * uploads plans, repoints beat schedules from temporary negative ids to server ids, and pulls the
 * plans the user may see. downloadBeatRetailer pulls plan links and passes the partner ids on to
 * retailer, supplier and project downloads.
 */
package com.renroza.salesdiary.beatplan;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.merchandise.MerchandiseDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.service.OEService;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeatPlanService extends OEService {

    public static final String TAG = "BeatPlanService";
    /**
     * Logger named after TAG and shared by every static method in this class.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger(TAG);

    /**
     * Runs in a set order. It uploads pending plans, pulls the plan whose id is beat_id, uploads
     * retailers and pulls that plan's retailer links. It then runs the optional merchandise, team
     * activity and distributor or territory-product steps. An Exception at any step skips the rest
     * and leaves the error text as the message. The broadcast after the try block is sent either
     * way.
     */
    public static void performCurrentBeatSync(final Context context, int beat_id, int emp_attendance_id) {
        List<Object> arr_retailers = new ArrayList<>();
        boolean must_visit = ModulesConfig.IsInstalled("feature_show_must_visit", context);
        String sync_message = "Error syncing Beat!";
        try {
            //upload changed beat plans
            BeatPlanDB bp_db = new BeatPlanDB(context);
            OEHelper bp_oe = bp_db.getOEInstance();
            JSONObject json_plans = bp_db.SelectForUpload();
            bp_oe.PushToServer(json_plans);

            //download current beat plan changes
            ODomain domain = new ODomain();
            domain.add("id", "=", beat_id);
            bp_oe.PullFromServer(domain);

            //upload changed retailers
            RetailerService.PerformUpload(context);

            final List<Object> beat_plan_ids = new ArrayList<>();
            beat_plan_ids.add(beat_id);
            // The callback below fills this list and the code after the pull reads it. It is final
            // so the anonymous class can use it, and it stays empty when the pull returns no
            // records.
            final List<Object> synced_retailer_ids = new ArrayList<>();
            if (beat_plan_ids.size() > 0) {
                final BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                OEHelper bpr_oe = bprdb.getOEInstance();
                domain = new ODomain();
                domain.add("beat_plan_id", "in", beat_plan_ids);
                bpr_oe.PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        // Deletes local link rows for these plans whose sync_status is 0 and whose
                        // error_status is empty. The id list comes from the list's toString with
                        // the brackets stripped: [42] becomes "42" and [42, 57] becomes "42, 57".
                        bprdb.RemoveDataRaw("sync_status =0 and error_status='' and beat_plan_id in (" +
                                beat_plan_ids.toString().replace("[", "").replace("]", "") + ")");
                        /*Step 2 save retailer ids */
                        try {
                            JSONArray json_arr_retailers = result.getSyncRecordsJSONArray();
                            if (json_arr_retailers.length() > 0) {
                                for (int i = 0; i < json_arr_retailers.length(); i++) {
                                    try {
                                        // Reads each record's retailer_id as text and parses it. A
                                        // record whose value is absent or not an integer is
                                        // skipped with a stack trace, and the loop goes on to the
                                        // next record.
                                        String retailerId = ((JSONObject) result.getSyncRecordsJSONArray().get(i))
                                                .getString("retailer_id");
                                        synced_retailer_ids.add(Integer.parseInt(retailerId));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                });
                // Planograms are pulled only for the retailers just collected, matching partner_id
                // against synced_retailer_ids. Merchandise data is then synced for the same ids.
                if (ModulesConfig.IsInstalled("module_merchandise", context)) {

                    domain = new ODomain();
                    domain.add("partner_id", "in", synced_retailer_ids);
                    PlanogramDB planogramDB = new PlanogramDB(context);
                    OEHelper plano_oe = planogramDB.getOEInstance();
                    plano_oe.PullFromServer(domain);
                    MerchandiseDB.syncRetailerData(context, synced_retailer_ids);
                }
            }
            // arr_retailers now refers to the same list object, not to a copy.
            arr_retailers = synced_retailer_ids;

            // Read from the local table after the pull above, so it sees whatever that pull
            // stored.
            OEDataRow beatPlan = new BeatPlanDB(context).select(beat_id);
            if (emp_attendance_id > 0)
                BeatOrdersService.performSyncTeamActivity(context, emp_attendance_id);

            // if beat tagging distributors then sync dist
            if (ModulesConfig.IsInstalled("feature_business_groups", context)) {
                // With business groups installed, distributor-retailer relations are synced for
                // the collected retailers and territory products are skipped.
                DistributorRetailerRelDB.PerformSync(context, arr_retailers);
            } else if (!ModulesConfig.IsInstalled("feature_too_many_products", context) && beatPlan.hasField("territory_id")) {
                // A territory_id whose value is the text "false" counts as unset, so nothing is
                // downloaded. A territory with id 7 downloads the products for id 7 only.
                if (!beatPlan.getM2ORecord("territory_id").getValue().equalsIgnoreCase("false")) {
                    //Products Limited to Territory
                    List<Object> ids = new ArrayList<>();
                    ids.add(beatPlan.getM2ORecord("territory_id").getID());
                    TerritoryProductDB.DownloadTerritoryProducts(context, ids);
                }
            }

            sync_message = "Beat Sync Complete";
        } catch (Exception ex) {
            // sync_message keeps the error text
        }
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        // setPackage limits delivery to receivers in this app's own package. Both extras carry the
        // same message.
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", sync_message);
        intent.putExtra("retailer_sync", sync_message);
        context.sendBroadcast(intent);
    }

    /**
     * Follows the same upload-then-pull sequence as performCurrentBeatSync for one beat. It then
     * always syncs distributor-retailer relations for the collected retailer ids and brings the
     * plan's stored retailer_count in line with its local link rows. It has no merchandise, team
     * activity or territory product steps.
     */
    public static void newRetailerCreateSync(final Context context, int beat_id){
        boolean must_visit = ModulesConfig.IsInstalled("feature_show_must_visit", context);
        String sync_message = "Error syncing Beat!";
        try {
            //upload changed beat plans
            BeatPlanDB bp_db = new BeatPlanDB(context);
            OEHelper bp_oe = bp_db.getOEInstance();
            JSONObject json_plans = bp_db.SelectForUpload();
            bp_oe.PushToServer(json_plans);

            //download current beat plan changes
            ODomain domain = new ODomain();
            domain.add("id", "=", beat_id);
            bp_oe.PullFromServer(domain);

            //upload changed retailers
            RetailerService.PerformUpload(context);

            final List<Object> beat_plan_ids = new ArrayList<>();
            beat_plan_ids.add(beat_id);
            if (beat_plan_ids.size() > 0) {
                final BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                final List<Object> synced_retailer_ids = new ArrayList<>();
                OEHelper bpr_oe = bprdb.getOEInstance();
                domain = new ODomain();
                domain.add("beat_plan_id", "in", beat_plan_ids);
                bpr_oe.PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        bprdb.RemoveDataRaw("sync_status =0 and error_status='' and beat_plan_id in (" +
                                beat_plan_ids.toString().replace("[", "").replace("]", "") + ")");
                        /*Step 2 save retailer ids */
                        try {
                            JSONArray json_arr_retailers = result.getSyncRecordsJSONArray();
                            if (json_arr_retailers.length() > 0) {
                                for (int i = 0; i < json_arr_retailers.length(); i++) {
                                    try {
                                        String retailerId = ((JSONObject) result.getSyncRecordsJSONArray().get(i))
                                                .getString("retailer_id");
                                        synced_retailer_ids.add(Integer.parseInt(retailerId));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                });

                DistributorRetailerRelDB.PerformSync(context, synced_retailer_ids);
            }

            OEDataRow beatPlan = new BeatPlanDB(context).select(beat_id);
            // Example: if the plan stores retailer_count 10 and 11 local link rows have this
            // beat_plan_id, the plan is updated to 11. When the two values match, nothing is
            // written.
            int count = new BeatPlanRetailerDB(context).count("beat_plan_id = ?", new String[]{beat_id + ""});
            if (beatPlan.getInt("retailer_count") != count) {
                OEValues oeVal = new OEValues();
                oeVal.put("retailer_count", count);
                new BeatPlanDB(context).update(oeVal, beat_id);
            }
            sync_message = "Beat Sync Complete";
        } catch (Exception ex) {
            // sync_message keeps the error text
        }
        Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", sync_message);
        intent.putExtra("retailer_sync", sync_message);
        context.sendBroadcast(intent);
    }

    /**
     * Returns "Beat Plan Sync Complete" on success, and performSync compares against this exact
     * text. Changing one string without the other turns every run into an error broadcast.
     * Exceptions caught here become the returned status instead of propagating.
     */
    public static String performSyncData(final Context context) throws Exception {
        if (BaseLogger.isDebugEnabled()) aLog.info(TAG + "DownloadBeatTerritories()");
        String status = "Beat Plan Sync Complete";

        /*Download all beat plans/routes*/
        final BeatPlanDB beatPlanDB = new BeatPlanDB(context);

        try {
            beatPlanDB.getLastUpdatedTime();

            //upload newly create BP and update server id in relative beat schedule
            JSONObject json_arr = beatPlanDB.SelectForUpload();
            // For each record the upload returns, an old_id below zero marks a plan created
            // locally under a temporary id. Its beat schedules are repointed to the new_id.
            beatPlanDB.getOEInstance().PushToServer(json_arr, new BaseSyncHandleCallBack() {

                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray arrSyncRecordJson = result.getSyncRecordsJSONArray();
                    for (int i = 0; i < arrSyncRecordJson.length(); i++) {
                        JSONObject row = arrSyncRecordJson.getJSONObject(i);

                        if (row.getInt("old_id") < 0) {
                            UpdateBeatPlanDependencies(context,
                                    row.getInt("old_id"), row.getInt("new_id"));
                        }
                    }

                    return true;
                }
            });

            ResUsersDB res_users_db = new ResUsersDB(context);
            ODomain domain = new ODomain();
            domain.add("beat_plan_active", "=", true);

            // Picks the download filter. User territories are used when both the territory module
            // and the territory-beat feature are installed. Otherwise distributor territories are
            // used when the distributor or delivery-executive feature is installed, and salesmen
            // from getMembersList in all other cases. Every branch also requires beat_plan_active
            // to be true.
            if (ModulesConfig.IsInstalled("module_user_territory", context) &&
                    ModulesConfig.IsInstalled("feature_download_territory_beat", context)) {
                domain.add("territory_id", "in", OEUser.current(context).getTerritoriesList());
            } else if (ModulesConfig.IsInstalled("feature_distributor", context) ||
                    ModulesConfig.IsInstalled("feature_delivery_executive", context)) {
                List<Object> territoriesList = new ArrayList<>();
                // The double cast treats the returned list as List<Integer> without any check.
                // Each element is then copied into a List<Object> for the domain.
                for (Integer val : (List<Integer>) (List) res_users_db.GetDistributorTerritoryIds()) {
                    territoriesList.add(val);
                }
                domain.add("territory_id", "in", territoriesList);
            } else {
                domain.add("salesman_id", "in", res_users_db.getMembersList());
            }
            beatPlanDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    // Collects the id of every plan this pull returns, so local plans missing from
                    // the result can be deleted below.
                    List<Object> synced_beat_plan_ids = new ArrayList<>();
                    /*Step 2 save beat plan ids */
                    try {
                        JSONArray json_arr_beat_plans = result.getSyncRecordsJSONArray();
                        if (json_arr_beat_plans.length() > 0) {
                            for (int i = 0; i < json_arr_beat_plans.length(); i++) {
                                try {
                                    String beat_plan_id = ((JSONObject) result.getSyncRecordsJSONArray().get(i)).getString("id");
                                    synced_beat_plan_ids.add(Integer.parseInt(beat_plan_id));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Skipped for role_promoter, so those local plans are kept. Otherwise it
                    // deletes plans with sync_status 0 and an empty error_status whose id is not
                    // among the pulled ids.
                    if (!ModulesConfig.IsInstalled("role_promoter", context))
                        beatPlanDB.RemoveDataRaw("sync_status =0 and error_status='' and id not in (" +
                                synced_beat_plan_ids.toString().replace("[", "").replace("]", "") + ")");

                    return true;
                }
            });
        } catch (LogHandledExecption ex) {
            // A LogHandledExecption gives a constant error status. Any other exception returns its
            // message and is logged.
            status = TAG + " : Error Syncing!!";
        } catch (Exception ex) {
            status = ex.getMessage();
            aLog.error(ex);
        }

        return status;
    }

    /**
     * Pulls links for the given plans that have a retailer_id and sorts the partner ids by
     * partner_type. It then downloads retailers, suppliers and projects in that order. Only the
     * retailer ids are returned, and partner types other than retailer, supplier and project are
     * ignored.
     */
    public static List<Object> downloadBeatRetailer(Context context, final List<Object> beat_plan_ids) throws Exception {
        final BeatPlanRetailerDB beatplanretailerDB = new BeatPlanRetailerDB(context);
        OEHelper oe = beatplanretailerDB.getOEInstance();
        ODomain domain = new ODomain();
        domain.add("beat_plan_id", "in", beat_plan_ids);
        domain.add("retailer_id", "!=", null);
        final List<Object> synced_retailer_ids = new ArrayList<>();
        final List<Object> synced_distributor_ids = new ArrayList<>();
        final List<Object> synced_project_ids = new ArrayList<>();
        oe.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) {
                beatplanretailerDB.RemoveDataRaw("sync_status =0 and error_status='' and beat_plan_id in (" +
                        beat_plan_ids.toString().replace("[", "").replace("]", "") + ")");

                /*Step 2 save retailer ids */
                try {
                    JSONArray json_arr_retailers = result.getSyncRecordsJSONArray();
                    if (json_arr_retailers.length() > 0) {
                        for (int i = 0; i < json_arr_retailers.length(); i++) {
                            try {
                                String retailerId = ((JSONObject) result.getSyncRecordsJSONArray().get(i)).getString("retailer_id");
                                String retailerType = ((JSONObject) result.getSyncRecordsJSONArray().get(i)).getString("partner_type");
                                // partner_type is compared ignoring case, so "Retailer" and
                                // "RETAILER" both go into synced_retailer_ids.
                                if (retailerType.equalsIgnoreCase("retailer"))
                                    synced_retailer_ids.add(Integer.parseInt(retailerId));
                                else if (retailerType.equalsIgnoreCase("supplier"))
                                    synced_distributor_ids.add(Integer.parseInt(retailerId));
                                else if (retailerType.equalsIgnoreCase("project"))
                                    synced_project_ids.add(Integer.parseInt(retailerId));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });

        //then Download all the Retailers from the given plan
        RetailerService.PerformMultipleRetailerSync(context, synced_retailer_ids);
        // Runs after the link pull and the retailer download above.
        RetailerDB.DeleteRetailersWithoutBeat(context);

        DistributorDB.DownloadBPRSuppliers(context, synced_distributor_ids);

        ProjectsDB.DownloadBPRProjects(context, synced_project_ids);
        return synced_retailer_ids;
    }

    /**
     * Repoints every BeatScheduleDB row whose beat_plan_id equals oldId to newId and marks those
     * rows UN_SYNCED. Example: old_id -3 with new_id 118 turns beat_plan_id -3 into 118.
     */
    private static void UpdateBeatPlanDependencies(Context context, int oldId, int newId)
            throws Exception {
        // update server id to relative beatschedule
        OEValues oVal = new OEValues();
        oVal.put("beat_plan_id", newId);
        BeatScheduleDB bsdb = new BeatScheduleDB(context);
        bsdb.update(oVal, "beat_plan_id = ?", new String[]{oldId + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
    }

    /**
     * Sync adapter entry point; it always broadcasts SYNC_FINISH. The message changes when
     * performSyncData throws or returns a status other than its completion text.
     */
    @Override
    public void performSync(Context context, Account account, Bundle extras, String authority,
                            ContentProviderClient provider, SyncResult syncResult) {

        // Default message. It is replaced by the error text when performSyncData returns any other
        // status or throws.
        String sync_message = "Beat Schedule Upload Complete";
        try {
            String status = performSyncData(context);
            if (!"Beat Plan Sync Complete".equals(status))
                sync_message = "Error uploading Beat Schedule to server!";
        } catch (Exception ex) {
            sync_message = "Error uploading Beat Schedule to server!";
            aLog.error("Beat Schedule Upload", ex);
        } finally {
            // Runs in finally, so the broadcast goes out after an error too. Unlike the static
            // methods, this intent carries no retailer_sync extra.
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.setPackage(context.getPackageName());
            intent.putExtra("status", sync_message);
            sendBroadcast(intent);
        }
    }

    /**
     * Returns this instance as the Service.
     */
    @Override
    public Service getService() {
        return this;
    }

}
