package com.renroza.salesdiary.lead;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First stage of the lead form: entry fields, verified-source locking and mandatory/format
 * validation. It implements LocationPicker.LocationPickerListener so a picked location can fill
 * latVal and longVal.
 */
public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {

    TextView gstVerify, panVerify, otpTextView;
    EditText name, gst, tan, pan, email, mobile, potential, ref,idProofNumber,idProof2Number,idProof3Number;
    /**
     * Static fields are shared by all instances of this fragment and keep their values while the
     * process lives. A new form starts with whatever the previous one left here unless they are
     * reset.
     */
    static List<OEDataRow> verticalMappingList = new ArrayList<>();
    LinearLayout verticalMapsLayout;
    static String selectedEntity = "";
    static boolean mobileOTPVerified = true;

    /**
     * These start as true, so GST and PAN do not block before any verification has run.
     */
    static boolean gstVerified = true, panVerified = true;
    static String otpVerify = "", gstVerifyHolder = "", panVerifyHolder = "";
    static OEDataRow existingRetailerRow = new OEDataRow();

    private JSONObject gstConfig = new JSONObject();
    private JSONObject panConfig = new JSONObject();

    int mandatoryNotFilledCount = 0;
    /**
     * 0 means no location picked yet; the validation relies on this.
     */
    double latVal = 0, longVal = 0;
    boolean verifedSource = false;

    JSONArray configObj = null;
    boolean editFlow = false;
    private String lead_image_path = "";
    int selectedEntityID = 0;
    int selectedProgType = 0;
    int selectedParentID = 0;
    String selectedClass = "";

    /**
     * Locks the name, mobile, GST and PAN fields and marks them verified when the outlet's source
     * is listed in the app config. This method only sets verifedSource and never clears it, so
     * once true it stays true for later calls.
     */
    private void updateVerfiedFields(OEDataRow outletRow) throws Exception {
        if (outletRow.hasField("source")) {
            String source = outletRow.getString("source");
            // Reads the first application row. If there is none, get(0) throws, and the exception
            // goes to the caller.
            OEDataRow appRow = new ApplicationDB(mContext).select().get(0);
            if (appRow.hasField("config_json")) {
                JSONObject configObj = appRow.getJSON("config_json");
                if (configObj.has("verified_lead_source")) {
                    String verified_lead_source = configObj.getString("verified_lead_source");
                    // verified_lead_source is a comma-separated list. Each entry is trimmed and
                    // compared without case, so "a, B" matches source "b". An empty entry such as
                    // the middle of "a,,b" matches an empty source.
                    String[] verified_sources = verified_lead_source.split(",");
                    if (verified_sources.length > 0) {
                        for (int sourceIndex = 0; sourceIndex < verified_sources.length; sourceIndex++) {
                            if (source.equalsIgnoreCase(verified_sources[sourceIndex].trim())) {
                                verifedSource = true;
                                break;
                            }
                        }
                    }
                }
            }

        }
        if (verifedSource) {
            JSONObject valuesObj = new JSONObject();
            JSONObject entityValuStage2s = new JSONObject();
            if (existingRetailerRow.hasField("param_json")) {
                try {
                    entityValuStage2s = new JSONObject(outletRow.getString("param_json"));
                    if (entityValuStage2s.has("entity_vals")) {
                        valuesObj = entityValuStage2s.getJSONObject("entity_vals");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only a non-empty value is treated as already verified; an empty name stays editable.
            if (outletRow.hasField("name") && !outletRow.getString("name").equalsIgnoreCase("")) {
                disableEditText(name);
            }
            // A non-empty mobile from a verified source counts as OTP-verified, so no new OTP is
            // asked for. otpVerify is set to "update".
            if (outletRow.hasField("mobile") && !outletRow.getString("mobile").equalsIgnoreCase("")) {
                disableEditText(mobile);
                otpTextView.setText("OTP Verified");
                otpTextView.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                mobileOTPVerified = true;
                otpVerify = "update";
            }
            if (valuesObj != null) {
                // GST and PAN are locked one by one, each only when its entry_vals value is
                // non-empty.
                if (valuesObj.has("gst_id") && !valuesObj.getString("gst_id").equalsIgnoreCase("")) {
                    disableEditText(gst);
                    gstVerified = true;
                    gstVerify.setText("Verified");
                    gstVerifyHolder = "update";
                    gstVerify.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                }
                if (valuesObj.has("pan") && !valuesObj.getString("pan").equalsIgnoreCase("")) {
                    disableEditText(pan);
                    panVerified = true;
                    panVerify.setText("Verified");
                    panVerifyHolder = "update";
                    panVerify.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                }
            }
        }
    }

    /**
     * Returns "" when the form may be saved, otherwise one message for the user. Entity and
     * location are checked first. Then a format pass over configObj checks only fields that have
     * text. Then a mandatory pass over fieldList runs.
     */
    private String mandatoryChecks(List<String> fieldList) {
        String msg = "";
        // Reset on each call so the count reflects only this validation run.
        mandatoryNotFilledCount = 0;

        if (selectedEntityID == 0) {
            return "Please Select Entity type";
        }
        // A latitude or longitude of exactly 0 counts as unset, so a point on the equator or the
        // prime meridian is rejected.
        if (latVal == 0 || longVal == 0) {
            return "Please Set location";
        }

        // The order of entries in configObj decides which invalid field is reported first, because
        // the first failure returns. Any exception on an entry is caught and only that entry is
        // skipped. For example, mobile, target and gst_id read "regex" with getString, so an entry
        // without it is skipped.
        for (int i = 0; i <configObj.length(); i++) {
            try {
                JSONObject fieldObj = configObj.getJSONObject(i);
                if (fieldObj.getString("field").equalsIgnoreCase("name")) {
                    if (!name.getText().toString().trim().equalsIgnoreCase("")) {
                        String regex = "";
                        if (fieldObj.has("regex")) {
                            regex = fieldObj.getString("regex");
                        }
                        if (!regex.equalsIgnoreCase("")) {
                            // Emptiness is tested on the trimmed name, but the regex runs on the
                            // raw text. A name with leading or trailing spaces must therefore fit
                            // the regex as typed.
                            if (!name.getText().toString().matches(regex)) {
                                return "Enter a valid " + fieldObj.getString("label") + ".";
                            }
                        }
                    }

                } else if (fieldObj.getString("field").equalsIgnoreCase("mobile")) {
                    if (!mobile.getText().toString().equalsIgnoreCase("")) {
                        // getString throws when the entry has no "regex". The outer catch then
                        // skips the mobile format check.
                        String regex = fieldObj.getString("regex");
                        if (!regex.equalsIgnoreCase("")) {
                            if (!mobile.getText().toString().matches(regex)) {
                                return "Enter a valid " + fieldObj.getString("label") + ".";
                            }
                        }
                    }

                } else if (fieldObj.getString("field").equalsIgnoreCase("target")) {

                    if (!potential.getText().toString().equalsIgnoreCase("")) {
                        String regex = fieldObj.getString("regex");
                        if (!regex.equalsIgnoreCase("")) {
                            if (!potential.getText().toString().matches(regex)) {
                                return "Enter a valid " + fieldObj.getString("label") + ".";
                            }
                        }
                    }

                } else if (fieldObj.getString("field").equalsIgnoreCase("gst_id")) {
                    if (!gst.getText().toString().equalsIgnoreCase("")) {
                        String regex = fieldObj.getString("regex");
                        if (!regex.equalsIgnoreCase("")) {
                            if (!gst.getText().toString().matches(regex)) {
                                msg = "Enter a valid " + fieldObj.getString("label") + ".";
                            }
                        }
                    }

                    // An invalid GST is accepted when a valid PAN is given instead
                    if (!msg.equalsIgnoreCase("") && fieldObj.has("alt_mandatory") &&
                            fieldObj.getString("alt_mandatory").equalsIgnoreCase("pan") && !pan.getText().toString().equalsIgnoreCase("")) {
                        String regex = "";
                        if (panConfig.has("regex")) {
                            regex = panConfig.getString("regex");
                        }
                        if (!regex.equalsIgnoreCase("")) {
                            if (!pan.getText().toString().matches(regex)) {
                                return "Enter a valid  GST or PAN number.";
                            }
                        }
                    }

                    // The GST message is returned after the alternate PAN check has run.
                    if (!msg.equalsIgnoreCase(""))
                        return msg;
                } else if (fieldObj.getString("field").equalsIgnoreCase("pan")) {
                    if (!pan.getText().toString().equalsIgnoreCase("")) {
                        String regex = "";
                        if (fieldObj.has("regex")) {
                            regex = fieldObj.getString("regex");
                        }
                        if (!regex.equalsIgnoreCase("")) {
                            if (!pan.getText().toString().matches(regex)) {
                                msg = "Enter a valid " + fieldObj.getString("label") + ".";
                            }
                        }
                    }
                    if (!msg.equalsIgnoreCase("") && fieldObj.has("alt_mandatory") &&
                            fieldObj.getString("alt_mandatory").equalsIgnoreCase("pan") && !pan.getText().toString().equalsIgnoreCase("")) {
                        String regex = "";
                        if (gstConfig.has("regex")) {
                            regex = gstConfig.getString("regex");
                        }
                        if (!regex.equalsIgnoreCase("")) {
                            if (!pan.getText().toString().matches(regex)) {
                                return "Enter a valid  GST or PAN number.";
                            }
                        }
                    }

                    if (!msg.equalsIgnoreCase(""))
                        return msg;
                } else if (fieldObj.getString("field").equalsIgnoreCase("email")) {
                    if (!email.getText().toString().equalsIgnoreCase("")){
                        // Email is checked with the platform email pattern, not a regex from the
                        // config.
                        if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                            return "Please enter a valid E-Mail ID";
                        }
                    }
                }else if (fieldObj.getString("field").equalsIgnoreCase("license")) {
                    if (!idProofNumber.getText().toString().equalsIgnoreCase("")) {
                        String regex = "";
                        if (fieldObj.has("regex")) {
                            regex = fieldObj.getString("regex");
                        }
                        if (!regex.equalsIgnoreCase("")) {
                            if (!idProofNumber.getText().toString().matches(regex)) {
                                return "Enter a valid " + fieldObj.getString("label") + ".";
                            }
                        }
                    }

                }else if (fieldObj.getString("field").equalsIgnoreCase("license2")) {
                    if (!idProof2Number.getText().toString().equalsIgnoreCase("")) {
                        String regex = "";
                        if (fieldObj.has("regex")) {
                            regex = fieldObj.getString("regex");
                        }
                        if (!regex.equalsIgnoreCase("")) {
                            if (!idProof2Number.getText().toString().matches(regex)) {
                                return "Enter a valid " + fieldObj.getString("label") + ".";
                            }
                        }
                    }
                }else if (fieldObj.getString("field").equalsIgnoreCase("license3")) {
                    if (!idProof3Number.getText().toString().equalsIgnoreCase("")) {
                        String regex = "";
                        if (fieldObj.has("regex")) {
                            regex = fieldObj.getString("regex");
                        }
                        if (!regex.equalsIgnoreCase("")) {
                            if (!idProof3Number.getText().toString().matches(regex)) {
                                return "Enter a valid " + fieldObj.getString("label") + ".";
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Unlike the format pass, this loop does not return early. Every missing field adds to
        // mandatoryNotFilledCount and overwrites msg. Three missing fields give a count of 3 and
        // the message of the last one.
        for (String field : fieldList) {
            if (field.equalsIgnoreCase("name")) {
                if (name.getText().toString().trim().equalsIgnoreCase("")) {
                    msg = "Please fill Name";
                    mandatoryNotFilledCount++;
                }

            } else if (field.equalsIgnoreCase("mobile")) {
                if (mobile.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill Mobile Number";
                } else {
                    // A filled mandatory mobile is matched again against its config regex. A
                    // mismatch adds to the count, so one field can count once here.
                    for (int i = 0; i <configObj.length(); i++) {
                        try {
                            JSONObject fieldObj = configObj.getJSONObject(i);
                            if (fieldObj.getString("field").equalsIgnoreCase(field)) {
                                String regex = fieldObj.getString("regex");

                                if (!mobile.getText().toString().matches(regex)) {
                                    msg = "Enter a valid " + fieldObj.getString("label") + ".";
                                    mandatoryNotFilledCount++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            } else if (field.equalsIgnoreCase("gst_id")) {
                if (gst.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill GST ID";
                } else {
                    for (int i = 0; i <configObj.length(); i++) {
                        try {
                            JSONObject fieldObj = configObj.getJSONObject(i);
                            if (fieldObj.getString("field").equalsIgnoreCase(field)) {
                                String regex = fieldObj.getString("regex");

                                if (!gst.getText().toString().matches(regex)) {
                                    msg = "Enter a valid " + fieldObj.getString("label") + ".";
                                    mandatoryNotFilledCount++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (field.equalsIgnoreCase("class_type")) {
                // selectedClass uses "" for no selection, while the program type and parent ID use
                // 0.
                if (selectedClass.equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please select a Class";
                }

            } else if (field.equalsIgnoreCase("program_type")) {
                if (selectedProgType == 0) {
                    mandatoryNotFilledCount++;
                    msg = "Please select a Program Type";
                }

            } else if (field.equalsIgnoreCase("parent_id")) {
                if (selectedParentID == 0) {
                    mandatoryNotFilledCount++;
                    msg = "Please select a Parent Outlet";
                }

            } else if (field.equalsIgnoreCase("target")) {
                if (potential.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill Potential";
                }

            } else if (field.equalsIgnoreCase("ref")) {
                if (ref.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill Referrer";
                }

            } else if (field.equalsIgnoreCase("tan")) {
                if (tan.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill TAN number";
                }

            } else if (field.equalsIgnoreCase("pan")) {
                if (pan.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill PAN Number";
                } else {
                    for (int i = 0; i <configObj.length(); i++) {
                        try {
                            JSONObject fieldObj = configObj.getJSONObject(i);
                            if (fieldObj.getString("field").equalsIgnoreCase(field)) {
                                String regex = fieldObj.getString("regex");
                                if (!pan.getText().toString().matches(regex)) {
                                    msg = "Enter a valid " + fieldObj.getString("label") + ".";
                                    mandatoryNotFilledCount++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else if (field.equalsIgnoreCase("email")) {
                if (email.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill E-mail";
                } else {
                    if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                        mandatoryNotFilledCount++;
                        msg = "Please enter a valid E-Mail ID";
                    }
                }

            } else if (field.equalsIgnoreCase("address")) {
                if ((latVal == 0 || longVal == 0)) {
                    mandatoryNotFilledCount++;
                    msg = "Please select a valid location";
                }
            } else if (field.equalsIgnoreCase("entityImage")) {
                // An empty lead_image_path means no image has been chosen.
                if (lead_image_path.equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please select a Image";
                }
            } else if (field.equalsIgnoreCase("licence")) {
                if (idProofNumber.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill valid ID proof";
                } else {
                    for (int i = 0; i <configObj.length(); i++) {
                        try {
                            JSONObject fieldObj = configObj.getJSONObject(i);
                            // Licence entries are re-checked only when their config carries a
                            // regex; without one, any non-empty value passes.
                            if (fieldObj.getString("field").equalsIgnoreCase(field) && fieldObj.has("regex")) {
                                String regex = fieldObj.getString("regex");
                                if (!idProofNumber.getText().toString().matches(regex)) {
                                    msg = "Enter a valid " + fieldObj.getString("label") + ".";
                                    mandatoryNotFilledCount++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else if (field.equalsIgnoreCase("licence2")) {
                if (idProof2Number.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill valid ID proof";
                } else {
                    for (int i = 0; i <configObj.length(); i++) {
                        try {
                            JSONObject fieldObj = configObj.getJSONObject(i);
                            if (fieldObj.getString("field").equalsIgnoreCase(field) && fieldObj.has("regex")) {
                                String regex = fieldObj.getString("regex");
                                if (!idProof2Number.getText().toString().matches(regex)) {
                                    msg = "Enter a valid " + fieldObj.getString("label") + ".";
                                    mandatoryNotFilledCount++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (field.equalsIgnoreCase("licence3")) {
                if (idProof3Number.getText().toString().equalsIgnoreCase("")) {
                    mandatoryNotFilledCount++;
                    msg = "Please fill valid ID proof";
                } else {
                    for (int i = 0; i <configObj.length(); i++) {
                        try {
                            JSONObject fieldObj = configObj.getJSONObject(i);
                            if (fieldObj.getString("field").equalsIgnoreCase(field) && fieldObj.has("regex")) {
                                String regex = fieldObj.getString("regex");
                                if (!idProof3Number.getText().toString().matches(regex)) {
                                    msg = "Enter a valid " + fieldObj.getString("label") + ".";
                                    mandatoryNotFilledCount++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }else if (field.equalsIgnoreCase("verticalMapping")) {
                // A new lead needs at least one entry in verticalMappingList. Otherwise the check
                // falls back to the rows shown in verticalMapsLayout, so in the edit flow only the
                // layout is counted.
                if (!editFlow && verticalMappingList.size() == 0) {
                    mandatoryNotFilledCount++;
                    msg = "Vertical mapping missing.";
                } else if (verticalMapsLayout.getChildCount() == 0) {
                    mandatoryNotFilledCount++;
                    msg = "Vertical mapping missing.";
                }
            }
        }
        // In strict mode every failing mandatory field blocks saving, and the message shown is the
        // last one set in the loop above. Otherwise only a vertical-mapping message, an empty
        // name, or a retailer with no vertical rows under business groups blocks the save. All
        // other gaps are allowed through.
        if (ModulesConfig.IsInstalled("feature_strict_lead_create", mContext))
            return msg;
        else {
            // msg holds only the last failing field's message. This blocks only when vertical
            // mapping was the last field in fieldList order that failed.
            if(msg.equalsIgnoreCase("Vertical mapping missing."))
                return msg;
            // The name is checked trimmed, so a name of only spaces counts as empty.
            if (name.getText().toString().trim().equalsIgnoreCase("")) {
                return "Please fill Name";
            } else if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
                // With business groups, a retailer needs at least one vertical row on screen even
                // when strict mode is off.
                if(selectedEntity.equalsIgnoreCase("retailer") && verticalMapsLayout.getChildCount() == 0){
                    return "Please Add Verticals";
                }
            }

        }
        return "";
    }

}
