package com.renroza.salesdiary.meets;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.lead.LeadCreateStage1;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one meeting with its attendee cards and handles starting the meeting, marking attendance
 * and turning prospects into leads.
 */
public class MeetsDetails extends BaseFragment {
    Button addAttendees;
    Bundle bundle;
    OEDataRow meetRow;
    /**
     * Stays 0 until a meeting is loaded. Updates and the lead bundle use it as the meeting id.
     */
    int meetID = 0;
    /**
     * Gates the expected order-value field on attendee cards.
     */
    boolean inputOrderValue = false;
    /**
     * Raw order-value text keyed by attendee id. It is kept across card rebuilds while this
     * fragment lives.
     */
    HashMap<Integer, String> orderValUpdate = new HashMap<>();
    /**
     * When set, attendance is shown as verified icons and the verify layout, instead of the
     * present/absent radio buttons.
     */
    boolean verifedAttendence = false;
    /**
     * Gates the Mark Lost action on prospect cards.
     */
    boolean strictVerifiedLeads = false;

    /**
     * Compares the meeting's budget with its recorded expenses, per expense type
     * and in total, and returns the meeting config with the variance figures added.
     */
    public static JSONObject updateMeetVariance(Context context, int meetId) throws Exception {
        JSONObject config = new JSONObject();
        JSONArray varianceByType = new JSONArray();
        List<String> expenseTypes = new ArrayList<>();
        // The meet is looked up by meetId. The expense query then uses the row's own id field.
        OEDataRow meet = new MeetsDB(context).select(meetId);
        HashMap<String, Double> budgetByType = new HashMap<>();
        HashMap<String, Double> expenseByType = new HashMap<>();
        // Without config_json this returns an empty object, and without a budget it returns the
        // config unchanged, with no variance keys. The figures are only added to the returned
        // object; nothing is written back to the database here.
        if (meet.hasField("config_json")) {
            config = meet.getJSON("config_json");
            if (config.has("budget")) {
                try {
                    JSONArray budget = config.getJSONArray("budget");
                    double totalBudget = 0.0d;
                    for (int i = 0; i < budget.length(); i++) {
                        JSONObject budgetItem = budget.getJSONObject(i);
                        // Items missing a type or an amount are skipped. Repeated types are summed
                        // into one entry.
                        if (budgetItem.has("type") && budgetItem.has("amount")) {
                            String type = budgetItem.getString("type");
                            double amount = budgetItem.getDouble("amount");
                            if (!expenseTypes.contains(type)) {
                                expenseTypes.add(type);
                            }
                            if (budgetByType.containsKey(type)) {
                                budgetByType.put(type, Double.valueOf(budgetByType.get(type).doubleValue() + amount));
                            } else {
                                budgetByType.put(type, Double.valueOf(amount));
                            }
                            totalBudget += amount;
                        }
                    }
                    // Cancelled expenses are left out. Only expenses tied to this meet count,
                    // through resource_type 'Meet' and its id.
                    List<OEDataRow> expenses = new SaleExpenseDB(context).selectRaw("state != 'cancelled' and resource_id = " + meet.getInt("id").intValue() + " and resource_type = 'Meet' order by expense_date desc");
                    double totalExpense = 0.0d;
                    for (OEDataRow expense : expenses) {
                        if (expense.hasField("exp_type") && expense.hasField("amount")) {
                            String type = expense.getString("exp_type");
                            double amount = expense.getDouble("amount");
                            if (!expenseTypes.contains(type)) {
                                expenseTypes.add(type);
                            }
                            if (expenseByType.containsKey(type)) {
                                expenseByType.put(type, Double.valueOf(expenseByType.get(type).doubleValue() + amount));
                            } else {
                                expenseByType.put(type, Double.valueOf(amount));
                            }
                            totalExpense += amount;
                        }
                    }
                    // Counts only rows with role 'attendee' and attendance 'true' for this
                    // meeting.
                    List<OEDataRow> presentAttendees = new MeetAttendeesDB(context).selectRaw("attendance = 'true' and role = 'attendee' and meeting_id = " + meetId);
                    // expenseTypes keeps first-seen order: budget types come first, then types
                    // that only appear in expenses. Those expense-only types report a t_bud and
                    // variance of 0.
                    for (String type : expenseTypes) {
                        JSONObject typeVariance = new JSONObject();
                        double typeBudget = 0.0d;
                        double budgetPerAttendee = 0.0d;
                        if (budgetByType.containsKey(type)) {
                            typeBudget = budgetByType.get(type).doubleValue();
                            // exp_attendees is read for each budgeted type and must exist whenever
                            // there is a budget.
                            int expectedAttendees = meet.getInt("exp_attendees").intValue();
                            if (expectedAttendees > 0) {
                                budgetPerAttendee = typeBudget / expectedAttendees;
                            }
                        }
                        double typeExpense = 0.0d;
                        double expensePerAttendee = 0.0d;
                        // typeExpense is only filled in together with expensePerAttendee.
                        if (expenseByType.containsKey(type) && presentAttendees.size() > 0) {
                            typeExpense = expenseByType.get(type).doubleValue();
                            // Expense per attendee divides by attendees actually marked present,
                            // while budget per attendee divides by the planned exp_attendees
                            // count. With no one marked present, the per-type t_exp stays 0 even
                            // when expenses exist for that type, though the total t_exp below
                            // still includes them.
                            expensePerAttendee = typeExpense / ((double) presentAttendees.size());
                        }
                        double variance = 0.0d;
                        typeVariance.put("type", type);
                        // All amounts are stored as plain doubles, unrounded.
                        typeVariance.put("bud_per_att", budgetPerAttendee);
                        typeVariance.put("t_bud", typeBudget);
                        typeVariance.put("exp_per_att", expensePerAttendee);
                        typeVariance.put("t_exp", typeExpense);
                        // Types with no budget, no expense, or exp_attendees of zero or less get a
                        // variance of 0 rather than a division by zero.
                        if (typeBudget > 0.0d && typeExpense > 0.0d && budgetPerAttendee > 0.0d) {
                            // Percent over or under the per-attendee budget. For example, a budget
                            // of 1000 over 10 expected attendees gives 100, and an expense of 1500
                            // over 12 present gives 125, so the variance is (125 - 100) * 100 /
                            // 100 = 25. A negative result means spending came in under budget.
                            variance = ((expensePerAttendee - budgetPerAttendee) * 100.0d) / budgetPerAttendee;
                        }
                        typeVariance.put("variance", variance);
                        // One entry per type, in the order of expenseTypes.
                        varianceByType.put(typeVariance);
                    }
                    // These keys overwrite any earlier variance figures already present in config.
                    config.put("var_by_type", varianceByType);
                    // The total variance compares plain totals, not per-attendee figures. A budget
                    // of 1000 against expenses of 1500 gives 50. It is 0 when there is no budget.
                    config.put("t_var", totalBudget > 0.0d ? ((totalExpense - totalBudget) * 100.0d) / totalBudget : 0.0d);
                    config.put("t_bud", totalBudget);
                    config.put("t_exp", totalExpense);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return config;
    }

    /**
     * The local row is marked started before the upload runs, so the upload carries the new
     * status. The view reloads through the second callable.
     */
    private void startMeeting() throws Exception {
        OEValues oEValues = new OEValues();
        // start_time takes OEDate.getDate() at the moment the meeting is started.
        oEValues.put("start_time", OEDate.getDate());
        oEValues.put("status", "started");
        new MeetsDB(mContext).update(oEValues, meetID);
        BaseFragment.PerformAsyncTask(mContext, "Syncing meets...", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Pushes the started status to the server, then LoadData refreshes from the local
                // database.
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
    }

    /**
     * Rebuilds one list of attendee cards. The layout is emptied first, so calling this again
     * replaces the cards instead of appending. The layout is hidden when the list is empty. The
     * count label is the row count plus appendHeader, for example 3 gives "3 attendee(s)".
     */
    private void refreshAttendeeCard(List<OEDataRow> attendeeOERows, LinearLayout membersSublayout, TextView countView, String appendHeader, boolean canMarkAttendance, boolean showAddMembers) throws Exception {
        if (attendeeOERows.size() > 0) {
            membersSublayout.setVisibility(View.VISIBLE);
        } else {
            membersSublayout.setVisibility(View.GONE);
        }
        membersSublayout.removeAllViews();
        // The count includes every row, whatever its role or attendance.
        countView.setText(attendeeOERows.size() + appendHeader);
        for (final OEDataRow row : attendeeOERows) {
            RelativeLayout attendeeLayout = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.attendee_list_item, null);
            TextView partnerName = (TextView) attendeeLayout.findViewById(R.id.partnerName);
            TextView partnerContact = (TextView) attendeeLayout.findViewById(R.id.partnerContact);
            TextView partnerEmail = (TextView) attendeeLayout.findViewById(R.id.partnerEmail);
            RadioGroup checkedGroup = (RadioGroup) attendeeLayout.findViewById(R.id.attendanceGroup);
            final RadioButton present = (RadioButton) attendeeLayout.findViewById(R.id.present);
            final RadioButton absent = (RadioButton) attendeeLayout.findViewById(R.id.absent);
            ImageView attendance = (ImageView) attendeeLayout.findViewById(R.id.attendance);
            LinearLayout attendanceLayout = (LinearLayout) attendeeLayout.findViewById(R.id.attendanceLayout);
            ImageView newIndicator = (ImageView) attendeeLayout.findViewById(R.id.newIndicator);
            LinearLayout membersDetailsLayout = (LinearLayout) attendeeLayout.findViewById(R.id.membersDetailsLayout);
            TextView addMembers = (TextView) attendeeLayout.findViewById(R.id.addMembers);
            TextView attendeeMembers = (TextView) attendeeLayout.findViewById(R.id.additionalMembersCount);
            LinearLayout orderValLayou = (LinearLayout) attendeeLayout.findViewById(R.id.expectedOrderValueLayout);
            final EditText orderVal = (EditText) attendeeLayout.findViewById(R.id.orderValue);
            final TextView convertToLead = (TextView) attendeeLayout.findViewById(R.id.convertToLead);
            final TextView markLost = (TextView) attendeeLayout.findViewById(R.id.markLost);
            LinearLayout verifiedAttendanceLayout = (LinearLayout) attendeeLayout.findViewById(R.id.verifiedAttendanceLayout);
            final TextView verifyAttendance = (TextView) attendeeLayout.findViewById(R.id.verifyAttendance);

            OEDataRow partnerRow = null;

            // "users" rows resolve through user_id and "leads" rows through lead_id. Every other
            // partner type uses partner_id.
            if (row.hasField("partner_type")) {
                if (row.getString("partner_type").equalsIgnoreCase("influencer")) {
                    partnerRow = new InfluencersDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("project")) {
                    partnerRow = new ProjectsDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("retailer")) {
                    partnerRow = new RetailerDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("supplier")) {
                    partnerRow = new DistributorDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("contacts")) {
                    partnerRow = new ContactDB(mContext).select(row.getInt("partner_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("users")) {
                    partnerRow = new ResUsersDB(mContext).select(row.getInt("user_id").intValue());
                } else if (row.getString("partner_type").equalsIgnoreCase("leads")) {
                    partnerRow = new LeadsDB(mContext).select(row.getInt("lead_id").intValue());
                }
            }

            // Attendees added locally carry their entity type directly and are flagged as new
            if (partnerRow == null && row.hasField("type")) {
                if (row.getString("type").equalsIgnoreCase("influencer")) {
                    partnerRow = new InfluencersDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("project")) {
                    partnerRow = new ProjectsDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("retailer")) {
                    partnerRow = new RetailerDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("supplier")) {
                    partnerRow = new DistributorDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("contacts")) {
                    partnerRow = new ContactDB(mContext).select(row.getInt("id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("users")) {
                    partnerRow = new ResUsersDB(mContext).select(row.getInt("user_id").intValue());
                } else if (row.getString("type").equalsIgnoreCase("leads")) {
                    partnerRow = new LeadsDB(mContext).select(row.getInt("lead_id").intValue());
                }
                // Only rows resolved through this fallback get the new marker.
                if (partnerRow != null) {
                    partnerRow.put("new", true);
                }
            }

            // The order-value field only appears on the list whose header is exactly "
            // attendee(s)", and only when inputOrderValue is on.
            if (appendHeader.equalsIgnoreCase(" attendee(s)") && inputOrderValue) {
                orderValLayou.setVisibility(View.VISIBLE);
                // Typed order values live in orderValUpdate keyed by attendee id, so they survive
                // the card being rebuilt. The text is restored before the watcher is attached, so
                // restoring it does not write back into the map.
                if (orderValUpdate.containsKey(row.getInt("id"))) {
                    orderVal.setText(orderValUpdate.get(row.getInt("id")));
                }
                orderVal.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the field stores nothing, so the map keeps the last non-empty
                        // value typed for this attendee.
                        if (!s.toString().equalsIgnoreCase("")) {
                            try {
                                orderValUpdate.put(row.getInt("id"), s.toString());
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });

            } else {
                orderValLayou.setVisibility(View.GONE);
            }

            // This runs after the input block, so on a completed meet it overrides that
            // visibility. The stored exp_order is shown read-only, or the field is hidden when
            // none was saved.
            if (meetRow.getString("status").equalsIgnoreCase("completed")) {
                if (row.hasField("config_json")) {
                    JSONObject json = row.getJSON("config_json");
                    if (json != null && json.has("exp_order")) {
                        orderValLayou.setVisibility(View.VISIBLE);
                        orderVal.setText(json.getString("exp_order"));
                        disableEditText(orderVal);
                    } else {
                        orderValLayou.setVisibility(View.GONE);
                    }
                } else {
                    orderValLayou.setVisibility(View.GONE);
                }
            }

            // The guest details area follows showAddMembers. The add link additionally depends on
            // the meet's status.
            if (showAddMembers) {
                membersDetailsLayout.setVisibility(View.VISIBLE);
            } else {
                membersDetailsLayout.setVisibility(View.GONE);
            }

            // This reads addAttendees' current visibility, so addAttendees must already be set up
            // and shown or hidden before cards are built. Cancelled meets never offer adding
            // guests.
            if (showAddMembers && meetRow.hasField("status") && !meetRow.getString("status").equalsIgnoreCase("cancelled") && addAttendees.getVisibility() == View.VISIBLE) {
                addMembers.setVisibility(View.VISIBLE);
            } else {
                addMembers.setVisibility(View.GONE);
            }

            // The saved attendance is applied before the listener is attached, so setting the
            // initial state does not write to the database.
            if (row.hasField("attendance")) {
                Boolean bool = Boolean.valueOf(row.getBoolean("attendance"));
                if (bool.booleanValue()) {
                    present.setChecked(true);
                } else {
                    absent.setChecked(true);
                }
            }

            // Each tap writes attendance straight to MeetAttendeesDB and mirrors it into row, so
            // the in-memory row matches without a reload.
            checkedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    OEValues values3 = new OEValues();
                    if (group.getCheckedRadioButtonId() == R.id.present) {
                        values3.put("attendance", true);
                        row.put("attendance", true);
                        present.setChecked(true);
                        absent.setChecked(false);
                    } else if (group.getCheckedRadioButtonId() == R.id.absent) {
                        values3.put("attendance", false);
                        row.put("attendance", false);
                        present.setChecked(false);
                        absent.setChecked(true);
                    }
                    try {
                        new MeetAttendeesDB(mContext).update(values3, row.getInt("id").intValue());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            if (row.hasField("attendance")) {
                // With verified attendance the present/absent icon is always shown and the verify
                // link stays hidden.
                if (verifedAttendence) {
                    // Present attendees get a click handler for details even though the link
                    // itself is hidden here.
                    if (row.getBoolean("attendance")) {
                        attendance.setVisibility(View.VISIBLE);
                        attendance.setImageResource(R.drawable.ic_attendance_present);
                        verifyAttendance.setText("View Attendance Details");
                        verifyAttendance.setVisibility(View.GONE);
                        verifyAttendance.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                        verifyAttendance.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                Toast.makeText(mContext, "Show Survey details popup", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        attendance.setVisibility(View.VISIBLE);
                        attendance.setImageResource(R.drawable.ic_attendance_absent);
                        verifyAttendance.setVisibility(View.GONE);
                    }
                } else if (row.getBoolean("attendance")) {
                    attendance.setImageResource(R.drawable.ic_attendance_present);
                } else {
                    attendance.setImageResource(R.drawable.ic_attendance_absent);
                }
            }

            if (row.hasField("config_json")) {
                JSONObject json2 = row.getJSON("config_json");
                // Once a verification has been sent, the link switches to a pending label.
                if (json2 != null && json2.has("att_verify_sent") && json2.getBoolean("att_verify_sent")) {
                    verifyAttendance.setText("Verification Sent");
                    verifyAttendance.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    final OEDataRow finalPartnerRow2 = partnerRow;
                    verifyAttendance.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            triggerAttendeeVerification(mContext, row, true, verifyAttendance, finalPartnerRow2);
                        }
                    });
                }

            }

            // Hidden by default, and only shown below when a members array exists and is
            // non-empty.
            attendeeMembers.setVisibility(View.GONE);

            final List<OEDataRow> membersRows = new ArrayList<OEDataRow>();

            if (row.hasField("config_json")) {
                JSONObject json = row.getJSON("config_json");
                // Only members with a name are listed. The count text uses every entry in the
                // array, so 3 entries give " and 3 Additional Guest(s)" even if some have no name.
                if (json != null && json.has("members")) {
                    JSONArray array = json.getJSONArray("members");
                    if (array.length() > 0) {
                        attendeeMembers.setText(" and " + array.length() + " Additional Guest(s)");
                        attendeeMembers.setVisibility(View.VISIBLE);
                    } else {
                        attendeeMembers.setVisibility(View.GONE);
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject memberProps = array.getJSONObject(i);
                        if (memberProps.has("name")) {
                            OEDataRow memberRow = new OEDataRow();
                            memberRow.put("name", memberProps.getString("name"));
                            if (memberProps.has("email")) {
                                memberRow.put("email", memberProps.getString("email"));
                            }
                            if (memberProps.has("phoneNumber")) {
                                memberRow.put("phoneNumber", memberProps.getString("phoneNumber"));
                            }
                            membersRows.add(memberRow);
                        }
                    }
                }
            }

            addMembers.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        showAddMembersPopup(mContext, row, membersRows, true);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            attendeeMembers.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        showAddMembersPopup(mContext, row, membersRows, false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            attendeeMembers.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        showAddMembersPopup(mContext, row, membersRows, false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            // The attendee is not linked to any known entity, so name, contact and the lead
            // actions all come from the attendee's own config_json. Without config_json the card
            // shows no details and neither action.
            if (partnerRow == null) {
                if (row.hasField("config_json")) {

                    if (row.hasField("new")) {
                        // Locally added attendees without a linked entity still show the new
                        // marker when the row itself carries "new".
                        newIndicator.setVisibility(View.VISIBLE);
                    } else {
                        newIndicator.setVisibility(View.GONE);
                    }

                    // The lead-action listeners share this object, so they read the config as it
                    // was when the card was built.
                    final JSONObject finalConfigJson = row.getJSON("config_json");
                    if (finalConfigJson.has("name")) {
                        partnerName.setText(finalConfigJson.getString("name"));
                    }
                    if (finalConfigJson.has("mobile")) {
                        partnerContact.setText(finalConfigJson.getString("mobile"));
                    } else if (finalConfigJson.has("phone")) {
                        partnerContact.setText(finalConfigJson.getString("phone"));
                    }
                    if (finalConfigJson.has("email")) {
                        partnerEmail.setText(finalConfigJson.getString("email"));
                    }

                    Boolean isLead = Boolean.valueOf(false);
                    Boolean markedLost = Boolean.valueOf(false);

                    if (finalConfigJson.has("converted")) {
                        isLead = Boolean.valueOf(finalConfigJson.getBoolean("converted"));
                    }

                    if (finalConfigJson.has("marked_lost") && finalConfigJson.getBoolean("marked_lost")) {
                        markedLost = Boolean.valueOf(true);
                    }

                    // Convert to Lead is only offered to prospects not yet converted.
                    if (!isLead.booleanValue() && row.hasField("role") && row.getString("role").equalsIgnoreCase("prospect")) {
                        convertToLead.setVisibility(View.VISIBLE);
                    } else {
                        convertToLead.setVisibility(View.GONE);
                    }

                    // Mark Lost also needs strictVerifiedLeads, and it disappears once the
                    // prospect is converted or already marked lost.
                    if (strictVerifiedLeads && !isLead.booleanValue() && !markedLost.booleanValue() && row.hasField("role") && row.getString("role").equalsIgnoreCase("prospect")) {
                        markLost.setVisibility(View.VISIBLE);
                    } else {
                        markLost.setVisibility(View.GONE);
                    }

                    markLost.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                BaseFragment.ShowAlertDialog(mContext, "Mark Lost?", "Are you sure you want to mark this Prospect Lost?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        try {
                                            // The dialog closes first. After marked_lost is saved,
                                            // LoadData rebuilds the cards so both buttons are
                                            // re-evaluated.
                                            sweetAlertDialog.dismiss();
                                            JSONObject json = row.getJSON("config_json");
                                            json.put("marked_lost", true);
                                            OEValues values = new OEValues();
                                            values.put("config_json", json);
                                            new MeetAttendeesDB(mContext).update(values, row.getInt("id").intValue());
                                            LoadData();
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        } catch (Exception e2) {
                                            throw new RuntimeException(e2);
                                        }
                                    }
                                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                });
                            }
                    });

                    convertToLead.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Bundle b = new Bundle();
                            try {
                                // name and email are read without a has() check, so a prospect
                                // missing either throws here, wrapped as a RuntimeException.
                                b.putString("name", finalConfigJson.getString("name"));
                                // Both mobile and phone are passed when present, and entity_id and
                                // lead_type only when stored.
                                b.putString("email", finalConfigJson.getString("email"));
                                if (finalConfigJson.has("mobile")) {
                                    b.putString("mobile", finalConfigJson.getString("mobile"));
                                }
                                if (finalConfigJson.has("phone")) {
                                    b.putString("phone", finalConfigJson.getString("phone"));
                                }
                                if (finalConfigJson.has("entity_id")) {
                                    b.putInt("entity_id", finalConfigJson.getInt("entity_id"));
                                }
                                if (finalConfigJson.has("lead_type")) {
                                    b.putString("lead_type", finalConfigJson.getString("lead_type"));
                                }

                                // The meeting and attendee ids go along so the lead screen
                                // receives which attendee the lead came from.
                                b.putInt("meeting_id", meetID);
                                b.putInt("attendee_id", row.getInt("id"));
                                new AppScope(getActivity()).main().startDetailFragment(new LeadCreateStage1(), b);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });

                }
            } else if (partnerRow.hasField("name")) {
                partnerName.setText(partnerRow.getString("name"));
            } else if (partnerRow.hasField("user_name")) {
                partnerName.setText(partnerRow.getString("user_name"));
            }

            if (partnerRow != null) {
                if (partnerRow.hasField("new")) {
                    newIndicator.setVisibility(View.VISIBLE);
                } else {
                    newIndicator.setVisibility(View.GONE);
                }

                // mobile takes precedence over phone. For email the order is email, then
                // user_email, then email_from.
                if (partnerRow.hasField("mobile")) {
                    partnerContact.setText(partnerRow.getString("mobile"));
                } else if (partnerRow.hasField("phone")) {
                    partnerContact.setText(partnerRow.getString("phone"));
                }
                if (partnerRow.hasField("email")) {
                    partnerEmail.setText(partnerRow.getString("email"));
                } else if (partnerRow.hasField("user_email")) {
                    partnerEmail.setText(partnerRow.getString("user_email"));
                } else if (partnerRow.hasField("email_from")) {
                    partnerEmail.setText(partnerRow.getString("email_from"));
                }
            }

            final OEDataRow finalPartnerRow3 = partnerRow;
            // This listener is attached last for every attendee, so it is the one in effect when
            // the card is shown.
            verifyAttendance.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    triggerAttendeeVerification(mContext, row, false, verifyAttendance, finalPartnerRow3);
                }
            });

            // Attendance controls appear only for the attendee role. With canMarkAttendance they
            // are editable (or the verified layout shows). On a completed meet only the read-only
            // icon or the verified layout shows. Otherwise everything is hidden.
            if (row.hasField("role") && row.getString("role").equalsIgnoreCase("attendee")) {
                if (canMarkAttendance) {
                    if (verifedAttendence) {
                        verifiedAttendanceLayout.setVisibility(View.VISIBLE);
                    } else {
                        attendanceLayout.setVisibility(View.VISIBLE);
                    }
                } else if (meetRow.getString("status").equalsIgnoreCase("completed")) {
                    if (verifedAttendence) {
                        verifiedAttendanceLayout.setVisibility(View.VISIBLE);
                    } else {
                        attendance.setVisibility(View.VISIBLE);
                    }
                } else {
                    attendance.setVisibility(View.GONE);
                    verifiedAttendanceLayout.setVisibility(View.GONE);
                }
            } else {
                verifiedAttendanceLayout.setVisibility(View.GONE);
                attendanceLayout.setVisibility(View.GONE);
                attendance.setVisibility(View.GONE);
            }

            membersSublayout.addView(attendeeLayout);
        }
    }
}
