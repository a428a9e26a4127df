package com.renroza.salesdiary.meets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.addressbook.AddressBookPopup;
import com.renroza.salesdiary.base.BaseListCallBack;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.expensetracker.AddNewExpense;
import com.renroza.salesdiary.expensetracker.ExpenseCategoryPicker;
import com.renroza.salesdiary.expensetracker.ExpenseUserMappingDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.leads.CrmStageDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.print.MeetDetailsPrintWebView;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one meet with its budget, expenses, gifts, attendees, images and minutes. Actions are
 * enabled according to the meet status, whether the viewer owns the meet, and the meet_config
 * entry matching the meet type.
 */
public class MeetsDetails extends BaseFragment {

    OEDataRow meetRow;
    Bundle bundle;
    int meetID = 0;

    TextView name, meetingTypeTV, userName, plannedDate, meetingStartTime, meetingEndTime, expAttendees;
    TextView description, address, startMeet, endMeet, approveMeet, rejectMeet, totalBudget, totalExpense;
    TextView cancelMeeting, productCategoryTV, attendeeCount, prospectCount, hostCount;
    LinearLayout mappedAttendees, mappedHosts, mappedProspects, meetActionLayout, momLayout;
    EditText minutesOfMeeting, nextActionPlan;
    LinearLayout productCategorySelectLayout, meetingStartTimeLayout, meetingEndTimeLayout;
    List<OEDataRow> addExpenseLines = new ArrayList<>();
    Button addAttendees, addProspects, addExpenses, addGifts;

    LinearLayout expenses, budgetingLayout, meetExpeseHeader, expenseLayout;
    LinearLayout imagesLayout, gifts, nextActionLayout, giftLayout, meetGiftHeader;
    List<OEDataRow> budgetsArray = new ArrayList<>();
    String selectedHostType = "";
    int selectedHost = 0;
    int maxImages = 0, pendingImages = 0;
    LinearLayout mappedBudgets, layoutPendingApproval;
    TextView totalVariance, totalVariancePerAttendee, textPendingApproval, maxImagesIndicator;
    JSONArray varianceArray = new JSONArray();
    String allowed_expenses_config;
    boolean attendanceStrict=false;
    boolean imageUploadStrict=false;
    boolean expenseMadatory=false;
    boolean allowImageCapture=true;
    boolean inputOrderValue=false;
    GridView billsGridView;
    List<OEDataRow> imagePaths = new ArrayList<>();
    private MeetGalleryAdapter galleryAdapter;
    private List<OEDataRow> meetExpenses = new ArrayList<>(), meetGifts = new ArrayList<>();
    Button addBudget;
    boolean verifedAttendence = false;
    LinearLayout share;
    boolean strictVerifiedLeads = false;

    /**
     * Reloads the meet and redraws every section. It is called again after approval and after
     * ending the meet, and each call replaces the click listeners set by the previous one.
     */
    private void LoadData() throws Exception {
        meetRow = new MeetsDB(mContext).select(meetID);
        strictVerifiedLeads = ModulesConfig.IsInstalled("feature_verified_leads_in_meet",mContext);
        if (meetRow.hasField("config_json")) {
            JSONObject config = meetRow.getJSON("config_json");
            if (config.has("var_by_type")) {
                varianceArray = config.getJSONArray("var_by_type");
            }
            // A negative variance is shown in pink, and zero or positive in green.
            if (config.has("t_var")) {
                double t_var = config.getDouble("t_var");
                totalVariance.setText("Variance : " + MathHelper.roundConfig(t_var + "") + "%");
                if (t_var < 0) {
                    totalVariance.setTextColor(mContext.getColor(R.color.pinkProgress));
                } else {
                    totalVariance.setTextColor(mContext.getColor(R.color.greenProgress));
                }
            }
            // Per-attendee variance compares expense per present attendee with budget per expected
            // attendee. Example: t_bud 10000 over exp_attendees 20 gives 500. t_exp 9000 over 15
            // attendees with attendance 'true' gives 600. (600 - 500) * 100 / 500 = 20%. These are
            // double divisions, so zero present or zero expected attendees gives Infinity or NaN,
            // not an exception.
            if (config.has("t_bud") && config.has("t_exp")) {
                // Only attendee rows with attendance 'true' count here. The attendee list loaded
                // later for the card includes every attendee row, marked or not.
                List<OEDataRow> attendees = new MeetAttendeesDB(mContext).selectRaw("attendance = 'true' and role = 'attendee' and meeting_id = " + meetID);
                double t_bud = config.getDouble("t_bud");
                double t_exp = config.getDouble("t_exp");
                double budgetPerHead = t_bud / meetRow.getDouble("exp_attendees");
                double varPerHead = t_exp / attendees.size();
                double per_var = ((varPerHead - budgetPerHead) * 100) / (budgetPerHead);

                totalVariancePerAttendee.setText("Per Attendee : " + MathHelper.roundConfig(per_var + "") + "%");
                if (per_var < 0) {
                    totalVariancePerAttendee.setTextColor(mContext.getColor(R.color.pinkProgress));
                } else {
                    totalVariancePerAttendee.setTextColor(mContext.getColor(R.color.greenProgress));
                }
            }
        }

        JSONObject selectedMeetObj = new JSONObject();
        // App settings are read from the first ApplicationDB row only. An empty table throws here
        // and stops the load.
        OEDataRow rs_option = new ApplicationDB(mContext).select().get(0);
        if (rs_option.hasField("config_json")) {
            JSONObject config = new JSONObject(rs_option.getString("config_json"));
            if (config.has("meet_config")) {
                JSONArray meetArray = config.getJSONArray("meet_config");
                for (int i = 0; i < meetArray.length(); i++) {
                    JSONObject o = meetArray.getJSONObject(i);
                    // There is no break, so the last meet_config entry whose type matches the meet
                    // type (ignoring case) wins. If nothing matches, selectedMeetObj stays an
                    // empty object and every has() check below falls back to its default.
                    if (o.has("type") && o.getString("type").equalsIgnoreCase(meetRow.getString("type"))) {
                        selectedMeetObj = o;
                    }
                }
            }
        }
       if(selectedMeetObj.has("verified_attendance") && selectedMeetObj.getBoolean("verified_attendance")){ verifedAttendence = true;}
        // The list is rebuilt on every load, so reloading after approve or end does not duplicate
        // gallery rows.
        imagePaths = new ArrayList<>();

        // Pending and rejected both show the banner. Only rejected replaces its text, using
        // reject_reason or the default message when that is empty.
        if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("pending")) {
            layoutPendingApproval.setVisibility(View.VISIBLE);


        } else if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("rejected")) {
            layoutPendingApproval.setVisibility(View.VISIBLE);

            String rejectReason = "";
            if (meetRow.hasField("config_json")) {
                JSONObject config = meetRow.getJSON("config_json");
                if (config != null && config.has("reject_reason")) {
                    rejectReason = config.getString("reject_reason");
                }
            }
            if (rejectReason.equalsIgnoreCase("")) {
                rejectReason = "Meet is Rejected. Kindly update budget and try again or contact Manager.";
            }
            textPendingApproval.setText(rejectReason);
        } else {
            layoutPendingApproval.setVisibility(View.GONE);
        }


        // A ten-character, date-only planned_date gets a midnight time appended, so
        // getLocalDateTime can read it as a date-time. The padded value stays on meetRow.
        if (meetRow.hasField("planned_date") && meetRow.getString("planned_date").length() == 10) {
            meetRow.put("planned_date", meetRow.getString("planned_date") + " 00:00:00");
        }


        // A planned_date that cannot be read is logged and leaves the previous text.
        try {
            plannedDate.setText(OEDate.getDisplayDateTime(meetRow.getLocalDateTime("planned_date")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (meetRow.hasField("start_time")) {
            try {
                meetingStartTimeLayout.setVisibility(View.VISIBLE);
                meetingStartTime.setText(OEDate.getDisplayDateTime(meetRow.getLocalDateTime("start_time")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            meetingStartTimeLayout.setVisibility(View.GONE);
        }

        if (meetRow.hasField("end_time")) {
            try {
                meetingEndTimeLayout.setVisibility(View.VISIBLE);
                meetingEndTime.setText(OEDate.getDisplayDateTime(meetRow.getLocalDateTime("end_time")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            meetingEndTimeLayout.setVisibility(View.VISIBLE);
        }

        name.setText(meetRow.getString("name"));

        meetingTypeTV.setText(meetRow.getString("type"));

        // The product_category field wins over prod_categ in config_json. A config category that
        // is not found hides the row. A field category that is not found keeps the row with its
        // previous text.
        if (meetRow.hasField("product_category")) {
            OEDataRow pc = new ProductCatagoryDB(mContext).select(meetRow.getInt("product_category"));
            if (pc != null) {
                productCategoryTV.setText(pc.getString("name"));
            }
            productCategorySelectLayout.setVisibility(View.VISIBLE);
        } else if (meetRow.hasField("config_json")) {
            JSONObject configObj = meetRow.getJSON("config_json");
            if (configObj != null && configObj.has("prod_categ")) {
                productCategorySelectLayout.setVisibility(View.VISIBLE);
                OEDataRow pc = new ProductCatagoryDB(mContext).select(configObj.getInt("prod_categ"));
                if (pc != null) {
                    productCategoryTV.setText(pc.getString("name"));
                } else {
                    productCategorySelectLayout.setVisibility(View.GONE);
                }
            } else {
                productCategorySelectLayout.setVisibility(View.GONE);
            }
        } else {
            productCategorySelectLayout.setVisibility(View.GONE);
        }

        if (meetRow.hasField("exp_attendees") && meetRow.getInt("exp_attendees") > 0) {
            expAttendees.setVisibility(View.VISIBLE);
            expAttendees.setText("Expected : " + meetRow.getString("exp_attendees"));
        } else {
            expAttendees.setVisibility(View.GONE);
        }

        if (meetRow.hasField("expense_json")) {
            JSONArray expenseArray = meetRow.getJSONArray("expense_json");
            double totalExp = 0;
            // With an empty or missing expense array, meetExpenses keeps whatever list it already
            // held.
            if (expenseArray != null && expenseArray.length() > 0) {
                meetExpenses = new ArrayList<>();
                for (int i = 0; i < expenseArray.length(); i++) {
                    JSONObject obj = expenseArray.getJSONObject(i);
                    OEDataRow row = new OEDataRow();
                    if (obj.has("type")) {
                        row.put("type", obj.getString("type"));
                    }
                    if (obj.has("amount")) {
                        row.put("amount", obj.getString("amount"));
                    }
                    // Every expense entry must have an amount. getDouble throws JSONException on a
                    // missing key and ends the load. The total is shown unrounded, for example
                    // "1500.0".
                    totalExp += obj.getDouble("amount");
                    if (obj.has("companyShare")) {
                        row.put("companyShare", obj.getString("companyShare"));
                    }
                    if (obj.has("reimbursible")) {
                        row.put("reimbursible", obj.getBoolean("reimbursible"));
                    }
                    meetExpenses.add(row);
                }
            }
            if (meetExpenses.size() > 0) {
                refreshExpenses(meetExpenses, expenses);
                meetExpeseHeader.setVisibility(View.VISIBLE);
            } else {
                refreshExpenses(meetExpenses, expenses);
                meetExpeseHeader.setVisibility(View.GONE);
            }
            if (totalExp > 0) {
                totalExpense.setText(MainActivity.currency_symbol + " " + totalExp);
            } else {
                totalExpense.setText(MainActivity.currency_symbol + " 0");
            }
        }

        if (meetRow.hasField("config_json")) {
            JSONObject configObj = meetRow.getJSON("config_json");

            if (configObj.has("gift_json")) {
                JSONArray giftArray = configObj.getJSONArray("gift_json");
                if (giftArray != null && giftArray.length() > 0) {
                    meetGifts = new ArrayList<>();
                    for (int i = 0; i < giftArray.length(); i++) {
                        JSONObject obj = giftArray.getJSONObject(i);
                        OEDataRow row = new OEDataRow();
                        if (obj.has("type")) {
                            row.put("type", obj.getString("type"));
                        }
                        if (obj.has("qty")) {
                            row.put("qty", obj.getString("qty"));
                        }
                        meetGifts.add(row);
                    }
                }
            }
            if (meetGifts.size() > 0) {
                refreshGifts(meetGifts, gifts);
                meetGiftHeader.setVisibility(View.VISIBLE);
            } else {
                refreshGifts(meetGifts, gifts);
                meetGiftHeader.setVisibility(View.GONE);
            }
        }

        // Attendee and prospect lists are loaded once per load and captured by the click handlers
        // below, so the handlers see this snapshot until the next reload.
        final List<OEDataRow> attendees = new MeetAttendeesDB(mContext).selectRaw("role = 'attendee' and meeting_id = " + meetID);
        final List<OEDataRow> prospects = new MeetAttendeesDB(mContext).selectRaw("role = 'prospect' and meeting_id = " + meetID);

        if (meetRow.hasField("description")) {
            description.setText(meetRow.getString("description"));
        } else {
            description.setText("No Description Available.");
        }

        if (meetRow.hasField("config_json") && !meetRow.getString("config_json").equalsIgnoreCase("")) {
            JSONObject obj = new JSONObject(meetRow.getString("config_json"));
            if (obj.has("address")) {
                address.setText(obj.getString("address"));
            } else {
                address.setText("Not Available");
            }
        } else {
            address.setText("Not Available");
        }

        // The user name comes from the ResUsers record, then the config created_by, then "NA".
        // When config_json exists without created_by, the text is left unchanged.
        if (meetRow.hasField("user_id")) {
            OEDataRow user = new ResUsersDB(mContext).select(meetRow.getM2ORecord("user_id").getID());
            if (user != null) {
                userName.setText(user.getString("user_name"));
            } else if (meetRow.hasField("config_json")) {
                JSONObject configObj = meetRow.getJSON("config_json");
                if (configObj != null) {
                    if (configObj.has("created_by")) {
                        userName.setText(configObj.getString("created_by"));
                    }
                } else {
                    userName.setText("NA");
                }
            } else {
                userName.setText("NA");
            }
        } else {
            userName.setText("NA");
        }
        if (meetRow.hasField("summary")) {
            minutesOfMeeting.setText(meetRow.getString("summary"));
        }
        if (meetRow.hasField("next_action_plan")) {
            nextActionPlan.setText(meetRow.getString("next_action_plan"));
        }

        // selectedMeetObj is never null at this point. attendee_type defaults to "all" when the
        // meet type sets none.
        final String finalAttendeeType = selectedMeetObj != null && selectedMeetObj.has("attendee_type") ? selectedMeetObj.getString("attendee_type") : "all";
        final JSONObject finalSelectedMeetObj = selectedMeetObj;

        // The expense section is shown whether or not the meet type restricts expense types. An
        // empty string means no restriction is passed to the picker.
        if(selectedMeetObj.has("allowed_expenses_config")){  allowed_expenses_config = selectedMeetObj.getString("allowed_expenses_config");
            expenseLayout.setVisibility(View.VISIBLE);
        } else {  allowed_expenses_config = "";
            expenseLayout.setVisibility(View.VISIBLE);
        }
        if(selectedMeetObj.has("allowed_gifts")){  giftLayout.setVisibility(View.VISIBLE);} else {  giftLayout.setVisibility(View.GONE); }

        // Remaining image slots are the limit minus images already stored. Example: max_images 5
        // with 2 stored shows "(Allowed Images : 3/5)". If more are stored than the limit, the
        // count goes negative, and the grid setup below treats that the same as zero.
        if(selectedMeetObj.has("max_images") && selectedMeetObj.getInt("max_images")>0){
            List<OEDataRow> images = new MeetGalleryDB(mContext).selectRaw("meeting_id = " + meetID);
            maxImages = selectedMeetObj.getInt("max_images");
            pendingImages = maxImages - images.size();
            maxImagesIndicator.setText("(Allowed Images : "+pendingImages+"/"+maxImages+")");
            maxImagesIndicator.setVisibility(View.VISIBLE);
        } else {
            maxImagesIndicator.setVisibility(View.GONE);
        }
        // These flags are reassigned on every load, so a change in the meet type config takes
        // effect on the next reload.
        if(selectedMeetObj.has("attendance_mandatory") && selectedMeetObj.getBoolean("attendance_mandatory")){ attendanceStrict=true; } else { attendanceStrict=false; }
        if(selectedMeetObj.has("image_mandatory") && selectedMeetObj.getBoolean("image_mandatory")){ imageUploadStrict=true; } else { imageUploadStrict=false; }
        if(selectedMeetObj.has("expense_mandatory") && selectedMeetObj.getBoolean("expense_mandatory")){ expenseMadatory=true; } else { expenseMadatory=false; }
        if(selectedMeetObj.has("capture_order_value") && selectedMeetObj.getBoolean("capture_order_value")){ inputOrderValue = true; }else{inputOrderValue=false;}
        // Add buttons are hidden for cancelled meets. For meets that are not completed, only the
        // owner sees them. INVISIBLE keeps their space in the layout.
        if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("cancelled")) {
            meetActionLayout.setVisibility(View.INVISIBLE);
            addAttendees.setVisibility(View.INVISIBLE);
            addProspects.setVisibility(View.INVISIBLE);
            addExpenses.setVisibility(View.INVISIBLE);
            addGifts.setVisibility(View.INVISIBLE);
        } else if (meetRow.hasField("status") && !meetRow.getString("status").equalsIgnoreCase("completed")) {
            if (meetRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId()) {
                addAttendees.setVisibility(View.VISIBLE);
                addProspects.setVisibility(View.VISIBLE);
                addExpenses.setVisibility(View.VISIBLE);
                addGifts.setVisibility(View.VISIBLE);
            } else {
                addAttendees.setVisibility(View.INVISIBLE);
                addProspects.setVisibility(View.INVISIBLE);
                addExpenses.setVisibility(View.INVISIBLE);
                addGifts.setVisibility(View.INVISIBLE);
            }
        } else if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("completed")) {
            // A completed meet can still take additions if allow_add_attendees is set, the viewer
            // is the owner, and the day count since end_time is at most limit_days (1 when unset).
            // A count equal to the limit still allows it.
            int limitdays = 1;
            if (selectedMeetObj.has("limit_days")) {
                limitdays = selectedMeetObj.getInt("limit_days");
            }
            int dateDiff = OEDate.getIntervalFromDays(meetRow.getLocalDate("end_time"));
            if (dateDiff <= limitdays) {
                if (selectedMeetObj.has("allow_add_attendees") && selectedMeetObj.getBoolean("allow_add_attendees")) {
                    if (meetRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId()) {
                        addAttendees.setVisibility(View.VISIBLE);
                        addProspects.setVisibility(View.VISIBLE);
                        addExpenses.setVisibility(View.VISIBLE);
                        addGifts.setVisibility(View.VISIBLE);
                    } else {
                        addAttendees.setVisibility(View.INVISIBLE);
                        addProspects.setVisibility(View.INVISIBLE);
                        addExpenses.setVisibility(View.INVISIBLE);
                        addGifts.setVisibility(View.INVISIBLE);
                    }
                } else {
                    addAttendees.setVisibility(View.INVISIBLE);
                    addProspects.setVisibility(View.INVISIBLE);
                    addExpenses.setVisibility(View.INVISIBLE);
                    addGifts.setVisibility(View.INVISIBLE);
                }
            } else {
                addAttendees.setVisibility(View.INVISIBLE);
                addProspects.setVisibility(View.INVISIBLE);
                addExpenses.setVisibility(View.INVISIBLE);
                addGifts.setVisibility(View.INVISIBLE);
            }
        } else {
            addAttendees.setVisibility(View.INVISIBLE);
            addProspects.setVisibility(View.INVISIBLE);
            addExpenses.setVisibility(View.INVISIBLE);
            addGifts.setVisibility(View.INVISIBLE);
        }

        refreshAttendeeCard(attendees, mappedAttendees, attendeeCount, " attendee(s)", false, true);
        refreshAttendeeCard(prospects, mappedProspects, prospectCount, " prospect(s)", false, false);
        final List<OEDataRow> hosts = new MeetAttendeesDB(mContext).selectRaw("role = 'host' and meeting_id = " + meetID);
        refreshAttendeeCard(hosts, mappedHosts, hostCount, " sponsor(s)", false, false);

        // selectedHostType stays "" for venue meets or when location_config is unset. For retailer
        // and project meets, the host partner is taken only when exactly one host row exists and
        // it has partner_id.
        if (finalSelectedMeetObj.has("location_config") && !finalSelectedMeetObj.getString("location_config").equalsIgnoreCase("venue")) {
            if (finalSelectedMeetObj.getString("location_config").equalsIgnoreCase("retailer")) {
                selectedHostType = "retailer";
                if (hosts.size() == 1 && hosts.get(0).hasField("partner_id")) {
                    selectedHost = hosts.get(0).getInt("partner_id");
                }
            } else if (finalSelectedMeetObj.getString("location_config").equalsIgnoreCase("project")) {
                selectedHostType = "project";
                if (hosts.size() == 1 && hosts.get(0).hasField("partner_id")) {
                    selectedHost = hosts.get(0).getInt("partner_id");
                }
            }
        }
        addAttendees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AddressBookPopup.getInstance(mContext).show("attendee", finalAttendeeType, true, true, true, "update", attendees, new BaseListCallBack() {
                        @Override
                        public void onCreateCallBack(List<OEDataRow> items, Bundle b) {
                            try {
                                createNewAttendees(items,meetID);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addProspects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showAddURLeadPopup(mContext, meetID);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        refreshExpenses(meetExpenses, expenses);
        // This replaces the status-based visibility of addExpenses set above. The owner sees it
        // whatever the status, and others lose its space (GONE).
        if (OEUser.current(mContext).getUserId() == meetRow.getM2ORecord("user_id").getID()) {
            addExpenses.setVisibility(View.VISIBLE);
        } else {
            addExpenses.setVisibility(View.GONE);
        }

        addExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String startDate = meetRow.getLocalDate("planned_date");
                    final ExpenseCategoryPicker picker = ExpenseCategoryPicker.getInstance(mContext, startDate, 0, "");
                    // Closing the expense picker redraws the expense list from meetExpenses.
                    picker.setCartDismissAction(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            refreshExpenses(meetExpenses, expenses);
                            return null;
                        }
                    });
                    try {
                        bundle.putInt("userid", OEUser.current(mContext).getUserId());
                        List<OEDataRow> lines = new ExpenseUserMappingDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId());
                        // The expense policy comes from the first mapping row of the current user.
                        // With no rows, get(0) throws, the inner catch logs it, and the picker is
                        // not shown.
                        String policyId = lines.get(0).getM2ORecord("exp_policy_id").getValue();
                        
                                // An empty allowed_expenses_config is not written to the bundle.
                                // bundle is the fragment field, so keys put here stay there for
                                // later clicks.
                                if (!allowed_expenses_config.equalsIgnoreCase("")) {
                                    bundle.putString("allowed_expenses_config", allowed_expenses_config);
                                }
                        bundle.putString("mode","meet");
                        bundle.putString("policy_id", policyId);
                        picker.show(mContext, bundle, addExpenseLines, 0, "", startDate);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        addGifts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    List<SpinnerObject> gifts = new ArrayList<>();

                    if (finalSelectedMeetObj.has("allowed_gifts") && finalSelectedMeetObj.getString("allowed_gifts").length() > 0) {
                        // Gift names are split on commas, and each name's index becomes its id.
                        // Example: "Pen,Bag" gives 0 Pen and 1 Bag. Names are not trimmed, so
                        // "Pen, Bag" keeps the leading space.
                        String[] arr = finalSelectedMeetObj.getString("allowed_gifts").split(",");
                        if (arr.length > 0) {
                            for (int i = 0; i < arr.length; i++) {
                                gifts.add(new SpinnerObject(i, arr[i]));
                            }
                        }
                    }
                    showGiftPickerPopup(mContext, meetRow, meetGifts, gifts);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // The summary is saved on every focus change, both gaining and losing focus, because the
        // focus flag is ignored.
        minutesOfMeeting.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                try {
                    OEValues vals = new OEValues();
                    vals.put("summary", minutesOfMeeting.getText().toString());
                    new MeetsDB(mContext).update(vals, meetID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        nextActionPlan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                try {

                    OEValues vals = new OEValues();
                    vals.put("next_action_plan", nextActionPlan.getText().toString());
                    new MeetsDB(mContext).update(vals, meetID);
                } catch (Exception e) { e.printStackTrace(); } }
        });
        // addBudget is hidden first, and only an owner viewing a pending or rejected meet shows it
        // again. Scheduled or approved: the owner can start or cancel. Started: minutes are
        // editable and attendance can be edited on the card. Completed: read-only.
        if (meetRow.hasField("status")) {
            addBudget.setVisibility(View.GONE);
            if (meetRow.getString("status").equalsIgnoreCase("scheduled") || meetRow.getString("status").equalsIgnoreCase("approved")) {
                momLayout.setVisibility(View.GONE);
                nextActionLayout.setVisibility(View.GONE);
                endMeet.setVisibility(View.GONE);
                if (meetRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId() ) {
                    startMeet.setVisibility(View.VISIBLE);
                    cancelMeeting.setVisibility(View.VISIBLE);
                } else {
                    startMeet.setVisibility(View.GONE);
                    cancelMeeting.setVisibility(View.GONE);
                }
            } else if (meetRow.getString("status").equalsIgnoreCase("started")) {
                momLayout.setVisibility(View.VISIBLE);
                nextActionLayout.setVisibility(View.VISIBLE);
                minutesOfMeeting.setEnabled(true);
                nextActionLayout.setEnabled(true);
                endMeet.setVisibility(View.VISIBLE);
                startMeet.setVisibility(View.GONE);
                cancelMeeting.setVisibility(View.GONE);
                refreshAttendeeCard(attendees, mappedAttendees, attendeeCount, " attendee(s)", true, true);
            } else if (meetRow.getString("status").equalsIgnoreCase("completed")) {
                momLayout.setVisibility(View.VISIBLE);
                nextActionLayout.setVisibility(View.VISIBLE);
                endMeet.setVisibility(View.GONE);
                startMeet.setVisibility(View.GONE);
                cancelMeeting.setVisibility(View.GONE);
                minutesOfMeeting.setEnabled(false);
                nextActionPlan.setEnabled(false);
                refreshAttendeeCard(attendees, mappedAttendees, attendeeCount, " attendee(s)", false, true);

            } else  if (meetRow.getString("status").equalsIgnoreCase("pending") || meetRow.getString("status").equalsIgnoreCase("rejected")){
                momLayout.setVisibility(View.GONE);
                nextActionLayout.setVisibility(View.GONE);
                endMeet.setVisibility(View.GONE);
                startMeet.setVisibility(View.GONE);
                cancelMeeting.setVisibility(View.GONE);

                if (meetRow.getM2ORecord("user_id").getID() == OEUser.current(mContext).getUserId() ) {
                    rejectMeet.setVisibility(View.GONE);
                    approveMeet.setVisibility(View.GONE);
                    addBudget.setVisibility(View.VISIBLE);
                    addBudget.setText("Update Budget");
                    addBudget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {showBudgetPopup(mContext,budgetsArray,"");} catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } else {
                    // A team lead who is not the owner sees approve and reject only while the meet
                    // is pending. Once it is rejected, both stay hidden.
                    if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        if (meetRow.getString("status").equalsIgnoreCase("rejected")){
                            rejectMeet.setVisibility(View.GONE);
                            approveMeet.setVisibility(View.GONE);
                        }else {
                            rejectMeet.setVisibility(View.VISIBLE);
                            approveMeet.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        rejectMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectMeeting(mContext, meetID);
            }
        });
        approveMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                BaseFragment.ShowAlertDialog(mContext, "Approve Meet?", "Are you sure you want to approve this meet?",
                        "Yes", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // Approval writes the status locally first, then the upload runs
                                // in the background. The second callable hides both buttons and
                                // reloads only after the upload step.
                                OEValues vals = new OEValues();
                                vals.put("status", "approved");
                                try {
                                    meetRow.put("status", "approved");
                                    JSONObject configJson = new JSONObject();
                                    if (meetRow.hasField("config_json")) {
                                        configJson = meetRow.getJSON("config_json");
                                    }
                                    // config_json keeps its existing keys and gains appr_by (the
                                    // approver's user id). It also gains appr_bud, the sum of the
                                    // loaded budget lines, when there are any. Example: 2000 and
                                    // 500 give 2500.0.
                                    configJson.put("appr_by", OEUser.current(mContext).getUserId());
                                    if (budgetsArray.size() > 0) {
                                        double budgetValues = 0;
                                        for (OEDataRow map : budgetsArray) {
                                            budgetValues += map.getDouble("amount");
                                        }
                                        configJson.put("appr_bud", budgetValues);
                                    }
                                    vals.put("config_json", configJson);
                                    new MeetsDB(mContext).update(vals, meetID);
                                    sweetAlertDialog.dismiss();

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
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }, "No", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
            }
        });
        // budgetsArray is rebuilt from the config budget array. It is the list the approval sums
        // and the list the budget popup edits. A config without a budget key leaves
        // budgetingLayout as it was, while an empty array hides it.
        if (meetRow.hasField("config_json")) {
            JSONObject config = meetRow.getJSON("config_json");
            if (config.has("budget")) {
                JSONArray budgetArray = config.getJSONArray("budget");
                if (budgetArray.length() > 0) {
                    budgetingLayout.setVisibility(View.VISIBLE);
                    mappedBudgets.removeAllViews();
                    totalBudget.setText("Budget : 0.0");
                    if (budgetArray.length() > 0) {
                        mappedBudgets.setVisibility(View.VISIBLE);
                        budgetsArray.clear();
                        double budgetVal = 0.0;
                        for (int i = 0; i < budgetArray.length(); i++) {
                            JSONObject map = budgetArray.getJSONObject(i);
                            if (map.has("amount")) {
                                budgetVal += map.getDouble("amount");
                            }
                            OEDataRow budgetItem = new OEDataRow();
                            // Every budget entry must have type and amount, or getString throws
                            // and ends the load. name is read unconditionally when the entry is
                            // shown below.
                            budgetItem.put("type", map.getString("type"));
                            budgetItem.put("amount", map.getString("amount"));
                            if (map.has("name")) {
                                budgetItem.put("name", map.getString("name"));
                            }
                            if (map.has("per_attendee")) {
                                budgetItem.put("per_attendee", map.getBoolean("per_attendee"));
                            }
                            if (map.has("max_limit")) {
                                budgetItem.put("max_limit", map.getDouble("max_limit"));
                            }
                            if (map.has("amt_from_config")) {
                                budgetItem.put("amt_from_config", map.getBoolean("amt_from_config"));
                            }
                            budgetsArray.add(budgetItem);

                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
                            LinearLayout budgetlay = (LinearLayout) inflater.inflate(R.layout.meet_budget_list_item, null);
                            TextView budgetType = (TextView) budgetlay.findViewById(R.id.budgetType);
                            TextView perAttendee = (TextView) budgetlay.findViewById(R.id.perAttendee);

                            EditText amount = (EditText) budgetlay.findViewById(R.id.amount);
                            // The budget amount is display-only here. Changes go through the
                            // budget popup.
                            disableEditText(amount);
                            amount.setText(map.getString("amount"));
                            budgetType.setText(OEDataRow.capitalizeEveryWord(map.getString("name")));
                            if (map.has("per_attendee") && map.getBoolean("per_attendee")) {
                                if (map.has("amount")) {
                                    // The per-attendee share divides by exp_attendees as an int.
                                    // Example: 3000 over 20 gives 150. With exp_attendees 0 the
                                    // double division gives Infinity.
                                    perAttendee.setText("" + MathHelper.roundConfig(map.getDouble("amount") / meetRow.getInt("exp_attendees") + ""));
                                } else {
                                    perAttendee.setText("NA");
                                }
                            } else {
                                perAttendee.setText("NA");
                            }
                            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            // LayoutParams margins are in pixels, so the visible gap changes with
                            // screen density.
                            lparams.setMargins(12, 8, 12, 8);
                            budgetlay.setLayoutParams(lparams);

                            mappedBudgets.addView(budgetlay);
                        }
                        // Total budget is shown unrounded, for example "Budget : 3500.0".
                        totalBudget.setText("Budget : " + budgetVal);
                    }
                } else {
                    budgetingLayout.setVisibility(View.GONE);
                }
            }
        }

        startMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startMeeting();
                } catch (Exception e) {
                    Toast.makeText(mContext, "Error starting the meet.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        cancelMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    cancelMeetingPopup(mContext,meetID,finalSelectedMeetObj);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        endMeet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Ending runs checks in order: images when image_mandatory, then non-cancelled
                    // meet expenses when expense_mandatory, then attendance. The first failed
                    // check shows its alert and stops.
                    if(imageUploadStrict && new MeetGalleryDB(mContext).selectRaw("meeting_id = " + meetID).size()==0){
                        BaseFragment.ShowAlertDialog(mContext, "Image Mandatory", "Kindly upload images to the meet before finishing the meet.");
                        return;
                    }
                    if( expenseMadatory && new SaleExpenseDB(mContext).selectRaw("state != 'cancelled' and resource_id = "+meetRow.getInt("id")+" and resource_type = 'Meet' order by expense_date desc").size()==0){
                        BaseFragment.ShowAlertDialog(mContext, "Expense Mandatory", "Kindly add expenses to the meet before finishing the meet.");
                        return;
                    }
                    // Unmarked attendance means a null column or the literal text 'null'. Rows
                    // that are marked, whether present or absent, do not count.
                    final List<OEDataRow> res = new MeetAttendeesDB(mContext).selectRaw("meeting_id = " + meetID + " and role = 'attendee' and (attendance is null or attendance is 'null')");
                    if (res.size() > 0) {
                        String message = "Attendance not marked for " + res.size() + " attendee(s). Are you sure you want to end meeting without marking attendance?";
                        String okBtn = "Yes";
                        // In strict mode the alert only informs, because the OK handler ends
                        // nothing while attendanceStrict is true.
                        if(attendanceStrict){
                            message = "Attendance not marked for " + res.size() + " attendee(s). Cannot complete Meet. Kindly mark attendance for all attendees before ending the meeting.";
                            okBtn = "OK";
                        }
                        // verified_attendance overrides strict mode. OK marks the unmarked
                        // attendees absent and then ends the meet. attendanceStrict stays false
                        // until the reload that follows.
                        if(verifedAttendence){
                            message = "Attendance not marked for " + res.size() + " attendee(s). Attendance will be marked absent for these attendees. \n\nAre you sure you want to proceed? ";
                            okBtn = "OK";
                        }
                        BaseFragment.ShowAlertDialog(mContext, "Attendance Not Marked!",
                                message,
                                okBtn, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        try {
                                            if(verifedAttendence){ attendanceStrict=false;     if(res.size()>0){markAbsent(mContext,res);}}
                                            // The meet is ended before the reload, so LoadData
                                            // sees the completed status and switches the screen to
                                            // read-only.
                                            if(!attendanceStrict){  endMeeting();   LoadData();}
                                        } catch (Exception e) {
                                            throw new RuntimeException(e);
                                        }
                                        sweetAlertDialog.dismiss();
                                    }
                                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                });
                    } else {
                        endMeeting();
                        LoadData();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "Error ending the meet.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        billsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // Position 0 starts capture only while capture is allowed and the meet is not
                // completed. Every other position opens the stored image at that index in
                // imagePaths.
                if((allowImageCapture && position==0) && !meetRow.getString("status").equalsIgnoreCase("completed")){
                    ((MainActivity) mContext).setResponseListener(new ResponseListener() {
                        @Override
                        public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                            if (resultCode == Activity.RESULT_OK) {
                                // Request code 9162 carries a picked image uri. Request code 1
                                // reads the camera output from temp.jpg in app storage. Both go to
                                // the crop step, and its result comes back under 69.
                                if (requestCode == 9162) {
                                    Uri imageUri = data.getData();
                                    CameraHelper.beginCrop(mContext, imageUri, 2);
                                } else if (requestCode == 1) {
                                    File temp = FileHelper.getLocalFile(mContext, "temp.jpg");
                                    if (temp.exists()) {
                                        CameraHelper.beginCrop(mContext, Uri.fromFile(temp), 2);
                                    } else {
                                        Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (requestCode == 69) {
                                    Bitmap resultImage = CameraHelper.handleCrop(data, 360);
                                    if (resultImage != null) {
                                        // The file name uses the current time in milliseconds, so
                                        // two captures in the same millisecond would share a name.
                                        String path = "pc_" + (new Date().getTime()) + ".jpg";
                                        FileHelper.StoreImage(mContext, resultImage, path);
                                        OEDataRow local = new OEDataRow();
                                        local.put("local_path", path);

                                        // The new image is added to the grid and shown before
                                        // syncImages runs. If the sync throws, the image is
                                        // already in imagePaths and stored on disk.
                                        imagePaths.add(local);
                                        galleryAdapter.setData(imagePaths);
                                        galleryAdapter.notifyDataSetChanged();
                                        setGridViewHeightBasedOnChildren(billsGridView, 4);

                                        try {
                                            syncImages(mContext,imagePaths);
                                        } catch (Exception e) { throw new RuntimeException(e); }
                                    } else {
                                        Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (requestCode == 404) {
                                    Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    CameraHelper.selectImage(mContext,true,false);
                } else {
                    AddNewExpense.showFullImagePopup(mContext,imagePaths.get(position).getString("local_path"));
                }
            }
        });
        // The empty row put first becomes grid position 0, the add-image tile. Stored images are
        // appended after it, so they start at position 1. With an image limit and no slots left,
        // no tile is added and allowImageCapture is turned off. Position 0 then opens the first
        // stored image.
        if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("started")) {
            if(maxImages>0) {
              if(pendingImages>0) {
                  imagePaths.add(new OEDataRow());
              } else { allowImageCapture=false; }
            } else {
                imagePaths.add(new OEDataRow());
            }
        }
        try {
            List<OEDataRow> images = new MeetGalleryDB(mContext).selectRaw("meeting_id = " + meetID);
            for (OEDataRow row : images) { imagePaths.add(row); }
        } catch (Exception e) { e.printStackTrace(); }

        String type = "new";
        if (meetRow.hasField("status") && (meetRow.getString("status").equalsIgnoreCase("started") || meetRow.getString("status").equalsIgnoreCase("completed"))) {
            imagesLayout.setVisibility(View.VISIBLE);
            if(meetRow.getString("status").equalsIgnoreCase("completed")){
                type="completed";
            }
        }
        if (imagePaths.size() > 0) {
            galleryAdapter = new MeetGalleryAdapter(mContext, imagePaths, true, type, allowImageCapture);
            billsGridView.setAdapter(galleryAdapter);
            setGridViewHeightBasedOnChildren(billsGridView, 4);
        } else {
            imagesLayout.setVisibility(View.GONE);
        }
        // Share is offered only for completed meets with a positive id. When the verified-leads
        // feature is on, prospects must be settled first.
        if (meetRow.hasField("status") && meetRow.getString("status").equalsIgnoreCase("completed") && meetID > 0) {
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean canShare = true;
                    String reason = "";

                        // each prospect must be marked lost, or converted into leads whose stage is won or lost
                        if(strictVerifiedLeads) {
                            try {
                                List<OEDataRow> prospects = new MeetAttendeesDB(mContext).selectRaw("role = 'prospect' and meeting_id = " + meetID);
                                reason = "Few prospect are not marked as lost or converted. Please update the prospect before you share the expense report.";
                                // If the meet has any prospect, sharing starts blocked, and a
                                // prospect that passes the rules below sets canShare back to true.
                                // With no prospects, canShare stays true. The generic reason set
                                // here is the one shown when a prospect has no config_json at all.
                                if (prospects.size() > 0) {
                                    canShare = false;
                                }
                                prospectLoop:
                                for (OEDataRow row : prospects) {
                                    if (row.hasField("config_json")) {
                                        JSONObject conf = row.getJSON("config_json");
                                        if (conf != null && (conf.has("marked_lost") || conf.has("converted"))) {
                                            if (conf.has("converted") && conf.getBoolean("converted")) {
                                                List<OEDataRow> leads = new LeadsDB(mContext).selectRaw("prospect_id = " + row.getInt("id"));
                                                if (leads.size() > 0) {
                                                    for (OEDataRow rw : leads) {
                                                        if (!rw.hasField("stage_id")) {
                                                            canShare = false;
                                                            reason = "Lead " + rw.getString("name") + " Stage is not available. Please update the lead before you share the expense report.";
                                                            break prospectLoop;
                                                        }
                                                        reason = "Lead " + rw.getString("name") + " is not marked as lost or won. Please update the lead before you share the expense report.";
                                                        OEDataRow stage = new CrmStageDB(mContext).select(rw.getM2ORecord("stage_id").getID());
                                                        // A stage that is not found, or that has no type,
                                                        // leaves canShare as the previous lead or prospect
                                                        // left it.
                                                        if (stage != null && stage.hasField("type")) {
                                                            if (stage.getString("type").equalsIgnoreCase("won") || stage.getString("type").equalsIgnoreCase("lost")) {
                                                                canShare = true;
                                                                reason = "";
                                                            } else {
                                                                canShare = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (!canShare) {
                                                        break;
                                                    }
                                                    // Once every lead is won or lost, move on to the
                                                    // next prospect without reaching the reset below.
                                                    continue;
                                                }
                                            }
                                            // This is reached for a prospect marked lost, for one
                                            // whose converted flag is false, and for a converted
                                            // one with no leads. Each of these counts as settled.
                                            canShare = true;
                                        } else {
                                            canShare = false;
                                            reason = "Prospect " + conf.getString("name") + " is not marked as lost or converted. Please update the prospect before you share the expense report.";
                                            break;
                                        }
                                    } else {
                                        canShare = false;
                                        break;
                                    }
                                }
                                if (!canShare) {
                                    BaseFragment.ShowAlertDialog(mContext, "Can not share details.", reason);
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }

                    if(canShare){
                        String terms = "";
                        if(finalSelectedMeetObj.has("terms")){
                            try { terms = finalSelectedMeetObj.getString("terms");} catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // The print view gets the count of all attendee-role rows, marked or not,
                        // along with the hosts and the meet type's terms text ("" when unset).
                        MeetDetailsPrintWebView meetDetailsPrintWebView = new MeetDetailsPrintWebView(mContext, meetRow, attendees.size(), hosts, terms);
                        new AppScope(mContext).main().startChildFragment(meetDetailsPrintWebView, null, true);
                    }
                }
            });
        } else {
            share.setVisibility(View.GONE);
        }

    }

}
