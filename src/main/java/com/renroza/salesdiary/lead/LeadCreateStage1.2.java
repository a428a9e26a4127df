package com.renroza.salesdiary.lead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.leads.CrmStageDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * These static fields hold form state across screens and fragment instances. updateLead reads
 * them, then resets them so the next lead does not inherit them.
 */
public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {
    private static Bitmap lead_file_path, proof_file_path, proof_file_path2, proof_file_path3;
    private static String proofType, proofType2, proofType3;
    private static Bitmap gst_file_path, pan_file_path;

    static List<OEDataRow> verticalMappingList = new ArrayList<>();
    static String selectedEntity = "";
    static JSONObject gstDetails = new JSONObject();
    static OEDataRow existingRetailerRow =new OEDataRow();

    static boolean  mobileOTPVerified =true,gstVerified=true,panVerified=true;
    static String otpVerify="",gstVerifyHolder="",panVerifyHolder="";

    /**
     * Appends one entry to the lead's activity_json and writes only that field. A null lead does
     * nothing, and any failure is only printed.
     */
    private static void createActivity(Context context, OEDataRow lead, String remarks, String content) {
        try {
            if (lead != null) {
                JSONArray activityList = new JSONArray();
                if (lead.hasField("activity_json")) {
                    activityList = lead.getJSONArray("activity_json");
                }
                OEValues values = new OEValues();
                Date date = new Date();
                // Local time with no zone suffix, e.g. "2024-01-05T14:03:09.120".
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                String dateString = dateFormat.format(date);
                // The stage name comes from the lead row as passed in. A lead without stage_id
                // logs an empty name.
                String stageName = lead.hasField("stage_id") ? new CrmStageDB(context).select(lead.getM2ORecord("stage_id").getID()).getString("name") : "";

                // Short keys: s = stage, r = remarks, c = content, t = timestamp.
                JSONObject activity = new JSONObject();
                activity.put("s", stageName);
                activity.put("r", remarks);
                activity.put("c", content);
                activity.put("t", dateString);
                activityList.put(activity);
                values.put("activity_json", activityList);
                LeadsDB leadsDB = new LeadsDB(context);
                leadsDB.update(values, lead.getInt("id"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void updateLead(final Context context, Bundle args, final int lead_id) {
        try {
            OEValues values = new OEValues();
            // The name is trimmed before and after convertPascal, so spacing added by the
            // conversion does not reach the stored name.
            if (args.containsKey("name"))
                values.put("name", convertPascal(args.getString("name").trim()).trim());
            if (args.containsKey("description"))
                values.put("description", args.getString("description"));
            if (args.containsKey("ref"))
                values.put("contact_name", args.getString("ref"));
            if (args.containsKey("mobile"))
                values.put("mobile", args.getString("mobile"));
            if (args.containsKey("phone"))
                values.put("phone", args.getString("phone"));
            if (args.containsKey("email"))
                values.put("email_from", args.getString("email"));
            if (args.containsKey("street"))
                values.put("street", args.getString("street"));
            if (args.containsKey("street2"))
                values.put("street2", args.getString("street2"));
            // A missing area_id or zone_id flags the record as offline.
            if (args.containsKey("area_id"))
                values.put("area_id", args.getInt("area_id"));
            else
                values.put("offline", true);
            if (args.containsKey("zone_id"))
                values.put("zone_id", args.getInt("zone_id"));
            else
                values.put("offline", true);
            if (args.containsKey("state_id"))
                values.put("state_id", args.getInt("state_id"));
            if (args.containsKey("zip"))
                values.put("zip", args.getString("zip"));
            // An empty priority is skipped. Otherwise hot = 1, warm = 2, cold = 3, and any other
            // text stores 0.
            if (args.containsKey("priority") && !args.getString("priority").equalsIgnoreCase(""))
                values.put("priority", args.getString("priority").equalsIgnoreCase("hot") ? 1 : args.getString("priority").equalsIgnoreCase("warm") ? 2 : args.getString("priority").equalsIgnoreCase("cold") ? 3 : 0);
            if (args.containsKey("license"))
                values.put("license", args.getString("license"));

            if (args.containsKey("partner_type_id"))
                values.put("partner_type_id", args.getInt("partner_type_id"));

            if (args.containsKey("partner_latitude"))
                values.put("lat", args.getDouble("partner_latitude"));

            if (args.containsKey("target"))
                values.put("planned_revenue", args.getString("target"));

            if (args.containsKey("partner_longitude"))
                values.put("lng", args.getDouble("partner_longitude"));

            if (args.containsKey("image_local_path"))
                values.put("image_local_path", args.getString("image_local_path"));

            values.put("user_id", OEUser.current(context).getUserId().intValue());

            JSONObject entity_vals = new JSONObject();
            // Existing entity_vals are copied as strings. Keys set below replace copied values of
            // the same name.
            if (args.containsKey("param_json")) {
                JSONObject params = new JSONObject(args.getString("param_json"));
                if (params.has("entity_vals")) {
                    JSONObject jsonObject = params.getJSONObject("entity_vals");
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        entity_vals.put(key, jsonObject.getString(key));
                    }
                }
            }

            // Each verification flag is sent only once its holder string is non-empty, so
            // untouched checks add no key.
            if (!otpVerify.equalsIgnoreCase("")) {
                entity_vals.put("otp_verified", mobileOTPVerified);
            }

            if (!gstVerifyHolder.equalsIgnoreCase("")) {
                entity_vals.put("gst_verified", gstVerified);
            }

            if (!panVerifyHolder.equalsIgnoreCase("")) {
                entity_vals.put("pan_verified", panVerified);
            }

            if (args.containsKey("program_type"))
                entity_vals.put("program_type", args.getInt("program_type"));

            if (args.containsKey("gst_id"))
                entity_vals.put("gst_id", args.getString("gst_id"));

            if (args.containsKey("tan"))
                entity_vals.put("tan", args.getString("tan"));

            if (args.containsKey("parent_outlet"))
                entity_vals.put("parent_outlet", args.getInt("parent_outlet"));

            if (args.containsKey("upi_id"))
                entity_vals.put("upi_id", args.getString("upi_id"));

            if (args.containsKey("class_type"))
                entity_vals.put("class_type", args.getString("class_type"));

            if (args.containsKey("credit_limit"))
                entity_vals.put("credit_limit", args.getString("credit_limit"));

            if (args.containsKey("cl_days"))
                entity_vals.put("cl_days", args.getString("cl_days"));

            if (args.containsKey("payment_mode"))
                entity_vals.put("payment_mode", args.getString("payment_mode"));

            if (args.containsKey("pan"))
                entity_vals.put("pan", args.getString("pan"));

            if (args.containsKey("territory_id"))
                entity_vals.put("territory_id", args.getInt("territory_id"));

            if (args.containsKey("license"))
                entity_vals.put("license", args.getString("license"));

            if (args.containsKey("license2"))
                entity_vals.put("license2", args.getString("license2"));

            if (args.containsKey("license3"))
                entity_vals.put("license3", args.getString("license3"));

            if (args.containsKey("beat_plan_id"))
                entity_vals.put("beat_plan_id", args.getInt("beat_plan_id"));

            //-----------------------Profile Probability-------------------------//
            int totalMandatoryCount = 0, filledMandatoryCount = 0;
            // Counts default to 0 when absent, which makes the probability below 0.
            if (args.containsKey("total_mandatory_items")) {
                totalMandatoryCount = args.getInt("total_mandatory_items");
                entity_vals.put("total_mandatory_items", totalMandatoryCount);
            }
            if (args.containsKey("mandatory_filled")) {
                filledMandatoryCount = args.getInt("mandatory_filled");
                entity_vals.put("mandatory_filled", filledMandatoryCount);
            }
            LeadsDB leadsDB = new LeadsDB(context);
            OEDataRow lead = leadsDB.select(lead_id);
            // The percentage is worked out in int arithmetic, so it is truncated before widening
            // to double. For example, 2 filled of 3 gives 200 / 3 = 66, stored as 66.0. A total of
            // 0 gives 0 rather than dividing by zero.
            double probality = totalMandatoryCount > 0 ? (filledMandatoryCount * 100 / totalMandatoryCount) : 0;
            // The lead is read and the activity written before the main update. This means the
            // logged stage is the one stored before this edit.
            createActivity(
                    context, lead, "Lead Update", "Completed - " + MathHelper.roundConfig("" + probality) + "%");
            //-----------------------------End---------------------------------//

            if (args.containsKey("param_json")) {
                // param_json is rebuilt from scratch. Only "params" and the merged entity_vals
                // carry over, and "verticals" is added further down.
                JSONObject params_new_json = new JSONObject();
                JSONObject params_json = new JSONObject(args.getString("param_json"));
                if (params_json.has("params")) {
                    params_new_json.put("params", params_json.getJSONArray("params"));
                }
                params_new_json.put("entity_vals", entity_vals);
                values.put("param_json", params_new_json);
            } else {
                JSONObject params_new_json = new JSONObject();
                params_new_json.put("entity_vals", entity_vals);
                values.put("param_json", params_new_json);
            }


            // When vertical mappings exist, planned_revenue is their summed potential and replaces
            // the target set earlier. Rows without potential add nothing.
            double total_bag_potential = 0.0;
            // Planned revenue is the sum of the vertical-wise potentials
            if (verticalMappingList.size() > 0) {
                for (OEDataRow row : verticalMappingList) {
                    if (row.hasField("potential")) {
                        total_bag_potential = total_bag_potential + row.getDouble("potential");
                    }
                }
                values.put("planned_revenue", total_bag_potential);
            } else if (args.containsKey("target")) {
                values.put("planned_revenue", args.getString("target"));
            }
            // Vertical mappings go into param_json, else those of the existing retailer are kept
            if (verticalMappingList.size() > 0) {
                // Rows with supplier_id of 0 or less are left out. If every row is left out, no
                // "verticals" key is written, and the existing retailer's verticals are not used
                // either.
                JSONArray verticalMapping_ja = new JSONArray();
                for (OEDataRow row : verticalMappingList) {
                    JSONObject rec = new JSONObject();

                    if (row.getInt("supplier_id") > 0) {
                        rec.put("supplier_id", row.getInt("supplier_id"));
                        rec.put("bg_id", row.getInt("vertical_id"));
                        if (row.hasField("potential")) {
                            JSONObject configObj = new JSONObject();
                            configObj.put("potential", row.getString("potential"));
                            rec.put("config_json", configObj);
                        }
                        if (row.hasField("salesman_id")) {
                            rec.put("salesman_id", row.getInt("salesman_id"));
                        } else {
                            // A mapping without its own salesman is assigned to the current user.
                            rec.put("salesman_id", OEUser.current(context).getUserId());
                        }
                        verticalMapping_ja.put(rec);
                    }
                }
                if (verticalMapping_ja.length() > 0) {
                    if (values.contains("param_json")) {
                        JSONObject params_json_new = new JSONObject(values.getString("param_json"));
                        params_json_new.put("verticals", verticalMapping_ja);
                        values.put("param_json", params_json_new);
                    } else {
                        JSONObject params_json_new = new JSONObject();
                        params_json_new.put("verticals", verticalMapping_ja);
                        values.put("param_json", params_json_new);
                    }
                }
            } else if (existingRetailerRow.hasField("param_json")) {
                // The retailer's verticals are copied only when no new mappings were chosen. Parse
                // errors here are caught on their own, so the lead update still goes ahead.
                try {
                    JSONObject param_json = new JSONObject(existingRetailerRow.getString("param_json"));
                    if (param_json.has("verticals")) {
                        if (values.contains("param_json")) {
                            JSONObject params_json_new = new JSONObject(values.getString("param_json"));
                            params_json_new.put("verticals", new JSONArray((param_json.getString("verticals"))));
                            values.put("param_json", params_json_new);
                        } else {
                            JSONObject params_json_new = new JSONObject();
                            params_json_new.put("verticals", new JSONArray((param_json.getString("verticals"))));
                            values.put("param_json", params_json_new);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // This stores the same truncated percentage that was logged in the activity above.
            values.put("probability", probality);
            LeadsDB db = new LeadsDB(context);
            db.update(values, (long) lead_id);
            // Shared form state is cleared once the row is saved, before the images upload. The
            // bitmaps and proof types are still needed by the uploads and are cleared only after
            // them.
            verticalMappingList = new ArrayList<>();
            gstDetails=new JSONObject();
            selectedEntity="";
            mobileOTPVerified=true;gstVerified=true;otpVerify="";gstVerifyHolder="";
            if (proof_file_path != null) {
                String image_encoded_string = getEncoded64ImageStringFromBitmap(proof_file_path);
                // Each proof image is uploaded under the field name matching its license entry:
                // license, license2 or license3.
                uploadLeadsGallery(context, args, image_encoded_string, proofType, lead_id, "license");
            }
            if (proof_file_path2 != null) {
                String image_encoded_string = getEncoded64ImageStringFromBitmap(proof_file_path2);
                uploadLeadsGallery(context, args, image_encoded_string, proofType2, lead_id, "license2");
            }
            if (proof_file_path3 != null) {
                String image_encoded_string = getEncoded64ImageStringFromBitmap(proof_file_path3);
                uploadLeadsGallery(context, args, image_encoded_string, proofType3, lead_id, "license3");
            }

            if(gst_file_path != null){
                String image_encoded_string = getEncoded64ImageStringFromBitmap(gst_file_path);
                uploadLeadsGallery(context,args, image_encoded_string,"GST Image",lead_id,"gst");
            }

            if(pan_file_path != null){
                String image_encoded_string = getEncoded64ImageStringFromBitmap(pan_file_path);
                uploadLeadsGallery(context,args, image_encoded_string,"PAN Image",lead_id,"pan");
            }

            // The background step pushes pending lead changes. When it finishes, the UI step
            // clears the whole back stack and opens the details screen for this lead.
            BaseFragment.PerformAsyncTask(context, "Syncing " + LabelConfigModel.Leads, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    LeadsDB.performUpload(context);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The list and retailer row are cleared again here, in case they were filled
                    // after the reset above while the sync was running.
                    verticalMappingList = new ArrayList<>();
                    existingRetailerRow =new OEDataRow();
                    // 1 = POP_BACK_STACK_INCLUSIVE
                    new AppScope(context).main().getSupportFragmentManager().popBackStackImmediate(null, 1);
                    Bundle args = new Bundle();
                    args.putInt("id", lead_id);
                    // The new screen is given only the lead id. Its contents are loaded from that
                    // id.
                    new AppScope(context).main().startChildFragment(new LeadDetails(), args, true);
                    return null;
                }
            });
            // The task only reads lead_id and context, so the bitmaps can be released right after
            // it is scheduled.
            lead_file_path = null;
            proof_file_path = null;
            proofType = "";
            proof_file_path2 = null;
            proofType2 = "";
            proof_file_path3 = null;
            proofType3= "";
            gst_file_path=null;
            pan_file_path=null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
