/*
 * Records a phone call to a retailer as a beat activity, with an optional calendar reminder, and
 * shows the retailer's questionnaire progress next to it. The caller must supply the retailer row
 * and number through setRetailerData and setPhone before the fragment is created, because onCreate
 * dials the number and onCreateView checks both. In strict mode a PhoneStateListener moves
 * call_state from Not Started to Connected to Ended while a Timer refreshes the shown duration.
 * Otherwise the call counts as answered and ended at once. The close button then leads to
 * SaveCallActivity, which stores the activity and either goes back or continues into
 * CreateReminder.
 */
package com.renroza.salesdiary.callhistory;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.profiling.PartnerAnswerDB;
import com.renroza.salesdiary.profiling.QuestionDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.QuestionnaireMappingDB;
import com.renroza.salesdiary.retailer.MarketAssessmentAdapter;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the call's progress in fields instead of in the views, so a recreated view is refilled
 * from them in onCreateView. The listener, the timer and the click handlers all read and write the
 * same fields.
 */
public class RetailerVirtualCall extends BaseFragment {


    View mView;
    OEDataRow partner_row;
    String phone_number = "";
    /**
     * Always compared case-insensitively. The listener writes Connected and Ended and non-strict
     * mode writes ended. The close button branches on connected, on ended, and on anything else,
     * which it treats as a discard.
     */
    String call_state = "Not Started";
    /**
     * Epoch milliseconds. A start of 0 means no off-hook has been seen yet; both the timer and the
     * idle branch of the listener test for this.
     */
    private long call_start_time = 0, call_end_time;
    /**
     * Mirrors chk_set_reminder. When true, the close button refuses to save until both reminderday
     * and remindertime are filled.
     */
    boolean has_reminder = false;
    /**
     * Set by the two radio buttons and forced to true in non-strict mode. It picks the saved
     * comment in SaveCallActivity and which layout the listener reveals on off-hook.
     */
    boolean call_answered = false;
    ModifiedSearchableSpinner activity_type_spinner;
    LinearLayout not_availalbe_layout, call_connected_layout, call_started_layout, reminder_layout, set_reminder_layout;
    RadioButton virtual_call_answered, virtual_call_not_answered;
    CheckBox chk_set_reminder;
    EditText reminder_desc, call_fail_comment;
    TextView reminder_date, reminder_time, virtual_call_status, virtual_call_name, virtual_call_phone, virtual_call_duration;
    /**
     * Name of the beat activity type saved with the call: Completed while the call is marked
     * answered, otherwise the failure reason chosen from reasonObjects.
     */
    String actionType = "Completed";
    private TelephonyManager tm;
    private VirtualCallListener callStateListener;
    private ImageView virtual_call_close;
    /**
     * Backing values for the reminder and failure-comment inputs, kept in step by text watchers
     * and picker callbacks. An empty reminderday or remindertime blocks saving when a reminder is
     * requested.
     */
    String reminderday = "", remindertime = "", reminder_text = "", failed_comment_text = "";
    Button closeButton;
    View consumerSurveyCard;
    LinearLayout layoutConsumerSurveyDetail;
    RecyclerView rvIntelligence;
    private MarketAssessmentAdapter mIntelligenceAdapter;
    ImageView expandMarketIntelligence;
    private TextView lastMarketIntelligenceTime;
    private int beatplanid;
    private int beatscheduleid;
    private int retailer_id;
    /**
     * Passed unchanged to MarketAssessmentAdapter in loadIntelligence.
     */
    private Boolean allowActivity = true;
    /**
     * Captured when the view is built, in the same yyyy-MM-dd HH:mm:ss pattern that timeBetween
     * parses.
     */
    private String currentTime = "";
    /**
     * Set by LoadIntelligence when the first questionnaire's create_time lies less than 24 whole
     * hours before currentTime.
     */
    private boolean surveyCompleted = false;
    /**
     * Only created in strict mode, hence the null check in onDestroy.
     */
    Timer timer;
    /**
     * Failure reasons shown in activity_type_spinner. A list position equals the spinner position,
     * which the item-click handlers use as the index.
     */
    private List<SpinnerObject> reasonObjects = new ArrayList<>();
    /**
     * Compared with each questionnaire's mapped territory to decide which questionnaires are
     * shown.
     */
    private int territory_id;
    /**
     * Read once in onCreate. It decides whether the call is tracked through telephony events or
     * simply assumed to be done.
     */
    private boolean feature_virtual_call_strict = false;

    @Override
    protected String setFragmentTitle() {
        return "Virtual Call";
    }

    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before dialling, because it decides whether the call-state listener and the
        // duration timer are set up below.
        feature_virtual_call_strict = ModulesConfig.IsInstalled("feature_virtual_call_strict", mContext);

        // open the dialer with the retailer's number
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
        // phone_number must already hold the number from setPhone here. ACTION_DIAL only opens the
        // dialer with the number filled in, so the user still starts the call.
        startActivity(dial);

        if (feature_virtual_call_strict) {
            callStateListener = new VirtualCallListener();
            tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // VirtualCallListener now receives call-state changes until onDestroy unregisters it
            // with LISTEN_NONE.
            tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            timer = new Timer();
            // First tick after 3 seconds, then one every 2 seconds. A tick does nothing until the
            // listener has stored call_start_time, and it stops refreshing once call_state reads
            // ended.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (call_start_time != 0 && !call_state.equalsIgnoreCase("ended") && !call_state.equalsIgnoreCase("no answer")) {
                            try {
                                // Measures from the stored start to now. A ParseException from
                                // getInterval skips only this tick.
                                final String duration = "Duration : " + OEDate.getInterval(call_start_time);
                                // The timer ticks on its own thread; the view is set on the UI thread.
                                virtual_call_duration.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        virtual_call_duration.setText(duration);
                                    }
                                });
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 3000, 2000);
        }
    }


    @Override
    public void onDestroy() {
        // for call duration listener
        if (tm != null) {
            // Unregisters the same listener instance registered in onCreate, so no call-state
            // events arrive after the fragment is gone.
            tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // the duration timer runs on its own thread until cancelled
        if (timer != null)
            timer.cancel();
        // Called last, after the listener and timer are released.
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated first, so ShowErrorPopup can post its back navigation to mView
        // even when validation fails.
        mView = inflater.inflate(R.layout.virtual_call_detail, container, false);
        Bundle bundle = getArguments();

        // getInt returns 0 for a missing key. A retailer_id of 0 makes loadIntelligence pass a
        // null bundle to the adapter.
        retailer_id = bundle.getInt("id");
        beatplanid = bundle.getInt("beat_plan_id");
        beatscheduleid = bundle.getInt("beat_schedule_id");
        territory_id = bundle.getInt("territory_id");

        // Timestamp of when the screen opened. LoadIntelligence compares it with the first
        // questionnaire's create_time.
        currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String errmsg = "";
        // The error popup navigates back, and the screen is left unfilled.
        if (partner_row == null)
            errmsg = "Invalid Partner Selected!!";
        else if (phone_number.equalsIgnoreCase(""))
            errmsg = "Invalid Phone Number!!";

        // error found
        if (!errmsg.equalsIgnoreCase("")) {
            ShowErrorPopup(errmsg);
            // Returned before any view lookup, so none of the view fields below are assigned and
            // no listener is attached.
            return mView;
        }

        not_availalbe_layout = (LinearLayout) mView.findViewById(R.id.not_availalbe_layout);
        call_fail_comment = (EditText) mView.findViewById(R.id.call_fail_comment);
        call_connected_layout = (LinearLayout) mView.findViewById(R.id.call_connected_layout);
        virtual_call_close = (ImageView) mView.findViewById(R.id.virtual_call_close);
        reminder_layout = (LinearLayout) mView.findViewById(R.id.reminder_layout);
        set_reminder_layout = (LinearLayout) mView.findViewById(R.id.set_reminder_layout);
        chk_set_reminder = (CheckBox) mView.findViewById(R.id.chk_set_reminder);
        reminder_date = (TextView) mView.findViewById(R.id.reminder_date);
        reminder_time = (TextView) mView.findViewById(R.id.reminder_time);
        reminder_desc = (EditText) mView.findViewById(R.id.reminder_desc);

        consumerSurveyCard = mView.findViewById(R.id.relProfiling);
        layoutConsumerSurveyDetail = mView.findViewById(R.id.layoutIntelligence);
        rvIntelligence = mView.findViewById(R.id.rvIntelligence);

        call_started_layout = (LinearLayout) mView.findViewById(R.id.call_started_layout);
        virtual_call_answered = (RadioButton) mView.findViewById(R.id.virtual_call_answered);
        virtual_call_not_answered = (RadioButton) mView.findViewById(R.id.virtual_call_not_answered);
        virtual_call_status = (TextView) mView.findViewById(R.id.virtual_call_status);
        virtual_call_name = (TextView) mView.findViewById(R.id.virtual_call_name);
        virtual_call_phone = (TextView) mView.findViewById(R.id.virtual_call_phone);
        virtual_call_duration = (TextView) mView.findViewById(R.id.virtual_call_duration);
        // This spinner lists the failure reasons; a selection writes actionType.
        activity_type_spinner = mView.findViewById(R.id.call_fail_reason);

        View callStatusLayout = mView.findViewById(R.id.call_status_layout);

        // Tapping the number opens the dialer again with the same number, for example to redial
        // after a missed connection.
        virtual_call_phone.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
                startActivity(dial);
            }
        });

        // if strict call validation is not required, directly set the status
        // and duration
        if (!feature_virtual_call_strict) {
            // Non-strict mode takes the call as answered and already ended, with equal start and
            // end times, so the close button goes straight to the save path and the saved comment
            // reads Unverified Call.
            call_answered = true;
            call_state = "ended";
            call_end_time = call_start_time = new Date().getTime();
            // Without telephony tracking there is no status to show, so the answered or
            // not-answered section is hidden.
            callStatusLayout.setVisibility(View.GONE);
            virtual_call_close.setVisibility(View.VISIBLE);

            virtual_call_close.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // discard the call and go back
                    ShowAlertDialog(
                            mContext,
                            "Discard Call",
                            "Discard the call and go back?",
                            new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(
                                        SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    // Clears the back listener set at the end of onCreateView
                                    // before going back, the same order used on every exit path.
                                    RetailerVirtualCall.this.scope.main().setOnBackPressed(null);
                                    RetailerVirtualCall.this.scope.main()
                                            .onBackPressed();
                                }
                            });
                }
            });
        } else {
            // In strict mode the only way out is the close button, whose label follows the call
            // state.
            virtual_call_close.setVisibility(View.GONE);
        }

        // profiling
        lastMarketIntelligenceTime = mView.findViewById(R.id.lastMarketIntelligenceTime);
        expandMarketIntelligence = mView.findViewById(R.id.expandMarketIntelligence);
        TextView marketIntelligenceStepCount = mView.findViewById(R.id.marketIntelligenceStepCount);
        lastMarketIntelligenceTime = mView.findViewById(R.id.lastMarketIntelligenceTime);
        // The step count and expand toggle are not used on this screen, so both are hidden.
        expandMarketIntelligence.setVisibility(View.GONE);
        marketIntelligenceStepCount.setVisibility(View.GONE);
        closeButton = (Button) mView.findViewById(R.id.closeButton);

        // set actual values to each views based on states
        reminder_date.setText(reminderday);
        reminder_time.setText(remindertime);
        reminder_desc.setText(reminder_text);
        call_fail_comment.setText(failed_comment_text);
        // call_state can only still be Not Started here in strict mode, before any off-hook. All
        // call sections stay hidden and the button offers Close, which leads to the discard
        // branch.
        if (call_state.equalsIgnoreCase("not started")) {
            not_availalbe_layout.setVisibility(View.GONE);
            call_connected_layout.setVisibility(View.GONE);
            call_started_layout.setVisibility(View.GONE);
            virtual_call_duration.setVisibility(View.GONE);

            reminder_layout.setVisibility(View.GONE);
            set_reminder_layout.setVisibility(View.GONE);

            closeButton.setText("Close");
        } else {
            // Restores the call sections from the stored flags, so a recreated view shows the same
            // answered or not-answered choice.
            call_started_layout.setVisibility(View.VISIBLE);
            if (call_answered) {
                virtual_call_answered.setChecked(true);
                not_availalbe_layout.setVisibility(View.GONE);
                call_connected_layout.setVisibility(View.VISIBLE);
            } else {
                virtual_call_not_answered.setChecked(true);
                not_availalbe_layout.setVisibility(View.VISIBLE);
                call_connected_layout.setVisibility(View.GONE);
            }

            virtual_call_duration.setVisibility(View.VISIBLE);
            virtual_call_status.setText("Call Status : " + call_state);
            // While the call is connected, the reminder section stays hidden until the listener
            // sees the return to idle.
            if (call_state.equalsIgnoreCase("connected")) {
                closeButton.setText("In Progress");
                reminder_layout.setVisibility(View.GONE);
            } else {
                closeButton.setText("End Call");
                reminder_layout.setVisibility(View.VISIBLE);
                if (has_reminder)
                    set_reminder_layout.setVisibility(View.VISIBLE);
                else
                    set_reminder_layout.setVisibility(View.GONE);
            }
        }

        reminder_desc.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps reminder_text current for CreateReminder, which uses it as the event
                // description.
                reminder_text = s.toString();
            }
        });

        call_fail_comment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps failed_comment_text current; SaveCallActivity saves it as the comment when
                // the call is not answered.
                failed_comment_text = s.toString();
            }
        });

        reminder_date.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The picked date lands in reminderday through ShowDatePicker's callback.
                ShowDatePicker();
            }
        });

        reminder_time.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The picked time lands in remindertime through ShowTimePicker's callback.
                ShowTimePicker();
            }
        });

        chk_set_reminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Unchecking only hides the inputs; reminderday and remindertime keep their values
                // in case the box is checked again.
                if (isChecked) {
                    has_reminder = true;
                    set_reminder_layout.setVisibility(View.VISIBLE);
                } else {
                    has_reminder = false;
                    set_reminder_layout.setVisibility(View.GONE);
                }
            }
        });

        closeButton.setOnClickListener(new SingleClickListener() {

            @Override
            public void onClicked(View v) throws Exception {
                // A connected call cannot be saved or discarded. The user must hang up so the
                // listener can record the end time first.
                if (call_state.equalsIgnoreCase("connected")) {
                    ShowAlertDialog(mContext, "Call in Progress",
                            "Kindly end the call to proceed.");
                } else if (call_state.equalsIgnoreCase("ended")) {
                    // if reminder is added, check if day and time
                    // are provided
                    if (has_reminder) {
                        // Both parts are required because CreateReminder joins them into one
                        // date-time string to compute the event start.
                        if (reminderday.equalsIgnoreCase("")
                                || remindertime.equalsIgnoreCase("")) {
                            ShowAlertDialog(mContext, "Reminder not set",
                                    "Kindly set the day and time for reminder.");
                            return;
                        }
                    }

                    // Saving needs one more confirmation. Declining just closes the dialog and
                    // leaves the screen as it is.
                    SweetAlertDialog pDialog = new SweetAlertDialog(mContext,
                            SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setTitleText("Call Ended");
                    pDialog.setContentText("Do you want to save and end the Call?");
                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // save call activity
                            SaveCallActivity(call_answered, has_reminder);
                        }
                    });
                    pDialog.setConfirmText("Yes");
                    pDialog.setCancelText("No");
                    pDialog.show();
                } else {
                    // discard the call and go back
                    ShowAlertDialog(
                            mContext,
                            "Discard Call",
                            "Discard the call and go back?",
                            new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(
                                        SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    RetailerVirtualCall.this.scope.main().setOnBackPressed(null);
                                    RetailerVirtualCall.this.scope.main()
                                            .onBackPressed();
                                }
                            });
                }
            }
        });

        virtual_call_answered
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Marking the call answered resets actionType to Completed, dropping any
                        // reason chosen while it was marked not answered.
                        if (isChecked) {
                            call_connected_layout.setVisibility(View.VISIBLE);
                            not_availalbe_layout.setVisibility(View.GONE);
                            call_answered = true;
                            actionType = "Completed";
                        } else {
                            call_connected_layout.setVisibility(View.GONE);
                        }
                    }
                });

        virtual_call_not_answered
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            not_availalbe_layout.setVisibility(View.VISIBLE);
                            call_connected_layout.setVisibility(View.GONE);

                            try {

                                // Cleared first so that toggling the radio buttons several times
                                // reloads the list instead of growing it.
                                reasonObjects.clear();
                                // Every Virtual Call activity type except Completed counts as a
                                // failure reason.
                                for (OEDataRow row : new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Virtual Call'")) {
                                    if (!row.getString("name").equalsIgnoreCase("completed"))
                                        reasonObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                                }

                                activity_type_spinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonObjects));
                                // set the default value of the actiontype based
                                // on selectedindex
                                actionType = reasonObjects.get(0).getValue();
                                activity_type_spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        // The position of the tapped item indexes reasonObjects,
                                        // which is the same list the adapter shows.
                                        actionType = reasonObjects.get(i).getValue();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Set even when loading the reasons failed, so the call is saved as
                            // not answered with failed_comment_text as its comment.
                            call_answered = false;
                        } else {
                            not_availalbe_layout.setVisibility(View.GONE);
                        }
                    }
                });

        // set partner basic data
        virtual_call_phone.setText(phone_number);
        // partner_row was already checked for null above, so this read happens only when
        // validation passed.
        virtual_call_name.setText(partner_row.getString("name"));
        layoutConsumerSurveyDetail.setVisibility(View.VISIBLE);
        // Builds the questionnaire list and starts LoadIntelligence, which fills it in later.
        loadIntelligence();

        // load call failed reasons
        try {
            // Initial load of the reasons, so the spinner is filled even before the not-answered
            // button is chosen.
            for (OEDataRow row : new BeatActivityTypeDB(mContext).selectRaw("action_type = 'Virtual Call'")) {
                if (!row.getString("name").equalsIgnoreCase("completed"))
                    reasonObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }

            activity_type_spinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, reasonObjects));
            // set the default value of the actiontype based
            // on selectedindex
            if (!call_answered)
                actionType = reasonObjects.get(0).getValue();

            activity_type_spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    actionType = reasonObjects.get(i).getValue();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // back listener
        this.scope.main()
                .setOnBackPressed(
                        new OnBackButtonPressedListener() {

                            @Override
                            public boolean onBackPressed() throws Exception {
                                return false;
                            }
                        });
        return mView;
    }

    /**
     * Drives the strict-mode state changes from telephony callbacks. Only OFFHOOK and IDLE are
     * handled; a RINGING event leaves the screen unchanged.
     */
    private class VirtualCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Without the call-log permission, which this screen does not ask for, events come
            // without a number, so such an event is taken as the call this screen dialled. A given
            // number is matched in both directions on substrings, so differing prefixes still
            // match: "+919876543210" contains "9876543210".
            if (incomingNumber.equalsIgnoreCase("")
                    || incomingNumber.trim().contains(phone_number.trim())
                    || phone_number.trim().contains(incomingNumber.trim())) {
                switch (state) {
                    // Returning to idle after an off-hook ends the call. The end time is recorded
                    // and the reminder section becomes available. The idle state reported when
                    // listening starts comes before any off-hook and is skipped.
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (call_start_time == 0)
                            break;
                        try {
                            // From here call_state reads Ended, which stops the timer's refreshes
                            // and lets the close button offer to save.
                            call_state = "Ended";
                            virtual_call_status.setText("Call Status : " + call_state);
                            // The end time is stamped on every idle after an off-hook, so a later
                            // call that reaches idle again moves it forward.
                            call_end_time = new Date().getTime();
                            closeButton.setText("End Call");

                            // show reminder layout
                            reminder_layout.setVisibility(View.VISIBLE);
                            if (has_reminder)
                                set_reminder_layout.setVisibility(View.VISIBLE);
                            else
                                set_reminder_layout.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        try {
                            // Connected makes the close button refuse to leave until the listener
                            // sees idle again.
                            call_state = "Connected";
                            virtual_call_duration.setVisibility(View.VISIBLE);
                            virtual_call_status.setText("Call Status : " + call_state);
                            // Placeholder text until the timer's first tick, which comes at least
                            // 3 seconds after onCreate.
                            virtual_call_duration.setText("Duration : 1 Secs");

                            // Set only on the first off-hook, so a second call made from this
                            // screen keeps the original start and the saved interval covers both.
                            if (call_start_time == 0)
                                call_start_time = new Date().getTime();

                            call_started_layout.setVisibility(View.VISIBLE);
                            // Shows the section that matches the current answered flag; the user
                            // can still switch it with the radio buttons.
                            if (call_answered) {
                                call_connected_layout.setVisibility(View.VISIBLE);
                                not_availalbe_layout.setVisibility(View.GONE);
                            } else {
                                not_availalbe_layout
                                        .setVisibility(View.VISIBLE);
                                call_connected_layout.setVisibility(View.GONE);
                            }

                            closeButton.setText("In Progress");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Opens on today's date; the callback keeps a display label and a separate value for the
     * reminder.
     */
    private void ShowDatePicker() {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Display form uses the first three letters of the locale's month name, for
                // example 5 and the fourth month give "5" plus a three-letter month plus the year.
                reminder_date.setText(dayOfMonth
                        + " "
                        + new DateFormatSymbols().getMonths()[monthOfYear]
                        .substring(0, 3) + " " + year);
                // The month in the callback is zero-based, hence the + 1, and nothing is
                // zero-padded: day 5 of the fourth month gives year + "-4-5".
                reminderday = year + "-" + (monthOfYear + 1) + "-"
                        + dayOfMonth;
            }
        };
        DatePickerDialog dlg = new DatePickerDialog(mContext, listener, mYear, mMonth, mDay);
        dlg.show();
    }

    private void ShowTimePicker() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        int mHour = c.get(java.util.Calendar.HOUR_OF_DAY);
        int mMinute = c.get(java.util.Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Minutes are not padded, so 9:05 is stored as "9:5:00". The same string is shown
                // and kept for CreateReminder.
                reminder_time.setText(hourOfDay + ":" + (minute) + ":00");
                remindertime = hourOfDay + ":" + (minute) + ":00";
            }
        };

        // true selects the 24-hour picker, which matches the HOUR_OF_DAY value stored in
        // remindertime.
        TimePickerDialog dlg = new TimePickerDialog(mContext, listener, mHour, mMinute, true);
        dlg.show();
    }

    /**
     * Shows the message and leaves the screen once the transaction that opens it has run, since
     * onCreateView calls it while the fragment manager is still executing that transaction.
     */
    private void ShowErrorPopup(String errmsg) {
        // The dialog is shown before the navigation is queued, so the message appears as the
        // screen closes.
        ShowAlertDialog(mContext, "Error", errmsg);
        scope.main().setOnBackPressed(null);
        mView.post(new Runnable() {
            @Override
            public void run() {
                scope.main().onBackPressed();
            }
        });
    }

    /**
     * Stores the call as a beat activity of type actionType for the retailer, beat plan and
     * schedule taken from the arguments, then leaves the screen or moves on to the reminder.
     */
    public void SaveCallActivity(boolean isAnswered, boolean hasReminder) {
        try {
            String call_comment = "";
            // The comment depends on the mode. An answered strict call records the measured
            // interval, an answered non-strict call is marked Unverified Call, and an unanswered
            // call uses the typed failure comment.
            if (isAnswered)
                call_comment = feature_virtual_call_strict ? ("Call completed in " + OEDate.getInterval(call_start_time, call_end_time)) : "Unverified Call";
            else
                call_comment = failed_comment_text;
            // Start and end are the stored timestamps. In non-strict mode both are the moment the
            // view was built, so the recorded call has zero length.
            new BeatOrdersDB(getActivity()).CreateBeatActivity(actionType, retailer_id, beatplanid,
                    beatscheduleid, "Virtual Call", 0,
                    OEDate.getDateFromMilis(call_start_time), OEDate.getDateFromMilis(call_end_time),
                    call_comment);


            // check if reminder is set
            if (hasReminder) {
                // With a reminder, leaving the screen waits until the user picks a calendar inside
                // CreateReminder, when there is one to pick.
                CreateReminder();
            } else {
                scope.main().setOnBackPressed(null);
                scope.main().onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the screen is not left, so the user can try saving again.
            ShowAlertDialog(mContext, "Oops!!", "Failed to save call details!!");
        }
    }

    /**
     * Lets the user pick a device calendar and adds an event at reminderday and remindertime with
     * an alert reminder. It leaves the screen after the pick or at once when there is no calendar.
     */
    private void CreateReminder() {
        Cursor cursor = null;
        ContentResolver cr = mContext.getContentResolver();

        try {
            // A failed query leaves cursor null, which leads to the no-calendar branch below.
            cursor = cr.query(Uri.parse("content://com.android.calendar/calendars"),
                    new String[]{"_id", "calendar_displayName"}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] CalNames;
        final int[] CalIds;

        // select the calendar to address the reminder
        if (null != cursor && cursor.moveToFirst()) {
            // The arrays run in parallel: index i holds calendar i's _id and display name, in
            // cursor order.
            CalNames = new String[cursor.getCount()];
            CalIds = new int[cursor.getCount()];
            for (int i = 0; i < CalNames.length; i++) {
                CalIds[i] = cursor.getInt(0);
                CalNames[i] = cursor.getString(1);
                cursor.moveToNext();
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle("Select a calendar");
            dialog.setCancelable(false);
            // With -1 nothing is preselected. Tapping a calendar saves the event at once, so the
            // dialog has no confirm button.
            dialog.setSingleChoiceItems(CalNames, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put(Events.CALENDAR_ID, CalIds[which]);
                        cv.put(Events.TITLE, partner_row.get("name").toString());
                        // Parses the joined reminderday and remindertime strings, for example year
                        // + "-4-5 9:5:00". A parse failure lands in the catch and shows the toast.
                        long reminderTimeinMillis = OEDate.getDateTimeInMilis(reminderday + " " + remindertime);
                        cv.put(Events.DTSTART, reminderTimeinMillis);
                        cv.put(Events.DESCRIPTION, reminder_text);
                        cv.put(Events.HAS_ALARM, 1);
                        // The event lasts 30 minutes: 1000 * 60 * 30 = 1,800,000 ms after the
                        // start.
                        cv.put(Events.DTEND, reminderTimeinMillis + (1000 * 60 * 30));
                        // The device's default zone is stored with the event, the same zone the
                        // start time was computed in.
                        cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                        Uri newEvent = cr.insert(Uri.parse("content://com.android.calendar/events"), cv);
                        if (newEvent != null) {
                            // The inserted event's URI ends in its row id, which the reminder row
                            // needs as EVENT_ID.
                            long id = Long.parseLong(newEvent.getLastPathSegment());
                            ContentValues values = new ContentValues();
                            values.put(CalendarContract.Reminders.EVENT_ID, id);
                            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                            values.put(CalendarContract.Reminders.MINUTES, 15); // minutes before the event
                            cr.insert(Uri.parse("content://com.android.calendar/reminders"), values);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Failed to set reminder :(",
                                Toast.LENGTH_SHORT).show();
                    }

                    // Leaves the screen whether or not the insert succeeded, since the call itself
                    // was already saved.
                    scope.main().setOnBackPressed(null);
                    scope.main().onBackPressed();
                    dialog.dismiss();
                }
            });

            AlertDialog alert = dialog.create();
            alert.show();
        } else {
            // The call is already saved, so with no calendar to pick the screen is left as after
            // a failed insert.
            Toast.makeText(mContext, "Failed to set reminder :(",
                    Toast.LENGTH_SHORT).show();
            scope.main().setOnBackPressed(null);
            scope.main().onBackPressed();
        }

        // Safe to close right after showing the dialog, because the click handler uses only the
        // copied arrays and not the cursor.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Must be called before the fragment's view is created; a null row makes onCreateView show the
     * error popup and go back.
     */
    public void setRetailerData(OEDataRow partner_row) {
        this.partner_row = partner_row;
    }

    /**
     * Must be called before the fragment is created, because onCreate dials this number and
     * onCreateView rejects an empty one.
     */
    public void setPhone(String phone_number) {
        this.phone_number = phone_number;
    }

    /**
     * Finds the questionnaires relevant to this retailer in the background, then builds one row
     * per questionnaire with its answer and question counts and hands them to the adapter.
     */
    public class LoadIntelligence extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadIntelligence(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... params) {
            List<OEDataRow> data = new ArrayList<>();
            try {
                // active retailer questionnaires whose end date has not passed
                data = new QuestionnaireDB(context).selectRaw(" active = 'true' AND type in ('retailer','retailer audit') and " +
                        "strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");

                // skip the questionnaire not assigned to this territory
                Iterator<OEDataRow> quesIterator = data.iterator();
                while (quesIterator.hasNext()) {
                    OEDataRow ques = quesIterator.next();
                    // One mapping query per questionnaire, run on the background thread.
                    List<OEDataRow> questBeatAssignment = new QuestionnaireMappingDB(context).selectRaw("questionnaire_id = " + ques.getInt("id"));

                    // A questionnaire with no mapping rows is kept. Only the first mapping row is
                    // compared, and a mismatch with territory_id removes it.
                    if (questBeatAssignment.size() > 0 && questBeatAssignment.get(0).getM2ORecord("territory").getID() != territory_id) {
                        quesIterator.remove();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            // After an exception this returns whatever data held then: the empty list, or a partly
            // filtered one.
            return data;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> data) {
            super.onPostExecute(data);

            try
            {
                List<OEDataRow> intelligenceData = new ArrayList<>();
                int ansCount = 0;

                // Runs on the main thread, and each questionnaire makes two more database queries.
                for (OEDataRow row : data)
                {
                    int questionsCount = 0;
                    String periodCondition = "";

                    // A period limits which answers count: the same day for daily, or the last 7,
                    // 30 or 365 days for weekly, monthly and yearly. Any other value counts
                    // answers of every date.
                    if (row.hasField("period")) {
                        if (row.getString("period").equalsIgnoreCase("daily"))
                            periodCondition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                        else if (row.getString("period").equalsIgnoreCase("weekly"))
                            periodCondition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                        else if (row.getString("period").equalsIgnoreCase("monthly"))
                            periodCondition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                        else if (row.getString("period").equalsIgnoreCase("yearly"))
                            periodCondition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                    }

                    //find ans count individually for each profiling with special condition check
                    String constraint = "select count(pa.id) ans_count from partner_profiling_answers pa " +
                            " inner join crm_profiling_result r ON pa.result_id = r.id" +
                            " inner join res_retailer rp ON r.partner_id = rp.id" +
                            " where questionnaire_id = " + row.getInt("id") + periodCondition +
                            " and rp.id =" + retailer_id;

                    Cursor cursor = new PartnerAnswerDB(getActivity()).RawQuery(constraint);

                    if (cursor.moveToFirst()) {
                        do {
                            // The count column is compared with the text "null" before it is read
                            // as a number.
                            if (!cursor.getString(cursor.getColumnIndex("ans_count")).equalsIgnoreCase("null"))
                                ansCount = cursor.getInt(cursor.getColumnIndex("ans_count"));
                        } while (cursor.moveToNext());
                    }


                    // find ques count
                    questionsCount = new QuestionDB(context).selectRaw(" active = 'true' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + row.getInt("id") + ") ").size();
                    OEDataRow intelligenceRow = new OEDataRow();
                    intelligenceRow.put("answerCount", ansCount);
                    intelligenceRow.put("questionsCount", questionsCount);
                    intelligenceRow.put("name", row.getString("name"));
                    // Converts the stored end date from the storage day format to the display day
                    // format.
                    intelligenceRow.put("end_date", OEDate.convertToDisplayDate(row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    // The retailer and beat ids travel with each row, along with the questionnaire
                    // id and type.
                    intelligenceRow.put("retailer_id", retailer_id);
                    intelligenceRow.put("beat_plan_id", beatplanid);
                    intelligenceRow.put("beat_schedule_id", beatscheduleid);
                    intelligenceRow.put("questionnaire_id", row.getInt("id"));
                    intelligenceRow.put("create_time", row.getString("create_time"));
                    intelligenceRow.put("type", row.getString("type"));
                    intelligenceData.add(intelligenceRow);
                }


                // replace the adapter data
                mIntelligenceAdapter.setData(context, intelligenceData);

                // set latest completion time
                if (intelligenceData.size() > 0) {
                    // Uses the create_time of the first row, in the order the questionnaire query
                    // returned them.
                    lastMarketIntelligenceTime.setText(OEDate.getInterval(intelligenceData.get(0).getLocalDateTime("create_time")) + " ago");
                    // Hours from that create_time to currentTime, truncated. For example, 90
                    // minutes gives 1, so surveyCompleted becomes true.
                    long hoursInterval = timeBetween(currentTime, intelligenceData.get(0).getLocalDateTime("create_time"));
                    surveyCompleted = hoursInterval < 24 ? true : false;
                } else {
                    // With no questionnaires, the time label is hidden and surveyCompleted keeps
                    // its previous value.
                    lastMarketIntelligenceTime.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->MI", e.getMessage());
            }
        }
    }

    /**
     * Sets up an empty horizontal list with its adapter, then starts LoadIntelligence to fill it.
     */
    private void loadIntelligence() {

        try {

            Bundle bundle = null;
            // The bundle handed to the adapter is built only for a positive retailer id; otherwise
            // the adapter gets null.
            if (retailer_id > 0) {
                bundle = new Bundle();
                bundle.putString("type", "retailer");
                bundle.putInt("retailer_id", retailer_id);
                // Beat ids are added only when nonzero, so a missing argument leaves its key out
                // of the bundle.
                if (beatplanid != 0) {
                    bundle.putInt("beat_plan_id", beatplanid);
                }
                if (beatscheduleid != 0) {
                    bundle.putInt("beat_schedule_id", beatscheduleid);
                }
            }

            ArrayList<OEDataRow> data = new ArrayList<>();
            // Starts empty. LoadIntelligence later swaps in the real rows through setData.
            mIntelligenceAdapter = new MarketAssessmentAdapter(getActivity(), data, retailer_id,
                    beatscheduleid, beatplanid, allowActivity, "noActivityReason", bundle, false);
            rvIntelligence.setAdapter(mIntelligenceAdapter);
            rvIntelligence.setHasFixedSize(true);
            rvIntelligence.setNestedScrollingEnabled(false);
            mIntelligenceAdapter.notifyDataSetChanged();

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvIntelligence.setLayoutManager(mLayoutManager);

            // Runs after the adapter exists, because onPostExecute calls setData on
            // mIntelligenceAdapter.
            new LoadIntelligence(mContext).execute();


        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e.getMessage());
        }
    }

    /**
     * Returns whole hours from endTime to startTime, rounded toward zero. For example 10:00 and
     * 08:30 the same day give 90 minutes, so 1. A later endTime gives a negative result, and
     * either string failing to parse gives 0.
     */
    private long timeBetween(String startTime, String endTime) {
        long hours = 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date1 = simpleDateFormat.parse(startTime);
            Date date2 = simpleDateFormat.parse(endTime);

            long difference = date1.getTime() - date2.getTime();
            hours = TimeUnit.MILLISECONDS.toHours(difference);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hours;
    }

}
