/*
 * Shows one sales lead and lets the user view, edit and save it, together with its next meeting,
 * its activity messages and its image gallery. onCreate loads the lead row for the lead_id
 * argument, and onCreateView fills every widget from that row and wires click handlers, most of
 * which act only while the edit flag is on. The options-menu toggle flips that flag, and
 * EditConvert then either enables the inputs or disables them and calls updateLeads. updateLeads
 * writes the form to the local leads table, pushes it to the server, and then uploads newly added
 * images as message attachments. The meeting, assignee and referrer popups write into shared
 * fields such as user_id, referrer_id, calendar_type_id and mode, which the later saves read.
 */
package com.renroza.salesdiary.leads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.GridView.TwoWayGridView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.customer.CustomerDB;
import com.renroza.salesdiary.customer.CustomerPreview;
import com.renroza.salesdiary.customer.CustomerStage1;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.referrer.ReferrerDB;
import com.renroza.salesdiary.referrer.ReferrerListAdapter;
import com.renroza.salesdiary.referrer.ReferrerTypeDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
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

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class LeadDetails extends BaseFragment {
    Context mContext = null;
    EditText email, potential, description,
            name, customer_name, contact_name, mobile;
    // TextViews
    TextView next_action, convert_customer,
            assignee, type, meeting_purpose, meeting_mode;
    TextView referrer, referrer_name;
    Bundle bundle;
    // Stage Spinner
    Spinner spinner_stage;
    // Layout
    LinearLayout attachment, customer_layout, action_layout,
            gallery_layout, assignee_layout, referrer_layout;
    CircularImageView assigneeImage;
    AddLeadGridAdapter addLeadGridAdapter;
    /**
     * bitmapArray backs the gallery grid and holds both stored and newly cropped images.
     * newbitmapArray holds only images cropped on this screen that are not yet uploaded, and
     * updateLeads empties it after creating their attachments.
     */
    ArrayList<Bitmap> bitmapArray, newbitmapArray;
    TwoWayGridView gridView;
    ListView activitylistView;
    ActivityListAdapter activityListAdapter;
    // Data
    List<OEDataRow> activitydata;
    List<OEDataRow> crm_rows, gallery_rows, membersrow;
    /**
     * Exactly one of hot, warm and cold is true at a time, because each block that assigns them
     * sets all three. warm starts true, so when the stored priority is none of "0", "1" or "2" the
     * flags keep that default.
     */
    Boolean edit = false, hot = false, warm = true, cold = false, customer_converted = false;
    View mView;
    /**
     * assigneerow and referrerrow hold the last rows tapped in the popups. lead_row is the lead
     * loaded in onCreate, and createMeeting reads the lead's stored user from it.
     */
    OEDataRow assigneerow, lead_row, referrerTypeRow;
    OEDataRow referrerrow, referrer_row;
    List<OEDataRow> calendartypeRows, referrerRows;
    // Lead stage ArrayList
    List<SpinnerObject> lead_stage;
    // Variables
    int lead_id = 0, stage_id = 0, user_id = 0, meeting_id = 0, selected_user_id = 0;
    int customer_id = 0, calendar_type_id = 0;
    int referrer_id = 0, selected_referrer_id = 0;
    /**
     * The radio group in showMeetingPopup writes this meeting mode and createMeeting sends it;
     * "call" matches the radio button that is checked by default.
     */
    String mode = "call";
    /**
     * These are the zero-padded pieces of the chosen meeting date and time, filled by the
     * time-changed listener and by Save in showMeetingPopup. While hour is still the empty
     * literal, Save on older platforms treats the time picker as untouched.
     */
    String year = "";
    String month = "";
    String day = "";
    String hour = "";
    String min = "";
    String purpose = "";
    String time = "";
    /**
     * Spinner items built from the calendar event type rows; the selected item's id and name go
     * into calendar_type_id and purpose.
     */
    List<SpinnerObject> calendartype;

    /**
     * Returns no helper object; this screen creates its DB classes itself whenever it needs them.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Adds no entries to the navigation drawer.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        scope = new AppScope(mContext);
        bundle = getArguments();
        if (bundle != null) {
            // Without arguments, lead_id stays 0 and the lead is looked up by that id.
            lead_id = bundle.getInt("lead_id");
        }
        try {
            // onCreateView and the save path read lead_row throughout, so it is loaded before any
            // view exists; a failed select is only logged.
            lead_row = new LeadsDB(mContext).select(lead_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // user_id starts as the lead's current assignee and changes only when the assignee popup
        // is saved.
        user_id = lead_row.getM2ORecord("user_id").getID();
        scope.main().setTitle(setFragmentTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.lead_details, container, false);
        // Registers the fragment for onCreateOptionsMenu so that the edit/save toggle appears.
        setHasOptionsMenu(true);
        // Each new view starts outside edit mode, so handlers guarded by edit ignore taps until
        // the menu toggle is used.
        edit = false;
        assigneeImage = (CircularImageView) mView.findViewById(R.id.lead_details_assigned_to);
        spinner_stage = (Spinner) mView.findViewById(R.id.lead_details_spinner);
        name = (EditText) mView.findViewById(R.id.lead_details_name);
        assignee = (TextView) mView.findViewById(R.id.lead_details_assignee);
        meeting_purpose = (TextView) mView.findViewById(R.id.lead_details_meeting_purpose);
        meeting_mode = (TextView) mView.findViewById(R.id.lead_details_meeting_mode);
        type = (TextView) mView.findViewById(R.id.lead_details_type);
        contact_name = (EditText) mView.findViewById(R.id.lead_details_contact_name);
        customer_name = (EditText) mView.findViewById(R.id.lead_details_customer_name);
        potential = (EditText) mView.findViewById(R.id.lead_details_potential);
        email = (EditText) mView.findViewById(R.id.lead_details_email);
        mobile = (EditText) mView.findViewById(R.id.lead_details_mobile);
        description = (EditText) mView.findViewById(R.id.lead_details_description);
        next_action = (TextView) mView.findViewById(R.id.lead_details_next_action);
        customer_layout = (LinearLayout) mView.findViewById(R.id.lead_details_customer_layout);
        action_layout = (LinearLayout) mView.findViewById(R.id.lead_details_action_layout);
        gallery_layout = (LinearLayout) mView.findViewById(R.id.lead_details_gallery_layout);
        assignee_layout = (LinearLayout) mView.findViewById(R.id.lead_details_assignee_layout);
        referrer_layout = (LinearLayout) mView.findViewById(R.id.lead_details_referrer_layout);
        referrer = (TextView) mView.findViewById(R.id.lead_details_referrer);
        referrer_name = (TextView) mView.findViewById(R.id.lead_details_referrer_name);

        gridView = (TwoWayGridView) mView.findViewById(R.id.lead_details_gallery);
        activitylistView = (ListView) mView.findViewById(R.id.lead_details_activitylist);
        attachment = (LinearLayout) mView.findViewById(R.id.lead_details_attachment);
        convert_customer = (TextView) mView.findViewById(R.id.lead_details_convert_customer);

        name.setText(lead_row.getString("name"));
        // bitmap ArrayList
        bitmapArray = new ArrayList<Bitmap>();
        newbitmapArray = new ArrayList<Bitmap>();
        // Lead Stage ArrayList
        lead_stage = new ArrayList<SpinnerObject>();
        try {
            // Only stages with a non-negative sequence are offered, in sequence order. If the
            // query fails, the spinner is simply empty.
            crm_rows = new CrmStageDB(mContext).selectRaw(
                    "sequence>=0", "ORDER by sequence");
            for (OEDataRow row : crm_rows) {
                lead_stage.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(
                mContext, R.layout.lead_spinner, lead_stage);
        // Set adapter to spinner
        spinner_stage.setAdapter(adapter);
        // The stage can be changed only after EditConvert enables the spinner.
        spinner_stage.setEnabled(false);
        // Select the lead's current stage
        for (int i = 0; i < lead_stage.size(); i++) {
            // Selects the spinner item whose id equals the lead's stage id and seeds stage_id with
            // it, so an unchanged stage is saved as it is.
            if (lead_stage.get(i).getId().equals(lead_row.getM2ORecord("stage_id").browse().getInt("id"))) {
                spinner_stage.setSelection(i);
                stage_id = (int) lead_stage.get(i).getId();
            }
        }
        // The assignee's display name is shown as text and also used to build the avatar through
        // Base64Helper.getAlphabetImage.
        String assigne_name = lead_row.getM2ORecord("user_id").browse().getString("user_name");
        assignee.setText(assigne_name);
        // Setting image
        Bitmap bitmap = Base64Helper.getAlphabetImage(mContext, assigne_name);
        assigneeImage.setImageBitmap(bitmap);

        // Each optional field is copied only when the row has it; otherwise the input stays empty.
        if (lead_row.hasField("partner_name")) {
            customer_name.setText(lead_row.getString("partner_name"));
        }
        if (lead_row.hasField("contact_name")) {
            contact_name.setText(lead_row.getString("contact_name"));
        }
        if (lead_row.hasField("email_from")) {
            email.setText(lead_row.getString("email_from"));
        }
        if (lead_row.hasField("mobile")) {
            mobile.setText(lead_row.getString("mobile"));
        }
        if (lead_row.hasField("description")) {
            description.setText(lead_row.getString("description"));
        }
        if (lead_row.hasField("planned_revenue")) {
            potential.setText(lead_row.getString("planned_revenue"));
        }
        // Stored priority "2" maps to Hot, "0" to Warm and "1" to Cold, each with its own
        // background; updateLeads writes the same codes back.
        if (lead_row.getString("priority").equalsIgnoreCase("2")) {
            type.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded_bg));
            type.setText("Hot");
            hot = true;
            warm = false;
            cold = false;
        } else if (lead_row.getString("priority").equalsIgnoreCase("0")) {
            type.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded_bg));
            type.setText("Warm");
            warm = true;
            cold = false;
            hot = false;
        } else if (lead_row.getString("priority").equalsIgnoreCase("1")) {
            type.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded_bg));
            type.setText("Cold");
            cold = true;
            hot = false;
            warm = false;
        }
        // A referrer is shown only when the field exists and resolves to a record. Its label joins
        // the referrer name with its type name in brackets, so name A with type B reads "A(B)".
        if (lead_row.hasField("referrer_id") && lead_row.get("referrer_id") != null
                && lead_row.getM2ORecord("referrer_id") != null) {
            referrer.setVisibility(View.GONE);
            referrer_name.setVisibility(View.VISIBLE);
            try {
                referrer_id = lead_row.getM2ORecord("referrer_id").getID();
                referrer_row = new ReferrerDB(mContext).select(referrer_id);
                referrerTypeRow = new ReferrerTypeDB(mContext).select(referrer_row.getM2ORecord("type_id").getID());
                referrer_name.setText(referrer_row.getString("name") + "(" + referrerTypeRow.getString("name") + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            referrer.setVisibility(View.VISIBLE);
            referrer_name.setVisibility(View.GONE);
        }

        // These three read the lead's partner, open meeting and messages from local tables.
        // setGalleryView runs later, once the attachment sync below has finished.
        setCustomerView();
        setActionView();
        setActivityView();

        // In edit mode each tap cycles Hot to Warm, Warm to Cold and Cold back to Hot, updating
        // the flags that updateLeads turns into a priority code. Outside edit mode a tap does
        // nothing.
        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edit) {
                    if (type.getText().toString().equalsIgnoreCase("hot")) {
                        type.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded_bg));
                        type.setText("Warm");
                        warm = true;
                        cold = false;
                        hot = false;
                    } else if (type.getText().toString().equalsIgnoreCase("warm")) {
                        type.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded_bg));
                        type.setText("Cold");
                        cold = true;
                        hot = false;
                        warm = false;
                    } else if (type.getText().toString().equalsIgnoreCase("cold")) {
                        type.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded_bg));
                        type.setText("Hot");
                        hot = true;
                        warm = false;
                        cold = false;
                    }
                }
            }
        });

        // Unlike the attachment, assignee and referrer handlers, this opens the meeting form
        // whether or not edit mode is on.
        next_action.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                showMeetingPopup(mContext, true);
            }
        });
        // Uses meeting_id from setActionView. A meeting in draft state opens the start popup; any
        // other state opens LeadMeetingComplete with the lead and meeting ids.
        action_layout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                if (edit) {
                    OEDataRow row = new CalendarEventDB(mContext).select(meeting_id);
                    if (row.getString("state").equalsIgnoreCase("draft")) {
                        showStartMeetingPopup(mContext, row);
                    } else {
                        Bundle bundle_arg = new Bundle();
                        bundle_arg.putInt("lead_id", lead_id);
                        bundle_arg.putInt("meeting_id", meeting_id);
                        AppScope scope = new AppScope(mContext);
                        scope.main().startChildFragment(new LeadMeetingComplete(), bundle_arg, true);
                    }
                }
            }
        });

        // Keeps stage_id in step with the stage the user picks; updateLeads sends it.
        spinner_stage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position,
                                       long arg3) {
                Object id = lead_stage.get(position).getId();
                stage_id = (int) id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Attachments are synced in the background first, with errors only logged. The second
        // callable then builds the gallery from the local attachment table, so the grid shows
        // whatever is stored even when the sync fails.
        PerformBackGroundTask(mContext, "syncing", new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    MailAttachmentDB.PerformSyncData(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "true";
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                setGalleryView();
                return null;
            }
        });
        setActionView();
        // Image picking starts only in edit mode, and the result returns through the response
        // listener registered below.
        attachment.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                if (edit) {
                    CameraHelper.selectImage(mContext);
                }

            }
        });
        assignee_layout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                if (edit) {
                    showAssigneePopup(mContext);
                }

            }
        });
        // Activity results are routed here. A picked image, or a camera capture saved as temp.jpg,
        // is sent to cropping. A successful crop is added to both bitmap lists and shown in the
        // grid at once, but it is uploaded only when updateLeads runs.
        new AppScope(getActivity()).main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) {
                Bitmap raw_bitmap = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == Crop.REQUEST_PICK) {

                        Uri fileUri = data.getData();
                        CameraHelper.beginCrop(getActivity(), fileUri, 2);
                    } else if (requestCode == 1) {
                        File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                        if (file.exists()) {
                            Uri fileUri = Uri.fromFile(file);
                            CameraHelper.beginCrop(getActivity(), fileUri, 2);
                        } else {
                            Toast.makeText(getActivity(), "Failed to fetch captured image . . . ",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        //handle the cropped image
                        raw_bitmap = CameraHelper.handleCrop(data, 360);
                        // A null crop result is ignored. addLeadGridAdapter is created by
                        // setGalleryView, so this branch relies on the gallery having been built
                        // already.
                        if (raw_bitmap != null) {
                            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                            raw_bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream1);
                            bitmapArray.add(raw_bitmap);
                            newbitmapArray.add(raw_bitmap);
                            addLeadGridAdapter.notifyDataSetChanged();
                            gridView.setVisibility(View.VISIBLE);
                        }
                    } else if (requestCode == 404) {
                        Toast.makeText(getActivity(), "Failed to crop image . . . ",
                                Toast.LENGTH_SHORT).show();
                    }
                }


            }
        });

        // Only a converted lead links to a customer. The tap opens CustomerPreview with the
        // customer_id found by setCustomerView.
        customer_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customer_converted) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", customer_id);
                    new AppScope(mContext).main().startChildFragment(
                            new CustomerPreview(), bundle, false);
                }
            }
        });
        // The referrer popup opens only in edit mode.
        referrer_layout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                if (edit) {
                    showReferrerPopup(mContext);
                }
            }
        });
        // While this fragment is shown, back presses are handled here. The search click listener
        // and this handler are cleared first so that they do not outlive the screen. The leads
        // list is then restarted if the arguments contain "called_from_leads_list"; otherwise the
        // default back action runs. Returning true marks the press as handled.
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() throws Exception {
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null);
                if (bundle.containsKey("called_from_leads_list")) {
                    scope.main().startMainFragment(new LeadsMain(), false);
                } else {
                    scope.main().onBackPressed();
                }
                return true;
            }
        });
        return mView;
    }

    /**
     * A lead counts as converted when its partner_id points at a row in the local customer table;
     * that row then supplies customer_id and the customer name, and the convert link is hidden. If
     * the partner is missing or not found locally, the lead stays unconverted and the link shows.
     */
    private void setCustomerView() {
        try {
            if (lead_row.hasField("partner_id") && lead_row.get("partner_id") != null) {
                List<OEDataRow> rows = new CustomerDB(mContext).selectRaw("id ="
                        + lead_row.getInt("partner_id"));
                if (rows.size() > 0) {
                    customer_converted = true;
                    OEDataRow row = rows.get(0);
                    customer_id = row.getInt("id");
                    customer_name.setText(row.getString("name"));
                    convert_customer.setVisibility(View.GONE);
                } else {
                    customer_converted = false;
                    convert_customer.setVisibility(View.VISIBLE);
                }
            } else {
                customer_converted = false;
                convert_customer.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads images linked through two tables: attachments whose res_id is a mail message id, for
     * messages whose res_id is this lead. Each cursor row becomes an OEDataRow by reading every
     * model column, and the cursor is closed in finally. Each attachment's base64 "datas" is then
     * decoded into a bitmap and appended to bitmapArray, after which the grid adapter is created.
     */
    private void setGalleryView() {
        Cursor cursor = null;
        try {
            // gallery_rows is replaced before the query runs, so a failed query leaves an empty
            // list and the grid still gets an adapter.
            gallery_rows = new ArrayList<OEDataRow>();
            MailAttachmentDB db = new MailAttachmentDB(mContext);
            cursor = db.RawQuery("select * from ir_attachment where res_id in (select id from mail_message where res_id=" +
                    lead_id + ")");
            if (cursor.moveToFirst()) {
                do {
                    List<OEColumn> columns = db.getModelColumns();
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : columns) {
                        row.put(column.getName(), db.createRowData(column, cursor));
                    }
                    gallery_rows.add(row);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        for (int i = 0; i < gallery_rows.size(); i++) {
            byte[] photoByteArray = Base64.decode(gallery_rows.get(i).getString("datas"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(photoByteArray, 0, photoByteArray.length);
            bitmapArray.add(bitmap);
        }
        // The adapter wraps bitmapArray itself, so crops added to that list later appear after
        // notifyDataSetChanged.
        addLeadGridAdapter = new AddLeadGridAdapter(mContext, bitmapArray);
        gridView.setAdapter(addLeadGridAdapter);
    }

    /**
     * Compresses the bitmap to JPEG at quality 70 and base64-encodes the bytes with NO_WRAP, which
     * gives one string with no line breaks. updateLeads stores that string as the attachment data.
     */
    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        // Get the Base64 string
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }

    /**
     * Lists the lead's mail messages, newest first. The adapter is set and the list resized only
     * when there is at least one message, so an empty result leaves the list unchanged.
     */
    private void setActivityView() {
        try {
            activitydata = new MailMessageDB(mContext).selectRaw(
                    "res_id=" + lead_id, " ORDER by date DESC");
            if (activitydata.size() > 0) {
                activityListAdapter = new ActivityListAdapter(mContext, activitydata);
                activitylistView.setAdapter(activityListAdapter);
                setListViewHeightBasedOnChildren(activitylistView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the list's height to the sum of its rows' measured heights plus the dividers, so every
     * row shows without the list scrolling. Each row is built through the adapter, with the
     * previous row view passed back as the convert view, and measured against the list's width
     * with an unspecified height. For example, rows of 100, 120 and 80 pixels with a divider of 2
     * give 300 + 2 × 2 = 304.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // setActivityView calls this only when there is at least one row, so count - 1 is never
        // negative here.
        params.height = totalHeight + (listView.getDividerHeight() * (
                listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Shows the first calendar event of this lead that is neither cancelled nor completed, and
     * remembers its id in meeting_id. If there is none, the next-action button replaces the action
     * block.
     */
    private void setActionView() {
        try {
            List<OEDataRow> row = new CalendarEventDB(mContext).selectRaw("opportunity_id = " + lead_id +
                    " and state NOT IN ('cancelled','completed')");
            if (row.size() > 0) {
                meeting_id = row.get(0).getInt("id");
                next_action.setVisibility(View.GONE);
                action_layout.setVisibility(View.VISIBLE);
                OEDataRow rows = row.get(0);
                meeting_purpose.setText(rows.getString("name"));
                // These formats give the day with a short month name, and a 12-hour clock with an
                // AM/PM marker. The label reads mode, then date, "at" and time, or "Date not set."
                // when the row has no start_date.
                SimpleDateFormat simpleDate1 = new SimpleDateFormat("dd MMM");
                SimpleDateFormat simpleDate2 = new SimpleDateFormat("hh:mm a");
                String date = "";
                String time = "";
                if (rows.hasField("start_date")) {
                    date = simpleDate1.format(OEDate.convertToDate(rows.getString("start_date")));
                    time = simpleDate2.format(OEDate.convertToDate(rows.getString("start_date")));
                    meeting_mode.setText(rows.getString("mode") + " " + date + " at " + time);
                } else {
                    meeting_mode.setText("Date not set.");
                }
            } else {
                next_action.setVisibility(View.VISIBLE);
                action_layout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a draft meeting's name, type, location and start, with a Start button. In a background
     * task, Start sets the event's state to open and its start to the current date, saves it
     * locally and pushes pending calendar uploads. The popup is dismissed when the task is done.
     * Errors in the update or push are only logged, so the popup still closes.
     */
    private void showStartMeetingPopup(Context mContext2, final OEDataRow row) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext2.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.lead_start_meeting, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView startmeeting_name, startmeeting_type, startmeeting_location, startmeeting_time, startmeeting_start;
        startmeeting_name = (TextView) popupView.findViewById(R.id.lead_startmeeting_name);
        startmeeting_type = (TextView) popupView.findViewById(R.id.lead_startmeeting_type);
        startmeeting_location = (TextView) popupView.findViewById(R.id.lead_startmeeting_location);
        startmeeting_time = (TextView) popupView.findViewById(R.id.lead_startmeeting_time);
        startmeeting_start = (TextView) popupView.findViewById(R.id.lead_startmeeting_start);
        // Set values to popup
        startmeeting_name.setText(row.getString("name"));
        try {
            // The type name is looked up through the event's type relation; if that fails, the
            // type field stays blank.
            startmeeting_type.setText(new CalendarEventTypeDB(mContext).select(row.getM2ORecord("type_id").getID()).getString("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        startmeeting_location.setText(row.getString("location"));
        startmeeting_time.setText(row.getString("start_date"));

        startmeeting_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PerformAsyncTask(mContext, "Starting Meeting", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        OEValues values = new OEValues();
                        values.put("state", "open");
                        values.put("start", OEDate.getDate());
                        try {
                            CalendarEventDB db = new CalendarEventDB(mContext);
                            db.update(values, row.getInt("id"));
                            db.getOEInstance().PushToServer(db.SelectForUpload());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        popupWindow.dismiss();
                        return null;
                    }
                });

            }
        });
        // Being focusable gives the popup input focus while it is shown.
        popupWindow.setFocusable(true);
        // Blur effect
        scope.main().mainframe.getForeground().setAlpha(220);
        // All four popups here dim the main frame to alpha 220 and reset it to 0 on dismiss. The
        // show call is posted to the drawer layout, so it runs from that view's message queue
        // after the current UI work.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Popup Dismiss Listener
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Builds and shows the new-meeting form. The date, time, mode and type chosen here are stored
     * in shared fields. Save checks the text inputs and then passes the mode, purpose text, date
     * string, time string and location to createMeeting.
     */
    private void showMeetingPopup(Context mContext2, Boolean stage) {
        // The date pieces are cleared each time the form opens, so an earlier form's time is not
        // reused.
        year = "";
        month = "";
        day = "";
        hour = "";
        min = "";
        LayoutInflater layoutInflater = (LayoutInflater) mContext2
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.lead_add_meeting, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Spinner spinner = (Spinner) popupView.findViewById(R.id.lead_add_meeting_spinner);
        final EditText meeting_name, meeting_location;
        meeting_name = (EditText) popupView.findViewById(R.id.lead_meeting_name);
        meeting_location = (EditText) popupView.findViewById(R.id.lead_meeting_location);
        TextView meetingPopup_save, meetingPopup_cancel;
        meetingPopup_save = (TextView) popupView.findViewById(R.id.lead_meeting_save);
        meetingPopup_cancel = (TextView) popupView.findViewById(R.id.lead_meeting_cancel);
        RadioGroup radioGroup = (RadioGroup) popupView.findViewById(R.id.lead_add_meeting_radiogroup);
        final RadioButton call, email, inperson, webRadio;
        call = (RadioButton) popupView.findViewById(R.id.lead_meeting_call);
        email = (RadioButton) popupView.findViewById(R.id.lead_meeting_email);
        inperson = (RadioButton) popupView.findViewById(R.id.lead_meeting_inperson);
        webRadio = (RadioButton) popupView.findViewById(R.id.lead_meeting_web);
        final DatePicker dp = (DatePicker) popupView.findViewById(R.id.lead_meeting_datepicker_datePicker);
        final TimePicker tp = (TimePicker) popupView.findViewById(R.id.lead_meeting_datepicker_timePicker);
        Date date = new Date();

        // Past days cannot be picked; past times on today's date are caught by the time listener.
        dp.setMinDate(date.getTime());
        // Builds the chosen moment from the picker date and the new time, zero-padding each part.
        // For example, month index 2 becomes "03", day 7 becomes "07", and 9:05 becomes "09" and
        // "05", giving "yyyy-MM-dd 09:05:00".
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                year = "" + dp.getYear();
                if (dp.getMonth() + 1 < 10) {
                    month = "0" + (dp.getMonth() + 1);
                } else {
                    month = "" + (dp.getMonth() + 1);
                }
                if (dp.getDayOfMonth() < 10) {
                    day = "0" + dp.getDayOfMonth();
                } else {
                    day = "" + dp.getDayOfMonth();
                }
                String time = OEDate.convertToLocalDateTime(OEDate.getDate());
                hour = time.substring(time.indexOf(" ") + 1, time.indexOf(":"));
                min = time.substring(time.indexOf(":") + 1,
                        time.indexOf(":") + 2);

                if (hourOfDay < 10) {
                    hour = "0" + hourOfDay;
                } else {
                    hour = "" + hourOfDay;
                }
                if (minute < 10) {
                    min = "0" + minute;
                } else {
                    min = "" + minute;
                }
                calendar.setTime(OEDate.convertToDate(year + "-" +
                        month + "-" + day + " " + hour + ":" + min + ":00"));
                Calendar cal = Calendar.getInstance();
                // If the chosen moment is earlier than now, a toast says so and the popup is
                // dismissed.
                if (calendar.getTimeInMillis() < cal.getTimeInMillis()) {
                    Toast.makeText(mContext2, "Invalid Time", Toast.LENGTH_LONG).show();
                    popupWindow.dismiss();
                }
            }
        });
        // Get calendar event type
        try {
            // Every calendar event type becomes a spinner item made of its id and name.
            calendartypeRows = new CalendarEventTypeDB(mContext).select();
            calendartype = new ArrayList<SpinnerObject>();
            for (OEDataRow row : calendartypeRows) {
                calendartype
                        .add(new SpinnerObject(row.getInt("id"), row
                                .getString("name")));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(
                mContext, R.layout.meeting_spinner, calendartype);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        // Selecting a type turns the shown label white and records the type's id and name.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = ((TextView) view);
                tv.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                Object meeting_id = calendartype.get(position).getId();
                calendar_type_id = (int) meeting_id;
                purpose = calendartype.get(position).getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Call is checked by default. The listener maps each radio button to the mode string saved
        // with the meeting, and treats any other id as "web meet".
        call.setChecked(true);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (call.getId() == checkedId) {
                    mode = "call";
                } else if (email.getId() == checkedId) {
                    mode = "email";
                } else if (inperson.getId() == checkedId) {
                    mode = "in person";
                } else {
                    mode = "web meet";
                }
            }
        });
        meetingPopup_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Save checks, in order, that a purpose is present, that it is at least 10 characters
        // long, and that a location is given. The first failure shows an alert and leaves the
        // popup open.
        meetingPopup_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (meeting_name.getText().toString().length() == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            mContext);
                    alertDialog.setTitle("No Purpose entered");
                    alertDialog.setMessage("Please enter purpose of meeting!!");
                    alertDialog.create().show();
                } else if (meeting_name.getText().toString().length() < 10) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            mContext);
                    alertDialog.setTitle("Invalid Meeting Purpose");
                    alertDialog.setMessage("Meeting purpose should at least be 10 characters !!");
                    alertDialog.create().show();
                } else if (meeting_location.getText().toString().length() == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            mContext);
                    alertDialog.setTitle("No Meeting Location entered");
                    alertDialog.setMessage("Please enter meeting location !!");
                    alertDialog.create().show();
                } else {
                    time = "";
                    // From API 23 the time is read straight from the picker. Earlier platforms use
                    // the hour and minute captured by the time listener. If hour is still the
                    // empty literal set on open, they use the time part of the current local
                    // date-time instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (tp.getHour() < 10) {
                            hour = "0" + tp.getHour();
                        } else {
                            hour = "" + tp.getHour();
                        }
                        if (tp.getMinute() < 10) {
                            min = "0" + tp.getMinute();
                        } else {
                            min = "" + tp.getMinute();
                        }
                        time = hour + ":" + min + ":00";
                    } else {
                        if (hour == "") {
                            time = OEDate.convertToLocalDateTime(OEDate.getDate());
                            time = time.substring(time.indexOf(" ") + 1);
                        } else {
                            time = hour + ":" + min + ":00";
                        }

                    }

                    // DatePicker months are zero-based, hence the +1; month and day are
                    // zero-padded to form yyyy-MM-dd.
                    year = "" + dp.getYear();
                    if (dp.getMonth() + 1 < 10) {
                        month = "0" + (dp.getMonth() + 1);
                    } else {
                        month = "" + (dp.getMonth() + 1);
                    }
                    if (dp.getDayOfMonth() < 10) {
                        day = "0" + dp.getDayOfMonth();
                    } else {
                        day = "" + dp.getDayOfMonth();
                    }

                    createMeeting(mode, meeting_name.getText().toString(), year + "-" + month + "-" + day, time, meeting_location.getText().toString());
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.setFocusable(true);
        // Blur effect
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Popup Dismiss Listener
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Creates a draft calendar event for this lead in a background task, saves it locally and
     * pushes it with other pending uploads. The event's user is the lead's stored assignee from
     * lead_row, not an unsaved popup choice. start_date joins the date and time strings with a
     * space. Afterwards a device calendar reminder is added, a toast is shown, and setActionView
     * refreshes so the new draft appears in the action block.
     */
    private void createMeeting(final String mode2, final String name2, final String date, final String time, final String location) {
        PerformAsyncTask(mContext, "Creating Meeting...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                OEValues values = new OEValues();
                values.put("name", name2);
                values.put("mode", mode2);
                values.put("description", "");
                values.put("user_id", lead_row.getM2ORecord("user_id").getID());
                values.put("start_date", date + " " + time);
                values.put("opportunity_id", lead_id);
                values.put("state", "draft");
                // calendar_type_id holds whatever the type spinner last selected.
                values.put("type_id", calendar_type_id);
                values.put("location", location);
                CalendarEventDB db = new CalendarEventDB(mContext);
                db.create(values);
                db.getOEInstance().PushToServer(db.SelectForUpload());
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // A failure while adding the device reminder is only logged, so the confirmation
                // and the refresh still happen.
                try {
                    createReminder(mContext, date + " " + time, name2, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mContext, "Meeting created", Toast.LENGTH_SHORT).show();
                setActionView();
                return null;
            }
        });
    }

    /**
     * Adds an event to the device calendar with id 1, at the parsed date and in the default time
     * zone. It then adds an alert reminder tied to the new event's id, which is taken from the
     * last segment of the inserted URI. Start and end are parsed from the same string, so the two
     * times are equal.
     */
    private void createReminder(Context context, String str_date, String eventTitle, String eventDesc) {

        // startMillis and endMillis are from the Calendar values
        Long startMillis;
        Calendar beginTime = Calendar.getInstance();
        beginTime.setTime(OEDate.convertToDate(str_date));
        startMillis = beginTime.getTimeInMillis();
        Long endMillis;
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(OEDate.convertToDate(str_date));
        endMillis = endTime.getTimeInMillis();
        //get the local timezone, so that we can put in the event timezone
        TimeZone timeZone = TimeZone.getDefault();

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.DTSTART, startMillis);
        cv.put(CalendarContract.Events.DTEND, endMillis);
        cv.put(CalendarContract.Events.TITLE, eventTitle);
        cv.put(CalendarContract.Events.DESCRIPTION, eventDesc);
        // the event is stored in the calendar with id 1
        cv.put(CalendarContract.Events.CALENDAR_ID, 1L);
        //put the timezone inside
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        Uri newEvent = cr.insert(CalendarContract.Events.CONTENT_URI, cv);
        long eventID = Long.parseLong(newEvent.getLastPathSegment());

        // The reminder row links to the event through EVENT_ID.
        ContentValues cr_values = new ContentValues();
        cr_values.put(CalendarContract.Reminders.EVENT_ID, eventID);
        cr_values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // MINUTES is how long before the event start the alert fires, here 10 minutes.
        cr_values.put(CalendarContract.Reminders.MINUTES, 10);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, cr_values);

    }

    /**
     * Applies the edit flag to the form. Entering edit mode enables the inputs and the stage
     * spinner, shows the convert link only for an unconverted lead, and keeps the customer name
     * locked once the lead is converted. Leaving edit mode disables them again and saves through
     * updateLeads, so the menu's save tap is what stores changes.
     */
    public void EditConvert() {
        if (edit) {
            if (edit && !customer_converted) {
                convert_customer.setVisibility(View.VISIBLE);
                // Conversion opens CustomerStage1 with this fragment's own arguments, which carry
                // lead_id.
                convert_customer.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        if (edit) {
                            new AppScope(mContext)
                                    .main()
                                    .startChildFragment(
                                            new CustomerStage1(), bundle,
                                            true);
                        }

                    }
                });
            } else {
                convert_customer.setVisibility(View.GONE);
            }

            // A converted lead's customer name comes from the customer record, so it cannot be
            // edited here.
            if (customer_converted) {
                customer_name.setEnabled(false);
            } else {
                customer_name.setEnabled(true);
            }
            name.setEnabled(true);
            contact_name.setEnabled(true);
            email.setEnabled(true);
            mobile.setEnabled(true);
            potential.setEnabled(true);
            description.setEnabled(true);
            spinner_stage.setClickable(true);
            spinner_stage.setEnabled(true);
            attachment.setClickable(true);
            assignee_layout.setClickable(true);
            referrer_layout.setClickable(true);
        } else {
            name.setEnabled(false);
            customer_name.setEnabled(false);
            contact_name.setEnabled(false);
            potential.setEnabled(false);
            email.setEnabled(false);
            mobile.setEnabled(false);
            description.setEnabled(false);
            spinner_stage.setClickable(false);
            spinner_stage.setEnabled(false);
            attachment.setClickable(false);
            assignee_layout.setClickable(false);
            referrer_layout.setClickable(false);
            updateLeads();
        }
    }

    /**
     * Lets the user pick a new assignee from their sales team. selected_user_id is reset when the
     * popup opens and set by list taps. Save copies it into user_id only when it is non-zero, and
     * the dismiss listener then shows the chosen name and avatar. The new user_id is stored only
     * when updateLeads runs on leaving edit mode.
     */
    private void showAssigneePopup(Context mContext2) {
        List<OEDataRow> activity_row = new ArrayList<OEDataRow>();
        selected_user_id = 0;
        LayoutInflater layoutInflater = (LayoutInflater) mContext2.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.lead_assignee_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView assignee_cancel, assignee_save;
        final EditText assignee_text;
        assignee_cancel = (TextView) popupView.findViewById(R.id.lead_assignee_cancel);
        assignee_save = (TextView) popupView.findViewById(R.id.lead_assignee_save);
        assignee_text = (EditText) popupView.findViewById(R.id.lead_assignee_searchtext);
        ListView assignee_listview = (ListView) popupView.findViewById(R.id.lead_assignee_listview);
        // Get team members
        try {
            membersrow = new SalesTeamDB(mContext).getMyTeamMembers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The list starts with all team members returned by getMyTeamMembers.
        final AssigneeListAdapter adapter = new AssigneeListAdapter(mContext, membersrow);
        assignee_listview.setAdapter(adapter);
        assignee_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                assigneerow = (OEDataRow) parent.getItemAtPosition(position);
                selected_user_id = assigneerow.getInt("id");
            }
        });

        // With three or more characters, the search queries active team members matching the text;
        // with two or fewer, the full team list comes back. For example, "ab" shows everyone and
        // "abc" filters.
        assignee_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 2) {
                    try {
                        membersrow = new SalesTeamDB(mContext).getFilteredMyTeamActiveMembers(s.toString());
                        adapter.setData(membersrow);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (s.toString().length() <= 2) {
                    try {
                        membersrow = new SalesTeamDB(mContext).getMyTeamMembers();
                        adapter.setData(membersrow);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        });
        assignee_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeroing the choice before dismissing stops the dismiss listener from showing it.
                selected_user_id = 0;
                popupWindow.dismiss();
            }
        });
        assignee_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected_user_id != 0) {
                    user_id = selected_user_id;
                    popupWindow.dismiss();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setTitle("Invalid Assignee!!");
                    alertDialog.setMessage("Please select an assignee !!");
                    alertDialog.create().show();
                }
            }
        });
        popupWindow.setFocusable(true);
        // Blur effect
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Popup Dismiss Listener
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                // The shown assignee changes only when a row was tapped in this popup and the
                // choice was not cancelled.
                if (assigneerow != null) {
                    if (selected_user_id != 0) {
                        setAssigneeData(assigneerow.getString("user_name"));
                    }
                }
            }
        });
    }

    /**
     * Reuses the assignee popup layout, with the heading changed to Referrer, to pick a referrer
     * from the local table. Save copies selected_referrer_id into referrer_id when it is non-zero.
     * On dismiss, the label is refreshed from referrer_id once a row has been tapped.
     */
    private void showReferrerPopup(final Context mContext2) {
        selected_referrer_id = 0;
        LayoutInflater layoutInflater = (LayoutInflater) mContext2.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.lead_assignee_popup, null);
        // Unlike the assignee popup, this popup's width wraps its content.
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView heading, assignee_cancel, assignee_save;
        heading = (TextView) popupView.findViewById(R.id.assignee_popup_heading);
        assignee_cancel = (TextView) popupView.findViewById(R.id.lead_assignee_cancel);
        assignee_save = (TextView) popupView.findViewById(R.id.lead_assignee_save);
        heading.setText("Referrer");
        final EditText assignee_text = (EditText) popupView.findViewById(R.id.lead_assignee_searchtext);
        ListView assignee_listview = (ListView) popupView.findViewById(R.id.lead_assignee_listview);
        // Get referrer list
        try {
            referrerRows = new ReferrerDB(mContext).select();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ReferrerListAdapter adapter = new ReferrerListAdapter(mContext, referrerRows);
        assignee_listview.setAdapter(adapter);
        assignee_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                referrerrow = (OEDataRow) parent.getItemAtPosition(position);
                selected_referrer_id = referrerrow.getInt("id");
            }
        });

        assignee_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // As with the assignee search, three or more characters filter referrers by name
                // with a LIKE pattern, and fewer restore the full list. A null query result
                // becomes an empty list, so the adapter always gets data.
                if (s.toString().length() > 2) {
                    try {
                        // quotes are doubled so the search text stays a literal
                        referrerRows = new ReferrerDB(mContext2).selectRaw("name like '%" + s.toString().replace("'", "''") + "%'");
                        if (referrerRows == null) {
                            referrerRows = new ArrayList<OEDataRow>();
                        }
                        adapter.setData(referrerRows);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (s.toString().length() <= 2) {
                    try {
                        referrerRows = new ReferrerDB(mContext2).select();
                        adapter.setData(referrerRows);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        });
        assignee_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the popup's selection; referrer_id keeps its previous value.
                selected_referrer_id = 0;
                popupWindow.dismiss();
            }
        });
        assignee_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected_referrer_id != 0) {
                    referrer_id = selected_referrer_id;
                    popupWindow.dismiss();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setTitle("Invalid Referrer!!");
                    alertDialog.setMessage("Please select a referrer !!");
                    alertDialog.create().show();
                }
            }
        });
        popupWindow.setFocusable(true);
        // Blur effect
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Popup Dismiss Listener
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                if (referrerrow != null) {
                    // Runs only after a row was tapped; referrer_id is either the one saved now or
                    // the lead's existing referrer.
                    if (referrer_id != 0) {
                        setReferrerData(referrer_id);
                    }
                }
            }
        });
    }

    /**
     * Updates the assignee label and avatar from the user name; the popup's Save sets user_id
     * separately.
     */
    private void setAssigneeData(String user_name) {
        assignee.setText(user_name);
        // setting image
        Bitmap bitmap = Base64Helper.getAlphabetImage(mContext, user_name);
        assigneeImage.setImageBitmap(bitmap);
    }

    /**
     * Shows the referrer as its name followed by its type name in brackets, and hides the
     * placeholder. Lookup errors are only logged and leave the label unchanged.
     */
    private void setReferrerData(int referrer_id) {
        referrer.setVisibility(View.GONE);
        referrer_name.setVisibility(View.VISIBLE);
        try {
            referrer_row = new ReferrerDB(mContext).select(referrer_id);
            referrerTypeRow = new ReferrerTypeDB(mContext).select(referrer_row.getM2ORecord("type_id").getID());
            referrer_name.setText(referrer_row.getString("name") + "(" + referrerTypeRow.getString("name") + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the form in a background task. A text field is sent only when it is longer than one
     * character, so an empty or single-character entry leaves the stored value untouched; for
     * example, mobile "5" is not sent. Priority comes from whichever of hot, warm and cold is set.
     * The row is updated locally and pushed, and new images are attached in the push callback.
     */
    private void updateLeads() {
        PerformAsyncTask(mContext, "Updating Leads...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                OEValues values = new OEValues();
                if (name.getText().toString().length() > 1) {
                    values.put("name", name.getText().toString());
                }
                if (description.getText().toString().length() > 1) {
                    values.put("description", description.getText().toString());
                }
                if (customer_name.getText().toString().length() > 1) {
                    values.put("partner_name", customer_name.getText().toString());
                }
                if (potential.getText().toString().length() > 1) {
                    values.put("planned_revenue", potential.getText().toString());
                }
                if (email.getText().toString().length() > 1) {
                    values.put("email_from", email.getText().toString());
                }
                if (mobile.getText().toString().length() > 1) {
                    values.put("mobile", mobile.getText().toString());
                }
                if (hot) {
                    values.put("priority", "2");
                }
                if (warm) {
                    values.put("priority", "0");
                }
                if (cold) {
                    values.put("priority", "1");
                }
                // stage_id, user_id, type "lead" and city "not set" are sent with every save,
                // whatever the user changed.
                values.put("stage_id", stage_id);
                values.put("city","not set");
                values.put("type", "lead");
                values.put("user_id", user_id);
                if (referrer_id != 0) {
                    values.put("referrer_id", referrer_id);
                }
                try {
                    LeadsDB db = new LeadsDB(mContext);
                    db.update(values, lead_id);
                    JSONObject object = db.SelectForUpload();
                    // Image uploads are chained inside this callback so that they follow the lead
                    // update.
                    db.getOEInstance().PushToServer(object, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            // Each image in newbitmapArray becomes a mail message on crm.lead,
                            // authored by the assignee's partner, plus a binary attachment whose
                            // res_id is that message's id. setGalleryView reads the same link
                            // back. Stored images already in bitmapArray are not sent again.
                            if (bitmapArray.size() > 0) {
                                MailMessageDB db = new MailMessageDB(mContext);
                                MailAttachmentDB attachmentDB = new MailAttachmentDB(mContext);
                                for (int i = 0; i < newbitmapArray.size(); i++) {
                                    // The author is looked up from user_id, which is the lead's
                                    // current or newly saved assignee.
                                    final OEDataRow author = new ResUsersDB(mContext).select(user_id);
                                    OEValues m_values = new OEValues();
                                    m_values.put("body", "attachment added");
                                    m_values.put("author_id", author.getM2ORecord("partner_id").getID());
                                    m_values.put("date", OEDate.getDate());
                                    m_values.put("res_id", lead_id);
                                    m_values.put("model", "crm.lead");
                                    int message_id = (int) db.create(m_values);
                                    OEValues a_values = new OEValues();
                                    a_values.put("res_id", message_id);
                                    a_values.put("date", OEDate.getDate());
                                    a_values.put("name", "image");
                                    a_values.put("type", "binary");
                                    Bitmap bitmap = newbitmapArray.get(i);
                                    a_values.put("datas", getEncoded64ImageStringFromBitmap(bitmap));
                                    attachmentDB.create(a_values);
                                }
                                // Clearing the list means the next save uploads only images added
                                // after this one.
                                newbitmapArray.clear();
                                // Messages for this lead are synced before the new attachments are
                                // pushed, and they are synced in both branches.
                                MailMessageDB.PerformSyncData(mContext, lead_id);
                                attachmentDB.getOEInstance().PushToServer(attachmentDB.SelectForUpload());

                            } else {
                                MailMessageDB.PerformSyncData(mContext, lead_id);
                            }
                            return true;
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                setActivityView();
                return null;
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_base_fragment_edit, menu);
    }

    /**
     * The edit item toggles edit mode. Entering it shows the save icon and leaving it shows the
     * pencil, and EditConvert then enables the form or saves it. Other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_base_tab_fragment_edit) {
            edit = !edit;
            if (edit) {
                item.setIcon(mContext.getDrawable(R.drawable.icon_save));
                // EditConvert recomputes this visibility from customer_converted right after.
                convert_customer.setVisibility(View.VISIBLE);
            } else {
                item.setIcon(mContext.getDrawable(R.drawable.edit_pencil_white));
                convert_customer.setVisibility(View.GONE);
            }

            EditConvert();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * onCreate uses this as the main screen title.
     */
    @Override
    protected String setFragmentTitle() {
        return "Lead Details";
    }
}
