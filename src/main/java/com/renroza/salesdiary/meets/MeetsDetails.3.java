package com.renroza.salesdiary.meets;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.influencer.ParentChildRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for one meet: reject it, add prospects or attendees, and end it. Each change is written
 * to the local DB first and then uploaded. Dialogs set the main frame's foreground alpha to 220 to
 * dim the screen, and every close path sets it back to 0.
 */
public class MeetsDetails extends BaseFragment {

    /**
     * 0 means no meet is loaded; endMeeting uses this as the row id to update.
     */
    int meetID = 0;
    TextView name,approveMeet,rejectMeet;
    OEDataRow meetRow;
    /**
     * Host entity type, compared without case to "retailer" or "project" when deciding whether new
     * influencer attendees get linked to the host.
     */
    String selectedHostType="";
    /**
     * Host entity id. A relation is created only when this is above 0, so the default of 0 turns
     * off linking.
     */
    int selectedHost=0;
    EditText minutesOfMeeting,nextActionPlan;
    /**
     * When false, endMeeting ignores orderValUpdate, even if it has entries.
     */
    boolean inputOrderValue=false;
    List<OEDataRow> imagePaths=new ArrayList<OEDataRow>();

    /**
     * Key is an attendee row id and value is the expected order text, saved as "exp_order" in that
     * attendee's config_json.
     */
    HashMap<Integer,String> orderValUpdate = new HashMap<>();

    /**
     * Sets attendance to false on every row, with one update per attendee. An empty list changes
     * nothing. If one update throws, the rows already updated keep their new value.
     */
    private void markAbsent(Context mContext,List<OEDataRow> attendees) throws Exception {
        for(OEDataRow attendee:attendees)
        {
            OEValues attendance = new OEValues();
            attendance.put("attendance",false);
            new MeetAttendeesDB(mContext).update(attendance, attendee.getInt("id"));
        }
    }

    /**
     * Shows a popup that asks for a reject comment and then a Yes/No confirm. Saving sets status
     * "rejected" and adds reject_reason and rej_by to the meet's config_json.
     */
    private void rejectMeeting(final Context mContext, final int meetID){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dynamicRejectView = inflater.inflate(R.layout.reject_meet_popup, null);
        final PopupWindow rejectMeetPopup = new PopupWindow(dynamicRejectView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        final Button reject=dynamicRejectView.findViewById(R.id.reject);
        final ImageView closePopUp = dynamicRejectView.findViewById(R.id.closePopUp);
        final EditText rejectComments=dynamicRejectView.findViewById(R.id.rejectComments);

        reject.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                ShowAlertDialog(mContext, "Are you sure?", "Do you want to reject the meet?", "Yes",
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            try {
                                // A comment made only of spaces counts as empty. The text that
                                // gets stored is the untrimmed original.
                                if(rejectComments.getText().toString().trim().length() > 0)
                                {
                                    OEValues reason = new OEValues();
                                    reason.put("status", "rejected");
                                    // Also changes the in-memory row, so meetRow matches the DB
                                    // before the reload finishes.
                                    meetRow.put("status", "rejected");
                                    JSONObject rejectJson=new JSONObject();

                                    // Builds on the existing config_json so its other keys are
                                    // kept, not replaced.
                                    if(meetRow.hasField("config_json")){
                                        rejectJson=meetRow.getJSON("config_json");
                                    }
                                    rejectJson.put("reject_reason", rejectComments.getText().toString());
                                    rejectJson.put("rej_by", OEUser.current(mContext).getUserId());
                                    reason.put("config_json", rejectJson);
                                    new MeetsDB(mContext).update(reason, meetID);
                                    Toast.makeText(mContext, "Meet is rejected.", Toast.LENGTH_SHORT).show();
                                    rejectMeetPopup.dismiss();
                                    // Removes the dim before the upload dialog shows. The popup is
                                    // already dismissed, so this just repeats what the dismiss
                                    // listener does.
                                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);

                                    // Uploads only after the local update. After that it hides
                                    // both approve and reject buttons and reloads.
                                    PerformAsyncTask(mContext, "Updating Meet..", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            MeetsDB.PerformUpload(mContext);
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            rejectMeet.setVisibility(View.GONE);
                                            approveMeet.setVisibility(View.GONE);
                                            LoadData();
                                            return null;
                                        }
                                    });
                                }
                                else
                                {
                                    Toast.makeText(mContext, "Comments are mandatory.", Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    "No", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
            }
        });

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                rejectMeetPopup.dismiss();
            }
        });

        // Without focus the popup's EditText cannot take keyboard input.
        rejectMeetPopup.setFocusable(true);

        // Dims the screen behind the popup. Every close path has to set it back to 0.
        scope.main().mainframe.getForeground().setAlpha(220);

        // The show is posted to the layout's queue so it runs after the current work.
        // showAtLocation needs the parent view attached to a window.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                rejectMeetPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        rejectMeetPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Popup for adding a prospect to the meet. Lead types come from the "lead_create" array in the
     * first application row's config_json. If that key is missing, all five default types are
     * offered. If config_json is missing, only the placeholder is offered.
     */
    private void showAddURLeadPopup(final Context mContext, final int meetID) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dynamicView = inflater.inflate(R.layout.meet_add_lead_popup, null);
        final PopupWindow pw = new PopupWindow(dynamicView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ModifiedSearchableSpinner entityTypeSpinner = (ModifiedSearchableSpinner) dynamicView.findViewById(R.id.entityTypeSpinner);
        ModifiedSearchableSpinner leadTypeSpinner = (ModifiedSearchableSpinner) dynamicView.findViewById(R.id.leadTypeSpinner);
        final EditText name = (EditText) dynamicView.findViewById(R.id.name);
        final EditText email = (EditText) dynamicView.findViewById(R.id.email);
        email.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        final EditText mobile = (EditText) dynamicView.findViewById(R.id.mobile);
        // One-element arrays let the anonymous listeners write values the confirm handler can read
        // later.
        final int selectedEntityID[] = new int[1];
        final String selectedEntity[] = new String[1];
        final List<SpinnerObject> leadTypes = new ArrayList<>();
        // The placeholder sits at position 0. The selection listener ignores position 0, so
        // selectedEntity stays null until a real type is picked.
        leadTypes.add(new SpinnerObject("0", "Select a " + "Type."));
        try {
            // If there is no application row, get(0) throws and the catch below leaves only the
            // placeholder.
            OEDataRow appConf = (OEDataRow) new ApplicationDB(mContext).select().get(0);
            if (appConf.hasField("config_json")) {
                JSONObject jsonObject = new JSONObject(appConf.getString("config_json"));
                if(jsonObject.has("lead_create")){
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("lead_create"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        if (object.has("type")) {
                            // Type names are matched without case. Unknown types are skipped
                            // without any message.
                            if (object.getString("type").equalsIgnoreCase("influencer")) {
                                leadTypes.add(new SpinnerObject("Influencer", "Influencer"));
                            } else if (object.getString("type").equalsIgnoreCase("project")) {
                                leadTypes.add(new SpinnerObject("Project", "Project"));
                            } else if (object.getString("type").equalsIgnoreCase("retailer")) {
                                leadTypes.add(new SpinnerObject("Retailer", LabelConfigModel.Retailer));
                            } else if (object.getString("type").equalsIgnoreCase("supplier")) {
                                leadTypes.add(new SpinnerObject("Supplier", "Supplier"));
                            } else if (object.getString("type").equalsIgnoreCase("others")) {
                                leadTypes.add(new SpinnerObject("Others", "Others"));
                            }
                        }
                    }
                }
                else{
                    leadTypes.add(new SpinnerObject("Influencer", "Influencer"));
                    leadTypes.add(new SpinnerObject("Project", "Project"));
                    leadTypes.add(new SpinnerObject("Supplier", "Supplier"));
                    leadTypes.add(new SpinnerObject("Others", "Others"));
                    leadTypes.add(new SpinnerObject("Retailer", LabelConfigModel.Retailer));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, leadTypes);
        leadTypeSpinner.setAdapter(adapter);
        leadTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // Ids are stored lowercased. For example, "Retailer" becomes "retailer", which
                    // is the form passed to getPartnerTypes and saved as lead_type.
                    selectedEntity[0] = leadTypes.get(position).getId().toString().toLowerCase();
                    List<SpinnerObject>  entitiesCategory = new ArrayList<>();
                    try {

                        List<OEDataRow> partnerTypes = new PartnerTypeDB(mContext).getPartnerTypes(selectedEntity[0]);

                        // The entity placeholder is added only when partner types exist. With
                        // none, the list stays empty and the adapter below is not replaced.
                        if (partnerTypes.size() > 0) {
                            entitiesCategory.add(new SpinnerObject(0, "Select a " + "Type."));
                            for (OEDataRow partnerType : partnerTypes) {
                                entitiesCategory.add(new SpinnerObject(partnerType.getInt("id"), partnerType.getString("name")));

                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if(entitiesCategory.size() > 0){
                        ArrayAdapter<SpinnerObject>  adapterCategory = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, entitiesCategory);
                        entityTypeSpinner.setAdapter(adapterCategory);
                    }
                    entityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Position 0 is the placeholder, so it maps to id 0. Confirm rejects
                            // id 0.
                            if(i > 0){
                                selectedEntityID[0] = (int)entitiesCategory.get(i).getId();
                            }
                            else{
                                selectedEntityID[0] = 0;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        LinearLayout cancel = (LinearLayout) dynamicView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                pw.dismiss();
            }
        });

        LinearLayout confirm = (LinearLayout) dynamicView.findViewById(R.id.confirm);
        confirm.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Checks run in this order: lead type, entity type, name, mobile. Email is
                // optional. Only an exactly empty field is rejected, so whitespace passes.
                if (selectedEntity[0] != null && !selectedEntity[0].equalsIgnoreCase("")) {
                    if(selectedEntityID[0] == 0){
                        Toast.makeText(mContext, "Select a valid Entity Type..", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(name.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(mContext, "Select a Name..", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(mobile.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(mContext, "Select a valid Mobile number..", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ShowAlertDialog(mContext, "Add Prospect?", "Are you sure you want to add this prospect?", "Yes",
                        new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // A prospect is saved as an attendee row with role "prospect" and
                            // attendance true. Its contact details live only in config_json.
                            OEValues attendee = new OEValues();
                            try {
                                attendee.put("role", "prospect");
                                attendee.put("meeting_id", meetID);
                                JSONObject config_json = new JSONObject();
                                config_json.put("name",name.getText().toString());
                                config_json.put("email",email.getText().toString());
                                config_json.put("mobile",mobile.getText().toString());
                                config_json.put("lead_type",selectedEntity[0]);
                                config_json.put("entity_id",selectedEntityID[0]);
                                attendee.put("config_json", config_json);
                                attendee.put("attendance", true);
                                new MeetAttendeesDB(mContext).create(attendee);

                                sweetAlertDialog.dismiss();

                                PerformAsyncTask(mContext, "Syncing meet attendees...", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        MeetsDB.PerformUpload(mContext);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        LoadData();
                                        return null;
                                    }
                                });
                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                pw.dismiss();
                            }catch (Exception e)
                            {
                                // Unlike the other handlers here, a failure is rethrown unchecked
                                // instead of only being logged.
                                throw new RuntimeException(e);
                            }
                        }
                    },
                    "No", new SweetAlertDialog.OnSweetClickListener() {
                        // "No" closes both the confirm dialog and the popup, so the entered
                        // details are lost.
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                            pw.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(mContext, "Select a valid " + "Lead Type..", Toast.LENGTH_SHORT).show();
                }

            }
        });

        pw.setFocusable(true);


        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                pw.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

    }

    /**
     * Saves only rows flagged "new" as attendees of meetID, after a Yes confirm. It can also link
     * new influencers to the host entity, then uploads.
     */
    private void createNewAttendees(final List<OEDataRow> attendees, final int meetID) {

        ShowAlertDialog(mContext, "Add attendees?", "Are you sure you want to add these new Attendees?", "Yes",
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            for(OEDataRow attendee:attendees)
                            {
                                // Rows without the "new" flag, or with it false, are skipped.
                                // Running this again on the same list only re-creates rows that
                                // are still flagged.
                                if (attendee.hasField("new") && attendee.getBoolean("new")) {
                                    OEValues vals = new OEValues();
                                    // "type" wins over "partner_type" when both are present.
                                    if(attendee.hasField("type")){
                                        vals.put("partner_type",attendee.getString("type"));
                                    }
                                    else if(attendee.hasField("partner_type")){
                                        vals.put("partner_type",attendee.getString("partner_type"));
                                    }

                                    String partner_type = vals.getString("partner_type");
                                    // "user" and "users" are treated the same. For example, type
                                    // "User" becomes "users" and the id goes to user_id, not
                                    // partner_id.
                                    if (partner_type.equalsIgnoreCase("user")) {
                                        partner_type = "users";
                                    }

                                    if (partner_type.equalsIgnoreCase("users")) {
                                        // "id" wins over "partner_id" as the linked id.
                                        if(attendee.hasField("id")){
                                            vals.put("user_id", attendee.getInt("id"));
                                        }
                                        else if(attendee.hasField("partner_id")){
                                            vals.put("user_id", attendee.getInt("partner_id"));
                                        }
                                    } else {
                                        if(attendee.hasField("id")){
                                            vals.put("partner_id", attendee.getInt("id"));
                                        }
                                        else if(attendee.hasField("partner_id")){
                                            vals.put("partner_id", attendee.getInt("partner_id"));
                                        }
                                    }

                                    vals.put("meeting_id", meetID);
                                    vals.put("role", "attendee");

                                    // Attendance is set to true only for a completed meet.
                                    // Otherwise the field is not set at all.
                                    if(meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("completed"))
                                    {
                                        vals.put("attendance", true);
                                    }
                                    JSONObject configJson = new JSONObject();
                                    if (attendee.hasField("partner_id")) {
                                        configJson.put("partner_id", attendee.getInt("partner_id"));
                                    }

                                    if (attendee.hasField("partner_type")) {
                                        configJson.put("partner_type", attendee.getString("partner_type"));
                                    }

                                    // Each contact field takes the first key present, in order:
                                    // email then user_email, name then user_name, mobile then
                                    // mobilenumber.
                                    if(attendee.hasField("email")){
                                        configJson.put("email", attendee.getString("email"));
                                    }
                                    else if(attendee.hasField("user_email")){
                                        configJson.put("email", attendee.getString("user_email"));
                                    }

                                    if(attendee.hasField("code")) {
                                        configJson.put("code", attendee.getString("code"));
                                    }

                                    if(attendee.hasField("name")){
                                        configJson.put("name", attendee.getString("name"));
                                    }
                                    else if(attendee.hasField("user_name")){
                                        configJson.put("name", attendee.getString("user_name"));
                                    }

                                    if(attendee.hasField("mobile")){
                                        configJson.put("mobile", attendee.getString("mobile"));
                                    }
                                    else if(attendee.hasField("mobilenumber")){
                                        configJson.put("mobile", attendee.getString("mobilenumber"));
                                    }

                                    // Any status other than "scheduled" marks the attendee as ad
                                    // hoc. If there is no status field, the flag is not set.
                                    if (meetRow.hasField("status") && !meetRow.getString("status").equalsIgnoreCase("scheduled"))
                                    {
                                        configJson.put("adhoc_attendee", true);
                                    }
                                    vals.put("config_json", configJson);
                                    new MeetAttendeesDB(mContext).create(vals);
                                    if(vals.contains("partner_type")){
                                        if(vals.getString("partner_type").equalsIgnoreCase("influencer")){
                                            // All four must hold: the attendee is an influencer,
                                            // the host is a retailer or project, the mapping
                                            // module is installed, and there is a host id.
                                            if((selectedHostType.equalsIgnoreCase("retailer") || selectedHostType.equalsIgnoreCase("project")) && ModulesConfig.IsInstalled("feature_map_meeting_influencers_to_entity", mContext) && selectedHost > 0){
                                                OEValues values = new OEValues();
                                                int id = 0;
                                                if (attendee.hasField("id")) {
                                                    id = attendee.getInt("id");
                                                } else if (attendee.hasField("partner_id")) {
                                                    id = attendee.getInt("partner_id");
                                                }
                                                values.put("child_id", id);
                                                values.put("parent_id", selectedHost);
                                                values.put("partner_type", "influencer");
                                                // Creates each parent/child pair only once, even
                                                // when the same influencer is added again.
                                                List<OEDataRow> checkRel = new ParentChildRelDB(mContext).selectRaw("parent_id = "+selectedHost+" and child_id = "+id);
                                                if(checkRel.size() == 0){
                                                    new ParentChildRelDB(mContext).create(values);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            sweetAlertDialog.dismiss();

                            // Meets upload first. Relations upload only when the mapping module is
                            // installed, which is the same check used when creating them.
                            PerformAsyncTask(mContext, "Syncing meet attendees...", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    MeetsDB.PerformUpload(mContext);
                                    if(ModulesConfig.IsInstalled("feature_map_meeting_influencers_to_entity", mContext)){
                                        new ParentChildRelDB(mContext).PerformUpload();
                                    }
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    LoadData();
                                    return null;
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                "No", new SweetAlertDialog.OnSweetClickListener() {
                    // "No" still calls LoadData before closing the dialog.
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            LoadData();
                            sweetAlertDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Completes the meet in this order: variance and meet row, expected orders, images, upload,
     * then navigation. Local writes all finish before the upload starts.
     */
    private void endMeeting() throws Exception {

        // This result replaces the meet's config_json completely in the update below.
        final JSONObject configJson = updateMeetVariance(mContext, meetID);
        OEValues meetEnd = new OEValues();
        // The end time is taken when the meet is saved, not when the upload finishes.
        meetEnd.put("end_time", OEDate.getDate());
        meetEnd.put("status", "completed");
        meetEnd.put("summary", minutesOfMeeting.getText().toString());
        meetEnd.put("next_action_plan", nextActionPlan.getText().toString());
        meetEnd.put("config_json", configJson);
        new MeetsDB(mContext).update(meetEnd, meetID);

        // Each entry adds exp_order to the attendee's existing config_json, keeping its other
        // keys, or creates a new one. Ids with no matching row are skipped.
        if (inputOrderValue) {
            for (Map.Entry<Integer, String> i:orderValUpdate.entrySet())
            {
                int attendeeId=i.getKey();
                OEValues configJsonValues=new OEValues();
                OEDataRow updatedAttendee=new MeetAttendeesDB(mContext).select(attendeeId);

                if(updatedAttendee!= null) {
                    if(updatedAttendee.hasField("config_json")) {
                        JSONObject attendeeJSON = updatedAttendee.getJSON("config_json");
                        attendeeJSON.put("exp_order",i.getValue());
                        configJsonValues.put("config_json",attendeeJSON);
                    }
                    else {
                        JSONObject newAttendeJSON = new JSONObject();
                        newAttendeJSON.put("exp_order",i.getValue());
                        configJsonValues.put("config_json",newAttendeJSON);
                    }
                    new MeetAttendeesDB(mContext).update(configJsonValues, attendeeId);
                }
            }


        }
        // Runs before the upload task is started.
        syncImages(mContext, imagePaths);

        PerformAsyncTask(mContext, "Syncing meets...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                MeetsDB.PerformUpload(mContext);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back
                // stack, so MeetsList becomes the only screen and Back cannot return here.
                new AppScope(mContext).main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                new AppScope(mContext).main().startChildFragment(new MeetsList(), null, false);
                return null;
            }
        });
    }



}
