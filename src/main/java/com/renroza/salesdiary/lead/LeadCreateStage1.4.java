package com.renroza.salesdiary.lead;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerService;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {
    static List<OEDataRow> verticalMappingList = new ArrayList<>();



    /**
     * Shows a popup for picking an active beat plan of the user's team, then adds the retailer to
     * that plan, records the vertical mappings and a beat activity, and starts the upload and beat
     * sync.
     */
    private static void showBeatSelectionPopup(final Context mContext, final int retailerID) throws Exception {
        final LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.beat_selector_popup,
                null);
        final Spinner spnBeat = layout.findViewById(R.id.spn_beat);
        final PopupWindow popUp = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final List beatsList = new ArrayList();
        // A one-element array so the anonymous listeners can update the chosen plan id; a plain
        // local would have to be effectively final.
        final int[] beat_plan_id = {0};
        // Placeholder entry with id 0; the add button treats any id not above 0 as no selection.
        beatsList.add(new SpinnerObject(0, "Select a Beat."));
        // The members list is turned into an IN list by stripping the brackets from its text form,
        // e.g. [3, 7] becomes "3, 7".
        for (OEDataRow row : new BeatPlanDB(mContext).selectRaw("beat_plan_active = 'true' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ")")) {
            SpinnerObject spinnerData = new SpinnerObject(row.getInt("id"), row.getString("name"));
            beatsList.add(spinnerData);
        }
        ArrayAdapter salesmanArrayAdapter = new ArrayAdapter(mContext, R.layout.spinner_item_newui, beatsList);
        spnBeat.setAdapter(salesmanArrayAdapter);
        Button btnAddtoReport = layout.findViewById(R.id.btn_add_distributor_to_report);
        spnBeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions follow beatsList order, with the placeholder at position 0.
                beat_plan_id[0] = (Integer) ((SpinnerObject) beatsList.get(position)).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btnAddtoReport.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                /*Add the retailer to the selected Beat Plan and create the activity*/
                try {
                    if (beat_plan_id[0] > 0) {
                        Context context = mContext;
                        BaseFragment.PerformAsyncTask(context, "Updating . . . ", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                /*Map this Retailer to the respective Beat Plan*/

                                OEValues beatPlanRetailerValues = new OEValues();
                                beatPlanRetailerValues.put("retailer_id", retailerID);
                                beatPlanRetailerValues.put("beat_plan_id", beat_plan_id[0]);
                                /*
                                 * Work out the sequence number for the new retailer
                                 * */
                                BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(mContext);
                                int nextBeatSequenceOfPlan = 0;
                                boolean appendToEnd = false;
                                {/*Find the sequence from the orders as priority*/
                                    // Finds the sequence of the retailer ordered most recently
                                    // today in this plan, so the new retailer is placed right
                                    // after the point the salesman has reached. Coalesce gives 0
                                    // when that retailer has no row in this plan.
                                    String lastSequenceNumberOfBeatOrdersQry = "select coalesce(bpr.sequence, 0) as next_sequence " +
                                            "from beat_orders bo " +
                                            "left join beat_plan_retailer bpr " +
                                            "on bpr.retailer_id = bo.retailer_id " +
                                            "and bpr.beat_plan_id = " + beat_plan_id[0] + " " +
                                            "where " +
                                            " strftime('%Y-%m-%d', bo.device_time) ='" + OEDate.getDay() + "' " +
                                            "and bo.beat_plan_id = " + beat_plan_id[0] + " " +
                                            "order by bo.device_time desc " +
                                            "limit 1";
                                    Cursor lastSequenceOfBeatOrders = new BeatScheduleDB(mContext).RawQuery(lastSequenceNumberOfBeatOrdersQry);
                                    // No order today in this plan leaves the sequence at 0, which
                                    // triggers the fallback below.
                                    if (lastSequenceOfBeatOrders.moveToFirst()) {
                                        nextBeatSequenceOfPlan = lastSequenceOfBeatOrders.getInt(0);
                                    }
                                    /*If sequence from order not found then find based on any retailer present in beat plan retailer*/
                                    if (nextBeatSequenceOfPlan == 0) {
                                        // The size check keeps an empty plan at 0 with appendToEnd
                                        // false, so its first retailer gets sequence 1.
                                        if (beatPlanRetailerDB.selectRaw("beat_plan_id=" + beat_plan_id[0]).size() > 0) {
                                            // With no order to anchor on, the retailer goes after
                                            // the largest sequence, so nothing needs shifting.
                                            nextBeatSequenceOfPlan = beatPlanRetailerDB.getBiggest("sequence", "beat_plan_id=" + beat_plan_id[0]);
                                            appendToEnd = true;
                                        }
                                    }
                                }
                                // Example: if the last ordered retailer is at 4, the new one gets
                                // 5 and rows at 5 or above move up by one.
                                nextBeatSequenceOfPlan = nextBeatSequenceOfPlan + 1;
                                beatPlanRetailerValues.put("sequence", nextBeatSequenceOfPlan);
                                BeatPlanRetailerDB bprDB = new BeatPlanRetailerDB(mContext);
                                bprDB.create(beatPlanRetailerValues, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                /*Shift the following retailers unless the new one was placed at the end*/
                                if (!appendToEnd) {
                                    // Excludes the new retailer so its own row, already at the
                                    // target sequence, is not shifted with the rest. It also sets
                                    // sync_status to 1 on every shifted row.
                                    beatPlanRetailerDB.ExecuteQuery("update beat_plan_retailer set sequence=sequence + 1 , sync_status = 1 where retailer_id != " + retailerID + " and beat_plan_id = " + beat_plan_id[0] + " and sequence >= " + nextBeatSequenceOfPlan);
                                }

                                // Only mappings with a supplier above 0 become distributor
                                // relations. A potential value, when present, is stored as JSON in
                                // config_json.
                                if (verticalMappingList.size() > 0) {
                                    for (OEDataRow data : verticalMappingList) {
                                        if (data.getInt("supplier_id") > 0) {
                                            OEValues values = new OEValues();
                                            values.put("customer_id", retailerID);
                                            values.put("salesman_id", OEUser.current(mContext).getUserId());
                                            values.put("supplier_id", data.getInt("supplier_id"));
                                            values.put("bg_id", data.getInt("vertical_id"));
                                            if(data.hasField("potential")){
                                                JSONObject jsonObject=new JSONObject();
                                                jsonObject.put("potential",data.getString("potential"));
                                                values.put("config_json",jsonObject);
                                            }
                                            new DistributorRetailerRelDB(mContext).create(values);
                                        }
                                    }
                                }
                                // The list is static and shared, so it is reset after use to stop
                                // the same mappings from being applied to the next retailer.
                                verticalMappingList = new ArrayList<>();

                                new BeatOrdersDB(mContext).CreateBeatActivity("Create", retailerID, beat_plan_id[0], 0, "CRUD", false, 0);
                                RetailerService.PerformUpload(mContext);
                                if (beat_plan_id[0] > 0) {
                                    BeatPlanService.performCurrentBeatSync(mContext, beat_plan_id[0], 0);
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() {
                                // Scoped to this package so only this app receives the completion
                                // broadcast.
                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                intent.setPackage(mContext.getPackageName());
                                intent.putExtra("status", "Retailer Added Successfully");
                                intent.putExtra("retailer_sync", "success");
                                mContext.sendBroadcast(intent);
                                verticalMappingList.clear();
                                new AppScope(mContext).main().startHomeFragment();
                                return null;
                            }
                        });
                    } else {
                        Toast.makeText(mContext, "Select a valid Beat Plan.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                // The popup closes as soon as the task is started or the input is rejected,
                // whatever the outcome.
                popUp.dismiss();
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button btnAddtoReportCancel = layout.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btnAddtoReportCancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popUp.dismiss();
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        popUp.setOutsideTouchable(true);
        // Focusable lets the spinner take input, and together with outside-touchable it lets a tap
        // outside close the popup.
        popUp.setFocusable(true);
        final MainActivity main = new AppScope(mContext).main();
        // Dims the main frame behind the popup (220 of 255). Every close path resets it to 0.
        main.mainframe.getForeground().setAlpha(220);
        popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Posted so the popup is shown only once the drawer layout can anchor it.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popUp.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

}
