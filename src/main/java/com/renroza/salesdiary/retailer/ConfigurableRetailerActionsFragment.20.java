package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurableRetailerActionsFragment extends BaseFragment {


    private ScrollView mScrollView;

    int retailer_id;
    private OEDataRow retailerRow;
    private boolean allowActivity;
    private String noActivityReason;
    private boolean isCheckedIn;
    int beatplanid,beatscheduleid,territory_id;

    boolean proceedToNext;
    boolean onBackPressed;
    private OEDataRow nextRetailer;
    Bundle mainbundle;

    List<Boolean> mandatoryChecks;

    private static HashMap<String, Boolean> mandatoryActionsStatusMap = new HashMap<>();

    private RecyclerView rvRewards;


    private VisitsAdapter visitsAdapter;

    boolean multiCheckinPopupShowed;
    boolean isVirtualCall;
    boolean skipCheckIn;
    boolean tasksCompleted, orderCompleted, complaintCompleted, stockCompleted, retailAuditCompleted, tertiaryOrderCompleted,
            retailStockAuditCompleted, marketIntelligenceCompleted, assetCompleted, kycCompleted, schemeCompleted, shelfCompleted,
            planogramCompleted, activityCompleted, paymentCompleted, demoAssetCompleted,unscheduled_visit;

    String selectedVCAction, callMode, checkoutStatus;

   

    public void VerifyBeforeCheckIn(String type, Bundle bundle) {
        // Check-in is still allowed when the only thing blocking activity is the missing check-in
        // itself.
        if (!allowActivity && !noActivityReason.contains("Kindly check in")) {
            Toast.makeText(getActivity(), "Cannot perform Check-In :- " + noActivityReason, Toast.LENGTH_LONG).show();
            return;
        }
        
        List<OEDataRow> list = CheckIfAlreadyCheckedIN();
        // With no open check-in, a virtual call first asks for the call mode.
        if (list.size() == 0) {

            if (type.equalsIgnoreCase("virtual"))
                showVCModePopup(bundle);
            else
                retailerCheckIn(null, bundle);
        } else {
            // A single open check-in at this same retailer resumes that visit instead of creating
            // a new one.
            if (list.size() == 1 && list.get(0).getInt("retailer_id").equals(retailer_id)) {
                retailerCheckIn(list.get(0), null);
            } else {
                // Open check-ins at other retailers are closed automatically only when the auto
                // checkout feature is installed.
                if (ModulesConfig.IsInstalled("feature_auto_checkout",mContext)) {

                    // Exactly one open check-in elsewhere is closed, then the new check-in starts.
                    // Both steps share one try, so if closing throws, the new check-in is skipped.
                    if (list.size() == 1) {
                        try {
                            boolean totalCheck = false;
                            // Stale or untracked check-ins keep an empty end_time and totalCheck
                            // false, so they close as incomplete.
                            String end_time = "";
                            // Only the outlet currently tracked, checked in less than an hour ago, is checked out with its real status
                            if (LocationTracker.checkedInOutlet != null && LocationTracker.checkedInOutlet.getInt("id").equals(list.get(0).getInt("retailer_id"))) {
                                if (OEDate.getDifferenceInMins(list.get(0).getString("checkin_time")) < 60) {

                                    end_time = OEDate.getDate();
                                    // Any checkin_type other than "Check in" counts as virtual.
                                    totalCheck = checkActionsComplete(mContext, list.get(0).getInt("retailer_id"), list.get(0).getString("checkin_type").equalsIgnoreCase("Check in") ? false : true).getBoolean("totalMandatoryCheck");
                                }
                            }
                            updateCheckOut(mContext, totalCheck, end_time, "Check out");

                            if (type.equalsIgnoreCase("virtual"))
                                showVCModePopup(bundle);
                            else
                                retailerCheckIn(null, bundle);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Several open check-ins are closed automatically only for the "auto"
                        // type. Any other type does nothing here.
                        if (type.equalsIgnoreCase("auto") && list.size() > 1) {
                            try {
                                checkoutStatus = "Incomplete";
                                updateCheckOut(mContext, false, "", "Auto Check out");
                                retailerCheckIn(null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Auto check-ins never raise a dialog. They stop silently when the feature is
                    // off.
                    if (type.equalsIgnoreCase("auto"))
                        return;
                    ShowCustomAlertDialog(mContext, "Already Checked In", "Kindly Check-Out of " + (list.size() == 1 ? list.get(0).getString("retailer_name") : list.size() + " Stores, kindly come back after checking out!"), "GO TO CHECK-OUT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button loads the first open check-in's retailer so the user can
                            // check out there. With several open check-ins, only the first is
                            // reached this way.
                            retailer_id = list.get(0).getInt("retailer_id");
                            beatplanid = list.get(0).getInt("beat_plan_id");
                            beatscheduleid = list.get(0).getInt("beat_schedule_id");
                            territory_id = list.get(0).getInt("territory_id");

                            // Same virtual rule as the auto checkout path: anything other than
                            // "check in" is virtual.
                            isVirtualCall = !list.get(0).getString("checkin_type").equalsIgnoreCase("check in");

                            mainbundle.putInt("id", retailer_id);
                            mainbundle.putInt("beat_plan_id", beatplanid);
                            mainbundle.putInt("beat_schedule_id", beatscheduleid);
                            mainbundle.putInt("territory_id", territory_id);
                            LoadData(mainbundle);
                            mScrollView.fullScroll(ScrollView.FOCUS_UP);

                        }
                    }, "CANCEL", null);
                }

            }
        }
    }

    

    

    private void endVisit(OEValues values, boolean mandatoryActionStatus) throws Exception {
        // Only the earliest planned visit still started for this user and retailer, planned today
        // or earlier, is closed.
        List<OEDataRow> list = new VisitsDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and partner_id = " + retailer_id + " and state = 'started' and strftime('%Y-%m-%d',planned_time) <= '" + OEDate.getLocalDay() + "'", "order by planned_time");
        if (list.size() > 0) {
            // Callers passing null get a plain completion stamped with the current time.
            if (values == null) {
                values = new OEValues();
                values.put("end_time", OEDate.getDate());
                values.put("state", "completed");
            }
            JSONObject jsObj = new JSONObject();
            if (list.get(0).hasField("config_json")) {
                jsObj = list.get(0).getJSON("config_json");
                if (jsObj != null) {
                    if (jsObj.has("sessions")) {
                        JSONArray sessions = jsObj.getJSONArray("sessions");

                        if (sessions != null && sessions.length() > 0) {
                            // The last session is treated as the open one, and its session_end is
                            // overwritten with now.
                            JSONObject session = sessions.getJSONObject(sessions.length() - 1);
                            session.put("session_end", OEDate.getDate());

                            sessions.put(sessions.length() - 1, session);
                            jsObj.put("sessions", sessions);
                        }

                        // Total visit duration is the sum of all completed sessions
                        int visit_duration = 0;
                        for (int i = 0; i < sessions.length(); i++) {
                            JSONObject object = sessions.getJSONObject(i);
                            if (object.has("session_start") && object.has("session_end")) {
                                long diff = OEDate.getIntervalinSecs(OEDate.getDateTimeInMilis(object.getString("session_start")), OEDate.getDateTimeInMilis(object.getString("session_end")));
                                visit_duration += diff;
                            }
                        }

                        // A zero total leaves any earlier visit_duration in place.
                        if (visit_duration > 0) {
                            jsObj.put("visit_duration", visit_duration);
                        }

                        if (jsObj.has("activities"))
                            jsObj.put("activities", jsObj.getJSONArray("activities"));
                    }
                }
            }
            // The map is static, so its status is shared by every instance. When it is empty, any
            // inc_actions left from an earlier checkout is removed.
            if (mandatoryActionsStatusMap.size() > 0) {
                jsObj.put("inc_actions", new JSONObject(mandatoryActionsStatusMap));
            } else {
                if (jsObj.has("inc_actions"))
                    jsObj.remove("inc_actions");
            }
            // Any single failed mandatory check marks the whole visit incomplete.
            if (mandatoryChecks.contains(false)){
                values.put("is_complete", false);
            }
            else{
                values.put("is_complete", true);
            }
            if (values.contains("end_details")) {
                jsObj.put("end_details", values.getString("end_details"));
            }
            // Virtual mode details are written only when the row has no is_virtual field yet. A
            // physical visit always writes false.
            if (isVirtualCall) {
                if (!list.get(0).hasField("is_virtual")) {
                    values.put("is_virtual", true);
                    jsObj.put("virtual_verified", callMode);
                    jsObj.put("virtual_type", selectedVCAction);
                }
            } else
                values.put("is_virtual", false);

            // Only scheduled visits force uv to false. Unscheduled ones keep their stored value.
            if (!unscheduled_visit) {
                values.put("uv",false);
            }


            values.put("config_json", jsObj);

            // Marked unsynced so the upload below picks it up.
            new VisitsDB(mContext).update(values, list.get(0).getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
            multiCheckinPopupShowed = false;
        }

        // These state resets run even when no started visit was found. For a virtual call, moving
        // to the next retailer takes precedence over back navigation. For a physical visit, both
        // can run, back first.
        if (isVirtualCall) {
            isCheckedIn = false;
            SaveCallActivity(false);
            if (proceedToNext) {
                isVirtualCall = false;
                goToNextRetailer();
            } else if (onBackPressed)
                navigateOnBackPress();
        } else {
            isCheckedIn = false;
            confirmRetailerCheckOut(mandatoryActionStatus);
            if (onBackPressed)
                navigateOnBackPress();
            if (proceedToNext)
                goToNextRetailer();
        }
        visitsAdapter.notifyDataSetChanged();
        // The upload runs in the background after the screen has already moved on.
        PerformAsyncTask(mContext, "Syncing Visit", new Callable<String>() {
            @Override
            public String call() throws Exception {
                VisitsDB.PerformUpload(mContext);
                return null;
            }
        });
    }

    /**
     * Closes every started retailer visit, for any user. Unlike endVisit, no sync status is
     * passed.
     */
    private void updateVisits(Context mContext) {
        try {
            List<OEDataRow> list = new VisitsDB(mContext).selectRaw("state = 'started' and partner_type = 'retailer'");
            if (list.size() > 0) {
                OEValues values = new OEValues();
                values.put("state", "completed");
                values.put("end_time", OEDate.getDate());
                for (OEDataRow visit : list) {
                    if (visit.hasField("id"))
                        new VisitsDB(mContext).update(values, visit.getInt("id"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void fetchNextRetailer(int id) {
        try {
            BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(getActivity());
            OEDataRow currentRetailer;
            // An id of 0 means the retailer on screen. Otherwise the given retailer is the
            // starting point. If it is not in the plan, get(0) throws and nextRetailer keeps its
            // previous value.
            if (id == 0) {
                currentRetailer = beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatplanid + " and retailer_id=" + retailerRow.getInt("id")).get(0);
            } else {
                currentRetailer = beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatplanid + " and retailer_id=" + id).get(0);
            }
            List<OEDataRow> list;
            // With reverse_retailer set, the walk goes to lower sequence numbers, nearest first.
            if (mainbundle.containsKey("reverse_retailer") && mainbundle.get("reverse_retailer") != null
                    && mainbundle.getBoolean("reverse_retailer"))
                list = beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatplanid + " and remove != 'true' and sequence < " + currentRetailer.getString("sequence") + " ORDER BY sequence DESC");
            else
                list = beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatplanid + " and remove != 'true' and sequence > " + currentRetailer.getString("sequence") + " ORDER BY sequence");

            if (list.size() > 0) {
                nextRetailer = list.get(0);
            } else {
                nextRetailer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }
    }


    public void loadRewards() {

        try {
            SaleClaimDB saleClaimDB = new SaleClaimDB(mContext);
            LinearLayoutManager layoutManager;

            List<OEDataRow> list;

            list = saleClaimDB.selectRaw("outlet_id=" + retailer_id, " Order by order_date DESC");
            // A blank row is appended, so the adapter always has at least one trailing item, even
            // with no claims.
            list.add(new OEDataRow());

            RewardsAdapter rewardsAdapter = new RewardsAdapter(mContext, list, retailer_id);
            rvRewards.setAdapter(rewardsAdapter);
            rvRewards.setHasFixedSize(true);
            rvRewards.setNestedScrollingEnabled(false);


            rewardsAdapter.notifyDataSetChanged();

            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvRewards.setLayoutManager(layoutManager);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    private void goToNextRetailer() {
        boolean fetchNextRetailerAgain=false;
        // Each suspended retailer calls fetchNextRetailer from its own id, which moves
        // nextRetailer further along the plan. When the plan runs out, nextRetailer becomes null,
        // the next pass throws inside the try and shows the failure toast, and the flag reset at
        // the top of the pass ends the loop.
        if (nextRetailer != null) {
            // Suspended retailers are skipped until an active one is found
            do {
                try {
                    fetchNextRetailerAgain=false;
                    retailer_id = nextRetailer.getM2ORecord("retailer_id").getID();
                    OEDataRow row= new RetailerDB(mContext).select(retailer_id);
                    if(row.getString("status").equalsIgnoreCase("suspended")){
                        fetchNextRetailerAgain=true;
                        fetchNextRetailer(retailer_id);
                    }else{
                        mainbundle.putInt("id", retailer_id);
                        skipCheckIn = false;
                        isCheckedIn = false;
                        LoadData(mainbundle);
                        mScrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Failed to load next retailer !!", Toast.LENGTH_SHORT).show();
                }
            } while (fetchNextRetailerAgain);
        }
    }

    /**
     * "purchase order" and "retailer claims" always count as done. Unknown titles count as not
     * done.
     */
    private boolean getActionCompleted(String title) {
        switch (title) {
            case "order":
                return orderCompleted;
            case "purchase order":
                return true;
            case "stock":
                return stockCompleted;
            case "activity":
                return activityCompleted;
            case "stock audit":
                return retailStockAuditCompleted;
            case "retailer audit":
                return retailAuditCompleted;
            case "kyc":
                return kycCompleted;
            case "task":
                return tasksCompleted;
            case "tertiary order":
                return tertiaryOrderCompleted;
            case "complaints":
                return complaintCompleted;
            case "payment":
                return paymentCompleted;
            case "retailer survey":
                return marketIntelligenceCompleted;
            case "shelf analysis":
                return shelfCompleted;
            case "scheme":
                return schemeCompleted;
            case "asset tracking":
                return assetCompleted;
            case "demo asset":
                return demoAssetCompleted;
            case "planogram":
                return planogramCompleted;
            case "retailer claims":
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the same flags from a row keyed by field name. "demo asset" has no case here, so it
     * reads as not done.
     */
    public static boolean getActionCompletedStatic(String title, OEDataRow data) {
        switch (title) {
            case "order":
                return data.getBoolean("orderCompleted");
            case "purchase order":
                return true;
            case "stock":
                return data.getBoolean("stockCompleted");
            case "activity":
                return data.getBoolean("activityCompleted");
            case "stock audit":
                return data.getBoolean("retailStockAuditCompleted");
            case "retailer audit":
                return data.getBoolean("retailAuditCompleted");
            case "kyc":
                return data.getBoolean("kycCompleted");
            case "task":
                return data.getBoolean("tasksCompleted");
            case "tertiary order":
                return data.getBoolean("tertiaryOrderCompleted");
            case "complaints":
                return data.getBoolean("complaintCompleted");
            case "payment":
                return data.getBoolean("paymentCompleted");
            case "retailer survey":
                return data.getBoolean("marketIntelligenceCompleted");
            case "shelf analysis":
                return data.getBoolean("shelfCompleted");
            case "scheme":
                return data.getBoolean("schemeCompleted");
            case "asset tracking":
                return data.getBoolean("assetCompleted");
            case "planogram":
                return data.getBoolean("planogramCompleted");
            case "retailer claims":
                return true;
            default:
                return false;
        }
    }

}
