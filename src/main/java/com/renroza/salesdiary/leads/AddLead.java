/*
 * Builds the screen where a salesperson enters a new lead: contact details, a hot, warm or cold
 * priority, an assignee, an optional referrer, an optional next meeting and cropped photos.
 * onCreateView binds the views, makes the logged-in user the default assignee and wires listeners;
 * the assignee, referrer and meeting popups write their choices into shared fields. The confirm
 * button validates the form and then calls uploadLeadData. That method stores the lead, meeting,
 * messages and attachments locally, pushes them and remaps ids, then adds a device calendar
 * reminder and leaves the screen. Popups, listeners and both background callables communicate only
 * through instance fields, so those must be set before the lead is saved.
 */
package com.renroza.salesdiary.leads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.GridView.TwoWayGridView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.referrer.ReferrerDB;
import com.renroza.salesdiary.referrer.ReferrerListAdapter;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * All form state lives in instance fields, because click listeners, popups and the two callables
 * of uploadLeadData read and write the same values rather than passing them as arguments.
 */
public class AddLead extends BaseFragment
{
    /**
     * The confirm listener validates these inputs and uploadLeadData builds its values from them,
     * each time reading the text straight from the views.
     */
    EditText lead_name,lead_description,contact_name,customer_name,potential,email,mobile;
    /**
     * assignee and referrer are the prompts shown while nobody is chosen; the three tag views
     * together act as a single-choice priority selector.
     */
    TextView assignee,referrer,
            type_hot,type_warm,type_cold,meeting_purpose,meeting_mode,next_action;
    ImageView attachment,add_lead,add_follower,cancel_assignee,cancel_referrer;
    /**
     * action_layout takes the place of next_action once a meeting is saved; the other two layouts
     * are the chips shown for a chosen assignee or referrer.
     */
    LinearLayout action_layout,referrer_layout,assignee_layout;
    TextView assignee_name,referrer_name;
    CircularImageView assignee_image,referrer_image;
    private Bundle bundle;
    /**
     * userRow is the logged-in user's record; assigneerow and referrerrow are the rows last tapped
     * in their popups, and they keep that value after the popup closes.
     */
    OEDataRow userRow,lead_row,assigneerow,referrerrow;
    View mView;
    ImageView image;
    Context mContext;
    /**
     * Cropped photos waiting to be saved. The grid adapter is given this same list, so adding a
     * bitmap and notifying the adapter shows the new thumbnail.
     */
    ArrayList<Bitmap> bitmapArray = null;
    TwoWayGridView gridView ;
    /**
     * The tag listeners keep exactly one of hot, warm and cold true, with hot as the start value;
     * hasmeeting becomes true only through setActionView.
     */
    Boolean hot = true, warm = false, cold = false, hasmeeting = false;
    /**
     * Zero means "none" for each id. user_id and referrer_id are the values saved with the lead,
     * the selected_ ids hold a popup's pending pick until Save, and lead_id and calendar_id
     * receive the ids created in uploadLeadData.
     */
    int lead_id = 0,user_id=0,selected_user_id=0,calendar_id = 0,calendar_type_id=0,referrer_id=0,selected_referrer_id=0;

    @Override
    protected String setFragmentTitle() {
        return "Create New Lead";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mContext = getActivity();
        mView = inflater.inflate(R.layout.add_lead, container, false);

        lead_name = (EditText) mView.findViewById(R.id.add_lead_name);
        lead_description = (EditText) mView.findViewById(R.id.add_lead_description);
        contact_name = (EditText)mView.findViewById(R.id.add_lead_contact_name);
        customer_name = (EditText)mView.findViewById(R.id.add_lead_customer_name);
        potential = (EditText)mView.findViewById(R.id.add_lead_potential);
        email = (EditText)mView.findViewById(R.id.add_lead_email);
        mobile = (EditText)mView.findViewById(R.id.add_lead_contact_mobile);
        assignee = (TextView)mView.findViewById(R.id.add_lead_assignee);
        assignee_name = (TextView)mView.findViewById(R.id.add_lead_assignee_name);
        assignee_layout = (LinearLayout)mView.findViewById(R.id.add_lead_assignee_layout);
        cancel_assignee = (ImageView)mView.findViewById(R.id.add_lead_cancel_assignee);
        assignee_image = (CircularImageView)mView.findViewById(R.id.add_lead_assignee_image);
        referrer = (TextView)mView.findViewById(R.id.add_lead_referrer);
        referrer_name = (TextView)mView.findViewById(R.id.add_lead_referrer_name);
        referrer_layout = (LinearLayout)mView.findViewById(R.id.add_lead_referrer_layout);
        cancel_referrer = (ImageView)mView.findViewById(R.id.add_lead_cancel_referrer);
        referrer_image = (CircularImageView)mView.findViewById(R.id.add_lead_referrer_image);
        type_hot = (TextView)mView.findViewById(R.id.add_lead_hot_tag);
        type_warm = (TextView)mView.findViewById(R.id.add_lead_warm_tag);
        type_cold = (TextView)mView.findViewById(R.id.add_lead_cold_tag);
        attachment = (ImageView)mView.findViewById(R.id.add_lead_attachment);
        add_lead = (ImageView)mView.findViewById(R.id.add_lead_confirm);
        meeting_purpose = (TextView)mView.findViewById(R.id.add_lead_meeting_purpose);
        meeting_mode = (TextView)mView.findViewById(R.id.add_lead_meeting_mode);
        next_action = (TextView)mView.findViewById(R.id.add_lead_next_action);
        action_layout = (LinearLayout)mView.findViewById(R.id.add_lead_action_layout);
        gridView = (TwoWayGridView) mView.findViewById(R.id.add_lead_gallery);
        try {
            // Any failure to load the logged-in user is only logged and leaves userRow null.
            userRow = new ResUsersDB(mContext).select(OEUser.current(getActivity()).getUserId().intValue());
        }catch(Exception e){
            e.printStackTrace();
        }
        // With the user's row, that user becomes the preselected assignee. Without it the chip
        // stays hidden and user_id stays 0, so the confirm check blocks saving until someone is
        // picked.
        if(userRow != null){
            String uName = userRow.getString("user_name");
            user_id = userRow.getInt("id");
            setAssigneeData(uName);
        }else {
            assignee_layout.setVisibility(View.GONE);
            assignee.setVisibility(View.VISIBLE);
        }

        // The list and adapter are created before the result listener below, which captures both.
        this.bitmapArray = new ArrayList<Bitmap>();
        final AddLeadGridAdapter addLeadGridAdapter = new AddLeadGridAdapter(mContext, bitmapArray);
        gridView.setAdapter(addLeadGridAdapter);

        // Each tag listener sets its own flag, clears the other two, paints itself filled and
        // paints the others with a grey border. This keeps the three flags mutually exclusive,
        // which the priority code in uploadLeadData relies on.
        type_hot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hot = true;
                warm = false;
                cold = false;
                type_hot.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded_bg));
                type_hot.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                type_warm.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                type_warm.setTextColor(mContext.getResources().getColor(R.color.grey));
                type_cold.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                type_cold.setTextColor(mContext.getResources().getColor(R.color.grey));
            }
        });

        type_warm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warm = true;
                hot = false;
                cold = false;
                type_warm.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded_bg));
                type_warm.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                type_hot.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                type_hot.setTextColor(mContext.getResources().getColor(R.color.grey));
                type_cold.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                type_cold.setTextColor(mContext.getResources().getColor(R.color.grey));
            }
        });

        type_cold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cold = true;
                hot = false;
                warm = false;
                type_cold.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded_bg));
                type_cold.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                type_hot.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                type_hot.setTextColor(mContext.getResources().getColor(R.color.grey));
                type_warm.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                type_warm.setTextColor(mContext.getResources().getColor(R.color.grey));
            }
        });

        // Setting user_id back to 0 makes the assignee check in the confirm listener fail until a
        // new assignee is saved from the popup.
        cancel_assignee.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                assignee_layout.setVisibility(View.GONE);
                assignee.setVisibility(View.VISIBLE);
                user_id = 0;
            }
        });

        // With referrer_id at 0, uploadLeadData leaves referrer_id out of the lead values.
        cancel_referrer.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                referrer_layout.setVisibility(View.GONE);
                referrer.setVisibility(View.VISIBLE);
                referrer_id = 0;
            }
        });

        attachment.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The picked or captured image returns through the activity result listener
                // registered below, not through this call.
                CameraHelper.selectImage(mContext);
            }
        });

        // Activity results are delivered through the main activity. A gallery pick and a camera
        // shot both lead into a crop, and a successful crop is passed through handleCrop and
        // appended to bitmapArray. Results other than RESULT_OK are ignored.
        new AppScope(getActivity()).main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // image picked from the gallery
                    if (requestCode == Crop.REQUEST_PICK) {
                        Uri imageUri = data.getData();
                        CameraHelper.beginCrop(getActivity(), imageUri, 2);
                    } else if (requestCode == 1) {
                        // image captured by the camera
                        File mFileTemp = FileHelper.getLocalFile(mContext, "temp.jpg");
                        // The captured photo is read from temp.jpg in the app's local files; if
                        // that file is missing, no crop starts and a message is shown.
                        if (mFileTemp.exists()) {
                            Uri imageUri = Uri.fromFile(mFileTemp);
                            CameraHelper.beginCrop(getActivity(), imageUri, 2);
                        } else
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                    }
                    else if (requestCode == UCrop.REQUEST_CROP) {
                        // cropped image
                        Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                        if (bitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        }

                        // A null crop result adds nothing to the list, but the grid is still
                        // refreshed.
                        if (bitmap != null)
                            bitmapArray.add(bitmap);
                        addLeadGridAdapter.notifyDataSetChanged();

                    } else if (requestCode == 404) {
                        // Only a message is shown here; bitmapArray is left unchanged.
                        Toast.makeText(getActivity(), "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // next_action, assignee and referrer each open a popup that writes back into the shared
        // fields when the user saves.
        next_action.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                showMeetingPopup(mContext);
            }
        });

        assignee.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                showAssigneePopup(mContext);
            }
        });

        referrer.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                showReferrerPopup(mContext);
            }
        });

        add_lead.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Strict switches on the mobile and email checks below. It is read from the module
                // flag on every tap.
                boolean Strict = false;
                Strict = ModulesConfig.IsInstalled("feature_lead_contact_info_strict", mContext);
                // The checks run in order and stop at the first failure, each showing its own
                // dialog. A name of "A" fails and "AB" passes; the "< 2" test already covers an
                // empty name.
                if(lead_name.getText().toString().length() == 0 || lead_name.getText().toString().length() < 2){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Invalid Lead Name!!");
                    builder.setMessage("Please enter a valid lead name !!");
                    builder.create().show();
                }else if(user_id == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Invalid Assignee!!");
                    builder.setMessage("Please select a valid assignee !!");
                    builder.create().show();
                }else if(contact_name.getText().toString().length() == 0 || contact_name.getText().toString().length() < 2){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Invalid Contact Name!!");
                    builder.setMessage("Please enter a valid contact name !!");
                    builder.create().show();
                }else if(Strict && (mobile.getText().toString().length() == 0 || mobile.getText().toString().length() != 10 ) ){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Invalid Mobile Number!!");
                    builder.setMessage("Please enter a valid mobile number !!");
                    builder.create().show();
                }else if(Strict && (email.getText().toString().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher((email.getText())).matches()) ){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Invalid Email!!");
                    builder.setMessage("Please enter a valid email !!");
                    builder.create().show();
                }else if(potential.getText().toString().length() == 0 || potential.getText().toString().equalsIgnoreCase("0")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Invalid Potential!!");
                    builder.setMessage("Please enter a valid potential !!");
                    builder.create().show();
                }else {
                    // Reached only when every check above has passed.
                    uploadLeadData();
                }
            }
        });

        // The arguments are read when leaving the screen, both on back press and after a lead is
        // created.
        bundle = getArguments();

        // Back press removes this screen's search click handler and this back callback. Control
        // returns to the main activity's back handling only when the screen was not opened from
        // the leads list.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null, null);
                if(!bundle.containsKey("called_from_leads_list"))
                    scope.main().onBackPressed();
            }
        }, requireActivity());

        return mView;
    }

    /**
     * Saves the lead and the records tied to it locally, syncs them with the server, and then
     * reports the outcome and leaves the screen.
     */
    private void uploadLeadData() {
        // The first callable does the saving and syncing. The second reads lead_id, hasmeeting,
        // calendar_id and bundle, which the first and the popups leave behind.
        PerformAsyncTask(mContext, "Creating Lead ...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // lead_id stays 0 unless the lead is stored locally (create gives a negative id).
                lead_id = 0;

                // Keys are the lead record's field names as the local database and server sync use
                // them.
                OEValues values = new OEValues();
                // Each field except the potential is put only when its text has at least two
                // characters. A one-character entry is left out of values, even where the checks
                // before saving accepted it.
                if (lead_name.getText().toString().length() >1)
                values.put("name", lead_name.getText().toString());
                if (lead_description.getText().toString().length()>1)
                    values.put("description", lead_description.getText().toString());
                if(customer_name.getText().toString().length()>1)
                    values.put("partner_name",customer_name.getText().toString());
                if(contact_name.getText().toString().length()>1)
                values.put("contact_name", contact_name.getText().toString());
                if(potential.getText().toString().length()>0)
                values.put("planned_revenue", potential.getText().toString());
                if(email.getText().toString().length()>1)
                    values.put("email_from", email.getText().toString());
                if(mobile.getText().toString().length()>1) {
                    values.put("mobile", mobile.getText().toString());
                    values.put("phone", mobile.getText().toString());
                }
                // Priority codes are hot "2", warm "0" and cold "1". Because the tag listeners
                // keep only one flag true, only one of these puts runs.
                if (hot == true) {
                    values.put("priority", "2");
                }
                if (warm == true) {
                    values.put("priority", "0");
                }
                if (cold == true) {
                    values.put("priority", "1");
                }
                if(referrer_id != 0){
                    values.put("referrer_id",referrer_id);
                }
                // If the stage lookup throws, for example when no stage is named New or new and
                // there is no row 0, id stays 0 and stage_id is saved as 0.
                int id = 0;
                try {
                    CrmStageDB crmStageDB = new CrmStageDB(mContext);

                    id = crmStageDB
                            .selectRaw("name='New' or name='new' ")
                            .get(0)
                            .getInt("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // These values are always set. team_id is read from the chosen assignee's user
                // row, not from the logged-in user's row.
                values.put("user_id", user_id);
                values.put("stage_id", id);
                values.put("city", "not set");
                values.put("type", "lead");
                values.put("company_id", OEUser.current(mContext).getCompanyId());
                values.put("team_id", (new ResUsersDB(mContext).select(user_id)).getInt("sale_team_id"));
                values.put("active", true);

                try {
                    LeadsDB leadDB = new LeadsDB(mContext);
                    // The id returned by create is the key used below for the meeting's
                    // opportunity_id, each message's res_id and the push callback.
                    lead_id = (int) leadDB.create(values);

                    // start_date and stop hold the same moment, meeting_date plus meeting_time,
                    // for example a date followed by "09:07:00". The event therefore has no
                    // length, and type_id and location come from the meeting popup.
                    if(hasmeeting){
                        OEValues calValues = new OEValues();
                        calValues.put("name",meeting_name);
                        calValues.put("mode",mode);
                        calValues.put("description","");
                        calValues.put("user_id",user_id);
                        calValues.put("start_date", meeting_date + " " + meeting_time);
                        calValues.put("stop", meeting_date + " " + meeting_time);
                        calValues.put("opportunity_id",lead_id);
                        calValues.put("state", "draft");
                        calValues.put("type_id",calendar_type_id);
                        calValues.put("location",meeting_location);
                        CalendarEventDB eventDB = new CalendarEventDB(mContext);
                        // calendar_id is kept for the second callable, which reads this event back
                        // to build the device reminder.
                        calendar_id = (int) eventDB.create(calValues);
                        eventDB.select(calendar_id);
                    }

                    // Each photo becomes a message with body "attachment added" on the crm.lead
                    // record. An attachment linked to that message carries the photo as a base64
                    // JPEG.
                    if(bitmapArray.size() > 0){
                        MailMessageDB mailMessageDB = new MailMessageDB(mContext);
                        MailAttachmentDB mailAttachmentDB = new MailAttachmentDB(mContext);
                        for(int i=0;i<bitmapArray.size();i++){
                            OEValues messageValues = new OEValues();
                            messageValues.put("body","attachment added");
                            // The author is always the current user's partner, whoever the lead is
                            // assigned to. It is left out when userRow did not load.
                            if (userRow != null)
                                messageValues.put("author_id",userRow.getM2ORecord("partner_id").getID());
                            messageValues.put("date",OEDate.getDate());
                            messageValues.put("res_id",lead_id);
                            messageValues.put("model","crm.lead");

                            // msg_id ties the attachment created below to this message.
                            int msg_id = (int)mailMessageDB.create(messageValues);
                            OEValues attachmentValues = new OEValues();
                            attachmentValues.put("res_id", msg_id);
                            attachmentValues.put("name", "image");
                            attachmentValues.put("type", "binary");

                            Bitmap bitmap = bitmapArray.get(i);
                            String stringBitmap = getEncoded64ImageStringFromBitmap(bitmap);

                            attachmentValues.put("datas",stringBitmap);
                            mailAttachmentDB.create(attachmentValues);
                        }
                    }

                    // Push and pull run only when leadDB supplies a server helper. A failure in
                    // either is only logged, and the meeting and message sync below still run.
                    OEHelper oe = leadDB.getOEInstance();
                    if (oe != null) {
                        try {

                            // SelectForUpload supplies the rows to push. The callback receives
                            // records that pair each pushed old_id with its new server id.
                            oe.PushToServer(leadDB
                                            .SelectForUpload(),
                                    new BaseSyncHandleCallBack() {

                                        @Override
                                        public boolean SyncHandleCallBack(OdooResult result)
                                                throws Exception {

                                            JSONArray new_ids = result
                                                    .getSyncRecordsJSONArray();

                                            for (int i = 0; i < new_ids.length(); i++) {
                                                JSONObject r_obj = new_ids
                                                        .getJSONObject(i);
                                                // Only the record whose old_id is the local id from
                                                // create sets lead_id to its server id. The
                                                // message sync further down uses that value, not the
                                                // local id from create.
                                                if (r_obj.getInt("old_id") == lead_id)
                                                    lead_id = r_obj
                                                            .getInt("new_id");
                                                // Every pushed record with a negative old_id, not
                                                // only this lead, has its dependent local rows
                                                // remapped from the local id to the server id.
                                                if (r_obj.getInt("old_id") < 0) {
                                                    LeadsDB.UpdateLeadDependencies(
                                                            mContext,
                                                            r_obj.getInt("old_id"),
                                                            r_obj.getInt("new_id"));
                                                }
                                            }

                                            return true;
                                        }
                                    });

                            // After the push, leads whose user_id is the logged-in user are pulled
                            // from the server.
                            ODomain domain = new ODomain();
                            domain.add("user_id", "=", OEUser.current(mContext).getUserId());

                            oe.PullFromServer(domain);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The calendar sync runs only when a meeting was saved in the popup.
                    if(hasmeeting) CalendarEventDB.PerformSyncData(mContext);

                    // Messages are synced for lead_id in both branches. Attachments are pushed
                    // only when photos were added, and only after the message sync.
                    if (bitmapArray.size() > 0) {
                        MailMessageDB.PerformSyncData(mContext,lead_id);
                        MailAttachmentDB mailAttachmentDB = new MailAttachmentDB(mContext);
                        OEHelper mailattachment_oe = mailAttachmentDB.getOEInstance();

                        mailattachment_oe.PushToServer(mailAttachmentDB.SelectForUpload());
                    } else{
                        MailMessageDB.PerformSyncData(mContext,lead_id);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // lead_id is 0 here when create did not set it. A lead that matched in the push
                // callback holds its server id instead.
                if (lead_id == 0) {
                    Toast.makeText(mContext,"Lead not created",Toast.LENGTH_LONG).show();
                    return null;
                }
                // The reminder uses the event's "start_date" as stored locally. Any failure while
                // creating it is only logged, so the lead still counts as created.
                if(hasmeeting) {
                    CalendarEventDB eventDB = new CalendarEventDB(mContext);
                    // Reads back the locally stored event by calendar_id, so the reminder uses its
                    // name and description as saved.
                    OEDataRow event = eventDB.select(calendar_id);
                    try {
                        createReminder(mContext, event.getString("start_date"), event.getString("name"), event.getString("description"));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                Toast.makeText(mContext,"Lead Created",Toast.LENGTH_LONG).show();

                // This follows the same rule as back press: leave the screen unless it was opened
                // from the leads list.
                if(!bundle.containsKey("called_from_leads_list"))
                    scope.main().onBackPressed();

                return null;
            }
        });
    }

    /**
     * Shows the assignee chip and hides the prompt. Names longer than 7 characters are cut to 7,
     * and any name that ends up 7 long gets "..": "Salesperson" becomes "Salespe..", while "Anna"
     * stays "Anna". The avatar is drawn from the shortened text.
     */
    private void setAssigneeData(String uName) {
        assignee_layout.setVisibility(View.VISIBLE);
        assignee.setVisibility(View.GONE);
        String tmpName = uName;
        int length = tmpName.length();
        if (length > 7)
            length = 7;
        String tmp_image = uName.substring(0, length);
        if (length == 7)
            tmp_image = tmp_image.concat("..");
        String imageText = tmp_image;
        assignee_name.setText(imageText);

        Bitmap bitmap = Base64Helper.getAlphabetImage(mContext, imageText);
        assignee_image.setImageBitmap(bitmap);

    }

    /**
     * Uses the same shortening and avatar as setAssigneeData, for the referrer chip.
     */
    private void setReferrerData(String uName) {
        referrer_layout.setVisibility(View.VISIBLE);
        referrer.setVisibility(View.GONE);
        String tmpName = uName;
        int length = tmpName.length();
        if (length > 7)
            length = 7;
        String tmp_image = uName.substring(0, length);
        if (length == 7)
            tmp_image = tmp_image.concat("..");
        String imageText = tmp_image;
        referrer_name.setText(imageText);

        Bitmap bitmap = Base64Helper.getAlphabetImage(mContext, imageText);
        referrer_image.setImageBitmap(bitmap);

    }

    /**
     * These rows back the assignee and referrer lists; each opening of a popup and each search
     * replaces them.
     */
    List<OEDataRow> membersrow,referrerRows;

    /**
     * Opens a centred popup listing team members. Tapping a row makes it the pending pick, Save
     * copies it into user_id and closes, and Cancel clears it and closes. While the popup is
     * shown, the main frame's foreground is dimmed to alpha 220, and it goes back to 0 on dismiss.
     */
    public void showAssigneePopup(final Context context) {
        // Reset on each opening so that a pick from an earlier popup cannot be saved without a new
        // tap.
        selected_user_id = 0;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.lead_assignee_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView cancel = (TextView)popupView.findViewById(R.id.lead_assignee_cancel);
        TextView save = (TextView)popupView.findViewById(R.id.lead_assignee_save);
        EditText  searchText= (EditText)popupView.findViewById(R.id.lead_assignee_searchtext);
        ListView lv = (ListView) popupView.findViewById(R.id.lead_assignee_listview);
        // If loading fails, the failure is only logged and membersrow keeps its previous value.
        try {
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            membersrow = salesTeamDB.getMyTeamMembers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final AssigneeListAdapter assigneeListAdapter = new AssigneeListAdapter(mContext, membersrow);
        lv.setAdapter(assigneeListAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                v.setSelected(true);
                assigneerow = (OEDataRow) a.getItemAtPosition(position);

                selected_user_id = assigneerow.getInt("id");
            }
        });

        // Text longer than 2 characters lists the active team members filtered by it, so "abc"
        // filters; 2 or fewer characters, as in "ab" or an empty field, shows the full team again.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 2) {
                    try {
                        SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                        membersrow = salesTeamDB.getFilteredMyTeamActiveMembers(
                                s.toString());
                        assigneeListAdapter.setData(membersrow);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (s.toString().length() <= 2) {
                    try {
                        SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                        membersrow = salesTeamDB.getMyTeamMembers();
                        assigneeListAdapter.setData(membersrow);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected_user_id = 0;
                popupWindow.dismiss();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save with no row tapped keeps the popup open and shows a dialog.
                if(selected_user_id != 0) {
                    user_id = selected_user_id;
                    popupWindow.dismiss();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Invalid Assignee!!");
                    builder.setMessage("Please select an assignee !!");
                    builder.create().show();
                }
            }
        });

        // The popup is made focusable so its search field can take keyboard input.
        popupWindow.setFocusable(true);

        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's queue, so it runs after the current UI work,
        // with the drawer layout as the anchor.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The AppScope is taken from the activity at dismiss time, to clear the dim set
                // when the popup opened.
                AppScope scopes = new AppScope(getActivity());
                scopes.main().mainframe.getForeground().setAlpha(0);

                // Cancel zeroes selected_user_id before dismissing, so the shown assignee only
                // changes after a row was tapped and saved in this popup.
                if(assigneerow != null && selected_user_id != 0 && selected_user_id == user_id)
                    setAssigneeData(assigneerow.getString("user_name"));
            }
        });
    }

    /**
     * Uses the same popup layout as the assignee picker, retitled "Referrer", and lists ReferrerDB
     * rows. Save copies selected_referrer_id into referrer_id, and Cancel clears the pending pick.
     */
    private void showReferrerPopup(final Context context) {
        selected_referrer_id = 0;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.lead_assignee_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView heading = (TextView)popupView.findViewById(R.id.assignee_popup_heading);
        TextView cancel = (TextView)popupView.findViewById(R.id.lead_assignee_cancel);
        TextView save = (TextView)popupView.findViewById(R.id.lead_assignee_save);

        heading.setText("Referrer");
        EditText  searchText= (EditText)popupView.findViewById(R.id.lead_assignee_searchtext);
        ListView lv = (ListView) popupView.findViewById(R.id.lead_assignee_listview);
        try {
            ReferrerDB referrerDB = new ReferrerDB(mContext);
            referrerRows = referrerDB.select();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ReferrerListAdapter referrerListAdapter = new ReferrerListAdapter(mContext, referrerRows);
        lv.setAdapter(referrerListAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                v.setSelected(true);
                referrerrow = (OEDataRow) a.getItemAtPosition(position);

                selected_referrer_id = referrerrow.getInt("id");
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // More than 2 characters searches referrer names that contain the text using SQL
                // LIKE. A null result becomes an empty list before it reaches the adapter; 2 or
                // fewer characters lists all referrers again.
                if (s.toString().length() > 2) {
                    try {
                        ReferrerDB referrerDB = new ReferrerDB(context);
                        // quotes are doubled so the search text stays inside the SQL literal
                        referrerRows = referrerDB.selectRaw("name like '%"+
                                s.toString().replace("'", "''") + "%'");
                        if(referrerRows == null){
                            referrerRows = new ArrayList<>();
                        }
                        referrerListAdapter.setData(referrerRows);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (s.toString().length() <= 2) {
                    try {
                        ReferrerDB referrerDB = new ReferrerDB(context);
                        referrerRows = referrerDB.select();
                        referrerListAdapter.setData(referrerRows);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected_referrer_id = 0;
                popupWindow.dismiss();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selected_referrer_id != 0) {
                    referrer_id = selected_referrer_id;
                    popupWindow.dismiss();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Invalid Referrer!!");
                    builder.setMessage("Please select a referrer !!");
                    builder.create().show();
                }
            }
        });

        popupWindow.setFocusable(true);

        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scopes = new AppScope(getActivity());
                scopes.main().mainframe.getForeground().setAlpha(0);

                // Refreshes the referrer chip from referrerrow whenever a referrer id is set.
                if(referrerrow != null && referrer_id != 0){
                    setReferrerData(referrerrow.getString("name"));
                }
            }
        });
    }

    /**
     * Compresses at JPEG quality 70 and encodes with NO_WRAP, giving one base64 string with no
     * line breaks, which uploadLeadData stores as the attachment's datas.
     */
    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        // get the base 64 string
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }

    /**
     * calendartype holds id and name pairs built from calendartypeRows for the spinner. mode
     * starts as "call". The meeting_ strings hold the saved meeting, and year through min are
     * scratch parts shared by the time listener and Save.
     */
    List<OEDataRow> calendartypeRows;
    List<SpinnerObject> calendartype;
    String mode = "call";
    String meeting_date="",meeting_time="",meeting_name="",meeting_location="",
            year="",month="",day="",hour="",min="";

    /**
     * Opens a full-width popup for the next meeting: type, mode, name, location, date and time.
     * Only a Save with name and location filled stores the meeting fields and calls setActionView.
     * Cancel, or picking a time in the past, closes the popup without storing anything.
     */
    private void showMeetingPopup(final Context context) {

        // Clears the date parts left over from an earlier opening.
        year="";month="";day="";hour="";min="";
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vg = inflater.inflate(R.layout.lead_add_meeting, null);
        final PopupWindow popupWindow = new PopupWindow(vg, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final Spinner spinner_main = vg.findViewById(R.id.lead_add_meeting_spinner);
        final EditText  meet_name = vg.findViewById(R.id.lead_meeting_name);
        final EditText  meet_location = vg.findViewById(R.id.lead_meeting_location);
        TextView save = vg.findViewById(R.id.lead_meeting_save);
        TextView cancel = vg.findViewById(R.id.lead_meeting_cancel);
        final RadioGroup meet_mode = vg.findViewById(R.id.lead_add_meeting_radiogroup);
        final RadioButton call = vg.findViewById(R.id.lead_meeting_call);
        final RadioButton email = vg.findViewById(R.id.lead_meeting_email);
        final RadioButton inperson = vg.findViewById(R.id.lead_meeting_inperson);
        final RadioButton web = vg.findViewById(R.id.lead_meeting_web);
        DatePicker datePicker = (DatePicker)vg.findViewById(R.id.lead_meeting_datepicker_datePicker);
        final TimePicker timePicker = (TimePicker)vg.findViewById(R.id.lead_meeting_datepicker_timePicker);

        List<String> SpinnerArray = new ArrayList<String>();
        SpinnerArray.add("demo");
        SpinnerArray.add("proposal");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.meeting_spinner, SpinnerArray);
        spinner_main.setAdapter(adapter);
        spinner_main.setSelection(0);
        spinner_main.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                TextView tv = (TextView)selectedItemView;
                tv.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Event types are loaded from CalendarEventTypeDB; if the query throws, the failure is
        // only logged.
        try {
            CalendarEventTypeDB typeDB = new CalendarEventTypeDB(mContext);
            calendartypeRows = typeDB.select();
            calendartype = new ArrayList<>();
            for (OEDataRow row : calendartypeRows) {
                calendartype.add(new SpinnerObject(row.getInt("id"),
                        row.getString("name")));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // This adapter and listener are the ones left on the spinner. The selected type's id goes
        // into calendar_type_id, which uploadLeadData saves as the event's type_id.
        ArrayAdapter<SpinnerObject> spinnerArrayAdapter = new ArrayAdapter<SpinnerObject>(
                mContext, R.layout.meeting_spinner, calendartype);
        spinner_main.setAdapter(spinnerArrayAdapter);
        spinner_main.setSelection(0);
        spinner_main.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                TextView tv = (TextView)selectedItemView;
                tv.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                // calendar_type_id keeps its last value, 0 at first, until an item is selected.
                calendar_type_id = (Integer) calendartype.get(position).getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // setMinDate blocks past days; a past time on today is caught by the time listener below.
        call.setChecked(true);
        Date today = new Date();
        datePicker.setMinDate(today.getTime());

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                // Builds "yyyy-MM-dd HH:mm:00" from the pickers. DatePicker months are 0-based, so
                // month index 0 becomes "01"; day 5, hour 9 and minute 7 become "05" and
                // "09:07:00". If that moment is earlier than now, the popup shows "Invalid Time"
                // and closes, and the input is dropped.
                Calendar cal = Calendar.getInstance();

                year = ""+datePicker.getYear();
                if((datePicker.getMonth()+1) < 10)
                    month = "0"+(datePicker.getMonth()+1);
                else
                    month = ""+(datePicker.getMonth()+1);

                if(datePicker.getDayOfMonth() < 10)
                    day = "0"+datePicker.getDayOfMonth();
                else
                    day = ""+datePicker.getDayOfMonth();

                String localTime = OEDate.convertToLocalDateTime(OEDate.getDate());

                hour = localTime.substring(localTime.indexOf(" ")+1,localTime.indexOf(":"));
                min = localTime.substring(localTime.indexOf(":")+1,localTime.indexOf(":")+2);
                if(hourOfDay < 10)
                    hour = "0"+hourOfDay;
                else
                    hour = ""+hourOfDay;

                if(minute < 10)
                    min = "0"+minute;
                else
                    min = ""+minute;

                String new_date = year+"-"+month+"-"+day+" "+hour+":"+min+":00";

                Date date = OEDate.convertToDate(new_date);
                cal.setTime(date);
                Calendar now = Calendar.getInstance();
                if(cal.getTimeInMillis() < now.getTimeInMillis()) {
                    Toast.makeText(context, "Invalid Time", Toast.LENGTH_LONG).show();
                    popupWindow.dismiss();
                }
            }
        });

        // Each radio id maps to a mode string; any id other than call, email or in person falls
        // through to "web meet".
        meet_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(call.getId() == checkedId)
                    mode = "call";
                else if(email.getId() == checkedId)
                    mode = "email";
                else if(inperson.getId() == checkedId)
                    mode = "in person";
                else
                    mode = "web meet";
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and location only have to be non-empty, so a single character is accepted.
                if(meet_name.getText().toString().length() == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("No Meeting Name entered");
                    builder.setMessage("Please enter meeting name !!");
                    builder.create().show();
                }else if(meet_location.getText().toString().length() == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("No Meeting Location entered");
                    builder.setMessage("Please enter meeting location !!");
                    builder.create().show();
                }
                else {

                    // Zero-pads the values into "HH:mm:00" and "yyyy-MM-dd", the same shapes the
                    // time listener builds, so meeting_date + " " + meeting_time parses with
                    // OEDate.convertToDate in setActionView and the event's start_date.
                    if(timePicker.getHour() < 10){
                        hour = "0" + timePicker.getHour();
                    }else{
                        hour = ""+timePicker.getHour();
                    }
                    if(timePicker.getMinute() < 10){
                        min = "0" + timePicker.getMinute();
                    }else{
                        min = ""+timePicker.getMinute();
                    }
                    meeting_time = hour + ":" + min+":00";
                    year = ""+datePicker.getYear();
                    if((datePicker.getMonth()+1) < 10)
                        month = "0"+(datePicker.getMonth()+1);
                    else
                        month = ""+(datePicker.getMonth()+1);

                    if(datePicker.getDayOfMonth() < 10)
                        day = "0"+datePicker.getDayOfMonth();
                    else
                        day = ""+datePicker.getDayOfMonth();

                    meeting_date = year+"-"+month+"-"+day;
                    meeting_name = meet_name.getText().toString();
                    meeting_location = meet_location.getText().toString();
                    // setActionView sets hasmeeting before the popup closes, so uploadLeadData
                    // creates an event only for a meeting that was saved here.
                    setActionView();
                    popupWindow.dismiss();
                }
            }
        });

        popupWindow.setFocusable(true);
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        AppScope scopes = new AppScope(getActivity());
                        scopes.main().mainframe.getForeground()
                                .setAlpha(0);
                    }
                });
    }

    /**
     * Inserts an event into the device calendar through CalendarContract in the device's default
     * time zone, starting and ending at the given moment. It then adds an alert reminder, and an
     * exception from either insert reaches the caller, which in uploadLeadData only logs it.
     */
    private void createReminder(final Context context, String date, final String subject, final String description) {

        Calendar beginTime = Calendar.getInstance();
        // date must be in a form OEDate.convertToDate reads; here it is the event's stored
        // start_date.
        beginTime.setTime(OEDate.convertToDate(date));
        long startMillis = beginTime.getTimeInMillis();
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(OEDate.convertToDate(date));
        long endMillis = endTime.getTimeInMillis();
        TimeZone timeZone = TimeZone.getDefault();

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        values.put(CalendarContract.Events.TITLE, subject);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.CALENDAR_ID, 1L);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        // The insert returns the new event's URI, and its last path segment is the event id that
        // the reminder is linked to.
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        long eventID = Long.parseLong(uri.getLastPathSegment());

        ContentValues reminders = new ContentValues();
        reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // The alert fires 10 minutes before the event starts.
        reminders.put(CalendarContract.Reminders.MINUTES, 10);

        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
    }

    /**
     * Records that a meeting exists and replaces the next-action prompt with a summary: the
     * purpose, then mode, date as "dd MMM" and time as "hh:mm a". A 14:30:00 meeting by call reads
     * "call", the day and short month, then "at 02:30 PM".
     */
    private void setActionView() {
        hasmeeting = true;
        next_action.setVisibility(View.GONE);
        action_layout.setVisibility(View.VISIBLE);
        meeting_purpose.setText(meeting_name);
        SimpleDateFormat datefomat = new SimpleDateFormat("dd MMM");
        SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm a");
        String date = datefomat.format(OEDate.convertToDate(meeting_date+" "+meeting_time));
        String time = timeformat.format(OEDate.convertToDate(meeting_date+" "+meeting_time));
        meeting_mode.setText(mode+" "+date+" at "+time);
    }

    /**
     * Creates a draft event for lead_id in the background, then shows a message and calls
     * setActionView. setActionView displays the meeting_ fields, not this method's arguments.
     */
    private void createMeeting(String purpose,String type,String discuss,String date,String time) {
        PerformAsyncTask(mContext, "Creating Meeting...", new Callable<String>() {
            @Override
            public String call() throws Exception {

                OEValues values = new OEValues();
                values.put("name",purpose);
                values.put("mode",type);
                values.put("description",discuss);
                // The event's user_id is taken from lead_row's user_id record, not from the
                // assignee chosen on this screen.
                values.put("user_id",lead_row.getM2ORecord("user_id").getID());
                values.put("start_date", date+" "+time);
                values.put("stop", date+" "+time);
                values.put("opportunity_id",lead_id);
                values.put("state", "draft");

                CalendarEventDB eventDB = new CalendarEventDB(mContext);
                eventDB.create(values);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Toast.makeText(mContext,"Meeting created",Toast.LENGTH_SHORT).show();
                setActionView();
                return null;
            }
        });
    }
}
