package com.renroza.salesdiary.lead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.leads.CrmStageDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.meets.MeetAttendeesDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the first stage of lead creation. The static fields carry form state between
 * instances and into the static createLead(), so they must be reset before a new lead starts and
 * after one is saved.
 */
public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {
    static List<OEDataRow> verticalMappingList = new ArrayList<>();
    static String lead_type = "";
    static String selectedEntity = "";
    static JSONObject gstDetails = new JSONObject();
    static JSONObject panDetails = new JSONObject();
    static boolean mobileOTPVerified = true;
    static boolean gstVerified = true;
    static boolean panVerified = true;
    static boolean updatedViaGST = false;
    static String otpVerify = "";
    static String gstVerifyHolder = "";
    static String panVerifyHolder = "";
    static OEDataRow existingRetailerRow = new OEDataRow();
    String config;
    EditText name, description, phone, mobile, email, ref, addressLine, state, zone, area, areaZone, pinCode, potential, creditLimit, creditDays;
    TextView title, potentialLabel, leadType, nameLabel, mobileLabel, phoneLabel, emailLabel, refLabel, addressLabel ,paymentLabel;
    Button mapVertical;
    TextView proofImageLabel,idProof2Label,idProof3Label,influencerImageLabel, influencerTypeHeading, beatHeading, classTypeLabel, priorityTypeLabel, programTypeLabel, gstLabel, panLabel, upiLabel, tanLabel, parentOutletLabel, gstImageText;
    EditText gst, pan, upi, tan;
    EditText idProofNumber, idProof2Number, idProof3Number;
    LinearLayout tanLayout,tanMandatoryLayout, influencerTypeLayout, leadTypeLayout, priorityTypeLayout, beatSelectLayout, classLayout, classMandatoryLayout, beatMandatoryLayout, creditDetailsLayout, territorySelectLayout, programMandatoryLayout, programTypeLayout, parentOutletMandatoryLayout, parentOutletLayout, idProofSelectionLayout,idProof2SelectionLayout,idProof3SelectionLayout, idProofMandatoryLayout, idProof2MandatoryLayout, idProof3MandatoryLayout, gstMandatoryLayout, gstLayout, panMandatoryLayout, panLayout, upiLayout, upiMandatoryLayout, priorityMandatoryLayout, potentialLayout, potentialMandatoryLayout,proofImageMandatoryLayout ,proof2ImageMandatoryLayout,proof3ImageMandatoryLayout, verticalMappingParentLayout, verticalMapsLayout, vmMandatoryLayout, leadImageMandatoryLayout, leadImageLayout, nameLayout, mobileLayout, phoneLayout, refLayout, emailLayout, addressLayout, nameMandatoryLayout, mobileMandatoryLayout, phoneMandatoryLayout, refMandatoryLayout, emailMandatoryLayout, addressMandatoryLayout, descriptionLayout, paymentModeLayout, paymentMandatoryLayout, addGstPhotoButton, addPanPhotoButton;
    TextView nextButton, idProofName,idProof2Name,idProof3Name, idProofLabel, proof2ImageLabel,proof3ImageLabel,gstVerify, panVerify, noVerticalsMapped;
    LinearLayout proofImageLayout,proof2ImageLayout,proof3ImageLayout, idProofLayout,idProof2Layout,idProof3Layout;
    ModifiedSearchableSpinner classTypeSpinner, programTypeSpinner, parentOutletSpinner, priorityTypeSpinner, leadTypeSpinner, territorySpinner, beatSpinner, entityTypeSpinner, idProofSpinner,idProof2Spinner,idProof3Spinner;
    ImageView leadImage,proofImage,proof2Image,proof3Image, gstImage, panImage;
    CheckBox samePhoneNumber;
    View mView;
    RadioGroup paymentMode;
    RadioButton credit, cash;
    private JSONObject gstConfig = new JSONObject();
    private JSONObject panConfig = new JSONObject();
    int mandatoryNotFilledCount = 0;
    String cityValue = "", zipcodeValue = "", stateValue = "", countryValue = "", zoneValue = "", areaValue = "", streetValue = "", street2Value = "";
    double latVal = 0, longVal = 0;
    boolean verifedSource = false;
    JSONArray configObj = null;
    Bundle bundle;
    String otpForVerification = "";
    TextView otpTextView;
    boolean editFlow = false, proceed = false;
    private static Bitmap proof_file_path,proof_file_path2,proof_file_path3, lead_file_path, gst_file_path, pan_file_path;
    private static String proofType,proofType2,proofType3;
    private String duplicateReason = "", duplicateRetailerName = "";
    private int duplicateRetailerID = 0, duplicateErrorCode = 0;
    private JSONArray duplicateMappingArray = new JSONArray();
    String paymentModeSelection = "cash", called_from = "";

    SupportMapFragment mapFragment = null;
    private GoogleMap map = null;
    private boolean mapsSupported = true;
    private Marker marker = null;
    List<String> mandatoryItems = new ArrayList<>();
    public boolean sameMobileNumber = true;
    private String lead_image_path = "";
    int selectedEntityID = 0, selectedSurveyID = 0, selectedProgType = 0, selectedParentID = 0, selectedTerritory = 0, selectedBeat = 0;
    String selectedClass = "", selectedPriority = "";
    final List<SpinnerObject> beats = new ArrayList<>();

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductTemplateDB(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Reset the shared static state so that the next lead creation starts fresh */
        selectedEntity = "";
        gstDetails = new JSONObject();
        existingRetailerRow = new OEDataRow();
        mobileOTPVerified = true;
        gstVerified = true;
        updatedViaGST = false;
        otpVerify = "";
        gstVerifyHolder = "";
        lead_type = "";
        verticalMappingList = new ArrayList<>();

    }

    @Override
    public String setFragmentTitle() {
        // Reads the static lead_type, so the title reflects whatever value that field holds when
        // the title is requested.
        if(lead_type.equalsIgnoreCase("sale"))
            return "New Sale Lead";
        else
            return "New " + LabelConfigModel.Leads;
    }

    /**
     * Builds a lead row from the bundle and the static form state, saves it, uploads any captured
     * images, then syncs in the background and reopens the lead list. A bundle key that is absent
     * is simply skipped, except for area_id and zone_id.
     */
    public static void createLead(Context context, Bundle bundle) {
        try {
            OEValues values = new OEValues();
            String lead_name = "";

            if (bundle.containsKey("name")) {
                lead_name = convertPascal(bundle.getString("name").trim());
                values.put("name", lead_name.trim());
            }
            if (bundle.containsKey("description")) {
                values.put("description", bundle.getString("description"));
            }
            if (bundle.containsKey("ref")) {
                values.put("contact_name", bundle.getString("ref"));
            }
            if (bundle.containsKey("mobile")) {
                values.put("mobile", bundle.getString("mobile"));
            }
            if (bundle.containsKey("phone")) {
                values.put("phone", bundle.getString("phone"));
            }
            if (bundle.containsKey("priority")) {
                if (!(bundle.getString("priority").equalsIgnoreCase(""))) {
                    // Maps hot to 1, warm to 2 and cold to 3, ignoring case. Any other non-empty
                    // text stores 0, and an empty string stores no priority at all.
                    int priority = bundle.getString("priority").equalsIgnoreCase("hot") ? 1 :
                            bundle.getString("priority").equalsIgnoreCase("warm") ? 2 :
                                    bundle.getString("priority").equalsIgnoreCase("cold") ? 3 : 0;
                    values.put("priority", priority);
                }
            }
            if (bundle.containsKey("email")) {
                values.put("email_from", bundle.getString("email"));
            }
            if (bundle.containsKey("street")) {
                values.put("street", bundle.getString("street"));
            }
            if (bundle.containsKey("street2")) {
                values.put("street2", bundle.getString("street2"));
            }
            if (bundle.containsKey("city")) {
                values.put("city", bundle.getString("city"));
            }
            // A lead without an area_id or a zone_id is flagged offline. Either key missing is
            // enough.
            if (bundle.containsKey("area_id")) {
                values.put("area_id", bundle.getInt("area_id"));
            } else {
                values.put("offline", true);
            }
            if (bundle.containsKey("zone_id")) {
                values.put("zone_id", bundle.getInt("zone_id"));
            } else {
                values.put("offline", true);
            }
            if (bundle.containsKey("state_id")) {
                values.put("state_id", bundle.getInt("state_id"));
            }
            if (bundle.containsKey("zip")) {
                values.put("zip", bundle.getString("zip"));
            }
            if (bundle.containsKey("partner_type_id")) {
                values.put("partner_type_id", bundle.getInt("partner_type_id"));
            }
            if (bundle.containsKey("partner_latitude")) {
                values.put("lat", bundle.getDouble("partner_latitude"));
            }
            if (bundle.containsKey("partner_longitude")) {
                values.put("lng", bundle.getDouble("partner_longitude"));
            }
            // Mapped verticals take precedence over the bundle's "target". For example, potentials
            // of 1000 and 2500 give a planned_revenue of 3500. Rows without a potential add
            // nothing, so a non-empty list with no potentials stores 0 and "target" is ignored.
            if (verticalMappingList.size() > 0) {
                double total_potential = 0;
                Iterator<OEDataRow> iterator = verticalMappingList.iterator();
                while (iterator.hasNext()) {
                    OEDataRow vm = iterator.next();
                    if (vm.hasField("potential"))
                        total_potential += vm.getDouble("potential");
                }
                values.put("planned_revenue", total_potential);
            } else if (bundle.containsKey("target")) {
                values.put("planned_revenue", bundle.getString("target"));
            }
            if (bundle.containsKey("image_local_path")) {
                values.put("image_local_path", bundle.getString("image_local_path"));
            }


            // The logged-in user becomes the lead owner and also the salesman on every vertical
            // mapping below.
            int user_id = OEUser.current(context).getUserId();
            values.put("user_id", user_id);
            // New leads are always stored unverified, whatever verification flags are sent in
            // entity_vals.
            values.put("is_verified", false);
            if (lead_type.equalsIgnoreCase("sale"))
                values.put("type", "sale");
            else
                values.put("type", "lead");

            int stage_id = 0;
            try {
                // The stage named "New" or "new" is used. If no such stage exists, get(0) throws,
                // the exception is only printed, and stage_id stays 0.
                stage_id = new CrmStageDB(context).selectRaw("name='New' or name='new' ").get(0).getInt("id");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            values.put("stage_id", stage_id);
            values.put("company_id", OEUser.current(context).getCompanyId());
            // The team comes from the current user's sale_team_id in the local users table.
            int team_id = new ResUsersDB(context).select(user_id).getInt("sale_team_id");
            values.put("team_id", team_id);
            values.put("active", true);


            /***************** ENTITY VALUES *****************************/
            JSONObject entity_vals = new JSONObject();
            // Each verification flag is sent only when its holder string is non-empty, meaning
            // that verification step was started. Otherwise the key is left out entirely rather
            // than sent as true.
            if (!otpVerify.equalsIgnoreCase("")) {
                entity_vals.put("otp_verified", mobileOTPVerified);
            }
            if (!gstVerifyHolder.equalsIgnoreCase("")) {
                entity_vals.put("gst_verified", gstVerified);
            }
            if (!panVerifyHolder.equalsIgnoreCase("")) {
                entity_vals.put("pan_verified", panVerified);
            }
            if (bundle.containsKey("program_type")) {
                entity_vals.put("program_type", bundle.getInt("program_type"));
            }
            if (bundle.containsKey("parent_outlet")) {
                entity_vals.put("parent_outlet", bundle.getInt("parent_outlet"));
            }
            if (bundle.containsKey("gst_id")) {
                entity_vals.put("gst_id", bundle.getString("gst_id"));
            }
            if (bundle.containsKey("tan")) {
                entity_vals.put("tan", bundle.getString("tan"));
            }
            if (bundle.containsKey("upi_id")) {
                entity_vals.put("upi_id", bundle.getString("upi_id"));
            }
            if (bundle.containsKey("territory_id")) {
                entity_vals.put("territory_id", bundle.getInt("territory_id"));
            }
            if (bundle.containsKey("beat_plan_id")) {
                entity_vals.put("beat_plan_id", bundle.getInt("beat_plan_id"));
            }
            if (bundle.containsKey("class_type")) {
                entity_vals.put("class_type", bundle.getString("class_type"));
            }
            if (bundle.containsKey("credit_limit")) {
                entity_vals.put("credit_limit", bundle.getString("credit_limit"));
            }
            if (bundle.containsKey("cl_days")) {
                entity_vals.put("cl_days", bundle.getString("cl_days"));
            }
            if (bundle.containsKey("payment_mode")) {
                entity_vals.put("payment_mode", bundle.getString("payment_mode"));
            }
            if (bundle.containsKey("pan")) {
                entity_vals.put("pan", bundle.getString("pan"));
            }
            if (bundle.containsKey("partner_id")) {
                entity_vals.put("partner_id", bundle.getInt("partner_id"));
            }
            if (bundle.containsKey("license")) {
                entity_vals.put("license", bundle.getString("license"));
            }
            if (bundle.containsKey("license2")) {
                entity_vals.put("license2", bundle.getString("license2"));
            }
            if (bundle.containsKey("license3")) {
                entity_vals.put("license3", bundle.getString("license3"));
            }
            if (bundle.containsKey("total_mandatory_items")) {
                entity_vals.put("total_mandatory_items", bundle.getInt("total_mandatory_items"));
            }
            if (bundle.containsKey("mandatory_filled")) {
                entity_vals.put("mandatory_filled", bundle.getInt("mandatory_filled"));
            }
            if (bundle.containsKey("meeting_id")) {
                entity_vals.put("meeting_id", bundle.getInt("meeting_id"));
            }

            // From an incoming param_json only the "params" array is kept. Any other keys in it
            // are dropped. entity_vals is always attached.
            if (bundle.containsKey("param_json")) {
                JSONObject parentParams = new JSONObject();

                JSONObject object = new JSONObject(bundle.getString("param_json"));
                if (object.has("params")) {
                    parentParams.put("params", object.getJSONArray("params"));
                }
                parentParams.put("entity_vals", entity_vals);
                values.put("param_json", parentParams);
            } else {
                JSONObject parentParams = new JSONObject();
                parentParams.put("entity_vals", entity_vals);
                values.put("param_json", parentParams);
            }
            /**********************************************************************/

            /***************** FOR VERTICALS MAPPING ***************/
            if ((selectedEntity.equalsIgnoreCase("retailer") || selectedEntity.equalsIgnoreCase("project")) && verticalMappingList.size() > 0) {
                JSONArray vm_json = new JSONArray();
                for (OEDataRow vm : verticalMappingList) {
                    if (vm.getInt("supplier_id") > 0) {
                        JSONObject obj = new JSONObject();
                        obj.put("salesman_id", OEUser.current(context).getUserId());        //Logged in user
                        obj.put("supplier_id", vm.getInt("supplier_id"));                  //Corresponding Supplier
                        obj.put("bg_id", vm.getInt("vertical_id"));                        //Corresponding Vertical
                        if (vm.hasField("potential")) {
                            JSONObject entityObj = new JSONObject();
                            entityObj.put("potential", vm.getString("potential"));
                            obj.put("config_json", entityObj);
                        }
                        vm_json.put(obj);
                    }
                }
                if (vm_json.length() > 0) {
                    if (values.contains("param_json")) {
                        // param_json is read back as a string and re-parsed so that "verticals" is
                        // added next to the existing params and entity_vals rather than replacing
                        // them.
                        JSONObject object = new JSONObject(values.getString("param_json"));
                        object.put("verticals", vm_json);
                        values.put("param_json", object);
                    } else {
                        JSONObject object = new JSONObject();
                        object.put("verticals", vm_json);
                        values.put("param_json", object);
                    }
                }
            }
            /*******************************************************/

            /***************** FOR GST DETAILS *********************/
            JSONObject param;
            if (values.contains("param_json")) {
                // gst_details is always added, even when no GST details were captured, in which
                // case it is an empty object.
                param = new JSONObject(values.getString("param_json"));
            } else {
                param = new JSONObject();
            }
            param.put("gst_details", gstDetails);
            values.put("param_json", param);
            /*******************************************************/

            /***************** TOTAL SURVEYS FILLED *******************************/
            int total_surveys = 0;
            int surveys_filled = 0;
            if (bundle.containsKey("total_mandatory_items")) {
                total_surveys = bundle.getInt("total_mandatory_items");
            }
            if (bundle.containsKey("mandatory_filled")) {
                surveys_filled = bundle.getInt("mandatory_filled");
            }
            // Integer division happens before the result becomes a double. For example, 2 filled
            // of 3 gives 200 / 3 = 66, stored as 66.0. A total of 0 gives probability 0 instead of
            // dividing by zero.
            double prob = total_surveys > 0 ? ((surveys_filled * 100) / total_surveys) : 0;
            values.put("probability", prob);
            /*******************************************************/

            if (bundle.containsKey("attendee_id")) {
                int prospectID = bundle.getInt("attendee_id");
                // The prospect link is set only for a positive attendee id.
                if (prospectID > 0) {
                    values.put("prospect_id", prospectID);
                }
            }

            // The lead must be created first, because the image uploads below need its lead_id.
            long lead_id = new LeadsDB(context).create(values);

            //Mark the meet attendee as converted in its config_json
            if (bundle.containsKey("attendee_id")) {
                int prospectID = bundle.getInt("attendee_id");
                // The attendee update depends only on the attendee_id key being present and the
                // row existing, not on the id being positive. Existing config_json keys are kept
                // and "converted" is added to them.
                OEDataRow prospectRow = new MeetAttendeesDB(context).select(prospectID);
                if (prospectRow != null) {
                    JSONObject configJSon = new JSONObject();
                    OEValues val = new OEValues();
                    if (prospectRow.hasField("config_json")) {
                        configJSon = prospectRow.getJSON("config_json");
                    }
                    configJSon.put("converted", true);
                    val.put("config_json", configJSon);
                    new MeetAttendeesDB(context).update(val, prospectID);
                }
            }


            /***** For Resetting Static Values ***********/
            BaseRecyclerQuestionnaireFragment.partnerType = "";
            verticalMappingList = new ArrayList<>();
            gstDetails = new JSONObject();
            selectedEntity = "";
            mobileOTPVerified = true;
            gstVerified = true;
            updatedViaGST = false;
            otpVerify = "";
            gstVerifyHolder = "";
            /********************************************/

            if (proof_file_path != null) {
                String ByteArray = getEncoded64ImageStringFromBitmap(proof_file_path);
                uploadLeadsGallery(context, bundle, ByteArray, proofType, lead_id,"license");
            }
            if (proof_file_path2 != null) {
                String ByteArray2 = getEncoded64ImageStringFromBitmap(proof_file_path2);
                uploadLeadsGallery(context, bundle, ByteArray2, proofType2, lead_id,"license2");
            }
            if (proof_file_path3 != null) {
                String ByteArray3 = getEncoded64ImageStringFromBitmap(proof_file_path3);
                uploadLeadsGallery(context, bundle, ByteArray3, proofType3, lead_id,"license3");
            }
            if (gst_file_path != null) {
                String ByteArray = getEncoded64ImageStringFromBitmap(gst_file_path);
                uploadLeadsGallery(context, bundle, ByteArray, "GST Image", lead_id,"gst");
            }
            if (pan_file_path != null) {
                String ByteArray3 = getEncoded64ImageStringFromBitmap(pan_file_path);
                uploadLeadsGallery(context, bundle, ByteArray3, "PAN Image", lead_id,"pan");
            }
            proof_file_path = null;
            proofType = "";
            proof_file_path2 = null;
            proofType2 = "";
            proof_file_path3 = null;
            proofType3 = "";
            gst_file_path = null;
            pan_file_path = null;
            lead_file_path = null;

            // The first callable uploads pending leads. The second runs afterwards and rebuilds
            // the navigation.
            BaseFragment.PerformAsyncTask(context, "Syncing " + LabelConfigModel.Leads, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    LeadsDB.performUpload(context);
                    // Meets are uploaded only when this lead came from a meet attendee with a
                    // positive id.
                    if (bundle.containsKey("attendee_id")) {
                        int prospectID = bundle.getInt("attendee_id");
                        if (prospectID > 0) {
                            MeetsDB.PerformUpload(context);
                        }
                    }
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    /***** Restarting the Lead List Fragment with the same category ***/
                    Bundle leadsBundle = null;
                    // A "sale" lead reopens the list filtered to sales. Any other type reopens it
                    // with a null bundle.
                    if (lead_type.equalsIgnoreCase("sale")) {
                        leadsBundle = new Bundle();
                        leadsBundle.putString("lead_type", "sale");
                    }
                    // 1 = POP_BACK_STACK_INCLUSIVE
                    new AppScope(context).main().getSupportFragmentManager().popBackStackImmediate(null, 1);
                    BaseFragment fragment = new LeadsList();
                    new AppScope(context).main().startChildFragment(fragment, leadsBundle, false);
                    return null;
                }
            });

        } catch (Exception ex) {
            // Any failure, including one before the row is saved, ends here with only a toast. No
            // sync is started and the static state is not reset.
            Toast.makeText(context, "Error while creating Influencer.", Toast.LENGTH_SHORT).show();
        }
    }

}
