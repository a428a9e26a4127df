/*
 * Stores manager activities in the local manager_activity table, syncs them with the server, and
 * shows the popup that records a new one. performSync wraps PerformSyncForDays, which pushes
 * pending local rows and then pulls this manager's rows from the last 62 days, and it always ends
 * with a SYNC_FINISH broadcast. The popup fills an activity spinner and refills a resource spinner
 * each time the activity changes. On confirmation it creates a beat order first, then the activity
 * row linked to it, then starts a background sync. The static model field carries the chosen
 * activity type's source table from the selection listener to the confirm handler.
 */
package com.renroza.salesdiary.manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatSubActivityDB;
import com.renroza.salesdiary.beatplan.BeatTravelTypeDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ManagerActivityDB extends TrackEventDB {
    /**
     * Source table of the activity type picked in the popup. It is reset to empty when the popup
     * opens and on each activity selection, and it is checked on confirm to decide whether a beat
     * schedule is updated. Being static, it is shared by every popup and every instance.
     */
    static String model;
    /**
     * Written into a new row's profile column only when non-null; otherwise that column is left
     * out of the saved values.
     */
    static String profile;
    Context mContext;

    /**
     * Keeps the context because getModelColumns needs it to build the tables behind the
     * many-to-one columns.
     */
    public ManagerActivityDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Starts from the parent's columns so the tracking fields are kept, then appends this
        // model's own fields; the list is also stored in mColumns.
        mColumns = super.getModelColumns();
        List<SpinnerObject> selections = new ArrayList<>();
        // The first argument is the stored key and the second is the label shown.
        selections.add(new SpinnerObject("meeting", "Meeting"));
        selections.add(new SpinnerObject("schedule", "Schedule"));
        selections.add(new SpinnerObject("beat", "Beat"));
        selections.add(new SpinnerObject("distributor", "Distributor"));
        selections.add(new SpinnerObject("sr", "SR"));
        selections.add(new SpinnerObject("other", "Others"));
        mColumns.add(new OEColumn("resource_type", "Type", BaseFields.Selection(selections), 4));
        mColumns.add(new OEColumn("activity", "Activity", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)), 4));
        mColumns.add(new OEColumn("manager_id", "Manager ID", BaseFields.manyToOne(new ResUsersDB(mContext)), 516));
        mColumns.add(new OEColumn("note", "Note", BaseFields.text()));
        mColumns.add(new OEColumn("resource_id", "Resource ID", BaseFields.integer()));
        mColumns.add(new OEColumn("resource_name", "Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("profile", "Profile", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool(), 2));
        // Links to the beat order that the popup creates just before this row is saved.
        mColumns.add(new OEColumn("activity_id", "Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext))));
        mColumns.add(new OEColumn("travel_type_id", "Travel Type", BaseFields.manyToOne(new BeatTravelTypeDB(mContext)), 1024));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "manager.activities";
    }

    @Override
    public String getTableName() {
        return "manager_activity";
    }

    @Override
    public String DefaultGroupKey() {
        // Rows are grouped by device_time, the same field the sync window below filters on.
        return "device_time";
    }

    public static String performSync(final Context mcontext) {
        // Assumes success and is replaced by an error text if anything in the sync throws; the
        // final text is both broadcast and returned.
        String msg = "Activity Request Sync Complete";
        try {
            PerformSyncForDays(mcontext, 62);
        } catch (Exception err) {
            msg = "Error syncing data with server!";
            aLog.error("performSync", err);
        } finally {
            // Sent from finally, so listeners hear about the end of every sync, successful or not;
            // setPackage keeps the broadcast inside this app.
            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
            intent.setPackage(mcontext.getPackageName());
            intent.putExtra("status", msg);
            mcontext.sendBroadcast(intent);
        }
        return msg;
    }

    public static void PerformSyncForDays(Context mContext, int forDays) throws Exception {
        ManagerActivityDB db = new ManagerActivityDB(mContext);
        JSONObject params;
        // Read before the push. An empty value means no stored update time, and the write_date
        // filter below is then skipped.
        String lastUpdatedTime = db.getLastUpdatedTime();
        // SelectForUpload gives null when there is nothing to send; the push is then skipped and
        // only the pull runs.
        params = db.SelectForUpload(false);
        if (params != null) {
            db.getOEInstance().PushToServer(params);
        }
        ODomain domain = new ODomain();
        if (lastUpdatedTime.length() > 0) {
            domain.add("write_date", ">", lastUpdatedTime);
        }
        // Limits the pull to rows whose device_time falls within the last forDays days (62 when
        // called from performSync), and only to the signed-in manager's rows.
        domain.add("device_time", ">=", OEDate.getDateBefore(forDays));
        domain.add("manager_id", "=", OEUser.current(mContext).getUserId());
        db.getOEInstance().PullFromServer(domain, false);
    }


    public static void showMarkManagerActivityPopup(final Context mcontext) throws Exception {
        final List<SpinnerObject> oeActivityType = new ArrayList<>();
        final List<SpinnerObject> oeBeatPlanList = new ArrayList<>();
        // Clears any model left from an earlier popup, so a confirm on an activity without a model
        // won't update a beat schedule.
        model = "";
        LayoutInflater layoutInflater = (LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.mark_activity_alert_dialog,null);
        final ModifiedSearchableSpinner spn_activity = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spn_activity);
        final ModifiedSearchableSpinner spn_resource = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spn_resource);
        final LinearLayout ll_resource = (LinearLayout) popupView.findViewById(R.id.ll_resource);
        final TextView resource_name = (TextView) popupView.findViewById(R.id.resource_name);
        final EditText et_note = (EditText) popupView.findViewById(R.id.et_note);
        final Button btn_yes = (Button) popupView.findViewById(R.id.btn_yes);
        final Button btn_no = (Button) popupView.findViewById(R.id.btn_no);
        TextView date_text =(TextView)popupView.findViewById(R.id.manager_activity_date);
        date_text.setText(OEDate.getDisplayDay(OEDate.getDate()));

        final LinearLayout travelTypeLayout = (LinearLayout) popupView.findViewById(R.id.travel_type_lyt);
        final ModifiedSearchableSpinner travelTypeSpinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.travel_type_spinner);
        BeatTravelTypeDB beatTravelTypeDB = new BeatTravelTypeDB(mcontext);
        final List<OEDataRow> travelTypeList = beatTravelTypeDB.selectRaw("active = 'true'");
        List<SpinnerObject> travelTypeSpinnerList = new ArrayList<>();
        // The travel type row appears only when the feature is installed and at least one active
        // travel type exists. The confirm handler repeats this same test before reading the
        // spinner, because the spinner has no adapter otherwise.
        boolean isTravelTypeModuleEnabled = ModulesConfig.IsInstalled("feature_travel_type_activity", mcontext);
        if (isTravelTypeModuleEnabled && travelTypeList.size() > 0) {
            for (OEDataRow spinner : travelTypeList) {
                travelTypeSpinnerList.add(new SpinnerObject(spinner.getInt("id"), spinner.getString("name")));
            }
            travelTypeSpinner.setAdapter(new ArrayAdapter<>(mcontext, R.layout.spinner_item_newui, travelTypeSpinnerList));
            // Preselects the first travel type so a value is present when confirming.
            travelTypeSpinner.setSelection(0);
            travelTypeLayout.setVisibility(View.VISIBLE);
        } else {
            travelTypeLayout.setVisibility(View.GONE);
        }
        travelTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                travelTypeSpinner.setSelection(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Hidden until an activity that has resources or sub-activities is chosen.
        ll_resource.setVisibility(View.GONE);
        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(
                popupView, // Custom view to show in popup window
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT// Height of popup
        );
        // Assigned once in one of the two branches below, and final so the confirm handler can
        // check that some activity type was loaded.
        final List<OEDataRow> oeBeatActivityTypes;

            // Users without the team module, or who are not team leads, see only UserActivity
            // types; team leads also get ManagerActivity types.
            if(!ModulesConfig.IsInstalled("module_manage_team", mcontext) || (!new SalesTeamDB(mcontext).CheckisTeamLead(OEUser.current(mcontext).getUserId()))) {
                oeBeatActivityTypes = new BeatActivityTypeDB(mcontext).selectRaw("action_type IN ('UserActivity')");
            }else {
                oeBeatActivityTypes = new BeatActivityTypeDB(mcontext).selectRaw("action_type IN ('ManagerActivity','UserActivity')");
            }
        // A blank first entry with id 0, so the spinner starts on no real activity; confirming
        // while it is selected shows the warning dialog because its value is empty.
        oeActivityType.add(new SpinnerObject(0, ""));
            for (OEDataRow type : oeBeatActivityTypes) {
                oeActivityType.add(new SpinnerObject(type.getInt("id"), type.getString("name")));
            }
        spn_activity.setAdapter(new ArrayAdapter<>(mcontext, R.layout.spinner_item_newui, oeActivityType));

        spn_activity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stays 0 when the spinner has no selected item.
                int activity = 0;
                if(spn_activity.getSelectedItem()!=null){
                   activity = (Integer) ((SpinnerObject)spn_activity.getSelectedItem()).getId();
                }
                try {
                    model = "";

                    // A null result hides the resource row.
                    OEDataRow selectedType = new BeatActivityTypeDB(mcontext).select(activity);
                    if(selectedType!=null) {
                        // This label holds the activity type's name, which the confirm handler
                        // saves as resource_type.
                        resource_name.setText(selectedType.getString("name"));
                        // Types with a model field take their resources from that table; types
                        // without one list their sub-activities instead.
                        if (selectedType.hasField("model")) {
                            model = selectedType.getString("model");
                            oeBeatPlanList.clear();
                            ll_resource.setVisibility(View.VISIBLE);
                            String sql="";
                            // res_users lists active users except the current one, so a manager
                            // cannot pick themselves.
                            if(model.equalsIgnoreCase("res_users")){
                                sql = "SELECT id, user_name FROM res_users where active = 'true' and id != "+ OEUser.current(mcontext).getUserId();
                            }else  if(model.equalsIgnoreCase("beat_schedule")){
                                // beat_schedule lists today's active schedules, labelled as plan
                                // name and salesman name, for example 'North Route - Salesman A';
                                // the left joins keep schedules whose plan or salesman row is
                                // missing.
                                sql = "SELECT bs.id, (bp.name || ' - ' || ru.user_name) as name " +
                                        "FROM beat_schedule bs " +
                                        " left join beat_plan bp on bp.id = bs.beat_plan_id " +
                                        " left join res_users ru on ru.id = bs.salesman_id " +
                                        "where bs.schedule_active = 'true' and strftime('%Y-%m-%d',bs.schedule_date) = '"+ OEDate.getDay()+"' ";
                            }else{
                                // Any other model is read as a table with id and name columns.
                                sql = "SELECT id, name FROM "+model;
                            }
                            Cursor cursor = new BeatActivityTypeDB(mcontext).RawQuery(sql,null);
                            if(cursor.moveToFirst()) {
                                do {
                                    // Column 0 is the id and column 1 is the label, matching the
                                    // select order of each query above.
                                    oeBeatPlanList.add(new SpinnerObject(cursor.getInt(0), cursor.getString(1)));
                                } while(cursor.moveToNext());
                            }
                            cursor.close();
                        } else {
                            oeBeatPlanList.clear();
                            ll_resource.setVisibility(View.VISIBLE);
                            List<OEDataRow> subactivities = new BeatSubActivityDB(mcontext).selectRaw("activity_id =" + activity);
                            if (subactivities.size() > 0) {
                                for (OEDataRow type : subactivities) {
                                    oeBeatPlanList.add(new SpinnerObject(type.getInt("id"), type.getString("name")));
                                }
                            } else {
                                // With no sub-activities there is nothing to pick, so the row is
                                // hidden and resource_id will stay 0 on save.
                                ll_resource.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        ll_resource.setVisibility(View.GONE);
                    }


                    // Rebuilt on every activity change, so the resource spinner shows the list
                    // built for the latest selection.
                    spn_resource.setAdapter(new ArrayAdapter<>(mcontext, R.layout.spinner_item_newui, oeBeatPlanList));

                } catch (Exception e) {
                    // Query or lookup failures are only printed; the popup stays open with
                    // whatever the spinners held.
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spn_resource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btn_yes.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // Proceeds only if at least one activity type was loaded and the selection is not
                // the blank placeholder.
                if(oeBeatActivityTypes.size()>0 && !((SpinnerObject)spn_activity.getSelectedItem()).getValue().equalsIgnoreCase("")) {
                    try {
                        ManagerActivityDB db = new ManagerActivityDB(mcontext);
                        // Starts from the values GetLocation returns, then adds the popup's fields
                        // on top.
                        OEValues values = db.GetLocation();
                        int resource_id = 0;
                        // Without a selected resource, resource_id stays 0 and resource_name is
                        // saved empty.
                        if (spn_resource.getSelectedItem() != null) {
                            resource_id = (Integer) ((SpinnerObject) spn_resource.getSelectedItem()).getId();
                            values.put("resource_name", spn_resource.getSelectedItem().toString());
                        } else {
                            values.put("resource_name", "");
                        }

                        // Same condition as when the popup was built, so the travel type spinner
                        // is read only when it was given an adapter.
                        if (ModulesConfig.IsInstalled("feature_travel_type_activity", mcontext) && travelTypeList.size() > 0) {
                            int selectedTravelTypeId = (Integer) ((SpinnerObject)travelTypeSpinner.getSelectedItem()).getId();
                            values.put("travel_type_id", selectedTravelTypeId);
                        }
                        values.put("manager_id", OEUser.current(mcontext).getUserId());
                        values.put("note", et_note.getText().toString());
                        values.put("resource_type", resource_name.getText().toString());
                        values.put("resource_id", resource_id);
                        values.put("activity", ((SpinnerObject) spn_activity.getSelectedItem()).getId());
                        values.put("active", true);
                        if (profile != null) {
                            values.put("profile", profile);
                        }
                        int activity_id = (Integer) ((SpinnerObject) spn_activity.getSelectedItem()).getId();
                        // The beat order's text joins resource name and note: for example, 'North
                        // Route' and 'Stock check' give 'North Route - Stock check'. A returned id
                        // of 0 means the order was not made.
                        int orderId = new BeatOrdersDB(mcontext).CreateManagerBeatActivity(values.getString("resource_name") + " - " + values.getString("note"), 0, 0, 0, activity_id, false, 0);
                        // The activity row is saved only when its beat order exists, so
                        // activity_id points at an order created here.
                        if(orderId != 0) {
                            values.put("activity_id", orderId);
                            db.create(values);
                            // For schedule activities, the chosen schedule (whose id is
                            // resource_id) is stamped with this manager and marked unsynced, so it
                            // goes up with a later push.
                            if(model.equalsIgnoreCase("beat_schedule")){
                                OEValues status = new OEValues();
                                status.put("manager_id", OEUser.current(mcontext).getUserId());
                                new BeatScheduleDB(mcontext).update(status, resource_id, OEDatabase.SYNC_STATUS.UN_SYNCED);
                            }
                        }
                        else{
                            Toast.makeText(mcontext,"Failed to add Activity",Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        OEDatabase.aLog.error(e);
                        Toast.makeText(mcontext,"Failed to add Activity",Toast.LENGTH_SHORT).show();
                        // Returns before the sync and leaves the popup open so the user can try
                        // again.
                        return;
                    }
                    // This sync runs whether or not the beat order was created. Tracking data is pushed
                    // before the activity sync, and once both finish a second broadcast reports
                    // "Activity Created".
                    BaseFragment.PerformBackGroundTask(mcontext, "Syncing Activities", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            SalesOfficerTrackService.performSync(mcontext);
                            performSync(mcontext);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.setPackage(mcontext.getPackageName());
                            intent.putExtra("status", "Activity Created");
                            mcontext.sendBroadcast(intent);
                            return null;
                        }
                    });
                    // Removes the dim applied when the popup opened, then closes the popup.
                    new AppScope(mcontext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
                else{
                    // Shown when no activity types exist or the blank entry is selected; the popup
                    // stays open.
                    SweetAlertDialog pDialog = new SweetAlertDialog(mcontext, SweetAlertDialog.WARNING_TYPE);
                    pDialog.setTitleText("Warning!");
                    pDialog.setContentText("Please Select Valid activity Type");
                    pDialog.setConfirmText("OK");
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            }
        });
        btn_no.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // Cancel closes without saving anything and clears the dim.
                new AppScope(mcontext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Also clears the dim when the popup closes by other means, such as the back key.
                new AppScope(mcontext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Finally, show the popup window on app
        popupWindow.setFocusable(true);
        // Dims the main frame to 220 out of 255 behind the popup; each close path resets it to 0.
        // The popup is then centred over the drawer layout.
        new AppScope(mcontext).main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(new AppScope(mcontext).main().mDrawerLayout, Gravity.CENTER,0, 0);    }
}
