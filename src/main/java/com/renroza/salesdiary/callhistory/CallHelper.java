/*
 * Watches phone calls after start(). When an answered call ends, it logs the call as a phone-call
 * record and opens a floating form so the user can add a description, an action and a next-action
 * date. An outgoing-call broadcast stores the dialed number in callnumber. If no number is stored
 * when the call state changes, the listener takes the incoming number and marks the call as
 * incoming. Off-hook marks the call answered, and idle finds a partner, saves the record, shows
 * the form and then resets the per-call state. Saving the form updates that same record and, if a
 * date was picked through the chained date and time pickers, adds a calendar event with a
 * reminder.
 */
package com.renroza.salesdiary.callhistory;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallHelper {

    public static final BaseLogger aLog = BaseLogger.getLogger(CallHelper.class);
    /**
     * Shared by the overlay and the time picker. The picker puts reminder_time here and the save
     * handler reads it back. Entries are reset each time an overlay is shown.
     */
    OEValues values = new OEValues();
    /**
     * An empty string means no number is known for the current call. The receiver fills it for
     * outgoing calls, the listener fills it for incoming ones, and doCleanUp empties it again.
     */
    private String callnumber = "";
    private SpinnerObject reminder_time;
    private Context ctx;
    private CallStateListener callStateListener;
    private OutgoingReceiver outgoingReceiver;
    private TelephonyManager tm;

    /**
     * Only builds the listener and the receiver. Nothing receives call events until start()
     * registers them.
     */
    public CallHelper(Context context) {
        ctx = context;
        callStateListener = new CallHelper.CallStateListener();
        outgoingReceiver = new CallHelper.OutgoingReceiver();

    }

    public void start() {
        tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        // From Android O up, the registerReceiver overload that takes a flags argument is used.
        // Older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.registerReceiver(outgoingReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(outgoingReceiver, intentFilter);
        }
    }

    /**
     * Must come after start(), because tm is only assigned there. It undoes both registrations
     * that start() made.
     */
    public void stop() {
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        ctx.unregisterReceiver(outgoingReceiver);
    }

    /**
     * Captures the dialed number before the call state changes, so the listener can tell an
     * outgoing call from an incoming one.
     */
    public class OutgoingReceiver extends BroadcastReceiver {

        public OutgoingReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            callnumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
    }

    /**
     * The two flags describe the call in progress and are cleared by doCleanUp when the call goes
     * idle.
     */
    private class CallStateListener extends PhoneStateListener {
        boolean isIncoming = false;
        boolean isCallAnswered = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // No outgoing number was captured, so this is an incoming call
            if (callnumber.equalsIgnoreCase("")) {
                callnumber = incomingNumber;
                // The call counts as incoming only if the system supplied a number. If the
                // receiver had already stored a dialed number, this block is skipped and
                // isIncoming stays false.
                isIncoming = !callnumber.equalsIgnoreCase("");
            }
            try {
                // State changes with no number at all are ignored, and nothing is reset for them.
                if (!callnumber.equalsIgnoreCase("")) {
                    switch (state) {
                        // Idle ends every call. A call that never went off-hook, such as a missed
                        // one, is not saved, but its state is still cleared.
                        case TelephonyManager.CALL_STATE_IDLE:
                            if (isCallAnswered) {
                                OEDataRow pinfo = findpartner(callnumber);
                                if (isIncoming) {
                                    long rowid = SaveHistory("inbound", callnumber, pinfo);
                                    ShowOverlay("Incoming", callnumber, pinfo, rowid);
                                } else {
                                    long rowid = SaveHistory("outbound", callnumber, pinfo);
                                    ShowOverlay("Outgoing", callnumber, pinfo, rowid);
                                }
                            }
                            doCleanUp();
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            // The call is only logged once this flag has been set by an off-hook
                            // event earlier in the same call.
                            isCallAnswered = true;
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while saving or showing the form still resets the state, so the next
                // call starts fresh.
                doCleanUp();
            }
        }

        /**
         * Creates the record with state "done", the current user and today's date, and returns its
         * new row id. ShowOverlay later uses that id to update this row.
         */
        public long SaveHistory(String type, String callnumber, OEDataRow pinfo) throws Exception {
            OEValues vals = new OEValues();
            vals.put("state", "done");
            vals.put("partner_phone", callnumber);
            vals.put("user_id", OEUser.current(ctx).getUserId());
            vals.put("date", OEDate.getDate());
            // The call type is the server's category of that name (crm.case.categ).
            List<OEDataRow> categ = new CrmCaseCategDB(ctx).select("lower(name) = ?", new String[]{type});
            // The type is passed in lower case and compared with lower(name). If no category
            // matches, categ_id is simply left out.
            if (categ.size() > 0) vals.put("categ_id", categ.get(0).getInt("id"));
            vals.put("description", "");
            try {
                // Rows from the app's own tables have an id, so the record links to that partner.
                // Address-book rows from checkContacts carry only contactid, so they give just the
                // name. With no partner at all, the number itself becomes the name.
                if (pinfo != null) {
                    if (pinfo.hasField("id")) vals.put("partner_id", pinfo.getInt("id"));
                    vals.put("name", pinfo.getString("name"));
                } else vals.put("name", callnumber);
            } catch (Exception ex) {
                // A failure reading partner fields is only logged, and the record is still
                // created.
                aLog.error(ex);
            }
            PhoneCallDB crmPhoneCall = new PhoneCallDB(ctx);
            return crmPhoneCall.create(vals);
        }


        /**
         * Searches contacts first, then retailers, and finally the device address book. It returns
         * the first row found, or null if none of the three match.
         */
        private OEDataRow findpartner(String incomingNumber) throws Exception {
            OEDataRow pinfo = null;
            // Example: "+919876543210" keeps its last 10 digits, "9876543210". Any single quote is
            // doubled so the number stays inside the SQL string literal.
            String number = getComparedPhoneNumber(incomingNumber, 10).replace("'", "''");
            ContactDB contact = new ContactDB(ctx);
            // The leading % matches stored numbers that end with these digits, so a stored country
            // code or prefix doesn't stop a match.
            String where = "mobile LIKE '%" + number + "' or phone LIKE '%" + number + "'";
            List<OEDataRow> rows = contact.selectRaw(where);
            if (rows.size() > 0) {
                pinfo = rows.get(0);
            } else {
                RetailerDB retailer = new RetailerDB(ctx);
                rows = retailer.selectRaw(where);
                if (rows.size() > 0) {
                    pinfo = rows.get(0);
                } else {
                    // The address-book lookup gets the full number, not the trimmed one.
                    pinfo = checkContacts(incomingNumber);
                }
            }
            return pinfo;
        }

        /**
         * Builds the post-call form as a window added straight to the WindowManager. Its save
         * button writes into the record rowid. The partner row, which may be null, supplies the
         * name, the picture and the calendar title.
         */
        public void ShowOverlay(final String message, String phnumber, OEDataRow pinfo, final long rowid) throws Exception {
            values = new OEValues();
            final WindowManager mWindowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams param = new WindowManager.LayoutParams();
            param.gravity = Gravity.CENTER;
            param.type = 2003;
            param.width = WindowManager.LayoutParams.WRAP_CONTENT;
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
            param.alpha = 1.0f;
            param.packageName = ctx.getPackageName();
            param.buttonBrightness = 1f;
            param.windowAnimations = android.R.style.Animation_Dialog;


            final View view = View.inflate(ctx.getApplicationContext(), R.layout.call_history_popup, null);


            Button save = (Button) view.findViewById(R.id.callhistory_save);
            Button cancel = (Button) view.findViewById(R.id.callhistory_cancel);
            TextView partner_no = (TextView) view.findViewById(R.id.callhistory_number);
            final Spinner action = (Spinner) view.findViewById(R.id.callhistory_action);
            final EditText description = (EditText) view.findViewById(R.id.callhistory_comments);
            final TextView remindertime = (TextView) view.findViewById(R.id.callhistory_reminder_date);
            // Opens the date picker, which then chains to the time picker. Together they fill this
            // field and put reminder_time into values.
            remindertime.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    dateSelectorDialog(remindertime);
                }
            });

            partner_no.setText(phnumber);
            CrmCallActionDB crmcallaction = new CrmCallActionDB(ctx);
            List<SpinnerObject> actionlist = crmcallaction.SelectSpinnerData();
            action.setAdapter(new ArrayAdapter<SpinnerObject>(ctx, R.layout.spinner_item, actionlist));
            save.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    values.put("description", description.getText().toString());
                    // Stores the id of the selected action. Its display value is used later as the
                    // calendar event's description.
                    values.put("call_action_id", ((SpinnerObject) action.getSelectedItem()).getId());
                    // date_action_next is stored only when the user picked a date.
                    if (!remindertime.getText().toString().equalsIgnoreCase(""))
                        values.put("date_action_next", remindertime.getText().toString());

                    PhoneCallDB crmPhoneCall = new PhoneCallDB(ctx);
                    crmPhoneCall.update(values, rowid);
                    // With no date there is nothing to schedule, so the form closes right after
                    // the record update.
                    if (remindertime.getText().toString().equalsIgnoreCase("")) {
                        mWindowManager.removeView(view);
                        return;
                    }
                    // Add a one-hour calendar event with a reminder for the next action
                    try {
                        SimpleDateFormat f = new SimpleDateFormat(OEDate.androidFormat);
                        // Reads back the text stored from the reminder field, which the pickers
                        // built as date plus time.
                        java.util.Date d = f.parse(values.get("date_action_next").toString());
                        Calendar cal = Calendar.getInstance();
                        long startTime = d.getTime();
                        final int hour = 60 * 60 * 1000;
                        // The event lasts one hour: 60 × 60 × 1000 = 3,600,000 ms after the start.
                        long endTime = startTime + hour;

                        ContentResolver cr = ctx.getContentResolver();
                        ContentValues cv = new ContentValues();
                        cv.put(CalendarContract.Events.DTSTART, startTime);
                        cv.put(CalendarContract.Events.DTEND, endTime);
                        cv.put(CalendarContract.Events.ALL_DAY, false);
                        cv.put(CalendarContract.Events.TITLE, pinfo != null ? pinfo.get("name").toString() : phnumber);
                        cv.put(CalendarContract.Events.DESCRIPTION, ((SpinnerObject) action.getSelectedItem()).getValue());
                        // Uses the first calendar on the device, or 1 if none could be read (see
                        // getCalendar).
                        cv.put(CalendarContract.Events.CALENDAR_ID, getCalendar(ctx));
                        cv.put(CalendarContract.Events.EVENT_TIMEZONE, cal.getTimeZone().getID());
                        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, cv);
                        // The insert returns the new event's URI, and its last segment is the
                        // event id that the reminder row needs.
                        long eventId = Long.parseLong(uri.getLastPathSegment());
                        ContentValues reminders = new ContentValues();

                        reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
                        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                        // The minutes come from reminder_time, which only the time picker's Set
                        // button puts into values.
                        reminders.put(CalendarContract.Reminders.MINUTES, values.get("reminder_time").toString());
                        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
                        // The form closes only after both inserts succeed. If either throws, the
                        // record has already been updated but the form stays on screen.
                        mWindowManager.removeView(view);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
            cancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    Toast.makeText(ctx, "cancel touched: ", Toast.LENGTH_LONG).show();
                    mWindowManager.removeView(view);
                }
            });
            ImageView img_partner = (ImageView) view.findViewById(R.id.callhistory_image);
            TextView txt_partner = (TextView) view.findViewById(R.id.callhistory_name);

            // Address-book partners show their device contact photo. App partners with an image
            // field show that base64 image instead.
            if (pinfo != null) {

                txt_partner.setText(pinfo.getString("name"));
                if (pinfo.hasField("contactid")) {
                    Bitmap bitmap = null;
                    BitmapFactory bf = new BitmapFactory();
                    // openPhoto returns null when the contact has no photo.
                    bitmap = bf.decodeStream(openPhoto(Long.parseLong(pinfo.getString("contactid"))));
                    img_partner.setImageBitmap(bitmap);
                } else if (pinfo.hasField("image")) {
                    Bitmap bitmap = Base64Helper.getBitmapImage(ctx, pinfo.getString("image"));
                    img_partner.setImageBitmap(bitmap);
                    txt_partner.setEnabled(true);
                }
            } else {
                txt_partner.setEnabled(true);
            }
            // Added last, once every listener and field is in place.
            mWindowManager.addView(view, param);

        }

        /**
         * Returns the _ID of the first row in the calendars query. It falls back to 1 when the
         * query returns no rows or throws.
         */
        public int getCalendar(Context context) {
            String[] projection = new String[]{CalendarContract.Calendars._ID};
            Uri calendars = Uri.parse("content://com.android.calendar/calendars");

            ContentResolver contentResolver = context.getContentResolver();
            Cursor managedCursor = null;
            int calendar_id = 1;
            try {
                managedCursor = contentResolver.query(calendars, projection, null, null, null);
                if (managedCursor.moveToFirst()) {
                    calendar_id = managedCursor.getInt(managedCursor.getColumnIndex(projection[0]));
                }
            } catch (Exception e) {
                // Fall back to the default calendar id
            } finally {
                if (managedCursor != null) {
                    managedCursor.close();
                }
            }
            return calendar_id;
        }

        /**
         * Shows a date-only floating window. Next writes the chosen date into the field and hands
         * over to the time picker. Clear empties the field so the save handler skips the reminder.
         */
        private void dateSelectorDialog(final TextView datetimefield) {
            final WindowManager mWindowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            WindowManager.LayoutParams param = new WindowManager.LayoutParams();
            param.gravity = Gravity.CENTER;
            param.type = 2003;
            param.width = WindowManager.LayoutParams.WRAP_CONTENT;
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
            param.alpha = 1.0f;
            param.packageName = ctx.getPackageName();
            param.buttonBrightness = 1f;
            param.windowAnimations = android.R.style.Animation_Dialog;

            final View view = View.inflate(ctx.getApplicationContext(), R.layout.datepicker, null);
            final DatePicker datepicker = (DatePicker) view.findViewById(R.id.datepicker_datePicker);
            Button next = (Button) view.findViewById(R.id.datepicker_next);
            Button clear = (Button) view.findViewById(R.id.datepicker_clear);
            clear.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    datetimefield.setText("");
                    datetimefield.setHint("Set Next Action Date");
                    mWindowManager.removeView(view);
                }
            });

            next.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        // DatePicker months start at 0, hence the +1. The parts are not
                        // zero-padded: year Y, month index 2 and day 5 give "Y-3-5".
                        String selectedDate = datepicker.getYear() + "-" + (datepicker.getMonth() + 1) + "-" + datepicker.getDayOfMonth();
                        datetimefield.setText(selectedDate);
                        // The time window is added before this date window is removed, and it
                        // appends its text to what was just written here.
                        timeSelectorDialog(datetimefield);
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                    mWindowManager.removeView(view);
                }
            });

            mWindowManager.addView(view, param);
        }

        /**
         * The reminder-lead choices come from the default value of the phone-call model's
         * reminder_time column. That value is cast to a list of spinner objects.
         */
        private void timeSelectorDialog(final TextView datetimefield) throws Exception {

            final WindowManager mWindowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);


            WindowManager.LayoutParams param = new WindowManager.LayoutParams();
            param.gravity = Gravity.CENTER;
            param.type = 2003;
            param.width = WindowManager.LayoutParams.WRAP_CONTENT;
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
            param.alpha = 1.0f;
            param.packageName = ctx.getPackageName();
            param.buttonBrightness = 1f;
            param.windowAnimations = android.R.style.Animation_Dialog;

            final View view = View.inflate(ctx.getApplicationContext(), R.layout.timepicker, null);
            final TimePicker timepicker = (TimePicker) view.findViewById(R.id.timepicker_timePicker);
            final Spinner remindertimer = (Spinner) view.findViewById(R.id.callhistory_reminder_timer);
            PhoneCallDB crmPhoneCall = new PhoneCallDB(ctx);
            OEColumn col = crmPhoneCall.getModelColumn("reminder_time");
            remindertimer.setAdapter(new ArrayAdapter<SpinnerObject>(ctx, R.layout.spinner_item, (List<SpinnerObject>) col.getFieldDefaultValue()));

            Button set = (Button) view.findViewById(R.id.timepicker_set);
            Button clear = (Button) view.findViewById(R.id.timepicker_clear);
            clear.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // Clearing here also drops the date picked in the previous step.
                    datetimefield.setText("");
                    datetimefield.setHint("Set Next Action Date");
                    mWindowManager.removeView(view);
                }
            });


            set.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // There is no zero padding, and a space is added on both sides: hour 9 and
                    // minute 5 give " 9:5:00 ", so the field reads "Y-M-D 9:5:00 ".
                    String time = " " + timepicker.getCurrentHour() + ":" + timepicker.getCurrentMinute() + ":00 ";
                    try {
                        datetimefield.append(time);
                        // The selected option's id is later used as the reminder's minutes before
                        // the event.
                        values.put("reminder_time", ((SpinnerObject) remindertimer.getSelectedItem()).getId());
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                    mWindowManager.removeView(view);
                }
            });
            mWindowManager.addView(view, param);

        }


        /**
         * Returns the listener to its between-calls state, so the next state change starts a new
         * call.
         */
        private void doCleanUp() {
            isIncoming = false;
            isCallAnswered = false;
            callnumber = "";
        }

        // Keeps only the last "limit" digits of the number
        private String getComparedPhoneNumber(String mobile_number, int limit) {
            // Example: a 13-digit number with limit 10 gives limitTo = 3, keeping the last 10
            // digits. Numbers of 10 digits or fewer are returned whole.
            int length = mobile_number.length();
            int limitTo = 0;
            if (length > limit) {
                limitTo = length - limit;
            }
            return mobile_number.substring(limitTo);
        }

        /**
         * Returns the contact's photo bytes as a stream, or null when the query fails, finds no
         * row or finds no photo data. The cursor is closed before returning.
         */
        public InputStream openPhoto(long contactId) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = ctx.getContentResolver().query(photoUri,
                    new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        return new ByteArrayInputStream(data);
                    }
                }
            } finally {
                cursor.close();
            }
            return null;
        }

        /**
         * Looks the full number up in the device address book. It returns a row holding contactid,
         * number and display name for the first match, or null when nothing matches.
         */
        public OEDataRow checkContacts(String number) {

            OEDataRow row = new OEDataRow();
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = new String[]{PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME};

            Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    row.put("contactid", cursor.getInt(0));
                    row.put("number", cursor.getString(1));
                    row.put("name", cursor.getString(2));
                } else {
                    return null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return row;
        }
    }


}
