package com.renroza.salesdiary.retailer;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.tracking.VirtualCallListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurableRetailerActionsFragment extends BaseFragment {


    private OEDataRow retailerRow;

    int beatplanid, beatscheduleid, retailer_id,territory_id;

    String selectedMode,selectedVCAction,actionType,callMode,checkoutStatus;

    private boolean isCheckedIn;
    private String phone_number;
    private long call_start_time,call_end_time;
    private long last_updated_time;
    private LinearLayout relCheckIn,relVirtualCall,set_reminder_layout;
    LinearLayout not_availalbe_layout,call_status_layout,retailerActionSequenceLayout;
    CheckBox chk_set_reminder;
    Button end_virtual_call;
    Bundle mainbundle;
    RadioGroup virtualCallTypeRadioGroup;
    RadioButton virtual_call_answered,virtual_call_not_answered;
    ModifiedSearchableSpinner activity_type_spinner;

    boolean isVirtualCall,unscheduled_visit;
    private TextView virtual_call_status;
    String checkin_mid;


    /**
     * Marks the retailer verified in the background only if the row has an id and that id still
     * exists locally. The retailer is then synced, and the screen is reloaded from mainbundle.
     */
    void verifyRetailer() {
        PerformAsyncTask(getActivity(), "Verifying . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (retailerRow.hasField("id")) {
                    RetailerDB rdb = new RetailerDB(getActivity());
                    OEDataRow shop = rdb.select(retailerRow.getInt("id").intValue());
                    if (shop != null) {
                        OEValues vals = new OEValues();
                        vals.put("is_verified", true);
                        db(getActivity()).update(vals, retailerRow.getInt("id").intValue());

                        RetailerService.PerformSingleRetailerSync(getActivity(), retailerRow.getInt("id"), false);
                        requestRetailerSync();
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                 LoadData(mainbundle);
                return null;
            }
        });
    }

    private void requestRetailerSync() {
        new DoRetailerSync(getActivity(), retailerRow, this).execute();
    }

    /**
     * Opens the stock list as a child fragment, passing the current beat, schedule, retailer and
     * territory ids and the unscheduled flag.
     */
    public void UpdateRetailerStock() {
        Bundle bun=new Bundle();
        bun.putInt("beat_plan_id",beatplanid);
        bun.putInt("retailer_id",retailer_id);
        bun.putInt("beat_schedule_id",beatscheduleid);
        bun.putInt("territory_id",territory_id);
        bun.putBoolean("unscheduled_visit",unscheduled_visit);
        new AppScope(mContext).main().startChildFragment(new RetailerProductStockList(), bun, true);
    }


    /**
     * Builds one button per virtual-call mode from the application's virtual_config. Tapping a
     * button creates the check-in and switches the screen into virtual-call mode.
     */
    private void showVCModePopup(Bundle vBundle) {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.vc_mode_selection_popup, null);
        LinearLayout layout_vc_modes = (LinearLayout)popupView.findViewById(R.id.virtualCallModes);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        JSONObject vcConfig = new JSONObject();
        try
        {
            ApplicationDB appdb = new ApplicationDB(mContext);
            // Only the first application row is used. If the table is empty, get(0) throws, is
            // caught here, and vcConfig stays empty.
            OEDataRow appRow = (OEDataRow)appdb.select().get(0);
            if (appRow.hasField("virtual_config"))
                vcConfig = new JSONObject(appRow.getString("virtual_config"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // If the config could not be read, vcConfig is still the empty object, so getJSONArray
        // throws a JSONException. No mode buttons are added, yet the popup is still dimmed and
        // shown below.
        try {
            JSONArray vcArray = vcConfig.getJSONArray("virtual_call");
            for(int i = 0; i < vcArray.length(); i++)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout_vc_mode_item = (LinearLayout)inflater.inflate(R.layout.vc_mode_selection_item, null);
                JSONObject item = vcArray.getJSONObject(i);
                // Each array entry is read as a one-key object whose key is the button label and
                // whose value is the mode tag. For example, {"Call": "verified"} gives a button
                // labelled "Call" tagged "verified". Only the first key of an entry is used.
                String modeKey = (String)item.keys().next();
                String mode = item.getString(item.keys().next());

                Button vcMode = (Button) layout_vc_mode_item.findViewById(R.id.vcMode);
                vcMode.setText(modeKey);
                vcMode.setTag(mode);


                // Verified modes are shown green and every other mode blue.
                if(mode.equalsIgnoreCase("verified"))
                {
                    vcMode.setBackgroundResource(R.drawable.green_rounded);
                }
                else
                {
                    vcMode.setBackgroundResource(R.drawable.blue_rounded_corner_bg);
                }

                vcMode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if(vcMode.getTag().toString().equalsIgnoreCase("verified")){
                            // An empty number stops a verified call before any check-in is
                            // created.
                            if (phone_number.equalsIgnoreCase("")) {
                                ShowAlertDialog(mContext, "Invalid Number", "No Phone number configured to perform call.");
                                return;
                            } else {

                                // Without READ_CALL_LOG the permission is requested with request
                                // code 10 and the tap ends here, before any check-in. The user has
                                // to tap the mode again after granting.
                                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                                    final String[] permission = new String[]{Manifest.permission.READ_CALL_LOG};
                                    ActivityCompat.requestPermissions( new AppScope(mContext).main(),permission, 10);
                                    Toast.makeText(mContext, "Kindly grant phone call permission to proceed . . .", Toast.LENGTH_SHORT).show();
                                    return;
                                }


                                callMode ="verified";
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call, so no CALL_PHONE permission is needed.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
                                startActivity(intent);
                            }
                        }

                        selectedMode = vcMode.getTag().toString();
                        selectedVCAction = vcMode.getText().toString();


                        // Starts each call with "not answered" selected until the user changes it.
                        virtual_call_not_answered.setChecked(true);


                        // The flag is false only when checkoutStatus is "incomplete" in any letter
                        // case, and true for every other status.
                        boolean unchecked_flag = checkoutStatus.equalsIgnoreCase("incomplete")?false:true;

                        // Do Checkin
                        if (selectedMode.equalsIgnoreCase("verified")) {
                            actionType = "Verified Virtual Call";
                        } else {
                            actionType = "Unverified Virtual Call";
                        }

                        try {
                            JSONObject callObj = new JSONObject();
                            callObj.put("actionType",actionType);
                            callObj.put("selectedVCAction",selectedVCAction);
                            callObj.put("selectedMode",selectedMode);
                            callObj.put("call_start_time",call_start_time);
                            callObj.put("call_end_time",call_end_time);



                            BeatOrdersDB db = new BeatOrdersDB(getActivity());
                            // A return value of 0 is treated as a failed check-in. The unchecked
                            // flag is stored as 1 or 0, and the serialized callObj is passed as
                            // call details.
                            int checkinID = db.CreateCheckIn(actionType, retailer_id, beatplanid, beatscheduleid, "Check In", unchecked_flag ? 1 : 0, selectedVCAction, actionType, callObj.toString(), unscheduled_visit, 0);

                            if (checkinID != 0) {
                                // A visit record is created only when the visits module is
                                // installed.
                                if(ModulesConfig.IsInstalled("module_visits",mContext))
                                    createVisit(vBundle);

                                // For a verified call, the phone listener tracks the call's state.
                                // For an unverified call, the start time is simply stamped at
                                // check-in.
                                if (selectedMode.equalsIgnoreCase("verified")) {
                                    call_status_layout.setVisibility(View.VISIBLE);
                                   startPhoneCallListener(phone_number);


                                } else
                                    call_start_time = new Date().getTime();


                                // The check-in row's mid is kept in checkin_mid for use after
                                // check-in.
                                OEDataRow chkinRow = (OEDataRow) db.select(checkinID);
                                checkin_mid = chkinRow.getString("mid");

                                last_updated_time = (new Date()).getTime();

                                isCheckedIn = true;
                                // Tells the location tracker that this retailer is now checked in.
                                LocationTracker.setCheckIn(retailerRow, true);
                                isVirtualCall = true;
                                LoadData(mainbundle);
                            } else {
                                Toast.makeText(getActivity(), "Failed to Check-In, contact support team!!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        virtualCallTypeRadioGroup.setVisibility(View.VISIBLE);
                        not_availalbe_layout.setVisibility(View.GONE);
                        retailerActionSequenceLayout.setVisibility(View.VISIBLE);

                        relVirtualCall.setVisibility(View.GONE);
                        relCheckIn.setVisibility(View.GONE);
                        chk_set_reminder.setVisibility(View.VISIBLE);
                        end_virtual_call.setVisibility(View.VISIBLE);

                        // Resets the outcome to "Completed". The not-answered branches below then
                        // replace it with a chosen reason.
                        actionType = "Completed";

                        if(selectedMode.equalsIgnoreCase("verified")){
                            call_status_layout.setVisibility(View.VISIBLE);
                            // call_state is read once here, so this label shows the state at the
                            // moment of the tap.
                            virtual_call_status.setText("Call Status : " + VirtualCallListener.call_state);
                        } else{
                            call_status_layout.setVisibility(View.GONE);
                        }

                        chk_set_reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {

                                if(isChecked) {
                                    set_reminder_layout.setVisibility(View.VISIBLE);
                                }else {
                                    set_reminder_layout.setVisibility(View.GONE);
                                }
                            }
                        });

                        // if virtual call then allow user to modify his/her status of the call
                        if(isVirtualCall && selectedMode.equalsIgnoreCase("verified")){
                            // While the listener still reports "not started", the reason picker is
                            // shown and the answered/not-answered choice is hidden.
                            if(VirtualCallListener.call_state.equalsIgnoreCase("not started")){
                                not_availalbe_layout.setVisibility(View.VISIBLE);
                                retailerActionSequenceLayout.setVisibility(View.GONE);


                                List<SpinnerObject> reasonObjects = new ArrayList<SpinnerObject>();
                                try {

                                    reasonObjects.clear();
                                    BeatActivityTypeDB db = new BeatActivityTypeDB(mContext);
                                    List<OEDataRow> reasons;

                                    reasons = db.selectRaw("action_type = 'Virtual Call'");

                                    // "completed" is dropped case-insensitively, so the
                                    // not-answered reasons never include the answered outcome.
                                    for (OEDataRow reason : reasons) {
                                        if (!reason.getString("name").equalsIgnoreCase("completed"))
                                            reasonObjects.add(new SpinnerObject(reason.getInt("id"), reason.getString("name")));
                                    }

                                    ArrayAdapter<SpinnerObject> reasonsAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonObjects);
                                    activity_type_spinner.setAdapter(reasonsAdapter);
                                    // Keeps actionType matching the first spinner entry before any
                                    // selection callback fires. If no reasons remain after
                                    // filtering, get(0) throws, the catch swallows it, and
                                    // actionType stays "Completed".
                                    actionType = reasonObjects.get(0).getValue();

                                    activity_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                                            actionType = reasonObjects.get(pos).getValue();

                                        }
                                        public void onNothingSelected(AdapterView<?> adapter) {}
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                virtualCallTypeRadioGroup.setVisibility(View.GONE);
                            } else {
                                virtualCallTypeRadioGroup.setVisibility(View.VISIBLE);
                            }
                        }

                        // Virtual Call user action selection
                        virtualCallTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId)
                            {
                                // Choosing "answered" goes back to the action sequence with
                                // outcome "Completed". Choosing "not answered" rebuilds the reason
                                // list the same way as above.
                                if (checkedId == R.id.virtual_call_answered)
                                {
                                    not_availalbe_layout.setVisibility(View.GONE);
                                    retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                                    isVirtualCall = true;
                                    actionType = "Completed";
                                    refreshLayout();
                                }
                                else if (checkedId == R.id.virtual_call_not_answered)
                                {
                                    not_availalbe_layout.setVisibility(View.VISIBLE);
                                    retailerActionSequenceLayout.setVisibility(View.GONE);

                                    List<SpinnerObject> reasonObjects = new ArrayList<SpinnerObject>();
                                    try {

                                        reasonObjects.clear();
                                        BeatActivityTypeDB db = new BeatActivityTypeDB(mContext);
                                        List<OEDataRow> reasons;

                                        reasons = db.selectRaw("action_type = 'Virtual Call'");

                                        for (OEDataRow reason : reasons) {
                                            if (!reason.getString("name").equalsIgnoreCase("completed"))
                                                reasonObjects.add(new SpinnerObject(reason.getInt("id"), reason.getString("name")));
                                        }

                                        ArrayAdapter<SpinnerObject> reasonsAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonObjects);
                                        activity_type_spinner.setAdapter(reasonsAdapter);
                                        actionType = reasonObjects.get(0).getValue();

                                        activity_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                                                actionType = reasonObjects.get(pos).getValue();

                                            }
                                            public void onNothingSelected(AdapterView<?> adapter) {}
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                        // The popup closes after any mode is handled, including a failed check-in.
                        popupWindow.dismiss();
                    }
                });

                layout_vc_modes.addView(layout_vc_mode_item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Outside touches close the popup, and focus lets it receive the back key.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Every dismissal, whether by tap, outside touch or back, clears the dim set below.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Remove dimming effect
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

        final MainActivity main = new AppScope(getActivity()).main();
        // Apply dimming effect
        main.mainframe.getForeground().setAlpha(220);

        // Show vertically centered over the drawer layout
        main.mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

}
