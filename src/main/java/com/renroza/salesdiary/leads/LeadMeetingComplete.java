/*
 * Records the outcome of one lead meeting and, optionally, books a follow-up meeting for the same
 * lead. The fragment loads the lead and meeting rows from its arguments, lets the user pick
 * complete, reschedule or cancel, and gathers a follow-up's name, location, mode, type, date and
 * time in a full-screen popup. Saving checks the description against the chosen outcome and then
 * calls updateMeeting, which writes and uploads the meeting row. Depending on the flags,
 * updateMeeting then either goes back or chains into createMeeting. The popup and the save steps
 * share state through the fragment's date, time, mode and flag fields.
 */
package com.renroza.salesdiary.leads;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Fragment behind the "Meeting Complete" screen; its fields carry the user's choices from the
 * popup to the save handlers and the async tasks.
 */
public class LeadMeetingComplete extends BaseFragment {

    View mView;
    TextView cancel, reschedule, complete, name, next, meeting_purpose, meeting_mode,save,back;
    EditText description;
    LinearLayout action_layout;
    Context mContext;
    Bundle bundle;
    OEDataRow lead_row,meeting_row;
    /**
     * Both ids stay 0 when the fragment has no arguments. calendar_type_id stays 0 until the
     * spinner reports a selection, and calendar_id holds the id of the row createMeeting creates.
     */
    int lead_id=0,meeting_id=0,calendar_type_id=0,calendar_id=0;
    /**
     * Zero-padded date and time parts written by the popup and joined later as "yyyy-MM-dd
     * HH:mm:00". mode starts as "call", which matches the radio button the popup checks first.
     */
    String year = "",month="",day="",hour="",min="",meeting_name="",meeting_location="",mode="call",time="";
    /**
     * At any moment exactly one of the three status flags is true, and complete is the default.
     * meeting_set becomes true once the popup's save has stored a follow-up.
     */
    Boolean st_complete = true, st_reschedule = false, st_cancel = false, meeting_set = false;
    /**
     * calendartype is built from calendartypeRows in the same order, so a spinner position is also
     * an index into calendartype.
     */
    List<OEDataRow> calendartypeRows;
    List<SpinnerObject> calendartype;

    /**
     * Runs before the view exists, so the rows are ready when onCreateView fills in the header.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        scope = new AppScope(mContext);
        bundle = getArguments();
        if(bundle != null)
        {
            // Bundle.getInt returns 0 for a missing key, so a bundle without these ids loads rows
            // with id 0.
            lead_id = bundle.getInt("lead_id");
            meeting_id = bundle.getInt("meeting_id");
        }
        try {
            // If either lookup throws, the exception is only printed, and that row and any later
            // one stay null.
            lead_row = new LeadsDB(mContext).select(lead_id);
            meeting_row = new CalendarEventDB(mContext).select(meeting_id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Sets the host activity's title to "Meeting Complete".
        scope.main().setTitle(setFragmentTitle());
    }

    /**
     * Binds the lead_action layout and connects every button. No data is written until save passes
     * all its checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.lead_action, container, false);

        name = (TextView) mView.findViewById(R.id.lead_action_name);
        complete = (TextView) mView.findViewById(R.id.lead_action_complete);
        reschedule = (TextView) mView.findViewById(R.id.lead_action_reschedule);
        cancel = (TextView) mView.findViewById(R.id.lead_action_cancel);
        description = (EditText) mView.findViewById(R.id.lead_action_description);
        next = (TextView) mView.findViewById(R.id.lead_action_next_action);
        action_layout = (LinearLayout) mView.findViewById(R.id.lead_action_action_layout);
        meeting_mode = (TextView) mView.findViewById(R.id.lead_action_meeting_mode);
        meeting_purpose = (TextView) mView.findViewById(R.id.lead_action_meeting_purpose);
        save = (TextView) mView.findViewById(R.id.lead_action_save);
        back = (TextView) mView.findViewById(R.id.lead_action_back);

        // Shown only when meeting_row has loaded in onCreate.
        if (meeting_row != null)
            name.setText(meeting_row.getString("name").toUpperCase() +" - " +meeting_row.getString("mode").toUpperCase());

        // Each of the three status buttons sets its own flag and clears the other two, then gives
        // itself a filled background and greys out the others, so the screen shows the same single
        // choice as the flags.
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                st_complete = true;
                st_reschedule = false;
                st_cancel = false;
                complete.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded_bg));
                complete.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                reschedule.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                reschedule.setTextColor(mContext.getResources().getColor(R.color.grey));
                cancel.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                cancel.setTextColor(mContext.getResources().getColor(R.color.grey));
            }
        });

        reschedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                st_reschedule = true;
                st_cancel = false;
                st_complete = false;
                reschedule.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded_bg));
                reschedule.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                cancel.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                cancel.setTextColor(mContext.getResources().getColor(R.color.grey));
                complete.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                complete.setTextColor(mContext.getResources().getColor(R.color.grey));

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                st_cancel = true;
                st_complete = false;
                st_reschedule = false;
                cancel.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded_bg));
                cancel.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                complete.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                complete.setTextColor(mContext.getResources().getColor(R.color.grey));
                reschedule.setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_border_bg));
                reschedule.setTextColor(mContext.getResources().getColor(R.color.grey));

            }
        });



        // The "next action" text and the summary layout both open the same popup. Once a follow-up
        // is set, tapping the summary lets the user redo it.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMeetingPopup(mContext);
            }
        });

        action_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMeetingPopup(mContext);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scope.main().onBackPressed();
            }
        });

        // Checks run in a fixed order, and only the first failing check shows its dialog.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty description gives a message worded for the chosen status. Next,
                // complete needs at least 20 characters and the other two need at least 10.
                // Reschedule and cancel also need a follow-up from the popup. For example, a
                // cancel with 15 characters and no follow-up passes the length check and stops at
                // "No Meeting selected", while a complete with 15 characters stops at the
                // 20-character check.
                if (st_reschedule && description.getText().toString().length() == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    alertDialog.setTitle("No Description entered");
                    alertDialog.setMessage("Please enter your reasons for rescheduling meeting.");
                    alertDialog.create().show();
                }
                else if (st_cancel && description.getText().toString().length() == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    alertDialog.setTitle("No Description entered");
                    alertDialog.setMessage("Please enter your reasons for cancelling meeting.");
                    alertDialog.create().show();
                }
                else if (st_complete && description.getText().toString().length() == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    alertDialog.setTitle("No Description entered");
                    alertDialog.setMessage("Please enter your feedback of completed meeting.");
                    alertDialog.create().show();
                }

                else if (st_complete && description.getText().toString().length() < 20) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    alertDialog.setTitle("Incomplete Description");
                    alertDialog.setMessage("Description should be at least 20 characters !!");
                    alertDialog.create().show();
                }

                else if (description.getText().toString().length() < 10)
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    alertDialog.setTitle("Incomplete Description");
                    alertDialog.setMessage("Description should be at least 10 characters !!");
                    alertDialog.create().show();
                }
                else if ((st_cancel || st_reschedule) && !meeting_set)
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    alertDialog.setTitle("No Meeting selected");
                    alertDialog.setMessage("Please select your next action !!");
                    alertDialog.create().show();

                }

                else
                {
                    // Reached only after every check has passed. A completed meeting may or may
                    // not have a follow-up set.
                    updateMeeting();
                }
            }
        });



        return mView;
    }

    /**
     * Builds and shows the popup that collects a follow-up meeting. Its save handler writes the
     * shared fields, sets meeting_set and refreshes the summary through setActionView.
     */
    private void showMeetingPopup(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.lead_add_meeting, null);
        // Sized MATCH_PARENT both ways, so the popup fills the screen over the dimmed main frame.
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );

        Spinner spinner = (Spinner) popupView.findViewById(R.id.lead_add_meeting_spinner);
        final EditText meet_name = (EditText) popupView.findViewById(R.id.lead_meeting_name);
        final EditText meet_location = (EditText) popupView.findViewById(R.id.lead_meeting_location);
        TextView save = (TextView) popupView.findViewById(R.id.lead_meeting_save);
        TextView cancel = (TextView) popupView.findViewById(R.id.lead_meeting_cancel);
        RadioGroup radioGroup = (RadioGroup) popupView.findViewById(R.id.lead_add_meeting_radiogroup);
        final RadioButton call = (RadioButton) popupView.findViewById(R.id.lead_meeting_call);
        final RadioButton email = (RadioButton) popupView.findViewById(R.id.lead_meeting_email);
        final RadioButton inperson = (RadioButton) popupView.findViewById(R.id.lead_meeting_inperson);
        final RadioButton webMeet = (RadioButton) popupView.findViewById(R.id.lead_meeting_web);
        final DatePicker datePicker = (DatePicker) popupView.findViewById(R.id.lead_meeting_datepicker_datePicker);
        final TimePicker timePicker = (TimePicker) popupView.findViewById(R.id.lead_meeting_datepicker_timePicker);



        Date currentTime = new Date();

        // Keeps the DatePicker from offering days before the moment the popup opened.
        datePicker.setMinDate(currentTime.getTime() );

        // On every time change, the listener rebuilds the date and time parts from both pickers
        // and checks them against the current moment. A time in the past shows "Invalid Time" and
        // closes the whole popup, so nothing typed so far is kept.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                year = datePicker.getYear()+"";

                // DatePicker months are zero-based, so getMonth() 1 becomes "02", and a day of 3
                // becomes "03".
                if(datePicker.getMonth()+1 < 10)
                    month = "0"+(datePicker.getMonth()+1);
                else
                    month = (datePicker.getMonth()+1)+"";
                if(datePicker.getDayOfMonth() < 10)
                    day = "0"+datePicker.getDayOfMonth();
                else
                    day = datePicker.getDayOfMonth()+"";


                String LocalTime = OEDate.convertToLocalDateTime(OEDate.getDate());
                hour = LocalTime.substring(LocalTime.indexOf(" ") + 1, LocalTime.indexOf(":"));
                min = LocalTime.substring(LocalTime.indexOf(":") + 1, LocalTime.indexOf(":") + 2);


                // The picker's own hour and minute set the final values here. Hour 9 and minute 5
                // give "09" and "05".
                if(hourOfDay < 10)
                    hour = "0"+hourOfDay;
                else
                    hour = hourOfDay+"";
                if(minute < 10)
                    min = "0"+minute;
                else
                    min = minute+"";




                // The padded parts form a "yyyy-MM-dd HH:mm:00" string, which OEDate.convertToDate
                // turns back into a Date for the comparison.
                Calendar selectedTime = Calendar.getInstance();
                selectedTime.setTime(OEDate.convertToDate(year+"-"+month+"-"+day+" "+hour+":"+min+":00"));

                Calendar today = Calendar.getInstance();




                if(selectedTime.getTimeInMillis() < today.getTimeInMillis())
                {
                    Toast.makeText(context,"Invalid Time" ,Toast.LENGTH_LONG).show();
                    popupWindow.dismiss();
                }




            }
        });


        // The list is rebuilt each time the popup opens. If the query throws, the spinner keeps
        // whatever entries were added before the failure, possibly none.
        calendartype = new ArrayList<>();
        try
        {
            CalendarEventTypeDB calendarEventTypeDB = new CalendarEventTypeDB(mContext);
            calendartypeRows = calendarEventTypeDB.select();

            for (OEDataRow calendartypeRow:calendartypeRows)
            {
                calendartype.add(new SpinnerObject(calendartypeRow.getInt("id"), calendartypeRow.getString("name")));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Each item shows the SpinnerObject in the meeting_spinner row layout. Its id is what gets
        // stored as type_id.
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(mContext,R.layout.meeting_spinner,calendartype);
        spinner.setAdapter(adapter);

        spinner.setSelection(0);
        // Selecting an item stores its id in calendar_type_id and turns the shown text white.
        // Position i indexes calendartype because the adapter was built from that list.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The view is cast to TextView, which holds while the meeting_spinner row layout
                // is a single TextView.
                TextView text = (TextView) view;
                text.setTextColor(mContext.getResources().getColor(R.color.colorWhite));

                calendar_type_id = (Integer) calendartype.get(i).getId();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The call button is checked before the listener is attached, so this check does not run
        // the listener.
        call.setChecked(true);
        // Maps the checked button to the mode string. Any id other than call, email and in person
        // falls through to "web meet".
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (call.getId() == checkedId) {
                    mode = "call";
                } else if (email.getId() == checkedId) {
                    mode = "email";
                }else if(inperson.getId() == checkedId) {
                    mode = "in person";
                } else {
                    mode = "web meet";
                }
            }
        });
        
        // Closing without saving leaves meeting_set and the other shared fields as they were.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupWindow.dismiss();
            }
        });

        // Checks the name first (it must not be empty and must have at least 10 characters), then
        // the location. Only after both pass are the pickers read.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(meet_name.getText().toString().length() == 0)
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    alertDialog.setTitle("No Meeting Name entered");
                    alertDialog.setMessage("Please enter meeting name !!");
                    alertDialog.create().show();
                }

                else if(meet_name.getText().toString().length() < 10)
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    alertDialog.setTitle("Invalid Meeting Purpose");
                    alertDialog.setMessage("Meeting purpose should at least be 10 characters !!");
                    alertDialog.create().show();
                }

                else if(meet_location.getText().toString().length() == 0)
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                    alertDialog.setTitle("No Meeting Location entered");
                    alertDialog.setMessage("Please enter meeting location !!");
                    alertDialog.create().show();
                }

                else
                {
                    // Hour 9 and minute 5 produce time "09:05:00". Later steps join this string to
                    // the date parts in the same "yyyy-MM-dd HH:mm:ss" shape.
                    time = "";
                    if(timePicker.getHour() < 10)
                        hour = "0"+timePicker.getHour();
                    else
                        hour = timePicker.getHour()+"";
                    if(timePicker.getMinute() < 10)
                        min = "0"+timePicker.getMinute();
                    else
                        min = timePicker.getMinute()+"";

                    time = hour+":"+min+":00";

                    // The date parts are read again here, so the stored date does not depend on
                    // the time listener having fired.
                    year = datePicker.getYear()+"";
                    if((datePicker.getMonth()+1) < 10)
                        month = "0"+(datePicker.getMonth()+1);
                    else
                        month = (datePicker.getMonth()+1)+"";
                    if(datePicker.getDayOfMonth() < 10)
                        day = "0"+datePicker.getDayOfMonth();
                    else
                        day = datePicker.getDayOfMonth()+"";

                    // meeting_set must be set before setActionView, because setActionView shows
                    // the summary only when this flag is true.
                    meeting_set = true;
                    meeting_name = meet_name.getText().toString();
                    meeting_location = meet_location.getText().toString();

                    setActionView();

                    popupWindow.dismiss();

                }
            }
        });


        // Focusable lets the popup's EditTexts receive key input.
        popupWindow.setFocusable(true);
        // Dims the main frame's foreground while the popup is open, and the dismiss listener below
        // sets it back to 0.
        scope.main().mainframe.getForeground().setAlpha(220); // dim
        // The showAtLocation call is posted to the drawer layout's queue, so the popup is shown on
        // a later pass of that queue and not during this click.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismiss, whether from save, cancel or the invalid-time check, so
                // the dimming is always undone.
                new AppScope(getActivity()).main().mainframe.getForeground()
                        .setAlpha(0); // restore clarity
            }
        });
    }

    /**
     * Hands two Callables to BaseFragment.PerformAsyncTask along with the "Updating Meeting..."
     * message. The first writes and uploads the meeting, and the second reads the row back and
     * picks what comes next.
     */
    private void updateMeeting()
    {
        BaseFragment.PerformAsyncTask(mContext , "Updating Meeting..." ,
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {


                        OEValues values = new OEValues();

                        // Complete also stamps stop with OEDate.getDate(), while reschedule and
                        // cancel change only the state.
                        if(st_complete)
                        {
                            values.put("state" , "completed");
                            values.put("stop",OEDate.getDate());
                        }
                        else if(st_reschedule)
                            values.put("state" , "rescheduled");
                        else if(st_cancel)
                            values.put("state" , "cancelled");

                        values.put("description" , description.getText().toString());
                        // A reschedule overwrites the meeting itself with the popup's values, so
                        // no new row is created. start_date and stop get the same value, for
                        // example "2025-02-03 09:05:00".
                        if(st_reschedule)
                        {
                            values.put("name" , meeting_name);
                            values.put("mode" , mode);
                            values.put("type_id" , calendar_type_id);
                            values.put("start_date", year + "-" + month + "-" + day + " " + time);
                            values.put("stop", year + "-" + month + "-" + day + " " + time);
                            values.put("location" , meeting_location);
                        }

                        CalendarEventDB calendarEventDB = new CalendarEventDB(mContext);
                        // Updates the local row first. The push then uploads whatever
                        // SelectForUpload returns.
                        calendarEventDB.update(values,meeting_id);
                        calendarEventDB.getOEInstance().PushToServer(calendarEventDB.SelectForUpload());



                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Reads the meeting back by id so the reminder uses the saved values,
                        // including the new start_date after a reschedule.
                        OEDataRow meetingRow = new CalendarEventDB(mContext).select(meeting_id);
                        try {
                            // A reminder failure is only printed, so navigation below still runs.
                            if (st_reschedule)
                                createReminder(mContext , meetingRow.getString("start_date") , meetingRow.getString("name") , meetingRow.getString("description"));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Reschedule, or any outcome without a follow-up, ends here by going back.
                        // Complete or cancel with a follow-up goes on to createMeeting. Because
                        // cancel cannot pass save without a follow-up, a cancel always reaches
                        // createMeeting.
                        if (st_reschedule || !meeting_set)
                            scope.main().onBackPressed();
                        else
                            createMeeting();


                        return null;
                    }
                }
        );
    }

    /**
     * Creates the follow-up as a new draft meeting linked to the lead. Like updateMeeting, it
     * uploads it and then reads it back to add a device calendar reminder.
     */
    private void createMeeting()
    {
        BaseFragment.PerformAsyncTask(mContext , "Creating Meeting..." ,
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        OEValues values = new OEValues();
                        values.put("name" , meeting_name);
                        values.put("mode" , mode);
                        values.put("description" , "");
                        // The owner is taken from the lead's user_id many-to-one record, so this
                        // depends on lead_row having loaded in onCreate.
                        values.put("user_id" , lead_row.getM2ORecord("user_id").getID());
                        values.put("start_date" , year+"-"+month+"-"+day+" "+time);
                        values.put("stop" , year+"-"+month+"-"+day+" "+time);
                        values.put("opportunity_id" , lead_id);
                        values.put("state" , "draft");
                        values.put("type_id" , calendar_type_id);
                        values.put("location" , meeting_location);


                        CalendarEventDB calendarEventDB = new CalendarEventDB(mContext);
                       // The new row's id goes into calendar_id so the second Callable can read
                       // back the same row.
                       calendar_id = (int) calendarEventDB.create(values);
                        calendarEventDB.getOEInstance().PushToServer(calendarEventDB.SelectForUpload());


                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        OEDataRow meetingRow = new CalendarEventDB(mContext).select(calendar_id);
                        try {
                            // The reminder uses the saved start_date, name and description; the
                            // description is the empty string set above.
                            createReminder(mContext , meetingRow.getString("start_date") , meetingRow.getString("name") , meetingRow.getString("description"));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // The toast and the navigation back run even when the reminder fails.
                        Toast.makeText(mContext , "Meeting created" , Toast.LENGTH_SHORT).show();
                        scope.main().onBackPressed();

                        return null;
                    }
                }
        );
    }

    /**
     * Adds an event and a reminder to the device calendar through CalendarContract. Any exception
     * thrown here, such as a NullPointerException when insert returns null, reaches the caller's
     * try block.
     */
    private void createReminder(Context mContext , String start_date , String title , String description)
    {
        Calendar selectedTime = Calendar.getInstance();
        selectedTime.setTime(OEDate.convertToDate(start_date));

        // Begin and end are the same instant, so the event has zero length.
        Long begin = selectedTime.getTimeInMillis();
        Long end = selectedTime.getTimeInMillis();
        // The event is stamped with the device's default time zone ID, the same zone
        // Calendar.getInstance used when start_date was parsed.
        TimeZone timeZone = TimeZone.getDefault();

        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        // The event goes into the calendar with id 1.
        values.put(CalendarContract.Events.CALENDAR_ID, 1L);


        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        // The Uri returned by the insert ends with the new event's id, and the reminder row needs
        // that id.
        long eventID = Long.parseLong(uri.getLastPathSegment());

        ContentValues values1 = new ContentValues();
        values1.put(CalendarContract.Reminders.EVENT_ID, eventID);
        values1.put(CalendarContract.Reminders.METHOD,
                CalendarContract.Reminders.METHOD_ALERT);
        // An alert reminder that fires 10 minutes before the event start.
        values1.put(CalendarContract.Reminders.MINUTES, 10);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, values1);
    }

    /**
     * Swaps the "next action" prompt for a summary of the follow-up. In this fragment it is called
     * only right after meeting_set becomes true, and any parse failure is only printed.
     */
    private void setActionView()
    {
        try {
            if(meeting_set) {
                next.setVisibility(View.GONE);
                action_layout.setVisibility(View.VISIBLE);

                meeting_purpose.setText(meeting_name);

                // Both patterns use the default locale. A stored time of "14:30:00" on day 03 of
                // the second month would show as, for example, "in person 03 Feb at 02:30 PM".
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

                // The same "yyyy-MM-dd HH:mm:ss" string is parsed once for the date part and once
                // for the clock part.
                String date = dateFormat.format(OEDate.convertToDate(year+"-"+month+"-"+day+" "+time));
                String time_to_show = timeFormat.format(OEDate.convertToDate(year+"-"+month+"-"+day+" "+time));

                meeting_mode.setText(mode+ " " + date + " at " + time_to_show);

                meeting_set = true;
            }
            else
            {
                next.setVisibility(View.VISIBLE);
                action_layout.setVisibility(View.GONE);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, so this fragment gives BaseFragment no database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Returns null, so this fragment adds no drawer menu items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Used by onCreate to set the host activity's title.
     */
    @Override
    protected String setFragmentTitle() {
        return "Meeting Complete";
    }
}
