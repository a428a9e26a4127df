package com.renroza.salesdiary.meets;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.expensetracker.ExpenseGalleryDB;
import com.renroza.salesdiary.expensetracker.ExpenseMasterDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

public class MeetsDetails extends BaseFragment {

    Button submitExpenses;
    OEDataRow meetRow;
    int meetID = 0;
    List<OEDataRow> addExpenseLines = new ArrayList<>();
    long expense_master_id = 0;

    /**
     * Checks every new expense line, finds or creates the user's expense master for the day of
     * mDate, then saves the lines. It returns true only when the lines were handed to
     * createExpenseLines. Any exception, including an mDate shorter than 10 characters, is logged
     * and gives false.
     */
    private boolean submitExpenses(Context context, String mDate) {
        try {
            if (addExpenseLines.size() > 0) {
                String condition = "";
                // Stops at the first failing line, so only one message is shown per submit. An
                // empty condition means every line passed.
                for (OEDataRow addExpenseLine : addExpenseLines) {
                    if (addExpenseLine.getDouble("amount").equals(0.0)) {
                        condition = addExpenseLine.getString("name") + " Amount cannot be empty.";
                        break;


                    } else if (addExpenseLine.getString("exp_type").equalsIgnoreCase("travel") && addExpenseLine.hasField("perkm") && addExpenseLine.getDouble("perkm") > 0) {

                    } else if (addExpenseLine.getString("exp_type").equalsIgnoreCase("stay")) {

                    } else if (addExpenseLine.hasField("max_claim_amount") && (addExpenseLine.getDouble("max_claim_amount") > 0) && (addExpenseLine.getDouble("amount") > addExpenseLine.getDouble("max_claim_amount"))) {
                        condition = addExpenseLine.getString("name") + " Amount cannot be more than Maximum claim amount (" + MainActivity.currency_symbol + addExpenseLine.getDouble("max_claim_amount") + ").";
                        break;
                    }

                    if (addExpenseLine.getString("exp_type").equalsIgnoreCase("stay")) {
                        if (!addExpenseLine.hasField("expense_date")) {
                            condition = addExpenseLine.getString("name") + " - Start Date cant be empty.";
                            break;
                        }
                        long start_date_stay = OEDate.convertToDate(addExpenseLine.getString("expense_date")).getTime();
                        if (!addExpenseLine.hasField("end_date")) {
                            condition = addExpenseLine.getString("name") + " - End Date cant be empty.";
                            break;
                        }
                        long end_date_stay = OEDate.convertToDate(addExpenseLine.getString("end_date")).getTime();
                        // The order check runs only when both dates convert to positive times.
                        if (start_date_stay > 0 && end_date_stay > 0) {
                            if (start_date_stay > end_date_stay) {
                                condition = addExpenseLine.getString("name") + " - End date cant be before state date.";
                                break;
                            }
                        }
                        // The stay cap is max_claim_amount times the day count between start and
                        // end. For example, 1500 per day over 2 days allows at most 3000.
                        if (addExpenseLine.hasField("max_claim_amount") && (addExpenseLine.getDouble("max_claim_amount") > 0)) {
                            double days = OEDate.getDiffernceDays(addExpenseLine.getString("expense_date"), addExpenseLine.getString("end_date"));
                            if (addExpenseLine.getDouble("amount") > (addExpenseLine.getDouble("max_claim_amount") * days)) {
                                condition = addExpenseLine.getString("name") + " Amount cannot be more than Maximum claim amount (" + MainActivity.currency_symbol + (addExpenseLine.getDouble("max_claim_amount") * days) + ").";
                                break;
                            }
                        }
                    }

                    // When bills are mandatory, a missing image_paths field and an empty list are
                    // both rejected.
                    if (addExpenseLine.hasField("bill_mandatory") && addExpenseLine.getBoolean("bill_mandatory")) {
                        if (!addExpenseLine.hasField("image_paths")) {
                            condition = "Kindly Upload Bills for " + addExpenseLine.getString("name") + ".";
                            break;
                        } else {
                            ArrayList<OEDataRow> images = (ArrayList<OEDataRow>) addExpenseLine.get("image_paths");
                            if (images.size() == 0) {
                                condition = "Kindly Upload Bills for " + addExpenseLine.getString("name") + ".";
                                break;
                            }
                        }
                    }

                    if (addExpenseLine.hasField("has_gst") && addExpenseLine.getBoolean("has_gst")) {
                        // Only strict_tax GST lines need the invoice tax id, date and number, and
                        // none of them may be blank.
                        if (addExpenseLine.hasField("tax_type") && addExpenseLine.getString("tax_type").equalsIgnoreCase("strict_tax")) {
                            if (!addExpenseLine.hasField("inv_tax_id") || addExpenseLine.getString("inv_tax_id").equalsIgnoreCase("") || !addExpenseLine.hasField("inv_date") || addExpenseLine.getString("inv_date").equalsIgnoreCase("") || !addExpenseLine.hasField("inv_no") || addExpenseLine.getString("inv_no").equalsIgnoreCase("")) {
                                condition = addExpenseLine.getString("name") + " GST Details cannot be empty.";
                                break;
                            }
                        }
                    }
                }
                if (condition.equalsIgnoreCase("")) {
                    // Reuse the user's expense master for this date, or create one
                    ExpenseMasterDB expenseMasterDB = new ExpenseMasterDB(context);
                    // At most one master is expected per user and day. The match uses only the
                    // yyyy-mm-dd prefix of mDate and ignores the time part.
                    List<OEDataRow> rows = expenseMasterDB.selectRaw("strftime('%Y-%m-%d',expense_date) ='" + mDate.substring(0, 10) + "' and user_id = " + OEUser.current(context).getUserId());
                    if (rows.size() == 0) {
                        // Schedule and beat come from the schedule row for the current local day,
                        // not from mDate. A zero id means there is none.
                        List<OEDataRow> rows2 = new BeatScheduleDB(context).selectRaw("schedule_date = '" + OEDate.getLocalDay() + "'");
                        int schedule_id = rows2.size() > 0 ? rows2.get(0).getInt("id") : 0;
                        int beat_id = 0;
                        if (schedule_id > 0) {
                            beat_id = new BeatScheduleDB(context).select(schedule_id).getM2ORecord("beat_plan_id").getID();
                        }
                        int travelId = 0;
                        // Class type defaults to "A" when no beat or class is found, and it is
                        // stored in lower case.
                        String class_type = "A";
                        if (beat_id > 0) {
                            OEDataRow beatrow = new BeatPlanDB(context).select(beat_id);
                            if (beatrow.hasField("travel_type_id")) {
                                travelId = beatrow.getM2ORecord("travel_type_id").getID();
                            }
                            if (beatrow.hasField("class_type")) {
                                class_type = beatrow.getString("class_type").toUpperCase();
                            }
                        }
                        OEValues values = new OEValues();
                        values.put("name", OEUser.current(context).getName() + "'s Expense for " + OEDate.getDisplayDay(mDate));
                        values.put("user_id", OEUser.current(context).getUserId());
                        values.put("schedule_id", schedule_id);
                        values.put("beat_id", beat_id);
                        values.put("travel_type_id", travelId);
                        values.put("class_type", class_type.toLowerCase());
                        // A new master starts with zero totals. createExpenseLines adds the
                        // claimed amounts afterwards.
                        values.put("total_claim", 0);
                        values.put("total_approved", 0);
                        values.put("expense_date", mDate.substring(0, 10));
                        values.put("state", "new");
                        values.put("code", "code");
                        // expense_master_id must be set before createExpenseLines runs, because
                        // every line and the total update point at it.
                        expense_master_id = new ExpenseMasterDB(context).create(values);
                    } else {
                        expense_master_id = rows.get(0).getInt("id");
                    }
                    if (condition.equalsIgnoreCase("")) {
                        createExpenseLines(addExpenseLines);
                        return true;
                    } else {
                        ShowAlertDialog(context, "Can not raise Expense!!", condition);
                        return false;
                    }
                } else {
                    ShowAlertDialog(context, "Can not raise Expense!!", condition);
                    return false;
                }
            } else {
                // An empty list never creates a master.
                Toast.makeText(context, "No new expenses to raise. Kindly add atleast one expense to submit.", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Saves each line that has no id yet as a sale expense under expense_master_id, together with
     * its bill images. It then adds the claimed amounts to the master's total_claim. meetRow and
     * meetID must already be set.
     */
    private void createExpenseLines(List<OEDataRow> expense_list) {
        double totalClaim = 0;
        for (OEDataRow expense : expense_list) {
            // Lines that already have an id are treated as saved and are neither stored again nor
            // counted.
            if (!expense.hasField("id")) {
                try {
                    // The amount is added before the insert is attempted.
                    totalClaim = totalClaim + expense.getDouble("amount");
                    HashMap<String, Object> map = expense.getmap();
                    OEValues values = new OEValues();
                    if (map.containsKey("name")) {
                        values.put("name", map.get("name"));
                    }
                    values.put("submitted_date", OEDate.getDate());
                    values.put("master_id", expense_master_id);
                    if (map.containsKey("expense_date")) {
                        values.put("expense_date", map.get("expense_date"));
                    } else {
                        values.put("expense_date", meetRow.getLocalDate("planned_date"));
                    }
                    if (map.containsKey("company_tax_id")) {
                        values.put("company_tax_id", map.get("company_tax_id"));
                    }
                    if (map.containsKey("destJsonArray")) {
                        values.put("travel_path_locations", map.get("destJsonArray"));
                    }
                    if (map.containsKey("end_date")) {
                        values.put("end_date", map.get("end_date"));
                    }
                    if (map.containsKey("amount")) {
                        values.put("amount", map.get("amount"));
                    }
                    if (map.containsKey("salesman_id")) {
                        values.put("salesman_id", map.get("salesman_id"));
                    }
                    // The team is always the user's default team, never a value from the line.
                    values.put("team_id", OEUser.current(mContext).getDefaultTeam());
                    if (map.containsKey("expense_line_id")) {
                        values.put("expense_line_id", map.get("expense_line_id"));
                    }
                    if (map.containsKey("expense_policy_id")) {
                        values.put("expense_policy_id", map.get("expense_policy_id"));
                    }
                    if (map.containsKey("travel_type")) {
                        values.put("travel_type", map.get("travel_type"));
                    }
                    if (map.containsKey("stay_type")) {
                        values.put("stay_type", map.get("stay_type"));
                    }
                    if (map.containsKey("allowance_type")) {
                        values.put("allowance_type", map.get("allowance_type"));
                    }
                    if (map.containsKey("exp_type")) {
                        values.put("exp_type", map.get("exp_type"));
                    }
                    if (map.containsKey("state_name")) {
                        values.put("state_name", map.get("state_name"));
                    }
                    if (map.containsKey("city")) {
                        values.put("city", map.get("city"));
                    }
                    if (map.containsKey("zip")) {
                        values.put("zip", map.get("zip"));
                    }
                    if (map.containsKey("end_state_name")) {
                        values.put("end_state_name", map.get("end_state_name"));
                    }
                    if (map.containsKey("end_city")) {
                        values.put("end_city", map.get("end_city"));
                    }
                    if (map.containsKey("end_zip")) {
                        values.put("end_zip", map.get("end_zip"));
                    }
                    if (map.containsKey("lat")) {
                        values.put("lat", map.get("lat"));
                    }
                    if (map.containsKey("long")) {
                        values.put("long", map.get("long"));
                    }
                    if (map.containsKey("area")) {
                        values.put("area", map.get("area"));
                    }
                    if (map.containsKey("zone")) {
                        values.put("zone", map.get("zone"));
                    }
                    if (map.containsKey("end_lat")) {
                        values.put("end_lat", map.get("end_lat"));
                    }
                    if (map.containsKey("end_long")) {
                        values.put("end_long", map.get("end_long"));
                    }
                    if (map.containsKey("end_area")) {
                        values.put("end_area", map.get("end_area"));
                    }
                    if (map.containsKey("end_zone")) {
                        values.put("end_zone", map.get("end_zone"));
                    }
                    // Every new line starts as "new", with both approval levels pending.
                    values.put("state", "new");
                    values.put("app1_state", "pending");
                    values.put("app2_state", "pending");
                    if (map.containsKey("note")) {
                        values.put("note", map.get("note"));
                    }
                    if (map.containsKey("distance")) {
                        values.put("distance", map.get("distance"));
                    }
                    if (map.containsKey("app1_id")) {
                        values.put("app1_id", map.get("app1_id"));
                    }
                    if (map.containsKey("app2_id")) {
                        values.put("app2_id", map.get("app2_id"));
                    }
                    if (map.containsKey("inv_tax_id")) {
                        values.put("inv_tax_id", map.get("inv_tax_id"));
                    }
                    if (map.containsKey("has_gst")) {
                        values.put("has_gst", map.get("has_gst"));
                    }
                    if (map.containsKey("inv_no")) {
                        values.put("inv_no", map.get("inv_no"));
                    }
                    if (map.containsKey("inv_date")) {
                        values.put("inv_date", map.get("inv_date"));
                    }
                    // A company share is stored inside config_json, and the line is always marked
                    // reimbursible.
                    if (map.containsKey("companyShare")) {
                        JSONObject mobConfig = new JSONObject();
                        mobConfig.put("reimbursible", true);
                        mobConfig.put("companyShare", map.get("companyShare"));
                        values.put("config_json", mobConfig);
                    }
                    // Links the expense to this meet as its resource.
                    values.put("resource_id", meetID);
                    values.put("resource_type", "Meet");
                    values.put("resource_name", meetRow.getString("name"));
                    List<OEDataRow> images = new ArrayList<>();
                    if (expense.hasField("image_paths")) {
                        Iterator iterator = ((ArrayList) expense.get("image_paths")).iterator();
                        while (iterator.hasNext()) {
                            images.add((OEDataRow) iterator.next());
                        }
                    }

                    // bill_uploaded is true when the line carries any image, even if every image
                    // already has an id.
                    if (images.size() > 0) {
                        values.put("bill_uploaded", true);
                    } else {
                        values.put("bill_uploaded", false);
                    }
                    long expense_id = new SaleExpenseDB(mContext).create(values);
                    if (images.size() > 0) {
                        for (int i = 0; i < images.size(); i++) {
                            OEDataRow image = images.get(i);
                            // Only images without an id are written to the gallery. The index i
                            // keeps the names distinct for images saved within the same date
                            // value.
                            if (!image.hasField("id")) {
                                OEValues image_values = new OEValues();
                                image_values.put("name", "Expense_image_" + OEDate.getDate() + "_" + i);
                                image_values.put("local_path", image.getString("local_path"));
                                image_values.put("expense_id", expense_id);
                                new ExpenseGalleryDB(mContext).create(image_values);
                            }

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        OEValues values = new OEValues();
        try {
            // The master id is passed through its decimal string into an int for select.
            OEDataRow master_row = new ExpenseMasterDB(mContext).select(Integer.parseInt("" + expense_master_id));
            if (master_row.hasField("total_claim")) {
                // The total accumulates: the new amounts are added to whatever total_claim the
                // master already holds.
                totalClaim = totalClaim + master_row.getDouble("total_claim");
                values.put("total_claim", totalClaim);
            } else {
                values.put("total_claim", totalClaim);
            }
            new ExpenseMasterDB(mContext).update(values, expense_master_id);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes the field read-only. With the key listener removed, no keyboard input reaches it, and
     * the transparent background drops the edit look.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }
}
