package com.renroza.salesdiary.lead;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.partnercreate.PartnerVerticalMapAdapter;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lead creation fragment. Its static popup handles requests for entities that already exist, and
 * it reports picked locations through LocationPickerListener.
 */
public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {
    boolean proceed = false;

    /**
     * Static, so it outlives any one fragment. Each successful submit path clears it so the next
     * lead starts empty.
     */
    static List<OEDataRow> verticalMappingList = new ArrayList<>();

    private String duplicateReason = "";
    private int duplicateRetailerID = 0;
    private int duplicateErrorCode = 0;

    /**
     * Builds and shows the beat and vertical mapping popup for outletID. When source is
     * "lead_create" (any case), Submit saves an extend_outlet_vertical change request at once. Any
     * other source first asks the server for a duplicate check and acts on the returned code.
     * source and reason must be non-null because both are compared with equalsIgnoreCase. Any
     * exception while building the popup ends in a toast.
     */
    public static void raiseBeatMappingCRPopup(final Context mContext, final String partnername, final int outletID,
                                               String reason, String source, JSONArray mappingsJson){
        try {
            final AppScope scope = new AppScope(mContext);
            // A one-element array lets the listeners replace the list (see the reset after saving
            // links) while the captured reference stays final.
            final List<OEDataRow>[] verticalMap = new List [] {new ArrayList<OEDataRow>()};
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.mapping_request_popup, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Stays 0 until a real beat is chosen. The spinner placeholder has id 0, so choosing
            // it again makes Submit reject the beat.
            final int[] beatPlanID = {0};

            ArrayList<OEDataRow> result = new ArrayList<OEDataRow>();

            ImageView cls = (ImageView) popupView.findViewById(R.id.closePopUp);
            TextView reas = (TextView) popupView.findViewById(R.id.reason);
            final String[] errorMsg = {""};
            Button rm = (Button) popupView.findViewById(R.id.submitRequest);
            Button rejectBtn = (Button) popupView.findViewById(R.id.cancel );

            if (source.equalsIgnoreCase("lead_create")){
                rm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject requestObj = new JSONObject();
                        // Reset on every click so an earlier failure does not block a corrected
                        // retry.
                        errorMsg[0] = "";
                        try {
                            // The beat is checked first. When it is invalid, the mapping check is
                            // skipped, so only the beat message is shown.
                            if (beatPlanID[0] > 0){
                                requestObj.put("beat_id", beatPlanID[0]);
                            } else {
                                errorMsg[0] = "Invalid Beat. Kindly select a valid Beat.";
                            }
                            requestObj.put("partner_name", partnername);
                            if (errorMsg[0].equalsIgnoreCase("")) {
                                if (verticalMap[0].size() > 0) {
                                    JSONArray vmArray = new JSONArray();
                                    for (OEDataRow row : verticalMap[0]) {
                                        // Rows with supplier_id 0 are the "Not Set" placeholders
                                        // seeded below. They are skipped, and when every row is
                                        // one, the "select at least one" message is shown.
                                        if (row.getInt("supplier_id") > 0) {
                                            JSONObject vmValsObj = new JSONObject();
                                            vmValsObj.put("supplier_id", row.getInt("supplier_id"));
                                            vmValsObj.put("bg_id", row.getInt("vertical_id"));
                                            vmValsObj.put("salesman", row.getString("salesman"));
                                            vmValsObj.put("salesman_id", row.getInt("salesman_id"));

                                            // potential is optional and is nested under
                                            // config_json only when the row has it.
                                            if (row.hasField("potential")) {
                                                JSONObject valObj = new JSONObject();
                                                valObj.put("potential", row.getString("potential"));
                                                vmValsObj.put("config_json", valObj);
                                            }
                                            vmArray.put(vmValsObj);
                                        }
                                    }
                                    if (vmArray.length() > 0) {
                                        requestObj.put("vm", vmArray);
                                    } else {
                                        errorMsg[0] = "Select atleast one vertical supplier mapping.";
                                    }
                                } else {
                                    errorMsg[0] = "Select atleast one vertical supplier mapping.";
                                }
                            }
                            if (errorMsg[0].equalsIgnoreCase("")) {
                                OEValues newRequest = new OEValues();
                                newRequest.put("req_date", OEDate.getDate());
                                newRequest.put("comments", "Vertical mapping conflict.");
                                newRequest.put("status", "draft");
                                newRequest.put("request_type", "extend_outlet_vertical");
                                newRequest.put("request_label", "Extend Vertical Mapping");
                                newRequest.put("outlet_id", outletID);
                                newRequest.put("user_id", OEUser.current(mContext).getUserId());
                                newRequest.put("partner_type", "user");
                                newRequest.put("create_uid", OEUser.current(mContext).getUserId());
                                newRequest.put("val1", reason);
                                // val1 holds the reason passed in, and val2 holds the JSON payload
                                // built above.
                                newRequest.put("val2", requestObj);
                                new OutletChangeRequestDB(mContext).create(newRequest);

                                Toast.makeText(mContext, "Request Confirmed!", Toast.LENGTH_SHORT).show();
                                popupWindow.dismiss();
                                // Removes the dim set when the popup opened. The dismiss listener
                                // also does this.
                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                // setPackage limits the broadcast to this app's own receivers.
                                Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                msgintent.setPackage(mContext.getPackageName());
                                msgintent.putExtra("status", "request_finished");
                                mContext.sendBroadcast(msgintent);
                                PerformAsyncTask(mContext, "Syncing Requests", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        try {
                                            OutletChangeRequestDB crRel = new OutletChangeRequestDB(mContext);
                                            // Sync failures are only logged, so the completion
                                            // callable still broadcasts change_request_updated.
                                            crRel.performSyncData(mContext, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        msgintent.setPackage(mContext.getPackageName());
                                        msgintent.putExtra("status", "change_request_updated");
                                        mContext.sendBroadcast(msgintent);
                                        return null;
                                    }
                                });
                                verticalMappingList.clear();
                                new AppScope(mContext).main().startHomeFragment();
                            } else {
                                Toast.makeText(mContext, errorMsg[0], Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                rm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        errorMsg[0] = "";
                        JSONObject requestObj = new JSONObject();
                        // Both default to empty when the retailer row is missing or lacks the
                        // field.
                        String cust_gst = "", cust_pan = "";
                        try {
                            OEDataRow customer = new RetailerDB(mContext).select(outletID);
                            if (customer != null){
                                if (customer.hasField("gst_id")){
                                    cust_gst = customer.getString("gst_id");
                                }
                                if (customer.hasField("pan")){
                                    cust_pan = customer.getString("pan");
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        try {
                            requestObj.put("partner_id", outletID);
                            requestObj.put("type", "retailer");
                            requestObj.put("partner_name", partnername);
                            requestObj.put("gst_id", cust_gst);
                            requestObj.put("pan", cust_pan);

                            // non_vertical is sent only while this feature is installed.
                            if (ModulesConfig.IsInstalled("feature_mobile_duplicate_check", mContext)){
                                requestObj.put("non_vertical", true);
                            }

                            if (beatPlanID[0] > 0){
                                requestObj.put("beat_id", beatPlanID[0]);
                            } else {
                                errorMsg[0] = "Invalid Beat. Kindly select a valid Beat.";
                            }
                            if (errorMsg[0].equalsIgnoreCase("")) {
                                if (verticalMap[0].size() > 0) {
                                    JSONArray vmArray = new JSONArray();
                                    for (OEDataRow row : verticalMap[0]) {
                                        JSONObject vmValsObj = new JSONObject();
                                        // This payload uses dist_id under "verticals" and adds the
                                        // current user as sman_id and sman_name. The lead_create
                                        // path sends supplier_id under "vm" instead. Rows without
                                        // a supplier are left out of both.
                                        if (row.getInt("supplier_id") > 0){
                                            vmValsObj.put("dist_id", row.getInt("supplier_id"));
                                            vmValsObj.put("bg_id", row.getInt("vertical_id"));
                                            vmValsObj.put("salesman", row.getString("salesman"));
                                            vmValsObj.put("salesman_id", row.getInt("salesman_id"));
                                            vmValsObj.put("sman_id", OEUser.current(mContext).getUserId());
                                            vmValsObj.put("sman_name", OEUser.current(mContext).getUsername());
                                            vmArray.put(vmValsObj);
                                        }
                                    }
                                    // The category is taken from the first row's vertical only,
                                    // and is sent only when it is non-empty.
                                    if (ModulesConfig.IsInstalled("feature_vertical_categ_dup_check", mContext)){
                                        OEDataRow verticalType = null;
                                        if (verticalMap[0].size() > 0){
                                            verticalType = new BeatPlanTypeDB(mContext).select
                                                    (verticalMap[0].get(0).getInt("vertical_id"));
                                        }
                                        if (verticalType != null && verticalType.hasField("category")
                                            && !verticalType.getString("category").equalsIgnoreCase("")){
                                            requestObj.put("category", verticalType.getString("category"));
                                        }
                                    }
                                    if (vmArray.length() > 0) {
                                        requestObj.put("verticals", vmArray);
                                    } else {
                                        errorMsg[0] = "Select atleast one vertical supplier mapping.";
                                    }
                                } else {
                                    errorMsg[0] = "Select atleast one vertical supplier mapping.";
                                }
                            }

                            if (errorMsg[0].equalsIgnoreCase("")) {
                                // These locals shadow the fields of the same names. The first
                                // callable writes them and the completion callable reads them, so
                                // the arrays carry the result between the two.
                                final boolean[] proceed = new boolean[1];
                                final String[] duplicateReason = new String[1];
                                final int[] duplicateErrorCode = new int[1];
                                final int[] duplicateRetailerID = new int[1];
                                PerformAsyncTask(mContext, "Checking for duplicate", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        OdooSyncResponse response = new OdooSyncResponse();
                                        RetailerDB retailerDB = new RetailerDB(mContext);
                                        // The server answer must parse as a JSON object with
                                        // "message" and "code". A missing key throws inside the
                                        // callable before any of the shared arrays below are read.
                                        response = retailerDB.callMethod("partner_duplicate_check_v2", requestObj,
                                                response);
                                        JSONObject dupCheckResults = new JSONObject(response.get().result.toString());
                                        proceed[0] = false;
                                        duplicateReason[0] = dupCheckResults.getString("message");
                                        duplicateErrorCode[0] = dupCheckResults.getInt("code");
                                        JSONArray resultArray = new JSONArray();
                                        // Code 201 sets proceed and skips "data". For any other
                                        // code, "data" must be present or the callable throws.
                                        // duplicateRetailerID stays 0 when the array is empty or
                                        // its first entry has no partner_id.
                                        if (duplicateErrorCode[0] == 201) {
                                            proceed[0] = true;
                                        } else {
                                            resultArray = dupCheckResults.getJSONArray("data");
                                        }
                                        JSONObject json = null;
                                        if (resultArray.length() > 0) {
                                            json = resultArray.getJSONObject(0);
                                            if (json != null && json.has("partner_id")) {
                                                duplicateRetailerID[0] = json.getInt("partner_id");
                                            }
                                        }
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // Only codes 301 and 401 act, and only while
                                        // feature_duplicate_entity_to_beat is installed. Every
                                        // other code, including 201, and either of these with the
                                        // feature off, ends in the "Invalid Response" dialog.
                                        if (duplicateErrorCode[0] == 301 && ModulesConfig.IsInstalled
                                                ("feature_duplicate_entity_to_beat", mContext)) {
                                            ShowCustomAlertDialog(mContext, "Entity Exists!", duplicateReason[0]
                                                    + "\n\nCan not create a new Entity. \n\n Do you want to add this " +
                                                            "Entity to your beat?", false, "YES",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                            // Read when YES is pressed, so it holds the
                                                            // partner_id from the duplicate check.
                                                            final int retailerID = duplicateRetailerID[0];
                                                            try {
                                                                // Checked again because the spinner can change
                                                                // between Submit and the dialog answer.
                                                                // performCurrentBeatSync below relies on a positive
                                                                // id.
                                                                if (beatPlanID[0] > 0) {
                                                                    PerformAsyncTask(mContext, "Updating . . . ", new Callable<String>() {
                                                                        int lastretailerseq = 0;

                                                                        @Override
                                                                        public String call() throws Exception {
                                                                            OEValues values = new OEValues();
                                                                            values.put("retailer_id", outletID);
                                                                            values.put("beat_plan_id", beatPlanID[0]);


                                                                            boolean isSequnceIncrement = true;
                                                                            BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(mContext);
                                                                            // Finds the most recent beat_orders row from today
                                                                            // for this beat plan, and that retailer's sequence
                                                                            // in the same plan. The left join plus coalesce
                                                                            // gives 0 when the visited retailer has no
                                                                            // beat_plan_retailer row, so 0 means "no usable
                                                                            // position" either way. OEDate.getDay() must return
                                                                            // the same yyyy-mm-dd form that strftime produces,
                                                                            // or nothing ever matches.
                                                                            String ontimeinquery = "select coalesce(bpr.sequence, 0) as next_sequence from beat_orders bo left join beat_plan_retailer bpr on bpr.retailer_id = bo" +
                                                                                    ".retailer_id and bpr.beat_plan_id = " +
                                                                                    beatPlanID[0] + " where " +
                                                                                    " strftime('%Y-%m-%d', bo.device_time) ='" + OEDate.getDay() + "' and bo" +
                                                                                    ".beat_plan_id = " + beatPlanID[0] +
                                                                                    " order by bo.device_time desc limit 1";

                                                                            Cursor c2 = new BeatScheduleDB(mContext).RawQuery(ontimeinquery);
                                                                            //check sequence through beat order first
                                                                            if (c2.moveToFirst()) {
                                                                                // sequence of the last retailer visited today in this beat, 0 when it has none
                                                                                lastretailerseq = c2.getInt(0);
                                                                            }

                                                                            //if sequence is already valid, then no need to check for beat_plan_retailer biggest sequence
                                                                            if (lastretailerseq == 0) {
                                                                                //get sequence through beat_plan_retailer if we have valid one
                                                                                if (beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatPlanID[0]).size() > 0) {
                                                                                    // With no usable visit today, the new entry is
                                                                                    // appended after the plan's biggest sequence and no
                                                                                    // existing rows are shifted. For example, with
                                                                                    // sequences 1 to 5 it gets 6. When the plan has no
                                                                                    // rows at all, lastretailerseq stays 0, the
                                                                                    // increment stays on and the entry gets 1.
                                                                                    isSequnceIncrement = false;
                                                                                    lastretailerseq = beatPlanRetailerDB.getBiggest("sequence", "beat_plan_id=" + beatPlanID[0]);
                                                                                }
                                                                            }

                                                                            // The new entry goes right after lastretailerseq and
                                                                            // is created UN_SYNCED, so it is uploaded with the
                                                                            // shifted rows.
                                                                            values.put("sequence", lastretailerseq + 1);
                                                                            new BeatPlanRetailerDB(mContext).create(values, OEDatabase.SYNC_STATUS.UN_SYNCED);

                                                                            if (isSequnceIncrement) {
                                                                                // Runs only when the position came from today's
                                                                                // visit, to open a gap after the visited retailer.
                                                                                // For example, a visit at sequence 3 gives the new
                                                                                // entry 4, and rows at 4 and 5 move to 5 and 6. Rows
                                                                                // for retailerID are excluded, and shifted rows also
                                                                                // get sync_status changed so the new order is sent
                                                                                // up.
                                                                                beatPlanRetailerDB.ExecuteQuery("update beat_plan_retailer set sequence=sequence + 1 , sync_status = 1 where retailer_id != " + retailerID + " and beat_plan_id = " + beatPlanID[0] + " and sequence >= " + (lastretailerseq + 1));
                                                                            }
                                                                            // Only rows that have a supplier are saved as local
                                                                            // distributor links for the existing entity. A row's
                                                                            // potential goes into config_json.
                                                                            if (verticalMap[0].size() > 0) {
                                                                                for (OEDataRow distretMap : verticalMap[0]) {
                                                                                    if (distretMap.getInt("supplier_id") > 0) {
                                                                                        OEValues vmVals = new OEValues();
                                                                                        vmVals.put("customer_id", retailerID);
                                                                                        vmVals.put("supplier_id", distretMap.getInt("supplier_id"));
                                                                                        vmVals.put("bg_id", distretMap.getInt("vertical_id"));
                                                                                        if (distretMap.hasField("potential")) {
                                                                                            JSONObject valObj = new JSONObject();
                                                                                            valObj.put("potential", distretMap.getString
                                                                                                    ("potential"));
                                                                                            vmVals.put("config_json", valObj);
                                                                                        }
                                                                                        new DistributorRetailerRelDB(mContext).create(vmVals);
                                                                                    }
                                                                                }
                                                                            }
                                                                            // Replaced after saving so a second run cannot
                                                                            // recreate the same links.
                                                                            verticalMap[0] = new ArrayList<OEDataRow>();
                                                                            new BeatOrdersDB(mContext).CreateBeatActivity("Create", retailerID,
                                                                                    beatPlanID[0], 0, "CRUD", false, 0);

                                                                            RetailerService.PerformUpload(mContext);

                                                                            if (beatPlanID[0] > 0) {
                                                                                BeatPlanService.performCurrentBeatSync(mContext, beatPlanID[0], 0);
                                                                            }
                                                                            return null;
                                                                        }
                                                                    }, new Callable<String>() {
                                                                        @Override
                                                                        public String call() {
                                                                            // Completion order: close the popup, step back,
                                                                            // broadcast retailer_sync success, clear the shared
                                                                            // list, then open home.
                                                                            popupWindow.dismiss();
                                                                            new AppScope(mContext).main().onBackPressed();
                                                                            Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                                            msgintent.setPackage(mContext.getPackageName());
                                                                            msgintent.putExtra("status", "Retailer Added Successfully");
                                                                            msgintent.putExtra("retailer_sync", "success");
                                                                            mContext.sendBroadcast(msgintent);
                                                                            verticalMappingList.clear();
                                                                            new AppScope(mContext).main().startHomeFragment();
                                                                            return null;
                                                                        }
                                                                    });
                                                                } else {
                                                                    Toast.makeText(mContext, "Select a valid Beat Plan.", Toast.LENGTH_LONG).show();
                                                                }
                                                            } catch (Exception e2) {
                                                                try {
                                                                    e2.printStackTrace();
                                                                    Toast.makeText(mContext, "Some Error Occured", Toast.LENGTH_LONG).show();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    },
                                                    "Cancel", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                        } else if (duplicateErrorCode[0] == 401 && ModulesConfig.IsInstalled
                                                ("feature_duplicate_entity_to_beat", mContext)) {
                                            // This request stores the server's message as val1,
                                            // not the reason passed in. "verticals" is swapped for
                                            // a "vm" array in the supplier_id form used by the
                                            // lead_create path. salesman_id is copied only when a
                                            // row has it. "vm" is left out when no row has a
                                            // supplier, and the request is still saved.
                                            ShowAlertDialog(mContext, "Entity Exists!", duplicateReason[0]
                                                    + "\n\nCan not create a new Entity. \n\n Do you want to raise a request " +
                                                            "to map it to your beat?", "Raise Request",
                                                    new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                    try {
                                                        OEValues newRequest = new OEValues();
                                                        newRequest.put("req_date", OEDate.getDate());
                                                        newRequest.put("comments", "Extend vertical mapping.");
                                                        newRequest.put("status", "draft");
                                                        newRequest.put("request_type", "extend_outlet_vertical");
                                                        newRequest.put("request_label", "Extend Vertical Mapping");
                                                        newRequest.put("outlet_id", outletID);
                                                        newRequest.put("user_id", OEUser.current(mContext).getUserId());
                                                        newRequest.put("partner_type", "user");
                                                        newRequest.put("create_uid", OEUser.current(mContext).getUserId());
                                                        newRequest.put("val1", duplicateReason[0]);
                                                        if (verticalMap[0].size() > 0) {
                                                            if (requestObj.has("verticals")) {
                                                                requestObj.remove("verticals");
                                                            }
                                                            JSONArray vmArray = new JSONArray();
                                                            for (OEDataRow row : verticalMap[0]) {
                                                                if (row.getInt("supplier_id") > 0) {
                                                                    JSONObject vmValsObj = new JSONObject();
                                                                    vmValsObj.put("supplier_id", row.getInt("supplier_id"));
                                                                    vmValsObj.put("bg_id", row.getInt("vertical_id"));
                                                                    if (row.hasField("salesman_id")) {
                                                                        vmValsObj.put("salesman_id", row.getInt("salesman_id"));
                                                                    }

                                                                    if (row.hasField("potential")) {
                                                                        JSONObject valObj = new JSONObject();
                                                                        valObj.put("potential", row.getString("potential"));
                                                                        vmValsObj.put("config_json", valObj);
                                                                    }
                                                                    vmArray.put(vmValsObj);
                                                                }
                                                            }
                                                            if (vmArray.length() > 0) {
                                                                requestObj.put("vm", vmArray);
                                                            }
                                                        }
                                                        newRequest.put("val2", requestObj);
                                                        new OutletChangeRequestDB(mContext).create(newRequest);

                                                        Toast.makeText(mContext, "Request Confirmed!", Toast.LENGTH_SHORT).show();
                                                        popupWindow.dismiss();
                                                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                                        Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                        msgintent.setPackage(mContext.getPackageName());
                                                        msgintent.putExtra("status", "request_finished");
                                                        mContext.sendBroadcast(msgintent);
                                                        PerformAsyncTask(mContext, "Syncing Requests", new Callable<String>() {
                                                            @Override
                                                            public String call() throws Exception {
                                                                try {
                                                                    OutletChangeRequestDB crRel = new OutletChangeRequestDB(mContext);
                                                                    crRel.performSyncData(mContext, false);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                return null;
                                                            }
                                                        }, new Callable<String>() {
                                                            @Override
                                                            public String call() throws Exception {
                                                                Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                                msgintent.setPackage(mContext.getPackageName());
                                                                msgintent.putExtra("status", "change_request_updated");
                                                                mContext.sendBroadcast(msgintent);
                                                                // Here the list is cleared and home is opened only
                                                                // from the completion callable, after the sync step
                                                                // has run.
                                                                verticalMappingList.clear();
                                                                new AppScope(mContext).main().startHomeFragment();
                                                                return null;
                                                            }
                                                        });
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                        Toast.makeText(mContext, "Something went wrong raising a request. Kindly contact support team.",
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }, "Cancel", new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                }
                                            });
                                        } else {
                                            ShowAlertDialog(mContext, "Invalid Response",
                                                    "Kindly retry or contact support team . . .");
                                        }
                                        return null;
                                    }
                                });
                            } else {
                                Toast.makeText(mContext, errorMsg[0], Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The reason line is hidden when the text is empty.
            if (!reason.equalsIgnoreCase("")){
                reas.setText(reason);
                reas.setVisibility(View.VISIBLE);
            } else {
                reas.setVisibility(View.GONE);
            }

            // The same array as beatPlanID, so spinner choices are seen by the Submit handlers.
            final int[] beatPlanID1 = beatPlanID;
            ModifiedSearchableSpinner beatView = (ModifiedSearchableSpinner) popupView.findViewById(R.id.beatSelectionSpinner);
            List<SpinnerObject> objs = new ArrayList<>();
            // The placeholder sits at index 0, so spinner positions map directly to indexes in
            // objs.
            objs.add(new SpinnerObject(0, "Select a Beat."));
            // Only active beats whose salesman is a team member are listed. The member list's
            // toString is stripped of brackets to form the IN list. For example, [5, 7] becomes
            // "5, 7".
            for (OEDataRow row : new BeatPlanDB(mContext).selectRaw("beat_plan_active = 'true' and salesman_id in " +
                    "(" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") +
                    ")" )) {
                objs.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }

            ArrayAdapter beatAdap = new ArrayAdapter(mContext, R.layout.spinner_item_newui, objs);
            beatView.setAdapter(beatAdap);
            beatView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    beatPlanID1[0] = (int) objs.get(i).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            RecyclerView vListView = (RecyclerView) popupView.findViewById(R.id.verticals_list);
            final PartnerVerticalMapAdapter vmRelAdapter = new PartnerVerticalMapAdapter(result, mContext, false);
            vListView.setAdapter(vmRelAdapter);
            vListView.setHasFixedSize(true);
            vListView.setNestedScrollingEnabled(false);
            vmRelAdapter.notifyDataSetChanged();
            vListView.setLayoutManager(new LinearLayoutManager(mContext));

            // Rows are seeded only when the adapter has none. They come from mappingsJson
            // (dist_id, bg_id and sman_id keys) when given. Otherwise there is one "Not Set" row
            // per vertical type, with the current user as salesman, and Submit skips those rows
            // until a supplier is set.
            if (vmRelAdapter.getVerticalMaps().size() == 0) {
                if (mappingsJson != null && mappingsJson.length() > 0){
                    for (int j = 0; j < mappingsJson.length(); j ++){
                        OEDataRow prow = new OEDataRow();
                        prow.put("supplier_id", mappingsJson.getJSONObject(j).getInt("dist_id"));
                        prow.put("supplier", mappingsJson.getJSONObject(j).getString("dist_name"));
                        prow.put("vertical_id", mappingsJson.getJSONObject(j).getInt("bg_id"));
                        prow.put("vertical", mappingsJson.getJSONObject(j).getString("bg_name"));
                        prow.put("salesman_id", mappingsJson.getJSONObject(j).getInt("sman_id"));
                        prow.put("sname", mappingsJson.getJSONObject(j).getString("sman_name"));
                        verticalMap[0].add(prow);
                    }
                } else {
                    try {
                        for (OEDataRow row : new PartnerTypeDB(mContext).getVerticalTypes()) {
                            OEDataRow prow = new OEDataRow();
                            prow.put("supplier_id", 0);
                            prow.put("supplier", "Not Set");
                            prow.put("vertical_id", row.getInt("id"));
                            prow.put("vertical", row.getString("name"));
                            prow.put("salesman_id", OEUser.current(mContext).getUserId());
                            prow.put("sname", OEUser.current(mContext).getUsername());
                            verticalMap[0].add(prow);
                        }
                    } catch (Exception e){
                        // A failure here is only logged, so the list may be partial or empty, and
                        // Submit then shows the "select at least one" message.
                        e.printStackTrace();
                    }
                }
                vmRelAdapter.setData(verticalMap[0]);
            }

            final PopupWindow dismissWindow = popupWindow;
            cls.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    dismissWindow.dismiss();
                }
            });
            rejectBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    dismissWindow.dismiss();
                }
            });

            // Focusable so the popup takes input and the back key dismisses it.
            popupWindow.setFocusable(true);
            // Dims the main frame (220 of 255) while the popup is up. Every close path sets it
            // back to 0.
            scope.main().mainframe.getForeground().setAlpha(220);
            final AppScope scopecopy = scope;
            // Posted so the popup is shown once the drawer layout can anchor it, not during the
            // current call.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(scopecopy.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
            // Covers dismissals that bypass the buttons, such as the back key, so the dim is
            // always cleared.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });
        } catch (Exception e){
            // Covers JSON errors in mappingsJson too. The popup is then not shown.
            e.printStackTrace();
            Toast.makeText(mContext, "Error showing the popup. Kindly check with support team.", Toast.LENGTH_SHORT).show();
        }
    }
}
