/*
 * Lets the user record a no-order feedback activity for a retailer or distributor and then closes
 * the screen. onCreateView reads the fragment arguments into fields, fills the spinner with
 * activity types filtered by action_type, and wires the two buttons. The OK handler resolves the
 * retailer id, builds one BeatOrdersDB row from the selected type, the comment, the ids and a
 * distance, and saves it. It then updates the schedule and retailer flags, appends the activity to
 * the visit's config_json when the visits module is installed, and starts a background upload.
 * Finally it sends the attendance broadcast and pops the back stack.
 */
package com.renroza.salesdiary.beatorders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.visits.VisitsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeatOrderDetails extends BaseFragment {

    View mView;
    EditText comment;
    Button okButton, cancelButton;
    /**
     * retailer_mid defaults to "" rather than null, so the length check in UPDATE_ID_FROM_MID can
     * run when no mid was passed; callingFrom picks the table the OK handler reads.
     */
    String retailer_mid = "", callingFrom;
    /**
     * Zero in any of these ids means the argument was absent, and the OK handler skips or falls
     * back on that value.
     */
    int retailer_id, beat_schedule_id, beat_plan_id;
    Boolean isDoctor = false;
    Bundle bundle;
    ModifiedSearchableSpinner activityType;
    boolean isPrimaryOrder = false;
    /**
     * Unscheduled-visit flag, written into the saved record as "uv".
     */
    boolean uv = false;
    /**
     * Visit row that the activity is appended to; it stays 0 when no visit_id argument is given.
     */
    int visitID = 0;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new BeatOrdersDB(getActivity());
    }

    @Override
    protected String setFragmentTitle() {
        return "Feedback";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.beat_order_detail, container, false);
        activityType = (ModifiedSearchableSpinner) mView.findViewById(R.id.activity_type_spinner);
        comment = (EditText) mView.findViewById(R.id.beat_order_comment);
        okButton = (Button) mView.findViewById(R.id.okNumButton);
        cancelButton = (Button) mView.findViewById(R.id.cancelNumButton);
        comment.setHint("Please Leave Detailed Feedback Here");
        // Arguments are read with containsKey before each get, so an absent key leaves that field
        // at its default.
        bundle = getArguments();
        if (bundle.containsKey("retailer_id"))
            retailer_id = bundle.getInt("retailer_id");
        // A null or empty mid is ignored, which keeps the "" default.
        if (bundle.containsKey("retailer_mid") && bundle.getString("retailer_mid") != null
                && bundle.getString("retailer_mid").length() > 0)
            retailer_mid = bundle.getString("retailer_mid");
        if (bundle.containsKey("is_doctor") && bundle.get("is_doctor") != null)
            isDoctor = bundle.getBoolean("is_doctor");
        if (bundle.containsKey("beat_plan_id"))
            beat_plan_id = bundle.getInt("beat_plan_id");
        if (bundle.containsKey("beat_schedule_id"))
            beat_schedule_id = bundle.getInt("beat_schedule_id");
        // With visit frequency / must-visit features the caller decides whether the visit is unscheduled
        if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext)
                || ModulesConfig.IsInstalled("feature_show_must_visit", mContext)) {
            // With either feature installed, a missing unscheduled_visit argument makes the visit
            // unscheduled.
            if (bundle != null && bundle.containsKey("unscheduled_visit"))
                uv = bundle.getBoolean("unscheduled_visit");
            else
                uv=true;
        } else {
            // Without those features the flag follows the schedule id: beat_schedule_id 42 gives
            // uv false, and 0 gives uv true.
            if (beat_schedule_id != 0)
                uv = false;
            else
                uv = true;
        }
        if (bundle.containsKey("visit_id"))
            visitID = bundle.getInt("visit_id");
        // Called from a primary-order screen, the spinner lists "Primary No Order" types instead
        // of "No Order" types.
        if (bundle.containsKey("calling_no_order_from") &&
                bundle.getString("calling_no_order_from").equalsIgnoreCase("Primary Order"))
            isPrimaryOrder = true;
        // Only "retailer" (any case) looks the partner up in RetailerDB; any other value uses
        // DistributorDB.
        if (bundle.containsKey("calling_from"))
            callingFrom = bundle.getString("calling_from");
        else
            callingFrom = "retailer";
        // The list starts empty, so a query failure gives the spinner an empty adapter, and OK
        // then finds no selected item and shows the error toast.
        List<SpinnerObject> data = new ArrayList<>();
        try {
            // In the pharma build, doctor partners get the "Doctor" activity types in place of the
            // no-order types.
            if (MainActivity.isPharma && isDoctor) {
                String[] arg = {"Doctor"};
                BeatActivityTypeDB db = new BeatActivityTypeDB(getActivity());
                data = db.SelectSpinnerData("id", "name", "action_type = ?", arg, null);
            } else {
                String[] arg = new String[]{"No Order"};
                if (isPrimaryOrder)
                    arg = new String[]{"Primary No Order"};
                BeatActivityTypeDB db = new BeatActivityTypeDB(getActivity());
                data = db.SelectSpinnerData("id", "name", "action_type = ?", arg, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<SpinnerObject> feedbackstatus = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item_newui, data);
        activityType.setAdapter(feedbackstatus);
        // The loop selects only the first entry (index 0) and then breaks; an empty list leaves
        // the spinner with no selection.
        for (SpinnerObject spinnerObject : data) {
            activityType.setSelection(data.indexOf(spinnerObject));
            break;
        }
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // Cancel clears the back-press handler and pops only when there is a back-stack
                // entry, so on an empty stack the button does nothing.
                if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().getSupportFragmentManager().popBackStack();
                }
            }
        });
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(final View v) {
                // Null when the adapter is empty, for example when no activity type matched the
                // filter.
                SpinnerObject spinCode = (SpinnerObject)activityType.getSelectedItem();
                if (spinCode == null) {
                    Toast.makeText(mContext, "Something Went Wrong, Contact support", Toast.LENGTH_LONG).show();
                    return;
                }
                int spinnerCodeID = (Integer) spinCode.getId();
                try {
                    List<OEDataRow> records = null;
                    JSONObject data = new JSONObject();
                    // This must run before the zero check below, so a partner passed only by its
                    // mid is resolved to a local id rather than rejected.
                    UPDATE_ID_FROM_MID();
                    // Each early return here skips the back-stack pop at the end of the handler,
                    // so the screen stays open after the toast.
                    if (retailer_id == 0) {
                        Toast.makeText(mContext, "Something Went Wrong, Contact support", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (callingFrom.equalsIgnoreCase("retailer")) {
                        records = new RetailerDB(getActivity()).select("id = ?", new String[]{retailer_id + ""});
                        if (records == null || records.size() == 0) {
                            Toast.makeText(mContext, "Something Went Wrong, Contact support", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        records = new DistributorDB(getActivity()).select("id = ?", new String[]{retailer_id + ""});
                        if (records == null || records.size() == 0) {
                            Toast.makeText(mContext, "Something Went Wrong, Contact support", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // GetLocation seeds the row values, and every field added below goes into that
                    // same OEValues.
                    BeatOrdersDB db = new BeatOrdersDB(getActivity());
                    List<OEDataRow> noOrderprimary = null;
                    OEValues values = db.GetLocation();
                    values.put("day", OEDate.getLocalDay());
                    // With no beat plan id passed, the first BeatPlanRetailerDB row for the
                    // retailer supplies beat_plan_id for the saved row. The field itself stays 0,
                    // so updateBeatRetailerIndicator below still receives 0, and a lookup error is
                    // only logged.
                    if (beat_plan_id == 0) {
                        // Fall back to the beat plan the retailer belongs to
                        try {
                            noOrderprimary = new BeatPlanRetailerDB(getActivity()).select("retailer_id = ?", new String[]{retailer_id + ""});
                            if (noOrderprimary.size() > 0) {
                                values.put("beat_plan_id", noOrderprimary.get(0).getM2ORecord("beat_plan_id").getValue());
                            }
                        } catch (Exception e) {
                            aLog.error(e);
                        }

                    }
                    // An explicit plan id is written only when non-zero, so it never overwrites
                    // the fallback value with 0.
                    if (beat_plan_id != 0)
                        values.put("beat_plan_id", beat_plan_id);
                    if (beat_schedule_id != 0)
                        values.put("beat_schedule_id", beat_schedule_id);
                    values.put("retailer_name", records.get(0).getString("name"));
                    values.put("uv", uv);
                    // The id comes from the fetched row rather than the field, so it matches the
                    // table that was actually queried.
                    values.put("retailer_id", records.get(0).getInt("id"));
                    values.put("salesman_id", OEUser.current(getActivity()).getUserId());
                    // The type is fetched again by its id to read save_location, name and
                    // action_type. If it is missing, the handler logs and returns without saving
                    // or closing the screen.
                    List<OEDataRow> beatAction = new BeatActivityTypeDB(getActivity()).select("id = ?", new String[]{spinnerCodeID + ""});
                    if (beatAction.size() == 0) {
                        aLog.error("Beat Activity Create Not Found in Master");
                        return;
                    }
                    int actionCount = beatAction.size();
                    boolean IsSaveLocation = false;
                    // Rows without a save_location field are treated as false.
                    if (beatAction.get(0).hasField("save_location")) {
                        IsSaveLocation = beatAction.get(0).getBoolean("save_location");
                    }
                    String location = "";
                    // The location name is only a fixed placeholder when the type asks for a saved
                    // location, and an empty string otherwise.
                    if (IsSaveLocation)
                        location = "Location Unavailable.";

                    values.put("location_name", location);
                    values.put("type_id", beatAction.get(0).getInt("id"));
                    values.put("comments", comment.getText().toString());
                    String valueText = beatAction.get(0).getString("name");
                    // This JSON mirrors part of the saved row and becomes one entry in the visit's
                    // activities list; "name" and "value" both hold the type name.
                    data.put("action", beatAction.get(0).getString("action_type"));
                    data.put("name", beatAction.get(0).getString("name"));
                    data.put("value", beatAction.get(0).getString("name"));
                    data.put("type_id", beatAction.get(0).getInt("id"));
                    data.put("comments", comment.getText().toString());


                    // Distance is 0 when both stored coordinates are exactly 0, -1 when either
                    // field is missing, and otherwise the tracker's distance from the current
                    // position. Note that longitude is passed before latitude.
                    if (records.get(0).hasField("partner_latitude") && records.get(0).hasField("partner_longitude")) {
                        float lat = Float.parseFloat(records.get(0).get("partner_latitude").toString());
                        float lon = Float.parseFloat(records.get(0).get("partner_longitude").toString());
                        if (lat == 0f && lon == 0f) {
                            values.put("distance", 0);
                        } else {
                            values.put("distance", MainActivity.getLocationTracker().getDistanceTo(lon, lat));
                        }
                    } else {
                        values.put("distance", -1);
                    }
                    try {
                        // Mark the retailer as visited without an order
                        if (beat_schedule_id != 0 && retailer_id != 0) {
                            BeatScheduleDB beatPlan = new BeatScheduleDB(getActivity());
                            // The id is an int concatenated into the SQL, so only digits reach the
                            // query. The flag is set only when both the schedule and retailer ids
                            // are non-zero, and a failure is logged without stopping the save.
                            String qry = "UPDATE  res_retailer SET noorder_taken = 1 WHERE res_retailer.id=" + retailer_id;
                            beatPlan.ExecuteQuery(qry);
                        }
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                    // The beat order row is created only after every value above has been filled
                    // in.
                    db.create(values);

                    if (ModulesConfig.IsInstalled("module_visits", mContext))
                    {
                        // updateVisitActivity rethrows as a RuntimeException, which the outer
                        // catch takes. The later steps (indicator, schedule, upload, broadcast)
                        // are then skipped, but the screen still closes.
                        updateVisitActivity(mContext, data, visitID);
                    }
                    BeatOrdersDB.updateBeatRetailerIndicator(mContext, beat_plan_id, retailer_id);
                    if (beat_schedule_id != 0)
                        BeatOrdersDB.updateBeatSchedule(mContext, beat_schedule_id);
                    // The upload runs off the UI thread; when it finishes, the SYNC_FINISH
                    // broadcast is limited to this app's own package.
                    PerformBackGroundTask(getActivity(), "Syncing Activities", new Callable<String>() {
                        @Override
                        public String call() {
                            BeatOrdersService.PerformUpload(mContext);
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.setPackage(mContext.getPackageName());
                            intent.putExtra("status", "Activity Sync Complete");
                            mContext.sendBroadcast(intent);
                            return null;
                        }
                    });
                    ComboCartObject.UpdateRetailerStatus(getActivity(), beat_schedule_id, retailer_id);

                    // Unlike the sync broadcast, this one sets no package, so any receiver
                    // registered for the action can get it.
                    Intent attIntent = new Intent();
                    attIntent.setAction("com.renroza.salesdiary.MARK_ATTENDANCE");
                    mContext.sendBroadcast(attIntent);
                    // The keyboard is hidden using the clicked button's window token before the
                    // fragment is popped.
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().getSupportFragmentManager().popBackStack();
                }
            }
        });
        return mView;
    }

    /**
     * Looks the retailer up by its mid only when no positive id is known and the mid is non-empty.
     * If no row is found the id is left unchanged, and any error is logged.
     */
    public void UPDATE_ID_FROM_MID() {
        try {
            if (retailer_id <= 0 && retailer_mid.length() > 0) {
                OEDataRow partner = new RetailerDB(mContext).select(retailer_mid);
                if (partner != null) {
                    if (retailer_id != partner.getInt("id")) {
                        retailer_id = partner.getInt("id");
                    }
                }
            }
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    // Appends the activity to the visit's config_json "activities" list
    private void updateVisitActivity(Context mContext, JSONObject data, int visitID) {
        try {
            // An existing start_time in the activity is kept; otherwise the current date is
            // stamped.
            if (!data.has("start_time"))
                data.put("start_time", OEDate.getDate());
            VisitsDB visitsDB = new VisitsDB(mContext);
            // If no visit row exists for the id, nothing is written and the activity is dropped.
            OEDataRow visit = visitsDB.select(visitID);
            JSONObject visitObject = null;
            if (visit != null) {
                if (visit.hasField("config_json")) {
                    visitObject = visit.getJSON("config_json");
                    JSONArray jsonArray;
                    if (visitObject != null) {
                        // The activity is appended to an existing list. A missing list, a null
                        // config_json or a missing config_json field each get a fresh one-entry
                        // list.
                        if (visitObject.has("activities")) {
                            jsonArray = visitObject.getJSONArray("activities");
                            jsonArray.put(data);
                            visitObject.put("activities", jsonArray);
                            OEValues ovalues = new OEValues();
                            ovalues.put("config_json", visitObject);
                            // The whole config_json is written back, so other keys already in the
                            // object are kept alongside the updated list.
                            visitsDB.update(ovalues, visitID);
                        } else {
                            jsonArray = new JSONArray();
                            jsonArray.put(data);
                            visitObject.put("activities", jsonArray);
                            OEValues ovalues = new OEValues();
                            ovalues.put("config_json", visitObject);
                            visitsDB.update(ovalues, visitID);
                        }
                    } else {
                        // When config_json is null or absent, the new object holds only the
                        // activities key.
                        visitObject = new JSONObject();
                        jsonArray = new JSONArray();
                        jsonArray.put(data);
                        visitObject.put("activities", jsonArray);
                        OEValues ovalues = new OEValues();
                        ovalues.put("config_json", visitObject);
                        visitsDB.update(ovalues, visitID);
                    }
                } else {
                    visitObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(data);
                    visitObject.put("activities", jsonArray);
                    OEValues ovalues = new OEValues();
                    ovalues.put("config_json", visitObject);
                    visitsDB.update(ovalues, visitID);
                }
            }
        } catch (Exception e) {
            // Wrapping in an unchecked exception lets the caller's catch block stop the rest of
            // the save steps.
            throw new RuntimeException(e);
        }
    }
}
